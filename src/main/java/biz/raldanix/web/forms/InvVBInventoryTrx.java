/*
 * Backs the inventory transaction form and its browse screens. It supplies the security keys, plus
 * the HQL select, joins and ordering used by search, the searchable fields with their type hints,
 * and dropdown lists of stocked parts, departments and transaction codes. populateModel copies the
 * requisition number and note into the InventoryTrx bean; for a transaction not yet persistent it
 * also sets the transaction date and updates stock. The static invTrxLoad methods serve quick
 * search: each checks the caller's role, runs a query capped at maxResults rows, stores the result
 * under inventoryTrxForm and forwards to the browse view.
 */
package biz.raldanix.web.forms;

import biz.raldanix.base.Department;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.dao.hibernate.HqlJoin;
import biz.raldanix.exceptions.IsManNumberRangeException;
import biz.raldanix.inventory.InventoryTrx;
import biz.raldanix.inventory.InventoryTrxDateComparator;
import biz.raldanix.inventory.SerialNumbersAlreadyExistException;
import biz.raldanix.inventory.part.Part;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.actions.QuickSearchAction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;

public class InvVBInventoryTrx extends Viewbean {

	private static final long serialVersionUID = 8952439354411719198L;

	protected static Log logger = LogFactory.getLog(InvVBInventoryTrx.class);

    /**
     * Audit trails are listed as lazy members and browse results are compared with
     * InventoryTrxDateComparator. maxResults caps the quick-search loaders at 3500 rows.
     */
    public InvVBInventoryTrx() {
    	super(InventoryTrx.class.getName());
    	
    	setLazyMembers(new String[] {"auditTrails"});
    	setBrowseQuery("query_load_all_inventory_trx");
    	setComparator(new InventoryTrxDateComparator());
    	
    	maxResults = 3500;
    }

    /**
     * Maps each action to the role name that allows it; the static loaders accept the read entry,
     * looked up through getSecurityProperty, or the omni role.
     */
    public Map<String, String> getSecurityMap() {
    	Map<String, String> map = new HashMap<String, String>();
    	map.put("create", "security.inventory.trx.create");
    	map.put("read", "security.inventory.trx.read");
    	map.put("update", "security.inventory.trx.update");
    	map.put("delete", "security.inventory.trx.delete");
   		map.put("incinerate", "security.inventory.trx.incinerate");
   		map.put("restock", "security.inventory.restock");
   		map.put("return", "security.inventory.return");
    	return map;
    }

    public void setBean(InventoryTrx bean) {
    	setDatabean(bean);
    }
    
    public InventoryTrx getBean() {
    	return (InventoryTrx)getDatabean();
    }

    /**
     * A description is given only once a part is set, so a fresh transaction with no part yields
     * null.
     */
    public String getBeanDescription() {
    	InventoryTrx bean = getBean();
    	if (bean != null && bean.getPart() != null) return bean.getText();  	
    	
    	return null;
    }

    /**
     * The constructor expression builds InventoryTrx objects from selected columns instead of
     * whole entities. Department is left-joined so transactions without one still appear. Part and
     * its unit are inner joins, so rows lacking either are excluded.
     */
    public String getSearchSelectClause() {
    	StringBuilder sb = new StringBuilder(254);

        sb.append("SELECT new biz.raldanix.inventory.InventoryTrx(");
        sb.append("BEAN.key, BEAN.snBegin, BEAN.snEnd, BEAN.transactionCode, BEAN.transactionDate, BEAN.transactionQty, ");
        sb.append("BEAN.checkedIn, BEAN.checkedOutBy, BEAN.value, BEAN.requisitionNo, BEAN.userstamp, BEAN.datestamp, ");
        sb.append("prt.key, prt.partNumber, prt.description, prt.stock.total, u.acronym, u.unit, u.quantityPerUnit, dept.key, dept.name, dept.city) ");
        sb.append("FROM biz.raldanix.inventory.InventoryTrx BEAN ");
        sb.append("LEFT JOIN BEAN.department dept ");
        sb.append("JOIN BEAN.part prt ");
        sb.append("JOIN prt.unit u ");
        
        return sb.toString();
    }

