/*
 * Holds one time sheet and its entries for a Struts form, along with a fixed-size array of entry
 * helpers, the chosen time period key and a reopen flag. populateView copies a loaded sheet into
 * the form. Struts then binds request values into the helpers. validate normalizes and checks
 * those values and resolves the chosen period into loadedTimePeriod. populateModel writes
 * everything back onto the sheet, so validate must run before populateModel on the same instance.
 * getTimePeriods builds the period choices, and the static search methods check read access before
 * running named queries and handing the results to QuickSearchAction.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.TimePeriod;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Employee;
import biz.raldanix.base.PreferenceSet;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.payroll.TimeSheet;
import biz.raldanix.payroll.TimeSheetEntry;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Frequency;
import biz.raldanix.util.Utils;
import biz.raldanix.web.App;
import biz.raldanix.web.actions.QuickSearchAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;

/**
 * The Viewbean wrapper for a {@link TimeSheet} object and its entries.
 */
public class TimeSheetVB extends Viewbean
{
	protected static Log logger = LogFactory.getLog(TimeSheetVB.class);

	/**
	 * Number of entry rows that reset and populateView allocate for an editable sheet. The blank
	 * rows beyond the saved entries are what lets a user add new entries in the form.
	 */
	public static int ENTRIES_SIZE = 31;
	
	/** 
	 * Key of the time period selected in the form for this timesheet.
	 */
	private Long timePeriodKey;
	
	/**
	 * Set only by validate and read by populateModel, so its value carries from one call to the
	 * next. It is null when no period key was submitted or the key did not load a period.
	 */
	private TimePeriod loadedTimePeriod;
	/**
	 * Guards loadPreferences so that getTimePeriods reads the payroll preference once per
	 * instance. reset does not clear it, so frequency keeps its value across form resets.
	 */
	private boolean prefsLoaded;
	
	/** 
	 * Flag to indicate if a closed timesheet needs to be re-opened (closedFlag=false).
	 */
	private boolean reopen;
	/**
	 * Indexed by row. Field errors are keyed "sheetEntries[i]" to match the
	 * getSheetEntries/setSheetEntries property name.
	 */
	private TimeSheetEntryHelper[] entries = new TimeSheetEntryHelper[ENTRIES_SIZE];
	/**
	 * Overtime frequency read from the payroll preferences. When it is null, getTimePeriods falls
	 * back to the "monthly" frequency value.
	 */
	private Frequency frequency;
	
	public TimeSheetVB()
	{
		super(TimeSheet.class.getName());
		// Hands the Viewbean base the member names "entries" and "auditTrails" and the name of the
		// browse query; those names are used as they stand.
		setLazyMembers(new String[] {"entries", "auditTrails"});
		setBrowseQuery("load_all_timesheets");
	}
	
	/* (non-Javadoc)
	 * @see biz.raldanix.web.forms.Viewbean#getSecurityMap()
	 */
	public Map<String, String> getSecurityMap()
	{
		// Maps each action name to the security property key for that action. The static search
		// methods test the user against getSecurityProperty("read") unless the user has the "omni"
		// role.
		Map<String, String> map = new HashMap<String, String>();
		map.put("create", "security.timeSheet.create");
		map.put("read", "security.timeSheet.read");
		map.put("update", "security.timeSheet.update");
		map.put("delete", "security.timeSheet.delete");
		map.put("incinerate", "security.timeSheet.incinerate");
		map.put("close", "security.timeSheet.close");
		map.put("reopen", "security.timeSheet.reopen");
		
		map.put("overtime", "security.timeSheet.entry.overtimeHours");
		map.put("bonus", "security.timeSheet.entry.bonusHours");
		
		map.put("generate", "security.timeSheet.generatePayment");
		map.put("removeOTPayment", "security.timeSheet.removeUnapprovedPayment");
		
		return map;
	}
		
	public void setBean(TimeSheet timeSheet)
	{
		setDatabean(timeSheet);
	}
	
	public TimeSheet getBean()
	{
		return (TimeSheet) getDatabean();
	}

	public String getBeanDescription()
	{
		// Gives null when no sheet has been set yet, instead of failing on getBean().
		return getBean() == null ? null : getBean().getText();
	}

	/**
	 * @param timePeriodKey The timePeriodKey to set.
	 */
	public void setTimePeriodKey(Long timePeriodKey)
	{
		this.timePeriodKey = timePeriodKey;
	}

	/**
	 * @return Returns the timePeriodKey.
	 */
	public Long getTimePeriodKey()
	{
		return timePeriodKey;
	}

