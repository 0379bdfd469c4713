package biz.raldanix.rule.engine;

import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.util.Utils;
import biz.raldanix.web.App;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessages;

public class StrutsEnforcerProxy {

    protected static Log logger = LogFactory.getLog(StrutsEnforcerProxy.class);
    /** * Return structure is Array of Strings */
    public final static int ARRAY_OF_STRING = 1;
    /**
     * The cache lives only in this instance. getInstance always creates a new one, so reuse
     * happens only when a caller keeps the proxy.
     */
    private List<Enforcer> enforcers;
    private Class beanClass;

    private StrutsEnforcerProxy() {
    }

    public Map performVerification(Databean pDatabean, Class pThisClass) throws Exception {
        logger.debug("verifyCompliance: entering");
        // The list is reloaded when the class changes or the cache is null or empty, so a class
        // without enforcers is looked up again on every call.
        if (beanClass == null || !beanClass.equals(pThisClass) || enforcers == null || enforcers.isEmpty()) {
            enforcers = EnforcerFactory.getEnforcers(pThisClass, App.INIT_PARAMS);
            beanClass = pThisClass;
        }
        Map errors = new HashMap();
        // With no enforcers the bean counts as compliant and an empty map is returned.
        if (enforcers == null) {
            logger.debug("verifyCompliance: enforcers is null");
            return errors;
        } else if (enforcers.size() < 1) {
            logger.debug("verifyCompliance: enforcers is empty");
            return errors;
        }
        // A single DAOProxy for the bean class is shared by all enforcers in this run.
        DAOProxy dao = new DAOProxy(pThisClass);
        for (Iterator<Enforcer> iter = enforcers.iterator(); iter.hasNext();) {
            Enforcer thisEnforcer = iter.next();
            thisEnforcer.putDao(dao);
            logger.debug("Enforcer class: " + thisEnforcer.getClass().getName());
            // Results are merged in priority order. When two enforcers report the same key, the
            // later message wins.
            errors.putAll(thisEnforcer.checkCompliance(pDatabean));
        }
        logger.debug("verifyCompliance: end");
        return errors;
    }

    /**
     * Takes the databean, validates it based on the classname then returns the
     * action messages. The ActionMessages instance is populated so that the
     * errors can be displayed in a web interface.
     *
     * @param databean -
     *            The object to validate
     * @param aClass -
     *            The class of the object
     * @return The resulting action messages
     * @throws Exception
     */
    public ActionMessages verifyCompliance(Databean databean, Class aClass) throws Exception {
        final Map errors = performVerification(databean, aClass);
        ActionMessages errorsMessages = new ActionMessages();
        // Conversion happens only when there are errors; otherwise an empty ActionMessages is
        // returned.
        if (!errors.isEmpty()) {
            errorsMessages = Utils.convertToActionMessages(errors);
        }
        return errorsMessages;
    }

    /**
     * Takes the databean, validates it based on the classname then returns the
     * error messages.
     *
     * @param databean -
     *            The object to validate
     * @param aClass -
     *            The databean class object
     * @param pReturnType -
     *            The return structure selector (not used)
     * @return String[] - The string array of messages, or null if there are none
     * @throws Exception
     */
    public String[] verifyCompliance(Databean databean, Class aClass,
            int pReturnType) throws Exception {
        // pReturnType is ignored. Keys are dropped, and the array order follows HashMap iteration,
        // not enforcer order.
        final Map errors = performVerification(databean, aClass);
        String[] responses = null;
        if (!errors.isEmpty()) {
            Set set = errors.entrySet();
            responses = new String[set.size()];
            Iterator iter2 = set.iterator();
            int index = 0;
            while (iter2.hasNext()) {
                Map.Entry entry = (Map.Entry) iter2.next();
                responses[index] = entry.getValue().toString();
                index++;
            }
        }
        // Null, not an empty array, when there are no errors.
        return responses;
    }

    /**
     * Returns a new instance of the StrutsEnforcerProxy class
     *
     * @return StrutsEnforcerProxy
     */
    public static StrutsEnforcerProxy getInstance() {
        return new StrutsEnforcerProxy();
    }
}
