/*
 * Checks one unit of check sheeting stock out of inventory for one payment, through the Hibernate
 * session supplied with it. createAgent binds the payment and session, and takeOut does the work.
 * It finds the sheeting part by its configured part number and builds an outbound transaction for
 * the payment's check stock serial. It then takes one unit from the first matching inventory
 * record in creation-date order and passes both to InventoryTask.performCheckout. Finally it
 * records an audit entry and marks the payment checked out, so a second takeOut on the same
 * payment is refused.
 */
package biz.raldanix.dao.tasks.hibernate.helpers;

import biz.raldanix.account.Payment;
import biz.raldanix.base.CreatedDateComparator;
import biz.raldanix.dao.tasks.hibernate.InventoryTask;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManNumberRangeException;
import biz.raldanix.inventory.Inventory;
import biz.raldanix.inventory.InventoryTrx;
import biz.raldanix.inventory.SerialNumbersAlreadyExistException;
import biz.raldanix.inventory.part.Part;
import biz.raldanix.util.AuditTrailMessages;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.forms.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.Session;

public class CheckSheetInventoryAgency {

	private static Log logger = LogFactory.getLog(CheckSheetInventoryAgency.class);
	/**
	 * Payment and session are fixed at creation; every query and update in takeOut runs in this
	 * session.
	 */
	private Payment pmnt;
	private Session sess;

	private CheckSheetInventoryAgency(Payment pmnt, Session sess) {
		this.pmnt = pmnt;
		this.sess = sess;
	}

	/**
	 * Sole way to build an instance, since the constructor is private; neither argument is checked
	 * here, and takeOut rejects a null payment.
	 */
	public static CheckSheetInventoryAgency createAgent(Payment pmnt, Session sess) {
		return new CheckSheetInventoryAgency(pmnt, sess);
	}

