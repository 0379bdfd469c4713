/*
 * Computes a Payroll's per-payee payments and their summed net total, choosing the calculation
 * path from the payroll type. getPaymentTotal is the entry point: it keeps the DAOProxy it is
 * given, loads the payroll adjustments and the deduction labels, then, depending on the type,
 * fills the leave, absence, advance and loan collections held in instance fields before building
 * one Payment per payee or per timesheet. For salaried types a Payment is assembled in this order:
 * gross, unpaid-day reductions, the payroll deduction's replica, tax calculation through the
 * shared TAX_CALC, then advance, loan, adjustment and sanction deductions and a net recalculation.
 * sumOf then writes display values onto each payee bean and adds the net amounts. The public
 * static methods take their collections and DAOProxy as arguments, so they also run without a
 * helper instance.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.Payment;
import biz.raldanix.account.PaymentInfo;
import biz.raldanix.account.TimePeriod;
import biz.raldanix.account.Wage;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Employee;
import biz.raldanix.base.Payee;
import biz.raldanix.base.PreferenceSet;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.hr.Absence;
import biz.raldanix.hr.UnpaidLeave;
import biz.raldanix.payroll.AdvanceOnSalary;
import biz.raldanix.payroll.ExternalLoan;
import biz.raldanix.payroll.Payroll;
import biz.raldanix.payroll.PayrollAdjustment;
import biz.raldanix.payroll.TimeSheet;
import biz.raldanix.payroll.YearToDateSummary;
import biz.raldanix.taxes.CalculatorUtils;
import biz.raldanix.taxes.Deduction;
import biz.raldanix.taxes.DeductionCalculator;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;
import biz.raldanix.util.NumberToWordFrench;
import biz.raldanix.util.Utils;
import biz.raldanix.web.App;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * A utility class for payroll calculations.
 *
 */
public class PayrollHelper {
    protected static final Log logger = LogFactory.getLog(PayrollHelper.class);
    /**
     * Shared calculator, built once in the static block from the class name that
     * ViewUtils.getStaticValue("taxesCalculator") returns. If that reflection fails, the exception
     * is only logged and the field stays null. Every net calculation in this class passes
     * TAX_CALC.replica() rather than the shared object itself.
     */
    public static DeductionCalculator TAX_CALC = null;
    /**
     * Maps a payroll type to the resource key whose value names the company preference that holds
     * that type's deduction codes. getDeductionObligations throws
     * error.deduction.employeeType.needed for any type that has no entry here.
     */
    private static final Map<PaymentInfo.Type, String> dedObligationPrefKeys =
        new EnumMap<PaymentInfo.Type, String> (PaymentInfo.Type.class);
    /**
     * Maps each deduction code, exactly as it is written in a company preference, to one or more
     * deduction labels. One code can yield two labels ("ona"), and two codes can share a label
     * ("assurance" and "assmed"), so the resulting label list may hold duplicates.
     */
    private static final Map<String, String[]> deductionTypes;
    /**
     * Source of the type, time period, payees, timesheets, gross amount and deduction template for
     * every calculation. It must be set, through the constructor or setPayroll, before
     * getPaymentTotal runs.
     */
    private Payroll payroll;
    /**
     * Assigned only by getPaymentTotal. While it is null, the load methods log an error and fall
     * back to empty collections, and the estimate methods throw when they need to query.
     */
    private DAOProxy dao;
    /**
     * May be null, for example after the no-argument constructor. The unpaid-leave and
     * unpaid-absence methods check for null before they add a status message.
     */
    private ActionMessages messages;
    /**
     * Deduction labels for the current payroll type. A new list is built on each getPaymentTotal
     * call, so removing "Subvention" from it affects only that call. It is null when the
     * preference is blank, "-" or "null".
     */
    private List<String> deductionObligations;
    //loaded once for all payees
    private Collection<AdvanceOnSalary> activeCashAdvances;
    /**
     * Not-reimbursed loans of the payroll's payees. estimateExternalLoan filters this list by
     * payee key instead of querying once per payment.
     */
    private Collection<ExternalLoan>  activeExternalLoans;
    /**
     * Stamped, not-cashed-out adjustments of the payroll's type. It is loaded before the switch in
     * getPaymentTotal, so every payment type reads it.
     */
    private Collection<PayrollAdjustment> activePayrollAdjustments;
    /**
     * Concluded or scheduled-to-conclude unpaid leaves that touch the payroll period. Only the
     * allowance and salaried paths load it; otherwise it keeps its previous value, or null.
     */
    private Collection<UnpaidLeave> activeUnpaidLeaves;
    /**
     * Approved unpaid-type absences that overlap the payroll period. It is loaded together with
     * activeUnpaidLeaves on the same paths.
     */
    private Collection<Absence> absences;

    static {
        // match the keys in the ApplicationResources
        dedObligationPrefKeys.put(PaymentInfo.Type.PayrollFulltime,
                                  "preference.key.payroll.fulltimeEmployee.deductionTypes");
        dedObligationPrefKeys.put(PaymentInfo.Type.PayrollIntern,
                                  "preference.key.payroll.internEmployee.deductionTypes");
        dedObligationPrefKeys.put(PaymentInfo.Type.PayrollConsultant,
                                  "preference.key.payroll.consultantEmployee.deductionTypes");
        dedObligationPrefKeys.put(PaymentInfo.Type.PayrollTemporary,
                                  "preference.key.payroll.temporaryEmployee.deductionTypes");
        dedObligationPrefKeys.put(PaymentInfo.Type.PayrollContract,
                                  "preference.key.payroll.contractEmployee.deductionTypes");
        dedObligationPrefKeys.put(PaymentInfo.Type.PayrollOvertime,
                                  "preference.key.payroll.overtime.deductionTypes");
        dedObligationPrefKeys.put(PaymentInfo.Type.PayrollAllowances,
                                  "preference.key.payroll.allowances.deductionTypes");
        dedObligationPrefKeys.put(PaymentInfo.Type.PayrollOtherAllowances,
                                  "preference.key.payroll.allowances.other.deductionTypes");
        dedObligationPrefKeys.put(PaymentInfo.Type.PayrollBonus,
                                  "preference.key.payroll.bonus.deductionTypes");
        dedObligationPrefKeys.put(PaymentInfo.Type.PayrollConsultantBonus,
                                  "preference.key.payroll.bonus.consultants.deductionTypes");
        dedObligationPrefKeys.put(PaymentInfo.Type.PayrollPrize,
                                  "preference.key.payroll.prizes.deductionTypes");

        // The keys are the codes as they appear after stripBlanks in a preference value. The
        // labels are what ends up in deductionObligations and, from there, in the tax calculation.
        deductionTypes = new HashMap<String, String []> ();
        deductionTypes.put("ona", new String[]{"ONA", "ONA Employeur"} );
        deductionTypes.put("cfgdct", new String[]{"CFGDCT"} );
        deductionTypes.put("iriconsultant", new String[]{"IRI Consultant"} );
        deductionTypes.put("iri", new String[]{"IRI"} );
        deductionTypes.put("tms", new String[]{"TMS Employeur"} );
        deductionTypes.put("cas", new String[]{"CAS"} );
        deductionTypes.put("pension", new String[]{"Pension"} );
        deductionTypes.put("assurance", new String[]{"Assurance"} );
        deductionTypes.put("assmed", new String[]{"Assurance"} );
        deductionTypes.put("ofatma", new String[]{"OFATMA"} );
        deductionTypes.put("bonus", new String[]{"Bonus"} );
        deductionTypes.put("boni", new String[]{"Bonus"} );
        deductionTypes.put("iri-bonus", new String[]{"Taxe Apprentissage"} );
        deductionTypes.put("iri-boni", new String[]{"Taxe Apprentissage"} );
        deductionTypes.put("subvention", new String[]{"Subvention"} );

        // Builds the calculator through its no-argument constructor. Each of the three reflection
        // failures is logged with a different trailing number, so the log shows which one
        // happened.
        try {
            TAX_CALC = (DeductionCalculator)
                Class.forName(ViewUtils.getStaticValue("taxesCalculator")).newInstance();
        } catch (ClassNotFoundException e) {
            logger.error("Errors found while instanciationg the tax calculator: 1", e);
        } catch (InstantiationException e) {
            logger.error("Errors found while instanciationg the tax calculator: 2", e);
        } catch (IllegalAccessException e) {
            logger.error("Errors found while instanciationg the tax calculator: 3", e);
        }
    }

    /**
     * Leaves payroll and messages null. setPayroll must be called before getPaymentTotal, and the
     * unpaid-day messages are then skipped.
     */
    public PayrollHelper() {
        super();
    }

    /**
     * Initializes this helper object.
     * @param p
     * @param msgs
     */
    public PayrollHelper(Payroll p, ActionMessages msgs) {
        // Stores the references as given. dao is still null at this point and is only set when
        // getPaymentTotal is called.
        this.payroll = p;
        this.messages = msgs;
    }
    /** @param payroll The payroll to set. */
    public void setPayroll(Payroll payroll) {
        this.payroll = payroll;
    }
    /**
     * @return Returns the payroll.
     */
    public Payroll getPayroll(){
        return this.payroll;
    }

