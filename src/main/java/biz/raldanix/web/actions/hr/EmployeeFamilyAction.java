/*
 * Configures EmployeeRecordAction for employee family records. Every overridden hook returns a
 * constant from the static fields. The inherited logic therefore handles EmployeeFamily, forwards
 * to "family", checks the "family read", "family save" and "family remove" privilege labels, and
 * logs removals with the family audit-trail message key.
 */
package biz.raldanix.web.actions.hr;

import biz.raldanix.hr.EmployeeFamily;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EmployeeFamilyAction extends EmployeeRecordAction {
	protected static Log			logger			= LogFactory.getLog(EmployeeFamilyAction.class);

	private static Class			CLASS			= EmployeeFamily.class;
	private static String			FWD				= "family";
	private static String			READ			= "family read";
	private static String			SAVE			= "family save";
	private static String			REMOVE			= "family remove";
	private static String			REMOVE_AT_NAME	= "audittrail.employee.family.removed";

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
