package biz.raldanix.account;

import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.base.Department;
import biz.raldanix.base.Employee;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.taxes.CalculatorUtils;
import biz.raldanix.util.Frequency;
import biz.raldanix.util.Money;

import java.util.Locale;

/**
 * Salary value object.
 * 
 * @TODO Should hold a particular currency object. 
 */
public class Wage extends DatabeanImpl {

	private static final long serialVersionUID = -4860663296930813367L;
	
	public static final float HOURS_PER_DAY  = 8F;
	public static final float DAYS_PER_WEEK  = 5F;
	public static final float DAYS_PER_MONTH = 30F;
	public static final float WEEKS_PER_MONTH = 4F;
	public static final float MONTHS_PER_YEAR = 12F;
	
	
	/**
	 * [HOURS_PER_DAY, DAYS_PER_WEEK, DAYS_PER_MONTH, WEEKS_PER_MONTH, MONTHS_PER_YEAR]
	 */
	public static final float [] DEFAULT_PARAMS = new float[] {
		HOURS_PER_DAY,
		DAYS_PER_WEEK,
		DAYS_PER_MONTH,
		WEEKS_PER_MONTH,
		MONTHS_PER_YEAR
	};
	
    /**
     * Amount of the wage.
     */
    private Money value;
	
    /**
     * Frequency of a wage : 
     * if the Wage is FLAT, no calculation can be done out of a employee and
     * a period of time.
     */
    private Frequency frequency = new Frequency("flat");
    
    /**
     * Default constructor
     */
    public Wage() {
    }

    /**
     * Constructor from the frequency
     */
    public Wage(String frequency) {
        this.frequency = new Frequency(frequency);
    }
    
    /**
     * Constructor from the frequency
     */
    public Wage(Frequency frequency) {
        this.frequency = frequency;
    }
    
    /**
     * Constructor from both fields
     */
    public Wage(Money _value, String _frequency) {
        value = _value;
        frequency = new Frequency(_frequency);
    }

    /**
     * Constructor from both fields
     */
    public Wage(Money _value, Frequency _frequency) {
        value = _value;
        frequency = _frequency;
    }

    /**
     * Get the wage amount
     * @return
     * 		the wage amount
     */
    public Money getValue() {
        return value;
    }

    /**
     * Set the wage amount
     * @param money
     * 		the wage amount
     */
    public void setValue(Money money) {
        this.value = money;
    }

    /**
     * Get frequency of a wage : if the Wage is FLAT, no calculation can be
     * done out of a employee and a period of time.
     * 
     * @return
     * 		frequency of a wage
     */
    public Frequency getFrequency() {
        return frequency;
    }
    
    /**
     * Set frequency of a wage : if the Wage is FLAT, no calculation can be
     * done out of a employee and a period of time.
     * 
     * @param	frequency		frequency
     */
    public void setFrequency(Frequency frequency) {
        this.frequency = frequency;
    }

    /**
     * Calculate the hourly wage from this Wage.
     * @param params 			Override default params [HOURS_PER_DAY, DAYS_PER_WEEK, DAYS_PER_MONTH, WEEKS_PER_MONTH, MONTHS_PER_YEAR]
     * @return
     *          An hourly wage (Money)
     */
    public Money getHourly(float[] params) {
        Money money = new Money(value);
        // Any array not holding exactly five values is replaced by the defaults, in the order
        // hours/day, days/week, days/month, weeks/month, months/year.
        if (params == null || params.length != 5) {
            params = DEFAULT_PARAMS;
        }
        // Divisors with the defaults: flat 8x5x4 = 160, weekly 8x5 = 40, bimonthly 8x5x2 = 80,
        // monthly 8x30 = 240, semi-annual 8x30x12/2 = 1440, annual 8x30x12 = 2880. Any other
        // frequency, such as daily or hourly, is returned undivided.
        if (frequency.isFlat()) {
            money.divideBy(params[0] * params[1] * params[3]);
        } else if (frequency.isWeekly()) {
            money.divideBy(params[0] * params[1]);
        } else if (frequency.isBimonthly()) {
            money.divideBy(params[0] * params[1] * 2f);
        } else if (frequency.isMonthly()) {
            money.divideBy(params[0] * params[2]);
        } else if (frequency.isSemiAnnually()) {
            money.divideBy(params[0] * params[2] * params[4] / 2f);
        } else if (frequency.isAnnually()) {
            money.divideBy(params[0] * params[2] * params[4]);
        }
        return money;
    }
    
