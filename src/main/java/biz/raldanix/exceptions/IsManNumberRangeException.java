/*
 * Signals a number range error; each constructor passes its arguments unchanged to the matching
 * IsManException constructor, with no default key.
 */
package biz.raldanix.exceptions;

public class IsManNumberRangeException extends IsManException {

	public IsManNumberRangeException() {
		super();
	}

	public IsManNumberRangeException(int errorCode) {
		super(errorCode);
	}

	public IsManNumberRangeException(String errorKey) {
		super(errorKey);
	}

	public IsManNumberRangeException(String message, String errorKey, int errorCode) {
		super(message, errorKey, errorCode);
	}

	public IsManNumberRangeException(String message, String errorKey) {
		super(message, errorKey);
	}

}
