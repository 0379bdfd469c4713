package biz.raldanix.web.actions.hr;

import biz.raldanix.account.Account;
import biz.raldanix.account.Payment;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Employee;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.dao.tasks.hibernate.EmploymentTerminationTask;
import biz.raldanix.dao.tasks.hibernate.PaymentTaskUtil;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.hr.EmploymentTermination;
import biz.raldanix.hr.TimeBenefit;
import biz.raldanix.payroll.AdvanceOnSalary;
import biz.raldanix.payroll.PayrollAdjustment;
import biz.raldanix.payroll.TimeSheet;
import biz.raldanix.payroll.YearToDateSummary;
import biz.raldanix.taxes.CalculatorUtils;
import biz.raldanix.util.Assure;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Frequency;
import biz.raldanix.util.Money;
import biz.raldanix.util.Utils;
import biz.raldanix.web.App;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.forms.ViewUtils;
import biz.raldanix.web.forms.hr.EmploymentTerminationVB;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * This Action calculates and applies the dues on an
 * {@link biz.raldanix.hr.EmploymentTermination EmploymentTermination} object as
 * well as concludes (or undoes the conclusion of) a termination instance.
 * 
 * <p>The class inherits the {@link EmploymentActivityBaseAction} class
 * and has the {@link
 * biz.raldanix.web.forms.hr.EmploymentTerminationVB EmploymentTerminationVB}
 * object as the form bean for request parameters.</p>
 *
 */
public class EmploymentTerminationAction extends EmploymentActivityBaseAction {

	
	/** instance of the commons logging library */
	protected static Log logger = LogFactory.getLog(EmploymentTerminationAction.class);

	/** detail entry constants */
	public static final String ADJUSTMENT = "Ajustement";
	/**
	 * These labels are also lookup keys. ADVANCE and BONUS index
	 * PaymentTaskUtil.DEDUCTION_ACCT_PREF_KEYS, and BONUS indexes the year-to-date details, so
	 * changing their text changes those lookups as well as the detail descriptions.
	 */
	public static final String ADVANCE = "Avance";
	public static final String BONUS = "Bonus";
	public static final String PREAVIS = "Préavis";
	public static final String ALLOWANCES = "Frais";
	public static final String OTHER_ALLOWANCES = "Autres frais";
	public static final String PRESTATIONS = "Prestations";

	
	/** Class constructor. */
	public EmploymentTerminationAction() {
		super();
	}
	
	@Override
	public ActionForward createEmpty(
								ActionMapping mapping, ActionForm form,
								HttpServletRequest request, HttpServletResponse response)
														throws IOException, ServletException {
		ActionForward forward = super.createEmpty(mapping, form, request, response);
		EmploymentTerminationVB vb = (EmploymentTerminationVB)form;
		
		String empKeyAsString = request.getParameter("empkey");
		if(!ConvertUtils.isBlank(empKeyAsString)){
			DAOProxy proxy = vb.getDAO(EmploymentTermination.class);
			proxy.setFetchProps(vb.getLazyMembers());
			EmploymentTermination bean = null;
			
			// check if the employee has an inprogress termination
			Long empKey = Long.valueOf(empKeyAsString);
			// Looks for a termination of this employee not yet concluded, so reopening the page
			// resumes it instead of starting another.
			Collection col = proxy.getObjects("query_load_inconclusive_employment_termination",
					"employee", empKey, "long");

			// if one is found, use it as anchor
			if(col != null && !col.isEmpty()) {
				// The first record is used, then the check stops the request if more than one
				// exists, naming the employee.
				bean = (EmploymentTermination)col.toArray()[0];
				Assure.positive(col.size() == 1,
								"There are more than one inconclusive employment termination records for {0}.  Please destroy one of them.",
								bean.getEmployee().getName());
			}

			// if one is not found, create one
			if(bean == null) {
				// retrieve the Employee
				proxy.setJbClass(Employee.class);
				Employee emp = (Employee)proxy.load(empKey);
				bean = vb.getBean();
				bean.setEmployee(emp);
				
				// New terminations default to today and a discharge. Only full-time employees get
				// a payment generated and their available vacation days prefilled.
				bean.setEffectiveDate(Calendar.getInstance().getTime());
				bean.setCause(EmploymentTermination.Cause.Discharge);

				if (emp.isTypeFulltime()) {
					bean.setGeneratePayment(true);
					TimeBenefit benefit = TimeBenefit.getVacationBenefit(emp);
					// When there is no vacation benefit, the unused days are left as the bean
					// holds them.
					if(benefit != null) {
						bean.setUnusedVacationDays(benefit.getAvailability());
					}
				}
			}
			
			try {
			    vb.populateView(bean, request);
                Tracer.response(logger, vb.getBeanDescription());
			}
			catch (Exception e) {
				logger.error("Errors found:", e);
				ActionMessages errors = new ActionMessages();
				Utils.toActionMessages(e, errors);
                saveMessages(request, errors);
                Tracer.error(logger);
			}
		}
		return(forward);
	}

	/**
	 * Estimate the monetary dues on this EmploymentTermination.
	 * 
	 * @param mapping       struts-specific controller definition
	 * @param form          struts-specific ActionForm instance
	 * @param request       request object
	 * @param response      response object
	 *
	 * @return              redirect to page designed by mapping
	 */
	public ActionForward estimateDues(ActionMapping mapping,
								  	  ActionForm form,
								  	  HttpServletRequest request,
								  	  HttpServletResponse response)
														throws IOException, ServletException {
		String home = (String)request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(home)) {
			home = "enter";
		}
		
        // Requests without an authenticated user go back to the session's home page, or "enter"
        // when none is recorded.
        if (request.getRemoteUser() == null) {
            return(mapping.findForward(home));
        }
        
		LoggerUtils.setupMDC(request, "estimateDues");
		LoggerUtils.push(request, "estimateDues");

		EmploymentTerminationVB vb = (EmploymentTerminationVB)form;
		Tracer.request(logger, "estimate", vb);
		
