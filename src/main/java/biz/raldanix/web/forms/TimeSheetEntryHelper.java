package biz.raldanix.web.forms;

import biz.raldanix.payroll.OverTimeUnit;
import biz.raldanix.payroll.TimeSheetEntry;
import biz.raldanix.util.ConvertUtils;

/**
 * JavaBean-holder class used for capturing individual timesheet entries
 */
public class TimeSheetEntryHelper implements Comparable 
{	
	public static String KEY_REGULAR_HOURS = "REGULAR";
	public static String KEY_BONUS_HOURS = "BONUS";
	
	private String date;
	private String timeIn;
	private String timeOut;
	private String regularHours;
	private String bonusHours;
	private String otRegularHours;	// overtime hours regular (i.e. 1.5x)
	private String otDoubleHours;		// overtime hours double (i.e. 2.0x)
	private String otDoubleExtHours;	// overtime hours extended_double (i.e. 2.5x)
	private String note;
	
	private String key;
	private boolean deleted;
	
	/**
	 * the default ctor.
	 */
	public TimeSheetEntryHelper() { }
	
	/**
	 * Ctor that uses a persistent TimeSheetEntry bean to initialize its data members.
	 */
	public TimeSheetEntryHelper(TimeSheetEntry bean) {
		// populate is final, so calling it from the constructor cannot reach a subclass override
		// on a half-built object.
		this.populate(bean);
	}

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	/**
	 * Blank or "-1" both map to -1, the marker for an unsaved entry; a non-numeric key prints its
	 * trace and yields null.
	 */
	public Long getKeyAsLong()
	{
		Long retVal = null; 
		if (ConvertUtils.isBlank(this.key) || "-1".equals(this.key))
			retVal = new Long(-1);
		else {
			try {
				retVal = Long.valueOf(this.key);
			}
			catch(NumberFormatException nme) 
			{
				// non-numeric key: report it and return null
				nme.printStackTrace();
			}
		}
		return retVal;
	}

	public String getDate() { return date; }
	public void setDate(String date) { this.date = date; }

	public String getTimeOut() { return timeOut; }
	public void setTimeOut(String timeOut) { this.timeOut = timeOut; }
	
	public String getTimeIn() { return timeIn; }
	public void setTimeIn(String timeIn) { this.timeIn = timeIn; }
	
	public String getRegularHours() { return regularHours; }
	public void setRegularHours(String regularHours) { this.regularHours = regularHours; }
	
	public String getBonusHours() { return bonusHours; }
	public void setBonusHours(String bonusHours) { this.bonusHours = bonusHours; }
	
	public String getOTRegularHours() { return otRegularHours; }
	public void setOTRegularHours(String otRegularHours) { this.otRegularHours = otRegularHours; }
	
	public String getOTDoubleHours() { return otDoubleHours; }
	public void setOTDoubleHours(String otDoubleHours) { this.otDoubleHours = otDoubleHours; }

	public String getOTDoubleExtHours() { return otDoubleExtHours; }
	public void setOTDoubleExtHours(String otDoubleExtHours) { this.otDoubleExtHours = otDoubleExtHours; }
	
	public String getNote() { return note; }
	public void setNote(String note) { this.note = note;	}
	
	public boolean isDeleted() { return deleted; }
	public void setDeleted(boolean deleted) { this.deleted = deleted; }
	
