package biz.raldanix.web.forms;

import biz.raldanix.account.Account;
import biz.raldanix.account.PaymentInfo;
import biz.raldanix.base.Auditable;
import biz.raldanix.base.Databean;
import biz.raldanix.base.PreferenceSet;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.App;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.upload.FormFile;
import org.apache.struts.util.LabelValueBean;
import org.apache.struts.util.MessageResources;

public class ViewUtils {

    protected static Log logger = LogFactory.getLog(ViewUtils.class);

    /**
     * Loaded once at class initialisation with the JVM default locale. A missing bundle makes the
     * class fail to initialise.
     */
    public static final ResourceBundle staticRes = ResourceBundle.getBundle(
            "resources.StaticResources", Locale.getDefault());

    /**
     * Only static helpers, never instantiated.
     */
    private ViewUtils() {
    }

    /**
     * @return a List of Label/Value LabelValueBean's suitable for use by struts-html tags
     */
    public static List<LabelValueBean> getFrequencies(MessageResources resources, Locale locale) {
        // The order is kept as listed and not sorted. The values are the fixed strings that get
        // stored.
        List<LabelValueBean> frequencies = new ArrayList<LabelValueBean>();

        frequencies.add(new LabelValueBean(
                resources.getMessage(locale, "text.frequency.hourly"),
                String.valueOf("hourly")));
        frequencies.add(new LabelValueBean(
                resources.getMessage(locale, "text.frequency.daily"),
                String.valueOf("daily")));
        frequencies.add(new LabelValueBean(
                resources.getMessage(locale, "text.frequency.weekly"),
                String.valueOf("weekly")));
        frequencies.add(new LabelValueBean(
                resources.getMessage(locale, "text.frequency.everyTwoWeeks"),
                String.valueOf("every two weeks")));
        frequencies.add(new LabelValueBean(
                resources.getMessage(locale, "text.frequency.semiMonthly"),
                String.valueOf("bimonthly")));
        frequencies.add(new LabelValueBean(
                resources.getMessage(locale, "text.frequency.monthly"),
                String.valueOf("monthly")));
        frequencies.add(new LabelValueBean(
                resources.getMessage(locale, "text.frequency.quarterly"),
                String.valueOf("quarterly")));
        frequencies.add(new LabelValueBean(
                resources.getMessage(locale, "text.frequency.semiannually"),
                String.valueOf("semi-annually")));
        frequencies.add(new LabelValueBean(
                resources.getMessage(locale, "text.frequency.flat"),
                String.valueOf("flat")));

        return frequencies;
    }

    /**
     * @param objs
     * @return a StringBuffer that contains a list of the object's keys suitable for a SQL
     *         statement. The keys are separated by a "," and preceded by -1, e.g. (-1,key1,key2)
     */
    public static StringBuffer getSQLNotInValue(final Collection objs) {
        // Starting with -1 keeps the list non-empty, so a null or empty collection yields "(-1)"
        // and never "()", which SQL rejects. Keys 5 and 7 give "(-1,5,7)".
        StringBuffer sb = new StringBuffer("(-1"); //Needed;

        if (objs != null && !objs.isEmpty()) {
            for (Iterator i = objs.iterator(); i.hasNext();) {
                // Every element must be a Databean with a non-null key, or this throws
                // ClassCastException or NullPointerException.
                final Databean obj = (Databean) i.next();
                final Long key = obj.getKey();
                sb.append(',');
                sb.append(key.toString());
            }
        }
        sb.append(')');
        return sb;
    }

    /**
     * @param key The resource key to find
     * @return the value associated with the key in the StaticResources properties file.
     * @throws NullPointerException if the key isn't found.
     */
    public static String getStaticValue(final String key) {

        try {
            return ViewUtils.staticRes.getString(key);
        } catch (Exception e) {
            ViewUtils.logger.debug(e);
            // Any lookup failure, including a missing key, a non-string value or a null key, is
            // rethrown as NullPointerException. The cause is logged only at debug level.
            throw new NullPointerException(
                    "Error loading a key from the static resource bundle, key:" + key);
        }
    }

