package biz.raldanix.web;

import biz.raldanix.base.PreferenceSet;
import biz.raldanix.base.access.User;
import biz.raldanix.hr.Holiday;
import biz.raldanix.util.Assure;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.forms.ViewUtils;

import ht.airport.runway.Airport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Application wide registry: the init parameters of the plug-in, the preference sets by title,
 * the registered and connected users, the holidays by date, the home airports and the progress
 * of long tasks.
 */
public class App {

	/**
	 * Plug-in settings and shared objects (rule definitions, dao services). put and get work on
	 * this same map.
	 */
	public static final Map INIT_PARAMS = Collections.synchronizedMap(new HashMap());

	/**
	 * Holidays keyed by their date.
	 */
	public static final ConcurrentMap<Date, Holiday> HOLIDAY_MAP = new ConcurrentHashMap<Date, Holiday>();

	public static final List<Airport> HOME_AIRPORTS = Collections.synchronizedList(new ArrayList<Airport>());

	// preference sets by title
	private static final ConcurrentMap<String, PreferenceSet> PREFERENCES = new ConcurrentHashMap<String, PreferenceSet>();

	// registered users by login (user name)
	private static final ConcurrentMap<String, User> USERS = new ConcurrentHashMap<String, User>();

	// logins of the connected users
	private static final Set<String> CONNECTED_USERS = Collections.synchronizedSet(new HashSet<String>());

	// progress of long tasks by id
	private static final ConcurrentMap<String, Progress> PROGRESS = new ConcurrentHashMap<String, Progress>();

	private App() {
	}

	/* init parameters */
	public static void put(String key, Object value) {
		INIT_PARAMS.put(key, value);
	}

	public static Object get(String key) {
		return INIT_PARAMS.get(key);
	}

	/* holidays */
	public static void add(Holiday holiday) {
		HOLIDAY_MAP.put(holiday.getDate(), holiday);
	}

	public static void remove(Holiday holiday) {
		HOLIDAY_MAP.remove(holiday.getDate());
	}

	public static void addHolidays(Collection<Holiday> holidays) {
		for (Holiday holiday : holidays) {
			add(holiday);
		}
	}

	/* preference sets */
	public static void add(PreferenceSet set) {
		PREFERENCES.put(set.getTitle(), set);
	}

	public static void addAll(Collection<PreferenceSet> sets) {
		for (PreferenceSet set : sets) {
			add(set);
		}
	}

	/**
	 * The set whose title is given, or whose title is the static resource value of the given key
	 * (e.g. "preference.title.payroll"). Null when there is none.
	 */
	public static PreferenceSet getPref(String title) {
		PreferenceSet set = PREFERENCES.get(title);
		if (set == null) {
			String resTitle = getStaticValue(title);
			if (resTitle != null) {
				set = PREFERENCES.get(resTitle);
			}
		}
		return set;
	}

	/**
	 * The value under key in the set named by title. As for titles, the key is either the
	 * preference key itself or a static resource key naming it. Null when the set or the value is
	 * missing.
	 */
	public static String getPrefValue(String title, String key) {
		PreferenceSet set = getPref(title);
		if (set == null) {
			return null;
		}
		if (set.hasPreference(key)) {
			return set.getValue(key);
		}
		String resKey = getStaticValue(key);
		if (ConvertUtils.isBlank(resKey)) {
			return null;
		}
		return set.getValue(ConvertUtils.stripBlanks(resKey));
	}

	private static String getStaticValue(String key) {
		try {
			return ViewUtils.staticRes.getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	/* registered users */
	public static void add(User user) {
		USERS.put(user.getName(), user);
	}

	public static void remove(User user) {
		USERS.remove(user.getName());
	}

	public static void addRegisteredUsers(Collection<User> users) {
		for (User user : users) {
			add(user);
		}
	}

	public static User getUser(String login) {
		return USERS.get(login);
	}

	public static boolean isUserRegistered(String login) {
		return USERS.containsKey(login);
	}

	/* connected users */
	public static void addConnectedUser(String login) {
		CONNECTED_USERS.add(login);
	}

	public static void removeConnectedUser(String login) {
		CONNECTED_USERS.remove(login);
	}

	public static boolean isUserConnected(String login) {
		return CONNECTED_USERS.contains(login);
	}

	/**
	 * The login must be given, connected and registered, and the user must hold the role or the
	 * privilege; otherwise an AssureException is thrown.
	 */
	public static void securityClearance(String login, String role, String privilege) {
		Assure.notNull(login, "[inSys]A user name has to be provided");
		Assure.positive(isUserConnected(login), "[inSys]{0} is not connected", login);
		User user = getUser(login);
		Assure.notNull(user, "[inSys]{0} is not registered", login);
		Assure.positive(user.hasAnyPrivilege(new String[] { role, privilege }),
				"[inSys]{0} does not have the correct privilege", login);
	}

	/* airports */
	public static void addHomeAirports(Collection<Airport> airports) {
		HOME_AIRPORTS.addAll(airports);
	}

	/* progress of long tasks */
	public static void initProgress(int total, String id) {
		PROGRESS.put(id, new Progress(total));
	}

	public static void incProgress(String id) {
		Progress p = PROGRESS.get(id);
		if (p != null) {
			p.increment();
		}
	}

	public static void putProgress(String message, String id) {
		Progress p = PROGRESS.get(id);
		if (p != null) {
			p.setMessage(message);
		}
	}

	public static void clearProgress(String id) {
		PROGRESS.remove(id);
	}

	/**
	 * Read by the page polling a task; null when no task runs under that id.
	 */
	public static Progress getProgress(String id) {
		return PROGRESS.get(id);
	}

	public static class Progress {
		private final int total;
		private int done;
		private String message;

		Progress(int total) {
			this.total = total;
		}

		public int getTotal() {
			return total;
		}

		public synchronized int getDone() {
			return done;
		}

		synchronized void increment() {
			done++;
		}

		public synchronized String getMessage() {
			return message;
		}

		synchronized void setMessage(String message) {
			this.message = message;
		}
	}
}
