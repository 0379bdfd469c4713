/*
 * Binds one employee education entry to the shared employee form. populateView fills "edu.*"
 * properties from the selected EmployeeEducation, validate checks the submitted text, and
 * populateModel writes it back and records changes in the employee's audit trail. getTypes and
 * getLevels supply localized option lists whose values are enum strings that populateModel turns
 * back into Type and Level with valueOf. selectedRecord and empForm are shared with
 * EmployeeVBRecord, and populateModel requires selectedRecord to be set first. Dates travel
 * through the form as text produced by ConvertUtils.toEscape and are checked against
 * ESCAPE_DATE_PATTERN.
 */
package biz.raldanix.web.forms.hr;

import biz.raldanix.hr.EmployeeEducation;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.forms.Viewbean;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;
import org.apache.struts.util.MessageResources;

public class EmployeeVBEducation extends EmployeeVBRecord
{
    protected static Log logger = LogFactory.getLog(EmployeeVBEducation.class);

    public EmployeeVBEducation() {
    }
    public EmployeeVBEducation(final EmployeeVB empForm) {
        this.empForm=empForm;
    }

    /**
     * Never returns null: with nothing selected it hands back a new, unsaved entry without storing
     * it in selectedRecord.
     */
    @Override public EmployeeEducation getSelectedRecord() {
        if(selectedRecord == null) return new EmployeeEducation();
        return (EmployeeEducation)selectedRecord;
    }
    /**
     * Returns the entry's text only once the entry is attached to an employee; otherwise the
     * description is null.
     */
    @Override public String getRecordDescription() {
        EmployeeEducation employeeEducation = getSelectedRecord();
        return employeeEducation != null && employeeEducation.getEmployee() != null ? employeeEducation.getText() : null;
    }

    /**
     * Builds the type options in the order they are added. Each label is read from the form's
     * message resources for the form locale, falling back to French when the form has none. Each
     * value is the enum constant's string, which must equal the constant name for
     * EmployeeEducation.Type.valueOf in populateModel to accept it on submit.
     */
    public List<LabelValueBean> getTypes() {
        final List<LabelValueBean> list = new ArrayList<LabelValueBean>();
        final MessageResources messages = empForm.loadResources();
        Locale locale = empForm.getLocale();
        if(locale == null) locale = Locale.FRENCH;
        list.add(new LabelValueBean(messages.getMessage( locale, "form.employee.education.type.classiques" ), EmployeeEducation.Type.Classiques.toString()));
        list.add(new LabelValueBean(messages.getMessage( locale, "form.employee.education.type.professionnelles" ), EmployeeEducation.Type.Professionnelles.toString()));
        list.add(new LabelValueBean(messages.getMessage( locale, "form.employee.education.type.universitaires" ), EmployeeEducation.Type.Universitaires.toString()));

        list.add(new LabelValueBean(messages.getMessage( locale, "form.employee.education.type.seminaires" ), EmployeeEducation.Type.Seminaires.toString()));
        list.add(new LabelValueBean(messages.getMessage( locale, "form.employee.education.type.conference" ), EmployeeEducation.Type.Conference.toString()));
        list.add(new LabelValueBean(messages.getMessage( locale, "form.employee.education.type.colloque" ), EmployeeEducation.Type.Colloque.toString()));
        list.add(new LabelValueBean(messages.getMessage( locale, "form.employee.education.type.symposium" ), EmployeeEducation.Type.Symposium.toString()));

        list.add(new LabelValueBean(messages.getMessage( locale, "form.employee.education.type.formationInterne" ), EmployeeEducation.Type.FormationInterne.toString()));
        list.add(new LabelValueBean(messages.getMessage( locale, "form.employee.education.type.autres" ), EmployeeEducation.Type.Autres.toString()));

        return list;
    }
    /**
     * Builds the level options the same way as getTypes. "Not declared" is added first, so it is
     * the first entry in the list; the remaining levels follow in the order listed.
     */
    public List<LabelValueBean> getLevels() {
        final List<LabelValueBean> list = new ArrayList<LabelValueBean>();
        final MessageResources messages = empForm.loadResources();
        Locale locale = empForm.getLocale();
        if(locale == null) locale = Locale.FRENCH;

        list.add(new LabelValueBean(messages.getMessage( locale, "form.employee.education.level.nonDeclared" ), EmployeeEducation.Level.Non_Declare.toString()));

        list.add(new LabelValueBean(messages.getMessage( locale, "form.employee.education.level.cycleFondamental_1" ), EmployeeEducation.Level.CycleFondamental_1.toString()));
        list.add(new LabelValueBean(messages.getMessage( locale, "form.employee.education.level.cycleFondamental_2" ), EmployeeEducation.Level.CycleFondamental_2.toString()));
        list.add(new LabelValueBean(messages.getMessage( locale, "form.employee.education.level.cycleFondamental_3" ), EmployeeEducation.Level.CycleFondamental_3.toString()));
        list.add(new LabelValueBean(messages.getMessage( locale, "form.employee.education.level.secondaire" ), EmployeeEducation.Level.Secondaire.toString()));
        list.add(new LabelValueBean(messages.getMessage( locale, "form.employee.education.level.professionnelTechnique" ), EmployeeEducation.Level.ProfessionnelTechnique.toString()));

        list.add(new LabelValueBean(messages.getMessage( locale, "form.employee.education.level.superieurNonUniversitaire" ), EmployeeEducation.Level.Superieur_NonUniversitaire.toString()));
        list.add(new LabelValueBean(messages.getMessage( locale, "form.employee.education.level.superieurUniversitaire" ), EmployeeEducation.Level.Superieur_Universitaire.toString()));
        list.add(new LabelValueBean(messages.getMessage( locale, "form.employee.education.level.postUniversitaire" ), EmployeeEducation.Level.PostUniversitaire.toString()));

        list.add(new LabelValueBean(messages.getMessage( locale, "form.employee.education.level.certificatAttestation" ), EmployeeEducation.Level.Certificat_Attestation.toString()));
        list.add(new LabelValueBean(messages.getMessage( locale, "form.employee.education.level.licence" ), EmployeeEducation.Level.Licence.toString()));
        list.add(new LabelValueBean(messages.getMessage( locale, "form.employee.education.level.maitrise" ), EmployeeEducation.Level.Maitrise.toString()));
        list.add(new LabelValueBean(messages.getMessage( locale, "form.employee.education.level.doctorat" ), EmployeeEducation.Level.Doctorat.toString()));

        return list;
    }

