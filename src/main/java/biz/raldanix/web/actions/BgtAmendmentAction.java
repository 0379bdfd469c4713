/*
 * Struts dispatch action that drives a budget amendment through its screens and states. It covers
 * creation, the start page, worksheet selection and editing, then seal, unseal, activate,
 * deactivate and undo activation, plus delete and incinerate guarded by the amendment's approval
 * and activation status. Each method repeats one prologue: it reads the session's "home" forward,
 * sends requests with no remote user there, and sets up logging context. It then runs the
 * inherited security check, does its work, and collects failures as ActionMessages. The named
 * forward it returns is "start", "selectWorksheets" or "edit", or the result of updatePartial or
 * the superclass delete or incinerate.
 */
package biz.raldanix.web.actions;

import biz.raldanix.budget.Amendment;
import biz.raldanix.budget.BudgetActivatedException;
import biz.raldanix.budget.BudgetDeactivatedException;
import biz.raldanix.budget.BudgetExpensesBegunException;
import biz.raldanix.budget.BudgetNotActivatedException;
import biz.raldanix.budget.BudgetNotApprovedException;
import biz.raldanix.budget.BudgetNotSealedException;
import biz.raldanix.budget.BudgetPeriodActivatedException;
import biz.raldanix.budget.BudgetSealedException;
import biz.raldanix.budget.BudgetWorksheetsNotSealedException;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManUserMissingException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.forms.BgtAmendmentVB;
import biz.raldanix.web.forms.Viewbean;

import java.io.IOException;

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
 * This class dispatches updates to the server.
 *
 */

public class BgtAmendmentAction extends SuperDispatcher
{
  /**
   * Shared by every instance and every dispatch method, and passed to the Tracer calls so request,
   * response and error traces share one log category.
   */
  protected static Log logger = 
    LogFactory.getLog( BgtAmendmentAction.class );

////////////////////////////////////////////////////////////
//    Struts dispatchable methods.
////////////////////////////////////////////////////////////

  /**
   * Called when an Amendment is first created.  Initializes
   * the ViewBean passed in.
   */
  @Override
  public ActionForward createEmpty( ActionMapping mapping, 
    ActionForm form,
    HttpServletRequest request, HttpServletResponse response )
    throws IOException, ServletException
  {
    // setup: obtain the how I got here data
    HttpSession session = request.getSession();
    // The session's "home" value is a forward name used only to route unauthenticated requests;
    // when ConvertUtils.isBlank reports it blank, "enter" is used instead.
    String home = (String) session.getAttribute("home");
    if (ConvertUtils.isBlank( home )) home = "enter";

    // A null remote user means the servlet container has no authenticated user for this request,
    // so the method returns before any logging setup, checks or token handling.
    if (request.getRemoteUser() == null) return mapping.findForward(home);
    
    // initialization:
    LoggerUtils.push(request, "createEmpty");
    // Tags the logging context with the dispatch method name; each dispatch method does the same
    // with its own name.
    LoggerUtils.setupMDC( request, "createEmpty" );

    // Cast only to the general Viewbean type, because this step needs nothing beyond initialize
    // and getBeanClass.
    Viewbean vb = (Viewbean) form;

    // The trace records the bean class because the bean has not been initialized yet.
    Tracer.request(logger, "start", vb.getBeanClass());

    // A non-null forward from init ends the request with that forward; the flag passed here is
    // NOT_VALIDATE_TOKEN.
    ActionForward success = init(mapping, form, request, NOT_VALIDATE_TOKEN);
    if (success != null) return success;

    // Same pattern as init: a non-null forward from securityCheck for the "create" permission is
    // returned as is.
    if ( (success = securityCheck("create", mapping, request, form)) != null)
      return success;

    // Starts empty, so only the catch below can make the finally block take the error branch.
    ActionMessages errors = new ActionMessages();
    try
    {
      // Any exception from initialize is reduced to the generic "error.isman.performTask" message
      // under "errorMessages", and the exception itself is only logged.
      vb.initialize();
    }
    catch ( Exception x ) {
      logger.error( ">Exception", x );
      errors.add( "errorMessages", 
        new ActionMessage("error.isman.performTask") );
    }
    finally {
      // The forward is picked in finally after the catch has run, so a failed initialize goes to
      // "enter" and a clean one goes to "start".
      if (! errors.isEmpty()) {
        // saveMessages is used here, where the later steps call saveErrors.
        saveMessages( request, errors );
        Tracer.error(logger);
        success = mapping.findForward("enter");
      }
      else {
        Tracer.response(logger);
        success = mapping.findForward("start");
      }
    }

    // debug:
    logger.debug( ">Forwarding to 'success' page" );

    // Reached on both the "enter" and "start" branches, so a token is always saved once the checks
    // above have passed.
    saveToken( request );
    return success;
  }

