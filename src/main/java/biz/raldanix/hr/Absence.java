/*
 * Models one employee absence from fromDate to toDate, with optional part-day fractions for its
 * first and last day, a Type that fixes pay status and benefit category, and a list of approvals.
 * calculateDuration turns the dates, partials and a holiday map into a day count rounded to
 * hundredths; calculateTotalDays caches that count in daysTotal. getDaysAbsent measures the
 * overlap with a TimePeriod without changing anything. extract instead cuts this absence in place:
 * it shrinks its own range and returns replicas for the cut-off parts, each linked back through
 * origin. The accept, unaccept, reject and unreject methods need a non-blank username and a
 * notification already in the list, and they log an audit entry through the employee.
 */
package biz.raldanix.hr;

import biz.raldanix.account.Payment;
import biz.raldanix.account.TimePeriod;
import biz.raldanix.base.Approval;
import biz.raldanix.base.ApprovalException;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManUserMissingException;
import biz.raldanix.util.AuditTrailMessages;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class Absence extends EmployeeRecordImpl {
	/**
	 * Feeds the EntityType key set by the no-argument constructor, which replica also uses.
	 */
	public static int ENTITY_ID = 589615;

    private static final long serialVersionUID = -3856055076954242715L;
	private static final boolean PAID = true;
	private static final boolean UNPAID = false;
	
	private Date fromDate;
	private Date toDate;
	/**
	 * Cached count that only changes through calculateTotalDays, the split methods or
	 * setDaysTotal, so changing a date does not refresh it.
	 */
	private Float daysTotal;
	/**
	 * Fraction of the first day taken; calculateDuration treats null or zero as a full day, while
	 * getDaysAbsent ignores it unless it is above zero.
	 */
	private Float partialOnFirstDay;
	private Float partialOnLastDay;
	private Type type;
	private TimeBenefit timeBenefit;
	private boolean processed;
	/**
	 * Set on each part returned by a split method, pointing to the absence it was cut from.
	 */
	private Absence origin;
	private Payment payment;
	private Collection<Approval> approvals;

    public Absence() {
        keyType = new EntityType(ENTITY_ID);
    }

	public Absence(Date fromDate, Date toDate, Type type) {
		this.fromDate = fromDate;
		this.toDate = toDate;
		this.type = type;
	}

	/**
	 * The given days value is stored as is, not recalculated from the dates.
	 */
	public Absence (Long id, Long emplid, Type type, Float days, Date from, Date to) {
		this(from, to, type);
		this.key = id;
		this.parentKey = emplid;
		daysTotal = days;
	}

	public static Absence getInstance(Date from, Date to, Type type) {
		return new Absence(from, to, type);
	}

    public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public Date getToDate() {
		return toDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	public int getYear() {
		// Uses toDate, so an absence that crosses New Year counts in the later year.
		return ConvertUtils.getYear(toDate);
	}

	public String getDates() {
		return ConvertUtils.datesToString(fromDate, toDate);
	}
	
	public Date[] getDateRange() {
		return new Date[] {fromDate, toDate};
	}
	
	public Float getDaysTotal() {
		return daysTotal;
	}

	public void setDaysTotal(Float days) {
		daysTotal = days;
	}

	public Float getPartialOnFirstDay() {
		return partialOnFirstDay;
	}
	
	public void setPartialOnFirstDay (Float partialDays) {
		partialOnFirstDay = partialDays;
	}
	
	public Float getPartialOnLastDay() {
		return partialOnLastDay;
	}
	
	public void setPartialOnLastDay (Float partialDays) {
		partialOnLastDay = partialDays;
	}
	
	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}
	
	public TimeBenefit getTimeBenefit() {
		return timeBenefit;
	}
	
	public void setTimeBenefit(TimeBenefit tb) {
		timeBenefit = tb;
	}
	
	public Absence getOrigin() {
		return origin;
	}
	
	public void setOrigin(Absence splitAbsence) {
		origin = splitAbsence;
	}
	
	public Collection<Approval> getApprovals() {
		return approvals;
	}
	
	public void setApprovals(Collection<Approval> notifications) {
		approvals = notifications;
	}

	public String getApprovalsAsHtml() {
		return Approval.asHtml(approvals);
	}

	/**
	 * Null is ignored and the list is created on first use; duplicates are kept.
	 */
	public void insert(Approval notification) {
		if (notification != null) {
			if (approvals == null) {
				approvals = new ArrayList<Approval>();
			}
			approvals.add(notification);
		}
	}

	public boolean isRejected() {
		return Approval.isRejected(approvals);
	}

	public boolean isApproved() {
		return Approval.isAccepted(approvals);
	}
	
	public boolean isApprovalStarted() {
		return Approval.isApprovalStarted(approvals);
	}
	
	public String getApprovalStatus() {
		return Approval.getStatus(approvals);
	}
	
	public void accept(Approval notification, String username) throws ApprovalException, IsManUserMissingException
    {
        // The username is checked before the notification, so a blank name fails with
        // IsManUserMissingException even for an unknown notification.
        if (ConvertUtils.isBlank(username)) {
			throw new IsManUserMissingException();
		}
		// A notification that is not already attached, or an empty approval list, raises
		// ApprovalException, and nothing is logged.
		if (approvals != null && approvals.contains(notification)) {
    		notification.accept(username);
			// The audit text carries the record key in brackets, so getKey() must be set before
			// any approval step.
			getEmployee().insertAuditTrail(
				username, AuditTrailMessages.APPROVAL_ACCEPTED, "[".concat(getKey().toString()).concat("] absence ")
			);
    	} else {
        	throw new ApprovalException();
        }
    }
	
	public void unaccept(Approval notification, String username) throws ApprovalException, IsManUserMissingException
    {
        if (ConvertUtils.isBlank(username)) {
			throw new IsManUserMissingException();
		}
		// Same guard as accept except for the null check on the list, so approvals must already
		// exist before this is called.
		if (approvals.contains(notification)) {
    		notification.unaccept();
			getEmployee().insertAuditTrail(
				username, AuditTrailMessages.APPROVAL_ACCEPTED_UNDONE, "[".concat(getKey().toString()).concat("] absence ")
			);
    	} else {
        	throw new ApprovalException();
        }
    }
	
	public void reject(Approval notification, String username) throws ApprovalException, IsManUserMissingException
    {
        if (ConvertUtils.isBlank(username)) {
			throw new IsManUserMissingException();
		}
		if (approvals.contains(notification)) {
    		notification.reject(username);
			getEmployee().insertAuditTrail(
				username, AuditTrailMessages.APPROVAL_REJECTED, "[".concat(getKey().toString()).concat("] absence ")
			);
    	} else {
        	throw new ApprovalException();
        }
    }
	
	public void unreject(Approval notification, String username) throws ApprovalException, IsManUserMissingException
    {
        if (ConvertUtils.isBlank(username)) {
			throw new IsManUserMissingException();
		}
		if (approvals.contains(notification)) {
    		notification.unreject();
			getEmployee().insertAuditTrail(
				username, AuditTrailMessages.APPROVAL_REJECTED_UNDONE, "[".concat(getKey().toString()).concat("] absence ")
			);
    	} else {
        	throw new ApprovalException();
        }
    }
	
	public Payment getPayment() {
		return payment;
	}
	
	public void setPayment(Payment payment) {
		this.payment = payment;
	}
	
	/**
	 * Overwrites daysTotal with the fresh count, using the current dates and partials.
	 */
	public Float calculateTotalDays(Map<Date, Holiday> observations) {
		daysTotal = calculateDuration(fromDate, toDate, partialOnFirstDay, partialOnLastDay, observations);
		return daysTotal;
	}
	
	public static float calculateDuration(Date fromDate, Date toDate, Float partialOnFirstDay, Float partialOnLastDay,
			Map<Date, Holiday> observations) 
	{
		// Base count from ConvertUtils.countDays; each partial end day below removes one whole day
		// and then may add its fraction back.
		float days = ConvertUtils.countDays(fromDate, toDate);
		float holidayImbursementAdjust = 0f;
		
		// Worked example: base 5 and a first-day partial of 0.5 on an ordinary day gives 5 - 1 +
		// 0.5 = 4.5.
		if (partialOnFirstDay != null && Float.compare(partialOnFirstDay, 0f) != 0) {
			days--;
			Holiday holiday = null;
			if (observations.containsKey(fromDate)) {
				holiday = observations.get(fromDate);
				// If the first day is an observed holiday that is not a Sunday, the fraction is
				// not added back, and the adjust value records that this day is already removed.
				if (holiday.isObserved() && !holiday.isSunday()) {
					holidayImbursementAdjust = 1f;
				}
			}
			if (holiday == null || !holiday.isObserved() || holiday.isSunday()) {
				days += partialOnFirstDay;
			}
		}
		
		// Skipped when both ends are the same date, so a one-day absence loses only one whole day
		// and uses only partialOnFirstDay.
		if (!fromDate.equals(toDate) && 
			partialOnLastDay != null && Float.compare(partialOnLastDay, 0f) != 0) 
		{
			days--;
			Holiday h = null;
			if (observations.containsKey(toDate)) {
				h = observations.get(toDate);
				if (h.isObserved() && !h.isSunday()) {
					holidayImbursementAdjust++;
				}
			}
			if (h == null || !h.isObserved() || h.isSunday()) {
				days += partialOnLastDay;
			}
		}
		
		// Each end day already dropped as a holiday reduces the number subtracted by one, so that
		// day is not taken off a second time. The map must be non-null here and wherever a partial
		// is set.
		days -= Holiday.getNumberOfPaidHolidays(new Date[] {fromDate, toDate}, observations)
				-holidayImbursementAdjust;
		
		// Rounds to two decimals, for example 4.333 becomes 4.33.
		return Math.round(days * 100f) / 100f;
	}
	
	/**
	 * Both bounds are inclusive: matching begin or end dates still count as covering.
	 */
	public boolean isSupersetOf(TimePeriod period) {
		return !fromDate.after(period.getBeginDate()) && !toDate.before(period.getEndDate());
	}
	
	public boolean isSubsetOf(TimePeriod period) {
		return period.hasDate(fromDate) && period.hasDate(toDate);
	}
	
	/**
	 * Inclusive overlap test, so sharing a single boundary day counts as an intersection.
	 */
	public boolean isIntersect(TimePeriod period) {
		return !fromDate.after(period.getEndDate()) && !toDate.before(period.getBeginDate());
	}

	public float getDaysAbsent(TimePeriod period, Map<Date, Holiday> holidays) {
		// Cases in which they do NOT intersect
		if (!isIntersect(period)) {
			return 0f;
		} else if (isSubsetOf(period)) {
			return calculateDuration(fromDate, toDate, partialOnFirstDay, partialOnLastDay, holidays);
		}
		
		// These flags record whether each end of the absence lies inside the period; a partial is
		// kept only for such an end.
		boolean useFromDate = false;
		Date from;
		if (!fromDate.before(period.getBeginDate())) {
			// Clones keep the absence and the period dates from being changed through the clipped
			// range.
			from = (Date) fromDate.clone();
			useFromDate = true;
		} else {
			from = (Date) period.getBeginDate().clone();
		}
		
		boolean useToDate = false;
		Date to;
		if (!toDate.after(period.getEndDate())) {
			to = (Date) toDate.clone();
			useToDate = true;
		} else {
			to = (Date) period.getEndDate().clone();
		}
		
		float nbDays = 0f;
		if (from != null && to != null) {
			Float firstPartial = useFromDate && partialOnFirstDay != null && partialOnFirstDay > 0f ? partialOnFirstDay : null;
			Float lastPartial = useToDate && partialOnLastDay != null && partialOnLastDay > 0f ? partialOnLastDay : null;
			// calculateDuration ignores the last partial when both dates are equal. Example:
			// absence Jan 3 to 10 with a last-day partial of 0.5, clipped to a period starting Jan
			// 10, gives from = to = Jan 10, so 0.5 moves to the first slot.
			if (from.equals(to) && firstPartial == null) {
				firstPartial = lastPartial;
			}
			nbDays = calculateDuration(from, to, firstPartial, lastPartial, holidays);
		}
		return nbDays;
	}
	
	/**
	 * Returns null when none of the cases apply, for example when the absence does not overlap the
	 * period, so callers must check. Apart from the fully-inside case, this absence is changed.
	 */
	public Absence[] extract(TimePeriod period, Map<Date, Holiday> holidays) {
		Absence[] extracts = null;
		
		if (period.hasDate(fromDate) && period.hasDate(toDate)) {
			extracts = new Absence[] {this};
		} else {
			// starts inside the period, ends after it
			if (period.hasDate(fromDate) && !period.hasDate(toDate)) {
				extracts = splitFromBeginning(period, holidays);
			// starts before the period, ends inside it
			} else if (!period.hasDate(fromDate) && period.hasDate(toDate)) {
				extracts = splitToEnd(period, holidays);
			// the period lies entirely within the absence
			} else if (!period.hasDate(fromDate) && !period.hasDate(toDate) && 
						ConvertUtils.compareDates(period.getBeginDate(), fromDate) > 0 && 
						ConvertUtils.compareDates(period.getEndDate(), toDate) < 0) 
			{
				extracts = splitWithin(period, holidays);
			}
		}
		
		return extracts;
	}

	/**
	 * The absence starts in the period and runs past it. The returned part keeps fromDate up to
	 * the period end, and this absence keeps the rest, from the next day on.
	 */
	protected Absence[] splitFromBeginning(TimePeriod period, Map<Date, Holiday> flatHolidays) {
		Absence part1 = replica();
		// The note is built before fromDate is reassigned below, so it records the original range.
		part1.setNote("Split from " + ConvertUtils.toEscape(fromDate) + " to " + ConvertUtils.toEscape(toDate));
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(period.getEndDate().getTime())); // leave the orig so they won't co-edit
		// Truncating to midnight in the default time zone makes the next-day value below start
		// exactly at the day boundary.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		
		part1.setToDate(cal.getTime());
		// The part's last day is now the period end, a day inside the original range, so the
		// original last-day fraction no longer applies to it.
		part1.setPartialOnLastDay(null);
		part1.calculateTotalDays(flatHolidays);
		
		cal.add(Calendar.DATE, 1);
		fromDate = cal.getTime();
		// This absence's first day is now a new date, so the old first-day fraction is dropped
		// before recounting.
		partialOnFirstDay = null;
		calculateTotalDays(flatHolidays);
		setNote("Extracted " + ConvertUtils.toEscape(part1.getFromDate()) + " to " + ConvertUtils.toEscape(part1.getToDate())
				+ " :: " + part1.getDaysTotal() + " day(s)");
		part1.setOrigin(this);
		return new Absence[] {part1};
	}
	
	/**
	 * Mirror of splitFromBeginning: the returned part runs from the period start to toDate, and
	 * this absence is cut back to end the day before the period start.
	 */
	protected Absence[] splitToEnd(TimePeriod period, Map<Date, Holiday> flatHolidays) {
		Absence part1 = replica();
		part1.setNote("Split from " + ConvertUtils.toEscape(fromDate) + " to " + ConvertUtils.toEscape(toDate));
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(period.getBeginDate().getTime())); // leave the orig so they won't co-edit
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		
		part1.setFromDate(cal.getTime());
		part1.setPartialOnFirstDay(null);
		part1.calculateTotalDays(flatHolidays);
		
		cal.add(Calendar.DATE, -1);
		toDate = cal.getTime();
		partialOnLastDay = null;
		calculateTotalDays(flatHolidays);
		setNote("Extracted " + ConvertUtils.toEscape(part1.getFromDate()) + " to " + ConvertUtils.toEscape(part1.getToDate())
				+ " :: " + part1.getDaysTotal() + " day(s)");
		part1.setOrigin(this);
		return new Absence[] {part1};
	}
	
	/**
	 * The absence covers the whole period with days on both sides. It returns the in-period part
	 * and the part before the period, while this absence keeps the days after the period end.
	 */
	protected Absence[] splitWithin(TimePeriod period, Map<Date, Holiday> flatHolidays) {
		Absence part1 = replica();
		part1.setNote("Split from " + ConvertUtils.toEscape(fromDate) + " to " + ConvertUtils.toEscape(toDate));
		// These dates are copied from the period without truncation to midnight, unlike the other
		// split boundaries.
		part1.setFromDate(new Date(period.getBeginDate().getTime()));
		part1.setToDate(new Date(period.getEndDate().getTime()));
		part1.setPartialOnFirstDay(null);
		part1.setPartialOnLastDay(null);
		part1.calculateTotalDays(flatHolidays);
		
		// The second part keeps the original fromDate and first-day fraction, and ends the day
		// before the period begins.
		Absence part2 = replica();
		part2.setNote("Split from " + ConvertUtils.toEscape(fromDate) + " to " + ConvertUtils.toEscape(toDate));
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(period.getBeginDate().getTime())); // leave the orig so they won't co-edit
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		
		cal.add(Calendar.DATE, -1);
		part2.setToDate(cal.getTime());
		part2.setPartialOnLastDay(null);
		part2.calculateTotalDays(flatHolidays);
		
		// The same calendar is reset to the period end, so this absence restarts on the day after
		// it.
		cal.setTime(new Date(period.getEndDate().getTime()));
		cal.add(Calendar.DATE, 1);
		fromDate = cal.getTime();
		partialOnFirstDay = null;
		calculateTotalDays(flatHolidays);
		setNote("Extracted " + ConvertUtils.toEscape(part1.getFromDate()) + " to " + ConvertUtils.toEscape(part1.getToDate())
				+ " :: " + part1.getDaysTotal() + " day(s) AND " + ConvertUtils.toEscape(part2.getFromDate()) + 
				" to " + ConvertUtils.toEscape(part2.getToDate()) + " :: " + part2.getDaysTotal() + " day(s)");
		part1.setOrigin(this);
		part2.setOrigin(this);
		return new Absence[] {part1, part2};
	}
	
	public Money fulfill(TimePeriod period, String username) throws IsManUserMissingException, Exception {
		return null;
	}
	
	/**
	 * Dates and approvals are copied one by one, so the copy can be edited alone; employee and
	 * type are shared. Key, note, origin, payment and timeBenefit are not copied, so a replica is
	 * a new record.
	 */
	public Absence replica () {
		Absence replica = new Absence();
		replica.setEmployee(getEmployee());
		replica.setFromDate((fromDate == null)? null : new Date(fromDate.getTime()));
		replica.setToDate((toDate == null)? null : new Date(toDate.getTime()));
		replica.setDaysTotal(daysTotal);
		replica.setPartialOnFirstDay(partialOnFirstDay);
		replica.setPartialOnLastDay(partialOnLastDay);
		replica.setType(type);
		replica.setProcessed(processed);
		if (approvals != null) {
			for (Approval notification : approvals) {
				replica.insert(notification.replica());
			}
		}
		return replica;
	}
	
	public String toString() {
		return type.toString().concat(" ").concat(ConvertUtils.datesToString(fromDate, toDate)).concat(" [").concat(String.valueOf(daysTotal)).concat("]");
	}
	
	/**
	 * Also needs super.equals; approvals, origin, payment and timeBenefit play no part in
	 * equality.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		Absence absence = (Absence) o;

		if (isProcessed() != absence.isProcessed()) return false;
		if (getDaysTotal() != null ? !getDaysTotal().equals(absence.getDaysTotal()) : absence.getDaysTotal() != null)
			return false;
		if (getFromDate() != null ? !getFromDate().equals(absence.getFromDate()) : absence.getFromDate() != null)
			return false;
		if (getPartialOnFirstDay() != null ? !getPartialOnFirstDay().equals(absence.getPartialOnFirstDay()) : absence.getPartialOnFirstDay() != null)
			return false;
		if (getPartialOnLastDay() != null ? !getPartialOnLastDay().equals(absence.getPartialOnLastDay()) : absence.getPartialOnLastDay() != null)
			return false;
		if (getToDate() != null ? !getToDate().equals(absence.getToDate()) : absence.getToDate() != null) return false;
		if (getType() != absence.getType()) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal absences hash the same.
		int result = super.hashCode();
		result = 29 * result + (getFromDate() != null ? getFromDate().hashCode() : 0);
		result = 29 * result + (getToDate() != null ? getToDate().hashCode() : 0);
		result = 29 * result + (getDaysTotal() != null ? getDaysTotal().hashCode() : 0);
		result = 29 * result + (getPartialOnFirstDay() != null ? getPartialOnFirstDay().hashCode() : 0);
		result = 29 * result + (getPartialOnLastDay() != null ? getPartialOnLastDay().hashCode() : 0);
		result = 29 * result + (getType() != null ? getType().hashCode() : 0);
		result = 29 * result + (isProcessed() ? 1 : 0);
		return result;
	}

    @Override
    public int compareTo(Object o)
    {
		// Orders by employee name and then by the date text from getDates, compared as strings
		// with French collation rules, so both employees must be set.
		String name = getEmployee().getName().concat(" ").concat(getDates());
		Absence comparedTo = (Absence) o;
		String other = comparedTo.getEmployee().getName().concat(" ").concat(comparedTo.getDates());
		return Collator.getInstance(Locale.FRENCH).compare(name, other);
	}

	/**
	 * Each constant sets whether it is paid, its TimeBenefit category, a message key and a French
	 * label; several constants share one category.
	 */
	public static enum Type {
		Vacation(PAID, TimeBenefit.Type.Vacation, "form.employee.absence.type.vacation", "Vacance"), 
		Personal(PAID, TimeBenefit.Type.Sickness, "form.employee.absence.type.personal", "Congé (raisons privées)"), 
		Compensation(PAID, TimeBenefit.Type.Compensation, "form.employee.absence.type.compensation", "Compensation"),
		Probation(UNPAID, TimeBenefit.Type.OtherUnpaid, "form.employee.absence.type.probation", "Sanction [sans solde]"),
		Voluntary(UNPAID, TimeBenefit.Type.OtherUnpaid, "form.employee.absence.type.voluntary", "Congé Volontaire [sans solde]"),
		Maternal(PAID, TimeBenefit.Type.Maternal, "form.employee.absence.type.maternal", "Congé Maternel"),
		Paternal(PAID, TimeBenefit.Type.Paternal, "form.employee.absence.type.paternal", "Congé Paternel"),
		Sickness(PAID, TimeBenefit.Type.Sickness, "form.employee.absence.type.sick", "Congé Maladie"),
		FamilySickness(PAID, TimeBenefit.Type.OtherPaid, "form.employee.absence.type.sick.family", "Congé Maladie (Parent)"),
		Wedding(PAID, TimeBenefit.Type.OtherPaid, "form.employee.absence.type.wedding", "Marriage"),
		FamilyDeath(PAID, TimeBenefit.Type.OtherPaid, "form.employee.absence.type.death", "Mort (Parent)");

		private boolean paid;
		private String key;
		private TimeBenefit.Type benefitType;
		private String french;
		
		Type(boolean paid, TimeBenefit.Type benefitType, String key, String french) { 
			this.paid = paid;
			this.key = key;
			this.benefitType = benefitType;
			this.french = french;
		}
		
		public boolean isPaid() {
			return paid;
		}
		
		public boolean isMaternal() { return this == Maternal; }
		
		public boolean isPaternal() { return this == Paternal; }
		
		public String getI18nKey() {
			return key;
		}

		public String inFrench() {
			return french;
		}
		
		public TimeBenefit.Type getBenefitType() {
			return benefitType;
		}
		
		/**
		 * Builds a new list on each call, in declaration order: currently Probation and Voluntary.
		 */
		public static Collection<Absence.Type> unpaidTypes() {
			Collection<Absence.Type> unpaids = new ArrayList<Absence.Type>();
			for (Absence.Type type : values()) {
				if (!type.isPaid()) {
					unpaids.add(type);
				}
			}
			return unpaids;
		}
	}
}
