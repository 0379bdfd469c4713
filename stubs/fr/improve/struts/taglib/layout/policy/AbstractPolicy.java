/*
 * Stand-in for Struts-Layout's fr.improve.struts.taglib.layout.policy.AbstractPolicy (the
 * Struts-Layout tag library is not served by any package registry). Only the member the
 * application implements.
 */
package fr.improve.struts.taglib.layout.policy;

import javax.servlet.jsp.PageContext;

/**
 * Decides the display mode of a field or action for the current user.
 */
public abstract class AbstractPolicy {

	public abstract short getAuthorizedDisplayMode(String policy, String name, String property,
			PageContext pageContext);
}
