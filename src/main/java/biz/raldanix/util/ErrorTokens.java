/*
 * Holds error message keys for number ranges and serial-number duplication or unavailability.
 */
package biz.raldanix.util;

public final class ErrorTokens  {

  public static String NUMBER_RANGE = "error.number.range";
  public static String DUPLICATE_SERIAL_NUMBER = "error.serial-number.duplicate";
  public static String SERIAL_NUMBER_NOT_AVAILABLE = "error.serial-number.not-available";

}
