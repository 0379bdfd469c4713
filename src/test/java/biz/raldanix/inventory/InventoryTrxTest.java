/*
 * Checks that building an incoming InventoryTrx for a part over serial numbers 9 to 5, where the
 * start is greater than the end, throws IsManNumberRangeException.
 */
package biz.raldanix.inventory;

import org.junit.Test;

import biz.raldanix.exceptions.IsManNumberRangeException;
import biz.raldanix.inventory.part.Part;

/** Stock movements over a range of serial numbers. */
public class InventoryTrxTest {

	@Test(expected = IsManNumberRangeException.class)
	public void reversedSerialRangeIsRejected() throws Exception {
		Part part = new Part();
		part.setStock(new Stock());
		new InventoryTrx(part, new int[] { 9, 5 }, InventoryTrx.TRX_IN, "ana");
	}
}
