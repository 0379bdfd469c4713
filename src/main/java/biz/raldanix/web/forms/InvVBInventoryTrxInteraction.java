package biz.raldanix.web.forms;

import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.inventory.InventoryTrxDateComparator;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.actions.QuickSearchAction;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * View bean for inventory transactions. It holds the free-text filters of the interaction form and
 * the static lookups that fill the browse form "inventoryTrxForm".
 */
public class InvVBInventoryTrxInteraction extends Viewbean {
	protected static Log logger = LogFactory.getLog(InvVBInventoryTrxInteraction.class);
	private String department;
	private String article;
	private String grouping;
	private String excludedArticles;
	private String beginDate;
	private String endDate;
	
	// Constructors
	//-------------------------------------------------------------------------
	public InvVBInventoryTrxInteraction() {
		super("biz.raldanix.inventory.InventoryTrx");
		setBrowseQuery("query_load_all_inventory_trx");
		setComparator(new InventoryTrxDateComparator());
		// The static loaders pass this as the DAO page size, so a lookup returns at most 1500
		// transactions.
		maxResults = 1500;
	}

	// Accessors
	//-------------------------------------------------------------------------
	@Override
	public Map<String,String> getSecurityMap() {
		// A new map is built on each call. "restock" and "return" point to inventory-wide
		// properties, not to the security.inventory.trx.* ones.
		Map<String,String> map = new HashMap<String,String>();

		map.put("create", "security.inventory.trx.create");
		map.put("read", "security.inventory.trx.read");
		map.put("update", "security.inventory.trx.update");
		map.put("delete", "security.inventory.trx.delete");
		map.put("incinerate", "security.inventory.trx.incinerate");
		
		map.put("restock", "security.inventory.restock");
		map.put("return", "security.inventory.return");
		
		return map;
	}
	
	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getArticle() {
		return article;
	}

	public void setArticle(String article) {
		this.article = article;
	}

	public String getGrouping() {
		return grouping;
	}

	public void setGrouping(String grouping) {
		this.grouping = grouping;
	}

	public String getExcludedArticles() {
		return excludedArticles;
	}

	public void setExcludedArticles(String excludedArticles) {
		this.excludedArticles = excludedArticles;
	}

	public String getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	// Utility methods
	//-------------------------------------------------------------------------
	/**
	 * Parses the begin and end date strings into actual Date objects,
	 * widening a lone year or month to the whole period.
	 * 
	 * @return an array of Date objects representing the request
	 * 	[0] begin, [1] end, or null if both dates are blank
	 */
	protected Date[] parseDates() {
		Date[] dates = null;
		if (!ConvertUtils.isBlank(new String[] { beginDate, endDate })) {
			dates = new Date[] { getDate(beginDate), getDate(endDate) };
			// Only a begin value, or begin equal to end, widens the single value to the whole
			// period it names.
			if (!isBlank(beginDate) && (isBlank(endDate) || endDate.equalsIgnoreCase(beginDate))) {
				// A bare year runs from January 1st to December 31st, e.g. "2015" gives 2015-01-01
				// to 2015-12-31.
				if (beginDate.toLowerCase().matches("^(20[0-2][0-9])$"))
				{
					Calendar calendar = GregorianCalendar.getInstance();
					calendar.setTime(dates[0]);
					calendar.add(Calendar.YEAR, 1);
					calendar.add(Calendar.DAY_OF_YEAR, -1);
					dates[1] = calendar.getTime();
				} else if (beginDate.toLowerCase().matches("^((20[0-2][0-9][./-](([0]?[1-9])|(1[0-2])))|((([0]?[1-9])|(1[0-2]))[/.-]20[0-2][0-9]))$") 
				|| beginDate.toLowerCase().matches("^(jan|fe[bv]|mar[cs]|a[pv]r|ma[iy]|jui?n|jui?l|aou|aug|sep|oct|nov|dec)+.*$")) {
					// A year-month or a month name runs to the last day of that month, e.g.
					// "2015-02" gives 2015-02-01 to 2015-02-28.
					Calendar calendar = GregorianCalendar.getInstance();
					calendar.setTime(dates[0]);
					calendar.add(Calendar.MONTH, 1);
					calendar.add(Calendar.DAY_OF_MONTH, -1);
					dates[1] = calendar.getTime();
				} else {
					// Any other single value (full date, day number, weekday) gives a one-day
					// range.
					dates[1] = dates[0];
				}
				
			} else if (!isBlank(endDate) && isBlank(beginDate)) {
				if (endDate.toLowerCase().matches("^(20[0-2][0-9])$")) {
					Calendar calendar = GregorianCalendar.getInstance();
					calendar.setTime(dates[1]);
					calendar.add(Calendar.YEAR, -1);
					dates[0] = (Date) calendar.getTime().clone();
					calendar.add(Calendar.YEAR, 1);
					calendar.add(Calendar.DAY_OF_YEAR, -1);
					dates[1] = calendar.getTime();
				} else if (endDate.toLowerCase().matches("^((20[0-2][0-9][./-](([0]?[1-9])|(1[0-2])))|((([0]?[1-9])|(1[0-2]))[/.-]20[0-2][0-9]))$") 
				|| endDate.toLowerCase().matches("^(jan|fe[bv]|mar[cs]|a[pv]r|ma[iy]|jui?n|jui?l|aou|aug|sep|oct|nov|dec)+.*$")) {
					Calendar calendar = GregorianCalendar.getInstance();
					calendar.setTime(dates[1]);
					calendar.add(Calendar.MONTH, -1);
					calendar.add(Calendar.DAY_OF_MONTH, 1);
					dates[0] = calendar.getTime();
				} else {
					// As with begin, any other lone end value gives a one-day range.
					dates[0] = dates[1];
				}
			}
		}
		return dates;
	}
	
