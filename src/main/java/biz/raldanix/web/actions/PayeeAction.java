/*
 * Struts dispatch actions that let signed-in users view, list, search, deactivate, reactivate and
 * edit payee records, and issue correspondence for a payee. Every public method starts the same
 * way: it sends a user who is not signed in to the session's "home" forward, sets up the logging
 * context, calls init and then securityCheck, and returns at once if either gives a forward. Edit
 * and select fetch one payee by key, while search and read build result lists that are kept on the
 * form and can be handed to JasperReporter. Managed payees are shown only to users in the "omni"
 * role or in the role named by the form's "viewManaged" security property. Each time a page is
 * shown again, saveToken is called so that the next token-checking call (search, deactivate,
 * reactivate, applyCorrespondence) passes init.
 */
package biz.raldanix.web.actions;

import biz.raldanix.base.Databean;
import biz.raldanix.base.Payee;
import biz.raldanix.base.SearchCriteria;
import biz.raldanix.base.SearchElement;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.hr.Correspondence;
import biz.raldanix.hr.CorrespondenceRecord;
import biz.raldanix.report.Report;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.forms.PayeeVB;
import biz.raldanix.web.forms.SearchWrapper;
import biz.raldanix.web.forms.Viewbean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Each public method has the Struts dispatch signature and returns the forward for the page to
 * show next, or a report forward. Methods reach persistence only through the form's DAOProxy.
 */
public class PayeeAction extends SuperDispatcher{

	/**
	 * Static because the static runCorrespondenceReport also logs through it.
	 */
	protected static Log logger  = LogFactory.getLog(PayeeAction.class); 

	/**
	 * Loads the payee named by the "key" request parameter into the form for editing. It forwards
	 * to "edit" on success, to "failure" when the key is missing or not numeric, and to
	 * "access_denied" for a managed payee the user may not view.
	 */
	public ActionForward edit(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)throws IOException, ServletException {
		// The session's home forward is used only to turn away a request with no remote user; a
		// blank value falls back to "enter".
		String home = (String) request.getSession().getAttribute("home");
		if( ConvertUtils.isBlank( home ) ){
			home = "enter";
		}
		if (request.getRemoteUser() == null) {
			return mapping.findForward( home );
		}                                        
		LoggerUtils.push(request,"edit");
		LoggerUtils.setupMDC(request, "edit");
		Viewbean viewbean  = (Viewbean)form;  
		// The form's databean is cast to Payee for this trace before init runs, so the form must
		// already hold a Payee here.
		Tracer.request(logger,"edit",viewbean.getDatabean(),((Payee) viewbean.getDatabean()).getName());
		logger.debug(">entering"); 
		// Reading does not consume a transaction token, so NOT_VALIDATE_TOKEN is passed.
		ActionForward forward = init(mapping,form,request,NOT_VALIDATE_TOKEN);
		if(forward != null){
			return forward;
		}
		forward = securityCheck("read", mapping, request, form);
		if(forward != null){
			return forward;
		}
		Long key = null;
		try{
			// Long.valueOf throws NumberFormatException both for a missing parameter and for text
			// such as "abc", so either case leaves key null and ends at "failure".
			key =Long.valueOf( request.getParameter("key"));
		}catch (NumberFormatException e) {
			logger.error("Exception encountered",e);
			key = null;
		}
		if(key != null){
			try{
				DAOProxy proxy = viewbean.getDAO();
				proxy.setJbClass(viewbean.getBeanClass());     
				logger.debug("FETCHING databean from database");
				
				Payee payee = (Payee) proxy.fetch(key, viewbean.getLazyMembers());
				// Users in "omni" skip this check. Everyone else needs the role whose name the
				// form returns for "viewManaged".
				if( payee.isManaged() && !request.isUserInRole("omni")){
					if(!request.isUserInRole(viewbean.getSecurityProperty("viewManaged"))){
						Tracer.deny(logger,  payee.getName());
						return mapping.findForward( "access_denied" );
					}
				}
				// initialize runs before populateView, so the view is filled only after any reset
				// that initialize performs.
				viewbean.initialize();
				logger.debug((payee == null) ? "edit(): bean IS NULL": "bean FOUND");
				logger.debug("calling form.populateView()");
				viewbean.populateView(payee,request);
			    logger.debug("loading reports)");
			    // DISPLAY_FROM_FORM picks the reports offered on a single-record page, as opposed
			    // to a listing.
			    fetchReports(request, viewbean,Report.DISPLAY_FROM_FORM);
				Tracer.response(logger,  payee.getName());
			}catch (Throwable e) {
				logger.error(form.getClass().getName().concat(" populate"),e);
				throw new ServletException(form.getClass().getName().concat(" populate"),e);
			}
			//save the transaction token to protect this page against refresh and back
			saveToken( request );
			return mapping.findForward("edit");
		}//key is null
		return mapping.findForward("failure");
	}
	     
