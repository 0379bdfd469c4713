/*
 * Builds a text key for each transaction from the date's toString output, the requisition number
 * (blank when null) and the part's text, joined by " _ ", and collates the keys with a French
 * Collator.
 */
package biz.raldanix.inventory;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders transactions by date, requisition number and part, most recent first.
 */
public final class InventoryTrxDateComparator implements Comparator<InventoryTrx>, Serializable {

    private static final long serialVersionUID = 1606949486377112496L;

    @Override
    public int compare(InventoryTrx o1, InventoryTrx o2) {
        InventoryTrx t1 = o1;
        InventoryTrx t2 = o2;
        StringBuilder name1 = new StringBuilder(128);
        name1.append(t1.getTransactionDate());
        name1.append(" _ ");
        if (t1.getRequisitionNo() != null) {
        	name1.append(t1.getRequisitionNo());
        }
        name1.append(" _ ");
        name1.append(t1.getPart().getText());
        StringBuilder name2 = new StringBuilder(128);
        name2.append(t2.getTransactionDate());
        name2.append(" _ ");
        if (t2.getRequisitionNo() != null) {
        	name2.append(t2.getRequisitionNo());
        }
        name2.append(" _ ");
        name2.append(t2.getPart().getText());
        Collator collator = Collator.getInstance(Locale.FRENCH);
        // The arguments are swapped, which reverses the order; the date takes part as text, not as
        // a point in time.
        return collator.compare(name2.toString(), name1.toString());
    }
}
