package biz.raldanix.web.forms;

import biz.raldanix.payroll.Payroll;
import biz.raldanix.util.Utils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the query params for the Employees required for the various payrolls
 */
public class PayrollQuery {

    protected static Log logger = LogFactory.getLog( PayrollQuery.class );

    /**
     * Static helpers only, so no instances are made.
     */
    private PayrollQuery() {
        //NO-OP
    }

    /**
     * Set the params for the HQL query, based on the type of the payroll
     *
     * @param payroll
     * @return Object[] a 4 element array containing the query and the
     * directive names, values and types, or null for an unknown type
     */
    public static Object[] get( Payroll payroll ) {

        Object[] obj = null;
        switch ( payroll.getType() ) {
            case PayrollOvertime:
                obj = overtime( payroll );
                break;

            case PayrollTemporary:
                // Both temporary branches bind the frequency "monthly". The named query decides
                // whether it tests for equal or not equal.
                if ( payroll.getTimePeriod().isMonthly() ) {
                    obj = temporaryMonthly( payroll );
                } else {
                    obj = temporaryNotMonthly( payroll );
                }
                break;

            case PayrollConsultant:
                obj = consultant( payroll );
                break;

            case PayrollContract:
                obj = contract( payroll );
                break;

            case PayrollFulltime:
                obj = fulltime( payroll );
                break;

            case PayrollBonus:
                obj = bonus( payroll );
                break;

            case PayrollConsultantBonus:
                obj = bonusConsultants( payroll );
                break;

            case PayrollIntern:
                obj = intern( payroll );
                break;

            case PayrollAllowances:
                obj = allowances( payroll );
                break;

            case PayrollOtherAllowances:
                obj = otherAllowances( payroll );
                break;

            case PayrollPrize:
                obj = prizes( payroll );
                break;
            case Vendor:
                obj = vendors( payroll );
                break;
            default:
                obj = null;
        }

        return obj;
    }

    /**
     * Set the query params for the Regular Ft employees
     *
     * @param payroll
     * @return Object[] a 4 element array containing the query and the
     * directive names, values and types
     */
    private static Object[] fulltime( final Payroll payroll ) {

        logger.debug( "fulltime(): setting fulltime employees query params" );

        return getDirectives( "load_employees_for_payroll",
                payroll,
                "regulier" );
    }

    /**
     * Set the query params for the Temporary Employees where their pay
     * frequency is NOT monthly
     *
     * @param payroll
     * @return Object[] a 4 element array containing the query and the
     * directive names, values and types
     */
    private static Object[] temporaryNotMonthly( final Payroll payroll ) {

        logger.debug( "temporaryNotMonthly(): setting temporary employees query params" );

        return getTemporaryDirectives(
                "load_employees_for_payroll_temporary_frequency_not_equal_to",
                payroll,
                "temporaire" );
    }

    /**
     * Set the query params for the Temporary Employee where their pay frequency
     * is monthly
     *
     * @param payroll
     * @return Object[] a 4 element array containing the query and the
     * directive names, values and types
     */
    private static Object[] temporaryMonthly( final Payroll payroll ) {

        logger.debug( "temporaryMonthly(): setting temporary employees query params" );

        return getTemporaryDirectives( "load_employees_for_payroll_temporary",
                payroll,
                "temporaire" );
    }

    /**
     * Set the query params for the Consultants
     *
     * @param payroll
     * @return Object[] a 4 element array containing the query and the
     * directive names, values and types
     */
    private static Object[] consultant( final Payroll payroll ) {

        logger.debug( "consultant(): setting consultants query params" );

        return getDirectives( "load_employees_for_payroll",
                payroll,
                "consultant" );

    }

    /**
     * Set the query params for the Contractors
     *
     * @param payroll
     * @return Object[] a 4 element array containing the query and the
     * directive names, values and types
     */
    private static Object[] contract( final Payroll payroll ) {

        logger.debug( "contract(): setting contract workers query params" );

        return getDirectives( "load_employees_for_payroll",
                payroll,
                "contractuel" );

    }

    /**
     * Set the query params for the bonuses of the Regular Ft Employees
     *
     * @param payroll
     * @return Object[] a 4 element array containing the query and the
     * directive names, values and types
     */
    private static Object[] bonus( final Payroll payroll ) {

        logger.debug( "bonus(): query params" );

        return getDirectives( "load_employees_for_payroll_bonus",
                payroll,
                "regulier" );
    }

