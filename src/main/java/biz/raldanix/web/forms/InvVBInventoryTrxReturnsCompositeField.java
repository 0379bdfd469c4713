package biz.raldanix.web.forms;

import biz.raldanix.base.SearchCompositeField;
import biz.raldanix.base.SearchCriteria;
import biz.raldanix.base.SearchElement;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.inventory.InventoryTrx;
import biz.raldanix.util.ConvertUtils;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Used to intercept and decide whether return transactions should
 * be retrieved in this query, depending on the element's boolean value
 */
public class InvVBInventoryTrxReturnsCompositeField implements SearchCompositeField, Serializable {
	private static final long serialVersionUID = 4365963096277900597L;
	protected static Log logger = LogFactory.getLog(InvVBInventoryTrxReturnsCompositeField.class);

    /**
    * When returns are not included, the field (without its leading character) is
    * compared to the return transaction code with the operator <>
    */
	@Override
	public void compose(Map<String, SearchElement> map, SearchElement element, SearchCriteria criteria) 
    throws IsManException {
    
    logger.debug("compose(): begin");
    // The value is lowercased before the boolean test. With the default false, a blank or
    // unrecognised value excludes returns.
    String value = element.getValue().toLowerCase(Locale.FRENCH);

    logger.debug("compose(): 2 value=" + value);
    
    if (!ConvertUtils.toBoolean(value, false)) {
    	logger.debug("compose(): 2.1");
    	// Returns are not included, so skip return transactions
    	element.setField(element.getField().substring(1));
    	// The comparison is numeric, on the return transaction code.
    	element.setType("integer");
    	element.setValue(String.valueOf(InventoryTrx.TRX_CODE_RETURN));
    	element.setOperator("<>");
    } else {
    	logger.debug("compose(): 2.2");
		// Returns are included, so retrieve all records
    	element.setField(null);
    	element.setType(null);
    }
    
    logger.debug("compose(): end");
  }
}
