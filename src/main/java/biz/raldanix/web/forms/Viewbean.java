/*
 * Abstract Struts form base that holds one Databean for a page and moves its values between the
 * bean and a string property map, while also carrying search, paging, child-index and
 * privilege-complement state. Both constructors run initialize(), which, when attributeType names
 * a class, loads it by reflection and creates a fresh databean before the setDefaults hook runs;
 * failures there are only logged. populateView fills the map from the bean with
 * BeanUtils.describe, and populateModel writes the map back with BeanUtils.populate. getSearch
 * hands the SearchWrapper the message resources, locale and HQL clauses built from attributeType,
 * and getDAO keeps one cached DAOProxy that is retargeted to the requested class rather than
 * rebuilt.
 */
package biz.raldanix.web.forms;

import biz.raldanix.base.Auditable;
import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.dao.hibernate.HqlJoin;
import biz.raldanix.report.Report;
import biz.raldanix.util.Assure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.MessageResources;

public abstract class Viewbean extends SuperForm {

	private static final long serialVersionUID = 4367087912554883488L;
	
	protected static Log logger = LogFactory.getLog(Viewbean.class);

	/**
	 * Also serves as a marker: getSearchSelectClause compares the current clause with this value
	 * and, while they are equal, appends attributeType to build the clause.
	 */
	public static final String SEARCH_QUERY_SELECT_CLAUSE = "FROM ";
	public static final String WHERE_KEY = "where";
	public static final String VALUES_KEY = "values";
	public static final String TYPES_KEY = "types";
	public static final String SPACE=" ";


	public static final String CREATE = "create";
	public static final String READ = "read";
	public static final String UPDATE = "update";
	public static final String DELETE = "delete";
	public static final String INCINERATE = "incinerate";
	public static final String DEACTIVATE = "deactivate";


	/**
	 * Current model bean: created by initialize, replaced by populateView when a bean is given,
	 * and created on demand by populateModel when still null.
	 */
	private Databean databean;
	private String uniqueCode;
	private String attributeType;
	private Collection<? extends Databean> collection;

	/**
	 * Kept as text and parsed by getChildIndexAsInt; the initial "-1" parses to the same value
	 * returned for unparsable input.
	 */
	private String childIndex = "-1";
	private String grandChildIndex = "-1";

	// property grid fields
	private boolean displayChild;
	private boolean displayGrandChild;

	private int pageNumber = 1;
	private int pageTotal = 1;
	/**
	 * Stored as text; setPageSize keeps even a value that does not parse as an integer.
	 */
	private String pageSize = "50";
	protected int maxResults;
	protected MessageResources i18n;

	private SearchWrapper search = new SearchWrapper();	// search field wrapper/delegator
	/**
	 * Starts at the marker value, so the select clause is derived from attributeType until a
	 * subclass or caller sets another one.
	 */
	protected String searchSelectClause = SEARCH_QUERY_SELECT_CLAUSE;
	protected String searchWhereClause;

	private String[] lazyprops;  // membre a charger pour la view bienbean;
	private String[] lazypropsForBrowse;
	
	protected String browseQuery;
	private Comparator comparator;
	protected Collection<Report> reports;
	
	/**
	 * Map used as a parameter set for the HQL query in default implementation methods get*Collection*().
	 */
	protected Map<String, Object> selectWhereParams;
	
	/**
	 * Cached proxy shared by every getDAO overload; see getDAO(Class) for how it is retargeted.
	 */
	private DAOProxy dao;
	/**
	 * Set only by initialize when attributeType is not blank; otherwise it stays null and a proxy
	 * created by getDAO() receives a null class.
	 */
	private Class beanClass;

	/**
	 * Les privileges complementaires requise par l'utilisateur sur un contexte particuliers
	 *
	 */
	private Map<String, String[]>  securityComplement = new HashMap();

	
	protected Viewbean() {
		super();
		init();
	}

	protected Viewbean(String attributeType) {
		super();
		this.attributeType = attributeType;
		init();
	}

	/**
	 * Keeps construction from throwing. If the class cannot be loaded, beanClass and databean stay
	 * null; if it loads but cannot be instantiated, beanClass is set while databean stays null.
	 */
	private void init() {
		try {
			initialize();
		} catch(Exception e) {
			logger.error("Viewbean(String): Error encountered while initializing the bean", e);
		}
	}

	public abstract Map<String, String> getSecurityMap();
	public String getSecurityProperty(String securityField) {
		
		// getSecurityMap() is called twice, so an implementation that builds a new map on each
		// call builds it twice. A missing key or null map gives null; any other value is returned
		// through toString().
		if(getSecurityMap()==null){
			return null;
		}
		else{
			Object object = getSecurityMap().get(securityField);
			if(object!=null){
				return object.toString();
			}
			else {
				return null;
			}
			
		}
	}
	
