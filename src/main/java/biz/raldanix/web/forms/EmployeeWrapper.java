/*
 * Wraps an Employee as a map of its properties for form editing. populateMap sets the bean,
 * rebuilds the view map with BeanUtils.describe and clears the set of modified keys. Getters read
 * members through getMember and return null if the read fails; setters ignore null and write
 * through setMember. populateBean copies back to the employee only the recognized keys found in
 * the modified-key set, then clears that set. The identification and address getters create and
 * store an empty object when none exists.
 */
package biz.raldanix.web.forms;

import biz.raldanix.base.Address;
import biz.raldanix.base.Employee;
import biz.raldanix.base.Identification;

import java.util.Calendar;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EmployeeWrapper extends BeanWrapper
{
    protected static Log logger = LogFactory.getLog(EmployeeWrapper.class);

    public EmployeeWrapper()
    {
        super();
        // A new employee gets the current time as its created date before its properties are
        // described into the map.
        Employee employee = new Employee();
        employee.setCreatedDate(Calendar.getInstance().getTime());
        populateMap(employee);
    }

    public EmployeeWrapper(String userName)
    {
        super();
        Employee employee = new Employee();
        employee.setCreatedDate(Calendar.getInstance().getTime());
        // The given user name becomes the new employee's userstamp.
        employee.setUserstamp(userName);
        populateMap(employee);
    }

    public EmployeeWrapper(Object bean)
    {
        super();
        populateMap(bean);
    }

    /**
     * instantiate a new bean object
     */
    @Override
    public void instantiate()
    {
        // Replaces the wrapped bean without rebuilding the view map or clearing the modified keys.
        setBean(new Employee());
    }

    /**
     * getEmployee
     */
    public Employee getEmployee()
    {
        return (Employee) getBean();
    }

    /**
     * getEmployee
     */
    public Employee getEmployee(boolean populate)
    {
        // With populate true, pending modified members are copied onto the employee before it is
        // returned.
        if (populate)
        {
            populateBean();
        }
        return getEmployee();
    }

    /**
     * setEmployee
     */
    public void setEmployee(Employee employee)
    {
        populateMap(employee);
    }

    // ---------------------------------------
    // ----- EMPLOYEE SPECIFIC METHODS ------
    // ---------------------------------------

    /**
     * getFirstName
     */
    public String getFirstName()
    {
        String value = null;
        try
        {
            // Any exception, including a ClassCastException when the member is not a String, is
            // swallowed and null is returned.
            value = (String) getMember("firstName");
        }
        catch (Exception e)
        {
        }
        return value;
    }

    /**
     * setName
     */
    public void setName(String value)
    {
        // Despite its name, this sets firstName. A null value is ignored, so this setter cannot
        // clear the field.
        if (value != null)
        {
            setMember("firstName", value);
        }
    }

    /**
     * getBusinessType
     */
    public String getBusinessType()
    {
        String value = null;
        try
        {
            value = (String) getMember("businessType");
        }
        catch (Exception e)
        {
        }
        return value;
    }

    /**
     * setBusinessType
     */
    public void setBusinessType(String value)
    {
        if (value != null)
        {
            setMember("businessType", value);
        }
    }

    /**
     * getEmail
     */
    public String getEmail()
    {
        String email = null;
        try
        {
            email = (String) getMember("email");
        }
        catch (Exception e)
        {
        }
        return email;
    }

    /**
     * setEmail
     */
    public void setEmail(String value)
    {
        if (value != null)
        {
            setMember("email", value);
        }
    }

    /**
     * getRepName
     */
    public String getRepName()
    {
        String value = null;
        try
        {
            value = (String) getMember("repName");
        }
        catch (Exception e)
        {
        }
        return value;
    }

    /**
     * setRepName
     */
    public void setRepName(String value)
    {
        if (value != null)
        {
            setMember("repName", value);
        }
    }

    /**
     * getRepTitle
     */
    public String getRepTitle()
    {
        String value = null;
        try
        {
            value = (String) getMember("repTitle");
        }
        catch (Exception e)
        {
        }
        return value;
    }

    /**
     * setRepTitle
     */
    public void setRepTitle(String value)
    {
        if (value != null)
        {
            setMember("repTitle", value);
        }
    }

    /**
     * getIdentification Get the item identified as identity.
     */
    public Identification getIdentification()
    {
        Identification identification = null;
        try
        {
            // A missing identification is replaced by a new empty one and stored, so later edits
            // act on that same object.
            identification = (Identification) getMember("identification");
            if (identification == null)
            {
                identification = new Identification();
                setMember("identification", identification);
            }
        }
        catch (Exception e)
        {
        }
        return identification;
    }

    /**
     * setIdentification
     */
    public void setIdentification(Identification bean)
    {
        if (bean != null)
        {
            setMember("identification", bean);
        }
    }

    /**
     * getAddress
     */
    public Address getAddress()
    {
        Address address = null;
        try
        {
            // Same lazy creation as getIdentification, but for the address.
            address = (Address) getMember("address");
            if (address == null)
            {
                address = new Address();
                setMember("address", address);
            }
        }
        catch (Exception e)
        {
        }
        return address;
    }

    /**
     * setAddress
     */
    public void setAddress(Address bean)
    {
        if (bean != null)
        {
            setMember("address", bean);
        }
    }

    /**
     * toString
     */
    @Override
    public String toString()
    {
        return null;
    }

    /**
     * populateMap
     */
    @Override
    public void populateMap(Object bean)
    {
        // A null argument keeps the bean already wrapped, and the map is rebuilt from that bean.
        // If describe fails, the error is logged and the previous map stays in place.
        if (bean != null)
        {
            setBean(bean);
        }
        if (getBean() != null)
        {
            try
            {
                logger.debug("-- populateMap(): calling BeanUtils.describe --");
                setViewMap(BeanUtils.describe(getBean()));
            }
            catch (Exception e)
            {
                logger.error("-- populateMap(): BeanUtils issues", e);
            }
        }

        // remove the change-set
        getModifiedKeys().clear();
    }

    /**
     * populateBean at minimum we copy modifed properties values to the actual bean.
     * 
     */
    @Override
    public void populateBean()
    {
        Employee employee = getEmployee();
        // Falls back to a new Employee when none is wrapped, so the copy loop below still has a
        // target.
        if (employee == null)
        {
            logger.debug("populateBean(): employee is null, creating a new Employee");
            employee = new Employee();
        }
        // Only keys recorded as modified are copied; an empty set leaves the employee untouched.
        if (getModifiedKeys().isEmpty())
        {
            // nothing has been altered
        }
        else
        {
            // modifications to effect
            for (String key : (Set<String>) (Set) getModifiedKeys())
            {
                // Only the keys handled below are copied to the employee.
                // Every other modified key, createdDate included, is dropped when the set is
                // cleared below.
                if ("userstamp".equals(key))
                {
                    // userstamp, note and createdBy are read through getters this class does not
                    // define here.
                    employee.setUserstamp(this.getUserstamp());
                }
                else if ("firstName".equals(key))
                {
                    employee.setFirstName(this.getFirstName());
                }
                else if ("identification".equals(key))
                {
                    employee.setIdentification(this.getIdentification());
                }
                else if ("email".equals(key))
                {
                    employee.setEmail(this.getEmail());
                }
                else if ("address".equals(key))
                {
                    employee.setAddress(this.getAddress());
                }
                else if ("note".equals(key))
                {
                    employee.setNote(this.getNote());
                }
                else if ("createdBy".equals(key))
                {
                    employee.setCreatedBy(this.getCreatedBy());
                }
                else if ("createdDate".equals(key))
                {
                    // the created date is not copied
                }
            }
        }

        // remove all changes
        getModifiedKeys().clear();
    }
}
