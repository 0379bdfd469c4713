/*
 * Holds a labelled date range with a frequency, an optional enclosing annual period, sub-periods
 * and closed, activated and partially deactivated status with who and when. For a non-annual
 * period, the status getters combine its own flag with the enclosing period's status, while the
 * *Flag accessors read the stored field alone. Static helpers split an annual period into
 * semi-annual, quarterly or monthly date pairs by moving one shared Calendar forward step by step,
 * and map month numbers to positions in a year that starts in October. Equality and hashing use
 * the key once either side is persistent, and otherwise use the field values with the derived
 * status.
 */
package biz.raldanix.account;

import biz.raldanix.base.AuditableBean;
import biz.raldanix.base.Databean;
import biz.raldanix.base.EntityType;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Frequency;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A TimePeriod is used to bound an Entry or a Transaction to a period in time.
 * A TimePeriod have a frequency including Day, Week, Month, Quarter and Year.
 * 
 * A TimePeriod is associated to a fiscal year and can be segmented.
 */
public class TimePeriod extends AuditableBean implements Comparable {

	/**
	 * Every constructor ends up calling the no-argument one, so each instance gets an EntityType
	 * built from this value.
	 */
	public static int ENTITY_ID  = 4059;
	
	private static final long serialVersionUID = -4712548557170845036L;

	/**
	 * Lazy attribute
	 */
	public static final String LAZY_SUB_PERIODS = "subPeriods";
	
	/**
	 * Lazy attribute
	 */
	public static final String LAZY_FISCAL_PERIOD = "fiscalPeriod";
	
	/**
	 * Mandatory - Non void label
	 */
    private String label;
    
    /**
     * Mandatory
     */
    private Date beginDate;
    
    /**
     * Mandatory
     */
    private Date endDate;
    
    /**
     * Denormalization - Mandatory
     */
    private int fiscalYear;
    
    /**
     * Lazy attribute
     */
    private TimePeriod fiscalPeriod;
    
    /**
     * Stored flag only; isClosed also looks at the enclosing period.
     */
    private boolean closed;

    private Date closedDate;
    
    private String closedBy;
    
    /**
     * Stored flag only; isActivated also requires the enclosing period to be active.
     */
    private boolean activated;
    
    private Date activatedDate;
    
    private String activatedBy;
    
    /**
     * Used on Fiscal Period, which by default are activated.
     */
    private boolean partiallyDeactivated;
    /**
     * Mandatory
     */
    private Frequency frequency;
    
    /**
     * Lazy attribute
     */
    private Collection subPeriods;
        
    public TimePeriod() {
    	keyType = new EntityType(ENTITY_ID);
    }
    
    public TimePeriod(String label, Date beginDate, Date endDate) {
    	this();
        this.label = label;
        this.beginDate = beginDate;
        this.endDate = endDate;
    }
    
