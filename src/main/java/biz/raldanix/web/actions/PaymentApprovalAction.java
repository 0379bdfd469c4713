package biz.raldanix.web.actions;

import biz.raldanix.dao.DAOProxy;
import biz.raldanix.dao.tasks.hibernate.PaymentApprovalTask;
import biz.raldanix.dao.tasks.hibernate.SaveAllTask;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.payroll.AdvanceOnSalary;
import biz.raldanix.payroll.Payroll;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.forms.PaymentForApprovalVB;
import biz.raldanix.web.forms.ViewUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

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
 * Displays pending payments, payrolls and advances for approval and processes the approvals.
 */
public class PaymentApprovalAction extends SuperDispatcher {

    // -------------------------------------------------------- Static Fields

    /**
     * The logger
     */
    protected static Log logger = LogFactory.getLog(PaymentApprovalAction.class);

    // Actions

	/**
	 * display the approval page.
	 *
	 * @param mapping This is the ActionMapping object.
	 * @param form This is the form object.
	 * @param request This is the HttpServletRequest object.
	 * @param response This is the response object.
	 * @return Returns the corresponding ActionForward object.
	 * 
	 * @throws ServletException  Re-thrown from downstream.
	 * @throws IOException  Re-thrown from downstream.
	 *         
	 * 	
	 */
	public ActionForward displayApprovalPage(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response)
			throws IOException, ServletException 
	{
		// Unauthenticated requests go to the session's "home" forward, or "enter" when none is
		// stored, before the logging context or the form is touched.
		String defaulthome = "enter";
		String home = (String) request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(home)) {
			home = defaulthome;
		}
		if (request.getRemoteUser() == null) {
			return mapping.findForward(home);
		}
		LoggerUtils.push(request, "displayApprovalPage");
		LoggerUtils.setupMDC(request, "displayApprovalPage");  
		PaymentForApprovalVB vb = (PaymentForApprovalVB) form;
		Tracer.request(logger, "display approval page", vb.getBeanClass());
		// Display does not validate the token; it only issues one at the end for the approval
		// submit.
		ActionForward fp = init(mapping, form, request, NOT_VALIDATE_TOKEN);
		if (fp != null) {
			return fp;
		}
		fp = securityCheck("approval", mapping, request, form);
		if (fp != null) {
			return fp;
		}
		ActionMessages errors = new ActionMessages();
		// A failure in one load skips the loads after it, but the page is still forwarded with
		// whatever was loaded.
		try {
			vb.loadPmntApprovalBeans(errors);
			vb.loadTerminationPmntApprovalBeans(errors);
			vb.loadBatchApprovalBeans(errors);
			vb.loadAdvanceApprovalBeans(errors);
		} catch (IsManException e) {
			logger.error("> IsManException encountered:", e);
			Utils.toActionMessages(e, errors);
		} catch (Exception ex) {
			logger.error("> exception encountered:", ex);
			errors.add("error.exists.message", new ActionMessage("error.exists.message"));
		}

