/*
 * Signals an uninstantiated data bean; each constructor passes its arguments unchanged to the
 * matching IsManException constructor, with no default key.
 */
package biz.raldanix.exceptions;

public class UninstantiatedDatabeanException extends IsManException {

	public UninstantiatedDatabeanException() {
		super();
	}

	public UninstantiatedDatabeanException(int errorCode) {
		super(errorCode);
	}

	public UninstantiatedDatabeanException(String errorKey) {
		super(errorKey);
	}

	public UninstantiatedDatabeanException(String message, String errorKey, int errorCode) {
		super(message, errorKey, errorCode);
	}

	public UninstantiatedDatabeanException(String message, String errorKey) {
		super(message, errorKey);
	}

}
