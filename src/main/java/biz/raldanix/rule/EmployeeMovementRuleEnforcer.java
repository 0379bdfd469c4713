package biz.raldanix.rule;

import biz.raldanix.base.Approval;
import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.hr.EmployeeMovement;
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
 * Description: Specific enforcer for employee movement entity
 * </p>
 */
public class EmployeeMovementRuleEnforcer implements Enforcer {
	protected static Log logger = LogFactory
			.getLog(EmployeeMovementRuleEnforcer.class);

	/**
	 * If this movement needs approval and is not yet inserted in the
	 * database, or has no approval yet, then the enforcer inserts the
	 * approvals for the roles configured in the preferences. A persistent
	 * movement that already has approvals is left untouched.
	 * 
	 * {@inheritDoc}
	 */
	public Map checkCompliance(Databean control) {
		Map results = new HashMap();
		try {
			if (control instanceof EmployeeMovement) {
				// Only movements with an employee and a type that needs approval are handled. A
				// null type throws, and the catch below turns that into the generic status
				// message.
				EmployeeMovement re = (EmployeeMovement) control;
				// this is to check only those mvt. that need approval
				if (re.getEmployee() != null
						&& re.getType().isApprovalNeeded()
						&& (!re.isPersistent()
								|| (re.getApprovals() == null || re
										.getApprovals().isEmpty()))) {
					// Here, we will instantiate the approvals that are needed
					// in order to process the employee movement
					logger
							.debug("checkCompliance(): inserting necessary authorization into employee movement object");
					String roleKey = "";
					// Subvention, Frais and AutresFrais movements always take the consultant role
					// list, whatever the employee's type.
					if (re.getType().isSubvention() || re.getType().isFrais()
							|| re.getType().isAutresFrais()) {
						// hardcoded
						roleKey = App
								.getPrefValue(
										"hr.preference.title",
										"hr.preference.key.roles.for.employee.movement.consultant");
					} else {
						// hardcoded as above
						if (re.getEmployee().isTypeConsultant()) {
							// Other movements take the list for the employee's type. A type
							// matching none of the four leaves roleKey empty, and the assertion
							// below rejects it.
							roleKey = App
									.getPrefValue(
											"hr.preference.title",
											"hr.preference.key.roles.for.employee.movement.consultant");
						} else if (re.getEmployee().isTypeFulltime()) {
							roleKey = App
									.getPrefValue(
											"hr.preference.title",
											"hr.preference.key.roles.for.employee.movement.fulltime");
						} else if (re.getEmployee().isTypeTemporary()) {
							roleKey = App
									.getPrefValue(
											"hr.preference.title",
											"hr.preference.key.roles.for.employee.movement.temporary");
						} else if (re.getEmployee().isTypeIntern()) {
							roleKey = App
									.getPrefValue(
											"hr.preference.title",
											"hr.preference.key.roles.for.employee.movement.intern");
						}// ends if/elseif
					}// ends if/else
					// The role preference must be non-null and longer than one character once
					// trimmed.
					Assure
							.positive(
									roleKey != null && roleKey.trim().length() > 1
									, "No roles found for this employee:{0} type:{1}"
									, re.getEmployee().getName(), re.getEmployee().getType());
					// Roles may be separated by commas or semicolons. For example "HR, MGR;;FIN"
					// gives HR, MGR and FIN, because blank entries are skipped and each entry is
					// trimmed.
					String[] preferedRoleSplit = roleKey.split("[,;]");
					// Current approvals are replaced by the configured roles, not merged with
					// them.
					re.setApprovals(null);
					if (preferedRoleSplit != null) {
						for (String aPrefRole : preferedRoleSplit) {
							if (ConvertUtils.isBlank(aPrefRole)) continue;
							re.insert(Approval.getInstance(aPrefRole.trim()));
						}// ends for insert
					}// ends if roles not null
				}// ends if persistent
			}// instance of employee movement
		} catch (Exception e) {
			// log a generic message
			logger.debug("EmployeeMovement rule error", e);
			// Any exception above is returned only as the generic status message; the detail goes
			// to the debug log.
			results.put("statusMessages", "error.isman.businessRule");
		}
		logger.debug("checkCompliance(): end.");
		return results;
	}// ends method checkCompliance

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("hiding")
	public void putDao(DAOProxy dao) {
	}
}// ends class EmployeeMovementRuleEnforcer
