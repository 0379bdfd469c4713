package biz.raldanix.web.forms.hr;

import biz.raldanix.base.SearchCompositeField;
import biz.raldanix.base.SearchCriteria;
import biz.raldanix.base.SearchElement;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.util.ConvertUtils;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * <div>
 * <b>Description:</b>
 * <p>
 * An implementation employed to handle the case of the virtual field Age.
 * </p>
 * </div>
 *
 */
public class EmployeeAgeCompositeField implements SearchCompositeField, Serializable
{
   /** The serialVersionUID. */
   private static final long serialVersionUID = -8664418693747920548L;

   /** The Log object. */
   protected static Log logger = LogFactory.getLog(EmployeeAgeCompositeField.class);

   /** The offset, in months, applied to the bounds of a range of ages */
   private static int MONTH_OFFSET = 6;

  /**
   * Constructor.
   */
  public EmployeeAgeCompositeField()
  { /* empty constructor */ }

  /**
   * {@inheritDoc}
   */
  public void compose(Map<String, SearchElement> compositeFields, SearchElement element, SearchCriteria criteria) throws IsManException
  {
     // Accepts a bare age such as "45", or an age followed by a unit such as "45 ans", "45yr" or
     // "45 years"; IN and BETWEEN are chosen by operator before the value is checked.
     logger.debug("compose(): begin");
     String value = element.getValue().toLowerCase(Locale.FRENCH);
     logger.debug("compose(): 1 : value=" + value);

     String operator = element.getOperator();

     if ("IN".equals(operator) || "NOT IN".equals(operator))
     { fillInElement(element); }
     else if ("BETWEEN".equals(operator) || "NOT BETWEEN".equals(operator))
     { fillBetweenElement(element); }
     else  if (value.matches("^[0-9]{1,3}$"))
     { doFill(element, operator, value); }
     else if (value.matches("^[0-9]{1,3}\\s*(an|yr|year).*$"))
     {
        String tmp = value;

        // Keeps the leading digits, e.g. "45 ans" gives "45".
        if (value.matches("^[0-9]{3}.*$"))
        { tmp = value.substring(0, 3); }
        else if (value.matches("^[0-9]{2}.*$"))
        { tmp = value.substring(0, 2); }
        else if (value.matches("^[0-9]{1}.*$"))
        { tmp = value.substring(0, 1); }

        doFill(element, operator, tmp);
     }
     else
     { throw new IsManException("Incorrect Age/Seniority parameter: " + element.getValue()); }

     logger.debug("compose(): end");
  }

  /**
   * Fills the appropriate element.
   *
   * @param element SearchElement
   * @param operator String
   * @param value String
   * @throws IsManException
   */
  private static void doFill(SearchElement element, String operator, String value)
     throws IsManException
  {
     logger.debug("doFill()");
     int years = Integer.parseInt(value);

     // E.g. 40 becomes "39 AND 41", which is then widened by MONTH_OFFSET.
     if ("LIKE".equals(operator) || "NOT LIKE".equals(operator))
     {
        logger.debug("compose(): LIKE - changing it to BETWEEN years-1 and years+1");
        element.setOperator("NOT LIKE".equals(operator) ? "NOT BETWEEN" : "BETWEEN");
        element.setValue(Math.max(years - 1, 0) + " AND " + (years + 1));
        fillBetweenElement(element);
     }
     else if ("=".equals(operator) || "<>".equals(operator))
     {
        // E.g. 40 becomes "40 AND 40"; the six-month offset then gives birth dates from 40.5 to
        // 39.5 years ago.
        logger.debug("compose(): LIKE - EQUAL it to BETWEEN years-0.5 and years+0.5");
        element.setOperator("<>".equals(operator) ? "NOT BETWEEN" : "BETWEEN");
        element.setValue(years + " AND " + years);
        fillBetweenElement(element);
     }
     else
     { fillElement(element, convert(value, 0)); }
  }

  /**
   * Fills the element of type BETWEEN.
   *
   * @param element SearchElement
   * @throws IsManException
   */
  private static void fillBetweenElement(SearchElement element) throws IsManException
  {
     logger.debug("fillBetweenElement()");

     String[] values = element.getBetweenElements();
     // Ages map to birth dates in reverse order, so the older bound gives the earlier date. E.g.
     // "30 AND 40" gives today minus 40 years and 6 months, AND today minus 30 years plus 6
     // months.
     String newBetweenValue = convert(values[1], -MONTH_OFFSET) + " AND " + convert(values[0], MONTH_OFFSET);
     fillElement(element, newBetweenValue);
  }

