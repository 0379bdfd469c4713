package biz.raldanix.web.forms;

import biz.raldanix.account.JournalTrx;
import biz.raldanix.account.TimePeriod;
import biz.raldanix.account.TrxCategory;
import biz.raldanix.base.Department;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;

import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;

/**
 * View bean that represent a journal transaction
 */
@SuppressWarnings("rawtypes")
public class JournalTrxBean implements Comparable 
{
	/**
	 * Form row for one journal transaction. It holds the user's text values, and fill() copies
	 * only the changed ones into a JournalTrx.
	 */
	protected static Log logger = LogFactory.getLog(JournalTrxBean.class);
	
	/* the actual journal transaction represented here by this view bean */
	private JournalTrx jtrx = new JournalTrx();
	/* the timePeriod linked to this transaction */
	private TimePeriod timePeriod;
	/* the key value for the time period */
	private Long timePeriodKey;
	/* used in place of the actual account */
	private String accountInfo;
	/* the trx amount -- string to cope with Locale specific format */
	private String trxAmount;
	/**
	 * Used with trxAmount to build the Money value in fill(). The entry compares it with its
	 * header currency.
	 */
	private String trxAmountCurrency;
	/* the transaction date set for now */
	private String trxDate = ConvertUtils.toEscape(Calendar.getInstance().getTime());
	/* the trx number or id */
	private String trx;
	/* the journal page */
	private String journalPage;
	/* the linked department and its key */
	private Department department;
	/**
	 * fill() treats keys below 1 as no department.
	 */
	private Long departmentKey;
	/* the transaction category associated with this transaction and its key */
	private TrxCategory category;
	/**
	 * fill() treats keys below 1 as no category.
	 */
	private Long categoryKey;
	/* the classification flag associated with this transaction */
	private String classification;
	/* the note field */
	private String note;
	/* the index this bean is used at to construct the custom
	 * validation method name and its required properties
	 */
	private String index = "";
	/* whether this trx is scheduled for deletion or not */
	private boolean deleted;

	/**
	 * the empty constructor -- default
	 */
	public JournalTrxBean() {
		super();
	}

	/**
	 * Creates a view bean to represent the given journal transaction.
	 * @param trx the transaction to be associated with this bean
	 */
	public JournalTrxBean(JournalTrx trx) {
		// The transaction must not be null and must have a time period, an account and an amount;
		// department and category may be null. The amount is formatted with a grouping separator,
		// e.g. 1234.5 becomes "1,234.50". fill() strips the commas back out.
		super();
		this.jtrx = trx;
		// map properties
		timePeriod = jtrx.getTimePeriod();
		timePeriodKey = timePeriod.getKey();
		accountInfo = jtrx.getAccount().toString();
		trxAmount = jtrx.getTrxAmount().amountAsString("#,##0.00");
		trxAmountCurrency = jtrx.getTrxAmount().getCurrencyCode();
		trxDate = ConvertUtils.toEscape(jtrx.getTrxDate());
		this.trx = jtrx.getTrx();
		this.journalPage = jtrx.getJournalPage();
		this.department = jtrx.getDepartment();
		if (this.department != null) {
		  this.departmentKey = this.department.getKey();
		}
		this.category = jtrx.getCategory();
		if (this.category != null) {
		  this.categoryKey = this.category.getKey();
		}
		this.classification = jtrx.getClassification();
		this.note = jtrx.getNote();
	}
	
	/**
	 * Retrieve the journal transaction linked to this trx bean
	 * @return the journal transaction or null if not yet assigned
	 */
	public JournalTrx getJournalTrx() {
		return jtrx;
	}
	
	/**
	 * Set the journal transaction associated with this trx bean
	 * @param jtrx the trx to associate  with this bean
	 */
	public void setJournalTrx(JournalTrx jtrx) {
		this.jtrx = jtrx;
	}

	/**
	 * The actual time period
	 * @return the time period associated with this trx bean
	 */
	public TimePeriod getTimePeriod() {
		return timePeriod;
	}

	/**
	 * Set the time period associated with this journal trx bean
	 * @param timePeriod the time period
	 */
	public void setTimePeriod(TimePeriod timePeriod) {
		this.timePeriod = timePeriod;
	}
	
	/**
	 * The key of the linked time period
	 * @return a long value that represents a valid key
	 * and a null value if the time period has not yet been chosen
	 */
	public Long getTimePeriodKey() {
		return timePeriodKey;
	}

