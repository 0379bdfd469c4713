/*
 * Concludes an approved employment termination, or reverses that conclusion, inside one database
 * transaction per call. Each public task runs an anonymous DBTransaction whose trxOperation loads
 * the termination, hands it to the view bean taken from params, and runs a chain of private steps.
 * All steps share the ActionMessages stored in params under "errors". Each later step runs only
 * while that collection is empty, and any message ends in trxRollback rather than a returned bean.
 * Conclusion pays off advances, cashes out adjustments, consumes vacation, may build and save a
 * termination Payment, then concludes and moves amounts into year-to-date summaries. The undo
 * mirrors these steps and deletes the payment.
 */
package biz.raldanix.dao.tasks.hibernate;

import biz.raldanix.account.Account;
import biz.raldanix.account.AccountBalance;
import biz.raldanix.account.BankAccount;
import biz.raldanix.account.GLAccount;
import biz.raldanix.account.Payment;
import biz.raldanix.account.PaymentInfo;
import biz.raldanix.account.TimePeriod;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Employee;
import biz.raldanix.dao.DAOTaskDispatcher;
import biz.raldanix.dao.hibernate.DBTransaction;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.hr.EmploymentTermination;
import biz.raldanix.hr.TimeBenefit;
import biz.raldanix.payroll.AdvanceOnSalary;
import biz.raldanix.payroll.PayrollAdjustment;
import biz.raldanix.payroll.YearToDateSummary;
import biz.raldanix.rule.engine.StrutsEnforcerProxy;
import biz.raldanix.taxes.Deduction;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;
import biz.raldanix.util.Utils;
import biz.raldanix.web.App;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.actions.hr.EmploymentTerminationAction;
import biz.raldanix.web.forms.hr.EmploymentTerminationVB;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.MessageResources;
import org.hibernate.Hibernate;
import org.hibernate.Session;

/**
* Class handling all the task related to employment Termination
* dataobject and for which the EmploymentTermination manages
* the life cycle. 
*
*/
public class EmploymentTerminationTask extends DAOTaskDispatcher {

  private static final Log logger = LogFactory.getLog(EmploymentTerminationTask.class);

  /**
   * Passed as the entity class to DBTransaction.execute by both public tasks.
   */
  private static final Class ENTITY_CLASS = EmploymentTermination.class;

  /**
   * Task names equal to the names of the two public methods below.
   */
  public static final String CONCLUDE_TASK = "conclude"; 
  public static final String UNDO_CONCLUDE_TASK = "undoConclude";

  /**
   * Keys under which callers put the view bean, the shared error collection and the Struts message
   * resources into the params map.
   */
  public static final String VIEWBEAN_PARAM_STRING = "viewbean";
  public static final String ERROR_MESSAGES_PARAM_STRING = "errors";
  public static final String MESSAGE_RESOURCES_PARAM_STRING = "messageResources";

  /**
   * Returns a collection with the reloaded termination on success, or an empty one when any step
   * recorded a message; failures reach the caller through the params error collection rather than
   * as exceptions, except a null bean.
   */
  public static Collection conclude(final Object obj, final Map<String, Object> params) 
                  throws IsManException {
    logger.debug("TASK conclude(): entering");
    return (Collection) new DBTransaction() {
      public Object execute(Class entityClass) throws IsManException {
        // The null check runs before super.execute, so no transaction work starts; dbbean keeps
        // the bean for trxOperation to read its key.
        if (obj == null) { throw new IsManException("empty databean"); }
        dbbean = (Databean)obj; 
        return super.execute(entityClass);
      }

      protected Object trxOperation(Session session) throws Exception {
        // The view bean receives the loaded termination at once, so the form can show it even when
        // a later step fails.
        EmploymentTermination et = (EmploymentTermination) session.load(EmploymentTermination.class, dbbean.getKey());
        ((EmploymentTerminationVB)params.get(VIEWBEAN_PARAM_STRING)).setBean(et);
        // This is the same collection that every helper writes into, which is why each step
        // rechecks isEmpty instead of relying on return values.
        ActionMessages errors = (ActionMessages)params.get(ERROR_MESSAGES_PARAM_STRING);
        // Approval is a precondition: without it the message blocks every step below and the
        // transaction is rolled back.
        if (!et.isApproved()) {
          errors.add("formError", 
            new ActionMessage("error.hr.employment.termination.not.approved"));
        }
        // Each step is skipped once any earlier step, or an earlier detail in the same step, has
        // recorded a message.
        if (errors.isEmpty()) updateAdvances(et, session, params); 
        if (errors.isEmpty()) updateAdjustments(et, session, params); 
        if (errors.isEmpty()) consumeVacation(et, session, params); 
        // A payment is built only when one is requested, none exists yet and the dues are nonzero;
        // for example zero dues skip this block, the conclusion proceeds without a payment, and
        // updateYTDSummaries then returns early.
        if (errors.isEmpty() && et.isGeneratePayment() && 
          et.getPayment() == null && 
          et.getDues() != null && !et.getDues().isZero()) { 
          createPayment(et, session, params); 
          if (errors.isEmpty()) {
            // Guards the case where createPayment recorded no message yet attached no payment; the
            // literal text is flagged as not a resource key.
            if (et.getPayment() == null) {
              errors.add("formError", 
                new ActionMessage("[inSys]The payment was not created properly", false));
            } else {
              // The new Payment is saved here explicitly.
              session.save(et.getPayment()); 
            }
          }
        }
        if (errors.isEmpty()) { 
          try { 
            String currentUser = (String)params.get("currentUser");
            // Conclusion runs before the year-to-date update, and updateYTDSummaries reads the
            // payment attached above; an IsManException from either is turned into messages, which
            // forces the rollback below.
            et.conclude(currentUser); 
            logger.debug("TASK conclude(): calling updateYTDSummaries()...");
            updateYTDSummaries(et);
            // The employee is stamped and passed to session.update after its year-to-date
            // summaries were changed.
            et.getEmployee().stampBean(currentUser);
            session.update(et.getEmployee());
          } catch (IsManException ime) {
            logger.error("Errors found in et.conclude():", ime);
            Utils.toActionMessages(ime, errors);
          }
        }
        Collection beans = new ArrayList();
        // On error the transaction is rolled back and an empty collection returned; otherwise the
        // termination is read again with session.get so the caller gets its post-conclusion state.
        if (!errors.isEmpty()) {
          logger.debug("TASK conclude(): rolling back because of errors");
          trxRollback();
        } else {
          logger.debug("TASK conclude(): reloading the termination object..");
          beans.add(session.get(EmploymentTermination.class, et.getKey()));
        }
        return beans;  
      }
    }.execute(ENTITY_CLASS);
  }

