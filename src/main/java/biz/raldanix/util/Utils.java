package biz.raldanix.util;

import biz.raldanix.base.Databean;
import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.exceptions.IsManException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.MessageResources;

public class Utils {

  protected static Log logger = LogFactory.getLog(Utils.class);

  /**
   * used to validate proper formatting of Java class name.
   */
  public static final String CLASS_NAME_REGEX = "^([a-z$_][a-zA-Z0-9$_]*[.])*[A-Z$_][a-zA-Z0-9$_]*$";

  private Utils() {
  }

  /**
   * returns index in collection, of databean with matching key
   * 
   * @param collection
   * @param key
   * @return
   */
  public static Long collectionRetrieveIndex(Collection<Databean> collection, Long key) {
    return retrieveDatabeanKey(collection, key);
  }

  /**
   * retrieves index of object in collection by key
   * 
   * @param collection
   * @param key
   * @return
   */
  public static Long retrieveDatabeanKey(Collection<Databean> collection, Long key) {
    boolean found = false;
    int index = 0;
    if (collection != null) {
      Iterator<Databean> i = collection.iterator();
      while (i.hasNext()) {
        Databean bean = i.next();
        if (key.equals(bean.getKey())) {
          found = true;
          break;
        }
        index++;
      }
    }
    return (found ? new Long(index) : null);
  }

  /**
   * returns databean in collection, with matching key
   * 
   * @param collection
   * @param key
   * @return
   */
  public static Databean collectionRetrieveKey(Collection<Databean> collection, Long key) {
    return retrieveDatabean(collection, key);
  }

  /**
   * retrieves object in collection by key
   * 
   * @param collection
   * @param key
   * @return
   */
  public static Databean retrieveDatabean(Collection collection, Long key) {
    Databean databean = null;
    if (collection != null) {
      Iterator i = collection.iterator();
      while (i.hasNext()) {
        Object o = i.next(); 
        if (key.equals(((Databean) o).getKey())) {
          databean = (Databean) o;
          break;
        }
      }
    }
    return databean;
  }

  /**
   * removes object from collection by key
   * 
   * @param collection
   * @param key
   * @return
   */
  public static boolean collectionRemoveKey(Collection collection, Long key) {
    return removeDatabean(collection, key);
  }

  /**
   * removes Databean from collection by key
   * 
   * @param collection
   * @param key
   * @return
   */
  public static boolean removeDatabean(Collection collection, Long key) {
    boolean found = false;
    Iterator i = collection.iterator();
    while (i.hasNext()) {
      if (key.equals(((Databean) i.next()).getKey())) {
        i.remove();
        found = true;
        break;
      }
    }
    return found;
  }

