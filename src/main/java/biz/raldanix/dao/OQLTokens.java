package biz.raldanix.dao;

/**
 * This class declares a static set of Strings as symbolic names of hibernate named queries.
 */
public abstract class OQLTokens {

    // *********************************************************************************
    // The following are Named Query symbolic names, used as keys to link the
    // the symbolic name to the query in the named OQL query machanism.
    // *********************************************************************************
    public static final String CHECKS_TO_PRINT_QUERY = "checks_to_print";
    public static final String EMPLOYEE_CHECKS_TO_PRINT_QUERY = "employee_checks_to_print";
    public static final String SERVICEPROVIDER_CHECKS_TO_PRINT_QUERY = "service_provider_checks_to_print";

    public static final String EMPLOYEE_EXISTS_QUERY = "employee_exists_query";
    public static final String SERVICEPROVIDER_EXISTS_QUERY = "service_provider_exists_query";
    public static final String BANK_EXISTS_QUERY = "bank_exists_query";
    public static final String PAYMENT_EXISTS_QUERY = "payment_exists_query";

    public static final String UNDELIVERED_CHECKS_QUERY = "undelivered_printed_checks";
    public static final String UNDELIVERED_CHECKS_QUERY_RANGE = "undelivered_printed_checks_range";
    public static final String UNDELIVERED_CHECKS_QUERY_COUNT = "undelivered_printed_checks_count";

    public static final String PAYMENT_IN_PROCESS_QUERY = "payments_in_process";
    public static final String UNAPPROVED_PAYMENTS_QUERY = "approved_payments";
    public static final String UNAPPROVED_PAYMENTBATCHES_QUERY = "unapproved_paymentbatches";

    public static final String EXCHANGE_RATE_QUERY = "exchange_rate";
    public static final String STOCK_SERIAL_NUMBER_QUERY = "stock_serial_number_query";

    public static final String TIMESHEET_EMPLOYEES_QUERY = "timesheet_employees";

    public static final String GET_CURRENT_TIME_PERIOD = "get_current_time_period";
    public static final String PERIOD_UNCONFIRMED_PAYMENTS_EXIST = "period_unconfirmed_payments_exist_query";

    public static final boolean ENABLE_NAMED_QUERY = true;
    public static final boolean DISABLE_NAMED_QUERY = false;

}
