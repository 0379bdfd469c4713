/*
 * Backs the web form for an inventory activity. It copies an Activity into a string property map
 * for display, then copies the edited properties back into the Activity and its per-part
 * InventoryTrx items, and it drives checkout. Item properties are keyed by part, with names like
 * trx.<partKey>, trxQty.<partKey> and trxSnBegin.<partKey>. Checkout runs in order: populateModel
 * fills the bean, prepareCheckOut picks inventory lots for each transaction through fifo and keeps
 * them as TrxHelper objects in trxrefs, and populateForCheckout takes the quantities out, builds
 * assets and updates stock. Changes to a persistent activity are written as audit-trail text built
 * by logChanges.
 */
package biz.raldanix.web.forms;

import biz.raldanix.base.CreatedDateComparator;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Department;
import biz.raldanix.base.Employee;
import biz.raldanix.dao.CompanionTaskManager;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManNumberRangeException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.inventory.Activity;
import biz.raldanix.inventory.Asset;
import biz.raldanix.inventory.Inventory;
import biz.raldanix.inventory.InventoryTrx;
import biz.raldanix.inventory.SNStockWorker;
import biz.raldanix.inventory.SerialNumbersAlreadyExistException;
import biz.raldanix.inventory.part.Location;
import biz.raldanix.inventory.part.Part;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.ErrorTokens;
import biz.raldanix.util.Money;
import biz.raldanix.util.Utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;

/**
 * Form bean for Activity. Text fields such as takenBy, courrier and department are held as strings
 * in the inherited property map and are converted to employees, departments and transactions only
 * in populateModel.
 */
