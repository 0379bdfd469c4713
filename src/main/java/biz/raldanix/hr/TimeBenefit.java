package biz.raldanix.hr;

import biz.raldanix.account.Payment;
import biz.raldanix.account.TimePeriod;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Employee;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManUserMissingException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An employee benefit representing time off from work
 */
public class TimeBenefit extends EmployeeRecordImpl {

    /**
     * This entity key
     */
    public static int ENTITY_ID = 589616;

    /**
     * The type of time benefit
     */
    private Type type;

    /**
     * Yearly accumulation records, keyed by year
     */
    private Map<Integer, Accumulation> yearlyAccumulation;

    /**
     * Accumulation records
     */
    private Collection<AccumulationRecord> accumulationRecords;

    /**
     * Additional indemnity payment
     */
    private Map<Integer, Payment> payments;

    /**
     * Serial Version Id (long)
     */
    private static final long serialVersionUID = -7212756201536523147L;

    /**
     * Creater instance constructor
     */
    public TimeBenefit() {
        super();
        // Every instance, including those from the public constructor, gets this class's entity
        // type.
        keyType = new EntityType(ENTITY_ID);
    }

    /**
     * Explicit instantiator for a working instance
     */
    private TimeBenefit(Employee _employee, Type _type) {
        this();
        type = _type;
        employee = _employee;
        // _employee must be non-null, because its key type becomes the parent type.
        parentType = _employee.getKeyType();
    }

    /**
     * Instantiate a new object
     *
     * @param _employee
     * @param _type
     * @return A new object
     */
    public static TimeBenefit getInstance(Employee _employee, Type _type) {
        return new TimeBenefit(_employee, _type);
    }

    /**
     * Gets the type
     *
     * @return The type
     */
    public Type getType() {
        return type;
    }

    /**
     * Sets the type
     *
     * @param _type the new type
     */
    public void setType(Type _type) {
        type = _type;
    }

    /**
     * Gets the map of yearly accumulations
     *
     * @return The map of yearly accumulations
     */
    public Map<Integer, Accumulation> getYearlyAccumulation() {
        return yearlyAccumulation;
    }

    /**
     * Sets the map of yearly accumulations
     *
     * @param _accumulation the new map of yearly accumulations
     */
    public void setYearlyAccumulation(Map<Integer, Accumulation> _accumulation) {
        yearlyAccumulation = _accumulation;
    }

    /**
     *
     * Gets the accumulation for the given year, null if none
     *
     * @param _year
     * @return The accumulation or null if none exists for this year
     */
    public Accumulation getAccumulation(Integer _year) {
        Accumulation retval = null;
        // Returns null when there is no map, the map is empty, or the year is absent.
        if (yearlyAccumulation != null && !yearlyAccumulation.isEmpty()) {
            if (yearlyAccumulation.containsKey(_year)) {
                retval = yearlyAccumulation.get(_year);
            }
        }
        return retval;
    }

    /**
     * Gets the accumulationRecords
     *
     * @return The accumulationRecords
     */
    public Collection<AccumulationRecord> getAccumulationRecords() {
        return accumulationRecords;
    }

    /**
     * Sets the accumulationRecords
     *
     * @param _accumulationRecords the new accumulationRecords
     */
    public void setAccumulationRecords(Collection<AccumulationRecord> _accumulationRecords) {
        accumulationRecords = _accumulationRecords;
    }

    /**
     * Inserts the given record
     *
     * @param _a_record The accumulation record
     * @return Whether the insertion was successful or not
     */
    public boolean insert(AccumulationRecord _a_record) {
        // The list is created lazily. Duplicates are kept, no order is imposed, and the result is
        // whatever add reports.
        if (accumulationRecords == null) {
            accumulationRecords = new ArrayList<AccumulationRecord>();
        }
        return accumulationRecords.add(_a_record);
    }

    /**
     * Gets the payments
     *
     * @return The payments
     */
    public Map<Integer, Payment> getPayments() {
        return payments;
    }

    /**
     * Sets the payments
     *
     * @param _payments the new payments
     */
    public void setPayments(Map<Integer, Payment> _payments) {
        payments = _payments;
    }

    /**
     * Inserts the given payment
     *
     * @param _key The year we WANT to accumulate in
     * @param _payment The payment
     * @return Whether the insertion was successful or not
     */
    public boolean insert(Integer _key, Payment _payment) {
        if (payments == null) {
            payments = new TreeMap<Integer, Payment>();
        }
        int _size = payments.size();
        // The first payment stored for a year is kept; a later one for the same year is ignored.
        if (!payments.containsKey(_key)) {
            payments.put(_key, _payment);
        }
        // True only when the map grew, that is, when the key was new.
        return _size < payments.size();
    }

    /**
     * Whether or not the benefit has enough provisioning for the given number
     * of days in the current year or other retention years accounted for
     *
     * @param _days The number of days requested
     * @return <code>TRUE</code> if there is currently enough days of provision
     * based on the time benefit retention rules and the number of days in the
     * benefit accumulations
     */
    public boolean hasProvision(Float _days) {
        return type.isTrackingOnly() || hasProvision(ConvertUtils.getCurrentYear(), _days);
    }

    /**
     * Whether or not the benefit has enough provisioning for the given number
     * of days in the given year or other retention years accounted for
     *
     * @param _year The year of the benefit consumption
     * @param _days The number of days requested
     * @return <code>TRUE</code> if there is currently enough days of provision
     * based on the time benefit retention rules and the number of days in the
     * benefit accumulations
     */
    public boolean hasProvision(Integer _year, Float _days) {
        // Tracking-only types have no balance to check against.
        if (type.isTrackingOnly()) {
            return true;
        }
        boolean retval = false;
        // Running total of the years visited so far, newest first. It only grows when a single
        // year cannot cover the request alone. Example with retention 2, 2024 holding 3, 2023
        // holding 4 and a request of 5: 2024 fails alone (total 3), 2023 fails alone but the total
        // reaches 7, so the answer is true and the loop stops.
        Float total_avail = 0.0f;
        //calculates the available days from newest to oldest retention year
        for (int i = 0; i < type.getRetention() && !retval; i++) {
            // Years without an accumulation are skipped, and a window with none at all gives
            // false.
            Accumulation a = getAccumulation(_year - i);
            if (a != null) {
                //if the current accumulation makes it possible
                retval = a.hasProvision(_days);
                if (!retval) {
                    //increment totalAvail
                    total_avail += a.getAvailability();
                    // and make the retval true ONLY IF the request is lte
                    // to the summed up available
                    retval = _days <= total_avail;
                }
            }
        }
        return retval;
    }

    /**
     * Gets the total availability for the current year
     *
     * @return The availability
     */
    public Float getAvailability() {
        if (type.isTrackingOnly()) {
            // Tracking-only types report a fixed 365 rather than a stored balance.
            return 365f;
        }
        return getAvailability(ConvertUtils.getCurrentYear());
    }

