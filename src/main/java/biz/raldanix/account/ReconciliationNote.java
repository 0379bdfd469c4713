package biz.raldanix.account;

import biz.raldanix.base.Databean;
import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.util.Money;

import java.util.Collection;

/**
 * A work note kept on a bank statement during its reconciliation: an amount
 * to explain, its explanation in the note, and whether it has been resolved.
 */
public class ReconciliationNote extends DatabeanImpl implements Comparable {

	private static final long serialVersionUID = 1750238846120937685L;
	public static int ENTITY_ID = 4087;

	private Money amount;
	private boolean resolved;

	public ReconciliationNote() {
		super();
		keyType = new EntityType(ENTITY_ID);
	}

	public Money getAmount() {
		return amount;
	}

	public void setAmount(Money amount) {
		this.amount = amount;
	}

	public boolean isResolved() {
		return resolved;
	}

	public void setResolved(boolean resolved) {
		this.resolved = resolved;
	}

	/**
	 * Sum of the amounts of all the notes; zero for a null or empty collection.
	 */
	public static Money getTotal(Collection notes) {
		return sum(notes, false);
	}

	/**
	 * Sum of the amounts of the notes not yet resolved; zero when there are none.
	 */
	public static Money getUnresolvedTotal(Collection notes) {
		return sum(notes, true);
	}

	private static Money sum(Collection notes, boolean unresolvedOnly) {
		Money total = new Money();
		if (notes != null) {
			try {
				for (Object o : notes) {
					ReconciliationNote note = (ReconciliationNote) o;
					if (!unresolvedOnly || !note.isResolved()) {
						total.add(note.getAmount());
					}
				}
			} catch (IsManTypeConversionException e) {
				throw new IllegalArgumentException("Note amount cannot be added to the total", e);
			}
		}
		return total;
	}

	/**
	 * Persistent notes match by key; others by amount and note text.
	 */
	@Override
	public boolean sameAs(Databean databean) {
		boolean result = false;
		try {
			ReconciliationNote other = (ReconciliationNote) databean;
			if (isPersistent()) {
				result = getKey().equals(other.getKey());
			} else {
				result = (amount != null ? amount.equals(other.getAmount()) : other.getAmount() == null)
						&& (note != null ? note.equals(other.getNote()) : other.getNote() == null);
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Orders notes by creation date, then by key.
	 */
	@Override
	public int compareTo(Object o) {
		ReconciliationNote other = (ReconciliationNote) o;
		int i = createdDate.compareTo(other.getCreatedDate());
		if (i == 0) {
			i = key.compareTo(other.getKey());
		}
		return i;
	}
}
