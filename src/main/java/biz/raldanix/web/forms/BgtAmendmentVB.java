/*
 * Backs the budget amendment screens by moving data between an Amendment model and form
 * properties. populateView copies title, behavior, relax factor and note into properties, builds a
 * starting-balance map with one entry per configured city, and fills per-approval accept, reject
 * and message arrays. populateModel writes them back: fields and balances while the amendment is
 * unsealed, approval changes once it is sealed but neither activated nor deactivated. For a new
 * amendment, validateStart runs validateBudget, which picks the selected budget; populateStart
 * then copies that budget and its approval roles onto the amendment. It also supplies permission
 * keys, the search query and fields, and dropdown options for activated budgets and the selected
 * budget's worksheets.
 */
package biz.raldanix.web.forms;

import biz.raldanix.base.Approval;
import biz.raldanix.base.Databean;
import biz.raldanix.budget.Amendment;
import biz.raldanix.budget.AmendmentEntry;
import biz.raldanix.budget.Budget;
import biz.raldanix.budget.Worksheet;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.util.ConvertUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
 * This form bean corresponds to the model bean biz.raldanix.budget.Amendment.
 */
public class BgtAmendmentVB extends Viewbean {
	protected static Log logger = LogFactory.getLog(BgtAmendmentVB.class);

	/**
	 * Indexed in step with the amendment's approvals in iteration order; constructApprovalFlags
	 * sizes all three arrays to the approval count, and populateModel applies them only when the
	 * lengths match.
	 */
	private boolean[] approvalAcceptFlags = new boolean[0];

	private boolean[] approvalRejectFlags = new boolean[0];

	private String[] approvalMessages = new String[0];
	
	/**
	 * When true, validate returns no errors and populateModel skips both the field and the
	 * approval branch, writing only the note. reset sets it back to false before each request is
	 * applied.
	 */
	private boolean reversing;
	
	/**
	 * City name to amount text; it must be built by constructStartingBalancesMap or
	 * setStartingBalances before setStartingBalance or populateStartingBalances is used.
	 */
	private Map<String, String> startingBalances;
	
	/**
	 * Set only by validateBudget; populateStart and getWorksheets read it, so validateBudget has
	 * to run first in the creation flow.
	 */
	private Budget selectedBudget;

	public BgtAmendmentVB() {
		super("biz.raldanix.budget.Amendment");
		
		setLazyMembers(new String[] {"auditTrails"});
	}
	
	@Override
	public Map<String, String> getSecurityMap() {
		// Maps each operation name to its permission key; a fresh map is built on every call.
		Map<String, String> securityMap = new HashMap<String, String>();
		securityMap.put("create", "security.budget.amendment.create");
		securityMap.put("read", "security.budget.amendment.read");
		securityMap.put("update", "security.budget.amendment.update");
		securityMap.put("delete", "security.budget.amendment.delete");
		securityMap.put("incinerate", "security.budget.amendment.incinerate");
		securityMap.put("seal", "security.budget.amendment.seal");
		securityMap.put("unseal", "security.budget.amendment.unseal");
		securityMap.put("activate", "security.budget.amendment.activate");
		securityMap.put("deactivate", "security.budget.amendment.deactivate");
		securityMap.put("undoActivation", "security.budget.amendment.undoActivation");
		securityMap.put("approve", "security.budget.amendment.approve");
		return securityMap;
	}

	public Amendment getBean() {
		return (Amendment) getDatabean();
	}
	
	public void setBean(Amendment bean) {
		setDatabean(bean);
	}
	
	@Override
	public String getBeanDescription() {
		Amendment bean = getBean();
		return bean == null ? null : bean.getTitle();
	}

	public boolean isReversing() {
		return reversing;
	}

	public void setReversing(boolean reversing) {
		this.reversing = reversing;
	}

	/**
	 * @param approvalAcceptFlags
	 *            the approvalAcceptFlags to set
	 */
	public void setApprovalAcceptFlags(boolean[] approvalAcceptFlags) {
		this.approvalAcceptFlags = approvalAcceptFlags;
	}

	/**
	 * @return the approvalAcceptFlags
	 */
	public boolean[] getApprovalAcceptFlags() {
		return approvalAcceptFlags;
	}

	/**
	 * @param approvalRejectFlags
	 *            the approvalRejectFlags to set
	 */
	public void setApprovalRejectFlags(boolean[] approvalRejectFlags) {
		this.approvalRejectFlags = approvalRejectFlags;
	}