	public MessageResources loadResources() {
		// Uses the default Struts message-bundle key; the result is also cached in i18n.
		loadResources("org.apache.struts.action.MESSAGE");
		return i18n;
	}
	public MessageResources loadResources(String appname) {
		// A blank bundle name falls back to the default Struts key.
		if(isBlank(appname)) {
			appname = "org.apache.struts.action.MESSAGE";
		}
		i18n = getMessageResource(appname);
		return i18n;
	}

	public MessageResources getMessageResource(String appname) {
		// As a side effect, a form with no locale gets fr_FR before the bundle is looked up. The
		// lookup reads a servlet-context attribute, so an unregistered key yields null.
		if(this.getLocale()==null) {
			setLocale(new java.util.Locale("fr","FR"));
		}
		return (MessageResources) getServlet().getServletContext().getAttribute(appname);
	}

	public Databean getDatabean() {
		return databean;
	}

	public void setDatabean(Databean databean) {
		this.databean = databean;
	}

	// Search SearchFields List<SearchField> / per attribute type map<attributeType, List<SearchField>>
	public void setSearch(SearchWrapper search) { this.search = search; }
	
	/**
	 * Method that returns searchable fields from the attributeType/class. The default implementation returns an empty list.
	 */
	public List getSearchFields() { return new ArrayList(); }

	public SearchWrapper getSearch() {
		// The wrapper is refreshed on every call, so resources, locale and clauses reflect the
		// form's current state rather than a copy taken earlier.
		search.setResources(loadResources());
		search.setLocale(this.getLocale());
		search.setSelectClause(getSearchSelectClause());
		search.setWhereClause(getSearchWhereClause());
		search.setJoinRegistry(getSearchJoinRegistry());
		search.setOrderByClause(getSearchOrderByClause());
		return search;
	}

	public SearchWrapper getSearch(HttpServletRequest request) {
		SearchWrapper search = getSearch();
		// Only the where clause differs from getSearch(). By default getSearchWhereClause(request)
		// returns the plain clause, so subclasses override it to derive conditions from the
		// request.
		search.setWhereClause(getSearchWhereClause(request));
		return search;
	}

	public String getSearchSelectClause() {
		// With attributeType "x.Client" and the marker unchanged, the result is "FROM " + " " +
		// "x.Client" + " AS BEAN ", i.e. "FROM  x.Client AS BEAN ", with the alias BEAN available
		// to where and order-by clauses.
		if (this.searchSelectClause.equals(SEARCH_QUERY_SELECT_CLAUSE)) {
			return searchSelectClause.concat(SPACE).concat(attributeType).concat(" AS BEAN ");
		}
		return searchSelectClause;
	}

	public void setSearchSelectClause(String searchSelectClause) {
		this.searchSelectClause = searchSelectClause;
	}

	public String getSearchWhereClause() {
		return searchWhereClause;
	}

	public String getSearchWhereClause(HttpServletRequest request) {
		return getSearchWhereClause();
	}

	public void setSearchWhereClause(String searchWhereClause) {
		this.searchWhereClause = searchWhereClause;
	}

	/**
	 * Defaults to no join registry and no order-by clause; subclasses override these to extend the
	 * generated query.
	 */
	public Map<String, HqlJoin> getSearchJoinRegistry() { return null;}

	public String getSearchOrderByClause() { return null;}

	public void setSelectWhereParams(Map<String, Object> selectWhereParams) { this.selectWhereParams = selectWhereParams; }
	public Map<String, Object> getSelectWhereParams() { return selectWhereParams; }
	
	
	public String getUniqueCode() { return uniqueCode; }
	public void setUniqueCode(String uniqueCode) { this.uniqueCode = uniqueCode; }
	public String getAttributeType() { return attributeType; }
	public Class getBeanClass() { return beanClass; }

	public Collection<? extends Databean> getCollection() { return collection; }
	public void setCollection(Collection<? extends Databean> coll) {
		this.collection = coll;
	}

	public Collection<Auditable.Trail> getAuditTrails() {
		// Returns a new list: empty when the bean is not Auditable, otherwise the bean's trails
		// sorted by natural order, so the trail elements must be Comparable for Collections.sort.
		Collection auditTrails = new ArrayList();
		if (databean != null && databean instanceof Auditable) {
			auditTrails.addAll(((Auditable) databean).getAuditTrails());
			Collections.sort((List) auditTrails);
		}
		return auditTrails;
	}

