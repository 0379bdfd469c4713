/*
 * Struts dispatch handlers for inventory check-in, check-out and barcode label printing, all
 * sharing one InvVBInventory form bean. Check-in runs displayCheckin, then checkin, which on
 * success chains straight into showPrintBarcodeDialog; the dialog's post goes to printBarcode.
 * Check-out runs displayCheckout, prepareToCheckout, then checkout. Each posting step validates
 * the request token through init and calls saveToken before showing a page that will post again.
 * The form's checkingOut flag tracks the current mode. The two persisting steps hand a parameter
 * map to InventoryTask through the form's DAO proxy and turn failures into ActionMessages instead
 * of letting them escape.
 */
package biz.raldanix.web.actions;

import biz.raldanix.dao.DAOProxy;
import biz.raldanix.dao.tasks.hibernate.InventoryTask;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.inventory.Inventory;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.StringInputStream;
import biz.raldanix.util.Utils;
import biz.raldanix.web.Ftp;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.forms.InvVBInventory;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Relies on SuperDispatcher for init, securityCheck, createEmpty, edit and the token and message
 * helpers used by these handlers.
 */
public class InvInventory extends SuperDispatcher {

    /**
     * The static task helpers below also log here, even when they are called from
     * InvInventoryRestock, which declares its own field of the same name that hides this one.
     */
    protected static Log logger = LogFactory.getLog(InvInventory.class);

    @Override
    public ActionForward create(final ActionMapping pMapping,
                                final ActionForm pForm,
                                final HttpServletRequest pRequest,
                                final HttpServletResponse pResponse)
            throws IOException, ServletException {
        // Only sets up the logging context and shows the mapping's input page; no model object is
        // created and no token is saved here.
        LoggerUtils.push(pRequest, "create");
        LoggerUtils.setupMDC(pRequest, "create");
        return pMapping.getInputForward();
    }

    @Override
    public ActionForward edit(final ActionMapping pMapping,
                              final ActionForm pForm,
                              final HttpServletRequest pRequest,
                              final HttpServletResponse pResponse)
            throws IOException, ServletException {
        InvVBInventory vbForm = (InvVBInventory) pForm;
        // Clears check-out mode, so a session form last used by displayCheckout is not edited as a
        // checkout.
        vbForm.setCheckingOut(false);
        return super.edit(pMapping, pForm, pRequest, pResponse);
    }

    public ActionForward searchByArticleKey(
            final ActionMapping pMapping,
            final ActionForm pForm,
            final HttpServletRequest pRequest,
            final HttpServletResponse pResponse)
            throws Exception {
        // The form's static helper performs the lookup and chooses the forward itself; the form
        // instance passed in is not used.
        return InvVBInventory.searchByArticleKey(pRequest, pMapping);
    }

    public ActionForward displayCheckin(
            final ActionMapping pMapping,
            final ActionForm pForm,
            final HttpServletRequest pRequest,
            final HttpServletResponse pResponse)
            throws IOException, ServletException {
        // if the user did not login, return back to where came from...
        String home = (String) pRequest.getSession().getAttribute("home");
        // A null or blank "home" session value falls back to the "enter" forward; requests with no
        // remote user are sent there before the form is touched.
        home = ConvertUtils.isBlank(home) ? "enter" : home;
        if (pRequest.getRemoteUser() == null)
            return pMapping.findForward(home);

        InvVBInventory vbForm = (InvVBInventory) pForm;
        Tracer.request(logger, "display checkin", vbForm.getBeanClass());

        // calling super.createEmpty() with the check-in security key
        // temporarily in place of the create one
        String save = vbForm.getSecurityMap().get("create");
        // If createEmpty throws, the substitute key stays in the map, because the restore below
        // runs only after a normal return.
        vbForm.getSecurityMap().put(
                "create",
                "security.inventory.checkin");
        pRequest.setAttribute("TRACER_ACTIVITY", "start");
        ActionForward actionForward = super.createEmpty(
                pMapping,
                pForm,
                pRequest,
                pResponse);
        vbForm.getSecurityMap().put("create", save);
        // Forces check-in mode whatever forward createEmpty chose.
        vbForm.setCheckingOut(false);
        // this is to verify if the super created the empty form,
        // if the actionForward is null it has created the form
        if (actionForward == null || "edit".equals(actionForward.getName()))
            return pMapping.findForward("checkin");
        return actionForward;
    }

