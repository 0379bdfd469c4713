/*
 * Verifies a fund confirmation entered on a form and, if it passes, spends it against the budget.
 * The handler first checks that the user is logged in and passes the security check. It then
 * validates the form and copies it into the FundConfirmation model. Finally it hands the model to
 * BudgetKeeper, which returns the budget reference stored on the model. A failure at any step
 * becomes a form message. Both success and failure return to the "edit" page with a fresh token.
 */
package biz.raldanix.web.actions;

import biz.raldanix.budget.BudgetEntryNotFoundException;
import biz.raldanix.budget.FundConfirmation;
import biz.raldanix.budget.InsufficientFundsException;
import biz.raldanix.dao.hibernate.SessionManager;
import biz.raldanix.dao.tasks.hibernate.helpers.BudgetKeeper;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.report.Report;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.forms.BgtFundConfirmationVB;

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

public class BgtFundConfirmationAction extends SuperDispatcher {
	// Commons Logging instance
	protected static Log	logger	= LogFactory.getLog(BgtFundConfirmationAction.class);

	/** -----------------------------------------------------------------------------
	 * accept member beans and perform verification
	 *
	 */
	public ActionForward verify(ActionMapping mapping, ActionForm form,
	  HttpServletRequest request, HttpServletResponse response) throws IOException,
	  ServletException {
		// The session attribute "home" names the forward used when nobody is logged in; a blank
		// value falls back to "enter".
		String home = (String) request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(home)) {
			home = "enter";
		}
		// A null remote user means the request is not authenticated, so it leaves before any
		// logging context or form handling is set up.
		if (request.getRemoteUser() == null) {
			return mapping.findForward(home);
		}

		LoggerUtils.push(request, "verify");
		LoggerUtils.setupMDC(request, "verify");
		BgtFundConfirmationVB viewbean = (BgtFundConfirmationVB) form;
		Tracer.request(logger, "verify", viewbean);

		// A non-null forward from the "verify" permission check ends the request as is.
		ActionForward forward = securityCheck("verify", mapping, request, form);
		if (forward != null)
			return forward;

		// The model is fetched before validation so that both the success and the error branch
		// below act on the same bean.
		FundConfirmation model = viewbean.getBean();
		ActionMessages errors = viewbean.validate(mapping, request);
		if (errors.isEmpty()) {
			try {
				// populateModel reports problems by adding to errors rather than by throwing, so
				// the list is checked again straight after.
				viewbean.populateModel(request, errors);
				if (!errors.isEmpty()) {
					saveErrors(request, errors);
					// The token is saved again so that the edit page can be resubmitted after the
					// user corrects the input.
					saveToken(request);
					logger.debug("Errors encountered in populateModel");
					Tracer.error(logger);
					return mapping.findForward("edit");
				}
				performVerification(model);
			} catch (BudgetEntryNotFoundException e) {
				logger.debug("Errors found: BudgetEntryNotFoundException");
				errors.add("formError", new ActionMessage(e.getMessage()));
			} catch (InsufficientFundsException e) {
				logger.debug("Errors found: InsufficientFundsException");
				errors.add("formError", new ActionMessage(e.getMessage()));
			} catch (IsManTypeConversionException e) {
				logger.debug("Errors found: IsManTypeConversionException");
				errors.add("formError", new ActionMessage(e.getMessage()));
			} catch (IsManException e) {
				logger.debug("Errors found: IsManException");
				errors.add("formError", new ActionMessage(e.getMessage()));
			} catch (Exception e) {
				logger.debug("Exception found", e);
				Utils.toActionMessages(e, errors);
			}
		} else {
			saveErrors(request, errors);
		}

		// Errors are still empty only if validation, population and spending all succeeded.
		if (errors.isEmpty()) {
			// stamp the final user and date as author
			model.stampBean(request.getRemoteUser());
			errors.add("statusMessages", new ActionMessage("message.ok"));
			saveMessages(request, errors);
			Tracer.response(logger, viewbean.getBeanDescription());
			viewbean.setReports(fetchReports(request, viewbean.getAttributeType(),
			  Report.DISPLAY_FROM_FORM, viewbean.getDAO()));
		} else {
			Tracer.error(logger);
			viewbean.setReports(null);
			// Clearing the reference makes a failed verification show no budget reference on the
			// edit page.
			model.setBudgetRef(null);
			saveErrors(request, errors);
		}

		logger.debug(">Forwarding to 'success' page");
		saveToken(request);
		return mapping.findForward("edit");
	}

	// -----------------------------------------------------------------------------
	// perform actual verification
	private void performVerification(FundConfirmation model) throws IsManException {
		logger.debug("TASK verify(): entering");
		// A BudgetKeeper is obtained for this model with a Hibernate session for FundConfirmation,
		// and the value returned by spend(model) becomes the model's budget reference; exceptions
		// pass up to verify.
		model.setBudgetRef(BudgetKeeper.getInstance(model, SessionManager.getSession(FundConfirmation.class, SessionManager.Handle.getInstance())).spend(model));
		logger.debug("TASK verify(): complete");
	}

}
