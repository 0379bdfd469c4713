/*
 * Backs a Struts form for payment records by moving data between a Payment bean and string form
 * properties, and records each change in the payment's audit trail. populateView stores the bean
 * and, in editor mode, displayEditor turns its fields into properties and builds the trxEntries
 * working list. On submit, populateModel runs fillEditor for unsealed payments or fillApprovals
 * for sealed ones. fillEditor calls its fill steps in a fixed order because later steps read
 * values set by earlier ones. validate, validateNewEntry and validateCheck check the submitted
 * properties, and trxEntries plus the two approval flag arrays carry state between the display
 * pass and the fill pass.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.Account;
import biz.raldanix.account.Approval;
import biz.raldanix.account.BankAccount;
import biz.raldanix.account.GLAccount;
import biz.raldanix.account.Payment;
import biz.raldanix.account.PaymentDateComparator;
import biz.raldanix.account.PaymentInfo;
import biz.raldanix.account.TimePeriod;
import biz.raldanix.account.TrxCategory;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Department;
import biz.raldanix.base.Employee;
import biz.raldanix.base.Payee;
import biz.raldanix.base.PayeeImpl;
import biz.raldanix.base.ServiceProvider;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.taxes.Deduction;
import biz.raldanix.util.AuditTrailMessages;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;
import biz.raldanix.util.Utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;

/**
 * Relies on the inherited getBean, getProperty, setProperty, getProperties and getDAO members for
 * the Payment being edited and its string properties.
 */
public class PaymentVB extends PaymentVBBase {

	private static final long serialVersionUID = 3219885057661413898L;
	
    /**
     * Prefix of the form key that marks one extra transaction entry. trxEntryIndex parses the text
     * after it as the entry's index, so "otherTrx.2" names entry 2, and that entry's own fields
     * are read from keys such as "otherTrxAccount.2".
     */
    public static String PREFIX = "otherTrx.";

    static {
        // Assigns the logger field inherited from outside this class, so log lines from these
        // methods are attributed to PaymentVB.
        logger = LogFactory.getLog(PaymentVB.class);
    }
    
    /**
     * When true, populateView fills the editor properties and populateModel parses them back into
     * the bean. reset and initialize set it back to false, so it has to be set again for every
     * request that needs the editor.
     */
    private boolean checkEditorMode; 
    /**
     * When true, fillEditor skips validateLimitsAndBalance. fillEditor sets it back to false once
     * it gets past that point, and reset clears it, so one setting covers a single submission.
     */
    private boolean ignoreLimitsAndBalancesValidation; // Ignore the limits/balances checking
    /**
     * Holds one checkbox per approval, in the iteration order of the payment's approvals.
     * constructApprovalFlags fills it from the current state, the submitted form overwrites it,
     * and fillApprovals compares each slot with its approval. It starts empty, so fillApprovals'
     * length check stops any change until the flags have been built.
     */
    private boolean[] approvalFlags = new boolean[0];
    /**
     * Parallel to approvalFlags. fillApprovals changes an approval only where the matching slot
     * here is true, and constructApprovalFlags allocates it all false at the same length.
     */
    private boolean[] approvalEnableFlags = new boolean[0];
    /**
     * Working list of the payment's extra transaction entries, where position n matches form index
     * n in "otherTrx.n". displayTrxEntries builds it, fillTrxEntries appends new entries to it,
     * and retrieve reads from it.
     */
    private List<Payment.TrxEntry> trxEntries;

    /**
     * Passes the given bean class name to the base class. The lazy-member lists and the date
     * comparator are the same as in the no-argument constructor.
     */
    public PaymentVB(String jbClassName) {
        super(jbClassName);
        // Populate ALL bean references before editing
        setLazyMembers(new String[] {"auditTrails", "trxDetails", "otherTrxEntries", "oldDeliveryReceipts"});
        setComparator(new PaymentDateComparator());
        
        // When browsing its list, only populate the delivery receipt.
        setLazyMembersForBrowse(new String[] {"deliveryReceipt"});
    }
    
    /**
     * Fixes the bean class to Payment and otherwise sets up the same lazy members and comparator
     * as the other constructor.
     */
    public PaymentVB() {
        super("biz.raldanix.account.Payment");
        // Populate ALL bean references before editing
        setLazyMembers(new String[] {"auditTrails", "trxDetails", "otherTrxEntries", "oldDeliveryReceipts"});
        setComparator(new PaymentDateComparator());
        
        // When browsing its list, only populate the delivery receipt.
        setLazyMembersForBrowse(new String[] {"deliveryReceipt"});
    }
    
    public boolean isCheckEditorMode() {
        return checkEditorMode;
    }

    public void setCheckEditorMode(boolean checkEditorMode) {
        this.checkEditorMode = checkEditorMode;
    }

    public boolean isIgnoreLimitsAndBalancesValidation() {
        return ignoreLimitsAndBalancesValidation;
    }

    public void setIgnoreLimitsAndBalancesValidation(boolean enableLimitAndBalanceValidation) {
        this.ignoreLimitsAndBalancesValidation = enableLimitAndBalanceValidation;
    }

    /**
     * Returns false when there is no payee, and true only when the payee object is an Employee.
     */
    public boolean isForEmployee() {
        return getBean().getPayee() != null && getBean().getPayee() instanceof Employee;
    }

    public boolean[] getApprovalFlags() {
        return approvalFlags;
    }

    public void setApprovalFlags(boolean[] approvalFlags) {
        this.approvalFlags = approvalFlags;
    }

    public boolean[] getApprovalEnableFlags() {
        return approvalEnableFlags;
    }

    public void setApprovalEnableFlags(boolean[] enableFlags) {
        this.approvalEnableFlags = enableFlags;
    }

    public List<Payment.TrxEntry> getTrxEntries() {
        return trxEntries;
    }

    public void setTrxEntries(List<Payment.TrxEntry> trxEntries) {
        this.trxEntries = trxEntries;
    }

    /**
     * Once a payment is partially approved, the choice list shrinks to its current department, or
     * is empty if it has none, so the select cannot offer another value. Otherwise every
     * department is listed.
     */
    public List<LabelValueBean> getDepartments() {
        Payment paymentBean = getBean();
        if (paymentBean != null && paymentBean.isPartiallyApproved()) {
            List<LabelValueBean> rc = new ArrayList<LabelValueBean>();
            if (paymentBean.getDepartment() != null)
                rc.add(new LabelValueBean(paymentBean.getDepartment().toString(),
                        paymentBean.getDepartment().getKey().toString()));
            return rc;
        } else {
            return DepartmentVB.getAllDepartments(getDAO());
        }
    }
    
    /**
     * Uses the same rule as getDepartments: a partially approved payment offers only its own time
     * period, and any other payment gets the list of open periods.
     */
    public List<LabelValueBean> getOpenPeriods() {
        Payment paymentBean = getBean();
        if (paymentBean != null && paymentBean.isPartiallyApproved()) {
            List<LabelValueBean> rc = new ArrayList<LabelValueBean>();
            if (paymentBean.getTimePeriod() != null)
                rc.add(new LabelValueBean(paymentBean.getTimePeriod().toString(),
                        paymentBean.getTimePeriod().getKey().toString()));
            return rc;
        } else {
            return TimePeriodVB.getOpenPeriods(getDAO());
        }
    }
    
    /**
     * Uses the same rule as getDepartments: a partially approved payment offers only its own
     * category, and any other payment gets every category.
     */
    public List<LabelValueBean> getCategories() {
        Payment paymentBean = getBean();
        if (paymentBean != null && paymentBean.isPartiallyApproved()) {
            List<LabelValueBean> rc = new ArrayList<LabelValueBean>();
            if (paymentBean.getCategory() != null)
                rc.add(new LabelValueBean(paymentBean.getCategory().toString(),
                    paymentBean.getCategory().getKey().toString()));
            return rc;
        } else {
            return TrxCategoryVB.getAllCategories(getDAO());
        }
    }

