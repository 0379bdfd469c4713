/*
 * Prints a batch of payment checks inside one Hibernate transaction. Each selected or reprinted
 * bean's Payment is loaded, filled and formatted by a configured DocumentHandler into the
 * StringBuilder passed under "data", and a PCL end-of-job is appended after all checks. That data
 * is optionally written to a file, then handed to Ftp.send unless the run is file-only or
 * simulated, with progress reported through App under one progress ID. Messages collected from
 * Ftp.send roll the transaction back and are returned; otherwise the session is flushed and
 * committed.
 */
package biz.raldanix.dao.tasks.hibernate;

import biz.raldanix.account.DocumentHandler;
import biz.raldanix.account.Payment;
import biz.raldanix.dao.DAOTaskDispatcher;
import biz.raldanix.dao.hibernate.ExceptionHandler;
import biz.raldanix.dao.hibernate.SessionManager;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.PCL;
import biz.raldanix.util.StringInputStream;
import biz.raldanix.web.App;
import biz.raldanix.web.Ftp;
import biz.raldanix.web.forms.PaymentPrintingBean;
import biz.raldanix.web.forms.ViewUtils;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessages;
import org.hibernate.JDBCException;
import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;

/**
 * Payment print operation.
 *
 */
public class PaymentPrintTask extends DAOTaskDispatcher {

    private static final Log logger = LogFactory.getLog(PaymentPrintTask.class);

    private static final Class ENTITY_CLASS = Payment.class;
    public static final String PRINT_TASK = "print";