	/**
	 * @return the approvalRejectFlags
	 */
	public boolean[] getApprovalRejectFlags() {
		return approvalRejectFlags;
	}

	/**
	 * @param approvalMessages
	 *            the approvalMessages to set
	 */
	public void setApprovalMessages(String[] approvalMessages) {
		this.approvalMessages = approvalMessages;
	}

	/**
	 * @return the approvalMessages
	 */
	public String[] getApprovalMessages() {
		return approvalMessages;
	}
	
	public Map<String, String> getStartingBalances() {
		return startingBalances;
	}

	/**
	 * @param startingBalances the startingBalances to set
	 */
	public void setStartingBalances(Map<String, String> startingBalances) {
		this.startingBalances = startingBalances;
	}

	public String getStartingBalance(String key) {
		// Returns an empty string before the map is built, but null for a city missing from a
		// built map.
		return this.startingBalances == null ? "" : this.startingBalances.get(key);
	}

	public void setStartingBalance(String key, String value) {
		this.startingBalances.put(key, value);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see biz.raldanix.web.forms.Viewbean#getSearchSelectClause()
	 */
	@Override
	public String getSearchSelectClause() {
		// The left joins through budget, worksheets and entries give search fields the bgt, sheet
		// and entry aliases; DISTINCT keeps an amendment that matches through several entries from
		// appearing once per matching row.
		return "SELECT DISTINCT BEAN FROM biz.raldanix.budget.Amendment as BEAN "
				.concat(" left join BEAN.budget as bgt ")
				.concat(" left join bgt.worksheets as sheet ")
				.concat(" left join sheet.entries as entry ");
	}

	/**
	 * List of Fields to be searched via WEB gui. ex: beanField1[string],
	 * beanField2[string]".
	 * 
	 * @return List a list of field names to be searched
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List getSearchFields() {
		loadResources();
		Locale locale = getLocale();
		ResourceBundle rb = ResourceBundle.getBundle("resources.Budget",
				locale);
		// Each option pairs a localized label with a query path carrying a bracketed type hint;
		// the empty pairs sit between the amendment, worksheet and entry groups.
		List list = new ArrayList();
		list.add(new LabelValueBean(i18n.getMessage(locale, "text.refno"),
				"BEAN.key[long]"));
		list.add(new LabelValueBean(i18n.getMessage(locale,
				"form.employee.title"), "BEAN.title[string-uppercase]"));
		list.add(new LabelValueBean(i18n.getMessage(locale,
				"form.account.field.currencyCode"),
				"bgt.currencyCode[string-uppercase]"));
		list.add(new LabelValueBean(i18n.getMessage(locale,
				"form.timePeriod.fiscalYear"),
				"BEAN.timePeriod.fiscalYear[integer]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "text.sealed"),
				"BEAN.seal.stamped[boolean]"));
		list.add(new LabelValueBean("", ""));
		list.add(new LabelValueBean(rb
				.getString("form.budget.worksheet.search.prefix")
				+ ": " + i18n.getMessage(locale, "form.employee.title"),
				"sheet.title[string-uppercase]"));
		list.add(new LabelValueBean(rb
				.getString("form.budget.worksheet.search.prefix")
				+ ": "
				+ i18n.getMessage(locale, "form.employee.department"),
				"sheet.department.name[string-uppercase]"));
		list.add(new LabelValueBean(rb
				.getString("form.budget.worksheet.search.prefix")
				+ ": " + i18n.getMessage(locale, "form.address.city"),
				"sheet.city[string-uppercase]"));
		list.add(new LabelValueBean(rb
				.getString("form.budget.worksheet.search.prefix")
				+ ": " + rb.getString("text.revenue"),
				"sheet.forRevenue[boolean]"));
		list.add(new LabelValueBean(rb
				.getString("form.budget.worksheet.search.prefix")
				+ ": "
				+ i18n.getMessage(locale, "text.sealedBy"),
				"sheet.seal.by[string-uppercase]"));
		list.add(new LabelValueBean(rb
				.getString("form.budget.worksheet.search.prefix")
				+ ": "
				+ i18n.getMessage(locale, "text.sealedDate"),
				"sheet.seal.date[date]"));
		list.add(new LabelValueBean("", ""));
		list.add(new LabelValueBean(rb
				.getString("form.budget.worksheet.entry.search.prefix")
				+ ": "
				+ i18n.getMessage(locale, "form.accounttrx.field.account"),
				"entry.account.description[string-uppercase]"));
		list.add(new LabelValueBean(rb
				.getString("form.budget.worksheet.entry.search.prefix")
				+ ": "
				+ i18n.getMessage(locale, "form.account.field.number"),
				"entry.account.number[string]"));
		list.add(new LabelValueBean(rb
				.getString("form.budget.worksheet.entry.search.prefix")
				+ ": "
				+ i18n.getMessage(locale, "form.account.accountGroup"),
				"entry.accountGroup.description[string]"));
		list.add(new LabelValueBean(rb
				.getString("form.budget.worksheet.entry.search.prefix")
				+ ": "
				+ i18n.getMessage(locale, "form.account.field.groupCode"),
				"entry.accountGroup.number[string]"));
		return list;
	}

	public List<LabelValueBean> getActivatedBudgets() {
		logger.debug("getActivatedBudgets(): getting all activated budgets");
		DAOProxy dao = getDAO();
		dao.setJbClass(Budget.class);
		List<LabelValueBean> options = new ArrayList<LabelValueBean>();
		// Picks budgets that are active, not deleted, sealed and activated. Each row is an Object
		// array with key at index 0 and title at index 1, giving an option labelled by title whose
		// value is the key as text.
		String jbql = "SELECT DISTINCT BEAN.key, BEAN.title ".concat(" FROM biz.raldanix.budget.Budget AS BEAN ")
			.concat(" WHERE BEAN.active=true AND BEAN.deleted=false")
			.concat(" AND (BEAN.seal IS NOT NULL AND BEAN.seal.stamped=true)")
			.concat(" AND (BEAN.activatedStamp IS NOT NULL AND BEAN.activatedStamp.stamped=true)");
		// The query has no placeholders, so no parameters or types are passed.
		String[] types = null;
		Object[] params = null;
		try {
			logger.debug("getActivatedBudgets(): loading databeans based on query params");
			Collection values = dao.getObjects(jbql, params, types);
			for (Object value : values) {
				Object[] val = (Object[]) value;
				options.add(new LabelValueBean((String) val[1], val[0].toString()));
			}
			Collections.sort(options, new LabelValueBeanComparator());
		} catch (Exception e) {
			logger.error("getActivatedBudgets(): ERROR", e);
		}
		return options;
	}
	
	public List<LabelValueBean> getWorksheets() {
		List<LabelValueBean> options = new ArrayList<LabelValueBean>();
		// Empty until validateBudget has chosen a budget that has worksheets.
		if (this.selectedBudget == null || this.selectedBudget.getWorksheets() == null)
			return options;
		for (Worksheet worksheet : this.selectedBudget.getWorksheetsSorted()) {
			options.add(new LabelValueBean(worksheet.getDetailedLabel(), worksheet.getKey()
					.toString()));
		}
		return options;
	}
	
	private void constructApprovalFlags() {
		Amendment bean = getBean();
		// With no approvals the arrays are left as they are. With three approvals, each array gets
		// length 3 and position i mirrors the i-th approval met while iterating.
		if (bean != null && bean.getApprovals() != null && !bean.getApprovals().isEmpty()) {
			// construct approval acceptation flags
			this.approvalAcceptFlags = new boolean[bean.getApprovals().size()];
			this.approvalRejectFlags = new boolean[bean.getApprovals().size()];
			this.approvalMessages = new String[bean.getApprovals().size()];
			// loop throug approvals and set accordingly
			int index = 0;
			for (Approval approval : bean.getApprovals()) {
				this.approvalAcceptFlags[index] = approval.isAccepted();
				this.approvalRejectFlags[index] = approval.isRejected();
				this.approvalMessages[index] = approval.getMessage();
				index++;
			}
		}
	}
	
	private void constructStartingBalancesMap() {
		// Only cities listed under the static value "aan.cities" get entries, so balances stored
		// for other cities are not shown. A missing balance becomes "", any other is formatted
		// with US separators and up to two decimals, so 1234.5 becomes "1,234.5". The amendment's
		// starting balance map must not be null.
		List<String> cities = ConvertUtils.split(ViewUtils.getStaticValue("aan.cities", null));
		Collections.sort(cities);
		Amendment bean = getBean();
		this.startingBalances = new HashMap<String, String>();
		for (String city : cities) {
			this.startingBalances.put(city, bean.getStartingBalances().get(city) == null ? "" : ConvertUtils.toString(bean.getStartingBalances().get(city), Locale.US, "#,##0.##"));
		}
	}
	
	private void populateStartingBalances() {
		logger.debug("populateStartingBalances():");
		Amendment bean = getBean();
		// A blank value for a city the amendment already has removes that balance; a non-blank
		// value for a non-blank city is parsed after stripping commas, so "1,234.5" stores 1234.5.
		// A blank value for an unknown city changes nothing. This relies on validate having
		// rejected values that do not parse.
		for (Iterator<Map.Entry<String, String>> i = this.startingBalances.entrySet().iterator(); i.hasNext();) {
			Map.Entry<String, String> entry = i.next();
			String city = stripBlanks(entry.getKey());
			// first check if the key already exists in the bean's map
			if (bean.getStartingBalances().containsKey(city) && isBlank(entry.getValue())) {
				// remove from bean's map
				bean.getStartingBalances().remove(city);
			} else if (! isBlank(entry.getValue()) && ! isBlank(city)) {
				bean.getStartingBalances().put(city, Double.valueOf(entry.getValue().replaceAll(",", "")));
			}
		}
	}
	
	private void validateStartingBalances(ValidatorHelper helper) {
		// Each entry reaches the helper as one string naming the city and carrying its value, such
		// as "startingBalance(X):1,200", with mapped-property mode off; the mode is switched back
		// on so the field checks that follow in validate run with it on.
		helper.setMappedProperty(false);
		for (Iterator<Map.Entry<String, String>> i = this.startingBalances.entrySet().iterator(); i.hasNext();) {
			Map.Entry<String, String> entry = i.next();
			String property = "startingBalance(".concat(entry.getKey()).concat("):")
				.concat(entry.getValue());
			helper.validateAmount(property, ValidatorHelper.NOT_REQUIRED);
		}
		helper.setMappedProperty(true);
	}

	/**
	 * Reset all bean properties to their default state. This method is called
	 * before the properties are populated. @param mapping The mapping used to
	 * select this instance @param request The servlet request we are processing
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Struts calls reset before copying request values; unchecked boxes are not submitted, so
		// clearing the flags in place keeps the lengths set by constructApprovalFlags and leaves
		// true only the boxes that come back checked.
		resetLocale(request);
		// reset all flags to false
		if (approvalAcceptFlags == null) {
			approvalAcceptFlags = new boolean[0];
		} else if (approvalAcceptFlags.length > 0) {
			for (int i = 0; i < approvalAcceptFlags.length; i++)
				approvalAcceptFlags[i] = false;
		}
		// reset all flags to false
		if (approvalRejectFlags == null) {
			approvalRejectFlags = new boolean[0];
		} else if (approvalRejectFlags.length > 0) {
			for (int i = 0; i < approvalRejectFlags.length; i++)
				approvalRejectFlags[i] = false;
		}
		if (approvalMessages == null) {
			approvalMessages = new String[0];
		} else if (approvalMessages.length > 0) {
			for (int i = 0; i < approvalMessages.length; i++)
				approvalMessages[i] = "";
		}
		this.reversing = false;
	}

	/**
	 * Populate Viewbean with data form Model Bean.
	 * 
	 * @param databean
	 *            Abstract model
	 * @param request
	 *            HttpServletRequest, current HTTP request object. This Can be
	 *            used to get context parameters like user, locale etc.
	 */
	@Override
	public void populateView(Databean databean, HttpServletRequest request)
			throws Exception {
		// The databean has to be set before getBean can return the amendment; the balance map also
		// needs the amendment's starting balance map to be present.
		setDatabean(databean);
		Amendment bean = getBean();
		setProperty("title", bean.getTitle());
		setProperty("behavior", bean.getBehavior());
		// Stored as percent text so validatePercent and ViewUtils.percentValue can read it back in
		// populateModel.
		setProperty("behaviorRelaxFactor", ViewUtils.percentString(bean.getBehaviorRelaxFactor()));
		setProperty("note", bean.getNote());
		logger.debug("populateView(): contructing starting balances");
		constructStartingBalancesMap();
		logger.debug("populateView(): contructing approval flags");
		constructApprovalFlags();
		logger.debug("populateView(): end");
	}
	
	public void populateStart() {
		Amendment bean = getBean();
		// Needs selectedBudget from validateBudget. Balances start empty, and one new approval is
		// added per approval of the selected budget, copying only the role name, so no acceptance
		// state carries over.
		bean.setTitle(stripBlanks((String) getProperty("title")));
		bean.setBudget(this.selectedBudget);
		bean.setParentType(this.selectedBudget.getKeyType());
		bean.setStartingBalances(new HashMap<String, Double>());
		for (Approval approval : this.selectedBudget.getApprovals()) {
			bean.insert(Approval.getInstance(approval.getRolename()));
		}
	}

	/**
	 * Populate Model Bean with data form Viewbean. This method is called after
	 * Validations.
	 * 
	 * @param request
	 *            HttpServletRequest, current HTTP request object. This Can be
	 *            used to obtain context parameters like user, requested URL,
	 *            locale etc.
	 * @param errors
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void populateModel(HttpServletRequest request, ActionMessages errors) throws Exception {
		Amendment bean = getBean();
		// Three cases: unsealed and not reversing edits fields and balances; sealed, neither
		// activated nor deactivated and not reversing applies approvals; anything else changes
		// only the note. A blank or unparsable relax factor becomes 0.
		if (! bean.isSealed() && ! this.reversing) {
			bean.setTitle(stripBlanks((String) getProperty("title")));
			bean.setBehavior(stripBlanks((String) getProperty("behavior")));
			if (! isBlank((String) getProperty("behaviorRelaxFactor"))) {
				try {
					bean.setBehaviorRelaxFactor(ViewUtils.percentValue((String) getProperty("behaviorRelaxFactor")));
				} catch (NumberFormatException e) {
					logger.error("[inSys] Wrong format in the behaviorRelaxFactor field", e);
					bean.setBehaviorRelaxFactor(0.0F);
				}
			} else {
				bean.setBehaviorRelaxFactor(0.0F);
			}
			populateStartingBalances();
		} else if (! bean.isActivated() && ! bean.isDeactivated() && ! this.reversing) {
			Collection<Approval> approvals = bean.getApprovals();
			// Flags pair with approvals by position. A user can withdraw only an acceptance or
			// rejection signed under their own name, while a checked box accepts or rejects any
			// approval not yet in that state. With accept flags [true, false], approval 0 not yet
			// accepted gets accepted, and approval 1 accepted by this user gets unaccepted.
			if (approvals != null && approvals.size() == this.approvalAcceptFlags.length) {
				String remoteUser = request.getRemoteUser();
				logger.debug(">populateModel(): Processing approvals for user: "
						+ remoteUser);
				int index = 0;
				for (Approval approval : approvals) {
					if (! this.approvalAcceptFlags[index] && approval.isAccepted() 
							&& remoteUser.equals(approval.getUsername())) {
						bean.unaccept(approval, remoteUser);
					}
					if (! this.approvalRejectFlags[index] && approval.isRejected()
							&& remoteUser.equals(approval.getUsername())) {
						bean.unreject(approval, remoteUser);
					}
					if (this.approvalAcceptFlags[index] && ! approval.isAccepted()) {
						bean.accept(approval, remoteUser);
					}
					if (this.approvalRejectFlags[index] && ! approval.isRejected()) {
						bean.reject(approval, remoteUser);
					}
					// A message is written only to an unsigned approval or one signed by the
					// current user.
					if (isBlank(approval.getUsername())
							|| remoteUser.equals(approval.getUsername())) {
						approval.setMessage(stripBlanks(this.approvalMessages[index]));
					}
					index++;
				}
			}
		}
		// Written in every case, including sealed or reversing amendments.
		bean.setNote(stripBlanks((String) getProperty("note")));
	}

	/**
	 * Validate start page data.
	 * @param request
	 *            HttpServletRequest, current HTTP request object. This Can be
	 *            used to get context parameters like user, locale etc.
	 * @return ActionMessages error messages (if any are found).
	 */
	public ActionMessages validateStart(ActionMapping mapping,
			HttpServletRequest request) {
		// Start validation needs a title and a valid budget choice; validateBudget also records
		// the chosen budget for populateStart.
		ActionMessages messages = new ActionMessages();
		ValidatorHelper helper = ValidatorHelper.getInstance(this, messages);
		helper.validate("title", ValidatorHelper.REQUIRED);
		validateBudget(helper, messages);
		return messages;
	}

	/**
	 * Validate form.
	 * @param request
	 *            HttpServletRequest, current HTTP request object. This Can be
	 *            used to get context parameters like user, locale etc.
	 * @return ActionErrors the validation errors found
	 */
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		logger.debug("validate(): begin...");
		ActionErrors errors = new ActionErrors();
		// Reversing skips every check.
		if (this.reversing)
			return errors;
		Amendment bean = getBean();
		// For a sealed amendment not yet activated, an approval with both accept and reject
		// checked gets a doubleSignature error keyed "approvals[i]". Field checks are skipped
		// because populateModel does not edit fields once sealed.
		if (bean.isSealed()) {
			// check for any double signatures
			if (! bean.isActivated() && this.approvalAcceptFlags != null
					&& this.approvalRejectFlags != null) {
				for (int index = 0; index < this.approvalAcceptFlags.length; index++) {
					if (this.approvalAcceptFlags[index]
							&& this.approvalAcceptFlags[index] == this.approvalRejectFlags[index]) {
						errors.add("approvals[" + String.valueOf(index) + ']',
								new ActionMessage("error.approval.doubleSignature"));
					}
				}
			}
			return errors;
		} else {
			// Unsealed: balances are checked first, then title and behavior are required and the
			// relax factor must be a percent if given.
			ValidatorHelper helper = ValidatorHelper.getInstance(this, errors);
			validateStartingBalances(helper);
			helper.validate("title", ValidatorHelper.REQUIRED);
			helper.validate("behavior", ValidatorHelper.REQUIRED);
			helper.validatePercent("behaviorRelaxFactor", ValidatorHelper.NOT_REQUIRED);
		}
		logger.debug("validate(): end.");
		return errors;
	}
	
