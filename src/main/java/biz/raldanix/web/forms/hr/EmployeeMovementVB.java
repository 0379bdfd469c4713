package biz.raldanix.web.forms.hr;

import biz.raldanix.base.Databean;
import biz.raldanix.base.Employee;
import biz.raldanix.hr.Correspondence;
import biz.raldanix.hr.CorrespondenceRecord;
import biz.raldanix.hr.EmployeeMovement;
import biz.raldanix.util.Assure;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Utils;
import biz.raldanix.web.forms.DepartmentVB;
import biz.raldanix.web.forms.ValidatorHelper;
import biz.raldanix.web.forms.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;

/**
 * Form bean for an employee movement. The three role flags are refreshed on every request in reset
 * and narrow the choice lists this form offers.
 */
public class EmployeeMovementVB extends EmploymentActivityVB {
	
	protected static Log logger = LogFactory.getLog(EmployeeMovementVB.class);

	private static final long	serialVersionUID	= -8807900077908658619L;

	/**
	 * Set in reset from the user's roles. The "omni" role turns all three on.
	 */
	private boolean manageSubsidies,
					viewAllowances,
					manageConsultants;

	
	/**
	 * Default Constructor
	 */
	public EmployeeMovementVB() {
		super( EmployeeMovement.class.getName() );
		setLazyMembers(new String[] {"employee", "auditTrails", "approvals", "movement"});
		setBrowseQuery( "query_all_employee_movements" );
	}
	
	/**
	 * This method returns information about the security rights for 
	 * this module.</p>
	 * 
	 * @return a <code>Map<String:String></code> map where each right is 
	 * 		   mapped to the message key describing that right.
	 */
	public Map<String,String> getSecurityMap() {
		// A new map is built on each call. Each right name is mapped to the message key that
		// describes it.
		Map<String,String> map = new HashMap<String,String>();
		map.put("create", "security.hr.employeeMovement.create");
		map.put("read", "security.hr.employeeMovement.read");
		map.put("update", "security.hr.employeeMovement.update");
		map.put("delete", "security.hr.employeeMovement.delete");
		map.put("incinerate", "security.hr.employeeMovement.incinerate");
		map.put("conclude", "security.hr.employeeMovement.conclude");
		map.put("approval", "security.hr.employeeMovement.approval");
		map.put("postpone", "security.hr.employeeMovement.postpone");
		return map;
	}	

	/**
	 * This method sets the databean in the form
	 * 
	 * @param bean an <code>EmployeeMovement</code> instance
	 */
	public void setBean( EmployeeMovement bean ){
		setDatabean( bean );
	}
	
	/**
	 * This method returns the specific bean instance form this hybrid Extension of the
	 * Databean
	 * 
	 * @return an <code>EmployeeMovement</code> instance
	 */
	public EmployeeMovement getBean(){
		return (EmployeeMovement) getDatabean();
	}
	
	/**
	 * Returns the employee name followed by the movement type, or null when
	 * there is no employee.
	 */
	public String getBeanDescription() {
		EmployeeMovement bean = getBean();
		// Returns null when there is no bean or no employee. The type part is optional.
		if ( bean == null || bean.getEmployee() == null )
			return null;
		else {
			StringBuilder buffer = new StringBuilder(128);
			buffer.append( bean.getEmployee().getName() );
			if ( bean.getType() != null )
				buffer.append(" : ").append( bean.getType().inFrench() );
			return buffer.toString();
		}
	}
	
	/**
	 * This method returns a suitable list of possible Employee Movement types.<p>
	 * 
	 * @return a <code>List<LabelValueBean></code> instance
	 */
	public List<LabelValueBean> getTypes(){
		loadResources();
		Locale	locale	= getLocale();
		List<LabelValueBean> list	= new ArrayList<LabelValueBean>();
		// Allowance types (frais, autres frais) are listed only with viewAllowances, and subsidy
		// types only with manageSubsidies. A type must pass both tests. The option value is
		// type.toString(), which logChanges turns back with Type.valueOf, so the two must agree.
		for ( EmployeeMovement.Type type: EmployeeMovement.Type.values() )
			if ( 	( viewAllowances || ( !type.isAutresFrais() && !type.isFrais() ) ) 
				 && ( manageSubsidies || !type.isSubvention() ) )
				list.add( new LabelValueBean( i18n.getMessage(locale, type.getI18nKey() ),
											  type.toString()) );
		return list;
	}
	
