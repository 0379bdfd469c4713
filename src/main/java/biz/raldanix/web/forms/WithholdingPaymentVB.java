package biz.raldanix.web.forms;

import biz.raldanix.account.Account;
import biz.raldanix.account.GLAccount;
import biz.raldanix.account.Payment;
import biz.raldanix.account.PaymentInfo;
import biz.raldanix.account.TimePeriod;
import biz.raldanix.account.TrxCategory;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Department;
import biz.raldanix.base.Payee;
import biz.raldanix.base.PreferenceSet;
import biz.raldanix.base.ServiceProvider;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.payroll.WithholdingPayment;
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
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;

/**
 * This class is a view wrapper (bean) that is a convenience to the WebApp. 
 */
public class WithholdingPaymentVB extends Viewbean {
    /**
     * Form bean for a withholding batch. The type picks the deduction, the preferences supply the
     * payee and accounts, and submitted keys are resolved against the lists this bean built when
     * the form was shown. The logger is static because getStaticValue uses it.
     */
    protected static Log logger = LogFactory.getLog(WithholdingPaymentVB.class);

    /** this is pulled out as a parameter upon submit */
    private Long closedPeriodKey;
    /**
     * Filled by getClosedPeriods and searched by validatePeriod for closedPeriodKey.
     */
    private Collection<TimePeriod> closedPeriods;

    /**
     * Set by validatePaymentOptions and used as the period of the created payment.
     */
    private TimePeriod paymentTimePeriod;

    /** this is pulled out as a parameter upon submit */
    private Long timePeriodKey;
    /** This is used to generate the choices for available time periods */

    private Collection<TimePeriod> timePeriods;

    /** this is pulled out as a parameter upon submit */
    private Long auxAccountKey;
    /**
     * Filled by getAuxAccounts and searched for auxAccountKey.
     */
    private Collection<GLAccount> auxAccounts;

    /**
     * Resolved from auxAccountKey during validation; createPayment reads its auto-credit account.
     */
    private GLAccount auxAccount;

    private Long categoryKey;
    private Collection categories;

    private TrxCategory category;

    private String classification;
    private String journalPage;
    private String checkMemo;
    private String invoiceNo;
    private Account payableAccount;
    private Account interestAccount;
    private Long departmentKey;
    private Department paymentDepartment;
    private Payee withholdingPayee;

    /**
     * True once loadPreferences has run for the current type, whether or not anything was found.
     */
    private boolean prefsLoaded;

    /**
     * The user ID for the logged-in user.
     */
    private String currentUser;

    /**
     * This acts as a flag to the remote interface indicating if a reload of the
     * items is to be issued from the data source.
     */
    private boolean reloadItems;

    /**
     * This will be a collection of WithholdingPaymentItem object Or Payments
     * object when created
     */
    private Collection<Payment> items = new ArrayList<Payment>();

    /**
     * The total of all the line items.
     */
    private Money itemTotal;

    /**
     * Type seen at the last reset. It is "" at construction so the first typed reset reloads the
     * preferences.
     */
    private String _type = "";

    private static final long serialVersionUID = -424990905812328867L;

    /**
     * Constructor that initializes the ServiceProvider specific field values.
     */
    public WithholdingPaymentVB() {
        super(WithholdingPayment.class.getName());
        // a lazy member would be handy for Entries...
        setLazyMembers(new String[] { "items", "payment", "payment.debitAccount", "payment.bankAccount", "payment.creditAccount", "interestAccount", "timePeriod",
                "items.deduction" });
        setLazyMembersForBrowse(new String[] { "timePeriod" });
        setComparator(new WithholdingPayment.WithholdingPaymentComparator());

    }

    /**
     * Specifies Module Specific Authorization Strings.
     * 
     * @note DO NOT OVERRIDE the other getSecurityXYZ methods.
     */
    public Map<String, String> getSecurityMap() {
        // Each action maps to its own permission key, so a new action needs an entry here.
        Map<String, String> securityMap = new HashMap<String, String>();
        securityMap.put("create", "security.withholdingPayment.create");
        securityMap.put("read", "security.withholdingPayment.read");
        securityMap.put("update", "security.withholdingPayment.update");
        securityMap.put("delete", "security.withholdingPayment.delete");
        securityMap.put("incinerate", "security.withholdingPayment.incinerate");
        securityMap.put("reload", "security.withholdingPayment.reload");
        return securityMap;
    }

    /**
     * This method calls setDatabean.
     * 
     * @param aBean
     *            The WithholdingPayment object to set.
     */
    public void setBean(WithholdingPayment aBean) {
        setDatabean(aBean);
    }

    /**
     * This method calls getDatabean.
     * 
     * @return The WithholdingPayment object that is wrapped.
     */
    public WithholdingPayment getBean() {
        return (WithholdingPayment) getDatabean();
    }

    /**
     * Set the closedPeriodKey by accepting a parameter from a request.
     * 
     * @param aKey
     *            The closedPeriodKey to set.
     */
    public void setClosedPeriodKey(Long aKey) {
        closedPeriodKey = aKey;
    }

    /**
     * This method retrieves the closedPeriodKey that is bound to the request.
     * 
     * @return closedPeriodKey
     */
    public Long getClosedPeriodKey() {
        return closedPeriodKey;
    }

    /**
     * Set the timePeriodKey by accepting a parameter from a request.
     * 
     * @param aKey
     *            The timePeriodKey to set.
     */
    public void setTimePeriodKey(Long aKey) {
        timePeriodKey = aKey;
    }

    /**
     * This method retrieves the timePeriodKey that is bound to the request.
     * 
     * @return timePeriodKey
     */
    public Long getTimePeriodKey() {
        return timePeriodKey;
    }

    /**
     * Sets the currentUser which is the id of the user making changes to this
     * bean.
     * 
     * @param aUser
     *            The currentUser to set.
     */
    public void setCurrentUser(String aUser) {
        currentUser = aUser;
    }

    /**
     * This method retrieves the currentUser that is bound to the request.
     * 
     * @return String
     */
    public String getCurrentUser() {
        return currentUser;
    }

    /**
     * Set the auxAccountKey by accepting a parameter from a request.
     * 
     * @param aKey
     *            The auxAccountKey to set.
     */
    public void setAuxAccountKey(Long aKey) {
        auxAccountKey = aKey;
    }

    /**
     * This method retrieves the auxAccountKey that is bound to the request.
     * 
     * @return auxAccountKey
     */
    public Long getAuxAccountKey() {
        return auxAccountKey;
    }

    /**
     * This method sets the payableAccount object that is wrapped into the
     * Payment object.
     * 
     * @param account
     *            The payableAccount to set.
     */
    public void setPayableAccount(Account account) {
        payableAccount = account;
    }

    /**
     * This method retrieves the payableAccount for the payment, loading the
     * preferences first if needed.
     * 
     * @return Account
     */
    public Account getPayableAccount() {
        if (!prefsLoaded) {
            loadPreferences();
        }
        return payableAccount;
    }

    /**
     * This method sets the interestAccount object that is wrapped into the
     * Payment object.
     * 
     * @param account
     *            The interestAccount to set.
     */
    public void setInterestAccount(Account account) {
        interestAccount = account;
    }

    /**
     * This method retrieves the interestAccount from the model, that is the
     * retrieves the Withholding Interest account for the payment.
     * 
     * @return Account
     */
    public Account getInterestAccount() {
        if (!prefsLoaded) {
            loadPreferences();
        }
        return interestAccount;
    }

    /**
     * This method sets the withholdingPayee object that is wrapped into the
     * Payment object.
     * 
     * @param withholdingPayee
     *            The withholdingPayee to set.
     */
    public void setWithholdingPayee(Payee withholdingPayee) {
        this.withholdingPayee = withholdingPayee;
    }

    /**
     * This method retrieves the withholdingPayee from the model, that is the
     * retrieves the Withholding Payee account for the payment payee.
     * 
     * @return Payee
     */
    public Payee getWithholdingPayee() {
        if (!prefsLoaded) {
            loadPreferences();
        }
        return withholdingPayee;
    }

    /**
     * Set the categoryKey by accepting a parameter from a request.
     * 
     * @param aKey
     *            The categoryKey to set.
     */
    public void setCategoryKey(Long aKey) {
        categoryKey = aKey;
    }

    /**
     * This method retrieves the categoryKey that is bound to the request.
     * 
     * @return categoryKey
     */
    public Long getCategoryKey() {
        return categoryKey;
    }

    /**
     * This method retrieves the classification that is bound to the request.
     * 
     * @return ClassificationKey
     */
    public String getClassification() {
        return classification;
    }

    /**
     * This method sets the classification that is bound to the request.
     * 
     * @param aKey
     */
    public void setClassification(String aKey) {
        classification = aKey;
    }

    /**
     * This method retrieves the journalPage that is bound to the request.
     * 
     * @return JournalPage
     */
    public String getJournalPage() {
        return journalPage;
    }

