/*
 * Saves an employee record together with its employee in one DBTransaction and returns the
 * employee read back. A null databean is rejected before the transaction runs. Otherwise the
 * record from params under record is inserted or updated, the employee is updated, and the result
 * is a one-element collection.
 */
package biz.raldanix.dao.tasks.hibernate;

import biz.raldanix.base.Databean;
import biz.raldanix.base.Employee;
import biz.raldanix.dao.DAOTaskDispatcher;
import biz.raldanix.dao.hibernate.DBTransaction;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.hr.Absence;
import biz.raldanix.hr.EmployeeRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/**
 * Generic tasks meant to be used by the EmployeeRecord implementations (Hibernate implementation) 
 * 
 */
public class EmployeeRecordTask extends DAOTaskDispatcher {
	private static final Log logger = LogFactory.getLog(EmployeeRecordTask.class);
	/**
	 * Absence.class is passed to execute for records of every kind that go through save.
	 */
	private static final Class ENTITY_CLASS = Absence.class;
	
	public static final String SAVE_TASK = "save";
	
	public static final String RECORD_PARAM = "record";
	
	
	/**
	 * saves the given EmployeeRecord instance
	 */
	public static Collection save(final Object databean, final Map<String, Object> params) throws IsManException {
		logger.debug("TASK save(): entering");
		
		return (Collection) new DBTransaction() {
			
			public Object execute(Class entityClass) throws IsManException {
				if (databean == null)
					throw new IsManException("empty databean");
		
				// store the raw databean for future reference
				this.dbbean = (Databean) databean;
				return super.execute(entityClass);
			}
			
			protected void initialize(Object obj, Object[] args) throws Exception {}
			
			protected Object trxOperation(Session s) throws Exception {
				
				// Must be an EmployeeRecord; saveOrUpdate inserts or updates it depending on
				// whether Hibernate treats it as new.
				EmployeeRecord record = (EmployeeRecord) params.get(RECORD_PARAM);
				
				s.saveOrUpdate(record);
				s.update(dbbean);
				
				logger.debug("TASK save(): reloading the employee..");
				
				Collection matches = new ArrayList();
				matches.add(s.get(Employee.class, dbbean.getKey()));
				return matches;
				
			}

		}.execute(ENTITY_CLASS);
	}

}
