/*
 * Backs the Struts form for creating, editing and searching bank accounts by wrapping a
 * BankAccount databean and copying its data to and from form properties. populateView fills the
 * form from the account before display, validate checks the submitted values, and populateModel
 * writes them back into the account and records an audit trail entry. The fields signerKeys,
 * bankNameKey, exproles, deproles and selectedSigners hold the values that need conversion; reset
 * clears them, so reset must run before populateView or validate use them. The lookup methods feed
 * drop-down lists by switching one shared DAOProxy to the entity class they need, and only
 * getBankAccounts puts the previous class back.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.AccountDocument;
import biz.raldanix.account.BankAccount;
import biz.raldanix.base.Bank;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Employee;
import biz.raldanix.base.access.Role;
import biz.raldanix.dao.DAOProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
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
 * Plain text fields live in the base class property store through setProperty and getProperty,
 * while the typed fields below hold keys and role arrays that need conversion between the form and
 * the model.
 */
public class BankAccountVB extends Viewbean {
    protected static Log logger = LogFactory.getLog(BankAccountVB.class);

    /**
     * Key of the chosen Bank; validate requires it, and populateModel reloads the Bank only when
     * this key differs from the account's current bank.
     */
    private Long bankNameKey;

    /**
     * Keys of the Employee signers; reset makes this five null slots, and populateView resizes it
     * to the account's actual signer count.
     */
    private Long[] signerKeys;
    
    /**
     * Expense role names, split from the account's comma-separated string in populateView and
     * joined back in populateModel.
     */
    private String[] exproles;
    
    /**
     * Deposit role names, handled the same way as exproles.
     */
    private String[] deproles;

    /**
     * Display text of signer identification numbers joined by ", "; populateView appends to any
     * existing value, so it depends on reset having cleared it first.
     */
    private String selectedSigners;

    /*!
     *  constructor
     */
    public BankAccountVB() {
        // The class name tells the base class which databean type this view wraps.
        super("biz.raldanix.account.BankAccount");

        // auditTrails is passed as a lazy member to the base class; populateModel adds to that
        // trail through insertAuditTrail.
        setLazyMembers(new String[] {
                "auditTrails",
        });
    }

    /*! declares the vertical role groups for this object required for RBAC */
    public Map<String, String> getSecurityMap() {
        // Maps each action name to the resource key for the role group that guards it.
        Map<String, String> map = new HashMap<String, String>();

        map.put("create",    "security.bankAccount.create");

        map.put("read",      "security.bankAccount.read");

        map.put("update",    "security.bankAccount.update");

        map.put("delete",    "security.bankAccount.delete");

        map.put("incinerate", "security.bankAccount.incinerate");

        return map;
    }

    public void setBean(BankAccount datum) {
        setDatabean(datum);
    }

    public BankAccount getBean() {
        return (BankAccount) getDatabean();
    }

    /**
     *  returns account number
     */
    public String getBeanDescription() {
        // Returns null when no databean is set, so callers need not check getBean first.
        return (this.getBean() == null) ? null : this.getBean().getNumber();
    }

    /*!
     *  Name Key
     */
    public void setBankNameKey(Long key) {
        this.bankNameKey = key;
    }

    public Long getBankNameKey() {
        return bankNameKey;
    }

    /*!
     *  authorized signators
     */
    public void setSignerKeys(Long[] bpKeys) {
        this.signerKeys = bpKeys;
    }

    public Long[] getSignerKeys() {
        return signerKeys;
    }
    
    public void setExpenseRoles(String[] roles) {
    	this.exproles = roles;
    }

    public String[] getExpenseRoles() {
    	return exproles;
    }
    
    public void setDepositRoles(String[] roles) {
    	this.deproles = roles;
    }

    public String[] getDepositRoles() {
    	return deproles;
    }
    
    public void setSelectedSigners(String signers) {
        this.selectedSigners = signers;
    }

    public String getSelectedSigners() {
        return selectedSigners;
    }

    public String getSearchSelectClause() {
        // DISTINCT keeps each account once when the search criteria join to related rows such as
        // the bank.
        return "SELECT DISTINCT BEAN FROM biz.raldanix.account.BankAccount BEAN ";
    }