	/**
	 * This method supplies a list of all frequency types.
	 * 
	 * @return a <code>List<LabelValueBean<</code> instance
	 */
	public List<LabelValueBean> getFrequencies(){
		return ViewUtils.getFrequencies( loadResources(), getLocale() );
	}
	
	/**
	 * This method returns a list describing all 
	 * possible departments in the ISMan environment.<p>
	 * 
	 * @return a <code>List<LabelValueBean></code> instance
	 */
	public List<LabelValueBean> getDepartments(){
		return DepartmentVB.getAllDepartments(getDAO());
	}		

	/**
	 * This method returns a list of possible Employee Types.<p>
	 * 
	 * @return a <code>List<LabelValueBean></code> instance
	 */
	public List<LabelValueBean> getEmployeeTypes(){	
		List<LabelValueBean> list = new ArrayList<LabelValueBean>();
		loadResources();
		Locale	locale	= getLocale();
		// Only this list falls back to French when no locale is set.
		if( locale == null )
			locale = Locale.FRENCH;
		list.add( new LabelValueBean( i18n.getMessage(locale, "form.employee.type.regular"), "regulier"));
		list.add( new LabelValueBean( i18n.getMessage(locale, "form.employee.type.temporaire"), "temporaire"));		
		// The stored value has a non-ASCII first letter, written as a Unicode escape so it does
		// not depend on the source encoding.
		list.add( new LabelValueBean( i18n.getMessage(locale, "form.employee.type.parttime"), "\u00c0 mi-temps"));		
		list.add( new LabelValueBean( i18n.getMessage(locale, "form.employee.type.stagiaire"), "stagiaire"));
		// Contract and consultant types are offered only to users who may manage consultants.
		if ( manageConsultants ){
			list.add( new LabelValueBean( i18n.getMessage(locale, "form.employee.type.contractuel"), "contractuel"));		
			list.add( new LabelValueBean( i18n.getMessage(locale, "form.employee.type.consultant"), "consultant"));
		}
		return list;			
	}				

	/**
	 * This method returns a list of available marital statuses to be used in a search operation
	 * 
	 * @return a <code>List<LabelValueBean></code> reference
	 */
	public List<LabelValueBean> getMaritalStatusList(){
		loadResources();
		Locale	locale	= getLocale();		
		List<LabelValueBean> list	= new ArrayList<LabelValueBean>();
		for( Employee.MaritalStatus status: Employee.MaritalStatus.values() )
			list.add ( new LabelValueBean( i18n.getMessage( locale, status.getI18nKey() ), status.toString()) );
		return list;
	}

	/**
	 * Builds the select clause used by the search query.
	 */
	public String getSearchSelectClause() {
		StringBuilder buffer = new StringBuilder(254);
		// The arguments must match an EmployeeMovement constructor taking these sixteen values in
		// this order. The aliases BEAN, emp and dept are the ones the paths in getSearchFields
		// use. The inner joins drop any row whose employee has no department.
		buffer.append("SELECT DISTINCT new biz.raldanix.hr.EmployeeMovement(")
			  .append("BEAN.key, BEAN.parentKey,")
			  .append(" BEAN.type, BEAN.effectiveDate, BEAN.postponed, BEAN.concluded, BEAN.conclusionScheduled, BEAN.active, BEAN.deleted, BEAN.approvalStatus, ")
			  .append(" emp.birthDate, emp.firstName, emp.middleName, emp.lastName, emp.type, dept.name) ")
			  .append(" FROM biz.raldanix.hr.EmployeeMovement BEAN ")
			  .append("JOIN BEAN.employee emp ")
			  .append("JOIN emp.department dept ");
		return buffer.toString();
	}
	