  /**
   * Validates the start page and populates the Viewbean
   * with the worksheets that can be selected for the
   * amendment.
   */
  public ActionForward showWorksheets(ActionMapping mapping, 
    ActionForm form,
    HttpServletRequest request,
    HttpServletResponse response)
    throws Exception, ServletException
  {
    // setup: obtain the how I got here data
    HttpSession session = request.getSession();
    String home = (String) session.getAttribute("home");
    if (ConvertUtils.isBlank( home )) home = "enter";

    if (request.getRemoteUser() == null) return mapping.findForward(home);
    
    // initialization:
    LoggerUtils.push(request, "showWorksheets");
    LoggerUtils.setupMDC( request, "showWorksheets" );

    // initialization:
    BgtAmendmentVB vb = (BgtAmendmentVB) form;
    // Stays null unless the populateView catch assigns a forward; the null test further down
    // relies on this to detect that failure.
    ActionForward success = null;

    // Unlike createEmpty, the whole viewbean is traced.
    Tracer.request(logger, "show worksheets", vb);

    if ( (success = init(mapping, form, request, NOT_VALIDATE_TOKEN)) != null)
      return success;

    // Worksheet selection is checked against the same "create" permission as createEmpty.
    if ( (success = securityCheck("create", mapping, request, form)) != null)
      return success;

    // validation:
    ActionMessages errors = new ActionMessages();
    logger.debug(">validating action form bean");
    // The empty ActionMessages created above is replaced by the set validateStart returns.
    errors = vb.validateStart(mapping, request);

    // On failure the individual messages are logged first. Then a summary "error.exists.message"
    // entry is added so the page gets a general notice along with the field errors, and the user
    // goes back to "start".
    if (! errors.isEmpty()) {
      logger.debug(">>>!errors.empty()");
      LoggerUtils.debugMessages(errors, logger);
      errors.add("error.exists.message", 
        new ActionMessage("error.exists.message") );
      saveErrors( request, errors );
      success = mapping.findForward("start");
    }
    else {
      // populate
      vb.populateStart();

      try {
        // Runs only after populateStart has copied the start-page values. A thrown exception is
        // turned into messages in errors, which also sends the trace below to its error branch.
        vb.populateView( vb.getDatabean(), request );
      }
      catch ( Exception x ) {
        logger.debug(">>>error calling populateView", x );
        Utils.toActionMessages( x, errors );
        saveErrors( request, errors );
        success = mapping.findForward("start");
      }

      // Still null here only when populateView did not throw, so the user moves on to worksheet
      // selection.
      if (success == null)
        success = mapping.findForward("selectWorksheets");
    }

    // debug:
    if (errors.isEmpty()) {
       // Traced with the bean description only when no messages were collected by validation or
       // population.
       Tracer.response(logger, vb.getBeanDescription());
    }
    else {
       Tracer.error(logger);
    }

    // Also runs after a validation failure, so the redisplayed page gets a fresh token.
    saveToken( request );
    return success;
  }

