package biz.raldanix.rule;

import biz.raldanix.base.Databean;
import biz.raldanix.base.Employee;
import biz.raldanix.dao.CompanionTaskManager;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.hr.EmploymentActivation;
import biz.raldanix.rule.engine.Enforcer;

import java.util.Calendar;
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
 * Description: Specific enforcer for employee entity
 * </p>
 */
public class EmployeeRuleEnforcer implements Enforcer {
	protected static Log logger = LogFactory
			.getLog(EmployeeRuleEnforcer.class);

	/**
	 * If this employee is not yet inserted in the database, then, the enforcer
	 * checks the employment activation rules and, if they comply, inserts an
	 * activation task for the employee. If the employee is persistent, we
	 * don't check anything.
	 * 
	 * {@inheritDoc}
	 */
	public Map checkCompliance(Databean control) {
		Map results = new HashMap();
		try {
			if (control instanceof Employee) {
				Employee re = (Employee) control;
				// Only a new employee triggers the activation check; a persistent employee always
				// complies.
				if (!re.isPersistent()) {
					// Here, we call the EmploymentActivation enforcer with an
					// instance of EmploymentActivation
					EmploymentActivation eact = new EmploymentActivation();
					// The activation is built as a new hire effective now and stamped with the
					// employee's user stamp, so the activation enforcer applies the roles for the
					// employee's type.
					eact.setEmployee(re);
					eact.setNewhire(true);
					eact.setEffectiveDate(Calendar.getInstance().getTime());
					eact.stampBean(re.getUserstamp());
					EmploymentActivationRuleEnforcer eare = new EmploymentActivationRuleEnforcer();
					// An empty result from the nested enforcer queues the "create" task. Otherwise
					// its messages are passed back and no task is queued.
					Map ruleResult = eare.checkCompliance(eact);
					if (ruleResult.isEmpty()) {
						// Insert new task
						CompanionTaskManager ctmng = re
								.getCompanionTaskManagerInstance();
						ctmng.insertTask(CompanionTaskManager
								.getTaskInstance(eact, "create", true, false));
					} else {
						results.putAll(ruleResult);
					}
				}// ends if not persistent
			}// ends if instance of employee
		} catch (Exception e) {
			// log a generic message
			logger.debug("employee.rule error", e);
			// A failure while queueing the task is returned only as the generic status message.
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
}// ends class EmployeeRuleEnforcer
