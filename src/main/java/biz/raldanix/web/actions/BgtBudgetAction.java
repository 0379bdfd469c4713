/*
 * Struts dispatch actions for budgets. They list unapproved or recent budgets, move a budget
 * through its seal, unseal, activate, deactivate and undo-activation transitions, and block
 * deletion of budgets that are approved or active. The transition methods follow one pattern. A
 * user who is not logged in goes to the session's "home" forward, and the method label is pushed
 * into the logging context. After securityCheck, the Budget state method runs and its exceptions
 * become ActionMessages. On success updatePartial persists the change with TRACER_ACTIVITY
 * "update"; on failure the errors are saved and "edit" is shown, and saveToken runs in both cases.
 * The BgtBudgetVB form is the state shared between steps: it holds the bean, the DAO, the select
 * parameters and the reversing flag.
 */
package biz.raldanix.web.actions;

import biz.raldanix.budget.Budget;
import biz.raldanix.budget.BudgetActivatedException;
import biz.raldanix.budget.BudgetDeactivatedException;
import biz.raldanix.budget.BudgetExpensesBegunException;
import biz.raldanix.budget.BudgetNotActivatedException;
import biz.raldanix.budget.BudgetNotApprovedException;
import biz.raldanix.budget.BudgetNotSealedException;
import biz.raldanix.budget.BudgetPeriodActivatedException;
import biz.raldanix.budget.BudgetSealedException;
import biz.raldanix.budget.BudgetWorksheetsNotSealedException;
import biz.raldanix.budget.Entry;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManUserMissingException;
import biz.raldanix.report.Report;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Frequency;
import biz.raldanix.util.Utils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.forms.BgtBudgetVB;
import biz.raldanix.web.forms.Viewbean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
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

/**
 * Relies on SuperDispatcher for edit, read, delete, incinerate, init, securityCheck, updatePartial
 * and fetchReports, and adds budget-specific checks around them.
 */
public class BgtBudgetAction extends SuperDispatcher
{
	/**
	 * One logger for the class, also passed to every Tracer call so request, response and error
	 * traces share it.
	 */
	protected static Log logger = LogFactory.getLog(BgtBudgetAction.class);


