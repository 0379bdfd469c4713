/*
 * Validates Struts form input. Each validate method reads a raw string through propValue, converts
 * it to a typed value, and checks it against sign and required rules. On failure it adds an
 * ActionMessage to the shared errors collection under the key built by key(). An instance wraps
 * one Viewbean and one ActionMessages, and its settings (mappedProperty, zeroAllowed,
 * errorKeySuffix) apply to every later call, so set them before validating the fields they should
 * affect. In mapped mode names are looked up on the view bean; otherwise each name carries its own
 * value as "key:value". Static helpers check IP address text and scan text for injection and
 * script patterns.
 */
package biz.raldanix.web.forms;

import biz.raldanix.util.ConvertUtils;

import java.util.Currency;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Helper class to perform common validation on form
 */
public class ValidatorHelper {

    /**
     * Used only at debug level, to record the parse exception behind an error that is also added
     * to the messages.
     */
    protected static Log logger = LogFactory.getLog(ValidatorHelper.class);

    /**
     * Required rules; required() is true only for REQUIRED, so NOT_REQUIRED, REQUIRED_WITH_ZERO or
     * any other value leaves a blank field optional.
     */
    public static final int NOT_REQUIRED = 0;
    public static final int REQUIRED = 1;

    /**
     * Sign rules are compared by equality, and a sign is rejected only when one rule is ALLOWED
     * and the other is NOT_ALLOWED; passing both NOT_ALLOWED rejects neither sign.
     */
    public static final int POSITIVE_ALLOWED = 2;
    public static final int POSITIVE_NOT_ALLOWED = 3;

    public static final int NEGATIVE_ALLOWED = 4;
    public static final int NEGATIVE_NOT_ALLOWED = 5;

    public static final int REQUIRED_WITH_ZERO = 9;

    /**
     * Each pattern is used with String.matches, which must match the whole input, so the leading
     * and trailing [\s\S]* let the core pattern occur anywhere.
     */
    public static final String SQL_INJECTION_REGEX = "[\\s\\S]*((%27)|(')|(%3D)|(=)|(/)|(%2F)|(\")|((%22)|(-|%2D){2})|(%23)|(%3B)|(;))+[\\s\\S]*";
    /**
     * Matches "exec" followed by whitespace or plus signs, then "sp" or "xp" and at least one word
     * character; case-sensitive, so "EXEC" does not match.
     */
    public static final String EXEC_COMMAND_REGEX = "[\\s\\S]*(exec(\\s|\\+)+(s|x)p\\w+)[\\s\\S]*";
    /**
     * Matches a hash or ampersand anywhere, or either of two percent-encoded sequences.
     */
    public static final String UNAUTHORIZED_CHARS_REGEX = "[\\s\\S]*((%23)|#|&|(%26))[\\s\\S]*";
    /**
     * Matches a less-than sign, optional slashes, one or more lowercase letters, digits or percent
     * signs, then a greater-than sign; "<b>" matches but "<B>" does not.
     */
    public static final String SIMPLE_XSS_REGEX = "[\\s\\S]*((%3C)|<)((%2F)|/)*[a-z0-9%]+((%3E)|>)[\\s\\S]*";
    /**
     * Matches a less-than sign, the letters i, m, g in either case, at least one non-newline
     * character, then a greater-than sign, e.g. "<img src=x>".
     */
    public static final String IMAGE_XSS_REGEX = "[\\s\\S]*((%3C)|<)((%69)|i|I|(%49))((%6D)|m|M|(%4D))((%67)|g|G|(%47))[^\\n]+((%3E)|>)[\\s\\S]*";
    /**
     * Matches the lowercase letters of "script" in order with optional whitespace between them,
     * anywhere in the text, so a plain word such as "description" also matches.
     */
    public static final String SCRIPT_XSS_REGEX = "[\\s\\S]*((%73)|s)(\\s)*((%63)|c)(\\s)*((%72)|r)(\\s)*((%69)|i)(\\s)*((%70)|p)(\\s)*((%74)|t)[\\s\\S]*";
    /**
     * The tail after "l" is optional and has no trailing wildcard, so "eval" must end the input or
     * be followed by "(" or a space: "medieval" matches, "evaluate" does not.
     */
    public static final String EVAL_XSS_REGEX = "[\\s\\S]*((%65)|e)(\\s)*((%76)|v)(\\s)*((%61)|a)(\\s)*((%6C)|l)((\\(|[ ])[\\s\\S]*)?";

