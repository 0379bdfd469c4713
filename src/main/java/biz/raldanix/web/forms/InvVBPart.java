/*
 * Backs the part form. populateView turns a Part into form properties and stores each referenced
 * manufacturer, unit, type of good and group as its key string; populateModel converts those
 * values back. Plain fields are stripped or parsed and written directly. Changes to part number,
 * description, numbered flag, stock requirement and shelf life are gathered into audit text that
 * becomes an audit trail entry on persistent parts. Four fill methods then resolve each selected
 * key through the DAO and log reference changes with ViewUtils.logChangesInBean, while the list
 * getters supply sorted label/key choices for the selectors.
 */
package biz.raldanix.web.forms;

import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.inventory.part.Group;
import biz.raldanix.inventory.part.Manufacturer;
import biz.raldanix.inventory.part.Part;
import biz.raldanix.inventory.part.TypeOfGood;
import biz.raldanix.inventory.part.UnitOfMeasure;
import biz.raldanix.util.ConvertUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
 * Form view bean for Part; references to other beans are held as key strings in the properties
 * manufacturer, unit, typeOfGood and group.
 */
@SuppressWarnings({"serial","unchecked"})
public class InvVBPart extends Viewbean {
    
    protected static Log logger = LogFactory.getLog(InvVBPart.class);
    private static final long serialVersionUID = -1331567409155510566L;
    
    // Besides the class name and the lazy auditTrails member, sets a named browse query for this
    // bean type.
    public InvVBPart() {
        super(Part.class.getName());
        setLazyMembers(new String[]{"auditTrails"});
        setBrowseQuery("query_all_active_articles");
    }
    
    // Maps the same five operation names as the manufacturer view to the part permission keys; a
    // new map is built on each call.
    public Map<String,String> getSecurityMap() {
        Map<String,String> sec = new HashMap<String, String>();
        sec.put("create", "security.inventory.part.create");
        sec.put("read",  "security.inventory.part.read");
        sec.put("update", "security.inventory.part.update");
        sec.put("delete", "security.inventory.part.delete");
        sec.put("incinerate", "security.inventory.part.incinerate");
        return sec;
    }
//==============================================================================
// PROPERTIES
//==============================================================================
    public void setBean(Part databean) {
        setDatabean(databean);
    }
    public Part getBean() {
        return (Part)getDatabean();
    }
    // Returns null unless a bean is held and both its part number and description are set; only
    // then is getText() used as the description.
    public String getBeanDescription() {
        Part bean = getBean();
        if (bean == null|| bean.getPartNumber() == null|| bean.getDescription()== null) return null;
        return bean.getText();
    }
    // Each choice pairs the name with the key as text, the same form that populateView writes to
    // the manufacturer property and that fillManufacturer parses back with Long.valueOf. A null
    // result from the named query gives an empty list; otherwise the list is sorted with
    // LabelValueBeanComparator.
    public List getManufacturers() {
        List<LabelValueBean> ret = new ArrayList<LabelValueBean>();
        Collection<Manufacturer> its = getDAO(Manufacturer.class).getObjects("load_thin_partManufacturers");
        if (its == null) return ret;
        for (Manufacturer obj : its) ret.add(new LabelValueBean(obj.getName(),obj.getKey().toString()));
        if (!ret.isEmpty()) Collections.sort(ret, new LabelValueBeanComparator());
        return ret;
    }
    // Same pattern for groups, labelled by name.
    public List getGroups() {
        List<LabelValueBean> ret = new ArrayList<LabelValueBean>();
        Collection<Group> its = getDAO(Group.class).getObjects("load_thin_partGroupings");
        if (its == null) return ret;
        for (Group obj : its) ret.add(new LabelValueBean(obj.getName(),obj.getKey().toString()));
        if (!ret.isEmpty()) Collections.sort(ret, new LabelValueBeanComparator());
        return ret;
    }
    // Same pattern for types of good, labelled by description.
    public List getTypesOfGood() {
        List<LabelValueBean> ret = new ArrayList<LabelValueBean>();
        Collection<TypeOfGood> its = getDAO(TypeOfGood.class).getObjects("load_thin_typeOfGoods");
        if (its == null) return ret;
        for (TypeOfGood obj : its) ret.add(new LabelValueBean(obj.getDescription(),obj.getKey().toString()));
        if (!ret.isEmpty()) Collections.sort(ret, new LabelValueBeanComparator());
        return ret;
    }
    // Labels come from toString with the view's locale, so both the text and the sorted order can
    // differ between locales.
    public List getUnitsOfMeasure() {
        List<LabelValueBean> ret = new ArrayList<LabelValueBean>();
        Collection<UnitOfMeasure> its = getDAO(UnitOfMeasure.class).getObjects("load_thin_units");
        if (its == null) return ret;
        for (UnitOfMeasure obj : its) ret.add(new LabelValueBean(obj.toString(getLocale()),obj.getKey().toString()));
        if (!ret.isEmpty()) Collections.sort(ret, new LabelValueBeanComparator());
        return ret;
    }
    // Follows the manufacturer search fields: part labels come from resources.Inventory and
    // include nested paths through manufacturer, unit and group, then the four created/modified
    // fields take labels from the resources that loadResources() loads.
    public List getSearchFields() {
        i18n = null;
        loadResources("resources.Inventory");
        Locale locale = getLocale();
        List<LabelValueBean> ret = new ArrayList<LabelValueBean>();
        ret.add(new LabelValueBean(i18n.getMessage(locale, "form.part.description"),"BEAN.description[string-uppercase]"));
        ret.add(new LabelValueBean(i18n.getMessage(locale, "form.part.number"),"BEAN.partNumber[string-uppercase]"));
        ret.add(new LabelValueBean(i18n.getMessage(locale, "form.part.manufacturer"),"BEAN.manufacturer.name[string-uppercase]"));
        ret.add(new LabelValueBean(i18n.getMessage(locale, "form.part.unit"),"BEAN.unit.acronym[string-uppercase]"));
        ret.add(new LabelValueBean(i18n.getMessage(locale, "form.part.group"),"BEAN.group.name[string-uppercase]"));
        ret.add(new LabelValueBean(i18n.getMessage(locale, "form.part.group.code"),"BEAN.group.code[string-uppercase]"));
        i18n = null;
        loadResources();
        ret.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdDate"),"BEAN.createdDate[date]"));
        ret.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdBy"),"BEAN.createdBy[string-uppercase]"));
        ret.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedDate"), "BEAN.datestamp[date]"));
        ret.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]"));
        return ret;
    }
    
