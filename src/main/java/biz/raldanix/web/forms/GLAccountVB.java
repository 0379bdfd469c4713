/*
 * Edits a GLAccount as a Struts form bean. populateView copies the account into generic form
 * properties and into dedicated fields: group key, parent key and role arrays. After reset and
 * request binding, validate checks the number against a configured pattern and the prefix of the
 * chosen group, and checks the currency, the limit and the auto credit account. populateModel
 * writes the values back and records changed fields in an audit trail. The option-list getters
 * load groups, accounts, bank accounts and roles through the shared DAO and sort them by label.
 * validate depends on the group list cached by getAccountGroups.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.Account;
import biz.raldanix.account.AccountGroup;
import biz.raldanix.account.BankAccount;
import biz.raldanix.account.GLAccount;
import biz.raldanix.base.Databean;
import biz.raldanix.base.access.Role;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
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
import org.apache.struts.util.MessageResources;

/**
 * GL Account form bean holds all the data from the form for editing in the UI.
 */
public class GLAccountVB extends Viewbean {
  protected static Log logger = LogFactory.getLog(GLAccountVB.class);

  // form fields
  private Long accountGroupKey;
  /**
   * Filled as a side effect of getAccountGroups; validate looks up the chosen group in it by key.
   */
  private Collection accountGroups;
  /**
   * Last result of the thin account query made by getAllAccounts.
   */
  private Collection accounts;
  private Long parentAccountKey;

  // Security roles
  private String[] exproles;
  /**
   * Selected role names; the account stores each array as one comma-joined string.
   */
  private String[] deproles;

  private boolean strictAutoCredit;

  public GLAccountVB() {
    super(GLAccount.class.getName());
    // auditTrails is registered as a lazy member, and the browse screen uses the named query
    // load_all_glaccounts.
    setLazyMembers(new String[] { "auditTrails" });
    setBrowseQuery("load_all_glaccounts");
  }

  public Map<String, String> getSecurityMap() {
    Map<String, String> security = new HashMap<String, String>();
    security.put("create", "security.glAccount.create");
    security.put("read", "security.glAccount.read");
    security.put("update", "security.glAccount.update");
    security.put("delete", "security.glAccount.delete");
    security.put("incinerate", "security.glAccount.incinerate");
    return security;
  }

  @Override
  public MessageResources loadResources() {
    // Returns the cached resources when present; otherwise reads the Struts default message
    // resources from the servlet context. If that attribute is absent it returns null, and the
    // next call tries again.
    if (i18n != null) {
      return i18n;
    }
    Object reso = getServlet().getServletContext().getAttribute("org.apache.struts.action.MESSAGE");
    if (reso != null) {
      i18n = (MessageResources) reso;
    }
    return i18n;
  }

  public void setBean(GLAccount bean) {
    super.setDatabean(bean);
  }

  public GLAccount getBean() {
    return (GLAccount) super.getDatabean();
  }

  public String getBeanDescription() {
    // The account number doubles as the bean description; it is null while no bean is attached.
    return (getBean() == null ? null : getBean().getNumber());
  }

  public void setAccountGroupKey(Long groupKey) {
    this.accountGroupKey = groupKey;
  }

  public Long getAccountGroupKey() {
    return this.accountGroupKey;
  }

  public boolean isStrictAutoCredit() {
    return strictAutoCredit;
  }

  public void setStrictAutoCredit(boolean strictAutoCredit) {
    this.strictAutoCredit = strictAutoCredit;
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
    return this.exproles;
  }

  public void setDepositRoles(String[] deproles) {
    this.deproles = deproles;
  }

  public String[] getDepositRoles() {
    return this.deproles;
  }

