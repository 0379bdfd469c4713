/*
 * Records one movement of a part into or out of stock and applies it. The part-based constructors
 * set direction, quantity and date, then call updateStock. That method changes the part's Stock
 * total and, for numbered parts with a non-zero serial range, either adds a new SNStock block or
 * checks the range out of the part's stocked blocks through SNStockWorker. The long constructors
 * only rebuild a display copy from flat values and leave stock untouched. InventoryLog entries
 * added through insert pair a quantity with its Inventory, and computeValue sums their values into
 * value. equals accepts a persisted transaction with a matching key and otherwise compares the
 * movement's fields.
 */
package biz.raldanix.inventory;

import biz.raldanix.base.AuditableBean;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Department;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManNumberRangeException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.inventory.part.Part;
import biz.raldanix.inventory.part.UnitOfMeasure;
import biz.raldanix.util.ErrorTokens;
import biz.raldanix.util.Money;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class InventoryTrx extends AuditableBean {
    public static int ENTITY_ID = 3555;
    /**
     * Values for checkedIn: true moves stock in, false takes it out.
     */
    public static boolean TRX_IN = true;
    public static boolean TRX_OUT = false;
    /**
     * Values for trxCode; only codes 5, 8 and 9 are tested here, by isRestocked, isReturned and
     * isAdjustment.
     */
    public static int TRX_CODE_AUTOMATED = 0;
    public static int TRX_CODE_MANUAL = 1;
    public static int TRX_CODE_RESTOCK = 5;
    public static int TRX_CODE_RETURN = 8;
    public static int TRX_CODE_PHYSICAL_INVENTORY = 9;
    private static final long serialVersionUID = 1558765945527424233L;

    /**
     * Starts as an outgoing movement, which getText and getCheckedInAsString render as "-" and
     * "OUT".
     */
    private boolean checkedIn = TRX_OUT;
    private String checkedOutBy;
    private String barcode;
    private String requisitionNo;
    private String courrier;
    private Department department;
    private Part part;
    private float trxQty = 0f;
    private Date trxDate;
    private int trxCode = TRX_CODE_AUTOMATED;
    private float priorStockTotal;
    /**
     * Serial bounds are inclusive; 0 in either bound means no range, as getRange and isValidRange
     * treat it.
     */
    private int snBegin = 0;
    private int snEnd = 0;
    /**
     * Stays null until insert or setInventoryRef supplies a list; computeValue skips a null list.
     */
    private List<InventoryLog> inventoryRef;
    private List<Asset> assetsRef;
    private Money value;
    private boolean excludeUsedItems;
    private boolean excludeRestockedItems;
    private Long activityRef;

    /**
     * One contribution to the transaction: qty units drawn from a given Inventory, valued at that
     * inventory's unit cost.
     */
    public static class InventoryLog implements Serializable {
        private static final long serialVersionUID = -3747274638393864606L;
        private float qty;
        private Inventory inventory;

        private InventoryLog(float qty, Inventory inventory) {
            this.qty = qty;
            this.inventory = inventory;
        }

        public InventoryLog() {
        }

        /**
         * The only way to reach the two-argument private constructor; insert builds its log
         * entries through it.
         */
        public static InventoryLog getInstance(float qty, Inventory inventory) {
            return new InventoryLog(qty, inventory);
        }

        public float getQty() {
            return qty;
        }

        public void setQty(float qty) {
            this.qty = qty;
        }

        public Inventory getInventory() {
            return inventory;
        }

        public void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        /**
         * Reads the inventory's unit cost on every call and multiplies it by qty, so an inventory
         * must be set.
         */
        public Money getValue() {
            return Money.multiply(inventory.getUnitCost(), qty);
        }
    }

    /**
     * Tags the bean with this class's entity type; both part-based constructors start here through
     * this().
     */
    public InventoryTrx() {
        keyType = new EntityType(ENTITY_ID);
    }

    /**
     * With a null range, direction, quantity and date keep their defaults (out, 0, null), so
     * updateStock subtracts nothing from the total.
     */
    public InventoryTrx(Part part, int[] range, boolean transactionType, String userstamp) throws IsManNumberRangeException, SerialNumbersAlreadyExistException {
        this();
        this.part = part;
        if (part != null) {
            // The part's key type becomes this bean's parent type, linking the transaction to its
            // part.
            parentType = part.getKeyType();
        }

        if (range != null) {
            // For range {5, 9} the quantity is 9 - 5 + 1 = 5. A reversed range is rejected.
            if (range[1] >= range[0]) {
                snBegin = range[0];
                snEnd = range[1];
            } else {
                throw new IsManNumberRangeException(range[0] + "-" + range[1], ErrorTokens.NUMBER_RANGE);
            }
            checkedIn = transactionType;
            trxQty = snEnd - snBegin + 1;
            trxDate = Calendar.getInstance().getTime();
        }
        // updateStock may recompute trxQty. A range with a 0 bound, such as {0, 4}, keeps quantity
        // 5 from above but is skipped by the serial handling because isValidRange rejects it.
        updateStock(userstamp, part);
    }

    /**
     * Quantity-only movement: the serial bounds stay 0, so updateStock never touches serial blocks
     * and only moves the total by qty.
     */
    public InventoryTrx(Part part, float qty, boolean transactionType, String userstamp) throws IsManNumberRangeException, SerialNumbersAlreadyExistException {
        this();
        this.part = part;
        if (part != null) {
            parentType = part.getKeyType();
        }
        checkedIn = transactionType;
        trxQty = qty;
        trxDate = Calendar.getInstance().getTime();
        updateStock(userstamp, part);
    }

    /**
     * Builds a transaction around a lightweight part, with a department when a name is given.
     */
    public InventoryTrx(Long trxKey, int snBegin, int snEnd, int trxCode, Date trxDate, float trxQty, boolean checkedIn,
                        String checkedOutBy, Money value, String requisitionNo,
                        String userstamp, Date datestamp, Long partKey, String partNumber, String description, float total,
                        String unitOfMeasureAcronym, String unit, int quantityPerUnit,
                        String departmentName) {
        // Starts from super(trxKey) instead of this(), so this constructor assigns no EntityType.
        // It never calls updateStock: the total is only copied into a new Stock.
        super(trxKey);
        this.snBegin = snBegin;
        this.snEnd = snEnd;
        this.trxCode = trxCode;
        this.trxDate = trxDate;
        this.trxQty = trxQty;
        this.checkedIn = checkedIn;
        this.checkedOutBy = checkedOutBy;
        this.requisitionNo = requisitionNo;
        this.value = value;
        // An empty or null name leaves department null, which the department comparators treat as
        // no department.
        if (departmentName != null && !"".equals(departmentName)) {
            department = new Department();
            department.setName(departmentName);
        }
        this.userstamp = userstamp;
        this.datestamp = datestamp;

        // A fresh part holding only key, number, description, stock total and unit.
        Part part1 = new Part();
        part1.setKey(partKey);
        part1.setPartNumber(partNumber);
        part1.setDescription(description);
        Stock stk = new Stock();
        stk.setTotal(total);
        part1.setStock(stk);
        UnitOfMeasure uom = new UnitOfMeasure();
        uom.setAcronym(unitOfMeasureAcronym);
        uom.setUnit(unit);
        uom.setQuantityPerUnit(quantityPerUnit);
        part1.setUnit(uom);

        this.part = part1;
    }

    /**
     * Builds a transaction around a lightweight part, with a department (key, name and city) when a name is given.
     */
    public InventoryTrx(Long transactionKey, int snBegin, int snEnd, int trxCode, Date trxDate, float trxQty, boolean checkedIn,
                        String checkedOutBy, Money value, String requisitionNo,
                        String userstamp, Date datestamp, Long partKey, String partNumber, String description, float total,
                        String unitOfMeasureAcronym, String unit, int quantityPerUnit,
                        Long departmentKey, String departmentName, String departmentCity) {
        // Same as the constructor above, except that the department also receives a key and a
        // city.
        super(transactionKey);
        this.snBegin = snBegin;
        this.snEnd = snEnd;
        this.trxCode = trxCode;
        this.trxDate = trxDate;
        this.trxQty = trxQty;
        this.checkedIn = checkedIn;
        this.checkedOutBy = checkedOutBy;
        this.requisitionNo = requisitionNo;
        this.value = value;
        if (departmentName != null && !"".equals(departmentName)) {
            department = new Department();
            department.setKey(departmentKey);
            department.setName(departmentName);
            department.setCity(departmentCity);
        }
        this.userstamp = userstamp;
        this.datestamp = datestamp;

        Part part1 = new Part();
        part1.setKey(partKey);
        part1.setPartNumber(partNumber);
        part1.setDescription(description);
        Stock stk = new Stock();
        stk.setTotal(total);
        part1.setStock(stk);
        UnitOfMeasure uom = new UnitOfMeasure();
        uom.setAcronym(unitOfMeasureAcronym);
        uom.setUnit(unit);
        uom.setQuantityPerUnit(quantityPerUnit);
        part1.setUnit(uom);

        this.part = part1;
    }

    public Part getPart() {
        return part;
    }

    public void setPart(Part part) {
        this.part = part;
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

    public float getTransactionQty() {
        return trxQty;
    }

    public void setTransactionQty(float trxQty) {
        this.trxQty = trxQty;
    }

    public java.util.Date getTransactionDate() {
        return trxDate;
    }

    public void setTransactionDate(java.util.Date trxDate) {
        this.trxDate = trxDate;
    }

    public int getTransactionCode() {
        return trxCode;
    }

    public void setTransactionCode(int code) {
        this.trxCode = code;
    }

    public float getPriorStockTotal() {
        return priorStockTotal;
    }

    public void setPriorStockTotal(float priorStockTotal) {
        this.priorStockTotal = priorStockTotal;
    }

    public int getSnBegin() {
        return snBegin;
    }

    public void setSnBegin(int snBegin) {
        this.snBegin = snBegin;
    }

    public int getSnEnd() {
        return snEnd;
    }

    public void setSnEnd(int snEnd) {
        this.snEnd = snEnd;
    }

    /**
     * Builds a new array on each call, or returns null when either bound is 0; updateStock passes
     * it to SNStock and SNStockWorker.
     */
    public int[] getRange() {
        int[] result = null;
        if (snBegin != 0 && snEnd != 0) {
            result = new int[]{snBegin, snEnd};
        }
        return result;
    }

    /**
     * Example: 4 to 4 is valid (one serial), 6 to 4 is not, and a 0 bound is never valid.
     */
    public boolean isValidRange() {
        return snBegin != 0 && snEnd != 0 && snEnd - snBegin >= 0;
    }

    public boolean isCheckedIn() {
        return checkedIn;
    }

    public String getCheckedInAsString() {
        return checkedIn ? "IN" : "OUT";
    }

    public void setCheckedIn(boolean checkedIn) {
        this.checkedIn = checkedIn;
    }

    public void putIn() {
        checkedIn = true;
    }

    public void takeOut() {
        checkedIn = false;
    }

    public String getCheckedOutBy() {
        return checkedOutBy;
    }

    public void setCheckedOutBy(String takenOutBy) {
        this.checkedOutBy = takenOutBy;
    }

    public String getCourrier() {
        return courrier;
    }

    public void setCourrier(String courrier) {
        this.courrier = courrier;
    }

    public List<InventoryLog> getInventoryRef() {
        return inventoryRef;
    }

    public void setInventoryRef(List<InventoryLog> inventoryRef) {
        this.inventoryRef = inventoryRef;
    }

    /**
     * A null inventory is ignored; the same inventory may be added again, each time as its own log
     * entry.
     */
    public void insert(Inventory inventory, float qty) {
        if (inventory != null) {
            if (inventoryRef == null) {
                inventoryRef = new ArrayList<InventoryLog>();
            }
            inventoryRef.add(InventoryLog.getInstance(qty, inventory));
        }
    }

    public List<Asset> getAssetsRef() {
        return assetsRef;
    }

    public void setAssetsRef(List<Asset> assetsRef) {
        this.assetsRef = assetsRef;
    }

    /**
     * Null assets are ignored; duplicates are kept.
     */
    public void insert(Asset asset) {
        if (asset != null) {
            if (assetsRef == null) {
                assetsRef = new ArrayList<Asset>();
            }
            assetsRef.add(asset);
        }
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public Money getValue() {
        return value;
    }

    public void setValue(Money value) {
        this.value = value;
    }

    public Long getActivityRef() {
        return activityRef;
    }

    public void setActivityRef(Long activityRef) {
        this.activityRef = activityRef;
    }

    /**
     * Both short overloads pass the checkedIn field as the direction.
     */
    public final void updateStock(String userstamp) throws IsManNumberRangeException, SerialNumbersAlreadyExistException {
        updateStock(userstamp, part, checkedIn);
    }

    public final void updateStock(String userstamp, Part part) throws IsManNumberRangeException, SerialNumbersAlreadyExistException {
        updateStock(userstamp, part, checkedIn);
    }

    /**
     * Serial handling follows trxType, while the total follows the checkedIn field; the shorter
     * overloads pass checkedIn, so there both agree. The part argument supplies isNumbered, the
     * stocked serial set and the Stock, but a new incoming block is built for and inserted into
     * this.part.
     */
    public final void updateStock(String userstamp, Part part, boolean trxType) throws IsManNumberRangeException, SerialNumbersAlreadyExistException {
        SNStock stk;
        if (part.isNumbered() && isValidRange()) {
            // Example: serials 10 to 14 set the quantity to 5, replacing any quantity given
            // before.
            trxQty = snEnd - snBegin + 1;
            if (trxType) {
                // Incoming: the whole range becomes one new stocked block, noted "Auto" and
                // stamped with userstamp.
                stk = new SNStock(this.part, getRange());
                stk.stampBean(userstamp);
                stk.setNote("Auto");
                this.part.insertStockedSerialNos(stk);
            } else {
                // Outgoing: the part's blocks are first passed to repairSplices, and then the
                // range is checked out of them.
                Set<SNStock> partSns = (Set<SNStock>)part.getStockedSerialNos();
                SNStockWorker.repairSplices(partSns, userstamp);
                SNStockWorker.checkOut(getRange(), partSns, userstamp);
            }
        }
        // Runs for every part, numbered or not, after any serial work.
        if (isCheckedIn()) {
            part.getStock().increment(trxQty);
        } else {
            part.getStock().decrement(trxQty);
        }
    }

    /**
     * Replaces value with a fresh Money and adds each log's quantity times unit cost; with no logs
     * the result is just what Money.getInstance() returns.
     */
    public void computeValue() throws IsManTypeConversionException {
        value = Money.getInstance();
        if (inventoryRef != null) {
            for (InventoryLog il : inventoryRef) {
                value.add(il.getValue());
            }
        }
    }

    public boolean isReturned() {
        return TRX_CODE_RETURN == trxCode;
    }

    public boolean isRestocked() {
        return TRX_CODE_RESTOCK == trxCode;
    }

    public boolean isAdjustment() {
        return TRX_CODE_PHYSICAL_INVENTORY == trxCode;
    }

    /**
     * Two transactions count as the same when their parts have equal keys, whatever their
     * direction, quantity or date; other is cast to InventoryTrx without a check.
     */
    @Override
    public boolean sameAs(Databean other) {
        return other != null && part != null && part.getKey().equals(((InventoryTrx) other).getPart().getKey());
    }

    @Override
    public List<Part> relationships() {
        List<Part> list = new ArrayList<Part>();
        list.add(part);
        return list;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InventoryTrx)) {
            return false;
        }

        InventoryTrx other = (InventoryTrx) obj;

        // A persisted transaction with the same key is equal outright; in every other case,
        // including differing keys, the fields below decide.
        if (isPersistent() && other != null && getKey().equals(other.getKey())) {
            return true;
        }

        if (isCheckedIn() != other.isCheckedIn()) {
            return false;
        }

        if (getSnBegin() != other.getSnBegin()) {
            return false;
        }

        if (getSnEnd() != other.getSnEnd()) {
            return false;
        }

        if (getTransactionCode() != other.getTransactionCode()) {
            return false;
        }

        // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0.
        if (Float.compare(getTransactionQty(), other.getTransactionQty()) != 0) {
            return false;
        }

        if (getCheckedOutBy() != null ? !getCheckedOutBy().equals(other.getCheckedOutBy()) : other.getCheckedOutBy() != null) {
            return false;
        }

        if (getPart() != null ? !getPart().equals(other.getPart()) : other.getPart() != null) {
            return false;
        }

        if (getTransactionDate() != null ? !getTransactionDate().equals(other.getTransactionDate())
                : other.getTransactionDate() != null) {
            return false;
        }

        // Fields not checked above, such as barcode, requisition number, department, value,
        // courier and the logs, never affect equality.
        return true;
    }

    @Override
    public int hashCode() {
        // Combines, with multiplier 29 and in a fixed order, the fields used by the field
        // comparison in equals; the key is not included.
        int hash = 0;
        hash = 29 * hash + (this.getPart() != null ? this.getPart().hashCode() : 0);
        hash = 29 * hash + (Float.compare(this.getTransactionQty(), 0f) != 0 ? Float.floatToIntBits(this.getTransactionQty()) : 0);
        hash = 29 * hash + this.getTransactionCode();
        hash = 29 * hash + (this.getTransactionDate() != null ? this.getTransactionDate().hashCode() : 0);
        hash = 29 * hash + (this.isCheckedIn() ? 1 : 0);
        hash = 29 * hash + this.getSnBegin();
        hash = 29 * hash + this.getSnEnd();
        hash = 29 * hash + (this.getCheckedOutBy() != null ? this.getCheckedOutBy().hashCode() : 0);
        return hash;
    }

    /**
     * Example: an incoming quantity of 5 gives "+5.0:" followed by the part's text, because the
     * float prints with a decimal.
     */
    public String getText() {
        return ((checkedIn ? "+" : "-") + trxQty + ':' + part.getText());
    }
}
