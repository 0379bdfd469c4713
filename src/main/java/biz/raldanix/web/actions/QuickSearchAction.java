/*
 * Turns one line of quick-search text into a result page. execute lowercases the text and walks
 * the ordered REGISTRY of patterns. For the first pattern that matches, callMethod uses the cached
 * reflective lookup in getMethod to invoke the public static handler named there, passing the
 * original text, the request, the mapping and the response. Many handlers check a role, cut the
 * search term out of the text, run a named query through the DAOProxy of a fresh viewbean and hand
 * the rows to putResult, which sorts them and stores the viewbean in the session. Other handlers
 * call static search methods on viewbeans, or set report date attributes and forward to a fixed
 * path. init is a separate helper for cancel handling, token checks and the form locale.
 */
package biz.raldanix.web.actions;

import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.report.Report;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.forms.AccountTrxVB;
import biz.raldanix.web.forms.AdvanceOnSalaryVB;
import biz.raldanix.web.forms.DepartmentVB;
import biz.raldanix.web.forms.InvVBInventory;
import biz.raldanix.web.forms.InvVBInventoryTrx;
import biz.raldanix.web.forms.InvVBPart;
import biz.raldanix.web.forms.PaymentVB;
import biz.raldanix.web.forms.PayrollVB;
import biz.raldanix.web.forms.QuickSearchVB;
import biz.raldanix.web.forms.ServiceProviderVB;
import biz.raldanix.web.forms.TimeSheetVB;
import biz.raldanix.web.forms.Viewbean;
import biz.raldanix.web.forms.hr.EmployeeVB;

import ht.airport.web.forms.commercial.InvoiceVB;
import ht.airport.web.forms.runway.FlightInvoiceVB;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Implementation of <strong>Action</strong> that uses regular expressions to
 * determine which data to retrieve based on a dynamic SQL query mechanism.
 * The result is placed into session scope and then forwarded to the appropriate
 * display page.
 *
 */
public final class QuickSearchAction extends Action {
    /** Commons Logging instance. */
    protected static Log logger = LogFactory.getFactory().getInstance(QuickSearchAction.class);

    /**
     * All regular expressions should be added to this static block. Each key
     * pattern is linked to a method name, which must be in this Class, i.e.
     * {@link biz.raldanix.web.actions.QuickSearchAction QuickSearchAction},
     * and this method must contain the code to conduct the search based on
     * that pattern.
     */
    private static final Map<Pattern, String> REGISTRY = new LinkedHashMap<Pattern, String>();

