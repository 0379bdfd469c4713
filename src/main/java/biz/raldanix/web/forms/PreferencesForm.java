/*
 * Struts form bean that edits a PreferenceSet along with up to two key/value pairs entered on the
 * page. validate() decides what each pair means and records the decision in key1op and key2op: a
 * removal, an addition, or (for the second pair only) a modification. It reports conflicts as
 * ActionErrors. populateModel() then applies those decisions to the bean and clears the pair
 * fields. validate() must therefore run before populateModel() in the same request, and reset()
 * clears both the decisions and the inputs between requests.
 */
package biz.raldanix.web.forms;

import biz.raldanix.base.Databean;
import biz.raldanix.base.PreferenceSet;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.util.TypeUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Form-Bean class for Preferences.
 */
public class PreferencesForm extends Viewbean {
    protected static Log logger = LogFactory.getLog(PreferencesForm.class);

    /**
     * Codes stored in key1op/key2op, where 0 means no change was accepted for that pair; only pair
     * 2 can ever be set to MODIFY.
     */
    private static int ADD = 1;
    private static int MODIFY = 2;
    /**
     * Set by validate() and read by populateModel(); cleared to 0 by the constructor, by reset()
     * and at the start of every validate().
     */
    private int key1op;
    private int key2op;

    public PreferencesForm() {
        super("biz.raldanix.base.PreferenceSet");
        key1op = key2op = 0;
    }

    /**
     * Maps each of the five operation names to the permission key that guards it for preference
     * sets; a new map is built on every call.
     */
    public Map<String, String> getSecurityMap() {
        Map<String, String> securityMap = new HashMap<String, String>();
        securityMap.put("create", "security.preferenceSet.create");
        securityMap.put("read", "security.preferenceSet.read");
        securityMap.put("update", "security.preferenceSet.update");
        securityMap.put("delete", "security.preferenceSet.delete");
        securityMap.put("incinerate", "security.preferenceSet.incinerate");
        return securityMap;
    }

    public void setBean(PreferenceSet bean) {
        setDatabean(bean);
    }

    public PreferenceSet getBean() {
        return (PreferenceSet) getDatabean();
    }

    /**
     * Builds a one-line summary: the bean title and ':', then 'clé:key' for each non-blank key,
     * with ' valeur:value' added only when that value is non-blank. The length > 1 test adds a
     * separating space only once text precedes. For example, title 'Print', key1 'lang' and value1
     * 'fr' give 'Print: clé:lang valeur:fr'.
     */
    public String getBeanDescription() {
        StringBuilder description = new StringBuilder(128);
        PreferenceSet bean = getBean();
        if (bean != null) {
            description.append(bean.getTitle()).append(':');
        }
        if (!isBlank(prefkey1)) {
            if (description.length() > 1)
                description.append(" ");
            description.append("cl\u00e9:").append(prefkey1);
            if (!isBlank(prefvalue1))
                description.append(" valeur:").append(prefvalue1);
        }
        if (!isBlank(prefkey2)) {
            if (description.length() > 1)
                description.append(" ");
            description.append("cl\u00e9:").append(prefkey2);
            if (!isBlank(prefvalue2))
                description.append(" valeur:").append(prefvalue2);
        }
        return description.toString();
    }

    // key/value pairs setters and getters
    private String prefvalue1;

    public void setPreferenceValue1(String value) {
        prefvalue1 = value;
    }

    public String getPreferenceValue1() {
        return prefvalue1;
    }

    private String prefkey1;

    public void setPreferenceKey1(String key) {
        prefkey1 = key;
    }

    public String getPreferenceKey1() {
        return prefkey1;
    }

    /**
     * When true, validate() treats pair 1 as a deletion request, but only if the bean has a
     * preferences map; populateModel() and reset() set it back to false.
     */
    private boolean removekey1 = false;

    public void setRemoveKey1(boolean removekey1) {
        this.removekey1 = removekey1;
    }

    public boolean getRemoveKey1() {
        return removekey1;
    }

    private String prefvalue2;

    public void setPreferenceValue2(String value) {
        prefvalue2 = value;
    }

    public String getPreferenceValue2() {
        return prefvalue2;
    }

    private String prefkey2;

    public void setPreferenceKey2(String key) {
        prefkey2 = key;
    }

