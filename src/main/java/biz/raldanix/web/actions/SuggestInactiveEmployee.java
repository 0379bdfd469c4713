/*
 * Suggests employee names through query_inactive_employee_suggestions_sql, matching the typed word
 * anywhere in the name and XML-escaping each result into a raw list.
 */
package biz.raldanix.web.actions;

import biz.raldanix.base.Employee;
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

public class SuggestInactiveEmployee extends SuggestAction
{
  protected static Log logger = LogFactory.getLog(SuggestInactiveEmployee.class);

  /** Unlike the other employee suggesters, no role-based filtering is applied;
   * only inactive employees are suggested. */
  public Collection getSuggestionList(HttpServletRequest request, String inword)
  {
    LoggerUtils.push(request, "getSuggestionList");
    LoggerUtils.setupMDC(request,"getSuggestionList");
    logger.debug("inword="+inword);
    
     List returned = new ArrayList();
     
     // Blank input skips the query and returns the empty list, never null.
     if (ConvertUtils.isBlank(inword)) {
      // An empty string
      return returned;
     }

    // This proxy is built on Employee rather than PayeeImpl; "lee" becomes "%lee%" for the "name"
    // parameter.
    Collection<String> suggestions = new DAOProxy(Employee.class).getObjects(
        "query_inactive_employee_suggestions_sql",
        new String[]{"name"},
        new Object[]{"%".concat(inword).concat("%")},
        new String[]{"string"});
        
    // A name such as "O'Neil" comes back as "O&apos;Neil" after escaping; a null or empty result
    // gives an empty list.
    if (suggestions != null && !suggestions.isEmpty())
    {
      for (String aSuggestion : suggestions)
        returned.add(StringEscapeUtils.escapeXml(aSuggestion));
    }
    
    return returned;
  }
}
