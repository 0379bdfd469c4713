package biz.raldanix.inventory.part;

import biz.raldanix.base.AuditableBean;
import biz.raldanix.base.Databean;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManNumberRangeException;
import biz.raldanix.inventory.SNStock;
import biz.raldanix.inventory.SNStockWorker;
import biz.raldanix.inventory.SerialNumbersAlreadyExistException;
import biz.raldanix.inventory.Stock;
import biz.raldanix.util.ErrorTokens;

import java.text.Collator;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * The PartBean describes the Part, Good or Product the business is dealing with.
 */
public class Part extends AuditableBean {

    /** Database ENTITY ID. */
    public static int ENTITY_ID = 3050;

    /** UID. */
    private static final long serialVersionUID = 8412590372335398746L;

    /** Lazy fetch names... */
    public static final String LAZY_STOCKED_SN_NUMBERS = "stockedSnNos";
    /**
     * The values are the names of the fields holding each lazily fetched collection and are
     * matched ignoring case in getLazyAssociation.
     */
    public static final String LAZY_INVENTORY_TRANSACTIONS = "invTrxs";

    /** Part DESCRIPTION of the part. */
    private String descr;

    /**
     * Part number given by the manufacturer.
     */
    private String pn;

    /** The manufacturer of this part. */
    private Manufacturer manufacturer;

    private UnitOfMeasure unit;

    /** Does our (short term) part needs to be serial number tracked ? */
    private boolean numbered = false;

    /**
     * Inventory shelf life.
     */
    private int shelfLife;

    /** Part Expiration date. */
    private java.util.Date expirationDate;

    /** Inventory of this Part. */
    private Stock stock;

    /** Part Group. */
    private Group group;

    /** Part Type. */
    private TypeOfGood typeOfGood;

    /** Part Stock Requirements. */
    private float stockRequirement;

    /** Inventory Transactions related to this Part. */
    private Collection invTrxs;
    /**
     * When created by insertStockedSerialNos this is a TreeSet, so its entries must then be
     * mutually comparable.
     */
    private Collection<SNStock> stockedSnNos;

    /**
     * Creates a new {@link Part}.
     */
    public Part() {
        super();
        this.keyType = new EntityType(Part.ENTITY_ID);
    }

    /**
     * Creates a part with its group, manufacturer and stock total.
     * 
     * @param id
     *            part id
     * @param pn
     *            part part number
     * @param descr
     *            part description
     * @param stockReq
     *            part stock requirement
     * @param groupName
     *            part group name
     * @param groupCode
     *            part group code
     * @param manName
     *            part manufacturer name
     * @param total
     *            part stock size
     */
    public Part(Long id, String pn, String descr, float stockReq, String groupName, String groupCode,
            String manName, float total) {

        // Group, manufacturer and stock are new objects filled only with the given names and
        // total; unit, type of good and serial numbers stay null.
        super(id);

        this.pn = pn;
        this.descr = descr;
        this.stockRequirement = stockReq;
        
        this.group = new Group();
        this.group.setName(groupName);
        this.group.setCode(groupCode);
        
        this.manufacturer = new Manufacturer();
        this.manufacturer.setName(manName);

        this.stock = new Stock();
        this.stock.setTotal(total);
    }

    /**
     * Gets the part description.
     * 
     * @return the part description.
     */
    public String getDescription() {

        return descr;
    }

    /**
     * Sets the part description.
     * 
     * @param description
     *            part description.
     */
    public void setDescription(final String description) {

        this.descr = description;
    }

    /**
     * Gets the part part number given by the MFG.
     * 
     * @return the part part number given by the MFG.
     */
    public String getPartNumber() {

        return pn;
    }

    /**
     * Sets the part part number given by the MFG.
     * 
     * @param partNumber
     *            part part number given by the MFG.
     */
    public void setPartNumber(final String partNumber) {

        this.pn = partNumber;
    }

    /**
     * Gets the part manufacturer.
     * 
     * @return the manufacturer.
     */
    public Manufacturer getManufacturer() {

        return manufacturer;
    }

    /**
     * Sets the part manufacturer.
     * 
     * @param manufacturer
     *            the manufacturer of this part.
     */
    public void setManufacturer(Manufacturer manufacturer) {

        this.manufacturer = manufacturer;
    }

    /**
     * Gets unit of measure associated to the part.
     */
    public UnitOfMeasure getUnit() {

        return unit;
    }

    /**
     * Sets unit of measure associated to the part.
     * 
     * @param unit
     *            measure.
     */
    public void setUnit(final UnitOfMeasure unit) {

        this.unit = unit;
    }

    /**
     * Gets type of good associated to the part.
     */
    public TypeOfGood getTypeOfGood() {

        return typeOfGood;
    }

    /**
     * Sets type of good associated to the part.
     */
    public void setTypeOfGood(final TypeOfGood typeOfGood) {

        this.typeOfGood = typeOfGood;
    }

    /**
     * Gets group associated to the part.
     */
    public Group getGroup() {

        return group;
    }

