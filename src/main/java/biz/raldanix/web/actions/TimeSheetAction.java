/*
 * Struts dispatch actions for timesheets, grouped into three kinds of handler: listings, state
 * changes, and overtime payments. The three listing handlers run a named DAO query, sort the
 * result and load reports before forwarding to "browse". The close, reopen, delete and incinerate
 * handlers check the timesheet's state, write audit-trail entries and then hand off to inherited
 * persistence methods. The overtime handlers validate the timesheet and its period, build or
 * remove a Payment, resolve its general-ledger accounts, and run TimeSheetPaymentTask through the
 * form's DAOProxy. Because one proxy is reused across entity classes, its bean class is reset
 * before every query, load or task.
 */
package biz.raldanix.web.actions;

import biz.raldanix.account.AccountBalance;
import biz.raldanix.account.BankAccount;
import biz.raldanix.account.GLAccount;
import biz.raldanix.account.Payment;
import biz.raldanix.account.PaymentInfo;
import biz.raldanix.account.TimePeriod;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Employee;
import biz.raldanix.base.PreferenceSet;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.dao.tasks.hibernate.TimeSheetPaymentTask;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.payroll.TimeSheet;
import biz.raldanix.report.Report;
import biz.raldanix.taxes.Deduction;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;
import biz.raldanix.util.Utils;
import biz.raldanix.web.App;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.forms.TimeSheetVB;
import biz.raldanix.web.forms.ViewUtils;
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

/**
 * Every public handler starts the same way: it reads the "home" page name from the session, falls
 * back to "enter" when that is blank, and sends requests with no remote user to that page before
 * any logging or work.
 */
public class TimeSheetAction extends SuperDispatcher
{
    /**
     * Static so that the static helper removeOTPayment can log through the same logger as the
     * instance methods.
     */
    protected static Log logger = LogFactory.getLog(TimeSheetAction.class);

