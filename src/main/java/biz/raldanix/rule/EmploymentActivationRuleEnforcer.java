package biz.raldanix.rule;

import biz.raldanix.base.Approval;
import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.hr.EmploymentActivation;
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
 * Description: Specific enforcer for employment activation entity
 * </p>
 */
public class EmploymentActivationRuleEnforcer implements Enforcer {
	protected static Log logger = LogFactory
			.getLog(EmploymentActivationRuleEnforcer.class);

	/**
	 * If this employment activation is not yet inserted in the database, or
	 * has no approval yet, then the enforcer inserts the approvals for the
	 * roles configured for the employee type.
	 * 
	 * {@inheritDoc}
	 */
	public Map checkCompliance(Databean control) {
		Map results = new HashMap();
		try {
			if (control instanceof EmploymentActivation) {
				EmploymentActivation re = (EmploymentActivation) control;
				// No approval-needed flag is checked here. Any activation with an employee gets
				// approvals when it is new or has none.
				if (re.getEmployee() != null
						&& (!re.isPersistent()
								|| re.getApprovals() == null || re
								.getApprovals().isEmpty())) {
					// Here, we will instantiate the approvals that are needed
					// in order to process the employment activation
					logger
							.debug("checkCompliance(): inserting necessary authorization into employment termination object");
					String roleKey = "";
					// The preference key follows the employee's type. A type matching none of the
					// four leaves roleKey empty, and the assertion below rejects it.
					if (re.getEmployee().isTypeFulltime()) {
						// hardcoded
						roleKey = App
								.getPrefValue(
										"hr.preference.title",
										"hr.preference.key.roles.for.employment.activation.fulltime");
					} else if (re.getEmployee().isTypeConsultant()) {
						// hardcoded
						roleKey = App
								.getPrefValue(
										"hr.preference.title",
										"hr.preference.key.roles.for.employment.activation.consultant");
					} else if (re.getEmployee().isTypeTemporary()) {
						// hardcoded
						roleKey = App
								.getPrefValue(
										"hr.preference.title",
										"hr.preference.key.roles.for.employment.activation.temporary");
					} else if (re.getEmployee().isTypeIntern()) {
						// hardcoded
						roleKey = App
								.getPrefValue(
										"hr.preference.title",
										"hr.preference.key.roles.for.employment.activation.intern");
					}
					// The role preference must be non-null and longer than one character once
					// trimmed.
					Assure
							.positive(
									roleKey != null && roleKey.trim().length() > 1
									, "No roles found for this employee, {0}, {1}"
									, re.getEmployee().getName()
									, re.getEmployee().getType());
					// Commas and semicolons both separate roles. For example "HR;MGR, FIN" gives
					// three approvals, with blanks skipped and entries trimmed.
					String[] preferedRoleSplit = roleKey.split("[,;]");
					// The configured roles replace the current approvals rather than adding to
					// them.
					re.setApprovals(null);
					if (preferedRoleSplit != null) {
						for (String aPrefRole : preferedRoleSplit) {
							if (ConvertUtils.isBlank(aPrefRole)) continue;
							re.insert(Approval.getInstance(aPrefRole.trim()));
						}// ends for insert
					}// ends if roles not null
				}// ends if persistent
			}// ends if instance of employment activation
		} catch (Exception e) {
			// log a generic message
			logger.debug("EmploymentActivation rule error", e);
			// Any exception thrown above becomes a single generic status message; the detail is
			// only written to the debug log.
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

}// ends class EmploymentActivationRuleEnforcer
