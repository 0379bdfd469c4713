/*
 * Binds one spoken-language record of an employee to the shared employee form. populateView copies
 * the record's language, four skill levels and note into "lang.*" form properties, and validate
 * requires each of them except the note. populateModel writes them back to the record and builds
 * an old-->new trail for an audit entry. The record and the form live in the inherited fields
 * selectedRecord and empForm, and populateModel casts selectedRecord without a null check, so a
 * record must be selected before it runs. getLevels supplies the six choices that the skill fields
 * carry as enum constant names.
 */
package biz.raldanix.web.forms.hr;

import biz.raldanix.hr.SpokenLanguage;
import biz.raldanix.hr.SpokenLanguage.Level;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.forms.Viewbean;

import java.util.ArrayList;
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

public class EmployeeVBSpokenLanguage extends EmployeeVBRecord {

	protected static Log	logger	= LogFactory.getLog(EmployeeVBSpokenLanguage.class);

	public EmployeeVBSpokenLanguage() {
	}

	/**
	 * Every property read and write in this class goes through the form given here.
	 */
	public EmployeeVBSpokenLanguage(EmployeeVB ef) {
		this.empForm = ef;
	}

	@Override
	public SpokenLanguage getSelectedRecord() {
		// With nothing selected, a fresh blank record is returned but not stored, so each such
		// call gives another instance.
		return (SpokenLanguage) (this.selectedRecord == null ? new SpokenLanguage() : this.selectedRecord);
	}

	@Override
	public String getRecordDescription() {
		final SpokenLanguage rec = getSelectedRecord();
		// Yields the record's text only once the record is attached to an employee, which
		// populateModel does for new records; otherwise the result is null.
		return (rec != null && rec.getEmployee() != null ? rec.getText() : null);
	}

	/**
	 * @return the selectable language levels with their localized labels
	 */
	public List<LabelValueBean> getLevels() {
		final List<LabelValueBean> list = new ArrayList<LabelValueBean>();

		final MessageResources resources = this.empForm.loadResources();
		// Labels come from the form's message resources, and French is used when the form has no
		// locale.
		Locale locale = this.empForm.getLocale();
		if (locale == null) {
			locale = Locale.FRENCH;
		}

		// The list order is the order the levels are offered in, and each value is the constant
		// name that populateModel turns back into a Level with valueOf.
		list.add(new LabelValueBean(resources.getMessage(locale, "text.no"), Level.NON.toString()));
		list.add(new LabelValueBean(resources.getMessage(locale, "text.passable"), Level.PASSABLE.toString()));
		list.add(new LabelValueBean(resources.getMessage(locale, "text.bien"), Level.BIEN.toString()));
		list.add(new LabelValueBean(resources.getMessage(locale, "text.assez_bien"), Level.ASSEZ_BIEN.toString()));
		list.add(new LabelValueBean(resources.getMessage(locale, "text.tres_bien"), Level.TRES_BIEN.toString()));
		list.add(new LabelValueBean(resources.getMessage(locale, "text.excellent"), Level.EXCELLENT.toString()));

		return list;
	}

