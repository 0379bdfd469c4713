package biz.raldanix.web.actions;

import biz.raldanix.account.TimePeriod;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.forms.TimePeriodVB;
import biz.raldanix.web.forms.Viewbean;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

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

public class TimePeriodAction extends SuperDispatcher  {

  // --------------------------------------------------------- Class Variables

  protected static Log logger = LogFactory.getLog(TimePeriodAction.class);

  // --------------------------------------------------------- Public Methods

  
  /**
   * Create a partial fiscal period.
   * 
   */
  public ActionForward createPartialFiscalPeriod(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // on authorization failure: switch to authorization screen
    String startPage = (String) request.getSession().getAttribute("home");
    if (ConvertUtils.isBlank(startPage)) {
      startPage = "enter";
    }
    String authenticatedUser = request.getRemoteUser();
    if (authenticatedUser == null) {
      return (mapping.findForward(startPage));
    }

    LoggerUtils.push(request, "createPartialFiscalPeriod");
    LoggerUtils.setupMDC(request, "createPartialFiscalPeriod");

    Viewbean vb = (Viewbean) form;

    Tracer.request(logger, "create fiscal period", vb.getBeanClass());
    // set the tracer activity for struts stop
    request.setAttribute("TRACER_ACTIVITY", "create");

    // create a partial:
    super.createPartial(mapping, form, request, response);

    return (mapping.findForward("editFiscalPeriod"));

  } // end: createPartialFiscalPeriod

  /**
   * Update a partial fiscal period.
   * 
   */
  public ActionForward updatePartialFiscalPeriod(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // on authorization failure: switch to authorization screen
    String startPage = (String) request.getSession().getAttribute("home");
    if (ConvertUtils.isBlank(startPage)) {
      startPage = "enter";
    }
    String authenticatedUser = request.getRemoteUser();
    if (authenticatedUser == null) {
      return (mapping.findForward(startPage));
    }

    LoggerUtils.push(request, "updatePartialFiscalPeriod");
    LoggerUtils.setupMDC(request, "updatePartialFiscalPeriod");

    Viewbean vb = (Viewbean) form;

    Tracer.request(logger, "update fiscal period", vb.getDatabean(), vb.getBeanDescription());
    // set the tracer activity for struts stop
    request.setAttribute("TRACER_ACTIVITY", "update");

    // update the partial:
    super.updatePartial(mapping, form, request, response);

    return (mapping.findForward("editFiscalPeriod"));

  } // end: updatePartialFiscalPeriod

  /**
   * Edit the specified fiscal period.
   * 
   */
  public ActionForward editFiscalPeriod(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // on authorization failure: switch to authorization screen
    String startPage = (String) request.getSession().getAttribute("home");
    if (ConvertUtils.isBlank(startPage)) {
      startPage = "enter";
    }
    String authenticatedUser = request.getRemoteUser();
    if (authenticatedUser == null) {
      return (mapping.findForward(startPage));
    }

    LoggerUtils.push(request, "editFiscalPeriod");
    LoggerUtils.setupMDC(request, "editFiscalPeriod");

    Viewbean vb = (Viewbean) form;

    Tracer.request(logger, "edit fiscal period", vb.getDatabean(), vb.getBeanDescription());

    // execute common method:
    ActionForward forward = super.edit(mapping, form, request, response);

    if ("edit".equals(forward.getName())) {
      forward = mapping.findForward("editFiscalPeriod");
    }
    return (forward);

  } // end: editFiscalPeriod

