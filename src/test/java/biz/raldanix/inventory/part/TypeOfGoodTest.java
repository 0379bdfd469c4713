/*
 * Checks TypeOfGood equality and hashing. Two types with key 3 are equal and hash alike despite
 * different descriptions and rates. Two unsaved types with null keys and the same description but
 * rates of 0.25 and 0.5 are not equal.
 */
package biz.raldanix.inventory.part;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Types of good as parts carry them: equal types hash alike. */
public class TypeOfGoodTest {

	@Test
	public void storedTypeIsKnownByItsKey() {
		TypeOfGood stored = new TypeOfGood(3L, "Computers");
		TypeOfGood edited = new TypeOfGood(3L, "Computer equipment");
		edited.setAmortizationYearlyRate(0.25f);
		assertEquals(stored, edited);
		assertEquals(stored.hashCode(), edited.hashCode());
	}

	@Test
	public void unsavedTypesWithOtherAmortizationDiffer() {
		TypeOfGood quarter = new TypeOfGood(null, "Computers");
		quarter.setAmortizationYearlyRate(0.25f);
		TypeOfGood half = new TypeOfGood(null, "Computers");
		half.setAmortizationYearlyRate(0.5f);
		assertFalse(quarter.equals(half));
	}
}
