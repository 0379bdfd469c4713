/*
 * Backs the Struts form for editing, approving and charting a Budget, on top of the shared
 * Viewbean base. populateView copies the model into string properties, the starting-balance map
 * and the per-approval arrays. Struts then calls reset, fills the form and calls validate, which
 * also resolves the chosen fiscal period into selectedPeriod. populateModel then writes back
 * either approval decisions (sealed budget) or the editable fields (unsealed budget). The
 * reversing flag short-circuits validation and blocks field edits. Search options, period choices
 * and chart producers are built on demand from the current bean.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.TimePeriod;
import biz.raldanix.base.Approval;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Department;
import biz.raldanix.budget.Budget;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;
import biz.raldanix.web.forms.charts.ChartProducer;

import de.laures.cewolf.DatasetProduceException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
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
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

/**
 * The Budget ViewBean
 *
 */
public class BgtBudgetVB extends Viewbean {

    /** Logging info */
    protected static Log logger = LogFactory.getLog(BgtBudgetVB.class);

    /** Creates the ViewBean for the Budget model bean. */
    public BgtBudgetVB() {
        // Registers Budget as the model class. The lazy member paths name the associations,
        // including the nested worksheet entry values, that are to be loaded with the bean.
        super(Budget.class.getName());
        setLazyMembers(new String[] { "auditTrails", "worksheets.entries.periodicValues" });
    }

    /** Security mapping. */
    @SuppressWarnings("unchecked")
    @Override
	public Map<String, String> getSecurityMap() {

        // Maps each action name to the permission key checked for it, one entry per budget
        // operation.
        Map secmap = new HashMap();
        secmap.put("create", "security.budget.budget.create");
        secmap.put("read", "security.budget.budget.read");
        secmap.put("update", "security.budget.budget.update");
        secmap.put("delete", "security.budget.budget.delete");
        secmap.put("incinerate", "security.budget.budget.incinerate");
        secmap.put("seal", "security.budget.budget.seal");
        secmap.put("unseal", "security.budget.budget.unseal");
        secmap.put("activate", "security.budget.budget.activate");
        secmap.put("deactivate", "security.budget.budget.deactivate");
        secmap.put("undoActivation", "security.budget.budget.undoActivation");
        secmap.put("approve", "security.budget.budget.approve");
        return secmap;
    }


    /** Approval state, one element per approval of the budget. */
    private boolean[] approvalAcceptFlags = new boolean[]{};
    /**
     * These three arrays run in parallel: index i in each refers to the i-th approval in the
     * iteration order of getApprovals(), as filled by constructApprovalFlags.
     */
    private boolean[] approvalRejectFlags = new boolean[]{};
    private String[] approvalMessages = new String[]{};
    /**
     * Set only by validatePeriod and read by populateModel, so validate must run before
     * populateModel for the new period to reach the bean.
     */
    private TimePeriod selectedPeriod;
    /**
     * When true, validate returns no errors and populateModel changes nothing except the note.
     */
    private boolean reversing;
    // Map <City/StartingBalance>
    private Map<String, String> startingBalances;

    /** Fetches the model bean. */
    public Budget getBean() {
        return (Budget) getDatabean();
    }

    /** Set the ViewBean's data model */
    public void setBean(Budget bgtBudget) {
        setDatabean(bgtBudget);
    }