  /**
   * Read the time periods for a selected fiscal period.
   * 
   */
  public ActionForward readSelected(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // on authorization failure: switch to authorization screen
    String startPage = (String) request.getSession().getAttribute("home");
    if (ConvertUtils.isBlank(startPage)) {
      startPage = "enter";
    }
    String authenticatedUser = request.getRemoteUser();
    if (authenticatedUser == null) {
      return (mapping.findForward(startPage));
    }

    LoggerUtils.push(request, "readSelected");
    LoggerUtils.setupMDC(request, "readSelected");

    // get the fiscal period key to choose time periods with:
    Long fiscalPeriodKey = null;
    try {
      fiscalPeriodKey = Long.valueOf(request.getParameter("key"));
    } catch (NumberFormatException nfe) {
      logger.error("edit(): Exception encountered", nfe); // IGNORE: leave as null
    }

    Viewbean vb = (Viewbean) form;

    Tracer.request(logger, "browse periods", vb.getBeanClass(), fiscalPeriodKey, new Object[] {});

    ActionForward actionForward = null;

    if (fiscalPeriodKey != null) {
      logger.debug(">building where params");
      Map updatedSelectWhereParams = new HashMap();

      // build the WHERE clause parameters for the fiscal period filter:
      String whereClause = "WHERE BEAN.active=true AND BEAN.deleted=false";

      whereClause = whereClause.concat(" AND BEAN.fiscalPeriod.key='")
                               .concat(fiscalPeriodKey.toString()).concat("'");

      // remember the former 'selectWhereParams' for restoration:
      Map oldSelectWhereParams = vb.getSelectWhereParams();
      // build the map:
      updatedSelectWhereParams.put("where", whereClause);
      // update the viewbean:
      vb.setSelectWhereParams(updatedSelectWhereParams);

      // perform select:
      request.setAttribute("TRACER_ACTIVITY", "browse");
      actionForward = super.read(mapping, form, request, response);
      // restore the viewbean to its former glory:
      vb.setSelectWhereParams(oldSelectWhereParams);

    } else {
      logger.debug(">fiscal period key NULL"); // switch to fiscal period selection screen
      actionForward = mapping.findForward("browseFiscalPeriods");
    }

    return (actionForward);
  } // end: readSelected

