package biz.raldanix.report;

import biz.raldanix.base.Department;
import biz.raldanix.base.Employee;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Employee comparator using the department as the primary sort key. Name is secondary sort
 * key. 
 * 
 * Departments located in Port-au-Prince (City) get a "_" prefix on their sort key,
 * which groups them apart from the other departments.
 */
public final class EmployeeComparatorByDepartment implements Comparator, Serializable   {
    
	
    private static final long serialVersionUID = 1050715825685887336L;

    /**
     * Sort key is department text, " _", then name, e.g. "Finance _Pierre", with "_" in front for
     * Port-au-Prince departments. Employees without a department compare by name alone, among the
     * department keys.
     */
    public int compare(Object obj1, Object obj2) {
        Collator collator = Collator.getInstance(Locale.FRENCH);
        Employee empl1 = (Employee) obj1;
        Employee empl2 = (Employee) obj2;

        String str1, str2;
        String prefix;
        
        prefix = "";
        if ( empl1.getDepartment() != null) {
        	// The city is matched ignoring case.
        	if (Department.REGION_PORT_AU_PRINCE.equalsIgnoreCase(empl1.getDepartment().getCity()))
        		prefix = "_";
            str1 = prefix.concat(empl1.getDepartment().toString()).concat(" _").concat(
                    empl1.getName());
        } else {
            str1 =  empl1.getName();
        }
        
        
        
        prefix = "";
        if (empl2.getDepartment() != null) {
           	if (Department.REGION_PORT_AU_PRINCE.equalsIgnoreCase(empl2.getDepartment().getCity()))
        		prefix = "_";
           	str2 = prefix.concat(empl2.getDepartment().toString()).concat(" _").concat(
                    empl2.getName());
          
        } else {
            str2 =  empl2.getName();
        }
        // A new French collator is created on each call.
        return collator.compare(str1, str2);
    }
}
