/*
 * Moves an employee's insurance plan, family-coverage flag and effective date between EmployeeVB
 * form properties and the Employee bean from empForm.getBean(). Unlike the record sections, it
 * edits fields on the employee itself, with no record selection. populateView copies the bean into
 * string properties. validate checks the plan and, for insured plans, the date. populateModel
 * writes the values back and adds one audit-trail entry that sums up whatever changed.
 */
package biz.raldanix.web.forms.hr;

import biz.raldanix.base.Employee;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.forms.Viewbean;

import java.util.Date;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class EmployeeVBInsurance {

	protected static Log logger = LogFactory.getLog(EmployeeVBInsurance.class);

	private EmployeeVB empForm;

	public EmployeeVBInsurance(EmployeeVB empForm) {
		this.empForm = empForm;
	}

	/**
	 * Clear old and set fresh markers.
	 * 
	 * @see org.apache.struts.action.ActionForm#reset(org.apache.struts.action.ActionMapping,
	 *      javax.servlet.http.HttpServletRequest)
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Unchecked boxes are not submitted, so the flag defaults to "false" before the request
		// values are applied.
		empForm.setProperty("insuranceFamilyIncluded", "false");
	}

	public void populateView() throws Exception {

		Employee bean = empForm.getBean();

		empForm.setProperty("insurancePlan", bean.getInsurancePlan());
		empForm.setProperty("insuranceFamilyIncluded", bean.isInsuranceFamilyIncluded() ? "true" : "false");
		empForm.setProperty("insuranceEffectiveDate", ConvertUtils.toEscape(bean.getInsuranceEffectiveDate()));
	}

	public void populateModel(HttpServletRequest request, ActionMessages errors) throws Exception {
		logger.debug(">populateModel(): begin...");

		// populate employee
		Employee bean = empForm.getBean();

		// The old values are captured before any setter runs, because the change test and audit
		// text below compare against them.
		String oldDate = ConvertUtils.toEscape(bean.getInsuranceEffectiveDate());
		String oldPlan = bean.getInsurancePlan();
		boolean oldFamIncluded = bean.isInsuranceFamilyIncluded();

		Object objDate = empForm.getProperty("insuranceEffectiveDate");
		// A blank or missing date clears the bean's date; a date that fails to parse also stores
		// null, which validate normally prevents.
		if (objDate != null && !Viewbean.isBlank(objDate.toString())) {
			Date insuranceEffectiveDate = ConvertUtils.getDate(objDate.toString(), ConvertUtils.ESCAPE_DATE_PATTERN);
			if (insuranceEffectiveDate == null || !insuranceEffectiveDate.equals(bean.getInsuranceEffectiveDate()))
				bean.setInsuranceEffectiveDate(insuranceEffectiveDate);
		}
		else
			bean.setInsuranceEffectiveDate(null);

		// A blank checkbox value means unchecked; otherwise it is parsed with false as the
		// default.
		if (!Viewbean.isBlank((String) empForm.getProperty("insuranceFamilyIncluded")))
			bean.setInsuranceFamilyIncluded(ConvertUtils.toBoolean((String) empForm.getProperty("insuranceFamilyIncluded"),
					false));
		else
			bean.setInsuranceFamilyIncluded(false);

		if (!ConvertUtils.isSame((String) empForm.getProperty("insurancePlan"), bean.getInsurancePlan()))
			bean.setInsurancePlan((String) empForm.getProperty("insurancePlan"));

		if (!ConvertUtils.isSame(oldDate, ConvertUtils.toEscape(bean.getInsuranceEffectiveDate()))
				|| !ConvertUtils.isSame(oldPlan, bean.getInsurancePlan())
				|| oldFamIncluded != bean.isInsuranceFamilyIncluded()) {
			String changes = "";
			// A coverage change is logged only as the new label, and plan and date as "old-->new",
			// e.g. plan A to B with family added gives "Famille; A-->B"; a null old plan prints as
			// "null".
			if (oldFamIncluded != bean.isInsuranceFamilyIncluded())
				changes = bean.isInsuranceFamilyIncluded() ? "Famille" : "Individuel";

			if (!ConvertUtils.isSame(oldPlan, bean.getInsurancePlan())) {
				if (!ConvertUtils.isBlank(changes))
					changes = changes.concat("; ");
				changes += oldPlan + "-->" + bean.getInsurancePlan();
			}

			if (!ConvertUtils.isSame(oldDate, ConvertUtils.toEscape(bean.getInsuranceEffectiveDate()))) {
				if (!ConvertUtils.isBlank(changes))
					changes = changes.concat("; ");
				changes += oldDate + "-->" + ConvertUtils.toEscape(bean.getInsuranceEffectiveDate());
			}

			// Uses request.getRemoteUser(), so the request must be non-null whenever something
			// changed.
			bean.insertAuditTrail(request.getRemoteUser(), "audittrail.employee.insurance", changes);
		}

		logger.debug(">populateModel(): done");
	}

	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		ActionErrors errors = new ActionErrors();
		logger.debug("validate: insurance plan form");

		String plan = (String) empForm.getProperty("insurancePlan");
		if (Viewbean.isBlank(plan))
			errors.add("property(insurancePlan)", new ActionMessage("error.required"));

		if (!Viewbean.isBlank(plan) && !"Non assur\u00e9".equals(plan)) {
			if (Viewbean.isBlank((String) empForm.getProperty("insuranceEffectiveDate")))
				errors.add("property(insuranceEffectiveDate)", new ActionMessage("error.required"));
			else if (ConvertUtils.getDate((String) empForm.getProperty("insuranceEffectiveDate"),
					ConvertUtils.ESCAPE_DATE_PATTERN) == null)
				errors.add("property(insuranceEffectiveDate)", new ActionMessage("error.date.format"));
		}

		logger.debug("validate: 9");
		// Lists the keys of any failed properties at debug level before returning.
		if (!errors.isEmpty()) {
			logger.debug("validate: error property listing BEGIN");
			for (Iterator iter = errors.properties(); iter.hasNext();)
				logger.debug("validate: " + iter.next().toString());
			logger.debug("validate: error property listing END");
		}

		return errors;
	}

}