	/**
	 * Same flow as edit, but it uses PayeeVB, traces the requested key and forwards to "select"
	 * rather than "edit". A missing key is also traced as an error before it forwards to
	 * "failure".
	 */
	public ActionForward select(ActionMapping mapping,
			ActionForm form, 
			HttpServletRequest request, 
			HttpServletResponse response) throws IOException, ServletException{
		String home = (String) request.getSession().getAttribute("home");
		if( ConvertUtils.isBlank( home ) ){
			home = "enter";
		}
		if (request.getRemoteUser() == null) {
			return mapping.findForward( home ); 
		}                                        
		LoggerUtils.push(request,"select");
		LoggerUtils.setupMDC(request, "select");
		 
		Long key = null;
		try{
			key =Long.valueOf( request.getParameter("key"));
		}catch (NumberFormatException e) {
			logger.error("Exception encountered",e);
			key = null;
		}
		PayeeVB sform = (PayeeVB)form;//cast the actionform
		// The trace runs before init and the security check, so it records the request even when
		// it is later refused.
		Tracer.request(logger,"select",sform.getBeanClass(),key,new Object[]{null});
		ActionForward forward = init(mapping,form,request,NOT_VALIDATE_TOKEN);
		if(forward != null){
			return forward;
		}
		forward = securityCheck("read", mapping, request, form);
		if(forward != null){
			return forward;
		}
		if(key != null){
			try{
				DAOProxy proxy = sform.getDAO();
				proxy.setJbClass(sform.getBeanClass());     
				logger.debug("FETCHING databean from database");
				Payee payee = (Payee) proxy.fetch(key, sform.getLazyMembers());
				if( payee.isManaged() && !request.isUserInRole("omni")){
					if(!request.isUserInRole(sform.getSecurityProperty("viewManaged"))){
						Tracer.deny(logger,  payee.getName().concat(" (managed)"));
						return mapping.findForward( "access_denied" );
					}
				}
				sform.initialize();
				logger.debug("calling form.populateView()");
				sform.populateView(payee,request);
			    logger.debug("loading reports)");
			    fetchReports(request, sform,Report.DISPLAY_FROM_FORM);
			    Tracer.response(logger,  payee.getName());
			}catch (Throwable e) {
				logger.error(form.getClass().getName().concat(" populate"),e);
				throw new ServletException(form.getClass().getName().concat(" populate"),e);
			}
			//save the transaction token to protect this page against refresh and back
			saveToken( request );
			return mapping.findForward("select");
		}//key is null
		Tracer.error(logger); 
		return mapping.findForward("failure");
	}
	