    /**
     * Set the query params for the bonuses of the Consultants
     *
     * @param payroll
     * @return Object[] a 4 element array containing the query and the
     * directive names, values and types
     */
    private static Object[] bonusConsultants( final Payroll payroll ) {

        logger.debug( "bonusConsultants():[Bonus] setting consultants query params" );

        return getDirectives( "load_employees_for_payroll_bonus",
                payroll,
                "consultant" );
    }

    /**
     * Returns query params for allowances payroll
     *
     * @param payroll
     * @return Object[] a 4 element array containing the query and the
     * directive names, values and types
     */
    private static Object[] allowances( final Payroll payroll ) {

        logger.debug( "allowances(): query params" );

        return getAllowancesDirectives( "load_employees_for_payroll_allowances",
                payroll );
    }

    /**
     * Returns query params for other allowances payroll
     *
     * @param payroll
     * @return Object[] a 4 element array containing the query and the
     * directive names, values and types
     */
    private static Object[] otherAllowances( final Payroll payroll ) {

        logger.debug( "otherAllowances(): query params" );

        return getAllowancesDirectives( "load_employees_for_payroll_other_allowances",
                payroll );
    }

    /**
     * Set the query params for Overtime Payroll
     *
     * @param payroll
     * @return Object[] a 4 element array containing the query and the
     * directive names, values and types
     */
    private static Object[] overtime( final Payroll payroll ) {

        logger.debug( "overtime(): setting timesheets query params" );

        return getOTDirectives( "load_timesheets_for_payroll",
                payroll );
    }

    /**
     * Set the query params for Interns Payroll
     *
     * @param payroll
     * @return Object[] a 4 element array containing the query and the
     * directive names, values and types
     */
    private static Object[] intern( final Payroll payroll ) {

        logger.debug( "intern(): setting interns query params" );

        return getDirectives( "load_employees_for_payroll",
                payroll,
                "stagiaire" );

    }

    /**
     * Returns query params for prizes payroll
     *
     * @param payroll
     * @return Object[] a 4 element array containing the query and the
     * directive names, values and types
     */
    private static Object[] prizes( final Payroll payroll ) {

        logger.debug( "prizes(): building HQL for prizes payroll query params" );

        // The employee type comes from the payroll itself, not from a fixed value.
        return getDirectives( "load_employees_for_payroll_prizes",
                payroll,
                payroll.getEmployeeType() );
    }

    private static Object[] vendors( final Payroll payroll ) {

        String hql = "";
        logger.debug( "vendors(): setting vendors query params" );

        hql = hql.concat( "SELECT DISTINCT BEAN FROM biz.raldanix.base.ServiceProvider as BEAN " )
                .concat( "WHERE BEAN.batchEnabled=true " )
                .concat( "AND BEAN.active=true " )
                .concat( "AND BEAN.deleted=false " )
                .concat( "AND BEAN.deactivationDate is NULL " );

        // The vendor query is complete HQL with no parameters, so names, values and types are
        // null. Callers must handle that case.
        return new Object[]{ hql, null, null, null };

    }

    /**
     * Keys of the payees already on the payroll, so a reload skips them. A null or empty result
     * means nothing is excluded.
     */
    private static List<Long> getExclusions( final Payroll payroll ) {

        return Utils.getKeys( payroll.getPayees() );
    }

    private static Object[] getDirectives( String query, final Payroll payroll,
            final String employeeType ) {

        String hql = query;

        String[] directiveNames;
        Object[] directiveValues;
        String[] directiveTypes;

        List<Long> exclusions = getExclusions( payroll );

        if ( exclusions != null && !exclusions.isEmpty() ) {

            // The "re" prefix selects the query variant that takes an exclusions list, so
            // "load_employees_for_payroll" becomes "reload_employees_for_payroll".
            hql = "re".concat( hql );

            // The names, values and types arrays are parallel. Index i in each describes one
            // parameter, so all three must keep the same length and order.
            directiveNames = new String[]{ "type", "exclusions",
                "region", "currency",
                "tpStart", "tpEnd"
            };
            directiveValues = new Object[]{
                employeeType,
                exclusions,
                payroll.getRegion(),
                payroll.getCurrency(),
                payroll.getTimePeriod().getBeginDate(),
                payroll.getTimePeriod().getEndDate()
            };
            directiveTypes = new String[]{ "string", "long-list",
                "string", "string",
                "date", "date"
            };
        } else {
            directiveNames = new String[]{ "type",
                "region", "currency",
                "tpStart", "tpEnd"
            };
            directiveValues = new Object[]{
                employeeType,
                payroll.getRegion(),
                payroll.getCurrency(),
                payroll.getTimePeriod().getBeginDate(),
                payroll.getTimePeriod().getEndDate()
            };
            directiveTypes = new String[]{ "string",
                "string", "string",
                "date", "date"
            };

        }

        // The result always has four elements in this order: query name, parameter names, values
        // and types.
        return new Object[]{ hql, directiveNames,
            directiveValues, directiveTypes
        };

    }

