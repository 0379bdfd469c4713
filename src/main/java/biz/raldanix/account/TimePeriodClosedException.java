package biz.raldanix.account;

import biz.raldanix.exceptions.IsManException;

/**
 * A TimePeriodClosedException is thrown when a TimePeriod is already closed.
 */
public class TimePeriodClosedException extends IsManException {

	/**
	 * Message key used by the no-argument and params constructors. The constructors taking a
	 * message pass that message instead of this key.
	 */
	private static String I18N_KEY = "error.timePeriod.closed";
	
	/**
	 * Default constructor.
	 */
	public TimePeriodClosedException() {
		super(I18N_KEY, I18N);
	}

	/**
	 * Default constructor.
	 * @param message message
	 */
	public TimePeriodClosedException(String message) {
		super(message);
	}
	
    /**
     * @see biz.raldanix.exceptions.IsManException#IsManException(java.lang.String, java.lang.String[], java.lang.String)
     */
    public TimePeriodClosedException(String[] params) {
		super(I18N_KEY, params, I18N);
	}
    
    /**
     * @see biz.raldanix.exceptions.IsManException#IsManException(java.lang.String, java.lang.String[], java.lang.String)
     */
    public TimePeriodClosedException(String message, String[] params) {
		super(message, params, I18N);
	}
}
