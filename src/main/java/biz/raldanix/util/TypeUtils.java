package biz.raldanix.util;

import biz.raldanix.exceptions.IsManTypeConversionException;

/**
 * <p>This class offers static methods for our Type Utilities. Converts the value and its type  into an object of the specific data type  requested.
 * </p>
 *
 */
public class TypeUtils {
	
	private TypeUtils() {/* no instances */}

	/**
	 * <p>This method returns the type of the value passed. This type is assigned to the 
	 * value using the notation <code>[type]</code>. For example <code>2004-08-14[date]</code>
	 * is a string representation of a date.
	 * </p>
	 *
	 * @param value - The string containing a type assignment
	 * @return the type assignment String
	 */
	public static String getType(Object value) throws IsManTypeConversionException{
		if(value==null) 
			return null;
		
		// Any non-null value must be a String; other types fail this cast with ClassCastException.
		String tmp = (String)value;
		String type = null;
		
		// Text without a trailing ']' is typed as string, e.g. "42" gives "string" and
		// "42[integer]" gives "integer".
		if(tmp.length()>0 && tmp.charAt(tmp.length()-1) == ']') {
			// Reads from the first '[', so "a[b][date]" yields "b][date" and throws. With no '['
			// at all, indexOf gives -1 and everything before the ']' is used.
			String tmpType = tmp.substring(tmp.indexOf('[')+1, tmp.length()-1);

			// Names match in any case, but the lowercase token is returned. Tokens not tested
			// here, such as "string-list", fail the class-name pattern and throw.
			if(TypeTokens.INTEGER.equalsIgnoreCase(tmpType))
					type = TypeTokens.INTEGER;
			else if(TypeTokens.DATE.equalsIgnoreCase(tmpType))
					type = TypeTokens.DATE;
			else if(TypeTokens.STRING.equalsIgnoreCase(tmpType))
				type = TypeTokens.STRING;
			else if(TypeTokens.STRING_UPPERCASE.equalsIgnoreCase(tmpType))
				type = TypeTokens.STRING_UPPERCASE;
			else if(TypeTokens.BOOLEAN.equalsIgnoreCase(tmpType))
				type = TypeTokens.BOOLEAN;
			else if(TypeTokens.DOUBLE.equalsIgnoreCase(tmpType))
				type = TypeTokens.DOUBLE;
			else if(TypeTokens.LONG.equalsIgnoreCase(tmpType))
				type = TypeTokens.LONG;
			else if(TypeTokens.BYTE.equalsIgnoreCase(tmpType))
				type = TypeTokens.BYTE;
			else if(TypeTokens.FLOAT.equalsIgnoreCase(tmpType))
				type = TypeTokens.FLOAT;
			else if(TypeTokens.FREQUENCY.equalsIgnoreCase(tmpType))
				type = TypeTokens.FREQUENCY;
			else if(TypeTokens.MONEY.equalsIgnoreCase(tmpType))
				type = TypeTokens.MONEY;
			else if(tmpType.matches("^([a-z$_][a-zA-Z0-9$_]*[.])*[A-Z$_][a-zA-Z0-9$_]*$"))
				type = tmpType;  // tmpType should be a class name.
			else
				throw new IsManTypeConversionException("invalid type assignment");
			}
			
		return (type==null)?TypeTokens.STRING:type;
	}
	
	/**
	 * <p>This method strips the type assignment from the string passed; stripping is accomplished
	 * by removing the notation <code>[type]</code>.
	 * </p>
   * @param value - The value containing a type assignment
   * @return A copy of <code>value</code> with type is assignment removed
	 */
	public static String stripType(Object value) {
		if(value==null)
			return null;
		
		String tmp = (String)value;
				
		// Cuts at the first '['. A value ending in ']' with no '[' makes substring(0, -1) throw
		// StringIndexOutOfBoundsException.
		if(tmp.length()>0 && tmp.charAt(tmp.length()-1) == ']')
			return tmp.substring(0, tmp.indexOf('['));
			
		return tmp;
	}
	
	/**
	 * <p>This method takes a string representation of a type e.g. <code>integer</code> and,
	 * converts the string into an object of that type.
	 * </p>
	 * 
	 * <p>This method can be used to convert the value passed to the implicit type of the value signified
	 * by the type assignment notation <code>[type]</code>.
	 * </p>
	 *
   * @param value The string representation of a data type and its value
   * @param type An explicit data type different from the value's implicit type
   * @return A strongly typed object
   *
   * @throws NullPointerException if either parameters are blank
   * @throws IsManTypeConversionException if the value and type combination are incorrect
	 */
	public static Object convert(Object value, String type) throws IsManTypeConversionException {
		
		if(value == null)
			return null;
		
		String tmpType = type;
		Object tmpObj = null;
		
		// An explicit type takes precedence over the value's own suffix; the suffix is read only
		// when type is null.
		if(tmpType == null)
			tmpType = TypeUtils.getType(value);
			
		if(ConvertUtils.isBlank(tmpType))
			throw new NullPointerException("[inSys] The type parameter can not be null");
		
		if(ConvertUtils.isBlank((String)value))
			throw new NullPointerException("[inSys] The value parameter can not be null");
		
		// Comparison is case-sensitive, so an explicit "Integer", a class name, or any unlisted
		// type falls to the last branch and returns the stripped String.
		if(TypeTokens.INTEGER.equals(tmpType)) {
			try {
				tmpObj = Integer.valueOf(stripType(value));
				}
			catch(NumberFormatException e) {
				throw new IsManTypeConversionException("error.conversion.int");
				}
			}
		
		else if(TypeTokens.DOUBLE.equals(tmpType)) {
			try {
				tmpObj = Double.valueOf(stripType(value));
				}
			catch(NumberFormatException e) { 
				throw new IsManTypeConversionException("error.conversion.double");
				}
			}
		
		else if(TypeTokens.LONG.equals(tmpType)) {
			try {
				tmpObj = Long.valueOf(stripType(value));
				}
			catch(NumberFormatException e) {
				throw new IsManTypeConversionException("error.conversion.long");
				}
			}

		else if(TypeTokens.FLOAT.equals(tmpType)) {
			try {
				tmpObj = Float.valueOf(stripType(value));
				}
			catch(NumberFormatException e) {
				throw new IsManTypeConversionException("error.conversion.float");
				}
			}

		else if(TypeTokens.BYTE.equals(tmpType)) {
			try {
				// Values outside -128 to 127 throw NumberFormatException and surface as
				// error.conversion.byte.
				tmpObj = Byte.valueOf(stripType(value));
				}
			catch(NumberFormatException e) {
				throw new IsManTypeConversionException("error.conversion.byte");
				}
		}

		else if(TypeTokens.DATE.equals(tmpType)) {
			tmpObj = Utils.stringToDate(stripType(value));
			if(tmpObj == null)
				throw new IsManTypeConversionException("error.conversion.date");
		}
		else if(TypeTokens.BOOLEAN.equals(tmpType)) {
			tmpObj = ConvertUtils.toBoolean(stripType(value));
		}
		else if(TypeTokens.MONEY.equals(tmpType))
			tmpObj = Money.toMoney(stripType(value));
		
		else if(TypeTokens.FREQUENCY.equals(tmpType))
			tmpObj = Frequency.toFrequency(stripType(value));
		else if(TypeTokens.STRING_UPPERCASE.equals(tmpType))
			tmpObj = stripType(value).toUpperCase();
		else
			tmpObj = stripType(value);
		
		return tmpObj;
	}
}
