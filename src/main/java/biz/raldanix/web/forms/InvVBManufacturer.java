/*
 * Backs the manufacturer form by copying a Manufacturer's fields, including the four fields of its
 * optional Address, into string form properties and writing them back after editing. populateView
 * fills the properties from a bean, or calls initialize when given none; validate rejects only a
 * blank name; populateModel writes the stripped values back into the bean the view already holds.
 * Only name and type changes are gathered into audit text, which becomes an audit trail entry on
 * persistent beans. getSearchFields and getSecurityMap supply the search choices and permission
 * keys for this bean type.
 */
package biz.raldanix.web.forms;

import biz.raldanix.base.Address;
import biz.raldanix.base.Databean;
import biz.raldanix.inventory.part.Manufacturer;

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
 * Form view bean for Manufacturer; address values travel through the flat properties
 * address_street, address_zone, address_city and address_postalCode.
 */
@SuppressWarnings({"serial","unchecked"})
public class InvVBManufacturer extends Viewbean {

    protected static Log logger = LogFactory.getLog(InvVBManufacturer.class);

    // Registers Manufacturer by its fully qualified class name and names auditTrails as a lazy
    // member.
    public InvVBManufacturer() {
        super(Manufacturer.class.getName());
        setLazyMembers(new String[]{"auditTrails"});
    }
    
    // Maps the five operation names to the manufacturer permission keys; a new map is built on
    // every call.
    public Map<String,String> getSecurityMap() {
        Map<String,String> sec = new HashMap<String, String>();
        sec.put("create", "security.inventory.manufacturer.create");
        sec.put("read",  "security.inventory.manufacturer.read");
        sec.put("update", "security.inventory.manufacturer.update");
        sec.put("delete", "security.inventory.manufacturer.delete");
        sec.put("incinerate", "security.inventory.manufacturer.incinerate");
        return sec;
    }
//==============================================================================
// PROPERTIES
//==============================================================================
    public void setBean(Manufacturer databean) {
        setDatabean(databean);
    }
    public Manufacturer getBean() {
        return (Manufacturer)getDatabean();
    }
    
    // Uses the manufacturer name as the description, or null when no bean is held.
    public String getBeanDescription() {
        Manufacturer bean = getBean();
        return (bean==null?null:bean.getName());
    }

