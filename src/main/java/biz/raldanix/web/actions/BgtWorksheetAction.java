/*
 * Handles the web requests for budget worksheets. These cover a three-step creation flow (empty
 * form, then department, then entries), listings of unapproved and recently created worksheets,
 * sealing and unsealing, and deletion or incineration. Every handler first sends unauthenticated
 * requests to the session's "home" forward (or "enter"). It then sets up the logging context and,
 * in most handlers, runs the inherited init and security checks. Several handlers adjust the
 * shared viewbean (the DAO's bean class, the select parameters, the unsealing flag) and then
 * delegate to inherited generic operations: read, updatePartial, delete, incinerate. Afterwards
 * they restore or clear what they changed.
 */
package biz.raldanix.web.actions;

import biz.raldanix.budget.BudgetActivatedException;
import biz.raldanix.budget.BudgetDeactivatedException;
import biz.raldanix.budget.BudgetNotSealedException;
import biz.raldanix.budget.BudgetSealedException;
import biz.raldanix.budget.Worksheet;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManUserMissingException;
import biz.raldanix.report.Report;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.forms.BgtWorksheetVB;
import biz.raldanix.web.forms.Viewbean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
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

/** ---------------------------------------------------------------------------------
 * Implementation of <strong>Action</strong> that interacts with the
 * (budgeting) Worksheet business object methods.
 *
 */
public class BgtWorksheetAction extends SuperDispatcher {
	// Commons Logging instance
	protected static Log	logger	= LogFactory.getLog(BgtWorksheetAction.class);

	/**
	 * Struts creates action instances through this public no-argument constructor.
	 */
	public BgtWorksheetAction() {
	}

	/** --------------------------------------------------------------------------------------
	 * Create the empty form for creating new entry
	 *
	 */
	@Override
	public ActionForward createEmpty(ActionMapping mapping, ActionForm form,
	  HttpServletRequest request, HttpServletResponse response) throws IOException,
	  ServletException {
		// end quick if the session has expired
		String home = (String) request.getSession().getAttribute("home");
		// A blank or missing "home" attribute falls back to the "enter" forward; a null remote
		// user means the session is no longer authenticated.
		if (ConvertUtils.isBlank(home)) {
			home = "enter";
		}
		if (request.getRemoteUser() == null) {
			return mapping.findForward(home);
		}

		LoggerUtils.push(request, "createEmpty");
		LoggerUtils.setupMDC(request, "createEmpty");
		Viewbean viewbean = (Viewbean) form;
		Tracer.request(logger, "start", viewbean.getBeanClass());

		// NOT_VALIDATE_TOKEN is passed because this request opens the flow; a non-null forward
		// from init or from the security check below ends the request.
		ActionForward forward = init(mapping, form, request, NOT_VALIDATE_TOKEN);
		if (forward != null)
			return forward;

		// The "create" permission guards all three steps of the creation flow: this one,
		// showDepartment and showEntries.
		forward = securityCheck("create", mapping, request, form);
		if (forward != null)
			return forward;

		ActionMessages errors = new ActionMessages();
		try {
			// If initialize fails, the user is sent back to "enter" with a generic message; the
			// finally block runs after the catch, so it sees any message added there.
			viewbean.initialize();
		} catch (Exception e) {
			logger.error(">Exception", e);
			errors.add("errorMessages", new ActionMessage("error.isman.performTask"));
		} finally {
			if (!errors.isEmpty()) {
				Tracer.error(logger);
				// Failures here are saved with saveMessages, not saveErrors, so they appear among
				// the page's messages.
				saveMessages(request, errors);
				forward = mapping.findForward("enter");
			} else {
				Tracer.response(logger);
				forward = mapping.findForward("start");
			}
		}

		logger.debug(">Forwarding to 'success' page");
		// Saving the token here gives the next step of the flow a token to submit.
		saveToken(request);
		return forward;
	}

