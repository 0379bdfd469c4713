/*
 * Ties the shared employee-record actions to reference records. The inherited display, select,
 * save and remove flows call these overrides to get the record class, the "references" forward,
 * the privilege labels passed to securityCheck, and the audit-trail key written when a reference
 * is removed.
 */
package biz.raldanix.web.actions.hr;

import biz.raldanix.hr.EmployeeReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EmployeeReferenceAction extends EmployeeRecordAction {

		protected static Log logger = LogFactory.getLog(EmployeeReferenceAction.class);
	
		private static Class CLASS = EmployeeReference.class;
		private static String FWD = "references";
		/**
		 * beginAction compares the requested privilege with this label, so it also decides token
		 * checks: read requests skip token validation and the other requests validate the token.
		 */
		private static String READ = "reference read";
		private static String SAVE = "reference save";
		private static String REMOVE = "reference remove";
		private static String REMOVE_AT_NAME = "audittrail.employee.reference.removed";
	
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