  /**
   * Validates the selected worksheets and populates the
   * Viewbean for editing the amendment.
   */
  public ActionForward startAmendment(ActionMapping mapping, 
    ActionForm form,
    HttpServletRequest request,
    HttpServletResponse response)
    throws Exception, ServletException
  {
    // setup: obtain the how I got here data
    HttpSession session = request.getSession();
    String home = (String) session.getAttribute("home");
    if (ConvertUtils.isBlank( home )) home = "enter";

    if (request.getRemoteUser() == null) return mapping.findForward(home);
    
    // initialization:
    LoggerUtils.push(request, "startAmendment");
    LoggerUtils.setupMDC( request, "startAmendment" );

    // initialization:
    BgtAmendmentVB vb = (BgtAmendmentVB) form;
    // Null until a failure branch assigns a forward; population failures are detected by the null
    // test below.
    ActionForward success = null;

    Tracer.request(logger, "start amendment", vb);

    if ( (success = init(mapping, form, request, NOT_VALIDATE_TOKEN)) != null)
      return success;

    if ( (success = securityCheck("create", mapping, request, form)) != null)
      return success;

    // validation:
    ActionMessages errors = vb.validateWorksheetEntry(mapping, request);

    // Worksheet errors send the user back to "selectWorksheets", not to the start page as
    // showWorksheets does.
    if (! errors.isEmpty()) {
      logger.debug(">>>!errors.empty()");
      LoggerUtils.debugMessages(errors, logger);
      errors.add("error.exists.message", 
        new ActionMessage("error.exists.message") );
      saveErrors( request, errors );
      success = mapping.findForward("selectWorksheets");
    }
    else {
      // populate
      vb.populateWorksheetEntry();
      try {
        // Runs after populateWorksheetEntry. An exception here becomes messages and keeps the user
        // on worksheet selection instead of moving on to "edit".
        vb.populateView( vb.getDatabean(), request );
      }
      catch ( Exception x ) {
        logger.debug(">>>error calling populateView", x );
        Utils.toActionMessages( x, errors );
        saveErrors( request, errors );
        success = mapping.findForward("selectWorksheets");
      }

      // Reached with null only when validation passed and populateView did not throw.
      if (success == null)
        success = mapping.findForward("edit");
    }

    // debug:
    if (errors.isEmpty()) {
       Tracer.response(logger);
    }
    else {
       Tracer.error(logger);
    }

    logger.debug( ">Forwarding to 'success' page" );

    // Saved on every path that gets past the checks, including a return to "selectWorksheets".
    saveToken( request );
    return success;
  }

