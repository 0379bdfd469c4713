/*
 * Sets per-call tracking values under four keys through LoggerUtils and writes info-level messages
 * that start with TAG. A request overload clears all four keys and sets each of them, while
 * response, searchResult, deny and error change only the indicator, and sometimes the key or
 * class, before trailing. The class and activity logged with a response therefore come from the
 * last request, so a request call should come first.
 */
package biz.raldanix.web;

import biz.raldanix.base.Databean;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.forms.Viewbean;

import java.text.MessageFormat;

import org.apache.commons.logging.Log;

public class Tracer
{
	/**
	 * Every trailed message starts with this character, and TraceViewer splits rendered fields on
	 * it.
	 */
	public static final char TAG = '~';
	public static final String CLASS = "TRACER_CLASS";
	public static final String KEY = "TRACER_KEY";
	public static final String ACTIVITY = "TRACER_ACTIVITY";
	public static final String INDICATOR = "TRACER_INDICATOR";

	/**
	 * Written in place of a class, key or activity that is missing, so the key is still present.
	 */
	private static final String NULL = "NULL";

	/**
	 * A choice pattern picks the text by count: 0 uses the first option, 1 the second, and 5 gives
	 * the third with 5 inserted.
	 */
	private static MessageFormat SEARCH_RESULT_MF = new MessageFormat("{0,choice, 0#Aucun dossier|1#Un dossier|1<{0} dossiers}");

	public Tracer()
	{
		super();
	}

	public static void clearTrackerInfo()
	{
		LoggerUtils.remove(CLASS);
		LoggerUtils.remove(KEY);
		LoggerUtils.remove(ACTIVITY);
		LoggerUtils.remove(INDICATOR);
	}

	private static String quoted(String txt)
	{
		return '\'' + txt + '\'';
	}

	public static void request(Log logger, String activity, Class type, Long key, Object... args)
	{
		// Clearing first keeps values from an earlier call from leaking into this one.
		clearTrackerInfo();
		if (type != null)
			LoggerUtils.put(CLASS, quoted(ConvertUtils.getClassFQN(type)));
		else
			LoggerUtils.put(CLASS, NULL);
		if (key != null)
			LoggerUtils.put(KEY, key.toString());
		else
			LoggerUtils.put(KEY, NULL);
		if (!ConvertUtils.isBlank(activity))
			LoggerUtils.put(ACTIVITY, quoted(activity));
		else
			LoggerUtils.put(ACTIVITY, NULL);
		LoggerUtils.put(INDICATOR,  "request");
		trail(logger, args);
	}

	/**
	 * The key is recorded only for persistent beans; other beans log their class with a NULL key.
	 */
	public static void request(Log logger, String activity, Databean bean, Object... args)
	{
		Class type = null;
		Long key = null;
		if (bean != null)
		{
			type = bean.getClass();
			if (bean.isPersistent())
				key = bean.getKey();
		}
		request(logger, activity, type, key, args);
	}

	public static void request(Log logger, String activity, Viewbean bean)
	{
		Class type = null;
		Long key = null;
		String quoted = null;
		if (bean != null)
		{
			type = bean.getBeanClass();
			// The view bean's databean is read without a null check once the bean itself is
			// non-null.
			if (bean.getDatabean().isPersistent())
				key = bean.getDatabean().getKey();
			quoted = bean.getBeanDescription();
		}
		// The bean description becomes the only trailed argument.
		request(logger, activity, type, key, quoted);
	}

	public static void request(Log logger, String activity, Class type, Object... args)
	{
		request(logger, activity, type, null, args);
	}

	/**
	 * Leaves class and activity as the preceding request set them.
	 */
	public static void response(Log logger, Long key, Object... args)
	{
		LoggerUtils.put(INDICATOR, "response");
		if (key != null)
			LoggerUtils.put(KEY, key.toString());
		else
			LoggerUtils.put(KEY, NULL);
		trail(logger, args);
	}

	public static void response(Log logger, Object... args)
	{
		LoggerUtils.put(INDICATOR, "response");
		trail(logger, args);
	}

	public static void searchResult(Log logger, Number result)
	{
		LoggerUtils.put(INDICATOR, "response");
		// For a result of 3, the message is TAG followed by the third choice with 3 inserted.
		trail(logger, SEARCH_RESULT_MF.format(new Object[]{result}));
	}

	public static void searchResult(Log logger, Number result, Object... args)
	{
		if (args == null)
		{
			searchResult(logger, result);
		}
		else
		{
			LoggerUtils.put(INDICATOR, "response");
			trail(logger, SEARCH_RESULT_MF.format(new Object[]{result}) + " : " + ConvertUtils.format(args));
		}
	}

	public static void searchResult(Log logger, Class type, Number result)
	{
		if (type != null)
			LoggerUtils.put(CLASS, quoted(ConvertUtils.getClassFQN(type)));
		else
			LoggerUtils.put(CLASS, NULL);
		searchResult(logger, result);
	}

	public static void deny(Log logger, Object... args)
	{
		LoggerUtils.put(INDICATOR, "denial");
		trail(logger, args);
	}

	public static void error(Log logger, Object... args)
	{
		LoggerUtils.put(INDICATOR, "failure");
		trail(logger, args);
	}

	/**
	 * Blank formatted text still writes a message made of TAG alone.
	 */
	public static void trail(Log logger, Object... args)
	{
		String txt = ConvertUtils.format(args);
		String msg = null;
		if (ConvertUtils.isBlank(txt))
			msg =  String.valueOf(TAG);
		else
			msg = TAG + txt;
		// Each apostrophe is doubled, so it's is logged as it''s after the tag.
		logger.info(msg.replaceAll("[']", "''"));
	}
}
