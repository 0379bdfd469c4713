package biz.raldanix.inventory;

import biz.raldanix.base.Databean;
import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManNumberRangeException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.inventory.part.Part;
import biz.raldanix.inventory.part.UnitOfMeasure;
import biz.raldanix.util.Money;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Inventory transaction moving a quantity or a serial number range of a part
 * in or out of stock.
 */
public class Trx extends DatabeanImpl
	{
	public static int ENTITY_ID = 35551;
	private static final long serialVersionUID = 1558765945527424233L;

	private String barcode;
	private Part part;
	private float qty = 0.0f;
	private Activity.TrxCode code;
	private Date date;

	// serial number IN OR OUT information
	private int snBegin = 0;
	/**
	 * 0 means unset for both bounds. getRange and isValidRange treat 0 as absent, so serial number
	 * 0 cannot be recorded.
	 */
	private int snEnd = 0;

	private float priorStockTotal;
	private boolean out;
	private Money value;

	// referenced entities
	private List<InventoryLog> inventoryRef;
	private List<Asset> assetsRef;

	public Trx()
		{
		super();
		keyType = new EntityType(ENTITY_ID);
		}

	/**
	 * Constructor for SERIALIZED
	 * 
	 * @param part
	 * @param range
	 *          Serial Number Range
	 * @param out
	 *          true to take stock out, false to add new Serialized Stock
	 * @param userstamp
	 * @throws IsManNumberRangeException
	 * @throws SerialNumbersAlreadyExistException
	 */
	public Trx(Part part, int[] range, boolean out, String userstamp)
			throws IsManNumberRangeException, SerialNumbersAlreadyExistException
		{

		this();

		this.part = part;
		// inherit parent type from Part
		if (part != null)
			{
			// The transaction's parent type comes from the part.
			parentType = this.part.getKeyType();
			}

		// sets serial number range, actual counts, and direction
		if (range != null)
			{
			// format lo/hi
			if (range[1] >= range[0])
				{
				// range needs at least two entries. A reversed range leaves both bounds at 0.
				this.snBegin = range[0];
				this.snEnd = range[1];
				// Inclusive count, so 100 to 199 gives 100.
				this.qty = snEnd - snBegin + 1;
				}
			this.out = out;
			date = Calendar.getInstance().getTime();
			}
		// This runs during construction, so creating a Trx already changes the part's stock. part
		// must be non-null because updateStock dereferences it.
		updateStock(userstamp, part, out);
		}

	/**
	 * Constructor for NON-SERIALIZED count + cost <b>not</b>
	 * 
	 * @param part
	 * @param qty
	 * @param out
	 * @param userstamp
	 * @throws IsManNumberRangeException
	 * @throws SerialNumbersAlreadyExistException
	 */
	public Trx(Part part, float qty, boolean out, String userstamp)
			throws IsManNumberRangeException, SerialNumbersAlreadyExistException
		{
		this();
		this.part = part;
		if (part != null)
			{
			parentType = this.part.getKeyType();
			}
		this.out = out;
		this.qty = qty;
		date = Calendar.getInstance().getTime();
		// With no serial range set, only the stock total changes, even for a numbered part.
		updateStock(userstamp, part, out);
		}

	/**
	 * Constructor building a transaction with a lightweight part from flat
	 * values
	 * 
	 * @param key
	 * @param snBegin
	 * @param snEnd
	 * @param code
	 * @param date
	 * @param qty
	 * @param out
	 * @param userstamp
	 * @param datestamp
	 * @param partKey
	 * @param description
	 * @param total
	 * @param acronym
	 * @param unit
	 * @param quantityPerUnit
	 */
	public Trx(Long key, int snBegin, int snEnd, Activity.TrxCode code, Date date,
			float qty, boolean out, String userstamp, Date datestamp,
			Long partKey, String description, float total, String acronym,
			String unit, int quantityPerUnit)
		{
		super(key);
		this.snBegin = snBegin;
		this.snEnd = snEnd;
		this.code = code;
		this.date = date;
		this.qty = qty;
		this.out = out;
		this.userstamp = userstamp;
		this.datestamp = datestamp;
		// Builds a detached Part holding only these flat values. No stock update happens here.
		this.part = new Part();
		this.part.setKey(partKey);
		this.part.setDescription(description);
		Stock stock = new Stock();
		stock.setTotal(total);
		this.part.setStock(stock);
		UnitOfMeasure uom = new UnitOfMeasure();
		uom.setAcronym(acronym);
		uom.setUnit(unit);
		uom.setQuantityPerUnit(quantityPerUnit);
		this.part.setUnit(uom);
		}

	/**
	 * Holds the quantities and relevant information for reverse-engineering
	 * purchase path for inventory valuations.
	 * 
	 */
	public static class InventoryLog implements Serializable
		{
		private static final long serialVersionUID = -3747274638393864606L;
		private float qty;
		private Inventory inventory;

		public InventoryLog()
			{
			super();
			}

		private InventoryLog(final float qty, final Inventory inventory)
			{
			this.qty = qty;
			this.inventory = inventory;
			}

		public static InventoryLog getInstance(final float qty,
				final Inventory inventory)
			{
			return new InventoryLog(qty, inventory);
			}

		public float getQty()
			{
			return qty;
			}

		public void setQty(float qty)
			{
			this.qty = qty;
			}

		public Inventory getInventory()
			{
			return inventory;
			}

		public void setInventory(Inventory inventory)
			{
			this.inventory = inventory;
			}

		public Money getValue()
			{
			// Unit cost times quantity, e.g. 2.50 at qty 4 gives 10.00. inventory must be set.
			return Money.multiply(inventory.getUnitCost(), Double.valueOf(qty));
			}

		}

	/**
	 * accessor, mutator methods
	 */

	public Part getPart()
		{
		return part;
		}

	public void setPart(Part part)
		{
		this.part = part;
		}

	public float getQty()
		{
		return qty;
		}

	public void setQty(float qty)
		{
		this.qty = qty;
		}

	public Date getDate()
		{
		return date;
		}

	public void setDate(Date date)
		{
		this.date = date;
		}

	public Activity.TrxCode getCode()
		{
		return code;
		}

	public void setCode(Activity.TrxCode code)
		{
		this.code = code;
		}

	public float getPriorStockTotal()
		{
		return priorStockTotal;
		}

	public void setPriorStockTotal(float priorStockTotal)
		{
		this.priorStockTotal = priorStockTotal;
		}

	public int getSnBegin()
		{
		return snBegin;
		}

	public void setSnBegin(int snBegin)
		{
		this.snBegin = snBegin;
		}

	public int getSnEnd()
		{
		return snEnd;
		}

	public void setSnEnd(int snEnd)
		{
		this.snEnd = snEnd;
		}

	/**
	 * helper for passing range array when constructing SN stock elements
	 * 
	 * @return the range, or null when begin or end is unset
	 */
	public int[] getRange()
		{
		// Null unless both bounds are non-zero. SNStockWorker.checkOut returns false for a null
		// range.
		int[] range = null;
		if (this.snBegin != 0 && this.snEnd != 0)
			{
			range = new int[]
				{ this.snBegin, this.snEnd };
			}
		return range;
		}

	/**
	 * checks for serial number range existence
	 * 
	 * @return
	 */
	public boolean isValidRange()
		{
		// A single serial number, with begin equal to end, is valid; 0 in either bound is not.
		return (snBegin != 0 && snEnd != 0 && snEnd - snBegin >= 0);
		}

	public boolean isOut()
		{
		return out;
		}

	public String getOutAsString()
		{
		return (out) ? "OUT" : "IN";
		}

	public void setOut(boolean out)
		{
		this.out = out;
		}

	/**
	 * passive mutator methods sets to put trans IN
	 */
	public void putIn()
		{
		out = false;
		}

	/**
	 * passive mutator methods sets to put trans OUT
	 */
	public void takeOut()
		{
		out = true;
		}

	public List<InventoryLog> getInventoryRef()
		{
		return inventoryRef;
		}

	public void setInventoryRef(List<InventoryLog> inventoryRef)
		{
		this.inventoryRef = inventoryRef;
		}

	/**
	 * Inventory reference list append method
	 * 
	 * @param ref
	 * @param qty
	 */
	public void insert(Inventory ref, float qty)
		{
		if (ref != null)
			{

			if (this.inventoryRef == null)
				{
				// The list is created on first insert, and a null ref is ignored.
				this.inventoryRef = new ArrayList<InventoryLog>();
				}

			this.inventoryRef.add(Trx.InventoryLog.getInstance(qty, ref));
			}
		}

	public List<Asset> getAssetsRef()
		{
		return assetsRef;
		}

	public void setAssetsRef(List<Asset> assetsRef)
		{
		this.assetsRef = assetsRef;
		}

	/**
	 * Assets reference list append method
	 * 
	 * @param ref
	 */
	public void insert(Asset ref)
		{
		if (ref != null)
			{
			if (this.assetsRef == null)
				{
				this.assetsRef = new ArrayList<Asset>();
				}
			this.assetsRef.add(ref);
			}
		}

	public String getBarcode()
		{
		return barcode;
		}

	public void setBarcode(String barcode)
		{
		this.barcode = barcode;
		}

	public Money getValue()
		{
		return value;
		}

	public void setValue(Money value)
		{
		this.value = value;
		}

	/**
	 * Updates the stock using this object's part and "in or out" status
	 * 
	 * @param userstamp
	 * @throws IsManNumberRangeException
	 * @throws SerialNumbersAlreadyExistException
	 */
	public final void updateStock(String userstamp)
			throws IsManNumberRangeException, SerialNumbersAlreadyExistException
		{
		// using defaults
		updateStock(userstamp, this.part, this.out);
		}

	/**
	 * Updates the stock count Defaults to field settings for "in or out" status
	 * 
	 * @param userstamp
	 * @param part
	 * @throws IsManNumberRangeException
	 * @throws SerialNumbersAlreadyExistException
	 */
	public final void updateStock(String userstamp, Part part)
			throws IsManNumberRangeException, SerialNumbersAlreadyExistException
		{
		// using fields
		updateStock(userstamp, part, this.out);
		}

	/**
	 * Updates the stock count and the stocked serial numbers
	 * 
	 * @param userstamp
	 * @param part
	 * @param out
	 * @throws IsManNumberRangeException
	 * @throws SerialNumbersAlreadyExistException
	 */
	@SuppressWarnings("unchecked")
	public final void updateStock(String userstamp, Part part, boolean out)
			throws IsManNumberRangeException, SerialNumbersAlreadyExistException
		{
		// repair splices && check out or in if neccessary
		if (part.isNumbered() && this.isValidRange())
			{
			// actual count of stock items (not of ser # range)
			this.qty = snEnd - snBegin + 1;
			// qty was just reset to the inclusive range count, replacing any qty given, so the
			// total below moves by that many items.
			if (out)
				{
				Set<SNStock> stock = (Set<SNStock>) part.getStockedSerialNos();
				// Merging overlapping and adjacent records first lets a range that spans
				// separately stored records match a single element.
				SNStockWorker.repairSplices(stock, userstamp);
				if (!SNStockWorker.checkOut(getRange(), stock, userstamp))
					{
					return;
					}
				}
			else
				{
				// no spice == no hassle ******* -- unless we have
				// duplicates
				SNStock stock = new SNStock(part, this.getRange());
				stock.stampBean(userstamp);
				stock.setNote("Auto");
				// Throws SerialNumbersAlreadyExistException when the range is already stocked. The
				// total below is then left unchanged.
				part.insertStockedSerialNos(stock);
				}
			}

		// stock total updates
		if (out)
			{
			// This runs for every part, numbered or not, so getStock() must be non-null.
			part.getStock().decrement(this.qty);
			}
		else
			{
			part.getStock().increment(this.qty);
			}
		}

	/**
	 * Totals this object's assoicated referenced values
	 * 
	 * @throws IsManTypeConversionException
	 */
	public void computeValue() throws IsManTypeConversionException
		{
		// inventoryRef must be non-null. value is reset first, so each call totals the references
		// afresh. An empty list leaves value null.
		this.value = null;
		for (InventoryLog il : this.inventoryRef)
			{
			if (this.value == null)
				{
				this.value = Money.getInstance();
				}
			this.value.add(il.getValue());
			}
		}

	@Override
	public boolean sameAs(Databean databean)
		{
		boolean match = false;
		if (databean != null && part != null)
			{
			// Matches on part key alone. databean must be a Trx.
			match = part.getKey().equals(((Trx) databean).getPart().getKey());
			}
		return match;
		}

	/**
	 * equals compares savvy
	 */
	@Override
	public boolean equals(Object obj)
		{
		// work with itentity first, then field equality
		if (this == obj)
			{
			return true;
			}
		if (!(obj instanceof Trx))
			{
			return false;
			}
		Trx txn = (Trx) obj;
		// key/id match
		if (this.isPersistent() || txn.isPersistent())
			{
			// A persisted object equals only a persisted one with the same key, whatever its fields.
			return this.isPersistent() && txn.isPersistent() && this.getKey().equals(txn.getKey());
			}
		// out
		if (isOut() != txn.isOut())
			{
			return false;
			}
		// snbegin
		if (getSnBegin() != txn.getSnBegin())
			{
			return false;
			}
		// snend
		if (getSnEnd() != txn.getSnEnd())
			{
			return false;
			}
		// code
		if (getCode() != null ? !getCode().equals(txn.getCode()) : txn.getCode() != null)
			{
			return false;
			}
		// qty
		if (Float.compare(getQty(), txn.getQty()) != 0)
			{
			return false;
			}
		// part
		if (getPart() != null ? !getPart().equals(txn.getPart()) : txn.getPart() != null)
			{
			return false;
			}
		// date
		if (getDate() != null ? !getDate().equals(txn.getDate()) : txn.getDate() != null)
			{
			return false;
			}
		return true;
		}

	@Override
	public int hashCode()
		{
		if (this.isPersistent())
			{
			return this.getKey().hashCode();
			}
		int result = (getPart() != null ? getPart().hashCode() : 0);

		result = 29 * result + (Float.compare(getQty(), 0.0f) != 0 ? Float.floatToIntBits(getQty()) : 0);
		result = 29 * result + (getCode() != null ? getCode().hashCode() : 0);
		result = 29 * result + (getDate() != null ? getDate().hashCode() : 0);
		result = 29 * result + (isOut() ? 0 : 1);
		result = 29 * result + getSnBegin(); // int
		result = 29 * result + getSnEnd(); // int

		return result;
		}
	}
