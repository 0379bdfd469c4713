/*
 * Base movement that holds a change's old and new values as strings in one map, with a helper that
 * turns an old/new pair into an audit note.
 */
package biz.raldanix.hr.movement;

import biz.raldanix.base.Employee;
import biz.raldanix.util.ConvertUtils;

import java.util.HashMap;
import java.util.Map;

public class MovementImpl implements Movement {
	private static final long serialVersionUID = -6632146726210806027L;
	protected Map<String, String> map = new HashMap<>();

	public MovementImpl() {
		super();
	}

	/**
	 * Makes both objects share one map. A movement with no map receives this one's, otherwise its
	 * map is adopted, so writes through either object are seen by both.
	 */
	public MovementImpl(Movement movement) {
		super();
		if (movement.getMap() == null)
			movement.setMap(map);
		else
			map = movement.getMap();
	}

	@Override
	public Map<String, String> getMap() {
		return map;
	}

	@Override
	public void setMap(Map<String, String> map) {
		this.map = map;
	}

	@Override
	public void conclude(Employee e, String userId) {
	}

	/**
	 * Returns the new value when it is not blank and differs from the old ignoring case; for
	 * example, old "CDD", new "CDI" and label "Type" append "Type: CDD->CDI". When only the old
	 * value is set, it returns the blank new value and appends "[Enlevé]". Otherwise it returns
	 * EMPTY and appends nothing.
	 */
	protected static String prepare(Map<String, String> map, String oldK, String newK, String label,
			StringBuilder sb) {
		String ret = EMPTY;
		String oldValue = map.get(oldK);
		String newValue = map.get(newK);
		if (ConvertUtils.isNotBlank(newValue) && !newValue.equalsIgnoreCase(oldValue)) {
			if (sb.length() > 1)
				sb.append("; ");
			sb.append(label).append(": ");
			if (oldValue != null)
				sb.append(oldValue);
			sb.append("->").append(newValue);
			ret = newValue;
		} else if (ConvertUtils.isBlank(newValue) && ConvertUtils.isNotBlank(oldValue)) {
			if (sb.length() > 1)
				sb.append("; ");
			sb.append(label).append(": ");
			sb.append(oldValue);
			sb.append("[Enlevé]");
			ret = newValue;
		}
		return ret;
	}
}
