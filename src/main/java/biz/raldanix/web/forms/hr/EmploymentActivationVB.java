/*
 * Serves as the Struts form bean for an employment activation. It copies an EmploymentActivation
 * into string form properties in populateView, checks the submitted properties in validate, and
 * writes them back to the bean in populateModel. The employee lookup, approval checkboxes and
 * correspondence choice come from helpers in EmploymentActivityVB. Which fields can change depends
 * on the activation's state: the employee and effective date only until approval starts, approvals
 * only while the activation is open and not postponed, and the note and correspondence in every
 * state. Search uses a constructor-expression select clause and a list of field paths that share
 * the BEAN, emp and dept aliases.
 */
package biz.raldanix.web.forms.hr;

import biz.raldanix.base.Databean;
import biz.raldanix.hr.Correspondence;
import biz.raldanix.hr.EmploymentActivation;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.forms.ValidatorHelper;
import biz.raldanix.web.forms.ViewUtils;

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

public class EmploymentActivationVB extends EmploymentActivityVB {
	private static final long serialVersionUID = -689277218630986656L;

	/**
	 * Hides the superclass's static logger of the same name, so only code in this class logs under
	 * this class; inherited methods still use the parent's logger.
	 */
	protected static Log logger = LogFactory.getLog(EmploymentActivationVB.class);

    public EmploymentActivationVB() {
    	super("biz.raldanix.hr.EmploymentActivation");
        setBrowseQuery("query_all_employment_activations");
        // The superclass constructor has already passed auditTrails and approvals; this call
        // passes auditTrails alone.
        setLazyMembers(new String[] { "auditTrails" });
    }

	/**
	 * Maps each of the eight form actions to the permission key that guards it.
	 */
	public Map<String, String> getSecurityMap() {
		Map securityMap = new HashMap();

		securityMap.put("create", "security.hr.employmentActivation.create");
		securityMap.put("read", "security.hr.employmentActivation.read");
		securityMap.put("update", "security.hr.employmentActivation.update");
		securityMap.put("delete", "security.hr.employmentActivation.delete");
		securityMap.put("incinerate", "security.hr.employmentActivation.incinerate");
		securityMap.put("conclude", "security.hr.employmentActivation.conclude");
		securityMap.put("approval", "security.hr.employmentActivation.approval");
		securityMap.put("postpone", "security.hr.employmentActivation.postpone");

		return securityMap;
	}

	public void setBean(EmploymentActivation activation) {
		setDatabean(activation);
	}

	public EmploymentActivation getBean() {
		return (EmploymentActivation) getDatabean();
	}

	/**
	 * The constructor expression passes 16 values in this order, so EmploymentActivation needs a
	 * matching constructor. The inner joins leave out any activation with no employee, or whose
	 * employee has no department.
	 */
	public String getSearchSelectClause()  {
		StringBuilder jpa = new StringBuilder(254);

		jpa.append("SELECT DISTINCT new biz.raldanix.hr.EmploymentActivation(BEAN.key, ");
		jpa.append("BEAN.parentKey, ");
		jpa.append("BEAN.effectiveDate, ");
		jpa.append("BEAN.newhire, ");
		jpa.append("BEAN.postponed, ");
		jpa.append("BEAN.concluded, ");
		jpa.append("BEAN.conclusionScheduled, ");
		jpa.append("BEAN.active, ");
		jpa.append("BEAN.deleted, ");
		jpa.append("BEAN.approvalStatus, ");
		jpa.append(" emp.birthDate, ");
		jpa.append("emp.firstName, ");
		jpa.append("emp.middleName, ");
		jpa.append("emp.lastName, ");
		jpa.append("emp.type, ");
		jpa.append("dept.name) ");
		jpa.append(" FROM biz.raldanix.hr.EmploymentActivation BEAN ");
		jpa.append("JOIN BEAN.employee emp ");
		jpa.append("JOIN emp.department dept ");

		return jpa.toString();
	}

