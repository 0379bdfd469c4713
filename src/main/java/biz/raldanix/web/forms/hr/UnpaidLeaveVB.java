package biz.raldanix.web.forms.hr;

import biz.raldanix.base.Databean;
import biz.raldanix.hr.Correspondence;
import biz.raldanix.hr.UnpaidLeave;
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

/**
 * The <code>UnpaidLeaveVB</code> represents the <code>ValueBean</code> for an UnpaidLeave
 * <code>Employee</code> and extends the <code>EmploymentActivityVB</code>.
 *
 */
public class UnpaidLeaveVB extends EmploymentActivityVB
{
	protected static Log logger = LogFactory.getLog(UnpaidLeaveVB.class);

	private static final long serialVersionUID = -6421732597820786573L;

	/**
	 * Default constructor
	 */
	public UnpaidLeaveVB()
	{
		super("biz.raldanix.hr.UnpaidLeave");
		setBrowseQuery("query_all_unpaid_leaves");
	}
	
	
	/**
	 * Return the security actions mapping for the databean.
	 * The key is the ALIAS, and values are the permission properties keys.
	 * 
	 * @return {@link Map}
	 */
	@Override
	public Map<String, String> getSecurityMap()
	{
		// A new map is built on every call, so callers can change it without affecting other
		// callers.
		Map<String, String> map = new HashMap<String, String>();
		map.put("create", "security.hr.unpaidLeave.create");
		map.put("read", "security.hr.unpaidLeave.read");
		map.put("update", "security.hr.unpaidLeave.update");
		map.put("delete", "security.hr.unpaidLeave.delete");
		map.put("incinerate", "security.hr.unpaidLeave.incinerate");
		map.put("conclude", "security.hr.unpaidLeave.conclude");
		map.put("approval", "security.hr.unpaidLeave.approval");
		map.put("postpone", "security.hr.unpaidLeave.postpone");
		map.put("estimate", "security.hr.unpaidLeave.estimate");
		map.put("alterDuration", "security.hr.unpaidLeave.alterDuration");
		return map;
	}
	
	
	/**
	 * Sets the UnpaidLeave databean
	 * 
	 * @param unpaidLeave UnpaidLeave
	 */
	public void setBean(UnpaidLeave unpaidLeave)
	{
		setDatabean(unpaidLeave);
	}

	
	/**
	 * Gets the UnpaidLeave databean
	 * 
	 * @return UnpaidLeave 
	 */
	@Override
	public UnpaidLeave getBean()
	{
		return (UnpaidLeave)getDatabean();
	}

	
	/**
	 * Returns the unpaid leave causes as label/value pairs
	 * 
	 * @return List<LabelValuebean>
	 */
	public List<LabelValueBean> getCauses()
	{
		loadResources();
		Locale locale = getLocale();
		List<LabelValueBean> list = new ArrayList<LabelValueBean>();
		for (UnpaidLeave.Cause cause: UnpaidLeave.Cause.values())
		{
			// The value is cause.toString(), and logChanges() turns it back with Cause.valueOf().
			// That only works while toString() returns the constant's name.
			list.add(new LabelValueBean(i18n.getMessage(locale, cause.getI18nKey()), cause.toString()));
		}
		return list;
	}

	
	/**
	 * Returns the search SELECT query
	 * 
	 * @return String
	 */
	@Override
	public String getSearchSelectClause()
	{
		StringBuilder sb = new StringBuilder(254);
		// The arguments of this constructor expression must stay in the same order and types as an
		// UnpaidLeave constructor. Reordering the selected columns breaks the query.
		sb.append("SELECT DISTINCT new biz.raldanix.hr.UnpaidLeave(");
		sb.append("BEAN.key, BEAN.parentKey, BEAN.cause, BEAN.effectiveDate, BEAN.postponed, BEAN.concluded, BEAN.conclusionScheduled, BEAN.active, ");
		sb.append("BEAN.deleted, BEAN.approvalStatus, BEAN.returnDate, ");
		sb.append(" emp.birthDate, emp.firstName, emp.middleName, emp.lastName, emp.type, dept.name) ");
		sb.append(" FROM biz.raldanix.hr.UnpaidLeave BEAN ");
		sb.append("JOIN BEAN.employee emp ");
		sb.append("JOIN emp.department dept ");
		return sb.toString();
	}

	
	@Override
	public List getSearchFields()
	{
		// i18n is cleared right before loadResources(), so the labels below come from resources
		// loaded on this call.
		i18n = null; loadResources();

		Locale locale = getLocale();
		List list = new ArrayList();
		// Each value is a query path with a bracketed type tag. The paths use the BEAN and emp
		// aliases declared in getSearchSelectClause(), so renaming an alias there breaks these
		// entries.
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.firstname"), "emp.firstName[string-uppercase]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.lastname"), "emp.lastName[string-uppercase]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.title"), "emp.title[string-uppercase]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "text.effectiveDate"), "BEAN.effectiveDate[date]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.hr.unpaidLeave.returnDate"), "BEAN.returnDate[date]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "text.postponed"), "BEAN.postponed[boolean]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "text.concluded"), "BEAN.concluded[boolean]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "text.reason"), "BEAN.reason[string-uppercase]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "text.cause"), "BEAN.cause[string-uppercase]"));
		list.add(new LabelValueBean(i18n.getMessage(locale,"form.field.createdDate"), "BEAN.createdDate[date]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdBy"), "BEAN.createdBy[string-uppercase]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedDate"), "BEAN.datestamp[date]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.active"), "BEAN.active[boolean]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "text.notes"), "BEAN.note[string-uppercase]"));
		return list;
	}

	
	/**
	 * Reset the properties default values
	 * 
	 * @param mapping ActionMapping
	 * @param request HttpServletRequest
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request)
	{
		super.reset(mapping, request);
		// Resetting to false before population makes an unchecked box, which the browser does not
		// submit, read as false.
		setProperty("processReturnAutomatically", "false");
	}
	
	
    /**
     * Initialize the properties from the unpaidLeave
     */
    @Override
    public void populateView(Databean databean, HttpServletRequest request) throws Exception
    {
    	if (databean == null)
    	{
    		initialize();
    	}
    	else 
    	{
    		// Clears values left over from a previously shown bean before the new bean's values
    		// are copied in.
    		resetProperties();
    		setDatabean(databean);
    		UnpaidLeave unpaidLeave = getBean();
	    	setProperty("cause", unpaidLeave.getCause() == null ? "" : unpaidLeave.getCause().toString());
	    	setProperty("employee", unpaidLeave.getEmployee() == null ? "" : unpaidLeave.getEmployee().getText());
	    	setProperty("effectiveDate", ConvertUtils.toEscape(unpaidLeave.getEffectiveDate()));
	    	setProperty("returnDate", ConvertUtils.toEscape(unpaidLeave.getReturnDate()));
	    	setProperty("concluded", unpaidLeave.isConcluded() ? "true" : "false");
	    	setProperty("postponed", unpaidLeave.isPostponed() ? "true" : "false");
	    	// New leaves default to automatic return, and persisted ones keep their stored choice.
	    	if (!unpaidLeave.isPersistent())
	    	{
	    		setProperty("processReturnAutomatically", "true");
	    	}
	    	else {
	    		setProperty("processReturnAutomatically", unpaidLeave.isProcessReturnAutomatically() ? "true" : "false");
	    	}
	    	setProperty("reason", unpaidLeave.getReason());
	    	setProperty("note", unpaidLeave.getNote());
	    	// Starts from an empty list. Correspondences are loaded only once the leave is
	    	// approved.
	    	correspondences = new ArrayList();
	    	if (unpaidLeave.isApproved())
	    	{
	    		loadCorrespondences(new String[] {Correspondence.Type.MiseEnDisponibilite.toString()});
	    	}
	    	// Stays null rather than empty when no correspondence is linked.
	    	setProperty("correspondence", unpaidLeave.getCorrespondence() == null ? null : unpaidLeave.getCorrespondence().getKey().toString());
	    	
	    	logger.debug("populateView(): contructing approval flags");
			constructApprovalFlags();
    	}
    }
    
    
    /**
     * Sets the form fields default values
     */
    @Override
    protected void setDefaults()
    {
    	super.setDefaults();

    	// Applies the same automatic-return default that populateView() gives unsaved leaves.
    	if (!getDatabean().isPersistent())
    	{
	    	setProperty("processReturnAutomatically", "true");
    	}
    }

	

	
	/**
     * Commit the changes to the unpaid leave
     */
	@Override
	public void populateModel(HttpServletRequest request, ActionMessages messages) throws Exception
    {
    	UnpaidLeave unpaidLeave = getBean();
    	StringBuilder sb = new StringBuilder(512);
  
    	// Skip normal fields modifications if we started the approval process
    	if (!unpaidLeave.isApprovalStarted())
    	{
    		// Reason
	    	String obj = stripBlanks((String)getProperty("reason"));
	    	ViewUtils.logChanges(unpaidLeave, obj, unpaidLeave.getReason(), "Raison", sb);
	    	unpaidLeave.setReason(obj);
	    	
	    	// Cause
	    	obj = stripBlanks((String)getProperty("cause"));
	    	unpaidLeave.setCause(logChanges(unpaidLeave, obj, unpaidLeave.getCause(), "Cause", sb));
	    	
	    	// Effective date
	    	obj = stripBlanks((String)getProperty("effectiveDate"));
	    	ViewUtils.logChanges(unpaidLeave, obj, ConvertUtils.toEscape(unpaidLeave.getEffectiveDate()), "Date effective", sb);
	    	unpaidLeave.setEffectiveDate(ConvertUtils.toDate(obj));
	
	    	// Return date
	    	obj = stripBlanks((String)getProperty("returnDate"));
	    	ViewUtils.logChanges(unpaidLeave, obj, ConvertUtils.toEscape(unpaidLeave.getReturnDate()), "Date de retour", sb);
	    	unpaidLeave.setReturnDate(ConvertUtils.toDate(obj));

	    	// Note
	    	obj = stripBlanks((String)getProperty("note"));
	    	unpaidLeave.setNote(obj);
	
			// Fill the employee, then reject inactive employees
			fillEmployee(request, messages);
			if (!messages.isEmpty())
				return;
			
			// This early return also skips approvals, postponement, correspondence and the audit
			// trail. Reason, cause, dates and note have already been written to the bean at this
			// point.
			if (!unpaidLeave.getEmployee().isActive())
			{
				messages.add("formError", new ActionMessage("error.employee.not.active", unpaidLeave.getEmployee().getName()));
				return;
			}
    	}
		// Populate approvals and the approvers - we skip approvals modifications if concluded, conclusion scheduled or postponed
		if (!(unpaidLeave.isConcluded() || unpaidLeave.isConclusionScheduled() || unpaidLeave.isPostponed()))
		{
			populateApprovals(request);
		}

		// Skip further fields modifications if concluded or conclusion scheduled 
		if (!unpaidLeave.isConcluded() && !unpaidLeave.isConclusionScheduled())
    	{
			// Postponed
			String obj = stripBlanks((String)getProperty("postponed"));
			ViewUtils.logChanges(unpaidLeave, ConvertUtils.toBoolean(obj, false), unpaidLeave.isPostponed(), "Diff\u00e9r\u00e9e", sb);
	    	unpaidLeave.setPostponed(ConvertUtils.toBoolean(obj, false));

	    	// Process automatically return
	    	obj = stripBlanks((String)getProperty("processReturnAutomatically"));
			ViewUtils.logChanges(unpaidLeave, ConvertUtils.toBoolean(obj, false), unpaidLeave.isProcessReturnAutomatically(), "Retour automatic", sb);
	    	unpaidLeave.setProcessReturnAutomatically(ConvertUtils.toBoolean(obj, false));

    	}
    	fillCorrespondence(request, messages);
    	
    	// add an audit trail record if any modified fields
    	if (unpaidLeave.isPersistent() && sb.length() > 1)
    	{
    		unpaidLeave.insertAuditTrail(request.getRemoteUser(), "audittrail.modified", sb.toString());
    	}
        
    }
    
    
    /**
     * Log cause changes
     * 
     * @param databean Databean
     * @param obj Object
     * @param cause Cause
     * @param text String
     * @param sb StringBuilder
     * 
     * @return the cause to be used as the unpaidleave cause
     */
	private UnpaidLeave.Cause logChanges(Databean databean, Object obj, UnpaidLeave.Cause cause, String text, StringBuilder sb)
	{
		UnpaidLeave.Cause newCause = null;
    	if (!ConvertUtils.isSame(obj, cause == null ? null : cause.toString()))
    	{
    		// valueOf() throws IllegalArgumentException for a name that is not a Cause constant. A
    		// null input gives a null cause, which clears the stored one.
    		if (obj != null) newCause = UnpaidLeave.Cause.valueOf(obj.toString());
    		
    		if (databean.isPersistent())
    		{
	    		// Separates this entry from changes already logged by earlier fields.
	    		if (sb.length() > 1) sb.append("; ");
	    		if (text != null) sb.append(text.concat(": "));
		    	// Audit labels are always written in French, whatever the user's locale.
		    	if (cause != null) sb.append(i18n.getMessage(Locale.FRENCH, cause.getI18nKey()));
		    	sb.append(" --> ");
		    	if (newCause != null) sb.append(i18n.getMessage(Locale.FRENCH, newCause.getI18nKey()));
    		}
	    }
    	else {
	    	// Unchanged input keeps the existing enum instance and adds nothing to the audit text.
	    	newCause = cause;
	    }
    	return newCause;
	}


	/**
	* Validate the form. 
	* <p/>
	* Note that this method only implements a serie of formal validations to enforce
	* basic value format rules.
	* 
	* @param mapping Action mapping
	* @param request current servlet request
	* 
	* @return ActionErrors actions error container  
	* 
	*/
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) 
	{
		ActionErrors errors = new ActionErrors();

    	UnpaidLeave unpaidLeave = getBean();
    	
    	// Skip validations if concluded, conclusion scheduled or postponed
		if (!(unpaidLeave.isConcluded() || unpaidLeave.isConclusionScheduled() || unpaidLeave.isPostponed()))
    	{
			// Field checks run only before approval starts, because populateModel() stops changing
			// those fields after that point.
			if (!unpaidLeave.isApprovalStarted())
	    	{
			    ValidatorHelper helper = ValidatorHelper.getInstance(this, errors);
			    
	    		// Employee (display name), required (1)
	    		helper.validate("employee", ValidatorHelper.REQUIRED);
	    		
	    		// Effective date, required
	    		helper.validateDate("effectiveDate", ValidatorHelper.REQUIRED);

	    		// Return date, optional (0)
	    		helper.validateDate("returnDate", ValidatorHelper.NOT_REQUIRED);

		    	// Cause
	    		String cause = helper.validate("cause", ValidatorHelper.REQUIRED);
	    		
	    		// Reason, required only for the Other cause
		    	helper.validate("reason", UnpaidLeave.Cause.Other.toString().equals(cause) ? 1 : 0);
		    	
		    	// Notes
		    	ValidatorHelper.validateCrossSiteScripting(errors, stripBlanks((String)getProperty("note")), "property(note)", true);
	    	}
	    	
	    	validateApprovals(request, errors);
    	}
		return errors;
	}

	
}
