package biz.raldanix.web.actions;

import biz.raldanix.base.Databean;
import biz.raldanix.base.PreferenceSet;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;
import biz.raldanix.web.App;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.forms.PreferencesForm;
import biz.raldanix.web.forms.Viewbean;

import java.io.IOException;
import java.util.Calendar;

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

public class PreferenceSetAction extends SuperDispatcher {

    //---------------------------------------------------------
    // Class/Static Variables
    //---------------------------------------------------------
    protected static Log logger =
            LogFactory.getLog(PreferenceSetAction.class);


    //---------------------------------------------------------
    // Methods 
    //---------------------------------------------------------

    /**
     * Create new Preferences from a non-partial submit.
     *
     * @param mapping  An ActionMapping class that will be used by the Action class to
     *                 tell the ActionServlet where to send the end-user.
     * @param form     The ActionForm class that will contain any data submitted
     *                 by the end-user via a form.
     * @param request  The type-safe wrapper around the form data submitted by the
     *                 end-user.
     * @param response response.
     * @return a forward to the next part of the web application
     * @throws IOException        if an input/output error occurs
     * @throws ServletException   if a servlet exception occurs
     */
    @Override
    public ActionForward create(ActionMapping mapping,
                                ActionForm form,
                                HttpServletRequest request,
                                HttpServletResponse response)
            throws IOException, ServletException {

        // Determine a default destination
        String home = (String) request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(home)) home = "enter";

        // Only logged-in users may proceed
        if (request.getRemoteUser() == null) return mapping.findForward(home);

        // put the MDC
        LoggerUtils.push(request, "create");
        LoggerUtils.setupMDC(request, "create");

        // cast the form
        Viewbean vb = (Viewbean) form;

        Tracer.request(logger, "create", vb.getBeanClass());

        ActionForward forward = init(mapping, form, request, VALIDATE_TOKEN);
        if (forward != null) return forward;

        forward = securityCheck("create", mapping, request, form);
        if (forward != null) return forward;

        ActionMessages errors = form.validate(mapping, request);
        logger.debug(">create(): form validated");

        if (!errors.isEmpty()) {

            logger.debug(">>>create(): !errors.empty()");

            errors.add("error.exists.message", new ActionMessage("error.exists.message"));
            saveErrors(request, errors);
            saveToken(request);

            // put the error in the log
            Tracer.error(logger);

            return mapping.findForward("edit");
        }

        try {

            vb.populateModel(request, null);

            Databean databean = vb.getDatabean();

            databean.stampBean(request.getRemoteUser());

            DAOProxy dao = vb.getDAO(vb.getBeanClass());

            Databean newEntry = (Databean) dao.create(databean, true);

            String key = dao.getErrorKey();
            if (key != null) {

                logger.debug(">>> create(): error PRESENT");

                errors.add("statusMessages", new ActionMessage(key));
                errors.add("error.exists.message", new ActionMessage("error.exists.message"));
                saveErrors(request, errors);
                saveToken(request);

                // put the error in the log
                Tracer.error(logger);

                return mapping.findForward("edit");
            }

            logger.debug(">create(): no errors found during the creation process");

            refreshInitConfig(newEntry);

            // put the response in the log
            Tracer.response(logger, vb.getBeanDescription());

        } catch (Throwable e) {

            logger.debug(">create(): exception encountered - " + e.getMessage());

            // put the error in the log
            Tracer.error(logger);

            throw new IOException(e.getMessage());
        }

        // Forward control to the success location

