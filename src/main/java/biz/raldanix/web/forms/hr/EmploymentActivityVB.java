/*
 * Shared base for employment activity form beans. Approval checkboxes live in form properties
 * named "approvalAcceptFlags.", "approvalRejectFlags." and "approvalMessages." followed by a role
 * name. constructApprovalFlags writes them from the bean, reset clears them, and populateApprovals
 * and validateApprovals read them back only for roles the request user holds. fillEmployee and
 * fillCorrespondence turn submitted keys into DAO-loaded entities on the bean and record audit
 * trail entries. getValuedCorrespondence builds a copy of the chosen correspondence with
 * placeholders filled from a code map.
 */
package biz.raldanix.web.forms.hr;

import biz.raldanix.base.Approval;
import biz.raldanix.base.ApprovalException;
import biz.raldanix.base.Employee;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManUserMissingException;
import biz.raldanix.hr.Correspondence;
import biz.raldanix.hr.CorrespondenceRecord;
import biz.raldanix.hr.EmploymentActivity;
import biz.raldanix.util.Assure;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.forms.ViewUtils;
import biz.raldanix.web.forms.Viewbean;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;

public abstract class EmploymentActivityVB extends Viewbean {
	private static final long serialVersionUID = 5927496602299184352L;

	protected static Log logger = LogFactory.getLog(EmploymentActivityVB.class);

	/**
	 * Must be non-null before loadCorrespondences runs, because that method adds to it; subclasses
	 * create it in populateView.
	 */
	protected List<Correspondence> correspondences;

	protected EmploymentActivityVB(String classType) {
		super(classType);

		setLazyMembers(new String[] { "auditTrails", "approvals" });
	}

	public void setBean(EmploymentActivity activity) {
		setDatabean(activity);
	}

	public EmploymentActivity getBean() {
		return (EmploymentActivity) getDatabean();
	}

	/**
	 * Returns null when there is no bean or the bean has no employee.
	 */
	public String getBeanDescription() {
		return getBean() == null ? null : getBean().getEmployee() == null ? null : getBean().getEmployee().getName();
	}

	/**
	 * Returns an empty list when nothing was loaded, with each correspondence's key as the option
	 * value.
	 */
	public List<LabelValueBean> getCorrespondences() {
		List<LabelValueBean> values = new ArrayList<LabelValueBean>();

		if (correspondences != null && !correspondences.isEmpty()) {
			for (Correspondence co : correspondences) {
				values.add(new LabelValueBean(co.getDescription(), co.getKey().toString()));
			}
		}

		return values;
	}

	/**
	 * Falls back to French when no locale is set. Returns an empty string when there is no
	 * employee, whereas the allowance getters return null.
	 */
	public String getEmployeeSalary() {
		EmploymentActivity activity = getBean();
		if (activity.getEmployee() != null) {
			Locale locale = getLocale();
			if (locale == null) {
				locale = Locale.FRENCH;
			}

			return activity.getEmployee().getSalary().toString(locale);
		}

		return "";
	}

	/**
	 * Returns null when the allowance is missing or zero, so the view can leave it out.
	 */
	public String getEmployeeAllowances() {
		EmploymentActivity activity = getBean();
		if (activity.getEmployee() != null && activity.getEmployee().getAllowances() != null && !activity.getEmployee().getAllowances().getValue().isZero()) {
			Locale locale = getLocale();
			if (locale == null) {
				locale = Locale.FRENCH;
			}

			return activity.getEmployee().getAllowances().toString(locale);
		}

		return null;
	}

	public String getEmployeeOtherAllowances() {
		EmploymentActivity activity = getBean();
		if (activity.getEmployee() != null && activity.getEmployee().getOtherAllowances() != null && !activity.getEmployee().getOtherAllowances().getValue().isZero()) {
			Locale locale = getLocale();
			if (locale == null) {
				locale = Locale.FRENCH;
			}

			return activity.getEmployee().getOtherAllowances().toString(locale);
		}

		return null;
	}

	/**
	 * Returns an empty string when EmployeeVB yields no message key for the employee.
	 */
	public String getEmployeeType() {
		loadResources();
		String type = "";

		String key = EmployeeVB.getEmployeeTypeKey(getBean().getEmployee());
		if (key != null)
			type = i18n.getMessage(getLocale(), key);

		return type;
	}