  /**
   * Seal an amendment.
   */
  public ActionForward seal( ActionMapping mapping, 
    ActionForm form,
    HttpServletRequest request, HttpServletResponse response )
    throws IOException, ServletException
  {
    // setup: obtain the how I got here data
    HttpSession session = request.getSession();
    String home = (String) session.getAttribute("home");
    if (ConvertUtils.isBlank( home )) home = "enter";

    if (request.getRemoteUser() == null) return mapping.findForward(home);
    
    // initialization:
    LoggerUtils.push(request, "seal");
    LoggerUtils.setupMDC( request, "seal" );

    // initialization:
    BgtAmendmentVB vb = (BgtAmendmentVB) form;
    ActionForward success = null;
    // Taken from the form's bean below. On success the same object, sealed, becomes the databean
    // passed on to updatePartial.
    Amendment model = null;

    Tracer.request(logger, "seal", vb);

    // Unlike createEmpty and the worksheet steps, the amendment state changes below call
    // securityCheck without calling init.
    if ( (success = securityCheck("seal", mapping, request, form)) != null)
      return success;

    // variables:
    model = vb.getBean();
    // Form validation runs first. populateModel receives the same errors object and can add to it,
    // which is why seal is guarded by a second emptiness check.
    ActionMessages errors = vb.validate( mapping, request );
    try {
      // populate the model
      if (errors.isEmpty()) vb.populateModel( request, errors );

      // Runs only if neither validation nor populateModel reported anything; the remote user name
      // is passed to seal.
      if (errors.isEmpty()) model.seal( request.getRemoteUser() );
    }
    catch ( IsManUserMissingException x ) {
      // For these expected exceptions the exception message itself is used as the ActionMessage
      // resource key under "formError".
      logger.debug( "Errors found: IsManUserMissingException" );
      errors.add( "formError", new ActionMessage( x.getMessage() ) );
    }
    catch ( BudgetSealedException x ) {
      logger.debug( "Errors found: BudgetSealedException" );
      errors.add( "formError", new ActionMessage( x.getMessage() ) );
    }
    catch ( BudgetWorksheetsNotSealedException x ) {
      logger.debug( "Errors found: BudgetWorksheetsNotSealedException" );
      errors.add( "formError", new ActionMessage( x.getMessage() ) );
    }
    catch ( Exception x ) {
      // Any other failure is converted by Utils.toActionMessages, not keyed by its message.
      logger.debug( "Exception found", x );
      Utils.toActionMessages( x, errors );
    }

    // On success the sealed model is placed on the viewbean and "TRACER_ACTIVITY" is set to
    // "update" before updatePartial supplies the forward.
    if (errors.isEmpty()) {
      vb.setDatabean( model );
      request.setAttribute( "TRACER_ACTIVITY", "update" );
      success = updatePartial( mapping, form, request, response );
      Tracer.response(logger, vb.getBeanDescription());
      LoggerUtils.push( request, "seal" );
    }
    else {
      Tracer.error( logger );
      saveErrors( request, errors );
      // On failure the sealed model is not set on the viewbean and the edit page is shown again
      // with the errors.
      success = mapping.findForward("edit");
    }
  
    logger.debug( ">Forwarding to 'success' page" );

    saveToken(request);
    return success;
  }

  /**
   * Unseal an amendment.
   */
  public ActionForward unseal( ActionMapping mapping, 
    ActionForm form,
    HttpServletRequest request, HttpServletResponse response )
    throws IOException, ServletException
  {
    // setup: obtain the how I got here data
    HttpSession session = request.getSession();
    String home = (String) session.getAttribute("home");
    if (ConvertUtils.isBlank( home )) home = "enter";

    if (request.getRemoteUser() == null) return mapping.findForward(home);
    
    // initialization:
    LoggerUtils.push(request, "unseal");
    LoggerUtils.setupMDC( request, "unseal" );

    // initialization:
    BgtAmendmentVB vb = (BgtAmendmentVB) form;
    ActionForward success = null;
    Amendment model = null;

    Tracer.request(logger, "unseal", vb);

    if ( (success = securityCheck("unseal", mapping, request, form)) != null)
      return success;

    // variables:
    model = vb.getBean();
    // No form validation runs for unseal, so only exceptions from unseal can produce errors.
    ActionMessages errors = new ActionMessages();
    try {
      // unseal
      model.unseal(request.getRemoteUser());
    }
    catch ( IsManUserMissingException x ) {
      // Each expected state exception is reported under "formError", using its message as the
      // resource key.
      logger.debug( "Errors found: IsManUserMissingException" );
      errors.add( "formError", new ActionMessage( x.getMessage() ) );
    }
    catch ( BudgetActivatedException x ) {
      logger.debug( "Errors found: BudgetActivatedException" );
      errors.add( "formError", new ActionMessage( x.getMessage() ) );
    }
    catch ( BudgetNotSealedException x ) {
      logger.debug( "Errors found: BudgetNotSealedException" );
      errors.add( "formError", new ActionMessage( x.getMessage() ) );
    }
    catch ( BudgetDeactivatedException x ) {
      logger.debug( "Errors found: BudgetDeactivatedException" );
      errors.add( "formError", new ActionMessage( x.getMessage() ) );
    }
    catch ( Exception x ) {
      logger.debug( "Exception found", x );
      Utils.toActionMessages( x, errors );
    }

    if (errors.isEmpty()) {
      // Reversing is true only while updatePartial runs and is reset right after. setDatabean is
      // not called in this method.
      vb.setReversing( true );

      request.setAttribute( "TRACER_ACTIVITY", "update" );
      success = updatePartial( mapping, form, request, response );
      Tracer.response(logger, vb.getBeanDescription());
      LoggerUtils.push( request, "unseal" );
      vb.setReversing( false );
    }
    else {
      Tracer.error( logger );
      saveErrors( request, errors );
      // Any failure returns to the edit page with the collected messages.
      success = mapping.findForward("edit");
    }
  
    logger.debug( ">end" );

    saveToken(request);
    return success;
  }

