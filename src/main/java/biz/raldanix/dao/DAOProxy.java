package biz.raldanix.dao;

import biz.raldanix.base.Databean;
import biz.raldanix.exceptions.IsManDuplicateIdentityException;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.web.App;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides a wrapper for the DAO implementation. This provides a Business Tier
 * model for the DAO layer.
 * 
 * 
 */
public class DAOProxy {

	/**
	 * These are plain static fields, not constants, and are distinct from DAO.NULL and
	 * DAO.NOT_NULL.
	 */
	public static String NULL = "null";

	public static String NOT_NULL = "not null";

	/**
	 * Logging.
	 */
	protected static Log logger = LogFactory.getLog(DAOProxy.class);

	/**
	 * Instance variable: jb class associated to this.
	 */
	@SuppressWarnings("unchecked")
	private Class jbClass;

	/**
	 * Data connect parameter map.
	 */
	private Map initmap;

	/**
	 * Hold error key.
	 */
	private String errKey;

	/**
	 * The datacess object.
	 */
	private DAO dao;

	/**
	 * Variable to pass to the DAO the fetchProps setting.
	 */
	protected String[] fetchProps;

	/**
	 * Passes the DAO the orderBy clause.
	 */
	private String orderBy;

	/**
	 * Passes the DAO the paging pageSize.
	 */
	private int pageSize;

	/**
	 * Passes the DAO the paging pageNumber.
	 */
	private int pageNumber;

	/**
	 * The optional countQuery is a convenience for the proper count query for the
	 * getPage() results.
	 */
	private String countQuery;

	/**
	 * when a custom retrieval by argument occurs, we need to use a
	 * countQuery and pass in the the name in order to get the Query's Count
	 * version
	 */
	private boolean countQueryByName;
	
	/**
	 * stateless mode for performance improvement
	 */
	private boolean stateless;

	/**
	 * Empty constructor.
	 */
	public DAOProxy() {
	}

	/**
	 * Instantiates a DAO proxy instance.
	 * 
	 */
	@SuppressWarnings("unchecked")
	public DAOProxy(Class _jb) {
		this.jbClass = _jb;
		// The init map is taken from App.INIT_PARAMS when the proxy is built. setInitMap replaces
		// it and drops the cached DAO.
		this.initmap = App.INIT_PARAMS;
	}

	public static DAOProxy getInstance(Class _jbClass) {
		return new DAOProxy(_jbClass);
	}

	/**
	 * @return Returns the fetchProps.
	 */
	public String[] getFetchProps() {
		return fetchProps;
	}

	/**
	 * @param _fetchProps
	 *            The fetchProps to set.
	 */
	public DAOProxy setFetchProps(String[] _fetchProps) {
		// Returns this so calls can be chained.
		this.fetchProps = _fetchProps;
		return this;
	}

	/**
	 * @return stateless mode
	 */
	public boolean isStateless() {
		return this.stateless;
	}

	/**
	 * @param stateless Sets the stateless mode for retrievals.
	 */
	public void setStateless(boolean stateless) {
		this.stateless = stateless;
	}

	/**
	 * Sets the stateless flag to false.
	 */
	public void useStateless() {
		this.stateless = false;
	}
	
	/**
	 * @return Returns the orderBy.
	 */
	public String getOrderBy() {
		return orderBy;
	}

	/**
	 * @param _orderBy
	 *            The orderBy to set.
	 */
	public void setOrderBy(String _orderBy) {
		this.orderBy = _orderBy;
	}

	/**
	 * @return The paging size if paging is set.
	 */
	public int getPageSize() {
		return this.pageSize;
	}

	/**
	 * @param i
	 *            The pageSize to set.
	 */
	public void setPageSize(int i) {
		this.pageSize = i;
	}

	/**
	 * @return The paging pageNumber if paging is set.
	 */
	public int getPageNumber() {
		return this.pageNumber;
	}