//==============================================================================
// METHODS
//==============================================================================
    public void populateView(Databean databean, HttpServletRequest request) throws Exception {
        if (databean == null) initialize();
        else {
            setDatabean(databean);
            Part bean = getBean();
            setProperty("manufacturer",
                    bean.getManufacturer()==null?"":bean.getManufacturer().getKey().toString());
            setProperty("partNumber",bean.getPartNumber());
            setProperty("description",bean.getDescription());
            setProperty("unit",
                    bean.getUnit()==null?"":bean.getUnit().getKey().toString());
            setProperty("typeOfGood",
                    bean.getTypeOfGood()==null?"":bean.getTypeOfGood().getKey().toString());
            setProperty("group",
                    bean.getGroup()==null?"":bean.getGroup().getKey().toString());
            // These three values are passed to setProperty as the bean returns them, without
            // conversion to text.
            setProperty("numbered",bean.isNumbered());
            setProperty("shelfLife",bean.getShelfLife());
            setProperty("stockRequirement",bean.getStockRequirement());
            
            setProperty("note",bean.getNote());
        }
    } 
    // Needs an attached bean, since getBean() is dereferenced at once. Scalar fields are written
    // and audited first. The audit trail is inserted before the fill methods run, so reference
    // changes are not part of that text and are logged separately through logChangesInBean with
    // the request.
    public void populateModel(HttpServletRequest request, ActionMessages messages) throws Exception {
        Part bean = getBean();
        StringBuilder auditBuf = new StringBuilder(256);
        
        String s = stripBlanks((String)getProperty("partNumber"));
        ViewUtils.logChanges(bean, s, bean.getPartNumber(), "P/N", auditBuf);
        bean.setPartNumber(s);
        
        s = stripBlanks((String)getProperty("description"));
        ViewUtils.logChanges(bean, s, bean.getDescription(), "Description", auditBuf);
        bean.setDescription(s);
        
        // false is passed to ConvertUtils.toBoolean as the default for the numbered property.
        Boolean numbered = ConvertUtils.toBoolean(getProperty("numbered"),false);
        ViewUtils.logChanges(bean, numbered, bean.isNumbered(), "Numéroté", auditBuf);
        bean.setNumbered(numbered);
        
        bean.setNote(stripBlanks((String)getProperty("note")));
        
        // A blank stock requirement stores 0.0f, and "2.5" stores 2.5f. Unparsable text such as
        // "2,5" raises NumberFormatException, which is rethrown wrapped. That leaves stock
        // requirement and shelf life unchanged and skips the audit trail and reference updates,
        // although part number, description, numbered and note are already set.
        try {
            float stockReq = 0.0f;
            if (!isBlank((String)getProperty("stockRequirement"))) 
                stockReq = Float.parseFloat((String)getProperty("stockRequirement"));
            ViewUtils.logChanges(bean, stockReq, bean.getStockRequirement(), "Min stock", auditBuf);
            bean.setStockRequirement(stockReq);
        } catch (NumberFormatException nfe) {
            throw new Exception("populateModel(): stockRequirement float conversion failed", nfe);
        }
        // Shelf life follows the same rule with Integer.parseInt: a blank value gives 0, and a
        // failed parse aborts every later step.
        try {
            int shelfLife = 0;
            if (!isBlank((String)getProperty("shelfLife"))) 
                shelfLife = Integer.parseInt((String)getProperty("shelfLife"));
            ViewUtils.logChanges(bean, shelfLife, bean.getShelfLife(), "Duré", auditBuf);
            bean.setShelfLife(shelfLife);
        } catch (NumberFormatException nfe) {
            throw new Exception("populateModel(): integer conversion failed", nfe);
        }
        
        // record changes
        if (bean.isPersistent() && auditBuf.length()>1) 
            bean.insertAuditTrail(request.getRemoteUser(), "audittrail.modified", auditBuf.toString());
        
        // References are resolved last; each method reads its key property and loads the
        // referenced bean only when the selection differs.
        fillManufacturer(request);
        fillTypeOfGood(request);
        fillUnit(request);
        fillGroup(request);
        logger.debug(">populateModel(): Part bean populated");
    }
    // When the manufacturer property is blank, the removal is logged if one was set and the
    // reference is cleared. Otherwise the key is parsed as a Long, and the Manufacturer is loaded
    // only for a new part, a part without a manufacturer, or a different key. Example: a
    // persistent part already pointing at key 12 with form value "12" skips the DAO call and logs
    // nothing.
    private void fillManufacturer(HttpServletRequest request) throws Exception {
        Part bean = getBean();
        if (isBlank((String)getProperty("manufacturer"))) {
            if (bean.getManufacturer()!=null)
                ViewUtils.logChangesInBean(bean,
                        null, bean.getManufacturer().toString(),
                        "Fabricant",
                        request);
            bean.setManufacturer(null);
        } else {
            try {
                Long refKey = Long.valueOf((String)getProperty("manufacturer"));
                if (!bean.isPersistent() 
                        || bean.getManufacturer()==null 
                        || !refKey.equals(bean.getManufacturer().getKey())) {
                    // The proxy from getDAO() is switched to Manufacturer with setJbClass before
                    // load uses the key.
                    DAOProxy dao = getDAO();
                    dao.setJbClass(Manufacturer.class);
                    Manufacturer obj = (Manufacturer)dao.load(refKey);
                    // record changes
                    if (bean.isPersistent())
                        ViewUtils.logChangesInBean(bean,
                                obj.toString(), bean.getManufacturer()==null?null:bean.getManufacturer().toString(),
                                "Fabricant",
                                request);
                    bean.setManufacturer(obj);
                }
            } catch (NumberFormatException nfe) {
                // A non-numeric key is logged and rethrown wrapped before setManufacturer runs, so
                // the part keeps its previous manufacturer.
                logger.error("populateModel() NFE converting manufacterer key", nfe);
                throw new Exception("populateModel(): manufacturer key conversion failed", nfe);
            }
        }
    }
    // Same flow as fillManufacturer for the type of good, loaded as TypeOfGood.
    private void fillTypeOfGood(HttpServletRequest request) throws Exception {
        Part bean = getBean();
        if (isBlank((String)getProperty("typeOfGood"))) {
            if (bean.getTypeOfGood()!=null)
                ViewUtils.logChangesInBean(bean,
                        null, bean.getTypeOfGood().toString(),
                        "Type d'immobilization",
                        request);
            bean.setTypeOfGood(null);
        } else {
            try {
                Long refKey = Long.valueOf((String)getProperty("typeOfGood"));
                if (!bean.isPersistent() 
                        || bean.getTypeOfGood()==null 
                        || !refKey.equals(bean.getTypeOfGood().getKey())) {
                    DAOProxy dao = getDAO();
                    dao.setJbClass(TypeOfGood.class);
                    TypeOfGood obj = (TypeOfGood)dao.load(refKey);
                    // record changes
                    if (bean.isPersistent())
                        ViewUtils.logChangesInBean(bean,
                                obj.toString(), bean.getTypeOfGood()==null?null:bean.getTypeOfGood().toString(),
                                "Type d'immobilization", 
                                request);
                    bean.setTypeOfGood(obj);
                }
            } catch (NumberFormatException nfe) {
                logger.error("populateModel() NFE converting type of good key", nfe);
                throw new Exception("populateModel(): typeOfGood key conversion failed", nfe);
            }
        }
    }
    // Same flow for the unit of measure, loaded as UnitOfMeasure.
    private void fillUnit(HttpServletRequest request) throws Exception {
        Part bean = getBean();
        if (isBlank((String)getProperty("unit"))) {
            if (bean.getUnit()!=null)
                ViewUtils.logChangesInBean(bean,
                        null, bean.getUnit().toString(),
                        "Unité",
                        request);
            bean.setUnit(null);
        } else {
            try {
                Long refKey = Long.valueOf((String)getProperty("unit"));
                if (!bean.isPersistent() 
                        || bean.getUnit()==null 
                        || !refKey.equals(bean.getUnit().getKey())) {
                    DAOProxy dao = getDAO();
                    dao.setJbClass(UnitOfMeasure.class);
                    UnitOfMeasure obj = (UnitOfMeasure)dao.load(refKey);
                    // record changes
                    if (bean.isPersistent())
                        ViewUtils.logChangesInBean(bean,
                                obj.toString(), bean.getUnit()==null?null:bean.getUnit().toString(),
                                "Unité",
                                request);
                    bean.setUnit(obj);
                }
            } catch (NumberFormatException nfe) {
                logger.error("populateModel() NFE converting the unit of measure key", nfe);
                throw new Exception("populateModel(): unit key conversion failed", nfe);
            }
        }
    }
    // Same flow for the group; the new value is logged by getName() and the old one by toString().
    private void fillGroup(HttpServletRequest request) throws Exception {
        Part bean = getBean();
        if (isBlank((String)getProperty("group"))) {
            if (bean.getGroup()!=null)
                ViewUtils.logChangesInBean(bean,
                        null, bean.getGroup().toString(),
                        "Groupement",
                        request);
            bean.setGroup(null);
        } else {
            try {
                Long refKey = Long.valueOf((String)getProperty("group"));
                if (!bean.isPersistent() 
                        || bean.getGroup()==null 
                        || !refKey.equals(bean.getGroup().getKey())) {
                    DAOProxy dao = getDAO();
                    dao.setJbClass(Group.class);
                    Group obj = (Group)dao.load(refKey);
                    // record changes
                    if (bean.isPersistent())
                        ViewUtils.logChangesInBean(bean,
                                obj.getName(), bean.getGroup()==null?null:bean.getGroup().toString(),
                                "Groupement",
                                request);
                    bean.setGroup(obj);
                }
            } catch (NumberFormatException nfe) {
                logger.error("populateModel() NFE converting the group key", nfe);
                throw new Exception("populateModel(): group key conversion failed", nfe);
            }
        }
    }

    
    // Collects every failure instead of stopping at the first. All four references plus
    // description and part number are required, so the empty strings populateView writes for unset
    // references are reported here.
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        ActionErrors errors = new ActionErrors();
        if (isBlank((String)getProperty("description")))      errors.add("property(description)", new ActionMessage("error.required"));
        if (isBlank((String)getProperty("manufacturer")))     errors.add("property(manufacturer)", new ActionMessage("error.required"));
        if (isBlank((String)getProperty("partNumber")))       errors.add("property(partNumber)", new ActionMessage("error.required"));
        if (isBlank((String)getProperty("typeOfGood")))       errors.add("property(typeOfGood)", new ActionMessage("error.required"));
        if (isBlank((String)getProperty("unit")))             errors.add("property(unit)", new ActionMessage("error.required"));
        if (isBlank((String)getProperty("group")))            errors.add("property(group)", new ActionMessage("error.required"));
        // Shelf life must be digits only, so "12a" or "-3" fails the pattern. A digit string
        // beyond the int range, such as "99999999999", passes the pattern but makes
        // Integer.valueOf throw, and that is also reported as error.number.integerFormat.
        if (!isBlank((String)getProperty("shelfLife"))) {
            if (!((String)getProperty("shelfLife")).matches("^[0-9]+$"))
                        errors.add("property(shelfLife)", new ActionMessage("error.number.integerFormat"));
            else {
                try {
                    if (Integer.valueOf(getProperty("shelfLife").toString())<0) 
                        errors.add("property(shelfLife)", new ActionMessage("error.number.integerFormat"));
                } catch (NumberFormatException nfe) { 
                    logger.debug("shelf life number format", nfe);
                    errors.add("property(shelfLife)", new ActionMessage("error.number.integerFormat"));
                } 
            }
        }
        // Stock requirement accepts any text Float.valueOf parses, such as "2.5". A negative value
        // such as "-1", or unparsable text, gets error.number.format. A blank value is not
        // checked, which matches populateModel storing 0 for it.
        if (!isBlank((String)getProperty("stockRequirement"))) {
            try {
                if (Float.valueOf(getProperty("stockRequirement").toString())<0) 
                    errors.add("property(stockRequirement)", new ActionMessage("error.number.format"));
            } catch (NumberFormatException nfe) { 
                logger.debug("stock requirement format", nfe);
                errors.add("property(stockRequirement)", new ActionMessage("error.number.format"));
                } 
        }
        return(errors);
    }
        
}
