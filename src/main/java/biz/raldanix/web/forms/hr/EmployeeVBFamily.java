/*
 * Moves one employee family member between the form's "fam.*" string properties and an
 * EmployeeFamily record held in the inherited selectedRecord. populateView picks or creates the
 * record and copies it into the form. validate checks the submitted text, and populateModel writes
 * that text back onto the record and logs an audit-trail entry. The record is cast without a null
 * check in populateModel, so populateView (or selectRecord) must have set selectedRecord first.
 * Birth dates travel as escape-format strings, and the relation is normalised through
 * EmployeeContactSuggestRelationship in both directions.
 */
package biz.raldanix.web.forms.hr;

import biz.raldanix.hr.EmployeeFamily;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.actions.hr.EmployeeContactSuggestRelationship;
import biz.raldanix.web.forms.Viewbean;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

//=========== Viewbean: Employee - Family section ====================================

public class EmployeeVBFamily extends EmployeeVBRecord {

	protected static Log logger = LogFactory.getLog(EmployeeVBFamily.class);

	/**
	 * Leaves empForm unset, so every method that reads the form needs it assigned before use.
	 */
	public EmployeeVBFamily() {
	}

	public EmployeeVBFamily(EmployeeVB empForm) {
		this.empForm = empForm;
	}

	/**
	 * Never returns null: with nothing selected it builds a fresh EmployeeFamily on each call
	 * without storing it in selectedRecord.
	 */
	public EmployeeFamily getSelectedRecord() {
		return (this.selectedRecord == null) ? new EmployeeFamily() : (EmployeeFamily) this.selectedRecord;
	}

	public String getRecordDescription() {
		EmployeeFamily record = getSelectedRecord();
		// getSelectedRecord never returns null, so the test that matters is whether the record has
		// an owning employee.
		return (record == null || record.getEmployee() == null) ? null : record.getText();
	}