    /**
     * Aliases referenced by the $-prefixed search fields. inv hangs off invlog through
     * parentAlias, and its order 1 places it after the order-0 joins it depends on.
     */
    public Map<String, HqlJoin> getSearchJoinRegistry() {
    	Map<String, HqlJoin> registry = new HashMap<String, HqlJoin>();
    	
    	registry.put("asset", HqlJoin.getInstance("asset").property("BEAN.assetsRef").type(HqlJoin.Type.LEFT).order(0));
    	registry.put("invlog", HqlJoin.getInstance("invlog").property("BEAN.inventoryRef").type(HqlJoin.Type.LEFT).order(0));
    	registry.put("inv", HqlJoin.getInstance("inv").property("invlog.inventory").type(HqlJoin.Type.LEFT).parentAlias("invlog").order(1));
    	
    	return registry;
    }
    
    public String getSearchOrderByClause() {
    	return " ORDER BY BEAN.datestamp DESC ";
    }
    
    /**
     * Labels come from two bundles. i18n is nulled before each loadResources call so the requested
     * bundle replaces the current one: first the inventory bundle, then the default one. Each
     * value names a property path with its type in brackets; a # prefix names a composite field
     * class, and a $ prefix uses an alias from getSearchJoinRegistry.
     */
    public List<LabelValueBean> getSearchFields() {
        i18n = null;
    	loadResources("resources.Inventory");
        
        Locale loc = this.getLocale();
        List<LabelValueBean> fields = new ArrayList<LabelValueBean>();
        fields.add(new LabelValueBean(i18n.getMessage(loc, "form.inventory.field.part"), "prt.description[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc, "form.inventory.field.partNumber"), "prt.partNumber[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc, "form.inventory.field.trxdate"), "BEAN.transactionDate[date]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc, "form.inventory.field.trxcode"), "BEAN.transactionCode[integer]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc, "form.inventory.field.trxqty"), "BEAN.transactionQty[float]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc, "form.inventory.field.checkin"), "BEAN.checkedIn[boolean]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc, "form.inventory.field.show.returns"), "#BEAN.transactionCode[biz.raldanix.web.forms.InvVBInventoryTrxReturnsCompositeField]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc, "form.inventory.snbegin.short"), "BEAN.snBegin[integer]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc, "form.inventory.snend.short"), "BEAN.snEnd[integer]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc, "form.inventory.barcode"), "BEAN.barcode[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc, "form.inventory.requisitionNo"), "BEAN.requisitionNo[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc, "form.inventory.courrier"), "BEAN.courrier[string-uppercase]"));
        fields.add(new LabelValueBean("Asset: " + i18n.getMessage(loc, "form.asset.assetTag"), "$asset.assetTag[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc, "form.inventory.alternateRef"), "$inv.alternateRef[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc, "form.inventory.poNumber"), "$inv.poNumber[string-uppercase]"));
        
    	// Switches to the default bundle for the shared department, notes and stamp labels below.
    	i18n = null;
    	loadResources();
    	
