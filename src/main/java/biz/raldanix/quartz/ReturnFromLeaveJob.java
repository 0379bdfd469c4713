/*
 * Quartz job that processes an employee's return from unpaid leave. The leave's id is read from
 * the bracketed number ending the job name, and the leave is loaded and processed as "SYSTEM". An
 * update task is queued for its employee and the leave is saved. An IsManException from these
 * steps is logged and rethrown as a JobExecutionException.
 */
package biz.raldanix.quartz;

import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.hr.UnpaidLeave;
import biz.raldanix.util.Assure;
import biz.raldanix.web.Tracer;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ReturnFromLeaveJob implements Job {

    protected static Log logger = LogFactory.getLog(ReturnFromLeaveJob.class);

    public void execute(JobExecutionContext context) throws JobExecutionException {
        logger.info("ReturnFromLeaveJob: The job is executing");

        // Execute trx; the job name ends with the object id in brackets
        String name = context.getJobDetail().getName();
        Assure.positive(name.matches(".+\\[[0-9]+\\]"), "The name pattern is not as expected.");
        Map<String, Object> data = context.getJobDetail().getJobDataMap();
        // The trace names the action "return from leave"; EMPLOYEE from the job data appears only
        // here.
        Tracer.request(logger, "return from leave", UnpaidLeave.class, "{0}, job:{1}", data.get("EMPLOYEE"), name);
        // Example: "return[88]" parses to 88. Malformed digits fail here, before the try.
        Long oid = Long.parseLong(name.substring(name.indexOf('[') + 1, name.length() - 1));
        DAOProxy dao = DAOProxy.getInstance(UnpaidLeave.class);
        UnpaidLeave unpaidLeave = (UnpaidLeave) dao.load(oid);
        try {
            // This job schedules nothing further; it processes the return, queues the task and
            // saves.
            unpaidLeave.processReturn("SYSTEM");
            unpaidLeave.getCompanionTaskManagerInstance().insertUpdateTask(unpaidLeave.getEmployee());
            // Reached only when both earlier steps succeed, so a failed return processing leaves
            // the stored leave unchanged.
            dao.update(unpaidLeave, false);
            Tracer.response(logger);
        } catch (IsManException e) {
            Tracer.error(logger);
            logger.error(e);
            throw new JobExecutionException(e.getMessage());
        }        
    }
    
}
