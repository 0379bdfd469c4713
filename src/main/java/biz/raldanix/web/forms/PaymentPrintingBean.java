/*
 * Represents one payment check as an editable row of a printing form. The constructors copy a
 * Payment, a positional query row or typed query fields into string properties and build an HTML
 * checkInfo label. validate checks the row's check stock number: it expands a "+1" shortcut from
 * the previous non-empty row, enforces an S-plus-seven-digit format, rejects duplicates through a
 * shared set and looks the serial up through the DAO; it also requires a note on reprints. fill
 * then applies the first set flag among selected, reprint, jammed and confirm to the matching
 * Payment and stamps it. Rows with no stock number and no flags count as empty and are ignored by
 * both.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.Payment;
import biz.raldanix.account.PaymentInfo;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.inventory.SNStock;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.commons.lang.StringEscapeUtils;

public class PaymentPrintingBean extends PaymentApprovalBean
{
    private static final long serialVersionUID = 8245245471877084238L;
    protected static Log logger = LogFactory.getLog(PaymentPrintingBean.class);

    /**
     * Positions of each column in the Object[] row read by the array constructor; they must follow
     * the column order of the query that produces those rows.
     */
    protected static final int IDX_KEY                  = 0;
    protected static final int IDX_PRINT_DATE           = 1;
    protected static final int IDX_CHECK_NO             = 2;
    protected static final int IDX_PAYEE_NAME           = 3;
    protected static final int IDX_NET_AMOUNT           = 4;
    protected static final int IDX_CHECK_STOCK_NUMBER   = 5;
    protected static final int IDX_BANK_ACCOUNT         = 6;
    protected static final int IDX_BATCHKEY             = 7;
    protected static final int IDX_TYPE                 = 8;

    public PaymentPrintingBean(Payment pmnt) {
        super();
        this.paymentKey = pmnt.getKey();
        this.amount = pmnt.getNetAmount().toString();
        this.stockNo = pmnt.getCheckStockNumber();

        populateCheckInfo(pmnt);
    }

    /**
     * A null print date becomes an empty string. A batch key counts as batched only when it is
     * non-null and positive, so null or 0 gives false and 12 gives true. The type column must hold
     * the exact name of a PaymentInfo.Type constant, or valueOf throws.
     */
    public PaymentPrintingBean(Object[] fields)
    {
        super();
        this.collectionPropertyName = "pmntBeans";
        paymentKey  = (Long)fields[IDX_KEY];
        printDate   =  fields[IDX_PRINT_DATE] == null ? "" : ConvertUtils.dateToString((Date)fields[IDX_PRINT_DATE], "yyyy-MM-dd");
        checkNo     =  fields[IDX_CHECK_NO].toString();
        payeeName   = (String)fields [IDX_PAYEE_NAME];
        amount      = fields[IDX_NET_AMOUNT].toString();
        stockNo     = (String)fields[IDX_CHECK_STOCK_NUMBER];

        String bankAccountNo = (String) fields[IDX_BANK_ACCOUNT];
        
        batched     = fields[IDX_BATCHKEY] != null && (Long)fields[IDX_BATCHKEY] > 0L;
        type        = PaymentInfo.Type.valueOf((String)fields[IDX_TYPE]);
        // The label shows the check number left-padded to seven digits, so 4521 becomes 0004521,
        // followed by the bank account and print date in grey. Only the payee name is
        // HTML-escaped.
        checkInfo   = "<span style='{color:".concat(getColor()).
                        concat("; font-weight:bold;}'>").concat(ConvertUtils.leftPad(checkNo, 7, "0")).
                        concat("</span>:<span style='{color:grey;}'>").concat(bankAccountNo).concat(" ").
                        concat(printDate).concat("</span> ").concat(StringEscapeUtils.escapeHtml(payeeName));
    }

    /**
     * Typed counterpart of the array constructor, with the same print date and batched rules;
     * checkNo and amount must be non-null because toString is called on them.
     */
    public PaymentPrintingBean(Long key,
                               Date    printDate,
                               Long    checkNo,
                               String  payeeName,
                               Money   amount,
                               String stockNo,
                               String bankAccount,
                               Long batchKey,
                               PaymentInfo.Type type)
    {
        super();
        this.collectionPropertyName = "pmntBeans";
        this.paymentKey     = key;
        this.printDate      = printDate == null ? "" : ConvertUtils.dateToString(printDate, "yyyy-MM-dd");
        this.checkNo        = checkNo.toString();
        this.payeeName      = payeeName;
        this.amount         = amount.toString();

        this.stockNo        = stockNo;
        this.batched        = batchKey != null && batchKey > 0L;
        this.type           = type;
        checkInfo   = "<span style='{color:".concat(getColor()).
                        concat("; font-weight:bold;}'>").concat(ConvertUtils.leftPad(checkNo.toString(), 7, "0")).
                        concat("</span>:<span style='{color:grey;}'>").concat(bankAccount).concat(" ").
                        concat(this.printDate).concat("</span> ").concat(StringEscapeUtils.escapeHtml(payeeName));
    }

    public static PaymentPrintingBean getInstance()
    {
        return new PaymentPrintingBean();
    }
    
    public PaymentPrintingBean()
    {
        super();
        this.collectionPropertyName = "pmntBeans";
    }


    public String getStockNo()
    {
        return stockNo;
    }

    public void setStockNo(String stockNo)
    {
        this.stockNo = stockNo;
    }

    public String getPrintDate()
    {
        return printDate;
    }

    public boolean isJammed() {
        return jammed;
    }

    public void setJammed(boolean jammed) {
        this.jammed = jammed;
    }

    public String getJammedNote() {
        return jammedNote;
    }

    public void setJammedNote(String jammedNote) {
        this.jammedNote = jammedNote;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isReprint() {
        return reprint;
    }

    public void setReprint(boolean reprint) {
        this.reprint = reprint;
    }

    public boolean isConfirm() {
        return confirm;
    }

    public void setConfirm(boolean confirm) {
        this.confirm = confirm;
    }

    /**
     * Form-bound state. stockNo is typed by the user and may hold "+1" until validate expands it,
     * and the four flags choose which action fill takes.
     */
    protected String printDate = "";
    protected String stockNo = "";
    private boolean jammed;
    private String jammedNote = "";
    protected boolean selected;
    protected boolean reprint;
    protected boolean confirm;

    /**
     * Uses the payment's own padded check number, so no padding is done here.
     */
    private void populateCheckInfo (Payment pmnt)
    {
        this.printDate = ConvertUtils.dateToString(pmnt.getPrintDate(), "yyyy-MM-dd");
        this.checkNo = pmnt.getCheckNoPadded();
        this.payeeName = pmnt.getPayeeName();
        checkInfo = "<span style='{color:".
                    concat(getColor()).concat("; font-weight:bold;}'>").
                    concat(checkNo).concat("</span>:<span style='{color:grey;}'>").
                    concat(pmnt.getBankAccountNo()).concat(" ").
                    concat(printDate).concat("</span> ").
                    concat(StringEscapeUtils.escapeHtml(payeeName));
    }


    @Override
    public String getDescription()
    {
        return pmnt == null ? payeeName : pmnt.getText();
    }

    @Override
    public boolean isEmpty()
    {
        // A row with a blank stock number and all four flags off is empty: validate adds no
        // messages for it and fill returns false without touching the payment.
        return ConvertUtils.isBlank(stockNo) && !jammed && !selected &&  !reprint && !confirm;
    }
    
    /**
     * 
     * fill the payment with existing values.
     * 
     * return true only if record should be saved
     * 
     * @param pmnt
     * @param user
     * @return
     * @throws Exception if the payment key does not match this bean's key
     */
    @Override
    public boolean fill(Payment pmnt, String user)
    throws Exception
    {
        if(pmnt==null )
            return false;

        boolean gotData = true;
        
        // Applying a row to the wrong payment throws instead of writing anything.
        if(!pmnt.getKey().equals(paymentKey))
            throw new Exception("Payment key ".concat(pmnt.getKey().toString())
                    .concat(" does not match the receipt bean key ").concat(paymentKey.toString()));

        // The branches are exclusive and checked in this order, so a row with several flags gets
        // only the first action: selected beats reprint, reprint beats jammed, and jammed beats
        // confirm. A row with only a stock number and no flags falls to the final else and is not
        // saved.
        if (isEmpty()) {
            // trying to set an empty receipt bean will not set modified flag
            gotData = false;
        }

        else if (selected) {
            // selected beans are only stamped
        }

        // nothing much to do on reprints
        else  if (reprint) {
            // A reprint clears the jam and the sheeting checkout. The audit entry records
            // jammedNote, which validate requires to be non-blank for reprints.
            pmnt.setJammed(false);
            pmnt.setSheetingCheckedOut(false);
            // STORE AND AUDIT trail who/what reprinted
            pmnt.insertAuditTrail(user, "audittrail.payment.jammed.reprinted", jammedNote);
        }

        // STORE AND AUDIT trail who/what jammed it and how many times
        else if (jammed) {
            // The count is incremented only on the change from not jammed to jammed, so
            // resubmitting the same jammed row does not count twice.
            if (!pmnt.isJammed()) {
                pmnt.setJammed(true);
                pmnt.incJamCount();
                pmnt.insertAuditTrail(user, "audittrail.payment.jammed");
            }
        }


        else  if (confirm) {
            pmnt.insertAuditTrail(user, "audittrail.payment.print.confirmed");
            pmnt.setPrintVerified(true);
            pmnt.setPrintVerifiedBy(user);
            // A confirmation stores the stock number the user entered whenever it differs from the
            // stored one.
            if(!ConvertUtils.isSame(stockNo, pmnt.getCheckStockNumber()))
                pmnt.setCheckStockNumber(stockNo);
        }

        else {
            gotData = false;
        }

        if(gotData) {
            // Every saving branch stamps the payment with the user, including selected rows that
            // change nothing else.
            pmnt.stampBean(user);
        }
        return gotData;
    }

    /**
     * Validation requires lastBean when this one has a shortcut like '+1'
     * @param messages
     * @param dao
     * @param stockNosUsedByBeans out-param holding accumulated unique stockNos used by these beans
     * @param lastBean validated in-param for computing shortcuts
     * @return
     */
    public ActionMessages validate(ActionMessages messages, DAOProxy dao, Set<String> stockNosUsedByBeans, PaymentPrintingBean lastBean)
    {
        String errPropName = getErrorPropertyName();
        // Empty rows yield no messages. A "+1" on the first non-empty row has no previous stock
        // number to count from, so it is rejected before processShortcutForStockNo would read a
        // null lastBean.
        if (isEmpty())
            ;
        // first valid bean cannot have +1 as S number
        else if (lastBean==null && "+1".equals(stockNo))
            messages.add(errPropName, new ActionMessage("form.payment.deliveryReceipt.shortcut.error"));
        else if (!isEmpty())
        {
            // Expansion runs before the format check, so "+1" becomes, for example, S0001235 and
            // is then checked like a typed value. Other shortcut-like inputs such as "+2" stay
            // unchanged and also fail the format check, which produces two messages.
            if(!ConvertUtils.isBlank(stockNo) && stockNosUsedByBeans != null) {
                boolean verified = processShortcutForStockNo(lastBean, messages);

                // stock number has S plus 7 numbers
                if (!stockNo.matches("^[sS][0-9]{7}$"))
                    messages.add(errPropName, new ActionMessage("error.checkStockNo.format"));

                // already used by another bean
                else if (stockNosUsedByBeans != null && stockNosUsedByBeans.contains(stockNo))
                    messages.add(errPropName, new ActionMessage("message.paymentPrint.serialNumberDoubleEntry", stockNo));
                // valid structure, not used so far but does it exist
                else
                {
                    // After the format check, substring(1) is seven digits, so S0001234 parses to
                    // 1234.
                    Integer sn = null;
                    try {sn = Integer.valueOf( stockNo.substring(1)); } // strip out alphabetic part
                    catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                        messages.add(errPropName, new ActionMessage("error.checkStockNo.format"));
                    }
                    if (sn != null) {
                        // The stock number is recorded as used before the existence lookup, so a
                        // later row that repeats a number that was not found still gets the
                        // duplicate message.
                        stockNosUsedByBeans.add(stockNo);
                        // serial belongs to existing printer paper?
                        dao.setJbClass(SNStock.class);
                        // The parsed serial is passed as both parameters of the named query; a
                        // null or empty result means no stock record matched.
                        Collection<SNStock> snStocks = (Collection<SNStock>)
                                dao.getObjects(
                                   "stock_serial_number_query",
                                   new Object[] {sn, sn},
                                   new String[] {"integer", "integer"});
                        if(snStocks == null || snStocks.isEmpty())
                            messages.add(errPropName, new ActionMessage("message.paymentPrint.serialNumberNotFound", stockNo));

                    }
                }

                // a shortcut was expanded, ask the user to verify the result
                if (verified)
                {
                    // Because this adds a message, a submission with an expanded shortcut always
                    // returns non-empty messages, and the row now holds the expanded value for the
                    // user to check.
                    messages.add(errPropName, new ActionMessage("form.payment.deliveryReceipt.verify"));
                }
            }
            
            // a reprint requires a note
            if (reprint && ConvertUtils.isBlank(jammedNote))
                messages.add(errPropName, new ActionMessage("error.paymentPrint.jammedNote.required"));
        }

        // Copies every accumulated message, including those from earlier rows, into a new
        // ActionErrors. The passed-in messages object is filled as well.
        ActionErrors ae = new ActionErrors();
        if(messages != null && !messages.isEmpty())
            ae.add(messages);
        return ae;
    }
    
    /**
     * Expands the '+1' shortcut to the stock number following the previous bean's one.
     * Other values starting with '+', '-' or '.' are rejected.
     * @param previousBean
     * @param messages
     * @return true if a shortcut was expanded
     */
    protected boolean processShortcutForStockNo(PaymentPrintingBean previousBean, ActionMessages messages)
    {
        boolean verified = false;
        // Only the first character decides whether the input is a shortcut. charAt(0) needs a
        // non-empty stock number, which validate ensures before calling.
        if(stockNo.charAt(0)=='+' || stockNo.charAt(0)=='-'|| stockNo.charAt(0)=='.')
        {

            // only "+1" is supported
            if (!"+1".equals(stockNo))
            {
                messages.add(getErrorPropertyName(), new ActionMessage("form.payment.deliveryReceipt.shortcut.incorrect"));
            }
            else
            {
                // For example, a previous row with S0001234 gives 1234, which becomes 1235 and
                // then S0001235. The previous bean's value must already be S plus digits; rows are
                // validated in order, so an earlier "+1" has already been expanded.
                int previousStockNo = Integer.parseInt(previousBean.getStockNo().substring(1));
                previousStockNo++;
                stockNo = "S".concat(ConvertUtils.leftPad(String.valueOf(previousStockNo), 7,"0"));
                verified=true;
                
            }

        }
        return verified;
    }
    
    /**
     * resets all states to false, no update operation.
     */
    @Override
    public void reset()
    {
        // Clears only the four action flags. stockNo and jammedNote keep their values, so the row
        // may still be non-empty.
        this.jammed = false;
        this.selected=false;
        this.reprint=false;
        this.confirm=false;
    }
    
    
    public int compareTo(Object o)
    {
        // Compares check numbers as strings, so "10" sorts before "9" unless both are zero-padded,
        // as they are when built from a Payment.
        return this.checkNo.compareTo( ((PaymentPrintingBean)o).getCheckNo());
    }

}
