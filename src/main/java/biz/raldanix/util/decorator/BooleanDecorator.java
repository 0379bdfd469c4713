package biz.raldanix.util.decorator;

import org.displaytag.decorator.ColumnDecorator;
import org.displaytag.exception.DecoratorException;

/**
 * This decorator will:
 * <ol>
 * <li>
 * Display a <i>check mark</i> image if the value is "true", otherwise an
 * <i>x mark</i> image
 * </li>
 * </ol>
 */

public class BooleanDecorator implements ColumnDecorator
{

    /**
     * The image paths are relative, so they resolve against the URL of the page showing the table.
     */
    static String NO_IMAGE = "<img src='../assets/images/icons/xmark.gif'/>";
    static String YES_IMAGE = "<img src='../assets/images/icons/checkmark.gif'/>";

    public BooleanDecorator()
    {
    }

    public String decorate(Object obj)
        throws DecoratorException
    {
        // Null input shows a single space instead of an image.
        String s = " ";
        if(obj == null || obj.toString() == null)
            return s;
        s = obj.toString();
        // The match is exact and case-sensitive, so "TRUE" or "yes" shows the x mark.
        if("true".equals(obj.toString()))
            s = YES_IMAGE;
        else
            s = NO_IMAGE;
        return s;
    }

}
