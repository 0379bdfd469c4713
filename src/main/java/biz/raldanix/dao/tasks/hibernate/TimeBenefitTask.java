/*
 * Runs the time-benefit tasks for an employee: initiate saves a new benefit record, adjust updates
 * an existing one, and redeem turns redeemed days into a vacation payment. Each public method
 * rejects a null bean and then builds an anonymous DBTransaction. Its setup hands the employee
 * over as dbbean, and its trxOperation does the database work using the form bean and user name
 * taken from params. Each returns a one-element collection holding the employee fetched again by
 * key in the same session. redeem also calls populatePaymentAccounts to pick the debit, credit and
 * bank accounts, and stops before saving the payment if any account problem was recorded.
 */
package biz.raldanix.dao.tasks.hibernate;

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
import biz.raldanix.hr.TimeBenefit;
import biz.raldanix.taxes.Deduction;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;
import biz.raldanix.web.App;
import biz.raldanix.web.forms.hr.EmployeeVBTimeBenefit;

import java.io.Serializable;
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
import org.hibernate.Hibernate;
import org.hibernate.Session;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class TimeBenefitTask extends DAOTaskDispatcher {
	
	private static Log logger = LogFactory.getLog(TimeBenefitTask.class);

	private static final Class ENTITY_CLASS = TimeBenefit.class;
	// These two values are the names of the initiate and adjust methods below.
	public static final String 
		ADJUST_TASK = "adjust",
		INITIATE_TASK = "initiate";
	
	// Keys read from the params map: the form bean holding the selected TimeBenefit record, and
	// the performer's user name passed to the form's fill and redeem methods.
	public static final String 
		FORM_BEAN_PARAM = "form bean",
		CURRENT_USER_PARAM_STRING = "currentUser";
	
	/**
	 * create a new time Benefit from the formbean
	 * @param bean is the employee databean
	 * @param params holds the formbean (FORM_BEAN_PARAM) and the performer's username (currentUser)
	 * @return a collection holding the reloaded employee
	 * @throws IsManException
	 */
	public static Collection initiate(final Object bean, final Map<String, Object> params) 
						throws IsManException 
	{
		logger.debug("TASK initiate(..): ");
		if (bean == null) {
			throw new IsManException("empty databean");
		}
		
		DBTransaction trx = new DBTransaction(){

			@Override
			protected void setup() {
				dbbean = (Databean)bean;
			}

			@Override
			protected Object trxOperation(Session dbSession)
					throws Exception 
			{
				EmployeeVBTimeBenefit form = (EmployeeVBTimeBenefit)params.get(FORM_BEAN_PARAM);
				
				logger.debug("TASK initiate(..): saving the time benefit");
				// The record is saved before the employee update so that save returns the
				// identifier used to fetch the benefit back below; a missing form bean fails on
				// this first dereference inside the transaction.
				Serializable serial = dbSession.save(form.getSelectedRecord());
				logger.debug("TASK initiate(..): saving employee key= "+dbbean.getKey());
				dbSession.update(dbbean);
				
				logger.debug("TASK initiate(..): reloading the benefit id="+serial);
				// The benefit fetched by that identifier, not the form's record, is what
				// fillInitialEntries receives together with the user name.
				TimeBenefit benefit = (TimeBenefit)dbSession.get(TimeBenefit.class, serial);
				logger.debug("TASK initiate(): benefit key"+benefit.getKey());
				
				form.fillInitialEntries(benefit,(String)params.get(CURRENT_USER_PARAM_STRING));
				
				logger.debug("TASK initiate(): reloading the employee..");
				Collection result = new ArrayList();
				// Fetching the employee by key after the writes gives the caller the session's
				// instance rather than the bean that was passed in.
				result.add(dbSession.get(Employee.class, dbbean.getKey()));
				return result; 
			}
		};

		return (Collection)trx.execute(ENTITY_CLASS);
	}
	
	/**
	 * note: does not save the employee entity
	 * @param bean the employee databean
	 * @param params holds the formbean and the performer's username
	 * @return a collection holding the reloaded employee
	 * @throws IsManException
	 */
	public static Collection adjust(final Object bean, final Map<String, Object> params) 
			throws IsManException {
		logger.debug("TASK adjust(): entering");
		if (bean == null) {
			throw new IsManException("empty databean");
		}
		
		DBTransaction trx = new DBTransaction(){

			@Override
			protected void setup() {
				dbbean = (Databean)bean;
			}

			@Override
			protected Object trxOperation(Session dbSession)
					throws Exception {
				//First reload the employee into the current session.
				EmployeeVBTimeBenefit form = (EmployeeVBTimeBenefit) params.get(FORM_BEAN_PARAM);
				// Loading by key puts the employee into this session before it is attached to the
				// record; the employee is only reloaded here, never written.
				dbbean = (Databean) dbSession.load(Employee.class, dbbean.getKey());
				form.getSelectedRecord().setEmployee((Employee) dbbean);
				
				// fillAdjustment runs before the update so the row written carries the adjustment
				// and the performer's name.
				form.fillAdjustment((String)params.get(CURRENT_USER_PARAM_STRING));
				dbSession.update(form.getSelectedRecord());
				
				logger.debug("TASK adjust(): reloading the employee..");
				Collection result = new ArrayList();
				result.add(dbSession.get(Employee.class, dbbean.getKey()));
				return result; 
			}
			
		};
		
		return (Collection)trx.execute(ENTITY_CLASS);
	}
	
	/**
	 * note: does not save the employee entity
	 * @param bean the employee databean
	 * @param params holds the formbean and the performer's username
	 * @return a collection holding the reloaded employee
	 * @throws IsManException
	 */
	public static Collection redeem(final Object bean, final Map<String, Object> params) 
			throws IsManException {
		logger.debug("TASK adjust(): entering");
		if (bean == null) {
			throw new IsManException("empty databean");
		}
		
		DBTransaction trx = new DBTransaction(){

			@Override
			protected void setup() {
				dbbean = (Databean)bean;
			}

			@Override
			protected Object trxOperation(Session dbSession)
					throws Exception {
				//First reload the employee into the current session.
				EmployeeVBTimeBenefit form = (EmployeeVBTimeBenefit) params.get(FORM_BEAN_PARAM);
				dbbean = (Databean) dbSession.load(Employee.class, dbbean.getKey());
				form.getSelectedRecord().setEmployee((Employee) dbbean);
				
				TimeBenefit benefit = form.getSelectedRecord();
				// doRedeem returns the number of days redeemed, which drives both the payment
				// amount and the wording of the description.
				Float duration = form.doRedeem((String)params.get(CURRENT_USER_PARAM_STRING));
				
				//now we create a payment for those new days off...
				Money amount = benefit.getEmployee().getSalary().getDaily();
				// The amount is the daily salary times the days, e.g. a daily rate of 100 and 1.5
				// days give 150; this same amount object becomes both gross and net below, so net
				// equals gross.
				amount.multiplyBy(duration);
				
				Date current = Calendar.getInstance().getTime();
				Payment payment = new Payment();
				payment.setType(PaymentInfo.Type.Vacation);
				payment.setIssuedDate(current);
				payment.setPayee(benefit.getEmployee());
				payment.setParentType(benefit.getEmployee().getKeyType());
				payment.setPayeeName(benefit.getEmployee().getName());
				payment.setDepartment(benefit.getEmployee().getDepartment());
				payment.setOriginRef(benefit.getKey());
				
				// The period is the monthly one the named query finds for today's date;
				// uniqueResult yields null when none matches.
				TimePeriod period = (TimePeriod)dbSession.getNamedQuery("get_current_monthly_time_period")
									.setParameter("date", current, Hibernate.DATE)
									.setParameter("frequency", "monthly", Hibernate.STRING)
									.uniqueResult();
				
				payment.setTimePeriod(period);
				payment.setGrossAmount(amount);
				payment.setNetAmount(amount);
				
				// In this choice pattern, any duration up to and including 1 takes the "jour"
				// branch, and anything above 1, such as 2.5, takes "jours".
				String msg = MessageFormat.format(
						"Paiement pour {0, choice, 0#{0} jour|1<{0} jours} de congé", duration);
											
				payment.setDescription(msg);
				// The journal page is "001-" followed by the current date formatted with the
				// pattern "yy".
				payment.setJournalPage(MessageFormat.format("001-{0}", 
						ConvertUtils.dateToString(current, "yy")));
				payment.setClassification("Congé");
				
				// A zero or negative amount, such as from a zero duration or daily rate, stops the
				// redemption, with the amount and payee name as message arguments.
				if (payment.getNetAmount().getAmount() <= 0.0) {
					throw new IsManException("error.payment.amountIncorrect",
							new String[]{payment.getNetAmount().toString(), payment.getPayeeName()});
				}

				Deduction deduction = new Deduction();
				deduction.setCurrency(payment.getNetAmount().getCurrency());
				//the bonus share is a twelfth of the gross amount
				deduction.setBonus(Money.divide(payment.getGrossAmount(),12D));
				payment.setDeduction(deduction);
				
				// Account problems are added to this message list. The first one stops the
				// redemption before the payment is saved.
				ActionMessages messages = new ActionMessages();
				// The accounts are already set on the payment when this check runs; if several
				// messages were added, only the first one's key reaches the exception.
				populatePaymentAccounts(payment, dbSession, messages);
				if (!messages.isEmpty()) {
					throw new IsManException(((ActionMessage)messages.get().next()).getKey());
				}
			
				// The save comes only after the account check, so a failed check writes no
				// payment.
				dbSession.save(payment);
				
				//We refresh the bean (saves the user stamp)
				dbSession.update(form.getSelectedRecord());			
				
				logger.debug("TASK adjust(): reloading the employee..");
				Collection result = new ArrayList();
				result.add(dbSession.get(Employee.class, dbbean.getKey()));
				return result; 
			}
			
		};
		
		return (Collection)trx.execute(ENTITY_CLASS);
	}
	
	// Fills the payment's debit, credit and bank accounts from the account numbers stored in the
	// HR preferences. Each problem is recorded as a "formError" message rather than thrown. All
	// three accounts are set on the payment at the end, even when some are null or messages were
	// added.
	private static void populatePaymentAccounts(Payment payment, Session session, ActionMessages messages){
		
		//Debit side: the expense account configured in the HR preferences
		GLAccount debitAccount = null;
		String accountNumber;
		accountNumber = App.getPrefValue(
				"hr.preference.title", 
				"hr.preference.key.employment.termination.check.expense.accountno"
		);
		// A blank preference leaves debitAccount null, so it is reported as expense account not
		// found, just like a number the query does not find.
		if(!ConvertUtils.isBlank(accountNumber)){
			debitAccount = (GLAccount)session.getNamedQuery("query_fetch_glaccount_from_number")
				.setParameter("number", accountNumber, Hibernate.STRING)
				.uniqueResult();

			// A limit of zero or less means no limit; otherwise the net must not exceed it, so a
			// net of 1000 against a limit of 1000 passes here.
			if(debitAccount != null)
				if ((debitAccount.getLimitAmount()>0.0) 
					&& (payment.getNetAmount().getAmount() > debitAccount.getLimitAmount())) 
				{
					logger.debug("populatePaymentAccounts(): 6");
					messages.add("formError", new ActionMessage(
							"message.error.netAmount.higherThanAccount",
							debitAccount.getNumber(), String.valueOf(debitAccount.getLimitAmount())));
				} else
					logger.debug("populatePaymentAccounts(): account OK");
		}
		
		if (debitAccount == null)
			messages.add("formError", new ActionMessage("error.expense.account.not.found"));
			
		//Credit side: the bank account configured for the payment's currency
		accountNumber = "USD".equals(payment.getNetAmount().getCurrencyCode()) ? 
			App.getPrefValue("hr.preference.title",
					"hr.preference.key.employment.termination.check.bank.accountno.USD")
		:
			App.getPrefValue("hr.preference.title",
					"hr.preference.key.employment.termination.check.bank.accountno.HTG");
		
		// The credit number read just above comes from the USD preference only when the currency
		// code is exactly "USD"; every other code reads the HTG one.
		BankAccount account = null;
		GLAccount creditAccount = null;
		if(!ConvertUtils.isBlank(accountNumber)){
			creditAccount = (GLAccount)session.getNamedQuery("query_fetch_glaccount_from_number")
							.setParameter("number", accountNumber, Hibernate.STRING)
							.uniqueResult();
			
			// A credit account without an auto-credit account leaves account null, which is
			// reported as bank account not found below.
			if(creditAccount != null && creditAccount.getAutoCreditAccount() != null){
				//we assume here that any future bank account will be in USD or HTG
				account = (BankAccount)creditAccount.getAutoCreditAccount();
				AccountBalance accountBalance =  account.getControlBalance();
				
				// These checks form an else-if chain, so at most one message comes from this
				// block: the first failure in the order currency, credit account limit, bank
				// account limit, control balance.
				if (!payment.getNetAmount().getCurrencyCode()
						.equalsIgnoreCase(account.getCurrencyCode()))
				{
					messages.add("formError", new ActionMessage(
							"message.payment.currency.incompatible"));
				}else
				if ((creditAccount.getLimitAmount() > 0.0)
						&& !payment.getNetAmount().lessThan(creditAccount.getLimit())) 
				{
					// Unlike the debit check, a net equal to the limit fails here, because
					// lessThan must hold: a net of 1000 against a limit of 1000 is rejected.
					logger.debug("populatePaymentAccounts(): 7a");
					messages.add("formError", new ActionMessage(
							"message.error.netAmount.higherThanAccount",
							creditAccount.getNumber(), creditAccount.getLimit().toString()));
				
				}else
				//the limit of the bank account itself is checked as well
				if ((account.getLimitAmount() > 0.0)
						&& !payment.getNetAmount().lessThan(account.getLimit())) 
				{
					logger.debug("populatePaymentAccounts(): 7b");
					messages.add("formError", new ActionMessage(
							"message.error.netAmount.higherThanAccount",
							account.getNumber(), account.getLimit().toString()));
					
				}else
				if (!payment.getNetAmount().lessThan(accountBalance.getValue())) {
					// the payment must stay below the control balance.
					logger.debug("populatePaymentAccounts(): 7d");
					messages.add("formError", new ActionMessage(
							"message.error.insufficientFunds", account.getNumber()));
					
				}else
					logger.debug("populatePaymentAccounts(): aux bank account OK");
			}
		}
		
		// This is also reached when the preference is blank or the query finds nothing, since
		// creditAccount then stays null.
		if(creditAccount == null || account == null)
			messages.add("formError",
					new ActionMessage("error.bank.account.not.found"));
		
		logger.debug("populatePaymentAccounts(): setting payment accounts");
		payment.setCreditAccount(creditAccount);
		payment.setDebitAccount(debitAccount);
		payment.setBankAccount(account);
	}

}
