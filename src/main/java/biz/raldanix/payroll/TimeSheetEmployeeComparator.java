package biz.raldanix.payroll;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders time sheets by the department and name of their employee, then by key.
 */
public final class TimeSheetEmployeeComparator implements Comparator<TimeSheet>, Serializable {
    private static final long serialVersionUID = -3021789421906355782L;

    public int compare(TimeSheet ts1, TimeSheet ts2) {
        // Key form is "dept _name key", so two sheets of the same employee are both kept in a
        // sorted set. A missing department makes it start with " _".
        String comp1 = text(ts1);
        String comp2 = text(ts2);
        return Collator.getInstance(Locale.FRENCH).compare(comp1, comp2);
    }

    private static String text(TimeSheet ts) {
        String deptName = "";
        if (ts.getEmployee().getDepartment() != null) {
            deptName = ts.getEmployee().getDepartment().toString();
        }
        return deptName.concat(" _").concat(ts.getEmployee().getName()).concat(" ")
                .concat(ts.getKey().toString());
    }
}