  /**
   * Reverses conclude with the same contract: a collection holding the reloaded termination, or an
   * empty one after rollback when messages were recorded.
   */
  public static Collection undoConclude(final Object obj, final Map<String, Object> params) 
                  throws IsManException {
    logger.debug("TASK undoConclude(): entering");
    return (Collection) new DBTransaction() {
      public Object execute(Class entityClass) throws IsManException {
        if (obj == null) { throw new IsManException("empty databean"); }
        dbbean = (Databean)obj; 
        return super.execute(entityClass);
      }

      protected Object trxOperation(Session session) throws Exception {
        EmploymentTermination et = (EmploymentTermination) session.load(EmploymentTermination.class, dbbean.getKey());
        ((EmploymentTerminationVB)params.get(VIEWBEAN_PARAM_STRING)).setBean(et);
        ActionMessages errors = (ActionMessages)params.get(ERROR_MESSAGES_PARAM_STRING);
        // A payment whose approval has already started blocks the undo; the French text is passed
        // with resource set to false, so Struts shows it literally.
        if (et.getPayment() != null && et.getPayment().isPartiallyApproved()) {
          errors.add("formError", new ActionMessage(
           "Le processus d'approbation a déjà commencé pour le paiement, s'il vous plaît " + 
           "supprimer toutes les approbations et essayez à nouveau", false));
        }
        // The year-to-date undo must run before the payment is deleted below, because
        // undoUpdateYTDSummaries returns at once when the termination has no payment.
        if (errors.isEmpty()) undoUpdateAdvances(et, session, params); 
        if (errors.isEmpty()) undoUpdateAdjustments(et, session, params); 
        if (errors.isEmpty()) undoConsumeVacation(et, session, params); 
        if (errors.isEmpty()) undoUpdateYTDSummaries(et); 
        if (errors.isEmpty()) {
          try { 
            et.undoConclude((String)params.get("currentUser")); 
            session.update(et.getEmployee());
            if (et.getPayment() != null) {
              // The payment row is removed with an HQL bulk delete by key, bypassing the session's
              // object state, and the termination's reference is then cleared by hand.
              session.createQuery(
                MessageFormat.format("delete {0} a where a.key=:key", Payment.class.getName()))
                .setParameter("key", et.getPayment().getKey(), Hibernate.LONG).executeUpdate();
              et.setPayment(null);
            }
          } catch (IsManException ime) {
            logger.error("Errors found in et.undoConclude():", ime);
            Utils.toActionMessages(ime, errors);
          }
        }
        // Same outcome rule as conclude: rollback and empty result on any message, otherwise the
        // reloaded termination.
        Collection beans = new ArrayList();
        if (!errors.isEmpty()) {
          logger.debug("TASK undoConclude(): rolling back because of errors");
          trxRollback();
        } else {
          logger.debug("TASK undoConclude(): reloading the termination object..");
          beans.add(session.get(EmploymentTermination.class, et.getKey()));
        }
        return beans;  
      }
    }.execute(ENTITY_CLASS);
  }

