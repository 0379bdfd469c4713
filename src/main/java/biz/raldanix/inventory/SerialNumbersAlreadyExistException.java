/*
 * Signals a duplicate serial number range: SNStockWorker.checkOut catches it from
 * insertStockedSerialNos and rethrows an IsManNumberRangeException carrying the duplicate-serial
 * token.
 */
package biz.raldanix.inventory;

import biz.raldanix.exceptions.IsManException;

/**
 * IsMan Exception we need IsMan Specific exceptions to manage
 * 
 */
@SuppressWarnings("serial")
public class SerialNumbersAlreadyExistException extends IsManException
	{

	/**
	 * Each constructor forwards its arguments unchanged to the IsManException constructor of the
	 * same shape.
	 */
	public SerialNumbersAlreadyExistException()
		{
		super();
		}

	public SerialNumbersAlreadyExistException(int code)
		{
		super(code);
		}

	public SerialNumbersAlreadyExistException(String message)
		{
		super(message);
		}

	public SerialNumbersAlreadyExistException(String message, String detail,
			int sctlevel)
		{
		super(message, detail, sctlevel);
		}

	public SerialNumbersAlreadyExistException(String message, String detail)
		{
		super(message, detail);
		}
	}
