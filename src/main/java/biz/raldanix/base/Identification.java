/*
 * Holds an identity document's number, type and country, plus a current flag, as a databean tagged
 * with entity type 2005. toStringComplete builds the full text that sameAs compares
 * case-insensitively. equals and hashCode use the same three fields case-sensitively and ignore
 * the current flag. compareTo orders by number alone.
 */
package biz.raldanix.base;

public class Identification extends DatabeanImpl implements Comparable {
	private static final long serialVersionUID = 7911761272000746011L;
    public static int ENTITY_ID = 2005;
	
	private String number;
	private String type;
	/**
	 * New instances default to this country, so toStringComplete appends it unless
	 * setCountry(null) was called.
	 */
	private String country = "Haïti";
	private boolean currentFlag;

	public Identification()
    {
		super();
		keyType = new EntityType(ENTITY_ID);
    }

	public Identification(String number)
    {
		this();
		this.number = number;
    }

	public Identification(String number, String type, boolean currentFlag)
    {
		this();
		this.number = number;
		this.type = type;
		this.currentFlag = currentFlag;
    }

	public String getNumber() {
		return number;
	}
	
	
	public void setNumber(String number) {
		this.number = number;
	}
	
	public String getType() {
		return type;
	}
	
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getCountry() {
		return country;
	}
	
	
	public void setCountry(String country) {
		this.country = country;
	}
	
	public boolean isCurrent() {
		return currentFlag;
	}
	
	
	public void setCurrent(boolean currentFlag) {
		this.currentFlag = currentFlag;
	}

	
	public String toStringComplete()
	{
		// Example: type "Passport", number "A12" and the default country give "Passport: A12;
		// Haïti". A null type drops the prefix, and a null number is appended as "null".
		StringBuffer dp = new StringBuffer(128);
		if (type != null) {
			dp.append(type);
			dp.append(": ");
		}
		dp.append(number);
		if (country != null) { 
			dp.append("; ");
			dp.append(country);
		}

		return dp.toString();

	}
	
	
	public String toString()
	{
		return number;

	}

	/**
	 *  Evaluate the "same as others".
	 */
	public boolean sameAs(Databean dataBean)
	{

		boolean flag = false;
		try {
			// A null or non-Identification argument throws inside the try and yields false;
			// otherwise only differences in letter case are tolerated, so "a12" and "A12" match.
			flag = ((Identification) dataBean).toStringComplete().equalsIgnoreCase(toStringComplete());
		} catch (Exception e) { flag = false; }

		return flag;
	}

	public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Identification that = (Identification) o;

        if (getCountry() != null ? !getCountry().equals(that.getCountry()) : that.getCountry() != null) return false;
        if (getNumber() != null ? !getNumber().equals(that.getNumber()) : that.getNumber() != null) return false;
        if (getType() != null ? !getType().equals(that.getType()) : that.getType() != null) return false;

        return true;
    }

    public int hashCode() {
        // Folds number, type and country with multiplier 29, counting null fields as 0, so it
        // agrees with the fields equals checks.
        int result = getNumber() != null ? getNumber().hashCode() : 0;
        result = 29 * result + (getType() != null ? getType().hashCode() : 0);
        result = 29 * result + (getCountry() != null ? getCountry().hashCode() : 0);
        return result;
    }

    public int compareTo(Object object) {
    	Identification myClass = (Identification) object;
    	return this.getNumber().compareTo(myClass.getNumber());
    }
	
	
}