    /**
     * Gets the total availability for the given year
     *
     * @param _year The year of the benefit consumption
     * @return The availability
     */
    public Float getAvailability(int _year) {
        if (type.isTrackingOnly()) {
            // Same fixed 365 for tracking-only types as the current-year variant.
            return 365f;
        }
        // Sums every accumulation from the given year back through retention-1 earlier years; with
        // 3 and 4 as in hasProvision the result is 7. Negative availabilities lower the total.
        Float retval = 0.0f;
        for (int i = 0; i < type.getRetention(); i++) {
            Accumulation a = getAccumulation(_year - i);
            if (a != null) {
                retval += a.getAvailability();
            }
        }
        return retval;
    }

    /**
     * Gets the total availability for the given time period's year
     *
     * @param _time_period The time period (pay period)
     * @return The availability
     */
    public Float getAvailability(TimePeriod _time_period) {
        return getAvailability(_time_period.getActualYear());
    }

    /**
     * Gets all the benefit's current availability details (year + days)
     *
     * @return The details
     */
    public String getAvailabilityDetails() {
        return getAvailabilityDetails(ConvertUtils.getCurrentYear());
    }

    /**
     * Gets all the benefit's current availability details (year + days) for the
     * given year.
     * <p>
     * The algorithm follows the units closest to expiry itn order to get to the
     * computed value.
     *
     * @param _year The starting year
     * @return The details
     */
    public String getAvailabilityDetails(int _year) {
        StringBuilder retval = new StringBuilder(128);
        // Lists the window oldest first, which is the order withdraw spends it in.
        for (int i = type.getRetention() - 1; i >= 0; i--) {
            Accumulation a = getAccumulation(_year - i);
            if (a != null) {
                float output = a.getAvailability();
                // The separator goes in only once an entry exists; any entry is longer than one
                // character.
                if (retval.length() > 1) {
                    retval.append("; ");
                }
                // "####" prints the year without a grouping separator. The choice gives the
                // singular for values up to and including 1, and also for values below 0, and the
                // plural above 1, so 1 reads in the singular and 1.5 in the plural.
                retval.append(MessageFormat.format("{0,number,####}:{1, choice, 0#{1} jour|1<{1} jours}", _year - i, output));
            }
        }
        return retval.toString();
    }

    /**
     * Allocate the given number of days to this time benefit. Do not specify an
     * auto generated origin.
     *
     * @param _year The allocation year
     * @param _days The number of days to allocate
     * @param _userstamp The user making the allocation
     * @param _memo An optional memo
     * @return Whether the insertion was successful or not
     * @throws IsManUserMissingException When the user stamp is missing
     */
    public boolean allocate(Integer _year, Float _days, String _userstamp, String _memo) throws IsManUserMissingException {
        return this.allocate(_year, _days, null, null, _userstamp, _memo, false);
    }

    /**
     * Allocate the given number of days to this time benefit.
     *
     * @param _year The allocation year
     * @param _days The number of days to allocate
     * @param _clazz The record originating class
     * @param _origin_key The record origin key
     * @param _userstamp The user making the allocation
     * @param _memo An optional memo
     * @param _auto whether it was computed and auto-inserted or not
     * @return Whether the insertion was successful or not
     * @throws IsManUserMissingException When the user stamp is missing
     */
    public boolean allocate(Integer _year, Float _days, Class _clazz, Long _origin_key, String _userstamp, String _memo, boolean _auto) throws IsManUserMissingException {
        // The user stamp is checked before anything else, so a blank stamp throws even when the
        // call would change nothing.
        if (ConvertUtils.isBlank(_userstamp)) {
            throw new IsManUserMissingException();
        }
        boolean retval = false;
        // Only a positive year and non-zero days change anything. Negative days are accepted and
        // lower the year's allocation. Otherwise false is returned and no record is written.
        if (_year > 0 && Float.compare(_days, 0f) != 0) {
            if (yearlyAccumulation == null) {
                // A TreeMap keeps the years in ascending order.
                yearlyAccumulation = new TreeMap<Integer, Accumulation>();
            }
            Accumulation a = null;
            if (yearlyAccumulation.containsKey(_year)) {
                a = yearlyAccumulation.get(_year);
            }
            if (a == null) {
                // The first allocation for a year creates its accumulation, rounded to 4 decimals;
                // later allocations add to it with the same rounding.
                yearlyAccumulation.put(_year, Accumulation.getInstance(_year, _days));
            } else {
                a.allocate(_days);
            }
            // The record keeps the unrounded days, and the collection's insert result is returned.
            retval = this.insert(AccumulationRecord.getInstance(_year, _days, _clazz, _origin_key, _userstamp, _memo, _auto));
        }
        return retval;
    }

    /**
     * Withdraw the given number of days from this time benefit.
     *
     * @param _year The allocation year
     * @param _days The number of days to allocate
     * @param _clazz The record originatingb class
     * @param _origin_key The record origin key
     * @param _userstamp The user making the allocation
     * @param _memo An optional memo
     * @param _auto Whether the withdrawal is computed and inserted automatically
     * or not.
     * @throws IsManUserMissingException when <code>_userstamp</code> is not
     * provided
     * @throws IsManException when the givens are invalid
     * @throws TimeBenefitInsufficientProvisionException when there is an
     * attempt to consume more days than the existing available number of days
     * for the given year
     */
    public void withdraw(Integer _year, Float _days, Class _clazz, Long _origin_key, String _userstamp, String _memo, boolean _auto) throws IsManException, IsManUserMissingException {
        // A negative year or negative days return silently and write no record. Zero days pass
        // this guard: with an accumulation in the window, a normal type consumes and records
        // nothing.
        if (_year < 0 || _days < 0f) {
            return;
        }
        // Tracking-only types always pass. For other types the request must fit the retention
        // window, and the exception carries the requested days and the window's total
        // availability.
        if (!this.hasProvision(_year, _days)) {
            throw new TimeBenefitInsufficientProvisionException(new String[]{String.valueOf(_days), String.valueOf(getAvailability(_year))});
        }
        Float partial = _days;
        // for non tracking benefits, consume oldest first
        // the consumePartial method takes care of ensuring the accumulations have provision
        if (type.isTrackingOnly()) {
            // Tracking-only benefits keep no balance of their own. The same days are allocated and
            // then consumed for the year, so that year's availability is unchanged. allocate
            // refuses a non-positive year or zero days, and that refusal ends in the
            // IsManException below.
            if (!this.allocate(_year, _days, null, null, _userstamp, _memo, _auto)) {
                throw new IsManException("[inSys]The inline allocation operation could not be perform on the track only benefit type");
            }
            // The year's accumulation exists after a successful allocate.
            Accumulation a = getAccumulation(_year);
            a.consume(_days);
            // allocate has already inserted a record with positive days and no source. This adds
            // the consumption record, with negative days, for this source and year.
            this.insert(AccumulationRecord.getInstance(_year, -_days, _clazz, _origin_key, _userstamp, _memo, _auto));
            // Marks the whole request as served so the final check does not throw.
            partial = 0f;
        } else {
            // Walks the retention window from the oldest year up to the requested year, so older
            // days are spent first. Example with retention 2 and a request of 5 for 2024, where
            // 2023 has 2 available and 2024 has 10: 2023 is emptied and 3 remain, then 2024 covers
            // those 3 and 0 remain.
            for (int i = type.getRetention() - 1; i >= 0 && partial > 0f; i--) {
                Accumulation a = getAccumulation(_year - i);
                if (a != null) {
                    float old = partial;
                    // consumePartial returns the part still unserved. It calls consume only once
                    // the year covers that remainder, so no exception is raised from here.
                    partial = a.consumePartial(partial);
                    // delta is minus the days taken from this year, giving -2 and then -3 in the
                    // example. Consumption records therefore carry negative days: isConsumed sums
                    // them and reverseRecords undoes them by absolute value.
                    float delta = partial - old;
                    // A year that was already depleted gives a zero delta and writes no record.
                    if (Float.compare(delta, 0f) != 0) {
                        //delta should be only < 0
                        this.insert(AccumulationRecord.getInstance(_year - i, delta, _clazz, _origin_key, _userstamp, _memo, _auto));
                    }
                }
            }
        }
        // Any remainder left after the whole window has been walked is reported as insufficient
        // provision.
        if (Float.compare(partial, 0) != 0) {
            throw new TimeBenefitInsufficientProvisionException(MessageFormat.format("[inSys]The withdrawal was NOT completed with success: year={0,number,####}, requested days={1}, remaining={2}", _year, _days, partial));
        }
    }

