/*
 * Spells a money amount in French words with ICU's RuleBasedNumberFormat, using the rules text
 * built by getRuleSet. spellout rounds through Money.round, spells the whole part, appends the
 * centimes as two digits and capitalizes the first letter.
 */
package biz.raldanix.util;

import biz.raldanix.exceptions.IsManException;
import biz.raldanix.util.lang.WordUtils;

import com.ibm.icu.text.RuleBasedNumberFormat;

public class NumberToWordFrench {
	public static String spellout(double pValue, String pCurrencyCode) throws IsManException {

		double adjustedValue = Money.round(pValue, pCurrencyCode);

		// The cast drops the fraction, and the rest times 100 gives the centimes; an adjusted
		// 12.35 gives 12 and 35.
		int euros = (int) adjustedValue;
		int cents = (int) Math.round((adjustedValue - euros) * 100);

		// Passing true leaves out the onze cents rules, so 1100 reads "mille cent". The rules are
		// rebuilt on each call.
		RuleBasedNumberFormat numberFormat = new RuleBasedNumberFormat(getRuleSet(true));

		String ret;
		try {
			ret = numberFormat.format(euros);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new IsManException("[inSys]The formatter could not convert the number to words");
		}
		String pCents = (cents < 10) ? '0' + String.valueOf(cents) : String.valueOf(cents);  	
		// Produces, for example, " et 05 centimes". A value of 0 or 1 uses the singular form.
		ret = ret.concat(" et ").concat(pCents).concat((cents > 1) ? " centimes" : " centime");

		return WordUtils.capitalizeFirst(ret);

	}
    
    /*#################################################################
    *             Reglea de Formato ICU pour le francais                                
    **#################################################################*/
	public static String getRuleSet(boolean useStandardMilliard) {
		StringBuffer string = new StringBuffer(2000);

		// %main is the public rule set. "-x" reads negatives after "moins", "x.x" reads the
		// fraction after "virgule", and 0 to 19 are listed as plain words.
		string.append("%main:\n");
		string.append("    -x: moins >>;\n");
		string.append("    x.x: << virgule >>;\n");
		string.append("    z\u00e9ro; un; deux; trois; quatre; cinq; six; sept; huit; neuf;\n");
		string.append("    dix; onze; douze; treize; quatorze; quinze; seize;\n");
		string.append("        dix-sept; dix-huit; dix-neuf;\n");

		// Units go through %%alt-ones, where 0 gives nothing, 1 gives "et-un" and 2 or more go
		// back to %main. So 21 reads "vingt-et-un" and 22 reads "vingt-deux".
		string.append("    20: vingt[->%%alt-ones>];\n");
		string.append("    30: trente[->%%alt-ones>];\n");
		string.append("    40: quarante[->%%alt-ones>];\n");
		string.append("    50: cinquante[->%%alt-ones>];\n");

		// 70 is 60 + 10
		string.append("    60/20: soixante[->%%alt-ones>];\n");
		string.append("    71: soixante et onze;\n");
		string.append("    72/20: soixante->%%alt-ones>;\n");
		string.append("    80: quatre-vingts; 81/20: quatre-vingt->>;\n");

		// From 100 up, "<<" gives the multiplier and ">>" gives the remainder. The plural forms
		// start at 200 and at two million and two milliard. From 10^15 up, the number is printed
		// as digits.
		string.append("    100: cent[ >>];\n");
		string.append("    200: << cents[ >>];\n");
		string.append("    1000: mille[ >>];\n");

		if (!useStandardMilliard) {
			// 1100 is 11 hundred (alternate rule)
			string.append("    1100>: onze cents[ >>];\n");
			string.append("    1200: mille >>;\n");
		}

		string.append("    2000: << mille[ >>];\n");
		string.append("    1,000,000: << million[ >>];\n");
		string.append("    2,000,000: << millions[ >>];\n");
		string.append("    1,000,000,000: << milliard[ >>];\n");
		string.append("    2,000,000,000: << milliards[ >>];\n");
		string.append("    1,000,000,000,000: << billion[ >>];\n");
		string.append("    1,000,000,000,000,000: =#,##0=;\n");

		string.append("%%alt-ones:\n");
		string.append("    ; et-un; =%main=;");

		return string.toString();
	}
}
