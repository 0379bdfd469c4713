/*
 * Loads a DRL file into AgentImpl and runs it over order maps through three entry points: a
 * stateless run on an array, a stateful run given a class loader, and a run on a list. All three
 * runs share one globals map whose notices list collects one entry per discounted order, so its
 * final content also shows the order in which the runs fired.
 */
package biz.raldanix.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import biz.raldanix.rule.drools.AgentImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Drools rules from a DRL file enforced on objects through AgentImpl. */
public class AgentImplTest {
	/**
	 * An order is a plain map of client and total; the rules read it and put a discount into the
	 * same map.
	 */
	static Map<String, Object> order(String client, int total) {
		Map<String, Object> order = new HashMap<String, Object>();
		order.put("client", client);
		order.put("total", total);
		return order;
	}

	@Test
	public void rulesOfTheDrlApplyToTheFacts() throws Exception {
		AgentImpl agent = new AgentImpl("admin/discount.drl");
		List<String> notices = new ArrayList<String>();
		Map<String, Object> globals = new HashMap<String, Object>();
		globals.put("notices", notices);
		Map<String, Object> big = order("Big", 1500), small = order("Small", 20);

		assertTrue(agent.enforce(new Object[] { big, small }, globals));
		assertEquals(10, big.get("discount"));
		// The 20 order gets no discount, while 1500 gets 10.
		assertNull(small.get("discount"));

		Map<String, Object> other = order("Other", 2000);
		assertTrue(agent.enforceStatefull(new Object[] { other }, globals, getClass().getClassLoader()));
		assertTrue(agent.enforceMultiple(Arrays.asList(order("A", 5000), order("B", 1)), globals));
		assertEquals(Arrays.asList("discount Big", "discount Other", "discount A"), notices);
	}
}