    /**
     * Allocates one period's share of the yearly entitlement chosen by seniority and rank. The
     * user stamp is checked first, so a blank stamp throws even for types that would otherwise
     * return without doing anything.
     */
    public void autoIncrement(TimePeriod _time_period, int _rank, String _userstamp) throws IsManException {
        if (ConvertUtils.isBlank(_userstamp)) {
            throw new IsManUserMissingException();
        }
        if (!this.type.isAutoIncrementable()) {
            return;
        }
        // A rank above 0 selects the upper-rank table; any other rank selects the lower one.
        int[][] policy = this.type.getPolicy(_rank);
        // Only Vacation and Sickness have tables, and they are also the only auto-incrementable
        // types. This throws only if those two sets stop matching.
        if (policy == null) {
            throw new IsManException(MessageFormat.format("[inSys]An auto increment policy is needed for this benefit type : {0}", type));
        }
        Float seniority = getEmployee().getSeniority();
        int benefit = 0;
        // Rows must be in ascending threshold order. A row applies when seniority has reached its
        // threshold and is still below the next row's threshold, and the last row is open-ended.
        // Example for lower-rank vacation: seniority 4.9 gives 15, 5 gives 21 and 12 gives 30.
        // Seniority below the first threshold leaves 0.
        for (int i = 0; i < policy.length; i++) {
            int[] oneRule = policy[i];
            // On the last row, when seniority is below its threshold, the else branch's first test
            // already fails. That way policy[i + 1] is never read past the end.
            if (i == policy.length - 1 && seniority >= oneRule[0]) {
                benefit = oneRule[1];
            } else if (seniority >= oneRule[0] && seniority < policy[i + 1][0]) {
                benefit = oneRule[1];
            }
        }
        // the annual number of days is spread over the time period's
        // annual occurrences
        float days = (float) benefit / _time_period.getFrequency().getAnnualOccurrences();
        // Example: 21 days over a period with 12 annual occurrences allocates 1.75. A zero benefit
        // makes allocate a no-op, and its false result is ignored. The period's dates are stored
        // as the memo.
        this.allocate(_time_period.getActualYear(), days, _time_period.getClass(), _time_period.getKey(), _userstamp, _time_period.getDates(), true);
    }

    /**
     * Consume from this time benefit based on the given absence parameters
     *
     * @param _absence The absence
     * @param _userstamp The user stamp
     * @throws IsManException When <code>_userstamp</code> is not provided
     * @throws IsManException When the absence is not approved
     * @throws IsManException When the absence is consumed already
     * @throws IsManException When the benefit type is not the absence
     */
    public void consume(Absence _absence, String _userstamp) throws IsManException {
        // Checks run in order: user stamp, approval, benefit type, prior consumption. The audit
        // trail is written only after withdraw returns without an exception.
        if (ConvertUtils.isBlank(_userstamp)) {
            throw new IsManUserMissingException();
        }
        if (!_absence.isApproved()) {
            throw new IsManException("error.absence.not.approved");
        }
        // Enum constants are compared by identity.
        if (this.type != _absence.getType().getBenefitType()) {
            //when this benefit is not linked to the submitted absence
            throw new IsManException("error.absence.benefit.type.mismatch");
        }
        if (this.isConsumed(_absence)) {
            throw new IsManException("error.absence.consumed");
        }
        // Absence consumptions are stored without a memo.
        withdraw(_absence.getYear(), _absence.getDaysTotal(), _absence.getClass(), _absence.getKey(), _userstamp, null, false);
        //when all is said and done, stamp an audit trail
        getEmployee().insertAuditTrail(_userstamp, "audittrail.employee.timeBenefit.consume", MessageFormat.format("{0}: {1, choice, 0#{1} jour|1<{1} jours}", type.inFrench(), _absence.getDaysTotal()));
    }

    /**
     * Consume from this time benefit based on the given end of employment
     * parameters (only the VACATION benefit)
     *
     *
     * @param _employment_termination The employment termination
     * @param _memo The text
     * @param _userstamp The user stamp
     * @throws IsManException When <code>_userstamp</code> is not provided
     * @throws IsManException When the employment termination is not approved
     * @throws IsManException When the employment termination is consumed already
     * @throws IsManException When the benefit type is not the vacation one
     */
    public void consume(EmploymentTermination _employment_termination, String _memo, String _userstamp) throws IsManException {
        if (ConvertUtils.isBlank(_userstamp)) {
            throw new IsManUserMissingException();
        }
        if (!_employment_termination.isApproved()) {
            throw new IsManException("error.absence.not.approved");
        }
        // Only the Vacation benefit can absorb unused vacation days at termination.
        if (this.type != Type.Vacation) {
            //when this benefit is not the vacation one
            throw new IsManException("error.absence.benefit.type.mismatch");
        }
        if (this.isConsumed(_employment_termination)) {
            throw new IsManException("error.absence.consumed");
        }
        // The year of the effective date picks the retention window that is drawn from.
        withdraw(ConvertUtils.getYear(_employment_termination.getEffectiveDate()),
                _employment_termination.getUnusedVacationDays(),
                _employment_termination.getClass(),
                _employment_termination.getKey(),
                _userstamp,
                _memo,
                false);
        //when all is said and done, stamp an audit trail
        getEmployee().insertAuditTrail(_userstamp, "audittrail.employee.timeBenefit.consume", MessageFormat.format("{0}: {1, choice, 0#{1} jour|1<{1} jours}", type.inFrench(), _employment_termination.getUnusedVacationDays()));
    }