    /**
     * Source of field values when mappedProperty is true; not read otherwise.
     */
    private Viewbean viewBean;
    /**
     * Shared sink for every error; validators only ever add to it and never clear it.
     */
    private ActionMessages errors;

    /**
     * Defaults to true, so names are looked up on the view bean unless switched off.
     */
    private boolean mappedProperty = true;

    /**
     * Defaults to false, so a required number that parses to zero is reported as missing.
     */
    private boolean zeroAllowed;

    /**
     * Appended to every error key by key(); starts empty so keys are unchanged.
     */
    private String errorKeySuffix = "";

    /**
     * Prevent instantiating through this class.
     */
    private ValidatorHelper(final Viewbean viewBean, final ActionMessages errors) {
        this.viewBean = viewBean;
        this.errors = errors;
    }

    /**
     * Create instance with beans to act upon.
     * 
     * @param viewbean a collector bean.
     * @param messages a more structured errors.
     * @return a usable instance.
     */
    public static ValidatorHelper getInstance(final Viewbean viewbean, final ActionMessages messages) {
        // Each call returns a fresh instance with default settings, so settings changed on one
        // instance do not carry over.
        return new ValidatorHelper(viewbean, messages);
    }

    public boolean isMappedProperty() {
        return this.mappedProperty;
    }

    /**
     * This is a query to bean API.
     * 
     * <pre>
     * viewBean.getProperty(field).
     * </pre>
     * 
     * @param mappedProperty set <code>true</code> to lookup properties from viewbean.
     */
    public void setMappedProperty(boolean mappedProperty) {
        this.mappedProperty = mappedProperty;
    }

    public boolean isZeroAllowed() {
        return zeroAllowed;
    }

    /**
     * Sets whether zero counts as a value for required numbers (default <code>false</code>).
     * @param zeroAllowed set <code>false</code> to make numbers required.
     */
    public void setZeroAllowed(boolean zeroAllowed) {
        this.zeroAllowed = zeroAllowed;
    }

    public void setErrorKeySuffix(String errorKeySuffix) {
        // A null suffix is tolerated: key() then appends nothing.
        this.errorKeySuffix = errorKeySuffix;
    }

    public String getErrorKeySuffix() {
        return errorKeySuffix;
    }

    public void resetErrorKeySuffix() {
        // Restores the empty default so later errors go under the plain keys again.
        this.errorKeySuffix = "";
    }

    /**
     * 
     * @param propertyName a which can be <code>java.bean.property</code> without a value,
     *  and <code><userProvidedKey>:<Value></code> 
     * @return the property value, or <code>null</code> if there is none
     */
    protected String propValue(String propertyName) {
        String value = null;
        // Mapped mode casts the bean property to String, so the bean must hold a String or null
        // there.
        if (this.mappedProperty) {
            value = (String) viewBean.getProperty(propertyName);
        } else {
            // Unmapped mode takes everything after the first colon: "amount:12" gives "12",
            // "a:b:c" gives "b:c", and "amount:" gives null because the name ends in a colon.
            if (propertyName.charAt(propertyName.length() - 1) != ':') {
                value = propertyName.substring(propertyName.indexOf(':') + 1);
                // The literal text "null" is treated as no value, so "amount:null" behaves like a
                // blank field.
                if ("null".equals(value)) {
                    value = null;
                }
            }
        }
        return value;
    }

    /**
     * Builds the key under which error messages for a property are stored,
     * followed by the error key suffix.
     * 
     * @param propertyName key tobe used against error message
     * @return string that helps locate error message
     */
    protected String key(String propertyName) {
        String key;
        // Mapped keys take the form "property(amount)" plus the suffix, e.g. suffix "_2" gives
        // "property(amount)_2".
        if (this.mappedProperty) {
            key = "property(".concat(propertyName).concat(")");
        } else {
            // Unmapped keys are the text before the first colon, so "amount:12" gives "amount";
            // the name must contain a colon, since indexOf returns -1 otherwise and substring then
            // throws.
            key = propertyName.substring(0, propertyName.indexOf(':'));
        }
        return this.errorKeySuffix == null ? key : key + errorKeySuffix;
    }

