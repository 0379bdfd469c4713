/*
 * Struts dispatch action for inventory transactions that undoes check outs and prepares report
 * data. undoCheckout checks the login, the token and the "return" permission, then the
 * transaction's state and a non-blank "rezon" parameter, before runUndoCheckoutTask hands the work
 * to InventoryTrxTask through the form's DAOProxy. runReport loads a Report, puts it in the
 * session as "reportBean", and builds the "collections" session list from the form, either raw or
 * rolled up by part, department or head department. finishReporting then copies "rpt" request
 * parameters into the session and hands off to JasperReporter.
 */
package biz.raldanix.web.actions;

import biz.raldanix.base.Databean;
import biz.raldanix.base.Department;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.dao.tasks.hibernate.InventoryTrxTask;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.inventory.InventoryTrx;
import biz.raldanix.inventory.InventoryTrxHeadDeptComparator;
import biz.raldanix.report.Report;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;
import biz.raldanix.util.Utils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.forms.InvVBInventoryTrx;
import biz.raldanix.web.forms.Viewbean;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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
 * <p>
 * Extends the SuperDispatcher class to provide reporting and undoing of
 * check outs for inventory transactions.
 * </p>
 */
public class InvInventoryTrx extends SuperDispatcher {
    /**
     * Shared by the static helpers below, which log through it before turning a failure into a
     * ServletException.
     */
    protected static Log logger = LogFactory.getLog(InvInventoryTrx.class);

	public InvInventoryTrx() {
		super();
	}

	/**
     * <p>Undoes the check out of an inventory transaction; a reason is mandatory.</p>
     */
    public ActionForward undoCheckout(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // The session may name a custom landing forward; without one, unauthenticated requests go
        // to "enter".
        String home = (String)request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(home))
            home = "enter";

        if (request.getRemoteUser() == null)
            return mapping.findForward(home);

        // Sets up the logging context before any tracing, so the Tracer lines below are tagged
        // with this dispatch.
        LoggerUtils.push(request, "undoCheckout");
        LoggerUtils.setupMDC(request, "undoCheckout");

        // create an instance of the appropriate form bean
        InvVBInventoryTrx vb = (InvVBInventoryTrx)form;

        Tracer.request(logger, "undo checkout", vb);

        // A non-null forward means init rejected the request, for example on a stale or missing
        // token, so processing stops here.
        ActionForward forward = this.init(mapping, form, request, VALIDATE_TOKEN);
        if (forward != null)
            return forward;

        // The undo is checked under the "return" permission, not a dedicated one.
        forward = this.securityCheck("return", mapping, request, form);
        if (forward != null)
            return forward;

        ActionMessages errors = new ActionMessages();

        // The transaction comes from the form bean, so its checked-in and returned flags reflect
        // what the form holds, not a fresh database read.
        InventoryTrx bo = vb.getBean();

        // Checks run in this order and only the first failing one is reported: a checked-in item
        // can never be undone, an item already returned cannot be undone twice, and only then is
        // the reason required.
        if (bo.isCheckedIn()) {
            errors.add("statusMessages", new ActionMessage("This operation can not be performed on an item that was CHECKED IN", false));
        } else if (bo.isReturned()) {
            errors.add("statusMessages", new ActionMessage("The CHECKED OUT operation was already undone", false));
        } else if (Viewbean.isBlank(request.getParameter("rezon"))){
            errors.add("formError", new ActionMessage("A valid reason for returning the article is mandatory", false));
        } else {
            try {
                // Task failures are added to errors rather than thrown, so success is judged by
                // errors staying empty; the catch below only sees failures raised outside the task
                // call.
                runUndoCheckoutTask(vb, request, errors);
                if (errors.isEmpty()) {
                    ActionMessages messages = new ActionMessages();
                    messages.add("statusMessages", new ActionMessage("message.ok"));
                    saveMessages(request, messages);
                    // On success the user goes to "enter" regardless of the session's "home"
                    // value.
                    forward = mapping.findForward("enter");
                }
            } catch (Exception e) {
                logger.debug("undoCheckout(): Exception:", e);
                Utils.toActionMessages(e, errors, "formError");
            }
        } 

        if (!errors.isEmpty()) {
            logger.debug("undoCheckout(): errors not empty");
            LoggerUtils.debugMessages(errors, logger);
            saveErrors(request, errors);
            // A new token is issued before going back to "edit" so the user can resubmit after
            // correcting the reason.
            saveToken(request);
            forward = mapping.findForward("edit");
            Tracer.error(logger);
        } else {
            Tracer.response(logger);
        }
        
