/*
 * Holds a customer's details as plain fields behind the Customer interface, with id and entity
 * type passed up to AuditableBean by the constructors. Beyond the accessors, the logic sits in the
 * per-year payment rows. insertYtdDetail and removeYtdDetail both locate a row through
 * getYtdDetail, which matches on fiscal year plus a case-insensitive description and otherwise
 * returns a detached row with no amount. Inserting attaches a new row or adds to an existing one,
 * and removing subtracts and drops a row whose amount reaches zero. Equality and hashing use a
 * fixed set of scalar fields, and ordering is by name under French collation.
 */
package biz.raldanix.ar;

import biz.raldanix.account.Account;
import biz.raldanix.base.Address;
import biz.raldanix.base.AuditableBean;
import biz.raldanix.base.EntityType;
import biz.raldanix.base.Identification;
import biz.raldanix.base.Image;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.util.Money;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class CustomerImpl extends AuditableBean implements Customer {

    private static final long serialVersionUID = 8669520442362974315L;

    /**
     * Each constant repeats the name of a field of this class, and LAZY_ADDRESS_PHONES names the
     * phones path beneath address.
     */
    public static final String LAZY_IDENTIFICATION = "identification";
    public static final String LAZY_ADDRESS = "address";
    public static final String LAZY_ADDRESS_PHONES = "address.phones";
    public static final String LAZY_PREFERRED_ACCOUNT = "preferredAccount";
    public static final String LAZY_PAYMENTS_TO_DATE = "paymentsToDate";
    public static final String LAZY_PICTURES = "pictures";


    private String name;
    private String businessType;

    private String repTitle;
    private String repName;
    private String repNationality;
    private String repPhone;

    private String secondaryContact;
    private String secondaryContactTitle;
    private String secondaryContactPhone;

    /**
     * Recurring payment due from the customer
     */
    private Money recurringAmount;
    /**
     * Description of the recurring payment: quarterly, yearly, etc.
     */
    private String recurringAmountDescription;

    /**
     * Preferred payment account for customer in vendor's chart of accounts.
     */
    protected Account preferredAccount;

    /**
     * The account number by which the customer identifies the invoicing vendor.
     */
    private String accountNo;

    protected Identification identification;

    protected Address address;

    protected String email;


    /**
     * May be null, in which case isCashTerm and isCreditTerm both return false.
     */
    protected PaymentTerms terms;
    
    protected Date deactivationDate;

    /**
     * Stays null until the first insertYtdDetail with a non-null job and amount creates an
     * ArrayList. setPaymentsToDate can swap in any collection, but removeYtdDetail needs its
     * iterator to support remove.
     */
    protected Collection<Customer.PaymentsToDate> paymentsToDate;

    protected Collection<Image> pictures;

    
    public CustomerImpl() {
    }

    /**
     * Other constructors chain here, so id and type always reach AuditableBean before any other
     * field is set.
     */
    public CustomerImpl(Long id, EntityType type, String name, String accountNo, String repName) {
        super(id, type);
        this.name = name;
        this.accountNo = accountNo;
        this.repName = repName;
    }

    /**
     * active is an inherited field from AuditableBean and is assigned directly; eol is stored as
     * the deactivation date.
     */
    public CustomerImpl(Long id, EntityType type, String name, Date eol, String accountNo, String repName, boolean active) {
        this(id, type, name, accountNo, repName);
        this.deactivationDate = eol;
        this.active = active;
    }

    public CustomerImpl(Long id, EntityType type, String name, String businessType, Date eol, String accountNo, String repName, boolean active) {
        this(id, type, name, accountNo, repName);
        this.businessType = businessType;
        this.deactivationDate = eol;
        this.active = active;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getRepTitle() {
        return repTitle;
    }

    public void setRepTitle(String repTitle) {
        this.repTitle = repTitle;
    }

    public String getRepName() {
        return repName;
    }

    public void setRepName(String repName) {
        this.repName = repName;
    }

    public String getRepNationality() {
        return repNationality;
    }

    public void setRepNationality(String repNationality) {
        this.repNationality = repNationality;
    }

    public String getRepPhone() {
        return repPhone;
    }

    public void setRepPhone(String repPhone) {
        this.repPhone = repPhone;
    }

    public String getSecondaryContact() {
        return secondaryContact;
    }

    public void setSecondaryContact(String secondaryContact) {
        this.secondaryContact = secondaryContact;
    }

    public String getSecondaryContactTitle() {
        return secondaryContactTitle;
    }

    public void setSecondaryContactTitle(String secondaryContactTitle) {
        this.secondaryContactTitle = secondaryContactTitle;
    }

    public String getSecondaryContactPhone() {
        return secondaryContactPhone;
    }

    public void setSecondaryContactPhone(String secondaryContactPhone) {
        this.secondaryContactPhone = secondaryContactPhone;
    }

    public Money getRecurringAmount() {
        return recurringAmount;
    }

    public void setRecurringAmount(Money recurringAmount) {
        this.recurringAmount = recurringAmount;
    }

    public String getRecurringAmountDescription() {
        return recurringAmountDescription;
    }

    public void setRecurringAmountDescription(String recurringAmountDescription) {
        this.recurringAmountDescription = recurringAmountDescription;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public Identification getIdentification() {
        return identification;
    }

    public void setIdentification(Identification identification) {
        this.identification = identification;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Account getPreferredAccount() {
        return preferredAccount;
    }

    public void setPreferredAccount(Account preferredAccount) {
        this.preferredAccount = preferredAccount;
    }

    public PaymentTerms getPaymentTerms() {
        return terms;
    }

    public void setPaymentTerms(PaymentTerms terms) {
        this.terms = terms;
    }

    /**
     * Compares against the enum constant by identity, so null terms and NOPAY both give false here
     * and in isCreditTerm.
     */
    public boolean isCashTerm() {
        return (terms == PaymentTerms.CASH);
    }

    public boolean isCreditTerm() {
        return (terms == PaymentTerms.CREDIT);
    }

    public Date getDeactivationDate() {
        return deactivationDate;
    }

    public void setDeactivationDate(Date eol) {
        this.deactivationDate = eol;
    }

    public Collection<PaymentsToDate> getPaymentsToDate() {
        return paymentsToDate;
    }

    public void setPaymentsToDate(Collection<PaymentsToDate> paymentsToDate) {
        this.paymentsToDate = paymentsToDate;
    }

    /**
     * Delegates to insertYtdDetail, so a null detail or amount is ignored there rather than
     * rejected.
     */
    public void addYtdDetail(int fiscalYear, String detail, Money xpense) throws IsManTypeConversionException {
        insertYtdDetail(fiscalYear, detail, xpense);
    }

    public void removeYtdDetail(int fiscalYear, String job, Money amount) throws IsManTypeConversionException {
        if (paymentsToDate != null && !paymentsToDate.isEmpty()) {
            // getYtdDetail never returns null. When nothing matches, it returns a detached row
            // with no amount, which the null-amount check skips, so removing an unknown year and
            // job changes nothing.
            PaymentsToDate retval = getYtdDetail(fiscalYear, job);
            if (retval != null && retval.getAmount() != null) {
                retval.subtract(amount);
                // The zero test reads the same row after subtract. With 100 stored, removing 100
                // leaves zero and the row is dropped; removing 40 keeps the row.
                if (retval.getAmount().isZero()) {
                    // Removes by reference through the iterator rather than with
                    // Collection.remove. PaymentsToDate.equals matches on fiscal year alone, so
                    // Collection.remove could drop a different description of the same year.
                    for (Iterator<PaymentsToDate> it = paymentsToDate.iterator(); it.hasNext(); ) {
                        if (it.next() == retval) {
                            it.remove();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the matching entry by fiscal year and description, or a new unattached one without amount.
     */
    public PaymentsToDate getYtdDetail(int fiscalYear, String job) {
        PaymentsToDate retval = null;
        if (paymentsToDate != null && !paymentsToDate.isEmpty()) {
            for (PaymentsToDate paymentsToDate : paymentsToDate) {
                // A row matches on the same year and a description equal ignoring case, so "Audit"
                // finds "AUDIT". job must be non-null once the list holds rows, or
                // equalsIgnoreCase throws, and rows with a null description never match.
                if (paymentsToDate.getFiscalYear() == fiscalYear && job.equalsIgnoreCase(paymentsToDate.getDescription())) {
                    retval = paymentsToDate;
                    break;
                }
            }
        }
        // The fresh row is not added to paymentsToDate; insertYtdDetail attaches it only after
        // giving it an amount.
        if (retval == null) retval = PaymentsToDate.getInstance(fiscalYear, job);
        return retval;
    }

    /**
     * Adds amount to the row for this fiscal year and job, creating the row when none matches. A
     * null job or amount makes the call do nothing.
     */
    public void insertYtdDetail(int fiscalYear, String job, Money amount) throws IsManTypeConversionException {
        if (job != null && amount != null) {
            if (paymentsToDate == null) paymentsToDate = new ArrayList<PaymentsToDate>();
            PaymentsToDate retval = getYtdDetail(fiscalYear, job);
            // A null amount marks the detached row from getYtdDetail. Example: inserting 2023
            // "Audit" 100 attaches a new row holding 100; then inserting 2023 "audit" 50 finds
            // that row and calls add(50) on it.
            if (retval.getAmount() == null) {
                // The caller's Money object becomes the row's amount by reference, since setAmount
                // assigns it directly.
                retval.setAmount(amount);
                paymentsToDate.add(retval);
            } else {
                retval.add(amount);
            }
        }
    }

    public Collection<Image> getPictures() {
        return pictures;
    }

    public void setPictures(Collection<Image> pictures) {
        this.pictures = pictures;
    }

    public void insert(Image image) {
    }

    /**
     * The display text is the name alone and is null when no name is set.
     */
    public String getText() {
        return this.name;
    }

    /**
     * Compares accountNo, businessType, deactivationDate, email, name, repName and repTitle
     * null-safely, and the terms by identity, which suffices for enum constants. The id, contact
     * extras, address, identification and collections are not consulted, so two customers with
     * different ids but these same values are equal. Any subclass instance passes the instanceof
     * test.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CustomerImpl)) return false;

        CustomerImpl customer = (CustomerImpl) o;

        if (getAccountNo() != null ? !getAccountNo().equals(customer.getAccountNo()) : customer.getAccountNo() != null)
            return false;
        if (getBusinessType() != null ? !getBusinessType().equals(customer.getBusinessType()) : customer.getBusinessType() != null)
            return false;
        if (getDeactivationDate() != null ? !getDeactivationDate().equals(customer.getDeactivationDate()) : customer.getDeactivationDate() != null)
            return false;
        if (getEmail() != null ? !getEmail().equals(customer.getEmail()) : customer.getEmail() != null)
            return false;
        if (getName() != null ? !getName().equals(customer.getName()) : customer.getName() != null)
            return false;
        if (getRepName() != null ? !getRepName().equals(customer.getRepName()) : customer.getRepName() != null)
            return false;
        if (getRepTitle() != null ? !getRepTitle().equals(customer.getRepTitle()) : customer.getRepTitle() != null)
            return false;

        if (getPaymentTerms() != customer.getPaymentTerms()) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the same eight fields that equals checks with the multiplier 31, so equal
        // customers get equal hashes. Every one of these fields has a setter, so changing one
        // after the object is put in a hash-based collection leaves it under its old hash there.
        int result = getName() != null ? getName().hashCode() : 0;
        result = 31 * result + (getBusinessType() != null ? getBusinessType().hashCode() : 0);
        result = 31 * result + (getRepTitle() != null ? getRepTitle().hashCode() : 0);
        result = 31 * result + (getRepName() != null ? getRepName().hashCode() : 0);
        result = 31 * result + (getAccountNo() != null ? getAccountNo().hashCode() : 0);
        result = 31 * result + (getEmail() != null ? getEmail().hashCode() : 0);
        result = 31 * result + (getPaymentTerms() != null ? getPaymentTerms().hashCode() : 0);
        result = 31 * result + (getDeactivationDate() != null ? getDeactivationDate().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Starts with room for 512 characters and grows as needed. Each field, the two collections
        // included, is printed through its own toString, and null fields print as null.
        final StringBuilder sb = new StringBuilder(512);
        sb.append("CustomerImpl");
        sb.append("{name='").append(name).append('\'');
        sb.append(", businessType='").append(businessType).append('\'');
        sb.append(", repTitle='").append(repTitle).append('\'');
        sb.append(", repName='").append(repName).append('\'');
        sb.append(", repNationality='").append(repNationality).append('\'');
        sb.append(", repPhone='").append(repPhone).append('\'');
        sb.append(", secondaryContact='").append(secondaryContact).append('\'');
        sb.append(", secondaryContactTitle='").append(secondaryContactTitle).append('\'');
        sb.append(", secondaryContactPhone='").append(secondaryContactPhone).append('\'');
        sb.append(", recurringAmount=").append(recurringAmount);
        sb.append(", recurringAmountDescription='").append(recurringAmountDescription).append('\'');
        sb.append(", accountNo='").append(accountNo).append('\'');
        sb.append(", identification=").append(identification);
        sb.append(", address=").append(address);
        sb.append(", email='").append(email).append('\'');
        sb.append(", preferredAccount=").append(preferredAccount);
        sb.append(", terms=").append(terms);
        sb.append(", deactivationDate=").append(deactivationDate);
        sb.append(", paymentsToDate=").append(paymentsToDate);
        sb.append(", pictures=").append(pictures);
        sb.append('}');
        return sb.toString();
    }

    public int compareTo(Object o) {
        // Orders by name with a French-locale Collator, so accented letters sort by that locale's
        // rules rather than by character code. An argument that is not a Customer throws
        // ClassCastException on the cast.
        return Collator.getInstance(Locale.FRENCH).compare(name, ((Customer) o).getName());
    }

}