	/**
	 * Writes three properties per approval, keyed by role name. Two approvals with the same role
	 * name would overwrite each other's properties.
	 */
	protected void constructApprovalFlags() {
		logger.debug("constructApprovalFlags(): 1");
		EmploymentActivity activity = getBean();
		if (activity.getApprovals() != null && !activity.getApprovals().isEmpty()) {
			for (Iterator<Approval> iterator = activity.getApprovals().iterator(); iterator.hasNext();) {
				Approval approval = iterator.next();
				setProperty("approvalAcceptFlags.".concat(approval.getRolename()), approval.isAccepted() ? "true" : "false");
				setProperty("approvalRejectFlags.".concat(approval.getRolename()), approval.isRejected() ? "true" : "false");
				setProperty("approvalMessages.".concat(approval.getRolename()), approval.getMessage());
			}
		}
		logger.debug("constructApprovalFlags(): 7");
	}

	/**
	 * Sorts the properties into accept, reject and message sets by name prefix. The entries come
	 * from the properties map's own entry set, so setValue on them changes the form properties.
	 * The cast is needed because Java cannot create a generic array directly.
	 */
	protected Set<Entry<String, Object>>[] getApprovalProps() {
		Set<Entry<String, Object>> acceptProps = new TreeSet<Entry<String, Object>>(new ViewUtils.MapEntryComparator());
		Set<Entry<String, Object>> rejectProps = new TreeSet<Entry<String, Object>>(new ViewUtils.MapEntryComparator());
		Set<Entry<String, Object>> messageProps = new TreeSet<Entry<String, Object>>(new ViewUtils.MapEntryComparator());

		if (getProperties() != null) {
			for (Entry<String, Object> entry : getProperties().entrySet()) {
				if (entry.getKey().startsWith("approvalAcceptFlags.")) {
					acceptProps.add(entry);

					continue;
				} else if (entry.getKey().startsWith("approvalRejectFlags.")) {
					rejectProps.add(entry);

					continue;
				} else if (entry.getKey().startsWith("approvalMessages.")) {
					messageProps.add(entry);
				}
			}
		}

		return (Set<Entry<String, Object>>[]) new Set[] { acceptProps, rejectProps, messageProps };
	}

	/**
	 * Sets every approval property to "false" or an empty string instead of removing it. A
	 * checkbox the browser leaves unchecked is not submitted, so it must already read false.
	 */
	public void resetApprovalProperties() {
		Set<Entry<String, Object>>[] props = getApprovalProps();
		Set<Entry<String, Object>> acceptProps = props[0];
		Set<Entry<String, Object>> rejectProps = props[1];
		Set<Entry<String, Object>> messageProps = props[2];

		if (acceptProps != null && !acceptProps.isEmpty()) {
			for (Entry<String, Object> entry : acceptProps) {
				entry.setValue("false");
			}
		}

		if (rejectProps != null && !rejectProps.isEmpty()) {
			for (Entry<String, Object> entry : rejectProps) {
				entry.setValue("false");
			}
		}

		if (messageProps != null && !messageProps.isEmpty()) {
			for (Entry<String, Object> entry : messageProps) {
				entry.setValue("");
			}
		}
	}

	/**
	 * Struts calls reset before copying the request into the form, which is why unsubmitted
	 * checkboxes end up false.
	 */
	public void reset(ActionMapping map, HttpServletRequest req) {
		super.reset(map, req);

		setProperty("postponed", "false");
		resetApprovalProperties();
		setActionTask(null);
	}

	/**
	 * Adds the matching correspondences to the existing list; a null result adds nothing.
	 */
	protected void loadCorrespondences(String[] types) {
		Collection c = getDAO(Correspondence.class).getObjects("query_correspondences_having_type", new String[] { "types" }, new Object[] { types }, new String[] { "string-array" });

		if (c != null) {
			correspondences.addAll(c);
		}
	}

	/**
	 * Returns true only when a different correspondence was loaded and set. A blank or unchanged
	 * key, or a load error, returns false.
	 */
	protected boolean fillCorrespondence(HttpServletRequest request, ActionMessages messages) {
		Correspondence co = null;
		EmploymentActivity activity = getBean();

		String key = stripBlanks((String) getProperty("correspondence"));
		boolean changed = false;
		// A blank or non-numeric key means no correspondence. For a persistent activity, the
		// current one is removed and the removal is audited.
		if (isBlank(key) || !key.matches("[0-9]*")) {
			if (activity.isPersistent() && activity.getCorrespondence() != null) {
				activity.insertAuditTrail(request.getRemoteUser(), "audittrail.hr.correspondence.removed", activity.getCorrespondence().getDescription());
				activity.setCorrespondence(null);
			}
		} else {
			Long l = Long.valueOf(key);
			// A key equal to the current correspondence's key skips the load.
			if (activity.getCorrespondence() == null || !l.equals(activity.getCorrespondence().getKey())) {
				DAOProxy dao = getDAO(Correspondence.class);
				co = (Correspondence) dao.load(l);
				if (dao.hasError()) {
					messages.add("property(correspondence)", new ActionMessage(dao.getErrorKey()));
				} else if (co == null || !co.isPersistent()) {
					// The false argument makes the text a literal message rather than a resource
					// key.
					messages.add("property(correspondence)", new ActionMessage(MessageFormat.format("The Correspondence [{0}] could not be loaded", key), false));
				} else {
					activity.insertAuditTrail(request.getRemoteUser(), "audittrail.hr.correspondence.added", co.getDescription());
					activity.setCorrespondence(co);

					changed = true;
				}
			}
		}

		return changed;
	}

