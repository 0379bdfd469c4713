/*
 * Chooses between two checkout queries on one Inventory DAO proxy, depending on whether
 * Inventory.isBarcodeValid accepts the typed word. Both paths feed the same escape loop, so the
 * caller gets the same kind of list either way.
 */
package biz.raldanix.web.actions;

import biz.raldanix.dao.DAOProxy;
import biz.raldanix.inventory.Inventory;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.LoggerUtils;

import fr.improve.struts.taglib.layout.suggest.SuggestAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Returns the suggestions for inventory checkout, either by partial description, or
 * by the lot key read from a barcode.
 */
public class SuggestInventoryToCheckout extends SuggestAction
{
  protected static Log logger = LogFactory.getLog(SuggestInventoryToCheckout.class);

  public Collection getSuggestionList(HttpServletRequest request, String inword)
  {
    LoggerUtils.push(request, "getSuggestionList");
    LoggerUtils.setupMDC(request,"getSuggestionList");
    logger.debug("inword="+inword);
    
    List returned = new ArrayList();
    
    // Blank input returns before any barcode test or query runs.
    if (ConvertUtils.isBlank(inword)) {
      // An empty string       
      return returned;
     }

    Collection<String> suggestions;
    // One proxy serves both branches; only the fragment name, parameter name and parameter type
    // differ.
    DAOProxy daoProxy = new DAOProxy(Inventory.class);

    // The barcode path binds the result of Inventory.getLotKeyFromBarcode as a long named invKey;
    // any word the check rejects takes the text path.
    if (Inventory.isBarcodeValid(inword))
    {
      // A barcode carries the lot key
      suggestions = daoProxy.getObjects("query_inventory_checkout_fifo_suggestions_by_key_sql",
        new String[]{"invKey"},
        new Object[]{Inventory.getLotKeyFromBarcode(inword)},
        new String[]{"long"});
        
    }
    else
    {
      // Text path: "drill" is sent as "%drill%" under the parameter name param.
      suggestions = daoProxy.getObjects("query_inventory_checkout_fifo_suggestions_sql",
          new String[]{"param"},
          new Object[]{"%" + inword + "%"},
          new String[]{"string"});
    }
    
    // A null or empty result from either branch leaves the list empty.
    if (suggestions != null && !suggestions.isEmpty())
    {
      for (String aSuggestion : suggestions)
        returned.add(StringEscapeUtils.escapeXml(aSuggestion));
    }
    
    return returned;
  }
}
