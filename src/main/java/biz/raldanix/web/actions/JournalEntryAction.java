/*
 * Posts and incinerates journal entries, each as an anonymous Worker whose setup names the action,
 * the permission it needs and whether the token is validated, and whose workDefinition does the
 * work. Both hand the job to JournalEntryTask through performTask, which gathers failures as
 * ActionMessages instead of throwing. editOnError then turns non-empty messages into the edit page
 * and empty ones into null. The two static helpers are package level, so other dispatchers in this
 * package reuse them, as payment reconciliation does.
 */
package biz.raldanix.web.actions;

import biz.raldanix.account.JournalEntry;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.dao.DAOTaskDispatcher;
import biz.raldanix.dao.tasks.hibernate.JournalEntryTask;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.util.Utils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.actions.workers.Worker;
import biz.raldanix.web.forms.Viewbean;

import java.io.IOException;
import java.util.HashMap;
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

/**
 * Journal entries on the generic dispatcher; posting and incineration go through
 * {@link JournalEntryTask}.
 */
public class JournalEntryAction extends SuperDispatcher {
    /**
     * Also the logger editOnError traces with, so failures of other actions calling it are logged
     * under this class.
     */
    protected static Log logger = LogFactory.getLog(JournalEntryAction.class);

    /**
     * Posts the entry as the form holds it: its lines must balance, then the task posts them.
     */
    public ActionForward post(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        return new Worker() {
            @Override
            protected void setup() {
                actionName = "post";
                permission = "post";
                validateToken = VALIDATE_TOKEN;
                populateModel = true;
            }
            @Override
            protected ActionForward workDefinition(ActionMapping mapping, ActionForm form, HttpServletRequest request, SuperDispatcher dispatcher) throws Exception {
                JournalEntry entry = (JournalEntry) ((Viewbean) form).getDatabean();
                stampBean(entry, request);
                ActionMessages errors = new ActionMessages();
                try {
                    // A failure raised by the entry itself returns to the edit page before the
                    // task is run.
                    entry.post(request.getRemoteUser());
                } catch (IsManException e) {
                    Utils.toActionMessages(e, errors);
                    return editOnError(errors, mapping, request, dispatcher);
                }
                // editOnError gives null when the task reported no messages, so a null forward
                // here means the entry was posted.
                ActionForward forward = editOnError(performTask(JournalEntryTask.class, JournalEntryTask.POST_TASK, form, request), mapping, request, dispatcher);
                // The task failed, so the post date left on the in-memory entry is cleared and the
                // edit page shows it unposted.
                if (forward != null) {
                    // not posted after all
                    entry.setPostDate(null);
                }
                return forward;
            }
        }.work(mapping, form, request, response, this);
    }

    /**
     * Overrides the dispatcher's own incinerate to run JournalEntryTask's incineration: null on
     * success, the edit page with the messages otherwise.
     */
    @Override
    public ActionForward incinerate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        return new Worker() {
            @Override
            protected void setup() {
                actionName = "incinerate";
                permission = "incinerate";
                validateToken = VALIDATE_TOKEN;
            }
            @Override
            protected ActionForward workDefinition(ActionMapping mapping, ActionForm form, HttpServletRequest request, SuperDispatcher dispatcher) throws Exception {
                return editOnError(performTask(JournalEntryTask.class, JournalEntryTask.INCINERATE_TASK, form, request), mapping, request, dispatcher);
            }
        }.work(mapping, form, request, response, this);
    }

    /**
     * Runs the task of the task class on the form's bean; returns the messages of a failure.
     */
    static ActionMessages performTask(Class taskClass, String task, ActionForm form, HttpServletRequest request) {
        // Binds the form's DAO to the form's bean class before delegating with a new, empty
        // parameter map.
        Viewbean viewbean = (Viewbean) form;
        DAOProxy dao = viewbean.getDAO();
        dao.setJbClass(viewbean.getBeanClass());
        return performTask(taskClass, task, viewbean.getDatabean(), dao, new HashMap<String, Object>(), request);
    }

    /**
     * Runs the task of the task class on the bean through the DAO, with the task's own parameters
     * besides; returns the messages of a failure.
     */
    static ActionMessages performTask(Class taskClass, String task, Object bean, DAOProxy dao, Map<String, Object> parameters, HttpServletRequest request) {
        // The caller's map is changed in place: the task and current user keys overwrite any
        // entries of the same name.
        parameters.put("task", task);
        parameters.put(DAOTaskDispatcher.CURRENT_USER_PARAM_STRING, request.getRemoteUser());
        ActionMessages errors = new ActionMessages();
        try {
            // The bean may be null when the task works from the parameters alone, as
            // reconciliation does with its payments.
            dao.performTask(bean, taskClass, parameters);
        } catch (IsManException e) {
            Utils.toActionMessages(e, errors);
        }
        // Checked even after an exception, so one failure can yield two messages: the exception's
        // and the DAO's error key under formError.
        if (dao.getErrorKey() != null) {
            errors.add("formError", new ActionMessage(dao.getErrorKey()));
        }
        return errors;
    }

    /**
     * The edit page showing the messages, or null when there are none.
     */
    static ActionForward editOnError(ActionMessages errors, ActionMapping mapping, HttpServletRequest request, SuperDispatcher dispatcher) {
        if (errors.isEmpty()) {
            return null;
        }
        // The errors and a fresh token go on the request, so the edit page shows the messages and
        // can be posted again.
        dispatcher.saveRequestErrors(request, errors);
        dispatcher.saveRequestToken(request);
        Tracer.error(logger);
        return mapping.findForward("edit");
    }
}
