/*
 * Sorts transactions by department name and then by part description, using a French Collator. The
 * key is the name followed by "0 - " and the description; a transaction without a department gets
 * only "0 - " and the description.
 */
package biz.raldanix.inventory;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public final class InventoryTrxDeptComparator implements Comparator, Serializable {
    private static final long serialVersionUID = -1605779112885222950L;

    @Override
    public int compare(Object o1, Object o2) {
        InventoryTrx t1 = (InventoryTrx)o1;
        InventoryTrx t2 = (InventoryTrx)o2;
        String name1 = ("0 - " + t1.getPart().getDescription());
        if(t1.getDepartment()!=null)name1 = t1.getDepartment().getName().concat(name1);
        String name2 = ("0 - " + t2.getPart().getDescription());
        if(t2.getDepartment()!=null)name2 = t2.getDepartment().getName().concat(name2);
        Collator collator = Collator.getInstance(Locale.FRENCH);
        return collator.compare(name1, name2);
    }
}
