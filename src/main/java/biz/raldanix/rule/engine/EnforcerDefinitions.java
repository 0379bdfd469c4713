/*
 * Holds enforcer definitions in a synchronized sorted map keyed by bean class name, filled by
 * parsing an XML resource with Digester. Call setConfigUrl before marshallDefinitions. Each
 * rules/definition element becomes an EnforcerDefinition, and each nested enforcer element becomes
 * an EnforcerElement added to it; the finished definition is then registered through set. get
 * returns null for class names that have no definition.
 */
package biz.raldanix.rule.engine;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.digester.Digester;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holder of EnforcerDefinition objects. Contains list of EnforcerDefinitions.
 * It currently reads it from an xml file using Jakarta Digester
 *
 */
public class EnforcerDefinitions {
	protected Log logger = LogFactory.getLog(EnforcerDefinitions.class);
	private String configUrl;
	private Map definitions = Collections.synchronizedMap(new TreeMap());

	public EnforcerDefinitions() {
		// do nothing
	}

	public String getConfigUrl() {
		return configUrl;
	}

	public void setConfigUrl(String strConfigUrl) {
		configUrl = strConfigUrl;
	}

	public Map getDefinitions() {
		return definitions;
	}

	public void setDefinitions(Map def) {
		definitions = def;
	}

	public EnforcerDefinition get(String strBeanClassName) {
		EnforcerDefinition retVal;
		if (definitions.containsKey(strBeanClassName))
			retVal = (EnforcerDefinition) definitions.get(strBeanClassName);
		else
			retVal = null;
		return retVal;
	}

	// following method will be called by jakarta digester
	public void set(EnforcerDefinition e) {
		// A later definition with the same class name replaces the earlier one.
		definitions.put(e.getObjectClassName(), e);
		// Calling getEnforcerElements here also sorts that definition's elements by priority.
		logger.debug("----> bean: " + e.getObjectClassName() + " : "
				+ e.getEnforcerElements().size() + " enforcer(s)");
	}

	public void marshallDefinitions() {
		Digester digester = new Digester();
		// Pushing this object makes it the root that the final addSetNext rule calls set on.
		digester.push(this);
		digester.setValidating(false);

		// parse objects
		digester.addObjectCreate("rules/definition",
				EnforcerDefinition.class);
		digester.addSetProperties("rules/definition");

		// parse enforcer elements
		digester
				.addObjectCreate("rules/definition/enforcer",
						EnforcerElement.class);
		digester.addSetProperties("rules/definition/enforcer");
		// With zero parameters, setClassName receives the enforcer element's body text.
		digester.addCallMethod("rules/definition/enforcer",
				"setClassName", 0);

		// set digester working object's next method
		digester.addSetNext("rules/definition/enforcer",
				"addEnforcerElement");
		// The enforcer rule's addSetNext fires when each enforcer element closes, before its
		// definition closes, so set sees the complete element list.
		digester.addSetNext("rules/definition", "set");
		// try to get config file
		InputStream xmlFile = getClass().getClassLoader().getResourceAsStream(
				configUrl);
		try {
			// Parse errors are only logged, not rethrown, so definitions can stay empty or partly
			// filled.
			digester.parse(xmlFile);
		} catch (Exception e) {
			logger.error("Exception in marshallDefinitions(): " + e.getMessage());
		} finally {
			if (xmlFile != null) {
				try {
					xmlFile.close();
				} catch (Exception ce) {
					logger.error("Exception closing config in marshallDefinitions(): " + ce.getMessage());
				}
			}
		}
	}
}
