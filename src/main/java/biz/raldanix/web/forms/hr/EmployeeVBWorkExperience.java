/*
 * Backs a Struts form for one employee work-experience record that belongs to a parent employee
 * form, `empForm`, and moves data between that record and string properties keyed "hist.*" on the
 * parent. `populateView` selects or creates the record and writes its fields out as strings.
 * `validate` checks the submitted strings. `populateModel` copies them back into the record,
 * attaches a new record to the employee bean, and writes an audit-trail entry describing the
 * changes. The record held in `selectedRecord` is the shared state: `populateModel` casts it
 * without a null check, so `populateView` or another selection must have set it first.
 * `getFrequencies` and `getLevels` supply the option lists the view offers.
 */
package biz.raldanix.web.forms.hr;

import biz.raldanix.account.Wage;
import biz.raldanix.hr.EmployeeWorkExperience;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Frequency;
import biz.raldanix.util.Money;
import biz.raldanix.web.forms.ViewUtils;
import biz.raldanix.web.forms.Viewbean;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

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
 * A backer bean for work experience data.
 *<p>
 * Caution: This bean has a parent object notion.
 *
 * @see    biz.raldanix.hr.EmployeeWorkExperience
 */
public class EmployeeVBWorkExperience extends EmployeeVBRecord {

    /**
     * One logger is shared by all instances and records progress and conversion failures.
     */
    protected static Log logger = LogFactory.getLog(EmployeeVBWorkExperience.class);
    
    ///////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////

    /** Default constructor */
    public EmployeeVBWorkExperience() {
    }
    
    /**
     * A 0..1-1 constructor
     * @param empForm the employee owner form
     */
    public EmployeeVBWorkExperience(EmployeeVB empForm) {
        // Every property read and write, and every resource and locale lookup in this bean, goes
        // through this owner, so methods that touch `empForm` need it set.
        this.empForm = empForm;
    }

    ///////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////

    /** @see biz.raldanix.web.forms.hr.EmployeeVBRecord#getSelectedRecord() */
    @Override
    public EmployeeWorkExperience getSelectedRecord() {
        // Returns a fresh unsaved record instead of null when nothing is selected, so callers can
        // read fields without a null check; that fresh object is not stored, so changes made to it
        // are not kept.
        return (selectedRecord == null ? new EmployeeWorkExperience() : (EmployeeWorkExperience) selectedRecord);
    }

    /**
     * The text of the selected record, if it has an employee.
     * @see biz.raldanix.web.forms.hr.EmployeeVBRecord#getRecordDescription()
     */
    @Override
    public String getRecordDescription() {
        // A record not yet linked to an employee, such as the fresh one `getSelectedRecord`
        // returns when nothing is selected, gives a null description.
        EmployeeWorkExperience r = getSelectedRecord();
        if (r == null || r.getEmployee() == null) return null;
        return (r.getText());
    }
    //
    // Convenience methods
    //
    
    /** Get the frequency values list */
    public List<LabelValueBean> getFrequencies() {
        // Delegates to `ViewUtils`, passing the owner's message resources and locale so the labels
        // match the rest of the form.
        return ViewUtils.getFrequencies(empForm.loadResources(), empForm.getLocale());
    }

    /** Get the level values list */
    public List<LabelValueBean> getLevels() {
        List<LabelValueBean> v = new ArrayList<LabelValueBean>();
        MessageResources resources = empForm.loadResources();
        Locale locale = empForm.getLocale();
        // Falls back to French when the owner has no locale, so the labels below still resolve.
        if (locale == null) locale = Locale.FRENCH;
        // Each option pairs a localized label with the enum constant's name as the submitted
        // value, in the order Managerial, Service, Support; that name is what `populateModel`
        // later stores as the position level.
        v.add(new LabelValueBean(
            resources.getMessage(locale, "form.employee.workExperience.level.management"),
            EmployeeWorkExperience.PositionLevel.Managerial.toString()));
        v.add(new LabelValueBean(
                resources.getMessage(locale, "form.employee.workExperience.level.service"),
                EmployeeWorkExperience.PositionLevel.Service.toString()));
        v.add(new LabelValueBean(
                resources.getMessage(locale, "form.employee.workExperience.level.support"),
                EmployeeWorkExperience.PositionLevel.Support.toString()));
        return (v);
    }
    