    /**
     * Will calculate all the payment total and mofy some fields (like grossamount)
     * for the payroll payees TRANSIENT data bean. Will NOT save anything to the
     * database.
     * <p>
     * May return a zero total if the payroll was not and yet cannot be
     * closed (if it has an empty set of payments for example).
     * <p>
     * NOTE:
     * -----
     * The payroll must be closed BEFORE calling this method!
     *
     * @param company The preference set to use.
     * @param dao
     * @return Money
     * @throws IsManException
     */
    public Money getPaymentTotal(PreferenceSet company, DAOProxy dao) throws IsManException {
        logger.debug(">getPaymentTotal(): start...");
        // Collects the payments to be summed. If neither closed-payroll branch runs (the payroll
        // is open, or closed without a payment creation date but empty), the list stays empty and
        // sumOf returns a zero total.
        Collection<Payment> payments = new ArrayList<Payment>();
        this.dao = dao;
        /* NOTE:
        If the payroll has been closed and the payments created, just use the
         available payments to generate the amounts (do not try to calculate
        again as it might result to duplicates or errors). */
        if (payroll.isClosed() && payroll.getPaymentCreationDate() != null) {
            logger.debug(">getPaymentTotal(): payroll is closed and all payments have been generated");
            // Payments that were already created are summed exactly as stored, and none of the
            // caches are loaded. A null or empty stored collection gives a zero total.
            Collection<Payment> pays = payroll.getPayments();
            if (pays != null && !pays.isEmpty()) {
                payments.addAll(pays);
            }
        } else if (payroll.isClosed() && payroll.getPaymentCreationDate() == null &&
        		   !payroll.isEmpty()) {
            logger.debug(">getPaymentTotal(): payroll is closed and payments are not created yet");
            //load the active payroll adjustments
            loadActivePayrollAdjustments();
            // The lookup throws when the type has no preference key or the resource key resolves
            // to a blank value. The exception is logged and rethrown unchanged, so no payment is
            // calculated.
            try {
                this.deductionObligations =
                    getDeductionObligations(payroll.getType(), company);
            } catch (IsManException e) {
                logger.error(">getPaymentTotal(): ", e);
                throw e;
            }
            // Subsidy applies only in the period that ends the month. For example, the labels
            // ["IRI", "Subvention"] become ["IRI"] in a mid-month period. List.remove(Object)
            // drops only the first "Subvention".
            if (this.deductionObligations != null &&
            		!payroll.getTimePeriod().isEndOfMonth()) {
            	logger.debug("--- This period is not the last period of the month");
            	this.deductionObligations.remove("Subvention");
            }
            // Payroll types with no case here add nothing, and the total stays zero. Each payee
            // loop rethrows IsManException as it is and wraps any other exception in an
            // IsManException as "message -->payee name".
            switch (payroll.getType()) {
                case PayrollOvertime:
                    // Overtime payments come from the payroll's timesheets, not from its payees,
                    // and the caches for leaves, absences, advances and loans are not loaded.
                    logger.debug(">getPaymentTotal(): calculating Timesheet payments");
                    try {
                        Collection<Payment> pays = calculateTimeSheetPayments();
                        if (pays!=null && !pays.isEmpty()) {
                            payments.addAll(pays);
                        }
                    } catch (IsManException e) {
                        throw e;
                    } catch (Exception e) {
                        logger.debug("Error calculating timesheet total",e);
                        throw new IsManException(e.getMessage());
                    }
                    break;
                case PayrollAllowances:
                    // Allowance payments are reduced for unpaid leave and absence, but they never
                    // carry advance or loan deductions, because those caches are not loaded on
                    // this path.
                    loadAffectedUnpaidLeaves();
                    loadAffectedUnpaidAbsences();
                    logger.debug(">getPaymentTotal(): calculating allowances");
                    Payment pay;
                    for (Payee payee : payroll.getPayees()) {
                        try {
                            pay = calculateAllowances(payee);
                            if (pay != null) {
                                payments.add(pay);
                            }
                        } catch (IsManException e) {
                            throw e;
                        }
                        catch (Exception e) {
                            logger.debug("Error calculating allowances", e);
                            throw  new IsManException(MessageFormat.format("{0} -->{1}",
                                    e.getMessage(), payee.getName()));
                        }
                    }
                    break;
                case PayrollOtherAllowances:
                    // Same preparation as the allowance case. The per-payee loop and its error
                    // wrapping live in calculateOtherAllowances(Collection).
                    loadAffectedUnpaidLeaves();
                loadAffectedUnpaidAbsences();
                calculateOtherAllowances(payments);
                    break;
                case PayrollTemporary:
                case PayrollIntern:
                case PayrollConsultant:
                case PayrollContract:
                case PayrollFulltime:
                    // load the active advances, loans, leaves and absences
                    logger.debug(">getPaymentTotal(): calculating temporary, intern, consultant, contract");
                    // All four caches must be loaded before the loop, because
                    // calculatePayrollPayment passes them on to the estimate methods. A null cache
                    // would make each estimate query the database once per payment instead.
                    loadActiveCashAdvances();
                    loadActiveExternalLoans();
                    loadAffectedUnpaidLeaves();
                    loadAffectedUnpaidAbsences();
                    Payment pay2;
                    for (Payee payee : payroll.getPayees()) {
                        try {
                            pay2 = calculatePayrollPayment(payee);
                            // Voided or deleted payments are left out here, and sumOf skips them
                            // again when it totals.
                            if (pay2 != null && !pay2.isVoided() && !pay2.isDeleted()) {
                                payments.add(pay2);
                            }
                        } catch (IsManException e) {
                            throw e;
                        }
                        catch (Exception e) {
                            logger.debug("Error calculating payment", e);
                            throw  new IsManException(MessageFormat.format("{0} -->{1}",
                                    e.getMessage(), payee.getName()));
                        }
                    }
                    break;
                // Prize payments skip unpaid-day proration and advance or loan deductions. They
                // use only the payroll adjustments loaded above.
                case PayrollPrize:
                    logger.debug(">getPaymentTotal(): calculating prize payments");
                    Payment pay3;
                    for (Payee payee : payroll.getPayees()) {
                        try {
                            pay3 = calculatePrizePayment(payee);
                            if (pay3 != null && !pay3.isVoided() && !pay3.isDeleted()) {
                                payments.add(pay3);
                            }
                        } catch (IsManException e) {
                            throw e;
                        }
                        catch (Exception e) {
                            logger.debug("Error calculating prize payment", e);
                            throw  new IsManException(MessageFormat.format("{0} -->{1}",
                                    e.getMessage(), payee.getName()));
                        }
                    }
                    break;
                case PayrollBonus:
                case PayrollConsultantBonus:
                    // The payees are reloaded through dao.load as Employee objects, because
                    // calculateBonusPayment reads their year-to-date summaries.
                    Collection<Employee> coll = (Collection<Employee>) dao.load(payroll.getPayees(), Employee.class);
                    Payment bonus;
                    for (Payee pobj : coll) {
                        try {
                            bonus = calculateBonusPayment(pobj);
                            if (bonus != null) {
                                payments.add(bonus);
                            }
                        } catch (IsManException e) {
                            throw e;
                        }
                        catch (Exception e) {
                            logger.debug("Error calculating bonus", e);
                            throw  new IsManException(MessageFormat.format("{0} -->{1}",
                                    e.getMessage(), pobj.getName()));
                        }
                    }
                    break;
            }
        }
        logger.debug(">getPaymentTotal(): end");
        // Also writes the display values onto the payee beans, so it must run after every payment
        // has been completed.
        return sumOf(payments);
    }