		if (!errors.isEmpty()) {
			saveErrors(request, errors);
			Tracer.error(logger);
		} else {
			Tracer.response(logger, vb.getResultHeaderTrace());
		}
		fp = mapping.findForward("approvalPage");
		// A fresh token is stored on every display so the next submit to processApproval, which
		// passes VALIDATE_TOKEN, has one to match.
		saveToken(request);  // Save the token in the session
		return fp;
	}

	/**
	 * perform the process approval.
	 *
	 * @param mapping This is the ActionMapping object.
	 * @param form This is the form object.
	 * @param request This is the HttpServletRequest object.
	 * @param response This is the response object.
	 * @return Returns the corresponding ActionForward object.
	 * 
	 * @throws ServletException  Re-thrown from downstream.
	 * @throws IOException  Re-thrown from downstream.
	 * 
	 */
	public ActionForward processApproval(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response)
			throws IOException, ServletException 	{
		
		String defaulthome = "enter";
		String home = (String) request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(home)) {
			home = defaulthome;
		}
		if (request.getRemoteUser() == null) {
			return mapping.findForward(home);
		}
		LoggerUtils.push(request, "processApproval");
		LoggerUtils.setupMDC(request, "processApproval"); 
		PaymentForApprovalVB vb = (PaymentForApprovalVB) form;
		Tracer.request(logger, "process approval", vb.getBeanClass());
		// The token is validated here because this submit changes data, unlike the display
		// methods.
		ActionForward fp = init(mapping, form, request, VALIDATE_TOKEN);
		if (fp != null) {
			return fp;
		}
		fp = securityCheck("approval", mapping, request, form);
		if (fp != null) {
			return fp;
		}
		ActionMessages errors = new ActionMessages();
		ActionMessages reloadErrors = new ActionMessages();
		
		try {
			ActionMessages msgs = new ActionMessages();
			// Payments, payrolls and advances run in this order, and each later step runs only
			// while errors is still empty. Each step saves through its own task call.
			processPayments(vb, request, msgs, errors);
			// The helpers push their own logging context (e.g. "updateAll"), so this method's
			// context is pushed back after each one.
			LoggerUtils.push(request, "processApproval");
			LoggerUtils.setupMDC(request, "processApproval"); 
			if (errors.isEmpty()) {
				processPayrolls(vb, request, msgs, errors);
				LoggerUtils.push(request, "processApproval");
				LoggerUtils.setupMDC(request, "processApproval"); 
			}
			if (errors.isEmpty()) {
				processAdvances(vb, request, msgs, errors);
				LoggerUtils.push(request, "processApproval");
				LoggerUtils.setupMDC(request, "processApproval"); 
			}
			// Success messages from completed steps are shown even when a later step added errors.
			if (!msgs.isEmpty()) {
				saveMessages(request, msgs);
			}
			
			// reload
			vb.loadPmntApprovalBeans(reloadErrors);
			vb.loadTerminationPmntApprovalBeans(reloadErrors);
			vb.loadBatchApprovalBeans(reloadErrors);
			vb.loadAdvanceApprovalBeans(reloadErrors);
			// Reload errors are collected separately so they can be logged on their own before
			// merging. The reload runs when a step reported errors but is skipped when one threw.
			if (!reloadErrors.isEmpty()) {
				logger.debug("Errors found while reloading");
				LoggerUtils.debugMessages(reloadErrors, logger);
				errors.add(reloadErrors);
			}
		} catch (IsManException e) {
			logger.error("> IsManException encountered:", e);
			Utils.toActionMessages(e, errors);
		} catch (Exception ex) {
			logger.error("> exception encountered:", ex);
			// Unlike the display path, any exception here is turned into its own messages rather
			// than the general one.
			Utils.toActionMessages(ex, errors);
		}
		if (!errors.isEmpty()) {
			LoggerUtils.debugMessages(errors, logger);
			saveErrors(request, errors);
			Tracer.error(logger);
		} else {
			Tracer.response(logger, vb.getResultHeaderTrace());
		}
		fp = mapping.findForward("approvalPage");
		// A new token is issued after every submit, successful or not, for the next submit from
		// the reloaded page.
		saveToken(request);  // Save the token in the session
		logger.info("end.");
		return fp;
	}
	
	/**
	 * show the payment details.
	 *
	 * @param mapping This is the ActionMapping object.
	 * @param form This is the form object.
	 * @param request This is the HttpServletRequest object.
	 * @param response This is the response object.
	 * @return Returns the corresponding ActionForward object.
	 * 
	 * @throws ServletException  Re-thrown from downstream.
	 * @throws IOException  Re-thrown from downstream.
	 * 
	 */
	public ActionForward showPaymentDetails(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response)
			throws IOException, ServletException 
	{
		String defaulthome = "enter";
		String home = (String) request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(home)) {
			home = defaulthome;
		}
		if (request.getRemoteUser() == null) {
			return mapping.findForward(home);
		}
		LoggerUtils.push(request, "showPaymentDetails");
		LoggerUtils.setupMDC(request, "showPaymentDetails"); 
		PaymentForApprovalVB vb = (PaymentForApprovalVB) form;
		// The payment to show comes from the "key" request parameter.
		final Long paymentKey = ConvertUtils.toLong(request.getParameter("key"));
		Tracer.request(logger, "show payment details", vb.getBeanClass(), paymentKey);
		ActionForward fp = init(mapping, form, request, NOT_VALIDATE_TOKEN);
		if (fp != null) {
			return fp;
		}
		fp = securityCheck("approval", mapping, request, form);
		if (fp != null) {
			return fp;
		}
		ActionMessages errors = new ActionMessages();
		try {
			vb.populateDetailPmntBean(paymentKey);
		} catch (Exception e) {
			logger.error("Errors found:", e);
			Utils.toActionMessages(e, errors);
		}
		fp = mapping.findForward("approvalPage");
		if (!errors.isEmpty()) {
			saveErrors(request, errors);
			Tracer.error(logger);
		} else {
			// The trace reads the detail bean, so it runs only when populating it raised nothing.
			Tracer.response(logger, vb.getDetailedPmntBean().getPmnt().getText());
		}
		saveToken(request);  // Save the token in the session
		return fp;
	}
	
	/**
	 * process payments if selected, set the approvedBy if approved is checked.
	 *
	 * @param vb This is the payment view bean.
	 * @param request This is the HttpServletRequest object.
	 * @param statusMessages This is status messages. Passed as a reference.
	 * @param errors This is errors. passed as a reference.
	 * @throws Exception Re-thrown
	 */
	private static void processPayments(final PaymentForApprovalVB vb, final HttpServletRequest request,
	                             ActionMessages statusMessages, ActionMessages errors) throws Exception
	{
		// Both lists are populated before errors is checked, so problems in either are reported
		// together.
		final Collection approvedPayments = vb.populateApprovedPmnts(errors, request.getRemoteUser());
		final Collection approvedTerminations = vb.populateApprovedTerminationPmnts(errors, request.getRemoteUser());
		// Approved terminations go through the same approval task as payments. When
		// approvedPayments is null, approved terminations are not processed.
		if (errors.isEmpty() && approvedPayments != null && approvedTerminations != null &&
				!approvedTerminations.isEmpty())
		{
			// This adds to the collection returned by the view bean, so the success count below
			// includes terminations.
			approvedPayments.addAll(approvedTerminations);
		}
		if (!errors.isEmpty()) {
            // The general error message is added after the specific ones.
            errors.add("error.exists.message", new ActionMessage("error.exists.message"));
            LoggerUtils.debugMessages(errors, logger);
		} else if (approvedPayments != null && !approvedPayments.isEmpty()) {
			logger.debug("Confirm payments were approved successfully");
			final boolean savedSuccess = performPaymentsApprovalTask(
			        new ArrayList(approvedPayments), vb.getDAO(), errors, request);
			if (savedSuccess) {
				statusMessages.add("statusMessages",
				        new ActionMessage("form.approval.confirmation.success.check", new Integer(approvedPayments.size())));
				// The trace text is always resolved in French, whatever the user's locale. The
				// status message above is resolved later through the request's resources.
				Tracer.response(logger, vb.loadResources().getMessage(Locale.FRANCE,
				        "form.approval.confirmation.success.check", new Integer(approvedPayments.size())),
				        PaymentPrintingAction.groupPayments(approvedPayments));
			} else {
				LoggerUtils.debugMessages(errors, logger);
				errors.add("error.exists.message", new ActionMessage("error.exists.message"));
			}
		}
	}

	/**
	 * process payrolls if selected, set the approvedBy if approved is checked.
	 *
	 * @param vb This is the payment view bean.
	 * @param request This is the HttpServletRequest object.
	 * @param statusMessages This is status messages. Passed as a reference.
	 * @param errors This is errors. passed as a reference.
	 * @throws Exception Re-thrown
	 */
	private static void processPayrolls(final PaymentForApprovalVB vb, final HttpServletRequest request,
	                             ActionMessages statusMessages, ActionMessages errors) throws Exception
	{
		// Same pattern as processPayments: errors from populating stop the save.
		final Collection approvedPayrolls = vb.populateApprovedBatches(errors, request.getRemoteUser());
		if (!errors.isEmpty()) {
            errors.add("error.exists.message", new ActionMessage("error.exists.message"));
            LoggerUtils.debugMessages(errors, logger);
		} else if (approvedPayrolls != null && !approvedPayrolls.isEmpty()) {
	        logger.debug("Confirm payrolls were approved successfully");
			final boolean savedSuccess = updateAll(new ArrayList(approvedPayrolls), vb.getDAO(), errors, request);
			if (savedSuccess) {
		        statusMessages.add("statusMessages",
		                new ActionMessage("form.approval.confirmation.success.batch", new Integer(approvedPayrolls.size())));
				final StringBuilder buf = new StringBuilder(256);
		        final Iterator iterator = approvedPayrolls.iterator();
		        final int size = approvedPayrolls.size();
		        // Entries are joined with "; ". For example, payrolls with texts "P1" and "P2"
		        // trace as "P1; P2". Every element must be a Payroll.
		        for (int i = 0; i < size; ++i) {
			        if (buf.length() > 0) {
			        	buf.append("; ");
			        }
			        buf.append(((Payroll) iterator.next()).getText());
		        }
		        Tracer.response(logger, vb.loadResources().getMessage(Locale.FRANCE,
		                "form.approval.confirmation.success.batch", new Integer(approvedPayrolls.size())), buf.toString());
			} else {
				LoggerUtils.debugMessages(errors, logger);
				errors.add("error.exists.message", new ActionMessage("error.exists.message"));
			}
		}
	}

	/**
	 * process advances if selected, set the approvedBy if approved is checked.
	 *
	 * @param vb This is the payment view bean.
	 * @param request This is the HttpServletRequest object.
	 * @param statusMessages This is status messages. Passed as a reference.
	 * @param errors This is errors. passed as a reference.
	 * @throws Exception Re-thrown
	 */
	private static void processAdvances(final PaymentForApprovalVB vb, final HttpServletRequest request,
	                             ActionMessages statusMessages, ActionMessages errors) throws Exception
	{
		final Collection approvedAdvances = vb.populateApprovedAdvances(errors, request.getRemoteUser());
		if (!errors.isEmpty()) {
            errors.add("error.exists.message", new ActionMessage("error.exists.message"));
            LoggerUtils.debugMessages(errors, logger);
		} else if (approvedAdvances != null && !approvedAdvances.isEmpty()) {
	        logger.debug("Confirm advances were approved successfully");
			final boolean savedSuccess = updateAll(new ArrayList(approvedAdvances), vb.getDAO(), errors, request);
			if (savedSuccess) {
		        statusMessages.add("statusMessages",
		                new ActionMessage("form.approval.confirmation.success.advance", new Integer(approvedAdvances.size())));
				final StringBuilder buf = new StringBuilder(256);
		        final Iterator iterator = approvedAdvances.iterator();
		        final int size = approvedAdvances.size();
		        for (int i = 0; i < size; ++i) {
			        if (buf.length() > 0) {
			        	buf.append("; ");
			        }
			        final AdvanceOnSalary advance = (AdvanceOnSalary) iterator.next();
			        // Each advance traces as employee name and outstanding balance, e.g. "N1:250;
			        // N2:75".
			        buf.append(advance.getEmployee().getName()).append(':').append(advance.getOutstandingBalance());
		        }
            Tracer.response(
                    logger,
                    vb.loadResources().getMessage(Locale.FRANCE,
                            "form.approval.confirmation.success.advance",
                            new Integer(approvedAdvances.size())), buf
                            .toString());
			} else {
				LoggerUtils.debugMessages(errors, logger);
				errors.add("error.exists.message", new ActionMessage("error.exists.message"));
			}
		}
	}
	
	/**
	 * Utility method for invoking the SaveAllTask.
	 * 
	 * @param beans Collection of modified payment instances.
	 * @param dao The DAOProxy
	 * @param messages The referenced error messages.
	 * @param request This is the HttpServletRequest instance.
	 * @return The success status.
	 */
	protected static boolean updateAll(final Collection beans, final DAOProxy dao,
	        ActionMessages messages, final HttpServletRequest request) {
		// Saves the beans through SaveAllTask and returns true only when performTask returns
		// normally.
		LoggerUtils.push(request, "updateAll");
		LoggerUtils.setupMDC(request, "updateAll");
        logger.debug("updating the collection of modified beans :" + beans.size());
		Map taskParameters = new HashMap();
		taskParameters.put("task", "saveAll");
		taskParameters.put("objects", beans);
		// These keys differ from the approval task's ("payments", "currentUser"), so the two
		// parameter maps are not interchangeable.
		taskParameters.put("username", request.getRemoteUser());
		// run the task
		logger.debug("calling the SaveAllTask: saveAll");
		boolean status = false;
		try {
			// Only IsManException is caught; any other exception reaches the caller's catch in
			// processApproval.
			dao.performTask(null, SaveAllTask.class, taskParameters);
            status = true;
		} catch (IsManException ie) {
			logger.debug("Exception encountered in the SaveAllTask: " + ie.getMessage());
			// The task's errors are added so the caller finds errors non-empty and appends the
			// general message.
			Utils.toActionMessages(ie, messages);
		} finally {
			logger.info("end.");
		}

		return status;
		
	}

	/**
	 * Utility method for invoking the PaymentApprovalTask to approve the payments.
	 * 
	 * @param beans Collection of modified payment instances.
	 * @param dao The DAOProxy
	 * @param messages The referenced error messages.
	 * @param request This is the HttpServletRequest instance.
	 * @return The success status.
	 */
	private static boolean performPaymentsApprovalTask(final Collection beans, final DAOProxy dao,
	        ActionMessages messages, final HttpServletRequest request) {
		LoggerUtils.push(request, "performPaymentsApprovalTask");
		LoggerUtils.setupMDC(request, "performPaymentsApprovalTask");
        logger.debug("updating the collection of printed payments :" + beans.size());
        
		// Read on every call and passed to the task as "checkSheetPartNumber" alongside the
		// payments.
		Object sheetPartNumber = ViewUtils.getStaticValue("check.sheeting.partNumber");
		
		Map taskParameters = new HashMap();
		taskParameters.put("task", "approvePayments");
		taskParameters.put("checkSheetPartNumber", sheetPartNumber);
		taskParameters.put("payments", beans);
		taskParameters.put("currentUser", request.getRemoteUser());
		// run the task
		logger.debug("calling the PaymentCUTask: approvePayments");
		boolean status = false;
		try {
			// Same contract as updateAll: true only on normal return, IsManException becomes
			// messages, and other exceptions propagate.
			dao.performTask(null, PaymentApprovalTask.class, taskParameters);
            status = true;
		} catch (IsManException ie) {
			logger.debug("Exception encountered in the PaymentCUTask: " + ie.getMessage());
			Utils.toActionMessages(ie, messages);
		} finally {
			logger.info("end.");
		}

		return status;
		
	}

}
