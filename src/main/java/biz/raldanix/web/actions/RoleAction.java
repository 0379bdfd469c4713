/*
 * Struts actions for roles. edit builds an anonymous Worker whose setup fields declare the action
 * name, tracing, "read" permission and view options. Its workDefinition hook loads the role bean
 * by key, and its postProcessor hook saves the request token. runReport temporarily switches the
 * form's DAO to Privilege and keeps only privileges whose description has a message in the
 * "resources.SecurityPrivileges" bundle. It sorts them with HashMapValueComparator, stores them in
 * the session as "reportParams", restores the DAO and then defers to the inherited runReport.
 */
package biz.raldanix.web.actions;

import biz.raldanix.base.Databean;
import biz.raldanix.base.access.Privilege;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.actions.workers.Worker;
import biz.raldanix.web.forms.Viewbean;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.MessageResources;

public class RoleAction extends SuperDispatcher {

    // Initialize our logger
    protected static Log logger = LogFactory.getLog(RoleAction.class);

    @Override
    public ActionForward edit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // standard setup for our logger NDC
        LoggerUtils.push(request, "edit");

        // A missing "key" parameter also lands in the catch, since Long.valueOf(null) throws
        // NumberFormatException; the null key then makes workDefinition return "failure".
        Long key = null;
        try {
            key = Long.valueOf(request.getParameter("key"));
        } catch (NumberFormatException nfe) {
            logger.error("edit(): Exception encountered", nfe);
            key = null;
        }

        // A final copy is needed because the anonymous Worker captures the key.
        final Long finalKey = key;

        Worker worker = new Worker() {
            @Override
            protected void setup() {
                // These inherited Worker fields drive the shared flow: the permission checked is
                // "read" even though the action is edit, and the key is passed as tracer data.
                actionName = "edit";
                tracerActivity = "select";
                permission = "read";
                validateToken = SuperDispatcher.NOT_VALIDATE_TOKEN;
                populateView = true;
                populateViewErrorForward = "enter";
                loadReports = true;
                tracerData = new Object[] { finalKey };
            }

            @Override
            protected ActionForward validate(ActionMapping mapping, ActionForm form, HttpServletRequest request, SuperDispatcher dispatcher) {
                // Always returns null: this edit adds no form validation of its own.
                return null;
            }

            @Override
            protected ActionForward workDefinition(ActionMapping mapping, ActionForm form, HttpServletRequest request, SuperDispatcher dispatcher)
                    throws Exception {

                if ( finalKey == null ) return mapping.findForward("failure");

                Viewbean vb = (Viewbean) form;

                // Uses the DAO for the form's attribute type and fetches the bean with the form's
                // lazy members loaded.
                DAOProxy dao = vb.getDAO(vb.getAttributeType());

                Databean d = null;

                logger.debug("edit(): FETCHING databean from database");

                d = (Databean) dao.fetch(finalKey, vb.getLazyMembers());

                logger.debug(d != null ? "edit(): bean FOUND" : "edit(): bean IS NULL");

                // A null result from fetch is stored as is, and the "edit" forward is still
                // returned.
                vb.setDatabean(d);
                vb.setCollection(null); // may hold lots of data

                successful = true;

                Tracer.response(logger, vb.getBeanDescription());

                return mapping.findForward("edit");
            }

            @Override
            protected ActionForward postProcessor(ActionMapping mapping, HttpServletRequest request, ActionForward forward,
                    SuperDispatcher dispatcher) {
                // Saves a fresh token so the next submit from the edit page can be checked against
                // it.
                dispatcher.saveRequestToken(request);
                logger.info(">edit(): end");
                return forward;
            }
        };
        return worker.work(mapping, form, request, response, this);
    }

    @Override
    public ActionForward runReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        if ( request.getRemoteUser() == null ) { return mapping.findForward("enter"); }

        // standard setup for our logger NDC and MDC
        LoggerUtils.push(request, "runReport");
        LoggerUtils.setupMDC(request, "runReport");

        Viewbean vbForm = (Viewbean) form;

        Tracer.request(logger, "run report", vbForm.getDatabean(), vbForm.getBeanDescription());

        DAOProxy dao = vbForm.getDAO();

        // The same DAO instance is repointed to Privilege below, so its class and fetch properties
        // are saved here and restored before calling the superclass.
        final Class<? extends Databean> currentBeanClass = dao.getJbClass();
        final String[] currentFetchProps = dao.getFetchProps();

        // retrieve all Privileges
        dao.setJbClass(Privilege.class);
        Collection<? extends Databean> bdCollection = dao.getObjects();

        Map<String, Object> mapToReturn = new HashMap<String, Object>();

        logger.debug(">runReport(): parsing privilege objects");

        if ( (bdCollection != null) && !bdCollection.isEmpty() ) {
            MessageResources messages = (MessageResources) getServlet().getServletContext().getAttribute("resources.SecurityPrivileges");
            // With returnNull set, getMessage yields null instead of a "???key???" text for
            // unknown descriptions, which lets the blank check drop them. The setting stays on the
            // shared context object.
            messages.setReturnNull(true);
            Collection<Map<String, Object>> existingPrivileges = new ArrayList<Map<String, Object>>();
            for (Privilege p : (Collection<Privilege>) bdCollection) {
                String append = messages.getMessage(vbForm.getLocale(), p.getDescription());
                if ( ConvertUtils.isBlank(append) ) {
                    // skip this item if no message resource matches
                    continue;
                }
                Map<String, Object> m = new HashMap<String, Object>();
                m.put("key", p.getKey());
                m.put("value", append);
                // A blank grouping is stored as "*" so the comparator never concatenates a null
                // grouping.
                m.put("grouping", Viewbean.isBlank(p.getGrouping()) ? "*" : p.getGrouping());
                m.put("privilegeDescription", p.getDescription());
                existingPrivileges.add(m);
            }
            if ( !existingPrivileges.isEmpty() ) {
                // sort by grouping and value using a Collator
                Collections.sort((List) existingPrivileges, new HashMapValueComparator());
                mapToReturn.put("existingPrivileges", existingPrivileges);
            }
        }
        // store the Map of parameters in the current session for retrieval later
        request.getSession().setAttribute("reportParams", mapToReturn);

        dao.setJbClass(currentBeanClass);
        dao.setFetchProps(currentFetchProps);

        // override the tracer activity, then call super class method runReport()
        request.setAttribute("TRACER_ACTIVITY", "run report");
        return super.runReport(mapping, form, request, response);
    }

    /**
     * Orders privilege maps by their grouping followed by their value.
     */
    public static class HashMapValueComparator implements Comparator<Map> {

        /**
         * Compares grouping and value joined into one string, so ("A","BC") and ("AB","C") compare
         * as equal.
         */
        @Override
        public int compare(final Map m1, final Map m2) {
            String c1 = (String) m1.get("grouping");
            String c2 = (String) m2.get("grouping");

            String s1 = (String) m1.get("value");
            String s2 = (String) m2.get("value");

            // A French Collator is created on every comparison and compares according to French
            // locale rules rather than raw character codes.
            return Collator.getInstance(Locale.FRENCH).compare(c1 + s1, c2 + s2);
        }
    }

}
