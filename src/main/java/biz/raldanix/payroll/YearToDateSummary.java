/*
 * Keeps one fiscal year's money totals per string key, in a map created on the first insert and
 * sorted by key. insertDetail and addDetail add into an entry whose currency matches, or into a
 * separate "key[CUR]" entry when it does not. subtractDetail works on the exact key only and drops
 * the entry once it reaches zero. Equality follows the persistent key when there is one and the
 * fiscal year otherwise, while sameAs and compareTo look at the fiscal year alone.
 */
package biz.raldanix.payroll;

import biz.raldanix.base.Databean;
import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.util.Money;

import java.util.Map;
import java.util.TreeMap;

public class YearToDateSummary extends DatabeanImpl implements Comparable {

	private static final long serialVersionUID = 8354842329230848870L;

	/**
	 * Mutable static read by the constructor, so a change only affects summaries built afterwards.
	 */
	public static int ENTITY_ID = 4444;

    private int 			 fiscalYear;
	/**
	 * Null until the first insertDetail or setDetails call; setDetails may install a map of any
	 * kind.
	 */
	private Map<String, Money> details;
    
    public YearToDateSummary() {
        super();
        keyType = new EntityType(ENTITY_ID);
    }
    
    public int getFiscalYear() {
		return fiscalYear;
	}

	public void setFiscalYear(int fiscalYear) {
		this.fiscalYear = fiscalYear;
	}

	public Map<String, Money> getDetails() {
		return details;
	}

	public void setDetails(Map<String, Money> details) {
		this.details = details;
	}

	public void insertDetail(String key, Money money) {
		// The map is created before the null checks, so a call with a null key or money still
		// leaves an empty map.
		if ( details == null )
			details = new TreeMap<String, Money>();
		if ( key == null || money == null )
			return;
		if ( details.containsKey(key) ) {
			Money knownMoney = details.get(key);
			// Example: key "BASE" holds HTG and USD arrives, so the USD amount goes under
			// "BASE[USD]", added to it if present or stored as money.replica() otherwise.
			if ( !knownMoney.getCurrencyCode().equals(money.getCurrencyCode()) ) {
				// we add in a different currency
				StringBuilder sb = new StringBuilder();
				sb.append(key).append('[').append(money.getCurrencyCode()).append(']');
				String sbString = sb.toString();
				if ( details.containsKey(sbString) ) {
					Money anotherMoney = details.get(sbString);
					try {
                        // Conversion failures are printed and insertDetail returns normally.
                        anotherMoney.add(money);
                    } catch (IsManTypeConversionException e) {
                        System.out.println(e.getMessage());
                        e.printStackTrace();
                    }
				} else {
					// insert key[currency]|money
					details.put(sbString, money.replica());
				}
			} else {			
				try {
                    knownMoney.add(money);
                } catch (IsManTypeConversionException e) {
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                }
			}
		} else {
			// insert key|money
			details.put(key, money.replica());
		}		
	} 

	public void addDetail(String key, Money money) {
		insertDetail(key, money);
	}

	public void subtractDetail(String key, Money money) {
		if ( details == null || key == null || money == null)
			return;
		// An entry made under "key[CUR]" must be subtracted with that suffixed key.
		if ( details.containsKey(key) ) {
			Money knownMoney = details.get(key);
			try {
                knownMoney.subtract(money);
            } catch (IsManTypeConversionException e) {
                System.out.println(e.getMessage());
                e.printStackTrace();
            }
			// Removed only at exactly zero, e.g. 100.00 minus 100.00; any other balance, negative
			// included, stays.
			if ( knownMoney.getAmount() == 0.00d )
					details.remove(key);
		}
	} 

	public boolean has(String key) {
		boolean has = false;
		if ( details == null || key == null )
			has = false;
		else {
			if ( details.containsKey(key) )
				has = true;
		}
		return has;
	}

	public boolean equals(Object obj) {
		if ( this == obj )
			return true;
		if ( obj == null || getClass() != obj.getClass() )
			return false;
		YearToDateSummary ytds = (YearToDateSummary) obj;
		// Once persistent, only an equal key counts; the fiscal year decides only for unsaved
		// summaries.
		if ( isPersistent() && getKey().equals(ytds.getKey()) )
			return true;
		if ( isPersistent() )
			return false;
		if ( getFiscalYear() != ytds.getFiscalYear() )
			return false;
		
		return true;
	}

	public int hashCode() {
		if ( isPersistent() && getKey() != null )
			return getKey().hashCode();
		// Unsaved example: fiscal year 2023 hashes to 155771.
		return (77 * getFiscalYear());
	}

	/**
	 * Compare if this is the same object as the given one, based on the fiscal year
	 */
	public boolean sameAs(Databean obj) {
		boolean ret = false;
		try {
			// A null or a non-summary argument raises an exception that is caught here, giving
			// false.
			YearToDateSummary ytds = (YearToDateSummary) obj;
			if ( fiscalYear == ytds.getFiscalYear() )
				ret = true;
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * compare method to use for sorting on fiscal year  
	 */
	public int compareTo(Object obj) {
		// Example: 2022 against 2024 gives -2, so earlier years sort first.
		return this.fiscalYear - ((YearToDateSummary) obj).getFiscalYear();
	}
	
	public Object[] getLazyAssociation(String associationName) throws NoSuchMethodException {
		Object[] ret;
		// Matched ignoring case and answered with a one-element array holding the map, which may
		// be null.
		if ("details".equalsIgnoreCase(associationName)) {
	        ret = new Object[]{details};
	    } else {
	    	ret = super.getLazyAssociation(associationName);
	    }
	    return ret;
	}
	
}