    /**
     * Returns the value only when ViewUtils.isValidTextInput accepts it; rejected text returns
     * null and adds "error.invalid.text", and blank input returns null with "error.required" only
     * for REQUIRED.
     */
    public String validateValidText(String propertyName, int requiredRule) {
        String value = null;
        if (!ConvertUtils.isBlank(propValue(propertyName))) {
            value = this.propValue(propertyName);

            if (!ViewUtils.isValidTextInput(value)) {
                errors.add(key(propertyName), new ActionMessage("error.invalid.text"));
                value = null;
            }
        } else {
            if (required(requiredRule)) {
                errors.add(key(propertyName), new ActionMessage("error.required"));
            }
        }
        return value;
    }

    /**
     * Returns the raw value untouched, or null when blank; no content checks are made.
     */
    public String validate(String propertyName, int requiredRule) {
        String value = null;
        if (!ConvertUtils.isBlank(propValue(propertyName))) {
            value = propValue(propertyName);
        } else {
            if (required(requiredRule)) {
                errors.add(key(propertyName), new ActionMessage("error.required"));
            }
        }
        return value;
    }

    public Currency validateCurrency(String propertyName, int requiredRule) {
        // Uppercases before lookup so "usd" and "USD" both resolve; an unknown code makes
        // Currency.getInstance throw, which is caught, logged and reported as
        // "error.currency.invalid" with a null result.
        String value = propValue(propertyName);
        Currency currency = null;
        if (!ConvertUtils.isBlank(value)) {
            try {
                currency = Currency.getInstance(value.toUpperCase());
            } catch (Exception e) {
                logger.debug("Invalid currency at: ".concat(key(propertyName)), e);
                errors.add(key(propertyName), new ActionMessage("error.currency.invalid"));
            }
        } else {
            if (required(requiredRule)) {
                errors.add(key(propertyName), new ActionMessage("error.required"));
            }
        }
        return currency;
    }

    public double validateAmountPositive(String propertyName, int requiredRule) {
        return validateAmount(propertyName, POSITIVE_ALLOWED, NEGATIVE_NOT_ALLOWED, requiredRule);
    }

    public double validateAmountNegative(String propertyName, int requiredRule) {
        return validateAmount(propertyName, POSITIVE_NOT_ALLOWED, NEGATIVE_ALLOWED, requiredRule);
    }

    public double validateAmount(String propertyName, int requiredRule) {
        return validateAmount(propertyName, POSITIVE_ALLOWED, NEGATIVE_ALLOWED, requiredRule);
    }

    /**
     * The parsed amount is returned even when a sign or zero error was added, so callers must
     * check the errors rather than the return value; blank or unparsable input returns 0.
     */
    public double validateAmount(String propertyName, int positiveRule, int negativeRule, int requiredRule) {
        double amount = 0;
        if (!ConvertUtils.isBlank(propValue(propertyName))) {
            try {
                // Trims and strips commas before parsing, so " 1,234.50 " becomes 1234.5; the
                // value is read a second time here rather than reused from the blank check.
                amount = Double.parseDouble(propValue(propertyName).trim().replaceAll(",", ""));
                if (amount < 0 && positiveAllowed(positiveRule) && !negativeAllowed(negativeRule)) {
                    errors.add(key(propertyName), new ActionMessage("error.amount.lowerThanZero"));
                } else if (amount > 0 && !positiveAllowed(positiveRule) && negativeAllowed(negativeRule)) {
                    errors.add(key(propertyName), new ActionMessage("error.amount.greaterThanZero"));
                } else if (amount == 0 && required(requiredRule) && !isZeroAllowed()) {
                    errors.add(key(propertyName), new ActionMessage("error.required"));
                }
            } catch (NumberFormatException e) {
                logger.debug("Invalid amount amount for: " + key(propertyName), e);
                errors.add(key(propertyName), new ActionMessage("error.amount.invalid"));
            }

        } else {
            if (required(requiredRule)) {
                errors.add(key(propertyName), new ActionMessage("error.required"));
            }
        }
        return amount;
    }