		// secure the operation
		ActionForward forward = securityCheck("estimate", mapping, request, form);
        if (forward != null) {
        	return(forward);
        }
		
		// validate the form
		ActionMessages errors = vb.validate(mapping, request);

		// data is ok, so copy them to the target
		try {
			vb.populateModel(request, errors);
		}
		catch (Exception e) {
			logger.error("Errors found:", e);
			Utils.toActionMessages(e, errors);
		}


		EmploymentTermination bean = null;
		DAOProxy proxy = null;
		Employee emp = null;
		
		if(errors.isEmpty()) {
			bean = vb.getBean();
			proxy = vb.getDAO(Employee.class);
			// getEmployeeBonus reads year-to-date summaries and their details, so these members
			// must be fetched with the employee.
			String[] lazyMembers = new String[] {"ytdSummaries","ytdSummaries.details","timeBenefits"};
			emp = (Employee)proxy.fetch(bean.getEmployee().getKey(), lazyMembers);
			bean.setEmployee(emp);
			// clear the previous calculations
			bean.setDuesDetails(null);
		}
		
		Money total = null;

		if(errors.isEmpty()) {
			try {
				Account liability;
				String aiKey = null;
				
				// get the proper liability or asset account based on the employment type
				// as well as the proper expense account for the payroll task
				if(bean.getEmployee().isTypeFulltime()) {
					aiKey = App.getPrefValue("preference.title.payroll", "preference.key.payroll.fulltime.salaryAccount");
				}
				else if(bean.getEmployee().isTypeTemporary()) {
					aiKey = App.getPrefValue("preference.title.payroll", "preference.key.payroll.temporary.salaryAccount");
				}
				else if(bean.getEmployee().isTypeConsultant()) {
					aiKey = App.getPrefValue("preference.title.payroll", "preference.key.payroll.consultant.salaryAccount");
				}
				else if(bean.getEmployee().isTypeContract()) {
					aiKey = App.getPrefValue("preference.title.payroll", "preference.key.payroll.contract.salaryAccount");
				}
				else if(bean.getEmployee().isTypeIntern()) {
					aiKey = App.getPrefValue("preference.title.payroll", "preference.key.payroll.intern.salaryAccount");
				}

				// liability or asset
				liability = ViewUtils.loadAccountFromNumber(aiKey, proxy);

				// employee payrolls
				Payment payroll = getPayrollDue(bean, liability, proxy);
				
				// employee bonus
				aiKey = PaymentTaskUtil.DEDUCTION_ACCT_PREF_KEYS.get(BONUS);
				Account bonusAcct = ViewUtils.loadAccountFromNumber(App.getPrefValue("preference.title.payment.deduction", aiKey), proxy);
				aiKey = PaymentTaskUtil.DEDUCTION_ACCT_PREF_KEYS.get("IRI");
				Account irincAcct = ViewUtils.loadAccountFromNumber(App.getPrefValue("preference.title.payment.deduction", aiKey), proxy);

				Money bonus = getEmployeeBonus(bean, bonusAcct, irincAcct);
				// The result of add is not kept, so the amount returned by getEmployeeBonus
				// accumulates in place. A bonus carried by the payroll deduction wins. Otherwise
				// one twelfth of the partial payroll gross is added.
				if((payroll != null) && (payroll.getDeduction() != null) && (payroll.getDeduction().getBonus() != null) && emp.isTypeFulltime()) {
					bonus.add(payroll.getDeduction().getBonus());
				}
				else if((payroll != null) && emp.isTypeFulltime()) {
					// One twelfth of the partial gross, for example 600 / 12 = 50 added to the
					// bonus.
					bonus.add(Money.divide(payroll.getGrossAmount(), 12D));
				}
				if(bonus != null && bonus.isPositiveNonZero()) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(bean.getEffectiveDate());
					int year = cal.get(Calendar.YEAR);
					// Tax on the combined bonus is 10% as a negative line, for example 1200 →
					// -120, labelled with the effective year.
					bean.insert(EmploymentTermination.Detail.getInstance(irincAcct, MessageFormat.format("Tax sur {0, number, ####} {1}", year, BONUS), Money.multiply(bonus, 0.1).negate()));
				}

				// outstanding advances
				simulatePayOutstandingAdvances(bean, proxy);
				
				// pay outstanding adjustments
				simulateCashOutOutstandingAdjustments(bean, proxy, request.getRemoteUser());
				
				// seniority payment for employment terminations other than voluntary ones
				if((bean.getCause() != null) && !bean.getCause().isVoluntary() && emp.isTypeFulltime()) {
					calculateSeniorityDues(bean, liability);
				}
				
				// vacation benefits
				if(bean.getUnusedVacationDays() > 0) {
					calculateVacationDues(bean, liability);
				}

				// calculate the total
				total = bean.getDetailsTotal();
				vb.setDuesEstimated(true);
			}
	