	/** -----------------------------------------------------------------------------
	 * Start a new worksheet for a new department
	 *
	 */
	public ActionForward showDepartment(ActionMapping mapping, ActionForm form,
	  HttpServletRequest request, HttpServletResponse response) throws Exception,
	  ServletException {
		// end quick if the session has expired
		String home = (String) request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(home)) {
			home = "enter";
		}
		if (request.getRemoteUser() == null) {
			return mapping.findForward(home);
		}

		LoggerUtils.push(request, "showDepartment");
		LoggerUtils.setupMDC(request, "showDepartment");
		BgtWorksheetVB viewbean = (BgtWorksheetVB) form;
		Tracer.request(logger, "show department", viewbean);

		ActionForward forward = init(mapping, form, request, NOT_VALIDATE_TOKEN);
		if (forward != null)
			return forward;

		forward = securityCheck("create", mapping, request, form);
		if (forward != null)
			return forward;

		// A failed start-page validation gets the summary message "error.exists.message" added and
		// goes back to "start" without populating anything.
		ActionMessages errors = viewbean.validateStart(mapping, request);
		if (!errors.isEmpty()) {
			logger.debug(">>>!errors.empty()");
			LoggerUtils.debugMessages(errors, logger);
			errors.add("error.exists.message", new ActionMessage("error.exists.message"));
			saveErrors(request, errors);
			forward = mapping.findForward("start");
		} else {
			// populateStart prepares the databean from the start-page input before populateView
			// fills the view from it.
			viewbean.populateStart();
			try {
				viewbean.populateView(viewbean.getDatabean(), request);
			} catch (Exception e) {
				logger.debug(">>>error calling populateView", e);
				// Exception text that starts with "error." is treated as a resource key. Blank
				// text gives "error.errors.encountered". Any other text, for example "db down",
				// becomes the argument of "error.errors.encountered.specify".
				if (!ConvertUtils.isBlank(e.getMessage())
				  && e.getMessage().startsWith("error.")) {
					errors.add("formError", new ActionMessage(e.getMessage()));
				} else if (ConvertUtils.isBlank(e.getMessage())) {
					errors.add("formError", new ActionMessage("error.errors.encountered"));
				} else {
					errors.add("formError", new ActionMessage(
					  "error.errors.encountered.specify", e.getMessage()));
				}
				saveErrors(request, errors);
				// Setting the forward here keeps the later default of "department" from replacing
				// it.
				forward = mapping.findForward("start");
			}
			// keep the error forward if one was set
			forward = (forward != null) ? forward : mapping.findForward("department");
		}

