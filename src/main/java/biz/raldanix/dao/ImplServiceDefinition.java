/*
 * Pairs an object class name with a DAO implementation class name; the Digester in
 * ImplServiceDefinitions builds one per definition element, fills it from that element's
 * attributes and passes it to set.
 */
package biz.raldanix.dao;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImplServiceDefinition implements Serializable {

    protected static Log logger = LogFactory.getLog(ImplServiceDefinition.class);

    /**
     * set uses this as the map key, so a repeated name replaces the earlier entry.
     */
    private String objectClassName;
    private String daoImplClassName;

    public String getObjectClassName() {
        return objectClassName;
    }

    public void setObjectClassName(String objectClassName) {
        this.objectClassName = objectClassName;
    }

    public String getDaoImplClassName() {
        return daoImplClassName;
    }

    public void setDaoImplClassName(String daoImplClassName) {
        this.daoImplClassName = daoImplClassName;
    }

}
