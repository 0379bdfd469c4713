package biz.raldanix.web.actions.hr;

import biz.raldanix.base.Employee;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.dao.tasks.hibernate.TimeBenefitTask;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.hr.TimeBenefit;
import biz.raldanix.report.Report;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.forms.hr.EmployeeVB;
import biz.raldanix.web.forms.hr.EmployeeVBTimeBenefit;

import java.io.IOException;
import java.util.Collection;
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
 * <p>Title: EmployeeTimeBenefitAction</p>
 *
 */
public class EmployeeTimeBenefitAction extends EmployeeRecordAction {

  // The logger
  protected static Log logger = LogFactory.getLog(EmployeeTimeBenefitAction.class);

  // the record class
  private static Class CLASS = TimeBenefit.class;
  // the audit trail key for an item removal
  private static String REMOVE_AT_NAME = "audittrail.employee.timeBenefit.removed";
  // the forward name
  private static String FWD = "timeBenefit";
  // the read privilege
  private static String READ = "timeBenefit read";
  // the save privilege
  private static String SAVE = "timeBenefit save";
  // the remove privilege
  private static String REMOVE = "timeBenefit remove";

  //----------------------------------------------
  // The abstract methods we need to implement
  //----------------------------------------------

  @Override protected Class recordClass() { return CLASS; }
  /**
   * The hooks return fixed constants, but initiate and adjust read SAVE and FWD directly, so
   * changing a constant here also changes those two methods.
   */
  @Override protected String fwdName() { return FWD; }
  @Override protected String readPrivilegeLabel() { return READ; }
  @Override protected String savePrivilegeLabel() { return SAVE; }
  @Override protected String removePrivilegeLabel() { return REMOVE; }
  @Override protected String trailNameForRemove() { return REMOVE_AT_NAME; }

  //----------------------------------------------------------------
  // The new methods
  //----------------------------------------------------------------

  public ActionForward initiate(ActionMapping      mapping,
                                ActionForm         form,
                                HttpServletRequest request,
                                HttpServletResponse response)
  throws IOException, ServletException {
    final String TASK = "initiate";

    // perform audit if needed and do security check
    ActionForward fwd = beginAction(mapping, form, request, SAVE, TASK);
    // A non-null forward ends the request here, before the form is read or a token is saved.
    if (fwd != null) return fwd;

    EmployeeVB empForm = (EmployeeVB) form;         // get the employee bean
    EmployeeVBTimeBenefit recordForm =              // get the time benefit bean (line)
        (EmployeeVBTimeBenefit)empForm.getRecordForm(CLASS);
    // populateModel runs only if this validation leaves no errors, so the model never gets values
    // that failed the checks.
    ActionMessages errors = recordForm.validate(mapping, request);
    logger.debug(">>>initiate(): form validated");

    // propagate form values to the time benefit object
    if (errors.isEmpty()) {
      try {
        logger.debug(">>>initiate(): calling populateModel");
        // A failure here becomes a form message rather than an exception, so the request still
        // reaches the error report below.
        recordForm.populateModel(request, errors);
      } catch (Exception e) {
        logger.debug(">>>initiate(): error the populateModel", e);
        Utils.toActionMessages(e, errors);
      }
    }

    // enforce the business rules and save
    DAOProxy dao = null;
    if (errors.isEmpty()) {
      // mark as "user made"
      TimeBenefit tbValueObject = recordForm.getSelectedRecord();
      // The stamp goes on before the rule checks and the save, so the task persists it with the
      // record.
      stampBean(tbValueObject, request);
      try {
        logger.debug(">>>initiate(): enforcing busniness rules");
        fwd = enforceBusinessRules(mapping, request, tbValueObject, CLASS);
        // only check the employee rules when the record rules passed
        if (fwd == null) fwd = enforceBusinessRules(mapping, request, empForm);
        // A forward from either rule check returns at once, skipping the save, the record reload
        // and the token save at the end.
        if (fwd != null) return fwd;
      } catch (Exception e) {
        logger.error(">>>initiate(): Exception", e);
        Utils.toActionMessages(e, errors);
      }

      if (errors.isEmpty()) {
        logger.debug(">>>initiate(): saving the employee time benefit record");
        dao = empForm.getDAO(Employee.class);
        // Only the audit trails are fetched here, while adjust fetches all lazy members of the
        // form.
        dao.setFetchProps(new String[] { "auditTrails" });
        Map args = new HashMap();
        args.put("form bean", recordForm);      // place the record form in the args to access the selected record reference
        args.put("task", TASK);
        args.put("currentUser", request.getRemoteUser());
        logger.debug("initiate(): calling the TimeBenefitTask: " + TASK);
        try {
          Collection result = dao.performTask(empForm.getBean(), TimeBenefitTask.class, args);
          // A non-blank error key means the task failed without throwing, and the result is then
          // ignored.
          if (!ConvertUtils.isBlank(dao.getErrorKey())) {         // error(s) encountered
            logger.debug(">>> initiate():error(s) PRESENT - " + dao.getErrorKey());
            errors.add("formError",
                new ActionMessage(dao.getErrorKey()));
          } else if (result != null && result.size() == 1) {
            // The form's employee is replaced only when exactly one object comes back; otherwise
            // the form keeps its previous employee.
            empForm.setBean((Employee) (result.toArray())[0]);
          }
        } catch (IsManException e) {
          logger.debug("Exception encountered in the TimeBenefitTask, forwarding the message to the view: " + e.getMessage());
          Utils.toActionMessages(e, errors, "formError");
        }
      }
    }

    // re-prime the time benefit records in anticipation of a refresh of the input page
    String description = null;
    // With no errors here the save block has run, so dao is not null.
    if (errors.isEmpty()) {
      try {
        dao.setJbClass(CLASS);
        // The reload is keyed on the employee bean that may have been replaced above, so the list
        // reflects the saved state.
        recordForm.setRecords(dao.getObjectsWhere("parentKey", empForm.getBean().getKey().toString()));
        description = recordForm.getRecordDescription();
        // The description is read before this clear, so it still describes the record just saved.
        recordForm.setSelectedRecord(null); // clear the selected record
        recordForm.populateView(request, null);
        fetchReports(request, empForm, Report.DISPLAY_FROM_FORM);
      } catch (Exception e) {
        logger.debug(form.getClass().getName() + " populate", e);
        Utils.toActionMessages(e, errors);
      }
    }

    // send response or error report
    if (!errors.isEmpty()) {
      logger.debug(">>>initiate(): errors PRESENT on form");
      errors.add("error.exists.message",
                 new ActionMessage("error.exists.message"));
      super.saveErrors(request, errors);
      saveToken(request);
      Tracer.error(logger);
    } else {
      Tracer.response(logger, description);
    }
    this.saveToken(request);
    // The input page is returned on both success and error.
    return mapping.findForward(this.FWD); // show the input page again
  }