	/**
	 * Flag to indicate if a closed timesheet needs to be re-opened (closedFlag=false).
	 * @return reopen TimeSheet needs to be re-opened.
	 */
	public boolean isReOpen()
	{
		return reopen;
	}

	/**
	 * @param reopen The reopen to set.
	 */
	public void setReOpen(boolean reopen)
	{
		this.reopen = reopen;
	}

	public void setSheetEntries(TimeSheetEntryHelper[] timeSheetEntries)
	{
		// Replaces the whole row array. validateEntries and populateModel then walk whatever array
		// is set here.
		this.entries = timeSheetEntries;
	}
	
	public TimeSheetEntryHelper[] getSheetEntries()
	{
		return entries;
	}
	
	/* (non-Javadoc)
	 * @see biz.raldanix.web.forms.Viewbean#getSearchSelectClause()
	 */
	public String getSearchSelectClause()
	{
		// Builds the select clause for searches. Each row goes through a TimeSheet constructor
		// with fifteen arguments: sheet fields, employee name parts, department name, period label
		// and dates, and the payment print date.
		StringBuffer buffer = new StringBuffer(400);
		buffer.append("SELECT DISTINCT new biz.raldanix.payroll.TimeSheet(BEAN.key, BEAN.parentKey, BEAN.closed, BEAN.paymentCreationDate, BEAN.active, BEAN.deleted, ");
		buffer.append("               emp.key, emp.firstName, emp.middleName, emp.lastName, dept.name, ");
		buffer.append("               tp.label, tp.beginDate, tp.endDate, pmnt.printDate) ");
		buffer.append(" FROM biz.raldanix.payroll.TimeSheet as BEAN ");
		// Outer joins keep sheets that have no time period, payment, employee or department, with
		// those columns returned as null.
		buffer.append(" LEFT OUTER JOIN BEAN.timePeriod as tp ");
		buffer.append(" LEFT OUTER JOIN BEAN.payment as pmnt ");
		buffer.append(" LEFT OUTER JOIN BEAN.employee as emp ");
		buffer.append(" LEFT OUTER JOIN emp.department as dept ");
		// The "entry" alias lets the entry.timeIn, entry.timeOut and entry.date search fields
		// filter on entries. Joining one row per entry is why the select uses DISTINCT, which
		// keeps a sheet from appearing once per entry.
		buffer.append(" left join BEAN.entries as entry ");
		return buffer.toString();
	}