    //
    // The overrides 
    //

    /** @see org.apache.struts.action.ActionForm#reset(ActionMapping, HttpServletRequest) */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
    }
  
    /**
     * @see biz.raldanix.web.forms.hr.EmployeeVBRecord#populateView(HttpServletRequest, Long)
     */
    @Override
    public void populateView(HttpServletRequest request
            , Long recordId) throws Exception {
        // Three cases apply. No current record and no id creates a blank record. An id selects
        // that record through `selectRecord`, replacing any current one. No id with a current
        // record keeps it, so a redisplay shows the same record.
        if (this.selectedRecord == null && recordId == null) {
            this.selectedRecord = new EmployeeWorkExperience();
        } else if (recordId != null) selectRecord(recordId);
        EmployeeWorkExperience r =
            (EmployeeWorkExperience) this.selectedRecord;
        // The workExperience attributes
        empForm.setProperty("hist.employer", r.getEmployer());
        empForm.setProperty("hist.country", r.getCountry());
        empForm.setProperty("hist.phone", r.getPhone());
        empForm.setProperty("hist.address", r.getAddress());
        empForm.setProperty("hist.managerName", r.getManagerName());
        empForm.setProperty("hist.managerEmail", r.getManagerEmail());
        empForm.setProperty("hist.managerPhone", r.getManagerPhone());       
        // The wage is split into three string properties. Each missing part (the whole wage, its
        // value or its frequency) is written as an empty string, so values left over from a
        // previously shown record are overwritten.
        if (r.getSalary() != null) {
            if (r.getSalary().getValue() != null) {
                empForm.setProperty("hist.salaryCurrencyCode", r.getSalary().getValue().getCurrencyCode());
                // The amount is written with two decimals and no grouping, so 2500 appears as
                // "2500.00", a form `Double.parseDouble` in `populateModel` reads back.
                empForm.setProperty("hist.salaryAmount", r.getSalary().getValue().amountAsString("###0.00"));
            } else {
                empForm.setProperty("hist.salaryCurrencyCode", "");
                empForm.setProperty("hist.salaryAmount", "");
            }
            if (r.getSalary().getFrequency() != null)
                empForm.setProperty("hist.salaryFrequency"
                    , r.getSalary().getFrequency().getValue());
            else empForm.setProperty("hist.salaryFrequency", "");
        } else {
            empForm.setProperty("hist.salaryCurrencyCode", "");
            empForm.setProperty("hist.salaryAmount", "");
            empForm.setProperty("hist.salaryFrequency", "");
        }
        empForm.setProperty("hist.position", r.getPosition());
        empForm.setProperty("hist.positionType", r.getPositionType());
        empForm.setProperty("hist.positionLevel", r.getPositionLevel());
        // Dates are shown in the `ConvertUtils.toEscape` form, the same text `validate` checks
        // against `ESCAPE_DATE_PATTERN` and `populateModel` converts with `toDate`.
        empForm.setProperty("hist.fromDate", ConvertUtils
            .toEscape(r.getFromDate()));
        empForm.setProperty("hist.toDate", ConvertUtils
            .toEscape(r.getToDate()));
        empForm.setProperty("hist.primaryDuties", r.getPrimaryDuties());
        // Missing hours are shown as "0" rather than blank, matching the 0 that `populateModel`
        // stores for a blank field.
        empForm.setProperty("hist.hoursPerWeek", 
            (r.getHoursPerWeek() != null? r.getHoursPerWeek().toString() : "0"));
        empForm.setProperty("hist.reasonForLeaving", r.getReasonForLeaving());
        empForm.setProperty("hist.note", r.getNote());
    }
    
    /**
     * @see biz.raldanix.web.forms.hr.EmployeeVBRecord#populateModel(HttpServletRequest, ActionMessages)
     */
    @Override
    public void populateModel(HttpServletRequest request
            , ActionMessages errors) throws Exception {
        logger.debug(">populateModel(): begin...");
        // Get records
        EmployeeWorkExperience r = (EmployeeWorkExperience) this.selectedRecord;
        // New record
        if (!r.isPersistent()) {
            // A record not yet persisted is first added to the employee bean, then linked back to
            // it with the employee's key type as the parent type, before any field is copied.
            empForm.getBean().insert(r);
            r.setEmployee(empForm.getBean());
            r.setParentType(empForm.getBean().getKeyType());
        }
        // Compare attributes
        StringBuffer track = new StringBuffer(128);
        // `track` collects "old-->new" fragments joined by "; ", and a blank old value adds
        // nothing before the arrow. For example, an employer set from empty to "Acme" followed by
        // a country changed from "FR" to "BE" gives "-->Acme; FR-->BE".
        String oldValue;
        // The attributes
        oldValue = r.getEmployer();
        r.setEmployer(ConvertUtils.stripBlanks(
            (String) empForm.getProperty("hist.employer")));
        if (!ConvertUtils.isSame(oldValue, r.getEmployer())) {
            if (!ConvertUtils.isBlank(oldValue)) track.append(oldValue);
            track.append("-->").append(r.getEmployer());
        }
        oldValue = r.getCountry();
        r.setCountry(ConvertUtils.stripBlanks(
            (String) empForm.getProperty("hist.country")));
        if (!ConvertUtils.isSame(oldValue, r.getCountry())) {
            // `track.length() > 1` tests whether an earlier fragment exists; any fragment contains
            // "-->", so the buffer is already longer than one character once a change is recorded.
            if (track.length() > 1) track.append("; ");
            if (!ConvertUtils.isBlank(oldValue)) track.append(oldValue);
            track.append("-->").append(r.getCountry());
        }
        oldValue = r.getPhone();
        r.setPhone(ConvertUtils.stripBlanks(
            (String) empForm.getProperty("hist.phone")));
        if (!ConvertUtils.isSame(oldValue, r.getPhone())) {
            if (track.length() > 1) track.append("; ");
            if (!ConvertUtils.isBlank(oldValue)) track.append(oldValue);
            track.append("-->").append(r.getPhone());
        }
        oldValue = r.getAddress();
        r.setAddress(ConvertUtils.stripBlanks(
            (String) empForm.getProperty("hist.address")));
        if (!ConvertUtils.isSame(oldValue, r.getAddress())) {
            if (track.length() > 1) track.append("; ");
            if (!ConvertUtils.isBlank(oldValue)) track.append(oldValue);
            track.append("-->").append(r.getAddress());
        }
        oldValue = r.getManagerName();
        r.setManagerName(ConvertUtils.stripBlanks(
            (String) empForm.getProperty("hist.managerName")));
        if (!ConvertUtils.isSame(oldValue, r.getManagerName())) {
            if (track.length() > 1) track.append("; ");
            if (!ConvertUtils.isBlank(oldValue)) track.append(oldValue);
            track.append("-->").append(r.getManagerName());
        }
        oldValue = r.getManagerEmail();
        r.setManagerEmail(ConvertUtils.stripBlanks(
            (String) empForm.getProperty("hist.managerEmail")));
        if (!ConvertUtils.isSame(oldValue, r.getManagerEmail())) {
            if (track.length() > 1) track.append("; ");
            if (!ConvertUtils.isBlank(oldValue)) track.append(oldValue);
            track.append("-->").append(r.getManagerEmail());
        }
        oldValue = r.getManagerPhone();
        r.setManagerPhone(ConvertUtils.stripBlanks(
            (String) empForm.getProperty("hist.managerPhone")));
        if (!ConvertUtils.isSame(oldValue, r.getManagerPhone())) {
            if (track.length() > 1) track.append("; ");
            if (!ConvertUtils.isBlank(oldValue)) track.append(oldValue);
            track.append("-->").append(r.getManagerPhone());
        }
        // The salary
        logger.debug(">populateModel(): populating the salary...");
        // `salaryOld` stays null when the record had no wage, so the change text then shows only
        // the new value.
        Wage salaryOld = null;
        // The wage is touched only when amount, currency and frequency are all non-blank.
        // Otherwise the stored wage is left as it was, so clearing one of these fields in the form
        // does not remove it.
        if (!(ConvertUtils.isBlank(
                    (String) empForm.getProperty("hist.salaryAmount"))
                || ConvertUtils.isBlank(
                    (String) empForm.getProperty("hist.salaryCurrencyCode"))
                || ConvertUtils.isBlank(
                    (String) empForm.getProperty("hist.salaryFrequency")))) {
            String cc = empForm
                .getProperty("hist.salaryCurrencyCode").toString();
            Double d; 
            // Here, the amount is validated already
            // as a valid number by the validate(...)
            try {
                Wage salaryNew = r.getSalary();
                if (salaryNew == null) salaryNew = new Wage();
                else salaryOld = salaryNew.replica();
                d = Double.parseDouble(
                        empForm.getProperty("hist.salaryAmount").toString());
                // An amount of exactly zero clears the wage by storing null; any other amount
                // builds a `Money` in the submitted currency.
                if (d.doubleValue() == 0.00D) salaryNew = null;
                else {
                    Money salary = new Money(d.doubleValue(), cc);
                    // The value is replaced only when the new `Money` differs from the current
                    // one.
                    if (!salary.equals(salaryNew.getValue()))
                        salaryNew.setValue(salary);
                }
                if (salaryNew != null) salaryNew.setFrequency(
                        Frequency.getInstance(ConvertUtils.stripBlanks(
                                (String) empForm.getProperty("hist.salaryFrequency"))));
                r.setSalary(salaryNew);
                // Change detection compares the `toString` text of the old and new wages, so a
                // change in amount, currency or frequency each produces a fragment.
                String salaryNewString = salaryNew == null? null: salaryNew.toString();
                String salaryOldString = salaryOld == null? null: salaryOld.toString();
                if (!ConvertUtils.isSame(salaryOldString, salaryNewString)) {
                    if (track.length() > 1) track.append("; ");
                    // The wage fragment carries a "Salaire: " label, unlike the other fields,
                    // whose fragments show only values.
                    track.append("Salaire: ");
                    if (!ConvertUtils.isBlank(salaryOldString))
                        track.append(salaryOldString);
                    track.append("-->").append(salaryNewString);
                }
            } catch (NumberFormatException e) {
                // A parse failure is logged and rethrown wrapped, which aborts population; fields
                // handled before the wage have already been changed on the record by then.
                logger.error("Error converting the amount", e);
                throw new Exception("Error converting the amount", e);
            }
        }
        // The position
        oldValue = r.getPosition();
        r.setPosition(ConvertUtils.stripBlanks(
            (String) empForm.getProperty("hist.position")));
        if (!ConvertUtils.isSame(oldValue, r.getPosition())) {
            if (track.length() > 1) track.append("; ");
            if (!ConvertUtils.isBlank(oldValue)) track.append(oldValue);
            track.append("-->").append(r.getPosition());
        }
        oldValue = r.getPositionType();
        r.setPositionType(ConvertUtils.stripBlanks(
            (String) empForm.getProperty("hist.positionType")));
        if (!ConvertUtils.isSame(oldValue, r.getPositionType())) {
            if (track.length() > 1) track.append("; ");
            if (!ConvertUtils.isBlank(oldValue)) track.append(oldValue);
            track.append("-->").append(r.getPositionType());
        }
        oldValue = r.getPositionLevel();
        r.setPositionLevel(ConvertUtils.stripBlanks(
            (String) empForm.getProperty("hist.positionLevel")));
        if (!ConvertUtils.isSame(oldValue, r.getPositionLevel())) {
            if (track.length() > 1) track.append("; ");
            if (!ConvertUtils.isBlank(oldValue)) track.append(oldValue);
            track.append("-->").append(r.getPositionLevel());
        }
        // The dates
        oldValue = ConvertUtils.toEscape(r.getFromDate());
        // For dates, the old value in escaped string form is compared with the raw submitted text
        // rather than with the converted date, so the trail shows the dates as they were entered.
        r.setFromDate(ConvertUtils.toDate(
            (String) empForm.getProperty("hist.fromDate")));
        if (!ConvertUtils.isSame(oldValue,
            (String) empForm.getProperty("hist.fromDate"))) {
            if (track.length() > 1) track.append("; ");
            if (!ConvertUtils.isBlank(oldValue)) track.append(oldValue);
            track.append("-->").append(
                (String) empForm.getProperty("hist.fromDate"));
        }
        oldValue = ConvertUtils.toEscape(r.getToDate());
        r.setToDate(ConvertUtils.toDate(
            (String) empForm.getProperty("hist.toDate")));
        if (!ConvertUtils.isSame(oldValue,
            (String) empForm.getProperty("hist.toDate"))) {
            if (track.length() > 1) track.append("; ");
            if (!ConvertUtils.isBlank(oldValue)) track.append(oldValue);
            track.append("-->").append(
                (String) empForm.getProperty("hist.toDate"));
        }
        // Blank hours are stored as 0. Non-blank text goes through `Integer.valueOf`, which throws
        // `NumberFormatException` for non-numeric text, a case `validate` reports beforehand.
        if (!Viewbean.isBlank((String) empForm.getProperty("hist.hoursPerWeek")))
            r.setHoursPerWeek(Integer.valueOf((String) empForm.getProperty("hist.hoursPerWeek")));
        else r.setHoursPerWeek(0);
        // Duties, reason for leaving and note are copied without change tracking, so edits to them
        // add nothing to the audit text.
        r.setPrimaryDuties(ConvertUtils.stripBlanks(
            (String) empForm.getProperty("hist.primaryDuties")));
        r.setReasonForLeaving(ConvertUtils.stripBlanks(
            (String) empForm.getProperty("hist.reasonForLeaving")));
        r.setNote(ConvertUtils.stripBlanks(
            (String) empForm.getProperty("hist.note")));
        // Track changes
        if (track.length() > 1 && r.isPersistent()) {
            // For a persisted record the message is prefixed with the employer name, for example
            // "Acme:FR-->BE", and logged as a modification under the remote user.
            track.insert(0, r.getEmployer().concat(":"));
            empForm.getBean().insertAuditTrail(
                    request.getRemoteUser(),
                "audittrail.employee.employmentHistory.modified",
                track.toString());
        } else if (track.length() > 1) {
            // For a record not yet persisted, only the employer name is logged as an addition.
            // This happens whenever any tracked field produced a fragment, which is normally the
            // case when a blank record is filled in.
            empForm.getBean().insertAuditTrail(
                    request.getRemoteUser(),
                "audittrail.employee.employmentHistory.added",
                r.getEmployer());
        }
        logger.debug(">populateModel(): done");
    }
    
    /**
     * @see biz.raldanix.web.forms.hr.EmployeeVBRecord#validate(ActionMapping, HttpServletRequest)
     */
    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        // Errors are keyed "property(name)" so the view can show each message beside its field;
        // the checks below all run, and none stops at the first error.
        ActionErrors errors = new ActionErrors();
        logger.debug("validate: begin");
        // Employer, position, start date and reason for leaving are required; end date, wage and
        // hours are optional.
        if (Viewbean.isBlank((String) empForm.getProperty("hist.employer")))
            errors.add("property(hist.employer)",
                new ActionMessage("error.required"));
        if (Viewbean.isBlank((String) empForm.getProperty("hist.position")))
            errors.add("property(hist.position)",
                new ActionMessage("error.required"));
        // A blank start date gets a required error. Otherwise the date must parse with
        // `ESCAPE_DATE_PATTERN`, the same pattern `populateView` writes.
        if (Viewbean.isBlank((String) empForm.getProperty("hist.fromDate")))
            errors.add("property(hist.fromDate)",
                new ActionMessage("error.required"));
        else if (ConvertUtils.getDate(
                (String) empForm.getProperty("hist.fromDate"), 
                ConvertUtils.ESCAPE_DATE_PATTERN) == null)
            errors.add("property(hist.fromDate)",
                new ActionMessage("error.date.format"));
        // The end date may be blank, but if given it must parse with the same pattern, otherwise a
        // format error is added.
        if (!Viewbean.isBlank((String) empForm.getProperty("hist.toDate"))
            && ConvertUtils.getDate(
                (String) empForm.getProperty("hist.toDate"),
                ConvertUtils.ESCAPE_DATE_PATTERN) == null)
            errors.add("property(hist.toDate)",
                new ActionMessage("error.date.format"));
        if (Viewbean.isBlank((String) empForm.getProperty("hist.reasonForLeaving")))
            errors.add("property(hist.reasonForLeaving)",
                new ActionMessage("error.required"));
        // The salary
        double amount = validateAmountProperty(errors, "hist.salaryAmount");
        // A currency is required once an amount is given
        validateCurrencyProperty(errors, "hist.salaryCurrencyCode",
            amount != 0.00D);
        // A frequency is needed only when a nonzero amount was parsed. A blank or unparsable
        // amount returns 0, so currency and frequency are then not required, although an
        // unparsable amount still has its own error.
        if (amount != 0.00D && ConvertUtils.isBlank((String) empForm.getProperty("hist.salaryFrequency")))
            errors.add("property(hist.salaryFrequency)",
                new ActionMessage("error.required"));
        // Hours per week
        if (!Viewbean.isBlank((String) empForm.getProperty("hist.hoursPerWeek"))) {
            try {
                // Only negative values are invalid here, so a submitted "0" is accepted. A blank
                // field is accepted too and stored as 0 by populateModel.
                if (Integer.parseInt((String) empForm.getProperty("hist.hoursPerWeek")) < 0)
                    errors.add("property(hist.hoursPerWeek)",
                        new ActionMessage("error.number.negative"));
            } catch (NumberFormatException e) {
                // Text that is not an integer, such as "40.5" or "abc", gets a format error
                // instead of a negative-number error.
                errors.add("property(hist.hoursPerWeek)",
                        new ActionMessage("error.number.format"));
            }
        }
        logger.debug("validate: end");
        // An empty `ActionErrors` means the input passed every check.
        return (errors);
    }
    
    /**
     * Validates the amount held by the given property.
     * @return the amount, or 0 if blank or invalid
     */
    protected double validateAmountProperty(ActionMessages errors, String propName) {
        // `d` starts at 0 and stays 0 for blank or unparsable text. A parsed value below 1, for
        // example "0.5", is reported but still returned, so the caller treats it as a given amount
        // and requires a currency and a frequency.
        double d = 0.00D;
        if (!ConvertUtils.isBlank((String) empForm.getProperty(propName))) try {
            d = Double.parseDouble(
                    (String) empForm.getProperty(propName));
            if (d < 1)
                errors.add("property(".concat(propName).concat(")"),
                    new ActionMessage("error.amount.lowerThanZero"));
        } catch (NumberFormatException nfe) {
            logger.debug("Invalid amount", nfe);
            errors.add("property(".concat(propName).concat(")"),
                new ActionMessage("error.amount.invalid"));
        }
        return (d);
    }
    
    /**
     * Validates the currency code held by the given property.
     * @return the currency, or null if blank or invalid
     */
    protected Currency validateCurrencyProperty(ActionMessages errors, String propName, boolean required) {
        String valueStr = (String) empForm.getProperty(propName);
        Currency value = null;
        // A blank value is an error only when `required` is set; a blank optional value returns
        // null without an error.
        if (required && ConvertUtils.isBlank(valueStr))
            errors.add("property(".concat(propName).concat(")"),
                new ActionMessage("error.required"));
        else if (!ConvertUtils.isBlank(valueStr)) try {
            // `Currency.getInstance` accepts only ISO 4217 codes such as "EUR" and throws for
            // anything else. That throw is caught here and turned into a currency error, and the
            // method returns null.
            value = Currency.getInstance(valueStr);
        } catch (Exception nfe) {
            logger.debug("Invalid currency at: ".concat(propName), nfe);
            errors.add("property(".concat(propName).concat(")"),
                new ActionMessage("error.currency.invalid"));
        }
        return (value);
    }
}
