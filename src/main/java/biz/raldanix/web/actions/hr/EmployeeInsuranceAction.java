/*
 * Serves the insurance section of the employee screen as a Struts dispatch action with two steps:
 * display shows the form and save stores it. display builds the insurance subform, loads reports
 * and issues a transaction token. save requires that token, validates and copies the subform into
 * the model, updates the employee through the DAO, then rebuilds the view. Both steps first
 * require a logged-in user, then set up the logging context, then call init and the "insurance"
 * securityCheck. Errors are collected as action messages rather than thrown.
 */
package biz.raldanix.web.actions.hr;

import biz.raldanix.base.Databean;
import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.report.Report;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.actions.SuperDispatcher;
import biz.raldanix.web.forms.hr.EmployeeVB;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class EmployeeInsuranceAction extends SuperDispatcher
{

	protected static Log logger = LogFactory.getLog(EmployeeInsuranceAction.class);

	public EmployeeInsuranceAction() {
		super();
	}

	/**
	 * Is responsible to fill the form to display / edit the employee insurance data.
	 */ 
	public ActionForward display(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		// A request with no remote user goes to the "enter" forward before any logging context or
		// form work is set up.
		if (request.getRemoteUser() == null)
			return mapping.findForward("enter");

		LoggerUtils.push(request, "display");
		LoggerUtils.setupMDC(request, "display");
		EmployeeVB vb = (EmployeeVB)form;
		Tracer.request(logger, "display", vb);
		logger.debug(">entering");

		// init runs without token validation because display only opens the page. A non-null
		// forward from init or from securityCheck ends the request at once.
		ActionForward fwd = init(mapping, form, request, NOT_VALIDATE_TOKEN);
		if (null != fwd) return fwd;

		if (null != (fwd = securityCheck("insurance", mapping, request, form))) return fwd;
		
		try
		{
			logger.debug("creating the insurance form");
			vb.createInsuranceForm();
			fetchReports(request, vb, Report.DISPLAY_FROM_FORM);
            // The new token lets the following save pass its VALIDATE_TOKEN check in init.
            saveToken(request);
			Tracer.response(logger);
		}
		catch (Exception e) 
		{
			// A failure to build the form or fetch reports is shown as page errors, and the
			// "insurance" forward is still returned.
			logger.error(form.getClass().getName() + " - populate", e);
			ActionMessages errors = new ActionMessages();
			Utils.toActionMessages(e, errors);
			Tracer.error(logger);
			saveErrors(request, errors);
		}
		return mapping.findForward("insurance");
	}

	@Override
	public ActionForward save(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        if (request.getRemoteUser() == null)
            return mapping.findForward("enter");

        LoggerUtils.push(request, "save");
        LoggerUtils.setupMDC(request, "save");
        EmployeeVB vb = (EmployeeVB) form;
        Tracer.request(logger, "save", vb);
        ActionMessages errors;

        ActionForward fwd = init(mapping, form, request, VALIDATE_TOKEN);
        if (null != fwd)
            return fwd;
        
        if (null != (fwd = securityCheck("insurance", mapping, request, form))) return fwd;
        
        // Only the insurance subform is validated. populateModel runs only when validation found
        // nothing, and its exceptions join the same errors collection.
        errors = vb.getInsuranceForm().validate(mapping, request);
        logger.debug(">>> form validated");
        if (errors.isEmpty()) {            
            try {
                logger.debug(">>> calling populateModel");
                vb.getInsuranceForm().populateModel(request, null);
            } catch (Exception e) {
                logger.debug(">>> error the populateModel", e);
                Utils.toActionMessages(e, errors);
            }
        }

        DAOProxy dao;
        Databean employee = null;

        // Each later stage runs only while errors is still empty, so the first failing stage stops
        // the rest but keeps its messages.
        if (errors.isEmpty()) {
            try {
                Databean clone = vb.getDatabean();
            
                stampBean(clone, request);

                // A forward from enforceBusinessRules is returned directly, which skips the error
                // reporting and token saving at the end of save.
                fwd = enforceBusinessRules(mapping, request, vb);
                if (null != fwd) return fwd;

                dao = vb.getDAO(vb.getBeanClass());
                dao.setFetchProps(vb.getLazyMembers());
                // The DAO is given a clone of the form's databean, and the object it returns is
                // what the view is rebuilt from. A non-blank DAO error key after the update is
                // reported as a "formError" message.
                employee = (Databean) dao.update((Databean) ((DatabeanImpl) clone).clone(), true);
                
                if (!ConvertUtils.isBlank(dao.getErrorKey())) {
                	logger.debug(">>> error(s) PRESENT - " + dao.getErrorKey());
                	errors.add("formError", new ActionMessage(dao.getErrorKey()));
                }              
            } catch (Exception e) {
                logger.error(">>> Exception", e);
                Utils.toActionMessages(e, errors);
            }
        }

        if (errors.isEmpty()) 
        {
            try 
            {
            	// The employee view is refreshed first and the insurance subform second, so the
            	// subform reads its values from the updated employee.
            	vb.populateView(employee, request);
            	vb.getInsuranceForm().populateView();
            	fetchReports(request, vb, Report.DISPLAY_FROM_FORM);
            } 
            catch (Exception e) 
            {
            	logger.debug(form.getClass().getName() + " populate", e);
            	Utils.toActionMessages(e, errors);
            }
        }

        // On any error a generic "error.exists.message" is added, a fresh token is saved so the
        // user can resubmit, and the insurance page is shown again. On success the "edit" page is
        // shown.
        if (!errors.isEmpty()) {
            logger.debug(">>> errors PRESENT on form");

            errors.add("error.exists.message", new ActionMessage("error.exists.message"));
            saveErrors(request, errors);
            saveToken(request);
            Tracer.error(logger);
            return mapping.findForward("insurance");
        }
        Tracer.response(logger);
        saveToken(request);
        return mapping.findForward("edit");
    }
}
