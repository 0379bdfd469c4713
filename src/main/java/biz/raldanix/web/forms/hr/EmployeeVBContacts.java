/*
 * Binds one employee contact to the shared employee form. populateView copies the selected
 * EmployeeContact into "contact.*" form properties. populateModel copies the submitted properties
 * back and records name, phone, address and relation changes in the employee's audit trail. Both
 * rely on the inherited selectedRecord and empForm, and populateModel casts and dereferences
 * selectedRecord without a null check, so a record must already have been selected or created, for
 * example by populateView. validate requires only a contact name, and reset sets the primary flag
 * to "false" before a submit is bound.
 */
package biz.raldanix.web.forms.hr;

import biz.raldanix.hr.EmployeeContact;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.actions.hr.EmployeeContactSuggestRelationship;
import biz.raldanix.web.forms.Viewbean;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class EmployeeVBContacts extends EmployeeVBRecord
{
    protected static Log logger = LogFactory.getLog(EmployeeVBContacts.class);

    public EmployeeVBContacts() {
    }
    public EmployeeVBContacts(final EmployeeVB empForm) {
        super(empForm);
    }

    /**
     * Never returns null: with nothing selected it hands back a new, unsaved contact without
     * storing it in selectedRecord, so each such call gives a different object.
     */
    @Override public EmployeeContact getSelectedRecord() {
        if(selectedRecord == null) return new EmployeeContact();
        return (EmployeeContact)selectedRecord;
    }
    /**
     * Returns the contact's text only once the contact is attached to an employee; otherwise the
     * description is null.
     */
    @Override public String getRecordDescription() {
        EmployeeContact employeeContact = getSelectedRecord();
        return employeeContact != null && employeeContact.getEmployee() != null ? employeeContact.getText() : null;
    }

    /**
     * A browser does not send an unchecked checkbox, so the property is preset to "false" before
     * Struts binds the request; without this a cleared box would keep its previous "true".
     */
    @Override
    public void reset( ActionMapping mapping, HttpServletRequest request ) {
        empForm.setProperty("contact.primary", "false");
    }

    @Override
    public void populateView(final HttpServletRequest request, final Long recordId) throws Exception {
        // With no record and no id a blank contact is created; a given id loads that record
        // through selectRecord; with a record already selected and no id, the current one is shown
        // again unchanged.
        if (this.selectedRecord == null && recordId == null) this.selectedRecord = new EmployeeContact();
        else if( recordId != null ) this.selectRecord( recordId );

        // Employee Contacts tab
        final EmployeeContact contact = (EmployeeContact)this.selectedRecord;
        this.empForm.setProperty("contact.name", contact.getName() );
        this.empForm.setProperty("contact.phones", contact.getPhones() );
        this.empForm.setProperty("contact.address", contact.getAddress() );
        this.empForm.setProperty("contact.primary", contact.isPrimary() ? "true" : "false" );
        this.empForm.setProperty("contact.note", contact.getNote() );
            // The stored relation goes through EmployeeContactSuggestRelationship with the form's
            // message resources, which needs the request; when there is no request the field is
            // left empty instead.
            if(request != null)
                this.empForm.setProperty("contact.relation", 
                    EmployeeContactSuggestRelationship.getRelationship(request, empForm.loadResources(), contact.getRelation()) );
            else
                this.empForm.setProperty("contact.relation", "" );
    }

    @Override
    public void populateModel(final HttpServletRequest request, final ActionMessages messages) throws Exception {
        logger.debug( ">populateModel(): begin..." );
        final EmployeeContact selectedContact = (EmployeeContact)selectedRecord;
        // An unsaved contact is added to the employee bean and linked to it, with the employee's
        // key type as parent type, before any field is copied, so the later audit entry refers to
        // a contact that already belongs to the employee.
        if( !this.selectedRecord.isPersistent() ) {
            empForm.getBean().insert( selectedContact );
            selectedContact.setEmployee( empForm.getBean() );
            selectedContact.setParentType (empForm.getBean().getKeyType());
        }

        // Collects "old-->new" pairs for the audited fields, joined by "; ". Every recorded change
        // contains "-->", so a length above 1 means at least one change. Example: name Ann to Anne
        // and phones from blank to 555 gives "Ann-->Anne; -->555".
        StringBuffer auditTrail = new StringBuffer(128);

        String oldStringValue = selectedContact.getName();
        selectedContact.setName(ConvertUtils.stripBlanks((String)empForm.getProperty("contact.name")));
        if(!ConvertUtils.isSame(oldStringValue, selectedContact.getName())) {
            if(!ConvertUtils.isBlank(oldStringValue))
                auditTrail.append(oldStringValue);
            auditTrail.append("-->").append(selectedContact.getName());
        }
        oldStringValue = selectedContact.getPhones();
        selectedContact.setPhones(ConvertUtils.stripBlanks((String)empForm.getProperty("contact.phones")));
        if(!ConvertUtils.isSame(oldStringValue, selectedContact.getPhones())) {
            if(auditTrail.length() > 1)
                auditTrail.append("; ");
            if(!ConvertUtils.isBlank(oldStringValue))
                auditTrail.append(oldStringValue);
            auditTrail.append("-->").append(selectedContact.getPhones());
        }
        oldStringValue = selectedContact.getAddress();

        selectedContact.setAddress(ConvertUtils.stripBlanks((String)empForm.getProperty("contact.address")));
        if(!ConvertUtils.isSame(oldStringValue, selectedContact.getAddress())) {
            if(auditTrail.length() > 1)
                auditTrail.append("; ");
            if(!ConvertUtils.isBlank(oldStringValue))
                auditTrail.append(oldStringValue);
            auditTrail.append("-->").append(selectedContact.getAddress());
        }
        String relationship = selectedContact.getRelation();
        // The submitted relation is normalized by the same helper that populateView uses before it
        // is stored and compared, so the audit entry shows the normalized value.
        String tempValue = ConvertUtils.stripBlanks((String)empForm.getProperty("contact.relation"));
        selectedContact.setRelation(EmployeeContactSuggestRelationship.getRelationship(request, empForm.loadResources(), tempValue) );

        if(!ConvertUtils.isSame(relationship, selectedContact.getRelation())) {
            if(auditTrail.length() > 1)
                auditTrail.append("; ");
            if(!ConvertUtils.isBlank(relationship))
                auditTrail.append(relationship);
            auditTrail.append("-->").append(selectedContact.getRelation());
        }

        // A blank value means false; otherwise it is parsed with false as the default.
        if( !Viewbean.isBlank((String)empForm.getProperty("contact.primary")) ) {
            selectedContact.setPrimary(ConvertUtils.toBoolean(empForm.getProperty("contact.primary"), false));
        }
        else selectedContact.setPrimary(false);
        // The note and the primary flag are saved without any audit entry.
        selectedContact.setNote(ConvertUtils.stripBlanks((String)empForm.getProperty("contact.note")));

        // Logs only when an audited field changed. A contact that is persistent at this point gets
        // the changes prefixed by its new name and a colon, such as "Anne:Ann-->Anne". Otherwise a
        // single "added" entry holding only the name is written.
        if(auditTrail.length() > 1) {
            if(selectedContact.isPersistent()) {
                auditTrail.insert(0, selectedContact.getName().concat(":"));
                empForm.getBean().insertAuditTrail( request.getRemoteUser(), "audittrail.employee.contact.modified",
                                     auditTrail.toString() );
            }
            else
                empForm.getBean().insertAuditTrail( request.getRemoteUser(), "audittrail.employee.contact.added",
                                    selectedContact.getName() );
        }


        logger.debug( ">populateModel(): done" );
    }

    @Override
    public ActionErrors validate(final ActionMapping mapping, final HttpServletRequest request) {
        final ActionErrors errors = new ActionErrors();
        logger.debug( "validate: begin" );
        
        // The name is the only required field, and the error is keyed to the contact.name
        // property.
        if (Viewbean.isBlank((String)empForm.getProperty("contact.name") ))
            errors.add("property(contact.name)", new ActionMessage("error.required"));

        logger.debug( "validate: end" );

        return errors;
    }
}