	/**
	 * @param i
	 *            The pageNumber to set.
	 */
	public void setPageNumber(int i) {
		this.pageNumber = i;
	}

	/**
	 * @return the countQuery
	 */
	public String getCountQuery() {
		return countQuery;
	}

	/**
	 * @param countQuery
	 *            the countQuery to set
	 */
	public void setCountQuery(String countQuery) {
		this.countQuery = countQuery;
	}

	/**
	 * @return the countQueryByName
	 */
	public boolean isCountQueryByName() {
		return countQueryByName;
	}

	/**
	 * @param countQueryByName the countQueryByName to set
	 */
	public void setCountQueryByName(boolean countQueryByName) {
		this.countQueryByName = countQueryByName;
	}

	/**
	 * Sets the error resource bundle id.
	 * 
	 * @param _i18n_err
	 */
	public void setErrorKey(String _i18n_err) {
		this.errKey = _i18n_err;
	}

	/**
	 * Retrieves the error resource bundle id set at the last operation. This
	 * may or may not be set on successful operations.
	 * 
	 * @return
	 */
	public String getErrorKey() {
		return errKey;
	}

	/**
	 * Deprecated method. Calls the hasError(), which is the preferred method.
	 * 
	 * @return
	 */
	public boolean errorFound() {
		return hasError();
	}

	/**
	 * Returns true if a non-blank error key is set.
	 * 
	 * @return
	 */
	public boolean hasError() {
		// A key of only whitespace counts as no error.
		return (errKey != null && !"".equals(errKey.trim()));
	}

	/**
	 * @return Returns the jbClass.
	 */
	@SuppressWarnings("unchecked")
	public Class getJbClass() {
		return jbClass;
	}

	/**
	 * @param _obj
	 *            The jbClass to set.
	 */
	@SuppressWarnings("unchecked")
	public DAOProxy setJbClass(Class _obj) {
		// The empty constructor leaves jbClass null. The cached DAO is dropped only when the class
		// changes, but reset() runs either way, so every setting and the error key are cleared.
		if (this.jbClass == null || !this.jbClass.equals(_obj)) {
			this.jbClass = _obj;
			this.dao = null;
		}
		this.reset();
		return this;
	}

	/**
	 * @return Returns the initmap.
	 */
	@SuppressWarnings("unchecked")
	public Map getInitMap() {
		return initmap;
	}

	/**
	 * @param _map
	 *            The initmap to set.
	 */
	@SuppressWarnings("unchecked")
	public void setInitMap(Map _map) {
		this.initmap = _map;
		// The DAO is rebuilt on next use so the new map reaches DAOFactory.
		this.dao = null;
		this.reset();
	}

	/**
	 * Enables the authentication filter.
	 */
	public void enableAuthenticator() {
		// Do nothing.
	}

	/**
	 * Disables the authorization filter.
	 */
	public void disableAuthenticator() {
		// Do nothing.
	}

	/**
	 * Is the authenticator enabled or disabled?
	 * 
	 * @return
	 */
	public boolean isAuthenticatorEnabled() {
		return false;
	}

	/**
	 * Retrieves all objects.
	 * 
	 */
	@SuppressWarnings("unchecked")
	public Collection getObjects() {
		// Every operation clears the error key first, so hasError reflects only the most recent
		// call.
		this.errKey = null;
		Collection objects = null;
		try {
			// The DAO is created on first use and kept for later calls on this proxy.
			if (this.dao == null)
				this.dao = DAOFactory.getDAO(jbClass, initmap);

			this.decorate(this.dao);
			objects = this.dao.retrieve();
		} catch (IsManException de) {
			// Failures are only logged. The method returns null and leaves the error key unset.
			logger.error("getObjects()", de);
		}
		return objects;
	}

