package biz.raldanix.util.decorator;

import org.displaytag.decorator.ColumnDecorator;
import org.displaytag.exception.DecoratorException;

/**
 * This decorator will:
 * <ol>
 * <li>
 * Set the foreground font color to RED if the balance is negative (has a
 * minus sign)
 * </li>
 * </ol>
 */
public class BalanceWrapper implements ColumnDecorator {

   public BalanceWrapper() {
      super();
   }

   public String decorate(Object columnValue)
      throws DecoratorException
   {
      // Null input gives a single space rather than an empty string.
      String result = " ";
      if (columnValue != null && columnValue.toString() != null) {
         result = columnValue.toString();

         if (result.length() > 0 && result.substring(0,1).matches("[A-Za-z]")) {
         } else {
         }

         // A '-' anywhere in the text turns it red, not just a leading minus sign.
         if (result.indexOf('-') > -1  ) {
            result = "<span style=\"color: red;\">".concat(result).concat("</span>");
         }
 
      }
      return result;
   }

}
