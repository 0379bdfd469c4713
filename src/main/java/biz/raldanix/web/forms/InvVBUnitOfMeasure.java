/*
 * Moves a UnitOfMeasure between its domain object and the string properties of a Struts form.
 * populateModel copies the acronym, unit, translated unit, quantity per unit and note onto the
 * bean, and for persistent beans writes the changed fields to an audit trail. validate requires
 * the acronym, unit and quantity, and checks that the quantity is an integer. getSearchFields
 * builds labelled search descriptors from the inventory and default resource bundles, and
 * getSecurityMap maps each operation to its permission key.
 */
package biz.raldanix.web.forms;

import biz.raldanix.inventory.part.UnitOfMeasure;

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

/**
 * Viewbean for the UnitOfMeasure.
 * 
 */
public class InvVBUnitOfMeasure extends Viewbean {
    /** Commons Logging instance. */
    protected static Log logger = LogFactory.getLog(InvVBUnitOfMeasure.class);
    
    /**
     * Creates a new unit of measure viewbean.
     */
    public InvVBUnitOfMeasure() {
        // The model class is passed by its fully qualified name, and the audit trail collection is
        // declared a lazy member.
        super("biz.raldanix.inventory.part.UnitOfMeasure");
        setLazyMembers(new String[]{"auditTrails"});
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see biz.raldanix.web.forms.Viewbean#getSecurityMap()
     */
    public Map<String, String> getSecurityMap() {
        // A fresh map is built on every call, so changes a caller makes to it do not carry over.
        Map<String, String> map = new HashMap<String, String>();
        map.put("create", "security.inventory.unitOfMeasure.create");
        map.put("read", "security.inventory.unitOfMeasure.read");
        map.put("update", "security.inventory.unitOfMeasure.update");
        map.put("delete", "security.inventory.unitOfMeasure.delete");
        map.put("incinerate", "security.inventory.unitOfMeasure.incinerate");
        return map;
    }
    
    /**
     * bean setter.
     * @param bean UnitOfMeasure to be set
     */
    public void setBean(final UnitOfMeasure bean) {
        setDatabean(bean);
    }
    
    /**
     * bean getter.
     * @return UnitOfMeasure
     */
    public UnitOfMeasure getBean() {
        // The cast throws ClassCastException if the held databean is not a UnitOfMeasure.
        return (UnitOfMeasure) getDatabean();
    }    

    /** {@inheritDoc} */
    public String getBeanDescription() {
        UnitOfMeasure bean = getBean();
        // The description of a unit is its text, once its acronym and unit are set.
        return (bean == null || bean.getAcronym() == null || bean.getUnit() == null ? null : bean.getText());
    }

    /** {@inheritDoc} */
    public List getSearchFields() {
        // i18n is cleared before each loadResources call: the unit labels are looked up after
        // loading "resources.Inventory", and the audit-field labels after the no-argument load.
        i18n = null; 
        loadResources("resources.Inventory");
        Locale l = getLocale();
        List<LabelValueBean> fields = new ArrayList<LabelValueBean>();
        // Each value is "BEAN.<property>[<type>]", naming a bean property and its search type.
        fields.add(new LabelValueBean(i18n.getMessage(l, 
                "form.unitOfMeasure.acronym"), "BEAN.acronym[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(l, 
                "form.unitOfMeasure.unit"), "BEAN.unit[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(l, 
                "form.unitOfMeasure.i18nUnit"), "BEAN.i18nUnit[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(l, 
                "form.unitOfMeasure.quantityPerUnit"), "BEAN.quantityPerUnit[integer]"));
        i18n = null;
        loadResources();
        fields.add(new LabelValueBean(i18n.getMessage(l, "form.field.createdDate"), "BEAN.createdDate[date]"));
        fields.add(new LabelValueBean(i18n.getMessage(l, "form.field.createdBy"), "BEAN.createdBy[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(l, "form.field.modifiedDate"), "BEAN.datestamp[date]"));
        fields.add(new LabelValueBean(i18n.getMessage(l, "form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]"));
        return fields;
    }
    

    /** {@inheritDoc} */
    @Override
    public void populateModel(final HttpServletRequest request, final ActionMessages formErrors) 
        throws Exception {
        
        // Each field is compared with the bean's current value before its setter runs, so
        // logChanges still sees the old value.
        UnitOfMeasure bean = getBean();
        
        // Holds descriptions of changed fields; it becomes an audit entry only if it holds more
        // than one character at the end.
        StringBuilder sbChanges = new StringBuilder(256);
        
        String acronym = (String) getProperty("acronym");
        acronym = stripBlanks(acronym);
        ViewUtils.logChanges(bean, acronym, bean.getAcronym(), "acronym", sbChanges);
        bean.setAcronym(acronym);
        
        String unit = (String) getProperty("unit");
        unit = stripBlanks(unit);
        ViewUtils.logChanges(bean, unit, bean.getUnit(), "Unité", sbChanges);
        bean.setUnit(unit);
        
        String i18nUnit = (String) getProperty("i18nUnit");
        i18nUnit = stripBlanks(i18nUnit);
        ViewUtils.logChanges(bean, i18nUnit, bean.getI18nUnit(), "Unité traduit", sbChanges);
        bean.setI18nUnit(i18nUnit);
        
        try {
            // The quantity is parsed without stripBlanks. A blank or non-numeric value throws
            // after the three text fields are already set, which skips the note and the audit
            // entry.
            int prop = Integer.parseInt((String) getProperty("quantityPerUnit"));
            ViewUtils.logChanges(bean, prop, bean.getQuantityPerUnit(), "Qté par unité", sbChanges);
            bean.setQuantityPerUnit(prop);
        }
        catch (NumberFormatException e) {
            throw new Exception("populateModel(): integer conversion failed", e);
        }
        
        String note = (String) getProperty("note");
        note = stripBlanks(note);
        // Note changes are stored but not written to the audit text.
        bean.setNote(note);
        
        // Only beans that are already persistent get a modification entry.
        if (bean.isPersistent() && sbChanges.length() > 1) {
            bean.insertAuditTrail(request.getRemoteUser(), "audittrail.modified", sbChanges.toString());
        }
        
    }

    
    /** {@inheritDoc} */
    @Override
    public ActionErrors validate(final ActionMapping mapping, final HttpServletRequest request) {
        ActionErrors errors = new ActionErrors();
        
        // The acronym and unit are required, while the translated unit is optional.
        if (isBlank((String) getProperty("acronym"))) {
            errors.add("property(acronym)", new ActionMessage("error.required"));
        }
        
        if (isBlank((String) getProperty("unit"))) {
            errors.add("property(unit)", new ActionMessage("error.required"));
        }
        
        // The quantity must be present and parse as an int; there is no range check, so "0" or
        // "-3" pass.
        if (isBlank((String) getProperty("quantityPerUnit"))) {
            errors.add("property(quantityPerUnit)", new ActionMessage("error.required"));
        }
        else {
            try {
                // The quantity is parsed only to test its format, and the result is discarded.
                Integer.parseInt((String) getProperty("quantityPerUnit"));
            }
            catch (NumberFormatException nfe) {
                errors.add("property(quantityPerUnit)", new ActionMessage("error.number.integerFormat"));
            }            
        }
        
        return errors;
    }

}
