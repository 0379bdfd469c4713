/*
 * Wraps a ServiceProvider in a map-based view so forms can read and write its properties by name.
 * populateMap flattens the bean with BeanUtils.describe into the view map and clears the set of
 * modified keys. The typed setters store values with setMember, and populateBean copies back to
 * the bean only the keys listed as modified, then clears that list. The getters catch every
 * exception and return null instead of failing.
 */
package biz.raldanix.web.forms;

import biz.raldanix.base.Address;
import biz.raldanix.base.Identification;
import biz.raldanix.base.ServiceProvider;

import java.util.Calendar;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceProviderWrapper extends BeanWrapper {
	
	protected static Log logger = LogFactory.getLog(ServiceProviderWrapper.class);

    /**
     * A new bean gets the current time as its createdDate; the String constructor also records the
     * login as the userstamp.
     */
    public ServiceProviderWrapper()
    {
        ServiceProvider serviceProvider = new ServiceProvider();
        serviceProvider.setCreatedDate(Calendar.getInstance().getTime());
        this.populateMap(serviceProvider);
    }

    public ServiceProviderWrapper(String userLogin)
    {
        ServiceProvider serviceProvider = new ServiceProvider();
        serviceProvider.setCreatedDate(Calendar.getInstance().getTime()); 
        serviceProvider.setUserstamp(userLogin);
        this.populateMap(serviceProvider);
    }

    /**
     * Wraps an existing bean. A null argument leaves no bean set, so the view map is not filled.
     */
    public ServiceProviderWrapper(Object serviceProvider)
    {
        this.populateMap(serviceProvider);
    }

    @Override
	public void instantiate()
    {
        this.setBean(new ServiceProvider());
    }

    public ServiceProvider getServiceProvider()
    {
        return (ServiceProvider)this.getBean();
    }

    /**
     * Passing true pushes pending edits into the bean before returning it.
     */
    public ServiceProvider getServiceProvider(boolean populate)
    {
        if (populate)
			this.populateBean();

    	return this.getServiceProvider();
    }

    public void setServiceProvider(ServiceProvider serviceProvider)
    {
        this.populateMap(serviceProvider);
    }

    /**
     * Any failure to read the member, including a failed cast, yields null.
     */
    public String getName()
    {
        String value = null;
        try
        {
            value = (String)this.getMember("name");
        }
        catch (Exception x)
        {
        }
        return value;
    }
    
    public void setName(String value)
    {
        // Null is ignored, so this setter cannot clear a field; the same holds for every setter
        // here.
        if (value != null)
		{
			this.setMember("name", value);
		}
    }

    public String getBusinessType()
    {
        String value = null;
        try
        {
            value = (String)this.getMember("businessType");
        }
        catch (Exception x)
        {
        }
        return value;
    }

    public void setBusinessType(String value)
    {
        if (value != null)
		{
			this.setMember("businessType", value);
		}
    }

    public String getEmail()
    {
        String value = null;
        try
        {
            value = (String)this.getMember("email");
        }
        catch (Exception x)
        {
        }
        return value;
    }
    
    public void setEmail(String value)
    {
        if (value != null)
		{
			this.setMember("email", value);
		}
    }

    public String getRepName()
    {
        String value = null;
        try
        {
            value = (String)this.getMember("repName");
        }
        catch (Exception x)
        {
        }
        return value;
    }

    public void setRepName(String value)
    {
        if (value != null)
		{
			this.setMember("repName", value);
		}
    }
    
    public String getRepTitle()
    {
        String value = null;
        try
        {
            value = (String)this.getMember("repTitle");
        }
        catch (Exception x)
        {
        }
        return value;
    }

    public void setRepTitle(String value)
    {
        if (value != null)
		{
			this.setMember("repTitle", value);
		}
    }

    public Identification getIdentification()
    {
        Identification value = null;
        try
        {
            // After describe, the map may hold a string form rather than the object. In that case
            // the value is read from the bean. If it is still null, an empty Identification is
            // created and stored so later calls return the same instance. An exception still
            // yields null.
            Object member = this.getMember("identification");
            if (member instanceof Identification)
                value = (Identification)member;
            else if (this.getBean() != null)
                value = (Identification)PropertyUtils.getProperty(this.getBean(), "identification");
			if (value == null)
			{
				value = new Identification();
				this.setMember("identification", value);
			}
        }
        catch (Exception x)
        {
        }
        return value;
    }

    public void setIdentification(Identification value)
    {
        if (value != null)
		{
			this.setMember("identification", value);
		}
    }

    public Address getAddress()
    {
        Address value = null;
        try
        {
            // Same lookup as getIdentification, applied to the address: map member first, then the
            // bean, then a new empty Address stored in the map.
            Object member = this.getMember("address");
            if (member instanceof Address)
                value = (Address)member;
            else if (this.getBean() != null)
                value = (Address)PropertyUtils.getProperty(this.getBean(), "address");
			if (value == null)
			{
				value = new Address();
				this.setMember("address", value);
			}
        }
        catch (Exception x)
        {
        }
        return value;
    }

    public void setAddress(Address value)
    {
        if (value != null)
		{
			this.setMember("address", value);
		}
    }

    @Override
	public String toString()
    {
        return null;
    }

    @Override
	public void populateMap(Object bean)
    {
        // A null argument re-describes the bean already held instead of replacing it.
        if (bean != null)
        {
            this.setBean(bean);
        }

        if (this.getBean() != null)
        {
            try
            {
                logger.debug("-- populateMap(): calling BeanUtils.describe --");
                this.setViewMap(BeanUtils.describe(this.getBean()));
            }
            catch (Exception e)
            {
                logger.error("-- populateMap(): BeanUtils issues", e);
            }
        }
        // Cleared so freshly loaded values are not treated as edits by populateBean.
        this.getModifiedKeys().clear();
    }

    @Override
	public void populateBean()
    {
        ServiceProvider serviceProvider = this.getServiceProvider();
		// With no bean held, the modified values are copied into a new ServiceProvider created
		// here.
		if (serviceProvider == null)
		{
			logger.debug("populateBean(): group is null, creating a new ServiceProvider");
			serviceProvider = new ServiceProvider();
		}

		if (!this.getModifiedKeys().isEmpty())
		{
			// Set modified properties:
			for (String key : (Set<String>) (Set) this.getModifiedKeys())
			{
				if (key.equals("userstamp"))
				{
					serviceProvider.setUserstamp(this.getUserstamp());
				}
				else if (key.equals("name"))
				{
					serviceProvider.setName(this.getName());
				}
				else if (key.equals("businessType"))
				{
					serviceProvider.setBusinessType(this.getBusinessType());
				}
				else if (key.equals("email"))
				{
					serviceProvider.setEmail(this.getEmail());
				}
				else if (key.equals("repName"))
				{
					serviceProvider.setRepName(this.getRepName());
				}
				else if (key.equals("repTitle"))
				{
					serviceProvider.setRepTitle(this.getRepTitle());
				}
				else if (key.equals("address"))
				{
					serviceProvider.setAddress(this.getAddress());
				}
				else if (key.equals("identification"))
				{
					serviceProvider.setIdentification(this.getIdentification());
				}
				else if (key.equals("note"))
				{
					serviceProvider.setNote(this.getNote());
				}
				else if (key.equals("createdBy"))
				{
					serviceProvider.setCreatedBy(this.getCreatedBy());
				}
				else if (key.equals("createdDate"))
				{
					// createdDate is read-only
				}
			}
		}
		// Clearing the list means a second populateBean call does not apply the same edits again.
		this.getModifiedKeys().clear();
    }
}
