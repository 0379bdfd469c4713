/*
 * Binds an employee's time-benefit record to the shared employee form and handles its day balances
 * per year. populateView shows the type and note and clears the adjustment fields. validate checks
 * the type against the existing records and checks up to two year/day pairs of initial days.
 * populateModel stores the type and note and writes an audit entry when the type changes, and
 * fillInitialEntries allocates the initial days to a record it is given. validateAdjustment checks
 * the year, days and note that fillAdjustment applies to the selected record.
 */
package biz.raldanix.web.forms.hr;

import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManUserMissingException;
import biz.raldanix.hr.EmployeeRecordImpl;
import biz.raldanix.hr.TimeBenefit;
import biz.raldanix.hr.TimeBenefit.Type;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.forms.Viewbean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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

public class EmployeeVBTimeBenefit extends EmployeeVBRecord {

	protected static Log	logger	= LogFactory.getLog(EmployeeVBTimeBenefit.class);

	public EmployeeVBTimeBenefit() {
	}

	public EmployeeVBTimeBenefit(EmployeeVB ef) {
		this.empForm = ef;
	}

	@Override
	public TimeBenefit getSelectedRecord() {
		// Falls back to a new blank record that is not stored in selectedRecord, so each call
		// without a selection gives another instance.
		return (TimeBenefit) (this.selectedRecord == null ? new TimeBenefit() : this.selectedRecord);
	}

	@Override
	public String getRecordDescription() {
		final TimeBenefit rec = getSelectedRecord();
		// The description is the French type label, then the availability details in square
		// brackets if they are not blank, then the employee name; details "5 j" give "<label> [5
		// j] <name>".
		if (rec == null || rec.getType() == null) {
			return null;
		}

		final StringBuilder sb = new StringBuilder(128);
		if (rec.getType() != null) {
			sb.append(rec.getType().inFrench());
		}
		final String s = rec.getAvailabilityDetails();
		if (!ConvertUtils.isBlank(s)) {
			sb.append(" [");
			sb.append(s);
			sb.append(']');
		}
		if (rec.getEmployee() != null) {
			sb.append(" ").append(rec.getEmployee().getName());
		}
		return (sb.length() < 1 ? null : sb.toString());
	}

	/**
	 * @return all benefit types with their localized labels
	 */
	public List<LabelValueBean> getTypes() {
		final List<LabelValueBean> list = new ArrayList<LabelValueBean>();

		final MessageResources res = this.empForm.loadResources();
		Locale locale = this.empForm.getLocale();
		if (locale == null) {
			locale = Locale.FRENCH;
		}
		for (final Type t : Type.values()) {
			// There is one entry per Type constant, in declaration order; the label uses the
			// type's i18n key in the form's locale, French if none is set, and the value is the
			// constant name that populateModel parses with Type.valueOf.
			list.add(new LabelValueBean(res.getMessage(locale, t.getI18nKey()), t.toString()));
		}
		return list;
	}

	/**
	 * @return the benefit types not used by any of the records
	 */
	public Collection<Type> getUnusedTypes() {
		// The list starts with every type and drops the type of each record in the inherited
		// records list, which leaves the types not yet used; each remove drops one occurrence, and
		// a null type removes nothing.
		final Collection<Type> list = new ArrayList<Type>();
		list.addAll(Arrays.asList(Type.values()));
		for (final EmployeeRecordImpl r : records) {
			final TimeBenefit tb = (TimeBenefit) r;
			list.remove(tb.getType());
		}
		return list;
	}

