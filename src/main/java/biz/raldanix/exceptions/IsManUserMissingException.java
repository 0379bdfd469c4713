/*
 * Signals a missing user; the no-argument form uses error.username.missing with the shared I18N
 * flag, and the others delegate unchanged.
 */
package biz.raldanix.exceptions;

public class IsManUserMissingException extends IsManException {
	public IsManUserMissingException() {
		super("error.username.missing", I18N);
	}

	public IsManUserMissingException(int errorCode) {
		super(errorCode);
	}

	public IsManUserMissingException(String errorKey) {
		super(errorKey);
	}

	public IsManUserMissingException(String message, String errorKey, int errorCode) {
		super(message, errorKey, errorCode);
	}

	public IsManUserMissingException(String message, String errorKey) {
		super(message, errorKey);
	}

}
