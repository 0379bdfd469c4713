/*
 * Drives an unpaid leave through its life cycle from the web layer: opening the form for an
 * employee, concluding the leave and processing the return, with Quartz jobs that carry out a
 * conclusion or return later. createEmpty reuses the employee's inconclusive leave or prepares a
 * new one dated now. conclude and processReturn reload the leave by the form's key, check its
 * state and change it, then call save only when no error was gathered, otherwise redisplaying the
 * form on the 'edit' forward. Jobs and triggers are named after the leave key in one shared group,
 * so scheduling and cancelling must build the same names.
 */
package biz.raldanix.web.actions.hr;

import biz.raldanix.base.Employee;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.hr.UnpaidLeave;
import biz.raldanix.quartz.ConcludeUnpaidLeaveJob;
import biz.raldanix.quartz.ReturnFromLeaveJob;
import biz.raldanix.util.Assure;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.forms.hr.UnpaidLeaveVB;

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
import org.quartz.SchedulerFactory;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;

public class UnpaidLeaveAction extends EmploymentActivityBaseAction {

  /** Logger */
  protected static Log logger = LogFactory.getLog(UnpaidLeaveAction.class);

  /**
   * Quartz group shared by the conclusion and return jobs and triggers; undoScheduleReturn relies
   * on it matching the group used in scheduleReturn.
   */
  protected static String UNPAID_LEAVE_GROUP = "UNPAID LEAVE";

  /**
   * If the passed in key is present. Search for an existing UnpaidLeave
   * record; if not found, instantiate a new UnpaidLeave record.
   * <pre>
   * It's the superclass responsability to forward the processing to the 
   * supplied path 'enter'...
   * </pre>
   *
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   * @throws IOException
   * @throws ServletException

   */
  public ActionForward createEmpty(ActionMapping mapping,
                                   ActionForm form,
                                   HttpServletRequest request,
                                   HttpServletResponse response) 
                                throws IOException, ServletException 
  {
    // The superclass builds the empty form and chooses the forward first; the rest only fills the
    // form when an 'empkey' parameter is given, and the superclass forward is returned either way.
    ActionForward forward = super.createEmpty(mapping, form, request, response);

    String keyStr = request.getParameter("empkey");

    if (!ConvertUtils.isBlank(keyStr)) {
      UnpaidLeaveVB vb = (UnpaidLeaveVB)form;
      DAOProxy dao = vb.getDAO(vb.getBeanClass());

      //
      // Search for a non-concluded leave of absence
      //

      UnpaidLeave ul     = null;
      // The parameter must be numeric; Long.valueOf throws NumberFormatException otherwise.
      Long        emplKey = Long.valueOf(keyStr);
      Collection coll    = dao.getObjects("query_load_inconclusive_unpaid_leave",
                                          "employee",
                                          emplKey, 
                                          "long");
      if (coll != null && !coll.isEmpty()) {
        // The first record is taken before the count is verified, so that the message can name its
        // employee.
        ul = (UnpaidLeave)coll.toArray()[0];
        Assure.positive(coll.size() == 1, 
                        "There are more than one inconclusive unpaid leave records for {0}. Please destroy one of them.", ul.getEmployee().getName());
      }

      if (ul == null) {
        //
        // Pre-set the record's employee and leave effective date.
        //
        dao.setJbClass(Employee.class);
        // The DAO proxy was obtained for the leave class, so it is switched to Employee before
        // loading the employee by the same key.
        Employee employee = (Employee)dao.load(emplKey);
      
        ul = vb.getBean();
        ul.setEmployee(employee);
        // A new leave defaults to taking effect now, which makes conclude act at once rather than
        // schedule, unless the date is later moved into the future.
        ul.setEffectiveDate(Calendar.getInstance().getTime());
      }

      try {
        vb.populateView(ul, request);
        Tracer.response(logger, vb.getBeanDescription());
      } catch (Exception e)  {
        logger.error("Errors found:",e);
        ActionMessages errors = new ActionMessages();
        // Failures while filling the view are stored through saveMessages, and the forward from
        // the superclass is still returned.
        Utils.toActionMessages(e, errors);
  
        saveMessages(request, errors);
        Tracer.error(logger);
      }
    }

    return forward;
  }
  
