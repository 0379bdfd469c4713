/*
 * Gathers the employee Payment items that make up one government withholding remittance,
 * identified by a type string and a TimePeriod, and works out what is owed. calculate sums each
 * item's deduction for the type in HTG, converting items paid in another currency, and getTotal
 * adds the adjustment, the interest and the quitance and timbre fees. calculateTimbre derives the
 * timbre fee from the item total and stores it, so it must run before getTotal if that fee is to
 * be counted. The rest produces French titles and period text, lazy-load lookups by association
 * name, and two orderings.
 */
package biz.raldanix.payroll;

import biz.raldanix.account.Account;
import biz.raldanix.account.Payment;
import biz.raldanix.account.PaymentPayeeComparator;
import biz.raldanix.account.TimePeriod;
import biz.raldanix.base.Databean;
import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * A wrapper for a Payment of government withholdings and Taxes.
 *
 * <ul>
 * <li>TMS - Taxe sur masse salariale</li>
 * <li>IRI - Impot sur le revenu : Retenues à la source sur les salaires des employés</li>
 * <li>CFGDCT - Contribution pour les collectivités</li>
 * <li>IRI - Impot sur le revenu (bonus)</li>
 * <li>CAS - Caisse d'assitance sociale : Retenues à la source sur les salaires des employés</li>
 * <li>ONA - Office Nationale d'Assurance : Retenues à la source sur les salaires des employés</li>
 * <li>Assurance médicale</li>
 * <li>OFATMA</li>
 * </ul>
 */

public class WithholdingPayment extends DatabeanImpl {
    public static int ENTITY_ID = 4073;
    private static final long serialVersionUID = -437153289982659494L;
    /**
     * Association names accepted by getLazyAssociation, matched regardless of case; the dotted
     * names reach through payment or items.
     */
    public static final String LAZY_TIME_PERIOD = "timePeriod";
    public static final String LAZY_PAYMENT = "payment";
    public static final String LAZY_PAYMENT_CREDITACCOUNT = "payment.creditAccount";
    public static final String LAZY_PAYMENT_DEBITACCOUNT = "payment.debitAccount";
    public static final String LAZY_PAYMENT_BANKACCOUNT = "payment.bankAccount";
    public static final String LAZY_INTEREST_ACCOUNT = "interestAccount";
    public static final String LAZY_ITEMS = "items";
    public static final String LAZY_ITEMS_DEDUCTION = "items.deduction";

    public static Money DROIT_DE_QUITANCE_AMOUNT = new Money(12.00, "HTG");
    /**
     * Rate for the timbre fee in calculateTimbre: 0.1% of the base, so 50,000 HTG gives 50 HTG.
     */
    public static double DROIT_DE_TIMBRE_FACTOR = .001;
    public static String INTEREST_KEY = "Intérêt";
    public static String QUITANCE_KEY = "Quitance";
    public static String TIMBRE_KEY = "Timbre";
    public static String EMPLOYEE_CONTRIBUTION_KEY = "Employés";
    public static String EMPLOYER_CONTRIBUTION_KEY = "Employeur";


    /**
     * Selects which deduction amount is totalled and which title is shown; the title methods
     * recognise "TMS Employeur", "IRI", "IRI Bonus", "CFGDCT", "CAS", "Assurance", "ONA" and
     * "OFATMA".
     */
    private String type;
    private TimePeriod timePeriod;
    private Payment payment;
    /**
     * Member payments; insertItem creates the collection as a TreeSet, so added payments must be
     * mutually comparable and iterate in Payment's natural order.
     */
    private Collection<Payment> items;
    private Money droitDeQuitance;
    private Money droitDeTimbre;
    private Account interestAccount;
    private Money interestAmount;
    private String interestReason;
    private Money adjustment;
    private String adjustmentDescription;

