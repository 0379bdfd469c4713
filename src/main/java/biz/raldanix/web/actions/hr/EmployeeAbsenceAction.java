/*
 * Points the employee-record actions at absences and overrides how an absence is saved.
 * beginAction checks the save privilege first. The selected absence is then validated and filled
 * from the request, and business rules run on the record and then on the employee form. Next the
 * employee goes through EmployeeAbsenceTask, with a task name chosen from how the approval flag
 * changed. On success the absence list is reloaded and the view rebuilt. Messages gathered at any
 * step are saved, and the forward named by fwdName() is returned unless an earlier step returned
 * its own forward.
 */
package biz.raldanix.web.actions.hr;

import biz.raldanix.base.Employee;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.dao.tasks.hibernate.EmployeeAbsenceTask;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.hr.Absence;
import biz.raldanix.report.Report;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.forms.hr.EmployeeVB;
import biz.raldanix.web.forms.hr.EmployeeVBAbsence;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class EmployeeAbsenceAction extends EmployeeRecordAction {

    protected static Log logger = LogFactory.getLog(EmployeeAbsenceAction.class);

    /**
     * The overrides below return these values as the record class, the forward name, the privilege
     * labels and the audit-trail name used when an absence is removed.
     */
    private static Class CLASS = Absence.class;
    private static String FWD = "absence";
    private static String READ = "absence read";
    private static String SAVE = "absence save";
    private static String REMOVE = "absence remove";
    private static String REMOVE_AT_NAME = "audittrail.employee.absence.removed";

    @Override
    protected Class recordClass() {
        return CLASS;
    }

    @Override
    protected String fwdName() {
        return FWD;
    }

    @Override
    protected String readPrivilegeLabel() {
        return READ;
    }

    @Override
    protected String savePrivilegeLabel() {
        return SAVE;
    }

    @Override
    protected String removePrivilegeLabel() {
        return REMOVE;
    }

    @Override
    protected String trailNameForRemove() {
        return REMOVE_AT_NAME;
    }

    @Override
    protected ActionForward saveHelper(ActionMapping mapping, ActionForm form,
            HttpServletRequest request) throws IOException, ServletException {
        // A non-null forward from beginAction ends the save before the form is read.
        ActionForward forward = beginAction(mapping, form, request, savePrivilegeLabel(), "save");
        if (forward != null) {
            return forward;
        }
        EmployeeVB vb = (EmployeeVB) form;
        EmployeeVBAbsence recordForm = (EmployeeVBAbsence) vb.getRecordForm(recordClass());
        ActionMessages messages = recordForm.validate(mapping, request);
        logger.debug(">>> saveHelper(): form validated");
        Absence record = recordForm.getSelectedRecord();
        boolean completeApprovalOperations = false;
        boolean undoApprovalOperations = false;
        if (messages.isEmpty()) {
            try {
                logger.debug(">>> saveHelper(): calling populateModel");
                // The approval flag is read before populateModel and again after it, so only a
                // change is acted on. An unchanged flag leaves both operation flags false.
                boolean approval = record.isApproved();
                recordForm.populateModel(request, null);
                completeApprovalOperations = !approval && record.isApproved();
                undoApprovalOperations = approval && !record.isApproved();
            } catch (Exception e) {
                logger.debug(">>> saveHelper(): error the populateModel", e);
                Utils.toActionMessages(e, messages);
            }
        }
        // proxy stays null unless the task step runs. The reload step below runs only when
        // messages are still empty, which can only happen after proxy has been assigned.
        DAOProxy proxy = null;
        if (messages.isEmpty()) {
            stampBean(record, request);
            try {
                logger.debug(">>> saveHelper(): enforcing busniness rules");
                forward = enforceBusinessRules(mapping, request, record, recordClass());
                if (forward == null) {
                    // Rules on the employee form run only when the record-level rules returned no
                    // forward. Either forward is returned at once.
                    forward = enforceBusinessRules(mapping, request, vb);
                }
                if (forward != null) {
                    return forward;
                }
            } catch (Exception e) {
                logger.error(">>>saveHelper(): Exception", e);
                Utils.toActionMessages(e, messages);
            }
            if (messages.isEmpty()) {
                logger.debug(">>>saveHelper(): saving the employee");
                // the task depends on how the approval flag changed
                String task = "save";
                // Worked case: a flag going from false to true gives "completeAbsenceApproval",
                // true to false gives "undoAbsenceApproval", and no change keeps "save".
                if (completeApprovalOperations) {
                    task = "completeAbsenceApproval";
                } else if (undoApprovalOperations) {
                    task = "undoAbsenceApproval";
                }
                proxy = vb.getDAO(Employee.class);
                proxy.setFetchProps(new String[] { "auditTrails" });
                // The task receives the absence, the chosen task name and the signed-in user name
                // through this map.
                Map map = new HashMap();
                map.put("record", record);
                map.put("task", task);
                map.put("currentUser", request.getRemoteUser());
                logger.debug("calling the EmployeeAbsenceTask: " + task);
                try {
                    Collection result = proxy.performTask(vb.getBean(), EmployeeAbsenceTask.class,
                            map);
                    // A non-blank error key becomes a form error. Otherwise, only a result of
                    // exactly one object replaces the form's employee bean, and any other size
                    // keeps the old bean.
                    if (!ConvertUtils.isBlank(proxy.getErrorKey())) {
                        logger.debug(">>> saveHelper():error(s) PRESENT - " + proxy.getErrorKey());
                        messages.add("formError", new ActionMessage(proxy.getErrorKey()));
                    } else if ((result != null) && (result.size() == 1)) {
                        vb.setBean((Employee) result.toArray()[0]);
                    }
                } catch (IsManException e) {
                    logger.debug(
                            "Exception encountered in the EmployeeAbsenceTask, forwarding the message to the view: "
                                    + e.getMessage());
                    Utils.toActionMessages(e, messages, "formError");
                }
            }
        }

        if (messages.isEmpty()) {
            try {
                // The employee proxy is reused with its class switched to Absence, so that every
                // absence whose parentKey equals the employee key string is reloaded.
                proxy.setJbClass(recordClass());
                recordForm.setRecords(proxy.getObjectsWhere("parentKey", vb.getBean().getKey()
                        .toString()));
                String title = recordForm.getRecordDescription();
                // The selection is cleared before populateView, so the view is rebuilt with no
                // absence selected. The form-display reports are then fetched.
                recordForm.setSelectedRecord(null);
                recordForm.populateView(request, null);
                fetchReports(request, vb, Report.DISPLAY_FROM_FORM);
                Tracer.response(logger, title);
            } catch (Exception e) {
                logger.debug(form.getClass().getName() + " populate", e);
                Utils.toActionMessages(e, messages);
            }
        }
        if (!messages.isEmpty()) {
            logger.debug(">>>saveHelper(): errors PRESENT on form");
            // Besides the specific messages, a general "error.exists.message" entry is added.
            messages.add("error.exists.message", new ActionMessage("error.exists.message"));
            saveErrors(request, messages);
            saveToken(request);
            Tracer.error(logger);
        }
        // A new transaction token is saved on every path that reaches this point, success or
        // error.
        saveToken(request);
        return mapping.findForward(fwdName());
    }
}
