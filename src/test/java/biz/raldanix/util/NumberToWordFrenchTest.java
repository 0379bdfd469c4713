/*
 * Checks NumberToWordFrench.spellout for HTG against exact French strings: thousands, cents and
 * plural millions.
 */
package biz.raldanix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The amount in words that a printed check carries. */
public class NumberToWordFrenchTest {

	@Test
	public void spellsOutAmountAndCents() throws Exception {
		assertEquals("Mille quatre-vingts et 50 centimes", NumberToWordFrench.spellout(1080.5, "HTG"));
		// Expecting 25 centimes from 71.26 means cents are not rounded up.
		assertEquals("Soixante et onze et 25 centimes", NumberToWordFrench.spellout(71.26, "HTG"));
	}

	@Test
	public void spellsOutMillionsInThePlural() throws Exception {
		assertEquals("Deux millions et 00 centime", NumberToWordFrench.spellout(2000000, "HTG"));
	}
}