  /**
  * Ends all the advances set to be deducted in the termination
  *
  */
  private static void updateAdvances(EmploymentTermination et, Session session, 
    Map<String, Object> params) throws IsManException {
    // Details booked to the advance deduction account stand for salary advances, and their refKey
    // holds the advance key.
    logger.debug("updateAdvances(): processing advances");
    String currentUser = (String)params.get("currentUser");
    ActionMessages errors = (ActionMessages)params.get(ERROR_MESSAGES_PARAM_STRING);
    // The account number comes from the deduction preferences under the key that PaymentTaskUtil
    // maps to "Avance".
    String acctNumber = App.getPrefValue("preference.title.payment.deduction", 
      PaymentTaskUtil.DEDUCTION_ACCT_PREF_KEYS.get("Avance"));
    if (et.getDuesDetails() == null || et.getDuesDetails().isEmpty()) { return; }
    for (EmploymentTermination.Detail detail : et.getDuesDetails()) {
      // Details without an account or booked elsewhere are not advances and are skipped.
      if (detail.getAccount() == null || !detail.getAccount().getNumber().equals(acctNumber)) { continue; } 
      logger.debug(MessageFormat.format("updateAdvances(): processing advance; advkey={0,number,####}", detail.getRefKey()));
      AdvanceOnSalary advance = (AdvanceOnSalary) session.load(AdvanceOnSalary.class, detail.getRefKey()); 
      // The termination stores an advance as a negative amount, so its negation must equal the
      // outstanding balance as text; for example a detail of -500.00 gives 500.00, which must
      // match a balance of 500.00. Negate is applied to a replica, not to the detail's own amount.
      if (!advance.getOutstandingBalance().toString().equals(detail.getAmount().replica().negate().toString())) {
        errors.add("formError", new ActionMessage(MessageFormat.format(
          "The outstanding balance of {0} does not match the amount on the termination {1}", 
          advance.getOutstandingBalance().toString(), detail.getAmount().replica().negate().toString()), false));
      }
      // Once any mismatch is recorded, this and all later advances stay unpaid, and the whole
      // transaction is rolled back by the caller.
      if (errors.isEmpty()) {
        advance.payOff(currentUser);
        advance.stampBean(currentUser);
        session.update(advance);
      }
    }
  }

  /**
  * Ends all the payroll adjustments set to be deducted in the termination
  *
  */
  private static void updateAdjustments(EmploymentTermination et, Session session, 
    Map<String, Object> params) throws IsManException {
    logger.debug("updateAdjustments(): processing adjustments");
    String currentUser = (String)params.get("currentUser");
    ActionMessages errors = (ActionMessages)params.get(ERROR_MESSAGES_PARAM_STRING);
    if (et.getDuesDetails() == null || et.getDuesDetails().isEmpty()) { return; }
    for (EmploymentTermination.Detail detail : et.getDuesDetails()) {
      // Adjustments are recognised by a description containing "ajustement" in any case, not by
      // account number; refKey then holds the adjustment key.
      if (detail.getAccount() == null || 
        !detail.getDescription().toLowerCase().contains(
          "Ajustement".toLowerCase()) ) { continue; } 
      logger.debug(MessageFormat.format("updateAdjustments(): processing adjustment; adjkey={0,number,####}", detail.getRefKey()));
      PayrollAdjustment adjustment = (PayrollAdjustment) session.load(PayrollAdjustment.class, detail.getRefKey()); 
      // cashOut at the termination's effective date returns the cashed amount, which must match
      // the detail amount as text.
      Money amount = adjustment.cashOut(currentUser, et.getEffectiveDate());
      if (!amount.toString().equals(detail.getAmount().toString())) {
        errors.add("formError", new ActionMessage(MessageFormat.format(
          "The adjustment amount of {0} does not match the amount on the termination {1}", 
          amount.toString(), detail.getAmount().toString()), false));
      }
      // On a mismatch or any earlier message the cash-out is reverted at once and the adjustment
      // is not updated.
      if (!errors.isEmpty()) {
        adjustment.undoCashOut(currentUser);
      } else {
        adjustment.stampBean(currentUser);
        session.update(adjustment);
      }
    }
  }

  private static void consumeVacation(EmploymentTermination et, Session session, Map<String, Object> params) 
                           throws IsManException {
    logger.debug("consumeVacation(): ...");
    String currentUser = (String)params.get("currentUser");
    MessageResources messages = 
      ((MessageResources)params.get(MESSAGE_RESOURCES_PARAM_STRING));
    Employee employee = et.getEmployee();
    // Only full-time employees with a positive count of unused vacation days consume vacation; for
    // example 0 days returns without touching the benefit.
    if (!employee.isTypeFulltime() || et.getUnusedVacationDays() <= 0) { return; }
    TimeBenefit benefit = TimeBenefit.getVacationBenefit(employee);
    if (benefit != null) {
      // The termination cause's i18n key is resolved through the message resources, and the
      // resulting text is passed to consume; a missing vacation benefit is skipped without a
      // message.
      benefit.consume(et, messages.getMessage(et.getCause().getI18nKey()), currentUser);
      benefit.stampBean(currentUser);
      session.update(benefit);
    }
  }  

