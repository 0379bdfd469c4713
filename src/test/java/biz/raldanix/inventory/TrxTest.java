/*
 * Checks Trx equality as a HashSet applies it. Of four rows, two share key -1 and differ only in
 * user and time stamps, and two share key 4 and also differ in quantity. The test expects the set
 * to hold two.
 */
package biz.raldanix.inventory;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Stock movements as the inventory reports list them. */
public class TrxTest {

	/**
	 * Every field is fixed except the key, quantity and stamps that each case varies.
	 */
	private static Trx trx(Long key, float qty, String userstamp, Date datestamp) {
		return new Trx(key, 0, 0, Activity.TrxCode.Restock, new Date(1000L), qty, false, userstamp,
				datestamp, 7L, "Cable", 10f, "m", "metre", 1);
	}

	@Test
	public void equalTransactionsCountOnceWhoeverStampedThem() {
		Set<Trx> trxs = new HashSet<Trx>();
		trxs.add(trx(-1L, 2f, "ana", new Date(2000L)));
		trxs.add(trx(-1L, 2f, "rui", new Date(3000L)));
		trxs.add(trx(4L, 2f, "ana", null));
		trxs.add(trx(4L, 3f, "rui", null));
		assertEquals(2, trxs.size());
	}
}
