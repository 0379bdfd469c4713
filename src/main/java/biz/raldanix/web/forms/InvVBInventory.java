/*
 * Backs the inventory screens: receiving new stock, restocking older items, checking items out,
 * browsing and quick searches. On each submit, validate() resolves the part from a barcode or the
 * "Name [key]" part field, loads the department and checks the fields. For a new entry it also
 * builds an InventoryTrx; for a checkout it picks the inventory lots and the quantity to take from
 * each. The populate methods then copy the form into the Inventory bean, update stock and create
 * assets. They read the state that validate left in loadedPart, loadedDepartment, trx, invItems
 * and invItemsQantities, so validate must run first in the same request. The static methods are
 * request handlers that build a fresh instance, check the user's role and store query results for
 * the browse views.
 */
package biz.raldanix.web.forms;

import biz.raldanix.base.CreatedDateComparator;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Department;
import biz.raldanix.base.Employee;
import biz.raldanix.base.PreferenceSet;
import biz.raldanix.base.ServiceProvider;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.dao.hibernate.HqlJoin;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManNumberRangeException;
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
import biz.raldanix.web.actions.QuickSearchAction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;
import org.apache.struts.util.ResponseUtils;

/**
 * Viewbean form for one Inventory databean. The checkingOut and restock flags choose which rules
 * validate applies and what populateView does with the form.
 */
