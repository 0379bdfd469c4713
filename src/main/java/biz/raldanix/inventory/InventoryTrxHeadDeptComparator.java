/*
 * Works like the department-name comparator but prefixes the department's toString() instead of
 * its name, so the order follows that text. Without a department the key is "0 - " plus the part
 * description, collated in French.
 */
package biz.raldanix.inventory;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public final class InventoryTrxHeadDeptComparator implements Comparator, Serializable {

    private static final long serialVersionUID = -2792438009594461653L;

    @Override
    public int compare(Object o1, Object o2) {
        InventoryTrx t1 = (InventoryTrx) o1;
        InventoryTrx t2 = (InventoryTrx) o2;
        String name1 = ("0 - " + t1.getPart().getDescription());
        if (t1.getDepartment() != null) {
            name1 = t1.getDepartment().toString().concat(name1);
        }
        String name2 = ("0 - " + t2.getPart().getDescription());
        if (t2.getDepartment() != null) {
            name2 = t2.getDepartment().toString().concat(name2);
        }
        Collator collator = Collator.getInstance(Locale.FRENCH);
        return collator.compare(name1, name2);
    }
}