    /**
     * This method sets the journalPage that is bound to the request.
     * 
     * @param aKey
     */
    public void setJournalPage(String aKey) {
        journalPage = aKey;
    }

    /**
     * This method retrieves the checkMemo that is bound to the request.
     * 
     * @return checkMemo
     */
    public String getCheckMemo() {
        return checkMemo;
    }

    /**
     * This method sets the checkMemo that is bound to the request.
     * 
     * @param aKey
     */
    public void setCheckMemo(String aKey) {
        checkMemo = aKey;
    }

    /**
     * This method retrieves the invoiceNo that is bound to the request.
     * 
     * @return invoiceNo
     */
    public String getInvoiceNo() {
        return invoiceNo;
    }

    /**
     * This method sets the invoiceNo that is bound to the request.
     * 
     * @param aKey
     */
    public void setInvoiceNo(String aKey) {
        invoiceNo = aKey;
    }

    /**
     * This method returns the reload flag.
     * 
     * @return The reload flag.
     */
    public boolean isReloadItems() {
        return reloadItems;
    }

    /**
     * This method sets the reload flag.
     * 
     * @param aFlag
     *            The reload flag to set.
     */
    public void setReloadItems(boolean aFlag) {
        reloadItems = aFlag;
    }

    /**
     * This method retrieves the departmentKey that is used in the payment. This
     * is an entered value from the user.
     * 
     * @return Long
     */
    public Long getDepartmentKey() {
        return departmentKey;
    }

    /**
     * This method sets the departmentKey that is used in the payment. The
     * department is an entered value.
     * 
     * @param dep
     *            The departmentKey to set.
     */
    public void setDepartmentKey(Long dep) {
        departmentKey = dep;
    }

    /**
     * This method retrieves the search select clause. Most modules are
     * customized and each module needs it's own ending.
     * 
     * @return String.
     */
    public String getSearchSelectClause() {
        StringBuilder query = new StringBuilder(256);
        // DISTINCT is needed because the left join to items yields one row per item. The join
        // alias "payment" lets search conditions refer to a batch's items.
        query.append("SELECT DISTINCT BEAN FROM biz.raldanix.payroll.WithholdingPayment as BEAN ");
        query.append(" left join BEAN.items as payment ");

        return query.toString();
    }