    @SuppressWarnings("unchecked")
    private Money sumOf(Collection<Payment> payments) throws IsManException{
        Money payrollTotal = Money.getInstance();
        if (!payments.isEmpty()) {
            // update the Payee table and calculate the total
            Object[] cargo;
            StringBuilder sb;
            Databean bean;
            for (Payment payment : payments) {
                // The text starts with the unpaid-leave and unpaid-absence summaries that
                // processUnpaidLeave and processUnpaidAbsence placed in the payment's transient
                // map under these same keys.
                sb = new StringBuilder(512);
                sb.append("");
	            if (payment.getTransientCompartment() != null) {
	                Map<String, Object> details = (Map<String, Object>) payment.getTransientCompartment();
	                if (details != null && details.containsKey("Mise en disponibilité")) {
	                	sb.append(details.get("Mise en disponibilité"));
	                }
	                if (details != null && details.containsKey("Absence sans-solde")) {
	                	// The separator goes in only when some text is already present. The length
	                	// check against 3 keeps the first entry from being prefixed.
	                	if (sb.length() > 3) {
	                		sb.append(" ¤ ");
	                	}
	                	sb.append(details.get("Absence sans-solde"));
	                }
	            }
                cargo = new Object[10];
                // Overtime payrolls get no cargo at all. Their payee beans keep whatever transient
                // compartment they already had, and only the total is computed.
                if (!payroll.getType().isOvertime()) {
                    if (payment.getDeduction() != null) {
                        cargo[1] = new Money(payment.getDeduction().getTotalDeduction());
                        cargo[4] = new Money(payment.getGrossAmount());
                        cargo[5] = NumberToWordFrench.spellout(payment.getNetAmount().getAmount(),payment.getNetAmount().getCurrencyCode());
                        if (payment.getDeduction().getOther() != null) {
                            cargo[6] = new Money(payment.getDeduction().getOther());
                        }
                        // amounts and labels are parallel arrays: the label at index i names the
                        // amount at index i, so both must change together. Null and zero amounts
                        // are left out of the text.
                        Money amounts[] = new Money[] {
                                payment.getDeduction().getCashAdvance(),
                                payment.getDeduction().getLoanExternal(),
                                payment.getDeduction().getOther(),
                                payment.getDeduction().getSubsidy(),
                                payment.getDeduction().getSanction()
                                                         };
                        String[] labels = new String[] {"Avance", "Prêt", "Ajustement", "Subvention", "Sanction"};
                        for (int i = 0; i < amounts.length; i++) {
                            if (amounts[i] != null && !amounts[i].isZero()) {
                                if (sb.length() > 3) {
                                    sb.append(" ¤ ");
                                }
                                sb.append(labels[i]);
                                sb.append(": ");
                                sb.append(amounts[i].getAmountAsString());
                            }
                        }
                    }
                    // The bean is looked up among the payroll's payees by the payment's payee key.
                    // The display array goes onto that bean, not onto the payment.
                    bean = Utils.retrieveDatabean(payroll.getPayees(), payment.getPayee().getKey());
                    cargo[0] = sb.toString().trim();
                    cargo[2] = new Money(payment.getNetAmount());
                    cargo[3] = payment.getStatus().toString();
                    bean.setTransientCompartment(cargo);
                }
                // A conversion failure while adding the net amount, such as a mismatched amount,
                // is rethrown as a NullPointerException that carries the payee name and the net
                // amount. Callers that catch only IsManException do not catch it.
                if (!payment.isVoided() && !payment.isDeleted()) {
                    try {
                        payrollTotal.add(payment.getNetAmount());
                    } catch (IsManTypeConversionException e) {
                        logger.debug("Error adding the netamount", e);
                        throw new NullPointerException(MessageFormat.format(
                                "{0} [inSys]{1}, {2}",e.getMessage(),
                                payment.getPayeeName(),payment.getNetAmount()
                                ));
                    }
                }
            }
        }
        return payrollTotal;
    }

    /**
     * Returns null when the gross is zero or negative, and getPaymentTotal skips a null result.
     * The gross is the payroll's fixed gross when it is set, otherwise the employee's allowance
     * value.
     */
    private Payment calculateAllowances(Object obj) throws IsManException {
        Employee employee = (Employee) obj;
        Money gross = new Money();
        if (payroll.getGrossAmount() != null) {
            gross.add(payroll.getGrossAmount());
        } else {
            gross.add(employee.getAllowances().getValue());
        }
        Payment payment = null;
        if (gross.isPositiveNonZero()) {
            payment = new Payment();
            payment.setPayee(employee);
            payment.setPayeeName(employee.getName());
            payment.setPayroll(true);
            payment.setTimePeriod(payroll.getTimePeriod());
            payment.setType(payroll.getType());
            payment.setBatchKey(payroll.getKey());
            payment.setDepartment(employee.getDepartment());
            // The payment receives gross.replica(), while gross itself is passed to both
            // unpaid-day methods as their proration basis. Those methods subtract their reductions
            // from the payment's gross.
            payment.setGrossAmount(gross.replica());
            //cargo 01
            if (payroll.getDeduction() != null && !payroll.getDeduction().isEmpty()) {
                payment.setDeduction(payroll.getDeduction().replica());
            }
            //cargo 02
            Float unpaidDays = new Float(0.0f);
            // Leave days and absence days are added together. The total then drives normalizeTaxes
            // after calculateNet; for example, 3 leave days and 1.5 absence days give 4.5.
            unpaidDays += processUnpaidLeave(gross, payment, activeUnpaidLeaves, messages);
            unpaidDays += processUnpaidAbsence(gross, payment, absences, messages);
            //cargo 03 net amount
            payment.calculateNet(employee.getAllowances(), 1, TAX_CALC.replica(), deductionObligations,
            						payroll.getTimePeriod().getFrequency());
            //cargo 04; normalize after calculateNet
            normalizeTaxes(payment, unpaidDays);
            //cargo 05 adjustments
            estimateAdjustment(payment, activePayrollAdjustments, dao, false);
            //cargo 06
            payment.recalculateNet();
            //cargo 07
            processAdjustments(payroll, payment);
        }
        return payment;
    }

    /**
     * Builds an other-allowance payment for each payroll payee and appends the non-null ones to
     * the caller's list. IsManException passes through unchanged, and any other exception is
     * wrapped with the payee name appended after "-->".
     */
    private void calculateOtherAllowances(Collection<Payment> payments) throws IsManException {
        logger.debug(">getPaymentTotal(): calculating other allowances");
        Payment pay;
        for (Payee payee : payroll.getPayees()) {
            try {
                pay = calculateOtherAllowances(payee);
                if (pay != null) {
                    payments.add(pay);
                }
            } catch (IsManException e) {
                throw e;
            }
            catch (Exception e) {
                logger.debug("Error calculating other allowances", e);
                throw  new IsManException(MessageFormat.format("{0} -->{1}",
                        e.getMessage(), payee.getName()));
            }
        }
    }

    /**
     * Same steps as calculateAllowances, except that when the payroll has no fixed gross, both the
     * gross and the wage handed to calculateNet come from the employee's other allowances.
     */
    private Payment calculateOtherAllowances(Object obj) throws IsManException {
        Employee employee = (Employee) obj;
        Money gross = new Money();
        if (payroll.getGrossAmount() != null) {
            gross.add(payroll.getGrossAmount());
        } else {
            gross.add(employee.getOtherAllowances().getValue());
        }
        Payment payment = null;
        if (gross.isPositiveNonZero()) {
            payment = new Payment();
            payment.setPayee(employee);
            payment.setPayeeName(employee.getName());
            payment.setPayroll(true);
            payment.setTimePeriod(payroll.getTimePeriod());
            payment.setType(payroll.getType());
            payment.setBatchKey(payroll.getKey());
            payment.setDepartment(employee.getDepartment());
            payment.setGrossAmount(gross.replica());
            //cargo 01
            if (payroll.getDeduction() != null && !payroll.getDeduction().isEmpty()) {
                payment.setDeduction(payroll.getDeduction().replica());
            }
            //cargo 02
            Float unpaidDays = new Float(0.0f);
            unpaidDays += processUnpaidLeave(gross, payment, activeUnpaidLeaves, messages);
            unpaidDays += processUnpaidAbsence(gross, payment, absences, messages);
            //cargo 03 net amount
            payment.calculateNet(employee.getOtherAllowances(), 1, TAX_CALC.replica(), deductionObligations,
            		             payroll.getTimePeriod().getFrequency());
            //cargo 04; normalize after calculateNet
            normalizeTaxes(payment, unpaidDays);
            //cargo 05
            estimateAdjustment(payment, activePayrollAdjustments, dao, false);
            //cargo 06
            payment.recalculateNet();
            //cargo 07
            processAdjustments(payroll, payment);
        }
        return payment;
    }

    @SuppressWarnings("unchecked")
    private Payment calculateBonusPayment(Object obj) throws IsManException {
        Employee emp = (Employee) obj;
        Money gross = Money.getInstance(0D, payroll.getCurrency());
        Money previousYearBonus = Money.getInstance(0D, payroll.getCurrency());
        // Stays 0 when a fixed gross is used. previousYearBonus then stays zero, so no prior-year
        // detail is inserted.
        int year = 0;
        if (payroll.getGrossAmount() != null) {
            gross = new Money(payroll.getGrossAmount());
        } else {
            Calendar c = Calendar.getInstance();
            c.setTime(payroll.getTimePeriod().getBeginDate());
            year = c.get(Calendar.YEAR);
            YearToDateSummary yr = emp.retrieveYtdSummary(year);
            if (yr == null || yr.getDetails() == null || yr.getDetails().isEmpty()) {
                logger.error(">>> createBonusPayment(): Year to date totals were not found for an employee : "
                        + emp.getName());
                throw new IsManException(
                        "error.payroll.bonus.ytdsNotFound", new String[]{emp.getName()}, true);
            }
            //get payroll bonus
            Money pb = yr.getDetails().get("Bonus");
            //get other payroll bonus
            String otherBns = "Bonus["+gross.getCurrencyCode()+']';
            // The per-currency key is built from the payroll currency code, for example "Bonus[C]"
            // for code C. Amounts found under either key in a different currency are ignored
            // rather than converted.
            Money opb = yr.getDetails().get(otherBns);
            if (pb != null && gross.getCurrencyCode().equals(pb.getCurrencyCode())) {
                gross.add(pb);
            }
            if (opb != null && gross.getCurrencyCode().equals(opb.getCurrencyCode())) {
                gross.add(opb);
            }
            if (gross.isZero()) {
                logger.error(">>> createBonusPayment(): An employee was found with no bonus payment : "
                        + emp.getName());
                throw  new IsManException(
                        "error.payroll.bonus.nonefound", new String[]{emp.getName()}, true);
            }
            // consider the year before
            YearToDateSummary previous = emp.retrieveYtdSummary(year - 1);
            if (previous != null && previous.getDetails() != null &&
            	!previous.getDetails().isEmpty()) {
                pb = previous.getDetails().get("Bonus");
                opb = previous.getDetails().get(otherBns);
                if (pb != null && previousYearBonus.getCurrencyCode().equals(pb.getCurrencyCode())) {
                    previousYearBonus.add(pb);
                }
                if (opb != null && previousYearBonus.getCurrencyCode().equals(opb.getCurrencyCode())) {
                    previousYearBonus.add(opb);
                }
                if (!previousYearBonus.isZero()) {
                    gross.add(previousYearBonus);
                }
            }
        }
        Payment payment = null;
        if (gross.isPositiveNonZero()) {
            // The payment is started from payroll.replica(new Payment()) instead of a bare
            // Payment. The payee, type, period and gross fields are then set explicitly.
            payment = (Payment) payroll.replica(new Payment());
            payment.setPayee(emp);
            payment.setPayeeName(emp.getName());
            payment.setPayroll(true);
            payment.setTimePeriod(payroll.getTimePeriod());
            payment.setType(payroll.getType());
            payment.setBatchKey(payroll.getKey());
            payment.setDepartment(emp.getDepartment());
            payment.setGrossAmount(gross);
            if (!previousYearBonus.isZero()) {
                payment.insertDetail(String.valueOf(year - 1).concat(" bonus"),
                        previousYearBonus.getAmountAsString());
            }
            // The tax base is the bonus gross plus the taxable adjustments ready for cash-out. The
            // payment's own gross stays the bonus amount. Unlike salaried payments, no unpaid-day
            // proration or normalizeTaxes applies here.
            Wage wage = new Wage(gross.replica(), payroll.getTimePeriod().getFrequency());
            Money ta = taxableAdjustments(payment, activePayrollAdjustments, dao);
            wage.getValue().add(ta);
            //cargo 03: net amount
            payment.calculateNet(wage, 1, TAX_CALC.replica(), deductionObligations,
            		             payroll.getTimePeriod().getFrequency());
            //cargo 04: adjustments
            estimateAdjustment(payment, activePayrollAdjustments, dao, false);
            //cargo 06
            payment.recalculateNet();
            //cargo 07
            processAdjustments(payroll, payment);
        }
        return payment;
    }