    /** @see biz.raldanix.web.forms.Viewbean#getBeanDescription() */
    @Override
    public String getBeanDescription() {
        Budget b = getBean();
        // A missing bean gives a null description rather than an exception.
        return (b == null) ? null : b.getTitle();
    }
    //
    public boolean isReversing() {
        return reversing;
    }
    public void setReversing(boolean reversing) {
        this.reversing = reversing;
    }
    //
    public boolean[] getApprovalAcceptFlags() {
        return this.approvalAcceptFlags;
    }
    public void setApprovalAcceptFlags(boolean[] flags) {
        this.approvalAcceptFlags = flags;
    }
    public boolean[] getApprovalRejectFlags() {
        return this.approvalRejectFlags;
    }
    public void setApprovalRejectFlags(boolean[] flags) {
        this.approvalRejectFlags = flags;
    }
    public String[] getApprovalMessages() {
        return this.approvalMessages;
    }
    public void setApprovalMessages(String[] approvalMessages) {
        this.approvalMessages = approvalMessages;
    }
    //
    public Map<String, String> getStartingBalances() {
        return this.startingBalances;
    }
    public void setStartingBalances(Map<String, String> startingBalances) {
        this.startingBalances = startingBalances;
    }
    public String getStartingBalance(String city) {
        // Before populateView has built the map this gives an empty string; afterwards it returns
        // the stored text, or null for a city that is not a key.
        return (startingBalances == null) ? "" : startingBalances.get(city);
    }
    public void setStartingBalance(String city, String balance) {
        // Mapped-property setter used by form binding; it writes into the map built by
        // constructStartingBalancesMap.
        startingBalances.put(city, balance);
    }

    public String getSearchSelectClause() {
		// The aliases BEAN, sheet and entry are the prefixes used by every value in
		// getSearchFields. Left joins keep budgets without worksheets or entries searchable, and
		// DISTINCT removes duplicate budgets produced by the joins.
		return "SELECT DISTINCT BEAN FROM biz.raldanix.budget.Budget as BEAN "
		+ " left join BEAN.worksheets as sheet "
		+ " left join sheet.entries as entry ";
    }

    /** @see biz.raldanix.web.forms.Viewbean#getSearchFields() */
    public List getSearchFields() {
        // Each option value is a property path on one of the select-clause aliases, followed by a
        // bracketed type hint. An option with empty label and value acts as a separator between
        // the budget, worksheet and entry groups.
        loadResources();
        Locale locale = getLocale();
        // The worksheet and entry labels combine a prefix from the Budget bundle with a shared
        // message, for example a worksheet prefix followed by ": " and the title text.
        ResourceBundle bundleBudget = ResourceBundle.getBundle("resources.Budget", locale);
        List options = new ArrayList();
        String secMessage;

        secMessage = i18n.getMessage(locale, "text.refno");
        options.add(new LabelValueBean(secMessage, "BEAN.key[long]"));
        //
        secMessage = i18n.getMessage(locale, "form.employee.title");
        options.add(new LabelValueBean(secMessage, "BEAN.title[string-uppercase]"));
        //
        secMessage = i18n.getMessage(locale, "form.account.field.currencyCode");
        options.add(new LabelValueBean(secMessage, "BEAN.currencyCode[string-uppercase]"));
        //
        secMessage = i18n.getMessage(locale, "form.timePeriod.fiscalYear");
        options.add(new LabelValueBean(secMessage, "BEAN.timePeriod.fiscalYear[integer]"));
        //
        secMessage = i18n.getMessage(locale, "text.sealed");
        options.add(new LabelValueBean(secMessage, "BEAN.seal.stamped[boolean]"));
        options.add(new LabelValueBean("", ""));
        //
        // sheet members
		secMessage = bundleBudget.getString("form.budget.worksheet.search.prefix") + ": " + i18n.getMessage(locale, "form.employee.title");
        options.add(new LabelValueBean(secMessage, "sheet.title[string-uppercase]"));
		secMessage = bundleBudget.getString("form.budget.worksheet.search.prefix") + ": " + i18n.getMessage(locale, "form.employee.department");
        options.add(new LabelValueBean(secMessage, "sheet.department.name[string-uppercase]"));
		secMessage = bundleBudget.getString("form.budget.worksheet.search.prefix") + ": " + i18n.getMessage(locale, "form.address.city");
        options.add(new LabelValueBean(secMessage, "sheet.city[string-uppercase]"));
		secMessage = bundleBudget.getString("form.budget.worksheet.search.prefix") + ": " + bundleBudget.getString("text.revenue");
        options.add(new LabelValueBean(secMessage, "sheet.forRevenue[boolean]"));
		secMessage = bundleBudget.getString("form.budget.worksheet.search.prefix") + ": " + i18n.getMessage(locale, "text.sealedBy");
        options.add(new LabelValueBean(secMessage, "sheet.seal.by[string-uppercase]"));
		secMessage = bundleBudget.getString("form.budget.worksheet.search.prefix") + ": " + i18n.getMessage(locale, "text.sealedDate");
        options.add(new LabelValueBean(secMessage, "sheet.seal.date[date]"));
        options.add(new LabelValueBean("", ""));
        //
        // entry members
		secMessage = bundleBudget.getString("form.budget.worksheet.entry.search.prefix") + ": " + i18n.getMessage(locale, "form.accounttrx.field.account");
        options.add(new LabelValueBean(secMessage, "entry.account.description[string-uppercase]"));
		secMessage = bundleBudget.getString("form.budget.worksheet.entry.search.prefix") + ": " + i18n.getMessage(locale, "form.account.field.number");
        options.add(new LabelValueBean(secMessage, "entry.account.number[string]"));
		secMessage = bundleBudget.getString("form.budget.worksheet.entry.search.prefix") + ": " + i18n.getMessage(locale, "form.account.accountGroup");
        options.add(new LabelValueBean(secMessage, "entry.accountGroup.description[string]"));
		secMessage = bundleBudget.getString("form.budget.worksheet.entry.search.prefix") + ": " + i18n.getMessage(locale, "form.account.field.groupCode");
        options.add(new LabelValueBean(secMessage, "entry.accountGroup.number[string]"));
        return options;
    }

