package biz.raldanix.payroll;

import biz.raldanix.account.Payment;
import biz.raldanix.account.TimePeriod;
import biz.raldanix.base.AuditableBean;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Department;
import biz.raldanix.base.Employee;
import biz.raldanix.base.EntityType;
import biz.raldanix.util.Money;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The time sheet of an employee for one time period: the hours worked, day by day.
 * Once closed, its overtime and bonus hours are paid by one payment, alone or
 * within an overtime payroll batch (the batch key is then the parent key).
 */
public class TimeSheet extends AuditableBean implements Comparable {

	private static final long serialVersionUID = -5195833746016237748L;
	public static int ENTITY_ID = 4063;

	public static final String LAZY_ENTRIES = "entries";

	private Employee employee;
	private TimePeriod timePeriod;
	private Payment payment;
	private Collection<TimeSheetEntry> entries;

	private boolean closed;
	private Date closedDate;
	private String closedBy;
	private Date paymentCreationDate;
	private String paymentCreatedBy;
	// the employee's hourly rate when the sheet was closed
	private Money hourlyRateSnapshot;

	public TimeSheet() {
		super();
		keyType = new EntityType(ENTITY_ID);
	}

	/**
	 * Light instance for listings: employee, time period and payment hold only the
	 * given values; the payment is there only when it was printed.
	 */
	public TimeSheet(Long key, Long parentKey, boolean closed, Date paymentCreationDate,
			boolean active, boolean deleted, Long employeeKey, String firstName, String middleName,
			String lastName, String departmentName, String periodLabel, Date periodBeginDate,
			Date periodEndDate, Date paymentPrintDate) {
		super(key, active, deleted);
		keyType = new EntityType(ENTITY_ID);
		this.parentKey = parentKey;
		this.closed = closed;
		this.paymentCreationDate = paymentCreationDate;

		employee = new Employee();
		employee.setKey(employeeKey);
		employee.setFirstName(firstName);
		employee.setMiddleName(middleName);
		employee.setLastName(lastName);
		Department department = new Department();
		department.setName(departmentName);
		employee.setDepartment(department);

		timePeriod = new TimePeriod(periodLabel, periodBeginDate, periodEndDate);

		if (paymentPrintDate != null) {
			payment = new Payment();
			payment.setPrintDate(paymentPrintDate);
		}
	}

	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}

	public TimePeriod getTimePeriod() {
		return timePeriod;
	}

	public void setTimePeriod(TimePeriod timePeriod) {
		this.timePeriod = timePeriod;
	}

	public Payment getPayment() {
		return payment;
	}

	public void setPayment(Payment payment) {
		this.payment = payment;
	}

	public Collection<TimeSheetEntry> getEntries() {
		return entries;
	}

	public void setEntries(Collection<TimeSheetEntry> entries) {
		this.entries = entries;
	}

	/**
	 * Adds the entry, typed by this sheet's entity type.
	 */
	public void insertEntry(TimeSheetEntry entry) {
		if (entries == null) {
			entries = new ArrayList<TimeSheetEntry>();
		}
		entry.setParentType(getKeyType());
		entries.add(entry);
	}

	/**
	 * True when an entry of the sheet is the same as the given one, i.e. on the
	 * same date with overlapping hours.
	 */
	public boolean has(TimeSheetEntry entry) {
		boolean has = false;
		if (entry != null && entries != null) {
			for (TimeSheetEntry e : entries) {
				if (e.sameAs(entry)) {
					has = true;
					break;
				}
			}
		}
		return has;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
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

	public Date getPaymentCreationDate() {
		return paymentCreationDate;
	}

	public void setPaymentCreationDate(Date paymentCreationDate) {
		this.paymentCreationDate = paymentCreationDate;
	}

	public String getPaymentCreatedBy() {
		return paymentCreatedBy;
	}

	public void setPaymentCreatedBy(String paymentCreatedBy) {
		this.paymentCreatedBy = paymentCreatedBy;
	}

	public Money getHourlyRateSnapshot() {
		return hourlyRateSnapshot;
	}

	public void setHourlyRateSnapshot(Money hourlyRateSnapshot) {
		this.hourlyRateSnapshot = hourlyRateSnapshot;
	}

	/**
	 * A sheet belongs to a payroll batch while its parent key is set; it is -1 once
	 * removed from the batch.
	 */
	public boolean isBatched() {
		return parentKey != null && parentKey > 0L;
	}

	/**
	 * True when one of the entries is partial (missing date, times or hours).
	 */
	public boolean isPartial() {
		boolean partial = false;
		if (entries != null) {
			for (TimeSheetEntry e : entries) {
				if (e.isPartial()) {
					partial = true;
					break;
				}
			}
		}
		return partial;
	}

	/**
	 * Hours of all the entries, regular, bonus and weighted overtime.
	 */
	public float getHours() {
		float hours = 0f;
		if (entries != null) {
			for (TimeSheetEntry e : entries) {
				hours += e.getHours();
			}
		}
		return hours;
	}

	/**
	 * Bonus hours and weighted overtime hours of all the entries.
	 */
	public float getOvertimeAndBonusHours() {
		float hours = 0f;
		if (entries != null) {
			for (TimeSheetEntry e : entries) {
				if (e.getBonusHours() > 0) {
					hours += e.getBonusHours();
				}
				hours += e.getOvertimeHours(null);
			}
		}
		return hours;
	}

	/**
	 * Value of all the hours of the sheet at the hourly rate kept at closing.
	 */
	public Money getAmount() {
		return Money.multiply(hourlyRateSnapshot, getHours());
	}

	/**
	 * Value of the bonus and overtime hours at the hourly rate kept at closing; this is
	 * the gross amount of the sheet's payment.
	 */
	public Money getOvertimeAndBonusTotal() {
		return Money.multiply(hourlyRateSnapshot, getOvertimeAndBonusHours());
	}

	/**
	 * Bonus ("Comp") and overtime hours ("HS 1.5", "HS 2.0", "TN 2.5") of the sheet, by
	 * kind, unweighted.
	 */
	public Map<String, Float> getOvertimeAndBonusDetails() {
		Map<String, Float> details = new TreeMap<String, Float>();
		if (entries != null) {
			for (TimeSheetEntry e : entries) {
				if (e.getBonusHours() > 0) {
					Float hours = details.get(TimeSheetEntry.KEY_BONUS_HOURS);
					details.put(TimeSheetEntry.KEY_BONUS_HOURS,
							hours == null ? e.getBonusHours() : hours + e.getBonusHours());
				}
				if (e.getOverTime() != null) {
					details = e.getOverTime().getHourDetails(details);
				}
			}
		}
		return details;
	}

	@Override
	public Object[] getLazyAssociation(String path) throws NoSuchMethodException {
		Object[] asso;
		if (LAZY_ENTRIES.equalsIgnoreCase(path)) {
			asso = new Object[] { entries };
		} else {
			asso = super.getLazyAssociation(path);
		}
		return asso;
	}

	/**
	 * Persistent sheets match by key; others by employee and time period.
	 */
	@Override
	public boolean sameAs(Databean databean) {
		boolean result = false;
		try {
			TimeSheet other = (TimeSheet) databean;
			if (isPersistent()) {
				result = getKey().equals(other.getKey());
			} else {
				result = employee.getKey().equals(other.getEmployee().getKey())
						&& timePeriod.getKey().equals(other.getTimePeriod().getKey());
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Example: "Jean Pierre - Mars 2010"; either part is left out when missing.
	 */
	public String getText() {
		StringBuilder sb = new StringBuilder(64);
		if (employee != null) {
			sb.append(employee.getName());
		}
		if (timePeriod != null) {
			if (sb.length() > 0) {
				sb.append(" - ");
			}
			sb.append(timePeriod.getLabel());
		}
		return sb.toString();
	}

	/**
	 * Orders by employee name, then period start, then key, under French collation.
	 */
	@Override
	public int compareTo(Object o) {
		TimeSheet other = (TimeSheet) o;
		int i = Collator.getInstance(Locale.FRENCH).compare(employee.getName(), other.getEmployee().getName());
		if (i == 0) {
			i = timePeriod.getBeginDate().compareTo(other.getTimePeriod().getBeginDate());
		}
		if (i == 0) {
			i = getKey().compareTo(other.getKey());
		}
		return i;
	}
}