    static {
        // Order is the contract here. The LinkedHashMap keeps insertion order and execute stops at
        // the first pattern that matches, so a specific form must come before any broader pattern
        // that would also match it. For example, "inv g abc" fits both the group and the later
        // article pattern, and "ts un" fits both the unpaid and the employee-name timesheet
        // patterns; the earlier entry wins. "v" is both a flight and a vendor prefix, so "v stat"
        // reaches the stat report while "v abc" falls through to vendorByName. Input is lowercased
        // before matching, so patterns must be written in lowercase.
        REGISTRY.put(regex("^(?:vol|flight|v|piste|bp|runway)[: ]+ *stat$"), "generateCurrentStatReport");
        // A four-digit year starting with 20 after "stat" selects a whole-year report. "vol stat
        // 3" does not fit here and goes on to the month pattern.
        REGISTRY.put(regex("^(?:vol|flight|v|piste|bp|runway)[: ]+ *stat 20\\d\\d$"), "generateStatReportByYear");
        // A bare month number from 1 to 12, with an optional leading zero. "stat 07" and "stat 7"
        // both match, while "stat 13" and "stat 0" fall through to later entries.
        REGISTRY.put(regex("^(vol|flight|v|piste|bp|runway)[: ]+ *stat (([1][012])|([0]?[1-9]))$"), "generateStatReportByMonth");
        // Year and month joined by '/' or '-', as in "stat yyyy/3" or "stat yyyy-03". The handler
        // normalises both separators.
        REGISTRY.put(regex("^(vol|flight|v|piste|bp|runway)[: ]+ *stat 20\\d\\d[/-](([1][012])|([0]?[1-9]))$"), "generateStatReportByYearMonth");
        // The digits are optional, so "fv" alone also reaches flightInvoiceByNo, which receives
        // the whole original text.
        REGISTRY.put(regex("^fv[ ]?[0-9]*$"), "flightInvoiceByNo");
        // Same form as the flight invoice pattern, with the "fc" prefix. The number may also be
        // omitted.
        REGISTRY.put(regex("^fc[ ]?[0-9]*$"), "commercialInvoiceByNo");
        REGISTRY.put(regex("^organigramme$"), "displayOrganigramme");
        REGISTRY.put(regex("^[?]$"), "loadShortcutHelpPopup");
        // Text that starts with three digits, a hyphen and three digits is searched as part of an
        // employee id. Anything after those digits is allowed.
        REGISTRY.put(regex("^[0-9]{3}-[0-9]{3}.*$"), "employeeById");
        // All-digit text is treated as a cheque number. The pattern would also accept an empty
        // string, but execute rejects blank text before matching.
        REGISTRY.put(regex("^[0-9]*$"), "paymentByCheckno");
        REGISTRY.put(regex("^(trxbq)|(trxbk)|(bktrx)|(trxban)|(trx ban).*$"), "newBankTrx");
        REGISTRY.put(regex("^(prl)|(payroll)|(batch)|(pewol)$"), "latestPayrolls");
        // Exact words only. Any text after the word falls through to later patterns.
        REGISTRY.put(regex("^(?:imp|imprimer|print|prt)$"), "print");
        REGISTRY.put(regex("^(?:app|ap|approbation)$"), "displayApprovals");
        // Placed before the date and catch-all payroll patterns, so "payroll n" lists batches with
        // no payments instead of searching for a label containing "n".
        REGISTRY.put(regex("^(?:prl|payroll|batch|pewol)[: ]+ *(?:n|np|ng)$"), "payrollNotGenerated");
        // The back-reference \2 forces the same separator between year and month and between month
        // and day. Mixed separators do not match here; they fall to payrollByTypeOrLabel, which
        // then treats the date text as a label.
        REGISTRY.put(regex("^(?:prl|payroll|batch|pewol)[: ]+ *(19|20)\\d\\d([- /.])(0?[1-9]|1[012])\\2(0?[1-9]|[12][0-9]|3[01])$"), "payrollByDate");
        // Catch-all for the payroll prefixes. Whatever follows the separators is used as a type or
        // label filter.
        REGISTRY.put(regex("^(?:prl|payroll|batch|pewol)[: ]+ *.+$"), "payrollByTypeOrLabel");
        // Each group prefix ends in "g". In the plain part pattern below, a prefix must be
        // followed directly by ':' or a space, so "pg abc" cannot be read as part "p".
        REGISTRY.put(regex("^(?:pieg|pieceg|partg|prtg|pg|artg|ag)[: ]+ *.+$"), "partByGroup");
        REGISTRY.put(regex("^(?:pie|piece|part|prt|p|art|a)[: ]+ *.+$"), "partByNoOrDescr");
        REGISTRY.put(regex("^(?:piesr|piecesr|partsr|prtsr|prtrs|psr|artsr|asr|(lo stk)|(stk ba)|(stk re))$"), "partsBelowRequirement");
        // A bare "inv" or "mag" lists all inventory. With a term after the prefix, the later
        // inventory patterns apply.
        REGISTRY.put(regex("^(?:inv|mag)$"), "invLoadAll");
        // Must precede the article pattern below, which would also match "inv g abc" and search
        // for the article "g abc".
        REGISTRY.put(regex("^(?:inv|inventaire)[ ](g|grp)[: ]+ *.+$"), "inventoryByGroup");
        REGISTRY.put(regex("^(?:inv|inventaire)[: ]+ *.+$"), "inventoryByArticle");
        REGISTRY.put(regex("^(?:invd|idev)$"), "invCostDeviation");
        // The prefix alone lists the latest inventory transactions.
        REGISTRY.put(regex("^(?:itrx|invtrx)$"), "invTrxLoadLatest");
        // Year, month and day joined by hyphens after the prefix route to the date search. Any
        // other text after the prefix reaches invTrxLoadByArticle.
        REGISTRY.put(regex("^(?:itrx|invtrx)[: ]+ *([12][0-9]{3})\\-(0?[0-9]|1?[0-2])\\-(31|[123]0|[012]?[1-9])$"), "invTrxLoadByDate");
        REGISTRY.put(regex("^(?:itrx|invtrx)[: ]+ *.+$"), "invTrxLoadByArticle");
        // \D{2,} needs at least two characters and no digits, so "ava 12" is not an advance
        // search. No later pattern claims it except the catch-all, so it ends at
        // employeeByAnyName.
        REGISTRY.put(regex("^(?:ava|adv|avance|advance)[: ]+ *(?:\\D{2,})$"), "advanceByEmployeeName");
        // The one- and two-letter codes for unpaid and open must be tested before the name
        // pattern. Otherwise "ts un", being two non-digits, would be read as an employee name.
        REGISTRY.put(regex("^(?:ts|fp|time[ ]*sheet|feuille de pr[eÉé]sence)[: ]+ *(?:n|np|u|un)$"), "timesheetUnpaid");
        REGISTRY.put(regex("^(?:ts|fp|time[ ]*sheet|feuille de pr[eÉé]sence)[: ]+ *[o0]$"), "timesheetOpen");
        // The prefix alone, with nothing after it, lists the latest timesheets.
        REGISTRY.put(regex("^(?:ts|fp|time[ ]*sheet|feuille de pr[eÉé]sence)$"), "timesheetLatest");
        REGISTRY.put(regex("^(?:ts|fp|time[ ]*sheet|feuille de pr[eÉé]sence)[: ]+ *(?:\\D{2,})$"), "timesheetByEmployeeName");
        // An optional group of at least two digits followed by ':', then at least three digits.
        // Both "trx 12:3456" and "trx 3456" match.
        REGISTRY.put(regex("^(?:trx)[: ]+ *([0-9]{2,}[:])?([0-9]{3,})$"), "paymentTrxs");
        // Precedes the general cheque pattern, so "chk ns" lists unsealed payments instead of
        // searching for the payee "ns".
        REGISTRY.put(regex("^(?:chk|check|cheque|chq|ch|pai)[: ]+ *(?:ns|(non sc.?))$"), "paymentNotSealed");
        // Each new-payment prefix adds an 'n' before or after the cheque word. Because the general
        // cheque pattern needs ':' or a space right after its prefix, "chkn abc" cannot match it.
        REGISTRY.put(regex("^(?:chkn|nchk|checkn|ncheck|chequen|ncheque|chqn|nchq|chn|nch|pain|npai)[: ]+ *.+$"), "newPaymentsByPayee");
        REGISTRY.put(regex("^(?:chk|check|cheque|chq|ch|pai)[: ]+ *.+$"), "paymentByPayee");
        REGISTRY.put(regex("^(?:v|ven|sp|vendeur)[: ]+ *.+$"), "vendorByName");
        // Catch-all. Any single-line text that no earlier entry claimed is searched as an employee
        // name.
        REGISTRY.put(regex("^.+$"), "employeeByAnyName");
    }

    /**
     * Compiles with no flags, so matching is case-sensitive. execute accounts for this by
     * lowercasing the input.
     */
    private static Pattern regex(String regexText) {
        return Pattern.compile(regexText);
    }


    /** Map that caches method metadata: K=method name, V=Method metadata */
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<String, Method>();

    /** Array of Class objects, similar to those in java.lang.reflect.Methods */
    private static Class[] argTypes = new Class[]{String.class, HttpServletRequest.class, ActionMapping.class, HttpServletResponse.class};


    /**
     * Process the specified HTTP request, and create the corresponding HTTP
     * response (or forward to another web component that will create it).
     * Return an ActionForward instance describing where and how control
     * should be forwarded, or null if the response has already been created.
     *
     * @param mapping        The ActionMapping used to select this instance
     * @param form           The optional ActionForm bean for this request (if any)
     * @param request        The HTTP request we are processing
     * @param response       The HTTP response we are creating
     *
     * @exception Exception  if business logic throws an exception
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
                throws Exception {
        // Checked before any logging context is set up. A request with no authenticated user goes
        // straight to the entry page.
        if (request.getRemoteUser() == null) {
            // we are currently in the process of logging out
            return mapping.findForward("enter");
        }

        // Sets up the logging context under "execute" before any tracing below.
        LoggerUtils.push(request, "execute");
        LoggerUtils.setupMDC(request, "execute");

        logger.debug(">entering");

        /*
         * Need to do this so we don't lose the critical logging information
         * that the clients of this method provide
         */
        final QuickSearchVB quickForm = (QuickSearchVB) form;
        // The stripped text is used for matching. With its case unchanged, it is also the first
        // argument passed to the handler.
        final String originalText = ConvertUtils.stripBlanks(quickForm.getText());
        Tracer.request(logger, "rapid search", (Class) null, null, new Object[]{originalText});

