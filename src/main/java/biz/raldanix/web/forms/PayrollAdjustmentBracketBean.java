/*
 * Holds one payroll adjustment bracket as form strings (multiplier, amount and a comparison logic
 * label), plus a deleted flag and the bean's index in the form list. A bean built from a
 * Payroll.AdjustmentBracket keeps that bracket, while a bean built from strings has none and
 * counts as new. validate checks the strings and adds messages keyed by the bean's index, fill
 * parses the strings back into a bracket, and compareTo orders beans by amount plus multiplier.
 * Amounts may carry grouping commas, which fill, validate and compareTo remove before parsing.
 */
package biz.raldanix.web.forms;

import biz.raldanix.payroll.Payroll;
import biz.raldanix.util.ConvertUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class PayrollAdjustmentBracketBean implements Comparable {

    protected static Log logger = LogFactory.getLog( PayrollAdjustmentBracketBean.class );

    /**
     * The bracket this bean was loaded from; null for the no-arg and string constructors, which
     * makes isNew true and lets fill write into any bracket.
     */
    private Payroll.AdjustmentBracket bracket;

    private String multiplier = "";

    private String amount = "";

    private boolean deleted;

    private String logic = "";

    private String index = "";

    public PayrollAdjustmentBracketBean() {
    }

    public PayrollAdjustmentBracketBean( final Payroll.AdjustmentBracket bracket ) {

        this.bracket = bracket;
        this.multiplier = String.valueOf( bracket.getMultiplier() );
        // Formats the amount with the "#,###" grouping pattern in the US locale, so commas may
        // appear; every parser in this class removes all commas before reading it back.
        this.amount = ConvertUtils.toString( Integer.valueOf( bracket.getAmount() ), Locale.US, "#,###" );

        convertLogic( bracket.isGreaterThan() );
    }

    public PayrollAdjustmentBracketBean( final String multi, final String amount, final boolean logic ) {

        // No bracket is kept here, so the bean stays new until setBracket is called.
        this.multiplier = multi;
        this.amount = amount;

        convertLogic( logic );
    }

    public Payroll.AdjustmentBracket getBracket() {
        return bracket;
    }

    public void setBracket( Payroll.AdjustmentBracket bracket ) {
        this.bracket = bracket;
    }

    public String getMultiplier() {
        return multiplier;
    }

    public void setMultiplier( String multiplier ) {
        this.multiplier = multiplier;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount( String amount ) {
        this.amount = amount;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic( String logic ) {
        this.logic = logic;
    }

    /**
     * Converts the logic from boolean (database storage) to String (web
     * visualisation)
     *
     * @param logic boolean
     */
    private void convertLogic( boolean logic ) {

        // true maps to PayrollVB.GREATER_THAN and false to LESS_THAN_OR_EQUAL; fill maps back by
        // equality with GREATER_THAN, so any other non-blank label becomes false.
        this.logic = ( logic ? PayrollVB.GREATER_THAN : PayrollVB.LESS_THAN_OR_EQUAL );
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted( boolean deleted ) {
        this.deleted = deleted;
    }

    /**
     * The position of the bean in the form collection
     *
     * @return String
     */
    public String getIndex() {
        return index;
    }

    public void setIndex( String index ) {
        this.index = index;
    }

    public boolean isEmpty() {
        // The zero test is on the raw string, so "0" counts as empty but "00" or "0,000" does not.
        return ConvertUtils.isBlank( multiplier ) || ConvertUtils.isBlank( amount ) || "0".equals( amount );
    }

    public static boolean isEmpty( List<PayrollAdjustmentBracketBean> beans ) {

        // Starts true so a null or empty list counts as empty; the loop stops at the first
        // non-empty bean, so the result is true only when every bean is empty.
        boolean empty = true;
        if ( beans != null && !beans.isEmpty() ) {
            for ( Iterator<PayrollAdjustmentBracketBean> it = beans.iterator(); it.hasNext() && empty; ) {
                PayrollAdjustmentBracketBean bean = it.next();
                empty = bean.isEmpty();
            }
        }
        return empty;
    }

    public boolean isNew() {
        return ( bracket == null );
    }

    public boolean sameAs( final Payroll.AdjustmentBracket bracket ) {
        // Relies on the bracket's equals; a new bean never matches.
        return ( this.bracket != null && this.bracket.equals( bracket ) );
    }

    public String getErrorPropertyName() {
        // For index "2" this gives "adjustmentBracketBeans[2]", the prefix that validate extends
        // with ".amount", ".multiplier" or ".logic".
        return "adjustmentBracketBeans[".concat( index ).concat( "]" );
    }

    public boolean fill( final Payroll.AdjustmentBracket bracket, final String userstamp )
            throws Exception {

        // A bean loaded from one bracket may not be written into another, but a new bean may fill
        // any bracket.
        if ( !isNew() && !sameAs( bracket ) ) {
            throw new Exception( "The adjustment bracket beans are not the same" );
        }
        boolean filled = false;
        // An empty bean leaves the bracket untouched and returns false.
        if ( !isEmpty() ) {

            if ( !ConvertUtils.isBlank( multiplier ) ) {
                try {
                    // A multiplier that fails to parse is only logged, so the bracket keeps its
                    // previous multiplier.
                    bracket.setMultiplier( Float.parseFloat( multiplier ) );
                } catch ( NumberFormatException nfe ) {
                    logger.error( "fill(): converting multiplier", nfe );
                }
            } else {
                bracket.setMultiplier( 0f );
            }

            if ( !ConvertUtils.isBlank( amount ) ) {
                try {
                    // Commas are removed first, so "12,000" becomes 12000; a value outside int
                    // range throws, is only logged, and the old amount stays.
                    bracket.setAmount( Integer.parseInt(
                            amount.replaceAll( ",", "" ) ) );
                } catch ( NumberFormatException nfe ) {
                    logger.error( "fill(): converting amount", nfe );
                }
            } else {
                bracket.setAmount( 0 );
            }
            // A blank logic leaves the bracket's greaterThan flag as it was.
            if ( !ConvertUtils.isBlank( logic ) ) {
                bracket.setGreaterThan( PayrollVB.GREATER_THAN.equals( logic ) );
            }

            filled = true;
        }
        return filled;

    }

    public ActionMessages validate( final ActionMessages msgs ) {
        // Empty rows are skipped entirely, so a row the user left blank raises no message.
        if ( this.isEmpty() ) {
            return msgs; // no problem here
        }

        logger.debug( "adjustmentBracket.validate(): begin..." );

        String errorPropertyName = getErrorPropertyName();

        if ( !ConvertUtils.isBlank( amount ) ) {
            // After commas are removed only digits may remain: "1,500" passes, while "-5" or "1.5"
            // gets a format error.
            if ( !amount.replaceAll( ",", "" ).matches( "^[0-9]+$" ) ) {
                msgs.add(
                        errorPropertyName.concat( ".amount" ),
                        new ActionMessage( "error.number.format" ) );
            } else {
                try {
                    // Digits alone can still exceed int range, for example "3000000000", which is
                    // reported as an invalid amount.
                    Integer.parseInt( amount.replaceAll( ",", "" ) );
                } catch ( NumberFormatException nfe ) {
                    logger.error( "Errors found:", nfe );
                    msgs.add( errorPropertyName.concat( ".amount" ),
                            new ActionMessage( "error.amount.invalid" ) );
                }
            }
        }

        if ( !ConvertUtils.isBlank( multiplier ) ) {
            // Allows an optional sign, one digit from 0 to 3 and up to two decimals: "1.25",
            // "-0.5" and "3." pass, while "4" and "1.255" fail.
            if ( !multiplier.matches( "^[+-]?[0-3]([.][0-9]{0,2})?$" ) ) {
                msgs.add(
                        errorPropertyName.concat( ".multiplier" ),
                        new ActionMessage( "error.number.format" ) );
            } else {
                try {
                    Float.parseFloat( multiplier );
                } catch ( NumberFormatException nfe ) {
                    logger.error( "Errors found:", nfe );
                    msgs.add( errorPropertyName.concat( ".multiplier" ),
                            new ActionMessage( "error.amount.invalid" ) );
                }
            }
        }

        if ( ConvertUtils.isBlank( logic ) ) {
            // A logic choice is required whenever a multiplier or an amount was entered.
            if ( !ConvertUtils.isBlank( this.multiplier ) || !ConvertUtils.isBlank( amount ) )
            {
                msgs.add( errorPropertyName.concat( ".logic" ),
                        new ActionMessage( "error.required" ) );
            }
        }

        logger.debug( "adjustmentBracket.validate(): end" );
        return msgs;

    }

    @Override
    public String toString() {
        return String.valueOf( amount ).concat( " : " ).concat( String.valueOf( multiplier ) );
    }

    /**
     * Orders by amount plus multiplier as doubles, and a part that fails to parse adds nothing.
     * The sums are compared with Double.compare, so 1001.5 sorts after 1001.2.
     */
    @Override
    public int compareTo( Object o ) {

        double primero = 0;
        // Amount and multiplier share one try block, so an amount that fails to parse also skips
        // the multiplier and the sum stays 0.
        try {
            if ( !ConvertUtils.isBlank( amount ) )
            // in case it's string number, remove commas for decimal conversions
            {
                primero = Double.parseDouble( amount.replaceAll( ",", "" ) );
            }
            if ( !ConvertUtils.isBlank( multiplier ) ) {
                primero += Double.parseDouble( multiplier );
            }
        } catch ( NumberFormatException nfe ) {
            logger.error( "Compare to:", nfe );
        }

        double segundo = 0;
        // The argument must be another PayrollAdjustmentBracketBean; any other type throws
        // ClassCastException.
        PayrollAdjustmentBracketBean bracketBean = ( PayrollAdjustmentBracketBean ) o;
        try {
            if ( !ConvertUtils.isBlank( bracketBean.getAmount() ) ) {
                segundo = Double.parseDouble( bracketBean.getAmount().replaceAll( ",", "" ) );
            }
            if ( !ConvertUtils.isBlank( bracketBean.getMultiplier() ) ) {
                segundo += Double.parseDouble( bracketBean.getMultiplier() );
            }
        } catch ( NumberFormatException nfe ) {
            logger.error( "Compare to:", nfe );
        }
        return Double.compare( primero, segundo );
    }

}
