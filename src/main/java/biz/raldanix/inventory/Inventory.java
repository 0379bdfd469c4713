package biz.raldanix.inventory;

import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.base.Department;
import biz.raldanix.base.EntityType;
import biz.raldanix.base.ServiceProvider;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.inventory.part.Group;
import biz.raldanix.inventory.part.Location;
import biz.raldanix.inventory.part.Manufacturer;
import biz.raldanix.inventory.part.Part;
import biz.raldanix.util.Money;

import java.text.MessageFormat;
import java.util.Date;

/**
 * Represents a Lot Of Inventory Items of a specific type.
 */
@SuppressWarnings({"UnusedDeclaration", "FieldCanBeLocal"})
public class Inventory extends DatabeanImpl {

    private static final long serialVersionUID = 6493588768786791737L;
    // Every instance made by the no-argument constructor is tagged with this entity type. The
    // value is read at construction time, so a change affects only lots created afterwards.
    public static int ENTITY_ID = 33008;

    private Part part;

    private String description;

    private String color;

    private String serialNumber;

    private int modelYear;

    private Date expirationDate;

    private Money unitCost;

    private Location storageLocation;

    private String receivedBy;

    private Date receivedOn;

    private float qty;

    private float remainingQty;

    private int packages;

    private String purchasedBy;

    private ServiceProvider supplier;

    private String shipper;

    private String poNumber;

    private Long poRef;

    private Long poItemRef;

    private Department department;

    public Inventory() {
        super();
        setKeyType(new EntityType(ENTITY_ID));
    }

    /**
     * Creates an inventory lot together with its part, group, stock and storage location.
     */
    public Inventory(final Long key, final float qty, final float remainingQty, final Money unitCost,
                     final String alternateRef, final String poNumber, final boolean usedItem, final boolean restocked,
                     final Date createdDate, final Long partKey, final String partNumber,
                     final String partDescription, final String groupName, final String groupCode,
                     final String manufacturerName, final float total, final String locationDescription, final String shelfIdentifier) {
        // Builds a lightweight lot from flat column values. Fields not passed here keep their
        // defaults.
        super(key);
        this.qty = qty;
        this.remainingQty = remainingQty;
        this.unitCost = unitCost;
        this.alternateRef = alternateRef;
        this.poNumber = poNumber;
        this.createdDate = createdDate;
        this.usedItem = usedItem;
        this.restocked = restocked;

        // A new Part holding only the key, number, description, group and stock given here. Other
        // part fields stay unset.
        this.part = new Part();
        this.part.setKey(partKey);
        this.part.setPartNumber(partNumber);
        this.part.setDescription(partDescription);

        final Manufacturer mafacturer = new Manufacturer();
        mafacturer.setName(manufacturerName);

        final Group group = new Group();
        group.setName(groupName);
        group.setCode(groupCode);
        this.part.setGroup(group);

        // The total is stored on the part's stock, not on this lot. It is separate from qty and
        // remainingQty.
        final Stock stock = new Stock();
        stock.setTotal(total);
        this.part.setStock(stock);

        // The location holds only the description and shelf identifier passed in.
        this.storageLocation = new Location();
        storageLocation.setDescription(locationDescription);
        storageLocation.setShelfIdentifier(shelfIdentifier);
    }

    /**
     * Returns the part associated with the inventory.
     */
    public Part getPart() {
        return part;
    }

