package biz.raldanix.util;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;

/**
 * <p>
 * Give assurance that certain conditions are true, otherwise throw an exception.
 * <p>
 * Helpful for code contracts in public APIs and for internal checks.
 * 
 */
public class Assure implements Serializable {

  private static final long serialVersionUID = 4726509312939820356L;

  /**
   * Assure that the condition is NOT evaluated to <code>false</code>
   * @param condition
   * @param message
   */
  public static void positive(boolean condition,  Object...message) {
    // When any message arguments are given, the text built from them replaces the default text.
    // See format.
    if (!condition) {
      throw new AssureException(format ("A TRUE outcome is expected here",message));
    }
  }

  /**
   * Assure that the condition is NOT evaluated to <code>true</code>
   * 
   * @param condition
   * @param message
   */
  public static void negative(boolean condition, Object... message) {
    if (condition) {
      throw new AssureException(format ("A FALSE outcome is expected here",message));
    }
  }

  /**
   * Assure that the object is <strong>null</strong>.<br>
   * 
   * @param object
   * @param message
   */
  public static void isNull(Object object, Object... message) {
    if (object != null) {
      throw new AssureException(format ("The Object is NOT Null",message));
    }
  }

  /**
   * Assure that the object is <strong>NOT</strong> <b>null
   * @param object
   * @param message
   */
  public static void notNull(Object object, Object... message) {
    if (object == null) {
      throw new AssureException(format ("NULL not allowed",message));
    }
  }

  /**
   * Assure that the object is not <b>null</b> or empty. <br>supported type are {@link Map Maps}, {@link Collection Collections} and null or empty Strings.<br>
   * NOT empty means one which has at least contains one element.
   * 
   * @param object
   * @param message
   */
  
  public static void notEmpty(Object object, Object... message) {
    // Null always fails. Only Strings, Collections and Maps are checked for content, so any other
    // non-null object passes.
    notNull(object, message);
    
    if (object instanceof String) {
      // A whitespace-only String counts as empty.
      if ("".equals(object.toString().trim())) {
        throw new AssureException(format ("The String is Empty",message));
      }
    } else if (object instanceof Collection) {
      if (((Collection) object).isEmpty()) {
        throw new AssureException(format ("The Collection is Empty",message));
      }
    } else if (object instanceof Map) {
      if (((Map) object).isEmpty()) {
        throw new AssureException(format ("The Map is Empty",message));
      }
    }
  }
  
  /**
   * Assure that the object is  <b>null</b> or empty. <br>supported type are {@link Map}, {@link Collection}s and null or empty Strings.<br>
   * empty means one which has no elements.
   * 
   * @param object
   * @param message
   */
  
  public static void empty(Object object, Object... message) {
    // Null always passes. Any non-null object other than a String, Collection or Map fails.
    if (object == null) return;      
    if (object instanceof String) {
      if (!"".equals(object.toString().trim())) {
        throw new AssureException(format ("The String is NOT empty",message));
      }
    } else if (object instanceof Collection) {
      if (!((Collection) object).isEmpty()) {
        throw new AssureException(format ("The Collection is NOT empty",message));
      }
    } else if (object instanceof Map) {
      if (!((Map) object).isEmpty()) {
        throw new AssureException(format ("The Map is NOT empty",message));
      }
    } else {
      throw new AssureException(format ("The Object is NOT Null",message));
    }
  }

  /*
   * format a message template w/ optional parameters...
   */
  private static String format(String message,Object... msgparams) {
    // With no arguments, only the default message is returned. Otherwise the default message is
    // dropped and the result starts with ':'.
    if (msgparams == null || msgparams.length < 1) return message;
    StringBuilder formatted = new StringBuilder(256);
    if (msgparams == null){
      if (message == null) formatted.append("Assure Exception");
      else formatted.append(message);
    } else {
      // The first argument is a MessageFormat pattern and the rest fill it in. Example: ("Row
      // {0}", 5) gives ":Row 5". Single quotes in the pattern are MessageFormat quote characters.
      if (msgparams.length > 1){
        // slice the parameters for the template...
        Object[] messageparams = new Object[msgparams.length - 1];
        System.arraycopy(msgparams,1,messageparams,0,(msgparams.length - 1));
        formatted.append(':');
        formatted.append(MessageFormat.format(msgparams[0].toString(),messageparams));
      }else{
        // A single argument is appended as-is, through its toString.
        formatted.append(':');
        formatted.append(msgparams[0]);
      }
    }
    return formatted.toString();
  }
}
