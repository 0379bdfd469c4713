package biz.raldanix.web.actions;

import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.report.Report;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.ZipUtil;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.forms.Viewbean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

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

public class ReportRegistrar extends SuperDispatcher {
    // Initialize our logger
    protected static Log logger = LogFactory.getFactory().getInstance(ReportRegistrar.class);

    /* (non-Javadoc)
     * @see biz.raldanix.web.actions.SuperDispatcher#read(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public ActionForward read(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        // Extract attributes we will need
        String forward = (String) request.getSession().getAttribute("home");

        if ( ConvertUtils.isBlank(forward) ) forward = "enter";

        if ( request.getRemoteUser() == null ) { return mapping.findForward(forward); }

        // standard setup for our logger NDC and MDC
        LoggerUtils.push(request, "read");
        LoggerUtils.setupMDC(request, "read");

        Viewbean vbForm = ((Viewbean) form);

        Tracer.request(logger, "browse", vbForm.getBeanClass());

        // Setup Locale and any include flags
        ActionForward actionForward = init(mapping, form, request, NOT_VALIDATE_TOKEN);

        if ( actionForward != null ) return actionForward;

        // Validate permissions on "run" or "read" action
        boolean runable = false;
        if ( "runable".equalsIgnoreCase(request.getParameter("fwd")) ) {
            actionForward = securityCheck("run", mapping, request, form);
            runable = true;
        } else {
            actionForward = securityCheck("read", mapping, request, form);
        }

        if ( actionForward != null ) return actionForward;

        DAOProxy dao = vbForm.getDAO();
        dao.setJbClass(Report.class);

        Collection<Report> bdCollection = null;

        ActionForward afRetVal = null;

        // Check for query parameters in the ActionForm
        if ( !ConvertUtils.isBlank(vbForm.getBrowseQuery()) ) {
            if ( runable ) {
                bdCollection = dao.getObjects(vbForm.getBrowseQuery().concat("_runable"));
                afRetVal = mapping.findForward("browse-runable");
            } else {
                bdCollection = dao.getObjects(vbForm.getBrowseQuery());
                afRetVal = mapping.findForward("browse");
            }
        } else {
            bdCollection = dao.getObjects();
            if ( runable ) {
                // keep only reports without a datasource class that are not for system use only
                Iterator<Report> it = bdCollection.iterator();

                while ( it.hasNext() ) {
                    Report rpt = it.next();
                    if ( !((rpt.getDatasourceObjectClass() == null) && !rpt.isForSystemUseOnly()) ) it.remove();
                }

                afRetVal = mapping.findForward("browse-runable");
            } else {
                afRetVal = mapping.findForward("browse");
            }
        }

        Collection<Report> limitedCollection = new ArrayList<Report>();

        if ( bdCollection != null ) {
            for (Report rpt : bdCollection) {
                // verify the current User/Roles to determine access
                Map<String, Object> rights = new HashMap<String, Object>();
                rights.put("users", rpt.getUsers());
                rights.put("roles", rpt.getRoles());
                rights.put("owner", rpt.getOwner());
                rights.put("createdBy", rpt.getCreatedBy());
                rights.put("public", rpt.isPublic());

                if ( isUserPermitted(rights, request) ) {
                    limitedCollection.add(rpt);
                }
            }
        }

        vbForm.setCollection(limitedCollection);

        Tracer.searchResult(logger, Integer.valueOf(limitedCollection.size()));

        return afRetVal;
    }

    /* (non-Javadoc)
     * @see biz.raldanix.web.actions.SuperDispatcher#edit(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public ActionForward edit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        // Extract attributes we will need
        String forward = (String) request.getSession().getAttribute("home");

        if ( ConvertUtils.isBlank(forward) ) forward = "enter";

        if ( request.getRemoteUser() == null ) { return mapping.findForward(forward); }

        // standard setup for our logger NDC and MDC
        LoggerUtils.push(request, "edit");
        LoggerUtils.setupMDC(request, "edit");

        Viewbean vbForm = ((Viewbean) form);

        // Parse the input parms
        Long nKey = null;
        try {
            nKey = Long.valueOf(request.getParameter("key"));
        } catch (NumberFormatException nfe) {
            logger.error(">execute(): Exception encountered", nfe);
            nKey = null;
        }

        Tracer.request(logger, "update", vbForm.getBeanClass(), nKey);

        ActionForward actionForward = init(mapping, form, request, NOT_VALIDATE_TOKEN);

        if ( actionForward != null ) return actionForward;

        // Validate permissions on "update" action
        actionForward = securityCheck("update", mapping, request, form);

        if ( actionForward != null ) return actionForward;

        if ( nKey != null ) {
            try {
                DAOProxy dao = vbForm.getDAO();
                dao.setJbClass(Report.class);

                Report bean = (Report) dao.load(nKey);

                Map<String, Object> rights = new HashMap<String, Object>();
                rights.put("users", bean.getAdminUsers());
                rights.put("roles", bean.getAdminRoles());
                rights.put("owner", bean.getOwner());
                rights.put("createdBy", bean.getCreatedBy());
                rights.put("public", Boolean.FALSE);

                if ( !isUserPermitted(rights, request) ) {
                    ActionMessages errors = new ActionMessages();
                    errors.add("formError", new ActionMessage("access.not.granted"));
                    saveErrors(request, errors);
                    saveToken(request);
                    Tracer.deny(logger);
                    return mapping.findForward("browseAction");
                }

                vbForm.initialize();

                vbForm.populateView(bean, request);

                // Clear the collection, it might carry a big list
                vbForm.setCollection(null);

            } catch (Exception ex) {
                logger.error("Errors found:", ex);
                throw new ServletException(vbForm.getClass().getName() + " populate", ex);
            } catch (Throwable th) {
                logger.debug(vbForm.getClass().getName() + " populate", th);
                throw new ServletException(vbForm.getClass().getName() + " populate", th);
            }

            // Keep the transaction token active...
            saveToken(request);

            Tracer.response(logger, vbForm.getBeanDescription());
            return mapping.findForward("edit");
        } else {
            Tracer.error(logger);
            return mapping.findForward("failure");
        }
    }

    // compiles the layout source of every Report and its sub-reports
    public ActionForward compileAll(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException, Exception
    {
        // Extract attributes we will need
        String forward = (String) request.getSession().getAttribute("home");

        if ( ConvertUtils.isBlank(forward) ) forward = "enter";

        if ( request.getRemoteUser() == null ) { return mapping.findForward(forward); }

        // standard setup for our logger NDC and MDC
        LoggerUtils.push(request, "compileAll");
        LoggerUtils.setupMDC(request, "compileAll");

        Viewbean vbForm = ((Viewbean) form);

        Tracer.request(logger, "compile all", vbForm.getBeanClass());

        ActionForward actionForward = init(mapping, form, request, NOT_VALIDATE_TOKEN);

        if ( actionForward != null ) return actionForward;

        // Validate permissions on "compile" action
        actionForward = securityCheck("compile", mapping, request, form);

        if ( actionForward != null ) return actionForward;

        DAOProxy dao = vbForm.getDAO();

        dao.setJbClass(Report.class);
        dao.setFetchProps(new String[] { "resources" }); // optimized query for Reports with resources

        Collection<Report> bdCollection = dao.getObjects();

        ActionMessages errors = new ActionMessages();
        if ( (bdCollection != null) && !bdCollection.isEmpty() ) {
            /*
             * loop through all Reports:
             * *FIRST: loop through resources and attempt to compile JasperReports source and save resulting binary
             * *NEXT: compile the Report layout source, if any
             * *LAST: save Report to db if anything was compiled
             */
            Report rpt = null;
            for (Iterator<Report> it = bdCollection.iterator(); it.hasNext();) {
                rpt = it.next();
                try {
                    boolean saveIt = compileSubReports(rpt, errors);

                    // consider different case: No Report Source
                    if ( rpt.getLayoutSource() != null ) {
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        InputStream is = new ByteArrayInputStream(ZipUtil.decompress(rpt.getLayoutSource()));
                        JasperReporter.compileReport(is, os);
                        if ( os.size() > 10 ) {
                            rpt.setLayoutData(ZipUtil.compress(os.toByteArray()));
                            saveIt = true;
                        } else {
                            logger.debug("compileAll(): OutputStream is null");
                            errors.add("errorMessages", new ActionMessage("error.report.compiling", rpt.getLayoutSourceFilename()));
                        }
                        is.close();
                        os.close();
                    }

                    if ( saveIt ) {
                        dao.update(rpt, false);
                        errors.add("statusMessages", new ActionMessage("message.report.compile", rpt.getLayoutSourceFilename()));
                    }
                } catch (IsManException ime) {
                    errors.add("errorMessages", new ActionMessage("error.report.compiling", rpt.getLayoutSourceFilename()));
                    errors.add("errorMessages", new ActionMessage(ime.getMessage()));
                }
            }
            if ( errors.size("errorMessages") > 0 ) {
                Tracer.error(logger);
            } else {
                Tracer.response(logger);
            }
        } else {
            errors.add("statusMessages", new ActionMessage("message.no.reports.to.compile"));
            Tracer.response(logger);
        }

        saveMessages(request, errors);

        logger.debug(">compileAll(): end.");

        // when finished, redirect back to Report Registrar ENTER
        return mapping.findForward("enter");
    }

    /*
     * Compiles the JasperReports source resources of a Report.
     * Returns true if at least one resource was compiled and the Report needs saving.
     */
    private static boolean compileSubReports(Report rpt, ActionMessages errors) throws IsManException, IOException {
        boolean saveIt = false;
        if ( (rpt.getResources() != null) && !rpt.getResources().isEmpty() ) {
            // loop through resources and compile as needed
            // if one or more source files ARE COMPILED, need to re-save Report to update binary...
            ByteArrayOutputStream os2 = null;
            Report.Resource res = null;
            InputStream is2 = null;
            for (Iterator<Report.Resource> it = rpt.getResources().iterator(); it.hasNext();) {
                res = it.next();
                if ( JasperReporter.isJasperReportsSource(res.getFilename()) ) {
                    os2 = new ByteArrayOutputStream();
                    is2 = new ByteArrayInputStream(ZipUtil.decompress(res.getSource()));
                    JasperReporter.compileReport(is2, os2);
                    if ( os2.size() > 10 ) {
                        res.setData(ZipUtil.compress(os2.toByteArray()));
                        saveIt = true;
                        errors.add("statusMessages", new ActionMessage("message.report.compile", res.getFilename()));
                    } else {
                        logger.debug("compileSubReports(): OutputStream is null");
                        errors.add("errorMessages", new ActionMessage("error.report.compiling", res.getFilename()));
                    }
                }
            }
            if ( is2 != null ) is2.close();
            if ( os2 != null ) os2.close();
        }
        return saveIt;
    }

    /**
     * determine whether a user trying to view/run a Report is allowed or not.
     *
     * @param rights Map of (java.lang.String) -> (java.lang.Object) key/value pairs specifying the security rights and the matching objects. {"users" -> String, "roles" -> String, "owner"
     *            -> String, "createdBy" -> String, "public" -> Boolean} where "users" and "roles" are comma delimited lists.
     * @param request current HttpServletRequest
     * @return true if the report is public, or the user is the poster, the owner, listed in the users or in any of the roles
     */
    private static boolean isUserPermitted(Map<String, Object> rights, HttpServletRequest request) {
        String currentOne = "";
        if ( request.getUserPrincipal() != null ) {
            currentOne = request.getUserPrincipal().getName();
        }

        if ( ((Boolean) rights.get("public")).booleanValue() ) return true; // Public Report...

        if ( currentOne.equalsIgnoreCase((String) rights.get("createdBy")) ) return true; // we are the original poster

        if ( currentOne.equalsIgnoreCase((String) rights.get("owner")) ) return true; // we are the OWNER

        if ( rights.get("users") != null ) {
            for (String user : ((String) rights.get("users")).split("[,;]")) {
                if ( user.trim().equals(currentOne) ) return true; // our name is in the users list
            }
        }

        // user must have ANY role matching ROLES
        // start parsing from the end -> assume it may contain spaces after the comma...
        String roles = (String) rights.get("roles");
        if ( roles != null ) {
            if ( request.isUserInRole(roles.trim()) ) return true;
            while (roles != null) {
                if ( request.isUserInRole(roles.substring(roles.lastIndexOf(',') + 1).trim()) ) return true;
                if ( roles.lastIndexOf(',') > -1 ) {
                    roles = roles.substring(0, roles.lastIndexOf(','));
                } else {
                    roles = null;
                }
            }
        }

        // no Role assigned matches user...
        return false;
    }

}
