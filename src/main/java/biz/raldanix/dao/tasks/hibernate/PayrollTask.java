package biz.raldanix.dao.tasks.hibernate;

import biz.raldanix.account.Account;
import biz.raldanix.account.AccountTrx;
import biz.raldanix.account.Approval;
import biz.raldanix.account.BankAccount;
import biz.raldanix.account.GLAccount;
import biz.raldanix.account.Payment;
import biz.raldanix.account.PaymentInfo;
import biz.raldanix.account.Wage;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Employee;
import biz.raldanix.base.EmployeeDeptComparator;
import biz.raldanix.base.Payee;
import biz.raldanix.base.PreferenceSet;
import biz.raldanix.base.ServiceProvider;
import biz.raldanix.dao.DAOTaskDispatcher;
import biz.raldanix.dao.hibernate.ExceptionHandler;
import biz.raldanix.dao.hibernate.HibernateUtils;
import biz.raldanix.dao.hibernate.SessionManager;
import biz.raldanix.dao.tasks.hibernate.helpers.AccountTrxWriter;
import biz.raldanix.dao.tasks.hibernate.helpers.CheckNumberAgency;
import biz.raldanix.exceptions.IsManDuplicateIdentityException;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.hr.Absence;
import biz.raldanix.hr.UnpaidLeave;
import biz.raldanix.payroll.AdvanceOnSalary;
import biz.raldanix.payroll.ExternalLoan;
import biz.raldanix.payroll.Payroll;
import biz.raldanix.payroll.PayrollAdjustment;
import biz.raldanix.payroll.TimeSheet;
import biz.raldanix.payroll.TimeSheetEmployeeComparator;
import biz.raldanix.payroll.YearToDateSummary;
import biz.raldanix.taxes.CalculatorUtils;
import biz.raldanix.taxes.Deduction;
import biz.raldanix.util.AuditTrailMessages;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Frequency;
import biz.raldanix.util.Money;
import biz.raldanix.web.App;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.forms.PayrollHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Session;

/**
 * Payroll batch disbursements tasks
 */
public class PayrollTask extends DAOTaskDispatcher {

	private static Log logger = LogFactory.getLog(PayrollTask.class);

	private static final Class ENTITY_CLASS = Payroll.class;

	/**
	 * Key indicating the current user in the parameter map.
	 * <p>
	 * The value associated with this key must be a string containing the user
	 * name.
	 */
	public static final String CURRENT_USER_PARAM_STRING = "currentUser";

	/**
	 * Key for the task "generate payments"
	 */
	public static final String GENERATE_PAYMENTS_TASK = "generatePayments";

	private static String PAYMENT_KEY = "payment";
	private static String ERRORS_KEY = "errors";
	private static String ADVANCE_KEY = "advance";
	private static String LOAN_KEY = "external loan";
	private static String ADJUSTMENT_KEY = "payroll adjustment";

	private Map<String, Object> params;
	private String currentUser;
	private Payroll payroll;
	private Session sess;
	private Money ctrlBalance;
	private AccountTrxWriter trxwriter;
	private Collection contents;
	private Collection<Long> contentKeys;
	private List<String> dedObligations;
	private List<AdvanceOnSalary> activeCashAdvances = new ArrayList<AdvanceOnSalary>();
	private List<ExternalLoan> activeExternalLoans = new ArrayList<ExternalLoan>();
	private List<PayrollAdjustment> activePayrollAdjustments = new ArrayList<PayrollAdjustment>();
	private List<UnpaidLeave> unpaidLeaves = new ArrayList<UnpaidLeave>();
	private List<Absence> absences = new ArrayList<Absence>();
	private String progressID;

	public Collection generatePayments(Object bean, Map<String, Object> params) throws IsManException {
		logger.debug("TASK generatePayments(): entering");

		// check for direct calls with no object in parameter
		if (bean == null) {
			throw new IsManException("empty databean");
		}

		Payroll result = null;
		ActionMessages errors = null;

		// start a new DB session
		SessionManager.Handle handle = biz.raldanix.dao.hibernate.SessionManager.Handle.getInstance();
		// The session is obtained before the try block, so a failure here is not handled by the
		// rollback code below.
		sess = biz.raldanix.dao.hibernate.SessionManager.getSession(ENTITY_CLASS, handle);
		try {
			this.params = params;
			this.currentUser = (String) params.get(CURRENT_USER_PARAM_STRING);

			/*
			 * begin database transactions
			 */
			biz.raldanix.dao.hibernate.SessionManager.trxBegin(handle);
			// load returns a proxy. A missing key only fails on first access, inside
			// initializeAccounts, and ends in the generic exception handler.
			payroll = (Payroll) sess.load(Payroll.class, ((Databean) bean).getKey());
			initializeAccounts();
			ctrlBalance = getControlBalance();
			dedObligations = PayrollHelper.getDeductionObligations(payroll.getType(), App.getPref("preference.title.payroll"));
			// The Subvention deduction obligation applies only to periods that end a month and is
			// dropped for every other period.
			if (dedObligations != null && !payroll.getTimePeriod().isEndOfMonth()) {
				dedObligations.remove("Subvention");
			}

			// The progress counter defaults to the payroll key. A caller may supply its own id
			// under "progressID" so it can poll the same counter.
			progressID = payroll.getKey().toString();
			if (params.containsKey("progressID")) {
				progressID = (String) params.get("progressID");
			}

			// if payroll and payees available
			if (payroll.hasPayees()) {
				// only employees for the moment
				contents = payroll.getSortedPayees(new EmployeeDeptComparator());

				// Content keys are loaded only for a non-empty list. This keeps the IN (:keys)
				// parameter lists in the load queries from ever being empty.
				if (contents != null && !contents.isEmpty()) {
					App.initProgress(contents.size(), progressID);
					loadContentKeys();
					// create the payroll
					errors = createPayments();
				}
			} else if (payroll.hasTimesheets()) {
				// only employees for the moment
				contents = payroll.getSortedTimesheets(new TimeSheetEmployeeComparator());

				if (contents != null && !contents.isEmpty()) {
					App.initProgress(contents.size(), progressID);
					loadContentKeys();
					errors = createTimeSheetPayments();
				}
			}

			// Throwing here with a non-empty errors list jumps to the IsManException handler. That
			// handler rolls back and, because errors is not empty, swallows the exception, so the
			// messages are returned instead of thrown.
			if (errors != null && !errors.isEmpty()) {
				logger.debug("TASK generatePayments(): errors exists");
				LoggerUtils.debugMessages(errors, logger);
				// cancel everything, nothing to commit
				throw new IsManException();
			} else {
				logger.debug("TASK generatePayments(): updating the payroll");
				// update the total payroll
				payroll.calculateTotal();

				// remove the payment from the recycle bin
				sess.update(payroll);
				HibernateUtils.emptyTrash(payroll, sess);

				// before committing, initialize lazy objects
				HibernateUtils.initializeLazy(payroll, (Object[]) params.get("lazy members"));

				// Flush and clear before commit, so everything pending is written and the session
				// holds nothing stale. Then close it and reopen a fresh session below to read the
				// payroll exactly as committed.
				sess.flush();
				sess.clear();

				/*
				 * end the current transaction
				 */
				biz.raldanix.dao.hibernate.SessionManager.trxCommit(handle);
				biz.raldanix.dao.hibernate.SessionManager.close(handle);

				// open a new session and transaction just to get the results
				sess = biz.raldanix.dao.hibernate.SessionManager.getSession(ENTITY_CLASS, handle);
				biz.raldanix.dao.hibernate.SessionManager.trxBegin(handle);
				// get, not load, so the returned payroll is actually read in the new session
				// rather than left as an uninitialised proxy.
				result = (Payroll) sess.get(Payroll.class, payroll.getKey());

				/*
				 * close the current DB transactions, everything has already been committed
				 */
				biz.raldanix.dao.hibernate.SessionManager.trxCommit(handle);
			}

		} catch (IsManException ime) {
			biz.raldanix.dao.hibernate.SessionManager.trxRollback(handle);

			// if no errors, throw the exception
			if (errors == null || errors.isEmpty()) {
				throw ime;
			}
		} catch (Exception e) {
			IsManException ime = null;
			try {
				// check if we know how to handle these exceptions
				ExceptionHandler.handleExceptions(e);
			} catch (IsManDuplicateIdentityException idie) {
				logger.error("Errors found:", idie);
			} catch (IsManException ex) {
				ime = ex;
			} finally {
				biz.raldanix.dao.hibernate.SessionManager.trxRollback(handle);
			}

			// something we cannot handle
			if (ime != null) {
				throw ime;
			}

			// if still no errors
			if (errors == null || errors.isEmpty()) {
				logger.error("TASK generatePayments(): error encountered", e);
				if (errors == null) {
					errors = new ActionMessages();
				}
				errors.add("formError", new ActionMessage("error.isman.performTask"));
			}

			LoggerUtils.debugMessages(errors, logger);
		}

		// The returned collection always holds exactly one element: the ActionMessages on failure,
		// or the payroll re-read after commit on success.
		Collection results = new ArrayList();
		if (errors != null && !errors.isEmpty()) {
			logger.debug("TASK generatePayments(): errors exists");
			results.add(errors);
		} else {
			results.add(result);
		}

		logger.debug("TASK generatePayments(): end");
		return results;
	}

	private void loadContentKeys() {
		contentKeys = new ArrayList<Long>();
		for (Object cont : contents) {
			contentKeys.add(cont instanceof TimeSheet ? ((TimeSheet) cont).getEmployee().getKey() : ((Databean) cont).getKey());
		}
	}

