package biz.raldanix.inventory;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders inventory items by part group name, part description and key.
 */
public final class InventoryPartGroupComparator implements Comparator, Serializable {

    private static final long serialVersionUID = -7815542027855035651L;

    /**
     * Compares its two arguments for order.
     *
     * @param o1 Object 1 to be compared
     * @param o2 Object 2 to be compared
     * @return negative if o1 belongs before o2, positive if o1 belongs after o2, zero if o1 is equal to o2
     * @throws ClassCastException if arguments cannot be cast to Inventory.
     */

    public int compare(final Object o1, final Object o2) {
        final Inventory inventory1 = (Inventory) o1;
        final Inventory inventory2 = (Inventory) o2;

        // Group names are compared first. The description and key are then joined without a
        // separator, so that comparison runs across their boundary. A null value is compared as the
        // text "null". Both the part and its group must be set.
        final Collator collator = Collator.getInstance(Locale.FRENCH);
        final int groupOrder = collator.compare(String.valueOf(inventory1.getPart().getGroup().getName()),
                String.valueOf(inventory2.getPart().getGroup().getName()));
        if (groupOrder != 0) {
            return groupOrder;
        }
        String string1 = inventory1.getPart().getDescription() + inventory1.getKey();
        String string2 = inventory2.getPart().getDescription() + inventory2.getKey();

        // French collation rules apply to accents and case. The key is compared as text, so with
        // equal group and description, key 10 sorts before key 9.
        return collator.compare(string1, string2);
    }

}
