/*
 * Signals an unsupported value; each constructor passes its arguments unchanged to the matching
 * IsManException constructor, with no default key.
 */
package biz.raldanix.exceptions;

public class IsManUnsupportedValueException extends IsManException {

	public IsManUnsupportedValueException() {
		super();
	}

	public IsManUnsupportedValueException(int errorCode) {
		super(errorCode);
	}

	public IsManUnsupportedValueException(String errorKey) {
		super(errorKey);
	}

	public IsManUnsupportedValueException(String message, String errorKey, int errorCode) {
		super(message, errorKey, errorCode);
	}

	public IsManUnsupportedValueException(String message, String errorKey) {
		super(message, errorKey);
	}

}