    public ActionForward checkin(
            final ActionMapping pMapping,
            final ActionForm pForm,
            final HttpServletRequest pRequest,
            final HttpServletResponse pResponse)
            throws IOException, ServletException {
        // if the user did not login, return back to where came from...
        String home = (String) pRequest.getSession().getAttribute("home");
        home = ConvertUtils.isBlank(home) ? "enter" : home;
        if (pRequest.getRemoteUser() == null)
            return pMapping.findForward(home);

        LoggerUtils.push(pRequest, "checkin");
        LoggerUtils.setupMDC(pRequest, "checkin");

        InvVBInventory vbForm = (InvVBInventory) pForm;
        Tracer.request(logger, "checkin", vbForm.getBeanClass());

        // A non-null forward from init or securityCheck ends the request with that forward
        // unchanged; this step is guarded by the "checkin" security key.
        ActionForward actionForward = init(pMapping, pForm, pRequest, VALIDATE_TOKEN);
        if (actionForward != null) return actionForward;
        actionForward = securityCheck("checkin",
                pMapping,
                pRequest,
                pForm);
        if (actionForward != null) return actionForward;

        ActionMessages errors = new ActionMessages();
        // if the Inventory instance in the form bean is already persistent
        // it has already been checked in
        if (vbForm.getDatabean().isPersistent()) {

            errors.add("formError", new ActionMessage(
                    "error.inventory.already.checkin"));
            saveErrors(pRequest, errors);
            // A fresh token is saved because the check-in page is shown again and its next post is
            // checked by init.
            saveToken(pRequest);
            Tracer.error(logger, vbForm.loadResources().getMessage(
                    "error.inventory.already.checkin"));
            return pMapping.findForward("checkin");

        }

        // be sure that we are on check-in not check-out
        vbForm.setCheckingOut(false);

        logger.debug(">checkin(): validating action form bean");
        // The empty errors object created above is replaced by the result of validation.
        errors = vbForm.validate(pMapping, pRequest);
        logger.debug(">checkin(): form validated");

        actionForward = pMapping.findForward("checkin");
        if (errors.isEmpty()) {
            try {
                // populateModel may add errors, and runCheckinTask runs only if it added none. An
                // exception from either call becomes a formError message, so the request always
                // ends in the error branch below rather than propagating.
                vbForm.populateModel(pRequest, errors);
                if (errors.isEmpty())
                    runCheckinTask(vbForm, pRequest, errors);
            } catch (Exception e) {
                logger.debug("checkin(): Exception:", e);
                Utils.toActionMessages(e, errors, "formError");
            }
        }

        if (!errors.isEmpty()) {
            logger.debug("checkin(): errors not empty");
            LoggerUtils.debugMessages(errors, logger);
            // The banner is added only when something other than a status message is present. For
            // example, two statusMessages and nothing else give 2 == 2 and no banner; one
            // formError plus one status message gives 2 != 1, so the banner is added.
            if (errors.size() != errors.size("statusMessages")) {
                // add the following only if there are other errors than
                // status messages
                errors.add("error.exists.message",
                        new ActionMessage("error.exists.message"));
            }
            saveErrors(pRequest, errors);
            Tracer.error(logger);
            saveToken(pRequest);
            return actionForward;
        }
        // here, it means that we are creating
        Tracer.response(logger, vbForm.getBeanDescription());
        logger.debug(">>>checkin(): calling showPrintBarcodeDialog()...");
        // Runs in the same request. That method calls init with NOT_VALIDATE_TOKEN, so the token
        // already checked here is not checked a second time.
        return showPrintBarcodeDialog(pMapping, pForm, pRequest, pResponse);
    }