    /**
     * This method retrieves a list of the fields that are available.
     * 
     * @return List
     */
    public List<LabelValueBean> getSearchFields() {
        loadResources();
        Locale aLocale = getLocale();
        List<LabelValueBean> aList = new ArrayList<LabelValueBean>();

        aList.add(new LabelValueBean(i18n.getMessage(aLocale, "text.description"), "BEAN.type[string-uppercase]"));
        aList.add(new LabelValueBean(i18n.getMessage(aLocale, "form.payroll.field.timePeriodDescription"), "BEAN.timePeriod.label[string-uppercase]"));
        aList.add(new LabelValueBean(i18n.getMessage(aLocale, "form.timePeriod.fiscalYear"), "BEAN.timePeriod.fiscalYear[integer]"));
        aList.add(new LabelValueBean(i18n.getMessage(aLocale, "form.timePeriod.beginDate"), "BEAN.timePeriod.beginDate[date]"));
        aList.add(new LabelValueBean(i18n.getMessage(aLocale, "form.timePeriod.endDate"), "BEAN.timePeriod.endDate[date]"));

        aList.add(new LabelValueBean(i18n.getMessage(aLocale, "text.notes"), "BEAN.note[string-uppercase]"));
        aList.add(new LabelValueBean(i18n.getMessage(aLocale, "form.field.createdDate"), "BEAN.createdDate[date]"));
        aList.add(new LabelValueBean(i18n.getMessage(aLocale, "form.field.createdBy"), "BEAN.createdBy[string-uppercase]"));
        aList.add(new LabelValueBean(i18n.getMessage(aLocale, "form.field.modifiedDate"), "BEAN.datestamp[date]"));
        aList.add(new LabelValueBean(i18n.getMessage(aLocale, "form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]"));

        return aList;
    }

    /**
     * This method will load and return the period list that is to be reviewed
     * by the caller.
     * 
     * @return List
     */
    public Collection getClosedPeriods() {
        Collection periodList = new ArrayList();
        WithholdingPayment aBean = getBean();

        // A saved batch that already has a payment offers only its own period. closedPeriods is
        // reset to that single period so validatePeriod can still find it.
        if (aBean.isPersistent() && (aBean.getPayment() != null)) {
            periodList.add(new LabelValueBean(aBean.getTimePeriod().toString(), aBean.getTimePeriod().getKey().toString()));
            closedPeriods = new ArrayList<TimePeriod>();
            closedPeriods.add(getBean().getTimePeriod());

            return periodList;
        }

        logger.debug("getting all open time periods");

        StringBuilder aQuery = new StringBuilder();
        String[] query_params;
        Object[] query_values;

        DAOProxy aDAO = getDAO();
        aDAO.setJbClass(TimePeriod.class);

        // IRI Bonus batches draw on open annual periods. All other types draw on closed monthly
        // periods with fiscal year 0. Both queries leave out periods already used by a withholding
        // payment of the same type, so a period already taken for this type is not offered again.
        if ("IRI Bonus".equals(getBean().getType())) {
            aQuery.append("SELECT DISTINCT BEAN FROM biz.raldanix.account.TimePeriod AS BEAN").append(" WHERE BEAN.active=true AND BEAN.deleted=false")
                    .append(" AND BEAN.closedFlag=?").append(" AND BEAN.frequency.value=?")
                    .append(" AND BEAN.key NOT IN (SELECT wp.timePeriod.key FROM biz.raldanix.payroll.WithholdingPayment AS wp WHERE wp.type=?)");
            // only the annual period
            query_params = new String[] { "boolean", "string", "string" };
            query_values = new Object[] { Boolean.FALSE, "annually", aBean.getType() };
        } else {
            aQuery.append("SELECT DISTINCT BEAN FROM biz.raldanix.account.TimePeriod AS BEAN").append(" WHERE BEAN.active=true AND BEAN.deleted=false")
                    .append(" AND BEAN.closedFlag=?").append(" AND BEAN.fiscalYear=0").append(" AND BEAN.frequency.value=?")
                    .append(" AND BEAN.key NOT IN (SELECT wp.timePeriod.key FROM biz.raldanix.payroll.WithholdingPayment AS wp WHERE wp.type=?)");
            // only the closed monthly accounting periods
            query_params = new String[] { "boolean", "string", "string" };
            query_values = new Object[] { Boolean.TRUE, "monthly", aBean.getType() };
        }

        // closedPeriods is kept because validatePeriod looks the submitted closedPeriodKey up in
        // it. This method must have run on the same bean before validation, or the key is reported
        // as missing.
        closedPeriods = aDAO.getObjects(aQuery.toString(), query_values, query_params);

        // need to retrieve the time period import that is not in a closed
        // state
        if (getBean().isPersistent() && (getBean().getTimePeriod() != null)) {
            if (closedPeriods == null) {
                closedPeriods = new ArrayList<TimePeriod>();
            }

            // A saved batch uses its own period, so the NOT IN clause above leaves that period
            // out. It is added back here so it stays selectable.
            closedPeriods.add(getBean().getTimePeriod());
        }

        if (closedPeriods != null) {
            for (TimePeriod aPeriod : closedPeriods) {
                periodList.add(new LabelValueBean(aPeriod.toString(), aPeriod.getKey().toString()));
            }
        }

        // sort the collection
        Collections.sort((List) periodList, new LabelValueBeanComparator());

        return periodList;
    }

    public Collection<LabelValueBean> getAllTypes() {
        return deductionTypeLabelValueBeans();
    }

    public static Collection<LabelValueBean> deductionTypeLabelValueBeans() {
        // The values double as type codes. loadQualifiedPayments, loadPreferences and
        // populateModel compare the bean type against these exact strings, so a new entry needs a
        // branch in each of them.
        Collection<LabelValueBean> labelValues = new ArrayList<LabelValueBean>();

        labelValues.add(new LabelValueBean("IRI", "IRI"));

        labelValues.add(new LabelValueBean("ONA", "ONA"));

        labelValues.add(new LabelValueBean("CFGDCT", "CFGDCT"));

        labelValues.add(new LabelValueBean("CAS", "CAS"));

        labelValues.add(new LabelValueBean("TMS Employeur", "TMS Employeur"));

        labelValues.add(new LabelValueBean("OFATMA", "OFATMA"));

        labelValues.add(new LabelValueBean("Assurance", "Assurance"));

        labelValues.add(new LabelValueBean("IRI Bonus", "IRI Bonus"));

        return labelValues;
    }

    /**
     * This method will load and return the list of deparrtments that are
     * available.
     * 
     * @return List
     */
    public List<LabelValueBean> getDepartments() {
        List<LabelValueBean> content = new ArrayList<LabelValueBean>();
        try {
            logger.debug("getting all departments without a parent");

            // NB. this will not return a department that has been deleted or
            // one that has a parent.

            DAOProxy aDAO = getDAO();
            aDAO.setJbClass(Department.class);

            logger.debug("getDepartments(): loading databeans based on query params");
            // Rows hold key, name, city and region, and only top-level, active, undeleted
            // departments are listed.
            Collection aList = aDAO.getObjects("SELECT DISTINCT BEAN.key, BEAN.name, BEAN.city, BEAN.region " + "  FROM biz.raldanix.base.Department as BEAN "
                    + "  WHERE  BEAN.parent IS NULL " + "    AND BEAN.active=true " + "    AND BEAN.deleted=false ");

            if (aList != null) {
                for (Iterator it = aList.iterator(); it.hasNext();) {
                    Object[] item = (Object[]) it.next();
                    // Each label is built from the name and city; the region is not passed.
                    content.add(new LabelValueBean(Department.display((String) item[1], (String) item[2], null), item[0].toString()));
                }
                Collections.sort(content, new LabelValueBeanComparator());
            }
        } catch (Exception e) {
            // Any failure is logged and the list gathered so far is returned instead of an
            // exception.
            logger.error("getDepartments(): ERROR", e);
        }

        return content;
    }

    /**
     * Set the item collection by accepting a parameter from a request.
     * 
     * @param aCollection
     *            The authItemList to set
     */
    public void setItems(Collection<Payment> aCollection) {
        items = aCollection;
    }

    /**
     * This method retrieves the item collection that contains the
     * AccountingHistory objects that are bound to the bean. This will only show
     * the sub collection of the embedded payment entries so...
     * 
     * @return Collection
     */
    public Collection<Payment> getItems() {
        logger.debug("getEntries(): begin");
        try {
            // Each call may run the loading queries. With null messages an unknown type throws
            // IsManException, which is caught and logged here, and the current items are returned.
            loadQualifiedPayments(null);

            if (items == null) {
                items = new ArrayList<Payment>();
            }

            // Sorting uses Payment's natural order and needs items to be a List.
            Collections.sort((List) items);
        } catch (Exception e) {
            logger.error("getEntries()", e);
        }

        logger.debug("getEntries(): end");
        return items;
    }

    /**
     * This method retrieve the total .
     * 
     * @return Money
     */
    public Money getItemTotal() {
        return itemTotal;
    }

    /**
     * This method will read the deductions to be withheld based on the type of
     * deduction and add them to the withholding batch. No deductions is not
     * considered an error. Always returns false.
     * 
     * @return boolean
     */
    public boolean loadQualifiedPayments(ActionMessages messages) throws IsManException {
        logger.debug("loadQualifiedPayments(): begin");
        // only load the payment if not loaded or reloadItems is true
        WithholdingPayment aBean = getBean();

        // The database is queried only when a reload was asked for or the bean has no items yet.
        // Otherwise items becomes a new list built from the bean's items, so the sort in getItems
        // reorders that list and not the bean's own collection.
        if (reloadItems || (aBean.getItems() == null) || (aBean.getItems().isEmpty())) {
            logger.debug("loadQualifiedPayments(): getting the deduction property");

            DAOProxy aDAO = getDAO();

            String query_prefix;
            String query_wild_card = "";

            if ("CAS".equals(aBean.getType())) {
                query_wild_card = "cas";
            } else if ("CFGDCT".equals(aBean.getType())) {
                query_wild_card = "cfgdct";
            } else if ("Assurance".equals(aBean.getType())) {
                query_wild_card = "insuranceEmployer";
            } else if ("IRI".equals(aBean.getType()) || "IRI Bonus".equals(aBean.getType())) {
                query_wild_card = "iri";
            } else if ("ONA".equals(aBean.getType())) {
                query_wild_card = "ona";
            } else if ("TMS Employeur".equals(aBean.getType())) {
                query_wild_card = "tmsEmployer";
            } else if ("OFATMA".equals(aBean.getType())) {
                query_wild_card = "ofatma";
            } else {
                // unknown deduction type
                if (messages == null) {
                    // Without a message holder, an unknown type is thrown. With one, the error is
                    // recorded under "formError" and the method carries on.
                    throw new IsManException("error.withholdingPayment.nullType");
                }

                messages.add("formError", new ActionMessage("error.withholdingPayment.nullType"));
            }

            // Named queries are picked by building their name. For example, type "IRI Bonus" with
            // reloadItems true on an annual period gives
            // "reload_payment_with_annual_iri_withholding_unpaid". Type "CAS" on a monthly period
            // without reload gives "load_payment_with_cas_withholding_unpaid". The wildcard
            // strings above must match the query names exactly.
            query_prefix = (reloadItems ? "re" : "");

            // load the unpaid payments through the named queries
            try {
                logger.debug("getDeductionsWithheld(): loading databeans based on query params");

                Collection returnItem = null;

                if (aBean.getTimePeriod().isAnnually()) {
                    returnItem = aDAO.getObjects(MessageFormat.format("{0}load_payment_with_annual_{1}_withholding_unpaid", query_prefix, query_wild_card),
                            "period", aBean.getTimePeriod().getKey(), "long");
                } else {
                    String[] query_params = new String[] { "period", "beginDate", "endDate" };
                    Object[] query_values = new Object[] { aBean.getTimePeriod().getKey(), aBean.getTimePeriod().getBeginDate(), aBean.getTimePeriod().getEndDate() };
                    returnItem = aDAO.getObjects(MessageFormat.format("{0}load_payment_with_{1}_withholding_unpaid", query_prefix, query_wild_card), query_params,
                            query_values, new String[] { "long", "date", "date" });
                }

                // A null or empty result leaves items as it was before this call.
                if ((returnItem == null) || (returnItem.isEmpty())) {
                    logger.debug("loadQualifiedPayments(): Nothing found");
                } else {
                    items = returnItem;
                    logger.debug("loadQualifiedPayments(): inserting payments items");

                    // this is to keep a list of messages so the same message
                    // is not loaded over and over again.
                    List<String> payMessages = new ArrayList<String>();

                    // Every returned payment is added to the bean. The "not closed" notice is
                    // raised only for annual periods that are still open, and payMessages limits
                    // it to one notice per period label even when many payments share the period.
                    for (Payment aPayment : items) {
                        if ((messages != null) && (!aPayment.getTimePeriod().isClosed()) && (aPayment.getTimePeriod().isAnnually())
                                && !payMessages.contains(aPayment.getTimePeriod().getLabel())) {
                            payMessages.add(aPayment.getTimePeriod().getLabel());
                            messages.add("statusMessages", new ActionMessage("error.timePeriod.notClosed.specific", aPayment.getTimePeriod().getLabel()));
                        }

                        aBean.insertItem(aPayment);
                    }
                }
            } catch (Exception e) {
                logger.error("loadQualifiedPayments", e);
                if (messages != null) {
                    messages.add("formError", new ActionMessage("error.total.calculation"));
                }
            }
        } else {
            items = new ArrayList<>(aBean.getItems());
        }

        logger.debug("loadQualifiedPayments(): end");

        // The result is always false. Callers learn of problems only through messages or the
        // exception.
        return false;
    }

    /**
     * Variant of loadQualifiedPayments that builds the payment query itself
     * for the types without a named query.
     * 
     * @param messages
     * @return
     * @throws IsManException
     */
    public boolean xloadQualifiedPayments(ActionMessages messages) throws IsManException {
        // Same flow as loadQualifiedPayments, except that only IRI and ONA use the named queries.
        // Every other type, IRI Bonus included, runs the query built below.
        logger.debug("loadQualifiedPayments(): begin");
        // only load the payment if not loaded or reloadItems is true
        WithholdingPayment aBean = getBean();

        if (reloadItems || (aBean.getItems() == null) || (aBean.getItems().isEmpty())) {
            logger.debug("loadQualifiedPayments(): getting the deduction property");

            DAOProxy aDAO = getDAO();
            String query_param = null;

            if ("CAS".equals(aBean.getType())) {
                query_param = "casAmount";
            } else if ("CFGDCT".equals(aBean.getType())) {
                query_param = "cfgdctAmount";
            } else if ("Assurance".equals(aBean.getType())) {
                query_param = "insuranceEmployerAmount";
            } else if ("IRI".equals(aBean.getType()) || "IRI Bonus".equals(aBean.getType())) {
                query_param = "iriAmount";
            } else if ("ONA".equals(aBean.getType())) {
                query_param = "onaAmount";
            } else if ("TMS Employeur".equals(aBean.getType())) {
                query_param = "tmsEmployerAmount";
            } else if ("OFATMA".equals(aBean.getType())) {
                query_param = "ofatmaAmount";
            } else {
                // unknown deduction type
                if (messages == null) {
                    throw new IsManException("error.withholdingPayment.nullType");
                }

                messages.add("formError", new ActionMessage("error.withholdingPayment.nullType"));
            }

            // load the unpaid payments
            try {
                // The built query takes active, undeleted, unvoided payments with a non-zero
                // amount in the chosen deduction field. Payroll consultant, contract and
                // consultant-bonus payments are excluded.
                StringBuilder whereClause = new StringBuilder("SELECT DISTINCT BEAN").append(" FROM biz.raldanix.account.Payment as BEAN")
                        .append(" WHERE BEAN.active=true").append(" AND BEAN.deleted=false").append(" AND BEAN.voided=false").append(" AND BEAN.deduction.")
                        .append(query_param).append(" <> 0").append(" AND BEAN.type<>'").append(PaymentInfo.Type.PayrollConsultant).append('\'').append(" AND BEAN.type<>'")
                        .append(PaymentInfo.Type.PayrollContract).append('\'').append(" AND BEAN.type<>'").append(PaymentInfo.Type.PayrollConsultantBonus).append('\'')
                        .append(" AND (BEAN.timePeriod.key = ?");

                String[] query_params = null;
                Object[] values = null;

                // for a non-annual period also take the payments whose period
                // lies within its dates
                if (!aBean.getTimePeriod().isAnnually()) {
                    logger.debug("loadQualifiedPayments(): NOT Annually : 1");
                    // For a non-annual batch period, payments whose own period lies between its
                    // begin and end dates are also taken, not only those on the same period key.
                    whereClause.append(" OR (BEAN.timePeriod.beginDate>= ?").append("      AND BEAN.timePeriod.endDate<=?)");
                }

                whereClause.append(") ");

                // Without reload, payments already in an active, undeleted withholding batch of
                // the same type are excluded. A reload includes them so a saved batch finds its
                // own items again.
                if (!reloadItems) {
                    whereClause.append(" AND BEAN.key NOT IN (").append("       SELECT item.key").append("         FROM biz.raldanix.payroll.WithholdingPayment wp")
                            .append("   INNER JOIN wp.items AS item").append("        WHERE wp.deleted=false AND wp.active=true AND wp.type=?)");

                    // Placeholders are filled in this order: period key, then begin and end dates
                    // for a non-annual period, then the type when not reloading. That gives 2
                    // values for annual and 4 for non-annual, or 1 and 3 on reload.
                    if (aBean.getTimePeriod().isAnnually()) {
                        logger.debug("loadQualifiedPayments(): Annually : 2");
                        query_params = new String[] { "long", "string" };
                        values = new Object[] { aBean.getTimePeriod().getKey(), aBean.getType() };
                    } else {
                        logger.debug("loadQualifiedPayments(): NOT Annually : 3");
                        query_params = new String[] { "long", "date", "date", "string" };
                        values = new Object[] { aBean.getTimePeriod().getKey(), aBean.getTimePeriod().getBeginDate(), aBean.getTimePeriod().getEndDate(),
                                aBean.getType() };
                    }
                } else {
                    if (aBean.getTimePeriod().isAnnually()) {
                        logger.debug("loadQualifiedPayments(): Annually : 4");
                        values = new Object[] { aBean.getTimePeriod().getKey() };
                        query_params = new String[] { "long" };
                    } else {
                        logger.debug("loadQualifiedPayments(): NOT Annually : 5");
                        query_params = new String[] { "long", "date", "date" };
                        values = new Object[] { aBean.getTimePeriod().getKey(), aBean.getTimePeriod().getBeginDate(), aBean.getTimePeriod().getEndDate() };
                    }
                }

                // Double spaces left by the fragments are collapsed only for the log line.
                logger.debug(whereClause.toString().replaceAll("  ", " "));

                logger.debug("getDeductionsWithheld(): loading databeans based on query params");

                Collection returnItem = null;

                // IRI and ONA use the named queries
                if ("IRI".equals(aBean.getType())) {
                    String query_wild_card = "iri";
                    String query_prefix = (reloadItems ? "re" : "");

                    if (aBean.getTimePeriod().isAnnually()) {
                        returnItem = aDAO.getObjects(MessageFormat.format("{0}load_payment_with_annual_{1}_withholding_unpaid", query_prefix, query_wild_card),
                                "period", aBean.getTimePeriod().getKey(), "long");
                    } else {
                        returnItem = aDAO.getObjects(MessageFormat.format("{0}load_payment_with_{1}_withholding_unpaid", query_prefix, query_wild_card),
                                new String[] { "period", "beginDate", "endDate" },
                                new Object[] { aBean.getTimePeriod().getKey(), aBean.getTimePeriod().getBeginDate(), aBean.getTimePeriod().getEndDate() },
                                new String[] { "long", "date", "date" });
                    }
                } else if ("ONA".equals(aBean.getType())) {
                    String query_wild_card = "ona";
                    String query_prefix = (reloadItems ? "re" : "");

                    if (aBean.getTimePeriod().isAnnually()) {
                        returnItem = aDAO.getObjects(MessageFormat.format("{0}load_payment_with_annual_{1}_withholding_unpaid", query_prefix, query_wild_card),
                                "period", aBean.getTimePeriod().getKey(), "long");
                    } else {
                        returnItem = aDAO.getObjects(MessageFormat.format("{0}load_payment_with_{1}_withholding_unpaid", query_prefix, query_wild_card),
                                new String[] { "period", "beginDate", "endDate" },
                                new Object[] { aBean.getTimePeriod().getKey(), aBean.getTimePeriod().getBeginDate(), aBean.getTimePeriod().getEndDate() },
                                new String[] { "long", "date", "date" });
                    }
                } else {
                    // values and query_params are used only on this path; the named-query branches
                    // above ignore them.
                    returnItem = aDAO.getObjects(whereClause.toString(), values, query_params);
                }

                if ((returnItem == null) || (returnItem.isEmpty())) {
                    logger.debug("loadQualifiedPayments(): Nothing found");
                } else {
                    items = returnItem;
                    logger.debug("loadQualifiedPayments(): inserting payments items");

                    // this is to keep a list of messages so the same message
                    // is not loaded over and over again.
                    List<String> payMessages = new ArrayList<String>();

                    for (Payment aPayment : items) {
                        if ((messages != null) && (!aPayment.getTimePeriod().isClosed()) && (aPayment.getTimePeriod().isAnnually())
                                && !payMessages.contains(aPayment.getTimePeriod().getLabel())) {
                            payMessages.add(aPayment.getTimePeriod().getLabel());
                            messages.add("statusMessages", new ActionMessage("error.timePeriod.notClosed.specific", aPayment.getTimePeriod().getLabel()));
                        }

                        aBean.insertItem(aPayment);
                    }
                }
            } catch (Exception e) {
                logger.error("loadQualifiedPayments", e);
            }
        } else {
            items = new ArrayList<>(aBean.getItems());
        }

        logger.debug("loadQualifiedPayments(): end");

        return false;
    }

    /**
     * This will create a payment for the withholding batch.
     */
    public ActionMessages createPayment(Money totalAmount) throws IsManException {
        logger.debug("createPayment(): begin");

        WithholdingPayment aBean = getBean();
        ActionMessages messages = new ActionMessages();

        // An existing payment that is neither voided nor marked deleted is left as it is, and no
        // new payment is built.
        if (((aBean.getPayment() != null) && !aBean.getPayment().isVoided() && !aBean.getPayment().isDeleted())) {
            return messages;
        }

        // try to load the preferences
        if (!prefsLoaded) {
            loadPreferences();
        }

        // An empty batch produces neither a payment nor a message, so the caller gets an empty
        // ActionMessages.
        if ((aBean.getItems() == null) || (aBean.getItems().isEmpty())) {
            logger.debug("createPayment(): No qualified payments found");
            logger.debug("createPayment(): end");
            return messages;
        }

        // create it
        Payment payment = new Payment();

        payment.setType(PaymentInfo.Type.Withholding);
        payment.setPayee(withholdingPayee);

        // withholdingPayee and auxAccount are dereferenced here. The payee comes from
        // loadPreferences and the aux account from validatePaymentOptions, so both must have been
        // resolved before this method runs.
        payment.setPayeeName(withholdingPayee.getName());
        payment.setParentType(withholdingPayee.getKeyType());
        payment.setIssuedDate(Calendar.getInstance().getTime());
        payment.setInvoiceNo(stripBlanks(invoiceNo));

        payment.setDebitAccount(payableAccount);
        payment.setCreditAccount(auxAccount);
        // The bank account is not chosen separately; it is the auto-credit account of the selected
        // aux account.
        payment.setBankAccount(auxAccount.getAutoCreditAccount());

        payment.setTimePeriod(paymentTimePeriod);
        payment.setDepartment(paymentDepartment);

        // set the total amount to be paid
        payment.setGrossAmount(aBean.getTotal(totalAmount));
        // Net starts equal to gross.
        payment.setNetAmount(payment.getGrossAmount().replica());

        payment.setCategory(category);
        payment.setClassification(stripBlanks(classification));
        payment.setJournalPage(stripBlanks(journalPage));

        String payMemo = stripBlanks(checkMemo);

        // A blank memo falls back to the type and the payment type joined by " - ". For example,
        // type "ONA" gives "ONA - " followed by the text of the payment type.
        payMemo = (isBlank(payMemo) ? aBean.getType().concat(" - ").concat(payment.getType().toString()) : payMemo);

        payment.setDescription(payMemo);
        payment.setNote(stripBlanks(aBean.getNote()));

        Money total = aBean.getItemTotalEmployeeContribution();

        // Each contribution, stamp, receipt-duty and interest detail is recorded only when its
        // amount is present and non-zero. A zero amount leaves no detail entry.
        if ((total != null) && !total.isZero()) {
            payment.insertDetail(WithholdingPayment.EMPLOYEE_CONTRIBUTION_KEY, total.amountAsString());
        }

        total = aBean.getItemTotalEmployerContribution();

        if ((total != null) && !total.isZero()) {
            payment.insertDetail(WithholdingPayment.EMPLOYER_CONTRIBUTION_KEY, total.amountAsString());
        }

        total = aBean.getDroitDeTimbre();

        if ((total != null) && !total.isZero()) {
            payment.insertDetail(WithholdingPayment.TIMBRE_KEY, aBean.getDroitDeTimbre().amountAsString());
        }

        total = aBean.getDroitDeQuitance();

        if ((total != null) && !total.isZero()) {
            payment.insertDetail(WithholdingPayment.QUITANCE_KEY, aBean.getDroitDeQuitance().amountAsString());
        }

        total = aBean.getInterestAmount();

        if ((total != null) && !total.isZero()) {
            payment.insertDetail(WithholdingPayment.INTEREST_KEY, aBean.getInterestAmount().amountAsString());
        }

        // The payment is attached to the bean only after all of its fields and details are set.
        aBean.setPayment(payment);

        logger.debug("createPayment(): end");

        return messages;
    }

    /**
     * This is a convenience method that will load the preferences for the
     * WithholdingPayment sub system. This method will load all the properties
     * from the preference collection and properly initialize the form.
     */
    public void loadPreferences() {
        WithholdingPayment aBean = getBean();

        // Static resources are read with the JVM default locale, not the request locale. The
        // bundle maps each field name chosen below to the key looked up in the preference set.
        ResourceBundle aBundle = ResourceBundle.getBundle("resources.StaticResources", Locale.getDefault());

        String beneFieldname = null;
        String accountFieldname = null;
        String interestFieldname = null;

        // Each type maps to three bundle keys. Assurance has no interest key, so interestFieldname
        // stays null, getStaticValue returns null and interestAccount is set to null. An
        // unrecognised type leaves all three names null and clears all three values.
        if ("CAS".equals(aBean.getType())) {
            accountFieldname = "preference.key.payment.deduction.casAccount";
            interestFieldname = "preference.key.payment.deduction.casInterestAccount";
            beneFieldname = "preference.key.payment.deduction.casBeneficiary";
        } else if ("CFGDCT".equals(aBean.getType())) {
            accountFieldname = "preference.key.payment.deduction.cfgdctAccount";
            interestFieldname = "preference.key.payment.deduction.cfgdctInterestAccount";
            beneFieldname = "preference.key.payment.deduction.cfgdctBeneficiary";
        } else if ("IRI".equals(aBean.getType()) || "IRI Bonus".equals(aBean.getType())) {
            accountFieldname = "preference.key.payment.deduction.iriAccount";
            interestFieldname = "preference.key.payment.deduction.iriInterestAccount";
            beneFieldname = "preference.key.payment.deduction.iriBeneficiary";
        } else if ("Assurance".equals(aBean.getType())) {
            accountFieldname = "preference.key.payment.deduction.insuranceAccount";
            beneFieldname = "preference.key.payment.deduction.insuranceBeneficiary";
        } else if ("ONA".equals(aBean.getType())) {
            accountFieldname = "preference.key.payment.deduction.onaAccount";
            interestFieldname = "preference.key.payment.deduction.onaInterestAccount";
            beneFieldname = "preference.key.payment.deduction.onaBeneficiary";
        } else if ("TMS Employeur".equals(aBean.getType())) {
            accountFieldname = "preference.key.payment.deduction.tmsEmployerAccount";
            interestFieldname = "preference.key.payment.deduction.tmsInterestAccount";
            beneFieldname = "preference.key.payment.deduction.tmsBeneficiary";
        } else if ("OFATMA".equals(aBean.getType())) {
            accountFieldname = "preference.key.payment.deduction.ofatmaAccount";
            interestFieldname = "preference.key.payment.deduction.ofatmaInterestAccount";
            beneFieldname = "preference.key.payment.deduction.ofatmaBeneficiary";
        }

        PreferenceSet prefSet = null;

        try {
            prefSet = ViewUtils.getPreferenceSet("preference.title.payment.deduction", true);
        } catch (IsManException imx) {
            logger.error("The preference title:preference.title.payment.deduction could not be loaded", imx);
            // A preference set that cannot be loaded is reported as a NullPointerException, so
            // callers that catch only IsManException will not catch it.
            throw new NullPointerException("loadPreferences(): The preference title:preference." + "title.payment.deduction could not be loaded");
        }

        logger.debug("Loading payable account from pref then db");
        String keyField = getStaticValue(accountFieldname, aBundle);

        if (!isBlank(keyField)) {
            // first obtain the string from the prefs
            String payableStringAccount = prefSet.getValue(keyField);

            // A blank value or "-" in the preferences means nothing is configured. In that case
            // the current account is kept, not cleared.
            if (!isBlank(payableStringAccount) && !"-".equals(payableStringAccount)) {
                // turn the number into an account
                DAOProxy aDAO = getDAO();
                aDAO.setJbClass(Account.class);

                // The account number is trimmed to form the match value. When several accounts
                // share the number, the first one returned wins.
                Collection aList = aDAO.getObjectsWhere("number", payableStringAccount.trim());

                if ((aList != null) && !aList.isEmpty()) {
                    payableAccount = (Account) aList.toArray()[0];
                }
            }
        } else {
            payableAccount = null;
        }

        logger.debug("Loading interest account from pref then db");
        keyField = getStaticValue(interestFieldname, aBundle);

        if (!isBlank(keyField)) {
            // first obtain the string from the prefs
            String interestStringAccount = prefSet.getValue(keyField);

            if (!isBlank(interestStringAccount) && !"-".equals(interestStringAccount)) {
                // turn the number into an account
                DAOProxy aDAO = getDAO();
                aDAO.setJbClass(Account.class);

                Collection aList = aDAO.getObjectsWhere("number", interestStringAccount.trim());

                if ((aList != null) && !aList.isEmpty()) {
                    interestAccount = (Account) aList.toArray()[0];
                }
            }
        } else {
            interestAccount = null;
        }

        logger.debug("Loading the payee name from pref then db");
        keyField = getStaticValue(beneFieldname, aBundle);

        if (!isBlank(keyField)) {
            // first obtain the string from the prefs
            String benefiString = prefSet.getValue(keyField);

            if (!isBlank(benefiString) && !"-".equals(benefiString)) {
                logger.debug("looking up payee name: " + benefiString.trim().toUpperCase(Locale.FRENCH));

                // look up the beneficiary by name
                DAOProxy aDAO = getDAO();
                aDAO.setJbClass(ServiceProvider.class);

                // The beneficiary is matched by name among active, undeleted service providers.
                // The match ignores case because upper() is applied to both sides.
                StringBuilder whereClause = new StringBuilder("SELECT DISTINCT BEAN FROM biz.raldanix.base.ServiceProvider AS BEAN").append(" WHERE BEAN.active=true AND BEAN.deleted=false")
                        .append(" AND upper(BEAN.name)=upper(?)");

                String[] params = { "string" };

                Object[] values = { benefiString };

                Collection aList = aDAO.getObjects(whereClause.toString(), values, params);

                if ((aList != null) && !aList.isEmpty()) {
                    // The first matching provider is used, and it must also be a Payee for this
                    // cast to succeed.
                    withholdingPayee = (Payee) aList.toArray()[0];
                    logger.debug("payee: " + withholdingPayee.getName());
                }
            }
        } else {
            withholdingPayee = null;
            logger.debug("payee name from pref IS BLANK");
        }

        // The flag is set even when nothing was found. Failed lookups are therefore not retried
        // until a type change in reset, or initialize, clears it.
        prefsLoaded = true;
    }

    public static String getStaticValue(String key, ResourceBundle aBundle) {
        // A null or blank key returns null without touching the bundle. A null bundle falls back
        // to the default-locale static resources. A missing key is logged and rethrown as a
        // NullPointerException.
        String value = null;

        if (!isBlank(key)) {
            ResourceBundle theBundle = (aBundle != null) ? aBundle : ResourceBundle.getBundle("resources.StaticResources", Locale.getDefault());
            try {
                value = theBundle.getString(key);
            } catch (Exception e) {
                logger.error("Error loading a key from the static resource bundle, key:" + key, e);
                throw new NullPointerException("Error loading a key from the static resource bundle, key:" + key);
            }
        }
        return value;
    }

    /**
     * This method will load and return the period list that is to be reviewed
     * by the caller.
     * 
     * @return List
     */
    public Collection getTimePeriods() throws IsManException {
        Collection periodList = new ArrayList();

        WithholdingPayment aBean = getBean();

        // An approved payment limits the list to that payment's own period.
        if ((aBean.getPayment() != null) && aBean.getPayment().isApproved()) {
            periodList.add(new LabelValueBean(aBean.getPayment().getTimePeriod().toString(), aBean.getPayment().getTimePeriod().getKey().toString()));
        } else {
            logger.debug("getting all open time periods");

            // try to load the preferences
            if (!prefsLoaded) {
                // Building this list also loads the preferences when they are not yet loaded.
                loadPreferences();
            }

            DAOProxy aDAO = getDAO();
            aDAO.setJbClass(TimePeriod.class);

            // Only open, activated periods that are not partially deactivated and have fiscal year
            // 0 are offered.
            String query_where = "SELECT DISTINCT BEAN FROM biz.raldanix.account.TimePeriod AS BEAN ".concat(" WHERE BEAN.active=true AND BEAN.deleted=false").concat(
                    " AND BEAN.closedFlag=?").concat(" AND BEAN.activatedFlag=?").concat(" AND BEAN.partiallyDeactivatedFlag=?").concat(" AND BEAN.fiscalYear=0");

            String[] query_condition_params = { "boolean", "boolean", "boolean" };
            Object[] query_condition_values = { Boolean.FALSE, Boolean.TRUE, Boolean.FALSE };

            timePeriods = aDAO.getObjects(query_where, query_condition_values, query_condition_params);

            // need to retrieve the time period import that is not in a closed
            // state
            if (getBean().isPersistent() && (getBean().getPayment() != null) && (getBean().getPayment().getTimePeriod() != null)
                    && (getBean().getPayment().getTimePeriod().isClosed() || !getBean().getPayment().getTimePeriod().isActivated() || getBean().getPayment()
                            .getTimePeriod().isPartiallyDeactivated())) {
                // A saved batch's payment period that the filter above would exclude (closed, not
                // activated or partially deactivated) is added back. This keeps it selectable and
                // lets validatePaymentOptions resolve timePeriodKey.
                if (timePeriods == null) {
                    timePeriods = new ArrayList<TimePeriod>();
                }

                timePeriods.add(getBean().getPayment().getTimePeriod());
            }

            if (timePeriods != null) {
                for (TimePeriod aPeriod : timePeriods) {
                    periodList.add(new LabelValueBean(aPeriod.toString(), aPeriod.getKey().toString()));
                }
            }

            // sort the collection
            Collections.sort((List) periodList, new LabelValueBeanComparator());
        }

        return periodList;
    }

    /**
     * This method will load and return the category list
     * 
     * @return List
     */
    public Collection getCategories() {
        Collection categoryList = new ArrayList();
        WithholdingPayment aBean = getBean();

        // An approved payment shows only its own category, or nothing if it has none.
        if ((aBean.getPayment() != null) && aBean.getPayment().isApproved()) {
            if (aBean.getPayment().getCategory() != null) {
                categoryList.add(new LabelValueBean(aBean.getPayment().getCategory().toString(), aBean.getPayment().getCategory().getKey().toString()));
            }
        } else {
            try {
                logger.debug("getting all existing categories");
                DAOProxy aDAO = getDAO();

                aDAO.setJbClass(TrxCategory.class);

                // categories is kept so validatePaymentOptions can resolve categoryKey.
                categories = aDAO.getObjects();

                if (categories != null) {
                    for (Iterator iter = categories.iterator(); iter.hasNext();) {
                        TrxCategory aCat = (TrxCategory) iter.next();
                        categoryList.add(new LabelValueBean(aCat.toString(), aCat.getKey().toString()));
                    }
                }

                Collections.sort((List) categoryList, new LabelValueBeanComparator());
            } catch (Exception e) {
                logger.error("ERROR loading categories", e);
            }
        }

        return categoryList;
    }

    /**
     * This method will load and return the auxiliary account list
     * 
     * @return List
     */
    public Collection getAuxAccounts() {
        Collection auxAccountList = new ArrayList();

        WithholdingPayment aBean = getBean();

        if ((aBean.getPayment() != null) && aBean.getPayment().isApproved()) {
            // An approved payment offers only its credit account, which must be non-null.
            // auxAccounts is reset to that account so the submitted key still resolves.
            auxAccountList.add(new LabelValueBean(aBean.getPayment().getCreditAccount().toString(), aBean.getPayment().getCreditAccount().getKey().toString()));
            auxAccounts = new ArrayList<GLAccount>();
            auxAccounts.add(aBean.getPayment().getCreditAccount());
        } else {
            logger.debug("getAuxAccounts(): getting all existing aux accounts");
            DAOProxy aDAO = getDAO();

            aDAO.setJbClass(GLAccount.class);
            auxAccounts = aDAO.getObjects();

            if (auxAccounts != null) {
                for (Iterator iter = auxAccounts.iterator(); iter.hasNext();) {
                    GLAccount anAccount = (GLAccount) iter.next();
                    auxAccountList.add(new LabelValueBean(anAccount.toString(), anAccount.getKey().toString()));
                }
            }

            if (aBean.getPayment() != null) {
                // The credit account of an unapproved existing payment is added so it stays
                // selectable and resolvable.
                auxAccountList.add(new LabelValueBean(aBean.getPayment().getCreditAccount().toString(), aBean.getPayment().getCreditAccount().getKey().toString()));

                if (auxAccounts == null) {
                    auxAccounts = new ArrayList<GLAccount>();
                }

                auxAccounts.add(aBean.getPayment().getCreditAccount());
            }
        }

        if (!auxAccountList.isEmpty()) {
            // sort the collection
            Collections.sort((List) auxAccountList, new LabelValueBeanComparator());
        }

        return auxAccountList;
    }

    /**
     * This method will reset the fields bound to a form/view to null. The
     * preferences are reloaded when the bean type has changed.
     * 
     * @param mapping
     *            an <code>ActionMapping</code> value
     * @param request
     *            a <code>HttpServletRequest</code> value
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);

        // Only these request-bound fields are cleared. categoryKey and departmentKey keep their
        // values across resets.
        closedPeriodKey = null;
        auxAccountKey = null;
        timePeriodKey = null;
        journalPage = null;
        classification = null;
        invoiceNo = null;
        checkMemo = null;

        // Preferences are reloaded only when the bean's type differs from the one seen at the last
        // reset. Because _type starts as "" and initialize() sets it to null, the first reset with
        // a typed bean always clears prefsLoaded. Later resets with the same type keep the payee
        // and accounts already looked up.
        if ((getBean() != null) && (getBean().getType() != null) && ((_type == null) || !_type.equals(getBean().getType()))) {
            prefsLoaded = false;
            payableAccount = null;
            interestAccount = null;
            withholdingPayee = null;
            _type = getBean().getType();
        }
    }

    /**
     * Prepare this bean for use for the first time it is accessed. This clears
     * the type and the loaded preferences.
     * 
     * @throws Exception
     */
    public void initialize() throws Exception {
        super.initialize();
        // Clearing _type and the bean's type makes the next reset with a typed bean reload the
        // preferences.
        _type = null;
        if (getBean() != null) {
            getBean().setType(null);
        }

        // Cached preference results are dropped so a new type cannot reuse another type's accounts
        // or payee.
        prefsLoaded = false;
        interestAccount = null;
        payableAccount = null;
        withholdingPayee = null;
    }

    /**
     * This method is used to populate the properties that sit in this viewbean.
     * The main purpose of this method is the have the object reall to maintain
     * the state of the form.
     * 
     * @param aBean
     *            The Databean of which this View Bean is a envloping facade.
     * @param request
     *            The HttpServletRequest of the calling form.
     */
    public void populateView(Databean aBean, HttpServletRequest request) throws Exception {
        logger.debug("populateView(): entering");
        setDatabean(aBean);
        WithholdingPayment aWithholdingBean = getBean();

        // a few fields that are the same
        setProperty("type", aWithholdingBean.getType());
        setProperty("note", aWithholdingBean.getNote());

        logger.debug("populateView(): interest amount");
        setProperty("interestReason", aWithholdingBean.getInterestReason());
        // Absent money is shown as blank strings so the form displays empty fields.
        if (aWithholdingBean.getInterestAmount() != null) {
            setProperty("interestAmountCurrency", aWithholdingBean.getInterestAmount().getCurrencyCode());
            setProperty("interestAmount", aWithholdingBean.getInterestAmount().amountAsString());
        } else {
            setProperty("interestAmountCurrency", "");
            setProperty("interestAmount", "");
        }

        setProperty("adjustmentDescription", aWithholdingBean.getAdjustmentDescription());

        if (aWithholdingBean.getAdjustment() != null) {
            setProperty("adjustmentCurrency", aWithholdingBean.getAdjustment().getCurrencyCode());
            setProperty("adjustment", aWithholdingBean.getAdjustment().amountAsString());
        } else {
            setProperty("adjustmentCurrency", "");
            setProperty("adjustment", "");
        }

        logger.debug("populateView(): checkMemo");
        // The memo defaults to "<type> - <payment type>" and is replaced by the stored payment
        // description when a payment exists. The bean's type must be non-null here.
        checkMemo = aWithholdingBean.getType().concat(" - ").concat(PaymentInfo.Type.Withholding.toString());

        // load other fields that are associated to approved payments
        if (aWithholdingBean.isPersistent()) {
            logger.debug("populateView(): persistent");
            // A saved bean must have a time period. When it also has a payment, that payment must
            // have a period and a credit account.
            closedPeriodKey = aWithholdingBean.getTimePeriod().getKey();

            if (aWithholdingBean.getPayment() != null) {
                timePeriodKey = aWithholdingBean.getPayment().getTimePeriod().getKey();
                journalPage = aWithholdingBean.getPayment().getJournalPage();
                auxAccountKey = aWithholdingBean.getPayment().getCreditAccount().getKey();
                checkMemo = aWithholdingBean.getPayment().getDescription();
            }
        }
    }

    /**
     * This method is used to populate the Databean with data stored in this
     * object.
     */
    public void populateModel(ActionMessages messages) throws Exception {
        logger.debug(">populateModel(): populating the payment batch object...");
        WithholdingPayment aBean = getBean();

        // populate all the values
        logger.debug(">populateModel(): populating the interest amount...");
        // Interest is changed only when both amount and currency are filled in. Otherwise the
        // bean's interest is left as it is.
        if (!isBlank((String) getProperty("interestAmount")) && !isBlank((String) getProperty("interestAmountCurrency"))) {
            String interestAmountCurrency = (String) getProperty("interestAmountCurrency");

            // save the principal
            try {
                // Commas are removed before parsing, so "1,250.50" becomes 1250.5.
                double theAmount = Double.parseDouble(getProperty("interestAmount").toString().replaceAll(",", ""));

                // A zero amount clears both the interest amount and its account.
                if (Double.compare(theAmount, 0.0) == 0) {
                    aBean.setInterestAmount(null);
                    aBean.setInterestAccount(null);
                } else {
                    Money converted = new Money(theAmount, interestAmountCurrency);

                    // The amount and the interest account from the preferences are written only
                    // when the amount differs from the stored one.
                    if (!converted.equals(aBean.getInterestAmount())) {
                        aBean.setInterestAmount(converted);
                        aBean.setInterestAccount(interestAccount);
                    }
                }
            } catch (NumberFormatException e) {
                logger.error("Error converting the amount", e);
                throw new Exception("Error converting the amount", e);
            }
        }

        aBean.setInterestReason(stripBlanks((String) getProperty("interestReason")));

        logger.debug(">populateModel(): populating the adjustment...");
        if (!isBlank((String) getProperty("adjustment")) && !isBlank((String) getProperty("adjustmentCurrency"))) {
            String adjustmentCurrency = (String) getProperty("adjustmentCurrency");

            try {
                double theAmount = Double.parseDouble(getProperty("adjustment").toString().replaceAll(",", ""));

                // Zero clears the adjustment, and any other value, negative included, is stored as
                // entered.
                if (Double.compare(theAmount, 0.0) == 0) {
                    aBean.setAdjustment(null);
                } else {
                    Money converted = new Money(theAmount, adjustmentCurrency);

                    if (!converted.equals(aBean.getAdjustment())) {
                        aBean.setAdjustment(converted);
                    }
                }
            } catch (NumberFormatException e) {
                logger.error("Error converting the adjustment amount", e);
                throw new Exception("Error converting the adjustment amount", e);
            }
        }

        aBean.setAdjustmentDescription(stripBlanks((String) getProperty("adjustmentDescription")));
        logger.debug(">populateModel(): populating the droit de quitance...");
        // adjust droit de quitance
        if ("IRI".equals(aBean.getType()) || "IRI Bonus".equals(aBean.getType()) || "TMS Employeur".equals(aBean.getType())
                || "CFGDCT".equals(aBean.getType())) {
            // The fixed droit de quitance applies only to IRI, IRI Bonus, TMS Employeur and
            // CFGDCT. The same four types get a timbre computed further down.
            aBean.setDroitDeQuitance(WithholdingPayment.DROIT_DE_QUITANCE_AMOUNT);
        }

        if (aBean.isPersistent()) {
            // A saved batch is rebuilt from the database on every submit. reloadItems selects the
            // "re" named queries, and clearing the items forces loadQualifiedPayments past its
            // cached-items branch.
            reloadItems = true;
            // clear the items so they are reloaded
            aBean.setItems(null);
        }

        loadQualifiedPayments(messages);

        // Cleared straight after loading so that later getItems calls reuse the items just loaded
        // instead of querying again.
        reloadItems = false;

        // Any message at all stops the totals and the payment from being computed. This includes
        // the "statusMessages" notice for an open annual period that loading may add. A null
        // messages object lets them run.
        if ((messages == null) || messages.isEmpty()) {
            try {
                // The item total must be taken after loadQualifiedPayments has filled the bean and
                // before calculateTimbre and createPayment, which both use it.
                itemTotal = new Money(aBean.getItemTotal());
                logger.debug(">populateModel(): populating the droit de timbre...");
                if ("IRI".equals(aBean.getType()) || "IRI Bonus".equals(aBean.getType()) || "TMS Employeur".equals(aBean.getType())
                        || "CFGDCT".equals(aBean.getType())) {
                    aBean.calculateTimbre(itemTotal);
                }

                // proceed
                createPayment(itemTotal);
            } catch (IsManException imx) {
                // When there is a message holder, a calculation failure becomes a status message
                // and the note is still saved. Without one, the failure is rethrown carrying only
                // the original message text.
                if (messages != null) {
                    messages.add("statusMessages", new ActionMessage("error.total.calculation"));
                } else {
                    logger.error("populateModel():", imx);
                    throw new Exception(imx.getMessage());
                }
            }

            aBean.setNote(stripBlanks((String) getProperty("note")));
        }

        logger.debug(">populateModel(): done");
    }

    /**
     * <p>
     * This method validates that the deduction type is set.
     * </p>
     * 
     * @param mapping
     *            the ActionMapping associated with this Action.
     * @param request
     *            the HttpServletRequest being used.
     * @return ActionErrors any validations errors, if any occur, as a struts
     *         ActionErrors object.
     */
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        ActionErrors errors = new ActionErrors();

        logger.debug("validate: 0");
        // Only the type is checked here. The period and payment fields are checked by
        // validatePeriod.
        if (isBlank(this.getBean().getType())) {
            errors.add("viewBean.type", new ActionMessage("error.required"));
        }

        logger.debug("validate: end");
        return errors;
    }