	/**
	 * Runs the search built by the form's SearchWrapper and then either shows the listing
	 * ("browse") or hands the results to JasperReporter when a report mime type is requested.
	 */
	public ActionForward search(ActionMapping mapping,
			ActionForm form, 
			HttpServletRequest request, 
			HttpServletResponse response) 
	throws IOException, ServletException{
		String home = (String) request.getSession().getAttribute("home");
		if( ConvertUtils.isBlank( home ) ){
			home = "enter";
		}
		if (request.getRemoteUser() == null) {
			return mapping.findForward( home );
		}                                        
		LoggerUtils.push(request,"search");
		LoggerUtils.setupMDC(request, "search");
		ActionMessages msgs;
		SearchWrapper wrapper;
		Collection objects;   
		logger.debug(">entering");
		Viewbean viewbean = (Viewbean)form;//cast the actionform
		Tracer.request(logger,"search",viewbean.getBeanClass());
		//this is a valid transaction - check this token
		ActionForward forward = init(mapping,form,request,VALIDATE_TOKEN);
		if(forward != null){
			return forward;
		}
		forward = securityCheck("read", mapping, request, form);
		if(forward != null){
			return forward;
		}
		wrapper = viewbean.getSearch(request);//get the searchwrapper
		// validate writes a readable form of the query into this buffer. It is traced with every
		// "BEAN." removed, so "BEAN.name = x" is logged as "name = x".
		StringBuilder syntax = new StringBuilder(256);
		msgs  = wrapper.validate(mapping, request, syntax);//get error messages
		logger.debug(">>> form validated");
		if( syntax.length() > 0){
			Tracer.response(logger,  syntax.toString().replaceAll("BEAN[.]", ""));
		}
		// On validation errors a general notice is added next to the field errors and a fresh
		// token is saved, so the corrected form can be submitted again.
		if( !msgs.isEmpty() ){
			msgs.add("error.exists.message",new ActionMessage("error.exists.message" ));
			saveErrors( request, msgs);//store errors in request
			saveToken( request );
			Tracer.deny(logger,"Incorrect entry");
			return mapping.findForward( "search" ); //return to search page
		}
		// For users outside "omni" and the viewManaged role, an AND criterion BEAN.managed = false
		// is put into the criteria before the query text is built, so managed payees never appear
		// in their results.
		if( !(request.isUserInRole("omni") ) && 
			!(request.isUserInRole(viewbean.getSecurityProperty("viewManaged")))){
	        SearchElement element = new SearchElement();
	        element.setLogic("AND");
	        element.setField("BEAN.managed");
	        element.setType("boolean");
	        element.setOperator("=");
	        element.setValue(Boolean.FALSE.toString());
	        wrapper.getCriteria().insert(element);   
		}
		try{
			DAOProxy proxy = viewbean.getDAO();
			proxy.setJbClass(viewbean.getBeanClass());     
			objects = null;
			String query = wrapper.getQuery();//get the query string
			proxy.setFetchProps(viewbean.getLazyMembersForBrowse());
			// Results are capped by the page size SearchCriteria.MAX_RESULTS.
			proxy.setPageSize(SearchCriteria.MAX_RESULTS);
			objects = proxy.getObjects(query);
			// An empty result is reported through saveErrors under "statusMessages", and the user
			// goes back to the search page with a new token.
			if((objects == null) || objects.isEmpty() ){
				msgs.add("statusMessages",new ActionMessage("error.search.empty"));
				saveErrors( request, msgs);//store errors in request
				saveToken( request );
				Tracer.searchResult(logger,Long.valueOf(0));
				return mapping.findForward( "search" );
			}else{
				// A comparator from the form takes precedence. Otherwise the list is put in
				// natural order only when its first element is Comparable. Both branches cast the
				// result to List.
				if((!objects.isEmpty()) && (viewbean.getComparator() != null)){
				    java.util.Collections.sort( (List) objects, viewbean.getComparator() );
				}else if((!objects.isEmpty()) && (objects.toArray()[0] instanceof java.lang.Comparable) ){
				    java.util.Collections.sort( (List) objects );
				}
				Tracer.searchResult(logger, Integer.valueOf( objects.size() ));
			}
		}catch (Exception e) {
			logger.error(">>> exception getting the search query",e);
			throw new IOException(e.getMessage());
		}
		// The listing path is taken only when "report-mime-type" is absent both as a request
		// parameter and as a request attribute.
		if( ( request.getParameter("report-mime-type") == null )  &&
			      (request.getAttribute("report-mime-type") == null )){
			//remove the report dto if present in the session
				  if(request.getSession().getAttribute("reportBean") != null ){
					  // Dropping the session's reportBean keeps a report chosen on an earlier
					  // request from following the user into this listing.
					  request.getSession().removeAttribute("reportBean");
				  }
				viewbean.setCollection(objects);
				if(!objects.isEmpty()){
				    logger.debug("read(): loading reports)");
				    fetchReports(request, viewbean,Report.DISPLAY_FROM_LISTING);
				}
				logger.debug(">>> Completed");
				return mapping.findForward("browse");
			}else{
				// The results go into the session under "collections" for the reporter. If the
				// report fails, the user is sent to "browse".
				JasperReporter reporter = new JasperReporter();
				request.getSession().setAttribute("collections", objects);
				try{
					forward = reporter.execute(mapping,viewbean,request,response);
				}catch (Exception e) {
					logger.error(">>> exception",e);
					forward = mapping.findForward("browse");
				}
				return forward;
			}
	}
	
