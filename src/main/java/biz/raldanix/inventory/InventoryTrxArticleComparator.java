/*
 * Sorts transactions by part description with the transaction key appended, using a French
 * Collator. The key separates equal descriptions but is compared as text, so key 12 sorts before
 * key 3 after the same description.
 */
package biz.raldanix.inventory;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public final class InventoryTrxArticleComparator implements Comparator, Serializable {

    private static final long serialVersionUID = -354427041584343597L;

    @Override
    public int compare(Object o1, Object o2) {
        InventoryTrx t1 = (InventoryTrx)o1;
        InventoryTrx t2 = (InventoryTrx)o2;
        String name1 = (t1.getPart().getDescription() + t1.getKey());
        String name2 = (t2.getPart().getDescription() + t2.getKey());
        Collator collator = Collator.getInstance(Locale.FRENCH);
        return collator.compare(name1,name2);
    }
}
