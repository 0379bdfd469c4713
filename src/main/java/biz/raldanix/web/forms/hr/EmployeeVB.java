/*
 * Struts form bean for creating, editing, searching and validating an employee. populateView
 * copies an Employee entity into string view properties, validate checks the submitted strings and
 * looks for duplicate employees, and populateModel writes them back while recording changes in the
 * employee's audit trail. Insurance, sanction and per-record-type child forms are created on
 * demand, kept in fields, and reset together with this form on each request. Static helpers
 * display, fill and validate Wage and Money values through properties named by appending
 * "_amount", "_currencyCode" and "_frequency" to a base name.
 */
package biz.raldanix.web.forms.hr;

import biz.raldanix.account.Wage;
import biz.raldanix.base.Auditable;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Department;
import biz.raldanix.base.Employee;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.dao.hibernate.HqlJoin;
import biz.raldanix.hr.Absence;
import biz.raldanix.hr.Correspondence;
import biz.raldanix.hr.EmployeeContact;
import biz.raldanix.hr.EmployeeEducation;
import biz.raldanix.hr.EmployeeFamily;
import biz.raldanix.hr.EmployeePhoto;
import biz.raldanix.hr.EmployeeReference;
import biz.raldanix.hr.EmployeeSkill;
import biz.raldanix.hr.EmployeeWorkExperience;
import biz.raldanix.hr.SpokenLanguage;
import biz.raldanix.hr.TimeBenefit;
import biz.raldanix.report.EmployeeComparatorByDepartment;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Frequency;
import biz.raldanix.util.Money;
import biz.raldanix.util.lang.WordUtils;
import biz.raldanix.web.forms.DepartmentVB;
import biz.raldanix.web.forms.PayeeVB;
import biz.raldanix.web.forms.ValidatorHelper;
import biz.raldanix.web.forms.ViewUtils;
import biz.raldanix.web.forms.Viewbean;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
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
import org.apache.struts.upload.FormFile;
import org.apache.struts.util.LabelValueBean;

/**
 * Form bean that manages the employee of an organization.
 *
 */
public class EmployeeVB extends PayeeVB {

  /**
   * Shared by the instance methods and the static fill and validate helpers, which log conversion
   * failures here.
   */
  protected static Log      logger                    = LogFactory.getLog(EmployeeVB.class);

  /**
   * Maps the fully qualified name of a child record class to the form class that createRecordForm
   * instantiates for it. Lookups use recClass.getName(), so a record class is found only if its
   * exact class name was registered in the block below. It is filled once when the class loads and
   * is only read afterwards.
   */
  private static final Map<String, Class> recordForms = new HashMap<String, Class>();

  static {
    recordForms.put(EmployeeContact.class.getName(), EmployeeVBContacts.class);
    recordForms.put(EmployeeFamily.class.getName(), EmployeeVBFamily.class);
    recordForms.put(EmployeeReference.class.getName(), EmployeeVBReference.class);
    recordForms.put(EmployeeEducation.class.getName(), EmployeeVBEducation.class);
    recordForms.put(SpokenLanguage.class.getName(), EmployeeVBSpokenLanguage.class);
    recordForms.put(EmployeeWorkExperience.class.getName(), EmployeeVBWorkExperience.class);
    recordForms.put(EmployeeSkill.class.getName(), EmployeeVBSkill.class);
    recordForms.put(EmployeePhoto.class.getName(), EmployeeVBPhoto.class);
    recordForms.put(TimeBenefit.class.getName(), EmployeeVBTimeBenefit.class);
    recordForms.put(Absence.class.getName(), EmployeeVBAbsence.class);
  }

  // -------------------------------------------------------------------------

  public static final Map<String, String> SECURITY_ROLES = new HashMap<String, String>();

  static {
    // Maps an operation name to the security key that guards it; getSecurityMap hands out a copy.
    // Keys containing a space pair a record type with an operation, for example "photo read" or
    // "absence approve".
    SECURITY_ROLES.put("create", "security.employee.create");
    SECURITY_ROLES.put("read", "security.employee.read");
    SECURITY_ROLES.put("update", "security.employee.update");
    SECURITY_ROLES.put("delete", "security.employee.delete");
    SECURITY_ROLES.put("incinerate", "security.employee.incinerate");
    SECURITY_ROLES.put("deactivate", "security.employee.deactivate");

    SECURITY_ROLES.put("viewSalary", "security.employee.viewSalary");
    SECURITY_ROLES.put("viewAllowances", "security.employee.viewAllowances");
    SECURITY_ROLES.put("manageConsultants", "security.employee.manageConsultants");
    // This is the one entry whose value sits under "security.payee" rather than
    // "security.employee".
    SECURITY_ROLES.put("viewManaged", "security.payee.viewManaged");
    SECURITY_ROLES.put("insurance", "security.employee.insurance");
    SECURITY_ROLES.put("sanction", "security.employee.sanction");

    SECURITY_ROLES.put("manageSubsidies", "security.employee.manageSubsidies");

    // Each child record type has its own read, save and remove keys, matching the record classes
    // registered in recordForms.
    SECURITY_ROLES.put("photo read", "security.employee.photo.read");
    SECURITY_ROLES.put("photo save", "security.employee.photo.save");
    SECURITY_ROLES.put("photo remove", "security.employee.photo.remove");

    SECURITY_ROLES.put("contact read", "security.employee.contact.read");
    SECURITY_ROLES.put("contact save", "security.employee.contact.save");
    SECURITY_ROLES.put("contact remove", "security.employee.contact.remove");

    SECURITY_ROLES.put("reference read", "security.employee.reference.read");
    SECURITY_ROLES.put("reference save", "security.employee.reference.save");
    SECURITY_ROLES.put("reference remove", "security.employee.reference.remove");

    SECURITY_ROLES.put("family read", "security.employee.family.read");
    SECURITY_ROLES.put("family save", "security.employee.family.save");
    SECURITY_ROLES.put("family remove", "security.employee.family.remove");

    SECURITY_ROLES.put("spokenLanguage read", "security.employee.spokenLanguage.read");
    SECURITY_ROLES.put("spokenLanguage save", "security.employee.spokenLanguage.save");
    SECURITY_ROLES.put("spokenLanguage remove", "security.employee.spokenLanguage.remove");

    SECURITY_ROLES.put("skill read", "security.employee.skill.read");
    SECURITY_ROLES.put("skill save", "security.employee.skill.save");
    SECURITY_ROLES.put("skill remove", "security.employee.skill.remove");

    SECURITY_ROLES.put("education read", "security.employee.education.read");
    SECURITY_ROLES.put("education save", "security.employee.education.save");
    SECURITY_ROLES.put("education remove", "security.employee.education.remove");

    SECURITY_ROLES.put("workExperience read", "security.employee.workExperience.read");
    SECURITY_ROLES.put("workExperience save", "security.employee.workExperience.save");
    SECURITY_ROLES.put("workExperience remove", "security.employee.workExperience.remove");

    SECURITY_ROLES.put("timeBenefit read", "security.employee.timeBenefit.read");
    SECURITY_ROLES.put("timeBenefit save", "security.employee.timeBenefit.save");
    SECURITY_ROLES.put("timeBenefit remove", "security.employee.timeBenefit.remove");

    SECURITY_ROLES.put("absence read", "security.employee.absence.read");
    SECURITY_ROLES.put("absence save", "security.employee.absence.save");
    SECURITY_ROLES.put("absence remove", "security.employee.absence.remove");
    // Absences carry an extra approve operation beyond the read, save and remove set that the
    // other record types share.
    SECURITY_ROLES.put("absence approve", "security.employee.absence.approve");

    // Correspondence records use create, read, delete and update instead of save and remove.
    SECURITY_ROLES.put("correspondence record create", "security.employee.correspondence.record.create");
    SECURITY_ROLES.put("correspondence record read", "security.employee.correspondence.record.read");
    SECURITY_ROLES.put("correspondence record delete", "security.employee.correspondence.record.delete");
    SECURITY_ROLES.put("correspondence record update", "security.employee.correspondence.record.update");
  }

