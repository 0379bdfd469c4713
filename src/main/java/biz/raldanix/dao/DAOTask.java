package biz.raldanix.dao;

import biz.raldanix.exceptions.IsManException;

import java.util.Collection;
import java.util.Map;

/**
 * Task that a dao implementation can perform on an object.
 * 
 * 
 */
public interface DAOTask {
	/**
	 * key for the task name
	 */
	public static final String TASK_NAME_KEY = "task";
	
	/**
	 * Performs this action. Must be implemented.
	 * 
	 * @return
	 */
	public Collection execute(Object obj, Map<String, Object> params)
			throws IsManException;
}