	/**
	 * Set a new key value of time period to associate with this trx bean entry
	 * @param timePeriodKey the time period to link with this trx bean
	 */
	public void setTimePeriodKey(Long timePeriodKey) {
		this.timePeriodKey = timePeriodKey;
	}

	/**
	 * the account info which can contain either the account description.
	 * current version support either the account description and its number. 
	 * For example a credit card payment can be standardized as follow 
	 * CIBC Visa (1234) where 1234 is the account number and CIBC Visa is the 
	 * account description
	 * @return the account information to be parsed by any client object 
	 * interested in the final account number
	 */
	public String getAccountInfo() {
		return accountInfo;
	}

	/**
	 * Set the information to be used and resolved in order to retrieve
	 * an existing account
	 * @param accountInfo the account information to be interpreted 
	 * at a later time.
	 * @see ViewUtils#extractAccountNo(String)
	 */
	public void setAccountInfo(String accountInfo) {
		this.accountInfo = accountInfo;
	}

	/**
	 * Retrieve the string representation of the trx amount
	 * @return the string
	 */
	public String getTrxAmount() {
		return trxAmount;
	}

	/**
	 * Set the trx amount -- can be negative as well as positive
	 * @param trxAmount the amount of the transaction.
	 */
	public void setTrxAmount(String trxAmount) {
		this.trxAmount = trxAmount;
	}

	/**
	 * @return the trxAmountCurrency
	 */
	public String getTrxAmountCurrency() {
		return trxAmountCurrency;
	}

	/**
	 * @param trxAmountCurrency the trxAmountCurrency to set
	 */
	public void setTrxAmountCurrency(String trxAmountCurrency) {
		this.trxAmountCurrency = trxAmountCurrency;
	}

	/**
	 * Retrieve the transaction date in the locale date format
	 * @return the transaction date as a string
	 */
	public String getTrxDate() {
		return trxDate;
	}

	/**
	 * Change the transaction date to a new value
	 * @param trxDate the new transaction date expressed 
	 * again in the locale date format
	 */
	public void setTrxDate(String trxDate) {
		this.trxDate = trxDate;
	}

	/**
	 * @return the trx
	 */
	public String getTrx() {
		return trx;
	}

	/**
	 * @param trx the trx to set
	 */
	public void setTrx(String trx) {
		this.trx = trx;
	}
	
	/**
	 * Retrieve the journal page associated with this journal trx
	 * @return the journal page
	 */
	public String getJournalPage() {
		return this.journalPage;
	}
	
	/**
	 * Set the journal page linked with this journal trx
	 * @param page the journal page to link
	 */
	public void setJournalPage(String page) {
		this.journalPage = page;
	}

	/**
	 * Retrieve the department associated with this trx.
	 * @return the department or null if no department has been yet attached
	 */
	public Department getDepartment() {
		return department;
	}

	/**
	 * Assign a new department to this trx
	 * @param department the department to associate with this trx
	 */
	public void setDepartment(Department department) {
		this.department = department;
	}

	/**
	 * Retrieve the key value of the department to which this journal trx 
	 * associated
	 * @return the department key
	 */
	public Long getDepartmentKey() {
		return departmentKey;
	}

	/**
	 * Set the department to which this journal trx is associated with
	 * @param departmentKey the new department key
	 */
	public void setDepartmentKey(Long departmentKey) {
		this.departmentKey = departmentKey;
	}

	/**
	 * The category associated with this journal trx.
	 * @return the category or null if not yet set
	 */
	public TrxCategory getCategory() {
		return category;
	}

	/**
	 * The new category to associate with this trx bean
	 * @param category the category to set
	 */
	public void setCategory(TrxCategory category) {
		this.category = category;
	}

	/**
	 * Retrieve the key value of the category associated with this trx bean
	 * @return the category key or null if not yet set
	 */
	public Long getCategoryKey() {
		return categoryKey;
	}

	/**
	 * Set the category key to associate with this trx bean
	 * @param categoryKey the category key to associate with this trx bean
	 */
	public void setCategoryKey(Long categoryKey) {
		this.categoryKey = categoryKey;
	}

	/**
	 * @return the classification
	 */
	public String getClassification() {
		return classification;
	}

	/**
	 * @param classification the classification to set
	 */
	public void setClassification(String classification) {
		this.classification = classification;
	}
	
	/**
	 * Retrieve the optional note attached to this trx bean
	 * @return the note or null if there is no note
	 */
	public String getNote() {
		return note;
	}