  /**
  * Adds the termination's bonuses, notice pay and allowances to the YTD summaries
  *
  */
  private static void updateYTDSummaries(EmploymentTermination et) {
    // Without a payment nothing was paid, so the summaries stay unchanged.
    if (et.getPayment() == null) { return; }
    Date terminDate = et.getEffectiveDate();
    Employee employee = et.getEmployee(); 
    Calendar cal = Calendar.getInstance();  
    cal.setTime(terminDate);
    // The effective date's year selects the current summary; the previous year's summary is
    // adjusted as well.
    int iyear = cal.get(Calendar.YEAR);
    // zeroAmt only supplies the salary currency code for the suffixed key below.
    Money zeroAmt = 
      Money.getInstance(0.0, employee.getSalary().getValue().getCurrency());
    YearToDateSummary ytdSummary = employee.retrieveYtdSummary(iyear);
    if (ytdSummary != null && ytdSummary.getDetails() != null && !ytdSummary.getDetails().isEmpty()) {
      Money bonus = ytdSummary.getDetails().get("Bonus");
      // The amounts held under "Bonus" and under the currency-suffixed key, such as "Bonus[USD]",
      // are each subtracted from the "Bonus" detail when nonzero.
      if (bonus != null && !bonus.isZero()) { ytdSummary.subtractDetail("Bonus", bonus); }
      String key = "Bonus" + "[" + zeroAmt.getCurrencyCode() + ']';
      bonus = ytdSummary.getDetails().get(key);
      if (bonus != null && !bonus.isZero()) { ytdSummary.subtractDetail("Bonus", bonus); }
      // The payment's net amount goes under "Prestations"; undoUpdateYTDSummaries subtracts the
      // same amount.
      ytdSummary.insertDetail("Prestations", et.getPayment().getNetAmount());
    }
    YearToDateSummary ytdSummary2 = employee.retrieveYtdSummary(iyear - 1);
    if (ytdSummary2 != null && ytdSummary2.getDetails() != null && !ytdSummary2.getDetails().isEmpty()) {
      // The previous year's summary gets the same bonus subtraction but no "Prestations" entry.
      Money bonus = ytdSummary2.getDetails().get("Bonus");
      if (bonus != null && !bonus.isZero()) { ytdSummary2.subtractDetail("Bonus", bonus); }
      String key = "Bonus" + "[" + zeroAmt.getCurrencyCode() + ']';
      bonus = ytdSummary2.getDetails().get(key);
      if (bonus != null && !bonus.isZero()) { ytdSummary2.subtractDetail("Bonus", bonus); }
    }

    // Details booked to the bonus deduction account count as paid bonuses.
    String acctNumber = App.getPrefValue("preference.title.payment.deduction", 
      PaymentTaskUtil.DEDUCTION_ACCT_PREF_KEYS.get("Bonus"));
    // Each detail goes to the first matching bucket: bonus account, then "préavis", "autres
    // frais", the other-allowances expense account, then "frais". So an "Autres frais" line never
    // reaches "Frais brut".
    for (EmploymentTermination.Detail detail : et.getDuesDetails()) {
      Money amount = detail.getAmount().replica();
      if (detail.getAccount() == null) { continue; }
      if (detail.getAccount().getNumber().equals(acctNumber)) {
        // A bonus whose description contains the previous year number, with the effective year
        // being Y and the text containing Y-1, is credited to the previous year's summary.
        if (detail.getDescription().contains(String.valueOf((iyear - 1)))) {
          ytdSummary2.insertDetail("Bonus".concat(" payé"), amount);
        } else {
          ytdSummary.insertDetail("Bonus".concat(" payé"), amount);
        }
      } else if (detail.getDescription().toLowerCase().contains(
          "Préavis".toLowerCase()) ) {
        ytdSummary.insertDetail("Préavis", amount);
      } else if (detail.getDescription().toLowerCase().contains(
          "Autres frais".toLowerCase()) ) {
        ytdSummary.insertDetail("Autre frais brut", amount);
      } else if (et.getEmployee().getOtherAllowances() != null && 
        et.getEmployee().getOtherAllowancesExpenseAccount() != null && detail.getAccount().getNumber().equals(
        et.getEmployee().getOtherAllowancesExpenseAccount().getNumber())) {
        ytdSummary.insertDetail("Autre frais brut", amount);
      } else if (detail.getDescription().toLowerCase().contains(
        "Frais".toLowerCase()) ) {
        ytdSummary.insertDetail("Frais brut", amount);
      }
    }
  }

