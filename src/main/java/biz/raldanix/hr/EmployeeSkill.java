/*
 * Records one skill of an employee as free text, and extends the base record's equality, hash and
 * display text with that description.
 */
package biz.raldanix.hr;

import biz.raldanix.base.EntityType;

public class EmployeeSkill extends EmployeeRecordImpl {
    public static int ENTITY_ID = 589606;
    private static final long serialVersionUID = 8984205551453796787L;

    private String description;

    public EmployeeSkill() {
        keyType = new EntityType(ENTITY_ID);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        if (!super.equals(o))
            return false;

        EmployeeSkill that = (EmployeeSkill) o;

        // Equality and hashing call methods on the description directly, so both objects need a
        // non-null description.
        if (!getDescription().equals(that.getDescription()))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the description into the base hash with multiplier 73; it uses the same fields as
        // equals, so equal skills hash alike.
        result = 73 * result + getDescription().hashCode();
        return result;
    }

    @Override
    public String toString() {
        return description;
    }
    
    @Override
    public String getText() {
        // The description is appended with no separator; a null description appears as the text
        // "null" through string concatenation.
        return super.getText() + description;
    }
}