    /**
     * The highest-level checkbox is preset to "false" because an unchecked box is not submitted
     * and would otherwise keep its old value.
     */
    @Override
    public void reset( ActionMapping mapping, HttpServletRequest request ) {
        empForm.setProperty("edu.highestLevel", "false");
    }

    @Override
    public void populateView(final HttpServletRequest request, final Long recordId) throws Exception {
        // No record and no id creates a blank entry; a given id loads that record; an existing
        // selection with no id is shown again unchanged.
        if (this.selectedRecord == null && recordId == null) this.selectedRecord = new EmployeeEducation();
        else if( recordId != null ) this.selectRecord( recordId );

        // Education tab
        final EmployeeEducation education = (EmployeeEducation)this.selectedRecord;
        this.empForm.setProperty("edu.institution", education.getInstitution() );
        this.empForm.setProperty("edu.country", education.getCountry() );
        this.empForm.setProperty("edu.areaOfStudy", education.getAreaOfStudy() );
        this.empForm.setProperty("edu.title", education.getTitle() );
        this.empForm.setProperty("edu.type", education.getType() );
        this.empForm.setProperty("edu.level", education.getLevel() );
        this.empForm.setProperty("edu.note", education.getNote() );
        // Dates are placed in the form as text from toEscape. populateModel later formats the
        // stored date the same way to detect changes.
        this.empForm.setProperty("edu.fromDate", ConvertUtils.toEscape( education.getFromDate()));
        this.empForm.setProperty("edu.toDate", ConvertUtils.toEscape( education.getToDate()));
        this.empForm.setProperty("edu.highestLevel", education.isHighestLevel() ? "true" : "false" );
    }


