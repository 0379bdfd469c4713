package biz.raldanix.util.decorator;

import biz.raldanix.util.ConvertUtils;

import java.util.Locale;

import org.displaytag.decorator.ColumnDecorator;
import org.displaytag.exception.DecoratorException;

/**
 * Format a number with the group separator and adjust it for prettier
 * display in monetary column. Money format pattern is:
 * <br>
 * "<code>USD ###,##0.00</code>"
 * <p>
 * If the value is blank, don't convert it. Otherwise, process
 * it by calling
 * {@link biz.raldanix.util.ConvertUtils#getDecimal(Number, Locale, String)}
 * specifying locale <code>Locale.US</code>
 **/
public class USMoneyWrapper
	implements ColumnDecorator
{

	public String decorate(Object obj)
		throws DecoratorException
	{
		// The value must be non-null. A non-blank value must also be a Number for the cast below.
		String s = obj.toString();
		if (!(ConvertUtils.isBlank(s.toString())))
			s = ConvertUtils.getDecimal((Number) obj, Locale.US,
				"USD ###,##0.00");
		return s;
	}
}
