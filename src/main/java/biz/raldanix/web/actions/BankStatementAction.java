package biz.raldanix.web.actions;

import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.forms.BankStatementVB;

import java.io.IOException;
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

/**
 * <p>Description: Action class for the BankStatement Edit operations</p>
 */

public class BankStatementAction extends SuperDispatcher {

  protected static Log logger = LogFactory.getLog(BankStatementAction.class);

  protected static String FWD_EDITOR = "statementEditor";

  /**
   * Page shown when a new statement is started or when phase-one input is rejected.
   */
  protected static String FWD_NEW_STATEMENT = "newStatement";

  
  @Override
  public ActionForward createEmpty(ActionMapping mapping, ActionForm form, 
                                   HttpServletRequest request, 
                                   HttpServletResponse response) throws 
      IOException, ServletException {
    // Requests with no remote user go back to the session's home forward, or to "enter" when none
    // is stored. This runs before any logging context is pushed.
    String forwardKey = (String) request.getSession().getAttribute("home");
    if (ConvertUtils.isBlank(forwardKey)) { // no home forward set, fall back to the entry page
      forwardKey = "enter";
    }
    if (request.getRemoteUser() == null)
      return mapping.findForward(forwardKey);

    // Tags later log lines with this method's name.
    LoggerUtils.push(request, "createEmpty");
    LoggerUtils.setupMDC(request, "createEmpty");

    ActionForward forward = null;
    // The superclass must return a non-null forward here, or getName() below throws.
    forward = super.createEmpty(mapping, form, request, 
                                response);
    // an "edit" result is redirected to the new statement page
    if (!forward.getName().equals("edit"))
      return forward;
    return mapping.findForward(FWD_NEW_STATEMENT);
  }


  /**
   * First step of statement entry. It checks the token and create permission, validates the
   * phase-one fields and fills the model, then shows the editor. Any validation or population
   * error returns the user to the new statement page with the messages.
   */
  public ActionForward showEditor(ActionMapping mapping, 
                                  ActionForm form, 
                                  HttpServletRequest request, 
                                  HttpServletResponse response)
                                  throws IOException, ServletException {
    String forwardKey = (String) request.getSession().getAttribute("home");
    if (ConvertUtils.isBlank(forwardKey)) { // no home forward set, fall back to the entry page
      forwardKey = "enter";
    }
    if (request.getRemoteUser() == null)
      return mapping.findForward(forwardKey);

    LoggerUtils.push(request, "showStatementEditor");
    LoggerUtils.setupMDC(request, "showStatementEditor");
    logger.debug(">entering");

    ActionForward forward = null;
    //  Check user security and actionForm contents
    forward = init(mapping, form, request, VALIDATE_TOKEN);
    if (forward == null)
      forward = securityCheck("create", mapping, request, form);

    if (forward == null) {
      BankStatementVB vform = (BankStatementVB) form;
      vform.getBean();
      ActionMessages errors = null;
      errors = vform.validatePhaseOne(mapping, request);
      boolean isBad = !errors.isEmpty();
      if (!isBad) {
        try {
          vform.populateModelPhaseOne();
          forward = mapping.findForward("edit");
        } catch (Exception exe) {
          errors = new ActionMessages();
          errors.add("formError", new ActionMessage(exe.getMessage()));
        }
      }

      if (errors != null && !errors.isEmpty()) { //  we have errors to show
        saveErrors(request, errors);
        forward = mapping.findForward(FWD_NEW_STATEMENT);
      }
      // A fresh token is saved whether the editor or the new statement page follows, so the next
      // submission from either page passes init.
      saveToken(request);
    }
    logger.debug(">end.");
    return forward;
  }


  /**
   * Handles a reload request by repopulating the display contents.
   */
  public ActionForward reload(ActionMapping mapping,
                              ActionForm form,
                              HttpServletRequest request,
                              HttpServletResponse response) throws
      IOException, ServletException {
    String forwardKey = (String) request.getSession().getAttribute("home");
    if (ConvertUtils.isBlank(forwardKey)) { // no home forward set, fall back to the entry page
      forwardKey = "enter";
    }
    if (request.getRemoteUser() == null)
      return mapping.findForward(forwardKey);

    LoggerUtils.push(request, "reload");
    LoggerUtils.setupMDC(request, "reload");
    logger.debug(">begin...");
    ActionForward forward = this.populateContents(mapping, form, request);
    logger.debug(">end");
    return forward;
  }


  /**
   * Same as reload and preview: all three delegate to populateContents and differ only in their
   * log tag.
   */
  public ActionForward updateContents(ActionMapping mapping,
                                      ActionForm form,
                                      HttpServletRequest request,
                                      HttpServletResponse response) throws
      IOException, ServletException {
    String forwardKey = (String) request.getSession().getAttribute("home");
    if (ConvertUtils.isBlank(forwardKey)) { // no home forward set, fall back to the entry page
      forwardKey = "enter";
    }
    if (request.getRemoteUser() == null)
      return mapping.findForward(forwardKey);

    LoggerUtils.push(request, "updateContents");
    LoggerUtils.setupMDC(request, "updateContents");
    logger.debug(">begin...");
    ActionForward forward = populateContents(mapping, form, request);
    logger.debug(">end");
    return forward;
  }


  public ActionForward preview(ActionMapping mapping,
                               ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response) throws
      IOException, ServletException {
    String forwardKey = (String) request.getSession().getAttribute("home");
    if (ConvertUtils.isBlank(forwardKey)) { // no home forward set, fall back to the entry page
      forwardKey = "enter";
    }
    if (request.getRemoteUser() == null)
      return mapping.findForward(forwardKey);

    LoggerUtils.push(request, "preview");
    LoggerUtils.setupMDC(request, "preview");
    logger.debug(">begin...");
    ActionForward forward = this.populateContents(mapping, form, request);
    logger.debug(">end");
    return forward;
  }