    /**
     * Calculate the hourly wage from this Wage.
     * 
     * @param hourPerWeek		Hour per week
     * @return
     *          An hourly wage (Money)
     * @see CalculatorUtils#convertToHourly(Wage, double)
     */
    public Money getHourly(double hourPerWeek) {
    	return CalculatorUtils.convertToHourly(this, hourPerWeek);
    }
    
    /**
     * Hourly utility method to calculate the wage using the hour per week of his {@code Department}.
     * 
     * @param 	employee
     * 		Employee that hold this wage
     * @return
     *      An hourly wage (Money)
     * @see CalculatorUtils#convertToHourly(Wage, double)
     * @see Department#getHoursPerWeek()
     * @see Employee
     */
    public Money getHourly(Employee employee) {
    	return CalculatorUtils.convertToHourly(this, employee.getDepartment().getHoursPerWeek());
    }
    
    /**
     * Hourly utility method to calculate the wage using the hour per week of his {@code Department}.
     * 
     * @param 	department
     * 		Department of an employee
     * @return
     *      An hourly wage (Money)
     * @see CalculatorUtils#convertToHourly(Wage, double)
     * @see Department#getHoursPerWeek()
     */
    public Money getHourly(Department department) {
    	return CalculatorUtils.convertToHourly(this, department.getHoursPerWeek());
    }

    /**
     * Calculate the daily wage from this Wage. The wage is annualized and
     * calculated using 364  (52 weeks x 7 days) days by year.
     */
    public Money getDaily() {
    	// Just in case we have a Money with a wage frequency .
    	Money money = CalculatorUtils.convert(this, Frequency.getInstance("annually"));
    	// Once annualized, 36 400 gives 100 a day.
    	money.divideBy(364.0);
        return money;
    }

    /**
     * Return the Money from this wage using a monthly frequency.
     * If the current wage is already monthly, a copy of its value is
     * returned, otherwise the wage is annualized and divided by 12.
     * 
     * @return
     * 		A monthly wage
     */
    public Money getMonthly() {
    	
    	// A monthly wage skips conversion. Any other frequency goes through an annual figure
    	// divided by 12.
    	if( this.frequency.isMonthly() ) {
    		return this.value.replica();
    	} else {
    		// Just in case we have a Money with a wage frequency .
    		Money money = CalculatorUtils.convert(this, Frequency.getInstance("annually"));
    		money.divideBy(MONTHS_PER_YEAR);
            return money;
    	}
    	
    }

    /**
     * Only frequency and value are compared; the key plays no part.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        final Wage that = (Wage) other;

        if (getFrequency() != null ? !getFrequency().equals(that.getFrequency()) : that.getFrequency() != null) {
            return false;
        }
        if (getValue() != null ? !getValue().equals(that.getValue()) : that.getValue() != null) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        int result;
        result = (getValue() != null ? getValue().hashCode() : 0);
        result = 29 * result + (getFrequency() != null ? getFrequency().hashCode() : 0);
        return result;
    }

    /**
     * Return a exact replica object of this object.
     * 
     * @return
     * 		A copy of this object
     */
    public Wage replica() {
        // A null value becomes Money.getInstance(), and the frequency is rebuilt from its value.
        return new Wage(
        		value==null? Money.getInstance() : value.replica(), 
        		frequency==null? null : frequency.getValue());
    }

    /**
     * Action form representation of this Wage.
     */
    public String toString() {
    	// Both value and frequency must be non-null.
    	return value.toString().concat(" ").concat(frequency.toString());
    }
    
    public String toString(Locale locale) {
        return value.toString().concat(" ").concat(frequency.toString(locale));
    }
    
    public String toStringFrench() {
        return value.toString().concat(" ").concat(frequency.toStringFR());
    }
    
    /**
     * Wage factory. Can instantiate a Wage from a String. Example of input :
     * <pre>
     * 	50,25 weekly
     * 
     *  35 semi-annualy
     *  
     *  100 flat
     * 
     *  5 000 annually
     * </pre>
     * 
     * @throws IsManTypeConversionException
     * 		Thrown when input cannot be converted to a Wage
     */
    public static Wage getInstance(String wage) 
    throws IsManTypeConversionException {
    	
    	// Splits at the last space, so the amount may contain spaces: "5 000 annually" gives "5
    	// 000" and "annually". Input without a space throws StringIndexOutOfBoundsException.
    	Money val = Money.toMoney(wage.substring(0, wage.lastIndexOf(' ')));
    	return new Wage(
    			val,
    			wage.substring(wage.lastIndexOf(' ')+1));
    }
}
