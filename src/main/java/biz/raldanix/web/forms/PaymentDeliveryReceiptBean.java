package biz.raldanix.web.forms;

import biz.raldanix.account.Payment;
import biz.raldanix.account.PaymentDeliveryReceipt;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.inventory.SNStock;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * Ordered by the check number string, so unpadded numbers sort lexically, for example "10" before
 * "9".
 */
public class PaymentDeliveryReceiptBean extends PaymentPrintingBean implements Comparable {
	protected static Log logger = LogFactory.getLog(PaymentDeliveryReceiptBean.class);

	/**
	 * queryValues[9] holds the sheet checked-out flag, so a row must have at least ten elements.
	 */
	protected final static int IDX_CHECK_SHEET_CHECKED_OUT = 9;
	private String deliveryDate = "";
	private String deliveredTo = "";
	private boolean signed;
	private boolean sheetCheckedOut;
	
	/**
	 * Constructs from a payment.
	 * @param pmnt
	 */
	public PaymentDeliveryReceiptBean(Payment pmnt) {
		this.paymentKey = pmnt.getKey();
		this.amount = pmnt.getNetAmount().amountAsString();
		this.stockNo = pmnt.getCheckStockNumber();
		this.sheetCheckedOut = pmnt.isSheetingCheckedOut();
		populateCheckInfo(pmnt);
		// Without an existing receipt the delivery fields stay blank.
		if (pmnt.getDeliveryReceipt() != null) {
			this.deliveryDate = pmnt.getDeliveryReceipt().getDateAsString();
			this.deliveredTo = pmnt.getDeliveryReceipt().getName();
			this.signed = pmnt.getDeliveryReceipt().isSigned();
		}
	}
	
	/**
	 * Constructs from a row of query values.
	 * @param queryValues
	 */
	public PaymentDeliveryReceiptBean(Object[] queryValues) {
		// Row layout: 0 key, 1 print date, 2 check number, 3 payee, 4 amount, 5 stock number, 6
		// bank account, 9 sheet flag. Elements 7 and 8 are not read.
		this.paymentKey = (Long)queryValues[IDX_KEY];
		this.printDate = ConvertUtils.dateToString((Date)queryValues[IDX_PRINT_DATE], "yyyy-MM-dd");
		this.checkNo = queryValues[IDX_CHECK_NO].toString();
		this.payeeName = (String)queryValues[IDX_PAYEE_NAME];
		this.amount = ((Money)queryValues[IDX_NET_AMOUNT]).getText();
		this.stockNo = (String)queryValues[IDX_CHECK_STOCK_NUMBER];
		// Unboxing requires this column to be non-null.
		this.sheetCheckedOut = (Boolean)queryValues[IDX_CHECK_SHEET_CHECKED_OUT];
		String bankAccountNo = (String)queryValues[IDX_BANK_ACCOUNT];
		// make an HTML ready check information
		this.checkInfo = "<span style='{color:".concat(getColor()).concat("; font-weight:bold;}'>")
			.concat(StringEscapeUtils.escapeHtml(ConvertUtils.leftPad(checkNo, 7, "0"))).concat("</span>:<span style='{color:grey;}'>")
			.concat(StringEscapeUtils.escapeHtml(bankAccountNo)).concat(" ").concat(printDate).concat("</span> ").concat(StringEscapeUtils.escapeHtml(payeeName));
	}
	
