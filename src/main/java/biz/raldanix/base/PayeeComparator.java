package biz.raldanix.base;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Compares two Payee objects
 */
public final class PayeeComparator
	implements Comparator, Serializable
{
	/**
	 * Compares its two arguments (Payee objects) for order (by name).
	 */
	public int compare(Object object, Object object1)
	{
		Payee payee = (Payee) object;
		Payee payee1 = (Payee) object1;
		return Collator.getInstance(Locale.FRENCH).compare(payee.getName(),payee1.getName());
	}

	private static final long serialVersionUID = 8979233800062995855L;
}