	/**
	 * @see org.apache.struts.action.ActionForm#reset(org.apache.struts.action.ActionMapping,
	 *      javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
	}

	@Override
	public void populateView(final HttpServletRequest request, Long key) throws Exception {
		// There are three cases: no selection and no key starts a new record; a key selects the
		// matching record through selectRecord; a selection with no key keeps the current record.
		if (this.selectedRecord == null && key == null) {
			this.selectedRecord = new SpokenLanguage();
		} else if (key != null) {
			selectRecord(key);
		}

		final SpokenLanguage rec = (SpokenLanguage) this.selectedRecord;
		this.empForm.setProperty("lang.language", rec.getLanguage());
		this.empForm.setProperty("lang.readingSkill", rec.getReadingSkill());
		this.empForm.setProperty("lang.speakingSkill", rec.getSpeakingSkill());
		this.empForm.setProperty("lang.writingSkill", rec.getWritingSkill());
		this.empForm.setProperty("lang.comprehension", rec.getComprehension());
		this.empForm.setProperty("lang.note", rec.getNote());
	}

	@Override
	public void populateModel(final HttpServletRequest request, final ActionMessages messages) throws Exception {
		SpokenLanguage rec;

		logger.debug(">populateModel(): begin...");
		rec = (SpokenLanguage) this.selectedRecord;
		// A record that is not yet persistent is first added to the employee bean and linked to
		// it, before any field is copied.
		if (!rec.isPersistent()) {
			this.empForm.getBean().insert(rec);
			rec.setEmployee(this.empForm.getBean());
			rec.setParentType(this.empForm.getBean().getKeyType());
		}

		// The trail gets one old-->new pair per changed field, separated by "; ", with the old
		// part left out when it was blank; a language going from empty to Anglais, then reading
		// going from PASSABLE to BIEN, gives "-->Anglais; PASSABLE-->BIEN".
		final StringBuffer sbTrail = new StringBuffer(128);
		String oldValue = rec.getLanguage();
		rec.setLanguage(ConvertUtils.stripBlanks((String) this.empForm.getProperty("lang.language")));
		if (!ConvertUtils.isSame(oldValue, rec.getLanguage())) {
			if (!ConvertUtils.isBlank(oldValue)) {
				sbTrail.append(oldValue);
			}
			sbTrail.append("-->").append(rec.getLanguage());
		}
		// String.valueOf turns a null level into the text "null", and that text is what gets
		// compared and, being non-blank, written as the old value.
		oldValue = String.valueOf(rec.getReadingSkill());
		String s = ConvertUtils.stripBlanks((String) this.empForm.getProperty("lang.readingSkill"));
		// valueOf throws IllegalArgumentException for text that is not a Level constant name,
		// while validate only checks that the field is not blank.
		rec.setReadingSkill(s == null ? null : SpokenLanguage.Level.valueOf(s));
		if (!ConvertUtils.isSame(oldValue, String.valueOf(rec.getReadingSkill()))) {
			if (sbTrail.length() > 1) {
				sbTrail.append("; ");
			}
			if (!ConvertUtils.isBlank(oldValue)) {
				sbTrail.append(oldValue);
			}
			sbTrail.append("-->").append(rec.getReadingSkill());
		}
		oldValue = String.valueOf(rec.getSpeakingSkill());
		s = ConvertUtils.stripBlanks((String) this.empForm.getProperty("lang.speakingSkill"));
		rec.setSpeakingSkill(s == null ? null : SpokenLanguage.Level.valueOf(s));
		if (!ConvertUtils.isSame(oldValue, String.valueOf(rec.getSpeakingSkill()))) {
			if (sbTrail.length() > 1) {
				sbTrail.append("; ");
			}
			if (!ConvertUtils.isBlank(oldValue)) {
				sbTrail.append(oldValue);
			}
			sbTrail.append("-->").append(rec.getSpeakingSkill());
		}
		oldValue = String.valueOf(rec.getWritingSkill());
		s = ConvertUtils.stripBlanks((String) this.empForm.getProperty("lang.writingSkill"));
		rec.setWritingSkill(s == null ? null : SpokenLanguage.Level.valueOf(s));
		if (!ConvertUtils.isSame(oldValue, String.valueOf(rec.getWritingSkill()))) {
			if (sbTrail.length() > 1) {
				sbTrail.append("; ");
			}
			if (!ConvertUtils.isBlank(oldValue)) {
				sbTrail.append(oldValue);
			}
			sbTrail.append("-->").append(rec.getWritingSkill());
		}
		oldValue = String.valueOf(rec.getComprehension());
		s = ConvertUtils.stripBlanks((String) this.empForm.getProperty("lang.comprehension"));
		rec.setComprehension(s == null ? null : SpokenLanguage.Level.valueOf(s));
		if (!ConvertUtils.isSame(oldValue, String.valueOf(rec.getComprehension()))) {
			if (sbTrail.length() > 1) {
				sbTrail.append("; ");
			}
			if (!ConvertUtils.isBlank(oldValue)) {
				sbTrail.append(oldValue);
			}
			sbTrail.append("-->").append(rec.getComprehension());
		}
		// The note is copied without comparison, so a change to the note alone leaves the trail
		// empty and writes no audit entry.
		rec.setNote(ConvertUtils.stripBlanks((String) this.empForm.getProperty("lang.note")));

		// A persistent record gets a "modified" entry prefixed with its language, such as
		// "Anglais:PASSABLE-->BIEN"; a record that is not persistent gets an "added" entry that
		// holds only the language name.
		if (sbTrail.length() > 1 && rec.isPersistent()) {
			sbTrail.insert(0, rec.getLanguage().concat(":"));
			this.empForm.getBean().insertAuditTrail(
					request.getRemoteUser(),
					"audittrail.employee.spokenLanguage.modified",
					sbTrail.toString());
		} else if (sbTrail.length() > 1) {
			this.empForm.getBean().insertAuditTrail(
					request.getRemoteUser(),
					"audittrail.employee.spokenLanguage.added",
					rec.getLanguage());
		}
		logger.debug(">populateModel(): done");
	}

	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		ActionMessage error;
		final ActionErrors errors = new ActionErrors();
		String s;

		logger.debug("validate: begin");

		// Each blank required field gets its own error under property(...), so all missing fields
		// are reported together.
		if (Viewbean.isBlank((String) this.empForm.getProperty("lang.language"))) {
			error = new ActionMessage("error.required");
			errors.add("property(lang.language)", error);
		}

		s = (String) this.empForm.getProperty("lang.readingSkill");
		if (Viewbean.isBlank(s)) {
			error = new ActionMessage("error.required");
			errors.add("property(lang.readingSkill)", error);
		}

		s = (String) this.empForm.getProperty("lang.speakingSkill");
		if (Viewbean.isBlank(s)) {
			error = new ActionMessage("error.required");
			errors.add("property(lang.speakingSkill)", error);
		}

		s = (String) this.empForm.getProperty("lang.writingSkill");
		if (Viewbean.isBlank(s)) {
			error = new ActionMessage("error.required");
			errors.add("property(lang.writingSkill)", error);
		}

		s = (String) this.empForm.getProperty("lang.comprehension");
		if (Viewbean.isBlank(s)) {
			error = new ActionMessage("error.required");
			errors.add("property(lang.comprehension)", error);
		}

		logger.debug("validate: end");
		return errors;
	}
}
