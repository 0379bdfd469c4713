package biz.raldanix.util;

import biz.raldanix.base.Databean;
import biz.raldanix.exceptions.IsManTypeConversionException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.hibernate.proxy.HibernateProxy;

/**
 * Static helpers to test, convert and format strings, dates and numbers.
 */
public class ConvertUtils {

  /**
   * SimpleDateFormat pattern of the escape (JDBC) date form, e.g. 2008-05-05.
   */
  public static final String ESCAPE_DATE_PATTERN = "yyyy-MM-dd";

  /**
   * a date as typed in forms: a four-digit year, then a one- or two-digit month and day, e.g.
   * 2008-5-5 or 2008-05-05.
   */
  public static final String DATE_REGEX = "^[12][0-9]{3}-(0?[1-9]|1[0-2])-(0?[1-9]|[12][0-9]|3[01])$";

  private static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss";

  private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

  private ConvertUtils() {
  }

  // blanks
  // --------------------------------------------------------------------------

  public static boolean isBlank(String value) {
    return StringUtils.isBlank(value);
  }

  public static boolean isNotBlank(String value) {
    return StringUtils.isNotBlank(value);
  }

  /**
   * true when all three are blank.
   */
  public static boolean isBlank(String value1, String value2, String value3) {
    return isBlank(new String[] { value1, value2, value3 });
  }

  /**
   * true when every value is blank.
   */
  public static boolean isBlank(String[] values) {
    for (String value : values) {
      if (!isBlank(value)) {
        return false;
      }
    }
    return true;
  }

  /**
   * true when at least one value is blank.
   */
  public static boolean isBlankAny(String[] values) {
    for (String value : values) {
      if (isBlank(value)) {
        return true;
      }
    }
    return false;
  }

  /**
   * true when at least one value is blank.
   */
  public static boolean isAnyBlank(String... values) {
    return isBlankAny(values);
  }

  /**
   * removes the leading and trailing blanks.
   */
  public static String stripBlanks(String value) {
    return StringUtils.strip(value);
  }

  /**
   * a null string becomes an empty one.
   */
  public static String escapeNull(String value) {
    return StringUtils.defaultString(value);
  }

  /**
   * removes the accents, e.g. "Créé" becomes "Cree".
   */
  public static String removeAccents(String value) {
    if (value == null) {
      return null;
    }
    return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
  }

  public static String leftPad(String value, int numDigits, String pad) {
    return Utils.leftPad(value, numDigits, pad);
  }

  // comparison and conversion
  // --------------------------------------------------------------------------

  /**
   * true when both are null or equal; a blank string is the same as null (a form posts "" for a
   * value stored as null).
   */
  public static boolean isSame(Object o1, Object o2) {
    return ObjectUtils.equals(o1 instanceof String ? StringUtils.defaultIfBlank((String) o1, null) : o1,
        o2 instanceof String ? StringUtils.defaultIfBlank((String) o2, null) : o2);
  }

  /**
   * parses a date in the escape form "yyyy-MM-dd".
   * 
   * @return the date, or null if blank or not a date
   */
  public static Date toDate(String value) {
    if (isBlank(value)) {
      return null;
    }
    return Utils.stringToDate(stripBlanks(value));
  }

  public static Long toLong(String value) {
    return Long.valueOf(stripBlanks(value));
  }

  public static Integer toInteger(String value) {
    return Integer.valueOf(stripBlanks(value));
  }

  public static Double toDouble(String value) {
    return Double.valueOf(stripBlanks(value));
  }

  public static Float toFloat(String value) {
    return Float.valueOf(stripBlanks(value));
  }

  /**
   * a Boolean, or its text: true/false, yes/no, on/off, y/n, t/f in any case.
   * 
   * @throws IsManTypeConversionException if the value is none of those
   */
  public static boolean toBoolean(Object value) throws IsManTypeConversionException {
    if (value instanceof Boolean) {
      return ((Boolean) value).booleanValue();
    }
    Boolean b = (value == null ? null : BooleanUtils.toBooleanObject(stripBlanks(value.toString())));
    if (b == null) {
      throw new IsManTypeConversionException(new String[] { String.valueOf(value) });
    }
    return b.booleanValue();
  }

