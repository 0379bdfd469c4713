/*
 * Updates the form's data object in place and returns to the edit view, whether or not the save
 * succeeds. workDefinition works on a clone of the bound object, so a rejected change can be
 * undone by swapping the original back or by reloading from storage. On a clean save it fills the
 * view from the object the DAO returns and sets successful, which lets Worker.work run its own
 * populateView and report loading afterwards. postProcessor only renews the request token, so the
 * edit forward chosen here always reaches the caller.
 */
package biz.raldanix.web.actions.workers;

import biz.raldanix.base.Databean;
import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManException;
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

public class UpdatePartial {

    protected static Log logger = LogFactory.getLog(UpdatePartial.class);

    public ActionForward work(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
        final HttpServletResponse response, final SuperDispatcher dispatcher) throws IOException, ServletException {

        Worker worker = new Worker() {

            // tracerActivity "update" makes this action trace as a plain update, and
            // populateViewErrorForward "edit" keeps a later view failure on the edit page instead
            // of the default "enter".
            protected void setup() {
                actionName = "updatePartial";
                permission = "update";
                validateToken = SuperDispatcher.VALIDATE_TOKEN;
                populateModel = true;
                populateView = true;
                populateViewErrorForward = "edit";
                loadReports = true;
                tracerActivity = "update";
            }

            protected ActionForward workDefinition(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                SuperDispatcher dispatcher) throws Exception {

                logger.debug(">>>updatePartial(): workDefinition begin");
                Viewbean viewbean = (Viewbean) form;

                Databean databean = viewbean.getDatabean();
                SuperDispatcher.stampBean(databean, request);

                DAOProxy dao = viewbean.getDAO(viewbean.getBeanClass());
                dao.setFetchProps(viewbean.getLazyMembers());

                // The clone becomes the viewbean's object, so business rules and the save see the
                // clone while the original reference stays untouched for rollback.
                Databean clone = (Databean) ((DatabeanImpl) databean).clone();
                viewbean.setDatabean(clone);

                ActionForward forward = dispatcher.enforceBusinessRules(mapping, request, viewbean);
                if (forward != null) {
                    // Rule rejection puts the original object back, so the form is not left
                    // holding the clone.
                    viewbean.setDatabean(databean);
                    return forward;
                }

                /*
                 ** HERE: 2 errors to handle before proceeding to populateView
                 *1. error in update
                 *2. error in populateView
                 *
                 **NOTE: when there's an error in update, we need to reload the entity from db!
                 */

                ActionMessages messages = new ActionMessages();
                Databean bean = null;
                try {
                    // Passing true makes the DAO return the saved object, which feeds populateView
                    // on the success branch.
                    bean = (Databean) dao.update(clone, true);
                } catch (IsManException e) {
                    // Errors raised as an IsManException become form messages, so both thrown
                    // errors and the DAO's error state lead into the same error branch below.
                    Utils.toActionMessages(e, messages);
                }

                if (dao.hasError() || !messages.isEmpty()) {
                    // The DAO error key is added only when no thrown error was recorded, so a
                    // single failure yields one message rather than two.
                    if (messages.isEmpty()) {
                        logger.debug("errors found in DAO (" + dao.getErrorKey() + ')');
                        messages.add("formError", new ActionMessage(dao.getErrorKey()));
                    }
                    viewbean.getDAO((Class) null);
                    try {
                        logger.debug(">>>updatePartial: error found in DAO, calling populateView");
                        // The stored copy is loaded by the original object's key and replaces the
                        // clone, so the edit page shows what is actually in storage.
                        viewbean.setDatabean((Databean) viewbean.getDAO(viewbean.getBeanClass()).load(databean.getKey()));
                    } catch (Exception e) {
                        logger.debug(">>>updatePartial: error found in DAO, and error in populateView", e);
                        Utils.toActionMessages(e, messages);
                    }
                    dispatcher.saveRequestErrors(request, messages);
                    dispatcher.saveRequestToken(request);
                    Tracer.error(logger);
                    // successful stays false on this branch, so Worker.work does not populate the
                    // view or load reports over the reloaded object.
                    forward = mapping.findForward("edit");
                } else {
                    try {
                        logger.debug(">>>updatePartial : calling populateView");
                        // The view is filled from the object the DAO returned, not from the clone
                        // held in the viewbean.
                        viewbean.populateView(bean, request);
                    } catch (Exception e) {
                        logger.debug(">>>updatePartial: error in populateView", e);
                        Utils.toActionMessages(e, messages);
                    }
                    if (!messages.isEmpty()) {
                        dispatcher.saveRequestErrors(request, messages);
                        dispatcher.saveRequestToken(request);
                        Tracer.error(logger);
                    } else {
                        Tracer.response(logger, viewbean.getBeanDescription());
                    }
                    logger.debug(">>>updatePartial(): no errors found during the update process");
                    // Set even when populateView added messages, so Worker.work still runs its
                    // populateView with the "edit" error forward and then loads reports if that
                    // passes.
                    successful = true;
                    forward = mapping.findForward("edit");
                }

                return forward;
            }

            protected ActionForward postProcessor(ActionMapping mapping, HttpServletRequest request,
                ActionForward forward, SuperDispatcher dispatcher) {

                // No OK message or home redirect here, unlike the default postProcessor; the
                // forward from workDefinition or an earlier check is returned unchanged.
                dispatcher.saveRequestToken(request);

                return forward;
            }
        };

        return worker.work(mapping, form, request, response, dispatcher);
    }
}
