package biz.raldanix.web.actions;

import biz.raldanix.web.forms.Viewbean;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * Dispatch action for child beans. Only createEmpty does any work here,
 * the other dispatch methods return null.
 */
public class ChildBeanDispatcher extends DispatchAction
{
    /**
     * Set by init from the current request. createEmpty is the only method here that calls init,
     * so the other dispatch methods leave this field as it was.
     */
    protected HttpSession session;
    /**
     * Initializes the form as a new, empty bean and then forwards to the
     * edit page.
     * @param mapping  The action mapping
     * @param form     The form, expected to be a Viewbean
     * @param request  Http servlet request object
     * @param response Http servlet response object
     * @return Action forward - Returns the "edit" page action forward 
     * @throws IOException 
     * @throws ServletException
     */
    public ActionForward createEmpty( ActionMapping mapping,
                                      ActionForm     form,
                                      HttpServletRequest request,
                                      HttpServletResponse response) 
                               throws IOException,
                                      ServletException {
        // init runs first, so the session field is set before the form is touched.
        init( mapping, form, request);

        // mapping.getAttribute() is the name under which Struts keeps this form in request or
        // session scope.
        String m = ">>> Creating new " + form.getClass().getName()
            + " bean under key " + mapping.getAttribute();
        log.debug( m );

        // A form that is not a Viewbean throws ClassCastException inside this try. It is caught
        // like any other failure and passed on as a ServletException, so no forward is returned.
        try {
            ((Viewbean)form).initialize();
        } catch (Throwable t){
            log.error( "Could not initialize form for " + mapping.getAttribute(), t );
            throw new ServletException( "Could not initialize form for " + mapping.getAttribute(), t );
        }
        // The forward is "edit" only when initialize succeeded.
        log.debug("Forwarding to 'success' page");
        return mapping.findForward("edit");
    }// end createEmpty()

    /**
     * Not implemented; always returns null.
     */
    public ActionForward add( ActionMapping mapping,
                              ActionForm form,
                              HttpServletRequest request,
                              HttpServletResponse response) 
                       throws IOException,
                              ServletException
    {
        // A null forward tells the Struts controller the response is complete, so no page is
        // forwarded to. The same applies to the null returns below.
        return null;
    } // end add()

    /**
     * Not implemented; always returns null.
     *
     * @param mapping  The action mapping
     * @param form     The form
     * @param request  Http servlet request object
     * @param response Http servlet response object
     * @return null
     * @throws ServletException 
     * @throws IOException 
     */
    public ActionForward update( ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
                    throws IOException,
                                 ServletException
    {
        return null;
    } // end update()


    /**
     * Not implemented; always returns null.
     * @param mapping  The action mapping
     * @param form     The form
     * @param request  Http servlet request object
     * @param response Http servlet response object
     * @return null
     * @throws ServletException 
     * @throws IOException 
     */
    public ActionForward updateCached( ActionMapping mapping,
                                       ActionForm form,
                                       HttpServletRequest request,
                                       HttpServletResponse response)
                    throws IOException,
                                 ServletException
    {
        return null;
    } // end updateCached()

    /**
     * Not implemented; always returns null.
     * @param mapping  The action mapping
     * @param form     The form
     * @param request  Http servlet request object
     * @param response Http servlet response object
     * @return null
     * @throws ServletException 
     * @throws IOException 
     */
    public ActionForward delete( ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response) 
                          throws IOException,
                                 ServletException
    {
        return null;
    }// end delete()

    
    /**
     * Not implemented; always returns null.
     * @param mapping  The action mapping
     * @param form     The form
     * @param request  Http servlet request object
     * @param response Http servlet response object
     * @return null
     * @throws ServletException 
     * @throws IOException 
     */
    public ActionForward incinerate( ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response) 
                          throws IOException,
                                 ServletException
    {
        return null;
    }

    /**
     * Not implemented; always returns null.
     * @param mapping  The action mapping
     * @param form     The form
     * @param request  Http servlet request object
     * @param response Http servlet response object
     * @return null
     * @throws ServletException 
     * @throws IOException 
     */
    public ActionForward commitAll( ActionMapping mapping,
                                    ActionForm form,
                                    HttpServletRequest request,
                                    HttpServletResponse response) 
                             throws IOException,
                                    ServletException
    {
        return null;
    }

    /**
     * Method initialized the action as indicated below..
     *
     * 1.  Grabs the session object from the HttpServletRequest
     * 2.  Logs a message of "Checking transactional control token"
     *
     */
    protected void init( ActionMapping mapping,
                         ActionForm    form,
                         HttpServletRequest request)
                                  throws IOException,
                         ServletException
    {
        // getSession() creates a session when the request has none, so the field is not null after
        // this line.
        session = request.getSession();
        // servlet is the controlling ActionServlet inherited from Action. This message goes to the
        // servlet context log, not to the log used in createEmpty.
        servlet.log( " Checking transactional control token");
    }
}