    private Payment calculatePrizePayment(Object obj) throws IsManException {
        Employee employee = (Employee) obj;
        // The gross stays zero when the payroll has no fixed gross. A payment is still built, and
        // whether it is kept depends on calculateNet succeeding.
        Money gross = Money.getInstance(payroll.getCurrency());
        //cargo 01
        if (payroll.getGrossAmount() != null && !payroll.getGrossAmount().isZero()) {
            gross.add(payroll.getGrossAmount());
        }
        Payment payment = new Payment();
        payment.setPayee(employee);
        payment.setPayeeName(employee.getName());
        payment.setPayroll(true);
        payment.setTimePeriod(payroll.getTimePeriod());
        payment.setGrossAmount(gross.replica());
        //cargo 03
        payroll.applyAllAdjustments(payment);
        //cargo 04
        if (payroll.getDeduction() != null && !payroll.getDeduction().isEmpty()) {
            logger.debug("Calculating net based on deductions");
            payment.setDeduction(payroll.getDeduction().replica());
        }
        Wage wage = employee.getSalary();
        // When calculateNet returns false the payment becomes null and getPaymentTotal leaves it
        // out. The employee's salary wage is the tax reference.
        if (!payment.calculateNet(wage, 1, TAX_CALC.replica(), deductionObligations,
        						  payroll.getTimePeriod().getFrequency())) {
            logger.debug("A valid net payment amount could not be calculated for " + employee.getName());
            payment = null;
        } else {
            //cargo 05 adjustments
            estimateAdjustment(payment, activePayrollAdjustments, dao, false);
            //cargo 06
            payment.recalculateNet(wage, 1, TAX_CALC.replica(), deductionObligations,
            		               payroll.getTimePeriod().getFrequency(), 0, 0);
        }
        return payment;
    }

    /**
     * Returns null when the gross is missing or not positive, or when calculateNet fails. A
     * non-zero fixed payroll gross turns off the whole tax, advance, loan, adjustment and sanction
     * block, and the net is then the gross left after unpaid-day reductions.
     */
    private Payment calculatePayrollPayment(Object obj) throws IsManException {
        Employee employee = (Employee) obj;
        boolean calcNet = true;
        Money gross;
        if (payroll.getGrossAmount() != null && !payroll.getGrossAmount().isZero()) {
            /*
             * NOTE:
             * ----
             * calcNet = false means Net = Gross
             */
            gross = payroll.getGrossAmount().replica();
            calcNet = false;
        } else {
            // The employee's salary is converted to the payroll period's frequency through
            // CalculatorUtils.convert, so the gross is one period's pay.
            gross = CalculatorUtils.convert(employee.getSalary(), payroll.getTimePeriod().getFrequency());
        }
        Payment payment = null;
        if (gross != null && gross.getAmount() > 0) {
            payment = new Payment();
            payment.setPayee(employee);
            payment.setPayeeName(employee.getName());
            payment.setPayroll(true);
            payment.setTimePeriod(payroll.getTimePeriod());
            payment.setType(payroll.getType());
            payment.setGrossAmount(gross.replica());
            // Marks the payment with the "helper" stamp before any deductions are attached.
            payment.stampBean("helper");
            //cargo 02
            Float unpaidDays = new Float(0.0f);
            // Both unpaid-day methods prorate on gross, the full period pay before either
            // reduction. For example, with gross 30000 over a 30-day period, 3 leave days and 2
            // absence days take off 3000 and 2000, leaving a payment gross of 25000.
            unpaidDays += processUnpaidLeave(gross, payment, activeUnpaidLeaves, messages);
            unpaidDays += processUnpaidAbsence(gross, payment, absences, messages);
            //cargo 01
            if (payroll.getDeduction() != null && !payroll.getDeduction().isEmpty()) {
                payment.setDeduction(payroll.getDeduction().replica());
            }
            //cargo 03
            if (calcNet) {
                Wage wage = employee.getSalary();
                if (!payment.calculateNet(
                        wage,
                        1, TAX_CALC.replica(), deductionObligations,
                        payroll.getTimePeriod().getFrequency())) {
                    logger.debug("A valid net payment amount could not be calculated for " + employee.getName());
                    payment = null;
                } else {
                    //cargo 04; normalize after calculateNet
                    normalizeTaxes(payment, unpaidDays);
                    //cargo 05
                    estimateCashAdvance(payment, activeCashAdvances, dao, false);
                    //cargo 06
                    estimateExternalLoan(payment, activeExternalLoans, dao, false);
                    //cargo 07
                    estimateAdjustment(payment, activePayrollAdjustments, dao, false);
                    estimateSanction(payment);
                    //cargo 08
                    payment.recalculateNet(
                            wage, 1, TAX_CALC.replica(), deductionObligations,
                            payroll.getTimePeriod().getFrequency(),
                            payroll.getTimePeriod().getNumberOfDays(), unpaidDays);
                }
            } else {
                // With a fixed gross of 20000 over a 20-day period and 2 leave days, the gross has
                // already been reduced to 18000, so the net is also 18000.
                payment.setNetAmount(payment.getGrossAmount().replica());
            }
            //cargo 09
            processAdjustments(payroll, payment);
        }
        return payment;
    }

    /**
     * prorates the amounts of all the taxes and contributions to the number of employee days.
     * @param payment
     * @param unpaidDays
     */
    public static void normalizeTaxes(Payment payment, Float unpaidDays) {
        // Only payments with unpaid days and a non-empty deduction are prorated. Callers start
        // unpaidDays at 0.0f, so the unboxing in this test always has a value.
        if (unpaidDays > 0f && payment.getDeduction() != null &&
               !payment.getDeduction().isEmpty()) {
            payment.getDeduction().normalize(
                    payment.getTimePeriod().getNumberOfDays(), unpaidDays);
        }
    }

    /**
     * Builds one payment per timesheet, so an employee with two timesheets gets two payments. The
     * gross is the timesheet's overtime and bonus total, and the wage is built from the adjusted
     * gross at the timesheet's own frequency.
     */
    private Collection<Payment> calculateTimeSheetPayments() throws IsManException {
        Collection<Payment> payments = new ArrayList<Payment> ();
        if (payroll.getTimesheets() != null && !payroll.getTimesheets().isEmpty()) {
            Payment payment;
            Wage wage;
            for (TimeSheet ts : payroll.getTimesheets()) {
                payment = new Payment();
                payment.setPayee(ts.getEmployee());
                payment.setPayeeName(ts.getEmployee().getName());
                payment.setGrossAmount(ts.getOvertimeAndBonusTotal());
                //cargo 01
                if (payroll.getDeduction() != null && !payroll.getDeduction().isEmpty()) {
                    payment.setDeduction(payroll.getDeduction().replica());
                }
                //cargo 03
                wage = new Wage();
                wage.setValue(payment.getAdjustedGrossAmount());
                wage.setFrequency(ts.getTimePeriod().getFrequency());
                // A failed calculateNet is not dropped here, unlike the salaried path: the net is
                // simply set to the gross and no adjustment is estimated.
                if (!payment.calculateNet(wage, 1, TAX_CALC.replica(), deductionObligations,
                					 ts.getTimePeriod().getFrequency())) {
                    //Net = Gross
                    payment.setNetAmount(payment.getGrossAmount().replica());
                } else {
                    //cargo 04/05
                    estimateAdjustment(payment, activePayrollAdjustments, dao, false);
                    //cargo 06
                    payment.recalculateNet(wage, 1, TAX_CALC.replica(), deductionObligations,
                    		ts.getTimePeriod().getFrequency(), 0, 0);
                }
                //cargo 07
                payments.add(payment);
                // The payment is already in the list, and processAdjustments changes that same
                // object, so the adjusted net is what sumOf adds.
                processAdjustments(payroll, payment);
            }
        }
        logger.debug(">>> calculateTimeSheetPayments(): end");
        return payments;
    }