  @Override
  public String getSearchSelectClause() {
    StringBuffer sb = new StringBuffer();
    // Builds thin GLAccount objects through a seven-argument constructor, so GLAccount needs a
    // matching one. The inner JOIN leaves out accounts without a group, and the aliases BEAN and
    // group are the prefixes used by getSearchFields.
    sb.append("SELECT DISTINCT new ");
    sb.append(GLAccount.class.getName()).append("(");
    sb.append("BEAN.key, BEAN.number, BEAN.description, BEAN.accountType,                                                 ");
    sb.append("group.key, group.number, group.description) \n");
    sb.append("  FROM ").append(GLAccount.class.getName()).append(" BEAN \n");
    sb.append("  JOIN BEAN.accountGroup as group");
    return sb.toString();
  }

  @Override
  public List getSearchFields() {
    Locale locale = getLocale();
    // Falls back to French (France) when no locale has been resolved.
    if (locale == null) {
      locale = new Locale("fr", "FR");
    }

    List<LabelValueBean> fields = new ArrayList<LabelValueBean>();
    this.loadResources();

    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.account.field.name"),"BEAN.description[string-uppercase]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.account.field.number"),"BEAN.number[string]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.account.field.type"),"BEAN.accountType[string-uppercase]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.account.field.currencyCode"),"BEAN.currencyCode[string-uppercase]"));
    // Paths that begin with "group." refer to the joined alias from getSearchSelectClause.
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.account.field.groupCode"),"group.code[string-uppercase]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.account.field.groupDescription"),"group.description[string-uppercase]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.account.field.limit"), "BEAN.limitAmount[double]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "text.notes"), "BEAN.note[string-uppercase]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdDate"), "BEAN.createdDate[date]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdBy"),"BEAN.createdBy[string-uppercase]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedDate"), "BEAN.datestamp[date]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedBy"),"BEAN.userstamp[string-uppercase]"));

    return fields;
  }

  public List<LabelValueBean> getAccountGroups() {
    List<LabelValueBean> groups = new ArrayList<LabelValueBean>();
    logger.debug("getting all existing account groups");
    DAOProxy dao = getDAO();
    // Switches the shared DAO to AccountGroup and leaves it that way after returning.
    dao.setJbClass(AccountGroup.class);
    try {
      // Caching into the field matters because validate later resolves accountGroupKey against
      // this collection.
      accountGroups = new ArrayList(dao.getObjects());
      if (accountGroups == null || accountGroups.isEmpty()) {
        return groups;
      }
      logger.debug("getAccountGroups(): sorting groups");
      this.loadResources();
      for(Object o: accountGroups) {
        AccountGroup bean = (AccountGroup) o;
        // The label is the group's toString, then "  --[", then the localized account type label;
        // the value is the group key as a string. Any exception is logged, and the list built so
        // far is returned, possibly unsorted.
        groups.add(new LabelValueBean(bean.toString().concat("  --[").concat(ViewUtils.getAccountTypeLabel(bean.getType(), getLocale(), i18n)), bean.getKey().toString()));
      }
      if (!groups.isEmpty()) {
        Collections.sort(groups, new LabelValueBeanComparator());
      }
    } catch (Exception e) {
      logger.error("getAccountGroups(): ", e);
    }
    return groups;
  }

  public Collection<LabelValueBean> getAllAccounts() {
    Collection<LabelValueBean> beans = new ArrayList<LabelValueBean>();
    logger.debug("getAllAccounts(): getting all existing accounts");
    DAOProxy dao = getDAO();
    dao.setJbClass(GLAccount.class);
    // Items from the thin query are cast to Account; sameAs against the attached bean drops the
    // current account from the list.
    accounts = dao.getObjects("query_load_all_glaccount_thin");
    if (accounts != null) {
      Account account;
      for(Object o: accounts) {
        account = (Account) o;
        // skip the account being edited
        if (account.sameAs(this.getBean())) {
          continue;
        }
        beans.add(new LabelValueBean(account.toString(), account.getKey().toString()));
      }
      if (!beans.isEmpty()) {
        Collections.sort((List)beans, new LabelValueBeanComparator());
      }
    }
    return beans;
  }
  
  /**
   * Static so callers can pass any DAO. The DAO's previous target class is saved and restored,
   * which leaves the caller's DAO state as it was on a normal return.
   */
  public static Collection<LabelValueBean> getGLAccountsForBanks(DAOProxy dao) {
    Collection<LabelValueBean> beans = new ArrayList<LabelValueBean>();
    logger.debug("getGLAccountsForBanks(): getting all existing 012 accounts");

    Class jbclass = dao.getJbClass();
    dao.setJbClass(GLAccount.class);

    Collection accounts =
        dao.getObjects("query_load_all_012_glaccount_thin");
    if (accounts != null) {
      Databean dbean;
      for (Object object : accounts) {
        dbean = (Databean) object;
        beans.add(new LabelValueBean(dbean.toString(),
            dbean.getKey().toString()));
      }
      if (!beans.isEmpty()) {
        Collections.sort((List)beans, new LabelValueBeanComparator());
      }
    }
    dao.setJbClass(jbclass);
    return beans;
  }
  
  /**
   * New accounts get the GL accounts from the 012 query and the bank accounts, as their number is
   * not known yet. Persisted accounts not numbered "012..." get the GL accounts from the 012
   * query. Persisted "012..." accounts get bank accounts instead. Needs a bean to be set.
   */
  public Collection<LabelValueBean> getGLBankAccounts() {
    Collection<LabelValueBean> beans = null;
    Account acc = getBean();
    // getGLAccountsForBanks returns a fresh ArrayList, so addAll can append to it. The merged list
    // is not re-sorted: GL entries come first, then bank entries.
    if (!acc.isPersistent()) {
      beans = getGLAccountsForBanks(getDAO());
      beans.addAll(BankAccountVB.getBankAccounts(getDAO()));
    } else {
      if (acc.getNumber().startsWith("012")) {
        beans = BankAccountVB.getBankAccounts(getDAO());
      } else {
        beans = getGLAccountsForBanks(getDAO());
      }
    }
    return beans;
  }

  public Collection<LabelValueBean> getRoles() {
    Collection<LabelValueBean> beans = new ArrayList<LabelValueBean>();
    logger.debug("getting all existing banks");
    DAOProxy dao = getDAO();
    // The authenticator is switched on only for the Role load. Label and value are both the role
    // name, so the submitted arrays contain names.
    dao.enableAuthenticator();
    dao.setJbClass(Role.class);
    Collection<Role> roles = dao.getObjects();
    dao.disableAuthenticator();

    if (roles != null) {
      for (Role role : roles) {
        beans.add(new LabelValueBean(role.getName(), role.getName()));
      }
      if (!beans.isEmpty()) {
        Collections.sort((List)beans, new LabelValueBeanComparator());
      }
    }
    return beans;
  }

  @Override
  public void populateView(Databean databean, HttpServletRequest request) throws Exception {
    super.setDatabean(databean);
    GLAccount acct = getBean();

    setProperty("description", acct.getDescription());
    setProperty("number", acct.getNumber());
    setProperty("currencyCode", acct.getCurrencyCode());
    setProperty("accountType", acct.getAccountType());
    setProperty("limitAmount", acct.getLimitAmount());
    // Stored as the string "true" or "false" because the property map is read back through
    // ConvertUtils.toBoolean.
    setProperty("autoCreditStrict", acct.isAutoCreditStrict()? "true": "false");

    if (acct.getAccountGroup() != null) {
      // The keys are set only when a group or parent exists; otherwise they keep their current
      // value, which reset clears.
      this.setAccountGroupKey(acct.getAccountGroup().getKey());
    }
    if (acct.getParentAccount() != null) {
      this.setParentAccountKey(acct.getParentAccount().getKey());
    }
    setProperty("autoCreditAccount",
           (acct.getAutoCreditAccount() == null? "": acct.getAutoCreditAccount().getKey().toString()));

    String strng = acct.getExpenseRoles(); 
    if (!isBlank(strng)) {
      // "A,B" becomes {"A", "B"}; a blank value leaves the array untouched. populateModel reverses
      // this by joining with commas.
      this.exproles = strng.split("\\,");
    }
    strng = acct.getDepositRoles();
    if (!isBlank(strng)) {
      this.deproles = strng.split("\\,");
    }
    setProperty("note", acct.getNote());
  }

  public void populateModel(HttpServletRequest request, ActionMessages msgs) throws Exception {
    DAOProxy dao = getDAO();
    GLAccount acct = getBean();

    // Accumulates descriptions of changed fields through ViewUtils.logChanges; it is written as an
    // audit trail at the end only if non-empty.
    StringBuilder changes = new StringBuilder(256);

    String strng = stripBlanks((String) getProperty("description"));
    // Each change is logged before its setter runs, so the old value is still on the bean.
    logChanges(strng, acct.getDescription(), "Description", changes);
    acct.setDescription(strng);

    strng = stripBlanks((String) getProperty("number"));
    logChanges(strng, acct.getNumber(), "No", changes);
    acct.setNumber(strng);

    strng = stripBlanks((String) getProperty("currencyCode"));
    logChanges(strng, acct.getCurrencyCode(), "Devise", changes);
    // The change is logged with the value as typed, but the code is stored in upper case.
    acct.setCurrencyCode(strng == null? null: strng.toUpperCase());

    // The group is reloaded only when the key differs from the current group's key; a null key
    // clears the group.
    if (accountGroupKey != null) {
      if ((acct.getAccountGroup() == null) ||
          (acct.getAccountGroup() != null &&
          !accountGroupKey.equals(acct.getAccountGroup().getKey()))) {
        dao.setJbClass(AccountGroup.class);
        acct.setAccountGroup((AccountGroup) dao.load(accountGroupKey));
      }
    } else {
      acct.setAccountGroup(null);
    }
    // The account type always follows the group's type, so the group must be set by this point.
    acct.setAccountType(acct.getAccountGroup().getType());
    // A blank limit stores 0. "1500" against a stored 1500.0 compares equal, so the setter is
    // skipped. A parse failure is logged and rethrown as a checked Exception. Limit changes are
    // not added to the change log.
    if (!isBlank((String) getProperty("limitAmount"))) {
      try {
        double val = Double.parseDouble(getProperty("limitAmount").toString());
        if (Double.compare(val, acct.getLimitAmount()) != 0) {
          acct.setLimitAmount(val);
        }
      } catch (NumberFormatException e) {
        logger.error("Error converting the limit amount", e);
        throw new Exception("Error converting the limit amount",e);
      }
    } else {
      acct.setLimitAmount(0);
    }

    // Same rule as the group: reload only on a changed key, and clear on null. The parent is
    // loaded as a plain Account.
    if (parentAccountKey != null) {
      if (acct.getParentAccount() == null ||
          (acct.getParentAccount() != null &&
         !parentAccountKey.equals(acct.getParentAccount().getKey()))) {
        dao.setJbClass(Account.class);
        acct.setParentAccount((Account) dao.load(parentAccountKey));
      }
    } else {
      acct.setParentAccount(null);
    }

//  Fill in the auto credit account
    fillAutoCreditAccount(request, msgs, changes);

    // {"A", "B", "C"} joins to "A,B,C"; a null or empty array stores null. Deposit roles below
    // follow the same rule.
    if (exproles != null && exproles.length > 0) {
      strng = null;
      for (String role: this.exproles) {
        if (strng == null) {
          strng = role;
        } else {
          strng = strng.concat(",").concat(role);
        }
      }
      acct.setExpenseRoles(strng);
    } else {
      acct.setExpenseRoles(null);
    }

    if (deproles != null && deproles.length > 0) {
      strng = null;
      for (String role: this.deproles) {
        if (strng == null) {
          strng = role;
        } else {
          strng = strng.concat(",").concat(role);
        }
      }
      acct.setDepositRoles(strng);
    } else {
      acct.setDepositRoles(null);
    }

    strng = stripBlanks((String) getProperty("note"));
    acct.setNote(strng);

    // The audit entry is recorded under request.getRemoteUser() only when at least one change was
    // logged.
    if (changes.length() > 1) {
      acct.insertAuditTrail(request.getRemoteUser(), "audittrail.modified", changes.toString());
    }
    logger.debug(">populateModel(): Account bean populated");
  }

  /**
   * Sets or clears the auto credit account from the form, logging the change.
   */
  private void fillAutoCreditAccount(HttpServletRequest request, ActionMessages msgs, StringBuilder changes) {

    // A non-blank key goes through Long.valueOf, so non-numeric text throws NumberFormatException.
    // The account is loaded and logged only when the key differs from the current one. The strict
    // flag is read only when an account is set; clearing the account also forces the flag to
    // false.
    String acctKey = stripBlanks((String) getProperty("autoCreditAccount"));
    GLAccount acct = getBean();

    if (!isBlank(acctKey)) {
      Long buddynum = Long.valueOf(acctKey);
      if (acct.getAutoCreditAccount() == null ||
          !buddynum.equals(acct.getAutoCreditAccount().getKey())) {
        Account custodian = (Account) getDAO(Account.class).load(buddynum);
        ViewUtils.logChanges(acct, custodian.getNumber(), (acct.getAutoCreditAccount() == null? null: acct.getAutoCreditAccount().getNumber()), "Compte Auto Credit", changes);
        acct.setAutoCreditAccount(custodian);
      }
      acct.setAutoCreditStrict(ConvertUtils.toBoolean((String) getProperty("autoCreditStrict"), false));

    } else {
      if (acct.getAutoCreditAccount() != null) {
        ViewUtils.logChanges(acct, null, acct.getAutoCreditAccount().getNumber(), "Compte Auto Credit", changes);
      }
      acct.setAutoCreditAccount(null);
      acct.setAutoCreditStrict(false);
    }
  }

  private void logChanges(Object newObj, Object oldObj, String header, StringBuilder changes) {
    ViewUtils.logChanges(this.getBean(), newObj, oldObj, header, changes);
  }

  public void reset(ActionMapping mapping, HttpServletRequest request) {
    this.resetLocale(request);
    // Defaulting the checkbox property to "false" makes an unchecked box, which browsers do not
    // submit, read as false. The keys are nulled so an empty selection becomes no group or parent.
    setProperty("autoCreditStrict", "false");
    // The role arrays are cleared too, so an empty selection is saved as no roles.
    exproles = null;
    deproles = null;
    accountGroupKey = null;
    parentAccountKey = null;
  }

  @Override
  public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
    ActionErrors errors = new ActionErrors();

    String strng = (String) getProperty("description");
    if (isBlank(strng)) {
      errors.add("property(description)", new ActionMessage("error.required"));
    }
    String number = (String) getProperty("number");
    String prefix = null;

    if (isBlank(number)) {
      errors.add("property(number)", new ActionMessage("error.required"));
    } else {
      // The pattern and sample come from the StaticResources context attribute;
      // setReturnNull(true) makes a missing key yield null rather than a placeholder string.
      MessageResources resources = (MessageResources)
          this.getServlet().getServletContext().getAttribute("resources.StaticResources");
      resources.setReturnNull(true);

      String regex = resources.getMessage("account.number.regex");
      String sample = resources.getMessage("account.number.sample");
      if (!number.matches(regex)) {
        errors.add("property(number)", new ActionMessage("error.accountNo.format", sample));
      } else {
        // The prefix is the first three characters of a valid number: "601234" gives "601", which
        // must equal the chosen group's number.
        prefix = number.substring(0, 3);
        logger.debug("---------> account group: ".concat(prefix));
      }
    }

    // If accountGroups was not loaded on this instance, "required" is reported even when a key was
    // chosen.
    if (accountGroupKey != null && (accountGroups != null && !accountGroups.isEmpty())) {
      AccountGroup group =
        (AccountGroup) Utils.retrieveDatabean(accountGroups, accountGroupKey);
      if (prefix != null && !group.getNumber().equals(prefix)) {
        errors.add("accountGroupKey", new ActionMessage("error.account.group.match"));
      }
    } else {
      errors.add("accountGroupKey", new ActionMessage("error.required"));
    }
    
    Currency cur = null;
    strng = stripBlanks((String) getProperty("currencyCode"));
    if (isBlank(strng)) {
      // A currency is required only for numbers starting with "012". "usd" is upper-cased to "USD"
      // before the ISO 4217 lookup, and an unknown code raises IllegalArgumentException, reported
      // as invalid.
      if (!isBlank(number) && number.startsWith("012")) {
	      errors.add("property(currencyCode)", new ActionMessage("error.required"));
      }
    } else {
      try {
         cur = Currency.getInstance(strng.toUpperCase());
      } catch (NullPointerException ex) {
        errors.add("property(currencyCode)", new ActionMessage("error.required"));
      } catch (IllegalArgumentException ex) {
        errors.add("property(currencyCode)", new ActionMessage("error.currency.invalid"));
      }
    }

    // Stays 0.0 when blank or unparsable, which never exceeds a positive limit below.
    double limitAmount = 0.0;
    if (!isBlank((String) getProperty("limitAmount"))) {
      try {
        limitAmount = Double.parseDouble(getProperty("limitAmount").toString());
      } catch (NumberFormatException e) {
        errors.add("property(limitAmount)", new ActionMessage("error.amount.invalid"));
      }
    }

    String sval = (String) getProperty("autoCreditStrict");
    strng = stripBlanks((String) getProperty("autoCreditAccount"));
    boolean isStrict = ConvertUtils.toBoolean(sval, false);
    Account account = null;

    // The auto credit account is checked when strict mode is on, the number starts with "012", or
    // a key was given. For "012" numbers the account is loaded as a BankAccount. A target limit of
    // 1000 with a form limit of 1500 reports tooHi, while a target limit of 0 imposes no cap. The
    // currencies must match when one was parsed.
    if (isStrict || (!isBlank(number) && number.startsWith("012")) || !isBlank(strng)) {
      if (!isBlank(strng)) {
        Long accountKey = Long.valueOf(strng);
        DAOProxy dao = this.getDAO();
        if (!isBlank(number) && number.startsWith("012")) {
          dao.setJbClass(BankAccount.class);
        } else {
          dao.setJbClass(Account.class);
        }
        account = (Account) dao.load(accountKey);
        if (account.getLimitAmount() > 0 && limitAmount > account.getLimitAmount()) {
          errors.add("property(limitAmount)", new ActionMessage("error.amount.tooHi"));
        }
        if (cur != null && !cur.equals(account.getCurrency())) {
          errors.add("property(autoCreditAccount)", new ActionMessage("error.currency.notMatching"));        
        }
      } else {
        if (isStrict || (!isBlank(number) && number.startsWith("012"))) {
          errors.add("property(autoCreditAccount)", new ActionMessage("error.required.autoCreditAccount"));
        }
      }
    }
    
    // We MUST have an auto credit account
    if (errors.isEmpty() && number.startsWith("012") && account == null) {
      errors.add("property(autoCreditAccount)", new ActionMessage("error.required"));
    }
    
    // The cast confirms that the loaded account is a BankAccount. The boolean false in
    // ActionMessage makes the text a literal rather than a resource key.
    if (errors.isEmpty() && (account != null && number.startsWith("012")) ) {
      try {
        BankAccount bacc = (BankAccount) account;
        if (bacc == null) {
          errors.add("property(autoCreditAccount)", new ActionMessage("This entry must be a BANK account", false));
        }
      } catch (ClassCastException e) {
        logger.error(e);
        errors.add("property(autoCreditAccount)", new ActionMessage("This entry must be a BANK account", false));
      }
    }
    return errors;
  }
}