  /**
  * Creates a payment object based on the outcome of the EmployeeTermination
  *
  */
  private static void createPayment(EmploymentTermination et, Session session, Map<String, Object> params) {
    // Returns without a payment when generation is off or dues are missing.
    if (!et.isGeneratePayment() || et.getDues() == null) { return; }
    String currentUser = (String)params.get("currentUser");
    ActionMessages errors = (ActionMessages)params.get(ERROR_MESSAGES_PARAM_STRING);
    // The same current date is the issue date and the date used to find the monthly time period.
    Date today = Calendar.getInstance().getTime();
    Payment payment = new Payment();
    payment.setIssuedDate(today); 
    payment.setPayee(et.getEmployee());
    payment.setParentType(et.getEmployee().getKeyType());
    payment.setPayeeName(et.getEmployee().getName());
    payment.setType(PaymentInfo.Type.Termination);
    payment.setDepartment(et.getEmployee().getDepartment());
    // The origin reference ties the payment back to the termination key.
    payment.setOriginRef(et.getKey());
    // The journal page is "001-" followed by the two-digit year of the current date.
    payment.setJournalPage(MessageFormat.format("001-{0}", 
      ConvertUtils.dateToString(Calendar.getInstance().getTime(), "yy")));
    payment.setClassification("Prestations"); 
    // The gross amount starts from the dues currency code alone and is replaced after the entries
    // are built.
    payment.setGrossAmount(Money.getInstance(et.getDues().getCurrencyCode()));
    try {
      // Entries and deductions come from the dues details; a failure there becomes messages and no
      // payment is attached.
      createPaymentTrxEntries(et, session, payment);
    } catch (IsManException ime) {
      logger.error("Errors found:", ime);
      Utils.toActionMessages(ime, errors);
      return;
    }
    try {
      Money sum = Money.getInstance();
      if (payment.getDeduction() != null) {
        sum.add(payment.getDeduction().getEmployeeTotal());
      }
      // The gross is the first element of sumOfOtherTrxEntries; the net is a copy of the
      // termination dues, not a recomputation from gross and deductions.
      payment.setGrossAmount(payment.sumOfOtherTrxEntries()[0].replica());
      payment.setNetAmount(et.getDues().replica()); 
    } catch (IsManTypeConversionException itce) {
      logger.error("Errors found in recalculateNet():", itce); 
      Utils.toActionMessages(itce, errors); 
      return;
    } catch (IsManException ime) {
      logger.error("Errors found in recalculateNet():", ime); 
      Utils.toActionMessages(ime, errors); 
      return;
    }
    // A negative net amount stops creation with a message naming the amount and payee.
    if (payment.getNetAmount().isNegative()) {
      errors.add("formError", new ActionMessage("error.payment.amountIncorrect", 
        payment.getNetAmount().toString(), payment.getPayeeName()));
      return;
    }
    // The named query finds the monthly time period for today; without one the payment cannot be
    // created.
    TimePeriod timePeriod = (TimePeriod)session.getNamedQuery("get_current_monthly_time_period")
      .setParameter("date", today, Hibernate.DATE).setParameter("frequency", "monthly", 
      Hibernate.STRING).uniqueResult();
    if (timePeriod == null) {
      errors.add("formError", new ActionMessage(
        "Une période mensuelle en cours n'a pas été créé ou a été désactivé, " + 
        "s'il vous plaît contacter le service de comptabilité", false));
      return;
    }
    payment.setTimePeriod(timePeriod);
    logger.debug(">>> loading accounts into the new payment");
    try {
      // Exceptions from account lookup become messages but do not return early; the errors check
      // below then skips sealing.
      populatePaymentAccounts(payment, session, params);
    } catch (Exception e) {
      logger.error("Errors found:", e); 
      Utils.toActionMessages(e, errors); 
    }
    // Seal, rule check, approval status, stamp, then attach and audit. Rule violations are only
    // added as messages, so the payment is still attached, and the caller sees the messages and
    // rolls back.
    if (errors.isEmpty()) {
      try {
        payment.seal(currentUser);
        enforceBusinessRules(payment, params);
        payment.updateApprovalStatus();
        payment.stampBean(currentUser);
        et.setPayment(payment);
        et.insertAuditTrail(currentUser, 
          "audittrail.payment.created", et.getPayment().getNetAmount().toString()); 
        et.stampBean(currentUser);
      } catch (Exception e) {
        logger.error("Errors found:", e); 
        Utils.toActionMessages(e, errors); 
      }
    }
  }