    public ActionForward showPrintBarcodeDialog(
            final ActionMapping pMapping,
            final ActionForm pForm,
            final HttpServletRequest pRequest,
            final HttpServletResponse pResponse)
            throws IOException, ServletException {
        // if the user did not login, return back to where came from...
        String home = (String) pRequest.getSession().getAttribute("home");
        home = ConvertUtils.isBlank(home) ? "enter" : home;
        if (pRequest.getRemoteUser() == null)
            return pMapping.findForward(home);

        LoggerUtils.push(pRequest, "showPrintBarcodeDialog");
        LoggerUtils.setupMDC(pRequest, "showPrintBarcodeDialog");

        InvVBInventory vbForm = (InvVBInventory) pForm;
        Tracer.request(logger, "show print barcode dialog", vbForm.getBeanClass());

        // The token is not validated, because this step is also reached by a direct call from
        // checkin and restock after they have validated it.
        ActionForward actionForward = init(pMapping, pForm, pRequest, NOT_VALIDATE_TOKEN);
        if (actionForward != null) return actionForward;
        actionForward = securityCheck("checkin",
                pMapping,
                pRequest,
                pForm);
        if (actionForward != null) return actionForward;
        Inventory target = vbForm.getBean();
        // The label count defaults to the package count of the bean, for example 3 packages give
        // "3". After check-in this bean is the object returned by the task. Per-package annotation
        // is switched off each time the dialog opens.
        vbForm.setNumberOfBarcodeLabelsStr("" + target.getPackages());
        vbForm.setAnnotatePackages(false);
        // Saves the token that printBarcode validates when this dialog is posted.
        saveToken(pRequest);
        logger.debug("> end.");
        return pMapping.findForward("printBarcode");

    }

    /*
    * Sends the barcode labels to the barcode printer over FTP.
    */
    public ActionForward printBarcode(
            final ActionMapping pMapping,
            final ActionForm pForm,
            final HttpServletRequest pRequest,
            final HttpServletResponse pResponse)
            throws IOException, ServletException {
        // if the user did not login, return back to where came from...
        String home = (String) pRequest.getSession().getAttribute("home");
        home = ConvertUtils.isBlank(home) ? "enter" : home;
        if (pRequest.getRemoteUser() == null)
            return pMapping.findForward(home);

        LoggerUtils.push(pRequest, "printBarcode");
        LoggerUtils.setupMDC(pRequest, "printBarcode");

        InvVBInventory vbForm = (InvVBInventory) pForm;
        Tracer.request(logger, "print barcode", vbForm);

        ActionForward actionForward = init(pMapping, pForm, pRequest, VALIDATE_TOKEN);
        if (actionForward != null) return actionForward;
        // Guarded by the "create" security key, whereas the dialog that leads here checks
        // "checkin".
        actionForward = securityCheck("create",
                pMapping,
                pRequest,
                pForm);
        if (actionForward != null) return actionForward;

        ActionMessages errors = vbForm.validatePrintBarcodeInfo(pMapping, pRequest);
        // A null result from validatePrintBarcodeInfo is treated as no errors. Validation errors
        // send the user back to the print dialog without contacting the printer.
        if (errors == null) errors = new ActionMessages();
        if (!errors.isEmpty()) {
            actionForward = pMapping.findForward("printBarcode");
        } else {
            String hostname;
            String username;
            String password;
            // Printer host, user name and password come from the form and are passed to Ftp.send
            // as a three-element array in that order, together with the errors object.
            hostname = vbForm.getBarcodePrinterIP();
            username = vbForm.getBarcodePrinterUsername();
            password = vbForm.getBarcodePrinterPassword();

            try {
                logger.debug(MessageFormat.format(
                        ">>> severName:{0} user:{1}",
                        hostname,
                        username));
                // The label text is built in full in memory before sending. Ftp.send can report
                // problems either by adding to errors or by throwing.
                Ftp.send(getBarcodeData(vbForm.getBean(),
                                vbForm.getNumberOfBarcodeLabels(),
                                vbForm.isAnnotatePackages()),
                        new String[]{hostname, username, password},
                        errors);
                logger.debug("> Finished");
            } catch (IsManException e) {
                logger.error("Errors found:", e);
                errors.add("formError", new ActionMessage(
                        "error.errors.encountered.specify", e.getMessage()));
            } catch (Exception e) {
                logger.error("> Exception", e);
                errors.add("formError", new ActionMessage(
                        "error.errors.encountered.specify", e.getMessage()));
            }
        }
        // On a send failure actionForward is still null from securityCheck, so the user lands on
        // "edit". On a validation failure it is the print dialog. A fresh token is saved in both
        // cases.
        if (errors != null && !errors.isEmpty()) {
            logger.debug(">>>!errors.empty()");
            saveErrors(pRequest, errors);
            saveToken(pRequest);
            // fall back to the edit page when no forward was chosen
            if (actionForward == null) actionForward = pMapping.findForward("edit");
            Tracer.error(logger);
        } else {
            ActionMessages messages = new ActionMessages();
            messages.add("statusMessages", new ActionMessage(
                    "message.ok"));
            saveMessages(pRequest, messages);
            // Success shows message.ok as a status message on the "enter" page.
            actionForward = pMapping.findForward("enter");
            Tracer.response(logger, vbForm.getBeanDescription());
        }
        logger.debug(">end");
        return actionForward;
    }


