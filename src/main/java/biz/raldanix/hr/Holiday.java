package biz.raldanix.hr;

import biz.raldanix.base.AuditableBean;
import biz.raldanix.base.EntityType;
import biz.raldanix.util.Assure;
import biz.raldanix.util.ConvertUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

/**
 * A dated holiday. A holiday is observed unless set otherwise.
 */
public class Holiday extends AuditableBean {
    private static final long serialVersionUID = 6405518137883701363L;
    public static int ENTITY_ID = 555555;
    private Date date;
    private String description;
    private boolean observed = true;

    public Holiday() {
        keyType = new EntityType(ENTITY_ID);
    }

    public Holiday(Date date, String description, boolean observed) {
        this.date = date;
        this.description = description;
        this.observed = observed;
    }

    public Holiday(Long id, boolean active, boolean deleted, Date date, String description, boolean observed) {
        super(id, active, deleted);
        this.date = date;
        this.description = description;
        this.observed = observed;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getYear() {
        return ConvertUtils.getYear(date);
    }

    public String getDateAsString() {
        return ConvertUtils.toEscape(date);
    }

    /**
     * Gives the day and the full French month name, e.g. "14 juillet".
     */
    public String getDayMonth() {
        return ConvertUtils.dateToString(date, "d MMMM", Locale.FRENCH);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isObserved() {
        return observed;
    }

    public void setObserved(boolean observed) {
        this.observed = observed;
    }

    public boolean isSunday() {
        return ConvertUtils.isSunday(date);
    }

    /**
     * <p/>
     * Gets the number of holidays that occurred within specified
     * date range and will be paid to an employee. When counting paid holidays,
     * this method will discard all holidays that fall on Sunday and those
     * that are marked as not observed.
     * </p>
     *
     * @param dates    The date range
     * @param holidays The holiday instances that occurred within the
     *                 date range provided
     * @return The number of paid holidays
     */
    public static int getNumberOfPaidHolidays(Date[] dates, Map<Date, Holiday> holidays) {
        // dates needs at least two entries: dates[0] is the start and dates[1] the end, both
        // inclusive.
        Assure.notNull(dates, "The dates provided can not be null");
        Assure.positive(ConvertUtils.isDateRangeValid(dates[0], dates[1]), "The date range provided is not valid");
        Calendar calendar = Calendar.getInstance();
        // Stepping by whole days keeps the start's time of day. Map keys must carry that same time
        // of day, because lookup is by exact Date.
        calendar.setTime((Date) dates[0].clone());
        int hols = 0;
        // Example: a three-day range whose holidays are one observed weekday and one Sunday gives
        // 1.
        while (!calendar.getTime().after(dates[1])) {  // we haven't surpassed the end date
            Date date = calendar.getTime();
            if (holidays.containsKey(date)) {
                Holiday h = holidays.get(date);
                if (h.isObserved() && !h.isSunday()) {
                    hols++;
                }
            }
            // Adding to DAY_OF_YEAR rolls over into the next year when the range crosses a year
            // end.
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return hols;
    }

    /**
     * <p/>
     * Gets a list of holiday dates that occurred within specified
     * date range and will be paid to an employee. When retrieving list of paid
     * holidays, this method will discard all holidays that fall on Sunday and
     * those that are marked as not observed.
     * </p>
     *
     * @param dates    The date range
     * @param holidays The holiday instances that occurred within the
     *                 date range provided
     * @return The dates of the paid holidays
     */
    public static List<Date> getHolidays(Date[] dates, ConcurrentMap<Date, Holiday> holidays) {
        // Walks the range the same way as getNumberOfPaidHolidays, but without its argument
        // checks.
        List<Date> paidHolidays = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime((Date) dates[0].clone());
        while (!calendar.getTime().after(dates[1])) {  // we haven't surpassed the end date
            Date date = calendar.getTime();
            if (holidays.containsKey(date)) {
                Holiday h = holidays.get(date);
                if (h.isObserved() && !h.isSunday()) {
                    // Each returned date is a separate Date instance.
                    paidHolidays.add((Date) date.clone());
                }
            }
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return paidHolidays;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(512);
        sb.append(getClass().getName());
        sb.append('@');
        sb.append(Integer.toHexString(hashCode()));
        sb.append("[ date=").append(date);
        sb.append(", description='").append(description).append('\'');
        sb.append(", observed=").append(observed);
        sb.append(" ]");
        return sb.toString();
    }

    /**
     * The escaped date and the description, separated by one space.
     */
    public String getText() {
        return getDateAsString() + " " + description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Holiday)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        Holiday holiday = (Holiday) o;

        if (isObserved() != holiday.isObserved()) {
            return false;
        }
        if (!getDate().equals(holiday.getDate())) {
            return false;
        }
        if (!getDescription().equals(holiday.getDescription())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + getDate().hashCode();
        result = 31 * result + getDescription().hashCode();
        result = 31 * result + (isObserved() ? 1 : 0);

        return result;
    }

    /**
     * The argument's date is compared to this one, so sorting puts the latest holiday first; e.g.
     * 2 May sorts before 1 May.
     */
    @Override
    public int compareTo(Object object) {
        return ((Holiday) object).getDate().compareTo(date);
    }

    public static Holiday getInstance(Date date, String description, boolean observed) {
        return new Holiday(date, description, observed);
    }

}