    /**
     * Whether or not this time benefit is consumed from the given databean (or
     * reversed) reference. A false positive is possible without the check on non
     * reversed accumulation records. See if any non reversed consumption
     * records have had their accumulations returned to the account.
     *
     * @param _databean The databean referencing this benefit
     * @return Whether the reference is consumed or not
     */
    private boolean isConsumed(Databean _databean) {
        // A benefit with no records is never consumed.
        if (accumulationRecords != null && !accumulationRecords.isEmpty()) {
            float retval = 0f;
            for (AccumulationRecord record : accumulationRecords) {
                // Matching uses only the key part of the source; the class part is ignored.
                // Records from different origin classes that share a key are therefore counted
                // together. Reversed records are excluded.
                if (record.getSourceKey() != null
                        && record.getSourceKey().equals(_databean.getKey())
                        && !record.isReversed()) {
                    //all the non reversed records against that reference
                    retval += record.getDays();
                }
            }
            // Consumption records are negative, and a net sum of zero across the matching records
            // counts as not consumed.
            return Float.compare(retval, 0f) != 0;
        } else {
            return false;
        }
    }

    /**
     * Gets the accumulation (consumption) records for the given databean,
     * empty if none found. This method only returns NON REVERSED (such a
     * name!!) records.
     *
     * @param _databean The databean to whom the consumption can be credited to
     * @return The consumption records, null if this benefit has no records at all
     */
    private Collection<AccumulationRecord> getConsumptionRecordsFor(Databean _databean) {
        // Returns null when the benefit has no records at all and an empty list when none match;
        // reverseRecords rejects both.
        if (accumulationRecords == null || accumulationRecords.isEmpty()) {
            return null;
        }
        List<AccumulationRecord> retval = new ArrayList<AccumulationRecord>();
        for (AccumulationRecord record : accumulationRecords) {
            if (!record.isReversed()) {
                //when the record has not yet been reverted
                if (record.getSourceKey() != null && record.getSourceKey().equals(_databean.getKey())) {
                    //all the non reversed records against that reference
                    retval.add(record);
                }
            }
        }
        return retval;
    }

    /**
     * Undo the consume from this time benefit based on the given absence parameters
     *
     * @param _absence The absence
     * @param _userstamp The user stamp
     * @throws IsManException When <code>_userstamp</code> is not provided
     * @throws IsManException When the absence is approved
     * @throws IsManException When the absence is not consumed
     * @throws IsManException When the benefit type is not the absence
     */
    public void undoConsume(Absence _absence, String _userstamp) throws IsManException {
        if (ConvertUtils.isBlank(_userstamp)) {
            throw new IsManUserMissingException();
        }
        // The absence must no longer be approved before its consumption can be undone, the reverse
        // of the consume precondition.
        if (_absence.isApproved()) {
            //an approved absence cannot participate in the ACTUAL undo process
            throw new IsManException("error.absence.approved");
        }
        if (this.type != _absence.getType().getBenefitType()) {
            //when this benefit is not linked to the submitted absence
            throw new IsManException("error.absence.benefit.type.mismatch");
        }
        if (!this.isConsumed(_absence)) {
            throw new IsManException("error.absence.not.consumed");
        }
        reverseRecords(getConsumptionRecordsFor(_absence), _userstamp);
        //stamp an audit trail
        getEmployee().insertAuditTrail(_userstamp, "audittrail.employee.timeBenefit.consume.reversed", MessageFormat.format("{0}: {1, choice, 0#{1} jour|1<{1} jours}", type.inFrench(), _absence.getDaysTotal()));
    }

    /**
     * Undo the consume from this time benefit based on the given employment
     * terminatio parameters
     *
     * @param _employment_termination The employment termination
     * @param _userstamp The user stamp
     * @throws IsManException When <code>_userstamp</code> is not provided
     * @throws IsManException When the employment termination is not consumed
     * @throws IsManException When the benefit type is not the vacation one
     */
    public void undoConsume(EmploymentTermination _employment_termination, String _userstamp) throws IsManException {
        if (ConvertUtils.isBlank(_userstamp)) {
            throw new IsManUserMissingException();
        }
        // Unlike the absence variant, there is no approval check here.
        if (this.type != Type.Vacation) {
            //when this benefit is not the vacation one
            throw new IsManException("error.absence.benefit.type.mismatch");
        }
        if (!this.isConsumed(_employment_termination)) {
            throw new IsManException("error.absence.not.consumed");
        }
        reverseRecords(getConsumptionRecordsFor(_employment_termination), _userstamp);
        //stamp an audit trail if all is said
        getEmployee().insertAuditTrail(_userstamp, "audittrail.employee.timeBenefit.consume.reversed", MessageFormat.format("{0}: {1, choice, 0#{1} jour|1<{1} jours}", type.inFrench(), _employment_termination.getUnusedVacationDays()));
    }

    /**
     * Reverse (undo existing inline sub process) the given {@link AccumulationRecord}
     * collection for this time benefit. Providing a null or empty collection
     * results in an exception.
     *
     * @param _records The record list
     * @param _userstamp The user stamp
     * @throws IsManUserMissingException when the user stamp is missing
     * @throws IsManException when the records or the yearlyAccumulation cannot be found
     */
    private void reverseRecords(Collection<AccumulationRecord> _records, String _userstamp) throws IsManException {
        // Checks run in this order: records present, accumulations present, then user stamp.
        if (_records == null || _records.isEmpty()) {
            throw new IsManException("The absence consumption records were not found");
        }
        if (yearlyAccumulation == null || yearlyAccumulation.isEmpty()) {
            throw new IsManException("There are no yearly accumulation entries");
        }
        if (ConvertUtils.isBlank(_userstamp)) {
            throw new IsManUserMissingException();
        }
        for (AccumulationRecord record : _records) {
            int year = record.getYear();
            float days = record.getDays();
            // withdraw should have recorded them! (negative numbers (total of))
            if (year > 0 && Float.compare(days, 0f) != 0) {
                // The record's sign does not matter, because undoConsumption subtracts the
                // absolute value from the year's consumption. The year's accumulation is expected
                // to exist, since withdraw wrote the record against it. Records with a
                // non-positive year or zero days are left unreversed.
                yearlyAccumulation.get(year).undoConsumption(days);
                record.reverse(_userstamp);
            }
        }
    }

