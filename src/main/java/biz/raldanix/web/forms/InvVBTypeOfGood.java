/*
 * Moves a TypeOfGood between its domain object and the string properties of a Struts form.
 * populateView copies bean fields into form properties, formatting duration, rate and account for
 * display. validate checks the submitted strings. populateModel parses them back onto the bean,
 * collects changed fields into an audit entry for persistent beans, and last calls fillAccount to
 * turn the "number: description" account text into an Account. getSearchFields builds labelled
 * search descriptors from two resource bundles, and getSecurityMap maps each operation to its
 * permission key.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.Account;
import biz.raldanix.base.Databean;
import biz.raldanix.inventory.part.TypeOfGood;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;

import java.util.ArrayList;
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
 * Viewbean for the TypeOfGood.
 * 
 */
public class InvVBTypeOfGood extends Viewbean {
    /** Commons Logging instance. */
    protected static Log logger = LogFactory.getLog(InvVBTypeOfGood.class);
    
    /** Serial version ID for Serializable interface. */
    private static final long serialVersionUID = 7429890822457775508L;

    /**
     * Creates a new type of good viewbean.
     */
    public InvVBTypeOfGood() {
        // The model class is passed by its fully qualified name, and the audit trail collection is
        // declared a lazy member.
        super("biz.raldanix.inventory.part.TypeOfGood");
        setLazyMembers(new String[]{"auditTrails"});
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see biz.raldanix.web.forms.Viewbean#getSecurityMap()
     */
    public Map<String, String> getSecurityMap() {
        // A fresh map is built on every call, so a caller that changes the returned map does not
        // affect later calls.
        Map<String, String> map = new HashMap<String, String>();
        map.put("create", "security.inventory.typeOfGood.create");
        map.put("read", "security.inventory.typeOfGood.read");
        map.put("update", "security.inventory.typeOfGood.update");
        map.put("delete", "security.inventory.typeOfGood.delete");
        map.put("incinerate", "security.inventory.typeOfGood.incinerate");
        return map;
    }
    
    /**
     * bean setter.
     * @param bean TypeOfGood to be set
     */
    public void setBean(final TypeOfGood bean) {
        setDatabean(bean);
    }
    
    /**
     * bean getter.
     * @return TypeOfGood
     */
    public TypeOfGood getBean() {
        // The cast throws ClassCastException if the held databean is not a TypeOfGood.
        return (TypeOfGood) getDatabean();
    }    

    /** {@inheritDoc} */
    public String getBeanDescription() {
        TypeOfGood bean = getBean();
        // Returns null when no bean has been set yet.
        return (bean == null ? null : bean.getDescription());
    }

    /** {@inheritDoc} */
    public List getSearchFields() {
        // i18n is cleared before each loadResources call: the first six labels are looked up after
        // loading "resources.Inventory", and the four audit-field labels after the no-argument
        // load.
        i18n = null; 
        loadResources("resources.Inventory");
        Locale l = getLocale();
        List<LabelValueBean> fields = new ArrayList<LabelValueBean>();
        // Each value has the form "BEAN.<property>[<type>]", pairing a bean property with a type
        // tag such as string-uppercase, boolean, integer, float or date.
        fields.add(new LabelValueBean(i18n.getMessage(l, 
                "form.typeOfGood.prefix"), "BEAN.prefix[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(l, 
                "form.typeOfGood.description"), "BEAN.description[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(l, 
                "form.typeOfGood.amortizable"), "BEAN.amortizable[boolean]"));
        fields.add(new LabelValueBean(i18n.getMessage(l, 
                "form.typeOfGood.amortizationDuration"), "BEAN.amortizationDuration[integer]"));
        fields.add(new LabelValueBean(i18n.getMessage(l, 
                "form.typeOfGood.amortizationYearlyRate"), "BEAN.amortizationYearlyRate[float]"));
        fields.add(new LabelValueBean(i18n.getMessage(l, 
                "form.typeOfGood.amortizationRule"), "BEAN.amortizationRule[string-uppercase]"));
        i18n = null;
        loadResources();
        fields.add(new LabelValueBean(i18n.getMessage(l, "form.field.createdDate"), "BEAN.createdDate[date]"));
        fields.add(new LabelValueBean(i18n.getMessage(l, "form.field.createdBy"), "BEAN.createdBy[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(l, "form.field.modifiedDate"), "BEAN.datestamp[date]"));
        fields.add(new LabelValueBean(i18n.getMessage(l, "form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]"));
        return fields;
    }
    
    /** {@inheritDoc} */
    public void populateView(final Databean dbean, final HttpServletRequest request) throws Exception {
        // A null dbean keeps the databean already held; if none is held, getBean returns null and
        // the first getter call below throws NullPointerException.
        if (dbean != null) {
            setDatabean(dbean);
        }
        TypeOfGood bean = getBean();
        setProperty("description", bean.getDescription());
        setProperty("prefix", bean.getPrefix());
        setProperty("amortizationRule", bean.getAmortizationRule());
        setProperty("amortizable", bean.isAmortizable() ? "true" : "false");
        // A zero duration is shown as an empty field rather than "0"; a duration of 5 is shown as
        // "5".
        if (bean.getAmortizationDuration() != 0) {
            setProperty("amortizationDuration", String.valueOf(bean.getAmortizationDuration()));
        }
        else {
            setProperty("amortizationDuration", "");
        }
        // Only positive rates are formatted with ViewUtils.percentString; zero or negative rates
        // show as blank.
        if (bean.getAmortizationYearlyRate() > 0.0) {
            setProperty("amortizationYearlyRate", 
                    ViewUtils.percentString(bean.getAmortizationYearlyRate()));
        }
        else {
            setProperty("amortizationYearlyRate", "");
        }
        setProperty("note", bean.getNote());
        
        // Shown as "number: description", for example "601: Tools", or empty when no account is
        // set; fillAccount reads it back with extractAccountNo.
        setProperty("account", toString(bean.getAccount()));
    }

    /**
     * Throws NullPointerException if the account's number is null, because concat is called on it.
     */
    private static String toString(final Account account) {
        return (account == null ? "" : account.getNumber().concat(": ").concat(account.getDescription()));
    }

    /** {@inheritDoc} */
    public void populateModel(final HttpServletRequest request, final ActionMessages formErrors) 
        throws Exception {

        // Each field is compared with the bean's current value before the setter runs, since
        // setting first would lose the old value that logChanges needs.
        TypeOfGood bean = getBean();
        
        // Collects descriptions of changed fields; an audit entry is written only if it holds more
        // than one character once all fields are read.
        StringBuilder sbChanges = new StringBuilder(256);
        
        String description = (String) getProperty("description");
        description = stripBlanks(description);
        ViewUtils.logChanges(bean, description, bean.getDescription(), "Description", sbChanges);
        bean.setDescription(description);
        
        String prefix = (String) getProperty("prefix");
        prefix = stripBlanks(prefix);
        ViewUtils.logChanges(bean, prefix == null ? null : prefix.toUpperCase(), bean.getPrefix(), "Prefix", sbChanges);
        // The audit comparison and the stored value both use upper case.
        bean.setPrefix(prefix == null ? null : prefix.toUpperCase());
        
        String rule = (String) getProperty("amortizationRule");
        rule = stripBlanks(rule);
        ViewUtils.logChanges(bean, rule, bean.getAmortizationRule(), "Rule", sbChanges);
        bean.setAmortizationRule(rule);
        
        // false is passed as the default, so the flag is false unless the property converts to
        // true.
        Boolean amortizable = ConvertUtils.toBoolean(getProperty("amortizable"), false);
        ViewUtils.logChanges(bean, amortizable, bean.isAmortizable(), "Amortissable", sbChanges);
        bean.setAmortizable(amortizable);        
        
        String ambilAmortiDuration = (String) getProperty("amortizationDuration");
        ambilAmortiDuration = stripBlanks(ambilAmortiDuration);
        // A blank duration leaves the stored duration unchanged instead of resetting it to zero.
        if (!isBlank(ambilAmortiDuration)) {
            try {
                // A non-numeric value aborts populateModel: the fields above stay changed on the
                // bean, while the note, the audit entry and the account are skipped.
                int prop = Integer.parseInt(ambilAmortiDuration);
                ViewUtils.logChanges(bean, prop, bean.getAmortizationDuration(), "Duré", sbChanges);
                bean.setAmortizationDuration(prop);
            } 
            catch (NumberFormatException e) {
                throw new Exception("populateModel(): amortizationDuration integer conversion "
                        + "failed", e);
            }
        }
        
        String ambilAmortiYearlyRate = (String) getProperty("amortizationYearlyRate");
        ambilAmortiYearlyRate = stripBlanks(ambilAmortiYearlyRate);
        // As with duration, a blank rate keeps the stored value, and a NumberFormatException from
        // percentValue is rethrown wrapped.
        if (!isBlank(ambilAmortiYearlyRate)) {
            try {
                float prop = ViewUtils.percentValue(ambilAmortiYearlyRate);
                ViewUtils.logChanges(bean, prop, bean.getAmortizationYearlyRate(), "Taux", sbChanges);
                bean.setAmortizationYearlyRate(prop);
            } 
            catch (NumberFormatException e) {
                throw new Exception("populateModel(): amortizationYearlyRate float conversion "
                        + "failed", e);
            }
        }
        
        String note = (String) getProperty("note");
        note = stripBlanks(note);
        // Note changes are stored without being written to the audit text.
        bean.setNote(note);
        
        // New beans get no modification entry; only beans that are already persistent are audited.
        if (bean.isPersistent() && sbChanges.length() > 1) {
            bean.insertAuditTrail(request.getRemoteUser(), "audittrail.modified", sbChanges.toString());
        }
        
        // The account is handled last and writes its own audit entries, separate from the
        // modification entry above.
        fillAccount(request, formErrors);
    }

    /**
     * Determines what preferred account is assigned to the TypeOfGood and assigns it into reference field.
     */
    private void fillAccount(final HttpServletRequest request, final ActionMessages errors) throws Exception {
        // account holds the bean's current account before any change, so the audit text can show
        // the old number.
        TypeOfGood bean = getBean();
        Account account = bean.getAccount();
        String accountText = (String) getProperty("account");
        accountText = stripBlanks(accountText);
        if (!isBlank(accountText)) {
            try {
                // A lookup happens only for a new bean, a bean without an account, or a changed
                // number. For stored 601, the text "601: Tools" skips the lookup, while "602:
                // Supplies" loads 602 and audits "601--> 602".
                if (!bean.isPersistent() 
                        || account == null 
                        || !account.getNumber().equals(extractAccountNo(accountText))) {
                    Account newAccount = ViewUtils.loadAccountFromNumber(extractAccountNo(accountText), getDAO());
                    // Audit entries are written only for persistent beans: "changed" when an
                    // account is replaced and "added" when there was none. A new bean gets its
                    // account with no entry.
                    if (bean.isPersistent() && account != null) {
                        bean.insertAuditTrail(request.getRemoteUser(), 
                                "audittrail.account.changed", account.getNumber().concat("--> ")
                                        .concat(newAccount.getNumber()));
                    }
                    else if (bean.isPersistent()) {
                        bean.insertAuditTrail(request.getRemoteUser(), 
                                "audittrail.account.added", newAccount.getNumber());
                    }
                    bean.setAccount(newAccount);
                }
            } 
            catch (NumberFormatException e) {
                // A lookup NumberFormatException becomes a form error under
                // property(preferredAccount) instead of being thrown; the bean's account stays as
                // it was.
                logger.error("fillAccount() NFE converting type of account key", e);
                Utils.toActionMessages(e, errors, "property(preferredAccount)");
            }
        }
        else {
            // Blank text removes and audits the account only on a persistent bean; on a new bean
            // nothing changes.
            if (bean.isPersistent() && account != null) {
                bean.insertAuditTrail(request.getRemoteUser(), 
                        "audittrail.account.removed", account.getNumber());
                bean.setAccount(null);
            }
        }        
    }

    /**
     * extracts from the "number: description" format the number of the account.
     */
    private static String extractAccountNo(final String tobSelectorKey) {
        // Expects the "number: description" form; for "601: Tools" this returns "601". Without a
        // colon, the whole text is taken as the number.
        int colon = tobSelectorKey.indexOf(':');
        return (colon < 0 ? tobSelectorKey : tobSelectorKey.substring(0, colon)).trim();
    }
    
    /** {@inheritDoc} */
    public ActionErrors validate(final ActionMapping mapping, final HttpServletRequest request) {
        // Reads the raw form properties, so it checks the strings as submitted before
        // populateModel strips or parses them.
        ActionErrors errors = new ActionErrors();
        
        if (isBlank((String) getProperty("description"))) {
            errors.add("property(description)", new ActionMessage("error.required"));
        }
        
        if (isBlank((String) getProperty("account"))) {
            errors.add("property(account)", new ActionMessage("error.required"));
        }
        
        // The prefix must be 3 to 5 ASCII letters: "ABC" and "tools" pass, while "AB" and "AB1"
        // fail.
        if (isBlank((String) getProperty("prefix"))) {
            errors.add("property(prefix)", new ActionMessage("error.required"));
        }
        else if (!((String) getProperty("prefix")).matches("[a-zA-Z]{3,5}")) {
            errors.add("property(prefix)", new ActionMessage("error.inventory.typeOfGood.prefix"));
        }
        
        // The amortizable flag gates the duration and rate checks; when it is false, both fields
        // may be blank or hold any text.
        boolean amortizable = ConvertUtils.toBoolean(getProperty("amortizable"), false);
        if (amortizable && isBlank((String) getProperty("amortizationDuration"))) {
                errors.add("property(amortizationDuration)", new ActionMessage("error.required"));
        }
        else if (amortizable && !isBlank((String) getProperty("amortizationDuration"))) {
            try {
                // The valid range is 1 to 50 inclusive: "0" or "51" gives a range error, and "ten"
                // gives a format error.
                int t = Integer.parseInt((String) getProperty("amortizationDuration"));
                if (t < 1 || t > 50) {
                    errors.add("property(amortizationDuration)", 
                            new ActionMessage("error.number.rangeValid", "1", "50"));
                }
            }
            catch (NumberFormatException nfe) {
                logger.debug("validate(): amortizationDuration integer conversion failed", nfe);
                errors.add("property(amortizationDuration)", new ActionMessage("error.number.integerFormat"));
            }
        }
        
        if (amortizable && isBlank((String) getProperty("amortizationYearlyRate"))) {
            errors.add("property(amortizationYearlyRate)", new ActionMessage("error.required"));
        }
        else if (amortizable && !isBlank((String) getProperty("amortizationYearlyRate"))) {
            try {
                // The parsed rate must lie between 0.0 and 1.0 inclusive; a parse failure adds
                // error.number.format.
                float t = ViewUtils.percentValue((String) getProperty("amortizationYearlyRate"));
                if (t < 0.0f || t > 1.0f) {
                    errors.add("property(amortizationYearlyRate)", 
                            new ActionMessage("error.number.rangeValid", "0.0", "1.0"));
                }
            }
            catch (NumberFormatException nfe) {
                logger.debug("validate(): amortizationYearlyRate integer conversion failed", nfe);
                errors.add("property(amortizationYearlyRate)", new ActionMessage("error.number.format"));
            }
        }
        return errors;
    }

}
