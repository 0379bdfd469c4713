/*
 * Generic Hibernate data access for one entity class. Each operation builds an anonymous
 * DBTransaction: its trxOperation runs the query, save, update or delete against the Session it
 * receives, and its initialize hook forces the associations named in fetchProps once results come
 * back. Ordering, fetch properties, paging and the stateless flag are instance state set through
 * setters and read by every later call, so a page set once keeps applying to each retrieval until
 * it is reset. Collection retrievals pick a stateless or normal run by that flag, while single-key
 * loads, fetches, creates, stores and removes always go through execute. Queries are HQL strings
 * built around the entity's fully qualified class name.
 */
package biz.raldanix.dao.hibernate;

import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAO;
import biz.raldanix.dao.DAOException;
import biz.raldanix.dao.DAOTask;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.TypeTokens;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.hibernate.type.NullableType;
import org.hibernate.type.Type;

/**
 * A generic implementaion of Data Access Object using Hibernate.
 *
 */
public class DAOImpl implements DAO{

	public static int BATCH_SIZE = 20;

	/**
	 * Handed to DAOTask implementations under the key "initMap" in performTask; no other method
	 * here reads it.
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	protected Map initMap;
	/**
	 * Entity every query targets: its fully qualified name is spliced into HQL and it is passed to
	 * each transaction run, so it must be set before any operation.
	 */
	protected Class entityClass;
	protected static Log logger = LogFactory.getLog(DAOImpl.class); 
	/**
	 * Association property names forced to load after retrieval; the collection path does nothing
	 * extra when this is null or empty.
	 */
	protected Object[] fetchProps;
	/**
	 * Raw HQL ordering appended after "order by"; the where-clause retrieval prefixes it with the
	 * alias, so "name" becomes "order by BEAN.name".
	 */
	protected String orderBy;
	/**
	 * Maximum rows per retrieval when above zero; zero or less leaves the result unbounded.
	 */
	private int pageSize;
	/**
	 * One-based page index: one or less starts at the first row, and page n starts at
	 * pageSize*(n-1).
	 */
	private int pageNumber;
	/**
	 * Held only through its accessors here; retrievePage takes its count query as an argument
	 * instead.
	 */
	private String countQuery;
	private boolean stateless;
	
	public DAOImpl(){
	}

	public DAOImpl(Class entity){
		this.entityClass = entity;
	}

	@SuppressWarnings("unchecked")
	public DAOImpl(Class entity, Map initMap){
		this.entityClass = entity;
		this.initMap = initMap;
	}

