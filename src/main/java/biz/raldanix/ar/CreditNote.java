package biz.raldanix.ar;

import biz.raldanix.account.Account;
import biz.raldanix.base.AuditableBean;
import biz.raldanix.base.Employee;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.exceptions.IsManUserMissingException;
import biz.raldanix.util.Assure;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.DatedStamp;
import biz.raldanix.util.Money;

import java.io.Serializable;
import java.text.Collator;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

/**
 * Entity id of this entity is 1000511.
 * <p>A credit note is seen as an account receivable in the sense that it can be seen as
 * a negative invoice with some special handling. It is redeemed against the invoices of its
 * customer by adding adjustments on them.
 * </p>
 */
public class CreditNote extends AuditableBean {

  private static final long serialVersionUID = 3654031303456884097L;

  public static int ENTITY_ID = 1000511;

  public static final String LAZY_CUSTOMER = "customer";

  public static final String LAZY_ACCOUNT = "account";

  public static final String LAZY_TRX = "trx";

  /**
   * Specifies whether the credit can be redeemed once
   * only or multiple times.
   */
  private Type type;

  /** Date from which this credit can be used. */
  private Date startDate;

  /** Date at which this credit expires. */
  private Date expirationDate;

  /** Customer that will be able to apply the credit on an invoice. */
  private Customer customer;

  /** Monetary amount of the credit. */
  private Money amount;

  /** Cap on the amount redeemed. Unused when {@link #type} is {@link biz.raldanix.ar.CreditNote.Type#Single}. */
  private Money maxAmount;

  /** Monetary amount redeemed. */
  private Money amountRedeemed;

  /** Specifies whether the credit has been partially redeemed. */
  private boolean redeeming;

  /** Specifies whether the this credit has been completely redeemed. */
  private boolean redeemed;

  /** Timestamp corresponding to the date of the final redemption. */
  private Date redemptionDate;

  /**
   * Explanation about how this credit came about.
   */
  private String annotation;

  /** Activation of this credit note, indicating whether or not this credit was acknowledged. */
  private DatedStamp activation;

  /** Earmark the account of reference from the customer included in this credit. */
  private Account account;

  /** Identifies the way this credit note will be used. */
  private Trigger trigger;

  /** Identifies the contract item that has to be within the invoicing to reach the trigger 'Contract'. */
  private Long contractRef;

  /**
   * An unordered collection of <code>Trx</code> that defines this credit note's usage.
   */
  private Collection<Trx> transactions;

  /**
   * Every constructor sets keyType to this entity's id and parentType to the Employee entity id.
   */
  public CreditNote() {

    keyType = new EntityType(ENTITY_ID);
    parentType = new EntityType(Employee.ENTITY_ID);
  }

  public CreditNote(Long key) {

    super(key);
    keyType = new EntityType(ENTITY_ID);
    parentType = new EntityType(Employee.ENTITY_ID);
  }

  /**
   * A tiny representation for basic queries.
   */
  public CreditNote(Long key, Long customerKey, Type type, Trigger trigger,
                    Money amount, Date expirationDate, DatedStamp activation, boolean redeeming,
                    boolean redeemed, String customerName) {

    // Builds a lightweight note for listings: the customer is a fresh CustomerImpl holding only
    // the key and name given here.
    this(key);

    this.type = type;
    this.trigger = trigger;

    this.amount = amount;
    this.expirationDate = expirationDate;
    this.activation = activation;

    this.redeeming = redeeming;
    this.redeemed = redeemed;

    customer = new CustomerImpl();
    customer.setKey(customerKey);
    customer.setName(customerName);
  }

  /**
   * A partial query for managment purpose.
   */
  public CreditNote(Long key, Long parentKey, Type type, Trigger trigger,
                    Money amount, DatedStamp activation, boolean redeeming, boolean redeemed,
                    Date expirationDate, Date redemptionDate) {

    // The parent key doubles as the customer key; the customer shell gets no name in this form.
    this(key);
    
    this.type = type;
    this.trigger = trigger;

    this.parentKey = parentKey;
    
    this.amount = amount;
    this.activation = activation;
    
    this.redeeming = redeeming;
    this.redeemed = redeemed;
    
    this.expirationDate = expirationDate;
    this.redemptionDate = redemptionDate;
    
    customer = new CustomerImpl();
    customer.setKey(parentKey);
  }