    /** Returns the selectable annual time periods as label/value options. */
    public List<LabelValueBean> getPeriods() {
        logger.debug("getting all open time periods");
        Budget bd = getBean();
        List<LabelValueBean> lvbList = new ArrayList<LabelValueBean>();
        // A sealed budget offers only its own fiscal period as the single choice, so the selection
        // cannot be changed.
        if (bd.isSealed()) {
            lvbList.add(new LabelValueBean(bd.getFiscalPeriod().toString(), bd.getFiscalPeriod().getKey().toString()));
            return lvbList;
        }
        DAOProxy proxy = getDAO();
        proxy.setJbClass(TimePeriod.class);
        // Only active, undeleted, not yet activated annual periods are offered. Each row comes
        // back as a four-element array of key, label, begin date and end date.
        String baql = "SELECT DISTINCT BEAN.key, BEAN.label, BEAN.beginDate, BEAN.endDate "
            + " FROM biz.raldanix.account.TimePeriod AS BEAN "
            + " WHERE BEAN.active=true AND BEAN.deleted=false"
            + " AND BEAN.activatedFlag=?"
            + " AND BEAN.frequency.value=?";
        String[] types = new String[] {"boolean", "string"};
        Object[] values = new Object[]{Boolean.FALSE, "annually"};
        try {
            logger.debug("getPeriods(): loading databeans based on query params");
            // The two parameters bind in order to the two placeholders: FALSE to activatedFlag and
            // "annually" to frequency.value.
            Collection c = proxy.getObjects(baql, values, types);
            for (Object obj : c) {
            	Object fields[] = (Object[]) obj;
            	// The label is the period's display text built from its label and dates; the value
            	// is the key as a string, which validatePeriod later parses as fiscalPeriod.
            	lvbList.add(new LabelValueBean(
            			TimePeriod.display((String) fields[1], (Date) fields[2], (Date) fields[3]),
                    	fields[0].toString()));
            }
            Collections.sort(lvbList, new LabelValueBeanComparator());
        } catch(Exception e) {
            // On any failure the error is logged and the options gathered so far are returned,
            // possibly none.
            logger.error("getPeriods(): ERROR", e);
        }
        return lvbList;
    }


