package biz.raldanix.dao;

import biz.raldanix.exceptions.IsManException;

import java.util.Collection;
import java.util.Map;

/**
 * ISMAN DAO interface for Databean persistence objects.
 */
public interface DAO {

	/**
	 * DAOFactory sets the entity class and init map before handing out an instance. DAOProxy
	 * reuses one instance and pushes fetchProps, orderBy, page size, page number, countQuery and
	 * stateless before each retrieval, so these values describe the current call rather than fixed
	 * configuration.
	 */
	public static final String NULL = "null";
	/**
	 * DAOProxy declares its own NULL and NOT_NULL with the same text. They are separate fields, so
	 * a change here does not carry over.
	 */
	public static final String NOT_NULL = "not null";
	public static final String LAZY_MEMBERS = "lazy members";

	/**
	 * Retrieves the value of the orderBy instance variable.
	 */
	String getOrderBy();

	/**
	 * Sets the orderBy instance variable with orderBy.
	 */
	void setOrderBy(String orderBy);

	/**
	 * Retrieves the value of the fetchProps instance variable.
	 */
	Object[] getFetchProps();

	/**
	 * Sets the fetchProps instance variable with fetchProps.
	 */
	void setFetchProps(Object[] fetchProps);

	/**
	 * Retrieves the value of the entityClass instance variable.
	 */
	Class getEntityClass();

	/**
	 * Sets the entityClass instance variable with the given class.
	 */
	void setEntityClass(Class entityClass);

	/**
	 * Retrieves the value of the initMap instance variable, which contains ISMAN
	 * Services definitions among other things.
	 */
	Map getInitMap();

	/**
	 * Sets the initMap instance variable with initMap.
	 */
	void setInitMap(Map initMap);

	/**
	 * Retrieves all the Persistence objects associated with this entity class. 
	 * 
	 */
	Collection retrieve() throws IsManException;

	/**
	 * Query to use for retrieval. paramNames is needed when the named parameters
	 * technique is used in the sql statement.
	 * 
	 */
	Collection retrieve(String query, String[] paramNames, Object[] values, String[] types)
			throws IsManException;

	/**
	 * Query to use for retrieval without parameter names.
	 * 
	 */
	Collection retrieve(String query, Object[] values, String[] types) throws IsManException;

	/**
	 * Retreives a block of entities by keys from first to last.
	 * 
	 */
	Collection retrieve(Long first, Long last) throws IsManException;

	Collection retrieve(StringBuffer contextWhereClause) throws IsManException;

	/**
	 * Returns a page size set of records from the result of the query for the
	 * given page number. 
	 */
	Object[] retrievePage(int pageSize, int page, String query, String firstWhere,
			Object[] values, String[] types) throws IsManException;

	/**
	 * Retrieves using the where clause.
	 * 
	 */
	Collection retrieveWhere(String attrName, String attrValue) throws IsManException;

	/**
	 * Retrieves using the where clause with the given values and types.
	 * 
	 */
	Collection retrieveWhere(String whereClause, Object[] values, String[] types)
			throws IsManException;

	Collection retrievePartial(Long firstKey, Long lastKey) throws IsManException;

	/**
	 * Retrieve the entity bean associated with this dao. 
	 * 
	 */
	Object load(Long ident) throws IsManException;

	/**
	 * DAOProxy.load(Collection, Class) fills this array with one key per databean, in the
	 * collection's iteration order.
	 */
	Collection load(Long[] ids) throws IsManException;

	/**
	 * Loads the databean and fetches the given properties, returning it to the
	 * caller for direct use.
	 * 
	 */
	Object fetch(Long id, String[] props) throws IsManException;

	/**
	 * Looks a record up by a column value instead of the key. DAOProxy passes its attribute name
	 * here unchanged.
	 */
	Object fetch(String column, Object value, String[] props) throws IsManException;

	/**
	 * Creates the bean in the database. Either creates or merges transaction.
	 * 
	 * @param o
	 *            object to create
	 * @param newTx
	 *            true for new transaction
	 * @return object
	 * @throws IsManException
	 *             application exception
	 */
	Object create(Object o, boolean newTx) throws IsManException;

	/**
	 * Creates the given object.
	 * 
	 */
	void create(Object o) throws IsManException;

	void create(Collection objs) throws IsManException;

	/**
	 * Stores the given object into the database.
	 * 
	 */
	void store(Object o) throws IsManException;

	/**
	 * Stores the given databean to the persistence store with possible new trx.
	 * 
	 */
	Object store(Object b, boolean newTrx) throws IsManException;

	void store(Collection objs) throws IsManException;

	/**
	 * Removes the bean.
	 * 
	 */
	int remove(Object o) throws IsManException;

	/**
	 * Removes the collection of beans.
	 * 
	 */
	int remove(Collection objs) throws IsManException;

	/**
	 * Removes the instance associated with the given id.
	 * 
	 */
	int remove(Long id) throws IsManException;

	/**
	 * Executes the task as an after the fact to the given object. The task
	 * will be executed with the given object as the primary workhorse object.
	 * 
	 * @param obj
	 * @param task
	 * @param context
	 * @return
	 */
	Collection performTask(Object obj, DAOTask task, Map<String, Object> context) throws IsManException;

	/**
	 * Sets the paging pageSize value.
	 * 
	 */
	void setPageSize(int pageSize);

	/**
	 * Sets the paging pageNumber value.
	 * 
	 */
	void setPageNumber(int pageNumber);

	/**
	 * @param countQuery The countQuery to set.
	 */
	 void setCountQuery(String countQuery);

	/**
	 * @param stateless
	 *            The stateless to set.
	 */
	void setStateless(boolean stateless);

}
