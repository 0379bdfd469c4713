/*
 * Builds name suggestions for an employee lookup field from the typed word. A blank word gives an
 * empty list at once. Otherwise the caller's roles pick which named SQL fragment runs, the word is
 * wrapped in % wildcards as the single "name" parameter, and each returned string is XML-escaped
 * into the result.
 */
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

public class SuggestEmployeeName extends SuggestAction
{
  protected static Log logger = LogFactory.getLog(SuggestEmployeeName.class);
  public Collection getSuggestionList(HttpServletRequest request, String inword)
  {
    LoggerUtils.push(request, "getSuggestionList");
    LoggerUtils.setupMDC(request,"getSuggestionList");
    logger.debug("inword="+inword);
    
    List returned = new ArrayList();
    // Base fragment name; the role check below may add exactly one suffix to it.
    String sqlFragmentName = "query_employee_name_suggestions_sql";
    if (ConvertUtils.isBlank(inword)) {
      // An empty string
      return returned;
    }
    
    // Invoke extra set of criteria (if necessary)

    boolean viewManaged = request.isUserInRole(EmployeeVB.SECURITY_ROLES.get("viewManaged")); 
    // Only the omni role, or holding both roles, keeps the base fragment. With viewManaged alone
    // the suffix is _exclude_consultants, with manageConsultants alone _exclude_managed, and with
    // neither _exclude_consultants_and_managed.
    boolean manageConsultants = request.isUserInRole(EmployeeVB.SECURITY_ROLES.get("manageConsultants"));
    // If user can't see both Managed and Inactive employees, then we need
    // to apply some filtering
    if (!request.isUserInRole("omni") && (!viewManaged || !manageConsultants)) {
      if (viewManaged)
        sqlFragmentName = sqlFragmentName.concat("_exclude_consultants");
      else if (manageConsultants)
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
      
    // A null or empty DAO result leaves the list empty, so the caller never receives null.
    if (suggestions != null && !suggestions.isEmpty())
    {
      for (String aSuggestion : suggestions)
        returned.add(StringEscapeUtils.escapeXml(aSuggestion));
    }

    return returned;
  }
}
