/*
 * Turns a Date cell into the name of its weekday in French, formatting with pattern EEEE through
 * ConvertUtils and passing the text to WordUtils.capitalizeFirst.
 */
package biz.raldanix.util.decorator;

import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.lang.WordUtils;

import java.util.Date;
import java.util.Locale;

import org.displaytag.decorator.ColumnDecorator;
import org.displaytag.exception.DecoratorException;

public class DayOnlyDateWrapper
    implements ColumnDecorator
{

    public DayOnlyDateWrapper()
    {
    }

    public String decorate(Object obj)
        throws DecoratorException
    {
        String s = "";
        // A null or non-Date cell is not formatted; only capitalizeFirst of the empty start value
        // is returned.
        if(obj == null || !(obj instanceof Date))
        {
            return WordUtils.capitalizeFirst(s);
        } else
        {
            Date date = (Date)obj;
            s = ConvertUtils.dateToString(date, "EEEE", Locale.FRENCH);
            return WordUtils.capitalizeFirst(s);
        }
    }
}