    /**
     * Sets group associated to the part.
     */
    public void setGroup(final Group group) {

        this.group = group;
    }

    /**
     * Gets shelf life associated to the part.
     * 
     * @return the shelfLife
     */
    public int getShelfLife() {

        return shelfLife;
    }

    /**
     * Sets shelf life associated to the part.
     * 
     * @param shelfLife
     *            the shelfLife to set
     */
    public void setShelfLife(final int shelfLife) {

        this.shelfLife = shelfLife;
    }

    /**
     * Gets expiration date of the part.
     * 
     * @return the expiration date
     */
    public java.util.Date getExpirationDate() {

        return expirationDate;
    }

    /**
     * Sets the expiration date of the part.
     * 
     * @param expirationDate
     *            the expirationDate to set
     */
    public void setExpirationDate(final java.util.Date expirationDate) {

        this.expirationDate = expirationDate;
    }

    /**
     * Gets whether the part is serial number tracked.
     * 
     * @return flag indicator
     */
    public boolean isNumbered() {

        return numbered;
    }

    /**
     * Sets whether the part is serial number tracked.
     * 
     * @param numbered
     *            boolean indicator
     */
    public void setNumbered(boolean numbered) {

        this.numbered = numbered;
    }

    /**
     * Gets the inventory of this part.
     */
    public Stock getStock() {

        return stock;
    }

    /**
     * Sets the inventory of this part.
     * 
     * @param stock
     *            the stock to set
     */
    public void setStock(final Stock stock) {

        this.stock = stock;
    }

    /**
     * Gets the part stock requirement.
     * 
     * @return the part stock requirement.
     */
    public float getStockRequirement() {

        return stockRequirement;
    }

    /**
     * Sets the part stock requirement.
     * 
     * @param stockRequirement
     *            the part stock requirement.
     */
    public void setStockRequirement(float stockRequirement) {

        this.stockRequirement = stockRequirement;
    }

    /**
     * Gets the inventory transactions of this part.
     */
    public Collection getInventoryTransactions() {

        return invTrxs;
    }

    /**
     * Sets the inventory transactions of this part.
     * 
     * @param trxs
     *            the transactions.
     */
    public void setInventoryTransactions(Collection trxs) {

        this.invTrxs = trxs;
    }

    /**
     * Gets the stocked serial numbers.
     *
     * @return serial numbers in stock
     */
    public Collection<SNStock> getStockedSerialNos() {
        return stockedSnNos;
    }

    /**
     * Sets the stocked serial numbers.
     *
     * @param stockedSnNos serial numbers in stock
     */
    public void setStockedSerialNos(final Collection<SNStock> stockedSnNos) {
        this.stockedSnNos = stockedSnNos;
    }

    /**
     * Adds a stocked serial numbers range, rejecting ranges that already exist.
     *
     * @param stocked a new serial numbers range with available qty
     * @throws SerialNumbersAlreadyExistException if the range already exists or is invalid
     */
    public void insertStockedSerialNos(SNStock stocked) throws SerialNumbersAlreadyExistException {

        // Created on first insert, so callers need not initialise the collection.
        if (this.stockedSnNos == null) {
            this.stockedSnNos = new TreeSet<SNStock>();
        }

        try {
            // The duplicate check runs before the add, so a rejected range never enters the
            // collection. exists receives the collection as a Set, so it must be one.
            if (SNStockWorker.exists(stocked.getRange(), (Set) stockedSnNos)) {
                throw new SerialNumbersAlreadyExistException(stocked.getRange().toString(),
                        ErrorTokens.DUPLICATE_SERIAL_NUMBER);
            }

            // The range records this part's entity type as its parent before it is stored.
            stocked.setParentType(this.getKeyType());
            this.stockedSnNos.add(stocked);
            // Runs after the add so the new range takes part in the repair; the part's userstamp
            // is passed along.
            SNStockWorker.repairSplices((Set) stockedSnNos, this.getUserstamp());

        } catch (IsManNumberRangeException inrex) {
            throw new SerialNumbersAlreadyExistException("range [" + stocked.getRangeLo() + ", " + stocked.getRangeHi()
                    + ']', ErrorTokens.NUMBER_RANGE);
        }
    }

    /**
     * Removes at most the first entry that is sameAs the argument. Persistent entries are also
     * passed to trash; transient ones are only dropped. A null argument or an empty collection
     * does nothing.
     */
    public void remove(final SNStock stocked) {
        boolean found = false;
        Iterator<SNStock> inStock = null;
        SNStock snStock = null;

        if (this.stockedSnNos != null && stocked != null && !stockedSnNos.isEmpty()) {
            inStock = stockedSnNos.iterator();
            while (inStock.hasNext() && !found) {
                snStock = inStock.next();
                if (snStock.sameAs(stocked)) {
                    if (snStock.isPersistent()) {
                        this.trash(snStock);
                    }
                    // Removal must go through the iterator while iterating; removing from the
                    // collection directly would break the iteration.
                    inStock.remove();
                    found = true;
                }
            }
        }
    }