public class InvVBInventory
    extends Viewbean
{
    /**
     * Static so that the static search handlers and getPreferenceSet can log through it too.
     */
    protected static Log logger = LogFactory.getLog(InvVBInventory.class);

    //  oldPartKey holds the part key that was flagged as recently added during the validate, so that
    //  resubmitting the same part goes through without the check.
    private Long oldPartKey;

    //   During the validate process we load the part and store the key value.
    private Part loadedPart;

    //   During the validate process we try to load the department (either the department specified or the
    //   department the purchaser or the check out employee belongs to)
    private Long departmentKey;
    /**
     * Set by loadDepartment during validate, and null when no department could be resolved.
     * populatePartAndLocation copies it onto the bean and generateCheckoutTrx onto the checkout
     * transaction.
     */
    private Department loadedDepartment;
    
    //   During the validate process we load the storage location.
    private Long storageLocationKey;
    
    //  For all new inventory entries we generate an inventory transaction.
    private InventoryTrx trx = null;

    //   indicates that we are in the middle of a check out process.
    private boolean checkingOut = false;

    //   indicates that we are in the middle of a restock process.
    protected boolean restock = false;

    //   capibility to store the inventory that may be used to identify what was checked out.
    private Collection<Inventory> invItems;
    /**
     * Keyed by Inventory key, it holds the quantity fifo decided to take from each selected lot.
     * Every item left in invItems after fifo has an entry here.
     */
    private Map<Long, Float> invItemsQantities;

    /**
     * Destination printer for label printing, bound from the form and required by
     * validatePrintBarcodeInfo.
     */
    private String barcodePrinterIP;
    /**
     * Parsed from numberOfBarcodeLabelsStr by validatePrintBarcodeInfo. It keeps its previous
     * value when that text is blank or not an integer.
     */
    private int numberOfBarcodeLabels;
    /**
     * Raw label count as typed, so a non-numeric entry can be reported as a field error instead of
     * failing during binding.
     */
    private String numberOfBarcodeLabelsStr;
    /**
     * Checkbox state. reset clears it because an unchecked HTML checkbox sends no parameter and
     * would otherwise keep its old value.
     */
    private boolean annotatePackages;
    /**
     * Filled from the inventory preference set by getBarcodePrinters, together with the password
     * below.
     */
    private String barcodePrinterUsername;
    private String barcodePrinterPassword;

    /**
     * Hands the bean's fully qualified class name to the Viewbean base and names the query used to
     * list active inventory when browsing.
     */
    public InvVBInventory()
    {
        super("biz.raldanix.inventory.Inventory");
        setBrowseQuery("query_all_active_inventory");
    }

    /**
     * Maps each action name to the resource key of the role that guards it. checkin reuses the
     * create key, so any user who can create inventory can also check it in.
     */
    public Map<String, String> getSecurityMap()
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("create",      "security.inventory.create");
        map.put("read",        "security.inventory.read");
        map.put("update",      "security.inventory.update");
        map.put("delete",      "security.inventory.delete");
        map.put("incinerate",  "security.inventory.incinerate");
        map.put("checkin",     "security.inventory.create");
        map.put("checkout",    "security.inventory.checkout");
        map.put("restock",     "security.inventory.restock");
        map.put("return",      "security.inventory.return");
        map.put("adjust",      "security.inventory.adjust");
        return map;
    }

    public void setBean(Inventory model)
    {
        setDatabean(model);
    }

    public Inventory getBean()
    {
        return (Inventory) getDatabean();
    }

    /**
     * Returns null for a bean that has no part yet, for example a blank add form, so the heading
     * shows no text in that case.
     */
    public String getBeanDescription()
    {
        Inventory bean = getBean();
        return (bean != null && bean.getPart() != null) ? bean.getText() : null;
    }
    
    public Long getDepartmentKey() 
    {
        return departmentKey;
    }

    public void setDepartmentKey(Long departmentKey) 
    {
        this.departmentKey = departmentKey;
    }
    
    public Long getStorageLocationKey() 
    {
        return storageLocationKey;
    }

    public void setStorageLocationKey(Long storageLocationKey) 
    {
        this.storageLocationKey = storageLocationKey;
    }

    /**
     * Null until fillView shows a new bean or validateTrx or generateCheckoutTrx creates one.
     */
    public InventoryTrx getTrx()
    {
        return trx;
    }
    
    /**
     * Null before fifo has run, and rebuilt by every fifo call.
     */
    public Map<Long, Float> getInvItemsQantities()
    {
        return invItemsQantities;
    }

    public boolean isCheckingOut()
    {
        return checkingOut;
    }

    public void setCheckingOut(boolean checkingOut)
    {
        this.checkingOut = checkingOut;
    }

    public boolean isRestock()
    {
        return restock;
    }

    public void setRestock(boolean restock)
    {
        this.restock = restock;
    }

    /**
     * After validateCheckOut this holds only the lots fifo selected, not every lot of the part.
     */
    public Collection<Inventory> getInventoryItems()
    {
        return invItems;
    }

    public void setInventoryItems(Collection<Inventory> invItems)
    {
        this.invItems = invItems;
    }

    public String getBarcodePrinterIP()
    {
        return barcodePrinterIP;
    }

    public void setBarcodePrinterIP(String barcodePrinterIP)
    {
        this.barcodePrinterIP = barcodePrinterIP;
    }

    public int getNumberOfBarcodeLabels()
    {
        return numberOfBarcodeLabels;
    }

    public void setNumberOfBarcodeLabels(int numberOfBarcodeLabels)
    {
        this.numberOfBarcodeLabels = numberOfBarcodeLabels;
    }

    public boolean isAnnotatePackages()
    {
        return annotatePackages;
    }

    public void setAnnotatePackages(boolean annotatePackages)
    {
        this.annotatePackages = annotatePackages;
    }

    public String getNumberOfBarcodeLabelsStr()
    {
        return numberOfBarcodeLabelsStr;
    }

    public void setNumberOfBarcodeLabelsStr(String numberOfBarcodeLabelsStr)
    {
        this.numberOfBarcodeLabelsStr = numberOfBarcodeLabelsStr;
    }

	public String getBarcodePrinterUsername() 
	{
		return barcodePrinterUsername;
	}

	public void setBarcodePrinterUsername(String barcodePrinterUsername) 
	{
		this.barcodePrinterUsername = barcodePrinterUsername;
	}

	public String getBarcodePrinterPassword() 
	{
		return barcodePrinterPassword;
	}

	public void setBarcodePrinterPassword(String barcodePrinterPassword)
	{
		this.barcodePrinterPassword = barcodePrinterPassword;
	}

	
    /* -----------------------------------------------------------------------------------------
        Builds one option per inventory item selected for the checkout.  The label holds the
        quantity taken from the item and the value an HTML description of the item.
        -----------------------------------------------------------------------------------------*/
    public List<LabelValueBean> getCheckoutItems()
    {
        logger.debug("getCheckoutItems(): begin");

        List<LabelValueBean> arraylist = new ArrayList<LabelValueBean>();

        // Both collections are filled by the same fifo call, so the list stays empty until a
        // checkout has been validated.
        if (invItems != null && invItemsQantities != null)
        {
            StringBuilder sb = null;
            
            for (Inventory item : invItems)
            {
                // The quantity becomes the option label. fifo stores an entry for each item it
                // keeps, so this lookup finds one; a missing key would throw NullPointerException
                // at toString.
                String qtyLabel = invItemsQantities.get(item.getKey()).toString();

                sb = new StringBuilder(512);
                sb.append("<strong>");
                // ResponseUtils.filter escapes HTML special characters, so user-entered text can
                // be placed inside the generated markup.
                sb.append(ResponseUtils.filter(item.getPart().toString()));
                sb.append("</strong>");
                if (!isBlank(item.getDescription()))
                {
                    sb.append(' ');
                    sb.append(ResponseUtils.filter(item.getDescription()));
                }
                if (!isBlank(item.getColor()))
                {
                    sb.append(" couleur:");
                    sb.append(ResponseUtils.filter(item.getColor()));
                }
                if (!isBlank(item.getSerialNumber()))
                {
                    sb.append(" ns:");
                    sb.append(ResponseUtils.filter(item.getSerialNumber()));
                }
                // The small tag holds the creation time and "[qty:remaining]". For example, qty 10
                // and remainingQty 3.5 give "[10:3.5]", and 1234.5 is shown as "1,234.5" with the
                // US pattern.
                sb.append(" <small>");
                sb.append(ConvertUtils.dateToString(item.getCreatedDate(), "yyyy-M-d HH:mm"));
                sb.append(" [");
                sb.append(ConvertUtils.toString(Float.valueOf(item.getQty()), Locale.US, "#,##0.##"));
                sb.append(':');
                sb.append(ConvertUtils.toString(Float.valueOf(item.getRemainingQty()), Locale.US, "#,##0.##"));
                sb.append("]</small>");

                arraylist.add(new LabelValueBean(qtyLabel, sb.toString()));
            }
        }

        logger.debug("getCheckoutItems(): end");
        return arraylist;
    }

    /**
     * Storage location options for a select list: the label is the location's toString and the
     * value its key as a string. The result is an empty list when the query returns null.
     */
    public List getLocations()
    {
        logger.debug("getLocations(): getting all registered storage locations");
        List<LabelValueBean> lst = new ArrayList();

        // getDAO(Class) returns a DAO already bound to Location, so the named query runs against
        // that type.
        Collection<Location> locationCollection = getDAO(Location.class).getObjects("query_location_list");
        if (locationCollection != null)
        {
            for (Location bean : locationCollection)
            {
                lst.add(new LabelValueBean(bean.toString(), bean.getKey().toString()));
            }

            if (!lst.isEmpty())
            {
                Collections.sort(lst, new LabelValueBeanComparator());
            }
        }

        return lst;
    }
    
    /**
     * Option list of active, non-deleted departments, with the key as the value. Any failure is
     * logged and the entries gathered so far are returned, so the page still renders.
     */
    public List<LabelValueBean> getDepartments()
    {
        List<LabelValueBean> lst = new ArrayList<LabelValueBean>();
        
        try
        {
            logger.debug("getting all departments without a parent");
            DAOProxy dao = getDAO();
            dao.setJbClass(Department.class);

            logger.debug("getDepartments(): loading databeans based on query params");
            
            //  Only the key, name, city and region of the active departments are loaded.
            StringBuilder sb = new StringBuilder(256);
            sb.append("SELECT DISTINCT BEAN.key, BEAN.name, BEAN.city, BEAN.region ");
            sb.append("  FROM biz.raldanix.base.Department as BEAN ");
            sb.append("  WHERE BEAN.active=true ");
            sb.append("    AND BEAN.deleted=false ");
            
            // A projection query, so each row is an Object[] ordered as in the SELECT list: key,
            // name, city, region.
            Collection<Object[]> collection = dao.getObjects(sb.toString(), null, (String[]) null);
            if (collection != null)
            {
                for (Object[] fields : collection)
                {
                    // The label is built from the name and city. The key is turned into a string
                    // so it can serve as the option value.
                    lst.add(new LabelValueBean(Department.display((String) fields[1], (String) fields[2], null), fields[0].toString()));
                }
    
                Collections.sort(lst, new LabelValueBeanComparator());
            }
        }
        catch (Exception cause)
        {
            logger.error("getDepartments(): ERROR", cause);
        }
        
        return lst;
    }

    /**
     * Uses an HQL constructor expression, so each row is a lightweight Inventory built from the
     * listed columns rather than a fully loaded entity.
     */
    @Override
   public String getSearchSelectClause()
   {
       StringBuilder sb = new StringBuilder(512);
       sb.append("SELECT DISTINCT new biz.raldanix.inventory.Inventory(BEAN.key, BEAN.qty, BEAN.remainingQty,");
       sb.append("  BEAN.unitCost, BEAN.alternateRef, BEAN.poNumber, BEAN.usedItem, BEAN.restocked, BEAN.createdDate,");
       sb.append("  part.key, part.partNumber, part.description, grp.name, grp.code, m.name,");
       sb.append("  s.total, loc.description, loc.shelfIdentifier) ");
       sb.append(" FROM biz.raldanix.inventory.Inventory BEAN ");
       // These are inner joins, so an inventory row appears in search results only when it has a
       // storage location and its part has a group, a manufacturer and a stock record. The aliases
       // loc, part, grp, m and s are the ones named in getSearchFields.
       sb.append(" JOIN BEAN.storageLocation as loc");
       sb.append(" JOIN BEAN.part as part ");
       sb.append(" JOIN part.group as grp ");
       sb.append(" JOIN part.manufacturer as m ");
       sb.append(" JOIN part.stock as s ");
       return sb.toString();
   }
   
    /**
     * Optional LEFT joins keyed by alias. The search fields whose path starts with "$" (such as
     * "$dept.name") name these aliases, so rows without a department, supplier or type of good are
     * not dropped.
     */
    @Override
    public Map<String, HqlJoin> getSearchJoinRegistry()
    {
        Map<String, HqlJoin> joinRegistry = new HashMap<String, HqlJoin>();
        joinRegistry.put("dept", HqlJoin.getInstance("dept")
                                        .property("BEAN.department")
                                        .type(HqlJoin.Type.LEFT)
                                        .order(0));

        joinRegistry.put("sup", HqlJoin.getInstance("sup")
                                       .property("BEAN.supplier")
                                       .type(HqlJoin.Type.LEFT)
                                       .order(0));

        joinRegistry.put("tog", HqlJoin.getInstance("tog")
                                       .property("part.typeOfGood")
                                       .type(HqlJoin.Type.LEFT)
                                       .order(0));

        return joinRegistry;
    }
  
    /**
     * Each option pairs a translated label with a search path of the form "alias.property[type]".
     * The type tells the search how to convert and compare the entered text, for example uppercase
     * string, long, float or date.
     */
    @Override
    public List getSearchFields()
    {
    	// Clear the resource bundle so that the inventory labels are loaded
        i18n = null;
        loadResources("resources.Inventory");
        Locale locale = getLocale();
        
        List<LabelValueBean> searchFields = new ArrayList<LabelValueBean>();
        // i18n now holds the inventory bundle. All labels up to the second reload must come from
        // that bundle.
        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.inventory.part.code"), "part.key[long]"));
        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.inventory.part.number"), "part.partNumber[string-uppercase]"));
        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.inventory.part.description"), "part.description[string-uppercase]"));
        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.part.group"), "grp.name[string-uppercase]"));
        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.part.group.code"), "grp.code[string-uppercase]"));
        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.part.manufacturer"), "m.name[string-uppercase]"));
        // The "$" prefix routes this field through the "tog" left join defined in
        // getSearchJoinRegistry.
        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.part.typeOfGood"), "$tog.description[string-uppercase]"));
        
        
        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.inventory.storageLocation"), "loc.description[string-uppercase]"));
        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.department"), "$dept.name[string-uppercase]"));
        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.department.city"), "$dept.city[string-uppercase]"));
        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.inventory.description"), "BEAN.description[string-uppercase]"));
        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.inventory.color"), "BEAN.color[string-uppercase]"));
        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.inventory.serialNumber"), "BEAN.serialNumber[string-uppercase]"));
        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.inventory.receivedBy"), "BEAN.receivedBy[string-uppercase]"));
        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.inventory.purchasedBy"), "BEAN.purchasedBy[string-uppercase]"));
        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.inventory.supplier"), "$sup.name[string-uppercase]"));
        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.inventory.shipper"), "BEAN.shipper[string-uppercase]"));
        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.inventory.poNumber"), "BEAN.poNumber[string-uppercase]"));
        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.inventory.alternateRef"), "BEAN.alternateRef[string-uppercase]"));
        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.inventory.modelYear"), "BEAN.modelYear[integer]"));
        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.inventory.receivedOn"), "BEAN.receivedOn[date]"));
        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.inventory.qty"), "BEAN.qty[float]"));
        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.inventory.remainingQty"), "BEAN.remainingQty[float]"));
        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.inventory.unitCost"), "BEAN.unitCost.amount[double]"));
        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.inventory.unitCost.currencyCode"), "BEAN.unitCost.currencyCode[string-uppercase]"));
        
        // Load the main resources for the remaining field labels
        i18n = null;
        // Reloads the default bundle for the generic audit-field labels below. i18n stays on that
        // bundle afterwards, which keeps later pages from resolving messages against the inventory
        // bundle.
        loadResources();

        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdDate"), "BEAN.createdDate[date]"));
        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdBy"), "BEAN.createdBy[string-uppercase]"));
        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedDate"), "BEAN.datestamp[date]"));
        searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]"));

        return searchFields;
    }

    /*-----------------------------------------------------------------------------------------
        This method loads all barcode printers registered into the system's preferences, along
        with the printer user name and password.
        -----------------------------------------------------------------------------------------*/
    public Collection getBarcodePrinters()
        throws IsManException
    {
        // Throws IsManException when the inventory preference set or its title key cannot be
        // found, before any field is changed.
        logger.debug("getBarcodePrinters(): A list of barcode printers");
        String printerKey = null;
        List<LabelValueBean> printerLst = new ArrayList();
        PreferenceSet prefSet = null;
        
    	// Uses the JVM default locale rather than the request's, so the preference keys looked up
    	// below are the same for every user.
    	ResourceBundle i18nBundle = ResourceBundle.getBundle("resources.StaticResources", Locale.getDefault());
        prefSet = getPreferenceSet("preference.title.inventory", true, i18nBundle, getDAO());
        
        // The stored value is a ";"-separated list of key/value pairs. A null value leaves the
        // list empty.
        printerKey = prefSet.getValue(i18nBundle.getString("preference.key.inventory.barcode.printers"));
        
        // Side effect: the printer credentials are copied into this form's fields on every call,
        // so they are available to the page that prints labels.
        barcodePrinterUsername = prefSet.getValue(i18nBundle.getString("preference.key.inventory.barcode.printer.username"));
        
        barcodePrinterPassword = prefSet.getValue(i18nBundle.getString("preference.key.inventory.barcode.printer.password"));
        
        String[][] data = null;
        if (printerKey != null)
        {
            // The parsing is done by ConvertUtils.splitKeyValuePairs. Each resulting pair gives
            // the option value at index 0 and the displayed label at index 1.
            data = ConvertUtils.splitKeyValuePairs(printerKey, ";");
        }
        
        if (data != null)
        {
            for (String[] key : data)
            {
                printerLst.add(new LabelValueBean(key[1], key[0]));
            }
            
            if (!printerLst.isEmpty())
            {
                Collections.sort(printerLst, new LabelValueBeanComparator());
            }
        }

        return printerLst;
    }

    public void reset(ActionMapping mapping, HttpServletRequest request)
    {
    	// The base reset runs first, and the fields cleared below are then forced back to their
    	// defaults for the coming request.
    	super.reset(mapping, request);

        //  Lets reset all cached keys before potential loading new ones -- especially the the storage location.
        storageLocationKey = null;
    	
        // This will reset the print labels checkbox that appears in the "New Inventory" page
        annotatePackages = false;
        
        // This is the checkbox on the "Inventory Checkout" page
        setProperty("excludeRestockedItems", false);
        
    }

    /**
     * Clears both mode flags, so a newly initialized form is back in plain add/edit mode until an
     * action sets checkingOut or restock again.
     */
    public void initialize()
        throws Exception
    {
    	super.initialize();
        checkingOut = false;
        restock     = false;
    }

    /**
     * Three cases. A null model resets the form. During a checkout the bean is left alone and only
     * the entry fields are blanked, so the next checkout starts empty. Otherwise the model becomes
     * the bean and its values are copied into the form.
     */
    public void populateView(Databean model, HttpServletRequest request) 
    		throws Exception
    {
        if (model == null)
        {
            initialize();
        }
        else if (checkingOut)
        {
            // These are the fields a checkout reads. excludeRestockedItems is reset to false, not
            // to an empty string, because it is read as a boolean.
            setProperty("barcode",          "");
            setProperty("qty",              "");
            setProperty("color",            "");
            setProperty("serialNumber",     "");
            setProperty("trx_snEnd",        "");
            setProperty("trx_snBegin",      "");
            setProperty("trx_code",         "");
            setProperty("locationOfUse",    "");
            setProperty("checkedOutBy",     "");
            setProperty("excludeRestockedItems", false);
        }
        else
        {
            // The bean must be set before fillView, because fillView() without arguments reads it
            // back through getBean.
            setDatabean(model);
            fillView(getBean());
        }
    }

    protected void fillView()
    {
        fillView(getBean());
    }

    protected void fillView(Inventory bean)
    {
        // The part is shown as its toString. validate later extracts the key from the text between
        // "[" and "]", so that display form matters for round trips.
        setProperty("part",         (bean.getPart() == null) ? "" : bean.getPart().toString());
        if (bean.getStorageLocation() == null)
        {
            this.storageLocationKey = null;
        }
        else
        {
            // The location key is cached in the form field, and validate requires it to be
            // non-null when not checking out.
            this.storageLocationKey = bean.getStorageLocation().getKey();
        }
        
        setProperty("description",      bean.getDescription());
        setProperty("color",            bean.getColor());
        setProperty("serialNumber",     bean.getSerialNumber());
        setProperty("receivedBy",       bean.getReceivedBy());
        setProperty("purchasedBy",      bean.getPurchasedBy());
        setProperty("supplier",        (bean.getSupplier()==null) ? "" : bean.getSupplier().getName());
        setProperty("shipper",          bean.getShipper());
        setProperty("poNumber",         bean.getPoNumber());
        setProperty("alternateRef",     bean.getAlternateRef());
        // A model year of 0 is shown as "0", not blank. validateInt accepts it because 0 is not
        // negative.
        setProperty("modelYear",        String.valueOf(bean.getModelYear()));
        // Formatted with up to three decimals and a comma grouping, for example 1500.25 becomes
        // "1,500.25". populateBaseModel removes the commas again before parsing.
        setProperty("qty",              ConvertUtils.toString(Float.valueOf(bean.getQty()), Locale.US, "#,##0.###"));
        setProperty("packages",         String.valueOf(bean.getPackages()));
        setProperty("receivedOn",       ConvertUtils.toEscape(bean.getReceivedOn()));
        
        // A bean without a unit cost shows both cost fields blank, so the form never displays a
        // currency without an amount.
        if (bean.getUnitCost() != null)
        {
            setProperty("unitCostCurrencyCode", bean.getUnitCost().getCurrencyCode());
            setProperty("unitCost", bean.getUnitCost().amountAsString());
        }
        else
        {
            setProperty("unitCostCurrencyCode", "");
            setProperty("unitCost", "");
        }
        
        setProperty("note",             bean.getNote());

        if (!bean.isPersistent())
        {
            // Showing a new bean prepares a fresh transaction. validateTrx replaces it before
            // populateTrxModel uses it.
            this.trx = new InventoryTrx();

            // We are showing the add form, so give the txt line values of empty strings rather than null.
            setProperty("trx_snEnd",   "");
            setProperty("trx_snBegin", "");
            setProperty("trx_code",    "");
        }
    }

	/*-----------------------------------------------------------------------------------------
	  Crucial portions of the model are shared with the edit process so we use this 
	  method to load those components.
	  -----------------------------------------------------------------------------------------*/
	public void populateBaseModel(HttpServletRequest request, ActionMessages errors) 
		throws Exception
	{
		// Shared by populateModel. It writes the fields common to adds and edits and throws an
		// Exception on any number that fails to parse.
		Inventory bean = getBean();

        // Must come first. It reads loadedPart, which validate set, and calls its getKeyType, so
        // running this without validate fails on a null part.
        populatePartAndLocation(bean);
    	
        bean.setDescription(stripBlanks((String) getProperty("description")));
        bean.setColor(stripBlanks((String) getProperty("color")));
        bean.setSerialNumber(stripBlanks((String) getProperty("serialNumber")));
        
        // A received-by value chosen from a lookup arrives as "Receiver [42]". Everything from the
        // first "[" on is dropped, so "Receiver [42]" is stored as "Receiver". A blank value
        // clears the field.
        String data = stripBlanks((String) getProperty("receivedBy"));
        if (!isBlank(data))
        {
            // A value without "[" is kept whole, so typed free text is accepted as is.
            if (data.indexOf('[') > -1)
            {
                data = data.substring(0, data.indexOf('['));
            }

            bean.setReceivedBy(stripBlanks(data));
        }
        else
        {
            bean.setReceivedBy(null);
        }

        bean.setAlternateRef(stripBlanks((String)getProperty("alternateRef")));

        data = stripBlanks((String) getProperty("receivedOn"));
        // A blank received date defaults to the current date and time, not to null.
        if (isBlank(data))
        {
        	bean.setReceivedOn(Calendar.getInstance().getTime());
        }
        else
        {
            bean.setReceivedOn(ConvertUtils.toDate(data));
        }
        
        data = stripBlanks((String) getProperty("expirationDate"));
        // Unlike receivedOn, a blank expiration date clears the stored value.
        if (isBlank(data))
        {
            bean.setExpirationDate(null);
        }
        else
        {
            bean.setExpirationDate(ConvertUtils.toDate(data));
        }
    
        // Records the remote user as the last modifier, so this must run after the user-visible
        // fields are set.
        bean.stampBean(request.getRemoteUser());

        logger.debug(">populateModel(): populating the unitCost...");
        //  the unit cost is only changed when both the amount and the currency are given.
        if (!isBlank((String) getProperty("unitCost")) && !isBlank((String) getProperty("unitCostCurrencyCode")))
        {
            data = stripBlanks((String) getProperty("unitCostCurrencyCode"));
            try
            {
                // Grouping commas are removed before parsing, so "1,250.00" becomes 1250.0. A
                // parsed value of exactly 0 clears the cost instead of storing a zero amount.
                double value = Double.parseDouble(stripBlanks((String) getProperty("unitCost")).replaceAll(",", ""));
                if (Double.compare(value, 0.0) == 0)
                {
                    bean.setUnitCost(null);
                }
                else
                {
                    Money newCost = new Money(value, data);
                    // A new Money object replaces the stored cost only when it differs, so an
                    // unchanged edit keeps the existing instance.
                    if (!newCost.equals(bean.getUnitCost()))
                    {
                        bean.setUnitCost(newCost);
                    }
                }
            }
            catch (NumberFormatException nfe)
            {
                logger.error("Error converting the unitCost", nfe);
                throw new Exception("Error converting the unitCost", nfe);
            }
        }

        // After validate, a blank qty property already holds "1.0" (written by validateFloat), so
        // the zero branch below is reached only when validate did not run.
        data = stripBlanks((String) getProperty("qty"));
        if (!isBlank(data))
        {
            try
            {
            	// "1,500" parses to 1500.0. A non-numeric value becomes a thrown Exception, not a
            	// field error, because validate is expected to have rejected it already.
            	Float qty = Float.parseFloat(data.replaceAll(",", ""));
            	
                bean.setQty(qty.floatValue());
                // A qty that is given sets the remaining qty of a new entry; a stored lot's stays.
                if (!bean.isPersistent())
                    bean.setRemainingQty(qty.floatValue());
            }
            catch (NumberFormatException nfe)
            {
                logger.error("Error converting the qty", nfe);
                throw new Exception("Error converting the qty", nfe);
            }
        }
        else
        {
            // A stored lot keeps its remaining quantity in this case as well, since only setQty is
            // called.
            bean.setQty(0f);
        }

        data = stripBlanks((String) getProperty("modelYear"));
        if (!isBlank(data))
        {
            try
            {
                bean.setModelYear(Integer.parseInt(data));
            }
            catch (NumberFormatException nfe)
            {
                logger.error("Error converting the modelYear", nfe);
                throw new Exception("Error converting the modelYear", nfe);
            }
        }
        else
        {
            // A blank model year is stored as 0, which fillView later shows as "0".
            bean.setModelYear(0);
        }
    
        //----------------------------------------------------------------------------
        // populate the number of packages.
        //----------------------------------------------------------------------------
        data = stripBlanks((String) getProperty("packages"));
        // Commas are removed here too, so "1,200" packages become 1200.
        if (!isBlank(data))
        {
            try
            {
                // Parsing uses Integer.parseInt, so a value with a fractional part such as "2.5"
                // throws instead of being truncated.
                bean.setPackages(Integer.parseInt(data.replaceAll(",", "")));
            }
            catch (NumberFormatException nfe)
            {
                logger.error("Error converting the number of packages", nfe);
                throw new Exception("Error converting the number of packages", nfe);
            }
        }
        else
        {
            //  defaults to a single package
            bean.setPackages(1);
        }
    
        bean.setNote(stripBlanks((String) getProperty("note")));
	}
	
    //-----------------------------------------------------------------------------------------
    //	This process is used to check the object's data into the database.  The instance
    //	is casted into an Inventory bean as well.
    //-----------------------------------------------------------------------------------------
    public void populateModel(HttpServletRequest request, ActionMessages errors)
        throws Exception
    {
        // Must come before the restock and supplier steps, because it sets the part, department
        // and note that they rely on or overwrite.
        populateBaseModel(request, errors);
        
    	Inventory bean = getBean();

		// Restock mode marks the lot as restocked. fifo and the exclude-restocked queries later
		// treat such lots differently when checking out.
		if (restock)
        {
        	// This is a restock situation as opposed to a new inventory entry, update
        	// the "restocked" flag, get the barcode, and put the barcode in the notes field
        	bean.setRestocked(true);

            // The usedItem flag is read only during a restock, and an absent or unreadable value
            // counts as false.
            bean.setUsedItem(ConvertUtils.toBoolean(getProperty("usedItem"), false));
            
        	String data = stripBlanks((String) getProperty("barcode"));
        	// This replaces the note that populateBaseModel just set with a fixed prefix followed
        	// by the scanned old barcode, so a note typed during a restock is not kept.
        	bean.setNote("Vieux code barres: " + data);
        }

        // ViewUtils.stripKey turns the "Name [key]" lookup form into the stored text. validate's
        // loadDepartment uses the key part of this same field.
        String data = stripBlanks((String) getProperty("purchasedBy"));
        bean.setPurchasedBy(ViewUtils.stripKey(data));

        // The supplier is resolved only from a value ending in "]". Any other value leaves the
        // bean's supplier as it was.
        fillSupplier(request, errors);

        data = stripBlanks((String) getProperty("shipper"));
        bean.setShipper(data);

        data = stripBlanks((String) getProperty("poNumber"));
        bean.setPoNumber(data);

        // if a new record then populate the transaction details.
        if (!bean.isPersistent())
        {
            // Only new records touch the stock here. Editing a persistent entry changes its fields
            // without a stock transaction.
            populateTrxModel(bean);
        }
    }

    /**
     * Copies what validate resolved onto the bean: the part, its key type and the department. It
     * then resolves the storage location from the cached storageLocationKey.
     */
    private void populatePartAndLocation(Inventory bean)
    {
        DAOProxy dao = getDAO();

        logger.debug(">populatePartAndLocation(): begin...");

        // set the part loaded during the validate.
        bean.setPart(loadedPart);
    
        logger.debug(">populatePartAndLocation(): 1...");

        // The parent type mirrors the part's key type so the inventory row is tagged with the same
        // kind of parent as its part.
        bean.setParentType(loadedPart.getKeyType());    
        
        logger.debug(">populatePartAndLocation(): 2...");
        
        // A null loadedDepartment clears any department the bean had, since the value is set
        // unconditionally.
        bean.setDepartment(loadedDepartment);
        
        logger.debug(">populatePartAndLocation(): 3...");

        // A null, zero or negative key means "no location" and clears it.
        if (storageLocationKey == null || storageLocationKey <= 0)
        {
            bean.setStorageLocation(null);
        }
        else if (bean.getStorageLocation() == null || 
                 (bean.getStorageLocation() != null && !storageLocationKey.equals(bean.getStorageLocation().getKey())))
        {
            // The location is reloaded only when none is set or its key differs from the form's.
            // An unchanged location keeps the already loaded object and saves a query.
            logger.debug(">populateModel(): getting The part's location...");

            // we are adding or the storage location was not loaded, either way lets get it.
            dao.setJbClass(Location.class);
            // The DAO's class must be switched to Location before load, because this proxy was
            // obtained without a bound type.
            bean.setStorageLocation((Location) dao.load(storageLocationKey));
        }
        
        logger.debug(">populatePartAndLocation(): end.");
    }
    
    //-----------------------------------------------------------------------------------------
    private void fillPart(HttpServletRequest request, ActionMessages errors)
    	throws Exception
    {
        String data = stripBlanks((String) getProperty("part"));
        if (isBlank(data))
        {
        	return;
        }
        
        if (data.endsWith("]"))
        {
            Inventory bean = getBean();
    		
	    	String key = data.substring(data.indexOf('[') + 1, data.length() - 1);
            logger.debug("fillPart(): part key " + key);
            try
            {
                Long number = Long.parseLong(key);
                if (bean.getPart() == null || !number.equals(bean.getPart().getKey()))
                {
                    // we are adding or the part was not loaded, either way lets get it.
                	Part part = (Part) getDAO(Part.class).load(number);
                    bean.setPart(part);	
                    bean.setParentType(part.getKeyType());
                }
            }
            catch (NumberFormatException nfe)
            {
		        logger.error("Error converting the part", nfe);
		        Utils.toActionMessages(nfe, errors, "property(part)");
		    }
		}
	} 

    //-----------------------------------------------------------------------------------------
    private void fillSupplier(HttpServletRequest request, ActionMessages errors)
    	throws Exception
    {
        // A blank supplier returns at once and keeps the bean's current supplier; it does not
        // clear it.
        String data = stripBlanks((String) getProperty("supplier"));
        if (isBlank(data))
        {
        	return;
        }
        
        // Only the lookup form "Supplier name [17]" is acted on. Free text without a closing "]"
        // is ignored.
        if (data.endsWith("]"))
        {
            Inventory bean = getBean();
    		
	    	// Takes the text between the first "[" and the final character, so "Supplier name
	    	// [17]" yields "17".
	    	String key = data.substring(data.indexOf('[') + 1, data.length() - 1);
            logger.debug("fillSupplier(): supplier key " + key);
            try
            {
                // A key that is not a number becomes a field error on the supplier instead of an
                // exception, so the save can report it.
                Long number = Long.parseLong(key);
                // The supplier is loaded only when it differs from the one already on the bean, so
                // an unchanged edit costs no query.
                if (bean.getSupplier() == null || !number.equals(bean.getSupplier().getKey()))
                {
                    // we are adding or the supplier was not loaded, either way lets get it.
                    bean.setSupplier((ServiceProvider) getDAO(ServiceProvider.class).load(number));	
                }
            }
            catch (NumberFormatException nfe)
            {
		        logger.error("Error converting the supplier", nfe);
		        Utils.toActionMessages(nfe, errors, "property(supplier)");
		    }
		}
	} 

    //-----------------------------------------------------------------------------------------
    public void populateTrxModel(Inventory bean)
        throws Exception
    {
        // The transaction is created in fillView or validateTrx. Reaching here for a new bean
        // without one means validate was skipped, and the save is stopped.
        if (!bean.isPersistent() && this.trx == null)
        {
            throw new Exception("[inSys] The inventory transaction was never instantiated.  Most likely because the validate method was not called.");
        }

        // a new inventory entry is checked into the stock.
        if (!bean.isPersistent())
        {
            // The check-in is dated with the bean's creation date and carries the bean's full qty,
            // so the stock moves by the same amount as the new lot.
            trx.setTransactionDate(bean.getCreatedDate());
            trx.setTransactionQty(bean.getQty());
            trx.setCheckedIn(true);

            try
            {
                // Serial range and duplicate-serial failures are logged and swallowed, so the
                // entry is still saved. validateTrx is meant to have rejected those cases earlier.
                trx.updateStock("SYSTEM");
            }
            catch (IsManNumberRangeException e)
            {
                logger.error("problems in the number range", e);
            }
            catch (SerialNumbersAlreadyExistException e)
            {
                logger.error("the serial numbers does not exist", e);
            }

            // The note is copied after the stock update, so it reflects the final bean note,
            // including the one set during a restock.
            trx.setNote(bean.getNote());
        }
        
        logger.debug(">populateTrxModel(): Inventory Trx bean populated");
    }

    //-----------------------------------------------------------------------------------------
    public void generateCheckoutTrx()
        throws Exception
    {
        // A new transaction replaces any earlier one, so calling this twice builds a second,
        // independent checkout.
        trx = new InventoryTrx();
    
        // Depends on loadedPart from validate; the transaction is tagged with the part's key type
        // as the inventory rows are.
        trx.setParentType(loadedPart.getKeyType());
        trx.setTransactionDate(Calendar.getInstance().getTime());

        //  a blank or zero qty defaults to one item.
        float qty = getFloatProperty("qty");
        // A blank qty reads as 0 through getFloatProperty, so both blank and an explicit 0 check
        // out one item.
        if (Float.compare(qty, 0f) == 0)
        {
            qty = 1f;
        }

        trx.setTransactionQty(qty);
        trx.setCheckedIn(false);
        trx.setPart(loadedPart);
        trx.setDepartment(loadedDepartment);
        trx.setBarcode(stripBlanks((String) getProperty("barcode")));
        trx.setRequisitionNo(stripBlanks((String) getProperty("requisitionNo")));
        
        // Without a transaction code the checkout is recorded as manual. A non-integer code throws
        // from getIntProperty.
        if (isBlank((String)getProperty("trx_code")))
        {
            trx.setTransactionCode(InventoryTrx.TRX_CODE_MANUAL);
        }
        else
        {
            trx.setTransactionCode(getIntProperty("trx_code"));
        }
        
        // Blank serial bounds become 0. For numbered parts validateCheckOut has already required
        // both bounds.
        trx.setSnEnd(getIntProperty("trx_snEnd"));
        trx.setSnBegin(getIntProperty("trx_snBegin"));
    
        // Copies the exclude-restocked checkbox onto the transaction, with an absent value
        // counting as false.
        trx.setExcludeRestockedItems(ConvertUtils.toBoolean(getProperty("excludeRestockedItems"), false));
        
        // Checked-out-by and courier arrive as "Name [key]" lookups and are stored as text through
        // stripKey.
        String data = stripBlanks((String) getProperty("checkedOutBy"));
        trx.setCheckedOutBy(ViewUtils.stripKey(data));
        
        // The property name "courrier" is the one the form submits and validateCheckOut requires.
        data = stripBlanks((String) getProperty("courrier"));
        trx.setCourrier(ViewUtils.stripKey(data));
        
        trx.setNote(stripBlanks((String) getProperty("note")));
        
        //  Remember the stock total before the check out, then update the stock.
        trx.setPriorStockTotal(trx.getPart().getStock().getTotal());
        if (trx.getPart() != null)
        {
            try
            {
                trx.updateStock("CHECK-OUT");
            }
            catch (IsManNumberRangeException e)
            {
                logger.error("problems in the number range", e);
            }
            catch (SerialNumbersAlreadyExistException e)
            {
                logger.error("the serial numbers does not exist", e);
            }
        }

        logger.debug(">generateCheckoutTrx(): end");
    }

    //-----------------------------------------------------------------------------------------
    /*  During this stage we assume the items to be checked out have been loaded into the invItems
        variable.  The items taken out are added to the inventoryList and the assets placed in
        service to the assetList, both of which are sent to the action object.
        -----------------------------------------------------------------------------------------*/
    public void populateForCheckout(List<Inventory> inventoryList, List<Asset> assetList,
                                    HttpServletRequest request)
        throws Exception
    {
        logger.debug(">populateForCheckout(): begin...");

        // Either collection being null or empty means validateCheckOut did not select anything.
        // The message key is thrown as the exception text.
        if (invItems == null || invItems.isEmpty() ||
            invItemsQantities == null || invItemsQantities.isEmpty())
        {
            logger.debug(">populateForCheckout(): error.inventory.nothingToCheckout");
            throw new Exception("error.inventory.nothingToCheckout");
        }

        float qty = 0f;
        
        // load the location of use, if one was given.
        Location loc = null;
        // The location of use is optional here, but validate requires it for amortizable parts.
        // Its value is a Location key, and a non-numeric value aborts the checkout.
        if (!isBlank((String) getProperty("locationOfUse")))
        {
            DAOProxy dao = getDAO(Location.class);

            try
            {
                loc = (Location) dao.load(Long.valueOf((String) getProperty("locationOfUse")));
            }
            catch (NumberFormatException nfe)
            {
                logger.error("populateForCheckout(): NumberFormatException", nfe);
                throw new Exception(nfe);
            }
        }
        
        for (Inventory item : invItems)
        {
            // Unboxes the quantity fifo chose for this lot. It is the same figure shown as the
            // option label by getCheckoutItems.
            qty = invItemsQantities.get(item.getKey());

            //  reduce the remaining qty and add the item to the inventoryList collection as well.
            item.takeOut(qty);
            inventoryList.add(item);

            //  If the item is an asset then we need to create an asset entry.  If any of the items
            //  have been restocked then we need to load the asset records associated with the barcode
            //  and place them back in service.
            if (loadedPart.getTypeOfGood() != null && loadedPart.getTypeOfGood().isAmortizable())
            {
                // Records the list size before this lot so that only the assets added for this lot
                // are counted against its quantity.
                int assetsBefore = assetList.size();
                // For a restocked lot, its old assets, found by the shared barcode, are put back
                // into service before any new ones are created.
                if (item.isRestocked())
                {
                    logger.debug("populateForCheckout(): loading all assets with the inventory barcode ".concat(item.getBarcode()));
                    
                    // The barcode is passed as an uppercase-string parameter of the named query.
                    Collection<Asset> assetResults = getDAO(Asset.class)
                        .getObjects("query_assets_by_barcode", item.getBarcode(), "string-uppercase");
                    
                    //-----------------------------------------------------------------------------------
                    //  Assets sharing the barcode with the inventory object go back into service, up
                    //  to the qty taken out.  We update the asset objects, then put them in the assetList.
                    //-----------------------------------------------------------------------------------
                    if (assetResults != null && !assetResults.isEmpty())
                    {
                        int cnt = 0;
                        Iterator<Asset> assetItr = assetResults.iterator(); 
                        // The fractional part of the quantity is dropped by the int cast: taking
                        // 2.5 units restores at most 2 assets.
                        while (assetItr.hasNext() && cnt < (int) qty)
                        {
                            Asset asset = assetItr.next();
                            asset.setStatus(Asset.Status.BackInService);
                            asset.insertAuditTrail(request.getRemoteUser(),
                                                   "audittrail.inventory.asset.backInService",
                                                   "Old tag:".concat(asset.getAssetTag()));
                            
                            // The restored asset takes the lot's barcode and then a new tag. The
                            // old tag is kept only in the audit-trail text recorded just above.
                            asset.setBarcode(item.getBarcode());
                            asset.assignAssetTag();
                            assetList.add(asset);
                            cnt++;
                        }
                    }
                }

                //---------------------------------------------------------------------------
                // if fewer assets were added for this item than the number of items being taken
                // out then lets create the missing Assets from the inventory item.
                //---------------------------------------------------------------------------
                if (assetList.size() - assetsBefore < qty)
                {
                    // Example: 3 units are taken and one restocked asset was restored, so cnt
                    // starts at 1 and two new assets are created. With no restocked assets, all 3
                    // are new.
                    int cnt = assetList.size() - assetsBefore;
                    while (cnt < (int) qty)
                    {
                        assetList.add(createAsset(item, loc));
                        cnt++;
                    }
                }            
            }
        }

        // Generate a CheckoutTrx from the information entered by the user and the inventory items
        // that we set during the validateCheckOut method.
        generateCheckoutTrx();
        
        logger.debug(">populateForCheckout(): end.");
    }

    /**
     * Adds to the shared asset fields the checkout-specific ones: who placed it in service (taken
     * from the checked-out-by field) and the lot's department.
     */
    private Asset createAsset(Inventory item, Location loc)
        throws Exception
    {
        // Uses loadedPart, not the lot's own part reference. The two are expected to match,
        // because fifo loads lots by loadedPart's key.
        Asset asset = createAsset(this.loadedPart, item, loc);
        
        //  populate any specific properties...
        asset.setPlacedInServiceBy(ViewUtils.stripKey((String) getProperty("checkedOutBy")));
        // The department comes from the lot, not from loadedDepartment, so each asset keeps the
        // department its stock was received under.
        asset.setDepartment(item.getDepartment());
        
        return asset;
    }
    
    //-----------------------------------------------------------------------------------------
    // Creates an Asset from an inventory entry of the given part, placed at the given location.
    //-----------------------------------------------------------------------------------------
    public static Asset createAsset(Part part, Inventory item, Location loc)
        throws Exception
    {
        // Copies the descriptive fields of the lot and the amortization settings of the part's
        // type of good, which must be non-null because it is dereferenced here.
        Asset asset = new Asset();
        asset.setPart(part);
        asset.setDescription(item.getDescription());
        asset.setColor(item.getColor());
        asset.setCost(item.getUnitCost());
        // The current value starts at the unit cost; a lot without a cost gives an asset with
        // neither cost nor value.
        asset.setCurrentValue(item.getUnitCost() == null ? null : item.getUnitCost().getReplica());
        asset.setDateInService(Calendar.getInstance().getTime());
        asset.setModelYear(item.getModelYear());
        asset.setSerialNumber(item.getSerialNumber());
        asset.setBarcode(item.getBarcode());
        // Amortization starts with all years remaining, so a five-year duration gives five years
        // remaining.
        asset.setAmortizationDuration(part.getTypeOfGood().getAmortizationDuration());
        asset.setAmortizationYearsRemaining(asset.getAmortizationDuration());
        asset.setAmortizationRule(part.getTypeOfGood().getAmortizationRule());
        asset.setAmortizationYearlyRate(part.getTypeOfGood().getAmortizationYearlyRate());
        // Flags the asset as created by the system from a checkout rather than entered by hand.
        asset.setAutoGenerated(true);
        asset.setCreatedDate(Calendar.getInstance().getTime());
        asset.setLocationOfUse(loc);
    
        return asset;
    }
    
    //-----------------------------------------------------------------------------------------
    private int getIntProperty(String propName)
        throws Exception
    {
        // A blank property returns 0 without error. A non-integer wraps the NumberFormatException
        // in an Exception that the caller must handle.
        int property=0;
        
        if (!isBlank((String) getProperty(propName)))
        {
    	    try
            {
                // No grouping commas are removed here, unlike getFloatProperty, so "1,000" fails
                // to parse.
                property = Integer.parseInt((String) getProperty(propName));
            }
            catch (NumberFormatException nfe)
            {
                throw new Exception(nfe);
            }
        }
        
        return property;
    }

    //-----------------------------------------------------------------------------------------
    private float getFloatProperty(String propName)
        throws Exception
    {
        // A blank property yields 0, which generateCheckoutTrx then turns into 1.
        float property = 0f;
        if (!isBlank((String) getProperty(propName)))
        {
            try
            {
                // Grouping commas are removed first, so "1,000.5" becomes 1000.5.
                property = Float.parseFloat(((String) getProperty(propName)).replaceAll(",", ""));
            }
            catch (NumberFormatException nfe)
            {
                throw new Exception(nfe);
            }
        }
    
        return property;
    }

    //-----------------------------------------------------------------------------------------
    public static PreferenceSet getPreferenceSet(String name, boolean searchingtitle, ResourceBundle bundle, DAOProxy dao)
    	throws IsManException
    {
    	// Finds exactly one PreferenceSet by title and throws IsManException otherwise, so callers
    	// never receive null.
    	logger.debug("getPreferenceSet(): begin...");
    	
        String title = null;
        
        // With searchingtitle set, name is a resource key whose translation is the title.
        // Otherwise name is used as the title itself.
        if (searchingtitle)
        {
            //  name is actually a key in the resource bundle, going to be a preference.title key.
        	try
            {
                ResourceBundle i18nBundle = bundle;
        		
        		if (i18nBundle == null && searchingtitle)
                {
                    // Without a supplied bundle, the static resources in the JVM default locale
                    // are used.
                    i18nBundle = ResourceBundle.getBundle("resources.StaticResources", Locale.getDefault());
                }
                
                if (searchingtitle)
                {
                    // ResourceBundle.getString throws MissingResourceException for an unknown key.
                    // The catch below turns that into the same error.resources.key error, carrying
                    // the key name.
                    title = i18nBundle.getString(name);
                }
            }
            catch (Exception e)
            {
            	logger.debug(e);
                throw new IsManException("error.resources.key", new String[] {name}, true);
            }
        }
        else
        {
            title = name;
        }
    
        // A key that maps to an empty translation is reported as a missing key too.
        if (ConvertUtils.isBlank(title))
        {
            throw new IsManException("error.resources.key", new String[] {name}, true);
        }
        
        dao.setJbClass(PreferenceSet.class);
        
        // Looks up sets whose title property equals the resolved title; the DAO class must be
        // switched first.
        Collection<?> results = dao.getObjectsWhere("title", title);
        if (results == null || results.isEmpty())
        {
            throw new IsManException("error.preferences.notFound", new String[] {title}, true);
        }
    
        // A title shared by several sets is an error rather than picking one, since the caller
        // could not tell which set holds its keys.
        if (results.size() > 1)
        {
            throw new IsManException("error.preferences.tooMany", new String[] {title}, true);
        }
        
        // Exactly one result remains at this point, so index 0 is that set.
        PreferenceSet pref = (PreferenceSet) results.toArray()[0];
    
        logger.debug("getPreferenceSet(): end.");
        
        return pref;
    }

	/**
	 * Resolves the department in order of precedence: an explicit departmentKey, then the
	 * purchaser's department, then the check-out employee's. It stops at the first source that
	 * applies, even when that source yields null.
	 */
	private void loadDepartment()
	{
    	// Cleared first, so a department from an earlier submit is never reused when no source
    	// applies now.
    	loadedDepartment = null;
    	
        // Zero or negative keys count as no department, so the employee fields are consulted
        // instead.
        if (departmentKey != null && departmentKey > 0L)
        {
            DAOProxy dao = getDAO(Department.class);
            
            logger.debug("loadDepartment(): loading Department from key=" + departmentKey);
            
            //  a department given by key takes precedence over the employees' departments.
            loadedDepartment = (Department) dao.load(departmentKey);
            
            return;
        }

        // Only a lookup value ending in "]" carries an employee key. Free text is skipped and the
        // next source is tried.
        String data = stripBlanks((String) getProperty("purchasedBy"));
        if (loadedDepartment == null && !isBlank(data) && data.endsWith("]"))
        {
        	logger.debug(">loadDepartment(): 2.1... purchasedBy=" + getProperty("purchasedBy"));
        	
    		// ViewUtils.extractKey reads the key from the bracketed part of "Name [key]".
    		Long empKey = ViewUtils.extractKey((String) getProperty("purchasedBy"));

        	logger.debug(">loadDepartment(): loading department based on purchaser's department...");

			// The left join returns null for an employee without a department, and the method then
			// returns with no department even if a check-out employee was given.
			String query = 
				  " SELECT dept FROM biz.raldanix.base.Employee as emp \n" +
				  " LEFT OUTER JOIN emp.department as dept \n" +
				  " WHERE emp.key=?";

	        loadedDepartment = (Department) getDAO(Employee.class).getSingleObject(query,
    	                                                                                   new Object[] {empKey},
    	                                                                                   new String[] {"long"});
        	logger.debug(">loadDepartment(): 2.2... Dept=" + (loadedDepartment == null ? "NULL" : loadedDepartment.toString()));

            return;
    	}
    	
        // Reached only when no departmentKey was given and purchasedBy holds no lookup key, which
        // is the usual case on the checkout page.
        data = stripBlanks((String) getProperty("checkedOutBy"));
        if (loadedDepartment == null && !isBlank(data) && data.endsWith("]"))
        {
        	logger.debug(">loadDepartment(): 2.1... checkedOutBy=" + getProperty("checkedOutBy"));
        	
    		Long empKey = ViewUtils.extractKey((String) getProperty("checkedOutBy"));

        	logger.debug(">loadDepartment(): loading department based on check out employee's department...");

			String query = 
				  " SELECT dept FROM biz.raldanix.base.Employee as emp \n" +
				  " LEFT OUTER JOIN emp.department as dept \n" +
				  " WHERE emp.key=?";

	        loadedDepartment = (Department) getDAO(Employee.class).getSingleObject(query,
    	                                                                                   new Object[] {empKey},
    	                                                                                   new String[] {"long"});
        	logger.debug(">loadDepartment(): 2.2... Dept=" + (loadedDepartment == null ? "NULL" : loadedDepartment.toString()));

            return;
    	}
    }
	
    //-----------------------------------------------------------------------------------------
    /*  formatting of the part field:  Description [key]    key is used to load the part.
        
        During a checkout or restock the part key may instead come from the barcode, which
        may be an inventory barcode or an asset tag.
        -----------------------------------------------------------------------------------------*/
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
    {
        // Returns errors to Struts; the same pass also sets loadedPart, loadedDepartment, trx and,
        // when checking out, the selected lots, all of which the later populate methods use.
        logger.debug("validate(): begin...");
        
        // Several branches below return early with this object as soon as a blocking problem is
        // found, so later checks and loads may not run.
        ActionErrors errors = new ActionErrors();

        Inventory bean = getBean();

        // form field value, and key component.
        this.loadedPart = null;
        // Holds the trimmed barcode. It is also passed on to validateCheckOut, which loads the lot
        // it names.
        String data  = null;

        // the barcode is used during checkouts and restocks.
        data = stripBlanks((String) getProperty("barcode"));

        //  Since a part does not have to be specified when checking out or restocking we will try to load
        //  based on the barcode.  If both a part entry and a barcode have been defined the barcode
        //  information overrides the part entry.
        Long checkPartKey = null;
        
        // A barcode is only considered while checking out or restocking. In plain add or edit it
        // is ignored even when filled.
        if ((checkingOut || restock) && !isBlank(data))
        {
            logger.debug("validate(): loading part from barcode=" + data);
            // what type of barcode is this?
            if (Inventory.isBarcodeValid(data))
            {
                // returns the part.key of the barcode
                checkPartKey = Inventory.getPartKeyFromBarcode(data);
            }
            else if (Asset.isAssetTagValid(data))
            {
                // An asset tag also encodes the part key, so scanning an asset's tag during a
                // restock identifies its part.
                checkPartKey = Asset.getPartKeyFromAssetTag(data);
            }
            else
            {
                // A barcode that is neither kind stops validation at once, before the part,
                // department or qty are checked.
                errors.add("property(barcode)", new ActionMessage("error.invalid"));
                return errors;
            }
        }

        // okay get key data from part field.........
        Long partKey = (checkPartKey != null) ? checkPartKey : ViewUtils.extractKey((String) getProperty("part"));
        // Order of precedence for the part key: the barcode's part, then the part field's
        // bracketed key, then the part already on the bean.
        if (bean.getPart() != null && partKey == null)
        {
            //  fall back to the part already set on the bean.
            partKey = bean.getPart().getKey();
        }

        // One DAO proxy is reused: bound to Inventory for the recent-entry query, then switched to
        // Part for the load below.
        DAOProxy dao = getDAO(Inventory.class);

        //  the "recently entered" check is skipped during a checkout and when the user resubmits the part
        //  that was just flagged (or submits no part).
        if (checkingOut || (oldPartKey != null && (partKey == null || oldPartKey.equals(partKey))))
        {
            // Clearing the key lets the next new part be checked again. A repeat submit of the
            // flagged part passes this check exactly once.
            oldPartKey = null;    
        }
        else
        {
            //------------------------------------------------------------------------------------------
            // when the user sets the part field equal to an item which already has one or more items
            // that were entered in the last 4 days we tell the user how many items are in stock.  If the
            // user was interested in entering another item all they would have to do is hit the submit
            // button again.
            //------------------------------------------------------------------------------------------
        	Calendar cal = Calendar.getInstance();
        	// The window runs four days back from now, passed through stripTime. On the 10th, for
        	// example, the cutoff falls on the 6th.
        	cal.add(Calendar.DAY_OF_YEAR, -4);
        	Date minDate = ConvertUtils.stripTime(cal.getTime());
        	
        	// The named query gets the part key as a long and the cutoff as a date, and returns a
        	// count.
        	Number count = (Number) dao.getSingleObject("query_check_if_recently_entered", 
                                                        new Object[] {partKey, minDate}, 
                                                        new String[] {"long", "date"});

            logger.debug("validate(): query_check_if_recently_entered found " + count);
            
            // A positive count stops validation with an informational message only. The user
            // confirms by submitting the same part again, which clears the flag above. Restocks go
            // through this check too.
            if (count != null && ((Double) count) > 0.0)
            {
                // remember the flagged part so that resubmitting it goes through.
                oldPartKey = partKey;
            
                // The count is passed as the message argument so the user sees how many entries
                // were recorded recently.
                errors.add("statusMessages", new ActionMessage("message.inventory.item.recently.added", count));
                
                return errors;
            }
        }

        // From here on the proxy loads Part objects.
        dao.setJbClass(Part.class);

        logger.debug("validate(): loading part from key=" + partKey);
        
        // loadedPart is what populateBaseModel and the checkout steps use, so a missing part is
        // reported below instead of being replaced by the bean's part.
        this.loadedPart  = (Part)  dao.load(partKey);

        // validate Article Key.
        if ((checkingOut || restock) && !isBlank(data) && bean.getPart() == null && loadedPart == null)
        {
            // When the part came from a scanned barcode, the error is shown on the barcode field
            // so the user knows the scan did not match a part.
            errors.add("property(barcode)", new ActionMessage("error.inventory.part.invalid"));
        }
        else if (bean.getPart() == null && loadedPart == null)
        {
            // The required error is raised only when neither the bean nor the lookup supplied a
            // part.
            errors.add("property(part)", new ActionMessage("error.required"));
        }

        // Runs whether or not the part failed, so loadedDepartment always reflects this submit.
        loadDepartment();
        
        //  validate the qty; a blank qty defaults to 1.
        float qty = validateFloat(errors, "qty", true, false, 1f);

        // we should be good on the part key -- lets do the TRX property.
        if (!checkingOut)
        {
            // Model year is optional and packages required; both must be non-negative integers.
            validateInt(errors, "modelYear", true, false);
            // A blank packages value is an error here, even though populateBaseModel would default
            // it to one package.
            validateInt(errors, "packages", true, true);

            //  validate and load the Transaction entry
            if (errors.isEmpty() && !bean.isPersistent())
            {
            	// The transaction is validated only for new entries and only if nothing failed so
            	// far, because validateTrx dereferences loadedPart.
            	validateTrx(errors, qty);
            }

            logger.debug("validate(): unitCost");
            //  the currency is required when a non zero unitCost is given
            validateCurrencyProperty(errors, "unitCostCurrencyCode", 
            						 Double.compare(validateAmount(errors, "unitCost", true), 0) != 0);

            logger.debug("validate(): dates");
            //  populate the dates -- The false indicates that if they are present that they should correctly parse
            //  but they should not be required.
            validateDate(errors, null, "expirationDate", false);
            // Dates must be "yyyy-M-d" when given; see validateDate for the accepted shapes.
            validateDate(errors, null, "receivedOn", false);

            // The key comes from the form binding or from fillView. A missing location blocks
            // adds, edits and restocks but not checkouts.
            if (this.storageLocationKey == null)
            {
                errors.add("storageLocationKey", new ActionMessage("error.required"));
            }

        }
        
        // Plain adds and edits require a supplier; restocks and checkouts do not.
        if (!checkingOut && !restock) 
        {
        	// Only presence is checked here. fillSupplier resolves the key later and adds an error
        	// if it is not a number.
        	String data2 = stripBlanks((String) getProperty("supplier"));
	    	if (isBlank(data2))
	        {
        		// this is a new inventory entry as opposed to a restocked legacy entry which
            	// may not have supplier info.
	        	errors.add("property(supplier)", new ActionMessage("error.required"));
	        }
        }

        // The checkout rules run only when nothing else failed, because they read the stock and
        // type of good of loadedPart.
        if (checkingOut && errors.isEmpty())
        {
            logger.debug("validate(): checkingOut entries");

            //  If the inventory items are associated with an Amortizable TypeOfGood then we require that the user
            //  fill in the location of use information.
            if (isBlank((String) getProperty("locationOfUse")) && loadedPart.getTypeOfGood() != null && loadedPart.getTypeOfGood().isAmortizable())
            {
                // The second constructor argument false marks the text as a literal message
                // instead of a resource key, so this French text is shown as written.
                errors.add("property(locationOfUse)", new ActionMessage("Obligatoire pour les immobilizations", false));
                return errors;
            }

            // check in the part for qty requested vs. qty available.
            if (qty > loadedPart.getStock().getTotal())
            {
                //  report the number of items available in the Inventory...
                errors.add("property(qty)", new ActionMessage("error.inventory.qty.notInStock", String.valueOf(loadedPart.getStock().getTotal())));
                // Compares the requested qty with the part's stock total. For example, asking for
                // 5 when 3 are in stock fails and reports the available 3.
                return errors;
            }

            // returns errors... populates the instance variables properly.
            return validateCheckOut(mapping, request, qty, errors, data);
        }

        // Reached by every mode except a checkout that passed the pre-checks, which returns from
        // validateCheckOut instead.
        logger.debug("validate(): end.");

        return errors;
    }
    
    //-----------------------------------------------------------------------------------------
    protected Date validateDate(ActionMessages errors, String value, String propName, boolean required)
    {
        // When a value is passed in, propName is used as the error key unchanged. When it is read
        // from the form, the key becomes "property(name)".
        String propertyName = propName;
        // A null value tells the method to read the form property itself.
        if (value == null)
        {
            propertyName = "property(" + propName + ')';
            value = stripBlanks((String) getProperty(propName));
        }
        
        Date date = null;
        // A blank date is an error only when required; otherwise null is returned silently.
        if (isBlank(value))
        {
            if (required)
            {
                errors.add(propertyName, new ActionMessage("error.required"));
            }
        }
        else if (!value.matches("^[0-9]{4}\\-[0-9]{1,2}\\-[0-9]{1,2}$"))
        {
            // The pattern needs a four-digit year and one- or two-digit month and day separated by
            // hyphens, so both "yyyy-M-d" and "yyyy-MM-dd" shapes pass.
            errors.add(propertyName, new ActionMessage("error.date.format"));
        }
        else
        {
        	// A value can match the pattern and still fail conversion (such as month 13), which
        	// ConvertUtils.toDate reports as null and which gives the same format error.
        	date = ConvertUtils.toDate(value);
        	if (date == null) 
        	{
                errors.add(propertyName, new ActionMessage("error.date.format"));
        	}
        }
        
        return date;
    }
    
    //-----------------------------------------------------------------------------------------
    protected Currency validateCurrencyProperty(ActionMessages errors, 
					        					String propName, 
					        					boolean required)
    {
        // Returns the Currency for the code, or null when blank or invalid. Errors go on the
        // "property(name)" key.
        String value = stripBlanks((String) getProperty(propName));

        Currency curr = null;
        // validate passes required as true only for a non-zero unit cost, so a blank currency with
        // a zero or blank cost is accepted.
        if (required && isBlank(value))
        {
            errors.add("property(" + propName + ')', new ActionMessage("error.required"));
        }
		else if (!isBlank(value))
		{
		    try
		    {
		        // Currency.getInstance takes ISO 4217 codes and throws IllegalArgumentException
		        // for an unknown one, which becomes a field error. For example, "USD" is accepted
		        // and "usd" is not.
		        curr = Currency.getInstance(value);
		    }
		    catch (Exception e)
		    {
		        logger.debug("Invalid currency at: " + propName, e);
		        errors.add("property(" + propName + ')', new ActionMessage("error.currency.invalid"));
		    }
		}

        return curr;
    }


    //-----------------------------------------------------------------------------------------
    private double validateAmount(ActionMessages errors, 
    							  String propName, 
    							  boolean required)
    {
        // Returns 0 for a blank or invalid amount, and validate uses that 0 to decide that no
        // currency is required.
        double amount=0;
        String propertyName;
        
        String value = stripBlanks((String) getProperty(propName));
        propertyName = "property(" + propName + ')';
        // A blank amount is reported as required when required is set. validate passes true, so
        // the unit cost is mandatory outside checkouts.
        if (isBlank(value))
        {
            if (required)
            {
                errors.add(propertyName, new ActionMessage("error.required"));
            }
        }
        else if (!value.matches("^(?!\\u00a2)(?:\\p{Sc}?|[A-Z]{3})(?!0,?\\d)(\\d{1,3}(\\,\\d{3})*|(\\d+))(\\.\\d+)?$"))
        {
            // The pattern allows an optional currency symbol (except the cent sign) or three
            // capital letters in front, rejects a leading zero followed by more digits ("012"),
            // and allows comma groups of three ("1,234") or plain digits, with optional decimals.
            errors.add(propertyName, new ActionMessage("error.amount.invalid"));
        }
        else
        {
            try
            {
                // Commas are dropped before parsing, so "1,234.50" becomes 1234.5.
                amount = Double.parseDouble(value.replaceAll(",", ""));
            }
            catch (NumberFormatException nfe)
            {
                logger.debug("NumberFormatException on property: " + propName, nfe);
                errors.add(propertyName, new ActionMessage("error.amount.invalid"));
            }
        }
        
        return amount;
    }

    //-----------------------------------------------------------------------------------------
    private int validateInt(ActionMessages errors, 
    						String propName, 
    						boolean reqPositive, 
    						boolean required)
    {
        // Returns 0 for blank or unparsable input. A negative value is still returned, with an
        // error only when reqPositive is set.
        int qty=0;
        String propertyName;

        String value = stripBlanks((String) getProperty(propName));
        propertyName = "property(".concat(propName).concat(")");
        // A blank, optional value is not an error and yields 0.
        if (isBlank(value) && required)
        {
            errors.add(propertyName, new ActionMessage("error.required"));
        }
        else if (!isBlank(value))
        {
            try
            {
                // Grouping commas are removed, so "1,200" is 1200; a value like "2.5" fails as an
                // integer format error.
                qty = Integer.parseInt(value.replaceAll(",", ""));
                // Zero passes this check, so "non-negative" rather than "positive" is what
                // reqPositive enforces.
                if (qty < 0)
                {
                    if (reqPositive)
                    {
                        errors.add(propertyName, new ActionMessage("error.number.negative"));
                    }
                }
            }
            catch (NumberFormatException nfe)
            {
                logger.debug("validateInt(): Format error in property=" + propName, nfe);
                errors.add(propertyName, new ActionMessage("error.number.integerFormat"));
            }
        }

        return qty;
    }

    //-----------------------------------------------------------------------------------------
    private float validateFloat(ActionMessages errors, 
				    			String propName, 
				    			boolean reqPositive, 
				    			boolean required, 
				    			float defaultValue)
    {
        // The default is returned for a blank value and also when parsing fails, because
        // parseFloat throws before the assignment.
        float qty = defaultValue;
        String propertyName;

        String value = stripBlanks((String) getProperty(propName));
        propertyName = "property(".concat(propName).concat(")");
        // validate passes required as false for qty, so the blank branch below is the one used.
        if (isBlank(value) && required)
        {
            errors.add(propertyName, new ActionMessage("error.required"));
        }
        else if (isBlank(value))
        {
            //  we should always set the default because if there is no value then the bean's qty will be set to that value.
            setProperty(propName, String.valueOf(defaultValue));
        }
        else if (!isBlank(value))
        {
            try
            {
                // "1,500.5" parses to 1500.5; a negative value is returned as is, with an error
                // when reqPositive is set.
                qty = Float.parseFloat(value.replaceAll(",", ""));
                if (qty < 0.0f)
                {
                    if (reqPositive)
                    {
                        errors.add(propertyName, new ActionMessage("error.number.negative"));
                    }
                }
            }
            catch (NumberFormatException nfe)
            {
                logger.debug("validateFloat(): Format error in property=" + propName, nfe);
                // A format error leaves the form text unchanged, so the user sees what they typed
                // next to the message.
                errors.add(propertyName, new ActionMessage("error.number.format"));
            }
        }

        return qty;
    }

    //-----------------------------------------------------------------------------------------
    private Long validateLong(ActionMessages errors, 
    							String propName, 
    							boolean reqPositive, 
    							boolean required)
    {
        Long qty = null;
        String propertyName;

        String value = stripBlanks((String) getProperty(propName));
        propertyName = "property(".concat(propName).concat(")");
        if (isBlank(value) && required)
        {
            errors.add(propertyName, new ActionMessage("error.required"));
        }
        else if (!isBlank(value))
        {
            try
            {
                qty = Long.valueOf(value.replaceAll(",", ""));
                if (qty != null && qty < 0L)
                {
                    if (reqPositive)
                    {
                        errors.add(propertyName, new ActionMessage("error.number.negative"));
                    }
                }
            }
            catch (NumberFormatException nfe)
            {
                logger.debug("validateLong(): Format error in property=" + propName, nfe);
                errors.add(propertyName, new ActionMessage("error.number.integerFormat"));
            }
        }

        return qty;
    }

    //-----------------------------------------------------------------------------------------
    /*   Creates the inventory transaction for a new entry and validates its code, its serial
    	number range (for numbered parts) or its qty.
        -----------------------------------------------------------------------------------------*/
    public void validateTrx(ActionMessages errors, float qty)
    {
    	// Builds the check-in transaction for a new entry from loadedPart and the form's code and
    	// serial fields. Errors are added to the caller's collection.
    	logger.debug("validateTrx(): begin...");
        // Replaces the transaction fillView prepared, so populateTrxModel always uses one built
        // during this validate.
        this.trx = new InventoryTrx();

        //  populate the transaction code (required).
        trx.setTransactionCode(validateInt(errors, "trx_code", true, true));
        // The part-based checks run only if the code parsed, but errors already present from
        // validate also stop them. validate calls this only with no earlier errors, though.
        if (errors.isEmpty())
        {
            // we should be good on the part key -- lets do the TRX property.
            trx.setPart(loadedPart);
            trx.setParentType(loadedPart.getKeyType());
            
            if (!checkingOut)
            {
                trx.setCheckedIn(true);
            }

            logger.debug("validateTrx(): checking for valid sn range");
            // Numbered parts need a serial range instead of a plain quantity check.
            if (trx.getPart().isNumbered())
            {
                // Both bounds are required, non-negative integers; snEnd is read first so its
                // error is listed first.
                trx.setSnEnd(validateInt(errors, "trx_snEnd", true, true));
                trx.setSnBegin(validateInt(errors, "trx_snBegin", true, true));
                    
                // isValidRange on the transaction decides whether begin and end form an acceptable
                // range; otherwise the range is echoed back in the error, such as "range [10, 5]".
                if (errors.isEmpty() && !trx.isValidRange())
                {
                    errors.add("property(trx_snEnd)", new ActionMessage(ErrorTokens.NUMBER_RANGE, "range [" + trx.getSnBegin() + ", " + trx.getSnEnd() + ']'));
                }
                else if (errors.isEmpty())
                {
                    //  if we are checking in an entry then lets check against all of the entries in that part's inventory.
                    if (trx.isCheckedIn() &&
                        SNStockWorker.exists(trx.getRange(), (Set) trx.getPart().getStockedSerialNos()))
                    {
                        logger.debug("validateTrx(): DUPLICATE_SERIAL_NUMBER");
                        errors.add("property(trx_snEnd)", new ActionMessage(ErrorTokens.DUPLICATE_SERIAL_NUMBER));
                    }
                    else if (!trx.isCheckedIn() &&
                             !SNStockWorker.exists(trx.getRange(), (Set) trx.getPart().getStockedSerialNos()))
                    {
                        logger.debug("validateTrx(): SERIAL_NUMBER_NOT_AVAILABLE");
                        errors.add("property(trx_snEnd)", new ActionMessage(ErrorTokens.SERIAL_NUMBER_NOT_AVAILABLE));
                    }
                }
            }
            else if (qty <= 0.0f)
            {
                // For parts without serial numbers, a zero or negative qty is rejected. A blank
                // qty has already become 1 through validateFloat.
                errors.add("property(qty)", new ActionMessage("error.inventory.trxqty"));
            }
        }

        logger.debug("validateTrx(): end.");
    }
    
    //-----------------------------------------------------------------------------------------
    /*  The main thing that we need to do during this process is to identify the proper
        inventory items to be taken out based on the barcode, qty, serial number and color.
    
        If the barcode is specified and it exists in the inventory then it takes preference over
        the serial number and the qty -  though the serial number should match otherwise the user
        gets erred out.
        -----------------------------------------------------------------------------------------*/
    public ActionErrors validateCheckOut(ActionMapping mapping, HttpServletRequest request, float qty, ActionErrors errors, String barcode)
    {
        // Called from validate only after the part, amortization and stock pre-checks passed. It
        // returns the same errors object after filling invItems and invItemsQantities through
        // fifo.
        logger.debug("validateCheckOut(): begin");

        //------------------------------------------------------------------------
        //  validate the serial number range if the part requires SN tracking
        //------------------------------------------------------------------------
        if (loadedPart.isNumbered())
        {
            // Blank bounds add required errors and yield 0, so the range test below then runs on
            // zeros.
            int snEnd   = validateInt(errors, "trx_snEnd", true, true);
            int snBegin = validateInt(errors, "trx_snBegin", true, true);
            int range[] = new int[]{snBegin, snEnd};

            // A reversed range is reported without checking stock. Otherwise every serial in
            // [begin, end] must be in the part's stocked serial set.
            if (snBegin > snEnd)
            {
                errors.add("property(trx_snEnd)", new ActionMessage(ErrorTokens.NUMBER_RANGE, "range [" + snBegin + ", " + snEnd + ']'));
            }
            else if (!SNStockWorker.exists(range, (Set) loadedPart.getStockedSerialNos()))
            {
                logger.debug("validateCheckOut(): SERIAL_NUMBER_NOT_AVAILABLE");
                errors.add("property(trx_snEnd)", new ActionMessage(ErrorTokens.SERIAL_NUMBER_NOT_AVAILABLE));
            }
        }
        
        //------------------------------------------------------------------------
        //  validate a few other minor fields before the major algorithm
        //------------------------------------------------------------------------
        if (loadedPart.getTypeOfGood() != null && loadedPart.getTypeOfGood().isAmortizable())
        {
            if (isBlank((String) getProperty("locationOfUse")))
            {
                errors.add("property(locationOfUse)", new ActionMessage("error.required"));
            }
    
            if (isBlank((String) getProperty("checkedOutBy")))
            {
                errors.add("property(checkedOutBy)", new ActionMessage("error.required"));
            }
        }

        // The courier is required for every checkout, not only for amortizable goods.
        if (isBlank((String) getProperty("courrier")))
        {
            errors.add("property(courrier)", new ActionMessage("error.required"));
        }
    
        // Cleared so lots from a previous submit of this session-held form never leak into this
        // checkout.
        invItems = null;
        Inventory item = null;

        //---------------------------------------------------------------------------------------
        //  If a barcode has been specified then we load its inventory entry, and ensure that a
        //  serial number entered by the user matches it.
        //---------------------------------------------------------------------------------------
        if (errors.isEmpty() && !isBlank(barcode))
        {
            DAOProxy dao = getDAO();
            dao.setJbClass(Inventory.class);
            
            // The barcode encodes the lot's own key as well as the part's, so the exact inventory
            // row can be loaded.
            Long key = Inventory.getLotKeyFromBarcode(barcode);
            item = (Inventory) dao.load(key);
            // A barcode that decodes to a key with no row means the lot is gone or was never
            // stocked.
            if (item == null)
            {
                errors.add("property(barcode)", new ActionMessage("error.inventory.entry.notInStock"));
            }
            else if (!isBlank((String) getProperty("serialNumber")) && 
                     !getProperty("serialNumber").equals(item.getSerialNumber()))
            {
                // The serial check is an exact, case-sensitive equals against the lot's serial
                // number; a blank serial field skips it.
                errors.add("property(serialNumber)", new ActionMessage("error.inventory.noMatch.serialBarcode"));
            }
            else if (item.isRestocked() && ConvertUtils.toBoolean(getProperty("excludeRestockedItems"), false))
            {
                // With the exclude checkbox on, a scanned restocked lot is refused rather than
                // silently replaced by another lot.
                errors.add("property(barcode)", new ActionMessage("error.inventory.item.restocked"));
            }
            else
            {
                // pre-check checks out...
                invItems = new ArrayList<Inventory>();
                // The scanned lot is the only candidate so far. fifo keeps it alone when it holds
                // enough, or puts it first among other lots when it does not.
                invItems.add(item);
            }
        }
    
        // fifo runs only when all checks passed, so invItems stays null after any earlier error.
        if (errors.isEmpty())
        {
            // decides how to populate the inventory items that will be checked out.
            fifo(qty, item, errors);
        }
    
        // An empty selection is reported as a general status message even if a field error already
        // explains it.
        if (invItems == null || invItems.isEmpty())
        {
            errors.add("statusMessages", new ActionMessage("error.inventory.nothingToCheckout"));
        }

        logger.debug("validateCheckOut(): end");
        return errors;
    }

    //-----------------------------------------------------------------------------------------
    private ActionMessages loadInventoryItems()
    {
        // Loads every available lot of loadedPart into invItems, or returns errors and leaves
        // invItems untouched when there are none.
        logger.debug("loadInventoryItems(): loading items");
        ActionMessages errors = null;

        DAOProxy dao = getDAO();
        dao.setJbClass(Inventory.class);
    
        String queryName = "query_inventory";
        // The checkbox picks between two named queries; both take the part key as a long.
        if (ConvertUtils.toBoolean(getProperty("excludeRestockedItems"), false))
        {
            queryName = "query_inventory_exclude_restocked";
        }
        Collection collection = dao.getObjects(queryName, 
                                                			  new Object[] {loadedPart.getKey()}, 
                                                			  new String[] {"long"});

        // Empty results return a new messages object, which fifo merges into its errors and then
        // stops.
        if (collection == null || collection.isEmpty())
        {
            errors = new ActionMessages();
            errors.add("property(part)", new ActionMessage("error.inventory.nothingToCheckout"));
        }
        else
        {
            // Copied into an ArrayList so fifo can sort it and insert at index 0.
            invItems = new ArrayList<Inventory>(collection);
        }
        return errors;
    }

    //-----------------------------------------------------------------------------------------
    private ActionMessages loadInventoryItemsWithColor()
    {
        // Same as loadInventoryItems, but restricted to the trimmed color, passed as an
        // uppercase-string parameter.
        logger.debug("loadInventoryItemsWithColor(): loading items");
        ActionMessages errors = null;
        DAOProxy dao = getDAO();
        dao.setJbClass(Inventory.class);
    
        String queryName = "query_inventory_with_color";
        if (ConvertUtils.toBoolean(getProperty("excludeRestockedItems"), false))
        {
            queryName = "query_inventory_with_color_exclude_restocked";
        }

        // The color is matched by the query, while pickOutInventoryItemsWithColor matches in
        // memory without regard to case.
        Collection collection = dao.getObjects(queryName, 
            			                          new Object[] {loadedPart.getKey(), stripBlanks((String) getProperty("color"))},
            			                          new String[] {"long", "string-uppercase"});

        // No lot in that color is reported on the color field rather than on the part.
        if (collection == null || collection.isEmpty())
        {
            errors = new ActionMessages();
            errors.add("property(color)", new ActionMessage("error.inventory.color.notInStock"));
        }
        else
        {
            invItems = new ArrayList<Inventory>(collection);
        }

        return errors;
    }

    //-----------------------------------------------------------------------------------------
    private ActionMessages loadInventoryItemsWithSerialNumber()
    {
        // Loads the lots of loadedPart that carry the given serial number. It takes precedence
        // over the color filter in fifo.
        logger.debug("loadInventoryItemsWithSerialNumber(): loading items");
        ActionMessages errors = null;
        DAOProxy dao = getDAO();
        dao.setJbClass(Inventory.class);
    
        String queryName = "query_inventory_with_sn";
        if (ConvertUtils.toBoolean(getProperty("excludeRestockedItems"), false))
        {
            queryName = "query_inventory_with_sn_exclude_restocked";
        }
        
        // The serial number is trimmed and passed as an uppercase-string parameter.
        Collection collection = dao.getObjects(queryName,
					                              new Object[] {loadedPart.getKey(), stripBlanks((String) getProperty("serialNumber"))},
					                              new String[] {"long", "string-uppercase"});
    
        // No lot with that serial number is reported as an unavailable serial number.
        if (collection == null || collection.isEmpty())
        {
            errors = new ActionMessages();
            errors.add("property(serialNumber)", new ActionMessage(ErrorTokens.SERIAL_NUMBER_NOT_AVAILABLE));
        }
        else
        {
            invItems = new ArrayList<Inventory>(collection);
        }
    
        return errors;
    }

    //-----------------------------------------------------------------------------------------
    private ActionMessages pickOutInventoryItemsWithColor()
    {
        // Narrows the already loaded invItems to lots whose color equals the form's color,
        // ignoring case.
        logger.debug("pickOutInventoryItemsWithColor(): getting items with specific color from collection");
        ActionMessages errors = null;
        List<Inventory> newItems = new ArrayList<Inventory>();
    
        for (Inventory item : invItems)
        {
            // The form property is the receiver of equalsIgnoreCase, so a lot with a null color
            // simply does not match.
            if (((String) getProperty("color")).equalsIgnoreCase(item.getColor()))
            {
                newItems.add(item);
            }
        }
        
        if (newItems.isEmpty())
        {
            errors = new ActionMessages();
            errors.add("property(color)", new ActionMessage("error.inventory.color.notInStock"));
        }
        
        // invItems is replaced even when empty, and the error returned makes fifo stop before the
        // empty list is used.
        invItems = newItems;
        
        return errors;
    }
    
    //-----------------------------------------------------------------------------------------
    /*  Picks the inventory items to take out, oldest first, until the qty is reached, and
        records the qty taken from each item.  When no barcode item was given, or it does not
        hold enough, the items are loaded based on the serial number, the color or the part.
        -----------------------------------------------------------------------------------------*/
    private void fifo(float qty, Inventory item, ActionMessages errors)
    {
        // When the scanned lot alone covers the qty, it is the only lot used. Otherwise lots are
        // reloaded by serial number, color or part and taken oldest first.
        logger.debug("fifo(): begin");

        // Set when lots were reloaded, meaning the scanned lot, if any, must be placed in front of
        // them.
        boolean addItem = false;
    
        //-----------------------------------------------------------------------------------
        //   if we don't have an item there must not have been a barcode property specified. 
        //   Instead of throwing an error we will set some filters based on the user input
        //   in regard to the serial number and/or the color.
        //-----------------------------------------------------------------------------------
        if (item == null || qty > item.getRemainingQty())
        {
            // Discards the single scanned lot; it is added back in front later through addItem.
            invItems = null;
            // The serial filter runs first. If it finds nothing the method returns with its error,
            // so the color load below then happens only when no serial was given.
            if (!isBlank((String) getProperty("serialNumber")))
            {
                ActionMessages newErrors = loadInventoryItemsWithSerialNumber();
                if (newErrors != null && !newErrors.isEmpty())
                {
                    errors.add(newErrors);
                    return;
                }
            }
            
            // If no serial filter loaded anything, the color decides what to load from the
            // database.
            if (!isBlank((String) getProperty("color")) && (invItems == null || invItems.isEmpty()))
            {
                ActionMessages newErrors = loadInventoryItemsWithColor();
                if (newErrors != null && !newErrors.isEmpty())
                {
                    errors.add(newErrors);
                    return;
                }
            }
            else if (!isBlank((String) getProperty("color")) && invItems != null && !invItems.isEmpty())
            {
                // With lots already loaded by serial number, the color narrows them in memory.
                ActionMessages newErrors = pickOutInventoryItemsWithColor();
                if (newErrors != null && !newErrors.isEmpty())
                {
                    errors.add(newErrors);
                    return;
                }
            }

            // load all available inventory objects (for this part)
            if (invItems == null || invItems.isEmpty())
            {
                ActionMessages newErrors = loadInventoryItems();
                if (newErrors != null && !newErrors.isEmpty())
                {
                    errors.add(newErrors);
                    return;
                }
            }
            
            // Guards the case where a load succeeded but produced no lots; the message shows the
            // part's stock total.
            if (invItems == null || invItems.isEmpty())
            {
                errors.add("property(qty)", new ActionMessage("error.inventory.qty.notInStock", String.valueOf(loadedPart.getStock().getTotal())));
            }
            else
            {            
                //  the barcode item, if any, goes in front of the loaded items.
                addItem = true;
            }
        }
 
        // Lots are allocated only when no errors exist. The errors object also holds validate's
        // earlier messages, but validateCheckOut only calls here when it was empty.
        if (errors.isEmpty() && invItems != null && !invItems.isEmpty())
        {
            // CreatedDateComparator orders by creation date, giving the oldest-first order that
            // the allocation loop relies on.
            Collections.sort((List) invItems, new CreatedDateComparator());
            
            float sum = 0f;
    
            // A fresh map for each allocation, so quantities from an earlier submit never remain.
            invItemsQantities = new HashMap<Long, Float>();
            List<Inventory> newItems = new ArrayList<Inventory>();
    
            // Removes any copy of the scanned lot from the loaded list and puts it at the front,
            // so it is used first and counted once.
            if (addItem && item != null)
            {
                // Compares by key because the loaded lot and the scanned lot may be different
                // object instances of the same row.
                for (Iterator<Inventory> itr = invItems.iterator(); itr.hasNext();)
                {
                    if (item.getKey().equals(itr.next().getKey()))
                    {
                        itr.remove();
                    }
                }
                //  As long as the collection is ordered properly we can add the inventory item in FIFO order.
                ((List<Inventory>) invItems).add(0, item);
            }

            //  take items until the qty is reached; the last item may only be partially taken out.
            Iterator<Inventory> invItr = invItems.iterator();
            // The loop stops as soon as the running sum reaches the qty, so later lots are not
            // selected.
            while (invItr.hasNext() && sum < qty)
            {
                item = invItr.next();
                newItems.add(item);

                // Example: qty 5 with lots holding 3 and 4. The first lot is taken whole (3, sum
                // 3). The second has 4 > 2 left to take, so 2 is recorded; sum becomes 7 and the
                // loop ends. The map is {first: 3, second: 2}.
                if (item.getRemainingQty() <= qty - sum)
                {
                    invItemsQantities.put(item.getKey(), item.getRemainingQty());
                }
                else
                {
                    invItemsQantities.put(item.getKey(), qty - sum);
                }

                // The full remaining qty is added, not the recorded part, so the sum can exceed
                // qty on the last lot and end the loop.
                sum += item.getRemainingQty();
            }
    
            // A shortfall means the lots' remaining quantities do not cover what the part's stock
            // total promised; both messages are added.
            if (sum < qty)
            {
                logger.error("THIS SHOULD NOT HAPPEN, This would occur if the inventory.remainingQty fields do not add up to the part.stock.total");
                errors.add("property(qty)", new ActionMessage("error.inventory.qty.notInStock", String.valueOf(loadedPart.getStock().getTotal())));
                errors.add("property(qty)", new ActionMessage("error.inventory.qty.notInStock.misalignment", String.valueOf(loadedPart.getStock().getTotal()), String.valueOf(qty)));
            }
            
            logger.debug(MessageFormat.format("fifo(): 2.5  invItems Size={0}   newItems Size={1}", invItems.size(), newItems.size()));
            // invItems now holds only the lots that received a quantity, matching the keys of
            // invItemsQantities.
            invItems = newItems;
            
        }
        
        logger.debug("fifo(): end");
    }

    //-----------------------------------------------------------------------------------------
    /*   Validates the barcode printer IP address and the number of labels to print, which
        must be at least one.
        -----------------------------------------------------------------------------------------*/
    public ActionMessages validatePrintBarcodeInfo(ActionMapping mapping, HttpServletRequest request)
    {
        // Validates the print request fields bound to this form. As a side effect it sets
        // numberOfBarcodeLabels from the text.
        logger.debug("validatePrintBarcodeInfo(): begin...");
        
        ActionMessages errors = new ActionMessages();
    
        // isBlank also covers a null printer address, which is what an unbound field holds.
        if (isBlank(this.barcodePrinterIP))
        {
            errors.add("barcodePrinterIP", new ActionMessage("error.required"));
        }
    
        if (isBlank(this.numberOfBarcodeLabelsStr))
        {
            errors.add("numberOfBarcodeLabelsStr", new ActionMessage("error.required"));
        }
        else if (!isBlank(this.numberOfBarcodeLabelsStr))
        {
            try
            {
                // A value like "3" sets the label count to 3; "abc" adds an integer-format error
                // and leaves the previous count.
                this.numberOfBarcodeLabels = Integer.parseInt(this.numberOfBarcodeLabelsStr);
                // Zero and negative counts are both rejected with the negative-number message, so
                // at least one label is required.
                if (this.numberOfBarcodeLabels < 1)
                {
                    errors.add("numberOfBarcodeLabelsStr", new ActionMessage("error.number.negative"));
                }
            }
            catch (NumberFormatException nfe)
            {
                logger.debug("validatePrintBarcodeInfo(): Format error in property=" + this.numberOfBarcodeLabelsStr, nfe);
                errors.add("numberOfBarcodeLabelsStr", new ActionMessage("error.number.integerFormat"));
            }
        }

        return errors;
    }

    //-----------------------------------------------------------------------------------------
    public static ActionForward searchByArticleKey(HttpServletRequest request, ActionMapping mapping) 
    	throws IsManException
    {
    	// A new, empty instance is used only to read the security key and to carry the results. It
    	// does not touch the user's current form.
    	InvVBInventory vbean = new InvVBInventory();
    	
        // If the user does not have read or omni role then tell them no...
        if (!request.isUserInRole("omni") && !request.isUserInRole(vbean.getSecurityProperty("read")))
        {
            return mapping.findForward("access_denied");
        }

		Long partKey;
		
		try
        {
		    // A missing or non-numeric partKey parameter is logged and the search still runs with
		    // a null key.
		    partKey = Long.valueOf(request.getParameter("partKey"));
        }
        catch (NumberFormatException nfe)
        {
            logger.error("searchByArticleKey(): Exception encountered", nfe);
            partKey = null;
        }

		// The DAO is not bound to a class here; the named query determines what is returned.
		DAOProxy dao = vbean.getDAO();

		// Named parameter form: the name "partKey" is bound to the value with type long.
		Collection<Inventory> results = dao.getObjects("inventory_by_article_key_quick_search",
                												new String[] {"partKey"},
                												new Object[] {partKey},
                												new String[] {"long"});

		// QuickSearchAction.putResult stores the results for the browse page under the
		// "inventoryForm" name.
		QuickSearchAction.putResult(vbean, "inventoryForm", results, dao, request);
		
		// Forwards by definition name directly rather than through the mapping, unlike the
		// access-denied path.
		return new ActionForward("def.inventory.browse");
    }

    //-----------------------------------------------------------------------------------------
    /*   Searches based on the last word in the string (after the last space, or else the last
        colon) and surrounds it with %.  For example, "ZOOM ENHANCEMENT LENS" results in a
        search on:  %LENS%
        -----------------------------------------------------------------------------------------*/
    public static ActionForward searchByArticle(String text, HttpServletRequest request, ActionMapping mapping)
    	throws IsManException
    {
    	// Requires the same read access as the other quick searches.
    	InvVBInventory vbean = new InvVBInventory();

        // If the user does not have read or omni role then tell them no...
        if (!request.isUserInRole("omni") && !request.isUserInRole(vbean.getSecurityProperty("read")))
        {
            return mapping.findForward("access_denied");
        }

        // Without a space the last colon is used. With neither, lastIndex is -1 and the whole text
        // is searched, so "LENS" also gives %LENS%.
        int lastIndex = text.lastIndexOf(' ');
        if (lastIndex < 0)
        {
            lastIndex = text.lastIndexOf(':');
        }
        
        logger.debug("The relevant portion of the text:" + text.substring(lastIndex + 1));

        // The wildcards make this a contains-match on the last word, for example "GROUP:FILTER"
        // becomes %FILTER%.
        text = "%".concat(text.substring(lastIndex + 1)).concat("%");

		DAOProxy dao = vbean.getDAO();

		// The parameter name "param" and the string type must match the named query's declaration.
		Collection<Inventory> results = dao.getObjects("inventory_by_article_quick_search",
        												new String[] {"param"},
        												new Object[] {text},
        												new String[] {"string"});

		QuickSearchAction.putResult(vbean, "inventoryForm", results, dao, request);
		
		return new ActionForward("def.inventory.browse");
    }

    //-----------------------------------------------------------------------------------------
    public static ActionForward searchByGroup(String text, HttpServletRequest request, ActionMapping mapping)
    {
    	// Same last-word extraction as searchByArticle, but run against the article-group query.
    	InvVBInventory vbean = new InvVBInventory();

        // If the user does not have read or omni role then tell them no...
        if (!request.isUserInRole("omni") && !request.isUserInRole(vbean.getSecurityProperty("read")))
        {
            return mapping.findForward("access_denied");
        }

        // Without a space or colon the whole text is used, as in searchByArticle.
        int lastIndex = text.lastIndexOf(' ');
        if (lastIndex < 0)
        {
            lastIndex = text.lastIndexOf(':');
        }
        
        logger.debug("The relevant portion of the text:" + text.substring(lastIndex + 1));

        text = "%".concat(text.substring(lastIndex + 1)).concat("%");

		DAOProxy dao = vbean.getDAO();

		// Results go through QuickSearchAction.putResult like the other quick searches.
		Collection<Inventory> results = dao.getObjects("inventory_by_article_group_quick_search",
        												new String[] {"param"},
        												new Object[] {text},
        												new String[] {"string"});

		QuickSearchAction.putResult(vbean, "inventoryForm", results, dao, request);

		return new ActionForward("def.inventory.browse");
    }

    //-----------------------------------------------------------------------------------------
    public static ActionForward invCostDeviation(HttpServletRequest request, ActionMapping mapping)
    {
    	// Lists inventory flagged by the cost-deviation query in a dedicated browse view.
    	InvVBInventory vbean = new InvVBInventory();

        // If the user does not have read or omni role then tell them no...
        if (!request.isUserInRole("omni") && !request.isUserInRole(vbean.getSecurityProperty("read")))
        {
            return mapping.findForward("access_denied");
        }

	    DAOProxy dao = vbean.getDAO();

	    // The named query takes no parameters.
	    Collection<?> results = dao.getObjects("query_inventory_cost_deviation");

	    if (logger.isDebugEnabled())
		{
			logger.debug("putResult(): found " + (results == null ? "NONE" : String.valueOf(results.size()))
                                      + " [" + "inventoryForm" + ']');
		}

		// A null result becomes an empty list, so the page always has a collection to iterate.
		vbean.setCollection((results == null) ? new ArrayList() : (Collection) results);

		// Stored in the session directly rather than through QuickSearchAction.putResult, under
		// the same "inventoryForm" name the browse pages read.
		request.getSession().setAttribute("inventoryForm", vbean);

		// A separate view definition from the other searches' browse page.
		return new ActionForward("def.inventory.browse.deviation");
	}

    //-----------------------------------------------------------------------------------------
    public static ActionForward invLoadAll(HttpServletRequest request, ActionMapping mapping)
    {
    	// Shows all active inventory through the same query the constructor sets as the browse
    	// query.
    	InvVBInventory vbean = new InvVBInventory();

        // If the user does not have read or omni role then tell them no...
        if (!request.isUserInRole("omni") && !request.isUserInRole(vbean.getSecurityProperty("read")))
        {
            return mapping.findForward("access_denied");
        }

	    DAOProxy dao = vbean.getDAO();
		// The query result is passed straight to putResult, so how a null result is handled
		// depends on that method.
		QuickSearchAction.putResult(vbean, "inventoryForm", dao.getObjects("query_all_active_inventory"), dao, request);
		
		return new ActionForward("def.inventory.browse");
	}

}
