/*
 * Models one inventory movement: who took the goods, who carried them, which department, the
 * requisition number, its direction (`out`), a transaction code, a posted flag, a collection of
 * InventoryTrx lines and a map of per-part attributes keyed by part key. Both collections stay
 * null until set or until the first insert creates them, as a TreeSet and a TreeMap. Callers add
 * and drop lines through insert and remove, which skip duplicates and absent entries. getValue
 * sums the line values and getText builds a short label. Identity rests on the persistent key once
 * there is one, and on the plain fields before that.
 */
package biz.raldanix.inventory;

import biz.raldanix.base.AuditableBean;
import biz.raldanix.base.Department;
import biz.raldanix.base.Employee;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.inventory.part.Location;
import biz.raldanix.util.Money;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class Activity extends AuditableBean {

    private static final long serialVersionUID = -8840723553641935680L;

    /**
     * The constructor reads this value into keyType, so each new Activity takes whatever value the
     * field holds at the moment it is built.
     */
    public static int ENTITY_ID = 33013;

    /**
     * These names match the literals that getLazyAssociation compares against, ignoring case.
     */
    public static final String LAZY_ITEMS = "items";
    public static final String LAZY_ITEM_ATTRIBUTES = "itemAttributes";

    private Employee takenBy;
    private Employee courrier;
    private Department department;
    private String requisitionNo;
    private boolean excludeRestockedItems;
    /**
     * New activities start with used items excluded, restocked items included and the code set to
     * Automatic.
     */
    private boolean excludeUsedItems = true;
    private TrxCode code = TrxCode.Automatic;
    private boolean out;
    private boolean posted;
    /**
     * When insert creates this it is a TreeSet, so lines need a natural ordering; iteration order
     * in getValue follows it.
     */
    private Collection<InventoryTrx> items;
    /**
     * Keyed by the attribute's part key, so at most one attribute is held per part.
     */
    private Map<Long, ItemAttribute> itemAttributes;


    public Activity() {
        this.keyType = new EntityType(ENTITY_ID);
    }

    public Employee getTakenBy() {
        return takenBy;
    }

    public void setTakenBy(Employee takenBy) {
        this.takenBy = takenBy;
    }

    public Employee getCourrier() {
        return courrier;
    }

    public void setCourrier(Employee courrier) {
        this.courrier = courrier;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public String getRequisitionNo() {
        return requisitionNo;
    }

    public void setRequisitionNo(String requisitionNo) {
        this.requisitionNo = requisitionNo;
    }

    public boolean isExcludeRestockedItems() {
        return excludeRestockedItems;
    }

    public void setExcludeRestockedItems(boolean excludeRestockedItems) {
        this.excludeRestockedItems = excludeRestockedItems;
    }

    public boolean isExcludeUsedItems() {
        return excludeUsedItems;
    }

    public void setExcludeUsedItems(boolean excludeUsedItems) {
        this.excludeUsedItems = excludeUsedItems;
    }

    public TrxCode getCode() {
        return code;
    }

    public void setCode(TrxCode code) {
        this.code = code;
    }

    public boolean isOut() {
        return out;
    }

    public void setOut(boolean out) {
        this.out = out;
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }

    public Collection<InventoryTrx> getItems() {
        return items;
    }

    public void setItems(Collection<InventoryTrx> items) {
        this.items = items;
    }

    /**
     * Inserts a transaction unless an equivalent one is already present
     * @param trx
     */
    public void insert(InventoryTrx trx) {
        // A null transaction is ignored rather than stored.
        if (trx != null) {
            if (items == null) {
                items = new TreeSet<InventoryTrx>();
            }

            // Duplicates are judged by sameAs, not by the set's own ordering, so a line that
            // sameAs any held line is silently dropped. Only a line that is actually added gets
            // this activity's key type as its parent type.
            if (! has(trx)) {
                trx.setParentType(getKeyType());
                items.add(trx);
            }
        }
    }

    /**
     * Linear scan using sameAs; returns false for null input or when there are no lines.
     */
    public boolean has(InventoryTrx trx) {
        boolean found = false;
        if (trx != null && items != null && !items.isEmpty()) {
            for (InventoryTrx tmp : items) {
                if (trx.sameAs(tmp)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    public void remove(InventoryTrx trx) {
        // Presence here is tested with contains, which for a TreeSet uses the ordering rather than
        // sameAs. The line is passed to trash only when it was really in the collection.
        if (trx != null && items != null && !items.isEmpty() && items.contains(trx)) {
            items.remove(trx);

            /* tag the trx for removal */
            trash(trx);
        }
    }

    public Collection<InventoryTrx> getItemsSorted() {
        return getItemsSorted(null);
    }

    /**
     * Always returns a new list, empty rather than null when there are no lines. Without a sorter
     * the lines' natural ordering is used. Reordering the copy leaves items untouched.
     */
    public Collection<InventoryTrx> getItemsSorted(Comparator<InventoryTrx> sorter) {
        List<InventoryTrx> list = new ArrayList<InventoryTrx>();
        if (items != null && !items.isEmpty()) {
            list.addAll(items);
            if (sorter != null) {
                Collections.sort(list, sorter);
            } else {
                Collections.sort(list);
            }
        }
        return list;
    }

    public Map<Long, ItemAttribute> getItemAttributes() {
        return itemAttributes;
    }

    public void setItemAttributes(Map<Long, ItemAttribute> itemAttributes) {
        this.itemAttributes = itemAttributes;
    }

    /**
     * An attribute whose part key is already present is ignored, not replaced; to change one,
     * remove it first and then insert the new one.
     */
    public void insert(ItemAttribute itemAttr) {
        if (itemAttr != null) {
            if (itemAttributes == null) {
                itemAttributes = new TreeMap<Long, ItemAttribute>();
            }

            if (! has(itemAttr)) {
                itemAttributes.put(itemAttr.getPartKey(), itemAttr);
            }
        }
    }

    public boolean has(ItemAttribute itemAttr) {
        boolean found = false;
        // Only the part key is checked, so an attribute with the same part but a different colour
        // or serial counts as present.
        if (itemAttr != null && itemAttributes != null && !itemAttributes.isEmpty() && itemAttributes.containsKey(itemAttr.getPartKey())) {
            found = true;
        }
        return found;
    }

    public void remove(ItemAttribute itemAttr) {
        // Removes whatever attribute is stored under that part key, even if its colour or serial
        // differ from the argument.
        if (itemAttr != null && itemAttributes != null && !itemAttributes.isEmpty() && itemAttributes.containsKey(itemAttr.getPartKey())) {
            itemAttributes.remove(itemAttr.getPartKey());
        }
    }

    public ItemAttribute retreiveAttribute(Long partKey) {
        ItemAttribute rval = null;
        // Returns null when there are no attributes or none for this part key.
        if (itemAttributes != null && !itemAttributes.isEmpty() && itemAttributes.containsKey(partKey)) {
            rval = itemAttributes.get(partKey);
        }
        return rval;
    }

    public Money getValue() throws IsManTypeConversionException {
        // Starts from Money.getInstance() and adds each line's value. With no lines that starting
        // instance is returned as is. A conversion exception from any line ends the sum and
        // reaches the caller.
        Money money = Money.getInstance();
        if (items != null) {
            for (InventoryTrx item : items) {
                money.add(item.getValue());
            }
        }
        return money;
    }

    /**
     * retrieves a text value to be used for primary reference
     * @return
     */
    public String getText() {
        // For an outgoing activity with requisition R-17 and no taker this yields "OUT;
        // req#:R-17"; the taker's name is appended after "; par: " when one is set.
        StringBuilder sb = new StringBuilder(256);
        sb.append(out ? "OUT" : "IN");
        if (requisitionNo != null) {
            sb.append("; req#:").append(requisitionNo);
        }
        if (takenBy != null) {
            sb.append("; par: ").append(takenBy.getName());
        }

        return sb.toString();
    }

    @Override
    public Object[] getLazyAssociation(String associationName)
            throws NoSuchMethodException {
        Object[] values;
        // Each known association comes back as a one-element array holding the current field,
        // possibly null. Other names are passed to the superclass, which may throw
        // NoSuchMethodException.
        if ("items".equalsIgnoreCase(associationName)) {
            values = new Object[]{items};
        } else if ("itemAttributes".equalsIgnoreCase(associationName)) {
            values = new Object[]{itemAttributes};
        } else {
            values = super.getLazyAssociation(associationName);
        }
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Activity activity = (Activity) o;

        // A persistent activity equals only a persistent activity of the same class with the same
        // key, whatever its other fields. When neither is persistent the plain fields below decide.
        // Items, item attributes and posted never take part.
        if (this.isPersistent() || activity.isPersistent()) {
            return this.isPersistent() && activity.isPersistent() && this.getKey().equals(activity.getKey());
        }

        if (isExcludeRestockedItems() != activity.isExcludeRestockedItems()) return false;
        if (isExcludeUsedItems() != activity.isExcludeUsedItems()) return false;
        if (isOut() != activity.isOut()) return false;
        // Code is compared by reference, which suffices because TrxCode is an enum.
        if (getCode() != activity.getCode()) return false;
        if (getCourrier() != null ? !getCourrier().equals(activity.getCourrier()) : activity.getCourrier() != null)
            return false;
        if (getDepartment() != null ? !getDepartment().equals(activity.getDepartment()) : activity.getDepartment() != null)
            return false;
        if (getRequisitionNo() != null ? !getRequisitionNo().equals(activity.getRequisitionNo()) : activity.getRequisitionNo() != null)
            return false;
        if (getTakenBy() != null ? !getTakenBy().equals(activity.getTakenBy()) : activity.getTakenBy() != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the key when persistent, else the same plain fields that the field-by-field part
        // of equals compares.
        if (isPersistent()) {
            return getKey().hashCode();
        }
        int result = getTakenBy() != null ? getTakenBy().hashCode() : 0;
        result = 31 * result + (getCourrier() != null ? getCourrier().hashCode() : 0);
        result = 31 * result + (getDepartment() != null ? getDepartment().hashCode() : 0);
        result = 31 * result + (getRequisitionNo() != null ? getRequisitionNo().hashCode() : 0);
        result = 31 * result + (isExcludeRestockedItems() ? 1 : 0);
        result = 31 * result + (isExcludeUsedItems() ? 1 : 0);
        result = 31 * result + (getCode() != null ? getCode().hashCode() : 0);
        result = 31 * result + (isOut() ? 1 : 0);
        return result;
    }

    /**
     * keeps track of serial # & color
     */
    public static class ItemAttribute implements Serializable {
        private static final long serialVersionUID = -863279747885454844L;
        /**
         * Identifies the attribute inside Activity's map. equals and hashCode call methods on it
         * without a null check, so it must be set before either is used.
         */
        private Long partKey;
        private String color;
        private String serialNumber;
        /**
         * Not part of equals or hashCode, so two attributes differing only in location compare
         * equal.
         */
        private Location locationOfUse;

        public Long getPartKey() {
            return partKey;
        }

        public void setPartKey(Long partKey) {
            this.partKey = partKey;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        public Location getLocationOfUse() {
            return locationOfUse;
        }

        public void setLocationOfUse(Location locationOfUse) {
            this.locationOfUse = locationOfUse;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ItemAttribute that = (ItemAttribute) o;

            if (getColor() != null ? !getColor().equals(that.getColor()) : that.getColor() != null)
                return false;
            if (!getPartKey().equals(that.getPartKey())) return false;
            if (getSerialNumber() != null ? !getSerialNumber().equals(that.getSerialNumber()) : that.getSerialNumber() != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Combines part key, colour and serial with multiplier 73, the same fields equals
            // compares.
            int result = getPartKey().hashCode();
            result = 73 * result + (getColor() != null ? getColor().hashCode() : 0);
            result = 73 * result + (getSerialNumber() != null ? getSerialNumber().hashCode() : 0);
            return result;
        }
    }


    /**
     * The default for a new Activity is Automatic.
     */
    public static enum TrxCode {
        Automatic,
        Manual,
        Restock,
        Return,
        Adjustment;
    }

}
