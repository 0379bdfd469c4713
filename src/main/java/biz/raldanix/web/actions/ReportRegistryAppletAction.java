/*
 * Declares a Struts action with no members of its own, inheriting Action unchanged.
 */
package biz.raldanix.web.actions;

import org.apache.struts.action.Action;

public class ReportRegistryAppletAction extends Action {
}
