package biz.raldanix.util.decorator;

import biz.raldanix.util.ConvertUtils;

import org.displaytag.decorator.ColumnDecorator;
import org.displaytag.exception.DecoratorException;

/**
 * Display a stock number as "S" followed by the value left-padded with
 * zeros to seven characters.
 */
public class StockNoDecorator implements ColumnDecorator
{

    public StockNoDecorator()
    {
    }

    public String decorate(Object obj)
        throws DecoratorException
    {
        // Null input gives a single space so the cell is not empty.
        String s = " ";
        if (obj != null && obj.toString() != null)
          s = "S".concat(ConvertUtils.leftPad(obj.toString(),7,"0"));
        return s;
    }

}
