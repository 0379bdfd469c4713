package biz.raldanix.web.forms.hr;

import biz.raldanix.hr.EmployeeRecordImpl;
import biz.raldanix.util.ConvertUtils;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Supports the state of a single employee data instance. 
 */
public abstract class EmployeeVBRecord
{	
	/** The logger used by this class. **/
	protected static Log logger = LogFactory.getLog(EmployeeVBRecord.class);
		
	/** The employee form to back-reference for action details. */
	protected EmployeeVB empForm;

	/** All of the records associated with the employee. **/
	protected Collection<EmployeeRecordImpl> records;
	
	/** This represents the instance being currently worked on. */
	protected EmployeeRecordImpl selectedRecord;

	/**
	 * Default constructor; the employee form is set later.
	 */
	protected EmployeeVBRecord()
	{
	}
	
	/**
	 * Designated constructor.
	 * 
	 * @param empForm the associated employee form.
	 */
	protected EmployeeVBRecord(EmployeeVB empForm)
	{
		// Subclasses read and write all of their view properties through this form, so it must be
		// set here or through setEmployeeForm before use.
		this.empForm = empForm;
	}
	
	/**
	 * This sets the back reference employee form.
	 * 
	 * @param empForm
	 */
	public void setEmployeeForm(EmployeeVB empForm)
	{
		// Required before populateView or populateModel when the default constructor was used,
		// since both work through empForm.
		this.empForm = empForm;
	}

	/**
	 * This returns all of the records associated with the employee.
	 * 
	 * @return the records associated with the employee.
	 */
	public Collection<EmployeeRecordImpl> getRecords()
	{
		return this.records;
	}
	
	/**
	 * Supplies the pool that selectRecord searches by id; replacing it does not change the current
	 * selection.
	 */
	public void setRecords(Collection<EmployeeRecordImpl> records)
	{
		this.records = records;
	}
	
	/**
	 * This returns the record instance currently worked on.
	 * 
	 * @return the selected record.
	 */
	public EmployeeRecordImpl getSelectedRecord()
	{
		return this.selectedRecord;
	}
	
	/**
	 * This sets the record instance to work on.
	 * 
	 * @param record the selected record to work with.
	 */
	public void setSelectedRecord(EmployeeRecordImpl record)
	{
		this.selectedRecord = record;
	}
	
	/**
	 * This selects and returns the record instance corresponding the provided id.
	 * 
	 * @return the record associated with the id.
	 */
	public EmployeeRecordImpl selectRecord(Long id)
	{
		// The selection is overwritten with whatever retrieveDatabean returns for the id,
		// replacing any earlier choice.
		this.selectedRecord = (EmployeeRecordImpl) ConvertUtils.retrieveDatabean(this.records, id);
		return this.selectedRecord;
	}
	
	/**
	 * This returns a useful aspect describing the selected object.
	 * 
	 * @return a description for the employee object typically used as the document title object reference.
	 */
	public String getRecordDescription()
	{
		// Goes through the getter so that subclass overrides, which substitute an empty record for
		// null, apply here.
		EmployeeRecordImpl record = this.getSelectedRecord();
		// A record not yet tied to an employee yields null rather than its text.
		return record != null && record.getEmployee() != null
			? record.getText() : null;
	}
	
	/**
	 * A method called before any setting occurs clearing any input fields.
	 * 
	 * @param mapping the action mapping used to select this instance.
	 * @param request the HTTP request we are processing.
	 */
    public abstract void reset(ActionMapping mapping, HttpServletRequest request);

    /**
     * This populates the view with respect to the selected record or creates a new one.
     * 
     * @param request the HTTP request we are processing.
     * @param id the id of the object to process, or <code>null</code> if that object is to be created.
     * @throws exception sub-classes may likely throw an exception.
     */
    public abstract void populateView(HttpServletRequest request, Long id) throws Exception;

    /**
     * This sets the view input into the model and if the associated object has not been persisted, that is saved.
     * 
     * @param request the HTTP request we are processing.
	 * @param messages impacted passed back to the view.
	 * @throws exception sub-classes may likely throw an exception.
	 */
	public abstract void populateModel(HttpServletRequest request, ActionMessages messages) throws Exception;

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
		// The base rule accepts everything; subclasses override it to check their own fields.
		return new ActionErrors();
	}
	
	/**
	 * This creates an audit trail entry associated with non-blank values that have changed.
	 * 
	 * @param oldValue the old value that may or not be <code>null</code>.
	 * @param newValue the new value to test to and update to in the trail.
	 * @param builder if appropriate, the current string builder exhibiting the trail. 
	 */
	protected static void trail(String oldValue, String newValue, StringBuilder builder)
	{
		// Values that isSame judges unchanged leave the trail untouched.
		if (! ConvertUtils.isSame(oldValue, newValue))
		{
			// Any earlier entry holds at least "-->", so entries are separated without a leading
			// separator, e.g. "a-->b; c-->d".
			if (builder.length() > 1)
			{
				builder.append("; ");
			}
			// A blank old value is dropped, so a newly filled field shows as "-->new".
			if (! ConvertUtils.isBlank(oldValue))
			{
				builder.append(oldValue);
			}
			builder.append("-->").append(newValue);
		}
	}
}
