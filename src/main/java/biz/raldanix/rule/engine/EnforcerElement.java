package biz.raldanix.rule.engine;

import java.io.Serializable;

/**
 * One enforcer of an EnforcerDefinition, as read from the rules xml:
 * <code>&lt;enforcer priority="N"&gt;class name&lt;/enforcer&gt;</code>. Lower priorities run first.
 */
public class EnforcerElement implements Serializable {

	private static final long serialVersionUID = -3416853627751394227L;

	private String className;
	private int priority;

	public EnforcerElement() {
		// do nothing
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
