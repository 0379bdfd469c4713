package biz.raldanix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The amount in words that a printed check carries. */
public class NumberToWordFrenchTest {

	@Test
	public void spellsOutAmountAndCents() throws Exception {
		assertEquals("Mille quatre-vingts et 50 centimes", NumberToWordFrench.spellout(1080.5, "HTG"));
		assertEquals("Soixante et onze et 25 centimes", NumberToWordFrench.spellout(71.26, "HTG"));
	}
}
