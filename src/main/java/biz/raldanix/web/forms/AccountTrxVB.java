/*
 * Backs a Struts form that posts one account transaction and builds its balancing counterpart. It
 * offers dropdown lists of accounts, transaction codes and open time periods, and limits browsing
 * to transactions from the last month. validate resolves the time period and, if no errors so far,
 * loads the selected and balancing accounts into fields, along with an exchange rate when the
 * balancing account's currency differs. populateModel then copies the form into an AccountTrx and
 * builds the inverted balancing transaction from those fields, so it depends on a prior validate
 * that reached account loading. getAccounts must run before validate, because account loading
 * looks keys up in the collections it fills.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.Account;
import biz.raldanix.account.AccountTrx;
import biz.raldanix.account.BankAccount;
import biz.raldanix.account.CurrencyExchange;
import biz.raldanix.account.GLAccount;
import biz.raldanix.account.TimePeriod;
import biz.raldanix.base.Databean;
import biz.raldanix.dao.CompanionTaskManager;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;
import biz.raldanix.util.Utils;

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
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;

/**
 * reset clears the typed inputs and the loaded accounts, but the cached account and period lists
 * and the exchanger stay until they are refilled.
 */
public class AccountTrxVB extends Viewbean {
	
    /**
     * Commons Logging instance.
     */
    protected static Log logger = LogFactory.getLog(AccountTrxVB.class);

    /**
     * Raw Account beans from the last getAccounts call, bank accounts included; it is the same
     * collection as allAccounts.
     */
    protected Collection accounts;
    /**
     * Every Account returned by the DAO, including bank accounts, even though the dropdown built
     * from it leaves them out.
     */
    protected Collection allAccounts;
    
    /**
     * Loaded by loadAndValidateAccount; populateModel uses it without a null check.
     */
    protected Account selectedAccount;
    /**
     * Loaded by loadAndValidateAccount from its key and used by populateModel as the target of the
     * balancing transaction.
     */
    protected Account balancingAccount;
    /**
     * Amount as typed; commas are removed before parsing.
     */
    protected String trxAmount;
    /**
     * Currency code, compared case-insensitively with the accounts' currency codes.
     */
    protected String trxCurrency;
    /**
     * Overwritten by validateTimePeriod with the key of the period it resolves.
     */
    private Long timePeriodKey;
    /**
     * Filled by getTimePeriods; validateTimePeriod looks keys up in it only when it is non-empty.
     */
    private Collection<TimePeriod> timePeriods;

    //Currency Exchanger
    private CurrencyExchange exchanger = null;

    
    /**
     * Binds the form to AccountTrx and marks "account" as a lazy member when browsing.
     */
    public AccountTrxVB() {
        super("biz.raldanix.account.AccountTrx");
        setLazyMembersForBrowse(new String[]{"account"});
        restrictDisplay();
    }

    /**
     * Unlike the default constructor, sets no lazy browse members.
     */
    public AccountTrxVB(String element) {
        super(element);
        restrictDisplay();
    }

    // only show transactions from the last month
    private void restrictDisplay() {
        // Calendar.add clamps the day, so run on 31 March the cutoff is the last day of February
        // at the current time of day.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        Date compareDate = cal.getTime();
        String[] types = {"date"};
        Object[] params = new Object[]{compareDate};               
    	// The "?" in the where clause binds to values[0], typed by types[0], so both arrays must
    	// stay parallel.
    	Map m = new HashMap();
        m.put("where", " WHERE BEAN.trxDate>=? ");
        m.put("types", types);
        m.put("values", params);
        setSelectWhereParams(m);       
    }

	/* (non-Javadoc)
	 * @see biz.raldanix.web.forms.Viewbean#getSecurityMap()
	 */
	@Override
	public Map<String, String> getSecurityMap() {
        // Maps each of the five operations to its permission key; a new map is built on every
        // call.
        Map m = new HashMap();
        m.put("create", "security.accountTrx.create");
        m.put("read", "security.accountTrx.read");
        m.put("update", "security.accountTrx.update");
        m.put("delete", "security.accountTrx.delete");
        m.put("incinerate", "security.accountTrx.incinerate");
        return m;
    }