    public String getPreferenceKey2() {
        return prefkey2;
    }

    private boolean removekey2 = false;

    public void setRemoveKey2(boolean removekey2) {
        this.removekey2 = removekey2;
    }

    public boolean getRemoveKey2() {
        return removekey2;
    }

    public void setNewPreferences(String value) {
    }

    /**
     * Binds the given bean, or falls back to initialize() when none is given, then copies the
     * bean's note into the 'note' form property.
     */
    public void populateView(Databean bean, HttpServletRequest request) throws Exception {
        if (bean != null) {
            setDatabean(bean);
        } else {
            this.initialize();
        }
        setProperty("note", this.getBean().getNote());
    }

    /**
     * Applies the outcome of validate(). A removal flag wins over any recorded operation, and
     * removals use the lower-cased key. For a MODIFY the key is lower-cased when a preferences map
     * exists, so it names the same entry validate() looked up; an ADD passes the key as typed.
     * key1op/key2op are not cleared here.
     */
    public void populateModel(HttpServletRequest request, ActionMessages httpMessages) throws Exception {
        PreferenceSet bean = (PreferenceSet) getDatabean();
        logger.debug(">populateModel(): populating..");
        if (removekey1 && bean.getPreferences() != null) {
            bean.getPreferences().remove(prefkey1.toLowerCase());
        } else if (key1op == ADD) {
            bean.insertPreference(prefkey1, prefvalue1);
        }
        if (removekey2 && bean.getPreferences() != null) {
            bean.getPreferences().remove(prefkey2.toLowerCase());
        } else if (key2op == ADD || key2op == MODIFY) {
            bean.insertPreference(key2op == MODIFY && bean.getPreferences() != null ? prefkey2.toLowerCase() : prefkey2, prefvalue2);
        }
        // The note is copied on every submission, whatever happened to the pairs.
        bean.setNote(stripBlanks((String) getProperty("note")));
        // reset for processing of the next pair
        prefkey1 = prefvalue1 = prefkey2 = prefvalue2 = null;
        removekey1 = removekey2 = false;
        logger.debug("populateModel(): preferences: " + bean.toString());
    }

    /**
     * Clears the pair inputs, removal flags and recorded operations so nothing from a previous
     * request gets applied. Unchecked checkboxes are not submitted at all, so the flags must start
     * out false.
     */
    public void reset(ActionMapping httpMapping, HttpServletRequest request) {
        super.reset(httpMapping, request);
        key1op = key2op = 0;
        removekey1 = removekey2 = false;
        prefkey1 = prefvalue1 = prefkey2 = prefvalue2 = null;
    }

