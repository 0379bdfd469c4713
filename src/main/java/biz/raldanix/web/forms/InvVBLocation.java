/*
 * Form backing bean for inventory Location records. It names the security property for each
 * action, builds the localized list of searchable fields, and copies edited form values into the
 * Location. Each of the four tracked fields is compared with the bean's current value before it is
 * set, so that changes to a persistent location are saved as one audit trail entry. Validation
 * only requires a description.
 */
package biz.raldanix.web.forms;

import biz.raldanix.inventory.part.Location;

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

public class InvVBLocation extends Viewbean {
	protected static Log logger = LogFactory.getLog(InvVBLocation.class);
	// Constructors
	//---------------------------------------------------------------------------
	public InvVBLocation() {
		super("biz.raldanix.inventory.part.Location");
		setLazyMembers(new String[] {"auditTrails"});
	}
	
	// Accessors
	//---------------------------------------------------------------------------
	@Override
	public Map<String, String> getSecurityMap() {
		// A new map is built on every call. Keys are action names and values are security property
		// names, such as read mapping to security.inventory.location.read.
		Map<String, String> map = new HashMap<String, String>();
		map.put("create", "security.inventory.location.create");
		map.put("read", "security.inventory.location.read");
		map.put("update", "security.inventory.location.update");
		map.put("delete", "security.inventory.location.delete");
		map.put("incinerate", "security.inventory.location.incinerate");

		return map;
	}

	public void setBean(Location bean) {
		this.setDatabean(bean);
	}

	public Location getBean() {
		return (Location) this.getDatabean();
	}

	@Override
	public String getBeanDescription() {
		Location loc = getBean();
		// Yields null when no Location has been set yet, rather than throwing.
		return loc == null ? null : loc.getDescription(); 
	}

	/**
	 * Returns the list of searchable fields
	 * 
	 * @return List of searchable fields.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List getSearchFields() {
		// i18n is cleared before each loadResources call, so the location labels come from
		// resources.Inventory. The second load at the standard fields switches to the default
		// bundle.
		this.i18n = null;
		this.loadResources("resources.Inventory");
		Locale locale = getLocale();

		List searchFields = new ArrayList();

		// Each value encodes a bean path with a type hint in brackets. For example,
		// BEAN.city[string-uppercase] searches the city field as uppercase text.
		searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.location.description"),
		                        "BEAN.description[string-uppercase]"));

		searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.location.city"),
		                        "BEAN.city[string-uppercase]"));

		searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.location.department"),
		                        "BEAN.department[string-uppercase]"));

		searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.location.shelfIdentifier"),
		                        "BEAN.shelfIdentifier[string-uppercase]"));

		// Add the standard fields
		this.i18n = null;
		this.loadResources();

		searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdDate"),
		                        "BEAN.createdDate[date]"));

		searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdBy"),
		                        "BEAN.createdBy[string-uppercase]"));

		// The modified date and modified by labels map to the datestamp and userstamp properties,
		// not to fields named after them.
		searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedDate"),
		                        "BEAN.datestamp[date]"));

		searchFields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedBy"),
		                        "BEAN.userstamp[string-uppercase]"));

		return searchFields;
	}

	// Public instance methods
	//---------------------------------------------------------------------------

	/**
	 * Populates a database object from the current viewbean state, recording
	 * an audit trail of the changes for persistent objects.
	 *
	 * @param request Current HttpRequest
	 * @param errors messages collected while populating
	 * @throws Exception on failure
	 */
	@Override
	public void populateModel(HttpServletRequest request, ActionMessages errors) throws Exception {
		Location bean = getBean();
		StringBuilder modifications = new StringBuilder(256);

		// For each tracked field, the stripped form value is logged against the bean's current
		// value before the setter runs. Setting first would leave logChanges comparing the new
		// value with itself.
		String val = stripBlanks((String) getProperty("description"));
		ViewUtils.logChanges(bean, val, bean.getDescription(), "Description", modifications);
		bean.setDescription(val);

		val = stripBlanks((String) getProperty("city"));
		ViewUtils.logChanges(bean, val, bean.getCity(), "Ville", modifications);
		bean.setCity(val);

		val = stripBlanks((String) getProperty("shelfIdentifier"));
		ViewUtils.logChanges(bean, val, bean.getShelfIdentifier(), "Étagère", modifications);
		bean.setShelfIdentifier(val);

		val = stripBlanks((String) getProperty("department"));
		ViewUtils.logChanges(bean, val, bean.getDepartment(), "Service", modifications);
		bean.setDepartment(val);

		// Setting the rest of the properties
		bean.setNote(stripBlanks((String) getProperty("note")));

		// An audit entry is written only for persistent beans with recorded changes. A location
		// being created gets none, even though its fields were logged.
		if (bean.isPersistent() && modifications.length() > 1) {
			bean.insertAuditTrail(request.getRemoteUser(), "audittrail.modified",
		    	modifications.toString());
		}
	}

	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		ActionErrors errors = new ActionErrors();
		
		if (isBlank((String) getProperty("description"))) {
			// The error is keyed to property(description), so the form can show it beside that
			// field.
			errors.add("property(description)", new ActionMessage("error.required"));
		}
		
		return errors;
	}
}