  private static void createPaymentTrxEntries(EmploymentTermination et, Session session, Payment payment) 
    throws IsManException {
    // Without details the payment gets no entries and keeps its empty deduction.
    if (et.getDuesDetails() == null || et.getDuesDetails().isEmpty()) { return; }
    // The payroll account found through EmploymentTerminationAction is the fallback account for
    // entries.
    String payrollAcctNumber = EmploymentTerminationAction.getPayrollAccountNumber(et.getEmployee());

    Account defaultAcct = (Account) session.getNamedQuery("query_fetch_glaccount_from_number")
      .setParameter("number", payrollAcctNumber, Hibernate.STRING).uniqueResult();

    // IRI and advance account numbers come from the deduction preferences and route details into
    // the deduction instead of entries.
    String iriAcctNo = App.getPrefValue("preference.title.payment.deduction", 
      PaymentTaskUtil.DEDUCTION_ACCT_PREF_KEYS.get("IRI"));
    String advAcctNo = App.getPrefValue("preference.title.payment.deduction", 
      PaymentTaskUtil.DEDUCTION_ACCT_PREF_KEYS.get("Avance"));

    // A deduction is created on demand so amounts can accumulate into it.
    Deduction deduction = payment.getDeduction();
    if (deduction == null) {
      payment.setDeduction(new Deduction()); 
      deduction = payment.getDeduction();
    }
    for (EmploymentTermination.Detail detail : et.getDuesDetails()) {
      // Null or zero amounts produce nothing.
      if (detail.getAmount() == null || detail.getAmount().isZero()) { continue; }
      // A nonzero detail without an account aborts the whole payment.
      if (detail.getAccount() == null) { throw new IsManException(MessageFormat.format(
        "Expense account not found: {0} : {1}", detail.getDescription(), detail.getAmount())); }
      // IRI amounts accumulate as absolute values; for example -120 and 30 give 150.
      if (detail.getAccount().getNumber().equals(iriAcctNo)) {
        Money amt = null;
        if (detail.getAmount().isNegative()) { 
          amt = detail.getAmount().replica().negate();
        } else { 
          amt = detail.getAmount().replica();
        }
        if (deduction.getIri() != null) { deduction.getIri().add(amt); 
        } else { deduction.setIri(amt); }
      } else if (detail.getAccount().getNumber().equals(advAcctNo)) {
        if (deduction.getCashAdvance() != null) { 
          deduction.getCashAdvance().add(detail.getAmount().replica()); 
        } else { deduction.setCashAdvance(detail.getAmount().replica()); }
      } else if (detail.getDescription().toLowerCase().contains(
          "Ajustement".toLowerCase())) {
        if (deduction.getOther() != null) { 
          deduction.getOther().add(detail.getAmount().replica()); 
        } else { 
          deduction.setOther(detail.getAmount().replica());
          payment.setAdjustmentAccount(detail.getAccount());
          payment.setAdjustmentLabel("Ajustement");
          deduction.setDescriptionForOther("Ajustement");
        }
      } else {
        // Every other detail becomes an entry: a negative amount is credited as its absolute
        // value, a positive one debited; for example -200 credits 200.
        Payment.TrxEntry entry = new Payment.TrxEntry();
        entry.setAccount((detail.getAccount() == null) ? defaultAcct : detail.getAccount());
        if (detail.getAmount().isNegative()) {
          entry.credit(detail.getAmount().replica().negate());
        } else {
          entry.debit(detail.getAmount().replica());
        }
        entry.setMemo(detail.getDescription());
        payment.insert(entry);
      }
    }
    // A deduction left empty is removed from the payment.
    if (deduction != null) {
      if (deduction.isEmpty()) {
        payment.setDeduction(null);
      }
    }
  }

