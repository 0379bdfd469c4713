/*
 * Records cheque delivery for a batch of payments inside one transaction. The beans come from the
 * "payments" parameter. For each non-empty bean, its payment is loaded and filled, and when fill
 * reports true, onDelivery takes the cheque sheet out of inventory. The session is flushed and
 * cleared in batches and after the last bean, and progress is reported under a progress id. On any
 * exception the transaction is rolled back and the error is rethrown as an IsManException.
 */
package biz.raldanix.dao.tasks.hibernate;

import biz.raldanix.account.Payment;
import biz.raldanix.dao.DAOTaskDispatcher;
import biz.raldanix.dao.hibernate.DAOImpl;
import biz.raldanix.dao.hibernate.ExceptionHandler;
import biz.raldanix.dao.hibernate.SessionManager;
import biz.raldanix.dao.tasks.hibernate.helpers.CheckSheetInventoryAgency;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManFatalException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.App;
import biz.raldanix.web.forms.PaymentDeliveryReceiptBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.CacheMode;
import org.hibernate.HibernateException;
import org.hibernate.JDBCException;
import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;

/*=======================================================================*/

/**
 * Records the delivery receipts of payments.
 *
 */
public class PaymentDeliveryTask
    extends DAOTaskDispatcher {

    private static final Log logger = LogFactory.getLog(PaymentDeliveryTask.class);

    /**
     * Passed to SessionManager to pick the session this task works in.
     */
    private static final Class ENTITY_CLASS = Payment.class;

    /*=======================================================================*/

    /**
     * Fills the delivery receipt of each given payment and updates the
     * cheque inventory of the delivered payments.
     *
     * @param databean unused
     * @param params task parameters passed using a hashmap
     */
    public Collection defaultTask(Object databean, Map<String, Object> params)
        throws IsManException {
        List beans = new ArrayList<PaymentDeliveryReceiptBean>();

        logger.debug("TASK defaultTask(): entering");
        // The params map carries everything the task reads: "payments", "currentUser" and the
        // optional "progressID".
        if (params == null) throw new IsManException("Necessary parameters were not set.");
        // A missing "payments" key leaves the list empty, so the loop does nothing and an empty
        // transaction is committed.
        if (params.containsKey("payments")) beans.addAll((Collection)params.get("payments"));

        if (beans == null) throw new IsManException("No payments to update");

        Session session = null;
        SessionManager.Handle sessionHandle = SessionManager.Handle.getInstance();

        String currentUser = (String)params.get("currentUser");

        try {
            logger.debug("-->TASK defaultTask(): starting a transaction");

            /* get a session and a transaction from the manager */
            session = SessionManager.getSession(ENTITY_CLASS,sessionHandle);
            // IGNORE keeps this bulk update from reading from or filling the second-level cache.
            session.setCacheMode(CacheMode.IGNORE);

            SessionManager.trxBegin(sessionHandle);

            // The progress counter is set to the bean count and is incremented once per bean,
            // empty beans included, so it reaches the total when the loop ends.
            String progressId = "deliveryReceipt";
            if (params.containsKey("progressID")) progressId = (String)params.get("progressID");

            App.initProgress(beans.size(), progressId);

            int i = 0;
            for (Iterator iter = beans.iterator(); iter.hasNext();) {
                PaymentDeliveryReceiptBean bean = (PaymentDeliveryReceiptBean)iter.next();
                if (!bean.isEmpty()){
                    Payment payment = (Payment)session.get(Payment.class, bean.getPaymentKey());
                    // fill's boolean decides whether the inventory is touched; a bean that reports
                    // false only has its receipt data applied.
                    if (bean.fill(payment, currentUser)){
                        onDelivery(payment, session);
                    }
                }
                i++;
                // Flushes on each multiple of the batch size and on the last bean. With a batch
                // size of 50 and 120 beans, flushes happen after beans 50, 100 and 120. Clearing
                // detaches the loaded payments, which releases their memory.
                if (i == beans.size() || i % DAOImpl.BATCH_SIZE == 0) {
                    //flush a batch of updates and release memory
                    session.flush();
                    session.clear();
                }
                App.incProgress(progressId);
            }
            // The commit comes only after every bean, so an exception on any bean rolls back the
            // whole batch, including updates already flushed.
            SessionManager.trxCommit(sessionHandle);
            logger.debug("TASK defaultTask(): transaction committed");
        }
        catch(JDBCException ex){
            // JDBC errors are handed to ExceptionHandler and then reported under a generic message
            // key.
            SessionManager.trxRollback(sessionHandle);
            ExceptionHandler.handleExceptions(ex);
            throw new IsManException("error.isman.performTask");
        }
        catch (IsManException mex){
            SessionManager.trxRollback(sessionHandle);
            throw mex;
        }
        catch(StaleObjectStateException ex){
            // A stale object means the row changed under this transaction; it is reported under
            // its own message key.
            SessionManager.trxRollback(sessionHandle);
            logger.debug("TASK defaultTask(): handling StaleObjectStateException",ex);
            throw new IsManException("error.isman.staleObject");
        }
        catch(HibernateException hex){
            // This catch is reached only by Hibernate exceptions other than the JDBC and
            // stale-state ones, which are caught earlier.
            SessionManager.trxRollback(sessionHandle);
            logger.error("TASK defaultTask(): error encountered", hex);
            throw new IsManException(hex.getMessage());
        }
        catch(IsManFatalException ex){
            SessionManager.trxRollback(sessionHandle);
            logger.error("TASK defaultTask(): error encountered", ex);
            throw new IsManException(ex.getMessage());
        }
        catch(Exception ex){
            SessionManager.trxRollback(sessionHandle);
            logger.error("TASK defaultTask(): error encountered", ex);
            throw new IsManException(ex.getMessage());
        }
        // Results are written through the session, so the caller always gets an empty list.
        return new ArrayList();
    }
    /*=======================================================================*/

    /**
     * Update the cheque inventory once the check is effectively delivered to
     * the payees.
     *
     * @throws Exception just in case!
     */
    private static void onDelivery(Payment payment, Session session)
    throws Exception {
        // Payments with no cheque stock number, or whose sheeting is already checked out, leave
        // the inventory unchanged.
        if (ConvertUtils.isBlank(payment.getCheckStockNumber()) ||
            payment.isSheetingCheckedOut()) return;

        // The agent is built from this payment and the current session, and takeOut is called on
        // it right away.
        CheckSheetInventoryAgency ia =
                CheckSheetInventoryAgency.createAgent(payment, session);

        // the paper is shipped off and the inventory is immediately updated
        ia.takeOut();
    }
}
//EOF
