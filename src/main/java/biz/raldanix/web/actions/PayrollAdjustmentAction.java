/*
 * Struts dispatch action that passes the employee held by a payroll adjustment form's bean to
 * EmployeePhotoAction.doShowPhoto, along with the current request and response, and returns
 * whatever forward that call gives.
 */
package biz.raldanix.web.actions;

import biz.raldanix.web.actions.hr.EmployeePhotoAction;
import biz.raldanix.web.forms.PayrollAdjustmentVB;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PayrollAdjustmentAction extends SuperDispatcher {

    protected static Log logger = LogFactory.getLog(PayrollAdjustmentAction.class);

    /**
     * Static, so it uses no per-instance state of the dispatcher.
     */
    public static ActionForward showPhoto(ActionMapping mapping,
                                          ActionForm form,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
            throws IOException, ServletException {
        logger.debug("entering...");

        // The mapping must bind a PayrollAdjustmentVB, or this cast throws ClassCastException.
        PayrollAdjustmentVB vb = (PayrollAdjustmentVB) form;
        // The form's bean must already be set, since getEmployee is called on it directly.
        return EmployeePhotoAction.doShowPhoto(vb.getBean().getEmployee(),
                request, response);
    }
}
