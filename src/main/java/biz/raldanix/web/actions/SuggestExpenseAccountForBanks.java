/*
 * Suggests GL accounts for the banking module with the same flow as the general expense-account
 * suggester, but through the query_012_glaccount_suggestions_sql fragment. The typed word becomes
 * two patterns, each DAO string is XML-escaped, and a raw list is returned.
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
 * Suggests GL accounts for the banking module.
 */
public class SuggestExpenseAccountForBanks extends SuggestAction
{
  protected static Log logger = LogFactory.getLog(SuggestExpenseAccountForBanks.class);

  public Collection getSuggestionList(HttpServletRequest request, String inword)
  {
    LoggerUtils.push(request, "getSuggestionList");
    LoggerUtils.setupMDC(request,"getSuggestionList");
    logger.debug("inword="+inword);
    
    // Return a list of just our suggestions
    Collection<String> suggestions = new DAOProxy(GLAccount.class).getObjects("query_012_glaccount_suggestions_sql",
      new Object[]{inword.concat("%"), "0*".concat(inword).concat("%")},
      new String[]{"string","string"});

    // The two unnamed string values above come from the word, so "12" gives "12%" and "0*12%". No
    // blank check runs first, so an empty word gives "%" and "0*%".
    List returned = new ArrayList();

    // A null or empty DAO result leaves the list empty; otherwise order follows the DAO result.
    if (suggestions != null && !suggestions.isEmpty())
    {
      for (String aSuggestion : suggestions)
        returned.add(StringEscapeUtils.escapeXml(aSuggestion));
    }

    return returned;
  }
}