	/**
	 * Retrieves all objects with specified orderby.
	 * 
	 */
	@SuppressWarnings("unchecked")
	public Collection getObjectsBy(String _ordby) {
		this.errKey = null;
		Collection objects = null;
		try {
			if (this.dao == null)
				this.dao = DAOFactory.getDAO(jbClass, initmap);

			this.decorate(this.dao);
			// The order given here is set after decorate, so it wins for this call only. The
			// proxy's own orderBy is unchanged, and the next decorate overwrites it.
			if (_ordby != null) {
				this.dao.setOrderBy(_ordby);
			}
			objects = this.dao.retrieve();
		} catch (IsManException de) {
			logger.error("getObjectsBy(orderBy)", de);
		}
		return objects;
	}

	/**
	 * Resets the variables to default settings so when this proxy has a new
	 * Databean set, we don't get knock-on values.
	 * 
	 */
	private void reset() {
		// Restores defaults so settings from a previous bean class do not leak into calls for the
		// next one.
		this.fetchProps = null;
		this.orderBy = null;
		this.pageSize = 0;
		this.pageNumber = 0;
		this.countQuery = null;
		this.countQueryByName = false;
		this.errKey = null;
		this.stateless = false;
	}

	/**
	 * Passes this proxy's settings to the DAO.
	 */
	@SuppressWarnings("unchecked")
	private void decorate(DAO _dao) {
		// This runs before each retrieval because one DAO instance is shared across calls. Without
		// it, the DAO would keep the settings of whichever call came last.
		_dao.setFetchProps(this.fetchProps);
		_dao.setOrderBy(this.orderBy);
		_dao.setPageSize(this.pageSize);
		_dao.setPageNumber(this.pageNumber);
		_dao.setCountQuery(this.countQuery);
		_dao.setStateless(this.stateless);
	}

	/**
	 * Retrieves one page of results. See the DAO interface for more
	 * information.
	 */
	public Object[] getObjectsByPage(int _pageSize, int _page, String _query,
			String _orderBy, Object[] _values, String[] _types)
			throws IsManException {
		this.errKey = null;
		try {
			if (this.dao == null)
				this.dao = DAOFactory.getDAO(jbClass, initmap);

			this.decorate(this.dao);
			return this.dao.retrievePage(_pageSize, _page, _query,
					_orderBy, _values, _types);
		} catch (IsManException de) {
			// The error key is recorded before the exception is rethrown, so callers can use
			// either.
			if (de.isI18n()) {
				this.errKey = de.getMessage();
				logger.debug("getObjectsByPage()", de);
			} else {
				logger.error("getObjectsByPage()", de);
			}
			throw de;
		}
	}

	/**
	 * Query
	 *
	 */
	public Collection getObjects(String _query) {
		// The (String[]) cast picks the array overload. With two bare nulls, the call would match
		// both three-argument overloads and not compile.
		return this.getObjects(_query, null, (String[]) null);
	}

	/**
	 * Query
	 *
	 */
	public Collection getObjects(String _query, Object _val, String _type) {
		// A single value becomes a one-element array, even when the value is null.
		return this.getObjects(_query, new Object[] { _val },
				new String[] { _type });
	}

	/**
	 * returns a single object from the result list at the zero index returns
	 * null of the list is empty
	 * 
	 * @param _query
	 * @return
	 */
	public Object getSingleObject(String _query) {
		// The cast selects the array overload, as in getObjects(String).
		return this.getSingleObject(_query, null, (String[]) null);
	}

	/**
	 * returns a single object from the result list at the zero index returns
	 * null of the list is empty
	 * 
	 * @param _query
	 * @param _val
	 * @param _type
	 * @return
	 */
	public Object getSingleObject(String _query, Object _val, String _type) {
		return this.getSingleObject(_query, new Object[] { _val },
				new String[] { _type });
	}

	/**
	 * returns a single object from the result list at the zero index returns
	 * null of the list is empty
	 * 
	 * @param _query
	 * @param _paramName
	 * @param _val
	 * @param _type
	 * @return
	 */
	public Object getSingleObject(String _query, String _paramName,
			Object _val, String _type) {
		return this.getSingleObject(_query, new String[] { _paramName },
				new Object[] { _val }, new String[] { _type });
	}