	/**
	 * populates the string members of this bean using data from the specified 
	 * persistent bean. 
	 */
	public final void populate(TimeSheetEntry bean)
	{
		// The persistent bean must carry a non-null key; it is stored as text, so "-1" survives
		// the round trip.
		this.key = bean.getKey().toString();
		this.note = (bean.getNote() != null) ? bean.getNote() : "";
		// The date is kept in escaped form; getTimeSheetEntry parses it back with
		// ESCAPE_DATE_PATTERN, so the two formats must stay matched.
		String date = ConvertUtils.toEscape(bean.getDate());
		this.date = (date != null) ? date : "";
		this.timeIn = (bean.getTimeIn() != null) ? bean.getTimeIn() : "";
		this.timeOut = (bean.getTimeOut() != null) ? bean.getTimeOut() : "";
		// Zero hours show as a blank field, e.g. 0.0F gives "" and 7.5F gives "7.5";
		// getTimeSheetEntry maps blank back to 0.0F.
		this.regularHours = (bean.getRegularHours() != 0.0F ) ? String.valueOf(bean.getRegularHours()) : "";
		this.bonusHours = (bean.getBonusHours() != 0.0F) ? String.valueOf(bean.getBonusHours()) : "";
		if (bean.getOverTime() != null)
		{
			this.otRegularHours = (bean.getOverTime().getHoursRegular() != 0.0F) ? String.valueOf(bean.getOverTime().getHoursRegular()) : "";
			this.otDoubleHours = (bean.getOverTime().getHoursDouble() != 0.0F) ? String.valueOf(bean.getOverTime().getHoursDouble()) : "";
			this.otDoubleExtHours = (bean.getOverTime().getHoursDoubleExtended() != 0.0F) ? String.valueOf(bean.getOverTime().getHoursDoubleExtended()) : "";
		}
		else {
			this.otRegularHours = "";
			this.otDoubleHours = "";
			this.otDoubleExtHours = "";
		}
		// A freshly populated entry is never marked deleted, even if this helper was reused.
		this.deleted = false;
	}
	
	/**
	 * returns the corresponding biz.raldanix.payroll.TimeSheetEntry object
	 * which is bounded to this timesheetentry UI object.
	 * <p>
	 * NOTE: each string-based data member of this timesheetentry is 
	 * translated to its counterpart in the persistent bean; unparsable
	 * hour values are stored as zero.
	 * </p>
	 * 
	 * @param bean an existing persistent bean to be populated
	 * @return the fully populated persisted-version of this object, or null
	 *         when this entry is deleted or empty
	 */
	public TimeSheetEntry getTimeSheetEntry(TimeSheetEntry bean)
	{
		TimeSheetEntry entry = null;
		// Returns null for deleted entries and for entries missing a date or time-in, so callers
		// must handle null.
		if (!this.deleted && !this.isEmpty())
		{
			if (bean == null)
				entry = new TimeSheetEntry();
			else
				entry = bean;
						
			//
			// note: date and timein are always populated at this point
			//
			if (!ConvertUtils.isBlank(this.key) && !"-1".equals(this.key))
			{
				// A non-numeric key leaves the passed bean's existing key untouched.
				try {
					entry.setKey(Long.valueOf(this.key));
				}
				catch(NumberFormatException nme){
					nme.printStackTrace();	
				}
			}
			else
				entry.setKey(new Long(-1));

			if (!ConvertUtils.isBlank(this.note))
				entry.setNote(this.note);
			else
				entry.setNote(null);
			
			
			if (!ConvertUtils.isBlank(this.date))
				entry.setDate(ConvertUtils.getDate(this.date, ConvertUtils.ESCAPE_DATE_PATTERN));
			else
				entry.setDate(null);
			
			if (!ConvertUtils.isBlank(this.timeIn))
				entry.setTimeIn(this.timeIn);
			else
				entry.setTimeIn(null);
			
			if (!ConvertUtils.isBlank(this.timeOut))
				entry.setTimeOut(this.timeOut);
			else
				entry.setTimeOut(null);
			
			if (!ConvertUtils.isBlank(this.regularHours))
			{
				try {
					entry.setRegularHours(Float.parseFloat(this.regularHours));
				}
				catch(NumberFormatException nfe)
				{
					entry.setRegularHours(0.0F);
					nfe.printStackTrace(); 
				}
			}
			else
				entry.setRegularHours(0.0F);
			
			if (!ConvertUtils.isBlank(this.bonusHours))
			{
				try {
					entry.setBonusHours(Float.parseFloat(this.bonusHours));
				}
				catch(NumberFormatException nfe)
				{
					entry.setBonusHours(0.0F);
					nfe.printStackTrace(); 
				}
			}
			else
				entry.setBonusHours(0.0F);

			//
			// OT are optional entries. only formulate OverTime objects
			// when the user transaction expects it.
			//
			boolean isNewUnit = false;
			// An existing overtime unit is updated in place and stays attached even when all its
			// hours end up zero.
			OverTimeUnit unit = entry.getOverTime();
			if (unit == null)
			{
				isNewUnit = true;
				unit = new OverTimeUnit();
			}
			if (!ConvertUtils.isBlank(this.otRegularHours))
			{
				try {
					unit.setHoursRegular(Float.parseFloat(this.otRegularHours));
				}
				catch(NumberFormatException nfe)
				{
					unit.setHoursRegular(0.0F);
					nfe.printStackTrace(); 
				}
			}
			else
				unit.setHoursRegular(0.0F);
			
			if (!ConvertUtils.isBlank(this.otDoubleHours))
			{
				try {
					unit.setHoursDouble(Float.parseFloat(this.otDoubleHours));
				}
				catch(NumberFormatException nfe)
				{
					unit.setHoursDouble(0.0F);
					nfe.printStackTrace(); 
				}
			}
			else
				unit.setHoursDouble(0.0F);
			
			if (!ConvertUtils.isBlank(this.otDoubleExtHours))
			{
				try {
					unit.setHoursDoubleExtended(Float.parseFloat(this.otDoubleExtHours));
				}
				catch(NumberFormatException nfe)
				{
					unit.setHoursDoubleExtended(0.0F);
					nfe.printStackTrace(); 
				}
			}
			else
				unit.setHoursDoubleExtended(0.0F);
			
			//
			// ONLY attach a newly created overtime unit object
			// to the timesheetentry when it is NOT empty. 
			if (isNewUnit && !unit.isEmpty())
				entry.setOverTime(unit);
		}
		return entry;
	}