	/**
	 * Construct given all these info.
	 * 
	 * @param paymentKey
	 * @param printDate
	 * @param checkNo
	 * @param payeeName
	 * @param amount
	 * @param stockNo
	 */
	public PaymentDeliveryReceiptBean(Long paymentKey, Date printDate, Long checkNo, String payeeName, Money amount, String stockNo, String bankAccountNo, boolean sheetCheckedOut) {
		this.paymentKey = paymentKey;
		this.printDate = ConvertUtils.dateToString(printDate, "yyyy-MM-dd");
		// checkNo must be non-null.
		this.checkNo = checkNo.toString();
		this.payeeName = payeeName;
		this.amount = amount.getText();
		this.stockNo = stockNo;
		this.sheetCheckedOut = sheetCheckedOut;
		// make an HTML ready check information
		this.checkInfo = "<span style='{color:".concat(getColor()).concat("; font-weight:bold;}'>")
			.concat(StringEscapeUtils.escapeHtml(ConvertUtils.leftPad(this.checkNo, 7, "0"))).concat("</span>:<span style='{color:grey;}'>")
			.concat(StringEscapeUtils.escapeHtml(bankAccountNo)).concat(" ").concat(this.printDate).concat("</span> ").concat(StringEscapeUtils.escapeHtml(payeeName));
	}
	
	// Default constructor is a must in order to follow the standard JavaBeans
	// pattern.
	public PaymentDeliveryReceiptBean() {
	}

	public String getDeliveryDate() {
		return deliveryDate;
	}

	/**
	 * Converts the receipt date string to a Date object.
	 */
	public Date getConvertedReceiptDate() {
		return ConvertUtils.toDate(deliveryDate);
	}

