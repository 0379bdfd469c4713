package biz.raldanix.util.decorator;

import org.displaytag.decorator.ColumnDecorator;
import org.displaytag.exception.DecoratorException;

/**
 * This decorator will:
 * <ol>
 * <li>
 * Display image.
 * <ul>
 *	<li>
 *	a <i>check mark</i> image if the value is "true", "accepted", "ok", "yes", "1"
 *	</li>
 *	<li>
 *	a <i>gray check mark</i> image if the value is "partial"
 *	</li>
 *	<li>
 *	an <i>x mark</i> image if the value is "false", "rejected", "not ok", "no", "0"
 *	</li>
 *	<li>
 *	otherwise a <i>question mark</i> image
 *	</li>
 * </ul>
 * </li>
 * </ol>
 */

public class TriStateDecorator implements ColumnDecorator {

   public TriStateDecorator() {
      super();
   }

   public String decorate(Object columnValue)
      throws DecoratorException
   {
      String result = " ";
      if (columnValue == null || columnValue.toString() == null) {
         // leave as space
      } else {
         String value = columnValue.toString();
         // matches() must cover the whole string and is case-sensitive. "OK", "True" or " yes"
         // fall through to the question mark.
         if (value.matches("(true)|(accepted)|(ok)|(yes)|(1)")) {
            result = "<img src='../assets/images/icons/checkmark.gif'/>";
         } else if (value.matches("partial")) {
            result = "<img src='../assets/images/icons/checkmark-gray.gif'/>";
         } else if (value.matches("(false)|(rejected)|(not ok)|(no)|(0)")) {
            result = "<img src='../assets/images/icons/xmark.gif'/>";
         } else {
            // question mark image for any unrecognized value
            result = "<img src='../assets/images/icons/questionmark.gif'/>";
         }
      }
      return result;
   }

}
