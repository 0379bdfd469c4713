/*
 * Wraps an Address bean for a web form by keeping its properties as a map of strings and its
 * phones as a set of PhoneWrapper objects. populateMap loads that map and set from the bean and
 * clears the modified-key set, and the street, city and other setters write into the map.
 * populateBean then copies only the keys listed as modified back into the Address and rebuilds its
 * phone set. A form is expected to call populateMap first (the constructors and setAddress do),
 * then apply edits, then call populateBean or getAddress(true) before the Address is used.
 */
package biz.raldanix.web.forms;

import biz.raldanix.base.Address;
import biz.raldanix.base.Phone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddressWrapper extends BeanWrapper
{
	protected static Log
		logger = LogFactory.getLog(AddressWrapper.class);
	/**
	 * Controls whether phone details are shown; starts true and is flipped by
	 * setToggleShowPhoneDetails.
	 */
	private boolean
		showPhoneDetails = true;
	/**
	 * How many blank phone rows each setNewPhone call adds; defaults to one.
	 */
	private int
		newPhoneQty = 1;

	/**
	 * The creation date is set before populateMap so that it is already in the view map the form
	 * shows.
	 */
	public AddressWrapper() 
	{
		Address
			address = new Address();
		address.setCreatedDate(Calendar.getInstance().getTime());	
		populateMap(address);
	}

	public AddressWrapper(String userStamp)
	{
		Address
			address = new Address();
		address.setCreatedDate(Calendar.getInstance().getTime());	
		address.setUserstamp(userStamp);
		populateMap(address);
	}

	/**
	 * The bean must be an Address, since populateMap casts it to read its phones.
	 */
	public AddressWrapper(Object bean)
	{
		populateMap(bean);
	}
	
	/**
	 * Replaces the bean with a new Address but does not rebuild the view map or the phone set.
	 */
	public void instantiate()
	{
		setBean(new Address());
	}
	
	public boolean isShowPhoneDetails()
	{
		return showPhoneDetails;
	}

	public boolean getShowPhoneDetails()
	{
		return showPhoneDetails;
	}

	public void setShowPhoneDetails(boolean showPhoneDetails)
	{
		this.showPhoneDetails = showPhoneDetails;
	}

	/**
	 * The argument is ignored, so any call flips the flag.
	 */
	public void setToggleShowPhoneDetails(String val)
	{
		if(!showPhoneDetails)
			showPhoneDetails = true;
		else
			showPhoneDetails = false;
	}

	/**
	 * Adds rows only when the Address already has a key, and reads the bean without copying form
	 * edits into it. Each row gets a negative key counting down from -1, so a quantity of 3 gives
	 * the keys "-1", "-2" and "-3".
	 */
	public void setNewPhone(String val)
	{
		if(getAddress(false).getKey() != null)
		{
			for(int i=0; i<getNewPhoneQty(); i++)
			{
				PhoneWrapper
					phone = new PhoneWrapper();
				phone.setShow(true);
				phone.setKey(String.valueOf((-1 - i)));
				insertPhone(phone);
			}
		}
		else
			logger.info("setNewPhone: trying to enter new phone into an unsaved address record");
	}

	public int getNewPhoneQty()
	{
		return newPhoneQty;
	}

	public void setNewPhoneQty(int newPhoneQty)
	{
		this.newPhoneQty = newPhoneQty;
	}

	public Address getAddress()
	{
		return (Address)getBean();
	}

	/**
	 * With populate true, pending map edits and phone changes are copied into the Address before
	 * it is returned.
	 */
	public Address getAddress(boolean populate)
	{
		if(populate)
			populateBean();
		return (Address)getBean();
	}

	public void setAddress(Address address)
	{
		populateMap(address);
	}

	/**
	 * Any failure, including a value that is not a String, returns null rather than throwing; the
	 * other field getters work the same way.
	 */
	public String getStreet()
	{
		String 
			val = null;
		try
		{
			val = (String)getMember("street");
		}
		catch(Exception e)
		{}
		return val;
	}

	/**
	 * A null value is ignored and the previous value is kept, so a field can be blanked only with
	 * an empty string; the other field setters work the same way.
	 */
	public void setStreet(String str)
	{
		if(str != null)
			setMember("street", str);
	}

	public String getZone()
	{
		String 
			val = null;
		try
		{
			val = (String)getMember("zone");
		}
		catch(Exception e)
		{}
		return val;
	}

	public void setZone(String str)
	{
		if(str != null)
			setMember("zone", str);
	}

	public String getCity()
	{
		String 
			val = null;
		try
		{
			val = (String)getMember("city");
		}
		catch(Exception e)
		{}
		return val;
	}

	public void setCity(String str)
	{
		if(str != null)
			setMember("city", str);
	}

	public String getCountry()
	{
		String 
			val = null;
		try
		{
			val = (String)getMember("country");
		}
		catch(Exception e)
		{}
		return val;
	}

	public void setCountry(String str)
	{
		if(str != null)
			setMember("country", str);
	}

	public String getPostalCode()
	{
		String 
			val = null;
		try
		{
			val = (String)getMember("postalCode");
		}
		catch(Exception e)
		{}
		return val;
	}

	public void setPostalCode(String str)
	{
		if(str != null)
			setMember("postalCode", str);
	}

	public Collection getPhones()
	{
		return (getMember("phones") != null) ?(Collection)getMember("phones") : null;
	}

	/**
	 * The phone set is created on first use and stored under "phones" before the wrapper is added
	 * to it.
	 */
	public void insertPhone(PhoneWrapper p)
	{
		Collection
			phones = (Collection)getMember("phones");
		if(phones == null)
		{
			phones = new TreeSet();
			setPhones(phones);
		}
		phones.add(p);
	}

	public void setPhones(Object val)
	{
		setMember("phones", val);
	}

	public String getLabelTop()
	{
		return ((Address)getBean()).getLabelTop();
	}

	public String getLabelBottom()
	{
		return ((Address)getBean()).getLabelBottom();
	}

	/**
	 * Falls back to the street when the Address returns no complete text.
	 */
	public String getComplete()
	{
		String
			val = ((Address)getBean()).getComplete();
		if(val == null)
			val = getStreet();
		return val;
	}

	public String toString()
	{
		return null;
	}

	/**
	 * A null argument keeps the current bean and only rebuilds the map from it. If
	 * BeanUtils.describe fails, the stack trace is printed and the old map stays. Phones marked as
	 * removed from the list are left out of the rebuilt set.
	 */
	public void populateMap(Object bean)
	{
		if(bean != null)
			setBean(bean);

		if(getBean() != null)
		{
			try
			{
				setViewMap(BeanUtils.describe(getBean()));
				logger.debug("-- populateMap: BeanUtils.describe --");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		Collection
			collection = ((Address)getBean()).getPhones();

		if(collection != null)
		{
			Iterator
				elems = collection.iterator();
			Set 
				phones = new TreeSet();
			while(elems.hasNext())
			{
				PhoneWrapper
					phone = new PhoneWrapper(elems.next());
				if(!phone.isRemovedFromList())
					phones.add(phone);
			}
			if( phones != null)
				setPhones(phones);
		}
		// Cleared so that values just loaded from the bean do not count as user edits in
		// populateBean.
		getModifiedKeys().clear();
	}

	/**
	 * Only the names in the modified-key set are copied, and names not matched here are ignored.
	 * createdDate is matched but not copied, so the bean keeps its own date.
	 */
	public void populateBean()
	{
		Address
			address = (Address)getBean();
		if(!getModifiedKeys().isEmpty())
		{
			Iterator
				elems = getModifiedKeys().iterator();
			String
				name = null;
			while(elems.hasNext())
			{
				name = (String)elems.next();
				if(name.equals("userstamp"))
				{
					address.setUserstamp(getUserstamp());
				}	
				else if(name.equals("street"))
				{
					address.setStreet(getStreet());
				}	
				else if(name.equals("zone"))
				{
					address.setZone(getZone());
				}	
				else if(name.equals("city"))
				{
					address.setCity(getCity());
				}	
				else if(name.equals("postalCode"))
				{
					address.setPostalCode(getPostalCode());
				}	
				else if(name.equals("country"))
				{
					address.setCountry(getCountry());
				}	
				else if(name.equals("note"))
				{
					address.setNote(getNote());
				}	
				else if(name.equals("createdBy"))
				{
					address.setCreatedBy(getCreatedBy());
				}	
				else if(name.equals("createdDate"))
				{
				}	
			}
		}
		// Cleared so that a second call does not copy the same edits again.
		getModifiedKeys().clear();
		// Phones are left unchanged when the wrapper has none. Otherwise phones that already have
		// a key are filled from their edits and set aside in listPhones. Keyless phones are filled
		// only if they were edited, and are used as they are if not.
		if(getPhones() != null && !getPhones().isEmpty())
		{
			PhoneWrapper
				phone = null;
			Set
				phones = new TreeSet(); 
			Iterator
				elems = getPhones().iterator();
			List
				listPhones = new ArrayList(); 
			while(elems.hasNext())
			{
				phone = (PhoneWrapper)elems.next();
				if(!phone.isRemovedFromList())
				{
					if(phone.getPhone().getKey()!= null)
					{
						listPhones.add(phone.getPhone(true));
					}
					else if(!phone.getModifiedKeys().isEmpty())
					{
						phones.add(phone.getPhone(true));
					}
					else
						phones.add(phone.getPhone(false));
				}
			}
			logger.debug("populateBean: tels.size = " + phones.size());
				// The keyless phones replace the Address's phone set first, and the keyed phones
				// are then added one by one through Address.insertPhone.
				address.setPhones(phones);
			for(int i=0; i<listPhones.size(); i++)
			{
				address.insertPhone((Phone)listPhones.get(i));
			}
		}
	}
}