	// used for checking whether the timein or date details are
	// missing
	public boolean isEmpty()
	{
		boolean isEmpty = false;
		if (ConvertUtils.isBlank(this.date))
			isEmpty = true;
		else if (ConvertUtils.isBlank(this.timeIn)) 
			isEmpty = true;
		else	// timeOut is OPTONAL
			isEmpty = false;
		return isEmpty;
	}
	
	// used to check if this helper is pointing to an object already persisted
	// in the backend.
	// we'll simply check if it has a positive Long key
	public boolean isPersistent()
	{
		boolean isPersistent = false;
		if (!ConvertUtils.isBlank(this.key) && !"-1".equals(this.key)) {
			try {
				Long bLong = Long.parseLong(this.key);
				// Only keys above zero are persistent; 0 or other negative numbers are not.
				if (bLong > 0) 
					isPersistent = true;
			}
			catch(NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}
		
		return isPersistent;
	}
	
	// used for checking whether all details are missing
	public boolean isBlank()
	{
		String[] details = new String[] {
			this.key,
			this.date,
			this.timeIn,
			this.timeOut,
			this.regularHours,
			this.bonusHours,
			this.otRegularHours,
			this.otDoubleHours,
			this.otDoubleExtHours
		};
		boolean isblank = true;
		// Stops at the first non-blank field; note is not checked, so an entry with only a note
		// still counts as blank.
		for(int i=0;(i < details.length) && isblank;i++)
			isblank = ConvertUtils.isBlank(details[i]);
		return isblank;
	}
	
	/*
	 * compare 2 TimeSheetEntries by their date, timein and timeout.
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Object other) 
	{
		TimeSheetEntryHelper bOther = (TimeSheetEntryHelper)other;
		String base = "";
		int result = 0;
		
		// entries without a date are equal to each other and sort after dated entries
		if (!(ConvertUtils.isBlank(this.date) || ConvertUtils.isBlank(bOther.getDate()))) 
		{
			// Ordering is a plain string comparison of date, time-in and time-out joined together.
			// It is chronological only if those formats sort textually. Time-in and time-out on
			// both sides must be non-null, since concat rejects null.
			base = base.concat(this.date);
			base = base.concat(this.timeIn);
			base = base.concat(this.timeOut);
			String goal = bOther.getDate();
			goal = goal.concat(bOther.getTimeIn());
			goal = goal.concat(bOther.getTimeOut());		
			result = base.compareTo(goal);
			return result;
		}
		else if (ConvertUtils.isBlank(this.date) && ConvertUtils.isBlank(bOther.getDate()))
			return result;
		else
			return ConvertUtils.isBlank(this.date) ? 1 : -1;
	}
}
