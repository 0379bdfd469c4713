/*
 * Backs the approval screens for four kinds of pending items: regular checks, termination checks,
 * closed payroll batches and salary advances. Each load method builds an HQL query and a matching
 * count query, runs them through the DAO for the first page, and wraps each result in a helper
 * bean whose role names are gathered into a shared set. The populateApproved methods then reload
 * the entities behind non-empty helpers and let each helper's fill decide whether that entity
 * counts as approved. reset or initialize must run before loading, because the loaders add to the
 * roles set and the form keeps the four lists between requests.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.Payment;
import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.payroll.AdvanceOnSalary;
import biz.raldanix.payroll.Payroll;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class PaymentForApprovalVB extends PaymentVBBase {

    private static final long serialVersionUID = -5038609049693090461L;

    protected static Log logger = LogFactory.getLog(PaymentForApprovalVB.class);

    private boolean showApproved;
    /**
     * Only the first page of matching checks lives here; the full count is kept separately in
     * unApprovedChecksQty.
     */
    private List<PaymentApprovalBean> approvalPmntBeans;
    /**
     * Total from the count query, not the list size; it stays null until a load receives a
     * non-null result, and a later null result leaves the old value in place.
     */
    private Long unApprovedChecksQty;
    private PaymentApprovalBean detailedPmntBean;
    private List<PayrollApprovalBean> batchApprovalBeans;
    /**
     * Declared as Number but filled by casting the DAO's count to Long in loadBatchApprovalBeans.
     */
    private Number unApprovedBatchesQty;
    private Long unApprovedAdvancesQty;
    private List<AdvanceApprovalBean> advanceApprovalBeans;
    private List<PaymentApprovalBean> approvalTerminationPmntBeans;
    private Long unApprovedTerminationChecksQty;

    /**
     * Role names taken from every approval helper loaded by any of the four loaders; reset and
     * initialize replace it with an empty LinkedHashSet, which drops duplicates and keeps
     * first-seen order.
     */
    private Collection<String> roles;

    /**
     * Passes the Payment class name to the base form and registers three association names through
     * setLazyMembers.
     */
    public PaymentForApprovalVB() {
	super(Payment.class.getName());
	setLazyMembers(new String[] { "approvals", "auditTrails", "trxDetails" });
    }

    public boolean isShowApproved() {
	return showApproved;
    }

    public void setShowApproved(boolean showApproved) {
	this.showApproved = showApproved;
    }

    public List<PaymentApprovalBean> getApprovalPmntBeans() {
	return approvalPmntBeans;
    }

    public void setApprovalPmntBeans(List<PaymentApprovalBean> approvalPmntBeans) {
	this.approvalPmntBeans = approvalPmntBeans;
    }

    public Long getUnApprovedChecksQty() {
	return unApprovedChecksQty;
    }

    public void setUnApprovedChecksQty(Long unApprovedChecksQty) {
	this.unApprovedChecksQty = unApprovedChecksQty;
    }

    public List<PaymentApprovalBean> getApprovalTerminationPmntBeans() {
	return approvalTerminationPmntBeans;
    }

    public void setApprovalTerminationPmntBeans(List<PaymentApprovalBean> approvalTerminationPmntBeans) {
	this.approvalTerminationPmntBeans = approvalTerminationPmntBeans;
    }

    public Long getUnApprovedTerminationChecksQty() {
	return unApprovedTerminationChecksQty;
    }

    public void setUnApprovedTerminationChecksQty(Long unApprovedTerminationChecksQty) {
	this.unApprovedTerminationChecksQty = unApprovedTerminationChecksQty;
    }

    public PaymentApprovalBean getDetailedPmntBean() {
	return detailedPmntBean;
    }

    public void setDetailedPmntBean(PaymentApprovalBean detailedPmntBean) {
	this.detailedPmntBean = detailedPmntBean;
    }

    /**
     * @return the batchApprovalBeans
     */
    public List<PayrollApprovalBean> getBatchApprovalBeans() {
	return batchApprovalBeans;
    }

    /**
     * @param batchApprovalBeans
     *            the batchApprovalBeans to set
     */
    public void setBatchApprovalBeans(List<PayrollApprovalBean> batchApprovalBeans) {
	this.batchApprovalBeans = batchApprovalBeans;
    }

    /**
     * @return the unApprovedBatchesQty
     */
    public Number getUnApprovedBatchesQty() {
	return unApprovedBatchesQty;
    }

    /**
     * @param unApprovedBatchesQty
     *            the unApprovedBatchesQty to set
     */
    public void setUnApprovedBatchesQty(Number unApprovedBatchesQty) {
	this.unApprovedBatchesQty = unApprovedBatchesQty;
    }

    /**
     * @return the unApprovedAdvancesQty
     */
    public Long getUnApprovedAdvancesQty() {
	return unApprovedAdvancesQty;
    }

    /**
     * @param unApprovedAdvancesQty
     *            the unApprovedAdvancesQty to set
     */
    public void setUnApprovedAdvancesQty(Long unApprovedAdvancesQty) {
	this.unApprovedAdvancesQty = unApprovedAdvancesQty;
    }

    /**
     * @return the advanceApprovalBeans
     */
    public List<AdvanceApprovalBean> getAdvanceApprovalBeans() {
	return advanceApprovalBeans;
    }

    /**
     * @param advanceApprovalBeans
     *            the advanceApprovalBeans to set
     */
    public void setAdvanceApprovalBeans(List<AdvanceApprovalBean> advanceApprovalBeans) {
	this.advanceApprovalBeans = advanceApprovalBeans;
    }

    /**
     * Fills the message with the size of the loaded page (0 when the list is null) and the total
     * count, e.g. 650 shown of 1200 unapproved; the total can be null if nothing has been loaded
     * yet.
     */
    public String getResulsetHeader() {
	loadResources();
	return i18n.getMessage(getLocale(), "label.checks.found.page", (approvalPmntBeans == null ? 0 : approvalPmntBeans.size()), unApprovedChecksQty);
    }

    public String getTerminationResulsetHeader() {
	loadResources();
	return i18n.getMessage(getLocale(), "label.termination.checks.found.page", (approvalTerminationPmntBeans == null ? 0 : approvalTerminationPmntBeans.size()), unApprovedTerminationChecksQty);
    }

    public String getBatchResulsetHeader() {
	loadResources();
	return i18n.getMessage(getLocale(), "label.batches.found.page", (batchApprovalBeans == null ? 0 : batchApprovalBeans.size()), unApprovedBatchesQty);
    }

    public String getAdvanceResulsetHeader() {
	loadResources();
	return i18n.getMessage(getLocale(), "label.advances.found.page", (advanceApprovalBeans == null ? 0 : advanceApprovalBeans.size()), unApprovedAdvancesQty);
    }

    /**
     * Builds one summary string wrapped in a one-element array, always with the French locale and
     * not getLocale().
     */
    public Object[] getResultHeaderTrace() {
	int pmntSize = approvalPmntBeans == null ? 0 : approvalPmntBeans.size();
	int advanceSize = advanceApprovalBeans == null ? 0 : advanceApprovalBeans.size();
	int terminationSize = approvalTerminationPmntBeans == null ? 0 : approvalTerminationPmntBeans.size();
	int batchSize = batchApprovalBeans == null ? 0 : batchApprovalBeans.size();

	// With all four lists null or empty, the fixed "nothing to approve" text is returned and the
	// message resources are never loaded.
	if (pmntSize == 0 && advanceSize == 0 && terminationSize == 0 && batchSize == 0) {
	    return new Object[] { "Rien à approuver" };
	}
	loadResources();
	StringBuilder label = new StringBuilder(128);
	label.append("À approuver:");
	// Sections appear in a fixed order (checks, advances, termination checks, payrolls), each only
	// when non-empty and each ending in ';', e.g. 3 checks and 2 payrolls give "À approuver:
	// <checks text>; <payrolls text>;".
	if (pmntSize != 0) {
	    label.append(" ").append(i18n.getMessage(Locale.FRANCE, "label.checks.found", pmntSize)).append(';');
	}
	if (advanceSize != 0) {
	    label.append(" ").append(i18n.getMessage(Locale.FRANCE, "label.advances.found", advanceSize)).append(';');
	}
	if (terminationSize != 0) {
	    label.append(" ").append(i18n.getMessage(Locale.FRANCE, "label.termination.checks.found", terminationSize)).append(';');
	}
	if (batchSize != 0) {
	    label.append(" ").append(i18n.getMessage(Locale.FRANCE, "label.payrolls.found", batchSize)).append(';');
	}

	return new Object[] { label.toString() };
    }

    public Collection<String> getRoles() {
	return roles;
    }

    public void setRoles(Collection<String> roles) {
	this.roles = roles;
    }

    /**
     * Groups the net amounts of the loaded regular checks by currency code into a HashMap, one
     * Money per code; an empty map is returned when nothing is loaded.
     */
    public Map<String, Money> getPaymentsTotal() throws IsManTypeConversionException {
	Map<String, Money> total = new HashMap<String, Money>();
	if (approvalPmntBeans == null || approvalPmntBeans.isEmpty()) {
	    return total;
	}

	for (PaymentApprovalBean pb : approvalPmntBeans) {
	    // The code is read as an Object and cast to String on insert, so a non-String currency
	    // code would throw ClassCastException.
	    Object currencyCode = pb.getPmnt().getNetAmount().getCurrencyCode();
	    Money mny;
	    if (total.containsKey(currencyCode)) {
		mny = total.get(currencyCode);
	    } else {
		mny = Money.getInstance();
		total.put((String) currencyCode, mny);
	    }
	    // The running Money stays in the map and is never replaced, so the total depends on add
	    // updating mny itself; e.g. CAD 10 and CAD 5 plus USD 3 give two entries.
	    mny.add(pb.getPmnt().getNetAmount());
	}

	return total;
    }

    /**
     * Same grouping as getPaymentsTotal, applied to the termination check list.
     */
    public Map<String, Money> getTerminationPaymentsTotal() throws IsManTypeConversionException {
	Map<String, Money> total = new HashMap<String, Money>();
	if (approvalTerminationPmntBeans == null || approvalTerminationPmntBeans.isEmpty()) {
	    return total;
	}

	for (PaymentApprovalBean pb : approvalTerminationPmntBeans) {
	    Object currencyCode = pb.getPmnt().getNetAmount().getCurrencyCode();
	    Money mny;
	    if (total.containsKey(currencyCode)) {
		mny = total.get(currencyCode);
	    } else {
		mny = Money.getInstance();
		total.put((String) currencyCode, mny);
	    }
	    mny.add(pb.getPmnt().getNetAmount());
	}

	return total;
    }

    /**
     * Groups by the currency of each payroll's getPayrollTotal instead of a payment's net amount.
     */
    public Map<String, Money> getBatchesTotal() throws IsManTypeConversionException {
	Map<String, Money> total = new HashMap<String, Money>();
	if (batchApprovalBeans == null || batchApprovalBeans.isEmpty()) {
	    return total;
	}

	for (PayrollApprovalBean pb : batchApprovalBeans) {
	    Object currencyCode = pb.getBatch().getPayrollTotal().getCurrencyCode();
	    Money mny;
	    if (total.containsKey(currencyCode)) {
		mny = total.get(currencyCode);
	    } else {
		mny = Money.getInstance();
		total.put((String) currencyCode, mny);
	    }
	    mny.add(pb.getBatch().getPayrollTotal());
	}

	return total;
    }

    /**
     * Groups by the currency of each advance's getAmount.
     */
    public Map<String, Money> getAdvancesTotal() throws IsManTypeConversionException {
	Map<String, Money> total = new HashMap<String, Money>();
	if (advanceApprovalBeans == null || advanceApprovalBeans.isEmpty()) {
	    return total;
	}

	for (AdvanceApprovalBean pb : advanceApprovalBeans) {
	    Object currencyCode = pb.getAdvance().getAmount().getCurrencyCode();
	    Money mny;
	    if (total.containsKey(currencyCode)) {
		mny = total.get(currencyCode);
	    } else {
		mny = Money.getInstance();
		total.put((String) currencyCode, mny);
	    }
	    mny.add(pb.getAdvance().getAmount());
	}

	return total;
    }

    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
	super.reset(mapping, request);

	detailedPmntBean = null;
	showApproved = false;
	// A fresh set here means the roles shown always come from loads done after this request began.
	roles = new LinkedHashSet<String>();

	if (approvalPmntBeans != null) {
	    for (PaymentApprovalBean pmntBean : approvalPmntBeans) {
		pmntBean.reset();
	    }
	}
	if (approvalTerminationPmntBeans != null) {
	    for (PaymentApprovalBean pmntBean : approvalTerminationPmntBeans) {
		pmntBean.reset();
	    }
	}
	if (batchApprovalBeans != null) {
	    for (PayrollApprovalBean payrollBean : batchApprovalBeans) {
		payrollBean.reset();
	    }
	}
	if (advanceApprovalBeans != null) {
	    for (AdvanceApprovalBean advBean : advanceApprovalBeans) {
		advBean.reset();
	    }
	}
    }

    @Override
    public void initialize() throws Exception {
	super.initialize();
	showApproved = false;
	detailedPmntBean = null;
	approvalPmntBeans = new ArrayList<PaymentApprovalBean>();
	approvalTerminationPmntBeans = new ArrayList<PaymentApprovalBean>();
	batchApprovalBeans = new ArrayList<PayrollApprovalBean>();
	advanceApprovalBeans = new ArrayList<AdvanceApprovalBean>();
	roles = new LinkedHashSet<String>();
    }

    /**
     * Rebuilds the nested approval helpers of every loaded item in all four lists;
     * populateDetailPmntBean calls it after loading a single payment.
     */
    public void repopulateApprovalBeans() {
	if (approvalPmntBeans != null) {
	    for (PaymentApprovalBean p : approvalPmntBeans) {
		p.populateApprovalBeans();
	    }
	}
	if (approvalTerminationPmntBeans != null) {
	    for (PaymentApprovalBean p : approvalTerminationPmntBeans) {
		p.populateApprovalBeans();
	    }
	}
	if (batchApprovalBeans != null) {
	    for (PayrollApprovalBean p : batchApprovalBeans) {
		p.populateApprovalBeans();
	    }
	}
	if (advanceApprovalBeans != null) {
	    for (AdvanceApprovalBean a : advanceApprovalBeans) {
		a.populateApprovalBeans();
	    }
	}
    }

    /**
     * Fills slots 0 and 1 of the caller's arrays with check-number bounds and returns an HQL
     * fragment starting with AND, or an empty string when there is nothing to add.
     */
    protected String parseExtraWhereCondition(Object[] valParams, String[] typParams) {
	// parse check number bounds
	Long lowerCheckBound = null;
	Long upperCheckBound = null;
	// Blank bounds stay null; only non-blank text is parsed.
	try {
	    if (!isBlank(getFromCheckNo())) {
		lowerCheckBound = Long.valueOf(getFromCheckNo());
	    }
	    if (!isBlank(getToCheckNo())) {
		upperCheckBound = Long.valueOf(getToCheckNo());
	    }
	} catch (NumberFormatException nfe) {
	    lowerCheckBound = null;
	    upperCheckBound = null;
	    logger.debug("loadPmntApprovalBeans(): Error converting to Long, fromCheckNo OR toCheckNo", nfe);
	}

	// Bounds are stored only when both exist and from ≤ to; from 200 to 100 leaves the slots null
	// and the callers then pass no parameters.
	if (lowerCheckBound != null && upperCheckBound != null && lowerCheckBound <= upperCheckBound) {
	    valParams[0] = lowerCheckBound;
	    valParams[1] = upperCheckBound;
	    typParams[0] = "long";
	    typParams[1] = "long";
	}

	StringBuilder condition = new StringBuilder(256);
	String multipurposeBoxCondition = multipurposeBoxWhereClause(Payment.class.getSimpleName());
	if (!isBlank(multipurposeBoxCondition)) {
	    condition.append(multipurposeBoxCondition);
	}
	// With both a text search and a range, the two are OR-ed in one parenthesised group, e.g. "
	// AND ( UPPER(BEAN.payeeName) LIKE UPPER('%abc%') OR BEAN.checkNo BETWEEN ? and ?)".
	if (!isBlank(multipurposeBoxCondition) && typParams != null && typParams[0] != null && typParams[1] != null) {
	    condition.insert(0, "   AND (");
	    condition.append(" OR ")
	    .append("BEAN.checkNo BETWEEN ? and ?)");
	} else if (!isBlank(multipurposeBoxCondition)) {
	    condition.insert(0, "   AND ");
	} else if (typParams != null && typParams[0] != null && typParams[1] != null) {
	    condition.append(" AND ")
	    .append("BEAN.checkNo BETWEEN ? and ?");
	}

	return condition.toString();
    }

    /**
     * Sends the search box text to the clause builder for the named entity; a blank box or an
     * entity name other than the three handled gives an empty clause.
     */
    protected String multipurposeBoxWhereClause(String entityName) {
	String whereClause = "";
	if (ConvertUtils.isBlank(getExtraWhereCondition())) {
	    return whereClause;
	}
	if (Payment.class.getSimpleName().equals(entityName)) {
	    whereClause = paymentMultipurposeBoxWhereClause();
	} else if (Payroll.class.getSimpleName().equals(entityName)) {
	    whereClause = payrollMultipurposeBoxWhereClause();
	} else if (AdvanceOnSalary.class.getSimpleName().equals(entityName)) {
	    whereClause = advanceMultipurposeBoxWhereClause();
	}

	return whereClause;
    }

    /**
     * Chooses the search field from the first four characters of the box text and builds a LIKE
     * clause on the value from extractExtraCondition.
     */
    protected String paymentMultipurposeBoxWhereClause() {
	String whereClause = "";
	String extraCondition = getExtraWhereCondition();
	if (!isBlank(extraCondition)) {
	    // by payee name
	    if ((extraCondition.length() > 3 && extraCondition.charAt(3) != ':') || extraCondition.length() <= 3 || extraCondition.startsWith("ben:")) {
		whereClause = " UPPER(BEAN.payeeName) LIKE UPPER('%".concat(quoteLiteral(extractExtraCondition())).concat("%')");
		logger.debug(extraCondition);
	    }
	    // with Hibernate QL
	    else if (extraCondition.startsWith("hql:")) {
		whereClause = extractExtraCondition();
	    } // by type
	    else if (extraCondition.startsWith("tip:")) {
		whereClause = " UPPER(BEAN.type) LIKE UPPER('%".concat(quoteLiteral(extractExtraCondition())).concat("%')");
	    } // by company bank account number
	    else if (extraCondition.startsWith("ceb:")) {
		whereClause = " BEAN.bankAccount.number LIKE '%".concat(quoteLiteral(extractExtraCondition())).concat("%'");
	    } // by account number
	    else if (extraCondition.startsWith("cab:")) {
		whereClause = " BEAN.creditAccount.number LIKE '%".concat(quoteLiteral(extractExtraCondition())).concat("%'");
	    } // by payment creator
	    else if (extraCondition.startsWith("pcp:")) {
		whereClause = " BEAN.createdBy LIKE '%".concat(quoteLiteral(extractExtraCondition())).concat("%'");
	    }
	    // A four-character prefix that matches no branch, such as "xyz:abc", leaves the clause
	    // empty, so no filter is added.
	    logger.debug(extraCondition);
	}
	return whereClause;
    }

    /**
     * Doubles each single quote so the text can sit inside a quoted HQL literal, e.g. O'Neil
     * becomes O''Neil; null passes through as null.
     */
    private static String quoteLiteral(String text) {
	return text == null ? null : text.replace("'", "''");
    }

    /**
     * Without a recognised prefix payrolls get no clause; "ben:" is not special here and, like any
     * unknown prefix, gives an empty clause.
     */
    protected String payrollMultipurposeBoxWhereClause() {
	String whereClause = "";
	String extraCondition = getExtraWhereCondition();
	if (!isBlank(extraCondition)) {
	    // payrolls have no default search field without a prefix
	    if ((extraCondition.length() > 3 && extraCondition.charAt(3) != ':') || extraCondition.length() <= 3) {
	    }
	    // with Hibernate QL
	    else if (extraCondition.startsWith("hql:")) {
		whereClause = extractExtraCondition();
	    } // by type
	    else if (extraCondition.startsWith("tip:")) {
		whereClause = " UPPER(BEAN.type) LIKE UPPER('%".concat(quoteLiteral(extractExtraCondition())).concat("%')");
	    } // by payroll closer
	    else if (extraCondition.startsWith("psp:")) {
		whereClause = " BEAN.closedBy LIKE '%".concat(quoteLiteral(extractExtraCondition())).concat("%'");
	    } // by credit account
	    else if (extraCondition.startsWith("cab:")) {
		whereClause = " BEAN.creditAccount.number LIKE '%".concat(quoteLiteral(extractExtraCondition())).concat("%'");
	    } // by payment creator
	    else if (extraCondition.startsWith("pcp:")) {
		whereClause = " BEAN.paymentCreatedBy LIKE '%".concat(quoteLiteral(extractExtraCondition())).concat("%'");
	    }
	    logger.debug(extraCondition);
	}
	return whereClause;
    }

    /**
     * For advances the default and "ben:" searches use the employee's last name rather than a
     * payee name; only "hql:" and "pcp:" are other prefixes.
     */
    protected String advanceMultipurposeBoxWhereClause() {
	String whereClause = "";
	String extraCondition = getExtraWhereCondition();
	if (!isBlank(extraCondition)) {
	    // by payee name
	    if ((extraCondition.length() > 3 && extraCondition.charAt(3) != ':') || extraCondition.length() <= 3 || extraCondition.startsWith("ben:")) {
		whereClause = " UPPER(BEAN.employee.lastName) LIKE UPPER('%".concat(quoteLiteral(extractExtraCondition())).concat("%')");
		logger.debug(extraCondition);
	    }
	    // with Hibernate QL
	    else if (extraCondition.startsWith("hql:")) {
		whereClause = extractExtraCondition();
	    } // by creator
	    else if (extraCondition.startsWith("pcp:")) {
		whereClause = " BEAN.createdBy LIKE '%".concat(quoteLiteral(extractExtraCondition())).concat("%'");
	    }
	    logger.debug(extraCondition);
	}
	return whereClause;
    }

    /**
     * Used by the payroll and advance loaders, which take no check-number range; a non-blank
     * clause gets the leading AND it needs to follow the fixed filters.
     */
    protected String parseExtraWhereCondition(String entityName) {
	String whereClause = multipurposeBoxWhereClause(entityName);
	if (!isBlank(whereClause)) {
	    whereClause = "   AND ".concat(whereClause);
	}
	return whereClause;
    }

    /**
     * Load all unapproved checks with pagination
     * 
     * @param errors
     *            messages collected while loading
     * @throws IsManException
     * @return the number of loaded approval beans
     */
    public int loadPmntApprovalBeans(ActionMessages errors) throws IsManException {
	DAOProxy dao = getDAO();
	// The DAO class is set before every query, since the same DAOProxy is also pointed at Payroll
	// and AdvanceOnSalary by other methods.
	dao.setJbClass(Payment.class);

	Object[] valParams = new Object[2];
	String[] typParams = new String[2];

	String condition = parseExtraWhereCondition(valParams, typParams);
	// When no range was stored, both arrays become null so the DAO gets no bind parameters for a
	// query that has no placeholders.
	if (typParams[0] == null) {
	    valParams = null;
	    typParams = null;
	}

	// Without showApproved, the inner join keeps only checks with at least one active, undeleted,
	// unapproved approval; DISTINCT stops a check from appearing once per such approval. With
	// showApproved the join is dropped and every matching check is listed.
	String query = new StringBuilder()
	.append("SELECT DISTINCT BEAN FROM ").append(Payment.class.getCanonicalName()).append(" as BEAN")
	.append(showApproved ? "" : " INNER JOIN BEAN.approvals auth")
	.append(" WHERE BEAN.jammed=false")
	.append("   AND BEAN.voided=false")
	.append("   AND BEAN.active=true")
	.append("   AND BEAN.deleted=false")
	.append("   AND BEAN.printDate is null")
	.append("   AND BEAN.type <> ").append("biz.raldanix.account.PaymentInfo$Type").append(".Termination ")
	.append(showApproved ? "" : " AND auth.approved=false AND auth.active=true AND auth.deleted=false")
	.append(condition == null ? "" : condition)
	.append(" ORDER BY BEAN.checkNo")
	.toString();

	// The count query uses the same fixed filters as the list query but none of the search or
	// range condition, so the total counts every pending check, not just those matching the
	// search.
	String countQuery = showApproved ?

		new StringBuilder()
		.append("SELECT count(DISTINCT BEAN) FROM ").append(Payment.class.getCanonicalName()).append(" AS BEAN ")
		.append(" WHERE BEAN.printDate is null")
		.append("   AND BEAN.jammed=false")
		.append("   AND BEAN.voided=false")
		.append("   AND BEAN.type <> ").append("biz.raldanix.account.PaymentInfo$Type").append(".Termination")
		.append("   AND BEAN.active=true")
		.append("   AND BEAN.deleted=false")
		.toString()
		:
		    new StringBuilder()
		    .append("SELECT count(DISTINCT BEAN) FROM ").append(Payment.class.getCanonicalName()).append(" AS BEAN ")
		    .append(" INNER JOIN BEAN.approvals auth")
		    .append(" WHERE BEAN.printDate is null")
		    .append("   AND BEAN.jammed=false")
		    .append("   AND BEAN.voided=false")
		    .append("   AND BEAN.active=true")
		    .append("   AND BEAN.deleted=false")
		    .append("   AND BEAN.type <> ").append("biz.raldanix.account.PaymentInfo$Type").append(".Termination")
		    .append("   AND auth.approved=false")
		    .append("   AND auth.active=true")
		    .append("   AND auth.deleted=false")
		    .toString();

	// Passes 650 where the batch and advance loaders pass PAGE_SIZE, and asks for page 1; the
	// result array holds the page at index 0 and the count at index 1.
	Object[] lists = dao.getObjectsByPage(650, 1, query, countQuery, valParams, typParams);
	Collection<Payment> payments = null;
	if (lists != null) {
	    payments = (Collection<Payment>) lists[0];
	    unApprovedChecksQty = (Long) lists[1];
	}

	if (logger.isDebugEnabled()) {
	    if (payments != null) {
		logger.debug("loadPmntApprovalBeans(): found " + payments.size() + " payment(s)");
	    }
	}
	// The list is rebuilt on each load, so it is empty rather than null when the DAO returns
	// nothing.
	approvalPmntBeans = new ArrayList<PaymentApprovalBean>();
	if (payments != null && !payments.isEmpty()) {
	    for (Payment p : payments) {
		approvalPmntBeans.add(new PaymentApprovalBean(p));
	    }
	}

	// Adds the role names from every nested approval helper to the shared set; roles must already
	// be non-null, which reset or initialize ensures.
	for (PaymentApprovalBean pmntBean : approvalPmntBeans) {
	    for (PaymentApprovalBean.ApprovalBean appBean : pmntBean.getApprovalBeans()) {
		roles.add(appBean.getRolename());
	    }
	}

	return approvalPmntBeans.size();
    }

    /**
     * Load all unapproved termination checks with pagination
     * 
     * @param errors
     *            messages collected while loading
     * @throws IsManException
     * @return the number of loaded approval beans
     */
    public int loadTerminationPmntApprovalBeans(ActionMessages errors) throws IsManException {
	DAOProxy dao = getDAO();
	dao.setJbClass(Payment.class);

	Object[] valParams = new Object[2];
	String[] typParams = new String[2];

	String condition = parseExtraWhereCondition(valParams, typParams);
	if (typParams[0] == null) {
	    valParams = null;
	    typParams = null;
	}

	String query = new StringBuilder()
	.append("SELECT DISTINCT BEAN FROM ").append(Payment.class.getCanonicalName()).append(" as BEAN")
	.append(showApproved ? "" : " INNER JOIN BEAN.approvals auth")
	.append(" WHERE BEAN.jammed=false")
	.append("   AND BEAN.voided=false")
	.append("   AND BEAN.active=true")
	.append("   AND BEAN.deleted=false")
	.append("   AND BEAN.printDate is null")
	.append("   AND BEAN.type = ").append("biz.raldanix.account.PaymentInfo$Type").append(".Termination ")
	.append(showApproved ? "" : " AND auth.approved=false AND auth.active=true AND auth.deleted=false")
	.append(condition == null ? "" : condition)
	.append(" ORDER BY BEAN.checkNo")
	.toString();

	String countQuery = showApproved ?

		new StringBuilder()
		.append("SELECT count(DISTINCT BEAN) FROM ").append(Payment.class.getCanonicalName()).append(" AS BEAN ")
		.append(" WHERE BEAN.printDate is null")
		.append("   AND BEAN.jammed=false")
		.append("   AND BEAN.voided=false")
		.append("   AND BEAN.type = ").append("biz.raldanix.account.PaymentInfo$Type").append(".Termination")
		.append("   AND BEAN.active=true")
		.append("   AND BEAN.deleted=false")
		.toString()
		:
		    new StringBuilder()
		    .append("SELECT count(DISTINCT BEAN) FROM ").append(Payment.class.getCanonicalName()).append(" AS BEAN ")
		    .append(" INNER JOIN BEAN.approvals auth")
		    .append(" WHERE BEAN.printDate is null")
		    .append("   AND BEAN.jammed=false")
		    .append("   AND BEAN.voided=false")
		    .append("   AND BEAN.type = ").append("biz.raldanix.account.PaymentInfo$Type").append(".Termination")
		    .append("   AND BEAN.active=true")
		    .append("   AND BEAN.deleted=false")
		    .append("   AND auth.approved=false")
		    .append("   AND auth.active=true")
		    .append("   AND auth.deleted=false")
		    .toString();

	Object[] lists = dao.getObjectsByPage(650, 1, query, countQuery, valParams, typParams);
	Collection<Payment> payments = null;
	if (lists != null) {
	    payments = (Collection<Payment>) lists[0];
	    unApprovedTerminationChecksQty = (Long) lists[1];
	}

	if (logger.isDebugEnabled()) {
	    if (payments != null) {
		logger.debug("loadTerminationPmntApprovalBeans(): found " + payments.size() + " payment(s)");
	    }
	}
	approvalTerminationPmntBeans = new ArrayList<PaymentApprovalBean>();
	if (payments != null && !payments.isEmpty()) {
	    for (Payment p : payments) {
		approvalTerminationPmntBeans.add(new PaymentApprovalBean(p));
	    }
	}

	for (PaymentApprovalBean pmntBean : approvalTerminationPmntBeans) {
	    for (PaymentApprovalBean.ApprovalBean appBean : pmntBean.getApprovalBeans()) {
		roles.add(appBean.getRolename());
	    }
	}

	return approvalTerminationPmntBeans.size();
    }

    /**
     * Load all unapproved payroll batches with pagination
     * 
     * @param errors
     *            messages collected while loading
     * @return the number of loaded approval beans
     * @throws IsManException
     */
    public int loadBatchApprovalBeans(ActionMessages errors) throws IsManException {
	DAOProxy dao = getDAO();
	dao.setJbClass(Payroll.class);
	Collection<Payroll> payrolls = null;

	Object[] valParams = null;
	String[] typParams = null;

	// Batches take only the search box clause; valParams and typParams stay null because there is
	// no check-number range.
	String condition = parseExtraWhereCondition(Payroll.class.getSimpleName());

	String query = new StringBuilder()
	.append("SELECT DISTINCT BEAN FROM ").append(Payroll.class.getCanonicalName()).append(" as BEAN")
	.append(showApproved ? "" : " INNER JOIN BEAN.approvals auth")
	.append(" WHERE BEAN.voided=false")
	.append("   AND BEAN.closed=true")
	.append("   AND BEAN.active=true")
	.append("   AND BEAN.deleted=false")
	.append("   AND BEAN.paymentCreationDate is null")
	.append(showApproved ? "" : " AND auth.approved=false AND auth.active=true AND auth.deleted=false")
	.append(condition == null ? "" : condition)
	.append(" ORDER BY BEAN.type")
	.toString();

	String countQuery = showApproved ?

		new StringBuilder()
		.append("SELECT count(DISTINCT BEAN) FROM ").append(Payroll.class.getCanonicalName()).append(" AS BEAN ")
		.append(" WHERE BEAN.paymentCreationDate is null")
		.append("   AND BEAN.closed=true")
		.append("   AND BEAN.voided=false")
		.append("   AND BEAN.active=true")
		.append("   AND BEAN.deleted=false")
		.toString()
		:
		    new StringBuilder()
		    .append("SELECT count(DISTINCT BEAN) FROM ").append(Payroll.class.getCanonicalName()).append(" AS BEAN ")
		    .append(" INNER JOIN BEAN.approvals auth")
		    .append(" WHERE BEAN.paymentCreationDate is null")
		    .append("   AND BEAN.closed=true")
		    .append("   AND BEAN.voided=false")
		    .append("   AND BEAN.active=true")
		    .append("   AND BEAN.deleted=false")
		    .append("   AND auth.approved=false")
		    .append("   AND auth.active=true")
		    .append("   AND auth.deleted=false")
		    .toString();

	Object[] lists = dao.getObjectsByPage(PAGE_SIZE, 1, query, countQuery, valParams, typParams);
	if (lists != null) {
	    payrolls = (Collection<Payroll>) lists[0];
	    unApprovedBatchesQty = (Long) lists[1];
	}

	if (logger.isDebugEnabled()) {
	    if (payrolls != null) {
		logger.debug("loadBatchApprovalBeans(): found " + payrolls.size() + " batch(es)");
	    }
	}
	batchApprovalBeans = new ArrayList<PayrollApprovalBean>();
	if (payrolls != null && !payrolls.isEmpty()) {
	    for (Payroll p : payrolls) {
		// Each payroll helper is given this form as well as the payroll, unlike the payment and
		// advance helpers.
		batchApprovalBeans.add(new PayrollApprovalBean(p, this));
	    }
	}

	for (PayrollApprovalBean pmntBean : batchApprovalBeans) {
	    for (PaymentApprovalBean.ApprovalBean appBean : pmntBean.getApprovalBeans()) {
		roles.add(appBean.getRolename());
	    }
	}

	return batchApprovalBeans.size();
    }

    /**
     * Load all unapproved cash advances with pagination
     * 
     * @param errors
     *            messages collected while loading
     * @return the number of loaded approval beans
     * @throws IsManException
     */
    public int loadAdvanceApprovalBeans(ActionMessages errors) throws IsManException {
	DAOProxy dao = getDAO();
	dao.setJbClass(AdvanceOnSalary.class);
	Collection<AdvanceOnSalary> activeAdvances = null;

	Object[] valParams = null;
	String[] typParams = null;

	String condition = parseExtraWhereCondition(AdvanceOnSalary.class.getSimpleName());

	String query = new StringBuilder()
	.append("SELECT DISTINCT BEAN FROM ").append(AdvanceOnSalary.class.getCanonicalName()).append(" as BEAN")
	.append(showApproved ? "" : " INNER JOIN BEAN.approvals auth")
	.append(" WHERE BEAN.migrated=false")
	.append("   AND BEAN.cashedOut=false")
	.append("   AND BEAN.active=true")
	.append("   AND BEAN.deleted=false")
	.append("   AND BEAN.paymentCreationDate is null")
	.append(showApproved ? "" : " AND auth.approved=false AND auth.active=true AND auth.deleted=false")
	.append(condition == null ? "" : condition)
	.toString();

	String countQuery = showApproved ?

		new StringBuilder()
		.append("SELECT count(DISTINCT BEAN) FROM ").append(AdvanceOnSalary.class.getCanonicalName()).append(" AS BEAN")
		.append(" WHERE BEAN.paymentCreationDate is null")
		.append("   AND BEAN.migrated=false")
		.append("   AND BEAN.cashedOut=false")
		.append("   AND BEAN.active=true")
		.append("   AND BEAN.deleted=false")
		.toString()
		:
		    new StringBuilder()
		    .append("SELECT count(DISTINCT BEAN) FROM ").append(AdvanceOnSalary.class.getCanonicalName()).append(" AS BEAN ")
		    .append(" INNER JOIN BEAN.approvals auth")
		    .append(" WHERE BEAN.paymentCreationDate is null")
		    .append("   AND BEAN.migrated=false")
		    .append("   AND BEAN.cashedOut=false")
		    .append("   AND BEAN.active=true")
		    .append("   AND BEAN.deleted=false")
		    .append("   AND auth.approved=false")
		    .append("   AND auth.active=true")
		    .append("   AND auth.deleted=false")
		    .toString();

	Object[] lists = dao.getObjectsByPage(PAGE_SIZE, 1, query, countQuery, valParams, typParams);
	if (lists != null) {
	    activeAdvances = (Collection<AdvanceOnSalary>) lists[0];
	    unApprovedAdvancesQty = (Long) lists[1];
	}

	if (logger.isDebugEnabled()) {
	    if (activeAdvances != null) {
		logger.debug("loadAdvanceApprovalBeans(): found " + activeAdvances.size() + " cash advance(s)");
	    }
	}
	// As with the other loaders, a null DAO result gives an empty list and leaves
	// unApprovedAdvancesQty unchanged.
	advanceApprovalBeans = new ArrayList<AdvanceApprovalBean>();
	if (activeAdvances != null && !activeAdvances.isEmpty()) {
	    for (AdvanceOnSalary a : activeAdvances) {
		advanceApprovalBeans.add(new AdvanceApprovalBean(a));
	    }
	}

	for (AdvanceApprovalBean advBean : advanceApprovalBeans) {
	    for (PaymentApprovalBean.ApprovalBean appBean : advBean.getApprovalBeans()) {
		roles.add(appBean.getRolename());
	    }
	}

	return advanceApprovalBeans.size();
    }

    /**
     * Loads one payment by key into the detail helper and then rebuilds the approval helpers in
     * all four lists.
     */
    public void populateDetailPmntBean(Long pmntKey) {
	DAOProxy dao = getDAO();
	dao.setJbClass(Payment.class);

	detailedPmntBean = new PaymentApprovalBean((Payment) dao.load(pmntKey));
	repopulateApprovalBeans();
    }

    /**
     * @param errors
     *            messages collected while loading
     * @return the approved payments
     * @throws Exception
     */
    public Collection<Payment> populateApprovedPmnts(ActionMessages errors, String userFullName) throws Exception {
	Collection<Payment> approvedPmnts = new ArrayList<Payment>();

	if (approvalPmntBeans == null) {
	    // sanity check
	    return approvedPmnts;
	}

	// Entities are loaded again from the DAO, one for each helper whose isEmpty is false, so fill
	// works on fresh instances rather than on those held inside the helpers.
	Collection<Payment> paymentsWithApproval = loadAllPaymentsWithApproval(approvalPmntBeans, errors, getDAO());

	if (paymentsWithApproval != null && !paymentsWithApproval.isEmpty()) {
	    for (Payment pmnt : paymentsWithApproval) {
		// retreiveHelper returns null when no helper key matches the payment's key, so each loaded
		// payment must come from a helper in the same list.
		boolean approved = retreiveHelper(approvalPmntBeans, pmnt).fill(pmnt, userFullName);
		if (approved) {
		    approvedPmnts.add(pmnt);
		}
	    }
	}

	return approvedPmnts;
    }

    /**
     * @param errors
     *            messages collected while loading
     * @return the approved termination payments
     * @throws Exception
     */
    public Collection<Payment> populateApprovedTerminationPmnts(ActionMessages errors, String userFullName) throws Exception {
	Collection<Payment> approvedPmnts = new ArrayList<Payment>();

	if (approvalTerminationPmntBeans == null) {
	    // sanity check
	    return approvedPmnts;
	}

	Collection<Payment> paymentsWithApproval = loadAllPaymentsWithApproval(approvalTerminationPmntBeans, errors, getDAO());

	if (paymentsWithApproval != null && !paymentsWithApproval.isEmpty()) {
	    for (Payment pmnt : paymentsWithApproval) {
		boolean approved = retreiveHelper(approvalTerminationPmntBeans, pmnt).fill(pmnt, userFullName);
		if (approved) {
		    approvedPmnts.add(pmnt);
		}
	    }
	}

	return approvedPmnts;
    }

    /**
     * Collects keys only from helpers whose isEmpty is false and passes them to loadPayments along
     * with the empty list created here.
     */
    private static Collection<Payment> loadAllPaymentsWithApproval(Collection<PaymentApprovalBean> pmntApprovalBeans, ActionMessages errors, DAOProxy dao) {
	Collection<Payment> paymentsWithApproval = new ArrayList<Payment>();
	if (pmntApprovalBeans != null) {
	    List<Long> pmntIds = new ArrayList<Long>();
	    for (PaymentApprovalBean pBean : pmntApprovalBeans) {
		if (!pBean.isEmpty()) {
		    pmntIds.add(pBean.getPaymentKey());
		}
	    }
	    paymentsWithApproval = loadPayments(pmntIds, dao, paymentsWithApproval, errors);
	}
	return paymentsWithApproval;
    }

    /**
     * Same flow as the payment version for payroll batches, matched through the batch keys of
     * their helpers.
     */
    public Collection<Payroll> populateApprovedBatches(ActionMessages errors, String userFullName) throws Exception {
	Collection<Payroll> approvedBatches = new ArrayList<Payroll>();

	if (batchApprovalBeans == null) {
	    // sanity check
	    return approvedBatches;
	}

	Collection<Payroll> batchesWithApproval = loadAllBatchesWithApproval(batchApprovalBeans, errors, getDAO());

	if (batchesWithApproval != null && !batchesWithApproval.isEmpty()) {
	    for (Payroll batch : batchesWithApproval) {
		boolean approved = retreiveHelper(batchApprovalBeans, batch).fill(batch, userFullName);
		if (approved) {
		    approvedBatches.add(batch);
		}
	    }
	}

	return approvedBatches;
    }

    /**
     * Linear scan returning the first helper whose parent key equals the entity key, or null when
     * none matches; equals is called on the helper's key.
     */
    private static HelperBean retreiveHelper(List<? extends HelperBean> helperList, Databean paymentOrBatch) {
	HelperBean helper = null;
	for (HelperBean hb : helperList) {
	    if (hb.getParentKey().equals(paymentOrBatch.getKey())) {
		helper = hb;
		break;
	    }
	}
	return helper;
    }

    /**
     * If no helper is non-empty the empty list is returned without calling the DAO.
     */
    private static Collection<Payroll> loadAllBatchesWithApproval(Collection<PayrollApprovalBean> batchApprovalBeans, ActionMessages errors, DAOProxy dao) {
	Collection<Payroll> batchesWithApproval = new ArrayList<Payroll>();
	if (batchApprovalBeans != null) {
	    List<Long> batchIds = new ArrayList<Long>();
	    for (PayrollApprovalBean pBean : batchApprovalBeans) {
		if (!pBean.isEmpty()) {
		    batchIds.add(pBean.getBatchKey());
		}
	    }

	    if (!batchIds.isEmpty()) {
		batchesWithApproval = loadPayrolls(batchIds, dao, errors);
	    }
	}
	return batchesWithApproval;
    }

    /**
     * Copies the ids into a Long array in list order and loads them in one DAO call; returns null
     * for a null or empty list.
     */
    protected static Collection<Payroll> loadPayrolls(List<Long> payrollIds, DAOProxy dao,
	    ActionMessages errors) {
	Collection<Payroll> activePayrolls = null;
	if (payrollIds != null && !payrollIds.isEmpty()) {
	    dao.setJbClass(Payroll.class);
	    Long[] entityKeys = new Long[payrollIds.size()];
	    int idx = 0;
	    for (Long l : payrollIds) {
		entityKeys[idx] = l;
		idx++;
	    }
	    activePayrolls = dao.load(entityKeys);
	    // A DAO error key becomes a form-level message under "formError"; whatever the load
	    // returned is still passed back.
	    if (dao.getErrorKey() != null) {
		errors.add("formError", new ActionMessage(dao.getErrorKey()));
	    }
	}
	return activePayrolls;
    }

    /**
     * @param errors
     *            messages collected while loading
     * @return the approved cash advances
     * @throws Exception
     */
    public Collection<AdvanceOnSalary> populateApprovedAdvances(ActionMessages errors, String userFullName) throws Exception {
	Collection<AdvanceOnSalary> approvedAdvances = new ArrayList<AdvanceOnSalary>();

	if (advanceApprovalBeans == null) {
	    // sanity check
	    return approvedAdvances;
	}

	Collection<AdvanceOnSalary> advancesWithApproval = loadAllAdvancesWithApproval(advanceApprovalBeans, errors, getDAO());

	if (advancesWithApproval != null && !advancesWithApproval.isEmpty()) {
	    for (AdvanceOnSalary advance : advancesWithApproval) {
		boolean approved = retreiveHelper(advanceApprovalBeans, advance).fill(advance, userFullName);
		if (approved) {
		    approvedAdvances.add(advance);
		}
	    }
	}

	return approvedAdvances;
    }

    private static Collection<AdvanceOnSalary> loadAllAdvancesWithApproval(Collection<AdvanceApprovalBean> advanceApprovalBeans, ActionMessages errors, DAOProxy dao) {
	Collection<AdvanceOnSalary> advancesWithApproval = new ArrayList<AdvanceOnSalary>();
	if (advanceApprovalBeans != null) {
	    List<Long> advanceIds = new ArrayList<Long>();
	    for (AdvanceApprovalBean aBean : advanceApprovalBeans) {
		if (!aBean.isEmpty()) {
		    advanceIds.add(aBean.getAdvanceKey());
		}
	    }
	    // Unlike the batch version, loadAdvances is called even with no ids; it then returns null,
	    // which populateApprovedAdvances treats as nothing approved.
	    advancesWithApproval = loadAdvances(advanceIds, dao, errors);
	}
	return advancesWithApproval;
    }

    /**
     * Same key-array loading and error reporting as loadPayrolls, with the DAO set to
     * AdvanceOnSalary.
     */
    protected static Collection<AdvanceOnSalary> loadAdvances(List<Long> advanceIds, DAOProxy dao,
	    ActionMessages errors) {
	Collection<AdvanceOnSalary> activeAdvances = null;
	if (advanceIds != null && !advanceIds.isEmpty()) {
	    dao.setJbClass(AdvanceOnSalary.class);
	    Long[] entityKeys = new Long[advanceIds.size()];
	    int idx = 0;
	    for (Long l : advanceIds) {
		entityKeys[idx] = l;
		idx++;
	    }
	    activeAdvances = dao.load(entityKeys);
	    if (dao.getErrorKey() != null) {
		errors.add("formError", new ActionMessage(dao.getErrorKey()));
	    }
	}
	return activeAdvances;
    }
}
