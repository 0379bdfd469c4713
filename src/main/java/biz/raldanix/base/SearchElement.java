/*
 * Holds one query condition (field, operator, value, type, optional block and AND/OR logic) and
 * renders it as an HQL where-clause fragment. getHqlWhereFragment picks the layout by operator and
 * gets the right-hand side from getTypedValue. getTypedValue sends BETWEEN and IN values to
 * helpers that split the value, then quote or number-convert each piece by type. Those splitting
 * helpers reassign the value field itself: they collapse double spaces, swap in the separator, and
 * strip the parentheses. The operator must be set before getTypedValue runs on a non-null value.
 */
package biz.raldanix.base;

import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.exceptions.IsManUnsupportedValueException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.TypeUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class represents a search criteria used to construct a query
 * 
 */
public class SearchElement implements Serializable {
	private static final long serialVersionUID = 2038040617580734426L;

	public static final String AND_LOGIC = "AND";
	public static final String OR_LOGIC = "OR";

    //operator constants
    public static final String EQUAL = "=";
	public static final String NOT_EQUAL = "<>";
	public static final String LIKE = "LIKE";
	public static final String NOT_LIKE = "NOT LIKE";
	public static final String LESS_THAN = "<";
	public static final String LESS_THAN_EQUAL = "<=";
	public static final String GREATER_THAN = ">";
	public static final String GREATER_THAN_EQUAL = ">=";
	public static final String IN = "IN";
	public static final String NOT_IN = "NOT IN";
	public static final String NULL = "IS NULL";
	public static final String NOT_NULL = "IS NOT NULL";
	public static final String BETWEEN = "BETWEEN";
	public static final String NOT_BETWEEN = "NOT BETWEEN";
	
	/**
	 * Pairs each operator with its logical complement in both directions, so negating twice
	 * restores the original, e.g. "<" becomes ">=" and then "<" again.
	 */
	public static final Map<String, String> operatorNegationMap = new HashMap<String, String>(); 
	
	static {
		operatorNegationMap.put(EQUAL, NOT_EQUAL);
		operatorNegationMap.put(NOT_EQUAL, EQUAL);
		operatorNegationMap.put(LIKE, NOT_LIKE);
		operatorNegationMap.put(NOT_LIKE, LIKE);
		operatorNegationMap.put(LESS_THAN, GREATER_THAN_EQUAL);
		operatorNegationMap.put(GREATER_THAN_EQUAL, LESS_THAN);
		operatorNegationMap.put(LESS_THAN_EQUAL, GREATER_THAN);
		operatorNegationMap.put(GREATER_THAN, LESS_THAN_EQUAL);
		operatorNegationMap.put(IN, NOT_IN);
		operatorNegationMap.put(NOT_IN, IN);
		operatorNegationMap.put(NULL, NOT_NULL);
		operatorNegationMap.put(NOT_NULL, NULL);
		operatorNegationMap.put(BETWEEN, NOT_BETWEEN);
		operatorNegationMap.put(NOT_BETWEEN, BETWEEN);
	}
	
	private String field;
	private String operator, value;
	private String block, type;
	//AND or OR logic
	private String logic;
	
    public SearchElement() {}
    
    /**
     * Sets field and type directly, without the type parsing that setField does.
     */
    public SearchElement(String f, String t) {
        this();
    	field = f;
    	type = t;
    }
    
    public String getField() {
        return field;
    }
    