        // Blank text returns to the mapping's input page without consulting the registry.
        if (ConvertUtils.isBlank(originalText)) {
            Tracer.error(logger, "Nothing to search");
            return mapping.getInputForward();
        }

        // Only users in the "omni" or "active" role may search at all. Handlers make their own
        // finer role checks afterwards.
        if (!(request.isUserInRole("omni") || request.isUserInRole("active"))) {
            Tracer.deny(logger, originalText, "User not active");
            return mapping.findForward("access_denied");
        }

        // Ordered to line up with argTypes, the exact parameter list every handler must declare.
        final Object args[] = {originalText, request, mapping, response};
        ActionForward fwd = null;
        String methodName;
        Pattern pattern;

        // Iterates in registration order. Once one pattern fits, no later pattern is tried.
        for (Map.Entry<Pattern, String> entry : REGISTRY.entrySet()) {
            pattern = entry.getKey();
            // Lowercasing applies only to the match. The handler still gets the original casing
            // through args.
            if (pattern.matcher(originalText.toLowerCase()).matches()) {
                methodName = entry.getValue();
                // callMethod turns any reflective or handler failure into an IsManException, which
                // propagates out of execute.
                fwd = callMethod(methodName, args);
                break;
            }
        }

        // A null forward means either that no pattern matched or that the handler returned null,
        // for instance a findForward name the mapping does not define. The user is sent to the
        // entry page and the text is traced as an error.
        if (fwd == null) {
            fwd = mapping.findForward("enter");
            Tracer.error(logger, originalText);
        }
        else if ("access_denied".equals(fwd.getName())) {
            Tracer.deny(logger, originalText);
        }

