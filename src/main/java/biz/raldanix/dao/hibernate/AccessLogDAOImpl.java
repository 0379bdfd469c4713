package biz.raldanix.dao.hibernate;

import biz.raldanix.dao.DAO;
import biz.raldanix.dao.DAOException;
import biz.raldanix.dao.DAOTask;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.TypeTokens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.type.NullableType;
import org.hibernate.type.Type;

/**
 * DAO Implementation for Hibernate.
 */
public class AccessLogDAOImpl implements DAO {

    public static int BATCH_SIZE = 20;
    protected static Log logger = LogFactory.getLog(AccessLogDAOImpl.class);

    // default sort specification
    protected String orderBy;

    // the object class for which this DAO is implemented
    protected Class entityClass;

    // initialization data for this DAO
    protected Map initMap;

    // list of field names to fetch on demand (in violation of lazy-loading strategy)
    protected Object[] fetchProps;

    // indicates the number of rows to return - page size
    private int pageSize;

    // indicates which page number out of all pages is to be returned
    private int pageNumber;

    // passed-in name or OQL query to use for getting max number
    // of rows in table (for ex: to count Invoice rows use 'from Invoice' or
    // 'select count(*) from Invoice')
    private String countQuery;

    // indicator whether to use stateful or stateless hibernate transaction
    private boolean stateless;


    public AccessLogDAOImpl() {
    }


    /**
     * @param entClass Hibernate Class
     */
    public AccessLogDAOImpl(Class entClass) {
        this.entityClass = entClass;
    }


    /**
     * @param entClass Hibernate Class
     * @param map      map of parameters
     */
    public AccessLogDAOImpl(Class entClass, Map map) {
        this.entityClass = entClass;
        this.initMap = map;
    }


    /**
     * @param value whether to use Stateful or Stateless Hibernate Transaction
     */
    public void setStateless(boolean value) {
        this.stateless = value;
    }


    /**
     * Returns the sort specification for this list of objects.
     *
     * @return entity orderby
     */
    public String getOrderBy() {
        return this.orderBy;
    }


