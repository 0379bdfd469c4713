/*
 * Exception for a duplicate identity. The no-argument form uses error.isman.duplicate.identity as
 * its key with the shared I18N flag. The errorCode form passes that key with an empty message, and
 * the other forms pass their arguments to the parent unchanged.
 */
package biz.raldanix.exceptions;

public class IsManDuplicateIdentityException extends IsManException {

	public IsManDuplicateIdentityException() {
		super("error.isman.duplicate.identity", I18N);
	}

	public IsManDuplicateIdentityException(int errorCode) {
		super("", "error.isman.duplicate.identity", errorCode);
	}

	public IsManDuplicateIdentityException(String errorKey, boolean i18n) {
		super(errorKey, i18n);
	}

	public IsManDuplicateIdentityException(String errorKey) {
		super(errorKey);
	}

	public IsManDuplicateIdentityException(String message, String errorKey, int errorCode) {
		super(message, errorKey, errorCode);
	}

	public IsManDuplicateIdentityException(String message, String errorKey) {
		super(message, errorKey);
	}

}