  /**
   * A partial query for display and processing.
   */
  public CreditNote(Long key, Long parentKey, String annotation, Type type, Trigger trigger,
                    Money amount, Money maxAmount, Money amountRedeemed, DatedStamp activation,
                    boolean redeeming, boolean redeemed, Date startDate,
                    Date expirationDate, Date redemptionDate, String customerName) {

    // Fills everything except contractRef, account and transactions; the customer shell takes
    // parentKey as its key plus the given name.
    this(key);

    this.annotation = annotation;
    this.type = type;
    this.trigger = trigger;
    this.parentKey = parentKey;

    this.amount = amount;
    this.activation = activation;

    this.redeeming = redeeming;
    this.redeemed = redeemed;

    this.expirationDate = expirationDate;
    this.redemptionDate = redemptionDate;

    customer = new CustomerImpl();
    customer.setKey(parentKey);
    customer.setName(customerName);

    this.amount = amount;
    this.maxAmount = maxAmount;
    this.amountRedeemed = amountRedeemed;
    this.startDate = startDate;
  }

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public Trigger getTrigger() {
    return trigger;
  }

  public void setTrigger(Trigger trigger) {
    this.trigger = trigger;
  }

  public Long getContractRef() {
    return contractRef;
  }

  public void setContractRef(Long contractRef) {
    this.contractRef = contractRef;
  }

  public Customer getCustomer() {
    return customer;
  }

  public void setCustomer(Customer customer) {
    this.customer = customer;
  }

  public Account getAccount() {
    return account;
  }

  public void setAccount(Account account) {
    this.account = account;
  }

  public Money getAmount() {
    return amount;
  }

  public void setAmount(Money amount) {
    this.amount = amount;
  }

  public Money getMaxAmount() {
    return maxAmount;
  }

  public void setMaxAmount(Money maxAmount) {
    this.maxAmount = maxAmount;
  }

  public Money getAmountRedeemed() {
    return amountRedeemed;
  }

  public void setAmountRedeemed(Money amountRedeemed) {
    this.amountRedeemed = amountRedeemed;
  }

  /**
   * Compute the redeemable amount based on the amount redeemed and
   * the maximum amount specified or the type.
   *
   * @return the redeemable amount
   * @throws biz.raldanix.exceptions.IsManTypeConversionException
   */
  public Money getRedeemableAmount() throws IsManTypeConversionException {

    // amount must be set. Works on a replica so the subtractions below never alter the note's own
    // amount.
    Money redeemableAmount = amount.replica();

    // Single draws down one balance: remaining is amount minus what was already redeemed, e.g. 100
    // - 30 = 70.
    if (type == Type.Single && amountRedeemed != null) {

      redeemableAmount.subtract(amountRedeemed);
    }
    else if (type == Type.Multiple && maxAmount != null) {

      // Cap reached or exceeded: amount 50, redeemed 100, max 120 gives 150 >= 120, so only 120 -
      // 100 = 20 remains.
      if (maxAmount.lessThanOrEquals(Money.add(redeemableAmount, amountRedeemed))) {

        redeemableAmount = Money.subtract(maxAmount, amountRedeemed);
      }
    }
    return redeemableAmount;
  }

