package biz.raldanix.web.actions.hr;

import biz.raldanix.base.Employee;
import biz.raldanix.base.SearchCriteria;
import biz.raldanix.base.SearchElement;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.report.Report;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.actions.JasperReporter;
import biz.raldanix.web.actions.PayeeAction;
import biz.raldanix.web.actions.SuperDispatcher;
import biz.raldanix.web.forms.SearchWrapper;
import biz.raldanix.web.forms.Viewbean;
import biz.raldanix.web.forms.hr.EmployeeVB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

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
 * Struts dispatch action for employees. Each entry point first sends users who are not logged in
 * to the session's "home" forward. Managed employees and consultants are hidden unless the user
 * has "omni" or the role named by the view bean's matching security property.
 */
public class EmployeeAction extends PayeeAction {
	protected static Log				logger	= LogFactory.getLog(EmployeeAction.class);

	/**
	 * Process the specified HTTP request, and create the corresponding HTTP response (or forward to another web component that will create it).
	 * Return an <code>ActionForward</code> instance describing where and how control should be forwarded, or <code>null</code> if the response has
	 * already been completed.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The ActionForm bean for this request
	 * @param request
	 *            The HTTP request we are processing
	 * @param response
	 *            The HTTP response we are creating
	 * @exception IOException
	 *                if an input/output error occurs
	 * @exception ServletException
	 *                if a servlet error occurs
	 */
	@Override
	public ActionForward select(
									final ActionMapping mapping,
									final ActionForm form,
									final HttpServletRequest request,
									final HttpServletResponse response) throws IOException, ServletException {
		// The session attribute "home" names the forward for anonymous users; a blank value falls
		// back to "enter".
		String redirectedPage = (String) request.getSession().getAttribute("home");

		if (ConvertUtils.isBlank(redirectedPage)) {
			redirectedPage = "enter";
		}

		// This runs before LoggerUtils, init and securityCheck, so anonymous requests return
		// before any of them.
		if (request.getRemoteUser() == null) {
			return mapping.findForward(redirectedPage);
		}

		LoggerUtils.push(request, "select");
		LoggerUtils.setupMDC(request, "select");

		Long keyVal = null;
		try {
			// A missing "key" makes Long.valueOf throw NumberFormatException as well, so a missing
			// or non-numeric key leaves keyVal null and ends at "failure" after init and the
			// security check.
			final String mykey = request.getParameter("key");
			keyVal = Long.valueOf(mykey);
		}
		catch (final NumberFormatException nfex) {
			logger.error("Exception encountered", nfex);
		}

		final EmployeeVB vb = (EmployeeVB) form;
		Tracer.request(logger, "select", vb.getBeanClass(), keyVal);
		logger.debug(">entering");

		// Token validation is skipped here; search is the entry point that validates it.
		ActionForward cf = init(mapping, form, request, NOT_VALIDATE_TOKEN);
		if (cf != null) {
			return cf;
		}

		cf = securityCheck("read", mapping, request, form);
		if (cf != null) {
			return cf;
		}

		if (keyVal != null) {

			Employee databean = null;
			final ActionMessages errors = new ActionMessages();
			try {
				logger.debug("FETCHING databean from database");
				final DAOProxy dao = vb.getDAO(vb.getBeanClass());
				databean = (Employee) dao.fetch(keyVal, vb.getLazyMembers());
				// A DAO error takes precedence over the not-found message, so at most one
				// formError is added.
				if (dao.hasError()) {
					errors.add("formError", new ActionMessage(dao.getErrorKey()));
				}
				else if (databean == null) {
					errors.add("formError", new ActionMessage("[inSys]The employee with key=" + keyVal + " couldn't be loaded", false));
				}
				if (errors.isEmpty()) {
					// Besides "omni", managed records need the "viewManaged" role and consultants
					// the "manageConsultants" role. edit, search and read apply the same two
					// gates.
					if (databean.isManaged() && !request.isUserInRole("omni") && !request.isUserInRole(vb.getSecurityProperty("viewManaged"))) {
						Tracer.deny(logger, "{0} (managed)", databean.getName());
						return mapping.findForward("access_denied");
					}
					if (databean.isTypeConsultant() && !request.isUserInRole("omni") &&
						!request.isUserInRole(vb.getSecurityProperty("manageConsultants"))) {
						Tracer.deny(logger, "{0} (consultant)", databean.getName());
						return mapping.findForward("access_denied");
					}

					vb.initialize();
					logger.debug("calling form.populateView()");
					vb.populateView(databean, request);

					logger.debug("loading reports)");
					fetchReports(request, vb, Report.DISPLAY_FROM_FORM);
				}
			}
			catch (final Exception e) {
				// Any exception becomes action messages and leads to "failure" instead of
				// propagating.
				logger.error(form.getClass().getName() + " populate", e);
				Utils.toActionMessages(e, errors);
			}
			if (errors.isEmpty()) {
				// A new transaction token is saved only when the record was shown successfully.
				saveToken(request);
				Tracer.response(logger, databean.getName());
				return mapping.findForward("select");
			}
		}
		Tracer.error(logger);
		return mapping.findForward("failure");
	}