    public void setBean(AccountTrx bean) {
        setDatabean(bean);
    }
    public AccountTrx getBean() {
        return (AccountTrx) getDatabean();
    }
    @Override
    public String getBeanDescription() {
    	// Without an account, no description is given and null is returned.
    	if(getBean()!=null && getBean().getAccount()!=null)
    		return getBean().toString();
    	else
    		return null;
    }

/*******************************************************************************
 * Getters &amp; Setters
 ******************************************************************************/
    public void setTrxAmount(String trxAmount) {
        this.trxAmount = trxAmount;
    }
    public String getTrxAmount() {
        return trxAmount;
    }
    /**
     * "1,234.50" becomes "1234.50" and parses to 1234.5; a comma is always dropped, so "12,5"
     * parses as 125.0.
     */
    public double getTrxAmountAsDouble() throws Exception {
        try {
        	return Double.parseDouble(trxAmount.replaceAll(",",""));
        } catch (NumberFormatException e) {
            // Parse failures and a null amount are both rethrown as a checked Exception;
            // populateModel lets it propagate and validateAccount catches it.
            logger.error("Error converting the trxAmount", e);
            throw new Exception("Error converting the trxAmount", e);
		} catch (NullPointerException e1) {
            logger.error("trxAmount is null", e1);
			throw new Exception("trxAmount is null", e1);
		}
    }

    public void setTrxCurrency(String trxCurrency) {
        this.trxCurrency = trxCurrency;
    }
    public String getTrxCurrency() {
        return trxCurrency;
    }

	/**
	 * @param timePeriodKey the timePeriodKey to set
	 */
	public void setTimePeriodKey(Long timePeriodKey) {
		this.timePeriodKey = timePeriodKey;
	}

	/**
	 * @return the timePeriodKey
	 */
	public Long getTimePeriodKey() {
		return timePeriodKey;
	}

/*******************************************************************************
 * Search
 ******************************************************************************/

    @Override
    public String getSearchSelectClause() {
        // DISTINCT keeps joined search criteria from returning the same transaction twice.
        return "SELECT DISTINCT BEAN FROM biz.raldanix.account.AccountTrx " +
               "BEAN ";
    }
    
    @Override
    public List getSearchFields() {
        // Each value pairs a BEAN property path with a type tag in brackets; for example
        // "BEAN.trxAmount.amount[double]" searches the amount inside the Money value as a double.
        loadResources();
        Locale locale = getLocale();
        List fields = new java.util.ArrayList();
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.accounttrx.field.paymentRef"), "BEAN.paymentRef[string]"));
        fields.add(new LabelValueBean("", ""));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.accounttrx.field.account"), "BEAN.account.description[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.account.field.number"), "BEAN.account.number[string]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.accounttrx.field.trxdate"), "BEAN.trxDate[date]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.accounttrx.field.trxcode"), "BEAN.trxCode[integer]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.accounttrx.field.trxAmount"), "BEAN.trxAmount.amount[double]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.accounttrx.field.deposit"),"BEAN.deposit[boolean]"));
		// This label is a fixed string rather than a resource key, so it is not localised.
		fields.add(new LabelValueBean("Type de Compte (Bank ou GL)","#BEAN.parentType.code[biz.raldanix.web.forms.AccountTrxParentTypeCompositeField]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "text.refno"), "BEAN.key[long]"));
        fields.add(new LabelValueBean("", ""));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "text.notes"), "BEAN.note[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdDate"), "BEAN.createdDate[date]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdBy"), "BEAN.createdBy[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedDate"), "BEAN.datestamp[date]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]"));
        return fields;
    }


