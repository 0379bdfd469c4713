package biz.raldanix.web.actions.hr;

import biz.raldanix.base.Employee;
import biz.raldanix.dao.CompanionTaskManager;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.hr.EmploymentActivation;
import biz.raldanix.hr.TimeBenefit;
import biz.raldanix.quartz.ConcludeActivationJob;
import biz.raldanix.util.Assure;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.forms.hr.EmploymentActivationVB;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;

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
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * <p>Title: EmploymentActivationAction
 *
 */

public class EmploymentActivationAction extends EmploymentActivityBaseAction {

  // The logger
  protected static Log logger = LogFactory.getLog(EmploymentActivationAction.class);

  /**
   * The quartz job group specific to this module
   */
  private static String EMPLOYMENT_ACTIVATION_GROUP = "EMPLOYMENT ACTIVATION";

  /**
   * Override to create a new EmploymentActivation object populated with an Employee by
   * retrieving the employee from the database from an employee key
   */
  @Override
  public ActionForward createEmpty(ActionMapping      mapping,
                                   ActionForm         form,
                                   HttpServletRequest request,
                                   HttpServletResponse response)
  throws java.io.IOException, ServletException {

    // standard processing
    ActionForward forward = super.createEmpty(mapping, form, request, response);

    // Without an employee key the result of the standard createEmpty is returned unchanged.
    String empKey = request.getParameter("empkey"); // get the key of the employee in this action
    if (!ConvertUtils.isBlank(empKey)) { // if blank, just forward to regular page

      EmploymentActivationVB vb = (EmploymentActivationVB)form;
      DAOProxy dao = vb.getDAO(EmploymentActivation.class);
      EmploymentActivation ea = null;

      // load and check if an inconclusive employment activation record exists
      Long key = Long.valueOf(empKey);
      dao.setFetchProps(vb.getLazyMembers());
      Collection c =
        dao.getObjects("query_load_inconclusive_employment_activation",
                       "employee", key, "long");
      if (c != null && !c.isEmpty()) {
        // The first record is taken before the count is checked, so its employee name can appear
        // in the message.
        ea = (EmploymentActivation)c.toArray()[0];
        Assure.positive(c.size() == 1,
                        "There are more than one inconclusive employment activation records for {0}.  " +
                        "Please destroy one of them.",
                        ea.getEmployee().getName());
      }

      // if nothing was found, load the employee,
      // create an activation record and set it's effective date as now
      if (ea == null) {
        // The same key is loaded as an Employee, so "empkey" must be an employee key, not an
        // activation key.
        dao.setJbClass(Employee.class);
        Employee employee = (Employee)dao.load(key);
        // The form's existing bean is filled in, not a new instance.
        ea = vb.getBean();              // get the activation bean
        ea.setEmployee(employee);       // set the employee
        ea.setEffectiveDate(Calendar.getInstance().getTime()); // set the effective date as now
      }

      try {
        // A failure here is saved as a message and the standard forward is still returned.
        vb.populateView(ea, request); // populate the view with the bean contents
        Tracer.response(logger, vb.getBeanDescription());
      } catch (Exception e) {
        logger.error("Errors found:", e);
        ActionMessages errors = new ActionMessages();
        Utils.toActionMessages(e, errors);
        saveMessages(request, errors);
        Tracer.error(logger);
      }

    }

    return forward;
  }

  /**
   * Method to conclude the activation.  If the effective date is a future date, this job hands off
   * to a Quartz job.
   *
   * @param mapping  ActionMapping
   * @param form     formBean
   * @param request  HttpServletRequest
   * @param response HttpServletResponse
   * @return ActionForward
   * @throws IOException
   * @throws ServletException
   */
  public ActionForward conclude(ActionMapping      mapping,
                                ActionForm         form,
                                HttpServletRequest request,
                                HttpServletResponse response)
  throws IOException, ServletException {
    // if there is no logged-in user, forward to the home page
    String home = (String)request.getSession().getAttribute("home");
    if (ConvertUtils.isBlank(home)) home = "enter";
    // Without a logged-in user nothing else runs; the session "home" forward is used, or "enter"
    // if it is blank.
    if (request.getRemoteUser() == null) {
      return mapping.findForward(home);
    }

    // The "conclude" context is pushed again after save on the success path.
    LoggerUtils.push(request, "conclude");
    LoggerUtils.setupMDC(request, "conclude");

    // get the EmploymentActivationVB and trace
    EmploymentActivationVB vb = (EmploymentActivationVB)form;
    Tracer.request(logger, "conclude", vb);

    // validate token & standard setup
    ActionForward fwd = init(mapping, form, request, VALIDATE_TOKEN);
    // A failed token check or setup returns before anything is loaded.
    if (fwd != null) return fwd;

    // security check
    fwd = securityCheck("conclude", mapping, request, form);
    if (fwd != null) return fwd;

    DAOProxy dao = vb.getDAO(EmploymentActivation.class);
    // The record is loaded again from the store by key, so the approval check and conclusion use
    // stored values, not form edits.
    EmploymentActivation ea = (EmploymentActivation)dao.load(vb.getBean().getKey());

    // set the activation record on the model and validate
    vb.setBean(ea);

    ActionMessages errors = new ActionMessages();

    // must be approved
    if (!ea.isApproved()) {
      errors.add("formError",
          new ActionMessage("error.hr.employment.activation.not.approved"));
    }

    if (errors.isEmpty()) {
      try {
        // For a future date the record is held before scheduling; if scheduling throws, the error
        // is reported and save is skipped.
        if (ConvertUtils.isDateFuture(ea.getEffectiveDate())) { // defer running
          ea.holdForConclusion(request.getRemoteUser());     // hold for conclusion
          scheduleConclusion(ea);
        } else {
          doConclude(ea, request.getRemoteUser()); // conclude now
        }
      } catch (IsManException e) {
        logger.error("Errors found:", e);
        Utils.toActionMessages(e, errors);
      }
    }

    // call save directly, give rest of the processing to parent
    // save should indicate the next page and prepare it
    ActionForward nextForward = mapping.findForward("edit");
    if (errors.isEmpty()) {
      logger.debug("><>-- calling save ----------------------------------");
      nextForward = save(mapping, form, request, response);
      LoggerUtils.push(request, "conclude");
    } else {
      try {
        // On error the view is refilled from the reloaded record, not from the submitted form.
        vb.populateView(ea, request);
      } catch (Exception e) {
        logger.error("Errors found in populateView:", e);
        Utils.toActionMessages(e, errors);
      }
    }

    // send response or error report
    if (errors.isEmpty()) {
      Tracer.response(logger);
      ActionMessages messages = new ActionMessages();
      messages.add("statusMessages",
                   new ActionMessage("message.ok"));
      saveMessages(request, messages);
    } else {
      logger.debug("><>-- errors found -------------------------------------------");
      LoggerUtils.debugMessages(errors, logger);
      logger.debug("><>-----------------------------------------------------------");
      super.saveErrors(request, errors);
      Tracer.error(logger);
    }

    // forward control to the next page
    logger.debug(">Forwarding to 'success' page");
    // A new token is saved on both paths.
    this.saveToken(request);
    return nextForward;
  }