	/**
	 * Shows the browse listing of active, non-deleted payees. It queries again for a first page
	 * and reuses the collection cached on the form when the table is paged.
	 */
	public ActionForward read(ActionMapping mapping,
			ActionForm form, 
			HttpServletRequest request, 
			HttpServletResponse response) throws IOException, ServletException {
		String home = (String) request.getSession().getAttribute("home");
		if( ConvertUtils.isBlank( home ) ){
			home = "enter";
		}
		if (request.getRemoteUser() == null) { 
			return mapping.findForward( home );
		}                                        
		LoggerUtils.push(request,"read");
		LoggerUtils.setupMDC(request, "read");
		Collection objects = null;
		Viewbean viewbean = (Viewbean)form;//cast the actionform
		Tracer.request(logger,"browse",viewbean.getBeanClass());
		logger.debug(">entering"); 
		ActionForward forward = init(mapping,form,request,NOT_VALIDATE_TOKEN);
		if(forward != null){
			return forward;
		}
		forward = securityCheck("read", mapping, request, form);
		if(forward != null){
			return forward;
		}
		// Finds the paging parameter, whose name is "d", a dash, digits, a dash and "p". With
		// "d-4711-p=3", page becomes 3. A blank value keeps 0, a value that is not a number gives
		// -1, and the loop stops at the first nonzero page.
		int page = 0;
		    Enumeration paramNames = request.getParameterNames();
		    while((paramNames.hasMoreElements()) && (page == 0)){
		        String name = (String) paramNames.nextElement();
		        if(null != name && name.matches("[d][-][0-9]+[-][p]") ){
		            try{
		                String value = request.getParameter(name);
		                if(!ConvertUtils.isBlank(value)){
		                    page = Integer.parseInt(value);
		                }//end if
		            }catch (NumberFormatException e) {
		                logger.error(">displaytag page param error",e);
		                page = -1;
		            }//end try & catch   
		        }//end if
		    }//end while
	    Collection tmp = viewbean.getCollection();
	    forward = mapping.findForward("browse");
		// Page 2 or later with a cached non-empty collection reuses it. Page 0, a page below 0, or
		// an empty cache queries again. When page is exactly 1 and the cache is non-empty, neither
		// branch runs and the cached collection stays as it is.
		if(page > 1 && (tmp != null) && (!tmp.isEmpty())){
			objects = tmp;
			logger.debug("><><><><><><><><><><><Fetched records size  :"+objects.size());
		}else if(page < 1 || (tmp == null) || (tmp.isEmpty())){
				// The base filter limits the listing to active records that are not deleted.
				// Params and orderBy stay null, so the DAO gets no bind values and no ordering.
				String whereClause = " WHERE BEAN.deleted=false AND BEAN.active=true ";
			    Object[] params= null;
			    String[] orderBy= null;
			    if( !(request.isUserInRole("omni") ) && 
			    		!(request.isUserInRole(viewbean.getSecurityProperty("viewManaged")))){
			        // Applies the same managed-payee restriction that search adds as a criterion.
			        whereClause = whereClause.concat(" AND BEAN.managed=false ");
			    }	
			    DAOProxy proxy = viewbean.getDAO();
			    proxy.setJbClass(viewbean.getBeanClass());     
				proxy.setFetchProps(viewbean.getLazyMembersForBrowse());
				objects = proxy.getObjectsWhere(whereClause, params, orderBy);
				// A null result is replaced by an empty list so the form never holds null.
				// Reports, sorting and the result trace run only for a non-empty list.
				if(null==objects){
					logger.debug(">Null collection");
					objects = new ArrayList();
				}else if(!objects.isEmpty() ){
				//Get the reports)when list is not empty
			       logger.debug("loading reports)");
			       fetchReports(request, viewbean,Report.DISPLAY_FROM_LISTING);	
				   if((viewbean.getComparator() != null)){
					    java.util.Collections.sort( (List) objects, viewbean.getComparator() );
					}else if((objects.toArray()[0] instanceof java.lang.Comparable) ){
					    java.util.Collections.sort( (List) objects );
					}
				   // Page 0 means no paging parameter was sent, so it is logged as page 1.
				   Tracer.searchResult(logger, Integer.valueOf( objects.size() ),page == 0 ? " page 1" : " page " + String.valueOf(page));
				}
			  viewbean.setCollection( objects );
		    }//end if
		 // Set the actionPath
		String actionPath = request.getParameter("actionPath");
		if(!(ConvertUtils.isBlank(actionPath))){
		    request.setAttribute("actionPath", actionPath);
		}//end if
		return forward;
	}
	