	// ==============================================================================
	// public methods
	// ==============================================================================
	public ActionForward edit(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
	{
		// The forward from the superclass edit is the one returned in every case; the checks below
		// only attach messages to the request.
		ActionForward forward = super.edit(mapping, form, request, response);
		Budget  bgt = ((BgtBudgetVB)form).getBean();
		// For a sealed budget, neither the period warning nor the entry frequency checks run.
		if (bgt.isSealed()) return forward;
		
		logger.debug(">Running validation on the budget entries");
		// Check whether the parent fiscal-period is still active
		if (bgt.getFiscalPeriod().isActivated())
		{
			// Reported through saveMessages under "statusMessages" as an informational message,
			// not as an error, so it does not block editing.
			ActionMessages messages = new ActionMessages();
	        ActionMessage message = new ActionMessage("error.budget.period.activated", bgt.getFiscalPeriod().getLabel());
	        messages.add("statusMessages", message);
	        saveMessages(request, messages);
		}

		// validate all entries
		Collection entries = bgt.getAllEntries();
		ActionMessages errors = new ActionMessages();
		for (Iterator it=entries.iterator(); it.hasNext();)
		{
			Entry     entry = (Entry) it.next();
			Frequency freq1 = entry.getFrequency();
			// An entry with no frequency is checked as annual, so it must then have exactly one
			// periodic value.
			if (freq1==null) freq1 = Frequency.getInstance("annually");
			// The number of periodic values must match the frequency: 1, 2, 4 or 12. For example,
			// a quarterly entry holding 12 values fails, while a monthly entry with 12 passes. A
			// frequency outside these four kinds never adds an error.
			if ((freq1.isAnnually()      && (entry.getPeriodicValues().size()!=1))
					|| (freq1.isSemiAnnually() && (entry.getPeriodicValues().size()!=2))
					|| (freq1.isQuarterly()    && (entry.getPeriodicValues().size()!=4))
					|| (freq1.isMonthly()      && (entry.getPeriodicValues().size()!=12)))
			{
				// Adds one "formError" for each failing entry, naming its worksheet title,
				// department and budgetable number so the user can find it.
				errors.add("formError", new ActionMessage("error.budget.worksheet.frequency.notProperly.updated"
						,entry.getWorksheet().getTitle()
						,entry.getWorksheet().getDepartment()
						,entry.getBudgetable().getNumber()));
			}
		}
		// Errors are saved for display, but the superclass forward is still returned, so the edit
		// page shows them instead of redirecting.
		if (!errors.isEmpty())
			saveErrors(request, errors);
		return forward;
	}

	/**
	 * Lists the unapproved beans.
	 * @param mapping The ActionMapping used to select this instance.
	 * @param form The optional ActionForm bean for this request.
	 * @param request The HTTP Request we are processing.
	 * @param response The HTTP Response we are creating.
	 * @throws IOException
	 */
	public ActionForward readUnapproved(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
	{
		// Extract attributes we will need and return if secured
		String home = (String)request.getSession().getAttribute("home");
		// If no home forward is in the session, "enter" is used. Anonymous requests return before
		// any logging setup or form access.
		if (ConvertUtils.isBlank(home)) home="enter";
		if (request.getRemoteUser()==null) return (mapping.findForward(home));

		// Labels this request's log output with the method name, both on the LoggerUtils stack and
		// in the MDC.
		LoggerUtils.push(request, "readUnapproved");
		LoggerUtils.setupMDC(request, "readUnapproved");

		// Setup context used by views and set variables
		Viewbean    vb = (Viewbean)form;
		Tracer.request(logger, "read unapproved", vb);
		// Initialises the form without checking the transaction token, since this is a read.
		// securityCheck runs only if init succeeded, and any non-null forward from either means
		// stop.
		ActionForward forward = init(mapping, form, request, NOT_VALIDATE_TOKEN);
		if (forward == null)
		{
			forward = securityCheck("read", mapping, request, form);
		}
		if (forward != null)  // field errors present
		{
			Tracer.error(logger);
		}
		else
		{
			// Obtain a persistence class proxy from the viewbean
			DAOProxy dao = vb.getDAO();
			// Points the DAO at the viewbean's bean class and its browse fetch properties before
			// running the named query "bgt_unapproved_budgets".
			dao.setJbClass(vb.getBeanClass());
			dao.setFetchProps(vb.getLazyMembersForBrowse());

			// Load collection from database storage
			Collection beans = dao.getObjects("bgt_unapproved_budgets");

			// A null result becomes an empty list, so setCollection, the reports check and the
			// traced size all see a collection.
			if (beans == null)
			{
				logger.debug(">Null collection");
				beans = new ArrayList();
			}
			else // if available, sort bean collection
			{
				// The viewbean comparator is used if one is set. Otherwise, natural ordering is
				// used only when the first element is Comparable. In any other case the DAO order
				// is kept.
				if (!beans.isEmpty()
						&& (vb.getComparator()!=null))
					Collections.sort((List)beans, vb.getComparator());
				else if ((beans!=null) && !beans.isEmpty()
						&& (beans.toArray()[0] instanceof Comparable))
					Collections.sort((List)beans);
			}


			// Attach the reports available from the listing
			vb.setCollection(beans);
			// Reports are looked up only for a non-empty listing. An empty lookup result is stored
			// as null, so the view has one case for "no reports".
			if (!beans.isEmpty())
			{
				logger.debug("loading reports)");
				Collection reports = fetchReports(request, vb.getAttributeType()
						, Report.DISPLAY_FROM_LISTING, dao);
				if ((reports == null) || reports.isEmpty()) vb.setReports(null);
				else vb.setReports(reports);
			}

			// A non-blank actionPath request parameter is copied into a request attribute for the
			// view.
			String actionPath = request.getParameter("actionPath");
			if (!ConvertUtils.isBlank(actionPath))
				request.setAttribute("actionPath", actionPath);

			Tracer.searchResult(logger, beans.size());
			// The "browse" view is used whether or not any budgets were found.
			forward = mapping.findForward("browse");
		}

		// Finish with
		logger.debug(">Forwarding to 'success' page");
		return forward;
	}


	/**
	 * Lists budgets created in the past month by swapping a temporary filter into the viewbean,
	 * delegating to read, and then putting the old filter back.
	 */
	public ActionForward readLatest(ActionMapping mapping, ActionForm form
			, HttpServletRequest req, HttpServletResponse response)
	throws IOException, ServletException, Exception
	{
		// Extract attributes we will need and return if secured
		String home = (String)req.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(home)) home="enter";
		if (req.getRemoteUser()==null) return (mapping.findForward(home));

		LoggerUtils.push(req, "readLatest");
		LoggerUtils.setupMDC(req, "readLatest");

		// Restrict the search to beans created within the last month
		Viewbean    vb = (Viewbean)form;
		Tracer.request(logger, "read latest", vb);
		// One calendar month back from now at the same time of day. For example, 15 March 10:00
		// gives 15 February 10:00, and 31 March gives the last day of February, because Calendar
		// clamps the day.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, -1);
		Date monthAgo = calendar.getTime();

		// The "where" clause has one placeholder, and "types" and "values" each hold one matching
		// entry in the same order, binding createdDate to the computed date.
		Map  selectParams = new HashMap();
		selectParams.put( "where", " WHERE BEAN.createdDate>=? ");
		selectParams.put( "types", new String[] {"date"});
		selectParams.put( "values", new Object[] {monthAgo});
		// The caller's filter is kept so the one-month restriction applies only to the read call
		// below.
		Map formerParams = vb.getSelectWhereParams();
		vb.setSelectWhereParams(selectParams);
		// read is shared with other listings, so the trace activity is set to "browse" here before
		// the call.
		req.setAttribute("TRACER_ACTIVITY", "browse");  // make sure trace activity right

		//    invoke read() method using this new information, then restore the former parameters
		ActionForward forward = read(mapping, form, req, response);
		// Restores the viewbean's previous select parameters after read has used the temporary
		// ones.
		vb.setSelectWhereParams(formerParams);


		logger.debug(">end.");
		return forward;
	}


	public ActionForward seal(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
	{
		// Extract attributes we will need and return if secured
		String home = (String)request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(home)) home="enter";
		if (request.getRemoteUser()==null) return (mapping.findForward(home));

		LoggerUtils.push(request, "seal");
		LoggerUtils.setupMDC(request, "seal");

		// Setup context used by views and set variables
		BgtBudgetVB  vb = (BgtBudgetVB) form;
		Tracer.request(logger, "seal", vb);
		// A non-null forward means the user may not seal. It is returned directly, with no token
		// saved.
		ActionForward forward = securityCheck("seal", mapping, request, form);
		if (forward != null)  return(forward); // not authorized

		
		Budget  bgt = vb.getBean();
		// Form validation comes first. populateModel copies the form into the budget only if
		// validation passed, and the seal runs only if both steps left no errors.
		ActionMessages errors = vb.validate(mapping, request);
		try
		{
			if (errors.isEmpty()) vb.populateModel(request, errors);
			if (errors.isEmpty()) bgt.seal(request.getRemoteUser());
		}
		catch (IsManUserMissingException imue)
		{
			logger.debug("Errors found: IsManUserMissingException");
			// For these known exceptions, the exception message is used as the message resource
			// key. Any other exception is converted by Utils.toActionMessages.
			errors.add("formError", new ActionMessage(imue.getMessage()));
		}
		catch (BudgetSealedException le)
		{
			logger.debug("Errors found: BudgetSealedException");
			errors.add("formError"
					, new ActionMessage(le.getMessage()));
		}
		catch (BudgetWorksheetsNotSealedException le)
		{
			logger.debug("Errors found: BudgetWorksheetsNotSealedException");
			errors.add("formError"
					, new ActionMessage(le.getMessage()));
		}
		catch (Exception ex)
		{
			logger.debug("Exception found", ex);
			Utils.toActionMessages(ex, errors);
		}

		// Finish with
		if (errors.isEmpty())
		{
			// The sealed budget is put back on the viewbean before updatePartial, so the persisted
			// state includes the seal.
			vb.setDatabean(bgt);
			request.setAttribute("TRACER_ACTIVITY", "update");
			forward = updatePartial(mapping, form, request, response);
			Tracer.response(logger, vb.getBeanDescription());
			// Pushes the "seal" label again after updatePartial, so the log output that follows
			// carries this method's label.
			LoggerUtils.push(request, "seal");
		}
		else
		{
			saveErrors(request, errors);
			// On any error the user returns to the edit page with the messages, and the budget is
			// not persisted.
			forward = mapping.findForward("edit");
			Tracer.error(logger);
		}
		logger.debug(">Forwarding to 'success' page");
		// A new token is saved on both paths, so the next form submission from the returned page
		// carries a valid token.
		saveToken(request);
		return forward;
	}


	public ActionForward unseal(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
	{
		// Extract attributes we will need and return if secured
		String home = (String)request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(home)) home="enter";
		if (request.getRemoteUser()==null) return (mapping.findForward(home));

		LoggerUtils.push(request, "unseal");
		LoggerUtils.setupMDC(request, "unseal");

		// Setup context used by views and set variables
		BgtBudgetVB  vb = (BgtBudgetVB) form;
		Tracer.request(logger, "unseal", vb);
		ActionForward forward = securityCheck("unseal", mapping, request, form);
		if (forward != null)  return(forward); // not authorized

		
		Budget  bgt = vb.getBean();
		// Unlike seal, unseal does no form validation or model population; only the budget's own
		// state checks apply.
		ActionMessages errors = new ActionMessages();
		try
		{
			// Works on the budget held by the viewbean as it is, without reloading it from storage
			// first.
			bgt.unseal(request.getRemoteUser());
		}
		catch (IsManUserMissingException imue)
		{
			logger.debug("Errors found: IsManUserMissingException");
			errors.add("formError", new ActionMessage(imue.getMessage()));
		}
		catch (BudgetActivatedException le)
		{
			logger.debug("Errors found: BudgetActivatedException");
			errors.add("formError"
					, new ActionMessage(le.getMessage()));
		}
		catch (BudgetNotSealedException le)
		{
			logger.debug("Errors found: BudgetNotSealedException");
			errors.add("formError"
					, new ActionMessage(le.getMessage()));
		}
		catch (BudgetDeactivatedException le)
		{
			logger.debug("Errors found: BudgetDeactivatedException");
			errors.add("formError"
					, new ActionMessage(le.getMessage()));
		}
		catch (Exception ex)
		{
			logger.debug("Exception found", ex);
			Utils.toActionMessages(ex, errors);
		}

		// Finish with
		if (errors.isEmpty())
		{
			// The reversing flag is on only for the duration of updatePartial and is cleared right
			// after.
			vb.setReversing(true);
			request.setAttribute("TRACER_ACTIVITY", "update");
			forward = updatePartial(mapping, form, request, response);
			LoggerUtils.push(request, "unseal");
			vb.setReversing(false);
			Tracer.response(logger, vb.getBeanDescription());
		}
		else
		{
			Tracer.error(logger);
			saveErrors(request, errors);
			forward = mapping.findForward("edit");
		}
		logger.debug(">end");
		saveToken(request);
		return forward;
	}


	public ActionForward activate(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
	{
		// Extract attributes we will need and return if secured
		String home = (String)request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(home)) home="enter";
		if (request.getRemoteUser()==null) return (mapping.findForward(home));

		LoggerUtils.push(request, "activate");
		LoggerUtils.setupMDC(request, "activate");

		// Setup context used by views and set variables
		BgtBudgetVB  vb = (BgtBudgetVB) form;
		Tracer.request(logger, "activate", vb);
		ActionForward forward = securityCheck("activate", mapping, request, form);
		if (forward != null)  return(forward); // not authorized


		// reload the entire budget from storage before changing its state
		Budget  bgt = vb.getBean();
		ActionMessages errors = new ActionMessages();
		try
		{
			// The budget is reloaded by key, so activation acts on the stored state rather than on
			// the state carried by the form.
			DAOProxy dao = vb.getDAO();
			dao.setJbClass(Budget.class);
			bgt = (Budget)dao.fetch(bgt.getKey(), null);

			logger.debug(">calling bgt.activate()");
			bgt.activate(request.getRemoteUser());
			// The reloaded budget replaces the viewbean's bean only after activate returns without
			// an exception.
			vb.setDatabean(bgt);
		}
		catch (IsManUserMissingException imue)
		{
			logger.debug("Errors found: IsManUserMissingException");
			errors.add("formError", new ActionMessage(imue.getMessage()));
		}
		catch (BudgetNotApprovedException le)
		{
			logger.debug("Errors found: BudgetNotApprovedException");
			errors.add("formError"
					, new ActionMessage(le.getMessage()));
		}
		catch (BudgetActivatedException le)
		{
			logger.debug("Errors found: BudgetActivatedException");
			errors.add("formError"
					, new ActionMessage(le.getMessage()));
		}
		catch (BudgetNotSealedException le)
		{
			logger.debug("Errors found: BudgetNotSealedException");
			errors.add("formError"
					, new ActionMessage(le.getMessage()));
		}
		catch (IsManException imex)
		{
			// IsManException and the general Exception clause both end in Utils.toActionMessages;
			// the separate clause only changes the log text.
			logger.debug("IsManException found", imex);
			Utils.toActionMessages(imex, errors);
		}
		catch (Exception ex)
		{
			logger.debug("Exception found", ex);
			Utils.toActionMessages(ex, errors);
		}

		// Finish with
		if (errors.isEmpty())
		{
			request.setAttribute("TRACER_ACTIVITY", "update");
			forward = updatePartial(mapping, form, request, response);
			LoggerUtils.push(request, "activate");
			Tracer.response(logger, vb.getBeanDescription());
		}
		else
		{
			// On failure the viewbean still receives bgt. That is the reloaded copy if the fetch
			// succeeded, or the form's original bean if the fetch itself threw.
			vb.setDatabean(bgt);
			saveErrors(request, errors);
			forward = mapping.findForward("edit");
			Tracer.error(logger);
		}
		logger.debug(">Forwarding to 'success' page");
		saveToken(request);
		return forward;
	}


	public ActionForward deactivate(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
	{
		// Extract attributes we will need and return if secured
		String home = (String)request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(home)) home="enter";
		if (request.getRemoteUser()==null) return (mapping.findForward(home));

		LoggerUtils.push(request, "deactivate");
		LoggerUtils.setupMDC(request, "deactivate");

		// Setup context used by views and set variables
		BgtBudgetVB  vb = (BgtBudgetVB) form;
		Tracer.request(logger, "deactivate", vb);
		ActionForward forward = securityCheck("deactivate", mapping, request, form);
		if (forward != null)  return(forward); // not authorized


		// reload the entire budget from storage before changing its state
		Budget  bgt = vb.getBean();
		ActionMessages errors = new ActionMessages();
		try
		{
			DAOProxy dao = vb.getDAO();
			dao.setJbClass(Budget.class);
			// Reloads by key, as activate does. Here the viewbean's bean is replaced only on
			// success, so after a failure the form keeps its earlier bean.
			bgt = (Budget)dao.fetch(bgt.getKey(), null);

			logger.debug(">calling bgt.deactivate()");
			bgt.deactivate(request.getRemoteUser());
		}
		catch (IsManUserMissingException imue)
		{
			logger.debug("Errors found: IsManUserMissingException");
			errors.add("formError", new ActionMessage(imue.getMessage()));
		}
		catch (BudgetNotActivatedException le)
		{
			logger.debug("Errors found: BudgetNotActivatedException");
			errors.add("formError"
					, new ActionMessage(le.getMessage()));
		}
		catch (Exception ex)
		{
			logger.debug("Exception found", ex);
			Utils.toActionMessages(ex, errors);
		}

		// Finish with
		if (errors.isEmpty())
		{
			vb.setDatabean(bgt);
			request.setAttribute("TRACER_ACTIVITY", "update");
			forward = updatePartial(mapping, form, request, response);
			LoggerUtils.push(request, "deactivate");
			Tracer.response(logger, vb.getBeanDescription());
		}
		else
		{
			saveErrors(request, errors);
			forward = mapping.findForward("edit");
			Tracer.error(logger);
		}
		logger.debug(">Forwarding to 'success' page");
		saveToken(request);
		return forward;
	}

	public ActionForward undoActivation(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
	{
		// Extract attributes we will need and return if secured
		String home = (String)request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(home)) home="enter";
		if (request.getRemoteUser()==null) return (mapping.findForward(home));

		LoggerUtils.push(request, "undoActivation");
		LoggerUtils.setupMDC(request, "undoActivation");

		// Setup context used by views and set variables
		BgtBudgetVB  vb = (BgtBudgetVB) form;
		Tracer.request(logger, "undo activation", vb);
		ActionForward forward = securityCheck("undoActivation", mapping, request, form);
		if (forward != null)  return(forward); // not authorized


		// reload the entire budget from storage before changing its state
		Budget  bgt = vb.getBean();
		ActionMessages errors = new ActionMessages();
		try
		{
			DAOProxy dao = vb.getDAO();
			dao.setJbClass(Budget.class);
			// Reloads from storage before the state change, so undoActivation checks the persisted
			// budget.
			bgt = (Budget)dao.fetch(bgt.getKey(), null);

			logger.debug(">calling bgt.undoActivation()");
			bgt.undoActivation(request.getRemoteUser());
		}
		catch (IsManUserMissingException imue)
		{
			logger.debug("Errors found: IsManUserMissingException");
			// In this method, every exception, including the budget-specific ones, is converted by
			// Utils.toActionMessages rather than having its message used as a resource key.
			Utils.toActionMessages(imue, errors);
		}
		catch (BudgetExpensesBegunException le)
		{
			logger.debug("Errors found: BudgetExpensesBegunException");
			Utils.toActionMessages(le, errors);
		}
		catch (BudgetNotActivatedException le)
		{
			logger.debug("Errors found: BudgetNotActivatedException");
			Utils.toActionMessages(le, errors);
		}
		catch (BudgetPeriodActivatedException le)
		{
			logger.debug("Errors found: BudgetPeriodActivatedException");
			Utils.toActionMessages(le, errors);
		}
		catch (Exception ex)
		{
			logger.debug("Exception found", ex);
			Utils.toActionMessages(ex, errors);
		}

		// Finish with
		if (errors.isEmpty())
		{
			// Marks the update as a reversal while the reloaded budget is persisted, then clears
			// the flag.
			vb.setReversing(true);
			vb.setDatabean(bgt);
			request.setAttribute("TRACER_ACTIVITY", "update");
			forward = updatePartial(mapping, form, request, response);
			vb.setReversing(false);
			LoggerUtils.push(request, "undoActivation");
			Tracer.response(logger, vb.getBeanDescription());
		}
		else
		{
			saveErrors(request, errors);
			forward = mapping.findForward("edit");
			Tracer.error(logger);
		}
		logger.debug(">Forwarding to 'success' page");
		saveToken(request);
		return forward;
	}

	public ActionForward delete(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
	{
		// Extract attributes we will need and return if secured
		String home = (String)request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(home)) home="enter";
		if (request.getRemoteUser()==null) return (mapping.findForward(home));

		LoggerUtils.push(request, "delete");
		LoggerUtils.setupMDC(request, "delete");

		// Setup context used by views and set variables
		BgtBudgetVB  vb = (BgtBudgetVB) form;
		Tracer.request(logger, "delete", vb);
		// The trace activity is set before the guards, so a refused delete is traced under
		// "delete" too.
		request.setAttribute("TRACER_ACTIVITY", "delete");


		// do not allow to remove approved or activated budgets
		Budget  bgt = vb.getBean();
		ActionMessages messages = new ActionMessages();
		// Approval is checked before activation. Because of the else-if, only one message is added
		// even when both conditions hold.
		if (bgt.isApprovalStarted())
		{
			ActionMessage msg = new ActionMessage("error.budget.approved");
			messages.add("statusMessages", msg);
		}
		else if (bgt.isActivated())
		{
			ActionMessage msg = new ActionMessage("error.budget.activated");
			messages.add("statusMessages", msg);
		}
		if (!messages.isEmpty())  // handle errors, if present
		{
			logger.debug(">>> errors PRESENT");
			saveErrors(request, messages);
			// The refused request still saves a token and shows "edit", so the user can go on with
			// the same page.
			saveToken(request);
			Tracer.error(logger);
			return mapping.findForward("edit");
		}

		// The superclass delete runs only when the budget has neither started approval nor been
		// activated.
		return (super.delete(mapping, form, request, response));
	}


	public ActionForward incinerate(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
	{
		// Extract attributes we will need and return if secured
		String home = (String)request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(home)) home="enter";
		if (request.getRemoteUser()==null) return (mapping.findForward(home));

		LoggerUtils.push(request, "incinerate");
		LoggerUtils.setupMDC(request, "incinerate");

		// Setup context used by views and set variables
		BgtBudgetVB  vb = (BgtBudgetVB) form;
		Tracer.request(logger, "incinerate", vb);
		request.setAttribute("TRACER_ACTIVITY", "incinerate");


		// do not allow to remove approved or activated budgets
		Budget  bgt = vb.getBean();
		ActionMessages messages = new ActionMessages();
		// Uses the same approval and activation guards as delete before handing over to the
		// superclass incinerate.
		if (bgt.isApprovalStarted())
		{
			ActionMessage msg = new ActionMessage("error.budget.approved");
			messages.add("statusMessages", msg);
		}
		else if (bgt.isActivated())
		{
			ActionMessage msg = new ActionMessage("error.budget.activated");
			messages.add("statusMessages", msg);
		}
		if (!messages.isEmpty())  // handle errors, if present
		{
			logger.debug(">>> errors PRESENT");
			saveErrors(request, messages);
			saveToken(request);
			Tracer.error(logger);
			return mapping.findForward("edit");
		}

		// The superclass incinerate runs only after both guards have passed.
		return (super.incinerate(mapping, form, request, response));
	}
}
