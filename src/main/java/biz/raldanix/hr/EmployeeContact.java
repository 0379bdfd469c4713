/*
 * Holds one contact person of an employee (name, phones, address, relation and a primary flag) as
 * a record bean keyed with this class's entity code.
 */
package biz.raldanix.hr;

import biz.raldanix.base.EntityType;

/**
 * A person to reach on behalf of the employee (family, friend...). The primary contact is the one
 * to call first.
 */
public class EmployeeContact extends EmployeeRecordImpl
{
  public static int ENTITY_ID  =      589609;
  private static final long serialVersionUID = 3390858163297914617L;
  private String name;
  private String phones;
  private String address;
  private String relation;
  private boolean primary;

  public EmployeeContact()
  {
    super();
    // Tags the key with ENTITY_ID, read when each contact is constructed.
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

  public boolean isPrimary()
  {
    return primary;
  }

  public void setPrimary(boolean primary)
  {
    this.primary = primary;
  }

  public String toString()
  {
    // Returns the bare name, which is null until setName is called.
    return this.name;
  }

  public String getText()
  {
    // Appends the name to the parent's text with no separator; a null name is appended as the text
    // "null".
    return super.getText() + this.name;
  }
}
