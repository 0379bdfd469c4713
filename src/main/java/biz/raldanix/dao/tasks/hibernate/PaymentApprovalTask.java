package biz.raldanix.dao.tasks.hibernate;

import biz.raldanix.account.Account;
import biz.raldanix.account.AccountTrx;
import biz.raldanix.account.GLAccount;
import biz.raldanix.account.Payment;
import biz.raldanix.dao.DAOTaskDispatcher;
import biz.raldanix.dao.hibernate.ExceptionHandler;
import biz.raldanix.dao.hibernate.HibernateUtils;
import biz.raldanix.dao.hibernate.SessionManager;
import biz.raldanix.dao.tasks.hibernate.helpers.AccountTrxWriter;
import biz.raldanix.dao.tasks.hibernate.helpers.CheckNumberAgency;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.util.AuditTrailMessages;
import biz.raldanix.util.Money;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.JDBCException;
import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;

/**
 * Task to approve a payment object
 * 
 * 
 */
public class PaymentApprovalTask extends DAOTaskDispatcher {
	/**
	 * logger
	 */
	private static final Log logger = LogFactory.getLog(PaymentApprovalTask.class);

	/**
	 * *******************************************************************
	 * Static variables
	 * *******************************************************************
	 */
	@SuppressWarnings("unchecked")
	private static final Class ENTITY_CLASS = Payment.class;

	/*
	 * Task names
	 */
	public static final String APPROVE_PAYMENTS_TASK = "approvePayments";

	/**
	 * approvePayments - add the list of approvals to the payments in the list
	 * parameter.
	 * 
	 * @param unused
	 * @param params
	 * @return an empty collection
	 * @throws IsManException
	 */
	@SuppressWarnings({ "unchecked" })
	public static Collection approvePayments(Object unused, Map<String, Object> params) throws IsManException {
		// All payments are approved in one transaction, so a failure on any payment rolls back the
		// approvals, check numbers and account trxs of the whole batch.
		SessionManager.Handle trxHandle = SessionManager.Handle.getInstance();
		Session session = SessionManager.getSession(ENTITY_CLASS, trxHandle);
		List<Payment> payments = new ArrayList<Payment>();

		logger.debug("TASK " + APPROVE_PAYMENTS_TASK + "(): entering");

		try {
			if (params == null)
				throw new IsManException("Necessary parameters were not set.");

			logger.debug("-->TASK " + APPROVE_PAYMENTS_TASK + "(): starting a transaction");
			SessionManager.trxBegin(trxHandle);

			// Without a "payments" key the list stays empty, the loop does nothing and an empty
			// transaction is committed.
			if (params.containsKey("payments"))
				payments.addAll((Collection<Payment>) params.get("payments"));

			if (payments == null)
				throw new IsManException("No payments to approve");

			for (Payment payment : payments) {

				// onApprove runs before the update so that the check number, budget reference and
				// audit trail it sets on the payment are written by the update.
				onApprove(payment, session, params);
				session.update(payment);
				HibernateUtils.emptyTrash(payment, session);
			}

			SessionManager.trxCommit(trxHandle);
			logger.debug("TASK " + APPROVE_PAYMENTS_TASK + "(): transaction committed");

		} catch (JDBCException e) {

			SessionManager.trxRollback(trxHandle);
			ExceptionHandler.handleExceptions(e);
			throw new IsManException("error.isman.performTask");

		} catch (Exception e) {

			SessionManager.trxRollback(trxHandle);
			// An IsManException keeps its own message, while a StaleObjectStateException becomes
			// the staleObject message key.
			if (e instanceof IsManException)
				throw (IsManException)e;
			else if (e instanceof StaleObjectStateException) {
				logger.debug("TASK " + APPROVE_PAYMENTS_TASK + "(): handling StaleObjectStateException");
				throw new IsManException("error.isman.staleObject");
			} else {
				logger.error("TASK " + APPROVE_PAYMENTS_TASK + "(): error encountered", e);
				throw new IsManException(e.getMessage());
			}
		}

		return new ArrayList<Payment>();
	}