	/**
	 * Assign a new note to this trx bean
	 * @param note the note to attach to this trx bean
	 */
	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * @return the deleted
	 */
	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * @param deleted the deleted to set
	 */
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * @return the index
	 */
	public String getIndex() {
		return index;
	}

	/**
	 * @param index the index to set
	 */
	public void setIndex(String index) {
		this.index = index;
	}
	
	/**
	 * A journal trx is considered to be empty if both its trx amount and
	 * account field are blank
	 * @return true if both the trx amount and account details are blank
	 */
	public boolean isEmpty() {
		// Only amount and account count here. A row holding just a date, number or note is empty,
		// so it is neither validated nor saved.
		return (ConvertUtils.isBlank(trxAmount) 
				   && ConvertUtils.isBlank(accountInfo));
	}
	
	/**
	 * Whether or not a journal trx bean has already been associated with a 
	 * journal trx entity
	 * @return true if a journal trx has never been associated with this bean
	 */
	public boolean isNew() {
		return (jtrx == null || !jtrx.isPersistent());
	}

	/**
	 * Match two journal transactions part of the journal transaction beans
	 * @param jtrx the journal trx to compare
	 * @return true if two bean transactions have the same key
	 */
	public boolean sameAs(JournalTrx jtrx) {
		// A new bean never matches anything. Otherwise the two transactions must have equal keys.
		return (!isNew() && jtrx != null && jtrx.getKey().equals(this.jtrx.getKey()));
	}
	
	/**
	 * custom error message for journal trxs that hold more info after posting
	 * @return a property that indicates where fields that triggered this 
	 * error are found
	 */
	public String getErrorPropertyName() {
		StringBuilder buf = new StringBuilder();
		// For index "1" this gives "trxBeans[1]", the form property path. Error keys are formed by
		// appending the field name to it.
		buf.append("trxBeans[").append(index).append("]");
		return buf.toString();
	}

	/**
	 * Fill a journal trx bean 
	 * @param trx the journal trx to fill up
	 * @param loginId the current user id at the origin of this transaction
	 * @param proxy the dao proxy to use should the need for lookups arise
	 * @throws Exception any exception during the process
	 * @return true if the trx bean was filled in and false otherwise
	 */
	public boolean fill(JournalTrx trx, String loginId, DAOProxy proxy) throws Exception {
		logger.debug("fill(): begin...");
		boolean trxFilled = false;
		// Prevents copying this row onto a different persisted transaction. A new bean may fill
		// any transaction.
		if (!isNew() && !sameAs(trx)) {
			throw new Exception("The journal transaction beans are not the same");
		}
		// An empty bean leaves the transaction untouched and returns false.
		if (!isEmpty()) {
			boolean isStamped = false;
			if (!ConvertUtils.isBlank(this.trxAmount)) {
				// Grouping commas are removed before parsing, e.g. "1,234.50" becomes "1234.50".
				Money value = Money.toMoney(this.trxAmount.replaceAll(",", ""), this.trxAmountCurrency);
				// isStamped is set only when a value actually differs. This way the modified stamp
				// is not updated when the same values are resubmitted.
				if (trx.getTrxAmount() == null || !value.equals(trx.getTrxAmount())) {
					trx.setTrxAmount(value);
					isStamped = true;
				}
			}
			if (trx.getTrxDate() == null 
					|| !ConvertUtils.toEscape(trx.getTrxDate()).equals(this.trxDate)) {
				trx.setTrxDate(ConvertUtils.toDate(this.trxDate));
				isStamped = true;
			}
			if (!ConvertUtils.isSame(trx.getTrx(), this.trx)) {
				trx.setTrx(ConvertUtils.stripBlanks(this.trx));
				isStamped = true;
			}
			if (!ConvertUtils.isSame(this.journalPage, trx.getJournalPage())) {
				trx.setJournalPage(ConvertUtils.stripBlanks(this.journalPage));
				isStamped = true;
			}
			if (!ConvertUtils.isSame(this.classification, trx.getClassification())) {
				trx.setClassification(ConvertUtils.stripBlanks(this.classification));
				isStamped = true;
			}
			if (!ConvertUtils.isSame(trx.getNote(), this.note)) {
				trx.setNote(ConvertUtils.stripBlanks(this.note));
				isStamped = true;
			}
			// the time period is looked up using its key
			if (this.timePeriodKey != null && this.timePeriodKey < 1) {
				this.timePeriodKey = null;
			}
			if ((trx.getTimePeriod() == null && this.timePeriodKey != null)
					|| (trx.getTimePeriod() != null && !ConvertUtils.isSame(this.timePeriodKey, trx.getTimePeriod().getKey()))) {
				if (this.timePeriodKey == null) {
					trx.setTimePeriod(null);
				} else {
					// The proxy is left pointing at the last class loaded here; fill() does not
					// restore it.
					proxy.setJbClass(TimePeriod.class);
					trx.setTimePeriod((TimePeriod)proxy.load(this.timePeriodKey));
				}
				isStamped = true;
			}
			// the account
			if (!ConvertUtils.isBlank(this.accountInfo) 
					&& (trx.getAccount() == null || !ConvertUtils.isSame(ViewUtils.extractAccountNo(this.accountInfo), trx.getAccount().getNumber()))) {
				trx.setAccount(ViewUtils.loadAccount(this.accountInfo, proxy));
				isStamped = true;
			}
			// the department
			if (this.departmentKey != null && this.departmentKey < 1) {
				this.departmentKey = null;
			}
			if ((trx.getDepartment() == null && this.departmentKey != null)
				|| (trx.getDepartment() != null && !ConvertUtils.isSame(this.departmentKey, trx.getDepartment().getKey()))) {
				if (this.departmentKey == null) {
					trx.setDepartment(null);
				} else {
					proxy.setJbClass(Department.class);
					trx.setDepartment((Department)proxy.load(this.departmentKey));
				}
				isStamped = true;
			}
			// the category
			if (this.categoryKey != null && this.categoryKey < 1) {
				this.categoryKey = null;
			}
			if ((trx.getCategory() == null && this.categoryKey != null)
					|| (trx.getCategory() != null && !ConvertUtils.isSame(this.categoryKey, trx.getCategory().getKey()))) {
				if (this.categoryKey == null) {
					trx.setCategory(null);
				} else {
					proxy.setJbClass(TrxCategory.class);
					trx.setCategory((TrxCategory)proxy.load(this.categoryKey));
				}
				isStamped = true;
			}
			// populate the last modified stamp
			if (isStamped) {				
				trx.stampBean(loginId);
			}	
			// True for any non-empty bean, whether or not anything changed.
			trxFilled = true;
		}
		logger.debug("fill(): end.");
		return trxFilled;
	}

