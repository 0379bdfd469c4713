package biz.raldanix.rule;

import biz.raldanix.account.Approval;
import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.payroll.AdvanceOnSalary;
import biz.raldanix.rule.engine.Enforcer;
import biz.raldanix.util.ConvertUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * <p>
 * Title: isMan-Rule
 * </p>
 * <p>
 * Description: this class purpose is to mostly avoid every common error and
 * failing approach of some type of instance the class have to deal with like
 * the payment and the payroll instances.
 * </p>
 */
public class AdvanceOnSalaryRuleEnforcer implements Enforcer {
	@SuppressWarnings("unused")
	protected static Log logger = LogFactory
			.getLog(AdvanceOnSalaryRuleEnforcer.class);
	protected static ResourceBundle staticProps = ResourceBundle.getBundle(
			"resources.StaticResources", Locale.getDefault());
	private DAOProxy dao = null;

	/**
	 * If the specified databean is an advance on salary that is neither
	 * persistent nor migrated, then we insert the necessary authorization
	 * that could be asked for.
	 * 
	 * {@inheritDoc}
	 */
	public Map checkCompliance(Databean control) {
		// An empty map means the advance complies; every rejection is returned under
		// "statusMessages" and never thrown to the caller.
		Map results = new HashMap();
		try {
			if (control instanceof AdvanceOnSalary) {
				AdvanceOnSalary aos = (AdvanceOnSalary) control;
				// A null or negative amount is rejected through IsManException, whose message
				// becomes the status message. A zero amount passes.
				if (aos.getAmount() == null)
					throw new IsManException(
							"The advance amount can not blank");
				if (aos.getAmount().getAmount() < 0)
					throw new IsManException(
							"The advance amount can not be less than zero");
				// Persistent or migrated advances keep their current approvals untouched.
				if (aos.isPersistent() || aos.isMigrated())
					;
				else {
					// we add possible type of roles into the authorization
					logger
							.debug("checkCompliance(): insert necessary authorization into payment");
					List list = null;
					try {
						list = ConvertUtils.split(staticProps
								.getString("base.approval.cashadvance.roles"));
					} catch (Exception e) {
						// A missing roles key is logged and the advance is rejected.
						logger.error(e);
						results.put("statusMessages", "error.isman.businessRule");
						return results;
					}
					// Approvals are set to null before the list is checked, so an empty
					// role list leaves the advance with none.
					aos.setApprovals(null);
					if (list != null && !list.isEmpty()) {
						Iterator i = list.iterator();
						while (i.hasNext()) {
							aos.insertApproval(Approval.getInstance(i.next()
									.toString()));
						}// ends while
					}// ends if list not null
				}// ends for saving aos
			}// ends if instance of aos
		} catch (IsManException ime) {
			results.put("statusMessages", ime.getMessage());
		} catch (Exception e) {
			// log a generic message
			logger.debug("cashAdvance.rule error", e);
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
		this.dao = dao;
	}
}// ends class AdvanceOnSalaryRuleEnforcer