  public ActionForward conclude(ActionMapping mapping,
                                ActionForm form,
                                HttpServletRequest request,
                                HttpServletResponse response) 
                          throws IOException, ServletException 
  {
    String where = (String)request.getSession().getAttribute("home");
    if (ConvertUtils.isBlank(where)) 
      where = "enter";

    if (request.getRemoteUser() == null) {
      return mapping.findForward(where);
    }

    LoggerUtils.push(request, "conclude");
    LoggerUtils.setupMDC(request, "conclude");

    UnpaidLeaveVB vb = (UnpaidLeaveVB)form;
    Tracer.request(logger, "conclude", vb);

    // Both conclude and processReturn check the same 'conclude' permission; a non-null forward is
    // returned as is and ends the action.
    ActionForward forward = securityCheck("conclude", mapping, request, form);
    if (forward != null)
      return forward;

    DAOProxy dao = vb.getDAO(UnpaidLeave.class);
    // The leave is reloaded by key so that the approval and date decisions rest on the stored
    // record, not on posted form values, and the form then carries that record.
    UnpaidLeave ul = (UnpaidLeave)dao.load(vb.getBean().getKey());
    vb.setBean(ul);

    ActionMessages errors = new ActionMessages();

    if (!ul.isApproved()) {
      errors.add("formError", new ActionMessage("error.hr.unpaid.leave.not.approved"));
    }

    if (errors.isEmpty()) {
      try {
        //
        // If >now< 's less than the effectiveDate, then 
        // schedule the conclusion event.
        //
        if (ConvertUtils.isDateFuture(ul.getEffectiveDate())) {
          // A future effective date only marks the leave as held and leaves the actual conclusion
          // to ConcludeUnpaidLeaveJob at that date; the return is scheduled after save only if the
          // leave then reports itself concluded.
          ul.holdForConclusion(request.getRemoteUser());
          scheduleConclusion(ul);
        } else {
          ul.conclude(request.getRemoteUser());

          // create/delete/refresh corresponding tasks
          ul.getCompanionTaskManagerInstance().insertUpdateTask(ul.getEmployee());
        }
      } catch (IsManException e) {
        logger.error("Errors found:", e);
        Utils.toActionMessages(e, errors);
      }
    }

    // Default forward when an error stops the save: the form is redisplayed.
    ActionForward fwd = mapping.findForward("edit");

    if (errors.isEmpty()) {
      logger.debug("><>-- calling save ----------------------------------");
      // save stores the changed leave and supplies the forward for the success path.
      fwd = save(mapping,form,request,response);
      try {
        // the return job is scheduled once the conclusion is stored, as it reads the employee inactive
        if (ul.isConcluded())
          scheduleReturn(ul);
      } catch (IsManException e) {
        logger.error("Errors found:", e);
        Utils.toActionMessages(e, errors);
      }

      LoggerUtils.push(request, "conclude");
    } else {
      try {
        // On error the record is fetched again with its lazy members, so the redisplayed form
        // shows stored values instead of the object the failed steps may have changed.
        ul = (UnpaidLeave)dao.fetch(vb.getBean().getKey(), vb.getLazyMembers());

        vb.populateView(ul, request);
      } catch (Exception e)  {
        logger.error("Errors found in populateView:", e);
        Utils.toActionMessages(e, errors);
      }
    }

    if (errors.isEmpty()) {
      ActionMessages msg = new ActionMessages();
      // Success is reported as a status message under 'statusMessages' rather than as an error.
      msg.add("statusMessages", new ActionMessage("message.ok"));

      saveMessages(request, msg);
      Tracer.response(logger);
    } else {
      logger.debug("><>-- errors found -------------------------------------------");
      LoggerUtils.debugMessages(errors, logger);
      logger.debug("><>-----------------------------------------------------------");

      saveErrors(request, errors);
      Tracer.error(logger);
    }
    logger.debug(">Forwarding to 'success' page");
    // A fresh token is saved on both paths, so the next submission of the redisplayed form carries
    // a valid token.
    saveToken(request);

    return fwd;
  }