    public ActionForward displayCheckout(
            final ActionMapping pMapping,
            final ActionForm pForm,
            final HttpServletRequest pRequest,
            final HttpServletResponse pResponse)
            throws IOException, ServletException {
        // if the user did not login, return back to where came from...
        String home = (String) pRequest.getSession().getAttribute("home");
        home = ConvertUtils.isBlank(home) ? "enter" : home;
        if (pRequest.getRemoteUser() == null)
            return pMapping.findForward(home);

        InvVBInventory vbForm = (InvVBInventory) pForm;
        Tracer.request(logger, "display checkout", vbForm.getBeanClass());

        // calling super.createEmpty() with the check-out security key
        // temporarily in place of the create one
        String save = vbForm.getSecurityMap().get("create");
        vbForm.getSecurityMap().put(
                "create",
                "security.inventory.checkout");
        pRequest.setAttribute("TRACER_ACTIVITY", "start");
        ActionForward actionForward = super.createEmpty(
                pMapping,
                pForm,
                pRequest,
                pResponse);
        vbForm.getSecurityMap().put("create", save);
        // this is to verify if the super created the empty form,
        // if the actionForward is null it has created the form
        if (actionForward == null || "edit".equals(actionForward.getName())) {
            // Check-out mode is set only after createEmpty succeeds; on any other forward the form
            // keeps its previous mode.
            vbForm.setCheckingOut(true); // mark that it is checking out
            return pMapping.findForward("checkout");
        }
        return actionForward;
    }

    public ActionForward prepareToCheckout(
            final ActionMapping pMapping,
            final ActionForm pForm,
            final HttpServletRequest pRequest,
            final HttpServletResponse pResponse)
            throws IOException, ServletException {
        // if the user did not login, return back to where came from...
        String home = (String) pRequest.getSession().getAttribute("home");
        home = ConvertUtils.isBlank(home) ? "enter" : home;
        if (pRequest.getRemoteUser() == null)
            return pMapping.findForward(home);

        LoggerUtils.push(pRequest, "prepareToCheckout");
        LoggerUtils.setupMDC(pRequest, "prepareToCheckout");

        InvVBInventory vbForm = (InvVBInventory) pForm;
        Tracer.request(logger, "prepare to checkout", vbForm);

        // The first posting step of check-out. The token must be valid, and the "checkout" key is
        // used here and again in checkout.
        ActionForward actionForward = init(pMapping, pForm, pRequest, VALIDATE_TOKEN);
        if (actionForward != null) return actionForward;
        actionForward = securityCheck("checkout",
                pMapping,
                pRequest,
                pForm);
        if (actionForward != null) return actionForward;

        ActionMessages errors = new ActionMessages();
        // This step only validates and persists nothing. A clean form goes on to the confirmation
        // page, and an invalid one returns to the checkout page.
        errors = vbForm.validate(pMapping, pRequest); // validation de base
        logger.debug("> form validated");

        if (!errors.isEmpty()) {
            logger.debug(">>>!errors.empty()");
            LoggerUtils.debugMessages(errors, logger);
            if (errors.size() != errors.size("statusMessages")) {
                // add the following only if there are other errors than
                // status messages
                errors.add("error.exists.message",
                        new ActionMessage("error.exists.message"));
            }
            saveErrors(pRequest, errors);
            actionForward = pMapping.findForward("checkout");
            Tracer.error(logger);
        } else {
            actionForward = pMapping.findForward("confirmCheckout");
            Tracer.response(logger, vbForm.getBeanDescription());
        }
        // The token is saved on both paths, so either the confirmation page or the correction page
        // can post next.
        saveToken(pRequest);
        logger.debug(">end");
        return actionForward;
    }