	private ActionMessages createPayments() throws Exception {
		logger.debug(">>> createPayments(): entering...");
		ActionMessages errors = new ActionMessages();
		Date now = Calendar.getInstance().getTime();
		// New Payment TRX Handler
		trxwriter = AccountTrxWriter.createWriter(null, sess);

		logger.info(currentUser + ">> createPayments(): generating payments, type=" + payroll.getType());

		/*
		 * load all adjustments for all affected employees, all unpaid leaves and
		 * unpaidAbsences
		 */
		if (payroll.getType().isPayrollFulltime() || payroll.getType().isPayrollTemporary() || payroll.getType().isPayrollConsultant() || payroll.getType().isPayrollContract() || payroll.getType().isPayrollIntern()) {
			loadActiveCashAdvances();
			loadActiveExternalLoans();
			loadAffectedUnpaidLeaves();
			loadAffectedUnpaidAbsences();
		}
		loadActivePayrollAdjustments();

		// The loop stops at the first employee that produces an error. Any error makes
		// generatePayments roll back the whole batch, so remaining employees are never tried.
		for (Iterator it = contents.iterator(); it.hasNext() && errors.isEmpty();) {
			Object content = it.next();
			logger.info(">>>>>>>>>>>>>>>>>> createPayments(): new payment for: " + ((Payee) content).getName());

			/*
			 * To make sure each Payment has the exact Employee object that is attached to
			 * the current hibernate session we force the load of the employee bean with a
			 * lock mode upgrade nowait. This will avoid having a different Employee with
			 * the same DB key attached to the session and maintain object consistency.
			 */
			Object bean = sess.load(Employee.class, ((Databean) content).getKey(), LockMode.UPGRADE_NOWAIT);

			// A null result is treated like an empty map. The missing payment is then reported as
			// an error below.
			Map comp = callCreate(bean);
			if (comp == null) {
				comp = new HashMap();
			}

			Payment pay = (Payment) comp.get(PAYMENT_KEY);
			ActionMessages errs = (ActionMessages) comp.get(ERRORS_KEY);

			// errors
			if (errs != null && !errs.isEmpty()) {
				errors.add(errs);
			}

			// After this, errors is non-empty whenever pay is null, so the block below never
			// dereferences a null payment.
			if (pay == null) {
				logger.error("<>> Payment not created for " + ((Payee) bean).getName());
				errors.add("statusMessages", new ActionMessage("error.errors.encountered"));
			}

			// if no errors save and attach the payment to the payroll
			if (errors.isEmpty()) {
				// A zero-net payment is neither saved nor attached to the payroll, but it still
				// counts as progress. Only paths that tolerate zero net reach here with one:
				// skip-zero-net payrolls and bonuses.
				if (!pay.getNetAmount().isZero()) {
					// Payment and PaymentDetail Trx attached to the Payment
					trxwriter.setPayment(pay);
					generateBatchTransactionEntries(pay);

					// the auto credit account of the credit account is the bank account
					BankAccount autoAcct = (BankAccount) pay.getCreditAccount().getAutoCreditAccount();

					pay.setBankAccount(autoAcct);
					pay.setPayee((Payee) bean);
					pay.setPayeeName(((Payee) bean).getName());

					sess.save(pay);
					// Must run after save, so the advances, loans and adjustments reference a
					// persisted payment.
					updateDependentObjects(comp, pay);

					payroll.insert(pay);
				}

				App.incProgress(progressID);
			}
		}

		// update the payroll audittrail
		if (errors.isEmpty()) {
			payroll.setPaymentCreationDate(now);
			payroll.setPaymentCreatedBy(this.currentUser);
		}

		// clear no longer needed data
		dedObligations = null;

		return errors;
	}

	/**
	 * Calls the proper createPayment method according to the payroll type.
	 * 
	 * @param bean Payroll content to create the payment
	 * @throws Exception
	 * @return map holding the payment and the errors
	 */
	private Map callCreate(Object bean) throws Exception {
		Map comp = null;

		// Service providers are not supported. The UnsupportedOperationException ends in the
		// generic error handler of generatePayments.
		if (bean instanceof ServiceProvider) {
			throw new UnsupportedOperationException();
		} else {
			switch (payroll.getType()) {
			case PayrollFulltime:
			case PayrollTemporary:
			case PayrollConsultant:
			case PayrollContract:
			case PayrollIntern:
				comp = createPayrollPayment(bean);
				break;
			case PayrollAllowances:
				comp = createAllowancesPayment(bean);
				break;
			case PayrollOtherAllowances:
				comp = createOtherAllowancesPayment(bean);
				break;
			case PayrollPrize:
				comp = createPayrollPrize(bean);
				break;
			case PayrollConsultantBonus:
			case PayrollBonus:
				comp = createBonusPayment(bean);
				break;
			default:
				// Thrown while errors is still null in generatePayments, so it propagates to the
				// caller rather than becoming a message.
				throw new IsManException("[inSys]The type of payroll was not define");
			}
		}

		return comp;
	}

	/**
	 * Update dependent objects for the calculated payment
	 * 
	 * @param map map of calculated objects
	 * @param pay payment object
	 * @throws HibernateException
	 */
	private void updateDependentObjects(Map map, Payment pay) throws HibernateException {
		if (map != null && map.containsKey(ADVANCE_KEY)) {
			Object advances = map.get(ADVANCE_KEY);
			if (advances != null && advances instanceof ArrayList) {
				for (Object obj : ((ArrayList<?>) advances)) {
					AdvanceOnSalary adv = (AdvanceOnSalary) obj;

					/*
					 * the advance's new state is properly in the bean, lets update the payment
					 * key so it is not mistaken for another deduction
					 */
					Money deductionAmt = new Money(adv.getLastDeductionAmount());

					// load the advance
					AdvanceOnSalary persistentAdv = (AdvanceOnSalary) sess.load(AdvanceOnSalary.class, adv.getKey());

					// if the payback is done
					if (persistentAdv.isPaybackDue(pay.getTimePeriod())) {
						persistentAdv.insertDeductionPayment(pay, deductionAmt);
					} else {
						// The payment is linked unless the advance is both migrated and paused.
						if (!adv.isMigrated() || !adv.isPaused()) {
							persistentAdv.setPayment(pay);
						}
					}
					sess.update(persistentAdv);
				}
			}
		}

		// Every loan of the employee is listed, so each one gets either a deduction payment or a
		// payment link.
		if (map != null && map.containsKey(LOAN_KEY)) {
			Object ext_loans = map.get(LOAN_KEY);
			if (ext_loans != null && ext_loans instanceof ArrayList) {
				for (Object obj : ((ArrayList<?>) ext_loans)) {
					ExternalLoan exl = (ExternalLoan) obj;

					/*
					 * the loan's new state is properly in the dependent bean, lets update the
					 * payment key so it is not mistaken for another deduction
					 */
					Money deductionAmt = new Money(exl.getLastDeductionAmount());

					// load the loan
					ExternalLoan persistentLoan = (ExternalLoan) sess.load(ExternalLoan.class, exl.getKey());

					// if the payback is done
					if (persistentLoan.isPaybackDue(pay.getTimePeriod())) {
						persistentLoan.insertDeductionPayment(pay, deductionAmt);
					} else {
						persistentLoan.setPayment(pay);
					}
					sess.update(persistentLoan);
				}
			}
		}

		if (map != null && map.containsKey(ADJUSTMENT_KEY)) {
			Object adjustments = map.get(ADJUSTMENT_KEY);
			if (adjustments != null && adjustments instanceof ArrayList) {
				for (Object adjbean : (ArrayList) adjustments) {
					PayrollAdjustment adj = (PayrollAdjustment) sess.load(PayrollAdjustment.class, ((Databean) adjbean).getKey());
					// Only cashed-out adjustments are linked to the payment, but every listed
					// adjustment is updated.
					if (adj.isCashedOut()) {
						adj.setPayment(pay);
					}
					sess.update(adj);
				}
			}
		}
	}

