/*
 * Starts the program's InitPlugIn against a mock servlet context and uses the default Quartz
 * scheduler it leaves running. One test checks the mail check trigger's cron expression and job
 * class. The other creates beans directly through DAOProxy and schedules the activation, movement
 * and unpaid leave conclusion jobs to fire two seconds later. It then polls the database until
 * each effect appears. start must run before both tests and stop after them.
 */
package biz.raldanix.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.raldanix.TestDatabase;
import biz.raldanix.account.Wage;
import biz.raldanix.base.Approval;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Department;
import biz.raldanix.base.Employee;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.hr.movement.Titre;
import biz.raldanix.quartz.ConcludeActivationJob;
import biz.raldanix.quartz.ConcludeMovementJob;
import biz.raldanix.quartz.ConcludeUnpaidLeaveJob;
import biz.raldanix.util.Money;
import biz.raldanix.web.InitPlugIn;

import java.util.Date;

import javax.servlet.ServletConfig;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.mock.MockServletConfig;
import org.apache.struts.mock.MockServletContext;
import org.apache.struts.util.MessageResources;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Job 13: the program's scheduler, started by the plug-in, runs the recurring mail check of its
 * configuration, and the conclusion and return jobs fire at their time and conclude as SYSTEM.
 */
public class ScheduledJobsTest {
	/**
	 * Shared by both tests: set once in start and destroyed in stop.
	 */
	static InitPlugIn plugIn;
	static Scheduler scheduler;

	@BeforeClass
	public static void start() throws Exception {
		// getRealPath maps every path under target/, so files the plug-in resolves through the
		// context come from the build output.
		final MockServletContext context = new MockServletContext() {
			public String getRealPath(String path) {
				return "target/" + path;
			}
		};
		// The message resources are stored under the Struts key, where a running servlet would
		// hold them.
		context.setAttribute(Globals.MESSAGES_KEY, MessageResources.getMessageResources("resources.ApplicationResources"));
		final ServletConfig servletConfig = new MockServletConfig(context);
		plugIn = new InitPlugIn();
		plugIn.setHibernateConfigFileUrls("/hibernate.cfg.xml");
		plugIn.setRulesConfigFileUrl("rules.xml");
		plugIn.setDaoServicesConfigFileUrl("dao-services.xml");
		// The servlet passed to init overrides only getServletConfig, to hand back the mock
		// config; the module config is null.
		plugIn.init(new ActionServlet() {
			public ServletConfig getServletConfig() {
				return servletConfig;
			}
		}, null);
		// The mail trigger the first test reads from this default scheduler shows it is the one
		// the plug-in configured.
		scheduler = StdSchedulerFactory.getDefaultScheduler();
	}

	@AfterClass
	public static void stop() {
		plugIn.destroy();
	}

	@Test
	public void mailCheckRunsOnTheConfiguredSchedule() throws Exception {
		CronTrigger trigger = (CronTrigger) scheduler.getTrigger("CheckEmailRequests Trigger", "MAIL");
		// Second 0 of every 15th minute from minute 0, every hour, any day.
		assertEquals("0 0/15 * * * ?", trigger.getCronExpression());
		assertEquals("biz.raldanix.quartz.CheckEmailRequestsJob", scheduler.getJobDetail("CheckEmailRequests", "MAIL").getJobClass().getName());
	}

