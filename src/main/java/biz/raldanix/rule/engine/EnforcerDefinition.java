package biz.raldanix.rule.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class containing the definition of the Enforcer, and is a one to many to
 * EnforcerElement.
 *
 */
public class EnforcerDefinition implements Serializable {
	protected static Log logger = LogFactory.getLog(EnforcerDefinition.class);

	private String objectClassName;
	/**
	 * Elements keep their insertion order until they are read through the getter.
	 */
	private List enforcerElements = new ArrayList();

	public EnforcerDefinition() {
		// do nothing
	}

	public String getObjectClassName() {
		return objectClassName;
	}

	public void setObjectClassName(String strObjectClassName) {
		objectClassName = strObjectClassName;
	}

	/**
	 * The backing list is sorted in place and returned as is, so callers get the live list,
	 * ordered by ascending priority.
	 */
	public List getEnforcerElements() {
		// return this enforcers sorted by priority
		Collections.sort(enforcerElements, new EnforcerElementComparator());
		return enforcerElements;
	}

	public void addEnforcerElement(EnforcerElement eE) {
		enforcerElements.add(eE);
	}

	/**
	 * This list is used directly and later sorted in place, so it must be modifiable.
	 */
	public void setEnforcerElements(List eE) {
		enforcerElements = eE;
	}
}
