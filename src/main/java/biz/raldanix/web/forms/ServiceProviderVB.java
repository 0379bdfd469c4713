/*
 * Backs the Struts form for a service provider, building on the payee form. populateView copies
 * the bean's fields into string properties for display and fills in a default nationality for new
 * records. validate checks the required fields, and populateModel reads the properties back,
 * strips blanks and sets each field on the bean. For persistent beans it writes audit entries for
 * what changed and then stamps the bean. Search screens join the select and where clauses with a
 * condition built from a chosen search field, and searchByName runs a quick name search.
 */
package biz.raldanix.web.forms;

import biz.raldanix.base.Databean;
import biz.raldanix.base.ServiceProvider;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.hr.Correspondence;
import biz.raldanix.util.Money;
import biz.raldanix.util.Utils;
import biz.raldanix.web.actions.QuickSearchAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;

public class ServiceProviderVB extends PayeeVB {
    protected static Log logger = LogFactory.getLog(ServiceProviderVB.class);

    public ServiceProviderVB()
	{
		super("biz.raldanix.base.ServiceProvider");
		// The no-arg form is tied to the ServiceProvider class and its browse query; the String
		// constructor leaves both choices to the caller.
		this.setBrowseQuery("load_all_service_providers");
	}

    public ServiceProviderVB(String className)
	{
		super(className);
	}

