/*
 * Builds the data for an HR home page over the Employee entity. It maps page actions to security
 * role keys, builds pie-chart URLs from age and seniority counts, groups employee counts by city
 * and type, and lists HR records that are pending or active. Every list reads a named query
 * through the inherited getDAO and then drops rows the four permission flags do not allow. The
 * flags start false and are only set through their setters, so they must be set before the list
 * getters are called. Otherwise consultant, managed, subsidy and allowance entries are all hidden.
 */
package biz.raldanix.web.forms.hr;

import biz.raldanix.base.Department;
import biz.raldanix.base.Employee;
import biz.raldanix.hr.Absence;
import biz.raldanix.hr.EmployeeMovement;
import biz.raldanix.hr.EmployeeRecord;
import biz.raldanix.hr.EmploymentActivation;
import biz.raldanix.hr.EmploymentTermination;
import biz.raldanix.hr.UnpaidLeave;
import biz.raldanix.payroll.AdvanceOnSalary;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;
import biz.raldanix.web.ChartHelper;
import biz.raldanix.web.forms.Viewbean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Collator;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HomeVB extends Viewbean {

	/**
	 * Only the two chart builders write to this logger, each at debug level.
	 */
	protected static Log logger = LogFactory.getLog(HomeVB.class);

	private static final long serialVersionUID = 6597407159736147837L;

	private String currentUser;
	/**
	 * When false, consultant rows are dropped from the city counts and from both record filters.
	 */
	private boolean manageConsultants;
	/**
	 * Read only by filterMvt, where it gates movements of the frais and autres-frais types.
	 */
	private boolean manageAllowances;
	/**
	 * When false, records whose employee is managed are dropped by both filters.
	 */
	private boolean viewManaged;
	/**
	 * Read only by filterMvt, where it gates subsidy-type movements.
	 */
	private boolean manageSubsidies;

	public HomeVB() {
		// Binds the bean to Employee by class name and passes the base class three association
		// names as lazy members.
		super("biz.raldanix.base.Employee");
		setLazyMembers(new String[]{"auditTrails", "photos", "department"});
	}

	@Override
	public Map<String, String> getSecurityMap() {
		Map<String, String> map = new HashMap<String, String>();
		//Employee security map
		map.put("employee create", EmployeeVB.SECURITY_ROLES.get("create"));
		map.put("employee read", EmployeeVB.SECURITY_ROLES.get("read"));
		map.put("employee activate", "security.employee.activate");
		map.put("employee deactivate", EmployeeVB.SECURITY_ROLES.get("deactivate"));
		map.put("employee consultants", EmployeeVB.SECURITY_ROLES.get("manageConsultants"));
		map.put("employee allowances", EmployeeVB.SECURITY_ROLES.get("viewAllowances"));
		map.put("employee viewManaged", EmployeeVB.SECURITY_ROLES.get("viewManaged"));
		map.put("employee subsidies", EmployeeVB.SECURITY_ROLES.get("manageSubsidies"));
		//Department security map
		map.put("department create", "security.department.create");
		map.put("department read", "security.department.read");
		//AdvanceOnSalary security map
		map.put("advance create", "security.advanceOnSalary.create");
		map.put("advance read", "security.advanceOnSalary.read");
		map.put("advance approval", "security.advanceOnSalary.approval");
		//Employment termination
		map.put("employment termination create", "security.hr.employmentTermination.create");
		map.put("employment termination read", "security.hr.employmentTermination.read");
		map.put("employment termination approve", "security.hr.employmentTermination.approve");
		map.put("employment termination conclude", "security.hr.employmentTermination.conclude");
		//Employment activation
		map.put("employment activation create", "security.hr.employmentActivation.create");
		map.put("employment activation read", "security.hr.employmentActivation.read");
		map.put("employment activation approve", "security.hr.employmentActivation.approve");
		map.put("employment activation conclude", "security.hr.employmentActivation.conclude");
		//Employee movements
		map.put("employee movement create", "security.hr.employeeMovement.create");
		map.put("employee movement read", "security.hr.employeeMovement.read");
		map.put("employee movement approve", "security.hr.employeeMovement.approve");
		map.put("employee movement conclude", "security.hr.employeeMovement.conclude");
		//Unpaid Leaves
		map.put("unpaid leave create", "security.hr.unpaidLeave.create");
		map.put("unpaid leave read", "security.hr.unpaidLeave.read");
		map.put("unpaid leave approve", "security.hr.unpaidLeave.approve");
		map.put("unpaid leave conclude", "security.hr.unpaidLeave.conclude");
		//Absences
		map.put("absence read", EmployeeVB.SECURITY_ROLES.get("absence read"));
		map.put("absence approve", EmployeeVB.SECURITY_ROLES.get("absence approve"));
		//Correspondence
		map.put("correspondence create", "security.correspondence.create");
		map.put("correspondence read", "security.correspondence.read");
		//Holidays
		map.put("holiday create", "security.hr.holiday.create");
		map.put("holiday read", "security.hr.holiday.read");
		return map;
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(String currentUser) {
		this.currentUser = currentUser;
	}

	public boolean isManageConsultants() {
		return manageConsultants;
	}

	public void setManageConsultants(boolean manageConsultants) {
		this.manageConsultants = manageConsultants;
	}

	public boolean isManageAllowances() {
		return manageAllowances;
	}

	public void setManageAllowances(boolean manageAllowances) {
		this.manageAllowances = manageAllowances;
	}

	public boolean isViewManaged() {
		return viewManaged;
	}

	public void setViewManaged(boolean viewManaged) {
		this.viewManaged = viewManaged;
	}

	public boolean isManageSubsidies() {
		return manageSubsidies;
	}

	public void setManageSubsidies(boolean manageSubsidies) {
		this.manageSubsidies = manageSubsidies;
	}

	@SuppressWarnings("unchecked")
	public String getAgeChart() throws UnsupportedEncodingException {
		// Each row is expected to be a date and an Integer count. The date is turned into an age
		// in years, and rows with no date or with a count of zero or less are skipped.
		Collection<Object[]> coll = getDAO(Employee.class).getObjects("query_employee_count_by_age");
		// The case-insensitive TreeMap orders buckets by label text, not by age. So "18-25 ans"
		// comes before "25-35 ans", and the "au-delà" and "en-dessous" labels come after every
		// label that starts with a digit.
		Map<String, Integer> ageRanges = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
		int totalEmp = 0;
		for(Object[] obj : coll) {
			if(obj[0]==null || ((Integer)obj[1])<=0) {
				continue;
			}
			String ageRange = getAgeRange(ConvertUtils.getAge((Date)obj[0]));
			int total;
			// A bucket that is already present gets the row's count added to it. For example, rows
			// of 3 and 2 that fall in the same bucket leave 5.
			if(ageRanges.containsKey(ageRange)) {
				total = ageRanges.get(ageRange) + ((Integer)obj[1]);
				ageRanges.remove(ageRange);
			} else total = (Integer)obj[1];
			totalEmp += total;
			ageRanges.put(ageRange, total);
		}
		logger.debug("getAgeChart():Emp total="+totalEmp);
		// The data array and the labels are filled in the same pass over entrySet, so slice i and
		// label i always belong to the same bucket.
		int[] data = new int[ageRanges.size()];
		int index = 0;
		String chartLabel = null;
		for(Map.Entry<String, Integer> e : ageRanges.entrySet()) {
			data[index] = e.getValue();
			// Each label is the URL-encoded bucket name followed by its count in brackets, and
			// labels are joined with '|'. For example, 4 and 2 give "25-35+ans[4]|35-45+ans[2]",
			// since URLEncoder writes spaces as '+'. With no usable rows, chartLabel stays null
			// and is appended as the text null.
			StringBuilder sb = new StringBuilder(URLEncoder.encode(e.getKey(), "UTF-8"));
			sb.append("[").append(data[index]).append("]");
			if(chartLabel==null) {
				chartLabel = sb.toString();
			} else {
				chartLabel = chartLabel.concat("|").concat(sb.toString());
			}
			index++;
		}
		// The largest value sets the scale that the simple encoding maps the counts onto.
		int maxInt = ChartHelper.getMaxInt(data);
		StringBuilder sb = new StringBuilder(256);
		// These are Google Chart API parameters. cht=p3 is a 3D pie, chs is the size in pixels,
		// chl the slice labels, chd the data in simple encoding, chco the slice colour, and chf
		// solid background and chart-area fills.
		sb.append("chart?cht=p3");
		sb.append("&chs=500x175");
		sb.append("&chl=").append(chartLabel);
		sb.append("&chd=s:").append(ChartHelper.getGoogleSimpleEncode(data, maxInt));
		sb.append("&chco=ff0000");
		sb.append("&chf=bg,s,f0f8ff|c,s,f0f8ff");
		// The French title is URL-encoded as UTF-8 so its accented letter survives in the query
		// string.
		sb.append("&chtt=").append(URLEncoder.encode("Maturité", "UTF-8"));
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	public String getSeniorityChart() throws UnsupportedEncodingException {
		// Works like getAgeChart, but the date is converted to years of service and bucketed with
		// getSeniorityRange. The map here holds seniority buckets, and the slices are drawn in
		// blue.
		Collection<Object[]> coll = getDAO(Employee.class).getObjects("query_employee_count_by_senority");
		Map<String, Integer> ageRanges = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
		int totalEmp = 0;
		for(Object[] obj : coll) {
			if(obj[0]==null || ((Integer)obj[1])<=0) {
				continue;
			}
			String ageRange = getSeniorityRange(ConvertUtils.getAge((Date)obj[0]));
			int total;
			if(ageRanges.containsKey(ageRange)) {
				total = ageRanges.get(ageRange) + ((Integer)obj[1]);
				ageRanges.remove(ageRange);
			} else total = (Integer)obj[1];
			totalEmp += total;
			ageRanges.put(ageRange, total);
		}
		logger.debug("getSeniorityChart():Emp total="+totalEmp);
		int[] data = new int[ageRanges.size()];
		int index = 0;
		String chartLabel = null;
		for(Map.Entry<String, Integer> e : ageRanges.entrySet()) {
			data[index] = e.getValue();
			StringBuilder sb = new StringBuilder(URLEncoder.encode(e.getKey(), "UTF-8"));
			sb.append("[").append(data[index]).append("]");
			if(chartLabel==null) {
				chartLabel = sb.toString();
			} else {
				chartLabel = chartLabel.concat("|").concat(sb.toString());
			}
			index++;
		}
		int maxInt = ChartHelper.getMaxInt(data);
		StringBuilder sb = new StringBuilder(256);
		sb.append("chart?cht=p3");
		sb.append("&chs=500x175");
		sb.append("&chl=").append(chartLabel);
		sb.append("&chd=s:").append(ChartHelper.getGoogleSimpleEncode(data, maxInt));
		sb.append("&chco=0000ff");
		sb.append("&chf=bg,s,f0f8ff|c,s,f0f8ff");
		sb.append("&chtt=").append(URLEncoder.encode("Ancienneté", "UTF-8"));
		return sb.toString();
	}

	/**
	 * Rounds to one decimal place by scaling by 10, rounding, then dividing by 10. For example,
	 * percent(1, 3) gives 33.333 × 10 = 333.33, which rounds to 333 and becomes "33.3%". With x
	 * and total both zero, the result is NaN, which Math.round turns into 0, giving "0.0%".
	 */
	public static String percent(int x, int total) {
		double percent = Math.round((double)x * 100.00 / total * 10.00) / 10.00;
		return String.valueOf(percent).concat("%");
	}

	/**
	 * Bounds are tested with strict greater-than, so an age exactly on a bound falls in the lower
	 * bucket. An age of 25.0 gives "18-25 ans", 25.1 gives "25-35 ans", and exactly 18 gives the
	 * under-18 label.
	 */
	private static String getAgeRange(float age) {
		String rng = "en-dessous de 18 ans";
		if(age > 65) {
			rng = "au-delà de 65 ans";
		} else if(age > 55) {
			rng = "55-65 ans";
		} else if(age > 45) {
			rng = "45-55 ans";
		} else if(age > 35) {
			rng = "35-45 ans";
		} else if(age > 25) {
			rng = "25-35 ans";
		} else if(age > 18) {
			rng = "18-25 ans";
		}
		return rng;
	}

	/**
	 * Strict greater-than here as well. A seniority of exactly 1 year stays in "en dessous de 1
	 * an", 3.0 gives "1-3 ans", and 20.5 gives "au-delà de 20 ans".
	 */
	private static String getSeniorityRange(float seniority) {
		String rng = "en dessous de 1 an";
		if(seniority > 20) {
			rng = "au-delà de 20 ans";
		} else if(seniority > 15) {
			rng = "15-20 ans";
		} else if(seniority > 10) {
			rng = "10-15 ans";
		} else if(seniority > 5) {
			rng = "5-10 ans";
		} else if(seniority > 3) {
			rng = "3-5 ans";
		} else if(seniority > 1) {
			rng = "1-3 ans";
		}
		return rng;
	}

	@SuppressWarnings("unchecked")
	public Collection<CityCount> getEmployeesByCity() {
		// Rows are expected as [city, type, Integer count]. A null result gives an empty
		// collection.
		Collection<Object[]> coll = getDAO(Employee.class).getObjects("query_employee_count_by_city");
		// Keys are ordered by CityComparator, so the values view comes back in that city order.
		Map<String, CityCount> map = new TreeMap<String, CityCount>(new CityComparator());
		if(coll != null) {
			//field1=city, field2=type, field3=count
			for(Object[] obj : coll) {
				// A consultant row is dropped before it reaches any CityCount, so it never shows
				// up in that city's type map.
				if(((String)obj[1]).equals("consultant") && !manageConsultants) continue;
				String city = (String)obj[0];
				// The first row for a city creates its CityCount, and later rows for the same key
				// are merged into it by type.
				if(map.containsKey(city)) {
					map.get(city).add(obj);
				} else map.put(city, new CityCount(obj));
			}
		}
		return map.values();
	}

	//Advances
	@SuppressWarnings("unchecked")
	public Collection<AdvanceOnSalary> getDeferredAdvances() {
		return getDAO(AdvanceOnSalary.class).getObjects("query_deferred_advances");
	}

	public Map<String, String> getAdvanceTotals() {
		// Expects a single row of three Double sums followed by a count. It returns null when the
		// query yields no row.
		Object[] obj = (Object[]) getDAO(AdvanceOnSalary.class).getSingleObject("query_advance_totals_sql");
		if(obj == null) return null;
		Map<String, String> amounts = new HashMap<String, String>();
		// The three sums are formatted as Money in HTG. The count is passed through String.valueOf
		// unchanged.
		amounts.put("amount", Money.getInstance(((Double)obj[0]).doubleValue(), "HTG").toString());
		amounts.put("balance", Money.getInstance(((Double)obj[1]).doubleValue(), "HTG").toString());
		amounts.put("versement", Money.getInstance(((Double)obj[2]).doubleValue(), "HTG").toString());
		amounts.put("count", String.valueOf(obj[3]));
		return amounts;
	}

	//EmploymentTermination approval queue
	@SuppressWarnings("unchecked")
	public Collection<EmployeeRecord> getTerminationApprovalQueue() {
		final Collection<EmployeeRecord> coll = getDAO(EmploymentTermination.class).getObjects("query_all_employment_terminations_in_approval_queue");
		// Every EmployeeRecord queue below goes through the same filter, so they all share its
		// consultant and managed-employee rules and its TreeSet ordering.
		return filter(coll);
	}

	//EmploymentTermination in non-conclusive state
	@SuppressWarnings("unchecked")
	public Collection<EmployeeRecord> getInconclusiveEmploymentTerminations() {
		final Collection<EmployeeRecord> coll = getDAO(EmploymentTermination.class).getObjects("query_all_inconclusive_employment_terminations");
		return filter(coll);
	}

	//EmploymentActivation approval queue
	@SuppressWarnings("unchecked")
	public Collection<EmployeeRecord> getActivationApprovalQueue() {
		final Collection<EmployeeRecord> coll = getDAO(EmploymentActivation.class).getObjects("query_all_employment_activations_in_approval_queue");
		return filter(coll);
	}

	//EmploymentActivation in non-conclusive state
	@SuppressWarnings("unchecked")
	public Collection<EmployeeRecord> getInconclusiveEmploymentActivations() {
		final Collection<EmployeeRecord> coll = getDAO(EmploymentActivation.class).getObjects("query_all_inconclusive_employment_activations");
		return filter(coll);
	}

	//UnpaidLeave approval queue
	@SuppressWarnings("unchecked")
	public Collection<EmployeeRecord> getUnpaidLeaveApprovalQueue() {
		final Collection<EmployeeRecord> coll = getDAO(UnpaidLeave.class).getObjects("query_all_unpaid_leaves_in_approval_queue");
		return filter(coll);
	}

	//UnpaidLeave in inconclusive state
	@SuppressWarnings("unchecked")
	public Collection<EmployeeRecord> getInconclusiveUnpaidLeaves() {
		final Collection<EmployeeRecord> coll = getDAO(UnpaidLeave.class).getObjects("query_all_inconclusive_unpaid_leaves");
		return filter(coll);
	}

	//All active UnpaidLeave
	@SuppressWarnings("unchecked")
	public Collection<EmployeeRecord> getActiveUnpaidLeaves() {
		final Collection<EmployeeRecord> coll = getDAO(UnpaidLeave.class).getObjects("query_all_active_unpaid_leaves");
		return filter(coll);
	}

	//All unapproved EmployeeAbsence
	@SuppressWarnings("unchecked")
	public Collection<EmployeeRecord> getUnapprovedEmployeeAbsences() {
		final Collection<EmployeeRecord> coll = getDAO(Absence.class).getObjects("unapproved_absences");
		return filter(coll);
	}

	//All active EmployeeAbsence
	@SuppressWarnings("unchecked")
	public Collection<EmployeeRecord> getEmployeesAbsent() {
		final Collection<EmployeeRecord> coll = getDAO(Absence.class).getObjects("active_absences");
		return filter(coll);
	}

	//All upcoming EmployeeAbsence
	@SuppressWarnings("unchecked")
	public Collection<EmployeeRecord> getUpcomingEmployeeAbsences() {
		final Collection<EmployeeRecord> coll = getDAO(Absence.class).getObjects("upcoming_absences");
		return filter(coll);
	}

	//EmployeeMovement approval queue
	@SuppressWarnings("unchecked")
	public Collection<EmployeeMovement> getMovementApprovalQueue() {
		final Collection<EmployeeMovement> coll = getDAO(EmployeeMovement.class).getObjects("query_all_employee_movements_in_approval_queue");
		// Movements use filterMvt, which also checks the movement type against the subsidy and
		// allowance flags.
		return filterMvt(coll);
	}

	//EmployeeMovement in non-conclusive state
	@SuppressWarnings("unchecked")
	public Collection<EmployeeMovement> getInconclusiveMovements() {
		final Collection<EmployeeMovement> coll = getDAO(EmployeeMovement.class).getObjects("query_all_inconclusive_employee_movements");
		return filterMvt(coll);
	}

	/**
	 * A movement is kept only if it passes all four checks: the consultant employee check, the
	 * managed employee check, the subsidy type check and the frais type check. The result is a
	 * TreeSet, so it follows EmployeeMovement's natural order, and movements that compare equal
	 * collapse into one.
	 */
	private Collection<EmployeeMovement> filterMvt(Collection<EmployeeMovement> inColl) {
		Collection<EmployeeMovement> outColl = new TreeSet<EmployeeMovement>();
		if(inColl==null || inColl.isEmpty()) return outColl;
		for(EmployeeMovement mvt : inColl) {
			if(mvt.getEmployee().isTypeConsultant() && !manageConsultants) continue;
			if(mvt.getEmployee().isManaged() && !viewManaged) continue;
			if(mvt.getType().isSubvention() && !manageSubsidies) continue;
			if((mvt.getType().isFrais() || mvt.getType().isAutresFrais()) && !manageAllowances) continue;
			outColl.add(mvt);
		}
		return outColl;
	}

	/**
	 * A record is dropped if its employee is a consultant and manageConsultants is false, or is
	 * managed and viewManaged is false. Null or empty input gives an empty set. Output follows the
	 * records' natural order, which TreeSet needs them to be Comparable for, and records that
	 * compare equal are kept only once.
	 */
	private Collection<EmployeeRecord> filter(Collection<EmployeeRecord> inColl) {
		Collection<EmployeeRecord> outColl = new TreeSet<EmployeeRecord>();
		if(inColl==null || inColl.isEmpty()) return outColl;
		for(EmployeeRecord record : inColl) {
			if(record.getEmployee().isTypeConsultant() && !manageConsultants) continue;
			if(record.getEmployee().isManaged() && !viewManaged) continue;
			outColl.add(record);
		}
		return outColl;
	}

	/**
	 * Utility class used to hold details of type/employees by city
	 */
	public static class CityCount {
		/**
		 * The city name that add compares incoming rows against. It is null after the no-argument
		 * constructor, in which case add throws a NullPointerException until setCity is called.
		 */
		private String city;
		/**
		 * Maps each employee type to its summed count. Only the three-argument constructor creates
		 * this map.
		 */
		private Map<String, Integer> typeCount;

		public CityCount() {
			super();
		}

		public CityCount(String city, String type, int count) {
			super();
			this.city = city;
			typeCount = new HashMap<String, Integer>();
			typeCount.put(type, Integer.valueOf(count));
		}

		/**
		 * Expects the same [city, type, Integer count] row shape that getEmployeesByCity reads.
		 */
		public CityCount(Object[] obj) {
			this((String)obj[0], (String)obj[1], ((Integer)obj[2]).intValue());
		}

		/**
		 * Returns false and changes nothing when the row's city is not equal to this one.
		 * Otherwise it adds the row's count to its type. For example, consultant=2 followed by
		 * ["X","consultant",3] leaves consultant=5.
		 */
		public boolean add(Object[] obj) {
			if(!city.equals(obj[0])) return false;
			String type = (String)obj[1];
			int count = ((Integer)obj[2]).intValue();
			if(typeCount.containsKey(type)) {
				count += typeCount.get(type).intValue();
				typeCount.remove(type);
			}
			typeCount.put(type, count);
			return true;
		}

		public String getCity() {
			return city;
		}

		public void setCity(String city) {
			this.city = city;
		}

		public Map<String, Integer> getTypeCount() {
			return typeCount;
		}

		public void setTypeCount(Map<String, Integer> typeCount) {
			this.typeCount = typeCount;
		}
	}

	/**
	 * Compares city names with a French Collator, fetched anew on each call.
	 */
	public static class CityComparator implements Comparator<String> {
		@Override
		public int compare(String o1, String o2) {
			String oo1 = o1;
			// The Port-au-Prince region name, matched ignoring case, gets a '_' prefix. Its
			// position is then set by how the collator ranks '_', not by the name's first letter.
			if(Department.REGION_PORT_AU_PRINCE.equalsIgnoreCase(o1)) oo1 = "_".concat(oo1);
			String oo2 = o2;
			if(Department.REGION_PORT_AU_PRINCE.equalsIgnoreCase(o2)) oo2 = "_".concat(oo2);
			return Collator.getInstance(Locale.FRENCH).compare(oo1, oo2);
		}
	}
}