/*******************************************************************************
 * Field List Methods - (alphabetical order)
 ******************************************************************************/

    /**
     * mapping getAllAccounts field; bank accounts are left out
     *
     * @return Collection
     */
    public Collection getAllAccounts() {
    	// Queries all Account objects, caches them in allAccounts, and returns label/key pairs for
    	// the non-bank ones only; a null or empty result gives an empty list.
    	List accounts = new ArrayList();
        logger.debug("getAllAccounts(): getting all existing accounts");
        DAOProxy dao = getDAO();
        // The DAO is retyped before each query here and in the other methods, so its class holds
        // only until the next setJbClass.
        dao.setJbClass(Account.class);
        this.allAccounts = dao.getObjects();
    	if(allAccounts!=null && !allAccounts.isEmpty()){
            Iterator iterator = allAccounts.iterator();
            while (iterator.hasNext()) {
                Account account = (Account) iterator.next();
                if(!(account instanceof BankAccount))
                    accounts.add(new LabelValueBean(account.toString(), account.getKey().toString()));
            }
    	}

        // Sorted with LabelValueBeanComparator.
        Collections.sort( accounts, new LabelValueBeanComparator() );
        return accounts;
    }

    /**
     * mapping getAccounts field
     *
     * @return Collection
     */
    public Collection getAccounts() {
        // Makes accounts and allAccounts refer to the same collection; the returned list still
        // excludes bank accounts.
        Collection collection = getAllAccounts();
        logger.debug("getAccounts(): getting all existing accounts");
        this.accounts = allAccounts;
        return collection;
    }

    /**
     * mapping getTrxCodes field
     *
     * @return Collection
     */
    public List<LabelValueBean> getTrxCodes() {
        // Only manual, adjustment and transfer are offered, although populateTrxCode also accepts
        // TRX_CODE_FRAIS_BANQUAIRE and TRX_CODE_PHYSICAL_DEPOSIT.
        Locale locale = getLocale();
        loadResources();
        List trxCodes = new ArrayList();
        trxCodes.add(new LabelValueBean(i18n.getMessage(locale,
                "form.accounttrx.trxcode.manual"),
                String.valueOf(AccountTrx.TRX_CODE_MANUAL)));
        trxCodes.add(new LabelValueBean(i18n.getMessage(locale,
                "form.accounttrx.trxcode.adjustment"),
                String.valueOf(AccountTrx.TRX_CODE_ADJUSTMENT)));
        trxCodes.add(new LabelValueBean(i18n.getMessage(locale,
                "form.accounttrx.trxcode.transfer"),
                String.valueOf(AccountTrx.TRX_CODE_TRANSFER)));
        return trxCodes;
    }

    /**
     * mapping getTimePeriods field
     *
     * @return Collection
     */
    public Collection getTimePeriods() {
    	Collection periods = new ArrayList();
        logger.debug("getting all open time periods" );
        DAOProxy dao = getDAO();
        dao.setJbClass(TimePeriod.class);
        //only active, unclosed and activated
        String query = "SELECT DISTINCT BEAN FROM biz.raldanix.account.TimePeriod BEAN ";
        // Active, non-deleted periods; the three flags below are bound as not closed, activated,
        // and not partially deactivated.
        query += " WHERE BEAN.active=true AND BEAN.deleted=false";
        query += " AND BEAN.closedFlag=?";
        query += " AND BEAN.activatedFlag=?";
        query += " AND BEAN.partiallyDeactivatedFlag=?";
        String[] types = new String[]{"boolean", "boolean", "boolean"};
        // The values are in the same order as the three "?" placeholders: FALSE, TRUE, FALSE.
        this.timePeriods = dao.getObjects(query, new Object[]{Boolean.FALSE, Boolean.TRUE, Boolean.FALSE}, types);
        // A saved transaction whose period is no longer open still gets that period listed, so its
        // current value can be shown. It cannot appear twice, because the query returns only open
        // periods. getBean() must be non-null here.
        if(getBean().isPersistent() && getBean().getTimePeriod()!=null && (getBean().getTimePeriod().isClosed() || !getBean().getTimePeriod().isActivated() || getBean().getTimePeriod().isPartiallyDeactivated())){
        	// The DAO may return null, so a list is created before adding.
        	if(this.timePeriods==null) timePeriods = new ArrayList();
        	this.timePeriods.add(getBean().getTimePeriod());
        }

    	if(this.timePeriods!=null){
    		Iterator iterator = this.timePeriods.iterator();
    		while (iterator.hasNext()) {
    			TimePeriod aRow = (TimePeriod) iterator.next();
   				periods.add(new LabelValueBean(aRow.toString(), aRow.getKey().toString()));
    		}
    	}

        // The cast holds because periods is always an ArrayList.
        Collections.sort( (List) periods, new LabelValueBeanComparator() );
        return periods;
    }

