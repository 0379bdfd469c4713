package biz.raldanix.rule;

import biz.raldanix.base.Approval;
import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.hr.EmploymentTermination;
import biz.raldanix.rule.engine.Enforcer;
import biz.raldanix.util.Assure;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.App;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * <p>
 * Title: ISMAN
 * </p>
 * <p>
 * Description: Specific enforcer for employment termination entity
 * </p>
 */
public class EmploymentTerminationRuleEnforcer implements Enforcer {
	protected static Log logger = LogFactory
			.getLog(EmploymentTerminationRuleEnforcer.class);

	/**
	 * If this employment termination is not yet inserted in the database, or
	 * has no approval yet, then the enforcer inserts the approvals for the
	 * roles configured for the employee type.
	 * 
	 * {@inheritDoc}
	 */
	public Map checkCompliance(Databean control) {
		Map results = new HashMap();
		try {
			if (control instanceof EmploymentTermination) {
				EmploymentTermination re = (EmploymentTermination) control;
				// Any termination with an employee gets approvals when it is new, or when it is
				// persistent but has none.
				if (re.getEmployee() != null
						&& (!re.isPersistent()
								|| re.getApprovals() == null || re
								.getApprovals().isEmpty())) {
					// Here, we will instantiate the approvals that are needed
					// in order to process to the employment termination
					logger
							.debug("checkCompliance(): inserting necessary authorization into employment termination object");
					String roleKey = "";
					// Each of the four employee types has its own preference key. Any other type
					// leaves roleKey empty, and the assertion below rejects it.
					if (re.getEmployee().isTypeFulltime()) {
						// hardcoded
						roleKey = App
								.getPrefValue(
										"hr.preference.title",
										"hr.preference.key.roles.for.employment.termination.fulltime");
					} else if (re.getEmployee().isTypeConsultant()) {
						// hardcoded
						roleKey = App
								.getPrefValue(
										"hr.preference.title",
										"hr.preference.key.roles.for.employment.termination.consultant");
					} else if (re.getEmployee().isTypeTemporary()) {
						// hardcoded
						roleKey = App
								.getPrefValue(
										"hr.preference.title",
										"hr.preference.key.roles.for.employment.termination.temporary");
					} else if (re.getEmployee().isTypeIntern()) {
						// hardcoded
						roleKey = App
								.getPrefValue(
										"hr.preference.title",
										"hr.preference.key.roles.for.employment.termination.intern");
					}
					// A missing preference, or one of one character or less after trimming, fails
					// the rule.
					Assure
							.positive(
									roleKey != null && roleKey.trim().length() > 1
									, "No roles found for this employee, {0}, {1}"
									, re.getEmployee().getName()
									, re.getEmployee().getType());
					// Roles are separated by commas or semicolons. For example "HR,,MGR;FIN" gives
					// HR, MGR and FIN, because empty entries are skipped.
					String[] preferedRoleSplit = roleKey.split("[,;]");
					// The current approvals are replaced by the roles, not merged with them.
					re.setApprovals(null);
					if (preferedRoleSplit != null) {
						for (String aPrefRole : preferedRoleSplit) {
							if (ConvertUtils.isBlank(aPrefRole)) continue;
							re.insert(Approval.getInstance(aPrefRole.trim()));
						}// ends for insert
					}// ends if roles not null
				}// ends if persistent
			}// ends if instance of employment termination
		} catch (Exception e) {
			// log a generic message
			logger.debug("EmploymentTermination rule error", e);
			// Every exception above is reduced to the generic status message, with the cause
			// logged at debug level.
			results.put("statusMessages", "error.isman.businessRule");
		}// ends try/catch
		logger.debug("checkCompliance(): end.");
		return results;
	}// ends method checkCompliance

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("hiding")
	public void putDao(DAOProxy dao) {
	}
}// ends class EmploymentTerminationRuleEnforcer
