package biz.raldanix.web.actions.hr;

import biz.raldanix.base.Employee;
import biz.raldanix.hr.Correspondence;
import biz.raldanix.hr.CorrespondenceRecord;
import biz.raldanix.hr.EmploymentActivity;
import biz.raldanix.report.Report;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.actions.JasperReporter;
import biz.raldanix.web.actions.SuperDispatcher;
import biz.raldanix.web.forms.hr.EmployeeVB;
import biz.raldanix.web.forms.hr.EmploymentActivityVB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Dispatch action for employment activities. It drops activities the user may not see from search
 * and read results, and shows an activity's correspondence through a Jasper report.
 */
public class EmploymentActivityBaseAction extends SuperDispatcher {

  /** Logger. */
  protected static Log logger = LogFactory.getLog(EmploymentActivityBaseAction.class);

  /**
   * Called from the search action; filters the found activities
   * after the superclass search.
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   * @throws IOException
   * @throws ServletException
   */
  public ActionForward search(ActionMapping mapping,
                              ActionForm form,
                              HttpServletRequest request,
                              HttpServletResponse response) 
                           throws IOException, ServletException  {

    // The superclass fills the form collection first. Filtering afterwards means the page never
    // receives the hidden entries.
    ActionForward forward = super.search(mapping, form, request, response);

    filter(form, request);

    return forward;
  }

  /**
   * Called from the find action after a superclass read ()
   * .. overrides superclass.read() 
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   * @throws IOException
   * @throws ServletException
   */
  public ActionForward read (ActionMapping mapping,
                             ActionForm form,
                             HttpServletRequest request,
                             HttpServletResponse response) 
                          throws IOException, ServletException 
  {
    ActionForward forward = super.read(mapping, form, request, response);

    filter(form, request);

    return forward;
  } 

  /**
   * Common code for search and find: removes the activities of managed
   * employees and consultants the user is not cleared to see.
   * 
   * @param form
   * @param request
   */
  protected void filter(ActionForm form, HttpServletRequest request) {

    EmploymentActivityVB empl = (EmploymentActivityVB)form;
    Collection coll           = empl.getCollection();

    // A TreeSet sorts by the activities' natural order and keeps only one of any entries that
    // compare equal, so the elements must be Comparable.
    Collection result = new TreeSet();
    for (Iterator iter=coll.iterator(); iter.hasNext();) {
      EmploymentActivity e = (EmploymentActivity)iter.next();
      // An activity is dropped if its employee is managed and the user lacks the viewManaged role,
      // or is a consultant and the user lacks manageConsultants. An employee that is both needs
      // both roles.
      if ((e.getEmployee().isManaged() && !isCleared(request, EmployeeVB.SECURITY_ROLES.get("viewManaged"))) ||
          (e.getEmployee().isTypeConsultant() && !isCleared(request, EmployeeVB.SECURITY_ROLES.get("manageConsultants"))))
        continue;
      result.add(e);
    }
    empl.setCollection(result);
  }

  /**
   * Verify a security role for the authenticated user.
   * @param request 
   * @param role the role to check.
   * @return true if the user is cleared against that role
   *         false otherwise.
   */
  protected boolean isCleared(HttpServletRequest request, String role) {
    // The "omni" role passes every check.
    return request.isUserInRole("omni") || request.isUserInRole(role);
  }

  /**
   * Displays the correspondence of an activity.
   * 
   * Three processing stages:
   *   1. fetch the form, find the activity
   *   2. find the corresponce (if present) in the activity's employee
   *   3. if the corresponce found is not null, run the jasper report
   *      for display.
   *      
   * !!! THIS METHOD IS ALSO USED BY UnpaidLeaveAction !!!
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   * @throws IOException
   * @throws ServletException
   */
  public ActionForward showCorrespondence(ActionMapping mapping,
                                          ActionForm form,
                                          HttpServletRequest request,
                                          HttpServletResponse response) 
                                       throws IOException, ServletException 
  {
    // Unauthenticated requests go back to the session's "home" forward, or to "enter" when none is
    // set, before any logging or form work.
    String where = (String)request.getSession().getAttribute("home");
    if (ConvertUtils.isBlank(where)) 
      where = "enter";

    if (request.getRemoteUser() == null) {
      return mapping.findForward(where);
    }

    LoggerUtils.push(request, "showCorrespondence");
    LoggerUtils.setupMDC(request, "showCorrespondence");

    // -------------------------------------------------------------------------
    // 1. Fetch the form
    // -------------------------------------------------------------------------
    EmploymentActivityVB empl = (EmploymentActivityVB)form;
    Tracer.request(logger, "display correspondence", empl);

    // Uses the "conclude" permission. A non-null forward means the check failed.
    ActionForward forward = securityCheck("conclude", mapping, request, form);
    if (forward != null)
      return forward;

    ActionMessages errors = new ActionMessages();

    // -------------------------------------------------------------------------
    // Load the activity; and the employee
    // -------------------------------------------------------------------------
    EmploymentActivity bean = empl.getBean();
    // The employee is reloaded so the correspondence lookup and insert below work on its stored
    // state rather than the form copy.
    Employee        employee = (Employee)empl.getDAO(Employee.class).load(bean.getEmployee().getKey());
    bean.setEmployee(employee);

    // -------------------------------------------------------------------------
    // Find the corresponce in the employee's record
    // -------------------------------------------------------------------------
    CorrespondenceRecord rec = null;
    // Without a correspondence on the activity, rec stays null and, if display succeeds, a new
    // record is inserted below.
    if (bean.getCorrespondence() != null)
      rec = employee.getCorrespondenceRecord(bean.getCorrespondence(), bean.getClass(), bean.getKey());

    Correspondence corr = empl.getValuedCorrespondence(rec, request, errors);

    // When corr is null an error is always added, so corr is non-null whenever errors stays empty.
    // The success trace at the end relies on this.
    if (errors.isEmpty() && corr != null) {
      // -------------------------------------------------------------------------
      // Execute the correspondence report
      // -------------------------------------------------------------------------
      forward = runCorrespondenceReport(corr, mapping, form, request, response);
      // A forward means that no report was written to the response.
      if (forward != null)
        errors.add("formError", new ActionMessage("error.errors.encountered"));
    } else if (corr == null) {
      errors.add("formError", new ActionMessage("[inSys]The corresponce was not found or could not be filled out", false));
    }

    if (errors.isEmpty()) {
      bean.insertAuditTrail(request.getRemoteUser(), 
                            "audittrail.hr.correspondence.displayed", 
                            bean.getCorrespondence().getDescription());

      // Only the first display creates the employee's correspondence record. Tasks are refreshed
      // only if the insert reports a change.
      if (rec == null) {
        if (employee.insert(bean.getCorrespondence(), bean.getClass(), bean.getKey(), bean.getNote(), request.getRemoteUser())) {
          bean.getCompanionTaskManagerInstance().insertUpdateTask(employee);
        }
      }

      // If save leaves errors in the request, they are merged and its forward replaces the report
      // forward.
      ActionForward fwd = save(mapping,form,request,response);

      ActionMessages msg = getErrors(request);
      if (msg != null && !msg.isEmpty()) {
        errors.add(msg);
        forward = fwd;
      }
    }

    if (!errors.isEmpty()) {
      saveErrors(request, errors);
      // A fresh token is stored for the redisplayed form.
      saveToken(request);
      Tracer.error(logger);
    } else {
      Tracer.response(logger, "{0} [{1,number,####}]", corr.getDescription(), corr.getKey());
    }

    return forward;
  }

