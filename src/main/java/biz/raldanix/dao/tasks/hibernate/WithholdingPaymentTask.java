/*
 * Saves and removes withholding payments and their linked payments, driving the transaction
 * directly through a SessionManager handle: begin, then commit, with a rollback on any exception.
 * save stamps both records and writes the withholding payment first, so that its key can serve as
 * the payment's origin reference. It then runs the bank withdrawal control, saves the payment and
 * links it back. remove either keeps a voided or deleted payment with its origin reference
 * cleared, or runs the deposit control and deletes a live one. It then deletes the withholding
 * payment itself.
 */
package biz.raldanix.dao.tasks.hibernate;

import biz.raldanix.account.BankAccount;
import biz.raldanix.account.Payment;
import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.dao.DAOTaskDispatcher;
import biz.raldanix.dao.hibernate.ExceptionHandler;
import biz.raldanix.dao.hibernate.SessionManager;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.payroll.WithholdingPayment;
import biz.raldanix.util.AuditTrailMessages;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Hibernate;
import org.hibernate.Session;

public class WithholdingPaymentTask extends DAOTaskDispatcher {

	private static Log logger = LogFactory.getLog(WithholdingPaymentTask.class);

	private static final Class ENTITY_CLASS = WithholdingPayment.class;
	public static final String 
		SAVE_TASK = "save",
		REMOVE_TASK = "remove";
	public static final String 
		CURRENT_USER_PARAM_STRING = "currentUser";
	
	@SuppressWarnings({ "rawtypes" })
	public static Collection save(final Object bean, final Map<String, Object> params) 
	throws IsManException 
	{
		SessionManager.Handle handle = SessionManager.Handle.getInstance();
		Session session = SessionManager.getSession(ENTITY_CLASS, handle);
		
		logger.debug("TASK save(): entering");
		boolean loadback = true;
		Object result=null;
		// A null bean throws inside the try block, so the generic catch below wraps it into an
		// "error encountered" IsManException.
		try {
			if (bean == null) {
				throw new IsManException("empty databean");
			}
			// Only the clone is stamped, saved and linked; the bean passed in is not written.
			Object data = ((DatabeanImpl) bean).clone();
			String currentUser = (String) params.get(CURRENT_USER_PARAM_STRING);
			
			logger.debug("-->TASK save(): starting a transaction");
			SessionManager.trxBegin(handle);

			//now, trigger the creation, or modification of the payment
			WithholdingPayment whp = (WithholdingPayment)data;
			Payment payment = whp.getPayment();

			payment.stampBean(currentUser);
			whp.stampBean(currentUser);
			
			Serializable payKey;
			/*
			 * If not persistent, the whp has to be saved first, before doing
			 * anything else, in particular, before the payment.
			 * */
			if(!whp.isPersistent())
				payKey = session.save(whp);
			else{
				session.update(whp);//saves the user stamp and updates the record
				payKey = whp.getKey();
			}
			
			// The cast requires a Long key, which comes from save for a new record or from getKey
			// for an existing one.
			payment.setOriginRef((Long)payKey);
			
			logger.debug("TASK save(): saving requested bean");
			PaymentTaskUtil.controlBalanceBankWithdrawal(payment, null, session);
			
			//use the bank account linked to the credit account.
			BankAccount bankaccount = (BankAccount) payment.getCreditAccount()
					.getAutoCreditAccount();
			// The bank account is replaced only when the credit account has an auto-credit account
			// that differs from the payment's current one; otherwise the payment keeps its own.
			if (bankaccount != null)
				if (!bankaccount.sameAs(payment.getBankAccount()))
					payment.setBankAccount(bankaccount);
			
			// Runs after stampBean, so the trail records the current user taken from the
			// userstamp.
			payment.insertAuditTrail(payment.getUserstamp(), AuditTrailMessages.PAYMENT_CREATED);

			session.save(payment);
			
			logger.debug("TASK save(): Updating the timesheet object");
			whp.setPayment(payment);
			session.update(whp);
			
			logger.debug("TASK save(): transaction committed");
			SessionManager.trxCommit(handle);
			
			// loadback is always true, so the result is the entity loaded by key after commit;
			// Hibernate's load may return a proxy for it.
			if(loadback){
				logger.debug("-->TASK save(): getting the newly created bean from the database");
				result = session.load(WithholdingPayment.class, whp.getKey());
			}
		} catch (Exception e) {
			SessionManager.trxRollback(handle);
			ExceptionHandler.handleExceptions(e);
			logger.error("TASK save(): error encountered", e);
			throw new IsManException(
					"TASK save(): error encountered : " + e.getMessage());
		} 
		
		Collection collection = new ArrayList();
		collection.add(result);
		return collection;
	}
	