    /**
     * Lists the timesheets returned by the "open_timesheets" query, sorted and with their latest
     * reports loaded, on the "browse" page.
     */
    public ActionForward readOpen(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        ActionForward forward = null;
        String sPage = (String) request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(sPage))
            sPage = "enter";
        if (request.getRemoteUser() == null)
        {
            return mapping.findForward(sPage);
        }
        LoggerUtils.push(request, "readOpen");
        LoggerUtils.setupMDC(request, "readOpen");
        Viewbean viewbean = (Viewbean) form;
        Tracer.request(logger,"read open",viewbean.getBeanClass());
        // Listings pass NOT_VALIDATE_TOKEN, so a plain read needs no page token; a non-null
        // forward from init or securityCheck ends the request at that forward.
        if ((forward =init(mapping, form, request, NOT_VALIDATE_TOKEN)) != null)
        {
            return forward;
        }
        if ((forward = securityCheck("read", mapping, request, form)) != null)
        {
            return forward;
        }
        // The bean class must be set on the proxy before the named query runs, so that the query
        // targets the form's entity.
        DAOProxy dao = viewbean.getDAO();
        dao.setJbClass(viewbean.getBeanClass());
        // fetch only shallow properties
        dao.setFetchProps(viewbean.getLazyMembersForBrowse());
        // The result is cast to List when sorted, so a non-null result from this query must be a
        // List.
        Collection collection = dao.getObjects("open_timesheets");
        // A null result becomes an empty list so that size() and isEmpty() below still work.
        // Otherwise the form's comparator takes precedence; natural ordering is used only when no
        // comparator exists and the first element is Comparable; in any other case the DAO order
        // is kept.
        if (collection == null)
        {
            logger.debug(">Null collection");
            collection = new ArrayList();
        }
        else if (!collection.isEmpty() && viewbean.getComparator() != null)
            Collections.sort((List) collection, viewbean.getComparator());
        else if (!collection.isEmpty()
                && (collection.toArray()[0] instanceof Comparable))
            Collections.sort((List) collection);
        // The sorted collection is stored on the form before fetchReports, which receives the form
        // rather than the collection.
        viewbean.setCollection(collection);
        /*****************************************************
         * load the latest reports for each timesheet object
         ****************************************************/
        if (!collection.isEmpty())
        {
            logger.debug("loading reports)");
            // Reports are loaded only for a non-empty listing, using the listing display mode.
            this.fetchReports(request, viewbean, Report.DISPLAY_FROM_LISTING); // fetch
                                                                                           // the
                                                                                           // latest
                                                                                           // reports
                                                                                           // for
                                                                                           // each
                                                                                           // object
        }
        // pass the actionPath parameter on to the view
        String actionPath = request.getParameter("actionPath");
        // A blank actionPath is not copied, so the view sees the request attribute only when the
        // caller supplied a real value.
        if (!ConvertUtils.isBlank(actionPath))
        {
            request.setAttribute("actionPath", actionPath);
        }
        Tracer.searchResult(logger,collection.size());
        return mapping.findForward("browse");

    }

    /**
     * Same flow as readOpen, but it lists the rows of the "unpaid_timesheets" query.
     */
    public ActionForward readUnpaid(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        ActionForward forward = null;
        String sPage = (String) request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(sPage))
            sPage = "enter";
        if (request.getRemoteUser() == null)
        {
            return mapping.findForward(sPage);
        }
        LoggerUtils.push(request, "readUnpaid");
        LoggerUtils.setupMDC(request, "readUnpaid");
        Viewbean viewbean = (Viewbean) form;
        Tracer.request(logger,"read unpaid",viewbean.getBeanClass());
        if ((forward = init(mapping, form, request, NOT_VALIDATE_TOKEN)) != null)
        {
            return forward;
        }
        if ((forward = securityCheck("read", mapping, request, form)) != null)
        {
            return forward;
        }
        DAOProxy dao = viewbean.getDAO();
        dao.setJbClass(viewbean.getBeanClass());
        // fetch only shallow properties
        dao.setFetchProps(viewbean.getLazyMembersForBrowse());
        // Named query for unpaid timesheets; null, comparator and natural-order handling below
        // match readOpen.
        Collection collection = dao.getObjects("unpaid_timesheets");
        if (collection == null)
        {
            logger.debug(">Null collection");
            collection = new ArrayList();
        }
        else if (!collection.isEmpty() && viewbean.getComparator() != null)
            Collections.sort((List) collection, viewbean.getComparator());
        else if (!collection.isEmpty()
                && (collection.toArray()[0] instanceof Comparable))
            Collections.sort((List) collection);
        viewbean.setCollection(collection);
        /*****************************************************
         * load the latest reports for each timesheet object
         ****************************************************/
        if (!collection.isEmpty())
        {
            logger.debug("loading reports)");
            // Reports are fetched in listing mode only when at least one timesheet was found.
            this.fetchReports(request, viewbean, Report.DISPLAY_FROM_LISTING); // fetch
                                                                                           // the
                                                                                           // latest
                                                                                           // reports
                                                                                           // for
                                                                                           // each
                                                                                           // object
        }
        // pass the actionPath parameter on to the view
        String actionPath = request.getParameter("actionPath");
        if (!ConvertUtils.isBlank(actionPath))
        {
            request.setAttribute("actionPath", actionPath);
        }
        ActionForward output = mapping.findForward("browse");
        Tracer.searchResult(logger,collection.size());
        return output;
    }

    /**
     * Lists timesheets from the "latest_timesheets" query, which receives a cutoff date three
     * months before now as its "date" parameter.
     */
    public ActionForward readLatest(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        ActionForward forward = null;
        String sPage = (String) request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(sPage))
            sPage = "enter";
        if (request.getRemoteUser() == null)
        {
            return mapping.findForward(sPage);
        }
        LoggerUtils.push(request, "readLatest");
        LoggerUtils.setupMDC(request, "readLatest");
        Viewbean viewbean = (Viewbean) form;
        Tracer.request(logger,"read latest",viewbean.getBeanClass());
        if ((forward = init(mapping, form, request, NOT_VALIDATE_TOKEN)) != null)
        {
            return forward;
        }
        // security check
        if ((forward = securityCheck("read", mapping, request, form)) != null)
        {
            return forward;
        }
        DAOProxy dao = viewbean.getDAO();
        dao.setJbClass(viewbean.getBeanClass());
        // Calendar.add clamps the day of month when the target month is shorter. For example, 31
        // May minus three months gives 28 or 29 February, with the current time of day kept.
        Calendar calendar= Calendar.getInstance();
        calendar.add(Calendar.MONTH, -3);
        Date date = calendar.getTime();
        // Parameter names and values are matched by index, so the two arrays must keep the same
        // length and order.
        String[] propertiesName={"date"};
        Object[] propertiesValue={date};        
        // fetch only shallow properties
        dao.setFetchProps(viewbean.getLazyMembersForBrowse());
        
        // Unlike the other listings, this query takes the cutoff date as a named parameter.
        Collection collection = dao.getObjects("latest_timesheets",propertiesValue,propertiesName);
        if (collection == null)
        {
            logger.debug(">Null collection");
            collection = new ArrayList();
        }
        else if (!collection.isEmpty() && viewbean.getComparator() != null)
            Collections.sort((List) collection, viewbean.getComparator());
        else if (!collection.isEmpty()
                && (collection.toArray()[0] instanceof Comparable))
            Collections.sort((List) collection);
        // The form gets the sorted collection before report loading, as in the other listing
        // handlers.
        viewbean.setCollection(collection);
        /*****************************************************
         * load the latest reports for each timesheet object
         ****************************************************/
        if (!collection.isEmpty())
        {
            logger.debug("loading reports)");
            this.fetchReports(request, viewbean, Report.DISPLAY_FROM_LISTING); // fetch
                                                                                           // the
                                                                                           // latest
                                                                                           // reports
                                                                                           // for
                                                                                           // each
                                                                                           // object
        }
        // pass the actionPath parameter on to the view
        String actionPath = request.getParameter("actionPath");
        if (!ConvertUtils.isBlank(actionPath))
        {
            request.setAttribute("actionPath", actionPath);
        }
        Tracer.searchResult(logger,collection.size());
        ActionForward output = mapping.findForward("browse");
        logger.debug(">Forwarding to 'success' page");
        return output;
    }

    /**
     * Closes the timesheet held by the form and saves it through updatePartial. A partial
     * timesheet is rejected and the user is sent back to the edit page.
     */
    public ActionForward close(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        ActionForward forward = null;
        String sPage = (String) request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(sPage))
            sPage = "enter";
        if (request.getRemoteUser() == null)
        {
            return mapping.findForward(sPage);
        }
        LoggerUtils.push(request, "close");
        LoggerUtils.setupMDC(request, "close");
        Viewbean viewbean = (Viewbean) form;
        // The trace records the form's databean and its description rather than the whole form.
        Tracer.request(logger,"close",viewbean.getDatabean(),viewbean.getBeanDescription());
        if ((forward = securityCheck("close", mapping, request, form)) != null)
        {
            return forward;
        }
        TimeSheet timeSheet = (TimeSheet) viewbean.getDatabean();
        // A partial timesheet may not be closed. An error is shown on the edit page with a fresh
        // token so that the form can be submitted again.
        if (timeSheet.isPartial())
        {
            // don't let a partial timeSheet be closed
            ActionMessages errors = new ActionMessages();
            errors.add("statusMessages", new ActionMessage(
                    "error.isman.timesheet.partial"));
            saveErrors(request, errors);
            saveToken(request);
            Tracer.error(logger);
            return mapping.findForward("edit");
        }
        // The closing user and time come from the request and the system clock at the moment of
        // closing.
        timeSheet.setClosed(true);
        timeSheet.setClosedBy(request.getRemoteUser());
        timeSheet.setClosedDate(Calendar.getInstance().getTime());
        // The employee's hourly salary at closing time is kept on the timesheet, using the value
        // returned by replica().
        timeSheet.setHourlyRateSnapshot(timeSheet.getEmployee()
                .getSalaryHourly().replica());
        // The audit entry carries the timesheet's amount as text, next to the closing user.
        timeSheet.insertAuditTrail(request.getRemoteUser(),
                "audittrail.timesheet.closed", timeSheet.getAmount()
                        .toString());
        // The activity is recorded as "update" for tracing before the bean is saved.
        request.setAttribute("TRACER_ACTIVITY", "update");
        // Saving is delegated to updatePartial, and its forward becomes this handler's result.
        ActionForward update = updatePartial(mapping, form, request,
                response);
        logger.debug(">Forwarding to 'success' page");
        // A new token is saved after the update so that the next page can submit again.
        saveToken(request);
        return update;
    }

    /**
     * Reopens a closed timesheet and records it in the audit trail.
     */
    public ActionForward reopen(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        ActionForward forward = null;
        String sPage = (String) request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(sPage))
            sPage = "enter";
        if (request.getRemoteUser() == null)
        {
            return mapping.findForward(sPage);
        }
        LoggerUtils.push(request, "reopen");
        LoggerUtils.setupMDC(request, "reopen");
        TimeSheetVB myForm = (TimeSheetVB) form;
        Tracer.request(logger,"reopen",myForm);
        if ((forward = securityCheck("reopen", mapping, request, form)) != null)
        {
            return forward;
        }
        // Reopening works on the form's bean. Only the closing user and date are cleared here; the
        // form's reOpen flag is set for the save that follows.
        TimeSheet timeSheet = myForm.getBean();
        myForm.setReOpen(true);
        // clear the closing audit trail properties
        timeSheet.setClosedBy(null);
        timeSheet.setClosedDate(null);
        // record the 'Re Open' activity in the audit trail
        timeSheet.insertAuditTrail(request.getRemoteUser(),
                "audittrail.timesheet.reopen");
        request.setAttribute("TRACER_ACTIVITY", "update");
        ActionForward update = updatePartial(mapping, form, request,
                response);
        logger.debug(">Forwarding to 'success' page");
        saveToken(request);
        return update;
    }

    /**
     * Deletes the timesheet through the inherited delete, but only when it is neither batched nor
     * linked to a payment.
     */
    @Override
    public ActionForward delete(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        String sPage=(String) request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(sPage)) sPage="enter";
		if (request.getRemoteUser() == null)
		{
		    return mapping.findForward(sPage);
		}
        LoggerUtils.push(request, "delete");
        LoggerUtils.setupMDC(request, "delete");
        TimeSheetVB myForm = (TimeSheetVB) form;
        Tracer.request(logger,"delete",myForm);
        TimeSheet timeSheet = myForm.getBean();
        // Both checks add to the same message list, so a timesheet that fails both shows both
        // reasons on the edit page.
        ActionMessages errors = new ActionMessages();
        if (timeSheet.isBatched())
        {
            // don't let a batched bean be deleted
            errors.add("statusMessages", new ActionMessage(
                    "error.timeSheet.batch"));
        }
        if (timeSheet.getPayment() != null)
        {
            // can't delete a timesheet that has an associated payment
            errors.add("statusMessages", new ActionMessage(
                    "error.isman.timesheet.payment.exists"));
        }
        // On any error nothing is deleted: the user returns to "edit" with a new token.
        if (!errors.isEmpty())
        {
            logger.debug(">>> errors PRESENT");
            saveErrors(request, errors);
            saveToken(request);
            Tracer.error(logger);
            return mapping.findForward("edit");
        }
        // The deletion audit entry is written on the bean before super.delete runs.
        timeSheet.insertAuditTrail(request.getRemoteUser(),
                "audittrail.timesheet.deleted");
        request.setAttribute("TRACER_ACTIVITY", "delete");
        return super.delete(mapping, form, request,
                response);
    }

    /**
     * Same guards as delete, applied before the inherited incinerate. Unlike delete, no
     * audit-trail entry is added here.
     */
    @Override
    public ActionForward incinerate(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        String sPage=(String) request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(sPage)) sPage="enter";
		if (request.getRemoteUser() == null)
		{
		    return mapping.findForward(sPage);
		}
        LoggerUtils.push(request, "incinerate");
        LoggerUtils.setupMDC(request, "incinerate");
        TimeSheetVB myForm = (TimeSheetVB) form;
        Tracer.request(logger,"incinerate",myForm);
        TimeSheet timeSheet = myForm.getBean();
        ActionMessages errors = new ActionMessages();
        // A batched timesheet or one with a payment is refused; all failures are collected before
        // returning.
        if (timeSheet.isBatched())
        {
            // don't let a batched bean be deleted
            errors.add("statusMessages", new ActionMessage(
                    "error.timeSheet.batch"));
        }
        if (timeSheet.getPayment() != null)
        {
            // can't delete a timesheet that has an associated payment
            errors.add("statusMessages", new ActionMessage(
                    "error.isman.timesheet.payment.exists"));
        }
        if (!errors.isEmpty())
        {
            logger.debug(">>> errors PRESENT");
            saveErrors(request, errors);
            saveToken(request);
            Tracer.error(logger);
            return mapping.findForward("edit");
        }
        // The activity is traced as "incinerate" rather than "delete".
        request.setAttribute("TRACER_ACTIVITY", "incinerate");
        return super.incinerate(mapping, form, request,
                response);
    }

    /**
     * Removes the overtime payment linked to a closed timesheet through the "removeOTPayment"
     * task. On success the edit page shows the changed bean; on failure the timesheet is reloaded
     * from storage before the edit page is shown.
     */
    public ActionForward removeOvertimePayment(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException
    {
        ActionForward forward = null;
        String sPage=(String) request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(sPage)) sPage="enter";
		if (request.getRemoteUser() == null)
		{
		    return mapping.findForward(sPage);
		}
        LoggerUtils.push(request, "removeOvertimePayment");
        LoggerUtils.setupMDC(request, "removeOvertimePayment");
        TimeSheetVB myForm = (TimeSheetVB) form;
        Tracer.request(logger,"remove overtime payment",myForm);
        /* validate page token */
        if ((forward = init(mapping, form, request, VALIDATE_TOKEN)) != null)
        {
            return forward;
        }
        // security check
        if ((forward = securityCheck("removeOTPayment", mapping, request, form)) != null)
        {
            return forward;
        }
        ActionMessages errors = new ActionMessages();
        //get the Bean
        TimeSheet timeSheet = myForm.getBean();
        // The key is kept so that the timesheet can be reloaded from storage if removal fails.
        Long myKey = timeSheet.getKey();
        logger.debug(">>> payee: " + timeSheet.getEmployee().getName());
        DAOProxy dao = myForm.getDAO();
        //identify the bean class 
        dao.setJbClass(myForm.getBeanClass());
        //remove overtime payment
        try
        {
            // The checks run in a fixed order: not batched, closed, has a payment, payment not
            // printed, payment not partially approved. Each adds its message and throws at once,
            // so only the first failure is reported.
            if (timeSheet.isBatched())
            {
                errors.add("statusMessages", new ActionMessage(
                        "error.timeSheet.batch"));
                // The "statusMessages" message marks the error as already added; the catch block
                // below skips converting it again.
                throw new IsManException("statusMessages");
            }
            if (!timeSheet.isClosed())
            {
                errors.add("statusMessages", new ActionMessage(
                        "error.isman.timesheet.open"));
                throw new IsManException("statusMessages");
            }
            if (timeSheet.getPayment() == null)
            {
                errors.add("statusMessages", new ActionMessage(
                        "error.isman.timesheet.payment.empty"));
                throw new IsManException("statusMessages");
            }
            if (timeSheet.getPayment().isPrinted())
            {
                errors.add("statusMessages", new ActionMessage(
                        "error.isman.timesheet.payment.printed"));
                throw new IsManException("statusMessages");
            }
            if (timeSheet.getPayment().isPartiallyApproved())
            {
                errors.add("statusMessages", new ActionMessage(
                        "error.isman.timesheet.payment.partiallyApproved"));
                throw new IsManException("statusMessages");
            }
            logger.debug(">>> removing payment");
            // The stamp and audit entry are applied to the in-memory bean before the task runs, so
            // the task receives them.
            timeSheet.stampBean(request.getRemoteUser());
            timeSheet.insertAuditTrail(request.getRemoteUser(),
                    "audittrail.timesheet.removeOvertimePayment");
            // The helper sets the proxy's bean class to the timesheet's runtime class and adds any
            // task failure to errors.
            Object modifiedBean = removeOTPayment(timeSheet, dao, request, errors);
            // The helper pushed its own logging context, so this handler's context is pushed
            // again.
            LoggerUtils.push(request, "removeOvertimePayment");
            LoggerUtils.setupMDC(request, "removeOvertimePayment");
            // check for errors
            if (!errors.isEmpty())
            {
                // A general "remove payment" message is added after the task's specific messages,
                // and the sentinel exception sends control to the shared error path.
                errors.add("statusMessages", new ActionMessage(
                "error.isman.remove.payment"));
                throw new IsManException("statusMessages");
            }
            else
            {
                logger.debug(">>> payment removed");
                try
                {
                    // The view is refreshed from the bean the task returned. A failure here is
                    // turned into messages, but the edit page is still returned.
                    myForm.populateView((Databean) modifiedBean,request);
                    
                } catch (Exception e) 
                {
                    logger.error("Errors found 1:", e);
                    Utils.toActionMessages(e,errors);
                }
                saveErrors(request, errors);
                saveToken(request);
                Tracer.response(logger,myForm.getBeanDescription());
                return mapping.findForward("edit");
            }                
        }
        catch (IsManException ime)
        {
            // Any other message is turned into action messages; a sentinel exception has already
            // added its messages.
            if (!"statusMessages".equals(ime.getMessage()))
            {
                logger.debug(">>> isman Exception", ime);
                Utils.toActionMessages(ime, errors);
            }
        }
        catch (Exception re)
        {
            logger.debug(">>> problems while trying to update", re);
            // Unexpected exceptions are reduced to a general message; the cause goes only to the
            // debug log.
            errors.add("statusMessages", new ActionMessage(
                    "error.errors.encountered"));
        }
        // On failure the in-memory timesheet may carry the stamp and audit entry added above, so
        // the view is rebuilt from a fresh load.
        if (!errors.isEmpty())
        {
            logger.debug(">>> errors PRESENT");
            LoggerUtils.debugMessages(errors,logger);
            //setup the DAO
            dao.setJbClass(TimeSheet.class);
            //reload the bean
            TimeSheet timeSheet2 = (TimeSheet) dao.fetch(myKey,new String[] {"entries"});
            logger.debug(">>> timesheet reloaded:" + (timeSheet2==null ? " NULL":timeSheet2.getKey().toString()));
            //populate the view
            try
            {
                myForm.populateView(timeSheet2,request);
            } catch (Exception e) 
            {
                logger.error("Errors found 2:", e);
                Utils.toActionMessages(e,errors);
            }
            saveErrors(request, errors);
            saveToken(request);
            Tracer.error(logger);
            return mapping.findForward("edit");
        }
        // Reached only when an exception was caught but left no messages; the user then goes to
        // "browseAction".
        Tracer.response(logger,myForm.getBeanDescription());
        forward = mapping.findForward("browseAction");
        return forward;
    }
    /**
     * Builds an overtime Payment for a closed timesheet, resolves its accounts, applies business
     * rules and saves it through the "createOTPayment" task. It then shows the timesheet, reloaded
     * with the new payment attached.
     */
    public ActionForward generateOvertimePayment(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException
    {
        ActionForward forward = null;
        String sPage=(String) request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(sPage)) sPage="enter";
		if (request.getRemoteUser() == null)
		{
		    return mapping.findForward(sPage);
		}
        LoggerUtils.push(request, "generateOvertimePayment");
        LoggerUtils.setupMDC(request, "generateOvertimePayment");
        TimeSheetVB myForm = (TimeSheetVB) form;
        Tracer.request(logger,"generate overtime payment",myForm);
        /* validate page token */
        if ((forward = init(mapping, form, request, VALIDATE_TOKEN)) != null)
        {
            return forward;
        }
        // security check
        if ((forward = securityCheck("generate", mapping, request, form)) != null)
        {
            return forward;
        }
        ActionMessages errors = new ActionMessages();
        //get the Bean
        TimeSheet timeSheet = myForm.getBean();
        // The payee name is logged only when the form holds a timesheet.
        if (timeSheet != null)
        {
            logger.debug(">>> payee: " + timeSheet.getEmployee().getName());
        }
        TimePeriod timePeriod=null;
        try
        {
            // Unlike removeOvertimePayment, these checks collect every failure and throw only once
            // at the end, so all reasons are shown together.
            if (timeSheet.isBatched())
            {
                errors.add("statusMessages", new ActionMessage(
                        "error.timeSheet.batch"));
            }
            if (!timeSheet.isClosed())
            {
                errors.add("statusMessages", new ActionMessage(
                        "error.isman.timesheet.open"));
            }
            // The time period is loaded fresh by key, so its closed and activated flags reflect
            // stored state rather than the timesheet's copy.
            DAOProxy dao = myForm.getDAO(TimePeriod.class);
            timePeriod = (TimePeriod) dao.load(timeSheet.getTimePeriod().getKey());
            // The payment needs a period that is still open and has been activated.
            if (timePeriod.isClosed())
            {
                errors.add("statusMessages", new ActionMessage(
                        "error.timePeriod.closed"));
            }
            if (!timePeriod.isActivated())
            {
                errors.add("statusMessages", new ActionMessage(
                        "error.timePeriod.notActivated"));
            }

            if (!errors.isEmpty())
            {
                throw new IsManException("statusMessages");
            }
            
            // A single timestamp is used for both the payment's issue date and the timesheet's
            // payment-creation date.
            Date now = Calendar.getInstance().getTime();
            Payment payment = new Payment();
            payment.setIssuedDate(now);
            payment.setPayee(timeSheet.getEmployee());
            // The parent type is taken from the employee's key type, linking the payment to that
            // kind of payee.
            payment.setParentType(timeSheet.getEmployee()
                    .getKeyType());
            payment.setPayeeName(timeSheet.getEmployee().getName());
            payment .setTimePeriod(timePeriod);
            payment.setType(PaymentInfo.Type.PayrollOvertime);
            payment.setDepartment(timeSheet.getEmployee().getDepartment());
            // Gross equals the timesheet's overtime and bonus total; net is set equal to gross, so
            // no deduction is subtracted here.
            payment.setGrossAmount(timeSheet.getOvertimeAndBonusTotal());
            payment.setNetAmount(payment.getGrossAmount());
            // A zero or negative net amount is rejected with a message that includes the amount
            // and the payee name.
            if (payment.getNetAmount().getAmount() <= 0)
            {
                errors.add("statusMessages", new ActionMessage(
                        "error.payment.amountIncorrect", payment
                                .getNetAmount().toString(), payment
                                .getPayeeName()));
                throw new IsManException("statusMessages");
            }
            Deduction deduction = new Deduction();
            deduction.setCurrency(payment.getNetAmount().getCurrency());
            // The deduction's bonus is one twelfth of gross, in the payment's currency; for
            // example, a gross of 1200 gives a bonus of 100.
            deduction
                    .setBonus(Money.divide(payment.getGrossAmount(), 12D));
            payment.setDeduction(deduction);
            logger.debug(">>> loading accounts into the new payment");
            // set the debit and credit accounts
            populatePaymentAccounts(payment, request, errors, dao);
            // Both beans are stamped with the current user before the payment is linked and
            // sealed.
            payment.stampBean(request.getRemoteUser());
            // stampTimeSheet
            timeSheet.stampBean(request.getRemoteUser());
            timeSheet.setPaymentCreatedBy(request.getRemoteUser());
            timeSheet.setPaymentCreationDate(now);
            // record the payment generation in the audit trail
            timeSheet.insertAuditTrail(request.getRemoteUser(),
                    "audittrail.timesheet.generatedPayment");
            // link the payment to the timesheet
            payment.setTimeSheet(timeSheet);
            // seal the payment
            payment.seal(request.getRemoteUser());
            /*****************************************************
             * Enforce business rules
             ****************************************************/
            logger.debug(">>> enforcing business rules");
            // A non-null forward from the business rules ends the request before anything is
            // saved.
            forward = this.enforceBusinessRules(mapping,request,payment,Payment.class);
            if (forward != null)
            {
                return forward;
            }
            //save TimeSheet and Payment
            logger.debug(">>> creating payment");
            // The task runs with the proxy set to Payment; a null result or any message in errors
            // counts as failure.
            final TimeSheet timeSheet2 = (TimeSheet) createOTPayment(payment, dao, request, errors);
            LoggerUtils.push(request, "generateOvertimePayment");
            LoggerUtils.setupMDC(request, "generateOvertimePayment");
            if (errors.isEmpty() && timeSheet2 != null)
            {
                logger.debug(">>> payment created");
                //load the updated Bean with the new Payment attached to it
                dao.setJbClass(TimeSheet.class);
                myForm.populateView((TimeSheet) dao.load(timeSheet2.getKey()),request);
                saveToken(request);
                Tracer.response(logger,myForm.getBean().getPayment().getText());
                return mapping.findForward("edit");
            }
            else
            {
                errors.add("statusMessages", new ActionMessage(
                        "error.isman.create.payment"));
                // The exception has a null message, so the catch below neither treats it as the
                // sentinel nor converts it; the message added just above stays in errors.
                throw new IsManException();
            }                
        }
        catch (IsManException ime)
        {
            if (!"statusMessages".equals(ime.getMessage()))
            {
                logger.debug(">>> isman Exception", ime);
                // Only exceptions with a message are turned into action messages; a null message
                // would add nothing.
                if (ime.getMessage() != null)
                {
                    Utils.toActionMessages(ime, errors);
                }
            }
        }
        catch (Exception re)
        {
            logger.debug(">>> problems while trying to update", re);
            errors.add("statusMessages", new ActionMessage(
                    "error.errors.encountered"));
        }
        if (!errors.isEmpty())
        {
            logger.debug(">>> errors PRESENT)");
            saveErrors(request, errors);
            saveToken(request);
            // On failure the form gets back the in-memory timesheet, so the edit page shows what
            // the user submitted.
            myForm.setDatabean(timeSheet);
            Tracer.error(logger);
            return mapping.findForward("edit");
        }
        Tracer.response(logger,myForm.getBean().getPayment().getText());
        forward = mapping.findForward("browseAction");
        return forward;
    }

    /**
     * Runs TimeSheetPaymentTask's "createOTPayment" task on the payment, passing the current user.
     * It returns the single bean from the result, or null when there is no result, more than one
     * result, or an IsManException.
     */
    private Object createOTPayment(Databean databean, DAOProxy proxy,
            HttpServletRequest request, ActionMessages errors)
    {
        LoggerUtils.push(request, "createOTPayment");
        LoggerUtils.setupMDC(request, "createOTPayment");
        Object firstBean=null;
        logger.debug("creating new Payment object");
        Map options=new HashMap();
        options.put("task", "createOTPayment");
        options.put("currentUser",request.getRemoteUser());
        logger.debug("calling the TimeSheetPaymentTask: createOTPayment");

        Collection modifiedBeans;
        // The proxy is set to Payment because the task receives the payment bean.
        proxy.setJbClass(Payment.class);
        try 
        {
            modifiedBeans = proxy.performTask(databean ,TimeSheetPaymentTask.class,options);
            // Only a result with exactly one bean is used; any other size leaves the return value
            // null without adding an error.
            if (modifiedBeans != null && modifiedBeans.size() == 1)
            {
                firstBean = modifiedBeans.toArray()[0];
            }
        } catch (IsManException ime)
        {
            logger.debug("Exception encountered in the TimeSheetPaymentTask, forwarding the message to the applet: "+ime.getMessage());
            // The exception's message is used directly as a message key. Other exception types are
            // not caught here and reach the caller's general catch.
            errors.add("statusMessages", 
                    new ActionMessage(ime.getMessage()));
            firstBean=null;
        } 
        return firstBean;        
    }
    
    /**
     * Runs TimeSheetPaymentTask's "removeOTPayment" task on the given bean. It returns the single
     * changed bean, or null on failure or on any result size other than one.
     */
    private static Object removeOTPayment(Databean databean, DAOProxy proxy,
            HttpServletRequest request, ActionMessages errors)
    {
        LoggerUtils.push(request, "removeOTPayment");
        LoggerUtils.setupMDC(request, "removeOTPayment");
        Object firstBean=null;
        logger.debug("removing new Payment object");
        Map options=new HashMap();
        // Unlike createOTPayment, no currentUser option is passed to the task.
        options.put("task", "removeOTPayment");
        logger.debug("calling the TimeSheetPaymentTask: removeOTPayment");

        Collection modifiedBeans;
        // The bean class comes from the runtime class of the argument, so the caller must re-set
        // the proxy before loading another type.
        proxy.setJbClass(databean.getClass());
        try 
        {
            modifiedBeans = proxy.performTask(databean ,TimeSheetPaymentTask.class,options);
            if (modifiedBeans != null && modifiedBeans.size() == 1)
            {
                firstBean = modifiedBeans.toArray()[0];
            }
        } catch (IsManException ime)
        {
            logger.debug("Exception encountered in the TimeSheetPaymentTask: "+ime.getMessage());
            // Task failures are turned into messages under "statusMessages" by the utility, not
            // used as a raw message key.
            Utils.toActionMessages(ime, errors,"statusMessages");
            firstBean=null;
        } 
        if (firstBean != null)
        {
            logger.debug("modifiedBean is not null");
        }
        return firstBean;        
    }

    /**
     * Picks the payment's debit account from a preference set and its credit account from the
     * payee department's city. It checks account limits, currency and balance. If any check fails
     * or either account is missing, it throws IsManException with no message, leaving the
     * payment's accounts unset.
     */
    private void populatePaymentAccounts(Payment payment,
            HttpServletRequest request, ActionMessages errors, DAOProxy proxy)
            throws IsManException
    {
        LoggerUtils.push(request,"populatePaymentAccounts");
        LoggerUtils.setupMDC(request,"populatePaymentAccounts");
        GLAccount accountGl = null;
        GLAccount accountGlAux = null;
        String accNumber = null;
        String auxAccNumber = null;
        
        PreferenceSet theSet = null;
        // The name of the debit-account preference is itself looked up as a static view value.
        String prefName=ViewUtils.getStaticValue("overtime.preference.key.debitAccount");
        
        logger.debug("populatePaymentAccounts(): 1");
        // With no preference set, both accounts stay null and the check after this block reports
        // the missing-preference error.
        theSet = App.getPref("overtime.preference.title");
        if (theSet != null)
        {
        	// A fixed French description is set whenever the preference set exists.
        	payment.setDescription("Heures suppl\u00e9mentaires");
        	logger.debug("populatePaymentAccounts(): 5");
        	accNumber = theSet.getValue(prefName);
        	if (accNumber != null)
        	{
        		proxy.setJbClass(GLAccount.class);
                // When several GL accounts share the number, the first one returned is used.
                Collection col=proxy.getObjectsWhere("number", accNumber);
                Object anOb=null;
                if (col != null && !col.isEmpty())
                {
                   anOb=col.toArray()[0];
                }
                if (anOb != null)
                {
                    logger.debug("populatePaymentAccounts(): casting gl account");
                    
                    accountGl = (GLAccount) anOb;
                    // A limit of zero or less means no limit. Only a net amount strictly above the
                    // limit fails: with a limit of 500, a net of 500 passes and 500.01 fails.
                    if (accountGl.getLimitAmount() > 0 && payment.getNetAmount().getAmount() > accountGl.getLimitAmount())
                    {
                    	logger.debug("populatePaymentAccounts(): 6");
                    	errors.add("statusMessages", new ActionMessage("message.error.netAmount.higherThanAccount",accountGl.getNumber(),String.valueOf(accountGl.getLimitAmount())));
                    }
                    else
                    {
                    	logger.debug("populatePaymentAccounts(): account OK");
                    }
                }
        	}
        	
        	// the credit account depends on the city of the payee's department
        	proxy.setJbClass(Employee.class);
        	proxy.setFetchProps(new String[]{"department"});
        	// The payee is loaded with its department fetched so that the city can be read.
        	Employee empl=(Employee)proxy.load(payment.getPayee().getKey());
        	// A city starting with "cap", ignoring case, selects the first credit account number;
        	// every other city selects the second.
        	if (empl.getDepartment().getCity().toLowerCase().startsWith("cap"))
        	{
        		auxAccNumber="012-3005-000";
        	}
        	else
        	{
        		auxAccNumber="012-3008-000";
        	}
        	if (auxAccNumber != null)
        	{
                proxy.setJbClass(GLAccount.class);
                Collection col=proxy.getObjectsWhere("number", auxAccNumber);
                Object anOb=null;
                if (col != null && !col.isEmpty())
                {
                   anOb=col.toArray()[0];
                }
                if (anOb != null)
                {
                	logger.debug("populatePaymentAccounts(): casting gl bank account");
                    accountGlAux = (GLAccount) anOb;
            		// The credit side works through the GL account's auto-credit account, cast to
            		// BankAccount, and its control balance.
            		BankAccount autoCreditAccount=(BankAccount)accountGlAux.getAutoCreditAccount();
            		AccountBalance bal=autoCreditAccount.getControlBalance();
                    // The payment and the bank account must share a currency code, compared
                    // ignoring case, before any limits are checked.
                    if (!payment.getNetAmount().getCurrencyCode().equalsIgnoreCase(autoCreditAccount.getCurrencyCode()))
                    {
                    	errors.add("statusMessages", new ActionMessage("message.payment.currency.incompatible"));                		        	
                    }
                    else
                    {
                    	// The checks run in order — GL limit, bank limit, balance — and only the
                    	// first that fails adds a message. Here the test is lessThan, so a net
                    	// equal to a positive limit also fails, unlike the debit check.
                    	if (accountGlAux.getLimitAmount() > 0 && !payment.getNetAmount().lessThan(accountGlAux.getLimit()))
		            	{
		            		logger.debug("populatePaymentAccounts(): 7a");
		            		errors.add("statusMessages", new ActionMessage("message.error.netAmount.higherThanAccount",accountGlAux.getNumber(),accountGlAux.getLimit().toString()));
		            	}
		            	else
		            	{
		            		if (autoCreditAccount.getLimitAmount() > 0 && !payment.getNetAmount().lessThan(autoCreditAccount.getLimit()))
		            		{
		                		logger.debug("populatePaymentAccounts(): 7b");
		                		errors.add("statusMessages", new ActionMessage("message.error.netAmount.higherThanAccount",autoCreditAccount.getNumber(),autoCreditAccount.getLimit().toString()));		            			
		            		}
		            		else
		            		{
		            			// Funds must exceed the net amount: with a balance of 1000, a net
		            			// of 1000 is reported as insufficient funds, while 999.99 passes.
		            			if (!payment.getNetAmount().lessThan(bal.getValue()))
		            			{
		                			logger.debug("populatePaymentAccounts(): 7d");
		                			errors.add("statusMessages", new ActionMessage("message.error.insufficientFunds",autoCreditAccount.getNumber()));
		            			}
		            			else
		            			{
		            				logger.debug("populatePaymentAccounts(): aux bank account OK");
		            			}
		            		}
		            	}
                	}
                }
            }                
        }
        
        // A missing account from either side, for example no matching GL number, adds the
        // preference error alongside any earlier ones.
        if (accountGlAux == null || accountGl == null)
        {
        	errors.add("statusMessages", new ActionMessage("error.isman.create.payment.pref"));
        }
        // The exception carries no message; the caller relies on the messages already in errors.
        if (!errors.isEmpty())
        {        	
            throw new IsManException();
        }
        else
        {
            logger.debug("populatePaymentAccounts(): setting payment accounts");
            // Accounts are set on the payment only when every check passed.
            payment.setCreditAccount(accountGlAux);
            payment.setDebitAccount(accountGl);
        }            
    }
}