  /**
   * Method delete
   *
   * @param   mapping             an ActionMapping
   * @param   form                an ActionForm
   * @param   request             a  HttpServletRequest
   * @param   response            a  HttpServletResponse
   *
   * @return  an ActionForward
   *
   * @throws  IOException
   * @throws  ServletException
   *
   */
  @Override
  public ActionForward delete(ActionMapping mapping, 
                              ActionForm form, 
                              HttpServletRequest request, 
                              HttpServletResponse response)
                              throws IOException, ServletException {
    String forwardKey = (String) request.getSession().getAttribute("home");
    if (ConvertUtils.isBlank(forwardKey)) { // no home forward set, fall back to the entry page
      forwardKey = "enter";
    }
    if (request.getRemoteUser() == null)
      return mapping.findForward(forwardKey);

    LoggerUtils.push(request, "delete");
    LoggerUtils.setupMDC(request, "delete");
    logger.debug(">entering");

    // Checks only the token and the delete permission. When both pass, the result is null.
    ActionForward forward = init(mapping, form, request, VALIDATE_TOKEN);
    if (forward == null)
      forward = securityCheck("delete", mapping, request, form);

    logger.debug(">end");
    return forward;
  }  // end delete


  /**
   * Method incinerate
   *
   * @param   mapping             an ActionMapping
   * @param   form                an ActionForm
   * @param   request             a  HttpServletRequest
   * @param   response            a  HttpServletResponse
   *
   * @return  an ActionForward
   *
   * @throws  IOException
   * @throws  ServletException
   *
   */
  @Override
  public ActionForward incinerate(ActionMapping mapping, 
                                  ActionForm form, 
                                  HttpServletRequest request, 
                                  HttpServletResponse response)
                                  throws IOException, ServletException {
    String forwardKey = (String) request.getSession().getAttribute("home");
    if (ConvertUtils.isBlank(forwardKey)) { // no home forward set, fall back to the entry page
      forwardKey = "enter";
    }
    if (request.getRemoteUser() == null)
      return mapping.findForward(forwardKey);

    LoggerUtils.push(request, "incinerate");
    LoggerUtils.setupMDC(request, "incinerate");
    logger.debug(">entering");

    ActionForward forward = null;
    // Guarded by the same "delete" permission as delete. When both checks pass, the method returns
    // null.
    forward = init(mapping, form, request, VALIDATE_TOKEN);
    if (forward != null)
      return forward;
    forward = securityCheck("delete", mapping, request, form);
    if (forward != null)
      return forward;

    logger.debug(">end");
    return forward;
  }


  /**
   * Method callSaveTask
   *
   * @param bean
   * @param dao
   * @param request
   * @return an empty result map
   */
  private static Map callSaveTask(Databean bean, DAOProxy dao, HttpServletRequest request) {
    java.sql.Date creationDate = null;
    ActionMessages errors = new ActionMessages();

    LoggerUtils.push(request, "callSaveTask");
    LoggerUtils.setupMDC(request, "callSaveTask");

    logger.debug("entering...");
    Map results = new HashMap();

    HashMap m = new HashMap();

    logger.debug(">end");
    return m;
  }


  /**
   * Method callRemoveTask
   *
   * @param bean
   * @param dao
   * @param request
   * @return an empty set of messages
   */
  private static ActionMessages callRemoveTask(Databean bean, DAOProxy dao,
                                               HttpServletRequest request) {
    ActionMessages errors = new ActionMessages();

    LoggerUtils.push(request, "callRemoveTask");
    LoggerUtils.setupMDC(request, "callRemoveTask");

    logger.debug("removing new Payment object");
    logger.debug(">end");
    return errors;
  }


  /**
   * Internal use to populate and process display contents.
   *
   * @param mapping
   * @param form
   * @param request
   * @return
   * @throws IOException
   * @throws ServletException
   */
  private ActionForward populateContents(ActionMapping mapping,
                                         ActionForm form,
                                         HttpServletRequest request) throws
      IOException, ServletException {
    ActionForward forward = null;
    ActionMessages errors = null;

    //  Check user security and actionForm contents
    forward = init(mapping, form, request, VALIDATE_TOKEN);

    LoggerUtils.push(request, "callRemoveTask");
    LoggerUtils.setupMDC(request, "callRemoveTask");
    logger.debug("begin");

    if (forward == null)
      forward = securityCheck("create", mapping, request, form);
    if (forward == null) {
      BankStatementVB vform = (BankStatementVB) form;
      errors = vform.validate(mapping, request);
      if (errors != null && !errors.isEmpty()) {
        LoggerUtils.debugMessages(errors, logger);
      }
      else {
        try {
          vform.populateModel(request, null);
        } catch (Exception exe) {
          logger.error("populateContents(): Error encountered while populating the bankstatement bean", 
                       exe);
          // Unlike showEditor, the failure is logged with its stack trace before being turned into
          // a form error.
          errors = new ActionMessages();
          errors.add("formError", new ActionMessage(exe.getMessage()));
        }
      }
      if (errors != null && !errors.isEmpty()) //  we have errors to show
        saveErrors(request, errors);
      // Reached only after both checks pass, and it replaces the null forward whether or not
      // errors were found.
      forward = mapping.findForward("edit");
      // A new token is saved for the next submission from the editor.
      saveToken(request);
    }
    logger.debug(">end");
    return forward;
  }


}