    /**
     * A partially approved payment offers only its current credit account. In that branch
     * getCreditAccount must not be null. In the other branch the GL accounts are filtered by the
     * currency of the payment's gross amount, so that branch reads paymentBean.getGrossAmount()
     * and needs a bean with a gross amount.
     */
    @SuppressWarnings("unchecked")
    public Collection<LabelValueBean> getAuxAccounts() {
        List<LabelValueBean> items = new ArrayList<LabelValueBean>();
        Payment paymentBean = getBean();
        if (paymentBean != null && paymentBean.isPartiallyApproved()) {
            items.add(new LabelValueBean(paymentBean.getCreditAccount().toString(), paymentBean.getCreditAccount().getKey().toString()));
        } else {
            logger.debug("getAuxAccounts(): getting all existing aux accounts");
            DAOProxy daoProxy = getDAO();
            // The proxy from getDAO is switched to GLAccount for this query and set back to the
            // bean class after the loop, so later calls on it load payments again.
            daoProxy.setJbClass(GLAccount.class);
            Collection<GLAccount> auxAccounts = (Collection<GLAccount>)daoProxy.getObjects("query_load_all_012_glaccount_by_currency",
                new Object[] {paymentBean.getGrossAmount().getCurrencyCode()}, new String[] {"string"});
            if (auxAccounts != null) {
                // Each result is cast to Databean to read its key, which becomes the option value,
                // and its toString is the label.
                for (Object account : auxAccounts) {
                    items.add(new LabelValueBean(account.toString(), ((Databean)account).getKey().toString()));
                }
            }
            daoProxy.setJbClass(getBeanClass());
        }
        return items;
    }

    /**
     * Copies each approval's approved state into approvalFlags in iteration order. For example,
     * approvals [approved, pending, approved] give {true, false, true}. With no bean or no
     * approvals it returns at once and leaves both arrays as they were.
     */
    private void constructApprovalFlags() {
        Payment paymentBean = getBean();
        if (paymentBean == null || paymentBean.getApprovals() == null || paymentBean.getApprovals().isEmpty())
            return;

        // The approvalFlags array has to be built even IF the record
        // is not yet approved. Used by fillApprovals()
        approvalFlags = new boolean[paymentBean.getApprovals().size()];
        int i = 0;
        for (Approval approval : paymentBean.getApprovals()) {
            approvalFlags[i] = approval.isApproved();
            i++;
        }
        
        // The approvalEnableFlags array is sized to match. Used in the editor.
        approvalEnableFlags = new boolean[approvalFlags.length];
    }
    
    /**
     * Clears both modes and sets bonusPayable to "false" before the request values are applied, so
     * an unchecked checkbox, which HTML does not submit, reads as false. The flag arrays are
     * zeroed in place rather than replaced, so the length built by constructApprovalFlags survives
     * for fillApprovals' length check. A null array gets three slots.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);
        checkEditorMode = false;
        ignoreLimitsAndBalancesValidation = false;
        setProperty("bonusPayable", "false");
        if (approvalFlags == null) {
            approvalFlags = new boolean[3];
        } else if (approvalFlags.length > 0) {
            for (int i = 0; i < approvalFlags.length; i++)
                approvalFlags[i] = false;
        }

        if (approvalEnableFlags == null) {
            approvalEnableFlags = new boolean[3];
        } else if (approvalEnableFlags.length > 0) {
            for (int i = 0; i < approvalEnableFlags.length; i++)
                approvalEnableFlags[i] = false;
        }
    }

    /**
     * After base initialization, leaves editor mode off and starts an empty trxEntries list, so
     * retrieve finds no existing entries until displayTrxEntries runs.
     */
    public void initialize() throws Exception {
        super.initialize();
        checkEditorMode = false;
        trxEntries = new LinkedList<Payment.TrxEntry>();
    }

    /**
     * A null bean is replaced by a new empty Payment, so the rest of this method and the editor
     * work on a non-null bean. Editor properties are filled only when checkEditorMode was set
     * before this call.
     */
    public void populateView(final Databean bean, final HttpServletRequest request) throws Exception {
        if (bean == null) {
            setDatabean(new Payment());
        } else {
            setDatabean(bean);
        }

        if (checkEditorMode) {
            displayEditor();
        }
        
        // Copy the notes
        setNotes(getDatabean().getNote());
    }

    /**
     * Turns each bean field into the string the editor fields expect. Department, period, category
     * and credit account become key strings that match the select option values. The payee becomes
     * its name, and the debit and adjustment accounts become their toString text. A missing field
     * becomes "". Amounts use "#,##0.00", so 1234.5 shows as "1,234.50", and the fill methods
     * strip the commas before parsing.
     */
    private void displayEditor() throws Exception {
        Payment paymentBean = getBean();
        setProperty("payee", paymentBean.getPayee() == null ? "" : paymentBean.getPayee().getName());
        setProperty("department", paymentBean.getDepartment() == null ? "" : paymentBean.getDepartment().getKey().toString());
        setProperty("timePeriod", paymentBean.getTimePeriod() == null ? "" : paymentBean.getTimePeriod().getKey().toString());
        setProperty("category", paymentBean.getCategory() == null ? "" : paymentBean.getCategory().getKey().toString());
        setProperty("classification", paymentBean.getClassification());
        setProperty("type", paymentBean.getType() == null ? "" : paymentBean.getType().toString());
        if (paymentBean.getGrossAmount() != null) {
            setProperty("grossCurrencyCode", paymentBean.getGrossAmount().getCurrencyCode());
            setProperty("grossAmount", paymentBean.getGrossAmount().amountAsString("#,##0.00"));
        } else {
            setProperty("grossCurrencyCode", "");
            setProperty("grossAmount", "");
        }
        
        setProperty("debitAccount", paymentBean.getDebitAccount() == null ? "" : paymentBean.getDebitAccount().toString());
        setProperty("creditAccount", paymentBean.getCreditAccount() == null ? "" : paymentBean.getCreditAccount().getKey().toString());
        setProperty("purchaseOrderNo", paymentBean.getPurchaseOrderNo());
        setProperty("invoiceNo", paymentBean.getInvoiceNo());
        setProperty("description", paymentBean.getDescription());
        setProperty("journalPage", paymentBean.getJournalPage());
        setProperty("bonusPayable", paymentBean.isBonusPayable() ? "true" : "false");
        setProperty("adjustmentAccount", paymentBean.getAdjustmentAccount() == null ? "" : paymentBean.getAdjustmentAccount().toString());
        if (paymentBean.getDeduction() != null) {
            if (paymentBean.getDeduction().getOther() != null) {
                setProperty("adjustment_amount", paymentBean.getDeduction().getOther().amountAsString("#,##0.00"));
            } else {
                setProperty("adjustment_amount", "");
            }
            setProperty("adjustmentLabel", paymentBean.getDeduction().getDescriptionForOther());
        } else {
            setProperty("adjustment_amount", "");
            setProperty("adjustmentLabel", "");
        }
        setProperty("note", paymentBean.getNote());
        // For a payment already stored, the current debit-account transaction amount is saved as
        // its old adjusted gross amount through replica(), or null when there is none.
        if (paymentBean.isPersistent()) {
            Money debitAccountTrxAmount = paymentBean.getDebitAccountTrxAmount();
            paymentBean.setOldAdjustedGrossAmount(debitAccountTrxAmount == null ?
                            null : debitAccountTrxAmount.replica());
        }

        // Rebuilds trxEntries from the bean and removes stale "otherTrx" properties before the
        // page is rendered.
        displayTrxEntries();

        // Approval checkboxes are built only for sealed payments, which are the ones populateModel
        // sends to fillApprovals.
        if (paymentBean.isSealed()) {
            logger.info("populateEditor(): contructing approval flags");
            constructApprovalFlags();
        }
    }

