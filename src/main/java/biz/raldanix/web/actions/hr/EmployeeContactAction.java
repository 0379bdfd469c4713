/*
 * Configures EmployeeRecordAction for employee contact records. Each overridden hook returns one
 * fixed static value. The inherited logic therefore works on EmployeeContact, forwards to
 * "contacts", checks the "contact read", "contact save" and "contact remove" privilege labels, and
 * uses its own audit-trail message key when a contact is removed.
 */
package biz.raldanix.web.actions.hr;

import biz.raldanix.hr.EmployeeContact;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EmployeeContactAction extends EmployeeRecordAction {
	protected static Log			logger			= LogFactory.getLog(EmployeeContactAction.class);

	private static Class			CLASS			= EmployeeContact.class;
	private static String			FWD				= "contacts";
	private static String			READ			= "contact read";
	private static String			SAVE			= "contact save";
	private static String			REMOVE			= "contact remove";
	private static String			REMOVE_AT_NAME	= "audittrail.employee.contact.removed";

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