    /**
     * Checks the title and both pairs and sets key1op/key2op for populateModel(). Pair 1 is
     * decided first, then pair 2. A MODIFY set in the first block survives because the second
     * block's add branch is skipped when the two keys match ignoring case.
     */
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        final ActionErrors errors = new ActionErrors();
        PreferenceSet bean = (PreferenceSet) getDatabean();
        logger.debug("preferences: " + bean.toString());
        // Drops decisions from an earlier validation so only this submission's pairs are applied.
        key1op = key2op = 0;
        if (isBlank(bean.getTitle()))
            errors.add("bean.title", new ActionMessage("error.required"));
        // Deleting needs both key and value, and the value must equal the stored raw value
        // exactly, case included. For example, key 'lang' with value 'FR' does not remove a stored
        // 'fr'. Without a preferences map the flag is ignored here and the pair is handled as an
        // add.
        if (removekey1 && bean.getPreferences() != null) { // then we delete
            // the pair, if the
            // keys are provided
            if (isBlank(prefkey1)) {
                errors.add("preferenceKey1", new ActionMessage("error.required"));
            } else if (isBlank(prefvalue1)) {
                errors.add("preferenceValue1", new ActionMessage("error.required"));
            } else if (!bean.getPreferences().containsKey(prefkey1.toLowerCase())
                    || isBlank(bean.getRawValue(prefkey1.toLowerCase()))
                    || !prefvalue1.equals(bean.getRawValue(prefkey1.toLowerCase()))) {
                errors.add("preferenceKey1", new ActionMessage("error.preferences.key-value.match"));
                errors.add("preferenceValue1", new ActionMessage("error.preferences.key-value.match"));
            } else {
                logger.info("validate(): REMOVE key [" + prefkey1 + "]");
            }
        } else { // any pair specified is either an add, or
            // for the second, we can also modify
            if (!isBlank(prefkey1) && !isBlank(prefvalue1) && !prefkey1.equalsIgnoreCase(prefkey2)) {
                if (bean.getPreferences() != null && bean.getPreferences().containsKey(prefkey1.toLowerCase())) { // would
                    // be
                    // an
                    // override
                    errors.add("preferenceKey1", new ActionMessage("error.preferences.key.exist"));
                } else {
                    // Stays true unless convert returns normally, so the finally block records an
                    // error when IsManTypeConversionException is thrown; the value is checked
                    // lower-cased, with a null second argument.
                    boolean conversionerror = true;
                    try {
                        TypeUtils.convert(prefvalue1.toLowerCase(), null);
                        conversionerror = false;
                    } catch (IsManTypeConversionException e) {
                        logger.error("type conversion error", e);
                    } finally {
                        if (conversionerror) {
                            errors.add("preferenceValue1", new ActionMessage("error.preferences.type-conversion"));
                        } else {
                            key1op = ADD;
                            logger.info("validate(): ADD key [" + prefkey1 + "]");
                        }
                    }
                }
            } else if (!isBlank(prefkey1) && prefkey1.equals(prefkey2) && !isBlank(prefvalue1)
                    && !prefvalue1.equalsIgnoreCase(prefvalue2)) {
                // Without a preferences map the existence check is skipped and the modification
                // goes straight to the type check.
                if (bean.getPreferences() != null && !bean.getPreferences().containsKey(prefkey2.toLowerCase())) {
                    errors.add("preferenceKey2", new ActionMessage("error.preferences.key.not-exist"));
                } else {
                    boolean conversionerror = true;
                    try {
                        TypeUtils.convert(prefvalue2.toLowerCase(), null);
                        conversionerror = false;
                    } catch (IsManTypeConversionException e) {
                        logger.error("type conversion error", e);
                    } finally {
                        if (conversionerror) {
                            errors.add("preferenceValue2", new ActionMessage("error.preferences.type-conversion"));
                        } else {
                            key2op = MODIFY;
                            logger.info("validate(): MODIFY key [" + prefkey2 + "]");
                        }
                    }
                }
            }
        }
        // perform complete set of validations on the second pair, if it is to be modified.
        if (removekey2 && bean.getPreferences() != null) { // then we delete
            // the pair, if the
            // keys are provided
            if (isBlank(prefkey2)) {
                errors.add("preferenceKey2", new ActionMessage("error.required"));
            } else if (isBlank(prefvalue2)) {
                errors.add("preferenceValue2", new ActionMessage("error.required"));
            } else if (!bean.getPreferences().containsKey(prefkey2.toLowerCase())
                    || isBlank(bean.getRawValue(prefkey2.toLowerCase()))
                    || !prefvalue2.equals(bean.getRawValue(prefkey2.toLowerCase()))) {
                errors.add("preferenceKey2", new ActionMessage("error.preferences.key-value.match"));
                errors.add("preferenceValue2", new ActionMessage("error.preferences.key-value.match"));
            } else {
                logger.debug("validate(): remove key [" + prefkey2 + "]");
            }
        } else {
            // we know here we are adding the second key if the keys are different
            if (!isBlank(prefkey2) && !isBlank(prefvalue2) && !prefkey2.equalsIgnoreCase(prefkey1)) {
                if (bean.getPreferences() != null && bean.getPreferences().containsKey(prefkey2.toLowerCase())) { // would
                    // be
                    // an
                    // override
                    errors.add("preferenceKey2", new ActionMessage("error.preferences.key.exist"));
                } else {
                    boolean conversionerror = true;
                    try {
                        TypeUtils.convert(prefvalue2.toLowerCase(), null);
                        conversionerror = false;
                    } catch (IsManTypeConversionException e) {
                        logger.error("type conversion error", e);
                    } finally {
                        if (conversionerror) {
                            errors.add("preferenceValue2", new ActionMessage("error.preferences.type-conversion"));
                        } else {
                            key2op = ADD;
                            logger.info("validate(): ADD key [" + prefkey2 + "]");
                        }
                    }
                }
            }
        }
        return errors;
    }

}