  /**
   * Activate an amendment.  The amendment is fetched again before
   * it is activated.
   */
  public ActionForward activate( ActionMapping mapping, 
    ActionForm form,
    HttpServletRequest request, HttpServletResponse response )
    throws IOException, ServletException
  {
    // setup: obtain the how I got here data
    HttpSession session = request.getSession();
    String home = (String) session.getAttribute("home");
    if (ConvertUtils.isBlank( home )) home = "enter";

    if (request.getRemoteUser() == null) return mapping.findForward(home);
    
    // initialization:
    LoggerUtils.push(request, "activate");
    LoggerUtils.setupMDC( request, "activate" );

    // initialization:
    BgtAmendmentVB vb = (BgtAmendmentVB) form;
    // Null until securityCheck or one of the branches below assigns it.
    ActionForward success = null;

    Tracer.request(logger, "activate", vb);

    if ( (success = securityCheck("activate", mapping, request, form)) != null)
      return success;

    // Only the key of the form's bean is used. The amendment is fetched again through the DAO by that
    // key before the state change is applied.
    Amendment bgt = vb.getBean();

    // variables:
    ActionMessages errors = new ActionMessages();
    // Each catch ends with break GetErrors. Since nothing follows the try inside the labelled
    // block, this exits the same way as falling through.
    GetErrors: {
      try {
        DAOProxy dao = vb.getDAO();
        // The DAO is told the Amendment class before fetch is called with the key from the form's
        // bean and a null second argument.
        dao.setJbClass( Amendment.class );
        bgt = (Amendment) dao.fetch( bgt.getKey(), null );

        logger.debug( ">calling bgt.activate()" );
        bgt.activate(request.getRemoteUser());
        // The viewbean receives the fetched amendment only after activate has returned.
        vb.setDatabean( bgt );
      }
      catch ( IsManUserMissingException x ) {
        // The specific handlers are tried in order, ahead of the IsManException and Exception
        // handlers. Each specific one uses the exception message as the "formError" resource key.
        logger.debug( "Errors found: IsManUserMissingException" );
        errors.add( "formError", new ActionMessage( x.getMessage() ) );
        break GetErrors;
      }
      catch ( BudgetNotApprovedException x ) {
        logger.debug( "Errors found: BudgetNotApprovedException" );
        errors.add( "formError", new ActionMessage( x.getMessage() ) );
        break GetErrors;
      }
      catch ( BudgetActivatedException x ) {
        logger.debug( "Errors found: BudgetActivatedException" );
        errors.add( "formError", new ActionMessage( x.getMessage() ) );
        break GetErrors;
      }
      catch ( BudgetNotSealedException x ) {
        logger.debug( "Errors found: BudgetNotSealedException" );
        errors.add( "formError", new ActionMessage( x.getMessage() ) );
        break GetErrors;
      }
      catch ( IsManException x ) {
        logger.debug( "IsManException found", x );
        // Other IsManException cases, like all remaining exceptions, are converted by
        // Utils.toActionMessages.
        Utils.toActionMessages( x, errors );
        break GetErrors;
      }
      catch ( Exception x ) {
        logger.debug( "Exception found", x );
        Utils.toActionMessages( x, errors );
        break GetErrors;
      }
    }

    // Here the viewbean already holds the fetched and activated amendment, so updatePartial works
    // with that copy.
    if (errors.isEmpty()) {
      request.setAttribute( "TRACER_ACTIVITY", "update" );
      success = updatePartial( mapping, form, request, response );
      Tracer.response(logger, vb.getBeanDescription());
      LoggerUtils.push( request, "activate" );
    }
    else {
      // On failure the viewbean gets whichever amendment bgt holds. That is the fetched copy if the
      // fetch succeeded and activate threw, or the form's original bean if the fetch itself
      // failed.
      vb.setDatabean( bgt );
      // The edit page is shown again with the errors, whichever amendment was placed on the
      // viewbean.
      Tracer.error( logger );
      saveErrors( request, errors );
      success = mapping.findForward("edit");
    }

    // debug:
    logger.debug( ">Forwarding to 'success' page" );

    saveToken(request);
    return success;
  }

