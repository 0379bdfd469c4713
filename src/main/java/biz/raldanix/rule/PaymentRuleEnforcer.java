package biz.raldanix.rule;

import biz.raldanix.account.Approval;
import biz.raldanix.account.BankAccount;
import biz.raldanix.account.Payment;
import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.rule.engine.Enforcer;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.forms.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * <p>
 * Title: ISMAN
 * </p>
 * <p>
 * Description: Ensure payment related business rules
 * </p>
 */
public class PaymentRuleEnforcer implements Enforcer {
	protected static Log logger = LogFactory
			.getLog(PaymentRuleEnforcer.class);

	/**
	 * {@inheritDoc}
	 */
  @SuppressWarnings({ "unchecked", "rawtypes" })
	public Map checkCompliance(Databean db) {
		// Beans that are not payments always get an empty map.
		Map results = new HashMap();
		if(db instanceof Payment) {
			try {
				Payment re = (Payment)db;
				// The net amount must be present and strictly positive, so zero is rejected too.
				if(re.getNetAmount()==null) {
					results.put("statusMessages","The net amount can not blank");
				} else if(!re.getNetAmount().isPositiveNonZero()){
					results.put("statusMessages","The net amount can not be less than zero");
				}
				// Accounts and approvals are handled only after the amount passed and a seal was
				// requested.
				if(results.isEmpty() && re.isSealRequested()) {
					// we check for the validity of the accounts
					if(re.getCreditAccount()==null) {
						results.put("statusMessages"
								,"The credit account is required" +
								" in order to enforce the payment rules.");
					} else if(re.getDebitAccount()==null) {
						results.put("statusMessages"
								,"The debit account is required" +
								" in order to enforce the payment rules.");
					} else if(re.getCreditAccount().getAutoCreditAccount()==null) {
						results.put("statusMessages"
								,"The credit account has to be associated with" +
								" a bank account in order to enforce the " +
								"payment rules.");
					}
					if(results.isEmpty()) {
							// if the payment is not like the above case
							List list = ConvertUtils.split(
									ViewUtils.getStaticValue("base.approval.userrole"));
							if(list == null) list = new ArrayList();
							// by doing so, we make now the authorization for
							// the credit account.
							if (re.getCreditAccount().getExpenseRoles() != null) {
								for(String r : ConvertUtils.split(
										re.getCreditAccount().getExpenseRoles()))
									if(!list.contains(r)) list.add(r);
							}// ends if there are any
							// The auto credit account was checked above, so it is present here.
							BankAccount bankAccount = (BankAccount)re.getCreditAccount().getAutoCreditAccount();
							// add the roles of the auto credit account
							if (bankAccount.getExpenseRoles() != null) {
								for(String r : ConvertUtils.split(
										bankAccount.getExpenseRoles()))
									if(!list.contains(r)) list.add(r);
							}// ends if there are any
							// then, we check the debit account's roles
							if (re.getDebitAccount().getExpenseRoles() != null) {
								for(String r : ConvertUtils.split(
										re.getDebitAccount().getExpenseRoles()))
									if(!list.contains(r)) list.add(r);
							}// ends if there are any
							// The computed roles replace the current approvals.
							re.setApprovals(null);
							logger.debug("checkCompliance(): "
									+"inserting necessary approval into payment");
							for(String r : (List<String>)list) {
								re.insertApproval(Approval.getInstance(r));
							}// ends for
							// Clearing the seal request means later checks skip the approval
							// rebuild until a seal is requested again.
							re.setSealRequested(false);
					}// ends if the payment is a part of the above case
				}// ends if
			} catch(Exception e) {
				// log a generic message
				logger.debug("payment.rule error",e);
				results.put("statusMessages","error.isman.businessRule");
			}// ends try/catch
		}// ends if
		logger.debug("checkCompliance(): end.");
		return results;
	}// ends method checkCompliance

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("hiding")
	public void putDao(DAOProxy dao) {
	}
}// ends class
