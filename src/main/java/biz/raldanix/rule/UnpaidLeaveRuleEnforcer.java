/*
 * Fills an unpaid leave's approval list with one approval per role configured for the employee's
 * type, but only when the leave is new or has no approvals yet. The role list is read from a
 * preference chosen by whether the employee is fulltime, consultant, temporary or intern. It is
 * split on commas or semicolons, and blank entries are skipped. Any exception becomes a single
 * "statusMessages" entry in the returned map; otherwise the map is empty.
 */
package biz.raldanix.rule;

import biz.raldanix.base.Approval;
import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.hr.UnpaidLeave;
import biz.raldanix.rule.engine.Enforcer;
import biz.raldanix.util.Assure;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.App;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnpaidLeaveRuleEnforcer implements Enforcer {
	protected static Log logger = LogFactory.getLog(UnpaidLeaveRuleEnforcer.class);

	public UnpaidLeaveRuleEnforcer() {
	}

	@Override
	public Map checkCompliance(Databean db) {
		final Map errors = new HashMap();
		try {
			if (db instanceof UnpaidLeave) {
				UnpaidLeave ul = (UnpaidLeave) db;
				// A saved leave that already has approvals is left untouched, so existing
				// approvals are not regenerated.
				if (ul.getEmployee() != null && (!ul.isPersistent() || ul.getApprovals() == null || ul.getApprovals().isEmpty())) {
					logger.debug("checkCompliance(): inserting necessary authorization into unpaid leave object");
					String sRoles = "";
					if (ul.getEmployee().isTypeFulltime()) {
						sRoles = App.getPrefValue("hr.preference.title",
								"hr.preference.key.roles.for.unpaid.leave.fulltime");
					} else if (ul.getEmployee().isTypeConsultant()) {
						sRoles = App.getPrefValue("hr.preference.title",
								"hr.preference.key.roles.for.unpaid.leave.consultant");
					} else if (ul.getEmployee().isTypeTemporary()) {
						sRoles = App.getPrefValue("hr.preference.title",
								"hr.preference.key.roles.for.unpaid.leave.temporary");
					} else if (ul.getEmployee().isTypeIntern()) {
						sRoles = App.getPrefValue("hr.preference.title",
								"hr.preference.key.roles.for.unpaid.leave.intern");
					}
					// The check needs more than one non-space character, so an employee of none of
					// the four types, whose sRoles stays "", does not pass it.
					Assure.positive(sRoles != null && sRoles.trim().length() > 1,
							"No roles found for this employee, {0}, {1}", ul.getEmployee().getName(),
							ul.getEmployee().getType());
					// For example, "MANAGER; HR" splits into "MANAGER" and " HR", and both are
					// trimmed before use.
					String[] roles = sRoles.split("[,;]");
					// Clearing first keeps roles from being appended to an earlier approval list.
					ul.setApprovals(null);
					if (roles != null) {
						for (String role : roles) {
							if (!ConvertUtils.isBlank(role)) {
								ul.insert(Approval.getInstance(role.trim()));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.debug("EmploymentTermination rule error", e);
			errors.put("statusMessages", "error.isman.businessRule");
		}
		logger.debug("checkCompliance(): end.");
		return errors;

	}

	@Override
	public void putDao(DAOProxy dao) {
	}

}