	private ActionMessages createTimeSheetPayments() throws Exception {
		ActionMessages errors = new ActionMessages();

		trxwriter = AccountTrxWriter.createWriter(null, sess);

		logger.info(currentUser + ">> createTimeSheetPayments(): generation payments, type=" + payroll.getType());

		loadActivePayrollAdjustments();

		// Timesheet payments follow createPayrollPayment closely but pass no absence days, so
		// nothing is prorated for absences.
		for (Iterator<TimeSheet> it = contents.iterator(); it.hasNext();) {
			TimeSheet timeSheet = it.next();

			/*
			 * Construct the payment object to attach to the timesheet.
			 */
			Payment pay = constructOTPaymentObject(timeSheet);

			/*
			 * From this point, the code for calculating the payment is the same used in the
			 * method createPayrollPayment. Both methods should be kept in synch to avoid
			 * planting bugs
			 */
			Wage wagepart = new Wage();
			// For overtime the taxable wage is the net set in constructOTPaymentObject, at the
			// timesheet's own frequency.
			wagepart.setValue(pay.getNetAmount());
			wagepart.setFrequency(timeSheet.getTimePeriod().getFrequency());

			// borrowing the corresponding PayrollHelper method
			if (!pay.calculateNet(wagepart, 1.0F, PayrollHelper.TAX_CALC.replica(), dedObligations, timeSheet.getTimePeriod().getFrequency())) {
				errors.add("statusMessages", new ActionMessage("error.payment.netAmount", pay.getPayeeName()));
			}

			if (errors.isEmpty()) {
				// check for other deductible adjustments to waive them if necesary
				Money adjdeduc = PayrollHelper.processAdjustments(payroll, pay);
				if (adjdeduc != null && !adjdeduc.isZero()) {
					logger.debug(">>> createTimeSheetPayments(): generating adjusment transactions");
					adjustmentTransactions(pay, adjdeduc, (pay.getAdjustmentAccount() != null ? pay.getAdjustmentAccount() : payroll.getDebitAccount()), AccountTrx.DEBIT, null);
				}

				// check for other adjustments
				processAdjustments(pay);

				pay.recalculateNet(wagepart, 1.0F, PayrollHelper.TAX_CALC.replica(), dedObligations, timeSheet.getTimePeriod().getFrequency(), 0, 0);

				if (pay.getNetAmount() == null || pay.getNetAmount().isNegative()) {
					errors.add("formError", new ActionMessage("error.payment.amountIncorrect", String.valueOf(pay.getNetAmount()), pay.getPayeeName()));
				} else {
					// net is double zero is an error
					if (pay.getNetAmount().isZero()) {
						errors.add("formError", new ActionMessage("error.payment.amountIncorrect", pay.getNetAmount().toString(), pay.getPayeeName()));
					} else {
						ActionMessages accountErrors = populatePaymentAccounts(pay);
						if (accountErrors != null && !accountErrors.isEmpty()) {
							logger.debug(">--- createTimeSheetPayments(): Errors found while populating the accounts");
							errors.add(accountErrors);
						} else {
							// assigns number before saving the object
							CheckNumberAgency.assignNumber(pay, sess);
						}
					}
				}
			}

			// if errors, stop nothing to do
			if (!errors.isEmpty()) {
				// The first failing timesheet stops the loop. The payroll stamp below is then
				// discarded by the caller's rollback.
				break;
			}

			/*
			 * Stamp the payment and the timesheet and attach them
			 */
			pay.stampBean(this.currentUser);
			timeSheet.stampBean(this.currentUser);

			// update the timesheet audittrail
			timeSheet.setPaymentCreatedBy(currentUser);
			timeSheet.setPaymentCreationDate(Calendar.getInstance().getTime());

			pay.setTimeSheet(timeSheet);

			// this is a normal instantaneous payment, so it approves itself
			pay.setApprovalStatus(Approval.APPROVAL_ACCEPTED);

			// generate the payment transactions before persisting it
			trxwriter.setPayment(pay);
			generateBatchTransactionEntries(pay);

			// if the autocreditaccount is a different account from the default
			// one use it
			BankAccount autoAcct = (BankAccount) pay.getCreditAccount().getAutoCreditAccount();
			// The bank account is replaced only when the auto credit account exists and differs
			// from the one copied from the payroll.
			if (autoAcct != null && !autoAcct.sameAs(pay.getBankAccount())) {
				pay.setBankAccount(autoAcct);
			}
			sess.save(pay);

			timeSheet.setPayment(pay);
			sess.update(timeSheet);

			payroll.insert(pay);

			App.incProgress(progressID);
		}

		// update payroll audittrail
		payroll.setPaymentCreationDate(Calendar.getInstance().getTime());
		payroll.setPaymentCreatedBy(this.currentUser);

		return errors;
	}

	private Payment constructOTPaymentObject(TimeSheet timeSheet) {
		Payment pay = constructPaymentObject(timeSheet.getEmployee(), timeSheet.getOvertimeAndBonusTotal());
		pay.setType(PaymentInfo.Type.PayrollOvertime);
		pay.setTimePeriod(timeSheet.getTimePeriod());
		// Net starts equal to the adjusted gross; calculateNet then derives the real net from it.
		pay.setNetAmount(pay.getAdjustedGrossAmount());

		return pay;
	}

	// ---------------------- accounting and audit trail ----------------------

	private Map createPayrollPayment(Object bean) throws Exception {
		Employee empl = (Employee) bean;
		Frequency f = payroll.getTimePeriod().getFrequency();
		Payment pay = null;
		Map res = new HashMap();
		ActionMessages errors = new ActionMessages();

		Money gross = null;
		boolean isSalary = true;
		// A positive payroll gross overrides the employee salary for everyone. In that case
		// wagepart stays null and calculateNet gets no wage.
		if (payroll.getGrossAmount() != null && payroll.getGrossAmount().isPositiveNonZero()) {
			isSalary = false;
			gross = payroll.getGrossAmount().replica();
		} else {
			// no payroll.amount, get the Payee default amount
			gross = CalculatorUtils.convert(empl.getSalary(), f);
		}

		// A zero or missing gross yields no payment. createPayments then reports an error and
		// stops the batch, for example for an employee with a zero salary.
		if ((gross != null) && gross.isPositiveNonZero()) {
			pay = constructPaymentObject(empl, gross);

			Wage wagepart = null;
			if (isSalary) {
				wagepart = empl.getSalary();
			}

			pay.setCreditAccount(payroll.getCreditAccount());

			// assigns number before saving the object
			CheckNumberAgency.assignNumber(pay, sess);

			// check for unpaid leaves to substract them before taxing
			Float absenceDayCount = Float.valueOf(0);
			// absenceDayCount sums unpaid leave days and unpaid absence days. It drives tax
			// normalisation and the proration in recalculateNet.
			absenceDayCount += PayrollHelper.processUnpaidLeave(gross, pay, unpaidLeaves, null);
			absenceDayCount += PayrollHelper.processUnpaidAbsence(gross, pay, absences, null);

			if (!pay.calculateNet(wagepart, 1.0F, PayrollHelper.TAX_CALC.replica(), dedObligations, f)) {
				errors.add("statusMessages", new ActionMessage("error.payment.netAmount", empl.getName()));
			} else {
				PayrollHelper.normalizeTaxes(pay, absenceDayCount);

				// advances
				Map transientMap = processCashAdvance(pay);
				if (transientMap != null && !transientMap.isEmpty()) {
					res.putAll(transientMap);
				}

				// loans
				transientMap = processExternalLoan(pay);
				if (transientMap != null && !transientMap.isEmpty()) {
					res.putAll(transientMap);
				}

				// sanctions
				processSanction(pay);

				// check for other deductions
				Money adjdeduc = PayrollHelper.processAdjustments(payroll, pay);
				if (adjdeduc != null && !adjdeduc.isZero()) {
					adjustmentTransactions(pay, adjdeduc, (pay.getAdjustmentAccount() != null ? pay.getAdjustmentAccount() : payroll.getDebitAccount()), AccountTrx.DEBIT, null);
				}

				// check for other adjustments
				transientMap = processAdjustments(pay);
				if (transientMap != null && !transientMap.isEmpty()) {
					res.putAll(transientMap);
				}

				// The net is recomputed with the period's day count and the absence days, after
				// all deductions have been added.
				pay.recalculateNet(wagepart, 1.0F, PayrollHelper.TAX_CALC.replica(), dedObligations, f, payroll.getTimePeriod().getNumberOfDays(), absenceDayCount);
			}

			if (pay.getNetAmount() == null || pay.getNetAmount().isNegative()) {
				errors.add("formError", new ActionMessage("error.payment.amountIncorrect", String.valueOf(pay.getNetAmount()), pay.getPayeeName()));
			} else {
				// net is double zero is no-pay
				if (pay.getNetAmount().isZero()) {
					logger.debug(">---createPayrollPayment(): THE NET AMOUNT IS  ZERO");
					errors.add("formError", new ActionMessage("error.payment.amountIncorrect", pay.getNetAmount().toString(), pay.getPayeeName()));
				} else {
					ActionMessages accountErrors = populatePaymentAccounts(pay);
					if (accountErrors != null && !accountErrors.isEmpty()) {
						errors.add(accountErrors);
					}
				}
			}

			// This approves only when no error was collected; otherwise it just stores the errors.
			addApprovals(pay, errors, res);
		}

		res.put(ERRORS_KEY, errors);
		if (pay != null) {
			res.put(PAYMENT_KEY, pay);
		}

		return res;
	}

	/**
	 * This method constructs a partial Payment object from payroll. After the
	 * method execution several setters are needed to complete the object's
	 * initialization
	 * 
	 * @param empl
	 * @param gross
	 */
	private Payment constructPaymentObject(Employee empl, Money gross) {
		Payment pay = new Payment();

		// The payment starts as a replica of the payroll, and the fields below then override the
		// payee-specific parts.
		pay = (Payment) payroll.replica(pay);
		pay.setMethod("Chèque");

		pay.setIssuedDate(Calendar.getInstance().getTime());

		pay.setPayee(empl);
		pay.setParentType(empl.getKeyType());
		pay.setPayeeName(empl.getName());
		pay.setPayroll(true);
		pay.setDepartment(empl.getDepartment());

		// initializes Deductions and others manually
		pay.setGrossAmount(gross.replica());
		// The batch key is the payroll key. It produces the "Lot:<key>" references on every posted
		// transaction.
		pay.setBatchKey(payroll.getKey());
		pay.stampBean(this.currentUser);

		pay.setType(payroll.getType());

		return pay;
	}