  private static void populatePaymentAccounts(Payment payment, Session session, Map<String, Object> params) {
    ActionMessages errors = (ActionMessages)params.get(ERROR_MESSAGES_PARAM_STRING);
    payment.setDescription("Prestations statutaires");
    // The expense (debit) account number comes from the HR preferences and is resolved through the
    // GL account query.
    String debitAcctId = App.getPrefValue("hr.preference.title", 
      "hr.preference.key.employment.termination.check.expense.accountno");
    GLAccount debitAcct = null; 
    if (!ConvertUtils.isBlank(debitAcctId)) {
      debitAcct = (GLAccount) session.getNamedQuery("query_fetch_glaccount_from_number")
        .setParameter("number", debitAcctId, Hibernate.STRING).uniqueResult(); 
      if (debitAcct != null) {
        // A positive limit is exceeded only when the net is strictly greater; for example limit
        // 1000 and net 1000 pass.
        if (debitAcct.getLimitAmount() > 0 && 
          payment.getNetAmount().getAmount() > debitAcct.getLimitAmount()) {
          logger.debug("populatePaymentAccounts(): 6");
          errors.add("formError", new ActionMessage(
            "message.error.netAmount.higherThanAccount", 
            debitAcct.getNumber(), String.valueOf(debitAcct.getLimitAmount())));
        } else {
          logger.debug("populatePaymentAccounts(): account OK");
        }
      }
    }
    // A blank preference or unknown number leaves the debit account null and records a not-found
    // message.
    if (debitAcct == null) {
      errors.add("formError", new ActionMessage("error.expense.account.not.found"));
    }

    String creditAcctId = null;
    // The bank preference is chosen by net currency: USD uses its own key, any other currency the
    // HTG key.
    if ("USD".equals(payment.getNetAmount().getCurrencyCode())) {
      creditAcctId = App.getPrefValue("hr.preference.title", 
        "hr.preference.key.employment.termination.check.bank.accountno.USD");
    } else {
      creditAcctId = App.getPrefValue("hr.preference.title", 
        "hr.preference.key.employment.termination.check.bank.accountno.HTG");
    }
    GLAccount creditAcct = null; 
    BankAccount auxBankAcct = null;
    if (!ConvertUtils.isBlank(creditAcctId)) {
      creditAcct = (GLAccount) session.getNamedQuery("query_fetch_glaccount_from_number")
        .setParameter("number", creditAcctId, Hibernate.STRING).uniqueResult();  
      if (creditAcct != null) {
        // The credit GL account's auto-credit account is taken as the bank account whose control
        // balance funds the payment.
        auxBankAcct = (BankAccount)creditAcct.getAutoCreditAccount(); 
        AccountBalance balance = (auxBankAcct == null) ? null : auxBankAcct.getControlBalance();
        // The checks run in order and only the first failing one is reported: currency, credit
        // account limit, bank limit, then funds.
        if (auxBankAcct == null) {
          logger.debug("populatePaymentAccounts(): no linked bank account");
        } else if (!payment.getNetAmount().getCurrencyCode().equalsIgnoreCase(auxBankAcct.getCurrencyCode())) {
          errors.add("formError", new ActionMessage("message.payment.currency.incompatible"));
        } else if (creditAcct.getLimitAmount() > 0 && 
          !payment.getNetAmount().lessThan(creditAcct.getLimit())) {
          logger.debug("populatePaymentAccounts(): 7a");
          errors.add("formError", new ActionMessage(
            "message.error.netAmount.higherThanAccount", 
            creditAcct.getNumber(), creditAcct.getLimit().toString()));
        } else if (auxBankAcct.getLimitAmount() > 0 && 
          !payment.getNetAmount().lessThan(auxBankAcct.getLimit())) {
          logger.debug("populatePaymentAccounts(): 7b");
          errors.add("formError", new ActionMessage(
            "message.error.netAmount.higherThanAccount", 
            auxBankAcct.getNumber(), auxBankAcct.getLimit().toString()));
        } else if (!payment.getNetAmount().lessThan(balance.getValue())) {
          logger.debug("populatePaymentAccounts(): 7d");
          errors.add("formError", new ActionMessage(
            "message.error.insufficientFunds", auxBankAcct.getNumber()));
        } else {
          logger.debug("populatePaymentAccounts(): aux bank account OK");
        }
      }
    }
    // Either a missing GL account or a missing linked bank account yields the same message.
    if (creditAcct == null || auxBankAcct == null) {
      errors.add("formError", new ActionMessage("error.bank.account.not.found")); 
    }

    logger.debug("populatePaymentAccounts(): setting payment accounts");
    // Accounts are set even when messages were recorded; createPayment checks the errors before
    // sealing.
    payment.setCreditAccount(creditAcct);
    payment.setDebitAccount(debitAcct);
    payment.setBankAccount(auxBankAcct);
  }

  private static void enforceBusinessRules(Payment payment, Map<String, Object> params) 
    throws Exception {
    // add any business rule violations to the error messages
    ActionMessages brmsErrors = StrutsEnforcerProxy.getInstance().verifyCompliance(payment, Payment.class); 
    if (brmsErrors != null && !brmsErrors.isEmpty()) {
      logger.debug(">>>enforceBusinessRules(): !errors.empty()");
      ((ActionMessages)params.get(ERROR_MESSAGES_PARAM_STRING)).add(brmsErrors);
      LoggerUtils.debugMessages(brmsErrors, logger);
    }
  }

  private static void undoConsumeVacation(EmploymentTermination et, Session session, 
    Map<String, Object> params) throws IsManException {
    logger.debug("undoConsumeVacation(): ...");
    String currentUser = (String)params.get("currentUser");
    Employee employee = et.getEmployee();
    // Uses the same guard as consumeVacation, so only cases that consumed vacation are reversed.
    if (!employee.isTypeFulltime() || et.getUnusedVacationDays() <= 0) { return; }
    TimeBenefit benefit = TimeBenefit.getVacationBenefit(employee);
    if (benefit != null) {
      benefit.undoConsume(et, currentUser);
      benefit.stampBean(currentUser);
      session.update(benefit);
    }
  }  

