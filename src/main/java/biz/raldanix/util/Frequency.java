/*
 * Models a recurrence period as one of ten canonical lowercase strings, held in value and set by
 * setValue, which matches input case-insensitively and stores null for anything else. Every query
 * reads that single field: the is* predicates, the day ranges, the annual factors and occurrences,
 * and the localized names. Amounts move between periods through a yearly figure: getAnnualFactor
 * gives how many periods fit in a year, convert multiplies up to the annual amount, and
 * convertFromAnnualTo divides back down. toFrequency parses looser free text through a table of
 * patterns, and the Period enum builds instances from its constants.
 */
package biz.raldanix.util;

import biz.raldanix.exceptions.IsManTypeConversionException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class Frequency implements Serializable, Comparable {
	private static final long serialVersionUID = 7277862640371910344L;
	/**
	 * These two counts are not final, so reassigning either one changes every factor
	 * getAnnualFactor returns afterwards.
	 */
	public static int WEEKS_PER_YEAR = 52;
	public static int MONTHS_PER_YEAR = 12;
	public static final String FLAT = "flat";
	public static final String HOURLY = "hourly";
	public static final String DAILY = "daily";
	public static final String WEEKLY = "weekly";
	public static final String BI_WEEKLY = "every two weeks";
	public static final String SEMI_MONTHLY = "bimonthly";
	public static final String MONTHLY = "monthly";
	public static final String QUARTERLY = "quarterly";
	public static final String SEMI_ANNUALLY = "semi-annually";
	public static final String ANNUALLY = "annually";
	/**
	 * Holds one of the constants above or null, and the no-argument constructor leaves it null.
	 * equals and hashCode compare it exactly, which works because setValue stores the constant
	 * itself rather than the caller's spelling.
	 */
	private String value;

	public static enum Period {
	    FLAT(Frequency.FLAT)
	    , HOURLY(Frequency.HOURLY)
		, DAILY(Frequency.DAILY)
		, WEEKLY(Frequency.WEEKLY)
		, BI_WEEKLY(Frequency.BI_WEEKLY)
		, SEMI_MONTHLY(Frequency.SEMI_MONTHLY)
		, MONTHLY(Frequency.MONTHLY)
		, QUARTERLY(Frequency.QUARTERLY)
		, SEMI_ANNUALLY(Frequency.SEMI_ANNUALLY)
		, ANNUALLY(Frequency.ANNUALLY);

	    Period(String periodicity) {this.periodicity = periodicity;}
	    String periodicity;
	    /**
	     * Builds a new Frequency on every call, going through setValue like the string factory
	     * does.
	     */
	    public Frequency getInstance(){
	    	return Frequency.getInstance(periodicity);
	    }
	}

	/**
	 * Counts of this period per year, derived from the two year constants: daily is 52*7 = 364,
	 * every two weeks is 52/2.0 = 26.0, and semi-monthly is 12<<1 = 24. Flat, hourly and a null
	 * value match no branch and keep the starting -1.
	 */
	public static double getAnnualFactor(Frequency frequency) {
        double factor = -1;
        if (frequency.isDaily()) {
            factor = Frequency.WEEKS_PER_YEAR * 7;
        } else if (frequency.isWeekly()) {
            factor = Frequency.WEEKS_PER_YEAR;
        } else if (frequency.isEveryTwoWeeks()) {
            // Dividing by 2.0d keeps the result a double, so an odd week count would keep its half
            // instead of being truncated.
            factor = Frequency.WEEKS_PER_YEAR / 2.0d;
        } else if (frequency.isBimonthly()) {
            factor = Frequency.MONTHS_PER_YEAR << 1;
        } else if (frequency.isMonthly()) {
            factor = Frequency.MONTHS_PER_YEAR;
        } else if (frequency.isQuarterly()) {
            factor = 4;
        } else if (frequency.isSemiAnnually()) {
            factor = 2;
        } else if (frequency.isAnnually()) {
            factor = 1;
        }
        return factor;
    }

    public static double convertFromAnnualTo(double annualValue, Frequency frequency) {
        final double factor = Frequency.getAnnualFactor(frequency);
        // Example: an annual 1200 over a monthly frequency gives 1200 / 12 = 100.
        return annualValue / factor;
    }

    /**
     * Convert from one frequency to another
     */
    public static Double convert(Double fromValue, Frequency from, Frequency to) {
        // Despite its name, toFactor holds the factor of from. Multiplying by it gives the yearly
        // amount, and convertFromAnnualTo then divides by the factor of to. Example: 100 monthly
        // to weekly is 100 * 12 = 1200, then 1200 / 52 ≈ 23.08. fromValue is unboxed here, so it
        // must not be null.
        final double toFactor = Frequency.getAnnualFactor(from);
        return Frequency.convertFromAnnualTo(fromValue * toFactor, to);
    }

	public Frequency() {
	
	}

	/**
	 * Runs setValue, so an unrecognized string yields an instance whose value is null.
	 */
	public Frequency(String periodicity) {
		setValue(periodicity);
	}

	public static Frequency getInstance(String periodicity) {
		return new Frequency (periodicity);
	}

	public static Frequency getInstanceFlat() {
		return new Frequency (FLAT);
	}
	
	public static Frequency getInstanceHourly() {
		return new Frequency (HOURLY);
	}
	
	public static Frequency getInstanceWeekly() {
		return new Frequency (WEEKLY);
	}
	
	public static Frequency getInstanceDaily() {
		return new Frequency (DAILY);
	}
	
	public static Frequency getInstanceBiWeekly() {
		return new Frequency (BI_WEEKLY);
	}
	
	public static Frequency getInstanceSemiMonthly() {
		return new Frequency (SEMI_MONTHLY);
	}
	
	public static Frequency getInstanceMonthly() {
		return new Frequency (MONTHLY);
	}
	
	public static Frequency getInstanceQuarterly() {
		return new Frequency (QUARTERLY);
	}

	public static Frequency getInstanceSemiAnnually() {
		return new Frequency (SEMI_ANNUALLY);
	}
	
	public static Frequency getInstanceAnnually() {
		return new Frequency (ANNUALLY);
	}
	
	public String getValue() {
		return value;
	}

	/**
	 * Compares the input case-insensitively against each constant and stores the canonical
	 * constant, so "Monthly" becomes "monthly". Null or any other text leaves value null, which
	 * makes every is* predicate false.
	 */
	public void setValue(String periodicity) {
		 if (ANNUALLY.equalsIgnoreCase(periodicity)) {
			value = ANNUALLY;
		} else
		if (SEMI_ANNUALLY.equalsIgnoreCase(periodicity)) {
			value = SEMI_ANNUALLY;
		} else
		if (QUARTERLY.equalsIgnoreCase(periodicity)) {
			value = QUARTERLY;
		} else		
		if ( MONTHLY.equalsIgnoreCase(periodicity)) {
			value = MONTHLY;
		} else
		if ( SEMI_MONTHLY.equalsIgnoreCase(periodicity)) {
			value = SEMI_MONTHLY;
		}  else
		if (WEEKLY.equalsIgnoreCase(periodicity)) {
			value = WEEKLY;
		} else
		if (BI_WEEKLY.equalsIgnoreCase(periodicity)) {
			value = BI_WEEKLY;
		} else
		if (DAILY.equalsIgnoreCase(periodicity)) {
			value = DAILY;
		} else
		if ( HOURLY.equalsIgnoreCase(periodicity)) {
			value = HOURLY;
		} else
		if (FLAT.equalsIgnoreCase(periodicity)) {
			value = FLAT;
		} else value = null;
	}
	
	/**
	 * Gives the lower bound in days of one span of this period, from 360 for annually down to 0
	 * for daily, hourly and flat. A null or unknown value keeps the initial 0.
	 */
	public int minNumberOfDays(){
		int minNdays = 0;
		if (ANNUALLY.equalsIgnoreCase(value)) {
			minNdays = 360;
		} else if (SEMI_ANNUALLY.equalsIgnoreCase(value)) {
			minNdays = 160;
		} else if (QUARTERLY.equalsIgnoreCase(value)) {
			minNdays = 60;
		} else if ( MONTHLY.equalsIgnoreCase(value)) {
			minNdays = 20;
		} else if ( SEMI_MONTHLY.equalsIgnoreCase(value)) {
			minNdays = 10;
		} else if (BI_WEEKLY.equalsIgnoreCase(value)) {
			minNdays = 10;
		} else if (WEEKLY.equalsIgnoreCase(value)) {
			minNdays = 5;
		} else if (DAILY.equalsIgnoreCase(value)) {
			minNdays = 0;
		} else if ( HOURLY.equalsIgnoreCase(value)) {
			minNdays = 0;
		} else if (FLAT.equalsIgnoreCase(value)) {
			minNdays = 0;
		} 
		return minNdays;
	}
	
	/**
	 * Gives the upper bound in days and pairs with minNumberOfDays, so monthly spans 20 to 35
	 * days. contains compares these values, and a null value returns 0.
	 */
	public int maxNumberOfDays(){
		int maxNdays = 0;
		if (ANNUALLY.equalsIgnoreCase(value)) {
			maxNdays = 380;
		} else if (SEMI_ANNUALLY.equalsIgnoreCase(value)) {
			maxNdays = 190;
		} else if (QUARTERLY.equalsIgnoreCase(value)) {
			maxNdays = 100;
		} else if ( MONTHLY.equalsIgnoreCase(value)) {
			maxNdays = 35;
		} else if ( SEMI_MONTHLY.equalsIgnoreCase(value)) {
			maxNdays = 18;
		} else if (BI_WEEKLY.equalsIgnoreCase(value)) {
			maxNdays = 18;
		} else if (WEEKLY.equalsIgnoreCase(value)) {
			maxNdays = 9;
		} else if (DAILY.equalsIgnoreCase(value)) {
			maxNdays = 1;
		} else if ( HOURLY.equalsIgnoreCase(value)) {
			maxNdays = 0;
		} else if (FLAT.equalsIgnoreCase(value)) {
			maxNdays = 0;
		} 
		return maxNdays;
	}
	
	 public boolean isFlat() {
			return ( value != null && FLAT.equalsIgnoreCase(value) );
	}
	 
	public boolean isHourly() {
		return ( value != null && HOURLY.equalsIgnoreCase(value) );
	}
	
	public boolean isDaily() {
		return ( value != null && DAILY.equalsIgnoreCase(value) );
	}
	
	public boolean isWeekly() {
		return ( value != null && WEEKLY.equalsIgnoreCase(value) );
	}

	public boolean isEveryTwoWeeks() {
		return (value != null && BI_WEEKLY.equalsIgnoreCase(value));
	}
	
	public boolean isBimonthly() {
		return (value != null && SEMI_MONTHLY.equalsIgnoreCase(value));
	}
	
	public boolean isMonthly() {
		return (value != null && MONTHLY.equalsIgnoreCase(value) );
	}
	
	public boolean isQuarterly() {
		return (value != null && QUARTERLY.equalsIgnoreCase(value) );
	}
	
	public boolean isSemiAnnually() {
		return ( value != null && SEMI_ANNUALLY.equalsIgnoreCase(value) );
	}
	
	public boolean isAnnually() {
		return ( value != null && ANNUALLY.equalsIgnoreCase(value) );
	}
	
	/**
	 * True only when this period's maximum day count is strictly larger: monthly (35) contains
	 * weekly (9). Semi-monthly and every two weeks, both 18, do not contain each other, and no
	 * period contains itself.
	 */
	public boolean contains(Frequency frequency) {
		return (this.maxNumberOfDays() > frequency.maxNumberOfDays());
	}
	
	/**
	 * Parses free text. Null or blank input returns null without throwing, while non-blank text
	 * that matches no period throws IsManTypeConversionException.
	 */
	public static Frequency toFrequency(String periodicity)
			throws IsManTypeConversionException {
		Frequency frequency = null;
		if (periodicity != null && !"".equals(periodicity.trim())) {
			// The text is lowercased and trimmed once, so the key comparison and the patterns
			// below see the same normalized input.
			final String lowerCase = periodicity.toLowerCase().trim();
			// Each key is a canonical constant and each value is a regex listing alternative
			// phrasings for it. The table is rebuilt on every call.
			final Map periodicitiesMap = new HashMap();
			periodicitiesMap.put(Frequency.FLAT,
					"(pi ba)|(flat)|(fix)|(fiks)");
			periodicitiesMap.put(Frequency.HOURLY,
					"(l\\u00E8)|(hourly)|(l'heure)|(heure)|(par heure)");
			periodicitiesMap.put(Frequency.DAILY,
					"(chak jou)|(daily)|(quotidien)");
			periodicitiesMap.put(Frequency.WEEKLY,
					"(chak semenn)|(weekly)|(hebdomadaire)");
			periodicitiesMap.put(
					Frequency.BI_WEEKLY,
					"(chak de semenn)|(de semenn)|(every two weeks)|(two weeks)|(par quinzaine)|(quinzaine)");
			periodicitiesMap.put(Frequency.MONTHLY,
					"(chak mwa)|(monthly)|(mensuel)");
			periodicitiesMap.put(Frequency.SEMI_MONTHLY,
					"(de fwa pa mwa)|(bimonthly)|(bimensuel)|(bi-mensuel)|(bi mensuel)");
			periodicitiesMap.put(Frequency.QUARTERLY,
					"(chak twa mwa)|(quarterly)|(trimestriel)");
			periodicitiesMap.put(Frequency.SEMI_ANNUALLY,
					"(chak sis mwa)|(semi annually)|(semi annuellement)|(semi annuelle)");
			periodicitiesMap.put(Frequency.ANNUALLY,
					"(chak ane)|(ane)|(annually)|(annual)|(annuellement)|(annuelle)");

			for (Iterator iter = periodicitiesMap.entrySet().iterator(); iter
					.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				// A hit is either the canonical name itself or a full-string regex match, because
				// String.matches anchors the whole input. For example, " Mensuel " becomes
				// "mensuel" and matches the monthly pattern. HashMap has no defined iteration
				// order, so the result depends on order only if two entries could accept the same
				// text.
				if (lowerCase.equalsIgnoreCase(entry.getKey().toString())
						|| lowerCase.matches(entry.getValue().toString())) {
					// Built from the key, so the result always carries the canonical constant.
					frequency = new Frequency(entry.getKey().toString());
					break;
				}
			}
			if (frequency == null)
				throw new IsManTypeConversionException();
		}
		return frequency;
	}
	
	/**
	 * Returns fixed yearly counts, e.g. daily 365 and semi-monthly 24, and flat returns -1. Any
	 * value not matched above, hourly and null included, reaches the last branch and returns 1.
	 */
	public int getAnnualOccurrences() {
		if (this.isFlat()) {
			return -1;
		} else if (this.isDaily()) {
			return 365;
		} else if (this.isWeekly()) {
			return 52;
		} else if (this.isEveryTwoWeeks()) {
			return 26;
		} else if (this.isBimonthly()) {
			return 24;
		} else if (this.isMonthly()) {
			return 12;
		} else if (this.isQuarterly()) {
			return 4;
		} else if (this.isSemiAnnually()) {
			return 2;
		} else
			return 1;
	}	
	
	/*  (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString(){
		// The no-argument form always uses the French names.
		return toStringFR();
	}
	
	public String toString(Locale locale){
		String name = null;
	 		String country = null;
	 		
 		// Only the country part of the locale is read. US and HT select their own names, and any
 		// other country or a null locale falls back to French.
 		if ( locale != null && "US".equals(locale.getCountry()) )
 			country = "US";
 		else if ( locale != null && "HT".equals(locale.getCountry()) )
 			country = "HT";
 		else 
 			country = "FR";
 		

 		if ( "US".equals(country) ){
				name = toStringUS();
 		}	else if ("HT".equals(country)) {
 			name = toStringHT();
 		} else if ("FR".equals(country)) {
 			name = toStringFR();
 		} else {
 			name = toStringFR();
 		}
 		
 		return name;
	}
	
	/**
	 * Tests the predicates in a fixed order and returns an empty string when value is null or
	 * unrecognized.
	 */
	public String toStringFR() {
		String name = null;
		if (this.isFlat()) {
			name = "Fix";
		} else if (this.isHourly()) {
			name = "Par heure";
		} else if (this.isDaily()) {
			name = "Quotidien";
		} else if (this.isWeekly()) {
			name = "Hebdomadaire";
		} else if (this.isEveryTwoWeeks()) {
			name = "Bi hebdomadaire";
		} else if (this.isBimonthly()) {
			name = "Semi mensuel";
		} else if (this.isMonthly()) {
			name = "Mensuel";
		} else if (this.isQuarterly()) {
			name = "Trimestriel";
		} else if (this.isSemiAnnually()) {
			name = "Semi annuellement";
		} else if (this.isAnnually()) {
			name = "Annuellement";
		} else name = "";
		return name;
	}	

	/**
	 * Uses the same branch order and empty-string fallback as toStringFR; only the labels differ.
	 */
	public String toStringUS() {
		String name = null;
		if (this.isFlat()) {
			name = "Flat";
		} else if (this.isHourly()) {
			name = "Hourly";
		} else if (this.isDaily()) {
			name = "Daily";
		} else if (this.isWeekly()) {
			name = "Weekly";
		} else if (this.isEveryTwoWeeks()) {
			name = "Every two weeks";
		} else if (this.isBimonthly()) {
			name = "Twice a month";
		} else if (this.isMonthly()) {
			name = "Monthly";
		} else if (this.isQuarterly()) {
			name = "Quarterly";
		} else if (this.isSemiAnnually()) {
			name = "Semi Annually";
		} else if (this.isAnnually()) {
			name = "Annually";
		} else name = "";
		return name;
	}	
	
	public String toStringHT() {
		String name = null;
		if (this.isFlat()) {
			name = "Pi ba";
		} else if (this.isHourly()) {
			name = "L\u00E8";
		} else if (this.isDaily()) {
			name = "Chak jou";
		} else if (this.isWeekly()) {
			name = "Chak semenn";
		} else if (this.isEveryTwoWeeks()) {
			name = "Chak kenz jou";
		} else if (this.isBimonthly()) {
			name = "De fwa pa mwa";
		} else if (this.isMonthly()) {
			name = "Chak mwa";
		} else if (this.isQuarterly()) {
			name = "Chak twa mwa";
		} else if (this.isSemiAnnually()) {
			name = "Chak sis mwa";
		} else if (this.isAnnually()) {
			name = "Chak ane";
		} else name = "";
		return name;
	}	
	
	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object o) {
		// Orders instances alphabetically by their canonical strings, not by period length, so
		// annually sorts before weekly and quarterly sorts before weekly.
		Frequency obj = (Frequency)o;
		return value.compareTo(obj.getValue());
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Frequency frequency1 = (Frequency) o;

        // Uses exact, case-sensitive equality of value, and two instances whose value is null are
        // equal.
        if (getValue() != null ? !getValue().equals(frequency1.getValue()) : frequency1.getValue() != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, so equal instances share a hash.
        return getValue() != null ? getValue().hashCode() : 0;
    }
}