    /**
     *  Populates the search-able field list with properties, title and a descriptor for entry criteria
     */
    public List<LabelValueBean> getSearchFields() {
        Locale locale = getLocale();
        // With no locale, labels fall back to French for France.
        if (locale == null) {
            locale = new Locale("fr", "FR");
        }

        List<LabelValueBean> list = new ArrayList<LabelValueBean>();

        // Must run before any i18n.getMessage call below, since it loads the message resources
        // used for the labels.
        this.loadResources();

        // Each value is a BEAN property path followed by a bracketed type tag such as
        // string-uppercase, double or date, which the search uses to interpret the entered
        // criteria.
        list.add(new LabelValueBean(i18n.getMessage(locale, "form.account.field.name"), "BEAN.description[string-uppercase]"));
        list.add(new LabelValueBean(i18n.getMessage(locale, "form.account.field.number"), "BEAN.number[string]"));
        list.add(new LabelValueBean(i18n.getMessage(locale, "form.account.field.currencyCode"), "BEAN.currencyCode[string-uppercase]"));

        list.add(new LabelValueBean(i18n.getMessage(locale, "form.bankaccount.field.bankName"), "BEAN.bank.name[string-uppercase]"));

        list.add(new LabelValueBean(i18n.getMessage(locale, "form.bankaccount.controlBalance"), "BEAN.controlBalance.value.amount[double]"));
        // The balance currency label is reused for all three balances; each currency entry sits
        // right after the amount it belongs to.
        list.add(new LabelValueBean(i18n.getMessage(locale, "form.account.field.balanceCurrency"), "BEAN.controlBalance.value.currencyCode[string-uppercase]"));

        list.add(new LabelValueBean(i18n.getMessage(locale, "form.bankaccount.ledgerBalance"), "BEAN.ledgerBalance.value.amount[double]"));
        list.add(new LabelValueBean(i18n.getMessage(locale, "form.account.field.balanceCurrency"), "BEAN.ledgerBalance.value.currencyCode[string-uppercase]"));

        list.add(new LabelValueBean(i18n.getMessage(locale, "form.bankaccount.reconciledBalance"), "BEAN.reconciledBalance.value.amount[double]"));
        list.add(new LabelValueBean(i18n.getMessage(locale, "form.account.field.balanceCurrency"), "BEAN.reconciledBalance.value.currencyCode[string-uppercase]"));

        list.add(new LabelValueBean(i18n.getMessage(locale, "form.account.field.limit"), "BEAN.limitAmount[double]"));

        list.add(new LabelValueBean(i18n.getMessage(locale, "text.notes"), "BEAN.note[string-uppercase]"));
        list.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdDate"), "BEAN.createdDate[date]"));
        list.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdBy"), "BEAN.createdBy[string-uppercase]"));
        list.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedDate"), "BEAN.datestamp[date]"));
        list.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]"));