	private Map createAllowancesPayment(Object bean) throws Exception {
		Employee empl = (Employee) bean;
		Frequency f = payroll.getTimePeriod().getFrequency();
		Payment pay = null;
		Map res = new HashMap();
		ActionMessages errors = new ActionMessages();

		Money gross = null;
		// Unlike createPayrollPayment, a payroll gross of zero still overrides the allowance. The
		// payment is then not created because of the positive-amount check below.
		if (payroll.getGrossAmount() != null)
			gross = payroll.getGrossAmount().replica();
		else
			gross = empl.getAllowances().getValue().replica();

		if ((gross != null) && gross.getAmount() > 0) {
			pay = constructPaymentObject(empl, gross);

			// check for unpaid leaves to substract them before taxing
			Float absenceDayCount = Float.valueOf(0);
			absenceDayCount += PayrollHelper.processUnpaidLeave(gross, pay, unpaidLeaves, null);
			absenceDayCount += PayrollHelper.processUnpaidAbsence(gross, pay, absences, null);

			if (!pay.calculateNet(empl.getAllowances(), 1.0F, PayrollHelper.TAX_CALC.replica(), dedObligations, f)) {
				errors.add("statusMessages", new ActionMessage("error.payment.netAmount", empl.getName()));
			} else {
				PayrollHelper.normalizeTaxes(pay, absenceDayCount);

				// check for other deductions
				Money adjdeduc = PayrollHelper.processAdjustments(payroll, pay);
				if (adjdeduc != null && !adjdeduc.isZero()) {
					adjustmentTransactions(pay, adjdeduc, (pay.getAdjustmentAccount() != null ? pay.getAdjustmentAccount() : payroll.getDebitAccount()), AccountTrx.DEBIT, null);
				}

				// check for other adjustments
				Map transientMap = processAdjustments(pay);
				if (transientMap != null && !transientMap.isEmpty()) {
					res.putAll(transientMap);
				}

				pay.recalculateNet(empl.getAllowances(), 1.0F, PayrollHelper.TAX_CALC.replica(), dedObligations, f, payroll.getTimePeriod().getNumberOfDays(), absenceDayCount);
			}

			if (pay.getNetAmount() == null || pay.getNetAmount().isNegative()) {
				errors.add("formError", new ActionMessage("error.payment.amountIncorrect", String.valueOf(pay.getNetAmount()), pay.getPayeeName()));
			} else {
				// net is double zero is an error
				if (pay.getNetAmount().isZero()) {
					errors.add("formError", new ActionMessage("error.payment.amountIncorrect", pay.getNetAmount().toString(), pay.getPayeeName()));
				} else {
					ActionMessages accountErrors = populatePaymentAccounts(pay);
					if (accountErrors != null && !accountErrors.isEmpty()) {
						errors.add(accountErrors);
					} else {
						// assigns number before saving the object
						CheckNumberAgency.assignNumber(pay, sess);
					}
				}
			}

			addApprovals(pay, errors, res);
		}

		res.put(ERRORS_KEY, errors);
		if (pay != null) {
			res.put(PAYMENT_KEY, pay);
		}

		return res;
	}

	private Map createOtherAllowancesPayment(Object bean) throws Exception {
		Employee empl = (Employee) bean;
		Frequency f = payroll.getTimePeriod().getFrequency();
		Payment pay = null;
		Map res = new HashMap();
		ActionMessages errors = new ActionMessages();

		Money gross = null;
		if (payroll.getGrossAmount() != null)
			gross = payroll.getGrossAmount().replica();
		else
			gross = empl.getOtherAllowances().getValue().replica();

		if ((gross != null) && gross.getAmount() > 0) {
			pay = constructPaymentObject(empl, gross);
			// Other allowances are charged to the employee's own expense account, reloaded in this
			// session, instead of the payroll's debit account.
			pay.setDebitAccount((GLAccount) sess.load(GLAccount.class, empl.getOtherAllowancesExpenseAccount().getKey()));
			pay.setDescription(empl.getOtherAllowancesDescription());

			// check for unpaid leaves to substract them before taxing
			Float absenceDayCount = Float.valueOf(0);
			absenceDayCount += PayrollHelper.processUnpaidLeave(gross, pay, unpaidLeaves, null);
			absenceDayCount += PayrollHelper.processUnpaidAbsence(gross, pay, absences, null);
			// With skip-zero-net set, a failed net calculation is not an error and processing
			// continues.
			if (!pay.calculateNet(empl.getOtherAllowances(), 1.0F, PayrollHelper.TAX_CALC.replica(), dedObligations, f) && !payroll.isSkipZeroNet()) {
				errors.add("statusMessages", new ActionMessage("error.payment.netAmount", empl.getName()));
			} else {
				PayrollHelper.normalizeTaxes(pay, absenceDayCount);

				// check for other deductions
				Money adjdeduc = PayrollHelper.processAdjustments(payroll, pay);
				if (adjdeduc != null && !adjdeduc.isZero()) {
					// add the negative amount to the debit account
					adjustmentTransactions(pay, adjdeduc, (pay.getAdjustmentAccount() != null ? pay.getAdjustmentAccount() : pay.getDebitAccount()), AccountTrx.DEBIT, null);
				}

				// check for other adjustments
				Map transientMap = processAdjustments(pay);
				if (transientMap != null && !transientMap.isEmpty()) {
					res.putAll(transientMap);
				}

				pay.recalculateNet(empl.getOtherAllowances(), 1.0F, PayrollHelper.TAX_CALC.replica(), dedObligations, f, payroll.getTimePeriod().getNumberOfDays(), absenceDayCount);
			}

			if (pay.getNetAmount() == null || pay.getNetAmount().isNegative()) {
				errors.add("formError", new ActionMessage("error.payment.amountIncorrect", String.valueOf(pay.getNetAmount()), pay.getPayeeName()));
			} else {
				// net is double zero is an error
				if (pay.getNetAmount().isZero()) {
					// A zero net is accepted under skip-zero-net. createPayments then neither
					// saves nor attaches the payment.
					if (!payroll.isSkipZeroNet()) {
						errors.add("formError", new ActionMessage("error.payment.amountIncorrect", pay.getNetAmount().toString(), pay.getPayeeName()));
					}
				} else {
					// Here the debit account is the employee's expense account set above, not the
					// payroll's or the preferred pay account.
					ActionMessages accountErrors = populatePaymentAccounts(pay, pay.getDebitAccount(), payroll.getCreditAccount());
					if (accountErrors != null && !accountErrors.isEmpty()) {
						errors.add(accountErrors);
					} else {
						// assigns number before saving the object
						CheckNumberAgency.assignNumber(pay, sess);
					}
				}
			}

			addApprovals(pay, errors, res);
		}

		res.put(ERRORS_KEY, errors);
		if (pay != null) {
			res.put(PAYMENT_KEY, pay);
		}

		return res;
	}

	/*
	 * Creates a bonus payment. Unless the amount is set on the payroll, the bonus
	 * is taken from the YTD summary of the payroll's year, plus the bonus left over
	 * from the previous year. This is a normal taxable one time payment.
	 */
	private Map createBonusPayment(Object bean) throws Exception {
		Employee empl = (Employee) bean;
		Frequency f = payroll.getTimePeriod().getFrequency();
		Payment pay = null;
		Map res = new HashMap();
		ActionMessages errors = new ActionMessages();

		// Both sums are in the payroll currency. Only YTD amounts in that same currency are added.
		Money gross = Money.getInstance(0D, payroll.getCurrency());
		Money lastYearsBonusLeft = Money.getInstance(0D, payroll.getCurrency());

		// retrieve bonus from YTDSummary
		int ytdYear = 0;

		/*
		 * if the amount was specified on the payroll then eliminate all dependency on
		 * the YTDS and go with it
		 */
		if (payroll.getGrossAmount() != null) {
			gross = new Money(payroll.getGrossAmount());
		} else {
			/*
			 * the ytdYear is the year of the payroll.TimePeriod.BeginDate
			 */
			Calendar cal = Calendar.getInstance();
			cal.setTime(payroll.getTimePeriod().getBeginDate());
			ytdYear = cal.get(Calendar.YEAR);

			YearToDateSummary ytds = empl.retrieveYtdSummary(ytdYear);

			if (ytds == null || ytds.getDetails() == null || ytds.getDetails().isEmpty()) {
				// Thrown, not collected. A missing YTD summary or a zero bonus aborts the whole
				// batch with an exception.
				throw new IsManException("error.payroll.bonus.ytdsNotFound", new String[] { empl.getName() }, true);
			}

			// Both the plain "Bonus" entry and the currency-tagged one count. Example: Bonus=100
			// and Bonus[X]=50, both in currency X, give a gross of 150.
			Money bonusHere = ytds.getDetails().get("Bonus");
			String keydesc = "Bonus[" + gross.getCurrencyCode() + ']';
			Money bonusThere = ytds.getDetails().get(keydesc);

			if (bonusHere != null && gross.getCurrencyCode().equals(bonusHere.getCurrencyCode())) {
				gross.add(bonusHere);
			}

			if (bonusThere != null && gross.getCurrencyCode().equals(bonusThere.getCurrencyCode())) {
				gross.add(bonusThere);
			}

			if (gross.isZero()) {
				throw new IsManException("error.payroll.bonus.nonefound", new String[] { empl.getName() }, true);
			}

			/*
			 * check for last year's bonus, initiate the ytds of the previous year and
			 * verify if we have left bonus to pay remaining from the last year. The
			 * leftover bonus is simply added to the total
			 */
			ytds = empl.retrieveYtdSummary(ytdYear - 1);

			if (ytds != null && ytds.getDetails() != null && !ytds.getDetails().isEmpty()) {
				bonusHere = ytds.getDetails().get("Bonus");
				bonusThere = ytds.getDetails().get(keydesc);

				if (bonusHere != null && lastYearsBonusLeft.getCurrencyCode().equals(bonusHere.getCurrencyCode())) {
					lastYearsBonusLeft.add(bonusHere);
				}

				if (bonusThere != null && lastYearsBonusLeft.getCurrencyCode().equals(bonusThere.getCurrencyCode())) {
					lastYearsBonusLeft.add(bonusThere);
				}

				if (!lastYearsBonusLeft.isZero()) {
					gross.add(lastYearsBonusLeft);
				}

			}
		}

		if ((gross != null) && gross.getAmount() > 0) {
			pay = constructPaymentObject(empl, gross);

			/*
			 * check if there is flagged remaining bonus, leftover bonus is separated for
			 * the range of years
			 */
			if (!lastYearsBonusLeft.isZero()) {
				pay.insertDetail((String.valueOf(ytdYear - 1).concat(" bonus")), lastYearsBonusLeft.getAmountAsString());
			}

			/*
			 * in the case of an additional deduction, overwrite the default deduction from
			 * the constructPaymentObject
			 */
			if (payroll.getDeduction() != null && !payroll.getDeduction().isEmpty()) {
				pay.setDeduction(payroll.getDeduction().replica());
			}

			Wage wagepart = new Wage(gross.replica(), f);

			// and now the taxable adjustments, they may come handy
			Money taxableAdjustments = taxableAdjustments(pay);
			if (taxableAdjustments != null && !taxableAdjustments.isZero()) {
				wagepart.getValue().add(taxableAdjustments);
			}

			// no absence days deduction on this type of payment
			if (!pay.calculateNet(wagepart, 1.0F, PayrollHelper.TAX_CALC.replica(), dedObligations, f)) {
				errors.add("statusMessages", new ActionMessage("error.payment.netAmount", empl.getName()));
			} else {
				// check for other deductions
				Money adjdeduc = PayrollHelper.processAdjustments(payroll, pay);
				if (adjdeduc != null && !adjdeduc.isZero()) {
					// add the negative amount to the debit account
					adjustmentTransactions(pay, adjdeduc, (pay.getAdjustmentAccount() != null ? pay.getAdjustmentAccount() : pay.getDebitAccount()), AccountTrx.DEBIT, null);
				}

				// check for other adjustments
				Map transientMap = processAdjustments(pay);
				if (transientMap != null && !transientMap.isEmpty()) {
					res.putAll(transientMap);
				}

				pay.recalculateNet();

				if (pay.getNetAmount() == null || pay.getNetAmount().isNegative()) {
					errors.add("formError", new ActionMessage("error.payment.amountIncorrect", String.valueOf(pay.getNetAmount()), pay.getPayeeName()));
				} else {
					// only check for accounts if there is money
					if (!pay.getNetAmount().isZero()) {
						ActionMessages accountErrors = populatePaymentAccounts(pay);
						if (accountErrors != null && !accountErrors.isEmpty()) {
							errors.add(accountErrors);
						} else {
							// assigns number before saving the object
							CheckNumberAgency.assignNumber(pay, sess);
						}
					}
				}

				addApprovals(pay, errors, res);
			}
		}
		res.put(ERRORS_KEY, errors);
		if (pay != null) {
			res.put(PAYMENT_KEY, pay);
		}

		return res;
	}

