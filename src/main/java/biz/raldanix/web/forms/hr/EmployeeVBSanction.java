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

/**
 * Edits sanction fields held directly on the employee bean rather than on a separate record, so it
 * does not extend EmployeeVBRecord.
 */
public class EmployeeVBSanction
{
	protected static Log logger = LogFactory.getLog(EmployeeVBSanction.class);

	/** The employee form to pull bean details from. */
	private EmployeeVB empForm;
	
	public EmployeeVBSanction(EmployeeVB empForm)
	{
		super();
		
		this.empForm = empForm;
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
	 * This populates the state object for rendering view details.
	 */
	public void populateView() throws Exception
	{
		Employee employee = this.empForm.getBean();
			
		// Populate the view fields from the employee object.
		this.empForm.setProperty("sanctionHours", String.valueOf(employee.getSanctionHours()));
		// Rendered in the escape pattern that populateModel and validate parse back.
		this.empForm.setProperty("sanctionExpirationDate",
				ConvertUtils.toEscape(employee.getSanctionExpirationDate()));
	
		this.empForm.setProperty("reasonForSanction", employee.getReasonForSanction());
	}
	
	/**
	 * This sets the view input into the model and if this base employee base instance has not been persisted, that is saved.
	 * 
	 * @param request the HTTP request we are processing.
	 * @param messages impacted passed back to the view.
	 */
	public void populateModel(HttpServletRequest request, ActionMessages messages) throws Exception
	{
		logger.debug(">populateModel(): begin...");
			
		Employee employee = this.empForm.getBean();

		// Old values are captured before any setter runs so the audit check below can compare
		// against them.
		String oldExpirationDate = ConvertUtils.toEscape(employee.getSanctionExpirationDate());
		double oldSanctionHours = employee.getSanctionHours();
	
		// set expiration date
		Object obj = this.empForm.getProperty("sanctionExpirationDate");
		if (obj != null && ! Viewbean.isBlank(obj.toString()))
		{
			// Relies on validate having accepted this date first, since the result is dereferenced
			// on the next line.
			Date date = ConvertUtils.getDate(obj.toString(), ConvertUtils.ESCAPE_DATE_PATTERN);
			if (! date.equals(employee.getSanctionExpirationDate()))
			{
				employee.setSanctionExpirationDate(date);
			}
		}
		else
		{
			if (employee.getSanctionExpirationDate() != null) {}
			// A blank field clears the expiration date.
			employee.setSanctionExpirationDate(null);
		}
		
		if (! Viewbean.isBlank((String) this.empForm.getProperty("sanctionHours")))
		{
			String hours = (String) this.empForm.getProperty("sanctionHours");
			try
			{
				// An unparsable value is logged and stored as zero instead of failing the save.
				employee.setSanctionHours(Double.parseDouble(hours));
			}
			catch (NumberFormatException exception)
			{
				logger.error("Error converting sanction hours", exception);
				employee.setSanctionHours(0D);
			}
		}
		else
		{
			employee.setSanctionHours(0D);
		}
		
		employee.setReasonForSanction(ConvertUtils.stripBlanks(
				(String) this.empForm.getProperty("reasonForSanction")));

		// audit trail when the expiration date or the hours changed
		if (! (ConvertUtils.isSame(oldExpirationDate, ConvertUtils.toEscape(employee.getSanctionExpirationDate()))
			&& ConvertUtils.isSame(Double.valueOf(oldSanctionHours), Double.valueOf(employee.getSanctionHours()))))
		{
			employee.insertAuditTrail(request.getRemoteUser(),
				"audittrail.employee.sanction", employee.getReasonForSanction());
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
		logger.debug("validate: santion form");
	
		// Sanction: (1) reason for sanction
		if (Viewbean.isBlank((String) this.empForm.getProperty("reasonForSanction")))
		{
			errors.add("property(reasonForSanction)", new ActionMessage("error.required"));
		}
		
		// Sanction: (2) expiration date
		if (Viewbean.isBlank((String) this.empForm.getProperty("sanctionExpirationDate")))
		{
			errors.add("property(sanctionExpirationDate)", new ActionMessage("error.required"));
		}
		else if (ConvertUtils.getDate((String)this.empForm.getProperty("sanctionExpirationDate"),
			ConvertUtils.ESCAPE_DATE_PATTERN) == null)
		{
			errors.add("property(sanctionExpirationDate)", new ActionMessage("error.date.format"));
		}
		
		// Sanction: (3) hours
		if (Viewbean.isBlank((String) this.empForm.getProperty("sanctionHours")))
		{
			errors.add("property(sanctionHours)", new ActionMessage("error.required"));
		}
		else
		{
			try
			{
				Double.parseDouble((String)this.empForm.getProperty("sanctionHours"));
			}
			catch (NumberFormatException exception)
			{
				errors.add("property(sanctionHours)", new ActionMessage("error.number.format"));
			}
		}
			
		logger.debug("validate: 9");
		if (! errors.isEmpty())
		{
			logger.debug("validate: error property listing BEGIN");
			// Logs the names of the properties that failed, for debugging.
			Iterator<?> iterator = errors.properties();
			while (iterator.hasNext())
			{
				logger.debug("validate: " + iterator.next().toString());
			}
			logger.debug("validate: error property listing END");
		}
		return errors;
	}
}
