/*
 * Backs the Struts form for salary advances. It copies values between string properties and an
 * AdvanceOnSalary bean in one of two modes, chosen by cashPaybackForm: editing the advance itself,
 * or recording a cash repayment against it. Page getters load choice lists from the DAO and cache
 * time periods, accounts and aux accounts in fields, and the validators later resolve submitted
 * keys against those caches. In repayment mode, validate resolves the time period and accounts
 * that processCashPaybackTrx posts, so validate must run before populateModel. In edit mode,
 * validate checks dates, amount, payroll preferences and an estimated net pay before populateModel
 * copies the values and writes audit trail entries.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.Account;
import biz.raldanix.account.AccountTrx;
import biz.raldanix.account.Approval;
import biz.raldanix.account.GLAccount;
import biz.raldanix.account.Payment;
import biz.raldanix.account.PaymentInfo;
import biz.raldanix.account.TimePeriod;
import biz.raldanix.account.TrxCategory;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Employee;
import biz.raldanix.base.PreferenceSet;
import biz.raldanix.dao.CompanionTaskManager;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.payroll.AdvanceOnSalary;
import biz.raldanix.taxes.CalculatorUtils;
import biz.raldanix.taxes.DeductionCalculator;
import biz.raldanix.util.AuditTrailMessages;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Frequency;
import biz.raldanix.util.Money;
import biz.raldanix.util.Utils;
import biz.raldanix.web.actions.QuickSearchAction;
import biz.raldanix.web.forms.hr.EmployeeVB;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;

/**
 * Extends Viewbean, whose property map (getProperty/setProperty) holds the raw request strings
 * that populateView fills and populateModel and the validators read back.
 */