    /**
     * Matches by sameAs rather than equals; false for a null argument or when no ranges are
     * stocked.
     */
    public boolean has(final SNStock stocked) {
        boolean found = false;
        Iterator<SNStock> inStock = null;

        if (stocked != null && this.stockedSnNos != null && !stockedSnNos.isEmpty()) {
            inStock = stockedSnNos.iterator();
            while (inStock.hasNext() && !found) {
                if (inStock.next().sameAs(stocked)) {
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Each association comes back wrapped in a one-element array; unknown names go to the
     * superclass.
     */
    public Object[] getLazyAssociation(final String typeOfAssociation) throws NoSuchMethodException {

        Object[] associations = null;

        if (LAZY_INVENTORY_TRANSACTIONS.equalsIgnoreCase(typeOfAssociation)) {
            associations = new Object[] {invTrxs};
        } else if (LAZY_STOCKED_SN_NUMBERS.equalsIgnoreCase(typeOfAssociation)) {
            associations = new Object[] {stockedSnNos};
        } else {
            associations = super.getLazyAssociation(typeOfAssociation);
        }

        return associations;
    }

    /**
     * Two parts are the same when their part numbers match ignoring case and their manufacturers
     * are sameAs each other. This part must have both set, and bean must be a Part.
     */
    public boolean sameAs(Databean bean) {

        boolean result = false;

        if (bean != null) {
            Part part = (Part) bean;
            if (pn.equalsIgnoreCase(part.getPartNumber()) && manufacturer.sameAs(part.getManufacturer())) {

                result = true;
            }
        }

        return result;
    }

    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Part)) {
            return false;
        }

        final Part part = (Part) o;

        // A persistent part equals only another persistent part with the same key, regardless of
        // fields. Between transient parts numbered, shelf life, description, part number,
        // manufacturer, unit and type of good must all match; group, stock and stock requirement
        // are not compared.
        if (this.isPersistent() != part.isPersistent()) {
            return false;
        }
        if (this.isPersistent()) {
            return this.getKey().equals(part.getKey());
        }
        if (this.isNumbered() != part.isNumbered()) {
            return false;
        }
        if (this.getShelfLife() != part.getShelfLife()) {
            return false;
        }
        if (this.getDescription() != null ? !this.getDescription().equals(part.getDescription()) : part
                .getDescription() != null) {
            return false;
        }
        if (this.getPartNumber() != null ? !this.getPartNumber().equals(part.getPartNumber()) : part
                .getPartNumber() != null) {
            return false;
        }
        if (this.getManufacturer() != null ? !this.getManufacturer().equals(part.getManufacturer())
                : part.getManufacturer() != null) {
            return false;
        }
        if (this.getUnit() != null ? !this.getUnit().equals(part.getUnit()) : part.getUnit() != null) {
            return false;
        }
        if (this.getTypeOfGood() != null ? !this.getTypeOfGood().equals(part.getTypeOfGood()) : part
                .getTypeOfGood() != null) {
            return false;
        }

        return true;
    }

    /**
     * A persistent part hashes by its key. Otherwise combines the same seven fields that equals
     * compares, multiplying by 29 at each step.
     */
    public int hashCode() {
        if (this.isPersistent()) {
            return this.getKey().hashCode();
        }
        int result = this.getDescription() != null ? this.getDescription().hashCode() : 0;
        result = 29 * result + (this.getPartNumber() != null ? this.getPartNumber().hashCode() : 0);
        result = 29 * result + (this.getManufacturer() != null ? this.getManufacturer().hashCode() : 0);
        result = 29 * result + (this.getUnit() != null ? this.getUnit().hashCode() : 0);
        result = 29 * result + (this.getTypeOfGood() != null ? this.getTypeOfGood().hashCode() : 0);
        result = 29 * result + (this.isNumbered() ? 1 : 0);
        result = 29 * result + this.getShelfLife();
        return result;
    }

    public String getText() {

        return display(pn, descr, manufacturer == null ? null : manufacturer.getName());
    }

    public String toString() {

        return display(pn, descr, manufacturer == null ? null : manufacturer.getName());
    }

    /**
     * Description and part number must be non-null Strings; the manufacturer is optional. Example:
     * ("B-12", "Bolt", "Maker") gives "Bolt, B-12 - Maker", and without a manufacturer "Bolt,
     * B-12".
     */
    public static String display(Object partNumber, Object descr, Object manufacturer) {

        String text = "".concat((String) descr).concat(", ").concat((String) partNumber);

        if (manufacturer != null) {
            text = text.concat(" - ").concat((String) manufacturer);
        }

        return text;
    }

    /**
     * Orders by group name, description and part number run together into one string under French
     * collation; both parts need a group. Example: group "Tools", "Bolt", "B-12" compares as
     * "ToolsBoltB-12".
     */
    public int compareTo(final Object o) {
        final Collator c = Collator.getInstance(Locale.FRENCH);

        Part part = (Part) o;

        return c.compare(group.getName() + descr + pn, part.getGroup().getName() + part.getDescription()
                + part.getPartNumber());
    }
}
