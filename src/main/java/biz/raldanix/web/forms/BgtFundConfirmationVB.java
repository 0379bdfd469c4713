package biz.raldanix.web.forms;

import biz.raldanix.account.Account;
import biz.raldanix.account.TimePeriod;
import biz.raldanix.account.TrxCategory;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Department;
import biz.raldanix.budget.FundConfirmation;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;
import biz.raldanix.web.LoggerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;

/**
 * View bean for Fund Confirmation model.
 *
 */
public class BgtFundConfirmationVB extends Viewbean {

    protected static Log logger = LogFactory.getLog(BgtFundConfirmationVB.class);
   
    public BgtFundConfirmationVB() {
        super("biz.raldanix.budget.FundConfirmation");
        setLazyMembers(new String[]{"auditTrails"});
    }

    /**
     * Returns a Map where keys contain the name of the action 
     * and the value contains the fully qualified name of the 
     * authority to check for.
     * <p/>
     * Implementation for Fund Confirmation.
     */
    @Override
    public Map<String,String> getSecurityMap() {
        // A new map is built on each call. Keys are action names and values are authority names.
        Map<String,String> map = new HashMap<String,String>();
        map.put("create", "security.budget.fundConfirmation.create");
        map.put("read",   "security.budget.fundConfirmation.read");
        map.put("update", "security.budget.fundConfirmation.update");
        map.put("delete", "security.budget.fundConfirmation.delete");
        map.put("incinerate", "security.budget.fundConfirmation.incinerate");        
        map.put("verify", "security.budget.fundConfirmation.verify");
        return map;
    }

    public FundConfirmation getBean() {
        return (FundConfirmation)getDatabean();
    }
    
    public void setBean(FundConfirmation source) {
        setDatabean(source);
    }

    @Override
    public String getBeanDescription() {
        FundConfirmation fundConfirmation = getBean();
        // Returns null when no bean is set.
        return (fundConfirmation == null) ? null : fundConfirmation.getBudgetRef();
    }
    
    /**
     * This method identifies the 'select' clause for the JPQL query.
     */
    @Override
    public String getSearchSelectClause() {
        return "SELECT BEAN FROM biz.raldanix.budget.FundConfirmation BEAN ";
    }      
       