        fields.add(new LabelValueBean(i18n.getMessage(loc, "form.employee.department"), "dept.name[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc, "form.employee.department.city"), "dept.city[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc, "text.notes"), "BEAN.note[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc, "form.field.createdDate"), "BEAN.createdDate[date]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc, "form.field.createdBy"), "BEAN.createdBy[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc, "form.field.modifiedDate"), "BEAN.datestamp[date]"));
        fields.add(new LabelValueBean(i18n.getMessage(loc, "form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]"));

        return fields;
    }

    /**
     * Lists only active, undeleted parts with stock above zero. Each row becomes a label built
     * from part number, description and manufacturer name, with the part key as the value, sorted
     * with LabelValueBeanComparator. A null query result gives an empty list.
     */
    public Collection getPartsLabelValue() {
    	logger.debug("getting all existing parts");
    	List<LabelValueBean> parts = new ArrayList<LabelValueBean>();
    	StringBuilder query = new StringBuilder("SELECT DISTINCT BEAN.key, BEAN.partNumber, BEAN.description, BEAN.manufacturer.name ");
    	query.append(" FROM biz.raldanix.inventory.part.Part AS BEAN ");
    	query.append(" WHERE BEAN.active=true ");
    	query.append(" AND BEAN.deleted=false");
    	query.append(" AND BEAN.stock.total > 0");	// only parts with stock on hand
    	
        Collection c = this.getDAO(Part.class).getObjects(query.toString());

        if (c != null) {
        	for (Object obj : c) {
                Object[] vals = (Object[])obj;
	        	parts.add( new LabelValueBean(Part.display(vals[1], vals[2], vals[3]), vals[0].toString()) );
        	}
        	if (!parts.isEmpty()) Collections.sort(parts, new LabelValueBeanComparator());
        }
    	
    	return parts;
    }
    
    /**
     * Lists all active, undeleted departments, labelled by name and city with the key as the
     * value. Any failure is logged and returns whatever was built so far, possibly an empty list.
     */
    public List<LabelValueBean> getDepartments() {
    	List<LabelValueBean> depts = new ArrayList<LabelValueBean>();
    	try {
        	logger.debug("getting all departments without a parent");
	        DAOProxy dao = getDAO();
	        dao.setJbClass(Department.class);

	        logger.debug("getDepartments(): loading databeans based on query params");
	        StringBuffer query = new StringBuffer("SELECT DISTINCT BEAN.key, BEAN.name, BEAN.city, BEAN.region ");
	        query.append("  FROM biz.raldanix.base.Department as BEAN ");
	        query.append("  WHERE BEAN.active=true ");
	        query.append("    AND BEAN.deleted=false ");

        	Collection c = dao.getObjects(query.toString());
	        if (c != null) {
	        	for (Object obj : c) {
	                Object[] vals = (Object[])obj;
	        		depts.add(new LabelValueBean(Department.display((String)vals[1], (String)vals[2], null), vals[0].toString()));   		        	
	        	}
	        	
            	Collections.sort(depts, new LabelValueBeanComparator());
	        } 
	    } catch (Exception e) {
	    	logger.error("getDepartments(): ERROR", e);
	    }
	    
	    return depts;
    }
    
    /**
     * Offers only the manual and physical-inventory codes. i18n is cleared afterwards so the next
     * loadResources call does not reuse the inventory bundle.
     */
    public List getTrxCodes() {
    	i18n = null;
        loadResources("resources.Inventory");

    	List codes = new ArrayList();
    	codes.add(new LabelValueBean(i18n.getMessage(getLocale(), "form.inventory.trxcode.manual"), String.valueOf(InventoryTrx.TRX_CODE_MANUAL)));
    	codes.add(new LabelValueBean(i18n.getMessage(getLocale(), "form.inventory.trxcode.adjustment"), String.valueOf(InventoryTrx.TRX_CODE_PHYSICAL_INVENTORY)));
        
        i18n = null;
        return codes;
    }
    
    /**
     * Any requisition number change is recorded in info before the bean is overwritten, while the
     * old value is still available for comparison.
     */
    public void populateModel(HttpServletRequest request, ActionMessages errors) throws Exception {
        InventoryTrx bean = getBean();
        
        StringBuilder info = new StringBuilder(256);
        String reqNo = stripBlanks((String)getProperty("requisitionNo"));
        ViewUtils.logChanges(bean, reqNo, bean.getRequisitionNo(), "Req#", info);
        bean.setRequisitionNo(reqNo);
        
        // Date and stock are set only while the transaction is not yet persistent. A missing date,
        // or text that ConvertUtils.toDate turns into null, falls back to the current time.
        if (!bean.isPersistent()) {
            if (getProperty("transactionDate") == null) { 
                bean.setTransactionDate(Calendar.getInstance().getTime());
            } else {
                Date date = ConvertUtils.toDate(getProperty("transactionDate").toString());
                if (date != null)
                    bean.setTransactionDate(date);
                else
                    bean.setTransactionDate(Calendar.getInstance().getTime());
            }
            
            // Stock is updated only when the part has a description. Number-range and
            // serial-number failures are logged and do not stop population.
            if (bean.getPart() != null && bean.getPart().getDescription() != null) {
                try {
                    bean.updateStock("SYSTEM");
                } catch(IsManNumberRangeException e) {
                	logger.error("problems in the number range", e);
                } catch(SerialNumbersAlreadyExistException e) {
                	logger.error("the serial numbers does not exist", e);
                }
            }
        }
        
        bean.setNote(stripBlanks((String)this.getProperty("note")));
        
        // An audit entry is written only for existing transactions whose info holds more than one
        // character of recorded changes.
        if (bean.isPersistent() && info.length() > 1) {
        	bean.insertAuditTrail(request.getRemoteUser(), "audittrail.modified", info.toString());
        }
        
        logger.debug(">populateModel(): Inventory Trx bean populated");
    }
    
    /**
     * Callers with the omni or read role get the browse query capped at maxResults; everyone else
     * is forwarded to access_denied.
     */
    public static ActionForward invTrxLoadLatest(HttpServletRequest req, ActionMapping mapping) {
    	InvVBInventoryTrx form = new InvVBInventoryTrx();
    	if (req.isUserInRole("omni") || req.isUserInRole(form.getSecurityProperty("read"))) {
		    DAOProxy proxy = form.getDAO();
		    proxy.setPageSize(form.getMaxResults());
		    QuickSearchAction.putResult(form, "inventoryTrxForm", proxy.getObjects(form.getBrowseQuery()), proxy, req);
    	} else return mapping.findForward("access_denied");
        
        return new ActionForward("def.inventory-trx.browse");
    }

    public static ActionForward invTrxLoadByArticle(String searchText, HttpServletRequest req, ActionMapping mapping) {
		InvVBInventoryTrx form = new InvVBInventoryTrx();
    	if (req.isUserInRole("omni") || req.isUserInRole(form.getSecurityProperty("read"))) {

    		// The search term is the text after the last space, or after the last colon when there
    		// is no space. With neither, i is -1 and the whole text is used. For example,
    		// "article: bolt" gives "bolt", wrapped as "%bolt%".
    		int i = searchText.lastIndexOf(' ');
    		if (i < 0) i = searchText.lastIndexOf(':');
    		logger.debug("The relevant portion of the text:"+searchText.substring(i + 1));
    		
	        String article = "%".concat(searchText.substring(i + 1)).concat("%");
	
		    DAOProxy proxy = form.getDAO();
		    proxy.setPageSize(form.getMaxResults());
		    QuickSearchAction.putResult(form, "inventoryTrxForm", proxy.getObjects("query_load_inventory_trx_by_article", new String[] {"param"}, new Object[] {article}, new String[] {"string"}), proxy, req);
    	} else return mapping.findForward("access_denied");
        
        return new ActionForward("def.inventory-trx.browse");
    }
    
    public static ActionForward invTrxLoadByDate(String searchText, HttpServletRequest req, ActionMapping mapping) {
    	InvVBInventoryTrx form = new InvVBInventoryTrx();
    	if (req.isUserInRole("omni") || req.isUserInRole(form.getSecurityProperty("read"))) {

    		// Extracts the term the same way as invTrxLoadByArticle. If ConvertUtils.toDate cannot
    		// parse it, date is null and is passed to the query as it is.
    		int i = searchText.lastIndexOf(' ');
    		if (i < 0) i = searchText.lastIndexOf(':');
    		logger.debug("The relevant portion of the text:"+searchText.substring(i + 1));
    		
    		Date date = ConvertUtils.toDate(searchText.substring(i + 1));
    		
		    DAOProxy proxy = form.getDAO();
		    proxy.setPageSize(form.getMaxResults());
		    QuickSearchAction.putResult(form, "inventoryTrxForm", proxy.getObjects("query_load_inventory_trx_by_trxdate", new Object[] {date}, new String[] {"date"}), proxy, req);
    	} else return mapping.findForward("access_denied");
        
        return new ActionForward("def.inventory-trx.browse");
    }

}
