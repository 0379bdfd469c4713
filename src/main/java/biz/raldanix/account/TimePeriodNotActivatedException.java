package biz.raldanix.account;

import biz.raldanix.exceptions.IsManException;

/**
 * A TimePeriodNotActivatedException is thrown when a TimePeriod is not activated.
 */
public class TimePeriodNotActivatedException extends IsManException {

	/**
	 * Message key used by the no-argument and params constructors. The constructors taking a
	 * message pass that message instead of this key.
	 */
	private static String I18N_KEY = "error.timePeriod.notActivated";

	/**
	 * Default constructor.
	 */
	public TimePeriodNotActivatedException() {
		super(I18N_KEY, I18N);
	}

	/**
	 * Default constructor.
	 * @param message message
	 */
	public TimePeriodNotActivatedException(String message) {
		super(message);
	}
	
    /**
     * @see biz.raldanix.exceptions.IsManException#IsManException(java.lang.String, java.lang.String[], java.lang.String)
     */
    public TimePeriodNotActivatedException(String[] params) {
		super(I18N_KEY, params, I18N);
	}
    
    /**
     * @see biz.raldanix.exceptions.IsManException#IsManException(java.lang.String, java.lang.String[], java.lang.String)
     */
    public TimePeriodNotActivatedException(String message, String[] params) {
		super(message, params, I18N);
	}
}