        return mapping.findForward("browseAction");
    } // end of create method


    /**
     * Create new Preferences from a partial submit.
     *
     * @param mapping  An ActionMapping class that will be used by the Action class to
     *                 tell the ActionServlet where to send the end-user.
     * @param form     The ActionForm class that will contain any data submitted
     *                 by the end-user via a form.
     * @param request  The type-safe wrapper around the form data submitted by the
     *                 end-user.
     * @param response response.
     * @return a forward to the next part of the web application
     * @throws IOException        if an input/output error occurs
     * @throws ServletException   if a servlet exception occurs
     */
    @Override
    public ActionForward createPartial(ActionMapping mapping,
                                       ActionForm form,
                                       HttpServletRequest request,
                                       HttpServletResponse response)
            throws IOException, ServletException {

        // Determine a default destination
        String home = (String) request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(home)) home = "enter";

        // Only logged-in users may proceed
        if (request.getRemoteUser() == null) return mapping.findForward(home);

        // put the MDC
        LoggerUtils.push(request, "createPartial");
        LoggerUtils.setupMDC(request, "createPartial");

        // cast the form
        Viewbean vb = (Viewbean) form;

        Tracer.request(logger, "create", vb.getBeanClass());

        ActionForward forward = init(mapping, form, request, VALIDATE_TOKEN);
        if (forward != null) return forward;

        forward = securityCheck("create", mapping, request, form);
        if (forward != null) return forward;

        ActionMessages errors = form.validate(mapping, request);
        logger.debug(">createPartial(): form validated");

        if (!errors.isEmpty()) {

            logger.debug(">>>createPartial(): !errors.empty()");

            errors.add("error.exists.message", new ActionMessage("error.exists.message"));
            saveErrors(request, errors);
            saveToken(request);

            // put the error in the log
            Tracer.error(logger);

            return mapping.findForward("edit");
        }

        try {

            // populate the model bean
            logger.debug(">createPartial(): populating the model bean");
            vb.populateModel(request, null);

            logger.debug(">createPartial(): grabbing the populated the model bean");
            Databean databean = vb.getDatabean();
            databean.setCreatedDate(Calendar.getInstance().getTime());
            databean.stampBean(request.getRemoteUser());

            logger.debug(">createPartial(): getting the DAO object for this form");
            DAOProxy dao = vb.getDAO();
            // point the shared DAO at this form's bean class
            dao.setJbClass(vb.getBeanClass());

            logger.debug(">createPartial(): creating the new bean in the database");
            Databean newEntry = (Databean) dao.create(databean, true);

            String key = dao.getErrorKey();
            if (key != null) {

                logger.debug(">>>createPartial(): error PRESENT");

                errors.add("statusMessages", new ActionMessage(key));
                errors.add("error.exists.message", new ActionMessage("error.exists.message"));
                saveErrors(request, errors);
                saveToken(request);

                // put the error in the log
                Tracer.error(logger);

                return mapping.findForward("edit");
            }

            refreshInitConfig(newEntry);

            logger.debug(">createPartial(): initializing the form bean");
            vb.initialize();
            logger.debug(">createPartial(): populating the view bean");
            vb.populateView(newEntry, request);

            // put the response in the log
            Tracer.response(logger, vb.getBeanDescription());

            logger.debug(">createPartial(): no errors found during the creation process");

        } catch (Throwable e) {

            logger.debug(">createPartial(): exception encountered - " + e.toString());

            // put the error in the log
            Tracer.error(logger);

            throw new IOException(e.getMessage());
        }

        // put a new token in the users page
        saveToken(request);

        // Forward control to the success location
        return mapping.findForward("edit");
    } // end of createPartial method

    /**
     * Update Form.
     *
     * @param mapping  An ActionMapping class that will be used by the Action class to
     *                 tell the ActionServlet where to send the end-user.
     * @param form     The ActionForm class that will contain any data submitted
     *                 by the end-user via a form.
     * @param request  The type-safe wrapper around the form data submitted by the
     *                 end-user.
     * @param response response.
     * @return a forward to the next part of the web application
     * @throws IOException        if an input/output error occurs
     * @throws ServletException   if a servlet exception occurs
     */
    @Override
    public ActionForward update(ActionMapping mapping,
                                ActionForm form,
                                HttpServletRequest request,
                                HttpServletResponse response)
            throws IOException, ServletException {

        // Determine a default destination
        String home = (String) request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(home)) home = "enter";

        // Only logged-in users may proceed
        if (request.getRemoteUser() == null) return mapping.findForward(home);

        // put the MDC
        LoggerUtils.push(request, "update");
        LoggerUtils.setupMDC(request, "update");

        PreferencesForm vb = (PreferencesForm) form;

        Tracer.request(logger, "update", vb);

        ActionForward forward = init(mapping, form, request, VALIDATE_TOKEN);
        if (forward != null) return forward;

        forward = securityCheck("update", mapping, request, form);
        if (forward != null) return forward;

        ActionMessages errors = form.validate(mapping, request);

        logger.debug(">>> update(): form validated");

        if (!errors.isEmpty()) {

            logger.debug(">>> update(): errors PRESENT on form");

            errors.add("error.exists.message", new ActionMessage("error.exists.message"));
            saveErrors(request, errors);
            saveToken(request);

            // put the error in the log
            Tracer.error(logger);

            return mapping.findForward("edit");
        }

        try {

            logger.debug(">>> update(): calling populateModel");
            vb.populateModel(request, null);

            logger.debug(">>> update(): getting the populated databean from the form");
            Databean databean = vb.getDatabean();

            databean.stampBean(request.getRemoteUser());

            DAOProxy dao = vb.getDAO();
            dao.setJbClass(vb.getBeanClass());

            logger.debug(">>> update(): updating the databean");

            // do the update
            Databean updatedBean = (Databean) dao.update(databean, true);
            String key = dao.getErrorKey();
            if (key != null) {

                logger.debug(">>> update(): error PRESENT");

                errors.add("statusMessages", new ActionMessage(key));

                saveErrors(request, errors);
                saveToken(request);

                vb.setDatabean((Databean) dao.load(databean.getKey()));

                // put the error in the log
                Tracer.error(logger);

                return mapping.findForward("edit");
            }

            logger.debug(">>> update(): apparently update was successful");

            refreshInitConfig(updatedBean);

        } catch (Exception e) {
            logger.debug(">>> update(): problems while trying to update", e);
            Utils.toActionMessages(e, errors);
        }

        if (!errors.isEmpty()) {

            saveErrors(request, errors);

            // put the error in the log
            Tracer.error(logger);

        } else {

            // put the response in the log
            Tracer.response(logger, vb.getBeanDescription());
        }

        return mapping.findForward("browseAction");
    } // end of update method

    /**
     * Update Partial Form.
     *
     * @param mapping  An ActionMapping class that will be used by the Action class to
     *                 tell the ActionServlet where to send the end-user.
     * @param form     The ActionForm class that will contain any data submitted
     *                 by the end-user via a form.
     * @param request  The type-safe wrapper around the form data submitted by the
     *                 end-user.
     * @param response response.
     * @return a forward to the next part of the web application
     * @throws IOException        if an input/output error occurs
     * @throws ServletException   if a servlet exception occurs
     */
    @Override
    public ActionForward updatePartial(ActionMapping mapping,
                                       ActionForm form,
                                       HttpServletRequest request,
                                       HttpServletResponse response)
            throws IOException, ServletException {

        // Determine a default destination
        String home = (String) request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(home)) home = "enter";

        // Only logged-in users may proceed
        if (request.getRemoteUser() == null) return mapping.findForward(home);

        // set the MDC
        LoggerUtils.push(request, "updatePartial");
        LoggerUtils.setupMDC(request, "updatePartial");

        PreferencesForm vb = (PreferencesForm) form;

        Tracer.request(logger, "update", vb);

        ActionForward forward = init(mapping, form, request, VALIDATE_TOKEN);
        if (forward != null) return forward;

        forward = securityCheck("update", mapping, request, form);
        if (forward != null) return forward;

        ActionMessages errors = form.validate(mapping, request);

        logger.debug(">>> updatePartial(): form validated");

        if (!errors.isEmpty()) {

            logger.debug(">>> updatePartial(): errors PRESENT on form");

            errors.add("error.exists.message", new ActionMessage("error.exists.message"));
            saveErrors(request, errors);
            saveToken(request);

            // put the error in the log
            Tracer.error(logger);

            return mapping.findForward("edit");
        }

        try {

            logger.debug(">>> updatePartial(): populating bean");
            vb.populateModel(request, null);
            Databean databean = vb.getDatabean();
            databean.stampBean(request.getRemoteUser());

            DAOProxy dao = vb.getDAO();
            dao.setJbClass(vb.getBeanClass());

            Databean updatedBean = (Databean) dao.update(databean, true);
            String key = dao.getErrorKey();
            if (key != null) {

                logger.debug(">>> updatePartial(): error PRESENT");

                errors.add("statusMessages", new ActionMessage(key));
                errors.add("error.exists.message", new ActionMessage("error.exists.message"));
                saveErrors(request, errors);
                saveToken(request);

                // put the error in the log
                Tracer.error(logger);

                return mapping.findForward("edit");
            }

            refreshInitConfig(updatedBean);

            // reset the form bean and populate it
            // with changes to be reflected back to the
            // user from the database

            try {
                vb.initialize();
                vb.populateView(updatedBean, request);
            } catch (Throwable e) {
                logger.debug((">updatePartial(): " + form.getClass().getName() + " populate"), e);
                throw new ServletException((form.getClass().getName() + " populate"), e);
            }

        } catch (Exception e) {
            logger.error(">updatePartial(): Exception", e);
            Utils.toActionMessages(e, errors);
        }

        if (!errors.isEmpty()) {

            saveErrors(request, errors);

            // put the error in the log
            Tracer.error(logger);

        } else {

            // put the response in the log
            Tracer.response(logger, vb.getBeanDescription());
        }

        // put a new token in the users page
        saveToken(request);

        // Forward control to the view location
        return mapping.findForward("edit");
    } // end of updatePartial method


    /**
     * Refresh the configuration information
     *
     * @param data bean.
     */
    private void refreshInitConfig(Databean data) {
        PreferenceSet pSet = (PreferenceSet) data;
        App.add(pSet);
        if (pSet.getTitle().equals("global")) {
            App.put("globalPreferences", data);
            servlet.getServletContext().setAttribute("configDynaBean", App.INIT_PARAMS);
        }
    }
}
