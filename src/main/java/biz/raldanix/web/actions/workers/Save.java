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

/**
 * Worker class to update Databean.
 */
public class Save
{
    /**
     * Local logger.
     */
    protected static Log logger = LogFactory.getLog(Save.class);

    /**
     * Updates a bean based on the information on the JSP pages.
     * @param mapping the ActionMapping used to select this instance
     * @param form the optional ActionForm bean for this request (if any)
     * @param request the HTTP request we are processing
     * @param response the HTTP response we are creating
     * @param dispatcher super dispatcher with utility methods
     * @return the ActionForward instance describing where and how control will be forwarded, or null if the response has already been completed.
     */
    public ActionForward work(ActionMapping mapping, ActionForm form,
                              HttpServletRequest request,
                              HttpServletResponse response,
                              SuperDispatcher dispatcher)
    throws IOException, ServletException
    {
        // setup() overriden
        return new Worker()
        {
            /**
             * {@inheritDoc}
             */
            protected void setup()
            {
                actionName     = "save";
                permission     = "update";
                validateToken  = SuperDispatcher.NOT_VALIDATE_TOKEN;
                validationEnabled = false;
                populateModel  = false;
                populateView   = true;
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
                logger.debug(">>>save(): workDefinition begin");

                Viewbean viewBean = (Viewbean)form;
                // Used to resume the workflow and model
                Databean bean = viewBean.getDatabean();

                // Stamp the bean with the current request information
                SuperDispatcher.stampBean(bean, request);

                // Business rules provided by subclasses, if any
                // If forwarded we quits (for good or bad)
                ActionForward forward = dispatcher.enforceBusinessRules(mapping, request, viewBean);
                if (forward != null)
                {
                    return forward;
                }

                DAOProxy dao = viewBean.getDAO(viewBean.getBeanClass());

                // Set the lazy properties
                dao.setFetchProps(viewBean.getLazyMembers());

                // Operate on a copy of the transient bean
                Databean beanClone = (Databean)((DatabeanImpl)bean).clone();
                // Set clone on model, the original bean is restored if the update fails
                viewBean.setDatabean(beanClone);

                // Call DAO to persist changes, ignoring the snapshot
                ActionMessages errors = new ActionMessages();
                Databean updatedBean = null;
                try
                {
                    updatedBean = (Databean)dao.update(beanClone, true);
                }
                catch (IsManException ime)
                {
                    Utils.toActionMessages(ime, errors);
                    // Revert changes on model bean
                    viewBean.setDatabean(bean);
                }

                String errorKey = dao.getErrorKey();

                // Check if there was an error.
                if (errorKey != null || !errors.isEmpty())
                {
                    if (errors.isEmpty())
                    {
                        logger.debug("errors found in DAO (" + errorKey + ')');
                        errors.add("formError", new ActionMessage(errorKey));
                    }

                    dispatcher.saveRequestErrors(request, errors);
                    dispatcher.saveRequestToken(request);

                    Tracer.error(logger);

                    // Return to edit page, this method will provide the error handling and message
                    return mapping.findForward("edit");
                }

                // No errors, set the updated bean on the model
                if (!errors.isEmpty())
                {
                    dispatcher.saveRequestErrors(request, errors);
                    dispatcher.saveRequestToken(request);

                    // Restore hydrated bean
                    viewBean.setDatabean(bean);
                }
                else
                {
                    viewBean.setDatabean(updatedBean);
                    logger.debug(">>>save(): no errors found during the update process");
                    successful = true;
                }

                // Return to edit page
                return mapping.findForward("edit");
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
