package biz.raldanix.web.handlers;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ExceptionHandler;
import org.apache.struts.config.ExceptionConfig;

/**
 * The <code>AssureExceptionHandler</code> is the online application exception handler implementation.
 *
 */
public class AssureExceptionHandler extends ExceptionHandler
{
	protected static Log logger = LogFactory.getLog(AssureExceptionHandler.class);

	/**
	 * Handle the exception
	 * 
	 */
	@Override
	public ActionForward execute(Exception ex, ExceptionConfig config, ActionMapping mapping, ActionForm formInstance,
				HttpServletRequest request, HttpServletResponse response) throws ServletException 
	{
		// The try block keeps a failure while recording attributes or logging
		// from stopping the delegation below.
		try {

			// sets the attributes to the errorPage or anything that will render the output page
			request.setAttribute("errorMessage", ex.getMessage());
			String formName = formInstance != null ? formInstance.getClass().getName() : null;
			request.setAttribute("formName", formName);
	
			logger.error("AssureException in " + formName, ex);
			
		}
		catch(Exception e)
		{
			logger.error("Error in the Assure exception handler", e);
		}
		
		// Always delegates, so the forward configured for the exception is still used.
		return super.execute(ex, config, mapping, formInstance, request, response);
	}
}