    /**
     * Builds the list of fields the user can search on.
     *  
     * @return a List of search fields
     */ 
    @Override
    public List getSearchFields() {
        loadResources();
        Locale loc = getLocale();
        ResourceBundle rb = ResourceBundle.getBundle("resources.Budget",loc);
        
        List ret = new ArrayList();
        String k1 = "form.budget.worksheet.entry.search.prefix";
        ret.add(new LabelValueBean(i18n.getMessage(loc, "form.employee.title"), "BEAN.title[string-uppercase]"));
        ret.add(new LabelValueBean(i18n.getMessage(loc, "form.employee.department"), "BEAN.department.name[string-uppercase]"));
        ret.add(new LabelValueBean(i18n.getMessage(loc, "form.address.city"), "BEAN.city[string-uppercase]"));
        ret.add(new LabelValueBean(rb.getString("form.budget.worksheet.nature"), "BEAN.nature[string-uppercase]"));
        ret.add(new LabelValueBean(i18n.getMessage(loc, "text.sealed"), "BEAN.seal.stamped[boolean]"));
        ret.add(new LabelValueBean(i18n.getMessage(loc, "text.sealedBy"), "BEAN.seal.by[string-uppercase]"));
        ret.add(new LabelValueBean(i18n.getMessage(loc, "text.sealedDate"), "BEAN.seal.date[date]"));
        ret.add(new LabelValueBean("", ""));
        ret.add(new LabelValueBean(i18n.getMessage(loc, "text.notes"), "BEAN.note[string-uppercase]"));
        ret.add(new LabelValueBean(i18n.getMessage(loc, "form.field.createdDate"), "BEAN.createdDate[date]"));
        ret.add(new LabelValueBean(i18n.getMessage(loc, "form.field.createdBy"), "BEAN.createdBy[string-uppercase]"));
        ret.add(new LabelValueBean(i18n.getMessage(loc, "form.field.modifiedDate"), "BEAN.datestamp[date]"));
        ret.add(new LabelValueBean(i18n.getMessage(loc, "form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]"));
        ret.add(new LabelValueBean("", ""));
        // Labels for entry fields carry the k1 prefix so they can be told apart from the BEAN
        // fields above.
        ret.add(new LabelValueBean(rb.getString(k1) + ": "+i18n.getMessage(loc, "form.accounttrx.field.account"), "entry.account.description[string-uppercase]"));
        ret.add(new LabelValueBean(rb.getString(k1) + ": "+i18n.getMessage(loc, "form.account.field.number"), "entry.account.number[string]"));
        ret.add(new LabelValueBean(rb.getString(k1) + ": "+i18n.getMessage(loc, "form.account.accountGroup"), "entry.accountGroup.description[string]"));
        ret.add(new LabelValueBean(rb.getString(k1) + ": "+i18n.getMessage(loc, "form.account.field.groupCode"), "entry.accountGroup.number[string]"));
        ret.add(new LabelValueBean(rb.getString(k1) + ": "+rb.getString("form.budget.behavior"), "entry.behavior[string-uppercase]"));
        ret.add(new LabelValueBean(rb.getString(k1) + ": " + rb.getString("form.budget.behaviorRelaxFactor.short"), "entry.behaviorRelaxFactor[float]"));
        ret.add(new LabelValueBean(rb.getString(k1) + ": "+i18n.getMessage(loc, "text.frequency"), "entry.frequency.value[string-uppercase]"));
        ret.add(new LabelValueBean(rb.getString(k1) + ": "+rb.getString("form.budget.worksheet.entry.overdraftAllowed"), "entry.overdraftAllowed[boolean]"));
        ret.add(new LabelValueBean(rb.getString(k1) + ": "+rb.getString("form.budget.worksheet.entry.carryOver"), "entry.carryOver[boolean]"));
        return ret;
    }

    /**
     * Get a List of Departments that are heads.
     *
     * @return a collection of {@link org.apache.struts.util.LabelValueBean} objects
     */
    public List<LabelValueBean> getHeadDepartments() {
        return DepartmentVB.getHeadDepartments(getDAO());
    }

    /**
     * Get a List of Time Periods that are open.
     *
     * @return a collection of {@link org.apache.struts.util.LabelValueBean} objects
     */
    public List<LabelValueBean> getOpenPeriods() {
        return TimePeriodVB.getOpenPeriods(getDAO());
    }

    /**
     * Get a List of Trx Categories.
     *
     * @return a collection of {@link org.apache.struts.util.LabelValueBean} objects
     */
    public List<LabelValueBean> getCategories() {
        return TrxCategoryVB.getAllCategories(getDAO());
    }

    /**
     * <p>Get the Model containing data from the POJO Bean database entity
     * and convert to individual properties for the View.</p>
     *
     * <p>If the Model is <tt>null</tt> then the superclass populates the view.</p>
     *
     * @param bean the data (may be <tt>null</tt>)
     * @param req the HTTP request
     * @exception Exception if data conversion/population fails.
     */
    @Override
    public void populateView(Databean bean, HttpServletRequest req) throws Exception {
        // A supplied bean replaces the current databean. Otherwise the superclass populates the
        // view, and getBean below relies on a databean being present afterwards.
        if (bean != null) {
            setDatabean(bean);
        } else {
            super.populateView(bean, req);
        }

        // --Update bean reference.
        FundConfirmation confirmation = getBean();

        // --Populate UI fields.
        setProperty("payee", confirmation.getPayee());
        display("amount", confirmation.getAmount());
        // Written as "number: description". fillAccount reads the number back through
        // extractAccountNo, so the ": " separator must stay.
        setProperty("account",  confirmation.getAccount() == null ? "" :
                confirmation.getAccount().getNumber().concat(": ").concat(confirmation.getAccount().getDescription()));
        // Department, period and category are exposed as key strings. The fill methods parse them
        // back with Long.valueOf.
        setProperty("department", confirmation.getDepartment() == null ? "" : confirmation.getDepartment().getKey().toString());
        setProperty("period", confirmation.getPeriod() == null ? "" : confirmation.getPeriod().getKey().toString());
        setProperty("category", confirmation.getCategory() == null ? "" : confirmation.getCategory().getKey().toString());
        setProperty("note", confirmation.getNote());

        logger.debug("populateView(): end");
    }

    /**
     * <p>Displays a Money amount to the user views.</p>
     *
     * @param prefix property prefix
     * @param amount the Money amount
     */
    private void display(final String prefix, final Money amount) {
        if (amount != null) {
            setProperty(prefix + "_currencyCode", amount.getCurrencyCode());
            // For example, 1234.5 is shown as "1,234.50", and fillAmount strips the commas again.
            setProperty(prefix + "_amount", amount.amountAsString("#,##0.00"));
        } else {
            setProperty(prefix + "_currencyCode", "");
            setProperty(prefix + "_amount", "");
        }
    }

     /**
     * Collect text from from the UI and build a model which contains
     * all the values from the Viewbean.
     *
     * @param req the HTTP request
     * @exception Exception if the model fails to create
     */
    @Override
    public void populateModel(HttpServletRequest req, ActionMessages msgs) throws Exception {
        FundConfirmation confirmation = getBean();
        logger.debug(">populateModel():entering...");

        String str = stripBlanks((String) getProperty("payee"));
        // Everything from the last '[' onward is dropped, so "Acme Corp [V12]" becomes "Acme
        // Corp". The second stripBlanks removes the space left before the bracket.
        if (str.contains("[")) {
            // Drop the trailing bracketed tag.
            str = str.substring(0, str.lastIndexOf("["));
            str = stripBlanks(str);
        }
        // The payee is stored after trimming and tag removal, possibly as an empty string.
        confirmation.setPayee(str);

        // Convert amount.
        fillAmount(confirmation, req);

        // Fill in account reference if one is specified.
        fillAccount(confirmation, req);

        // Fill in time period.
        fillTimePeriod(confirmation, req);

        // Fill in department.
        fillDepartment(confirmation, req);

        // Fill in category.
        fillCategory(confirmation, req);

        // The note is stored after stripBlanks with no further checks.
        confirmation.setNote(stripBlanks((String) getProperty("note")));

        logger.debug(">populateModel(): end.");
    }

    /**
     * Updates the reference to the department if it was
     * changed by the user.
     *
     * @param confirmation the fund confirmation
     * @param req the HTTP request
     * @throws Exception if an error occurs
     * @see biz.raldanix.base.Department
     */
    private void fillDepartment(FundConfirmation confirmation, HttpServletRequest req) throws Exception {
        try {
            // A null or blank property makes Long.valueOf throw NumberFormatException, which is
            // rethrown as a plain Exception. validate requires "department" to be a long.
            Long key = Long.valueOf((String) getProperty("department"));
            // A new confirmation always loads the department. An existing one reloads only when
            // the key differs, and it must already have a department for getKey to work.
            if (!confirmation.isPersistent() || !key.equals(confirmation.getDepartment().getKey())) {
                Department department = (Department) getDAO(Department.class).load(key);

                // --Add an audit trail statement if we're changing an existing confirmation.
                if (confirmation.isPersistent()) {
                    confirmation.insertAuditTrail(req.getRemoteUser(),
                            "audittrail.department.changed",
                            confirmation.getDepartment().toString().concat("--> ").concat(department.toString()));
                }
                confirmation.setDepartment(department);
            }
        } catch (NumberFormatException nfe) {
            logger.error("fillDepartment() NFE converting type of department key", nfe);
            throw new Exception("fillDepartment(): department key conversion failed", nfe);
        }
    }

    /**
     * Updates the reference to the time period if it was
     * changed by the user.
     *
     * @param confirmation the fund confirmation
     * @param req the HTTP request
     * @throws java.lang.Exception if an error occurs
     * @see biz.raldanix.account.TimePeriod
     */
    private void fillTimePeriod(FundConfirmation confirmation, HttpServletRequest req) throws Exception {
        try {
            Long key = Long.valueOf((String) getProperty("period"));
            // Same rule as fillDepartment: an existing confirmation must already hold a period.
            if (!confirmation.isPersistent() || !key.equals(confirmation.getPeriod().getKey())) {
                TimePeriod timePeriod = (TimePeriod) getDAO(TimePeriod.class).load(key);

                // --Add an audit trail statement if we're changing an existing confirmation.
                if (confirmation.isPersistent()) {
                    confirmation.insertAuditTrail(req.getRemoteUser(),
                            "audittrail.timePeriod.changed",
                            confirmation.getPeriod().toString().concat("--> ").concat(timePeriod.toString()));
                }
                confirmation.setPeriod(timePeriod);
            }

        } catch (NumberFormatException nfe) {
            logger.error("fillTimePeriod() NFE converting type of timePeriod key", nfe);
            throw new Exception("fillTimePeriod(): timePeriod key conversion failed", nfe);
        }
    }

    /**
     * Updates the reference to the category if it was
     * changed by the user.
     *
     * @param confirmation the fund confirmation
     * @param req the HTTP request
     * @throws java.lang.Exception if an error occurs
     * @see biz.raldanix.account.TrxCategory
     */
    private void fillCategory(FundConfirmation confirmation, HttpServletRequest req) throws Exception {
        // A blank category leaves any existing category unchanged rather than clearing it.
        if (!isBlank((String) getProperty("category"))) {
            try {
                Long key = Long.valueOf((String) getProperty("category"));
                // An existing confirmation reloads the category only when the key differs from the
                // stored one.
                if (!confirmation.isPersistent() || confirmation.getCategory() == null || !key.equals(confirmation.getCategory().getKey())) {
                    TrxCategory category = (TrxCategory) getDAO(TrxCategory.class).load(key);

                    // --Add an audit trail statement if we're changing an existing confirmation.
                    if (confirmation.isPersistent() && confirmation.getCategory() != null) {
                        confirmation.insertAuditTrail(req.getRemoteUser(),
                                "audittrail.trxCategory.changed",
                                confirmation.getCategory().toString().concat("--> ").concat(category.toString()));
                    }
                    confirmation.setCategory(category);
                }

            } catch (NumberFormatException nfe) {
                logger.error("fillCategory() NFE converting type of category key", nfe);
                throw new Exception("fillCategory(): category key conversion failed", nfe);
            }
        }
    }

    /**
     * Updates the reference to the account if it was
     * changed by the user.
     *
     * @param confirmation the fund confirmation
     * @param req the HTTP request
     * @throws Exception if an error occurs
     * @see biz.raldanix.account.Account
     */
    private void fillAccount(FundConfirmation confirmation, HttpServletRequest req) throws Exception {
        Account account = confirmation.getAccount();
        String str = stripBlanks((String) getProperty("account"));
        if (!isBlank(str)) {
            try {
                // Short-circuit order matters: extractAccountNo is reached only for a persistent
                // confirmation that already has an account. Accounts are compared by number only,
                // so a changed description alone does not reload the account.
                if (!confirmation.isPersistent() || account == null || !account.getNumber().equals(extractAccountNo(str))) {
                    Account refAcc = ViewUtils.loadAccount(str, getDAO());
                    
                    //--Add an audit trail statement if we're changing an existing confirmation.
                    if (confirmation.isPersistent() && account != null) {
                        confirmation.insertAuditTrail(req.getRemoteUser(),
                                "audittrail.account.changed",
                                account.getNumber().concat("--> ").concat(refAcc.getNumber()));
                    } else if (confirmation.isPersistent()) {
                        confirmation.insertAuditTrail(req.getRemoteUser(),
                                "audittrail.account.added", refAcc.getNumber());
                    }
                    confirmation.setAccount(refAcc);
                }
            } catch (NumberFormatException nfe) {
                logger.error("fillAccount() NFE converting type of account key", nfe);
                throw new Exception("fillAccount(): key conversion failed", nfe);
            }
        } else {
            // Remove the account reference, if original record had one.
            if (confirmation.isPersistent() && account != null) {
                confirmation.insertAuditTrail(req.getRemoteUser(),
                        "audittrail.account.removed", account.getNumber());
                confirmation.setAccount(null);
            }
        }
    }

    /**
     * Extract the account number from the account
     * description displayed on the Web page.
     * @param str account string presented
     * @return extracted number
     */
    private static String extractAccountNo(final String str) {
        // Expects the "number: description" text that populateView writes, so "4100: Travel"
        // yields "4100". Without a colon, the whole trimmed text is taken as the number.
        if (str.indexOf(':') < 0) {
            return str.trim();
        }
        return str.substring(0, str.indexOf(':')).trim();
    }

    /**
     * Converts String based amount to a Money object.
     *
     * @param confirmation the fund confirmation
     * @param req the HTTP request
     * @throws Exception if an error occurs
     * @see biz.raldanix.util.Money
     */
    private void fillAmount(FundConfirmation confirmation, HttpServletRequest req) throws Exception {
        // Convert amount.
        if (!ConvertUtils.isBlank((String) getProperty("amount_amount")) &&
                !ConvertUtils.isBlank((String) getProperty("amount_currencyCode"))) {
            String currencyCode = getProperty("amount_currencyCode").toString();

            try {
                Money originalAmt = confirmation.getAmount();
                Money amount;
                // Grouping commas from the "#,##0.00" display format are removed before parsing,
                // so "1,234.50" parses as 1234.5.
                double value = Double.parseDouble(getProperty("amount_amount").toString().replaceAll(",", ""));
                // A zero amount such as "0.00" is stored as null rather than as a zero Money.
                if (value == 0) {
                    amount = null;
                } else {
                    // Keep the original instance if the formatted amounts are equal.
                    amount = new Money(value, currencyCode);
                    // Amounts are compared through their formatted strings, so an unedited value
                    // that went through a double round trip keeps the stored instance.
                    if (originalAmt != null && amount.amountAsString().equals(originalAmt.amountAsString())) {
                        amount = originalAmt;
                    }
                }

                // --Audit changes in amount.
                StringBuilder audit = new StringBuilder(256);
                ViewUtils.logChanges(getBean(), amount, originalAmt, "Amount", audit);
                // The audit trail entry is written only when logChanges appended more than one
                // character.
                if (audit.length() > 1) {
                    getBean().insertAuditTrail(
                            req.getRemoteUser(), "audittrail.amount.modified", audit.toString());
                }

                // --Update the bean.
                confirmation.setAmount(amount);
            } catch (NumberFormatException nfe) {
                logger.error("fillAmount(): Error converting the  amount", nfe);
                throw new Exception("Error converting the amount", nfe);
            }

        } else {
            // If no amount, clear the stored amount.
            if (confirmation.isPersistent() && confirmation.getAmount() != null) {
                confirmation.setAmount(null);
            }
        }
    }

    /**
     * Validate the properties that have been set from this HTTP request,
     *  and return an <code>ActionErrors</code> object that encapsulates 
     *  any validation errors that have been found. If no errors are found,
     *  this method must return <code>null</code> or an empty ActionErrors object.
     *  
     * @return the <code>ActionErrors</code> object that encapsulates any validation errors
     */ 
    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)  {
        logger.debug(">validate(): validating...");
        ActionErrors errors = new ActionErrors();

        // Validate the individual fields
        ValidatorHelper v = ValidatorHelper.getInstance(this, errors);

        // Category and note are not validated, which matches fillCategory skipping a blank
        // category.
        v.validate("payee", ValidatorHelper.REQUIRED);
        v.validateLong("department", ValidatorHelper.REQUIRED);
        v.validateLong("period", ValidatorHelper.REQUIRED);
        v.validate("account", ValidatorHelper.REQUIRED);

        // Compensate for the composite nature of the Amount.
        v.setErrorKeySuffix("error");
        v.validateCurrency("amount_currencyCode", ValidatorHelper.REQUIRED);
        v.validateAmount("amount_amount", ValidatorHelper.REQUIRED);
        v.resetErrorKeySuffix();

        // Collected errors are logged at debug level before returning. An empty ActionErrors means
        // the form passed validation.
        LoggerUtils.debugMessages(errors, logger);
        logger.debug(">validate(): end.");
        return errors;
    }
}