  private static void undoUpdateAdvances(EmploymentTermination et, Session session, Map<String, Object> params)
   throws IsManException {
    logger.debug("undoUpdateAdvances(): processing advances");
    String currentUser = (String)params.get("currentUser");
    String acctNumber = App.getPrefValue("preference.title.payment.deduction", 
      PaymentTaskUtil.DEDUCTION_ACCT_PREF_KEYS.get("Avance"));
    if (et.getDuesDetails() == null || et.getDuesDetails().isEmpty()) { return; }
    for (EmploymentTermination.Detail detail : et.getDuesDetails()) {
      // Selects advances exactly as updateAdvances does, but reverts each payoff without a balance
      // check or an error check.
      if (detail.getAccount() == null || !detail.getAccount().getNumber().equals(acctNumber)) { continue; } 
      logger.debug(MessageFormat.format("undoUpdateAdvances(): processing advance; advkey={0,number,####}", detail.getRefKey()));
      AdvanceOnSalary advance = (AdvanceOnSalary) session.load(AdvanceOnSalary.class, detail.getRefKey()); 
      advance.undoPayOff(currentUser);
      advance.stampBean(currentUser);
      session.update(advance);
    }
  }

  private static void undoUpdateAdjustments(EmploymentTermination et, Session session, Map<String, Object> params)
   throws IsManException {
    logger.debug("undoUpdateAdjustments(): processing adjustments");
    String currentUser = (String)params.get("currentUser");
    if (et.getDuesDetails() == null || et.getDuesDetails().isEmpty()) { return; }
    for (EmploymentTermination.Detail detail : et.getDuesDetails()) {
      // Selects adjustments by description exactly as updateAdjustments does and reverts every
      // cash-out.
      if (detail.getAccount() == null || 
        !detail.getDescription().toLowerCase().contains(
          "Ajustement".toLowerCase()) ) { continue; } 
      logger.debug(MessageFormat.format("undoUpdateAdjustments(): processing adjustment; adjkey={0,number,####}", detail.getRefKey()));
      PayrollAdjustment adjustment = (PayrollAdjustment) session.load(PayrollAdjustment.class, detail.getRefKey()); 
      adjustment.undoCashOut(currentUser);
      adjustment.stampBean(currentUser);
      session.update(adjustment);
    }
  }

  private static void undoUpdateYTDSummaries(EmploymentTermination et) {
    // Without a payment the conclusion changed no summary, so there is nothing to reverse.
    if (et.getPayment() == null) { return; }
    Date terminDate = et.getEffectiveDate();
    Employee employee = et.getEmployee(); 
    Calendar cal = Calendar.getInstance();  
    cal.setTime(terminDate);
    int iyear = cal.get(Calendar.YEAR);
    YearToDateSummary ytdSummary = employee.retrieveYtdSummary(iyear);
    if (ytdSummary != null && ytdSummary.getDetails() != null && !ytdSummary.getDetails().isEmpty()) {
      // Removes the net amount that updateYTDSummaries added under "Prestations".
      ytdSummary.subtractDetail("Prestations", et.getPayment().getNetAmount());
    }
    YearToDateSummary ytdSummary2 = employee.retrieveYtdSummary(iyear - 1);
    String acctNumber = App.getPrefValue("preference.title.payment.deduction", 
      PaymentTaskUtil.DEDUCTION_ACCT_PREF_KEYS.get("Bonus"));
    // Details are classified in the same order as in updateYTDSummaries; a bonus is moved back
    // from "Bonus payé" to "Bonus" in the year its description selects.
    for (EmploymentTermination.Detail detail : et.getDuesDetails()) {
      Money amount = detail.getAmount().replica();
      if (detail.getAccount() == null) { continue; }
      if (detail.getAccount().getNumber().equals(acctNumber)) {
        if (detail.getDescription().contains(String.valueOf((iyear - 1)))) {
          ytdSummary2.insertDetail("Bonus", amount);
          ytdSummary2.subtractDetail("Bonus".concat(" payé"), amount);
        } else {
          ytdSummary.insertDetail("Bonus", amount);
          ytdSummary.subtractDetail("Bonus".concat(" payé"), amount);
        }
      } else if (detail.getDescription().toLowerCase().contains("Préavis".toLowerCase())) {
        ytdSummary.subtractDetail("Préavis", amount);
      } else if (detail.getDescription().toLowerCase().contains("Autres frais".toLowerCase())) {
        ytdSummary.subtractDetail("Autre frais brut", amount);
      } else if (et.getEmployee().getOtherAllowances() != null && 
        et.getEmployee().getOtherAllowancesExpenseAccount() != null && detail.getAccount().getNumber().equals(
        et.getEmployee().getOtherAllowancesExpenseAccount().getNumber())) {
        ytdSummary.subtractDetail("Autre frais brut", amount);
      } else if (detail.getDescription().toLowerCase().contains("Frais".toLowerCase())) {
        ytdSummary.subtractDetail("Frais brut", amount);
      }
    }
  }

}
