/*
 * Creates a new record from the submitted form through an anonymous Worker. Its setup asks for the
 * "create" permission, token validation and model population. workDefinition stamps the form's
 * databean, runs the dispatcher's business rules, then hands the bean to the DAO. A DAO error key
 * sends the user back to the "edit" forward with a form error and a fresh token. Otherwise
 * workDefinition returns null, and postProcessor turns that null into a "message.ok" status
 * message and the session's home forward.
 */
package biz.raldanix.web.actions.workers;

import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.util.ConvertUtils;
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

public class Create {
    protected static Log logger = LogFactory.getLog(Create.class);

    /**
     * A new anonymous Worker is built on each call and all five arguments are handed unchanged to
     * its work method, whose result is returned as is.
     */
    public ActionForward work( ActionMapping mapping, ActionForm form,
                               HttpServletRequest request, HttpServletResponse response,
                               SuperDispatcher dispatcher )
        throws IOException, ServletException {
        Worker worker =  new Worker() {
            protected void setup() {
                this.actionName = "create";
                this.permission = "create";
                // Token validation is requested through the dispatcher's shared constant rather
                // than a local flag.
                this.validateToken = SuperDispatcher.VALIDATE_TOKEN;
                this.populateModel = true;
            }

            protected ActionForward workDefinition( ActionMapping mapping, ActionForm form,
                                                    HttpServletRequest request, SuperDispatcher dispatcher )
                throws Exception {
                ActionForward forward;
                DAOProxy dao;
                ActionMessages messages;
                // get access to the databean
                Viewbean viewform =(Viewbean)form;
                logger.debug("> grabbing the populated the model bean");
                Databean databean= viewform.getDatabean();
                // default the creator/updator fields
                SuperDispatcher.stampBean(databean,request);
                // enforce business rules
                forward= dispatcher.enforceBusinessRules(mapping,request,viewform);
                // A non-null forward from the rules returns before the DAO is touched, so nothing
                // is written when a rule rejects the bean.
                if(forward!=null)
                    return forward;
                // get DAO
                logger.debug("> getting the DAO object for this form");
                dao=  viewform.getDAO();
                // The DAO is told which bean class to persist before create is called, and the
                // debug line after it reads that class back.
                dao.setJbClass(viewform.getBeanClass());
                // execute action
                logger.debug("> creating the new bean in the database");
                logger.debug("> dao bean is of class " + dao.getJbClass().getName());
                // The return value is ignored here; success or failure is read afterwards from the
                // DAO's error key.
                dao.create(databean,false);
                // handle errors encountered durring create
                String key= dao.getErrorKey();
                // A null key means the create went through; any other value is used directly as
                // the message resource key.
                if(key!=null) {
                    logger.debug(">>> error PRESENT (" + key +')');
                    // setup ActionMessages
                    messages = new ActionMessages();
                    ActionMessage message = new ActionMessage(key);
                    messages.add("formError", message);
                    // save the message list
                    dispatcher.saveRequestErrors(request,messages);
                    // A fresh token is saved so the edit page shown next can be submitted again
                    // under token validation.
                    dispatcher.saveRequestToken(request);
                    Tracer.error(logger);
                    return(mapping.findForward("edit"));
                }
                // return
                Tracer.response(logger,viewform.getBeanDescription());
                logger.debug("> no errors found during the creation process");
                // forward is always null at this point, because a non-null result from the rules
                // returned earlier; postProcessor relies on that null to build the success reply.
                return(forward);
            }

            protected ActionForward postProcessor( ActionMapping mapping, HttpServletRequest request,
                                                   ActionForward forward, SuperDispatcher dispatcher) {
                // Any forward passed in is returned unchanged, so that path gets no "message.ok"
                // status message.
                if(forward!=null)
                    return forward;
                // setup message to be displayed in menu
                ActionMessages messages = new ActionMessages();
                ActionMessage message = new ActionMessage("message.ok");
                messages.add("statusMessages", message);
                // setup the ActionMessages
                dispatcher.saveRequestMessages(request,messages);
                // final forward
                String home= (String)request.getSession().getAttribute("home");
                // A missing or blank "home" session attribute falls back to "enter"; a value such
                // as "menu" is looked up as a forward name.
                home= ConvertUtils.isBlank(home)?"enter":home;
                return(mapping.findForward(home));
            }
        };
        return worker.work(mapping, form, request, response, dispatcher);
    }
}
