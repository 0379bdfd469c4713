package biz.raldanix.hr.movement;

import biz.raldanix.base.Employee;

import java.io.Serializable;
import java.util.Map;

/**
 * A movement keeps old and new values as strings in a map keyed by label; conclude applies them.
 */
public interface Movement extends Serializable {

	/**
	 * Returned by prepare when nothing changed.
	 */
	public static String EMPTY = "";

	Map<String, String> getMap();

	void setMap(Map<String, String> map);

	/**
	 * Updates one employee for each movement mode.
	 *
	 * @param e       the affected employee
	 * @param userId  the current user id. Will be used for audit trail.
	 */
	void conclude(Employee e, String userId);
}