  /**
   * Deactivate an amendment.  The amendment is fetched again before
   * it is deactivated.
   */
  public ActionForward deactivate( ActionMapping mapping, 
    ActionForm form,
    HttpServletRequest request, HttpServletResponse response )
    throws IOException, ServletException
  {
    // setup: obtain the how I got here data
    HttpSession session = request.getSession();
    String home = (String) session.getAttribute("home");
    if (ConvertUtils.isBlank( home )) home = "enter";

    if (request.getRemoteUser() == null) return mapping.findForward(home);
    
    // initialization:
    LoggerUtils.push(request, "deactivate");
    LoggerUtils.setupMDC( request, "deactivate" );

    // initialization:
    BgtAmendmentVB vb = (BgtAmendmentVB) form;
    ActionForward success = null;

    Tracer.request(logger, "deactivate", vb);

    if ( (success = securityCheck("deactivate", mapping, request, form)) != null)
      return success;

    // Starts as the form's bean, but only its key is used; the fetch below replaces it.
    Amendment bgt = vb.getBean();

    // variables:
    ActionMessages errors = new ActionMessages();
    GetErrors: {
      try {
        // Same fetch-then-change sequence as activate: the DAO is typed to Amendment and reloads
        // by key before deactivate is called with the remote user.
        DAOProxy dao = vb.getDAO();
        dao.setJbClass( Amendment.class );
        bgt = (Amendment) dao.fetch( bgt.getKey(), null );

        logger.debug( ">calling bgt.deactivate()" );
        bgt.deactivate(request.getRemoteUser());
      }
      catch ( IsManUserMissingException x ) {
        // Only user-missing and not-activated are keyed by exception message; everything else goes
        // through Utils.toActionMessages.
        logger.debug( "Errors found: IsManUserMissingException" );
        errors.add( "formError", new ActionMessage( x.getMessage() ) );
        break GetErrors;
      }
      catch ( BudgetNotActivatedException x ) {
        logger.debug( "Errors found: BudgetNotActivatedException" );
        errors.add( "formError", new ActionMessage( x.getMessage() ) );
        break GetErrors;
      }
      catch ( Exception x ) {
        logger.debug( "Exception found", x );
        Utils.toActionMessages( x, errors );
        break GetErrors;
      }
    }

    if (errors.isEmpty()) {
      // The fetched, deactivated copy is placed on the viewbean only on success; on failure this
      // method leaves the viewbean's databean unchanged.
      vb.setDatabean( bgt );
      request.setAttribute( "TRACER_ACTIVITY", "update" );
      success = updatePartial( mapping, form, request, response );
      Tracer.response(logger, vb.getBeanDescription());
      LoggerUtils.push( request, "deactivate" );
    }
    else {
      Tracer.error( logger );
      saveErrors( request, errors );
      // Errors return the user to the edit page.
      success = mapping.findForward("edit");
    }

    // debug:
    logger.debug( ">Forwarding to 'success' page" );

    saveToken(request);
    return success;
  }

