package biz.raldanix.dao.tasks.hibernate.helpers;

import biz.raldanix.account.AccountDocument;
import biz.raldanix.account.BankAccount;
import biz.raldanix.account.Payment;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.util.AuditTrailMessages;

import java.util.Calendar;

import org.hibernate.LockMode;
import org.hibernate.Session;

/**
 * This class assigns check numbers from the check document of a bank account
 */
public class CheckNumberAgency
{
	
	/**
	 * Assigns a check number to a payment
	 * @param payment
	 * @param sess
	 * @throws IsManException
	 */
	public static void assignNumber(Payment payment, Session sess) throws IsManException {
		// A payment keeps its first check number. A second assignment fails rather than using up
		// another number.
		if (payment.hasCheckNo()) throw new IsManException("Check number already assigned: "+ payment.getCheckNo() +" for "+payment.getPayeeName());
		// The check document row is locked without waiting, so a concurrent assignment cannot read
		// the same next number. If another holder has the lock, this fails immediately.
		AccountDocument ad = (AccountDocument) sess.load(AccountDocument.class, 
				((BankAccount)payment.getCreditAccount().getAutoCreditAccount()).getCheckDocument().getKey(), LockMode.UPGRADE_NOWAIT);
		// The payment gets the current number before the document advances to the next one.
		payment.setCheckNo(ad.getNextDocumentNumber());
		ad.incrementDocNo();
		ad.setUserstamp(payment.getUserstamp());
		ad.setDatestamp(Calendar.getInstance().getTime());
		sess.update(ad);
		payment.insertAuditTrail(payment.getUserstamp(), AuditTrailMessages.PAYMENT_CHECKNO_ASSIGNED, payment.getCheckNoPadded());

	}
}
