/*
 * Ties the shared employee-record actions to skill records. The inherited flows use these
 * overrides for the record class, the "skill" forward, the three privilege labels checked by
 * securityCheck, and the audit-trail key written when a skill is removed.
 */
package biz.raldanix.web.actions.hr;

import biz.raldanix.hr.EmployeeSkill;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EmployeeSkillAction extends EmployeeRecordAction {

		protected static Log logger = LogFactory.getLog(EmployeeSkillAction.class);
	
		/**
		 * The base class uses this class both to key the record form on EmployeeVB and as the DAO
		 * class queried by parentKey.
		 */
		private static Class CLASS = EmployeeSkill.class;
		private static String FWD = "skill";
		private static String READ = "skill read";
		private static String SAVE = "skill save";
		private static String REMOVE = "skill remove";
		private static String REMOVE_AT_NAME = "audittrail.employee.skill.removed";
	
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
