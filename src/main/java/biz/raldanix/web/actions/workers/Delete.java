/*
 * Deletes the record held on the form, running every step inline rather than through a Worker. It
 * returns the home forward when there is no remote user, and prepares the logging context. The
 * dispatcher's init, run with token validation, and its "delete" security check each end the
 * request when they return a forward. It then stamps the bean, adds an audit trail entry when the
 * bean is auditable, and calls the DAO's delete. A DAO error key leads back to "edit" with a form
 * error and a fresh token. Any Throwable becomes an IOException, and success returns home with a
 * "message.ok" status message.
 */
package biz.raldanix.web.actions.workers;

import biz.raldanix.base.Auditable;
import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.actions.SuperDispatcher;
import biz.raldanix.web.forms.Viewbean;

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

public class Delete {
    protected static Log logger = LogFactory.getLog(Delete.class);


    public ActionForward work( ActionMapping mapping, ActionForm form,
                               HttpServletRequest request, HttpServletResponse response,
                               SuperDispatcher dispatcher )
        throws IOException, ServletException {
        ActionForward forward;
        String home;
        DAOProxy dao;
        ActionMessages messages;
        Databean databean;
        Auditable audittrailBean;
        // set the home page
        home = (String) request.getSession().getAttribute("home");
        // Home is worked out first because the logged-out branch below needs it; a blank or
        // missing session value gives "enter".
        home = ConvertUtils.isBlank(home) ? "enter" : home;
        // test if the user has logged out
        if(request.getRemoteUser()==null) {
            // A null remote user returns before any logging context, trace or DAO work is set up.
            return(mapping.findForward(home));
        }
        // get the MDC ready
        LoggerUtils.push(request,"delete");
        LoggerUtils.setupMDC(request,"delete");
        // get access to the viewbean
        Viewbean viewbean = (Viewbean) form;
        // The request is traced only when the TRACER_ACTIVITY attribute does not already name
        // "delete", ignoring case; a missing attribute is traced.
        if(!"delete".equalsIgnoreCase( (String)  request.getAttribute("TRACER_ACTIVITY"))) {
            Tracer.request(logger,"delete",viewbean);
        }
        // process the form
        logger.info("> entering" );
        // init and the security check run in this order, and the first non-null forward is
        // returned at once.
        forward= dispatcher.init(mapping,form,request,SuperDispatcher.VALIDATE_TOKEN);
        if(forward!=null){
            return(forward);
        }
        // security check
        forward= dispatcher.securityCheck("delete",mapping,request,form);
        if(forward!=null){
            return(forward);
        }
        // delete the bean
        try{
            // prep the bean
            databean = viewbean.getDatabean();
            // The bean is stamped with the remote user before the audit entry and the delete, so
            // both see the deleting user.
            databean.stampBean(request.getRemoteUser());
            if(databean.isAuditable()) {
                audittrailBean= (Auditable)databean;
                // The audit entry is added before dao.delete runs, using the "audittrail.deleted"
                // key.
                audittrailBean.insertAuditTrail(request.getRemoteUser(),"audittrail.deleted");
            }
            // do action
            dao= viewbean.getDAO();
            dao.setJbClass(viewbean.getBeanClass());
            dao.delete(databean);
            // any errors
            String key= dao.getErrorKey();
            // DAO failures arrive as an error key, not an exception; the return inside the try
            // skips the success message.
            if(key!=null) {
                logger.debug(">>> error PRESENT");
                // setup ActionMessages
                messages = new ActionMessages();
                ActionMessage message = new ActionMessage(key);
                messages.add("formError", message);
                // save the message list
                dispatcher.saveRequestErrors(request,messages);
                dispatcher.saveRequestToken(request);
                Tracer.error(logger);
                return(mapping.findForward("edit"));
            }
        }
        catch(Throwable t){
            // somthing snaped
            Tracer.error(logger);
            // Every Throwable, including Errors, is rethrown as an IOException that carries only
            // the original message text.
            throw (new IOException(t.getMessage()));
        }
        // setup confirm message
        messages = new ActionMessages();
        ActionMessage message = new ActionMessage("message.ok");
        messages.add("statusMessages", message);
        // setup message destination
        dispatcher.saveRequestMessages(request,messages);
        Tracer.response(logger);
        // Success goes to the same home forward worked out at the start.
        return(mapping.findForward(home));
    }
}
