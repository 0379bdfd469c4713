/*
 * Creates and removes the payment tied to a time sheet, each inside an anonymous DBTransaction
 * with an empty initialize override. createOTPayment saves a clone of the given payment and links
 * it to its time sheet. removeOTPayment runs the bank deposit control on the time sheet's payment,
 * detaches the payment and deletes it. Both return one-element collections.
 */
package biz.raldanix.dao.tasks.hibernate;

import biz.raldanix.account.Payment;
import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.dao.DAOTaskDispatcher;
import biz.raldanix.dao.hibernate.DBTransaction;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.payroll.TimeSheet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Hibernate;
import org.hibernate.Session;

public class TimeSheetPaymentTask extends DAOTaskDispatcher {

	private static Log logger = LogFactory.getLog(TimeSheetPaymentTask.class);
	
	private static final Class ENTITY_CLASS = Payment.class;
	public static final String 
		CREATE_PAYMENT_TASK = "createOTPayment",
		REMOVE_PAYMENT_TASK = "removeOTPayment";
	public static final String 
		CURRENT_USER_PARAM_STRING = "currentUser";
	
	public static Collection createOTPayment(
			final Object bean, final Map<String, Object> params) 
	throws IsManException {
		logger.debug("createPayment(..): ");
		if (bean == null) {
			throw new IsManException("empty databean");
		}
		
		DBTransaction trx = new DBTransaction(){

			@Override
			protected Object trxOperation(Session dbSession)
					throws Exception {
				// The clone, not bean itself, goes through PaymentCUTask.onCreate and is then
				// saved.
				Payment payment = (Payment) ((DatabeanImpl) bean).clone();
				
				PaymentCUTask.onCreate(payment, dbSession);
				
				logger.debug("TASK create(): saving requested bean");
				dbSession.save(payment);
				
				logger.debug("TASK create(): Updating the timesheet object");
				TimeSheet timeSheet = payment.getTimeSheet();
				timeSheet.setPayment(payment);		
				Collection result = new ArrayList();
				// merge returns the session's copy of the time sheet, and that copy, not the
				// payment, is what the caller receives.
				result.add(dbSession.merge(timeSheet));
				return result; 
			}
			@Override
			public void initialize(Object bean, Object[] options)
					throws Exception {
			}
			
		};
		
		return (Collection)trx.execute(ENTITY_CLASS);
	}
	
	public static Collection removeOTPayment(final Object object, final Map<String, Object> params) 
	throws IsManException {
		
		logger.debug("TASK removeOTPayment(): entering");
		if (object == null) {
			throw new IsManException("empty databean");
		}
		
		DBTransaction trx = new DBTransaction(){

			@Override
			protected Object trxOperation(Session dbSession)
					throws Exception {
				TimeSheet timeSheet = (TimeSheet)object;
				dbbean = timeSheet;//creates a bound b/w the timesheet and this transaction op.
				// A time sheet without a payment is returned as it is, with nothing written.
				if(timeSheet.getPayment()==null)
							return timeSheet;
				
				if ((timeSheet.getPayment().isPartiallyApproved()))
					throw new IsManException("error.isman.timesheet.payment.partiallyApproved");
				
				// The key is read before setPayment(null) drops the time sheet's reference to the
				// payment, and the time sheet is updated before the bulk delete so it no longer
				// points at the deleted row.
				Long key = timeSheet.getPayment().getKey();
				PaymentTaskUtil.controlBalanceBankDeposit(timeSheet.getPayment(), null, dbSession, params);
				
				timeSheet.setPaymentCreationDate(null);//explicitly remove the date
				timeSheet.setPayment(null);
				dbSession.update(timeSheet);
			
				int updates = dbSession.createQuery("DELETE Payment WHERE key=?")
					.setParameter(0, key, Hibernate.LONG)
					.executeUpdate();
				
				logger.debug("TASK removeOTPayment(): deleted "+updates+" payments");
				
				return dbSession.get(TimeSheet.class, timeSheet.getKey());
			}
			@Override
			public void initialize(Object bean, Object[] options)
					throws Exception {
			}	
		};
		
		// The time sheet returned by the transaction is wrapped here, outside it, into a
		// one-element collection.
		Collection result = new ArrayList();
		result.add(trx.execute(ENTITY_CLASS));
		return result;
	}

}
