package biz.raldanix.rule.engine;

import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOProxy;

import java.util.Map;

/**
 * Implementations are created reflectively through a public no-arg constructor, and putDao is
 * called before each checkCompliance.
 */
public interface Enforcer {
	/**
	 * Checks for rule compliance
	 *
	 * @param obj
	 *            The object to validate
	 * @return empty map if object is valid; map with key=field, value= message
	 *          to display otherwise
	 * @throws Exception
	 */
	public Map checkCompliance(Databean obj) throws Exception;

	/**
	 * Enforcer might need access to DB. Here is where the DAOProxy is passed to
	 * the Enforcer.
	 *
	 * @param dao
	 */
	public void putDao(DAOProxy dao);
}
