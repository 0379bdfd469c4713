/*
 * Suggests parts through query_part_suggestions_sql, matching the typed word anywhere and
 * XML-escaping each returned string into a raw list.
 */
package biz.raldanix.web.actions;

import biz.raldanix.dao.DAOProxy;
import biz.raldanix.inventory.part.Part;
import biz.raldanix.web.LoggerUtils;

import fr.improve.struts.taglib.layout.suggest.SuggestAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SuggestPart extends SuggestAction
{
  protected static Log logger = LogFactory.getLog(SuggestPart.class);

  public Collection getSuggestionList(HttpServletRequest request, String inword)
  {
    LoggerUtils.push(request, "getSuggestionList");
    LoggerUtils.setupMDC(request,"getSuggestionList");
    logger.debug("inword="+inword);
    
    List returned = new ArrayList();
    
    // Null input, or any word holding "[" or "]", yields the empty list without a query. An empty
    // string passes this check and is sent as "%%".
    if (inword == null || inword.contains("[") || inword.contains("]"))
      return returned;

    // The word "m6" is bound to param as "%m6%".
    Collection<String> suggestions = new DAOProxy(Part.class).getObjects("query_part_suggestions_sql",
      new String[]{"param"},
      new Object[]{"%" + inword + "%"},
      new String[]{"string"});

    // A null or empty result leaves the list empty; escaping turns "&" into "&amp;".
    if (suggestions != null && !suggestions.isEmpty())
    {
      for (String aSuggestion : suggestions)
        returned.add(StringEscapeUtils.escapeXml(aSuggestion));
    }

    return returned;
  }
}
