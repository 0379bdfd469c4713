/*
 * Enumerates payment frequencies, each with how many times it occurs per year and a resource key.
 * Callers turn free text into a constant with get, show one with toString(Locale), which picks one
 * of three hard-coded label sets by the locale's country, and rescale amounts with convert, which
 * goes through a yearly total. The is* checks drive the label chains.
 */
package biz.raldanix.util;

import biz.raldanix.exceptions.IsManTypeConversionException;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

public enum TimeInterval {

	
    /**
     * Flat has zero occurrences per year, so converting a yearly total into Flat divides by zero:
     * double division then gives Infinity, or NaN for a zero total, instead of throwing.
     */
    Flat(0, "text.frequency.flat"),
    Hourly(8760, "text.frequency.hourly"),
    Daily(365, "text.frequency.daily"),
    Weekly(52, "text.frequency.weekly"),
    BiWeekly(26, "text.frequency.everyTwoWeeks"),
    SemiMonthly(24, "text.frequency.semiMonthly"),
    Monthly(12, "text.frequency.monthly"),
    Quarterly(4, "text.frequency.quarterly"),
    SemiAnnually(2, "text.frequency.semiannually"),
    Annually(1, "text.frequency.annually");

    
    TimeInterval(int annualOccurences, String key) {
		this.annualOccurences=annualOccurences;
		this.key=key;				
	}
	
	/**
	 * Resource key returned by getI18nKey; the toString methods never read it.
	 */
	String key;
	/**
	 * Periods per year, used by convert in both directions.
	 */
	int annualOccurences;	
	
	public String getI18nKey() {
		
		return key;
	}
	
	public int getAnnualOccurences() {
		return annualOccurences;
	}
	
	
	public boolean isFlat() {
		return (this ==Flat);
	}
	
	public boolean isHourly() {
		return (this == Hourly);
	}
	
	public boolean isDaily() {
		return (this == Daily);
	}
	
	public boolean isWeekly() {
		return (this == Weekly);
	}
	
	public boolean isBiWeekly() {
		return (this == BiWeekly);
	}
	
	public boolean isSemiMonthly() {
		return (this == SemiMonthly);
	}
	
	public boolean isMonthly() {
		return (this == Monthly);
	}
	
	public boolean isQuarterly() {
		return (this == Quarterly);
	}
	
	public boolean isSemiAnnually() {
		return (this == SemiAnnually);
	}
	
	public boolean isAnnually() {
		return (this == Annually);
	}	
	

	/**
	 * Returns the label for the locale's country (US, HT), French otherwise.
	 */
	public String toString(Locale locale) {
		
		String tmp = "";
		
		// A null locale or any country other than US and HT, including an empty country, falls
		// through to the French labels.
		if((locale!=null) && ("US".equals(locale.getCountry())))
				tmp = this.toStringUS();
		else if((locale!=null) && "HT".equals(locale.getCountry()))
			tmp = this.toStringHT();	
		else 
			tmp = this.toStringFR();
			
		return tmp;
	}
	
	public String toStringFR() {
		String tmp = "";
		
		// Each constant has a branch in this chain and in the two below, so the empty default
		// comes back only if a constant is added without one.
		if (this.isFlat())
			tmp = "Fix";
		else if (this.isHourly())
			tmp = "Par heure";
		else if (this.isDaily())
			tmp = "Quotidien";
		else if (this.isWeekly())
			tmp = "Hebdomadaire";
		else if (this.isBiWeekly())
			tmp = "Bi hebdomadaire";
		else if (this.isSemiMonthly())
			tmp = "Semi mensuel";
		else if (this.isMonthly())
			tmp = "Mensuel";
		else if (this.isQuarterly())
			tmp = "Trimestriel";
		else if (this.isSemiAnnually())
			tmp = "Semi annuellement";
		else if (this.isAnnually())
			tmp = "Annuellement";
		
		return tmp;
	}
	public String toStringUS() {
		String tmp = "";
		
		if (this.isFlat())
			tmp = "Flat";
		else if (this.isHourly())
			tmp = "Hourly";
		else if (this.isDaily())
			tmp = "Daily";
		else if (this.isWeekly())
			tmp = "Weekly";
		else if (this.isBiWeekly())
			tmp = "Every two weeks";
		else if (this.isSemiMonthly())
			tmp = "Twice a month";
		else if (this.isMonthly())
			tmp = "Monthly";
		else if (this.isQuarterly())
			tmp = "Quarterly";
		else if (this.isSemiAnnually())
			tmp = "Semi Annually";
		else if (this.isAnnually())
			tmp = "Annually";
		
		return tmp;
	}