	/**
	 * When set, retrieval operations are executed against a session of their own
	 * (SessionManager.getStatelessSession) instead of the DAO's current session.
	 */
	public void setStateless(boolean stateless) {
		this.stateless = stateless;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public Object[] getFetchProps() {
		return fetchProps;
	}

	public void setFetchProps(Object[] fetchProps) {
		this.fetchProps = fetchProps;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
	
	public void setCountQuery(String countqry){
		this.countQuery = countqry;
	}
	public String getCountQuery() {
		return countQuery;
	}

	/**
	 * @return the entityClass
	 */
	public Class getEntityClass() {
		return entityClass;
	}

	/**
	 * @param entityClass the entityClass to set
	 */
	public void setEntityClass(Class entityClass) {
		this.entityClass = entityClass;
	}

	/**
	 * @return the initMap
	 */
	@SuppressWarnings("unchecked")
	public Map getInitMap() {
		return initMap;
	}

	/**
	 * @param initMap the initMap to set
	 */
	@SuppressWarnings("unchecked")
	public void setInitMap(Map initMap) {
		this.initMap = initMap;
	}

	@SuppressWarnings("unchecked")
	public Collection retrieve() throws IsManException {
		// A null attribute adds no extra condition, so this returns every row with deleted false
		// and active true, subject to orderBy and paging.
		return retrieveWhere(null, null);
	}

	public Collection retrieve(final StringBuffer buffer) throws IsManException {
		// The buffer text becomes the whole clause after "AS BEAN" with no parameters, so it must
		// carry its own where keyword and use the BEAN alias.
		return retrieveWhere(buffer.toString(), null, null);
	}

	@SuppressWarnings("unchecked")
	public Collection retrieve(Long lower, Long upper) throws IsManException{
		throw new UnsupportedOperationException();
	}

	/**
	 * 
	 * @param qry a named query, or the query itself if it contains a space
	 * @param paramnames
	 * @param values
	 * @param types: Hibernate types, not Java types
	 * @return the matching entities
	 * @throws IsManException
	 */
	@SuppressWarnings("unchecked")
	public Collection retrieve(final String qry, final String[] paramnames, final Object[] values, final String[] types)
			throws IsManException {
		DBTransaction trans = new DBTransaction(){

			@SuppressWarnings({ "unchecked", "deprecation" })
			protected Object trxOperation(Session session) throws Exception {
				Query query;
				// A string with no space is taken as a mapped query name, so "Item.all" is looked
				// up by name while "from Item" is parsed as HQL.
				if (!qry.contains(" ")) { //see if it's a name
					query = session.getNamedQuery(qry);
				} else {
					query = session.createQuery(qry);
				}
				logger.debug("retrieve(qry, paramNames, values, types): QUERY=" + query.getQueryString());
				// Binding happens only when values and types are both present with equal lengths;
				// with no names, values bind positionally in array order.
				if (values!=null && types!=null && values.length==types.length){
					logger.debug("retrieve(qry, paramNames, values, types): setting query params: " + values.length);
					Type[] htypes = HibernateUtils.convertTypes(types);
					if (paramnames==null){
						query.setParameters(values, htypes);
					} else {
						// Named binding needs exactly one name per value, else the call fails
						// before any parameter is set.
						if (paramnames.length != values.length) {
							throw new DAOException("error.dao.param.name.mismatch", true);
						}
						for (int i=0;i<values.length;i++){
							// The type token picks the binding: array and list tokens expand the
							// value into a parameter list for an IN test, any other token binds a
							// single value.
							if (TypeTokens.isArray(types[i])) {
								query.setParameterList(paramnames[i], (Object[])values[i], htypes[i]);
							} else if (TypeTokens.isList(types[i])) {
								query.setParameterList(paramnames[i], (Collection) values[i], htypes[i]);
							} else {
								query.setParameter(paramnames[i], values[i], htypes[i]);
							}
						}
					}
				} else if ((values==null && types!=null) || 
						(types!=null && types.length != values.length)){
					throw new DAOException("error.dao.param.mismatch",true);
				} else if ((types==null && values!=null) || (values!=null && types.length != values.length)){
					throw new DAOException("error.dao.param.type.mismatch",true);
				}
				query.setReadOnly(true);
				if (pageSize > 0) {
					query.setMaxResults(pageSize);
				}

				// Example: pageSize 10 and pageNumber 4 skip 30 rows and return at most 10.
				if (pageNumber > 1) {
					query.setFirstResult(pageSize * (pageNumber - 1));
				}
				Collection result = query.list();
				logger.debug(ConvertUtils.getClassFQN(entityClass).concat(": retrieve: collection size is ").concat(String.valueOf(result!=null? result.size(): 0)));
				return result;
			}
			@SuppressWarnings("unchecked")
			public void initialize(Object results, Object[] args) throws Exception {
				initializeLazyAssociations((Collection) results);
			}
		};

		// The stateless flag picks which DBTransaction entry point runs the work; the result is
		// cast to a collection.
		return stateless? (Collection) trans.executeStateless(entityClass) : (Collection) trans.execute(entityClass);
	}

	/**
	 * Positional variant: null names make values bind in order through setParameters.
	 */
	@SuppressWarnings("unchecked")
	public Collection retrieve(final String qry, final Object[] values, final String[] types)
			throws IsManException {
		//No more param names, everything is positional. 
		return retrieve(qry, null, values, types);
	}

	/**
	 * Retrieves one page of results along with the overall count given by the count query.
	 *
	 * @return an array holding the page's collection and the overall size as a Long
	 */
	@SuppressWarnings("unchecked")
	public Object[] retrievePage(final int pagesize, final int pageNumber, final String qry, final String countqry,
			final Object[] values, final String[] types) throws IsManException {
		DBTransaction trans = new DBTransaction(){

			@SuppressWarnings({ "unchecked", "deprecation" })
			protected Object trxOperation(Session session) throws Exception {
				// Paging comes from the arguments here, not from the instance fields, and max
				// results is set unconditionally.
				String cqry = countqry;
				Query query;
				if (!qry.contains(" ")) { //see if it's a name
					query = session.getNamedQuery(qry);
				} else {
					query = session.createQuery(qry);
				}
				// A count query with no space is a mapped query name; its HQL text is fetched so
				// it can be re-created below.
				if (!ConvertUtils.isBlank(countqry) && !countqry.contains(" ")) {
					cqry = session.getNamedQuery(countqry).getQueryString();
				}
				Type[] htypes = null;
				if (values!=null && types!=null && values.length==types.length){
					logger.debug("retrievePage(): setting query params: " + values.length);
					htypes = HibernateUtils.convertTypes(types);
					for (int i=0;i<values.length;i++){
						// Positions are zero-based, so values[0] fills the first question mark.
						query = query.setParameter(i, values[i], htypes[i]);
					}
				} else if ((values==null && types!=null) || 
						(types!=null && types.length != values.length)){
					throw new DAOException("error.dao.param.mismatch",true);
				} else if ((types==null && values!=null) || (values!=null && types.length != values.length)){
					throw new DAOException("error.dao.param.type.mismatch",true);
				}
				query.setMaxResults(pagesize);
				if (pageNumber > 1) {
					query.setFirstResult(pagesize * (pageNumber - 1));
				}
				query.setReadOnly(true);
				Collection result = query.list();
				logger.debug(ConvertUtils.getClassFQN(entityClass).concat(": retrievePage: collection size is ").concat(String.valueOf(result!=null? result.size(): 0)));
				long total = 0L;
				if (!ConvertUtils.isBlank(cqry)) {
					Query countQuery = session.createQuery(cqry);
					// only bind parameters if the count query has positional ones
					if (cqry.indexOf('?') != -1) {
						// The same values and converted types as the page query are reused, so the
						// count query must list its placeholders in the same order.
						countQuery.setParameters(values, htypes);
					}
					// The first row of the count result is read as the Long total; with a blank
					// count query the total stays 0.
					total = (Long) countQuery.iterate().next();
					logger.debug("retrievePage(): OVERALL SIZE=" + total);
				}
				// Lazy members are initialized inside the operation and the initialize hook below
				// is left empty, because this operation returns an array rather than a collection.
				try {
					initializeLazyAssociations(result);
				} catch (Exception e) {
					logger.error("retrievePage(): ERROR while initializing lazy associations", e);
					throw new DAOException(e.getMessage());
				}
				// Example: a page of 10 beans and a total of 57 come back as {collection, 57L};
				// index 0 is the page, index 1 the count.
				return new Object[]{result, total};
			}

			@Override
			public void initialize(Object results, Object[] args) throws Exception {
			}
		};

		return stateless? (Object[]) trans.executeStateless(entityClass) : (Object[]) trans.execute(entityClass);
	}

	/**
	 * Retrieves all non-deleted, active objects whose attribute 'attrName' matches value 'attrValue'.
	 *
	 * @param attrName the name of the attribute
	 * @param attrValue the possible value of the attribute (exact match), or "null" / "not null"
	 * @return All objects whose attribute 'attrName' matches value 'attrValue'
	 * @throws IsManException
	 */
	@SuppressWarnings("unchecked")
	public Collection retrieveWhere(final String attrName, final String attrValue) throws IsManException {

		// Only rows with deleted false and active true are returned; those two flags fill the two
		// positional markers.
		DBTransaction trans = new DBTransaction(){

			@SuppressWarnings("unchecked")
			protected Object trxOperation(Session session){
				StringBuilder budd = new StringBuilder(512);
				NullableType valueType = null;
				budd.append("from ");
				budd.append(ConvertUtils.getClassFQN(entityClass));
				budd.append(" where deleted=? AND active=?");
				// Name and value must both be non-null to add a condition; "null" and "not null",
				// in any case, become IS NULL or IS NOT NULL tests with nothing bound.
				if (attrName!=null && attrValue!=null){
					budd.append(" AND ");
					budd.append(attrName);
					if ("null".equalsIgnoreCase(attrValue)){
						budd.append(" is null");
					} else if ("not null".equalsIgnoreCase(attrValue)) {
						budd.append(" is not null");
					} else {
						// The attribute's mapped type comes from the class metadata and must be a
						// NullableType; fromStringValue converts the text, so "42" on a long
						// property binds as 42L.
						budd.append("=:value");
						// the value is bound as the attribute's mapped type
						valueType = (NullableType) session.getSessionFactory()
								.getClassMetadata(ConvertUtils.getClassFQN(entityClass)).getPropertyType(attrName);
					}
				}
				if (orderBy != null){
					budd.append(" order by ");
					budd.append(orderBy);
				}
				// FALSE goes to deleted=? and TRUE to active=?, in that order.
				Object[] params = new Object[]{Boolean.FALSE, Boolean.TRUE};
				Type[] types = new Type[]{Hibernate.BOOLEAN, Hibernate.BOOLEAN};
				Query query = session.createQuery(budd.toString());
				query.setReadOnly(true);
				query.setParameters(params, types);
				if (valueType != null) {
					query.setParameter("value", valueType.fromStringValue(attrValue), valueType);
				}
				if (pageSize > 0) {
					query.setMaxResults(pageSize);
				}

				if (pageNumber > 1) {
					query.setFirstResult(pageSize * (pageNumber - 1));
				}
				Collection result = query.list();
				logger.debug(ConvertUtils.getClassFQN(entityClass).concat(": retrieved collection size is ")
						.concat(String.valueOf(result != null ? result.size() : 0)));
				return result;
			}
			public void initialize(Object results, Object[] args) throws Exception {
				initializeLazyAssociations((Collection) results);
			}
		};

		return stateless?(Collection) trans.executeStateless(entityClass) : (Collection) trans.execute(entityClass);
	}

	/*
	 * Retrieves distinct entities matching the given where clause, with typed positional parameters.
	 */
	public Collection retrieveWhere(final String sqlWhereClause, final Object[] values, final String[] types) 
	throws IsManException {

		// Checked before any transaction; a null array on either side skips this check and, later,
		// skips binding.
		if (types != null && values != null && types.length != values.length){
			throw new IsManException("Each object value must have a matching type entry", "error.dao.retrievewhere");
		}

		DBTransaction trx = new DBTransaction(){

			@SuppressWarnings("deprecation")
			@Override
			protected Object trxOperation(Session session) {

				Type[] hiberTypes = HibernateUtils.convertTypes(types);
				StringBuilder budd = new StringBuilder(512);
				// DISTINCT and the alias BEAN are fixed, so the supplied clause addresses
				// properties as BEAN.x, and duplicate rows from joins collapse to one bean.
				budd.append("select DISTINCT BEAN FROM ");
				budd.append(ConvertUtils.getClassFQN(entityClass));
				budd.append(" AS BEAN ");
				budd.append(sqlWhereClause);
				budd.append(orderBy != null? " order by BEAN." + orderBy : "");

				Query query = session.createQuery(budd.toString());
				query.setReadOnly(true);
				if(values != null && types != null){
					query.setParameters(values, hiberTypes);
				}
				if (pageSize > 0) {
					query.setMaxResults(pageSize);
				}

				if (pageNumber > 1) {
					query.setFirstResult(pageSize * (pageNumber - 1));
				}
				Collection result = query.list();
				logger.debug(ConvertUtils.getClassFQN(entityClass).concat(": retrieveWhere: collection size is ").concat(String.valueOf(result!=null? result.size(): 0)));
				return result;
			}
			public void initialize(Object results, Object[] args) throws Exception {
				initializeLazyAssociations((Collection) results);
			}
		};
		return stateless? (Collection) trx.executeStateless(entityClass) : (Collection) trx.execute(entityClass);
	}

	@SuppressWarnings("unchecked")
	public Collection retrievePartial(Long lower, Long upper) throws IsManException{
		throw new UnsupportedOperationException();
	}

	/**
	 * Null or negative keys return null with no transaction; session.load may return an
	 * uninitialized proxy, and fetchProps goes to execute for this one object.
	 */
	public Object load(final Long key) throws IsManException {
		logger.debug("load(key): entering");
		if (key != null && key >= 0){
			return new DBTransaction(){
				protected Object trxOperation(Session session) throws Exception {
					return session.load(entityClass, key);
				}
			}.execute(entityClass, fetchProps);
		}
		logger.debug("load(key): argument is null, returning null");
		return null;	
	}

	public Collection load(final Long[] keys) throws IsManException {
		logger.debug("load(keys[]): entering");
		if (keys == null) {
			return new ArrayList();
		}
		boolean shortCircuit = false;
		// The scan stops at the first null or negative key, and one such key makes the call return
		// an empty list rather than a partial one.
		for (int i=0, lenk=keys.length; i<lenk && !shortCircuit;i++) {
			if(keys[i] == null || keys[i] < 0) {
				shortCircuit = true;
			}
		}
		if (shortCircuit){
			logger.debug("load(keys[]: argument is null, returning an empty collection");
			return new ArrayList();
		}

		DBTransaction dbt = new DBTransaction(){
			@Override
			protected Object trxOperation(Session session) throws Exception {
				logger.debug("load(keys[]: transaction begin");
				Collection coll = new ArrayList();
				for (Long key : keys){
					// Keys of zero pass the scan above but add no element here.
					if (key!=null && key>0){
						coll.add(session.load(entityClass, key));
					}
				}
				logger.debug("load(keys[]: comitting transaction");
				return coll;
			}
			@SuppressWarnings("unchecked")
			public void initialize(Object results, Object[] args) throws Exception {
				initializeLazyAssociations((Collection) results);
			}
		};
		return stateless? (Collection) dbt.executeStateless(entityClass) : (Collection) dbt.execute(entityClass);
	}

	/**
	 * Matches the property named key through a Criteria query; uniqueResult gives null for no
	 * match and fails if several rows match; initialize then forces lazyprops and fetchProps on
	 * the bean.
	 */
	public Object fetch(final Long key, final String[] lazyprops) throws IsManException {
		logger.debug("fetch(..): updating databean");
		if (key != null && key >= 0){
			return new DBTransaction(){
				protected Object trxOperation(Session session) throws Exception {
					return session.createCriteria(entityClass).add(Expression.eq("key", key)).uniqueResult();
				}

				@Override
				public void initialize(Object result, Object[] args) throws Exception {
					initializeLazyAssociations(result, lazyprops);
				}

			}.execute(entityClass, fetchProps);
		}
		logger.debug("fetch(key, props): argument is null, returning null");
		return null;
	}

	/**
	 * qry is used as a property name compared for equality with value; each lazy property is
	 * join-fetched in the same select, then initialized again together with fetchProps.
	 */
	public Object fetch(final String qry, final Object value, final String[] lazyprops) throws IsManException {
		logger.debug("fetch(...): updating databean");
		if (qry != null && value != null){
			return new DBTransaction(){
				protected Object trxOperation(Session session) throws Exception {
					Criteria crit = session.createCriteria(entityClass);
					if (lazyprops != null && lazyprops.length > 0) {
						for (String lazy : lazyprops){
							crit = crit.setFetchMode(lazy, FetchMode.JOIN);
						}
					}
					return crit.add(Expression.eq(qry, value)).uniqueResult();
				}

				@Override
				public void initialize(Object result, Object[] args) throws Exception {
					initializeLazyAssociations(result, lazyprops);
				}

			}.execute(entityClass, fetchProps);
		}

		logger.debug("fetch(attr, value, props): argument is null, returning null");
		return null;
	}

	/**
	 * When creating objects of type <code>Databean</code> this method allows for 
	 * reloading the bean after it has been saved to the database, so that application
	 * code sees the values present in the database.
	 * 
	 * @param reloadBean whether or not to refresh the bean
	 */
	@SuppressWarnings("unchecked")
	public Object create(final Object obj, final boolean reloadBean) throws IsManException{
		logger.debug("create(..): creating a given databean");
		// obj is cast to Databean and assigned before super.execute so trxOperation can read
		// dbbean; a non-Databean fails with ClassCastException.
		return new DBTransaction(){

			@SuppressWarnings("deprecation")
			@Override
			public Object execute(Class targetClass, Object[] lazyprops) throws IsManException {
				dbbean = (Databean) obj;
				return super.execute(targetClass, lazyprops);
			}

			protected Object trxOperation(Session session) throws Exception {
				Serializable key = session.save(dbbean);
				Object entity = null;
				if (reloadBean) {
					// Reload reads the row by its generated key in a fresh session, so the
					// returned bean shows the values as stored; without reload the method returns
					// null.
					trxCommit(); // commit, close and reopen a new session
					closeSession();
					Session newSession = getSession();
					trxBegin();
					entity = newSession.get(dbbean.getClass(), key);
				}
				return entity;
			}

			@SuppressWarnings("unchecked")
			@Override
			public void initialize(Object result, Object[] args) throws Exception {
				// Lazy initialization runs only for a reloaded bean, since otherwise the result is
				// null.
				if (reloadBean) {
					super.initialize(result, args);
				}
			}
		}.execute(entityClass, fetchProps);

	}

	public void create(final Object obj) throws IsManException{
		create(obj, false);
	}

	@SuppressWarnings("unchecked")
	public void create(final Collection items) throws IsManException{
		// Each item goes through its own create call and transaction run.
		if (items != null) {
			for (Object obj : items){
				create(obj);
			}
		}
	}

	public void store(final Object obj) throws IsManException{
		store(obj, false);
	}

	public Object store(final Object obj, final boolean reload) throws IsManException{
		logger.debug("store(..): updating databean");
		return new DBTransaction(){
			// Here dbbean is set in setup instead of an execute override; Hibernate's update
			// expects a bean with an existing identifier.
			protected void setup(){
				dbbean = (Databean) obj;
			}

			@Override
			protected Object trxOperation(Session session) throws Exception {
				session.update(dbbean);
				Object entity = null;
				if (reload) {
					trxCommit();
					closeSession();
					Session newSession = getSession();
					trxBegin();
					// The reload reads by the bean's own key, using the class resolved from
					// entityClass.
					entity = newSession.get(
							ConvertUtils.getActualClass(entityClass), dbbean.getKey());
				}
				return entity;
			}

		}.execute(entityClass, fetchProps);
	}

	@SuppressWarnings("unchecked")
	public void store(final Collection items) throws IsManException{
		if (items != null) {
			for (Object obj : items){
				store(obj);
			}
		}
	}

	public int remove(final Long key) throws IsManException{
		logger.debug("remove(key): removing an object given it's primary key");
		// Only keys of one or more reach the database; others return 0 with no transaction.
		if (key!=null && key>=1){
			DBTransaction trx = new DBTransaction(){
				protected Object trxOperation(Session session) throws Exception {
					// A bulk HQL delete goes straight to the table, bypassing session cascades,
					// and returns the affected row count.
					Query delquery = session.createQuery(MessageFormat.format("delete {0} a where a.key=:key", ConvertUtils.getClassFQN(entityClass)));
					return delquery.setParameter("key", key, Hibernate.LONG).executeUpdate();
				}

				@Override
				public void initialize(Object result, Object[] args)
						throws Exception {
				}
			};
			return (Integer) trx.execute(entityClass);
		}
		return 0;
	}

	public int remove(Object obj) throws IsManException{
		logger.debug("remove(obj): removing a given object");
		// obj must be a Databean; a non-persistent bean is not deleted and yields 0.
		if (obj!=null && ((Databean)obj).isPersistent()){
			return remove(((Databean)obj).getKey());
		}
		return 0;
	}

	public int remove(final Collection objects) throws IsManException {
		logger.debug("remove(obj): removing a given list of objects");
		if (objects == null) return 0;
		DBTransaction trx = new DBTransaction(){
			protected Object trxOperation(Session session) throws Exception {
				// The collection is bound as the IN list compared with a.key, so its elements must
				// be key values.
				Query query = session.createQuery(MessageFormat.format("delete {0} a where a.key in (:objects)", ConvertUtils.getClassFQN(entityClass)));
				int nrows = query.setParameterList("objects", objects).executeUpdate();
				logger.info("remove(objs): deleted " + nrows + " objects");
				return nrows;
			}

			@Override
			public void initialize(Object result, Object[] args)
					throws Exception {
			}
		};
		return (Integer) trx.execute(entityClass);
	}

	@SuppressWarnings("unchecked")
	public Collection performTask(Object obj, DAOTask task, Map<String, Object> param) throws IsManException{
		if (obj!=null){
			logger.debug("performTask(): databean class -> " + obj.getClass().getName());
		}
		try {
			// A caller's map is changed in place: initMap and fetchProps are added under "initMap"
			// and "lazy members", overwriting those keys.
			Map map = param;
			if (map == null) {
				map = new HashMap();
			}
			map.put("initMap", initMap);
			map.put("lazy members", fetchProps);		
			// The task runs outside any DBTransaction here, and its result gets fetchProps
			// initialized on each element.
			Collection result = task.execute(obj, map);
			initializeLazyAssociations(result);
			return result;
		} catch (IsManException dae){
			throw dae;
		} catch (Exception e){
			// Other exceptions are wrapped with their cause when one exists, else with the
			// exception itself, keeping the original message.
			IsManException dae = null;
			if (e.getCause() == null){
				dae = new IsManException(e.getMessage(), e);
			} else {
				dae = new IsManException(e.getMessage(), e.getCause());
			}
			throw dae;
		}
	}

	@SuppressWarnings("unchecked")
	protected void initializeLazyAssociations(Object results, Object[] initProps) throws Exception{
		// Explicit properties come first, then fetchProps; a null on either side is skipped, so
		// the combined array may be empty.
		List e = new ArrayList();
		if (initProps != null) {
			e.addAll(Arrays.asList(initProps));
		}
		if (fetchProps != null) {
			e.addAll(Arrays.asList(fetchProps));
		}
		HibernateUtils.initializeLazy(results, e.toArray());
	}

	@SuppressWarnings("unchecked")
	protected void initializeLazyAssociations(Collection results) throws Exception{
		// No-op unless there is at least one result and one fetch property; each element is
		// initialized separately.
		if (results!=null && !results.isEmpty() && fetchProps!=null && fetchProps.length>0){
			Iterator iter = results.iterator();
			while(iter.hasNext()){
				HibernateUtils.initializeLazy(iter.next(), fetchProps);
			}
		}
	}
}