  public ActionForward processReturn(ActionMapping mapping,
                                ActionForm form,
                                HttpServletRequest request,
                                HttpServletResponse response) 
                          throws IOException, ServletException 
  {
    String where = (String)request.getSession().getAttribute("home");
    if (ConvertUtils.isBlank(where)) 
      where = "enter";

    if (request.getRemoteUser() == null) {
      return mapping.findForward(where);
    }

    LoggerUtils.push(request, "processReturn");
    LoggerUtils.setupMDC(request, "processReturn");

    UnpaidLeaveVB vb = (UnpaidLeaveVB)form;
    Tracer.request(logger, "process return", vb);

    ActionForward forward = securityCheck("conclude", mapping, request, form);
    if (forward != null)
      return forward;

    DAOProxy dao = vb.getDAO(UnpaidLeave.class);
    UnpaidLeave ul = (UnpaidLeave)dao.load(vb.getBean().getKey());
    vb.setBean(ul);

    ActionMessages errors = new ActionMessages();

    // Returns can only be processed for a concluded leave; the check uses the reloaded record.
    if (!ul.isConcluded()) {
      errors.add("formError", new ActionMessage("error.hr.unpaid.leave.not.concluded"));
    }

    if (errors.isEmpty()) {
      try {
        ul.processReturn(request.getRemoteUser());
        // The pending return trigger is cancelled only after processReturn succeeds; if
        // processReturn throws, the trigger stays in place.
        undoScheduleReturn(ul);

        // create/delete/refresh corresponding tasks
        ul.getCompanionTaskManagerInstance().insertUpdateTask(ul.getEmployee());
      } catch (IsManException e) {
        logger.error("Errors found:", e);
        Utils.toActionMessages(e, errors);
      }
    }

    ActionForward fwd = mapping.findForward("edit");

    if (errors.isEmpty()) {
      logger.debug("><>-- calling save ----------------------------------");
      fwd = save(mapping,form,request,response);

      LoggerUtils.push(request, "processReturn");
    } else {
      try {
        // Unlike conclude, the error path redisplays the loaded object without fetching it again.
        vb.populateView(ul, request);
      } catch (Exception e)  {
        logger.error("Errors found in populateView:", e);
        Utils.toActionMessages(e, errors);
      }
    }

    if (errors.isEmpty()) {
      ActionMessages msg = new ActionMessages();
      msg.add("statusMessages", new ActionMessage("message.ok"));

      saveMessages(request, msg);
      Tracer.response(logger);
    } else {
      logger.debug("><>-- errors found -------------------------------------------");
      LoggerUtils.debugMessages(errors, logger);
      logger.debug("><>-----------------------------------------------------------");

      saveErrors(request, errors);
      Tracer.error(logger);
    }
    logger.debug(">Forwarding to 'success' page");
    saveToken(request);

    return fwd;
  }