	/**
	 * Only approvals whose role the user holds are processed. Undo steps run before sign steps, so
	 * switching from accept to reject in one submission first unaccepts and then rejects. Only the
	 * user who signed an approval can undo it. The activity's status is recomputed once at the
	 * end.
	 */
	protected void populateApprovals(HttpServletRequest request) throws ApprovalException, IsManUserMissingException {
		EmploymentActivity obj = getBean();
		if (obj.isConcluded() || obj.isPostponed()) {
			return;
		}

		Collection approvals = obj.getApprovals();
		if (approvals == null || approvals.isEmpty()) {
			return;
		}

		String usr = request.getRemoteUser();
		logger.debug(">populateApprovals(): Processing approvals for user: " + usr);

		for (Iterator<Approval> iterator = approvals.iterator(); iterator.hasNext();) {
			Approval approval = iterator.next();
			if (!request.isUserInRole(approval.getRolename())) {
				continue;
			}

			boolean accepted = ConvertUtils.toBoolean(getProperty("approvalAcceptFlags.".concat(approval.getRolename())), false);
			boolean rejected = ConvertUtils.toBoolean(getProperty("approvalRejectFlags.".concat(approval.getRolename())), false);
			String message = stripBlanks((String) getProperty("approvalMessages.".concat(approval.getRolename())));

			// si l'approbation est acceptée par cet usager et que la case n'est plus cochée,
			// annuler l'acceptation
			if (!accepted && approval.isAccepted() && usr.equals(approval.getUsername())) {
				obj.unaccept(approval, usr);
				Tracer.response(logger, "annuler accepter (" + approval.getRolename() + ")");
			}

			if (!rejected && approval.isRejected() && usr.equals(approval.getUsername())) {
				obj.unreject(approval, usr);
				Tracer.response(logger, "annuler rejeter (" + approval.getRolename() + ")");
			}

			// si l'approbation n'est pas acceptée mais que la case est cochée, accepter
			if (accepted && !approval.isAccepted()) {
				obj.accept(approval, usr);
				Tracer.response(logger, "accepter (" + approval.getRolename() + ")");
			}

			// si la case de rejet est cochée, rejeter
			if (rejected && !approval.isRejected()) {
				obj.reject(approval, usr);
				Tracer.response(logger, "rejeter (" + approval.getRolename() + ")");
			}

			// le message n'est mis à jour que si l'approbation n'est pas signée ou signée par cet usager
			if (ConvertUtils.isBlank(approval.getUsername()) || usr.equals(approval.getUsername())) {
				approval.setMessage(ConvertUtils.stripBlanks(message));
			}
		}

		obj.updateStatus();
	}

	/**
	 * Skipped for a new activity or one with no approvals.
	 */
	protected void validateApprovals(HttpServletRequest request, ActionMessages messages) {
		EmploymentActivity obj = getBean();
		if (!obj.isPersistent() || obj.getApprovals().isEmpty()) {
			return;
		}

		for (Iterator<Approval> iterator = obj.getApprovals().iterator(); iterator.hasNext();) {
			Approval approval = iterator.next();
			if (!request.isUserInRole(approval.getRolename())) {
				continue;
			}

			boolean accepted = ConvertUtils.toBoolean(getProperty("approvalAcceptFlags.".concat(approval.getRolename())), false);
			boolean rejected = ConvertUtils.toBoolean(getProperty("approvalRejectFlags.".concat(approval.getRolename())), false);
			// Flags only the case where both boxes are checked: accept true and reject true gives
			// an error, while accept false and reject true does not.
			if (accepted && accepted == rejected) {
				messages.add("approvals_".concat(approval.getRolename()), new ActionMessage("error.approval.doubleSignature"));
			}
		}
	}