	private void addApprovals(Payment pay, ActionMessages errors, Map res) throws IsManException {
		// add errors
		if (errors != null && !errors.isEmpty()) {
			res.put(ERRORS_KEY, errors);
		} else {
			// payments generated by the payroll approve themselves
			pay.stampBean(this.currentUser);
			pay.seal(this.currentUser);
			pay.setApprovalStatus(Approval.APPROVAL_ACCEPTED);
		}
	}

	/**
	 * Creates a simple payment for payroll prizes, that is: - grossamount is
	 * initialized with the user defined amount. - payroll adjustments are added (no
	 * annual benefit is deducted) - Normally used AFTER the yearly taxes have been
	 * deducted. - Well... the deductions are here too to sweeten it
	 * (though normally the yearly benefit is already taxed)
	 * 
	 * 
	 * @param bean
	 * @return
	 * @throws Exception
	 * @see createBonusPayment()
	 */
	private Map createPayrollPrize(Object bean) throws Exception {
		Employee empl = (Employee) bean;
		Frequency f = payroll.getTimePeriod().getFrequency();

		Payment pay = null;
		Map res = new HashMap();
		ActionMessages errors = new ActionMessages();

		// other adjustments are included: the deduction is excluded and
		// substituted with the payroll adjustments
		Money gross = Money.getInstance(payroll.getCurrency());
		// Gross starts at zero in the payroll currency, so a prize can be built from adjustments
		// alone.
		if (payroll.getGrossAmount() != null && !payroll.getGrossAmount().isZero()) {
			gross.add(payroll.getGrossAmount());
		}

		pay = constructPaymentObject(empl, gross);

		// give me all capitalized adjustments
		payroll.applyAllAdjustments(pay);

		// no absence days deduction on this type of payment
		Wage wagepart = empl.getSalary();

		pay.setCreditAccount(payroll.getCreditAccount());
		// assigns number before saving the object
		CheckNumberAgency.assignNumber(pay, sess);

		if (!pay.calculateNet(wagepart, 1.0F, PayrollHelper.TAX_CALC.replica(), dedObligations, f) && !payroll.isSkipZeroNet()) {
			errors.add("statusMessages", new ActionMessage("error.payment.netAmount", empl.getName()));
		} else {
			/*
			 * adjdeduc should not be used everything that goes in the gross amount should
			 * be taxable and not otherwise. Hence all adjustments will be capitalized in
			 * the net amount
			 */
			Map transientMap = processAdjustments(pay);
			if (transientMap != null && !transientMap.isEmpty()) {
				res.putAll(transientMap);
			}

			pay.recalculateNet(wagepart, 1.0F, PayrollHelper.TAX_CALC.replica(), dedObligations, f, 0, 0);

			if (pay.getNetAmount() == null || pay.getNetAmount().isNegative()) {
				errors.add("formError", new ActionMessage("error.payment.amountIncorrect", String.valueOf(pay.getNetAmount()), pay.getPayeeName()));
			} else {
				// check if the amounts fulfill other requirements
				if (pay.getNetAmount().isZero()) {
					if (!payroll.isSkipZeroNet()) {
						errors.add("formError", new ActionMessage("error.payment.amountIncorrect", pay.getNetAmount().toString(), pay.getPayeeName()));
					}
				} else {
					// populate the Payment with the selected bank accounts
					ActionMessages accountErrors = populatePaymentAccounts(pay);
					if (accountErrors != null && !accountErrors.isEmpty()) {
						errors.add(accountErrors);
					}
				}

			}
			// if net is zero then do nothing
			if (!pay.getNetAmount().isZero()) {
				addApprovals(pay, errors, res);
			}
		}
		res.put(ERRORS_KEY, errors);
		if (pay != null) {
			res.put(PAYMENT_KEY, pay);
		}

		return res;
	}

	/**
	 * Selects the debit account and populates the Payment with the payroll's
	 * accounts. Replaces part of the copy/paste in the various createPayment
	 * methods
	 * 
	 * @param pay Payment
	 * @return ActionMessages
	 * @throws IsManException
	 */
	private ActionMessages populatePaymentAccounts(Payment pay) throws IsManException {
		GLAccount creditAccount = payroll.getCreditAccount();
		Account debitAccount;
		// select the debit account
		if (payroll.isUsingPreferredPayAccount() && pay.getPayee().getPreferredPayAccount() != null) {
			debitAccount = (Account) sess.load(GLAccount.class, pay.getPayee().getPreferredPayAccount().getKey());
		} else {
			debitAccount = payroll.getDebitAccount();
		}

		// populate the Payment with the selected bank accounts
		return populatePaymentAccounts(pay, debitAccount, creditAccount);
	}

	/*
	 * This method populates the Payment with the corresponding GLAccounts and
	 * performs balance sanity checks
	 */
	private ActionMessages populatePaymentAccounts(Payment pay, Account debitAcct, Account creditAcct) throws IsManException {
		ActionMessages errors = new ActionMessages();

		GLAccount debitAccount = null;
		// check if the debit acct is defined
		if (debitAcct != null) {
			// check if the availability of the debit account was not forfeited
			debitAccount = (GLAccount) debitAcct;

			// Every check below returns a message instead of throwing, so the caller can collect
			// it. A limit of zero or less means "no limit". Even when the debit limit fails, the
			// credit checks still run.
			if (debitAccount.getLimitAmount() > 0 && pay.getNetAmount().getAmount() > (debitAccount.getLimitAmount())) {
				errors.add("statusMessages", new ActionMessage("message.error.netAmount.higherThanAccount", debitAccount.getNumber(), String.valueOf(debitAccount.getLimitAmount())));
			}
		}

		GLAccount creditAccount = null;
		// check if the credit acct is defined
		if (creditAcct != null) {
			creditAccount = (GLAccount) creditAcct;

			BankAccount bAcct = (BankAccount) creditAccount.getAutoCreditAccount();

			// check the currency
			if (!pay.getNetAmount().getCurrencyCode().equalsIgnoreCase(bAcct.getCurrencyCode())) {
				errors.add("statusMessages", new ActionMessage("message.payment.currency.incompatible"));
			} else if (creditAccount.getLimitAmount() > 0 && !pay.getNetAmount().lessThan(creditAccount.getLimit())) {
				errors.add("statusMessages", new ActionMessage("message.error.netAmount.higherThanAccount", creditAccount.getNumber(), creditAccount.getLimit().toString()));
			} else if (bAcct.getLimitAmount() > 0 && !pay.getNetAmount().lessThan(bAcct.getLimit())) {
				errors.add("statusMessages", new ActionMessage("message.error.netAmount.higherThanAccount", bAcct.getNumber(), bAcct.getLimit().toString()));
			} else if (ctrlBalance != null && pay.getNetAmount().lessThan(ctrlBalance)) {
				if (ctrlBalance != null) {
					ctrlBalance.subtract(pay.getNetAmount());
				} else {
					errors.add("statusMessages", new ActionMessage("error.difficulties.details"));
				}
			} else {
				// This branch is also taken when ctrlBalance is null, so a missing control balance
				// is reported as insufficient funds.
				errors.add("formError", new ActionMessage("message.error.insufficientFunds", bAcct.getNumber()));
			}
		}

		// Accounts are set only when every check passed. On error the payment keeps whatever
		// accounts it had before.
		if (errors.isEmpty()) {
			// populate the Payment with the selected bank accounts
			pay.setCreditAccount(creditAccount);
			pay.setDebitAccount(debitAccount);
		}

		return errors;
	}