    public ActionForward checkout(
            final ActionMapping pMapping,
            final ActionForm pForm,
            final HttpServletRequest pRequest,
            final HttpServletResponse pResponse)
            throws IOException, ServletException {
        // if the user did not login, return back to where came from...
        String home = (String) pRequest.getSession().getAttribute("home");
        home = ConvertUtils.isBlank(home) ? "enter" : home;
        if (pRequest.getRemoteUser() == null)
            return pMapping.findForward(home);

        LoggerUtils.push(pRequest, "checkout");
        LoggerUtils.setupMDC(pRequest, "checkout");
        InvVBInventory vbForm = (InvVBInventory) pForm;
        Tracer.request(logger, "checkout", vbForm);

        ActionForward actionForward = init(pMapping, pForm, pRequest, VALIDATE_TOKEN);
        if (actionForward != null) return actionForward;
        actionForward = securityCheck("checkout",
                pMapping,
                pRequest,
                pForm);
        if (actionForward != null) return actionForward;

        ActionMessages errors = new ActionMessages();
        try {
            // Task failures come back as added errors, not exceptions. The success steps run only
            // when none were added, and otherwise actionForward stays null until the error branch
            // sets it.
            runCheckoutTask(vbForm, pRequest, errors);
            if (errors.isEmpty()) {
                ActionMessages messages = new ActionMessages();
                messages.add("statusMessages", new ActionMessage(
                        "message.ok"));
                saveMessages(pRequest, messages);
                // reset for next use
                vbForm.setCheckingOut(false);
                actionForward = pMapping.findForward("enter");
            }
        } catch (Exception e) {
            logger.debug("checkout(): Exception:", e);
            Utils.toActionMessages(e, errors, "formError");
        }
        if (!errors.isEmpty()) {
            logger.debug("checkout(): errors not empty");
            LoggerUtils.debugMessages(errors, logger);
            if (errors.size() != errors.size("statusMessages")) {
                // add the following only if there are other errors than
                // status messages
                errors.add("error.exists.message",
                        new ActionMessage("error.exists.message"));
            }
            saveErrors(pRequest, errors);
            // the actionForward is going to hold an error, so reset the token
            // and return the correction form
            saveToken(pRequest);
            actionForward = pMapping.findForward("checkout");
            Tracer.error(logger);
        }
        // Logged on both paths, so a failed checkout records an error trace followed by a response
        // trace.
        Tracer.response(logger, vbForm.getBeanDescription());
        return actionForward;
    }

    /**
     * Builds the check-out parameter map for InventoryTask. Unlike check-in, the form's
     * transaction is passed as the task target and the result is discarded.
     */
    protected static void runCheckoutTask(final InvVBInventory pVBForm,
                                          final HttpServletRequest pRequest,
                                          final ActionMessages pErrors) throws Exception {
        logger.debug("runCheckoutTask(): begin..");
        List assets = new ArrayList();
        List invItems = new ArrayList();
        // Both lists start empty and are filled from the request by the form. They go into the map
        // as-is, next to the form's quantities.
        pVBForm.populateForCheckout(invItems, assets, pRequest);

        logger.debug("runCheckoutTask(): setting up Inventory task params..");
        Map nonJbMap = new HashMap();
        nonJbMap.put("task", "checkout");
        nonJbMap.put("currentUser", pRequest.getRemoteUser());
        nonJbMap.put("invItems", invItems);
        nonJbMap.put("invItemsQuantities",
                pVBForm.getInvItemsQantities());
        nonJbMap.put("assets", assets);

        DAOProxy dao = pVBForm.getDAO();
        dao.setJbClass(biz.raldanix.inventory.Inventory.class);

        logger.debug("runCheckoutTask(): calling the InventoryTask: checkout");
        try {
            // Any exception from the task, whether IsManException or another kind, is turned into
            // formError messages. Only failures before this call, such as in populateForCheckout,
            // reach the caller.
            dao.performTask(pVBForm.getTrx(),
                    InventoryTask.class,
                    nonJbMap);
        } catch (IsManException e) {
            logger.debug("Exception encountered in the InventoryTask", e);
            Utils.toActionMessages(e, pErrors, "formError");
        } catch (Exception e) {
            logger.debug("Exception encountered", e);
            Utils.toActionMessages(e, pErrors, "formError");
        }
    }