  /**
   * Picks the report for a single correspondence, runs it and returns the forward. The inputs
   * reach JasperReporter through session attributes.
   */
  private static ActionForward runCorrespondenceReport(Correspondence corr,
                                                       ActionMapping mapping, 
                                                       ActionForm    form, 
                                                       HttpServletRequest  request,
                                                       HttpServletResponse response) 
  {
    EmploymentActivityVB empl = (EmploymentActivityVB)form;

    Collection available = fetchReports(request, 
                                        Correspondence.class.getName(), 
                                        Report.DISPLAY_FROM_FORM, 
                                        empl.getDAO());
    Report report = null;
    if (available != null && !available.isEmpty()) {
      //
      // Find the (last) report not tagged as a Circulaire
      //
      for (Iterator iter=available.iterator(); iter.hasNext();) {
        Report r = (Report)iter.next();
          
        if (r.getReportMarker() != null && "circulaire.tag".equals(r.getReportMarker())) {
          continue;
        }
        report = r;
      }
    } 

    long start = System.currentTimeMillis();
    ActionForward forward;
    //
    // Run the report
    //
    HttpSession ctx = request.getSession();
    if (report != null) {
      // -------------------------------------------------------------------------
      // Execute the report using our Jasper reporter 
      // -------------------------------------------------------------------------
      JasperReporter reporter = new JasperReporter();
      ctx.setAttribute("reportBean", report);

      // The report receives a one-element collection holding the filled correspondence.
      Collection correspondences = new ArrayList();
      correspondences.add(corr);
      ctx.setAttribute("collections", correspondences);

      // 
      // push request parameters starting with 'rpt'
      // the jasper report 's making use of them ...
      //
      clearReportParameters(ctx);
      for (Enumeration e=request.getParameterNames();e.hasMoreElements();) {
        String param = (String)e.nextElement();
        // Only names longer than the bare prefix (e.g. "rptDate") with non-blank values are
        // copied into the session, in place of those an earlier request left there.
        if (param.startsWith("rpt") && param.length() > 3) {
          String v = request.getParameter(param);
          if (!ConvertUtils.isBlank(v)) 
            ctx.setAttribute(param, v);
        }
      }

      // Set after the copy loop, so a request parameter named rptEmployee cannot replace the
      // employee.
      ctx.setAttribute("rptEmployee", empl.getBean().getEmployee());

      try {
        forward = reporter.execute(mapping, empl, request, response);

        // Elapsed time is logged only when the report succeeds.
        long diff = System.currentTimeMillis() - start;
        logger.info("GENERATED The report in:".concat(String.valueOf(diff).concat(" ms")));
      } catch (Exception e) {
        logger.error(">>> exception", e);
        // On failure the user goes back to where the report is launched from: the listing for
        // listing reports, the edit page otherwise.
        if (Report.DISPLAY_FROM_LISTING.equals(report.getDisplayFrom())) {
          forward = mapping.findForward("browse");
        } else {
          forward = mapping.findForward("edit");
        }
      }
    } else {
      // Clearing the previous run's attributes keeps a stale report or collection from being
      // reused.
      if (ctx.getAttribute("reportBean") != null) 
        ctx.removeAttribute("reportBean");
      if (ctx.getAttribute("collections") != null )
        ctx.removeAttribute("collections");
      empl.setCollection(null);
      forward = mapping.findForward("edit");
    }

    return forward;
  }

  /**
   * Shows the photo of the activity's employee. The form must hold an activity with an employee.
   */
  public static ActionForward showPhoto(ActionMapping mapping,
                                        ActionForm form,
                                        HttpServletRequest request,
                                        HttpServletResponse response) 
                                     throws IOException, ServletException {

    logger.debug("entering...");
    
    EmploymentActivityVB vb = (EmploymentActivityVB)form;
    EmploymentActivity   ac = vb.getBean();
    Employee             em = ac.getEmployee();

    return EmployeePhotoAction.doShowPhoto(em, request, response);
  }
}
