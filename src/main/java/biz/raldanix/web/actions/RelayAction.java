/*
 * Forwards to the Struts forward named by the request parameter "forward". Struts looks that name
 * up in this mapping's forwards first, then in the global forwards.
 */
package biz.raldanix.web.actions;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class RelayAction extends Action {

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws Exception {

        return mapping.findForward(request.getParameter("forward"));
    } // end of execute method
} // end of RelayAction class
