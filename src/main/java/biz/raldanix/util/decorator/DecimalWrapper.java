package biz.raldanix.util.decorator;

import biz.raldanix.util.ConvertUtils;

import java.util.Locale;

import org.displaytag.decorator.ColumnDecorator;
import org.displaytag.exception.DecoratorException;

/**
 * Format a number with the group separator and adjust it for prettier
 * display in decimal column.
 * <p>
 * If the value is blank, don't convert it. Otherwise,
 * process it by calling
 * {@link biz.raldanix.util.ConvertUtils#getDecimal(Number, Locale)}
 * passing <code>Locale.US</code>.
 * </p>
 */

public class DecimalWrapper
    implements ColumnDecorator
{

    public DecimalWrapper()
    {
    }

    public String decorate(Object obj)
        throws DecoratorException
    {
        // The value must not be null, because toString is called before any check.
        String s = obj.toString();
        if (!ConvertUtils.isBlank(s.toString()))
            s = ConvertUtils.getDecimal((Number)obj, Locale.US);
        return s;
    }
}
