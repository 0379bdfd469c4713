/*
 * Keeps the holiday beans held in memory by App in step with what the superclass operations store.
 * Each override runs the SuperDispatcher operation first, and only then reads the forward name it
 * returned and the errors it saved on the request, because that call sets both. A create adds the
 * form's bean, an update swaps it, and a delete or destroy removes it. create, createPartial,
 * delete and incinerate turn away requests with no remote user before touching anything,
 * forwarding to the session's 'home' forward, or to 'enter' when that is blank.
 */
package biz.raldanix.web.actions.hr;

import biz.raldanix.hr.Holiday;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.App;
import biz.raldanix.web.actions.SuperDispatcher;
import biz.raldanix.web.forms.hr.HolidayVB;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * This special action registers created holiday beans with App, follows the updated ones
 * and removes deleted or destroyed ones from it.
 */
public class HolidayAction extends SuperDispatcher {

  /** Logger */
  protected static Log logger = LogFactory.getLog(HolidayAction.class);

  /**
   * App keeps holiday beans in memory. It is updated only when the persistent operation succeeded,
   * judged by the forward name and the saved errors.
   */
  public ActionForward create(ActionMapping mapping,ActionForm form,
                              HttpServletRequest request, HttpServletResponse response) 
                                        throws IOException, ServletException 
  {
    String where = (String)request.getSession().getAttribute("home");
    if (ConvertUtils.isBlank(where)) 
      where = "enter";

    if (request.getRemoteUser() == null) {
      return mapping.findForward(where);
    }

    ActionForward forward = super.create(mapping,form,request,response);

    ActionMessages m = getErrors(request);
    boolean ok = true;
    if (m != null && !m.isEmpty()) {
      // Only errors filed under the 'statusMessages' key block the cache update; for example, a
      // create that returns 'enter' with errors under 'formError' alone still adds the bean.
      if (m.get("statusMessages") != null) {
        ok = false;
      }
    }
    // A successful full create is recognised by the 'enter' forward; any other forward leaves App
    // unchanged even when no error was saved.
    if ("enter".equals(forward.getName()) && ok) {
      HolidayVB vb = (HolidayVB)form;
      App.add(vb.getBean());
    }

    return forward;
  }

  public ActionForward createPartial(ActionMapping mapping,ActionForm form,
                                     HttpServletRequest request, HttpServletResponse response) 
                                        throws IOException, ServletException 
  {
    String where = (String)request.getSession().getAttribute("home");
    if (ConvertUtils.isBlank(where)) 
      where = "enter";

    if (request.getRemoteUser() == null) {
      return mapping.findForward(where);
    }

    ActionForward forward = super.createPartial(mapping,form,request,response);

    ActionMessages m = getErrors(request);
    boolean ok = true;
    // Here any saved error at all counts as failure.
    if (m != null && !m.isEmpty()) 
      ok = false;

    // A partial create stays on the form, so here success is the 'edit' forward, unlike in create.
    if ("edit".equals(forward.getName()) && ok) {
      HolidayVB vb = (HolidayVB)form;
      App.add(vb.getBean());
    }
   
    return forward;
  }

  // =========================================================================
  //  update: the holiday leaves App under its former date and comes back under its new one
  // =========================================================================
  public ActionForward update(ActionMapping mapping,ActionForm form,
                              HttpServletRequest request, HttpServletResponse response) 
                                        throws IOException, ServletException 
  {
    // The remote-user test is made in updated, after the superclass call, and there it only
    // decides whether App is touched.
    return updated(super.update(mapping,form,request,response), form, request);
  }

  public ActionForward updatePartial(ActionMapping mapping,ActionForm form,
                                     HttpServletRequest request, HttpServletResponse response) 
                                        throws IOException, ServletException 
  {
    return updated(super.updatePartial(mapping,form,request,response), form, request);
  }

  /** The entry is found by the holiday's key, as its date may have changed. */
  private ActionForward updated(ActionForward forward, ActionForm form, HttpServletRequest request)
  {
    ActionMessages m = getErrors(request);
    // Any saved error, under any key, keeps App as it was; the forward name is not consulted here.
    if (request.getRemoteUser() != null && (m == null || m.isEmpty())) {
      Holiday holiday = ((HolidayVB)form).getBean();
      // Matching on the key rather than the date means, for example, that a holiday with key 7
      // whose date was edited is still found and dropped, although the form no longer holds its
      // old date.
      App.HOLIDAY_MAP.values().removeIf(h -> h.getKey().equals(holiday.getKey()));
      App.add(holiday);
    }
    return forward;
  }

  // =========================================================================
  //  delete
  // =========================================================================
  public ActionForward delete(ActionMapping mapping,ActionForm form,
                              HttpServletRequest request, HttpServletResponse response) 
                                        throws IOException, ServletException 
  {
    String where = (String)request.getSession().getAttribute("home");
    if (ConvertUtils.isBlank(where)) 
      where = "enter";

    if (request.getRemoteUser() == null) {
      return mapping.findForward(where);
    }

    ActionForward forward = super.delete(mapping,form,request,response);

    ActionMessages m = getErrors(request);
    boolean ok = true;
    if (m != null && !m.isEmpty()) 
      ok = false;

    // Here success is any forward other than 'edit' together with no saved errors; a failed delete
    // is expected to return to the edit page.
    if (!"edit".equals(forward.getName()) && ok) {
      HolidayVB vb = (HolidayVB)form;
      App.remove(vb.getBean());
    }
   
    return forward;
  }

  // =========================================================================
  //  destroy
  // =========================================================================
  public ActionForward incinerate(ActionMapping mapping,ActionForm form,
                                  HttpServletRequest request, HttpServletResponse response) 
                                          throws IOException, ServletException 
  {
    String where = (String)request.getSession().getAttribute("home");
    if (ConvertUtils.isBlank(where)) 
      where = "enter";

    if (request.getRemoteUser() == null) {
      return mapping.findForward(where);
    }

    ActionForward forward = super.incinerate(mapping,form,request,response);

    ActionMessages m = getErrors(request);
    boolean ok = true;
    if (m != null && !m.isEmpty()) 
      ok = false;

    // Destroying follows the same rule as delete: the bean leaves App unless the superclass stayed
    // on 'edit' or saved an error.
    if (!"edit".equals(forward.getName()) && ok) {
      HolidayVB vb = (HolidayVB)form;
      App.remove(vb.getBean());
    }
    
    return forward;
  }
}
