package biz.raldanix.base;

import java.util.Comparator;

public class CreatedDateComparator implements Comparator<Databean> {
    public int compare(Databean hol1, Databean hol2) {
        // Either created date being null throws NullPointerException. Only the no-argument
        // DatabeanImpl constructor fills it in.
        return hol1.getCreatedDate().compareTo(hol2.getCreatedDate());
    }
}
