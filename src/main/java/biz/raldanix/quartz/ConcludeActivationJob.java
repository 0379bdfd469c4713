/*
 * Quartz job that concludes one employment activation. It reads the record id from the bracketed
 * end of the job name, loads the record and runs the activation action's conclude step as
 * "SYSTEM". It then saves the record through the same DAO. An IsManException from conclude or
 * update is logged and rethrown as a JobExecutionException carrying only its message.
 */
package biz.raldanix.quartz;

import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.hr.EmploymentActivation;
import biz.raldanix.util.Assure;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.actions.hr.EmploymentActivationAction;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ConcludeActivationJob implements Job {

    protected static Log logger = LogFactory.getLog(ConcludeActivationJob.class);

    public void execute(JobExecutionContext context) throws JobExecutionException {
        logger.info("ConcludeActivationJob: The job is executing");

        // Execute trx; the job name ends with the object id in brackets
        String name = context.getJobDetail().getName();
        // Example: "activation[42]" passes the check.
        Assure.positive(name.matches(".+\\[[0-9]+\\]"), "The name pattern is not as expected.");
        Map<String, Object> data = context.getJobDetail().getJobDataMap();
        // The EMPLOYEE job-data entry is used only for this trace line.
        Tracer.request(logger, "conclude", EmploymentActivation.class, "{0}, job:{1}", data.get("EMPLOYEE"), name);
        // For "activation[42]", '[' is at index 10, so characters 11 up to length-1 give "42". A
        // value too large for a long throws NumberFormatException before the try.
        Long oid = Long.parseLong(name.substring(name.indexOf('[') + 1, name.length() - 1));
        DAOProxy dao = DAOProxy.getInstance(EmploymentActivation.class);
        EmploymentActivation o = (EmploymentActivation) dao.load(oid);
        try {
            EmploymentActivationAction.doConclude(o, "SYSTEM");
            // Reached only after doConclude returns, so a failed conclude leaves the stored record
            // unchanged.
            dao.update(o, false);
            Tracer.response(logger);
        } catch (IsManException e) {
            Tracer.error(logger);
            logger.error(e);
            throw new JobExecutionException(e.getMessage());
        }        
    }
    

}