  /**
   * Undoes the activation of an amendment.
   */
  public ActionForward undoActivation( ActionMapping mapping, 
    ActionForm form,
    HttpServletRequest request, HttpServletResponse response )
    throws IOException, ServletException
  {
    // setup: obtain the how I got here data
    HttpSession session = request.getSession();
    String home = (String) session.getAttribute("home");
    if (ConvertUtils.isBlank( home )) home = "enter";

    if (request.getRemoteUser() == null) return mapping.findForward(home);
    
    // initialization:
    LoggerUtils.push(request, "undoActivation");
    LoggerUtils.setupMDC( request, "undoActivation" );

    // initialization:
    BgtAmendmentVB vb = (BgtAmendmentVB) form;
    ActionForward success = null;

    Tracer.request(logger, "undo activation", vb);

    if ( (success = securityCheck("undoActivation", mapping, request, form)) != null)
      return success;

    // Replaced by the freshly fetched copy inside the block below when the fetch succeeds.
    Amendment bgt = vb.getBean();

    // variables:
    ActionMessages errors = new ActionMessages();
    GetErrors: {
      try {
        DAOProxy dao = vb.getDAO();
        dao.setJbClass( Amendment.class );
        // Reloaded by key, as in activate and deactivate, before undoActivation runs with the
        // remote user name.
        bgt = (Amendment) dao.fetch( bgt.getKey(), null );

        logger.debug( ">calling bgt.undoActivation()" );
        bgt.undoActivation(request.getRemoteUser());
      }
      catch ( IsManUserMissingException x ) {
        logger.debug( "Errors found: IsManUserMissingException" );
        // Unlike the other state changes, every exception here, expected or not, is converted with
        // Utils.toActionMessages.
        Utils.toActionMessages( x, errors );
        break GetErrors;
      }
      catch ( BudgetExpensesBegunException x ) {
        logger.debug( "Errors found: BudgetExpensesBegunException" );
        Utils.toActionMessages( x, errors );
        break GetErrors;
      }
      catch ( BudgetNotActivatedException x ) {
        logger.debug( "Errors found: BudgetNotActivatedException" );
        Utils.toActionMessages( x, errors );
        break GetErrors;
      }
      catch ( BudgetPeriodActivatedException x ) {
        logger.debug( "Errors found: BudgetPeriodActivatedException" );
        Utils.toActionMessages( x, errors );
        break GetErrors;
      }
      catch ( Exception x ) {
        logger.debug( "Exception found", x );
        Utils.toActionMessages( x, errors );
        break GetErrors;
      }
    }

    // Success path: the flag and the fetched amendment are both set before updatePartial runs.
    if (errors.isEmpty()) {
      // Reversing is set before the fetched amendment is placed on the viewbean and is cleared only
      // after updatePartial returns.
      vb.setReversing( true );
      vb.setDatabean( bgt );
      request.setAttribute( "TRACER_ACTIVITY", "update" );
      success = updatePartial( mapping, form, request, response );
      Tracer.response(logger, vb.getBeanDescription());
      vb.setReversing( false );
      LoggerUtils.push( request, "undoActivation" );
    }
    else {
      Tracer.error( logger );
      saveErrors( request, errors );
      // Failures go back to "edit" without changing the viewbean's databean.
      success = mapping.findForward("edit");
    }

    // debug:
    logger.debug( ">Forwarding to 'success' page" );

    saveToken(request);
    return success;
  }