    @Override
    public void populateModel(final HttpServletRequest request, final ActionMessages messages) throws Exception {
        logger.debug( ">populateModel(): begin..." );

        final EmployeeEducation selectedEducation = (EmployeeEducation)selectedRecord;
        // An unsaved entry is added to the employee bean and linked to it, with the employee's key
        // type as parent type, before its fields are copied.
        if( !selectedEducation.isPersistent() ) {
            empForm.getBean().insert( selectedEducation );
            selectedEducation.setEmployee( empForm.getBean() );
            selectedEducation.setParentType(empForm.getBean().getKeyType());
        }

        // Collects "old-->new" pairs joined by "; ". Every recorded change contains "-->", so a
        // length above 1 means something changed. Example: institution from blank to Lycee A and
        // country from France to Maroc gives "-->Lycee A; France-->Maroc".
        StringBuffer auditTrail = new StringBuffer(128);

        String oldStringValue = selectedEducation.getInstitution();
        selectedEducation.setInstitution(ConvertUtils.stripBlanks((String)empForm.getProperty("edu.institution")));
        if(!ConvertUtils.isSame(oldStringValue, selectedEducation.getInstitution())) {
            if(!ConvertUtils.isBlank(oldStringValue))
                auditTrail.append(oldStringValue);
            auditTrail.append("-->").append(selectedEducation.getInstitution());
        }
        oldStringValue = selectedEducation.getCountry();
        selectedEducation.setCountry(ConvertUtils.stripBlanks((String)empForm.getProperty("edu.country")));
        if(!ConvertUtils.isSame(oldStringValue, selectedEducation.getCountry())) {
            if(auditTrail.length() > 1)
                auditTrail.append("; ");
            if(!ConvertUtils.isBlank(oldStringValue))
                auditTrail.append(oldStringValue);
            auditTrail.append("-->").append(selectedEducation.getCountry());
        }
        // For dates the old value is rendered with toEscape and compared with the raw submitted
        // text rather than with the parsed date, and that submitted text is what goes into the
        // trail. The model receives ConvertUtils.toDate of the same text.
        oldStringValue = ConvertUtils.toEscape(selectedEducation.getFromDate());
        selectedEducation.setFromDate(ConvertUtils.toDate((String)empForm.getProperty("edu.fromDate")));
        if(!ConvertUtils.isSame(oldStringValue, (String)empForm.getProperty("edu.fromDate"))) {
            if(auditTrail.length() > 1)
                auditTrail.append("; ");
            if(!ConvertUtils.isBlank(oldStringValue))
                auditTrail.append(oldStringValue);
            auditTrail.append("-->").append((String)empForm.getProperty("edu.fromDate"));
        }
        oldStringValue = ConvertUtils.toEscape(selectedEducation.getToDate());
        selectedEducation.setToDate(ConvertUtils.toDate((String)empForm.getProperty("edu.toDate")));
        if(!ConvertUtils.isSame(oldStringValue, (String)empForm.getProperty("edu.toDate"))) {
            if(auditTrail.length() > 1)
                auditTrail.append("; ");
            if(!ConvertUtils.isBlank(oldStringValue))
                auditTrail.append(oldStringValue);
            auditTrail.append("-->").append((String)empForm.getProperty("edu.toDate"));
        }
        oldStringValue = selectedEducation.getAreaOfStudy();
        selectedEducation.setAreaOfStudy(ConvertUtils.stripBlanks((String)empForm.getProperty("edu.areaOfStudy")));
        if(!ConvertUtils.isSame(oldStringValue, selectedEducation.getAreaOfStudy())) {
            if(auditTrail.length() > 1)
                auditTrail.append("; ");
            if(!ConvertUtils.isBlank(oldStringValue))
                auditTrail.append(oldStringValue);
            auditTrail.append("-->").append(selectedEducation.getAreaOfStudy());
        }
        oldStringValue = selectedEducation.getTitle();
        selectedEducation.setTitle(ConvertUtils.stripBlanks((String)empForm.getProperty("edu.title")));
        if(!ConvertUtils.isSame(oldStringValue, selectedEducation.getTitle())) {
            if(auditTrail.length() > 1)
                auditTrail.append("; ");
            if(!ConvertUtils.isBlank(oldStringValue))
                auditTrail.append(oldStringValue);
            auditTrail.append("-->").append(selectedEducation.getTitle());
        }
        // String.valueOf turns an unset level into "null", so old and new values are compared as
        // strings even when one is missing. A null from stripBlanks clears the level. Any other
        // text must be an exact constant name, because Enum.valueOf throws
        // IllegalArgumentException otherwise. validate reports a blank level as an error.
        oldStringValue = String.valueOf(selectedEducation.getLevel());
        final String levelByName = ConvertUtils.stripBlanks((String)empForm.getProperty("edu.level"));
        selectedEducation.setLevel(levelByName == null ? null : EmployeeEducation.Level.valueOf(levelByName));
        if(!ConvertUtils.isSame(oldStringValue, String.valueOf(selectedEducation.getLevel()))) {
            if(auditTrail.length() > 1)
                auditTrail.append("; ");
            if(!ConvertUtils.isBlank(oldStringValue))
                auditTrail.append(oldStringValue);
            auditTrail.append("-->").append(selectedEducation.getLevel());
        }
        // Type is converted and audited under the same rules as level, including the "null" text
        // for an unset value.
        oldStringValue = String.valueOf(selectedEducation.getType());
        final String typeByName = ConvertUtils.stripBlanks((String)empForm.getProperty("edu.type"));
        selectedEducation.setType(typeByName == null ? null : EmployeeEducation.Type.valueOf(typeByName));
        if(!ConvertUtils.isSame(oldStringValue, String.valueOf(selectedEducation.getType()))) {
            if(auditTrail.length() > 1)
                auditTrail.append("; ");
            if(!ConvertUtils.isBlank(oldStringValue))
                auditTrail.append(oldStringValue);
            auditTrail.append("-->").append(selectedEducation.getType());
        }
        oldStringValue = selectedEducation.getTitle();
        selectedEducation.setTitle(ConvertUtils.stripBlanks((String)empForm.getProperty("edu.title")));
        if(!ConvertUtils.isSame(oldStringValue, selectedEducation.getTitle())) {
            if(auditTrail.length() > 1)
                auditTrail.append("; ");
            if(!ConvertUtils.isBlank(oldStringValue))
                auditTrail.append(oldStringValue);
            auditTrail.append("-->").append(selectedEducation.getTitle());
        }
        // A blank value means false; otherwise it is parsed with false as the default.
        if( !Viewbean.isBlank((String)empForm.getProperty("edu.highestLevel")) ) {
            selectedEducation.setHighestLevel(ConvertUtils.toBoolean(empForm.getProperty("edu.highestLevel"), false));
        }
        else selectedEducation.setHighestLevel(false);
        // The note and the highest-level flag are saved without any audit entry.
        selectedEducation.setNote(ConvertUtils.stripBlanks((String)empForm.getProperty("edu.note")));

        // Logs only when an audited field changed. A persistent entry gets the trail prefixed by
        // its new institution and a colon, such as "Lycee B:Lycee A-->Lycee B". Otherwise one
        // "added" entry holding only the institution is written.
        if(auditTrail.length() > 1) {
            if(selectedEducation.isPersistent()) {
                auditTrail.insert(0, selectedEducation.getInstitution().concat(":"));
                empForm.getBean().insertAuditTrail( request.getRemoteUser(), "audittrail.employee.education.modified",
                            auditTrail.toString() );
            }
            else
                empForm.getBean().insertAuditTrail( request.getRemoteUser(), "audittrail.employee.education.added",
                            selectedEducation.getInstitution() );
        }

        logger.debug( ">populateModel(): done" );
    }

