/*
 * Handles the sanction screen for an employee through two dispatch methods that follow the same
 * opening: a logged-in check, logging context setup, init, and then a securityCheck on "sanction",
 * where any non-null forward ends the request. display builds the sanction form on the EmployeeVB,
 * loads reports and saves a fresh token. save validates the token, moves form input into the bean,
 * applies business rules, updates a clone through the DAO and repopulates the view. Errors collect
 * in ActionMessages and send the user back to "sanction", while a clean save forwards to "edit".
 */
package biz.raldanix.web.actions.hr;

import biz.raldanix.base.Databean;
import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.report.Report;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;
import biz.raldanix.web.LoggerUtils;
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

/**
 * Employee Sanction Action.
 * 
 *  
 */


public class EmployeeSanctionAction extends SuperDispatcher {
	
	// configure logging
	protected static Log logger = LogFactory.getLog(EmployeeSanctionAction.class);
	
	/**
	 * Method DISPLAY
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward display(ActionMapping mapping,
					ActionForm form,
					HttpServletRequest request,
					HttpServletResponse response)
					throws IOException, ServletException {

			// A missing remote user means nobody is logged in, and this always goes to "enter"
			// rather than to a home stored in the session.
			if (request.getRemoteUser() == null) {
					return mapping.findForward("enter");
			}
			LoggerUtils.push(request, "display");
			LoggerUtils.setupMDC(request, "display");
			logger.debug(">entering");
						
			// Display only reads data, so the token is not checked here; the saveToken below
			// issues the token that save later checks with VALIDATE_TOKEN.
			ActionForward nextFwd = init(mapping, form, request, NOT_VALIDATE_TOKEN);
			if (nextFwd != null) {
					return nextFwd;
			}

			nextFwd = securityCheck("sanction", mapping, request, form);
			if (nextFwd != null) {
					return nextFwd;
			}
	try {

			EmployeeVB vb = (EmployeeVB) form;
			logger.debug("creating the sanction form");
			vb.createSanctionForm();
			
			fetchReports(request, vb, Report.DISPLAY_FROM_FORM);

			saveToken(request);
	} catch (Exception e) {
			// If building the form or loading reports fails, the error shows on the sanction page
			// and saveToken is skipped.
			logger.error(form.getClass().getName() + " - populate", e);
			// declare the actionmessages
			ActionMessages messages = new ActionMessages();

			// convert the exception to actionmessage entries
			Utils.toActionMessages(e, messages);

			// save the actionmessages as an instance of ActionErrors
			this.saveErrors(request, messages);


	}

	return mapping.findForward("sanction");
	}
	
	/**
	 * Method SAVE
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws IOException
	 * @throws ServletException
	 */
	@Override
	public ActionForward save(ActionMapping mapping,
				ActionForm form,
				HttpServletRequest request,
				HttpServletResponse response)
				throws IOException, ServletException {
		if (request.getRemoteUser() == null) {
				return mapping.findForward("enter");
		}
		LoggerUtils.push(request, "save");
		LoggerUtils.setupMDC(request, "save");
		logger.info(">entering");
		
		ActionForward nextFwd = init(mapping, form, request, VALIDATE_TOKEN);
		if (nextFwd != null) {
				return nextFwd;
		}

		nextFwd = securityCheck("sanction", mapping, request, form);
		if (nextFwd != null) {
				return nextFwd;
		}

		ActionMessages messages = new ActionMessages();
		EmployeeVB vb = (EmployeeVB) form;
		// validate replaces the empty messages created above. Each later step runs only while this
		// list stays empty, so the first failure skips everything after it.
		messages = vb.getSanctionForm().validate(mapping, request);
        logger.debug(">>> form validated");
		// populate the model
		if (messages.isEmpty()) {
			try {
				logger.debug(">>> calling populateModel");
				vb.getSanctionForm().populateModel(request,null);
			} catch (Exception e) {
				logger.debug(">>> error the populateModel", e);
				Utils.toActionMessages(e, messages);
			}
		}
		Databean updatedBean = null;
		if (messages.isEmpty()) {

			try {
				Databean tmp = vb.getDatabean();
				stampBean(tmp,request);
				// A non-null forward from the rules returns at once, without saving errors or a
				// token.
				nextFwd = enforceBusinessRules(mapping, request,vb);
				if(nextFwd != null) {
					return nextFwd;
				}
				
				DAOProxy dao = vb.getDAO(vb.getBeanClass());
				dao.setFetchProps(vb.getLazyMembers());
				
				// The DAO is given a clone of the form's bean, and the merged bean it returns, not
				// tmp, is what populateView shows below.
				updatedBean = (Databean) dao.update((Databean) ((DatabeanImpl)tmp).clone(), true); // the incoming bean, the merged bean
				// A DAO failure that throws nothing is reported through getErrorKey and becomes a
				// form-level message.
				if (!ConvertUtils.isBlank(dao.getErrorKey())) {
					logger.debug(">>> error(s) PRESENT - " + dao.getErrorKey());
					messages.add("formError", new ActionMessage(dao.getErrorKey()));

				}

			} catch (Exception e) {
				logger.error(">>> Exception", e);
				Utils.toActionMessages(e, messages);
			}
		}
		
		if (messages.isEmpty()) {

			try {
				vb.populateView(updatedBean, request);
				vb.getSanctionForm().populateView();
				fetchReports(request, vb, Report.DISPLAY_FROM_FORM);
			} catch (Exception e) {
				logger.debug(form.getClass().getName() + " populate",e);
				Utils.toActionMessages(e, messages);
			}
		}
		// always save the errors if there are some
		if (!messages.isEmpty()) {
			logger.debug(">>> errors PRESENT on form");
			// A summary message is added on top of the specific ones, and a new token is saved so
			// the user can resubmit from the sanction page.
			messages.add("error.exists.message",new ActionMessage("error.exists.message"));
			this.saveErrors(request, messages);
			saveToken(request);
			return mapping.findForward("sanction");
		}

		saveToken(request);
		return mapping.findForward("edit");
	}
}
