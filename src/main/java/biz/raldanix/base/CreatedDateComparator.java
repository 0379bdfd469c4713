/*
 * Orders databeans by created date, earliest first; a null created date throws.
 */
package biz.raldanix.base;

import java.util.Comparator;

public class CreatedDateComparator implements Comparator<Databean> {
    public int compare(Databean o1, Databean o2) {
        return o1.getCreatedDate().compareTo(o2.getCreatedDate());
    }
}