  /**
   * Record forms created so far, keyed by record class name. The field stays null until
   * createRecordForm first runs, and reset() walks every value in it.
   */
  private Map<String, EmployeeVBRecord> recordFormsRegistry;
  /**
   * Created by createInsuranceForm and reset along with this form; null until then.
   */
  private EmployeeVBInsurance           insuranceForm;
  /**
   * Created by createSanctionForm and reset along with this form; null until then.
   */
  private EmployeeVBSanction            sanctionForm;
  /**
   * Uploaded photo, exposed as the bean property "imageFile" through getImageFile and setImageFile
   * rather than under its field name.
   */
  protected FormFile                    photoFile;

  /** Default IOC constructor. */
  public EmployeeVB() {
    // The entity class name is passed to PayeeVB, which the base class uses to work with Employee
    // databeans.
    super(Employee.class.getName());
    // These association names are given to the base class as lazy members; the correspondence
    // records among them are later copied in populateView.
    setLazyMembers(new String[]{"auditTrails", "absences", "timeBenefits", "photos", "department",
        "correspondenceRecords"});
    // Browse results are ordered by department through this comparator and loaded by the named
    // query "load_all_employees".
    setComparator(new EmployeeComparatorByDepartment());
    setBrowseQuery("load_all_employees");
  }

  /** {@inheritDoc} */
  public Map<String, String> getSecurityMap() {
    // A fresh map is built on each call so a caller can add or remove entries without altering the
    // shared static SECURITY_ROLES.
    Map<String, String> map = new HashMap<String, String>();
    map.putAll(SECURITY_ROLES);
    return map;
  }

  public void setBean(Employee bean) {
    // Typed wrappers over the base databean; getBean casts, so it fails with a ClassCastException
    // if a non-Employee databean was set.
    setDatabean(bean);
  }

  public Employee getBean() {
    return (Employee) getDatabean();
  }

  public FormFile getImageFile() {
    return this.photoFile;
  }

  public void setImageFile(FormFile photoFile) {
    this.photoFile = photoFile;
  }

  public void setInsuranceForm(EmployeeVBInsurance form) {
    this.insuranceForm = form;
  }

  public EmployeeVBInsurance getInsuranceForm() {
    return this.insuranceForm;
  }

  public EmployeeVBInsurance createInsuranceForm() throws Exception {
    // Any earlier insurance form is replaced. The new one is bound to this employee form before
    // populateView runs, so it can read the employee while populating.
    this.insuranceForm = new EmployeeVBInsurance(this);
    insuranceForm.populateView();
    return this.insuranceForm;
  }

  public void setSanctionForm(EmployeeVBSanction form) {
    this.sanctionForm = form;
  }

  public EmployeeVBSanction getSanctionForm() {
    return this.sanctionForm;
  }

  public EmployeeVBSanction createSanctionForm() throws Exception {
    // Same pattern as createInsuranceForm: the sanction form is replaced, linked to this form,
    // then populated.
    this.sanctionForm = new EmployeeVBSanction(this);
    sanctionForm.populateView();
    return this.sanctionForm;
  }

  public EmployeeVBRecord createRecordForm(Class recClass) throws Exception {
    // The record class is looked up by name. A class with no registered form throws an Exception
    // whose message is the message key given here.
    Class formClass = recordForms.get(recClass.getName());
    if (formClass == null) {
      throw new Exception("error.employee.record.class.notRegistered");
    }
    // newInstance requires the form class to have an accessible no-argument constructor, and the
    // cast requires it to extend EmployeeVBRecord.
    EmployeeVBRecord form = (EmployeeVBRecord) formClass.newInstance();
    // The back-link is set before populateView so the record form can reach this employee form
    // while it populates.
    form.setEmployeeForm(this);

    if (this.recordFormsRegistry == null) {
      this.recordFormsRegistry = new HashMap<String, EmployeeVBRecord>();
    }
    // A form already registered for the same record class is replaced, so there is at most one
    // live form per record type.
    this.recordFormsRegistry.put(recClass.getName(), form);
    // The record form is populated with neither a databean nor a request.
    form.populateView(null, null);
    return form;
  }

  public Map<String, EmployeeVBRecord> getRecordFormsRegistry() {
    return this.recordFormsRegistry;
  }

  public void setRecordFormsRegistry(Map<String, EmployeeVBRecord> recordFormsRegistry) {
    this.recordFormsRegistry = recordFormsRegistry;
  }

  public EmployeeVBRecord getRecordForm(Class recClass) {
    // Returns null both when no record form has been created yet and when none exists for the
    // given class.
    return (this.recordFormsRegistry == null) ? null : this.recordFormsRegistry.get(recClass.getName());
  }

  /** {@inheritDoc} */
  public String getSearchSelectClause() {
    StringBuilder sb = new StringBuilder(254); 
    // The HQL constructor expression builds reduced Employee objects from 15 selected columns.
    // Employee needs a constructor whose parameters match these columns in this order.
    sb.append("SELECT DISTINCT new ").append(Employee.class.getName()).append(
        "(BEAN.key, BEAN.firstName, BEAN.middleName, BEAN.lastName, ");
    sb.append(" BEAN.title, BEAN.type, BEAN.birthDate, BEAN.active, BEAN.managed, BEAN.hiredDate, ");
    // id.number, dept.name and dept.city come from outer joins, so employees with no
    // identification or department still appear, with nulls in those columns.
    sb.append(" BEAN.terminatedDate, BEAN.salary, id.number, dept.name, dept.city) ");
    sb.append(" FROM ").append(Employee.class.getName()).append(" BEAN ");
    // The aliases "id" and "dept" defined here are the ones the search field paths such as
    // "id.number[string]" and "dept.name[...]" refer to.
    sb.append(" LEFT OUTER JOIN BEAN.identification id ");
    sb.append(" LEFT OUTER JOIN BEAN.department dept ");
    return sb.toString();
  }
  
  /** {@inheritDoc} */
  public Map<String, HqlJoin> getSearchJoinRegistry() {

    // Each key is an alias that "$"-prefixed search fields use, for example "$ref.name" uses
    // "ref". Every join here is a left join of a collection on BEAN at order 0, except
    // absApproval.
    Map<String, HqlJoin> map = new HashMap<String, HqlJoin>();
    map.put("contact", HqlJoin.getInstance("contact")
        .property("BEAN.contacts").type(HqlJoin.Type.LEFT).order(0));
    map.put("skill", HqlJoin.getInstance("skill")
        .property("BEAN.skills").type(HqlJoin.Type.LEFT).order(0));
    map.put("lang", HqlJoin.getInstance("lang")
        .property("BEAN.languages").type(HqlJoin.Type.LEFT).order(0));
    map.put("ref", HqlJoin.getInstance("ref")
        .property("BEAN.references").type(HqlJoin.Type.LEFT).order(0));
    map.put("edu", HqlJoin.getInstance("edu")
        .property("BEAN.educations").type(HqlJoin.Type.LEFT).order(0));
    map.put("exp", HqlJoin.getInstance("exp")
        .property("BEAN.experiences").type(HqlJoin.Type.LEFT).order(0));
    map.put("fam", HqlJoin.getInstance("fam")
        .property("BEAN.dependants").type(HqlJoin.Type.LEFT).order(0));
    map.put("ben", HqlJoin.getInstance("ben")
        .property("BEAN.timeBenefits").type(HqlJoin.Type.LEFT).order(0));
    map.put("abs", HqlJoin.getInstance("abs")
        .property("BEAN.absences").type(HqlJoin.Type.LEFT).order(0));
    // The approval join hangs off the "abs" alias rather than BEAN. It has order 1 and parent
    // "abs", so it depends on the absence join being present and ordered before it.
    map.put("absApproval", HqlJoin.getInstance("absApproval")
        .property("abs.approvals").type(HqlJoin.Type.LEFT).parentAlias("abs").order(1));

    return map;
  }

  /** {@inheritDoc} */
  public String getSearchOrderByClause() {
    // DESC applies only to middleName; lastName and firstName sort in the default ascending order.
    return " ORDER BY BEAN.lastName, BEAN.firstName, BEAN.middleName DESC ";
  }

