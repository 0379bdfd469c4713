/*
 * Backs the payment reconciliation screen: it holds a collection of payments and a parallel
 * boolean array in which element i asks to reconcile the i-th payment in the collection's
 * iteration order. Struts reset() clears the flags in place before the request sets the checked
 * ones. validate() rejects a submit when either side is missing or their lengths differ.
 * getPaymentsToReconcile then flags and returns the chosen payments. loadResources caches the
 * application MessageResources from the servlet context.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.Payment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.util.MessageResources;

/** 
 * <dl><dt><b>Title : </b></dt><dd>The ISMan&#153; Payment Module</dd>
 * <dt><b>Description : </b></dt><dd>MVC Viewbean that models the GUI payment edition 
 *   screens data and is in charge of providing the output and receiving the input.</dd>
 * </dl>
 ****************************************************************************/
public class PaymentReconciliationVB extends Viewbean
{
  protected static Log logger = LogFactory.getLog(PaymentReconciliationVB.class);
  /**
   * Cached message resources; null until loadResources finds them in the servlet context.
   */
  private MessageResources i18n = null;

  /**
   * Index-aligned with payments: element i is the checkbox for the i-th payment in the
   * collection's iteration order.
   */
  private boolean[] reconciliationRequests = {};
  private Collection payments;
  
  public PaymentReconciliationVB() {
    super("biz.raldanix.account.Payment");
    setLazyMembers(new String[]{"auditTrails"});
  }

  /* (non-Javadoc)
   * @see biz.raldanix.web.forms.Viewbean#getSecurityMap()
   */
  public Map<String, String> getSecurityMap() {
    // Maps each screen action name to the security key that guards it; a fresh map is built on
    // every call.
    Map<String, String> bizRoleKeyMap = new HashMap<String, String>();
    bizRoleKeyMap.put("create", "security.payment.create");
    bizRoleKeyMap.put("read", "security.payment.read");
    bizRoleKeyMap.put("update", "security.payment.update");
    bizRoleKeyMap.put("delete", "security.payment.delete");
    bizRoleKeyMap.put("incinerate", "security.payment.incinerate");
    bizRoleKeyMap.put("void", "security.payment.void");
    bizRoleKeyMap.put("print", "security.payment.print");
    bizRoleKeyMap.put("reprint", "security.payment.reprint");
    bizRoleKeyMap.put("verify", "security.payment.verify");
    bizRoleKeyMap.put("deliveryReceipt", "security.payment.deliveryReceipt");
    bizRoleKeyMap.put("approval", "security.payment.approval");
    bizRoleKeyMap.put("reconciliation", "security.payment.reconciliation");
    return bizRoleKeyMap;
  }

  /* (non-Javadoc)
   * @see biz.raldanix.web.forms.Viewbean#loadResources()
   */
  public MessageResources loadResources()
  {
    // Once cached, the resources are returned without another context lookup. If the context
    // attribute is missing, null is returned and the lookup runs again on the next call.
    if (this.i18n != null) {
      return this.i18n;
    }
    Object isLoaded = getServlet().getServletContext().getAttribute(Globals.MESSAGES_KEY);
    if (isLoaded != null) {
      this.i18n = (MessageResources)isLoaded;
    }
    return this.i18n;
  }

  public void setBean(Payment bean)
  {
    setDatabean(bean);
  }

  public Payment getBean()
  {
    return (Payment)getDatabean();
  }

  public void setReconciliationRequests(boolean[] reconciliationRequests) {
    this.reconciliationRequests = reconciliationRequests;
  }

  public boolean[] getReconciliationRequests() {
    return this.reconciliationRequests;
  }

  /**
   * @param payments The payments to set.
   */
  public void setPayments(Collection payments) {
    this.payments = payments;
  }

  /**
   * @return Returns the payments.
   */
  public Collection getPayments() {
    return this.payments;
  }

  /**
   * Bean reset() method is called before any request parameters are put into the form.
   */
  public void reset(ActionMapping mapping, HttpServletRequest servletRequest)
  {
    super.reset(mapping, servletRequest);
    // Clears the values in place and keeps the array length, so indexed request parameters can set
    // the checked positions back to true.
    if (this.reconciliationRequests != null) {
      for (int i=0; i < this.reconciliationRequests.length; ++i) {
        this.reconciliationRequests[i] = false;
      }
    }
  }

  /* (non-Javadoc)
   * @see biz.raldanix.web.forms.Viewbean#initialize()
   */
  public void initialize() throws Exception {
    super.initialize();
    // Leaves an empty flag array and no payments; validate() then reports a required-field error
    // until payments are set again.
    this.reconciliationRequests = new boolean[0];
    this.payments = null;
  }

  public Collection<Payment> getPaymentsToReconcile(String userName) throws Exception
  {
    logger.debug("getPaymentsToReconcile(): begin");
    Collection<Payment> pmntsToReconcile = new ArrayList<Payment>();
    Calendar.getInstance().getTime();
    Payment pmnt = null;

    // Pairs flags and payments by index. With flags {true, false, true} and three payments, the
    // first and third are marked reconciliationRequested and returned. The flag array must not be
    // longer than the payment collection.
    Object[] values = this.payments.toArray();
    for (int i = 0; i < this.reconciliationRequests.length; i++) {
      if (this.reconciliationRequests[i]) {
        pmnt = (Payment)values[i];
        pmnt.setReconciliationRequested(true);
        pmntsToReconcile.add(pmnt);
      }
    }
    logger.debug("getPaymentsToReconcile(): end");
    return pmntsToReconcile;
  }

  public ActionErrors validate(ActionMapping mapping, HttpServletRequest servletRequest)
  {
    logger.debug("validate(): begin");
    ActionErrors errors = new ActionErrors();
    // Only checks structure, not content: a missing side is a required-field error, and a length
    // mismatch such as 3 flags for 4 payments is a generic error, which keeps the index pairing in
    // getPaymentsToReconcile aligned.
    if (this.payments == null || this.reconciliationRequests == null) {
      errors.add("formError", new ActionMessage("error.required"));
    } else if (this.reconciliationRequests.length != this.payments.size()) {
      errors.add("formError", new ActionMessage("error.errors.encountered"));
    }
    logger.debug("validate(): end");
    return errors;
  }


}