	/**
	 * returns a single object from the result list at the zero index returns
	 * null of the list is empty
	 * 
	 * @param _query
	 * @param _val
	 * @param _type
	 * @return
	 */
	public Object getSingleObject(String _query, Object[] _val, String[] _type) {
		Collection col = this.getObjects(_query, _val, _type);
		// Returns the first element in the collection's iteration order. It also returns null when
		// the query failed, so check hasError to tell the two cases apart.
		return (col == null || col.isEmpty()) ? null : col.toArray()[0];
	}

	/**
	 * returns a single object from the result list at the zero index returns
	 * null of the list is empty
	 * 
	 * @param _query
	 * @param _paramNames
	 * @param _val
	 * @param _type
	 * @return
	 */
	public Object getSingleObject(String _query, String[] _paramNames,
			Object[] _val, String[] _type) {
		Collection col = this.getObjects(_query, _paramNames, _val, _type);
		return (col == null || col.isEmpty()) ? null : col.toArray()[0];
	}

	/**
	 * Query
	 *
	 */
	public Collection getObjects(String _query, String _paramName,
			Object _val, String _type) {
		return this.getObjects(_query, new String[] { _paramName },
				new Object[] { _val }, new String[] { _type });
	}

	/**
	 * Simple object retriever.
	 * 
	 * @param _query
	 * @param _values
	 * @param _types
	 * @return
	 */
	public Collection getObjects(String _query, Object[] _values,
			String[] _types) {
		Collection objects = null;
		this.errKey = null;
		try {
			if (this.dao == null)
				this.dao = DAOFactory.getDAO(this.jbClass, this.initmap);

			logger.debug("getObjects(query,values,types): jbclass="
					+ this.jbClass.getName());
			this.decorate(this.dao);
			objects = this.dao.retrieve(_query, _values, _types);
		} catch (IsManException de) {
			// A message containing "error." is treated as a resource key and kept as the error
			// key. Any other failure maps to "error.isman.query" and is logged as an error.
			if (de.isI18n()
					|| (de.getMessage() != null && de.getMessage().contains(
							"error."))) {
				this.setErrorKey(de.getMessage());
				logger.debug(
						"getObjects(query,values,types): exception encountered",
						de);
			} else {
				this.setErrorKey("error.isman.query");
				logger.error(
						"getObjects(query,values,types): exception encountered",
						de);
			}
		}
		// Returns null, not an empty collection, when the query fails.
		return objects;
	}

	/**
	 * Simple object retriever.
	 * 
	 * @param _query
	 * @param _paramNames
	 * @param _values
	 * @param _types
	 * @return
	 */
	public Collection getObjects(String _query, String[] _paramNames,
			Object[] _values, String[] _types) {
		this.errKey = null;
		Collection objects = null;
		try {
			if (this.dao == null)
				this.dao = DAOFactory.getDAO(this.jbClass, this.initmap);

			logger.debug("getObjects(query,paramNames,values,types): jbclass="
					+ this.jbClass.getName());
			this.decorate(this.dao);
			objects = this.dao.retrieve(_query, _paramNames, _values, _types);
		} catch (IsManException de) {
			if (de.isI18n()
					|| (de.getMessage() != null && de.getMessage().contains(
							"error."))) {
				this.setErrorKey(de.getMessage());
				logger.debug(
						"getObjects(query,paramNames,values,types): exception encountered",
						de);
			} else {
				this.setErrorKey("error.isman.query");
				logger.error(
						"getObjects(query,paramNames,values,types): exception encountered",
						de);
			}
		}
		return objects;
	}

