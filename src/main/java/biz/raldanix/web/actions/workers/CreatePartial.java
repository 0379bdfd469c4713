/*
 * Creates a record but keeps the user on the edit page, working on a clone of the form's databean
 * so that the original can be put back. Setup asks for the "create" permission, token validation,
 * model population and report loading, and traces the action as "create". It turns off the
 * Worker's own view population, because workDefinition calls populateView itself, with "edit" as
 * the error forward. After a DAO error the view is rebuilt from the original bean; after success
 * it is rebuilt from the bean that create returned. Exceptions from populateView become action
 * messages in both cases, and the result is the "edit" forward. postProcessor saves a request
 * token and passes the forward through.
 */
package biz.raldanix.web.actions.workers;

import biz.raldanix.base.Databean;
import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.util.Utils;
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

public class CreatePartial {
    protected static Log logger = LogFactory.getLog(CreatePartial.class);

    public ActionForward work( ActionMapping mapping, ActionForm form,
                               HttpServletRequest request, HttpServletResponse response,
                               SuperDispatcher dispatcher )
        throws IOException, ServletException {
        Worker worker = new Worker() {
            protected void setup() {
                this.actionName = "createPartial";
                this.permission = "create";
                this.tracerActivity = "create";
                this.validateToken = SuperDispatcher.VALIDATE_TOKEN;
                this.populateModel = true;
                this.populateView = false;
                this.populateViewErrorForward = "edit";
                this.loadReports = true;
            }

            protected ActionForward workDefinition( ActionMapping mapping, ActionForm form,
                                                    HttpServletRequest request, SuperDispatcher dispatcher )
                throws Exception {
                ActionForward forward;
                DAOProxy dao;
                Databean databean_new, databean_old;
                DatabeanImpl databean_tmp;
                ActionMessages messages;
                // get access to the databean
                Viewbean viewform = (Viewbean) form;
                databean_old = viewform.getDatabean();
                // default the creator/update fields
                logger.debug(">>>createPartial(): stamping the model bean");
                // The original is stamped before cloning, so the clone made below carries the same
                // creator and updater fields.
                SuperDispatcher.stampBean(databean_old, request);
                // call the dao object - create the entry from a copy of the bean, so the original
                // bean stays on the form if the business rules reject it
                logger.debug(">>>createPartial : calling dao action");
                dao = viewform.getDAO();
                dao.setJbClass(viewform.getBeanClass());
                // Unlike the plain create, the DAO also gets the form's lazy members as fetch
                // properties.
                dao.setFetchProps(viewform.getLazyMembers());
                // make a copy of the old DB bean
                databean_tmp = (DatabeanImpl) databean_old;
                // The cast requires the form's bean to be a DatabeanImpl. The clone is placed on
                // the form while the rules run and the DAO creates it, and databean_old is kept as
                // the fallback.
                databean_new = (Databean) databean_tmp.clone();
                viewform.setDatabean(databean_new);
                // enforce business rules
                logger.debug(">>>createPartial(): enforcing business rules on the databean");
                forward = dispatcher.enforceBusinessRules(mapping, request, viewform);
                if(forward!= null) {
                    // On a rule rejection the untouched original goes back on the form before the
                    // rule's forward is returned.
                    viewform.setDatabean(databean_old);
                    return forward;
                }
                // The object returned by create replaces the clone and is the bean published to
                // the view on success.
                databean_new = (Databean) dao.create(databean_new,true);
                // look for errors
                String key = dao.getErrorKey();
                // One message list collects both the DAO error key and any populateView exception,
                // so the edit page can show them together.
                messages = new ActionMessages();
                if(key != null) {
                    logger.debug(">>>createPartial: error found in DAO (" + key + ')');
                    // setup ActionMessages
                    messages.add("formError", new ActionMessage(key));
                    // back out the returned bean
                    viewform.getDAO((Class)null);
                    // here in very special case where you want to use both messaging and exception
                    // handeling in a single operation.
                    try {
                        logger.debug(">>>createPartial: error found in DAO, calling populateView");
                        // The view is rebuilt from databean_old, the stamped bean from before
                        // cloning, not from anything create produced.
                        viewform.populateView(databean_old,request);
                    }
                    catch(Exception ee) {
                        logger.debug(">>>createPartial: error found in DAO, AND error in populateView",ee);
                        // The populateView failure is added beside the DAO error instead of being
                        // thrown, so the "edit" forward is still returned.
                        Utils.toActionMessages(ee, messages);
                    }
                    Tracer.error(logger);
                    // save the message list
                    dispatcher.saveRequestErrors(request, messages);
                    dispatcher.saveRequestToken(request);
                    return(mapping.findForward("edit"));
                }
                // publish results to the form
                logger.debug(">>>createPartial(): The key for the new BEAN is >>> "
                             + databean_new.getKey().toString() + " <<<");
                try {
                    logger.debug(">>>createPartial : calling populateView");
                    viewform.populateView(databean_new,request);
                }
                catch(Exception e) {
                    logger.debug(">>>createPartial: error in populateView",e);
                    Utils.toActionMessages(e, messages);
                }
                // The list can only be non-empty here because populateView failed. Its errors are
                // saved, but the flow still ends on the success path.
                if(!messages.isEmpty()) {
                    // save the message list
                    dispatcher.saveRequestErrors(request, messages);
                    dispatcher.saveRequestToken(request);
                    Tracer.error(logger);
                }
                else {
                    Tracer.response(logger,viewform.getBeanDescription());
                }
                // The Worker is flagged successful even when populateView added messages, since
                // the record was already created by this point.
                successful = true;
                forward= mapping.findForward("edit");
                return(forward);
            }

            protected ActionForward postProcessor( ActionMapping mapping, HttpServletRequest request,
                                                   ActionForward forward, SuperDispatcher dispatcher) {
                // Every forward, success or error, goes out with a newly saved request token.
                dispatcher.saveRequestToken(request);
                return(forward);
            }
        };
        return(worker.work(mapping,form,request,response,dispatcher));
    }
}