public class InvVBActivity
        extends Viewbean
{

    protected static Log logger = LogFactory.getLog(InvVBActivity.class);
    /**
     * Marks the property that says a part is on the form, as in trx.57 for part key 57. Keys like
     * trxQty.57 do not match, because after "trx" they continue with a letter, not a dot.
     */
    public static String PREFIX = "trx.";
    /**
     * Copied into a new, not yet persistent activity by populateView, so the same form can serve
     * both directions of an activity.
     */
    private boolean checkOut;
    /**
     * Filled by prepareCheckOut with one TrxHelper per transaction. populateForCheckout and
     * getCheckoutItems iterate it without a null check, so prepareCheckOut or setTrxrefs must run
     * before them.
     */
    private Collection<TrxHelper> trxrefs;

    /**
     * Names the Activity class for the base Viewbean and declares auditTrails, items and
     * itemAttributes as lazy members.
     */
    public InvVBActivity()
    {
        super("biz.raldanix.inventory.Activity");
        setLazyMembers(new String[]{"auditTrails", "items", "itemAttributes"});
    }

    /**
     * Maps each form action to its security key. checkin reuses the create permission, while each
     * other checkout-style action has its own key.
     */
    public Map<String, String> getSecurityMap()
    {
        Map result;
        result = new HashMap();

        result.put("create", "security.inventory.create");
        result.put("read", "security.inventory.read");
        result.put("update", "security.inventory.update");
        result.put("delete", "security.inventory.delete");
        result.put("incinerate", "security.inventory.incinerate");

        result.put("checkin", "security.inventory.create");
        result.put("checkout", "security.inventory.checkout");
        result.put("restock", "security.inventory.restock");
        result.put("return", "security.inventory.return");
        result.put("adjust", "security.inventory.adjust");

        return result;
    }

    public void setBean(Activity activity)
    {
        setDatabean(activity);
    }

    public Activity getBean()
    {
        return (Activity) getDatabean();
    }

    public String getBeanDescription()
    {
        return getBean() == null ? null : getBean().getText();
    }

    public boolean isCheckOut()
    {
        return checkOut;
    }

    public void setCheckOut(boolean checkOut)
    {
        this.checkOut = checkOut;
    }

    public Collection<TrxHelper> getTrxrefs()
    {
        return trxrefs;
    }

    public void setTrxrefs(Collection<TrxHelper> trxrefs)
    {
        this.trxrefs = trxrefs;
    }

    /**
     * A posted activity offers only the department it already holds, so the choice can no longer
     * change. An unposted one offers every active department.
     */
    public List<LabelValueBean> getDepartments()
    {
        List deps = new ArrayList();
        Department dep;

        if (getBean().isPosted())
        {
            dep = getBean().getDepartment();

            deps = new ArrayList();

            deps.add(new LabelValueBean(dep.toString(), dep.getKey().toString()));
        }
        else
            deps = getAllDepartments();
        return deps;
    }

    /**
     * Builds department choices from an HQL projection of key, name, city and region. The label
     * comes from Department.display with name and city, and the value is the key as text. Any
     * exception is logged and the list built so far is returned, which may be empty.
     */
    public List<LabelValueBean> getAllDepartments()
    {
        List labels;
        labels = new ArrayList();
        try
        {
            logger.debug("getting all departments without a parent");

            Object[] arr;
            DAOProxy dao = getDAO();
            dao.setJbClass(Department.class);
            logger.debug("getDepartments(): loading databeans based on query params");
            Collection coll = dao.getObjects(
                    "SELECT DISTINCT BEAN.key, BEAN.name, BEAN.city, BEAN.region "
                            + "  FROM biz.raldanix.base.Department as BEAN "
                            + "  WHERE BEAN.active=true " + "    AND BEAN.deleted=false ",
                    null,
                    (String[]) null);
            if (coll != null)
            {
                for (Object departement : coll)
                {
                    // Each row of the projection is an Object array in select order: index 0 is
                    // the key, 1 the name, 2 the city.
                    arr = (Object[]) departement;
                    labels.add(new LabelValueBean(Department.display((String) arr[1],
                            (String) arr[2],
                            null), arr[0].toString()));
                }

                Collections.sort(labels, new LabelValueBeanComparator());
            }
        }
        catch (Exception e)
        {
            logger.error("getDepartments(): ERROR", e);
        }
        return labels;
    }

    /**
     * Returns HTML option tags for every location from the named query, sorted and led by a blank
     * option so that no location can be chosen.
     */
    public String getLocationOptions()
    {
        StringBuilder sb = new StringBuilder(512);
        Collection<Location> locations = getDAO(Location.class).getObjects("query_location_list");
        if (locations != null)
        {
            Collections.sort((List) locations);
            sb.append("<option value=''>&nbsp;</option>");
            for (Location loc : locations)
                sb.append(MessageFormat.format("<option value=''{0}''>{1}</option>",
                        loc.getKey().toString(),
                        loc.toString()));
        }
        return sb.toString();
    }

    /**
     * Builds the HQL select for the generic search. The aliases BEAN and veh are the ones that the
     * paths in getSearchFields and the order-by clause refer to.
     */
    public String getSearchSelectClause()
    {
        StringBuilder sb;


        sb = new StringBuilder(254);
        sb.append("SELECT new ht.wim.sale.Invoice(BEAN.key, BEAN.type, BEAN.number, BEAN.amount, BEAN.seal, BEAN.paid, BEAN.completionDate, ");
        sb.append(" veh.key, veh.fleetNumber, veh.wimNumber, veh.year, veh.engineMake, veh.engineModel) ");
        sb.append("FROM ht.wim.sale.Invoice BEAN ");
        sb.append("left outer JOIN BEAN.vehicle veh ");
        return sb.toString();
    }

    public String getSearchOrderByClause()
    {
        return " ORDER BY BEAN.createdDate DESC ";
    }

    /**
     * Each search field pairs a translated label with an HQL path and a bracketed type tag, such
     * as BEAN.amount[double]. The tag tells the search code how to convert and compare the typed
     * value.
     */
    public List getSearchFields()
    {
        List fields;
        Locale locale;


        i18n = null;
        loadResources();

        locale = getLocale();
        fields = new ArrayList();
        fields.add(new LabelValueBean(i18n.getMessage(locale, "text.type"), "BEAN.type[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.payment.amount"), "BEAN.amount[double]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "text.number"), "BEAN.number[string-uppercase]"));

        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.invoice.completionDate"), "BEAN.completionDate[date]"));

        fields.add(new LabelValueBean(i18n.getMessage(locale, "text.sealed"), "BEAN.seal.stamped[boolean]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "text.sealedBy"), "BEAN.seal.by[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "text.sealedDate"), "BEAN.seal.date[date]"));

        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.timeSheet.paid"), "BEAN.paid[boolean]"));

        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.vehicle.fleetNumber"), "veh.registeredNumber[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.vehicle.wimNumber"), "veh.wimNumber[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.vehicle.chassisNo"), "veh.chassisNo[string-uppercase]"));

        i18n = null;
        loadResources();
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdDate"), "BEAN.createdDate[date]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdBy"), "BEAN.createdBy[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedDate"), "BEAN.datestamp[date]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]"));
        return fields;
    }

    /**
     * Browsers leave unchecked checkboxes out of a post. Setting every trxTagged.* entry, and for
     * unposted beans the two exclude flags, to false before the request is bound means only boxes
     * ticked in this post read true.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request)
    {
        super.reset(mapping, request);
        if (getProperties() != null)
            for (Map.Entry entry : getProperties().entrySet())
            {
                if (((String) entry.getKey()).startsWith("trxTagged."))
                    entry.setValue("false");
            }
        if (!getBean().isPosted())
        {
            setProperty("excludeRestockedItems", "false");
            setProperty("excludeUsedItems", "false");
        }
    }

    /**
     * Only a new activity gets defaults: used items are excluded and the transaction code starts
     * as Manual.
     */
    protected void setDefaults()
    {
        if (!getDatabean().isPersistent())
        {
            setProperty("excludeUsedItems", "true");
            setProperty("code", Activity.TrxCode.Manual);
        }
    }

    /**
     * With no databean the form is initialized empty. Otherwise the activity's fields are copied
     * into properties, with an empty string for a missing employee, courier, department or code.
     */
    public void populateView(Databean databean, HttpServletRequest request) throws Exception
    {
        Activity bean;

        if (databean == null)
            initialize();
        else
        {

            setDatabean(databean);
            bean = getBean();
            // Only a new activity takes its direction from the checkOut flag. A stored activity
            // keeps the direction it was saved with.
            if (!bean.isPersistent())
                bean.setOut(checkOut);
            setProperty("takenBy", bean.getTakenBy() == null ? "" : bean.getTakenBy().getName());
            setProperty("courrier", bean.getCourrier() == null ? "" : bean.getCourrier().getName());
            setProperty("department", bean.getDepartment() == null ? "" : bean.getDepartment().getKey().toString());
            setProperty("requisitionNo", bean.getRequisitionNo());
            setProperty("code", bean.getCode() == null ? "" : bean.getCode().toString());
            setProperty("excludeRestockedItems", bean.isExcludeRestockedItems() ? "true" : "false");
            setProperty("excludeUsedItems", bean.isExcludeUsedItems() ? "true" : "false");
            setProperty("note", bean.getNote());
            // drop the item properties of a previous form
            if (getProperties() != null)
            {
                // Matching keys are gathered first and removed in a second loop, because removing
                // from the map while iterating its entrySet would throw
                // ConcurrentModificationException.
                Collection properties = new TreeSet();

                for (Map.Entry entry : getProperties().entrySet())
                {
                    if (((String) entry.getKey()).startsWith(PREFIX))
                        properties.add(entry.getKey());
                }
                for (Iterator i = properties.iterator(); i.hasNext();)
                {
                    getProperties().remove(i.next());
                }
            }
        }
    }

    /**
     * Copies the form into the Activity. Employees and department are resolved first, and any
     * message, including one the caller already put in messages, stops the rest. The code, the
     * exclude flags and the items can change only while the activity is unposted, and items are
     * rebuilt only for a persistent activity.
     */
    public void populateModel(HttpServletRequest request, ActionMessages messages) throws Exception
    {
        Activity bean;
        StringBuilder sb;
        String remoteUser, value;

        bean = getBean();
        remoteUser = request.getRemoteUser();
        fillTakenBy(request, messages);
        fillCourrier(request, messages);
        fillDepartment(request, messages);

        // Requisition number, code and exclude flags are applied only when the three lookups above
        // succeeded, so a bad employee entry leaves those fields untouched.
        if (!messages.isEmpty())
            return;
        sb = new StringBuilder(256);

        // stripBlanks is applied before comparing, so old and new values are compared after
        // trimming.
        value = stripBlanks((String) getProperty("requisitionNo"));
        logChanges(value, bean.getRequisitionNo(), "Req#", sb);
        bean.setRequisitionNo(value);

        if (!bean.isPosted())
        {
            value = stripBlanks((String) getProperty("code"));
            logChanges(value, bean.getCode() == null ? null : bean.getCode().toString(), "Trx code", sb);
            bean.setCode(Activity.TrxCode.valueOf(value));
            value = stripBlanks((String) getProperty("excludeRestockedItems"));
            logChanges(Boolean.valueOf(ConvertUtils.toBoolean(value)), Boolean.valueOf(bean.isExcludeRestockedItems()),
                    "Exclude restocked", sb);
            bean.setExcludeRestockedItems(ConvertUtils.toBoolean(value));
            value = stripBlanks((String) getProperty("excludeUsedItems"));
            logChanges(Boolean.valueOf(ConvertUtils.toBoolean(value)), Boolean.valueOf(bean.isExcludeUsedItems()),
                    "Exclude used", sb);
            bean.setExcludeUsedItems(ConvertUtils.toBoolean(value));
            if (bean.isPersistent())
                populateItems(remoteUser, messages);
        }

        bean.setNote(stripBlanks((String) getProperty("note")));

        // sb collects only requisition, code and exclude changes; employee and department changes
        // write their own audit entries. On a posted activity only the requisition number is
        // logged here, so updateTransactions runs only when that number changed.
        if (bean.isPersistent() && sb.length() > 1)
        {
            bean.insertAuditTrail(remoteUser, "audittrail.modified", sb.toString());
            if (bean.isPosted())
                updateTransactions(request);
        }


        // Stamped on every call, whether or not anything changed.
        bean.stampBean(remoteUser);
        logger.debug(">populateModel(): Activity bean populated");
    }

    /**
     * Resolves takenBy from text such as Name[42], where 42 is the employee key. A new activity
     * requires the bracket form. A stored one also accepts its current employee's name, compared
     * without case, and then keeps that employee unchanged. A changed employee on a stored
     * activity gets its own audit-trail entry.
     */
    private void fillTakenBy(HttpServletRequest request, ActionMessages messages)
    {
        String value;
        Employee employee;
        Activity bean;

        value = stripBlanks((String) getProperty("takenBy"));
        bean = getBean();

        if (isBlank(value))
            messages.add("property(takenBy)", new ActionMessage("error.required"));
        else
        {
            // The pattern requires at least one character, then an opening bracket, one or more
            // digits and a closing bracket at the very end.
            if (!bean.isPersistent() && !value.matches("^.+\\[[0-9]+\\]$"))
                messages.add("property(takenBy)", new ActionMessage("error.field.format"));
            else
            {
                if (bean.isPersistent() && !value.equalsIgnoreCase(bean.getTakenBy().getName())
                        && !value.matches("^.+\\[[0-9]+\\]$"))
                    messages.add("property(takenBy)", new ActionMessage("error.field.format"));
                else
                {
                    // Reached with a bracketed value unless the stored employee's name was typed
                    // unchanged. In that case nothing is parsed or loaded.
                    if (!bean.isPersistent() || !value.equalsIgnoreCase(bean.getTakenBy().getName()))
                    {
                        // the employee key is written between brackets after the name
                        String sEmployeeKey = value.substring(value.indexOf('[') + 1, value.length() - 1);
                        logger.debug("fillTakenBy(): takenBy key " + sEmployeeKey);
                        try
                        {
                            // For "Jean Doe[42]" the substring runs from after the first '[' up to
                            // the last character, giving "42". Long.parseLong throws
                            // NumberFormatException for a value too large for a long, which is
                            // caught below.
                            Long employeeKey = Long.parseLong(sEmployeeKey);
                            // When the key equals the current employee's key the load and audit
                            // are skipped, so resubmitting the same selection changes nothing.
                            if (bean.getTakenBy() == null
                                    || !employeeKey.equals(bean.getTakenBy().getKey()))
                            {
                                employee = (Employee) getDAO(Employee.class).load(employeeKey);
                                if (bean.isPersistent())
                                {
                                    StringBuilder sb = new StringBuilder(256);
                                    ViewUtils.logChanges(bean, employee.getName(), bean.getTakenBy().getName(), null,
                                            sb);

                                    if (sb.length() > 1)
                                        bean.insertAuditTrail(request.getRemoteUser(),
                                                "audittrail.inventory.activity.takenBy.changed",
                                                sb.toString());
                                }
                                bean.setTakenBy(employee);
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            logger.error("Error converting the employee", e);
                            Utils.toActionMessages(e, messages, "property(takenBy)");
                        }
                    }
                }
            }
        }
    }//fillTakenBy

    /**
     * Same rules as fillTakenBy for the courier, except that a stored activity may have no courier
     * yet. In that case the value must be in bracket form and is always parsed.
     */
    private void fillCourrier(HttpServletRequest request, ActionMessages messages)
    {
        String value;
        Employee employee;
        Activity bean;

        value = stripBlanks((String) getProperty("courrier"));
        bean = getBean();


        if (isBlank(value))
            messages.add("property(courrier)", new ActionMessage("error.required"));
        else
        {
            if (!bean.isPersistent() && !value.matches("^.+\\[[0-9]+\\]$"))
                messages.add("property(courrier)", new ActionMessage("error.field.format"));
            else
            {
                if (bean.isPersistent() && bean.getCourrier() != null
                        && !value.equalsIgnoreCase(bean.getCourrier().getName())
                        && !value.matches("^.+\\[[0-9]+\\]$"))
                    messages.add("property(courrier)", new ActionMessage("error.field.format"));
                else
                {
                    if (!bean.isPersistent() || bean.getCourrier() == null
                            || !value.equalsIgnoreCase(bean.getCourrier().getName()))
                    {
                        String sEmployeeKey = value.substring(value.indexOf('[') + 1, value.length() - 1);
                        logger.debug("fillCourrier(): courrier key " + sEmployeeKey);
                        try
                        {
                            Long employeeKey = Long.parseLong(sEmployeeKey);
                            if (bean.getCourrier() == null
                                    || !employeeKey.equals(bean.getCourrier().getKey()))
                            {
                                employee = (Employee) getDAO(Employee.class).load(employeeKey);
                                if (bean.isPersistent())
                                {
                                    StringBuilder sb = new StringBuilder(256);
                                    ViewUtils.logChanges(bean,
                                            employee.getName(),
                                            bean.getCourrier() == null ? null : bean.getCourrier().getName(),
                                            null,
                                            sb);

                                    if (sb.length() > 1)
                                        bean.insertAuditTrail(request.getRemoteUser(),
                                                "audittrail.inventory.activity.courrier.changed",
                                                sb.toString());
                                }
                                bean.setCourrier(employee);
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            logger.error("Error converting the employee", e);
                            Utils.toActionMessages(e, messages, "property(courrier)");
                        }
                    }
                }
            }
        }//fillCourrier
    }

    /**
     * Resolves the department from its key text. A blank value falls back to the department of the
     * employee taking the items, so this must run after fillTakenBy has set that employee. A
     * failed DAO load is reported under property(department) and leaves the bean unchanged.
     */
    private void fillDepartment(HttpServletRequest request, ActionMessages messages)
    {
        String value;
        DAOProxy dao;
        Department department;
        Activity bean;


        dao = getDAO(Department.class);
        bean = getBean();
        value = stripBlanks((String) getProperty("department"));

        department = null;
        if (!isBlank(value))
        {
            // The property holds the key written by populateView or chosen from getDepartments,
            // for example "12". Long.valueOf throws NumberFormatException on other text.
            Long departmentkey = Long.valueOf(value);
            // A new activity always takes the loaded department. A stored one loads it only when
            // the key differs from the current department.
            if (!bean.isPersistent() || bean.getDepartment() == null
                    || !departmentkey.equals(bean.getDepartment().getKey()))
            {
                department = (Department) dao.load(departmentkey);

                if (dao.hasError())
                {
                    messages.add("property(department)", new ActionMessage(dao.getErrorKey()));
                    return;
                }
                else
                {
                    if (bean.isPersistent())
                    {
                        StringBuilder sb = new StringBuilder(128);

                        ViewUtils.logChanges(bean, department.getName(),
                                bean.getDepartment() == null ? null : bean.getDepartment().getName(),
                                "Département", sb);
                        if (sb.length() > 1)
                            bean.insertAuditTrail(request.getRemoteUser(), "audittrail.modified", sb.toString());
                    }
                    bean.setDepartment(department);
                }
            }
        }
        else
        {
            // without an employee there is no department to default to
            if (bean.getTakenBy() == null)
                return;
            // default to the department of the employee taking the items
            department = bean.getTakenBy().getDepartment();
            // For a stored activity the fallback is applied, and audited, only when it differs
            // from the department it already has.
            if (!bean.isPersistent() || bean.getDepartment() == null
                    || !department.getKey().equals(bean.getDepartment().getKey()))
            {
                if (bean.isPersistent())
                {
                    StringBuilder sb = new StringBuilder(128);

                    ViewUtils.logChanges(bean, department.getName(),
                            bean.getDepartment() == null ? null : bean.getDepartment().getName(),
                            "Département", sb);
                    if (sb.length() > 1)
                        bean.insertAuditTrail(request.getRemoteUser(), "audittrail.modified", sb.toString());
                }
                bean.setDepartment(department);
            }
        }
    }

    /**
     * Pushes the activity's employee names, requisition number and department down to every
     * transaction of a posted activity. Only transactions that actually changed get an audit
     * entry, a stamp and an update task from the activity's CompanionTaskManager.
     */
    private void updateTransactions(HttpServletRequest request)
    {
        Activity bean;
        CompanionTaskManager ctm;
        StringBuilder sb;
        String value;
        Department department;

        bean = getBean();

        if (bean.getItems() != null && !bean.getItems().isEmpty())
        {
            ctm = bean.getCompanionTaskManagerInstance();
            for (InventoryTrx trx : bean.getItems())
            {
                sb = new StringBuilder(256);

                // Transactions store employee names as text, not Employee references, so the
                // comparison and copy use getName().
                value = bean.getTakenBy().getName();
                logChanges(value, trx.getCheckedOutBy(), "Demandé(e) par", sb);
                trx.setCheckedOutBy(value);

                value = bean.getCourrier().getName();
                logChanges(value, trx.getCourrier(), "Courrier", sb);
                trx.setCourrier(value);

                value = bean.getRequisitionNo();
                logChanges(value, trx.getRequisitionNo(), "Req#", sb);
                trx.setRequisitionNo(value);

                department = bean.getDepartment();
                logChanges(department, trx.getDepartment(), "Dept.", sb);
                trx.setDepartment(department);

                if (sb.length() > 1)
                {
                    trx.insertAuditTrail(request.getRemoteUser(), "audittrail.modified", sb.toString());
                    trx.stampBean(request.getRemoteUser());
                    ctm.insertUpdateTask(trx);
                }
            }
        }
    }

    /**
     * Turns a location key from the form into a Location. A blank key yields null, and a
     * non-numeric key is rethrown wrapped in a plain Exception.
     */
    private Location loadLocationOfUse(String key) throws Exception
    {
        Location loc;
        DAOProxy dao;

        loc = null;
        if (!isBlank(key))
        {
            dao = getDAO(Location.class);
            try
            {
                loc = (Location) dao.load(Long.valueOf(key));
            }
            catch (NumberFormatException e)
            {
                logger.error("loadLocationOfUse(): NumberFormatException", e);
                throw new Exception(e);
            }
        }
        return loc;
    }

    /**
     * Appends "fieldName: oldValue --> newValue" to sb when the bean is persistent and the value changed.
     */
    private void logChanges(Object newValue, Object oldValue, String fieldName, StringBuilder sb)
    {
        if (getBean().isPersistent() && !ConvertUtils.isSame(newValue, oldValue))
        {
            if (sb.length() > 1)
                sb.append("; ");
            sb.append(fieldName.concat(": "));
            if (oldValue != null)
                sb.append(oldValue);
            sb.append(" --> ");
            if (newValue != null)
                sb.append(newValue);

        }
    }

    /**
     * Department variant of logChanges that prints department names instead of the objects, for
     * example "Dept.: Shop --> Garage".
     */
    private void logChanges(Department newValue, Department oldValue, String fieldName, StringBuilder sb)
    {
        if (getBean().isPersistent() && !ConvertUtils.isSame(newValue, oldValue))
        {
            if (sb.length() > 1)
                sb.append("; ");
            sb.append(fieldName.concat(": "));
            if (oldValue != null)
                sb.append(oldValue.getName());
            sb.append(" --> ");
            if (newValue != null)
                sb.append(newValue.getName());

        }
    }

    /**
     * Returns the first transaction whose part key equals partKey, or null when the collection or
     * the key is null or nothing matches.
     */
    public static InventoryTrx retrieveItem(Collection<InventoryTrx> itemTrxs, Long partKey)
    {
        InventoryTrx itemTrx;

        itemTrx = null;
        if (itemTrxs != null && partKey != null)
        {
            for (InventoryTrx trx : itemTrxs)
            {
                if (ConvertUtils.isSame(partKey, trx.getPart().getKey()))
                {
                    itemTrx = trx;
                    break;
                }
            }
        }

        return itemTrx;
    }

    /**
     * Brings the activity's transactions in line with the posted trx.<partKey> entries in three
     * passes. Items no longer posted are removed and audited. Items already present are refilled
     * from the form. Parts posted for the first time are loaded in one batch, wrapped in new
     * transactions, inserted and audited. Each kept or added part also gets its attribute
     * properties applied through populateAttr.
     */
    private void populateItems(String remoteUser, ActionMessages messages) throws Exception
    {
        Collection<Long> partToLoad, partsToUpdate;
        Collection<InventoryTrx> items, existingTrxs, partsToDelete;
        InventoryTrx trx;
        Collection<Part> partsToCreate;
        Activity bean;
        Long key, keys[];
        StringBuilder sb;
        int i;

        logger.debug("populateItems(): start");
        bean = getBean();
        partsToDelete = new TreeSet();
        partsToUpdate = new TreeSet();
        partToLoad = new TreeSet();
        existingTrxs = new TreeSet();
        items = bean.getItems();

        // 1. collect the part keys posted in the form
        if (getProperties() != null)
        {
            for (Map.Entry entry : getProperties().entrySet())
            {
                if (((String) entry.getKey()).startsWith(PREFIX))
                {
                    logger.debug("populateItems(): key=" + entry.getKey() + "; value=" + entry.getValue()
                            + "---------<<");

                    // retrieveItemKey parses the part key out of the property name, so trx.57
                    // gives 57. Every posted key goes into partsToUpdate, and each lands in
                    // exactly one of existingTrxs or partToLoad.
                    key = retrieveItemKey((String) entry.getKey());
                    partsToUpdate.add(key);
                    trx = retrieveItem(items, key);
                    if (trx == null)
                        partToLoad.add(key);
                    else
                        existingTrxs.add(trx);
                }
            }
        }

        //2 - remove the items no longer posted
        if (items != null && !items.isEmpty())
        {
            // Removal comes before the updates so that only transactions still on the form are
            // refilled.
            for (InventoryTrx item : items)
                if (!partsToUpdate.contains(item.getPart().getKey()))
                {
                    partsToDelete.add(item);
                }

            if (!partsToDelete.isEmpty())
                logger.debug("populateItems(): Removing items <>-------------");
            for (InventoryTrx i4d : partsToDelete)
            {
                bean.remove(i4d);
                bean.insertAuditTrail(remoteUser, "audittrail.inventory.trx.removed", i4d.getPart().toString());
            }
        }
        //3 - edit/modify existing ones
        if (existingTrxs != null && !existingTrxs.isEmpty())
        {
            for (InventoryTrx item : existingTrxs)
            {
                sb = new StringBuilder(256);
                logger.debug("populateItems(): 4.5 - modifying items <>------------- " + sb.toString());
                trx = item;

                populateTrx(item, trx.getPart(), remoteUser, messages);
                if (sb.length() > 1)
                {
                    bean.insertAuditTrail(remoteUser, "audittrail.inventory.trx.modified", sb.toString());
                }
                populateAttr(trx.getPart(), messages);
            }
        }

        //4 - insert new ones
        if (partToLoad != null && !partToLoad.isEmpty())
        {
            // The remaining part keys are copied into an array so that all new parts are loaded
            // with a single DAO call.
            keys = new Long[partToLoad.size()];
            i = 0;
            for (Iterator<Long> iter = partToLoad.iterator(); iter.hasNext(); i++)
            {
                keys[i] = iter.next();

            }

            partsToCreate = getDAO(Part.class).load(keys);
            if (partsToCreate != null && !partsToCreate.isEmpty())
            {
                logger.debug("populateItems(): Inserting new items <>-------------");
                for (Part part : partsToCreate)
                {
                    trx = new InventoryTrx();

                    populateTrx(trx, part, remoteUser, messages);
                    bean.insert(trx);
                    bean.insertAuditTrail(remoteUser, "audittrail.inventory.trx.added", part.toString());
                    populateAttr(part, messages);
                }
            }
        }
        logger.debug("populateItems(): end");
    }//populateItems

    /**
     * Applies the color, serial number and location-of-use properties of one part to the
     * activity's ItemAttribute for that part. The attribute is created when any of the three has a
     * value and removed when none do. For an amortizable part a blank location is reported at once
     * and the method stops.
     */
    private void populateAttr(Part part, ActionMessages messages) throws Exception
    {
        String color, serialNo, locOfUs;
        Activity.ItemAttribute attr;
        Activity bean;

        logger.debug("populateAttr(): begin...");
        color = stripBlanks((String) getProperty("trxAttrColor.".concat(part.getKey().toString())));
        serialNo = stripBlanks((String) getProperty("trxAttrSerialNumber.".concat(part.getKey().toString())));

        locOfUs = stripBlanks((String) getProperty("trxAttrLocationOfUse.".concat(part.getKey().toString())));
        if (isBlank(locOfUs) && part.getTypeOfGood().isAmortizable())
        {
            messages.add(trxErrorLbl(part.getKey()), new ActionMessage("Endroit d'utilisation est obligatoire",
                    false));
            return;
        }

        bean = getBean();
        attr = bean.retreiveAttribute(part.getKey());
        // ConvertUtils.isBlank decides here whether the three values together count as empty; only
        // then is an existing attribute removed.
        if (!ConvertUtils.isBlank(new String[]{color, serialNo, locOfUs}))
        {
            if (attr == null)
            {
                attr = new Activity.ItemAttribute();
                attr.setPartKey(part.getKey());
                getBean().insert(attr);
            }
            attr.setColor(color);
            attr.setSerialNumber(serialNo);

            attr.setLocationOfUse(loadLocationOfUse(locOfUs));

        }
        else if (attr != null)
        {
            bean.remove(attr);
            attr = null;
        }

        // Also catches a location key that was not blank but loaded no Location, which leaves the
        // attribute without one.
        if (part.getTypeOfGood().isAmortizable() && (attr == null || attr.getLocationOfUse() == null))
            messages.add(trxErrorLbl(part.getKey()), new ActionMessage("Endroit d'utilisation est obligatoire",
                    false));
        logger.debug("populateAttr(): end");
    }

    /**
     * Fills one transaction from the part's item properties. The quantity, serial range and unit
     * cost come from trxQty., trxSnBegin., trxSnEnd. and trxUnitCost. with the part key appended.
     * The serial range is checked before the value is computed.
     */
    private void populateTrx(
            InventoryTrx trx, Part part, String remoteUser, ActionMessages messages)
            throws IsManTypeConversionException
    {
        Activity bean;
        String keyAsStr;

        bean = getBean();

        trx.setActivityRef(bean.getKey());

        trx.setPart(part);
        trx.setParentType(part.getKeyType());
        trx.setExcludeRestockedItems(bean.isExcludeRestockedItems());
        trx.setExcludeUsedItems(bean.isExcludeUsedItems());
        keyAsStr = part.getKey().toString();
        trx.setTransactionQty(qty(keyAsStr));
        trx.setSnBegin(snBegin(keyAsStr));
        trx.setSnEnd(snEnd(keyAsStr));
        validateSnRange(trx, messages);
        // The stored value is the posted unit cost multiplied by the quantity, so a unit cost of
        // 2.50 with quantity 4 gives 10.00.
        trx.setValue(unitCost(keyAsStr).multiplyBy(trx.getTransactionQty()));
        trx.setBarcode(stripBlanks((String) getProperty("trxBarcode.".concat(keyAsStr))));
        trx.setNote(stripBlanks((String) getProperty("trxNote.".concat(keyAsStr))));
        trx.stampBean(remoteUser);
    }

    /**
     * Adds errors for a quantity below 1 and, for numbered parts, for a missing begin or end
     * serial, a reversed range or a range not found in the part's stocked serial numbers. Each
     * check adds its own message, so one part can report several errors.
     */
    private static void validateSnRange(InventoryTrx trx, ActionMessages messages)
    {
        int snRange[];

        if (trx.getTransactionQty() < 1)
            messages.add(trxErrorLbl(trx.getPart().getKey()), new ActionMessage(
                    "error.inventory.trxqty"));
        if (trx.getPart().isNumbered())
        {
            if (trx.getSnBegin() == 0)
                messages.add(trxErrorLbl(trx.getPart().getKey()),
                        new ActionMessage("Beginning serial number is required",
                                false));
            if (trx.getSnEnd() == 0)
                messages.add(trxErrorLbl(trx.getPart().getKey()),
                        new ActionMessage("Ending serial number is required",
                                false));
            snRange = new int[]{trx.getSnBegin(), trx.getSnEnd()};
            // Begin 120 with end 100 reports the range. The stock lookup runs only for ordered
            // ranges, and with both serials left blank the pair [0, 0] is looked up after the two
            // required errors.
            if (trx.getSnBegin() > trx.getSnEnd())
                messages.add(trxErrorLbl(trx.getPart().getKey()), new ActionMessage(
                        ErrorTokens.NUMBER_RANGE, "range [" + trx.getSnBegin() + ", " + trx.getSnEnd() + ']'));
            else if (!SNStockWorker.exists(snRange, (Set) trx.getPart().getStockedSerialNos()))
            {
                logger.debug("validateCheckOut(): SERIAL_NUMBER_NOT_AVAILABLE");
                messages.add(trxErrorLbl(trx.getPart().getKey()),
                        new ActionMessage(ErrorTokens.SERIAL_NUMBER_NOT_AVAILABLE));
            }
        }

    }

    /**
     * A blank field counts as 0, which validateSnRange reports as a quantity below 1. Non-numeric
     * text makes Float.parseFloat throw NumberFormatException to the caller.
     */
    private float qty(String keyAsStr)
    {
        String qty;

        qty = (String) getProperty("trxQty.".concat(keyAsStr));
        return isBlank(qty) ? 0 : Float.parseFloat(qty);
    }

    /**
     * A blank field gives 0, which validateSnRange treats as missing. Non-numeric text throws
     * NumberFormatException.
     */
    private int snBegin(String keyAsStr)
    {
        String snBegin;

        snBegin = (String) getProperty("trxSnBegin.".concat(keyAsStr));
        return isBlank(snBegin) ? 0 : Integer.parseInt(snBegin);
    }

    private int snEnd(String keyAsStr)
    {
        String snEnd;

        snEnd = (String) getProperty("trxSnEnd.".concat(keyAsStr));
        return isBlank(snEnd) ? 0 : Integer.parseInt(snEnd);
    }

    private Money unitCost(String keyAsStr) throws IsManTypeConversionException
    {
        return Money.toMoney((String) getProperty("trxUnitCost.".concat(keyAsStr)));
    }

    /**
     * Whether the part's trxTagged checkbox was ticked. A missing property counts as false.
     */
    private boolean tagged(String keyAsStr)
    {
        return ConvertUtils.toBoolean((String) getProperty("trxTagged.".concat(keyAsStr)), false);
    }

    /**
     * Populates the model, then selects for every transaction the inventories to check out and
     * keeps them in trxrefs. Problems are reported in messages.
     *
     * @param req      HttpServletRequest
     * @param messages ActionMessages
     */
    public void prepareCheckOut(HttpServletRequest req, ActionMessages messages) throws Exception
    {
        Activity bean;
        Collection<Inventory> inventories;
        Collection<Asset> assets;
        Map<Long, Float> itemQtyMap;

        populateModel(req, messages);
        if (!messages.isEmpty())
            return;
        bean = getBean();
        // Rebuilt on every call, so helpers from an earlier attempt are discarded. Every
        // transaction gets a helper, even one whose selection failed. The assets list starts empty
        // and is filled later by fillCheckoutTrx.
        trxrefs = new ArrayList();
        if (bean.getItems() != null)
            for (InventoryTrx trx : bean.getItems())
            {
                inventories = new ArrayList();
                assets = new ArrayList();
                itemQtyMap = new HashMap();
                prepareCheckOutTrx(trx, inventories, itemQtyMap, messages);
                trxrefs.add(TrxHelper.create(trx, assets, inventories, itemQtyMap));
            }
    }

    /**
     * Chooses the inventory lots for one transaction and puts them into selectedInvItems only when
     * no message has been raised. A barcode names a single lot, which must exist, match any posted
     * serial number and, when excludeRestockedItems is set, not be restocked. fifo then completes
     * the quantity from other lots. Because messages is shared across the loop in prepareCheckOut,
     * an error for one transaction skips fifo for every later one.
     */
    public void prepareCheckOutTrx(
            InventoryTrx trx, Collection<Inventory> selectedInvItems,
            Map<Long, Float> inventoryItemQtyMap,
            ActionMessages messages)
    {
        Collection<Inventory> crtInventoryItems;
        DAOProxy dao;
        String barcode, serialNo;
        Inventory invItem;

        logger.debug("prepareCheckOutTrx(): begin");
        crtInventoryItems = new ArrayList();
        barcode = trx.getBarcode();
        invItem = null;
        if (messages.isEmpty() && !isBlank(barcode))
        {
            dao = getDAO();
            dao.setJbClass(Inventory.class);
            // The lot key is taken out of the barcode by Inventory.getLotKeyFromBarcode.
            invItem = (Inventory) dao.load(Inventory.getLotKeyFromBarcode(barcode));
            serialNo = stripBlanks((String) getProperty("trxAttrSerialNumber."
                    .concat(trx.getPart().getKey().toString())));
            if (invItem == null)
            {
                messages.add(trxErrorLbl(trx.getPart().getKey()), new ActionMessage(
                        "error.inventory.entry.notInStock"));
            }
            else if (!isBlank(serialNo) && !serialNo.equals(invItem.getSerialNumber()))
            {
                messages.add(trxErrorLbl(trx.getPart().getKey()), new ActionMessage(
                        "error.inventory.noMatch.serialBarcode"));
            }
            else if (invItem.isRestocked()
                    && ConvertUtils.toBoolean(getProperty("excludeRestockedItems"), false))
            {
                messages.add(trxErrorLbl(trx.getPart().getKey()), new ActionMessage(
                        "error.inventory.item.restocked"));
            }
            else
                crtInventoryItems.add(invItem);
        }
        if (messages.isEmpty())
            crtInventoryItems = fifo(crtInventoryItems, inventoryItemQtyMap, trx, invItem, messages);

        // Added under statusMessages, apart from the per-part labels, whenever nothing was
        // selected, including after an earlier error.
        if (crtInventoryItems == null || crtInventoryItems.isEmpty())
            messages.add("statusMessages", new ActionMessage("error.inventory.nothingToCheckout"));

        if (messages.isEmpty())
            selectedInvItems.addAll(crtInventoryItems);
        logger.debug("prepareCheckOutTrx(): end");
    }//prepareCheckOutTrx

    /**
     * Marks the activity as going out and performs the checkout of every helper built by
     * prepareCheckOut. The first helper that fails throws and leaves the later ones untouched.
     */
    public void populateForCheckout(HttpServletRequest req) throws Exception
    {
        Activity bean;

        bean = getBean();
        bean.setOut(true);
        for (TrxHelper helper : trxrefs)
            fillCheckoutTrx(helper, req);

    }//populateForCheckout

    /**
     * Takes the quantity fifo chose out of each selected lot and, for amortizable parts, supplies
     * one asset per whole unit. Existing assets of a restocked lot are reused first and new ones
     * are created for the rest. Finally it stamps and stocks the transaction through
     * generateCheckoutTrx. A helper with no lots or no quantities throws before anything changes.
     */
    public void fillCheckoutTrx(TrxHelper trxRefs, HttpServletRequest req) throws Exception
    {

        Collection<Inventory> inventories, inventoriesUsed;
        Map<Long, Float> itemQtyPerInventoryMap;
        Activity.ItemAttribute attr;
        Collection<Asset> assets;
        Asset asset;

        logger.debug(">fillCheckoutTrx(): begin...");
        inventories = trxRefs.getInventories();
        itemQtyPerInventoryMap = trxRefs.getQuantitiesPerInventory();

        if (inventories == null || inventories.isEmpty() || itemQtyPerInventoryMap == null
                || itemQtyPerInventoryMap.isEmpty())
        {
            logger.debug(">fillCheckoutTrx(): error.inventory.nothingToCheckout");
            throw new Exception("error.inventory.nothingToCheckout");
        }

        InventoryTrx trx = trxRefs.getTrx();
        assets = trxRefs.getAssets();
        inventoriesUsed = new ArrayList();
        attr = getBean().retreiveAttribute(trx.getPart().getKey());
        for (Inventory item : inventories)
        {
            // fifo put an entry in the map for every lot it selected, keyed by the lot's key.
            float amount = itemQtyPerInventoryMap.get(item.getKey()).floatValue();
            item.takeOut(amount);
            inventoriesUsed.add(item);
            if (item.getPart().getTypeOfGood() != null && item.getPart().getTypeOfGood().isAmortizable())
            {
                // Counts only the assets added for this lot, so the list can be shared by several
                // lots of one transaction.
                int assetsBefore = assets.size();
                // restocked items: put their existing assets back in service
                if (item.isRestocked())
                {
                    logger.debug("fillCheckoutTrx(): loading all assets with the inventory barcode "
                                         .concat(item.getBarcode()));
                    Collection objects = getDAO(Asset.class).getObjects(
                            "query_assets_by_barcode",
                            item.getBarcode(),
                            "string");
                    if (objects != null && !objects.isEmpty())
                    {
                        int j = 0;
                        // At most (int) amount assets are reused. For amount 2.5 that is 2, and
                        // extra assets sharing the barcode are left as they are.
                        for (Iterator iterator = objects.iterator(); iterator.hasNext() && j < (int) amount; j++)
                        {
                            asset = (Asset) iterator.next();
                            asset.setStatus(Asset.Status.BackInService);
                            asset.insertAuditTrail(req.getRemoteUser(),
                                    "audittrail.inventory.asset.backInService",
                                    "Old tag:".concat(asset.getAssetTag()));
                            asset.setBarcode(item.getBarcode());
                            asset.assignAssetTag();
                            assets.add(asset);
                        }
                    }
                }
                // The gap is filled with new assets, so an amount of 3 with one reused asset
                // creates 2. These use the location of use from the part's attribute.
                if (assets.size() - assetsBefore < amount)
                    for (int j = assets.size() - assetsBefore; j < (int) amount; j++)
                        assets.add(createAsset(item, attr.getLocationOfUse()));

            }
        }
        // The helper's list is refilled with the lots actually taken out, which getCheckoutItems
        // later lists.
        trxRefs.getInventories().clear();
        trxRefs.getInventories().addAll(inventoriesUsed);
        generateCheckoutTrx(trx);
        logger.debug(">fillCheckoutTrx(): end.");
    }//fillCheckoutTrx

    /**
     * Stamps the transaction as a checkout made now and copies the activity's people, requisition
     * number and department onto it before updating stock.
     */
    public void generateCheckoutTrx(InventoryTrx trx) throws Exception
    {
        Activity bean;

        bean = getBean();
        trx.setTransactionDate(Calendar.getInstance().getTime());
        trx.setCheckedIn(false);
        trx.setCheckedOutBy(bean.getTakenBy() == null ? null : bean.getTakenBy().getName());
        trx.setCourrier(bean.getCourrier() == null ? null : bean.getCourrier().getName());
        // Read before updateStock so that it records the part's total as it stood before this
        // checkout.
        trx.setPriorStockTotal(trx.getPart().getStock().getTotal());
        trx.setRequisitionNo(bean.getRequisitionNo());
        trx.setDepartment(bean.getDepartment());
        // The two stock exceptions are rethrown as plain Exceptions carrying a message. Any other
        // exception from updateStock passes through unchanged.
        try
        {
            trx.updateStock("CHECK-OUT");
        }
        catch (IsManNumberRangeException e)
        {
            logger.error("problems in the number range", e);
            throw new Exception("Problems in the number range");
        }
        catch (SerialNumbersAlreadyExistException e)
        {
            logger.error("the serial numbers do not exist", e);
            throw new Exception("the serial numbers do not exist");
        }


        logger.debug(">generateCheckoutTrx(): end");
    }//generateCheckoutTrx

    /**
     * Builds the asset through InvVBInventory.createAsset and assigns it to the employee taking
     * the items. The asset's department is that employee's department, not the activity's.
     */
    private Asset createAsset(Inventory inv, Location loc) throws Exception
    {
        Asset asset;
        asset = InvVBInventory.createAsset(inv.getPart(), inv, loc);
        asset.setPlacedInServiceBy(getBean().getTakenBy().getName());
        asset.setDepartment(getBean().getTakenBy().getDepartment());
        return asset;
    }

    /**
     * Only an unposted activity whose validateBegin checks passed is checked for at least one
     * posted trx.<partKey> entry. In every other case an empty ActionErrors is returned, and the
     * blank-employee cases are reported later by the fill methods in populateModel.
     */
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest req)
    {
        ActionErrors retval;
        boolean noMoreElements;
        Activity bean;

        retval = validateBegin(mapping, req);
        bean = getBean();


        if (retval.isEmpty() && !bean.isPosted())
        {
            if (getProperties() == null)
                retval.add("formError", new ActionMessage("error.required"));
            else
            {
                noMoreElements = true;

                for (Map.Entry entry : getProperties().entrySet())
                {
                    if (((String) entry.getKey()).startsWith(PREFIX))
                    {
                        noMoreElements = false;
                        break;
                    }
                }


                if (noMoreElements)
                    retval.add("formError", new ActionMessage("error.required"));
            }
        }
        else
        {
            retval = new ActionErrors();
        }

        return retval;
    }

    /**
     * Only checks that takenBy and courrier are not blank. Their format is checked in fillTakenBy
     * and fillCourrier.
     */
    public ActionErrors validateBegin(ActionMapping mapping, HttpServletRequest request)
    {
        ActionErrors errors;

        errors = new ActionErrors();

        if (isBlank((String) getProperty("takenBy")))
        {
            errors.add("property(takenBy)", new ActionMessage("error.required"));
        }

        if (isBlank((String) getProperty("courrier")))
        {
            errors.add("property(courrier)", new ActionMessage("error.required"));
        }


        return errors;
    }

    /**
     * Loads every stocked lot of the transaction's part, using the query variant that leaves out
     * restocked lots when the transaction excludes them. An empty result is reported under the
     * part's error label.
     */
    private Collection<Inventory> loadInventoryItems(
            InventoryTrx trx, ActionMessages messages)
    {
        DAOProxy dao;
        Collection<Inventory> items;
        String query;

        logger.debug("loadInventoryItems(): loading items");
        dao = getDAO();
        dao.setJbClass(Inventory.class);
        query = "query_inventory";
        if (trx.isExcludeRestockedItems())
            query = "query_inventory_exclude_restocked";
        items = dao.getObjects(query, new Object[]{trx.getPart().getKey()},
                new String[]{"long"});
        if (items == null || items.isEmpty())
            messages.add(trxErrorLbl(trx.getPart().getKey()), new ActionMessage(
                    "error.inventory.nothingToCheckout"));
        return items;
    }

    /**
     * Like loadInventoryItems, but only lots of the given color. The color is bound with a
     * string-uppercase type tag for the query.
     */
    private Collection<Inventory> loadInventoryItemsWithColor(
            InventoryTrx trx, String color,
            ActionMessages messages)
    {
        DAOProxy dao;
        Collection<Inventory> items;
        String query;

        logger.debug("loadInventoryItemsWithColor(): loading items");
        dao = getDAO();
        dao.setJbClass(Inventory.class);
        query = "query_inventory_with_color";
        if (trx.isExcludeRestockedItems())
            query = "query_inventory_with_color_exclude_restocked";
        items = dao.getObjects(query, new Object[]{trx.getPart().getKey(), color},
                new String[]{"long", "string-uppercase"});
        if (items == null || items.isEmpty())
            messages.add(trxErrorLbl(trx.getPart().getKey()), new ActionMessage(
                    "error.inventory.color.notInStock"));
        return items;
    }

    /**
     * Loads lots of the part with the given serial number. Unlike the other loaders, the restocked
     * exclusion comes from the form property rather than the transaction.
     */
    private Collection<Inventory> loadInventoryItemsWithSerialNumber(
            InventoryTrx trx, String serialNo,
            ActionMessages messages)
    {
        DAOProxy dao;
        Collection<Inventory> items;
        String query;

        logger.debug("loadInventoryItemsWithSerialNumber(): loading items");
        dao = getDAO();
        dao.setJbClass(Inventory.class);
        query = "query_inventory_with_sn";
        if (ConvertUtils.toBoolean(getProperty("excludeRestockedItems"), false))
            query = "query_inventory_with_sn_exclude_restocked";
        items = dao.getObjects(query, new Object[]{trx.getPart().getKey(), serialNo},
                new String[]{"long", "string-uppercase"});

        if (items == null || items.isEmpty())
            messages.add(trxErrorLbl(trx.getPart().getKey()),
                    new ActionMessage(ErrorTokens.SERIAL_NUMBER_NOT_AVAILABLE));
        return items;
    }

    /**
     * Keeps the lots whose color equals the requested one, ignoring case. Lots without a color
     * never match, and an empty result adds an error.
     */
    private static Collection<Inventory> pickOutInventoryItemsWithColor(
            InventoryTrx trx,
            Collection<Inventory> items, String color, ActionMessages messages)
    {
        Collection<Inventory> newItems;
        logger.debug("pickOutInventoryItemsWithColor(): getting items with specific color from collection");
        newItems = new ArrayList();
        for (Inventory item : items)
        {
            if (!isBlank(item.getColor()) && color.equalsIgnoreCase(item.getColor()))
                newItems.add(item);
        }

        if (newItems.isEmpty())
            messages.add(trxErrorLbl(trx.getPart().getKey()), new ActionMessage(
                    "error.inventory.color.notInStock"));
        return newItems;
    }

    /**
     * Picks lots to cover the transaction quantity and records in invQtyMap how much to take from
     * each. A barcode lot that alone covers the quantity is used as is. Otherwise candidates are
     * loaded: by serial number for unnumbered parts, then by color, and by part alone as the last
     * resort. The barcode lot, when given, is then placed first. It returns the lots used, or null
     * once an error is added.
     */
    private Collection<Inventory> fifo(
            Collection<Inventory> invItems, Map<Long, Float> invQtyMap,
            InventoryTrx trx,
            Inventory specificEntry, ActionMessages messages)
    {
        Collection<Inventory> newItems;
        boolean loaded;


        logger.debug("fifo(): begin");

        float minimumQty = trx.getTransactionQty();
        loaded = false;
        newItems = invItems;

//1 - LOAD ALL PICKABLE ITEMS
        if (specificEntry == null || minimumQty > specificEntry.getRemainingQty())
        {
            newItems = null;
            Activity.ItemAttribute attr = getBean().retreiveAttribute(trx.getPart().getKey());
            // The serial-number query is used only for unnumbered parts, since numbered parts are
            // checked by range in validateSnRange. When no lot has that serial number an error is
            // added, so the color and plain loads are not tried.
            if (!trx.getPart().isNumbered() && attr != null && !isBlank(attr.getSerialNumber()))
            {
                newItems = loadInventoryItemsWithSerialNumber(trx, attr.getSerialNumber(), messages);
                if (!messages.isEmpty())
                    return null;
            }

            // Color narrows the selection: it loads lots by color when the serial search found
            // nothing or was not used, and otherwise filters the serial search results.
            if (attr != null && !isBlank(attr.getColor())
                    && (newItems == null || newItems.isEmpty()))
            {
                newItems = loadInventoryItemsWithColor(trx, attr.getColor(), messages);
                if (!messages.isEmpty())
                    return null;
            }
            else if (attr != null && !isBlank(attr.getColor())
                    && newItems != null && !newItems.isEmpty())
            {
                newItems = pickOutInventoryItemsWithColor(trx, newItems, attr.getColor(), messages);
                if (!messages.isEmpty())
                    return null;
            }

            if (newItems == null || newItems.isEmpty())
            {
                newItems = loadInventoryItems(trx, messages);
                if (!messages.isEmpty())
                    return null;
            }

            if (newItems != null && !newItems.isEmpty())
                loaded = true;
            else
                messages.add(trxErrorLbl(trx.getPart().getKey()),
                        new ActionMessage("error.inventory.qty.notInStock",
                                String.valueOf(trx.getPart().getStock().getTotal())));
        }
        // 2 - take the oldest items first until the quantity is reached
        if (messages.isEmpty() && newItems != null && !newItems.isEmpty())
        {
            Collections.sort((List) newItems, new CreatedDateComparator());

            Collection<Inventory> invItemsUsed = new ArrayList();
            // The barcode lot is removed from the loaded lots by key and put first, so it is used
            // before older lots. It is added even when the load left it out.
            if (loaded && specificEntry != null)
            {
                for (Iterator<Inventory> it = newItems.iterator(); it.hasNext(); )
                    if (ConvertUtils.isSame(it.next().getKey(), specificEntry.getKey()))
                        it.remove();
                ((List) newItems).add(0, specificEntry);
            }

            // Each lot gives the lesser of its remaining quantity and what is still needed. With
            // 10 needed and lots holding 4, 3 and 8, the map gets 4, 3 and 3. qtySum adds each
            // lot's full remaining quantity, so it reaches 15 and the loop stops after the third
            // lot.
            float qtySum = 0;
            for (Iterator iter = newItems.iterator(); iter.hasNext() && qtySum < minimumQty; )
            {
                Inventory invItem = (Inventory) iter.next();
                invItemsUsed.add(invItem);
                if (invItem.getRemainingQty() <= minimumQty - qtySum)
                    invQtyMap.put(invItem.getKey(), invItem.getRemainingQty());
                else
                    invQtyMap.put(invItem.getKey(), minimumQty - qtySum);
                qtySum += invItem.getRemainingQty();
            }

            // Reached when all candidate lots together hold less than the quantity. It is reported
            // twice, once as plain shortage and once with the part total against the requested
            // quantity.
            if (qtySum < minimumQty)
            {
                logger.error("THIS SHOULD NOT HAPPEN, This would occur if the inventory.remainingQty fields do not add up to the part.stock.total");
                messages.add(trxErrorLbl(trx.getPart().getKey()),
                        new ActionMessage("error.inventory.qty.notInStock",
                                String.valueOf(trx.getPart().getStock().getTotal())));
                messages.add(trxErrorLbl(trx.getPart().getKey()),
                        new ActionMessage("error.inventory.qty.notInStock.misalignment",
                                String.valueOf(trx.getPart().getStock().getTotal()),
                                String.valueOf(minimumQty)));
            }
            logger.debug(MessageFormat.format("fifo(): 2.5  invItems Size={0}   newItems Size={1}",
                    new Object[]{Integer.valueOf(newItems.size()), Integer.valueOf(invItemsUsed.size())}));
            newItems = invItemsUsed;
        }//there are items

        logger.debug("fifo(): end");

        return newItems;
    }

    /**
     * Parses the part key out of an item property name, so trx.57 gives 57. Any other key shape
     * throws NumberFormatException.
     */
    private static Long retrieveItemKey(String entryKey)
    {
        return Long.parseLong(entryKey.substring(PREFIX.length(), entryKey.length()));
    }

    /**
     * Builds the message key under which a part's errors are shown. The #### pattern has no
     * grouping, so key 12345 gives 12345.error.
     */
    private static String trxErrorLbl(Long key)
    {
        return MessageFormat.format("{0,number,####}.error", key);
    }

    /**
     * Lists the lots chosen for each transaction for the confirmation page. A blank entry follows
     * each transaction that listed at least one lot.
     */
    public List<LabelValueBean> getCheckoutItems()
    {
        logger.debug("getCheckoutItems(): begin");
        List<LabelValueBean> retval;
        LabelValueBean separator;
        int prevCnt;


        retval = new ArrayList();
        separator = new LabelValueBean("", "");

        for (TrxHelper trxrefs1 : trxrefs)
        {
            prevCnt = retval.size();
            getCheckoutItemLbl(retval, trxrefs1);
            if (retval.size() > prevCnt)
                retval.add(separator);
        }
        logger.debug("getCheckoutItems(): end");
        return retval;
    }

    /**
     * Adds one entry per lot to retval. The label is the quantity to take, and the value is HTML
     * naming the part with its description, color, serial number, creation date and
     * [total:remaining] quantities, for example [1,234.5:10].
     */
    private static void getCheckoutItemLbl(
            List<LabelValueBean> retval,
            TrxHelper trxrefs)
    {
        Collection<Inventory> inventories;
        Map<Long, Float> quantitiesPerInventory;
        StringBuilder sb;
        Float qty;
        String value, description;


        logger.debug("getCheckoutItemLbl(): begin");

        inventories = trxrefs.getInventories();
        quantitiesPerInventory = trxrefs.getQuantitiesPerInventory();

        if (inventories != null && quantitiesPerInventory != null)
        {
            value = null;
            description = null;
            for (Inventory item : inventories)
            {
                qty = quantitiesPerInventory.get(item.getKey());
                value = qty.toString();
                sb = new StringBuilder(512);
                sb.append(MessageFormat.format("<strong>{0}</strong>", item.getPart().toString()));
                if (!isBlank(item.getDescription()))
                    sb.append(' ').append(item.getDescription());
                if (!isBlank(item.getColor()))
                    sb.append(" couleur:").append(item.getColor());
                if (!isBlank(item.getSerialNumber()))
                    sb.append(" ns:").append(item.getSerialNumber());
                sb.append(MessageFormat.format(" <small>{0,date,yyyy-M-d HH:mm}"
                        + " [{1,number,#,##0.##}:{2,number,#,##0.##}]</small>",
                        new Object[]{item.getCreatedDate(), Float.valueOf(item.getQty()),
                                Float.valueOf(item.getRemainingQty())}));
                retval.add(new LabelValueBean(value, sb.toString()));
            }
        }

        logger.debug("getCheckoutItemLbl(): end");
    }

    /**
     * Collects the transactions whose trxTagged box was ticked and which are neither checked in
     * nor returned. When none qualify it adds a form error.
     */
    public Collection<InventoryTrx> getTrxsToUndoCheckout(ActionMessages messages)
    {
        Collection<InventoryTrx> trxs;
        trxs = new ArrayList();

        for (InventoryTrx trx : getBean().getItems())
            if (tagged(trx.getPart().getKey().toString()) && !trx.isCheckedIn() && !trx.isReturned())
                trxs.add(trx);

        if (trxs.isEmpty())
            messages.add("formError", new ActionMessage(
                    "At least one article has to be selected for this operation", false));

        return trxs;
    }

    /**
     * Holds one transaction together with the lots chosen for it, the quantity to take from each
     * lot keyed by lot key, and the assets built at checkout. It keeps the collections it is given
     * rather than copies, and fillCheckoutTrx changes the inventories and assets in place.
     */
    public static class TrxHelper
    {

        private InventoryTrx trx;
        private Collection<Inventory> inventories;
        private Collection<Asset> assets;
        private Map<Long, Float> quantitiesPerInventory;

        private TrxHelper(
                InventoryTrx trx, Collection<Asset> assets,
                Collection<Inventory> inventories, Map<Long, Float> quantitiesPerInventory)
        {
            this.trx = trx;
            this.assets = assets;
            this.inventories = inventories;
            this.quantitiesPerInventory = quantitiesPerInventory;
        }

        public static TrxHelper create(
                InventoryTrx trx, Collection<Asset> assets,
                Collection<Inventory> inventories, Map<Long, Float> quantitiesPerInventory)
        {
            return new TrxHelper(trx, assets, inventories, quantitiesPerInventory);
        }

        public InventoryTrx getTrx()
        {
            return trx;
        }

        public Collection<Inventory> getInventories()
        {
            return inventories;
        }

        public Map<Long, Float> getQuantitiesPerInventory()
        {
            return quantitiesPerInventory;
        }

        public Collection<Asset> getAssets()
        {
            return assets;
        }
    }
}//InvVBActivity