    /**
     * @param key The resource key to find
     * @param aRes A resource bundle to load from, the StaticResources bundle if null
     * @return the value associated with the key in the bundle.
     * @throws NullPointerException if the key isn't found.
     */
    public static String getStaticValue(final String key, final ResourceBundle aRes) {
        ResourceBundle res = aRes;

        // A null bundle falls back to the StaticResources bundle.
        if (aRes == null) {
            res = ViewUtils.staticRes;
        }
        try {
            return res.getString(key);
        } catch (Exception e) {
            ViewUtils.logger.debug(e);
            throw new NullPointerException(
                    "Error loading a key from the static resource bundle, key:" + key);
        }
    }

    /**
     * @return A list of the cities configured in the static resources.
     */
    public static List<LabelValueBean> getCities() {
        final List<LabelValueBean> marketAreas = new ArrayList<LabelValueBean>();
        final String list = ViewUtils.getStaticValue("aan.cities", null);
        final List<String> l = ConvertUtils.split(list);

        // A null result from split gives an empty list. Each city serves as both label and value.
        if (l != null) {
            for (String s : l) {
                marketAreas.add(new LabelValueBean(s, s));
            }
        }
        return marketAreas;
    }

    /**
     * @return Returns a list of relationships that employees could have with beneficiaries.
     */
    public static List<LabelValueBean> getEmployeeFamilyRelationships(final MessageResources resources,
            final Locale locale) {
        final List<LabelValueBean> relationships = new ArrayList<LabelValueBean>();

        //Add the members and their relationships
        relationships.add(new LabelValueBean(resources.getMessage(locale,
                "form.employe.relation.husband"), "Mari"));
        relationships.add(new LabelValueBean(
                resources.getMessage(locale, "form.employe.relation.wife"), "Femme"));
        relationships.add(new LabelValueBean(resources.getMessage(locale,
                "form.employe.relation.son"), "Fils"));
        relationships.add(new LabelValueBean(resources.getMessage(locale,
                "form.employe.relation.daughter"), "Fille"));
        relationships.add(new LabelValueBean(resources.getMessage(locale,
                "form.employe.relation.partner"), "Partenaire"));
        relationships.add(new LabelValueBean(resources.getMessage(locale,
                "form.employe.relation.brother"), "Frère"));
        relationships.add(new LabelValueBean(resources.getMessage(locale,
                "form.employe.relation.sister"), "S\u0153oeur"));
        relationships.add(new LabelValueBean(resources.getMessage(locale,
                "form.employe.relation.mother"), "Mère"));
        relationships.add(new LabelValueBean(resources.getMessage(locale,
                "form.employe.relation.father"), "Père"));
        relationships.add(new LabelValueBean(resources.getMessage(locale,
                "form.employe.relation.grandmother"), "Grand-mère"));
        relationships.add(new LabelValueBean(resources.getMessage(locale,
                "form.employe.relation.grandfather"), "Grand-père"));
        relationships.add(new LabelValueBean(resources.getMessage(locale,
                "form.employe.relation.cousin"), "Cousin(e)"));
        relationships.add(new LabelValueBean(resources.getMessage(locale,
                "form.employe.relation.familymember"), "Membre de famille"));
        relationships.add(new LabelValueBean(resources.getMessage(locale,
                "form.employe.relation.neighbor"), "Voisin(e)"));
        relationships.add(new LabelValueBean(resources.getMessage(locale,
                "form.employe.relation.friend"), "Ami(e)"));
        relationships.add(new LabelValueBean(resources.getMessage(locale,
                "form.employe.relation.other"), "Autre"));

        // LabelValueBean sorts by label, so the order follows the localised text. The values are
        // fixed strings stored regardless of locale.
        Collections.sort(relationships);
        return relationships;
    }

    public static float percentValue(String aValue) throws NumberFormatException {

        if (ConvertUtils.isBlank(aValue)) {
            return 0f;
        }

        String s = aValue;
        int i = 1;

        // A lone "%" is not a percent here because the pattern needs at least one character before
        // it, so it reaches parseFloat unstripped.
        if (isPercent(aValue)) {
            s = s.substring(0, s.length() - 1);
            i = 100;
        }

        // Both forms round to four decimals of the fraction before scaling: "12.5%" gives
        // round(1250) / 100 / 100 = 0.125, and "0.1234" gives round(1234.0) / 10000 / 1 = 0.1234.
        // Non-numeric text throws NumberFormatException from parseFloat.
        return ((float) Math.round(Float.parseFloat(s) * 100D * (i == 1 ? 100 : 1))
                / (100 * (i == 1 ? 100 : 1)) / i);
    }

