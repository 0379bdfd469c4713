package biz.raldanix.web.actions;

import biz.raldanix.web.App;
import biz.raldanix.web.LoggerUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Logs the user out: disconnects him from the application, ends the session and redirects to the
 * entry page (forward "enter"), which asks for a new login.
 */
public final class LogOutAction extends Action {

    protected static Log logger = LogFactory.getLog(LogOutAction.class);

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws Exception {

        LoggerUtils.push(request, "LogOutAction");
        LoggerUtils.setupMDC(request, "LogOutAction");

        HttpSession session = request.getSession(false);
        if (session != null) {
            String user = request.getRemoteUser();
            if (user != null) {
                cleanUp(session, user);
                logger.info("---logout: Disconnected " + user);
            }
            session.invalidate();
        }
        // redirected, so that the entry page is asked for by a request without the old login
        ActionForward enter = mapping.findForward("enter");
        return new ActionForward(enter.getName(), enter.getPath(), true);
    }

    /**
     * Removes the user from the connected users and every attribute from the session (the
     * "remoteUser" attribute included, so the session listener does not disconnect him twice).
     */
    public static void cleanUp(HttpSession session, String user) {
        App.removeConnectedUser(user);

        List<String> names = new ArrayList<String>();
        for (Enumeration e = session.getAttributeNames(); e.hasMoreElements();) {
            names.add((String) e.nextElement());
        }
        for (String name : names) {
            session.removeAttribute(name);
        }
    }
}