	/**
	 * This method assists in generating a list of fields which could be used for the search form
	 * 
	 * @return a <code>List<LabelValueBean></code> instance
	 */
	@SuppressWarnings("unchecked")
	public List getSearchFields() {
		i18n	= null;
		loadResources();			
		Locale	locale	= getLocale();
		List list	= new ArrayList();
		// Each value is a path over the select clause aliases. The bracketed suffix tags it with a
		// type such as date, boolean or double.
		list.add( new LabelValueBean(i18n.getMessage(locale, "form.employee.firstname"), "emp.firstName[string-uppercase]") );
		list.add( new LabelValueBean(i18n.getMessage(locale, "form.employee.lastname"), "emp.lastName[string-uppercase]") );
		list.add( new LabelValueBean(i18n.getMessage(locale, "form.employee.title"), "emp.title[string-uppercase]") );								
		list.add( new LabelValueBean(i18n.getMessage(locale, "text.effectiveDate"), "BEAN.effectiveDate[date]") );
		list.add( new LabelValueBean(i18n.getMessage(locale, "text.postponed"), "BEAN.postponed[boolean]") );		
		list.add( new LabelValueBean(i18n.getMessage(locale, "text.concluded"), "BEAN.concluded[boolean]") );
		list.add( new LabelValueBean(i18n.getMessage(locale, "text.amount"), "BEAN.dues.amount[double]") );
		list.add( new LabelValueBean(i18n.getMessage(locale, "text.reason"), "BEAN.reason[string-uppercase]") );
		list.add( new LabelValueBean(i18n.getMessage(locale, "text.type"), "BEAN.type[string-uppercase]") );
		list.add( new LabelValueBean(i18n.getMessage(locale, "form.field.createdDate"), "BEAN.createdDate[date]") );
		list.add( new LabelValueBean(i18n.getMessage(locale, "form.field.createdBy"), "BEAN.createdBy[string-uppercase]") );
		list.add( new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedDate"), "BEAN.datestamp[date]") );
		list.add( new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]") );	
		list.add( new LabelValueBean(i18n.getMessage(locale, "form.employee.active"), "BEAN.active[boolean]") );
		list.add( new LabelValueBean(i18n.getMessage(locale, "text.notes"), "BEAN.note[string-uppercase]") );
		return list;		
	}	
	
	/**
	 * This method must be implemented for all HTTP Requests. 
	 * It resets the class members to their default values.
	 * 
	 * @param request a <code>HttpServletRequest</code> instance
	 */
	public void reset( ActionMapping mapping, HttpServletRequest request ){
		// The role flags are recomputed after the parent reset and before the helper reset, so no
		// value carries over from an earlier request.
		super.reset(mapping, request);
		viewAllowances	= request.isUserInRole( "omni" ) 
						  || request.isUserInRole( EmployeeVB.SECURITY_ROLES.get("viewAllowances") );			
		manageSubsidies	 = request.isUserInRole( "omni" ) 
						   || request.isUserInRole( EmployeeVB.SECURITY_ROLES.get("manageSubsidies") );
		manageConsultants	= request.isUserInRole( "omni" ) 
							  || request.isUserInRole( EmployeeVB.SECURITY_ROLES.get("manageConsultants") );		
		EmployeeMovementHelper.reset(this);
	}

	/**
	 * This method prepares the instance variables which will be displayed in the view component so that errors are
	 * fixed and output is escaped appropiately.</p> 
	 * 
	 * @param databean a <code>Databean</code> reference
	 */
	public void populateView( Databean databean, HttpServletRequest request ) throws Exception {
		// A null databean only initializes the form and sets no properties.
		if ( databean == null )
			initialize();
		else {			
			// Properties are cleared before the new bean is set, so fields from a previous bean
			// don't linger.
			resetProperties();
			setDatabean(databean);
			EmployeeMovement bean	= getBean();
			setProperty("type",	bean.getType() == null ? "" :
								   bean.getType().toString() );
			setProperty("employee", bean.getEmployee() == null ? "" :
									    bean.getEmployee().getText() );
			setProperty("effectiveDate", ConvertUtils.toEscape( bean.getEffectiveDate() ));
			// A new bean with no type has no movement to display yet.
			if ( bean.isPersistent()
				 || bean.getType() != null ){
				EmployeeMovementHelper	helper	= EmployeeMovementHelper.getInstance(this, null);
				helper.displayMovement();
			}	
			setProperty("concluded",  bean.isConcluded() ? "true" : "false");
			setProperty("postponed", bean.isPostponed() ? "true" : "false");
			setProperty("note", bean.getNote() );
			// The list is rebuilt on every call. Movement correspondences are loaded only once the
			// bean is approved.
			correspondences		= new ArrayList<Correspondence>();
			if ( bean.isApproved() )
				loadCorrespondences( new String[] { Correspondence.Type.Mouvement.toString() } );
			// Unlike the other properties, this one is null rather than "" when there is no
			// correspondence.
			setProperty("correspondence", bean.getCorrespondence() == null ? null :
											 	   bean.getCorrespondence().getKey().toString() );
			logger.debug("populateView(): contructing approval flags");
			constructApprovalFlags();
		}
	}	
	
	/**
	 * This method fills the Employee Movement <code>type</code> field and 
	 * automatically fills out reasonable values in the <code>movement</code>
	 * bean if validation checks pass.</p>
	 * 
	 * @param messages an <code>ActionMessages</code> reference
	 */
	public void fillType( ActionMessages messages ){
		// Does nothing when errors are already pending.
		if ( !messages.isEmpty() ) return;		
		EmployeeMovement bean	= getBean();		
		// The type may not change once approval has started.
		Assure.negative(bean.isApprovalStarted(), "[inSys]The approval process has already started on this movement");		
		StringBuilder	buffer	= new StringBuilder(512);		
		// logChanges returns the old type when the submitted value is unchanged. Otherwise it
		// parses the new one and records the change in the buffer.
		bean.setType( logChanges(bean, stripBlanks( (String) getProperty("type") ), bean.getType(), "Type", buffer) );
		String note	= stripBlanks( (String) getProperty("note") );
		ViewUtils.logChanges(bean, note, bean.getNote(), "Notes", buffer);
		bean.setNote( note );
		if ( messages.isEmpty() ){
			// Replaces the movement with the one supplied by the chosen type, dropping whatever
			// the previous type held.
			bean.setMovement( bean.getType().getMovementInstance() );
			EmployeeMovementHelper	helper	= EmployeeMovementHelper.getInstance(this, messages);			
			helper.displayMovement();
		}
	}	

	// This method extracts the data from the databean and prepares it to be stored in
	// the database.  
	public void populateModel( HttpServletRequest request, ActionMessages messages ) throws Exception {		
		EmployeeMovement bean	= getBean();
		StringBuilder	buffer	= new StringBuilder(512);
		this.loadResources();		
		// The effective date and movement details can be edited only until approval starts.
		if( !bean.isApprovalStarted() ){
			String effectiveDate	= stripBlanks( (String) getProperty("effectiveDate") );
			ViewUtils.logChanges(bean, effectiveDate, ConvertUtils.toEscape( bean.getEffectiveDate() ), "Date effective", buffer);
			bean.setEffectiveDate( ConvertUtils.toDate(effectiveDate) );
			Employee	employee	= bean.getEmployee();
			EmployeeMovementHelper	helper	= EmployeeMovementHelper.getInstance(this, messages);
			helper.fillMovement( request );
			// An inactive employee stops the update here. The effective date and movement are
			// already on the bean, but the note, approvals, postponed flag, correspondence and
			// audit trail are all skipped.
			if (!employee.isActive() ) {
				messages.add("formError", new ActionMessage("error.employee.not.active", bean.getEmployee().getName()));
				return;
			}
		}	
		String note	= stripBlanks( (String) getProperty("note") );
		ViewUtils.logChanges(bean, note, bean.getNote(), "Notes", buffer);
		bean.setNote( note );		
		// The postponed test reads the flag before it is updated below. A request that turns
		// postponement off therefore still skips approvals.
		if ( !bean.isConcluded() && !bean.isConclusionScheduled() && !bean.isPostponed() )
			populateApprovals(request);
		// The postponed flag stays editable until the movement is concluded or its conclusion is
		// scheduled.
		if ( !bean.isConcluded() && !bean.isConclusionScheduled() ){			
			String postponed	= stripBlanks( (String) getProperty("postponed") );
			ViewUtils.logChanges(bean, ConvertUtils.toBoolean(postponed,false), bean.isPostponed(), "Diff\u00e9r\u00e9e", buffer);
			bean.setPostponed( ConvertUtils.toBoolean(postponed, false) );
		}
		fillCorrespondence(request, messages);
		// Catch any audit trail entries
		if (bean.isPersistent() 
			&& buffer.length() > 1)
			bean.insertAuditTrail(request.getRemoteUser(), 
								  "audittrail.modified", 
								  buffer.toString());		
	}

	// This method logs movement type changes.
	private EmployeeMovement.Type logChanges(	Databean bean, 
												Object	newValue, 
												EmployeeMovement.Type	oldValue, 
												String caption, 
												StringBuilder	buffer){
		// Values are compared as strings. An unchanged value returns oldValue as is, and a null
		// new value returns null. An unknown name makes valueOf throw IllegalArgumentException.
		// Audit text is written only for persistent beans and always uses French labels, joined as
		// "Type: old --> new" with "; " between entries.
		EmployeeMovement.Type newEnum	= null;
		if (!ConvertUtils.isSame(newValue, oldValue == null ? null : oldValue.toString()) ){
			if ( newValue != null )
				newEnum	= EmployeeMovement.Type.valueOf( newValue.toString() );
			if ( bean.isPersistent() ){
				if( buffer.length() > 1 ) buffer.append("; ");
				if ( caption != null )
					buffer.append(caption.concat(": "));
				if ( oldValue != null )
					buffer.append( i18n.getMessage(Locale.FRENCH, oldValue.getI18nKey()) );
				buffer.append(" --> ");
				if (newEnum != null )
					buffer.append( i18n.getMessage(Locale.FRENCH, newEnum.getI18nKey()) );
			}			
		} else
			newEnum	= oldValue;
		return newEnum;
	}

	
	/**
	 * The note, saved in every state, is checked first. Concluded or postponed movements skip all
	 * other checks. Employee checks run first and return early, so date and type errors appear only
	 * once the employee is valid. Approval checks run even after approval has started.
	 */
	public ActionErrors validate( ActionMapping mapping, HttpServletRequest request ){
		ActionErrors errors	= new ActionErrors();
		EmployeeMovement bean	= getBean();
		ValidatorHelper.validateCrossSiteScripting( errors, stripBlanks( (String) getProperty("note") ), "property(note)", true);
		if ( bean.isConcluded() || bean.isPostponed() )
			return errors;
		if( !bean.isApprovalStarted() ){
			ValidatorHelper helper = ValidatorHelper.getInstance(this, errors);
			helper.validate("employee", ValidatorHelper.REQUIRED);
			if ( !errors.isEmpty() )
				return errors;
			else
				try{		 
					// An exception that produces no messages leaves errors empty, so validation
					// carries on.
					fillEmployee(request, errors);
					if (errors.isEmpty() && !bean.getEmployee().isActive())
						errors.add("formError", new ActionMessage("error.employee.not.active", bean.getEmployee().getName()));
				} catch( Exception e ){
					logger.debug("Errors found:", e );
					ActionMessages msgs = new ActionMessages();
					Utils.toActionMessages(e, msgs);
					if ( !msgs.isEmpty() )
						errors.add( msgs );
				}
			if ( !errors.isEmpty() )
				return errors;
			helper.validateDate("effectiveDate", ValidatorHelper.REQUIRED);
			helper.validate("type", ValidatorHelper.REQUIRED);		
		}
		validateApprovals(request, errors);		
		return errors;
	}
		
	/**
	 * This method returns a correspondence instance that has been contextualized to the
	 * employee movement.
	 * 
	 * @param record an original <code>CorrespondenceRecord</code> instance which provides the 
	 * 		  template to use
	 * @param request a <code>HttpServletRequest</code> instance
	 * @param messages a <code>ActionMessages</code> instance to use to maintain
	 * 		  an error list
	 * @return a <code>Correspondence</code> instance
	 */
	public Correspondence getValuedCorrespondence( CorrespondenceRecord record, HttpServletRequest request, ActionMessages messages) {
		// The helper fills the movement-specific placeholders before the generic overload builds
		// the correspondence.
		Map<String,String>	params	= new HashMap<String,String>();
		EmployeeMovementHelper helper	= EmployeeMovementHelper.getInstance(this, messages);
		helper.fillCorrespondenceParams(params);
		return getValuedCorrespondence(record, request, messages, params);
	}
}