    /**
     * Requires institution, area of study, type, level and start date. Country, title and note are
     * not checked, and each error is keyed to its form property.
     */
    @Override
    public ActionErrors validate(final ActionMapping mapping, final HttpServletRequest request) {
        final ActionErrors errors = new ActionErrors();
        logger.debug( "validate: begin" );

        if (Viewbean.isBlank((String)empForm.getProperty("edu.institution") ))
            errors.add("property(edu.institution)", new ActionMessage("error.required"));

        if (Viewbean.isBlank((String)empForm.getProperty("edu.areaOfStudy") ))
            errors.add("property(edu.areaOfStudy)", new ActionMessage("error.required"));

        if (Viewbean.isBlank((String)empForm.getProperty("edu.type") ))
            errors.add("property(edu.type)", new ActionMessage("error.required"));

        if (Viewbean.isBlank((String)empForm.getProperty("edu.level") ))
            errors.add("property(edu.level)", new ActionMessage("error.required"));

        if (Viewbean.isBlank((String)empForm.getProperty("edu.fromDate") ))
            errors.add("property(edu.fromDate)", new ActionMessage("error.required"));
        else {
            // The start date must parse with ESCAPE_DATE_PATTERN. A null from getDate is reported
            // as a format error under the same property.
            java.util.Date date = ConvertUtils.getDate( (String)empForm.getProperty("edu.fromDate"), ConvertUtils.ESCAPE_DATE_PATTERN);
            if(date == null) errors.add("property(edu.fromDate)", new ActionMessage("error.date.format"));
        }

        // The end date is optional, but when it is present it must parse the same way as the start
        // date.
        if (!Viewbean.isBlank((String)empForm.getProperty("edu.toDate") )) {
            java.util.Date date = ConvertUtils.getDate( (String)empForm.getProperty("edu.toDate"), ConvertUtils.ESCAPE_DATE_PATTERN);
            if(date == null)
                errors.add("property(edu.toDate)", new ActionMessage("error.date.format"));
        }

        logger.debug( "validate: end" );

        return errors;
    }
}
