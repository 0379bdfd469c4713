package biz.raldanix.rule;

import biz.raldanix.account.Approval;
import biz.raldanix.account.BankAccount;
import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.payroll.Payroll;
import biz.raldanix.rule.engine.Enforcer;
import biz.raldanix.util.ConvertUtils;

import java.util.ArrayList;
import java.util.HashMap;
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
 * Description: ensureing engine checking payroll business rules
 * </p>
 */
public class PayrollRuleEnforcer implements Enforcer {
	protected static Log logger = LogFactory.getLog(PayrollRuleEnforcer.class);
	protected static ResourceBundle staticProps = ResourceBundle.getBundle(
			"resources.StaticResources", Locale.getDefault());
	private DAOProxy dao = null;

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public Map checkCompliance(Databean db) {
		Map results = new HashMap();
		try {
			// here, we check only if there is an approval or not
			if (db instanceof Payroll) {
				Payroll re = (Payroll) db;
				// Approvals are built for a new payroll, for a reopened approved request, or for a
				// payroll with no approvals.
				if (!re.isPersistent() || re.isReOpenApprovedRequest()
						|| re.getApprovals() == null || re.getApprovals().isEmpty()) {
					// Here, we will instantiate the approvals that are needed
					// in order to process to the payment prl of an employee
					logger.debug("checkCompliance(): inserting necessary " +
							"approvals into the payment prl");
					List list = null;
					try {
						list = ConvertUtils.split(staticProps
								.getString("base.approval.userrole"));
					} catch (Exception e) {
						// A missing base role key is only logged, and the role list then starts
						// empty.
						logger.error(e);
					}
					// else we add possible type of roles that could be asking
					// for such prl approval
					if (list == null)
						list = new ArrayList();
					// Now, we check the credit account if it requires roles
					if (re.getCreditAccount() == null) {
						logger.debug("checkCompliance(): "
								+ "auxAccountKey required");
						// A missing credit account is reported under its field key. The debit
						// account is still checked, so both errors can come back together.
						results.put("auxAccountKey", "error.required");
					} else {
						// by doing so, we make now the authorization for
						// the credit account.
						if (re.getCreditAccount().getExpenseRoles() != null) {
							for (Object s : ConvertUtils.split(re
									.getCreditAccount().getExpenseRoles()))
								if (!list.contains(s))
									list.add(s);
						}// ends if there are any
						// A null auto credit account throws at getExpenseRoles, and the catch
						// below reports the generic status message.
						BankAccount bankAccount = (BankAccount) re
								.getCreditAccount().getAutoCreditAccount();
						// add the roles of the auto credit account
						if (bankAccount.getExpenseRoles() != null) {
							for (Object s : ConvertUtils.split(bankAccount
									.getExpenseRoles()))
								if (!list.contains(s))
									list.add(s);
						}// ends if there are any
					}// ends if no account is provided
					// we check the debit account
					if (re.getDebitAccount() == null && !re.getType().isOtherAllowances()) {
						// The debit account may be omitted only for other-allowance payroll types.
						logger.debug("checkCompliance(): "
								+ "debitAccountKey required");
						results.put("debitAccountKey", "error.required");
					} else {
						// the debit account can be null for other allowances
						if (re.getDebitAccount() != null
								&& re.getDebitAccount().getExpenseRoles() != null) {
							// we add the debit account's roles
							for (Object s : ConvertUtils.split(re
									.getDebitAccount().getExpenseRoles()))
								if (!list.contains(s))
									list.add(s);
						}// ends if
					}// ends if debit null
					// Roles are inserted only when both account checks passed. A persistent
					// payroll keeps its current approvals, and the roles are inserted on top of
					// them.
					if (results.isEmpty()) {
						if (!re.isPersistent())
							re.setApprovals(null);
						for (Object r : list)
							re.insertApproval(Approval.getInstance(r
									.toString()));
					} else {
						results.put("statusMessages",
								"error.isman.businessRule");
					}
				}// ends if
			}// ends if instance of prl
		} catch (Exception e) {
			// Exceptions are returned only as the generic status message; nothing is logged here.
			results.put("statusMessages", "error.isman.businessRule");
		}// ends try/catch
		return results;
	}// ends method checkCompliance

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("hiding")
	public void putDao(DAOProxy dao) {
		this.dao = dao;
	}

}// ends class PayrollRuleEnforcer
