package biz.raldanix.dao.tasks.hibernate;

import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOTaskDispatcher;
import biz.raldanix.dao.hibernate.ExceptionHandler;
import biz.raldanix.dao.hibernate.HibernateUtils;
import biz.raldanix.dao.hibernate.SessionManager;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.util.ConvertUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.JDBCException;
import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;

/**
 * This class saves a collection of entities.
 *
 */
public class SaveAllTask extends DAOTaskDispatcher {

    private static final Log logger = LogFactory.getLog(SaveAllTask.class);

    /** Used to identify a task in the map.*/
    public static final String SAVE_ALL_TASK = "saveAll";
    /** Used to identify the collection of entities to save in the map.*/
    public static final String BEAN_CONTAINER = "objects";
    /** Used to identify the name of the user in the map.*/
    public static final String CURRENT_USER_PARAM_STRING = "username";

    /**
     * Save all objects in the collection.
     * @param obj Not used.
     * @param params Collection of entities and user name.
     * @return An empty collection if nothing goes wrong.
     * @throws biz.raldanix.exceptions.IsManException if an error is encountered.
     */
    public static Collection saveAll(Object obj, Map<String, Object> params) throws IsManException {
        if (params == null) {
            throw new IsManException("Necessary parameters were not set.");
        }

        List items = new ArrayList();
        if (params.containsKey("objects")) {
            items.addAll((Collection) params.get("objects"));
        }

        if ((items == null) || (items.isEmpty())) {
            throw new IsManException("No ojects to update");
        }

// ASSUMPTION: all objects in the list belong to the same entity type
        Class beanClass = ConvertUtils.getActualClass(items.get(0).getClass());
        String currentUser = (String) params.get(CURRENT_USER_PARAM_STRING);

        SessionManager.Handle handle = SessionManager.Handle.getInstance();
        Session session = SessionManager.getSession(beanClass, handle);

        logger.debug("TASK " + SAVE_ALL_TASK + "(): entering");
        try {
            // started transaction
            logger.debug("-->TASK " + SAVE_ALL_TASK + "(): starting a transaction");
            SessionManager.trxBegin(handle);

            for (Object object : items) {
                session.update(object);
                if (object instanceof Databean) {
                    ((Databean) object).stampBean(currentUser);
                    HibernateUtils.emptyTrash((Databean) object, session);
                }
            }
            SessionManager.trxCommit(handle);
            logger.debug("TASK " + SAVE_ALL_TASK + "(): transaction committed");

        } catch (JDBCException e) {
            SessionManager.trxRollback(handle);
            ExceptionHandler.handleExceptions(e);
            throw new IsManException("error.isman.performTask");
        } catch (IsManException e) {
            SessionManager.trxRollback(handle);
            throw e;
        } catch (StaleObjectStateException e) {
            logger.debug("TASK " + SAVE_ALL_TASK + "(): handling StaleObjectStateException");
            SessionManager.trxRollback(handle);
            throw new IsManException("error.isman.staleObject");
        } catch (Exception e) {
            logger.error("TASK " + SAVE_ALL_TASK + "(): error encountered", e);
            SessionManager.trxRollback(handle);
            throw new IsManException(e.getMessage());
        }

        return new ArrayList();
    } //saveAll(..)
}