	@Test
	public void conclusionsAndReturnFireAtTheirTime() throws Exception {
		Department dept = new Department();
		dept.setName("Job" + HrWeb.RUN);
		// create returns the stored bean, whose key the employee and the jobs then use.
		dept = (Department) create(dept);
		Employee emp = new Employee();
		emp.setFirstName("Job");
		emp.setLastName("Quartz" + HrWeb.RUN);
		emp.setType("regulier");
		emp.setTitle("Agent");
		emp.setSalary(new Wage(Money.getInstance(20000, "HTG"), "monthly"));
		emp.setDepartment(dept);
		// Stored inactive so the activation conclusion can be seen setting payee.active to true.
		emp.setActive(false);
		emp = (Employee) create(emp);

		EmploymentActivation activation = new EmploymentActivation();
		activation.setEmployee(emp);
		activation.setEffectiveDate(new Date());
		// Inserted with an approval already accepted by admin, as the web tests approve before
		// concluding.
		activation.insert(accepted("security.hr.employmentActivation.approval"));
		schedule(ConcludeActivationJob.class, "EMPLOYMENT ACTIVATION", create(activation));
		assertTrue(waitFor("SELECT active FROM payee WHERE id = ?", emp.getKey()));
		// The conclusion's trail row carries SYSTEM as username, not the admin who approved.
		assertEquals("SYSTEM", TestDatabase.value("SELECT username FROM employment_activation_trail WHERE employment_activation_id = ?"
				+ " AND message = 'audittrail.concluded'", activation.getKey()));

		// Reloaded so the movement refers to the employee as the activation left it.
		emp = (Employee) DAOProxy.getInstance(Employee.class).load(emp.getKey());
		EmployeeMovement movement = new EmployeeMovement();
		movement.setEmployee(emp);
		movement.setEffectiveDate(new Date());
		movement.setType(EmployeeMovement.Type.Titre);
		movement.setMovement(EmployeeMovement.Type.Titre.getMovementInstance());
		// The title set through Titre is what the query below expects in employee.title after the
		// conclusion.
		new Titre(movement.getMovement()).setNewTitle("Directeur");
		movement.insert(accepted("security.hr.employeeMovement.approval"));
		schedule(ConcludeMovementJob.class, "MOVEMENT", create(movement));
		assertTrue(waitFor("SELECT title = 'Directeur' FROM employee WHERE id = ?", emp.getKey()));

		emp = (Employee) DAOProxy.getInstance(Employee.class).load(emp.getKey());
		UnpaidLeave leave = new UnpaidLeave();
		leave.setEmployee(emp);
		leave.setEffectiveDate(new Date());
		// A return date of today with automatic return lets the return follow right after the
		// conclusion.
		leave.setReturnDate(new Date());
		leave.setCause(UnpaidLeave.Cause.Parental);
		leave.setProcessReturnAutomatically(true);
		leave.insert(accepted("security.hr.unpaidLeave.approval"));
		schedule(ConcludeUnpaidLeaveJob.class, "UNPAID LEAVE", create(leave));
		// the conclusion makes the employee inactive and schedules the return for the return date
		assertTrue(waitFor("SELECT concluded AND date_lifted IS NOT NULL FROM unpaid_leave WHERE id = ?", leave.getKey()));
		// The payee is active again because the return has already run.
		assertEquals(true, TestDatabase.value("SELECT active FROM payee WHERE id = ?", emp.getKey()));
	}

	/**
	 * Stamps the bean as created by test, stores it through the DAO for its class and returns what
	 * the DAO gives back.
	 */
	static Databean create(Databean bean) {
		bean.stampBean("test");
		return (Databean) DAOProxy.getInstance(bean.getClass()).create(bean, true);
	}

	/**
	 * Builds the approval for the role and accepts it as admin.
	 */
	static Approval accepted(String role) throws Exception {
		Approval approval = Approval.getInstance(role);
		approval.accept("admin");
		return approval;
	}

	/** Schedules the job as the actions do, named after the bean, to fire in two seconds. */
	static void schedule(Class job, String group, Databean bean) throws Exception {
		// Job and trigger names carry the bean key, so jobs for different beans in one group do
		// not share a name.
		JobDetail detail = new JobDetail("Conclusion [" + bean.getKey() + "]", group, job);
		detail.setJobDataMap(new JobDataMap());
		detail.getJobDataMap().put("EMPLOYEE", "test");
		scheduler.scheduleJob(detail, new SimpleTrigger("Conclusion Trigger [" + bean.getKey() + "]", group, new Date(System.currentTimeMillis() + 2000)));
	}

	/**
	 * Polls at most 40 times, 500 ms apart (about 20 seconds), stopping once the query yields
	 * TRUE. A null or false result keeps it waiting, and a last read decides the outcome.
	 */
	static boolean waitFor(String sql, Object key) throws Exception {
		for (int i = 0; i < 40 && !Boolean.TRUE.equals(TestDatabase.value(sql, key)); i++)
			Thread.sleep(500);
		return Boolean.TRUE.equals(TestDatabase.value(sql, key));
	}
}
