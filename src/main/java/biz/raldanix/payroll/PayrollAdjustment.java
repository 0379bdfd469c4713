package biz.raldanix.payroll;

import biz.raldanix.account.Account;
import biz.raldanix.account.Payment;
import biz.raldanix.account.PaymentInfo;
import biz.raldanix.account.TimePeriod;
import biz.raldanix.base.AuditableBean;
import biz.raldanix.base.Department;
import biz.raldanix.base.Employee;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.DatedStamp;
import biz.raldanix.util.Money;

import java.text.Collator;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Represents a payroll adjustment for an employee.
 */
public class PayrollAdjustment extends AuditableBean {
    /**
     * An adjustment is always parented by an Employee, whichever constructor is used.
     */
    public static int ENTITY_ID = 4177;
    private static final long serialVersionUID = 3798573974482569194L;

    public static final String LAZY_EMPLOYEE = "employee";
    public static final String LAZY_PAYMENT = "payment";
    public static final String LAZY_EXPENSE_ACCOUNT = "expenseAccount";

    private Date date;
    private Date effectiveDate;
    private Employee employee;
    private Money amount;
    private boolean cashedOut;
    private Date cashedOutDate;
    private String annotation;
    private Payment payment;
    private DatedStamp seal;
    private Account expenseAccount;
    private PaymentInfo.Type payrollType;
    private boolean bonusPayable;
    private boolean taxable;

    /**
     * Defined keys and parent keys.
     * If this instance is constructed using the default construct, consumer of this object is obligated
     * to set the parent key of this instance to the key of an employee.
     */
    public PayrollAdjustment() {
        keyType = new EntityType(ENTITY_ID);
        parentType = new EntityType(Employee.ENTITY_ID);
    }

    public PayrollAdjustment(Long key) {
        super(key);
        keyType = new EntityType(ENTITY_ID);
        parentType = new EntityType(Employee.ENTITY_ID);
    }

    /**
     * Represents an adjustment together with basic employee and department details.
     * @param key
     * @param employeeKey
     * @param amount
     * @param effectiveDate
     * @param seal
     * @param cashedOut
     * @param employeeFirst
     * @param employeeMiddle
     * @param employeeLast
     * @param departmentName
     */
    public PayrollAdjustment(Long key, Long employeeKey, Money amount, Date effectiveDate, DatedStamp seal, boolean cashedOut, String employeeFirst, String employeeMiddle, String employeeLast, String departmentName) {
        // This constructor builds a detached Employee and Department from the given names for
        // display, and leaves the parent key unset.
        this(key);
        this.amount = amount;
        this.effectiveDate = effectiveDate;
        this.seal = seal;
        this.cashedOut = cashedOut;

        Employee employee = new Employee();
        employee.setKey(employeeKey);
        employee.setFirstName(employeeFirst);
        employee.setMiddleName(employeeMiddle);
        employee.setLastName(employeeLast);

        Department dept = new Department();
        dept.setName(departmentName);
        employee.setDepartment(dept);

        this.employee = employee;
    }