	/**
	 * Maps each action name to the security property that guards it; viewManaged reuses the payee
	 * key, not a service-provider one. Each call builds a new map.
	 */
	public Map<String, String> getSecurityMap() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("create", "security.serviceProvider.create");
		map.put("read", "security.serviceProvider.read");
		map.put("update", "security.serviceProvider.update");
		map.put("delete", "security.serviceProvider.delete");
		map.put("incinerate", "security.serviceProvider.incinerate");
		map.put("deactivate", "security.serviceProvider.deactivate");
        map.put("viewManaged", "security.payee.viewManaged");
		return map;
	}
	
	public ServiceProvider getBean()
	{
		return (ServiceProvider) this.getDatabean();
	}

	public void setBean(ServiceProvider bean)
	{
		this.setDatabean(bean);
	}

	public String getSearchSelectClause() {
	    StringBuffer buffer = new StringBuffer(128);
	    buffer.append("SELECT BEAN FROM biz.raldanix.base.ServiceProvider as BEAN ");
	    return buffer.toString();
	}

	public String getSearchWhereClause() {
	    StringBuffer buffer = new StringBuffer(128);
	    // The clause ends in "AND ", so the caller must append a condition. Only beans that are
	    // not deleted and whose keyType code equals ServiceProvider.ENTITY_ID are matched.
	    buffer.append(" WHERE BEAN.keyType.code=").append(ServiceProvider.ENTITY_ID);
	    buffer.append("   AND BEAN.deleted=false ");
	    buffer.append("   AND ");
	    return buffer.toString();
	}

	@Override
	public List<LabelValueBean> getSearchFields()
	{
	    this.loadResources();
		List<LabelValueBean> fields = new ArrayList<LabelValueBean>();
		Locale locale = this.getLocale();

		// Each value pairs a path on BEAN with a type tag in brackets, and each label comes from
		// the locale's resource bundle.
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.serviceProvider.name"), "BEAN.name[string-uppercase]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.serviceProvider.idNo"), "BEAN.identification.number[string]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.serviceProvider.bizType"), "BEAN.businessType[string-uppercase]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.serviceProvider.repName"), "BEAN.repName[string-uppercase]"));

		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.payee.deactivationDate"), "BEAN.deactivationDate[date]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "text.notes"), "BEAN.note[string-uppercase]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdDate"), "BEAN.createdDate[date]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdBy"), "BEAN.createdBy[string-uppercase]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedDate"), "BEAN.datestamp[date]"));
		fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]"));
		return fields; 
	}

	public boolean isBankDatabean()
	{
		return false;
	}

	@Override
	public void populateView(Databean bean, HttpServletRequest request) throws Exception {
		super.populateView(bean, request);
		ServiceProvider serviceProvider = this.getBean();

		this.setProperty("name", serviceProvider.getName());
		this.setProperty("businessType", serviceProvider.getBusinessType());
		this.setProperty("repTitle", serviceProvider.getRepTitle());
		this.setProperty("repName", serviceProvider.getRepName());
		this.setProperty("repNationality", serviceProvider.getRepNationality());
		this.setProperty("accountNo", serviceProvider.getAccountNo());
		
		// With no recurring amount, both properties are set to empty strings so no value from an
		// earlier view stays in the form. The "#,##0.00" pattern groups thousands with commas,
		// which fillRecurringAmount strips again when the form is read back.
		if (serviceProvider.getRecurringAmount() != null)
		{
			this.setProperty("recurringAmountCurrencyCode", serviceProvider.getRecurringAmount().getCurrencyCode());
			this.setProperty("recurringAmount", serviceProvider.getRecurringAmount().amountAsString("#,##0.00"));
		}
		else
		{
			this.setProperty("recurringAmountCurrencyCode", "");
			this.setProperty("recurringAmount", "");
		}
		// Runs after the properties are set, so on a new bean the default nationality replaces the
		// value just copied from the bean.
		this.setDefaults();
	}

	@Override
	protected void setDefaults()
	{
	    super.setDefaults();
	    // Only unsaved beans get the default, so a stored nationality is never overwritten on
	    // display.
	    if (!this.getDatabean().isPersistent())
	    {
	    	this.setProperty("repNationality", "Ha\u00eftienne");
	    }
	}

	@Override
	public void populateModel(HttpServletRequest request, ActionMessages messages) throws Exception
	{
		super.populateModel(request, messages);
		logger.debug(">populateModel(): populating the serviceProvider object...");
		ServiceProvider serviceProvider = this.getBean();

		String newValue = null;
		// Name changes go to their own builder so they are written under a separate audit key from
		// the other field changes.
		StringBuilder nameChgs = new StringBuilder(256);

		// Name changes get their own audit trail entry
		newValue = stripBlanks((String)this.getProperty("name")); 
		ViewUtils.logChanges(serviceProvider, newValue, serviceProvider.getName(), "Nom", nameChgs);
		serviceProvider.setName(newValue);
		
		// New beans get no audit entry, and the length check skips the insert when nothing was
		// logged.
		if (serviceProvider.isPersistent() && nameChgs.length() > 1)
		{
			serviceProvider.insertAuditTrail(request.getRemoteUser(), "audittrail.name.modified", nameChgs.toString());
		}
		
		// chgs is a field shared with the superclass; when it already exists, the entries below
		// are appended and end up in the same audit entry.
		if (this.chgs == null)
		{
		    this.chgs = new StringBuilder(256);
		}
		
		// Business Type (optional)
		newValue = stripBlanks((String)this.getProperty("businessType"));
		ViewUtils.logChanges(serviceProvider, newValue, serviceProvider.getBusinessType(), "Type", chgs);
		serviceProvider.setBusinessType(newValue);

		// Representative's Title (required)
		newValue = stripBlanks((String)this.getProperty("repTitle"));
		ViewUtils.logChanges(serviceProvider, newValue, serviceProvider.getRepTitle(), "Titre du rep", chgs);
		serviceProvider.setRepTitle(newValue);

		// Representative's Name (required)
		newValue = stripBlanks((String)this.getProperty("repName")); 
		ViewUtils.logChanges(serviceProvider, newValue, serviceProvider.getRepName(), "Nom du rep", chgs);
		serviceProvider.setRepName(newValue);
		
		// Representative's Nationality (optional)
		newValue = stripBlanks((String)this.getProperty("repNationality")); 
		ViewUtils.logChanges(serviceProvider, newValue, serviceProvider.getRepNationality(), "Nationalit\u00e8 du rep", chgs);
		serviceProvider.setRepNationality(newValue);

		newValue = stripBlanks((String)this.getProperty("accountNo"));
		ViewUtils.logChanges(serviceProvider, newValue, serviceProvider.getAccountNo(), "Compte", chgs);
		serviceProvider.setAccountNo(newValue);

		// Runs before the general audit insert but writes its own audit entry, so a change to the
		// amount never lands in chgs.
		this.fillRecurringAmount(request, messages);

		if (serviceProvider.isPersistent() && chgs.length() > 1)
		{
			serviceProvider.insertAuditTrail(request.getRemoteUser(), "audittrail.modified", chgs.toString());
		}

		// Stamped last, after every setter, with the request's remote user.
		serviceProvider.stampBean(request.getRemoteUser());		
	}

	private void fillRecurringAmount(HttpServletRequest request, ActionMessages messages) throws Exception
	{
	    // Both the amount and the currency must be filled in. If either is blank, the bean's
	    // recurring amount stays as it is, so clearing the fields does not remove it.
	    if (!this.isBlank((String)this.getProperty("recurringAmount")) && !this.isBlank((String)this.getProperty("recurringAmountCurrencyCode")))
	    {
		    ServiceProvider serviceProvider = this.getBean();
			logger.debug(">fillRecurringAmount(): populating the amount...");
			String currencyCode = (String)this.getProperty("recurringAmountCurrencyCode");
			try
			{
				// Thousands separators are removed before parsing, so "1,234.50" becomes 1234.5. A
				// parse failure adds an error on recurringAmount and leaves the bean unchanged.
				double amount = Double.parseDouble(this.getProperty("recurringAmount").toString().replaceAll(",",""));
				Money recurringAmount = new Money(amount, currencyCode);
				// An equal amount skips both the audit entry and the setter.
				if (!recurringAmount.equals(serviceProvider.getRecurringAmount()))
				{
					if (serviceProvider.isPersistent())
					{
						// This local builder hides the chgs field, which keeps the amount change
						// in its own audit entry under the recurringAmount key.
						StringBuilder chgs = new StringBuilder(256);
						ViewUtils.logChanges(serviceProvider, recurringAmount, serviceProvider.getRecurringAmount(), null, chgs);
						if (chgs.length() > 1)
						{
							serviceProvider.insertAuditTrail(request.getRemoteUser(), "audittrail.payee.recurringAmount.changed", chgs.toString());
						}
					}
					serviceProvider.setRecurringAmount(recurringAmount);
				}
			}
			catch (NumberFormatException nfe)
			{
				logger.error("Error converting the recurringAmount", nfe);
				Utils.toActionMessages(nfe, messages, "property(recurringAmount)error");
			}
	    }
	}
	
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
	{
		ActionErrors errors = super.validate(mapping, request);
		if (this.isBlank((String)this.getProperty("name")))
		{
			errors.add("property(name)", new ActionMessage("error.required"));
		}
        else if (((String)this.getProperty("name")).length() > 34)
        {
			errors.add("property(name)", new ActionMessage("The name is too long, please limit it to " + 34 + " characters", false));
        }
		if (this.isBlank((String)this.getProperty("repName")))
		{
			errors.add("property(repName)", new ActionMessage("error.required"));
		}
		if (this.isBlank((String)this.getProperty("repTitle")))
		{
			errors.add("property(repTitle)", new ActionMessage("error.required"));
		}
		return errors;
	}
	
    public static ActionForward searchByName(String criteria, HttpServletRequest request, ActionMapping mapping)
    {
    	ServiceProviderVB vForm = new ServiceProviderVB();
        // The omni role bypasses the service-provider read check.
        if (!request.isUserInRole("omni") && !request.isUserInRole(vForm.getSecurityProperty("read")))
        {
            return mapping.findForward("access_denied");
        }
        
        // Keeps the text after the last space, or after the last colon if there is no space. With
        // neither, x stays -1 and the whole string is used. For example, "vendor: Acme" gives
        // "Acme", then "%Acme%", and "name:Acme" also gives "Acme".
        int x = criteria.lastIndexOf(' ');
        if (x < 0)
        {
            x = criteria.lastIndexOf(':');
        }

        logger.debug("The relevant portion of the text:" + criteria.substring(x + 1));
        criteria = "%".concat(criteria.substring(x + 1)).concat("%");

    	DAOProxy dao = vForm.getDAO();
    	List<ServiceProvider> providers = (List) dao.getObjects("vendor_quick_search", new String[] { "name" },
    			new Object[] { criteria }, new String[] { "string" });

    	// Results are stored through QuickSearchAction under the serviceProviderForm name, and the
    	// browse definition then shows them.
    	QuickSearchAction.putResult(vForm, "serviceProviderForm", providers, dao, request);

        return new ActionForward("def.serviceProvider.browse");
    }

	@Override
	protected void fillCorrespondence(Correspondence corres, Map<String, String> shtmlStrings)
	{
		// Fills the correspondence placeholders from this form's ServiceProvider bean.
		Correspondence.fill(corres, this.getBean(), shtmlStrings);
	}
	
}
