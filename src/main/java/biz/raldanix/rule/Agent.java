package biz.raldanix.rule;

import java.util.Collection;
import java.util.Map;

/**
 * An <tt>Agent</tt> allows rule engine to be used in the stack without having
 * to worry about the type nor implementation that the rule engine uses.
 * Moreover it shall execute the rule without the client to be aware of the used
 * rule engine.
 * <p>
 * The <tt>Agent</tt> executes the rule with an object in order to check
 * the rule compliance (or plain enforcement) of the given object.
 */
public interface Agent {

  /**
   * Sets the file URL where the rules are.
   * @param fileUrl a file URL
   */
  public void setFileUrl(String fileUrl);

  /**
   * Gets the file URL where the rules are.
   * @return the file URL where the rules are
   */
  public String getFileUrl();

  /**
   * Executes the rule with the object if the object complies with such rule.
   * @param objectToCheck the object to which execute the rule.
   * @return a boolean indicating if the object complies, and the rule
   *         if fired on it.
   * @throws Exception if any error occurs
   */
  public boolean enforce(Object[] objectToCheck) throws Exception;

  /**
   * Executes the rule with the object if the object complies with such rule.
   * @param objectToCheck the object to execute the rule in
   * @param ctx a map of object which will be added to the rule context prior
   * its execution
   * @return a boolean indicating if the object complies, and therefore the
   * rule actually fired
   * @throws Exception if any error occurs
   */
  public boolean enforce(Object[] objectToCheck, Map<String, Object> ctx) throws Exception;

  /**
   * Executes the rule with the object if the object complies with such rule.
   * @param objectToCheck the object to execute the rule in
   * @param ctx a map of object which will be added to the rule context prior
   * its execution
   * @param cl a class loader
   * @return a boolean indicating if the object complies, and therefore the
   * rule actually fired
   * @throws Exception if any error occurs
   */
  public boolean enforce(Object[] objectToCheck, Map<String, Object> ctx, ClassLoader cl) throws
      Exception;

  /**
   * Executes the rule on a collection of objects in the current context.
   * It can be used to checkCompliance rules between objects (or plain rule
   * if there is only one object).
   * @param objectToCheck the objects to which the rule is executed
   * @param cl a classloader
   * @param ctx a map of object to populate the context
   * @return a boolean indicating if the objects complies, and therefore the
   * rules fired, or not
   * @throws Exception
   */
  public boolean enforceMultiple(Collection objectToCheck, Map<String, Object> ctx
                                 , ClassLoader cl) throws Exception;

  /**
   * Executes the rule on a collection of objects in the current context.
   * It can be used to checkCompliance rules between objects (or plain rule
   * if there is only one object).
   * @param objectToCheck the object to which the rule is executed
   * @param ctx a map of object to populate the context
   * @return a boolean indicating if the objects complies, and therefore the
   * rules fired, or not
   * @throws Exception
   */
  public boolean enforceMultiple(Collection objectToCheck, Map<String, Object> ctx) throws
      Exception;

}// ends interface Agent