    /** Initializes the Approval flags. */
    private void constructApprovalFlags() {
        Budget b = getBean();
        // With no approvals the arrays from the previous state are left untouched.
        if (b == null || b.getApprovals()==null || b.getApprovals().isEmpty()) {
            return;
        }
        // The arrays are resized to the approval count so that populateModel's size check against
        // approvalAcceptFlags.length passes for the same budget.
        this.approvalAcceptFlags = new boolean[b.getApprovals().size()];
        this.approvalRejectFlags = new boolean[b.getApprovals().size()];
        this.approvalMessages = new String[b.getApprovals().size()];
        int i = 0;
        Iterator<Approval> it = b.getApprovals().iterator();
        while (it.hasNext()){
            Approval a = it.next();
            this.approvalAcceptFlags[i] = a.isAccepted();
            this.approvalRejectFlags[i] = a.isRejected();
            this.approvalMessages[i] = a.getMessage();
            i++;
        }
    }

    /**
     * Initializes the Starting Balances map.
     */
    private void constructStartingBalancesMap() {
        // The city list comes from the static value "aan.cities"; each city gets an entry even if
        // the budget has no balance for it.
        List<String> citiesList = ConvertUtils.split(ViewUtils.getStaticValue("aan.cities", null));
        Collections.sort(citiesList);
        Budget b = getBean();
        startingBalances = new HashMap<String, String>();
        for (String city : citiesList) {
            // Balances are formatted with US grouping and up to two decimals, for example 1234.5
            // becomes "1,234.5"; a missing map or city gives an empty string.
            startingBalances.put(city,
                    (b.getStartingBalances()==null || b.getStartingBalances().get(city)==null ?
                            "" : ConvertUtils.toString(b.getStartingBalances().get(city), Locale.US, "#,##0.##")));
        }
    }

    private void populateStartingBalances() {
        logger.debug("populateStartingBalances():");
        Budget b = getBean();
        for ( Iterator<Map.Entry<String, String>> it = startingBalances.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> sb = it.next();
            // The city key is trimmed before use; a blank value deletes an existing balance for
            // that city, and a non-blank value replaces it.
            String city = stripBlanks(sb.getKey());
            if (b.getStartingBalances().containsKey(city) && isBlank(sb.getValue())) {
                b.getStartingBalances().remove(city);
            } else if (!isBlank(sb.getValue()) && !isBlank(city)) {
                // Commas are removed before parsing so text in the format used above converts
                // back, for example "1,234.5" becomes 1234.5.
                b.getStartingBalances().put(city, Double.valueOf(sb.getValue().replaceAll(",", "")));
            }
        }
    }

	private void validateStartingBalances(ValidatorHelper vh) {
		// Mapped-property mode is switched off while the balances are checked and then set to
		// true, whatever it was before.
		vh.setMappedProperty(false);
        for (Map.Entry<String, String> sb : startingBalances.entrySet()) {
            // The string passed to the validator combines the mapped property name and its value,
            // for example "startingBalance(city):1,000"; the balance is optional.
            vh.validateAmount("startingBalance(".concat(sb.getKey()).concat("):").concat(sb.getValue()), ValidatorHelper.NOT_REQUIRED);
        }
        vh.setMappedProperty(true);
	}

