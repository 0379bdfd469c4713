/*
 * Backs the payment form and the payment search screens, wrapping one Payment as its databean. For
 * searches it supplies the HQL SELECT, ORDER BY and join registry, a list of selectable fields,
 * and a filter clause built from a check-number range and a free-text box. That box is read
 * through a short prefix such as "ceb:". populateView loads the bean and its note into the form,
 * validate checks the note, and populateModel writes the note back. reset and initialize clear
 * search-only fields between requests, and a static table maps action names and payment types to
 * role resource keys.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.CurrencyExchange;
import biz.raldanix.account.Payment;
import biz.raldanix.account.PaymentInfo;
import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.dao.hibernate.HqlJoin;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;

public class PaymentVBBase
    extends Viewbean
{
    private static final long serialVersionUID = 3654121267449177368L;
    /**
     * Shared by every instance and by the static helpers, so messages carry the class name rather
     * than the subclass name.
     */
    protected static Log logger =
        LogFactory.getLog( PaymentVBBase.class );

    /**
     * Maximum number of objects per page.
     */
    public static int PAGE_SIZE = 100;

    /**
     * Key is the action called (or the payment type) and value is an i18n
     * resource that defines the ROLE.
     */
    public static final Map<String, String> SECURITY_ROLES;

    /**
     * Order of the types here is the order they appear in the quoted list built by
     * getAccessiblePaymentTypes; every entry has a matching key in SECURITY_ROLES, set up in the
     * static block at the end of the class.
     */
    public static final PaymentInfo.Type[] PAYMENT_TYPES =
        {
         PaymentInfo.Type.PayrollConsultant,
         PaymentInfo.Type.PayrollConsultantBonus,
         PaymentInfo.Type.PayrollContract,
         PaymentInfo.Type.PayrollTemporary,
         PaymentInfo.Type.PayrollIntern,
         PaymentInfo.Type.PayrollFulltime,
         PaymentInfo.Type.PayrollBonus,
         PaymentInfo.Type.PayrollOvertime,
         PaymentInfo.Type.PayrollAllowances,
         PaymentInfo.Type.PayrollPrize,
         PaymentInfo.Type.Withholding,
         PaymentInfo.Type.CashAdvance,
         PaymentInfo.Type.PayrollOtherAllowances,
         PaymentInfo.Type.Termination,
         PaymentInfo.Type.Vacation,
         PaymentInfo.Type.Vendor,
         PaymentInfo.Type.Other };

    /**
     * Form copy of the payment note: filled from the bean in populateView, checked in validate,
     * and copied back, stripped or as null, in populateModel.
     */
    private String notes;
    /**
     * Raw text of the check-number range bounds; parseFilters turns them into longs, and reset and
     * initialize clear them.
     */
    private String fromCheckNo;
    private String toCheckNo;
    /**
     * Text of the multi-purpose search box, optionally starting with a three-letter prefix and a
     * colon, read by multipurposeBoxWhereClause and extractExtraCondition.
     */
    private String extraWhereCondition;
    /**
     * Cached by getCurrencyExchange on first use; neither reset nor initialize clears it, so it
     * keeps the rate found for the bean current at that first call.
     */
    private CurrencyExchange exchange = null;

    /**
     * Constructor.
     */
    public PaymentVBBase ( final String classname )
    {
        // Leaves the lazy member list untouched, unlike the no-argument constructor, so callers
        // naming another class get the superclass defaults.
        super( classname );
    }

    /**
     * Constructor.
     */
    public PaymentVBBase ()
    {
        super( Payment.class.getName() );
        // Marks the audit trail and transaction detail associations of the payment as lazy members
        // for the superclass.
        setLazyMembers( new String[] { "auditTrails", "trxDetails" } );
    }

    @Override
    public Map<String, String> getSecurityMap ()
    {
        // Returns a fresh HashMap copy, so a caller that adds or removes entries does not change
        // the static SECURITY_ROLES table shared by all instances.
        Map map =
            new HashMap();
        map.putAll( this.SECURITY_ROLES );

        return map;
    }

    /** Sets the primary bean object (i.e., "Databean"). */
    public void setBean ( Payment bean )
    {
        setDatabean( bean );
    }

    /** Returns the primary bean object (i.e., "Databean"). */
    public Payment getBean ()
    {
        return (Payment) getDatabean();
    }

    /**
     * Provides the description of the Databean object: the check number,
     * the payee name and the net amount, whichever are present.
     */
    @Override
    public String getBeanDescription ()
    {
        // With no bean there is nothing to describe, so null is returned instead of an empty
        // string.
        Payment payment = getBean();
        if ( payment == null )
        {
            return null;
        }

        StringBuilder buffer = new StringBuilder( 128 );
        // The padded check number comes first; for example check 123, payee "Dupont" and a net
        // amount give the padded number, a space, "Dupont", a space, then the amount's string
        // form.
        if ( payment.isCheckNoPresent() )
        {
            buffer.append( payment.getCheckNoPadded() );
        }
        if ( !isBlank( payment.getPayeeName() ) )
        {
            // A separating space is added only when something was already written, so a payment
            // without a check number starts directly with the payee name.
            if ( buffer.length() > 0 )
            {
                buffer.append( ' ' );
            }
            buffer.append( payment.getPayeeName() );
        }

        if ( payment.getNetAmount() != null )
        {
            buffer.append( ' ' ).append( payment.getNetAmount() );
        }

        // An empty buffer means no check number, payee or amount was found, and null is returned
        // in that case.
        return (buffer.length() < 1) ? null : buffer.toString();
    }

    /** 
     * Sets the Notes. 
     */
    public void setNotes ( String notes )
    {
        this.notes = notes;
    }

    /**
     * Returns the Notes.
     */
    public String getNotes ()
    {
        return notes;
    }

    /** 
     * Returns the Extra Where Condition. 
     */
    public String getExtraWhereCondition ()
    {
        return extraWhereCondition;
    }

    /** 
     * Sets the Extra Where Condition 
     */
    public void setExtraWhereCondition ( String condition )
    {
        this.extraWhereCondition = condition;
    }

    /** 
     * Returns the From Check Number. 
     */
    public String getFromCheckNo ()
    {
        return fromCheckNo;
    }

    /** 
     * Sets the From Check Number 
     */
    public void setFromCheckNo ( String no )
    {
        this.fromCheckNo = no;
    }

    /** 
     * Returns the To Check Number. 
     */
    public String getToCheckNo ()
    {
        return toCheckNo;
    }

    /** 
     * Sets the To Check Number 
     */
    public void setToCheckNo ( String no )
    {
        this.toCheckNo = no;
    }

    @Override
    public String getSearchSelectClause ()
    {
        // The inner joins to the debit, credit and bank accounts keep only payments that have all
        // three, while the delivery receipt join is outer so payments without one still match. The
        // two LEFT JOIN FETCH clauses load deduction and other entries with the payment. DISTINCT
        // keeps each payment once when a fetched association yields several rows. The aliases
        // debAcct, crdAcct and bkAcct are the ones used, without a dollar sign, by the values in
        // getSearchFields.
        StringBuilder sql = new StringBuilder( 254 );
        sql.append( "SELECT DISTINCT BEAN " )
           .append( " FROM biz.raldanix.account.Payment BEAN " )
           .append( " JOIN BEAN.debitAccount as debAcct" )
           .append( " JOIN BEAN.creditAccount as crdAcct " )
           .append( " JOIN BEAN.bankAccount as bkAcct " )
           .append( " left outer JOIN BEAN.deliveryReceipt rcpt " )
           .append( " LEFT JOIN FETCH BEAN.deduction " )
           .append( " LEFT JOIN FETCH BEAN.otherTrxEntries " );

        return sql.toString();
    }

    @Override
    public String getSearchOrderByClause ()
    {
        // Newest payments come first, by issued date.
        return " ORDER BY BEAN.issuedDate DESC ";
    }

    @Override
    public Map<String, HqlJoin> getSearchJoinRegistry ()
    {
        // Each key is an alias that search field values refer to with a leading dollar sign, such
        // as "$dept.name" for "dept". All joins are LEFT, so a payment with no approval, time
        // period, department, category or payee is not dropped from results.
        Map<String, HqlJoin> map =
            new HashMap<String, HqlJoin>();

        map.put( "approval",
                 HqlJoin.getInstance( "approval" )
                        .property( "BEAN.approvals" )
                        .type( HqlJoin.Type.LEFT )
                        .order( 0 ) );

        map.put( "tp",
                 HqlJoin.getInstance( "tp" )
                        .property( "BEAN.timePeriod" )
                        .type( HqlJoin.Type.LEFT )
                        .order( 0 ) );

        map.put( "dept",
                 HqlJoin.getInstance( "dept" )
                        .property( "BEAN.department" )
                        .type( HqlJoin.Type.LEFT )
                        .order( 0 ) );

        map.put( "category",
                 HqlJoin.getInstance( "category" )
                        .property( "BEAN.category" )
                        .type( HqlJoin.Type.LEFT )
                        .order( 0 ) );

        map.put( "payee",
                 HqlJoin.getInstance( "payee" )
                        .property( "BEAN.payee" )
                        .type( HqlJoin.Type.LEFT )
                        .order( 0 ) );

        // This join starts from the "payee" alias instead of BEAN, so it names payee as its parent
        // alias and has order 1, above the order-0 joins, placing it after the payee join it
        // builds on.
        map.put( "payeeId",
                 HqlJoin.getInstance( "payeeId" )
                        .property( "payee.identification" )
                        .type( HqlJoin.Type.LEFT )
                        .parentAlias( "payee" )
                        .order( 1 ) );

        return map;
    }

    @Override
    public List<LabelValueBean> getSearchFields ()
    {
        // Labels fall back to a French locale when the form has none, the same default
        // getStatusMessage uses.
        Locale locale = getLocale();
        if ( locale == null )
        {
            locale = new Locale( "fr", "FR" );
        }

        List<LabelValueBean> prioritized =
            new ArrayList<LabelValueBean>();
        List<LabelValueBean> sortable =
            new ArrayList<LabelValueBean>();

        // Loads the message resources that the i18n lookups below read from.
        loadResources();

        // handle *potential priority fields*...
        prioritized.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.payment.field.payee" ),
                                 "BEAN.payeeName[string-uppercase]" ) );
        prioritized.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.payment.field.checkNo" ),
                                 "BEAN.checkNo[long]" ) );
        // An entry with an empty label and value closes the prioritized group, so it stays between
        // the payee and check-number entries and the sorted ones.
        prioritized.add( new LabelValueBean( "", "" ) );

        // handle rest of fields...
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.serviceProvider.idNo" ),
                                 "$payeeId.number[string]" ) );

        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.employee.department" ),
                                 "$dept.name[string-uppercase]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.employee.department.city" ),
                                 "$dept.city[string-uppercase]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.department.region" ),
                                 "$dept.region[string-uppercase]" ) );

        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.payment.field.debitAccountName" ),
                                 "debAcct.description[string-uppercase]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.payment.field.debitAccountNo" ),
                                 "debAcct.number[string]" ) );

        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.payment.field.creditAccountName" ),
                                 "crdAcct.description[string-uppercase]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.payment.field.creditAccountNo" ),
                                 "crdAcct.number[string]" ) );

        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.glbankaccount.field.bankaccountName" ),
                                 "bkAcct.description[string-uppercase]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.glbankaccount.field.bankaccountNumber" ),
                                 "bkAcct.number[string]" ) );

        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.payment.field.issuedDate" ),
                                 "BEAN.issuedDate[date]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.payment.field.printDate" ),
                                 "BEAN.printDate[date]" ) );

        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.payment.field.stockNo" ),
                                 "BEAN.checkStockNumber[string-uppercase]" ) );

        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.payment.field.category" ),
                                 "$category.name[string-uppercase]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.payment.field.classification" ),
                                 "BEAN.classification[string-uppercase]" ) );
        // A leading hash replaces the kind with a class name, PaymentTypeCompositeField, for this
        // payment type field.
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "text.type" ),
                                 "#BEAN.type[biz.raldanix.web.forms.PaymentTypeCompositeField]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.payment.field.invoiceNo" ),
                                 "BEAN.invoiceNo[string-uppercase]" ) );
        // The payroll key label searches the batchKey property as a long.
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.payment.field.payrollKey" ),
                                 "BEAN.batchKey[long]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.payment.field.purchaseOrderNo" ),
                                 "BEAN.purchaseOrderNo[string-uppercase]" ) );

        // Amounts are searched on the amount part of the money value as a double, while its
        // currency code is a separate uppercase string field below.
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.payment.field.netAmount" ),
                                 "BEAN.netAmount.amount[double]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.account.field.currencyCode" ),
                                 "BEAN.netAmount.currencyCode[string-uppercase]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.payment.field.grossAmount" ),
                                 "BEAN.grossAmount.amount[double]" ) );

        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.payment.field.voided" ),
                                 "BEAN.voided[boolean]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.payment.field.reprinted" ),
                                 "BEAN.rePrinting[boolean]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.payment.field.printVerified" ),
                                 "BEAN.printVerified[boolean]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.payment.field.printerUsername" ),
                                 "BEAN.printerUsername[string-uppercase]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.payment.field.reconciled" ),
                                 "BEAN.reconciled[boolean]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "text.sealed" ),
                                 "BEAN.seal.stamped[boolean]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "text.sealedBy" ),
                                 "BEAN.seal.by[string-uppercase]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "text.sealedDate" ),
                                 "BEAN.seal.date[date]" ) );
        // These three fields go through the "approval" alias, a LEFT join on the approvals
        // association.
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.payment.field.approval.approved" ),
                                 "$approval.approved[boolean]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.payment.field.approval.by" ),
                                 "$approval.approvedBy.name[string-uppercase]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.payment.field.approval.role" ),
                                 "$approval.role.name[string-uppercase]" ) );

        // Time period fields use the "tp" alias, joined to BEAN.timePeriod.
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.payment.field.timePeriod.beginDate" ),
                                 "$tp.beginDate[date]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.payment.field.timePeriod.endDate" ),
                                 "$tp.endDate[date]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.timePeriod.fiscalYear" ),
                                 "$tp.fiscalYear[integer]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.timePeriod.field.closed" ),
                                 "$tp.closedFlag[boolean]" ) );

        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "text.notes" ),
                                 "BEAN.note[string-uppercase]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.field.createdDate" ),
                                 "BEAN.createdDate[date]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.field.createdBy" ),
                                 "BEAN.createdBy[string-uppercase]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.field.modifiedDate" ),
                                 "BEAN.datestamp[date]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.field.modifiedBy" ),
                                 "BEAN.userstamp[string-uppercase]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "text.deleted" ),
                                 "BEAN.deleted[boolean]" ) );
        sortable.add( new LabelValueBean(
                                 i18n.getMessage( locale,
                                                  "form.payrollAdjustment.bonusPayable" ),
                                 "BEAN.bonusPayable[boolean]" ) );

        // finally...
        try
        {
            // sort any sortable fields; prioritized fields are ignored...
            Collections.sort( sortable,
                              new LabelValueBeanComparator() );
            // Appending only after the sort keeps the payee, check-number and separator entries at
            // the top whatever their labels are.
            prioritized.addAll( sortable );
        }
        catch ( Exception ignored )
        {
            // if anything goes wrong, we end up with only priority fields...
            logger
               .error( "SearchFields() ---",
                       ignored );
        }

        // On success the list holds the three prioritized entries followed by the sorted fields.
        return prioritized;
    }

    public Money getHtgNetAmount ()
    {
        // Stays null when no rate applies or the conversion fails, and that null is what callers
        // receive.
        Money htg = null;
        Payment payment = getBean();

        // A rate is only found for a payment whose net amount is in USD, so for other currencies
        // this method returns null without converting.
        CurrencyExchange rate = getCurrencyExchange();
        if ( rate != null )
        {
            try
            {
                // The cached exchange converts the payment's net amount, giving the value this
                // method returns.
                htg = exchange.exchange( payment.getNetAmount() );

                logger.debug(
                              MessageFormat
                                           .format(
                                                    "convertUSDChecks: rate={0} amount={1}",
                                                    this.exchange
                                                                 .toString(),
                                                    this.exchange
                                                                 .exchange(
                                                                            payment
                                                                                   .getNetAmount() ) ) );
            }
            catch ( IsManException bizError )
            {
                // A conversion failure is logged and the method still returns, leaving the result
                // null.
                logger.error( "convertUSDChecks(): Errors found:", bizError );
            }
        } // end-if: rate is not null

        return htg;
    }

    public CurrencyExchange getCurrencyExchange ()
    {
        // The lookup runs only while nothing is cached; a null result, such as for a non-USD
        // payment, leaves the field null and the next call tries again.
        if ( this.exchange == null )
        {
            Payment payment = getBean();
            // The null checks guard both the bean and its net amount before reading the currency
            // code.
            if ( payment != null && payment.getNetAmount() != null
                 && "USD".equals( payment.getNetAmount().getCurrencyCode() ) )
            {
                // The print date is preferred and the issued date used when the payment is not yet
                // printed; the chosen date selects the rate through CurrencyExchangeVB.
                Date value = payment.getPrintDate();
                if ( value == null )
                {
                    value = payment.getIssuedDate();
                }

                this.exchange = CurrencyExchangeVB.getExchange( value );
            }
        }

        return exchange;
    }

    public String getStatusMessage ()
    {
        // Falls back to a French locale when the form has none.
        Locale locale = getLocale();
        if ( locale == null )
        {
            locale = new Locale( "fr", "FR" );
        }

        loadResources();

        // The key comes from the payment's status, so the text follows whatever state the bean is
        // in at the time of the call.
        return i18n.getMessage(
                                locale,
                                getStatusMessageKey( getBean() ) );
    }

    public static String getStatusMessageKey ( Payment payment )
    {
        // Returns null for a null payment; otherwise the status supplies its own i18n key.
        return (payment == null) ? null :
            payment.getStatus().getI18nKey();
    }

    /**
     * Key to the i18n message that represents a localizable label for the 
     * specified payment.
     */
    public static String getPaymentTypeKey ( Payment payment )
    {
        return payment.getType().getI18nKey();
    }

    public String getPaymentType ()
    {
        // Resources are loaded before the lookup because i18n is read right after.
        loadResources();

        // Starts as an empty string so the caller gets "" rather than null when no key is found.
        String type = "";
        String key = getPaymentTypeKey( getBean() );
        if ( key != null )
        {
            type = i18n.getMessage( getLocale(), key );
        }

        return type;
    }

    public static String getAccessiblePaymentTypes ( HttpServletRequest request )
    {
        // Builds a comma-separated list of quoted type names; a user holding roles for two types
        // gets the form 'A','B', with each name produced by the type's toString.
        StringBuilder types =
            new StringBuilder( 512 );

        for ( PaymentInfo.Type t : PAYMENT_TYPES )
        {
            // The "omni" role grants every type; otherwise the type's own role is looked up in
            // SECURITY_ROLES by its toString, the same key the static block stores.
            if ( request.isUserInRole( "omni" )
                 || request.isUserInRole( SECURITY_ROLES.get( t.toString() ) ) )
            {
                // After the first entry the buffer already holds at least two quote characters, so
                // this test adds a comma before every later entry and never before the first.
                if ( types.length() > 1 )
                {
                    types.append( ',' );
                }

                types.append( '\'' ).append( t.toString() ).append( '\'' );
            }
        }

        logger.
               debug(
                      MessageFormat
                                   .format(
                                            "getAccessiblePaymentTypes: {0}",
                                            types.toString() ) );

        // Returns an empty string when the user has no matching role.
        return types.toString();
    }

    /**
     * Resets fields to defaults.  Since the object is used for searching, we
     * need it to behave properly.
     * <p/>
     * Besides the superclass reset, this clears the check number range and
     * the extra where condition.
     */
    @Override
    public void reset ( ActionMapping mapping,
                        HttpServletRequest request )
    {
        // After the superclass reset, the range and free-text fields are cleared so a reused
        // search form does not keep old filters.
        super.reset( mapping, request );

        fromCheckNo = null;
        toCheckNo = null;
        // Unlike initialize, reset also clears the free-text condition.
        extraWhereCondition = null;
    }

    @Override
    public void initialize ()
        throws Exception
    {
        // Only the check-number range is cleared here; the free-text condition and notes keep
        // their values.
        super.initialize();

        // clear values from a previous invocation...
        fromCheckNo = null;
        toCheckNo = null;
    }

    @Override
    public void populateView ( Databean bean,
                               HttpServletRequest request )
        throws Exception
    {
        // A missing bean is replaced by a new Payment, so later getters such as getBean never see
        // null after this call.
        if ( bean == null )
        {
            bean = new Payment();
        }
        setDatabean( bean );

        // Copies the stored note into the form field that validate and populateModel read later.
        notes = bean.getNote();
    }

    @Override
    public void populateModel ( HttpServletRequest request,
                                ActionMessages formErrors )
        throws Exception
    {

        // handle note...
        if ( !isBlank( notes ) )
        {
            // Non-blank notes are stored stripped of blanks; blank notes clear the note to null so
            // an empty box removes it.
            getBean().setNote( stripBlanks( notes ) );
        }
        else
        {
            getBean().setNote( null );
        }
    }

    @Override
    public ActionErrors validate ( ActionMapping mapping,
                                   HttpServletRequest request )
    {
        ActionErrors errors =
            new ActionErrors();

        // A voided payment with no void date yet is being voided in this request, and only that
        // case needs a justification.
        if ( getBean().isVoided()
             && getBean().getVoidDate() == null )
        {
            // void must be justified...
            if ( isBlank( notes )
                 || notes.equalsIgnoreCase( getBean().getNote() ) )
            {
                errors.add( "notes",
                            new ActionMessage(
                                               "error.payment.void.notesRequired" ) );
            }
        }

        // check for Cross Site scripting issues...
        ValidatorHelper.validateCrossSiteScripting(
                                                    errors,
                                                    getNotes(),
                                                    "formError",
                                                    true );

        return errors;
    }

    /**
     * Returns the where clause used for filtering search results based on the 
     * content of a generic multi-purpose text box on the HTML form.
     */
    protected String multipurposeBoxWhereClause ()
    {
        // Stays empty when the box is blank or carries an unknown prefix, such as "xyz:abc", which
        // fits no branch below.
        String clause = "";

        if ( !isBlank( extraWhereCondition ) )
        {
            // no "xxx:" prefix (or "ben:") means a payee name search
            if ( (extraWhereCondition.length() > 3
                  && extraWhereCondition.charAt( 3 ) != ':')
                 || extraWhereCondition.length() <= 3
                 || extraWhereCondition.startsWith( "ben:" ) )
            {
                StringBuilder buffer =
                    new StringBuilder( " UPPER_NO_ACCENTS(BEAN.payeeName) LIKE UPPER_NO_ACCENTS('%" );

                // Each single quote is doubled so the value stays inside the quoted string literal
                // of the clause, for example O'Brien becomes O''Brien.
                buffer.append( extractExtraCondition().replace( "'", "''" ) )
                      .append( "%')" );

                clause = buffer.toString();
                logger.debug( extraWhereCondition );
            }
            else if ( extraWhereCondition.startsWith( "hql:" ) )
            {
                clause = extractExtraCondition();
            }
            else if ( extraWhereCondition.startsWith( "tip:" ) )
            {
                // "tip:" matches the payment type text, accent- and case-insensitively, anywhere
                // within it.
                StringBuilder buffer =
                    new StringBuilder( " UPPER_NO_ACCENTS(BEAN.type) LIKE UPPER_NO_ACCENTS('%" );

                buffer.append( extractExtraCondition().replace( "'", "''" ) )
                      .append( "%')" );

                clause = buffer.toString();
            }
            else if ( extraWhereCondition.startsWith( "ceb:" ) )
            {
                // "ceb:" matches the bank account number anywhere within it; "ceb:1234" gives
                // BEAN.bankAccount.number LIKE '%1234%', compared without case folding.
                StringBuilder buffer =
                    new StringBuilder( " BEAN.bankAccount.number LIKE '%" );

                buffer.append( extractExtraCondition().replace( "'", "''" ) )
                      .append( "%'" );

                clause = buffer.toString();
            }
            else if ( extraWhereCondition.startsWith( "cab:" ) )
            {
                // "cab:" matches the credit account number the same way.
                StringBuilder buffer =
                    new StringBuilder( " BEAN.creditAccount.number LIKE '%" );

                buffer.append( extractExtraCondition().replace( "'", "''" ) )
                      .append( "%'" );

                clause = buffer.toString();
            }
            else if ( extraWhereCondition.startsWith( "pcp:" ) )
            {
                // "pcp:" matches the user name that created the payment.
                StringBuilder buffer =
                    new StringBuilder( " BEAN.createdBy LIKE '%" );

                buffer.append( extractExtraCondition().replace( "'", "''" ) )
                      .append( "%'" );

                clause = buffer.toString();
            }
            else if ( extraWhereCondition.startsWith( "vil:" ) )
            {
                // "vil:" matches the city of the payment's department, accent- and
                // case-insensitively.
                StringBuilder buffer =
                    new StringBuilder( " UPPER_NO_ACCENTS(BEAN.department.city) LIKE UPPER_NO_ACCENTS('%" );

                buffer.append( extractExtraCondition().replace( "'", "''" ) )
                      .append( "%')" );

                clause = buffer.toString();
            }

            logger.debug( extraWhereCondition );
        }

        // The clause starts with a space and no AND; parseFilters adds the connective.
        return clause;
    }

    /**
     * Builds the dynamic HQL WHERE clause for filtering search results.
     * <p/>
     * The WHERE clause handles the specialized filters for <em>payments</em>:
     * <ol>
     * <li>Check number from and to values</li>
     * <li>The multi-purpose text box condition</li>
     * </ol>
     * <p/>
     *
     * @return Object array with three elements, where the first element is the 
     *         dynamic WHERE clause (if any), the second element is an array of
     *         parameter values (if any), and third element is an array of 
     *         parameter types (if any).
     */
    protected Object[] parseFilters ()
    {
        // Stay null unless a valid range is found, and are returned in that state.
        Object[] params = null;

        String[] types = null;
        Long from = null;
        Long to = null;

        try
        {
            // A single bound is used for both ends; entering only "100" in the first box makes the
            // range 100 to 100.
            if ( !isBlank( getFromCheckNo() ) )
            {
                from = Long.valueOf( getFromCheckNo() );
                if ( isBlank( getToCheckNo() ) )
                {
                    to = from;
                }
            }
            // When only the upper bound is given, the lower bound copies it, so "250" alone also
            // searches exactly 250.
            if ( !isBlank( getToCheckNo() ) )
            {
                to = Long.valueOf( getToCheckNo() );
                if ( from == null )
                {
                    from = to;
                }
            }
        }
        catch ( NumberFormatException nfe )
        {
            // Any bound that is not a valid long drops the whole range, so one bad box leaves no
            // check-number filter.
            from = null;
            to = null;
            logger
                  .debug(
                          "parseFilters(): Error converting to Long, fromCheckNo OR toCheckNo",
                          nfe );
        }

        // A reversed range, such as from 200 to 100, is ignored instead of raising an error.
        if ( from != null && to != null && from <= to )
        {
            params = new Object[] { from, to };
            types = new String[] { "long", "long" };
        }

        // The free-text clause is built after the range, so both can combine in one condition.
        String multi = multipurposeBoxWhereClause();

        StringBuilder buffer =
            new StringBuilder( 256 );

        if ( !isBlank( multi ) )
        {
            buffer.append( multi );
        }

        // With both filters the two are joined by OR inside one AND group: "   AND ( <box clause>
        // OR BEAN.checkNo BETWEEN ? and ?)", so a payment matching either is returned.
        if ( types != null && buffer.length() > 1 )
        {
            buffer.insert( 0, "   AND (" );
            buffer.append( " OR BEAN.checkNo BETWEEN ? and ?)" );
        }
        else if ( buffer.length() > 1 )
        {
            // Only the box clause is present, so it is prefixed with AND and no parameters are
            // returned.
            buffer.insert( 0, "   AND " );
        }
        else if ( types != null )
        {
            // Only the range is present, giving a plain BETWEEN with the two long parameters in
            // from, to order.
            buffer.append( "   AND BEAN.checkNo BETWEEN ? and ?" );
        }

        // The three slots match the method's contract; with no filters it is an empty string and
        // two nulls.
        return new Object[] { buffer.toString(), params, types };
    }

    /**
     * Extracts the value from the Extra Where Condition field, i.e. the text
     * after the first <code>:</code> (the whole text if there is none),
     * stripped of blanks.
     * 
     * @return
     *         Extracted value without its prefix.
     * 
     * @see #parseFilters
     */
    protected String extractExtraCondition ()
    {
        // Returned as an empty string when the box is blank.
        String condition = "";

        if ( !isBlank( this.extraWhereCondition ) )
        {
            // indexOf returns -1 when there is no colon, so substring starts at 0 and the whole
            // text is kept; "tip:Vendor" gives "Vendor" and "Dupont" gives "Dupont". Only the
            // first colon counts, so "Jean: x" yields "x".
            condition =
                    ConvertUtils.stripBlanks( this.extraWhereCondition.substring(
                                                                                  this.extraWhereCondition
                                                                                                          .indexOf( ':' ) + 1 ) );
        }

        return condition;
    }

    /**
     * Loads the <strong>Payments</strong> with the primary keys provided in
     * the parameter list.
     */
    protected static Collection<Payment> loadPayments (
                                                        List<Long> checkNums,
                                                        DAOProxy proxy,
                                                        Collection<Payment> payments,
                                                        ActionMessages messages )
    {
        // A null or empty list skips loading, and the passed-in collection is returned unchanged.
        if ( checkNums != null && !checkNums.isEmpty() )
        {
            // The proxy is switched to Payment when set to another class and is left that way
            // after the call.
            if ( !proxy.getJbClass().equals( Payment.class ) )
            {
                proxy.setJbClass( Payment.class );
            }

            // The list is copied into an array because proxy.load takes an array of primary keys.
            Long[] primaryIds =
                new Long[checkNums.size()];

            // convert List<Long> to an array of primary keys
            int index = 0;
            for ( Long no : checkNums )
            {
                primaryIds[index++] = no;
            }

            // The loaded result replaces the passed-in collection in what is returned.
            payments = proxy.load( primaryIds );

            // A DAO error is reported as a form-level message under "formError", and the loaded
            // result is still returned.
            if ( proxy.getErrorKey() != null )
            {
                messages.add( "formError",
                              new ActionMessage( proxy.getErrorKey() ) );
            }
        }

        return payments;
    }

    static
    {
        // Keys are either action names or the toString of a payment type, and each value is a
        // resource key naming the role; getAccessiblePaymentTypes looks types up by that same
        // toString.
        SECURITY_ROLES = new HashMap<String, String>();

        // These generic actions cover the basic lifecycle, printing, delivery, approval and
        // reconciliation of a payment.
        SECURITY_ROLES.put( "create",
                            "security.payment.create" );
        SECURITY_ROLES.put( "read",
                            "security.payment.read" );
        SECURITY_ROLES.put( "update",
                            "security.payment.update" );
        SECURITY_ROLES.put( "delete",
                            "security.payment.delete" );
        SECURITY_ROLES.put( "incinerate",
                            "security.payment.incinerate" );

        SECURITY_ROLES.put( "void",
                            "security.payment.void" );
        SECURITY_ROLES.put( "print",
                            "security.payment.print" );
        SECURITY_ROLES.put( "reprint",
                            "security.payment.reprint" );
        SECURITY_ROLES.put( "reprint.finalized",
                            "security.payment.reprint.finalized" );
        SECURITY_ROLES.put( "verify",
                            "security.payment.verify" );
        SECURITY_ROLES.put( "deliveryReceipt",
                            "security.payment.deliveryReceipt" );

        SECURITY_ROLES.put( "approval",
                            "security.payment.approval" );
        SECURITY_ROLES.put( "reconciliation",
                            "security.payment.reconciliation" );

        // Entry actions to "replace/cancel" a payment
        SECURITY_ROLES.put( "replace",
                            "security.payment.replace" );
        SECURITY_ROLES.put( "abandon",
                            "security.payment.abandoned" );

        // Entry action for tracking *BONUS* payment trx
        SECURITY_ROLES.put( "claim.bonus",
                            "security.payment.claim.bonus" );

        // Entry actions for payment trx sealing
        SECURITY_ROLES.put( "seal",
                            "security.payment.seal" );
        SECURITY_ROLES.put( "unseal",
                            "security.payment.unseal" );

        // Now the more unique ones implied by the payment type...
        SECURITY_ROLES.put( PaymentInfo.Type.PayrollConsultant.toString(),
                            "security.payment.type.payrollConsultant" );
        SECURITY_ROLES.put( PaymentInfo.Type.PayrollConsultantBonus.toString(),
                            "security.payment.type.payrollBonus.consultants" );

        SECURITY_ROLES.put( PaymentInfo.Type.PayrollContract.toString(),
                            "security.payment.type.payrollContract" );
        SECURITY_ROLES.put( PaymentInfo.Type.PayrollTemporary.toString(),
                            "security.payment.type.payrollTemp" );

        SECURITY_ROLES.put( PaymentInfo.Type.PayrollIntern.toString(),
                            "security.payment.type.payrollIntern" );
        SECURITY_ROLES.put( PaymentInfo.Type.PayrollFulltime.toString(),
                            "security.payment.type.payrollFulltime" );
        SECURITY_ROLES.put( PaymentInfo.Type.PayrollBonus.toString(),
                            "security.payment.type.payrollBonus" );

        SECURITY_ROLES.put( PaymentInfo.Type.PayrollOvertime.toString(),
                            "security.payment.type.overtime" );
        // Allowances and other allowances share the allowances role prefix, with "other" added for
        // the second.
        SECURITY_ROLES.put( PaymentInfo.Type.PayrollAllowances.toString(),
                            "security.payment.type.allowances" );
        SECURITY_ROLES.put( PaymentInfo.Type.PayrollPrize.toString(),
                            "security.payment.type.payrollPrize" );
        SECURITY_ROLES.put( PaymentInfo.Type.Withholding.toString(),
                            "security.payment.type.withholding" );
        SECURITY_ROLES.put( PaymentInfo.Type.CashAdvance.toString(),
                            "security.payment.type.cashAdvance" );
        SECURITY_ROLES.put( PaymentInfo.Type.PayrollOtherAllowances.toString(),
                            "security.payment.type.allowances.other" );
        SECURITY_ROLES.put( PaymentInfo.Type.Termination.toString(),
                            "security.payment.type.employmentTermination" );
        SECURITY_ROLES.put( PaymentInfo.Type.Vacation.toString(),
                            "security.payment.type.vacation" );

        SECURITY_ROLES.put( PaymentInfo.Type.Vendor.toString(),
                            "security.payment.type.vendors" );
        SECURITY_ROLES.put( PaymentInfo.Type.Other.toString(),
                            "security.payment.type.other" );

    }
}
