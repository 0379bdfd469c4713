package biz.raldanix.account;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Sorts transactions descending by the text of date, account number and key, so all three must be
 * non-null.
 */
public final class AccountTrxDateComparator implements Comparator, Serializable {
	
	public static final long serialVersionUID = 8658L;
	
	public int compare( final Object anAccountTrx, final Object anotherAccountTrx  ) {
		final AccountTrx thisOne = (AccountTrx) anAccountTrx;
		final AccountTrx thatOne = (AccountTrx) anotherAccountTrx;
		final String thisKey = thisOne.getTrxDate().toString().concat( thisOne.getAccount().getNumber()).concat( thisOne.getKey().toString());
		final String thatKey = thatOne.getTrxDate().toString().concat( thatOne.getAccount().getNumber()).concat( thatOne.getKey().toString());
		final int ret = thatKey.compareTo( thisKey );     // Descending
		return ret;
	}
	
}