public class AdvanceOnSalaryVB
        extends Viewbean
{
    /** The Log instance */
    protected static Log logger = LogFactory.getLog(AdvanceOnSalaryVB.class);

    /**
     * Key of the time period chosen on the form. It is resolved against the cached timePeriods
     * list, so a key not in that list counts as missing.
     */
    private Long timePeriodKey;
    /**
     * Open periods cached by getTimePeriods or getAllTimePeriods. validateTimePeriod and
     * validatePaymentOptions search only this cache, so one of those getters must have run on this
     * instance first.
     */
    private Collection<TimePeriod> timePeriods;
    /**
     * Period resolved during validation and reused by processCashPaybackTrx for both journal lines
     * it creates.
     */
    private TimePeriod timePeriod;
    private Long auxAccountKey;
    /**
     * General ledger accounts cached by getAuxAccounts; validatePaymentOptions uses them to turn
     * auxAccountKey into an Account.
     */
    private Collection auxAccounts;
    private Long categoryKey;
    private String classification;
    /**
     * Journal page reference. When checked, it must be one to three digits, a hyphen and two
     * digits, such as 12-05; matches() tests the whole string, so 1234-05 fails.
     */
    private String journalPage;
    /**
     * Account credited in a cash repayment, read from the payment deduction preferences. It may
     * stay null when no preference value is configured.
     */
    private Account prefDebitAccount;
    /**
     * Set by loadPreferences and cleared by initialize, so preferences are read at most once per
     * use of the form.
     */
    private boolean prefsLoaded;
    /**
     * One flag per approval in the bean's approval collection, in iteration order.
     * populateModelWithApprovals applies them only when the two lengths match.
     */
    private boolean[] approvalFlags;
    private boolean generatingPayment;
    /**
     * When true, validate skips the configured maximum duration check.
     */
    private boolean overrideMaxDuration;
    /**
     * When true, validateMultipleAdvances accepts a new advance even if the employee still owes on
     * another one.
     */
    private boolean overrideMultipleAdvances;

    /**
     * Selects repayment mode; populateView, populateModel and validate each branch on it.
     */
    private boolean cashPaybackForm;
    /**
     * Ledger accounts cached by getAccounts. validateCashPaybackAccounts fetches accountKey only
     * when this cache is non-empty.
     */
    private Collection accounts;
    private Long accountKey;
    /**
     * Account debited by a cash repayment; it is fetched in validateCashPaybackAccounts.
     */
    private Account account;

    /**
     * Constructor
     */
    public AdvanceOnSalaryVB()
    {
        // Binds the form to the AdvanceOnSalary persistent class by its fully qualified name.
        super("biz.raldanix.payroll.AdvanceOnSalary");

        // Named query that lists the advances on the browse page.
        setBrowseQuery("load_all_advances");
        setLazyMembers(new String[] { "approvals", "auditTrails", "payment", "cashPaybackTransactions",
                                      "deductionPayments" });

    }

    /**
     * @see biz.raldanix.web.forms.Viewbean#getSecurityMap()
     */
    @Override
	public Map<String,String> getSecurityMap()
    {
        // Maps action names such as create, pause, generate or approval to resource keys of the
        // matching security roles.
        Map map = new HashMap();

        map.put("create", "security.advanceOnSalary.create");
        map.put("read", "security.advanceOnSalary.read");
        map.put("update", "security.advanceOnSalary.update");
        map.put("delete", "security.advanceOnSalary.delete");
        map.put("incinerate", "security.advanceOnSalary.incinerate");
        map.put("pause", "security.advanceOnSalary.pause");
        map.put("generate", "security.advanceOnSalary.generatePayment");
        map.put("modifyDuration", "security.advanceOnSalary.remainingDuration");
        map.put("cashReimbursement", "security.advanceOnSalary.cashReimbursement");
        map.put("editMigrated", "security.advanceOnSalary.editMigrated");
        map.put("approval", "security.advanceOnSalary.approval");

        return map;
    }

    public void setBean(AdvanceOnSalary aos)
    {
        // Stores the advance as the underlying databean. getBean casts it back, so only
        // AdvanceOnSalary instances belong here.
        setDatabean(aos);
    }

    public AdvanceOnSalary getBean()
    {
        return (AdvanceOnSalary) getDatabean();
    }

    /**
     * @see Viewbean#getBeanDescription() 
     */
    @Override
    public String getBeanDescription()
    {
        // Produces text made of the employee's name, a colon and the outstanding balance. Returns
        // null when there is no advance or no employee yet.
        AdvanceOnSalary aos = getBean();

        if ((null != aos) && (null != aos.getEmployee()))
        {
            return aos.getEmployee().getName() + " : " + aos.getOutstandingBalance();
        }
        else 
        {
            return null;
        }
    }

    public void setTimePeriodKey(Long key)
    {
        timePeriodKey = key;
    }

    public Long getTimePeriodKey()
    {
        return timePeriodKey;
    }

    public void setAuxAccountKey(Long auxKey)
    {
        auxAccountKey = auxKey;
    }

    public Long getAuxAccountKey()
    {
        return auxAccountKey;
    }

    public void setAccountKey(Long key)
    {
        accountKey = key;
    }

    public Long getAccountKey()
    {
        return accountKey;
    }

    public void setPrefDebitAccount(Account account)
    {
        prefDebitAccount = account;
    }

    public Account getPrefDebitAccount()
    {
        // Loads preferences lazily on first access. After that the cached account is returned as
        // is, even if it is null.
        if (!prefsLoaded)
        {
            loadPreferences();
        }

        return prefDebitAccount;
    }

    /**
     * @return Formatted string of the credit account that must be debited
     * if the employee requests that the cash advance be deposited in cash.
     */
    public String getCashAdvanceAccountNumber()
    {
        Account debitAccount = getPrefDebitAccount();

        // An empty string instead of null lets the page render a blank field when no cash advance
        // account is configured.
        return (null == debitAccount) ? "" : debitAccount.toString();
    }

    /**
     * Stub.  Does nothing.
     */
    public void setCashAdvanceAccountNumber(String dummy)
    {
    }

    public void setCategoryKey(Long key)
    {
        categoryKey = key;
    }

    public Long getCategoryKey()
    {
        return categoryKey;
    }

    public String getClassification()
    {
        return classification;
    }

    public void setClassification(String classification)
    {
        this.classification = classification;
    }

    public String getJournalPage()
    {
        return journalPage;
    }

    public void setJournalPage(String journalPage)
    {
        this.journalPage = journalPage;
    }

    public boolean isCashPaybackForm()
    {
        return cashPaybackForm;
    }

    public void setCashPaybackForm(boolean cashPaybackForm)
    {
        this.cashPaybackForm = cashPaybackForm;
    }

    public boolean isGeneratingPayment()
    {
        return generatingPayment;
    }

    public void setGeneratingPayment(boolean hasTrx)
    {
        this.generatingPayment = hasTrx;
    }

    public boolean isOverrideMaxDuration()
    {
        return overrideMaxDuration;
    }

    public void setOverrideMaxDuration(boolean override)
    {
        this.overrideMaxDuration = override;
    }

    public boolean isOverrideMultipleAdvances()
    {
        return overrideMultipleAdvances;
    }

    public void setOverrideMultipleAdvances(boolean overrideMultipleAdvances)
    {
        this.overrideMultipleAdvances = overrideMultipleAdvances;
    }

    public boolean[] getApprovalFlags()
    {
        return approvalFlags;
    }

    public void setApprovalFlags(boolean[] approvalFlags)
    {
        this.approvalFlags = approvalFlags;
    }

    public Collection getTimePeriods()
      throws IsManException
    {
        Collection<LabelValueBean> labels = new ArrayList<LabelValueBean>();
        AdvanceOnSalary aos = getBean();

        // A cashed-out advance is fixed to the period of its payment, so only that single entry is
        // offered.
        if (aos.isCashedOut() && (null != aos.getPayment()) && (null != aos.getPayment().getTimePeriod()))
        {
            labels.add(new LabelValueBean(aos.getPayment().getTimePeriod().toString(), aos.getPayment().getTimePeriod()
                                          .getKey().toString()));
        }
        else
        {
            logger.debug("getting all open time periods");

            // Preferences are loaded alongside the list, so prefDebitAccount is already set when
            // the repayment validation reads it.
            if (!prefsLoaded)
            {
                loadPreferences();
            }

            // setJbClass makes the DAO proxy return TimePeriod instances for the query below.
            DAOProxy proxy = getDAO();
            
            proxy.setJbClass(TimePeriod.class);
            
            // Selects open periods only: active, not deleted, not closed, activated, not partially
            // deactivated, with fiscalYear 0. The three placeholders are bound in order to false,
            // true, false.
            String timePeriodQuery = ("SELECT DISTINCT BEAN FROM biz.raldanix.account.TimePeriod BEAN " .concat(" WHERE BEAN.active=true AND BEAN.deleted=false")
                                  .concat(" AND BEAN.closedFlag=?") .concat(" AND BEAN.activatedFlag=?")
                                  .concat(" AND BEAN.partiallyDeactivatedFlag=?") .concat(" AND BEAN.fiscalYear=0"));

            Object[] props = { Boolean.FALSE, Boolean.TRUE, Boolean.FALSE };
            String[] types = { "boolean", "boolean", "boolean" };

            // The result replaces any earlier cached list and is kept for key lookup during
            // validation.
            timePeriods = proxy.getObjects(timePeriodQuery, props, types);

            // If the saved advance's payment period is no longer open, the query would leave it
            // out, so that period is appended to keep the current selection listed.
            if ((null != aos) && aos.isPersistent() && (null != aos.getPayment())
                    && (null != aos.getPayment().getTimePeriod()))
            {
                if ((aos.getPayment().getTimePeriod().isClosed())
                        || (!aos.getPayment().getTimePeriod().isActivated())
                        || (aos.getPayment().getTimePeriod().isPartiallyDeactivated()))
                {
                    if (timePeriods == null)
                    {
                        timePeriods = new ArrayList<TimePeriod>();
                    }

                    timePeriods.add(aos.getPayment().getTimePeriod());
                }
            }

            if (null != timePeriods)
            {
                for (TimePeriod timePeriod : timePeriods)
                {
                    labels.add(new LabelValueBean(timePeriod.toString(), timePeriod.getKey().toString()));
                }
            }

            // Sorted with LabelValueBeanComparator; the raw List cast is needed because labels is
            // declared as a Collection.
            Collections.sort((List) labels, new LabelValueBeanComparator());
        }

        return labels;
    }

    /**
     * Runs the same open-period query as getTimePeriods. It never adds the advance's own payment
     * period and never loads preferences, but it still refreshes the timePeriods cache.
     */
    public Collection getAllTimePeriods()
      throws IsManException
    {
        Collection<LabelValueBean> labels = new ArrayList<LabelValueBean>();
        
        logger.debug("getting all open time periods");

        DAOProxy proxy = getDAO(TimePeriod.class);

        String timePeriodQuery = ("SELECT DISTINCT BEAN FROM biz.raldanix.account.TimePeriod BEAN "
                           .concat(" WHERE BEAN.active=true AND BEAN.deleted=false")
                           .concat(" AND BEAN.closedFlag=?")
                           .concat(" AND BEAN.activatedFlag=?")
                           .concat(" AND BEAN.partiallyDeactivatedFlag=?")
                           .concat(" AND BEAN.fiscalYear=0"));

        Object[] props = { Boolean.FALSE, Boolean.TRUE, Boolean.FALSE };
        String[] types = { "boolean", "boolean", "boolean" };

        timePeriods = proxy.getObjects(timePeriodQuery, props, types);

        if (null != timePeriods)
        {
            for (TimePeriod timePeriod : timePeriods)
            {
                labels.add(new LabelValueBean(timePeriod.toString(), timePeriod.getKey().toString()));
            }
        }

        Collections.sort((List) labels, new LabelValueBeanComparator());

        return labels;
    }

    public Collection getCategories()
    {
        Collection<LabelValueBean> categories = new ArrayList<LabelValueBean>();
        AdvanceOnSalary aos = getBean();

        // A cashed-out advance shows only the category of its payment; otherwise every transaction
        // category is offered.
        if ((aos != null) && aos.isCashedOut())
        {
            if ((null != aos.getPayment()) && (null != aos.getPayment().getCategory()))
            {
                categories.add(new LabelValueBean(aos.getPayment().getCategory().toString(), aos.getPayment()
                                                  .getCategory().getKey().toString()));
            }
        }
        else 
        {
            try
            {
                logger.debug("getting all existing categories");

                DAOProxy proxy = getDAO();

                proxy.setJbClass(TrxCategory.class);

                // getObjects without arguments loads every object of the class set on the proxy.
                Collection tcol = proxy.getObjects();

                if (null != tcol)
                {
                    for (Iterator it = tcol.iterator(); it.hasNext();)
                    {
                        TrxCategory tc = (TrxCategory) it.next();

                        categories.add(new LabelValueBean(tc.toString(), tc.getKey().toString()));
                    }
                }

                Collections.sort((List) categories, new LabelValueBeanComparator());
            }
            catch (Exception e)
            {
                // Any load failure is logged, and the labels gathered so far are returned instead
                // of failing the page.
                logger.error("ERROR loading categories", e);
            }
        }

        return categories;
    }

    public Collection getAuxAccounts()
    {
        Collection<LabelValueBean> labels = new ArrayList<LabelValueBean>();
        AdvanceOnSalary aos = getBean();

        // Same pattern as getCategories: a cashed-out advance shows only its payment's credit
        // account, otherwise every general ledger account is listed.
        if ((aos != null) && aos.isCashedOut())
        {
            if ((null != aos.getPayment()) && (null != aos.getPayment().getCreditAccount()))
            {
                labels.add(new LabelValueBean(aos.getPayment().getCreditAccount().toString(), aos.getPayment()
                                              .getCreditAccount().getKey().toString()));
            }
        }
        else 
        {
            logger.debug("getAuxAccounts(): getting all existing aux accounts");

            DAOProxy proxy = getDAO();

            proxy.setJbClass(GLAccount.class);
            // Caches the full list so validatePaymentOptions can resolve auxAccountKey later.
            auxAccounts = proxy.getObjects();

            if (auxAccounts != null)
            {
                for (Iterator it = auxAccounts.iterator(); it.hasNext();)
                {
                    Object gla = it.next();

                    // Each entry is treated as a Databean only to read the key used as the option
                    // value.
                    labels.add(new LabelValueBean(gla.toString(), ((Databean) gla).getKey().toString()));
                }
            }

            if (!labels.isEmpty())
            {
                Collections.sort((List) labels, new LabelValueBeanComparator());
            }
        }

        return labels;
    }

    /**
     * Lists every general ledger account, cast to Account, as the source-of-cash choice for a
     * repayment, and caches them in accounts for validateCashPaybackAccounts.
     */
    public Collection getAccounts()
    {
        List<LabelValueBean> labels = new ArrayList<LabelValueBean>();
        logger.debug("getting all existing accounts");

        DAOProxy proxy = getDAO();

        proxy.setJbClass(GLAccount.class);
        accounts = proxy.getObjects();

        if ((null != accounts) && !accounts.isEmpty())
        {
            for (Iterator it = accounts.iterator(); it.hasNext();)
            {
                Account account = (Account) it.next();

                labels.add(new LabelValueBean(account.toString(), account.getKey().toString()));
            }
        }

        Collections.sort(labels, new LabelValueBeanComparator());

        return labels;
    }

    @Override
	public String getSearchSelectClause()
    {
        // Builds lightweight AdvanceOnSalary objects through a constructor expression, so the
        // column order here must match that constructor's parameters. The aliases BEAN, emp and
        // dept are the prefixes used by the search field paths.
        return ("SELECT DISTINCT new biz.raldanix.payroll.AdvanceOnSalary        "
                .concat(" (BEAN.key, BEAN.date, BEAN.amount, BEAN.outstandingBalance, BEAN.paymentsRemaining, BEAN.reimbursed, ")
                .concat("BEAN.resumeDate, ")
                .concat("         BEAN.active, BEAN.deleted, emp.key, emp.firstName, emp.middleName, emp.lastName, dept.name) ")
                .concat(" FROM biz.raldanix.payroll.AdvanceOnSalary BEAN ").concat(" JOIN BEAN.employee emp ")
                .concat(" JOIN emp.department dept "));
    }

    /**
     * Implementation of the abstract method from Viewbean that provides a
     * List of the field names used in this selected Bean.
     *
     * @return Implementation-specific List of searchable fields.
     */
    @Override
	public List getSearchFields()
    {
        // Each entry pairs a localized label with a query path plus a bracketed type tag, such as
        // BEAN.amount.amount[double]. The string-uppercase tag marks text fields. loadResources
        // runs first so that i18n is available.
        loadResources();

        Locale locale = getLocale();
        List fields = new ArrayList();

        fields.add(new LabelValueBean(i18n.getMessage(locale, "text.date"), "BEAN.date[date]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.firstname"),
                                      "emp.firstName[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.lastname"), "emp.lastName[string-uppercase]"));
        // These employee-detail labels are prefixed with a fixed French word for employee before
        // the localized text.
        fields.add(new LabelValueBean("Employé(e): " + i18n.getMessage(locale, "form.employee.idNo"), "emp.identification.number[string]"));
        fields.add(new LabelValueBean("Employé(e): " + i18n.getMessage(locale, "form.employee.title"), "emp.title[string-uppercase]"));
        fields.add(new LabelValueBean("Employé(e): " + i18n.getMessage(locale, "form.employee.type"), "emp.type[string-uppercase]"));
        fields.add(new LabelValueBean("Employé(e): " + i18n.getMessage(locale, "form.employee.endDate"), "emp.terminatedDate[date]"));
        fields.add(new LabelValueBean("Employé(e): " + i18n.getMessage(locale, "form.payee.deactivationDate"),
                        "emp.deactivationDate[date]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.department"), "dept.name[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.address.city"), "dept.city[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.advanceOnSalary.paybackStartDate"),
                                      "BEAN.paybackStartDate[date]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.advanceOnSalary.field.cashedOut"),
                                      "BEAN.cashedOut[boolean]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.advanceOnSalary.field.reimbursed"),
                                      "BEAN.reimbursed[boolean]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.advanceOnSalary.duration"),
                                      "BEAN.duration[integer]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.advanceOnSalary.paymentsRemaining"),
                                      "BEAN.paymentsRemaining[integer]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.advanceOnSalary.amount"),
                                      "BEAN.amount.amount[double]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.currency"), "BEAN.amount.currencyCode[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.account.balance"),
                                      "BEAN.outstandingBalance.amount[double]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.advanceOnSalary.paused"),
                                      "BEAN.paused[boolean]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.advanceOnSalary.resumeDate"),
                                      "BEAN.resumeDate[date]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.payment.field.approval.approved"),
                                      "approval.approved[boolean]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.payment.field.approval.by"),
                                      "approval.approvedBy.name[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.payment.field.approval.role"),
                                      "approval.role.name[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "text.notes"), "BEAN.note[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdDate"), "BEAN.createdDate[date]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdBy"), "BEAN.createdBy[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedDate"), "BEAN.datestamp[date]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]"));

        return fields;
    }

    /**
     * Reads the cash advance account number from the payment deduction preference set and resolves
     * it to an Account through the DAO.
     */
    public void loadPreferences()
    {
        PreferenceSet pset = null;

        try
        {
            pset = ViewUtils.getPreferenceSet("preference.title.payment.deduction", true);
        }
        catch (IsManException e)
        {
            // A missing preference set is logged and rethrown as an unchecked
            // NullPointerException, because this method declares no checked exceptions for callers
            // such as getPrefDebitAccount.
            logger.error("The preference title:preference.title.payment.deduction could not be loaded", e);

            throw new NullPointerException(
                    "loadPreferences(): The preference title:preference.title.payment.deduction could not be loaded");
        }

        // The preference key itself comes from static resources; a blank key clears
        // prefDebitAccount.
        String tmp = ViewUtils.staticRes.getString("preference.key.payment.deduction.cashAdvanceAccount");

        if (!isBlank(tmp))
        {
            String accountNumber = pset.getValue(tmp);

            // A blank number or a single hyphen means no account is configured; in that case
            // prefDebitAccount keeps whatever value it already had.
            if (!isBlank(accountNumber) && !"-".equals(accountNumber))
            {
                prefDebitAccount = ViewUtils.loadAccountFromNumber(accountNumber, getDAO());
            }
        }
        else 
        {
            prefDebitAccount = null;
        }

        // The flag is set even when no account was found, so the lookup is not repeated during
        // this use of the form.
        prefsLoaded = true;
    }

    /**
     * Formats the salary in the form's locale, falling back to French when none is set. The bean
     * must already have an employee.
     */
    public String getEmployeeSalary()
    {
        Locale locale = getLocale();

        if (null == locale)
        {
            locale = Locale.FRENCH;
        }

        // If we get this far, then we should have an employee
        return getBean().getEmployee().getSalary().toString(locale);
    }

    public String getEmployeeType()
    {
        loadResources();

        String type = "";
        // EmployeeVB supplies the message key for the employee's type; without a key the result is
        // an empty string.
        String key = EmployeeVB.getEmployeeTypeKey(getBean().getEmployee());

        if (null != key)
        {
            type = i18n.getMessage(getLocale(), key);
        }

        return type;
    }

    /**
     * Returns null instead of a zero amount when there are no allowances or they are zero, so the
     * caller can tell an absent value apart.
     */
    public String getEmployeeAllowances()
    {
        Employee emp = getBean().getEmployee();

        if (null != emp)
        {
            if ((null != emp.getAllowances()) && !emp.getAllowances().getValue().isZero())
            {
                Locale locale = getLocale();

                if (null == locale)
                {
                    locale = Locale.FRENCH;
                }

                return emp.getAllowances().toString(locale);
            }
        }

        return null;
    }

    /**
     * Same rules as getEmployeeAllowances, applied to the other allowances value.
     */
    public String getEmployeeOtherAllowances()
    {
        Employee emp = getBean().getEmployee();

        if (null != emp)
        {
            if ((null != emp.getOtherAllowances()) && !emp.getOtherAllowances().getValue().isZero())
            {
                Locale locale = getLocale();

                if (null == locale)
                {
                    locale = Locale.FRENCH;
                }

                return emp.getOtherAllowances().toString(locale);
            }
        }

        return null;
    }

    /**
     * @see org.apache.struts.action.ActionForm#reset(
     *      org.apache.struts.action.ActionMapping,
     *      javax.servlet.http.HttpServletRequest)
     */
    @Override
	public void reset(ActionMapping mapping, HttpServletRequest request)
    {
        // Browsers omit unchecked checkboxes from a submission, so every checkbox-backed value is
        // cleared before Struts fills the form. Only the boxes actually ticked come back true.
        super.reset(mapping, request);
        //
        // reset all checkbox inputs
        //

        if (null == approvalFlags)
        {
            // With no array yet, a three-slot default is created; constructApprovalFlags resizes
            // it once approvals are known.
            approvalFlags = new boolean[3];
        }
        else if (approvalFlags.length > 0)
        {

            for (int i = 0; i < approvalFlags.length; i++)
            {
                approvalFlags[i] = false;
            }
                
        }

        setProperty("paused", "false");
        setProperty("cashOutInPayroll", "false");
        setProperty("cashedOut", "false");
        setProperty("migrated", "false");
    }

    /**
     * Sizes approvalFlags to the bean's approvals and copies each approved state in iteration
     * order. populateModelWithApprovals relies on that order to pair flags with approvals. With no
     * approvals, the previous array is kept.
     */
    private void constructApprovalFlags()
    {
        if ((null != getBean()) && (null != getBean().getApprovals()) && !getBean().getApprovals().isEmpty())
        {
            approvalFlags = new boolean[getBean().getApprovals().size()];

            int i = 0;

            for (Iterator it = getBean().getApprovals().iterator(); it.hasNext();)
            {
                Approval ap = (Approval) it.next();

                approvalFlags[i] = ap.isApproved();
                i++;
            }
        }
    }

    /**
     * @see biz.raldanix.web.forms.Viewbean#initialize()
     */
    @Override
	public void initialize()
      throws Exception
    {
        // Clears per-use state, including the repayment fields and prefsLoaded, so the next use of
        // the form reloads the preferred debit account.
        super.initialize();
        accountKey = null;
        overrideMaxDuration = false;
        overrideMultipleAdvances = false;
        cashPaybackForm = false;
        approvalFlags = new boolean[3];
        setProperty("amountCurrencyCode", "");
        setProperty("paybackAmountCurrency", "");
        setProperty("paybackAmount", "");
        setProperty("paybackNote", "");
        setProperty("paybackDate", "");

        prefsLoaded = false;
    }

    /**
     * @see biz.raldanix.web.forms.Viewbean#populateView(biz.raldanix.base.Databean, javax.servlet.http.HttpServletRequest)
     */
    @Override
	public void populateView(Databean bean, HttpServletRequest request)
      throws Exception
    {
        logger.debug("populateView(): entering");

        setDatabean(bean);

        AdvanceOnSalary aos = getBean();

        // In repayment mode the advance's own fields are not shown for editing, so only the
        // repayment inputs are blanked.
        if (cashPaybackForm)
        {
            logger.debug("populateView(): cashPaybackForm");
            setProperty("paybackAmountCurrency", "");
            setProperty("paybackAmount", "");
            setProperty("paybackNote", "");
            setProperty("paybackStartDate", "");
        }
        else 
        {
            setProperty("employee", (aos.getEmployee() == null ? "" : aos.getEmployee().getName()));
            // Dates are rendered with ConvertUtils.toEscape, the same escape pattern that
            // populateModel and the validators parse back with ESCAPE_DATE_PATTERN.
            setProperty("date", ConvertUtils.toEscape(aos.getDate()));
            setProperty("paybackStartDate", ConvertUtils.toEscape(aos.getPaybackStartDate()));
            setProperty("duration", String.valueOf(aos.getDuration()));
            setProperty("paused", (aos.isPaused() ? "true" : "false"));
            setProperty("resumeDate", ConvertUtils.toEscape(aos.getResumeDate()));
            setProperty("note", aos.getNote());
            setProperty("paymentsRemaining", String.valueOf(aos.getPaymentsRemaining()));
            setProperty("cashOutInPayroll", (aos.isCashOutInPayroll() ? "true" : "false"));
            setProperty("cashedOut", (aos.isCashedOut() ? "true" : "false"));
            setProperty("migrated", (aos.isMigrated() ? "true" : "false"));

            if (null != aos.getAmount())
            {
                setProperty("amountCurrencyCode", aos.getAmount().getCurrencyCode());
                // The amount is written without grouping separators and with two decimals; for
                // example 1250.5 becomes 1250.50, which the comma-stripping parsers read back
                // unchanged.
                setProperty("amount", aos.getAmount().amountAsString("###0.00"));
            }
            else 
            {
                setProperty("amountCurrencyCode", "");
                setProperty("amount", "");
            }

            constructApprovalFlags();
        }

        logger.debug("populateView(): end");
    }

    /**
     * Decides whether the advance's core fields may change. A null bean never may and an unsaved
     * one always may. A saved one may only before repayment starts and before any deduction
     * payment exists, and only when it is migrated or not partially approved.
     */
    private static boolean isEditable(AdvanceOnSalary aos)
    {
        if (aos == null)
        {
            logger.debug(">isEditable(): aos == null");

            return false;
        }

        if (!aos.isPersistent())
        {
            logger.debug(">isEditable(): aos.isPersistent()");

            return true;
        }

        if (aos.isPaymentStarted())
        {
            logger.debug(">isEditable(): aos.isPaybackDue()");

            return false;
        }

        if ((aos.getDeductionPayments() != null) && !aos.getDeductionPayments().isEmpty())
        {
            logger.debug(">isEditable(): aos.getDeductionPayments()");
            
            return false;
        }

        boolean editable = false;

        if (aos.isMigrated() || !aos.isPartiallyApproved())
        {
            editable = true;
        }

        return editable;
    }

    /**
     * @see biz.raldanix.web.forms.Viewbean#populateModel(javax.servlet.http.HttpServletRequest, org.apache.struts.action.ActionMessages)
     */
    @Override
	public void populateModel(HttpServletRequest request, ActionMessages errors)
      throws Exception
    {
        logger.debug(">populateModel(): begin...");

        AdvanceOnSalary aos = getBean();
        boolean doMigrated = false;

        // Core fields are copied only when isEditable allows it. Approvals, payments remaining and
        // the note are handled afterwards for every non-repayment submission.
        if (!cashPaybackForm && isEditable(aos))
        {
            logger.debug(">populateModel(): populating simple properties...");

            // populate the date 
            Object val = getProperty("date");

            // An unchanged date is not reassigned, while a blank field clears the date entirely.
            if ((val != null) && !isBlank(val.toString()))
            {
                Date dummyDate = ConvertUtils.getDate(val.toString(), ConvertUtils.ESCAPE_DATE_PATTERN);

                if (!dummyDate.equals(aos.getDate()))
                {
                    aos.setDate(dummyDate);
                }
            }
            else 
            {
                aos.setDate(null);
            }

            // Each of these helpers writes an audit trail entry when a saved advance's value
            // changes, in the form old-->new.
            fillPaybackStartDate(request);
            fillDuration(request);

            fillAmount(request);

            // migrateOld holds the submitted checkbox value, which is compared with the bean's
            // current migrated state.
            String migrateStr = (String) getProperty("migrated");

            if (!isBlank(migrateStr))
            {
                boolean migrateOld = ConvertUtils.toBoolean(getProperty("migrated"), false);

                // Unticking migrated reverts a migrated advance to not cashed out, with approval
                // back to pending.
                if (aos.isMigrated() && !migrateOld)
                {
                    aos.insertAuditTrail(request.getRemoteUser(), "audittrail.advance.migrated.undone");
                    aos.setMigrated(migrateOld);
                    aos.setCashedOut(false);
                    aos.setApprovalStatus(Approval.APPROVAL_PENDING);
                }
                else if (migrateOld && !aos.isMigrated() && !aos.isCashedOut())
                {
                    // Ticking migrated on an advance not yet cashed out treats it as already paid
                    // out: it becomes cashed out and accepted, payments remaining reset to the
                    // full duration and the balance to the full amount. For example, duration 6
                    // with 4 remaining is logged as 4-->6.
                    aos.setMigrated(migrateOld);
                    // doMigrated keeps the submitted paymentsRemaining below from overwriting the
                    // value set here.
                    doMigrated = true;
                    logger.debug(">populateModel(): adjusting payments remaining");
                    aos.insertAuditTrail(request.getRemoteUser(), "audittrail.advance.migrated");

                    if (aos.getDuration() != aos.getPaymentsRemaining())
                    {
                        aos.insertAuditTrail(request.getRemoteUser(), "audittrail.advance.paymentsRemaining",
                            aos.getPaymentsRemaining() + "-->" + aos.getDuration());
                    }

                    aos.setCashedOut(true);
                    aos.setPaymentsRemaining(aos.getDuration());
                    aos.setOutstandingBalance(aos.getAmount());
                    aos.setApprovalStatus(Approval.APPROVAL_ACCEPTED);
                }
            }
            else 
            {
                aos.setMigrated(false);
            }

            if (!isBlank((String) getProperty("cashOutInPayroll")))
            {
                aos.setCashOutInPayroll(ConvertUtils.toBoolean(getProperty("cashOutInPayroll"), false));
            }
            else 
            {
                aos.setCashOutInPayroll(false);
            }
        }

        if (!cashPaybackForm)
        {
            // Approval changes are applied on every non-repayment submission, even when isEditable
            // has locked the core fields.
            populateModelWithApprovals(request);

            if (!doMigrated)
            {
                // validatePaymentsRemaining rejects non-integers before this point; a parse
                // failure here leaves payRemaining at 0.
                String val_pmRemains = (String) getProperty("paymentsRemaining");

                if (!isBlank(val_pmRemains))
                {
                    // update paymentsRemaining if it is different...

                    int payRemaining = 0;

                    try
                    {
                        payRemaining = Integer.parseInt(val_pmRemains);
                    }
                    catch (NumberFormatException e)
                    {
                        logger.error("[inSys] Wrong format in the payments remaining", e);
                    }

                    // Only saved advances log the change, written as old-->new.
                    if (aos.isPersistent())
                    {
                        if (payRemaining != aos.getPaymentsRemaining())
                        {
                            aos.insertAuditTrail(request.getRemoteUser(), "audittrail.advance.paymentsRemaining",
                                aos.getPaymentsRemaining() + "-->" + payRemaining);
                        }
                    }

                    aos.setPaymentsRemaining(payRemaining);
                }
            }

            // populate the note property
            aos.setNote(stripBlanks((String) getProperty("note")));
        }
        else
        {
            // Repayment mode only posts the repayment; none of the advance's own form fields are
            // copied.
            processCashPaybackTrx(request);
        }

        logger.debug(">populateModel(): done");

    }

    /**
     * Audit values are escaped dates. escapeNull covers an advance that had no start date yet, so
     * the old-->new text is still produced.
     */
    private void fillPaybackStartDate(HttpServletRequest request)
    {
        AdvanceOnSalary aos = getBean();
        Object val = getProperty("paybackStartDate");

        if ((val != null) && !isBlank(val.toString()))
        {
            Date dummyDate = ConvertUtils.getDate(val.toString(), ConvertUtils.ESCAPE_DATE_PATTERN);

            if (!dummyDate.equals(aos.getPaybackStartDate()))
            {
                if (aos.isPersistent())
                {
                    aos.insertAuditTrail(request.getRemoteUser(), "audittrail.advance.reimbursementStartDate.modified",
                        ConvertUtils.escapeNull(ConvertUtils.toEscape(aos.getPaybackStartDate())) + "-->"
                            + ConvertUtils.escapeNull(ConvertUtils.toEscape(dummyDate)));
                }

                aos.setPaybackStartDate(dummyDate);
            }
        }
        else 
        {
            if (aos.isPersistent() && (aos.getPaybackStartDate() != null))
            {
                aos.insertAuditTrail(request.getRemoteUser(), "audittrail.advance.reimbursementStartDate.removed",
                    ConvertUtils.toEscape(aos.getPaybackStartDate()) + "-->");
            }

            aos.setPaybackStartDate(null);
        }
    }

    /**
     * A blank duration becomes 0, which is logged as old--> 0 for a saved advance that had a
     * non-zero duration.
     */
    private void fillDuration(HttpServletRequest request)
    {
        AdvanceOnSalary aos = getBean();
        Object val = getProperty("duration");

        if ((val != null) && !isBlank(val.toString()))
        {
            int dummyDuration = 0;

            try
            {
                // validateDuration already rejects non-integers; an unparsable value here would
                // leave 0.
                dummyDuration = Integer.parseInt(val.toString());
            }
            catch (NumberFormatException e)
            {
                logger.error("[inSys] Wrong format in the payback duration field", e);
            }

            if (aos.isPersistent())
            {
                if (dummyDuration != aos.getDuration())
                {
                    aos.insertAuditTrail(request.getRemoteUser(), "audittrail.advance.duration.modified",
                        aos.getDuration() + "-->" + dummyDuration);
                }
            }

            aos.setDuration(dummyDuration);
        }
        else 
        {
            if (aos.isPersistent() && (aos.getDuration() != 0))
            {
                aos.insertAuditTrail(request.getRemoteUser(), "audittrail.advance.duration.modified", aos.getDuration()
                    + "--> 0");
            }

            aos.setDuration(0);
        }
    }

    /**
     * Nothing changes unless both the amount and the currency are filled. Commas are stripped
     * first, so 1,250.00 parses as 1250.0.
     */
    private void fillAmount(HttpServletRequest request)
      throws Exception
    {
        AdvanceOnSalary aos = getBean();

        logger.debug(">fillAmount(): populating the amount...");

        if (!isBlank((String) getProperty("amount")) && !isBlank((String) getProperty("amountCurrencyCode")))
        {
            // Convert to amount
            String amtCurrency = getProperty("amountCurrencyCode").toString();

            try
            {
                double amt = Double.parseDouble(getProperty("amount").toString().replaceAll(",", ""));

                // An amount of exactly zero clears the bean's amount to null instead of storing a
                // zero Money.
                if (Double.compare(amt, 0) == 0)
                {
                    if (aos.isPersistent() && (null != aos.getAmount()) && !aos.getAmount().isZero())
                    {
                        aos.insertAuditTrail(request.getRemoteUser(), "audittrail.advance.amount.modified", aos
                            .getAmount().toString()
                            + "--> 0");
                    }

                    aos.setAmount(null);
                }
                else 
                {
                    // Money equality decides whether anything changed, so an identical
                    // resubmission writes no audit entry.
                    Money newAmount = new Money(amt, amtCurrency);

                    if (!newAmount.equals(aos.getAmount()))
                    {
                        if (aos.isPersistent())
                        {
                            aos.insertAuditTrail(request.getRemoteUser(), "audittrail.advance.amount.modified",
                                aos.getAmount().toString() + "-->" + newAmount.toString());
                        }

                        aos.setAmount(newAmount);
                    }
                }
            }
            catch (NumberFormatException e)
            {
                logger.error("Error converting the amount", e);

                // A parse failure becomes a checked Exception for populateModel's caller, unlike
                // the duration and count fields, which fall back to 0.
                throw new Exception("Error converting the amount", e);
            }
        }

    }

    /**
     * Accepts the employee field as a name followed by a numeric key in brackets. For a saved
     * advance, the bare current name, in any letter case, is also accepted and leaves the employee
     * unchanged. Format errors are added to errors rather than thrown.
     */
    private void fillEmployee(HttpServletRequest request, ActionMessages errors)
    {
        String payee = stripBlanks((String) getProperty("employee"));
        AdvanceOnSalary aos = getBean();

        if (isBlank(payee))
        {
            errors.add("property(employee)", new ActionMessage("error.required"));

            return;
        }
        else if (!aos.isPersistent() && !payee.matches("^.+\\[[0-9]+\\]$"))
        {
            errors.add("property(employee)", new ActionMessage("error.field.format"));

            return;
        }
        else if (aos.isPersistent() && !payee.equalsIgnoreCase(aos.getEmployee().getName())
                && !payee.matches("^.+\\[[0-9]+\\]$"))
        {
            errors.add("property(employee)", new ActionMessage("error.field.format"));

            return;
        }
        else if (aos.isPersistent() && payee.equalsIgnoreCase(aos.getEmployee().getName()))
        {
            return;
        }

        // Load the payee
        String payeeKey = payee.substring(payee.indexOf('[') + 1, payee.length() - 1);

        // The key is the text between the first '[' and the last character, so 'Name [42]' yields
        // 42.
        logger.debug("fillEmployee(): employee key " + payeeKey);

        try
        {
            Long key = Long.parseLong(payeeKey);

            // Choosing the employee already on the advance changes nothing and writes no audit
            // entry.
            if ((null != aos.getEmployee()) && key.equals(aos.getEmployee().getKey()))
            {
                // ok
                return;
            }

            Employee employee = (Employee) getDAO(Employee.class).load(key);

            if (aos.isPersistent())
            {
                // log changes
                StringBuilder message = new StringBuilder(256);

                // logChanges compares the new and old names into message; only a non-trivial
                // message is recorded.
                ViewUtils.logChanges(aos, employee.getName(), aos.getEmployee().getName(), null, message);

                if (message.length() > 1)
                {
                    aos.insertAuditTrail(request.getRemoteUser(), "audittrail.employee.changed", message.toString());
                }
            }

            aos.setEmployee(employee);
        }
        catch (NumberFormatException e)
        {
            // A key too large for a long shows up as an error on the employee field instead of an
            // exception.
            logger.error("Error converting the payee", e);
            Utils.toActionMessages(e, errors, "property(employee)");
        }
    }

    /**
     * Posts a cash repayment as a balanced pair of manual journal lines. The preferred debit
     * account is credited and the chosen account is debited by the same amount, on the same date,
     * note, journal page and department, in the validated time period.
     */
    public void processCashPaybackTrx(HttpServletRequest request)
      throws Exception
    {
        AdvanceOnSalary aos = getBean();

        logger.debug(">populateModel(): populating the payback amount...");

        Money cashMoney = null;

        if (!isBlank((String) getProperty("paybackAmount"))
                && !isBlank((String) getProperty("paybackAmountCurrency")))
        {
            // Convert to amount
            String paybackCurrency = getProperty("paybackAmountCurrency").toString();

            try
            {
                double amt = Double.parseDouble(getProperty("paybackAmount").toString().replaceAll(",", ""));

                cashMoney = new Money(amt, paybackCurrency);

                // A payment within one cent of the outstanding balance is snapped to the balance
                // exactly. For example, 999.995 against 1000.00 gives a remainder of -0.005 and is
                // replaced by 1000.00, so rounding leaves no tiny residue.
                double remainder = cashMoney.getAmount() - aos.getOutstandingBalance().getAmount();

                if ((remainder < 0.01) && (remainder > -0.01))
                {
                    cashMoney = new Money(aos.getOutstandingBalance());
                }

            }
            catch (NumberFormatException e)
            {
                logger.error("Error converting the amount", e);

                throw new Exception("Error converting the amount", e);
            }
        }

        Object val = getProperty("paybackDate");
        Date payday = null;

        if ((val != null) && !isBlank(val.toString()))
        {
            payday = ConvertUtils.getDate(val.toString(), ConvertUtils.ESCAPE_DATE_PATTERN);
        }

        String note = stripBlanks((String) getProperty("paybackNote"));

        // Create balancing account that will be credited
        logger.debug(">populateModel(): Creating balancing account");

        // prefDebitAccount, account and timePeriod are set by validateCashPaybackForm, so validate
        // must run on this instance before this method.
        AccountTrx balancingAcctTrx = new AccountTrx();

        balancingAcctTrx.setAccount(prefDebitAccount);
        balancingAcctTrx.setParentType(prefDebitAccount.getKeyType());
        balancingAcctTrx.credit(cashMoney);
        balancingAcctTrx.setTrx(AccountTrx.CREDIT);
        balancingAcctTrx.setTimePeriod(timePeriod);
        balancingAcctTrx.setTrxDate(payday);
        balancingAcctTrx.setTrxCode(AccountTrx.TRX_CODE_MANUAL);
        balancingAcctTrx.setNote(note);
        balancingAcctTrx.setJournalPage(stripBlanks(journalPage));
        balancingAcctTrx.setDepartment(aos.getEmployee().getDepartment());

        // Create the actual accounttrx that will be debited
        AccountTrx accountTrx = new AccountTrx();

        accountTrx.setAccount(account);
        accountTrx.setParentType(account.getKeyType());
        accountTrx.debit(cashMoney);
        accountTrx.setTrx(AccountTrx.DEBIT);
        accountTrx.setTimePeriod(timePeriod);
        accountTrx.setTrxDate(payday);
        accountTrx.setTrxCode(AccountTrx.TRX_CODE_MANUAL);
        accountTrx.setNote(note);
        accountTrx.setJournalPage(stripBlanks(journalPage));
        accountTrx.setDepartment(aos.getEmployee().getDepartment());

        aos.enterCashPayment(new AccountTrx[] { balancingAcctTrx, accountTrx }, request.getRemoteUser(), null);

        logger.debug(">populateModel(): Creating companion task");

        // Creation tasks for both journal lines are queued on a CompanionTaskManager attached to
        // the advance, instead of saving the lines directly here.
        CompanionTaskManager ctm = new CompanionTaskManager();

        ctm.insertCreateTask(balancingAcctTrx);
        ctm.insertCreateTask(accountTrx);

        // store the manager
        aos.setCompanionTaskManager(ctm);

        // The cash amount is also recorded on the advance as a deduction payment that has no
        // payment object attached.
        aos.insertDeductionPayment(null, cashMoney);
    }

    public void populateModelWithApprovals(HttpServletRequest request)
      throws Exception
    {
        AdvanceOnSalary aos = getBean();

        logger.debug("populateModelWithApprovals(): entering...");

        Collection approvals = aos.getApprovals();
        String remoteUser = request.getRemoteUser();

        // copy value so we can check for state change
        boolean wasApproved = aos.isApproved();

        // Flags pair with approvals by position, so nothing changes unless the number of flags
        // equals the number of approvals.
        if ((null != approvals) && (approvals.size() == approvalFlags.length))
        {
            logger.debug(">populateModelWithApprovals(): Processing approvals for user: " + remoteUser);

            int ii = 0;

            for (Iterator it = approvals.iterator(); it.hasNext();)
            {
                Approval item = (Approval) it.next();

                // Unticking removes an approval only if the current user gave it; approvals given
                // by others stay. Ticking an unapproved entry approves it as the current user,
                // dated now.
                if (!approvalFlags[ii] && item.isApproved() && item.getApprovedBy().getName().equals(remoteUser))
                {
                    // remove approval
                    item.unapprove();
                }
                else if (approvalFlags[ii] && !item.isApproved())
                {
                    // set approval
                    item.setDate(Calendar.getInstance().getTime());
                    item.setApprovedByName(remoteUser);
                    item.approve();
                }

                ii++;
            }

            // The overall approval status is recomputed from the individual approvals.
            aos.updateApprovalStatus();
        }

        // Audit entries are written only when the overall approved state changes, compared with
        // the value copied before the loop.
        if (wasApproved && !aos.isApproved())
        {
            // removed
            logger.debug("populateModelWithApprovals(): 1");
            aos.insertAuditTrail(remoteUser, AuditTrailMessages.APPROVAL_REMOVED);
        }
        else if (!wasApproved && aos.isApproved())
        {
            // advance has now been completely approved
            logger.debug("populateModelWithApprovals(): 2");
            aos.insertAuditTrail(remoteUser, AuditTrailMessages.APPROVAL_COMPLETED);
        }

        logger.debug("populateModelWithApprovals(): 3");

        // Pause and resume date can change only when the advance was approved both before and
        // after this submission, so a just-approved advance must be saved once before it can be
        // paused.
        if (wasApproved && aos.isApproved())
        {
            logger.debug("populateModelWithApprovals(): 4");

            // these can only be modified if approved
            boolean wasPaused = aos.isPaused();

            // A missing paused value counts as false, which reset has also set before the form was
            // filled.
            aos.setPaused(ConvertUtils.toBoolean(getProperty("paused"), false));

            String resumeDate = (String) getProperty("resumeDate");

            if (!isBlank(resumeDate))
            {
                Date dummyDate = ConvertUtils.getDate(resumeDate, ConvertUtils.ESCAPE_DATE_PATTERN);

                logger.debug("populateModelWithApprovals(): 5 - resume date=" + resumeDate);

                if (!dummyDate.equals(aos.getResumeDate()))
                {
                    if (aos.isPersistent())
                    {
                        aos.insertAuditTrail(remoteUser, "audittrail.advance.resumeDate",
                            ConvertUtils.escapeNull(ConvertUtils.toEscape(aos.getResumeDate())) + "-->" + resumeDate);
                    }

                    aos.setResumeDate(dummyDate);
                }
            }
            else 
            {
                if (aos.isPersistent() && (aos.getResumeDate() != null))
                {
                    aos.insertAuditTrail(remoteUser, "audittrail.advance.resumeDate",
                        ConvertUtils.escapeNull(ConvertUtils.toEscape(aos.getResumeDate())) + "-->");
                }

                aos.setResumeDate(null);
            }

            if (!wasPaused && aos.isPaused())
            {
                logger.debug("populateModelWithApprovals(): 6 - paused");
                aos.insertAuditTrail(remoteUser, "audittrail.payment.advanceOnSalary.paused");
            }
            else if (wasPaused && !aos.isPaused())
            {
                logger.debug("populateModelWithApprovals(): 7 - resumed");
                aos.insertAuditTrail(remoteUser, "audittrail.payment.advanceOnSalary.resumed");
            }

        }

        logger.debug("populateModelWithApprovals(): end");
    }

    /**
     * @see biz.raldanix.web.forms.Viewbean#validate(org.apache.struts.action.ActionMapping,
     *      javax.servlet.http.HttpServletRequest)
     */
    @Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
    {
        // A reimbursed advance gets no checks and an empty error list. A locked advance is only
        // checked for pause and payments remaining. An editable one goes through the full chain,
        // which returns at several stages so later checks never see values that earlier ones
        // rejected.
        ActionErrors errors = new ActionErrors();
        AdvanceOnSalary aos = getBean();

        if (cashPaybackForm)
        {
            validateCashPaybackForm(errors, aos);

            return errors;
        }
        else 
        {
            if (!aos.isReimbursed())
            {
                if (!aos.isReimbursed() && !isEditable(aos))
                {
                    // minimal checking
                    validatePause(errors);
                    validatePaymentsRemaining(errors);

                    return errors;
                }
                else 
                {
                    logger.debug("validate: calling validatePause");
                    validatePause(errors);

                    if (!errors.isEmpty())
                    {
                        // just report the pause and resume date errors
                        return errors;
                    }
                }

                // Returns 0 after adding an error when the duration is missing or not an integer.
                int duration = validateDuration(errors);

                if (aos.isPersistent())
                {
                    validatePaymentsRemaining(errors);
                }

                if (!isEditable(aos))
                {
                    // minimal checking
                    logger.debug("validate: end");

                    return errors;
                }

                //
                // validate employee
                //

                logger.debug("validate: 0");

                // fillEmployee both validates and assigns the employee, so the bean changes during
                // validation.
                fillEmployee(request, errors);

                if (!errors.isEmpty())
                {
                    // an error reloading or assigning the employee
                    return errors;
                }

                Employee employee = aos.getEmployee();

                logger.debug("validate: 2");

                // check on startDate
                Date startDate = validateDates(errors)[1]; // element 0 is the aos date, element 1 is the
                                                           			// payback start date

                //
                // validate currency
                //

                // amount
                Money amount = validateAmount(errors, employee);

                // Date errors also stop here because errors already holds them. From this point
                // on, duration is at least 1, since any duration error would have returned.
                if (!errors.isEmpty())
                {
                    // an error validating amount field
                    return errors;
                }

                // we'll need these 
                Frequency freq = null;
                PreferenceSet pset = null;
                

                try
                {
                    //
                    // get the preferences
                    //

                    pset = ViewUtils.getPreferenceSet("preference.title.payroll", true);

                    logger.debug("validate: pset size: "+pset.getPreferencesSize());
                    
                }
                catch (IsManException e)
                {
                    // A missing payroll preference set becomes an error, which skips every
                    // preference-based check below.
                    Utils.toActionMessages(e, errors);
                }

                logger.debug("validate: 5");

                //
                // validate maximum threshold amount
                //  

                double maxPercentage = 0.35d; // default maximum percentage


                if (errors.isEmpty())
                {
                    // The 0.35 default applies only if this call is skipped. Once called, the
                    // configured percentage replaces it, or 0.0 if it cannot be read.
                    maxPercentage = validateMaxThreshold(errors, pset);
                }

                //
                // validate frequency
                //

                if (errors.isEmpty())
                {
                    freq = validateFrequency(errors, pset, employee);
                }

                //
                // validate multiple cash advances
                //  

                boolean multipleAllowed = false;

                if (errors.isEmpty())
                {
                    multipleAllowed = validateMultiple(errors, pset);
                }

                //
                // validate max duration
                //  

                int maxDuration = 0;
                
                // With the override set, maxDuration stays 0, and that 0 appears in the duration
                // error message below.
                if (errors.isEmpty() && !overrideMaxDuration)
                {
                    maxDuration = validateMaxDuration(errors, pset, duration);
                }

                //
                // Now this is a test to see if we can proceed with
                // the cash advance (so retrieve the net pay...)
                //

                if (errors.isEmpty())
                {
                    logger.debug("validate: 6");

                    // portion is one installment, the amount divided by the duration; for example,
                    // 60000 over 3 gives 20000 per pay.
                    Money portion = new Money(amount);
                    
                    portion.divideBy(duration);

                    Money net = getEmployeeNet(employee, duration, startDate, freq, pset, errors);

                    if (null == net)
                    {
                        errors.add("formError", new ActionMessage("error.employee.net"));
                    }
                    else
                    {
                        // A single installment must leave 100 of net pay; for example, a net of
                        // 50000 allows at most 49900.
                        if (duration == 1)
                        {
                            //
                            // special case
                            // - a margin of 100 must remain on the net
                            //

                            net.subtract(100.d);
                            
                            if (portion.greaterThan(net))
                            {
                                errors.add("property(amount)error", new ActionMessage(
                                        "Le montant du remboursement ne peut pas être plus grand que " + net.toString() + ".", false));
                            }
                        }
                        else
                        {
                            // Otherwise each installment may take at most maxPercentage of net;
                            // for example, a net of 80000 at 0.35 allows 28000, so a 20000
                            // installment passes.
                            net.multiplyBy(maxPercentage);                    

                            if (portion.greaterThan(net))
                            {
                                // The same message is attached to both the duration and the amount
                                // fields, followed by a second amount message stating the
                                // percentage.
                                errors.add("property(duration)", new ActionMessage(
                                        "error.employee.loan.duration",
                                        portion.toString(),
                                        String.valueOf(maxDuration)));
                                
                                errors.add("property(amount)error", new ActionMessage(
                                        "error.employee.loan.duration",
                                        portion.toString(),
                                        String.valueOf(maxDuration)));
    
                                errors.add("property(amount)error", new ActionMessage(
                                        "Le montant du remboursement ne peut pas être plus grand que "
                                        + ViewUtils.percentString((float)maxPercentage) + " du montant net.", false));
                            }
                        }

                    }
                }


                //
                // validate multiple cash advances
                //  

                if (errors.isEmpty())
                {
                    logger.debug("validate: 7");

                    validateMultipleAdvances(errors, employee, overrideMultipleAdvances, multipleAllowed);
                }

                logger.debug("validate: end");

                return errors;
            }

            return errors;
        }

    }

    /**
     * Only new advances are checked, and only when neither the override nor the multiple-advances
     * preference allows another; a saved advance is never blocked here.
     */
    private void validateMultipleAdvances(ActionMessages errors, Employee employee, boolean override, boolean mulitple)
    {
        if (!override && !mulitple)
        {
            AdvanceOnSalary aos = getBean();
            
            if (!aos.isPersistent())
            {
                DAOProxy proxy = getDAO();

                proxy.setJbClass(AdvanceOnSalary.class);

                // The named SQL query returns the employee's outstanding total. Any row at all
                // counts as an existing loan, and its first value, read as a Double, is shown in
                // the message.
                Collection result = proxy.getObjects("query_advance_outstanding_total_sql", new Object[] { employee
                                                   .getKey() }, new String[] { "long" });

                if ((null != result) && !result.isEmpty())
                {
                    // there is a loan outstanding still
                    Double dd = (Double) result.toArray()[0];

                    errors.add("property(employee)", new ActionMessage("error.employee.hasLoan", employee
                                   .getName(), dd.toString()));
                }
            }
        }
    }

    /**
     * validations of payment options page
     */
    public ActionMessages validatePaymentOptions(ActionMapping mapping, HttpServletRequest request)
    {
        // Payment generation is refused for advances cashed out in payroll, already cashed out, or
        // not fully approved. Only the first applicable reason is reported, and the other checks
        // then wait.
        ActionMessages errors = new ActionMessages();
        AdvanceOnSalary aos = getBean();

        //        
        // first check 
        //        
        if (aos.isCashOutInPayroll())
        {
            errors.add("formError", new ActionMessage("error.advanceOnSalary.cashOutInPayroll"));
        }
        else if (aos.isCashedOut())
        {
            errors.add("formError", new ActionMessage("error.advanceOnSalary.cashedOut"));
        }
        else if (!aos.isApproved())
        {
            errors.add("formError", new ActionMessage("error.isman.advanceOnSalary.notApproved"));
        }

        if (errors.isEmpty())
        {
            //
            // validate the rest of the populated properties, like auxAccount and timePeriod
            //

            //
            // validate auxiliary account
            //
            Account aux = null;
            
            // The aux account and the period are looked up in the lists cached by getAuxAccounts
            // and getTimePeriods, so an empty cache reports them as required.
            if ((null != auxAccountKey) && (null != auxAccounts) && !auxAccounts.isEmpty())
            {
                aux = (Account)Utils.retrieveDatabean(auxAccounts, auxAccountKey);
            }

            logger.debug("validateAuxAccount");

            if (aux == null)
            {
                logger.debug("validate: auxAccountKey");
                errors.add("auxAccountKey", new ActionMessage("error.required"));
            }

            // validate timePeriod
            TimePeriod timePeriod = null;
            
            if ((null != timePeriodKey) && (null != timePeriods) && !timePeriods.isEmpty())
            {
                timePeriod = (TimePeriod)Utils.retrieveDatabean(timePeriods, timePeriodKey);
            }

            logger.debug("validateTimePeriod");

            if (timePeriod == null)
            {
                logger.debug("validate: timePeriodKey");
                errors.add("timePeriodKey", new ActionMessage("error.required"));
            }

            // The resolved period, possibly null, is kept in the field for later steps on this
            // form.
            this.timePeriod = timePeriod;

            // validate journalPage
            if (isBlank(journalPage))
            {
                // The journal page is required here, whereas the repayment form accepts a blank
                // one.
                errors.add("journalPage", new ActionMessage("error.required"));
            }
            else if (!journalPage.matches("[0-9]{1,3}\\-[0-9]{2}"))
            {
                errors.add("journalPage", new ActionMessage("error.journalPage.format"));
            }
        }

        return errors;
    }

    /**
     * Only a submitted paused value of true is checked, and it then needs a parseable resume date.
     * The not-in-the-past rule applies only when pausing an advance that is not already paused, so
     * an existing pause keeps an older resume date.
     */
    private void validatePause(ActionMessages errors)
    {
        if ((getProperty("paused") != null) && !isBlank((String) getProperty("paused")))
        {
            AdvanceOnSalary aos = getBean();

            if (ConvertUtils.toBoolean(getProperty("paused"), false) == true)
            {
                if ((getProperty("resumeDate") == null) || isBlank((String) getProperty("resumeDate")))
                {
                    errors.add("property(resumeDate)", new ActionMessage("error.required"));
                }
                else
                {
                    Date resume = ConvertUtils.getDate((String) getProperty("resumeDate"),
                            ConvertUtils.ESCAPE_DATE_PATTERN);

                    if (resume == null)
                    {
                        errors.add("property(resumeDate)", new ActionMessage("error.date.format"));
                    }
                    else if (!aos.isPaused()) // not checking if paused is already true
                    {
                        // check it
                        if (ConvertUtils.dateBeforeCurrent(resume))
                        {
                            errors.add("property(resumeDate)", new ActionMessage("error.date.passed"));
                        }
                    }
                }
            }
        }
    }

    private Date[] validateDates(ActionMessages errors)
    {
        // check the migrated property
        boolean wasMigrated = false;

        if ((getProperty("migrated") != null) && !isBlank((String) getProperty("migrated")))
        {
            wasMigrated = ConvertUtils.toBoolean(getProperty("migrated"), false);
        }

        // Formatting now and parsing it back with the date pattern drops the time of day, so a
        // date equal to today does not count as before today.
        String timestamp = ConvertUtils.toEscape(Calendar.getInstance().getTime());
        Date today = ConvertUtils.getDate(timestamp, ConvertUtils.ESCAPE_DATE_PATTERN);
        Date date = null;

        // A blank advance date defaults to today and is written back into the form.
        if (isBlank((String) getProperty("date")))
        {
            // add the default date
            date = (Date) today.clone();
            setProperty("date", timestamp);
        }
        else
        {
            date = ConvertUtils.getDate((String) getProperty("date"), ConvertUtils.ESCAPE_DATE_PATTERN);

            if (null == date)
            {
                errors.add("property(date)", new ActionMessage("error.date.format"));
            }
        }

        Date startDate = null;

        // The pattern checks only the year-month-day shape, with a four-digit year starting 1 or
        // 2; getDate then catches impossible dates that the pattern lets through.
        if (isBlank((String) getProperty("paybackStartDate")))
        {
            errors.add("property(paybackStartDate)", new ActionMessage("error.required"));
        }
        else if (!((String) getProperty("paybackStartDate")).matches(
                "^([12][0-9]{3})\\-(0?[0-9]|1?[0-2])\\-(31|[123]0|[012]?[1-9])$"))
        {
            errors.add("property(paybackStartDate)", new ActionMessage("error.date.format"));
        }
        else
        {
            // this could still be a bogus date...
            startDate = ConvertUtils.getDate((String) getProperty("paybackStartDate"),
                    ConvertUtils.ESCAPE_DATE_PATTERN);

            if (startDate == null)
            {
                errors.add("property(paybackStartDate)", new ActionMessage("error.date.format"));
            }
        }

        // Migrated advances skip these rules. Only the first failing rule is reported: start date
        // in the past, then advance date in the past, then start date before the advance date.
        if (!wasMigrated && (startDate != null) && startDate.before(today))
        {
            errors.add("property(paybackStartDate)", new ActionMessage("error.date.passed"));
        }
        else if (!wasMigrated && (date != null) && date.before(today))
        {
            errors.add("property(date)", new ActionMessage("error.date.passed"));
        }
        else if (!wasMigrated && (date != null) && (startDate != null) && startDate.before(date))
        {
            errors.add("property(paybackStartDate)", new ActionMessage("error.date.early", getProperty("date")));
        }

        // Element 0 may be null after a format error; element 1 is null whenever the start date is
        // missing or invalid.
        return new Date[] { date, startDate };
    }

    /**
     * Zero and negative values give error.number.negative, and the parsed value is still returned
     * to the caller.
     */
    private int validateDuration(ActionMessages errors)
    {
        int duration = 0;

        if (isBlank((String) getProperty("duration")))
        {
            errors.add("property(duration)", new ActionMessage("error.required"));
        }
        else
        {
            try
            {
                duration = Integer.parseInt((String) getProperty("duration"));

                if (duration < 1)
                {
                    errors.add("property(duration)", new ActionMessage("error.number.negative"));
                }
            }
            catch (NumberFormatException e)
            {
                logger.debug("Format error in duration", e);
                errors.add("property(duration)", new ActionMessage("error.number.integerFormat"));
            }
        }

        return duration;
    }

    /**
     * A blank count is allowed and returns 0. Negatives are rejected, while 0 itself is accepted.
     */
    private int validatePaymentsRemaining(ActionMessages errors)
    {
        String tempValue;
        int payRemaining = 0;

        tempValue = (String) getProperty("paymentsRemaining");

        if (!isBlank(tempValue))
        {
            try
            {
                payRemaining = Integer.parseInt(tempValue);

                if (payRemaining < 0)
                {
                    errors.add("property(paymentsRemaining)", new ActionMessage("error.number.negative"));
                }
            }
            catch (NumberFormatException e)
            {
                logger.debug("Format error in paymentsRemaining", e);
                errors.add("property(paymentsRemaining)", new ActionMessage("error.number.integerFormat"));
            }
        }

        return payRemaining;
    }

    /**
     * The amount must parse and be at least 1, the currency must be a valid code, and it must
     * equal the employee's salary currency; a missing salary is reported on the employee field.
     * The returned Money may carry a null currency when validation failed, so callers check errors
     * first.
     */
    private Money validateAmount(ActionMessages errors, Employee employee)
    {
        // Make sure they're valid
        double dAmount = 0.d;
        Currency currCurrency = null;

        if (!isBlank((String) getProperty("amount")))
        {
            dAmount = validateAmountProperty(errors, "amount");

            logger.debug("validateAmount(): validate: 3");

            currCurrency = validateCurrencyProperty(errors, "amountCurrencyCode", true);
        }

        if (errors.isEmpty() && (currCurrency != null))
        {

            // Make sure there is a salary to back up what
            // the cashadvance is supposed to do
            if ((employee.getSalary() != null) && (employee.getSalary().getValue() != null))
            {
                if (!currCurrency.equals(employee.getSalary().getValue().getCurrency()))
                {
                    // currency has to match
                    errors.add("property(amountCurrencyCode)error", new ActionMessage("error.employee.salary.currency"));
                }
            }
            else 
            {
                errors.add("property(employee)", new ActionMessage("error.employee.salary.missing", employee
                    .getName()));
            }
        }
        else 
        {
            // A blank amount skips currency parsing entirely, so it is reported here as a missing
            // currency.
            if (currCurrency == null)
            {
                errors.add("property(amountCurrencyCode)error", new ActionMessage("error.required"));
            }
        }

        return new Money(dAmount, currCurrency);
    }

    /**
     * Reads the fraction of net pay one installment may take, using a preference key name taken
     * from static resources. Any failure adds an error and returns 0.0.
     */
    private static double validateMaxThreshold(ActionMessages errors, PreferenceSet pset)
    {
        double maxPercentage = 0.0d;

        String key_split = ViewUtils.getStaticValue("preference.key.payroll.cashAdvance.maxPercentage");

        if (isBlank(key_split))
        {
            errors.add("formError", new ActionMessage("error.resources.key",
                    "preference.key.payroll.cashAdvance.maxPercentage"));
        }
        else if (!pset.hasPreference(key_split))
        {
            errors.add("formError", new ActionMessage("error.preferences.key.notFound", pset.getTitle(), key_split));
        }
        else
        {
            try
            {
                maxPercentage = pset.getDoubleValue(key_split);
            }
            catch (IsManTypeConversionException e)
            {
                logger.error("TypeConversionError", e);
                errors.add("formError", new ActionMessage("error.preferences.type-conversion"));
            }
            catch (Exception e)
            {
                logger.error("Error getting preference values", e);
                errors.add("formError", new ActionMessage("error.preferences.type-conversion"));
            }
        }

        return maxPercentage;
    }

    /**
     * Departments in the province are treated as paid monthly without consulting the preference;
     * everyone else uses the configured payroll frequency.
     */
    private static Frequency validateFrequency(ActionMessages errors, PreferenceSet pset, Employee employee)
    {
       if (employee.getDepartment().isInProvince())
       {
           // the province is paid once a month
           return Frequency.getInstanceMonthly();
       }
        
       Frequency freq = null;

        String key_split = ViewUtils.getStaticValue("preference.key.payroll.frequency");

        if (isBlank(key_split))
        {
            errors.add("formError", new ActionMessage("error.resources.key", "preference.key.payroll.frequency"));
        }
        else if (!pset.hasPreference(key_split))
        {
            errors.add("formError", new ActionMessage("error.preferences.key.notFound", pset.getTitle(), key_split));
        }
        else
        {
            try
            {
                freq = pset.getFrequencyValue(key_split);
            }
            catch (IsManTypeConversionException e)
            {
                logger.error("TypeConversionError", e);
                errors.add("formError", new ActionMessage("error.preferences.type-conversion"));
            }
            catch (Exception e)
            {
                logger.error("Error getting preference values", e);
                errors.add("formError", new ActionMessage("error.preferences.type-conversion"));
            }
        }

        return freq;
    }

    /**
     * Reads whether an employee may hold several advances at once; returns false, along with an
     * error, on any failure.
     */
    private static boolean validateMultiple(ActionMessages errors, PreferenceSet pset)
    {
        boolean multipleAllowed = false;

        String key_split = ViewUtils.getStaticValue("preference.key.payroll.cashAdvance.multipleAllowed");

        if (isBlank(key_split))
        {
            errors.add("formError", new ActionMessage("error.resources.key", "preference.key.payroll.cashAdvance.multipleAllowed"));
        }
        else if (!pset.hasPreference(key_split))
        {
            errors.add("formError", new ActionMessage("error.preferences.key.notFound", pset.getTitle(), key_split));
        }
        else
        {
            try
            {
                multipleAllowed = pset.getBooleanValue(key_split);
            }
            catch (IsManTypeConversionException e)
            {
                logger.error("TypeConversionError", e);
                errors.add("formError", new ActionMessage("error.preferences.type-conversion"));
            }
            catch (Exception e)
            {
                logger.error("Error getting preference values", e);
                errors.add("formError", new ActionMessage("error.preferences.type-conversion"));
            }
        }

        return multipleAllowed;
    }

    /**
     * Reads the maximum number of installments and flags a desired duration above it; for example,
     * a maximum of 6 rejects 8.
     */
    private static int validateMaxDuration(ActionMessages errors, PreferenceSet pset, int desiredDuration)
    {
        int maxDuration = 0;

        String key_split = ViewUtils.getStaticValue("preference.key.payroll.cashAdvance.maxDuration");

        if (isBlank(key_split))
        {
            errors.add("formError", new ActionMessage("error.resources.key", "preference.key.payroll.cashAdvance.maxDuration"));
        }
        else if (!pset.hasPreference(key_split))
        {
            errors.add("formError", new ActionMessage("error.preferences.key.notFound", pset.getTitle(), key_split));
        }
        else
        {
            try
            {
                maxDuration = pset.getInteger(key_split);
            }
            catch (IsManTypeConversionException e)
            {
                logger.error("TypeConversionError", e);
                errors.add("formError", new ActionMessage("error.preferences.type-conversion"));
            }
            catch (Exception e)
            {
                logger.error("Error getting preference values", e);
                errors.add("formError", new ActionMessage("error.preferences.type-conversion"));
            }
            
            if (desiredDuration > maxDuration)
            {
                // desired duration exceeds the configured maximum
                errors.add("property(duration)", new ActionMessage("error.cashAdvance.maxDuration", String.valueOf(maxDuration)));
            }
        }

        return maxDuration;
    }

    /**
     * Estimates one pay's net. The salary is converted to a per-pay gross for freq, and a
     * throwaway Payment computes the standard deductions for the employee's type. Existing
     * advances, external loans and sanctions are then estimated onto it and net is recalculated.
     * Salary problems produce an error and a null result.
     */
    private Money getEmployeeNet(Employee employee, int duration, Date startDate, Frequency freq, PreferenceSet pset,
                                  ActionMessages errors)
    {
        logger.debug("getEmployeeNet: begin...");

        Money net = null;

        // a new instance every time
        DeductionCalculator deductonCalculator = PayrollHelper.TAX_CALC.replica();

        if (employee.getSalary() == null)
        {
            errors.add("formError", new ActionMessage("error.employee.salary.missing", employee.getName()));
        }
        else if (employee.getSalary().getValue().getAmount() < 1)
        {
            errors.add("formError", new ActionMessage("error.employee.salary.missing", employee.getName()));
        }
        else 
        {
            logger.debug("getEmplyeeNet: 1.1 Frequency=" + ((null == freq) ? "null" : freq.toString()));

            // convert the salary to the per-paycheque amount
            net = CalculatorUtils.convert(employee.getSalary(), freq);

            logger.debug("getEmplyeeNet: 1.2 net Amount=" + ((null == net) ? "null" : net.toString()));

            logger.debug("getEmplyeeNet: 1.5");

            Payment dummyPayment = new Payment();

            dummyPayment.setPayee(employee);
            dummyPayment.setPayeeName(employee.getName());
            dummyPayment.setGrossAmount(net);

            try
            {
                logger.debug("getEmplyeeNet: 2");

                DAOProxy proxy = this.getDAO();

                // load from preferences
                List deductionType = null;
                // An employee of none of these types leaves type null when it is passed to
                // getDeductionObligations.
                PaymentInfo.Type type = null;

                if (employee.isTypeFulltime())
                {
                    type = PaymentInfo.Type.PayrollFulltime;
                }
                else if (employee.isTypeConsultant())
                {
                    type = PaymentInfo.Type.PayrollConsultant;
                }
                else if (employee.isTypeContract())
                {
                    type = PaymentInfo.Type.PayrollContract;
                }
                else if (employee.isTypeIntern())
                {
                    type = PaymentInfo.Type.PayrollIntern;
                }
                else if (employee.isTypeTemporary())
                {
                    type = PaymentInfo.Type.PayrollTemporary;
                }

                deductionType = PayrollHelper.getDeductionObligations(type, pset);

                logger.debug("getEmplyeeNet: 3");

                // the Subvention is kept only for a single payback in the second half of the month
                if ((duration != 1) || !isInSecondPeriod(startDate))
                {
                    // Subvention stays only for a single installment starting after the 15th; for
                    // example, duration 1 starting on the 20th keeps it, while duration 2 removes
                    // it.
                    if (deductionType != null)
                    {
                        logger.debug("--- This period is not the last period of the month");
                        deductionType.remove("Subvention");
                    }
                }

                // A failed net calculation drops the dummy payment; net then keeps the converted
                // gross computed above.
                if (!dummyPayment.calculateNet(employee.getSalary(), 1.f, deductonCalculator,
                        deductionType, freq))
                {
                    logger.debug("A valid net payment amount could not be calculated for " + employee.getName());

                    dummyPayment = null;
                }
                else
                {
                    logger.debug("getEmplyeeNet: 3.1");

                    // Estimating the employee's other advances, loans and sanctions makes the net
                    // reflect what a real pay would leave before this advance.
                    PayrollHelper.estimateCashAdvance(dummyPayment, null, proxy, true);
                    PayrollHelper.estimateExternalLoan(dummyPayment, null, proxy, true);
                    PayrollHelper.estimateSanction(dummyPayment, startDate);

                    // calc again to get the right net after deducting cash advance
                    dummyPayment.recalculateNet(employee.getSalary(), 1.f, deductonCalculator,
                            deductionType, freq, 0, 0.f);

                    net = dummyPayment.getNetAmount().replica();

                    if (this.getBean().isCashedOut())
                    {
                        // this means that we have applied this cash advance to the net, prior to the net's calculation
                        // an attempt to remove it will be made here
                        net.add(this.getBean().getEstimatedDeductionAmount());
                    }

                }

                logger.debug("getEmplyeeNet: 4");

                if (net == null)
                {
                    logger.error("-- [inSys]Problems calculating the amount after the cash advance");

                    errors.add("formError", new ActionMessage(
                            "[inSys]Problems calculating the amount after the cash advance", false));
                }
                else if (!net.isPositiveNonZero())
                {
                    // A zero or negative net is reported as an error but still returned, so the
                    // caller's comparison also runs.
                    logger.error("-- [inSys]Calculated net amount should not be less than zero --");

                    errors.add("formError", new ActionMessage("[inSys]Net after deductions will be " + net
                            + ".  Calculated net amount should not be less than zero", false));

                }

                // The deduction breakdown is logged only at debug level; each entry is an array
                // holding a name and an amount.
                if (logger.isDebugEnabled())
                {
                    List moneys = null;
                    
                    if ((null != dummyPayment) && (null != dummyPayment.getDeduction()))
                    {
                        moneys = dummyPayment.getDeduction().getMoneys();
                    }

                    if ((null != moneys) && !moneys.isEmpty())
                    {
                        Object[] moneyItem;

                        for (Iterator it = moneys.iterator(); it.hasNext();)
                        {
                            moneyItem = (Object[]) it.next();

                            logger.debug("--: ".concat(moneyItem[0].toString()).concat("=").concat(
                                    moneyItem[1].toString()));
                        }
                    }
                }

                logger.debug("--> Net PAY: " + ((net != null) ? net.toString() : "null"));
            }
            catch (IsManTypeConversionException e)
            {
                logger.debug("getEmployeeNet(): TYPE CONVERSION ERROR", e);
                Utils.toActionMessages(e, errors);
            }
            catch (IsManException e)
            {
                logger.debug("getEmployeeNet(): ERRORS FOUND", e);
                Utils.toActionMessages(e, errors);
            }
        }

        logger.debug("getEmplyeeNet: end");

        return net;
    }

    /**
     * @param startDate
     * @return true if the date falls after the 15th of the month
     */
    private static boolean isInSecondPeriod(Date startDate)
    {
        // Uses the default calendar of the running system. Day 16 returns true, and day 15 itself
        // still counts as the first period.
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(startDate);

        return (calendar.get(Calendar.DAY_OF_MONTH) > 15);
    }

    /**
     * Checks the repayment amount and currency, date, time period, both accounts and optional
     * journal page, and reports all their errors together. Along the way it resolves timePeriod,
     * account and prefDebitAccount for processCashPaybackTrx.
     */
    private void validateCashPaybackForm(ActionMessages errors, AdvanceOnSalary aos)
    {
        logger.debug("validateCashPaybackForm(): begin...");

        // validate amount

        if (isBlank((String) getProperty("paybackAmount")))
        {
            errors.add("property(paybackAmount)error", new ActionMessage("error.required"));
        }
        else if (isBlank((String) getProperty("paybackAmountCurrency")))
        {
            errors.add("property(paybackAmountCurrency)error", new ActionMessage("error.required"));
        }
        else
        {
            // Amount and currency are parsed only when both are filled. The parsed values are
            // discarded here and read again in processCashPaybackTrx.
            validateAmountProperty(errors, "paybackAmount");
            logger.debug("validateCashPaybackForm: 3");
            validateCurrencyProperty(errors, "paybackAmountCurrency", true);
        }

        // validate payback date
        validatePaybackDate(errors, aos);

        //
        // validate time period
        //
        validateTimePeriod(errors);
        
        DAOProxy proxy = this.getDAO();
        
        // The proxy is set to GLAccount so that both account fetches below load ledger accounts.
        proxy.setJbClass(GLAccount.class);
        
        //
        // validate account (source of cash)
        //
        validateCashPaybackAccounts(errors, proxy);

        //
        // validate journal page
        //
        if (!isBlank(journalPage))
        {
            // A blank journal page is allowed on this form; only a filled one is format-checked.
            if (!journalPage.matches("[0-9]{1,3}\\-[0-9]{2}"))
            {
                errors.add("journalPage", new ActionMessage("error.journalPage.format"));
            }
        }

        logger.debug("validateCashPaybackForm(): end");
    }

    /**
     * The repayment date must lie between the advance date and today, both inclusive; a date after
     * today gives error.date.future.
     */
    private void validatePaybackDate(ActionMessages errors, AdvanceOnSalary aos)
    {
        Date payday = null;

        if (isBlank((String) getProperty("paybackDate")))
        {
            errors.add("property(paybackDate)", new ActionMessage("error.required"));
        }
        else if (!((String) getProperty("paybackDate")).matches(
                "^([12][0-9]{3})\\-(0?[0-9]|1?[0-2])\\-(31|[123]0|[012]?[1-9])$"))
        {
            errors.add("property(paybackDate)", new ActionMessage("error.date.format"));
        }
        else
        {
            // this could still be a bogus date...
            payday = ConvertUtils.getDate((String) getProperty("paybackDate"),
                    ConvertUtils.ESCAPE_DATE_PATTERN);

            if (payday == null)
            {
                errors.add("property(paybackDate)", new ActionMessage("error.date.format"));
            }
        }

        String timestamp = ConvertUtils.toEscape(Calendar.getInstance().getTime());
        Date today = ConvertUtils.getDate(timestamp, ConvertUtils.ESCAPE_DATE_PATTERN);

        // check in the future?
        if ((payday != null) && payday.after(today))
        {
            errors.add("property(paybackDate)", new ActionMessage("error.date.future"));
        }
        // check before the advance?
        else if ((payday != null) && payday.before(aos.getDate()))
        {
            errors.add("property(paybackDate)", new ActionMessage("error.date.early", ConvertUtils.dateToString(
                    aos.getDate(), ConvertUtils.ESCAPE_DATE_PATTERN)));
        }

    }

    /**
     * timePeriod is reassigned only when a key and a non-empty cache exist; otherwise its current
     * value is what gets checked.
     */
    private void validateTimePeriod(ActionMessages errors)
    {
        if ((null != timePeriodKey) && (null != timePeriods) && !timePeriods.isEmpty())
        {
            timePeriod = (TimePeriod)Utils.retrieveDatabean(timePeriods, timePeriodKey);
        }

        logger.debug("validateCashPaybackForm(): time period");

        if (timePeriod == null)
        {
            logger.debug("validateCashPaybackForm: timePeriodKey");
            errors.add("timePeriodKey", new ActionMessage("error.required"));
        }
    }

    /**
     * The selected account is fetched by key through the proxy instead of being taken from the
     * cache; the cache only has to be non-empty.
     */
    private void validateCashPaybackAccounts(ActionMessages errors, DAOProxy proxy)
    {
        // validate account (source of cash)
        if ((null != accountKey) && (null != accounts) && !accounts.isEmpty())
        {
            account = (Account) proxy.fetch(accountKey, null);
        }

        logger.debug("validateCashPaybackAccounts(): account");

        if (null == account)
        {
            logger.debug("validateCashPaybackAccounts: accountKey");
            errors.add("accountKey", new ActionMessage("error.required"));
        }

        // reload the preferred debit account
        if (null != prefDebitAccount)
        {
            // The preferred debit account is fetched again by its key through the same proxy.
            // Without one, the repayment has no account to credit, so a form error is reported.
            prefDebitAccount = (Account) proxy.fetch(prefDebitAccount.getKey(), null);
        }
        else 
        {
            errors.add("formError", new ActionMessage("error.credit.account.required"));
        }
    }

    /**
     * Currency.getInstance accepts only ISO 4217 codes and throws for anything else, which is
     * reported as error.currency.invalid. A blank value that is not required returns null without
     * an error.
     */
    protected Currency validateCurrencyProperty(ActionMessages errors, String propertyName, boolean required)
    {
        String currencyCode = (String) getProperty(propertyName);
        Currency objCurrency = null;

        if (required && isBlank(currencyCode))
        {
            errors.add("property(".concat(propertyName).concat(")error"), new ActionMessage("error.required"));
        }
        else if (!isBlank(currencyCode))
        {
            try
            {
                objCurrency = Currency.getInstance(currencyCode);
            }
            catch (Exception e)
            {
                logger.debug("Invalid currency at: ".concat(propertyName), e);
                errors.add("property(".concat(propertyName).concat(")error"), new ActionMessage(
                        "error.currency.invalid"));
            }
        }

        return objCurrency;
    }

    /**
     * The value is parsed after stripping commas, so 1,000 reads as 1000. Values below 1.0, such
     * as 0.5, are rejected with error.amount.lowerThanZero.
     */
    protected double validateAmountProperty(ActionMessages errors, String propertyName)
    {
        double dAmount = 0.d;

        if (!isBlank(propertyName))
        {
            try
            {
                String amtAsString = getProperty(propertyName).toString().replaceAll(",", "");
                dAmount = Double.parseDouble(amtAsString);

                if (dAmount < 1.0d)
                {
                    errors.add("property(".concat(propertyName).concat(")error"), new ActionMessage(
                            "error.amount.lowerThanZero"));
                }
            }
            catch (NumberFormatException e)
            {
                logger.debug("Invalid payback amount", e);
                errors.add("property(".concat(propertyName).concat(")error"), new ActionMessage("error.amount.invalid"));
            }
        }

        return dAmount;
    }

    /**
     * Quick search by employee name. The user needs the omni role or the advance read role;
     * otherwise the access_denied forward is returned.
     */
    public static ActionForward searchByEmployeeName(String name, HttpServletRequest request, ActionMapping mapping)
    {
        AdvanceOnSalaryVB myForm = new AdvanceOnSalaryVB();

        if (request.isUserInRole("omni") || request.isUserInRole(myForm.getSecurityProperty("read")))
        {
            // filter name field for just the text we are interested in
            int ndx = name.lastIndexOf(' ');

            // Keeps only the text after the last space, or failing that after the last colon;
            // 'ABC:XYZ' becomes XYZ. With neither, ndx is -1 and the whole text is used.
            if (ndx < 0)
            {
                ndx = name.lastIndexOf(':');
            }

            logger.debug("The relevant portion of the text:" + name.substring(ndx + 1));

            // add the SQL *anything* wildcards
            name = ("%".concat(name.substring(ndx + 1))).concat("%");

            DAOProxy proxy = myForm.getDAO();

            // Results are stored under the form name advanceOnSalaryForm, and the browse forward
            // is created directly instead of being looked up in the mapping.
            QuickSearchAction.putResult(myForm, "advanceOnSalaryForm", proxy.getObjects(
                    "advances_by_employee_name_quick_search", new String[] { "name" }, new Object[] { name },
                    new String[] { "string" }), proxy, request);

            return new ActionForward("def.advanceOnSalary.browse");
        }

        return mapping.findForward("access_denied");
    }
}
