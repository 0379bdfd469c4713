package biz.raldanix.dao;

import biz.raldanix.exceptions.IsManException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DAOTaskDispatcher implements DAOTask {
    /**
     * This is the parameter name that represents the current user logged in.
     * *** DO NOT CHANGE ***
     */
    public static final String CURRENT_USER_PARAM_STRING = "currentUser";

    // cache of looked up methods, keyed by name
    protected final ConcurrentHashMap<String, Method> methods = new ConcurrentHashMap<String, Method>();

    // reference to this class
    protected final Class clazz = this.getClass();

    // the fixed argument types for all methods
    protected final Class[] argTypes = {Object.class, Map.class};

    private static Log logger = LogFactory.getLog(DAOTaskDispatcher.class);


    /**
     * Method that gets invoked by the {@link biz.raldanix.dao.DAO#performTask} method
     * of the proper implementation.
     * @param obj entity on which to perform the task
     * @param map currently provides task name, and application-scoped task parameters
     * @return Collection
     */
    public Collection execute(Object obj, Map<String, Object> map) throws IsManException {
        String taskName = null;

        // make sure there is a param Map
        if (map != null) {
            try {
                taskName = (String) map.get("task");
            } catch (Exception ex) {
                logger.debug("execute(): " + ex.getMessage());
                throw new IsManException("DAOTaskDispatcher execute(): " + ex.getMessage());
            }
        } else {
            map = new HashMap<String, Object>();
        }

        // add defaultTask to the param Map if none is provided by the caller
        if (taskName == null) {
            logger.debug("execute(): " + taskName);
            map.put("task", "defaultTask");
        }
        return dispatchMethod(obj, map);
    }


    /**
     * Whenever there is no specified task, this method gets executed.
     * @param obj object on which to perform task
     * @param map map
     * @return null
     */
    public Collection defaultTask(Object obj, Map<String, Object> map) throws IsManException {
        logger.error("defaultTask(): this method is not implemented");
        return null;
    }


    /**
     * Uses Java reflection to invoke the method named by the value mapped to by the
     * <u>task</u> key.
     * @param obj entity on which to perform the task
     * @param map jsp parameters + application-scoped task parameters
     * @return Collection
     * @throws IsManException we have had an error that should be flagged
     */
    protected Collection dispatchMethod(Object obj, Map<String, Object> map) throws IsManException {
        String taskName = null;

        // extract task name from map
        try {
            taskName = (String) map.get("task");
        } catch (Exception ex) {
            logger.debug("dispatchMethod(): " + ex.getMessage());
        }

        // get corresponding method to be used in task execution
        Method method;
        try {
            method = getMethod(taskName);
        } catch (NoSuchMethodException nsme) {
            logger.error("dispatchMethod(): NoSuchMethodException" + taskName, nsme);
            throw new IsManException("dispatchMethod(): NoSuchMethodException=" + taskName);
        }
        try {
            // invoke method
            Object[] args = {obj, map};
            logger.debug("dispatchMethod(): invoking method [" + taskName + "] from class " + this.getClass().getName());
            return (Collection) method.invoke(this, args);
        } catch (ClassCastException cce) {
            String tmp = "dispatch() ClassCastException: " + taskName;
            logger.error(tmp, cce);
            throw new IsManException("dispatchMethod(): ClassCastException=" + taskName);
        } catch (IllegalAccessException iae) {
            String tmp = "dispatch() IllegalAccessException: " + taskName;
            logger.debug(tmp, iae);
            throw new IsManException("dispatchMethod(): IllegalAccessException=" + taskName);
        } catch (InvocationTargetException ite) {
            String tmp = "dispatch() InvocationTargetException: " + taskName;
            if (ite.getCause() != null && ite.getCause() instanceof IsManException) {
                logger.error(tmp + " (cause)", ite.getCause());
                throw (IsManException) ite.getCause();
            }
            logger.error(tmp, ite);
            throw new IsManException(tmp);
        }
    }


    /**
     * Method that caches class method references for later reuse.
     * @param methodName desired method name
     * @return Method
     * @throws NoSuchMethodException thrown if the method is not found
     */
    protected Method getMethod(String methodName) throws NoSuchMethodException {
        Method method = methods.get(methodName);
        if (method == null) {
            // methods are looked up relative to the class being instantiated, not this
            method = clazz.getMethod(methodName, argTypes);
            methods.put(methodName, method);
        }
        return method;
    }


    /**
     * Utility method that extracts the currentUser parameter and returns it.
     * @param map request parameters
     * @return current logged in user name
     */
    protected static String getUsername(Map<String, Object> map) {
        return (String) map.get(CURRENT_USER_PARAM_STRING);
    }

}