	/**
	 * Validate a journal transaction bean. The following fields are
	 * checked during a validation of a journal trx:
	 * - account info
	 * - time period key
	 * - department key
	 * - trx amount and its currency
	 * - trx identification number
	 * @param helper the validator helper to make the validation easier 
	 * @param errors a list of errors
	 * @return <code>ActionErrors</code> object that encapsulates any
     * validation errors that have been found.  If no errors are found, 
     * return an empty <code>ActionErrors</code> object.
	 */
	public ActionErrors validate(ValidatorHelper helper, ActionErrors errors) {
		// Empty rows raise no errors, so blank rows pass validation.
		if (isEmpty()) {
			return errors;
		}
		logger.debug("trxBean.validate(): begin...");
		String property = getErrorPropertyName();
		// Each property string joins the row path and the current value after a colon, e.g.
		// "trxBeans[0].trxAmount:12.00". The flag is switched off only for these row checks.
		helper.setMappedProperty(false);
		helper.validate(property + ".accountInfo:" + accountInfo, ValidatorHelper.REQUIRED);
		helper.validateLongPositive(property + ".timePeriodKey:" + timePeriodKey, ValidatorHelper.REQUIRED);
		helper.validateLongPositive(property + ".departmentKey:" + departmentKey, ValidatorHelper.REQUIRED);
		helper.validateAmountPositive(property + ".trxAmount:" + trxAmount, ValidatorHelper.REQUIRED);
		helper.validateCurrency(property + ".trxAmountCurrency:" + trxAmountCurrency, ValidatorHelper.REQUIRED);
		helper.validate(property + ".trx:" + trx, ValidatorHelper.REQUIRED);
		helper.setMappedProperty(true);
		logger.debug("trxBean.validate(): end");
		return errors;
	}

	@Override
	public String toString() {
		// Delegates to the wrapped transaction, so both methods need jtrx to be non-null.
		return jtrx.toString();
	}
	
	public int compareTo(Object o) {
		if (o instanceof JournalTrxBean) {
			return jtrx.compareTo(((JournalTrxBean)o).getJournalTrx());
		}
		return jtrx.compareTo(o);
	}

}