    /**
     * Represents a slimmed down payroll adjustment.
     * @param key Key of this instance.
     * @param employeeKey Key of the employee this instance refers to.
     * @param amount Money amount of this instance.
     * @param seal Date stamp of stamping.
     * @param cashedOut Indicates whether this instance is cashed out or not.
     * @param effectiveDate Effective date of this instance.
     * @param cashedOutDate Date this object is cashed out.
     */
    public PayrollAdjustment(Long key, Long employeeKey, Money amount, DatedStamp seal, boolean cashedOut, Date effectiveDate, Date cashedOutDate) {
        // Unlike the constructor above, this one sets the parent key to the employee key and
        // carries only the employee key, with no names.
        this(key);
        this.parentKey = employeeKey;
        this.amount = amount;
        this.seal = seal;
        this.cashedOut = cashedOut;
        this.effectiveDate = effectiveDate;
        this.cashedOutDate = cashedOutDate;

        Employee employee = new Employee();
        employee.setKey(employeeKey);
        this.employee = employee;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public Account getExpenseAccount() {
        return expenseAccount;
    }

    public void setExpenseAccount(Account expenseAccount) {
        this.expenseAccount = expenseAccount;
    }

    public Money getAmount() {
        return amount;
    }

    public void setAmount(Money amount) {
        this.amount = amount;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getAnnotation() {
        return annotation;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public boolean isCashedOut() {
        return cashedOut;
    }

    public void setCashedOut(boolean cashedOut) {
        this.cashedOut = cashedOut;
    }

    public Date getCashedOutDate() {
        return cashedOutDate;
    }

    public void setCashedOutDate(Date cashedOutDate) {
        this.cashedOutDate = cashedOutDate;
    }

    public Payment getPayment() {
        return payment;
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }

    public DatedStamp getSeal() {
        return seal;
    }

    public void setSeal(DatedStamp seal) {
        this.seal = seal;
    }

    /**
     * A missing seal counts as unsealed.
     */
    public boolean isSealed() {
        return seal != null && seal.isStamped();
    }

    public PaymentInfo.Type getPayrollType() {
        return payrollType;
    }

    public void setPayrollType(PaymentInfo.Type payrollType) {
        this.payrollType = payrollType;
    }

    public boolean isPayrollTypeOvertime() {
        return this.payrollType != null && this.payrollType.isOvertime();
    }

    public boolean isPayrollTypeBonus() {
        return this.payrollType != null && this.payrollType.isPayrollBonus();
    }

    public boolean isPayrollTypeBonusConsultants() {
        return this.payrollType != null && this.payrollType.isPayrollBonusConsultants();
    }

    public boolean isPayrollTypeContract() {
        return this.payrollType != null && this.payrollType.isPayrollContract();
    }

    public boolean isPayrollTypeConsultant() {
        return this.payrollType != null && this.payrollType.isPayrollConsultant();
    }

    public boolean isPayrollTypeFulltime() {
        return this.payrollType != null && this.payrollType.isPayrollFulltime();
    }

    public boolean isPayrollTypeIntern() {
        return this.payrollType != null && this.payrollType.isPayrollIntern();
    }

    public boolean isPayrollTypeTemporary() {
        return this.payrollType != null && this.payrollType.isPayrollTemporary();
    }

    public boolean isPayrollTypePrize() {
        return this.payrollType != null && this.payrollType.isPayrollPrize();
    }

    public boolean isPayrollTypeAllowances() {
        return this.payrollType != null && this.payrollType.isAllowances();
    }

    public boolean isPayrollTypeVendors() {
        return this.payrollType != null && this.payrollType.isVendors();
    }

    public boolean isPayrollTypeAdvance() {
        return this.payrollType != null && this.payrollType.isAdvance();
    }

    public boolean isPayrollTypeOtherAllowances() {
        return this.payrollType != null && this.payrollType.isOtherAllowances();
    }

    public boolean isPayrollTypeWithholdingPayment() {
        return this.payrollType != null && this.payrollType.isWithholdingPayment();
    }

    public boolean isPayrollTypeEmploymentTermination() {
        return this.payrollType != null && this.payrollType.isTerminationPayment();
    }

    public boolean isBonusPayable() {
        return bonusPayable;
    }

    public void setBonusPayable(boolean bonusPayable) {
        this.bonusPayable = bonusPayable;
    }

    public boolean isTaxable() {
        return taxable;
    }

    public void setTaxable(boolean taxable) {
        this.taxable = taxable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PayrollAdjustment)) return false;

        PayrollAdjustment that = (PayrollAdjustment) o;

        // A persistent instance is equal only to a persistent instance with the same key, without
        // comparing any other field.
        if (isPersistent() || that.isPersistent()) {
            return isPersistent() && that.isPersistent() && getKey().equals(that.getKey());
        }

        // Payroll type, payment, expense account and the bonus and taxable flags do not take part
        // in equality.
        if (isCashedOut() != that.isCashedOut()) return false;
        if (getAmount() != null ? !getAmount().equals(that.getAmount()) : that.getAmount() != null) return false;
        if (getAnnotation() != null ? !getAnnotation().equals(that.getAnnotation()) : that.getAnnotation() != null)
            return false;
        if (getCashedOutDate() != null ? !getCashedOutDate().equals(that.getCashedOutDate()) : that.getCashedOutDate() != null)
            return false;
        if (getDate() != null ? !getDate().equals(that.getDate()) : that.getDate() != null) return false;
        if (getEffectiveDate() != null ? !getEffectiveDate().equals(that.getEffectiveDate()) : that.getEffectiveDate() != null)
            return false;
        if (getEmployee() != null ? !getEmployee().equals(that.getEmployee()) : that.getEmployee() != null)
            return false;
        if (getSeal() != null ? !getSeal().equals(that.getSeal()) : that.getSeal() != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        if (isPersistent()) {
            return getKey().hashCode();
        }
        int result;
        result = (getDate() != null ? getDate().hashCode() : 0);
        result = 29 * result + (getEffectiveDate() != null ? getEffectiveDate().hashCode() : 0);
        result = 29 * result + (getEmployee() != null ? getEmployee().hashCode() : 0);
        result = 29 * result + (getAmount() != null ? getAmount().hashCode() : 0);
        result = 29 * result + (isCashedOut() ? 1 : 0);
        result = 29 * result + (getCashedOutDate() != null ? getCashedOutDate().hashCode() : 0);
        result = 29 * result + (getAnnotation() != null ? getAnnotation().hashCode() : 0);
        result = 29 * result + (getSeal() != null ? getSeal().hashCode() : 0);
        return result;
    }

    /**
     * Determines if the adjusted amount is due as of the end of the given period.
     * @return whether this adjustment is due
     * @param period Time period to test validity on
     */
    public boolean isMature(TimePeriod period) {
        // Only the period's end date matters; the period must not be null.
        return isMature(period.getEndDate());
    }

    /**
     * Determines if the adjusted amount is due as of the date passed in.
     * @param date date to test for due-ness.
     * @return whether this adjustment is due.
     */
    public boolean isMature(Date date) {
        // Due only when the adjustment is sealed, has an effective date, and compareDates places
        // that date no later than the given date. A null effective date is never due.
        return effectiveDate != null && isSealed() && ConvertUtils.compareDates(effectiveDate, date) <= 0;
    }

    public Money cashOut(String username, Payment payment) throws IsManException {
        // The payment must have a time period; maturity is checked against that period's end date.
        return cashOut(username, payment.getTimePeriod().getEndDate());
    }

    /**
     * Cashes out the amount adjusted and returns that amount for record keeping.
     * @param username Username for the audit trail
     * @param effectiveDate Date the adjustment must be due by
     * @throws IsManException if the adjustment is already cashed out
     * @return The amount adjusted, or <code>null</code> if the adjustment is not due.
     */
    public Money cashOut(String username, Date effectiveDate) throws IsManException {
        // This check comes before the maturity test, so cashing out twice always throws, even when
        // the adjustment is not due.
        if (this.cashedOut) {
            throw new IsManException("message.payrollAdjustment.cashedOut");
        }
        Money adjusted = null;
        // When the adjustment is not due, null is returned and no field or stamp changes.
        if (isMature(effectiveDate)) {
            // One timestamp feeds both the cash-out date and the audit datestamp, so the two
            // always match.
            Date time = Calendar.getInstance().getTime();
            this.cashedOut = true;
            this.cashedOutDate = time;
            adjusted = this.amount;
            this.setUserstamp(username);
            this.setDatestamp(time);
        }
        return adjusted;
    }

    /**
     * Reverses cashOut: clears the cash-out date and restamps with the given user and the current
     * time. Throws if the adjustment is not cashed out.
     */
    public void undoCashOut(String userName) throws IsManException {
        if (!this.cashedOut) {
            throw new IsManException("message.payrollAdjustment.notCashedOut");
        }
        this.cashedOut = false;
        this.cashedOutDate = null;
        this.setUserstamp(userName);
        this.setDatestamp(Calendar.getInstance().getTime());
    }

    @Override
    public Object[] getLazyAssociation(String propertyName) throws NoSuchMethodException {
        Object[] proxies;
        // Property names match case-insensitively, and any other name goes to the superclass.
        if (LAZY_EMPLOYEE.equalsIgnoreCase(propertyName)) {
            proxies = new Object[]{this.employee};
        } else if (LAZY_PAYMENT.equalsIgnoreCase(propertyName)) {
            proxies = new Object[]{this.payment};
        } else if (LAZY_EXPENSE_ACCOUNT.equalsIgnoreCase(propertyName)) {
            proxies = new Object[]{this.expenseAccount};
        } else {
            proxies = super.getLazyAssociation(propertyName);
        }

        return proxies;
    }

    /**
     * Creates a transient replica of the parent object.
     * @return copy of this instance.
     */
    public PayrollAdjustment transientReplica() {
        // Uses the default constructor, so the copy keeps the entity and parent types but not the
        // key or parent key.
        PayrollAdjustment other = new PayrollAdjustment();
        other.setDate(null);
        // Dates are copied into new Date objects, so changing the copy's dates leaves this
        // instance's dates unchanged.
        if (this.date != null) {
            Date time = new Date();
            time.setTime(this.date.getTime());
            other.setDate(time);
        }
        other.setEffectiveDate(null);
        if (this.effectiveDate != null) {
            Date time = new Date();
            time.setTime(this.effectiveDate.getTime());
            other.setEffectiveDate(time);
        }

        // The amount is wrapped in a new Money.
        other.setAmount(new Money(this.amount));
        other.setCashedOut(this.cashedOut);
        other.setCashedOutDate(null);
        if (this.cashedOutDate != null) {
            Date time = new Date();
            time.setTime(this.cashedOutDate.getTime());
            other.setCashedOutDate(time);
        }

        other.setAnnotation(this.annotation);
        // The employee, payment, seal and expense account are shared with the copy rather than
        // duplicated.
        other.setEmployee(this.employee);
        other.setPayment(this.payment);
        other.setSeal(this.seal);
        other.setExpenseAccount(this.expenseAccount);
        return other;
    }

    @Override
    public int compareTo(Object o) {
        // The employee name is prefixed with a marker for the cashed-out state. Both instances
        // need an employee, and the argument must be a PayrollAdjustment or the cast throws.
        String key = (cashedOut ? "z " : "_").concat(employee.getName());
        PayrollAdjustment other = (PayrollAdjustment) o;
        String otherKey = (other.isCashedOut() ? "z " : "_").concat(other.getEmployee().getName());
        // A French-locale Collator compares the keys, so that locale's rules for accents and case
        // decide the order, not raw character order.
        return Collator.getInstance(Locale.FRENCH).compare(key, otherKey);
    }

    /**
     * Tests this adjustment for readiness to be cashed out.
     * @param payPeriodEnd Date the pay period ends
     * @return <code>true</code> if and only if it isn't cashed out, is sealed and is due; <code>false</code> otherwise.
     */
    public boolean isReadyForCashOut(Date payPeriodEnd) {
        // A cashed-out adjustment is never ready, even when it is sealed and due.
        return !isCashedOut() && isSealed() && isMature(payPeriodEnd);
    }

    /**
     * Tests readiness of cash out as of pay period end.
     * @param timePeriod Pay period whose end date is tested
     * @return <code>true</code> if and only if it isn't cashed out, is sealed and is due; <code>false</code> otherwise.
     */
    public boolean isReadyForCashOut(TimePeriod timePeriod) {
        return isReadyForCashOut(timePeriod.getEndDate());
    }
}