    /**
     * Same flow as validateAmount but parses an int, so a decimal like "1.5" or a value beyond the
     * int range fails with "error.number.integerFormat" and returns 0.
     */
    public int validateInt(String propertyName, int positiveRule, int negativeRule, int requiredRule) {
        int intValue = 0;
        if (!ConvertUtils.isBlank(propValue(propertyName))) {
            try {
                intValue = Integer.parseInt(propValue(propertyName).trim().replaceAll(",", ""));
                if (intValue < 0 && positiveAllowed(positiveRule) && !negativeAllowed(negativeRule)) {
                    errors.add(key(propertyName), new ActionMessage("error.number.negative"));
                } else if (intValue > 0 && !positiveAllowed(positiveRule) && negativeAllowed(negativeRule)) {
                    errors.add(key(propertyName), new ActionMessage("error.amount.positive"));
                } else if (intValue == 0 && required(requiredRule) && !isZeroAllowed()) {
                    errors.add(key(propertyName), new ActionMessage("error.required"));
                }
            } catch (NumberFormatException e) {
                logger.debug("Format error in " + key(propertyName), e);
                errors.add(key(propertyName), new ActionMessage("error.number.integerFormat"));
            }
        } else {
            if (required(requiredRule)) {
                errors.add(key(propertyName), new ActionMessage("error.required"));
            }
        }
        return intValue;
    }

    public int validateInt(String propertyName, int requiredRule) {
        return validateInt(propertyName, POSITIVE_ALLOWED, NEGATIVE_ALLOWED, requiredRule);
    }

    public int validateIntPositive(String propertyName, int requiredRule) {
        return validateInt(propertyName, POSITIVE_ALLOWED, NEGATIVE_NOT_ALLOWED, requiredRule);
    }

    public int validateIntNegative(String propertyName, int requiredRule) {
        return validateInt(propertyName, POSITIVE_NOT_ALLOWED, NEGATIVE_ALLOWED, requiredRule);
    }

    /**
     * Unlike the primitive validators, each failure branch resets the result to null, so a
     * non-null return means the value passed every check; blank input returns null whether
     * required or not.
     */
    public Long validateLong(String propertyName, int positiveRule, int negativeRule, int requiredRule) {
        Long value = null;
        if (!ConvertUtils.isBlank(propValue(propertyName))) {
            try {
                value = Long.valueOf(propValue(propertyName).trim().replaceAll(",", ""));
                // Comparisons against 0 auto-unbox the Long; value is non-null here because
                // Long.valueOf either returns or throws.
                if (value < 0 && positiveAllowed(positiveRule) && !negativeAllowed(negativeRule)) {
                    value = null;
                    errors.add(key(propertyName), new ActionMessage("error.number.negative"));
                } else if (value > 0 && !positiveAllowed(positiveRule) && negativeAllowed(negativeRule)) {
                    value = null;
                    errors.add(key(propertyName), new ActionMessage("error.amount.positive"));
                } else if (value == 0 && required(requiredRule) && !isZeroAllowed()) {
                    value = null;
                    errors.add(key(propertyName), new ActionMessage("error.required"));
                }
            } catch (NumberFormatException e) {
                logger.debug("Format error in " + key(propertyName), e);
                value = null;
                errors.add(key(propertyName), new ActionMessage("error.number.integerFormat"));
            }

        } else {
            if (required(requiredRule)) {
                value = null;
                errors.add(key(propertyName), new ActionMessage("error.required"));
            }
        }
        return value;
    }

    public Long validateLong(String propertyName, int requiredRule) {
        return validateLong(propertyName, POSITIVE_ALLOWED, NEGATIVE_ALLOWED, requiredRule);
    }

    public Long validateLongPositive(String propertyName, int requiredRule) {
        return validateLong(propertyName, POSITIVE_ALLOWED, NEGATIVE_NOT_ALLOWED, requiredRule);
    }

    public Long validateLongNegative(String propertyName, int requiredRule) {
        return validateLong(propertyName, POSITIVE_NOT_ALLOWED, NEGATIVE_ALLOWED, requiredRule);
    }

