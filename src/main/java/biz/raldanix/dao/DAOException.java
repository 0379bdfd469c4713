package biz.raldanix.dao;

import biz.raldanix.exceptions.IsManException;

/**
 * Indicates a persistence problem. Derived from the IsManException.
 * 
 */
public class DAOException extends IsManException {

	/**
	 * Adds no fields or behaviour. Each constructor passes its arguments to the matching
	 * IsManException constructor, so handlers for IsManException also catch this type.
	 */
	public DAOException() {
		super();
	}
	
	/**
	 * Constructs an exception with an error code.
	 * 
	 * @param error_code
	 *            error code
	 */
	public DAOException(int error_code) {
		super(error_code);
	}
	
	/**
	 * Constructs an exception with a message.
	 * 
	 * @param _key
	 *            message
	 */
	public DAOException(String _key) {
		super(_key);
	}

	/**
	 * Instantiate to look to the properties for more information.
	 * 
	 * @param _i18n
	 *            message or key
	 * @param _i18n_msg
	 *            state of mesg
	 */
	public DAOException(String _i18n, boolean _i18n_msg) {
		super(_i18n, _i18n_msg);
	}

	/**
	 * Instantiate with error information.
	 * 
	 * @param _bundle
	 * @param _msg
	 * @param _code
	 */
	public DAOException(String _bundle, String _msg, int _code) {
		super(_bundle, _msg, _code);
	}

	/**
	 * Instantiate with two message parts.
	 * 
	 * @param _bundle
	 * @param _msg
	 */
	public DAOException(String _bundle, String _msg) {
		super(_bundle, _msg);
	}

}
