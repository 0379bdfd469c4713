package biz.raldanix.rule.engine;

import java.util.Comparator;

/**
 * Comparator used ordering the enforcer elements by priority
 *
 */

public class EnforcerElementComparator implements Comparator {
	// obj1 is lower priority than obj2 if obj1.priority>obj2.priority
	@Override
	public int compare(Object obj1, Object obj2) {
		EnforcerElement e1 = (EnforcerElement) obj1;
		EnforcerElement e2 = (EnforcerElement) obj2;
		// Ascending order: the element with the smaller priority number sorts first.
		return e1.getPriority() - e2.getPriority();
	}
}