  /**
   * Fills the element of type IN.
   *
   * @param element SearchElement
   * @throws IsManException
   */
  private static void fillInElement(SearchElement element) throws IsManException
  {
     logger.debug("fillInElement():");
     String[] values = element.getInElements();
     String newInValue = SearchElement.groupInValues(convertValues(values));
     fillElement(element, newInValue);
     // An age spans a whole year of dates, so the full years elapsed since the date are compared.
     element.setField("year(age(" + element.getField() + "))");
     element.setType("integer");
  }

  /**
   * Utility to convert values of type age.
   *
   * @param values String[]
   * @return String[]
   * @throws IsManException
   */
  private static String[] convertValues(String[] values) throws IsManException
  {
     String[] newValues = new String[values.length];
     int years = -1;

     for (int i = 0; i < newValues.length; i++)
     {
        years = -1;

        // Each entry must be a bare age or an age with a unit, as in compose; anything else
        // throws.
        if (values[i].matches("^[0-9]{1,3}$"))
        { years = Integer.parseInt(values[i]); }
        else if (values[i].toLowerCase(Locale.FRENCH).matches("^[0-9]{1,3}\\s*(an|yr|year).*$"))
        {
           String tmp = values[i];

           if (values[i].matches("^[0-9]{3}.*$"))
           { tmp = values[i].substring(0, 3); }
           else if (values[i].matches("^[0-9]{2}.*$"))
           { tmp = values[i].substring(0, 2); }
           else if (values[i].matches("^[0-9]{1}.*$"))
           { tmp = values[i].substring(0, 1); }

           years = Integer.parseInt(tmp);
        }

        if (years == -1)
        { throw new IsManException("Incorrect age parameter: " + values[i]); }

        newValues[i] = String.valueOf(years);

        logger.debug(MessageFormat.format("convertValues(): old value={0} : new value={1}", values[i], newValues[i]));
     }

     return newValues;
  }

  /**
   * Utility to convert values of type age.
   *
   * @param value String
   * @param offset int
   * @return String
   * @throws IsManException
   */
  private static String convert(String value, int offset) throws IsManException
  {
     int i = -1;

     if (value.matches("^[0-9]{1,3}$"))
     { i = Integer.parseInt(value); }
     else if (value.matches("^[0-9]{1,3}\\s*(an|yr|year).*$"))
     {
        String tmp = value;

        if (value.matches("^[0-9]{3}.*$"))
        { tmp = value.substring(0, 3); }
        else if (value.matches("^[0-9]{2}.*$"))
        { tmp = value.substring(0, 2); }
        else if (value.matches("^[0-9]{1}.*$"))
        { tmp = value.substring(0, 1); }

        i = Integer.parseInt(tmp);
     }

     if (i == -1)
     { throw new IsManException("Incorrect age/seniority parameter: " + value); }

     /* the birth date matching the given age as of today, shifted by the month offset */
     Calendar today = GregorianCalendar.getInstance();
     today.roll(Calendar.YEAR, -i);
     // The month shift is added after the year roll and may carry over into the year.
     today.add(Calendar.MONTH, offset);
     String newValue = ConvertUtils.toEscape(today.getTime());

     logger.debug(MessageFormat.format("convert(): old value={0} : new value={1}", value, newValue));
     return newValue;
  }

  /**
   * Fills the element.
   *
   * @param element SearchElement
   * @param value String
   */
  private static void fillElement(SearchElement element, String value)
  {
     logger.debug("fillElement(): begin");
     // Drops the first character of the field name; the comparison is then made as a date.
     element.setField(element.getField().substring(1));
     element.setType("date");
     element.setValue(value);
     reverseOperator(element);
     logger.debug("fillElement(): end");
  }

  /**
   * Reverses the ordering operator if applicable.
   *
   * @param element SearchElement
   */
  private static void reverseOperator(SearchElement element)
  {
     // A greater age means an earlier birth date, e.g. age > 30 becomes birth date < today minus
     // 30 years; other operators are left as they are.
     if (">".equals(element.getOperator()))
     { element.setOperator("<"); }
     else if ("<".equals(element.getOperator()))
     { element.setOperator(">"); }
     else if (">=".equals(element.getOperator()))
     { element.setOperator("<="); }
     else if ("<=".equals(element.getOperator()))
     { element.setOperator(">="); }
  }
}
