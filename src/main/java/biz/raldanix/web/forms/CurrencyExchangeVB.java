/*
 * Backs a Struts form for currency exchange records by moving values between a CurrencyExchange
 * databean and the string properties kept by the Viewbean superclass. populateView writes the
 * bean's fields out as strings, validate checks the submitted strings, and populateModel parses
 * them back onto the same bean. A bean must be set by initialize or populateView before
 * populateModel runs, because populateModel reads fields through getBean without a null check.
 * populateModel also depends on validate having accepted the dates and rates first. The static
 * getExchange looks up the stored rate for a date, moving a Saturday or Sunday back to the
 * preceding Friday.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.CurrencyExchange;
import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.util.ConvertUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;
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

public class CurrencyExchangeVB extends Viewbean {
    /**
     * Static so that the static getExchange lookup can log through it as well as the instance
     * methods.
     */
    protected static Log logger = LogFactory.getLog(CurrencyExchangeVB.class);

    public CurrencyExchangeVB() {
        // The superclass receives the fully qualified name of CurrencyExchange as a string, not
        // the Class object.
        super(biz.raldanix.account.CurrencyExchange.class.getName());
    }

    /**
     * A new map is built on each call, so callers may change it without affecting later calls. It
     * maps the five operation names to their security keys.
     */
    public Map<String, String> getSecurityMap() {
        Map map = new HashMap();
        map.put("create", "security.currencyExchange.create");
        map.put("read", "security.currencyExchange.read");
        map.put("update", "security.currencyExchange.update");
        map.put("delete", "security.currencyExchange.delete");
        map.put("incinerate", "security.currencyExchange.incinerate");
        return map;
    }

    public void setBean(CurrencyExchange bean) {
        setDatabean(bean);
    }

    /**
     * The cast fails with ClassCastException if setDatabean was given a Databean of another type.
     */
    public CurrencyExchange getBean() {
        return (CurrencyExchange) getDatabean();
    }

    /**
     * Returns null rather than throwing when no bean has been set yet.
     */
    public String getBeanDescription() {
        CurrencyExchange cxa = getBean();
        return (cxa == null) ? null : cxa.toString();
    }

    /**
     * loadResources runs first so that i18n is ready for the label lookups. Each value has the
     * form BEAN.property[type], where the bracketed hint names how the search input is treated,
     * such as string-uppercase, date or float.
     */
    public List getSearchFields() {
        loadResources();
        Locale loc = getLocale();
        List fields = new ArrayList();
        fields.add(new LabelValueBean(i18n.getMessage(loc,
                "form.currencyExchange.target"),
                "BEAN.targetCurrencyCode[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc,
                "form.currencyExchange.source"),
                "BEAN.sourceCurrencyCode[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc,
                "form.currencyExchange.table.validFrom"),
                "BEAN.validFrom[date]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc,
                "form.currencyExchange.table.validTo"),
                "BEAN.validTo[date]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc,
                "form.currencyExchange.reference"),
                "BEAN.reference[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc,
                "form.currencyExchange.multiplyRate"),
                "BEAN.multiplyRate[float]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc,
                "form.currencyExchange.divideRate"),
                "BEAN.divideRate[float]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc,
                "form.field.createdDate"),
                "BEAN.createdDate[date]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc,
                "form.field.createdBy"),
                "BEAN.createdBy[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc,
                "form.field.modifiedDate"),
                "BEAN.datestamp[date]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc,
                "form.field.modifiedBy"),
                "BEAN.userstamp[string-uppercase]"));
        return fields;
    }

    /**
     * Only the locale is refreshed here; the form's property values are not cleared.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        resetLocale(request);
    }

    public void initialize() throws Exception {
        super.initialize();
        Databean bean = getDatabean();
        // With no bean set yet, a new CurrencyExchange is used so the view can be populated and
        // later calls to getBean do not return null.
        if (bean == null) bean = new biz.raldanix.account.CurrencyExchange();
        populateView(bean, null);
    }

    public void populateView(Databean baseBean,
                             HttpServletRequest request)
            throws Exception {
        setDatabean(baseBean);
        CurrencyExchange bean = getBean();
        setProperty("targetCurrencyCode", bean.getTargetCurrencyCode());
        setProperty("sourceCurrencyCode", bean.getSourceCurrencyCode());
        setProperty("reference", bean.getReference());
        // Dates are written in escape form, and populateModel compares submitted text against this
        // same form to tell whether a date changed.
        setProperty("validFrom", ConvertUtils.toEscape(bean.getValidFrom()));
        setProperty("validTo", ConvertUtils.toEscape(bean.getValidTo()));
        // A rate of zero or below is shown as an empty string instead of a number, so 0.0 gives ""
        // while 1.25f gives "1.25".
        setProperty("multiplyRate", (bean.getMultiplyRate() > 0) ?
                String.valueOf(bean.getMultiplyRate()) : "");
        setProperty("divideRate", (bean.getDivideRate() > 0) ?
                String.valueOf(bean.getDivideRate()) : "");
        setProperty("exchangeRateType", bean.getExchangeRateType());
        setProperty("note", bean.getNote());
    }

    public void populateModel(HttpServletRequest request,
                              ActionMessages errors)
            throws Exception {
        logger.debug(">populateModel():populating CurrencyExchange bean");
        CurrencyExchange bean = getBean();

        // A blank field keeps the bean's current value, and a value equal to the stored one apart
        // from letter case is not written back. For example, if the bean holds "USD" and the input
        // is "usd", the bean still holds "USD".
        if (!isBlank((String) getProperty("targetCurrencyCode"))) {
            String code = (String) getProperty("targetCurrencyCode");
            if (!code.equalsIgnoreCase(bean.getTargetCurrencyCode())) {
                bean.setTargetCurrencyCode(code);
            }
        }
        if (!isBlank((String) getProperty("sourceCurrencyCode"))) {
            String code = (String) getProperty("sourceCurrencyCode");
            if (!code.equalsIgnoreCase(bean.getSourceCurrencyCode())) {
                bean.setSourceCurrencyCode(code);
            }
        }
        if (!isBlank((String) getProperty("reference"))) {
            String ref = (String) getProperty("reference");
            if (!ref.equalsIgnoreCase(bean.getReference()))
                bean.setReference(ref);
        }
        if (!isBlank((String) getProperty("exchangeRateType"))) {
            String ert = (String) getProperty("exchangeRateType");
            if (!ert.equalsIgnoreCase(bean.getExchangeRateType()))
                bean.setExchangeRateType(ert);
        }
        if (!isBlank((String) getProperty("validFrom"))) {
            String date = (String) getProperty("validFrom");
            // Text that matches the stored date's escape form is skipped, so an unchanged date is
            // not parsed again. Changed text is parsed and set directly, so this step relies on
            // validate having rejected text that getDate cannot read.
            if (!date.equalsIgnoreCase(ConvertUtils.toEscape(bean.getValidFrom()))) {
                bean.setValidFrom(ConvertUtils.getDate(date, ConvertUtils.ESCAPE_DATE_PATTERN));
            }
        }
        if (!isBlank((String) getProperty("validTo"))) {
            String date = (String) getProperty("validTo");
            if (!date.equalsIgnoreCase(ConvertUtils.toEscape(bean.getValidTo()))) {
                bean.setValidTo(ConvertUtils.getDate(date, ConvertUtils.ESCAPE_DATE_PATTERN));
            }
        }
        if (!isBlank((String) getProperty("multiplyRate"))) {
            String rate = (String) getProperty("multiplyRate");
            // Unlike the text fields, a non-blank rate is always set, with no check for whether it
            // changed. A parse failure is rethrown as a plain Exception that carries only the
            // message, not the original exception.
            try {
                bean.setMultiplyRate(Float.parseFloat(rate));
            }
            catch (NumberFormatException nfe) {
                logger.error("PopulateModel(): error", nfe);
                throw new Exception(nfe.getMessage());
            }
        }
        if (!isBlank((String) getProperty("divideRate"))) {
            String rate = (String) getProperty("divideRate");
            try {
                bean.setDivideRate(Float.parseFloat(rate));
            }
            catch (NumberFormatException nfe) {
                logger.error("PopulateModel(): error", nfe);
                throw new Exception(nfe.getMessage());
            }
        }
        // The note is the only field that a blank input clears: blank sets null, and different
        // non-blank text sets the new value. The check ignores letter case.
        String note = (String) getProperty("note");
        if (!isBlank(note) &&
                !note.equalsIgnoreCase(bean.getNote()))
            bean.setNote(note);
        else if (isBlank(note)) bean.setNote(null);

        logger.debug(">populateModel(): CurrencyExchange bean populated");
    }

    /**
     * Every check runs even after an earlier one fails, so all field errors come back together.
     * Each error is keyed as property(name) so the page can show it beside its field.
     */
    public ActionErrors validate(ActionMapping mapping,
                                 HttpServletRequest request) {
        ActionErrors errors = new ActionErrors();
        if (isBlank((String) getProperty("targetCurrencyCode"))) {
            errors.add("property(targetCurrencyCode)",
                    new ActionMessage("error.required"));
        } else {
            try {
                // Currency.getInstance rejects anything that is not an ISO 4217 code. Upper-casing
                // first lets "eur" pass, in line with the upper-case search hints.
                Currency.getInstance(((String) getProperty("targetCurrencyCode")).toUpperCase());
            }
            catch (Exception e) {
                errors.add("property(targetCurrencyCode)", new ActionMessage("error.currency.invalid"));
            }
        }
        if (isBlank((String) getProperty("sourceCurrencyCode"))) {
            errors.add("property(sourceCurrencyCode)",
                    new ActionMessage("error.required"));
        } else {
            try {
                Currency.getInstance(((String) getProperty("sourceCurrencyCode")).toUpperCase());
            }
            catch (Exception e) {
                errors.add("property(sourceCurrencyCode)", new ActionMessage("error.currency.invalid"));
            }
        }
        // This check runs only when both codes have passed the checks above, so both values are
        // present here. The comparison ignores letter case.
        if (errors.isEmpty() && ((String) getProperty("sourceCurrencyCode")).equalsIgnoreCase((String) getProperty("targetCurrencyCode"))) {
            // The mismatch error is added under both fields so it appears beside each input.
            errors.add("property(sourceCurrencyCode)", new ActionMessage("error.currency.match"));
            errors.add("property(targetCurrencyCode)", new ActionMessage("error.currency.match"));
        }
        if (isBlank((String) getProperty("reference"))) {
            errors.add("property(reference)",
                    new ActionMessage("error.required"));
        }
        if (isBlank((String) getProperty("validFrom"))) {
            errors.add("property(validFrom)",
                    new ActionMessage("error.required"));
        } else {
            // A null from getDate means the text does not fit ESCAPE_DATE_PATTERN.
            Date validFrom = ConvertUtils.getDate((String) getProperty("validFrom"), ConvertUtils.ESCAPE_DATE_PATTERN);
            if (validFrom == null) {
                errors.add("property(validFrom)",
                        new ActionMessage("error.date.format"));
            } else if (ConvertUtils.isWeekend(validFrom)) {
                errors.add("property(validFrom)",
                        new ActionMessage("error.date.weekend"));
            }
        }
        if (isBlank((String) getProperty("validTo"))) {
            errors.add("property(validTo)",
                    new ActionMessage("error.required"));
        } else {
            Date validTo = ConvertUtils.getDate((String) getProperty("validTo"), ConvertUtils.ESCAPE_DATE_PATTERN);
            if (validTo == null) {
                errors.add("property(validTo)",
                        new ActionMessage("error.date.format"));
            } else if (ConvertUtils.isWeekend(validTo)) {
                errors.add("property(validTo)",
                        new ActionMessage("error.date.weekend"));
            }
        }
        // multiplyRate is required and must be above zero, so "0" is rejected under the
        // lowerThanZero key. divideRate below is optional but must also be above zero when given.
        if (isBlank((String) getProperty("multiplyRate"))) {
            errors.add("property(multiplyRate)",
                    new ActionMessage("error.required"));
        } else {
            try {
                if (Float.parseFloat((String) getProperty("multiplyRate")) <= 0) {
                    errors.add("property(multiplyRate)",
                            new ActionMessage("error.amount.lowerThanZero"));
                }
            }
            catch (NumberFormatException nfe) {
                errors.add("property(multiplyRate)",
                        new ActionMessage("error.amount.invalid"));
            }
        }
        if (!isBlank((String) getProperty("divideRate"))) {
            try {
                if (Float.parseFloat((String) getProperty("divideRate")) <= 0) {
                    errors.add("property(divideRate)",
                            new ActionMessage("error.amount.lowerThanZero"));
                }
            }
            catch (NumberFormatException nfe) {
                errors.add("property(divideRate)",
                        new ActionMessage("error.amount.invalid"));
            }
        }
        return errors;
    }

    /**
     * A null date means the current time. The caller's Date is cloned and not modified.
     */
    public static CurrencyExchange getExchange(Date date) {
        logger.debug("getExchange(): date " + ConvertUtils.getDate(date));
        Calendar calendar = GregorianCalendar.getInstance();
        if (date != null) {
            calendar.setTime((Date) date.clone());
        } else {
            date = (Date) calendar.getTime().clone();
        }
        // adjust date as exchange rates for SATURDAY or SUNDAY not recorded
        int daynumber = calendar.get(Calendar.DAY_OF_WEEK);
        // Sunday goes back two days and Saturday one, so both land on the Friday before. For
        // example, a Sunday the 14th becomes Friday the 12th, while a Wednesday is unchanged. The
        // time of day is kept as it was.
        if (daynumber == Calendar.SUNDAY) {
            logger.debug("getExchange(): SUNDAY " + ConvertUtils.dateToString(calendar.getTime(), "EEEE MMM d yyyy "));
            calendar.add(Calendar.DAY_OF_YEAR, -2);
        } else if (daynumber == Calendar.SATURDAY) {
            logger.debug("getExchange(): SATURDAY " + ConvertUtils.dateToString(calendar.getTime(), "EEEE MMM d yyyy "));
            calendar.add(Calendar.DAY_OF_YEAR, -1);
        }
        // The shifted date replaces both the caller's date and the current-time copy set above, so
        // this is the value used for the lookup.
        date = calendar.getTime();
        // load the exchange rate for date
        logger.debug("getExchange(): load rate for " + ConvertUtils.getDate(date));
        // The named query exchange_rate receives the same date for both of its parameters, each
        // typed as a date, and its single result is cast to CurrencyExchange.
        return (CurrencyExchange) DAOProxy.getInstance(CurrencyExchange.class).
                getSingleObject("exchange_rate",
                        new Object[]{date, date},
                        new String[]{"date", "date"});
    }
}