    /** Clears the approval fields and the reversing flag. */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        // Struts calls reset before binding request values, so each flag is cleared here and only
        // checked boxes come back true. The arrays keep their length so the indices submitted by
        // the form still fit.
        resetLocale(request);
        if (this.approvalAcceptFlags == null) {
            this.approvalAcceptFlags = new boolean[0];
        }
        else if (this.approvalAcceptFlags.length > 0) {
            for (int i=0; i<this.approvalAcceptFlags.length; i++) {
                this.approvalAcceptFlags[i] = false;
            }
        }
        if (this.approvalRejectFlags == null) {
            this.approvalRejectFlags = new boolean[0];
        }
        else if (this.approvalRejectFlags.length > 0) {
            for (int i=0; i<this.approvalRejectFlags.length; i++) {
                this.approvalRejectFlags[i] = false;
            }
        }
        if (this.approvalMessages == null) {
            this.approvalMessages = new String[0];
        }
        else if (this.approvalMessages.length > 0) {
            for (int i=0; i<this.approvalMessages.length; i++) {
                this.approvalMessages[i] = "";
            }
        }
        // Reversing must be sent again with each request for it to take effect.
        reversing = false;
    }

    /** Populates the ViewBean from the model bean. */
    @Override
    public void populateView(Databean databean, HttpServletRequest request) throws Exception {
        setDatabean(databean);
        Budget b = getBean();
        // The exchange rate is stored as its string form so validate and populateModel can treat
        // it as text.
        setProperty("refExchangeRate", String.valueOf(b.getRefExchangeRate()));
        setProperty("currencyCode", b.getCurrencyCode());
        setProperty("title", b.getTitle());
        setProperty("behavior", b.getBehavior());
        // The relax factor is shown as percent text, and populateModel converts it back with
        // ViewUtils.percentValue.
        setProperty("behaviorRelaxFactor", ViewUtils.percentString(b.getBehaviorRelaxFactor()));
        setProperty("note", b.getNote());
		// The fiscal period key becomes the selected value among the options from getPeriods.
		if (b.getFiscalPeriod() != null) setProperty("fiscalPeriod", b.getFiscalPeriod().getKey());
        logger.debug("populateView(): contructing starting balances");
        this.constructStartingBalancesMap();
        logger.debug("populateView(): contructing approval flags");
        this.constructApprovalFlags();
        logger.debug("populateView(): end");
    }

    /** Populates the model bean from the ViewBean. */
    @Override
    public void populateModel(HttpServletRequest request, ActionMessages errors) throws Exception {
        Budget b = getBean();
        // A sealed or reversing budget takes only approval decisions and the note; every other
        // field edit is ignored.
        if (b.isSealed() || reversing) {
            // Approvals are processed only between sealing and activation or deactivation, and
            // only when the form arrays match the current approval count, so each index still
            // points to the same approval.
            if (!b.isActivated() && !b.isDeactivated() && !reversing) {
                Collection<Approval> approvals = b.getApprovals();
                if (approvals!=null && (approvals.size()==approvalAcceptFlags.length)) {
                    String remoteUser = request.getRemoteUser();
                    logger.debug(">populateModel(): Processing approvals for user: "+remoteUser);
                    int i = 0;
                    for (Iterator<Approval> it = approvals.iterator(); it.hasNext(); i++){
                        Approval a = it.next();
                        // Withdrawing an accept or reject happens only for an approval assigned to
                        // the current user. Granting one happens for any checked approval not yet
                        // in that state, in the current user's name. For example, a reviewer who
                        // unchecks their own accept causes unaccept; checking a blank-user
                        // approval causes accept.
                        if (!approvalAcceptFlags[i] && a.isAccepted() && remoteUser.equals(a.getUsername())) {
                            b.unaccept(a, remoteUser);
                        }
                        if (!approvalRejectFlags[i] && a.isRejected() && remoteUser.equals(a.getUsername())) {
                            b.unreject(a, remoteUser);
                        }
                        if (approvalAcceptFlags[i] && !a.isAccepted()){
                            b.accept(a, remoteUser);
                        }
                        if (approvalRejectFlags[i] && !a.isRejected()){
                            b.reject(a, remoteUser);
                        }
						// The message is stored only on approvals with no assigned user or
						// assigned to the current user, so one reviewer cannot overwrite another's
						// text.
						if (isBlank(a.getUsername()) || remoteUser.equals(a.getUsername())) {
                    		a.setMessage(stripBlanks(approvalMessages[i]));
						}
                    }
                }
            }
        }
		else if (!b.isSealed() && !reversing) {
	        b.setTitle(stripBlanks((String)getProperty("title")));
	        b.setCurrencyCode(stripBlanks((String) getProperty("currencyCode")));
			// This takes the period resolved in validatePeriod; if validate did not set one, the
			// field becomes null.
			b.setFiscalPeriod(selectedPeriod);
	        b.setBehavior(stripBlanks((String) getProperty("behavior")));
			// A blank or unparsable relax factor is stored as zero, and a parse failure is logged
			// rather than reported.
			if (!isBlank((String) getProperty("behaviorRelaxFactor"))) {
				try {
					b.setBehaviorRelaxFactor(ViewUtils.percentValue((String) getProperty("behaviorRelaxFactor")));
				} catch (NumberFormatException e) {
	                logger.error("[inSys] Wrong format in the behaviorRelaxFactor field", e);
					b.setBehaviorRelaxFactor(0F);
				}
			}
			else {
				b.setBehaviorRelaxFactor(0F);
			}
            // Starting balances are written only for a saved budget, matching validate, which
            // checks them only in the same case.
            if (b.isPersistent()) {
            	populateStartingBalances();
            }
	        // A blank exchange rate leaves the stored rate unchanged, while an unparsable one
	        // stops population with an exception that carries the parse message.
	        if (!isBlank((String)getProperty("refExchangeRate"))) {
	            String refExchangeamount = (String) getProperty("refExchangeRate");
	        	try {
	                b.setRefExchangeRate(Float.parseFloat(refExchangeamount));
	        	}
	        	catch(NumberFormatException e) {
	        		logger.error("PopulateModel(): error", e);
	        		throw new Exception(e.getMessage());
	        	}
	        }
		}
		// The note is written in every branch, including sealed and reversing budgets.
		b.setNote(stripBlanks((String) getProperty("note")));
    }

    /** Validates the bean fields. */
    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        logger.debug("validate(): begin...");
        ActionErrors errors = new ActionErrors();
        // Reversing skips all checks, so populateModel then changes only the note.
        if (reversing) { return errors; }
        Budget b = getBean();
        if (b.isSealed()) {
        		// Sealed and not yet activated
	            if (!b.isActivated() && approvalAcceptFlags != null && approvalRejectFlags != null) {
	                for (int i = 0; i < approvalAcceptFlags.length; i++) {
	                    if (approvalAcceptFlags[i] && (approvalAcceptFlags[i] == approvalRejectFlags[i])) {
	                        // The error key names the approval row, for example index 2 gives
	                        // "approvals[2]". Passing the index through String.valueOf keeps
	                        // MessageFormat from applying number grouping.
	                        errors.add(MessageFormat.format("approvals[{0}{1}", String.valueOf(i), Character.valueOf(']')),
	                                new ActionMessage("error.approval.doubleSignature"));
	                    }
	                }
	            }
            // Sealed budgets skip the field checks below because populateModel does not write
            // those fields for them.
            return errors;
		}
        ValidatorHelper vh = ValidatorHelper.getInstance(this, errors);
        if (b.isPersistent()) {
        	validateStartingBalances(vh);
        }
        vh.validate("title", ValidatorHelper.REQUIRED);
        vh.validateCurrency("currencyCode", ValidatorHelper.REQUIRED);
        vh.validateFloatPositive("refExchangeRate", ValidatorHelper.REQUIRED);
        vh.validate("behavior", ValidatorHelper.REQUIRED);
        vh.validatePercent("behaviorRelaxFactor", ValidatorHelper.NOT_REQUIRED);
        // validatePeriod runs last on purpose: it checks the whole error list, so any earlier
        // field error also stops the period lookup.
        validatePeriod(errors, vh);
        logger.debug("validate(): end.");
        return errors;
	}

	/**
	 * Check selected fiscal period.
	 */
	private void validatePeriod(ActionMessages errors, ValidatorHelper vh) {
        // The selected key must be a positive long; the parsed value is returned for the lookup
        // below.
        Long periodId = vh.validateLongPositive("fiscalPeriod", ValidatorHelper.REQUIRED);
		// If any error exists so far, selectedPeriod keeps whatever value it had before.
		if (!errors.isEmpty()) { return; }
        Budget dataBean = getBean();
		selectedPeriod = null;
		// A new choice is loaded from the DAO, while an unchanged choice reuses the bean's period.
		// For example, with the current key 7, choosing 9 loads period 9 and choosing 7 keeps the
		// existing object; otherwise selectedPeriod stays null.
		if ((periodId != null && periodId > 0) &&
			(dataBean.getFiscalPeriod() == null || (dataBean.getFiscalPeriod() != null && !dataBean.getFiscalPeriod().getKey().equals(periodId)))) {
	        logger.debug("validatePeriod(): loading selected period :" + String.valueOf(periodId));
	        DAOProxy dao = getDAO();
	        dao.setJbClass(TimePeriod.class);
	        selectedPeriod = (TimePeriod) dao.load(periodId);
        }
        else if ((periodId != null && periodId > 0) && dataBean.getFiscalPeriod() != null) {
        	selectedPeriod = dataBean.getFiscalPeriod();
        }
    }

    public Object getTotalsPieChartProducer() {
        final Budget bgt = getBean();
        // An unsaved budget has no chart, and the caller gets null instead of a producer.
        if (!bgt.isPersistent()) return null;
        // The producer keeps a reference to the budget captured here, so the dataset reflects the
        // totals at the time the chart is rendered.
        return new ChartProducer() {
            @SuppressWarnings("unchecked")
            public Object produceDataset(Map arg0) throws DatasetProduceException {
                DefaultPieDataset dataset = new DefaultPieDataset();
                try {
                    // Each entry of the budget totals map becomes one pie slice, with the key as
                    // the label and the value as the size. A conversion error is logged and the
                    // slices added so far are returned.
                    for (Map.Entry totals : bgt.getTotals().entrySet()) {
                        dataset.setValue((Comparable) totals.getKey(), (Number) totals.getValue());
                    }
                } catch (IsManTypeConversionException e) {
                    logger.error("Errors found:", e);
                }
                return dataset;
            }
        };
    }

    public Object getDetailsBarChartProducer() {
        final Budget bgt = getBean();
        if (!bgt.isPersistent()) return null;
        return new ChartProducer() {
            public Object produceDataset(Map arg0) throws DatasetProduceException {
                // Series names are resolved at render time in this view bean's locale: the first
                // series is budgeted amounts, the second is actual state.
                ResourceBundle budgetBundle = ResourceBundle.getBundle("resources.Budget", BgtBudgetVB.this.getLocale());
                this.seriesNames = new String[] {budgetBundle.getString("text.budget"), budgetBundle.getString("text.state")};
                DefaultCategoryDataset dataset = new DefaultCategoryDataset();
                try {
                    Collection depts = bgt.getGroupedDepartmentExpensesSorted();
                    // One category per department, in the order the sorted collection returns
                    // them. Each element is a map with "department", "total" and "balance"
                    // entries.
                    this.categories = new String[depts.size()];
                    Double[] budgeted_values = new Double[categories.length];
                    Double[] actual_balances = new Double[categories.length];
                    int i=0;
                    for (Iterator it = depts.iterator(); it.hasNext(); i++) {
                        Map expMap = (Map) it.next();
                        this.categories[i] = ((Department)expMap.get("department")).getName();
                        budgeted_values[i] = ((Money)expMap.get("total")).getAmount();
                        actual_balances[i] = ((Money)expMap.get("balance")).getAmount();
                    }
                    // Both series are added per department so each category shows the budgeted
                    // total next to the actual balance. If conversion fails partway, no values are
                    // added and an empty dataset is returned.
                    for (i=0; i<budgeted_values.length; i++) {
                        dataset.addValue(budgeted_values[i], seriesNames[0], categories[i]);
                        dataset.addValue(actual_balances[i], seriesNames[1], categories[i]);
                    }
                } catch (IsManTypeConversionException e) {
                    logger.error("Errors found:", e);
                }
                return dataset;
            }
        };
    }

}
