/*
 * Auditable record tied to one employee, read and replaced through a getter and setter.
 */
package biz.raldanix.hr;

import biz.raldanix.base.Auditable;
import biz.raldanix.base.Employee;

public interface EmployeeRecord extends Auditable
{
  Employee getEmployee();
  void setEmployee(Employee employee);
}
