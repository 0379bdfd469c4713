/*
 * Brings an employee into active employment when its conclude is called. The checks run in a fixed
 * order: user, not already concluded, approved, not postponed, a positive salary, and a non-empty
 * approvals list. Only after all of them pass are the employee's hire date and active state set,
 * deactivation, termination and deletion cleared, and the activation marked concluded, with an
 * audit entry on each side.
 */
package biz.raldanix.hr;

import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManUserMissingException;
import biz.raldanix.util.Assure;
import biz.raldanix.util.ConvertUtils;

import java.util.Date;

public class EmploymentActivation extends EmploymentActivity {
    public static int ENTITY_ID = 69665;
    private static final long serialVersionUID = 83220721378771701L;

    /**
     * Stored and exposed only; conclude does not read it.
     */
    private boolean newhire;

    public EmploymentActivation() {
        keyType = new EntityType(ENTITY_ID);
    }

    /**
     * Full-state constructor: everything except newhire goes to EmploymentActivity, then keyType
     * is set so the id matches the no-arg constructor.
     */
    public EmploymentActivation(Long id, Long employee, Date effectiveDate, boolean newhire, boolean postponed, boolean concluded, boolean conclusionScheduled, boolean active, boolean deleted, String approvalStatus, Date birthDate, String firstName, String middleName, String lastName, String employeeType, String departmentName) {
        super(id, employee, effectiveDate, postponed, concluded, conclusionScheduled, active, deleted, approvalStatus, birthDate, firstName, middleName, lastName, employeeType, departmentName);
        this.newhire = newhire;
        keyType = new EntityType(ENTITY_ID);
    }

    public boolean isNewhire() {
        return newhire;
    }

    public void setNewhire(boolean newhire) {
        this.newhire = newhire;
    }

    @Override
    public boolean conclude(String user) throws IsManException {
        // Each guard throws its own message key, and none changes state, so a failed call leaves
        // both objects untouched.
        if (ConvertUtils.isBlank(user)) throw new IsManUserMissingException();

        if (concluded) throw new IsManException("error.hr.employment.activation.concluded");

        if (!isApproved()) throw new IsManException("error.hr.employment.activation.not.approved");

        if (postponed) throw new IsManException("error.hr.employment.activation.postponed");

        // The salary must be strictly positive: a missing wage, a missing value, zero or a
        // negative amount all fail.
        if (employee.getSalary() == null || employee.getSalary().getValue() == null || employee.getSalary().getValue().isZero() || employee.getSalary().getValue().isNegative())
            throw new IsManException("error.employee.salary.required");

        Assure.notEmpty(approvals, "There were no approvals assigned to this employment activation");

        // The hire date is taken from the activation's effective date, not from the moment of
        // conclusion.
        employee.setHiredDate(effectiveDate);
        employee.setActive(true);
        employee.setDeactivationDate(null);
        employee.setTerminatedDate(null);
        employee.setDeleted(false);

        employee.insertAuditTrail(user, "audittrail.activated");

        // Set after the employee changes, so a throw before this point leaves the activation not
        // concluded.
        concluded = true;

        insertAuditTrail(user, "audittrail.concluded");

        return true;
    }
}
