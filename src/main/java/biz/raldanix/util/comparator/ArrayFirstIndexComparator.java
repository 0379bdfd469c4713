package biz.raldanix.util.comparator;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * {@code ArrayFirstIndexComparator} defines a {@code java.util.Comparator}
 * implementation whose {@code compare(Object, Object)} method compares the
 * element at a given index (the first one by default) of two {@code Object}
 * arrays.
 * <p>
 * The elements being compared are converted into a {@code String} object
 * before comparison, using a French collator.
 *
 * @see java.util.Arrays
 * @see java.util.Comparator
 */

public class ArrayFirstIndexComparator
    implements Comparator, Serializable
{
    /**
     * Fixed value required by Serializable so that saved instances stay readable.
     */
    private static final long serialVersionUID = -3895526917930244700L;
    /**
     * Position compared in both arrays. It stays 0 unless the one-argument constructor sets it.
     */
    private int index = 0;

    public ArrayFirstIndexComparator()
    {
    }

    /**
     * i must be below the length of every array compared. Nothing here checks it.
     */
    public ArrayFirstIndexComparator(int i)
    {
        index = i;
    }

    public int compare(Object obj, Object obj1)
    {
        Object aobj[] = (Object[])obj;
        Object aobj1[] = (Object[])obj1;
        // A collator sorts accented letters beside their base letter, unlike String.compareTo.
        Collator ca = Collator.getInstance(Locale.FRENCH);
        // Elements at index must be non-null, or toString fails.
        return ca.compare(aobj[index].toString(), aobj1[index].toString());
    }
}
