package biz.raldanix.quartz;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * CheckEmailRequestsJob class for incoming email requests, implemented
 * as a job class to be scheduled. It currently only logs its execution.
 */
public class CheckEmailRequestsJob implements Job {

    //~ Static fields/initializers =============================================

    /** The log associated with this class. */
    protected static Log logger = LogFactory.getLog(CheckEmailRequestsJob.class);

    //~ Methods ================================================================

    /**
     * implements the execute method in the Job interface
     * @param context the JobExecutionContext object instance
     * @throws JobExecutionException if anything goes wrong
     */
    public void execute(JobExecutionContext context)
            throws JobExecutionException {
        // Logging is the only action, so each scheduled firing writes one info line and the job
        // never throws.
        logger.info("CheckEmailRequestsJob: The job is executing");
    }
}