  private void scheduleConclusion(UnpaidLeave ul) throws IsManException {

    //
    // Only schedule the conclusion when the effective date
    // lies in the future.
    //
    if (ConvertUtils.isDateFuture(ul.getEffectiveDate())) {
      try {
        Scheduler sched   = StdSchedulerFactory.getDefaultScheduler();

        JobDetail jd = new JobDetail();
        // Names embed the leave key: key 42 gives job 'Conclusion [42]' and trigger 'Conclusion
        // Trigger [42]' in group 'UNPAID LEAVE'. Scheduling the same key twice makes Quartz reject
        // the duplicate name with a SchedulerException.
        jd.setName("Conclusion [" + ul.getKey() + "]");
        jd.setGroup(UNPAID_LEAVE_GROUP);
        jd.setJobClass(ConcludeUnpaidLeaveJob.class);

        JobDataMap map = new JobDataMap();
        // The job receives only the employee's name, not the leave key.
        map.put("EMPLOYEE", ul.getEmployee().getName());
        jd.setJobDataMap(map);

        SimpleTrigger st = new SimpleTrigger();
        st.setName("Conclusion Trigger [" + ul.getKey() + "]");
        st.setGroup(UNPAID_LEAVE_GROUP);
        st.setStartTime(ul.getEffectiveDate());
        st.setEndTime(null);
        // A repeat count and interval of zero with no end time make the trigger fire once, at the
        // effective date.
        st.setRepeatCount(0);
        st.setRepeatInterval(0);

        sched.scheduleJob(jd, st);      
      } catch (SchedulerException e) {
        logger.error("[inSys]Quartz scheduler exception", e);
        // Quartz failures become IsManException, which conclude turns into form errors, so the
        // leave is then not saved.
        throw new IsManException("The conclusion of the leave of absence could not be scheduled automatically");
      }
    }
  }

  /**
   * Programatically schedule a job for unpaid leave return day.
   * 
   * @param ul
   * @throws IsManException
   */
  public static void scheduleReturn(UnpaidLeave ul) throws IsManException 
  {

    // Nothing is scheduled unless the leave asks for an automatic return; conclude calls this
    // after save, once the leave reports itself concluded.
    if (ul.isProcessReturnAutomatically()) {
      try {
        Scheduler sched   = StdSchedulerFactory.getDefaultScheduler();

        JobDetail jd = new JobDetail();
        jd.setName("Retour [" + ul.getKey() + "]");
        jd.setGroup(UNPAID_LEAVE_GROUP);
        jd.setJobClass(ReturnFromLeaveJob.class);

        JobDataMap map = new JobDataMap();
        map.put("EMPLOYEE", ul.getEmployee().getName());
        jd.setJobDataMap(map);

        SimpleTrigger st = new SimpleTrigger();
        // The trigger name 'Trigger [key]' is the one undoScheduleReturn looks up; changing either
        // side would leave return triggers uncancelled.
        st.setName("Trigger [" + ul.getKey() + "]");
        st.setGroup(UNPAID_LEAVE_GROUP);

        Calendar c = Calendar.getInstance();
        // The return date is copied through a Calendar into a new Date for the start time, and the
        // job fires once at that instant.
        c.setTime(ul.getReturnDate());
        st.setStartTime(c.getTime());
        st.setEndTime(null);
        st.setRepeatCount(0);
        st.setRepeatInterval(0);

        sched.scheduleJob(jd, st);      
      } catch (SchedulerException e) {
        logger.error("[inSys]Quartz scheduler exception", e);
        throw new IsManException("The return date could not be scheduled automatically");
      }
    }
  }

  /**
   * Cancel the scheduled job in case of processReturn done outside 
   * the recommended period.
   * 
   * @param ul
   * @throws IsManException
   */
  private void undoScheduleReturn(UnpaidLeave ul) throws IsManException 
  {

    // Only leaves set for an automatic return get a return trigger from scheduleReturn, so other
    // leaves skip the scheduler entirely.
    if (ul.isProcessReturnAutomatically()) {
      try {
        SchedulerFactory aFactory = new StdSchedulerFactory();
        Scheduler sched = aFactory.getScheduler();
    
        // Unscheduling only when a trigger of that name exists lets a leave with no pending return
        // pass without error.
        if (sched.getTrigger("Trigger [" + ul.getKey() + "]", UNPAID_LEAVE_GROUP) != null) {
          sched.unscheduleJob("Trigger [" + ul.getKey() + "]", UNPAID_LEAVE_GROUP);
        }

      } catch (SchedulerException e) {
        logger.error("[inSys]Quartz scheduler exception", e);
        throw new IsManException("The return date could not be scheduled automatically");
      }
    }
  }

}
