package biz.raldanix.web.forms.hr;

import biz.raldanix.base.SearchCompositeField;
import biz.raldanix.base.SearchCriteria;
import biz.raldanix.base.SearchElement;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.util.ConvertUtils;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to convert a 'normal' advanced search criteria vector
 * searching for the composite field <code>$seniority</code> to the canonical
 * form, which in this case requires the generation of a date by reversing the
 * criteria.<p>
 *  
 */
public class EmployeeSeniorityCompositeField
	implements SearchCompositeField, Serializable {
	
	// Initialize Log
	protected static Log	logger	= LogFactory.getLog(EmployeeSeniorityCompositeField.class);

	// Default serial ID
	private static final long	serialVersionUID = 3722351677840072002L;

	/**
	 * This implementation of the SearchCompositeField interface caters to the
	 * case where the basic element is formatted as follows:<ul><li>
	 * <code>{field:'$seniority' type:'int' operator:'=' value:'5'}</code> or<li>
	 * <code>{field:'$seniority' type:'int' operator:'BETWEEN' betweenElements:['1','5']}</code>
	 * </ul></p>
	 */
	public void compose(
			Map<String,SearchElement> fields, SearchElement element, SearchCriteria sc)
		throws IsManException {

		logger.debug("compose(): begin");
		// Lowercased so unit words such as "AN" or "Years" match the patterns below.
		String	value	= element.getValue().toLowerCase(Locale.FRENCH);
		logger.debug("compose(): 1 : value="+value);
		String	operator	= element.getOperator();
		if ( "IN".equals(operator) 
			 || "NOT IN".equals(operator) )
			fillInElement( element );
		else if ( "BETWEEN".equals(operator)
				  || "NOT BETWEEN".equals(operator) )
			fillBetweenElement( element );
		else if ( !value.matches("^[0-9]{1,3}(\\s*(an|yr|year))?.*$") )
			throw new IsManException("Incorrect Seniority parameter: "+element.getValue());		
		else {
			// At most three leading digits are read. For example, "12 ans" gives 12.
			String	temp	= value;
			if ( value.matches("^[0-9]{3}.*$") )
				temp	= value.substring(0,3);
			else if ( value.matches("^[0-9]{2}.*$") )
				temp	= value.substring(0,2);
			else if ( value.matches("^[0-9]{1}.*$") )
				temp	= value.substring(0,1);			
			// Any other operator converts the whole value with no offset, so it must match the
			// stricter patterns in convert ("5", "5 ans"). Otherwise it throws.
			int	years	= Integer.parseInt(temp);
			// Process LIKE
			if ( "LIKE".equals(operator)
				 || "NOT LIKE".equals(operator) ){
				// Process date difference
				logger.debug("compose(): LIKE - changing it to BETWEEN years-1 and years+1");
				// For example, a value of 5 becomes "4 AND 6".
				element.setOperator( "NOT LIKE".equals(operator) ? "NOT BETWEEN" : "BETWEEN" );
				element.setValue( String.valueOf( Math.max( years - 1, 0 ) ) + " AND "+(years+1) );
				fillBetweenElement(element);
			} else 
			// Process equal
			if ( "=".equals(operator)
				 || "<>".equals(operator) ){
				// A value of 5 becomes "5 AND 5". fillBetweenElement then widens it by six months
				// each way, giving a range of 4.5 to 5.5 years.
				logger.debug("compose(): LIKE - EQUAL it to BETWEEN years-0.5 and years+0.5");
				// Convert into an BETWEEN operator with 
				// computed values.
				element.setOperator( "<>".equals(operator) ? "NOT BETWEEN" : "BETWEEN" );
				element.setValue( years+" AND "+years );
				fillBetweenElement(element);				
			} else
				fillElement( element, convert(value, 0) );			
		}
		logger.debug("compose(): end");
	}	
	
	/** 
	 * This method converts the bounds of a between element into dates, widened
	 * by the month offset, and hands the resultant values to the fillElement method.
	 * 
	 * @param element
	 */
	private static void fillBetweenElement(SearchElement element) throws IsManException{
		logger.debug("fillBetweenElement()");		
		String[]	beElements	= element.getBetweenElements();
		// More years means an earlier date, so the upper bound comes first. Bounds 4 and 6 become
		// "today minus 6y6m AND today minus 3y6m".
		fillElement( element, convert( beElements[1], -MONTH_OFFSET) + " AND " + convert(beElements[0], MONTH_OFFSET) );
	}	
	
	/**
	 * Half a year on each side of a BETWEEN range.
	 */
	private static int MONTH_OFFSET = 6;
	
	private static void fillInElement(SearchElement element) throws IsManException {
		logger.debug("fillInElement():");
		// Each IN value stays a number of years, compared with the full years elapsed since the
		// date. reverseOperator leaves IN and NOT IN unchanged.
		String[]	values = convertValues( element.getInElements() );
		fillElement( element, SearchElement.groupInValues(values) );
		element.setField( "year(age(" + element.getField() + "))" );
		element.setType("integer");
	}
		
	/**
	 * This method converts the values in the parameter into numbers of years
	 * 
	 * @param values 
	 * @return the same array, holding the numbers of years
	 */
	private static String[] convertValues(String[] values) throws IsManException {
		// Converts in place, so the caller's array ends up holding numbers of years.
		for ( int i = 0; i < values.length; i++ ){
			int	 years	= -1;
			if ( values[i].matches("^[0-9]{1,3}$") )
				years	= Integer.parseInt( values[i] );
			else if ( values[i].toLowerCase(Locale.FRENCH).matches("^[0-9]{1,3}\\s*(an|yr|year).*$") ){	
				String temp	= values[i];
				if ( values[i].matches("^[0-9]{3}.*$") )
					temp	= values[i].substring(0,3);
				else if ( values[i].matches("^[0-9]{2}.*$") )
					temp	= values[i].substring(0,2);
				else if ( values[i].matches("^[0-9]{1}.*$") )
					temp	= values[i].substring(0,1);
				years	= Integer.parseInt(temp);
			}
			// years stays -1 only when neither pattern matched.
			if ( years == -1 )
				throw new IsManException("Incorrect seniority parameter: "+values[i]);	
			String oldValue	= values[i];
			values[i]	= String.valueOf( years );
			logger.debug( MessageFormat.format("convertValues(): old value={0} : new value={1}",
											   new Object[] { oldValue, values[i] }) );
		}	
		return values;
	}

	
	/**
	 * This method converts the value into a date by
	 * subtracting the appropriate number of years and adding the month offset.
	 * 
	 * @param value
	 * @param monthOffset number of months added to the computed date
	 * @return a <code>String</code> holding the escaped date
	 */
	private static String convert( String value, int monthOffset ) throws IsManException{		
		int	 years	= -1;
		if ( value.matches("^[0-9]{1,3}$") )
			years	= Integer.parseInt( value );
		else if ( value.matches("^[0-9]{1,3}\\s*(an|yr|year).*$") ){	
			String temp	= value;
			if ( value.matches("^[0-9]{3}.*$") )
				temp	= value.substring(0,3);
			else if ( value.matches("^[0-9]{2}.*$") )
				temp	= value.substring(0,2);
			else if ( value.matches("^[0-9]{1}.*$") )
				temp	= value.substring(0,1);
			years	= Integer.parseInt(temp);
		}
		if ( years == -1 )
			throw new IsManException("Incorrect seniority parameter: "+value);
		Calendar cal = GregorianCalendar.getInstance();
		// The year is moved first and the month offset is added after. For example, 5 years with
		// an offset of 6 gives today minus 4 years 6 months.
		cal.roll(Calendar.YEAR, -years);
		cal.add( Calendar.MONTH, monthOffset );
		String date	= ConvertUtils.toEscape(cal.getTime() );
		logger.debug( MessageFormat.format("convert(): old value={0} : new value={1}",
										   new Object[] { value, date }) );
		return date;
	}
	
	/**
	 * Turns the element into a date criterion on the real field (without the
	 * leading '$') with the given value, and reverses its operator.
	 * 
	 * @param element
	 * @param value
	 */
	private static void fillElement( SearchElement element, String value ){
		logger.debug("fillElement(): begin");
		// Drops the leading '$', so "$seniority" becomes "seniority". This must run only once per
		// element.
		element.setField( element.getField().substring(1) );
		element.setType("date");
		element.setValue( value );
		reverseOperator( element );
		logger.debug("fillElement(): end");
	}	
			
	/**
	 * Reverses operators for use in the computed date element.
	 * 
	 * @param	element
	 */
	private static void reverseOperator( SearchElement element ){
		// Seniority rises as the date falls, so inequalities flip. For example, "> 5" becomes "<
		// today minus 5 years". Equality, IN and BETWEEN keep their operator.
		if ( ">".equals( element.getOperator() ) )
			element.setOperator("<");
		else if ( "<".equals( element.getOperator() ) )
			element.setOperator(">");
		else if ( ">=".equals( element.getOperator() ) )
			element.setOperator("<=");		
		else if ( "<=".equals( element.getOperator() ) )
			element.setOperator(">=");		
	}	
}