  public ActionForward adjust(ActionMapping      mapping,
                              ActionForm         form,
                              HttpServletRequest request,
                              HttpServletResponse response)
  throws IOException, ServletException {
    final String TASK = "adjust";

    // perform audit if needed and do security check
    ActionForward fwd = beginAction(mapping, form, request, SAVE, TASK);
    if (fwd != null) return fwd;

    EmployeeVB empForm = (EmployeeVB) form;         // get the employee bean
    EmployeeVBTimeBenefit recordForm =              // get the time benefit bean (line)
        (EmployeeVBTimeBenefit)empForm.getRecordForm(CLASS);
    // The selected record is taken before validation, because the stamp below goes onto this same
    // object.
    TimeBenefit tbValueObject = recordForm.getSelectedRecord();
    // Unlike initiate, adjust runs no populateModel and no business rule checks; this validation
    // is the only gate.
    ActionMessages errors = recordForm.validateAdjustment(); // validates the adjustment
    logger.debug(">>>adjust(): form validated");

    // save
    DAOProxy dao = empForm.getDAO(Employee.class);
    if (errors.isEmpty()) {
      // mark as "user made"
      stampBean(tbValueObject, request);
      logger.debug(">>>adjust(): saving the employee time benefit record");
      dao.setFetchProps(empForm.getLazyMembers());
      Map args = new HashMap();
      args.put("form bean", recordForm);      // place the record form in the args to access the selected record reference
      args.put("task", TASK);
      args.put("currentUser", request.getRemoteUser());
      logger.debug("adjust(): calling the TimeBenefitTask: " + TASK);
      try {
        Collection result = dao.performTask(empForm.getBean(), TimeBenefitTask.class, args);
        if (!ConvertUtils.isBlank(dao.getErrorKey())) {         // error(s) encountered
          logger.debug(">>> adjust(): error(s) PRESENT - " + dao.getErrorKey());
          errors.add("formError", new ActionMessage(dao.getErrorKey()));
        } else if (result != null && result.size() == 1) {
          empForm.setBean((Employee) (result.toArray())[0]);
        }
      } catch (IsManException e) {
        logger.debug("Exception encountered in the TimeBenefitTask, forwarding the message to the view: " + e.getMessage());
        Utils.toActionMessages(e, errors, "formError");
      }
    }

    // re-prime the time benefit records in anticipation of a refresh of the input page
    String description = null;
    if (errors.isEmpty()) {
      try {
        dao.setJbClass(CLASS);
        recordForm.setRecords(dao.getObjectsWhere("parentKey", empForm.getBean().getKey().toString()));
        description = recordForm.getRecordDescription();
        recordForm.setSelectedRecord(null); // clear the selected record
        recordForm.populateView(request, null);
        fetchReports(request, empForm, Report.DISPLAY_FROM_FORM);
      } catch (Exception e) {
        logger.debug(form.getClass().getName() + " populate", e);
        Utils.toActionMessages(e, errors);
      }
    }

    // send response or error report
    if (!errors.isEmpty()) {
      logger.debug(">>>adjust(): errors PRESENT on form");
      // On error the employee is fetched again, so the page does not show in-memory changes from
      // the failed adjustment.
      dao.setJbClass(Employee.class);                         // reload the employee
      empForm.setBean((Employee) dao.fetch(empForm.getBean().getKey(), empForm.getLazyMembers()));
      errors.add("error.exists.message",
                 new ActionMessage("error.exists.message"));
      super.saveErrors(request, errors);
      saveToken(request);
      Tracer.error(logger);
    } else {
      Tracer.response(logger, description);
    }
    this.saveToken(request);
    return mapping.findForward(this.FWD); // show the input page again
  }

}