	/**
	 * Expects text that ends with a key in brackets, such as "Name [42]", and takes "42". If there
	 * is no '[', indexOf gives -1, so the whole text minus its final ']' is parsed. That fails and
	 * the exception is reported as an employee error. Blank text, or text not ending in ']',
	 * leaves the employee unchanged without any message.
	 */
	protected void fillEmployee(HttpServletRequest request, ActionMessages messages) {
		String keyvalue = stripBlanks((String) getProperty("employee"));
		if (isBlank(keyvalue) || !keyvalue.endsWith("]")) {
			return;
		}

		EmploymentActivity activity = getBean();
		String key = keyvalue.substring(keyvalue.indexOf('[') + 1, keyvalue.length() - 1);
		logger.debug("fillEmployee(): employee key " + key);
		try {
			Long k = Long.parseLong(key);
			// Reloads only when the key differs from the current employee's key.
			if (activity.getEmployee() == null || !k.equals(activity.getEmployee().getKey())) {
				DAOProxy dao = getDAO(Employee.class);
				Employee emp = (Employee) dao.load(k);
				if (dao.hasError()) {
					messages.add("property(employee)", new ActionMessage(dao.getErrorKey()));
					return;
				}
				if (emp == null || !emp.isPersistent()) {
					messages.add("property(employee)", new ActionMessage(MessageFormat.format("The Employee [{0}] could not be loaded", key), false));
					return;
				}
				if (activity.isPersistent()) {
					StringBuilder memo = new StringBuilder(256);

					ViewUtils.logChanges(activity, activity.getEmployee() == null ? null : activity.getEmployee().getName(), emp.getName(), null, memo);

					if (memo.length() > 1) {
						activity.insertAuditTrail(request.getRemoteUser(), "audittrail.employee.changed", memo.toString());
					}
				}

				activity.setEmployee(emp);
				// The parent type follows the employee's key type, so the two stay in step.
				activity.setParentType(emp.getKeyType());
			}
		} catch (NumberFormatException nfe) {
			logger.error("Error converting the employee", nfe);
			Utils.toActionMessages(nfe, messages, "property(employee)");
		}
	}

	/**
	 * If a record is given, its correspondence must be the activity's own. fillCorrespondence
	 * applies the form choice first. An unchanged correspondence is reloaded from the DAO. Filling
	 * then works on a replica, not on the activity's correspondence. Returns null whenever
	 * messages is non-empty, even if an entry came from the caller, or when there is no
	 * correspondence.
	 */
	protected Correspondence getValuedCorrespondence(CorrespondenceRecord record, HttpServletRequest request, ActionMessages messages, Map<String, String> codeMap) {
		EmploymentActivity activity = getBean();
		if (record != null) {
			Assure.notNull(activity.getCorrespondence(), "This activity should have a correspondence [{0]}", record.getClass());
			Assure.positive(record.getCorrespondence().getKey().equals(activity.getCorrespondence().getKey()), "The Correpondence in the record [{0}] does not match the one in this activity [{1}]",
					record.getCorrespondence().getKey().toString(), activity.getCorrespondence().getKey().toString());
		}

		boolean changed = fillCorrespondence(request, messages);

		if (!changed && activity.getCorrespondence() != null) {
			DAOProxy dao = getDAO(Correspondence.class);
			Correspondence co = (Correspondence) dao.load(activity.getCorrespondence().getKey());
			if (dao.hasError()) {
				messages.add("formError", new ActionMessage(dao.getErrorKey()));
			} else if (co == null) {
				messages.add("formError", new ActionMessage(MessageFormat.format("The Correspondence [{0}] could not be loaded", activity.getCorrespondence().getDescription()), false));
			} else {
				activity.setCorrespondence(co);
			}
		}

		Correspondence corr = null;
		if (messages.isEmpty() && activity.getCorrespondence() != null) {
			corr = (Correspondence) activity.getCorrespondence().replica(null);

			// Custom placeholder values come from the record's memo when it has one, otherwise
			// from the activity's note.
			if (record != null && !isBlank(record.getMemo())) {
				CorrespondenceVB.putCustomParams(record.getMemo(), codeMap);
			} else {
				CorrespondenceVB.putCustomParams(activity.getNote(), codeMap);
			}

			DAOProxy dao = getDAO();
			CorrespondenceVB.putDgParams(codeMap, dao, messages);
			CorrespondenceVB.putDaParams(codeMap, dao, messages);
			CorrespondenceVB.putCpParams(codeMap, dao, messages);
			// The helpers above may add errors. Filling goes ahead only if none were added, with
			// the effective date written in French as day, month name and four-digit year.
			if (messages.isEmpty()) {
				codeMap.put("{date effective}", ConvertUtils.dateToString(activity.getEffectiveDate(), "d MMMM yyyy", Locale.FRENCH));
				Correspondence.fill(corr, getBean().getEmployee(), codeMap);
			}
		}

		return corr;
	}

	/**
	 * Starts from an empty code map, so only the placeholders added inside the four-argument
	 * method are filled.
	 */
	public Correspondence getValuedCorrespondence(CorrespondenceRecord record, HttpServletRequest request, ActionMessages messages) {
		return getValuedCorrespondence(record, request, messages, new HashMap<String, String>());
	}
}
