/*
 * Turns a free-text account-type search criterion into an integer match on an entity id. A value
 * containing "ban" selects bank accounts, and otherwise one containing "gl" or "gran" selects GL
 * accounts. Any other value throws IsManException.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.BankAccount;
import biz.raldanix.account.GLAccount;
import biz.raldanix.base.SearchCompositeField;
import biz.raldanix.base.SearchCriteria;
import biz.raldanix.base.SearchElement;
import biz.raldanix.exceptions.IsManException;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccountTrxParentTypeCompositeField implements SearchCompositeField, Serializable {

	private static final long serialVersionUID = -8664418693747920548L;

	protected static Log logger = LogFactory.getLog(AccountTrxParentTypeCompositeField.class);

	@Override
	public void compose(Map<String, SearchElement> elements, SearchElement element, SearchCriteria criteria) throws IsManException {
		logger.debug("compose(): begin");
		String value = element.getValue().toLowerCase(Locale.FRENCH);
		logger.debug("compose(): 2");
		if (value.matches("^.*ban.*$")) {
			fillElement(element, BankAccount.ENTITY_ID);
			logger.debug("compose(): end");
			return;
		}
		if (value.matches("^.*(gl|gran).*$")) {
			fillElement(element, GLAccount.ENTITY_ID);
			logger.debug("compose(): end");
			return;
		}
		throw new IsManException("Incorrect trx account type parameter: " + element.getValue());
	}

	/**
	 * Rewrites the element in place. It drops the first character of the field name, sets the type
	 * to integer and the value to the id. Any operator containing NOT becomes <>, and every other
	 * operator becomes =.
	 */
	private static void fillElement(SearchElement element, int entityId) {
		logger.debug("fillElement(): begin");
		element.setField(element.getField().substring(1));
		element.setType("integer");
		element.setValue(String.valueOf(entityId));
		logger.debug("fillElement(): 1");
		if (element.getOperator().contains("NOT"))
			element.setOperator("<>");
		else
			element.setOperator("=");
		logger.debug("fillElement(): end");
	}

}