    /**
     * Adjust the accumulation amount, note than a negative {code}_days{code}
     * will still withdraw and NOT abort. This certainly should be restricted
     * with internal verifications that prevent the micmac from occuring.
     *
     * @param _year The accumulation year
     * @param _days The number of days to allocate or to withdraw (negative)
     * @param _userstamp The user stamp
     * @param _memo An optional text
     * @throws IsManException when the user is not provided or when the days
     * are chargeable or not
     */
    public void adjust(Integer _year, Float _days, String _userstamp, String _memo) throws IsManException {
        if (ConvertUtils.isBlank(_userstamp)) {
            throw new IsManUserMissingException();
        }
        // Negative days withdraw their absolute value with no source, so such adjustments never
        // match isConsumed. Zero or positive days go to allocate, where zero changes nothing. The
        // audit trail below is written even for zero days, but not when withdraw throws.
        if (_days < 0f) {
            this.withdraw(_year, -_days, null, null, _userstamp, _memo, false);
        } else {
            this.allocate(_year, _days, _userstamp, _memo);
        }
        //stamp an audit trail if all was successful
        getEmployee().insertAuditTrail(_userstamp, "audittrail.employee.timeBenefit.adjusted", MessageFormat.format("{0}: {1,number,####}:{2, choice, 0#{2} jour|1<{2} jours}", type.inFrench(), _year, _days));
    }

    /**
     * Redeem a given number of days from the benefit
     *
     * @param _days The number of days
     * @param _userstamp The user stamp
     * @return The amount of money payable
     * @throws TimeBenefitNotRedeemableException When the benefit is not redeemable
     * @throws IsManUserMissingException When the user stamp is missing
     * @throws TimeBenefitInsufficientProvisionException When there is
     * insufficient provision
     */
    public Money redeem(float _days, String _userstamp) throws TimeBenefitNotRedeemableException,
                                                               IsManUserMissingException,
                                                               TimeBenefitInsufficientProvisionException {
        if (!type.isRedeemable()) {
            throw new TimeBenefitNotRedeemableException();
        }
        if (!hasProvision(_days)) {
            throw new TimeBenefitInsufficientProvisionException();
        }
        if (ConvertUtils.isBlank(_userstamp)) {
            throw new IsManUserMissingException();
        }

        // the cash amount is not computed
        return null;
    }

    public void undoRedeem(float _days, String _userstamp) {
    }

    /**
     * Gets the benefit using it's type from the given list
     *
     * @param _type
     * @param _benefits
     * @return The {@code TimeBenefit}
     */
    public static TimeBenefit getBenefit(Type _type, Collection<TimeBenefit> _benefits) {
        // Returns the first benefit whose type is the same constant, or null on null or empty
        // input or when nothing matches.
        if (_type == null || _benefits == null || _benefits.isEmpty()) {
            return null;
        }
        TimeBenefit retval = null;
        Iterator<TimeBenefit> i = _benefits.iterator();
        while (i.hasNext()) {
            TimeBenefit _b = i.next();
            if (_b.getType() == _type) {
                retval = _b;
                break;
            }
        }
        return retval;
    }

    /**
     * Gets the vacation benefit using it's type from the given employee
     *
     * @param _employee The employee to whom the benefit may belong
     * @return The {@code TimeBenefit} of type vacation if it can be found
     */
    public static TimeBenefit getVacationBenefit(Employee _employee) {
        if (_employee == null || _employee.getTimeBenefits() == null || _employee.getTimeBenefits().isEmpty()) {
            return null;
        }
        return getBenefit(Type.Vacation, _employee.getTimeBenefits());
    }