    /**
     * Aggregates all the payroll adjustments for the payment and applies them
     * to the payment deduction object's other deduction.
     * @param p   A payroll.
     * @param pay A payment.
     * @return the estimated adjustment for this pay.
     * @throws IsManException
     */
    public static Money processAdjustments(Payroll p, Payment pay) throws IsManException {
        // The payroll computes the combined adjustment for the payment. A null or zero result
        // leaves the payment untouched and is returned as it is.
        Money est = p.calculateAllAdjustments(pay);
        if (est!=null && !est.isZero()) {
            if (pay.getDeduction()==null) {
                pay.setDeduction(new Deduction());
            }
            // Other is set to the payroll-level total, and a Deduction is created first if the
            // payment has none. After recalculating the net, a deduction whose amounts are all
            // zero is removed, so sumOf shows no deduction columns for it.
            pay.getDeduction().setOther(est);
            pay.recalculateNet();
            if (pay.getDeduction().isAllZero()) {
                pay.setDeduction(null);
            }
        }
        return est;
    }

    /**
     * Gets the list of deduction obligations per employee type based on the
     * supplied company preferences.
     * @param set     The preference to use.
     * @param payType The employee type.
     * @return The list of deduction obligations.
     * @throws IsManException
     */
    public static List<String> getDeductionObligations(PaymentInfo.Type payType, PreferenceSet set)
    throws IsManException{
        List<String> ddo = null;
        String key = dedObligationPrefKeys.get(payType);
        if (key == null) {
            throw new IsManException("error.deduction.employeeType.needed", true);
        }
        // now get the value of the matching preference within the preference set obj
        String explodedKey = ViewUtils.staticRes.getString(key);
        if (ConvertUtils.isBlank(explodedKey)) {
            throw new IsManException("error.resources.key", new String[] {key}, true);
        }
        String preference = set.getValue(explodedKey);
        if (!ConvertUtils.isBlank(preference) &&
            !"-".equals(ConvertUtils.stripBlanks(preference)) &&
            !"null".equals(ConvertUtils.stripBlanks(preference))) {
            List<String> deds = Utils.parseCommaDelimitedString(preference);
            if (deds != null && !deds.isEmpty()) {
                String[] labels;
                ddo = new ArrayList<String> ();
                for (String s : deds) {
                    s = ConvertUtils.stripBlanks(s);
                    // "iri" is matched here regardless of case and redirected to a key with a
                    // suffix for consultant payrolls, or to the plain "iri" key for contract
                    // payrolls. Every other code must match a map key exactly.
                    if ("iri".equalsIgnoreCase(s) && payType == PaymentInfo.Type.PayrollConsultant) {
                        // On a consultant payroll the code becomes the key with "consultant"
                        // appended, which maps to the consultant income-tax label instead of the
                        // plain one.
                        labels = deductionTypes.get(s.concat("consultant"));
                    } else if ("iri".equalsIgnoreCase(s) && payType == PaymentInfo.Type.PayrollContract) {
                        labels = deductionTypes.get("iri");
                    } else {
                        labels = deductionTypes.get(s);
                    }
                    if (labels == null) {
                        throw new IsManException("error.deduction.type", new String[] {s}, true);
                    }
                    ddo.addAll(Arrays.asList(labels));
                }
            } else { //throw an error that no types are defined
                throw new IsManException(
                		"error.deduction.types.notDefined",
                		new String[] {payType.toString(), set.getTitle(),explodedKey},
                		true);
            }
        }
        return ddo;
    }

    /**
     * Estimates the amount to be taken out (AND INSERT) from the net salary of the
     * employee of this {@code payment} based on the active cash advances.
     *
     * @param pay The payment.
     * @param activeAdvances  The active advances table.
     * @param dao  A database connection.
     * @param cashOut true to load the advances from the database.
     * @throws IsManException
     */
    @SuppressWarnings("unchecked")
    public static void estimateCashAdvance(Payment pay, Collection<AdvanceOnSalary> activeAdvances,
                                            DAOProxy dao, boolean cashOut)
    throws IsManException {
        // Reads the advances from the database when cashOut is true or no cache is given.
        // Otherwise the cache is filtered by payee key, and with an empty cache the payment simply
        // gets no advance deduction.
        Collection<AdvanceOnSalary> advances; // a table of active advances
        if (cashOut || activeAdvances == null) {
            if (dao == null) {
                throw new IsManException("processCashAdvance(): dao is null");
            }
            // load the not reimbursed advances
            dao.setJbClass(AdvanceOnSalary.class);
            advances = dao.getObjects("running_advances_detached",
                    new Object[] {pay.getPayee().getKey()}, new String[] {"long"});
        } else {
            advances = getCashAdvancesFor(activeAdvances, pay.getPayee().getKey());
        }
        if (advances != null && !advances.isEmpty()) {
            // Accumulates a signed total. An advance still to be cashed out in the payroll adds
            // its amount, while a due payback subtracts its next installment. For example, a
            // cash-out of 5000 and a payback of 1000 give 4000. Only persistent, approved advances
            // count.
            Money amount = new Money(0D, pay.getGrossAmount().getCurrency());
            String culprit = null;
            for (AdvanceOnSalary advance : advances) {
            	if (advance.isPersistent() && advance.isApproved()) {
	                if (!advance.isCashedOut() && advance.isCashOutInPayroll()){
	                    amount.add(advance.cashOut(culprit, pay.getCheckNoPadded()));
	                    // The continue keeps an advance that is cashed out in this payment from
	                    // also being charged a payback installment in the same run.
	                    continue;
	                }
	                if (!advance.isReimbursed() && advance.isPaybackDue(pay.getTimePeriod())){
	                	amount.subtract(advance.nextDeduction(culprit, pay.getCheckNoPadded(),
	                								pay.getTimePeriod()));
	                }
            	}
            }
            if (!amount.isZero()) {
                if (pay.getDeduction() == null) {
                    pay.setDeduction(new Deduction());
                    pay.getDeduction().setCurrency(pay.getGrossAmount().getCurrency());
                }
                // Stored with its sign. sumOf shows the amount under the "Avance" label.
                pay.getDeduction().setCashAdvance(amount);
                pay.getDeduction().setDescriptionForAdvance("Avance");
            }
        }
    }

    /**
     * Adds the payroll adjustments ready for cash out to the other deduction of the payment.
     * @param p
     * @param activeAdjustments
     * @param dao
     * @param cashOut true to load the adjustments from the database.
     * @return true if an adjustment amount was applied.
     * @throws IsManException
     */
    @SuppressWarnings("unchecked")
    public boolean estimateAdjustment(Payment p,
                                       Collection<PayrollAdjustment> activeAdjustments,
                                       DAOProxy dao, boolean cashOut)
    throws IsManException {
        // Instance method that follows the same cache-or-query rule as estimateCashAdvance. The
        // query selects the payee's unpaid adjustments of the payment's type within the payment
        // period. Returns true only when a non-zero amount was added.
        Collection<PayrollAdjustment> adjustments; // tableau des ajustements
        if (cashOut || activeAdjustments == null) {
            if (dao == null) {
                throw new IsManException("estimateAdjustment(): dao is null");
            }
            // charger ajustements pour l'employé > actif > comptable > cashedOut = faux
            dao.setJbClass(PayrollAdjustment.class);
            adjustments = dao.getObjects("unpaid_adjustments_detached",
                    new Object[] {p.getPayee().getKey(), p.getType(), p.getTimePeriod().getBeginDate(),
            					  p.getTimePeriod().getEndDate()},
                    new String[] {"long", "string", "date", "date"});
        } else {
            adjustments = getPayrollAdjustmentsFor(activeAdjustments, p.getPayee().getKey());
        }
        boolean adj = false;
        if (adjustments != null && !adjustments.isEmpty()) {
        	logger.debug(MessageFormat.format("estimateAdjustment(): processing for {0}", p.getPayeeName()));
            Money amount = new Money(0D, p.getGrossAmount().getCurrency());
            String culprit = null;
            // Only adjustments that report themselves ready for cash-out in the payment period
            // count. Each one is cashed out against this payment.
            for (PayrollAdjustment csa : adjustments) {
                if (csa.isReadyForCashOut(p.getTimePeriod())) {
                    amount.add(csa.cashOut(culprit, p));
                }
            }
            if (!amount.isZero()) {
                if (p.getDeduction() == null) {
                    p.setDeduction(new Deduction());
                    p.getDeduction().setCurrency(p.getGrossAmount().getCurrency());
                }
                Money other = p.getDeduction().getOther();
                if (other == null) {
                    other = new Money();
                }
                // The amount is added to any existing Other value, not written over it. For
                // example, an existing 500 plus new adjustments of 300 gives 800.
                other.add(amount); //adjustments processed here remain in Other category
                p.getDeduction().setOther(other);
                p.getDeduction().setDescriptionForOther("Ajustement"); 
                adj = true;
                logger.debug(MessageFormat.format("estimateAdjustment(): amount processed {0}", other));
            }
            logger.debug("estimateAdjustment(): processing ends");
        }
        return adj;
    }

