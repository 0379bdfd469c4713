/*
 * Orders maps by the first key each map's key set yields as an array; an empty map throws on index
 * zero.
 */
package biz.raldanix.util.comparator;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;

public class MapFirstKeyComparator implements Comparator, Serializable 
{
	public int compare(Object o1, Object o2) {
        Map m1 = (Map) o1;
	    Object keys[] = m1.keySet().toArray();
	    Object p1 = keys[0];

        Map m2 = (Map) o2;
	    keys = m2.keySet().toArray();
	    Object p2 = keys[0];

	    // Plain String ordering is case-sensitive, so "B" sorts before "a".
	    return p1.toString().compareTo(p2.toString());
	}
}
