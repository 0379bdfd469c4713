package biz.raldanix.util.lang;

import org.apache.commons.lang.StringUtils;

/**
 * commons-lang's WordUtils, plus capitalizeFirst.
 */
public class WordUtils extends org.apache.commons.lang.WordUtils {

  /**
   * capitalizes the first letter only, e.g. "mars 2008" becomes "Mars 2008".
   */
  public static String capitalizeFirst(String str) {
    return StringUtils.capitalize(str);
  }
}