	/**
	 * Marks the payee held on the form as inactive, records the reason in its audit trail and
	 * saves it. On success it forwards to "enter" with an ok message; on any problem it goes back
	 * to "edit" with errors and a fresh token.
	 */
	public ActionForward deactivate(ActionMapping mapping,
			ActionForm form, 
			HttpServletRequest request, 
			HttpServletResponse response) 
	throws IOException, ServletException {
		String home = (String) request.getSession().getAttribute("home");
		if( ConvertUtils.isBlank( home ) ){
			home = "enter";
		}
		if (request.getRemoteUser() == null) {
			return mapping.findForward( home );
		}                                        
		LoggerUtils.push(request,"deactivate");
		LoggerUtils.setupMDC(request, "deactivate");
		Viewbean viewbean = (Viewbean)form;//cast the actionform
		Tracer.request(logger,"deactivate",viewbean.getDatabean(), viewbean.getBeanDescription());
		//this is a valid transaction - check this token
        ActionForward forward = init(mapping,form,request,VALIDATE_TOKEN);
        if(forward != null){
        	return forward;
        }
        forward = securityCheck("deactivate", mapping, request, form);
        if(forward != null){
        	return forward;
        }
        ActionMessages msgs = new ActionMessages();
        String errorKey = null;
        try{
        	logger.debug(">>> getting the bean from the actionform");
            Payee databean =  (Payee) viewbean.getDatabean();//get the bean
            // The reason comes from the "rezon" parameter and is required. A blank reason returns
            // to "edit" before the bean is changed.
            String rezon = request.getParameter("rezon");
            if(Viewbean.isBlank(rezon)){
                msgs.add("formError",new ActionMessage("error.deactivation.reasonRequired"));
                saveErrors(request, msgs);
                saveToken( request );	
                logger.debug(">error.payee.deactivation.reasonRequired");
                Tracer.error(logger);
            	return mapping.findForward( "edit");
            }
            // The flag, the deactivation time, the audit entry and the user stamp are all set on
            // the form's bean before the single update that saves them.
            databean.setActive(false);//lets set the databean as not active
            databean.setDeactivationDate(Calendar.getInstance().getTime());
            databean.insertAuditTrail(request.getRemoteUser(), "audittrail.payee.deactivated",rezon);
            databean.stampBean(request.getRemoteUser());//lets stamp it
            DAOProxy proxy = viewbean.getDAO();  
            proxy.setJbClass(databean.getClass());
            logger.debug(">>> updating the databean");
    		proxy.update(databean, false);//update the bean in the datastore
            // The DAO reports a failed update through an error key rather than an exception, so
            // the key is checked after the call.
            errorKey = proxy.getErrorKey();
            if(errorKey != null){
                logger.debug(">>> errors PRESENT)");
                msgs.add("formError",new ActionMessage(errorKey));
                saveErrors(request, msgs);
                saveToken( request );	
                // On failure the bean is fetched again with its "address" member, so the edit page
                // shows the stored record rather than the changed, unsaved one.
                viewbean.setDatabean((Databean) proxy.fetch(databean.getKey(), new String[] {"address"}));
                Tracer.error(logger);
            	return mapping.findForward( "edit");
            }
            logger.debug(">>> apparently update was successful");
        }catch (Exception e) {
        	logger.debug(">>> problems while trying to update",e);
            msgs.add("formError",new ActionMessage("error.errors.encountered"));
        }//end try & catch
        if(!msgs.isEmpty()){
            saveErrors(request, msgs);
            saveToken( request );
            Tracer.error(logger);
            return mapping.findForward( "edit");
        }//end if
        //FORWARD TO ENTER PAGE
    	ActionMessages msgs1 = new ActionMessages();
        msgs1.add("statusMessages", new ActionMessage("message.ok"));
        this.saveMessages(request, msgs1);
        Tracer.response(logger, viewbean.getBeanDescription());
        return mapping.findForward("enter");//success
	}
		  
