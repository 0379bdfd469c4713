/*
 * Backs the Struts form for a GLBankAccount record: populateView copies the entity into form
 * properties and key fields, populateModel copies edited values back and loads the linked group,
 * parent and bank account records by key, and validate checks the input. The list getters build
 * sorted label/value options for the page's drop-downs. getBankAccounts and getAccountGroups also
 * cache the raw records in fields that validate reads, so they must run on the same instance
 * before validation, or the bank account and group checks report a required error. Role selections
 * are string arrays on the form and comma-joined strings on the entity.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.AccountGroup;
import biz.raldanix.account.BankAccount;
import biz.raldanix.account.GLBankAccount;
import biz.raldanix.base.Databean;
import biz.raldanix.base.access.Role;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;

public class GLBankAccountVB extends Viewbean {

    protected static Log logger = LogFactory.getLog(GLBankAccountVB.class);
    /**
     * Key of the selected bank account; null means none was submitted, and validate then reports
     * it as required.
     */
    private Long bankAccountKey;
    /**
     * Records cached by getBankAccounts; validate looks the submitted bankAccountKey up in this
     * collection rather than querying again.
     */
    private Collection bankaccounts;
    private Long accountGroupKey;
    /**
     * Records cached by getAccountGroups for the same lookup in validate; it stays null until that
     * getter has run on this instance.
     */
    private Collection accountGroups;
    private Long parentAccountKey;
    /**
     * Selected expense and deposit role names, split from and joined back into the entity's
     * comma-separated strings.
     */
    private String[] exproles;
    private String[] deproles;

    public GLBankAccountVB() {
        super("biz.raldanix.account.GLBankAccount");
        setLazyMembers(new String[]{"auditTrails"});
    }
    
    @Override
    public Map<String,String> getSecurityMap() {
        // Maps each form action name to the permission key that guards it.
        Map<String,String> roleMap = new HashMap();
        roleMap.put("create", "security.glBankAccount.create");
        roleMap.put("read", "security.glBankAccount.read");
        roleMap.put("update", "security.glBankAccount.update");
        roleMap.put("delete", "security.glBankAccount.delete");
        roleMap.put("incinerate", "security.glBankAccount.incinerate");
        return roleMap;
    }

    public void setBean(GLBankAccount glbankAccount) {
        setDatabean(glbankAccount);
    }

    public GLBankAccount getBean() {
        return (GLBankAccount) getDatabean();
    }
    
    @Override
    public String getBeanDescription() {
        // The account number serves as the display description, or null while no bean is attached.
        return getBean() == null ? null : getBean().getNumber();
    }
    
    public void setBankAccountKey(Long bankAccountKey) {
        this.bankAccountKey = bankAccountKey;
    }

    public Long getBankAccountKey() {
        return bankAccountKey;
    }

    public void setAccountGroupKey(Long acgroupKey) {
        this.accountGroupKey = acgroupKey;
    }

    public Long getAccountGroupKey() {
        return accountGroupKey;
    }
    
    public Long getParentAccountKey() {
        return parentAccountKey;
    }
    
    public void setParentAccountKey(Long parentAccountKey) {
        this.parentAccountKey = parentAccountKey;
    }

    public void setExpenseRoles(String[] exproles) {
        this.exproles = exproles;
    }

    public String[] getExpenseRoles() {
        return exproles;
    }

    public void setDepositRoles(String[] deproles) {
        this.deproles = deproles;
    }

    public String[] getDepositRoles() {
        return deproles;
    }

    @Override
    public String getSearchSelectClause(){
        // DISTINCT keeps each account to a single row when a search condition joins through linked
        // records.
        StringBuffer selectClause = new StringBuffer(512);
        selectClause.append( "SELECT DISTINCT BEAN FROM biz.raldanix.account.GLBankAccount as BEAN ");
        return selectClause.toString();
    }
    
    @Override
    public List<LabelValueBean> getSearchFields() {
        // Each value is a property path on BEAN followed by a bracketed type tag such as [double]
        // or [date]; each label is localised for the current locale.
        List<LabelValueBean> searchFields = new ArrayList();
        loadResources();
        searchFields.add(new LabelValueBean(i18n.getMessage(getLocale(), "form.account.field.name"), "BEAN.description[string-uppercase]") );
        searchFields.add(new LabelValueBean(i18n.getMessage(getLocale(), "form.account.field.number"), "BEAN.number[string]") );
        searchFields.add(new LabelValueBean(i18n.getMessage(getLocale(), "form.account.field.type"), "BEAN.accountType[string-uppercase]") );
        searchFields.add(new LabelValueBean(i18n.getMessage(getLocale(), "form.account.field.groupCode"), "BEAN.accountGroup.code[string-uppercase]") );
        searchFields.add(new LabelValueBean(i18n.getMessage(getLocale(), "form.account.field.groupDescription"), "BEAN.accountGroup.description[string-uppercase]") );
        searchFields.add(new LabelValueBean(i18n.getMessage(getLocale(), "form.account.field.currencyCode"), "BEAN.currencyCode[string-uppercase]") );
        searchFields.add(new LabelValueBean(i18n.getMessage(getLocale(), "form.account.field.limit"), "BEAN.limitAmount[double]") );
        searchFields.add(new LabelValueBean(i18n.getMessage(getLocale(), "form.glbankaccount.field.bankaccountName"), "BEAN.bankaccount.description[string-uppercase]") );
        searchFields.add(new LabelValueBean(i18n.getMessage(getLocale(), "form.glbankaccount.field.bankaccountNumber"), "BEAN.bankaccount.number[string-uppercase]") );
        searchFields.add(new LabelValueBean(i18n.getMessage(getLocale(), "form.glbankaccount.field.bankaccountCurrencyCode"), "BEAN.bankaccount.currencyCode[string-uppercase]") );
        searchFields.add(new LabelValueBean(i18n.getMessage(getLocale(), "text.notes"), "BEAN.note[string-uppercase]") );
        searchFields.add(new LabelValueBean(i18n.getMessage(getLocale(), "form.field.createdDate"), "BEAN.createdDate[date]") );
        searchFields.add(new LabelValueBean(i18n.getMessage(getLocale(), "form.field.createdBy"), "BEAN.createdBy[string-uppercase]") );
        searchFields.add(new LabelValueBean(i18n.getMessage(getLocale(), "form.field.modifiedDate"), "BEAN.datestamp[date]") );
        searchFields.add(new LabelValueBean(i18n.getMessage(getLocale(), "form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]") );
        return searchFields;
    }
    
    public Collection<LabelValueBean> getBankAccounts() {
        List<LabelValueBean> selects = new ArrayList();
        logger.debug("getting all existing bank accounts");
        DAOProxy dao = getDAO();
        // The shared DAO is retargeted to BankAccount before every fetch, because its target class
        // persists between calls.
        dao.setJbClass( BankAccount.class );
        // The raw records are kept in a field for validate, not just turned into options.
        bankaccounts = dao.getObjects();
        if (bankaccounts != null) {
            for(BankAccount ba : (Collection<BankAccount>)bankaccounts) {
                selects.add(new LabelValueBean(ba.toString(), (ba.getKey()).toString()));
            }
            if (!selects.isEmpty()) {
                Collections.sort(selects, new LabelValueBeanComparator());
            }
        }
        return selects;
    }

    /**
     * Lists every GLBankAccount except the one being edited, so an account cannot be offered as
     * its own parent.
     */
    public Collection<LabelValueBean> getAllAccounts() {
        List<LabelValueBean> selects = new ArrayList();
        logger.debug("getAllAccounts(): getting all existing accounts");
        DAOProxy dao = getDAO();
        dao.setJbClass( GLBankAccount.class );
        Collection allaccs = dao.getObjects();
        if (allaccs != null) {
            for(GLBankAccount ba : (Collection<GLBankAccount>)allaccs) {
                if ( !ba.sameAs(getBean()) )
                    selects.add(new LabelValueBean(ba.toString(), (ba.getKey()).toString()));
            }
            if (!selects.isEmpty()) {
                Collections.sort(selects, new LabelValueBeanComparator());
            }
        }
        return selects;
    }
    
    public Collection<LabelValueBean> getRoles() {
        List<LabelValueBean> selects = new ArrayList();
        logger.debug("getting all existing banks");
        DAOProxy dao = getDAO();
        // Role records are read with the authenticator switched on, and it is switched off again
        // straight after the fetch so later DAO calls on this form run without it.
        dao.enableAuthenticator();
        dao.setJbClass( Role.class );
        Collection roleset = dao.getObjects();
        dao.disableAuthenticator();
        if (roleset != null) {
            for(Role role : (Collection<Role>)roleset) {
                // The role name serves as both label and value, because the chosen names are what
                // get stored on the account.
                selects.add(new LabelValueBean(role.getName(), role.getName()));
            }
            if (!selects.isEmpty()) {
                Collections.sort(selects, new LabelValueBeanComparator());
            }
        }
        return selects;
    }
    
    public List<LabelValueBean> getAccountGroups() {
        List<LabelValueBean> selects = new ArrayList();
        logger.debug("getting all existing account groups");
        DAOProxy dao = getDAO();
        dao.setJbClass( AccountGroup.class );
        try {
            // Copying into an ArrayList caches the groups for validate; if the DAO returns null
            // the constructor throws, and the catch below logs it and an empty list is returned.
            accountGroups = new ArrayList(dao.getObjects());
            if (!accountGroups.isEmpty()) {
                logger.debug("getAccountGroups(): sorting groups");
                loadResources();
                AccountGroup acgrp;
                for(Iterator<AccountGroup> gi=accountGroups.iterator(); gi.hasNext();) {
                    acgrp = gi.next();
                    // The label appends the localised account type to the group text, e.g. a group
                    // shown as "Cash" becomes "Cash  --[" followed by its type label, so groups
                    // with similar names can be told apart.
                    selects.add(new LabelValueBean(acgrp.toString().concat("  --[")
                    .concat(ViewUtils.getAccountTypeLabel(acgrp.getType(), getLocale(), i18n))
                        , acgrp.getKey().toString()));
                }
                if (!selects.isEmpty()) {
                    Collections.sort(selects, new LabelValueBeanComparator());
                }
        }} catch (Exception qex) {
            // Any failure is logged and whatever options were built so far are returned, so the
            // page still renders.
            logger.error("getAccountGroups(): ", qex);  
        }
        return selects;
    }
    
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        // Struts calls reset before it copies request parameters in, so an absent key ends up null
        // instead of keeping an earlier value. The role arrays are cleared the same way, so an
        // empty selection is saved as no roles. The cached lists are not cleared here.
        resetLocale(request);
        exproles = null;
        deproles = null;
        bankAccountKey = null;
        accountGroupKey = null;
        parentAccountKey = null;
    }
    
    @Override
    public void populateView(Databean bean, HttpServletRequest req) throws Exception{
        setDatabean(bean);
        GLBankAccount acc = getBean();
        // Populate basic properties
        setProperty("description", acc.getDescription());
        setProperty("number", acc.getNumber());
        setProperty("currencyCode", acc.getCurrencyCode());
        setProperty("accountType", acc.getAccountType());
        setProperty("limitAmount", acc.getLimitAmount());
        // Key fields are filled only when the link exists; otherwise they keep the null that reset
        // gave them.
        if (acc.getAccountGroup() != null)
            setAccountGroupKey(acc.getAccountGroup().getKey());
        if (acc.getBankAccount() != null)
            setBankAccountKey(acc.getBankAccount().getKey());
        if (acc.getParentAccount() != null)
            setParentAccountKey(acc.getParentAccount().getKey());
        String rolist = acc.getExpenseRoles();
        // A blank role string leaves the array null, which the page shows as no selection;
        // "ADMIN,CLERK" becomes {"ADMIN","CLERK"}.
        if (! isBlank(rolist))
            exproles = rolist.split("\\,");
        rolist = acc.getDepositRoles();
        if (! isBlank(rolist))
            deproles = rolist.split("\\,");
        setProperty("note", acc.getNote());
    }

    @Override
    public void populateModel(HttpServletRequest req, ActionMessages errors) throws Exception {
        String s;
        // One DAO instance serves every lookup below, so each fetch is preceded by setJbClass for
        // the type it loads.
        DAOProxy dao = getDAO();
        GLBankAccount acc = getBean();

        acc.setDescription( stripBlanks((String) getProperty("description")) );
        acc.setNumber( stripBlanks((String) getProperty("number")) );
        acc.setCurrencyCode( stripBlanks((String) getProperty("currencyCode")) );
        logger.debug("Setting expense and deposit roles...");
        s = (String) getProperty("limitAmount");
        // A blank limit leaves the stored amount untouched; an unparsable one aborts the save with
        // an exception, which validate normally prevents by flagging the same input first.
        if (!isBlank(s)) { try {
           double amount = Double.parseDouble(getProperty("limitAmount").toString());
           if (amount != acc.getLimitAmount())
               acc.setLimitAmount(amount);
        } catch(NumberFormatException nex) {
            logger.error("Error converting the limit amount", nex);
            throw new Exception("Error converting the limit amount", nex);
        }}
        // Account group
        logger.debug("Loading accounts ... ... ... ...");
        if (accountGroupKey!=null) {
            logger.debug("Loading account group...");
            // The group is fetched only when the key differs from the current link, so an
            // unchanged selection costs no DAO load.
            if (acc.getAccountGroup() == null || !accountGroupKey.equals(acc.getAccountGroup().getKey())) {
                dao.setJbClass(AccountGroup.class);
                acc.setAccountGroup((AccountGroup)dao.fetch(accountGroupKey, null));
            }
        } else 
            acc.setAccountGroup(null);
        // The account type is always taken from the group, so it cannot disagree with the group
        // chosen.
        if (acc.getAccountGroup()!=null)
            acc.setAccountType( acc.getAccountGroup().getType() );
        
        // Set parent account
        if (parentAccountKey != null) {
            logger.debug("Loading parent account...");
            if (acc.getParentAccount() == null || !parentAccountKey.equals(acc.getParentAccount().getKey())) {
                dao.setJbClass(GLBankAccount.class);
                acc.setParentAccount((GLBankAccount)dao.fetch(parentAccountKey, null));
            }
        } else 
            acc.setParentAccount(null);
        // Set bank account
        if (bankAccountKey != null) {
            logger.debug("Loading bank account...");
            if (acc.getBankAccount() == null || !bankAccountKey.equals(acc.getBankAccount().getKey())) {
                dao.setJbClass(BankAccount.class);
                acc.setBankAccount( (BankAccount)dao.fetch(bankAccountKey, null));
            }
        }
        logger.debug("Setting expense and deposit roles...");
        // Set expense roles
        if (exproles != null && exproles.length > 0) {
            String sexpr = null;
            for (String exrole: exproles) {
                if (sexpr == null) sexpr = exrole;
                else  sexpr = sexpr + ',' + exrole;
            }
            acc.setExpenseRoles(sexpr);
        } else 
            acc.setExpenseRoles(null);
        // Set deposit roles
        if (deproles != null && deproles.length > 0) {
            String sdepr = null;
            for (String edrole: deproles) {
                if (sdepr == null) sdepr = edrole;
                else sdepr = sdepr + ',' + edrole;
            }
            acc.setDepositRoles(sdepr);
        } else 
            acc.setDepositRoles(null);
        // Set comment note field
        acc.setNote(stripBlanks((String)getProperty("note")));
        
        logger.debug(">populateModel(): GLBankAccount bean populated");
    }

    @Override
    public ActionErrors validate(ActionMapping mapp, HttpServletRequest req) {
        // Every check runs and adds its own message, so the user sees all problems at once rather
        // than only the first.
        ActionErrors errors = new ActionErrors();
        String inputValue;
        BankAccount bacc;

        if (isBlank((String) getProperty("description")))
            errors.add("property(description)", new ActionMessage("error.required"));
        logger.debug("validate(): 1");
        // Check format of the account number
        inputValue = (String) getProperty("number");
        String cur = null;
        String grpcode = null;
        if (isBlank(inputValue)) {
            errors.add("property(number)", new ActionMessage("error.required"));
        } else
        if (!inputValue.matches( ViewUtils.getStaticValue("account.aux.number.regex") )) {
            String inputFormat = ViewUtils.getStaticValue("account.aux.number.sample");
            errors.add("property(number)", new ActionMessage("error.accountNo.format", inputFormat));
        } else {
            // Once the number matches the configured pattern, the code reads fixed positions: for
            // a number such as "110-EUR-0001", grpcode is "110" and cur is "EUR". They stay null
            // when the number is missing or malformed, which skips the checks that use them.
            cur = inputValue.substring(4, 7);
            grpcode = inputValue.substring(0, 3);
        }
        Currency curobj = null;
        // If currency is provided check against the account number
        logger.debug(">>>>>>>>>>> 1 ");
        if (isBlank((String) getProperty("currencyCode"))) {
            errors.add("property(currencyCode)", new ActionMessage("error.required"));
        } else {
            try {
                // Currency.getInstance accepts only ISO 4217 codes, so an unknown code ends in the
                // IllegalArgumentException branch.
                curobj = Currency.getInstance((String) getProperty("currencyCode"));

                // If currency code has been specified then it should match the
                // one on the desired account number
                if (!isBlank(cur) && !cur.equalsIgnoreCase(curobj.getCurrencyCode()))
                    errors.add("property(currencyCode)", new ActionMessage("error.currency.accountNo.notMatch"));
            } catch (NullPointerException nex) {
                errors.add("property(currencyCode)", new ActionMessage("error.required"));
            } catch (IllegalArgumentException iex) {
                errors.add("property(currencyCode)", new ActionMessage("error.currency.invalid"));
            }
        }
        // amount stays 0 when the limit is blank or unparsable, so the bank limit check below
        // cannot fail on it.
        double amount = 0;
        logger.debug("validate(): >>>>>>>>>>> 2");
        if (!isBlank((String) getProperty("limitAmount"))) { try {
            amount = Double.parseDouble(getProperty("limitAmount").toString());
        } catch(NumberFormatException nex) {
            errors.add("property(limitAmount)", new ActionMessage("error.amount.invalid"));
        }}
        // Check maximum limit and currency
        logger.debug(">>>>>>>>>>> 3");
        // Besides a missing or non-positive key, an empty or never-loaded cache from
        // getBankAccounts is also reported as a required error.
        if (bankAccountKey==null || bankAccountKey<=0 || bankaccounts == null || bankaccounts.isEmpty())
            errors.add("bankAccountKey", new ActionMessage("error.required"));
        else {
            bacc = (BankAccount) Utils.retrieveDatabean(bankaccounts, bankAccountKey);
            // A bank account limit of 0 or less means no cap; with a limit of 5000, an entered
            // 6000 is rejected as too high.
            if (bacc.getLimitAmount() > 0 && amount > bacc.getLimitAmount())
                errors.add("property(limitAmount)", new ActionMessage("error.amount.tooHi"));
            // The account's currency must equal its bank account's currency; this is only checked
            // when the entered code parsed.
            if (curobj != null && !curobj.equals(bacc.getCurrency()))
                errors.add("property(currencyCode)", new ActionMessage("error.currency.notMatching"));
        }
        // Check account number against the account group if both are specified
        logger.debug("validate: >>>>>>>>>>> 4");
        if (accountGroupKey==null || accountGroupKey<=0 || accountGroups == null || accountGroups.isEmpty())
            errors.add("accountGroupKey", new ActionMessage("error.required"));
        else {
            AccountGroup accgrp = (AccountGroup) Utils.retrieveDatabean(accountGroups, accountGroupKey);
            // The first three characters of the account number must equal the chosen group's
            // number, e.g. "110-EUR-0001" requires a group numbered "110".
            if (grpcode != null && !accgrp.getNumber().equals(grpcode))
                errors.add("accountGroupKey", new ActionMessage("error.account.group.match") );
        }
        
        return errors;
    }

}