  /**
   * Display fiscal period selector.
   * 
   */
  public ActionForward readFiscalPeriods(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
       throws IOException, ServletException {
    // no authorization check here
    LoggerUtils.push(request, "readFiscalPeriods");
    LoggerUtils.setupMDC(request, "readFiscalPeriods");
    // supply a filter parameter to limit search:
    Viewbean vb = (Viewbean) form;
    Tracer.request(logger, "browse fiscal periods", vb.getBeanClass());
    Map updatedSelectWhereParams = new HashMap();
    // build the WHERE clause parameters for the statuses filter:
    String whereClause = "WHERE BEAN.active=true AND BEAN.deleted=false";
    whereClause = whereClause.concat(" AND BEAN.frequency.value='").concat(
      "annually").concat("'");
    // remember the former 'selectWhereParams' for restoration:
    Map oldSelectWhereParams = vb.getSelectWhereParams();
    // build the map:
    updatedSelectWhereParams.put("where", whereClause);
    // update the viewbean:
    vb.setSelectWhereParams(updatedSelectWhereParams);
    // perform select:
    request.setAttribute("TRACER_ACTIVITY", "browse");
    super.read(mapping, form, request, response);
    // restore the viewbean to its former glory:
    vb.setSelectWhereParams(oldSelectWhereParams);

    return (mapping.findForward("displayFiscalPeriods"));
  } // end: readFiscalPeriods

  /**
   * Create an empty time period.
   * 
   */
  public ActionForward createEmptyFiscalPeriod(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // on authorization failure: switch to authorization screen
    String startPage = (String) request.getSession().getAttribute("home");
    if (ConvertUtils.isBlank(startPage)) {
      startPage = "enter";
    }
    String authenticatedUser = request.getRemoteUser();
    if (authenticatedUser == null) {
      return (mapping.findForward(startPage));
    }

    LoggerUtils.push(request, "createEmptyFiscalPeriod");
    LoggerUtils.setupMDC(request, "createEmptyFiscalPeriod");

    Viewbean vb = (Viewbean) form;

    Tracer.request(logger, "create empty fiscal period", vb.getBeanClass());
    // set the tracer activity for struts stop
    request.setAttribute("TRACER_ACTIVITY", "start");

    // create an empty time period:
    super.createEmpty(mapping, form, request, response);

    return (mapping.findForward("editFiscalPeriod"));
  } // end: createEmptyFiscalPeriod

  /**
   * Activate the previously selected time period.
   * 
   */
  @SuppressWarnings("unchecked")
  public ActionForward activate(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // on authorization failure: switch to authorization screen
    String startPage = (String) request.getSession().getAttribute("home");
    if (ConvertUtils.isBlank(startPage)) {
      startPage = "enter";
    }
    String authenticatedUser = request.getRemoteUser();
    if (authenticatedUser == null) {
      return (mapping.findForward(startPage));
    }

    LoggerUtils.push(request, "activate");
    LoggerUtils.setupMDC(request, "activate");

    Viewbean vb = (Viewbean) form;

    Tracer.request(logger, "activate", vb.getDatabean(), vb.getBeanDescription());

    // check authorization:
    ActionForward authFailure = 
      this.securityCheck("activate", mapping, request, form);
    if (authFailure != null) {
      return (authFailure);
    }

    TimePeriod timePeriodBean = (TimePeriod) vb.getDatabean();
    ActionMessages errors = new ActionMessages();

    // was period previously closed?
    if (timePeriodBean.isClosed()) {
      errors.add("statusMessages", new ActionMessage("error.timePeriod.closed"));
    }
    if (!errors.isEmpty()) {
      logger.debug(">>> errors PRESENT");
      // remember any Struts errors
      saveErrors(request, errors);
      saveToken(request);
      Tracer.error(logger);
      return (mapping.findForward("edit"));
    }

    // update period: 
    timePeriodBean.setActivated(true);
    timePeriodBean.setActivatedBy(request.getRemoteUser());
    timePeriodBean.setActivatedDate(Calendar.getInstance().getTime());
    // do a partial update:
    request.setAttribute("TRACER_ACTIVITY", "update");
    ActionForward forward = updatePartial(mapping, form, request, response);
    LoggerUtils.push(request, "activate");

    // populate the view bean:
    try {
      vb.populateView(vb.getDatabean(), request);
    } catch (Exception ex) {
      logger.error("Errors found in populate view:", ex);
      Utils.toActionMessages(ex, errors);
      saveErrors(request, errors);
    }

    // save a transaction token
    saveToken(request);

    // return standard forward back to client
    if (timePeriodBean.isFiscal() && "edit".equals(forward.getName())) {
      forward = mapping.findForward("editFiscalPeriod");
    }
    return (forward);
  } // end: activate

  /**
   * Deactivate the previously selected time period. Validation is suspended
   * during the update and the fiscal period key is set on the viewbean
   * for non-fiscal periods.
   * 
   */
  public ActionForward deactivate(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // on authorization failure: switch to authorization screen
    String startPage = (String) request.getSession().getAttribute("home");
    if (ConvertUtils.isBlank(startPage)) {
      startPage = "enter";
    }
    String authenticatedUser = request.getRemoteUser();
    if (authenticatedUser == null) {
      return (mapping.findForward(startPage));
    }

    LoggerUtils.push(request, "deactivate");
    LoggerUtils.setupMDC(request, "deactivate");

    TimePeriodVB vb = (TimePeriodVB) form;

    Tracer.request(logger, "deactivate", vb);

    // check authorization:
    ActionForward authFailure = this.securityCheck("activate", mapping, request, form);
    if (authFailure != null) {
      return (authFailure);
    }

    TimePeriod timePeriodBean = vb.getBean();
    ActionMessages errors = new ActionMessages();
    
    // was period previously closed?
    if (timePeriodBean.isClosed()) {
      errors.add("statusMessages", new ActionMessage("error.timePeriod.closed"));
    }
    if (!errors.isEmpty()) {
      logger.debug(">>> errors PRESENT");
      // remember any Struts errors
      saveErrors(request, errors);
      saveToken(request);
      Tracer.error(logger);
      return (mapping.findForward("edit"));
    }
    
    // update period: 
    timePeriodBean.setActivated(false);
    timePeriodBean.setActivatedBy(request.getRemoteUser());
    timePeriodBean.setActivatedDate(null);
    // suspend validation (and fiscal period) if necessary:
    vb.setValidationNeeded(false);
    if (!timePeriodBean.isFiscal()) {
      vb.setFiscalPeriodKey(timePeriodBean.getFiscalPeriod().getKey());
    }
    // do a partial update:
    logger.debug(">calling super.updatePartial");
    request.setAttribute("TRACER_ACTIVITY", "update");
    ActionForward forward = updatePartial(mapping, form, request, response);
    LoggerUtils.push(request, "deactivate");

    // restore validation (supposedly):
    try {
      vb.setValidationNeeded(true);
      vb.populateView(vb.getBean(), request);
    } catch (Exception ex) {
      logger.error("Errors found in populate view:", ex);
      Utils.toActionMessages(ex, errors);
    }

    // save a transaction token
    saveToken(request);

    // return standard forward back to client
    if (timePeriodBean.isFiscal() && "edit".equals(forward.getName())) {
      forward = mapping.findForward("editFiscalPeriod");
    }
    return (forward);
  } // end: deactivate

  /**
   * Toggle the 'partially-deactivated' flag of the previously selected 
   * time period. 
   * 
   */
  public ActionForward togglePartialDeactivation(ActionMapping mapping, 
      ActionForm form, HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // on authorization failure: switch to authorization screen
    String startPage = (String) request.getSession().getAttribute("home");
    if (ConvertUtils.isBlank(startPage)) {
      startPage = "enter";
    }
    String authenticatedUser = request.getRemoteUser();
    if (authenticatedUser == null) {
      return (mapping.findForward(startPage));
    }

    LoggerUtils.push(request, "togglePartialDeactivation");
    LoggerUtils.setupMDC(request, "togglePartialDeactivation");

    TimePeriodVB vb = (TimePeriodVB) form;

    Tracer.request(logger, "toggle partial deactivation", vb);

    // check authorization:
    ActionForward authFailure = this.securityCheck("activate", mapping, request, form);
    if (authFailure != null) {
      return (authFailure);
    }

    TimePeriod timePeriod = (TimePeriod) vb.getDatabean();
    ActionMessages errors = new ActionMessages();
    
    // was period previously closed?
    if (timePeriod.isClosed()) {
      errors.add("statusMessages", new ActionMessage("error.timePeriod.closed"));
    }
    // if the timePeriod is not activated then this is a stupid operation:
    if (!timePeriod.isActivated()) {
      errors.add("statusMessages", new ActionMessage("error.timePeriod.notActivated"));
    }
    if (!errors.isEmpty()) {
      logger.debug(">>> errors PRESENT");
      // remember any Struts errors
      saveErrors(request, errors);
      saveToken(request);
      Tracer.error(logger);
      return (mapping.findForward("edit"));
    }
    // update period: 
    if (timePeriod.isPartiallyDeactivated()) {
      timePeriod.setPartiallyDeactivated(false);
    } else {
      timePeriod.setPartiallyDeactivated(true);
    }
    timePeriod.stampBean(request.getRemoteUser()); // remember last updater

    // suspend validation (and fiscal period) [temporarily]:
    vb.setValidationNeeded(false);
    vb.setFiscalPeriodKey(timePeriod.getFiscalPeriod().getKey());

    // do a partial update:
    request.setAttribute("TRACER_ACTIVITY", "update");
    ActionForward forward = updatePartial(mapping, form, request, response);
    // restore validation (supposedly):
    vb.setValidationNeeded(true);
    Tracer.response(logger, vb.getBeanDescription());

    // save a transaction token
    saveToken(request);

    // return standard forward back to client
    if (timePeriod.isFiscal() && "edit".equals(forward.getName())) {
      forward = mapping.findForward("editFiscalPeriod");
    }
    return (forward);
  } // end: togglePartialDeactivation

  /**
   * Close a previously selected and activated time period.
   * 
   */
  public ActionForward close(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // on authorization failure: switch to authorization screen
    String startPage = (String) request.getSession().getAttribute("home");
    if (ConvertUtils.isBlank(startPage)) {
      startPage = "enter";
    }
    String authenticatedUser = request.getRemoteUser();
    if (authenticatedUser == null) {
      return (mapping.findForward(startPage));
    }

    LoggerUtils.push(request, "close");
    LoggerUtils.setupMDC(request, "close");

    TimePeriodVB vb = (TimePeriodVB) form;

    Tracer.request(logger, "close", vb);

    // check authorization:
    ActionForward authFailure = 
      this.securityCheck("close", mapping, request, form);
    if (authFailure != null) {
      return (authFailure);
    }

    TimePeriod bean = (TimePeriod) vb.getDatabean();
    ActionMessages errors = new ActionMessages();

    // periods should be activated in order to be closed:
    if (!bean.isActivated()) {
      errors.add("formError", new ActionMessage("error.timePeriod.notActivated"));
    } else { // check for payments:
      DAOProxy proxy = vb.getDAO();
      proxy.setJbClass(vb.getBeanClass());
      Collection payments = proxy.getObjects("period_unconfirmed_payments_exist_query",
                                             new Object[] { bean.getKey() },
                                             new String[] { "long" });
      // unconfirmed payments block closing:
      if (payments != null && !payments.isEmpty()) {
        errors.add("formError", 
                   new ActionMessage("error.timePeriod.payments.notPrinted", 
                                     Integer.valueOf(payments.size())));
      }
    }

    // if errors were found then disallow:
    ActionForward standardForward = null;
    if (!errors.isEmpty()) {
      logger.debug(">>> errors PRESENT");
      // save errors:
      this.saveErrors(request, errors);
      standardForward = mapping.findForward("edit");
      Tracer.error(logger);
    } else { // close time period:
      bean.setClosed(true);
      bean.setClosedBy(request.getRemoteUser());
      bean.setClosedDate(Calendar.getInstance().getTime());
      vb.setDatabean(bean);
      // save the bean:
      logger.debug(">>> calling updatePartial");
      request.setAttribute("TRACER_ACTIVITY", "update");
      standardForward = this.updatePartial(mapping, form, request, response);
      Tracer.response(logger, vb.getBeanDescription());
    }
    
    // return to fiscal period:
    if (bean.isFiscal() && "edit".equals(standardForward.getName())) {
      standardForward = mapping.findForward("editFiscalPeriod");
    }
    
    // save a transaction token
    this.saveToken(request);

    // return standard forward back to client
    logger.debug(">Forwarding to 'success' page");
    return (standardForward);
  } // end: close

  /**
   * Reopen (remove the 'closed' flag) a previously selected time period.
   * 
   */
  public ActionForward reopen(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // on authorization failure: switch to authorization screen
    String startPage = (String) request.getSession().getAttribute("home");
    if (ConvertUtils.isBlank(startPage)) {
      startPage = "enter";
    }
    String authenticatedUser = request.getRemoteUser();
    if (authenticatedUser == null) {
      return (mapping.findForward(startPage));
    }

    LoggerUtils.push(request, "reopen");
    LoggerUtils.setupMDC(request, "reopen");

    TimePeriodVB vb = (TimePeriodVB) form;

    Tracer.request(logger, "reopen", vb);

    // check authorization:
    ActionForward authFailure = this.securityCheck("reopen", mapping, request, form);
    if (authFailure != null) {
      return (authFailure);
    }

    TimePeriod timePeriod = (TimePeriod) vb.getDatabean();
    vb.setReOpen(true); // bypass certain validations...
    // reopen time period: 
    timePeriod.setClosedFlag(false);
    timePeriod.setClosedBy(request.getRemoteUser());
    timePeriod.setClosedDate(null);
    vb.setDatabean(timePeriod);
    // do-it:
    ActionForward forward = this.save(mapping, form, request, response);
    vb.setReOpen(false);

    // return standard forward back to client
    logger.debug(">Forwarding to 'success' page");
    // save a transaction token
    this.saveToken(request);
    // remember the response:
    Tracer.response(logger, vb.getBeanDescription());

    // keep the thing on fiscal period screen:
    if (timePeriod.isFiscal() && "edit".equals(forward.getName())) {
      forward = mapping.findForward("editFiscalPeriod");
    }
    return (forward);
  } // end: reopen

  /**
   * Delete a previously selected time period.
   * 
   */
  @Override
  public ActionForward delete(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // on authorization failure: switch to authorization screen
    String startPage = (String) request.getSession().getAttribute("home");
    if (ConvertUtils.isBlank(startPage)) {
      startPage = "enter";
    }
    String authenticatedUser = request.getRemoteUser();
    if (authenticatedUser == null) {
      return (mapping.findForward(startPage));
    }

    LoggerUtils.push(request, "delete");
    LoggerUtils.setupMDC(request, "delete");

    TimePeriodVB vb = (TimePeriodVB) form;

    Tracer.request(logger, "delete", vb);

    TimePeriod timePeriod = (TimePeriod) vb.getDatabean();
    ActionMessages errors = new ActionMessages();
    
    // was period previously closed?
    if (timePeriod.isClosed()) {
      errors.add("statusMessages", new ActionMessage("error.timePeriod.closed"));
    }
    if (!errors.isEmpty()) {
      logger.debug(">>> errors PRESENT");
      // remember any Struts errors
      saveErrors(request, errors);
      saveToken(request);
      Tracer.error(logger);
      return (mapping.findForward("edit"));
    } else {
      request.setAttribute("TRACER_ACTIVITY", "delete");
      // call super.delete:
      ActionForward standardForward = super.delete(mapping, form, request, response);
      if (timePeriod.isFiscal() && "edit".equals(standardForward.getName())) {
        standardForward = mapping.findForward("editFiscalPeriod");
      }
      return (standardForward);
    }
  } // end: delete

  /**
   * Incinerate a previously selected time period.
   * 
   */
  @Override
  public ActionForward incinerate(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // on authorization failure: switch to authorization screen
    String startPage = (String) request.getSession().getAttribute("home");
    if (ConvertUtils.isBlank(startPage)) {
      startPage = "enter";
    }
    String authenticatedUser = request.getRemoteUser();
    if (authenticatedUser == null) {
      return (mapping.findForward(startPage));
    }

    LoggerUtils.push(request, "incinerate");
    LoggerUtils.setupMDC(request, "incinerate");

    TimePeriodVB vb = (TimePeriodVB) form;

    Tracer.request(logger, "incinerate", vb);

    TimePeriod timePeriod = (TimePeriod) vb.getDatabean();
    ActionMessages errors = new ActionMessages();
    
    // was period previously closed?
    if (timePeriod.isClosed()) {
      errors.add("statusMessages", new ActionMessage("error.timePeriod.closed"));
    }
    if (!errors.isEmpty()) {
      logger.debug(">>> errors PRESENT)");
      // remember any Struts errors
      saveErrors(request, errors);
      saveToken(request);
      Tracer.error(logger);
      return (mapping.findForward("edit"));
    } else {
      request.setAttribute("TRACER_ACTIVITY", "incinerate");
      // call super.incinerate:
      ActionForward standardForward =  super.incinerate(mapping, form, request, response);
      if (timePeriod.isFiscal() && "edit".equals(standardForward.getName())) {
        standardForward = mapping.findForward("editFiscalPeriod");
      }
      return (standardForward);
    }
  } // end: incinerate

} // end: class TimePeriodAction
