/*
 * Declares no handlers of its own, so every dispatched request runs the logic inherited from
 * SuperDispatcher.
 */
package biz.raldanix.web.actions;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccountTrxAction extends SuperDispatcher {
  protected static Log logger = LogFactory.getLog(AccountTrxAction.class);
  
  
}
