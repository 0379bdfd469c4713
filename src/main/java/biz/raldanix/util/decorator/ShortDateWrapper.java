/*
 * Formats a Date cell as year-month-day text with pattern yyyy-MM-dd through ConvertUtils; null or
 * any non-Date value gives an empty string.
 */
package biz.raldanix.util.decorator;

import biz.raldanix.util.ConvertUtils;

import java.util.Date;

import org.displaytag.decorator.ColumnDecorator;
import org.displaytag.exception.DecoratorException;

/**
 * Display a date as a short date, i.e. only year, month and day
 */

public class ShortDateWrapper
    implements ColumnDecorator
{

    public ShortDateWrapper()
    {
    }

    public String decorate(Object obj)
        throws DecoratorException
    {
        String s = "";
        // The empty string, unlike the single space other decorators here return, leaves the cell
        // blank.
        if(obj == null || !(obj instanceof Date))
        {
            return s;
        } else
        {
            Date date = (Date)obj;
            s = ConvertUtils.dateToString(date, "yyyy-MM-dd");
            return s;

        }
    }
}