  public Date getStartDate() {
    return startDate;
  }

  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }

  public String getAnnotation() {
    return annotation;
  }

  public void setAnnotation(String annotation) {
    this.annotation = annotation;
  }

  public Date getExpirationDate() {
    return expirationDate;
  }

  public void setExpirationDate(Date expirationDate) {
    this.expirationDate = expirationDate;
  }

  public boolean isRedeeming() {
    return redeeming;
  }

  public void setRedeeming(boolean redeeming) {
    this.redeeming = redeeming;
  }

  public boolean isRedeemed() {
    return redeemed;
  }

  public void setRedeemed(boolean redeemed) {
    this.redeemed = redeemed;
  }

  public Date getRedemptionDate() {
    return redemptionDate;
  }

  public void setRedemptionDate(Date redemptionDate) {
    this.redemptionDate = redemptionDate;
  }

  public DatedStamp getActivation() {
    return activation;
  }

  public void setActivation(DatedStamp activation) {
    this.activation = activation;
  }

  public boolean isActivated() {
    return activation != null && activation.isStamped();
  }

  public Collection<Trx> getTransactions() {
    return transactions;
  }

  public void setTransactions(Collection<Trx> transactions) {
    this.transactions = transactions;
  }

  /**
   * Add the trx to the transaction history and adds the trx amount in the redeemed value of the credit.
   *
   * @param trx
   * @return <code>true</code> in case of insertion, <code>false</code> otherwise.
   * @throws biz.raldanix.exceptions.IsManTypeConversionException
   */
  public boolean insert(Trx trx) throws IsManTypeConversionException {
    // The collection is created on first insert, so a note with no history may hold null here.
    if (transactions == null) {

      transactions = new LinkedList<>();
    }
    // A LinkedList accepts duplicates, so add returns false only when the caller has set a
    // collection that can reject the element.
    if (transactions.add(trx)) {
      
      // The running total starts on the first transaction; every inserted Trx amount is added to
      // it.
      if (amountRedeemed == null) {

        amountRedeemed = Money.getInstance();
      }
      amountRedeemed.add(trx.getAmount());


      return true;
    }
    return false;
  }

  /**
   * Reverses insert: the Trx amount is taken back out of amountRedeemed. Requires transactions and
   * amountRedeemed to be set.
   */
  public boolean remove(Trx trx) throws IsManTypeConversionException {
    if (transactions.remove(trx)) {

      amountRedeemed.subtract(trx.getAmount());

      return true;
    }
    return false;
  }

  /**
   * 1. If this credit note is persistent and its key is the same as the parameter's, then definetly equal and
   * done checking.
   * 2. Proceeds with checks on anything else especially the dates a they carry no "id" value.
   *
   * @param o an instanceof CreditNote
   * @return <code>true</code> in the above-described comparison is positive.
   */
  public boolean equals(Object o) {

    if (this == o) {
      return true;
    }
    if (!(o instanceof CreditNote)) {
      return false;
    }

    final CreditNote creditNote = (CreditNote) o;

    // When either note is persisted, equality rests on the key alone: the same key is equal
    // whatever its other fields hold.
    if (isPersistent() || creditNote.isPersistent()) {
      return isPersistent() && creditNote.isPersistent() && getKey().equals(creditNote.getKey());
    }
    // Field-by-field comparison for transient notes; the key and the transaction
    // history take no part in it.
    if (isRedeeming() != creditNote.isRedeeming()) {
      return false;
    }
    if (isRedeemed() != creditNote.isRedeemed()) {
      return false;
    }
    if (getType() != creditNote.getType()) {
      return false;
    }
    if (getTrigger() != creditNote.getTrigger()) {
      return false;
    }
    if (getContractRef() != null ? !getContractRef().equals(creditNote.getContractRef())
            : creditNote.getContractRef() != null) {
      return false;
    }
    if (getAmount() != null ? !getAmount().equals(creditNote.getAmount()) : creditNote.getAmount() != null) {
      return false;
    }
    if (getMaxAmount() != null ? !getMaxAmount().equals(creditNote.getMaxAmount()) : creditNote.getMaxAmount() != null) {
      return false;
    }
    if (getAmountRedeemed() != null ? !getAmountRedeemed().equals(creditNote.getAmountRedeemed())
            : creditNote.getAmountRedeemed() != null) {
      return false;
    }
    if (getAnnotation() != null ? !getAnnotation().equals(creditNote.getAnnotation())
            : creditNote.getAnnotation() != null) {
      return false;
    }
    if (getRedemptionDate() != null ? !getRedemptionDate().equals(creditNote.getRedemptionDate())
            : creditNote.getRedemptionDate() != null) {
      return false;
    }
    if (getStartDate() != null ? !getStartDate().equals(creditNote.getStartDate()) : creditNote.getStartDate() != null) {
      return false;
    }
    if (getExpirationDate() != null ? !getExpirationDate().equals(creditNote.getExpirationDate())
            : creditNote.getExpirationDate() != null) {
      return false;
    }
    if (getCustomer() != null ? !getCustomer().equals(creditNote.getCustomer()) : creditNote.getCustomer() != null) {
      return false;
    }
    if (getActivation() != null ? !getActivation().equals(creditNote.getActivation()) : creditNote.getActivation() != null) {
      return false;
    }

    return true;
  }

  /**
   * Built from the key for a persisted note, otherwise from the same fields equals compares,
   * leaving out the key and the transactions.
   */
  public int hashCode() {

    if (isPersistent()) {
      return getKey().hashCode();
    }
    int result;
    result = (getStartDate() != null ? getStartDate().hashCode() : 0);
    result = 29 * result + (getExpirationDate() != null ? getExpirationDate().hashCode() : 0);
    result = 29 * result + (getCustomer() != null ? getCustomer().hashCode() : 0);
    result = 29 * result + (getAmount() != null ? getAmount().hashCode() : 0);
    result = 29 * result + (getMaxAmount() != null ? getMaxAmount().hashCode() : 0);
    result = 29 * result + (getAmountRedeemed() != null ? getAmountRedeemed().hashCode() : 0);
    result = 29 * result + (isRedeeming() ? 1 : 0);
    result = 29 * result + (isRedeemed() ? 1 : 0);
    result = 29 * result + (getRedemptionDate() != null ? getRedemptionDate().hashCode() : 0);
    result = 29 * result + (getAnnotation() != null ? getAnnotation().hashCode() : 0);
    result = 29 * result + (getActivation() != null ? getActivation().hashCode() : 0);
    result = 29 * result + (getType() != null ? getType().hashCode() : 0);
    result = 29 * result + (getTrigger() != null ? getTrigger().hashCode() : 0);
    result = 29 * result + (getContractRef() != null ? getContractRef().hashCode() : 0);

    return result;
  }

  /**
   * A credit becomes mature when activated and at the start date or after that date.
   *
   * @param date
   * @return <code>true</code> if {@code date} between start date (inclusive) and expiration date
   * (inclusive).
   */
  public boolean isMature(Date date) {

    // Activation and a start date are both required. The date must fall on or after startDate, and
    // on or before expirationDate when one is set; a null expirationDate means no end.
    return
            isActivated() &&
                    startDate != null &&
                    !ConvertUtils.dateBeforeTarget(date, startDate) &&
                    (expirationDate == null ||
                            ConvertUtils.dateOnOrBeforeTarget(date, expirationDate));
  }

  /**
   * Check whether a credit can be redeemed on some date (such as when billing a new invoice) or not.
   * This will mean verifying if anything of the available credit can still be used.
   *
   * @param date the date at which the redemption would take place.
   * @return <code>true</code> if yes, <code>false</code> if there is no amount left or the credit is
   * already redeemed.
   * @throws biz.raldanix.exceptions.IsManTypeConversionException
   */
  public boolean isRedeemable(Date date) throws IsManTypeConversionException {

    // Maturity is checked before the amount, so getRedeemableAmount only runs for active,
    // in-period notes.
    boolean redeemable = !isRedeemed() && isMature(date) && getRedeemableAmount().isPositiveNonZero();

    if (redeemable && type == Type.Multiple) {

      // Multiple also needs headroom under the cap: with max 120 and 120 already redeemed, nothing
      // more can be used. A null maxAmount means no cap.
      redeemable = maxAmount == null || maxAmount.greaterThan(amountRedeemed);
    }
    return redeemable;
  }

  /**
   * Checks whether the triggered condition has been met on
   * the invoice sent. When the trigger is set to any, automatically,
   * triggered will be <code>true</code>. When it is set to invoice, it means the invoice should have
   * a number which is the one given to the company invoices. When trigerred as flight
   * invoice, the invoice number should start with "FV".
   */
  protected boolean isTriggered(final Invoice invoice) {

    // Every branch other than Any needs the invoice's formatted number, so it must be non-null.
    boolean triggered = false;
    // Invoice and Contract both require the company invoice prefix; FlightInvoice requires the
    // "FV" prefix. A prefix that matches no trigger leaves the result false.
    if (trigger == Trigger.Any) {

      // any invoice makes it automatically true.
      triggered = true;
    }
    else if (invoice.getNumberFormatted().startsWith(Invoice.INVOICE_NUMBER_PREFIX)
            && (trigger == Trigger.Invoice || trigger == Trigger.Contract)) {

      // A company invoice.
      if (trigger == Trigger.Invoice) {

        triggered = true;
      }
      else if (trigger == Trigger.Contract && contractRef != null) {

        for (LineItem item : invoice.getItems()) {

          if (contractRef.equals(item.getSourceRef())) {

            triggered = true;
            break;
          }
        }
      }
    }
    else if (invoice.getNumberFormatted().startsWith("FV") && trigger == Trigger.FlightInvoice) {

      // A flight invoice.
      triggered = true;
    }
    return triggered;
  }

  /**
   * Activates, or re-activates, this credit note on behalf of the user.
   *
   * @param user
   * @throws biz.raldanix.exceptions.IsManUserMissingException
   * @throws biz.raldanix.ar.CreditNoteActivatedException
   */
  public void activate(String user) throws IsManUserMissingException, CreditNoteActivatedException {

    // The activated state is checked before the user, so a blank user on an already active note
    // raises CreditNoteActivatedException.
    if (isActivated()) {

      throw new CreditNoteActivatedException();
    }
    else if (ConvertUtils.isBlank(user)) {

      throw new IsManUserMissingException();
    }
    // A first activation creates a new stamp. An existing stamp, left unsigned by deactivate, is
    // signed again and audited as a re-activation.
    if (activation == null) {

      activation = DatedStamp.getStampedInstance(user);

      insertAuditTrail(user, "audittrail.activated");
    }
    else {

      activation.sign(user);

      insertAuditTrail(user, "audittrail.reactivated");
    }
  }

  public void deactivate(String user) throws CreditNoteNotActivatedException, IsManUserMissingException {

    if (!isActivated()) {

      throw new CreditNoteNotActivatedException();
    }
    else if (ConvertUtils.isBlank(user)) {

      throw new IsManUserMissingException();
    }
    // The stamp is unsigned rather than dropped, so a later activate takes the re-activation
    // branch.
    activation.unsign(user);

    insertAuditTrail(user, "audittrail.deactivated");
  }

  /**
   * Redeeming an invoice will add an adjustment on the <code>invoice</code> and update itself by
   * providing itself the transaction associated with such switch. The customer of both the
   * credit note and the invoice needs to equal and the amount redeemed is plotted over the
   * current redeemable amount and outstanding balance.
   * <p>It cannot apply on a been-redeemed credit note but can if its on its way (still positive
   * balance to be paid).</p>
   *
   * @param user
   * @param invoice
   * @return <code>true</code> in case the credit note has been actually applied, <code>false</code>
   * otherwise. See {@link #isRedeemable(java.util.Date)} and {@link #isTriggered(Invoice)}.
   * @throws IsManException
   */
  public boolean redeem(String user, Invoice invoice) throws IsManException {

    // A fully redeemed note throws instead of returning false; a note that is only redeeming may
    // still be applied.
    if (redeemed) {

      throw new IsManException("message.ar.creditNote.redeemed");
    }
    // The credit note and the invoice must belong to the same customer key; both customers and
    // their keys must be set.
    Assure.positive(customer.getKey().equals(invoice.getCustomer().getKey()));

    boolean done = false;
    // At most one Trx per invoice: a second call for the same invoice returns false and changes
    // nothing.
    final Trx trx = Trx.get(transactions, invoice.getKey());
    if (trx != null) {

      // cannot re-apply it.
      return done;
    }

    // First verifies if this credit is applicable to this invoice.
    if (isTriggered(invoice) && isRedeemable(invoice.getEndingDate())) {

      final Money redeemableAmount = getRedeemableAmount();
      Money payment;
      // The payment is the smaller of what the credit can give and what the invoice still owes:
      // redeemable 80 against 30 owed pays 30 and leaves 50.
      if (invoice.getOutstandingBalance().greaterThanOrEquals(redeemableAmount)) {

        payment = redeemableAmount.replica();
      }
      else {

        payment = invoice.getOutstandingBalance().replica();
      }

      boolean blockApplication = false;
      if (type == Type.Multiple) {

        // Multiple reaches its cap when this payment brings the total to maxAmount or beyond: max
        // 100, redeemed 70, payment 30 gives 100 <= 100, so the note closes.
        if (maxAmount != null &&
                maxAmount.lessThanOrEquals(
                        Money.add(payment, amountRedeemed))) {

          // Coupons routine towards the max coupon value reached
          blockApplication = true;
        }
      }

      // Only used as the redemption date when this payment closes the note.
      final Date now = Calendar.getInstance().getTime();
      final Money redeemableLeftToBePayed;

      redeemableLeftToBePayed = Money.subtract(redeemableAmount, payment);

      // Multiple stays redeeming unless the cap is hit, and without a cap it never closes. Single
      // closes once nothing but a near-zero remainder is left.
      if (!blockApplication && (type != Type.Single || !redeemableLeftToBePayed.isAlmostZero())) {

        // Not all the credit has been redeemed but propagated it to the invoice
        redeeming = true;

        insertAuditTrail(user, "audittrail.ar.creditNote.redeeming", "Montant: " + payment);
      }
      else {

        // Redemption date is the date of the last payment associated with this credit instance.
        redemptionDate = now;
        redeemed = true;

        insertAuditTrail(user, "audittrail.ar.creditNote.redeemed", "Montant: " + payment);
      }

      // Insert the payment and the adjustment on the invoice
      insert(Trx.getInstance(invoice, payment));
      // The adjustment carries the negated payment and this note's key; undoRedeem finds the
      // adjustment by that key. Negating a replica leaves the recorded payment untouched.
      invoice.insert(
              InvoiceAdjustment.getInstance(
                      payment.replica().negate(),
                      invoice.getEndingDate(),
                      annotation, key, account));

      // The bean is stamped only when a redemption actually happened; every early return leaves
      // the note unchanged.
      stampBean(user);

      done = true;
    }
    return done;
  }

  /**
   * Cancel a previously Redeemed credit note. This method will base its removal on the invoice key and
   * update the adjustment on the invoice accordingly to be removed. This will make an "undo" action
   * on a credit application towards a given invoice.
   *
   * @param user
   * @param invoice that has an adjustment put by reference to this very credit note.
   * @return <code>true</code> if an operation has been made
   * @throws IsManException
   */
  public boolean undoRedeem(String user, Invoice invoice) throws IsManException {

    // Applies only to a note that has been at least partly applied to an invoice.
    if (!redeemed && !redeeming) {

      throw new IsManException("message.ar.creditNote.notRedeemed");
    }
    Assure.notEmpty(invoice.getAdjustments(),
            "[inSys]At least one adjustment should have been added prior to this operation");
    Assure.notEmpty(transactions,
            "[inSys]At least one credit note transactions should have been performed prior to calling this operation");

    boolean done = false;
    // No Trx for this invoice gives null; remove then finds nothing, so the method returns false
    // and changes nothing.
    final CreditNote.Trx trx = Trx.get(transactions, invoice.getKey());
    if (remove(trx)) {

      // Remove the adjustment from the invoice as well.
      insertAuditTrail(user, "audittrail.ar.creditNote.undoRedeem", "Montant: " + trx.getAmount());
      // The matching adjustment is looked up by this note's key and must be removed; the
      // Assure.positive call checks that the removal happened.
      Assure.positive(
              invoice.remove(InvoiceAdjustment.getByRef(invoice.getAdjustments(), key)),
              "[inSys]The adjustment should have been removed as well");

      // Reset redeemed date and set this credit to an unconsummated state.
      redemptionDate = null;
      // Any successful undo reopens the note. It stays redeeming while other transactions still
      // leave a non-zero redeemed total.
      redeemed = false;
      if (amountRedeemed == null || amountRedeemed.isZero()) {

        redeeming = false;
      }

      stampBean(user);

      done = true;
    }
    return done;
  }

  /**
   * customer must be set; a null amount is appended as "null".
   */
  public String getText() {

    final StringBuilder b = new StringBuilder(128);

    b.append(customer.getName());
    b.append(" : ");
    b.append(amount);

    return b.toString();
  }

  /**
   * Gets the lazy association given upon indication. References can be
   * <ul>
   * <li>{@link #LAZY_CUSTOMER}</li>
   * <li>{@link #LAZY_ACCOUNT}</li>
   * <li>{@link #LAZY_TRX}</li>
   * <li>Any SuperClass reference.</li>
   * </ul>
   *
   * @param lazyRef the name of the references looked-for.
   * @return an array of association to the {@code lazyRef} passed.
   * @throws NoSuchMethodException
   */
  public Object[] getLazyAssociation(String lazyRef) throws NoSuchMethodException {

    Object[] lazyBind;

    // Reference names match case-insensitively; unknown names go to the superclass.
    if (LAZY_CUSTOMER.equalsIgnoreCase(lazyRef)) {

      lazyBind = new Object[]{customer};
    }
    else if (LAZY_ACCOUNT.equalsIgnoreCase(lazyRef)) {

      lazyBind = new Object[]{account};
    }
    else if (LAZY_TRX.equalsIgnoreCase(lazyRef)) {

      lazyBind = new Object[]{transactions};
    }
    else {

      lazyBind = super.getLazyAssociation(lazyRef);
    }
    return lazyBind;
  }

  /**
   * Copies values into a new note with no key and no transactions. Dates and Money are duplicated,
   * while customer, activation and account are shared references.
   */
  public CreditNote transientReplica() {

    final CreditNote creditNote = new CreditNote();

    if (startDate != null) {

      creditNote.setStartDate((Date)startDate.clone());
    }
    if (expirationDate != null) {

      creditNote.setExpirationDate((Date)expirationDate.clone());
    }
    if (amount != null) {

      creditNote.setAmount(amount.replica());
    }
    if (maxAmount != null) {

      creditNote.setMaxAmount(maxAmount.replica());
    }
    if (amountRedeemed != null) {

      creditNote.setAmountRedeemed(amountRedeemed.replica());
    }
    creditNote.setRedeeming(redeeming);
    creditNote.setRedeemed(redeemed);
    if (redemptionDate != null) {

      creditNote.setRedemptionDate((Date)redemptionDate.clone());
    }
    creditNote.setAnnotation(annotation);
    creditNote.setCustomer(customer);
    creditNote.setActivation(activation);
    creditNote.setAccount(account);
    creditNote.setType(type);
    creditNote.setTrigger(trigger);
    creditNote.setContractRef(contractRef);

    return creditNote;
  }

  public int compareTo(Object o) {

    // The sort key is the redeemed prefix, then the customer name, then the start date. Both
    // customers and their names must be set, since String.concat throws on null.
    final String left = (redeemed ? "z " : "_").concat(customer.getName()).concat(" ")
            .concat(ConvertUtils.toEscape(startDate));

    final CreditNote creditNote = (CreditNote)o;
    final String right = (creditNote.isRedeemed() ? "z " : "_").concat(creditNote.getCustomer().getName())
            .concat(" ").concat(ConvertUtils.toEscape(creditNote.getStartDate()));

    // Compared with a French-locale Collator, so order follows collation rules rather than raw
    // character codes.
    return Collator.getInstance(Locale.FRENCH).compare(left, right);
  }

  public String toString() {

    final StringBuilder sb = new StringBuilder(512);

    sb.append(getClass().getName());
    sb.append('@').append(Integer.toHexString(hashCode()));

    sb.append("[ type=").append(type);
    sb.append(", startDate=").append(startDate);
    sb.append(", expirationDate=").append(expirationDate);
    sb.append(", customer=").append(customer);
    sb.append(", amount=").append(amount);
    sb.append(", maxAmount=").append(maxAmount);
    sb.append(", amountRedeemed=").append(amountRedeemed);
    sb.append(", redeeming=").append(redeeming);
    sb.append(", redeemed=").append(redeemed);
    sb.append(", redemptionDate=").append(redemptionDate);
    sb.append(", annotation='").append(annotation).append('\'');
    sb.append(", activation=").append(activation);
    sb.append(", account=").append(account);
    sb.append(", trigger=").append(trigger);
    sb.append(", contractRef='").append(contractRef).append('\'');
    sb.append(", transactions=").append(transactions);
    sb.append(" ]");

    return sb.toString();
  }

  /**
   * One application of the credit to one invoice, stored in the note's history.
   */
  public static class Trx implements Serializable, Comparable {

    private static final long serialVersionUID = -194316052369112436L;

    private Long invoiceKey;
    private String invoiceNo;

    /** Date of creation of this transaction. */
    private Date datestamp;

    /**
     * Amount of the transaction.
     */
    private Money amount;

    public Trx() {
    }

    /**
     * The datestamp is always the creation time; only persistence code sets it otherwise.
     */
    private Trx(Long invoiceKey, String invoiceNo, Money amount) {

      this.invoiceKey = invoiceKey;
      this.invoiceNo = invoiceNo;
      this.amount = amount;
      datestamp = Calendar.getInstance().getTime();
    }

    public static Trx getInstance() {
      return new Trx();
    }

    /**
     * Instanciate a Trx for persistence purpose with a <code>datestamp</code> set
     * to now.
     *
     * @param invoice to pay
     * @param amount of the transaction
     * @return a Trx for persistence.
     */
    public static Trx getInstance(Invoice invoice, Money amount) {

      return new Trx(invoice.getKey(), invoice.getNumberFormatted(), amount);
    }

    /** Identifies an invoice, be it a flight one or a company one. */
    public Long getInvoiceKey() {
      return invoiceKey;
    }

    public void setInvoiceKey(Long invoiceKey) {
      this.invoiceKey = invoiceKey;
    }

    /** Identifies an invoice, be it a flight one or a company one. */
    public String getInvoiceNo() {
      return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
      this.invoiceNo = invoiceNo;
    }

    public boolean isTriggeredOnFlightInvoice() {

      // invoiceNo must be set; "FV" is the same prefix isTriggered checks for flight invoices.
      return invoiceNo.startsWith("FV");
    }

    public Date getDatestamp() {
      return datestamp;
    }

    public void setDatestamp(Date datestamp) {
      this.datestamp = datestamp;
    }

    public Money getAmount() {
      return amount;
    }

    public void setAmount(Money amount) {
      this.amount = amount;
    }

    public boolean equals(Object o) {

      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      final Trx trx = (Trx)o;

      if (getInvoiceKey() != null ? !getInvoiceKey().equals(trx.getInvoiceKey()) : trx.getInvoiceKey() != null) return false;
      if (getInvoiceNo() != null ? !getInvoiceNo().equals(trx.getInvoiceNo()) : trx.getInvoiceNo() != null) return false;
      if (getDatestamp() != null ? !getDatestamp().equals(trx.getDatestamp()) : trx.getDatestamp() != null) return false;
      if (getAmount() != null ? !getAmount().equals(trx.getAmount()) : trx.getAmount() != null) return false;

      return true;
    }

    public int hashCode() {

      int result;
      result = (getInvoiceKey() != null ? getInvoiceKey().hashCode() : 0);
      result = 29 * result + (getInvoiceNo() != null ? getInvoiceNo().hashCode() : 0);
      result = 29 * result + (getDatestamp() != null ? getDatestamp().hashCode() : 0);
      result = 29 * result + (getAmount() != null ? getAmount().hashCode() : 0);

      return result;
    }

    /**
     * Sort the Trx by date and invoice number.
     */
    public int compareTo(Object obj) {

      // If either side lacks a datestamp or invoice number, both keys stay empty and the result is
      // 0.
      String left = "";
      String right = "";
      final Trx trx = (Trx)obj;
      if (
              datestamp != null && invoiceNo != null &&
                      trx.getDatestamp() != null && trx.getInvoiceNo() != null) {

        final int byDate = datestamp.compareTo(trx.getDatestamp());
        if (byDate != 0) {
          return byDate;
        }
        left = invoiceNo;
        right = trx.getInvoiceNo();
      }

      return left.compareTo(right);
    }

    public String toString() {

      final StringBuilder sb = new StringBuilder(512);

      sb.append(getClass().getName());
      sb.append('@').append(Integer.toHexString(hashCode()));
      sb.append("[ invoiceNo=").append(invoiceNo);
      sb.append("[ invoiceKey=").append(invoiceKey);
      sb.append(", datestamp=").append(datestamp);
      sb.append(", amount=").append(amount);
      sb.append(" ]");

      return sb.toString();
    }

    /**
     * A null map gives a fresh Money; every Trx in the map must carry an amount.
     */
    public static Money sum(Map<Long, Trx> map) throws IsManTypeConversionException {

      final Money sum = new Money();
      if (map != null) {

        for (Map.Entry<Long, Trx> pair : map.entrySet()) {

          sum.add(pair.getValue().getAmount());
        }
      }
      return sum;
    }

    /**
     * Returns the first Trx for the invoice, or null when none matches or the collection is null.
     * Every Trx in the collection must have an invoice key.
     */
    public static Trx get(Collection<Trx> col, Long invoiceKey) {

      Trx trx = null;
      if (col != null) {

        for (Trx trx1 : col) {

          if (trx1.getInvoiceKey().equals(invoiceKey)) {

            trx = trx1;
            break;
          }
        }
      }
      return trx;
    }
  }

  /**
   * Single spends one balance across invoices; Multiple offers the full amount on each use until
   * maxAmount is reached.
   */
  public enum Type {

    Multiple("ar.creditNote.type.Multiple"),
    Single("ar.creditNote.type.Single");

    private String key;

    Type(String key) {

      this.key = key;
    }

    /**
     * Message key used to display the type.
     */
    public String getI18nKey() {
      return key;
    }
  }

  public enum Trigger {

    /** Any flight invoice will work out. */
    FlightInvoice("ar.creditNote.trigger.FlightInvoice"),

    /** Any company invoice will work out. */
    Invoice("ar.creditNote.trigger.Invoice"),

    /** Means that a given contract for which the credit is given will work out. */
    Contract("ar.creditNote.trigger.Contract"),

    /** No restrictions is whatsoever involved in triggering this credit. */
    Any("ar.creditNote.trigger.Any");

    private String key;

    Trigger(String key) {

      this.key = key;
    }

    public String getI18nKey() {

      return key;
    }
  }

}