    public static String percentString(float aPercent) {
        // Reverses percentValue to two decimals of a percent. For example, 0.125 becomes
        // round(1250.0) / 100 = 12.5, giving "12.5%", and 0.5 gives "50.0%".
        return String.valueOf(Math.round(aPercent * 100F * 100D) / 100F).concat("%");
    }

    /**
     * @param aStr
     * @return true if the passed string is a percent value.
     */
    public static boolean isPercent(final String aStr) {
        // A null argument throws NullPointerException.
        return aStr.matches("^.+[%]$");
    }

    /**
     * @param s The key to build on
     * @param isRes true if s is a key in the static resources naming the preference set,
     *            false if s is the preference set name itself
     * @return The preference set associated with s.
     */
    public static PreferenceSet getPreferenceSet(final String s, final boolean isRes) throws IsManException {
        logger.debug("getPreferenceSet(): begin...");
        String key = null;

        // Every failure path below ends in IsManException, whether the key is missing, the value
        // is blank or no preference set exists.
        try {
            if (isRes) {
                key = ViewUtils.staticRes.getString(s);
            } else {
                key = s;
            }
        } catch (Exception e) {
            logger.error("getPreferenceSet(): Exception", e);

            throw new IsManException("error.resources.key", new String[] { s }, true);
        }

        if (ConvertUtils.isBlank(key)) {
            throw new IsManException("error.resources.key", new String[] { s }, true);
        }

        PreferenceSet pref = App.getPref(key);

        if (pref == null) {
            throw new IsManException("error.preferences.notFound", new String[] { key }, true);
        }

        logger.debug("getPreferenceSet(): end.");
        return pref;
    }

    /**
     * @param db
     *            the Databean being looked at for logging
     * @param newObj
     *            the new object to compare
     * @param originalObj
     *            the original object used for comparison
     * @param descr
     *            describing the change
     * @param buf
     *            a StringBuilder to append changes to. If changes were made the buffer will be
     *            altered
     */
    public static void logChanges(final Databean db, final Object newObj, final Object originalObj,
            final String descr, final StringBuilder buf) {

        // Changes are recorded only for persistent beans whose old and new values differ.
        if (db.isPersistent() && !ConvertUtils.isSame(newObj, originalObj)) {

            // A separator is added only once the buffer holds more than one character, so the
            // first change is not prefixed with "; ".
            if (buf.length() > 1) {
                buf.append("; ");
            }
            if (descr != null) {
                buf.append(descr.concat(": "));
            }
            // A null side is written as nothing, e.g. "Rate: 5 --> " when the new value is null.
            if (originalObj != null) {
                buf.append(originalObj);
            }
            buf.append(" --> ");
            if (newObj != null) {
                buf.append(newObj);
            }
        }
    }

    /**
     * @param aType
     *            The type to convert
     * @param aLocale
     *            The locale to use for the translation
     * @param resources
     *            An instance of resources to load the message from
     * @return aType translated into the appropriate language
     */
    public static String getAccountTypeLabel(String aType, Locale aLocale,
            MessageResources resources) {

        Locale locale = aLocale;

        //Check the locale
        if (locale == null) {
            locale = new Locale("fr", "FR");
        }

        String s = "";

        // The type is matched case-insensitively against the stored French names. Any other value,
        // including null, yields an empty string.
        if ("Actif".equalsIgnoreCase(aType)) {
            s = resources.getMessage(locale, "form.account.type.asset");
        } else if ("Coût De Ventes".equalsIgnoreCase(aType)) {
            s = resources.getMessage(locale, "form.account.type.costOfSales");
        } else if ("Capital".equalsIgnoreCase(aType)) {
            s = resources.getMessage(locale, "form.account.type.equity");
        } else if ("Dépenses".equalsIgnoreCase(aType)) {
            s = resources.getMessage(locale, "form.account.type.expense");
        } else if ("Revenus".equalsIgnoreCase(aType)) {
            s = resources.getMessage(locale, "form.account.type.income");
        } else if ("Passif".equalsIgnoreCase(aType)) {
            s = resources.getMessage(locale, "form.account.type.liability");
        }
        return s;
    }