		// The trace result follows the errors collected by validation or by populateView.
		if (errors.isEmpty()) {
			Tracer.response(logger);
		} else {
			Tracer.error(logger);
		}
		logger.debug("> Forwarding to 'success' page");
		saveToken(request);
		return forward;
	}

	/** -----------------------------------------------------------------------------
	 * Show worksheet entries for department
	 *
	 */
	public ActionForward showEntries(ActionMapping mapping, ActionForm form,
	  HttpServletRequest request, HttpServletResponse response) throws Exception,
	  ServletException {
		// end quick if the session has expired
		String home = (String) request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(home)) {
			home = "enter";
		}
		if (request.getRemoteUser() == null) {
			return mapping.findForward(home);
		}

		LoggerUtils.push(request, "showEntries");
		LoggerUtils.setupMDC(request, "showEntries");
		BgtWorksheetVB viewbean = (BgtWorksheetVB) form;
		Tracer.request(logger, "show entries", viewbean);

		ActionForward forward = init(mapping, form, request, NOT_VALIDATE_TOKEN);
		if (forward != null)
			return forward;

		// test for admin and other privileges
		forward = securityCheck("create", mapping, request, form);
		if (forward != null)
			return forward;

		logger.debug(">validating action form bean");
		// validateDepartment checks the department-step input; on failure the user stays on the
		// "department" page.
		ActionMessages errors = viewbean.validateDepartment(mapping, request);

		if (!errors.isEmpty()) {
			logger.debug(">>>!errors.empty()");
			LoggerUtils.debugMessages(errors, logger);
			errors.add("error.exists.message", new ActionMessage("error.exists.message"));
			saveErrors(request, errors);
			forward = mapping.findForward("department");
		} else {
			// On success the department data is copied into the databean, and the user moves on to
			// "edit" unless populateView fails.
			viewbean.populateDepartment();
			try {
				viewbean.populateView(viewbean.getDatabean(), request);
			} catch (Exception e) {
				logger.debug(">>>error calling populateView", e);
				if (!ConvertUtils.isBlank(e.getMessage())
				  && e.getMessage().startsWith("error.")) {
					errors.add("formError", new ActionMessage(e.getMessage()));
				} else if (ConvertUtils.isBlank(e.getMessage())) {
					errors.add("formError", new ActionMessage("error.errors.encountered"));
				} else {
					errors.add("formError", new ActionMessage(
					  "error.errors.encountered.specify", e.getMessage()));
				}
				saveErrors(request, errors);
				// A populateView failure returns to "department", and the forward set here is kept
				// instead of "edit".
				forward = mapping.findForward("department");
			}
			// keep the error forward if one was set
			forward = (forward != null) ? forward : mapping.findForward("edit");
		}

		if (errors.isEmpty()) {
			Tracer.response(logger);
		} else {
			Tracer.error(logger);
		}
		logger.debug(">Forwarding to 'success' page");
		saveToken(request);
		return forward;
	}

	/** --------------------------------------------------------------------------------------
	 * Reads all unapproved objects in the database.
	 *
	 */
	public ActionForward readUnapproved(ActionMapping mapping, ActionForm form,
	  HttpServletRequest request, HttpServletResponse response) throws IOException,
	  ServletException {
		// end quick if the session has expired
		String home = (String) request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(home)) {
			home = "enter";
		}
		if (request.getRemoteUser() == null) {
			return mapping.findForward(home);
		}

		LoggerUtils.push(request, "readUnapproved");
		LoggerUtils.setupMDC(request, "readUnapproved");
		Viewbean viewbean = (Viewbean) form;
		// results stays null if init or the security check stops the request.
		Collection results = null;
		Tracer.request(logger, "read unapproved", viewbean);

		// make sure user is authenticated
		ActionForward forward = init(mapping, form, request, NOT_VALIDATE_TOKEN);
		// The "read" security check runs only when init succeeded, so forward is still null only
		// if both passed.
		if (forward == null) {
			forward = securityCheck("read", mapping, request, form);
		}

		// get results if ok to proceed
		if (forward == null) {
			// get the data
			DAOProxy dao = viewbean.getDAO();
			// The DAO is set up for this viewbean's bean class and lazy members before running the
			// named query "bgt_unapproved_worksheets".
			dao.setJbClass(viewbean.getBeanClass());
			dao.setFetchProps(viewbean.getLazyMembersForBrowse());
			results = dao.getObjects("bgt_unapproved_worksheets");
			// check for nulls
			if (results == null) {
				// A null result is replaced by an empty list so the size and isEmpty calls below
				// work.
				logger.debug(">Null collection");
				results = new ArrayList<Object>();
			} else if (!results.isEmpty() && viewbean.getComparator() != null) {
				Collections.sort((List) results, viewbean.getComparator());
			} else if (!results.isEmpty() && (results.toArray()[0] instanceof Comparable)) {
				Collections.sort((List) results);
			}
			// set the data into the viewbean
			viewbean.setCollection(results);
			// set up attached reports
			if (!results.isEmpty()) { // it's OK if no reports are found
				// Reports are looked up only for a non-empty listing; an empty or null report
				// collection is stored as null.
				logger.debug("loading reports)");
				Collection rpts = fetchReports(request, viewbean.getAttributeType(),
				  Report.DISPLAY_FROM_LISTING, dao);
				if (rpts == null || rpts.isEmpty()) {
					viewbean.setReports(null);
				} else {
					viewbean.setReports(rpts);
				}
			}

			// check for "actionPath" param from multi-part form
			String parm;
			// An "actionPath" request parameter is copied into a request attribute for the browse
			// page.
			if (!ConvertUtils.isBlank((parm = request.getParameter("actionPath")))) {
				request.setAttribute("actionPath", parm);
			}

			// The count traced here is the size after any null result was replaced, so it is zero
			// rather than an error.
			Tracer.searchResult(logger, results.size());
			// go to browse page
			forward = mapping.findForward("browse");
		} else {
			Tracer.error(logger);
		}

		logger.debug(">Forwarding to 'success' page");
		return forward;
	}

	/** --------------------------------------------------------------------------------------
	 * Reads the latest objects in the database based on creation date.
	 *
	 */
	public ActionForward readLatest(ActionMapping mapping, ActionForm form,
	  HttpServletRequest request, HttpServletResponse response) throws IOException,
	  ServletException, Exception {
		// end quick if the session has expired
		String home = (String) request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(home)) {
			home = "enter";
		}
		if (request.getRemoteUser() == null) {
			return mapping.findForward(home);
		}

		LoggerUtils.push(request, "readLatest");
		LoggerUtils.setupMDC(request, "readLatest");
		Viewbean viewbean = (Viewbean) form;
		Tracer.request(logger, "read latest", viewbean);
		Date start = null;
		{
			// get the date one month ago
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MONTH, -1);
			// The cut-off is one calendar month before now. Calendar clamps the day of month when
			// the previous month is shorter.
			start = calendar.getTime();
		}

		// save off the current selectWhereParams
		Map savedParams = viewbean.getSelectWhereParams();

		// set in selectWhereParams the WHERE clause to the latest records
		// ATTN: must set alias of the entity to 'BEAN'
		Map params = new HashMap();
		// The single "?" is bound to start, using the matching entries of "types" and "values";
		// the three arrays must stay in step.
		params.put("where", " WHERE BEAN.createdDate>=? ");
		params.put("types", new String[] { "date" });
		params.put("values", new Object[] { start });
		viewbean.setSelectWhereParams(params);

		// call the generic code
		request.setAttribute("TRACER_ACTIVITY", "browse");
		// The inherited read runs the listing with the swapped select parameters, which are put
		// back straight after it returns.
		ActionForward forward = read(mapping, form, request, response);

		// reset selectWhereParams to what was there before
		viewbean.setSelectWhereParams(savedParams);

		Tracer.response(logger);
		return forward;
	}

	/** --------------------------------------------------------------------------------------
	 * Tell business object to seal the budget
	 *
	 */
	public ActionForward seal(ActionMapping mapping, ActionForm form,
	  HttpServletRequest request, HttpServletResponse response) throws IOException,
	  ServletException {
		// end quick if the session has expired
		String home = (String) request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(home)) {
			home = "enter";
		}
		if (request.getRemoteUser() == null) {
			return mapping.findForward(home);
		}

		LoggerUtils.push(request, "seal");
		LoggerUtils.setupMDC(request, "seal");
		BgtWorksheetVB viewbean = (BgtWorksheetVB) form;
		Tracer.request(logger, "seal", viewbean);

		// The "seal" permission is checked; no init call is made before it in this handler.
		ActionForward forward = securityCheck("seal", mapping, request, form);
		if (forward != null)
			return forward;

		Worksheet model = viewbean.getBean();
		ActionMessages errors = new ActionMessages();
		try {
			// The remote user is passed to the worksheet's seal method. Named exceptions give
			// their message as a resource key, and any other exception is converted by
			// Utils.toActionMessages.
			model.seal(request.getRemoteUser());
		} catch (IsManUserMissingException e) {
			logger.debug("Errors found: IsManUserMissingException");
			errors.add("formError", new ActionMessage(e.getMessage()));
		} catch (BudgetSealedException e) {
			logger.debug("Errors found: BudgetSealedException");
			errors.add("formError", new ActionMessage(e.getMessage()));
		} catch (IsManException e) {
			logger.debug("Errors found: IsManException");
			errors.add("formError", new ActionMessage(e.getMessage()));
		} catch (Exception e) {
			logger.debug("Exception found", e);
			Utils.toActionMessages(e, errors);
		}
		if (errors.isEmpty()) {
			// note that we have made a updatePartial() request
			viewbean.setUnsealing(true);
			// The sealed model is put back into the viewbean so that updatePartial saves its new
			// state.
			viewbean.setDatabean(model); // main event
			// The DAO is pointed at the model's runtime class before the inherited partial update.
			viewbean.getDAO().setJbClass(model.getClass());
			request.setAttribute("TRACER_ACTIVITY", "update");
			forward = updatePartial(mapping, form, request, response);
			Tracer.response(logger, viewbean.getBeanDescription());
			// "seal" is pushed again after updatePartial so later log lines name this handler.
			LoggerUtils.push(request, "seal");
			// The unsealing flag is set only around the updatePartial call and cleared once it
			// returns.
			viewbean.setUnsealing(false);
		} else {
			Tracer.error(logger);
			saveErrors(request, errors);
			// If sealing fails, nothing is saved and the user returns to "edit" with the messages.
			forward = mapping.findForward("edit");
			Tracer.error(logger);
		}

		logger.debug(">Forwarding to 'success' page");
		saveToken(request);
		return forward;
	}

	/** --------------------------------------------------------------------------------------
	 * Tell business object to unseal the budget
	 *
	 */
	public ActionForward unseal(ActionMapping mapping, ActionForm form,
	  HttpServletRequest request, HttpServletResponse response) throws IOException,
	  ServletException {
		// end quick if the session has expired
		String home = (String) request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(home)) {
			home = "enter";
		}
		if (request.getRemoteUser() == null) {
			return mapping.findForward(home);
		}

		LoggerUtils.push(request, "unseal");
		LoggerUtils.setupMDC(request, "unseal");
		BgtWorksheetVB viewbean = (BgtWorksheetVB) form;
		Tracer.request(logger, "unseal", viewbean);

		// The "unseal" permission is checked; as in seal, no init call is made first.
		ActionForward forward = securityCheck("unseal", mapping, request, form);
		if (forward != null) {
			return forward;
		}

		Worksheet model = viewbean.getBean();
		ActionMessages errors = new ActionMessages();
		try {
			// The exceptions named below each give their message as a resource key under
			// "formError", and any other exception is converted by Utils.toActionMessages.
			model.unseal(request.getRemoteUser());
		} catch (IsManUserMissingException e) {
			logger.debug("Errors found: IsManUserMissingException");
			errors.add("formError", new ActionMessage(e.getMessage()));
		} catch (BudgetActivatedException e) {
			logger.debug("Errors found: BudgetActivatedException");
			errors.add("formError", new ActionMessage(e.getMessage()));
		} catch (BudgetNotSealedException e) {
			logger.debug("Errors found: BudgetNotSealedException");
			errors.add("formError", new ActionMessage(e.getMessage()));
		} catch (BudgetDeactivatedException e) {
			logger.debug("Errors found: BudgetDeactivatedException");
			errors.add("formError", new ActionMessage(e.getMessage()));
		} catch (Exception e) {
			logger.debug("Exception found", e);
			Utils.toActionMessages(e, errors);
		}
		if (errors.isEmpty()) {
			// note that we have made a updatePartial() request
			viewbean.setUnsealing(true);
			// The DAO class is set from the model here, but unlike in seal the databean is not
			// reassigned before updatePartial.
			viewbean.getDAO().setJbClass(model.getClass());
			request.setAttribute("TRACER_ACTIVITY", "update");
			forward = updatePartial(mapping, form, request, response);
			LoggerUtils.push(request, "unseal");
			Tracer.response(logger, viewbean.getBeanDescription());
			// The flag is cleared after the update so later requests on this viewbean do not see
			// it.
			viewbean.setUnsealing(false);
		} else {
			saveErrors(request, errors);
			forward = mapping.findForward("edit");
			Tracer.error(logger);
		}

		logger.debug(">end");
		saveToken(request);
		return forward;
	}

	/** -----------------------------------------------------------------------------
	 * Delete a record from the database.
	 *
	 */
	@Override
	public ActionForward delete(ActionMapping mapping, ActionForm form,
	  HttpServletRequest request, HttpServletResponse response) throws IOException,
	  ServletException {
		// end quick if the session has expired
		String home = (String) request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(home)) {
			home = "enter";
		}
		if (request.getRemoteUser() == null) {
			return mapping.findForward(home);
		}

		LoggerUtils.push(request, "delete");
		LoggerUtils.setupMDC(request, "delete");
		Viewbean viewbean = (Viewbean) form;
		Tracer.request(logger, "delete", viewbean);
		// set tracer attribute
		request.setAttribute("TRACER_ACTIVITY", "delete");

		// get the worksheet
		Worksheet model = (Worksheet) viewbean.getDatabean();
		ActionMessages errors = new ActionMessages();
		// An activated worksheet may not be deleted. The refusal returns to "edit" with
		// "error.budget.activated" and never reaches the inherited delete.
		if (model.isActivated()) {
			errors.add("statusMessages", new ActionMessage("error.budget.activated"));
		}

		// The message is stored under "statusMessages" but saved through saveErrors, so it is
		// shown with the errors.
		if (!errors.isEmpty()) { // return to edit w/errors
			logger.debug(">>> errors PRESENT");
			saveErrors(request, errors);
			saveToken(request);
			Tracer.error(logger);
			return mapping.findForward("edit");
		}

		// call SuperDispatcher
		viewbean.getDAO().setJbClass(model.getClass());
		// Removal is left to the inherited delete once the DAO class matches the worksheet's
		// runtime class.
		ActionForward forward = super.delete(mapping, form, request, response);
		// "delete" is pushed again after the inherited call so the closing log line carries this
		// handler's name.
		LoggerUtils.push(request, "delete");
		logger.info(">completed");
		return forward;
	}

	/** -----------------------------------------------------------------------------
	 * Delete a record from the database.
	 *
	 */
	@Override
	public ActionForward incinerate(ActionMapping mapping, ActionForm form,
	  HttpServletRequest request, HttpServletResponse response) throws IOException,
	  ServletException {
		// end quick if the session has expired
		String home = (String) request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(home)) {
			home = "enter";
		}
		if (request.getRemoteUser() == null) {
			return mapping.findForward(home);
		}

		LoggerUtils.push(request, "incinerate");
		LoggerUtils.setupMDC(request, "incinerate");
		Viewbean viewbean = (Viewbean) form;
		Tracer.request(logger, "incinerate", viewbean);
		// set tracer attribute
		request.setAttribute("TRACER_ACTIVITY", "incinerate");

		// get the worksheet
		Worksheet model = (Worksheet) viewbean.getDatabean();
		ActionMessages errors = new ActionMessages();
		// Incineration has the same guard as delete: an activated worksheet sends the user back to
		// "edit" with "error.budget.activated".
		if (model.isActivated()) {
			errors.add("statusMessages", new ActionMessage("error.budget.activated"));
		}

		if (!errors.isEmpty()) { // return to edit w/errors
			logger.debug(">>> errors PRESENT");
			saveErrors(request, errors);
			saveToken(request);
			Tracer.error(logger);
			return mapping.findForward("edit");
		}

		// call SuperDispatcher
		viewbean.getDAO().setJbClass(model.getClass());
		// The inherited incinerate does the work once the activation check has passed and the DAO
		// class is set from the model.
		ActionForward forward = super.incinerate(mapping, form, request, response);
		LoggerUtils.push(request, "incinerate");
		logger.info(">completed");
		return forward;
	}

}