    /**
     * Sums the taxable payroll adjustments ready for cash out for the payment.
     * @param p
     * @param activeAdjustments
     * @param dao
     * @return the taxable adjustment amount.
     * @throws IsManException
     */
    @SuppressWarnings("unchecked")
    public static Money taxableAdjustments(Payment p,
    		                     Collection<PayrollAdjustment> activeAdjustments,
    		                     DAOProxy dao)
    throws IsManException {
        // Unlike estimateAdjustment there is no cashOut flag, so the database is queried only when
        // no cache is given. Adjustments that are not taxable or not ready add nothing, and the
        // result is never null: with none found it is a new Money.
        Collection<PayrollAdjustment> adjustments;
        if (activeAdjustments == null) {
            if (dao == null) {
                throw new IsManException("estimateAdjustment(): dao is null");
            }
            // charger ajustements pour l'employé > actif > comptable > cashedOut = faux
            dao.setJbClass(PayrollAdjustment.class);
            adjustments = dao.getObjects("unpaid_adjustments_detached",
                    new Object[] {p.getPayee().getKey(), p.getType(), p.getTimePeriod().getBeginDate(),
            					  p.getTimePeriod().getEndDate()},
                    new String[] {"long", "string", "date", "date"});
        } else {
            adjustments = getPayrollAdjustmentsFor(activeAdjustments, p.getPayee().getKey());
        }
        Money amount = new Money();
        if (adjustments != null && !adjustments.isEmpty()) {
        	String culprit = null;
            for (PayrollAdjustment csa : adjustments) {
                if (csa.isTaxable() && csa.isReadyForCashOut(p.getTimePeriod())) {
                    amount.add(csa.cashOut(culprit, p));
                }
            }
        }
        return amount;
    }

    /**
     * Sets the external loan deductions of the payment.
     * @param p
     * @param activeLoans
     * @param dao
     * @param cashOut true to load the loans from the database.
     * @throws IsManException
     */
    @SuppressWarnings("unchecked")
    public static void estimateExternalLoan(Payment p, Collection<ExternalLoan> activeLoans,
                                             DAOProxy dao, boolean cashOut)
    throws IsManException {
        // Queries the payee's running loans when cashOut is true or no cache is given. Otherwise
        // the cache is filtered by the payee's key.
        Collection<ExternalLoan> loans;
        if (cashOut || activeLoans == null) {
            if (dao == null) {
                throw new IsManException("estimatExternalLoan(): dao is null");
            }
            // load the running external loans to amortize
            dao.setJbClass(ExternalLoan.class);
            loans = dao.getObjects("running_external_loans",
                    new Object[] {p.getPayee().getKey()}, new String[] {"long"});
        } else {
            loans = getExternalLoansFor(activeLoans, p.getPayee().getKey());
        }
        if (loans != null && !loans.isEmpty()) {
            Money amount = new Money(0D, p.getGrossAmount().getCurrency());
            String culprit = null;
            ExternalLoan loan;
            // nextDeduction is called on each loan's transientReplica() rather than on the loaded
            // loan itself. Reimbursed loans add nothing. Next installments of 1500 and 500 give a
            // total of -2000.
            for (ExternalLoan el : loans) {
                loan = el.transientReplica();
                if (!loan.isReimbursed()) {
                    amount.subtract(loan.nextDeduction(culprit, p.getCheckNoPadded()));
                }
            }
            if (!amount.isZero()) {
                if (p.getDeduction() == null) {
                    p.setDeduction(new Deduction());
                    p.getDeduction().setCurrency(p.getGrossAmount().getCurrency());
                }
                p.getDeduction().setLoanExternal(amount);
            }
        }
    }

    /**
     * Uses the start of the payment's period as the date at which the sanction is checked.
     */
    public static void estimateSanction(final Payment payment) {
        estimateSanction(payment, payment.getTimePeriod().getBeginDate());
    }
    
    /**
     * Only Employee payees who are sanctioned on the given date and have positive sanction hours
     * are charged. The charge is the hourly rate derived from salary and department weekly hours,
     * times the hours: a rate of 250 for 8 hours gives 2000. Unlike advance and loan amounts, the
     * sanction is not built by subtraction.
     */
    public static void estimateSanction(final Payment payment, final Date when) {
    	Money sanction = null;
    	if (payment.getPayee() instanceof Employee) {
    		// First, check whether the employee is currently sanctioned.
    		Employee employee = ((Employee) payment.getPayee());
    		if (employee.isSanctioned(when)) {
    			double hours = employee.getSanctionHours();
    			if (hours > 0.0) {
    				// to calculate the day hours, we need to know how many hours/week
            		// the employee usually works.	
            		sanction = CalculatorUtils.convertToHourly(employee.getSalary(),
            						employee.getDepartment().getHoursPerWeek());
            		sanction.multiplyBy(hours);
    			}
    		}
    	}
    	if (sanction != null && !sanction.isZero()) {
    		logger.debug("processSanction(): adding the sanction to the deduction object");
    		if (payment.getDeduction() == null) {
                payment.setDeduction(new Deduction());
                payment.getDeduction().setCurrency(sanction.getCurrency());
    		}
    		payment.getDeduction().setSanction(sanction);
    	}
    }
    
    /**
     * Estimates the unpaid labor days for the employee of this {@code payment}.
     * @param money
     * @param pay
     * @param ulDay
     * @param mss
     * @return the total number of days unpaid for the employee of this {@code payment}.
     * @throws IsManException
     */
    public static Float processUnpaidLeave(Money money, Payment pay,
                                           Collection<UnpaidLeave> ulDay,
                                           ActionMessages mss)
    throws IsManException{
        // Filters the leave collection by payee key, so a null or empty collection returns 0 and
        // leaves the payment unchanged. For each leave it counts the days that fall in the period,
        // adds a French audit note to persisted leaves, and subtracts the prorated pay from the
        // payment's gross.
        Collection<UnpaidLeave> unpaidLeaves =
            getUnpaidLeavesFor(ulDay, pay.getPayee().getKey());
        if (unpaidLeaves != null && !unpaidLeaves.isEmpty()) {
            TimePeriod pp = pay.getTimePeriod();
            int nod = pp.getNumberOfDays();
            int totalDays = 0;
            logger.debug("--->Unpaid leave for " + pay.getPayeeName());
            for (UnpaidLeave leave : unpaidLeaves) {
                int durs = 0;
                // Both dates are inside the period. Case A applies when the leave covers the whole
                // period, and the full nod is used. Case B counts from the effective date to the
                // return date, one less than countDays gives, so the return day is not charged.
                // Case C handles a return date earlier than the effective date by counting the two
                // stretches from the period edges.
                if (pp.hasDate(leave.getEffectiveDate()) && pp.hasDate(leave.getReturnDate())) {
                    if (ConvertUtils.compareDates(pp.getBeginDate(), leave.getEffectiveDate()) >= 0 &&
                        ConvertUtils.compareDates(pp.getEndDate(), leave.getReturnDate()) <= 0) {
                        durs = nod;
                        logger.debug("--->A: ");
                    } else {
                        if (ConvertUtils.dateOnOrBeforeTarget(leave.getEffectiveDate(), leave.getReturnDate())) {
                            durs = ConvertUtils.countDays(leave.getEffectiveDate(), leave.getReturnDate());
                            durs--;
                            logger.debug("--->B: " + durs);
                        } else {
                            durs = ConvertUtils.countDays(pp.getBeginDate(), leave.getReturnDate());
                            durs--;
                            logger.debug("--->C1: " + durs);
                            durs += ConvertUtils.countDays(leave.getEffectiveDate(), pp.getEndDate());
                            logger.debug("--->C2: " + durs);
                        }
                    }
                } else {
                    // Only one leave date is inside the period. Case D counts from the effective
                    // date to the period end. Case E counts from the period start up to, but not
                    // including, the return day. With neither date inside, the leave spans the
                    // whole period, which counts the full nod.
                    if (pp.hasDate(leave.getEffectiveDate())) {
                        durs = ConvertUtils.countDays(leave.getEffectiveDate(), pp.getEndDate());
                        logger.debug("--->D: " + durs);
                    } else if (pp.hasDate(leave.getReturnDate())) {
                        durs = ConvertUtils.countDays(pp.getBeginDate(), leave.getReturnDate());
                        durs--;
                        logger.debug("--->E: " + durs);
                    } else {
                        durs = nod;
                    }
                }
                if (leave.isPersistent()) {
                    // The note reads as the payment type in French and the day count. The choice
                    // pattern writes "jour" for 0 or 1 days and "jours" for more.
                    leave.insertAuditTrail(
                            pay.getUserstamp(), "audittrail.deduction",
                            MessageFormat.format("{0}: {1, choice, 0#{1} jour|1<{1} jours}",
                                    pay.getType().inFrench(), new Integer(durs)));
                }
                totalDays += durs;
            }
            String msg = MessageFormat.format("Mise en disponibilité: {0} [{1, choice, 0#{1} jour|1<{1} jours}]",
                    pay.getPayeeName(), new Integer(totalDays));
            if (mss != null) {
            	mss.add("statusMessages", new ActionMessage(msg, false));
            }
            logger.debug(msg);
            // The pay basis is divided by the period's day count and multiplied by the unpaid
            // days. For example, 30000 over 30 days with 5 leave days gives 5000, which is then
            // taken off the payment's gross.
            Money unpaid = money.replica().divideBy(nod).multiplyBy(totalDays);
            pay.insertDetail("Mise en disponibilité", '(' + unpaid.toString() + ')');
            pay.getGrossAmount().subtract(unpaid.getAmount());
            Map<String, Object> transDetails;
            // The transient map is shared with processUnpaidAbsence, and sumOf reads it back. A
            // map that is already there is reused, so both methods' entries end up on one payment.
            if (pay.getTransientCompartment() != null) {
                transDetails = (Map<String, Object>) pay.getTransientCompartment();
            } else {
                transDetails = new HashMap<String, Object> ();
                pay.setTransientCompartment(transDetails);
            }
            transDetails.put("Mise en disponibilité",
                    MessageFormat.format("MeD:{0, choice, 0#{0} jour|1<{0} jours}, ({1})",
                           new Integer(totalDays), unpaid));
            return new Float(totalDays);
        }
        return new Float(0.0f);
    }

