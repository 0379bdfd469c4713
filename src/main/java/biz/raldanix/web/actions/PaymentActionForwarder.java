package biz.raldanix.web.actions;

import biz.raldanix.web.forms.Viewbean;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Forwards to the "success" path after checking that the user holds a role
 * allowed for the kind of page that path leads to.
 */
public final class PaymentActionForwarder extends Action {

	// -------------------------------------------------------- Static Fields

	/**
	 * The logger
	 */
	protected static Log logger = LogFactory.getLog(PaymentActionForwarder.class);

	// --------------------------------------------------------- Instance Methods

	/**
	 * Picks the security modes from the "success" forward path and forwards there when cleared.
	 * 
	 * @param mapping This is the actionMapping.
	 * @param form Form object associated with the action.
	 * @param request This is the HttpServletRequest.
	 * @param response This is the response object.
	 * @return Returns the ActionForward object.
	 * 
	 * @throws Exception Re-throw the exception thrown by different actions
	 */
	public ActionForward execute(final ActionMapping mapping, final ActionForm form,
	    final HttpServletRequest request, final HttpServletResponse response)
	      throws Exception
	{
		// If no "success" forward is mapped, getPath() below throws NullPointerException.
		ActionForward forward = mapping.findForward("success");
		// A path with none of the keywords keeps this empty array, and securityCheck answers an
		// empty array with "welcome", never "success".
		String[] actions = new String[] { };
		// The first keyword found in the path wins, so a path containing both "write" and "print"
		// is checked only against the write modes.
		if (forward.getPath().indexOf("write") > -1) {
			actions = new String[] { "create", "update", "delete", "incinerate", "void" };
		} else if (forward.getPath().indexOf("print") > -1) {
			actions = new String[] { "print", "reprint", "verify" };
		} else if (forward.getPath().indexOf("approve") > -1) {
			actions = new String[] {"approval"};
		} else if (forward.getPath().indexOf("deliveryReceipt") > -1) {
			actions = new String[] {"deliveryReceipt"};
 		}
		// Null means cleared; any other value is the "welcome" or "access_denied" forward.
		forward = securityCheck(actions, mapping, request, form);
		if (forward != null) {
			return forward;
		}
		return mapping.findForward("success");
	}

	/**
	 * Utility method for security check. Use it to return the error page.
	 *
	 * @param actions needed by the method
	 * @param mapping This is the action mapping object.
	 * @param request This is the HttpServletRequest instance.
	 * @param form This is the form instance.
	 * @return Returns the ActionForward object.
	 * @throws ServletException Re-thrown.
     *
     */
    protected static ActionForward securityCheck(final String[] actions,
            final ActionMapping mapping, final HttpServletRequest request,
            final ActionForm form)
              throws ServletException
    {
        // Anonymous users and empty mode lists go to "welcome" before any role is looked at.
        if (request.getRemoteUser() == null || actions == null
                || actions.length < 1) {
            return mapping.findForward("welcome");
        }

        ActionForward forward = null;
        // The "omni" role clears every mode, so the form is never read for these users.
        boolean clear = request.isUserInRole("omni");
        if (clear) {
            logger.debug(">securityCheck(): Cleared - OMNI");
        }

        if (!clear) {
            // The form must be a Viewbean; any other form type throws ClassCastException here.
            Viewbean vb = (Viewbean) form;
            String mode = null;
            String role = null;
            for (int i = 0; i < actions.length; i++) {
                mode = actions[i];
                // A mode with no role set (null) can never clear. The loop does not stop early,
                // and any one matching mode is enough.
                role = vb.getSecurityProperty(mode);
                if (role != null && request.isUserInRole(role)) {
                    logger.debug(">securityCheck(): Cleared " + role);
                    clear = true;
                }
            }
        }

        if (!clear) {
            logger.debug(">securityCheck(): access denied");
            // Report ACCESS DENIED
            forward = mapping.findForward("access_denied");
            // Callers read null as cleared, so a missing denial forward must throw rather than
            // fall through to null.
            if (forward == null) {
                throw new ServletException("ACCESS DENIED forward not found.");
            }
        }
        return forward;
	}
}
