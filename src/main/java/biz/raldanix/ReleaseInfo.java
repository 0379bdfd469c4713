/*
 * Serves fixed build metadata through static getters over private static fields; the build number
 * alone is a literal inside its getter, not a field.
 */
package biz.raldanix;

import java.util.Date;

public class ReleaseInfo {

  /**
   * The getter returns this one shared mutable Date, so a caller that changes it changes what
   * every later caller sees.
   */
  private static Date buildDate = new Date(1236404225840L);

  private static String company = new String("Exemplar Ltd");

  private static String buildTimeStamp = new String("20090307-0037");

  private static String project = new String("aan");

  private static String version = new String("0.0");

  public final static Date getBuildDate() {
	  return buildDate;
  }
  public final static int getBuildNumber() {
	  return 4389;
  }
  public final static String getCompany() {
	  return company;
  }
  public final static String getBuildTimeStamp() {
	  return buildTimeStamp;
  }
  public final static String getProject() {
	  return project;
  }
  public final static String getVersion() {
	  return version;
  }
}
