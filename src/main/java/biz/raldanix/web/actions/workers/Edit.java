/*
 * Loads one record by its numeric "key" request parameter and puts it on the form for editing. The
 * key is parsed before the Worker is built and captured as a final value, which both setup and
 * workDefinition read. Setup asks for the "update" permission without token validation, turns on
 * view population with "enter" as its error forward, loads reports and traces the action as
 * "select" with the key as data. validate is overridden to return null. workDefinition fetches the
 * bean through the DAO and returns "failure" when the key or the bean is missing. postProcessor
 * saves a request token before passing the forward on.
 */
package biz.raldanix.web.actions.workers;

import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.actions.SuperDispatcher;
import biz.raldanix.web.forms.Viewbean;

import java.io.IOException;
import java.text.MessageFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class Edit {
    protected static Log logger = LogFactory.getLog(Edit.class);

    public ActionForward work( ActionMapping mapping, ActionForm form,
                               HttpServletRequest request, HttpServletResponse response,
                               SuperDispatcher dispatcher )
        throws IOException, ServletException {

        Long key_param;
        try {
            // Long.valueOf throws NumberFormatException for both a missing and a non-numeric
            // parameter: "42" gives 42, while "abc" or no parameter gives null.
            key_param = Long.valueOf(request.getParameter("key"));
        }
        catch(NumberFormatException e) {
            logger.error("edit(): Exception encountered",e);
            key_param= null;
        }
        // A final copy is needed so the anonymous Worker can read the parsed key.
        final Long key= key_param;
        Worker worker = new Worker() {
            protected void setup() {
                this.actionName = "edit";
                this.tracerActivity = "select";
                // The key is handed to the tracer even when it is null.
                this.tracerData = new Object[]{ key };
                this.permission = "update";
                this.validateToken = SuperDispatcher.NOT_VALIDATE_TOKEN;
                this.populateView = true;
                this.populateViewErrorForward = "enter";
                this.loadReports = true;
            }

            protected ActionForward validate( ActionMapping mapping, ActionForm form,
                                              HttpServletRequest request, SuperDispatcher dispatcher) {
                // Returns null for every request, so this step never produces a forward of its
                // own.
                return null;
            }

            protected ActionForward workDefinition( ActionMapping mapping, ActionForm form,
                                                    HttpServletRequest request, SuperDispatcher dispatcher )
                     throws Exception {
                // A key that could not be parsed ends with "failure" before any DAO is created.
                if(key==null) {
                    Tracer.error(logger);
                    return(mapping.findForward("failure"));
                }
                // grab a hold of the Viewbean
                Viewbean viewbean= (Viewbean) form;
                // fetch the bean
                DAOProxy dao= viewbean.getDAO(viewbean.getBeanClass());
                logger.debug("edit(): FETCHING databean from database; type=" + viewbean.getAttributeType());
                Databean databean= (Databean)dao.fetch(key,viewbean.getLazyMembers());
                // A key with no matching row also ends on "failure", and the form keeps whatever
                // bean it held before.
                if(databean==null) {
                    logger.debug(MessageFormat.format("<>xxxxxxxxxxxxxx<> edit(): bean with key={0} IS NULL [{1}]", key, viewbean.getBeanClass().getName()));
                    Tracer.error(logger);
                    return(mapping.findForward("failure"));
                }
                else {
                    logger.debug("edit(): bean FOUND");
                }
                // publish results to the form
                viewbean.setDatabean(databean);
                // Any listing collection left on the form is cleared once the single bean is
                // loaded.
                viewbean.setCollection(null);
                // The Worker is flagged successful only after a bean has been found and published.
                successful = true;
                Tracer.response(logger,databean.getKey(),new Object[]{ viewbean.getBeanDescription() });
                return(mapping.findForward("edit"));
            }

            protected ActionForward postProcessor( ActionMapping mapping, HttpServletRequest request,
                                                   ActionForward forward, SuperDispatcher dispatcher) {
                // A token is saved for every forward, including "failure".
                dispatcher.saveRequestToken(request);
                logger.info(">edit(): end");
                return(forward);
            }
        };
        return(worker.work(mapping,form,request,response,dispatcher));
    }
}
