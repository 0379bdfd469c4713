/*
 * Checks that EmploymentActivity equality depends on the employee and on the concrete kind. Two
 * activations that share key 7 and a date but have employees 1 and 2 differ, and an activation
 * differs from a sanction on the same employee.
 */
package biz.raldanix.hr;

import static org.junit.Assert.assertFalse;

import java.util.Date;

import org.junit.Test;

import biz.raldanix.base.Employee;

/** Activities of an employee's record, told apart by employee and kind. */
public class EmploymentActivityTest {

	private static final Date DAY = new Date(1700000000000L);

	/**
	 * Gives every activity the same key and date, so only the employee and the class vary between
	 * the compared objects.
	 */
	private static EmploymentActivity on(EmploymentActivity activity, long employeeKey) {
		Employee employee = new Employee();
		employee.setKey(employeeKey);
		activity.setKey(7L);
		activity.setEmployee(employee);
		activity.setEffectiveDate(DAY);
		return activity;
	}

	@Test
	public void activitiesOfOtherEmployeesOrKindsDiffer() {
		EmploymentActivity activation = on(new EmploymentActivation(), 1L);
		assertFalse(activation.equals(on(new EmploymentActivation(), 2L)));
		assertFalse(activation.equals(on(new EmployeeSanction(), 1L)));
	}
}
