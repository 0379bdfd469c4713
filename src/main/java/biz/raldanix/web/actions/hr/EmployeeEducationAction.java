/*
 * Configures EmployeeRecordAction for employee education records. Each hook override returns a
 * fixed static value. The inherited logic therefore handles EmployeeEducation, forwards to
 * "education", checks the "education read", "education save" and "education remove" privilege
 * labels, and records removals under the education audit-trail message key.
 */
package biz.raldanix.web.actions.hr;

import biz.raldanix.hr.EmployeeEducation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EmployeeEducationAction extends EmployeeRecordAction {
	protected static Log			logger			= LogFactory.getLog(EmployeeEducationAction.class);

	private static Class			CLASS			= EmployeeEducation.class;
	private static String			FWD				= "education";
	private static String			READ			= "education read";
	private static String			SAVE			= "education save";
	private static String			REMOVE			= "education remove";
	private static String			REMOVE_AT_NAME	= "audittrail.employee.education.removed";

	@Override
	protected Class recordClass() {
		return CLASS;
	}

	@Override
	protected String fwdName() {
		return FWD;
	}

	@Override
	protected String readPrivilegeLabel() {
		return READ;
	}

	@Override
	protected String savePrivilegeLabel() {
		return SAVE;
	}

	@Override
	protected String removePrivilegeLabel() {
		return REMOVE;
	}

	@Override
	protected String trailNameForRemove() {
		return REMOVE_AT_NAME;
	}
}
