/*
 * Backs the Struts form for an inventory part Group with name, code and note. populateModel copies
 * the edited name and code onto the entity, records each change in a text buffer through
 * ViewUtils.logChanges, and then adds a single audit trail entry for the whole edit. validate only
 * requires a name. Search uses the fields listed in getSearchFields, with labels localised for the
 * current locale.
 */
package biz.raldanix.web.forms;

import biz.raldanix.inventory.part.Group;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;

public class InvVBGroup extends Viewbean {

    protected static Log logger = LogFactory.getLog(InvVBGroup.class);

    public InvVBGroup() {
        super("biz.raldanix.inventory.part.Group");
        setLazyMembers(new String[]{"auditTrails"});
    }

    @Override
    public Map<String,String> getSecurityMap() {
        Map<String,String> roleMap = new HashMap();
        roleMap.put("create", "security.inventory.group.create");
        roleMap.put("read", "security.inventory.group.read");
        roleMap.put("update", "security.inventory.group.update");
        roleMap.put("delete", "security.inventory.group.delete");
        roleMap.put("incinerate", "security.inventory.group.incinerate");
        return roleMap;
    }

    public void setBean(Group bean) {
        setDatabean(bean);
    }

    public Group getBean() {
        return (Group)getDatabean();
    }
    
    @Override
    public String getBeanDescription() {
        // The group's name is its display description, or null while no bean is attached.
        Group group = getBean();
        return group == null ? null : group.getName();
    }
    
    @Override
    public List<LabelValueBean> getSearchFields() {
        i18n = null;
        loadResources();
        Locale loc = getLocale();
        List<LabelValueBean> searchFields = new ArrayList();
        // Each value is a property path on BEAN with a bracketed type tag; name and code searches
        // are tagged string-uppercase.
        searchFields.add(new LabelValueBean(i18n.getMessage(loc, "text.name"), "BEAN.name[string-uppercase]") );
        searchFields.add(new LabelValueBean(i18n.getMessage(loc, "text.code"), "BEAN.code[string-uppercase]") );
        searchFields.add(new LabelValueBean(i18n.getMessage(loc, "form.field.createdDate"), "BEAN.createdDate[date]") );
        searchFields.add(new LabelValueBean(i18n.getMessage(loc, "form.field.createdBy"), "BEAN.createdBy[string-uppercase]") );
        searchFields.add(new LabelValueBean(i18n.getMessage(loc, "form.field.modifiedDate"), "BEAN.datestamp[date]") );
        searchFields.add(new LabelValueBean(i18n.getMessage(loc, "form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]") );
        return searchFields;
    }
    
    @Override
    public void populateModel(HttpServletRequest req, ActionMessages msgs) throws Exception {
        Group igr = getBean();
        String pval;
        // Collects the change descriptions from logChanges so the whole edit ends up in one audit
        // entry.
        StringBuilder changes = new StringBuilder(256);

        // Set the name
        pval = stripBlanks( (String)getProperty("name") );
        // This call must come before setName, because it compares the new value with the current
        // name and appends any change to the changes buffer.
        ViewUtils.logChanges(igr, pval, igr.getName(), "Nom", changes);
        igr.setName(pval);
        
        // Set the code
        pval = stripBlanks( (String)getProperty("code") );
        ViewUtils.logChanges(igr, pval, igr.getCode(), "Code", changes);
        igr.setCode(pval);

        // Comment notes
        igr.setNote(stripBlanks( (String)getProperty("note") ));

        // Only records that are already stored get an audit entry, and only when some change was
        // logged; a new group being created writes none.
        if (igr.isPersistent() && changes.length()>1)
            igr.insertAuditTrail(req.getRemoteUser(), "audittrail.modified", changes.toString());
    }
    
    @Override
    public ActionErrors validate(ActionMapping mapp, HttpServletRequest req) {
        ActionErrors errors = new ActionErrors();

        // Only the name is required; a blank code is accepted and stored as whatever stripBlanks
        // returns.
        if (isBlank((String) getProperty("name")))
            errors.add("property(name)", new ActionMessage("error.required"));

        return errors;
    }

}
