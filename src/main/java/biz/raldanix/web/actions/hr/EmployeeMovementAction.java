/*
 * Drives the entry and conclusion of employee movements as Struts actions. createEmpty opens the
 * start page, or reopens the employee's single inconclusive movement in edit. continueEntry
 * validates that first step and resolves the movement type. conclude reloads the stored movement
 * and requires it to be approved. A movement with a future effective date is held and a one-shot
 * Quartz job is scheduled for that date; otherwise doConclude applies it at once. conclude then
 * delegates to save to persist the record. filter hides movements the user lacks the roles to see.
 */
package biz.raldanix.web.actions.hr;

import biz.raldanix.account.Account;
import biz.raldanix.base.Department;
import biz.raldanix.base.Employee;
import biz.raldanix.dao.CompanionTaskManager;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.hr.EmployeeMovement;
import biz.raldanix.hr.TimeBenefit;
import biz.raldanix.quartz.ConcludeMovementJob;
import biz.raldanix.util.Assure;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.forms.ViewUtils;
import biz.raldanix.web.forms.hr.EmployeeMovementVB;
import biz.raldanix.web.forms.hr.EmployeeVB;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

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

public class EmployeeMovementAction extends EmploymentActivityBaseAction {

	protected static Log logger = LogFactory
			.getLog(EmployeeMovementAction.class);

	/**
	 * Every job and trigger that scheduleConclusion creates goes in this group, with the movement
	 * key in the name to tell them apart.
	 */
	private static String MOVEMENT_GROUP = "MOVEMENT";


	@Override
	public ActionForward createEmpty(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		// The session's "home" attribute decides where a user with no remote user is sent. If it
		// is blank or missing, "enter" is used.
		String home = (String) request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(home))
			home = "enter";

		if (request.getRemoteUser() == null)
			return mapping.findForward(home);

		LoggerUtils.push(request, "createEmpty");
		LoggerUtils.setupMDC(request, "createEmpty");
		EmployeeMovementVB vb = (EmployeeMovementVB) form;
		Tracer.request(logger, "start", vb.getBeanClass());

		ActionForward fwd = init(mapping, form, request, NOT_VALIDATE_TOKEN);
		if (null != fwd)
			return fwd;
		
		if (null != (fwd = securityCheck("create", mapping, request, form))) return fwd;
		
		try {
			// A failure in initialize is rethrown as an IOException that keeps only the message,
			// so the request fails outright instead of showing form errors.
			vb.initialize();
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new IOException(e.getMessage());
		}

		logger.debug("Forwarding to 'start' page");
		saveToken(request);