    /**
     * trxEntries starts as the bean's other entries in their collection order, so form index n
     * refers to the same entry when the form comes back. List.addAll adds the same entry objects,
     * so edits to them later reach the bean's entries.
     */
    private void displayTrxEntries() throws Exception {
        Payment paymentBean = getBean();
        trxEntries = new LinkedList<Payment.TrxEntry>();
        // Add the existing items...
        if (paymentBean.getOtherTrxEntries() != null && !paymentBean.getOtherTrxEntries().isEmpty()) {
            trxEntries.addAll(paymentBean.getOtherTrxEntries());
        }

        // Clean up the Form attributes used to show the "new blank" fields
        if (getProperties() != null) {
            // Deletes every property whose key starts with "otherTrx", which covers "otherTrx.n"
            // as well as "otherTrxAccount.n", "otherTrxDebitAmount.n", "otherTrxCreditAmount.n"
            // and "otherTrxMemo.n". This way values from an earlier submission do not reappear as
            // blank-row input. Removal goes through the iterator, which is the way to delete
            // entries while walking a map's entry set.
            Iterator<Map.Entry<String, Object>> iter = getProperties().entrySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next().getKey();
                if (key.startsWith("otherTrx"))
                    iter.remove();
            }
        }
    }
    
    /**
     * The note is first taken from getNotes, trimmed, or set to null when blank. In editor mode it
     * is then overwritten from the "note" property, and the bean is stamped with the remote user.
     */
    public void populateModel(final HttpServletRequest request, 
            final ActionMessages create) throws Exception {
        Payment paymentBean = getBean();
        
        // Copy the notes (trim blanks)
        if (!isBlank(getNotes())) {
            paymentBean.setNote(stripBlanks(getNotes()));
        } else {
            paymentBean.setNote(null);
        }
        
        if (checkEditorMode) {
            // An unsealed payment has its editor fields parsed.
            if (!paymentBean.isSealed()) {
                fillEditor(request, create);
            }
            // isSealed is tested again rather than in an else, so fillApprovals also runs if the
            // payment is sealed after fillEditor has run.
            if (paymentBean.isSealed()) {
                fillApprovals(request);
            }

            // Copy the notes (trim blanks)
            paymentBean.setNote(stripBlanks((String)getProperty("note")));

            // Restore the audit information
            paymentBean.stampBean(request.getRemoteUser());
        }
    }
    
    /**
     * The order of the steps matters. The payee, lookups, adjustment, text fields and type come
     * first. Next the old net amount is saved, and then fillMoneys sets the gross amount and
     * fillTrxEntries updates the extra entries. After that the net amount is computed, and only
     * then do fillAccounts, the limit checks and fillBonus run, because they all read that net
     * amount. Each fill helper writes its own audit entry, while sb collects the text-field, type
     * and bonus changes for one "audittrail.modified" entry.
     */
    private void fillEditor(final HttpServletRequest request, final ActionMessages create) throws Exception {
        Payment paymentBean = getBean();
        fillPayee(request, create);
        fillLoadables(request, create);
        fillAdjustment(request, create);
        // Shared change buffer for classification, memo, invoice, purchase order, journal page,
        // type and bonus. An entry is written only if it holds more than one character.
        StringBuilder sb = new StringBuilder(256);
        String classification = stripBlanks((String)getProperty("classification"));
        logChanges(classification, paymentBean.getClassification(), "Classification", sb);
        paymentBean.setClassification(classification);

        String description = stripBlanks((String)getProperty("description"));
        logChanges(description, paymentBean.getDescription(), "Memo", sb);
        paymentBean.setDescription(description);

        String invoiceNo = stripBlanks((String)getProperty("invoiceNo"));
        logChanges(invoiceNo, paymentBean.getInvoiceNo(), "# Facture", sb);
        paymentBean.setInvoiceNo(invoiceNo);

        String purchaseOrder = stripBlanks((String)getProperty("purchaseOrderNo"));
        logChanges(purchaseOrder, paymentBean.getPurchaseOrderNo(), "# Acquisition", sb);
        paymentBean.setPurchaseOrderNo(purchaseOrder);

        String journalPage = stripBlanks((String)getProperty("journalPage"));
        logChanges(journalPage, paymentBean.getJournalPage(), "Page journal", sb);
        paymentBean.setJournalPage(journalPage);

        // The overload parses the submitted text into a PaymentInfo.Type when it differs from the
        // current type. It keeps the current type when the text is the same, and uses Other when
        // both are empty.
        paymentBean.setType(logChanges(paymentBean, stripBlanks((String)getProperty("type")), paymentBean.getType(), "Type", sb));
        // The net amount is saved before it is recomputed below, so validateLimitsAndBalance can
        // measure how much the new amount adds.
        if (paymentBean.isPersistent()) {
            paymentBean.setOldNetAmount(paymentBean.getNetAmount());
        }

        fillMoneys(request, create);
        fillTrxEntries(request.getRemoteUser(), create);
        
        // Compute the net amount of the payment
        Money netAmount = paymentBean.getCreditAccountTrxAmount().replica();
        if (paymentBean.getDeduction() != null) {
            try {
                netAmount.subtract(paymentBean.getDeduction().getEmployeeTotal());
                netAmount.subtract(paymentBean.getDeduction().getOther());
            } catch (IsManTypeConversionException ime) {
                logger.error("Error adding deduction amounts", ime);
                Utils.toActionMessages(ime, create);
            }
        }
        paymentBean.setNetAmount(netAmount);

        // Runs after the net amount is set, because its credit-account limit and balance checks
        // compare against getNetAmount.
        fillAccounts(request, create);

        // A net of zero or less stops here, before the limit checks and fillBonus. Bean changes
        // already made stay in place, and the shared "audittrail.modified" entry is not written.
        if (!netAmount.isPositiveNonZero()) {
            create.add("formError", new ActionMessage("error.payment.netAmount.negative"));
            return;
        }

        // The early return tests the whole message list, so an error added by any earlier fill
        // step also stops the method here, not just a limit error.
        if (!ignoreLimitsAndBalancesValidation) {
            validateLimitsAndBalance(create);

            // Error found; don't bother going further.
            if (!create.isEmpty())
                return;
        }
        
        // Reset so the skip applies to one submission only.
        ignoreLimitsAndBalancesValidation = false;
        fillBonus(sb);

        // A length greater than one means at least one change was logged into the shared buffer.
        if (sb.length() > 1)
            paymentBean.insertAuditTrail(request.getRemoteUser(), "audittrail.modified", sb.toString());
    }
    
    /**
     * Reads the bonusPayable property, defaulting to false. When it is checked, it makes sure a
     * deduction exists in the net amount's currency and sets the bonus to net / 12, for example
     * 1,200.00 gives 100.00. The bonus is recomputed on every submission, so it follows changes to
     * the net amount. When it is unchecked on a payment that had a bonus, the bonus is cleared and
     * an empty deduction is dropped. The flag is stored last, so the isBonusPayable calls above
     * still see the previous value.
     */
    private void fillBonus(StringBuilder sb) {
        Payment paymentBean = getBean();
        Money netAmount = paymentBean.getNetAmount();
        boolean newBonusPayableIndicator = ConvertUtils.toBoolean(getProperty("bonusPayable"), false);
        logChanges(Boolean.valueOf(newBonusPayableIndicator),
                Boolean.valueOf(paymentBean.isBonusPayable()), "Bonus Payable", sb);

        Deduction deduction = paymentBean.getDeduction();
        if (newBonusPayableIndicator) {
            if (deduction == null) {
                deduction = new Deduction();
                deduction.setCurrencyCode(netAmount.getCurrencyCode());
                paymentBean.setDeduction(deduction);
            }
            Money bonus = Money.divide(netAmount, 12.0);
            if (paymentBean.isPersistent()) {
                sb.append("Bonus \u00e0 payer: ");
                // The old bonus is shown as "old-->" only when it exists and is non-zero, so a
                // first bonus logs just the new amount.
                if (deduction.getBonus() != null && !deduction.getBonus().isZero()) {
                    sb.append(deduction.getBonus().getText());
                    sb.append("-->");
                }
                sb.append(bonus.getText());
            }
            deduction.setBonus(bonus);
        } else if (paymentBean.isBonusPayable() && deduction != null && deduction.getBonus() != null) {
            deduction.setBonus(null);
            if (deduction.isEmpty())
                paymentBean.setDeduction(null);
            if (paymentBean.isPersistent()) {
                sb.append("Bonus \u00e0 payer enlev\u00e9");
            }
        }
        paymentBean.setBonusPayable(newBonusPayableIndicator);
    }

    /**
     * Checks only what the change adds. For a stored payment, amountToAdd is the new net minus the
     * old net, for example 800.00 minus 500.00 gives 300.00. When the result is zero or less, as
     * when the amount drops, nothing is checked. The currency and the GL and bank limits are
     * tested against the full net amount, while the bank control balance is tested against the
     * increase. A limit amount of 0.0 means that account has no limit.
     */
    private void validateLimitsAndBalance(final ActionMessages create) {
        Payment paymentBean = getBean();
        Money amountToAdd = paymentBean.getNetAmount().replica(); // Add the new amount first
        if (paymentBean.isPersistent()) {
            try {
                amountToAdd.subtract(paymentBean.getOldNetAmount());
            } catch (IsManTypeConversionException ime) {
                logger.error("validateLimitsAndBalance(): Errors found:", ime);
                Utils.toActionMessages(ime, create);
            }
        }
        if (amountToAdd.isPositiveNonZero()) {
            try {
                logger.debug("validateLimitsAndBalance(): creditAccount " + paymentBean.getCreditAccount().getNumber());
                GLAccount glAccount = paymentBean.getCreditAccount();
                if (!glAccount.getCurrencyCode().equals(paymentBean.getGrossAmount().getCurrencyCode())) {
                    create.add("property(creditAccount)", 
                            new ActionMessage("message.payment.currency.incompatible"));
                } else if (glAccount.getLimitAmount() != 0.0 &&
                        glAccount.getLimit().lessThan(paymentBean.getNetAmount())) {
                    create.add("property(creditAccount)", 
                            new ActionMessage("message.error.netAmount.higherThanAccount",
                                    glAccount.getNumber(),
                                    String.valueOf(glAccount.getLimitAmount())));
                } else {
                    // The GL account's auto-credit account is cast to BankAccount and supplies the
                    // bank limit and control balance.
                    BankAccount bankAccount = (BankAccount)glAccount.getAutoCreditAccount();
                    if (bankAccount.getLimitAmount() != 0.0 &&
                            bankAccount.getLimit().lessThan(paymentBean.getNetAmount())) {
                        create.add("property(creditAccount)", 
                                new ActionMessage("message.error.netAmount.higherThanAccount",
                                        bankAccount.getNumber(),
                                        String.valueOf(bankAccount.getLimitAmount())));
                    } else {
                        logger.debug("--validateLimitsAndBalance(): Controle balance: " + 
                                bankAccount.getControlBalance().getValue());
                        logger.debug(MessageFormat.format("--validateLimitsAndBalance(): Old amount={0} Net Amount={1} delta of {2}",
                                paymentBean.getOldNetAmount(), paymentBean.getNetAmount(), amountToAdd));
                        
                        // Compared with amountToAdd rather than the full net, so raising 500.00 to
                        // 800.00 needs 300.00 available.
                        if (bankAccount.getControlBalance().getValue().lessThan(amountToAdd)) {
                            create.add("property(creditAccount)", new ActionMessage("message.error.insufficientFunds",
                                    bankAccount.getNumber()));
                        }
                    }
                }
            } catch (NumberFormatException iax){
                logger.error("--validateLimitsAndBalance(): Error converting the creditAccount", iax);
                Utils.toActionMessages(iax, create, "property(creditAccount)");
            }
        }
    }

    /**
     * Makes no change when the approvals are missing, when their count differs from
     * approvalFlags.length (for example, flags never built for this bean), or when the user lacks
     * the role mapped to "approval" in SECURITY_ROLES. For the approval at position i, it acts
     * only if approvalEnableFlags[i] is set and the user holds that approval's own role. An
     * unchecked box undoes an existing approval, and a checked box approves a pending one with the
     * current time and the remote user's name. The states before the loop are kept to find
     * transitions.
     */
    private void fillApprovals(final HttpServletRequest request) throws Exception {
        Payment paymentBean = getBean();
        Collection<Approval> approvals = paymentBean.getApprovals();
        if (approvals == null || approvals.size() != approvalFlags.length ||
                !request.isUserInRole(SECURITY_ROLES.get("approval")))
            return;

        logger.debug(">fillApprovals(): Processing approvals for user: " + request.getRemoteUser());
        boolean wasApproved = paymentBean.isApproved();

        boolean wasPartiallyApproved = paymentBean.isPartiallyApproved();

        boolean modified = false;
        int refIndex = 0;
        for (Approval approval : approvals) {
            // Both arrays use the same position counter as the approvals' iteration order, which
            // matches the order constructApprovalFlags used.
            if (approvalEnableFlags[refIndex] && request.isUserInRole(approval.getRole().getName())) {
                if (!approvalFlags[refIndex] && approval.isApproved()) {
                    approval.unapprove();
                    modified = true;
                    paymentBean.insertAuditTrail(request.getRemoteUser(), 
                    		AuditTrailMessages.APPROVAL_ACCEPTED_UNDONE, approval.getRole().getName());
                } else if (approvalFlags[refIndex] && !approval.isApproved()) {
                    approval.setDate(Calendar.getInstance().getTime());
                    approval.setApprovedByName(request.getRemoteUser());
                    approval.approve();
                    modified = true;
                    paymentBean.insertAuditTrail(request.getRemoteUser(), 
                    		AuditTrailMessages.APPROVAL_ACCEPTED, approval.getRole().getName());
                }
            }
            refIndex++;
                
        }
        // Transitions: not approved to fully approved requests complete approval and sets the
        // issued date to now. Fully approved to not approved marks complete approval as removed
        // and clears the issued date. A payment left partly but not fully approved requests
        // partial approval.
        if (modified) {
            if (!wasApproved && paymentBean.isApproved()) {
                paymentBean.setCompleteApprovalRequest(true);
                paymentBean.setIssuedDate(Calendar.getInstance().getTime());
            }

            if (wasApproved && !paymentBean.isApproved()) {
                paymentBean.setRemovingCompleteApproval(true);
                paymentBean.setIssuedDate(null);
            }
            
            if (!paymentBean.isApproved() && paymentBean.isPartiallyApproved()) {
                paymentBean.setPartialApprovalRequest(true);
            }
        
            // && binds tighter than ||, so this reads wasApproved || (wasPartiallyApproved && now
            // neither approved nor partially approved). Any modification of a payment that started
            // fully approved therefore sets the flag.
            if (wasApproved || wasPartiallyApproved && 
                    !paymentBean.isApproved() && !paymentBean.isPartiallyApproved()) {
                paymentBean.setRemovingAllApprovals(true);
            }

            // Called after all the request flags above are set.
            paymentBean.updateApprovalStatus();
        }
    }

    /**
     * Handles department, timePeriod and category the same way. A non-blank property is parsed as
     * a long key, and the record is loaded only when that key differs from the current one, so an
     * unchanged select causes no load. For a stored payment, the old and new toString values go
     * into a dedicated audit entry. A blank property clears the reference. Text that is not a
     * number adds a message under that field and leaves the reference unchanged.
     */
    private void fillLoadables(final HttpServletRequest request, final ActionMessages create) throws Exception {
        Payment paymentBean = getBean();
        if (!isBlank((String)getProperty("department"))) {
            try {
                Long deptKey = Long.parseLong((String)getProperty("department"));
                if (paymentBean.getDepartment() == null || !deptKey.equals(paymentBean.getDepartment().getKey())) {
                    // Each lookup uses a proxy obtained for its own class, so the shared proxy's
                    // class is not touched.
                    Department department = (Department)getDAO(Department.class).load(deptKey);
                    if (paymentBean.isPersistent()) {
                        StringBuilder sb = new StringBuilder(256);
                        logChanges(department.toString(), 
                                paymentBean.getDepartment() == null ? null : paymentBean.getDepartment().toString(), 
                                null, 
                                sb);
                        if (sb.length() > 1 )
                            paymentBean.insertAuditTrail(request.getRemoteUser(), 
                                    "audittrail.payment.department.changed", sb.toString());
                    }
                    paymentBean.setDepartment(department);
                }
            } catch (NumberFormatException iax){
                logger.error("Error converting the department", iax);
                Utils.toActionMessages(iax, create, "property(department)");
            }
        } else if (paymentBean.getDepartment() != null) {
            paymentBean.setDepartment(null);
        }
        if (!isBlank((String)getProperty("timePeriod"))) {
            try {
                Long timePeriodKey = Long.parseLong((String)getProperty("timePeriod"));
                if (paymentBean.getTimePeriod() == null || !timePeriodKey.equals(paymentBean.getTimePeriod().getKey())) {
                    TimePeriod timePeriod = (TimePeriod)getDAO(TimePeriod.class).load(timePeriodKey);
                    if (paymentBean.isPersistent()) {
                        StringBuilder sb = new StringBuilder(256);
                        logChanges(timePeriod.toString(),
                                paymentBean.getTimePeriod() == null ? null : paymentBean.getTimePeriod().toString(), 
                                null, 
                                sb);
                        if (sb.length() > 1 )
                            paymentBean.insertAuditTrail(request.getRemoteUser(), 
                                    "audittrail.payment.timePeriod.changed", sb.toString());
                    }
                    paymentBean.setTimePeriod(timePeriod);
                }
            } catch (NumberFormatException iax){
                logger.error("Error converting the timePeriod", iax);
                Utils.toActionMessages(iax, create, "property(timePeriod)");
            }
        } else if (paymentBean.getTimePeriod() != null) {
            paymentBean.setTimePeriod(null);
        }
        if (!isBlank((String)getProperty("category"))) {
            try {
                Long categoryKey = Long.parseLong((String)getProperty("category"));
                if (paymentBean.getCategory() == null || !categoryKey.equals(paymentBean.getCategory().getKey())) {
                    TrxCategory category = (TrxCategory)getDAO(TrxCategory.class).load(categoryKey);
                    if (paymentBean.isPersistent()) {
                        StringBuilder sb = new StringBuilder(256);
                        logChanges(category.toString(),
                                paymentBean.getCategory() == null ? null : paymentBean.getCategory().toString(),
                                null,
                                sb);
                        if (sb.length() > 1 )
                            paymentBean.insertAuditTrail(request.getRemoteUser(), 
                                    "audittrail.payment.category.changed", sb.toString());
                    }
                    paymentBean.setCategory(category);
                }
            } catch (NumberFormatException iax){
                logger.error("Error converting the category", iax);
                Utils.toActionMessages(iax, create, "property(category)");
            }
        } else if (paymentBean.getCategory() != null) {
            paymentBean.setCategory(null);
        }
    }
    
    /**
     * Removes commas before parsing, so "1,234.50" in currency "CAD" becomes 1234.5 CAD. The bean
     * changes only when the parsed Money differs from the current gross amount, and for a stored
     * payment the change gets its own audit entry. A parse failure adds a message and leaves the
     * gross amount as it was.
     */
    private void fillMoneys(final HttpServletRequest request, final ActionMessages create) throws Exception {
        Payment paymentBean = getBean();
        logger.debug(">fillMoneys(): populating the amount...");
        String currencyCode = (String)getProperty("grossCurrencyCode");
        try {
            Money grossAmount = new Money(Double.parseDouble((getProperty("grossAmount")).toString().replaceAll(",", "")), currencyCode);
            if (!grossAmount.equals(paymentBean.getGrossAmount())) {
                if (paymentBean.isPersistent()) {
                    StringBuilder sb = new StringBuilder(256);
                    logChanges(grossAmount, paymentBean.getGrossAmount(), null, sb);
                    if (sb.length() > 1 )
                        paymentBean.insertAuditTrail(request.getRemoteUser(),
                                "audittrail.payment.amount.changed", sb.toString());
                }
                paymentBean.setGrossAmount(grossAmount);
            }
        } catch (NumberFormatException iax){
            logger.error("Error converting the grossAmount", iax);
            Utils.toActionMessages(iax, create, "property(grossAmount)error");
        }
    }

    /**
     * A blank, unparsable or zero adjustment removes the other amount and its description. The
     * deduction is dropped if it becomes empty, and the adjustment account and label are cleared,
     * but only when a deduction existed. A non-zero amount creates a deduction in that currency if
     * needed. All adjustment changes share one "audittrail.payment.adjustment.changed" entry.
     */
    private void fillAdjustment(final HttpServletRequest request, final ActionMessages create) throws Exception {
        Payment paymentBean = getBean();
        StringBuilder sb = new StringBuilder(256);
        logger.debug(">fillAdjustment(): populating the adjustment...");
        Money adjustmentAmount = null;
        if (!isBlank((String) getProperty("adjustment_amount"))) {
            String currencyCode = (String) getProperty("grossCurrencyCode");
            try {
                adjustmentAmount = new Money(Double.parseDouble((getProperty("adjustment_amount")).toString().replaceAll(",", "")), currencyCode);
            } catch (NumberFormatException iax) {
                logger.error("Error converting the adjustment_amount", iax);
                Utils.toActionMessages(iax, create, "property(adjustment_amount)");
            }
        }
        Deduction deduction = paymentBean.getDeduction();
        if (adjustmentAmount == null || adjustmentAmount.isZero()) {
            if (deduction != null) {
                paymentBean.getDeduction().setOther(null);
                paymentBean.getDeduction().setDescriptionForOther(null);
                if (paymentBean.getDeduction().isEmpty())
                    paymentBean.setDeduction(null);
                paymentBean.setAdjustmentAccount(null);
                paymentBean.setAdjustmentLabel(null);
            }
        } else {
            if (deduction == null) {
                deduction = new Deduction();
                deduction.setCurrency(adjustmentAmount.getCurrency());
            }
            // The label is read and stored only inside this branch, so a new label submitted with
            // an unchanged amount does not reach the bean.
            if (!adjustmentAmount.equals(deduction.getOther())) {
                logChanges(adjustmentAmount, deduction.getOther(), "Amount", sb);
                deduction.setOther(adjustmentAmount);
                String adjustmentLabel = stripBlanks((String)getProperty("adjustmentLabel"));
                logChanges(adjustmentLabel, deduction.getDescriptionForOther(), "Description", sb);
                deduction.setDescriptionForOther(adjustmentLabel);
                paymentBean.setAdjustmentLabel(adjustmentLabel);
            }
            // The deduction is stamped and attached only when it has content. A new Deduction
            // created above stays detached otherwise.
            if (!deduction.isEmpty()) {
                deduction.stampBean(request.getRemoteUser());
                paymentBean.setDeduction(deduction);
            }
            // The adjustment account is resolved from its text through ViewUtils.loadAccount and
            // compared by key. A blank field clears it.
            String adjustmentAccountStr = stripBlanks((String)getProperty("adjustmentAccount"));
            if (!isBlank(adjustmentAccountStr)) {
                Account adjustmentAccount = ViewUtils.loadAccount(adjustmentAccountStr, getDAO());
                if (paymentBean.getAdjustmentAccount() == null || !adjustmentAccount.getKey().equals(paymentBean.getAdjustmentAccount().getKey())) {
                    logChanges(adjustmentAccount.getNumber(), paymentBean.getAdjustmentAccount() == null ? null : paymentBean.getAdjustmentAccount().getNumber(), "Compte", sb);
                    paymentBean.setAdjustmentAccount(adjustmentAccount);
                }
            } else if (paymentBean.getAdjustmentAccount() != null) {
                paymentBean.setAdjustmentAccount(null);
            }
        }

        if (sb.length() > 1)
            paymentBean.insertAuditTrail(request.getRemoteUser(), "audittrail.payment.adjustment.changed", sb.toString());
    }
    
    /**
     * Only payee text that ends with "]" is processed. The key is read between the first "[" and
     * the final "]", so "Name (E) [42]" gives 42. "(V)" loads a ServiceProvider, "(E)" loads an
     * Employee together with its photos, and anything else loads a PayeeImpl. Blank text, or text
     * without the trailing bracket, leaves the payee unchanged rather than clearing it.
     */
    private void fillPayee(final HttpServletRequest request, final ActionMessages create) throws Exception {
        String propertyPayee = stripBlanks((String)getProperty("payee"));
        if (!isBlank(propertyPayee) && propertyPayee.endsWith("]")) { // Must include a key
            Payment paymentBean = getBean();
            // With no "[" in the text, indexOf returns -1 and the substring starts at 0. That
            // takes everything but the last character, which fails Long.parseLong and becomes a
            // payee message.
            String payeeKeyStr = propertyPayee.substring(propertyPayee.indexOf('[') + 1, propertyPayee.length() - 1 );
            logger.debug("fillPayee(): payee key " + payeeKeyStr);
            try {
                Long payeeKey = Long.parseLong(payeeKeyStr);
                if (paymentBean.getPayee() == null || !payeeKey.equals(paymentBean.getPayee().getKey())) {
                    DAOProxy daoProxy = getDAO();
                    if (propertyPayee.contains("(V)")) {
                        daoProxy.setJbClass(ServiceProvider.class);
                    } else if (propertyPayee.contains("(E)")) {
                        daoProxy.setJbClass(Employee.class);
                        daoProxy.setFetchProps(new String[] {"photos"});
                    } else {
                        daoProxy.setJbClass(PayeeImpl.class);
                    }
                    Payee payee = (Payee)daoProxy.load(payeeKey);
                    if (paymentBean.isPersistent()) {
                        StringBuilder sb = new StringBuilder(256);
                        logChanges(payee.getName(), paymentBean.getPayeeName(), null, sb);
                        if (sb.length() > 1)
                            paymentBean.insertAuditTrail(request.getRemoteUser(), 
                                    "audittrail.payment.payee.changed", sb.toString());
                    }
                    // The payee name is also copied to the bean so it matches the loaded payee.
                    paymentBean.setPayee(payee);

                    // Propagate the simple name too
                    paymentBean.setPayeeName(payee.getName());
                }
            } catch (NumberFormatException iax){
                logger.error("Error converting the payee", iax);
                Utils.toActionMessages(iax, create, "property(payee)");
            }
        }
    }

    /**
     * The debit account is loaded from its text. A missing account adds a required message, and a
     * non-zero limit below the debit-account transaction amount adds a limit message. The credit
     * account is parsed as a GL key and checked only when it changes: currency against the gross
     * amount, the GL limit and the bank control balance against the full net amount. A change is
     * accepted only when all checks pass. A blank credit field clears both the credit and bank
     * accounts.
     */
    private void fillAccounts(final HttpServletRequest request, final ActionMessages create) throws Exception {
        Payment paymentBean = getBean();
        StringBuilder sb = new StringBuilder(256);
        String propertyDebitAccount = stripBlanks((String)getProperty("debitAccount"));
        if (!isBlank(propertyDebitAccount)) {
            logger.debug("fillAccounts(): debitAccount " + propertyDebitAccount);
            Account debitAccount = ViewUtils.loadAccount(propertyDebitAccount, getDAO());
            if (debitAccount == null)
                create.add("property(debitAccount)", new ActionMessage("error.required"));
            else if (debitAccount.getLimit() != null && 
                    debitAccount.getLimitAmount() != 0.0 &&
                    debitAccount.getLimit().lessThan(paymentBean.getDebitAccountTrxAmount()))
                create.add("property(debitAccount)", 
                        new ActionMessage("message.error.netAmount.higherThanAccount",
                                debitAccount.getNumber(),
                                String.valueOf(debitAccount.getLimitAmount())));
            else if (paymentBean.isPersistent() && (paymentBean.getDebitAccount() == null || 
                    !debitAccount.getKey().equals(paymentBean.getDebitAccount().getKey()))) {
                logChanges(debitAccount.getNumber(), paymentBean.getDebitAccount() == null ? null : paymentBean.getDebitAccount().getNumber(), "Account", sb);
            }
            // create holds every message from this submission so far, so an earlier error from any
            // fill step also keeps the debit account from being set.
            if (create.isEmpty())
                paymentBean.setDebitAccount(debitAccount);
        }
        String propertyCreditAccount = stripBlanks((String)getProperty("creditAccount"));
        if (!isBlank(propertyCreditAccount)) {
            logger.debug("fillAccounts(): creditAccount " + propertyCreditAccount);
            try {
                Long creditAccountKey = Long.parseLong(propertyCreditAccount);
                if (paymentBean.getCreditAccount() == null || !creditAccountKey.equals(paymentBean.getCreditAccount().getKey())) {
                    GLAccount glAccount = (GLAccount)getDAO(GLAccount.class).load(creditAccountKey);
                    if (!glAccount.getCurrencyCode().equals(paymentBean.getGrossAmount().getCurrencyCode())) {
                        create.add("property(creditAccount)", 
                                new ActionMessage("message.payment.currency.incompatible"));
                    } else if (glAccount.getLimit() != null && glAccount.getLimitAmount() != 0.0 &&
                            glAccount.getLimit().lessThan(paymentBean.getNetAmount())) {
                        create.add("property(creditAccount)", 
                                new ActionMessage("message.error.netAmount.higherThanAccount",
                                        glAccount.getNumber(),
                                        String.valueOf(glAccount.getLimitAmount())));
                    } else {
                        BankAccount bankAccount = (BankAccount)glAccount.getAutoCreditAccount();
                        // The full net is compared here, not the increase used by
                        // validateLimitsAndBalance, because the credit account itself is changing.
                        if (bankAccount.getControlBalance().getValue().lessThan(paymentBean.getNetAmount())) {
                            create.add("property(creditAccount)", new ActionMessage("message.error.insufficientFunds",
                                    bankAccount.getNumber()));
                        } else {
                            logChanges(glAccount.getNumber(), paymentBean.getCreditAccount() == null ? null : 
                                paymentBean.getCreditAccount().getNumber(),
                                "Aux Bank Account", 
                                sb);
                            paymentBean.setCreditAccount(glAccount);
                            paymentBean.setBankAccount(bankAccount);
                        }
                    }
                }
            } catch (NumberFormatException iax){
                logger.error("Error converting the creditAccount", iax);
                Utils.toActionMessages(iax, create, "property(creditAccount)");
            }
        } else if (paymentBean.getCreditAccount() != null) {
            paymentBean.setCreditAccount(null);
            paymentBean.setBankAccount(null);
        }

        if (sb.length() > 1)
            paymentBean.insertAuditTrail(request.getRemoteUser(),
                    "audittrail.payment.account.changed", sb.toString());
    }

    /**
     * Expects key to have format "otherTrx.n"
     * Create a new entry if does not exist
     * Modify the existing one otherwise (if blank, mark it for removal)
     */
    private void fillTrxEntries(final String creatorName, final ActionMessages create)
    throws IsManTypeConversionException {
        // Works in three passes over the "otherTrx.n" keys. An index below trxEntries.size() is
        // existing and any other index is new. Existing entries whose index has no key are
        // removed, existing entries are updated and removed if they end up blank, and new entries
        // are created only when not blank. For example, with three entries and keys otherTrx.0,
        // otherTrx.2 and otherTrx.3, entries 0 and 2 are updated, 1 is removed and 3 is new.
        logger.debug("fillTrxEntries(): start");
        Payment paymentBean = getBean();

        // Find out the new/existing/removed items from the form fields
        List<Integer> keyIndexes = new LinkedList<Integer>();
        List<Integer> newItems = new LinkedList<Integer>();
        List<Integer> existingItems = new LinkedList<Integer>();
        if (getProperties() != null) {
            for (Map.Entry<String, Object> entry : getProperties().entrySet()) {
                String key = entry.getKey();
                if (key.startsWith(PaymentVB.PREFIX)) {
                    logger.debug(MessageFormat.format("fillTrxEntries(): key={0}; value={1}---------<<", key, entry.getValue()));
                    Integer index = trxEntryIndex(key);
                    keyIndexes.add(index);
                    // retrieve returns null for any index at or beyond the list size, which is
                    // what marks an index as new.
                    if (retrieve(index) == null) {
                        newItems.add(index);
                    } else {
                        existingItems.add(index);
                    }
                }
            }
        }

        // Remove the appropriate entries.
        // An existing entry whose index is not found within the list of form keys
        // has been blanked and should be removed from the bean.
        if (trxEntries != null && !trxEntries.isEmpty()) {
            // Entries are removed from the bean's list and audited, but they stay in trxEntries,
            // so the index lookups in the next pass still find the right positions.
            List<Payment.TrxEntry> itemsToRemove = new LinkedList<Payment.TrxEntry>();
            for (int index = 0; index < trxEntries.size(); index++) {
                if (!keyIndexes.contains(Integer.valueOf(index))) {
                    itemsToRemove.add(trxEntries.get(index));
                }
            }
            if (!itemsToRemove.isEmpty()) {
                logger.debug(MessageFormat.format("fillTrxEntries(): Removing {0} items <>-------------", Integer.valueOf(itemsToRemove.size())));
                for (Payment.TrxEntry trxEntry : itemsToRemove) {
                    logger.debug(MessageFormat.format("fillTrxEntries(): Removing {0} <>-------------", itemsToRemove.toString()));
                    paymentBean.getOtherTrxEntries().remove(trxEntry);
                    paymentBean.insertAuditTrail(creatorName, 
                            "audittrail.payment.trx.entry.removed", trxEntry.toString());
                }
            }
        }

        // Modify the existing items.
        // If the account and amount fields are blank, then it has been removed from the bean.
        if (!existingItems.isEmpty()) {
            for (Integer index : existingItems) {
                // This is the same object the bean's entry list holds, so fillTrxEntry edits the
                // bean's entry directly.
                Payment.TrxEntry trxEntry = trxEntries.get(index.intValue());
                DAOProxy daoProxy = getDAO();
                logger.debug("fillTrxEntries(): 4.5 - modifying items <>------------- ");
                StringBuilder sb = fillTrxEntry(trxEntry, index, daoProxy);
                // An entry blanked by the form is removed here instead of being updated. A
                // non-blank one is audited only if its buffer logged a change.
                if (trxEntry.isBlank()) {
                    paymentBean.getOtherTrxEntries().remove(trxEntry);
                    paymentBean.insertAuditTrail(creatorName, 
                            "audittrail.payment.trx.entry.removed", trxEntry.toString());
                } else if (sb.length() > 1) {
                    paymentBean.insertAuditTrail(creatorName, 
                            "audittrail.payment.trx.entry.modified", sb.toString());
                }
            }
        }

        // Insert the new items only if the text fields aren't blank.
        if (!newItems.isEmpty()) {
            logger.debug("fillTrxEntries(): Inserting new items <>-------------");
            DAOProxy daoProxy = getDAO();
            for (Integer index : newItems) {
                Payment.TrxEntry trxEntry = new Payment.TrxEntry();
                StringBuilder sb = fillTrxEntry(trxEntry, index, daoProxy);
                // A new entry is added to the bean and to trxEntries only when the form gave it
                // content, so empty rows produce nothing.
                if (!trxEntry.isBlank()) {
                    paymentBean.insert(trxEntry);
                    paymentBean.insertAuditTrail(creatorName, 
                            "audittrail.payment.trx.entry.added", sb.toString());
                    trxEntries.add(trxEntry);
                }
            }
        }
        logger.debug("fillTrxEntries(): end");
    }

    /**
     * "otherTrx.12" gives 12. A suffix that is not an integer throws NumberFormatException, which
     * nothing in this method catches.
     */
    private static Integer trxEntryIndex(final String key) {
        return Integer.valueOf(key.substring(PREFIX.length()));
    }

    /**
     * Returns null when trxEntries is missing, the index is null, or the index is at or past the
     * end of the list.
     */
    public Payment.TrxEntry retrieve(final Integer index) {
        Payment.TrxEntry trxEntry = null;
        if (trxEntries != null && index != null && index.intValue() < trxEntries.size()) {
            trxEntry = trxEntries.get(index.intValue());
        }
        return trxEntry;
    }
    
    /**
     * Applies the account, then the amounts, then the memo. Each step appends its "; "-separated
     * change text to the returned buffer, which becomes the audit text.
     */
    private StringBuilder fillTrxEntry(final Payment.TrxEntry trxEntry, 
            final Integer index, final DAOProxy daoProxy) throws IsManTypeConversionException {
        StringBuilder sb = new StringBuilder(256);
        fillTrxEntryAccount(trxEntry, index, sb, daoProxy);
        fillTrxEntryAmounts(trxEntry, index, sb);
        fillTrxEntryMemo(trxEntry, index, sb);
        return sb;
    }
    
    /**
     * Reads "otherTrxAccount.n" and reloads the account only when the text is non-blank and the
     * account number taken from it differs from the entry's number. A blank field leaves the
     * current account unchanged. The change is logged as "old --> new".
     */
    private void fillTrxEntryAccount(final Payment.TrxEntry trxEntry, final Integer index,
            final StringBuilder sb, final DAOProxy daoProxy) {
        logger.debug("fillTrxEntryAccount():");
        String strPropVal = (String)getProperty("otherTrxAccount.".concat(index.toString()));
        if (!ConvertUtils.isBlank(strPropVal) && 
                (trxEntry.getAccount() == null ||
                 !ConvertUtils.isSame(ViewUtils.extractAccountNo(strPropVal), trxEntry.getAccount().getNumber()))) {
            Account newAccount = ViewUtils.loadAccount(strPropVal, daoProxy);
            if (sb.length() > 0)
                sb.append("; ");
            if (trxEntry.getAccount() != null)
                sb.append(trxEntry.getAccount().getNumber().concat(" --> "));
            sb.append(newAccount.getNumber());
            trxEntry.setAccount(newAccount);
        }
    }

    /**
     * Reads "otherTrxDebitAmount.n" and "otherTrxCreditAmount.n". A debit amount wins when both
     * are filled, and commas are removed before conversion. The currency comes from the payment's
     * gross amount. An entry changes when the amount differs or the side flips, so a 50.00 credit
     * resubmitted as a 50.00 debit is re-recorded as a debit. When both fields are blank the
     * amount is left unchanged.
     */
    private void fillTrxEntryAmounts(final Payment.TrxEntry trxEntry, final Integer index, 
            final StringBuilder sb) throws IsManTypeConversionException {
        logger.debug("fillTrxEntryAmounts():");
        String debitStrPropVal = (String)getProperty("otherTrxDebitAmount.".concat(index.toString()));
        String creditStrPropVal = (String)getProperty("otherTrxCreditAmount.".concat(index.toString()));
        String currencyCode = getBean().getGrossAmount().getCurrencyCode();
        if (!isBlank(debitStrPropVal)) {
            Money debitMoney = Money.toMoney(debitStrPropVal.replaceAll(",", ""), currencyCode);
            if (trxEntry.getAmount() == null || !debitMoney.equals(trxEntry.getAmount()) || !trxEntry.isDebit()) {
                if (sb.length() > 0)
                    sb.append("; ");
                sb.append("Debit: ");
                if (trxEntry.getAmount() != null)
                    sb.append(trxEntry.getAmount().toString().concat(" --> "));
                sb.append(debitMoney.toString());
                trxEntry.debit(debitMoney);
            }
        } else if (!ConvertUtils.isBlank(creditStrPropVal)) { // Credit
            Money creditMoney = Money.toMoney(creditStrPropVal.replaceAll(",", ""), currencyCode); 
            if (trxEntry.getAmount() == null || !creditMoney.equals(trxEntry.getAmount()) || !trxEntry.isCredit()) {
                if (sb.length() > 0)
                    sb.append("; ");
                sb.append("Credit: ");
                if (trxEntry.getAmount() != null)
                    sb.append(trxEntry.getAmount().toString().concat(" --> "));
                sb.append(creditMoney.toString());
                trxEntry.credit(creditMoney);
            }
        }
    }
    
    /**
     * Unlike the account and amount steps, the memo is replaced even when the field is blank, so
     * clearing the field clears the memo. The old memo is shown only when it was non-blank.
     */
    private void fillTrxEntryMemo(final Payment.TrxEntry trxEntry, final Integer index,
            final StringBuilder sb) {
        logger.debug("fillTrxEntryMemo():");
        String strPropVal = stripBlanks((String)getProperty("otherTrxMemo.".concat(index.toString())));
        if (!ConvertUtils.isSame(strPropVal, trxEntry.getMemo())) {
            if (sb.length() > 0)
                sb.append("; ");
            sb.append("Memo: ");
            if (!isBlank(trxEntry.getMemo()))
                sb.append(trxEntry.getMemo().concat(" --> "));
            sb.append(strPropVal);
            trxEntry.setMemo(strPropVal);
        }
    }

    /**
     * Delegates to ViewUtils.logChanges with the payment being edited, so every change text is
     * built against this bean.
     */
    private void logChanges(final Object newValue, final Object oldValue, final String field, final StringBuilder sb) {
        ViewUtils.logChanges(this.getBean(), newValue, oldValue, field, sb);
    }
    
    /**
     * Compares the submitted text with the old type's toString. When they differ, the text is
     * turned into a type with valueOf, or left null when it is null. For a stored bean, the old
     * and new types' French-locale labels are appended. When they match, the old type is returned,
     * with Other standing in for none, so an untouched empty type ends up as Other.
     */
    private PaymentInfo.Type logChanges(final Databean bean, final Object newValue, final PaymentInfo.Type oldValue, final String field, final StringBuilder sb) {
        PaymentInfo.Type rc = null;
        if (!ConvertUtils.isSame(newValue, oldValue == null ? null : oldValue.toString())) {
            if (newValue != null)
                rc = PaymentInfo.Type.valueOf(newValue.toString());
            if (bean.isPersistent()) {
                // Uses a one-character threshold for adding a separator, the same test the callers
                // use before writing the buffer.
                if (sb.length() > 1)
                    sb.append("; ");
                if (field != null)
                    sb.append(field.concat(": "));
                if (oldValue != null)
                    sb.append(i18n.getMessage(Locale.FRENCH, oldValue.getI18nKey()));
                sb.append(" --> ");
                if (rc != null)
                    sb.append(i18n.getMessage(Locale.FRENCH, rc.getI18nKey()));
            }
        } else {
            rc = oldValue;
            if (rc == null)
                rc = PaymentInfo.Type.Other;
        }
        return rc;
    }

    /**
     * A payment marked void but without a void date needs a note that is non-blank and differs,
     * ignoring case, from the note it already has. The notes text is also screened for cross-site
     * scripting under "formError".
     */
    public ActionErrors validate(ActionMapping actionMapping,
            HttpServletRequest request) {
        ActionErrors errors = new ActionErrors();
        if (getBean().isVoided() && getBean().getVoidDate() == null &&
                (isBlank(getNotes()) || getNotes().equalsIgnoreCase(getBean().getNote())))
            errors.add("notes", new ActionMessage("error.payment.void.notesRequired"));
        ValidatorHelper.validateCrossSiteScripting(errors, this.getNotes(), "formError", true);
        return errors;
    }
    
    /**
     * Gets called during the creation of a new instance.
     * - payee is required
     * - department is required (long)
     * - timePeriod required
     * - grossAmount required (price format)
     * - adjustment_amount not required
     */
    public ActionMessages validateNewEntry(final ActionMapping mapping, final HttpServletRequest request) {
        // The "error" key suffix applies only to the currency and amount checks and is reset
        // afterwards. Zero is allowed only for the adjustment amount. The note property is
        // stripped before its cross-site scripting check.
        ActionMessages messages = new ActionMessages();
        ValidatorHelper helper = ValidatorHelper.getInstance(this, messages);

        // Required fields
        helper.validate("payee", ValidatorHelper.REQUIRED);
        helper.validateLongPositive("department", ValidatorHelper.REQUIRED);
        helper.validateLongPositive("timePeriod", ValidatorHelper.REQUIRED);
        helper.setErrorKeySuffix("error");
        helper.validateCurrency("grossCurrencyCode", ValidatorHelper.REQUIRED);
        helper.validateAmountPositive("grossAmount", ValidatorHelper.REQUIRED);

        helper.setZeroAllowed(true);
        double amount = helper.validateAmount("adjustment_amount", ValidatorHelper.NOT_REQUIRED);
        // A label is required only when the adjustment parsed to a non-zero value, for example
        // "25.00".
        if (Double.compare(0.0, amount) != 0) {
            helper.validate("adjustmentLabel", ValidatorHelper.REQUIRED);
        }
        helper.setZeroAllowed(false);
        helper.resetErrorKeySuffix();

        ValidatorHelper.validateCrossSiteScripting(messages, 
                this.stripBlanks((String)getProperty("note")), "property(note)", true);
        return messages;
    }

    /**
     * Gets called during the check sub-form.
     * - payee is required
     * - department is required (long)
     * - timePeriod required
     * - grossAmount required (price format)
     * - debitAccount required
     * - creditAccount required (long)
     * - If adjustment_amount is not zero then adjustmentLabel is required
     */
    public ActionMessages validateCheck(final ActionMapping actionMapping, final HttpServletRequest request) {
        // A partially approved payment skips all checks. Its lookups and credit account are
        // limited to their current values by the choice-list getters.
        if (this.getBean().isPartiallyApproved())
            return new ActionMessages();

        ActionMessages messages = validateNewEntry(actionMapping, request);
        Payment paymentBean = this.getBean();

        // Carry on if there aren't any problems so far.
        if (messages.isEmpty()) {
            ValidatorHelper helper = ValidatorHelper.getInstance(this, messages);

            // Test other required fields explicitly
            helper.validate("debitAccount", ValidatorHelper.REQUIRED);
            Long creditAccountKey = helper.validateLongPositive("creditAccount", ValidatorHelper.REQUIRED);

            // Carry on if series testing all succeeded
            if (creditAccountKey != null && creditAccountKey.longValue() > 0) {
                logger.debug("validateCheck(): creditAccount " + creditAccountKey);
                try {
                    DAOProxy daoProxy = getDAO(GLAccount.class);
                    GLAccount glAccount = (GLAccount)daoProxy.load(creditAccountKey);
                    if (!glAccount.getCurrencyCode().equals(paymentBean.getGrossAmount().getCurrencyCode())) {
                        messages.add("property(creditAccount)", 
                                new ActionMessage("message.payment.currency.incompatible"));
                    } else if (glAccount.getLimitAmount() != 0.0 &&
                            glAccount.getLimit().lessThan(paymentBean.getNetAmount())) {
                        messages.add("property(creditAccount)", 
                                new ActionMessage("message.error.netAmount.higherThanAccount",
                                        glAccount.getNumber(),
                                        String.valueOf(glAccount.getLimitAmount())));
                    } else {
                        // A GL account with no linked bank account returns at once with a literal
                        // message, which also skips validateTrxEntryBeans.
                        if (glAccount.getAutoCreditAccount() == null || 
                                glAccount.getAutoCreditAccount().getKey() == null) {
                            messages.add("property(creditAccount)", 
                                    new ActionMessage("Bank account not set up for account " + glAccount.getNumber(), false));
                            return messages;
                        }
                        // The proxy was obtained for GLAccount and is switched to BankAccount to
                        // fetch the linked bank account by its key.
                        daoProxy.setJbClass(BankAccount.class);
                        BankAccount bankAccount = (BankAccount)daoProxy.fetch(glAccount.getAutoCreditAccount().getKey(), null);
                        if (bankAccount.getLimitAmount() != 0.0 &&
                                bankAccount.getLimit().lessThan(paymentBean.getNetAmount())) {
                            messages.add("property(creditAccount)", 
                                    new ActionMessage("message.error.netAmount.higherThanAccount",
                                            bankAccount.getNumber(),
                                            String.valueOf(bankAccount.getLimitAmount())));
                        } else {
                            logger.debug("--validateCheck(): Controle balance: "+bankAccount.getControlBalance().getValue());
                            logger.debug("--validateCheck(): Old NetAmount   : "+paymentBean.getOldNetAmount());
                            logger.debug("--validateCheck(): NetAmount       : "+paymentBean.getNetAmount());
                            if (bankAccount.getControlBalance().getValue().lessThan(paymentBean.getNetAmount())) {
                                logger.debug("--validateCheck(): ERROR - insufficientFunds ");
                                messages.add("property(creditAccount)", new ActionMessage("message.error.insufficientFunds",
                                        bankAccount.getNumber()));
                            }
                        }
                    }
                    
                } catch (NumberFormatException iax){
                    logger.error("Error converting the creditAccount", iax);
                    Utils.toActionMessages(iax, messages, "property(creditAccount)");
                }
            }

            // Finally, test any trx entries
            validateTrxEntryBeans(messages);
        }

        return messages;
    }

    /**
     * Validate the trx entry fields...
     */
    public void validateTrxEntryBeans(final ActionMessages create) {

        // Validate each trx entry found among the form fields
        if (getProperties() != null) {
            // Each "otherTrx.n" key is checked against the existing entry at index n, or against
            // null when n is beyond trxEntries.
            for (Map.Entry<String, Object> entry : getProperties().entrySet()) {
                String key = entry.getKey();
                if (key.startsWith(PaymentVB.PREFIX)) {
                    logger.debug(MessageFormat.format("validateTrxEntryBeans(): key={0}; value={1}---------<<", key, entry.getValue()));
                    Integer index = trxEntryIndex(key);
                    doTrxEntryValidation(index, retrieve(index), create);
                }
            }
        }
    }

    /**
     * A row with account and both amounts blank passes, because fillTrxEntries removes it.
     * Otherwise it needs an amount and an account, only one of debit or credit, and digits with at
     * most four decimals after commas are removed. "1,234.5678" passes, while "12.34567" and "-5"
     * fail. The account format is checked only for a new row, or when the text differs from the
     * entry's account, and must read three, four and three digits, then ": " and any text. An
     * account that fails to load gets the same format message.
     */
    private void doTrxEntryValidation(final Integer index, final Payment.TrxEntry entry, final ActionMessages create) {
        String account = (String)getProperty("otherTrxAccount.".concat(index.toString()));
        String debitAmount = (String)getProperty("otherTrxDebitAmount.".concat(index.toString()));
        String creditAmount = (String)getProperty("otherTrxCreditAmount.".concat(index.toString()));
        if (isBlank(account) && isBlank(debitAmount) && isBlank(creditAmount))
            return; // Blank entry is to be removed

        if (isBlank(debitAmount) && isBlank(creditAmount))
            create.add("property(otherTrxError)", new ActionMessage("error.amount.required"));
        else if (isBlank(account))
            create.add("property(otherTrxError)", new ActionMessage("error.account.required"));
        else {
            if (!isBlank(debitAmount) && !isBlank(creditAmount))
                create.add("property(otherTrxError)", new ActionMessage("S'il vous pla\u00eet remplir le montant \u00e0 D\u00c9BITER ou le montant \u00e0 CR\u00c9DITER", false));
            else if (!isBlank(debitAmount) && !debitAmount.replaceAll(",", "").matches("^[0-9]*(\\.[0-9]{1,4})?$"))
                create.add("property(otherTrxError)", new ActionMessage("error.debit.amount.invalid", debitAmount));
            else if (!isBlank(creditAmount) && !creditAmount.replaceAll(",", "").matches("^[0-9]*(\\.[0-9]{1,4})?$"))
                create.add("property(otherTrxError)", new ActionMessage("error.credit.amount.invalid", creditAmount));

            if (entry == null || 
                    !entry.getAccount().toString().equals(account)) { // Verify the format
                if (!account.matches("^[0-9]{3}-[0-9]{4}-[0-9]{3}: .*$")) { // Invalid account format
                    create.add("property(otherTrxError)", new ActionMessage(MessageFormat.format("Le format de compte est inexact - ({0})", account), false));
                } else if (ViewUtils.loadAccount(account, getDAO()) == null) { // Account does not exist
                    logger.debug("doTrxEntryValidation(): account could not be loaded.");
                    create.add("property(otherTrxError)", new ActionMessage(MessageFormat.format("Le format de compte est inexact - ({0})", account), false));
                }
            }
        }
    }
}
