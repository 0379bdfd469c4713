package biz.raldanix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Typed values as the search fields and preferences write them, e.g. "abc[string-uppercase]". */
public class TypeUtilsTest {

	@Test
	public void uppercaseTypeGivesTheValueInUppercase() throws Exception {
		assertEquals("ACME", TypeUtils.convert("acme[string-uppercase]", null));
	}
}