	/**
	 * Processes the sanctions on the employee. The payments are updated with the
	 * total amount for the calculated sanction and the appropriate sanction
	 * transaction is performed.
	 * 
	 * @param pay
	 * @throws Exception
	 */
	protected void processSanction(Payment pay) throws Exception {
		Money SANCTION = null;

		if (pay.getPayee() instanceof Employee) {
			Employee e = (Employee) pay.getPayee();

			// A sanction applies only if the employee is sanctioned on the period's begin date and
			// has positive sanction hours.
			if (e.isSanctioned(pay.getTimePeriod().getBeginDate())) {
				double hours = e.getSanctionHours();

				if (hours > 0D) {
					SANCTION = CalculatorUtils.convertToHourly(e.getSalary(), e.getDepartment().getHoursPerWeek());

					// The salary is converted to an hourly rate using the department's weekly
					// hours, then multiplied by the hours. Example: a rate of 10 for 3 hours gives
					// 30.
					SANCTION.multiplyBy(hours);

					sanctionTransactions(pay, SANCTION, AccountTrx.DEBIT, "-Sanction");

					// add the new audit entry
					pay.insertAuditTrail(pay.getUserstamp(), AuditTrailMessages.PAYMENT_SANCTION_DEDUCTED, "Montant: ".concat(SANCTION.toString()));
				}
			}
		}

		if (SANCTION != null && !SANCTION.isZero()) {
			if (pay.getDeduction() == null) {
				pay.setDeduction(new Deduction());
				pay.getDeduction().setCurrency(SANCTION.getCurrency());
			}

			// The sanction replaces any earlier sanction amount on the deduction.
			pay.getDeduction().setSanction(SANCTION);
		}
	}

	/**
	 * Processes cash advances In the case of a salary based payment, just blindly
	 * cash out the advances.
	 * 
	 * This method updates the cash advances bookkeeping and it generates the proper
	 * accounting transactions. ONLY Payment.properly INITIALIZED ARE CONSIDERED. I
	 * mean, gross and net amounts should be set, otherwise it is not possible to
	 * check if the agent can cash out its advances so... NOTE, the cash out of the
	 * advance is done in the net amount. <b>IMPORTANT</b> the payroll adjustments
	 * should be dealt with after this method. This is because cash advance
	 * deductions are waived asap. See {@link:PayrollHelper.processAdjustmensts()}
	 * for more.
	 * 
	 * @param pay Payment with gross and net amounts set
	 * @throws Exception
	 */
	protected Map<String, Object> processCashAdvance(Payment pay) throws Exception {
		Money deduction = new Money();
		List advList = new ArrayList();
		Map map = new HashMap();

		for (AdvanceOnSalary adv : getCashAdvancesFor(pay.getPayee().getKey())) {
			Money cashOutAmt = null;
			String trxdesc = "-".concat(adv.getKey().toString());
			String auditmsg = "Ref: ".concat(adv.getKey().toString()).concat(" Montant: ");
			// Two cases. An approved advance not yet cashed out is paid out, added to the
			// deduction and posted as a DEBIT. An approved advance whose payback is due has its
			// instalment subtracted and posted as a CREDIT. Example: a 200 cash-out and a 50
			// payback net to 150.
			if (!adv.isCashedOut() && adv.isCashOutInPayroll() && adv.isApproved()) {
				logger.debug("processCashAdvance(): cashing out");
				cashOutAmt = adv.cashOut(currentUser, pay.getCheckNoPadded());
				deduction.add(cashOutAmt);
				cashAdvanceTransactions(pay, cashOutAmt, AccountTrx.DEBIT, trxdesc);

				pay.insertAuditTrail(pay.getUserstamp(), AuditTrailMessages.PAYMENT_CASHADVANCE_CASHOUT, auditmsg.concat(cashOutAmt.toString()));
			} else if (!adv.isReimbursed() && adv.isPaybackDue(pay.getTimePeriod()) && adv.isApproved()) {
				cashOutAmt = adv.nextDeduction(currentUser, pay.getCheckNoPadded(), pay.getTimePeriod());

				if (cashOutAmt != null && !cashOutAmt.isZero()) {
					/*
					 * substract the next deduction amount from the deduction but this has to be an
					 * unintentional transaction
					 */
					deduction.subtract(cashOutAmt);
					cashAdvanceTransactions(pay, cashOutAmt, AccountTrx.CREDIT, trxdesc);
				}

				pay.insertAuditTrail(pay.getUserstamp(), AuditTrailMessages.PAYMENT_CASHADVANCE_DEDUCTION, auditmsg.concat(cashOutAmt == null ? "" : cashOutAmt.toString()));
			}
			// Every advance of the employee is updated, but only those with a non-zero amount go
			// on to updateDependentObjects.
			sess.update(adv);

			// load the cashed out advance
			if (cashOutAmt != null && !cashOutAmt.isZero()) {
				advList.add(adv);
			}
		}

		if (!advList.isEmpty()) {
			map.put(ADVANCE_KEY, advList);
		}

		// add the processed advance to the deduction
		if (!deduction.isZero()) {
			if (pay.getDeduction() == null) {
				pay.setDeduction(new Deduction());
				pay.getDeduction().setCurrency(pay.getGrossAmount().getCurrency());
			}
			pay.getDeduction().setCashAdvance(deduction);
			pay.getDeduction().setDescriptionForAdvance("Avance");
		}

		return map;
	}

	/**
	 * Processes external loans In the case of a salary based payment, just blindly
	 * apply the deductions.
	 * 
	 * This method updates the external loan bookkeeping and it generates the proper
	 * accounting transactions. ONLY Payment.properly INITIALIZED ARE CONSIDERED. I
	 * mean, gross and net amounts should be set, otherwise it is not possible to
	 * check if the deductions are allowed,
	 * 
	 * @param pay Payment object
	 * @throws Exception
	 */
	protected Map<String, Object> processExternalLoan(Payment pay) throws Exception {
		Map map = new HashMap();
		Money deduction = new Money(0, pay.getGrossAmount().getCurrency());
		List loanList = new ArrayList();

		/*
		 * For salary based, just cash out the loan deductions, do not worry about the
		 * payback
		 */
		for (ExternalLoan exl : getExternalLoansFor(pay.getPayee().getKey())) {
			Money deductionAmt = null;

			String trxdesc = "-".concat(exl.getKey().toString());
			String auditmsg = "Ref: ".concat(exl.getKey().toString()).concat(" Montant: ");

			// Each unreimbursed loan instalment is subtracted, so the loan deduction is zero or
			// negative.
			if (!exl.isReimbursed()) {
				deductionAmt = exl.nextDeduction(currentUser, pay.getCheckNoPadded());

				/*
				 * substract the next deduction amount from the deduction but this has to be an
				 * unintentional transaction
				 */
				deduction.subtract(deductionAmt);
				loanTransactions(pay, deductionAmt, AccountTrx.CREDIT, trxdesc);

				pay.insertAuditTrail(pay.getUserstamp(), AuditTrailMessages.PAYMENT_EXTERNAL_LOAN_DEDUCTION, auditmsg.concat(deductionAmt.toString()));
			}
			sess.update(exl);

			// load the deducted external loan
			loanList.add(exl);
		}

		if (!loanList.isEmpty()) {
			map.put(LOAN_KEY, loanList);
		}

		// add the processed deduction to the deduction
		if (!deduction.isZero()) {
			if (pay.getDeduction() == null) {
				pay.setDeduction(new Deduction());
				pay.getDeduction().setCurrency(pay.getGrossAmount().getCurrency());
			}
			pay.getDeduction().setLoanExternal(deduction);
		}

		return map;
	}

	/**
	 * Processes other adjustments ÏN THE NET AMOUNT
	 * 
	 * This method updates the adjustment bookkeeping and it generates the proper
	 * accounting transactions. ONLY Payment.properly INITIALIZED ARE CONSIDERED. I
	 * mean, gross and net amounts should be set, otherwise it is not possible to
	 * check if the deductions are allowed,
	 * 
	 * @param pay Payment object
	 * @throws Exception
	 */
	protected Map<String, Object> processAdjustments(Payment pay) throws Exception {
		Map map = new HashMap();
		Money deduction = new Money(0, pay.getGrossAmount().getCurrency());
		List adjList = new ArrayList();
		Money bonus = new Money();
		String desc = null;

		for (PayrollAdjustment adj : getPayrollAdjustmentsFor(pay.getPayee().getKey())) {
			Money deductionAmt = null;

			String trxdesc = "-".concat(adj.getKey().toString());
			// An adjustment qualifies only if it is not cashed out, is sealed and is mature for
			// the period.
			if (!adj.isCashedOut() && adj.getSeal().isStamped() && adj.isMature(pay.getTimePeriod())) {
				logger.debug("processAdjustments(): cashing out");
				deductionAmt = adj.cashOut(currentUser, pay);

				logger.debug("processAdjustments(): cashing out 2");
				if (adj.isBonusPayable()) {
					// Bonus-payable adjustments add one twelfth of their amount to the bonus.
					// Example: 1200 adds 100.
					bonus.add(Money.divide(deductionAmt, 12));
				}

				// The description is the annotation of the last qualifying adjustment, or
				// "Ajustement" when that annotation is blank.
				desc = adj.getAnnotation();

				deduction.add(deductionAmt);

				logger.debug("processAdjustments(): cashing out 3");
				adjustmentTransactions(pay, deductionAmt, adj.getExpenseAccount(), AccountTrx.DEBIT, trxdesc);

				logger.debug("processAdjustments(): Saving the adjustment object");
				sess.update(adj);

				adjList.add(adj);
			}
		}

		if (!adjList.isEmpty()) {
			map.put(ADJUSTMENT_KEY, adjList);
		}

		if (!deduction.isZero()) {
			if (pay.getDeduction() == null) {
				pay.setDeduction(new Deduction());
				pay.getDeduction().setCurrency(pay.getGrossAmount().getCurrency());
			}

			// get the old amount
			Money oldDeduction = pay.getDeduction().getOther();
			if (oldDeduction == null) {
				oldDeduction = new Money();
			}

			// Adds to any "other" deduction already on the payment instead of replacing it.
			oldDeduction.add(deduction);
			pay.getDeduction().setOther(oldDeduction);
			pay.getDeduction().setDescriptionForOther((ConvertUtils.isBlank(desc) ? "Ajustement" : desc));

			if (!bonus.isZero()) {
				if (pay.getDeduction().getBonus() == null) {
					pay.getDeduction().setBonus(bonus);
				} else {
					pay.getDeduction().getBonus().add(bonus);
				}
			}
		}

		return map;
	}