  /**
   * as toBoolean(Object), giving defaultValue when the value is null, blank or not a boolean.
   */
  public static boolean toBoolean(Object value, boolean defaultValue) {
    try {
      return toBoolean(value);
    }
    catch (IsManTypeConversionException e) {
      return defaultValue;
    }
  }

  /**
   * splits a comma-separated list, e.g. "A, B,C" gives [A, B, C].
   * 
   * @return the trimmed, non-empty items, or null if the text is blank
   */
  public static List<String> split(String value) {
    return split(value, ",");
  }

  /**
   * splits a list on the separator.
   * 
   * @return the trimmed, non-empty items, or null if the text is blank
   */
  public static List<String> split(String value, String separator) {
    if (isBlank(value)) {
      return null;
    }
    List<String> items = new ArrayList<String>();
    for (String item : StringUtils.splitByWholeSeparator(value, separator)) {
      item = stripBlanks(item);
      if (item.length() > 0) {
        items.add(item);
      }
    }
    return items;
  }

  /**
   * splits pairs "key=value" separated by the separator, e.g. "a=A;b=B" with ";" gives
   * {{"a","A"},{"b","B"}}. A pair without "=" has its key as value.
   */
  public static String[][] splitKeyValuePairs(String value, String separator) {
    List<String> pairs = split(value, separator);
    if (pairs == null) {
      return new String[0][];
    }
    String[][] data = new String[pairs.size()][];
    int i = 0;
    for (String pair : pairs) {
      int eq = pair.indexOf('=');
      if (eq < 0) {
        data[i++] = new String[] { pair, pair };
      }
      else {
        data[i++] = new String[] { stripBlanks(pair.substring(0, eq)), stripBlanks(pair.substring(eq + 1)) };
      }
    }
    return data;
  }

  // dates
  // --------------------------------------------------------------------------

  /**
   * formats a date as "yyyy-MM-dd".
   * 
   * @return the text, or null for a null date
   */
  public static String toEscape(Date date) {
    return dateToString(date, ESCAPE_DATE_PATTERN);
  }

  /**
   * formats a date and time as "yyyy-MM-dd HH:mm:ss".
   */
  public static String toString(Date date) {
    return dateToString(date, TIMESTAMP_PATTERN);
  }

  /**
   * formats a date as "yyyy-MM-dd".
   */
  public static String getDate(Date date) {
    return toEscape(date);
  }

  /**
   * parses a date in the escape form "yyyy-MM-dd".
   */
  public static Date getDate(String date) {
    return getDate(date, ESCAPE_DATE_PATTERN);
  }

  /**
   * parses a date with the SimpleDateFormat pattern given (US locale, lenient).
   * 
   * @return the date, or null if blank or not parsable
   */
  public static Date getDate(String date, String pattern) {
    return getDate(date, pattern, true);
  }

  /**
   * parses a date with the SimpleDateFormat pattern given (US locale).
   * 
   * @param lenient
   *          whether out-of-range fields are rolled over (e.g. 2008-2-30) rather than refused
   * @return the date, or null if blank or not parsable
   */
  public static Date getDate(String date, String pattern, boolean lenient) {
    if (isBlank(date)) {
      return null;
    }
    SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
    sdf.setLenient(lenient);
    try {
      return sdf.parse(date);
    }
    catch (ParseException e) {
      return null;
    }
  }

  /**
   * formats a date with a SimpleDateFormat pattern (default "yyyy-MM-dd"), in US locale.
   */
  public static String dateToString(Date date, String pattern) {
    return dateToString(date, pattern, null);
  }

  /**
   * formats a date with a SimpleDateFormat pattern (default "yyyy-MM-dd").
   * 
   * @param locale
   *          default is US
   * @return the text, or null for a null date
   */
  public static String dateToString(Date date, String pattern, Locale locale) {
    if (date == null) {
      return null;
    }
    return new SimpleDateFormat(pattern == null ? ESCAPE_DATE_PATTERN : pattern, locale == null ? Locale.US : locale)
        .format(date);
  }