    /**
     * <p>
     * This method validates the type, the selected closed period, the interest,
     * the adjustment and the payment options.
     * </p>
     * 
     * @param mapping
     *            the ActionMapping associated with this Action.
     * @param request
     *            the HttpServletRequest being used.
     * @return ActionMessages any validations errors, if any occur, as a struts
     *         ActionMessages object.
     */
    public ActionMessages validatePeriod(ActionMapping mapping, HttpServletRequest request) {
        ActionMessages messages = new ActionMessages();
        WithholdingPayment aBean = getBean();

        logger.debug("validate: 0");
        if (isBlank(this.getBean().getType())) {
            messages.add("viewBean.type", new ActionMessage("error.required"));
        }

        logger.debug("validate: 2");
        TimePeriod aPeriod = null;

        // validate the closedPeriodKey
        if ((closedPeriodKey != null) && (closedPeriods != null) && !closedPeriods.isEmpty()) {
            // look for the key
            aPeriod = (TimePeriod) Utils.retrieveDatabean(closedPeriods, closedPeriodKey);
            // A non-annual period must be closed, but an annual period is accepted while still
            // open.
            if ((aPeriod != null) && !aPeriod.isClosed() && !aPeriod.isAnnually()) {
                logger.debug("validate: timePeriod is not closed");
                messages.add("formError", new ActionMessage("error.timePeriod.notClosed.specific", aPeriod.getLabel()));
            }
        }

        // A key that cannot be found in closedPeriods is reported as required, the same as no key
        // at all.
        if (aPeriod == null) {
            logger.debug("validate: closedPeriodKey");
            messages.add("closedPeriodKey", new ActionMessage("error.required"));
        } else {
            // The chosen period is stored on the bean even when it raised the not-closed error
            // above.
            aBean.setTimePeriod(aPeriod);
        }

        // if we have no errors proceed with the other fields
        if (messages.isEmpty()) {
            // validate the interest Amount
            validateInterest(aBean, messages);
        }

        // Each later group is checked only when the earlier ones passed, so errors come from one
        // stage at a time.
        if (messages.isEmpty()) {
            // validate the adjustment Amount
            validateAdjustment(aBean, messages);
        }

        if (messages.isEmpty()) {
            // validate the other fields
            ActionMessages moreMessages = validatePaymentOptions(mapping, request);

            // validatePaymentOptions also sets auxAccount, paymentTimePeriod and
            // paymentDepartment, which createPayment reads later.
            if ((moreMessages != null) && !moreMessages.isEmpty()) {
                messages.add(moreMessages);
            }
        }

        logger.debug("validate: end");

        return messages;
    }

