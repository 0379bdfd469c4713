/*
 * Holds one day's time-sheet line: a date, clock-in and clock-out text in 24-hour form, and
 * regular, bonus and overtime hours, with the overtime split kept in an OverTimeUnit. getHours and
 * getHourDetails total the hours, and can also add this entry's hours to a shared map of subtotals
 * keyed by hour category, so one map can be passed across many entries. sameAs treats two entries
 * as the same when they fall on one date and their clock ranges overlap. equals and hashCode
 * compare field values, and compareTo orders by date alone.
 */
package biz.raldanix.payroll;

import biz.raldanix.base.Databean;
import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.base.EntityType;
import biz.raldanix.util.ConvertUtils;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * An entry in a time sheet document
 *
 */

public class TimeSheetEntry extends DatabeanImpl {
    private static final long serialVersionUID = 3871575053549141461L;
    public static int ENTITY_ID = 4064;
    /**
     * Accepts hour counts with a whole part from 0 to 19 and an optional one- or two-digit decimal
     * part, or a bare decimal part: "9.75", "19" and ".5" match, "20" and "8.125" do not.
     */
    public static String HOURS_REGEX="([01]?[0-9]([.][0-9]{1,2})?)|([.][0-9]{1,2})";
    /**
     * Map keys under which getHours and getHourDetails keep the running regular and bonus
     * subtotals.
     */
    public static String KEY_REGULAR_HOURS= "HT 1.0";
    public static String KEY_BONUS_HOURS= "Comp";

    private Date date;
    private String timeIn; // 24 hr time e.g. 23:00
    private String timeOut; // 24 hr time
    private float regularHours; // HT

    private float bonusHours = 0;
    /**
     * Starts as an empty unit rather than null, but copy can set it to null, which is why every
     * reader checks for null first.
     */
    private OverTimeUnit overTime = new OverTimeUnit();

