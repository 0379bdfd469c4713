/*
 * Spells an int in English words. It splits the number into three-digit groups, names each group
 * with convertLessThanOneThousand and appends the scale word from majorNames. spellout first
 * rounds a money amount per currency, then appends the cents as digits.
 */
package biz.raldanix.util;

public class NumberToWordEnglish {

	private static final String[] majorNames = { "", " thousand", " million", " billion", " trillion", " quadrillion",
			" quintillion" };

	private static final String[] tensNames = { "", " ten", " twenty", " thirty", " forty", " fifty", " sixty",
			" seventy", " eighty", " ninety" };

	private static final String[] numNames = { "", " one", " two", " three", " four", " five", " six", " seven",
			" eight", " nine", " ten", " eleven", " twelve", " thirteen", " fourteen", " fifteen", " sixteen",
			" seventeen", " eighteen", " nineteen" };

	/**
	 * Every word carries a leading space, which convert trims. For example, 345 has 45 as its last
	 * two digits, which is not below 20, so this builds " five", then " forty five", and the
	 * remaining 3 gives " three hundred forty five".
	 */
	private static String convertLessThanOneThousand(int number) {
		String soFar;
		if (number % 100 < 20) {
			soFar = numNames[number % 100];
			number /= 100;
		} else {
			soFar = numNames[number % 10];
			number /= 10;

			soFar = tensNames[number % 10] + soFar;
			number /= 10;
		}
		if (number == 0)
			return soFar;
		return numNames[number] + " hundred" + soFar;
	}

	public static String convert(int number) {
		if (number == 0) {
			return "zero";
		}
		String prefix = "";
		String soFar = "";

		if (number < 0) {
			number = -number;
			// No space is added after "negative" because the first spelled word already starts
			// with one.
			prefix = "negative";
		}

		int place = 0;

		// Convert the number three digits at a time, from the lowest group up.
		do {
			// For example, 2005000 gives the groups 0, 5 and 2. The zero group is skipped, 5
			// becomes " five thousand", and 2 makes it " two million five thousand".
			int n = number % 1000;
			if (n != 0) {
				String s = convertLessThanOneThousand(n);
				soFar = s + majorNames[place] + soFar;
			}
			place++;
			number /= 1000;

		} while (number > 0);

		return (prefix + soFar).trim();
	}

	public static String spellout(double pValue, String pCurrencyCode) {
		double adjustedValue;
		if (pCurrencyCode != null && Money.HTG.equalsIgnoreCase(pCurrencyCode)) {
			// HTG is rounded to the nearest 0.05 and other codes to 0.01. For example, 12.37 HTG
			// becomes Math.round(247.4)/20 = 12.35, which splits into 12 and 35 cents.
			adjustedValue = (double) Math.round(pValue * 20) / 20;
		} else {
			adjustedValue = (double) Math.round(pValue * 100) / 100;
		}

		int dollars = (int) Math.floor(adjustedValue);
		int cents = (int) Math.round((adjustedValue - dollars) * 100);

		String pCents = (cents < 10) ? '0' + String.valueOf(cents) : String.valueOf(cents);

		return convert(dollars) + " and " + pCents + " cent" + ((cents > 1) ? "s" : "");

	}

}
