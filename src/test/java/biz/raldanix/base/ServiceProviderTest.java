/*
 * Checks that two providers with the same key but different names are one provider.
 */
package biz.raldanix.base;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** A supplier as the inventory lots and payments find it. */
public class ServiceProviderTest {

	@Test
	public void renamedCopyOfAStoredProviderIsTheSameProvider() {
		ServiceProvider stored = new ServiceProvider(5L, "Acme", "Transport", "Ana", null, true, false);
		ServiceProvider renamed = new ServiceProvider(5L, "Acme SA", "Transport", "Ana", null, true, false);
		Set<ServiceProvider> providers = new HashSet<ServiceProvider>();
		providers.add(stored);
		providers.add(renamed);
		// Equality goes by the key 5 despite the new name, and the set keeps one element, so
		// hashCode agrees too.
		assertEquals(renamed, stored);
		assertEquals(1, providers.size());
	}
}