	/* (non-Javadoc)
	 * @see biz.raldanix.web.forms.Viewbean#getSearchFields()
	 */
	public List<LabelValueBean> getSearchFields()
	{
		// Falls back to French (France) when no locale is set, so the labels still resolve.
		Locale locale = getLocale();
		if(locale == null)
		{
			locale = new Locale("fr", "FR");
		}
		
		List<LabelValueBean> list = new ArrayList<LabelValueBean>();
		// Loads the message resources before i18n is used for the labels below.
		loadResources();
		// Each value has the form "path[type]". The path refers to the BEAN, emp, dept, tp or
		// entry aliases of getSearchSelectClause, and the bracketed word names how the search
		// input is typed, for example date, integer, boolean or string-uppercase.
		list.add(new LabelValueBean(i18n.getMessage(locale, "text.date"), "BEAN.date[date]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.firstname"), "emp.firstName[string-uppercase]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.lastname"), "emp.lastName[string-uppercase]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.idNo"), "emp.identification.number[string]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.birthDate"), "emp.birthDate[date]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.title"), "emp.title[string-uppercase]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.type"), "emp.type[string-uppercase]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.department"), "dept.name[string-uppercase]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.timeSheet.timePeriod.beginDate"), "tp.beginDate[date]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.timeSheet.timePeriod.endDate"), "tp.endDate[date]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.timePeriod.fiscalYear"), "tp.fiscalYear[integer]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.timePeriod.closed"), "BEAN.closed[boolean]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.payroll.field.closedDate"), "BEAN.closedDate[date]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.payroll.field.closedBy"), "BEAN.closedBy[string-uppercase]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.payroll.field.paymentCreationDate"), "BEAN.paymentCreationDate[date]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.payroll.field.paymentCreatedBy"), "BEAN.paymentCreatedBy[string-uppercase]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.timeSheetEntry.field.timeIn"), "entry.timeIn[string]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.timeSheetEntry.field.timeOut"), "entry.timeOut[string]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.timeSheetEntry.field.date"), "entry.date[date]"));

		list.add(new LabelValueBean(i18n.getMessage(locale, "text.notes"), "BEAN.note[string-uppercase]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdDate"), "BEAN.createdDate[date]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdBy"), "BEAN.createdBy[string-uppercase]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedDate"), "BEAN.datestamp[date]"));
		list.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]"));
		return list;
	}

	/**
	 * @return a collection of open time periods and their date ranges suitable for
	 * presentation to users, sorted by label.
	 */
	public Collection<LabelValueBean> getTimePeriods()
	{
		Collection<LabelValueBean> collection = new ArrayList<LabelValueBean>();

		logger.debug("getting all open time periods");
		
		// Loads frequency on first use, so the frequency filter below uses the payroll preference
		// rather than the default.
		if(!prefsLoaded) loadPreferences();
		
		DAOProxy dao = getDAO(TimePeriod.class);
		StringBuffer buffer = new StringBuffer();
		buffer.append("SELECT DISTINCT BEAN.key, BEAN.label, BEAN.beginDate, BEAN.endDate ");
		buffer.append(" FROM biz.raldanix.account.TimePeriod AS BEAN ");
		buffer.append(" WHERE BEAN.active=true AND BEAN.deleted=false");
		buffer.append(" AND BEAN.closedFlag=?");
		buffer.append(" AND BEAN.activatedFlag=?");
		buffer.append(" AND BEAN.partiallyDeactivatedFlag=?");
		
		// Only periods with fiscal year 0 are offered, together with the open, activated and not
		// partially deactivated flags bound below.
		buffer.append(" AND BEAN.fiscalYear=0");
		buffer.append(" AND BEAN.frequency=?");

		String query = buffer.toString();
		// The four types line up positionally with the four ? markers: closedFlag=false,
		// activatedFlag=true, partiallyDeactivatedFlag=false, and the frequency as a string.
		String types[] = new String[] {"boolean", "boolean", "boolean", "string"};
		Object[] params;
		
		if(frequency != null) params = new Object[] {Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, frequency.getValue()};
		else params = new Object[] {Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, "monthly"};

		// Each result row is an Object[] of key, label, begin date and end date, in the order of
		// the select list.
		Collection periods = dao.getObjects(query, params, types);

		// A saved timesheet whose time period is no longer open still needs
		// its own time period in the list.
		if(
			getBean().isPersistent() && 
			getBean().getTimePeriod() != null && 
			(
					getBean().getTimePeriod().isClosed() ||
					!getBean().getTimePeriod().isActivated() ||
					getBean().getTimePeriod().isPartiallyDeactivated()
			)
		)
		{
			// The query excludes closed, non-activated and partially deactivated periods, so the
			// period appended here cannot already be in the list. When the query returned null, a
			// new list is created to hold it.
			if(periods == null) periods = new ArrayList();
			final TimePeriod period = getBean().getTimePeriod();
			periods.add(new Object[] {period.getKey(), period.getLabel(), 
					period.getBeginDate(), period.getEndDate()});
		}
		
		if (periods != null)
		{
			for (final Iterator iter = periods.iterator(); iter.hasNext();)
			{
				final Object[] values = (Object[]) iter.next();

				// The label is the period's display text for its label and date range. The value
				// is the period key as a string, which the form binds back into timePeriodKey.
				collection.add(new LabelValueBean(TimePeriod.display((String) values[1], (Date) values[2],
						(Date) values[3]), values[0].toString()));

			}
		}
		// Sorting needs a List, so collection is always created as an ArrayList above.
		Collections.sort((List) collection, new LabelValueBeanComparator());
		
		return collection;
	}
	
	public void loadPreferences()
	{
		// Reads the overtime frequency from the payroll preference set. The preference key is
		// resolved through ViewUtils.getStaticValue.
		PreferenceSet set = App.getPref("preference.title.payroll");
		
		String otSettingStr = ViewUtils.getStaticValue("preference.key.payroll.overtime.frequency");
		try
		{
			frequency = set.getFrequencyValue(otSettingStr);
		}
		catch(IsManTypeConversionException e)
		{
			// A failed conversion of the preference value is rethrown as an unchecked
			// NullPointerException that carries the original message. In that case prefsLoaded
			// stays false, and the next getTimePeriods call tries again.
			throw new NullPointerException(e.getMessage());
		}
		
		prefsLoaded = true;
	}
	
	/** (non-Javadoc)
	 * @see biz.raldanix.web.forms.Viewbean#reset(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request)
	{
		// After the base reset, the row array is rebuilt with 31 blank helpers, so every indexed
		// row property Struts binds from the request has an object to bind into.
		super.reset(mapping, request);
		entries = new TimeSheetEntryHelper[ENTRIES_SIZE];
		for(int i = 0; i < entries.length; i++)
		{
			entries[i] = new TimeSheetEntryHelper();
		}
		
		// Clears the reopen flag and the period choice, so values from an earlier request do not
		// survive. loadedTimePeriod and frequency are not cleared here.
		reopen = false;
		timePeriodKey = null;
	}

	/**
	 * Assumes that the passed in parameter is of type Timesheet or otherwise throws
	 * a runtime {@link ClassCastException}.
	 * 
	 * @see biz.raldanix.web.forms.Viewbean#populateView(biz.raldanix.base.Databean,
	 *      javax.servlet.http.HttpServletRequest)
	 */
	public void populateView(final Databean databean, final HttpServletRequest request) throws Exception
	{
		// The cast in getBean makes a databean that is not a TimeSheet fail here with
		// ClassCastException.
		setDatabean(databean);
		final TimeSheet sheet = getBean();
		final List list = new ArrayList();

		// Copy the simple string proprties
		setProperty("note", sheet.getNote());

		// The employee is shown by name, or as an empty string when the sheet has none.
		setProperty("employee", sheet.getEmployee() == null ? "" : sheet.getEmployee().getName());

		// Only an open sheet preselects its period in timePeriodKey. For a closed sheet the key
		// keeps whatever value it had.
		if(!sheet.isClosed())
		{
			if(sheet.getTimePeriod() != null) timePeriodKey = sheet.getTimePeriod().getKey();
		}
		
		// Row sizing depends on the sheet's state. An active, not deleted, open sheet gets 31
		// rows. Any other sheet gets exactly as many rows as it has entries, so nothing blank can
		// be added to it.
		entries = null;
		if(sheet.isActive() && !sheet.isDeleted() && !sheet.isClosed())
		{
			entries = new TimeSheetEntryHelper[ENTRIES_SIZE];
		}

		if (sheet.getEntries() != null && !sheet.getEntries().isEmpty())
		{
			if(entries == null) entries = new TimeSheetEntryHelper[sheet.getEntries().size()];
			
			// Copied into a local list because Collections.sort needs a List, and the sheet's own
			// collection is left in its original order.
			list.addAll(sheet.getEntries());
			// Order the entries before assigning them to the rows
			Collections.sort(list);
			int i = 0;
			for (final Iterator iter = list.iterator(); iter.hasNext();)
			{
				// Example: an open sheet with 5 entries fills rows 0 to 4 here in sorted order.
				// The loop below then fills rows 5 to 30 with blank helpers.
				entries[i++] = new TimeSheetEntryHelper((TimeSheetEntry) iter.next());
			}
		}
		
		if(sheet.isActive() && !sheet.isDeleted() && !sheet.isClosed())
		{
			// Starts after the last filled row, so saved entries are not overwritten by blank
			// helpers.
			int i = list.size();
			for(; i < ENTRIES_SIZE; i++)
			{
				entries[i] = new TimeSheetEntryHelper();
			}

		}
		
		// A sheet that is not editable and has no entries still gets an array of 31 slots. Those
		// slots are left null rather than filled with helpers.
		if(entries == null)	entries = new TimeSheetEntryHelper[ENTRIES_SIZE];
	}
	
	/**
	 * @see biz.raldanix.web.forms.Viewbean#populateModel(javax.servlet.http.HttpServletRequest,
	 *      org.apache.struts.action.ActionMessages)
	 */
	public void populateModel(HttpServletRequest request, ActionMessages msgs) throws Exception
	{
		logger.debug(">populateModel(): populating the time sheet object...");

		TimeSheet sheet = getBean();
		
		// A closed timesheet can only be re-opened
		if(!sheet.isClosed())
		{
			// Runs before the period and entries are applied. A bad employee key is reported into
			// msgs rather than thrown.
			fillEmployee(request, msgs);
			
			logger.debug(">populateModel(): getting The time period...");
			// loadedTimePeriod is set in validation before this
			sheet.setTimePeriod(loadedTimePeriod);
			
			if(entries != null && entries.length > -1)
			{
				for(int i = 0; i < entries.length; i++)
				{
					// The helper turns its form fields into an entry. A null result together with
					// a persistent, deleted helper marks a saved entry to remove.
					TimeSheetEntry entry = entries[i].getTimeSheetEntry(null);
					if(entry != null)
					{
						// If its not persistent and not empty ..insert into parent object;
						// if its persistent and not empty copy the changes accordingly.
						if(!entry.isPersistent() && !entry.isEmpty())
						{
							// New, non-empty rows are added to the sheet. Rows that are new and
							// empty are skipped, so the unused blank rows of the form create
							// nothing.
							sheet.insertEntry(entry);
						}
						else if(entry.isPersistent() && !entry.isEmpty())
						{
							// Get the corresponding persistent entry that needs to be mutated!
							TimeSheetEntry persistentEntry = 
								(TimeSheetEntry) ConvertUtils.retrieveDatabean(sheet.getEntries(), entry.getKey());
											
							// The saved entry is found in the sheet's collection by the helper's
							// key and takes the edited values. A saved row left empty is not
							// changed.
							persistentEntry.copy(entry);
						}
					}
					else if(entries[i].isPersistent() && entries[i].isDeleted())
					{
						TimeSheetEntry persistentEntry = 
							(TimeSheetEntry) ConvertUtils.retrieveDatabean(sheet.getEntries(), entries[i].getKeyAsLong());

						// The helpers are derived from the entries and therefore, removing
						// a helper require removing the corresponding entry
						sheet.getEntries().remove(persistentEntry);
						// The entry is first taken out of the sheet's collection and then passed
						// to trash on the sheet.
						sheet.trash(persistentEntry);
					}
				}
			}			
		}
		else if(reopen)
		{
			// On a closed sheet, setting the reopen flag only clears the closed state. The
			// employee, period and entries submitted with it are not applied.
			sheet.setClosed(false);
		}

		// The note is written back in every case, including for closed sheets.
		sheet.setNote(stripBlanks((String) getProperty("note")));		
		logger.debug(">populateModel(): end");
	}
	
	/**
	 * @param request
	 * @param msgs
	 * @throws Exception
	 */
	private void fillEmployee(HttpServletRequest request, ActionMessages msgs) throws Exception
	{
		// Expects the display text to end with the employee key in square brackets. For example,
		// "Name [42]" yields the key text "42".
		String displayStr =  stripBlanks((String) getProperty("employee"));
		// Text without a trailing "]" is ignored, so the current employee stays unchanged.
		if(!isBlank(displayStr) && displayStr.endsWith("]"))
		{
			TimeSheet ts = getBean();

			// Takes everything between the first "[" and the final character. If there is no "[",
			// indexOf gives -1 and the text from the start is used, so "42]" also gives "42".
			String idStr = displayStr.substring(displayStr.indexOf('[') + 1, displayStr.length() - 1);
			logger.debug("fillPayee(): employee key " + idStr);
			try
			{
				Long payeeKey = Long.parseLong(idStr);
				
				// Loads the employee only when the key differs from the current one, so
				// resubmitting the same employee makes no DAO call and writes no audit trail.
				if(ts.getEmployee() == null || !payeeKey.equals(ts.getEmployee().getKey()))
				{
					DAOProxy dao = getDAO(Employee.class);
					Employee emp = (Employee) dao.load(payeeKey);

					// Record an audit trail when the employee of a saved time sheet changes
					if(ts.isPersistent())
					{
						StringBuilder bf = new StringBuilder(256);
						ViewUtils.logChanges(ts, emp.getName(), ts.getEmployee() == null ? "" : ts.getEmployee().getName(), null, bf);
						// An audit trail is inserted only when logChanges wrote more than one
						// character, and it is recorded under the request's remote user.
						if(bf.length() > 1)
						{
							ts.insertAuditTrail(request.getRemoteUser(), "audittrail.timesheet.employee.changed", bf.toString());
						}
					}
					
					ts.setEmployee(emp);
				}
			}
			catch(NumberFormatException e)
			{
				logger.error("Error converting the employee", e);
				// A key that is not a number is reported against the employee field, and the
				// sheet's employee stays unchanged.
				Utils.toActionMessages(e, msgs, "property(employee)");
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see org.apache.struts.action.ActionForm#validate(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
	 */
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
	{
		logger.debug(">validate(): begin...");
		ActionErrors errors = new ActionErrors();
		
		TimeSheet sheet = getBean();
			
		// Closed timesheets are not validated
		if(sheet.isClosed())
		{
			// A closed sheet skips every other check, so a reopen request on it passes validation.
			// loadedTimePeriod is not reset on this path.
			return errors;
		}
		else if (sheet.isBatched())
		{
			// Batched timesheets are not modifiable
			errors.add("formError", new ActionMessage("error.timeSheet.batch"));
			return errors; 
		}

		// These checks apply to the period currently stored on the sheet. The submitted period is
		// checked separately below.
		if(sheet.getTimePeriod() != null && !sheet.getTimePeriod().isActivated())
		{
			errors.add("formError", new ActionMessage("error.timePeriod.notActivated"));
		}
		else if(sheet.getTimePeriod() != null && sheet.getTimePeriod().isClosed())
		{
			errors.add("formError", new ActionMessage("error.timePeriod.closed"));
		}
				
		// The employee is required here, but the key inside the text is only parsed later, in
		// populateModel's fillEmployee.
		if(isBlank((String) getProperty("employee")))
		{
			errors.add("property(employee)", new ActionMessage("error.required"));
		}
		
		// Get the time-period and verify its non-null, non-closed and activated.
		loadedTimePeriod = null;
		if(timePeriodKey != null)
		{
    		// When the submitted key equals the key of the sheet's current period, that period
    		// object is reused. Otherwise the period is loaded by key through the TimePeriod DAO.
    		if(sheet.getTimePeriod() != null)
    		{
				if(sheet.getTimePeriod() == null || 
					timePeriodKey == null ||
					!timePeriodKey.equals(sheet.getTimePeriod().getKey())
				)
				{
					DAOProxy dao = getDAO(TimePeriod.class);
					loadedTimePeriod = (TimePeriod) dao.load(timePeriodKey);
				}
				else loadedTimePeriod = sheet.getTimePeriod();
    		}
    		else if(timePeriodKey != null)
    		{
    			DAOProxy dao = getDAO(TimePeriod.class);
    			loadedTimePeriod = (TimePeriod) dao.load(timePeriodKey);
    		}
		}
		
		// Only the first failing condition is reported. A partially deactivated period blocks only
		// sheets that have not been saved yet.
		if(loadedTimePeriod == null)
		{
			errors.add("timePeriodKey", new ActionMessage("error.required"));
		}
		else if(loadedTimePeriod.isClosed())
		{
			errors.add("formError", new ActionMessage("error.timePeriod.closed"));
		}
		else if(!loadedTimePeriod.isActivated())
		{
			errors.add("formError", new ActionMessage("error.timePeriod.notActivated"));
		}
		else if(!getBean().isPersistent() && loadedTimePeriod.isPartiallyDeactivated())
		{
			errors.add("formError", new ActionMessage("error.timePeriod.partiallyDeactivated"));
		}
		
		// Entries are validated even when the period check failed. With a null period, the
		// date-range check inside is skipped.
		validateEntries(errors, loadedTimePeriod);
		
		// Lists the property of every error in the debug log before returning.
		if (!errors.isEmpty())
		{
			logger.debug("validate: error property listing BEGIN");
			final Iterator iter = errors.properties();
			while (iter.hasNext())
			{
				logger.debug("validate: " + iter.next().toString());
			}
			logger.debug("validate: error property listing END");
		}

		logger.debug(">validate(): end");
		return errors;
	}
	
	/**
	 * Validates the non-deleted, non-empty entries: the date (converted from yyyyMMdd when needed)
	 * must be parseable and within the time period, time-in and time-out (converted from HHmm when
	 * needed) must be HH:mm, the hour fields must match {@link TimeSheetEntry#HOURS_REGEX} and
	 * new entries must not duplicate one already in the sheet.
	 * 
	 * @param errors
	 * @param timePeriod the time period to which the entry dates must belong, may be null.
	 */
	private void validateEntries(ActionMessages errors, TimePeriod timePeriod)
	{
		// Accepts times from 00:00 to 23:59 written as HH:mm.
		String pattern = "^(([0-1][0-9])|([2][0-3]))[:][0-5][0-9]$";
		String floatPattern = TimeSheetEntry.HOURS_REGEX;

		for(int i = 0; i < entries.length; i++)
		{
			// Rows that are deleted or left empty are not validated, so the unused blank rows
			// raise no errors.
			if(entries[i].isDeleted() || entries[i].isEmpty())
			{
				continue;
			}
			
			// Every message for a row is keyed by its indexed property name, for example
			// "sheetEntries[3]".
			String fieldName = "sheetEntries[".concat(String.valueOf(i)).concat("]");			
						
			// Make sure the date lies within given time period of the time sheet as well!
			if(!isBlank(entries[i].getDate()))
			{
				// Check to see if the date needs to be converted for escaped date handling!
				final String incomingDate = entries[i].getDate();
				// A compact eight-digit value made of a year starting with 20, a month from 01 to
				// 12 and two day digits is rewritten with hyphens after its fourth and sixth
				// characters. The helper keeps the rewritten value, which populateModel then uses.
				if(incomingDate.matches("^([2][0][0-9][0-9])(([1][0-2])|([0][1-9]))([0-3][0-9])$"))
				{
					final StringBuffer tmpBuf = new StringBuffer(15);
					tmpBuf.append(incomingDate.substring(0, 4));
					tmpBuf.append('-');
					tmpBuf.append(incomingDate.substring(4, 6));
					tmpBuf.append('-');
					tmpBuf.append(incomingDate.substring(6));
					
					entries[i].setDate(tmpBuf.toString());
					tmpBuf.setLength(0);
				}
				
				// The hyphenated or typed value is parsed with ConvertUtils.ESCAPE_DATE_PATTERN. A
				// null result is reported as a format error, and only a parsed date is checked
				// against the period.
				final Date enteredDate = ConvertUtils.getDate(entries[i].getDate(), ConvertUtils.ESCAPE_DATE_PATTERN);
				if (enteredDate == null)
				{
					errors.add(fieldName, new ActionMessage("error.date.format"));
				}
				else if(timePeriod != null && !timePeriod.hasDate(enteredDate))
				{
					errors.add(fieldName, new ActionMessage("error.timeSheet.dateNotWithinPeriod"));
				}
			}
			else
			{
				errors.add(fieldName, new ActionMessage("error.date.required"));
			}
			
			if(!isBlank(entries[i].getTimeIn()))
			{
				final String incomingTimeIn = entries[i].getTimeIn();
				// Compact times are expanded in place, so "0930" becomes "09:30". "2400" does not
				// match this pattern, stays as typed, and then fails the HH:mm check.
				if(incomingTimeIn.matches("^(([0-1][0-9])|([2][0-3]))[0-5][0-9]$"))
				{
					final StringBuffer tmpBuf = new StringBuffer(15);
					tmpBuf.append(incomingTimeIn.substring(0, 2));
					tmpBuf.append(':');
					tmpBuf.append(incomingTimeIn.substring(2));// HH:mm
					
					// Reset the value to default format
					entries[i].setTimeIn(tmpBuf.toString());
					tmpBuf.setLength(0);
				}
				
				if (!entries[i].getTimeIn().matches(pattern))
				{
					errors.add(fieldName, new ActionMessage("error.timeSheetEntry.time.format"));
				}				
			}
			else
			{
				errors.add(fieldName, new ActionMessage("error.timeSheetEntry.timeIn.required"));
			}
			
			if(!isBlank(entries[i].getTimeOut()))
			{
				final String incomingTimeOut = entries[i].getTimeOut();
				// Same compact-to-HH:mm rewrite as for time-in, applied to time-out.
				if(incomingTimeOut.matches("^(([0-1][0-9])|([2][0-3]))[0-5][0-9]$"))
				{
					final StringBuffer tmpBuf = new StringBuffer(15);
					tmpBuf.append(incomingTimeOut.substring(0, 2));
					tmpBuf.append(':');
					tmpBuf.append(incomingTimeOut.substring(2));// HH:mm
				
					// Reset the value to default format
					entries[i].setTimeOut(tmpBuf.toString());
					tmpBuf.setLength(0);
				}
				
				if (!entries[i].getTimeOut().matches(pattern))
				{
					errors.add(fieldName, new ActionMessage("error.timeSheetEntry.time.format"));
				}				
			}
			else
			{
				errors.add(fieldName, new ActionMessage("error.timeSheetEntry.timeOut.required"));
			}
					
			// Each hour field is optional, but when filled it must match
			// TimeSheetEntry.HOURS_REGEX. Every failing field adds the same message to the row.
			if (!isBlank(entries[i].getRegularHours()) && !entries[i].getRegularHours().matches(floatPattern))
			{
				errors.add(fieldName, new ActionMessage("error.timeSheetEntry.hours.format"));
			}
			
			if (!isBlank(entries[i].getBonusHours()) && !entries[i].getBonusHours().matches(floatPattern))
			{
				errors.add(fieldName, new ActionMessage("error.timeSheetEntry.hours.format"));
			}

			if (!isBlank(entries[i].getOTRegularHours()) && !entries[i].getOTRegularHours().matches(floatPattern))
			{
				errors.add(fieldName, new ActionMessage("error.timeSheetEntry.hours.format"));
			}
			
			if (!isBlank(entries[i].getOTDoubleHours()) && !entries[i].getOTDoubleHours().matches(floatPattern))
			{
				errors.add(fieldName, new ActionMessage("error.timeSheetEntry.hours.format"));
			}

			if (!isBlank(entries[i].getOTDoubleExtHours()) && !entries[i].getOTDoubleExtHours().matches(floatPattern))
			{
				errors.add(fieldName, new ActionMessage("error.timeSheetEntry.hours.format"));
			}
			
			// Only new rows are checked against the sheet's existing entries. A saved row being
			// edited is not flagged as a duplicate of itself.
			if(!entries[i].isPersistent() && getBean().has(entries[i].getTimeSheetEntry(null)))
			{
				errors.add(fieldName, new ActionMessage("error.timeSheetEntry.duplicate"));
			}
		}
	}
	
	/**
	 * A throwaway instance supplies the security key, the DAO and the form for
	 * QuickSearchAction.putResult.
	 */
	public static ActionForward searchByEmployeeName(String term, HttpServletRequest request, ActionMapping mapping)
	{
		TimeSheetVB tsVb = new TimeSheetVB();
		
		if(!request.isUserInRole("omni") && !request.isUserInRole(tsVb.getSecurityProperty("read")))
		{
			return mapping.findForward("access_denied");
		}
		
		// Use the text after the last space, or else after the last colon
		int index = term.lastIndexOf(' ');
		// With neither a space nor a colon, index stays -1 and the whole term is used. For
		// example, "dept: abc" yields "abc".
		if(index < 0) index = term.lastIndexOf(':');
		
		logger.debug("The relevant portion of the text:" + term.substring(index + 1));
		
		// Wraps the text in % on both sides, so the named query matches employee names that
		// contain it anywhere.
		final StringBuffer bf = new StringBuffer("%").append(term.substring(index + 1)).append("%");
		DAOProxy dao = tsVb.getDAO();
		Collection objs = dao.getObjects("timesheets_by_employee_name_quick_search", new String[] {"name"}, 
									new Object[] {bf.toString()}, new String[] {"string"});
		
		QuickSearchAction.putResult(tsVb, "timeSheetForm", objs, dao, request);	
		return new ActionForward("def.timeSheet.browse");
	}

	public static ActionForward searchLatest(HttpServletRequest request, ActionMapping mapping) throws IsManException
	{
		TimeSheetVB tsVb = new TimeSheetVB();
		
		if(!request.isUserInRole("omni") && !request.isUserInRole(tsVb.getSecurityProperty("read")))
		{
			return mapping.findForward("access_denied");
		}
		
		Collection objs = null;
		final int pageSize = 25;
		final int pageNumber = 1;
		DAOProxy dao = tsVb.getDAO();
		// Requests the first page of 25 sheets from the named list query and its count query. The
		// first element of the returned array is the result collection.
		Object[] outParams = dao.getObjectsByPage(pageSize, pageNumber, "load_all_timesheets", "timesheets_count_all", null, null);
		if(outParams != null) objs = (Collection) outParams[0];
		
		// When no page came back, objs is still null when it is handed to putResult.
		QuickSearchAction.putResult(tsVb, "timeSheetForm", objs, dao, request);	
		return new ActionForward("def.timeSheet.browse");
	}

	public static ActionForward searchUnpaid(HttpServletRequest request, ActionMapping mapping) throws IsManException
	{
		TimeSheetVB tsVb = new TimeSheetVB();
		
		if(!request.isUserInRole("omni") && !request.isUserInRole(tsVb.getSecurityProperty("read")))
		{
			return mapping.findForward("access_denied");
		}
		
		Collection objs = null;
		final int pageSize = 25;
		final int pageNumber = 1;
		DAOProxy dao = tsVb.getDAO();
		// Same paging as searchLatest, using the unpaid sheet and unpaid count queries.
		Object[] outParams = dao.getObjectsByPage(pageSize, pageNumber, "unpaid_timesheets", "timesheets_count_unpaid", null, null);
		if(outParams != null) objs = (Collection) outParams[0];
		
		QuickSearchAction.putResult(tsVb, "timeSheetForm", objs, dao, request);	
		return new ActionForward("def.timeSheet.browse");
	}

	public static ActionForward searchOpen(HttpServletRequest request, ActionMapping mapping) throws IsManException
	{
		TimeSheetVB tsVb = new TimeSheetVB();
		
		if(!request.isUserInRole("omni") && !request.isUserInRole(tsVb.getSecurityProperty("read")))
		{
			return mapping.findForward("access_denied");
		}
		
		Collection objs = null;
		final int pageSize = 25;
		final int pageNumber = 1;
		DAOProxy dao = tsVb.getDAO();
		// Same paging as searchLatest, using the open sheet and open count queries.
		Object[] outParams = dao.getObjectsByPage(pageSize, pageNumber, "open_timesheets", "timesheets_count_open", null, null);
		if(outParams != null) objs = (Collection) outParams[0];
		
		QuickSearchAction.putResult(tsVb, "timeSheetForm", objs, dao, request);	
		return new ActionForward("def.timeSheet.browse");
	}
	
	static class TSEComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			// Orders Map rows by the Date stored under "date". A row that is not a Map, or a
			// missing or non-Date value, makes compare throw.
			return ((Date) ((Map) o1).get("date")).compareTo((Date) ((Map) o2).get("date"));
		}		
	}
}
