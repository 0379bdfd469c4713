/*
 * Approves an employee's absence or undoes that approval, each inside one DBTransaction. The
 * Employee arrives as the databean and the Absence in params under record. The absence is saved or
 * updated, the employee's time benefit for the absence's benefit type is consumed or given back,
 * and the employee is updated and read again into a one-element collection.
 */
package biz.raldanix.dao.tasks.hibernate;

import biz.raldanix.base.Databean;
import biz.raldanix.base.Employee;
import biz.raldanix.dao.hibernate.DBTransaction;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.hr.Absence;
import biz.raldanix.hr.TimeBenefit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/**
 * tasks for the Absence (Employee hibernate persister implementation) 
 * 
 */
public class EmployeeAbsenceTask extends EmployeeRecordTask {
	private static final Log logger = LogFactory.getLog(EmployeeAbsenceTask.class);
	private static final Class ENTITY_CLASS = Absence.class;
	
	public static final String COMPLETE_ABSENCE_APPROVAL_TASK = "completeAbsenceApproval";
	public static final String UNDO_ABSENCE_APPROVAL_TASK = "undoAbsenceApproval";
	
	/**
	 * Same value as the inherited RECORD_PARAM, which this field hides.
	 */
	public static final String RECORD_PARAM = "record";
	
	
	/**
	 * ---------------------------------------------------------------------------------- 
	 * completeAbsenceApproval()
	 *
	 * Saves the absence and consumes the matching time benefit of the employee.
	 * ---------------------------------------------------------------------------------- 
	 */
	public static Collection completeAbsenceApproval(final Object databean, final Map<String, Object> params) throws IsManException {
		logger.debug("TASK completeAbsenceApproval(): entering");
		
		return (Collection) new DBTransaction() {
			
			// Overriding execute rejects a null databean before any session work and stores it in
			// the inherited dbbean field, which trxOperation then casts to Employee.
			public Object execute(Class entityClass) throws IsManException {
				if (databean == null)
					throw new IsManException("empty databean");
		
				// store the raw databean for future reference
				this.dbbean = (Databean) databean;
				return super.execute(entityClass);
			}
			
			protected Object trxOperation(Session s) throws Exception {
				
				// params must hold an Absence under record, or isPersistent is called on null. A
				// persistent absence is updated and a new one is inserted.
				Absence absence = (Absence) params.get(RECORD_PARAM);
				if (absence.isPersistent()) s.update(absence);
				else s.save(absence);

				// A missing entry passes a null user name to consume.
				String userName = (String) params.get("currentUser");
				
				Employee emp = (Employee) dbbean;

				// tb is null when the employee has no benefit of that type; then only the absence
				// and the employee are written.
				TimeBenefit tb = TimeBenefit.getBenefit(absence.getType().getBenefitType(), emp.getTimeBenefits());
				
				// deduct the corresponding amount of days from the time benefit..
				if (tb != null) {
					tb.consume(absence, userName);
					s.update(tb);
				}
				s.update(emp);

				logger.debug("TASK completeAbsenceApproval(): reloading the employee..");
				
				Collection matches = new ArrayList();
				// Within the same session, get returns the instance it holds for that key, so the
				// caller sees the employee as updated here.
				matches.add(s.get(Employee.class, emp.getKey()));
				return matches;
				
			}

		}.execute(ENTITY_CLASS);
	}


	/**
	 * ---------------------------------------------------------------------------------- 
	 * undoAbsenceApproval()
	 *
	 * Saves the absence and gives back the consumed time benefit of the employee.
	 * ---------------------------------------------------------------------------------- 
	 */
	public static Collection undoAbsenceApproval(final Object databean, final Map<String, Object> params) throws IsManException {
		logger.debug("TASK undoAbsenceApproval(): entering");
		
		return (Collection) new DBTransaction() {
			
			public Object execute(Class entityClass) throws IsManException {
				if (databean == null)
					throw new IsManException("empty databean");
		
				// store the raw databean for future reference
				this.dbbean = (Databean) databean;
				return super.execute(entityClass);
			}
			
			protected Object trxOperation(Session s) throws Exception {
				
				Absence absence = (Absence) params.get(RECORD_PARAM);
				if (absence.isPersistent()) s.update(absence);
				else s.save(absence);

				String userName = (String) params.get("currentUser");
				
				Employee emp = (Employee) dbbean;

				TimeBenefit tb = TimeBenefit.getBenefit(absence.getType().getBenefitType(), emp.getTimeBenefits());

				if (tb != null) {
					// Same steps as completeAbsenceApproval, except that undoConsume gives the
					// absence's days back to the benefit.
					tb.undoConsume(absence, userName);
					s.update(tb);
				}
				
				s.update(emp);

				logger.debug("TASK undoAbsenceApproval(): reloading the employee..");
				Collection matches = new ArrayList();
				matches.add(s.get(Employee.class, emp.getKey()));
				return matches;
				
			}

		}.execute(ENTITY_CLASS);
	}


}