	/**
	 * @see org.apache.struts.action.ActionForm#reset(org.apache.struts.action.ActionMapping,
	 *      javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
	}

	/**
	 * @see biz.raldanix.web.forms.hr.EmployeeVBRecord#populateView(javax.servlet.http.HttpServletRequest, java.lang.Long)
	 */
	@Override
	public void populateView(final HttpServletRequest request, Long key) throws Exception {
		if (this.selectedRecord == null && key == null) {
			this.selectedRecord = new TimeBenefit();
		} else if (key != null) {
			selectRecord(key);
		}

		final TimeBenefit rec = getSelectedRecord();
		// A missing type is shown as an empty string rather than null.
		this.empForm.setProperty("timeBenefit.type", rec.getType() == null ? "" : rec.getType().toString());
		this.empForm.setProperty("timeBenefit.note", rec.getNote());
		// The adjustment fields are reset on every display, so this method never carries a
		// previous year, day count or adjustment note over.
		this.empForm.setProperty("timeBenefit.year", "");
		this.empForm.setProperty("timeBenefit.days", "");
		this.empForm.setProperty("timeBenefit.adjustNote", "");
	}

	/**
	 * @see biz.raldanix.web.forms.hr.EmployeeVBRecord#populateModel(javax.servlet.http.HttpServletRequest,
	 *      org.apache.struts.action.ActionMessages)
	 */
	@Override
	public void populateModel(final HttpServletRequest request, final ActionMessages messages) throws Exception {
		TimeBenefit rec;

		logger.debug(">populateModel(): begin...");
		rec = getSelectedRecord();
		// A record that is not yet persistent is added to the employee bean and linked to it
		// before its fields are set.
		if (!rec.isPersistent()) {
			this.empForm.getBean().insert(rec);
			rec.setEmployee(this.empForm.getBean());
			rec.setParentType(this.empForm.getBean().getKeyType());
		}
		// Trail labels use getMessage without a locale argument, so they follow the resources'
		// default locale rather than the form locale used by getTypes.
		final MessageResources res = this.empForm.loadResources();

		final StringBuilder sbTrail = new StringBuilder(128);
		Type oldType = rec.getType();
		String s = ConvertUtils.stripBlanks((String) this.empForm.getProperty("timeBenefit.type"));
		rec.setType(s == null ? null : Type.valueOf(s));
		// The submitted text is compared with the old type's name, where a missing old type
		// becomes the text "null"; on a change the pair is written with localized labels, and an
		// absent side is left empty.
		if (!ConvertUtils.isSame(s, String.valueOf(oldType))) {
			if (sbTrail.length() > 1) {
				sbTrail.append("; ");
			}
			if (oldType != null) {
				sbTrail.append(res.getMessage(oldType.getI18nKey()));
			}
			sbTrail.append("-->");
			if (rec.getType() != null) {
				sbTrail.append(res.getMessage(rec.getType().getI18nKey()));
			}
		}
		s = ConvertUtils.stripBlanks((String) this.empForm.getProperty("timeBenefit.note"));
		// The note is saved without comparison, so editing only the note writes no audit entry.
		rec.setNote(s);

		// A persistent record's trail is prefixed with its key and new type label, so key 42 going
		// from label A to label B gives "[42] B: A-->B"; otherwise an "added" entry holds just the
		// new label. Both branches read the new type's i18n key, so they depend on the non-blank
		// type that validate requires.
		if (sbTrail.length() > 1 && rec.isPersistent()) {
			sbTrail.insert(0, "[".concat(rec.getKey().toString()).concat("] ").concat(res.getMessage(rec.getType()
					.getI18nKey())).concat(": "));
			this.empForm.getBean().insertAuditTrail(
					request.getRemoteUser(),
					"audittrail.employee.timeBenefit.modified",
					sbTrail.toString());
		} else if (sbTrail.length() > 1) {
			this.empForm.getBean().insertAuditTrail(
					request.getRemoteUser(),
					"audittrail.employee.timeBenefit.added",
					res.getMessage(rec.getType().getI18nKey()));
		}
		logger.debug(">populateModel(): done");
	}