        return forward;
    }

    /**
     *
     * <p>Gets called when a report is being executed from the web tier.</p>
     *
     * @param mapping The ActionMapping used to select this instance.
     * @param form The ActionForm to take the data from.
     * @param request The HttpServletRequest we are processing.
     * @param response The HttpServletResponse we are processing.
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet exception occurs
     * @see org.apache.struts.action.ActionForward
     * 
     */
    @Override
    public ActionForward runReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Same login gate as undoCheckout: blank "home" falls back to "enter".
        String home = (String)request.getSession().getAttribute("home");
        if (ConvertUtils.isBlank(home))
            home = "enter";

        if (request.getRemoteUser() == null)
            return mapping.findForward(home);

        LoggerUtils.push(request, "runReport");
        LoggerUtils.setupMDC(request, "runReport");

        // create an instance of the appropriate form bean
        Viewbean vb = (Viewbean)form;

        Tracer.request(logger, "run report", vb.getBeanClass(), vb.getBeanDescription());

        // Reports need only the "read" permission, and unlike undoCheckout no token is checked.
        ActionForward forward = this.securityCheck("read", mapping, request, form);
        if (forward != null)
            return forward;

        // The report is chosen by the "reportKey" request parameter; a null result sends the user
        // back to "edit".
        Report report = loadReport(request.getParameter("reportKey"), vb);

        HttpSession session = request.getSession();

        // Stale report data from an earlier run is removed so a later view cannot render a
        // previous report's bean or rows.
        if (report == null) {
            // defensive..if there is something in the session, remove it!
            if (session.getAttribute("reportBean") != null)
                session.removeAttribute("reportBean");

            if (session.getAttribute("collections") != null)
                session.removeAttribute("collections");

            vb.setCollection(null);

            return mapping.findForward("edit");
        }

        logger.info(MessageFormat.format("Running report: {0}", report.getName()));

        ActionMessages errors = new ActionMessages();

        //
        // Store the report information in the session.
        //  
        session.setAttribute("reportBean", report);

        //
        // Get the Collection of objects to report from..
        //
        Collection<Object> c = new ArrayList<Object>();
        // Reports shown from the form print only the single Databean being edited; all others work
        // on the form's result collection.
        if (!Report.DISPLAY_FROM_FORM.equals(report.getDisplayFrom())) {
            // The marker is matched case-insensitively by substring, so "usage.tag" anywhere in it
            // selects the copied-and-summarised path.
            if (!ConvertUtils.isBlank(report.getReportMarker()) && report.getReportMarker().toLowerCase().contains("usage.tag")) {
                // Each item is copied into the new list, so the summaries below clear and refill c
                // without touching the form's own collection.
                for (final Object bx : vb.getCollection()) {
                    Databean o = (Databean)bx;
                    c.add(o);
                }

                // Order matters: "dept.summary.usage.tag" and "dir.summary.usage.tag" both contain
                // "summary.usage.tag", so the specific markers must be tested first. A marker with
                // "usage.tag" but none of these reports the copied rows unchanged.
                if (report.getReportMarker().toLowerCase().contains("dept.summary.usage.tag")) {
                	logger.debug("runReport(): dept.summary.usage.tag");
                    reportDepartmentSummary(c);
                } else if (report.getReportMarker().toLowerCase().contains("dir.summary.usage.tag")) {
                	logger.debug("runReport(): dir.summary.usage.tag");
                    reportHeadDepartmentSummary(c);
                } else if (report.getReportMarker().toLowerCase().contains("summary.usage.tag")) {
                	logger.debug("runReport(): summary.usage.tag");
                    reportArticleSummary(c);
                } 
            } else {
            	logger.debug("runReport(): NO usage.tag found");
                //
                // Since there is not a marker, just include the whole result set in the report.
                //
                c.addAll(vb.getCollection());
            }
            
            if (!errors.isEmpty()) {
                LoggerUtils.debugMessages(errors, logger);
                saveErrors(request, errors);
                Tracer.error(logger);
                return mapping.findForward("browse");
            }
        } else 
            c.add(vb.getDatabean());

        Tracer.response(logger, report.getTitle());

        // The list left here, raw or summarised, is what the report renders.
        session.setAttribute("collections", c);

        return finishReporting(report, mapping, form, request, response);
    }

    /**
     * <p>This method will add up all of the quantities and values on a part basis.</p>
     * 
     * @param c
     * @throws ServletException 
     */
    private static void reportArticleSummary(Collection<Object> c) throws ServletException {
        // TreeMap keyed by part key gives one summary row per part, ordered by ascending key.
        Map<Long, InventoryTrx> m = new TreeMap<Long, InventoryTrx>();
        for (InventoryTrx t : (Collection<InventoryTrx>)(Collection) c) {
            Long key = t.getPart().getKey();
            if (m.containsKey(key)) {
                InventoryTrx s = m.get(key);
                // For example, rows of qty 3 and qty 5 for part 42 leave the part 42 summary at
                // qty 8, with their values added into its Money.
                s.setTransactionQty(t.getTransactionQty() + s.getTransactionQty());
                try {
                    s.getValue().add(t.getValue());
                } catch (IsManTypeConversionException e) {
                    logger.error("runReport(): Errors found:", e);
                    // Any Money type mismatch stops the whole report instead of producing a
                    // partial total.
                    throw new ServletException(e);
                }
            } else {
                InventoryTrx s = new InventoryTrx();
                s.setPart(t.getPart());
                s.setTransactionQty(t.getTransactionQty());
                // A null value starts the total from Money.getInstance(), so later additions have
                // an instance to add into.
                s.setValue((t.getValue() == null) ? Money.getInstance() : t.getValue().replica());
                m.put(key, s);
            }
        }

        // The input collection is replaced in place, so the caller's list ends up holding the
        // summary rows.
        c.clear();
        c.addAll(m.values());
    }

    /**
     * <p>This method will add up all of the quantities on a department basis.</p>
     * 
     * @param c
     * @throws ServletException 
     */
    private static void reportDepartmentSummary(Collection<Object> c) throws ServletException {
        Map<String, InventoryTrx> m = new TreeMap<String, InventoryTrx>();
        for (InventoryTrx t : (Collection<InventoryTrx>)(Collection) c) {
        	// The key groups by department and part together, such as "Stores 0 - 42". A row with
        	// no department keeps " 0 - 42", whose leading space sorts it ahead of department
        	// names that begin with a letter or digit.
        	String key = " 0 - ".concat(t.getPart().getKey().toString());
        	if (t.getDepartment() != null)
        		key = t.getDepartment().getName().concat(key);
            if (m.containsKey(key)) {
                InventoryTrx s = m.get(key);
                // Quantities and values accumulate as in reportArticleSummary, now per
                // department-and-part key.
                s.setTransactionQty(s.getTransactionQty() + t.getTransactionQty());
                try {
					s.getValue().add(t.getValue());
				} catch (IsManTypeConversionException e) {
                    logger.error("runReport(): Errors found:", e);
                    throw new ServletException(e);
				}
            } else {
                InventoryTrx s = new InventoryTrx();
                // The first transaction seen for a key supplies the department and part shown on
                // the summary row.
                s.setDepartment(t.getDepartment());
                s.setPart(t.getPart());
                s.setTransactionQty(t.getTransactionQty());
                s.setValue((t.getValue() == null) ? Money.getInstance() : t.getValue().replica());
                m.put(key, s);
            }
        }

        c.clear();
        c.addAll(m.values());
    }

    /**
     * 
     * <p>This method rolls up the inventory transactions into head department sub units.</p>
     * 
     * @param c
     * @throws ServletException 
     */
    private static void reportHeadDepartmentSummary(Collection<Object> c) throws ServletException {
    	// sort the transactions by head department
    	Collections.sort((List<InventoryTrx>)(Collection<?>) c, new InventoryTrxHeadDeptComparator());
    	
    	Map<String, InventoryTrx> m = new TreeMap<String, InventoryTrx>();
    	// loaded departments, cached by key
    	Map<Comparable, Department> departments = new HashMap<Comparable, Department>();
    	DAOProxy departmentDao = DAOProxy.getInstance(Department.class);
        for (InventoryTrx t : (Collection<InventoryTrx>)(Collection) c) {
        	String key = " 0 - ".concat(t.getPart().getKey().toString());
        	if (t.getDepartment() != null) {
        		if (departments.containsKey(t.getDepartment().getKey()))
        			t.setDepartment(departments.get(t.getDepartment().getKey()));
        		else {
        			// The transaction's department is replaced by the loaded one so its head
        			// department can be read; this changes the transaction objects themselves.
        			t.setDepartment((Department)departmentDao.load(t.getDepartment().getKey()));
        			departments.put(t.getDepartment().getKey(), t.getDepartment());
        		}

        		// Grouping is by the head department's string form plus the part key, so
        		// departments under one head department merge into a single row per part.
        		key = t.getDepartment().getHeadDepartment().toString().concat(key);
        	}

            if (m.containsKey(key)) {
                InventoryTrx s = m.get(key);
                s.setTransactionQty(s.getTransactionQty() + t.getTransactionQty());
                // Uses the add helper, which logs and rethrows a type mismatch as a
                // ServletException.
                add(s.getValue(), t);
            } else {
                InventoryTrx s = new InventoryTrx();
                s.setDepartment(t.getDepartment());
                s.setPart(t.getPart());
                s.setTransactionQty(t.getTransactionQty());
                s.setValue((t.getValue() == null) ? Money.getInstance() : t.getValue().replica());
                m.put(key, s);
            }
        }

        c.clear();
        c.addAll(m.values());
    }

    /**
     * <p>Helper method for safely adding money objects.</p>
     * 
     * @param money the accumulating Money instance.
     * @param inventoryTrx the transaction whose value is added to money.
     * @throws ServletException 
     */
    private static void add(Money money, InventoryTrx inventoryTrx) throws ServletException {
		// Wraps Money.add so a type mismatch becomes a ServletException, the only checked
		// exception the summary methods declare.
		try {
			money.add(inventoryTrx.getValue());
		} catch (IsManTypeConversionException e) {
            logger.error("add(): Errors found:", e);
            throw new ServletException(e);
		}
    }
    
    /**
    *
    * <p>Copies the report parameters into the session and runs the Jasper reporter.</p>
    *
    * @param report The report definition.
    * @param mapping The ActionMapping used to select this instance.
    * @param form The ActionForm to take the data from.
    * @param request The HttpServletRequest we are processing.
    * @param response The HttpServletResponse we are processing.
    * 
    */
   private static ActionForward finishReporting(Report report, ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

       Enumeration pn = request.getParameterNames();
       while (pn.hasMoreElements()) {
           String key = (String)pn.nextElement();
           // Only parameters named "rpt" followed by at least one more character are copied; a
           // bare "rpt" and blank values are skipped, so an empty field does not overwrite an
           // earlier session value.
           if (key.startsWith("rpt") && key.length() > 3) {
               String val = request.getParameter(key);
               if (!ConvertUtils.isBlank(val))
                   request.getSession().setAttribute(key, val);
           }
       }

       JasperReporter jr = new JasperReporter();
       ActionForward forward;
       try {
           // JasperReporter reads "reportBean", "collections" and the copied rpt* attributes from
           // the session.
           forward = jr.execute(mapping, form, request, response);
       } catch (Exception e) {
           logger.error(">>>finishReporting():  exception", e);

           // On failure the user returns to the view the report started from: "edit" for form
           // reports, "browse" for list reports.
           if (Report.DISPLAY_FROM_FORM.equals(report.getDisplayFrom()))
               forward = mapping.findForward("edit");
           else
               forward = mapping.findForward("browse");
       }

       return forward;
   }

   /**
    * Runs the undo through InventoryTrxTask with the current user and reason. Exceptions from the
    * task call are logged and turned into "formError" messages, so callers must check errors
    * instead of catching.
    */
   protected static void runUndoCheckoutTask(InvVBInventoryTrx vb, HttpServletRequest request, ActionMessages errors) throws Exception {
       logger.debug("runUndoCheckoutTask(): begin..");
       Map<String, Object> params = new HashMap<String, Object>();

       // The task reads the operation name, user and reason from this map; "rezon" is the same
       // parameter undoCheckout already checked is not blank.
       params.put("task", "undoCheckout");
       params.put("currentUser", request.getRemoteUser());
       params.put("rezon", request.getParameter("rezon"));

       DAOProxy proxy = vb.getDAO();
       // The proxy's bean class is set to InventoryTrx before performTask so the task runs against
       // that type.
       proxy.setJbClass(InventoryTrx.class);

       logger.debug("runUndoCheckoutTask(): calling the InventoryTrxTask: undoCheckout");
       try {
           proxy.performTask(vb.getBean(), InventoryTrxTask.class, params);
       } catch (IsManException e) {
           logger.debug("Exception encountered in the InventoryTrxTask", e);
           Utils.toActionMessages(e, errors, "formError");
       } catch (Exception e) {
           logger.debug("Exception encountered", e);
           Utils.toActionMessages(e, errors, "formError");
       }
   }
}
