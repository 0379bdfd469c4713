/*
 * Struts view bean that edits one Department. populateView copies the department into string form
 * properties and the current parent key, and validate checks those properties and resolves the
 * chosen parent into selectedParent. populateModel then reloads the department, writes each
 * property back and collects French change descriptions for the audit trail; fillParent reads
 * selectedParent, so it depends on validate having run first. The static helpers build sorted
 * label/value option lists from a DAOProxy, switching its bean class to Department and then
 * restoring it. displayOrganigramme lists the head departments and runs a report marked for them
 * when one exists, otherwise it shows the browse view.
 */
package biz.raldanix.web.forms;

import biz.raldanix.base.Databean;
import biz.raldanix.base.Department;
import biz.raldanix.base.Employee;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.report.Report;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;
import biz.raldanix.web.actions.JasperReporter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;

public class DepartmentVB extends Viewbean
{
    protected static Log logger = LogFactory.getLog(DepartmentVB.class);

    private static final long serialVersionUID = -2328525234090786017L;

    /**
     * Key of the parent chosen in the form. populateView sets it from the current parent, the
     * setter takes it from the request, and validate reads it; null or zero or less means no
     * parent.
     */
    private Long parentKey;
    /**
     * Parent department resolved by validate for privileged users, and null when no parent is
     * chosen; fillParent assigns it to the department as the new parent.
     */
    private Department selectedParent;

    public DepartmentVB()
    {
        super("biz.raldanix.base.Department");

        // don't load related object collections

        setLazyMembers(new String[] { "auditTrails" });

        setBrowseQuery("load_all_departments");
    }

    @Override
    public Map<String, String> getSecurityMap()
    {
        // Keys are operation names and values are role names. The "relationship" value is the same
        // role string that validate and fillParent test directly with isUserInRole.
        Map<String, String> props = new HashMap<String, String>();
        props.put("create", "security.department.create");
        props.put("read", "security.department.read");
        props.put("update", "security.department.update");
        props.put("delete", "security.department.delete");
        props.put("incinerate", "security.department.incinerate");
        props.put("relationship", "security.department.edit.relationship");

        return props;
    }

    public void setBean(Department department)
    {
        setDatabean(department);
    }

    public Department getBean()
    {
        return (Department) getDatabean();
    }

    @Override
    public String getBeanDescription()
    {
        // Null when no department is loaded, otherwise its name.
        return (getBean() == null) ? null : getBean().getName();
    }

    /**
     * override the select clause so not every property gets fetched; instead,
     * the properties of interest are explicitly introduced
     */
    @Override
    public String getSearchSelectClause()
    {
        // HQL constructor expression that fetches only the listed columns into a Department. The
        // LEFT OUTER JOINs keep departments that have no parent or no head; an inner join would
        // drop them from search results.
        StringBuilder select = new StringBuilder(254);
        select.append("SELECT new biz.raldanix.base.Department(BEAN.key, BEAN.name, BEAN.city, BEAN.hoursPerWeek, BEAN.acronym, ");
        select.append("  parent.name, head.firstName, head.middleName, head.lastName, head.title) ");
        select.append(" FROM biz.raldanix.base.Department as BEAN ");
        select.append(" LEFT OUTER JOIN BEAN.parent as parent ");
        select.append(" LEFT OUTER JOIN BEAN.head as head ");
        return select.toString();
    }