  /**
   * enables display of Databean objects in jsp pages.
   * 
   * @param c
   * @return
   * @throws NoSuchMethodException
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   */
  public static Collection toMapCollection(Collection<Object> c) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    Collection<Object> mapCollection = new ArrayList<Object>();
    for (Object object : c) {
      mapCollection.add(BeanUtils.describe(object));
    }
    return mapCollection;
  }

  /**
   * returns a list containing the keys of a collection of Databeans.
   * 
   * @param collection
   *          collection of Databeans
   * @return List of Long objects
   */
  public static List<Long> getKeys(Collection<? extends Databean> collection) {
    List<Long> keys = null;
    if (collection != null && !collection.isEmpty()) {
      keys = new ArrayList<Long>();
      for (Databean bean : collection) {
        keys.add(bean.getKey());
      }
    }
    return keys;
  }

  /**
   * formats a date as a string.
   * 
   * @param date
   * @param format
   *          format of the date returned. this format should match what
   *          SimpleDateFormat accepts. The default is "yyyy-MM-dd"
   * @param locale
   *          optional locale for i18n support. default is US.
   */
  public static String dateToString(Date date, String format, Locale locale) {
    if (locale == null) {
      locale = Locale.US;
    }
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", locale);
    if (format != null && format.length() > 7) { // pattern must be at least 8 chars
      sdf.applyPattern(format);
    }
    return (date != null ? sdf.format(date) : null);
  }

  /**
   * formats a date as a string. not i18n enabled.
   * 
   * @param date
   * @param format
   *          format of the date returned. this format should match what
   *          SimpleDateFormat accepts. The default is "yyyy-MM-dd"
   */
  public static String dateToString(Date date, String format) {
    return dateToString(date, format, null);
  }

  /**
   * parses a string to a date
   * 
   * @param date
   * @param theDate
   *          date string in the format "yyyy-MM-dd"
   */
  public static void dateFromString(Date date, String theDate) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    try {
      Date parsed = sdf.parse(theDate);
      if (date != null) {
        date.setTime(parsed.getTime());
      }
    }
    catch (ParseException nfe) {
      date = null;
    }
  }

  /**
   * parses a string to a date. simple, not i18n enabled
   * 
   * @param date
   *          date string in the format "yyyy-MM-dd"
   * @return the parsed date, or null if it can't be parsed
   */
  public static Date stringToDate(String date) {
    Date date_ = new Date();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    try {
      date_ = sdf.parse(date);
    }
    catch (ParseException nfe) {
      date_ = null;
    }
    return date_;
  }

  /**
   * return aggregate sum from values in list of beans.
   * 
   * @param collection
   * @param property
   * @return
   */
  public static Double getTotal(Collection collection, String property) {
    double tally = 0d;
    try {
      if (collection != null) {
        Iterator i = collection.iterator();
        while (i.hasNext()) {
          tally += (Double) PropertyUtils.getProperty(i.next(), property);
        }
        DecimalFormat df = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
        tally = Double.parseDouble(df.format(tally));
      }
    }
    catch (Exception e) {
      throw new IllegalStateException("unable to total property " + property, e);
    }
    return new Double(tally);
  }

  /**
   * parse string value delimited by a comma.
   * 
   * @param line
   * @return a List of Strings
   */
  public static List<String> parseCommaDelimitedString(String line) {
    List<String> temp = new ArrayList<String>();
    String subLine = line;
    while (subLine != null) {
      temp.add(0, subLine.substring(subLine.lastIndexOf(",") + 1));
      if (subLine.lastIndexOf(",") > -1) {
        subLine = subLine.substring(0, subLine.lastIndexOf(","));
      }
      else {
        subLine = null;
      }
    }
    return temp;
  }

  /**
   * convert a Map<String, String> to ActionMessages.
   * 
   * @param messages
   * @return
   */
  public static ActionMessages convertToActionMessages(Map<String, String> messages) {
    if (messages == null) {
      return null;
    }
    ActionMessages actionMessages = new ActionMessages();
    for (Map.Entry<String, String> entry : messages.entrySet()) {
      actionMessages.add(entry.getKey(), new ActionMessage(entry.getValue()));
    }
    return actionMessages;
  }

  /**
   * convert ActionMessages to a Map<String, String> keyed by identity, with one entry per
   * message: a property with several messages keeps them all under separate copies of its name.
   * 
   * @param messages
   * @return
   */
  public static Map<String, String> convertToMap(ActionMessages messages) {
    if (messages == null) {
      return null;
    }
    Map<String, String> messageMap = new IdentityHashMap<String, String>();
    Iterator<?> properties = messages.properties();
    while (properties.hasNext()) {
      String pKey = (String) properties.next();
      Iterator<?> messageKeys = messages.get(pKey);
      while (messageKeys.hasNext()) {
        ActionMessage message = (ActionMessage) messageKeys.next();
        messageMap.put(new String(pKey), message.getKey());
      }
    }
    return messageMap;
  }

  /**
   * resolves the messages against the resources for the given locale.
   * 
   * @param messages
   * @param resources
   * @param locale
   * @return
   */
  public static String[] resolveMessages(ActionMessages messages, MessageResources resources, Locale locale) {
    String[] resolvedMessages = null;
    if (messages != null && !messages.isEmpty()) {
      resolvedMessages = new String[messages.size()];
      int i = 0;
      for (Iterator<?> iterator = messages.get(); iterator.hasNext();) {
        ActionMessage message = (ActionMessage) iterator.next();
        resolvedMessages[i] = resources.getMessage(locale, message.getKey(), message.getValues());
        i++;
      }
    }
    return resolvedMessages;
  }

  /**
   * 
   * @param e
   * @param messages
   */
  public static void toActionMessages(Exception e, ActionErrors messages) {
    Utils.toActionMessages(e, messages, null);
  }

  /**
   * 
   * @param e
   * @param messages
   */
  public static void toActionMessages(Exception e, ActionMessages messages) {
    Utils.toActionMessages(e, messages, null);
  }

  /**
   * converts an Exception into an ActionMessages error format for reporting to
   * the UI.
   * 
   * @param e
   * @param messages
   * @param property
   */
  public static void toActionMessages(Exception e, ActionMessages messages, String property) {
    ActionMessage message = null;
    // uses formError by default if parm is not passed
    String errorProperty = "formError";
    if (!ConvertUtils.isBlank(property)) {
      errorProperty = property;
    }

    if ((e instanceof IsManException) && (((IsManException) e).isI18n())) {
      logger.debug("toActionMessages(): ime.isI18n");
      IsManException ime = (IsManException) e;
      if ((ime.getArgs() != null) && (ime.getArgs().length > 0)) {
        logger.debug("toActionMessages(): ime has arguments :" + ime.getArgs().length);
        if (ime.getArgs().length == 1) {
          message = new ActionMessage(ime.getErrorKey(), ime.getArgs()[0]);
        }
        else if (ime.getArgs().length == 2) {
          message = new ActionMessage(ime.getErrorKey(), ime.getArgs()[0], ime.getArgs()[1]);
        }
        else if (ime.getArgs().length == 3) {
          message = new ActionMessage(ime.getErrorKey(), ime.getArgs()[0], ime.getArgs()[1], ime.getArgs()[2]);
        }
        else if (ime.getArgs().length == 4) {
          message = new ActionMessage(ime.getErrorKey(), ime.getArgs()[0], ime.getArgs()[1], ime.getArgs()[2], ime.getArgs()[3]);
        }
        else {
          message = new ActionMessage(ime.getErrorKey(), ime.getArgs());
        }
      }
      else {
        message = new ActionMessage(ime.getErrorKey());
      }
    }
    else if (!ConvertUtils.isBlank(e.getMessage()) && (e.getMessage().startsWith("error."))) {
      message = new ActionMessage(e.getMessage());
    }
    else if (ConvertUtils.isBlank(e.getMessage())) {
      logger.error("toActionMessages(): Error found with empty message", e);
      if (e.getCause() != null) {
        logger.error("toActionMessages(): Error cause", e);
      }
      message = new ActionMessage("error.errors.encountered");
    }
    else {
      logger.error("toActionMessages(): Error found", e);
      if (e.getCause() != null) {
        logger.error("toActionMessages(): Error cause", e);
      }
      message = new ActionMessage("error.errors.encountered.specify", e.getMessage());
    }
    messages.add(errorProperty, message);
  }

  /**
   * hashes a password with the given digest algorithm, as lowercase hex.
   * returns the password unchanged if the algorithm is unavailable.
   * 
   * @param pwd
   * @param algorithm
   * @return
   */
  public static String encodePassword(String pwd, String algorithm) {
    byte unencodedPasswordBytes[] = pwd.getBytes();
    MessageDigest pwdAlgorithm = null;
    try {
      pwdAlgorithm = MessageDigest.getInstance(algorithm);
    }
    catch (Exception e) {
      logger.error("Exception: " + e);
      return pwd;
    }
    pwdAlgorithm.reset();
    pwdAlgorithm.update(unencodedPasswordBytes);
    byte encodedPasswordBytes[] = pwdAlgorithm.digest();
    StringBuffer encodedPassword = new StringBuffer(128);
    for (int i = 0; i < encodedPasswordBytes.length; i++) {
      if ((encodedPasswordBytes[i] & 0xff) < 0x10) {
        encodedPassword.append('0');
      }
      encodedPassword.append(Long.toString(encodedPasswordBytes[i] & 0xff, 16));
    }
    return encodedPassword.toString();
  }

  /**
   * pads a string field with proper side left padding - for numeric fields with
   * leading 0's
   * 
   * @param value
   * @param numDigits
   * @param pad
   * @return
   */
  public static String leftPad(String value, int numDigits, String pad) {
    String newPad = null;
    try {
      final int width = Math.max(numDigits, value.length());
      while (value.length() < numDigits) {
        value = pad.concat(value);
      }
      newPad = value.substring(value.length() - width);
    }
    catch (Exception e) {
      System.out.println("problems encountered while padding string");
      e.printStackTrace();
    }
    return newPad;
  }

  /**
   * pads a string field with proper side - right padding - most common - useful
   * for fixed field length files
   * 
   * @param value
   * @param numDigits
   * @param pad
   * @return
   */
  public static String rightPad(String value, int numDigits, String pad) {
    String newPad = null;
    try {
      while (value.length() < numDigits) {
        value = value.concat(pad);
      }
      newPad = value.substring(0, numDigits);
    }
    catch (Exception e) {
      System.out.println("problems encountered while padding string");
      e.printStackTrace();
    }
    return newPad;
  }

  /**
   * retrieve the active object among many.
   * 
   * @param c
   * @return
   */
  public static Object getCurrent(Collection c) {
    if (c == null) {
      return null;
    }

    Object current = null;
    boolean isCurrent = false;
    try {
      Iterator i = c.iterator();
      while (i.hasNext() && !isCurrent) {
        current = i.next();
        isCurrent = (Boolean) PropertyUtils.getSimpleProperty(current, "current");
      }
    }
    catch (Exception e) {
      logger.error("errors encountered will grabbing current object", e);
    }
    return (isCurrent ? current : null);
  }

  /**
   * retrieve the active objects among many.
   * 
   * @param c
   * @return
   */
  public static List getAllCurrent(Collection c) {
    if (c == null) {
      return null;
    }

    List currentList = new ArrayList();
    Object current = null;
    boolean isCurrent = false;
    int i = 0;
    logger.debug(c.size() + " objects found");
    try {
      Iterator iterator = c.iterator();
      while (iterator.hasNext()) {
        DatabeanImpl bean = (DatabeanImpl) iterator.next();
        current = bean.clone(); // clone prevents persistence of recurring
                                // calculator objects.
        logger.debug("object: " + current.toString());
        isCurrent = (Boolean) PropertyUtils.getSimpleProperty(current, "current");
        if (isCurrent == true) {
          currentList.add(current);
          i = 0;
        }
      }
    }
    catch (Exception e) {
      logger.error("errors encountered will grabbing current object", e);
    }
    logger.debug("returning : " + currentList.size() + " object(s)");
    return (currentList.size() > 0 ? currentList : null);
  }

  /**
   * validate if remote host is reachable
   * 
   * @param host
   */
  public static boolean isReachable(String host) {
    boolean isReachable = false;
    try {
      InetAddress hostAddr = InetAddress.getByName(host);
      isReachable = hostAddr.isReachable(3000);
    }
    catch (UnknownHostException uhe) {
      logger.error("isReachable() UnknownHostException: Unable to reach " + host);
    }
    catch (IOException ioe) {
      logger.error("isReachable() IOException: Unable to reach " + host);
    }
    return isReachable;
  }
}