	public String toStringHT() {
		String tmp = "";
		
		if (this.isFlat())
			tmp = "Pi ba";
		else if (this.isHourly())
			tmp = "L\u00E8";
		else if (this.isDaily())
			tmp = "Chak jou";
		else if (this.isWeekly())
			tmp = "Chak semenn";
		else if (this.isBiWeekly())
			tmp = "Chak kenz jou";
		else if (this.isSemiMonthly())
			tmp = "De fwa pa mwa";
		else if (this.isMonthly())
			tmp = "Chak mwa";
		else if (this.isQuarterly())
			tmp = "Chak twa mwa";
		else if (this.isSemiAnnually())
			tmp = "Chak sis mwa";
		else if (this.isAnnually())
			tmp = "Chak ane";
		
		return tmp;
	}
	
/**
 * Returns null, without throwing, for null or blank input; otherwise the trimmed, lowercased input
 * must equal a constant's name (case-insensitively) or fully match one of its patterns, else
 * IsManTypeConversionException is thrown. Example: " Chak Mwa" becomes "chak mwa" and matches
 * Monthly; "biweekly" matches BiWeekly by name.
 */
public static TimeInterval get( String in ) throws IsManTypeConversionException{
    TimeInterval result = null;
    if ( null != in && !"".equals( in.trim() ) ) {
      in = in.toLowerCase().trim();
      
      
      // An EnumMap iterates in declaration order, so Flat is tried first and the first match wins;
      // the map is rebuilt on every call.
      Map<TimeInterval,String> stringMatches = new EnumMap<TimeInterval,String>(TimeInterval.class);
    	
      stringMatches.put(TimeInterval.Flat, "(pi ba)|(flat)|(fix)|(fiks)");
      stringMatches.put(TimeInterval.Hourly, "(l\\u00E8)|(hourly)|(l'heure)|(heure)|(par heure)");
      stringMatches.put(TimeInterval.Daily, "(chak jou)|(daily)|(quotidien)");
      stringMatches.put(TimeInterval.Weekly, "(chak semenn)|(weekly)|(hebdomadaire)");
      stringMatches.put(TimeInterval.BiWeekly, "(chak de semenn)|(de semenn)|(every two weeks)|(two weeks)|(par quinzaine)|(quinzaine)");
      stringMatches.put(TimeInterval.Monthly, "(chak mwa)|(monthly)|(mensuel)");
      stringMatches.put(TimeInterval.SemiMonthly, "(de fwa pa mwa)|(bimonthly)|(bimensuel)|(bi-mensuel)|(bi mensuel)");
      stringMatches.put(TimeInterval.Quarterly, "(chak twa mwa)|(quarterly)|(trimestriel)");
      stringMatches.put(TimeInterval.SemiAnnually, "(chak sis mwa)|(semi annually)|(semi annuellement)|(semi annuelle)");
      stringMatches.put(TimeInterval.Annually, "(chak ane)|(ane)|(annually)|(annual)|(annuellement)|(annuelle)");
      
      for(Map.Entry<TimeInterval, String> entry : stringMatches.entrySet() ) {
    	  // String.matches needs the whole input to match, so "weekly pay" matches nothing and
    	  // throws.
    	  if(in.equalsIgnoreCase(entry.getKey().toString() )|| in.matches(entry.getValue() )) {
    		  result = entry.getKey();
    		  break;    		 
    	  }
      } if( result == null ) {
		throw new IsManTypeConversionException();
	}
    }
    return result;
  }


	/**
	 * Divides a yearly total by the target's periods per year, e.g. 1200 to Monthly gives 1200 /
	 * 12 = 100.
	 */
	public static double convertFromAnnualTo(double annualTotal, TimeInterval toUnit) {
		return annualTotal /toUnit.getAnnualOccurences();
	}


	/**
	 * Scales up to a yearly total, then down: 100 Weekly to Monthly is 100 × 52 = 5200, then 5200
	 * / 12 ≈ 433.33. A null fromAmount throws NullPointerException on unboxing.
	 */
	public static Double convert(Double fromAmount, TimeInterval fromUnit, TimeInterval toUnit) {
		return convertFromAnnualTo(fromAmount *fromUnit.getAnnualOccurences(), toUnit);
	}
	
}