	/**
	 * Process the specified HTTP request, and create the corresponding HTTP response (or forward to another web component that will create it).
	 * Return an <code>ActionForward</code> instance describing where and how control should be forwarded, or <code>null</code> if the response has
	 * already been completed.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The ActionForm bean for this request
	 * @param request
	 *            The HTTP request we are processing
	 * @param response
	 *            The HTTP response we are creating
	 * @exception IOException
	 *                if an input/output error occurs
	 * @exception ServletException
	 *                if populating the view fails
	 */
	@Override
	public ActionForward edit(
								final ActionMapping mapping,
								final ActionForm form,
								final HttpServletRequest request,
								final HttpServletResponse response) throws IOException, ServletException {
		String redirectedPage = (String) request.getSession().getAttribute("home");

		if (ConvertUtils.isBlank(redirectedPage)) {
			redirectedPage = "enter";
		}

		if (request.getRemoteUser() == null) {
			return mapping.findForward(redirectedPage);
		}

		LoggerUtils.push(request, "edit");
		LoggerUtils.setupMDC(request, "edit");

		final EmployeeVB vb = (EmployeeVB) form;
		final Employee bean = vb.getBean();
		// edit works on the bean the form already holds, not on a fresh database fetch, so the
		// access checks apply to the form's contents.
		Tracer.request(logger, "edit", bean, bean.getName());
		logger.debug(">entering");
		ActionForward ac = init(mapping, form, request, NOT_VALIDATE_TOKEN);
		if (ac != null) {
			return ac;
		}

		ac = securityCheck("read", mapping, request, form);
		if (ac != null) {
			return ac;
		}

		try {
			if (bean.isManaged() && !request.isUserInRole("omni") && !request.isUserInRole(vb.getSecurityProperty("viewManaged"))) {
				logger.debug(">access denied - 1");
				return mapping.findForward("access_denied");
			}

			if (bean.isTypeConsultant() && !request.isUserInRole("omni") &&
				!request.isUserInRole(vb.getSecurityProperty("manageConsultants"))) {
				logger.debug(">access denied - 2");
				return mapping.findForward("access_denied");
			}

			vb.initialize();
			logger.debug("calling form.populateView()...");
			vb.populateView(bean, request);

			logger.debug("loading reports...");
			fetchReports(request, vb, Report.DISPLAY_FROM_FORM);
			Tracer.response(logger, bean.getName());
		}
		catch (final Throwable e) {
			// Unlike select, failures propagate. Catching Throwable means errors are wrapped into
			// the ServletException too.
			logger.error(form.getClass().getName() + " populate", e);
			throw new ServletException(form.getClass().getName() + " populate", e);
		}

		saveToken(request);
		return mapping.findForward("edit");
	}