    public TimeSheetEntry() {
        setKeyType(new EntityType(ENTITY_ID));
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(String timeOut) {
        this.timeOut = timeOut;
    }

    public String getTimeIn() {
        return timeIn;
    }

    public void setTimeIn(String timeIn) {
        this.timeIn = timeIn;
    }

    public OverTimeUnit getOverTime() {
        return overTime;
    }

    public void setOverTime(OverTimeUnit overTime) {
        this.overTime = overTime;
    }

    public float getRegularHours() {
        return regularHours;
    }

    public void setRegularHours(float regularHours) {
        this.regularHours = regularHours;
    }

    public float getBonusHours() {
        return bonusHours;
    }

    public void setBonusHours(float bonusHours) {
        this.bonusHours = bonusHours;
    }

    /**
     * Converts "HH:MM" 24-hour text to decimal hours, e.g. "13:45" gives 13 + 45/60 = 13.75. Null
     * or any text outside 00:00 to 23:59 yields 0 instead of an error.
     */
    public static float timeToHours(String time) {
        float hours = 0;
        if (time != null && time.matches("^(([0-1][0-9])|([2][0-3]))[:][0-5][0-9]$")) {
            String hoursText = time.substring(0, 2);
            String minutesText = time.substring(3);
            try {
                hours = Float.parseFloat(hoursText);
                hours += Float.parseFloat(minutesText) / 60;
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        return hours;
    }

    /**
     * Overwrites this entry's note, date, times and hours with those of the given entry. An absent
     * or empty overtime on the source leaves this entry with null overtime. Otherwise the three
     * overtime hour fields are copied into this entry's own OverTimeUnit, created if needed, so
     * the two entries never hold the same unit object.
     */
    public void copy(TimeSheetEntry newEntry) {
        this.setNote(newEntry.getNote());
        this.date = newEntry.getDate();
        this.timeIn = newEntry.getTimeIn();
        this.timeOut = newEntry.getTimeOut();
        this.regularHours = newEntry.getRegularHours();
        this.bonusHours = newEntry.getBonusHours();
        if (newEntry.getOverTime() == null || newEntry.getOverTime().isEmpty()) {
            this.overTime = null;
        } else {
            if (this.overTime == null) {
                this.overTime = new OverTimeUnit();
            }
            this.overTime.setHoursRegular(newEntry.getOverTime().getHoursRegular());
            this.overTime.setHoursDouble(newEntry.getOverTime().getHoursDouble());
            this.overTime.setHoursDoubleExtended(newEntry.getOverTime().getHoursDoubleExtended());
        }

    }


    /**
     * Empty means there is no date or no clock-in; a missing clock-out alone does not make the
     * entry empty.
     */
    public boolean isEmpty() {
        boolean result = false;
        if (this.date == null || ConvertUtils.isBlank(this.timeIn)) {
            result = true;
        }
        return result;
    }

    /**
     * Partial means the date, clock-in or clock-out is missing, or all three are present but no
     * regular, bonus or overtime hours were entered.
     */
    public boolean isPartial() {
        boolean result = false;
        if (this.date == null || ConvertUtils.isBlank(this.timeIn) || ConvertUtils.isBlank(this.timeOut)) {
            result = true;
        } else if (regularHours == 0 && bonusHours == 0 && (overTime == null || overTime.isEmpty())) {
            result = true;
        }
        return result;
    }

    public float getHours() {
        return getHours(null);
    }

    /**
     * Returns regular plus bonus plus overtime hours; the > 0 checks leave out zero or negative
     * regular and bonus values. When a map is given, a subtotal is increased only if its key is
     * already there with a non-null value, so the caller must seed the keys first: {"HT 1.0"=8.0}
     * with 7.5 regular hours becomes 15.5. Overtime hours and their subtotals come from
     * OverTimeUnit.getHours.
     */
    public float getHours(Map<String, Float> hourDetails) {
        float hours = 0;
        if (this.regularHours > 0) {
            if (hourDetails != null && hourDetails.containsKey(KEY_REGULAR_HOURS)) {
                Float regularHoursSubTotal = hourDetails.get(KEY_REGULAR_HOURS);
                if (regularHoursSubTotal != null) {
                    regularHoursSubTotal += this.regularHours;
                    hourDetails.put(KEY_REGULAR_HOURS, regularHoursSubTotal);
                }
            }
            hours += this.regularHours;
        }
        if (this.bonusHours > 0) {
            if (hourDetails != null && hourDetails.containsKey(KEY_BONUS_HOURS)) {
                Float bonusHoursSubTotal = hourDetails.get(KEY_BONUS_HOURS);
                if (bonusHoursSubTotal != null) {
                    bonusHoursSubTotal += this.bonusHours;
                    hourDetails.put(KEY_BONUS_HOURS, bonusHoursSubTotal);
                }
            }
            hours += this.bonusHours;
        }
        if (this.overTime != null) {
            hours += this.overTime.getHours(hourDetails);
        }
        return hours;
    }

    /**
     * Unlike getHours, this adds missing keys: a null map is replaced by a new TreeMap, and an
     * absent key is set to this entry's value. The overtime unit returns the map to keep, so its
     * result replaces the local reference before returning.
     */
    public Map<String, Float> getHourDetails(Map<String, Float> hourDetails) {
        if (hourDetails == null) {
            hourDetails = new TreeMap<>();
        }
        if (this.regularHours > 0) {
            if (hourDetails.containsKey(KEY_REGULAR_HOURS)) {
                Float regularHoursSubTotal = hourDetails.get(KEY_REGULAR_HOURS);
                if (regularHoursSubTotal != null) {
                    regularHoursSubTotal += this.regularHours;
                    hourDetails.put(KEY_REGULAR_HOURS, regularHoursSubTotal);
                }
            } else {
                hourDetails.put(KEY_REGULAR_HOURS, this.regularHours);
            }
        }
        if (this.bonusHours > 0) {
            if (hourDetails.containsKey(KEY_BONUS_HOURS)) {
                Float bonusHoursSubTotal = hourDetails.get(KEY_BONUS_HOURS);
                if (bonusHoursSubTotal != null) {
                    bonusHoursSubTotal += this.bonusHours;
                    hourDetails.put(KEY_BONUS_HOURS, bonusHoursSubTotal);
                }
            } else {
                hourDetails.put(KEY_BONUS_HOURS, this.bonusHours);
            }
        }
        if (this.overTime != null) {
            hourDetails = this.overTime.getHourDetails(hourDetails);
        }
        return hourDetails;
    }

    /**
     * Only the overtime portion, with the map passed on to OverTimeUnit.getHours; 0 when there is
     * no overtime.
     */
    public float getOvertimeHours(Map<String, Float> hourDetails) {
        float hours = 0;
        if (this.overTime != null) {
            hours += this.overTime.getHours(hourDetails);
        }
        return hours;
    }

    /**
     * A match needs equal dates and overlapping clock ranges, meaning neither range starts after
     * the other ends. Ranges that only touch count: 08:00-12:00 against 12:00-16:00 gives 8 > 16
     * false and 12 < 12 false, so true. A null date here, a non-TimeSheetEntry argument or any
     * other exception gives false, and unreadable times count as 0 hours.
     */
    @Override
    public boolean sameAs(Databean databean) {
        boolean result = false;
        try {
            TimeSheetEntry e = (TimeSheetEntry) databean;
            // check date for sameness and then check for overlap of hours on same Date
            if (this.date.equals(e.getDate())) {
                result = true;
                if (timeToHours(this.timeIn) > timeToHours(e.getTimeOut()) || timeToHours(this.timeOut) < timeToHours(e.getTimeIn())) {
                    result = false;
                }
            }
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    /**
     * Compares the six own fields: date, both times, both hour amounts and overtime. The note and
     * other base-class state take no part in equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimeSheetEntry that = (TimeSheetEntry) o;

        if (Float.compare(that.getBonusHours(), getBonusHours()) != 0) return false;
        if (Float.compare(that.getRegularHours(), getRegularHours()) != 0) return false;
        if (getDate() != null ? !getDate().equals(that.getDate()) : that.getDate() != null) return false;
        if (getOverTime() != null ? !getOverTime().equals(that.getOverTime()) : that.getOverTime() != null)
            return false;
        if (getTimeIn() != null ? !getTimeIn().equals(that.getTimeIn()) : that.getTimeIn() != null) return false;
        if (getTimeOut() != null ? !getTimeOut().equals(that.getTimeOut()) : that.getTimeOut() != null) return false;

        return true;
    }

    /**
     * Combines the same six fields as equals, so equal entries hash alike.
     */
    @Override
    public int hashCode() {
        int result = getDate() != null ? getDate().hashCode() : 0;
        result = 31 * result + (getTimeIn() != null ? getTimeIn().hashCode() : 0);
        result = 31 * result + (getTimeOut() != null ? getTimeOut().hashCode() : 0);
        result = 31 * result + (getRegularHours() != +0.0f ? Float.floatToIntBits(getRegularHours()) : 0);
        result = 31 * result + (getBonusHours() != +0.0f ? Float.floatToIntBits(getBonusHours()) : 0);
        result = 31 * result + (getOverTime() != null ? getOverTime().hashCode() : 0);
        return result;
    }

    /**
     * Orders by date only, so two entries on the same day compare as 0. A null date on either side
     * throws NullPointerException.
     */
    @Override
    public int compareTo(Object o) {
        return this.date.compareTo(((TimeSheetEntry) o).getDate());
    }
}