    /**
     * <p>
     * Validates the interest amount, also making sure that the currency is
     * valid.
     * </p>
     * 
     * @param aBean
     *            The bean being validated.
     * @param messages
     *            The Action messages object.
     */
    public Money validateInterest(WithholdingPayment aBean, ActionMessages messages) {
        logger.debug("validateInterest: begin");
        Currency interestCurrency = null;

        double interestAmount = 0.0;

        if (!isBlank((String) getProperty("interestAmount"))) { // optional
            // value
            logger.debug("validateInterest: 0");
            try {
                // Thousands separators are removed before parsing, so "1,250.50" becomes 1250.5.
                interestAmount = Double.parseDouble(((String) getProperty("interestAmount")).replaceAll(",", ""));

                // Anything below 1.0 is rejected, so 0.5 fails as well as negative amounts.
                if (interestAmount < 1.0) {
                    messages.add("property(interestAmount)", new ActionMessage("error.amount.lowerThanZero"));
                }
            } catch (NumberFormatException e) {
                logger.debug(e);
                messages.add("property(interestAmount)", new ActionMessage("error.amount.invalid"));
            }

            logger.debug("validate: 3");
            String currency = (String) getProperty("interestAmountCurrency");

            if (isBlank(currency)) {
                messages.add("property(interestAmountCurrency)", new ActionMessage("error.required"));
            } else {
                // validate the currency if possible
                try {
                    // Currency.getInstance accepts only ISO 4217 codes such as "EUR". Anything
                    // else is reported as invalid.
                    interestCurrency = Currency.getInstance(currency);
                } catch (Exception e) { // invalid currency
                    logger.debug(e);
                    messages.add("property(interestAmountCurrency)", new ActionMessage("error.currency.invalid"));
                }
            }

            logger.debug("validateInterest: 1");
            // The reason is required only once the amount and the currency have passed.
            if (messages.isEmpty() && isBlank((String) getProperty("interestReason"))) {
                messages.add("property(interestReason)", new ActionMessage("error.required"));
            }

            logger.debug("validateInterest: 2");
            // do the check here for the interest account
            if (messages.isEmpty() && (interestAccount == null)) {
                // interestAccount comes from the preferences for this type. Assurance never has
                // one, so interest entered for Assurance always fails here.
                messages.add("interestAccount", new ActionMessage("error.required"));
            }
        }
        logger.debug("validateInterest: end");
        return (new Money(interestAmount, interestCurrency));
    }

