package biz.raldanix.util;

/**
 * Base class for all assure exceptions
 */
public class AssureException extends RuntimeException {
  private static final long serialVersionUID = -3474415023680253497L;
  /**
   * Constructor for AssureException.
   */
  public AssureException() {
    super();
  }

  /**
   * Constructor for AssureException.
   * 
   * @param message
   *          the detail message
   */
  public AssureException(String message) {
    super(message);
  }

  /**
   * Constructor for AssureException.
   * 
   * @param message
   *          the detail message
   * @param cause
   *          the root cause
   */
  public AssureException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Constructor for AssureException.
   * 
   * @param cause
   *          the root cause
   */
  public AssureException(Throwable cause) {
    super(cause);
  }
  
}