	public void setDeliveryDate(String deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public String getDeliveredTo() {
		return deliveredTo;
	}

	public void setDeliveredTo(String deliveredTo) {
		this.deliveredTo = deliveredTo;
	}
	
	public boolean isSigned() {
		return signed;
	}
	
	public void setSigned(boolean signed) {
		this.signed = signed;
	}
	
	public boolean isSheetCheckedOut() {
		return sheetCheckedOut;
	}
	
	public void setSheetCheckedOut(boolean sheetCheckedOut) {
		this.sheetCheckedOut = sheetCheckedOut;
	}
	
	/**
	 * Returns the error property name based on the index, so that the errors
	 * apply to the corresponding UI items.
	 */
	public String getErrorPropertyName() {
		// Index "3" gives "receiptBeans[3]".
		return "receiptBeans[".concat(index).concat("]");
	}
	
	private void populateCheckInfo(Payment pmnt) {
		// make an HTML ready check information
		printDate = ConvertUtils.dateToString(pmnt.getPrintDate(), "yyyy-MM-dd");
		checkNo = pmnt.getCheckNoPadded();
		payeeName = pmnt.getPayeeName();
		checkInfo = "<span style='{color:".concat(getColor()).concat("; font-weight:bold;}'>").concat(StringEscapeUtils.escapeHtml(checkNo))
			.concat("</span>:<span style='{color:grey;}'>").concat(StringEscapeUtils.escapeHtml(pmnt.getBankAccountNo())).concat(" ") 
			.concat(printDate).concat("</span> ").concat(StringEscapeUtils.escapeHtml(payeeName));
	}
	
	/**
	 * Returns true if any of the field is not yet filled in, false otherwise.
	 * The fields are stock sheet no (only when the sheet is not checked out),
	 * delivered to and delivery date.
	 */
	public boolean isEmpty() {
		// Once the sheet is checked out, a stock number is no longer required.
		if (sheetCheckedOut)
			return ConvertUtils.isBlank(deliveredTo) || ConvertUtils.isBlank(deliveryDate);
		else
			return ConvertUtils.isBlank(stockNo) || ConvertUtils.isBlank(deliveredTo) || ConvertUtils.isBlank(deliveryDate);
	}
	
	/**
	 * Fills in the receipt of the payment using values from the propertyBean.
	 * @return whether anything changed
	 * @throws Exception 
	 */
	public boolean fill(Payment pmnt, String user) throws Exception {
		boolean changed = false;
		
		if (pmnt == null)
			throw new Exception("[inSys] Payment is empty");
		if (!pmnt.getKey().equals(this.paymentKey))
			throw new Exception("[inSys] Payment key ".concat(pmnt.getKey().toString()).concat(" does not match the receipt bean key ").concat(this.paymentKey.toString()));

		// Incomplete rows leave the payment untouched. An existing receipt is updated in place;
		// otherwise a new one is attached.
		if (!isEmpty()) {
			PaymentDeliveryReceipt pdr = pmnt.getDeliveryReceipt();
			if (pdr == null)
				pdr = new PaymentDeliveryReceipt();
			
			pdr.setDate(getConvertedReceiptDate());
			pdr.setName(deliveredTo);
			pdr.setSigned(signed);
			pdr.stampBean(user);
			pmnt.setDeliveryReceipt(pdr);
			pmnt.setDeliveryReceiptBy(user);
			// The stock number is copied even when the sheet is checked out.
			pmnt.setCheckStockNumber(stockNo);
			changed = true;
		}
		
		return changed;
	}
	
	/**
	 * Validates the propertyBeans and logs any warning using the actionMessages
	 * param. Everything is in here, including format (date and stock sheet)
	 * validation, range checking and existence checking.
	 * 
	 * @param actionMessages - the actionMessages object to send any warning
	 * @param daoProxy - the DAOProxy object to support existence checking
	 * @param checkStockNumbers - list of unique stock number
	 * @param prevReceiptBean - the previous bean, if any
	 * 
	 * @return validation errors, if any
	 */
	public ActionMessages validate(ActionMessages actionMessages, DAOProxy daoProxy,
			Set<String> checkStockNumbers, PaymentPrintingBean prevReceiptBean) {
		logger.debug("rcptBean.validate(): begin...");

		String errorPropertyName = getErrorPropertyName();
		String cleanReceiptDate = ConvertUtils.stripBlanks(deliveryDate);
		String cleanStockNo = ConvertUtils.stripBlanks(stockNo);
		
		// shortcuts need a previous bean to refer to
		if (!isEmpty() &&
				(prevReceiptBean == null &&
						("+1".equals(cleanStockNo) || cleanReceiptDate.matches("^([+-][01]|\\.0)$"))))
			actionMessages.add(errorPropertyName, new ActionMessage("form.payment.deliveryReceipt.shortcut.error"));
		else if (!isEmpty()) {
			// Any expanded shortcut adds a verify message so the user confirms the filled-in
			// values.
			boolean needsVerification = processShortcutForDeliveredTo(actionMessages);
			
			if (processShortcutForDeliveryDate(prevReceiptBean, actionMessages))
				needsVerification = true;
			cleanReceiptDate = ConvertUtils.stripBlanks(deliveryDate);
			
			// check date format
			if (!cleanReceiptDate.matches("^([12][0-9]{3})\\-(0?[0-9]|1?[0-2])\\-(31|[123]0|[012]?[1-9])$")) {
				actionMessages.add(errorPropertyName, new ActionMessage("error.date.format"));
				return actionMessages;
			}
			Date tempDeliveryDate = getConvertedReceiptDate();
			if (tempDeliveryDate == null)
				actionMessages.add(errorPropertyName, new ActionMessage("error.date.format"));
			else if (tempDeliveryDate.before(ConvertUtils.toDate(this.printDate)))
				actionMessages.add(errorPropertyName, new ActionMessage("message.date.beforePrintDate"));
			
			if (!ConvertUtils.isBlank(stockNo) && processShortcutForStockNo(prevReceiptBean, actionMessages))
				needsVerification = true;
			cleanStockNo = ConvertUtils.stripBlanks(stockNo);
			
			// The stock number is "S" or "s" followed by seven digits, for example "S0001234".
			if (sheetCheckedOut && ConvertUtils.isBlank(cleanStockNo)) {
				// no stock number is required once the sheet is checked out
			} else if (!cleanStockNo.matches("^[sS][0-9]{7}$"))
				actionMessages.add(errorPropertyName, new ActionMessage("error.checkStockNo.format"));
			else if (checkStockNumbers != null && checkStockNumbers.contains(cleanStockNo))
				actionMessages.add(errorPropertyName,
						new ActionMessage("message.paymentPrint.serialNumberDoubleEntry", stockNo));
			else if (!sheetCheckedOut) {
				// append the bean receipt to the memory reference list of
				// checkStockNumbers
				Integer stockNumber = null;
				try {
					// For example "S0001234" gives 1234.
					stockNumber = Integer.valueOf(cleanStockNo.substring(1));
				} catch (NumberFormatException e) {
					logger.debug("Check stock no", e);
					actionMessages.add(errorPropertyName, new ActionMessage("error.checkStockNo.format"));
				}
				if (stockNumber != null) {
					if (checkStockNumbers != null)
						checkStockNumbers.add(cleanStockNo);
					
					// range check
					daoProxy.setJbClass(SNStock.class);
					// The number is passed for both query parameters. No rows means the serial
					// number is reported as not found.
					Collection serialNumbers = daoProxy.getObjects("stock_serial_number_query",
							new Object[] { stockNumber, stockNumber },
							new String[] { "integer", "integer" });
					if (serialNumbers == null || serialNumbers.isEmpty())
						actionMessages.add(errorPropertyName,
								new ActionMessage("message.paymentPrint.serialNumberNotFound", stockNo));
				}
			}
			
			if (needsVerification)
				actionMessages.add(errorPropertyName, new ActionMessage("form.payment.deliveryReceipt.verify"));
		}
		
		// copy the messages into an ActionErrors object
		ActionErrors actionErrors = new ActionErrors();
		if (actionMessages != null && !actionMessages.isEmpty())
			actionErrors.add(actionMessages);
		logger.debug("rcptBean.validate(): end");
		return actionErrors;
	}

	/**
	 * @param actionMessages
	 * @return whether verification is needed regarding payee name
	 */
	private boolean processShortcutForDeliveredTo(ActionMessages actionMessages) {
		boolean needsVerification = false;
		
		// process shortcut for deliveredTo
		if (deliveredTo.charAt(0) == '.') {
			// ".b", ".B" or ".0" copy the payee name. Any other value starting with '.' is an
			// incorrect shortcut.
			if (!deliveredTo.matches("^\\.[bB0]$"))
				actionMessages.add(getErrorPropertyName(), new ActionMessage("form.payment.deliveryReceipt.shortcut.incorrect"));
			else {
				deliveredTo = payeeName;
				needsVerification = true;
			}
		}
		
		return needsVerification;
	}

	/**
	 * @param prevReceiptBeanArg
	 * @param actionMessages
	 * @return whether verification is needed regarding delivery date
	 */
	private boolean processShortcutForDeliveryDate(PaymentPrintingBean prevReceiptBeanArg, ActionMessages actionMessages) {
		boolean needsVerification = false;
		
		// process shortcuts for date
		if (deliveryDate.charAt(0) == '+' || deliveryDate.charAt(0) == '-' || deliveryDate.charAt(0) == '.') {
			PaymentDeliveryReceiptBean prevReceiptBean = (PaymentDeliveryReceiptBean)prevReceiptBeanArg;
			
			if (deliveryDate.length() > 1 && deliveryDate.charAt(1) == '0') {
				deliveryDate = prevReceiptBean.getDeliveryDate();
				needsVerification = true;
			} else if (deliveryDate.length() > 1 && deliveryDate.charAt(1) == '1' && (deliveryDate.charAt(0) == '+' || deliveryDate.charAt(0) == '-')) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(prevReceiptBean.getConvertedReceiptDate());
				// add carries into the year, so "+1" from the last day of a year gives the first
				// day of the next year.
				calendar.add(Calendar.DAY_OF_YEAR, deliveryDate.charAt(0) == '+' ? 1 : -1);
				deliveryDate = ConvertUtils.toEscape(calendar.getTime());
				needsVerification = true;
			} else
				actionMessages.add(getErrorPropertyName(),
						new ActionMessage("form.payment.deliveryReceipt.shortcut.incorrect"));
		}
		
		return needsVerification;
	}

	
	/**
	 * Compares by check number.
	 */
	public int compareTo(Object obj) {
		PaymentDeliveryReceiptBean pmntRcptBean = (PaymentDeliveryReceiptBean)obj;
		
		return this.checkNo.compareTo(pmntRcptBean.getCheckNo());
	}
}
