package biz.raldanix.web.actions.workers;

import biz.raldanix.base.Auditable;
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

/**
 * Worker class to undo the deletion of a Databean.
 */
public class UndoDelete
{
    /**
     * Local logger.
     */
    protected static Log logger = LogFactory.getLog(UndoDelete.class);

    /**
     * Undoes a delete for a given bean, marking it active and not deleted
     * and updating it. We don't try to recover from errors, instead stopping the process
     * dispatching to the edit page and displaying an error describing the problem found.
     */
    public ActionForward work(ActionMapping mapping, ActionForm form,
                              HttpServletRequest request,
                              HttpServletResponse response,
                              SuperDispatcher dispatcher)
    throws IOException, ServletException
    {
        return new Worker()
        {
            /**
             * {@inheritDoc}
             */
            protected void setup()
            {
                actionName = "undoDelete";
                tracerActivity = "undo delete";
                permission = "delete";
                validateToken = SuperDispatcher.VALIDATE_TOKEN;
                populateModel = false;
                populateView = true;
                populateViewErrorForward = "edit";

                // Load all reports
                loadReports = true;
            }

            /**
             * {@inheritDoc}
             */
            protected ActionForward workDefinition(ActionMapping mapping, ActionForm form,
                                                   HttpServletRequest request,
                                                   SuperDispatcher dispatcher)
            throws Exception
            {
                logger.debug(">>>undoDelete(): workDefinition begin");

                Viewbean viewBean = (Viewbean)form;

                // Used to resume the workflow with the incoming model
                Databean bean = viewBean.getDatabean();

                // Get a DAOProxy reference
                DAOProxy dao = viewBean.getDAO();
                // Set the bean class
                dao.setJbClass(bean.getClass());
                // Set the lazy properties, if any
                dao.setFetchProps(viewBean.getLazyMembers());

                // Operate on a copy of the transient bean
                Databean beanClone = (Databean)((DatabeanImpl)bean).clone();
                // Prepare the bean before call DAO
                beanClone.stampBean(request.getRemoteUser());
                beanClone.setActive(true);
                beanClone.setDeleted(false);

                if (beanClone.isAuditable())
                {
                    ((Auditable)beanClone).insertAuditTrail(request.getRemoteUser(), "audittrail.deleted.undone");
                }

                // Call to DAO, ignoring the snapshot
                ActionMessages errors = new ActionMessages();
                Databean updatedBean = null;
                try
                {
                    updatedBean = (Databean)dao.update(beanClone, true);
                }
                catch (IsManException ime)
                {
                    Utils.toActionMessages(ime, errors);
                }
                String errorKey = dao.getErrorKey();
                if (errorKey != null || !errors.isEmpty())
                {
                    if (errors.isEmpty())
                    {
                        logger.debug("errors found in DAO (" + errorKey + ')');
                        errors.add("formError", new ActionMessage(errorKey));
                    }

                    // On any errors, reset the DAOProxy
                    viewBean.getDAO((Class)null);

                    // and call populateView with the same bean we started
                    try
                    {
                        logger.debug(">>>undoDelete: error found in DAO, calling populateView");
                        viewBean.populateView(bean, request);
                    }
                    catch (Exception e)
                    {
                        logger.debug(">>>undoDelete: error found in DAO, and error in populateView", e);
                        Utils.toActionMessages(e, errors);
                    }

                    // Save errors in Request
                    dispatcher.saveRequestErrors(request, errors);

                    // Restore token
                    dispatcher.saveRequestToken(request);

                    Tracer.error(logger);

                    // Return to edit page, this method will provide the error handling and message
                    return mapping.findForward("edit");
                }
                else
                {
                    try
                    {
                        logger.debug(">>>undoDelete : calling populateView");
                        viewBean.populateView(updatedBean, request);
                    }
                    catch (Exception e)
                    {
                        logger.debug(">>>undoDelete: error in populateView", e);
                        Utils.toActionMessages(e, errors);
                    }

                    // We got errors on the view preparation phase?
                    if (!errors.isEmpty())
                    {
                        // Save errors in Request
                        dispatcher.saveRequestErrors(request, errors);
                        // ...and token!!!!
                        dispatcher.saveRequestToken(request);
                        Tracer.error(logger);
                    }
                    else
                    {
                        Tracer.response(logger, viewBean.getBeanDescription());
                    }
                    logger.debug(">>>undoDelete(): no errors found during the update process");
                    successful = true;

                    // Return to edit page
                    return mapping.findForward("edit");
                }
            }

            /**
             * {@inheritDoc}
             */
            protected ActionForward postProcessor(ActionMapping mapping, HttpServletRequest request,
                                                  ActionForward actionForward, SuperDispatcher dispatcher)
            {
                dispatcher.saveRequestToken(request);

                return actionForward;
            }
        }.work(mapping, form, request, response, dispatcher);
    }
}