    /**
     * This method validates the adjustment if any.
     * 
     * @param aBean
     *            The bean being validated.
     * @param messages
     *            The Action messages object.
     * @return Money
     */
    public Money validateAdjustment(WithholdingPayment aBean, ActionMessages messages) {
        logger.debug("validateAdjustment: begin");
        Currency adjustmentCurrency = null;

        double adjustmentAmount = 0.0;

        // No range check is made, so negative adjustments pass.
        if (!isBlank((String) getProperty("adjustment"))) { // optional value
            try {
                adjustmentAmount = Double.parseDouble(((String) getProperty("adjustment")).replaceAll(",", ""));
            } catch (NumberFormatException e) {
                logger.debug(e);
                messages.add("property(adjustment)", new ActionMessage("error.amount.invalid"));
            }

            String currency = (String) getProperty("adjustmentCurrency");
            if (isBlank(currency)) {
                messages.add("property(adjustmentCurrency)", new ActionMessage("error.required"));
            } else {
                try {
                    adjustmentCurrency = Currency.getInstance(currency);
                } catch (Exception e) { // invalid currency
                    logger.debug(e);
                    messages.add("property(adjustmentCurrency)", new ActionMessage("error.currency.invalid"));
                }

            }

            // The description is required only once the amount and the currency have passed.
            if (messages.isEmpty() && isBlank((String) getProperty("adjustmentDescription"))) {
                messages.add("property(adjustmentDescription)", new ActionMessage("error.required"));
            }
        }

        logger.debug("validateAdjustment: end");
        return (new Money(adjustmentAmount, adjustmentCurrency));
    }

