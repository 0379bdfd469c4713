/*
 * Quartz job that concludes one unpaid leave, identified by the number in brackets at the end of
 * the job name. The leave is concluded as "SYSTEM", and an update task is queued for its employee.
 * The leave is then saved, and after that its return is scheduled through the unpaid-leave action.
 * An IsManException from any of these steps is logged and rethrown as a JobExecutionException.
 */
package biz.raldanix.quartz;

import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.hr.UnpaidLeave;
import biz.raldanix.util.Assure;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.actions.hr.UnpaidLeaveAction;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ConcludeUnpaidLeaveJob implements Job {

    protected static Log logger = LogFactory.getLog(ConcludeUnpaidLeaveJob.class);

    public void execute(JobExecutionContext context) throws JobExecutionException {
        logger.info("ConcludeUnpaidLeaveJob: The job is executing");

        // Execute trx; the job name ends with the object id in brackets
        String name = context.getJobDetail().getName();
        Assure.positive(name.matches(".+\\[[0-9]+\\]"), "The name pattern is not as expected.");
        Map<String, Object> data = context.getJobDetail().getJobDataMap();
        Tracer.request(logger, "conclude", UnpaidLeave.class, "{0}, job:{1}", data.get("EMPLOYEE"), name);
        // Example: "leave[305]" gives id 305. Characters outside the try, such as a parse error,
        // propagate unconverted.
        Long oid = Long.parseLong(name.substring(name.indexOf('[') + 1, name.length() - 1));
        DAOProxy dao = DAOProxy.getInstance(UnpaidLeave.class);
        UnpaidLeave unpaidLeave = (UnpaidLeave) dao.load(oid);
        try {
            unpaidLeave.conclude("SYSTEM");
            // Queues the employee update before the save, in the same try, so an IsManException
            // here stops the save as well.
            unpaidLeave.getCompanionTaskManagerInstance().insertUpdateTask(unpaidLeave.getEmployee());
            dao.update(unpaidLeave, false);
            // Runs only after update returns. If any earlier step throws IsManException, no return
            // is scheduled.
            UnpaidLeaveAction.scheduleReturn(unpaidLeave);
            Tracer.response(logger);
        } catch (IsManException e) {
            Tracer.error(logger);
            logger.error(e);
            throw new JobExecutionException(e.getMessage());
        }        
    }
    
}
