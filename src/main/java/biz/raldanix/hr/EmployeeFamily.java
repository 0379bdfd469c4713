/*
 * Records a family member of an employee on the base employee record: name, gender, birth date,
 * relation, and flags for household membership and insurance eligibility. Identity layers these
 * fields over the parent's record-key and employee-key check. getText appends the member's name to
 * the parent's "employee name : " prefix.
 */
package biz.raldanix.hr;

import biz.raldanix.base.EntityType;

import java.util.Date;

public class EmployeeFamily extends EmployeeRecordImpl
{
  /**
   * Entity code that the constructor writes into keyType over the parent's value.
   */
  public static int ENTITY_ID  =      589602;
  private static final long serialVersionUID = 2512804334922572181L;
  private String name;
  private String gender;
  private Date birthDate;
  private String relation;
  private boolean householdMember;
  private boolean eligibleForInsurance;

  public EmployeeFamily()
  {
    super();
    // Overwrites the keyType set by super(), so the record carries this class's entity code.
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

  public String getGender()
  {
    return gender;
  }

  public void setGender(String gender)
  {
    this.gender = gender;
  }

  public Date getBirthDate()
  {
    return birthDate;
  }

  public void setBirthDate(Date birthDate)
  {
    this.birthDate = birthDate;
  }

  public String getRelation()
  {
    return relation;
  }

  public void setRelation(String relation)
  {
    this.relation = relation;
  }

  public boolean isHouseholdMember()
  {
    return householdMember;
  }

  public void setHouseholdMember(boolean householdMember)
  {
    this.householdMember = householdMember;
  }

  public boolean isEligibleForInsurance()
  {
    return eligibleForInsurance;
  }

  public void setEligibleForInsurance(boolean eligibleForInsurance)
  {
    this.eligibleForInsurance = eligibleForInsurance;
  }

  /**
   * Gender and name are compared null-safely, like the other optional fields; either may be
   * unset when equals or hashCode is called.
   */
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    EmployeeFamily that = (EmployeeFamily) o;

    // The two flags are compared as plain booleans before the nullable fields.
    if (isEligibleForInsurance() != that.isEligibleForInsurance()) return false;
    if (isHouseholdMember() != that.isHouseholdMember()) return false;
    if (getBirthDate() != null ? !getBirthDate().equals(that.getBirthDate()) : that.getBirthDate() != null) return false;
    if (getGender() != null ? !getGender().equals(that.getGender()) : that.getGender() != null) return false;
    if (getName() != null ? !getName().equals(that.getName()) : that.getName() != null) return false;
    if (getRelation() != null ? !getRelation().equals(that.getRelation()) : that.getRelation() != null) return false;

    return true;
  }

  public int hashCode()
  {
    // Combines the parent hash with each field at multiplier 29. Null strings and dates add 0 and
    // each flag adds 1 or 0; a household member who is not insurance-eligible contributes 1, then
    // 0, in the last two steps.
    int result = super.hashCode();
    result = 29 * result + (getName() != null ? getName().hashCode() : 0);
    result = 29 * result + (getGender() != null ? getGender().hashCode() : 0);
    result = 29 * result + (getBirthDate() != null ? getBirthDate().hashCode() : 0);
    result = 29 * result + (getRelation() != null ? getRelation().hashCode() : 0);
    result = 29 * result + (isHouseholdMember() ? 1 : 0);
    result = 29 * result + (isEligibleForInsurance() ? 1 : 0);
    return result;
  }

  public String toString()
  {
    // Returns null when no name is set.
    return getName();
  }

  public String getText()
  {
    // String concatenation prints "null" for an unset name.
    return super.getText() + this.name;
  }
}