    /**
     * <p>
     * This method is a validator method. This will ensure that the auxAccount,
     * timePeriod, department and journal page are valid.
     * </p>
     * 
     * @param mapping
     *            the ActionMapping associated with this Action.
     * @param request
     *            the HttpServletRequest being used.
     * @return ActionMessages any validations errors, if any occur, as a struts
     *         ActionMessages object.
     */
    public ActionMessages validatePaymentOptions(ActionMapping mapping, HttpServletRequest request) {
        logger.debug("validatePaymentOptions: begin");

        ActionMessages messages = new ActionMessages();
        // These checks run only for a saved batch or for one without a payment. A new batch that
        // already has a payment skips them and keeps the previous auxAccount, paymentTimePeriod
        // and paymentDepartment.
        WithholdingPayment aBean = getBean();

        // only validate for persistent beans or when no payment exists yet
        if (((aBean.isPersistent() || (aBean.getPayment() == null))) && messages.isEmpty()) {
            // validate the auxAccountKey
            GLAccount account = null;

            // auxAccounts is filled by getAuxAccounts. A key that is not found there is treated
            // the same as a missing key.
            if ((auxAccountKey != null) && (auxAccounts != null) && !auxAccounts.isEmpty()) {
                // look for the key
                account = (GLAccount) Utils.retrieveDatabean(auxAccounts, auxAccountKey);
            }

            logger.debug("validate AuxAccount");
            if (account == null) {
                logger.debug("validate: auxAccountKey");
                messages.add("auxAccountKey", new ActionMessage("error.required"));
            }

            // Assigned even when null, so an account from an earlier submit is not kept.
            auxAccount = account;

            TimePeriod aPeriod = null;

            // timePeriods is filled by getTimePeriods, which must have run on this bean for the
            // key to resolve.
            if ((timePeriodKey != null) && (timePeriods != null) && !timePeriods.isEmpty()) {
                // look for the key
                aPeriod = (TimePeriod) Utils.retrieveDatabean(timePeriods, timePeriodKey);
            }

            logger.debug("validate TimePeriod");
            if (aPeriod == null) {
                logger.debug("validate: timePeriodKey");
                messages.add("timePeriodKey", new ActionMessage("error.required"));
            }

            paymentTimePeriod = aPeriod;

            Department aDepartment = null;

            // The department is loaded straight from the database by key, not taken from a cached
            // list.
            if (departmentKey != null) {
                DAOProxy aDAO = getDAO();
                aDAO.setJbClass(Department.class);

                aDepartment = (Department) aDAO.load(departmentKey);
            }

            logger.debug("validate Department");
            if (aDepartment == null) {
                logger.debug("validate: departmentKey");
                messages.add("departmentKey", new ActionMessage("error.required"));
            }

            paymentDepartment = aDepartment;

            logger.debug("validate category");
            // The category is optional. A missing or unknown key leaves the previously chosen
            // category in place.
            if ((categoryKey != null) && (categories != null) && !categories.isEmpty()) {
                // look for the key
                category = (TrxCategory) Utils.retrieveDatabean(categories, categoryKey);
            }

            // the page number may not be blank
            if (isBlank(journalPage)) {
                messages.add("journalPage", new ActionMessage("error.required"));
            } else if (!journalPage.matches("[0-9]{1,3}\\-[0-9]{2}")) {
                // The page must be 1 to 3 digits, a hyphen and 2 digits. "12-05" and "123-99"
                // pass; "1234-05" and "12-5" fail.
                messages.add("journalPage", new ActionMessage("error.journalPage.format"));
            }
        }

        logger.debug("validatePaymentOptions: end");
        return messages;
    }
}