		// The default page is "start". Only when an "empkey" parameter is present is the
		// employee's inconclusive movement looked up. Long.valueOf throws NumberFormatException
		// for a non-numeric key.
		fwd = mapping.findForward("start");
		String empKey = request.getParameter("empkey");
		if (!ConvertUtils.isBlank(empKey)) {
			DAOProxy dao = vb.getDAO(EmployeeMovement.class);
			EmployeeMovement mvt = null;
			Long empk = Long.valueOf(empKey);
			dao.setFetchProps(vb.getLazyMembers());

			Collection coll = dao.getObjects(
					"query_load_inconclusive_employee_movement", "employee",
					empk, "long");

			if (coll != null && !coll.isEmpty()) {
				// The first inconclusive movement is taken and opened in "edit". Assure.positive
				// is given the condition that exactly one such record exists, with a message
				// naming the employee.
				mvt = (EmployeeMovement) coll.toArray()[0];
				Assure
						.positive(
								coll.size() == 1,
								"There are more than one inconclusive movement records for {0}."
										+ "  Please destroy one of them.",
								mvt.getEmployee().getName());

				fwd = mapping.findForward("edit");
			}

			// With no inconclusive movement, setJbClass switches the DAO to Employee to load the
			// employee by key. A new bean then gets that employee and the current time as its
			// effective date, and the page stays "start".
			if (mvt == null) {
				dao.setJbClass(Employee.class);
				Employee employee = (Employee) dao.load(empk);
				mvt = vb.getBean();
				mvt.setEmployee(employee);
				mvt.setEffectiveDate(Calendar.getInstance().getTime());
			}

			try {
				vb.populateView(mvt, request);
				Tracer.response(logger, vb.getBeanDescription());
			} catch (Exception e) {
				logger.error("Errors found:", e);
				ActionMessages errors = new ActionMessages();
				Utils.toActionMessages(e, errors);
				// A populateView failure is saved as plain messages, not errors, and the chosen
				// forward is still returned.
				saveMessages(request, errors);
				Tracer.error(logger);
			}
		}
		return fwd;
	}
	

	@Override
	protected void filter(ActionForm form, HttpServletRequest request) {

		EmployeeMovementVB vb = (EmployeeMovementVB) form;

		Collection rawColl = vb.getCollection();
		// The TreeSet orders the kept movements by EmployeeMovement's natural ordering, which the
		// class must provide, and drops any that compare equal.
		Collection filteredColl = new TreeSet();
		EmployeeMovement move;

		for (Iterator i = rawColl.iterator(); i.hasNext();) {
			move = (EmployeeMovement) i.next();

			// A movement is skipped when any check fails: a managed employee needs "viewManaged",
			// a consultant needs "manageConsultants", a subvention type needs "manageSubsidies",
			// and a frais or autres-frais type needs "viewAllowances". For example, a consultant's
			// frais movement stays only if the user has both manageConsultants and viewAllowances.
			if ((move.getEmployee().isManaged() && !isCleared(request,
					EmployeeVB.SECURITY_ROLES.get("viewManaged")))
					|| (move.getEmployee().isTypeConsultant() && !isCleared(
							request, EmployeeVB.SECURITY_ROLES
									.get("manageConsultants")))
					|| (move.getType().isSubvention() && !isCleared(request,
							EmployeeVB.SECURITY_ROLES
									.get("manageSubsidies")))
					|| ((move.getType().isFrais() || move.getType()
							.isAutresFrais()) && !isCleared(request,
									EmployeeVB.SECURITY_ROLES.get("viewAllowances"))))
				continue;

			filteredColl.add(move);
		}

		vb.setCollection(filteredColl);
	}

	public ActionForward continueEntry(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		String home = (String) request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(home))
			home = "enter";

		if (request.getRemoteUser() == null)
			return mapping.findForward(home);

		LoggerUtils.push(request, "continueEntry");
		LoggerUtils.setupMDC(request, "continueEntry");
		EmployeeMovementVB vb = (EmployeeMovementVB) form;
		Tracer.request(logger, "continue entry", vb);

		ActionForward fwd = init(mapping, form, request, VALIDATE_TOKEN);
		if (null != fwd)
			return fwd;

		if (null != (fwd = securityCheck("create", mapping, request, form))) return fwd;

		// fillType adds to the same errors as validate. An empty result moves on to "edit", any
		// error returns to "start", and a token is saved either way.
		ActionMessages errors = vb.validate ( mapping, request );

		vb.fillType(errors);

		if (errors.isEmpty()) {
			fwd = mapping.findForward("edit");
			Tracer.response(logger, vb.getBeanDescription());
		} else {
			fwd = mapping.findForward("start");
			Tracer.error(logger);
		}

		saveToken(request);

		return fwd;
	}

	public ActionForward conclude(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		String home = (String) request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(home))
			home = "enter";

		if (request.getRemoteUser() == null)
			return mapping.findForward(home);

		LoggerUtils.push(request, "conclude");
		LoggerUtils.setupMDC(request, "conclude");
		EmployeeMovementVB vb = (EmployeeMovementVB) form;
		Tracer.request(logger, "conclude", vb);

		ActionForward fwd = init(mapping, form, request, VALIDATE_TOKEN);
		if (null != fwd)
			return fwd;

		if (null != (fwd = securityCheck("conclude", mapping, request, form))) return fwd;
		
		// The movement is reloaded by the form bean's key and replaces the form bean. This makes
		// the approval and date checks run on stored state, not on submitted fields.
		DAOProxy dao = vb.getDAO(EmployeeMovement.class);
		dao.setFetchProps(vb.getLazyMembers());
		EmployeeMovement movement = (EmployeeMovement) dao.load(vb.getBean()
				.getKey());

		vb.setBean(movement);
		logger.debug("movement reloaded from db");

		ActionMessages errors = new ActionMessages();

		if (!movement.isApproved())
			errors.add("formError", new ActionMessage(
					"error.hr.employee.movement.not.approved"));

		if (errors.isEmpty()) {
			try {
				// A future effective date holds the movement for this user and schedules the job.
				// Otherwise the movement is concluded now. An IsManException from either path
				// becomes a form error.
				if (ConvertUtils.isDateFuture(movement.getEffectiveDate())) {
					movement.holdForConclusion(request.getRemoteUser());
					scheduleConclusion(movement);
				} else {
					doConclude(movement, request.getRemoteUser(), dao);
				}
			} catch (IsManException e) {
				logger.error("Errors found:", e);
				Utils.toActionMessages(e, errors);
			}
		}

		fwd = mapping.findForward("edit");
		if (errors.isEmpty()) {
			// Call save, we need it to save the movement record,
			// and then be redirected to the edit page with all the
			// fields properly populated
			logger.debug("><>-- calling save ----------------------------------");
			// On success, save persists the movement and supplies the forward. The logging context
			// is pushed back to "conclude" once save returns.
			fwd = save(mapping, form, request, response);
			LoggerUtils.push(request, "conclude");
		} else {
			try {
				// On error the view is rebuilt from the reloaded movement, and the "edit" forward
				// set above is used.
				vb.populateView(movement, request);
			} catch (Exception e) {
				logger.error("Errors found in populateView:", e);
				Utils.toActionMessages(e, errors);
			}
		}

		// The "message.ok" status message is added only when no error occurred. A token is saved
		// in both cases.
		if (errors.isEmpty()) {
			Tracer.response(logger);

			ActionMessages messages = new ActionMessages();
			messages.add("statusMessages", new ActionMessage("message.ok"));
			saveMessages(request, messages);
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

	/**
	 * Static and given the user and DAO as parameters, so it needs no request or form. The
	 * employee type is read before move.conclude so that the TypeEmploi case can compare it with
	 * the type afterwards.
	 */
	public static void doConclude(EmployeeMovement move, String user, DAOProxy dao)
			throws IsManException {

		String empType = move.getEmployee().getType();

		move.conclude(user);

		Employee employee = move.getEmployee();
		CompanionTaskManager ctm = move.getCompanionTaskManagerInstance();

		// The movement type decides which associations of the employee are reloaded before an
		// update task for the employee is queued on the movement's CompanionTaskManager.
		switch (move.getType()) 
		{
			case Departement:
			case TitreDepartement:
			case SalaireDepartement:
			case SalaireTitreDepartement:
				logger.debug("reload the depatment");
				// For department movements the department is detached, then reloaded by its key
				// through the DAO switched to Department, and reattached.
				long departmentKey = employee.getDepartment().getKey();
	
				employee.setDepartment(null);
				employee.setDepartment((Department) dao.setJbClass(Department.class).load(
						Long.valueOf(departmentKey)));
	
				ctm.insertUpdateTask(employee);
				break;
			case TypeEmploi:
				// Time benefits are created only when the employee is now full-time and the type
				// differs from before. Each of vacation, sickness and compensation is created only
				// if missing, stamped with the user and queued as a create task. Vacation is
				// looked up via getVacationBenefit, the others in the employee's time benefits
				// collection.
				if (employee.isTypeFulltime() && !employee.getType().equals(empType)) 
				{
					logger.debug("initiating time benefits");
					TimeBenefit ben;
	
					if (TimeBenefit.getVacationBenefit(move.getEmployee()) == null) 
					{
						ben = TimeBenefit.getInstance(employee,
								TimeBenefit.Type.Vacation);
						ben.stampBean(user);
						ctm.insertCreateTask(ben);
					}
	
					if (TimeBenefit.getBenefit(TimeBenefit.Type.Sickness, move
							.getEmployee().getTimeBenefits()) == null) 
					{
						ben = TimeBenefit.getInstance(employee,
								TimeBenefit.Type.Sickness);
						ben.stampBean(user);
						ctm.insertCreateTask(ben);
					}
	
					if (TimeBenefit.getBenefit(TimeBenefit.Type.Compensation, move
							.getEmployee().getTimeBenefits()) == null) 
					{
						ben = TimeBenefit.getInstance(employee,
								TimeBenefit.Type.Compensation);
						ben.stampBean(user);
						ctm.insertCreateTask(ben);
					}
				}
				// falls through: the expense account is reloaded as well
			case AutresFrais:
				logger.debug("reload the expense account");
				
				// The expense account is reloaded by its number through ViewUtils. A null account
				// stays null, and the employee update task is queued in both cases.
				Account acc = employee.getOtherAllowancesExpenseAccount();
				
				if (acc != null) {
					String accNo = acc.getNumber();
					employee.setOtherAllowancesExpenseAccount(null);
					
					acc = ViewUtils.loadAccountFromNumber(accNo, dao);
					
					employee.setOtherAllowancesExpenseAccount(acc);
				} else 
					employee.setOtherAllowancesExpenseAccount(null);
				
				ctm.insertUpdateTask(employee);
				
				break;
			default:
				// Every other movement type only queues the employee update task.
				ctm.insertUpdateTask(employee);
				break;
		}
	}

	private void scheduleConclusion(EmployeeMovement move)
			throws IsManException {

		// The future-date check is repeated here, so a present or past date schedules nothing.
		if (ConvertUtils.isDateFuture(move.getEffectiveDate())) {
			try {
				Scheduler sch = StdSchedulerFactory.getDefaultScheduler();

				JobDetail jd = new JobDetail();
				// Scheduling the same movement key twice collides on these names in Quartz. The
				// scheduler then raises a SchedulerException, which surfaces as an IsManException.
				jd.setName("Conclusion [" + move.getKey() + "]");
				jd.setGroup(MOVEMENT_GROUP);
				jd.setJobClass(ConcludeMovementJob.class);

				JobDataMap hm = new JobDataMap();
				hm.put("EMPLOYEE", move.getEmployee().getName());
				jd.setJobDataMap(hm);

				SimpleTrigger st = new SimpleTrigger();
				st.setName("Conclusion Trigger [" + move.getKey() + "]");
				st.setGroup(MOVEMENT_GROUP);

				st.setStartTime(move.getEffectiveDate());
				st.setEndTime(null); // never

				// A repeat count of zero makes the trigger fire once, at the movement's effective
				// date.
				st.setRepeatCount(0);
				st.setRepeatInterval(0);

				sch.scheduleJob(jd, st);
			} catch (SchedulerException e) {
				logger.error("[inSys]Quartz scheduler exception", e);
				// The scheduler failure is turned into an IsManException, which conclude reports
				// as a form error.
				throw new IsManException(
						"The conclusion of the movement could not be scheduled automatically");
			}
		}
	}
}