	/**
	 * Clear old and set fresh markers.
	 * 
	 * @see org.apache.struts.action.ActionForm#reset(org.apache.struts.action.ActionMapping,
	 *      javax.servlet.http.HttpServletRequest)
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Browsers omit unchecked boxes from a submission, so both flags start as "false" and stay
		// so unless the request sends them again.
		empForm.setProperty("fam.householdMember", "false");
		empForm.setProperty("fam.eligibleForInsurance", "false");
	}

	public void populateView(HttpServletRequest request, Long id) throws Exception {
		// No selection and no id gives an empty new record; an id replaces the selection; no id
		// with an existing selection keeps it.
		if (this.selectedRecord == null && id == null)
			this.selectedRecord = new EmployeeFamily();
		else if (id != null)
			selectRecord(id);

		EmployeeFamily selectedRecord = (EmployeeFamily) this.selectedRecord;
		empForm.setProperty("fam.name", selectedRecord.getName());
		empForm.setProperty("fam.gender", selectedRecord.getGender());
		// Uses the same escape format that validate parses with ESCAPE_DATE_PATTERN and
		// populateModel compares against.
		empForm.setProperty("fam.birthDate", ConvertUtils.toEscape(selectedRecord.getBirthDate()));
		empForm.setProperty("fam.note", selectedRecord.getNote());

		// getRelationship needs the request, so without one the relation field is just blanked.
		if (request != null) {
			String relation = EmployeeContactSuggestRelationship.getRelationship(request, empForm.loadResources(),
					selectedRecord.getRelation());
			empForm.setProperty("fam.relation", relation);
		} else
			empForm.setProperty("fam.relation", "");

		empForm.setProperty("fam.householdMember", selectedRecord.isHouseholdMember() ? "true"
				: "false");
		empForm.setProperty("fam.eligibleForInsurance", selectedRecord.isEligibleForInsurance()
				? "true"
				: "false");
	}

	public void populateModel(HttpServletRequest request, ActionMessages errors) throws Exception {
		logger.debug(">populateModel(): begin...");

		EmployeeFamily selectedRecord = (EmployeeFamily) this.selectedRecord;
		// new record, attach it to the employee
		if (!selectedRecord.isPersistent()) {
			empForm.getBean().insert(selectedRecord);
			selectedRecord.setEmployee(empForm.getBean());
			selectedRecord.setParentType(empForm.getBean().getKeyType());
		}

		// collect the changes for the audit trail
		StringBuffer msgString = new StringBuffer(128);

		String oldName = selectedRecord.getName();
		selectedRecord.setName(ConvertUtils.stripBlanks((String) empForm.getProperty("fam.name")));
		// Each changed field adds "old-->new" to the audit text, leaving out a blank old value,
		// e.g. a new name "Anne" gives "-->Anne".
		if (!ConvertUtils.isSame(oldName, selectedRecord.getName())) {
			if (!ConvertUtils.isBlank(oldName))
				msgString.append(oldName);
			msgString.append("-->").append(selectedRecord.getName());
		}

		String oldGender = selectedRecord.getGender();
		selectedRecord.setGender(ConvertUtils.stripBlanks((String) empForm.getProperty("fam.gender")));
		if (!ConvertUtils.isSame(oldGender, selectedRecord.getGender())) {
			// Any entry is at least "-->", so a length above 1 means an earlier field already
			// wrote something and a separator is needed.
			if (msgString.length() > 1)
				msgString.append("; ");
			if (!ConvertUtils.isBlank(oldGender))
				msgString.append(oldGender);
			msgString.append("-->").append(selectedRecord.getGender());
		}

		String oldBirthDate = ConvertUtils.toEscape(selectedRecord.getBirthDate());
		selectedRecord.setBirthDate(ConvertUtils.toDate((String) empForm.getProperty("fam.birthDate")));
		// The old date in escape format is compared with the raw form text, not with the parsed
		// date.
		if (!ConvertUtils.isSame(oldBirthDate, (String) empForm.getProperty("fam.birthDate"))) {
			if (msgString.length() > 1)
				msgString.append("; ");
			if (!ConvertUtils.isBlank(oldBirthDate))
				msgString.append(oldBirthDate);
			msgString.append("-->").append((String) empForm.getProperty("fam.birthDate"));
		}

		String oldRelation = selectedRecord.getRelation();
		String relation = ConvertUtils.stripBlanks((String) empForm.getProperty("fam.relation"));
		// The relation is normalised before it is stored, so the change test compares normalised
		// values.
		selectedRecord.setRelation(EmployeeContactSuggestRelationship.getRelationship(request,
				empForm.loadResources(), relation));
		if (!ConvertUtils.isSame(oldRelation, selectedRecord.getRelation())) {
			if (msgString.length() > 1)
				msgString.append("; ");
			if (!ConvertUtils.isBlank(oldRelation))
				msgString.append(oldRelation);
			msgString.append("-->").append(selectedRecord.getRelation());
		}

		// A blank value means the box was unchecked; otherwise toBoolean parses it, defaulting to
		// false.
		if (!Viewbean.isBlank((String) empForm.getProperty("fam.householdMember")))
			selectedRecord.setHouseholdMember(ConvertUtils.toBoolean(empForm.getProperty("fam.householdMember"), false));
		else
			selectedRecord.setHouseholdMember(false);

		if (!Viewbean.isBlank((String) empForm.getProperty("fam.eligibleForInsurance")))
			selectedRecord.setEligibleForInsurance(ConvertUtils.toBoolean(empForm.getProperty("fam.eligibleForInsurance"),
					false));
		else
			selectedRecord.setEligibleForInsurance(false);

		// Note changes are stored but not added to the audit text.
		selectedRecord.setNote(ConvertUtils.stripBlanks((String) empForm.getProperty("fam.note")));

		// log message to the audit trail
		// NOTE: Use different message to log where the record was
		// added different than when modified.
		if (msgString.length() > 1 && selectedRecord.isPersistent()) {
			// The modified entry is prefixed with the name, e.g. "Anne:Annie-->Anne"; validate
			// rejects a blank name, so getName is expected to be set here.
			msgString.insert(0, selectedRecord.getName().concat(":"));
			empForm.getBean().insertAuditTrail(request.getRemoteUser(),
					"audittrail.employee.family.modified", msgString.toString());
		}
		else if (msgString.length() > 1) {
			// A record whose tracked fields changed but which is not persistent is logged as
			// added, with only its name.
			empForm.getBean().insertAuditTrail(request.getRemoteUser(),
					"audittrail.employee.family.added", selectedRecord.getName());
		}

		logger.debug(">populateModel(): done");
	}

	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		ActionErrors errors = new ActionErrors();
		logger.debug("validate: begin");

		// Errors are keyed "property(fam.x)" to match the form property names. The name is
		// required, and the birth date is optional but must parse when present.
		if (Viewbean.isBlank((String) empForm.getProperty("fam.name")))
			errors.add("property(fam.name)", new ActionMessage("error.required"));

		if (!Viewbean.isBlank((String) empForm.getProperty("fam.birthDate"))
				&& ConvertUtils
						.getDate((String) empForm.getProperty("fam.birthDate"),
								ConvertUtils.ESCAPE_DATE_PATTERN) == null)
			errors.add("property(fam.birthDate)", new ActionMessage("error.date.format"));

		logger.debug("validate: end");
		return errors;
	}

}