	/**
	 * where stuff.
	 * 
	 */
	@SuppressWarnings("unchecked")
	public Collection getObjectsWhere(String _attrName, String _attrValue) {
		this.errKey = null;
		Collection objects = null;
		try {
			if (this.dao == null)
				this.dao = DAOFactory.getDAO(jbClass, initmap);

			this.decorate(dao);
			objects = this.dao.retrieveWhere(_attrName, _attrValue);
		} catch (IsManException de) {
			// Errors are only logged here and no error key is set, so hasError stays false after a
			// failure.
			logger.error("DAOProxy getObjects(): ", de);
		}
		return objects;
	}

	/**
	 * where stuff with prepared statement construct
	 * 
	 */
	@SuppressWarnings("unchecked")
	public Collection getObjectsWhere(String _where, Object[] _vals,
			String[] _typs) {
		this.errKey = null;
		Collection objects = null;
		try {
			if (this.dao == null)
				this.dao = DAOFactory.getDAO(jbClass, initmap);

			this.decorate(dao);
			objects = this.dao.retrieveWhere(_where, _vals, _typs);
		} catch (IsManException de) {
			logger.error("DAOProxy getObjects(): ", de);
		}
		return objects;
	}

	/**
	 * Load by key.
	 * 
	 */
	public Object load(Long _key) {
		this.errKey = null;
		Object bean = null;
		try {
			if (this.dao == null)
				this.dao = DAOFactory.getDAO(jbClass, initmap);

			this.decorate(dao);
			bean = this.dao.load(_key);
		} catch (IsManException ise) {
			logger.error("load(key) Exception found:", ise);
			try {
				// On failure the caller gets a fresh empty bean instead of null and no error key
				// is set. Null comes back only if instantiation also fails.
				bean = jbClass.newInstance();
			} catch (Throwable t) {
				logger
						.error(
								"load(key) Exception again while trying "
										+ "to instantiate a new instance of the databean:",
								t);
			}
		}
		return bean;
	}

	/**
	 * Load by key.
	 * 
	 */
	public Collection load(Long[] _keys) {
		this.errKey = null;
		Collection beans = null;
		try {
			if (this.dao == null)
				this.dao = DAOFactory.getDAO(jbClass, initmap);

			this.decorate(dao);
			beans = this.dao.load(_keys);
		} catch (IsManException ise) {
			this.setErrorKey(ise.getMessage());
			logger.error("load(int[]) Exception found:", ise);
		}
		return beans;
	}

	/**
	 * Convenience method for loading databeans of the given class by the keys
	 * of the given databeans.
	 */
	@SuppressWarnings("unchecked")
	public Collection<? extends Databean> load(
			Collection<? extends Databean> beans, Class targetClass) {
		Class currentClass = jbClass;
		Collection rv = new ArrayList();
		// For a null or empty bean collection or a null target class, this returns an empty list
		// without touching the DAO.
		if (beans != null && !beans.isEmpty() && targetClass != null) {
			// One key per bean; for example, three beans give a three-element key array.
			Long[] keys = new Long[beans.size()];
			int i = 0;
			Iterator iterator = beans.iterator();
			while (iterator.hasNext()) {
				keys[i] = ((Databean) iterator.next()).getKey();
				i++;
			}
			// Both setJbClass calls run reset(). Any fetchProps, orderBy, paging settings, and the
			// error key set by load(keys) are cleared once the original class is restored.
			this.setJbClass(targetClass);
			rv = this.load(keys);
			this.setJbClass(currentClass);
		}
		return rv;
	}

	/**
	 * Load by key and fetch the given properties.
	 */
	public Object fetch(Long _key, String[] _props) {
		this.errKey = null;
		Object bean = null;
		try {
			if (this.dao == null)
				this.dao = DAOFactory.getDAO(jbClass, initmap);

			this.decorate(dao);
			bean = this.dao.fetch(_key, _props);
		} catch (IsManException ise) {
			logger.error("fetch(key,props) Exception found:", ise);
			try {
				bean = jbClass.newInstance();
			} catch (Throwable t) {
				logger.error("fetch(key, props) Exception again while trying "
						+ "to instantiate a new instance of the databean:", t);
			}
		}
		return bean;
	}

