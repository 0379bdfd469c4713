/*
 * Casts both arguments to AccountTrx unchecked, so any other type fails with ClassCastException.
 */
package biz.raldanix.account;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Sorts transactions descending by the date, then the account number, then the key, so all three must be
 * non-null.
 */
public final class AccountTrxDateComparator implements Comparator, Serializable {
	
	public static final long serialVersionUID = 8658L;
	
	public int compare( final Object anAccountTrx, final Object anotherAccountTrx  ) {
		final AccountTrx thisOne = (AccountTrx) anAccountTrx;
		final AccountTrx thatOne = (AccountTrx) anotherAccountTrx;
		// Taking the arguments swapped at each step keeps all three keys descending.
		int ret = thatOne.getTrxDate().compareTo( thisOne.getTrxDate() );     // Descending
		if ( ret == 0 ) {
			ret = thatOne.getAccount().getNumber().compareTo( thisOne.getAccount().getNumber() );
		}
		if ( ret == 0 ) {
			ret = compareKeys( thatOne.getKey(), thisOne.getKey() );
		}
		return ret;
	}
	
	/**
	 * Keys of one Comparable class compare natively, others by text: Long keys 7 and 12 order
	 * numerically, while the texts "12" and "7" put "12" first.
	 */
	private static int compareKeys( final Object aKey, final Object anotherKey ) {
		if ( aKey instanceof Comparable && aKey.getClass() == anotherKey.getClass() ) {
			return ((Comparable) aKey).compareTo( anotherKey );
		}
		return aKey.toString().compareTo( anotherKey.toString() );
	}
	
}
