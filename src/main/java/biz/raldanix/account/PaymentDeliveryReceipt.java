package biz.raldanix.account;

import biz.raldanix.base.Databean;
import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.base.EntityType;
import biz.raldanix.util.ConvertUtils;

import java.util.Date;

/**
 * Receipt of a delivered check: the delivery date, the name of the person
 * who received it and whether the receipt was signed.
 */
public class PaymentDeliveryReceipt extends DatabeanImpl implements Comparable {

	private static final long serialVersionUID = -4412635901768524310L;
	public static int ENTITY_ID = 3102;

	private Date date;
	private String name;
	private boolean signed;

	public PaymentDeliveryReceipt() {
		super();
		keyType = new EntityType(ENTITY_ID);
	}

	public Date getDate() {
		return date;
	}

	public String getDateAsString() {
		return ConvertUtils.toEscape(date);
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSigned() {
		return signed;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	/**
	 * Copies date, name, signature and note into the given receipt, or into a new one
	 * when null. The key is not copied, so the copy is a receipt of its own.
	 */
	@Override
	public Databean replica(Databean bean) {
		PaymentDeliveryReceipt copy = (bean == null) ? new PaymentDeliveryReceipt() : (PaymentDeliveryReceipt) bean;
		copy.setDate(date);
		copy.setName(name);
		copy.setSigned(signed);
		copy.setNote(getNote());
		return copy;
	}

	/**
	 * Persistent receipts with the same key are equal. Otherwise date, name and
	 * signature must match, a null matching only a null.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PaymentDeliveryReceipt receipt = (PaymentDeliveryReceipt) o;

		if (isPersistent() && getKey().equals(receipt.getKey())) {
			return true;
		}
		if (isSigned() != receipt.isSigned()) return false;
		if (getDate() != null ? !getDate().equals(receipt.getDate()) : receipt.getDate() != null)
			return false;
		if (getName() != null ? !getName().equals(receipt.getName()) : receipt.getName() != null)
			return false;

		return true;
	}

	/**
	 * Equal receipts may share only their key or only their date, name and
	 * signature, so neither can take part in the hash.
	 */
	@Override
	public int hashCode() {
		return PaymentDeliveryReceipt.class.hashCode();
	}

	/**
	 * Orders receipts by delivery date (undated first), then by key.
	 */
	@Override
	public int compareTo(Object o) {
		PaymentDeliveryReceipt receipt = (PaymentDeliveryReceipt) o;
		int i;
		if (date == null) {
			i = receipt.getDate() == null ? 0 : -1;
		} else if (receipt.getDate() == null) {
			i = 1;
		} else {
			i = date.compareTo(receipt.getDate());
		}
		if (i == 0) {
			i = getKey().compareTo(receipt.getKey());
		}
		return i;
	}
}
