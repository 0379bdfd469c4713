package biz.raldanix.util;

import java.util.Map;

/**
 * Printer commands (PJL and PCL 5) framing a check printing job.
 * <p>
 * The job opens with the PJL header, switches to PCL, resets the printer, designates the MICR
 * font as secondary font (the document handler shifts to it with SO and back with SI for the MICR
 * line) and enables the check form macro as automatic overlay, so every page is printed on the
 * check layout. The signature macros are called by the document handler, check by check.
 * </p>
 */
public class PCL {

  public static final char ESC = '\u001B';

  /**
   * Universal Exit Language: ends any printer language and returns to PJL.
   */
  public static final String UEL = ESC + "%-12345X";

  private static final String EOL = "\r\n";

  private static final String JOB_NAME = "CHECKS";

  private PCL() {
  }

  /**
   * the commands that open a check job.
   * 
   * @param parms
   *          loginName: printer user shown in the printer's job log; lockCode: PJL password of a
   *          printer whose PJL settings are locked; micrCode: font ID of the MICR font; macro:
   *          macro ID of the check form. Blank values are left out.
   */
  public static String startJob(Map<String, String> parms) {
    StringBuilder sb = new StringBuilder(256);
    sb.append(UEL);
    if (!ConvertUtils.isBlank(parms.get("loginName"))) {
      sb.append("@PJL SET USERNAME = \"").append(ConvertUtils.stripBlanks(parms.get("loginName"))).append('"').append(EOL);
    }
    sb.append("@PJL JOB NAME = \"").append(JOB_NAME).append('"');
    if (!ConvertUtils.isBlank(parms.get("lockCode"))) {
      sb.append(" PASSWORD = ").append(ConvertUtils.stripBlanks(parms.get("lockCode")));
    }
    sb.append(EOL);
    sb.append("@PJL ENTER LANGUAGE = PCL").append(EOL);
    // printer reset
    sb.append(ESC).append('E');
    if (!ConvertUtils.isBlank(parms.get("micrCode"))) {
      // secondary font selected by ID
      sb.append(ESC).append(')').append(ConvertUtils.stripBlanks(parms.get("micrCode"))).append('X');
    }
    if (!ConvertUtils.isBlank(parms.get("macro"))) {
      // macro ID, then macro control 4: enable automatic overlay
      sb.append(ESC).append("&f").append(ConvertUtils.stripBlanks(parms.get("macro"))).append("y4X");
    }
    return sb.toString();
  }

  /**
   * the commands that close the job: printer reset (which also ends the overlay and ejects the
   * last page), then the PJL end of job.
   */
  public static String endJob() {
    StringBuilder sb = new StringBuilder(64);
    sb.append(ESC).append('E');
    sb.append(UEL);
    sb.append("@PJL EOJ NAME = \"").append(JOB_NAME).append('"').append(EOL);
    sb.append(UEL);
    return sb.toString();
  }
}
