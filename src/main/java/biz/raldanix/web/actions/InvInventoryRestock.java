/*
 * Restock flow built on the inventory check-in handlers. startRestock shows an empty form under
 * the restock security key. displayRestock validates the start data and loads the inventory into
 * the InvVBInventoryRestock form. restock validates, populates the model and runs the inherited
 * runCheckinTask, then chains into the inherited showPrintBarcodeDialog and printBarcode steps. As
 * in check-in, each posting step validates the request token and saves a new one before showing a
 * page that posts again.
 */
package biz.raldanix.web.actions;

import biz.raldanix.exceptions.IsManException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.forms.InvVBInventoryRestock;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Inherits the token, security and print handling, and runCheckinTask, from InvInventory; only the
 * restock entry points are added here.
 */
public class InvInventoryRestock extends InvInventory {

    /**
     * Hides the parent's field, so these handlers log under this class while the inherited helpers
     * still log under InvInventory.
     */
    protected static Log logger = LogFactory.getLog(InvInventoryRestock.class);

    public ActionForward startRestock(final ActionMapping pMapping,
                                      final ActionForm pForm,
                                      final HttpServletRequest pRequest,
                                      final HttpServletResponse pResponse)
            throws IOException, ServletException {
        // if the user did not login, return back to where came from...
        String home = (String) pRequest.getSession().getAttribute("home");
        home = ConvertUtils.isBlank(home) ? "enter" : home;
        if (pRequest.getRemoteUser() == null)
            return pMapping.findForward(home);

        LoggerUtils.push(pRequest, "startRestock");
        LoggerUtils.setupMDC(pRequest, "startRestock");

        InvVBInventoryRestock vbForm = (InvVBInventoryRestock) pForm;
        Tracer.request(logger, "start restock", vbForm.getBeanClass());

        // calling super.createEmpty() with the restock security key
        // temporarily in place of the create one
        String save = vbForm.getSecurityMap().get("create");
        // Same temporary key swap as in check-in. The saved value is put back only when
        // createEmpty returns normally.
        vbForm.getSecurityMap().put(
                "create",
                "security.inventory.restock");
        pRequest.setAttribute("TRACER_ACTIVITY", "start");
        ActionForward actionForward = super.createEmpty(
                pMapping,
                pForm,
                pRequest,
                pResponse);
        LoggerUtils.push(pRequest, "startRestock");
        LoggerUtils.setupMDC(pRequest, "startRestock");
        vbForm.getSecurityMap().put("create", save);
        vbForm.setCheckingOut(false);
        // this is to verify if the super created the empty form,
        // if the actionForward is null it has created the form
        if (actionForward == null || "edit".equals(actionForward.getName()))
            return pMapping.findForward("startRestock");
        return actionForward;
    }

    public ActionForward displayRestock(final ActionMapping pMapping,
                                        final ActionForm pForm,
                                        final HttpServletRequest pRequest,
                                        final HttpServletResponse pResponse)
            throws IOException, ServletException {
        // if the user did not login, return back to where came from...
        String home = (String) pRequest.getSession().getAttribute("home");
        home = ConvertUtils.isBlank(home) ? "enter" : home;
        if (pRequest.getRemoteUser() == null)
            return pMapping.findForward(home);

        LoggerUtils.push(pRequest, "displayRestock");
        LoggerUtils.setupMDC(pRequest, "displayRestock");

        InvVBInventoryRestock vbForm = (InvVBInventoryRestock) pForm;
        Tracer.request(logger, "display restock", vbForm.getBeanClass());

        // The start page's post must carry a valid token, and this step is guarded by the
        // "restock" security key.
        ActionForward actionForward = init(pMapping, pForm, pRequest, VALIDATE_TOKEN);
        if (actionForward != null) return actionForward;
        actionForward = securityCheck("restock",
                pMapping,
                pRequest,
                pForm);
        if (actionForward != null) return actionForward;

        actionForward = pMapping.findForward("restock");
        ActionMessages errors = vbForm.validateRestockStart(pMapping, pRequest);
        if (errors.isEmpty()) {
            try {
                // The inventory is loaded only when the start data passed validation. An
                // IsManException becomes messages through the two-argument helper, without the
                // formError property that other handlers use.
                vbForm.loadInventory(pRequest, errors);
            } catch (IsManException e) {
                logger.error("Errors found:", e);
                Utils.toActionMessages(e, errors);
            }
        }
        if (!errors.isEmpty()) {
            logger.debug("displayRestock(): errors not empty");
            // Unlike check-in, the banner is added whenever errors exist, even when they are only
            // status messages. The user goes back to the start page with a fresh token.
            errors.add("error.exists.message",
                    new ActionMessage("error.exists.message"));
            saveErrors(pRequest, errors);
            saveToken(pRequest);
            Tracer.error(logger);
            return pMapping.findForward("startRestock");
        }
        // here, it means that it is fine
        Tracer.response(logger, vbForm.getBeanDescription());
        // On success the restock page is shown with a new token for its post to restock.
        saveToken(pRequest);
        return actionForward;
    }

    public ActionForward restock(final ActionMapping pMapping,
                                 final ActionForm pForm,
                                 final HttpServletRequest pRequest,
                                 final HttpServletResponse pResponse)
            throws IOException, ServletException {
        // if the user did not login, return back to where came from...
        String home = (String) pRequest.getSession().getAttribute("home");
        home = ConvertUtils.isBlank(home) ? "enter" : home;
        if (pRequest.getRemoteUser() == null)
            return pMapping.findForward(home);

        LoggerUtils.push(pRequest, "restock");
        LoggerUtils.setupMDC(pRequest, "restock");

        InvVBInventoryRestock vbForm = (InvVBInventoryRestock) pForm;
        Tracer.request(logger, "restock", vbForm);

        ActionForward actionForward = init(pMapping, pForm, pRequest, VALIDATE_TOKEN);
        if (actionForward != null) return actionForward;
        actionForward = securityCheck("restock",
                pMapping,
                pRequest,
                pForm);
        if (actionForward != null) return actionForward;

        ActionMessages errors = new ActionMessages();
        vbForm.setCheckingOut(false);
        // Both flags are set before the form validates itself, so validation runs in restock mode
        // rather than check-out mode.
        vbForm.setRestock(true);
        logger.debug(">restock(): validating action form bean");
        errors = vbForm.validate(pMapping, pRequest);
        logger.debug(">restock(): form validated");

        actionForward = pMapping.findForward("restock");
        if (errors.isEmpty()) {

            try {
                vbForm.populateModel(pRequest, errors);
                // The inherited check-in task persists the restock and replaces the form's bean
                // with the task's returned object; an exception here becomes a formError.
                if (errors.isEmpty())
                    runCheckinTask(vbForm, pRequest, errors);
            } catch (Exception e) {
                logger.debug("restock(): Exception:", e);
                Utils.toActionMessages(e, errors, "formError");
            }
        }

        if (!errors.isEmpty()) {
            logger.debug("restock(): errors not empty");
            errors.add("error.exists.message",
                    new ActionMessage("error.exists.message"));
            saveErrors(pRequest, errors);
            saveToken(pRequest);
            Tracer.error(logger);
            // On failure the user stays on the restock page with a fresh token.
            return actionForward;
        }

        // here, it means that we are done
        Tracer.response(logger, vbForm.getBeanDescription());
        logger.debug(">>>restock(): calling showPrintBarcodeDialog()...");
        // Continues in the same request into the print dialog, which skips token validation, so
        // the token checked here is not checked a second time.
        return showPrintBarcodeDialog(pMapping, pForm, pRequest, pResponse);
    }
}