  /**
   * the two dates as "from - to"; a null date shows as empty.
   */
  public static String datesToString(Date from, Date to) {
    return escapeNull(toEscape(from)).concat(" - ").concat(escapeNull(toEscape(to)));
  }

  /**
   * compares the days of two dates, ignoring the time of day.
   * 
   * @return less than, equal to or greater than 0 as date1 is before, on or after date2's day
   */
  public static int compareDates(Date date1, Date date2) {
    return DateUtils.truncatedCompareTo(date1, date2, Calendar.DATE);
  }

  /**
   * the number of days from one date to the other, both days included, e.g. from the 1st to the
   * 15th gives 15. Negative when to is more than a day before from.
   */
  public static int countDays(Date from, Date to) {
    long diff = stripTime(to).getTime() - stripTime(from).getTime();
    // rounding absorbs the hour gained or lost over a daylight saving change
    return (int) Math.round((double) diff / MILLIS_PER_DAY) + 1;
  }

  /**
   * true when the date's day is before today.
   */
  public static boolean dateBeforeCurrent(Date date) {
    return dateBeforeTarget(date, Calendar.getInstance().getTime());
  }

  /**
   * true when the date's day is before the target's day.
   */
  public static boolean dateBeforeTarget(Date date, Date target) {
    return compareDates(date, target) < 0;
  }

  /**
   * true when the date's day is on or before the target's day.
   */
  public static boolean dateOnOrBeforeTarget(Date date, Date target) {
    return compareDates(date, target) <= 0;
  }

  /**
   * true when from and to are given and from's day is on or before to's day.
   */
  public static boolean isDateRangeValid(Date from, Date to) {
    return from != null && to != null && dateOnOrBeforeTarget(from, to);
  }

  /**
   * true when from and to are given and from's day is on or before to's day.
   */
  public static boolean dateRange(Date from, Date to) {
    return isDateRangeValid(from, to);
  }

  /**
   * true when the date's day is after today.
   */
  public static boolean isDateFuture(Date date) {
    return date != null && compareDates(date, Calendar.getInstance().getTime()) > 0;
  }

  public static boolean isSunday(Date date) {
    return dayOfWeek(date) == Calendar.SUNDAY;
  }

  /**
   * true on Saturday and Sunday.
   */
  public static boolean isWeekend(Date date) {
    int day = dayOfWeek(date);
    return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
  }

  private static int dayOfWeek(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return cal.get(Calendar.DAY_OF_WEEK);
  }

  /**
   * the date at midnight.
   */
  public static Date stripTime(Date date) {
    return DateUtils.truncate(date, Calendar.DATE);
  }

  /**
   * the number of whole years from the date to today, e.g. the age for a birth date.
   */
  public static int getAge(Date date) {
    return wholeYears(date, Calendar.getInstance().getTime());
  }

  /**
   * the years from the date to today, with the part of the current year as decimals.
   * 
   * @param decimals
   *          the number of decimals kept
   * @param round
   *          true to round the last decimal half up, false to cut the further decimals off
   */
  public static float getAge(Date date, int decimals, boolean round) {
    Date today = stripTime(Calendar.getInstance().getTime());
    int years = wholeYears(date, today);
    Date anniversary = DateUtils.addYears(stripTime(date), years);
    Date next = DateUtils.addYears(stripTime(date), years + 1);
    double part = (double) (countDays(anniversary, today) - 1) / (countDays(anniversary, next) - 1);
    BigDecimal age = new BigDecimal(years + part).setScale(decimals, round ? RoundingMode.HALF_UP
        : RoundingMode.DOWN);
    return age.floatValue();
  }

  /**
   * the number of whole years from the date to today.
   */
  public static int getYears(Date date) {
    return getAge(date);
  }