    /**
     * Sets the part of the inventory lot.
     */
    public void setPart(final Part part) {
        this.part = part;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(final Department department) {
        this.department = department;
    }

    private String alternateRef;

    /**
     * Returns the description of the inventory.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description of the inventory.
     */
    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * Color of the inventory item.
     */
    public String getColor() {
        return color;
    }

    public void setColor(final String color) {
        this.color = color;
    }

    /**
     * Returns the serial number of the item received.
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Sets the serial number of the item received.
     */
    public void setSerialNumber(final String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Returns the model year.
     */
    public int getModelYear() {
        return modelYear;
    }

    /**
     * Sets the model year.
     */
    public void setModelYear(final int modelYear) {
        this.modelYear = modelYear;
    }

    /**
     * Returns the expiration date of the item received.
     */
    public Date getExpirationDate() {
        return expirationDate;
    }

    /**
     * Sets the expiration date of the item received.
     */
    public void setExpirationDate(final Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * Returns the unitCost of the inventory lot.
     */
    public Money getUnitCost() {
        return unitCost;
    }

    /**
     * Sets the unitCost of the inventory lot.
     */
    public void setUnitCost(final Money unitCost) {
        this.unitCost = unitCost;
    }

    /**
     * Returns the storageLocation of the inventory lot.
     */
    public Location getStorageLocation() {
        return storageLocation;
    }

    /**
     * Sets the storageLocation of the inventory lot.
     */
    public void setStorageLocation(final Location storageLocation) {
        this.storageLocation = storageLocation;
    }

    /**
     * Returns the employee receiving the inventory.
     */
    public String getReceivedBy() {
        return receivedBy;
    }

    /**
     * Sets the employee receiving the inventory.
     */
    public void setReceivedBy(final String receivedBy) {
        this.receivedBy = receivedBy;
    }

    /**
     * Returns the date of receipt of the inventory.
     */
    public Date getReceivedOn() {
        return receivedOn;
    }

    /**
     * Sets the date of receipt of the inventory.
     */
    public void setReceivedOn(final Date receivedOn) {
        this.receivedOn = receivedOn;
    }

    /**
     * Returns the quantity of the inventory lot.
     */
    public float getQty() {
        return qty;
    }

    /**
     * Sets the quantity of the inventory lot.
     */
    public void setQty(final float qty) {
        this.qty = qty;
    }

    /**
     * Returns the remainingQty of the inventory lot.
     */
    public float getRemainingQty() {
        return remainingQty;
    }

    /**
     * Sets the remainingQty of the inventory lot.
     */
    public void setRemainingQty(final float remainingQty) {
        this.remainingQty = remainingQty;
    }

    /**
     * Returns the packages of the inventory lot.
     */
    public int getPackages() {
        return packages;
    }

    /**
     * Sets the packages of the inventory lot.
     */
    public void setPackages(final int packages) {
        this.packages = packages;
    }

    /**
     * Returns the employee that purchased the inventory lot.
     */
    public String getPurchasedBy() {
        return purchasedBy;
    }

    /**
     * Sets the employee that purchased the inventory lot.
     */
    public void setPurchasedBy(final String purchasedBy) {
        this.purchasedBy = purchasedBy;
    }

    /**
     * Returns the supplier of the inventory lot.
     */
    public ServiceProvider getSupplier() {
        return supplier;
    }

    /**
     * Sets the supplier of the inventory lot.
     */
    public void setSupplier(final ServiceProvider supplier) {
        this.supplier = supplier;
    }

    /**
     * Returns the shipper of the inventory lot.
     */
    public String getShipper() {
        return shipper;
    }

    /**
     * Sets the shipper of the inventory lot.
     */
    public void setShipper(final String shipper) {
        this.shipper = shipper;
    }

    /**
     * Returns the poNumber of the inventory lot.
     */
    public String getPoNumber() {
        return poNumber;
    }

    /**
     * Sets the poNumber of the inventory lot.
     */
    public void setPoNumber(final String poNumber) {
        this.poNumber = poNumber;
    }

    /**
     * Returns the poRef of the inventory lot.
     */
    public Long getPoRef() {
        return poRef;
    }

    /**
     * Sets the poRef of the inventory lot.
     */
    public void setPoRef(final Long poRef) {
        this.poRef = poRef;
    }

    /**
     * Returns the poItemRef of the inventory lot.
     */
    public Long getPoItemRef() {
        return poItemRef;
    }

    /**
     * Sets the poItemRef of the inventory lot.
     */
    public void setPoItemRef(final Long poItemRef) {
        this.poItemRef = poItemRef;
    }


    /**
     * Returns the alternateRef.
     */
    public String getAlternateRef() {
        return alternateRef;
    }

    /**
     * Sets the alternateRef.
     */
    public void setAlternateRef(final String alternateRef) {
        this.alternateRef = alternateRef;
    }

    private boolean usedItem;

    /**
     * Returns whether the inventory lot is a used item.
     */
    public boolean isUsedItem() {
        return usedItem;
    }

    /**
     * Sets whether the inventory lot is a used item.
     */
    public void setUsedItem(final boolean usedItem) {
        this.usedItem = usedItem;
    }

    private boolean restocked;

    public boolean isRestocked() {
        return restocked;
    }

    public void setRestocked(final boolean restocked) {
        this.restocked = restocked;
    }

    private boolean returned;

    public boolean isReturned() {
        return returned;
    }

    public void setReturned(boolean returned) {
        this.returned = returned;
    }

    // business methods =================================================================================

    public boolean isEmpty() {
        // Exact comparison with Float.compare. A remainder left by float subtraction, such as
        // 0.0000001, counts as not empty, and so does -0.0f, because Float.compare orders it below
        // 0.0f.
        return Float.compare(remainingQty, 0) == 0;
    }

    /**
     * Remove stock from inventory.
     */
    public float takeOut(final float qty) throws IsManException {
        // An equal amount empties the lot to exactly zero. When the amount is too large,
        // remainingQty is left unchanged and the exception carries a message key. Example:
        // remaining 5, takeOut(3) returns 2, then takeOut(6) throws and the remainder stays 2.
        if (this.remainingQty >= qty) {
            this.remainingQty -= qty;
        } else {
            throw new IsManException("error.inventory.remainingQty.notEnough");
        }

        return this.remainingQty;
    }

    /**
     * Take out from inventory (with qty given as a negative number) or put back stock (with qty  given as a positive
     * number).
     */
    public float reverseTakeOut(final float qty) throws IsManException {
        // No bounds are checked, so a negative qty larger than the remainder leaves remainingQty
        // below zero.
        this.remainingQty += qty;

        return this.remainingQty;
    }

    /**
     * bar code = product prefix code | product # (part key) | " L" | lot # (inventory key) | "AAN".
     */
    public String getBarcode() throws IsManException {
        // The lot key is part of the barcode, so the lot must have been saved.
        if (!isPersistent()) {
            throw new IsManException("The inventory has to be saved prior to generating barcodes");
        }
        if (part == null) {
            throw new IsManException("A part has to be assigned to the inventory prior to generating barcodes");
        }
        // The default prefix is three uppercase letters, so the barcode still matches the pattern
        // in isBarcodeValid.
        String prefix = "XXX";
        if (part.getTypeOfGood() != null && part.getTypeOfGood().getPrefix() != null) {
            // The prefix is trimmed and uppercased to fit that pattern. A prefix that is not 3 to
            // 5 letters A-Z gives a barcode that isBarcodeValid rejects.
            prefix = part.getTypeOfGood().getPrefix().trim().toUpperCase();
        }
        // The "####" number pattern has no grouping separator, so keys print as plain digits.
        // Example: prefix "ABC", part key 1234 and lot key 56 give "ABC1234 L56AAN".
        return MessageFormat.format("{0}{1,number,####} L{2,number,####}AAN", prefix, part.getKey(), key);
    }

    /**
     * Determine whether a barcode is valid.
     */
    public static boolean isBarcodeValid(final String barcode) {
        boolean retour = true;
        // A null barcode is invalid. A valid one has 3 to 5 uppercase letters, the part digits, a
        // space, "L", the lot digits and "AAN".
        if (barcode == null || !barcode.matches("^[A-Z]{3,5}[0-9]+ L[0-9]+AAN$")) {
            retour = false;
        }
        return retour;
    }

    public static Long getLotKeyFromBarcode(final String barcode) {
        // -1 is returned when no lot key can be read.
        Long lotKey = -1L;
        // The space must exist and must not be the first character.
        if (barcode != null && barcode.indexOf(' ') > 0) {
            // Skips the space and the "L" (+2) and drops the trailing "AAN". Example: "ABC1234
            // L56AAN" gives "56".
            String text = barcode.substring(barcode.indexOf(' ') + 2, barcode.length() - 3);
            if (text != null) {
                try {
                    // Non-numeric text leaves the result at -1 after the stack trace is printed.
                    lotKey = Long.valueOf(text);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return lotKey;
    }

    public static Long getPartKeyFromBarcode(final String barcode) {
        // -1 is returned when no part key can be read.
        Long partKey = -1L;
        if (barcode != null && barcode.indexOf(' ') > 0) {
            // The first three characters are taken as prefix letters. Example: "ABCDE1234 L56AAN"
            // gives "DE1234", and the loop below then strips "D" and "E".
            String text = barcode.substring(3, barcode.indexOf(' '));
            int count = 0;
            // skip up to two more prefix letters (prefixes have 3 to 5 letters)
            while (count < 2 && (text.charAt(0) > '9' || text.charAt(0) < '0')){
                text = text.substring(1);
                count++;
            }
            try {
                // Leftover non-digits leave the result at -1.
                partKey = Long.valueOf(text);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return partKey;
    }

    /**
     * Compute the initial value of the inventory.
     */
    public Money getInitialValue() {
        // unitCost × original qty. Example: 2.50 × 4 = 10.00.
        return Money.multiply(unitCost, qty);
    }

    /**
     * Compute the current value of the inventory.
     */
    public Money getCurrentValue() {
        // unitCost × remainingQty, so the value falls as stock is taken out.
        return Money.multiply(unitCost, remainingQty);
    }

    public String getText() {
        // Requires a part. "#,###.##" groups thousands and keeps at most two decimals in the
        // default locale. Example: qty 1234.5 prints "1,234.5".
        return MessageFormat.format("{0,number,#,###.##} {1}", qty, part.getText());
    }

    //=============================================================================================
    // Object
    //=============================================================================================

    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof Inventory) {
            final Inventory other = (Inventory) obj;
            // Persistent lots with equal keys are equal whatever their other fields. Lots with
            // different keys still fall through to the field comparison below and can compare
            // equal.
            if (isPersistent() && other != null && getKey().equals(other.getKey())) {
                 return true;
            }
            // check qty
            if (Float.compare(getQty(), other.getQty()) != 0) {
                return false;
            }
            // check remainingQty
            if (Float.compare(getRemainingQty(), other.getRemainingQty()) != 0) {
                return false;
            }
            // check packages
            if (getPackages() != other.getPackages()) {
                return false;
            }
            // check description
            if (getDescription() != null ? !getDescription().equals(other.getDescription()) : other.getDescription() != null) {
                return false;
            }
            // check part
            if (getPart() != null ? !getPart().equals(other.getPart()) : other.getPart() != null) {
                return false;
            }
            // check receivedOn
            if (getReceivedOn() != null ? !getReceivedOn().equals(other.getReceivedOn()) : other.getReceivedOn() != null) {
                return false;
            }
            // check serialNumber
            if (getSerialNumber() != null ? !getSerialNumber().equals(other.getSerialNumber()) : other.getSerialNumber() != null) {
                return false;
            }
            // check unitCost
            //noinspection RedundantIfStatement
            if (getUnitCost() != null ? !getUnitCost().equals(other.getUnitCost()) : other.getUnitCost() != null) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    public int hashCode() {
        int returnValue = 0;
        // Each field is folded in with multiplier 29, so the order of fields changes the result.
        returnValue = returnValue * 29 + (getPart() != null ? getPart().hashCode() : 0);
        returnValue = returnValue * 29 + (getDescription() != null ? getDescription().hashCode() : 0);
        returnValue = returnValue * 29 + (getColor() != null ? getColor().hashCode() : 0);
        returnValue = returnValue * 29 + (getSerialNumber() != null ? getSerialNumber().hashCode() : 0);
        returnValue = returnValue * 29 + getModelYear();
        returnValue = returnValue * 29 + (getUnitCost() != null ? getUnitCost().hashCode() : 0);
        returnValue = returnValue * 29 + (getReceivedBy() != null ? getReceivedBy().hashCode() : 0);
        returnValue = returnValue * 29 + (getReceivedOn() != null ? getReceivedOn().hashCode() : 0);
        returnValue = returnValue * 29 + Float.compare(getQty(), 0.0f) != 0 ? Float.floatToIntBits(getQty()) : 0;
        returnValue = returnValue * 29 + Float.compare(getRemainingQty(), 0.0f) != 0 ? Float.floatToIntBits(getRemainingQty()) : 0;
        returnValue = returnValue * 29 + getPackages();
        returnValue = returnValue * 29 + (getPoRef() != null ? getPoRef().hashCode() : 0);
        returnValue = returnValue * 29 + (getPoItemRef() != null ? getPoItemRef().hashCode() : 0);
        returnValue = returnValue * 29 + (getKey() != null ? getKey().hashCode() : 0);
        returnValue = returnValue * 29 + (getParentKey() != null ? getParentKey().hashCode() : 0);
        returnValue = returnValue * 29 + (getCreatedDate() != null ? getCreatedDate().hashCode() : 0);
        returnValue = returnValue * 29 + (getCreatedBy() != null ? getCreatedBy().hashCode() : 0);
        returnValue = returnValue * 29 + (getUserstamp() != null ? getUserstamp().hashCode() : 0);
        returnValue = returnValue * 29 + (getDatestamp() != null ? getDatestamp().hashCode() : 0);

        return returnValue;
    }

    public String toString() {
        String returnValue =  "";
        // Unsaved lots and lots without a part print only the part text, or an empty string if
        // there is neither.
        try {
            returnValue += getBarcode();
        } catch (IsManException e) {
            // no barcode for unsaved inventory or inventory without part
            returnValue = "";
        }
        returnValue += "".equals(returnValue) ? "" : " - ";
        returnValue += part == null ? "" : part.toString();

        return returnValue;
    }
}