    /**
     * Allowance queries bind no employee type, only exclusions, region, currency and the period.
     */
    private static Object[] getAllowancesDirectives( String query, final Payroll payroll ) {

        String hql = query;

        String[] directiveNames;
        Object[] directiveValues;
        String[] directiveTypes;

        List<Long> exclusions = getExclusions( payroll );

        if ( exclusions != null && !exclusions.isEmpty() ) {

            hql = "re".concat( hql );

            directiveNames = new String[]{ "exclusions",
                "region", "currency",
                "tpStart", "tpEnd"
            };
            directiveValues = new Object[]{
                exclusions,
                payroll.getRegion(),
                payroll.getCurrency(),
                payroll.getTimePeriod().getBeginDate(),
                payroll.getTimePeriod().getEndDate()
            };
            directiveTypes = new String[]{ "long-list",
                "string", "string",
                "date", "date"
            };
        } else {
            directiveNames = new String[]{ "region", "currency",
                "tpStart", "tpEnd"
            };
            directiveValues = new Object[]{
                payroll.getRegion(),
                payroll.getCurrency(),
                payroll.getTimePeriod().getBeginDate(),
                payroll.getTimePeriod().getEndDate()
            };
            directiveTypes = new String[]{ "string", "string",
                "date", "date"
            };

        }

        return new Object[]{ hql, directiveNames,
            directiveValues, directiveTypes
        };

    }

    private static Object[] getTemporaryDirectives( String query,
            final Payroll payroll, final String employeeType ) {

        String hql = query;

        String[] directiveNames;
        Object[] directiveValues;
        String[] directiveTypes;

        List<Long> exclusions = getExclusions( payroll );

        if ( exclusions != null && !exclusions.isEmpty() ) {

            hql = "re".concat( hql );

            directiveNames = new String[]{ "type",
                "exclusions",
                "region", "currency",
                "frequency", "tpStart", "tpEnd"
            };
            // "monthly" sits in the same position as "frequency" in the names array and "string"
            // in the types array.
            directiveValues = new Object[]{
                employeeType,
                exclusions,
                payroll.getRegion(),
                payroll.getCurrency(),
                "monthly",
                payroll.getTimePeriod().getBeginDate(),
                payroll.getTimePeriod().getEndDate()
            };
            directiveTypes = new String[]{ "string", "long-list",
                "string", "string", "string",
                "date", "date"
            };
        } else {
            directiveNames = new String[]{ "type", "region", "currency",
                "frequency", "tpStart", "tpEnd"
            };
            directiveValues = new Object[]{
                employeeType, payroll.getRegion(), payroll.getCurrency(),
                "monthly",
                payroll.getTimePeriod().getBeginDate(),
                payroll.getTimePeriod().getEndDate()
            };
            directiveTypes = new String[]{
                "string", "string", "string", "string",
                "date", "date"
            };

        }

        return new Object[]{ hql, directiveNames,
            directiveValues, directiveTypes
        };
    }

    /**
     * Set the query params for OT Payroll
     *
     * @param payroll
     * @return Object[] a 4 element array containing the query and the
     * directive names, values and types
     */
    private static Object[] getOTDirectives( String query, final Payroll payroll ) {

        String hql = query;

        String[] directiveNames;
        Object[] directiveValues;
        String[] directiveTypes;

        List<Long> exclusions = getExclusions( payroll );

        if ( exclusions != null && !exclusions.isEmpty() ) {

            hql = "re".concat( hql );

            // Overtime binds no employee type and no period dates, only exclusions, region and
            // currency.
            directiveNames = new String[]{ "exclusions",
                "region", "currency"
            };
            directiveValues = new Object[]{
                exclusions,
                payroll.getRegion(),
                payroll.getCurrency()
            };
            directiveTypes = new String[]{ "long-list",
                "string", "string"
            };
        } else {
            directiveNames = new String[]{ "region", "currency" };
            directiveValues = new Object[]{
                payroll.getRegion(),
                payroll.getCurrency()
            };
            directiveTypes = new String[]{ "string", "string" };

        }

        return new Object[]{ hql, directiveNames,
            directiveValues, directiveTypes
        };
    }
}