	public void takeOut() throws IsManException, HibernateException {
		logger.debug("takeOut(): begin....");

		// The part number comes from static configuration; if it or the payment is null, takeOut
		// throws before any query.
		String partNo = ViewUtils.getStaticValue("check.sheeting.partNumber");
		if (partNo == null || pmnt == null)
			throw new IsManException("[inSys]The part number is missing or the payment object is empty");

		if (pmnt.isSheetingCheckedOut())
			throw new IsManException("The check sheeting number "
					+ pmnt.getCheckStockNumber() + " is already checked out of inventory");

		// A blank check stock number means there is nothing to check out, so takeOut returns
		// without touching inventory or the checked-out flag.
		if (ConvertUtils.isBlank(pmnt.getCheckStockNumber())) {
			logger.debug("takeOut(): end.");
			return;
		}

		InventoryTrx sheetingInvTrx = null;

		String userstamp = pmnt.getUserstamp();

		String hql = "FROM biz.raldanix.inventory.part.Part AS obj "
				.concat(" WHERE obj.deleted=false AND obj.active=true ").concat(" AND obj.partNumber=?");

		// The query is cacheable and matches only active, undeleted parts with exactly this part
		// number.
		Collection<?> sheetingParts = sess.createQuery(hql).setParameter(0, partNo, Hibernate.STRING).setCacheable(true)
				.list();

		Part sheetingPart = null;
		if (sheetingParts == null || sheetingParts.isEmpty())
			throw new IsManException("isman.error.sheetNotFound");

		// Exactly one part must match; none or several throw, so sheetingPart is non-null past
		// this point.
		if (sheetingParts.size() == 1)
			sheetingPart = (Part) sheetingParts.toArray()[0];
		else if (sheetingParts.size() > 1)
			throw new IsManException("isman.error.sheetNotUnique");

		try {
			sheetingPart.getStock().stampBean(userstamp);

			if (pmnt.getCheckStockNumber() != null) {
				int checkSheetSN = 0;
				try {
					// The first character of the stock number is dropped and the rest parsed, so
					// "A1042" gives 1042; if parsing fails, the error is logged and the serial
					// stays 0.
					checkSheetSN = Integer.parseInt(pmnt.getCheckStockNumber().substring(1));
				} catch (NumberFormatException e) {
					logger.error("Error formating check stock number to int", e);
				}
				// set the inventory transaction for the check sheeting number
				logger.debug("---| takeOut(): instantiating InventoryTrx <--");
				// The start and end of the range are equal, so the transaction covers a single
				// serial number.
				sheetingInvTrx = new InventoryTrx(sheetingPart, new int[] { checkSheetSN, checkSheetSN },
						InventoryTrx.TRX_OUT, userstamp);
			} else {
				logger.debug("---| takeOut(): the payment check stock number was not set");
			}

		} catch (SerialNumbersAlreadyExistException iz) {
			// Every failure while building the transaction is rethrown as an IsManException, with
			// the cause only logged.
			logger.debug("---| takeOut(): Difficulties, sn exists", iz);
			throw new IsManException("takeOut(): The Serial number does not exist");
		} catch (IsManNumberRangeException in) {
			logger.debug("---| takeOut(): Difficulties With the number range", in);
			throw new IsManException("takeOut(): The Serial number does not exist");
		} catch (Exception e) {
			logger.debug("---| takeOut(): Difficulties instantiating InventoryTrx", e);
			throw new IsManException("takeOut(): Error encountered while trying to create the inventory transaction");
		}

		// if the check sheet number wasn't set dont bother
		if (sheetingInvTrx == null) {
			logger.debug("takeOut(): end.");
			return;
		}

		logger.debug("---| takeOut(): processing sheetingInvTrx <--");

		sheetingInvTrx.stampBean(userstamp);
		// The note is the padded check number, then ":" and the stock number when one is set.
		String checkSheetAndNo = pmnt.getCheckNoPadded();
		if (pmnt.getCheckStockNumber() != null)
			checkSheetAndNo = checkSheetAndNo.concat(":").concat(pmnt.getCheckStockNumber());
		sheetingInvTrx.setNote(checkSheetAndNo);

		// search for the inventory item to tie the transaction to.
		hql = " FROM biz.raldanix.inventory.Inventory as b ".concat(" WHERE b.deleted=false AND b.active=true ")
				.concat("   AND b.part.stock.total>0 AND b.part.key=?");
		// Candidates are active, undeleted inventory records of this part whose stock total is
		// above zero; an empty result throws.
		List<?> invItems = sess.createQuery(hql).setParameter(0, sheetingPart.getKey(), Hibernate.LONG).list();

		if (invItems == null || invItems.isEmpty())
			throw new IsManException("error.inventory.nothingToCheckout");

		// The list is sorted with CreatedDateComparator because the first element after sorting is
		// the record that gets charged.
		Collections.sort((List) invItems, new CreatedDateComparator());

		Inventory targetInv = (Inventory) invItems.toArray()[0];

		// One unit is removed from the chosen record, and its barcode ties the transaction to that
		// record.
		targetInv.takeOut(1f);
		sheetingInvTrx.setBarcode(targetInv.getBarcode());

		Collection<Object> checkoutItems = new ArrayList<Object>();
		checkoutItems.add(targetInv);

		// performCheckout receives the current user and a collection holding only the chosen
		// record.
		Map<String, Object> invParams = new HashMap<String, Object>();
		invParams.put("currentUser", userstamp);
		invParams.put("invItems", checkoutItems);

		InventoryTask.performCheckout(sheetingInvTrx, sess, invParams);

		logger.debug("---| takeOut(): task performCheckout(): completed successfully <--");

		// The audit entry and flag are set only after performCheckout returns, so an exception
		// there leaves the payment unflagged.
		pmnt.insertAuditTrail(userstamp, AuditTrailMessages.PAYMENT_SHEETING_CHECKED_OUT, pmnt.getCheckStockNumber());
		pmnt.setSheetingCheckedOut(true);
		logger.debug("takeOut(): end.");
	}

}