	/**
	 * Reverses deactivate by setting the payee active and clearing its deactivation date, and it
	 * needs the same "deactivate" permission. Unlike deactivate, an update error key does not
	 * return at once; it is added to msgs and handled by the common check below.
	 */
	public ActionForward reactivate(ActionMapping mapping,
			ActionForm form, 
			HttpServletRequest request, 
			HttpServletResponse response) throws IOException, ServletException {
		String home = (String) request.getSession().getAttribute("home");
		if( ConvertUtils.isBlank( home ) ){
			home = "enter";
		}
		if (request.getRemoteUser() == null) {
			return mapping.findForward( home );
		}                                        
		LoggerUtils.push(request,"reactivate");
		LoggerUtils.setupMDC(request, "reactivate");
		String errorKey = null; 
		Viewbean viewbean = (Viewbean)form;//cast the actionform
		Tracer.request(logger,"reactivate",viewbean.getBeanClass(),viewbean.getBeanDescription());
		logger.debug(">entering"); 
		//this is a valid transaction - check this token
        ActionForward forward = init(mapping,form,request,VALIDATE_TOKEN);
        if(forward != null){
        	return forward;
        }
        forward = securityCheck("deactivate", mapping, request, form);
        if(forward != null){
        	return forward;
        }
        ActionMessages msgs = new ActionMessages();
        try{
        	logger.debug(">>> getting the bean from the actionform");
            Payee databean =  (Payee) viewbean.getDatabean();//get the bean
            String rezon = request.getParameter("rezon");
            if(Viewbean.isBlank(rezon)){
                msgs.add("formError",new ActionMessage("error.payee.reactivation.reasonRequired"));
                saveErrors(request, msgs);
                saveToken( request );    
                logger.debug(">error.payee.reactivation.reasonRequired");
                Tracer.response(logger);
            	return mapping.findForward( "edit");
            }
            databean.setActive(true);//lets activate it
            // Clearing the date keeps an active payee from still showing a past deactivation.
            databean.setDeactivationDate(null);
            logger.debug(">>> payee: " + databean.getName());
            databean.insertAuditTrail(request.getRemoteUser(), "audittrail.reactivated",rezon);
            databean.stampBean(request.getRemoteUser());//lets stamp it
            DAOProxy proxy = viewbean.getDAO();  
            proxy.setJbClass(databean.getClass());
            logger.debug(">>> updating the databean");
    		proxy.update(databean, false);//update the bean in the datastore
            errorKey = proxy.getErrorKey();
            // The record is fetched again with "address" so the edit page shows the stored state.
            if(errorKey != null){
                logger.debug(">>> errors PRESENT)");
                msgs.add("formError",new ActionMessage(errorKey));
                viewbean.setDatabean((Databean) proxy.fetch(databean.getKey(), new String[] {"address"}));
             }else{
            	 logger.debug(">>> apparently update was successful");
             }
        }catch (Exception e) {
        	logger.debug(">>> problems while trying to update",e);
            msgs.add("formError",new ActionMessage("error.errors.encountered"));
        }//end try & catch
        if(!msgs.isEmpty()){
            saveErrors(request, msgs);
            saveToken( request );
            Tracer.request(logger,"browse",viewbean.getBeanClass());
        	return mapping.findForward( "edit"); //return to edit page
        }//end if
        //FORWARD TO ENTER PAGE
    	ActionMessages msgs1 = new ActionMessages();
        msgs1.add("statusMessages", new ActionMessage("message.ok"));
        this.saveMessages(request, msgs1);
        return mapping.findForward("enter");//success
	}
	
    /**
     * Prepares the separate attribute editor: after an "update" permission check it stores the
     * bean's key and attribute type in the session as "beankey" and "beantype", saves a token and
     * forwards to "editor".
     */
    public ActionForward viewEditor(ActionMapping mapping,
            ActionForm form, 
            HttpServletRequest request, 
            HttpServletResponse response) 
    throws IOException, ServletException {
        String home = (String) request.getSession().getAttribute("home");
		if( ConvertUtils.isBlank( home ) ){
			home = "enter";
		}
		if (request.getRemoteUser() == null) {
			return mapping.findForward( home );
		}                                        
        LoggerUtils.push(request,"viewEditor");
		LoggerUtils.setupMDC(request, "viewEditor");
        Viewbean viewbean = null;
        logger.debug(">entering");
        ActionForward forward = init(mapping,form,request,NOT_VALIDATE_TOKEN);
        if(forward != null){
            return forward;
        }
        forward = securityCheck("update", mapping, request, form);
        if(forward != null){
            return forward;
        }
        viewbean = (Viewbean)form;//cast the actionform
        logger.debug(">bean key: " + viewbean.getDatabean().getKey());
        request.getSession().setAttribute("beankey", viewbean.getDatabean().getKey());
        request.getSession().setAttribute("beantype", viewbean.getAttributeType());
        logger.debug(">Forwarding to 'success' page");
        //save the transaction token to protect this page against refresh and back
        saveToken( request );
        return mapping.findForward("editor");
    }