  //-----------------------------------------------------------------------------
  // Static methods for performing the conclusion processing
  //-----------------------------------------------------------------------------

  /**
   * Actually concludes the processing of the activation
   *
   * @param ea EmploymentActivation
   * @param currentUser the user concluding the activation
   * @throws IsManException from a domain object failure when attempting to persist.
   */
  public static void doConclude(EmploymentActivation ea, String currentUser)
  throws IsManException {
    // The activation is concluded first; the steps after it only queue tasks on its companion task
    // manager.
    ea.conclude(currentUser);
    Employee emp = ea.getEmployee();

    CompanionTaskManager mgr = ea.getCompanionTaskManagerInstance();

    // create time benefits if not existing
    if (emp.isTypeFulltime()) {
      if (TimeBenefit.getVacationBenefit(ea.getEmployee()) == null) {
        TimeBenefit vb = TimeBenefit.getInstance(emp, TimeBenefit.Type.Vacation);
        vb.stampBean(currentUser);
        mgr.insertCreateTask(vb);
      }
      if (TimeBenefit.getBenefit(TimeBenefit.Type.Sickness, ea.getEmployee().getTimeBenefits()) == null) {
        TimeBenefit sb = TimeBenefit.getInstance(emp, TimeBenefit.Type.Sickness);
        sb.stampBean(currentUser);
        mgr.insertCreateTask(sb);
      }
      if (TimeBenefit.getBenefit(TimeBenefit.Type.Compensation, ea.getEmployee().getTimeBenefits()) == null) {
        TimeBenefit cb = TimeBenefit.getInstance(emp, TimeBenefit.Type.Compensation);
        cb.stampBean(currentUser);
        mgr.insertCreateTask(cb);
      }
    }

    // update the employee
    mgr.insertUpdateTask(emp);

  }

  /**
   * Schedules the conclusion.
   *
   * @throws IsManException
   * @param ea the EmploymentActivation
   */
  private void scheduleConclusion(EmploymentActivation ea) throws IsManException {
    // If the date is no longer in the future, nothing is scheduled and no exception is raised.
    if (ConvertUtils.isDateFuture(ea.getEffectiveDate())) {
      try {
        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();

        // define the job and tie it to the ConcludeActivationJob
        JobDetail job = new JobDetail();
        // The job and trigger names include the activation key, so a second schedule for the same
        // activation in this group is rejected by Quartz.
        job.setName("Conclusion [" + ea.getKey() + "]");
        job.setGroup(EMPLOYMENT_ACTIVATION_GROUP);
        job.setJobClass(ConcludeActivationJob.class);

        // build the data map for literals
        JobDataMap dataMap = new JobDataMap();
        // Only the employee name goes into the job data; the activation key appears only in the
        // job and trigger names.
        dataMap.put("EMPLOYEE", ea.getEmployee().getName());
        job.setJobDataMap(dataMap);

        // create  trigger
        SimpleTrigger trigger = new SimpleTrigger();
        trigger.setName("Conclusion Trigger [" + ea.getKey() + "]");
        trigger.setGroup(EMPLOYMENT_ACTIVATION_GROUP);
        trigger.setStartTime(ea.getEffectiveDate()); // effective date
        trigger.setEndTime(null);         // end date
        // A repeat count and interval of zero with no end time fire the job once, at the effective
        // date.
        trigger.setRepeatCount(0);        // one time
        trigger.setRepeatInterval(0);     // one time

        // schedule the job with the trigger
        scheduler.scheduleJob(job, trigger);

      } catch (SchedulerException e) {
        logger.error("[inSys]Quartz scheduler exception", e);
        // Scheduler failures become an IsManException, which conclude reports as a form message.
        throw new IsManException("The conclusion of the employment activation could not be scheduled automatically");
      }
    }
  }

}
