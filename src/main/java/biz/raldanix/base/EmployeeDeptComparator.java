/*
 * Orders payees with a French-locale Collator. Two employees are compared by their department's
 * display text followed by " _" and their name, so they group by department; any other pair is
 * compared by name alone.
 */
package biz.raldanix.base;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public final class EmployeeDeptComparator implements Comparator<Payee>, Serializable {
    private static final long serialVersionUID = 8839584489890869476L;

    public int compare(Payee o1, Payee o2) {
        String comp1, comp2;
        if ((o1 instanceof Employee) && (o2 instanceof Employee)) {
            Employee emp1 = (Employee) o1;
            Employee emp2 = (Employee) o2;
            // Both employees need a department, or this throws NullPointerException.
            comp1 = emp1.getDepartment().toString().concat(" _").concat(emp1.getName());
            comp2 = emp2.getDepartment().toString().concat(" _").concat(emp2.getName());
        } else {
            comp1 = o1.getName();
            comp2 = o2.getName();
        }
        return Collator.getInstance(Locale.FRENCH).compare(comp1, comp2);
    }
}
