/*
 * Ties the shared employee-record actions to spoken-language records. The inherited display,
 * select, save and remove flows call these overrides for the record class, the "spokenLanguage"
 * forward, the privilege labels passed to securityCheck, and the audit-trail key for removals.
 */
package biz.raldanix.web.actions.hr;

import biz.raldanix.hr.SpokenLanguage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EmployeeSpokenLanguageAction extends EmployeeRecordAction {

		protected static Log logger = LogFactory.getLog(EmployeeSpokenLanguageAction.class);
	
		private static Class CLASS = SpokenLanguage.class;
		private static String FWD = "spokenLanguage";
		/**
		 * Requests carrying this read label skip token validation in beginAction; the save and
		 * remove labels make it validate the token.
		 */
		private static String READ = "spokenLanguage read";
		private static String SAVE = "spokenLanguage save";
		private static String REMOVE = "spokenLanguage remove";
		private static String REMOVE_AT_NAME = "audittrail.employee.spokenLanguage.removed";
	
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