	@SuppressWarnings({ "rawtypes" })
	public static Collection remove(final Object bean, final Map<String, Object> params) 
	throws IsManException 
	{
		SessionManager.Handle handle = SessionManager.Handle.getInstance();
		Session session = SessionManager.getSession(ENTITY_CLASS, handle);
		
		logger.debug("TASK remove(): entering");
		try {
			if (bean == null) {
				throw new IsManException("empty databean");
			}
			
			logger.debug("-->TASK remove(): starting a transaction");
			SessionManager.trxBegin(handle);
	
			WithholdingPayment whp = (WithholdingPayment) bean;

			// A withholding payment with no payment goes straight to its own deletion.
			if (whp.getPayment() != null) {
				// A partially approved payment blocks removal only while it is neither voided nor
				// deleted.
				if ((!whp.getPayment().isVoided()) && !(whp.getPayment().isDeleted()) 
					&& (whp.getPayment().isPartiallyApproved()))
					//we raise no exception when we are dealing with payments that have already been voided or deleted.
					throw new IsManException("error.isman.timesheet.payment.partiallyApproved");
	
				// A voided or deleted payment is kept: it is loaded in this session, its origin
				// reference is cleared, and it is stamped and updated, so it no longer points at
				// the withholding record about to be deleted.
				if ((whp.getPayment().isVoided()) || (whp.getPayment().isDeleted())) {
					String currentUser = (String) params.get(CURRENT_USER_PARAM_STRING);
					Payment payment = (Payment) session.load(Payment.class, whp
						.getPayment().getKey());
					payment.setOriginRef(null);
					payment.stampBean(currentUser);
					session.update(payment);
					
					//detach the payment from the withholding payment
					whp.setPayment(null);
				}else{
					// A live payment passes through PaymentTaskUtil.controlBalanceBankDeposit and
					// is then deleted by this key, which is read before the link is cleared.
					Long key = whp.getPayment().getKey();

					PaymentTaskUtil.controlBalanceBankDeposit(whp.getPayment(), null, session, params);
					
					whp.setPayment(null);
					session.createQuery("DELETE Payment WHERE key=?")
						.setParameter(0, key, Hibernate.LONG)
						.executeUpdate();	
				}
			}
			
			// Both deletes are bulk HQL statements by key in the same transaction, so a failure
			// after the payment delete rolls that delete back too.
			session.createQuery("DELETE WithholdingPayment WHERE key=?")
				.setParameter(0, whp.getKey(), Hibernate.LONG)
				.executeUpdate();
			
			SessionManager.trxCommit(handle);
			logger.debug("TASK remove(): transaction committed");
			
		} catch(IsManException e){
			// An IsManException is rethrown unchanged after the rollback, keeping its message key,
			// while other exceptions are wrapped with the error text.
			SessionManager.trxRollback(handle);
			throw e;
		} catch (Exception e) {
			SessionManager.trxRollback(handle);
			ExceptionHandler.handleExceptions(e);
			logger.error("TASK remove(): error encountered", e);
			throw new IsManException(
					"TASK remove(): error encountered : " + e.getMessage());
		} 
		// On success the caller gets an empty collection.
		return new ArrayList();
	}


}