    /**
     * {@inheritDoc }
     *
     * <p>
     * Can lazy load
     * <ul>
     * <li>employee</li>
     * </ul>
     *
     */
    @Override
    public Object[] getLazyAssociation(String _property) throws NoSuchMethodException {
        Object[] retval;
        // The property name is matched case-insensitively; any other name goes to the parent.
        if ("employee".equalsIgnoreCase(_property)) {
            retval = new Object[]{employee};
        } else {
            retval = super.getLazyAssociation(_property);
        }
        return retval;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public boolean equals(Object _o) {
        if (this == _o) {
            return true;
        }
        if (_o == null || getClass() != _o.getClass()) {
            return false;
        }
        if (!super.equals(_o)) {
            return false;
        }
        TimeBenefit that = (TimeBenefit) _o;
        // Equal only when the parent's equality holds and both types are the same constant;
        // hashCode folds in the type to match.
        return getType() == that.getType();
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 29 * result + (getType() != null ? getType().hashCode() : 0);
        return result;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public int compareTo(Object _o) {
        // Orders by enum declaration order of the types; the argument must be a TimeBenefit.
        return type.compareTo(((TimeBenefit) _o).getType());
    }

    /**
     * The kind of time benefit
     *
     */
    public static enum Type {

        /**
         * Arguments in order are redeemable, tracking-only, retention in years, i18n key,
         * auto-incrementable and French title. Vacation, Sickness and Compensation also reach one
         * year back; the others see only the given year. The two Other types are tracking-only, so
         * withdrawals never fail on balance.
         */
        Vacation(true, false, 2, "form.employee.absence.type.vacation", true, "Vacance"),
        Sickness(false, false, 2, "form.employee.absence.type.sick", true, "Maladie"),
        Compensation(false, false, 2, "form.employee.absence.type.compensation", false, "Compensation"),
        Maternal(false, false, 1, "form.employee.absence.type.maternal", false, "Maternité"),
        Paternal(false, false, 1, "form.employee.absence.type.paternal", false, "Paternité"),
        OtherUnpaid(false, true, 1, "form.employee.timeBenefit.type.otherUnpaid", false, "Autre(sans sold)"),
        OtherPaid(false, true, 1, "form.employee.timeBenefit.type.otherPaid", false, "Autre (payé)");
        private boolean redeemable;
        private boolean trackingOnly;
        private int retention = 1;
        /**
         * This i18n key
         */
        private String key;
        /**
         * Whether it is auto incrementable or not
         */
        private boolean autoIncrementable;
        /**
         * This in french
         */
        private String french;
        /**
         * Base accumulation policy (fr)
         * <p>
         * Each entry holds the seniority threshold in years and the annual number of days
         */
        private static final int[][] LOWER_RANK_VACATION_POLICY = new int[][]{
            // 15 jours de vacance pour la 1ere tranche a 5 ans de 21 jours pour
            // la 2ieme tranche jusqu'a 10 ansde 30 jours pour la 3eme tranche
            // aucune annee d'admissibilite pour la 1ere tranche
            {0, 15},
            // 5 annees d'admissibilite pour la 2ieme tranche
            {5, 21},
            // 10 annees d'admissibilite pour la 3ieme tranche
            {10, 30}
        };
        /**
         * Base accumulation policy (fr)
         * <p>
         * Each entry holds the seniority threshold in years and the annual number of days
         */
        private static final int[][] UPPER_RANK_VACATION_POLICY = new int[][]{
            // 15 jours de vacance pour la 1ere tranche a 3 ans de 21 jours pour
            // la 2ieme tranche jusqu'a 10 ansde 30 jours pour la 3eme tranche
            // aucune annee d'admissibilite pour la 1ere tranche
            {0, 15},
            // 3 annees d'admissibilite pour la 2ieme tranche
            {3, 21},
            // 10 annees d'admissibilite pour la 3ieme tranche
            {10, 30}
        };
        /**
         * Base accumulation policy (fr)
         * <p>
         * Each entry holds the seniority threshold in years and the annual number of days
         */
        private static final int[][] LOWER_RANK_SICKNESS_POLICY = new int[][]{
            // 15 jour de maladie la premiere annee pour les petits rangs
            {0, 15}
        };
        /**
         * Base accumulation policy (fr)
         * <p>
         * Each entry holds the seniority threshold in years and the annual number of days
         */
        private static final int[][] UPPER_RANK_SICKNESS_POLICY = new int[][]{
            // 15 jour de maladie la premiere annee pour les haut rangs
            {0, 15}
        };

        /**
         * Base constuctor
         * <p>
         * Default retention is for one year which means there's ONLY a
         * pay annual provision remaining. That's the current year.
         *
         * @param _redeemable Whether it is redeemable to cash or not
         * @param _trackingOnly Whether it is only tracked or not
         * @param _retention The number of years spent between current and older
         * accumulations. A retention of N years means a retention window of N-1 years
         * past and the current accumulation for a total of N years of retention
         * @param _key This i18n key
         * @param _autoIncrementable Whether it is auto incrementable or not
         * @param _fr The title in french
         */
        Type(boolean _redeemable, boolean _trackingOnly, int _retention, String _key, boolean _autoIncrementable, String _fr) {
            redeemable = _redeemable;
            trackingOnly = _trackingOnly;
            retention = _retention;
            key = _key;
            autoIncrementable = _autoIncrementable;
            french = _fr;
        }

        /**
         * Convenience builder for the type with it's i18n key
         *
         * @param _key This i18n key
         */
        Type(String _key) {
            // This constructor leaves retention at 1, every flag false and the French title null.
            key = _key;
        }

        /**
         * Gets the redeemable
         *
         * @return The redeemable
         */
        public boolean isRedeemable() {
            return redeemable;
        }

        /**
         * Gets the trackingOnly
         *
         * @return The trackingOnly
         */
        public boolean isTrackingOnly() {
            return trackingOnly;
        }

        /**
         * Gets the retention
         *
         * @return The retention
         */
        public int getRetention() {
            return retention;
        }

        /**
         * Gets the i18n key
         *
         * @return The key
         */
        public String getI18nKey() {
            return key;
        }

        /**
         * Gets the title in french
         *
         * @return The title in french
         */
        public String inFrench() {
            return french;
        }

        /**
         * Gets the autoIncrementable
         *
         * @return The autoIncrementable
         */
        public boolean isAutoIncrementable() {
            return autoIncrementable;
        }

        /**
         * Whether or not this type is the Vacation one
         *
         * @return Vacation one
         */
        public boolean isVacation() {
            return this == Vacation;
        }

        /**
         * Whether or not this type is the Sickness one
         *
         * @return Sickness one
         */
        public boolean isSickness() {
            return this == Sickness;
        }

        /**
         * Whether or not this type is the Compensation one
         *
         * @return Compensation one
         */
        public boolean isCompensation() {
            return this == Compensation;
        }

        /**
         * Whether or not this type is the Maternal one
         *
         * @return Maternal one
         */
        public boolean isMaternal() {
            return this == Maternal;
        }

        /**
         * Whether or not this type is the Other paid one
         *
         * @return Other paid one
         */
        public boolean isOtherPaid() {
            return this == OtherPaid;
        }

        /**
         * Whether or not this type is the Other unpaid one
         *
         * @return Other unpaid one
         */
        public boolean isOtherUnpaid() {
            return this == OtherUnpaid;
        }

        /**
         * Gets the auto increment policy based on the given rank (level, job).
         * Each entry of the returned array contains 2 integers, the first one is
         * the seniority threshold in years, the second one is the annual number
         * of days allowed. Null is returned for types without a policy.
         *
         * @param _rank The rank (ordinal)
         * @return The policy
         */
        public int[][] getPolicy(int _rank) {
            // Any rank above 0 counts as upper; Vacation and Sickness are the only types with a
            // table.
            if (this.isVacation()) {
                //when the rank is an upper one
                if (_rank > 0) {
                    return UPPER_RANK_VACATION_POLICY;
                } else {
                    return LOWER_RANK_VACATION_POLICY;
                }
            } else {
                if (this.isSickness()) {
                    //when the rank is an upper one
                    if (_rank > 0) {
                        return UPPER_RANK_SICKNESS_POLICY;
                    } else {
                        return LOWER_RANK_SICKNESS_POLICY;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Accumulation record
     */
    public static class Accumulation implements Serializable, Comparable<Accumulation> {

        /**
         * The year of the accumulation
         */
        private int year;
        /**
         * The number of days
         */
        private float days;
        /**
         * The consumption
         */
        private float consumption;
        /**
         * The serial version id
         */
        private static final long serialVersionUID = 3215079371749399943L;

        /**
         * Creater instance constructor
         */
        public Accumulation() {
        }

        /**
         * Explicit instantiator for a working instance
         */
        private Accumulation(Integer _year, Float _days) {
            year = _year;
            // Days are held to 4 decimals here and in allocate; setDays applies no rounding.
            days = ConvertUtils.roundNumberOfDecimals(_days, 4);
        }

        /**
         * Gets the year
         *
         * @return The year
         */
        public int getYear() {
            return year;
        }

        /**
         * Sets the year
         *
         * @param _year the new year
         */
        public void setYear(int _year) {
            year = _year;
        }

        /**
         * Gets the allocations
         *
         * @return The allocations
         */
        public float getDays() {
            return days;
        }

        /**
         * Sets the days
         *
         * @param _days the new days
         */
        public void setDays(float _days) {
            days = _days;
        }

        /**
         * Gets the consumption
         *
         * @return The consumption
         */
        public float getConsumption() {
            return consumption;
        }

        /**
         * Sets the consumption
         *
         * @param _consumption the new consumption
         */
        public void setConsumption(float _consumption) {
            consumption = _consumption;
        }

        /**
         * Add an allocation
         *
         * @param _allocation the amount
         */
        public void allocate(Float _allocation) {
            days += ConvertUtils.roundNumberOfDecimals(_allocation, 4);
        }

        /**
         * Get the familiar provision (simple provision - consumption)
         *
         * @return The provision
         */
        public Float getAvailability() {
            // Goes negative if consumption is ever set above days.
            return days - consumption;
        }

        /**
         * Whether or not the number of days are depleted of not
         *
         * @return depletion
         */
        public boolean isDepleted() {
            // Exact comparison; consumePartial sets consumption equal to days, which makes this
            // exactly true.
            return Float.compare(days, consumption) == 0;
        }

        /**
         * Undoes an existing consumption (subtracts the absolute value of the
         * given number from the consumption)
         *
         * @param _days the undo
         */
        public void undoConsumption(Float _days) {
            // Subtracts the absolute value, so negative and positive record days both lower
            // consumption.
            consumption -= Math.abs(ConvertUtils.roundNumberOfDecimals(_days, 4));
        }

        /**
         * Add a consumption
         *
         * @param _consumption The consumption
         * @throws TimeBenefitInsufficientProvisionException When there is
         * insufficient provision
         */
        public void consume(Float _consumption) throws TimeBenefitInsufficientProvisionException {
            // The check uses the unrounded amount, while the addition uses the rounded one.
            if (getAvailability() < _consumption) {
                throw new TimeBenefitInsufficientProvisionException(new String[]{String.valueOf(_consumption), String.valueOf(getAvailability())});
            }
            // here we convert + apply the inline rounding!!
            consumption += ConvertUtils.roundNumberOfDecimals(_consumption, 4);
        }

        /**
         * Consume a partial part of the given consumption so that is may
         * partially affect the days and continue...
         *
         * @param _consumption The consumption
         * @return The remaining part of the consumption
         * @throws TimeBenefitInsufficientProvisionException When there is
         * insufficient provision
         */
        public Float consumePartial(Float _consumption) throws TimeBenefitInsufficientProvisionException {
            // A depleted year passes the whole amount through unchanged.
            if (isDepleted()) {
                return _consumption;
            }
            if (hasProvision(_consumption)) {
                consume(_consumption);
                return 0f;
            }
            // Takes everything left and returns the rest. Example: days 10, consumption 8, request
            // 5; consumption becomes 10 and 3 is returned.
            Float previous = getAvailability();
            consumption = days;
            return ConvertUtils.roundNumberOfDecimals(_consumption - previous, 4);
        }

        /**
         * Whether or not the availability covers the given amount
         *
         * @param _amount The number of days
         * @return <code>TRUE</code> when the availability is enough
         */
        public boolean hasProvision(Float _amount) {
            // Exactly equal availability counts as enough.
            return getAvailability() >= _amount;
        }

        /**
         * {@inheritDoc}
         *
         * @return {@inheritDoc}
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder(512);
            sb.append(getClass().getName());
            sb.append('@');
            sb.append(Integer.toHexString(hashCode()));
            sb.append("[ year=").append(year);
            sb.append(", days=").append(days);
            sb.append(", consumption=").append(consumption);
            sb.append(" ]");
            return sb.toString();
        }

        /**
         * {@inheritDoc}
         *
         * @param _o {@inheritDoc}
         * @return {@inheritDoc}
         */
        @Override
        public boolean equals(Object _o) {
            if (this == _o) {
                return true;
            }
            if (!(_o instanceof Accumulation)) {
                return false;
            }
            Accumulation other = (Accumulation) _o;
            if (Float.compare(other.getConsumption(), getConsumption()) != 0) {
                return false;
            }
            if (Float.compare(other.getDays(), getDays()) != 0) {
                return false;
            }
            return getYear() == other.getYear();
        }

        /**
         * {@inheritDoc}
         *
         * @return {@inheritDoc}
         */
        @Override
        public int hashCode() {
            int result = getYear();
            result = 31 * result + (Float.compare(getDays(), 0.0f) != 0 ? Float.floatToIntBits(getDays()) : 0);
            result = 31 * result + (Float.compare(getConsumption(), 0.0f) != 0 ? Float.floatToIntBits(getConsumption()) : 0);
            return result;
        }

        /**
         * {@inheritDoc}
         *
         * @param _o {@inheritDoc}
         * @return {@inheritDoc}
         */
        @Override
        public int compareTo(Accumulation _o) {
            // Orders by year only, so two accumulations of the same year compare as 0 even when
            // equals is false.
            return year - _o.getYear();
        }

        /**
         * Instantiate a new object
         *
         * @param _year
         * @param _days
         * @return A new object
         */
        public static Accumulation getInstance(Integer _year, Float _days) {
            return new Accumulation(_year, _days);
        }
    }

    /**
     * Accumulation record in days
     */
    public static class AccumulationRecord implements Serializable, Comparable<AccumulationRecord> {

        /**
         * This record's year (based on the time benefit accumulation logic)
         */
        private Integer year;
        /**
         * This record user stamp
         */
        private String userstamp;
        /**
         * This record date stamp
         */
        private Date datestamp;
        /**
         * The number of days of this record
         */
        private Float days;
        /**
         * This record's source, if any
         */
        private String source;
        /**
         * An optional text
         */
        private String memo;
        /**
         * Whter or not the allocation or withdrawal was auto computed
         */
        private boolean auto;
        /**
         * The reversed user, if any
         */
        private String reversedUser;
        /**
         * The reversed date, if any
         */
        private Date reversedDate;
        /**
         * The default serial version id
         */
        private static final long serialVersionUID = -1136248225524464394L;

        /**
         * Creater instance constructor
         */
        public AccumulationRecord() {
        }

        /**
         * Explicit instantiator for a working instance
         */
        private AccumulationRecord(Integer _year, Float _days, String _source, String _userstamp) {
            // This constructor sets no date stamp, memo or auto flag, so the date stamp stays
            // null.
            year = _year;
            days = _days;
            source = _source;
            userstamp = _userstamp;
        }

        /**
         * Explicit instantiator for a working instance
         */
        private AccumulationRecord(Integer _year, Float _days, String _source, String _userstamp, String _memo, boolean _auto) {
            year = _year;
            days = _days;
            source = _source;
            userstamp = _userstamp;
            // Stamped with the current time at creation.
            datestamp = Calendar.getInstance().getTime();
            memo = _memo;
            auto = _auto;
        }

        /**
         * Gets the year
         *
         * @return The year
         */
        public Integer getYear() {
            return year;
        }

        /**
         * Sets the year
         *
         * @param _year the new year
         */
        public void setYear(Integer _year) {
            year = _year;
        }

        /**
         * Gets the days
         *
         * @return The days
         */
        public Float getDays() {
            return days;
        }

        /**
         * Sets the days
         *
         * @param _days the new days
         */
        public void setDays(Float _days) {
            days = _days;
        }

        /**
         * Gets the source
         *
         * @return The source
         */
        public String getSource() {
            return source;
        }

        /**
         * Sets the source
         *
         * @param _source the new source
         */
        public void setSource(String _source) {
            source = _source;
        }

        /**
         * Gets the userstamp
         *
         * @return The userstamp
         */
        public String getUserstamp() {
            return userstamp;
        }

        /**
         * Sets the userstamp
         *
         * @param _userstamp the new userstamp
         */
        public void setUserstamp(String _userstamp) {
            userstamp = _userstamp;
        }

        /**
         * Gets the datestamp
         *
         * @return The datestamp
         */
        public Date getDatestamp() {
            return datestamp;
        }

        /**
         * Sets the datestamp
         *
         * @param _datestamp the new datestamp
         */
        public void setDatestamp(Date _datestamp) {
            datestamp = _datestamp;
        }

        /**
         * Gets the reversedUser
         *
         * @return The reversedUser
         */
        public String getReversedUser() {
            return reversedUser;
        }

        /**
         * Sets the reversedUser
         *
         * @param _reversedUser the new reversedUser
         */
        public void setReversedUser(String _reversedUser) {
            reversedUser = _reversedUser;
        }

        /**
         * Gets the reversedDate
         *
         * @return The reversedDate
         */
        public Date getReversedDate() {
            return reversedDate;
        }

        /**
         * Sets the reversedDate
         * <p>
         * If this parameter is NOT null, the record is effectively reversed
         *
         * @param _reversedDate the new reversedDate
         */
        public void setReversedDate(Date _reversedDate) {
            reversedDate = _reversedDate;
        }

        /**
         * Whether or not the accumulation is reverted
         *
         * @return The reverted state
         */
        public boolean isReversed() {
            // A record counts as reversed exactly when it has a reversal date.
            return reversedDate != null;
        }

        /**
         * Gets the memo
         *
         * @return The memo
         */
        public String getMemo() {
            return memo;
        }

        /**
         * Sets the memo
         *
         * @param _memo the new memo
         */
        public void setMemo(String _memo) {
            memo = _memo;
        }

        /**
         * Gets the auto
         *
         * @return The auto
         */
        public boolean isAuto() {
            return auto;
        }

        /**
         * Sets the auto
         *
         * @param _auto the new auto
         */
        public void setAuto(boolean _auto) {
            auto = _auto;
        }

        /**
         * Gets the source classname
         *
         * @return The source classname
         */
        public String getSourceClassName() {
            String retval = null;
            if (source != null) {
                // The class name is the text before the first colon.
                retval = source.split("[:]")[0];
            }
            return retval;
        }

        /**
         * Gets the source key
         *
         * @return The source key
         */
        public Long getSourceKey() {
            Long retval = null;
            if (source != null) {
                // The source reads "classname:key" as built by getInstance, and index 1 is the
                // key. The character class matches a literal colon.
                retval = Long.valueOf(source.split("[:]")[1]);
            }
            return retval;
        }

        /**
         * {@inheritDoc}
         *
         * @return {@inheritDoc}
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder(512);
            sb.append(getClass().getName());
            sb.append('@');
            sb.append(Integer.toHexString(hashCode()));
            sb.append("[ year=").append(year);
            sb.append(", userstamp='").append(userstamp).append('\'');
            sb.append(", datestamp=").append(datestamp);
            sb.append(", days=").append(days);
            sb.append(", source='").append(source).append('\'');
            sb.append(", memo='").append(memo).append('\'');
            sb.append(", auto=").append(auto);
            sb.append(", reversedUser='").append(reversedUser).append('\'');
            sb.append(", reversedDate=").append(reversedDate);
            sb.append(" ]");
            return sb.toString();
        }

        /**
         * {@inheritDoc }
         *
         * @param _o {@inheritDoc }
         * @return {@inheritDoc}
         */
        @Override
        public boolean equals(Object _o) {
            if (this == _o) {
                return true;
            }
            if (!(_o instanceof AccumulationRecord)) {
                return false;
            }
            AccumulationRecord that = (AccumulationRecord) _o;
            if (isAuto() != that.isAuto()) {
                return false;
            }
            // User stamp, date stamp, days and year are dereferenced directly, so they must be
            // non-null on this record.
            if (!getDatestamp().equals(that.getDatestamp())) {
                return false;
            }
            if (!getDays().equals(that.getDays())) {
                return false;
            }
            if (getMemo() != null ? !getMemo().equals(that.getMemo()) : that.getMemo() != null) {
                return false;
            }
            if (getSource() != null ? !getSource().equals(that.getSource()) : that.getSource() != null) {
                return false;
            }
            if (!getUserstamp().equals(that.getUserstamp())) {
                return false;
            }
            if (!getYear().equals(that.getYear())) {
                return false;
            }
            if (getReversedUser() != null ? !getReversedUser().equals(that.getReversedUser()) : that.getReversedUser() != null) {
                return false;
            }
            if (getReversedDate() != null ? !getReversedDate().equals(that.getReversedDate()) : that.getReversedDate() != null) {
                return false;
            }
            return true;
        }

        /**
         * {@inheritDoc }
         *
         * @return {@inheritDoc}
         */
        @Override
        public int hashCode() {
            // Uses the same fields as equals; year, user stamp, date stamp and days must be
            // non-null.
            int result = getYear().hashCode();
            result = 31 * result + getUserstamp().hashCode();
            result = 31 * result + getDatestamp().hashCode();
            result = 31 * result + getDays().hashCode();
            result = 31 * result + (getSource() != null ? getSource().hashCode() : 0);
            result = 31 * result + (getMemo() != null ? getMemo().hashCode() : 0);
            result = 31 * result + (isAuto() ? 1 : 0);
            result = 31 * result + (getReversedUser() != null ? getReversedUser().hashCode() : 0);
            result = 31 * result + (getReversedDate() != null ? getReversedDate().hashCode() : 0);
            return result;
        }

        /**
         * {@inheritDoc }
         *
         * @param _o {@inheritDoc }
         * @return {@inheritDoc}
         */
        @Override
        public int compareTo(AccumulationRecord _o) {
            StringBuilder _one = new StringBuilder(128);
            _one.append(year).append(' ');
            _one.append(ConvertUtils.toEscape(datestamp));
            StringBuilder _two = new StringBuilder(128);
            _two.append(_o.getYear()).append(' ');
            _two.append(ConvertUtils.toEscape(_o.getDatestamp()));
            // Operands are swapped, so records sort in descending order of year followed by the
            // escaped date stamp, compared as text.
            return _two.toString().compareTo(_one.toString());
        }

        /**
         * Instantiate a new object
         *
         * @param _year
         * @param _days
         * @param _clazz The origin class
         * @param _origin_key The origin key
         * @param _userstamp
         * @param _memo
         * @param _auto
         * @return A new object
         */
        public static AccumulationRecord getInstance(Integer _year, Float _days, Class _clazz, Long _origin_key, String _userstamp, String _memo, boolean _auto) {
            // The source stays null unless both class and key are given. Records with a null
            // source are never matched by isConsumed or getConsumptionRecordsFor, so they cannot
            // be undone through undoConsume.
            String source = null;
            if (_clazz != null && _origin_key != null) {
                // The key is passed as a String rather than a number, so MessageFormat inserts no
                // digit grouping. getSourceKey splits on the colon and parses the key back with
                // Long.valueOf, and a grouped key would not parse.
                source = MessageFormat.format("{0}:{1}", ConvertUtils.getClassFQN(_clazz), _origin_key.toString());
            }
            return new AccumulationRecord(_year, _days, source, _userstamp, _memo, _auto);
        }

        /**
         * Reverse this accumulation record
         *
         * @param _reversed_user The user responsible for this action
         */
        public void reverse(String _reversed_user) {
            // isReversed depends only on this date being set.
            reversedDate = Calendar.getInstance().getTime();
            reversedUser = _reversed_user;
        }

        /**
         * Instantiate a new object
         *
         * @param _year
         * @param _days
         * @param _source
         * @param _userstamp
         * @return A new object
         */
        public static AccumulationRecord getInstance(Integer _year, Float _days, String _source, String _userstamp) {
            return new AccumulationRecord(_year, _days, _source, _userstamp);
        }
    }
}