    /**
     * Derives the type from the field text through TypeUtils and stores the stripped field name.
     * Type is assigned first, so if getType throws, neither field changes; if stripType throws,
     * the type is already updated. The exception is only printed.
     */
    public void setField(String fld) { 
        if (null == fld) {
                this.field = null;
        }
        else {
            try {
                this.type = TypeUtils.getType(fld.trim());
                this.field = TypeUtils.stripType(fld.trim());
            }
            catch (IsManTypeConversionException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * A null operator or one missing from the map is left unchanged.
     */
    public void negateOperator() {
    	if (this.operator != null && SearchElement.operatorNegationMap.containsKey(this.operator)) {
    		this.operator = SearchElement.operatorNegationMap.get(this.operator);
    	}
    }
    
    public String getOperator() {
        return operator;
    }
    
    /**
     * Unlike the other setters there is no null check, so the argument must be non-null.
     */
    public void setOperator(String o) { 
            this.operator = o.trim();
    }
    
    public String getValue() { 
        return this.value;
    }
    
    public void setValue(String v) { 
        this.value = (v == null ? null : v.trim());
    }
    
    public String getType() {
        return type;
    }
    
    public void setType(String t) {
        if (null == t) {
                this.type = null;
        }
        else {
                this.type = t.trim();
        }
    }
    
    public String getBlock() {
        return block;
    }
    
    public void setBlock(String blk) throws IsManUnsupportedValueException {
        // Null, a single space or an empty string clears the block. Anything else must trim to A,
        // B or C, ignoring case. Two spaces pass the first test but trim to "", so they throw.
        if (blk != null && !" ".equals(blk) && blk.length() != 0) {
        	if (!"A".equalsIgnoreCase(blk.trim()) && !"B".equalsIgnoreCase(blk.trim()) && !"C".equalsIgnoreCase(blk.trim())) {
        		throw new IsManUnsupportedValueException("Incorrect block paramenter: " + blk);
        	}
            this.block = blk.trim();
        }
        else {
            this.block = null;
        }
    }
    
    public String getLogic() {
            return logic;
    }
    
    public void setLogic(String logic) {
        this.logic = (logic == null ? null : logic.trim());
    }
    
    // Returns the value field taking into consideration its primitive type
    public String getTypedValue() { 
        String ret = this.value;

        if (this.value != null) {
            if (operator.equals("BETWEEN") || operator.equals("NOT BETWEEN")) { 
                ret = getValuesForBetween();
            }
            else if (operator.equals("IN") || operator.equals("NOT IN")) {
                ret = getValuesForIn();
            }
            //value is a literal
            else { 
            	// value is a string
            	if (this.value.charAt(this.value.length() - 1) == '\'' && this.value.charAt(0) == '\'') {                    
            		ret = getQuotedValue();
            	}
            	else {
                    if ("date".equals(type) || "string".equals(type) || "string-uppercase".equals(type)) {
                        ret = getQuotedValue();
                    }
                    else if ("boolean".equals(type)) {
                        try {
                            // If the text cannot be read as a boolean, the raw text is quoted
                            // instead.
                            ret = String.valueOf(ConvertUtils.toBoolean(this.value));
                        }
                        catch (IsManTypeConversionException e) {
                            e.printStackTrace();
                            ret = getQuotedValue();
                        }
                    }
                    else if ("long".equals(type)) {
                        ret = ConvertUtils.toLong(this.value).toString();
                    }
                    else if ("integer".equals(type)) {
                        ret = ConvertUtils.toInteger(this.value).toString();
                    }
                    else if ("double".equals(type)) {
                        ret = ConvertUtils.toDouble(this.value).toString();
                    }
                    else if ("float".equals(type)) {
                        ret = ConvertUtils.toFloat(this.value).toString();
                    }
            	}
            }
        }
        return ret;
    }
    
    private String getQuotedValue()
    {
    	return SearchElement.getQuotedValue(this.value);
    }

	/**
	 * Strips at most one leading and one trailing quote, doubles the quotes that remain, and
	 * rewraps the result. For example, 'O'Brien' becomes 'O''Brien' and abc becomes 'abc'.
	 */
	private static String getQuotedValue(String src) {
		String ret = src;
		ret = (ret.charAt(0) == '\'' ? ret.substring(1) : ret);
		ret = (ret.charAt(ret.length() - 1) == '\'' ? ret.substring(0, ret.length() - 1) : ret);
		
		return "'".concat(ret.replaceAll("'", "''")).concat("'");
    }
	
	/**
	 * Joins the two quoted BETWEEN bounds with " AND ", e.g. 'a' AND 'b'.
	 */
	public String getQuotedValuesForBetween()
	{
		String[] betweenElements = this.getQuotedValues(this.getBetweenElements());
        return betweenElements[0] + " AND " + betweenElements[1];
	}

	private String[] getQuotedValues(String[] src)
	{
		// ret is the same array as src, so the elements are replaced in place. For
		// string-uppercase each element becomes UPPER('x').
		String[] ret = src;
		for (int i = 0; i < ret.length; i++) {
			ret[i] = this.getQuotedValue(ret[i]);
			ret[i] = "string-uppercase".equals(this.type) ? "UPPER(".concat(ret[i]).concat(")") : ret[i];
		}
		return ret;
	}
	
	//returns BETWEEN values from the value field
    public String getValuesForBetween() { 
    	String ret = "";
    	// Text-like types get quoted bounds; every other type goes through getValues, which
    	// converts only the numeric types.
    	if ("date".equals(type) || "string".equals(type) || "string-uppercase".equals(type)) {
                ret = getQuotedValuesForBetween();
    	}
    	else {
    		String[] betweenElements = getValues(getBetweenElements());
            ret = betweenElements[0] + " AND " + betweenElements[1];
    	}
        return ret;
    }
    
	private String[] getValues(String[] src)
	{
		// Overwrites each element with its converted number for long, integer, float or double.
		// Other types keep the text as is; src and ret are the same array.
		String[] ret = src;
		for (int i = 0; i < ret.length; i++) {
			if ("long".equals(type)) {
				ret[i] = ConvertUtils.toLong(ret[i]).toString();
	        }
	        else if ("integer".equals(type)) {
	        	ret[i] = ConvertUtils.toInteger(ret[i]).toString();
	        }
	        else if ("float".equals(type)) {
	        	ret[i] = ConvertUtils.toFloat(ret[i]).toString();
	        }
	        else if ("double".equals(type)) {
	        	ret[i] = ConvertUtils.toDouble(ret[i]).toString();
	        }
		}
		return src;
	}
	
	//returns an array of the two BETWEEN values
    public String[] getBetweenElements() { 
        // Collapses double spaces in the value field in one pass (four spaces become two). Quoted
        // input is split at "' AND ", "' ET " or "' E ", found case-insensitively; the first part
        // keeps its closing quote. For example, 'a' and 'b' gives 'a' and 'b'. If no separator is
        // found, both parts stay null.
        String value1 = null, value2 = null;
        value = value.replaceAll("  ", " ");
        String separator = " AND ";
        if(this.value.charAt(0) == '\'') {
            if(value.toUpperCase().indexOf('\'' + separator)>0){
                    value1 = value.substring(0, value.toUpperCase().indexOf('\'' + separator)+1);
                    value2 = value.substring(value.toUpperCase().indexOf('\'' + separator)+6);
            }
            else if(value.toUpperCase().indexOf("' ET ")>0){
                    value1 = value.substring(0, value.toUpperCase().indexOf("' ET ")+1);
                    value2 = value.substring(value.toUpperCase().indexOf("' ET ")+5);
            }
            else if(value.toUpperCase().indexOf("' E ")>0){
                value1 = value.substring( 0, value.toUpperCase().indexOf("' E ")+ 1);
                value2 = value.substring( value.toUpperCase().indexOf("' E ")+ 4);
            }
        }
        else {
            // Only the first " ET ", " et ", " e ", " E " or " and " is rewritten to " AND "
            // before splitting. For example, 10 and 20 gives 10 and 20; input already using " AND
            // " splits as is.
            value = value.replaceFirst("( ET )|( et )|( e )|( E )|( and )", separator);
            value1 = value.substring(0, value.indexOf(separator));
            value2 = value.substring(value.indexOf(separator)+ 5);
        }

        // A part that was never found is returned as "", and every part is trimmed.
        return new String[] { (value1 == null ? "" : value1.trim()), (value2 == null ? "" : value2.trim()) };
    }
	
	//returns list of values from the value field
    public String getValuesForIn() {
    	String ret = "";
    	if ("date".equals(type) || "string".equals(type) || "string-uppercase".equals(type)) {
    		ret = getQuotedValuesForIn();
    	}
    	else {
            // Text-like types get quoted items; the rest are converted in place by getValues and
            // then grouped.
            String[] inElements = getValues(getInElements());
            ret = SearchElement.groupInValues(inElements);
    	}
        return ret;
    }
    
	/**
	 * Puts a comma before each item, drops the first comma, and wraps the result: ["1","2"] gives
	 * ",1,2" and then "(1,2)".
	 */
	public static String groupInValues(String[] items) {
		String ret = "";
		for (String item : items) {
		    ret = ret.concat(",").concat(item);
		}
		ret = ret.substring(1);
		return "(" + ret + ")";
	}    
	
	public String getQuotedValuesForIn() {
		return SearchElement.groupInValues(this.getQuotedValues(this.getInElements()));
	}
	
	//returns an array of the IN values
    public String[] getInElements() { 
        // Removes one leading "(" and one trailing ")" from the value field itself, then splits on
        // commas. For example, (1,2) becomes 1,2 and then items 1 and 2. No items yields null.
        value = (value.charAt(0) == '(' ? value.substring(1) : value);
        value = (value.charAt(value.length()-1) == ')' ? value.substring(0, value.length() - 1) : value);
        List items = ConvertUtils.split(value, ",");
        String[] ret = null;
        if (null != items && !items.isEmpty()) {
            ret = new String[items.size()];
            int i = 0;
            for (Iterator iter = items.iterator(); iter.hasNext();) {
				String item = (String) iter.next();
				ret[i++] = item;
			}
        }

        return ret;
    }
    
	/**
	 * Returns null when isEmpty holds; otherwise "logic field operator value", e.g. "AND name =
	 * 'x'".
	 */
	public String displayText()
	{
		if (this.isEmpty()) return null;
		StringBuilder b = new StringBuilder(512);
		if (this.logic != null) b.append(this.logic).append(" ");
		b.append(this.field);
		b.append(" ").append(this.operator);
		b.append(" ").append(this.value);
		return b.toString();
	}

	public String getHqlWhereFragment()
	{
		StringBuilder hql = new StringBuilder(512);

		// With no field the fragment is empty.
		if (this.field == null) return hql.toString();

		// IS NULL and IS NOT NULL skip this branch and emit only "field operator", with no value.
		if (!"IS NOT NULL".equals(this.operator) && !"IS NULL".equals(this.operator)) {
			if ("string-uppercase".equals(this.type)) {
				hql.append("UPPER_NO_ACCENTS(");
				hql.append(this.field);
				hql.append(")");
			}
			else {
				hql.append(this.field);
			}

			hql.append(' ');
			hql.append(this.operator);
			hql.append(' ');

			// IN and BETWEEN values are not wrapped in UPPER_NO_ACCENTS because getQuotedValues
			// already wraps each element in UPPER for string-uppercase.
			if ("IN".equals(this.operator) || "NOT IN".equals(this.operator) || "BETWEEN".equals(this.operator) || "NOT BETWEEN".equals(this.operator)) {
				hql.append(this.getTypedValue());
			}
			else {
				if ("string-uppercase".equals(this.type)) {
					hql.append("UPPER_NO_ACCENTS(");
				}

				if ("LIKE".equals(this.operator) || "NOT LIKE".equals(this.operator)) {
					// If the value holds wildcards, the typed value is used with * turned into %
					// and ? into _, e.g. ab* of type string gives 'ab%'. Otherwise the raw value
					// is escaped and enclosed, so abc gives '%abc%'.
					if (this.value.indexOf('%') >= 0 || this.value.indexOf('_') >= 0 || this.value.indexOf('*') >= 0 || this.value.indexOf('?') >= 0)
						hql.append(this.getTypedValue().replaceAll("\\*", "%").replaceAll("\\?", "_"));
					else {
						hql.append("'%");
						hql.append(this.value.replaceAll("'", "''"));
						hql.append("%'");
					}
				}
				else {
					hql.append(this.getTypedValue());
				}

				if ("string-uppercase".equals(this.type)) {
					hql.append(')');
				}
			}

		}
		else {
			hql.append(this.field);
			hql.append(' ');
			hql.append(this.operator);
		}

		return hql.toString();
	}

	public boolean isEmpty()
	{
		// Blank is judged by ConvertUtils.isBlank on field or type; the operator and value are not
		// checked.
		return ConvertUtils.isBlank(this.field) || ConvertUtils.isBlank(this.type);
	}

	/**
	 * Copies through the setters. setField re-derives a type from the field, so setType must run
	 * after it for the copy to keep this element's type. setOperator needs a non-null operator.
	 */
	public SearchElement replica() throws IsManUnsupportedValueException
	{
		SearchElement ele = new SearchElement();

		ele.setField(this.field);
		ele.setOperator(this.operator);
		ele.setValue(this.value);
		ele.setBlock(this.block);
		ele.setType(this.type);
		ele.setLogic(this.logic);

		return ele;
	}
}