    /**
     * Runs InventoryTask in "checkin" mode with the form's bean as target and the transaction
     * under "invTrx". It then swaps the form's bean for the task's first returned object, so later
     * steps such as the print dialog and label data work on that returned instance.
     */
    protected static void runCheckinTask(final InvVBInventory pVBForm,
                                         final HttpServletRequest pRequest,
                                         final ActionMessages pErrors) throws Exception {
        logger.debug("runCheckinTask(): begin..");

        Map nonJbMap = new HashMap();
        nonJbMap.put("task", "checkin");
        nonJbMap.put("currentUser", pRequest.getRemoteUser());
        nonJbMap.put("invTrx",
                pVBForm.getTrx());

        DAOProxy dao = pVBForm.getDAO();
        dao.setJbClass(biz.raldanix.inventory.Inventory.class);

        logger.debug("runCheckinTask(): calling the InventoryTask: checkin");
        try {
            Collection coll = dao.performTask(pVBForm.getBean(),
                    InventoryTask.class,
                    nonJbMap);
            // An empty result raises an index exception and a null one a NullPointerException;
            // either is caught below and reported as a formError, leaving the bean unchanged.
            pVBForm.setBean((Inventory) coll.toArray()[0]);
        } catch (IsManException e) {
            logger.debug("Exception encountered in the InventoryTask", e);
            Utils.toActionMessages(e, pErrors, "formError");
        } catch (Exception e) {
            logger.debug("Exception encountered", e);
            Utils.toActionMessages(e, pErrors, "formError");
        }
    }

    /**
     * Builds the printer command text for the labels and returns it as a stream for Ftp.send.
     */
    private static InputStream getBarcodeData(Inventory pInventory,
                                              int pNumberOfLabels,
                                              boolean pAnnotatePackages)
            throws IsManException {
        StringBuilder data = new StringBuilder(1024);
        // The print time is the current time and the check-in time is the inventory's creation
        // date, both formatted with the same pattern.
        String printDate = ConvertUtils.dateToString(Calendar.getInstance()
                .getTime(), "yyyy-M-d HH:mm");
        String checkinDate = ConvertUtils.dateToString(pInventory.getCreatedDate(),
                "yyyy-M-d HH:mm");

        // A fixed block of printer commands, written once before any label definition; its values
        // are kept as they stand.
        data.append('\n');
        data.append("N\n");
        data.append("q816\n");
        data.append("Q213,17\n");
        data.append("S4\n");
        data.append("D11\n");
        data.append("I8,B,001\n");

        // barcode
        boolean barcodeAlreadyPrinted = false;
        // With annotation off, one label definition is written followed by "P" and the count, and
        // the flag ends the loop; 3 labels give a single definition and P3. With annotation on, 3
        // labels give three definitions, each marked [1 de 3], [2 de 3] and [3 de 3], each
        // followed by P1. A count of zero or less writes only the header.
        for (int i = 0; i < pNumberOfLabels && !barcodeAlreadyPrinted; i++) {
            data.append("A50,25,0,2,1,1,N,");
            data.append('"');
            data.append("Check-in:");
            data.append(checkinDate);
            data.append(" Imprimé le:");
            data.append(printDate);
            data.append('"');
            data.append('\n');

            data.append("A52,50,0,2,1,1,N,");
            data.append('"');
            // The part text is Java-escaped, so quotes or backslashes in it cannot close the
            // quoted field early.
            data.append(StringEscapeUtils.escapeJava(pInventory.getPart().toString()));
            data.append('"');
            data.append('\n');

            data.append("B50,75,0,1,2,3,75,B,");
            data.append('"');
            data.append(pInventory.getBarcode());
            data.append('"');
            data.append('\n');

            if (pAnnotatePackages) {
                data.append("A660,155,0,2,1,1,N,");
                data.append('"');
                data.append('[');
                data.append(String.valueOf(i + 1));
                data.append(" de ");
                data.append(String.valueOf(pNumberOfLabels));
                data.append(']');
                data.append('"');
                data.append('\n');
                data.append("P1\n");

            } else {
                data.append('P');
                data.append(String.valueOf(pNumberOfLabels));
                data.append('\n');
                barcodeAlreadyPrinted = true;
            }
        }
        // The whole command text goes into one stream, so the labels are sent in a single
        // transfer.
        return new StringInputStream(data.toString());
    }
}