/*******************************************************************************
 * Override Viewbean Methods
 ******************************************************************************/

    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);
        selectedAccount = null;
        balancingAccount = null;
        trxAmount = null;
        trxCurrency = null;        
        this.timePeriodKey = null;
        // The three mapped properties are blanked to empty strings rather than removed, so later
        // toString calls on them do not meet null.
        setProperty("account", "");
        setProperty("balancingAccount", "");
        setProperty("trx", "");
    }

    /**
     * Copies the supplied DataBean's values into this form.
     */
    @Override
    public void populateView(Databean d, HttpServletRequest request) throws Exception {
        // The balancing account is blanked after copying, so editing an existing transaction
        // always asks for it again; validate requires it.
        super.populateView(d, request);
        setProperty("balancingAccount", "");
    }

    /**
     * This method can be overridden by subclasses which need extra
     * field population behaviour.
     */    
    protected void updateAccounts(AccountTrx trx, Account account) throws Exception {
        // A null account leaves the transaction untouched; otherwise the parent type is taken from
        // the account's key type.
        logger.debug(">updateAccounts(): begin.");
        if ((account != null)) {
            //UPDATE THE ACCOUNT REFERENCE
            trx.setAccount(account);
            trx.setParentType(account.getKeyType());
        }
        logger.debug(">updateAccounts(): end.");
    }

	/**
     * Copies the values from this form into the supplied DataBean.
     * This method SHOULD be overridden by subclasses which need extra
     * field population behaviour.
     *
     */
    @Override
    public void populateModel(HttpServletRequest request, ActionMessages errors) throws Exception {

		AccountTrx trx = (AccountTrx)getDatabean();
			
	    	// Both a blank date and an unparseable one fall back to now.
	    	if(isBlank((String)getProperty("trxDate"))){
	    		trx.setTrxDate(Calendar.getInstance().getTime());
	    	}else{
	    		Date d = ConvertUtils.toDate(getProperty("trxDate").toString()); 
	    		if(d!=null)
	    			trx.setTrxDate(d);
	    		else
	    			trx.setTrxDate(Calendar.getInstance().getTime());
	    	}
    
    		populateTrxCode(trx, getProperty("trxCode"));
    		
    		// Parses the amount again; a missing or bad amount throws here, before anything else
    		// is set.
    		trx.setTrxAmount(Money.getInstance(getTrxAmountAsDouble(), trxCurrency));
    		    		
    		String trxType = getProperty("trx").toString();
    		// Deposit rule: a debit is a non-deposit and a credit is a deposit, each flipped when
    		// the selected account is a debitor; for example, a debit on a debitor account gives
    		// deposit true.
    		if(!isBlank(trxType)){
        		trx.setTrx(trxType);
    			if(AccountTrx.DEBIT.equals(trxType)){
                    trx.setTrx(AccountTrx.DEBIT);
        			//Debit set to false
        			trx.setDeposit(false);
        			if(selectedAccount.isDebitor())
        				trx.setDeposit(true);
    			} else if(AccountTrx.CREDIT.equals(trxType)){
        			trx.setTrx(AccountTrx.CREDIT);
        			//Credit set to true
        			trx.setDeposit(true);
        			if(selectedAccount.isDebitor())
        				trx.setDeposit(false);        			
        		}else{
        			//debit or credit needs to be set
        			throw new Exception("Is the transaction a Debit or credit?");
        		}
    		}else if(isBlank(trxType)){
        		//debit or credit needs to be set
    			throw new Exception("Is the transaction a Debit or credit?");
        	}
    		
    		// Note and payment reference are stripped of blanks before being stored on the main
    		// transaction, then copied to the balancing one.
    		trx.setNote(stripBlanks((String) getProperty("note")));
    		trx.setPaymentRef(stripBlanks((String) getProperty("paymentRef")));
    		
    		// Attaches the main transaction to the account loaded during validation.
    		updateAccounts(trx, selectedAccount);

    		logger.debug(">populateModel(): Creating balancing account");
            // The balancing transaction is new and starts with the main transaction's note.
            AccountTrx balTrx = new AccountTrx();
            balTrx.setAccount(balancingAccount);
            balTrx.setNote(trx.getNote());

            // The balancing amount starts from a replica of the main amount and is replaced by the
            // exchanged value when currencies differ.
            Money us = trx.getTrxAmount().replica();

            //Check the currencies:
            if(!isBlank(balancingAccount.getCurrencyCode()) && !trxCurrency.equalsIgnoreCase(balancingAccount.getCurrencyCode())){
            	// This branch uses exchanger, which loadAndValidateAccount sets only when the
            	// balancing account has a currency different from the transaction currency.
            	StringBuilder snote = new StringBuilder(128);
            	snote.append("Echange: ");
            	snote.append(exchanger.toString());
            	snote.append(" De:");
            	snote.append(us.toString());
            	snote.append(" A:");
            	// The amount is exchanged only after "De:" has been appended, so the note records
            	// the original amount followed by the converted one.
            	us = exchanger.exchange(us);
            	snote.append(us.toString());
				balTrx.appendNote(snote.toString());
				logger.debug(">populateModel(): Exchanged the amount for the balancing account: " + snote.toString());
            }
            
            // invert Debit/credit transaction for the balancing account
            if(trx.isCredit()){
            	// The side is inverted: a credit on the main account becomes a debit on the
            	// balancing account, and vice versa.
            	balTrx.debit(us);
            }else{
            	balTrx.credit(us);
            }
            // The deposit flag is inverted the same way.
            balTrx.setDeposit(!trx.isDeposit());
            
            balTrx.setTimePeriod(trx.getTimePeriod());

            //Transaction code also needs to be included in the balancing transaction
            balTrx.setTrxCode(trx.getTrxCode());

            //Date needs to match in the balancing transaction
            balTrx.setTrxDate(trx.getTrxDate());

            //the payment Ref also needs to inserted in the balancing transaction
            balTrx.setPaymentRef(trx.getPaymentRef());
            
            // Sets the balancing account and its parent type, in the same way as for the main
            // transaction.
            updateAccounts(balTrx, balancingAccount);
            
    		//create companion task manager
    		logger.debug(">populateModel(): Creating companion task");
    		// The balancing transaction is not saved here; it is registered as a create task in a
    		// CompanionTaskManager attached to the main transaction.
    		CompanionTaskManager ctm = new CompanionTaskManager();
    		ctm.insertCreateTask(balTrx);
    		trx.setCompanionTaskManager(ctm);
    		
            logger.debug(">populateModel(): AccountTrx bean populated");
    }
    
    /**
     * A blank date means now; otherwise ConvertUtils.toDate's result is returned as is, without
     * the fallback to now that populateModel applies.
     */
    private Date parseDate(){
    	Date date = null;
    	if(isBlank((String)getProperty("trxDate"))){
    		date = Calendar.getInstance().getTime();
    	}else{
    		date = ConvertUtils.toDate(getProperty("trxDate").toString()); 
    	}
    	return date;
    }

    /**
     * Compares the value case-insensitively with the string form of each of the five code
     * constants; a blank or unmatched value leaves trxCode unchanged.
     */
    private static void populateTrxCode(AccountTrx trx, Object v) {
            // populate the account trx type 
        if (!isBlank((String)v)) {
        	String value = v.toString();
            if (value.equalsIgnoreCase(String.valueOf(AccountTrx.TRX_CODE_MANUAL))) {
                trx.setTrxCode(AccountTrx.TRX_CODE_MANUAL);
            } else if (value.equalsIgnoreCase(String.valueOf(AccountTrx.TRX_CODE_TRANSFER))) {
                trx.setTrxCode(AccountTrx.TRX_CODE_TRANSFER);
            } else if (value.equalsIgnoreCase(String.valueOf(AccountTrx.TRX_CODE_FRAIS_BANQUAIRE))) {
                trx.setTrxCode(AccountTrx.TRX_CODE_FRAIS_BANQUAIRE);
            } else if (value.equalsIgnoreCase(String.valueOf(AccountTrx.TRX_CODE_ADJUSTMENT))) {
                trx.setTrxCode(AccountTrx.TRX_CODE_ADJUSTMENT);
            } else if (value.equalsIgnoreCase(String.valueOf(AccountTrx.TRX_CODE_PHYSICAL_DEPOSIT))) {
                trx.setTrxCode(AccountTrx.TRX_CODE_PHYSICAL_DEPOSIT);
            }
        }
    }


	/* (non-Javadoc)
	 * @see org.apache.struts.validator.ValidatorForm#validate(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        // Order of checks: the time period first (it also sets the bean's period), then side,
        // amount, currency, code, account keys and date; accounts are loaded only if all of these
        // passed.
        ActionErrors errors = new ActionErrors();
		ValidatorHelper helper = ValidatorHelper.getInstance(this, errors);
		//TimePeriod
		validateTimePeriod(errors);
		
		logger.debug("validate: 2");
		// After lower-casing, "d" plus one or two characters plus "bit" matches, so "DEBIT" and
		// "débit" are both rewritten to AccountTrx.DEBIT; the credit pattern works the same way.
		String trx = helper.validate("trx", ValidatorHelper.REQUIRED);
    	if(!isBlank(trx)){
    		if(trx.toLowerCase().matches("^d.{1,2}bit$")){
    			setProperty("trx", AccountTrx.DEBIT);
    			trx = AccountTrx.DEBIT;
    		}else if(trx.toLowerCase().matches("^cr.{1,2}dit$")){
    			// The canonical value is written back to the property so populateModel's equality
    			// checks see it.
    			setProperty("trx", AccountTrx.CREDIT);
    			trx = AccountTrx.CREDIT;
    		}else{
    			logger.debug("validate: trx is not debit or credit : " + trx);
    			errors.add("property(trx)", new ActionMessage("error.required"));
    		}
    	}

    	// Amount and currency are passed as "name:value" strings, for example "trxAmount:1200",
    	// while mapped-property mode is off; the mode is turned back on for the properties that
    	// follow.
    	helper.setMappedProperty(false);
		helper.validateAmountPositive("trxAmount".concat(":").concat(trxAmount), ValidatorHelper.REQUIRED);
		// The returned Currency is handed to account loading, which treats null as no currency.
		Currency c = helper.validateCurrency("trxCurrency".concat(":").concat(trxCurrency), ValidatorHelper.REQUIRED);
    	helper.setMappedProperty(true);
    	
		helper.validate("trxCode", ValidatorHelper.REQUIRED);
		Long account = null;

		logger.debug("validating: account");
		// Both account keys must be positive longs.
		account = helper.validateLongPositive("account", ValidatorHelper.REQUIRED);

		Long balancingAccount = null;
		balancingAccount = helper.validateLongPositive("balancingAccount", ValidatorHelper.REQUIRED);

		logger.debug("validate: date");
		// A blank date counts as now and so is never in the future.
		if(ConvertUtils.isDateFuture(parseDate())){
			errors.add("property(trxDate)", new ActionMessage("error.date.future", getProperty("trxDate")));
		}
		
		// Accounts are loaded only when no error was found so far and both keys parsed.
		if(errors.isEmpty() && account!=null){
			if(balancingAccount!=null){
				loadAndValidateAccount(errors, request, account, balancingAccount, trx, c);
			}
		}
		
		return errors;
    }
    
    
    /**
     * Uses the chosen key when the period list is loaded; otherwise the named query
     * "get_current_time_period", with now bound twice, supplies the period and the first result is
     * taken.
     */
    private void validateTimePeriod(ActionMessages errors){
    	//the time period to use
    	TimePeriod period = null;
    	// A key given while the period list is empty is ignored in favour of the current period.
    	if(timePeriodKey!=null && timePeriodKey>0 && timePeriods!=null && !timePeriods.isEmpty()){
    		period = (TimePeriod) Utils.retrieveDatabean(timePeriods, timePeriodKey);
    	}else{
            DAOProxy dao = getDAO();
            dao.setJbClass(TimePeriod.class);
            Date compareDate = Calendar.getInstance().getTime();
            Object[] values = new Object[] { compareDate, compareDate };
            String[] typesName = new String[] { "date", "date" };
            Collection c = dao.getObjects("get_current_time_period", values, typesName);
            if(c!=null && !c.isEmpty()){
            	Object[] timePeriods = c.toArray();
            	period = (TimePeriod) timePeriods[0];    	                                
            }
    	}
    	// The resolved period is written to the bean and to timePeriodKey even when it is later
    	// rejected. Closed, not activated and partially deactivated are each reported separately.
    	if(period!=null){
            getBean().setTimePeriod(period);
            timePeriodKey = period.getKey();
    		if(!period.isActivated()){
    			logger.debug("validate: timePeriod.notActivated");
    			errors.add("formError", new ActionMessage("error.timePeriod.notActivated"));
    		}
	        if(period.isClosed()){
	        	logger.debug("validate: timePeriod.closed");
	        	errors.add("formError", new ActionMessage("error.timePeriod.closed"));
	        }
	        if(period.isPartiallyDeactivated()){
	        	logger.debug("validate: timePeriod.partiallyDeactivated");
	        	errors.add("formError", new ActionMessage("error.timePeriod.partiallyDeactivated"));
	        }
    	}else{
    		// No period found: the key field is flagged as required.
    		errors.add("timePeriodKey" , new ActionMessage("error.required"));    		
    	}
    }

	/**
	 * The cached lists are used only to choose the DAO class; a key missing from them leaves a
	 * null, which falls through to Account.class. The accounts are then loaded fresh by key.
	 */
	protected void loadAndValidateAccount(ActionMessages errors, HttpServletRequest request, Long account, Long balancingAccount, String trx, Currency c) {
        Account a = (Account) Utils.retrieveDatabean(accounts, account);
        DAOProxy dao = getDAO();
        if(a instanceof BankAccount)
            dao.setJbClass(BankAccount.class);
        else if(a instanceof GLAccount)
            dao.setJbClass(GLAccount.class);
        else
            dao.setJbClass(Account.class);
        logger.debug("loading account from key=" + account);
        this.selectedAccount = (Account) dao.load(account);

        // Let A be "asset or bank" and D be "debit". Exactly one of the two ifs below holds, so
        // deposit ends up as A == D; for example, debiting an asset gives true and crediting a
        // bank account gives false.
        Boolean deposit = !trx.equalsIgnoreCase(AccountTrx.DEBIT);
        if((selectedAccount.isTypeAsset() || selectedAccount.isTypeBank())==(trx.equalsIgnoreCase(AccountTrx.DEBIT))){
        	deposit = true;
        }
        if((selectedAccount.isTypeAsset() || selectedAccount.isTypeBank())==(!trx.equalsIgnoreCase(AccountTrx.DEBIT))){
        	deposit= false;
        }
        
        //Balancing load balancing account
        a = (Account) Utils.retrieveDatabean(allAccounts, balancingAccount);
        // The balancing account is looked up in allAccounts, which is the same collection as
        // accounts.
        if(a instanceof BankAccount)
            dao.setJbClass(BankAccount.class);
        else if(a instanceof GLAccount)
            dao.setJbClass(GLAccount.class);
        else
            dao.setJbClass(Account.class);
        logger.debug("loading balancing account from key=" + balancingAccount);
        this.balancingAccount = (Account) dao.load(balancingAccount);

        // An account with a currency code accepts only that exact currency; accounts without a
        // code accept any.
        if(!isBlank(selectedAccount.getCurrencyCode())){
        	if(c==null || !c.equals(selectedAccount.getCurrency()))
        		errors.add("trxCurrency",new ActionMessage("error.currency.notMatching"));
        } 
        // A balancing account in another currency needs an exchange rate for the transaction date;
        // the exchanger is kept for validateAccount and populateModel. The message below is
        // literal text, not a resource key.
        if(!isBlank(this.balancingAccount.getCurrencyCode())){
        	if(c==null)
        		errors.add("trxCurrency",new ActionMessage("error.required"));
        	else if(!c.equals(this.balancingAccount.getCurrency())){
        		Date d = parseDate();
        		this.exchanger = CurrencyExchangeVB.getExchange(d);
            	if(this.exchanger==null){
    	    		errors.add("formError", new ActionMessage(
    	    				"An exchange rate could not be loaded for " 
    	    				+ ConvertUtils.toEscape(d), false));
            	}
        	}
        }
        
        // Role checks run only after the currency checks pass; the balancing account is checked
        // with the opposite deposit flag.
        if(errors.isEmpty())
        	validateAccount(this.selectedAccount, deposit, errors, request);
        if(errors.isEmpty()){
        	//the balancing account is tested the other way round
        	if(deposit.booleanValue())
        		validateAccount(this.balancingAccount, Boolean.FALSE, errors, request);
        	else
        		validateAccount(this.balancingAccount, Boolean.TRUE, errors, request);
        }
        
	}

    /**
     * A non-deposit checks expense roles and then the per-transaction limit; a deposit checks
     * deposit roles only.
     */
    protected void validateAccount(Account acc, Boolean deposit, ActionMessages errors, HttpServletRequest request) {
        logger.debug("validateSelectedAccount: account no. " + acc.getNumber());
        if(deposit.equals(Boolean.FALSE)){   // account is being debited so must have body in roles
            logger.debug("validating: account's expense roles");

    		List expRoles = null;
            // A blank value or the literal "''" means no role list is set.
            if(!isBlank(acc.getExpenseRoles()) && !"''".equals(acc.getExpenseRoles()))
            	expRoles = ConvertUtils.split(acc.getExpenseRoles());

            // With no role list, only users in role "omni" pass; with a list, "omni" or any listed
            // role passes.
            if(expRoles==null && !request.isUserInRole("omni")) {
    				errors.add("formError",
    						new ActionMessage("error.isman.account.noExpenseRoles"));
            } else if(expRoles!=null && !request.isUserInRole("omni") &&
                    !isInAnyRole(request, expRoles)) {
					errors.add("formError", new ActionMessage("error.isman.insufficientRights",
							request.getRemoteUser()));
            }else{
                //CHECK LIMIT AMOUNT PER TRANSACTION
                double amount = 0.0D;
                try {
					amount = getTrxAmountAsDouble();
					if(!isBlank(acc.getCurrencyCode()) && !trxCurrency.equalsIgnoreCase(acc.getCurrencyCode())){
						// The amount is converted into the account's currency before being
						// compared with its limit.
						amount = this.exchanger.exchange(Money.getInstance(amount, trxCurrency)).getAmount();
					}
                } catch (Exception e) {
                    logger.error("Errors found:", e);
                    errors.add("formError",
                        new ActionMessage(
                        "[FR]The amount could not be formated or converted", false));
                }
                // A limit of zero or less means none. With a limit of 500, an amount of 600 is
                // rejected; if parsing failed, the amount stays 0, but an error was already added.
                if (acc.getLimitAmount() > 0.0D &&
                    amount > acc.getLimitAmount()) {
                    errors.add("trxAmount",
                        new ActionMessage(
                            "message.error.netAmount.higherThanAccount",
                            acc.getNumber(), acc.getLimit().getText()));
                }
            }
        }else{   // Account is being credited, account body out roles should not cause problem
            logger.debug("validating: account deposit roles");
            List depRoles = null;
            // Same role rules as for expenses, applied to the deposit roles, with no amount limit.
            if(!isBlank(acc.getDepositRoles()) && !"''".equals(acc.getDepositRoles()))
            	depRoles = ConvertUtils.split(acc.getDepositRoles());
            
            if(depRoles==null && !request.isUserInRole("omni")) {
                errors.add("formError", new ActionMessage("error.isman.account.noDepositRoles"));
                logger.debug("validating: noDepositRoles");
            } else if(depRoles!=null && !request.isUserInRole("omni") &&
                    !isInAnyRole(request, depRoles)) {
				errors.add("formError", new ActionMessage("error.isman.insufficientRights", request.getRemoteUser()));
				logger.debug("validating: insufficientRights");
            }else{
            	logger.debug("validating: OK");
            }
        }
        logger.debug("validateSelectedAccount: end");
    }
    
    protected static boolean isInAnyRole( HttpServletRequest request, List roles )
    {
        // A null request or role list, or an empty list, gives false; the loop stops at the first
        // matching role, and each element is cast to String.
        if ( request == null || roles == null )
        {
            return false;
        }
        boolean inRole = false;
        Iterator iterator = roles.iterator();
        String role;
        while ( iterator.hasNext() )
        {
            role = (String) iterator.next();
            if ( request.isUserInRole(role) )
            {
                inRole = true;
                break;
            }
        }
        return inRole;
    }
    
}