	/**
	 * Process the specified HTTP request, and create the corresponding HTTP response (or forward to another web component that will create it).
	 * Return an <code>ActionForward</code> instance describing where and how control should be forwarded, or <code>null</code> if the response has
	 * already been completed.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The ActionForm bean for this request
	 * @param request
	 *            The HTTP request we are processing
	 * @param response
	 *            The HTTP response we are creating
	 * @exception IOException
	 *                if the search query fails
	 * @exception ServletException
	 *                if a servlet error occurs
	 */
	@Override
	public ActionForward search(
								final ActionMapping mapping,
								final ActionForm form,
								final HttpServletRequest request,
								final HttpServletResponse response) throws IOException, ServletException {
		String redirectedPage = (String) request.getSession().getAttribute("home");

		if (ConvertUtils.isBlank(redirectedPage)) {
			redirectedPage = "enter";
		}

		if (request.getRemoteUser() == null) {
			return mapping.findForward(redirectedPage);
		}

		LoggerUtils.push(request, "search");
		LoggerUtils.setupMDC(request, "search");

		final EmployeeVB vb = (EmployeeVB) form;
		Tracer.request(logger, "search", vb.getBeanClass());
		logger.debug(">entering");
		// This is the only entry point here that validates the transaction token in init.
		ActionForward cf = init(mapping, form, request, VALIDATE_TOKEN);
		if (cf != null) {
			return cf;
		}

		cf = securityCheck("read", mapping, request, form);
		if (cf != null) {
			return cf;
		}

		final EmployeeVB a_vb = (EmployeeVB) form;
		final SearchWrapper search = a_vb.getSearch(request);

		final StringBuilder errQry = new StringBuilder(256);
		// validate also writes a description of the query into errQry; it is traced with the
		// "BEAN." prefixes removed.
		final ActionMessages errors = search.validate(mapping, request, errQry);

		logger.debug(">>> form validated");

		if (errQry.length() > 0) {
			Tracer.response(logger, errQry.toString().replaceAll("BEAN[.]", ""));
		}

		if (!errors.isEmpty()) {
			logger.debug(">>> errors PRESENT on form");
			// A summary message is added next to the field errors, and a new token is saved so the
			// corrected form can be submitted again.
			errors.add("error.exists.message", new ActionMessage("error.exists.message"));
			saveErrors(request, errors);
			saveToken(request);
			Tracer.response(logger, "Incorrect entry");
			return mapping.findForward("search");
		}

		// The restriction is added to the search criteria with AND, so excluded rows are filtered
		// by the query itself. The type is compared in uppercase ("string-uppercase").
		if (!request.isUserInRole("omni") && !request.isUserInRole(a_vb.getSecurityProperty("manageConsultants"))) {
			//force DAO not to load consultants (except for OMNI)
			final SearchElement noconEl = new SearchElement();
			noconEl.setLogic("AND");
			noconEl.setField("BEAN.type");
			noconEl.setType("string-uppercase");
			noconEl.setOperator("<>");
			noconEl.setValue("consultant");
			search.getCriteria().insert(noconEl);
		}

		if (!request.isUserInRole("omni") && !request.isUserInRole(a_vb.getSecurityProperty("viewManaged"))) {
			//force DAO not to load managed employees (except for OMNI)
			final SearchElement noMgEl = new SearchElement();
			noMgEl.setLogic("AND");
			noMgEl.setField("BEAN.managed");
			noMgEl.setType("boolean");
			noMgEl.setOperator("=");
			noMgEl.setValue("false");
			search.getCriteria().insert(noMgEl);
		}

		Collection c = null;

		try {
			final DAOProxy dao = a_vb.getDAO();
			dao.setJbClass(a_vb.getBeanClass());
			final String nquery = search.getQuery();
			dao.setFetchProps(a_vb.getLazyMembersForBrowse());
			// A page size this large makes the whole result come back in one call, so it can be
			// sorted in memory below.
			dao.setPageSize(SearchCriteria.MAX_RESULTS);
			c = dao.getObjects(nquery);
			if ((c == null) || c.isEmpty()) {
				errors.add("statusMessages", new ActionMessage("error.search.empty"));
				saveErrors(request, errors);
				saveToken(request);
				Tracer.searchResult(logger, 0L);
				return mapping.findForward("search");
			}
			// The view bean's comparator wins. Natural ordering is used only when the first
			// element is Comparable. Both paths assume the DAO returned a List.
			if (!c.isEmpty() && (a_vb.getComparator() != null)) {
				Collections.sort((List) c, a_vb.getComparator()); //sort in memory!
			}
			else if (!c.isEmpty() && (c.toArray()[0] instanceof Comparable)) {
				Collections.sort((List) c); //sort in memory!
			}
			Tracer.searchResult(logger, c.size());
		}
		catch (final Exception e) {
			logger.error(">>> exception getting the search query", e);
			Tracer.error(logger);
			// Only the message of the cause is kept in the IOException.
			throw new IOException(e.getMessage());
		}

		// A report MIME type, given as a parameter or attribute, sends the results to
		// JasperReporter through the session attribute "collections". The attribute is removed in
		// finally whatever the outcome. A failing report falls back to "browse".
		if ((request.getParameter("report-mime-type") != null) || (request.getAttribute("report-mime-type") != null)) {
			final JasperReporter report = new JasperReporter();
			request.getSession().setAttribute("collections", c);
			ActionForward fwd = null;
			try {
				fwd = report.execute(mapping, a_vb, request, response);
			}
			catch (final Exception e) {
				logger.error(">>> exception", e);
				fwd = mapping.findForward("browse");
			}
			finally {
				request.removeAttribute("report-mime-type");
			}
			return fwd;
		}
		if (request.getSession().getAttribute("reportBean") != null) {
			request.getSession().removeAttribute("reportBean"); //when searching, remove reportBean parms from session
		}
		a_vb.setCollection(c);
		if ((c != null) && !c.isEmpty()) {
			logger.debug("loading reports)");
			SuperDispatcher.fetchReports(request, a_vb, Report.DISPLAY_FROM_LISTING);
		}
		logger.debug(">>> Completed");
		return mapping.findForward("browse");
	}

