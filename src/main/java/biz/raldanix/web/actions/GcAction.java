/*
 * Forces a JVM garbage collection on request and reports how much free heap it recovered and how
 * long it took. A request with a blank remote user skips the collection and gets the "success"
 * forward. Otherwise free memory is read before and after Runtime.gc(), the difference and the
 * elapsed seconds are logged and stored as a status message, and the "enter" forward is returned.
 */
package biz.raldanix.web.actions;

import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.LoggerUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public final class GcAction extends Action {
    // Global logging facility in here, only for action related messages
    protected static Log logger = LogFactory.getLog(GcAction.class);

    public ActionForward execute(ActionMapping    mapping,
                                 ActionForm       form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
    throws Exception
    {
        // update the diagnostic context
        LoggerUtils.push(request, "GcAction");
        LoggerUtils.setupMDC(request, "GcAction");

        // Only requests carrying a remote user reach the collection below.
        if (ConvertUtils.isBlank(request.getRemoteUser())){
            logger.info("--> No user found in the request");
            // use the success key in the mapping
            return mapping.findForward("success");
        }
        long collectedMb;
        long beforeGarbageCollectionMb;
        long afterGarbageCollectionMb;
        double elapsedTimeSec;
        // The start time is taken before the first memory reading, so the elapsed time also covers
        // both readings and their logging, not just gc().
        long currentTimeInMilliseconds = System.currentTimeMillis();
        // Free memory is turned into MB by two 10-bit right shifts, which truncate: 5,767,168
        // bytes (5.5 MB) gives 5.
        Runtime r = Runtime.getRuntime();
        // how much free memory we have
        beforeGarbageCollectionMb = (r.freeMemory() >> 10) >> 10;
        logger.info(">-<>--<>-Free Memory before GC: " + 
          beforeGarbageCollectionMb + " MB");
        // force the garbage collection
        r.gc();
        // how much free memory now?
        afterGarbageCollectionMb = (r.freeMemory() >> 10) >> 10;
        logger.info(">-<>--<>-Free Memory after GC: " + 
          afterGarbageCollectionMb + " MB");
        // calculate how much memory was reclaimed
        collectedMb = afterGarbageCollectionMb - beforeGarbageCollectionMb;
        // Each reading is truncated on its own and gc() is only a request to the JVM, so this
        // figure can be zero or negative.
        logger.info(">-<>--<>-Garbage collection freed: " + 
          collectedMb + " MB");
        // calculate how much time it took
        elapsedTimeSec = (System.currentTimeMillis() - 
          currentTimeInMilliseconds)/1000D;
        // Keeps four decimals: 740 ms gives 740 / 1000 = 0.74 seconds.
        elapsedTimeSec = Math.round( (elapsedTimeSec * 10000D) ) / 10000D;
        logger.info(">-<>--<>-Garbage collection took: " + 
          elapsedTimeSec + " sec");

        ActionMessages errors= new ActionMessages();

        // Both arguments go into the message resource as text that already carries its unit.
        errors.add( "statusMessages", new ActionMessage(
            "insys.garbage.collection.message",  
            collectedMb + " MB",  
            elapsedTimeSec + " sec") );
        
        // Saved as request messages, not errors, so the next page shows them as status.
        saveMessages(request, errors);
        
        return mapping.findForward("enter");
    }
}
