package biz.raldanix.dao;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.digester.Digester;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImplServiceDefinitions {

    protected Log logger = LogFactory.getLog(ImplServiceDefinitions.class);

    private String configUrl;
    private Map<String, String> definitions = Collections.synchronizedMap(new TreeMap<String, String>());

    public String getConfigUrl() {
        return configUrl;
    }

    public void setConfigUrl(String configUrl) {
        this.configUrl = configUrl;
    }

    public Map<String, String> getDefinitions() {
        return definitions;
    }

    public void setDefinitions(Map<String, String> definitions) {
        this.definitions = definitions;
    }

    /**
     * Utility method that returns the value of the desired DAO Implementation key.
     * If none is contained, the default implementation is returned.
     * @param key name of attribute to lookup
     * @return String value of daoImpl key
     */
    public String get(String key) {
        if (definitions.containsKey(key)) {
            return definitions.get(key);
        }
        return definitions.get("default");    // default impl name
    }

    /**
     * This method is used by the Digester XMLParsing implementation
     * to set the key/values.
     */
    public void set(ImplServiceDefinition def) {
        definitions.put(def.getObjectClassName(), def.getDaoImplClassName());
        logger.debug("----> Object type: " + def.getObjectClassName() + " DAOImpl class: " + def.getDaoImplClassName());
    }

    /**
     * Executes xml parsing of the digester configuration file.
     */
    public void marshallDefinitions() {
        // create Digester instance
        Digester digester = new Digester();
        digester.push(this);
        digester.setValidating(false);

        // declare rules
        digester.addObjectCreate("dao-services/definition", ImplServiceDefinition.class);
        digester.addSetProperties("dao-services/definition");
        digester.addSetNext("dao-services/definition", "set");

        // parse configuration file
        InputStream is = this.getClass().getClassLoader().getResourceAsStream(configUrl);
        try {
            digester.parse(is);
        } catch (Exception ex) {
            logger.error("Exception in marshallDefinitions():", ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    logger.error("Exception in marshallDefinitions():", ex);
                }
            }
        }
    }
}
