package biz.raldanix.account;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Sorts in descending order of account type (null as "-"), account number, transaction date text
 * and key text, joined without separators.
 */
public final class AccountTrxTypeComparator implements Comparator, Serializable {

	public static final long serialVersionUID = 1353L;
	public int compare(Object two, Object three) {

		AccountTrx one = (AccountTrx) two;
		AccountTrx four = (AccountTrx) three;
		String acctType1 = one.getAccount().getAccountType() != null 
			? one.getAccount().getAccountType()
			: "-";
		String acctType2 = four.getAccount().getAccountType() != null 
			? four.getAccount().getAccountType()
			: "-";
		String val1 = acctType1.concat(one.getAccount().getNumber())
			.concat(one.getTrxDate().toString())
			.concat(one.getKey().toString());
		String val2 = acctType2.concat(four.getAccount().getNumber())
			.concat(four.getTrxDate().toString())
			.concat(four.getKey().toString());
		 
		// The arguments are swapped to reverse the natural string order.
		return val2.compareTo(val1);
	}
}
