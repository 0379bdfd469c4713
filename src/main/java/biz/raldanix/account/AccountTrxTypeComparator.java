/*
 * Orders AccountTrx objects in descending order of a composite string: account type (or '-' when
 * null), account number, date text and key text. The parts are joined without separators, so the
 * comparison is plain string order over the whole text.
 */
package biz.raldanix.account;

import java.io.Serializable;
import java.util.Comparator;

public final class AccountTrxTypeComparator implements Comparator, Serializable {

	public static final long serialVersionUID = 1353L;
	public int compare(Object o1, Object o2) {

		AccountTrx trx1 = (AccountTrx) o1;
		AccountTrx trx2 = (AccountTrx) o2;
		String acctType1 = trx1.getAccount().getAccountType() != null 
			? trx1.getAccount().getAccountType()
			: "-";
		String acctType2 = trx2.getAccount().getAccountType() != null 
			? trx2.getAccount().getAccountType()
			: "-";
		String val1 = acctType1.concat(trx1.getAccount().getNumber())
			.concat(trx1.getTrxDate().toString())
			.concat(trx1.getKey().toString());
		String val2 = acctType2.concat(trx2.getAccount().getNumber())
			.concat(trx2.getTrxDate().toString())
			.concat(trx2.getKey().toString());
		 
		// Operands are reversed to get descending order.
		return val2.compareTo(val1);
	}
}