	public String getChildIndex() {	return childIndex; }
	public int getChildIndexAsInt() {
		int i = -1;
		try {
			// Non-numeric text is logged and gives -1, e.g. "abc" gives -1 while "2" gives 2.
			i = Integer.parseInt(childIndex);
		} catch(NumberFormatException nfe) {
			logger.error(nfe);
		}
		return i;
	}
	public void setChildIndex(String childIndex) {
		this.childIndex = childIndex;
	}

	public String getGrandChildIndex() { return grandChildIndex; }
	public int getGrandChildIndexAsInt() {
		int i = -1;
		// Same parsing rule as getChildIndexAsInt: unparsable text gives -1.
		try {
			i = Integer.parseInt(grandChildIndex);
		} catch(NumberFormatException nfe) {
			logger.error(nfe);
		}
		return i;
	}
	public void setGrandChildIndex(String grandChildIndex) {
		this.grandChildIndex = grandChildIndex;
	}

	public boolean isDisplayChild() { return displayChild; }
	public void setDisplayChild(boolean displayChild) {
		this.displayChild = displayChild;
	}

	public boolean isDisplayGrandChild() { return displayGrandChild;}
	public void setDisplayGrandChild(boolean displayGrandChild) {
		this.displayGrandChild = displayGrandChild;
	}

	public int getPageNumber() { return pageNumber; }
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public int getPageTotal() { return pageTotal; }
	public void setPageTotal(int pageTotal) {
		this.pageTotal = pageTotal;
	}

	public String getPageSize() { return pageSize; }
	public void setPageSize(String size) {
		try {
			// The parse only checks and logs; the finally block stores the size even when parsing
			// fails, and a null size raises NumberFormatException and is also stored.
			Integer.valueOf(size);
		} catch (NumberFormatException nfe) {
			logger.error(nfe);
		} finally {
			this.pageSize = size;
		}
	}

	public int getMaxResults() { return maxResults; }
	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	/* necessary ? dont use*/
	public String[] getLazyMembers() { return lazyprops; }
	/**
	 * Declared final, so subclasses cannot intercept these setters.
	 */
	public final void setLazyMembers(String[] lazyprops) { this.lazyprops = lazyprops;}

	/* browse query */
	public String getBrowseQuery() {return browseQuery; }
	public final void setBrowseQuery(String query) { this.browseQuery = query; }
	public String[] getLazyMembersForBrowse() { return lazypropsForBrowse; }
	public final void setLazyMembersForBrowse(String[] lazypropsForBrowse)  { this.lazypropsForBrowse = lazypropsForBrowse;	}
	public Comparator getComparator() { return comparator; }
	public final void setComparator(Comparator comparator) { this.comparator = comparator; }

	/* JR report involved with this viewbean  */
	public Collection<Report> getReports() {return reports; }
	public void setReports(Collection<Report> reports) { this.reports = reports; }