	protected void validateBudget(ValidatorHelper helper, ActionMessages errors) {
		// Cleared first so a failed check leaves no earlier selection. Blank gives a required
		// error and unparsable text an invalid one. A positive key different from the current
		// budget loads that budget with its approvals; the same key reuses the amendment's budget.
		// A key of 0 or less leaves the selection null without an error.
		this.selectedBudget = null;
		if (isBlank((String) getProperty("budget"))) {
			errors.add("property(budget)", new ActionMessage("error.required"));
		} else {
			// check if the selected budget is any different from the one
			// already in effect -> LOAD fully!
			Amendment bean = getBean();
			Long key = null;
			try {
				key = Long.valueOf((String) getProperty("budget"));
			} catch (NumberFormatException e) {
				logger.debug("validateBudget(): Converting budget key", e);
				errors.add("property(budget)", new ActionMessage("error.invalid"));
			}
			if (key != null && key > 0L
					&& (bean.getBudget() == null
							|| bean.getBudget() != null
								&& ! bean.getBudget().getKey().equals(key))) {
				logger.debug("validateBudget(): loading selected budget :" + String.valueOf(key));
				DAOProxy dao = getDAO();
				dao.setJbClass(Budget.class);
				dao.setFetchProps(new String [] {"approvals"});
				this.selectedBudget = (Budget) dao.load(key);
			} else if (key != null && key > 0L && bean.getBudget() != null) {
				this.selectedBudget = bean.getBudget();
			}
		}
	}
	
	/**
	 * @param request
	 * @return errors
	 */
	public ActionMessages validateWorksheetEntry(ActionMapping mapping, HttpServletRequest request) {
		ActionMessages messages = new ActionMessages();
		ValidatorHelper helper = ValidatorHelper.getInstance(this, messages);
		// Title is required; the worksheet key is optional but must be a whole number when given.
		helper.validate("title", ValidatorHelper.REQUIRED);
		helper.validateLong("entry", ValidatorHelper.NOT_REQUIRED);
		return messages;
	}

	public void populateWorksheetEntry() {
		// Only a positive key adds an entry: the worksheet is loaded by that key, and the new
		// entry points back to the amendment and takes the worksheet's key and key type as its
		// parent before becoming the amendment's entry. Otherwise nothing changes.
		Long key = ConvertUtils.toLong((String) getProperty("entry"));
		if (key != null && key > 0L) {
			Worksheet worksheet = (Worksheet) getDAO(Worksheet.class).load(key);
			AmendmentEntry entry = new AmendmentEntry();
			entry.setAmendment(getBean());
			entry.setParentKey(worksheet.getKey());
			entry.setParentType(worksheet.getKeyType());
			getBean().setEntry(entry);
		}
	}
}
