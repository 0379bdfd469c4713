package biz.raldanix.util;

import fr.improve.struts.taglib.layout.policy.AbstractPolicy;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * <pre>
 * &lt;sr-layout:layout-collection collection="children" attribute="formaction" urlmode="Actions"&gt;
 *	&lt;sr-layout:formaction location="top" name="add.do" paramName="password" paramId="parentId" paramProperty="id" policy="authorizedResource" /&gt;
 *	&lt;sr-layout:formaction location="top" name="search.do" paramName="password" paramId="search" paramProperty="searchString" policy="authorizedResource" /&gt;
 *	&lt;sr-layout:formaction location="bottom" name="edit.do" paramId="id" paramProperty="id" policy="authorizedResource" /&gt;
 *	&lt;sr-layout:formaction location="bottom" name="delete.do" paramId="id" paramProperty="id" policy="authorizedResource" /&gt;
 *	&lt;sr-layout:formaction location="bottom" name="viewUsers.do" paramId="id" paramProperty="id" policy="authorizedResource" /&gt;
 *	&lt;sr-layout:formaction location="bottom" name="addUser.do" paramId="id" paramProperty="id" policy="authorizedResource" /&gt;
 *	&lt;sr-layout:formaction location="bottom" name="removeUser.do" paramId="id" paramProperty="id" policy="authorizedResource" /&gt;
 * &lt;/sr-layout:layout-collection&gt;
 * </pre>
 */
public class LayoutPolicy extends AbstractPolicy {
    	 
    /**
     * <p>Return the display mode.</p>
     *
     * <p>Checks the comma-delimited list of roles given by <code>arg0</code>
     * against the roles of the current user. If the user has one of them,
     * 2 is returned, else 1.</p>
     *
     * @param arg0 String - the comma-delimited list of roles
     * @param arg1 String
     * @param arg2 String
     * @param _pageContext javax.servlet.jsp.PageContext - the page context
     * @return short - display mode
     */
    public short getAuthorizedDisplayMode (String arg0, String arg1, String arg2, PageContext _pageContext) {
        HttpServletRequest request = (HttpServletRequest)_pageContext.getRequest();
        // Only arg0 is read; arg1 and arg2 are not used. The role list is written to standard
        // output on every call.
        List userRoles = Utils.parseCommaDelimitedString(arg0);
        System.out.println("--> "+ userRoles.toString());
        boolean authorized = false;
        // The raw list is cast to List<String>, so a non-String element throws ClassCastException.
        // The loop stops at the first role the user holds.
        for (String element : (List<String>) userRoles) {
            authorized = request.isUserInRole(element);
            if ( authorized ) break;
        }

        // An empty role list leaves authorized false, giving 1.
        if (authorized)
            return 2;
        else
            return 1;
    }
}