	/* ServletRequet reset */

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Struts calls reset before copying request parameters into the form, so clearing the
		// flags lets a checkbox left unticked in the submitted form read as false.
		search.reset(mapping, request);
		displayChild = false;
		displayGrandChild = false;
	}

	/* Reset ressources and properties */
	public void resetProperties() {
		// Clears the existing map in place, so other holders of the same map see it emptied; a new
		// map is created only when none exists.
		if (getProperties()!=null) getProperties().clear();
		else setProperties(new HashMap());
	}

	/* initialisation de la page  */

	public void initialize() throws Exception {
		// ajuste display
		displayChild = false;
		// Display flags, property map and collection are reset on every call, whether or not a
		// bean class is configured.
		displayGrandChild = false;
		setProperties(new HashMap());
		setCollection(null);
		if(!isBlank(attributeType)) {
			// Class.forName plus newInstance needs a loadable class with an accessible no-argument
			// constructor; any failure propagates to the caller (init logs it).
			beanClass = Class.forName(attributeType);
			databean = (Databean) beanClass.newInstance();
			Assure.notNull(databean);
			// setDefaults runs only after a fresh bean was created.
			setDefaults();
		} else {
			logger.debug("initialize(): attributeType is blank");
		}
	}

	/**
	 * Hook for subclasses to prefill the new databean. It runs from the superclass constructor via
	 * initialize, so fields declared in the subclass are not yet initialised when it executes.
	 */
	protected void setDefaults() {} // no defaults

	/* modele vers la vue (for databean and properties)  */
	public void populateView(Databean bean, HttpServletRequest request) throws Exception {
		// A null bean keeps the current databean; the property map is then rebuilt from it as
		// property name to string value.
		if(bean != null) {
			this.databean = bean;
		}
		if( databean != null) {
			setProperties(BeanUtils.describe(databean));
		} else {
			logger.info("populateView(): databean is null");
		}
	}

	/* vue vers modele (Populate databean with properties Map) */
	public void populateModel(HttpServletRequest request, ActionMessages messages) throws Exception {
		// Copies the properties map onto the existing bean. Without a bean, this call creates a
		// fresh instance and copies the map into it.
		if(databean != null) {
			// BeanUtils.populate converts the map's values to the bean's property types as it
			// copies them.
			BeanUtils.populate(databean, getProperties());
		} else {
		  	// With no bean and a blank attributeType, nothing is created and the map is left
		  	// unused.
		  	if (!isBlank(attributeType)) {
				databean = (Databean) Class.forName(attributeType).newInstance();
				BeanUtils.populate(databean, getProperties());
		  	}
		}
	}

	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		// by default no errors ar validation success.
		 return new ActionErrors();
	}

	//************** D.A.O. for Viewbean Handling
	public void setDAO(DAOProxy dao) {
		// Replaces the cached proxy that the getDAO overloads retarget.
		this.dao = dao;
	}

	public DAOProxy getDAO() {
		// Delegates with a null class, which keeps or restores the proxy's target at beanClass.
		return getDAO((Class) null);
	}

	public DAOProxy getDAO(Class daoClass) {
		// The proxy is cached. A non-null class retargets the shared proxy through setJbClass
		// instead of creating another one; with no class, a proxy left on another class is
		// pointed back at beanClass (setJbClass resets its settings, so only when it differs).
		if(dao!=null && daoClass==null) {
			if(beanClass!=null && !beanClass.equals(dao.getJbClass())) {
				dao.setJbClass(beanClass);
			}
			return dao;
		}
		else if(dao!=null) {
			// Unlike the null-class branch, this calls setJbClass even when the proxy already
			// targets daoClass.
			dao.setJbClass(daoClass);
			return dao;
		}
		else {
			// A new proxy targets the given class, or beanClass when none is given.
			daoClass = (daoClass!=null)? daoClass : beanClass;
			dao = new DAOProxy(daoClass);
			return dao;
		}
		
	}
	
	public DAOProxy getDAO(String daoClassName) throws ClassNotFoundException {
		// A blank name or the form's own attributeType drops the cached proxy and builds a fresh
		// one for beanClass; any other name is loaded with Class.forName, which throws
		// ClassNotFoundException for an unknown class.
		if(isBlank(daoClassName) || daoClassName.equals(attributeType)) {
			this.dao = null;
			return getDAO();
		}
		else{
			if(!isBlank(daoClassName)){
				return getDAO(Class.forName(daoClassName));
			}
			else {
				return getDAO();
			}
		}
	}

	//************** Overlay Report Collection handler
	public Collection getOverlayReportCollection() {
		// Always throws unless a subclass overrides it.
		throw new UnsupportedOperationException("[inSys]The getOverlayReportCollection() has to be properly overriden for this to work");
	}
	// ****************************************************************************************************


	// ********************************** SECURITY. MANAGED COMPLEMENT

	/**
	 * Get the map containing the priv complement for specific orders
	 */
	public Map<String, String[]> getSecurityComplement() {
		return this.securityComplement;
	}

	/**
	 * Set the map containing the priv complement for specific orders. Useful before transfering object so as to adjust the security
	 * complement set to be sent.
	 */
	public void setSecurityComplement(Map<String, String[]> securitySet) {
		this.securityComplement = securitySet;
	}

	/**
	 * Insert the required privilege complement in the map ><code>String requestContext / order, String [] privilege set</code>
	 */
	public void insertSecurityComplement(String requestContext, String[] privileges) {
		// Recreates the map if it was set to null; put replaces any privileges already stored for
		// the same context.
		if (this.securityComplement==null) this.securityComplement = new HashMap();
		this.securityComplement.put(requestContext, privileges);
	}

	public void insertSecurityComplement(String requestContext, String privilege) {
		// Wraps the single privilege in a one-element array.
		this.insertSecurityComplement(requestContext, new String[]{privilege});
	}
	
	public void resetSecurityComplement() {
		// Clears in place, keeping the same map instance.
		if (this.securityComplement!=null) {
			this.securityComplement.clear();
		}
	}

	public String[] getSecurityComplementPrivileges(String requestContext) {
		// Returns null both when the map is null and when the context has no entry.
		if (this.securityComplement==null) return null;
		return this.securityComplement.get(requestContext);
	}

	/**
	 * Return the name of the underlying databean subclass. The default implementation return null. Must be reimplemented
	 * by subclass if needed.
	 */
	public String getBeanDescription(){
		// Returns null unless a subclass overrides it.
		return null;
	}

}
