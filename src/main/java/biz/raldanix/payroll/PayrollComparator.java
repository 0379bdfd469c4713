/*
 * Sorts Payroll objects by a key of the escaped period begin date, the period's text and the
 * label, compared with a French collator with the arguments swapped so that later periods come
 * first.
 */
package biz.raldanix.payroll;

import biz.raldanix.util.ConvertUtils;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class PayrollComparator implements Comparator, Serializable {

	private static final long serialVersionUID = -1081114467261671849L;

	public PayrollComparator() {
		super();
	}

	public int compare(Object o1, Object o2) {

		Payroll f1 = (Payroll) o1;
		Payroll f2 = (Payroll) o2;

		String d1 = "";
		String d2 = "";

		// Without a time period the key is just the label.
		if (f1.getTimePeriod() != null)
			d1 = ConvertUtils.toEscape(f1.getTimePeriod().getBeginDate()).concat(f1.getTimePeriod().toString());

		d1 = d1.concat(f1.getLabel());

		if (f2.getTimePeriod() != null)
			d2 = ConvertUtils.toEscape(f2.getTimePeriod().getBeginDate()).concat(f2.getTimePeriod().toString());

		d2 = d2.concat(f2.getLabel());

		Collator collator = Collator.getInstance(Locale.FRENCH);

		// reversed order: most recent period first
		return collator.compare(d2, d1);

	}
}
