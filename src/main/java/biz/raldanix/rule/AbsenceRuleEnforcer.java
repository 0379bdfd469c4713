package biz.raldanix.rule;

import biz.raldanix.base.Approval;
import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.hr.Absence;
import biz.raldanix.rule.engine.Enforcer;
import biz.raldanix.util.Assure;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.App;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gives an absence the approvals of the roles named in the HR preference set, as
 * UnpaidLeaveRuleEnforcer does for an unpaid leave; the absence's time benefit is consumed once
 * they accept it.
 */
public class AbsenceRuleEnforcer implements Enforcer {
	protected static Log logger = LogFactory.getLog(AbsenceRuleEnforcer.class);

	@Override
	public Map checkCompliance(Databean db) {
		final Map errors = new HashMap();
		try {
			if (db instanceof Absence) {
				Absence absence = (Absence) db;
				// an absence that already has its approvals keeps them
				if (absence.getEmployee() != null && (absence.getApprovals() == null || absence.getApprovals().isEmpty())) {
					String sRoles = App.getPrefValue("hr.preference.title", "hr.preference.key.roles.for.absence");
					Assure.positive(sRoles != null && sRoles.trim().length() > 1,
							"No roles found for the absences of {0}", absence.getEmployee().getName());
					// roles separated by commas or semicolons
					for (String role : sRoles.split("[,;]")) {
						if (!ConvertUtils.isBlank(role)) {
							absence.insert(Approval.getInstance(role.trim()));
						}
					}
				}
			}
		} catch (Exception e) {
			logger.debug("Absence rule error", e);
			errors.put("statusMessages", "error.isman.businessRule");
		}
		return errors;
	}

	@Override
	public void putDao(DAOProxy dao) {
	}

}
