/*
 * Base class for auditable per-employee records. It holds the employee link, sets the entity code
 * in keyType, and supplies the identity rules and display prefix that each subclass extends.
 * Subclasses call super.equals and super.hashCode first, then add their own fields, and start
 * their getText with this class's "name : " prefix.
 */
package biz.raldanix.hr;

import biz.raldanix.base.AuditableBean;
import biz.raldanix.base.Department;
import biz.raldanix.base.Employee;
import biz.raldanix.base.EntityType;

import java.util.Date;

public class EmployeeRecordImpl extends AuditableBean implements EmployeeRecord
{
  public static int ENTITY_ID  =      69599;
  private static final long serialVersionUID = 4575166895190811872L;
  public static final String LAZY_EMPLOYEE = "employee";
  /**
   * Protected so that subclasses such as EmployeeMovement can read it directly.
   */
  protected Employee employee;

  public EmployeeRecordImpl()
  {
    super();
    this.keyType = new EntityType(ENTITY_ID);
  }

  /**
   * Builds a record from flat query columns by creating stub Employee and Department objects.
   * These carry only the given key, names, birth date, employee type and department name.
   */
  public EmployeeRecordImpl (final Long key, final Long employeeKey, final boolean active, final boolean deleted,
                             final Date birthDate, final String firstName, final String middleName, final String lastName,
                             final String employeeType, final String departmentName)
  {
    super(key, active, deleted);
    this.employee = new Employee();
    this.employee.setKey(employeeKey);
    this.employee.setBirthDate(birthDate);
    this.employee.setFirstName(firstName);
    this.employee.setMiddleName(middleName);
    this.employee.setLastName(lastName);
    this.employee.setType(employeeType);
    final Department department = new Department();
    department.setName(departmentName);
    this.employee.setDepartment(department);
    this.keyType = new EntityType(ENTITY_ID);
  }

  public Employee getEmployee()
  {
    return this.employee;
  }

  public void setEmployee(final Employee anEmployee)
  {
    this.employee = anEmployee;
  }
  
  public Object[] getLazyAssociation(final String field) throws NoSuchMethodException
  {
    final Object[] ret;
    
    // The field name is matched ignoring case; other names fall through to the auditable bean's
    // lazy associations.
    if (LAZY_EMPLOYEE.equalsIgnoreCase(field))
      ret = new Object[] { this.employee };
    else
      // Auditable
      ret = super.getLazyAssociation(field);
    return ret;
  }
  
  public boolean equals(final Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final EmployeeRecordImpl that = (EmployeeRecordImpl) o;

    // Two records match only when they share both the record key and the employee key.
    if (!this.getKey().equals(that.getKey())) return false;
    if (!this.getEmployee().getKey().equals(that.getEmployee().getKey())) return false;

    return true;
  }

  public int hashCode()
  {
    // Hashes only the employee key. Equal records share that key, so they hash alike, and every
    // record of one employee falls in the same bucket.
    return this.getEmployee().getKey().hashCode();
  }

  public String getText()
  {
    // Produces the prefix that subclasses extend: the employee's name followed by " : ".
    return this.employee.getName() + " : ";
  }
}