    /**
     * Besides "currentUser", params must hold Boolean values under "print to file", "print to file
     * only" and "print simulation", plus a StringBuilder under "data". A missing flag fails on
     * unboxing inside the try, so it is rolled back and rethrown as IsManException carrying the
     * exception's message.
     */
    public static Collection print(Object obj, Map<String, Object> params) throws IsManException {
        if (params == null) {
            throw new IsManException("Necessary parameters were not set.");
        }

        SessionManager.Handle handle = SessionManager.Handle.getInstance();
        Session sess = SessionManager.getSession(ENTITY_CLASS, handle);

        List items = new ArrayList();
        if (items == null) {
            throw new IsManException("No payments to update");
        }

        Collection beans = new ArrayList();

        logger.debug("TASK " + PRINT_TASK + "(): entering");
        InputStream is = null;
        try {
            // started transaction
            logger.debug("-->TASK " + PRINT_TASK + "(): starting a transaction");
            SessionManager.trxBegin(handle);

            String currentUser = (String) params.get("currentUser");

            // count starts at the total number of beans and is decremented for each skipped one,
            // so it ends as the number actually printed; with 5 beans and 2 unselected the FTP log
            // line reports 3 checks.
            int count;
            if (params.containsKey("payments"))
                items.addAll((Collection) params.get("payments"));
            boolean printToFile = (Boolean) params.get("print to file");
            boolean printToFileOnly = (Boolean) params.get("print to file only");
            boolean printSimulation = (Boolean) params.get("print simulation");
            String pName = "printPayments";
            if (params.containsKey("progressID"))
                pName = (String) params.get("progressID");
            count = items.size();
            // Progress is initialised with the full bean count, including beans that will be
            // skipped.
            App.initProgress(count, pName);
            PaymentPrintingBean ppb;
            Payment payment;
            // The handler class name comes from the static value "check.data.handler" and is
            // instantiated by reflection; a bad name fails here and goes through the general catch
            // below.
            DocumentHandler hndler = (DocumentHandler) Class.forName(ViewUtils.getStaticValue("check.data.handler")).newInstance();
            // This first pass finds the last bean that will actually print, so appendCheck can
            // tell the handler which check ends the batch. With three printable beans, the first
            // two are formatted with true and the third with false.
            Object lastPrintable = null;
            for (Object o : items) {
                PaymentPrintingBean b = (PaymentPrintingBean) o;
                if (!b.isEmpty() && (b.isSelected() || b.isReprint())) {
                    lastPrintable = b;
                }
            }
            for (Iterator it = items.iterator(); it.hasNext(); ) {
                ppb = (PaymentPrintingBean) it.next();
                // Uses the same predicate as the first pass; if the two differ, lastPrintable
                // would not match the real final check.
                if (!ppb.isEmpty() && (ppb.isSelected() || ppb.isReprint())) {
                    payment = (Payment) sess.get(Payment.class, ppb.getPaymentKey());
                    // In file-only mode the payment is marked read-only, so the print stamps set
                    // by fill and appendCheck are not flushed to the database.
                    sess.setReadOnly(payment, printToFileOnly);
                    ppb.fill(payment, currentUser);
                    appendCheck(payment, hndler, params, ppb == lastPrintable);
                    App.incProgress(pName);
                } else {
                    count--;
                }
            }

            StringBuilder sb = (StringBuilder) params.get("data");
            // The end-of-job sequence is appended only once, after every check has been formatted
            // into the shared buffer.
            sb.append(PCL.endJob());

            ActionMessages messg = new ActionMessages();
            is = new StringInputStream(sb);
            App.putProgress("Préparation...", pName);
            if (is != null && (printToFile || printToFileOnly)) {
                // A failed file write aborts the whole print: the IsManException is caught below
                // and the transaction is rolled back.
                if (!sendToFile((String) params.get("print file name"), is)) {
                    throw new IsManException("error.isman.performTask");
                }
            }

            App.putProgress("Envoi des données à l'imprimante...", pName);
            if (is != null && !printToFileOnly) {
                String printerUser = (String) params.get("printerUser");
                String printMachineName = (String) params.get("printMachineName");
                String password = (String) params.get("password");
                String[] ps = {
                    printMachineName, printerUser, password
                };
                // In simulation mode nothing is uploaded, but messg stays empty, so the
                // transaction still commits the print stamps.
                if (!printSimulation) {
                    logger.info(MessageFormat.format("Calling FTP to upload {0} checks to {1}", count, printMachineName));
                    Ftp.send(new StringInputStream(sb), ps, messg);
                }
            }

            App.putProgress("Mise à jour...", pName);
            // Ftp.send reports problems by adding to messg. Any message rolls back and becomes the
            // only element of the returned collection, so an empty result means success.
            if (!messg.isEmpty()) {
                SessionManager.trxRollback(handle);
                beans.add(messg);
                App.clearProgress(pName);
            } else {
                // flush all cached items and commit the transaction
                sess.flush();
                // The clear must come after the flush; clearing first would discard the pending
                // payment updates before they reach the database.
                sess.clear();
                SessionManager.trxCommit(handle);
                logger.debug("TASK " + PRINT_TASK + "(): transaction committed");
                App.putProgress("Succès", pName);
            }
        } catch (IsManException e) {
            // An IsManException is rethrown unchanged, so keys such as "error.isman.performTask"
            // from the file step reach the caller as they are.
            SessionManager.trxRollback(handle);
            throw e;
        } catch (JDBCException e) {
            SessionManager.trxRollback(handle);
            ExceptionHandler.handleExceptions(e);
            throw new IsManException("error.isman.performTask");
        } catch (StaleObjectStateException e) {
            SessionManager.trxRollback(handle);
            logger.debug("TASK " + PRINT_TASK + "(): handling StaleObjectStateException", e);
            throw new IsManException("error.isman.staleObject");
        } catch (Exception e) {
            SessionManager.trxRollback(handle);
            logger.error("TASK " + PRINT_TASK + "(): error encountered", e);
            throw new IsManException(e.getMessage());
        } finally {
            // Because the stream is closed in finally, a close failure rolls back and throws
            // IsManException even after a commit, replacing any exception already propagating.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    logger.error("Errors found:", e);
                    SessionManager.trxRollback(handle);
                    throw new IsManException(e.getMessage());
                }
            }
        }

        return beans;
    }

    /**
     * Sets the print date, the printer username and the printing user before formatting, so the
     * handler can print them. The issued date is set only when the payment is not a reprint, so
     * reprints keep their original issue date. The audit entry records the print machine name.
     */
    private static void appendCheck(Payment payment,
            DocumentHandler hndler,
            Map<String, Object> params,
            boolean last) throws Exception {

        String printerUser = (String) params.get("printerUser");
        String printMachineName = (String) params.get("printMachineName");
        String currentUser = (String) params.get("currentUser");
        payment.setPrintDate(Calendar.getInstance().getTime());
        if (!payment.isRePrinting()) {
            payment.setIssuedDate(Calendar.getInstance().getTime());
        }
        payment.setPrinterUsername(printerUser);
        payment.setPrintedBy(currentUser);

        // The third argument is true for every check except the last printable one.
        hndler.format(payment, params, !last);

        payment.insertAuditTrail(currentUser, "audittrail.payment.printed", printMachineName);
    }

    /**
     * Copies the stream to a file in 8 KB chunks and returns true only when the copy reaches end
     * of stream. A blank name falls back to "log/test.pcl", relative to the working directory. I/O
     * errors are logged and give false rather than throwing, and closing the buffered wrapper also
     * closes the stream passed in.
     */
    public static boolean sendToFile(String fname, InputStream is) {
        BufferedInputStream BIS = null;
        FileOutputStream FOS = null;
        boolean fileok = false;
        try {
            byte[] buff = new byte[8192];
            fname = (!ConvertUtils.isBlank(fname)) ? ConvertUtils.stripBlanks(fname) : "log/test.pcl";
            BIS = new BufferedInputStream(is);
            FOS = new FileOutputStream(fname);
            int count;
            while ((count = BIS.read(buff)) > -1) {
                FOS.write(buff, 0, count);
            }
            fileok = true;
        } catch (FileNotFoundException e) {
            logger.error("Errors found (FileNotFoundException):", e);
        } catch (IOException e) {
            logger.error("Errors found:", e);
        } finally {
            try {
                if (BIS != null) {
                    BIS.close();
                }
            } catch (IOException IOE) {
                logger.error("[inSys]Errors closing buffered input stream:", IOE);
            }
            try {
                if (FOS != null) {
                    FOS.close();
                }
            } catch (IOException IOE) {
                logger.error("[inSys]Errors closing file output stream:", IOE);
            }
        }
        return fileok;
    }

}