	/**
	 * Balances the accounts of a payment according to its approval state,
	 * records the audit trail and, once the payment is approved without a
	 * check number, assigns one and writes the account transactions.
	 * 
	 * @param payment
	 * @param session
	 * @param params
	 * @throws Exception
	 */
	private static void onApprove(Payment payment, Session session, Map<String, Object> params) throws Exception {
		// A payment that is not persistent gets no balancing, no audit trail, no check number and
		// no account trxs.
		if (!payment.isPersistent())
			return;

		/*
		 * Get parameters inputs.
		 */
		String userstamp = (String) params.get("currentUser");
		// The writer is kept in params so every payment of a batch shares one writer. setPayment
		// retargets it before each use.
		AccountTrxWriter writer = (AccountTrxWriter) params.get("trxwriter");

		/*
		 * Reuse the shared trx writer, creating it on first use
		 */
		if (writer == null) {
			writer = AccountTrxWriter.createWriter(null, session);
			// The writer is stored back into the caller's map, so params must be mutable. A later
			// call with the same map reuses this writer.
			params.put("trxwriter", writer);
		}
		writer.setPayment(payment);

		if (!payment.hasCheckNo()) {
			// Without a check number, the bank account is balanced except when the payment is
			// already partially approved and this is not its first partial approval request.
			if (payment.isPartiallyApproved() && !(payment.isPartialApprovalRequest() && payment.isFirstApproval())) {
				/*
				 * do nothing
				 */
			} else {
				/*
				 * The following code controls the bank account of the payment
				 */
				PaymentTaskUtil.balanceBankAccountControl(payment, payment.getCreditAccount(), session, params);
			}
		} else {

			/*
			 * 1. If the payment has a check number and the approval is complete
			 * then there is nothing left to balance, simply record the new
			 * payment
			 */
			if (payment.isCompleteApprovalRequest()) {
				// A complete approval on a numbered payment only adds to the year to date
				// summaries and the audit trail. No account is rebalanced.
				PaymentTaskUtil.incrementYtdSummaries(payment, session, params);
				payment.insertAuditTrail(userstamp, AuditTrailMessages.APPROVAL_COMPLETED, payment.getNetAmount()
						.toString());

				/*
				 * 2. Otherwise, balance the payment accounts.
				 */
			} else if (payment.isPartiallyApproved() && !payment.isPartialApprovalRequest()) {
				/*
				 * do nothing
				 */
			} else {
				/*
				 * Balance the debit and credit accounts of the payment
				 */
				PaymentTaskUtil.balanceAccounts(payment, (GLAccount)payment.getDebitAccount(), payment
						.getCreditAccount(), session, params);
	
				/*
				 * Decrement year to date vendor amount summaries when all
				 * approvals are removed
				 */
				if (payment.isRemovingAllApprovals()) {
					// Summaries are decremented only when every approval is removed, reversing the
					// increment made when the payment was approved.
					PaymentTaskUtil.decrementYtdSummaries(payment, session, params);
					payment.insertAuditTrail(userstamp, AuditTrailMessages.APPROVAL_REMOVED, payment.getNetAmount()
							.toString());
				} else {
					payment.insertAuditTrail(userstamp, AuditTrailMessages.APPROVAL_PARTIALLY_REMOVED, payment
							.getNetAmount().toString());
				}
			}
		}
		
		

		/*
		 * 3. Assign a check number and write the account trxs, only for
		 * approved payments without a check number that are not printed,
		 * voided or withdrawn
		 */
		if (payment.isPrinted() || payment.isVoided() || payment.isWithdrawn() || payment.hasCheckNo()
				|| (!payment.isApproved()))
			return;

		
	
		// The number is assigned in the same transaction as the trxs below, so a failure while
		// posting also rolls back the number.
		CheckNumberAgency.assignNumber(payment, session);

		String description = null;
		// For example, batch key 42 gives "Lot:42". Without a batch key the trxs are posted with a
		// null description.
		if (payment.getBatchKey() != null)
			description = "Lot:".concat(payment.getBatchKey().toString());

		
		GLAccount creditAccount = payment.getCreditAccount();
		Account debitAccount = payment.getDebitAccount();
		
		/*
		 * 3c- Deal with the writing of the account trx
		 */
		if (payment.getOriginRef() != null && payment.getType().isWithholdingPayment()) {
			// With an origin reference, withholding payments post through their own path. This
			// branch writes no audit trail and does not increment the summaries here.
			PaymentTaskUtil.withholdingPaymentTransactions(payment, debitAccount, creditAccount, session, params);

		} else {

			// Only the debit amount is converted for the debit account. The credit post below uses
			// the net amount as is.
			Money amountPosted = PaymentTaskUtil.convertCurrency(payment, debitAccount, payment.getDebitAccountTrxAmount(), session);
			// The budget confirmation is read after the debit post and before the credit post.
			payment.logTrx(writer.setAccount(debitAccount).setAmount(amountPosted).post(AccountTrx.DEBIT,
					description), "DEBIT ACCOUNT TRX");

			/*
			 * Retrieve the budget confirmation
			 */
			payment.setBudgetRef(writer.getBudgetConfirmation());

			payment.logTrx(writer.setAccount(creditAccount).setAmount(payment.getNetAmount()).post(AccountTrx.CREDIT,
					description), "CREDIT ACCOUNT TRX");

			
			/*
			 * Write other account trxs
			 */
			PaymentTaskUtil.writeOtherTrxs(payment, writer, session);
			
			/*
			 * Increment year to date vendor amount summaries
			 */
			PaymentTaskUtil.incrementYtdSummaries(payment, session, params);

			payment.insertAuditTrail(userstamp, AuditTrailMessages.APPROVAL_COMPLETED, payment.getNetAmount()
					.toString());
		}
	}

}
