/*
 * Handles web requests for User records and keeps the application member list held by App in step
 * with them. The create, update, createPartial, delete and incinerate overrides call the parent's
 * action. They then add or remove the form's User bean in App, depending on the returned forward's
 * name and on any messages saved on the request. changePasswordDialog loads the signed-in user and
 * saves a token, which changePassword then has checked before it stores the new password. read
 * lists users according to the caller's roles. The static helpers stream a user's signature image
 * with no-cache headers and then close the sessions held by SessionManager.
 */
package biz.raldanix.web.actions;

import biz.raldanix.base.Databean;
import biz.raldanix.base.access.User;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.dao.hibernate.SessionManager;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.report.Report;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;
import biz.raldanix.web.App;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.forms.UserForm;
import biz.raldanix.web.forms.Viewbean;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class UserAction extends RoleAction {
	/**
	 * Static, so that the static showSig can log through it as well.
	 */
	protected static Log logger = LogFactory.getLog(UserAction.class);

	
	/**
	 * Need to override so that the User can be added to the APPLICATION memeberlist
	 */
	@Override
	public ActionForward create(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {   

		// if not logged in
		String homePage = (String)request.getSession().getAttribute("home");
		// A blank "home" session attribute falls back to the "enter" forward, which is also the
		// target for anonymous requests.
		if (ConvertUtils.isBlank(homePage))
			homePage = "enter";
		// Anonymous requests return here, before the parent runs, so App's member list is never
		// touched for them.
		if (request.getRemoteUser()==null) {
			return mapping.findForward(homePage);
		}

		// The parent does the persisting, and the name of the forward it returns decides whether
		// App is updated.
		ActionForward forward = super.create(mapping, form, request, response);
		
		// The user joins the application member list on the "enter" forward, where the create
		// succeeded; every other outcome returns the same forward unchanged.
		if ("enter".equals(forward.getName())) {
			App.add(((UserForm)form).getBean());
			return forward;
		}
		return forward;
	}

	/**
	 * Overridden so that the APPLICATION memberlist holds the User as changed.
	 */
	@Override
	public ActionForward update(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// No login check comes before the parent call here, and the null test on the forward
		// guards the name comparison.
		ActionForward forward = super.update(mapping, form, request, response);
		if (forward != null && "enter".equals(forward.getName()))
			App.add(((UserForm)form).getBean());
		return forward;
	}

	/**
	 * Need to override so that the User can be added to the APPLICATION memberlist
	 */
	@Override
	public ActionForward createPartial(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {   
	
		// if not logged in
		String homePage = (String)request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(homePage))
			homePage = "enter";
		if (request.getRemoteUser()==null) {
			return mapping.findForward(homePage);
		}
	
		// Messages saved on the request by the parent count as failure, even when the forward is
		// "edit".
		ActionForward forward = super.createPartial(mapping, form, request, response);
		ActionMessages l_msgs = this.getMessages(request);
	
		// Success here means an "edit" forward with no saved messages, for example forward "edit"
		// and an empty list leads to App.add.
		if (("edit".equals(forward.getName())) && ((l_msgs==null || l_msgs.isEmpty())) ) {
			App.add(((UserForm)form).getBean());
			return forward;
		}
		return forward;
	}

	/**
	 * Need to override so that the deleted User can be removed from the APPLICATION memberlist
	 */
	@Override
	public ActionForward delete(ActionMapping mapping, ActionForm actForm,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {   
		
		// if not logged in
		String homePage = (String)request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(homePage))
			homePage = "enter";
		if (request.getRemoteUser()==null) {
			return mapping.findForward(homePage);
		}
		ActionForward forward = super.delete(mapping, actForm, request, response);
		ActionMessages l_msgs = this.getMessages(request);
		// Unlike createPartial, any forward except "edit" counts as success, for example "browse"
		// with no messages removes the bean, while "edit" keeps it in App.
		if ((!"edit".equals(forward.getName())) && ((l_msgs==null || l_msgs.isEmpty())) ) {
			App.remove(((UserForm)actForm).getBean());
			return forward;
		}
		return forward;
	}

	/**
	 * Need to override so that the deleted User can be removed from the APPLICATION memberlist
	 */
	@Override
	public ActionForward incinerate(ActionMapping mapping, ActionForm actForm,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {   
		
		// if not logged in
		String homePage = (String)request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(homePage))
			homePage = "enter";
		if (request.getRemoteUser()==null) {
			return mapping.findForward(homePage);
		}
	
		ActionForward forward = super.incinerate(mapping, actForm, request, response);
		ActionMessages l_msgs = this.getMessages(request);
		// Same removal rule as delete.
		if ((!"edit".equals(forward.getName())) && ((l_msgs==null || l_msgs.isEmpty())) ) {
			App.remove(((UserForm)actForm).getBean());
			return forward;
		}
		return forward;
	}

	
	
	public ActionForward changePasswordDialog(ActionMapping mapping, ActionForm form,
												HttpServletRequest request,HttpServletResponse response) 
		throws IOException, ServletException {
		

		// if not logged in
		String homePage = (String)request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(homePage))
			homePage = "enter";
		if (request.getRemoteUser()==null) {
			return mapping.findForward(homePage);
		}

		
		LoggerUtils.push(request, "changePasswordDialog");

		LoggerUtils.setupMDC(request, "changePasswordDialog");
		
		UserForm userForm = (UserForm)form;
		Tracer.request(logger, "change password dialog", userForm.getBeanClass());
		
		String remoteUser = request.getRemoteUser();
						
		// A non-null forward from init ends the request; the token is not validated because this
		// only opens the dialog.
		ActionForward cs = init(mapping, form, request, NOT_VALIDATE_TOKEN);
		if (cs!=null) return cs;
		
		// The dialog is guarded by the same "changePassword" permission name as the submit, so
		// both pass or fail together.
		cs = securityCheck("changePassword", mapping, request, form);
		if (cs!=null) return cs;
		
		DAOProxy sm = userForm.getDAO();
		// The authenticator is switched on before the query so the lookup runs under it.
		if (!sm.isAuthenticatorEnabled()) sm.enableAuthenticator();
	  	sm.setJbClass(User.class);
	  	// Takes the first User whose name equals the remote user; if none matches, get(0) throws.
	  	userForm.setDatabean((Databean) ((List)sm.getObjectsWhere("name", remoteUser)).get(0));
	  	
		Tracer.response(logger);
		// This token is the one changePassword asks init to validate with VALIDATE_TOKEN.
		saveToken(request);
		return mapping.findForward("changePasswordDialog");
	}
	
	
	public ActionForward changePassword(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request,HttpServletResponse response) 
	throws IOException, ServletException {
		
		// if not logged in
		String homePage = (String)request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(homePage))
			homePage = "enter";
		if (request.getRemoteUser()==null) {
			return mapping.findForward(homePage);
		}

		LoggerUtils.push(request, "changePassword");
		LoggerUtils.setupMDC(request, "changePassword");
		
	    UserForm userForm = (UserForm) form;
	    Tracer.request(logger, "change password", userForm.getBeanClass());
		
		// The token saved by the dialog is validated here; a non-null forward stops the request.
		ActionForward cs = init(mapping, form, request , VALIDATE_TOKEN);
		if (cs!=null) return cs;

		
		cs = securityCheck("changePassword", mapping, request, form);
		if (cs!=null) return cs;
		
		
		String remoteUser = request.getRemoteUser();
		logger.debug("changePassword(): current username: " + remoteUser);
		
		// replacePassword reports validation problems as messages, and any problem adds a general
		// change-password error and returns to the dialog.
		ActionMessages messages = userForm.replacePassword();		
		if (!messages.isEmpty()) {
			messages.add("error.exists.message", new ActionMessage("error.user.change-password"));
			saveErrors(request, messages);

			// A fresh token is saved so the user can resubmit from the dialog.
			saveToken(request);
			Tracer.error(logger);
			return mapping.findForward("changePasswordDialog");
		}
		
		DAOProxy sm = userForm.getDAO();
	  	sm.setJbClass(User.class);
		if (!sm.isAuthenticatorEnabled()) sm.enableAuthenticator();

		logger.debug("changePassword(): password change going to the database");
		try	{
			// An IsManException from the update is turned into messages instead of ending the
			// request.
			sm.update(userForm.getDatabean(),false);
		} catch (IsManException iine) {
			Utils.toActionMessages(iine, messages);
		}
		
		
		// add the error message to the status panel
		String current = sm.getErrorKey();
		// Success needs both no error key on the DAO and no messages. Otherwise the DAO's key is
		// shown under "statusMessages" only when no other message exists, for example key set and
		// messages empty gives one status message and the "edit" forward.
		if (current == null && messages.isEmpty()) {
			Tracer.response(logger);
			return (mapping.findForward(homePage));
		} else {
            if (messages.isEmpty()) {
                logger.debug(">>> changePassword(): error(s) PRESENT (" + current + ")");
                messages.add("statusMessages", new ActionMessage(current));
            } 
			saveErrors(request, messages);
			saveToken(request);
			Tracer.error(logger);
			return mapping.findForward("edit");
		}
	}

	
	// read array of Users back
	// send it to the browse page 
	@SuppressWarnings("unchecked")
	@Override
	public ActionForward read(ActionMapping mapping, ActionForm form, 
									HttpServletRequest request,HttpServletResponse response) 
		throws IOException, ServletException {		
		
		
		// if not logged in
		String homePage = (String)request.getSession().getAttribute("home");
		if (ConvertUtils.isBlank(homePage))
			homePage = "enter";
		if (request.getRemoteUser()==null) {
			return mapping.findForward(homePage);
		}


		LoggerUtils.push(request, "read");
		LoggerUtils.setupMDC(request, "read");
		
		Viewbean formBean = (Viewbean)form;
		Tracer.request(logger, "browse", formBean.getBeanClass());
		
		ActionForward cs = init(mapping, form, request, NOT_VALIDATE_TOKEN);
		if (cs!=null) return cs;
		
		cs = securityCheck("read", mapping, request, form);
		if (cs!=null) return cs;
		
		logger.debug(">read(): form class - " + form.getClass().getName());

		String remoteUser = request.getRemoteUser();
		DAOProxy dao = formBean.getDAO();
		if (!dao.isAuthenticatorEnabled()) dao.enableAuthenticator();
		dao.setJbClass(User.class);


		
		Collection users = new ArrayList();
		// "omni" or the management role sees every user, the read role sees only its own record,
		// and any other caller gets the empty list.
		if (request.isUserInRole("omni") ||
			request.isUserInRole("security.access.user.management")) {
			users = dao.getObjects();
		} else if (request.isUserInRole("security.access.user.read")) {
		  	users = dao.getObjectsWhere("name", remoteUser);
		}
		// The cast needs a List, and sorting needs the Users to be mutually comparable.
		Collections.sort((List) users);
		formBean.setCollection(users);

		
		// load the reports
		if ((users!=null) && (!users.isEmpty())) {
			logger.debug("read(): loading reports)");
			Collection reports =  fetchReports(request,formBean.getAttributeType(),Report.DISPLAY_FROM_LISTING,dao);
			if ((reports!=null) && (!reports.isEmpty())) {
				formBean.setReports(reports);
			} else {
				formBean.setReports(null);
			}
		}
		
	    
		Tracer.searchResult(logger, Integer.valueOf(users.size()));

		logger.debug(">read(): Forwarding to 'success' page");
		return mapping.findForward("browse");
	}

	/**
	 * Writes the image straight to the response and returns null, which tells Struts that no
	 * forward follows.
	 */
	public static ActionForward showSig(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		
		LoggerUtils.push(request, "showSig");
		LoggerUtils.setupMDC(request, "showSig");
		logger.debug("entering...");
		
		User user = ((UserForm)form).getBean();

		String fmt=null;
		// The match is a case-sensitive suffix with no dot, so "a.PNG" gives no format and nothing
		// is written.
		if (user.getSignatureFilename().endsWith("png"))
			fmt="png";
		else if (user.getSignatureFilename().endsWith("jpg"))
			fmt="jpg";
		else if (user.getSignatureFilename().endsWith("gif"))
			fmt="gif";


		// Without a known format or image bytes the response is left empty.
		if ((fmt!=null) && (user.getSignature()!=null)) {
			logger.debug("---<> Signature image size:" + user.getSignature().length + " Format:" + fmt);
			respond(user.getSignature(), fmt, response);
		}
			
		
		return null;
	}

	/**
	 * Headers must be set before the output stream is obtained and written. The sessions are
	 * closed after the flush because this path never returns to a forward.
	 */
	public static void respond(byte[] bytes, String format, HttpServletResponse response)
			throws IOException {
		decorateResponse(format, response);
		OutputStream output = response.getOutputStream();
		output.write(bytes);
		output.flush();
		SessionManager.closeAll();
	}

	protected static void decorateResponse(String format,
			HttpServletResponse response) {
		response.setContentType(contentType(format));
		// setHeader first replaces any earlier Cache-Control value, then each addHeader appends
		// another directive.
		response.setHeader("Cache-Control", "no-cache");  // HTTP/1.1
		response.addHeader("Cache-Control", "no-store");
		response.addHeader("Cache-Control", "max-age=0");
		response.addHeader("Cache-Control", "must-revalidate");
		response.addHeader("Cache-Control", "proxy-revalidate");
		// An Expires time one millisecond after the epoch makes the image already stale.
		response.setDateHeader("Expires", 1L);
		response.setHeader("Pragma", "No-cache");  // HTTP/1.0
	}

	/**
	 * "jpg" maps to "image/jpeg" and other formats append to "image/", for example "png" gives
	 * "image/png", while a blank format yields null.
	 */
	protected static String contentType(String format) {
		String contentType = null;
		if (!ConvertUtils.isBlank(format)) {			
			if ("jpg".equals(format))
				contentType = "image/jpeg";
			else
				contentType = "image/".concat(format);
		}
		return contentType;
	}

}