	/**
	 * Each value is a query path plus a bracketed type tag that tells the search how to treat the
	 * entered text. The paths use the BEAN and emp aliases from getSearchSelectClause.
	 */
	public List getSearchFields() {
		i18n = null;
		loadResources();
		Locale locale = getLocale();

		List fields = new ArrayList();

		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.firstname"), "emp.firstName[string-uppercase]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.lastname"), "emp.lastName[string-uppercase]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.title"), "emp.title[string-uppercase]"));
		
		fields.add(new LabelValueBean(i18n.getMessage(locale, "text.effectiveDate"), "BEAN.effectiveDate[date]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "text.postponed"), "BEAN.postponed[boolean]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "text.concluded"), "BEAN.concluded[boolean]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.hr.employmentActivation.newhire"), "BEAN.newhire[boolean]"));

		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdDate"), "BEAN.createdDate[date]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdBy"), "BEAN.createdBy[string-uppercase]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedDate"), "BEAN.datestamp[date]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]"));

		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.active"), "BEAN.active[boolean]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "text.notes"), "BEAN.note[string-uppercase]"));

		return fields;
	}

	/**
	 * A null bean clears the form through initialize(); otherwise every property is rebuilt from
	 * the bean, with booleans stored as the strings "true" and "false".
	 */
	public void populateView(Databean bean, HttpServletRequest request) throws Exception {
		if (bean == null) {
			initialize();
		} else {
			resetProperties();
			setDatabean(bean);

			EmploymentActivation activation = getBean();

			setProperty("employee", activation.getEmployee() == null ? "" : activation.getEmployee().getText());
			setProperty("effectiveDate", ConvertUtils.toEscape(activation.getEffectiveDate()));
			setProperty("concluded", activation.isConcluded() ? "true" : "false");
			setProperty("postponed", activation.isPostponed() ? "true" : "false");
			setProperty("newhire", activation.isNewhire() ? "true" : "false");
			setProperty("note", activation.getNote());

			// The choice list is rebuilt empty on every call and filled only once the activation
			// is approved, so an unapproved activation offers no correspondence.
			correspondences = new ArrayList<Correspondence>();
			if (activation.isApproved()) {
				loadCorrespondences(new String[] { Correspondence.Type.Nomination.toString(), Correspondence.Type.Bienvenue.toString() });
			}

			// Holds the key as text, or null when none is set; fillCorrespondence later parses
			// this same property.
			setProperty("correspondence", activation.getCorrespondence() == null ? null : activation.getCorrespondence().getKey().toString());

			logger.debug("populateView(): contructing approval flags");
			// Runs last so the approval checkbox properties reflect the bound bean after
			// resetProperties.
			constructApprovalFlags();
		}
	}

	protected void setDefaults() {
		super.setDefaults();
	}

	/**
	 * Field changes are collected in memo as they happen. A single audit trail entry is written at
	 * the end, and only for a persistent activation.
	 */
	public void populateModel(HttpServletRequest request, ActionMessages messages) throws Exception {
		EmploymentActivation activation = getBean();
		StringBuilder memo = new StringBuilder(512);

		// Employee and effective date stay editable only until the approval process has started.
		if (!activation.isApprovalStarted()) {
			String val1 = stripBlanks((String) getProperty("effectiveDate"));
			// Called before the setter so the old effective date can still be read for the change
			// log.
			ViewUtils.logChanges(activation, val1, ConvertUtils.toEscape(activation.getEffectiveDate()), "Effective", memo);
			activation.setEffectiveDate(ConvertUtils.toDate(val1));

			// charger et vérifier l'employe
			fillEmployee(request, messages);
			// Any message stops the method here, including one the caller added before. The note,
			// approvals, correspondence and audit trail are then all left unchanged.
			if (!messages.isEmpty()) {
				return;
			}
			if (activation.getEmployee().isActive()) {
				messages.add("formError", new ActionMessage("error.employee.already.active", activation.getEmployee().getName()));
				return;
			}

			// The check uses the effective date that was just set above.
			if (!activation.getEmployee().isReactivated(activation.getEffectiveDate())) {
				messages.add("formError", new ActionMessage("error.employee.not.reactivated", activation.getEmployee().getName()));
				return;
			}

			// An employee who has never had a hire date is treated as a new hire. The flag is only
			// ever turned on here, never off.
			if (activation.getEmployee().getHiredDate() == null) {
				activation.setNewhire(true);
			}
		}

		String val3 = stripBlanks((String) getProperty("note"));
		ViewUtils.logChanges(activation, val3, activation.getNote(), "Notes", memo);
		activation.setNote(val3);

		// This test reads the postponed state stored before this submission, because the submitted
		// value is applied only below.
		if (!activation.isConcluded() && !activation.isConclusionScheduled() && !activation.isPostponed()) {
			populateApprovals(request);
		}

		// Once concluded or scheduled for conclusion, the postponed flag can no longer change.
		if (!activation.isConcluded() && !activation.isConclusionScheduled()) {
			val3 = stripBlanks((String) getProperty("postponed"));
			ViewUtils.logChanges(activation, ConvertUtils.toBoolean(val3, false), activation.isPostponed(), "Différée", memo);
			activation.setPostponed(ConvertUtils.toBoolean(val3, false));
		}

		// Runs in every state. It writes its own audit trail entries when the correspondence is
		// removed or changed.
		fillCorrespondence(request, messages);

		// The length test skips the entry when logChanges recorded nothing.
		if (activation.isPersistent() && memo.length() > 1) {
			activation.insertAuditTrail(request.getRemoteUser(), "audittrail.modified", memo.toString());
		}
	}

	/**
	 * The state checks read the stored bean, not the submitted form. A submission that newly
	 * checks postponed is therefore still validated in full.
	 */
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		ActionErrors errors = new ActionErrors();
		EmploymentActivation activation = getBean();

		// la note est enregistrée dans tous les états, elle est donc toujours vérifiée
		ValidatorHelper.validateCrossSiteScripting(errors, stripBlanks((String) getProperty("note")), "property(note)", true);

		// si l'objet soumis est conclu ou différé on ne valide rien d'autre
		if (activation.isConcluded() || activation.isPostponed()) {
			return errors;
		}

		// l'approbation n'a pas commencé
		if (!activation.isApprovalStarted()) {
			ValidatorHelper validator = ValidatorHelper.getInstance(this, errors);
			validator.validate("employee", ValidatorHelper.REQUIRED);
			validator.validateDate("effectiveDate", ValidatorHelper.REQUIRED);
		}

		// ActionErrors is a subclass of ActionMessages, so double-signature errors go straight
		// into the returned errors.
		validateApprovals(request, errors);

		return errors;
	}
}
