/*
 * Records a personal reference given by an employee on the base employee record: name, phone
 * numbers, address, relation and a duration. Identity adds these fields to the parent's record-key
 * and employee-key check. getText appends the reference's name to the parent's "employee name : "
 * prefix.
 */
package biz.raldanix.hr;

import biz.raldanix.base.EntityType;

public class EmployeeReference extends EmployeeRecordImpl
{
  /**
   * Entity code that the constructor writes into keyType over the parent's value.
   */
  public static int ENTITY_ID  =      589604;
  private static final long serialVersionUID = 6103720338367310017L;
  private String name;
  private String phones;
  private String address;
  private String relation;
  /**
   * A boxed Float, so unlike a primitive it can be left unset.
   */
  private Float duration;

  public EmployeeReference()
  {
    super();
    this.keyType = new EntityType(ENTITY_ID);
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getPhones()
  {
    return phones;
  }

  public void setPhones(String phones)
  {
    this.phones = phones;
  }

  public String getAddress()
  {
    return address;
  }

  public void setAddress(String address)
  {
    this.address = address;
  }

  public String getRelation()
  {
    return relation;
  }

  public void setRelation(String relation)
  {
    this.relation = relation;
  }

  public Float getDuration()
  {
    return duration;
  }

  public void setDuration(Float duration)
  {
    this.duration = duration;
  }

  public String toString()
  {
    return this.name;
  }

  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    EmployeeReference that = (EmployeeReference) o;

    // Name and duration are compared without null guards, unlike phones, address and relation
    // below.
    if (!getDuration().equals(that.getDuration())) return false;
    if (!getName().equals(that.getName())) return false;
    if (getPhones() != null ? !getPhones().equals(that.getPhones()) : that.getPhones() != null) return false;
    if (getAddress() != null ? !getAddress().equals(that.getAddress()) : that.getAddress() != null) return false;
    if (getRelation() != null ? !getRelation().equals(that.getRelation()) : that.getRelation() != null) return false;

    return true;
  }

  public int hashCode()
  {
    // Folds each field in at multiplier 29, using the same fields compared in equals, so equal
    // references hash alike.
    int result = super.hashCode();
    result = 29 * result + getName().hashCode();
    result = 29 * result + (getPhones() != null ? getPhones().hashCode() : 0);
    result = 29 * result + (getAddress() != null ? getAddress().hashCode() : 0);
    result = 29 * result + (getRelation() != null ? getRelation().hashCode() : 0);
    result = 29 * result + getDuration().hashCode();
    return result;
  }

  public String getText()
  {
    // An unset name prints as "null" after the employee prefix.
    return super.getText() + this.name;
  }
}