	/**
	 * Loads one record from a simple query DB lookup as per the DAO.fetch
	 * method.
	 * 
	 * @param attr
	 * @param value
	 * @param _props
	 * @return
	 * @see DAO#fetch(String,Object,String[])
	 */
	public Object fetch(String attr, Object value, String[] _props) {
		this.errKey = null;
		Object bean = null;
		try {
			if (this.dao == null)
				this.dao = DAOFactory.getDAO(jbClass, initmap);

			this.decorate(this.dao);
			bean = this.dao.fetch(attr, value, _props);
		} catch (IsManException ise) {
			logger.error("fetch(attr, value, props) Exception found:", ise);
			// Unlike fetch(Long, String[]), this overload records an error key as well as
			// returning a fresh bean.
			this.setErrorKey("error.isman.fetch");
			try {
				bean = jbClass.newInstance();
			} catch (Throwable t) {
				logger
						.error(
								"fetch(attr, value, props) Exception again while trying "
										+ "to instantiate a new instance of the databean:",
								t);
			}
		}
		return bean;
	}

	/**
	 * Creates one object after stamping its dependents.
	 * 
	 */
	public Object create(Object _obj, boolean _newTx) {
		this.errKey = null;
		// A null bean returns null without creating the DAO.
		if (_obj == null) {
			logger.info(">create(): bean argument is null");
			return null;
		}
		Object obj = null;
		try {
			if (this.dao == null)
				this.dao = DAOFactory.getDAO(jbClass, initmap);

			this.decorate(dao);
			Databean beanTemplate = (Databean) _obj;
			// Dependents are stamped before the DAO call, so they are set even when the create
			// then fails.
			beanTemplate.stampDependents();
			obj = this.dao.create(beanTemplate, _newTx);
		} catch (IsManDuplicateIdentityException de) {
			// Duplicate-identity exceptions whose message mentions a referential integrity
			// violation get the constraint key instead of the duplicate key.
			if (de.getMessage() != null
					&& de.getMessage().contains(
							"referential integrity violation")) {
				this.setErrorKey("error.isman.referentialConstraint");
			} else {
				this.setErrorKey("error.isman.duplicate.identity");
			}
			logger.debug("create(): duplicate identity error: "
					+ de.getMessage());
		} catch (IsManException ise) {
			// Create never rethrows. Failures set an error key and return null.
			if (ise.getMessage() != null
					&& ise.getMessage().contains("error.")) {
				this.setErrorKey(ise.getMessage());
				logger.debug("create(): Exception found - ", ise);
			} else {
				this.setErrorKey("error.isman.create");
				logger.error("create(): Exception found - ", ise);
			}
		}
		return obj;
	}

	/**
	 * Updates the object. Throws transaction related exceptions for use in multi
	 * method transactions.
	 * 
	 */
	public Object update(Object _obj, boolean _newTx) throws IsManException {
		this.errKey = null;
		if (_obj == null) {
			logger.info(">update(): null databean argument");
			return null;
		}
		Object obj = null;
		try {
			if (this.dao == null)
				this.dao = DAOFactory.getDAO(jbClass, initmap);

			this.decorate(dao);
			Databean bean = (Databean) _obj;
			bean.stampDependents();
			obj = this.dao.store(bean, _newTx);
		} catch (IsManDuplicateIdentityException de) {
			IsManDuplicateIdentityException de2 = de;
			if (de2.getMessage() != null
					&& de2.getMessage().contains(
							"referential integrity violation")) {
				this.setErrorKey("error.isman.referentialConstraint");
				// The original exception is replaced by one carrying only the constraint key, so
				// callers up the stack see that key as the message.
				de2 = new IsManDuplicateIdentityException(
						"error.isman.referentialConstraint", true);
			} else {
				this.setErrorKey("error.isman.duplicate.identity");
			}
			logger.debug(">update(): " + de2.getMessage());
			throw de2;
		} catch (IsManException ise) {
			if (ise.getMessage() != null
					&& ise.getMessage().contains("referential integrity violation")) {
				// This branch uses the key "error.isman.referentialIntegrity", not the
				// "referentialConstraint" key used for duplicate-identity exceptions.
				this.setErrorKey("error.isman.referentialIntegrity");
				logger.debug("update(): exception encountered", ise);
				throw new IsManException("error.isman.referentialIntegrity", true);
			} else if (ise.isI18n()
					|| (ise.getMessage() != null && ise.getMessage().contains("error."))) {
				this.setErrorKey(ise.getMessage());
				logger.debug("update(): exception encountered", ise);
				throw ise;
			}
			// Only failures with no recognised key reach here. They are not rethrown, and the
			// method returns null.
			this.setErrorKey("error.isman.update");
			logger.error("update(): exception encountered", ise);
		}
		return obj;
	}

