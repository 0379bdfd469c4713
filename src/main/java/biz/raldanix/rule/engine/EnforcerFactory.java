package biz.raldanix.rule.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory that encapsulates the instantiation of different subclasses of
 * Enforcer. The enforcer definitions are taken from the map of parameters
 * passed to it.
 *
 */
public class EnforcerFactory {
    protected static Log logger = LogFactory.getLog(EnforcerFactory.class);

    public EnforcerFactory() {
        // do nothing
    }

    /*
     * Instantiate all enforcer classes for this class name based on the
     * enforcer definitions stored under "ruleDefinitions" in the params map,
     * then add all these instantiated enforcer classes into a list and return
     * the list.
     */
    public static List<Enforcer> getEnforcers(Class beanClass, Map pParamsList) {
        logger.debug("getEnforcers: entering");
        // The params map must hold an EnforcerDefinitions under "ruleDefinitions"; it is used
        // without a null check.
        EnforcerDefinitions enforcerDef = (EnforcerDefinitions) pParamsList
                .get("ruleDefinitions");
        logger.debug("getEnforcers: " + enforcerDef.getConfigUrl());

        EnforcerDefinition enforcerDefItem = enforcerDef.get(beanClass
                .getName());
        // An unknown class or a definition without elements yields null rather than an empty list.
        if (enforcerDefItem == null) {
            logger.debug("getEnforcers: enforcer def is null");
            return null;
        } else if (enforcerDefItem.getEnforcerElements().size() < 1) {
            logger.debug("getEnforcers: no enforcer def class names");
            return null;
        }
        List enforcerList = new ArrayList();
        try {
            // The list follows the priority order from getEnforcerElements, which re-sorts on
            // every call.
            for (int index = 0; index < enforcerDefItem.getEnforcerElements()
                    .size(); index++) {
                // Each configured class needs a public no-arg constructor and must implement
                // Enforcer.
                enforcerList.add((Enforcer) Class.forName(
                        ((EnforcerElement) enforcerDefItem
                                .getEnforcerElements().get(index))
                                .getClassName()).newInstance());
            }
        } catch (ClassNotFoundException e) {
            // If any class fails to load or instantiate, an exception is thrown so that the
            // bean is not treated as having no enforcers.
            logger.error(e.getMessage());
            throw new IllegalStateException("Enforcer could not be loaded for " + beanClass.getName(), e);
        } catch (InstantiationException e) {
            logger.error(e.getMessage());
            throw new IllegalStateException("Enforcer could not be loaded for " + beanClass.getName(), e);
        } catch (IllegalAccessException e) {
            logger.error(e.getMessage());
            throw new IllegalStateException("Enforcer could not be loaded for " + beanClass.getName(), e);
        }
        return enforcerList;
    }
}
