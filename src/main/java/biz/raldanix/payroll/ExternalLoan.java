/*
 * Models an employee loan repaid through payroll, built on AdvanceOnSalary with an extra monthly
 * amount due. Each call to nextDeduction takes half of that monthly amount from the outstanding
 * balance, never more than what remains. It records the deduction as the last one, adds audit
 * trail entries when a username is given, and marks the loan reimbursed once the balance reaches
 * zero. Cashing out always fails with an IsManException.
 */
package biz.raldanix.payroll;

import biz.raldanix.base.Auditable;
import biz.raldanix.base.Employee;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.util.Money;

import java.util.Date;

/**
 * Represents an external loan for an employee.
 */
public class ExternalLoan extends AdvanceOnSalary {
    public static int ENTITY_ID = 5068;
    /**
     * Full monthly installment; nextDeduction takes half of it per pay period.
     */
    private Money monthlyAmountDue;


    private static final long serialVersionUID = -3506385807803344190L;

    /**
     * Keys this loan with its own entity type and parents it to an employee entity.
     */
    public ExternalLoan() {
        setKeyType(new EntityType(ENTITY_ID));
        setParentType(new EntityType(Employee.ENTITY_ID));
    }

    public ExternalLoan(Long key, Long parentKey, Money amount, Money outstandingBalance, int percentOfSalary, boolean percent, boolean prorated, Date dateStarted, Date dateEnded, boolean dynamic, boolean cashedOut, boolean reimbursed, int numberOfMonths, String lastDeductionPayPeriod, Money monthlyAmountDue) {
        super(key, parentKey, amount, outstandingBalance, percentOfSalary, percent, prorated, dateStarted, dateEnded, dynamic, cashedOut, reimbursed, numberOfMonths, lastDeductionPayPeriod);
        this.monthlyAmountDue = monthlyAmountDue;
    }


    public Money getMonthlyAmountDue() {
        return monthlyAmountDue;
    }

    public void setMonthlyAmountDue(Money monthlyAmountDue) {
        this.monthlyAmountDue = monthlyAmountDue;
    }

    /**
     * Cashing out is not supported for external loans.
     */
    @Override
    public Money cashOut(String username, String userMessage) throws IsManException {
        throw new IsManException("THIS IS NO LONGER SUPPORTED BY ACME");
    }

    public Money nextDeduction(String username, String userMessage) throws IsManException {
        Money dueThisPayPeriod = null;
        Money newBalance = null;
        Money deducted = null;

        // half of the monthly amount is due each pay period
        dueThisPayPeriod = new Money(this.monthlyAmountDue);
        // Dividing a copy leaves the stored monthly amount untouched; for example 300.00 monthly
        // gives 150.00 per period.
        dueThisPayPeriod.divideBy(2.0);

        // With no outstanding balance newBalance stays null, neither branch below runs, and the
        // method ends in the null-amount exception.
        if (this.getOutstandingBalance() != null) {
            newBalance = new Money(this.getOutstandingBalance());
        }
        // A loan already reimbursed is rejected before its balance is changed.
        if (this.isReimbursed()) {
            throw new IsManException("error.insys.externalLoan.reimbursed");
        }
        // Example: a balance of 500.00 with 150.00 due leaves 350.00 and deducts 150.00; a balance
        // exactly equal to the amount due also lands here and drops to zero.
        if (dueThisPayPeriod != null && newBalance != null && dueThisPayPeriod.lessThanOrEquals(newBalance)) {
            newBalance.subtract(dueThisPayPeriod);
            this.setOutstandingBalance(new Money(newBalance));

            deducted = dueThisPayPeriod;
        } else if (dueThisPayPeriod != null && newBalance != null && newBalance.lessThan(dueThisPayPeriod)) {
            // When less than one period's share remains, only the remainder is deducted, e.g.
            // 100.00 against 150.00 due, and the balance becomes zero in the same currency.
            this.setOutstandingBalance(new Money(0.00d, newBalance.getCurrency()));
            deducted = newBalance;
        }
        if (deducted == null) {
            throw new IsManException("The amount calculated is null.  THIS IS NOT SUPPOSED TO HAPPEN");
        }

        this.setLastDeductionAmount(new Money(deducted));


        if (username != null) {
            Auditable.Trail trail = new Auditable.Trail();
            trail.setUsername(username);
            trail.setMessage("audittrail.payment.externalLoan.deducted");
            trail.setUserMessage(userMessage);
            trail.setI18n(true);
            insert(trail);
        }


        // Either branch above has set a non-null balance, so this marks the loan reimbursed right
        // after the deduction that clears it.
        if (this.getOutstandingBalance().isZero()) {
            this.setReimbursed(true);
            if (username != null) {
                Auditable.Trail trail = new Auditable.Trail();
                trail.setUsername(username);
                trail.setMessage("audittrail.payment.externalLoan.reimbursed");
                trail.setUserMessage(userMessage);
                trail.setI18n(true);
                insert(trail);
            }
        }
        return deducted;
    }

    /**
     * Creates a transient replica of the external loan.
     * @return copy of the external loan instance
     */
    @Override
    public ExternalLoan transientReplica() {
        ExternalLoan externalLoan;
        externalLoan = (ExternalLoan) super.transientReplica();
        // The replica receives the same Money object as this loan, not a copy.
        externalLoan.setMonthlyAmountDue(monthlyAmountDue);
        return externalLoan;
    }
}