    /**
     * The key is set after the delegated constructors run, so it is not reset by them.
     */
    public TimePeriod(Long key, String label, Date beginDate, Date endDate) {
        this(label, beginDate, endDate);
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
    /**
     * @return the fiscalPeriod
     */
    public TimePeriod getFiscalPeriod() {
        return fiscalPeriod;
    }
    /**
     * @param fiscalPeriod the fiscalPeriod to set
     */
    public void setFiscalPeriod(TimePeriod fiscalPeriod) {
        this.fiscalPeriod = fiscalPeriod;
    }
    /**
     * @return the subPeriods
     */
    public Collection getSubPeriods() {
        return subPeriods;
    }
    /**
     * @param subPeriods the subPeriods to set
     */
    public void setSubPeriods(Collection subPeriods) {
        this.subPeriods = subPeriods;
    }

    /**
     * @return the fiscalYear
     */
    public int getFiscalYear() {
        return fiscalYear;
    }

    /**
     * @param fiscalYear the fiscalYear to set
     */
    public void setFiscalYear(int fiscalYear) {
        this.fiscalYear = fiscalYear;
    }
    
    /**
     * A non-annual period is active only when its own flag and its enclosing period are both
     * active. Without an enclosing period it is never active, whatever its flag says. An annual
     * period uses its own flag alone. With a null frequency and no enclosing period the result is
     * false.
     */
    public boolean isActivated() {
        boolean result = false;
        if (!isFiscal() && fiscalPeriod != null)  {
            result = activated && fiscalPeriod.isActivated();
        } else if (isFiscal()){
            result = activated;
        }
        return result;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }
    
    /**
     * Reads the stored value without consulting the enclosing period, unlike isActivated.
     */
    public boolean isActivatedFlag() {
	    return activated;
    }
    
    public void setActivatedFlag(boolean activated) {
	this.activated = activated;
    }
    
    public Date getActivatedDate() {
        return activatedDate;
    }

    public void setActivatedDate(Date activatedDate) {
        this.activatedDate = activatedDate;
    }

    public String getActivatedBy() {
        return activatedBy;
    }

    public void setActivatedBy(String activatedBy) {
        this.activatedBy = activatedBy;
    }

    public boolean isPartiallyDeactivatedFlag() {
	    return partiallyDeactivated;
    }
    
    public void setPartiallyDeactivatedFlag(boolean partiallyDeactivated) {
	this.partiallyDeactivated = partiallyDeactivated;
    }
    
    /**
     * Uses OR, so a partially deactivated annual period makes every non-annual period linked to it
     * report true, even when their own flags are false.
     */
    public boolean isPartiallyDeactivated() {
        boolean result = false;
        if (!isFiscal() && fiscalPeriod != null) {
            result = partiallyDeactivated || fiscalPeriod.isPartiallyDeactivated();
        } else if (isFiscal()) {
            result = partiallyDeactivated;
        }
        return result;
    }

    public void setPartiallyDeactivated(boolean partiallyDeactivated) {
        this.partiallyDeactivated = partiallyDeactivated;
    }
    
    /**
     * Closing the enclosing annual period makes its linked periods report closed without their own
     * flags being changed. A non-annual period with no enclosing period reports false, even when
     * its flag is set.
     */
    public boolean isClosed() {
        boolean result = false;
        if (!isFiscal() && fiscalPeriod != null) {
            result = closed || fiscalPeriod.isClosed();
        } else if (isFiscal()) {
            result = closed;
        }
        return result;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }
    
    public boolean isClosedFlag() {
	return closed;
    }
    
    public void setClosedFlag(boolean closed) {
	this.closed = closed;
    }
    
    public Date getClosedDate() {
        return closedDate;
    }

    public void setClosedDate(Date closedDate) {
        this.closedDate = closedDate;
    }

    public String getClosedBy() {
        return closedBy;
    }

    public void setClosedBy(String closedBy) {
        this.closedBy = closedBy;
    }

    public Frequency getFrequency() {
        return frequency;
    }

    public void setFrequency(Frequency frequency) {
        this.frequency = frequency;
    }
        
    /**
     * Each frequency test is false when no frequency is set.
     */
    public boolean isFlat() {
         return frequency != null && frequency.isFlat();
    }
    
    public boolean isHourly() {
        return frequency != null && frequency.isHourly();
    }

    public boolean isDaily() {
        return frequency != null && frequency.isDaily();
    }

    public boolean isWeekly() {
        return frequency != null && frequency.isWeekly();
    }
        
    public boolean isBimonthly() {
        return frequency != null && frequency.isBimonthly();
    }
    
    public boolean isMonthly() {
        return frequency != null && frequency.isMonthly();
    }

    public boolean isQuarterly() {
        return frequency != null && frequency.isQuarterly();
    }
    
    public boolean isSemiAnnually() {
        return frequency != null && frequency.isSemiAnnually();
    }
    
    public boolean isAnnually() {
        return frequency != null && frequency.isAnnually();
    }
    
    /**
     * Any period with an annual frequency counts as fiscal, and that choice selects the branch
     * taken by the three status getters.
     */
    public boolean isFiscal() {
        return isAnnually();
    }
    
    /**
     * A date is inside when compareDates(beginDate, date) is at most zero and
     * compareDates(endDate, date) is at least zero. Both bounds count as inside when they compare
     * as zero. A null date or an unset bound yields false.
     */
    public boolean hasDate(Date date) {
        boolean result = false;
        if (date != null && beginDate != null && endDate != null) {
            result = ConvertUtils.compareDates(beginDate, date) <= 0
                    && ConvertUtils.compareDates(endDate, date) >= 0;
        }
        return result;
    }

    public String getDates() {
	return ConvertUtils.datesToString(beginDate, endDate);
    }
    
    public Date[] getDateArray() {
        return new Date[]{beginDate, endDate};
    }

    public int getNumberOfDays() {
        return ConvertUtils.countDays(beginDate, endDate);
    }
    
    /**
     * Both limits are inclusive. A period with no frequency never validates.
     */
    public boolean isRangeValidated() {
        boolean result = false;
        if (frequency != null) {
            int numberOfDays = getNumberOfDays();
            if (numberOfDays >= frequency.minNumberOfDays() && numberOfDays <= frequency.maxNumberOfDays()) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * The end date counts as month end when its day of month is 24 or later, so a period ending on
     * the 28th passes and one ending on the 15th does not. Calendar.setTime throws a
     * NullPointerException when endDate is null.
     */
    public boolean isEndOfMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        return calendar.get(Calendar.DATE) > 23;
    }
    
    /**
     * Names are matched without regard to case, with the same text as LAZY_SUB_PERIODS and
     * LAZY_FISCAL_PERIOD. The value is wrapped in a one-element array, and any other name is
     * passed to the superclass.
     */
    public Object[] getLazyAssociation(String name) throws NoSuchMethodException {
        Object [] result;
        if ("subPeriods".equalsIgnoreCase(name))  {
            result = new Object [] { subPeriods };
        } else if ("fiscalPeriod".equalsIgnoreCase(name)) {
            result = new Object [] { fiscalPeriod };
        } else {
            result = super.getLazyAssociation(name);
        }
        return result;
    }
    
    /**
     * Compares the display text, so two periods with the same label and dates match even when
     * their status flags differ. A failure such as a null argument is printed and gives false.
     */
    public boolean sameAs(Databean databean) {
        boolean result = false;
        try {
            if (databean.toString().equals(this.toString())) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getToString() {
        return toString();
    }
    
    public String toString() {
        return getText();
    }
    
    public String getText() {
        return display(label, beginDate, endDate);
    }
    
    /**
     * Dates are appended only when both are present. The hyphen replacements run on the bracketed
     * part only, never on the label. A hyphen followed by a zero becomes a single dot, dropping
     * that zero, and any other hyphen becomes a dot.
     */
    public static String display(String label, Date beginDate, Date endDate) {
        String text = label;
        if (beginDate != null && endDate != null) {
            text = text.concat(" [".concat(ConvertUtils.toEscape(beginDate)).concat(" : ").concat(ConvertUtils.toEscape(endDate)).concat("]").replaceAll("-0", ".").replaceAll("[-]", "."));
        }
        return text;
    }

    /**
     * Returns begin and end pairs in chronological order. The annual splits rely on the shared
     * calendar being moved by rollMonths, so the calls must stay in sequence.
     */
    public static Collection<Date[]> splitDates(TimePeriod period, Frequency frequency) {
        Collection collection = new ArrayList();
        // When the frequencies are equal, as judged by Frequency.equals, there is nothing to split
        // and the whole range is returned as one pair.
        if (period.getFrequency().equals(frequency)) {
            collection.add(new Date[]{period.getBeginDate(),period.getEndDate()});
        } else if (period.getFrequency().isAnnually() && frequency.isSemiAnnually()) {
            Calendar currentCalendar = Calendar.getInstance();
            currentCalendar.setTime(period.getBeginDate());
            // Six months after the start is the first day of the second half. Going back one day
            // from there gives the last day of the first half, so the halves meet with no gap.
            currentCalendar.add(Calendar.MONTH, 6);
            Date[] dates1 = new Date[]{currentCalendar.getTime(), period.getEndDate()};
            currentCalendar.add(Calendar.DATE, -1);
            Date[] dates2 = new Date[]{period.getBeginDate(), currentCalendar.getTime()};
            collection.add(dates2);
            collection.add(dates1);
        } else if (period.getFrequency().isAnnually() &&frequency.isQuarterly()) {
            Calendar currentCalendar = Calendar.getInstance();
            currentCalendar.setTime(period.getBeginDate());
            Date[][] dates = new Date[4][2];
            // Starting one day early lets each rollMonths call step forward one day to reach the
            // first start date. For a period beginning on the 1st of a month, the first quarter
            // then runs from that 1st to the last day of the third month.
            currentCalendar.add(Calendar.DATE, -1);
            for (int i = 0; i < 4; i++) {
                dates[i] = rollMonths(currentCalendar, 3);
            }
            // After the last roll the calendar sits on the computed end of the final slice. If
            // this does not match the period's end date, the annual period was not exactly twelve
            // months and an exception is thrown.
            validateEndDateCalculation(currentCalendar, period);
            for (Date[] dates1 : dates) {
                collection.add(dates1);
            }
        } else if (period.getFrequency().isAnnually() && frequency.isMonthly()) {
            Calendar currentCalendar = Calendar.getInstance();
            currentCalendar.setTime(period.getBeginDate());
            Date[][] dates = new Date[12][2];
            currentCalendar.add(Calendar.DATE, -1);
            for (int i = 0; i < 12; i++) {
                dates[i] = rollMonths(currentCalendar, 1);
            }
            validateEndDateCalculation(currentCalendar, period);
            for (Date[] dates1 : dates) {
                collection.add(dates1);
            }
        } else if (period.getFrequency().isAnnually() && frequency.isBimonthly()) {
            // Bimonthly, every-two-weeks, weekly and daily splits of an annual period are rejected
            // here.
            throw new UnsupportedOperationException();
        } else if (period.getFrequency().isAnnually() && frequency.isEveryTwoWeeks()) {
            throw new UnsupportedOperationException();
        } else if (period.getFrequency().isAnnually() && frequency.isWeekly()) {
            throw new UnsupportedOperationException();
        } else if (period.getFrequency().isAnnually() && frequency.isDaily()) {
            throw new UnsupportedOperationException();
        } else {
            // Reached for any source that is not annual and differs from the target frequency.
            throw new UnsupportedOperationException("[inSys]Split from " + period.getFrequency().toString() + " to " + frequency.toString() + " is not supported");
        }
        return collection;
    }
    
    /**
     * Moves the caller's calendar and leaves it on the end date just returned, so the next call
     * starts the following day and consecutive ranges are adjacent.
     */
    private static Date [] rollMonths(Calendar calendar, int months) {
        Date[] date = new Date[2];
        calendar.add(Calendar.DATE, 1);
        date[0] = calendar.getTime();
        calendar.add(Calendar.MONTH, months);
        calendar.add(Calendar.DATE, -1);
        date[1] = calendar.getTime();
        return date;
    }
    
    private static void validateEndDateCalculation(Calendar currentCalendar, final TimePeriod period) {
        // The clone keeps the same calendar type and time zone. Only year, month and day of year
        // are compared, so any time-of-day difference is ignored.
        Calendar calendar = (Calendar) currentCalendar.clone();
        calendar.setTime(period.getEndDate());
        if (!(calendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR) && calendar.get(Calendar.MONTH) == currentCalendar.get(Calendar.MONTH)
                && calendar.get(Calendar.DAY_OF_YEAR) == currentCalendar.get(Calendar.DAY_OF_YEAR))) {
            throw new IllegalArgumentException("The end date of the period given could not be calculated");
        }
    }
    
    /**
     * @param frequency   the frequency
     */
    public static int[] getMonths(Date date, Frequency frequency) {
        int[] result = new int[1];
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date.getTime());
        if (frequency.isQuarterly()) {
            result = new int[3];
        } else if (frequency.isSemiAnnually()) {
            result = new int[6];
        } else if (frequency.isAnnually()) {
            result = new int[12];
        }
        for (int i = 0; i < result.length; i++) {
            result[i] = calendar.get(Calendar.MONTH) + 1;
            calendar.add(Calendar.MONTH, 1);
        }
        return result;
    }
    
    /**
     * Each month number becomes its position in a year that starts in October: 10 maps to 0, 1 to
     * 3 and 9 to 11. Every value from 1 to 12 is in the table, so every slot is filled. A November
     * quarterly date gives 1, 2 and 3.
     */
    public static int[] getMonthIndices(Date date, Frequency frequency) {
        int[] months = getMonths(date, frequency);
        int[] months2 = new int[]{10, 11, 12, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        int[] indices = new int[months.length];
        for (int i = 0; i < months.length; i++) {
            for (int j = 0; j < months2.length; j++) {
                if (months[i] == months2[j]) {
                    indices[i] = j;
                    break;
                }
            } 
        }
        return indices;
    }

    /**
     * @return the months
     */
    public int[] getMonths() {
        // Needs both beginDate and frequency to be set.
        return getMonths(beginDate, frequency);
    }

    /**
     * @return the actualYear
     */
    public int getActualYear() {
    	// The calendar year of the begin date, which is computed here and may differ from the
    	// stored fiscalYear. It is 0 when no begin date is set.
    	if( beginDate != null ) {
	        Calendar calendar = GregorianCalendar.getInstance();
	        calendar.setTime(beginDate);
	        
	        return calendar.get(Calendar.YEAR);
    	} else {
    		return 0;
    	}
    }
    
    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object o) {
        // Orders by begin date alone, so two periods with the same start compare as equal even
        // when their ends differ, and a sorted set keeps only one of them.
        return beginDate.compareTo(((TimePeriod) o).getBeginDate());
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        final TimePeriod that = (TimePeriod) other;

        // A persistent period equals only a persistent one with the same key, whatever its other
        // fields hold.
        if( this.isPersistent() || that.isPersistent() ) {
        	return this.isPersistent() && that.isPersistent() && this.getKey().equals(that.getKey());
        }
        
        // Label and both dates must be non-null here. The status checks use the derived getters,
        // so the result also depends on the enclosing period, which is itself compared with
        // equals.
        if (!getLabel().equals(that.getLabel())) {
            return false;
        }
        if (!getBeginDate().equals(that.getBeginDate())) {
            return false;
        }
        if (!getEndDate().equals(that.getEndDate())) {
            return false;
        }
        if (isActivated() != that.isActivated()) {
            return false;
        }
        if (isClosed() != that.isClosed() || isPartiallyDeactivated() != that.isPartiallyDeactivated()) {
            return false;
        }
        if (getClosedBy() != null ? !getClosedBy().equals(that.getClosedBy()) : that.getClosedBy() != null) {
            return false;
        }
        if (getActivatedBy() != null ? !getActivatedBy().equals(that.getActivatedBy()) : that.getActivatedBy() != null) {
            return false;
        }
        if (getFiscalYear() != that.getFiscalYear()) {
            return false;
        }
        if (getActivatedDate() != null ? !getActivatedDate().equals(that.getActivatedDate()) : that.getActivatedDate() != null) {
            return false;
        }
        if (getClosedDate() != null ? !getClosedDate().equals(that.getClosedDate()) : that.getClosedDate() != null) {
            return false;
        }
        if (getFiscalPeriod() != null ? !getFiscalPeriod().equals(that.getFiscalPeriod()) : that.getFiscalPeriod() != null) {
            return false;
        }
        if (getFrequency() != null ? !getFrequency().equals(that.getFrequency()) : that.getFrequency() != null) {
            return false;
        }

        return true;
    }

    /**
     * Follows equals: the key when persistent, otherwise the same fields combined with a factor of
     * 29, using the derived status values. Changing any of these fields, or the enclosing period's
     * status, changes the hash while the period sits in a hash-based collection.
     */
    public int hashCode() {
        int result;
        if (isPersistent()) {
            return getKey().hashCode();
        }
        result = (getLabel() != null ? getLabel().hashCode() : 0);
        result = 29 * result + (getBeginDate() != null ? getBeginDate().hashCode() : 0);
        result = 29 * result + (getEndDate() != null ? getEndDate().hashCode() : 0);
        result = 29 * result + getFiscalYear();
        result = 29 * result + (getFiscalPeriod() != null ? getFiscalPeriod().hashCode() : 0);
        result = 29 * result + (isClosed() ? 1 : 0);
        result = 29 * result + (getClosedDate() != null ? getClosedDate().hashCode() : 0);
        result = 29 * result + (getClosedBy() != null ? getClosedBy().hashCode() : 0);
        result = 29 * result + (isActivated() ? 1 : 0);
        result = 29 * result + (getActivatedDate() != null ? getActivatedDate().hashCode() : 0);
        result = 29 * result + (getActivatedBy() != null ? getActivatedBy().hashCode() : 0);
        result = 29 * result + (isPartiallyDeactivated() ? 1 : 0);
        result = 29 * result + (getFrequency() != null ? getFrequency().hashCode() : 0);
        return result;
    }
    

}