        return list;
    }

    
    /*!
     *  returns list for authorized signators
     */
    public Collection<LabelValueBean> getSignersLabelValue() {
        Collection<LabelValueBean> signers = new ArrayList<LabelValueBean>();
        DAOProxy dao;

        logger.debug("getting all existing signers");

        dao = getDAO();
        // Switches the shared proxy to Employee; it stays set that way after this method returns.
        dao.setJbClass(Employee.class);

        // Only employees whose signer property equals "true" are listed.
        Collection<Employee> coll = dao.getObjectsWhere("signer", "true");
        if (coll != null) {
            for (Employee signer : coll) {
                String name = signer.getName();

                // A label becomes "Name [A12]" when an identification exists and stays "Name"
                // otherwise; the value is always the employee key as text.
                if (signer.getIdentification() != null) {
                    name += " [" + signer.getIdentification().toString() + "]";
                }
                signers.add(new LabelValueBean(name, signer.getKey().toString()));
            }
        }

        // The raw List cast works because signers was created as an ArrayList.
        Collections.sort((List) signers, new LabelValueBeanComparator());
        return signers;
    }

    
    /*!
     *  returns list of banks
     */
    public Collection<LabelValueBean> getBanks() {
        Collection<LabelValueBean> bankData = new ArrayList<LabelValueBean>();
        DAOProxy dao;

        logger.debug("getBanks(): getting all existing banks");

        dao = getDAO();
        // Leaves the shared proxy set to Bank after returning.
        dao.setJbClass(Bank.class);

        Collection<Bank> coll = dao.getObjects();
        logger.debug("getBanks(): 1");
        if (coll != null) {
            for (Bank bank : coll) {
                String name = bank.getName();

                // A label is formatted like the signer labels, "Name [id]", and the value is the
                // bank key that setBankNameKey later receives.
                if (bank.getIdentification() != null) {
                    name += " [" + bank.getIdentification().toString() + "]";
                }
                bankData.add(new LabelValueBean(name, bank.getKey().toString()));
            }
        }

        Collections.sort((List) bankData, new LabelValueBeanComparator());
        return bankData;
    }
    
    
    /*!
     *  returns list of G/L accounts that are pre-selected bank accounts
     */
    public Collection<LabelValueBean> getGLAccountsForBanks() {
    	// Delegates to GLAccountVB with this bean's DAO.
    	return GLAccountVB.getGLAccountsForBanks(this.getDAO());
    }
    
    
    /*!
     *  static version returns list of existing bank accounts
     */
    public static Collection<LabelValueBean> getBankAccounts(DAOProxy dao) {
        // Static so other views can build the same list with their own DAOProxy.
        Collection<LabelValueBean> bankAccountsData = new ArrayList<LabelValueBean>();
        logger.debug("getBankAccounts(): getting all existing bank accounts");
        // save and revert back to original class when done
        Class saveClass = dao.getJbClass();

        // This switch is undone at the end, so the caller's proxy class is unchanged.
        dao.setJbClass(BankAccount.class);

        // A named query returns the accounts; each label is the object's toString and each value
        // is its Databean key.
        Collection<? extends Object> coll = dao.getObjects("query_load_all_bankaccount_thin");
        if (coll != null) {
            for (Object account : coll) {
                bankAccountsData.add(
                        new LabelValueBean(account.toString(), (((Databean) account).getKey()).toString()));
            }
            // Sorting is skipped for an empty result.
            if (!bankAccountsData.isEmpty()) {
                Collections.sort((List) bankAccountsData, new LabelValueBeanComparator());
            }
        }
        dao.setJbClass(saveClass);

        return bankAccountsData;
    }


    /*!
     *  returns list of existing roles
     */
    public Collection<LabelValueBean> getRoles() {
        Collection<LabelValueBean> rolesData = new ArrayList<LabelValueBean>();
        DAOProxy dao;

        logger.debug("getting all existing banks");

        dao = getDAO();
        // The role read runs between enableAuthenticator and disableAuthenticator, so
        // authentication is active only for this query.
        dao.enableAuthenticator();
        dao.setJbClass(Role.class);

        Collection<Role> coll = dao.getObjects();
        dao.disableAuthenticator();

        if (coll != null) {
            for (Role role : coll) {
                // Label and value are both the role name, so the role arrays and the stored role
                // strings hold names, not keys.
                rolesData.add(new LabelValueBean(role.getName(), role.getName()));
            }
        }

        Collections.sort((List) rolesData, new LabelValueBeanComparator());
        return rolesData;
    }


    /**
     * Resets the locale, the selected signers, the bank key and the role arrays.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        this.resetLocale(request);
        selectedSigners = null;
        // Five empty signer slots for the form; validate skips null entries, and populateView
        // replaces the array when the account already has signers.
        signerKeys = new Long[5];
        bankNameKey = null;
        exproles = null;
        deproles = null;
    }


    /**
     * Populate the view bean from the model before it is displayed
     * A databean is given to this method and its properties are used to populate this viewbean
     * (this method gets called before displaying a form and has ActionForm.saved=false)
     *
     * @param datum   the database object to read from
     * @param request Servlet request
     */
    public void populateView(Databean datum, HttpServletRequest request) throws Exception {

        // update this bean's contained databean so it can update this bean's fields
        this.setDatabean(datum);

        // The datum must be a BankAccount, or this cast throws ClassCastException.
        BankAccount account = (BankAccount) this.getDatabean();

        this.setProperty("description", account.getDescription());
        this.setProperty("number", account.getNumber());
        this.setProperty("currencyCode", account.getCurrencyCode());

        this.setProperty("limitAmount", account.getLimitAmount());

        this.setProperty("note", account.getNote());

        // Existing check document settings are copied into the form properties.
        if (account.getCheckDocument() != null) {
        	this.setProperty("checkDocumentName", account.getCheckDocument().getName());
        	this.setProperty("checkDocumentPaymentRule", account.getCheckDocument().getPaymentRule());
        	this.setProperty("checkDocumentHandlerClass", account.getCheckDocument().getHandlerClass());

        	this.setProperty("checkDocumentMacroId", account.getCheckDocument().getMacroId());
        	this.setProperty("checkDocumentNextDocumentNumber", account.getCheckDocument().getNextDocumentNumber());
        }
        else {
        	// set defaults for new account
        	this.setProperty("checkDocumentName", "Chèque");
        	// A new account gets only a default document name; the other check document fields
        	// start empty.
        	this.setProperty("checkDocumentPaymentRule", null);
        	this.setProperty("checkDocumentHandlerClass", null);

        	this.setProperty("checkDocumentMacroId", null);
        	this.setProperty("checkDocumentNextDocumentNumber", null);
        }

        // With no bank, bankNameKey keeps the null set by reset, so validate will then report it
        // as required.
        if (account.getBank() != null) {
            this.setBankNameKey(account.getBank().getKey());
        }

        logger.debug("------: looking for signers");
        if (account.getSigners() != null && !account.getSigners().isEmpty()) {
            logger.debug("------: signers present");
            // The array is sized to the signers exactly; for example, two signers give a two-slot
            // array that replaces the five empty slots.
            signerKeys = new Long[account.getSigners().size()];

            int i = 0;
            for (Object obj : account.getSigners()) {
                logger.debug("------: iterating through signers");
                Employee signer = (Employee) obj;
                signerKeys[i] = signer.getKey();

                if (selectedSigners == null) {
                    // Each signer must have an identification here. For numbers A1 then B2 the
                    // text becomes "A1" and then "A1, B2".
                    selectedSigners = signer.getIdentification().getNumber();
                } else {
                    selectedSigners = new StringBuilder(254).append(selectedSigners).append(", ").append(signer.getIdentification().getNumber()).toString();
                }

                logger.debug("+++++: Bank account signers, setting key: " + signerKeys[i]);
                i++;
            }
        } else {
            logger.debug("+++++: Bank account signers EMPTY");
        }
        
        String exp = account.getExpenseRoles();
        if (!isBlank(exp)) {
        	// Splits on commas without trimming, so "R1,R2" gives [R1, R2]; a blank string leaves
        	// the array null, as reset left it.
        	exproles = exp.split("\\,");
		}

        String dep = account.getDepositRoles();
        if (!isBlank(dep)) {
        	deproles = dep.split("\\,");
        }
     }


    /**
     * Populate the model from the view bean before it is saved
     * A databean is given to this method to populate with its own properties from this viewbean's properties.
     * Dependent objects must be assembled here (this method gets called before
     * a save to DAO and has ActionForm.saved=true)
     *
     * @param request  Servlet request
     * @param messages Struts ActionMessages
     */
    public void populateModel(HttpServletRequest request, ActionMessages messages) throws Exception {
        DAOProxy dao = null;
        StringBuilder chgs = null;
 
        // Works on the databean set earlier, normally by populateView.
        BankAccount account = (BankAccount) this.getDatabean();

        // Collects one description per changed field; its length decides below whether an audit
        // entry is written.
        chgs = new StringBuilder(256);
		String description = this.stripBlanks((String) this.getProperty("description"));
        // logChanges must run before the setter, because it compares against the old value that
        // the setter overwrites.
        logChanges(description, account.getDescription(), /* i18n */ "Description", chgs);
        account.setDescription(description);

		String num = this.stripBlanks((String) this.getProperty("number"));
        logChanges(num, account.getNumber(), /* i18n */ "No", chgs);
        account.setNumber(num);

        // The account type is forced to "Banque" on every save.
        account.setAccountType("Banque");

		String currency = this.stripBlanks((String) this.getProperty("currencyCode"));
        logChanges(currency, account.getCurrencyCode(), /* i18n */ "Devise", chgs);
        // toUpperCase needs a non-null currency, which validate ensures by requiring currencyCode.
        account.setCurrencyCode(currency.toUpperCase());

        // A blank limit leaves the stored amount unchanged.
        if (!isBlank((String)this.getProperty("limitAmount"))) {
            try {
                double amt = Double.parseDouble(this.getProperty("limitAmount").toString());
                // Sets the limit only when it differs. For example, "1500.00" against a stored
                // 1500.0 compares equal, so nothing is set.
                if (Double.compare(amt, account.getLimitAmount()) != 0) {
					account.setLimitAmount(amt);
				}
            } catch (NumberFormatException e) {
                logger.error("Error converting the limit amount", e);
                // A malformed amount is logged and rethrown as a checked Exception that wraps the
                // parse error.
                throw new Exception("Error converting the limit amount", e);
            }
        }
        dao = this.getDAO();

        // The Bank is loaded only when no bank is linked yet or the chosen key differs; the same
        // key causes no reload.
        if (bankNameKey != null) {
            if ((account.getBank() == null)
                    || (account.getBank() != null && !bankNameKey.equals(account.getBank().getKey()))) {
                dao.setJbClass(Bank.class);
                account.setBank((Bank) dao.load(bankNameKey));
            }
        }
        dao.setJbClass(Employee.class);
        // Loads every key in signerKeys, which may include the empty slots left by reset.
        Collection<Employee> sign = dao.load(signerKeys);
        if (sign != null && !sign.isEmpty()) {
            for (Employee employee : sign) {
        		// Signers are only inserted here; this method removes none.
        		account.insertSigner(employee);
            }
        }
        
        // Joins the roles with commas, the reverse of the split in populateView. For example, [R1,
        // R2] becomes "R1,R2"; a null or empty array leaves the stored string as it was.
        if (exproles != null && exproles.length > 0) {
        	StringBuilder str = new StringBuilder(256);
        	for (String rol: exproles) {
				if (str.length() < 1) {
					str.append(rol);
				} else {
					str.append(',').append(rol);
				}
			}
        	account.setExpenseRoles(str.toString());
        }

        if (deproles != null && deproles.length > 0) {
        	StringBuilder str = new StringBuilder(256);
        	for (String rol: deproles) {
				if (str.length() < 1) {
					str.append(rol);
				} else {
					str.append(',').append(rol);
				}
			}
        	account.setDepositRoles(str.toString());
        }

        // Reuses the linked check document or starts a new one, so the same field updates below
        // apply to both.
        AccountDocument ad = account.getCheckDocument();
        if (ad==null) {
        	ad = new AccountDocument();
        }
		
		String checkDocumentName = this.stripBlanks((String) this.getProperty("checkDocumentName"));
        logChanges(checkDocumentName, ad.getName(), /* i18n */ "Check Document Name", chgs);
        ad.setName(checkDocumentName);

		String checkDocumentPaymentRule = this.stripBlanks((String) this.getProperty("checkDocumentPaymentRule"));
        logChanges(checkDocumentPaymentRule, ad.getPaymentRule(), /* i18n */ "Check Document Payment Rule", chgs);
        ad.setPaymentRule(checkDocumentPaymentRule);

		String checkDocumentHandlerClass = this.stripBlanks((String) this.getProperty("checkDocumentHandlerClass"));
        logChanges(checkDocumentHandlerClass, ad.getHandlerClass(), /* i18n */ "Check Document Handler Class", chgs);
        ad.setHandlerClass(checkDocumentHandlerClass);

		String checkDocumentMacroId = this.stripBlanks((String) this.getProperty("checkDocumentMacroId"));
        logChanges(checkDocumentMacroId, ad.getMacroId(), /* i18n */ "Check Document Macro ID", chgs);
        ad.setMacroId(checkDocumentMacroId);

        Long checkDocumentNextDocumentNumber = null;
		String checkDocumentNextDocumentNumberStr = this.stripBlanks((String) this.getProperty("checkDocumentNextDocumentNumber"));
        // A blank next number stays null, and that null is compared and stored as is.
        if (!isBlank(checkDocumentNextDocumentNumberStr)) {
            try {
            	checkDocumentNextDocumentNumber = Long.valueOf(checkDocumentNextDocumentNumberStr);
            } catch (NumberFormatException e) {
                logger.error("Error converting the next document number field", e);
                throw new Exception("Error converting the next document number field", e);
            }
        }
        // Compared as Long objects, so an unchanged number and a number cleared from null to null
        // are not counted as changes.
        logChanges(checkDocumentNextDocumentNumber, ad.getNextDocumentNumber(), /* i18n */ "Chéque suivant", chgs);
        ad.setNextDocumentNumber(checkDocumentNextDocumentNumber);

        // The document note is set without a change entry, so editing it alone never creates an
        // audit record.
        ad.setNote(this.stripBlanks((String) this.getProperty("checkDocumentNote")));
        
        // Only a new document needs to be attached; a persistent one is already linked and was
        // updated in place.
        if (!ad.isPersistent())
		{
	       	account.setCheckDocument(ad);
		}


        account.setNote(this.stripBlanks((String) this.getProperty("note")));

		// An audit entry under the remote user is written only when at least one change was
		// recorded.
		if (chgs.length() > 1) {
			account.insertAuditTrail(request.getRemoteUser(), /* i18n */ "audittrail.modified", chgs.toString());
		}

        logger.debug(">populateModel(): BankAccount bean populated");
    }
    
    
    private void logChanges(Object newValue, Object oldValue, String property, StringBuilder buf) {
    	// Passes the current account so ViewUtils can relate the change text to it.
    	ViewUtils.logChanges(this.getBean(), newValue, oldValue, property, buf);
    }


    /**
     * Validates the fields against directives and model rules
     */
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        ActionErrors errors = new ActionErrors();

        // The helper adds its messages straight into errors, next to the ones added by hand below.
        ValidatorHelper vh = ValidatorHelper.getInstance(this, errors);

        vh.validate("description", ValidatorHelper.REQUIRED);
        vh.validate("number", ValidatorHelper.REQUIRED);
        vh.validateCurrency("currencyCode", ValidatorHelper.REQUIRED);
        
        vh.validate("checkDocumentName", ValidatorHelper.REQUIRED);

        // A blank next number gets a required error, and the range check is skipped.
        if (isBlank((String)this.getProperty("checkDocumentNextDocumentNumber"))) {
            errors.add("property(checkDocumentNextDocumentNumber)",
	                new ActionMessage("error.required"));
        }
        else {
            try {
	            Long num = Long.valueOf(this.getProperty("checkDocumentNextDocumentNumber").toString());
	            // The accepted range is 0 to 9999990. For example, 12345678 or -1 give a length
	            // error.
	            if (num < 0 || num > 9999999-9) {
	                errors.add("property(checkDocumentNextDocumentNumber)",
				                new ActionMessage("error.field.length"));
	            }
            }
            catch (NumberFormatException e) {
	            // Text that Long.valueOf cannot parse, including values outside the Long range,
	            // gives a format error.
	            errors.add("property(checkDocumentNextDocumentNumber)",
		                new ActionMessage("error.number.integerFormat"));
            }
        }
        // Required for bank account
        if (this.getBankNameKey() == null) {
            // Each new account and each edit must name a bank.
            errors.add("bankNameKey",
                    new ActionMessage("error.required"));
        }
    
        // Check for duplicate signers and if at least 1 entered 
        boolean allSignersNull = true;
        // Only positive keys count. Each later slot holding the same key adds one duplicate
        // message per matching pair; for example, [3, null, 3] adds one.
        if (signerKeys != null) {
	        for (int i = 0; i < signerKeys.length; i++) {
	            if (signerKeys[i] != null && signerKeys[i] > 0) {
	                allSignersNull = false;
	                for (int j = 0; j < signerKeys.length; j++) {
	                    if (i < j) {
	                        if (signerKeys[i].equals(signerKeys[j])) {
	                            errors.add("signerKeys",
	                                    new ActionMessage("error.form.duplicate"));
	                        }
	                    }
	                }
	            } 
	        }
        }
        // At least one signer is required only for an account that is not yet persistent.
        if (allSignersNull && !getDatabean().isPersistent()) {
            errors.add("signerKeys",
                new ActionMessage("error.required"));
        }

        // Restrict limit amount to + values
        vh.setZeroAllowed(true);
        // Zero is allowed just before this check, so a limit of 0 passes.
        vh.validateAmountPositive("limitAmount", ValidatorHelper.REQUIRED);

        return errors;
    }
}
