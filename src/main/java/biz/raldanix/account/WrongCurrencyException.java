package biz.raldanix.account;

/**
 * This exception is usually thrown when attempting to perform an operation on two different
 * types of currencies. It could occur, for example, when trying to add two transaction quantities
 * of different currencies. In that case, because addition is a meaningless operation between two
 * different currencies, the exception would be raised.
 */
public class WrongCurrencyException extends Exception {

	/**
	 * Default constructor
	 */
    public WrongCurrencyException() {
    }

    /**
     * Constructor overload using a custom message.
     * 
     * @param s
     * 		Exception message.
     */
    public WrongCurrencyException(String s) {
        // This is a checked exception, so callers must catch or declare it. The no-argument
        // constructor leaves the message null.
        super(s);
    }
}