  /** {@inheritDoc} */
  public List<LabelValueBean> getSearchFields() {
    Locale locale = getLocale();
    // Falls back to French/France, while the other getters in this class fall back to
    // Locale.FRENCH, which has no country.
    if (locale == null) {
      locale = new Locale("fr", "FR");
    }

    List<LabelValueBean> fields = new ArrayList<LabelValueBean>();
    // Resources are loaded before i18n is read, as in the other localized getters here.
    loadResources();

    // Each value is a property path followed by a bracketed type tag. Paths prefixed "#" name a
    // composite field class in the brackets, and paths prefixed "$" go through a join alias from
    // getSearchJoinRegistry.
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.firstname"), "BEAN.firstName[string-uppercase]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.lastname"), "BEAN.lastName[string-uppercase]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.idNo"), "id.number[string]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.birthDate"), "BEAN.birthDate[date]"));
    // Age is computed by EmployeeAgeCompositeField over birthDate; the seniority entry further
    // down uses the same class over hiredDate.
    fields.add(new LabelValueBean(i18n.getMessage(locale, "text.age"), "#BEAN.birthDate[biz.raldanix.web.forms.hr.EmployeeAgeCompositeField]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.gender"), "BEAN.gender[string-uppercase]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.title"), "BEAN.title[string-uppercase]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.type"), "BEAN.type[string-uppercase]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.department"), "dept.name[string-uppercase]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.department.city"), "dept.city[string-uppercase]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.department.region"), "dept.region[string-uppercase]"));

    // Entries with an empty label and value divide the list into groups.
    fields.add(new LabelValueBean("", ""));
    // Salary and allowance paths reach into the Wage value's amount and currency;
    // fixedSubsidyAmount below is a Money, so its path has no ".value" step.
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.salary"), "BEAN.salary.value.amount[double]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.currency"), "BEAN.salary.value.currencyCode[string-uppercase]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.allowances"), "BEAN.allowances.value.amount[double]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.allowances.other"), "BEAN.otherallowances.value.amount[double]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.batchEnabled"), "BEAN.batchEnabled[boolean]"));

    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.startDate"), "BEAN.hiredDate[date]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.endDate"), "BEAN.terminatedDate[date]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.payee.deactivationDate"), "BEAN.deactivationDate[date]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "text.seniority.years"), "#BEAN.hiredDate[biz.raldanix.web.forms.hr.EmployeeAgeCompositeField]"));

    fields.add(new LabelValueBean("", ""));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.subsidized"), "BEAN.subsidized[boolean]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.fixedSubsidyAmount"), "BEAN.fixedSubsidyAmount.amount[double]"));

    fields.add(new LabelValueBean("", ""));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "text.notes"), "BEAN.note[string-uppercase]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdDate"), "BEAN.createdDate[date]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdBy"), "BEAN.createdBy[string-uppercase]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedDate"), "BEAN.datestamp[date]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]"));

    fields.add(new LabelValueBean("", ""));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.insurance.option"), "BEAN.insurancePlan[string-uppercase]"));

    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.sanction"), "BEAN.sanctionHours[double]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.sanction.expiration"), "BEAN.sanctionExpirationDate[date]"));

    fields.add(new LabelValueBean("", ""));
    // These labels put a literal English prefix before localized text; the absence entries below
    // use a literal French prefix instead.
    fields.add(new LabelValueBean("Reference: " + i18n.getMessage(locale, "text.name"), "$ref.name[string-uppercase]"));
    fields.add(new LabelValueBean("Skill: " + i18n.getMessage(locale, "text.description"), "$skill.description[string-uppercase]"));
    fields.add(new LabelValueBean("Contact: " + i18n.getMessage(locale, "text.name"), "$contact.name[string-uppercase]"));
    fields.add(new LabelValueBean("Family: " + i18n.getMessage(locale, "text.name"), "$fam.name[string-uppercase]"));
    fields.add(new LabelValueBean("Family: " + i18n.getMessage(locale, "form.employee.relationship"), "$fam.relationship[string-uppercase]"));
    fields.add(new LabelValueBean("Education: " + i18n.getMessage(locale, "form.employee.education.institution"), "$edu.institution[string-uppercase]"));
    fields.add(new LabelValueBean("Work Experience: " + i18n.getMessage(locale, "form.employee.workExperience.employer"), "$exp.employer[string-uppercase]"));
    fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.language"), "$lang.language[string-uppercase]"));

    fields.add(new LabelValueBean("", ""));
    fields.add(new LabelValueBean("Avis d'absence: " + i18n.getMessage(locale, "text.type"), "$abs.type[string-uppercase]"));
    fields.add(new LabelValueBean("Avis d'absence: " + i18n.getMessage(locale, "text.processed"), "$abs.processed[boolean]"));
    fields.add(new LabelValueBean("Avis d'absence: " + i18n.getMessage(locale, "text.fromDate"), "$abs.fromDate[date]"));
    fields.add(new LabelValueBean("Avis d'absence: " + i18n.getMessage(locale, "text.toDate"), "$abs.toDate[date]"));

    // Approval fields go through absApproval, which only works because that alias is joined under
    // "abs".
    fields.add(new LabelValueBean("Avis d'absence: " + i18n.getMessage(locale, "form.payment.field.approval.approved"), "$absApproval.accepted[boolean]"));
    fields.add(new LabelValueBean("Avis d'absence: " + i18n.getMessage(locale, "form.payment.field.approval.rejected"), "$absApproval.rejected[boolean]"));
    fields.add(new LabelValueBean("Avis d'absence: " + i18n.getMessage(locale, "form.payment.field.approval.date"), "$absApproval.date[date]"));
    fields.add(new LabelValueBean("Avis d'absence: " + i18n.getMessage(locale, "form.payment.field.approval.by"), "$absApproval.user.name[string-uppercase]"));
    fields.add(new LabelValueBean("Avis d'absence: " + i18n.getMessage(locale, "form.payment.field.approval.role"), "$absApproval.role.name[string-uppercase]"));

    return fields;
  }

  /**
   * Returns an empty string when there is no salary, whereas getAllowances and getOtherAllowances
   * return null.
   */
  public String getSalary() {
    String salary = "";
    Employee employee = getBean();
    if (employee.getSalary() != null) {
      Locale locale = getLocale();
      if (locale == null) {
        locale = Locale.FRENCH;
      }
      salary = employee.getSalary().toString(locale);
    }
    return salary;
  }

  /**
   * Returns null both when there are no allowances and when their amount is zero, so a zero
   * allowance displays nothing.
   */
  public String getAllowances() {
    String result = null;
    Employee employee = getBean();
    if ((employee.getAllowances() != null) && !employee.getAllowances().getValue().isZero()) {
      Locale locale = getLocale();
      if (locale == null) {
        locale = Locale.FRENCH;
      }
      result = employee.getAllowances().toString(locale);
    }
    return result;
  }

  /**
   * Same rules as getAllowances, applied to the other allowances.
   */
  public String getOtherAllowances() {
    String result = null;
    Employee employee = getBean();
    if ((employee.getOtherAllowances() != null) && !employee.getOtherAllowances().getValue().isZero()) {
      Locale locale = getLocale();
      if (locale == null) {
        locale = Locale.FRENCH;
      }
      result = employee.getOtherAllowances().toString(locale);
    }
    return result;
  }

  /** Returns a localized list of the employee types. */
  public List<LabelValueBean> getEmployeeTypes() {
    // get i18n employee type keys
    List<LabelValueBean> list = new ArrayList<LabelValueBean>();
    loadResources();
    Locale locale = getLocale();
    if (locale == null) {
      locale = Locale.FRENCH;
    }
    // The second argument is the value stored in Employee.type. getEmployeeTypeKey maps stored
    // values back to these message keys.
    list.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.type.regular"), "regulier"));
    // The part-time value must stay identical to the literal compared in getEmployeeTypeKey,
    // because that method matches part-time by string equality.
    list.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.type.parttime"), "\u00c0 mi-temps"));
    list.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.type.temporaire"), "temporaire"));
    list.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.type.stagiaire"), "stagiaire"));
    list.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.type.contractuel"), "contractuel"));
    list.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.type.consultant"), "consultant"));
    return list;
  }

  /**
   * Get the localized key of the type of an employee.
   * @param employee the employee, may be null
   * @return the localized key of the type of the employee.
   */
  public static String getEmployeeTypeKey(Employee employee) {
    String key = null;
    if (employee != null) {
      // The checks run in order and the first matching predicate wins. The result is null for a
      // null employee or for a type that none of them recognizes.
      if (employee.isTypeFulltime()) {
        key = "form.employee.type.regular";
      } else if (employee.isTypeTemporary()) {
        key = "form.employee.type.temporaire";
      } else if (employee.isTypeIntern()) {
        key = "form.employee.type.stagiaire";
      } else if (employee.isTypeContract()) {
        key = "form.employee.type.contractuel";
      } else if (employee.isTypeConsultant()) {
        key = "form.employee.type.consultant";
      } else if ("\u00c0 mi-temps".equals(employee.getType())) {
        key = "form.employee.type.parttime";
      }
    }
    return key;
  }

  /** Get the type of the current employee. */
  public String getEmployeeType() {
    loadResources();
    String type = "";
    // An empty string is returned when no key matches.
    String key = getEmployeeTypeKey(getBean());
    if (key != null) {
      // getLocale() is passed as is here, without the French fallback that getEmployeeTypes
      // applies.
      type  = i18n.getMessage(getLocale(), key);
    }
    return type;
  }

  /**
   * Get the key representing the marital status of an employee.
   * @return the key representing the marital status
   */
  public static String getMaritalStatusKey(Employee employee) {
    String key = null;
    if (employee != null) {
      // The first matching predicate decides the key; the result is null for a null employee or
      // for an unmatched status.
      if (employee.isMarried()) {
        key = "text.maritalstatus.married";
      } else if (employee.isSingle()) {
        key = "text.maritalstatus.single";
      } else if (employee.isWidowed()) {
        key = "text.maritalstatus.widow";
      } else if (employee.isInLivingRelationship()) {
        key = "text.maritalstatus.unionLibre";
      } else if (employee.isDivorced()) {
        key = "text.maritalstatus.divorced";
      }
    }
    return key;
  }

  /** Returns the marital status of the current employee. */
  public String getMaritalStatus() {
    loadResources();
    String status = "";
    String key = getMaritalStatusKey(getBean());
    if (key != null) {
      // As in getEmployeeType, the locale is passed without a fallback, and an empty string is
      // returned when no key matches.
      status = i18n.getMessage(getLocale(), key);
    }
    return status;
  }

  /** Prepare a list of employee marital status for display. */
  public List<LabelValueBean> getMaritalStatusList() {
    loadResources();
    Locale locale = getLocale();
    List<LabelValueBean> statusList = new ArrayList<LabelValueBean>();
    // The list follows the enum's declaration order. Its values are status.toString(), which
    // populateModel turns back into a constant with valueOf, so the round trip works only while
    // toString returns the constant name.
    for (Employee.MaritalStatus status : Employee.MaritalStatus.values()) {
      statusList.add(new LabelValueBean(i18n.getMessage(locale, status.getI18nKey()), status.toString()));
    }
    return statusList;
  }

  /** {@inheritDoc} */
  public List<LabelValueBean> getFrequencies() {
    // Frequency options come from ViewUtils, using the bundle that loadResources returns.
    return ViewUtils.getFrequencies(loadResources(), getLocale());
  }

  /** Returns a list of all department from the database. */
  public List<LabelValueBean> getDepartments() {
    // Queries every department through the DAO on each call.
    return DepartmentVB.getAllDepartments(getDAO());
  }

  /** {@inheritDoc} */
  public void reset(ActionMapping mapping, HttpServletRequest request) {
    // Base reset first, then the locale, then each sub-form and record form, so nested forms are
    // cleared on the same request.
    super.reset(mapping, request);
    resetLocale(request);
    if (this.insuranceForm != null) {
      this.insuranceForm.reset(mapping, request);
    }
    if (this.sanctionForm != null) {
      this.sanctionForm.reset(mapping, request);
    }
    if (this.recordFormsRegistry != null) {
      for (EmployeeVBRecord recordForm : this.recordFormsRegistry.values()) {
        recordForm.reset(mapping, request);
      }
    }
    // Checkbox properties are forced to "false" because an unchecked HTML checkbox is not
    // submitted; without this, a box the user cleared would keep its previous "true".
    setProperty("signer", "false");
    setProperty("otherAllowancesActivated", "false");
    setProperty("subsidized", "false");
  }

    /** {@inheritDoc} */
    @Override
    public void populateView(Databean databean, HttpServletRequest request) throws Exception {
        // A supplied databean is adopted. Otherwise initialize() sets up the bean, and the form
        // works on that one.
        if (databean != null) {
            setDatabean(databean);
        } else {
            initialize();
        }
        Employee employee = getBean();
        setProperty("prefix", employee.getPrefix());
        setProperty("firstName", employee.getFirstName());
        setProperty("lastName", employee.getLastName());
        setProperty("middleName", employee.getMiddleName());
        setProperty("suffix", employee.getSuffix());
        // Enum fields are stored as their toString text, or null when unset; populateModel
        // converts them back through logChanges.
        setProperty("gender", employee.getGender() == null ? null : employee.getGender().toString());
        setProperty("title", employee.getTitle());
        // Dates are written in escape format, which validate parses with ESCAPE_DATE_PATTERN and
        // populateModel compares against when logging changes.
        setProperty("birthDate", ConvertUtils.toEscape(employee.getBirthDate()));
        setProperty("hiredDate", ConvertUtils.toEscape(employee.getHiredDate()));
        setProperty("terminatedDate", ConvertUtils.toEscape(employee.getTerminatedDate()));
        setProperty("birthPlace", employee.getBirthPlace());
        setProperty("nationality", employee.getNationality());
        setProperty("maritalStatus", employee.getMaritalStatus() == null ? null : employee.getMaritalStatus().toString());
        // Each wage expands into the three properties "_amount", "_currencyCode" and "_frequency"
        // under its base name.
        displayWage(this, employee.getSalary(), "salary");
        displayWage(this, employee.getAllowances(), "allowances");
        setProperty("type", employee.getType());
        // The department key is kept as a string; populateDepartment parses it back with
        // Long.valueOf.
        setProperty("department", employee.getDepartment() == null ? "" : employee
                .getDepartment().getKey().toString());
        // The identification fields fall back to empty strings when the employee has no
        // identification.
        setProperty("identification_number", employee.getIdentification() == null ? "" : employee
                .getIdentification().getNumber());
        setProperty("identification_type", employee.getIdentification() == null ? "" : employee
                .getIdentification().getType());
        setProperty("identification_country", employee.getIdentification() == null ? "" : employee
                .getIdentification().getCountry());
        display(employee.getAddress());
        setProperty("signer", String.valueOf(employee.isSigner()));
        setProperty("sigMacroId", employee.getSigMacroId());
        setProperty("email", employee.getEmail());
        setProperty("strict", String.valueOf(employee.isStrict()));
        setProperty("batchEnabled", String.valueOf(employee.isBatchEnabled()));
        setProperty("managed", String.valueOf(employee.isManaged()));
        setProperty("deactivationDate", ConvertUtils.toEscape(employee.getDeactivationDate()));
        displayWage(this, employee.getOtherAllowances(), "otherAllowances");
        setProperty("otherAllowancesExpenseAccount", display(employee.getOtherAllowancesExpenseAccount()));
        setProperty("otherAllowancesActivated", String.valueOf(employee.isOtherAllowancesActivated()));
        setProperty("otherAllowancesDescription", employee.getOtherAllowancesDescription());
        setProperty("otherAllowancesNote", employee.getOtherAllowancesNote());
        setProperty("preferredPayAccount", display(employee.getPreferredPayAccount()));
        setProperty("subsidized", String.valueOf(employee.isSubsidized()));
        if (employee.getFixedSubsidyAmount() != null) {
            setProperty("fixedSubsidyAmount_currencyCode", employee.getFixedSubsidyAmount().getCurrencyCode());
            // The amount is formatted with the pattern #,##0.00, which can insert grouping commas;
            // populateModel and validate strip commas before Double.parseDouble.
            setProperty("fixedSubsidyAmount", employee.getFixedSubsidyAmount().amountAsString("#,##0.00"));
        } else {
            setProperty("fixedSubsidyAmount_currencyCode", "");
            setProperty("fixedSubsidyAmount", "");
        }
        setProperty("note", employee.getNote());
        // After the correspondences are loaded, the form's record list is rebuilt as a new
        // LinkedList filled from the entity's collection, so changes to the form list do not touch
        // the entity's collection.
        loadCorrespondences();
        correspondenceRecords = new LinkedList<>();
        if (employee.getCorrespondenceRecords() != null) {
            correspondenceRecords.addAll(employee.getCorrespondenceRecords());
        }

        // setDefaults runs last so its defaults overwrite the properties just set for a new
        // employee. setActionTask(null) clears any pending task.
        setDefaults();
        setActionTask(null);
    }

    /** {@inheritDoc} */
    @Override
    protected void setDefaults() {
        super.setDefaults();
        // Only non-persistent employees get defaults: the nationality, the salary currency "HTG"
        // and a monthly salary frequency replace what displayWage wrote.
        if (!getDatabean().isPersistent()) {
            setProperty("nationality", "Haïtienne");
            setProperty("salary_currencyCode", "HTG");
            setProperty("salary_frequency", "monthly");
        }
    }

  /**
   * A null wage blanks all three properties; a wage with no frequency blanks only the frequency
   * property.
   */
  public static void displayWage(Viewbean view, Wage wage, String property) {
    if (wage != null) {
      displayMoney(view, wage.getValue(), property);
      if (wage.getFrequency() != null) {
        view.setProperty(property + "_frequency", wage.getFrequency().getValue());
      } else {
        view.setProperty(property + "_frequency", "");
      }
    } else {
      view.setProperty(property + "_currencyCode", "");
      view.setProperty(property + "_amount", "");
      view.setProperty(property + "_frequency", "");
    }
  }

  /**
   * Writes the currency code and the formatted amount, or blanks both properties when money is
   * null.
   */
  public static void displayMoney(Viewbean view, Money money, String property) {
    if (money != null) {
      view.setProperty(property + "_currencyCode", money.getCurrencyCode());
      view.setProperty(property + "_amount", money.amountAsString("#,##0.00"));
    } else {
      view.setProperty(property + "_currencyCode", "");
      view.setProperty(property + "_amount", "");
    }
  }

    /** {@inheritDoc} */
    @Override
    public void populateModel(HttpServletRequest request, ActionMessages errors) throws Exception {
        logger.debug(">populateModel(): populating the employee object...");
        Employee employee = getBean();

        // sb collects "label: old --> new" entries from the logChanges calls and is written to the
        // audit trail at two points in this method.
        StringBuilder sb = new StringBuilder(256);
        // The middle name, prefix, suffix and gender are updated whether or not the employee is
        // active.
        String text = stripBlanks((String) getProperty("middleName"));
        ViewUtils.logChanges(employee, text, employee.getMiddleName(), "Second prénom", sb);
        employee.setMiddleName(text);

        text = stripBlanks((String) getProperty("prefix"));
        ViewUtils.logChanges(employee, text, employee.getPrefix(), "Préfixe", sb);
        employee.setPrefix(text);

        text = stripBlanks((String) getProperty("suffix"));
        ViewUtils.logChanges(employee, text, employee.getSuffix(), "Suffixe", sb);
        employee.setSuffix(text);

        // The private overload turns the submitted text into an Employee.Gender and logs the
        // change with French labels.
        employee.setGender(logChanges(employee, stripBlanks((String) getProperty("gender")),
                employee.getGender(), "Sexe", sb));

        // Name changes go into a separate audit entry keyed "audittrail.name.modified". The buffer
        // is then started again so these changes are not repeated in the general entry at the end;
        // a length above 1 means something was logged.
        if (employee.isPersistent() && (sb.length() > 1)) {
            employee.insertAuditTrail(request.getRemoteUser(),
                    "audittrail.name.modified", sb.toString());
            sb = new StringBuilder(256);
        }

        // these fields are filled only when the employee is not active
        // or is not persistent
        if (!employee.isActive() || !employee.isPersistent()) {
            // For an active, persisted employee, the submitted last name, first name, title,
            // allowance settings, subsidy, type, wages, department and marital status are ignored
            // without any error.
            text = stripBlanks((String) getProperty("lastName"));
            ViewUtils.logChanges(employee, text, employee.getLastName(), "Nom", sb);
            employee.setLastName(text);

            text = stripBlanks((String) getProperty("firstName"));
            ViewUtils.logChanges(employee, text, employee.getFirstName(), "Prénom", sb);
            employee.setFirstName(text);

            text = stripBlanks((String) getProperty("title"));
            ViewUtils.logChanges(employee, text, employee.getTitle(), "Titre", sb);
            employee.setTitle(text);

            // Checkbox text becomes a boolean that defaults to false, which matches the "false"
            // that reset() stores for unchecked boxes.
            text = stripBlanks((String) getProperty("otherAllowancesActivated"));
            ViewUtils.logChanges(employee, ConvertUtils.toBoolean(text, false),
                    employee.isOtherAllowancesActivated(), "Autre frais activé", sb);
            employee.setOtherAllowancesActivated(ConvertUtils.toBoolean(text, false));

            text = stripBlanks((String) getProperty("otherAllowancesDescription"));
            ViewUtils.logChanges(employee, text, employee.getOtherAllowancesDescription(), "Autre frais description", sb);
            employee.setOtherAllowancesDescription(text);

            text = stripBlanks((String) getProperty("otherAllowancesNote"));
            ViewUtils.logChanges(employee, text, employee.getOtherAllowancesNote(), "Autre frais note", sb);
            employee.setOtherAllowancesNote(text);

            employee.setOtherAllowancesExpenseAccount(fillAccount(employee,
                    employee.getOtherAllowancesExpenseAccount(), "otherAllowancesExpenseAccount", request));

            text = stripBlanks((String) getProperty("subsidized"));
            ViewUtils.logChanges(employee, ConvertUtils.toBoolean(text, false),
                    employee.isSubsidized(), "Subventionné", sb);
            employee.setSubsidized(ConvertUtils.toBoolean(text, false));

            // The subsidy changes only when both the amount and the currency are non-blank; if
            // either is blank, the stored subsidy is left as it was.
            String subsidyAmount = stripBlanks((String) getProperty("fixedSubsidyAmount"));
            String subsidyCurrency = stripBlanks((String) getProperty("fixedSubsidyAmount_currencyCode"));

            if (!isBlank(subsidyAmount) && !isBlank(subsidyCurrency)) {
                try {
                    // Grouping commas are removed first; for example "1,500.00" parses to 1500.0.
                    double amount = Double.parseDouble(subsidyAmount.replaceAll(",", ""));
                    // A negative amount adds a form error and leaves the entity's subsidy
                    // unchanged.
                    if (amount < 0) {
                        errors.add("property(fixedSubsidyAmount)error", new ActionMessage("error.number.negative"));
                    } else {
                        Money money = Money.getInstance(amount, subsidyCurrency);
                        ViewUtils.logChanges(employee, money,
                                employee.getFixedSubsidyAmount(), "Subvention fix", sb);
                        // A zero subsidy is stored as null rather than as a zero amount.
                        if (money.isZero()) {
                            employee.setFixedSubsidyAmount(null);
                        } else {
                            employee.setFixedSubsidyAmount(money);
                        }
                    }
                } catch (NumberFormatException nfe) {
                    logger.error("Error converting fixedSubsidyAmount", nfe);
                    errors.add("property(fixedSubsidyAmount)error", new ActionMessage("error.number.format"));
                }
            }

            text = stripBlanks((String) getProperty("type"));
            ViewUtils.logChanges(employee, text, employee.getType(), "Type", sb);
            employee.setType(text);

            // Can throw when an amount cannot be parsed, which aborts the rest of populateModel.
            populateWages(employee, request);

            // Requires the department property to hold a numeric key; validate rejects a blank one
            // beforehand.
            populateDepartment(employee, request);

            employee.setMaritalStatus(logChanges(employee, stripBlanks((String) getProperty("maritalStatus")),
                    employee.getMaritalStatus(), "État civil", sb));
        }

        // The fields from here on are always copied, whatever the employee's active state.
        text = stripBlanks((String) getProperty("signer"));
        ViewUtils.logChanges(employee, ConvertUtils.toBoolean(text, false), employee.isSigner(), "Signer", sb);
        employee.setSigner(ConvertUtils.toBoolean(text, false));

        text = stripBlanks((String) getProperty("sigMacroId"));
        ViewUtils.logChanges(employee, text, employee.getSigMacroId(), "Sig MacroId", sb);
        employee.setSigMacroId(text);

        text = stripBlanks((String) getProperty("nationality"));
        ViewUtils.logChanges(employee, text, employee.getNationality(), "Nationalité", sb);
        employee.setNationality(text);

        text = stripBlanks((String) getProperty("birthPlace"));
        ViewUtils.logChanges(employee, text, employee.getBirthPlace(), "Lieu de naissance", sb);
        employee.setBirthPlace(text);

        // The change is logged by comparing the submitted text with the stored date in escape
        // format, so an unchanged date adds no entry; the text is then parsed with
        // ConvertUtils.toDate.
        text = stripBlanks((String) getProperty("birthDate"));
        ViewUtils.logChanges(employee, text, ConvertUtils.toEscape(employee.getBirthDate()), "Date de naissance", sb);
        employee.setBirthDate(ConvertUtils.toDate(text));

        text = stripBlanks((String) getProperty("hiredDate"));
        ViewUtils.logChanges(employee, text, ConvertUtils.toEscape(employee.getHiredDate()), "Date embauchement", sb);
        employee.setHiredDate(ConvertUtils.toDate(text));

        text = stripBlanks((String) getProperty("email"));
        ViewUtils.logChanges(employee, text, employee.getEmail(), "Courielle", sb);
        employee.setEmail(text);

        text = stripBlanks((String) getProperty("strict"));
        ViewUtils.logChanges(employee, ConvertUtils.toBoolean(text, false), employee.isStrict(), "Stricte", sb);
        employee.setStrict(ConvertUtils.toBoolean(text, false));

        text = stripBlanks((String) getProperty("managed"));
        ViewUtils.logChanges(employee, ConvertUtils.toBoolean(text, false), employee.isManaged(), "Managed", sb);
        employee.setManaged(ConvertUtils.toBoolean(text, false));

        text = stripBlanks((String) getProperty("batchEnabled"));
        ViewUtils.logChanges(employee, ConvertUtils.toBoolean(text, false),
                employee.isBatchEnabled(), "Incluez dans des payrolls", sb);
        employee.setBatchEnabled(ConvertUtils.toBoolean(text, false));

        employee.setPreferredPayAccount(fillAccount(employee, employee.getPreferredPayAccount(), "preferredPayAccount", request));

        fillIdentification(employee, request);
        fillAddress(employee, request);
        // The note is replaced without an audit entry.
        employee.setNote(stripBlanks((String) getProperty("note")));

        // Remaining changes of a persisted employee go into one "audittrail.modified" entry. A new
        // employee is always saved inactive, so its guarded fields stay editable until it is
        // activated.
        if (employee.isPersistent()) {
            if (sb.length() > 1) {
                employee.insertAuditTrail(request.getRemoteUser(), "audittrail.modified", sb.toString());
            }
        } else {
            employee.setActive(false);
        }

        // Stamps the bean with the remote user after all fields are set.
        employee.stampBean(request.getRemoteUser());
    }

  /**
   * The submitted text is compared with the old value's toString. If they differ, the text becomes
   * a constant through valueOf, which throws IllegalArgumentException for an unknown name, and
   * null text clears the status. For persisted entities the change is written to sb using French
   * labels. If they match, the old value is returned unchanged.
   */
  private Employee.MaritalStatus logChanges(Databean entity, Object newValue,
      Employee.MaritalStatus oldValue, String label, StringBuilder sb) {
    Employee.MaritalStatus result = null;
    if (!ConvertUtils.isSame(newValue, (oldValue == null) ? null : oldValue.toString())) {
      if (newValue != null) {
        result = Employee.MaritalStatus.valueOf(newValue.toString());
      }
      if (entity.isPersistent()) {
        // The "; " separator is added only when earlier entries exist, so the first entry has no
        // leading separator.
        if (sb.length() > 1) {
          sb.append("; ");
        }
        if (label != null) {
          sb.append(label.concat(": "));
        }
        if (oldValue != null) {
          sb.append(i18n.getMessage(Locale.FRENCH, oldValue.getI18nKey()));
        }
        sb.append(" --> ");
        if (result != null) {
          sb.append(i18n.getMessage(Locale.FRENCH, result.getI18nKey()));
        }
      }
    } else {
      result = oldValue;
    }

    return result;
  }

  /**
   * Same logic as the marital-status overload, applied to Employee.Gender.
   */
  private Employee.Gender logChanges(Databean entity, Object newValue,
      Employee.Gender oldValue, String label, StringBuilder sb) {
    Employee.Gender result = null;
    if (!ConvertUtils.isSame(newValue, (oldValue == null) ? null : oldValue.toString())) {
      if (newValue != null) {
        result = Employee.Gender.valueOf(newValue.toString());
      }
      if (entity.isPersistent()) {
        if (sb.length() > 1) {
          sb.append("; ");
        }
        if (label != null) {
          sb.append(label.concat(": "));
        }
        if (oldValue != null) {
          sb.append(i18n.getMessage(Locale.FRENCH, oldValue.getI18nKey()));
        }
        sb.append(" --> ");
        if (result != null) {
          sb.append(i18n.getMessage(Locale.FRENCH, result.getI18nKey()));
        }
      }
    } else {
      result = oldValue;
    }

    return result;
  }

  /**
   * Long.valueOf throws NumberFormatException on a blank or non-numeric key, which is wrapped in
   * an Exception. A new employee always loads its department; a persisted one reloads it and
   * records "old--> new" only when the key differs.
   */
  private void populateDepartment(Employee employee, HttpServletRequest request) throws Exception {
    try {
      Long key = Long.valueOf((String) getProperty("department"));
      if (!employee.isPersistent() || !key.equals(employee.getDepartment().getKey())) {
        Department dept = (Department) getDAO(Department.class).load(key);
        if (employee.isPersistent()) {
          employee.insertAuditTrail(request.getRemoteUser(),
              "audittrail.department.changed",
              employee.getDepartment().toString().concat("--> ").concat(dept.toString()));
        }
        employee.setDepartment(dept);
      }
    } catch (NumberFormatException e) {
      logger.error("populateDepartment() NFE converting type of department key", e);
      throw new Exception("populateDepartment(): department key conversion failed", e);
    }
  }

  /**
   * Populate the salary, the allowances and the other allowances of an employee.
   *
   * @param employee the employee being updated
   * @param request the http request
   * @throws Exception if an amount cannot be converted
   */
  private void populateWages(Employee employee, HttpServletRequest request) throws Exception {
    // All three wages are filled with auditing on. Each may come back null, which clears that wage
    // on the employee.
    logger.debug(">populateWages(): populating the salary...");
    employee.setSalary(fillWage(this, employee.getSalary(), "salary", request, true));

    logger.debug(">populateWages(): populating the allowances...");
    employee.setAllowances(fillWage(this, employee.getAllowances(), "allowances", request, true));

    logger.debug(">populateWages(): populating the otherAllowances...");
    employee.setOtherAllowances(fillWage(this, employee.getOtherAllowances(), "otherAllowances", request, true));
  }

  /**
   * Fill the given wage based on the given view bean property. i.e. populate the Wage object with
   * properties that contain the prefix.
   */
  public static Wage fillWage(Viewbean view, Wage wage, String property, HttpServletRequest request, boolean audit)
  throws Exception {
    // Returns null, which clears the wage in the caller, when any of the amount, currency or
    // frequency is blank. Otherwise it updates the passed wage in place, or a new one, and may add
    // an audit entry.
    Wage newWage = null;
    String amount = (String) view.getProperty(property + "_amount");
    String currencyCode = (String) view.getProperty(property + "_currencyCode");
    String frequency = (String) view.getProperty(property + "_frequency");
    if (ConvertUtils.isBlank(amount) || ConvertUtils.isBlank(currencyCode) || ConvertUtils.isBlank(frequency)) {
      return newWage;
    }

    currencyCode = view.getProperty(property + "_currencyCode").toString();
    try {
      // The existing Wage is modified in place, so a replica is taken first to keep the old text
      // for the audit comparison.
      newWage = wage;
      Wage oldWage = null;
      if (newWage == null) {
        newWage = new Wage();
      } else {
        oldWage = newWage.replica();
      }
      // Commas are stripped before parsing; for example "12,500.00" gives 12500.0.
      double amt = Double.parseDouble(view.getProperty(property + "_amount").toString().replaceAll(",", ""));
      // A zero amount resets the wage to null, and no frequency is applied.
      if (Double.compare(amt, 0.0) == 0) {
        newWage = null;  // reset the wage
      } else {
        Money money = new Money(amt, currencyCode);
        // The value is replaced only when the new Money differs from the current one.
        if (!money.equals(newWage.getValue())) {
          newWage.setValue(money);
        }
      }
      if (newWage != null) {
        // The frequency text is stripped and turned into a Frequency through
        // Frequency.getInstance.
        newWage.setFrequency(Frequency.getInstance(ConvertUtils.stripBlanks((String) view
            .getProperty(property + "_frequency"))));
      }

      String text1 = (newWage == null) ? null : newWage.toString();
      String text2 = (oldWage == null) ? null : oldWage.toString();
      // An audit entry is written only for a persisted, Auditable databean, with audit enabled and
      // old and new text that differ. For the property "salary" it reads "Salary: old-->new" under
      // the key "audittrail.employee.salary.modified".
      if (view.getDatabean().isPersistent()) {
        if (audit && !ConvertUtils.isSame(text2, text1)) {
          if (view.getDatabean() instanceof Auditable) {
            StringBuilder sb = new StringBuilder(256);
            if (sb.length() > 1) {
              sb.append("; ");
            }
            sb.append(WordUtils.capitalize(property));
            sb.append(": ");
            if (!ConvertUtils.isBlank(text2)) {
              sb.append(text2);
            }
            sb.append("-->").append(text1);
            ((Auditable) view.getDatabean()).insertAuditTrail(request.getRemoteUser(), "audittrail.employee." + property + ".modified", sb.toString());
          }
        }
      }
    } catch (NumberFormatException nfe) {
      // A parse failure is rethrown as an Exception; validateWage normally reports the same bad
      // input earlier as a form error.
      logger.error("fillWage(): Error converting the " + property + " amount", nfe);
      throw new Exception("Error converting the " + property + " amount", nfe);
    }
    return newWage;
  }

  /**
   * Fill the given money object based on the given view bean property. i.e. populate the money
   * object with properties that contain the prefix.
   */
  public static Money fillMoney(Viewbean view, String property) throws Exception {
    // Uses the same rules as fillWage for two properties and writes no audit: a blank amount or
    // currency gives null, and a zero amount gives null.
    Money money = null;
    String amount = (String) view.getProperty(property + "_amount");
    String currencyCode = (String) view.getProperty(property + "_currencyCode");
    if (ConvertUtils.isBlank(amount) || ConvertUtils.isBlank(currencyCode)) {
      return null;
    }

    currencyCode = view.getProperty(property + "_currencyCode").toString();
    try {
      double amt = Double.parseDouble(view.getProperty(property + "_amount").toString().replaceAll(",", ""));
      if (Double.compare(amt, 0.0) == 0) {
        money = null;  // reset
      } else {
        money = Money.getInstance(amt, currencyCode);
      }
    } catch (NumberFormatException nfe) {
      logger.error("fillMoney(): Error converting the " + property + " amount", nfe);
      throw new Exception("Error converting the " + property + " amount", nfe);
    }
    return money;
  }

    /** {@inheritDoc} */
    public ActionMessages validateActivation() {
        // Activation needs a salary whose value exists and is strictly positive; a missing, zero
        // or negative salary adds one form-level error.
        ActionMessages errors = new ActionMessages();

        Employee employee = getBean();
        if ((employee.getSalary() == null) || (employee.getSalary().getValue() == null)
                || employee.getSalary().getValue().isZero() || employee.getSalary().getValue().isNegative()) {
            errors.add("formError", new ActionMessage("error.employee.salary.required"));
        }

        return errors;
    }

    /** {@inheritDoc} */
    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        ActionErrors errors = new ActionErrors();

        Date birthDate = null;
        if (!isBlank((String) getProperty("birthDate"))) {
            // The birth date is parsed with ESCAPE_DATE_PATTERN, the format populateView writes,
            // and unparsable text gives a format error.
            birthDate = ConvertUtils.getDate((String) getProperty("birthDate"), ConvertUtils.ESCAPE_DATE_PATTERN);
            if (birthDate == null) {
                errors.add("property(birthDate)", new ActionMessage("error.date.format"));
            } else {
                // Accepted ages run from 16 to 99 inclusive. The literal French messages are used
                // with resource=false, so they are shown as text rather than looked up as keys.
                int age = ConvertUtils.getYears(birthDate);
                if (age < 16) {
                    errors.add("property(birthDate)", new ActionMessage("Trop jeune", false));
                } else if (age > 99) {
                    errors.add("property(birthDate)", new ActionMessage("Trop vieux", false));
                }
            }
        }

        // PRIMARY EMPLOYEE FIELDS
        String fn = stripBlanks((String) getProperty("firstName"));
        // The required fields are checked even for an active employee whose names, type, title and
        // department populateModel will ignore.
        if (isBlank(fn)) {
            errors.add("property(firstName)", new ActionMessage("error.required"));
        }

        String ln = stripBlanks((String) getProperty("lastName"));
        if (isBlank(ln)) {
            errors.add("property(lastName)", new ActionMessage("error.required"));
        }

        if (isBlank((String) getProperty("type"))) {
            errors.add("property(type)", new ActionMessage("error.required"));
        }

        if (isBlank((String) getProperty("title"))) {
            errors.add("property(title)", new ActionMessage("error.required"));
        }

        if (isBlank((String) getProperty("department"))) {
            errors.add("property(department)", new ActionMessage("error.required"));
        }

        logger.debug(">validate(): validating the salary...");
        // The return values of validateWage are not used; only the errors it adds count.
        validateWage(this, "salary", errors);

        logger.debug(">validate(): validating the allowances...");
        validateWage(this, "allowances", errors);

        logger.debug(">validate(): validating the otherAllowances...");
        validateWage(this, "otherAllowances", errors);

        // When other allowances are activated, all three wage properties and the note become
        // required, on top of what validateWage already checked.
        if (ConvertUtils.toBoolean(getProperty("otherAllowancesActivated"), false)) {
            if (isBlank((String) getProperty("otherAllowances_amount"))) {
                errors.add("property(otherAllowances_amount)error", new ActionMessage("error.required"));
            }
            if (isBlank((String) getProperty("otherAllowances_currencyCode"))) {
                errors.add("property(otherAllowances_currencyCode)error", new ActionMessage("error.required"));
            }
            if (isBlank((String) getProperty("otherAllowances_frequency"))) {
                errors.add("property(otherAllowances_frequency)error", new ActionMessage("error.required"));
            }
            if (isBlank((String) getProperty("otherAllowancesNote"))) {
                errors.add("property(otherAllowancesNote)", new ActionMessage("error.required"));
            }
        }

        logger.debug(">validate(): validating the subsidy...");
        // The subsidy needs both its amount and its currency, or neither. A present amount must
        // parse after commas are removed and must not be negative, which matches the checks in
        // populateModel.
        String subsidyAmount = stripBlanks((String) getProperty("fixedSubsidyAmount"));
        String subsidyCurrency = stripBlanks((String) getProperty("fixedSubsidyAmount_currencyCode"));
        if (isBlank(subsidyAmount) && !isBlank(subsidyCurrency)) {
            errors.add("property(fixedSubsidyAmount)error", new ActionMessage("error.required"));
        } else if (!isBlank(subsidyAmount) && isBlank(subsidyCurrency)) {
            errors.add("property(fixedSubsidyAmount_currencyCode)error", new ActionMessage("error.required"));
        } else if (!isBlank(subsidyAmount)) {
            try {
                double amount = Double.parseDouble(subsidyAmount.replaceAll(",", ""));
                if (amount < 0) {
                    errors.add("property(fixedSubsidyAmount)error", new ActionMessage("error.number.negative"));
                }
            } catch (NumberFormatException nfe) {
                logger.error("Error converting fixedSubsidyAmount", nfe);
                errors.add("property(fixedSubsidyAmount)error", new ActionMessage("error.number.format"));
            }
        }

        logger.debug(">validate(): validating currencies...");
        // verify if the currencies are the same -- take the salary currency as the reference
        String salaryCurrency = stripBlanks((String) getProperty("salary_currencyCode"));
        if (!isBlank(salaryCurrency)) {
            String allowanceCurrency = stripBlanks((String) getProperty("allowances_currencyCode"));
            if (!isBlank(allowanceCurrency) && !salaryCurrency.equals(allowanceCurrency)) {
                errors.add("property(allowances_currencyCode)error", new ActionMessage("error.invalid"));
            }
            String otherAllowanceCurrency = stripBlanks((String) getProperty("otherAllowances_currencyCode"));
            if (!isBlank(otherAllowanceCurrency) && !salaryCurrency.equals(otherAllowanceCurrency)) {
                errors.add("property(otherAllowances_currencyCode)error", new ActionMessage("error.invalid"));
            }
            String subsidyCurrency0 = stripBlanks((String) getProperty("fixedSubsidyAmount_currencyCode"));
            if (!isBlank(subsidyCurrency0) && !salaryCurrency.equals(subsidyCurrency0)) {
                errors.add("property(fixedSubsidyAmount_currencyCode)error", new ActionMessage("error.invalid"));
            }
        }
        // A strict employee must name a preferred pay account.
        if (ConvertUtils.toBoolean(getProperty("strict"), false)) {
            if (isBlank((String) getProperty("preferredPayAccount"))) {
                errors.add("property(preferredPayAccount)", new ActionMessage("error.required"));
            }
        }
        ValidatorHelper.validateCrossSiteScripting(errors, stripBlanks((String) getProperty("note")), "property(note)", true);

        // skip the duplicate checks when the fields are not valid
        if (!errors.isEmpty()) {
            return errors;
        }

        // Duplicate identification numbers are checked only when one was entered; for a persisted
        // employee the query excludes its own key.
        String idno = stripBlanks((String) getProperty("identification_number"));
        DAOProxy dao = getDAO(Employee.class);
        if (!isBlank(idno) && exists(idno, dao)) {
            errors.add("property(identification_number)", new ActionMessage("Ce numéro d'identification existe", false));
        }

        // The name and birth-date duplicate check always runs. When no birth date was given, it
        // checks the names only.
        if (exists(fn, ln, birthDate, dao)) {
            errors.add("formError", new ActionMessage("Ce nom et date de naissance existent dans le système", false));
        }

        logger.debug("validate: 9");

        // Logs only the property names that carry errors, at debug level.
        if (!errors.isEmpty()) {
            logger.debug("validate: error property listing BEGIN");
            Iterator it = errors.properties();
            while (it.hasNext()) {
                logger.debug(MessageFormat.format("validate: {0}", it.next().toString()));
            }
            logger.debug("validate: error property listing END");
        }

        return errors;
    }

  /**
   * For a persisted employee, the "other" query receives the employee's key so the employee does
   * not count as its own duplicate. A null count counts as no match.
   */
  private boolean exists(String idno, DAOProxy dao) {
    Number count;
    if (getBean().isPersistent()) {
      count = (Number) dao.getSingleObject("query_other_employee_exists_with_id",
          new String[]{"idnum", "empKey"},
          new Object[]{idno, getBean().getKey()},
          new String[]{"string-uppercase", "long"});
    } else {
      count = (Number) dao.getSingleObject("query_employee_exists_with_id",
          new String[]{"idnum"},
          new Object[]{idno},
          new String[]{"string-uppercase"});
    }
    return (count != null) && (count.intValue() != 0);
  }

  /**
   * Chooses one of four named queries according to whether the employee is persisted (its key is
   * excluded) and whether a birth date was given. A null or zero count means no duplicate.
   */
  private boolean exists(String fn, String ln, Date birthDate, DAOProxy dao) {
    Number count;
    if (getBean().isPersistent()) {
      if (birthDate == null) {
        count = (Number) dao.getSingleObject("query_other_employee_exists_without_dob",
            new String[]{"fn", "ln", "empKey"},
            new Object[]{fn, ln, getBean().getKey()},
            new String[]{"string-uppercase", "string-uppercase", "long"});
      } else {
        count = (Number) dao.getSingleObject("query_other_employee_exists_with_dob",
            new String[]{"fn", "ln", "dob", "empKey"},
            new Object[]{fn, ln, birthDate, getBean().getKey()},
            new String[]{"string-uppercase", "string-uppercase", "date", "long"});
      }
    } else {
      if (birthDate == null) {
        count = (Number) dao.getSingleObject("query_employee_exists_without_dob",
            new String[]{"fn", "ln"},
            new Object[]{fn, ln},
            new String[]{"string-uppercase", "string-uppercase"});
      } else {
        count = (Number) dao.getSingleObject("query_employee_exists_with_dob",
            new String[]{"fn", "ln", "dob"},
            new Object[]{fn, ln, birthDate},
            new String[]{"string-uppercase", "string-uppercase", "date"});
      }
    }
    return (count != null) && (count.intValue() != 0);
  }

  /**
   * If exactly one of the three properties is blank, it is reported as required. Any other case
   * with an amount present parses that amount, including an amount whose currency and frequency
   * are both blank, which fillWage then treats as no wage. The method returns true only on the
   * branch where the amount is blank without a required error, so a valid non-blank amount returns
   * false.
   */
  public static boolean validateWage(Viewbean view, String property, ActionMessages errors) {
    boolean validated = false;

    String amount = stripBlanks((String) view.getProperty(property + "_amount"));
    String currencyCode = stripBlanks((String) view.getProperty(property + "_currencyCode"));
    String frequency = stripBlanks((String) view.getProperty(property + "_frequency"));
    if (isBlank(amount) && !isBlank(currencyCode) && !isBlank(frequency)) {
      errors.add("property(" + property + "_amount)error", new ActionMessage("error.required"));
    } else if (!isBlank(amount) && isBlank(currencyCode) && !isBlank(frequency)) {
      errors.add("property(" + property + "_currencyCode)error", new ActionMessage("error.required"));
    } else if (!isBlank(amount) && !isBlank(currencyCode) && isBlank(frequency)) {
      errors.add("property(" + property + "_frequency)error", new ActionMessage("error.required"));
    } else if (!isBlank(amount)) {
      try {
        double salaryAmount = Double.parseDouble(amount.replaceAll(",", ""));
        if (salaryAmount < 0) {
          errors.add("property(" + property + "_amount)error", new ActionMessage("error.number.negative"));
        }
      } catch (NumberFormatException nfe) {
        logger.error("Error converting " + property, nfe);
        errors.add("property(" + property + "_amount)error", new ActionMessage("error.number.format"));
      }
    } else {
      validated = true;
    }

    return validated;
  }

  /**
   * The two-property counterpart of validateWage. A lone amount or a lone currency is reported as
   * required, a present amount must parse and must not be negative, and true is returned only when
   * both are blank.
   */
  public static boolean validateMoney(Viewbean view, String property, ActionMessages errors) {
    boolean validated = false;

    String amount = stripBlanks((String) view.getProperty(property + "_amount"));
    String currencyCode = stripBlanks((String) view.getProperty(property + "_currencyCode"));
    if (isBlank(amount) && !isBlank(currencyCode)) {
      errors.add("property(" + property + "_amount)error", new ActionMessage("error.required"));
    } else if (!isBlank(amount) && isBlank(currencyCode)) {
      errors.add("property(" + property + "_currencyCode)error", new ActionMessage("error.required"));
    } else if (!isBlank(amount)) {
      try {
        double salaryAmount = Double.parseDouble(amount.replaceAll(",", ""));
        if (salaryAmount < 0) {
          errors.add("property(" + property + "_amount)error", new ActionMessage("error.number.negative"));
        }
      } catch (NumberFormatException nfe) {
        logger.error("Error converting " + property, nfe);
        errors.add("property(" + property + "_amount)error", new ActionMessage("error.number.format"));
      }
    } else {
      validated = true;
    }

    return validated;
  }

    /** {@inheritDoc} */
    @Override
    protected void fillCorrespondence(Correspondence record, Map<String, String> correspondenceProperties) {
        // Fills the correspondence record from the current employee and the given properties
        // through Correspondence.fill.
        Correspondence.fill(record, getBean(), correspondenceProperties);
    }
}