			catch (IsManTypeConversionException e) {
				logger.error("Errors found:", e);
				Utils.toActionMessages(e, errors);			
			}
			catch (IsManException e) {
				logger.error("Errors found:", e);
				Utils.toActionMessages(e, errors);			
			}
		}
		
		ActionForward successForward = mapping.findForward("edit");
        if (errors.isEmpty()) {
        	ActionMessages stMessages = new ActionMessages();
        	ActionMessage msg = new ActionMessage("The termination dues were calculated successfully", false);
        	stMessages.add("statusMessages", msg);
        	saveMessages(request, stMessages);
        	Tracer.response(logger, total);
        }
        else {
            logger.debug("><>-- errors found -------------------------------------------");
            LoggerUtils.debugMessages(errors, logger);
            logger.debug("><>-----------------------------------------------------------");
            saveErrors(request, errors);
            Tracer.error(logger);
        }

        logger.debug(">Forwarding to 'success' page");
        // A fresh token is issued so that the next applyDues, conclude or undoConclude passes its
        // VALIDATE_TOKEN check.
        saveToken(request);	
        return (successForward);
	}


	/**
	 * Estimate, then apply (save) the monetary dues on an EmploymentTermination.
	 * 
	 * @param mapping       struts-specific controller definition
	 * @param form          struts-specific ActionForm instance
	 * @param request       request object
	 * @param response      response object
	 *
	 * @return              redirect to page designed by mapping
	 */
	public ActionForward applyDues(ActionMapping mapping,
								   ActionForm form,
								   HttpServletRequest request,
								   HttpServletResponse response)
														throws IOException, ServletException {
		String home = (String)request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(home)) {
			home = "enter";
		}
		
        if (request.getRemoteUser() == null) {
            return(mapping.findForward(home));
        }
        
		LoggerUtils.setupMDC(request, "applyDues");
		LoggerUtils.push(request, "applyDues");

		EmploymentTerminationVB vb = (EmploymentTerminationVB)form;
		Tracer.request(logger, "apply dues", vb);
    	
    	// save token check
        ActionForward forward = init(mapping, form, request, VALIDATE_TOKEN);
        if(forward != null) {
        	return(forward);
        }

        // secure the operation
		forward = securityCheck("conclude", mapping, request, form);
        if (forward != null) {
        	return(forward);
        }
		
		// validate the form
		ActionMessages errors = vb.validate(mapping, request);

		EmploymentTermination bean = null;
		DAOProxy proxy = null;
		Employee emp = null;
		
		if(errors.isEmpty()) {
			bean = vb.getBean();
			proxy = vb.getDAO(Employee.class);
			String[] lazyMembers = new String[] {"ytdSummaries","ytdSummaries.details","photos"};
			emp = (Employee)proxy.fetch(bean.getEmployee().getKey(), lazyMembers);
			bean.setEmployee(emp);
			// clear the previous calculations
			bean.setDuesDetails(null);
		}
		
		if(errors.isEmpty()) {
			// verify there isn't an unpaid timesheet and trigger an error if there is any
			proxy.setJbClass(TimeSheet.class);
			// The query returns a single count row. Any unpaid timesheet blocks applying the dues.
			Collection coll = proxy.getObjects("timesheets_count_unpaid_for_given_employee",
													new String[] {"employeeKey"}, new Object[]{emp.getKey()}, new String[] {"long"});
			if((coll != null) && !coll.isEmpty()){
				Long count = (Long)coll.toArray()[0];
				if((count != null) && (count > 0)) {
					// The choice patterns pick singular or plural text from the count, for example
					// 1 → "An unpaid timesheet was", 3 → "3 unpaid timesheets were".
					errors.add("formError",
							new ActionMessage(MessageFormat.format(
											  	"{0, choice, 1#An unpaid timesheet was|2#{0,number} unpaid timesheets were} found for {1}, please process the payment{0, choice, 1#|1<s} or remove {0, choice, 1#it|2#them} prior to performing this operation",
											  	count,
											  	emp.getName())
											, false));
				}
			}
		}

		Money total = null;

		if(errors.isEmpty()) {
			try {
				Account liability;
				
				// get the proper liability or asset account based on the employment type
				// as well as the proper expense account for the payroll task
				String aiKey = getPayrollAccountNumber(bean.getEmployee());
				// liability or asset
				liability = ViewUtils.loadAccountFromNumber(aiKey, proxy);

				// employee payrolls
				Payment payroll = getPayrollDue(bean, liability, proxy);
				
				// employee bonus
				aiKey = PaymentTaskUtil.DEDUCTION_ACCT_PREF_KEYS.get(BONUS);
				Account bonusAcct = ViewUtils.loadAccountFromNumber(App.getPrefValue("preference.title.payment.deduction", aiKey), proxy);
				aiKey = PaymentTaskUtil.DEDUCTION_ACCT_PREF_KEYS.get("IRI");
				Account irincAcct = ViewUtils.loadAccountFromNumber(App.getPrefValue("preference.title.payment.deduction", aiKey), proxy);
				Money bonus = getEmployeeBonus(bean, bonusAcct, irincAcct);
				if((payroll != null) && (payroll.getDeduction() != null) && (payroll.getDeduction().getBonus() != null) && emp.isTypeFulltime()) {
					bonus.add(payroll.getDeduction().getBonus());
				}
				else if((payroll != null) && emp.isTypeFulltime()) {
					bonus.add(Money.divide(payroll.getGrossAmount(), 12D));
				}
				if(bonus != null && bonus.isPositiveNonZero()) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(bean.getEffectiveDate());
					int year = cal.get(Calendar.YEAR);
					bean.insert(EmploymentTermination.Detail.getInstance(irincAcct, MessageFormat.format("Tax sur {0, number, ####} {1}", year, BONUS), Money.multiply(bonus, 0.1).negate()));
				}

				// outstanding advances
				simulatePayOutstandingAdvances(bean, proxy);
				
				// pay outstanding adjustments
				simulateCashOutOutstandingAdjustments(bean, proxy, request.getRemoteUser());
				
				// seniority payment for employment terminations other than voluntary ones
				if((bean.getCause() != null) && !bean.getCause().isVoluntary() && emp.isTypeFulltime()) {
					calculateSeniorityDues(bean, liability);
				}
				// vacation benefits
				if(bean.getUnusedVacationDays() > 0) {
					calculateVacationDues(bean, liability);
				}
				
				// calculate the total
				bean.setDues(bean.getDetailsTotal());
				total = bean.getDues();
				vb.setDuesEstimated(false);
			}
			catch (IsManTypeConversionException e) {
				logger.error("Errors found:", e);
				Utils.toActionMessages(e, errors);			
			}
			catch (IsManException e) {
				logger.error("Errors found:", e);
				Utils.toActionMessages(e, errors);			
			}
		}

		ActionForward successForward = save(mapping, form, request, response);
        if (errors.isEmpty()) {
        	ActionMessages stMessages = new ActionMessages();
        	ActionMessage msg = new ActionMessage("The termination dues were calculated and applied with success", false);
        	stMessages.add("statusMessages", msg);
        	saveMessages(request, stMessages);
        	Tracer.response(logger, total);
        }
        else {
            logger.debug("><>-- errors found -------------------------------------------");
            LoggerUtils.debugMessages(errors, logger);
            logger.debug("><>-----------------------------------------------------------");
            saveErrors(request, errors);
            Tracer.error(logger);
        }

        logger.debug(">Forwarding to 'success' page");
        saveToken(request);	
        return (successForward);
	}

	/**
	 * Conclude the EmploymentTermination
	 * 
	 * @param mapping       struts-specific controller definition
	 * @param form          struts-specific ActionForm instance
	 * @param request       request object
	 * @param response      response object
	 *
	 * @return              redirect to page designed by mapping
	 */
	public ActionForward conclude(ActionMapping mapping,
								  ActionForm form,
								  HttpServletRequest request,
								  HttpServletResponse response)
														throws IOException, ServletException {
		String home = (String)request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(home)) {
			home = "enter";
		}
		
        if (request.getRemoteUser() == null) {
            return(mapping.findForward(home));
        }
        
		LoggerUtils.push(request, "conclude");
		LoggerUtils.setupMDC(request, "conclude");

		EmploymentTerminationVB vb = (EmploymentTerminationVB)form;
		Tracer.request(logger, "conclude", vb);
    	
    	// save token check
        ActionForward forward = init(mapping, form, request, VALIDATE_TOKEN);
        if(forward != null) {
        	return(forward);
        }

        // secure the operation
		forward = securityCheck("conclude", mapping, request, form);
        if (forward != null) {
        	return(forward);
        }
		
		return(executeTask(mapping, form, request, "conclude"));
	}


	/**
	 * Undo the conclusion of the EmploymentTermination
	 * 
	 * @param mapping       struts-specific controller definition
	 * @param form          struts-specific ActionForm instance
	 * @param request       request object
	 * @param response      response object
	 *
	 * @return              redirect to page designed by mapping
	 */
	public ActionForward undoConclude(ActionMapping mapping,
								 	  ActionForm form,
								 	  HttpServletRequest request,
								 	  HttpServletResponse response)
														throws IOException, ServletException {
		String home = (String)request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(home)) {
			home = "enter";
		}
		
        if (request.getRemoteUser() == null) {
            return(mapping.findForward(home));
        }
        
		LoggerUtils.push(request, "undoConclude");
		LoggerUtils.setupMDC(request, "undoConclude");

		EmploymentTerminationVB vb = (EmploymentTerminationVB)form;
		Tracer.request(logger, "undo conclude", vb);
    	
    	// save token check
        ActionForward forward = init(mapping, form, request, VALIDATE_TOKEN);
        if(forward != null) {
        	return(forward);
        }
        
        // secure the operation
		forward = securityCheck("conclude", mapping, request, form);
        if (forward != null) {
        	return(forward);
        }
        
		return(executeTask(mapping, form, request, "undoConclude"));
	}


	/**
	 * EmploymentTermination methods on the model are task-based.  So given a task name,
	 * this method invokes the {@link EmploymentTerminationTask} to perform the work.
	 */
	private ActionForward executeTask(ActionMapping mapping,
		  	  						  ActionForm form,
		  	  						  HttpServletRequest request,
		  	  						  String task) {
		EmploymentTerminationVB vb = (EmploymentTerminationVB)form;
		// These entries are the task's inputs. The task reports problems through the shared
		// "errors" collection as well as the proxy's error key.
		Map params = new HashMap();
		params.put("task", task);
		params.put("viewbean", vb);
		params.put("currentUser", request.getRemoteUser());
		ActionMessages errors = new ActionMessages();
		params.put("errors", errors);
		params.put("messageResources", this.getResources(request));
		logger.debug("executeTask(): calling the EmploymentTerminationTask: " + task);
		DAOProxy proxy = vb.getDAO(EmploymentTermination.class);
		proxy.setFetchProps(vb.getLazyMembers());
		Money total = null;
		try {
			LoggerUtils.push(request, "TASK ".concat(task));
			Collection c = proxy.performTask(vb.getBean(), EmploymentTerminationTask.class, params);

			if(!ConvertUtils.isBlank(proxy.getErrorKey())) {
				logger.debug(">>> " + task + ": error(s) PRESENT - " + proxy.getErrorKey());
		        errors.add("formError", new ActionMessage(proxy.getErrorKey()));
			}
			else {
				// The view is refreshed only when the task returns exactly one termination.
				// Otherwise the view bean keeps what it had.
				if(errors.isEmpty() && (c != null) && (c.size() == 1)){
					// the task updated the bean, refresh the view
					EmploymentTermination r = (EmploymentTermination)c.toArray()[0];
					vb.setBean(r);
					total = r.getDues();
				}
			}
		}
		catch (IsManException e) {
			logger.debug("Exception encountered in the EmploymentTerminationTask, forwarding the message to the view: " + e.getMessage());
			Utils.toActionMessages(e, errors, "formError");
		}

		ActionForward successForward = mapping.findForward("edit");
        // if there are errors, keep the current web-friendly ViewBean and transfer to the error page
        if (!errors.isEmpty()) {
            // read the Databean and send it to the view
            try {
                // On error the stored record is reloaded into the view, so the page shows
                // persisted state rather than the failed attempt.
                Databean bean = (Databean)proxy.load(vb.getBean().getKey());
                vb.populateView(bean, request);
            }
            catch (Exception e) {
                logger.error("Errors found in populateView:", e);
                Utils.toActionMessages(e, errors);
            }
        }

        if (errors.isEmpty()) {
        	ActionMessages stMessages = new ActionMessages();
        	ActionMessage msg = new ActionMessage("message.ok");
        	stMessages.add("statusMessages", msg);
        	saveMessages(request, stMessages);
        	Tracer.response(logger, total);
        }
        else {
            logger.debug("><>-- errors found -------------------------------------------");
            LoggerUtils.debugMessages(errors, logger);
            logger.debug("><>-----------------------------------------------------------");
            saveErrors(request, errors);
            Tracer.error(logger);
        }

        logger.debug(">Forwarding to 'success' page");
        saveToken(request);	
        return (successForward);
	}

	
	/**
	 * Find and include the employee's bonus.
	 * @param bonusAcct      the account that should keep track of the expense
	 * @param irincAcct      the account that should keep track of the bonus tax
	 * 
	 * @throws IsManException
	 */
	private static Money getEmployeeBonus(EmploymentTermination bean, Account bonusAcct, Account irincAcct)
	throws IsManException {
		Date finalDate = bean.getEffectiveDate();
		Employee emp =  bean.getEmployee();
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(finalDate);
		int year = cal.get(Calendar.YEAR);
		
		Money iriAmount = Money.getInstance(0D, emp.getSalary().getValue().getCurrency());

		YearToDateSummary ytd = emp.retrieveYtdSummary(year);
		// Without year-to-date details no bonus line is inserted at all, and a zero amount is
		// returned.
		if((ytd == null) || (ytd.getDetails() == null) || ytd.getDetails().isEmpty()) {
			logger.debug(">>> getEmpBonus(): Year to date totals were not found for an employee : " + emp.getName());
			return(iriAmount);
		}
		
		// a bonus may also be kept under its own key, <bonus>[<currency code>]
		Money bonus = ytd.getDetails().get(BONUS);
		// Only amounts in the salary's currency are summed. Both the plain key and the keyed form,
		// for example "Bonus[USD]", are added together.
		String bonusKey = BONUS + '[' + iriAmount.getCurrencyCode() + ']';
		Money sBonus = ytd.getDetails().get(bonusKey);
		if((bonus != null) && iriAmount.getCurrencyCode().equals(bonus.getCurrencyCode())) {
			iriAmount.add(bonus);
		}
		if((sBonus != null) && iriAmount.getCurrencyCode().equals(sBonus.getCurrencyCode())) {
			iriAmount.add(sBonus);
		}
		// When the two entries are in different currencies, the check is given false so the
		// operation stops with this message rather than mixing currencies.
		if((bonus != null) && (sBonus != null) && !bonus.getCurrencyCode().equals(sBonus.getCurrencyCode())) {
			Assure.positive(false, "[inSys]The bonuses withheld for {0} are in two different currencies : NOT YET IMPLEMENTED",
							emp.getName());
		}
		
		// The current-year bonus line is inserted even when its amount is zero.
		bean.insert(EmploymentTermination.Detail.getInstance(bonusAcct, MessageFormat.format("{0, number, ####} {1}", year, BONUS), iriAmount));
		
		// A zero current-year bonus returns before the previous year is read, so a previous-year
		// bonus is only paid alongside a current-year one.
		if(iriAmount.isZero()) {
			// no bonus
			logger.debug(">>> createBonusPayment(): An employee was found with no bonus payment : " + emp.getName());
			return(iriAmount);
		}
		
		// The previous year's bonus and its tax are inserted here. The current year's tax is
		// inserted by the caller, after the payroll share is added.
		ytd = emp.retrieveYtdSummary(year - 1);
		if((ytd == null) || (ytd.getDetails() == null) || ytd.getDetails().isEmpty()) {
			// not found, no IRI to withhold for last year
			return(iriAmount);
		}
		
		// if a bonus was found for last year, associate proper iri to withhold
		Money iri = Money.getInstance(0D, emp.getSalary().getValue().getCurrency());

		bonus = ytd.getDetails().get(BONUS);
		bonusKey = BONUS + '[' + iri.getCurrencyCode() + ']';
		sBonus = ytd.getDetails().get(bonusKey);
		if((bonus != null) && iri.getCurrencyCode().equals(bonus.getCurrencyCode())) {
			iri.add(bonus);
		}
		if((sBonus != null) && iri.getCurrencyCode().equals(sBonus.getCurrencyCode())) {
			iri.add(sBonus);
		}

		if(!iri.isZero()) {
			bean.insert(EmploymentTermination.Detail.getInstance(bonusAcct, MessageFormat.format("{0, number, ####} {1}", year - 1, BONUS), iri));
			// Tax is 10% of the bonus, entered as a negative line, for example 1500 → -150.
			bean.insert(EmploymentTermination.Detail.getInstance(irincAcct, MessageFormat.format("Tax sur {0, number, ####} {1}", year - 1, BONUS), Money.multiply(iri, 0.1).negate()));
		}

		return(iriAmount);
	}

	/**
	 * Simulate paying off all the remaining and unpaid advances on salary and add an employment termination
	 * detail for each of them.
	 * 
	 * @param bean                 the termination instance
	 * @param proxy                a dao proxy
	 * 
	 * @throws IsManTypeConversionException
	 */
	private static void simulatePayOutstandingAdvances(EmploymentTermination bean, DAOProxy proxy)
	throws IsManTypeConversionException {
		proxy.setJbClass(AdvanceOnSalary.class);
		Collection advances = proxy.getObjects("running_advances_detached", bean.getEmployee().getKey(), "long");
		Money amount = null;	
		String aiKey = PaymentTaskUtil.DEDUCTION_ACCT_PREF_KEYS.get(ADVANCE);
		Account recuAcct = ViewUtils.loadAccountFromNumber(App.getPrefValue("preference.title.payment.deduction", aiKey), proxy);
		if((advances != null) && !advances.isEmpty()) {
			Iterator iter = advances.iterator();
			while(iter.hasNext()) {
				AdvanceOnSalary adv = (AdvanceOnSalary)iter.next();
				// Only advances that are stored, approved, paid out and not yet reimbursed are
				// recovered. Each becomes a negative line referencing the advance's key.
				if(adv.isPersistent() && adv.isApproved() && adv.isCashedOut() && !adv.isReimbursed()) {
					amount = adv.getOutstandingBalance().replica();
					EmploymentTermination.Detail detail =
						EmploymentTermination.Detail.getInstance(recuAcct, ADVANCE, amount.negate());
					detail.setRefKey(adv.getKey());
					bean.insert(detail);
				}
			}
		}
		// amount is only set for a qualifying advance, so null means none qualified. A zero line
		// with no account is inserted so the advance entry always appears.
		if(amount == null) {
			bean.insert(EmploymentTermination.Detail.getInstance(null, ADVANCE, Money.getInstance()));
		}
	}

	
	/**
	 * Obtain, read and pay off all the remaining and unpaid adjustments for this employee.
	 */
	private static void simulateCashOutOutstandingAdjustments(EmploymentTermination bean, DAOProxy proxy, String user)
	throws IsManException {
		
		proxy.setJbClass(PayrollAdjustment.class);
		Collection adjustments = proxy.getObjects("query_employee_all_unpaid_adjustments_detached",
											bean.getEmployee().getKey(), "long");
		Money amount = null;	

		// include bonus payment
		String aiKey = PaymentTaskUtil.DEDUCTION_ACCT_PREF_KEYS.get(BONUS.concat(":depense"));
		Account bonusAcct = ViewUtils.loadAccountFromNumber(App.getPrefValue("preference.title.payment.deduction", aiKey), proxy);
		aiKey = PaymentTaskUtil.DEDUCTION_ACCT_PREF_KEYS.get("IRI");
		Account irincAcct = ViewUtils.loadAccountFromNumber(App.getPrefValue("preference.title.payment.deduction", aiKey), proxy);

		if((adjustments != null) && !adjustments.isEmpty()) {
			Iterator iter = adjustments.iterator();
			while(iter.hasNext()) {
				PayrollAdjustment pa = (PayrollAdjustment)iter.next();
				// Only adjustments not yet paid out and ready as of the effective date are
				// included.
				if(!pa.isCashedOut() &&
				   pa.isReadyForCashOut(bean.getEffectiveDate())) {
					amount = pa.cashOut(user, bean.getEffectiveDate());	
					EmploymentTermination.Detail detail =
						EmploymentTermination.Detail.getInstance(pa.getExpenseAccount(), ADJUSTMENT, amount);
					detail.setRefKey(pa.getKey());
					bean.insert(detail);

					if(pa.isBonusPayable()) {
						// A bonus-payable adjustment adds one twelfth as a bonus, plus its 10%
						// tax. For example 2400 → bonus 200, tax -20.
						Money bonus = Money.divide(amount, 12D);
						bean.insert(EmploymentTermination.Detail.getInstance(bonusAcct, MessageFormat.format("Bonus ({0})", ADJUSTMENT), bonus));
						bean.insert(EmploymentTermination.Detail.getInstance(irincAcct, MessageFormat.format("Tax sur bonus ({0})", ADJUSTMENT), Money.multiply(bonus, 0.1).negate()));
					}
				}
			}
		}

		// As with advances, a zero line with no account is inserted when no adjustment qualified.
		if(amount == null) {
			bean.insert(EmploymentTermination.Detail.getInstance(null, ADJUSTMENT, Money.getInstance()));
		}
	}

	
	/**
	 * Find the payrolls which were not paid for the employee.
	 */
	private static Payment getPayrollDue(EmploymentTermination bean, Account liabAcct, DAOProxy proxy)
	throws IsManException {
		Employee emp = bean.getEmployee();
		int months = ConvertUtils.getMonths(emp.getHiredDate(), bean.getEffectiveDate());

		Calendar cal = Calendar.getInstance();
		cal.setTime((Date)bean.getEffectiveDate().clone());
		// The payroll search window reaches back two months, or only as many whole months as the
		// employee has served when that is fewer.
		if(months < 2) {
			// find the date x months behind, to find the last payroll(s) if necessary
			cal.add(Calendar.MONTH, -months);
		}
		else {
			// find the date two months behind, to find the last payroll(s) if necessary
			cal.add(Calendar.MONTH, -2);
		}
		proxy.setJbClass(Payment.class);
		Collection payrolls = proxy.getObjects("query_payment_latest_payrolls",
											    new String[] {"employee", "start", "end"},
											    new Object[] {emp.getKey(), cal.getTime(), bean.getEffectiveDate()},
											    new String[] {"long", "date", "date"});

		return(calculatePartialPayroll(bean, payrolls, liabAcct));	
	}

	/**
	 * Locate the date at which the last payroll was processed in the given collection
	 * of Payment instances and calculate the number of days separating this date
	 * from the effective date of the termination.
	 */
	private static Payment calculatePartialPayroll(EmploymentTermination bean,
												   Collection<Payment> payrolls,
												   Account liabAcct) throws IsManException {
		Employee emp = bean.getEmployee();
		Money dailySalary = emp.getSalary().getDaily();
		Payment partial = new Payment();
		partial.setPayee(emp);
		partial.setPayeeName(emp.getName());
		partial.setGrossAmount(Money.getInstance(0D, dailySalary.getCurrency()));
		Date payrollDate = dateOfLastPayroll(bean, payrolls);
		int days = 0;
		// A desertion leaves days at 0. A zero-amount payroll line ("à jour") is still inserted.
		if(!bean.getCause().isDesertion()) {
			// The count of days from the last payroll end to the effective date drops one day. A
			// payroll period ending after the effective date makes this negative, which is
			// rejected below.
			days = ConvertUtils.countDays(payrollDate, bean.getEffectiveDate()) - 1;
			Date hiredDate = emp.getHiredDate();
			if(emp.getReactivationDate() != null) {
				hiredDate = emp.getReactivationDate();
			}
			// Caps the days so they never reach back past the hire date, or the reactivation date
			// when one is set. This matters when the only date found is the hire date, or when a
			// rehired employee's earlier payrolls fall inside the window.
			int dMax = ConvertUtils.countDays(hiredDate, bean.getEffectiveDate()) - 1;
			if(dMax < days) {
				days = dMax;
			}
		}
		logger.debug(MessageFormat.format("----- calculatePartialPayroll(): days since last payroll={0}", days));
		if(days > 0) {
			// Gross is daily salary times the days, for example 50 × 6 = 300. The detail records
			// the net after recalculateNet, not this gross.
			partial.setGrossAmount(Money.multiply(dailySalary, days));
		}
		else if(days < 0) {
			// Days only go negative when the last payroll's period ends after the effective date.
			// The dues are refused instead of being paid back.
			throw new IsManException(
				MessageFormat.format(
"Employee {0} is included in a payroll with period ending on {1}, please change the effective date to reflect this or remove the employee from the payroll.",
					bean.getEmployee().getName(),
					ConvertUtils.toEscape(payrollDate))
						);
		}

		partial.recalculateNet();
		bean.insert(EmploymentTermination.Detail.getInstance(liabAcct,
			MessageFormat.format("Payroll ({0,choice,0#à jour|1#un jour|2#{0,number} jours})", days),
				partial.getNetAmount()));
		return(partial);
	}

	/**
	 * Locate the date at which the last payroll was processed in the given collection,
	 * defaulting to the employee's hired date.
	 */
	private static Date dateOfLastPayroll(EmploymentTermination bean, Collection<Payment> payrolls) {
		Date last = null;
		if((payrolls != null) && !payrolls.isEmpty()) {
			logger.debug(MessageFormat.format("----- dateOfLastPayroll(): payrolls found={0}", payrolls.size()));
			Iterator iter = payrolls.iterator();
			while(iter.hasNext()) {
				Payment payroll = (Payment)iter.next();
				// Keeps the latest period end date among the payrolls. The null test is part of
				// the OR, so the first payroll always seeds it.
				if((last != null) && payroll.getTimePeriod().getEndDate().after(last) ||
				   (last == null)) {
					last = payroll.getTimePeriod().getEndDate();
				}
			}
		}
		// With no payroll in the window, the hire date is used, so the partial payroll covers the
		// whole period since hiring, subject to the cap above.
		if(last == null) {
			last = (Date)bean.getEmployee().getHiredDate().clone();
		}
		return(last);
	}
	
	/**
	 * Calculate and insert an amount that corresponds to the preavis given to employment termination
	 * cases which are not voluntary.  The calculation is as follow :
	 * <p>
	 * <ul>
	 * <li>15 days (one semi-monthly payroll) for employment of more than 3 months up to 1 year
	 * <li>1 month for employment of more than 1 year up to 3 years
	 * <li>2 months for employment of more than 3 years up to 6 years
	 * <li>3 months for employment of more than 6 years up to 10 years
	 * <li>4 months for employment of more than 10 years
	 * </ul>
	 */
	private static void calculateSeniorityDues(EmploymentTermination bean, Account liabAcct)
	throws IsManException {
		int payrolls = 0;
		String duration = "";

		// get the number of years of service
		float sinceYears = ConvertUtils.getAge(bean.getEmployee().getHiredDate(), 4, false);
		// payrolls counts semi-monthly periods, so 8 is four months. The thresholds are strict, so
		// exactly 1, 3, 6 or 10 years falls into the lower band.
		if(sinceYears > 10.0F) {
			// service since more than 10 years
			payrolls = 8;
			duration = "4 mois";
		}
		else if(sinceYears > 6.0F) {
			// service since more than 6 years
			payrolls = 6;
			duration = "3 mois";
		}
		else if(sinceYears > 3.0F) {
			// service since more than 3 years
			payrolls = 4;
			duration = "2 mois";
		}
		else if(sinceYears > 1.0F) {
			// service since more than 1 year
			payrolls = 2;
			duration = "un mois";
		}
		else if((sinceYears * 4) > 1.0F) {
			// service since more than 3 months
			payrolls = 1;
			duration = "15 jours";
		}
		if(payrolls == 0) {
			// no seniority due
			return;
		}
		
		Employee emp = bean.getEmployee();
		// The salary is converted to a semi-monthly amount and multiplied by the periods due, for
		// example 500 × 4 = 2000 gross before recalculateNet.
		Money semiMonthlySalary = CalculatorUtils.convert(emp.getSalary(), Frequency.getInstanceSemiMonthly());
		Payment semiMonthly = new Payment();
		semiMonthly.setPayee(emp);
		semiMonthly.setPayeeName(emp.getName());
		semiMonthly.setGrossAmount(Money.getInstance(0D, semiMonthlySalary.getCurrency()));
		logger.debug(MessageFormat.format("----- calculateSeniorityDues(): number of semi-monthly payrolls due={0}", payrolls));
		if(payrolls > 0) {
			semiMonthly.setGrossAmount(Money.multiply(semiMonthlySalary, payrolls));
			semiMonthly.insertDetail(MessageFormat.format("{0,choice,1#un payroll|2#{0,number} payrolls}}", payrolls),
									 semiMonthly.getGrossAmount().toString());
		}
		semiMonthly.recalculateNet();
		bean.insert(EmploymentTermination.Detail.getInstance(liabAcct, MessageFormat.format("{0} ({1})", PREAVIS, duration),
														     semiMonthly.getNetAmount()));
		
		// Allowance lines are added only when the amount is present and above zero. Other
		// allowances must also be activated.
		if((payrolls > 0) && (emp.getAllowances() != null) && emp.getAllowances().getValue().isPositiveNonZero()) {
			// set the allowances as well
			calculateAllowances(bean, payrolls, duration, liabAcct);
		}
		
		if((payrolls > 0) && (emp.getOtherAllowances() != null) && emp.isOtherAllowancesActivated() && emp.getOtherAllowances().getValue().isPositiveNonZero()) {
			// set the other allowances as well
			calculateOtherAllowances(bean, payrolls, duration, liabAcct);
		}
	}

	/**
	 * Calculate and insert an amount that corresponds to the allowances due during the
	 * preavis period.  This requires a semimonthly amount for the allowances and multiply
	 * this amount for each semimonthly period.  This amount is calculated using the given <code>payrolls</code>
	 * parameter.
	 * 
	 * @param bean      the employment termination instance
	 * @param payrolls  the number of semimonthly payrolls to include
	 * @param duration  the string to be included in the detail entry for the preavis
	 * @param liabAcct  the account that should keep track of the allowances payment
	 * 
	 * @throws IsManException
	 */
	private static void calculateAllowances(EmploymentTermination bean, int payrolls, String duration, Account liabAcct)
	throws IsManException {
		Employee emp = bean.getEmployee();
		if(emp.getAllowances() == null) {
			// no allowances
			return;
		}
		
		Payment semiMonthly = new Payment();
		semiMonthly.setPayee(emp);
		semiMonthly.setPayeeName(emp.getName());
		Money semiMonthlySalary = CalculatorUtils.convert(emp.getAllowances(), Frequency.getInstanceSemiMonthly());
		semiMonthly.setGrossAmount(Money.getInstance(0D, semiMonthlySalary.getCurrency()));
		if(payrolls > 0) {
			semiMonthly.setGrossAmount(Money.multiply(semiMonthlySalary, payrolls));
			semiMonthly.insertDetail(MessageFormat.format("{0,choice,1#un payroll|2#{0,number} payrolls}}", payrolls),
									 semiMonthly.getGrossAmount().toString());
		}
		semiMonthly.recalculateNet();
		bean.insert(EmploymentTermination.Detail.getInstance(liabAcct, MessageFormat.format("{0} ({1})", ALLOWANCES, duration),
														     semiMonthly.getNetAmount()));
		logger.debug(MessageFormat.format("----- calculateAllowances(): number of semi-monthly allowances due={0} amount={1}",
				payrolls, semiMonthly.getNetAmount()));
	}

	/**
	 * Calculate and insert an amount that corresponds to the other allowances due during the
	 * preavis period, using the employee's own expense account and description when present.
	 *
	 * @param payrolls  the number of semimonthly payrolls to include
	 * @throws IsManException
	 */
	private static void calculateOtherAllowances(EmploymentTermination bean, int payrolls, String duration, Account liabAcct)
	throws IsManException {
		Employee emp = bean.getEmployee();
		if(emp.getOtherAllowances() == null) {
			// no other allowances
			return;
		}
		
		Payment semiMonthly = new Payment();
		semiMonthly.setPayee(emp);
		semiMonthly.setPayeeName(emp.getName());
		Money semiMonthlySalary = CalculatorUtils.convert(emp.getOtherAllowances(), Frequency.getInstanceSemiMonthly());
		semiMonthly.setGrossAmount(Money.getInstance(0D, semiMonthlySalary.getCurrency()));
		if(payrolls > 0) {
			semiMonthly.setGrossAmount(Money.multiply(semiMonthlySalary, payrolls));
			semiMonthly.insertDetail(MessageFormat.format("{0,choice,1#un payroll|2#{0,number} payrolls}}", payrolls),
									 semiMonthly.getGrossAmount().toString());
		}
		semiMonthly.recalculateNet();
		Account expAcct;
		// Without an expense account of its own, the other allowances go to the payroll account
		// passed in.
		if(emp.getOtherAllowancesExpenseAccount() == null) {
			// default to the general liability/asset allocation account for the employment type
			expAcct = liabAcct;
		}
		else {
			expAcct = emp.getOtherAllowancesExpenseAccount();
		}
		String description;
		if(ConvertUtils.isBlank(emp.getOtherAllowancesDescription())) {
			description = MessageFormat.format("{0} ({1})", OTHER_ALLOWANCES, duration);
		}
		else {
			// The arguments are swapped in the pattern so the employee's own description comes
			// first, for example "<description> (2 mois)".
			description = MessageFormat.format("{1} ({0})", duration, emp.getOtherAllowancesDescription());
		}
		bean.insert(EmploymentTermination.Detail.getInstance(expAcct, description, semiMonthly.getNetAmount()));
		logger.debug(MessageFormat.format("----- calculateOtherAllowances(): number of semi-monthly allowances due={0} amount={1}",
				payrolls, semiMonthly.getNetAmount()));
	}

	/**
	 * Calculate and insert an amount that corresponds to the vacation days which are remaining
	 * in an employee's account.
	 * 
	 * @param bean      the employment termination instance
	 * 
	 * @throws IsManException
	 */
	protected static void calculateVacationDues(EmploymentTermination bean, Account liabAcct)
	throws IsManException {
		// This guard repeats the callers' check because the method is also reachable from
		// subclasses.
		if(bean.getUnusedVacationDays() <= 0) {
			return;
		}
		
		Employee emp = bean.getEmployee();
		Money amount = Money.getInstance();
		// The choice picks "jour" for 0 up to 1 day and "jours" above 1.
		String description = MessageFormat.format("{0,choice,0#{0} jour|1<{0} jours}", bean.getUnusedVacationDays());
		if(bean.getUnusedVacationDays() > 0) {
			// Daily salary times unused days, for example 40 × 3 = 120.
			Money due = emp.getSalary().getDaily();
			due.multiplyBy(bean.getUnusedVacationDays().floatValue());
			amount.add(due);
		}
		bean.insert(EmploymentTermination.Detail.getInstance(liabAcct, MessageFormat.format("Vacance ({0})", description), amount));
	}

	/**
	 * Get the appropriate account number to associate with this payment based on the employee's status.
	 */
	public static String getPayrollAccountNumber(Employee emp) {
		// Returns null for an employee of none of the listed types.
		String accKey = null;
		if(emp.isTypeFulltime()) {
			accKey = App.getPrefValue("preference.title.payroll", "preference.key.payroll.fulltime.salaryAccount");
		}
		else if(emp.isTypeTemporary()) {
			accKey = App.getPrefValue("preference.title.payroll", "preference.key.payroll.temporary.salaryAccount");
		}
		else if(emp.isTypeConsultant()) {
			accKey = App.getPrefValue("preference.title.payroll", "preference.key.payroll.consultant.salaryAccount");
		}
		else if(emp.isTypeContract()) {
			accKey = App.getPrefValue("preference.title.payroll", "preference.key.payroll.contract.salaryAccount");
		}
		else if(emp.isTypeIntern()) {
			accKey = App.getPrefValue("preference.title.payroll", "preference.key.payroll.intern.salaryAccount");
		}

		return(accKey);
	}

}