    // Each entry pairs a locale-specific label with a BEAN property path followed by a bracketed
    // tag. Manufacturer labels come from resources.Inventory; i18n is then cleared and
    // loadResources() is called, so the four created/modified fields take their labels from those
    // resources. Entries keep the order in which they are added.
    public List getSearchFields() {
        i18n = null;
        loadResources("resources.Inventory");
        Locale locale = getLocale();
        List<LabelValueBean> ret = new ArrayList<LabelValueBean>();
        ret.add(new LabelValueBean(i18n.getMessage(locale, "form.manufacturer.name"),"BEAN.name[string-uppercase]"));
        ret.add(new LabelValueBean(i18n.getMessage(locale, "form.manufacturer.type"),"BEAN.type[string-uppercase]"));
        ret.add(new LabelValueBean(i18n.getMessage(locale, "form.manufacturer.address.street"),"BEAN.address.street[string-uppercase]"));
        ret.add(new LabelValueBean(i18n.getMessage(locale, "form.manufacturer.address.zone"),"BEAN.address.zone[string-uppercase]"));
        ret.add(new LabelValueBean(i18n.getMessage(locale, "form.manufacturer.address.city"),"BEAN.address.city[string-uppercase]"));
        ret.add(new LabelValueBean(i18n.getMessage(locale, "form.manufacturer.address.postalCode"),"BEAN.address.postalCode[string-uppercase]"));
        ret.add(new LabelValueBean(i18n.getMessage(locale, "form.manufacturer.phone"),"BEAN.phone[string-uppercase]"));
        ret.add(new LabelValueBean(i18n.getMessage(locale, "form.manufacturer.fax"),"BEAN.fax[string-uppercase]"));
        ret.add(new LabelValueBean(i18n.getMessage(locale, "form.manufacturer.email"),"BEAN.email[string-uppercase]"));
        ret.add(new LabelValueBean(i18n.getMessage(locale, "form.manufacturer.url"),"BEAN.url[string-uppercase]"));
        ret.add(new LabelValueBean(i18n.getMessage(locale, "form.manufacturer.contact"),"BEAN.contact[string-uppercase]"));
        ret.add(new LabelValueBean(i18n.getMessage(locale, "form.manufacturer.contactTitle"),"BEAN.contactTitle[string-uppercase]"));
        ret.add(new LabelValueBean(i18n.getMessage(locale, "form.manufacturer.contactTel"),"BEAN.contactTel[string-uppercase]"));
        i18n = null;
        loadResources();
        // common
        ret.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdDate"), "BEAN.createdDate[date]"));
        ret.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdBy"), "BEAN.createdBy[string-uppercase]"));
        ret.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedDate"), "BEAN.datestamp[date]"));
        ret.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]"));
        return ret;
    }
    //==============================================================================
    // METHODS
    //==============================================================================
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);
        setProperty("name",  "");
        setProperty("type",  "");
    }
    // A null databean resets the view through initialize and attaches no bean; otherwise the bean
    // becomes the view's databean before its values are copied.
    public void populateView(Databean databean, HttpServletRequest request) throws Exception {
        if (databean == null) initialize();
        else {
            setDatabean(databean);
            Manufacturer bean = getBean();
            setProperty("name",        bean.getName());
            setProperty("type",        bean.getType());
            setProperty("phone",       bean.getPhone());
            setProperty("fax",         bean.getFax());
            setProperty("email",       bean.getEmail());
            setProperty("url",         bean.getUrl());
            setProperty("contact",     bean.getContact());
            setProperty("contactTel",  bean.getContactTel());
            setProperty("contactTitle",bean.getContactTitle());
            // A manufacturer may have no Address; in that case all four address properties are set
            // to empty strings, so each one is written on both paths.
            if (bean.getAddress()!=null) {
                setProperty("address_street",     bean.getAddress().getStreet());
                setProperty("address_zone",       bean.getAddress().getZone());
                setProperty("address_city",       bean.getAddress().getCity());
                setProperty("address_postalCode", bean.getAddress().getPostalCode());
            } else {
                setProperty("address_street",     "");
                setProperty("address_zone",       "");
                setProperty("address_city",       "");
                setProperty("address_postalCode", "");
            }
            setProperty("note",        bean.getNote());
        }
    }
    // Needs a bean already attached by populateView or setBean, since getBean() is dereferenced at
    // once. Every text value passes through stripBlanks before it is stored.
    public void populateModel(HttpServletRequest request, ActionMessages messages) throws Exception {
        Manufacturer bean = getBean();
        
        // Receives change descriptions from logChanges for name and type only; the other fields
        // are written without audit text.
        StringBuilder auditBuf = new StringBuilder(256);
        
        String s = stripBlanks((String)getProperty("name"));
        ViewUtils.logChanges(bean, s, bean.getName(), "Nom", auditBuf);
        bean.setName(s);
        
        String spt = stripBlanks((String)getProperty("type"));
        ViewUtils.logChanges(bean, spt, bean.getType(), "Type", auditBuf);
        bean.setType(spt);
        
        bean.setPhone(stripBlanks((String)getProperty("phone")));
        bean.setFax(stripBlanks((String)getProperty("fax")));
        bean.setEmail(stripBlanks((String)getProperty("email")));
        bean.setUrl(stripBlanks((String)getProperty("url")));
        bean.setContact(stripBlanks((String)getProperty("contact")));
        bean.setContactTel(stripBlanks((String)getProperty("contactTel")));
        bean.setContactTitle(stripBlanks((String)getProperty("contactTitle")));
        // A missing Address is replaced by a new one so the updates below can run; it reaches the
        // bean only if the final checks attach it.
        Address address = bean.getAddress();
        if (address==null) address = new Address();
        // Set when any address field is written or cleared. Example: a stored street "Main" with a
        // blank form street takes the else branch, which nulls the street and sets modified; a
        // blank form value over an already blank street changes nothing.
        boolean modified = false;
        if (!isBlank((String)getProperty("address_street"))) {
            address.setStreet(stripBlanks((String)getProperty("address_street")));
            modified = true;
        } else if (!isBlank(address.getStreet())) {
            address.setStreet(null);
            modified = true;
        }
        if (!isBlank((String)getProperty("address_zone"))) {
            address.setZone(stripBlanks((String)getProperty("address_zone")));
            modified = true;
        } else if (!isBlank(address.getZone())) {
            address.setZone(null);
            modified = true;
        }
        if (!isBlank((String)getProperty("address_city"))) {
            address.setCity(stripBlanks((String)getProperty("address_city")));
            modified = true;
        } else if (!isBlank(address.getCity())) {
            address.setCity(null);
            modified = true;
        }
        if (!isBlank((String)getProperty("address_postalCode"))) {
            address.setPostalCode(stripBlanks((String)getProperty("address_postalCode")));
            modified = true;
        } else if (!isBlank(address.getPostalCode())) {
            address.setPostalCode(null);
            modified = true;
        }
        // A changed address that is not empty is stamped with the remote user and attached. A
        // persistent address that isEmpty() reports as empty is detached instead. A fresh address
        // whose form fields are all blank leaves modified false, so the first branch never
        // attaches it.
        if (modified && !address.isEmpty()) {
            address.stampBean(request.getRemoteUser());
            bean.setAddress(address);
        } else if (address.isPersistent()&&address.isEmpty()) {
            bean.setAddress(null);
        }
        
        bean.setNote(stripBlanks((String)getProperty("note")));
        
        // record changes
        if (bean.isPersistent() && auditBuf.length()>1) 
            bean.insertAuditTrail(request.getRemoteUser(), "audittrail.modified", auditBuf.toString());
    }
    
    // Only a blank name is rejected, reported under property(name) with error.required; every
    // other field may be empty.
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        ActionErrors errors = new ActionErrors();
        if (isBlank((String)getProperty("name")))
          errors.add("property(name)", new ActionMessage("error.required"));

        return(errors);
    }
    
}