    public WithholdingPayment() {
        setKeyType(new EntityType(ENTITY_ID));
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Long French heading for the type, in which the IRI types are labelled ISR; an unknown or
     * null type gives an empty string.
     */
    public String getDisplayTitle() {
        String text = "";
        if ("TMS Employeur".equals(this.type)) {
            text = "TMS - Taxe sur masse salariale";
        } else if ("IRI".equals(this.type)) {
            text = "ISR - Impot sur le revenu : Retenues à la source sur les salaires des employés";
        } else if ("CFGDCT".equals(this.type)) {
            text = "CFGDCT - Contribution pour les collectivités";
        } else if ("IRI Bonus".equals(this.type)) {
            text = "ISR - Impot sur le revenu - Bonus : Retenues à la source sur les salaires des employés";
        } else if ("CAS".equals(this.type)) {
            text = "CAS - Caisse d'assitance sociale : Retenues à la source sur les salaires des employés";
        } else if ("Assurance".equals(this.type)) {
            text = "Assurance médicale";
        } else if ("ONA".equals(this.type)) {
            text = "ONA - Office Nationale d'Assurance : Retenues à la source sur les salaires des employés";
        } else if ("OFATMA".equals(this.type)) {
            text = "OFATMA";
        }
        return text;
    }

    /**
     * Same mapping as getDisplayTitle but without the withholding-at-source suffix;
     * WithholdingPaymentComparator also uses it as part of its sort key.
     */
    public String getTitle() {
        String text = "";
        if ("TMS Employeur".equals(this.type)) {
            text = "TMS - Taxe sur masse salariale";
        } else if ("IRI".equals(this.type)) {
            text = "ISR - Impot sur le revenu";
        } else if ("CFGDCT".equals(this.type)) {
            text = "CFGDCT - Contribution pour les collectivités";
        } else if ("IRI Bonus".equals(this.type)) {
            text = "ISR - Impot sur le revenu - Bonus";
        } else if ("CAS".equals(this.type)) {
            text = "CAS - Caisse d'assitance sociale";
        } else if ("Assurance".equals(this.type)) {
            text = "Assurance médicale";
        } else if ("ONA".equals(this.type)) {
            text = "ONA - Office Nationale d'Assurance";
        } else if ("OFATMA".equals(this.type)) {
            text = "OFATMA";
        }
        return text;
    }

    public TimePeriod getTimePeriod() {
        return timePeriod;
    }

    public void setTimePeriod(TimePeriod timePeriod) {
        this.timePeriod = timePeriod;
    }

    public Money getDroitDeQuitance() {
        return droitDeQuitance;
    }

    public void setDroitDeQuitance(Money droitDeQuitance) {
        this.droitDeQuitance = droitDeQuitance;
    }

    public Money getDroitDeTimbre() {
        return droitDeTimbre;
    }

    public void setDroitDeTimbre(Money droitDeTimbre) {
        this.droitDeTimbre = droitDeTimbre;
    }

    public Account getInterestAccount() {
        return interestAccount;
    }

    public void setInterestAccount(Account interestAccount) {
        this.interestAccount = interestAccount;
    }

    public Money getInterestAmount() {
        return interestAmount;
    }

    public void setInterestAmount(Money interestAmount) {
        this.interestAmount = interestAmount;
    }

    public String getInterestReason() {
        return interestReason;
    }

    public void setInterestReason(String interestReason) {
        this.interestReason = interestReason;
    }

    public Money getAdjustment() {
        return adjustment;
    }

    public void setAdjustment(Money adjustment) {
        this.adjustment = adjustment;
    }

    public String getAdjustmentDescription() {
        return adjustmentDescription;
    }

    public void setAdjustmentDescription(String adjustmentDescription) {
        this.adjustmentDescription = adjustmentDescription;
    }

    public Payment getPayment() {
        return payment;
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }

    public Collection<Payment> getItems() {
        return items;
    }

    public void setItems(Collection<Payment> items) {
        this.items = items;
    }

    /**
     * Adds a payment unless one with an equal key is already present, creating the set on first
     * use. The key check in has scans the whole set and does not depend on the set's own ordering.
     */
    public void insertItem(Payment payment) {
        if (this.items == null) {
            this.items = new TreeSet<Payment>();
        }
        if (!this.has(payment)) {
            this.items.add(payment);
        }
    }

    /**
     * Returns a new set ordered by PaymentPayeeComparator, or null when there are no items. Items
     * that this comparator ranks as equal appear only once in the result.
     */
    public Collection getItemsSortedByName() {
        Collection col = null;
        if (this.items != null) {
            col = new TreeSet(new PaymentPayeeComparator());
            col.addAll(this.items);
        }
        return col;
    }

    /**
     * Scans the items comparing keys and stops at the first match; returns false for a null
     * payment or when there are no items.
     */
    public boolean has(Payment payment) {
        boolean hasIt = false;
        if (items != null && payment != null) {
            Iterator iter = items.iterator();
            while (iter.hasNext()) {
                Payment i = (Payment) iter.next();
                if (payment.getKey().equals(i.getKey())) {
                    hasIt = true;
                    break;
                }
            }
        }
        return hasIt;
    }

    /**
     * The payment's net amount less any nonzero interest, e.g. net 1,200 with interest 200 gives
     * 1,000. Returns null when there is no payment or no net amount, and Money conversion errors
     * are rethrown as IsManException.
     */
    public Money getNetBeforeInterest() throws IsManException {
        Money result = null;
        if (this.payment != null && payment.getNetAmount() != null) {
            result = new Money(payment.getNetAmount());
            if (interestAmount != null && interestAmount.getAmount() != 0) {
                try {
                    result.subtract(interestAmount);
                } catch (IsManTypeConversionException e) {
                    throw new IsManException(e.getMessage());
                }
            }
        }
        return result;
    }

    public Money getItemTotal() throws IsManException {
        return this.calculate();
    }

    /**
     * Returns null when there are no items, otherwise the HTG sum of each item's deduction amount
     * for this type. Items whose deduction is null or empty are skipped. When an item's net amount
     * is not in HTG, its amount is scaled by that deduction's exchange multiplier, so 10 at a
     * multiplier of 130 adds 1,300.
     */
    public Money calculate() throws IsManTypeConversionException {
        Money result = null;
        if (items != null && !items.isEmpty()) {
            result = new Money("HTG");
            Money amount = null;
            for (Payment p : items) {
                // if an item is in error then its deduction will be null or isEmpty() and should be excluded
                // from the total amount that is being paid in the WithholdingPayment
                if (p.getDeduction() == null || (p.getDeduction() != null && p.getDeduction().isEmpty())) {
                    continue;
                }
                amount = p.getDeduction().getAmountFor(this.type);
                if (amount != null && !("HTG".equals(p.getNetAmount().getCurrencyCode()))) {
                    // The currency tested is that of the payment's net amount. The amount is
                    // rebuilt as a new Money before multiplyBy, so the scaling acts on that new
                    // object and not on the one the deduction returned.
                    amount = new Money(amount.getAmount(), amount.getCurrencyCode());
                    amount.multiplyBy(p.getDeduction().getHtgExhangeMultiplier());
                }
                if (amount != null) {
                    result.add(amount);
                }
            }
        }
        return result;
    }

    /**
     * Employee share only, and only for the ONA and Assurance types; any other type, or no items,
     * gives null. Skipping and HTG conversion follow calculate, and the amount is reset on each
     * pass so one item's value is never added again for the next.
     */
    public Money getItemTotalEmployeeContribution() throws IsManException {
        Money result = null;
        if (type != null && ("ONA".equals(type) || "Assurance".equals(type))) {
            if (items != null && !items.isEmpty()) {
                result = new Money("HTG");
                Money amount = null;
                for (Payment p : items) {
                    amount=null;
                    // if an item is in error then its deduction will be null or isEmpty() and should be excluded
                    // from the total amount that is being paid in the WithholdingPayment
                    if (p.getDeduction() == null || (p.getDeduction() != null && p.getDeduction().isEmpty())) {
                        continue;
                    }

                    if ("ONA".equals(type)) {
                        amount = p.getDeduction().getOna();
                    } else if ("Assurance".equals(type)) {
                        amount = p.getDeduction().getInsurance();
                    }

                    if (amount != null && !("HTG".equals(p.getNetAmount().getCurrencyCode()))) {
                        amount = new Money(amount.getAmount(), amount.getCurrencyCode());
                        amount.multiplyBy(p.getDeduction().getHtgExhangeMultiplier());
                    }

                    if (amount != null) {
                        try {
                            result.add(amount);
                        } catch (IsManTypeConversionException e) {
                            throw new IsManException(e.getMessage());
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Mirror of getItemTotalEmployeeContribution that sums the employer share (getOnaEmployer or
     * getInsuranceEmployer) instead.
     */
    public Money getItemTotalEmployerContribution() throws IsManException {
        Money result = null;
        if (type != null && ("ONA".equals(type) || "Assurance".equals(type))) {
            if (items != null && !items.isEmpty()) {
                result = new Money("HTG");
                Money amount = null;
                for (Payment p : items) {
                    amount=null;
                    // if an item is in error then its deduction will be null or isEmpty() and should be excluded
                    // from the total amount that is being paid in the WithholdingPayment
                    if (p.getDeduction() == null || (p.getDeduction() != null && p.getDeduction().isEmpty())) {
                        continue;
                    }

                    if ("ONA".equals(type)) {
                        amount = p.getDeduction().getOnaEmployer();
                    } else if ("Assurance".equals(type)) {
                        amount = p.getDeduction().getInsuranceEmployer();
                    }

                    if (amount != null && !("HTG".equals(p.getNetAmount().getCurrencyCode()))) {
                        amount = new Money(amount.getAmount(), amount.getCurrencyCode());
                        amount.multiplyBy(p.getDeduction().getHtgExhangeMultiplier());
                    }

                    if (amount != null) {
                        try {
                            result.add(amount);
                        } catch (IsManTypeConversionException e) {
                            throw new IsManException(e.getMessage());
                        }
                    }
                }
            }
        }
        return result;
    }

    public Money getTotal() throws IsManException {
        return getTotal(null);
    }

    /**
     * Item total plus adjustment, interest, quitance and timbre. A non-null itemTotal is used as
     * given, so a caller that already has it avoids running calculate again. The timbre added is
     * whatever droitDeTimbre currently holds, which is why calculateTimbre must be called first to
     * get a current value.
     */
    public Money getTotal(Money itemTotal) throws IsManException {
        Money total = new Money();
        try {
            if (itemTotal == null) {
                total.add(calculate());
            } else {
                total.add(itemTotal);
            }
            total.add(adjustment);
            total.add(interestAmount);
            total.add(droitDeQuitance);
            total.add(droitDeTimbre);
        } catch (IsManTypeConversionException e) {
            throw new IsManException(e.getMessage());
        }
        return total;
    }


    /**
     * The base is the item total, or the one passed in, plus adjustment and interest; quitance and
     * timbre are not part of it. The result is 0.1% of the base, stored in droitDeTimbre and
     * returned: 40,000 of items plus 1,000 interest gives 41,000, so a timbre of 41. Calling it
     * again recomputes the fee without compounding, because the stored timbre is left out of the
     * base.
     */
    public Money calculateTimbre(Money itemTotal) throws IsManException {
        Money total = null;
        try {
            total = new Money();
            if (itemTotal == null) {
                total.add(getItemTotal());
            } else {
                total.add(itemTotal);
            }
            total.add(adjustment);
            total.add(interestAmount);
            total = new Money(total);
            total.multiplyBy(DROIT_DE_TIMBRE_FACTOR);

            this.setDroitDeTimbre(total);

        } catch (IsManTypeConversionException e) {
            throw new IsManException(e.getMessage());
        }
        return total;
    }

    /**
     * Sums the gross amounts of items with a usable deduction and applies no exchange conversion.
     * With no items it returns an empty Money, not null.
     */
    public Money getGrossAmountTotal() throws IsManException {
        Money money = new Money();
        if (items == null) {
            return money;
        }
        for (Payment p : items) {
            // if an item is in error then its deduction will be null or isEmpty() and should be excluded
            // from the total amount that is being paid in the WithholdingPayment
            if (p.getDeduction() == null || (p.getDeduction() != null && p.getDeduction().isEmpty())) {
                continue;
            }
            try {
                money.add(p.getGrossAmount());
            } catch (IsManTypeConversionException e) {
                throw new IsManException(e.getMessage());
            }
        }
        return money;
    }

    /**
     * French "Du … au …" range for the time period, or empty text when there is none. For a fiscal
     * period on the IRI Bonus type, the range shown becomes 1 February to 31 December of the begin
     * date's year.
     */
    public String getTimePeriodText() {
        String text = "";
        if (this.timePeriod != null) {
            Date begin = this.timePeriod.getBeginDate();
            Date end = this.timePeriod.getEndDate();
            if (this.timePeriod.isFiscal() && "IRI Bonus".equals(this.type)) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(this.timePeriod.getBeginDate());
                calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                begin = calendar.getTime();
                calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                calendar.set(Calendar.DAY_OF_MONTH, 31);
                end = calendar.getTime();
            }
            text = "Du ".concat(ConvertUtils.dateToString(begin, "d MMMM yyyy", Locale.FRENCH)).concat(" au ")
                    .concat(ConvertUtils.dateToString(end, "d MMMM yyyy", Locale.FRENCH));
        }
        return text;
    }

    @Override
    public List relationships() {
        return super.relationships();
    }

    /**
     * Two instances are the same remittance when their types are equal and TimePeriod.sameAs
     * matches their periods. A null type or period on this side, a different class or any
     * exception gives false.
     */
    @Override
    public boolean sameAs(Databean databean) {
        boolean result = false;
        try {
            WithholdingPayment wp = (WithholdingPayment) databean;
            if (this.type != null && this.timePeriod != null && this.type.equals(wp.getType()) && this.timePeriod.sameAs(wp.getTimePeriod())) {
                result = true;
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }



    /**
     * Returns the objects to load for a named association. The payment.* names give null when
     * there is no payment. items.deduction flattens each item's own "deduction" association into
     * one array and skips items that return null. Unrecognised names go to the base class.
     */
    @Override
    public Object[] getLazyAssociation(String criterion) throws NoSuchMethodException {
        Object[] result = null;
        if (LAZY_TIME_PERIOD.equalsIgnoreCase(criterion)) {
            result = new Object[]{this.timePeriod};
        } else if (LAZY_INTEREST_ACCOUNT.equalsIgnoreCase(criterion)) {
            result = new Object[]{this.interestAccount};
        } else if (LAZY_PAYMENT.equalsIgnoreCase(criterion)) {
            result = new Object[]{this.payment};
        } else if (LAZY_PAYMENT_BANKACCOUNT.equalsIgnoreCase(criterion)) {
            if (this.payment != null) {
                result = new Object[]{this.payment.getBankAccount()};
            }
        } else if (LAZY_PAYMENT_CREDITACCOUNT.equalsIgnoreCase(criterion)) {
            if (this.payment != null) {
                result = new Object[]{this.payment.getCreditAccount()};
            }
        } else if (LAZY_PAYMENT_DEBITACCOUNT.equalsIgnoreCase(criterion)) {
            if (this.payment != null) {
                result = new Object[]{this.payment.getDebitAccount()};
            }
        } else if (LAZY_ITEMS.equalsIgnoreCase(criterion)) {
            result = new Object[]{items};
        } else if (LAZY_ITEMS_DEDUCTION.equalsIgnoreCase(criterion)) {
            if (this.items != null) {
                ArrayList<Object> collection = new ArrayList<>();
                // collect all lazyObject from each items
                for (Payment item : this.items) {
                    Object[] arrayOfLazyObject = item.getLazyAssociation("deduction");
                    if(arrayOfLazyObject!=null) {
                        collection.addAll(Arrays.asList(arrayOfLazyObject));
                    }
                }
                result = collection.toArray();
            }
        } else {
            result = super.getLazyAssociation(criterion);
        }
        return result;
    }

    /**
     * Natural order by type, then by period text. String.valueOf turns a null type into "null",
     * but a null time period on either side throws NullPointerException.
     */
    @Override
    public int compareTo(Object o) {
        WithholdingPayment wp = (WithholdingPayment) o;
        return String.valueOf(this.type).concat(this.timePeriod.toString()).compareTo(String.valueOf(wp.getType()).concat(wp.getTimePeriod().toString()));
    }

    /**
     * Orders by a key made of the escaped begin date, the period text and the title, compared with
     * a French Collator. The arguments are swapped (v2 against v1), so the order is descending. An
     * entry with no period is keyed on its title alone.
     */
    public static class WithholdingPaymentComparator implements Comparator, Serializable {
        static final long serialVersionUID = -1089864467261671849L;

        public int compare(Object o1, Object o2) {
            WithholdingPayment wp1 = (WithholdingPayment) o1;
            WithholdingPayment wp2 = (WithholdingPayment) o2;
            String v1 = "";
            String v2 = "";
            if(wp1.getTimePeriod()!=null) {
                v1 = ConvertUtils.toEscape(wp1.getTimePeriod().getBeginDate()).concat(wp1.getTimePeriod().toString());
            }
            v1 = v1.concat(wp1.getTitle());
            if(wp2.getTimePeriod()!=null) {
                v2 = ConvertUtils.toEscape(wp2.getTimePeriod().getBeginDate()).concat(wp2.getTimePeriod().toString());
            }
            v2 = v2.concat(wp2.getTitle());
            return java.text.Collator.getInstance(Locale.FRENCH)
                    .compare(v2, v1);
        }
    }

}
