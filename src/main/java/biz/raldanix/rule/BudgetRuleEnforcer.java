package biz.raldanix.rule;

import biz.raldanix.base.Approval;
import biz.raldanix.base.Databean;
import biz.raldanix.budget.Budget;
import biz.raldanix.dao.DAOProxy;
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
 * Title: ISMAN
 * </p>
 * <p>
 * Description: Specific enforcer for budget entity
 * </p>
 */
public class BudgetRuleEnforcer implements Enforcer {
	protected static Log logger = LogFactory.getLog(BudgetRuleEnforcer.class);
	protected static ResourceBundle staticProps = ResourceBundle.getBundle(
			"resources.StaticResources", Locale.getDefault());
	private DAOProxy dao = null;

	/**
	 * If the budget is not yet inserted in the database, or has no approval
	 * yet, we insert the approvals for the configured budget roles.
	 * 
	 * {@inheritDoc}
	 */
	public Map checkCompliance(Databean control) {
		Map results = new HashMap();
		try {
			// here, we check only if there is an approval or not
			if (control instanceof Budget) {
				Budget re = (Budget) control;
				// Approvals are built for a new budget, or for a stored one that has none. A
				// stored budget with approvals is left as is.
				if (!re.isPersistent()
						|| (re.getApprovals() == null || re.getApprovals()
								.isEmpty())) {
					// Here, we will instantiate the approvals that are needed
					// in order to process the budget
					logger
							.info("checkCompliance(): inserting necessary approvals into the worksheet");
					List list = null;
					try {
						list = ConvertUtils.split(staticProps
								.getString("budget.budget.approval.roles"));
					} catch (Exception e) {
						logger.error("checkCompliance(): loading roles", e);
						// When the roles key cannot be read, a form error is recorded, and the
						// check below then also adds the generic status message.
						results.put("formError",
								"error.worksheet.approval.roles.notFound");
					}// ends try/catch
					// Approvals are replaced only when roles were loaded. An empty role list is
					// reported as a business-rule failure, and the budget's current approvals
					// stay.
					if (results.isEmpty() && list != null && !list.isEmpty()) {
						re.setApprovals(null);
						Iterator i = list.iterator();
						while (i.hasNext()) {
							re.insert(Approval.getInstance(i.next().toString()));
						}// ends while
					} else {
						results.put("statusMessages", "error.isman.businessRule");
					}
				}// ends if persistent
			}// ends if instance of Budget
		} catch (Exception e) {
			// log a generic message
			logger.debug("checkCompliance():", e);
			results.put("statusMessages", "error.isman.businessRule");
		}// ends try/catch
		return results;
	}// ends method checkCompliance(db)

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("hiding")
	public void putDao(DAOProxy dao) {
		this.dao = dao;
	}
}// ends class BudgetRuleEnforcer
