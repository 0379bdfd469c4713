/*
 * Static formatters that turn a bean value into display text for the Struts-Layout formatter base
 * class. None of them reads the page context argument.
 */
package biz.raldanix.util;

import fr.improve.struts.taglib.layout.formatter.DispatchFormatter;

import java.util.Date;
import java.util.Locale;

import javax.servlet.jsp.PageContext;

public class LayoutFormatter extends DispatchFormatter {
	/**
	 * Format a date.
	 */
	public static String date(Object bean, final PageContext _pageContext) {
		final Date date = (Date) bean;
		return ConvertUtils.getDate(date);
	}

	public static String shortdate(Object bean, final PageContext _pageContext) {
		Date date = null;
		// Only a 28-character string, the length of Date.toString output with a three-letter zone,
		// is parsed with that pattern. Otherwise, or if no date results, the raw text is returned.
		// The output pattern yyyy-M-d drops leading zeros.
		if (bean.toString().length() == 28)
			date = ConvertUtils.getDate(bean.toString(),
					"EEE MMM dd HH:mm:ss z yyyy", false);
		return (date == null) ? bean.toString() : ConvertUtils.dateToString(
				date, "yyyy-M-d");
	}
	
	public static String decimal(Object bean, final PageContext _pageContext) {
		String text = bean.toString();
		// The bean is cast to Number only when its text isn't blank, so non-blank values must be
		// numbers or the cast throws. The formatters below follow the same rule.
		if (!ConvertUtils.isBlank(text)) {
			text = ConvertUtils.toString((Number) bean, Locale.US);
		}
		return text;
	}

	public static String USmoney(Object bean, final PageContext _pageContext) {
		String text = bean.toString();
		if (!ConvertUtils.isBlank(text)) {
			text = ConvertUtils.toString((Number) bean, Locale.US,"USD ###,##0.00");
		}
		return text;
	}

	public static String HTGMoney(Object bean, final PageContext _pageContext) {
		String text = bean.toString();
		if (!ConvertUtils.isBlank(text)) {
			text = ConvertUtils.toString((Number) bean, Locale.FRENCH, "HTG ###.##0,00");
		}
		return text;
	}

	public static String DefaultNumber(Object bean,
			final PageContext _pageContext) {
		String text = bean.toString();
		if (!ConvertUtils.isBlank(text)) {
			text = ConvertUtils.toString((Number) bean, Locale.US, "###0.00");
		}
		return text;
	}
}
