package biz.raldanix.web.actions;

import biz.raldanix.base.PayeeImpl;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.forms.hr.EmployeeVB;

import fr.improve.struts.taglib.layout.suggest.SuggestAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Suggests employee names that contain the typed word, narrowed by the caller's roles.
 */
public class SuggestEmployee extends SuggestAction
{
  protected static Log logger = LogFactory.getLog(SuggestEmployee.class);

  public Collection getSuggestionList(HttpServletRequest request, String inword)
  {
    LoggerUtils.push(request, "getSuggestionList");
    LoggerUtils.setupMDC(request,"getSuggestionList");
    logger.debug("inword="+inword);
    
    List returned = new ArrayList();
    
    // Blank input returns an empty list without querying.
    if (ConvertUtils.isBlank(inword)) {
      // An empty string
      return returned;
    }
    
    // Invoke extra set of criteria (if necessary)

    boolean viewManaged = request.isUserInRole(EmployeeVB.SECURITY_ROLES.get("viewManaged")); 
    boolean manageConsultants = request.isUserInRole(EmployeeVB.SECURITY_ROLES.get("manageConsultants"));
    // The base fragment is used unchanged for "omni" users or for users who hold both roles.
    String sqlFragmentName = "query_employee_suggestions_sql";
    // If user can't see both Managed and Inactive employees, then we need
    // to apply some filtering
    if (!request.isUserInRole("omni") && (!viewManaged || !manageConsultants)) {
      // Only non-omni users missing at least one role reach here. Each case appends its own
      // suffix, e.g. manageConsultants alone gives
      // "query_employee_suggestions_sql_exclude_managed".
      if (viewManaged)
        sqlFragmentName = sqlFragmentName.concat("_exclude_consultants");
      else if(manageConsultants)
        sqlFragmentName = sqlFragmentName.concat("_exclude_managed");
      else
        sqlFragmentName = sqlFragmentName.concat("_exclude_consultants_and_managed");
    }
    
      // Match the word anywhere in the name
      Collection<String> suggestions = new DAOProxy(PayeeImpl.class).getObjects(
       sqlFragmentName,
       new String[]{"name"},
       new Object[]{"%".concat(inword).concat("%")},
       new String[]{"string"});
      
    // Each name is XML-escaped, so "A & B" is returned as "A &amp; B". A null result gives an
    // empty list.
    if (suggestions != null && !suggestions.isEmpty())
    {
      for (String aSuggestion : suggestions)
        returned.add(StringEscapeUtils.escapeXml(aSuggestion));
    }
    
    return returned;
  }
}
