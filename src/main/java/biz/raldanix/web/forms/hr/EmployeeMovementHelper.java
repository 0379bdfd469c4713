/*
 * Moves an employee movement between its stored old/new values and the form properties of an
 * EmployeeMovementVB. The display path (displayMovement and the start methods) seeds old values
 * from the employee, and sometimes new ones, then writes both under the OLD_/NEW_ property keys.
 * The submit path (fillMovement and the fill methods) reads the NEW_ properties back, validates
 * them against the old values and stores them in a per-type wrapper built from the bean's movement
 * data, adding audit trail entries for saved movements. Combined movement types reuse the
 * single-part methods by passing one wrapper through each of them. One shared errors collection
 * links every step: most steps stop once it is non-empty, and trail records nothing while it holds
 * anything. The user name used by trail is captured only in fillMovement.
 */
package biz.raldanix.web.forms.hr;

import biz.raldanix.account.Account;
import biz.raldanix.account.GLAccount;
import biz.raldanix.account.Wage;
import biz.raldanix.base.Department;
import biz.raldanix.base.Employee;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.hr.EmployeeMovement;
import biz.raldanix.hr.movement.AutresFrais;
import biz.raldanix.hr.movement.CompleteName;
import biz.raldanix.hr.movement.Departement;
import biz.raldanix.hr.movement.EtatCivil;
import biz.raldanix.hr.movement.Frais;
import biz.raldanix.hr.movement.Information;
import biz.raldanix.hr.movement.Salaire;
import biz.raldanix.hr.movement.SalaireDepartement;
import biz.raldanix.hr.movement.SalaireTitre;
import biz.raldanix.hr.movement.SalaireTitreDepartement;
import biz.raldanix.hr.movement.Subvention;
import biz.raldanix.hr.movement.Titre;
import biz.raldanix.hr.movement.TitreDepartement;
import biz.raldanix.hr.movement.TypeEmploi;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;
import biz.raldanix.util.Utils;
import biz.raldanix.web.forms.ViewUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class EmployeeMovementHelper {
	
	/**
	 * Each OLD_/NEW_ pair names the form property that holds the value before and after the
	 * movement. The start methods write both keys. The fill methods read only the NEW_ key and
	 * compare it with the old value kept in the movement.
	 */
	private static final String OLD_SALARY = "mvt_old_salary";
	private static final String NEW_SALARY = "mvt_new_salary";
	
	private static final String OLD_TITLE = "mvt_old_title";
	private static final String NEW_TITLE = "mvt_new_title";
	
	private static final String OLD_DEPT = "mvt_old_dept";
	private static final String NEW_DEPT = "mvt_new_dept";
	
	private static final String OLD_TYPE = "mvt_old_type";
	private static final String NEW_TYPE = "mvt_new_type";
	
	private static final String OLD_STATUS = "mvt_old_status";
	private static final String NEW_STATUS = "mvt_new_status";
	
	private static final String OLD_LAST = "mvt_old_last";
	private static final String NEW_LAST = "mvt_new_last";
	
	private static final String OLD_FIRST = "mvt_old_first";
	private static final String NEW_FIRST = "mvt_new_first";
	
	private static final String OLD_MIDDLE = "mvt_old_middle";
	private static final String NEW_MIDDLE = "mvt_new_middle";
	
	private static final String OLD_GENDER = "mvt_old_gender";
	private static final String NEW_GENDER = "mvt_new_gender";
	
	private static final String OLD_PREFIX = "mvt_old_prefix";
	private static final String NEW_PREFIX = "mvt_new_prefix";
	
	private static final String OLD_SUFFIX = "mvt_old_suffix";
	private static final String NEW_SUFFIX = "mvt_new_suffix";
	
	private static final String OLD_DOB = "mvt_old_dob";
	private static final String NEW_DOB = "mvt_new_dob";
	
	private static final String OLD_ALLOWANCES = "mvt_old_allowances";
	private static final String NEW_ALLOWANCES = "mvt_new_allowances";
	
	private static final String OLD_OTHER_ALLOWANCES = "mvt_old_other_allowances";
	private static final String NEW_OTHER_ALLOWANCES = "mvt_new_other_allowances";
	
	private static final String OLD_OTHER_ALLOWANCES_DESCR = "mvt_old_other_allowances_descr";
	private static final String NEW_OTHER_ALLOWANCES_DESCR = "mvt_new_other_allowances_descr";
		
	private static final String OLD_OTHER_ALLOWANCES_NOTE = "mvt_old_other_allowances_note";
	private static final String NEW_OTHER_ALLOWANCES_NOTE = "mvt_new_other_allowances_note";
	
	private static final String OLD_OTHER_ALLOWANCES_ACTIVATED = "mvt_old_other_allowances_activated";
	private static final String NEW_OTHER_ALLOWANCES_ACTIVATED = "mvt_new_other_allowances_activated";
	
	private static final String OLD_OTHER_ALLOWANCES_ACCOUNT = "mvt_old_other_allowances_account";
	private static final String NEW_OTHER_ALLOWANCES_ACCOUNT= "mvt_new_other_allowances_account";
	
	private static final String OLD_FIX_SUBSIDY = "mvt_old_fix_subsidy";
	private static final String NEW_FIX_SUBSIDY = "mvt_new_fix_subsidy";
	
	private static final String OLD_SUBSIDY_ACTIVATED = "mvt_old_subsidy_activated";
	private static final String NEW_SUBSIDY_ACTIVATED = "mvt_new_subsidy_activated";
	
	protected static Log logger = LogFactory.getLog(EmployeeMovementVB.class);
	
	private EmployeeMovementVB vb;
	/**
	 * Owned by the caller and shared by every step. Fill methods add to it, and most return null
	 * as soon as it is non-empty, so an early failure stops the later fields from being stored.
	 */
	private ActionMessages errors;
	/**
	 * Set only in fillMovement from the request. trail passes it to insertAuditTrail, so it is
	 * null for any trail entry recorded before fillMovement has run.
	 */
	private String currentUser;
	
	private EmployeeMovementHelper(EmployeeMovementVB vb, ActionMessages errors) {
		this.vb = vb;
		this.errors = errors;
	}
	
	/**
	 * Returns a fresh helper on each call, so currentUser and the wrappers built here never carry
	 * over from one request to the next.
	 */
	public static EmployeeMovementHelper getInstance(EmployeeMovementVB vb, ActionMessages errors){
		return new EmployeeMovementHelper(vb, errors);
	}
	
	/**
	 * Fill correspondence specific parameters before creating a correspondence
	 * @param params
	 */
	public void fillCorrespondenceParams(Map<String, String> params) {
		// Only the seven salary/title/department types add placeholders; every other type leaves
		// params unchanged. Where a movement does not change the department (Salaire, Titre,
		// SalaireTitre), "{nouveau service}" is taken from the employee's current department.
		// SalaireDepartement takes its title from the employee. The salary cases rely on the new
		// salary being set, because they call toString on it.
		EmployeeMovement bean = vb.getBean();
		switch(bean.getType()){
		case Salaire:
			//nouveau salaire
			Salaire salaire = new Salaire(bean.getMovement());
			params.put("{nouveau salaire}" ,salaire.getNewSalary().toString());
			//nouveau service
			params.put("{nouveau service}" , bean.getEmployee().getDepartment().getName());
			break;
		case Titre:
			//nouveau titre
			Titre titre = new Titre(bean.getMovement());
			params.put("{nouveau titre}" , titre.getNewTitle());
			//nouveau service
			params.put("{nouveau service}" , bean.getEmployee().getDepartment().getName());
			break;
		case SalaireTitre:
			//nouveau titre
			SalaireTitre salaireTitre = new SalaireTitre(bean.getMovement());
			params.put("{nouveau titre}" , salaireTitre.getNewTitle());
			//nouveau salaire
			params.put("{nouveau salaire}" , salaireTitre.getNewSalary().toString());
			//nouveau service
			params.put("{nouveau service}" , bean.getEmployee().getDepartment().getName());
			break;
		case Departement:
			//nouveau service
			Departement dept = new Departement(bean.getMovement());
			params.put("{nouveau service}" , dept.getNewDepartment().getName());
			break;
		case TitreDepartement:
			//nouveau service&  titre
			TitreDepartement titreDept = new  TitreDepartement(bean.getMovement());
			params.put("{nouveau titre}" , titreDept.getNewTitle());
			params.put("{nouveau service}" , titreDept.getNewDepartment().getName());
			break;
		case SalaireDepartement:
			//nouveau salaire & service
			SalaireDepartement salaireDept = new  SalaireDepartement(bean.getMovement());
			params.put("{nouveau titre}" , bean.getEmployee().getTitle());
			params.put("{nouveau salaire}" , salaireDept.getNewSalary().toString());
			params.put("{nouveau service}" , salaireDept.getNewDepartment().getName());
			break;
		case SalaireTitreDepartement:
			//nouveau salaire & titre & service
			SalaireTitreDepartement salaireTitreDept = new  SalaireTitreDepartement(bean.getMovement());
			params.put("{nouveau titre}" , salaireTitreDept.getNewTitle());
			params.put("{nouveau salaire}" , salaireTitreDept.getNewSalary().toString());
			params.put("{nouveau service}" , salaireTitreDept.getNewDepartment().getName());
			break;
		}
	}
	
	/**
	 * Picks the start method for the bean's movement type. Each start method seeds the wrapper
	 * from the employee where allowed, then writes the values into the view properties. A type
	 * that is not listed writes nothing.
	 */
	public void displayMovement(){
		switch(vb.getBean().getType()){
		case Salaire: 
			startSalaireMovement();
			break;
		case Titre:
			startTitreMovement();
			break;
		case SalaireTitre:
			startSalaireTitreMovement();
			break;
		case Departement:
			startDepartementMovement();
			break;
		case TitreDepartement:
			startTitreDepartementMovement();
			break;
		case SalaireDepartement:
			startSalaireDepartementMovement();
			break;
		case SalaireTitreDepartement:
			startSalaireTitreDepartementMovement();
			break;
		case TypeEmploi:
			startTypeEmploiMovement();
			break;	
		case EtatCivil:
			startEtatCivilMovement();
			break;	
		case Information:
			startInformationMovement();
			break;
		case Frais:
			startFraisMovement();
			break;
		case AutresFrais:
			//reload the employee before displaying
			Employee emp = (Employee) DAOProxy.getInstance(Employee.class).load(vb.getBean().getEmployee().getKey());
			vb.getBean().setEmployee(emp);
			startAutresFraisMovement();
			break;	
		case Subvention:
			startSubventionMovement();
			break;	
		}
	}
	
	private Titre startTitreMovement(){
		EmployeeMovement bean = vb.getBean();
		Titre titre = new Titre(bean.getMovement());
		// The old title is taken from the employee only while it is blank and approval has not
		// started. Once approval starts, the stored old title is shown as it is, even when it is
		// blank.
		if(ConvertUtils.isBlank(titre.getOldTitle()) && !bean.isApprovalStarted())
			titre.setOldTitle(bean.getEmployee().getTitle());
		vb.setProperty(OLD_TITLE, titre.getOldTitle());
		vb.setProperty(NEW_TITLE, titre.getNewTitle());
		return titre;
	}
	
	private Salaire startSalaireMovement(){
		return startSalaireMovement(new Salaire(vb.getBean().getMovement()));
	}
	
	/**
	 * Accepts any Salaire, including the combined subtypes, so the salary part is seeded the same
	 * way for every salary movement.
	 */
	private Salaire startSalaireMovement(Salaire salaire){
		EmployeeMovement bean = vb.getBean();
		// Before approval, a missing old salary is copied from the employee. A missing new salary
		// becomes an empty Wage in the employee salary's currency and frequency, so the employee's
		// salary must be non-null here. Existing values are left alone.
		if(!bean.isApprovalStarted()){
			Wage salary = bean.getEmployee().getSalary();
			if(salaire.getOldSalary() == null)
				salaire.setOldSalary(salary);
			if(salaire.getNewSalary() == null)
				salaire.setNewSalary(new Wage(Money.getInstance(salary.getValue().getCurrencyCode()), 
					salary.getFrequency()));
		}
		
		//display
		EmployeeVB.displayWage(vb, salaire.getOldSalary(), OLD_SALARY);
		EmployeeVB.displayWage(vb, salaire.getNewSalary(), NEW_SALARY);
		return salaire;
	}
	
	private SalaireTitre startSalaireTitreMovement(){
		EmployeeMovement bean = vb.getBean();
		//start SalaireMovement
		SalaireTitre titre = new SalaireTitre(bean.getMovement());
		// Passing the SalaireTitre to the Salaire overload seeds and displays the salary part
		// first. The title part follows with the same rule as in startTitreMovement.
		startSalaireMovement(titre);
		
		//start title
		if(ConvertUtils.isBlank(titre.getOldTitle()) && !bean.isApprovalStarted())
			titre.setOldTitle(bean.getEmployee().getTitle());
		
		vb.setProperty(OLD_TITLE, titre.getOldTitle());
		vb.setProperty(NEW_TITLE, titre.getNewTitle());
		
		return titre;
	}
	
	private Departement startDepartementMovement(){
		return startDepartementMovement(new Departement(vb.getBean().getMovement()));
	}
	
	private Departement startDepartementMovement(Departement dept){
		EmployeeMovement bean = vb.getBean();
		if(dept.getOldDepartment() == null && !bean.isApprovalStarted())
			dept.setOldDepartment(bean.getEmployee().getDepartment());
		// Departments are shown by their key as a string, and as "" when unset.
		// fillDepartementMovement later compares the submitted key with the old department's key
		// value.
		vb.setProperty(OLD_DEPT, dept.getOldDepartment() == null? "" : 
			dept.getOldDepartment().getKey().toString());
		vb.setProperty(NEW_DEPT, dept.getNewDepartment() == null? "" : 
			dept.getNewDepartment().getKey().toString());
		return dept;
	}
	
	private SalaireDepartement startSalaireDepartementMovement(){
		return startSalaireDepartementMovement(new SalaireDepartement(vb.getBean().getMovement()));
	}
	
	private SalaireDepartement startSalaireDepartementMovement(SalaireDepartement dept){
		//start SalaireMovement
		startSalaireMovement(dept);
		
		EmployeeMovement bean = vb.getBean();
		//start dept
		if(dept.getOldDepartment() == null && !bean.isApprovalStarted())
			dept.setOldDepartment(bean.getEmployee().getDepartment());
		vb.setProperty(OLD_DEPT, dept.getOldDepartment() == null? "" : 
			dept.getOldDepartment().getKey().toString());
		vb.setProperty(NEW_DEPT, dept.getNewDepartment() == null? "" : 
			dept.getNewDepartment().getKey().toString());
		
		return dept;
	}
	
	private TitreDepartement startTitreDepartementMovement(){
		EmployeeMovement bean = vb.getBean();
		//start DepartementMovement
		TitreDepartement dept = new TitreDepartement(bean.getMovement());
		// TitreDepartement goes through the Departement overload for the department part; the
		// title is seeded afterwards.
		startDepartementMovement(dept);
		
		//start title
		if(ConvertUtils.isBlank(dept.getOldTitle()) && !bean.isApprovalStarted())
			dept.setOldTitle(bean.getEmployee().getTitle());
		
		vb.setProperty(OLD_TITLE, dept.getOldTitle());
		vb.setProperty(NEW_TITLE, dept.getNewTitle());
		return dept;
	}
	
	private SalaireTitreDepartement startSalaireTitreDepartementMovement(){
		EmployeeMovement bean = vb.getBean();
		//start SalaireDepartementMovement
		SalaireTitreDepartement dept = new SalaireTitreDepartement(bean.getMovement());
		// Goes through the SalaireDepartement overload, which handles both salary and department,
		// then seeds the title.
		startSalaireDepartementMovement(dept);
		
		//start title
		if(ConvertUtils.isBlank(dept.getOldTitle()) && !bean.isApprovalStarted())
			dept.setOldTitle(bean.getEmployee().getTitle());
		
		vb.setProperty(OLD_TITLE, dept.getOldTitle());
		vb.setProperty(NEW_TITLE, dept.getNewTitle());
		return dept;
	}
	
	private TypeEmploi startTypeEmploiMovement(){
		EmployeeMovement bean = vb.getBean();
		TypeEmploi emploi = new TypeEmploi(bean.getMovement());
		// The old employment type comes from the employee only while it is blank and approval has
		// not started. The new type is never seeded, so it shows whatever the movement holds.
		if(ConvertUtils.isBlank(emploi.getOldType()) && !bean.isApprovalStarted())
			emploi.setOldType(bean.getEmployee().getType());
		
		vb.setProperty(OLD_TYPE, emploi.getOldType());
		vb.setProperty(NEW_TYPE, emploi.getNewType());
		return emploi;
	}
	
	private Information startInformationMovement(){
		EmployeeMovement bean = vb.getBean();
		Information info = new Information(bean.getMovement());
		// Name fields are seeded and displayed first; the birth date follows.
		startCompleteNameMovement(info);
		
		// New birth date is copied from the old one when seeding (until the save), so an untouched
		// field matches and is not treated as a change.
		if(ConvertUtils.isBlank(info.getOldBirthDate()) && !bean.isApprovalStarted() && !bean.isPersistent()){
			info.setOldBirthDate(ConvertUtils.toEscape(bean.getEmployee().getBirthDate()));
			info.setNewBirthDate(info.getOldBirthDate());
		}
		
		vb.setProperty(OLD_DOB, info.getOldBirthDate());
		vb.setProperty(NEW_DOB, info.getNewBirthDate());
		
		return info;
	}
	
	/**
	 * Each name field is seeded separately, and only when its old value is blank, until the
	 * movement is saved. The new value is set equal to the old one, so fields the user does not
	 * touch carry the current value through; once saved, the values typed stay.
	 */
	private CompleteName startCompleteNameMovement(CompleteName info){
		EmployeeMovement bean = vb.getBean();
		
		// Seeding needs both conditions: approval not started and the movement not yet saved. A
		// saved movement keeps what the user entered, even for blank fields.
		if(!bean.isApprovalStarted() && !bean.isPersistent()){
			Employee employee = bean.getEmployee();
			
			if(ConvertUtils.isBlank(info.getOldFirstname())){
				info.setOldFirstname(employee.getFirstName());
				info.setNewFirstname(employee.getFirstName());
			}
			if(ConvertUtils.isBlank(info.getOldLastname())){
				info.setOldLastname(employee.getLastName());
				info.setNewLastname(employee.getLastName());
			}
			if(ConvertUtils.isBlank(info.getOldMiddlename())){
				info.setOldMiddlename(employee.getMiddleName());
				info.setNewMiddlename(employee.getMiddleName());
			}
			if(ConvertUtils.isBlank(info.getOldGender())){
				// Gender is stored as its toString form. A null gender stays null, so its old
				// value stays blank and is tried again the next time this runs.
				info.setOldGender(employee.getGender()==null?null:employee.getGender().toString());
				info.setNewGender(info.getOldGender());
			}
			if(ConvertUtils.isBlank(info.getOldSuffix())){
				info.setOldSuffix(employee.getSuffix());
				info.setNewSuffix(employee.getSuffix());
			}
			if(ConvertUtils.isBlank(info.getOldPrefix())){
				info.setOldPrefix(employee.getPrefix());
				info.setNewPrefix(employee.getPrefix());
			}
		}
		
		// All six pairs are written whether or not seeding ran, so a saved or approved movement
		// still shows its stored values.
		vb.setProperty(OLD_FIRST, info.getOldFirstname());
		vb.setProperty(NEW_FIRST, info.getNewFirstname());
		
		vb.setProperty(OLD_LAST, info.getOldLastname());
		vb.setProperty(NEW_LAST, info.getNewLastname());
		
		vb.setProperty(OLD_MIDDLE, info.getOldMiddlename());
		vb.setProperty(NEW_MIDDLE, info.getNewMiddlename());
		
		vb.setProperty(OLD_GENDER, info.getOldGender());
		vb.setProperty(NEW_GENDER, info.getNewGender());
		
		vb.setProperty(OLD_PREFIX, info.getOldPrefix());
		vb.setProperty(NEW_PREFIX, info.getNewPrefix());
		
		vb.setProperty(OLD_SUFFIX, info.getOldSuffix());
		vb.setProperty(NEW_SUFFIX, info.getNewSuffix());
		
		return info;
	}
	
	private EtatCivil startEtatCivilMovement(){
		EmployeeMovement bean = vb.getBean();
		EtatCivil status = new EtatCivil(bean.getMovement());
		//start CompleteName
		startCompleteNameMovement(status);
			
		// Unlike the names, the old marital status is seeded even after the movement is saved, as
		// long as it is blank and approval has not started. The new status is not seeded.
		if(ConvertUtils.isBlank(status.getOldStatus()) && !bean.isApprovalStarted())
			status.setOldStatus(bean.getEmployee().getMaritalStatus()==null?null:
				bean.getEmployee().getMaritalStatus().toString());
			
		vb.setProperty(OLD_STATUS, status.getOldStatus());
		vb.setProperty(NEW_STATUS, status.getNewStatus());
		
		return status;
	}
	
	private Frais startFraisMovement(){
		return startFraisMovement(new Frais(vb.getBean().getMovement()));
	}
	
	private Frais startFraisMovement(Frais frais){
		EmployeeMovement bean = vb.getBean();
		// The old allowances are copied only when missing. The new allowances are replaced by an
		// empty Wage in the same currency and frequency on every display before the save, even
		// when a new value already exists. After the save, the stored new value stays.
		if(!bean.isApprovalStarted()){
			Wage allowances = bean.getEmployee().getAllowances();
			if(frais.getOldAllowances() == null)
				frais.setOldAllowances(allowances);
			if(allowances != null 
					&& (!bean.isPersistent()))
				frais.setNewAllowances(new Wage(Money.getInstance(allowances.getValue().getCurrencyCode()), 
					allowances.getFrequency()));
		}
		
		//display
		EmployeeVB.displayWage(vb, frais.getOldAllowances(), OLD_ALLOWANCES);
		EmployeeVB.displayWage(vb, frais.getNewAllowances(), NEW_ALLOWANCES);
		return frais;
	}
	
	private AutresFrais startAutresFraisMovement(){
		return startAutresFraisMovement(new AutresFrais(vb.getBean().getMovement()));
	}
	
	private AutresFrais startAutresFraisMovement(AutresFrais frais){
		EmployeeMovement bean = vb.getBean();
		// Before approval, every old value (amount, description, note, activation, account) is
		// overwritten from the employee on each display, with no blank check. The matching new
		// values are copied too, but only until the movement is saved. After that, what the user
		// entered stays.
		if(!bean.isApprovalStarted()){
			Wage otherAllowances = bean.getEmployee().getOtherAllowances();
			frais.setOldOtherAllowances(otherAllowances);
			if(otherAllowances != null 
					&& (!bean.isPersistent()))
				frais.setNewOtherAllowances(new Wage(Money.getInstance(otherAllowances.getValue().getCurrencyCode()), 
					otherAllowances.getFrequency()));
			frais.setOldOtherAllowancesDescription(bean.getEmployee().getOtherAllowancesDescription());
			if(!bean.isPersistent())
				frais.setNewOtherAllowancesDescription(bean.getEmployee().getOtherAllowancesDescription());
			frais.setOldOtherAllowancesNote(bean.getEmployee().getOtherAllowancesNote());
			if(!bean.isPersistent())
				frais.setNewOtherAllowancesNote(bean.getEmployee().getOtherAllowancesNote());
			
			frais.setOldOtherAllowancesActivated(bean.getEmployee().isOtherAllowancesActivated());
			if(!bean.isPersistent())
				frais.setNewOtherAllowancesActivated(bean.getEmployee().isOtherAllowancesActivated());
			
			frais.setOldOtherAllowancesAccount(bean.getEmployee().getOtherAllowancesExpenseAccount());
			if(!bean.isPersistent())
				frais.setNewOtherAllowancesAccount(bean.getEmployee().getOtherAllowancesExpenseAccount());
				
		}
		//display
		EmployeeVB.displayWage(vb, frais.getOldOtherAllowances(), OLD_OTHER_ALLOWANCES);
		EmployeeVB.displayWage(vb, frais.getNewOtherAllowances(), NEW_OTHER_ALLOWANCES);
		vb.setProperty(OLD_OTHER_ALLOWANCES_DESCR, frais.getOldOtherAllowancesDescription());
		vb.setProperty(NEW_OTHER_ALLOWANCES_DESCR, frais.getNewOtherAllowancesDescription());
		vb.setProperty(OLD_OTHER_ALLOWANCES_NOTE, frais.getOldOtherAllowancesNote());
		vb.setProperty(NEW_OTHER_ALLOWANCES_NOTE, frais.getNewOtherAllowancesNote());
		
		// Booleans are displayed as the strings "true"/"false", which the fill side reads back
		// with toBoolean.
		vb.setProperty(OLD_OTHER_ALLOWANCES_ACTIVATED, frais.getOldOtherAllowancesActivated()? "true" : "false");
		vb.setProperty(NEW_OTHER_ALLOWANCES_ACTIVATED, frais.getNewOtherAllowancesActivated()? "true" : "false");
		
		// Accounts are shown by toString, and as "" when absent. The fill side passes the
		// submitted text to loadAccount.
		vb.setProperty(OLD_OTHER_ALLOWANCES_ACCOUNT, frais.getOldOtherAllowancesAccount()==null?"":
			frais.getOldOtherAllowancesAccount().toString());
		vb.setProperty(NEW_OTHER_ALLOWANCES_ACCOUNT, frais.getNewOtherAllowancesAccount()==null?"":
			frais.getNewOtherAllowancesAccount().toString());
		
		return frais;
	}
	
	private Subvention startSubventionMovement(){
		return startSubventionMovement(new Subvention(vb.getBean().getMovement()));
	}
	
	private Subvention startSubventionMovement(Subvention subvention){
		EmployeeMovement bean = vb.getBean();
		// Same pattern as the other allowances: the old amount and flag are refreshed from the
		// employee before approval. Until the save, the new amount becomes an empty Money in the
		// old amount's currency and the new flag copies the old one.
		if(!bean.isApprovalStarted()){
			Money amount = bean.getEmployee().getFixedSubsidyAmount();
			subvention.setOldFixSubsidy(amount);
			if(amount != null 
					&& (!bean.isPersistent()))
				subvention.setNewFixSubsidy(Money.getInstance(amount.getCurrencyCode()));
				
			subvention.setOldSubsidyActivated(bean.getEmployee().isSubsidized());
			if(!bean.isPersistent())
				subvention.setNewSubsidyActivated(bean.getEmployee().isSubsidized());
		}
		//display
		EmployeeVB.displayMoney(vb, subvention.getOldFixSubsidy(), OLD_FIX_SUBSIDY);
		EmployeeVB.displayMoney(vb, subvention.getNewFixSubsidy(), NEW_FIX_SUBSIDY);
		
		vb.setProperty(OLD_SUBSIDY_ACTIVATED, subvention.isOldSubsidyActivated()? "true" : "false");
		vb.setProperty(NEW_SUBSIDY_ACTIVATED, subvention.isNewSubsidyActivated()? "true" : "false");
		
		return subvention;
	}
	
	/**
	 * Fill the movement bean containing only the changed fields
	 */
	public void fillMovement(HttpServletRequest request){
		// Captured before dispatch so the trail calls made inside the fill methods can attribute
		// their entries to the requesting user.
		currentUser = request.getRemoteUser();
		EmployeeMovement bean = vb.getBean();
		
		switch(bean.getType()){
		case Salaire: 
			fillSalaireMovement(request);
			break;
		case Titre:
			fillTitreMovement();
			break;
		case SalaireTitre:
			fillSalaireTitreMovement(request);
			break;
		case Departement:
			fillDepartementMovement();
			break;
		case TitreDepartement:
			fillTitreDepartementMovement();
			break;
		case SalaireDepartement:
			fillSalaireDepartementMovement(request);
			break;
		case SalaireTitreDepartement:
			fillSalaireTitreDepartementMovement(request);
			break;
		case TypeEmploi:
			fillTypeEmploiMovement();
			break;	
		case EtatCivil:
			fillEtatCivilMovement();
			break;	
		case Information:
			fillInformationMovement();
			break;
		case Frais:
			fillFraisMovement(request);
			break;
		case AutresFrais:
			fillAutresFraisMovement(request);
			break;
		case Subvention:
			fillSubventionMovement();
			break;
		}
		
		// Adds a system error when every step passed but the bean still holds no movement data.
		// Types not handled by the switch also reach this check.
		if(errors.isEmpty() && bean.getMovement() == null)
			 errors.add("formError",
				     new ActionMessage("[inSys]The movement map cannot be empty", false));
	}
	
	private Titre fillTitreMovement(){
		Titre titre = new Titre(vb.getBean().getMovement());
		
		// A required field: a blank value or one equal to the old title adds an error. In that
		// case the new title is left untouched and null is returned.
		String lbl = validateText(titre.getOldTitle(), NEW_TITLE, "Titre", true);
		if(!errors.isEmpty())
			return null;
		titre.setNewTitle(lbl);
		
		return titre;
	}
	
	private Salaire fillSalaireMovement(HttpServletRequest request){
		return fillSalaireMovement(new Salaire(vb.getBean().getMovement()), request);
	}
	
	private Salaire fillSalaireMovement(Salaire salaire, HttpServletRequest request){
		// validateWage checks the NEW_SALARY properties first. fillWage runs only if every check
		// so far has passed.
		EmployeeVB.validateWage(vb, NEW_SALARY, errors);
		if(!errors.isEmpty())
			return null;
		
		try {
			// fillWage builds the new Wage from the form, using the old salary as a base. Any
			// exception becomes a message on NEW_SALARY, and the wrapper is still returned, so
			// callers must check errors instead of the return value.
			salaire.setNewSalary(EmployeeVB.fillWage(vb, salaire.getOldSalary(), NEW_SALARY, request, false));
			
			//trail
			trail(salaire.getOldSalary(), salaire.getNewSalary(), "Salaire");
		} catch (Exception e) {
			Utils.toActionMessages(e, errors, NEW_SALARY);
		}
		return salaire;
	}
	
	private Salaire fillSalaireTitreMovement(HttpServletRequest request){
		//fill salary
		SalaireTitre titre = new SalaireTitre(vb.getBean().getMovement());
		// The title is validated even when the salary step failed, so both fields can report
		// errors at the same time. The title trail is then skipped, because trail does nothing
		// once errors is non-empty.
		fillSalaireMovement(titre, request);
		
		//fill title
		String lbl = validateText(titre.getOldTitle(), NEW_TITLE, "Titre", true);
		if(!errors.isEmpty())
			return null;
		titre.setNewTitle(lbl);
		return titre;
	}
	
	private Departement fillDepartementMovement(){
		return fillDepartementMovement(new Departement(vb.getBean().getMovement()));
	}
	
	private Departement fillDepartementMovement(Departement dept){
		// Compares the submitted department key with the old department's key. No trail is written
		// here because desc is null; the department trail below compares the loaded Department
		// objects instead.
		String lbl = validateText(dept.getOldDepartmentKeyValue(), NEW_DEPT, null, true);
		if(!errors.isEmpty())
			return null;
		
		// loadDepartment returns null and adds a message when the key is not numeric. The null is
		// stored, but the trail below is skipped because errors is no longer empty.
		Department newDepartment = loadDepartment(lbl);
		dept.setNewDepartment(newDepartment);
		//trail
		trail(dept.getOldDepartment(), dept.getNewDepartment(), "Service");
		return dept;
	}
	
	private TitreDepartement fillTitreDepartementMovement(){
		TitreDepartement dept = new TitreDepartement(vb.getBean().getMovement());
		//fill department
		fillDepartementMovement(dept);
		//fill title
		String lbl = validateText(dept.getOldTitle(), NEW_TITLE, "Titre", true);
		if(!errors.isEmpty())
			return null;
		dept.setNewTitle(lbl);
		return dept;
	}
	
	
	private SalaireDepartement fillSalaireDepartementMovement(HttpServletRequest request){
		return fillSalaireDepartementMovement(new SalaireDepartement(vb.getBean().getMovement()), request);
	}
	
	private SalaireDepartement fillSalaireDepartementMovement(SalaireDepartement dept, HttpServletRequest request){
		//fill salary
		fillSalaireMovement(dept, request);
		// Unlike fillSalaireTitreMovement, this method stops after a salary error, so department
		// errors appear only once the salary is valid.
		if(!errors.isEmpty())
			return null;
		
		//fill dept
		Department oldDept = dept.getOldDepartment();
		// The old key is computed from the stored department and is null when there is none.
		// validateText then only needs a non-blank new key, because a null old value cannot be
		// equal to it.
		String lbl = validateText(oldDept == null? null : oldDept.getKey().toString(), NEW_DEPT, null, true);
		if(!errors.isEmpty())
			return null;
		Department newDepartment = loadDepartment(lbl);
		dept.setNewDepartment(newDepartment);
		//trail
		trail(dept.getOldDepartment(), dept.getNewDepartment(), "Service");
		return dept;
	}
	
	private Salaire fillSalaireTitreDepartementMovement(HttpServletRequest request){
		//fill salary and department
		SalaireTitreDepartement dept = new SalaireTitreDepartement(vb.getBean().getMovement());
		// Salary and department are filled and checked through the SalaireDepartement overload,
		// then the title, in that order. Each stage stops at the first error.
		fillSalaireDepartementMovement(dept, request);
		if(!errors.isEmpty())
			return null;
		
		//fill title
		String lbl = validateText(dept.getOldTitle(), NEW_TITLE, "Titre", true);
		if(!errors.isEmpty())
			return null;
		dept.setNewTitle(lbl);
		return dept;
	}
	
	private TypeEmploi fillTypeEmploiMovement(){
		TypeEmploi emploi = new TypeEmploi(vb.getBean().getMovement());
		String lbl = validateText(emploi.getOldType(), NEW_TYPE, "Type", true);
		if(!errors.isEmpty())
			return null;
		// lbl is non-blank at this point, because a blank value has already added error.required
		// and returned. For "regulier", the employee must have a birth date and an insurance plan.
		// The errors are added, but the new type is still set, so fillMovement's caller sees the
		// errors.
		if(lbl.equals("regulier")){
			Employee employee = vb.getBean().getEmployee();
			if(employee.getBirthDate() == null)
				errors.add("formError",
					     new ActionMessage("Please add the birthday of the employee " +
					     		"prior to performing this operation", false));
			if(employee.getInsurancePlan() == null)
				errors.add("formError",
					     new ActionMessage("Please add an insurance plan the employee " +
					     		"prior to performing this operation", false));
		}
		emploi.setNewType(lbl);
		return emploi;
	}
	
	/**
	 * Fill the complete name fields that were entered
	 * @param info
	 * @param throwError add an error if none of the entries was filled
	 * @return false if none of the entries was filled or on errors
	 */
	private boolean fillCompleteNameMovement(CompleteName info, boolean throwError){
		String lastName = validateText(info.getOldLastname(), NEW_LAST, "Nom", false);
		String firstName = validateText(info.getOldFirstname(), NEW_FIRST, "Prénom", false);
		String middleName = validateText(info.getOldMiddlename(), NEW_MIDDLE, "Second prénom", false);
		String gender = validateText(info.getOldGender(), NEW_GENDER, "Sexe", false);
		String prefix = validateText(info.getOldPrefix(), NEW_PREFIX, "Préfixe", false);
		String suffix = validateText(info.getOldSuffix(), NEW_SUFFIX, "Suffixe", false);
		
		// When the array check finds all six entries blank, nothing was entered. The method
		// returns false and adds an error only when asked to.
		if(ConvertUtils.isBlank(new String[]{firstName, lastName, middleName, gender, 
		    prefix, suffix})){
			if(throwError)
				errors.add("formError",
				       new ActionMessage("At least one of the entries must be different"));
			return false;
		}
		if(!errors.isEmpty())
			return false;
		
		// Only non-empty entries replace the new values, so fields left empty keep the new value
		// seeded from the employee.
		if(!"".equals(firstName))
			info.setNewFirstname(firstName);
		if(!"".equals(lastName))
			info.setNewLastname(lastName);
		if(!"".equals(middleName))
			info.setNewMiddlename(middleName);
		if(!"".equals(gender))
			info.setNewGender(gender);
		if(!"".equals(prefix))
			info.setNewPrefix(prefix);
		if(!"".equals(suffix))
			info.setNewSuffix(suffix);
		
		return true;
	}
	
	private Information fillInformationMovement(){
		Information info = new Information(vb.getBean().getMovement());
		// The birth date is required only when no name field was entered. For example, if all six
		// names are blank, fillCompleteNameMovement returns false, so the date must be non-blank
		// and different from the old one. If one name was typed, the date becomes optional.
		boolean throwErrorIfempty = !fillCompleteNameMovement(info, false);
		if(!errors.isEmpty())
			return null;
		
		String dob = validateText(info.getOldBirthDate(), NEW_DOB, "Date de naissance", throwErrorIfempty);
		if(!errors.isEmpty())
			return null;
		// Stores whatever was submitted, blank included, when the date was optional.
		info.setNewBirthDate(dob);
		
		return info;
	}
	
	private EtatCivil fillEtatCivilMovement(){
		EtatCivil civil = new EtatCivil(vb.getBean().getMovement());
		//fill name
		fillCompleteNameMovement(civil, false);
		if(!errors.isEmpty())
			return null;
		
		//fill status
		String status = validateText(civil.getOldStatus(), NEW_STATUS, "État civil", true);
		if(!errors.isEmpty())
			return null;
		civil.setNewStatus(status);
		
		return civil;
	}
	
	private Frais fillFraisMovement(HttpServletRequest request){
		return fillFraisMovement(new Frais(vb.getBean().getMovement()), request);
	}
	
	private Frais fillFraisMovement(Frais frais, HttpServletRequest request){
		EmployeeVB.validateWage(vb, NEW_ALLOWANCES, errors);
		if(!errors.isEmpty())
			return null;
		
		try {
			// Same flow as the salary: the wage is validated, filled using the old allowances as a
			// base, and traced under "Frais". Exceptions are turned into messages on
			// NEW_ALLOWANCES.
			frais.setNewAllowances(EmployeeVB.fillWage(vb, frais.getOldAllowances(), NEW_ALLOWANCES, request, false));
			
			//trail
			trail(frais.getOldAllowances(), frais.getNewAllowances(), "Frais");
		} catch (Exception e) {
			Utils.toActionMessages(e, errors, NEW_ALLOWANCES);
		}
		return frais;
	}
	
	private AutresFrais fillAutresFraisMovement(HttpServletRequest request){
		return fillAutresFraisMovement(new AutresFrais(vb.getBean().getMovement()), request);
	}
	
	private AutresFrais fillAutresFraisMovement(AutresFrais frais, HttpServletRequest request){
		// The boolean result is treated as "the amount was left empty". It decides below whether a
		// Wage is built and whether activation is allowed.
		boolean isBlank = EmployeeVB.validateWage(vb, NEW_OTHER_ALLOWANCES, errors);
		if(!errors.isEmpty())
			return null;
		boolean activated = ConvertUtils.toBoolean(
				vb.getProperty(NEW_OTHER_ALLOWANCES_ACTIVATED), false);
	    // An activated allowance needs an amount. For example, a checked flag with an empty amount
	    // adds an error and stops. An unchecked flag with an empty amount continues with a null
	    // Wage, which clears the new amount.
	    if(activated && isBlank){
	    	errors.add("property("+NEW_OTHER_ALLOWANCES_ACTIVATED+")error",
				    new ActionMessage("Empty allowances can not be activated", false));
	    	return null;
	    }
		Wage newWage = null;
		if(!isBlank){
			try {
				newWage = EmployeeVB.fillWage(vb, frais.getOldOtherAllowances(), NEW_OTHER_ALLOWANCES, request, false);
			} catch (Exception e) {
				Utils.toActionMessages(e, errors, NEW_OTHER_ALLOWANCES);
			}
		}
		
		if(!errors.isEmpty())
			return null;
		frais.setNewOtherAllowances(newWage);
		trail(frais.getOldOtherAllowances(), 
				frais.getNewOtherAllowances(), "Autres frais");
		
		//description, note, account, activate
		String newDesc = validateText(frais.getOldOtherAllowancesDescription(), 
				NEW_OTHER_ALLOWANCES_DESCR, "Autres frais description", activated);
		String newNote = validateText(frais.getOldOtherAllowancesNote(), 
				NEW_OTHER_ALLOWANCES_NOTE, "Autres frais note", false);
		
		String account = validateText(frais.getOldOtherAllowancesAccountValue(), 
				NEW_OTHER_ALLOWANCES_ACCOUNT, null, activated);
		if(!errors.isEmpty())
			return null;
		// Empty entries keep the new description and note seeded at display, so the trail below
		// compares the old values with those stored values.
		if(!"".equals(newDesc))
			frais.setNewOtherAllowancesDescription(newDesc);
		if(!"".equals(newNote))
			frais.setNewOtherAllowancesNote(newNote);
		trail(frais.getOldOtherAllowancesDescription(), frais.getNewOtherAllowancesDescription(), "Autres frais - description");
		trail(frais.getOldOtherAllowancesNote(), frais.getNewOtherAllowancesNote(), "Autres frais - note");
		
		Account acc = null;
		// A blank account text gives a null account, which clears the new account; otherwise the
		// text is looked up by loadAccount.
		if(!ConvertUtils.isBlank(account))
			acc = loadAccount(account);
		frais.setNewOtherAllowancesAccount(acc);
		trail(frais.getOldOtherAllowancesAccount(), frais.getNewOtherAllowancesAccount(), "Autres frais - compte");
		
		frais.setNewOtherAllowancesActivated(activated);
		trail(frais.getOldOtherAllowancesActivated(), frais.getNewOtherAllowancesActivated(), "Autres frais - activé");
		return frais;
	}
	
	private Subvention fillSubventionMovement(){
		return fillSubventionMovement(new Subvention(vb.getBean().getMovement()));
	}
	
	private Subvention fillSubventionMovement(Subvention subvention){
		// Same blank handling as the other allowances: a blank amount stores a null subsidy. Here,
		// though, the activation flag is stored without any check against the amount.
		boolean isBlank = EmployeeVB.validateMoney(vb, NEW_FIX_SUBSIDY, errors);
		if(!errors.isEmpty())
			return null;
		boolean activated = ConvertUtils.toBoolean(
				vb.getProperty(NEW_SUBSIDY_ACTIVATED), false);
	
		Money newAmount = null;
		if(!isBlank){
			try {
				newAmount = EmployeeVB.fillMoney(vb, NEW_FIX_SUBSIDY);
			} catch (Exception e) {
				Utils.toActionMessages(e, errors, NEW_FIX_SUBSIDY);
			}
		}
		
		if(!errors.isEmpty())
			return null;
		subvention.setNewFixSubsidy(newAmount);
		trail(subvention.getOldFixSubsidy(), subvention.getNewFixSubsidy(), "Subvention fixe");
		
		subvention.setNewSubsidyActivated(activated);
		trail(subvention.isOldSubsidyActivated(), subvention.isNewSubsidyActivated(), "Subventionné");
		
		return subvention;
	}
	
	private String validateText(String old, String name, String desc, boolean throwError){
		// The property is read as a String and returned as is, possibly blank or null.
		String lbl = (String) vb.getProperty(name);
		// Checks run only when throwError is set: a blank value fails with error.required, and a
		// non-blank value equal to old fails with error.not.different. Without throwError nothing
		// is checked.
		if(throwError && ConvertUtils.isBlank(lbl))
			errors.add("property("+name+")error",
				     new ActionMessage("error.required"));
		if(throwError && ConvertUtils.isNotBlank(lbl)){
			if(ConvertUtils.isSame(old, lbl))
				errors.add("property("+name+")error",
					     new ActionMessage("error.not.different"));
		}
		// The trail runs after the checks above, so a value that just failed leaves errors
		// non-empty and no trail entry is recorded.
		if(desc != null)
			trail(old, lbl, desc);
		return lbl;
	}
	
	/**
	 * log any changes in the employee
	 */
	private void trail(Object oValue, Object nValue, String desc){
		// Records only when no error is pending, the movement is already saved, and the values
		// differ by ConvertUtils.isSame. For example, desc "Titre", old "Comptable" and new "Chef"
		// give "Titre: Comptable->Chef". A null or blank side is left empty, as in "Titre:
		// ->Chef".
		if(errors.isEmpty() && vb.getBean().isPersistent() && !ConvertUtils.isSame(oValue, nValue)){
			StringBuilder trail = new StringBuilder(128);
			trail.append(desc).append(": ");
			if(oValue != null && ConvertUtils.isNotBlank(oValue.toString()))
				trail.append(oValue);
			trail.append("->");
			if(nValue != null && ConvertUtils.isNotBlank(nValue.toString()))
				trail.append(nValue);
			vb.getBean().insertAuditTrail(currentUser, "audittrail.modified", trail.toString());
		}
	}
	
	private Department loadDepartment(String key){
		Department dept = null;
		try{
			// The key must parse as a Long. A non-numeric or null key throws
			// NumberFormatException, which becomes a message, and null is returned.
			Long id = Long.valueOf(key);
			dept = (Department) DAOProxy.getInstance(Department.class).load(id);
		}catch(NumberFormatException e){
			Utils.toActionMessages(e, errors);
		}
		return dept;
	}
	
	private Account loadAccount(String codeDesc){
		// Resolves the submitted account text through ViewUtils against the GLAccount DAO.
		return ViewUtils.loadAccount(codeDesc, DAOProxy.getInstance(GLAccount.class));
	}
	
	//static utilities methods
	
	public static void reset(EmployeeMovementVB vb){
		// Sets the four activation flags to "false". The fill methods read the NEW_ flags with
		// toBoolean defaulting to false, so a reset flag and a missing flag both count as off.
		vb.setProperty(NEW_OTHER_ALLOWANCES_ACTIVATED, "false");
		vb.setProperty(OLD_OTHER_ALLOWANCES_ACTIVATED, "false");
		
		vb.setProperty(NEW_SUBSIDY_ACTIVATED, "false");
		vb.setProperty(OLD_SUBSIDY_ACTIVATED, "false");
	}
}
