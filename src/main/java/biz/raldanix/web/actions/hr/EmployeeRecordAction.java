package biz.raldanix.web.actions.hr;

import biz.raldanix.base.Employee;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.dao.tasks.hibernate.EmployeeRecordTask;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.hr.EmployeeRecordImpl;
import biz.raldanix.report.Report;
import biz.raldanix.util.Assure;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.Tracer;
import biz.raldanix.web.actions.SuperDispatcher;
import biz.raldanix.web.forms.hr.EmployeeVB;
import biz.raldanix.web.forms.hr.EmployeeVBRecord;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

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

/**
 * Base for the per-employee record screens. Subclasses supply the record class, forward name,
 * privilege labels and audit-trail key. This class runs display, select, save and remove on
 * records whose parentKey is the current employee's key.
 */
public abstract class EmployeeRecordAction  extends SuperDispatcher {


	protected static Log logger = LogFactory.getLog(EmployeeRecordAction.class);

	/**
	 * Record type handled by the subclass. It keys the record form inside the EmployeeVB and is
	 * switched into the DAO before every parentKey query.
	 */
	protected abstract Class recordClass();

	/**
	 * Forward that every helper returns once the entry checks in beginAction have passed.
	 */
	protected abstract String fwdName();

	protected abstract String readPrivilegeLabel();

	protected abstract String savePrivilegeLabel();

	protected abstract String removePrivilegeLabel();

	/**
	 * Audit-trail key written on the employee when a record is removed.
	 */
	protected abstract String trailNameForRemove();



