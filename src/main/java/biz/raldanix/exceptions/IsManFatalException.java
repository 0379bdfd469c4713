package biz.raldanix.exceptions;

/**
 * This class represents an exception in which processing can not continue.
 */
public class IsManFatalException extends RuntimeException {

	/**
	 * Unchecked, so it propagates without throws clauses on the methods it passes through.
	 */
	public IsManFatalException() {
		super();
	}

	public IsManFatalException(final String message) {
		super(message);
	}

	public IsManFatalException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public IsManFatalException(final Throwable cause) {
		super(cause);
	}
}