	/**
	 * Processes the taxable adjustments
	 * 
	 * ONLY TAXABLE ADJUSTMENTS ARE CONSIDERED
	 * 
	 * @param pay Payment object
	 * @throws Exception
	 */
	public Money taxableAdjustments(Payment pay) throws Exception {
		Money taxable = new Money(0, pay.getGrossAmount().getCurrency());

		for (PayrollAdjustment adj : getPayrollAdjustmentsFor(pay.getPayee().getKey())) {
			// The check is isReadyForCashOut, not the isMature test used in processAdjustments.
			// The real adjustments are left unchanged.
			if (adj.isTaxable() && adj.isReadyForCashOut(pay.getTimePeriod())) {
				logger.debug("taxableAdjustments(): cashing out");
				taxable.add(adj.transientReplica().cashOut(currentUser, pay));
			}
		}
		return taxable;
	}

	/**
	 * Generates the proper transaction entries in the Account after creating a
	 * payment
	 */
	protected void generateBatchTransactionEntries(Payment pay) throws Exception {
		GLAccount credit_account = pay.getCreditAccount();
		GLAccount debit_account = (GLAccount) pay.getDebitAccount();
		pay.setParentType(pay.getPayee().getKeyType());

		// check that the payment is clear for this transaction
		String trxname = "Lot ref: ".concat(payroll.getReferenceNo());
		// For payments not yet persisted, the bank withdrawal is checked against the control
		// balance and a creation entry is added to the audit trail.
		if (!pay.isPersistent()) {
			PaymentTaskUtil.controlBalanceBankWithdrawal(pay, null, sess);
			// add the new audit entry, payment
			pay.insertAuditTrail(pay.getUserstamp(), AuditTrailMessages.PAYMENT_CREATED, trxname);
		}

		if (!pay.hasCheckNo()) {
			// assigns number before saving the object
			CheckNumberAgency.assignNumber(pay, sess);
		}

		// Posting happens only for approved payments that are not printed, voided or withdrawn. It
		// debits the gross and credits the net. YTD summaries are incremented only here.
		if (!pay.isPrinted() && !pay.isVoided() && !pay.isWithdrawn() && pay.isApproved()) {
			// make the DEBIT operation in the DEBIT Account
			String batchKey = null;
			if (pay.getBatchKey() != null) {
				batchKey = "Lot:".concat(pay.getBatchKey().toString());
			}

			debit_account.stampBean(pay.getUserstamp());
			pay.logTrx(trxwriter.setAccount(debit_account).setAmount(pay.getGrossAmount()).post(AccountTrx.DEBIT, batchKey), "DEBIT ACCOUNT TRX");
			// The budget confirmation is read right after the debit posting, before the credit
			// posting runs on the same writer.
			pay.setBudgetRef(trxwriter.getBudgetConfirmation());

			// make the CREDIT operation in the CREDIT Account
			credit_account.stampBean(pay.getUserstamp());
			pay.logTrx(trxwriter.setAccount(credit_account).setAmount(pay.getNetAmount()).post(AccountTrx.CREDIT, batchKey), "CREDIT ACCOUNT TRX");

			// add the new audit entry
			PaymentTaskUtil.incrementYtdSummaries(pay, sess, params);
			pay.insertAuditTrail(pay.getUserstamp(), AuditTrailMessages.APPROVAL_COMPLETED, trxname);
		}
	}

	/**
	 * Posts the cash advance transaction on the account configured in the
	 * deduction preferences. Caller should catch and manage exceptions.
	 * 
	 * @param pay     Payment object
	 * @param SC_AMT  Money
	 * @param trxtype Transaction type (DEBIT/CREDIT)
	 * @param trxdesc description appended to the transaction log
	 */
	protected boolean cashAdvanceTransactions(Payment pay, Money SC_AMT, String trxtype, String trxdesc) throws Exception {
		if (pay == null || SC_AMT == null) {
			return false;
		}

		PreferenceSet set = PaymentTaskUtil.loadDeductionPreferenceSet(sess);
		String CASHADV = "Avance";
		String prefkey = PaymentTaskUtil.loadDeductionPreferenceKey(CASHADV);
		if (ConvertUtils.isBlank(prefkey)) {
			throw new IsManException("isman.error.deduction.preferencesNotFound", true);
		}

		String accountnum = set.getValue(prefkey);
		if (ConvertUtils.isBlank(accountnum)) {
			throw new IsManException("isman.error.deduction.accountNotFound", true);
		}

		Account acct = PaymentTaskUtil.loadAccount(accountnum, sess);
		if (acct == null) {
			// no account no transaction... but what about the control balance??
			throw new IsManException("isman.error.load.account", true);
		}

		String batchId;
		String detailRef;
		if (pay.getBatchKey() != null) {
			batchId = "Lot:".concat(pay.getBatchKey().toString());
			// Example: batch key 42 gives the reference "Lot:42-Avance".
			detailRef = batchId.concat("-").concat(CASHADV);
		} else {
			detailRef = CASHADV;
		}

		acct.stampBean(pay.getUserstamp());
		// Re-binds the shared writer to this payment. This runs during payment creation, before
		// createPayments sets the payment itself.
		AccountTrx trx = trxwriter.setPayment(pay).setAccount(acct).setAmount(SC_AMT).post(trxtype, detailRef);

		// add the transaction logs to the payment for clarity
		if (trxdesc != null) {
			pay.logTrx(trx, CASHADV.concat(trxdesc));
		} else {
			pay.logTrx(trx, CASHADV);
		}
		return false;
	}

	/**
	 * Adjustment transactions
	 * 
	 * @param pay        Payment object
	 * @param SC_AMT     Money
	 * @param adjAccount account to post on, the default adjustment account if null
	 * @param trxtype    DEBIT or CREDIT
	 * @param trxdesc    description
	 * @return false
	 * @throws Exception
	 */
	protected boolean adjustmentTransactions(Payment pay, Money SC_AMT, Account adjAccount, String trxtype, String trxdesc) throws Exception {
		Account acct = adjAccount;

		String ADJUST = "Ajustement";
		if (pay != null && SC_AMT != null) {
			// if no account then load the default account
			if (acct == null) {
				PreferenceSet set = PaymentTaskUtil.loadDeductionPreferenceSet(sess);
				String prefkey = PaymentTaskUtil.loadDeductionPreferenceKey(ADJUST);
				if (ConvertUtils.isBlank(prefkey)) {
					throw new IsManException("isman.error.deduction.preferencesNotFound", true);
				}
				String accountnum = set.getValue(prefkey);
				if (ConvertUtils.isBlank(accountnum)) {
					throw new IsManException("isman.error.deduction.accountNotFound", true);
				}
				acct = PaymentTaskUtil.loadAccount(accountnum, sess);
			}

			String batchId;
			String detailRef;
			if (pay.getBatchKey() != null) {
				batchId = "Lot:".concat(pay.getBatchKey().toString());
				detailRef = batchId.concat("-").concat(ADJUST);
			} else {
				detailRef = ADJUST;
			}

			acct.stampBean(pay.getUserstamp());
			AccountTrx trx = trxwriter.setPayment(pay).setAccount(acct).setAmount(SC_AMT).post(trxtype, detailRef);

			// add the transaction logs to the payment for clarity
			if (trxdesc != null) {
				pay.logTrx(trx, ADJUST.concat(trxdesc));
			} else {
				pay.logTrx(trx, ADJUST);
			}
		}

		return false;
	}

