package biz.raldanix.web.forms.hr;

import biz.raldanix.hr.EmployeeSkill;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.forms.Viewbean;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * The employee form's subordinate viewbean object.
 * 
 */
public class EmployeeVBSkill extends EmployeeVBRecord
{
	/** The logger used by this class. **/
	protected static Log logger = LogFactory.getLog(EmployeeVBSkill.class);
	
	/**
	 * Default constructor.
	 */
	public EmployeeVBSkill()
	{
		super();
	}
	
	/**
	 * Employee form constructor.
	 * 
	 * @param empForm the employee form in which this instance is contained.
	 */
	public EmployeeVBSkill(EmployeeVB empForm)
	{
		super(empForm);
	}
	
	/**
	 * Accessor getter for the record casted to the skill object.
	 */
	public EmployeeSkill getSelectedRecord()
	{
		// Never returns null; with no selection a new EmployeeSkill is returned but not stored.
		return (EmployeeSkill)(this.selectedRecord == null
			?  new EmployeeSkill() : this.selectedRecord);
	}
	
	/**
	 * This returns a useful aspect describing the selected object.
	 * 
	 * @return a description for the employee object typically used as the document title object reference.
	 */
	public String getRecordDescription()
	{
		EmployeeSkill skill = this.getSelectedRecord();
		// The skill is never null here, so the text is returned only once the skill belongs to an
		// employee.
		return skill != null && skill.getEmployee() != null
			? skill.getText() : null;
	}

	/**
	 * A method called before any setting occurs clearing any input fields.
	 * 
	 * @param mapping the action mapping used to select this instance.
	 * @param request the HTTP request we are processing.
	 */
    public void reset(ActionMapping mapping, HttpServletRequest request)
    {
    }

    /**
     * This populates the view with respect to the selected record or creates a new one.
     * 
     * @param request the HTTP request we are processing.
     * @param id the id of the object to process, or <code>null</code> if that object is to be created.
     * @throws exception sub-classes may likely throw an exception.
     */
    public void populateView(HttpServletRequest request, Long id) throws Exception
    {
    	// No id keeps an existing selection for redisplay; a new skill is started only when
    	// nothing is selected.
    	if (this.selectedRecord == null && id == null)
		{
			this.selectedRecord = new EmployeeSkill();
		}
		else if (id != null)
		{
	        this.selectRecord(id);
	    }
		EmployeeSkill skill = (EmployeeSkill)this.selectedRecord;
			
    	this.empForm.setProperty("skill.description", skill.getDescription());
    	this.empForm.setProperty("skill.note", skill.getNote());
    }
    
    /**
     * This sets the view input into the model and if the associated object has not been persisted, that is saved.
     * 
     * @param request the HTTP request we are processing.
	 * @param messages impacted passed back to the view.
	 * @throws exception sub-classes may likely throw an exception.
	 */
	public void populateModel(HttpServletRequest request, ActionMessages messages) throws Exception
	{
		logger.debug(">populateModel(): begin...");

		EmployeeSkill skill = (EmployeeSkill)this.selectedRecord;
		// An unsaved skill is added to the employee bean and linked back to it before its fields
		// are filled.
		if (! skill.isPersistent())
		{
			this.empForm.getBean().insert(skill);
			skill.setEmployee(this.empForm.getBean());
			skill.setParentType(this.empForm.getBean().getKeyType());
		}
		
		// Only description changes are audited; note edits leave no entry.
		StringBuffer audit = new StringBuffer(128);
		String old = skill.getDescription();
		skill.setDescription(ConvertUtils.stripBlanks(
			(String) this.empForm.getProperty("skill.description")));
		if (! ConvertUtils.isSame(old, skill.getDescription()))
		{
			if (! ConvertUtils.isBlank(old))
			{
				audit.append(old);
			}
			audit.append("-->").append(skill.getDescription());
		}

		skill.setNote(ConvertUtils.stripBlanks(
			(String) this.empForm.getProperty("skill.note")));

		// A persistent skill logs the "old-->new" description change; otherwise the new
		// description is logged as an addition. An unchanged description logs nothing.
		if (audit.length() > 1 && skill.isPersistent())
		{
			this.empForm.getBean().insertAuditTrail(request.getRemoteUser(),
				"audittrail.employee.skill.modified", audit.toString());
		}
		else if (audit.length() > 1)
		{
			this.empForm.getBean().insertAuditTrail(request.getRemoteUser(),
				"audittrail.employee.skill.added", skill.getDescription());
		}
		logger.debug(">populateModel(): done");
	}
	
	/**
	 * The common validation routine.
	 * 
	 * @param mapping the ActionMapping used to select this instance.
	 * @param request the HTTP Request we are processing.
	 * 
	 * @return errors occurring during validation.
	 */
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
	{
		ActionErrors errors = new ActionErrors();
		logger.debug("validate: begin");
			
		// Only the description is mandatory; the note may be blank.
		if (Viewbean.isBlank((String) this.empForm.getProperty("skill.description")))
		{
			errors.add("property(skill.description)", new ActionMessage("error.required"));
		}
	
		logger.debug("validate: end");
		return errors;
	}
}
