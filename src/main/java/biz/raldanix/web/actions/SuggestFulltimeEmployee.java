/*
 * Suggests full-time employee names. A blank word returns an empty list; otherwise the word is
 * matched anywhere in the name through query_fulltime_employee_suggestions_sql and each hit is
 * XML-escaped. No role check is made, so every caller gets the same fragment.
 */
package biz.raldanix.web.actions;

import biz.raldanix.base.PayeeImpl;
import biz.raldanix.dao.DAOProxy;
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

public class SuggestFulltimeEmployee extends SuggestAction
{
  protected static Log logger = LogFactory.getLog(SuggestFulltimeEmployee.class);

  public Collection getSuggestionList(HttpServletRequest request, String inword)
  {
    LoggerUtils.push(request, "getSuggestionList");
    LoggerUtils.setupMDC(request,"getSuggestionList");
    logger.debug("inword="+inword);
    
     List returned = new ArrayList();
     
     // The early return hands back the empty list built above, so the result is never null.
     if (ConvertUtils.isBlank(inword)) {
      // An empty string
      return returned;
    }

    // The word "ann" is bound to the "name" parameter as "%ann%".
    Collection<String> suggestions = new DAOProxy(PayeeImpl.class).getObjects(
        "query_fulltime_employee_suggestions_sql",
        new String[]{"name"},
        new Object[]{"%".concat(inword).concat("%")},
        new String[]{"string"});
        
    // A null or empty result gives an empty list; each name is escaped in iteration order.
    if (suggestions != null && !suggestions.isEmpty())
    {
      for (String aSuggestion : suggestions)
        returned.add(StringEscapeUtils.escapeXml(aSuggestion));
    }
    
    return returned;
  }
}
