/*
 * Checked application exception carrying an error key, a numeric code, message arguments and an
 * i18n flag, plus a singly linked chain of further exceptions. Constructors that take only a key
 * also use it as the message, and toString shows the key or, without one, the class name.
 */
package biz.raldanix.exceptions;

public class IsManException extends Exception {

	private static final long serialVersionUID = -3312569964260370993L;

	/**
	 * Public mutable static that subclasses pass as their i18n flag.
	 */
	public static boolean I18N = true;

	private String errorKey;
	private int errorCode;
	private String[] args;
	private boolean i18n;
	private IsManException next;

	public IsManException() {
		errorKey = null;
	}

	public IsManException(String message, Throwable cause) {
		super(message, cause);
	}

	public IsManException(Throwable cause) {
		super(cause);
	}

	public IsManException(int errorCode) {
		this();
		this.errorCode = errorCode;
	}

	public IsManException(String errorKey) {
		super(errorKey);
		this.errorKey = errorKey;
	}

	public IsManException(String errorKey, boolean i18n) {
		this(errorKey);
		this.i18n = i18n;
	}

	public IsManException(String errorKey, String[] args, boolean i18n) {
		this(errorKey, i18n);
		// Each argument is converted with String.valueOf into a new array, so null elements become
		// "null"; null or empty input leaves args null.
		if (args != null && args.length > 0) {
			this.args = new String[args.length];
			for (int i = 0; i < args.length; i++) {
				this.args[i] = String.valueOf(args[i]);
			}
		}
	}

	public IsManException(String errorKey, String[] args) {
		this(errorKey, args, true);
	}

	/**
	 * Message and key are kept separate here, and i18n stays false.
	 */
	public IsManException(String message, String errorKey, int errorCode) {
		super(message);
		this.errorKey = errorKey;
		this.errorCode = errorCode;
	}

	public IsManException(String message, String errorKey) {
		this(message, errorKey, 0);
	}

	public String getErrorKey() {
		return errorKey;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String[] getArgs() {
		return args;
	}

	public boolean isI18n() {
		return i18n;
	}

	public IsManException getNextException() {
		return next;
	}

	/**
	 * Appends ex after the last link, so adding a and then b yields this, a, b.
	 */
	public synchronized void setNextException(IsManException ex) {
		IsManException current;
		for (current = this; current.next != null; current = current.next)
			;
		current.next = ex;
	}

	@Override
	public String toString() {
		return (errorKey == null ? "IsManException" : errorKey);
	}
}