	/**
	 * <p>Applies the adjustment entered in the form to the selected record.
	 * 
	 * @param reason
	 * @throws IsManException
	 */
	public void fillAdjustment(String reason) throws IsManException {
		logger.debug(">fillAdjustment(): begin...");
		// A blank year or day count stays at zero, which skips the adjustment below; these are the
		// fields that populateView clears.
		final TimeBenefit leave = getSelectedRecord();
		// adjust days if a year and a non-zero number are entered
		int adjYear = 0;
		String ayear = Viewbean.stripBlanks((String) this.empForm.getProperty("timeBenefit.year"));
		if (!Viewbean.isBlank(ayear)) {
			adjYear = Integer.parseInt(ayear);
		}
		Float adjDays = 0f;
		String adays = Viewbean.stripBlanks((String) this.empForm.getProperty("timeBenefit.days"));
		if (!Viewbean.isBlank(adays)) {
			adjDays = Float.parseFloat(adays);
		}
		// Only a positive year and a non-zero day count lead to adjust, so zero days entered
		// here change nothing. Malformed text throws NumberFormatException;
		// validateAdjustment checks these same fields.
		if (adjYear > 0 && adjDays != 0) {
			// The adjustment note comes from its own field and the reason from the caller, and
			// both go to adjust together with the year and the signed day count.
			String adjNote = ConvertUtils.stripBlanks((String) this.empForm.getProperty("timeBenefit.adjustNote"));
			leave.adjust(adjYear, adjDays, reason, adjNote);
		}
		logger.debug(">fillAdjustment(): done");
	}

	/**
	 * Allocates the initial days entered in the form for up to two years.
	 * 
	 * @param leave
	 * @param reason
	 */
	public void fillInitialEntries(final TimeBenefit leave, final String reason) throws IsManUserMissingException {
		logger.debug(">fillInitialEntries(): begin...");
		// The method reads two independent pairs, year1/days1 and year2/days2, and blank fields
		// stay zero; text that validate marks as malformed would throw NumberFormatException here.
		int initYear = 0;
		String ayear = Viewbean.stripBlanks((String) this.empForm.getProperty("timeBenefit.year1"));
		if (!Viewbean.isBlank(ayear)) {
			initYear = Integer.parseInt(ayear);
		}
		Float initAmount = 0f;
		String adays = Viewbean.stripBlanks((String) this.empForm.getProperty("timeBenefit.days1"));
		if (!Viewbean.isBlank(adays)) {
			initAmount = Float.parseFloat(adays);
		}
		ayear = Viewbean.stripBlanks((String) this.empForm.getProperty("timeBenefit.year2"));
		int initYear2 = 0;
		if (!Viewbean.isBlank(ayear)) {
			initYear2 = Integer.parseInt(ayear);
		}
		adays = Viewbean.stripBlanks((String) this.empForm.getProperty("timeBenefit.days2"));
		Float initAmount2 = 0f;
		if (!Viewbean.isBlank(adays)) {
			initAmount2 = Float.parseFloat(adays);
		}
		// A pair is allocated only when both its year and its day count are positive, the first
		// pair before the second, and each allocation uses the record's own note; year1 set to the
		// current year with days1 = 25 and year2 blank gives one allocation of 25 days.
		if (initYear > 0 && initAmount > 0) {
			leave.allocate(initYear, initAmount, reason, leave.getNote());
		}
		if (initYear2 > 0 && initAmount2 > 0) {
			leave.allocate(initYear2, initAmount2, reason, leave.getNote());
		}
		logger.debug(">fillInitialEntries(): done");
	}

	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		ActionMessage error;
		final ActionErrors errors = new ActionErrors();
		String types;

		logger.debug("validate: begin");

