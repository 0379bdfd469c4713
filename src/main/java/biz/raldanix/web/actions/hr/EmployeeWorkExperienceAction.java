package biz.raldanix.web.actions.hr;

import biz.raldanix.hr.EmployeeWorkExperience;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Title: EmployeeWorkExperienceAction</p>
 *
 */
public class EmployeeWorkExperienceAction extends EmployeeRecordAction {

  // The logger
  protected static Log logger = LogFactory.getLog(EmployeeWorkExperienceAction.class);

  // the record class
  private static Class CLASS = EmployeeWorkExperience.class;
  // the audit trail key for an item removal
  private static String REMOVE_AT_NAME = "audittrail.employee.workExperience.removed";
  // the forward name
  private static String FWD = "workExperience";
  // the read privilege
  private static String READ = "workExperience read";
  // the save privilege
  private static String SAVE = "workExperience save";
  // the remove privilege
  private static String REMOVE = "workExperience remove";

  //----------------------------------------------
  // The abstract methods we need to implement
  //----------------------------------------------

  @Override protected Class recordClass() { return CLASS; }
  /**
   * These hooks return fixed constants; the forward, the privilege labels and the removal audit
   * key all share the "workExperience" name.
   */
  @Override protected String fwdName() { return FWD; }
  @Override protected String readPrivilegeLabel() { return READ; }
  @Override protected String savePrivilegeLabel() { return SAVE; }
  @Override protected String removePrivilegeLabel() { return REMOVE; }
  @Override protected String trailNameForRemove() { return REMOVE_AT_NAME; }

}