    /**
     * Estimates the leaves of absence for the employee of this {@code payment}.
     * @param money
     * @param pay
     * @param absences the approved unpaid absences for the time period of {@code pay}.
     * @param mss
     * @return the total number of unpaid absence days for the employee of this {@code payment}.
     * @throws IsManException
     */
    public static Float processUnpaidAbsence(Money money, Payment pay,
                                           Collection<Absence> absences,
                                           ActionMessages mss)
    throws IsManException{
        // Same structure as processUnpaidLeave, but the day counts are fractional and paid absence
        // types are skipped. Persisted absences are also marked processed after their audit note.
        Collection<Absence> absencesForEmployee =
            getUnpaidAbsencesFor(absences, pay.getPayee().getKey());
        if (absencesForEmployee != null && !absencesForEmployee.isEmpty()) {
        	TimePeriod pp = pay.getTimePeriod();
        	float totalDays = 0.00f;
            logger.debug("--->processUnpaidAbsence(): Unpaid absence for " + pay.getPayeeName());
            for (Absence absence : absencesForEmployee) {
            	if (absence.getType().isPaid()) {
            		continue; //skip paid absences
            	}
                float durs = 0.00f;
                // With both dates inside the period, cases A and B both take the absence's stored
                // daysTotal. Only the partly covered cases recompute the duration.
                if (pp.hasDate(absence.getFromDate()) && pp.hasDate(absence.getToDate())) {
                    if (ConvertUtils.compareDates(pp.getBeginDate(), absence.getFromDate()) >= 0 &&
                    	ConvertUtils.compareDates(pp.getEndDate(), absence.getToDate()) <= 0) {
                        durs = absence.getDaysTotal(); //from beginning to end of this pp
                        logger.debug("--->A: ");
                    } else {
                        durs = absence.getDaysTotal();
                        logger.debug("--->B: " + durs);
                    }
                } else {
                    if (pp.hasDate(absence.getFromDate())) {
                        // Counts from the absence start to the period end with the holiday map.
                        // The partial first-day value applies, and 0 is passed for the last day.
                        durs = Absence.calculateDuration(
                        		absence.getFromDate(),
                        		pp.getEndDate(),
                                absence.getPartialOnFirstDay(),
                                0.0f,
                                App.HOLIDAY_MAP);
                        logger.debug("--->D: " + durs);
                    } else if (pp.hasDate(absence.getToDate())) {
                        durs = Absence.calculateDuration(
                        		pp.getBeginDate(),
                        		absence.getToDate(),
                        		0.0f,
                        		absence.getPartialOnLastDay(),
                                App.HOLIDAY_MAP);
                        logger.debug("--->E: " + durs);
                    } else {
                        // Neither end is inside: the absence spans the whole period.
                        durs = Absence.calculateDuration(pp.getBeginDate(), pp.getEndDate(), 0.0f, 0.0f, App.HOLIDAY_MAP);
                    }
                }
                if (absence.isPersistent()) {
                    absence.insertAuditTrail(
                            pay.getUserstamp(), "audittrail.deduction",
                            MessageFormat.format("{0}: {1, choice, 0#{1,number,'0.##'} jour|1<{1,number,'0.##'} jours}",
                                    pay.getType().inFrench(), new Float(durs)));
                    absence.setProcessed(true); //prevents multiple payment process
                }
                totalDays += durs;
            }
            String msg = MessageFormat.format("Congé: {0} [{1, choice, 0#{1,number,'0.##'} jour|1<{1,number,'0.##'} jours}]",
                    pay.getPayeeName(), new Float(totalDays));
            if (mss != null) {
            	mss.add("statusMessages", new ActionMessage(msg, false));
            }
            logger.debug(msg);
            int nod = pp.getNumberOfDays();
            // Fractional days prorate in the same way. For example, 30000 over 30 days with 2.5
            // absence days gives 2500 off the gross.
            Money unpaid = money.replica().divideBy(nod).multiplyBy(totalDays);
            pay.insertDetail("Absence sans-solde", '(' + unpaid.toString() + ')');
            pay.getGrossAmount().subtract(unpaid.getAmount());
            Map<String, Object> transDetails;
            if (pay.getTransientCompartment() != null) {
                transDetails = (Map<String, Object>) pay.getTransientCompartment();
            } else {
                transDetails = new HashMap<String, Object> ();
                pay.setTransientCompartment(transDetails);
            }
            transDetails.put("Absence sans-solde",
                    MessageFormat.format("Congé:{0, choice, 0#{0,number,'0.##'} jour|1<{0,number,'0.##'} jours}, ({1})",
                    		new Float(totalDays), unpaid));
            return new Float(totalDays);
        }
        return new Float(0.0f);
    }

    /** Retrieves all the external loans for a given employee */
    private static Collection<ExternalLoan> getExternalLoansFor(Collection<ExternalLoan> nlItems, Long empKey) {
        // Returns a new list holding the items whose employee key equals empKey, keeping their
        // order. A null key or collection gives an empty list, never null.
        Collection<ExternalLoan> nli = new ArrayList<ExternalLoan>();
        if (empKey != null && nlItems != null && !nlItems.isEmpty()) {
            for (ExternalLoan item : nlItems) {
                if (item.getEmployee().getKey().equals(empKey)) {
                    nli.add(item);
                }
            }
        }
        return nli;
    }

    /** Retrieves the payroll adjustments for an employee. */
    private static Collection<PayrollAdjustment> getPayrollAdjustmentsFor(
            Collection<PayrollAdjustment> pJust, Long empKey) {
        // Same filter as getExternalLoansFor, applied to payroll adjustments.
        Collection<PayrollAdjustment> pu = 
            new ArrayList<PayrollAdjustment>();
        if (empKey != null && pJust != null && !pJust.isEmpty()) {
            for (PayrollAdjustment j : pJust) {
                if (j.getEmployee().getKey().equals(empKey)) {
                    pu.add(j);
                }
            }
        }
        return pu;
    }

    /** Retrieves the advances for an employee. */
    private static Collection<AdvanceOnSalary> 	getCashAdvancesFor(Collection<AdvanceOnSalary> pAdvx, Long empKey) {
        // Same filter, applied to salary advances.
        Collection<AdvanceOnSalary> advx = new ArrayList<AdvanceOnSalary> ();
        if (empKey != null && pAdvx != null && !pAdvx.isEmpty()) {
            for (AdvanceOnSalary a : pAdvx) {
                if (a.getEmployee().getKey().equals(empKey)) {
                    advx.add(a);
                }
            }
        }
        return advx;
    }

    /** Retrieves all the unpaid labor days for a given employee */
    private static Collection<UnpaidLeave> getUnpaidLeavesFor(Collection<UnpaidLeave> ulDay, Long empKey) {
        // Same filter, applied to unpaid leaves.
        Collection<UnpaidLeave> hp = new ArrayList<UnpaidLeave> ();
        if (empKey != null && ulDay != null && !ulDay.isEmpty()) {
            for (UnpaidLeave item : ulDay) {
                if (item.getEmployee().getKey().equals(empKey)) {
                    hp.add(item);
                }
            }
        }
        return hp;
    }

    /** Retrieves all the absences for a given employee */
    private static Collection<Absence> getUnpaidAbsencesFor(Collection<Absence> absences, Long empKey) {
        // Absences are matched on their parentKey instead of an employee reference.
        Collection<Absence> hp = new ArrayList<Absence> ();
        if (empKey != null && absences != null && !absences.isEmpty()) {
            for (Absence item : absences) {
                if (item.getParentKey().equals(empKey)) {
                    hp.add(item);
                }
            }
        }
        return hp;
    }