  /**
   * the number of whole months from one date to the other.
   */
  public static int getMonths(Date from, Date to) {
    Calendar start = Calendar.getInstance();
    start.setTime(stripTime(from));
    Calendar end = Calendar.getInstance();
    end.setTime(stripTime(to));
    int months = (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12 + end.get(Calendar.MONTH)
        - start.get(Calendar.MONTH);
    start.add(Calendar.MONTH, months);
    if (start.after(end)) {
      months--;
    }
    return months;
  }

  private static int wholeYears(Date from, Date to) {
    Calendar start = Calendar.getInstance();
    start.setTime(stripTime(from));
    Calendar end = Calendar.getInstance();
    end.setTime(stripTime(to));
    int years = end.get(Calendar.YEAR) - start.get(Calendar.YEAR);
    start.add(Calendar.YEAR, years);
    if (start.after(end)) {
      years--;
    }
    return years;
  }

  public static Integer getYear(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return Integer.valueOf(cal.get(Calendar.YEAR));
  }

  public static int getCurrentYear() {
    return Calendar.getInstance().get(Calendar.YEAR);
  }

  // numbers
  // --------------------------------------------------------------------------

  /**
   * formats a number with a DecimalFormat pattern in the locale's symbols. A pattern written in
   * the locale's own notation, with "." grouping and "," decimals (e.g. "###.##0,00"), is read as
   * such. A null number gives an empty string.
   */
  public static String toString(Number number, Locale locale, String pattern) {
    if (number == null) {
      return "";
    }
    DecimalFormat df = new DecimalFormat();
    df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(locale));
    try {
      df.applyPattern(pattern);
    }
    catch (IllegalArgumentException e) {
      df.applyPattern(pattern.replace('.', '\u0000').replace(',', '.').replace('\u0000', ','));
    }
    return df.format(number);
  }

  /**
   * formats a number the locale's usual way, with group separators.
   */
  public static String toString(Number number, Locale locale) {
    return NumberFormat.getNumberInstance(locale).format(number);
  }

  public static String toString(boolean value) {
    return String.valueOf(value);
  }

  /**
   * formats a number with group separators and two decimals.
   */
  public static String getDecimal(Number number, Locale locale) {
    return toString(number, locale, "#,##0.00");
  }

  public static String getDecimal(Number number, Locale locale, String pattern) {
    return toString(number, locale, pattern);
  }

  /**
   * rounds half up to the number of decimals.
   */
  public static double roundNumberOfDecimals(double value, int decimals) {
    return new BigDecimal(Double.toString(value)).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
  }

  /**
   * rounds half up to the number of decimals.
   */
  public static float roundNumberOfDecimals(float value, int decimals) {
    return new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.HALF_UP).floatValue();
  }

  /**
   * rounds half up to the nearest 1/to, e.g. to 100 gives cents and to 20 gives five cents.
   */
  public static double roundToNearest(double value, int to) {
    BigDecimal steps = new BigDecimal(to);
    return new BigDecimal(Double.toString(value)).multiply(steps).setScale(0, RoundingMode.HALF_UP)
        .divide(steps, 10, RoundingMode.HALF_UP).doubleValue();
  }

  // miscellaneous
  // --------------------------------------------------------------------------

  /**
   * builds a message: a single value as text, or a MessageFormat pattern followed by its
   * arguments. No value, or a null one, gives an empty text.
   */
  public static String format(Object... args) {
    if (args == null || args.length == 0 || args[0] == null) {
      return "";
    }
    if (args.length == 1) {
      return args[0].toString();
    }
    return MessageFormat.format(args[0].toString(), Arrays.copyOfRange(args, 1, args.length));
  }

  /**
   * the fully qualified name of the class, past any persistence proxy.
   */
  public static String getClassFQN(Class clazz) {
    return getActualClass(clazz).getName();
  }

  /**
   * the class name without its package.
   */
  public static String getClassShortQN(String className) {
    return ClassUtils.getShortClassName(className);
  }

  /**
   * the entity class behind a Hibernate (javassist or CGLIB) proxy class, or the class itself.
   */
  public static Class getActualClass(Class clazz) {
    Class actual = clazz;
    while (HibernateProxy.class.isAssignableFrom(actual) || actual.getName().contains("$$")) {
      actual = actual.getSuperclass();
    }
    return actual;
  }

  public static Databean retrieveDatabean(Collection collection, Long key) {
    return Utils.retrieveDatabean(collection, key);
  }

  /**
   * the index in the collection of the databean with the key, or null.
   */
  public static Long retrieveDatabeanKey(Collection collection, Long key) {
    return Utils.retrieveDatabeanKey(collection, key);
  }
}