	/**
	 * Method DISPLAY
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward display(ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws IOException, ServletException {
		return displayHelper(mapping, form, request);

	}

	/**
	 * Method DISPLAYSELECTED
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward displaySelected(ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws IOException, ServletException {
		   return displaySelectedHelper(mapping,form,request);
	}

	/**
	 * Method SAVE
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws IOException
	 * @throws ServletException
	 */
	@Override
	public ActionForward save(ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws IOException, ServletException {
		logger.debug("--->>>----------->>>------------>>>------ save");
		return saveHelper(mapping,form,request);
		
	}

	/**
	 * Method REMOVE
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward remove(ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws IOException, ServletException {
		return removeHelper(mapping,form,request);
	}

	/**
	 * Method beginAction
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param privilege
	 * @param action
	 * @return ActionForward
	 * @throws IOException
	 * @throws ServletException
	 */
	protected ActionForward beginAction(ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		String privilege,
		String action)
		throws IOException, ServletException {
		// The action name is also used as the trace name.
		return beginAction(mapping,form,request,privilege,action,action);

	}

	/**
	 * Method beginAction
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param privilege
	 * @param action
	 * @return ActionForward
	 * @throws IOException
	 * @throws ServletException
	 */
	protected ActionForward beginAction(ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		String privilege,
		String action, String traceName)
		throws IOException, ServletException {
		// Users who are not logged in go to the session's "home" forward, or to "enter" when that
		// attribute is blank or absent.
		String home = (String) request.getSession().getAttribute("home");
		if(ConvertUtils.isBlank(home)) {
			home = "enter";
		}
		if (request.getRemoteUser() == null) {
			return mapping.findForward(home);
		}

		// The logging context is set up before tracing, so the trace lines carry this request's
		// action.
		LoggerUtils.push(request, action);
		LoggerUtils.setupMDC(request, action);

		// getRecordForm may return null before a display has created the form.
		EmployeeVBRecord recordForm = 
			((EmployeeVB)form).getRecordForm(recordClass());
		// just a precaution to prevent npe during tracing 
		if( recordForm == null ) {
			Tracer.request(logger, traceName, recordClass());

		} else {
			Tracer.request(logger, traceName, recordForm.getSelectedRecord(),
						 recordForm.getRecordDescription());
		}
		// init validates the token on every action but those that only read (display and
		// displaySelected). A non-null forward from init or from securityCheck ends the request;
		// null means carry on.
		ActionForward nextFwd = init(mapping, form, request, !privilege.equals(readPrivilegeLabel()));
		if (nextFwd != null) {
			return nextFwd;
		}

		return securityCheck(privilege, mapping, request, form);

	}

	/**
	 * Method displayHelper
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @return ActionForward
	 * @throws IOException
	 * @throws ServletException
	 */
	protected ActionForward displayHelper(ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request)
		throws IOException, ServletException {
		// Recreates the record form and loads every record whose parentKey is the current
		// employee's key. Errors become form messages and the same page is still shown.
		ActionForward nextFwd =  beginAction(mapping,form,request,readPrivilegeLabel(),"display");
		if(nextFwd != null) {
			return nextFwd;
		}
		try {
			EmployeeVB vb = (EmployeeVB) form;
			logger.debug("creating the record form");
			vb.createRecordForm(recordClass());
			DAOProxy dao = vb.getDAO(Employee.class);

			// the bean is refetched to capture all the associations.
			Employee emp = (Employee) dao.fetch(vb.getBean().getKey(),vb.getLazyMembers());
			vb.setBean(emp);
			// The DAO was obtained for Employee. It is switched to the record class before the
			// parentKey query, which takes the key as a string.
			dao.setJbClass(recordClass());
			Collection c = dao.getObjectsWhere("parentKey",vb.getBean().getKey().toString());
			vb.getRecordForm(recordClass()).setRecords(c);
			// A null result from getObjectsWhere is traced as zero records.
			if(c != null) {
				Tracer.searchResult(logger, c.size(), emp.getName());
			} else {
				Tracer.searchResult(logger, 0, emp.getName());
			}
			// A new token is saved only when loading succeeded.
			saveToken(request);
		} catch (Exception e) {
			logger.error(form.getClass().getName() + " - populate", e);
			// declare the actionmessages
			ActionMessages messages = new ActionMessages();

			// convert the exception to actionmessage entries
			Utils.toActionMessages(e, messages);

			// save the actionmessages as an instance of ActionErrors
			this.saveErrors(request, messages);
			Tracer.error(logger);
		}
		return mapping.findForward(fwdName());
	}

	/**
	 * Method displaySelectedHelper
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @return ActionForward
	 * @throws IOException
	 * @throws ServletException
	 */
	protected ActionForward displaySelectedHelper(ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request)
		throws IOException, ServletException {
		// Traced under "select" rather than under the action name.
		ActionForward nextFwd =  beginAction(mapping,form,request,readPrivilegeLabel(),"displaySelected","select");
		if(nextFwd != null) {
			return nextFwd;
		}
		try {

			EmployeeVB vb = (EmployeeVB) form;
			DAOProxy dao = vb.getDAO(Employee.class);
			logger.debug("getting the employee key");
			String tmp = request.getParameter("empkey");
			boolean refreshRecordForms = false;
			if(! ConvertUtils.isBlank(tmp)) {
				// A non-numeric empkey throws NumberFormatException, which the catch below reports
				// as a form error.
				Long tmpKey = Long.valueOf(tmp);
				// A different employee reloads the view and forces the record list to be rebuilt
				// for that employee.
				if(! vb.getBean().getKey().equals(tmpKey)) {
					// repopulate the employee
					Employee currentEmp = (Employee) dao.fetch(tmpKey,vb.getLazyMembers());
					vb.populateView(currentEmp,request);
					refreshRecordForms = true;
				}
			}

			EmployeeVBRecord recordForm = vb.getRecordForm(recordClass());
			// The list is built only when no form exists or the employee changed. Otherwise the
			// list already held by the form is reused.
			if(recordForm == null || refreshRecordForms) {
				logger.debug("creating the form");
				vb.createRecordForm(recordClass());

				dao.setJbClass(recordClass());
				Collection c = dao.getObjectsWhere("parentKey",vb.getBean().getKey().toString());
				recordForm = vb.getRecordForm(recordClass());
				recordForm.setRecords(c);
			}

			logger.debug("getting the key");
			tmp = request.getParameter("key");

			// A blank key clears the selection, so the form shows an empty entry.
			if(ConvertUtils.isBlank(tmp)) {
				recordForm.setSelectedRecord(null);
				recordForm.populateView(request,null);
			} else {

				// The record is fetched with no lazy members.
				dao.setJbClass(recordClass());

				EmployeeRecordImpl rec =
					(EmployeeRecordImpl) dao.fetch(Long.valueOf(tmp),null);
				recordForm.setSelectedRecord(rec);
				// need to refetch the employee
				dao.setJbClass(Employee.class);
				Employee refetchedEmp = (Employee) dao.fetch(rec.getParentKey(), vb.getLazyMembers());
				vb.setBean(refetchedEmp);
				recordForm.populateView(request,null);
				// assure
				Assure.positive(vb.getBean().getKey().equals(rec.getParentKey()),
					"The record is for {0} but the record has a parentkey of {1} for {2}",
					vb.getBean().getName(),rec.getParentKey(),rec.getEmployee().getName());
				Tracer.response(logger, recordForm.getRecordDescription());
			}
			saveToken(request);
		} catch (Exception e) {
			logger.error(form.getClass().getName() + " - populate", e);
			// declare the actionmessages
			ActionMessages messages = new ActionMessages();

			// convert the exception to actionmessage entries
			Utils.toActionMessages(e, messages);

			// save the actionmessages as an instance of ActionErrors
			this.saveErrors(request, messages);
			Tracer.error(logger);
		}

		return mapping.findForward(fwdName());
	}

	/**
	 * Method saveHelper
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @return ActionForward
	 * @throws IOException
	 * @throws ServletException
	 */
	protected ActionForward saveHelper(ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request)
		throws IOException, ServletException {
		// Save pipeline. Each stage runs only while messages is still empty: validate,
		// populateModel, record rules, employee rules, the EmployeeRecordTask save, then reloading
		// the list.
		ActionForward nextFwd =  beginAction(mapping,form,request,savePrivilegeLabel(),"save");
		if(nextFwd != null) {
			return nextFwd;
		}
		EmployeeVB vb = ((EmployeeVB) form);
		EmployeeVBRecord recordForm = vb.getRecordForm(recordClass());
		ActionMessages messages = recordForm.validate(mapping, request);
        logger.debug(">>>saveHelper(): form validated");
		// populate the model
		if (messages.isEmpty()) {
			try {
                logger.debug(">>>saveHelper(): calling populateModel");
				recordForm.populateModel(request,null);

			} catch (Exception e) {
				logger.debug(">>>saveHelper(): error the populateModel", e);
				Utils.toActionMessages(e, messages);
			}
		}



		DAOProxy dao = null;
		if (messages.isEmpty()) {
			EmployeeRecordImpl rec = recordForm.getSelectedRecord();
			// The record is stamped from the request before the rules and the save task see it.
			stampBean(rec, request);
			try {
                logger.debug(">>>saveHelper(): enforcing busniness rules");
				// A non-null forward from either rule check returns at once, skipping the save and
				// the error handling below.
				nextFwd = enforceBusinessRules(mapping, request,rec,recordClass());
				// check the rules on the parent.
				if(nextFwd == null) {
					nextFwd = enforceBusinessRules(mapping, request,vb);
				}
				if(nextFwd != null) {
					return nextFwd;
				}
			} catch (Exception e) {
				logger.error(">>>saveHelper(): Exception", e);
				Utils.toActionMessages(e, messages);
			}
			if (messages.isEmpty()) {
                logger.debug(">>>saveHelper(): saving the employee");
				dao = vb.getDAO(Employee.class);
				// Requests the auditTrails association on fetches made by this DAO.
				dao.setFetchProps(new String[] {"auditTrails"});
				Map parms = new HashMap();
				parms.put("record",rec);
				parms.put("task","save");
				parms.put("currentUser",request.getRemoteUser());
				logger.debug("calling the EmployeeRecordTask: save");
				try {
					// The task gets the employee bean plus the record, the task name "save" and
					// the current user. A non-blank error key counts as a failure even when
					// nothing is thrown.
					Collection c = dao.performTask(vb.getBean(), EmployeeRecordTask.class, parms);
					if (!ConvertUtils.isBlank(dao.getErrorKey())) {
						logger.debug(">>> saveHelper():error(s) PRESENT - " + dao.getErrorKey());
						messages.add("formError", new ActionMessage(dao.getErrorKey()));

					} else if (c != null && c.size() == 1) {
						// Only a result with exactly one element replaces the bean. A null result
						// or any other size keeps the current bean.
						vb.setBean( (Employee) c.toArray()[0]);
					}
				} catch (IsManException ime) {
					logger.debug("Exception encountered in the EmployeeRecordTask, forwarding the message to the view: " + ime.getMessage());
					Utils.toActionMessages(ime, messages, "formError");
				}
			}
		}

		if (messages.isEmpty()) {

			try {
				// dao is non-null here, because messages can still be empty only if the save
				// branch above ran and assigned it.
				dao.setJbClass(recordClass());
				recordForm.setRecords( dao.getObjectsWhere("parentKey",vb.getBean().getKey().toString()));
				// The description is read before the selection is cleared, so the trace names the
				// saved record.
				String recordDescription = recordForm.getRecordDescription();
				recordForm.setSelectedRecord(null);
				recordForm.populateView(request,null);
				fetchReports(request, vb, Report.DISPLAY_FROM_FORM);
				Tracer.response(logger, recordDescription);
			} catch (Exception e) {
				logger.debug(form.getClass().getName() + " populate", e);
				Utils.toActionMessages(e, messages);
			}
		}

		// always save the errors if there are some
		if (!messages.isEmpty()) {
			logger.debug(">>>saveHelper(): errors PRESENT on form");
			LoggerUtils.debugMessages(messages,logger);
			// A generic message is added after the specific ones.
			messages.add("error.exists.message",new ActionMessage("error.exists.message"));
			this.saveErrors(request, messages);
			saveToken(request);
			Tracer.error(logger);
		}

		// A token is saved whether or not errors occurred.
		saveToken(request);
		return mapping.findForward(fwdName());
	}

	/**
	 * Method removeHelper
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @return ActionForward
	 * @throws IOException
	 * @throws ServletException
	 */
	protected ActionForward removeHelper(ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request)
		throws IOException, ServletException {
		// Deletes the selected record, adds an audit entry on the employee and updates the
		// employee, then reloads the record list.
		ActionForward nextFwd =  beginAction(mapping,form,request,removePrivilegeLabel(),"remove");
		if(nextFwd != null) {
			return nextFwd;
		}
		ActionMessages messages = new ActionMessages();
		EmployeeVB vb = (EmployeeVB) form;
		EmployeeVBRecord recordForm = vb.getRecordForm(recordClass());

		// The DAO starts on the record class so that incinerate acts on the record.
		DAOProxy dao = vb.getDAO(recordClass());
		// delete the record and update the Employee
		try {
			EmployeeRecordImpl rec = recordForm.getSelectedRecord();
			// The audit entry goes onto the employee before the persistence check, so the update
			// below carries it even when no record was deleted.
			if (rec != null) {
				vb.getBean().insertAuditTrail(request.getRemoteUser(),
					trailNameForRemove(), rec.toString());
			}

			// Only a stored record is taken out of the list, deleted and detached from the
			// employee. An unsaved selection goes straight to the update.
			if (rec != null && rec.isPersistent()) {
				recordForm.getRecords().remove(rec);
				dao.incinerate(rec);
				vb.getBean().remove(rec);
			}
			// update the bean so the remove association will be applied
			dao.setJbClass(Employee.class);
			dao.setFetchProps(new String[] {"auditTrails"});
			// The bean returned by update replaces the form's bean.
			vb.setBean((Employee) dao.update(vb.getBean(), true));

			saveToken(request);
		} catch (Exception e) {
			logger.error(form.getClass().getName() + " - populate", e);

			Utils.toActionMessages(e, messages);

			// save the actionmessages as an instance of ActionErrors
			this.saveErrors(request, messages);
		}

		if (messages.isEmpty()) {

			try {
				// The DAO was switched to Employee above and is switched back for the parentKey
				// query.
				dao.setJbClass(recordClass());
				recordForm.setRecords( dao.getObjectsWhere("parentKey",vb.getBean().getKey().toString()));
				String recordDescription = recordForm.getRecordDescription();
				recordForm.setSelectedRecord(null);
				recordForm.populateView(request,null);
				fetchReports(request, vb, Report.DISPLAY_FROM_FORM);
				Tracer.response(logger, recordDescription);
			} catch (Exception e) {
				logger.debug(form.getClass().getName() + " populate", e);
				Utils.toActionMessages(e, messages);
			}
		}
		if (!messages.isEmpty()) {
			logger.debug(">>> errors PRESENT on form");
			messages.add("error.exists.message",new ActionMessage("error.exists.message"));
			this.saveErrors(request, messages);
			Tracer.error(logger);
		}

		saveToken(request);
		return mapping.findForward(fwdName());
	}
}
