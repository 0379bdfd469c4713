/*
 * Backs the web form for a payroll adjustment, copying a PayrollAdjustment into string form
 * properties for display and back into the bean on submit. populateView fills the properties from
 * the bean, and validate checks the submitted values. validate also resolves the employee and
 * expense account and sets them on the bean, while populateModel copies the remaining fields, seal
 * state and audit-trail entries. Each change to a persistent adjustment is collected in a
 * StringBuilder as "label: old --> new" text. The text is written as one audit-trail entry only
 * when it is non-empty. The overrideMaxAdjustment flag is cleared in reset and initialize, so it
 * only skips the maximum-amount check for the submission that sets it.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.Account;
import biz.raldanix.account.PaymentInfo;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Employee;
import biz.raldanix.base.PreferenceSet;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.payroll.PayrollAdjustment;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.DatedStamp;
import biz.raldanix.util.Money;
import biz.raldanix.util.Utils;
import biz.raldanix.web.forms.hr.EmployeeVB;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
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
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;

/**
 * Form bean bound to PayrollAdjustment; all form values live in the inherited string property map
 * and are read back with getProperty.
 */
public class PayrollAdjustmentVB extends Viewbean {
	/**
	 * Shared by the static validateMaxAdjustment as well as instance methods.
	 */
	protected static Log logger = LogFactory.getLog(PayrollAdjustmentVB.class);
	/**
	 * When true, validate skips the configured maximum-amount check; it starts false on every
	 * reset and initialize.
	 */
	private boolean overrideMaxAdjustment;
	private static final long serialVersionUID = 323643728744667602L;

	public PayrollAdjustmentVB() {
		// The class name, the lazily loaded auditTrails member and the browse query name are
		// handed to Viewbean, which uses them outside this class.
		super("biz.raldanix.payroll.PayrollAdjustment");
		setLazyMembers(new String[] { "auditTrails" });
		setBrowseQuery("load_all_adjustments");
	}