	protected boolean sanctionTransactions(Payment pay, Money SC_AMT, String trxtype, String trxdesc) throws Exception {
		boolean hasmoretocome = false;

		if (pay == null || SC_AMT == null) {
			return hasmoretocome;
		}

		PreferenceSet set = PaymentTaskUtil.loadDeductionPreferenceSet(sess);
		String PROCESS = "Sanction";
		String prefkey = PaymentTaskUtil.loadDeductionPreferenceKey(PROCESS);
		if (ConvertUtils.isBlank(prefkey)) {
			throw new IsManException("isman.error.deduction.preferencesNotFound", true);
		}

		String accountnum = set.getValue(prefkey);
		if (ConvertUtils.isBlank(accountnum)) {
			throw new IsManException("isman.error.deduction.accountNotFound", true);
		}

		Account acct = PaymentTaskUtil.loadAccount(accountnum, sess);
		if (acct == null) {
			// no account no transaction... but what about the control balance??
			throw new IsManException("isman.error.load.account", true);
		}

		String batchId;
		String detailRef;
		if (pay.getBatchKey() != null) {
			batchId = "Lot:".concat(pay.getBatchKey().toString());
			detailRef = batchId.concat("-").concat(PROCESS);
		} else {
			detailRef = PROCESS;
		}

		acct.stampBean(pay.getUserstamp());
		AccountTrx trx = trxwriter.setPayment(pay).setAccount(acct).setAmount(SC_AMT).post(trxtype, detailRef);

		// add the transaction logs to the payment for clarity
		if (trxdesc != null) {
			pay.logTrx(trx, PROCESS.concat(trxdesc));
		} else {
			pay.logTrx(trx, PROCESS);
		}

		return hasmoretocome;
	}

	protected boolean loanTransactions(Payment pay, Money EXL_AMT, String trxtype, String trxdesc) throws Exception {
		boolean hasmoretocome = false;

		if (pay == null || EXL_AMT == null) {
			return hasmoretocome;
		}

		PreferenceSet set = PaymentTaskUtil.loadDeductionPreferenceSet(sess);
		String EXTERNAL_LOAN = "Pret externe";
		String prefkey = PaymentTaskUtil.loadDeductionPreferenceKey(EXTERNAL_LOAN);
		if (ConvertUtils.isBlank(prefkey)) {
			throw new IsManException("isman.error.deduction.preferencesNotFound", true);
		}

		String accountnum = set.getValue(prefkey);
		if (ConvertUtils.isBlank(accountnum)) {
			throw new IsManException("isman.error.deduction.accountNotFound", true);
		}

		Account acct = PaymentTaskUtil.loadAccount(accountnum, sess);
		if (acct == null) {
			// no account no transaction... but what about the control balance??
			throw new IsManException("isman.error.load.account", true);
		}

		String batchid;
		String detailRef;
		if (pay.getBatchKey() != null) {
			batchid = "Lot:".concat(pay.getBatchKey().toString());
			detailRef = batchid.concat("-").concat(EXTERNAL_LOAN);
		} else {
			detailRef = EXTERNAL_LOAN;
		}

		acct.stampBean(pay.getUserstamp());
		AccountTrx trx = trxwriter.setPayment(pay).setAccount(acct).setAmount(EXL_AMT).post(trxtype, detailRef);

		// add the transaction logs to the payment for clarity
		if (trxdesc != null) {
			pay.logTrx(trx, EXTERNAL_LOAN.concat(trxdesc));
		} else {
			pay.logTrx(trx, EXTERNAL_LOAN);
		}

		return hasmoretocome;
	}

	// ---------------------- auxiliary methods ----------------------

	private void initializeAccounts() {
		// The payroll's accounts are reattached as instances of this session. A payroll must have
		// a credit account; the debit account is optional.
		payroll.setCreditAccount((GLAccount) sess.load(GLAccount.class, payroll.getCreditAccount().getKey()));

		if (payroll.getDebitAccount() != null) {
			payroll.setDebitAccount((Account) sess.load(GLAccount.class, payroll.getDebitAccount().getKey()));
		}
	}

	private Money getControlBalance() {
		BankAccount bnkact = (BankAccount) payroll.getCreditAccount().getAutoCreditAccount();
		// This is the working balance for the batch, taken from the bank account behind the credit
		// account.
		return new Money(bnkact.getControlBalance().getValue());
	}

	/**
	 * Linear filters over the lists loaded once per run, so no query is issued per employee.
	 */
	private Iterable<ExternalLoan> getExternalLoansFor(Long employeeKey) {
		List list = new ArrayList<ExternalLoan>();
		for (ExternalLoan el : activeExternalLoans) {
			if (el.getEmployee().getKey().equals(employeeKey)) {
				list.add(el);
			}
		}
		return list;
	}

	private Iterable<PayrollAdjustment> getPayrollAdjustmentsFor(Long employeeKey) {
		List list = new ArrayList<PayrollAdjustment>();
		for (PayrollAdjustment pa : activePayrollAdjustments) {
			if (pa.getEmployee().getKey().equals(employeeKey)) {
				list.add(pa);
			}
		}
		return list;
	}

	private Iterable<AdvanceOnSalary> getCashAdvancesFor(Long employeeKey) {
		List list = new ArrayList<AdvanceOnSalary>();
		for (AdvanceOnSalary advance : activeCashAdvances) {
			if (advance.getEmployee().getKey().equals(employeeKey)) {
				list.add(advance);
			}
		}
		return list;
	}

	/*
	 * load all active cash advances
	 */
	private void loadActiveCashAdvances() {
		String query = "FROM biz.raldanix.payroll.AdvanceOnSalary AS BEAN" + " WHERE BEAN.active=true" + " AND BEAN.deleted=false" + " AND BEAN.reimbursed=false" + " AND BEAN.employee.key IN (:keys)";

		activeCashAdvances = (List<AdvanceOnSalary>) sess.createQuery(query).setParameterList("keys", contentKeys).list();

		if (activeCashAdvances == null) {
			activeCashAdvances = new ArrayList<AdvanceOnSalary>();
		}
	}

	private void loadActiveExternalLoans() {
		String query = "FROM biz.raldanix.payroll.ExternalLoan AS BEAN" + " WHERE BEAN.active=true" + " AND BEAN.deleted=false" + " AND BEAN.reimbursed=false" + " AND BEAN.employee.key IN (:keys)";

		activeExternalLoans = (List<ExternalLoan>) sess.createQuery(query).setParameterList("keys", contentKeys).list();

		if (activeExternalLoans == null) {
			activeExternalLoans = new ArrayList<ExternalLoan>();
		}
	}

	private void loadActivePayrollAdjustments() {
		String query = "FROM biz.raldanix.payroll.PayrollAdjustment AS BEAN" + " WHERE BEAN.active=true" + " AND BEAN.deleted=false" + " AND BEAN.cashedOut=false" + " AND BEAN.seal.stamped=true"
				+ " AND BEAN.payrollType=:type" + " AND BEAN.effectiveDate <= :edate" + " AND BEAN.employee.key IN (:keys)";

		// The payroll type is compared as its string form. Adjustments effective up to the
		// period's end date are included.
		activePayrollAdjustments = (List<PayrollAdjustment>) sess.createQuery(query).setParameter("type", payroll.getType().toString(), Hibernate.STRING)
				.setParameter("edate", payroll.getTimePeriod().getEndDate(), Hibernate.DATE).setParameterList("keys", contentKeys).list();

		if (activePayrollAdjustments == null) {
			activePayrollAdjustments = new ArrayList<PayrollAdjustment>();
		}
	}

	private void loadAffectedUnpaidLeaves() {
		// considering only leaves that have not been deleted by the
		// payrolladjustment engine
		String query = "SELECT DISTINCT ul FROM biz.raldanix.hr.UnpaidLeave ul JOIN ul.employee emp" + " WHERE ul.active=TRUE " + "  AND ul.deleted=FALSE " + "  AND (ul.concluded=TRUE OR "
				+ "ul.conclusionScheduled=TRUE) " + " AND emp.key IN (:payees) " + "  AND (ul.effectiveDate BETWEEN :tpStart AND :tpEnd "
				+ "       OR (ul.returnDate IS NOT NULL AND ul.returnDate BETWEEN :tpStart AND :tpEnd)"
				+ "       OR (ul.returnDate IS NOT NULL AND ul.effectiveDate < :tpStart AND ul.returnDate > :tpEnd))";

		List ulList = sess.createQuery(query).setParameter("tpStart", payroll.getTimePeriod().getBeginDate(), Hibernate.DATE)
				.setParameter("tpEnd", payroll.getTimePeriod().getEndDate(), Hibernate.DATE).setParameterList("payees", contentKeys).list();

		if (ulList != null && !ulList.isEmpty()) {
			unpaidLeaves.addAll(ulList);
		} else {
			// When no leave matches, the field becomes null rather than an empty list, and
			// PayrollHelper.processUnpaidLeave receives null.
			unpaidLeaves = null;
		}
	}

	/**
	 * Load all affected unpaid absences for this payroll
	 */
	private void loadAffectedUnpaidAbsences() {
		// DISTINCT because joining approvals would repeat an absence once per matching approval.
		String query = " SELECT DISTINCT a" + " FROM biz.raldanix.hr.Absence a " + " INNER JOIN a.approvals approval " + " WHERE a.active=TRUE "
				+ "   AND a.deleted=FALSE "
				+ "   AND approval.username IS NOT NULL " + "   AND NOT approval.accepted=FALSE " + "   AND NOT approval.rejected=TRUE "
				+ "   AND (a.fromDate BETWEEN :fromDate AND :toDate " + "        OR a.toDate BETWEEN :fromDate AND :toDate "
				+ "        OR (a.fromDate < :fromDate AND a.toDate > :toDate)) " + "   AND a.type IN (:types) "
				+ "   AND a.parentKey IN (:employees)";

		/*
		 * Only consider unpaid absences
		 */
		Collection types = new ArrayList();
		for (Absence.Type type : Absence.Type.unpaidTypes()) {
			types.add(type);
		}

		absences = sess.createQuery(query).setParameter("fromDate", payroll.getTimePeriod().getBeginDate(), Hibernate.DATE).setParameter("toDate", payroll.getTimePeriod().getEndDate(), Hibernate.DATE)
				.setParameterList("employees", contentKeys).setParameterList("types", types).list();
	}
}
