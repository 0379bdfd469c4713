/*
 * Quartz job that concludes one employee movement. The id comes from the bracketed number at the
 * end of the job name, and the loaded movement is passed to the movement action's conclude step
 * under the user "SYSTEM". The movement is then updated through the same DAO. Only an
 * IsManException is caught; it is logged and rethrown as a JobExecutionException with its message.
 */
package biz.raldanix.quartz;

import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.hr.EmployeeMovement;
import biz.raldanix.util.Assure;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.actions.hr.EmployeeMovementAction;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ConcludeMovementJob implements Job {

    protected static Log logger = LogFactory.getLog(ConcludeMovementJob.class);

    public void execute(JobExecutionContext context) throws JobExecutionException {
        logger.info("ConcludeMovementJob: The job is executing");

        // Execute trx; the job name ends with the object id in brackets
        String name = context.getJobDetail().getName();
        Assure.positive(name.matches(".+\\[[0-9]+\\]"), "The name pattern is not as expected.");
        Map<String, Object> data = context.getJobDetail().getJobDataMap();
        Tracer.request(logger, "conclude", EmployeeMovement.class, "{0}, job:{1}", data.get("EMPLOYEE"), name);
        // Example: "movement[7]" yields "7", the digits between the first '[' and the closing
        // bracket.
        Long oid = Long.parseLong(name.substring(name.indexOf('[') + 1, name.length() - 1));
        DAOProxy dao = DAOProxy.getInstance(EmployeeMovement.class);
        EmployeeMovement o = (EmployeeMovement) dao.load(oid);
        try {
            // Unlike the activation job, the action here also receives the DAO instance that
            // loaded the movement and will save it.
            EmployeeMovementAction.doConclude(o, "SYSTEM", dao);
            // Skipped when doConclude throws, so nothing is saved for a failed conclude.
            dao.update(o, false);
            Tracer.response(logger);
        } catch (IsManException e) {
            Tracer.error(logger);
            logger.error(e);
            throw new JobExecutionException(e.getMessage());
        }        
    }
    
}