		// type check
		types = (String) this.empForm.getProperty("timeBenefit.type");
		// In the first stage the type is required, and any error here returns before the year
		// checks.
		if (Viewbean.isBlank(types)) {
			error = new ActionMessage("error.required");
			errors.add("property(timeBenefit.type)", error);
		}
		// The raw submitted text is compared with each record's type name, and the first match
		// adds a duplicate error under "property(timeBenefit.type)error" and stops the loop.
		if (errors.isEmpty() && this.records != null && !this.records.isEmpty()) {
			for (final EmployeeRecordImpl r : this.records) {
				final TimeBenefit tb = (TimeBenefit) r;
				if (tb.getType().toString().equals(types)) {
					error = new ActionMessage("error.employee.timeBenefit.duplicate");
					errors.add("property(timeBenefit.type)error", error);
					break;
				}
			}
		}
		logger.debug("validate: 1");
		if (!errors.isEmpty()) {
			return errors;
		}
		logger.debug("validate: 2");
		// year 1
		int year = 0;
		// A year must match 20xx and be no older than last year, so with current year Y, Y-1
		// passes and Y-2 gives error.number.format; year errors return before the day count is
		// read.
		String ayear = Viewbean.stripBlanks((String) this.empForm.getProperty("timeBenefit.year1"));
		if (!Viewbean.isBlank(ayear)) {
			if (!ayear.matches("20[0-9]{2}")) {
				error = new ActionMessage("error.number.format");
				errors.add("property(timeBenefit.year1)error", error);
			} else {
				try {
					year = Integer.parseInt(ayear);
					if (year < ConvertUtils.getCurrentYear() - 1) {
						error = new ActionMessage("error.number.format");
						errors.add("property(timeBenefit.year1)error", error);
					}
				} catch (final NumberFormatException e) {
					logger.debug("NumberFormatException while converting timeBenefit.year1", e);
					error = new ActionMessage("error.number.format");
					errors.add("property(timeBenefit.year1)error", error);
				}
			}
		}
		logger.debug("validate: 3");
		if (!errors.isEmpty()) {
			return errors;
		}
		logger.debug("validate: 4");
		Float amount = 0f;
		// Days must not be negative, and a positive count needs a valid year; a year left blank
		// keeps year at 0, so days without a year give error.required on year1.
		String adays = Viewbean.stripBlanks((String) this.empForm.getProperty("timeBenefit.days1"));
		if (!Viewbean.isBlank(adays)) {
			try {
				amount = Float.parseFloat(adays);
				if (amount < 0) {
					error = new ActionMessage("error.number.format");
					errors.add("property(timeBenefit.days1)error", error);
				} else if (amount > 0 && year <= 0) {
					error = new ActionMessage("error.required");
					errors.add("property(timeBenefit.year1)error", error);
				}
			} catch (final NumberFormatException e) {
				logger.debug("NumberFormatException while converting timeBenefit.days1", e);
				error = new ActionMessage("error.number.format");
				errors.add("property(timeBenefit.days1)error", error);
			}
		}
		// A year with blank, zero or unparseable days lands here, because amount is still 0 in
		// each of those cases.
		if (year > 0 && amount <= 0) {
			error = new ActionMessage("error.required");
			errors.add("property(timeBenefit.days1)error", error);
		}
		logger.debug("validate: 5");
		// year 2
		int year2 = 0;
		// The second pair follows the same rules; errors from days1 are still in the list and also
		// trigger the return below, so days2 is checked only when everything before it passed.
		String ayear2 = Viewbean.stripBlanks((String) this.empForm.getProperty("timeBenefit.year2"));
		if (!Viewbean.isBlank(ayear2)) {
			if (!ayear2.matches("20[0-9]{2}")) {
				error = new ActionMessage("error.number.format");
				errors.add("property(timeBenefit.year2)error", error);
			} else {
				try {
					year2 = Integer.parseInt(ayear2);
					if (year2 < ConvertUtils.getCurrentYear() - 1) {
						error = new ActionMessage("error.number.format");
						errors.add("property(timeBenefit.year2)error", error);
					}
				} catch (final NumberFormatException e) {
					logger.debug("NumberFormatException while converting timeBenefit.year2", e);
					error = new ActionMessage("error.number.format");
					errors.add("property(timeBenefit.year2)error", error);
				}
			}
		}
		logger.debug("validate: 6");
		if (!errors.isEmpty()) {
			return errors;
		}
		logger.debug("validate: 7");
		// Errors from these days2 checks do not stop the method; they are returned with the rest.
		Float amount2 = 0f;
		String adays2 = Viewbean.stripBlanks((String) this.empForm.getProperty("timeBenefit.days2"));
		if (!Viewbean.isBlank(adays2)) {
			try {
				amount2 = Float.parseFloat(adays2);
				if (amount2 < 0) {
					error = new ActionMessage("error.number.format");
					errors.add("property(timeBenefit.days2)error", error);
				} else if (amount2 > 0 && year2 <= 0) {
					error = new ActionMessage("error.required");
					errors.add("property(timeBenefit.year2)error", error);
				}
			} catch (final NumberFormatException e) {
				logger.debug("NumberFormatException while converting timeBenefit.days2", e);
				error = new ActionMessage("error.number.format");
				errors.add("property(timeBenefit.days2)error", error);
			}
		}
		if (year2 > 0 && amount2 <= 0) {
			error = new ActionMessage("error.required");
			errors.add("property(timeBenefit.days2)error", error);
		}

