/*
 * Backs the web form for one payroll batch, wrapping a Payroll databean. populateView copies the
 * payroll into form properties, keys and bracket rows, and the list getters (time periods,
 * categories, credit accounts, templates, contents) fill the page's choices. After a post,
 * validate and validateCurrencyAndRegion check the input and populateModel writes it back, either
 * filling an open batch, re-opening a closed one or recording approvals. loadPreferences reads the
 * payroll preference set once per instance (guarded by prefsLoaded) and supplies the preferred
 * frequency that getTimePeriods and validateTimePeriod filter on. The contents list set by
 * getContents and the auxAccounts list set by getAuxAccounts are read later by processContents and
 * validate, so those getters must run first on the same instance.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.Account;
import biz.raldanix.account.Approval;
import biz.raldanix.account.ApprovalException;
import biz.raldanix.account.GLAccount;
import biz.raldanix.account.PaymentInfo;
import biz.raldanix.account.TimePeriod;
import biz.raldanix.account.TrxCategory;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Department;
import biz.raldanix.base.Employee;
import biz.raldanix.base.Payee;
import biz.raldanix.base.PreferenceSet;
import biz.raldanix.base.ServiceProvider;
import biz.raldanix.dao.CompanionTaskManager;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.dao.hibernate.HqlJoin;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.hr.Absence;
import biz.raldanix.hr.UnpaidLeave;
import biz.raldanix.payroll.Payroll;
import biz.raldanix.payroll.PayrollComparator;
import biz.raldanix.payroll.TimeSheet;
import biz.raldanix.taxes.Deduction;
import biz.raldanix.util.AuditTrailMessages;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Frequency;
import biz.raldanix.util.Money;
import biz.raldanix.util.Utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;

public class PayrollVB extends Viewbean
{
    protected static Log logger = LogFactory.getLog(PayrollVB.class);
    /**
     * Value offered for the "greater" choice by getAdjustmentBracketBeanLogics; bracket rows post
     * this string back as their comparison.
     */
    public static String GREATER_THAN = ">";
    /**
     * Value offered for the "less or equal" choice by getAdjustmentBracketBeanLogics, posted back
     * by bracket rows as their comparison.
     */
    public static String LESS_THAN_OR_EQUAL = "<";
    /**
     * Maps an action name, or the string of a payroll PaymentInfo.Type, to the role that grants
     * it; getSecurityMap hands out copies and getAccessiblePayrollTypes looks batch types up here.
     */
    public static final Map<String, String> SECURITY_ROLES = new HashMap<String, String>();

    static
    {
        SECURITY_ROLES.put("create", "security.payroll.create");
        SECURITY_ROLES.put("read", "security.payroll.read");
        SECURITY_ROLES.put("update", "security.payroll.update");
        SECURITY_ROLES.put("delete", "security.payroll.delete");
        SECURITY_ROLES.put("incinerate", "security.payroll.incinerate");
        SECURITY_ROLES.put("close", "security.payroll.close");
        SECURITY_ROLES.put("reopen", "security.payroll.reopen");
        SECURITY_ROLES.put("generate", "security.payroll.generatePayments");
        SECURITY_ROLES.put("removeAllPayments", "security.payroll.removeAllPayments");
        SECURITY_ROLES.put("approval", "security.payroll.approval");
        SECURITY_ROLES.put("regenerateVoided", "security.payroll.regenerateVoided");
        SECURITY_ROLES.put("reopenApproved", "security.payroll.reopenApproved");
        SECURITY_ROLES.put("province", "security.payroll.province");
        // Batch-type entries are keyed by the type's toString(), the same form
        // getAccessiblePayrollTypes uses for its lookup, so both must keep using toString().
        SECURITY_ROLES.put(PaymentInfo.Type.PayrollFulltime.toString(), "security.payroll.fulltimeBatch");
        SECURITY_ROLES.put(PaymentInfo.Type.PayrollTemporary.toString(), "security.payroll.temporaryBatch");
        SECURITY_ROLES.put(PaymentInfo.Type.PayrollOvertime.toString(), "security.payroll.overtimeBatch");
        SECURITY_ROLES.put(PaymentInfo.Type.PayrollIntern.toString(), "security.payroll.internBatch");
        SECURITY_ROLES.put(PaymentInfo.Type.PayrollConsultant.toString(), "security.payroll.consultantBatch");
        SECURITY_ROLES.put(PaymentInfo.Type.PayrollAllowances.toString(), "security.payroll.allowancesBatch");
        SECURITY_ROLES.put(PaymentInfo.Type.PayrollOtherAllowances.toString(), "security.payroll.otherAllowancesBatch");
        SECURITY_ROLES.put(PaymentInfo.Type.PayrollBonus.toString(), "security.payroll.bonusBatch");
        SECURITY_ROLES.put(PaymentInfo.Type.PayrollConsultantBonus.toString(), "security.payroll.bonusConsultantBatch");
        SECURITY_ROLES.put(PaymentInfo.Type.PayrollPrize.toString(), "security.payroll.prizeBatch");
        SECURITY_ROLES.put(PaymentInfo.Type.PayrollContract.toString(), "security.payroll.contractBatch");
    }

    /**
     * Key of the chosen time period; validateTimePeriod loads it and, when found, sets it on the
     * payroll.
     */
    private Long timePeriodKey;
    private Long auxAccountKey;
    /**
     * Only getAuxAccounts fills it, and only for an open payroll; validate accepts auxAccountKey
     * only when it is found here, so a validate with no earlier getAuxAccounts call on this
     * instance reports the credit account as missing.
     */
    private Collection auxAccounts; // used in validation.
    private Long categoryKey;
    private Long templateKey;
    /**
     * Form-bound deduction; fillPayroll attaches it to the payroll only when it is new and carries
     * data or an adjustment description with a percentage or brackets.
     */
    private Deduction deduction = new Deduction();
    /**
     * Snapshot of the batch contents as last computed by getContents; getRemovedContents and
     * getAddedContentKeys diff the posted assignedContents against it.
     */
    private List<? extends Databean> contents = new ArrayList();
    private Long[] availableContents;
    /**
     * Keys of every payee or timesheet the user wants in the batch after this post, not only the
     * new ones; reset clears it so a post without the list leaves it null.
     */
    private Long[] assignedContents;
    /**
     * Approval checkbox states, one per payroll approval in the iteration order of getApprovals();
     * fillApprovals matches them by index.
     */
    private boolean[] approvalFlags;
    /**
     * Per-approval flags telling fillApprovals which checkbox was enabled on the page; an approval
     * whose flag is false is left untouched.
     */
    private boolean[] approvalEnableFlags;
    // sealed payroll specifics
    private boolean reopenning;
    /**
     * Like reopenning, but populateModel also flags the payroll with a re-open-approved request.
     */
    private boolean reopenningApproved;

    /**
     * Preferred frequency for this batch type, read by loadPreferences; null when the type has no
     * frequency preference or it failed to convert, which changes the filters in getTimePeriods
     * and validateTimePeriod.
     */
    private Frequency prefFrequency;
    private PreferenceSet prefSet;
    /**
     * True once loadPreferences has run to its end; getTimePeriods, calculateTotal and
     * validateTimePeriod check it so preferences are read once per instance.
     */
    private boolean prefsLoaded;
    /**
     * Editable bracket rows; existing brackets first, then blank rows for new entries, merged back
     * by populateAdjustmentBracketBeans.
     */
    private List<PayrollAdjustmentBracketBean> adjustmentBracketBeans;
    /**
     * Last result of calculateTotal; reset clears it so a new request starts without it.
     */
    private Money total;

    //~ Constructors ==========================================================

    private static final long serialVersionUID = -4190586127929126440L;

    /**
     * Binds this view to the Payroll entity by class name and registers with the Viewbean base the
     * association paths it treats as lazy, the comparator for sorting payrolls and the named query
     * used for browsing.
     */
    public PayrollVB()
    {
        super("biz.raldanix.payroll.Payroll");
        setLazyMembers(new String[] {
                "approvals", "category",
                "timePeriod", "deduction",
                "timesheets", "timesheets.all", "payments",
                "payments.deduction", "voidedPayments", "auditTrails"
        });
        setComparator(new PayrollComparator());
        setBrowseQuery("load_all_payrolls");
    }

    /**
     *
     * @see biz.raldanix.web.forms.Viewbean#getSecurityMap()
     */
    public Map<String, String> getSecurityMap()
    {
        // A fresh map each call, so callers that add or remove entries leave the shared
        // SECURITY_ROLES untouched.
        Map<String, String> map =  new HashMap<String, String>();
        map.putAll(SECURITY_ROLES);
        return map;
    }

    /**
     * Extra lazy association path for payment reports, so each payment's transaction details are
     * reachable.
     */
    public static String[] getPaymentReportsLazyMembers()
    {
        return new String[] { "payments.trxDetails" };
    }

    public void setBean(Payroll bean)
    {
        setDatabean(bean);
    }

    public Payroll getBean()
    {
        return (Payroll) getDatabean();
    }

    /* (non-Javadoc)
     * @see biz.raldanix.web.forms.Viewbean#getBeanDescription()
     */
    public String getBeanDescription()
    {
        // Joins label and French type name, e.g. label "March" and type name "Salaires" give
        // "March : Salaires"; a blank label gives the type name alone, and a missing payroll or
        // type gives null.
        Payroll payroll = getBean();

        if (payroll != null && payroll.getType() != null) {
            return isBlank(payroll.getLabel()) ? payroll.getType().inFrench()
                                                   : payroll.getLabel() + " : "
                + payroll.getType().inFrench();
        }

        return null;
    }

    public void setTimePeriodKey(Long timePeriodKey)
    {
        this.timePeriodKey = timePeriodKey;
    }

    public Long getTimePeriodKey()
    {
        return timePeriodKey;
    }

    public void setAuxAccountKey(Long auxAccountKey)
    {
        this.auxAccountKey = auxAccountKey;
    }

    public Long getAuxAccountKey()
    {
        return auxAccountKey;
    }

    public void setCategoryKey(Long categoryKey)
    {
        this.categoryKey = categoryKey;
    }

    public Long getCategoryKey()
    {
        return categoryKey;
    }

    /**
     * Sets the contents (timesheets or payees) of this batch.
     *
     * @param contents is the timesheet or payee list
     *
     */
    public void setContents(List<? extends Databean> contents)
    {
        this.contents = contents;
    }

    /**
     * get the contents of this batch: the payments once the batch is closed
     * and paid, otherwise the timesheets (overtime) or the payees.
     *
     * @return this batch contents, sorted
     *
     */
    public List getContents()
    {
        // Picks the contents by state: payments once the batch is closed and payments were
        // created, otherwise payees for non-overtime types or timesheets for overtime. A closed
        // batch without a payment creation date still shows its payees or timesheets. The result
        // replaces the contents field, which processContents later diffs against the posted keys,
        // so this must run before a post is applied (populateView calls it). Sorting relies on the
        // elements' natural ordering.
        Payroll payroll = getBean();

        if (payroll.isClosed() && (payroll.getPaymentCreationDate() != null) &&
                (payroll.getPayments() != null)) {
            contents = new ArrayList(payroll.getPayments());
        } else if (!payroll.getType().isOvertime() &&
                (payroll.getPayees() != null)) {
            contents = new ArrayList(payroll.getPayees());
        } else if (payroll.getType().isOvertime() &&
                (payroll.getTimesheets() != null)) {
            contents = new ArrayList(payroll.getTimesheets());
        } else {
            contents = new ArrayList();
        }

        Collections.sort(contents);

        return contents;
    }

    public void setDeduction(Deduction deduction)
    {
        this.deduction = deduction;
    }

    public Deduction getDeduction()
    {
        return deduction;
    }

    public boolean isReOpening()
    {
        return reopenning;
    }

    public void setReOpening(boolean reopenning)
    {
        this.reopenning = reopenning;
    }

    public boolean isReOpeningApproved()
    {
        return reopenningApproved;
    }

    public void setReOpeningApproved(boolean reopenningApproved)
    {
        this.reopenningApproved = reopenningApproved;
    }

    public void setTemplateKey(Long templateKey)
    {
        this.templateKey = templateKey;
    }

    public Long getTemplateKey()
    {
        return templateKey;
    }

    /**
     * @return the adjustmentBracketBeans
     */
    public List<PayrollAdjustmentBracketBean> getAdjustmentBracketBeans()
    {
        return adjustmentBracketBeans;
    }

    /**
     * @param adjustmentBracketBeans the adjustmentBracketBeans to set
     */
    public void setAdjustmentBracketBeans(List<PayrollAdjustmentBracketBean> adjustmentBracketBeans)
    {
        this.adjustmentBracketBeans = adjustmentBracketBeans;
    }

    public List getAdjustmentBracketBeanLogics()
    {
        // Two choices for the bracket comparison drop-down, labelled from the message resources in
        // the current locale; loadResources runs first so i18n is ready.
        List logics = new ArrayList();
        loadResources();
        logics.add(new LabelValueBean(i18n.getMessage(getLocale(), "search.text.greater"),
                GREATER_THAN));
        logics.add(new LabelValueBean(i18n.getMessage(getLocale(), "search.text.less-equal"),
                LESS_THAN_OR_EQUAL));

        return logics;
    }

    /*
     * (non-Javadoc)
     * @see biz.raldanix.web.forms.Viewbean#getSearchSelectClause()
     */
    public String getSearchSelectClause()
    {
        // A constructor expression loads a light Payroll holding only the listed columns and the
        // time period's label and dates; the left outer join keeps payrolls without a period in
        // the results and defines the tp alias that the search fields use.
        StringBuilder hql = new StringBuilder(256);
        hql.append("SELECT DISTINCT new biz.raldanix.payroll.Payroll(BEAN.key, BEAN.label, BEAN.type, ");
        hql.append("BEAN.closed, BEAN.paymentCreationDate, BEAN.approvalStatus, BEAN.totalAmount, ");
        hql.append("BEAN.currency, BEAN.active, BEAN.deleted, tp.label, tp.beginDate, tp.endDate) ");
        hql.append("FROM biz.raldanix.payroll.Payroll BEAN ");
        hql.append("LEFT OUTER JOIN BEAN.timePeriod tp ");

        return hql.toString();
    }

    /*
     * (non-Javadoc)
     * @see biz.raldanix.web.forms.Viewbean#getSearchJoinRegistry()
     */
    public Map<String, HqlJoin> getSearchJoinRegistry()
    {
        // Registers the "approval" alias as a left join on the payroll's approvals, so only
        // searches on the $approval fields need it and payrolls without approvals still match
        // other criteria.
        Map<String, HqlJoin> joins = new HashMap<String, HqlJoin>();
        joins.put("approval",
            HqlJoin.getInstance("approval")
                   .property("BEAN.approvals")
                   .type(HqlJoin.Type.LEFT)
                   .order(0));

        return joins;
    }

    /* (non-Javadoc)
     * @see biz.raldanix.web.forms.Viewbean#getSearchFields()
     */
    public List<LabelValueBean> getSearchFields()
    {
        // Each value is a property path followed by its type in brackets: "BEAN." paths are on the
        // payroll, "tp." paths go through the time period join in getSearchSelectClause, and
        // "$approval." paths through the join in getSearchJoinRegistry. The type entry starting
        // with "#" names a field class in the brackets instead of a simple type. The index
        // comments count in hexadecimal.
        loadResources();

        Locale locale = getLocale();
        List<LabelValueBean> searchFields = new ArrayList<LabelValueBean>();

        /* 0 idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale, "text.type"),
                "#BEAN.type[biz.raldanix.web.forms.PaymentTypeCompositeField]"));
        /* 1 idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale, "text.description"),
                "BEAN.label[string-uppercase]"));
        /* 2 idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale, "text.refno"),
                "BEAN.key[long]"));
        /* 3 idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale,
                    "text.journalPage"), "BEAN.journalPage[string]"));
        /* 4 idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale,
                    "form.payroll.field.timePeriodDescription"),
                "tp.label[string-uppercase]"));
        /* 5 idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale,
                    "form.timePeriod.fiscalYear"), "tp.fiscalYear[integer]"));
        /* 6 idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale,
                    "form.timePeriod.beginDate"), "tp.beginDate[date]"));
        /* 7 idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale,
                    "form.timePeriod.endDate"), "tp.endDate[date]"));
        /* 8 idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale,
                    "form.timePeriod.field.closed"), "tp.closedFlag[boolean]"));
        /* 9 idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale,
                    "form.payment.field.debitAccountName"),
                                "BEAN.debitAccount.description[string-uppercase]"));
        /* a idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale,
                    "form.payment.field.debitAccountNo"),
                                "BEAN.debitAccount.number[string]"));
        /* b idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale,
                    "form.payment.field.creditAccountName"),
                                "BEAN.creditAccount.description[string-uppercase]"));
        /* c idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale,
                    "form.payment.field.creditAccountNo"),
                                "BEAN.creditAccount.number[string]"));
        /* d idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale,
                    "form.payment.field.category"),
                "BEAN.category.name[string-uppercase]"));
        /* e idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale,
                    "form.payment.field.classification"),
                "BEAN.classification[string-uppercase]"));
        /* f idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale,
                    "form.payment.field.grossAmount"),
                "BEAN.grossAmount.amount[double]"));
        /*10 idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale,
                    "form.account.field.currencyCode"),
                "BEAN.grossAmount.currencyCode[string-uppercase]"));
        /*11 idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale,
                    "form.timePeriod.closed"), "BEAN.closed[boolean]"));
        /*12 idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale,
                    "form.payroll.field.closedDate"), "BEAN.closedDate[date]"));
        /*13 idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale,
                    "form.payroll.field.closedBy"),
                "BEAN.closedBy[string-uppercase]"));
        /*14 idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale,
                    "form.payroll.field.paymentCreationDate"),
                "BEAN.paymentCreationDate[date]"));
        /*15 idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale,
                    "form.payroll.field.paymentCreatedBy"),
                "BEAN.paymentCreatedBy[string-uppercase]"));
        /*16 idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale,
                    "form.payroll.field.template"), "BEAN.template[boolean]"));
        /*17 idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale,
                    "form.payroll.field.templateDescription"),
                "BEAN.templateDescription[string-uppercase]"));
        /*18 idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale,
                    "form.payment.field.approval.approved"),
                "$approval.approved[boolean]"));
        /*19 idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale,
                    "form.payment.field.approval.by"),
                "$approval.approvedBy.name[string-uppercase]"));
        /*1a idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale,
                    "form.payment.field.approval.role"),
                "$approval.role.name[string-uppercase]"));
        /*1b idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale, "text.notes"),
                "BEAN.note[string-uppercase]"));
        /*1c idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale,
                    "form.field.createdDate"), "BEAN.createdDate[date]"));
        /*1d idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale,
                    "form.field.createdBy"), "BEAN.createdBy[string-uppercase]"));
        /*1e idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale,
                    "form.field.modifiedDate"), "BEAN.datestamp[date]"));
        /*1f idx */ searchFields.add(new LabelValueBean(i18n.getMessage(locale,
                    "form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]"));

        return searchFields;
    }

    /**
     * @return the I18N type
     */
    public String getI18nType()
    {
        // Needs a payroll with a type; the type's resource key is looked up in the current locale.
        loadResources();

        Locale locale = getLocale();
        Payroll batch = getBean();

        return i18n.getMessage(locale, batch.getType().getI18nKey());
    }

    /**
     * @return the approvalFlags
     */
    public boolean[] getApprovalFlags()
    {
        return approvalFlags;
    }

    /**
     * @param approvalFlags the approvalFlags to set
     */
    public void setApprovalFlags(boolean[] approvalFlags)
    {
        this.approvalFlags = approvalFlags;
    }

    /**
     * @return the approvalEnableFlags
     */
    public boolean[] getApprovalEnableFlags()
    {
        return approvalEnableFlags;
    }

    /**
     * @param approvalEnableFlags the approvalEnableFlags to set
     */
    public void setApprovalEnableFlags(boolean[] approvalEnableFlags)
    {
        this.approvalEnableFlags = approvalEnableFlags;
    }

    /**
     * @return a collection of label value beans holding time period key and
     *         descriptions of all *open* time periods in the system, sorted in
     *         natural order
     * @throws IsManException
     */
    public Collection getTimePeriods() throws IsManException
    {
        // A closed batch offers only its own period. An open one offers active, undeleted, open,
        // activated and not partially deactivated periods whose frequency suits the batch type,
        // plus the payroll's saved period if it is persisted and no longer passes those tests, so
        // the saved selection still shows. The list is sorted by label.
        TimePeriod curTimePeriod;
        Collection periods = new ArrayList();
        Payroll payroll = getBean();

        if (payroll.isClosed()) {
            periods.add(new LabelValueBean(
                    payroll.getTimePeriod().toString(),
                    payroll.getTimePeriod().getKey().toString()));
        } else {
            logger.debug("getting all open time periods");

            Object[] params = null;
            String[] paramTypes = null;

            // Loaded first because the branches below read prefFrequency.
            if (! prefsLoaded) {
                loadPreferences();
            }

            DAOProxy dao = getDAO(TimePeriod.class);

            StringBuilder hql = new StringBuilder(
                    "SELECT DISTINCT BEAN FROM biz.raldanix.account.TimePeriod AS BEAN ");
            hql.append(" WHERE BEAN.active=true AND BEAN.deleted=false");
            hql.append(" AND BEAN.closedFlag=false");
            hql.append(" AND BEAN.activatedFlag=true");
            hql.append(" AND BEAN.partiallyDeactivatedFlag=false");

            // Consultant, intern and prize batches accept the preferred frequency or bimonthly;
            // temporary batches, and these types without a preference, accept monthly or
            // bimonthly. For example, an intern batch with a monthly preference sees monthly and
            // bimonthly periods.
            if (payroll.getType().isPayrollConsultant() ||
                    payroll.getType().isPayrollIntern() ||
                    payroll.getType().isPayrollPrize() ||
                    payroll.getType().isPayrollTemporary()) {

                if ((prefFrequency != null) && !payroll.getType().isPayrollTemporary()) {
                    hql.append(" AND (BEAN.frequency.value=? OR BEAN.frequency.value=?)");
                    params = new Object[] {
                            prefFrequency.getValue(), "bimonthly"
                    };
                    paramTypes = new String[] { "string", "string" };
                } else {
                    hql.append(" AND (BEAN.frequency.value=? OR BEAN.frequency.value=?)");
                    params = new Object[] { "monthly", "bimonthly" };
                    paramTypes = new String[] { "string", "string" };
                }
            } else if (payroll.getType().isPayrollFulltime() &&
                    !payroll.getRegion().equals(Department.REGION_PORT_AU_PRINCE)) {
                // a time period can be monthly or bimonthly
                hql.append(" AND (BEAN.frequency.value=? OR BEAN.frequency.value=?)");
                // Full-time batches outside the region held by Department.REGION_PORT_AU_PRINCE
                // accept monthly or bimonthly whatever the preference; full-time batches in that
                // region fall through to the preference-based branches below.
                params = new Object[] { "monthly", "bimonthly" };
                paramTypes = new String[] { "string", "string" };
            } else if (prefFrequency == null) {
                // no preferred frequency => no frequency filter.
            } else if (payroll.getType().isPayrollBonus() ||
                    payroll.getType().isPayrollBonusConsultants()) {
                // Branch order matters: with no preferred frequency the previous empty branch
                // already left the query unfiltered, so here prefFrequency is known to be
                // non-null. Bonus batches take the preferred, bimonthly or monthly frequencies.
                hql.append(" AND (BEAN.frequency.value=? OR BEAN.frequency.value=? OR BEAN.frequency.value=?)");
                params = new Object[] {
                        prefFrequency.getValue(), "bimonthly",
                        "monthly"
                };
                paramTypes = new String[] { "string", "string", "string" };
            } else {
                // Every remaining type with a preference sees only periods of exactly that
                // frequency; params and paramTypes stay null when no filter was added.
                hql.append(" AND BEAN.frequency.value=?");
                params = new Object[] { prefFrequency.getValue() };
                paramTypes = new String[] { "string" };
            }

            // The placeholders are positional, so params and paramTypes must list values in the
            // order their conditions were appended.
            Collection timePeriods = dao.getObjects(hql.toString(),
                    params, paramTypes);

            // The query excludes closed, unactivated and partially deactivated periods, so a
            // persisted payroll whose own period became one of those would lose its selection; it
            // is added back here.
            if (payroll.isPersistent() && (getBean().getTimePeriod() != null) &&
                    (payroll.getTimePeriod().isClosed() ||
                    !payroll.getTimePeriod().isActivated() ||
                    payroll.getTimePeriod().isPartiallyDeactivated())) {
                if (timePeriods == null) {
                    timePeriods = new ArrayList();
                }

                timePeriods.add(getBean().getTimePeriod());
            }

            if (timePeriods != null) {
                for (Iterator it = timePeriods.iterator(); it.hasNext();) {
                    curTimePeriod = (TimePeriod) it.next();
                    periods.add(new LabelValueBean(curTimePeriod.toString(),
                            curTimePeriod.getKey().toString()));
                }
            }

            // The cast holds because periods is built as an ArrayList in this method.
            Collections.sort((List) periods, new LabelValueBeanComparator());
        }

        return periods;
    }

    /**
     * @return a collection of label value beans holding category key and its
     *         name of all existing categories sorted by name
     */
    public List getCategories()
    {
        // A closed batch offers only its own category, or nothing if it has none. An open one
        // offers every category from the DAO, sorted by label; a failure while loading is logged
        // and the entries gathered so far are returned.
        Collection categories;
        TrxCategory category;
        List list = new ArrayList();
        Payroll payroll = getBean();

        if (payroll.isClosed()) {
            if (payroll.getCategory() != null) {
                // closed batches only show their own category
                list.add(new LabelValueBean(
                        payroll.getCategory().toString(),
                        payroll.getCategory().getKey().toString()));
            }

            return list;
        }

        try {
            logger.debug("getting all existing categories");

            DAOProxy dao = getDAO();
            dao.setJbClass(TrxCategory.class);

            categories = dao.getObjects();

            if (categories != null) {
                for (Iterator it = categories.iterator(); it.hasNext();) {
                    category = (TrxCategory) it.next();
                    list.add(new LabelValueBean(category.toString(),
                            category.getKey().toString()));
                }
            }

            Collections.sort(list, new LabelValueBeanComparator());
        } catch (Exception e) {
            logger.error("ERROR loading categories", e);
        }

        return list;
    }

    /**
     * @return a collection of label value beans holding aux account key and its
     *         name of all existing aux accounts sorted by name
     */
    public Collection getAuxAccounts()
    {
        // A closed batch offers only its current credit account. An open one offers the GL
        // accounts that the named query returns for the payroll's currency, sorted by label. The
        // loaded accounts are kept in auxAccounts, where validate looks up the chosen key, so the
        // credit account choice is only valid against the currency shown on the page.
        Collection list = new ArrayList();
        Payroll payroll = getBean();

        if (payroll.isClosed()) {
            if (payroll.getCreditAccount() != null) {
                list.add(new LabelValueBean(payroll.getCreditAccount().toString(),
                        payroll.getCreditAccount().getKey().toString()));
            }

            return list;
        }

        logger.debug("getAuxAccounts(): getting all existing aux accounts");

        DAOProxy dao = getDAO();
        dao.setJbClass(GLAccount.class);

        auxAccounts = dao.getObjects("query_load_all_012_glaccount_by_currency",
                new Object[] { payroll.getCurrency() },
                new String[] { "string" });

        if (auxAccounts != null) {
            for (Iterator it = auxAccounts.iterator(); it.hasNext();) {
                Object obj = it.next();
                list.add(new LabelValueBean(obj.toString(),
                        ((Databean) obj).getKey().toString()));
            }

            if (!list.isEmpty()) {
                Collections.sort((List) list, new LabelValueBeanComparator());
            }
        }

        // The DAO's class is set back to this view's bean class once the GL account query is done.
        dao.setJbClass(getBeanClass());

        return list;
    }

    /**
     * @param availableContents the availableContents to set
     */
    public void setAvailableContents(Long[] availableContents)
    {
        this.availableContents = availableContents;
    }

    /**
     * @return the availableContents
     */
    public Long[] getAvailableContents()
    {
        return availableContents;
    }

    /**
     * @param assignedContents the assignedContents to set
     */
    public void setAssignedContents(Long[] assignedContents)
    {
        this.assignedContents = assignedContents;
    }

    /**
     * @return the assignedContents
     */
    public Long[] getAssignedContents()
    {
        return assignedContents;
    }

    /**
     * getting all payees or timesheets minus the ones already assigned to
     * this batch.
     */
    public List<Databean> getUnAssignedContents()
    {
        // Asks PayrollQuery for a query matching the batch; the returned array holds the query
        // string, the parameter names, their values and their types, in that order, as the four
        // casts show. A null array, a null result or any exception leaves the list empty, and the
        // result is sorted by natural order. A closed batch offers nothing. The local list shadows
        // the contents field, which this method leaves unchanged.
        Payroll payroll = getBean();

        if (payroll.isClosed()) {
            return new ArrayList<Databean>();
        }

        logger.debug("getUnAssignedContents():payees/timesheets minus current batch payees/timesheets.");

        List<Databean> contents = new ArrayList<Databean>();

        DAOProxy dao = getDAO();

        try {
            Object[] params = PayrollQuery.get(payroll);
            logger.debug("getUnAssignedContents(): loading databeans based on query params");

            if (params != null) {
                Collection<Databean> avail = (Collection<Databean>) dao.getObjects(
                        (String) params[0], (String[]) params[1],
                        (Object[]) params[2], (String[]) params[3]);

                if (avail != null) {
                    logger.debug("getUnAssignedContents(): size=" + avail.size());
                    contents = (List<Databean>) avail;
                }
            }
        } catch (Exception e) {
            logger.error("getUnAssignedContents", e);
        }

        Collections.sort(contents);
        logger.debug("getUnAssignedContents(): done");

        return contents;
    }

    /**
     * this method returns contents already part of the batch but not part of
     * the ones that should be assigned to it: they will have to be removed.
     *
     * @return Collection a collection of removed contents to be removed.
     */
    public List<Databean> getRemovedContents()
    {
        // Diffs the contents field, as last set by getContents, against the posted
        // assignedContents. When the form posted no assigned keys, assignedContents is null (reset
        // clears it) and nothing is reported as removed. Each content is checked against every
        // assigned key, so the cost grows with both list sizes.
        List<Databean> removedContents = new ArrayList<Databean>();
        Databean content = null;
        boolean isAssigned = false;
        logger.debug("getRemovedFlights(): entering");

        // nothing is removed when no contents are assigned
        if (this.contents != null && !this.contents.isEmpty() && this.assignedContents != null) {
            logger.debug("getRemovedFlights(): Number of assigned contents: " +
                    assignedContents.length);

            for (Iterator it = contents.iterator(); it.hasNext();) {
                content = (Databean) it.next();

                // isAssigned is true when the key is found among the assigned keys, which means the
                // content stays. Only contents with no match are collected. Example: contents keys
                // 1, 2, 3 with assigned keys 2, 5 return the contents with keys 1 and 3.
                isAssigned = false;

                // check if the current content is among the assigned contents
                for (Long key : assignedContents) {
                    if (content.getKey().equals(key)) {
                        isAssigned = true;

                        break;
                    }
                }

                // if not put it on a separate list
                if (!isAssigned) {
                    logger.debug("getRemovedFlights(): putting key in list for removal: " +
                            content.getKey().toString());
                    removedContents.add(content);
                }
            }
        }

        return removedContents;
    }

    /**
     * This method returns the primary keys of the contents
     * that should be added to this batch that were not previously
     * part of it
     *
     * @return Long[]
     *
     */
    public Long[] getAddedContentKeys()
    {
        // Returns the posted keys that have no match in the contents field, in posted order. For
        // example, contents with keys 1, 2, 3 and assigned keys 2, 5, 6 fill temp with 5 and 6
        // (idx 2), and the two-element copy is returned. The result is null, not an empty array,
        // when nothing was posted or every posted key is already present.
        logger.debug("getAddedFlightKeys(): entering");

        Long[] temp = null;
        Long[] addedKeys = null;
        Databean content = null;
        int idx = 0;

        if ((assignedContents != null) && (assignedContents.length > 0)) {
            temp = new Long[assignedContents.length];
            logger.debug("getAddedFlightKeys(): assigned keys: " +
                    assignedContents.length);

            for (Long key : assignedContents) {
                content = Utils.retrieveDatabean(contents, key);

                if (content == null) {
                    temp[idx] = key;
                    idx++;
                }
            }

            logger.debug("getAddedFlightKeys(): added keys: " + idx);

            // temp was sized for the worst case where every key is new; only its first idx slots
            // are filled, so just those are copied.
            if (idx > 0) {
                addedKeys = new Long[idx];
                System.arraycopy(temp, 0, addedKeys, 0, idx);
            }
        }

        logger.debug("getAddedFlightKeys(): returning: " +
                ((addedKeys == null) ? 0 : addedKeys.length) + " new" +
                " keys");

        return addedKeys;
    }

    /**
     * This method returns contents that should be added to this batch
     *
     * @return Collection of new contents
     *
     */
    public Collection<Databean> getAddedContents()
    {
        // A persisted batch adds only the keys missing from its current contents; a new batch has
        // none saved yet, so every assigned key is added. The beans are loaded as timesheets for
        // overtime batches, service providers for vendor batches and employees otherwise. The
        // result is null when there is nothing to add.
        logger.debug("getAddedFlights(): entering");

        Long[] contentKeys;
        Payroll payroll = getBean();

        if (payroll.isPersistent()) {
            contentKeys = getAddedContentKeys();
        } else {
            contentKeys = getAssignedContents();
        }

        Collection<Databean> addedContents = null;

        if ((contentKeys != null) && (contentKeys.length > 0)) {
            DAOProxy dao = getDAO();

            if (payroll.getType().isOvertime()) {
                dao.setJbClass(TimeSheet.class);
            } else if (payroll.getType().isVendors()) {
                dao.setJbClass(ServiceProvider.class);
            } else {
                dao.setJbClass(Employee.class);
            }

            logger.debug("getAddedFlights(): loading " + contentKeys.length +
                    " beans from persistence");
            addedContents = dao.load(contentKeys);
        }

        return addedContents;
    }

    /**
     * load closed templates that can be duplicated... Requirements:
     * template
     * closed
     * active and not deleted
     *
     * @return list of templates available
     */
    public Collection<LabelValueBean> getTemplates()
    {
        // Lists active, undeleted, closed template batches, labelled by their template description
        // and sorted by label. The four parameter values line up with the four placeholders in
        // order: active true, deleted false, closed true, template true.
        List list = new ArrayList();

        logger.debug("getTemplates(): getting all closed template batches");

        DAOProxy dao = getDAO();
        dao.setJbClass(Payroll.class);

        Object[] params = new Object[] {
                Boolean.TRUE, Boolean.FALSE, Boolean.TRUE, Boolean.TRUE
        };
        String[] paramTypes = new String[] {
                "boolean", "boolean", "boolean", "boolean"
        };

        StringBuilder hql = new StringBuilder(
                "select distinct BEAN from biz.raldanix.payroll.Payroll as BEAN ");
        hql.append("where BEAN.active=? and BEAN.deleted=? and BEAN.closed=? and BEAN.template=?");

        Collection templates = dao.getObjects(hql.toString(), params,
                paramTypes);

        if (templates != null) {
            for (Iterator it = templates.iterator(); it.hasNext();) {
                Payroll template = (Payroll) it.next();
                list.add(new LabelValueBean(template.getTemplateDescription(),
                        template.getKey().toString()));
            }

            if (!list.isEmpty()) {
                Collections.sort(list, new LabelValueBeanComparator());
            }
        }

        return list;
    }

    /**
     * @return the total
     */
    public Money getTotal()
    {
        return total;
    }

    /**
     * @param total the total to set
     */
    public void setTotal(Money total)
    {
        this.total = total;
    }

    /**
     * @param forceRecalc true if you want to force recalculate, otherwise false
     *        @return a Money object representing the total of this payment batch
     * @param messages
     */
    public Money calculateTotal(boolean forceRecalc, ActionMessages messages)
        throws IsManException
    {
        // Returns a new Money each call, also stored in total. A closed batch reuses its stored
        // payroll total unless forceRecalc is set or the stored total amount is zero, e.g. a
        // closed batch whose totalAmount is 0.0 is recomputed anyway. Otherwise PayrollHelper
        // computes the total from the payroll, the preference set and the DAO; messages is passed
        // on to it and may be null, as populateView passes.
        Payroll payroll = getBean();
        total = new Money();

        if (!forceRecalc && payroll.isClosed() &&
                (Double.compare(payroll.getTotalAmount(), 0.0) != 0)) {
            total.add(payroll.getPayrollTotal());
            logger.debug("calculateTotal() Payroll is closed total: " + total);
        } else {
            PayrollHelper helper = new PayrollHelper(payroll, messages);

            if (!prefsLoaded) {
                loadPreferences();
            }

            logger.debug("calculateTotal() total BEFORE: " + total);
            total.add(helper.getPaymentTotal(prefSet, getDAO()));
            logger.debug("calculateTotal() total AFTER: " + total);
        }

        return total;
    }

    /**
     * Reads the payroll preference set, then picks the frequency and account preference keys for
     * the batch type. Other-allowance batches have a frequency key but no account key, and types
     * matched by no branch get neither, leaving prefFrequency null. A configured account number
     * sets the debitAccount form property, which fillAccount later parses, so whichever caller
     * sets debitAccount last wins. A missing payroll or type returns before prefsLoaded is set, so
     * a later call tries again.
     */
    public void loadPreferences()
    {
        try {
            prefSet = ViewUtils.getPreferenceSet("preference.title.payroll", true);
        } catch (IsManException e) {
            logger.error("The preference title:preference.title.payroll could not be loaded",
                e);
            // The checked exception becomes an unchecked one, so callers such as getTimePeriods do
            // not declare it and the request fails.
            throw new NullPointerException(
                "loadPreferences(): The preference" +
                " title:preference.title.payroll could not be loaded");
        }

        String freqKey = null;
        String bankKey = null;
        Payroll payroll = getBean();

        if ((payroll == null) || (payroll.getType() == null)) {
            return;
        }

        if (payroll.getType().isPayrollFulltime()) {
            freqKey = ViewUtils.staticRes.getString("preference.key.payroll.fulltime.frequency");
            bankKey = ViewUtils.staticRes.getString("preference.key.payroll.fulltime.salaryAccount");
        } else if (payroll.getType().isPayrollConsultant()) {
            freqKey = ViewUtils.staticRes.getString("preference.key.payroll.consultant.frequency");
            bankKey = ViewUtils.staticRes.getString("preference.key.payroll.consultant.salaryAccount");
        } else if (payroll.getType().isAllowances()) {
            freqKey = ViewUtils.staticRes.getString("preference.key.payroll.allowances.frequency");
            bankKey = ViewUtils.staticRes.getString("preference.key.payroll.allowances.expenseAccount");
        } else if (payroll.getType().isOtherAllowances()) {
            freqKey = ViewUtils.staticRes.getString("preference.key.payroll.allowances.other.frequency");
        } else if (payroll.getType().isPayrollIntern()) {
            freqKey = ViewUtils.staticRes.getString("preference.key.payroll.intern.frequency");
            bankKey = ViewUtils.staticRes.getString("preference.key.payroll.intern.salaryAccount");
        } else if (payroll.getType().isPayrollContract()) {
            freqKey = ViewUtils.staticRes.getString("preference.key.payroll.contract.frequency");
            bankKey = ViewUtils.staticRes.getString("preference.key.payroll.contract.salaryAccount");
        } else if (payroll.getType().isPayrollTemporary()) {
            freqKey = ViewUtils.staticRes.getString("preference.key.payroll.temporary.frequency");
            bankKey = ViewUtils.staticRes.getString("preference.key.payroll.temporary.salaryAccount");
        } else if (payroll.getType().isOvertime()) {
            freqKey = ViewUtils.staticRes.getString("preference.key.payroll.overtime.frequency");
            bankKey = ViewUtils.staticRes.getString("preference.key.payroll.overtime.salaryAccount");
        } else if (payroll.getType().isPayrollBonus()) {
            freqKey = ViewUtils.staticRes.getString("preference.key.payroll.bonus.frequency");
            bankKey = ViewUtils.staticRes.getString("preference.key.payroll.bonus.expenseAccount");
        } else if (payroll.getType().isPayrollBonusConsultants()) {
            freqKey = ViewUtils.staticRes.getString("preference.key.payroll.bonus.consultants.frequency");
            bankKey = ViewUtils.staticRes.getString("preference.key.payroll.bonus.consultants.expenseAccount");
        } else if (payroll.getType().isPayrollPrize()) {
            freqKey = ViewUtils.staticRes.getString("preference.key.payroll.prizes.frequency");
            bankKey = ViewUtils.staticRes.getString("preference.key.payroll.prizes.expenseAccount");
        }

        if (!isBlank(freqKey)) {
            try {
                // A value that cannot be converted is logged and treated as no preference, which
                // drops the frequency filter in getTimePeriods for most types.
                prefFrequency = prefSet.getFrequencyValue(freqKey);
            } catch (IsManTypeConversionException e) {
                logger.error("Frequency is not loaded", e);
                prefFrequency = null;
            }
        } else {
            prefFrequency = null;
        }

        if (!isBlank(bankKey)) {
            String preference = prefSet.getValue(bankKey);

            // A blank value or a lone "-" means no preferred account. When several accounts share
            // the number, the first one returned is used.
            if (!isBlank(preference) && !"-".equals(preference)) {
                DAOProxy dao = getDAO();
                dao.setJbClass(Account.class);
                Collection accounts = dao.getObjects("load_account_from_number",
                        new Object[] { preference.trim() },
                        new String[] { "string" });

                if (!((accounts == null) || accounts.isEmpty())) {
                    setProperty("debitAccount",
                        accounts.toArray()[0].toString());
                }

                dao.setJbClass(getBeanClass());
            }
        }

        prefsLoaded = true;
    }

    /**
     * Builds a comma-separated list of single-quoted type strings the user may open, e.g. access
     * to types A and B gives 'A','B'. The "omni" role grants every type; any other user needs the
     * role mapped to the type in SECURITY_ROLES, and a type with no mapping is granted only
     * through "omni". No access gives an empty string. The comma test works because every entry
     * adds at least two quote characters.
     */
    public static String getAccessiblePayrollTypes(HttpServletRequest request)
    {
        StringBuilder sb = new StringBuilder(512);

        for (PaymentInfo.Type type : PaymentVBBase.PAYMENT_TYPES) {
            String role = SECURITY_ROLES.get(type.toString());
            if (request.isUserInRole("omni") || (role != null && request.isUserInRole(role))) {
                if (sb.length() > 1) {
                    sb.append(',');
                }

                sb.append('\'').append(type.toString()).append('\'');
            }
        }

        logger.debug(MessageFormat.format("getAccessiblePayrollTypes: {0}", sb.toString()));

        return sb.toString();
    }

    /**
     * @param mapping
     * @param request
     */
    public void reset(ActionMapping mapping, HttpServletRequest request)
    {
        // Runs before the request parameters are copied into the form. Keys and posted key arrays
        // are cleared so a field missing from this post cannot keep a value from an earlier one.
        // The boolean properties go to "false" because an unchecked checkbox posts nothing and
        // would otherwise stay true.
        logger.debug("reset:");
        super.reset(mapping, request);

        // reset values from previous viewbean values
        reopenning = false;
        reopenningApproved = false;
        timePeriodKey = null;
        categoryKey = null;
        auxAccountKey = null;
        templateKey = null;
        availableContents = null;
        assignedContents = null;

        setProperty("grossCurrencyCode", "");
        setProperty("template", "false");
        setProperty("usingPreferredPayAccount", "false");
        setProperty("modifyGrossAmount", "false");

        // Approval arrays keep their length between posts and are only zeroed, so the checkbox
        // indexes posted by the page still fit; a missing array gets three slots.
        if (approvalFlags == null) {
            approvalFlags = new boolean[3];
        } else if (approvalFlags.length > 0) {
            for (int idx = 0; idx < approvalFlags.length; idx++) {
                approvalFlags[idx] = false;
            }
        }

        if (approvalEnableFlags == null) {
            approvalEnableFlags = new boolean[3];
        } else if (approvalEnableFlags.length > 0) {
            for (int idx = 0; idx < approvalEnableFlags.length; idx++) {
                approvalEnableFlags[idx] = false;
            }
        }

        // A page posted again can hold more bracket rows than the form now does (a sealed batch's
        // holds none): blank ones take them, so the post reaches the token check.
        while ((adjustmentBracketBeans != null) && (request.getParameter("adjustmentBracketBeans["
                + adjustmentBracketBeans.size() + "].amount") != null)) {
            adjustmentBracketBeans.add(new PayrollAdjustmentBracketBean());
        }

        // reset values from the viewbean
        total = null;

        logger.debug("reset(): end.");
    }

    /**
     * Builds one approval flag per payroll approval, in the iteration order of getApprovals(),
     * which fillApprovals relies on when it walks the same collection by index. The enable flags
     * get the same length, all false, until the page posts them. With no payroll or no approvals
     * the existing arrays are kept.
     */
    private void constructApprovalFlags()
    {
        if ((getBean() == null) ||
                ((getBean().getApprovals() == null) || getBean().getApprovals().isEmpty())) {
            // no approvals: keep the current flags
            return;
        }

        approvalFlags = new boolean[getBean().getApprovals().size()];

        int idx = 0;

        for (Approval approval : getBean().getApprovals()) {
            approvalFlags[idx] = approval.isApproved();
            idx++;
        }

        approvalEnableFlags = new boolean[approvalFlags.length];
    }

    /**
     * @throws Exception
     */
    public void initialize() throws Exception
    {
        // Sets up a new form: three approval slots, a deduction with a zero "other" amount, five
        // blank bracket rows and modifyGrossAmount on, which reset would otherwise set to false.
        logger.debug("initialize:");

        super.initialize();
        approvalFlags = new boolean[3];
        approvalEnableFlags = new boolean[3];

        deduction = new Deduction();
        deduction.setOther(new Money());
        logger.debug("initialize: 2");

        // bracket adjustments
        adjustmentBracketBeans = new ArrayList<PayrollAdjustmentBracketBean>();

        for (int idx = 0; idx < 5; idx++) {
            adjustmentBracketBeans.add(new PayrollAdjustmentBracketBean());
        }

        timePeriodKey = null;
        setProperty("modifyGrossAmount", "true");

        logger.debug("initialize(): end.");
    }

    /* (non-Javadoc)
     * @see biz.raldanix.web.forms.Viewbean#setDefaults()
     */
    public void setDefaults()
    {
        // Only a new payroll takes its defaults from the preferences; a saved one keeps what
        // populateView loaded from it.
        if (!getBean().isPersistent()) {
            loadPreferences();
        }
    }

    /**
     * Populates the view from the given databean.
     *
     * @param databean The object instance
     * @throws Exception
     */
    public void populateView(final Databean databean,
        final HttpServletRequest request) throws Exception
    {
        // setDatabean must come first since every later step reads getBean(). Preferences are
        // loaded before debitAccount is set below, so a payroll's own debit account replaces the
        // preferred one and the preferred one is shown only when the payroll has none (an empty
        // string is set then).
        logger.debug("populateView(): entering");
        setDatabean(databean);

        Payroll payroll = getBean();

        if (!payroll.isClosed()) {
            loadPreferences();
        }

        // load payroll contents: some depends on batch type
        logger.debug("populateView(): loading the contents");
        // Sets the contents field, the baseline that processContents later diffs the posted keys
        // against.
        getContents();
        logger.debug("populateView(): 3");
        // assign various types
        if (payroll.getCategory() != null) {
            categoryKey = payroll.getCategory().getKey();
        } else {
            categoryKey = null;
        }

        if (payroll.getTimePeriod() != null) {
            timePeriodKey = payroll.getTimePeriod().getKey();
        } else {
            timePeriodKey = null;
        }

        setProperty("debitAccount",
            (payroll.getDebitAccount() == null) ? ""
                                                    : payroll.getDebitAccount()
                                                             .toString());

        DAOProxy dao = getDAO();

        // The credit account is loaded again as a GLAccount and put back on the payroll, so its
        // automatic credit account can be read for the bankAccount property.
        if (payroll.getCreditAccount() != null) {
            dao.setJbClass(GLAccount.class);
            GLAccount creditAccount = (GLAccount) dao.load(payroll.getCreditAccount()
                                                                  .getKey());
            auxAccountKey = creditAccount.getKey();
            payroll.setCreditAccount(creditAccount);
            setProperty("auxAccount", creditAccount.toString());
            setProperty("bankAccount",
                creditAccount.getAutoCreditAccount().toString());
        } else {
            auxAccountKey = null;
        }

        logger.debug("populateView(): deduction");

        // A payroll without a deduction gets a blank one in its own currency with a zero "other"
        // amount, so the form always has a deduction to bind to.
        if (payroll.getDeduction() != null) {
            deduction = payroll.getDeduction();
        } else {
            deduction = new Deduction();
            deduction.setCurrencyCode(payroll.getCurrency());
            deduction.setOther(new Money());
        }

        setProperty("adjustmentLabel", payroll.getAdjustmentLabel());
        setProperty("adjustmentAccount",
            (payroll.getAdjustmentAccount() == null) ? ""
                                                         : payroll.getAdjustmentAccount()
                                                                  .toString());
        setProperty("modifierPercentage",
            ConvertUtils.toString(payroll.getModifierPercentage(), Locale.US,
                "0.0#"));
        setProperty("modifyGrossAmount",
            payroll.isModifyGrossAmount() ? "true" : "false");

        // adjustment brackets
        adjustmentBracketBeans = new ArrayList<PayrollAdjustmentBracketBean>();

        if ((payroll.getAdjustmentBrackets() != null) &&
                !payroll.getAdjustmentBrackets().isEmpty()) {
            // Existing brackets are sorted on the payroll itself before being copied into rows, so
            // the rows appear in the brackets' natural order.
            Collections.sort(payroll.getAdjustmentBrackets());

            for (Payroll.AdjustmentBracket bracket : payroll.getAdjustmentBrackets()) {
                adjustmentBracketBeans.add(new PayrollAdjustmentBracketBean(
                        bracket));
            }
        }

        // An open batch gets three extra blank rows for new brackets, e.g. two saved brackets give
        // five rows; a closed batch gets only its saved rows.
        if (!payroll.isClosed()) {
            for (int idx = 0; idx < 3; idx++) {
                adjustmentBracketBeans.add(new PayrollAdjustmentBracketBean());
            }
        }

        // set properties
        setProperty("classification", payroll.getClassification());
        setProperty("label", payroll.getLabel());
        setProperty("template", payroll.isTemplate() ? "true" : "false");
        setProperty("templateDescription",
            payroll.getTemplateDescription());
        setProperty("skipZeroNet", payroll.isSkipZeroNet() ? "true" : "false");
        setProperty("description", payroll.getDescription());
        setProperty("type",
            (payroll.getType() == null) ? "" : payroll.getType().toString());
        setProperty("journalPage", payroll.getJournalPage());
        setProperty("usingPreferredPayAccount",
            payroll.isUsingPreferredPayAccount() ? "true" : "false");
        setProperty("note", payroll.getNote());

        if (payroll.getGrossAmount() != null) {
            setProperty("grossCurrencyCode",
                payroll.getGrossAmount().getCurrencyCode());
            setProperty("grossAmount",
                payroll.getGrossAmount().amountAsString());
        }

        // Approval flags are rebuilt from the payroll here, after all form properties are set; the
        // total below is then forced to recompute with no message sink.
        logger.debug("populateView(): contructing approval flags");
        constructApprovalFlags();

        logger.debug(" calculating the batch total");
        // load the total so it can be shown during edit mode
        calculateTotal(true, null);
        logger.debug("populateView(): end");
    }

    /**
     * Populates the payroll from the view: fills an open payroll, re-opens a
     * closed one on request, otherwise processes its approvals.
     *
     * @param request to be used to load the approval record.
     * @param messages
     * @throws Exception
     */
    public void populateModel(final HttpServletRequest request,
        final ActionMessages messages) throws Exception
    {
        // Exactly one path runs: an open payroll is filled from the form; a closed one is
        // re-opened when requested, clearing its close data and stored total so the total is
        // recomputed; any other closed payroll only takes approval changes. The note is copied in
        // every case.
        logger.debug(">populateModel(): populating the payroll object...");
        Payroll payroll = getBean();

        // Populate the payroll object when the payroll is opened
        if (!payroll.isClosed()) {
            fillPayroll(request, messages);
        } else if (reopenning) {
            logger.debug(">populateModel(): re-opening payroll");
            payroll.setClosed(false);
            payroll.setClosedDate(null);
            payroll.setClosedBy(null);
            payroll.setPayrollTotal(null);
        } else if (reopenningApproved) {
            logger.debug(">populateModel(): re-opening sealed payroll");
            payroll.setClosed(false);
            payroll.setClosedDate(null);
            payroll.setClosedBy(null);
            payroll.setPayrollTotal(null);
            payroll.setReOpenApprovedRequest(true);
        } else {
            logger.debug(">populateModel(): fill approvals");
            fillApprovals(request);
        }

        payroll.setNote(stripBlanks((String) getProperty("note")));
        logger.debug(">populateModel(): done");
    }

    /**
     *
     * @param request
     * @param messages
     * @throws Exception
     */
    private void fillPayroll(final HttpServletRequest request,
        final ActionMessages messages) throws Exception
    {
        // Fills an open payroll from the form. Category and credit account are loaded only when
        // their key changed; a null or non-positive key clears them. fillAccount may add format
        // messages without stopping the fill, and parse failures on the gross amount or modifier
        // percentage abort it with an exception. Contents are applied by processContents before
        // the adjustment fields, and brackets are merged before the deduction test, which reads
        // them.
        logger.debug(">fillPayroll(): populating the prl object...");

        double amount;
        Money money;
        Payroll payroll = getBean();
        DAOProxy dao = getDAO();

        // get The category
        if ((categoryKey != null) && (categoryKey > 0)) {
            // Loading is skipped when the key already matches the payroll's category, so an
            // unchanged selection does not reload it.
            if ((payroll.getCategory() == null) ||
                    ((payroll.getCategory() != null) &&
                    !categoryKey.equals(payroll.getCategory().getKey()))) {
                logger.debug(">fillPayroll(): getting The category...");
                dao.setJbClass(TrxCategory.class);
                payroll.setCategory((TrxCategory) dao.load(categoryKey));
            }
        } else {
            payroll.setCategory(null);
        }

        // get The aux account
        if ((auxAccountKey != null) && (auxAccountKey > 0)) {
            // Same rule as the category: reloaded only when the posted key differs from the
            // current credit account.
            if ((payroll.getCreditAccount() == null) ||
                    ((payroll.getCreditAccount() != null) &&
                    !auxAccountKey.equals(payroll.getCreditAccount().getKey()))) {
                logger.debug(">fillPayroll(): getting The credit account...");
                dao.setJbClass(GLAccount.class);
                payroll.setCreditAccount((GLAccount) dao.load(auxAccountKey));
            }
        } else {
            payroll.setCreditAccount(null);
        }

        fillAccount(request, messages);

        // Populate simple properties
        logger.debug(">fillPayroll(): populating simple properties...");
        payroll.setClassification(stripBlanks((String) getProperty(
                    "classification")));
        payroll.setLabel(stripBlanks((String) getProperty("label")));
        payroll.setDescription(stripBlanks((String) getProperty("description")));
        payroll.setTemplate(ConvertUtils.toBoolean(getProperty("template"), false));
        payroll.setTemplateDescription(stripBlanks((String) getProperty(
                    "templateDescription")));
        payroll.setSkipZeroNet(ConvertUtils.toBoolean(getProperty(
                    "skipZeroNet"), false));

        // gross amount
        logger.debug(">fillPayroll(): populating the gross amount...");

        // A blank gross amount leaves the payroll's value as it is; only an entered value can
        // change or clear it.
        if (!isBlank((String) getProperty("grossAmount"))) {
            String currCode = payroll.getCurrency();

            try {
                amount = Double.parseDouble(getProperty("grossAmount").toString());

                // An entered zero clears the gross amount rather than storing a zero Money; e.g.
                // "0" or "0.00" set it to null.
                if (Double.compare(amount, 0.0) == 0) {
                    payroll.setGrossAmount(null);
                } else {
                    money = new Money(amount, currCode);

                    // An equal amount in the same currency leaves the existing Money on the
                    // payroll.
                    if (!money.equals(payroll.getGrossAmount())) {
                        payroll.setGrossAmount(money);
                    }
                }
            } catch (NumberFormatException nfe) {
                logger.error("Error converting the gross amount", nfe);
                throw new Exception("Error converting the gross amount", nfe);
            }
        }

        payroll.setJournalPage(stripBlanks((String) getProperty("journalPage")));
        payroll.setUsingPreferredPayAccount(ConvertUtils.toBoolean(getProperty(
                    "usingPreferredPayAccount"), false));

        // contents
        processContents();
        logger.debug(">fillPayroll(): prl contents processed successfully.");

        // adjustment props
        payroll.setAdjustmentLabel(stripBlanks((String) getProperty(
                    "adjustmentLabel")));

        if (!isBlank((String) getProperty("modifierPercentage"))) {
            try {
                Float percentage = Float.valueOf(
                        (String) getProperty("modifierPercentage"));

                // Only a positive percentage is stored: "0" or a negative value leaves the
                // previous percentage unchanged, while a blank field clears it.
                if ((percentage != null) && (percentage > 0)) {
                    payroll.setModifierPercentage(percentage);
                }
            } catch (NumberFormatException nfe) {
                logger.error("Error converting the modifier percentage", nfe);
                throw new Exception("Error converting the modifier percentage",
                    nfe);
            }
        } else {
            payroll.setModifierPercentage(null);
        }

        // The bracket rows are merged next with the remote user, before the deduction test below
        // reads them.
        payroll.setModifyGrossAmount(ConvertUtils.toBoolean(
                getProperty("modifyGrossAmount"), false));

        // adjustment brackets
        populateAdjustmentBracketBeans(request.getRemoteUser());

        // deduction
        logger.debug(">fillPayroll(): setting the deduction object");

        // A new deduction is attached when it holds amounts, or when it has a description for
        // "other" and the batch has a modifier percentage or a non-empty bracket row. A deduction
        // that is already persisted is left as it is. The currency is copied first so it matches
        // the batch.
        if ((deduction != null) && !deduction.isPersistent() &&
                (!deduction.isEmpty() || (!isBlank(deduction.getDescriptionForOther()) &&
                    ((payroll.getModifierPercentage() != null) ||
                    !PayrollAdjustmentBracketBean.isEmpty(adjustmentBracketBeans))))) {
            deduction.setCurrencyCode(payroll.getCurrency());
            payroll.setDeduction(deduction);
        }
    }

    /**
     * @param request
     * @throws ApprovalException
     */
    private void fillApprovals(final HttpServletRequest request)
        throws ApprovalException
    {
        // Applies approval checkbox changes to the payroll's approvals, matched by index with
        // approvalFlags and approvalEnableFlags. Nothing happens when the posted flag count
        // differs from the approval count. An approval changes only when its checkbox was enabled
        // and the user holds the approval's role. For example, flags true and false against an
        // unapproved and an approved approval, both enabled and the user in both roles, approve
        // the first, unapprove the second and write two audit entries.
        boolean changed = false;
        int idx = 0;
        Payroll payroll = getBean();
        Collection<Approval> approvals = payroll.getApprovals();

        if ((approvals != null) && (approvals.size() == approvalFlags.length)) {
            // now set the approvals based on the array of boolean flags returned
            // based on enabled check boxes
            String user = request.getRemoteUser();
            logger.debug(">populateModel(): Processing approvals for user: " +
                user);

            // idx advances for every approval, skipped or not, so flags stay aligned with the
            // collection order used by constructApprovalFlags.
            for (Approval approval : approvals) {
                // decide whether we are approving, unapproving or do nothing
                // to decide this we check the enabled flag for the corresponding
                // checkbox and the role the user has as to whether he/she approved
                // the form.
                if (approvalEnableFlags[idx] &&
                        request.isUserInRole(approval.getRole().getName())) {
                    // if the check box has been unchecked ...
                    if (!approvalFlags[idx] && approval.isApproved()) {
                        // unapprove
                        approval.unapprove();
                        changed = true;
                        payroll.insertAuditTrail(request.getRemoteUser(),
                            AuditTrailMessages.APPROVAL_ACCEPTED_UNDONE,
                            approval.getRole().getName());

                        // if the check box has been checked ...
                    } else if (approvalFlags[idx] && !approval.isApproved()) {
                        // approve
                        approval.setDate(Calendar.getInstance().getTime());
                        approval.setApprovedByName(user);
                        approval.approve();
                        changed = true;
                        payroll.insertAuditTrail(request.getRemoteUser(),
                            AuditTrailMessages.APPROVAL_ACCEPTED,
                            approval.getRole().getName());
                    }
                }

                idx++;
            }

            // The status is recomputed only after a change; a completed approval adds a final
            // audit entry carrying the payroll total.
            if (changed) {
                // update approval status
                getBean().updateApprovalStatus();

                // if the payroll is approved, then audit it.
                if (payroll.isApproved()) {
                    payroll.insertAuditTrail(request.getRemoteUser(),
                        AuditTrailMessages.APPROVAL_COMPLETED,
                        payroll.getPayrollTotal().toString());
                }
            }
        }
    }

    /**
     *
     * @param request
     * @param messages
     */
    private void fillAccount(final HttpServletRequest request,
        final ActionMessages messages)
    {
        // Reads the debit and adjustment accounts from text of the form "123-Name: Description":
        // three digits, a dash, text, a colon and a space, then more text. A value in any other
        // shape adds a format message and leaves the account as it is, and a blank value also
        // leaves it. A changed account is logged through ViewUtils.logChanges into changes, then
        // written as its own audit entry.
        StringBuilder changes = new StringBuilder(256);
        String account = stripBlanks((String) getProperty("debitAccount"));
        Payroll payroll = getBean();

        // fill the debit account
        if (!isBlank(account)) {
            if (!account.matches("^[0-9]{3}-.+: .+$")) {
                messages.add("property(debitAccount)",
                    new ActionMessage("error.field.format"));
            } else {
                logger.debug("fillAccounts(): debitAccount " + account);

                Account currAccount = ViewUtils.loadAccount(account, getDAO());

                // The account is set, and the change logged, only when the payroll has none or the
                // loaded account has a different key.
                if ((payroll.getDebitAccount() == null) ||
                        (payroll.getDebitAccount() != null) &&
                        !currAccount.getKey()
                                        .equals(payroll.getDebitAccount()
                                                           .getKey())) {
                    ViewUtils.logChanges(payroll, currAccount.getNumber(),
                        (payroll.getDebitAccount() == null) ? null
                                                                : payroll.getDebitAccount()
                                                                         .getNumber(),
                        "Compte d\u00e9pense", changes);
                    payroll.setDebitAccount(currAccount);
                }
            }
        }

        // Any text logged into changes produces an audit entry; the builder is then replaced so
        // the adjustment account change gets a separate entry.
        if (changes.length() > 1) {
            payroll.insertAuditTrail(request.getRemoteUser(),
                "audittrail.account.changed", changes.toString());
            changes = new StringBuilder(256);
        }

        // fill the adjustment account
        account = stripBlanks((String) getProperty("adjustmentAccount"));

        // Same steps for the adjustment account, which pairs with the "other" deduction, the
        // modifier percentage and the bracket rows.
        if (!isBlank(account)) {
            if (!account.matches("^[0-9]{3}-.+: .+$")) {
                messages.add("property(adjustmentAccount)",
                    new ActionMessage("error.field.format"));
            } else {
                logger.debug("fillAccounts(): adjustmentAccount " + account);

                Account currAccount = ViewUtils.loadAccount(account, getDAO());

                if ((payroll.getAdjustmentAccount() == null) ||
                        (payroll.getAdjustmentAccount() != null) &&
                        !currAccount.getKey()
                                        .equals(payroll.getAdjustmentAccount()
                                                           .getKey())) {
                    ViewUtils.logChanges(payroll, currAccount.getNumber(),
                        (payroll.getAdjustmentAccount() == null) ? null
                                                                     : payroll.getAdjustmentAccount()
                                                                              .getNumber(),
                        "Compte adjustement", changes);
                    payroll.setAdjustmentAccount(currAccount);
                }
            }
        }

        if (changes.length() > 1) {
            payroll.insertAuditTrail(request.getRemoteUser(),
                "audittrail.account.changed", changes.toString());
        }
    }

    /**
     * Fills the current payroll from the template chosen by templateKey: type, region, currency,
     * accounts, classification, category, description, gross amount, note and payees, with the
     * label prefixed "DUP - ". The deduction is copied through replica(). Preferences are loaded
     * last, so a preferred debit account replaces the template's in the debitAccount property. A
     * null or non-positive key leaves the payroll unchanged; the returned messages are empty in
     * every path.
     */
    public ActionMessages batchFromTemplate() throws Exception
    {
        logger.debug(">loadTemplate(): populating the batch object...");

        ActionMessages messages = new ActionMessages();
        Payroll payroll = getBean();
        DAOProxy dao = getDAO();

        if ((getTemplateKey() != null) && (getTemplateKey() > 0)) {
            Payroll template = (Payroll) dao.load(getTemplateKey());

            payroll.setType(template.getType());
            payroll.setRegion(template.getRegion());
            payroll.setCurrency(template.getCurrency());

            payroll.setCreditAccount(template.getCreditAccount());
            payroll.setDebitAccount(template.getDebitAccount());
            payroll.setClassification(template.getClassification());
            payroll.setCategory(template.getCategory());
            payroll.setDescription(template.getDescription());
            payroll.setLabel("DUP - ".concat(template.getLabel()));

            // copy the deduction
            if (template.getDeduction() != null) {
                payroll.setDeduction(template.getDeduction().replica());
            }

            // Fill in the detail
            payroll.setGrossAmount(template.getGrossAmount());

            // note
            payroll.setNote(template.getNote());

            // add the payees
            Collection list = template.getPayees();

            if ((list != null) && !list.isEmpty()) {
                for (Iterator it = list.iterator(); it.hasNext();) {
                    payroll.insert((Payee) it.next());
                }
            }

            loadPreferences();
        }

        return messages;
    }

    /**
     * @return ActionErrors object
     * @param mapping
     * @param request
     */
    public ActionErrors validate(final ActionMapping mapping,
        final HttpServletRequest request)
    {
        // A closed batch is not validated. The form values are checked in turn; validateTimePeriod
        // also sets the loaded time period on the payroll, so validating changes the bean. Several
        // checks read properties written by other methods: auxAccounts from getAuxAccounts, and
        // prefFrequency from loadPreferences, which validateTimePeriod calls when needed.
        String property;
        ActionErrors errors = new ActionErrors();
        Payroll payroll = getBean();

        if (payroll.isClosed()) {
            return errors;
        }

        // Time period constraint
        if (payroll.isPersistent()) {
            // For a saved payroll the stored period is checked first; an unactivated period is
            // reported instead of a closed one. validateTimePeriod then checks the newly selected
            // period, so both can report.
            if ((payroll.getTimePeriod() != null) &&
                    !payroll.getTimePeriod().isActivated()) {
                errors.add("statusMessages",
                    new ActionMessage("error.timePeriod.notActivated"));
            } else if ((payroll.getTimePeriod() != null) &&
                    payroll.getTimePeriod().isClosed()) {
                errors.add("formError",
                    new ActionMessage("error.timePeriod.closed"));
            }
        }

        logger.debug("validate: 0");

        // Simple property constraints
        if (isBlank((String) getProperty("label"))) {
            errors.add("property(label)", new ActionMessage("error.required"));
        }

        property = (String) getProperty("journalPage");

        // The journal page is one to three digits, a dash and exactly two digits, e.g. "7-03" or
        // "125-12"; "1234-01" and "7-3" fail.
        if (isBlank(property)) {
            errors.add("property(journalPage)",
                new ActionMessage("error.required"));
        } else if (!property.matches("[0-9]{1,3}\\-[0-9]{2}")) {
            errors.add("property(journalPage)",
                new ActionMessage("error.journalPage.format"));
        }

        // Only a negative or unparsable gross amount fails; blank and zero pass, and fillPayroll
        // turns zero into no amount.
        if (!isBlank((String) getProperty("grossAmount"))) {
            try {
                if (Double.parseDouble((String) getProperty("grossAmount")) < 0) {
                    errors.add("property(grossAmount)error",
                        new ActionMessage("error.amount.lowerThanZero"));
                }
            } catch (NumberFormatException nfe) {
                errors.add("property(grossAmount)error",
                    new ActionMessage("error.amount.invalid"));
            }
        }

        // validate time period.
        logger.debug("validate: 2 - time period");
        validateTimePeriod(errors, payroll);

        logger.debug("validate: 3");

        // Other-allowance batches need no debit account; every other type needs one in the
        // "123-Name: Description" shape that fillAccount parses.
        if (!payroll.getType().isOtherAllowances()) {
            property = (String) getProperty("debitAccount");

            if (isBlank(property)) {
                errors.add("property(debitAccount)",
                    new ActionMessage("error.required"));
            } else if (!property.matches("^[0-9]{3}-.+: .+$")) {
                errors.add("property(debitAccount)",
                    new ActionMessage("error.field.format"));
            }
        }

        // validate aux account: only valid when it matches the provided key if the
        // account list is based on the selected currency.
        GLAccount creditAccount = null;

        // The credit account is valid only when its key is among the accounts last listed by
        // getAuxAccounts, which were chosen by the payroll's currency; a missing list or key
        // reports it as required.
        if ((auxAccountKey != null) && (auxAccounts != null) &&
                !auxAccounts.isEmpty()) {
            creditAccount = (GLAccount) Utils.retrieveDatabean(auxAccounts,
                    auxAccountKey);
        }

        if (creditAccount == null) {
            errors.add("auxAccountKey", new ActionMessage("error.required"));
        }

        // A non-zero "other" deduction needs its description first and then an adjustment account
        // in the account shape; its currency is set to the batch's whatever the outcome.
        if ((deduction != null) && (deduction.getOther() != null) &&
                !deduction.getOther().isZero()) {
            // deduction is set: check adj label/prop and adj account
            if (isBlank(deduction.getDescriptionForOther())) {
                errors.add("deduction.descriptionForOther",
                    new ActionMessage("error.required"));
            } else {
                property = (String) getProperty("adjustmentAccount");

                if (isBlank(property)) {
                    errors.add("property(adjustmentAccount)",
                        new ActionMessage("error.required"));
                } else if (!property.matches("^[0-9]{3}-.+: .+$")) {
                    errors.add("property(adjustmentAccount)",
                        new ActionMessage("error.field.format"));
                }
            }

            deduction.getOther().setCurrencyCode(payroll.getCurrency());
        }

        // adjustments
        validateModifierPercentage(errors);

        // bracket adjustments
        validateAdjustmentBracketBeans(errors);
        logger.debug("validate: 8");

        // A template batch needs a template description, the label getTemplates shows for it.
        if (ConvertUtils.toBoolean(String.valueOf(getProperty("template")), false)) {
            logger.debug("validate: 8.5");

            if (isBlank((String) getProperty("templateDescription"))) {
                errors.add("property(templateDescription)error",
                    new ActionMessage("error.required"));
            }
        }

        logger.debug("validate: end");

        return errors;
    }

    /**
     *
     * @param mapping
     * @param request
     * @return ActionMessages object
     */
    public ActionMessages validateCurrencyAndRegion(final ActionMapping mapping,
        final HttpServletRequest request)
    {
        // Region and currency must both be present; the currency must be a code java.util.Currency
        // knows, which throws for unknown codes. Uppercasing first lets a lowercase code such as
        // "usd" pass.
        ActionMessages errors = new ActionMessages();
        Payroll payroll = getBean();

        if (isBlank(payroll.getRegion())) {
            errors.add("bean.region", new ActionMessage("error.required"));
        }

        if (isBlank(payroll.getCurrency())) {
            errors.add("bean.currency",
                new ActionMessage("error.required"));
        } else {
            try {
                Currency.getInstance(payroll.getCurrency().toUpperCase());
            } catch (Exception e) {
                errors.add("bean.currency",
                    new ActionMessage("error.currency.invalid"));
            }
        }

        return errors;
    }

    private void validateTimePeriod(final ActionMessages errors,
        final Payroll payroll)
    {
        // Loads the period chosen by timePeriodKey and checks it is activated and open; being
        // partially deactivated blocks only new payrolls. Its frequency must then suit the batch
        // type, using the preferred frequency loaded on demand. A missing key or a key that loads
        // nothing reports the period as required; otherwise the period is set on the payroll.
        TimePeriod timePeriod = null;

        if (timePeriodKey != null) {
            timePeriod = (TimePeriod) getDAO(TimePeriod.class).load(timePeriodKey);

            if (timePeriod != null) {
                if (!timePeriod.isActivated()) {
                    logger.debug("validate: timePeriod.notActivated");
                    errors.add("formError",
                        new ActionMessage("error.timePeriod.notActivated"));
                }

                if (timePeriod.isClosed()) {
                    logger.debug("validate: timePeriod.closed");
                    errors.add("formError",
                        new ActionMessage("error.timePeriod.closed"));
                }

                if (!payroll.isPersistent() &&
                        timePeriod.isPartiallyDeactivated()) {
                    logger.debug("validate: timePeriod.partiallyDeactivated");
                    errors.add("formError",
                        new ActionMessage(
                            "error.timePeriod.partiallyDeactivated"));
                }

                if (!prefsLoaded) {
                    loadPreferences();
                }

                // the period frequency must match the preferred frequency
                // or one of the frequencies allowed for the batch type
                if (payroll.getType().isPayrollConsultant() ||
                        payroll.getType().isPayrollIntern()) {
                    // Consultant and intern batches accept the preferred frequency or bimonthly.
                    if (!(timePeriod.getFrequency().equals(prefFrequency) ||
                            timePeriod.getFrequency()
                                          .getValue()
                                          .equals("bimonthly"))) {
                        errors.add("formError",
                            new ActionMessage("error.payroll.timePeriod.frequency"));
                    }
                } else if (payroll.getType().isPayrollTemporary()) {
                    // Temporary batches accept the preferred frequency or monthly.
                    if (!(timePeriod.getFrequency().equals(prefFrequency) ||
                            timePeriod.getFrequency()
                                          .getValue()
                                          .equals("monthly"))) {
                        errors.add("formError",
                            new ActionMessage("error.payroll.timePeriod.frequency"));
                    }
                } else if (payroll.getType().isPayrollFulltime() &&
                        !payroll.getRegion().equals(Department.REGION_PORT_AU_PRINCE)) {
                    // Full-time batches outside the REGION_PORT_AU_PRINCE region accept the
                    // preferred frequency or monthly.
                    if (!(timePeriod.getFrequency().equals(prefFrequency) ||
                            timePeriod.getFrequency()
                                          .getValue()
                                          .equals("monthly"))) {
                        errors.add("formError",
                            new ActionMessage("error.payroll.timePeriod.frequency"));
                    }
                } else if (payroll.getType().isPayrollBonus() ||
                        payroll.getType().isPayrollBonusConsultants()) { // bonus and bonus consultants
                    // Bonus and consultant-bonus batches accept the preferred, bimonthly or
                    // monthly frequency.
                    if (!((timePeriod.getFrequency().equals(prefFrequency)) ||
                            timePeriod.getFrequency()
                                          .getValue()
                                          .equals("bimonthly") ||
                            timePeriod.getFrequency()
                                          .getValue()
                                          .equals("monthly"))) {
                        errors.add("formError",
                            new ActionMessage("error.payroll.timePeriod.frequency"));
                    }
                } else if (!timePeriod.getFrequency().equals(prefFrequency)) {
                    // Every other type, including prize batches and full-time batches in that
                    // region, must match the preferred frequency exactly.
                    errors.add("formError",
                        new ActionMessage("error.payroll.timePeriod.frequency"));
                }
            }
        }

        if (timePeriod == null) {
            logger.debug("validate: timePeriodKey");
            errors.add("timePeriodKey", new ActionMessage("error.required"));
        } else {
            payroll.setTimePeriod(timePeriod);
        }
    }

    /**
     * @param errors
     */
    private void validateModifierPercentage(final ActionMessages errors)
    {
        // A negative or unparsable percentage is an error. Any other entered value, zero included,
        // requires an adjustment account in the account shape and a description for the "other"
        // deduction; e.g. "5" with no adjustment account reports the account as required.
        String property = (String) getProperty("modifierPercentage");

        if (!isBlank(property)) {
            try {
                if (Float.parseFloat((String) getProperty("modifierPercentage")) < 0) {
                    errors.add("property(modifierPercentage)",
                        new ActionMessage("error.amount.lowerThanZero"));
                } else {
                    property = (String) getProperty("adjustmentAccount");

                    if (isBlank(property)) {
                        errors.add("property(adjustmentAccount)",
                            new ActionMessage("error.required"));
                    } else if (!property.matches("^[0-9]{3}-.+: .+$")) {
                        errors.add("property(adjustmentAccount)",
                            new ActionMessage("error.field.format"));
                    }

                    if (isBlank(deduction.getDescriptionForOther())) {
                        errors.add("deduction.descriptionForOther",
                            new ActionMessage("error.required"));
                    }
                }
            } catch (NumberFormatException nfe) {
                errors.add("property(modifierPercentage)",
                    new ActionMessage("error.amount.invalid"));
            }
        }
    }

    /**
     * @param errors
     */
    public void validateAdjustmentBracketBeans(final ActionMessages errors)
    {
        // Validates rows in order and stops at the first one after which the errors collection is
        // non-empty. The test reads the shared collection, so an error already added by validate
        // also stops the loop after the first row and skips the description and account checks
        // below. Once the rows pass and at least one is filled, the "other" description and then
        // the adjustment account are required.
        logger.debug("validateAdjustmentBracketBeans: begin");

        if (adjustmentBracketBeans != null) {
            for (Iterator<PayrollAdjustmentBracketBean> it = adjustmentBracketBeans.iterator();
                    it.hasNext();) {
                it.next().validate(errors);

                if (!errors.isEmpty()) {
                    break;
                }
            }
        }

        if (errors.isEmpty() &&
                !PayrollAdjustmentBracketBean.isEmpty(adjustmentBracketBeans)) {
            if (isBlank(deduction.getDescriptionForOther())) {
                errors.add("deduction.descriptionForOther",
                    new ActionMessage("error.required"));
            } else {
                String property = (String) getProperty("adjustmentAccount");

                if (isBlank(property)) {
                    errors.add("property(adjustmentAccount)",
                        new ActionMessage("error.required"));
                } else if (!property.matches("^[0-9]{3}-.+: .+$")) {
                    errors.add("property(adjustmentAccount)",
                        new ActionMessage("error.field.format"));
                }
            }
        }

        logger.debug("validateAdjustmentBracketBeans: end");
    }

    /**
     *
     * @param remoteUser
     * @throws Exception
     */
    public void populateAdjustmentBracketBeans(final String remoteUser)
        throws Exception
    {
        // Merges the bracket rows into the payroll. A new row with data becomes a bracket,
        // inserted only when fill accepts it. Any other row is compared with each existing bracket
        // through sameAs: an emptied match is removed through the iterator, which is how a user
        // deletes a bracket, and a match with data is updated and ends the scan.
        logger.debug("populateAdjustmentBracketBeans(): begin...");

        boolean isSame;
        Payroll payroll = getBean();

        if (adjustmentBracketBeans != null) {
            for (PayrollAdjustmentBracketBean bean : adjustmentBracketBeans) {
                // add a new bracket for each new, non-empty bean
                if (bean.isNew() && !bean.isEmpty()) {
                    Payroll.AdjustmentBracket bracket = new Payroll.AdjustmentBracket();

                    if (bean.fill(bracket, remoteUser)) {
                        logger.debug(
                            "populateAdjustmentBracketBeans(): adding " +
                            bean.getAmount());
                        payroll.insert(bracket);
                    }
                } else if (payroll.getAdjustmentBrackets() != null) {
                    for (Iterator it = payroll.getAdjustmentBrackets().iterator();
                            it.hasNext();) {
                        Payroll.AdjustmentBracket current = (Payroll.AdjustmentBracket) it.next();
                        isSame = bean.sameAs(current);

                        // if same and empty => delete
                        if (isSame && bean.isEmpty()) {
                            logger.debug(
                                "populateAdjustmentBracketBeans(): removing " +
                                bean.getAmount());
                            // Removal goes through the iterator so the bracket collection can
                            // change during the loop; the scan continues afterwards.
                            it.remove();
                            // if same and notempty => update
                        } else if (isSame) { // and not empty
                            bean.fill(current, remoteUser);
                            logger.debug(
                                "populateAdjustmentBracketBeans(): editting " +
                                bean.getAmount());

                            break;
                        }
                    }
                }
            }
        }

        logger.debug("populateAdjustmentBracketBeans(): end");
    }

    /**
     * Removes the contents no longer assigned and adds the new ones.
     *
     * @throws Exception
     */
    private void processContents() throws Exception
    {
        // Removals are applied first, from the payroll's timesheets for overtime batches or its
        // payees otherwise, then the newly assigned beans are inserted. Both steps depend on the
        // contents field set by getContents, so it must be current for this payroll. A removed
        // timesheet gets parent key -1 and an update task, and so does an inserted one, so the
        // timesheet side of the link is saved with the batch. The local contents variable shadows
        // the field.
        Payroll payroll = getBean();

        // first handle deletions
        List deletedContents = getRemovedContents();

        if ((deletedContents != null) && !deletedContents.isEmpty() &&
                (contents != null) && !contents.isEmpty()) {
            Collection contents;

            if (payroll.getType().isOvertime()) {
                contents = payroll.getTimesheets();
            } else {
                contents = payroll.getPayees();
            }

            if ((contents != null) && !contents.isEmpty()) {
                for (Iterator it = deletedContents.iterator(); it.hasNext();) {
                    Databean data = (Databean) it.next();

                    if (payroll.getType().isOvertime()) {
                        // remove parent keys from removed timesheets
                        data.setParentKey(-1L);
                        updateTimesheetTask((TimeSheet) data);
                    }

                    contents.remove(data);
                }
            }
        }

        // next handle insertions
        Collection newContents = getAddedContents();

        if ((newContents != null) && !newContents.isEmpty()) {
            for (Iterator it = newContents.iterator(); it.hasNext();) {
                Databean data = (Databean) it.next();

                if (payroll.getType().isOvertime()) {
                    payroll.insert((TimeSheet) data);
                    updateTimesheetTask((TimeSheet) data);
                } else {
                    payroll.insert((Payee) data);
                }
            }
        }
    }

    /**
     *
     * @param data the timesheet to update
     */
    private void updateTimesheetTask(TimeSheet data)
    {
        // The companion task manager is created on the payroll the first time one is needed and
        // reused for later timesheets.
        CompanionTaskManager task = getBean().getCompanionTaskManager();

        if (task == null) {
            task = new CompanionTaskManager();
            getBean().setCompanionTaskManager(task);
        }

        task.insertUpdateTask(data);
    }

    /**
     * Removes the employees on unpaid leave, or not activated, for the
     * entire time period.
     *
     * @return the status messages
     */
    public ActionMessages removeEmployeesOnUnpaidLeave()
    {
        // Drops payees with an unpaid leave spanning the whole time period, with a status message
        // for each; overtime, bonus, consultant-bonus and prize batches are skipped. The
        // deactivation test sits in the else branch of the leave check, so it applies only when
        // the leave query found no leaves at all. Payees are cast to Employee, so this expects
        // employee payees.
        ActionMessages messages = new ActionMessages();
        Payroll payroll = getBean();

        if (payroll.getType().isOvertime() ||
                payroll.getType().isPayrollBonus() ||
                payroll.getType().isPayrollBonusConsultants() ||
                payroll.getType().isPayrollPrize()) {
            return messages;
        }

        TimePeriod tp = payroll.getTimePeriod();
        Collection purge = new ArrayList();
        Collection<UnpaidLeave> leaves = getUnpaidLeavesForTheEntirePeriod();

        for (Payee pay : payroll.getPayees()) {
            Employee payee = (Employee) pay;

            if ((leaves != null) && !leaves.isEmpty()) {
                for (UnpaidLeave leave : leaves) {
                    if (leave.getEmployee().getKey().equals(payee.getKey())) {
                        purge.add(payee);

                        String msg = MessageFormat.format(
                                "{0} is out on leave and will be excluded from this payroll",
                                payee.getName());
                        // The false flag makes Struts use msg as literal text rather than as a
                        // resource key.
                        messages.add("statusMessages",
                            new ActionMessage(msg, false));
                        logger.info(msg);

                        break;
                    }
                }
            } else if (tp.hasDate(payee.getDeactivationDate()) &&
                    tp.hasDate(payee.getReactivationDate()) &&
                    (ConvertUtils.compareDates(tp.getBeginDate(),
                        payee.getDeactivationDate()) >= 0) &&
                    (ConvertUtils.compareDates(tp.getEndDate(),
                        payee.getReactivationDate()) <= 0)) {
                purge.add(payee);

                String msg = MessageFormat.format(
                        "{0} is not activated and will be excluded from this payroll",
                        payee.getName());
                messages.add("statusMessages",
                    new ActionMessage(msg, false));
                logger.info(msg);
            }
        }

        // Removal waits until the loop over payees is done, since removing from a collection while
        // iterating it with for-each fails.
        if (!purge.isEmpty()) {
            for (Iterator it = purge.iterator(); it.hasNext();) {
                payroll.getPayees().remove(it.next());
            }
        }

        return messages;
    }

    /**
     * Unpaid leaves of the payees covering the entire time period.
     *
     * @return the unpaid leaves, never null
     */
    private Collection<UnpaidLeave> getUnpaidLeavesForTheEntirePeriod()
    {
        // Finds active, undeleted leaves that are concluded or scheduled to conclude, belong to
        // one of the payees, start on or before the period's first day and return on or after its
        // last day. A leave starting in the middle of the period does not cover it and is
        // excluded. Named parameters are passed as parallel arrays of names, values and types; a
        // null result becomes an empty list.
        StringBuilder hql = new StringBuilder(375);
        hql.append("SELECT DISTINCT new biz.raldanix.hr.UnpaidLeave(ul.key, ul.parentKey, ul.cause, ul.effectiveDate,");
        hql.append("\n             ul.postponed, ul.concluded, ul.conclusionScheduled, ul.active, ul.deleted, ul.approvalStatus, ul.returnDate,");
        hql.append("\n             emp.birthDate, emp.firstName, emp.middleName, emp.lastName, emp.type, dept.name)");
        hql.append("\n FROM biz.raldanix.hr.UnpaidLeave ul");
        hql.append("\n JOIN ul.employee emp");
        hql.append("\n JOIN emp.department dept");
        hql.append("\n WHERE ul.active=TRUE");
        hql.append("\n   AND ul.deleted=FALSE");
        hql.append("\n   AND (ul.concluded=TRUE OR ul.conclusionScheduled=TRUE)");
        hql.append("\n   AND emp.key IN (:payees)");
        hql.append("\n   AND ul.effectiveDate <= :tpStart");
        hql.append("\n   AND ul.returnDate >= :tpEnd");

        Payroll payroll = getBean();
        DAOProxy dao = getDAO(UnpaidLeave.class);
        Collection leaves = dao.getObjects(hql.toString(),
                new String[] { "payees", "tpStart", "tpEnd" },
                new Object[] {
                    Utils.getKeys(payroll.getPayees()),
                    payroll.getTimePeriod()
                               .getBeginDate(),
                    payroll.getTimePeriod()
                               .getEndDate()
                },
                new String[] { "long-list", "date", "date" });

        if (leaves == null) {
            leaves = new ArrayList<UnpaidLeave>();
        }

        return leaves;
    }

    /**
     * Removes the employees with an unpaid absence covering the entire
     * time period.
     *
     * @return the status messages
     */
    public ActionMessages removeUnpaidAbsentees()
    {
        // Drops payees with an approved unpaid absence spanning the whole time period, with a
        // status message for each, matching an absence to an employee through its parent key. The
        // same batch types as in removeEmployeesOnUnpaidLeave are skipped, and removal again waits
        // until the loop over payees is done.
        ActionMessages messages = new ActionMessages();
        Payroll payroll = getBean();

        if (payroll.getType().isOvertime() ||
                payroll.getType().isPayrollBonus() ||
                payroll.getType().isPayrollBonusConsultants() ||
                payroll.getType().isPayrollPrize()) {
            return messages;
        }

        Collection purge = new ArrayList();
        Collection<Absence> absences = getUnpaidAbsencesForTheEntirePeriod();

        if ((absences != null) && !absences.isEmpty()) {
            for (Payee pay : payroll.getPayees()) {
                Employee payee = (Employee) pay;

                for (Absence absence : absences) {
                    if (absence.getParentKey().equals(payee.getKey())) {
                        purge.add(payee);

                        String msg = MessageFormat.format(
                                "{0} is absent and will be excluded from this payroll",
                                payee.getName());
                        messages.add("statusMessages",
                            new ActionMessage(msg, false));
                        logger.info(msg);

                        break;
                    }
                }
            }
        }

        if (!purge.isEmpty()) {
            for (Iterator it = purge.iterator(); it.hasNext();) {
                payroll.getPayees().remove(it.next());
            }
        }

        return messages;
    }

    /**
     * Approved unpaid absences of the payees covering the entire time period.
     *
     * @return the unpaid absences, never null
     */
    private Collection<Absence> getUnpaidAbsencesForTheEntirePeriod()
    {
        // Selects active, undeleted absences of the unpaid types for the payees whose approval has
        // a username and is neither unaccepted nor rejected, and that run from the period's first
        // day or earlier to its last day or later. The unpaid types are passed as strings to match
        // the type column. The four parameter arrays line up by position; a null result becomes an
        // empty list.
        StringBuilder hql = new StringBuilder(375);
        hql.append("SELECT DISTINCT new biz.raldanix.hr.Absence(abs.key, abs.parentKey, abs.type, abs.daysTotal, abs.fromDate, abs.toDate)");
        hql.append("\n FROM Absence abs");
        hql.append("\n INNER JOIN abs.approvals approval");
        hql.append("\n WHERE abs.active=TRUE");
        hql.append("\n   AND abs.deleted=FALSE");
        hql.append("\n   AND approval.username IS NOT NULL");
        hql.append("\n   AND NOT approval.accepted=FALSE");
        hql.append("\n   AND NOT approval.rejected=TRUE");
        hql.append("\n   AND abs.fromDate <= :fromDate");
        hql.append("\n   AND abs.toDate >= :toDate");
        hql.append("\n   AND abs.type IN (:types)");
        hql.append("\n   AND abs.parentKey IN (:employees)");

        Payroll payroll = getBean();
        DAOProxy dao = getDAO(Absence.class);

        Collection unpaidTypes = new ArrayList();

        for (Absence.Type type : Absence.Type.unpaidTypes()) {
            unpaidTypes.add(type.toString());
        }

        Collection absences = dao.getObjects(hql.toString(),
                new String[] {
                    "types", "employees", "fromDate", "toDate"
                },
                new Object[] {
                    unpaidTypes, Utils.getKeys(payroll.getPayees()),
                    payroll.getTimePeriod().getBeginDate(),
                    payroll.getTimePeriod().getEndDate()
                },
                new String[] { "string-list", "long-list", "date", "date" });

        if (absences == null) {
            absences = new ArrayList<Absence>();
        }

        return absences;
    }
}