    /**
     * Sets the sort order of this list of objects.
     *
     * @param orderBy attribute to sort by
     */
    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }


    /**
     * Returns the attribute names to fetch.
     *
     * @return Object[] array of attribute names to fetch
     */
    public Object[] getFetchProps() {
        return this.fetchProps;
    }


    /**
     * Sets the attribute names to fetch
     *
     * @param props array of attribute names to fetch
     */
    public void setFetchProps(Object[] props) {
        this.fetchProps = props;
    }


    /**
     * Sets the max number of rows to return in one page.
     *
     * @param pageSize number of rows to return
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }


    /**
     * Sets the page number of page to return.
     *
     * @param pageNumber page number
     */
    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }


    /**
     * Sets the OQL Query that is used to determine the total number of rows available
     * to read in a given table.
     *
     * @param countQuery query for retrieving total size
     */
    public void setCountQuery(String countQuery) {
        this.countQuery = countQuery;
    }


    /**
     * Gets the OQL Query that is used to determine the total number of rows available
     * to read in a given table.
     *
     * @return count query
     */
    public String getCountQuery() {
        return countQuery;
    }


    /**
     * Returns the enclosing class used by this DAOImpl.
     *
     * @return entity class
     */
    public Class getEntityClass() {
        return entityClass;
    }


    /**
     * Sets the entity class used by this DAOImpl.
     *
     * @param theClazz class
     */
    public void setEntityClass(Class theClazz) {
        this.entityClass = theClazz;
    }


    /**
     * Returns the initMap
     *
     * @return map
     */
    public Map getInitMap() {
        return initMap;
    }


    /**
     * @param map data to initialize
     */
    public void setInitMap(Map map) {
        this.initMap = map;
    }


    /**
     * This method retrieves a list of objects satisfying the Where clause of the given
     * OQL query text.
     *
     * @param qry       OQL query text
     * @param paramName parameter names
     * @param vals      parameter values
     * @param types     value types
     * @return Collection
     * @throws IsManException wrapper
     */
    public Collection retrieve(final String qry, final String[] paramName, final Object[] vals, final String[] types)
            throws IsManException {
        DBTransaction trx = new DBTransaction() {
            public void initialize(Object ret, Object[] props) throws Exception {
                initializeLazyAssociations((Collection) ret);
            }


            protected Object trxOperation(Session dbSess) throws Exception {
                Query q;
                if (!qry.contains(" ")) {
                    q = dbSess.getNamedQuery(qry);
                } else {
                    q = dbSess.createQuery(qry);
                }
                logger.debug("retrieve(qry, paramNames, values, types): QUERY=" + q.getQueryString());

                if (vals != null && types != null && vals.length == types.length) {
                    logger.debug("retrieve(qry, paramNames, values, types): setting query params: " + vals.length);
                    Type[] theTypes = HibernateUtils.convertTypes(types);

                    if (paramName == null) {
                        // no parameter names used
                        q.setParameters(vals, theTypes);
                    } else {
                        if (paramName.length != vals.length) {
                            throw new DAOException("error.dao.param.name.mismatch", true);
                        }

                        for (int i = 0; i < vals.length; i++) {
                            if (TypeTokens.isArray(types[i])) {
                                q.setParameterList(paramName[i], (Object[]) vals[i], theTypes[i]);
                            } else if (TypeTokens.isList(types[i])) {
                                q.setParameterList(paramName[i], (Collection) vals[i], theTypes[i]);
                            } else {
                                q.setParameter(paramName[i], vals[i], theTypes[i]);
                            }
                        }
                    }
                } else {
                    // validate parameters - param and type
                    if ((vals == null && types != null) || ((types != null && (types.length != vals.length)))) {
                        throw new DAOException("error.dao.param.mismatch", true);
                    }

                    if ((types == null && vals != null) || ((vals != null && (types.length != vals.length)))) {
                        throw new DAOException("error.dao.param.type.mismatch", true);
                    }
                }

                // make the Query object readOnly
                q.setReadOnly(true);

                // set max rows to return
                if (pageSize > 0) {
                    q.setMaxResults(pageSize);
                }

                // set page to fetch
                if (pageNumber > 1) {
                    q.setFirstResult(pageSize * (pageNumber - 1));
                }

                // execute
                Collection list = q.list();
                logger.debug(ConvertUtils.getClassFQN(entityClass).concat(": retrieve: collection size is ").concat(String.valueOf(list != null ? list.size() : 0)));
                return list;
            }
        };
        return (stateless) ? (Collection) trx.executeStateless(entityClass) : (Collection) trx.execute(entityClass);
    }


    /**
     * Obtains and returns a Collection of all entity instances of this DAO's
     * Type based on the current set criteria.
     *
     * @return Collection
     * @throws IsManException wrapper for any exception causes
     */
    public Collection retrieve() throws IsManException {
        return retrieveWhere(null, null);
    }


    /**
     * Obtains and returns a Collection of all entity instances of this DAO's
     * Type based on the specified where clause.
     *
     * @param qry The QueryString passed in as a StringBuffer
     * @return Collection
     * @throws IsManException wrapper for any exception causes
     */
    public Collection retrieve(final StringBuffer qry) throws IsManException {
        return retrieveWhere(qry.toString(), null, null);
    }


    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    public Collection retrieve(Long obj1, Long obj2) throws IsManException {
        throw new UnsupportedOperationException();
    }


    /**
     * Obtains and returns a Collection of all entity instances of this DAO's
     * Type based on the specified OQL query text and parameter where clause.
     * NOTE: the caller of this method has to format the types
     * array with the desired param names/values
     *
     * @param qry   The QueryString passed in
     * @param vals  the vals array
     * @param types array of types
     * @return Collection
     * @throws IsManException wrapper for any exception causes
     */
    public Collection retrieve(String qry, Object[] vals, String[] types) throws IsManException {
        return retrieve(qry, null, vals, types);
    }


    /**
     * @param pageSize  number rows to get
     * @param pageNum   page number to get elements from
     * @param qry       OQL query text
     * @param cntQry    query to obtain total result size
     * @param paramList parameter values
     * @param typeList  value types
     * @return Object[] holding the page rows and the overall size
     * @throws IsManException catch-alll
     */
    public Object[] retrievePage(final int pageSize, final int pageNum, final String qry, final String cntQry,
                                 final Object[] paramList, final String[] typeList) throws IsManException {

        DBTransaction trx = new DBTransaction() {
            public void initialize(Object ret, Object[] props) throws Exception {
            }


            protected Object trxOperation(Session dbSess) throws Exception {
                Object[] objs;
                String qryCount = cntQry;
                Query q;

                // handle OQL query strings
                if (!qry.contains(" ")) {
                    q = dbSess.getNamedQuery(qry);
                } else {
                    q = dbSess.createQuery(qry);
                }

                // handle OQL for count of objects, if any
                if (!ConvertUtils.isBlank(cntQry)) {
                    if (!cntQry.contains(" ")) {
                        qryCount = dbSess.getNamedQuery(cntQry).getQueryString();
                    } else {
                        qryCount = cntQry;
                    }
                }

                // insert values into query
                Type[] theTypes = null;

                if (paramList != null && typeList != null && paramList.length == typeList.length) {
                    logger.debug("retrievePage(): setting query params: " + paramList.length);
                    theTypes = HibernateUtils.convertTypes(typeList);

                    for (int i = 0; i < paramList.length; ++i) {
                        q = q.setParameter(i, paramList[i], theTypes[i]);
                    }
                } else {
                    // validate parameters
                    if ((paramList == null && typeList != null) || ((typeList != null && (typeList.length != paramList.length)))) {
                        throw new DAOException("error.dao.param.mismatch", true);
                    }

                    if ((typeList == null && paramList != null) || ((paramList != null && (typeList.length != paramList.length)))) {
                        throw new DAOException("error.dao.param.type.mismatch", true);
                    }
                }

                // set max rows to return
                q.setMaxResults(pageSize);

                // set page to fetch
                if (pageNum > 1) {
                    q.setFirstResult(pageSize * (pageNum - 1));
                }

                // make the Query object readOnly
                q.setReadOnly(true);

                // execute
                Collection rows = q.list();
                logger.debug(ConvertUtils.getClassFQN(entityClass).concat(": retrievePage: collection size is ").concat(String.valueOf(rows != null ? rows.size() : 0)));

                long overallSize = 0;
                if (!ConvertUtils.isBlank(qryCount)) {
                    Query oq = dbSess.createQuery(qryCount);
                    if (qryCount.indexOf('?') != -1) {
                        oq.setParameters(paramList, theTypes);
                    }
                    Iterator iter = oq.iterate();
                    overallSize = (Long) iter.next();    // unique result

                    logger.debug("retrievePage(): OVERALL SIZE=" + overallSize);
                }

                try {
                    initializeLazyAssociations(rows);
                } catch (Exception ex) {
                    logger.error("retrievePage(): ERROR while initializing lazy associations", ex);
                    throw new DAOException(ex.getMessage());
                }

                objs = new Object[2];
                objs[0] = rows;
                objs[1] = overallSize;
                return objs;
            }
        };
        return (stateless) ? (Object[]) trx.executeStateless(entityClass) : (Object[]) trx.execute(entityClass);
    }


    /**
     * Returns a list of beans that are not deleted, are active and satisfy
     * the given attribute condition.
     * The attribute value is bound as a parameter of the attribute's mapped type.
     * If the attribute value is the [String] 'null' or 'not null', then add the
     * column id to the where clause with an 'is null' or 'is not null' test.
     *
     * @param attrName  attribute name
     * @param attrValue attribute value
     * @return Collection
     * @throws IsManException stub
     */
    public Collection retrieveWhere(final String attrName, final String attrValue) throws IsManException {
        DBTransaction trx = new DBTransaction() {
            public void initialize(Object ret, Object[] props) throws Exception {
                initializeLazyAssociations((Collection) ret);
            }


            protected Object trxOperation(Session dbSess) {
                StringBuilder qry = new StringBuilder(512);
                NullableType valueType = null;
                qry.append("from ");
                qry.append(ConvertUtils.getClassFQN(entityClass));
                qry.append(" where deleted=? AND active=?");

                if (attrName != null && attrValue != null) {
                    qry.append(" AND ");
                    qry.append(attrName);

                    // handle null value types
                    if ("null".equalsIgnoreCase(attrValue)) {
                        qry.append(" is null");
                    } else if ("not null".equalsIgnoreCase(attrValue)) {
                        qry.append(" is not null");
                    } else {
                        qry.append("=:value");
                        // the value is bound as the attribute's mapped type
                        valueType = (NullableType) dbSess.getSessionFactory()
                                .getClassMetadata(ConvertUtils.getClassFQN(entityClass)).getPropertyType(attrName);
                    }
                }

                // sort where clause
                if (orderBy != null) {
                    qry.append(" order by ");
                    qry.append(orderBy);
                }

                // create query
                Object[] vals = {Boolean.FALSE, Boolean.TRUE};
                Type[] theTypes = {Hibernate.BOOLEAN, Hibernate.BOOLEAN};
                Query q = dbSess.createQuery(qry.toString()).setReadOnly(true);
                q.setParameters(vals, theTypes);
                if (valueType != null) {
                    q.setParameter("value", valueType.fromStringValue(attrValue), valueType);
                }

                // set max rows to return
                if (pageSize > 0) {
                    q.setMaxResults(pageSize);
                }

                // set page to fetch
                if (pageNumber > 1) {
                    q.setFirstResult(pageSize * (pageNumber - 1));
                }

                Collection rows = q.list();
                logger.debug(ConvertUtils.getClassFQN(entityClass).concat(": retrieved collection size is ").concat(String.valueOf(rows != null ? rows.size() : 0)));
                return rows;
            }
        };
        return (stateless) ? (Collection) trx.executeStateless(entityClass) : (Collection) trx.execute(entityClass);
    }


    /**
     * @param qryText        QL query
     * @param whereParams values
     * @param whereTypes    data types corresponding to whereParams
     * @return Collection
     * @throws IsManException wrapper
     */
    public Collection retrieveWhere(final String qryText, final Object[] whereParams, final String[] whereTypes)
            throws IsManException {

        // sanity check on types and values array
        if (whereTypes != null && whereParams != null) {
            if (whereTypes.length != whereParams.length) {
                throw new IsManException("Each object value must have a matching type entry", "error.dao.retrievewhere");
            }
        }

        DBTransaction trx = new DBTransaction() {
            public void initialize(Object ret, Object[] props) throws Exception {
                initializeLazyAssociations((Collection) ret);
            }


            protected Object trxOperation(Session dbSess) {
                Type[] theTypes = HibernateUtils.convertTypes(whereTypes);

                StringBuilder qry = new StringBuilder(512);
                qry.append("select DISTINCT BEAN FROM ");
                qry.append(ConvertUtils.getClassFQN(entityClass));
                qry.append(" AS BEAN ");
                qry.append(qryText);

                // sort where clause
                qry.append((orderBy != null) ? " order by BEAN." + orderBy : "");

                // dbSess.createQuery returns a Query
                Query q = dbSess.createQuery(qry.toString()).setReadOnly(true);

                if (whereParams != null && whereTypes != null) {
                    q.setParameters(whereParams, theTypes);
                }

                // set max rows to return
                if (pageSize > 0) {
                    q.setMaxResults(pageSize);
                }

                // set page to fetch
                if (pageNumber > 1) {
                    q.setFirstResult(pageSize * (pageNumber - 1));
                }

                Collection rows = q.list();
                logger.debug(ConvertUtils.getClassFQN(entityClass).concat(": retrieveWhere: collection size is ").concat(String.valueOf(rows != null ? rows.size() : 0)));

                // returns retrieved collection of objects
                return rows;
            }
        };

        return (stateless) ? (Collection) trx.executeStateless(entityClass) : (Collection) trx.execute(entityClass);
    }


    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    public Collection retrievePartial(final Long firstKey, final Long lastKey) throws IsManException {
        throw new UnsupportedOperationException();
    }


    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    public Object load(Long obj) throws IsManException {
        throw new UnsupportedOperationException();
    }


    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    public Collection load(Long[] objs) throws IsManException {
        throw new UnsupportedOperationException();
    }


    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    public Object fetch(Long obj, final String[] attributes) throws IsManException {
        throw new UnsupportedOperationException();
    }


    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    public Object fetch(String attr, final Object value, final String[] attributes) throws IsManException {
        throw new UnsupportedOperationException();
    }


    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    public Object create(Object obj, boolean createChildren) throws IsManException {
        throw new UnsupportedOperationException();
    }


    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    public void create(Object obj) throws IsManException {
        throw new UnsupportedOperationException();
    }


    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    public void create(Collection objs) throws IsManException {
        throw new UnsupportedOperationException();
    }


    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    public void store(Object obj) throws IsManException {
        throw new UnsupportedOperationException();
    }


    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    public Object store(Object obj, boolean storeCollChild) throws IsManException {
        throw new UnsupportedOperationException();
    }


    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    public void store(Collection objs) throws IsManException {
        throw new UnsupportedOperationException();
    }


    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    public int remove(Long obj1) throws IsManException {
        throw new UnsupportedOperationException();
    }


    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    public int remove(Object obj) throws IsManException {
        throw new UnsupportedOperationException();
    }


    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    public int remove(Collection objs) throws IsManException {
        throw new UnsupportedOperationException();
    }


    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    public Collection performTask(final Object obj, final DAOTask daoTask, final Map<String, Object> params)
            throws IsManException {
        throw new UnsupportedOperationException();
    }


    /**
     * Invokes the necessary Hibernate methods to initialize any uninitialized
     * lazily-loaded attributes.
     *
     * @param obj   persisted object instance
     * @param attrs array of object attributes to initialize
     * @throws Exception pass-through
     */
    protected void initializeLazyAssociations(Object obj, Object[] attrs) throws Exception {
        // collect what is passed in by the caller, if any
        List props = new ArrayList();
        if (attrs != null) {
            props.addAll(Arrays.asList(attrs));
        }

        // add the configured fetch properties
        if (fetchProps != null) {
            props.addAll(Arrays.asList(fetchProps));
        }

        HibernateUtils.initializeLazy(obj, props.toArray());
    }


    /**
     * Initialize lazy props of list beans.
     *
     * @param objs beans to init
     * @throws Exception pass-through
     */
    protected void initializeLazyAssociations(Collection objs) throws Exception {
        // initialize the configured fetch properties of each bean
        if (objs != null && !objs.isEmpty() && fetchProps != null && fetchProps.length > 0) {
            for (Object obj : objs) {
                HibernateUtils.initializeLazy(obj, fetchProps);
            }
        }
    }

}