	@Override
	public ActionForward read(
								final ActionMapping mapping,
								final ActionForm form,
								final HttpServletRequest request,
								final HttpServletResponse response) throws IOException, ServletException {
		String redirectedPage = (String) request.getSession().getAttribute("home");

		if (ConvertUtils.isBlank(redirectedPage)) {
			redirectedPage = "enter";
		}

		if (request.getRemoteUser() == null) {
			return mapping.findForward(redirectedPage);
		}

		LoggerUtils.push(request, "read");
		LoggerUtils.setupMDC(request, "read");

		final Viewbean vb = (Viewbean) form;
		Tracer.request(logger, "browse", vb.getBeanClass());
		logger.debug(">entering");
		ActionForward cf = init(mapping, form, request, NOT_VALIDATE_TOKEN);
		if (cf != null) {
			return cf;
		}

		cf = securityCheck("read", mapping, request, form);
		if (cf != null) {
			return cf;
		}

		logger.debug(">form class - " + form.getClass().getName());

		final ActionForward next = mapping.findForward("browse");

		// This portion determines number of the page from which the user invoked the browse.
		final Enumeration e = request.getParameterNames();
		int fetchedRecords = 0;
		//<input id="d-110287-p" name="d-110287-p" value="2" type="hidden">
		while (e.hasMoreElements() && (fetchedRecords == 0)) {
			final String parm = (String) e.nextElement();
			if (parm == null) {
				continue;
			}
			if (parm.matches("[d][-][0-9]+[-][p]")) { //pattern compatibility != like with SQL
				try {
					final String val = request.getParameter(parm);
					if (!ConvertUtils.isBlank(val)) {
						fetchedRecords = Integer.parseInt(val);
					}
				}
				catch (final NumberFormatException nfex) {
					logger.error(">displaytag page param error", nfex);
					fetchedRecords = -1;
				}
			}
		}

		// A page of 1 or more reuses the collection already held by the view bean, so paging does
		// not query again. Page 0 (no parameter), -1, or a null or empty collection reloads.
		if ((fetchedRecords > 1) && (vb.getCollection() != null) && !vb.getCollection().isEmpty()) {
			logger.debug("><><><><><><><><><><><Fetched records size  :" + vb.getCollection().size());
		}
		else if ((fetchedRecords < 1) || (vb.getCollection() == null) || vb.getCollection().isEmpty()) {
			Collection c = null;
			final DAOProxy dao = vb.getDAO();
			dao.setJbClass(Employee.class);
			dao.setFetchProps(vb.getLazyMembersForBrowse());
			// A "ville" parameter switches to the city named queries, optionally narrowed by
			// "type", both compared in uppercase. Restricted rows are dropped in memory
			// afterwards unless the user has "omni" or the matching security-property role.
			final String cityPara = request.getParameter("ville");
			final String typePara = request.getParameter("type");
			if (!ConvertUtils.isBlank(cityPara)) {
				Collection c1;
				if (ConvertUtils.isBlank(typePara)) {
					c1 = dao.getObjects("load_all_employees_for_a_given_city", new String[] { "city" }, new Object[] { cityPara },
										new String[] { "string-uppercase" });
				}
				else {
					c1 = dao.getObjects("load_all_employees_for_a_given_city_and_type", new String[] { "city", "type" }, new Object[] { cityPara,
						typePara }, new String[] { "string-uppercase", "string-uppercase" });
				}
				final boolean canViewManaged = request.isUserInRole("omni") || request.isUserInRole(vb.getSecurityProperty("viewManaged"));
				final boolean canManageConsultants = request.isUserInRole("omni") || request.isUserInRole(vb.getSecurityProperty("manageConsultants"));
				c = new ArrayList();
				for (final Iterator iterator = c1.iterator(); iterator.hasNext();) {
					final Employee emp = (Employee) iterator.next();
					if ((emp.isManaged() && !canViewManaged) || (emp.isTypeConsultant() && !canManageConsultants)) {
						continue;
					}
					c.add(emp);
				}
			}
			else {
				String qry = vb.getBrowseQuery();

				// Without "omni", a user lacking either role gets a suffixed variant of the browse
				// query. "viewManaged" alone gives q + "_exclude_consultants", and
				// "manageConsultants" alone gives q + "_exclude_managed". Neither gives q +
				// "_exclude_consultants_and_managed".
				if (!request.isUserInRole("omni")
					&& (!request.isUserInRole(vb.getSecurityProperty("viewManaged")) || !request.isUserInRole(vb
						.getSecurityProperty("manageConsultants")))) {
					if (request.isUserInRole(vb.getSecurityProperty("viewManaged"))) {
						qry = qry.concat("_exclude_consultants");
					} //fetch ONLY non consultant records
					else if (request.isUserInRole(vb.getSecurityProperty("manageConsultants"))) {
						qry = qry.concat("_exclude_managed");
					} //fetch records other than the managed 
					else {
						qry = qry.concat("_exclude_consultants_and_managed");
					} //fetch records other than consultants and the managed
				}

				c = dao.getObjects(qry);
			}

			// A null result becomes an empty list, so the view always receives a collection.
			// Reports, sorting and result tracing happen only when the collection is non-empty.
			if (c == null) {
				logger.debug(">Null collection");
				c = new ArrayList();
			}
			else if (!c.isEmpty()) {
				logger.debug("loading reports)");
				fetchReports(request, vb, Report.DISPLAY_FROM_LISTING);
				if (vb.getComparator() != null) {
					Collections.sort((List) c, vb.getComparator()); //sort in memory!
				}
				else if (c.toArray()[0] instanceof Comparable) {
					Collections.sort((List) c); //sort in memory!
				}
				String page = " page ";
				// No page parameter means the first page, so 0 is traced as page 1.
				if (fetchedRecords == 0) {
					page += "1";
				}
				else {
					page += fetchedRecords;
				}
				Tracer.searchResult(logger, c.size(), page);
			}
			vb.setCollection(c);
		}

		return next;

	}