    /**
     * Same checks as validateInt but with Float.parseFloat, so "2.5" and "1,000.25" parse;
     * failures return the value parsed so far, or 0 if parsing failed.
     */
    public float validateFloat(String propertyName, int positiveRule, int negativeRule, int requiredRule) {
        float floatValue = 0;
        if (!ConvertUtils.isBlank(propValue(propertyName))) {
            try {
                floatValue = Float.parseFloat(propValue(propertyName).trim().replaceAll(",", ""));
                if (floatValue < 0 && positiveAllowed(positiveRule) && !negativeAllowed(negativeRule)) {
                    errors.add(key(propertyName), new ActionMessage("error.number.negative"));
                } else if (floatValue > 0 && !positiveAllowed(positiveRule) && negativeAllowed(negativeRule)) {
                    errors.add(key(propertyName), new ActionMessage("error.amount.positive"));
                } else if (floatValue == 0 && required(requiredRule) && !isZeroAllowed()) {
                    errors.add(key(propertyName), new ActionMessage("error.required"));
                }
            } catch (NumberFormatException e) {
                logger.debug("Format error in " + key(propertyName), e);
                errors.add(key(propertyName), new ActionMessage("error.number.format"));
            }
        } else {
            if (required(requiredRule)) {
                errors.add(key(propertyName), new ActionMessage("error.required"));
            }
        }
        return floatValue;
    }

    public float validateFloat(String propertyName, int requiredRule) {
        return validateFloat(propertyName, POSITIVE_ALLOWED, NEGATIVE_ALLOWED, requiredRule);
    }

    public float validateFloatPositive(String propertyName, int requiredRule) {
        return validateFloat(propertyName, POSITIVE_ALLOWED, NEGATIVE_NOT_ALLOWED, requiredRule);
    }

    public float validateFloatNegative(String propertyName, int requiredRule) {
        return validateFloat(propertyName, POSITIVE_NOT_ALLOWED, NEGATIVE_ALLOWED, requiredRule);
    }

    public float validatePercent(String propertyName, int requiredRule) {
        return validatePercent(propertyName, POSITIVE_ALLOWED, NEGATIVE_ALLOWED, requiredRule);
    }

    public float validatePercentPositive(String propertyName, int requiredRule) {
        return validatePercent(propertyName, POSITIVE_ALLOWED, NEGATIVE_NOT_ALLOWED, requiredRule);
    }

    public float validatePercentNegative(String propertyName, int requiredRule) {
        return validatePercent(propertyName, POSITIVE_NOT_ALLOWED, NEGATIVE_ALLOWED, requiredRule);
    }

    /**
     * Text that ViewUtils.isPercent accepts is converted by ViewUtils.percentValue and checked
     * with the same sign and zero rules; anything else is handed to validateFloat, which reads the
     * property again and adds its own errors.
     */
    public float validatePercent(String propertyName, int positiveRule, int negativeRule, int requiredRule) {
        float percent = 0;
        String value = propValue(propertyName);
        if (!ConvertUtils.isBlank(value)) {
            if (ViewUtils.isPercent(value)) {
                try {
                    percent = ViewUtils.percentValue(value.trim());
                    if (percent < 0 && positiveAllowed(positiveRule) && !negativeAllowed(negativeRule)) {
                        errors.add(key(propertyName), new ActionMessage("error.number.negative"));
                    } else if (percent > 0 && !positiveAllowed(positiveRule) && negativeAllowed(negativeRule)) {
                        errors.add(key(propertyName), new ActionMessage("error.amount.positive"));
                    } else if (percent == 0 && required(requiredRule) && !isZeroAllowed()) {
                        errors.add(key(propertyName), new ActionMessage("error.required"));
                    }
                } catch (NumberFormatException e) {
                    logger.debug("Format error in " + key(propertyName), e);
                    errors.add(key(propertyName), new ActionMessage("error.number.format"));
                }
            } else {
                // This fallback returns whatever validateFloat returns, including 0 on a parse
                // failure, and the float checks run instead of the percent ones.
                percent = validateFloat(propertyName, positiveRule, negativeRule, requiredRule);
            }

        } else {
            if (required(requiredRule)) {
                errors.add(key(propertyName), new ActionMessage("error.required"));
            }
        }

        return percent;

    }