        return fwd;
    }


    /**
     * Puts the help file name in a request attribute and returns the entry forward. No query is
     * run.
     */
    public static ActionForward loadShortcutHelpPopup(String t, HttpServletRequest r, ActionMapping m, HttpServletResponse s) {
        r.setAttribute("popupFilename", "help/quick_search_shortcuts#.html");
        return m.findForward("enter");
    }

    /**
     * "omni" or any one of the three approval roles opens the approvals page. This check only
     * gates navigation; no data is loaded here.
     */
    public static ActionForward displayApprovals(String t, HttpServletRequest r, ActionMapping m, HttpServletResponse s) {
        if (!(
                r.isUserInRole("omni")
                || r.isUserInRole("security.payment.approval")
                || r.isUserInRole("security.payroll.approval")
                || r.isUserInRole("security.advanceOnSalary.approval"))) {

            return m.findForward("access_denied");
        }

        return m.findForward("display_approvals");
    }

    /**
     * Builds a forward from a literal path instead of a mapping entry, so it needs no named
     * forward in the configuration.
     */
    public static ActionForward print(String t, HttpServletRequest r, ActionMapping m, HttpServletResponse s) {
        return new ActionForward("/do/payment/display/printPage");
    }

    /**
     * Literal path forward, as in print. The search text is ignored.
     */
    public static ActionForward newBankTrx(String t, HttpServletRequest r, ActionMapping m, HttpServletResponse s) {
        return new ActionForward("/do/bankaccounttrx/new");
    }


    /**
     * The full original text, prefix included, goes to the service provider search, which does its
     * own parsing.
     */
    public static ActionForward vendorByName(String text, HttpServletRequest request, ActionMapping mapping, HttpServletResponse response) {
        return ServiceProviderVB.searchByName(text, request, mapping);
    }

    /**
     * Searches employees by name, binding wildcard parameters to a query key that is narrowed to
     * what the user's roles allow. The rows reach the session through putResult.
     */
    public static ActionForward employeeByAnyName(String t, HttpServletRequest request, ActionMapping m, HttpServletResponse response) {
        final EmployeeVB employeeVB = new EmployeeVB();
        if (!(request.isUserInRole("omni") || request.isUserInRole(employeeVB.getSecurityProperty("read")))) {
            return m.findForward("access_denied");
        }

        String queryKey = "employee_name_quick_search";

        String lastname, firstname;

        // With a comma, the text is read as "last, first". "abc, de" gives lastname "%abc%",
        // firstname "%de%" and the second query key. Without a comma, the same "%text%" is bound
        // to both parameters, so either name can match.
        if (t.contains(",")) {
            final int i = t.indexOf(',');
            lastname = "%".concat(t.substring(0, i).trim()).concat("%");
            firstname = "%".concat(t.substring(i + 1, t.length()).trim()).concat("%");
            logger.debug("The LAST name:" + lastname + " FIRST name:" + firstname);
            queryKey = "employee_name_quick_search2"; // searched as "last, first"
        }
        else {
            firstname = "%".concat(t).concat("%");
            lastname = firstname;
        }

        final DAOProxy proxy = employeeVB.getDAO();
        // The suffix appended below depends on two roles. "omni", or both viewManaged and
        // manageConsultants, leaves the key unchanged. viewManaged alone adds
        // "_exclude_consultants", manageConsultants alone adds "_exclude_managed", and neither
        // adds "_exclude_consultants_and_managed". So with only viewManaged and a comma in the
        // text, the key becomes "employee_name_quick_search2_exclude_consultants".
        String restrictedQueryKey = queryKey;

        // Appropriately restrict the guys that come back
        if (request.isUserInRole("omni")
            || (request.isUserInRole(employeeVB.getSecurityProperty("viewManaged")) && (request.isUserInRole(employeeVB.getSecurityProperty("manageConsultants"))))) {
            // we are fine as is
        }
        else if (request.isUserInRole(employeeVB.getSecurityProperty("viewManaged"))) {
            // exclude consultants
            restrictedQueryKey = restrictedQueryKey.concat("_exclude_consultants");
        }
        else if (request.isUserInRole(employeeVB.getSecurityProperty("manageConsultants"))) {
            // exclude employees that are non consultants
            restrictedQueryKey = restrictedQueryKey.concat("_exclude_managed");
        }
        else {
            // exclude consultants and these other employees
            restrictedQueryKey = restrictedQueryKey.concat("_exclude_consultants_and_managed");
        }

        // The two values are bound to the parameter names "last" and "name" in that order, both
        // typed as strings.
        final Collection empResults = proxy.getObjects(restrictedQueryKey, new String[]{"last", "name"},
                new Object[]{lastname, firstname},
                new String[]{"string", "string"});
        // putResult sorts the rows and stores the employee viewbean in the session as
        // "employeeForm".
        putResult(employeeVB, "employeeForm", empResults, proxy, request);
        return m.findForward("display_employees");
    }

    public static ActionForward employeeById(String text, HttpServletRequest request, ActionMapping mapping, HttpServletResponse response) {
        final EmployeeVB employeeVB = new EmployeeVB();
        if (!(request.isUserInRole("omni") || request.isUserInRole(employeeVB.getSecurityProperty("read")))) {
            return mapping.findForward("access_denied");
        }

        // The id is wrapped in wildcards, so "123-456" finds any id that contains it.
        final String id = "%".concat(text.trim()).concat("%");
        final DAOProxy proxy = employeeVB.getDAO();
        // Uses the same role-based suffixes as the name search, appended to this key.
        String queryKey = "employee_id_quick_search";

        // Appropriately restrict the guys that come back
        if (request.isUserInRole("omni")
            || (request.isUserInRole(employeeVB.getSecurityProperty("viewManaged")) && (request.isUserInRole(employeeVB.getSecurityProperty("manageConsultants"))))) {
            // we are fine as is
        }
        else if (request.isUserInRole(employeeVB.getSecurityProperty("viewManaged"))) {
            // exclude consultants
            queryKey = queryKey.concat("_exclude_consultants");
        }
        else if (request.isUserInRole(employeeVB.getSecurityProperty("manageConsultants"))) {
            // exclude employees that are non consultants
            queryKey = queryKey.concat("_exclude_managed");
        }
        else {
            // exclude consultants and these other employees
            queryKey = queryKey.concat("_exclude_consultants_and_managed");
        }

        final Collection empResults = proxy.getObjects(queryKey, new String[]{"id"}, new Object[]{id}, new String[]{"string"});
        putResult(employeeVB, "employeeForm", empResults, proxy, request);
        return mapping.findForward("display_employees");
    }

    public static ActionForward displayOrganigramme(String t, HttpServletRequest r, ActionMapping m, HttpServletResponse s) {
        return DepartmentVB.displayOrganigramme(t, r, m, s);
    }

    /**
     * Not in the registry. The payment handlers call it when the cheque number is all zeros, so
     * "0" lists new payments. The first argument is ignored.
     */
    public static ActionForward newPayments(String unused, HttpServletRequest request, ActionMapping mapping, HttpServletResponse response) {
        final String queryKey = "query_new_payment_quick_search";
        final PaymentVB paymentVB = new PaymentVB();
        if (!(request.isUserInRole("omni") || request.isUserInRole(paymentVB.getSecurityProperty("read")))) {
            return mapping.findForward("access_denied");
        }

        Collection paymentResults = null;
        final DAOProxy proxy = paymentVB.getDAO();
        proxy.setFetchProps(paymentVB.getLazyMembersForBrowse());
        final String type = PaymentVB.getAccessiblePaymentTypes(request);

        // The user's accessible payment types arrive as one string. Quotes are stripped and the
        // string is split into an array bound as "types". When it is blank, no query runs, the
        // result stays null and putResult stores an empty list, so the page shows no rows.
        if (!ConvertUtils.isBlank(type)) {
            paymentResults = proxy.getObjects(queryKey, new String[]{"types"},
                    new Object[]{ConvertUtils.split(type.replaceAll("'", "")).toArray()},
                    new String[]{"string-array"});
        }

        putResult(paymentVB, "paymentForm", paymentResults, proxy, request);
        return mapping.findForward("display_payments");
    }

    public static ActionForward newPaymentsByPayee(String text, HttpServletRequest request, ActionMapping mapping, HttpServletResponse response) {
        // Only the last word after the prefix is used, so "chkn abc def" searches the payee
        // "%def%". A blank or all-zero word lists new payments instead.
        final String checkNo = getText(text, "", "").trim();
        if (ConvertUtils.isBlank(checkNo) || checkNo.matches("^[0]{1,}$")) {
            // Delegated before this method's role check. newPayments performs the same check
            // itself.
            return newPayments(checkNo, request, mapping, response);
        }

        final String queryKey = "query_new_payment_by_payee_quick_search";
        final PaymentVB paymentVB = new PaymentVB();
        if (!(request.isUserInRole("omni") || request.isUserInRole(paymentVB.getSecurityProperty("read")))) {
            return mapping.findForward("access_denied");
        }
        final String type = PaymentVB.getAccessiblePaymentTypes(request);
        final DAOProxy proxy = paymentVB.getDAO();
        Collection paymentResults = null;

        if (!ConvertUtils.isBlank(type)) {
            final String payee = getText(text);
            proxy.setFetchProps(paymentVB.getLazyMembersForBrowse());
            paymentResults = proxy.getObjects(queryKey, new String[]{"payee", "types"},
                    new Object[]{payee, ConvertUtils.split(type.replaceAll("'", "")).toArray()},
                    new String[]{"string", "string-array"});
        }

        putResult(paymentVB, "paymentForm", paymentResults, proxy, request);
        return mapping.findForward("display_payments");
    }

    public static ActionForward paymentByCheckno(String t, HttpServletRequest request, ActionMapping mapping, HttpServletResponse response) {
        // An all-zero number such as "000" means new payments, not cheque zero.
        if (t.trim().matches("^[0]{1,}$")) {
            return newPayments(getText(t, "", ""), request, mapping, response);
        }

        final String queryKey = "payment_checkno_quick_search";
        final PaymentVB paymentVB = new PaymentVB();
        if (!(request.isUserInRole("omni") || request.isUserInRole(paymentVB.getSecurityProperty("read")))) {
            return mapping.findForward("access_denied");
        }
        final String type = PaymentVB.getAccessiblePaymentTypes(request);
        final DAOProxy proxy = paymentVB.getDAO();
        Collection paymentResults = null;

        if (!ConvertUtils.isBlank(type)) {
            proxy.setFetchProps(paymentVB.getLazyMembersForBrowse());
            // Long.valueOf reads the digits as a number, so leading zeros drop out and "0042"
            // searches for 42. More digits than a long can hold throw NumberFormatException, which
            // callMethod rewraps as an IsManException.
            paymentResults = proxy.getObjects(queryKey, new String[]{"checkNo", "types"},
                    new Object[]{Long.valueOf(t), ConvertUtils.split(type.replaceAll("'", "")).toArray()},
                    new String[]{"long", "string-array"});
        }

        putResult(paymentVB, "paymentForm", paymentResults, proxy, request);
        return mapping.findForward("display_payments");
    }

    public static ActionForward paymentByPayee(String text, HttpServletRequest request, ActionMapping mapping, HttpServletResponse response) {
        // The last word decides the branch. All zeros lists new payments. All digits becomes a
        // cheque-number search, so "chk 123" equals typing "123". Anything else is searched as a
        // payee with wildcards.
        final String checkNo = getText(text, "", "").trim();
        if (checkNo.matches("^[0]{1,}$")) {
            return newPayments(checkNo, request, mapping, response);
        }
        else if (checkNo.matches("^[0-9]{1,}$")) {
            // paymentByCheckno performs its own role check and handles the zero case again.
            return paymentByCheckno(checkNo, request, mapping, response);
        }

        final String queryKey = "query_payment_payee_quick_search";
        final PaymentVB paymentVB = new PaymentVB();
        if (!(request.isUserInRole("omni") || request.isUserInRole(paymentVB.getSecurityProperty("read")))) {
            return mapping.findForward("access_denied");
        }

        final String type = PaymentVB.getAccessiblePaymentTypes(request);
        final DAOProxy proxy = paymentVB.getDAO();
        Collection paymentResults = null;

        if (!ConvertUtils.isBlank(type)) {
            final String payee = getText(text);
            proxy.setFetchProps(paymentVB.getLazyMembersForBrowse());
            paymentResults = proxy.getObjects(queryKey, new String[]{"payee", "types"},
                    new Object[]{payee, ConvertUtils.split(type.replaceAll("'", "")).toArray()},
                    new String[]{"string", "string-array"});
        }

        putResult(paymentVB, "paymentForm", paymentResults, proxy, request);
        return mapping.findForward("display_payments");
    }

    public static ActionForward paymentTrxs(String text, HttpServletRequest request, ActionMapping mapping, HttpServletResponse response) {
        final String queryKey = "query_trx_ref_quick_search";
        final AccountTrxVB accountTrxVB = new AccountTrxVB();
        if (!(request.isUserInRole("omni") || request.isUserInRole(accountTrxVB.getSecurityProperty("read")))) {
            return mapping.findForward("access_denied");
        }

        final DAOProxy proxy = accountTrxVB.getDAO();
        // Binds the last word wrapped in wildcards. "trx 12:3456" yields "%12:3456%", while
        // "trx:12:3456", which has no space, is cut at the last colon and yields "%3456%". This
        // overload passes values without parameter names.
        final Collection paymentResults = proxy.getObjects(queryKey, new Object[]{getText(text)}, new String[]{"string"});
        putResult(accountTrxVB, "accountTrxForm", paymentResults, proxy, request);
        return mapping.findForward("display_accountTrxs");

    }

    public static ActionForward paymentNotSealed(String unused, HttpServletRequest request, ActionMapping mapping, HttpServletResponse response) {
        final String queryKey = "payment_unseal_quick_search";
        final PaymentVB paymentVB = new PaymentVB();
        if (!(request.isUserInRole("omni") || request.isUserInRole(paymentVB.getSecurityProperty("read")))) {
            return mapping.findForward("access_denied");
        }

        final String type = PaymentVB.getAccessiblePaymentTypes(request);
        Collection paymentResults = null;
        final DAOProxy proxy = paymentVB.getDAO();

        if (!ConvertUtils.isBlank(type)) {
            proxy.setFetchProps(paymentVB.getLazyMembersForBrowse());
            paymentResults = proxy.getObjects(queryKey, new String[]{"types"},
                    new Object[]{ConvertUtils.split(type.replaceAll("'", "")).toArray()},
                    new String[]{"string-array"});
        }

        putResult(paymentVB, "paymentForm", paymentResults, proxy, request);
        return mapping.findForward("display_payments");
    }

    public static ActionForward latestPayrolls(String text, HttpServletRequest request, ActionMapping mapping, HttpServletResponse response)
            throws IsManException
    {
        final String queryKey = "latest_batches_quick_search";
        final PayrollVB payrollVB = new PayrollVB();
        if (!(request.isUserInRole("omni") || request.isUserInRole(payrollVB.getSecurityProperty("read")))) {
            return mapping.findForward("access_denied");
        }

        final String type = PayrollVB.getAccessiblePayrollTypes(request);
        Collection payrollResults = null;
        final DAOProxy proxy = payrollVB.getDAO();

        // With no accessible payroll types, the results stay null and putResult stores an empty
        // list.
        if (ConvertUtils.isBlank(type)) {
        }
        else {
            // The proxy is set to page 1 with a page size of 20 before the query. The other
            // payroll searches here set no paging.
            proxy.setPageNumber(1);
            proxy.setPageSize(20);
            payrollResults = proxy.getObjects(queryKey, new String[]{"types"},
                    new Object[]{ConvertUtils.split(type.replaceAll("'", "")).toArray()},
                    new String[]{"string-array"});
        }

        putResult(payrollVB, "payrollForm", payrollResults, proxy, request);
        return mapping.findForward("display_batches");
    }

    public static ActionForward payrollByDate(String text, HttpServletRequest request, ActionMapping mapping, HttpServletResponse response) {
        final String queryKey = "batches_by_date";
        final PayrollVB payrollVB = new PayrollVB();
        if (!(request.isUserInRole("omni") || request.isUserInRole(payrollVB.getSecurityProperty("read")))) {
            return mapping.findForward("access_denied");
        }

        // The date is everything after the prefix and its separators. Space-separated parts are
        // read as year, month and day.
        final String datePart = text.trim().replaceFirst("^[^: ]+[: ]+", "");
        logger.debug("The date portion of the text:" + datePart);
        // Only a space between the parts selects the explicit "yyyy M d" pattern. With '-', '/' or
        // '.' separators, the text goes to ConvertUtils.toDate instead. The result is bound with
        // the type "date".
        final Date date = datePart.contains(" ")
                ? ConvertUtils.getDate(datePart, "yyyy M d")
                : ConvertUtils.toDate(datePart);

        String type = PayrollVB.getAccessiblePayrollTypes(request);
        final DAOProxy proxy = payrollVB.getDAO();
        Collection payrollResults = null;

        if (!ConvertUtils.isBlank(type)) {
            payrollResults = proxy.getObjects(queryKey, new String[]{"date", "types"},
                    new Object[]{date, ConvertUtils.split(type.replaceAll("'", "")).toArray()},
                    new String[]{"date", "string-array"});
        }

        putResult(payrollVB, "payrollForm", payrollResults, proxy, request);
        return mapping.findForward("display_batches");
    }

    public static ActionForward payrollByTypeOrLabel(String text, HttpServletRequest request, ActionMapping mapping, HttpServletResponse response) {
        final String queryKey = "batches_by_type_or_label";
        final PayrollVB payrollVB = new PayrollVB();
        if (!(request.isUserInRole("omni") || request.isUserInRole(payrollVB.getSecurityProperty("read")))) {
            return mapping.findForward("access_denied");
        }

        // Cuts at the first space, or failing that at the last colon. "payroll: abc def" keeps
        // "abc def" and "payroll:abc" keeps "abc". Unlike getText, a multi-word label survives
        // whole.
        int i = text.indexOf(' ');
        if (i < 0) {
            i = text.lastIndexOf(':');
        }
        logger.debug("The relevant portion of the text:" + text.substring(i + 1));

        String relevantText = text.substring(i + 1);
        // A term that already contains '%' is passed as typed, so the user can place their own
        // wildcards. Otherwise it is wrapped, so "abc" becomes "%abc%".
        if (!relevantText.contains("%")) {
            relevantText = "%".concat(relevantText).concat("%");
        }

        String type = PayrollVB.getAccessiblePayrollTypes(request);
        final DAOProxy proxy = payrollVB.getDAO();
        Collection payrollResults = null;
        if (!ConvertUtils.isBlank(type)) {
            payrollResults = proxy.getObjects(queryKey, new String[]{"lbl", "types"},
                    new Object[]{relevantText, ConvertUtils.split(type.replaceAll("'", "")).toArray()},
                    new String[]{"string", "string-array"});
        }

        putResult(payrollVB, "payrollForm", payrollResults, proxy, request);
        return mapping.findForward("display_batches");
    }

    public static ActionForward payrollNotGenerated(String text, HttpServletRequest request, ActionMapping mapping, HttpServletResponse response) {
        final String queryKey = "query_batches_with_no_payments";
        final PayrollVB payrollVB = new PayrollVB();
        if (!(request.isUserInRole("omni") || request.isUserInRole(payrollVB.getSecurityProperty("read")))) {
            return mapping.findForward("access_denied");
        }

        final String type = PayrollVB.getAccessiblePayrollTypes(request);
        Collection payrollResults = null;
        final DAOProxy proxy = payrollVB.getDAO();

        if (!ConvertUtils.isBlank(type)) {
            payrollResults = proxy.getObjects(queryKey, new String[]{"types"},
                    new Object[]{ConvertUtils.split(type.replaceAll("'", "")).toArray()},
                    new String[]{"string-array"});
        }

        putResult(payrollVB, "payrollForm", payrollResults, proxy, request);
        return mapping.findForward("display_batches");
    }

    public static ActionForward partsBelowRequirement(String t, HttpServletRequest request, ActionMapping m, HttpServletResponse s) {
        final String queryKey = "parts_with_qty_below_requirement_quick_search";
        final InvVBPart invVBPart = new InvVBPart();
        if (!(request.isUserInRole("omni") || request.isUserInRole(invVBPart.getSecurityProperty("read")))) {
            return m.findForward("access_denied");
        }

        final DAOProxy proxy = invVBPart.getDAO();
        // Runs the named query with no parameters. The search text is not used.
        final Collection partResults = proxy.getObjects(queryKey);

        putResult(invVBPart, "partForm", partResults, proxy, request);
        return m.findForward("display_parts");
    }

    public static ActionForward partByNoOrDescr(String text, HttpServletRequest request, ActionMapping m, HttpServletResponse s) {
        final String queryKey = "part_quick_search";
        final InvVBPart invVBPart = new InvVBPart();
        if (!(request.isUserInRole("omni") || request.isUserInRole(invVBPart.getSecurityProperty("read")))) {
            return m.findForward("access_denied");
        }

        final DAOProxy proxy = invVBPart.getDAO();
        // The term is the text after the last space, or after the last colon when there is no
        // space. "part: abc def" searches "%def%" and "part:abc" searches "%abc%".
        int i = text.lastIndexOf(' ');
        if (i < 0) {
            i = text.lastIndexOf(':');
        }
        final String param = '%' + text.substring(i + 1) + '%';
        logger.debug("The article number or description:" + param);

        final Collection partResults = proxy.getObjects(queryKey, new String[]{"param"}, new Object[]{param}, new String[]{"string"});
        putResult(invVBPart, "partForm", partResults, proxy, request);
        return m.findForward("display_parts");
    }

    public static ActionForward partByGroup(String text, HttpServletRequest request, ActionMapping m, HttpServletResponse s) {
        final String queryKey = "part_by_group_quick_search";
        final InvVBPart invVBPart = new InvVBPart();
        if (!(request.isUserInRole("omni") || request.isUserInRole(invVBPart.getSecurityProperty("read")))) {
            return m.findForward("access_denied");
        }

        final DAOProxy proxy = invVBPart.getDAO();
        // Same parsing as partByNoOrDescr, run against the group query.
        int i = text.lastIndexOf(' ');
        if (i < 0) {
            i = text.lastIndexOf(':');
        }
        final String param = '%' + text.substring(i + 1) + '%';
        logger.debug("The article group name:" + param);

        final Collection partResults = proxy.getObjects(queryKey, new String[]{"param"}, new Object[]{param}, new String[]{"string"});
        putResult(invVBPart, "partForm", partResults, proxy, request);
        return m.findForward("display_parts");
    }

    public static ActionForward invLoadAll(String t, HttpServletRequest request, ActionMapping m, HttpServletResponse s) {
        // Ignores the text and passes only the request and mapping to the viewbean.
        return InvVBInventory.invLoadAll(request, m);
    }

    public static ActionForward invTrxLoadLatest(String t, HttpServletRequest request, ActionMapping m, HttpServletResponse s) {
        return InvVBInventoryTrx.invTrxLoadLatest(request, m);
    }

    public static ActionForward invTrxLoadByDate(String text, HttpServletRequest request, ActionMapping m, HttpServletResponse s) {
        // Receives the whole original text, prefix included. The viewbean method extracts the
        // date.
        return InvVBInventoryTrx.invTrxLoadByDate(text, request, m);
    }

    public static ActionForward invTrxLoadByArticle(String text, HttpServletRequest request, ActionMapping m, HttpServletResponse s) {
        return InvVBInventoryTrx.invTrxLoadByArticle(text, request, m);
    }

    public static ActionForward inventoryByArticle(String text, HttpServletRequest request, ActionMapping m, HttpServletResponse s) throws IsManException {
        // Receives the whole original text. The viewbean method parses the article term.
        return InvVBInventory.searchByArticle(text, request, m);
    }

    public static ActionForward inventoryByGroup(String text, HttpServletRequest request, ActionMapping m, HttpServletResponse s) throws IsManException {
        // Gets the full text, including the group marker after the prefix, for the viewbean to
        // parse.
        return InvVBInventory.searchByGroup(text, request, m);
    }

    public static ActionForward invCostDeviation(String t, HttpServletRequest request, ActionMapping m, HttpServletResponse s) {
        return InvVBInventory.invCostDeviation(request, m);
    }

    public static ActionForward advanceByEmployeeName(String t, HttpServletRequest request, ActionMapping m, HttpServletResponse s) {
        return AdvanceOnSalaryVB.searchByEmployeeName(t, request, m);
    }

    public static ActionForward timesheetByEmployeeName(String t, HttpServletRequest r, ActionMapping m, HttpServletResponse s) {
        return TimeSheetVB.searchByEmployeeName(t, r, m);
    }

    public static ActionForward timesheetLatest(String text, HttpServletRequest r, ActionMapping m, HttpServletResponse s) throws IsManException {
        // Ignores the text and lists the latest timesheets.
        return TimeSheetVB.searchLatest(r, m);
    }

    public static ActionForward timesheetUnpaid(String t, HttpServletRequest r, ActionMapping m, HttpServletResponse s) throws IsManException {
        return TimeSheetVB.searchUnpaid(r, m);
    }

    public static ActionForward timesheetOpen(String t, HttpServletRequest r, ActionMapping m, HttpServletResponse s) throws IsManException {
        return TimeSheetVB.searchOpen(r, m);
    }

    public static ActionForward generateCurrentStatReport(String text, HttpServletRequest request, ActionMapping m, HttpServletResponse s) {
        // Forwards without setting rptStartDate or rptEndDate, unlike the dated variants below.
        return new ActionForward("/do/runway/actualFlight/run/stat/report");
    }

    public static ActionForward generateStatReportByYear(String text, HttpServletRequest request, ActionMapping m, HttpServletResponse s) {
        text = text.trim();
        // The year is the text after the last space.
        final String year = text.substring(text.lastIndexOf(' ') + 1);
        logger.debug("The year portion of the text:" + year);
        // The range covers the whole calendar year. In Struts, a forward built from a path is not
        // a redirect by default, so these request attributes reach the report action.
        request.setAttribute("rptStartDate", year + "-01-01");
        request.setAttribute("rptEndDate", year + "-12-31");

        final String startDate = year + "-01-01";
        final String endDate = year + "-12-31";

        return new ActionForward("/do/runway/actualFlight/run/stat/report");
    }

    public static ActionForward generateStatReportByYearMonth(String text, HttpServletRequest request, ActionMapping m, HttpServletResponse s) {
        text = text.trim();
        String ym = text.substring(text.lastIndexOf(' ') + 1);
        logger.debug("The year/month portion of the text:" + ym);
        // Normalises year/month to "yyyy-M". "yyyy/03" loses the zero after the separator and
        // becomes "yyyy-3". Any remaining '/' then becomes '-', so "yyyy/11" becomes "yyyy-11".
        ym = ym.replaceAll("[/-]0", "-").replaceAll("[/]", "-");
        // Appending "-1" and parsing with "yyyy-M-d" gives the first day of that month.
        final java.util.Date firstDate = ConvertUtils.getDate(ym + "-1", "yyyy-M-d");
        final String startDate = ConvertUtils.toEscape(firstDate);

        final Calendar cal = Calendar.getInstance();
        cal.setTime(firstDate);
        // getActualMaximum gives the last day of that month in that year, so February ends on the
        // 28th or 29th as the year requires.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        final String endDate = ConvertUtils.toEscape(cal.getTime());

        request.setAttribute("rptStartDate", startDate);
        request.setAttribute("rptEndDate", endDate);

        return new ActionForward("/do/runway/actualFlight/run/stat/report");
    }

    public static ActionForward generateStatReportByMonth(String text, HttpServletRequest request, ActionMapping m, HttpServletResponse s) {
        text = text.trim();
        String month = text.substring(text.lastIndexOf(' ') + 1);
        logger.debug("The month portion of the text:" + month);
        // Month numbers are 1-based in the text and 0-based in Calendar, so "stat 3" gives 2.
        final int monthIndex = Integer.valueOf(month) - 1;

        final Calendar cal = Calendar.getInstance();

        // A month later than the current one has not happened yet this year, so the previous year
        // is used; the current month itself stays in this year. For example, "stat 11" entered in
        // March selects November of the previous year.
        if (monthIndex > cal.get(Calendar.MONTH)) {
            // use that month of the previous year
            cal.roll(Calendar.YEAR, false);
        }
        // Month and day are both set before getTime, so the fields resolve together. A current day
        // of 31 cannot push a shorter month into the next one.
        cal.set(Calendar.MONTH, monthIndex);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        final String startDate = ConvertUtils.toEscape(cal.getTime());
        // Reuses the same calendar, now at day 1, to reach the last day of the month.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        final String endDate = ConvertUtils.toEscape(cal.getTime());

        request.setAttribute("rptStartDate", startDate);
        request.setAttribute("rptEndDate", endDate);
        return new ActionForward("/do/runway/actualFlight/run/stat/report");
    }

    public static ActionForward flightInvoiceByNo(String text, HttpServletRequest r, ActionMapping m, HttpServletResponse s) throws IsManException {
        return FlightInvoiceVB.searchByNo(text, r, m);
    }

    public static ActionForward commercialInvoiceByNo(String text, HttpServletRequest r, ActionMapping m, HttpServletResponse s) throws IsManException {
        return InvoiceVB.searchByNo(text, r, m);
    }

    /**
     * Stores a search result for display. It sorts a non-empty result, loads the listing reports,
     * sets the collection on the viewbean and puts the viewbean in the session under formAttr,
     * replacing any earlier value under that name.
     */
    public static void putResult(Viewbean viewbean, String formAttr, Collection c, DAOProxy proxy, HttpServletRequest request) {
        if (logger.isDebugEnabled())
            logger.debug("putResult(): found " + ((c == null) ? "NONE" : String.valueOf(c.size())) + " [" + formAttr + ']');

        // Sorting and report loading happen only for a non-empty result. A null or empty result
        // skips both, so no reports are attached.
        if (c != null && !c.isEmpty()) {
            // The sort casts c to List, so a non-empty result must be a List. A viewbean
            // comparator takes priority. Otherwise natural ordering is used only when the first
            // element is Comparable, and Collections.sort then compares every element that way.
            if (viewbean.getComparator() != null) {
                // Sort according to our own comparator
                Collections.sort((List) c, viewbean.getComparator());
            }
            else {
                final Object o = c.toArray()[0];
                if (o instanceof Comparable) Collections.sort((List) c);
            }

            logger.debug("putResult(): loading reports)");
            // Reports are fetched for the viewbean's attribute type with the listing display mode,
            // using the same proxy that ran the query.
            viewbean.setReports(SuperDispatcher.fetchReports(request, viewbean.getAttributeType(),
                    Report.DISPLAY_FROM_LISTING, proxy));
        }

        // A null result becomes an empty ArrayList, so the viewbean holds a collection in every
        // case.
        viewbean.setCollection((c == null) ? new ArrayList() : c);
        Tracer.searchResult(logger, viewbean.getBeanClass(), (c == null) ? 0 : c.size());
        // Stored in the session, so it remains available after this request.
        request.getSession().setAttribute(formAttr, viewbean);
    }

    /**
     * Initializes an Action.
     *
     * @param actionMapping
     * @param form
     * @param request
     * @param validate whether the transaction token must be checked
     *
     * @return null if successful, otherwise the forward to go to
     */
    public ActionForward init(ActionMapping actionMapping, ActionForm form, HttpServletRequest request, boolean validate) {

        // Cancel is checked first. The mapping's attribute and any stored DAOProxy are removed
        // from the session and the user returns to the entry page. The token is left as it was on
        // this path.
        if (isCancelled(request)) {
            logger.debug(">>>init(): Transaction was cancelled");

            // remove any attribute saved in the scope first
            if (actionMapping.getAttribute() != null) {
                request.getSession().removeAttribute(actionMapping.getAttribute());
            }

            // remove any DAOProxy saved in the scope as well
            if (request.getSession().getAttribute("DAOProxy_Key") != null) {
                request.getSession().removeAttribute("DAOProxy_Key");
            }
            return actionMapping.findForward("enter");

        }
        else if (validate && !this.isTokenValid(request)) {
            // Only reached when validate is true. A missing or stale token adds the
            // "error.transaction.token" message under "errorMessages" and returns to the entry
            // page without resetting the token.
            logger.debug(">>>init(): INVALID Transaction token");

            // Alert user to invalid request
            ActionMessages errors = new ActionMessages();
            errors.add("errorMessages", new ActionMessage("error.transaction.token"));
            saveMessages(request, errors);
            return actionMapping.findForward("enter");// back to input
        }

        // Reached only once both checks pass, so the token is used up here. Submitting the same
        // token again then fails validation.
        this.resetToken(request);

        // get the locale from the session
        Object o = request.getSession().getAttribute("org.apache.struts.action.LOCALE");
        // The locale comes from the Struts session key first, then from getLocale, and finally
        // defaults to French for Haiti. The form must be a Viewbean to receive it.
        Locale locale = null;

        if (o != null) {
            locale = (Locale) o;
        }

        if (locale == null) {
            // get from the user's locale
            locale = this.getLocale(request);
        }

        if (locale == null) {
            // default to French
            locale = new Locale("fr", "HT");
        }

        ((Viewbean) form).setLocale(locale);
        // null tells the caller that initialisation succeeded. Any other return is the forward to
        // follow.
        return null;
    }

    /**
     * Retrieve a Method object for the given method name.
     *
     * @param methodName The name of the method associated with the requested event.
     * @return A Method object for the requested command.
     * @throws NoSuchMethodException if no method declaration exists for the specified method name.
     */
    protected Method getMethod(String methodName) throws NoSuchMethodException {
        // Handlers are looked up once per name and then cached. getClass().getMethod only finds
        // public methods whose parameters are exactly argTypes, so every registry entry needs a
        // public handler with that four-argument signature. Two concurrent first calls may each
        // look up and store the method.
        Method method = METHODS.get(methodName);
        if (method == null) {
            method = this.getClass().getMethod(methodName, argTypes);
            METHODS.put(methodName, method);
        }
        return method;
    }

    /**
     * Call the business logic method to handle the specified event.
     *
     * @param methodName The name of the business logic method to invoke.
     * @param args The arguments to pass to the business logic method.
     *
     * @return The forward that the action should go to next.
     * @throws IsManException
     */
    private ActionForward callMethod(String methodName, Object[] args) throws IsManException {
        try {
            Method method = this.getMethod(methodName);
            logger.debug("callMethod(): invoking method [" + methodName + "] from class " + this.getClass().getName());
            // Handlers are static, so the receiver passed to invoke is ignored. A result that is
            // not an ActionForward raises the ClassCastException handled below.
            return (ActionForward) method.invoke(this, args); // invoke the appropriate method to handle the event
        }
        catch (ClassCastException e) {
            String errMsg = "callMethod() ClassCastException: " + methodName;
            logger.error(errMsg, e);
            throw new IsManException("callMethod(): ClassCastException=" + methodName);
        }
        catch (IllegalAccessException e) {
            String errMsg = "callMethod() IllegalAccessException: " + methodName;
            // Logged at debug level, unlike the other failures in this method.
            logger.debug(errMsg, e);
            throw new IsManException("callMethod(): IllegalAccessException=" + methodName);
        }
        catch (InvocationTargetException e) {
            String errMsg = "callMethod() InvocationTargetException: " + methodName;
            // An IsManException thrown by the handler is rethrown as is, keeping its message for
            // the caller. Any other exception is logged and replaced by a new IsManException that
            // carries only the method name.
            if (e.getCause() != null && e.getCause() instanceof IsManException) {
                // Print the exception as cause
                logger.error(errMsg + " (cause)", e.getCause());
                throw (IsManException) e.getCause(); // rethrow the application exception
            }
            logger.error(errMsg, e);
            throw new IsManException(errMsg);
        }
        catch (NoSuchMethodException e) {
            // Reached when a registry entry names a method that is missing or has different
            // parameters. The error surfaces on the first search that matches that entry, not when
            // the class loads.
            logger.error("Errors found:", e);
            throw new IsManException("callMethod(): NoSuchMethodException=" + methodName);
        }
    }

    private static String getText(String text) {
        // Wraps the extracted last word in '%' wildcards for the named queries' pattern
        // parameters.
        return getText(text, "%", "%");
    }

    private static String getText(String text, String pre, String post) {
        // Blank input yields "" without pre or post, so callers get an empty term rather than
        // "%%".
        if (ConvertUtils.isBlank(text)) {
            return "";
        }

        // The term starts after the last space, or after the last colon when there is no space.
        // With neither, i stays -1 and the whole text is used. "chk: abc" and "chk:abc" both give
        // "abc".
        int i = text.lastIndexOf(' ');
        if (i < 0) {
            i = text.lastIndexOf(':');
        }

        return pre + ConvertUtils.stripBlanks(text.substring(i + 1)) + post;
    }
}
