/*
 * Saves a bean inside a DBTransaction and returns, in a one-element collection, the instance
 * re-read by the identifier that the save generated.
 */
package biz.raldanix.dao.tasks.hibernate;

import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOTaskDispatcher;
import biz.raldanix.dao.hibernate.DBTransaction;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.util.ConvertUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/**
 * This class is implemented for unit testing purposes only.
 *
 */
public class TestCreateTask extends DAOTaskDispatcher {

    private static Log logger = LogFactory.getLog(TestCreateTask.class);

    /**
     * Perform object create.
     */
    public Collection testCreate(Object obj, Map<String, Object> params) throws IsManException {
        // The class resolved here serves both as the transaction's entity class and as the class
        // used to reload the saved bean. A null obj fails here with a NullPointerException.
        final Class beanClass = ConvertUtils.getActualClass(obj.getClass());
        logger.debug("testCreate(..): ");

        return (Collection) new DBTransaction() {

            @Override
            public Object execute(Class entityClass) throws IsManException {
                dbbean = (Databean) obj;
                return super.execute(entityClass);
            }

            // The initialize override does nothing; the bean is assigned in execute instead.
            @Override
            public void initialize(Object obj, Object[] params) throws Exception {
            }

            @Override
            protected Object trxOperation(Session session) throws Exception {
                // session.save returns the generated identifier, which is then used to fetch the
                // saved instance through the same session.
                Serializable idKey = session.save(dbbean);
                Object beanRO = session.get(beanClass, idKey);
                Collection coll = new ArrayList();
                coll.add(beanRO);
                return coll;
            }
        }.execute(beanClass);
    }
}