    /**
     * @param aAccount a string containing an account number and name,
     *            e.g. 1000:Checking.
     * @param proxy
     * @return loads the account from an account number, if the string is blank or
     *         missing the ":" it returns null
     */
    public static Account loadAccount(String aAccount, DAOProxy proxy) {
        Account a = null;

        // Input that is blank or has no ":" yields null without querying.
        if (ConvertUtils.isBlank(aAccount) || !aAccount.contains(":")) {
            return a;
        }
        return loadAccountFromNumber(extractAccountNo(aAccount), proxy);
    }

    /**
     * @param aAccNo An account number to load from.
     * @param proxy
     * @return The account in the persistence provider, null
     *         if not there.
     */
    public static Account loadAccountFromNumber(String aAccNo, DAOProxy proxy) {

        final Class aClass = proxy.getJbClass();
        Account a = null;

        // The proxy's bean class is switched to Account only for this query and put back
        // afterwards, so the caller's proxy keeps its own type.
        proxy.setJbClass(Account.class);

        Collection<Account> col =
                proxy.getObjects("load_account_from_number", new Object[] { aAccNo }, new String[] {
                        "string"
                });

        if (col != null && !col.isEmpty()) {
            // When several accounts share the number, only the first returned is used.
            a = (Account) col.toArray()[0];
        }
        proxy.setJbClass(aClass);
        return a;
    }

    /**
     * @param aStr
     *            a string containing an account number and name, e.g. 1000:Checking
     * @return 1000 as a String
     */
    public static String extractAccountNo(String aStr) {
        // Everything before the first ":" is taken and trimmed, so "1000:Checking" gives "1000".
        // Input without ":" is returned as is, untrimmed.
        return (aStr.contains(":") ? String.valueOf(aStr.substring(0, aStr.indexOf(':'))).trim()
                : aStr);
    }
    
    /**
     * @param aStr
     * @return the key as a Long from the end of aStr, e.g. EmployeeName [1000] -&gt; 1000.
     */
    public static Long extractKey(String aStr) {
        Long key = null;

        // The number is read between the first "[" and the final "]", so "EmployeeName [1000]"
        // gives 1000. Non-numeric text there throws NumberFormatException. A string not ending in
        // "]" yields null.
        if (!ConvertUtils.isBlank(aStr) && aStr.endsWith("]")) {
            key = Long
                    .parseLong(aStr.substring(aStr.indexOf('[') + 1, aStr.length() - 1));
        }
        return key;
    }
    
    /**
     * @return a sorted list of the payroll payment types.
     */
    public static List<LabelValueBean> getPayrollTypes(final MessageResources resources,
            final Locale locale) {

        List<LabelValueBean> types = new ArrayList<LabelValueBean>();

        types.add(new LabelValueBean(resources.getMessage(locale,
                PaymentInfo.Type.PayrollOvertime.getI18nKey()),
                PaymentInfo.Type.PayrollOvertime.toString()));
        types.add(new LabelValueBean(resources.getMessage(locale,
                PaymentInfo.Type.PayrollBonus.getI18nKey()),
                PaymentInfo.Type.PayrollBonus.toString()));
        types.add(new LabelValueBean(resources.getMessage(locale,
                PaymentInfo.Type.PayrollConsultantBonus.getI18nKey()),
                PaymentInfo.Type.PayrollConsultantBonus.toString()));
        types.add(new LabelValueBean(resources.getMessage(locale,
                PaymentInfo.Type.PayrollConsultant.getI18nKey()),
                PaymentInfo.Type.PayrollConsultant.toString()));
        types.add(new LabelValueBean(resources.getMessage(locale,
                PaymentInfo.Type.PayrollFulltime.getI18nKey()),
                PaymentInfo.Type.PayrollFulltime.toString()));
        types.add(new LabelValueBean(resources.getMessage(locale,
                PaymentInfo.Type.PayrollIntern.getI18nKey()),
                PaymentInfo.Type.PayrollIntern.toString()));
        types.add(new LabelValueBean(resources.getMessage(locale,
                PaymentInfo.Type.PayrollTemporary.getI18nKey()),
                PaymentInfo.Type.PayrollTemporary.toString()));
        types.add(new LabelValueBean(resources.getMessage(locale,
                PaymentInfo.Type.PayrollAllowances.getI18nKey()),
                PaymentInfo.Type.PayrollAllowances.toString()));
        types.add(new LabelValueBean(resources.getMessage(locale,
                PaymentInfo.Type.PayrollOtherAllowances.getI18nKey()),
                PaymentInfo.Type.PayrollOtherAllowances.toString()));
        types.add(new LabelValueBean(resources.getMessage(locale,
                PaymentInfo.Type.PayrollPrize.getI18nKey()),
                PaymentInfo.Type.PayrollPrize.toString()));
        types.add(new LabelValueBean(resources.getMessage(locale,
                PaymentInfo.Type.Termination.getI18nKey()),
                PaymentInfo.Type.Termination.toString()));

        // Sorted by localised label. The values are the enum names, which are what gets submitted.
        Collections.sort(types);

        return types;
    }