    @Override
    public List<LabelValueBean> getSearchFields()
    {
        Locale locale = getLocale();
        // Falls back to French (France) when the view has no locale, so the labels still resolve.
        if (locale == null)
        {
            locale = new Locale("fr", "FR");
        }

        // Resource messages are loaded before the i18n lookups below use them.
        loadResources();

        // Each label is a localized message. Each value is a path on the BEAN alias from
        // getSearchSelectClause, followed by a bracketed type tag such as [string-uppercase],
        // [double] or [date].
        List<LabelValueBean> fields = new ArrayList<LabelValueBean>();
        fields.add(new LabelValueBean(i18n.getMessage(locale, "text.name"), "BEAN.name[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "text.code"), "BEAN.acronym[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.address.city"), "BEAN.city[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.department.region"), "BEAN.region[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.department.hoursPerWeek"), "BEAN.hoursPerWeek[double]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdDate"), "BEAN.createdDate[date]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdBy"), "BEAN.createdBy[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedDate"), "BEAN.datestamp[date]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]"));

        return fields;
    }

    public Long getParentKey()
    {
        return parentKey;
    }

    public void setParentKey(Long parentKey)
    {
        this.parentKey = parentKey;
    }

    public List getCities()
    {
        return ViewUtils.getCities();
    }

    public List<LabelValueBean> getDepartments()
    {
        // Lists every department except the one being edited, for choosing a parent. Any
        // exception, including a null bean, is logged and the list built so far is returned, which
        // may be empty.
        List<LabelValueBean> associations = new ArrayList<LabelValueBean>();
        Collection departmentList;
        try
        {
            logger.debug("getting all departments without a parent");
            DAOProxy dao = this.getDAO();

            logger.debug("getDepartments(): loading databeans based on query params");

            departmentList = dao.getObjects("query_department_list");
            // The DAO result is cast to List and sorted by Department's natural ordering.
            Collections.sort((List) departmentList);
            for (Databean dept : (Collection<Databean>) departmentList)
            {
                // never return itself as being a potential parent
                if (!dept.getKey().equals(getBean().getKey()))
                {
                    // The option label is the department's toString and the value is its key as
                    // text, which is how parentKey comes back from the form.
                    associations.add(new LabelValueBean(dept.toString(), dept.getKey().toString()));
                }
            }

        }
        catch (Exception ex)
        {
            logger.error("getDepartments(): ERROR", ex);
        }

        return associations;
    }

    public static List<LabelValueBean> getAllDepartments(DAOProxy dao)
    {
        List<LabelValueBean> associations = new ArrayList<LabelValueBean>();
        List<Department> departmentList;
        // The DAO's current bean class is saved so it can be restored both after the query and in
        // the catch block, leaving the caller's DAO as it was.
        Class<?> pristineClass = dao.getJbClass();
        try
        {

            dao.setJbClass(Department.class);

            logger.debug("getDepartments(): loading databeans based on query params");

            // Copying into a new ArrayList allows sorting whatever collection type the DAO
            // returns.
            departmentList = new ArrayList<Department>(dao.getObjects("query_department_list"));

            dao.setJbClass(pristineClass);

            Collections.sort(departmentList);
            for (Department dept : departmentList)
            {
                associations.add(new LabelValueBean(dept.toString(), dept.getKey().toString()));
            }

        }
        catch (Exception ex)
        {
            dao.setJbClass(pristineClass);
            logger.error("getAllDepartments(): ERROR", ex);
        }

        return associations;
    }

    /**
     * Same pattern as getAllDepartments, but with the query for top-level departments.
     */
    public static List<LabelValueBean> getHeadDepartments(DAOProxy dao)
    {
        List<LabelValueBean> associations = new ArrayList<LabelValueBean>();
        List<Department> departmentList;
        Class<?> pristineClass = dao.getJbClass();
        try
        {
            dao.setJbClass(Department.class);

            logger.debug("getHeadDepartments(): loading databeans based on query params");

            departmentList = new ArrayList<Department>(dao.getObjects("query_top_department_list"));

            dao.setJbClass(pristineClass);

            Collections.sort(departmentList);
            for (Department dept : departmentList)
            {
                associations.add(new LabelValueBean(dept.toString(), dept.getKey().toString()));
            }
        }
        catch (Exception ex)
        {
            dao.setJbClass(pristineClass);
            logger.error("getHeadDepartments(): ERROR", ex);
        }

        return associations;
    }

    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request)
    {
        // Only the locale is reset; form properties, parentKey and selectedParent keep their
        // values between requests.
        resetLocale(request);
    }

    /**
     * populate the Viewbean with the properties of the given Databean
     * 
     * @param databean
     * @param request
     * @throws Exception
     *             errors
     */
    @Override
    public void populateView(Databean databean, HttpServletRequest request) throws Exception
    {
        // The databean is replaced first, so getBean below returns the department passed in.
        setDatabean(databean);

        Department dept = getBean();
        setProperty("name", dept.getName());
        // The acronym is stripped of blanks here and again in populateModel, so padding alone
        // never shows up as a change.
        setProperty("acronym", stripBlanks(dept.getAcronym()));
        setProperty("city", dept.getCity());
        setProperty("region", dept.getRegion());
        // Stored as text, e.g. 35.0 becomes "35.0", which validate and populateModel parse back
        // with Double.parseDouble.
        setProperty("hoursPerWeek", String.valueOf(dept.getHoursPerWeek()));
        // Shows the head's text, or empty when there is none. fillHead only acts on a value that
        // ends in ']' and holds the employee key inside the brackets.
        setProperty("head", dept.getHead() == null ? "" : dept.getHead().getText());
        // Cleared first so a parent key left from an earlier department does not carry over to one
        // without a parent.
        this.parentKey = null;
        if (dept.getParent() != null)
        {
            this.parentKey = dept.getParent().getKey();
        }
        setProperty("note", dept.getNote());
    }

    /**
     * populate the databean with the properties of the view
     * 
     * @param request
     * @param messages
     * @throws Exception
     */
    @Override
    public void populateModel(HttpServletRequest request, ActionMessages messages) throws Exception
    {
        logger.debug(">populateModel(): populating the department object...");

        // For a saved department, the databean is replaced by a fresh load, so edits apply to
        // current data. A DAO error is put into messages and the method stops before changing
        // anything.
        reload(messages);

        if (!messages.isEmpty())
        {
            return;
        }

        Department dept = getBean();

        // amalgation of modifications to transmit to the audit trails
        StringBuilder bdy = new StringBuilder(512);

        // Each text field follows the same steps: strip blanks, record the old/new difference
        // under a French label into bdy, then assign the new value.
        String newValue = stripBlanks((String) getProperty("name"));
        ViewUtils.logChanges(dept, newValue, dept.getName(), "Nom", bdy);
        dept.setName(newValue);

        newValue = stripBlanks((String) getProperty("acronym"));
        ViewUtils.logChanges(dept, newValue, stripBlanks(dept.getAcronym()), "Code", bdy);
        dept.setAcronym(newValue);

        newValue = stripBlanks((String) getProperty("city"));
        ViewUtils.logChanges(dept, newValue, dept.getCity(), "Ville", bdy);
        dept.setCity(newValue);

        newValue = stripBlanks((String) getProperty("region"));
        ViewUtils.logChanges(dept, newValue, dept.getRegion(), "Région", bdy);
        dept.setRegion(newValue);

        // make sure we have a valid number
        if (!isBlank((String) getProperty("hoursPerWeek")))
        {
            // The value is parsed again because populateModel adds its own error message when the
            // number is bad. On failure the hours stay unchanged.
            String s = getProperty("hoursPerWeek").toString();
            try
            {
                double dval = Double.parseDouble(s);
                ViewUtils.logChanges(dept, dval, dept.getHoursPerWeek(), "Heure par semaine", bdy);
                // Double.compare avoids setting an equal value, so "35" against a stored 35.0
                // triggers no assignment.
                if (Double.compare(dval, dept.getHoursPerWeek()) != 0)
                {
                    dept.setHoursPerWeek(dval);
                }
            }
            catch (NumberFormatException nfx)
            {
                logger.error(MessageFormat.format(">populateModel(): hoursPerWeek: incorrect format {0}", s), nfx);
                messages.add("property(hoursPerWeek)", new ActionMessage("error.number.format"));
            }
        }

        // fillHead writes its own audit entry and sets parentType from the current parent.
        // fillParent runs afterwards and, for privileged users, overwrites parentType from
        // selectedParent.
        fillHead(request, messages);
        fillParent(request, bdy);

        newValue = stripBlanks((String) getProperty("note"));
        ViewUtils.logChanges(dept, newValue, dept.getNote(), "Note", bdy);
        dept.setNote(newValue);

        // An audit entry is written only for an already persistent department with at least some
        // recorded change text.
        if (dept.isPersistent() && bdy.length() > 1)
        {
            dept.insertAuditTrail(request.getRemoteUser(), "audittrail.modified", bdy.toString());
        }
    }

    private void reload(ActionMessages errors)
    {
        // reload the Department
        Department dept = getBean();
        // New departments are not reloaded; there is nothing stored to load yet.
        if (dept.isPersistent())
        {
            DAOProxy dao = this.getDAO(Department.class);
            if (dao.hasError())
            {
                // The DAO's error key becomes a form-level message, which makes populateModel
                // return early.
                errors.add("formError", new ActionMessage(dao.getErrorKey()));
            }
            else
            {
                setDatabean((Databean) dao.load(dept.getKey()));
            }
        }
    }

    /**
     * fill the parent department and record the change in the audit text
     * 
     * @param request
     * @param bdy
     *            collected modifications for the audit trail
     * @throws Exception
     */
    protected void fillParent(HttpServletRequest request, StringBuilder bdy) throws Exception
    {
        /**
         * Only users with the omni or relationship security role can change the
         * parent department
         */

        if (!request.isUserInRole("omni") && !request.isUserInRole("security.department.edit.relationship"))
        {
            // Without the omni or relationship role the parent is left exactly as reloaded,
            // whatever the form sent.
            return;
        }

        Department dept = getBean();
        // Audit text is needed only when a parent is involved on at least one side. The branches
        // cover removal, addition and replacement, and only for persistent departments.
        if (selectedParent != null || dept.getParent() != null)
        {
            if (dept.isPersistent() && selectedParent == null && dept.getParent() != null)
            {
                bdy.append(MessageFormat.format("Parent: [{0}] enlevé", dept.getParent().getName()));
            }
            else if (dept.isPersistent() && selectedParent != null && dept.getParent() == null)
            {
                bdy.append(MessageFormat.format("Parent: [{0}] ajouté", selectedParent.getName()));
            }
            else if (dept.isPersistent() && !selectedParent.getKey().equals(dept.getParent().getKey()))
            {
                bdy.append(MessageFormat.format("Parent: [{0}] --> [{1}]", dept.getParent().getName(),
                        selectedParent.getName()));
            }

        }
        // Always assigned, so a null selectedParent removes the existing parent.
        dept.setParent(selectedParent);

        if (selectedParent != null)
        {
            // parentType follows the new parent's key type, or null when there is no parent.
            dept.setParentType(selectedParent.getKeyType());
        }
        else
        {
            dept.setParentType(null);
        }
    }

    /**
     * fill the department head from the selected employee
     * 
     * @param request
     * @param messages
     */
    protected void fillHead(HttpServletRequest request, ActionMessages messages) throws Exception
    {
        // Expects a value such as "Name [42]"; the key is taken from after the first '[' up to the
        // final ']'. A blank value, or one without the closing bracket, leaves the head unchanged.
        String headKey = stripBlanks((String) getProperty("head"));

        if (!isBlank(headKey) && headKey.endsWith("]"))
        {
            // strip off the [key] from the end of the string to obtain the employee key

            Department dept = getBean();
            // With no '[' present, indexOf gives -1 and the substring starts at 0, so "42]" also
            // yields "42".
            String key = headKey.substring(headKey.indexOf('[') + 1, headKey.length() - 1);
            logger.debug("fillHead(): head key " + key);

            try
            {
                // A non-numeric key throws NumberFormatException, which is turned into a message
                // on property(head).
                Long employeeId = Long.parseLong(key);

                // The employee is loaded only when the head actually changes, which avoids a DAO
                // call and an empty audit entry.
                if (dept.getHead() == null || !employeeId.equals(dept.getHead().getKey()))
                {
                    DAOProxy dao = this.getDAO(Employee.class);

                    Employee emp = (Employee) dao.load(employeeId);

                    if (dept.isPersistent())
                    {

                        // The head change gets its own audit entry under
                        // audittrail.employee.changed, separate from the bdy that populateModel
                        // collects.
                        StringBuilder bdy = new StringBuilder(256);
                        ViewUtils.logChanges(dept, emp.getName(),
                                dept.getHead() == null ? null : dept.getHead().getName(), null, bdy);

                        if (bdy.length() > 1)
                        {
                            dept.insertAuditTrail(request.getRemoteUser(), "audittrail.employee.changed",
                                    bdy.toString());
                        }
                    }

                    dept.setHead(emp);
                    // Refreshed from the current parent; fillParent may replace this value
                    // afterwards.
                    dept.setParentType(dept.getParent() == null ? null : dept.getParent().getKeyType());
                }
            }
            catch (NumberFormatException nfe)
            {
                logger.error("Error converting the department head", nfe);
                Utils.toActionMessages(nfe, messages, "property(head)");

            }

        }
    }

    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
    {
        // Errors are keyed by property(...) so the page can show each error next to its field.
        ActionErrors errors = new ActionErrors();
        Department dept = getBean();

        if (isBlank((String) getProperty("name")))
        {
            errors.add("property(name)", new ActionMessage("error.required"));
        }
        if (isBlank((String) getProperty("acronym")))
        {
            errors.add("property(acronym)", new ActionMessage("error.required"));
        }
        if (isBlank((String) getProperty("city")))
        {
            errors.add("property(city)", new ActionMessage("error.required"));
        }
        if (isBlank((String) getProperty("region")))
        {
            errors.add("property(region)", new ActionMessage("error.required"));
        }
        if (isBlank((String) getProperty("hoursPerWeek")))
        {
            errors.add("property(hoursPerWeek)", new ActionMessage("error.required"));
        }
        else
        // or else lets make sure we have a valid number
        {
            try
            {
                // Only tests whether the value parses; the value itself is applied in
                // populateModel.
                Double.parseDouble(getProperty("hoursPerWeek").toString());
            }
            catch (NumberFormatException nfx)
            {
                logger.debug("validate(): hours per week.", nfx);
                errors.add("property(hoursPerWeek)", new ActionMessage("error.field.format"));
            }
        }

        // selectedParent is resolved only for the omni or relationship roles. For other users it
        // is not recomputed, but fillParent ignores it for them.
        if (request.isUserInRole("omni") || request.isUserInRole("security.department.edit.relationship"))
        {
            DAOProxy dao = this.getDAO();
            // Reset first, so a parentKey that is null, zero or less ends up as no parent.
            this.selectedParent = null;

            // what parent did they select, if any?
            // load it unless it is already the current parent

            if (this.parentKey != null && this.parentKey > 0
                    && ((dept.getParent() == null) || (dept.getParent() != null && !dept.getParent().getKey().equals(this.parentKey))))
            {
                // A different parent was chosen, so it is loaded through this view's DAO after
                // switching the DAO's class to Department.
                logger.debug("validate(): loading selected parent :" + String.valueOf(this.parentKey));
                // parentKey is the id as in 1,2,3
                // dept.parent is the bean from the database
                // we want the Department, not the Databean
                dao.setJbClass(Department.class);
                this.selectedParent = (Department) dao.load(this.parentKey);
            }
            else if (this.parentKey != null && this.parentKey > 0 && dept.getParent() != null)
            {
                // The chosen key equals the current parent's key, so the loaded parent is reused
                // and fillParent records no change.
                this.selectedParent = dept.getParent();
            }
        }

        // The note is stripped of blanks and checked for cross-site scripting content, with any
        // error reported on property(note).
        ValidatorHelper.validateCrossSiteScripting(errors, stripBlanks((String) getProperty("note")),
                "property(note)", true);

        return errors;
    }

    /**
     * display the head departments, through the organigramme report if one exists
     * 
     * @param targetForward
     * @param request
     * @param mapping
     * @param response
     * @return the forward to display
     */
    public static ActionForward displayOrganigramme(String targetForward, HttpServletRequest request, ActionMapping mapping,
            HttpServletResponse response)
    {
        // A fresh form instance supplies the security role names and the DAO, and is later stored
        // in the session or handed to the reporter.
        DepartmentVB departmentForm = new DepartmentVB();

        // Access needs the omni role or the department read role; otherwise the access_denied
        // forward is returned.
        if (request.isUserInRole("omni") || request.isUserInRole(departmentForm.getSecurityProperty("read")))
        {
            // continue
        }
        else
        {
            return mapping.findForward("access_denied");
        }

        DAOProxy dao = departmentForm.getDAO();

        Collection col = dao.getObjects("query_all_head_departments");
        if (logger.isDebugEnabled())
        {
            logger.debug("displayOrganigramme(): found " + ((col == null) ? "NONE" : String.valueOf(col.size())) + " [departmentForm]");
        }

        // With no head departments an empty collection is set, and the method goes straight to the
        // browse view without looking up reports.
        if (col == null || col.isEmpty())
        {
            departmentForm.setCollection(new ArrayList<Databean>());
        }
        else
        {

            // Sort the collection using a comparator (if any) or comparable-objects
            if (departmentForm.getComparator() != null)
            {
                Collections.sort((List) col, departmentForm.getComparator());
            }
            else if (col.toArray()[0] instanceof Comparable)
            {
                Collections.sort((List) col);
            }
            departmentForm.setCollection(col);

            // let's find out if there's any report that could generate the organigram

            logger.debug("displayOrganigramme(): loading reports)");

            // Looks up reports tied to the Department class name and the "organigramme.tag"
            // marker; only the first one found is run.
            Collection reports = dao.getObjects("fetch_media_reports_by_marker",
                    new String[] { "oClass", "marker" }, new Object[] { Department.class.getName(), "organigramme.tag" },
                    new String[] { "string", "string" });

            if (reports != null && !reports.isEmpty())
            {
                Report report = (Report) reports.toArray()[0];
                departmentForm.setReports(reports);

                return runOrganigrammeReport(report, mapping, departmentForm, request, response);
            }
        }

        // Reached when there are no departments or no matching report: the form goes into the
        // session as departmentForm for the browse view.
        request.getSession().setAttribute("departmentForm", departmentForm);

        return new ActionForward("def.department.browse");
    }

    /**
     * run the organigramme report, if any can be found
     * 
     * @param mapping
     * @param departmentForm
     * @param request
     * @param response
     * @return
     */
    private static ActionForward runOrganigrammeReport(Report report, ActionMapping mapping, DepartmentVB departmentForm,
            HttpServletRequest request, HttpServletResponse response)
    {
        logger.debug("runOrganigrammeReport(): running the organigramme report");

        long start = System.currentTimeMillis();
        ActionForward forward;

        HttpSession session = request.getSession();

        // A null report clears any report state left in the session and falls back to the browse
        // view with no collection.
        if (report == null)
        {
            // somehow the organigramme report has been lost, simply ignore
            if (session.getAttribute("reportBean") != null)
            {
                session.removeAttribute("reportBean");
            }
            if (session.getAttribute("collections") != null)
            {
                session.removeAttribute("collections");
            }
            departmentForm.setCollection(null);
            forward = new ActionForward("def.department.browse");
        }
        else
        {
            JasperReporter reporter = new JasperReporter();

            // The report and the department collection are put in the session before the reporter
            // executes.
            session.setAttribute("reportBean", report);
            session.setAttribute("collections", departmentForm.getCollection());

            // report parameters are passed as rpt* request parameters
            @SuppressWarnings("rawtypes")
            Enumeration iter = request.getParameterNames();
            String paramName = null;
            // Request parameters named "rpt" plus at least one more character, with a non-blank
            // value, are copied into the session under the same name; for example rptTitle=X
            // becomes session attribute rptTitle.
            while (iter.hasMoreElements())
            {
                paramName = (String) iter.nextElement();
                if (paramName.startsWith("rpt") && paramName.length() > 3)
                {
                    String paramValue = request.getParameter(paramName);
                    if (ConvertUtils.isBlank(paramValue) == false)
                    {
                        session.setAttribute(paramName, paramValue);
                    }
                }
            }
            try
            {
                // Any exception from the reporter is logged and the browse view is shown instead.
                forward = reporter.execute(mapping, departmentForm, request, response);
                long end = System.currentTimeMillis();
                logger.info("GENERATED The report in:" .concat(String.valueOf((end - start)).concat(" ms")));
            }
            catch (Exception ex)
            {
                logger.error(">>> exception", ex);
                forward = new ActionForward("def.department.browse");
            }
        }

        return forward;
    }

}
