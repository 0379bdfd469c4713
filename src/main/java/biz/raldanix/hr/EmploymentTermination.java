/*
 * Models an employee's termination as an employment activity and drives its conclusion workflow.
 * The activity carries a cause, a free-text reason, a dues amount, itemised dues details and an
 * optional payment. conclude checks the user, state, approval and payment prerequisites in order,
 * then marks the linked employee terminated and inactive; undoConclude reverses those employee
 * changes. Dues details live in a list created on first use, are totalled through Detail.sum, and
 * are exposed under the lazy association name duesDetails. The nested Cause enum supplies a
 * message key and a voluntary flag for each way of leaving.
 */
package biz.raldanix.hr;

import biz.raldanix.account.Account;
import biz.raldanix.account.Payment;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.exceptions.IsManUserMissingException;
import biz.raldanix.util.Assure;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

public class EmploymentTermination extends EmploymentActivity {
    private static final long serialVersionUID = 2564629107459529558L;
    public static int ENTITY_ID = 69666;

    /**
     * Association name that getLazyAssociation matches without regard to case; it is the same text
     * as the field name duesDetails.
     */
    public static final String LAZY_DUESDETAILS = "duesDetails";

    private Cause cause;
    private String reason;
    private Date desertionDate;
    private Money dues;
    /**
     * Boxed so that an unknown count can stay null; equals treats two nulls as equal and null
     * against a value as different.
     */
    private Float unusedVacationDays;
    /**
     * Stays null until insert or setDuesDetails supplies a collection; Detail.sum treats null as
     * having no details.
     */
    private Collection<Detail> duesDetails;
    private Payment payment;
    /**
     * When true, conclude refuses to proceed until a payment has been set.
     */
    private boolean generatePayment;

    public EmploymentTermination() {
        // Tags the instance with this class's entity id; both constructors set it.
        keyType = new EntityType(ENTITY_ID);
    }

    public EmploymentTermination(Long id, Long employeeId, Money dues, Cause cause,
                                 Date effectiveDate, boolean postponed, boolean concluded,
                                 boolean conclusionScheduled, boolean active, boolean deleted,
                                 String approvalStatus, Date birthDate, String firstName,
                                 String middleName, String lastName, String employeeType, String departmentName) {
        super(id, employeeId, effectiveDate, postponed, concluded, conclusionScheduled, active,
                deleted, approvalStatus, birthDate, firstName, middleName, lastName, employeeType, departmentName);
        this.cause = cause;
        this.dues = dues;
        // Runs after the super call, so this subclass's entity id replaces any keyType the parent
        // constructor assigned.
        keyType = new EntityType(ENTITY_ID);
    }

    public Cause getCause() {
        return cause;
    }