	/**
	   * Parses a loosely formatted date string: a full date, a year, a year and month,
	   * a day of the month, a weekday name or a month name.
	   *
	   * @param dateStr the user input
	   *
	   * @return the parsed date, or null if the input is blank
	   */
	  private static Date getDate(String dateStr) {
	  	// A blank side stays null, which parseDates keeps in its array.
	  	if (isBlank(dateStr)) {
	  		return null;
	  	}
	     Date date = null;
	     System.out.println("getDate(): datestr=" + dateStr);

	     // Dots and slashes become dashes, so "2015.3", "2015/3" and "2015-3" all reach the same
	     // checks.
	     String str = dateStr.toLowerCase().replaceAll("[./]", "-");
	     System.out.println("getDate() str=" + str);
		 
	     // The first matching pattern wins, so the full-date form is tried before the partial
	     // ones.
	     if (str.matches(ConvertUtils.DATE_REGEX)) {
	    	 System.out.println("getDate(): DATE_REGEX");
	       date = ConvertUtils.getDate(str);
	     } else if (str.matches("^(20[0-2][0-9])$")) {
	        // Year specified
	    	 System.out.println("getDate(): REGEX_YEAR");
	        // A year alone stands for January 1st of that year.
	        date = ConvertUtils.getDate(str.concat("-1-1"));
	      } else if (str.matches("^((20[0-2][0-9][./-](([0]?[1-9])|(1[0-2])))|((([0]?[1-9])|(1[0-2]))[/.-]20[0-2][0-9]))$")) {
	        // Year and month specified
	    	 System.out.println("getDate(): REGEX_YEAR_MONTH");
	        // Year-first input ("2015-3") gets day 1 appended. Month-first input ("3-2015") gets
	        // "1-" prepended and is parsed as dd-MM-yyyy.
	        if (str.matches("^\\d{4}+.*$")) {
	          date = ConvertUtils.getDate(str.concat("-1"));
	        } else {
	          date = ConvertUtils.getDate("1-".concat(str), "dd-MM-yyyy");
	        }
	      } else if (str.matches("^([1-9]|([12][0-9])|(3[01]))$")) {
		        // day date, ex: 12th, 15th, ...etc
		    	 System.out.println("getDate(): REGEX_DAY_DATE");
		    	 Calendar calendar = GregorianCalendar.getInstance();
		    	// A day number alone means the most recent such day, with the current time of day
		    	// kept. For example, on the 10th, "15" means the 15th of the previous month.
		    	int today_date = calendar.get(Calendar.DAY_OF_MONTH);
	            int date_for_month = Integer.parseInt(str);
	            // go back one month because 'date_for_month' is later than 'today_date'
	            if (today_date < date_for_month) {
	            	calendar.add(Calendar.MONTH, -1);
	            }
	            calendar.set(Calendar.DAY_OF_MONTH, Math.min(date_for_month, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
	            date = calendar.getTime();
	      } else if (str.matches("^(mon|tue|wed|thu|fri|sat|sun|lun|mard|mer|jeu|ven|sam|dim)+.*$")) {
	        // Day of week specified
		    System.out.println("getDate(): REGEX_DAY");
	        // Each pattern lines up by index with weekdays[i]. "sa[tam]" covers "sat" and "sam".
	        // French Tuesday needs "mard", so a plain "mar" does not enter this branch.
	        String[] patterns = { "(sun)|(dim)", "(mon)|(lun)", "(tue)|(mard)", "(wed)|(mer)", 
	          "(thu)|(jeu)", "(fri)|(ven)", "sa[tam]" };

	        int[] weekdays = {
	            Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, 
	            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY
	          };
	        int index = -1;

	        for (int i = 0; i < patterns.length; i++) {
	          if (str.matches("^(".concat(patterns[i]).concat(")+.*$"))) {
	            index = weekdays[i];

	            break;
	          }
	        }

	        assert (index > -1);
	        Calendar calendar = GregorianCalendar.getInstance();
	        
	        // This moves to that weekday within the current week and keeps the current time. The
	        // check below keeps the result from being in the future.
	        calendar.set(Calendar.DAY_OF_WEEK, index);

	        // go back one week if the computed date is later than the current one
	        Calendar today = GregorianCalendar.getInstance();

	        if (today.before(calendar)) {
	          calendar.add(Calendar.WEEK_OF_YEAR, -1);
	        }

	        date = calendar.getTime();
	      } else if (str.matches("^(jan|fe[bv]|mar[cs]|a[pv]r|ma[iy]|jui?n|jui?l|aou|aug|sep|oct|nov|dec)+.*$")) {
	        // Month specified
		    System.out.println("getDate(): REGEX_MONTH");
	        // The index found is the zero-based month, matching Calendar.MONTH. "jui?n" is tried
	        // before "ju[il]", so "jun" and "juin" give June and "jul" and "juil" give July.
	        String[] patterns = {
	            "jan", "fe[bv]", "mar[cs]", "a[vp]r", "ma[iy]", "jui?n", "ju[il]", 
	            "(aou)|(aug)", "sep", "oct", "nov", "dec"
	          };

	        int index = -1;

	        for (int i = 0; i < patterns.length; i++) {
	          if (str.matches("^(".concat(patterns[i]).concat(")+.*$"))) {
	            index = i;

	            break;
	          }
	        }

	        assert (index > -1);

	        Calendar calendar = GregorianCalendar.getInstance();

	        calendar.set(Calendar.DATE, 1);
	        calendar.set(Calendar.MONTH, index);

	        // roll back one year if the computed date is later than the current one
	        Calendar today = GregorianCalendar.getInstance();

	        if (today.before(calendar)) {
	          calendar.roll(Calendar.YEAR, -1);
	        }

	        // The day is kept on the 1st, so a month name stands for
	        // its first day.
	        calendar.set(Calendar.DATE, 1);
	        date = calendar.getTime();
	      } else {
	    	  System.out.println("getDate(): NOTHING");
		     assert (false);
	      }
	     return date;
	  }

	// Query
	//-------------------------------------------------------------------------
	  public Collection runQuery(ActionMessages errors) throws IsManException {
		  if (!ConvertUtils.isBlankAny(new String[] { department, article, grouping, beginDate })) {
			  parseDates();
		  }
	    return null;
	  }
	  @Override
	  public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
	  	return null;
	  }
	// Static lookup methods
	//-------------------------------------------------------------------------
  /**
   * Loads the latest inventory transactions into the browse form.
   * 
   * @param request the current HttpRequest object, where the resulting List will be set in the 
   * corresponding form
   * @param mapping the current action mapping
   * @return the browse forward, or the access_denied forward if the user may not read transactions.
   */
  public static ActionForward invTrxLoadLatest(HttpServletRequest request, ActionMapping mapping) {
    // Initiate a new Viewbean
    InvVBInventoryTrxInteraction viewbean = new InvVBInventoryTrxInteraction();

    // The "omni" role bypasses the read security property. The same check guards all three
    // lookups.
    if (!request.isUserInRole("omni")
        && !request.isUserInRole(viewbean.getSecurityProperty("read"))) {
		return mapping.findForward("access_denied");
	}
    
    // Fetch the results...
    DAOProxy dao = viewbean.getDAO();
    dao.setPageSize(viewbean.getMaxResults());
    Collection results = dao.getObjects(viewbean.getBrowseQuery());
    // ... and return them back, browsing...
    QuickSearchAction.putResult(viewbean, "inventoryTrxForm", results, dao, request);
    return new ActionForward("def.inventory-trx.browse");
  }
  
  public static ActionForward invTrxLoadByArticle(String value, HttpServletRequest request, ActionMapping mapping) {
	  InvVBInventoryTrxInteraction viewbean = new InvVBInventoryTrxInteraction();
	  
	  if (!request.isUserInRole("omni")
		        && !request.isUserInRole(viewbean.getSecurityProperty("read"))) {
			return mapping.findForward("access_denied");
		}
	  
		    // The keyword is the part after the last space, or else after the last ':'
		    int i = value.lastIndexOf(' ');
		    // With no space, the value is cut after the last ':'. With neither, i stays -1 and the
		    // whole value is used. For example, "article: ABC" gives "ABC".
		    if (i < 0) {
		    	i = value.lastIndexOf(':');
		    }
		    logger.debug("The relevant portion of the text:" + value.substring(i + 1));
		    // The keyword is wrapped in % wildcards, e.g. "ABC" becomes "%ABC%".
		    value = "%".concat(value.substring(i + 1)).concat("%");
		  // Fetch the results...
		    DAOProxy dao = viewbean.getDAO();
		    dao.setPageSize(viewbean.getMaxResults());
		    Collection results = dao.getObjects("query_load_inventory_trx_by_article",
		    		new String[] { "param" },
		    		new Object[] { value },
		    		new String[] { "string" });
    // ... and return them back, browsing...
    QuickSearchAction.putResult(viewbean, "inventoryTrxForm", results, dao, request);
    return new ActionForward("def.inventory-trx.browse");
  }

  public static ActionForward invTrxLoadByDate(String value, HttpServletRequest request, ActionMapping mapping) {
	  InvVBInventoryTrxInteraction viewbean = new InvVBInventoryTrxInteraction();
	  
	  if (!request.isUserInRole("omni")
		        && !request.isUserInRole(viewbean.getSecurityProperty("read"))) {
			return mapping.findForward("access_denied");
		}
	  
		    // The date is the part after the last space, or else after the last ':'
		    int i = value.lastIndexOf(' ');
		    if (i < 0) {
		    	i = value.lastIndexOf(':');
		    }
		    logger.debug("The relevant portion of the text:" + value.substring(i + 1));
		    // As in the article lookup, only the text after the last space, or else the last ':',
		    // is parsed.
		    Date date = ConvertUtils.toDate(value.substring(i + 1));
		  // Fetch the results...
		    DAOProxy dao = viewbean.getDAO();
		    dao.setPageSize(viewbean.getMaxResults());
		    Collection results = dao.getObjects("query_load_inventory_trx_by_trxdate",
		    		new Object[] { date },
		    		new String[] { "date" });
   // ... and return them back, browsing...
   QuickSearchAction.putResult(viewbean, "inventoryTrxForm", results, dao, request);
   return new ActionForward("def.inventory-trx.browse");
 }
}