    /**
     * Returns true only for four dot-separated octets with no surrounding text; null returns
     * false.
     */
    public static boolean validateIp(String value) {

        boolean pass = true;
        if (value != null && value.matches("^(([3-9]\\d?|[01]\\d{0,2}|2\\d?|2[0-4]\\d|25[0-5])\\.){3}([3-9]\\d?|[01]\\d{0,2}|2\\d?|2[0-4]\\d|25[0-5])$")) {

        } else {
        pass = false;
        }
        return pass;
    }

    private static boolean positiveAllowed(int rule) {
        return POSITIVE_ALLOWED == rule;
    }

    private static boolean negativeAllowed(int rule) {
        return NEGATIVE_ALLOWED == rule;
    }

    private static boolean required(int rule) {
        return REQUIRED == rule;
    }

    public Date validateDate(String propertyName, int requiredRule) {

        // The date stays null unless the text matches ConvertUtils.DATE_REGEX and
        // ConvertUtils.getDate returns a value, so either failure yields "error.date.format".
        Date date = null;
        String value = propValue(propertyName);

        if (!ConvertUtils.isBlank(value)) {
            if (value.matches(ConvertUtils.DATE_REGEX)) {
                date = ConvertUtils.getDate(value, ConvertUtils.ESCAPE_DATE_PATTERN);
            }

            if (date == null) {
                errors.add(key(propertyName), new ActionMessage("error.date.format"));
            }

        } else {
            if (required(requiredRule)) {
                errors.add(key(propertyName), new ActionMessage("error.required"));
            }
        }

        return date;

    }

    /**
     * 
     * @param messages collects the error message, if any
     * @param value input
     * @param messageKey where error was found is encoded using this param
     * @param escape when true escape input for testing, else not
     */
    public static void validateCrossSiteScripting(ActionMessages messages, String value, String messageKey, boolean escape) {

        // Blank input is skipped entirely and adds nothing.
        if (!ConvertUtils.isBlank(value)) {
            String escapedForSql = value;
            String escapedForChars = value;

            // Escaping replaces quote, double quote, slash and semicolon in the SQL copy, and
            // ampersand and hash in the character copy, with brace tokens, so those plain
            // characters no longer trigger the first and third checks; every other check still
            // tests the raw value.
            if (escape) {
                escapedForSql = value.replaceAll("'", "{apos}").replaceAll("\"", "{quot}").replaceAll("/", "{fslash}").replaceAll(";", "{scolon}");
                escapedForChars = value.replaceAll("&", "{amp}").replaceAll("#", "{num}");
            }

            // The checks form an else-if chain in fixed order, so at most one message is added per
            // call and an earlier match hides any later one.
            if (escapedForSql.matches(SQL_INJECTION_REGEX)) {
                // The false flag makes Struts use the text as the message itself rather than as a
                // resource key.
                messages.add(messageKey, new ActionMessage("Please remove invalid characters [SQL Injection]", false));
            } else if (value.matches(EXEC_COMMAND_REGEX)) {
                messages.add(messageKey, new ActionMessage("Please remove invalid characters [Exec Command]", false));
            } else if (escapedForChars.matches(UNAUTHORIZED_CHARS_REGEX)) {
                messages.add(messageKey, new ActionMessage("Please remove invalid characters [Unauthorized Chars]", false));
            } else if (value.matches(SIMPLE_XSS_REGEX)) {
                messages.add(messageKey, new ActionMessage("Please remove invalid characters [Simple XSS]", false));
            } else if (value.matches(IMAGE_XSS_REGEX)) {
                messages.add(messageKey, new ActionMessage("Please remove invalid characters [Image XSS]", false));
            } else if (value.matches(SCRIPT_XSS_REGEX)) {
                messages.add(messageKey, new ActionMessage("Please remove invalid characters [Script XSS]", false));
            } else if (value.matches(EVAL_XSS_REGEX)) {
                messages.add(messageKey, new ActionMessage("Please remove invalid characters [Eval XSS]", false));
            }
        }
    }
}
