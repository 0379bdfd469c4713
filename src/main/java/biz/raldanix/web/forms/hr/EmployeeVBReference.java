package biz.raldanix.web.forms.hr;

import biz.raldanix.hr.EmployeeReference;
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

/**
 * The employee form's subordinate viewbean object for references.
 * 
 */
public class EmployeeVBReference extends EmployeeVBRecord
{
	/** The logger used by this class. **/
	protected static Log logger = LogFactory.getLog(EmployeeVBReference.class);
	
	/**
	 * Default constructor.
	 */
	public EmployeeVBReference()
	{
		super();
	}
	
	/**
	 * Employee form constructor.
	 * 
	 * @param empForm the employee form in which this instance is contained.
	 */
	public EmployeeVBReference(EmployeeVB empForm)
	{
		super(empForm);
	}
	
	/**
	 * Accessor getter for the record casted to the reference object.
	 */
	public EmployeeReference getSelectedRecord()
	{
		// Never returns null: with no selection a fresh EmployeeReference is returned without
		// being stored, so edits to it do not stick.
		return (EmployeeReference)(this.selectedRecord == null
			? new EmployeeReference() : this.selectedRecord);
	}
	
	/**
	 * This returns a useful aspect describing the selected object.
	 * 
	 * @return a description for the employee object typically used as the document title object reference.
	 */
	public String getRecordDescription()
	{
		// The reference is never null here, so what decides the result is whether it has an
		// employee yet.
		EmployeeReference reference = this.getSelectedRecord();
		return reference != null && reference.getEmployee() != null
			? reference.getText() : null;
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
		// With no id, an existing selection is kept so the current record can be redisplayed; a
		// new one is started only when nothing is selected.
		if (this.selectedRecord == null && id == null)
		{
			this.selectedRecord = new EmployeeReference();
		}
		else if (id != null)
		{
	        this.selectRecord(id);
	    }
		EmployeeReference reference = (EmployeeReference)this.selectedRecord;
			
		this.empForm.setProperty("ref.name", reference.getName());
		this.empForm.setProperty("ref.phones", reference.getPhones());
		this.empForm.setProperty("ref.address", reference.getAddress());
		// A missing duration is shown as "0" rather than blank.
		this.empForm.setProperty("ref.duration",
			reference.getDuration() != null ? reference.getDuration().toString() : "0");
		this.empForm.setProperty("ref.note", reference.getNote());
		// The relation lookup needs the request and its resources; without a request the field is
		// left empty.
		if (request != null)
		{
			String relationship = EmployeeContactSuggestRelationship.getRelationship(request,
				this.empForm.loadResources(), reference.getRelation());
			this.empForm.setProperty("ref.relation", relationship);
		}
		else
		{
			this.empForm.setProperty("ref.relation", "");
		}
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
		EmployeeReference reference = (EmployeeReference)this.selectedRecord;
		// A reference not yet persisted is added to the employee bean and linked back to it before
		// its fields are filled.
		if (! reference.isPersistent())
		{
			this.empForm.getBean().insert(reference);
			reference.setEmployee(this.empForm.getBean());
			reference.setParentType(this.empForm.getBean().getKeyType());
		}
		
		// Collects "old-->new" entries for name, phones, address and relation only; duration and
		// note changes are not audited.
		StringBuffer audit = new StringBuffer(128);
		String old = reference.getName();
		reference.setName(ConvertUtils.stripBlanks(
			(String) this.empForm.getProperty("ref.name")));
		if (! ConvertUtils.isSame(old, reference.getName()))
		{
			if (! ConvertUtils.isBlank(old))
			{
				audit.append(old);
			}
			audit.append("-->").append(reference.getName());
		}

		old = reference.getPhones();
		reference.setPhones(ConvertUtils.stripBlanks(
			(String) this.empForm.getProperty("ref.phones")));
		if (! ConvertUtils.isSame(old, reference.getPhones()))
		{
			if (audit.length() > 1)
			{
				audit.append("; ");
			}
			if (! ConvertUtils.isBlank(old))
			{
				audit.append(old);
			}
			audit.append("-->").append(reference.getPhones());
		}

		old = reference.getAddress();
		reference.setAddress(ConvertUtils.stripBlanks(
			(String) this.empForm.getProperty("ref.address")));
		if (! ConvertUtils.isSame(old, reference.getAddress()))
		{
			if (audit.length() > 1)
			{
				audit.append("; ");
			}
			if (! ConvertUtils.isBlank(old))
			{
				audit.append(old);
			}
			audit.append("-->").append(reference.getAddress());
		}
		
		old = reference.getRelation();
		String relation = ConvertUtils.stripBlanks(
			(String) this.empForm.getProperty("ref.relation"));
		// The relation goes through the same lookup used for display before it is compared, so the
		// audit compares the looked-up values.
		reference.setRelation(EmployeeContactSuggestRelationship.getRelationship(request,
			this.empForm.loadResources(), relation));
		if (! ConvertUtils.isSame(old, reference.getRelation()))
		{
			if (audit.length() > 1)
			{
				audit.append("; ");
			}
			if (! ConvertUtils.isBlank(old))
			{
				audit.append(old);
			}
			audit.append("-->").append(reference.getRelation());
		}
		
		if (! Viewbean.isBlank(
			(String) this.empForm.getProperty("ref.duration")))
		{
			// Relies on validate having rejected non-numeric input; an unparsable string would
			// throw NumberFormatException here.
			reference.setDuration(Float.valueOf((String)
				this.empForm.getProperty("ref.duration")));
		}
		else
		{
			reference.setDuration(0F);
		}

		reference.setNote(ConvertUtils.stripBlanks(
			(String) this.empForm.getProperty("ref.note")));
		
		// A persistent reference logs its change list prefixed by its name, e.g. "name:old-->new";
		// otherwise only the name is logged as an addition.
		if (audit.length() > 1 && reference.isPersistent())
		{
			audit.insert(0, reference.getName().concat(":"));
			this.empForm.getBean().insertAuditTrail(request.getRemoteUser(),
				"audittrail.employee.reference.modified", audit.toString());
		}
		else if (audit.length() > 1)
		{
			this.empForm.getBean().insertAuditTrail(request.getRemoteUser(),
				"audittrail.employee.reference.added", reference.getName());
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
			
		if (Viewbean.isBlank((String) this.empForm.getProperty("ref.name")))
		{
			errors.add("property(ref.name)", new ActionMessage("error.required"));
		}
		
		if (Viewbean.isBlank((String) this.empForm.getProperty("ref.duration")))
		{
			errors.add("property(ref.duration)", new ActionMessage("error.required"));
		}
		else
		{
			try
			{
				// Zero is rejected along with negatives, so a duration must be strictly positive.
				if (Float.parseFloat((String)this.empForm.getProperty("ref.duration")) <= 0)
				{
					errors.add("property(ref.duration)", new ActionMessage("error.number.negative"));
				}
			}
			catch (NumberFormatException exception)
			{
				errors.add("property(ref.duration)", new ActionMessage("error.number.format"));
			}
		}
		
		logger.debug("validate: end");
		return errors;
	}
}