		logger.debug("validate: end");
		return errors;
	}

	/**
	 * <p>
	 * Validates the adjustment fields of the form.
	 */
	public ActionErrors validateAdjustment() {
		ActionMessage error;
		final ActionErrors errors = new ActionErrors();

		logger.debug("validateAdjustment: begin");
		// required property
		if (Viewbean.isBlank((String) this.empForm.getProperty("timeBenefit.adjustNote"))) {
			error = new ActionMessage("error.required");
			errors.add("property(timeBenefit.adjustNote)error", error);
		}
		// check year
		String ayear;
		int adjYear = 0;
		ayear = Viewbean.stripBlanks((String) this.empForm.getProperty("timeBenefit.year"));
		if (Viewbean.isBlank(ayear)) {
			error = new ActionMessage("error.required");
			errors.add("property(timeBenefit.year)error", error);
		} else if (!ayear.matches("20[0-9]{2}")) {
			error = new ActionMessage("error.number.format");
			errors.add("property(timeBenefit.year)error", error);
		} else {
			try {
				adjYear = Integer.parseInt(ayear);
				if (adjYear < ConvertUtils.getCurrentYear() - 1) {
					error = new ActionMessage("error.number.format");
					errors.add("property(timeBenefit.year)error", error);
				}
			} catch (final NumberFormatException e) {
				logger.debug("NumberFormatException while converting timeBenefit.year", e);
				error = new ActionMessage("error.number.format");
				errors.add("property(timeBenefit.year)error", error);
			}
		}
		if (!errors.isEmpty()) {
			return errors;
		}
		// can't balance below 0
		// check days
		if (Viewbean.isBlank((String) this.empForm.getProperty("timeBenefit.days"))) {
			error = new ActionMessage("error.required");
			errors.add("property(timeBenefit.days)", error);
		} else {
			try {
				final Float d = Float.parseFloat((String) this.empForm.getProperty("timeBenefit.days"));
				TimeBenefit leave = getSelectedRecord();
				if (d < 0 && !leave.hasProvision(adjYear, d)) {
					Float av = leave.getAvailability(adjYear);
					error = new ActionMessage("error.hr.timeBenefit.insufficient.provision", d, av);
					errors.add("property(timeBenefit.days)", error);
				}
			} catch (final NumberFormatException e) {
				logger.debug("NumberFormatException while converting timeBenefit.days", e);
				error = new ActionMessage("error.number.format");
				errors.add("property(timeBenefit.days)", error);
			}
		}
		return errors;
	}

	/**
	 * <p>
	 * Redemption is not performed here; always returns null.
	 */
	public Float doRedeem(String note) {
		return null;
	}
}