	/**
	 * Sets the active and deleted flags for this record and stores it.
	 * 
	 */
	public void delete(Object _obj) {
		this.errKey = null;
		try {
			if (this.dao == null)
				this.dao = DAOFactory.getDAO(jbClass, initmap);

			// A soft delete: the bean is flagged and stored, not removed. The flags are changed on
			// the caller's object before the store, so they stay changed if the store fails.
			Databean bean = (Databean) _obj;
			bean.setDeleted(true);
			bean.setActive(false);
			this.dao.store(_obj);
		} catch (IsManException ise) {
			if (ise.getMessage() != null
					&& ise.getMessage().indexOf(
							"referential integrity violation") >= 0) {
				this.setErrorKey("error.isman.referentialIntegrity");
				logger.debug("delete(): exception encountered", ise);
			} else {
				this.setErrorKey("error.isman.delete");
				logger.error("delete(): exception encountered", ise);
			}
		}
	}

	/**
	 * Removes the bean from persistence.
	 * 
	 */
	public void incinerate(Object _obj) {
		this.errKey = null;
		try {
			if (this.dao == null)
				this.dao = DAOFactory.getDAO(jbClass, initmap);

			// Removes the record physically. Like delete, it skips decorate, so proxy settings are
			// not passed on.
			this.dao.remove(_obj);
		} catch (IsManException ise) {
			if (ise.getMessage() != null
					&& ise.getMessage().indexOf(
							"referential integrity violation") >= 0) {
				this.setErrorKey("error.isman.referentialIntegrity");
				logger.debug("incinerate(): exception encountered", ise);
			} else {
				this.setErrorKey("error.isman.incinerate");
				logger.error("incinerate(): exception encountered", ise);
			}
		}
	}

	/**
	 * Performs a task after the fact to the object given using the context map.
	 * The task gets an instance from the given task Class and performs the task
	 * using the object and context parameters. IsManExceptions are rethrown;
	 * other exceptions set an error key, are logged and null is returned.
	 * 
	 * @param obj
	 * @param taskClass
	 * @param params
	 * @return
	 * @throws IsManException
	 */
	@SuppressWarnings("unchecked")
	public Collection performTask(Object obj, Class taskClass,
			Map<String, Object> params) throws IsManException {
		this.errKey = null;
		Collection rv = null;
		try {
			if (this.dao == null)
				this.dao = DAOFactory.getDAO(jbClass, initmap);
			this.decorate(dao);
			// taskClass needs a public no-arg constructor and must implement DAOTask. Failures
			// there are caught below and set "error.isman.performTask".
			DAOTask task = (DAOTask) taskClass.newInstance();
			rv = this.dao.performTask(obj, task, params);
		} catch (IsManException imex) {
			// These exceptions may be i18n in nature. If so, the message needs
			// to be shown.
			throw imex;
		} catch (Exception t) {
			this.setErrorKey("error.isman.performTask");
			logger.error("performTask(): Exception", t);
		}

		return rv;
	}
	
	

}
