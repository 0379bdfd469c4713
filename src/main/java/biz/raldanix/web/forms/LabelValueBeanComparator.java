package biz.raldanix.web.forms;

import biz.raldanix.util.ConvertUtils;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import org.apache.struts.util.LabelValueBean;

/**
 * Comparator for <code>LabelValueBean</code> objects
 * of the Struts framework.
 */
public class LabelValueBeanComparator implements Comparator<LabelValueBean>, Serializable {

	private static final long serialVersionUID = 3955243616041856227L;

	/**
     * Compare two <code>LabelValueBean</code> objects by their labels.
     * Return 0 if they are the same, a negative value if the first object
     * is less than (it has to be before) the other or a positive value otherwise
     */
    public int compare(LabelValueBean obj1, LabelValueBean obj2) {
    	// A French collator sorts accented labels next to their unaccented letters instead of
    	// after 'z'.
    	Collator collate = Collator.getInstance(Locale.FRENCH);
		String label1 = obj1.getLabel();
		String label2 = obj2.getLabel();
    	// allow blanks to be at the end of the list
    	if (ConvertUtils.isBlank(label1)) label1 = "zz";
    	if (ConvertUtils.isBlank(label2)) label2 = "zz";
    	return collate.compare(label1, label2);
    }

}