    public void setCause(Cause cause) {
        this.cause = cause;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Date getDesertionDate() {
        return desertionDate;
    }

    public void setDesertionDate(Date desertionDate) {
        this.desertionDate = desertionDate;
    }

    public Money getDues() {
        return dues;
    }

    public void setDues(Money dues) {
        this.dues = dues;
    }

    public Float getUnusedVacationDays() {
        return unusedVacationDays;
    }

    public void setUnusedVacationDays(Float unusedVacationDays) {
        this.unusedVacationDays = unusedVacationDays;
    }

    public Collection<Detail> getDuesDetails() {
        return duesDetails;
    }

    public void setDuesDetails(Collection<Detail> duesDetails) {
        this.duesDetails = duesDetails;
    }

    /**
     * Appends a detail, creating an ArrayList on first use; a null detail is ignored and returns
     * false. Duplicates are kept, because the list does not check for them.
     */
    public boolean insert(Detail detail) {
        if (detail == null) {
            return false;
        }
        if (duesDetails == null) {
            duesDetails = new ArrayList<Detail>();
        }
        return duesDetails.add(detail);
    }

    /**
     * Totals the amounts of the current details; when no list exists yet, it returns the new Money
     * that Detail.sum starts from.
     */
    public Money getDetailsTotal() throws IsManTypeConversionException {
        return Detail.sum(duesDetails);
    }

    public boolean isGeneratePayment() {
        return generatePayment;
    }

    public void setGeneratePayment(boolean generatePayment) {
        this.generatePayment = generatePayment;
    }

    public Payment getPayment() {
        return payment;
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }

    @Override
    public boolean conclude(String userId) throws IsManException {
        if (ConvertUtils.isBlank(userId)) {
            throw new IsManUserMissingException();
        }
        if (concluded) {
            throw new IsManException("error.hr.employment.termination.concluded");
        }
        if (!isApproved()) {
            throw new IsManException("error.hr.employment.termination.not.approved");
        }
        if (postponed) {
            throw new IsManException("error.hr.employment.termination.postponed");
        }
        Assure.notEmpty(approvals, "There were no approvals assigned to this employment termination");
        if (generatePayment && payment == null) {
            throw new IsManException("error.hr.employment.termination.payment.not.generated");
        }
        // The employee's termination date is this activity's effective date, not the desertion
        // date.
        getEmployee().setTerminatedDate(effectiveDate);
        getEmployee().setActive(false);
        // String.valueOf records a missing cause as the text null instead of failing.
        getEmployee().insertAuditTrail(userId, "audittrail.terminated", String.valueOf(cause));
        // The flag is set only after the employee updates, and the activity's own audit entry
        // comes after it.
        this.concluded = true;
        this.insertAuditTrail(userId, "audittrail.concluded");
        return true;
    }

    /**
     * Reverses conclude on the employee by clearing the terminated date, reactivating the employee
     * and writing audit entries. Unlike conclude, it checks neither approval nor payment and
     * leaves any payment in place. It refuses when the activity is not concluded or when it is
     * postponed.
     */
    public boolean undoConclude(String userId) throws IsManException {
        if (ConvertUtils.isBlank(userId)) {
            throw new IsManUserMissingException();
        }
        if (!concluded) {
            throw new IsManException("error.hr.employment.termination.not.concluded");
        }
        if (postponed) {
            throw new IsManException("error.hr.employment.termination.postponed");
        }
        getEmployee().setTerminatedDate(null);
        getEmployee().setActive(true);
        getEmployee().insertAuditTrail(userId, "audittrail.termination.undone");
        this.concluded = false;
        this.insertAuditTrail(userId, "audittrail.conclusion.undone");
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EmploymentTermination)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        EmploymentTermination that = (EmploymentTermination) o;

        if (isGeneratePayment() != that.isGeneratePayment()) {
            return false;
        }
        // When both values are present, Float.compare compares them by value, so two separate
        // boxed 2.5 values match. Otherwise a reference test is enough, and it is true only when
        // both are null.
        if (getUnusedVacationDays() != null && that.getUnusedVacationDays() != null
                ? Float.compare(that.getUnusedVacationDays(), getUnusedVacationDays()) != 0
                : getUnusedVacationDays() != that.getUnusedVacationDays()) {
            return false;
        }
        // Each enum constant is a single instance, so an identity comparison is exact and also
        // handles null.
        if (getCause() != that.getCause()) {
            return false;
        }
        if (getDues() != null ? !getDues().equals(that.getDues()) : that.getDues() != null) {
            return false;
        }
        if (getReason() != null ? !getReason().equals(that.getReason()) : that.getReason() != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (getCause() != null ? getCause().hashCode() : 0);
        result = 31 * result + (getReason() != null ? getReason().hashCode() : 0);
        result = 31 * result + (getDues() != null ? getDues().hashCode() : 0);
        result = 31 * result + (getUnusedVacationDays() != null ? getUnusedVacationDays().hashCode() : 0);
        result = 31 * result + (isGeneratePayment() ? 1 : 0);

        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(512);
        sb.append(super.toString()).append('\'');
        sb.append(getClass().getName());
        sb.append('@');
        sb.append(Integer.toHexString(hashCode()));
        sb.append("[ cause=").append(cause);
        sb.append(", reason='").append(reason).append('\'');
        sb.append(", desertionDate=").append(desertionDate).append('\'');
        sb.append(", dues=").append(dues);
        sb.append(", unusedVacationDays=").append(unusedVacationDays);
        sb.append(", duesDetails=").append(duesDetails);
        sb.append(", generatePayment=").append(generatePayment);
        sb.append(" ]");
        return sb.toString();
    }

    @Override
    public Object[] getLazyAssociation(String name) throws NoSuchMethodException {
        if (LAZY_DUESDETAILS.equalsIgnoreCase(name)) {
            return new Object[]{duesDetails};
        } else {
            return super.getLazyAssociation(name);
        }
    }

    /**
     * One line of a dues breakdown, holding an account, a description, an amount and a reference
     * key. Ordering uses only the description, while equality uses the account number,
     * description, amount and reference key.
     */
    public static class Detail implements Serializable, Comparable {
        private static final long serialVersionUID = 1964518923695585340L;
        private Account account;
        private String description;
        private Money amount;
        private Long refKey;

        public Detail() {
        }

        /**
         * Private, so outside code builds instances through getInstance; refKey is left null.
         */
        private Detail(Account account, String description, Money amount) {
            this.account = account;
            this.amount = amount;
            this.description = description;
        }

        public static Detail getInstance() {
            return new Detail();
        }

        public static Detail getInstance(Account account, String description, Money amount) {
            return new Detail(account, description, amount);
        }

        public Account getAccount() {
            return account;
        }

        public void setAccount(Account account) {
            this.account = account;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public Money getAmount() {
            return amount;
        }

        public void setAmount(Money amount) {
            this.amount = amount;
        }

        public Long getRefKey() {
            return refKey;
        }

        public void setRefKey(Long refKey) {
            this.refKey = refKey;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Detail detail = (Detail) o;
            if (getAccount() == null && detail.getAccount() != null
                    || getAccount() != null && detail.getAccount() == null) {
                return false;
            }
            if (getAccount() != null) {
                if (getAccount().getNumber() == null && detail.getAccount().getNumber() != null
                        || getAccount().getNumber() != null && detail.getAccount().getNumber() == null) {
                    return false;
                }
                if (getAccount().getNumber() != null
                        && !getAccount().getNumber().equals(detail.getAccount().getNumber())) {
                    return false;
                }
            }
            if (getDescription() != null ? !getDescription().equals(detail.getDescription()) : detail.getDescription() != null) {
                return false;
            }
            if (getAmount() != null ? !getAmount().equals(detail.getAmount()) : detail.getAmount() != null) {
                return false;
            }
            if (getRefKey() != null ? !getRefKey().equals(detail.getRefKey()) : detail.getRefKey() != null) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Hashes the account number rather than the account, mirroring equals, so two details
            // with different account objects but the same number hash alike.
            int result = 0;
            result = 29 * result + (getAccount() != null && getAccount().getNumber() != null
                    ? getAccount().getNumber().hashCode() : 0);
            result = 29 * result + (getDescription() != null ? getDescription().hashCode() : 0);
            result = 29 * result + (getAmount() != null ? getAmount().hashCode() : 0);
            result = 29 * result + (getRefKey() != null ? getRefKey().hashCode() : 0);

            return result;
        }

        @Override
        public int compareTo(Object o) {
            // Orders by description using locale-sensitive French collation instead of raw
            // character order. An argument that is not a Detail fails the cast with
            // ClassCastException.
            return Collator.getInstance(Locale.FRENCH).compare(description, ((Detail) o).getDescription());

        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(512);
            sb.append(this.getClass().getName());
            sb.append('@');
            sb.append(Integer.toHexString(hashCode()));
            sb.append("[ account=").append(account);
            sb.append(", description='").append(description).append('\'');
            sb.append(", amount=").append(amount);
            sb.append(" ]");
            return sb.toString();
        }

        /**
         * Creates one new Money and calls add on it with each detail's amount in iteration order,
         * then returns that instance. A null collection skips the loop.
         */
        public static Money sum(Collection<Detail> detailCollection) throws IsManTypeConversionException {
            Money total = new Money();
            if (detailCollection != null) {
                for (Detail detail : detailCollection) {
                    total.add(detail.getAmount());
                }
            }
            return total;
        }

    }

    /**
     * Each constant pairs a display message key with a voluntary flag; Resignation, Desertion,
     * EndOfContract and Death are the ones flagged voluntary.
     */
    public enum Cause {
        Resignation("hr.employmentTermination.cause.Resignation", true),
        Retirement("hr.employmentTermination.cause.Retirement", false),
        Discharge("hr.employmentTermination.cause.Discharge", false),
        Layoff("hr.employmentTermination.cause.Layoff", false),
        Shutdown("hr.employmentTermination.cause.Shutdown", false),
        Desertion("hr.employmentTermination.cause.Desertion", true),
        EndOfContract("hr.employmentTermination.cause.EndOfContract", true),
        Death("hr.employmentTermination.cause.Death", true),
        Other("hr.employmentTermination.cause.Other", false);

        private String key;
        private boolean voluntary;

        Cause(String key, boolean voluntary) {
            this.key = key;
            this.voluntary = voluntary;
        }

        public String getI18nKey() {
            return key;
        }

        public boolean isVoluntary() {
            return voluntary;
        }

        public boolean isDesertion() {
            return this == Desertion;
        }

        public boolean isEndOfContract() {
            return this == EndOfContract;
        }

        public boolean isDeath() {
            return this == Death;
        }
    }

}
