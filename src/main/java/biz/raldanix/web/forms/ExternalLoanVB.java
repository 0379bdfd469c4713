/*
 * Backs the external loan screen as a Struts form bean that holds an ExternalLoan as its databean.
 * It supplies the query prefix and the list of searchable fields for the generic search.
 * populateView attaches a loan and then turns its approvals into a boolean array that the view can
 * bind to. populateModel and validate add no behaviour, and the security map grants only the
 * "read" action.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.Approval;
import biz.raldanix.base.Databean;
import biz.raldanix.payroll.ExternalLoan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;

public class ExternalLoanVB extends Viewbean {

  protected static Log logger = LogFactory.getLog(ExternalLoanVB.class);

  /**
   * Holds one entry per approval of the attached loan, in the collection's iteration order;
   * initialize sets it to an empty array.
   */
  private boolean[] approvalFlags;

  public ExternalLoanVB() {
    super(ExternalLoan.class.getName());
  }

  /**
   * Only "read" is mapped, so no security key exists here for create, update or delete.
   */
  public Map<String, String> getSecurityMap() {
    Map<String, String> security = new HashMap<String, String>();
    security.put("read", "security.advanceOnSalary.read");
    return security;
  }

  public void setBean(ExternalLoan bean) {
    super.setDatabean(bean);
  }

  public ExternalLoan getBean() {
    return (ExternalLoan) super.getDatabean();
  }

  public boolean[] getApprovalFlags() {
    return approvalFlags;
  }

  public void setApprovalFlags(boolean[] approvals) {
    this.approvalFlags = approvals;
  }

  @Override
  public String getSearchSelectClause() {
    StringBuffer sb = new StringBuffer();
    // The entity is named by its fully qualified class name and aliased BEAN, which is the prefix
    // every path in getSearchFields uses.
    sb.append("SELECT DISTINCT BEAN FROM ");
    sb.append(ExternalLoan.class.getName()).append(" as BEAN ");
    return sb.toString();
  }

  @Override
  public List getSearchFields() {
    // loadResources must run before i18n is read; each value below is a BEAN property path
    // followed by a bracketed type tag such as [date], [double] or [string-uppercase].
    this.loadResources();
    Locale locale = getLocale();
    List<LabelValueBean> fields = new ArrayList<LabelValueBean>();
    fields.add(new LabelValueBean(i18n.getMessage(locale, "text.date"),"BEAN.date[date]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.firstname"),"BEAN.employee.firstName[string-uppercase]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.lastname"),"BEAN.employee.lastName[string-uppercase]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.idNo"),"BEAN.employee.identification.number[string]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.title"),"BEAN.employee.title[string-uppercase]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.type"),"BEAN.employee.type[string-uppercase]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.department"), "BEAN.employee.department.name[string-uppercase]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.advanceOnSalary.field.reimbursed"),"BEAN.reimbursed[boolean]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.advanceOnSalary.amount"),"BEAN.amount.amount[double]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.currency"),"BEAN.amount.currencyCode[string-uppercase]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.account.balance"),"BEAN.outstandingBalance.amount[double]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "text.notes"), "BEAN.note[string-uppercase]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdDate"), "BEAN.createdDate[date]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdBy"),"BEAN.createdBy[string-uppercase]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedDate"), "BEAN.datestamp[date]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedBy"),"BEAN.userstamp[string-uppercase]"));
    return fields;
  }


  public void reset(ActionMapping mapping, HttpServletRequest request) {
    super.reset(mapping, request);
  }

  /**
   * With no bean, or a null or empty approvals collection, this returns early and leaves the
   * previous array in place. Otherwise three approvals that are approved, pending and approved
   * give {true, false, true}. Any element that is not an Approval throws ClassCastException.
   */
  private void constructApprovalFlags() {
    if ((getBean() == null) || (getBean().getApprovals() == null) || (getBean().getApprovals().isEmpty())) {
      return;
    }

    approvalFlags = new boolean[getBean().getApprovals().size()];

    int loop = 0;
    for (Object object : getBean().getApprovals()) {
      Approval approval = (Approval) object;
      approvalFlags[loop] = approval.isApproved();
      loop++;
    }
  }

  @Override
  public void initialize() throws Exception {
    super.initialize();
    // An empty array rather than null lets the view iterate before any loan is attached.
    approvalFlags = new boolean[0];
  }

  public void populateView(Databean databean, HttpServletRequest request)
      throws Exception {
    logger.debug("populateView(): entering");

    // Attaches the databean and builds the approval flags from its approvals.
    super.setDatabean(databean);
    // Must follow setDatabean because the flags are read from the approvals of getBean().
    constructApprovalFlags();

    logger.debug("populateView(): end");
  }


  /**
   * Copies nothing from the form into the loan; it only logs entry and exit.
   */
  public void populateModel(HttpServletRequest request, ActionMessages msgs)
    throws Exception {
    logger.debug(">populateModel(): begin...");
    logger.debug(">populateModel(): done");
  }

  /**
   * Always returns an empty ActionErrors, so every submission passes here.
   */
  public ActionErrors validate(ActionMapping mapping,
                               HttpServletRequest request) {
    ActionErrors errors = new ActionErrors();

    return errors;
  }
}
