/*
 * Suggests vendors through query_vendor_suggestions_sql on a PayeeImpl DAO proxy, matching the
 * typed word anywhere in the name and XML-escaping each result into a raw list.
 */
package biz.raldanix.web.actions;

import biz.raldanix.base.PayeeImpl;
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

public class SuggestVendor extends SuggestAction
{
  protected static Log logger = LogFactory.getLog(SuggestVendor.class);
  
  public Collection getSuggestionList(HttpServletRequest request, String inword)
  {
    LoggerUtils.push(request, "getSuggestionList");
    LoggerUtils.setupMDC(request,"getSuggestionList");
    logger.debug("inword="+inword);
    
    List returned = new ArrayList();

    // Null input, or a word with "[" or "]", returns the empty list without a query; an empty
    // string passes and becomes "%%".
    if (inword == null || inword.contains("[") || inword.contains("]")) 
     return returned;

    // The word "bolt" is bound to the "name" parameter as "%bolt%".
    Collection<String> suggestions = new DAOProxy(PayeeImpl.class).getObjects("query_vendor_suggestions_sql",
      new String[]{"name"},
      new Object[]{"%" + inword + "%"},
      new String[]{"string"});

    // A null or empty result leaves the list empty; "A & B" would be returned as "A &amp; B".
    if (suggestions != null && !suggestions.isEmpty())
    {
      for (String aSuggestion : suggestions)
      {
        returned.add(StringEscapeUtils.escapeXml(aSuggestion));
      }
    }

    return returned;
  }
}