    /** Updates the {@code activeCashAdvances} for all payroll payees */
    private void loadActiveCashAdvances() {
        // When dao is null the field keeps whatever an earlier load left there, and it is replaced
        // by an empty list only if it is null. The same rule applies in each load method.
        if (dao == null) {
        	logger.error("loadActiveCashAdvances(): dao is null");
        } else {
	        // The constructor expression builds an AdvanceOnSalary holding only the listed
	        // columns, for the active, not deleted and not reimbursed advances of the payroll's
	        // payees.
	        String query =
	     		 "SELECT new biz.raldanix.payroll.AdvanceOnSalary "
	           + " (key, parentKey, amount, outstandingBalance, paymentsRemaining, reimbursed, cashedOut, "
	           + " resumeDate, paybackStartDate, paused, migrated, cashOutInPayroll, duration, approvalStatus)"
	           + " FROM biz.raldanix.payroll.AdvanceOnSalary as adv"
	           + " WHERE adv.active=true"
	           + " AND adv.deleted=false"
	           + " AND adv.reimbursed=false"
	           + " AND adv.parentKey IN (:payees)";
	        dao.setJbClass(AdvanceOnSalary.class);
	        // The payee keys are bound to the named :payees parameter as a "long-list".
	        this.activeCashAdvances = dao.getObjects(query, "payees", Utils.getKeys(this.payroll.getPayees()), "long-list");
        }
        if (this.activeCashAdvances == null) {
            this.activeCashAdvances = new ArrayList<AdvanceOnSalary> ();
        }
    }

    /** Updates the {@code activeExternalLoans} for all employee payees */
    private void loadActiveExternalLoans() {
    	if (dao == null) {
        	logger.error("loadActiveExternalLoans(): dao is null");
        }else {
	    	// Loads whole ExternalLoan entities, not constructor projections, selected by the key
	    	// of the employee they belong to.
	    	final String query =
	        	"FROM biz.raldanix.payroll.ExternalLoan AS BEAN"
	        		+ " WHERE BEAN.active=true"
	        		+ " AND BEAN.deleted=false"
	        		+ " AND BEAN.reimbursed=false"
	        		+ " AND BEAN.employee.key IN (:payees)";
	        dao.setJbClass(ExternalLoan.class);
	        this.activeExternalLoans = dao.getObjects(query, "payees",
	                Utils.getKeys(this.payroll.getPayees()), "long-list");
        }
        if (this.activeExternalLoans == null) {
            this.activeExternalLoans = new ArrayList<ExternalLoan> ();
        }
    }

    /** Updates the {@code activePayrollAdjustments} for all payroll payees */
    @SuppressWarnings("unchecked")
    private void loadActivePayrollAdjustments(){
    	if (dao == null) {
    		logger.error("loadActivePayrollAdjustments(): dao is null");
        } else {
	        String query =
	        	 "SELECT DISTINCT new biz.raldanix.payroll.PayrollAdjustment\n" +
	           "            (key, parentKey, amount, seal, cashedOut, effectiveDate, cashedOutDate)\n" +
	           "       FROM biz.raldanix.payroll.PayrollAdjustment \n" +
	           "       WHERE active=true\n" +
	           "         AND deleted=false\n" +
	           "         AND cashedOut=false\n" +
	           "         AND seal.stamped=true\n" +       //approvals are required
	           "         AND payrollType=:type\n" +      //match payroll and adjustment types
	           "         AND effectiveDate < :date" +
	           "         AND parentKey IN (:payees)";
	        dao.setJbClass(PayrollAdjustment.class);
	        // The type is bound as its string form, and the date as the period's end, so the query
	        // takes only adjustments effective before that day. Overtime payrolls bind the keys of
	        // their timesheets, other types the keys of their payees.
	        this.activePayrollAdjustments = dao.getObjects(query,
	                      new String[] {"type", "date", "payees"},
	                      new Object[] {
	        		payroll.getType().toString(), payroll.getTimePeriod().getEndDate(),
	                        Utils.getKeys(payroll.getType().isOvertime() ? payroll.getTimesheets() :
	            			payroll.getPayees())
	                      },
	                      new String[] {"string", "date", "long-list"});
        }
        if (this.activePayrollAdjustments == null) {
            this.activePayrollAdjustments = new ArrayList<PayrollAdjustment> ();
        }
    }

    /** Updates the unpaid absence for all payroll payees */
    @SuppressWarnings("unchecked")
    private void loadAffectedUnpaidAbsences(){
    	if (dao == null) {
    		logger.error("loadAffectedUnpaidAbsences(): dao is null");
        } else {
	        // Keeps an absence only when an approval carries a username and is neither refused nor
	        // rejected, and the absence starts, ends or spans inside the period.
	        String query =
	        	"SELECT DISTINCT new biz.raldanix.hr.Absence(a.key, a.parentKey, a.type, a.daysTotal, a.fromDate, a.toDate)\n" +
	        	" FROM Absence a\n" +
	            " INNER JOIN a.approvals approval\n" +
	            " WHERE a.active=TRUE\n" +
	            "   AND a.deleted=FALSE\n" +
	            "   AND approval.username IS NOT NULL\n" +
	            "   AND NOT approval.accepted=FALSE\n" +
	            "   AND NOT approval.rejected=TRUE\n" +
	            "   AND (a.fromDate BETWEEN :fromDate AND :toDate OR a.toDate BETWEEN :fromDate AND :toDate\n" +
	            "        OR (a.fromDate < :fromDate AND a.toDate > :toDate))\n" +
	            "   AND a.type IN (:types)\n" +
	            "   AND a.parentKey IN (:employees)";
	        dao.setJbClass(Absence.class);
	        Collection<String> types = new ArrayList<String> ();
	        // The unpaid absence types are bound as strings through a "string-list" parameter.
	        for (Absence.Type t : Absence.Type.unpaidTypes()) {
	        	types.add(t.toString());
	        }
			this.absences = dao.getObjects(query,
			  			       new String[] {"types", "employees", "fromDate", "toDate"},
			  			       new Object[] {
	        		types, Utils.getKeys(payroll.getPayees()),
	        		payroll.getTimePeriod().getBeginDate(),
	        		payroll.getTimePeriod().getEndDate()
			  				 },
			  				 new String[] {"string-list", "long-list", "date", "date"});
        }
        if (this.absences == null) {
            this.absences = new ArrayList<Absence> ();
        }
    }

    /** Updates the {@code activeUnpaidLeaves} for all employee payees */
    @SuppressWarnings("unchecked")
    private void loadAffectedUnpaidLeaves() {
    	if (dao == null) {
    		logger.error("loadAffectedUnpaidLeaves(): dao is null");
        } else {
	        // Loads only concluded, or scheduled-to-conclude, leaves whose effective date, or
	        // return date when set, falls in the period, or that span the whole period.
	        String query =
	        	"SELECT DISTINCT new biz.raldanix.hr.UnpaidLeave(ul.key, ul.parentKey, ul.cause, ul.effectiveDate,\n" +
	            "             ul.postponed, ul.concluded, ul.conclusionScheduled, ul.active, ul.deleted, ul.approvalStatus, ul.returnDate,\n" +
	            "             emp.birthDate, emp.firstName, emp.middleName, emp.lastName, emp.type, dept.name)\n" +
	            "          FROM biz.raldanix.hr.UnpaidLeave ul\n" +
	            "          JOIN ul.employee emp\n" +
	            "          JOIN emp.department dept\n" +
	            "          WHERE ul.active=TRUE\n" +
	            "            AND ul.deleted=FALSE\n" +
	            "            AND (ul.concluded=TRUE OR ul.conclusionScheduled=TRUE)\n" +
	            "            AND emp.key IN (:payees)\n" +
	            "            AND (ul.effectiveDate BETWEEN :tpStart AND :tpEnd " +
	            "                 OR (ul.returnDate IS NOT NULL AND ul.returnDate BETWEEN :tpStart AND :tpEnd)" +
	            "                 OR (ul.returnDate IS NOT NULL AND ul.effectiveDate < :tpStart AND ul.returnDate > :tpEnd))";
	        dao.setJbClass(UnpaidLeave.class);
	        // The payee keys and the period's begin and end dates fill the :payees, :tpStart and
	        // :tpEnd parameters in that order.
	        this.activeUnpaidLeaves = dao.getObjects(query,
	   			       new String[] {"payees", "tpStart", "tpEnd"},
          			   new Object[] {
	        		Utils.getKeys(payroll.getPayees()),
	        		payroll.getTimePeriod().getBeginDate(),
	        		payroll.getTimePeriod().getEndDate()
	           	               		},
	           	               		new String[] {"long-list", "date", "date"});
        }
        if (this.activeUnpaidLeaves == null) {
            this.activeUnpaidLeaves = new ArrayList<UnpaidLeave> ();
        }
    }
    /**
     * Get the primary keys from the collection of Databeans as a comma separated list.
     * @param payees The collection of information objects.
     * @return A list of keys. Could be empty.
     */
    public static String getKeysList(Collection<? extends Databean> payees) {
        // Appends every key followed by a comma, then drops the last comma. For example, keys 12
        // and 15 give "12,15". A null or empty collection returns "".
        StringBuffer sb = null;
        if (payees != null && !payees.isEmpty()){
            sb = new StringBuffer(4096);
            for(Databean ob: payees){
                sb.append(ob.getKey().toString());
                sb.append(',');
            }
            sb.trimToSize();
            sb = sb.deleteCharAt(sb.length()-1);
        }
        return sb!=null ? sb.toString() : "";
    }
}
