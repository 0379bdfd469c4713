/*
 * Struts form bean for editing a Privilege. populateModel() copies the description, grouping and
 * note properties into the bean, each passed through stripBlanks. validate() requires a non-blank
 * description, and the DAO is returned with its authenticator enabled.
 */
package biz.raldanix.web.forms;

import biz.raldanix.base.access.Privilege;
import biz.raldanix.dao.DAOProxy;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class PrivilegeForm extends Viewbean {
    protected static Log logger = LogFactory.getLog(PrivilegeForm.class);

    public PrivilegeForm() {
        super("biz.raldanix.base.access.Privilege");
    }

    public Map<String, String> getSecurityMap() {
        Map<String, String> securityMap = new HashMap<String, String>();
        securityMap.put("create", "security.access.privilege.create");
        securityMap.put("read", "security.access.privilege.read");
        securityMap.put("update", "security.access.privilege.update");
        securityMap.put("delete", "security.access.privilege.delete");
        securityMap.put("incinerate", "security.access.privilege.incinerate");
        return securityMap;
    }

    public void setBean(Privilege bean) {
        setDatabean(bean);
    }

    public Privilege getBean() {
        return (Privilege) getDatabean();
    }

    /**
     * Enables the authenticator on each DAO obtained from the parent before returning it.
     */
    public DAOProxy getDAO() {
        DAOProxy dao = super.getDAO();
        dao.enableAuthenticator();
        return dao;
    }

    /**
     * Only these three fields are written; any other Privilege field is left as it was.
     */
    public void populateModel(HttpServletRequest request, ActionMessages httpMessages) throws Exception {
        Privilege privilege = getBean();
        privilege.setDescription(stripBlanks((String) getProperty("description")));
        privilege.setGrouping(stripBlanks((String) getProperty("grouping")));
        privilege.setNote(stripBlanks((String) getProperty("note")));
    }

    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        final ActionErrors errors = new ActionErrors();
        // The null test comes first so a missing property is reported as required instead of being
        // cast and checked.
        final Object property = getProperty("description");
        if (property == null || isBlank(((String) property))) {
            errors.add("property(description)", new ActionMessage("error.required"));
        }
        return errors;
    }
}
