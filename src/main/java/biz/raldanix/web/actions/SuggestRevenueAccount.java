/*
 * Runs query_suggest_revenue_accounts_sql with two named prefix patterns built from the typed
 * word, then XML-escapes each returned string into a raw list.
 */
package biz.raldanix.web.actions;

import biz.raldanix.account.GLAccount;
import biz.raldanix.dao.DAOProxy;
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
 * Suggests only Revenue Accounts.
 */
public class SuggestRevenueAccount extends SuggestAction
{
  protected static Log logger = LogFactory.getLog(SuggestRevenueAccount.class);

  public Collection getSuggestionList(HttpServletRequest request, String inword)
  {
    // The query below binds number and descr; for the word "4" they receive "4%" and "0*4%".
    LoggerUtils.push(request, "getSuggestionList");
    LoggerUtils.setupMDC(request,"getSuggestionList");
    logger.debug("inword="+inword);
    
    // Return a list of just our suggestions
    Collection<String> suggestions = new DAOProxy(GLAccount.class).getObjects("query_suggest_revenue_accounts_sql",
      new String[]{"number","descr"},
      new Object[]{inword.concat("%"), "0*".concat(inword).concat("%")},
      new String[]{"string","string"});

    // No blank check runs, so an empty word is sent as "%" and "0*%".
    List returned = new ArrayList();

    // A null or empty DAO result leaves the list empty; order follows the DAO result.
    if (suggestions != null && !suggestions.isEmpty())
    {
      for (String aSuggestion : suggestions)
        returned.add(StringEscapeUtils.escapeXml(aSuggestion));
    }

    return returned;
  }
}