  /**
   * Makes sure this amendment has not been approved or activated before allowing it to be 
   * deleted.
   */
  @Override
  public ActionForward delete( ActionMapping mapping, 
    ActionForm form,
    HttpServletRequest request, HttpServletResponse response )
    throws IOException, ServletException
  {
    // setup: obtain the how I got here data
    HttpSession session = request.getSession();
    String home = (String) session.getAttribute("home");
    if (ConvertUtils.isBlank( home )) home = "enter";

    if (request.getRemoteUser() == null) return mapping.findForward(home);
    
    // initialization:
    LoggerUtils.push(request, "delete");
    LoggerUtils.setupMDC( request, "delete" );

    // initialization:
    BgtAmendmentVB vb = (BgtAmendmentVB) form;

    Tracer.request(logger, "delete", vb);

    // Set before the status checks, so "delete" is on the request on both the error path and the
    // superclass path.
    request.setAttribute( "TRACER_ACTIVITY", "delete" );

    // The status checks below read the form's bean as it is, with no fresh fetch as in activate.
    Amendment bgt = vb.getBean();

    ActionMessages errors = new ActionMessages();

    // The checks are exclusive: an amendment whose approval has started and that is also activated
    // reports only "error.budget.approved".
    if (bgt.isApprovalStarted()) {
      errors.add( "statusMessages", new ActionMessage( "error.budget.approved" ) );
    }
    else if (bgt.isActivated()) {
      errors.add( "statusMessages", new ActionMessage( "error.budget.activated" ) );
    }

    ActionForward success = null;
    // On refusal this method saves the token and forwards to "edit" itself. The allowed path does
    // neither here and leaves both to super.delete.
    if (! errors.isEmpty()) {
      logger.debug( ">>> errors PRESENT" );
      saveErrors( request, errors );
      saveToken(request);
      Tracer.error(logger);
      success = mapping.findForward("edit");
    }
    else {
      // Reached only when approval has not started and the amendment is not activated.
      success = super.delete( mapping, form, request, response );
    }

    // Either the "edit" forward from the refusal or whatever super.delete returned.
    return success;
  }

  /**
   * Makes sure this amendment has not been approved or activated before allowing it to be 
   * incinerated.
   */
  @Override
  public ActionForward incinerate( ActionMapping mapping, 
    ActionForm form,
    HttpServletRequest request, HttpServletResponse response )
    throws IOException, ServletException
  {
    // setup: obtain the how I got here data
    HttpSession session = request.getSession();
    String home = (String) session.getAttribute("home");
    if (ConvertUtils.isBlank( home )) home = "enter";

    if (request.getRemoteUser() == null) return mapping.findForward(home);
    
    // initialization:
    LoggerUtils.push(request, "incinerate");
    LoggerUtils.setupMDC( request, "incinerate" );

    // initialization:
    BgtAmendmentVB vb = (BgtAmendmentVB) form;

    Tracer.request(logger, "incinerate", vb);

    // Recorded as "incinerate" on both outcomes, because it is set before the status checks.
    request.setAttribute( "TRACER_ACTIVITY", "incinerate" );

    // The status is read from the form's bean without reloading it.
    Amendment bgt = vb.getBean();

    ActionMessages errors = new ActionMessages();

    // Same precedence as delete: approval-started wins, so an approved and activated amendment
    // yields one message, "error.budget.approved".
    if (bgt.isApprovalStarted()) {
      errors.add( "statusMessages", new ActionMessage( "error.budget.approved" ) );
    }
    else if (bgt.isActivated()) {
      errors.add( "statusMessages", new ActionMessage( "error.budget.activated" ) );
    }

    ActionForward success = null;
    // A refused incinerate saves errors and token and returns "edit". Otherwise the superclass
    // incinerate runs and supplies the forward.
    if (! errors.isEmpty()) {
      logger.debug( ">>> errors PRESENT" );
      saveErrors( request, errors );
      saveToken(request);
      Tracer.error(logger);
      success = mapping.findForward("edit");
    }
    else {
      // Reached only when approval has not started and the amendment is not activated.
      success = super.incinerate( mapping, form, request, response );
    }

    // Either the "edit" forward from the refusal or the superclass result.
    return success;
  }
}
