/*
 * Runs a correspondence report. After the login and "read" privilege checks, it loads the report
 * chosen by the "reportKey" parameter, gathers the beans to print, and stores them with the report
 * in the session. It then hands the form to JasperReporter. The beans come either from the form's
 * collection (the listing case), reloaded through its DAO, or from one correspondence filled from
 * the form's bean, optionally after the "pNotes" text is written to the audit trail and saved. The
 * session entries "reportBean", "collections" and the "rpt" parameters are all written before
 * reporter.execute runs.
 */
package biz.raldanix.web.actions.hr;

import biz.raldanix.dao.DAOProxy;
import biz.raldanix.report.Report;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.actions.JasperReporter;
import biz.raldanix.web.actions.SuperDispatcher;
import biz.raldanix.web.forms.hr.CorrespondenceVB;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class CorrespondenceAction extends SuperDispatcher {

    protected static Log logger = LogFactory.getLog(CorrespondenceAction.class);

    @Override
    public ActionForward runReport(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException {
        // The forward for a request without a remote user is the session's "home" attribute, or
        // "enter" when that is blank.
        String target = (String) request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(target)) {
            target = "enter";
        }
        // A null remote user means the servlet container has not authenticated the request, so it
        // leaves before any logging context or security check is set up.
        if (null == request.getRemoteUser()) {
            return mapping.findForward(target);
        }
        LoggerUtils.push(request, "runReport");
        LoggerUtils.setupMDC(request, "runReport");

        CorrespondenceVB vb = (CorrespondenceVB) form;
        Tracer.request(logger, "run report", vb);
        // A non-null forward from securityCheck means the "read" check failed, and that forward is
        // returned unchanged.
        ActionForward forward = securityCheck("read", mapping, request, form);
        if (forward != null) {
            return forward;
        }
        Report report = loadReport(request.getParameter("reportKey"), vb);
        HttpSession session = request.getSession();
        // With no report for the key, a form without a collection goes back to "edit", and one
        // with a collection has it cleared and goes to "browse". Either way, session entries left
        // by an earlier run are removed.
        if (null == report) {
            if (null == vb.getCollection()) {
                forward = mapping.findForward("edit");
            } else {
                vb.setCollection(null);
                forward = mapping.findForward("browse");
            }
            if (session.getAttribute("reportBean") != null) {
                session.removeAttribute("reportBean");
            }
            if (session.getAttribute("collections") != null) {
                session.removeAttribute("collections");
            }
            Tracer.error(logger);
            return forward;
        }
        logger.info(MessageFormat.format("Running report: {0}", new Object[] { report.getName() }));
        JasperReporter reporter = new JasperReporter();
        session.setAttribute("reportBean", report);

        ActionMessages errors = new ActionMessages();
        Collection beans = new ArrayList();
        // Listing case: the collection is reloaded through the form's DAO as beans of
        // vb.getBeanClass(). An error key on the proxy saves that message and returns to "browse"
        // before anything is run.
        if (vb.getCollection() != null) {
            DAOProxy proxy = vb.getDAO();
            beans = vb.getDAO().load(vb.getCollection(), vb.getBeanClass());
            if (proxy.hasError()) {
                errors.add("formError", new ActionMessage(proxy.getErrorKey()));
            }
            if (!errors.isEmpty()) {
                LoggerUtils.debugMessages(errors, logger);
                saveErrors(request, errors);
                Tracer.error(logger);
                return mapping.findForward("browse");
            }
            vb.setCollection(beans);
        } else {
            // Single-record case: non-blank notes are added to the audit trail and the record is
            // saved first. If the save left Struts messages in the request under the standard
            // error key, the user returns to "edit".
            String notes = request.getParameter("pNotes");
            if (!ConvertUtils.isBlank(notes)) {
                vb.getBean().insertAuditTrail(request.getRemoteUser(),
                        "audittrail.hr.correspondence.displayed", notes);
                save(mapping, form, request, response);
                ActionMessages messages = (ActionMessages) request
                        .getAttribute("org.apache.struts.action.ERROR");
                if ((messages != null) && !messages.isEmpty()) {
                    LoggerUtils.debugMessages(messages, logger);
                    Tracer.error(logger);
                    return mapping.findForward("edit");
                }
            }
            // fillCorrespondence gets the notes even when they are blank, together with the errors
            // list, and the one bean it returns is the whole collection.
            beans.add(vb.fillCorrespondence(notes, errors));
        }
        session.setAttribute("collections", beans);

        // Every non-blank parameter named "rpt" plus at least one more character is copied into
        // the session under the same name, in place of those an earlier run left there.
        clearReportParameters(session);
        Enumeration<String> e = request.getParameterNames();
        while (e.hasMoreElements()) {
            String param = e.nextElement();
            if (param.startsWith("rpt") && (param.length() > 3)) {
                String partValue = request.getParameter(param);
                if (!ConvertUtils.isBlank(partValue)) {
                    session.setAttribute(param, partValue);
                }
            }
        }
        // On success "inSys_last_action" is set to "runReport". If the reporter throws, the user
        // returns to the listing when the report is shown from a listing, and to the edit form
        // otherwise.
        try {
            forward = reporter.execute(mapping, vb, request, response);
            session.setAttribute("inSys_last_action", "runReport");
        } catch (Exception ce) {
            logger.error(">>> exception", ce);
            if (Report.DISPLAY_FROM_LISTING.equals(report.getDisplayFrom())) {
                forward = mapping.findForward("browse");
            } else {
                forward = mapping.findForward("edit");
            }
        }
        Tracer.response(logger, report.getTitle());
        return forward;
    }
}
