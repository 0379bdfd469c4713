/*
 * Turns a filter form into a search of stored activity trail entries and renders the hits as
 * delimited text. search checks clearance, then normalises the date and time window through
 * parseDates and maps the typed activity and object labels back to bundle keys through res. It
 * picks one of three query helpers by the shape of the users filter, and each helper picks a named
 * DAO query from the filters that are set. parse sorts the entries and writes one row per entry,
 * turning stored keys into labels again through the same bundle that search used.
 */
package biz.raldanix.web;

import biz.raldanix.ActivityTrail;
import biz.raldanix.base.access.User;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.util.Assure;
import biz.raldanix.util.ConvertUtils;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TraceViewer implements Serializable
{
	private static final long serialVersionUID = 7690946013273747057L;

	private static Log logger = LogFactory.getLog(TraceViewer.class);

	/**
	 * Same character as Tracer.TAG, so every field written by parse is split on the character
	 * Tracer puts before each trailed message.
	 */
	private static char FLD_SEPERATOR = Tracer.TAG;
	private static char ROW_SEPERATOR =	'\n';

	public TraceViewer()
	{
		super();
	}

	/**
	 * Only a code of the exact form two lowercase letters, underscore, two uppercase letters is
	 * used; for "en_US" the parts become language en and country US.
	 */
	private static ResourceBundle res(String localeCode)
	{
		Locale locale = null;
		if (!ConvertUtils.isBlank(localeCode) && localeCode.matches("^[a-z]{2}_[A-Z]{2}$"))
		{
			String[] loc = localeCode.split("_");
			locale = new Locale(loc[0], loc[1]);
		}
		else
		{
			// Blank, null or malformed codes all fall back to the French bundle.
			locale = Locale.FRENCH;
		}
		return ResourceBundle.getBundle("resources.ActivityTrailResources", locale);
	}

	/**
	 * Blanks are stripped before matching, so the year must be 1000 to 2999, and month and day,
	 * each with an optional leading zero, are joined by hyphens.
	 */
	private boolean isValidDate(String date)
	{
		return !ConvertUtils.isBlank(date) && ConvertUtils.stripBlanks(date).matches("^([12][0-9]{3})\\-(0?[0-9]|1?[0-2])\\-(31|[123]0|[012]?[1-9])$");
	}

	/**
	 * Returns a two-element array of lower and upper bounds, each an escaped date followed by a
	 * clock time.
	 */
	private String[] parseDates(String dateFrom, String dateTo)
	{
		String frmDate = null, toDate = null;
		if (isValidDate(dateFrom) && isValidDate(dateTo))
		{
			Date from = ConvertUtils.getDate(ConvertUtils.stripBlanks(dateFrom));
			Date to = ConvertUtils.getDate(ConvertUtils.stripBlanks(dateTo));
			// The range check only runs when both ends are valid, so an inverted range fails here
			// instead of giving an empty search.
			Assure.positive(ConvertUtils.dateRange(from, to), "The date range given is invalid");
			frmDate = ConvertUtils.toEscape(from);
			toDate = ConvertUtils.toEscape(to);
		}
		else if (isValidDate(dateFrom))
		{
			frmDate = ConvertUtils.toEscape(ConvertUtils.getDate(ConvertUtils.stripBlanks(dateFrom)));
			// With only one valid end, both bounds fall on that same day.
			toDate = frmDate;
		}
		else if (isValidDate(dateTo))
		{
			toDate = ConvertUtils.toEscape(ConvertUtils.getDate(ConvertUtils.stripBlanks(dateTo)));
			frmDate = toDate;
		}

		// Neither date valid, or a conversion that came back blank, means the search covers today.
		if (ConvertUtils.isBlank(toDate) || ConvertUtils.isBlank(frmDate))
		{
			toDate = ConvertUtils.toEscape(Calendar.getInstance().getTime());
			frmDate = toDate;
		}
		// Times are appended after escaping, so callers that split on the space get the date part
		// back as element 0.
		frmDate = frmDate + " 00:00:00";
		toDate = toDate + " 24:00:00";
		return new String[] { frmDate, toDate };
	}

	/**
	 * Returns the rendered rows from parse, or an empty string when nothing matches; unknown
	 * activity or object labels silently drop that filter instead of failing.
	 */
	public String search(
			String login, String language, String users,
			String dateFrom, String dateTo, String time,
			String refClass, String activity, String descr)
	{
		// The clearance check runs before anything is parsed, logged or queried.
		App.securityClearance(login, "omni", "security.tracer");

		logger.debug(MessageFormat.format("{7}: users={0} frmDate={1} toDate={2} time={3} object={4} act={5} descr={6}",
				users, dateFrom, dateTo, time, refClass, activity, descr, login));

		// Dates are settled first because the time filter below reuses only the date part of each
		// bound.
		String[] loadParams = parseDates(dateFrom, dateTo);

		time = ConvertUtils.stripBlanks(time);
		if (!ConvertUtils.isBlank(time))
		{
			// For time 14 on a single day D, the bounds become D 14:00:00 and D 14:60:60, so only
			// that hour is searched.
			if (time.matches("^[0-9]{2}$"))
			{
				// HH
				loadParams[0] = loadParams[0].split(" ")[0] + ' ' + time + ":00:00";
				loadParams[1] = loadParams[1].split(" ")[0] + ' ' + time + ":60:60";
			}
			else if (time.matches("^[0-9]{2}:[0-9]{2}$"))
			{
				// HH:MM
				loadParams[0] = loadParams[0].split(" ")[0] + ' ' + time + ":00";
				loadParams[1] = loadParams[1].split(" ")[0] + ' ' + time + ":60";
			}
			else if (time.matches("^[0-9]{2}(:[0-9]{2}){2}$"))
			{
				// HH:MM:SS
				loadParams[0] = loadParams[0].split(" ")[0] + ' ' + time;
				// The lower bound keeps the seconds given, while the upper bound keeps only hour
				// and minute with :60 appended, so the rest of that minute is included.
				String[] temp = time.split("[:]");
				loadParams[1] = loadParams[1].split(" ")[0] + ' ' + temp[0] + ':' + temp[1] + ":60";
			}
		}

		// The same bundle serves both label-to-key lookup here and key-to-label rendering in
		// parse, so the language must match what the user typed.
		ResourceBundle rb = res(language);
		String act = null;
		if (!ConvertUtils.isBlank(activity))
		{
			activity = ConvertUtils.removeAccents(ConvertUtils.stripBlanks(activity));
			// Keys with neither the ht. nor the biz. prefix are treated as activity labels, and
			// the comparison ignores accents and case.
			for (String key : rb.keySet())
			{
				if (!key.startsWith("ht.") && !key.startsWith("biz.") && ConvertUtils.removeAccents(rb.getString(key)).equalsIgnoreCase(activity))
				{
					// A matching key a.b becomes activity a b, the form msgFromResourceBundle
					// turns back into a.b when rendering.
					act = key.replaceAll("[.]", " ");
					break;
				}
			}
		}

		String obj = null;
		if (!ConvertUtils.isBlank(refClass))
		{
			refClass = ConvertUtils.removeAccents(ConvertUtils.stripBlanks(refClass));
			for (String key : rb.keySet())
			{
				// Object labels are the keys starting with ht. or biz., and the key itself is
				// passed on unchanged, as parse looks it up directly.
				if ((key.startsWith("ht.") || key.startsWith("biz.")) && ConvertUtils.removeAccents(rb.getString(key)).equalsIgnoreCase(refClass))
				{
					obj = key;
					break;
				}
			}
		}

		String msg = null;
		// The description is wrapped in % on both sides, the same wildcard that * in the users
		// filter is turned into.
		if (!ConvertUtils.isBlank(descr))
			msg = '%' + ConvertUtils.stripBlanks(descr) + '%';

		DAOProxy dao = DAOProxy.getInstance(ActivityTrail.class);
		// Only the first page of 2048 entries is requested.
		dao.setPageSize(2048);
		dao.setPageNumber(1);

		Collection<ActivityTrail> log;
		// Blank input or input made only of commas means no user filter; a list without % or * is
		// uppercased and sent as-is; otherwise every * becomes % and case is kept.
		if (ConvertUtils.isBlank(users) || ConvertUtils.isBlank(users.replaceAll("[,]", "")))
			log = queryWithoutUsers(dao, loadParams, act, obj, msg);
		else if (!users.contains("%") && !users.contains("*"))
			log = queryWithUsers(dao, ConvertUtils.split(users.toUpperCase(), ","), loadParams, act, obj, msg);
		else
			log = queryWithLikeUsers(dao, ConvertUtils.split(users.replaceAll("[*]", "%"), ","), loadParams, act, obj, msg);

		// A null collection from the query helpers becomes an empty string in parse.
		return parse(log, rb).toString();
	}

	/**
	 * Each branch passes names, values and type tags as three parallel arrays that must stay the
	 * same length and order; the users list is tagged string-list.
	 */
	private Collection<ActivityTrail> queryWithUsers(DAOProxy dao, List<String> users, String[] params, String activity, String refClass, String descr)
	{
		Collection<ActivityTrail> log = null;
		// Branches run from all three filters set down to a single filter, so a combination must
		// be tested before any of its subsets.
		if (ConvertUtils.isBlank(refClass, activity, descr))
			log = dao.getObjects("load_tracker_entries_by_date_and_users",
					new String[] { "users", "fromDate", "toDate" },
					new Object[] { users, params[0], params[1] },
					new String[] { "string-list", "string", "string" });
		else if (!ConvertUtils.isAnyBlank(refClass, activity, descr))
			log = dao.getObjects("load_tracker_entries_by_date_and_users_activity_refClass_descr",
					new String[] { "users", "fromDate", "toDate", "activity", "refClass", "descr" },
					new Object[] { users, params[0], params[1], activity, refClass, descr },
					new String[] { "string-list", "string", "string", "string", "string", "string" });
		else if (!ConvertUtils.isAnyBlank(activity, descr))
			log = dao.getObjects("load_tracker_entries_by_date_and_users_activity_descr",
					new String[] { "users", "fromDate", "toDate", "activity", "descr" },
					new Object[] { users, params[0], params[1], activity, descr },
					new String[] { "string-list", "string", "string", "string", "string" });
		else if (!ConvertUtils.isAnyBlank(refClass, descr))
			log = dao.getObjects("load_tracker_entries_by_date_and_users_refClass_descr",
					new String[] { "users", "fromDate", "toDate", "refClass", "descr" },
					new Object[] { users, params[0], params[1], refClass, descr },
					new String[] { "string-list", "string", "string", "string", "string" });
		else if (!ConvertUtils.isAnyBlank(refClass, activity))
			log = dao.getObjects("load_tracker_entries_by_date_and_users_activity_refClass",
					new String[] { "users", "fromDate", "toDate", "activity", "refClass" },
					new Object[] { users, params[0], params[1], activity, refClass },
					new String[] { "string-list", "string", "string", "string", "string" });
		else if (!ConvertUtils.isBlank(refClass))
			log = dao.getObjects("load_tracker_entries_by_date_and_users_refClass",
					new String[] { "users", "fromDate", "toDate", "refClass" },
					new Object[] { users, params[0], params[1], refClass },
					new String[] { "string-list", "string", "string", "string" });
		else if (!ConvertUtils.isBlank(activity))
			log = dao.getObjects("load_tracker_entries_by_date_and_users_activity",
					new String[] { "users", "fromDate", "toDate", "activity" },
					new Object[] { users, params[0], params[1], activity },
					new String[] { "string-list", "string", "string", "string" });
		else if (!ConvertUtils.isBlank(descr))
			log = dao.getObjects("load_tracker_entries_by_date_and_users_descr",
					new String[] { "users", "fromDate", "toDate", "descr" },
					new Object[] { users, params[0], params[1], descr },
					new String[] { "string-list", "string", "string", "string" });
		// Stays null if no branch applied; parse handles null.
		return log;
	}

	/**
	 * Mirrors queryWithUsers branch for branch, but every query name carries like_users, and the
	 * users list holds % patterns.
	 */
	private Collection<ActivityTrail> queryWithLikeUsers(DAOProxy dao, List<String> users, String[] params, String activity, String refClass, String descr)
	{
		Collection<ActivityTrail> log = null;
		if (ConvertUtils.isBlank(refClass, activity, descr))
			log = dao.getObjects("load_tracker_entries_by_date_and_like_users",
					new String[] { "users", "fromDate", "toDate" },
					new Object[] { users, params[0], params[1] },
					new String[] { "string-list", "string", "string" });
		else if (!ConvertUtils.isAnyBlank(refClass, activity, descr))
			log = dao.getObjects("load_tracker_entries_by_date_and_like_users_activity_refClass_descr",
					new String[] { "users", "fromDate", "toDate", "activity", "refClass", "descr" },
					new Object[] { users, params[0], params[1], activity, refClass, descr },
					new String[] { "string-list", "string", "string", "string", "string", "string" });
		else if (!ConvertUtils.isAnyBlank(activity, descr))
			log = dao.getObjects("load_tracker_entries_by_date_and_like_users_activity_descr",
					new String[] { "users", "fromDate", "toDate", "activity", "descr" },
					new Object[] { users, params[0], params[1], activity, descr },
					new String[] { "string-list", "string", "string", "string", "string" });
		else if (!ConvertUtils.isAnyBlank(refClass, descr))
			log = dao.getObjects("load_tracker_entries_by_date_and_like_users_refClass_descr",
					new String[] { "users", "fromDate", "toDate", "refClass", "descr" },
					new Object[] { users, params[0], params[1], refClass, descr },
					new String[] { "string-list", "string", "string", "string", "string" });
		else if (!ConvertUtils.isAnyBlank(refClass, activity))
			log = dao.getObjects("load_tracker_entries_by_date_and_like_users_activity_refClass",
					new String[] { "users", "fromDate", "toDate", "activity", "refClass" },
					new Object[] { users, params[0], params[1], activity, refClass },
					new String[] { "string-list", "string", "string", "string", "string" });
		else if (!ConvertUtils.isBlank(refClass))
			log = dao.getObjects("load_tracker_entries_by_date_and_like_users_refClass",
					new String[] { "users", "fromDate", "toDate", "refClass" },
					new Object[] { users, params[0], params[1], refClass },
					new String[] { "string-list", "string", "string", "string" });
		else if (!ConvertUtils.isBlank(activity))
			log = dao.getObjects("load_tracker_entries_by_date_and_like_users_activity",
					new String[] { "users", "fromDate", "toDate", "activity" },
					new Object[] { users, params[0], params[1], activity },
					new String[] { "string-list", "string", "string", "string" });
		else if (!ConvertUtils.isBlank(descr))
			log = dao.getObjects("load_tracker_entries_by_date_and_like_users_descr",
					new String[] { "users", "fromDate", "toDate", "descr" },
					new Object[] { users, params[0], params[1], descr },
					new String[] { "string-list", "string", "string", "string" });
		return log;
	}

	/**
	 * Same branch order as the user variants, with only the two date bounds in front of the
	 * filters.
	 */
	private Collection<ActivityTrail> queryWithoutUsers(DAOProxy dao, String[] params, String activity, String refClass, String descr)
	{
		Collection<ActivityTrail> log = null;
		if (ConvertUtils.isBlank(refClass, activity, descr))
			log = dao.getObjects("load_tracker_entries_by_date",
					new String[] { "fromDate", "toDate" },
					new Object[] { params[0], params[1] },
					new String[] { "string", "string" });
		else if (!ConvertUtils.isAnyBlank(refClass, activity, descr))
			log = dao.getObjects("load_tracker_entries_by_date_activity_refClass_descr",
					new String[] { "fromDate", "toDate", "activity", "refClass", "descr" },
					new Object[] { params[0], params[1], activity, refClass, descr },
					new String[] { "string", "string", "string", "string", "string" });
		else if (!ConvertUtils.isAnyBlank(activity, descr))
			log = dao.getObjects("load_tracker_entries_by_date_activity_descr",
					new String[] { "fromDate", "toDate", "activity", "descr" },
					new Object[] { params[0], params[1], activity, descr },
					new String[] { "string", "string", "string", "string" });
		else if (!ConvertUtils.isAnyBlank(refClass, descr))
			log = dao.getObjects("load_tracker_entries_by_date_refClass_descr",
					new String[] { "fromDate", "toDate", "refClass", "descr" },
					new Object[] { params[0], params[1], refClass, descr },
					new String[] { "string", "string", "string", "string" });
		else if (!ConvertUtils.isAnyBlank(refClass, activity))
			log = dao.getObjects("load_tracker_entries_by_date_activity_refClass",
					new String[] { "fromDate", "toDate", "activity", "refClass" },
					new Object[] { params[0], params[1], activity, refClass },
					new String[] { "string", "string", "string", "string" });
		else if (!ConvertUtils.isBlank(refClass))
			log = dao.getObjects("load_tracker_entries_by_date_refClass",
					new String[] { "fromDate", "toDate", "refClass" },
					new Object[] { params[0], params[1], refClass },
					new String[] { "string", "string", "string" });
		else if (!ConvertUtils.isBlank(activity))
			log = dao.getObjects("load_tracker_entries_by_date_activity",
					new String[] { "fromDate", "toDate", "activity" },
					new Object[] { params[0], params[1], activity },
					new String[] { "string", "string", "string" });
		else if (!ConvertUtils.isBlank(descr))
			log = dao.getObjects("load_tracker_entries_by_date_descr",
					new String[] { "fromDate", "toDate", "descr" },
					new Object[] { params[0], params[1], descr },
					new String[] { "string", "string", "string" });
		return log;
	}

	private void xsecurityClearance(String login)
	{
		Assure.notNull(login, "[inSys]A user name has to be provided");
		Assure.positive(App.isUserConnected(login), "[inSys]{0} is not connected", login);
		User user = App.getUser(login);
		Assure.notNull(user, "[inSys]{0} is not registered", login);
		Assure.positive(user.hasAnyPrivilege(new String[] { "omni", "security.tracer" }), "[inSys]{0} does not have the correct privilege", login);
	}

	/**
	 * Each row has ten fields joined by nine separators: login, full name, group, date, time,
	 * address, object label, activity, log entry and indicator. Rows are joined by newlines with
	 * none after the last.
	 */
	private StringBuilder parse(Collection<ActivityTrail> trail, ResourceBundle rb)
	{
		StringBuilder log = new StringBuilder(1024);
		if (trail != null && !trail.isEmpty())
		{
			// Sorting in place needs the collection to actually be a List of mutually comparable
			// entries.
			Collections.sort(((List<ActivityTrail>) trail));
			for (ActivityTrail entry : trail)
			{
				if (log.length() > 0)
					log.append(ROW_SEPERATOR);
				// All three branches write exactly three separators, so the columns stay aligned
				// whether the login is blank, unknown to App or resolved.
				if (!ConvertUtils.isBlank(entry.getUser()))
				{
					log.append(entry.getUser()).append(FLD_SEPERATOR);
					User user = App.getUser(entry.getUser());
					if (user != null)
					{
						if (!ConvertUtils.isBlank(user.getFullName()))
							log.append(user.getFullName());
						log.append(FLD_SEPERATOR);
						if (!ConvertUtils.isBlank(user.getGroupName()))
							log.append(user.getGroupName());
						log.append(FLD_SEPERATOR);
					}
					else
						log.append(FLD_SEPERATOR).append(FLD_SEPERATOR);
				}
				else
				{
					log.append(FLD_SEPERATOR).append(FLD_SEPERATOR).append(FLD_SEPERATOR);
				}
				Date date = entry.getActivityDate();
				// Date and time go in separate fields; the date format drops leading zeros.
				log.append(ConvertUtils.dateToString(date, "yyyy-M-d")).append(FLD_SEPERATOR);
				log.append(ConvertUtils.dateToString(date, "HH:mm:ss")).append(FLD_SEPERATOR);
				if (!ConvertUtils.isBlank(entry.getIp()))
					log.append(entry.getIp());
				log.append(FLD_SEPERATOR);
				if (!ConvertUtils.isBlank(entry.getRefClass()))
				{
					try
					{
						// Object keys found in the bundle show their label; unknown ones fall back
						// to a short class name.
						log.append(rb.getString(entry.getRefClass()));
					}
					catch (MissingResourceException mre)
					{
						log.append(ConvertUtils.getClassShortQN(entry.getRefClass()));
					}
				}
				log.append(FLD_SEPERATOR);
				if (!ConvertUtils.isBlank(entry.getActivity()))
					log.append(msgFromResourceBundle(entry.getActivity(), rb));
				log.append(FLD_SEPERATOR);
				if (!ConvertUtils.isBlank(entry.getLogEntry()))
					log.append(msgFromResourceBundle(entry.getLogEntry(), rb));
				log.append(FLD_SEPERATOR);
				if (!ConvertUtils.isBlank(entry.getIndicator()))
					log.append(entry.getIndicator());
			}
		}
		return log;
	}

	/**
	 * Returns the key itself when it is blank or has no bundle entry, so unknown values still
	 * appear in the output.
	 */
	private String msgFromResourceBundle(String key, ResourceBundle rb)
	{
		String msg = key;
		if (!ConvertUtils.isBlank(key))
		{
			try
			{
				// Activity a b is looked up as a.b, and A B as a.b too since the key is lowercased
				// first.
				msg = rb.getString(key.toLowerCase().replaceAll(" ", "."));
			}
			catch (MissingResourceException mre)
			{
				msg = key;
			}
		}
		return msg;
	}
}