    /**
     * @param aStr
     * @return return the beginning of the passed string, e.g. EmployeeName [1000] -&gt; EmployeeName
     *         .
     */
    public static String stripKey(String aStr) {
        String key = null;

        if (!ConvertUtils.isBlank(aStr) && aStr.indexOf('[') > -1) {
            // The character just before "[" is dropped as well, expected to be the separating
            // space. "EmployeeName [1000]" gives "EmployeeName".
            key = ConvertUtils.stripBlanks(aStr.substring(0, aStr.indexOf('[') - 1));
        }
        return key;
    }

    /**
     * @param db
     *            The Databean that the changes should be logged for
     * @param newObj
     *            the new object to compare
     * @param origObj
     *            the original object used for comparison
     * @param s
     *            A context or descriptive String to be prepended
     * @param req
     *            provides the needed remote user data
     */
    public static void logChangesInBean(final Auditable db, final Object newObj,
            final Object origObj, final String s, final HttpServletRequest req) {

        if (db.isPersistent()) {
            final StringBuilder buf = new StringBuilder(128);

            ViewUtils.logChanges(db, newObj, origObj, s, buf);
            // The buffer starts empty and any recorded change adds at least " --> ", so an audit
            // entry is written only when something changed.
            if (buf.length() > 1) {
                // getRemoteUser returns null for an unauthenticated request, so the entry is then
                // written with no user.
                db.insertAuditTrail(req.getRemoteUser(), "audittrail.modified", buf.toString());
            }
        }
    }

    /**
     * Returns true if the aStr parameter contains only valid, expected text.
     * 
     * @param aStr a String to check
     * @return True if the string is valid, otherwise false.
     */
    public static boolean isValidTextInput(String aStr) {

        // Null is invalid and the empty string is valid. Any string containing one of the listed
        // characters is rejected.
        return aStr != null && !aStr.matches(".*[\\<\\>\\!\\=\\+\\*\\?\\&\\%\\$\\#\\\"\\@;/\\^\\{\\}\\[\\]\\|\\\\].*");
    }

    /**
     * Copies the content of the uploaded file into baos, adding a status message on failure.
     */
    protected static void retrieveBytes(FormFile file, ByteArrayOutputStream baos,
            ActionMessages aMessages) {

        if (file != null && baos != null) {
            try {
                final InputStream in = file.getInputStream();
                // The stream is copied in 8192-byte chunks. A null file or baos copies nothing and
                // adds no message.
                byte[] bytes = new byte[8192];
                int l;

                try {
                    while ((l = in.read(bytes, 0, 8192)) != -1) {
                        baos.write(bytes, 0, l);
                    }
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // or the code does not compile.
                ReportForm.logger.error("file not found", ex);
                aMessages.add("statusMessages", new ActionMessage("FileNotFoundException"));
            } catch (IOException ex) {
                ReportForm.logger.error("io exception", ex);
                aMessages.add("statusMessages", new ActionMessage("IOException"));
            }
        }
    }

    /**
     * A Simple comparator to make Map entries Comparable. The Map keys must be of type String.
     */
    public static class MapEntryComparator implements Comparator<Map.Entry<String, Object>> {

        @Override
        public int compare(final Map.Entry<String, Object> obj1, final Map.Entry<String, Object> obj2) {
            // Entries are ordered by natural String order of their keys, and a null key throws
            // NullPointerException.
            return (obj1.getKey()).compareTo(obj2.getKey());
        }
    }
}
