/*
 * Holds one record's overtime hours in three rate tiers, weighted by 1.5, 2.0 and 2.5. getHours
 * returns the rate-weighted total, and its map overload also adds the raw hours of each positive
 * tier to entries the caller's map already holds. getHourDetails builds or extends such a summary
 * map and creates entries for missing tiers, so calling it first lets later getHours calls keep
 * that map current. Equality and hashing use only the three hour fields.
 */
package biz.raldanix.payroll;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class OverTimeUnit
        implements Serializable {
    private static final long serialVersionUID = -7568582160167111823L;
    public static int ENTITY_ID = 4461;

    /**
     * Labels used as keys in hour summary maps, one per rate tier.
     */
    public static String KEY_OT_REGULAR_HOURS = "HS 1.5";
    public static String KEY_OT_DOUBLE_HOURS = "HS 2.0";
    public static String KEY_OT_DOUBLE_EXT_HOURS = "TN 2.5";

    /**
     * Rate multipliers applied to the matching hour fields by both getHours methods.
     */
    public static float REGULAR = 1.5f;
    public static float DOUBLE = 2f;
    public static float DOUBLE_EXT = 2.5f;

    private float hoursRegular;
    private float hoursDouble;
    private float hoursDoubleExtended;


    public float getHoursRegular() {
        return hoursRegular;
    }

    public void setHoursRegular(float hoursRegular) {
        this.hoursRegular = hoursRegular;
    }

    public float getHoursDouble() {
        return hoursDouble;
    }

    public void setHoursDouble(float hoursDouble) {
        this.hoursDouble = hoursDouble;
    }

    public float getHoursDoubleExtended() {
        return hoursDoubleExtended;
    }

    public void setHoursDoubleExtended(float hoursDoubleExtended) {
        this.hoursDoubleExtended = hoursDoubleExtended;
    }

    public boolean isEmpty() {
        boolean empty = false;

        // Only all three fields exactly zero count as empty; negative values do not.
        if (hoursRegular == 0 && hoursDouble == 0 && hoursDoubleExtended == 0) {
            empty = true;
        }
        return empty;
    }

    public float getHours() {
        // Example: 4 regular, 1 double and 0 extended hours give 4 × 1.5 + 1 × 2.0 = 8.0 weighted
        // hours. Negative fields are included here, unlike in the map overload.
        return this.hoursRegular * REGULAR + this.hoursDouble * DOUBLE + this.hoursDoubleExtended * DOUBLE_EXT;
    }

    /**
     * hourDetails may be null. Entries are updated only for labels already present, and they get
     * raw rather than weighted hours. A label absent from the map is left out of it, while its
     * weighted hours still count in the returned total.
     */
    public float getHours(Map<String, Float> hourDetails) {
        float total = 0f;
        if (this.hoursRegular > 0.0f) {
            if (hourDetails != null && hourDetails.containsKey(KEY_OT_REGULAR_HOURS)) {
                float newTotal = hourDetails.get(KEY_OT_REGULAR_HOURS) + hoursRegular;
                hourDetails.put(KEY_OT_REGULAR_HOURS, newTotal);
            }
            total += this.hoursRegular * REGULAR;
        }
        if (this.hoursDouble > 0.0f) {
            if (hourDetails != null && hourDetails.containsKey(KEY_OT_DOUBLE_HOURS)) {
                float newTotal = hourDetails.get(KEY_OT_DOUBLE_HOURS) + hoursDouble;
                hourDetails.put(KEY_OT_DOUBLE_HOURS, newTotal);
            }
            total += this.hoursDouble * DOUBLE;
        }
        if (this.hoursDoubleExtended > 0.0f) {
            if (hourDetails != null && hourDetails.containsKey(KEY_OT_DOUBLE_EXT_HOURS)) {
                float newTotal = hourDetails.get(KEY_OT_DOUBLE_EXT_HOURS) + hoursDoubleExtended;
                hourDetails.put(KEY_OT_DOUBLE_EXT_HOURS, newTotal);
            }
            total += this.hoursDoubleExtended * DOUBLE_EXT;
        }
        return total;
    }

    /**
     * Get details objects.
     * @param hourDetails summary of over time hours.
     * @return summary of over time hours.
     */
    public Map<String, Float> getHourDetails(Map<String, Float> hourDetails) {
        // A newly created map is a TreeMap, so its labels come back in sorted order.
        if (hourDetails == null) {
            hourDetails = new TreeMap<String, Float>();
        }
        if (hoursRegular > 0.0f) {
            // Unlike getHours, a missing label is created here, e.g. 3 regular hours into an empty
            // map give an entry of 3.0; existing entries accumulate.
            if (hourDetails.containsKey(KEY_OT_REGULAR_HOURS)) {
                float newTotal = hourDetails.get(KEY_OT_REGULAR_HOURS) + hoursRegular;
                hourDetails.put(KEY_OT_REGULAR_HOURS, newTotal);
            } else {
                hourDetails.put(KEY_OT_REGULAR_HOURS, hoursRegular);
            }
        }

        if (hoursDouble > 0.0f) {
            if (hourDetails.containsKey(KEY_OT_DOUBLE_HOURS)) {
                float newTotal = hourDetails.get(KEY_OT_DOUBLE_HOURS) + hoursDouble;
                hourDetails.put(KEY_OT_DOUBLE_HOURS, newTotal);
            } else {
                hourDetails.put(KEY_OT_DOUBLE_HOURS, hoursDouble);
            }
        }

        if (hoursDoubleExtended > 0.0f) {
            if (hourDetails.containsKey(KEY_OT_DOUBLE_EXT_HOURS)) {
                float newTotal = hourDetails.get(KEY_OT_DOUBLE_EXT_HOURS) + hoursDoubleExtended;
                hourDetails.put(KEY_OT_DOUBLE_EXT_HOURS, newTotal);
            } else {
                hourDetails.put(KEY_OT_DOUBLE_EXT_HOURS, hoursDoubleExtended);
            }
        }

        return hourDetails;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OverTimeUnit that = (OverTimeUnit) o;

        // Float.compare treats NaN as equal to itself and 0.0f as different from -0.0f, unlike ==.
        if (Float.compare(that.getHoursDouble(), getHoursDouble()) != 0) return false;
        if (Float.compare(that.getHoursDoubleExtended(), getHoursDoubleExtended()) != 0) return false;
        if (Float.compare(that.getHoursRegular(), getHoursRegular()) != 0) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result;
        // Both zeros hash to 0 because -0.0f != +0.0f is false; each later field is folded in with
        // a multiplier of 29.
        result = (getHoursRegular() != +0.0f ? Float.floatToIntBits(getHoursRegular()) : 0);
        result = 29 * result + (getHoursDouble() != +0.0f ? Float.floatToIntBits(getHoursDouble()) : 0);
        result = 29 * result + (getHoursDoubleExtended() != +0.0f ? Float.floatToIntBits(getHoursDoubleExtended()) : 0);
        return result;
    }

}