	/**
	 * Maps each form action to the role name that guards it; the "seal" role name is also checked
	 * directly with isUserInRole in populateModel.
	 */
	public Map<String, String> getSecurityMap() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("create", "security.payrollAdjustment.create");
		map.put("read", "security.payrollAdjustment.read");
		map.put("update", "security.payrollAdjustment.update");
		map.put("delete", "security.payrollAdjustment.delete");
		map.put("incinerate", "security.payrollAdjustment.incinerate");
		map.put("seal", "security.payrollAdjustment.seal");
		map.put("maxOverride", "security.payrollAdjustment.overrideMax");
		return map;
	}	
	
	public void setBean(PayrollAdjustment payrollAdjustment) {
		setDatabean(payrollAdjustment);
	}

	public PayrollAdjustment getBean() {
		return (PayrollAdjustment) getDatabean(); 
	}

	@Override
	public String getBeanDescription() {
		// Builds a label such as "Name - type:amount", with the type shown in French; it returns
		// null when there is no bean or employee yet.
		PayrollAdjustment adjustment = getBean();
		if (adjustment == null || adjustment.getEmployee() == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(128);
		sb.append(adjustment.getEmployee().getName());
		if (adjustment.getPayrollType() != null) {
			sb.append(" - ").append(adjustment.getPayrollType().inFrench());
		}
		if (adjustment.getAmount() != null) {
			sb.append(':').append(adjustment.getAmount());
		}
		return sb.toString();
	}

	public boolean isOverrideMaxAdjustment() {
		return overrideMaxAdjustment;
	}

	public void setOverrideMaxAdjustment(boolean overrideMaxAdjustment) {
		this.overrideMaxAdjustment = overrideMaxAdjustment;
	}

	/**
	 * The constructor expression needs exactly these ten columns in this order. The inner JOINs on
	 * employee and department leave out adjustments whose employee has no department.
	 */
	public String getSearchSelectClause() {
		StringBuilder select = new StringBuilder(128);
		select.append("SELECT DISTINCT new biz.raldanix.payroll.PayrollAdjustment ");
		select.append(" (BEAN.key, BEAN.parentKey, BEAN.amount, BEAN.effectiveDate, BEAN.seal, BEAN.cashedOut, emp.firstName, emp.middleName, emp.lastName, dept.name) ");
		select.append(" FROM biz.raldanix.payroll.PayrollAdjustment as BEAN ");
		select.append(" JOIN BEAN.employee emp ");
		select.append(" JOIN emp.department dept ");
		return select.toString();
	}

	/**
	 * Each value is a property path followed by a bracketed type tag used by the search machinery.
	 * The payroll type entry instead names a composite field class and is prefixed with "#".
	 */
	public List getSearchFields() {
		loadResources();
		Locale locale = getLocale();
		List<LabelValueBean> fields = new ArrayList<LabelValueBean>(); 
		fields.add(new LabelValueBean(i18n.getMessage(locale, "text.date"), "BEAN.date[date]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.firstname"), "BEAN.employee.firstName[string-uppercase]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.lastname"), "BEAN.employee.lastName[string-uppercase]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.idNo"), "BEAN.employee.identification.number[string]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.title"), "BEAN.employee.title[string-uppercase]"));
		// Two labels append literal French text to the translated message instead of using a
		// dedicated key.
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.type")+" d'employé", "BEAN.employee.type[string-uppercase]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.department"), "BEAN.employee.department.name[string-uppercase]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.payment.field.approval.approved"), "BEAN.seal.stamped[boolean]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.advanceOnSalary.field.cashedOut"), "BEAN.cashedOut[boolean]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.advanceOnSalary.amount"), "BEAN.amount[double]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.currency"), "BEAN.amount.currencyCode[string-uppercase]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "text.type")+" de payroll/payment", "#BEAN.payrollType[biz.raldanix.web.forms.PaymentTypeCompositeField]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "text.notes"), "BEAN.note[string-uppercase]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdDate"), "BEAN.createdDate[date]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdBy"), "BEAN.createdBy[string-uppercase]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedDate"), "BEAN.datestamp[date]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]"));
		return fields;
	}

	/**
	 * Load the default values that are not initialised as properties of the
	 * class (session) 
	 */
	public void loadPreferences() {
		PreferenceSet pset;
		try {
			// The preference set is required, so a loading failure is logged and turned into a
			// NullPointerException with a descriptive message instead of returning silently.
			pset = ViewUtils.getPreferenceSet("preference.title.payroll", true);
		} catch (IsManException e) {
			logger.error("The preference title:preference.title.payroll could not be loaded", e);
			throw new NullPointerException("loadPreferences(): The preference title:preference.title.payroll could not be loaded"); 
		}
		String key = ViewUtils.getStaticValue("preference.key.payroll.adjustment.expenseAccount");
		String value;
		// If the preference key itself is blank, the account is cleared. If the stored value is
		// blank or "-", or no account matches the number, the expenseAccount property is left as
		// it was.
		if (!isBlank(key)) {
			value = pset.getValue(key);
			if (!isBlank(value) && !"-".equals(value)) {
				DAOProxy dao = getDAO();
				dao.setJbClass(Account.class);
				// Looks the account up by its trimmed number and uses the toString of the first
				// match as the form value, which is the same text populateView shows.
				Collection coll = dao.getObjects("load_account_from_number", new Object[] {value.trim()}, new String[] {"string"});
				if (coll != null && !coll.isEmpty()) {
					setProperty("expenseAccount", coll.toArray()[0].toString());
				}
			}
		} else {
			setProperty("expenseAccount", "");
		}
	}

	public List<LabelValueBean> getPayrollTypes() {
		loadResources();
		return ViewUtils.getPayrollTypes(i18n, getLocale());
	}

	/**
	 * The salary and allowance getters format money with the request locale and fall back to
	 * French when no locale is set. They return null when there is nothing to show.
	 */
	public String getEmployeeSalary() {
		Locale locale = getLocale();
		if (locale == null) {
			locale = Locale.FRENCH;
		}
		Employee emp = getBean().getEmployee();
		if (emp == null || emp.getSalary() == null) {
			return null;
		}
		return emp.getSalary().toString(locale);
	}

	public String getEmployeeType() {
		loadResources();
		String empType = "";
		// A null type key yields an empty string rather than null.
		String typeKey = EmployeeVB.getEmployeeTypeKey(getBean().getEmployee());
		if (typeKey != null) {
			empType = i18n.getMessage(getLocale(), typeKey);
		}
		return empType;
	}

	public String getEmployeeAllowances() {
		Employee emp = getBean().getEmployee();
		// A zero allowance is treated like a missing one, so the page can hide it.
		if (emp == null || emp.getAllowances() == null || emp.getAllowances().getValue().isZero()) {
			return null;
		}
		Locale locale = getLocale();
		if (locale == null) {
			locale = Locale.FRENCH;
		}
		return emp.getAllowances().toString(locale);
	}

	public String getEmployeeOtherAllowances() {
		Employee emp = getBean().getEmployee();
		if (emp == null || emp.getOtherAllowances() == null || emp.getOtherAllowances().getValue().isZero()) {
			return null;
		}
		Locale locale = getLocale();
		if (locale == null) {
			locale = Locale.FRENCH;
		}
		return emp.getOtherAllowances().toString(locale);
	}

	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Struts calls reset before filling the form from the request. An unchecked checkbox sends
		// nothing, so these defaults keep sealStamped and taxable false unless they are ticked.
		super.reset(mapping, request);
		setProperty("amountCurrencyCode", "");
		setProperty("sealStamped", "false");
		setProperty("taxable", "false");
		this.overrideMaxAdjustment = false;
	}

	protected void setDefaults() {
		// Only a new, unsaved adjustment receives the preferred expense account, so editing a
		// saved one never replaces its account with the preference.
		if (!getDatabean().isPersistent()) {
			loadPreferences();
		}
	}

	public void initialize() throws Exception {
		super.initialize();
		setProperty("sealStamped", "false");
		setProperty("cashedOut", "false");
		setProperty("taxable", "false");
		this.overrideMaxAdjustment = false;
	}

	/**
	 * Display the data in the bean
	 */
	public void populateView(Databean bean, HttpServletRequest request) throws Exception {
		logger.debug("populateView(): entering");
		// The bean must be set first, because getBean and every later property read it.
		setDatabean(bean);
		PayrollAdjustment adjustment = getBean();
		setProperty("employee", (adjustment.getEmployee() == null ? "" : adjustment.getEmployee().getName()));
		setProperty("expenseAccount", (adjustment.getExpenseAccount() == null ? "" : adjustment.getExpenseAccount().toString()));
		setProperty("date", ConvertUtils.toEscape(adjustment.getDate()));
		setProperty("effectiveDate", ConvertUtils.toEscape(adjustment.getEffectiveDate()));
		setProperty("annotation", adjustment.getAnnotation());
		// Booleans are stored as "true"/"false" strings, matching what ConvertUtils.toBoolean
		// reads back in populateModel.
		setProperty("sealStamped", (adjustment.isSealed() ? "true" : "false"));
		// A stored literal "null" note is shown as empty.
		setProperty("note", (!isBlank(adjustment.getNote()) && !"null".equals(adjustment.getNote()) ? adjustment.getNote() : ""));
		setProperty("payrollType", (adjustment.getPayrollType() == null ? "" : adjustment.getPayrollType().toString()));
		setProperty("cashedOut", (adjustment.isCashedOut() ? "true"	: "false"));
		setProperty("bonusPayable", (adjustment.isBonusPayable() ? "true" : "false"));
		setProperty("taxable", (adjustment.isTaxable() ? "true" : "false"));
		// The amount is split into a currency code and a plain amount string. populateModel later
		// joins them again into a Money.
		if (adjustment.getAmount() != null) {
			setProperty("amountCurrencyCode", adjustment.getAmount().getCurrencyCode());
			setProperty("amount", adjustment.getAmount().amountAsString());
		} else {
			setProperty("amountCurrencyCode", "");
			setProperty("amount", "");
		}
		logger.debug("populateView(): end");
	}

	public void populateModel(HttpServletRequest request, ActionMessages errors) throws Exception {
		logger.debug(">populateModel(): begin...");
		// Relies on validate having already set the employee and expense account, because this
		// method never touches them.
		PayrollAdjustment adjustment = getBean();
		StringBuilder auditDetails = new StringBuilder(256);
		String value;
		
		// Dates, amount, annotation, bonus and taxable flags may only change while the adjustment
		// is neither sealed nor cashed out. Otherwise the submitted values for them are ignored.
		if (!adjustment.isSealed() && !adjustment.isCashedOut()) {
			logger.debug(">populateModel(): adjustment is not sealed");
			
			value = stripBlanks((String) getProperty("date"));
			// Each field is logged against its current value before the setter runs, so the audit
			// text holds the old value and the new one.
			ViewUtils.logChanges(adjustment, value, ConvertUtils.toEscape(adjustment.getDate()), "Date", auditDetails);
			adjustment.setDate(ConvertUtils.toDate(value));
				
			value = stripBlanks((String) getProperty("effectiveDate"));
			ViewUtils.logChanges(adjustment, value, ConvertUtils.toEscape(adjustment.getEffectiveDate()), "Date effective", auditDetails);
			adjustment.setEffectiveDate(ConvertUtils.toDate(value));
			logger.debug(">populateModel(): populating the amount...");
			String currencyCode = (String) getProperty("amountCurrencyCode");
			try {
				value = getProperty("amount").toString();
				// Thousands separators are removed before parsing, so "1,250.50" becomes 1250.5. A
				// parse failure adds an error and leaves the stored amount unchanged.
				value = value.replaceAll(",", "");
				Money m = new Money(Double.parseDouble(value), currencyCode);
				// The amount is replaced and audited only when the new Money differs from the
				// current one.
				if (!m.equals(adjustment.getAmount())) {
					ViewUtils.logChanges(adjustment, m, adjustment.getAmount(), null, auditDetails);
					adjustment.setAmount(m);
				}
			} catch(NumberFormatException nfe) {
				logger.error("Error converting the amount", nfe);
				Utils.toActionMessages(nfe, errors, "property(" + "amount" + ")error");
			}
			
			value = stripBlanks((String) getProperty("annotation"));
			ViewUtils.logChanges(adjustment, value, adjustment.getAnnotation(), "Annotation", auditDetails);
			adjustment.setAnnotation(value);
			
			boolean booleanValue = ConvertUtils.toBoolean(getProperty("bonusPayable"), false);
			ViewUtils.logChanges(adjustment, booleanValue, adjustment.isBonusPayable(), "Bonus Payable", auditDetails);
			adjustment.setBonusPayable(booleanValue);
			
			booleanValue = ConvertUtils.toBoolean(getProperty("taxable"), false);
			ViewUtils.logChanges(adjustment, booleanValue, adjustment.isTaxable(), "Taxable", auditDetails);
			adjustment.setTaxable(booleanValue);
		}
		
		// The note is always copied, even on a sealed or cashed-out adjustment, and is not
		// audited.
		adjustment.setNote(ConvertUtils.stripBlanks((String) getProperty("note")));
		
		if (!adjustment.isCashedOut()) {
			// The payroll type goes through the local logChanges, which converts the text to a
			// PaymentInfo.Type and records the change in French wording.
			adjustment.setPayrollType(logChanges(adjustment, stripBlanks((String) getProperty("payrollType")), adjustment.getPayrollType(), "Type", auditDetails));
			
			// Only users in the "omni" role or the seal role may change the seal. A blank
			// sealStamped value leaves the seal as it is.
			if (request.isUserInRole("omni") || request.isUserInRole("security.payrollAdjustment.seal")) {
				if (!isBlank((String) getProperty("sealStamped"))) {
					boolean seal = ConvertUtils.toBoolean(getProperty("sealStamped"), false);
					// Unsealing clears the stamp and sealing stamps the current user and time.
					// Each transition writes its own audit-trail entry, separate from the field
					// changes.
					if (adjustment.isSealed() && !seal) {
						// unsealing the document
						adjustment.setSeal(null);
						adjustment.insertAuditTrail(request.getRemoteUser(), "audittrail.payrollAdjustment.unseal");
					} else if (!adjustment.isSealed() && seal) {
						// sealing the document 
						adjustment.setSeal(new DatedStamp(request.getRemoteUser(), Calendar.getInstance().getTime()));
						adjustment.insertAuditTrail(request.getRemoteUser(), "audittrail.payrollAdjustment.seal");
					}
				}
			}
		}

		// check whether we need to log the changes in the audit trail
		if (auditDetails.length() > 1) {
			adjustment.insertAuditTrail(request.getRemoteUser(), "audittrail.modified", auditDetails.toString());
		}
		
		logger.debug(">populateModel(): done");	
	}
	
	// Methods for form validation
	/**
	 * Retrieve the employee from the submitted form
	 * @param request Servlet request 
	 */
	private void fillEmployee(HttpServletRequest request, ActionMessages errors) {
		// A new adjustment needs the payee as "Name [key]", for example "Name [42]". A saved one
		// also accepts its current employee name unchanged, ignoring case.
		String payee = (String) getProperty("employee");
		payee = stripBlanks(payee);
		PayrollAdjustment adjustment = getBean();
		if (isBlank(payee)) {
			errors.add("property(employee)", new ActionMessage("error.required"));
		} else if (!adjustment.isPersistent() && !payee.matches("^.+\\[[0-9]+\\]$")) {
			errors.add("property(employee)", new ActionMessage("error.field.format"));
		} else if (adjustment.isPersistent() && !payee.equalsIgnoreCase(adjustment.getEmployee().getName()) && !payee.matches("^.+\\[[0-9]+\\]$")) {
			errors.add("property(employee)", new ActionMessage("error.field.format"));
		} else {
			// The key is taken between the first '[' and the final character. "Name [42]" gives
			// "42".
			if (!adjustment.isPersistent() || !payee.equalsIgnoreCase(adjustment.getEmployee().getName())) {
				String key = payee.substring(payee.indexOf('[') + 1, payee.length() - 1);
				logger.debug("fillEmployee(): employee key " + key);
				try {
					// A digit string too long for a long also throws NumberFormatException and
					// becomes a field error.
					Long id = Long.parseLong(key);
					// The employee is only reloaded when the key differs from the current one, and
					// the name change is audited only on saved adjustments.
					if (adjustment.getEmployee() == null || !id.equals(adjustment.getEmployee().getKey())) {
						DAOProxy dao = getDAO(Employee.class);
						Employee newPayee = (Employee) dao.load(id);
						if (adjustment.isPersistent()) {
							// logging the changes in the audit trail
							StringBuilder auditDetails = new StringBuilder(256);
							ViewUtils.logChanges(adjustment, newPayee.getName(), adjustment.getEmployee().getName(), null, auditDetails);
							if (auditDetails.length()>1) {
								adjustment.insertAuditTrail(request.getRemoteUser(), "audittrail.employee.changed", auditDetails.toString());
							}
						}
						adjustment.setEmployee(newPayee);
					}
				} catch(NumberFormatException nfe) {
					logger.error("Error converting the payee", nfe);
					Utils.toActionMessages(nfe, errors, "property(" + "employee" + ")");
				}
			}
		}
	}

	/**
	 * Retrieve the accounts from the submitted form
	 * @param request Servlet request 
	 */
	private void fillAccount(HttpServletRequest request, ActionMessages errors) {
		// Changes are collected separately here and written as an "audittrail.account.changed"
		// entry, not the general modified entry.
		StringBuilder auditDetails = new StringBuilder(256);
		String accountKey = (String) getProperty("expenseAccount");
		accountKey = stripBlanks(accountKey);
		PayrollAdjustment adjustment = getBean();
		if (isBlank(accountKey)) {
			errors.add("property(expenseAccount)", new ActionMessage("error.required"));
		} else if (!accountKey.matches("^[0-9]{3}-.+: .+$")) {
			errors.add("property(expenseAccount)", new ActionMessage("error.field.format"));
		} else {
			logger.debug("fillAccounts(): debitAccount " + accountKey);
			Account account = ViewUtils.loadAccount(accountKey, getDAO());
			// The bean keeps its current account object unless the loaded account has a different
			// key.
			if (adjustment.getExpenseAccount() == null || !account.getKey().equals(adjustment.getExpenseAccount().getKey())) {
				ViewUtils.logChanges(adjustment, account.getNumber(), (adjustment.getExpenseAccount() == null ? null : adjustment.getExpenseAccount().getNumber()), "Account", auditDetails);
				adjustment.setExpenseAccount(account);
			}
		}
		
		// check whether we need to log the changes in the audit trail
		if (auditDetails.length() > 1) {
			adjustment.insertAuditTrail(request.getRemoteUser(), "audittrail.account.changed", auditDetails.toString());
		}
	}

	/**
	 * Compares the submitted text with the current type's toString. If they match, the current
	 * value is returned unchanged. Otherwise the text is converted with valueOf, or null is
	 * returned for null text.
	 */
	private PaymentInfo.Type logChanges(Databean bean, Object value, PaymentInfo.Type currentValue, String label, StringBuilder auditDetails) {
		PaymentInfo.Type newValue = null;
		if (!ConvertUtils.isSame(value, (currentValue == null ? null : currentValue.toString()))) {
			if (value != null) {
				newValue = PaymentInfo.Type.valueOf(value.toString());
			}
			// Changes are only written to the audit text for saved beans. The "; " separator is
			// added once earlier details exist, giving for example "Type: old --> new".
			if (bean.isPersistent()) {
				if (auditDetails.length() > 1) {
					auditDetails.append("; ");
				}
				if (label != null) {
					auditDetails.append(label.concat(": "));
				}
				if (currentValue != null) {
					auditDetails.append(i18n.getMessage(Locale.FRENCH, currentValue.getI18nKey()));
				}
				auditDetails.append(" --> ");
				if (newValue != null) {
					auditDetails.append(i18n.getMessage(Locale.FRENCH, newValue.getI18nKey()));
				}
			}
		} else {
			newValue = currentValue;
		}
		return newValue;
	}

	/**
	 * Validate the data that was submitted from the form
	 * before trying to save the data in the database
	 * @param mapping action mapping for the current action
	 * @param request Servlet request
	 * @return <code>ActionErrors</code> 
	 */
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		ActionErrors errors = new ActionErrors();
		PayrollAdjustment adjustment = getBean();
		// A sealed adjustment skips all validation, so a submission that only removes the seal can
		// pass.
		if (adjustment.isSealed()) {
			// the adjustment is sealed and only the seal can be unstamped
			return errors;
		}
		if (adjustment.isSealed() && !ConvertUtils.toBoolean(getProperty("sealStamped"), false)) {
			// we are only unsealing the adjustment so don't validate
			return errors;
		}

		logger.debug("validate: 0");
		// The employee must be resolved before anything else, because validateAmount and
		// validatePayrollType read it from the bean.
		fillEmployee(request, errors);
		if (!errors.isEmpty()) {
			// an error occured while retrieving the employee or expense account
			return errors;
		}

		fillAccount(request, errors);
		if (!errors.isEmpty()) {
			// an error occured while retrieving the employee or expense account
			return errors;
		}
		
		// the payee and the account is now valid and is an employee and 
		// belongs to the institution
		logger.debug("validate: 2");
		// validateDates may rewrite the date and effectiveDate properties with today's date; its
		// returned array is not used here.
		validateDates(errors);
		// When no amount was parsed, the Money holds 0.0, which never exceeds the limit.
		Money m = validateAmount(errors, adjustment.getEmployee());
		double amount = 0.0;
		if (m!=null) {
			amount = m.getAmount();
		}
		validatePayrollType(errors);
		
		// The maximum check runs only if every earlier check passed and no override was requested.
		if (errors.isEmpty()) {
			if (!this.overrideMaxAdjustment) {
				PreferenceSet pset = null;
				ResourceBundle rsrc = ResourceBundle.getBundle("resources.StaticResources", Locale.getDefault());
				try {
					pset = ViewUtils.getPreferenceSet("preference.title.payroll", true);
					logger.debug("validate: pset size: "+String.valueOf(pset.getPreferencesSize()));
				} catch (IsManException e) {
					errors.add("formError", new ActionMessage(e.getMessage(), false));
				}
				logger.debug("validate: 5");
				if (rsrc == null) {
					errors.add("formError", new ActionMessage("error.resources.notFound", "resources.StaticResources"));
				} else {
					double maxAdjustment = 100000;
					if (errors.isEmpty()) {
						// On success this returns the preference value. On failure it adds an
						// error, which makes the comparison below skip.
						maxAdjustment = validateMaxAdjustment(errors, pset, rsrc);
					}
					
					// the adjustment is greater than the maximum allowed
					if (errors.isEmpty() && amount > maxAdjustment) {
						errors.add("property(amount)error", new ActionMessage("error.payrollAdjustment.maxAdjustment", String.valueOf(maxAdjustment)));
					}
				}
			}
		}		
		logger.debug("validate: end");
		return errors;
	}

	private void validatePayrollType(ActionErrors errors) {
		assert(errors!=null);
		String payrollTypeText = (String)getProperty("payrollType");
		payrollTypeText = stripBlanks(payrollTypeText);
		if (isBlank(payrollTypeText)) {
			errors.add("property(payrollType)", new ActionMessage("error.required"));
		} else {
			// Type rules by employee type: full-time staff may not use the consultant, consultant
			// bonus, intern, contract or temporary types. Temporary, intern and contract staff may
			// only use their own type, and consultants only the two consultant types.
			PaymentInfo.Type payrollType = PaymentInfo.Type.valueOf(payrollTypeText);
			Employee emp = getBean().getEmployee();
			boolean valid = true;
			// Only the first employee-type test that holds is applied. For example, a temporary
			// employee submitting PayrollIntern gets the incompatible-type error.
			if (emp.isTypeFulltime() && (PaymentInfo.Type.PayrollConsultantBonus == payrollType ||	PaymentInfo.Type.PayrollConsultant == payrollType || 
                PaymentInfo.Type.PayrollIntern == payrollType || PaymentInfo.Type.PayrollContract == payrollType ||	PaymentInfo.Type.PayrollTemporary == payrollType)) 
            {
				valid = false;
            }else if (emp.isTypeTemporary() && PaymentInfo.Type.PayrollTemporary != payrollType) {
				valid = false;
            }else if (emp.isTypeIntern() && PaymentInfo.Type.PayrollIntern != payrollType) {
				valid = false;
            }else if (emp.isTypeContract() && PaymentInfo.Type.PayrollContract != payrollType) {
				valid = false;
            }else if(emp.isTypeConsultant() && (PaymentInfo.Type.PayrollConsultant != payrollType && PaymentInfo.Type.PayrollConsultantBonus != payrollType)) {
				valid = false;
            }
			
			if (!valid) {
				errors.add("property(payrollType)", new ActionMessage("error.payrollAdjustment.type.incompatible"));
			}
		}
	}

	private Date[] validateDates(ActionMessages errors) {
		Date date = null;
		Date effectiveDate = null;
		// Today is formatted once as an escaped string, so the defaulted date and a corrected
		// effective date get the same text.
		String refDate = ConvertUtils.toEscape(Calendar.getInstance().getTime());
		
		// A blank date defaults to today and is written back to the form so populateModel picks it
		// up.
		if (isBlank((String) getProperty("date"))) {
			date = ConvertUtils.toDate(refDate);
			setProperty("date", refDate);
		} else {
			date = ConvertUtils.toDate((String) getProperty("date"));
			if (date==null) {
				errors.add("property(date)", new ActionMessage("error.date.format"));
			}
		}
		
		if (isBlank((String) getProperty("effectiveDate"))) {
			errors.add("property(effectiveDate)", new ActionMessage("error.required"));
		} else {
			effectiveDate = ConvertUtils.toDate((String)getProperty("effectiveDate"));
			if (effectiveDate==null) {
				errors.add("property(effectiveDate)", new ActionMessage("error.date.format"));
			}
		}
		
		
		// validate that the date is not in the past or is today
		if (effectiveDate != null && ConvertUtils.dateBeforeCurrent(effectiveDate)) {
			logger.debug(MessageFormat.format("<>----------- ---- validateDates(): effectiveDate:{0} Now:{1}", 
					ConvertUtils.toString(effectiveDate), ConvertUtils.toString(Calendar.getInstance().getTime())));
			if (ConvertUtils.toBoolean(getProperty("sealStamped"), false)) {
				effectiveDate = ConvertUtils.toDate(refDate);
				setProperty("effectiveDate", refDate);
			} else {
				errors.add("property(effectiveDate)", new ActionMessage("error.date.passed"));
			}
		} 
		return new Date[]{date, effectiveDate};
	}

	private Money validateAmount(ActionMessages errors, Employee employee) {
		Currency currency = null;
		double amount = 0;
		if (!isBlank((String) getProperty("amount"))) {
			try {
				// Commas are removed as in populateModel. An amount of exactly 0 counts as
				// missing.
				amount = Double.parseDouble(((String) getProperty("amount")).replaceAll(",", ""));
				if (Double.compare(amount,0.0)==0) {
					errors.add("property(amount)error", new ActionMessage("error.required"));
				}
			} catch (NumberFormatException nfe) {
				logger.error(nfe);
				errors.add("property(amount)error", new ActionMessage("error.amount.invalid"));
			}
			logger.debug("validate: 3");
			String code = (String) getProperty("amountCurrencyCode");
			if (isBlank(code)) {
				errors.add("property(amountCurrencyCode)error", new ActionMessage("error.required"));
			} else {
				try {
					// Currency.getInstance only accepts ISO 4217 codes, so an unknown code becomes
					// a currency error.
					currency = Currency.getInstance(code);
				} catch (Exception e) {
					logger.error(e);
					errors.add("property(amountCurrencyCode)error", new ActionMessage("error.currency.invalid"));
				}
			}
		} else {
			// a missing amount is required, otherwise the currency stays unset
			errors.add("property(amount)error", new ActionMessage("error.required"));
		}
		
		// The errors collection is shared with the earlier checks, so an earlier date error also
		// skips this salary comparison.
		if (errors.isEmpty()) {
			// now check whether the currency of the employee salary is the same as the
			// advance currency
			if (employee.getSalary() == null || employee.getSalary().getValue() == null) {
				errors.add("property(employee)", new ActionMessage("error.employee.salary.missing", employee.getName()));
			} else {
				// The adjustment's currency must match the employee's salary currency.
				if (!currency.equals(employee.getSalary().getValue().getCurrency())) {
					errors.add("property(amountCurrencyCode)error", new ActionMessage("error.employee.salary.currency"));
				}
			}
		}
		
		// A Money is returned even when errors were added; validate only reads its amount.
		return new Money(amount, currency);
	}
	
	/**
	 * Reads the preference key name from the resource bundle, then the numeric limit from the
	 * payroll preference set. Any failure adds a formError and returns 0.
	 */
	private static double validateMaxAdjustment(ActionMessages errors, PreferenceSet pset, ResourceBundle rsrc) {
		double maxAdjustment = 0;
		String key = rsrc.getString("preference.key.payroll.adjustment.max");

		// validate that the key is valid
		if (isBlank(key)) {
			errors.add("formError", new ActionMessage("error.resources.key", "preference.key.payroll.adjustment.max"));
		} else if (!pset.hasPreference(key)) {
			errors.add("formError", new ActionMessage("error.preferences.key.notFound", pset.getTitle(), key));
		} else {
			try {
				// Both a type-conversion error and any other failure while reading the value give
				// the same message.
				maxAdjustment = pset.getDoubleValue(key);
			} catch (IsManTypeConversionException e1) {
				logger.error("TypeConversionError", e1);
				errors.add("formError", new ActionMessage("error.preferences.type-conversion"));
			} catch (Exception e) {
				logger.error("Error getting preference values", e);
				errors.add("formError", new ActionMessage("error.preferences.type-conversion"));
			}
		}
		return maxAdjustment;
	}
	
}
