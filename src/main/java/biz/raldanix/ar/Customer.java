/*
 * Declares a customer record: company and representative details, a secondary contact, a recurring
 * charge, payment terms, deactivation date, pictures, and a collection of per-fiscal-year payment
 * rows. Two nested types support it. PaymentTerms gives each term a message key. PaymentsToDate is
 * one row of fiscal year, description and amount, and only the year decides whether two rows are
 * equal. Rows are changed through addYtdDetail and removeYtdDetail, which pass a job text and a
 * Money amount into the Money arithmetic of the matching row.
 */
package biz.raldanix.ar;

import biz.raldanix.account.Account;
import biz.raldanix.base.Address;
import biz.raldanix.base.Auditable;
import biz.raldanix.base.Identification;
import biz.raldanix.base.Image;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.util.Money;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

public interface Customer extends Auditable {

    String getName();

    void setName(String name);

    String getBusinessType();

    void setBusinessType(String businessType);

    String getRepTitle();

    void setRepTitle(String repTitle);

    String getRepName();

    void setRepName(String repName);

    String getRepNationality();

    void setRepNationality(String repNationality);

    String getRepPhone();

    void setRepPhone(String repPhone);

    String getSecondaryContact();

    void setSecondaryContact(String secondaryContact);

    String getSecondaryContactTitle();

    void setSecondaryContactTitle(String title);

    String getSecondaryContactPhone();

    void setSecondaryContactPhone(String phone);

    Money getRecurringAmount();

    void setRecurringAmount(Money amount);

    String getRecurringAmountDescription();

    void setRecurringAmountDescription(String reason);

    String getAccountNo();

    void setAccountNo(String accountNo);

    Identification getIdentification();

    void setIdentification(Identification id);

    Address getAddress();

    void setAddress(Address address);

    String getEmail();

    void setEmail(String email);

    Account getPreferredAccount();

    void setPreferredAccount(Account account);

    PaymentTerms getPaymentTerms();

    void setPaymentTerms(PaymentTerms terms);

    boolean isCashTerm();

    boolean isCreditTerm();


    Date getDeactivationDate();

    void setDeactivationDate(Date date);


    Collection<PaymentsToDate> getPaymentsToDate();

    void setPaymentsToDate(Collection<PaymentsToDate> paymentsToDate);

    /**
     * The checked exception is the one PaymentsToDate.add and subtract declare for their Money
     * arithmetic, and it passes straight through to the caller.
     */
    void addYtdDetail(int fiscalYear, String job, Money amount) throws IsManTypeConversionException;

    void removeYtdDetail(int fiscalYear, String job, Money amount) throws IsManTypeConversionException;


    Collection<Image> getPictures();

    void setPictures(Collection<Image> pictures);

    void insert(Image image);

    String getText();


    enum PaymentTerms {

        /**
         * Each constant carries the message key used to display it; the key is fixed at
         * construction and read back through getI18nKey.
         */
        CASH("customer.paymentTerms.cash"), CREDIT("customer.paymentTerms.credit"), NOPAY("customer.paymentTerms.nopay");

        String key;
        PaymentTerms(String i18nKey) {
            this.key = i18nKey;
        }

        public String getI18nKey() {
            return key;
        }
    }

    /**
     * One row of payments for a fiscal year and a description. getInstance sets year and
     * description but leaves amount null. The public no-argument constructor leaves every field
     * unset.
     */
    class PaymentsToDate implements Comparable, Serializable {
        private static final long serialVersionUID = 8354841119230848871L;

        private int fiscalYear;
        private String description;

        private Money amount;

        public PaymentsToDate() {
        }

        private PaymentsToDate(int year, String desc) {
            this.fiscalYear = year;
            this.description = desc;
        }

        public static PaymentsToDate getInstance(int fiscalYear, String desc) {
            return new PaymentsToDate(fiscalYear, desc);
        }

        public int getFiscalYear() {
            return fiscalYear;
        }

        public void setFiscalYear(int fiscalYear) {
            this.fiscalYear = fiscalYear;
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


        /**
         * Only the fiscal year decides equality, so a 2023 row for one job equals a 2023 row for
         * another job whatever their amounts; hashCode returns the bare year to stay consistent
         * with this.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PaymentsToDate paymentsToDate = (PaymentsToDate) o;

            if (getFiscalYear() != paymentsToDate.getFiscalYear())
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            return getFiscalYear();
        }

        /**
         * Orders rows by ascending fiscal year, e.g. 2021 against 2023 gives -2; rows of the same
         * year compare as 0 whatever their description, and an argument that is not a
         * PaymentsToDate throws ClassCastException on the cast.
         */
        public int compareTo(Object o) {
            return fiscalYear - ((PaymentsToDate) o).getFiscalYear();
        }


        /**
         * Delegates to the held Money, so amount must have been set first, or the call throws
         * NullPointerException; the same holds for subtract below.
         */
        public void add(Money amount) throws IsManTypeConversionException {
            this.amount.add(amount);
        }

        public void subtract(Money amount) throws IsManTypeConversionException {
            this.amount.subtract(amount);
        }
    }

}