	/**
	 * Issues a correspondence for the payee. It fills a correspondence record from the request and
	 * saves the form only when filling reported no messages. It always forwards to "select" and
	 * asks the page to show the correspondence overlay.
	 */
	public ActionForward applyCorrespondence(ActionMapping mapping,
			ActionForm form, 
			HttpServletRequest request, 
			HttpServletResponse response)throws IOException,
			ServletException{
		String home = (String) request.getSession().getAttribute("home");
		if( ConvertUtils.isBlank( home ) ){
			home = "enter";
		}
		if (request.getRemoteUser() == null) {
			return mapping.findForward( home );
		}
		LoggerUtils.push(request, "applyCorrespondence");
		LoggerUtils.setupMDC(request,  "applyCorrespondence");
		PayeeVB viewbean = (PayeeVB)form;//cast the actionform
		Tracer.request(logger,"issue correspondence",viewbean.getBean(),viewbean.getBean().getName());
		logger.debug(">entering");
		//this is a valid transaction - check this token
		ActionForward forward = init(mapping,form,request,VALIDATE_TOKEN);
		if(forward != null){
			return forward;
		}
		// Both operation names are passed to securityCheck, since applying a correspondence can
		// create a record or update one.
		forward = securityCheck(new String[] {"correspondence record create","correspondence record update"}, mapping, request, form);
		if(forward != null){
			return forward;
		}
		ActionMessages messages  = new ActionMessages();
		// Problems found while filling are added to messages. crecord is used below only when
		// messages stays empty.
		CorrespondenceRecord crecord = viewbean.fillCorrespondenceRecord(request,messages);
		if(messages.isEmpty()){
			// The forward returned by save is ignored; the result is always the "select" forward
			// set below.
			this.save(mapping, form, request, response);
		}//end if
		//get the forward
		forward = mapping.findForward("select");
		if(!messages.isEmpty()){
			saveErrors( request, messages);//store errors in request
			saveToken( request );
		}else{
		  Tracer.response(logger, "{0} [{1,number,####}]",crecord.getCorrespondence().getDescription(),crecord.getCorrespondence().getKey());
		}//end if
		// The overlay task is set on both the success path and the error path.
		viewbean.setActionTask("ShowCorrespondenceOverlay");
		return forward;
	}//end applyCorrespondence method

	/**
	 * Renders a filled correspondence as a report, then records an audit entry and saves the
	 * payee. Unlike the other methods it does not call init, so no transaction token is checked
	 * here.
	 */
	public ActionForward showCorrespondence(ActionMapping mapping,
			ActionForm form, 
			HttpServletRequest request, 
			HttpServletResponse response) throws IOException, ServletException {
		String home = (String) request.getSession().getAttribute("home");
		if( ConvertUtils.isBlank( home ) ){
			home = "enter";
		}
		if (request.getRemoteUser() == null) {
			return mapping.findForward( home );
		}
		LoggerUtils.push(request, "showCorrespondence");
		LoggerUtils.setupMDC(request,  "showCorrespondence");
		PayeeVB viewbean = (PayeeVB)form;//cast the actionform
		Payee pbean = (Payee)viewbean.getDatabean();
		Tracer.request(logger, "display correspondence", pbean,pbean.getName());
		ActionForward forward = securityCheck("correspondence record update", mapping, request, form);
		if(forward != null){
			return forward;
		}
		ActionMessages messages  = new ActionMessages();
		// Messages from filling are added to messages; a null correspondence with no messages is
		// reported below as an error the page shows as written.
		Correspondence correspondence = viewbean.getValuedCorrespondence(request,messages);
		if(messages.isEmpty() && correspondence != null){
			// A null forward from the report runner means the report was written to the response;
			// any other forward is treated as an error.
			forward = runCorrespondenceReport(correspondence, mapping, form, request, response);
			// A forward means that no report was written to the response.
			if(forward != null){
				messages.add("formError", new ActionMessage("error.errors.encountered"));
			}//end if
		}else{
			if(messages.isEmpty()){
				// The false argument makes ActionMessage show this text as written instead of
				// looking it up as a resource key.
				messages.add("formError",
						     new ActionMessage("[inSys]The correspondence could not be filled out properly." , false));
			}//end if
			//get the forward
			forward = mapping.findForward("select");
			viewbean.setActionTask("ShowCorrespondenceOverlay");
		}//end if
		// The audit entry and save happen only after the report was written for a filled
		// correspondence.
		if(messages.isEmpty() && correspondence !=null){
			pbean.insertAuditTrail(request.getRemoteUser(), "audittrail.hr.correspondence.displayed",correspondence.getDescription());
			this.save(mapping, form, request, response);
			// Display the errors ...it's ok to get null here.
			ActionMessages actionMessages  = this.getErrors(request);
			if(!(actionMessages == null || actionMessages.isEmpty())){
			  messages.add(actionMessages);
			  viewbean.setActionTask("ShowCorrespondenceOverlay");
			  forward = mapping.findForward("select");
			}//end if
		}//end if
		// Errors are shown with a fresh token; otherwise the trace records the correspondence
		// description and key.
		if(!messages.isEmpty()){
			// Display the error messages
			saveErrors( request, messages);//store errors in request
			saveToken( request );
			LoggerUtils.debugMessages(messages,logger);
			Tracer.error(logger);
		}else{
		  Tracer.response(logger, "{0} [{1,number,####}]",correspondence.getDescription(),correspondence.getKey());
		}//end if
		return forward;
	}//end showCorrespondence method 
	
