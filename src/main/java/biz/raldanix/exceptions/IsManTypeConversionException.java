/*
 * Type conversion error. The no-argument and args-only forms use the fixed key
 * error.isman.type.convertion with the shared I18N flag. Forms that take their own key use that
 * key instead.
 */
package biz.raldanix.exceptions;

public class IsManTypeConversionException extends IsManException {

	private static String I18N_KEY = "error.isman.type.convertion";

	public IsManTypeConversionException() {
		super(I18N_KEY, I18N);
	}

	public IsManTypeConversionException(String errorKey) {
		super(errorKey);
	}

	public IsManTypeConversionException(String[] args) {
		super(I18N_KEY, args, I18N);
	}

	/**
	 * The parent copies the arguments into its own array.
	 */
	public IsManTypeConversionException(String errorKey, String[] args) {
		super(errorKey, args, I18N);
	}

	public IsManTypeConversionException(int errorCode) {
		super(errorCode);
	}

	public IsManTypeConversionException(String message, String errorKey, int errorCode) {
		super(message, errorKey, errorCode);
	}

	public IsManTypeConversionException(String message, String errorKey) {
		super(message, errorKey);
	}

}
