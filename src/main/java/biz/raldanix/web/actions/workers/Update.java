/*
 * Performs a full update of the form's data object inside the shared Worker request flow. The work
 * method builds a one-off Worker whose setup turns on token checking and model population, so the
 * Viewbean already holds the posted values when workDefinition runs. workDefinition applies
 * business rules, saves through the DAO and, on a DAO error, reloads the stored object and returns
 * the edit forward. A null result means success, which postProcessor turns into an OK status
 * message and the user's home forward.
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

public class Update {
    protected static Log logger = LogFactory.getLog(Update.class);

    public ActionForward work(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
        final HttpServletResponse response, final SuperDispatcher dispatcher) throws IOException, ServletException {

        // A new anonymous Worker is created on each call, so the flags written in setup belong to
        // this request alone.
        Worker worker = new Worker() {

            protected void setup() {
                actionName = "update";
                permission = "update";
                // successful is never set here, so Worker.work skips its populateView and
                // report-loading steps for this action.
                validateToken = SuperDispatcher.VALIDATE_TOKEN;
                populateModel = true;
            }

            protected ActionForward workDefinition(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                SuperDispatcher dispatcher) throws Exception {

                ActionForward forward = null;
                Viewbean viewbean = (Viewbean) form;

                logger.debug(">>> update(): getting the populated databean from the form");
                Databean databean = viewbean.getDatabean();
                SuperDispatcher.stampBean(databean, request);
                // A non-null forward from the business rules ends the action before anything is
                // written, and postProcessor passes it on unchanged.
                forward = dispatcher.enforceBusinessRules(mapping, request, viewbean);
                if (forward != null) {
                    return forward;
                }

                DAOProxy dao = viewbean.getDAO(viewbean.getBeanClass());

                logger.debug(">>> update(): updating the databean");
                // The DAO reports failure through its error state rather than an exception, so
                // hasError must be checked right after this call.
                dao.update(databean, false);

                if (dao.hasError()) {
                    logger.debug(">>> update(): error PRESENT (" + dao.getErrorKey() + ')');
                    ActionMessages errors = new ActionMessages();
                    errors.add("formError", new ActionMessage(dao.getErrorKey()));
                    dispatcher.saveRequestErrors(request, errors);
                    dispatcher.saveRequestToken(request);
                    // The edit page is refilled from storage by key, with the lazy members
                    // fetched, so the viewbean shows the stored object rather than the rejected
                    // one.
                    dao.setFetchProps(viewbean.getLazyMembers());
                    viewbean.setDatabean((Databean) dao.load(databean.getKey()));

                    Tracer.error(logger);
                    return mapping.findForward("edit");
                }

                Tracer.response(logger, viewbean.getBeanDescription());
                // Always null at this point, because a non-null rule forward has already returned;
                // postProcessor reads null as success.
                return forward;
            }

            protected ActionForward postProcessor(ActionMapping mapping, HttpServletRequest request,
                ActionForward forward, SuperDispatcher dispatcher) {

                if (forward != null) {
                    return forward;
                }

                ActionMessages messages = new ActionMessages();
                messages.add("statusMessages", new ActionMessage("message.ok"));
                dispatcher.saveRequestMessages(request, messages);

                // The session attribute "home" picks the landing forward, and a blank value falls
                // back to "enter".
                String str = (String) request.getSession().getAttribute("home");
                if (ConvertUtils.isBlank(str)) {
                    str = "enter";
                }

                return mapping.findForward(str);
            }
        };

        return worker.work(mapping, form, request, response, dispatcher);
    }

}