	/**
	 * Runs the first report registered for Correspondence with DISPLAY_FROM_FORM, passing it data
	 * through session attributes. It returns the reporter's forward, a fallback forward on
	 * failure, or "edit" when no such report exists.
	 */
	private static  ActionForward runCorrespondenceReport(Correspondence correspondence, ActionMapping mapping,
			ActionForm form, 
			HttpServletRequest request, 
			HttpServletResponse response){
		PayeeVB viewbean = (PayeeVB)form;//cast the actionform
		Collection collection = fetchReports(request, Correspondence.class.getName(),Report.DISPLAY_FROM_FORM, viewbean.getDAO());
		Report report = null;
		if((collection != null) && (!collection.isEmpty()) ){
			report = (Report) collection.toArray()[0];
		}
		// The start time is used only to log how long report generation took.
		long startTime = System.currentTimeMillis();
		ActionForward forward = null;
		HttpSession session = request.getSession();
		if(report != null){
			JasperReporter reporter = new JasperReporter();
			// The reporter reads the report definition from "reportBean" and the data from
			// "collections", which holds only this correspondence.
			session.setAttribute("reportBean", report);
			// Set the transient objects
			collection = new ArrayList();
			collection.add(correspondence);
			session.setAttribute("collections", collection);
			//Populate session attributes from the request parameters 
			//if they are present and non blank
			Enumeration paramNames = request.getParameterNames();
			while(paramNames.hasMoreElements()){
				
				String name = (String)paramNames.nextElement();
				// Only parameters whose names start with "rpt" and have more characters after it
				// are copied, so "rptYear" is kept and "rpt" alone is skipped. Blank values are
				// skipped, so an earlier session value under that name stays.
				if(name.startsWith("rpt") && name.length() > 3){
					String value = request.getParameter(name);
					if(!ConvertUtils.isBlank(value)){
						session.setAttribute(name, value);
					}//end if
				}//end if
			}//end while
			// Get the employee and store the bean in the session
			session.setAttribute("rptEmployee", viewbean.getBean());
			// run the report
			try{
				forward = reporter.execute(mapping,viewbean,request,response);
				long elapsedTime = System.currentTimeMillis() - startTime;
				logger.info("GENERATED The report in:".concat(String.valueOf(elapsedTime).concat(" ms")));
			}catch (Exception e) {
				logger.error(">>> exception",e);
				// The fallback forward follows the report's displayFrom: listing reports return to
				// "browse", all others to "edit".
				if(Report.DISPLAY_FROM_LISTING.equals(report.getDisplayFrom())){
					forward = mapping.findForward("browse");
				}else{
					forward = mapping.findForward("edit");
				}//end if
			}//end try and catch
		}else{
			// Clean up the session transient objects
			if( session.getAttribute("reportBean") != null ){
				session.removeAttribute("reportBean");
			}//end if
			if(session.getAttribute("collections") != null){
				session.removeAttribute("collections");
			}//end if
			viewbean.setCollection(null);
			forward = mapping.findForward("edit");
		}//end if
		return forward;
	}//end runCorrespondenceReport method
}