	/**
	 * Returns number of the page from which the user invoked the browse.
	 * 
	 * @param request
	 *            the HTTP request we are processing
	 * @param vb
	 *            the viewbean that wraps the employee bean
	 * @return int the number of the page from which the user invoked the browse
	 */
	public static int getFetchedRecords(
										final HttpServletRequest request,
										final Viewbean vb) {
		// Uses the same scan as read. It returns 0 when there is no page parameter, -1 when the
		// value is unparsable, and otherwise the page number. vb is used only for debug logging.
		final Enumeration e = request.getParameterNames();
		int fetchedRecords = 0;
		while (e.hasMoreElements() && (fetchedRecords == 0)) {
			final String parm = (String) e.nextElement();
			if (parm == null) {
				continue;
			}
			if (parm.matches("[d][-][0-9]+[-][p]")) { //pattern compatibility != like with SQL
				try {
					final String val = request.getParameter(parm);
					if (!ConvertUtils.isBlank(val)) {
						fetchedRecords = Integer.parseInt(val);
					}
				}
				catch (final NumberFormatException nfex) {
					logger.error(">displaytag page param error", nfex);
					fetchedRecords = -1;
				}
			}
		}

		if ((fetchedRecords > 1) && (vb.getCollection() != null) && !vb.getCollection().isEmpty()) {
			logger.debug("><><><><><><><><><><><Fetched records size  :" + vb.getCollection().size());
		}
		return fetchedRecords;
	}
}
