/*
 * Struts view bean for one employee absence, working through string properties prefixed "absence."
 * on the shared empForm. populateView copies the selected Absence into those properties, including
 * one accept flag, one reject flag and one message per approval role. validate checks the
 * submitted values, and populateModel writes them back into the Absence, records audit-trail
 * entries and adds holiday notes, then applies approval signatures. reset runs before request
 * binding and clears the processed flag and approval properties. validate and populateModel cast
 * selectedRecord without a null check, so a record must already be selected, for example by
 * populateView.
 */
package biz.raldanix.web.forms.hr;

import biz.raldanix.base.Approval;
import biz.raldanix.base.ApprovalException;
import biz.raldanix.base.Employee;
import biz.raldanix.exceptions.IsManUserMissingException;
import biz.raldanix.hr.Absence;
import biz.raldanix.hr.EmployeeRecordImpl;
import biz.raldanix.hr.Holiday;
import biz.raldanix.hr.TimeBenefit;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.App;
import biz.raldanix.web.forms.ValidatorHelper;
import biz.raldanix.web.forms.ViewUtils;
import biz.raldanix.web.forms.Viewbean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;
import org.apache.struts.util.MessageResources;

public class EmployeeVBAbsence extends EmployeeVBRecord {		
	
	protected static Log logger = LogFactory.getLog(EmployeeVBAbsence.class);
	/**
	 * Bean arrays exposed through getters and setters; the approval state read in this class
	 * travels through empForm properties keyed by role name instead.
	 */
	private boolean[] approvalAcceptFlags = new boolean[0];
	private boolean[] approvalRejectFlags = new boolean[0];
	private String[] approvalMessages = new String[0];;
	
	public EmployeeVBAbsence() {		
		super();
	}
	
	/**
	 * Every method below dereferences empForm, so this constructor, or setting empForm later, must
	 * come before any of them is called.
	 */
	public EmployeeVBAbsence(EmployeeVB empForm) {
        super();
        this.empForm = empForm;
    }
    
    @Override
    public Absence getSelectedRecord() {
        return (selectedRecord == null ? new Absence() : (Absence)selectedRecord);
    }
    
    @Override
	public String getRecordDescription() {
		
    	Absence a = getSelectedRecord();
    	if (a == null || a.getType() == null)
    		return null;
    	
        StringBuilder s = new StringBuilder(128);
        
        if (a.getType() != null)
        	s.append(a.getType().inFrench());
        
        String dates = a.getDates();
        if (!ConvertUtils.isBlank(dates)) {
        	s.append(" [");
        	s.append(dates);
        	s.append(']');
        }
        
        if (a.getEmployee() != null)
        	s.append(" ").append(a.getEmployee().getName());
        
        return (s.length() < 1 ? null : s.toString());
    }
    
    public boolean[] getApprovalAcceptFlags() {
        return approvalAcceptFlags;
    }
    
    public void setApprovalAcceptFlags(boolean[] approvalAcceptFlags) {
        this.approvalAcceptFlags = approvalAcceptFlags;
    }

    public boolean[] getApprovalRejectFlags() {
        return approvalRejectFlags;
    }
    
    public void setApprovalRejectFlags(boolean[] approvalRejectFlags) {
        this.approvalRejectFlags = approvalRejectFlags;
    }

    public String[] getApprovalMessages() {
        return approvalMessages;
    }
    
    public void setApprovalMessages(String[] approvalMessages) {
        this.approvalMessages = approvalMessages;
    }
    
    /**
     * Lists the absence types for the type dropdown, with labels taken from message resources. A
     * male employee gets every type except maternal ones, and a female every type except paternal
     * ones. An employee for whom neither isMale nor isFemale holds gets an empty list.
     */
    public List<LabelValueBean> getTypes() {

		List<LabelValueBean> list = new ArrayList<LabelValueBean>();
        MessageResources m = empForm.loadResources();
        Locale locale = empForm.getLocale();

        // Labels fall back to French when the form has no locale.
        if (locale == null)
        	locale = Locale.FRENCH;

        Employee e = empForm.getBean();
        for(Absence.Type t : Absence.Type.values()) {

        	if ((e.isMale() && !t.isMaternal()) || (e.isFemale() && !t.isPaternal()))
        		list.add(new LabelValueBean(m.getMessage(locale, t.getI18nKey()), t.toString()));
        }

        return list;
	}
    
    @SuppressWarnings("unchecked")
	private Set<Entry<String, Object>>[] getApprovalProps() {
        
    	Set<Entry<String, Object>> acceptFlagsProps = new TreeSet<Entry<String, Object>>(new ViewUtils.MapEntryComparator());
        Set<Entry<String, Object>> rejectFlagsProps = new TreeSet<Entry<String, Object>>(new ViewUtils.MapEntryComparator());
        Set<Entry<String, Object>> messagesProps = new TreeSet<Entry<String, Object>>(new ViewUtils.MapEntryComparator());
        
        if (empForm.getProperties() != null) {
            for(Entry<String, Object> entry : empForm.getProperties().entrySet()) {
                if (entry.getKey().startsWith("absence.approval")) {
                    if (entry.getKey().startsWith("absence.approvalAcceptFlags"))
                    	acceptFlagsProps.add(entry);
                    else
                    	if (entry.getKey().startsWith("absence.approvalRejectFlags"))
                    		rejectFlagsProps.add(entry);
                    	else
                    		if (entry.getKey().startsWith("absence.approvalMessages"))
                    			messagesProps.add(entry);
                }
            }
        }

        // Java cannot create a generic array, so a raw Set[] is built and cast, which is why the
        // unchecked warning is suppressed.
        return (Set<Entry<String, Object>>[])(new Set[] {acceptFlagsProps, rejectFlagsProps, messagesProps});
    }
    
    /**
     * Sets every approval property found by getApprovalProps to the string "false", message
     * entries included. It writes through the entries taken from the properties map's entrySet.
     */
    public void resetApprovalProperties() {
        
    	Set<Entry<String, Object>>[] s = getApprovalProps();

    	Set<Entry<String, Object>> acceptFlagsProps = s[0];
        Set<Entry<String, Object>> rejectFlagsProps = s[1];
        Set<Entry<String, Object>> messagesProps = s[2];
        
        if (acceptFlagsProps != null && !acceptFlagsProps.isEmpty())
            for(Entry<String, Object> entry: acceptFlagsProps)
                entry.setValue("false");

        if (rejectFlagsProps != null && !rejectFlagsProps.isEmpty())
            for(Entry<String, Object> entry: rejectFlagsProps)
                entry.setValue("false");

        if (messagesProps != null && !messagesProps.isEmpty())
            for(Entry<String, Object> entry: messagesProps)
                entry.setValue("false");
    }

    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        
    	empForm.setProperty("absence.processed", "false");
    	resetApprovalProperties();
    }

    @Override
    public void populateView(HttpServletRequest request, Long recordId) throws Exception {

    	if (this.selectedRecord == null && recordId == null)
    		this.selectedRecord = new Absence();
    	else
    		if (recordId != null)
    			selectRecord(recordId);

        Absence r = (Absence)this.selectedRecord;
        // Null numbers are shown as "0" and a null type as "", so the form never receives null for
        // these fields.
        empForm.setProperty("absence.daysTotal", (r.getDaysTotal() != null ? r.getDaysTotal().toString() : "0"));
        empForm.setProperty("absence.partialOnFirstDay", (r.getPartialOnFirstDay() != null ? r.getPartialOnFirstDay().toString() : "0"));
        empForm.setProperty("absence.partialOnLastDay", (r.getPartialOnLastDay() != null ? r.getPartialOnLastDay().toString() : "0"));
        empForm.setProperty("absence.type", (r.getType() == null ? "" : r.getType().toString()));
        empForm.setProperty("absence.note", r.getNote());
        empForm.setProperty("absence.fromDate", ConvertUtils.toEscape(r.getFromDate()));
        empForm.setProperty("absence.toDate", ConvertUtils.toEscape(r.getToDate()));
        empForm.setProperty("absence.processed", (r.isProcessed() ? "true" : "false"));
        
        logger.debug("populateView(): contructing approval flags");
        constructApprovalFlags();
    }
    
    /**
     * For each approval, writes three properties named after its role, e.g. role "manager" gives
     * "absence.approvalAcceptFlags.manager". PopulateApprovals and validateApprovals read these
     * same keys. When two approvals share a role name, the later one's values overwrite the
     * earlier.
     */
    private void constructApprovalFlags() {
    	
        logger.debug("constructApprovalFlags(): 1");
        
        if (this.selectedRecord != null) {
            Absence r = (Absence)this.selectedRecord;
            if (r.getApprovals() != null && !r.getApprovals().isEmpty()) {
                Iterator<Approval> it = r.getApprovals().iterator();
                while (it.hasNext()) {
                    Approval a = it.next();
                    empForm.setProperty("absence.approvalAcceptFlags.".concat(a.getRolename()), ((a.isAccepted()) ? "true" : "false"));
                    empForm.setProperty("absence.approvalRejectFlags.".concat(a.getRolename()), ((a.isRejected()) ? "true" : "false"));
                    empForm.setProperty("absence.approvalMessages.".concat(a.getRolename()), a.getMessage());
                }
            }
        }

        logger.debug("constructApprovalFlags(): 7");
    }

    @Override
    public void populateModel(HttpServletRequest request, ActionMessages errors) throws Exception {
        
        logger.debug(">populateModel(): begin...");

        Absence a = (Absence)this.selectedRecord;

        if (a.isApprovalStarted()) {

        	// The previous value is kept so that only a real transition is audited.
        	boolean processed = a.isProcessed();

			if (!Viewbean.isBlank((String)empForm.getProperty("absence.processed")))
				a.setProcessed(ConvertUtils.toBoolean(empForm.getProperty("absence.processed"), false));
			else
				a.setProcessed(false);

			// false to true records "processed manually" and true to false records "unprocessed
			// manually"; an unchanged flag writes nothing.
			if (a.isProcessed() && !processed)
				empForm.getBean().insertAuditTrail(request.getRemoteUser(), "audittrail.employee.absence.processed.manually", "[".concat(a.getKey().toString()).concat("]"));
			else
				if (processed && !a.isProcessed())
					empForm.getBean().insertAuditTrail(request.getRemoteUser(), "audittrail.employee.absence.unprocessed.manually", "[".concat(a.getKey().toString()).concat("]"));
        }
        else {

        	// A new absence is inserted into the employee and linked to it and its key type before
        	// its fields are set.
        	if (!a.isPersistent()) {
        		empForm.getBean().insert(a);
        		a.setEmployee(empForm.getBean());
        		a.setParentType(empForm.getBean().getKeyType());
        	}

        	// trail and logChanges append change descriptions here; its length later decides
        	// whether any audit entry is written.
        	StringBuilder logBuf = new StringBuilder(128);

        	String oldFromDate = ConvertUtils.toEscape(a.getFromDate());
			a.setFromDate(ConvertUtils.toDate((String)empForm.getProperty("absence.fromDate"))); //TODO empForm could provide a value of a proper type
			trail(oldFromDate, (String)empForm.getProperty("absence.fromDate"), logBuf);

			String oldToDate = ConvertUtils.toEscape(a.getToDate());
			a.setToDate(ConvertUtils.toDate((String)empForm.getProperty("absence.toDate"))); //TODO empForm could provide a value of a proper type
			trail(oldToDate, (String)empForm.getProperty("absence.toDate"), logBuf);

			// String.valueOf on a null Float yields "null", so the first save of a new record logs
			// the change from "null".
			String oldPartialOnFirstDay = String.valueOf(a.getPartialOnFirstDay());
			// A blank value becomes 0. A non-numeric value would make Float.valueOf throw
			// NumberFormatException; validate rejects such values first.
			if (!Viewbean.isBlank((String)empForm.getProperty("absence.partialOnFirstDay")))
				a.setPartialOnFirstDay(Float.valueOf((String)empForm.getProperty("absence.partialOnFirstDay")));
			else
				a.setPartialOnFirstDay(0F);
			trail(oldPartialOnFirstDay, a.getPartialOnFirstDay().toString(), logBuf);

			String oldPartialOnLastDay = String.valueOf(a.getPartialOnLastDay());
			if (!Viewbean.isBlank((String)empForm.getProperty("absence.partialOnLastDay")))
				a.setPartialOnLastDay(Float.valueOf((String)empForm.getProperty("absence.partialOnLastDay")));
			else
				a.setPartialOnLastDay(0F);
			trail(oldPartialOnLastDay, a.getPartialOnLastDay().toString(), logBuf);

			// logChanges parses the submitted type name and logs the label change; an unchanged
			// name keeps the current type.
			a.setType(logChanges(ConvertUtils.stripBlanks((String)empForm.getProperty("absence.type")), a.getType(), "Type", logBuf));

			if (!Viewbean.isBlank((String)empForm.getProperty("absence.processed")))
				a.setProcessed(ConvertUtils.toBoolean(empForm.getProperty("absence.processed"), false));
			else
				a.setProcessed(false);

			String oldDaysTotal = String.valueOf(a.getDaysTotal());
			// Recomputed after the dates and partial days are set, because the total depends on
			// them and on the holiday map.
			a.calculateTotalDays(App.HOLIDAY_MAP);
			trail(oldDaysTotal, a.getDaysTotal().toString(), logBuf);
			
			// The note is replaced before holiday text is added, so the holiday line is rebuilt on
			// every save.
			a.setNote(ConvertUtils.stripBlanks((String)empForm.getProperty("absence.note")));

			//Process holidays
			List<Date> holidays = Holiday.getHolidays(a.getDateRange(), App.HOLIDAY_MAP);
			if (holidays != null && !holidays.isEmpty()) {

				StringBuilder s = new StringBuilder(128);

				String temp = "Jour(s) f\u00e9ri\u00e9(s):";
				int cc = 0;
				for(Date holiday : holidays) {
					if (cc == 0)
						s.append(temp);
					else
						s.append(", ");

					s.append(ConvertUtils.toEscape(holiday));
					cc++;
				}

				if (cc > 0) { //Add holidays info to the note
					s.append(';');
					String str = s.toString();

					if (a.getNote() == null)
						a.setNote(str);
					else
						if (!a.getNote().contains(temp))
							a.setNote(a.getNote().concat("\n").concat(str));
						else
							if (!a.getNote().contains(str)) {
								String holidays$ = a.getNote();
								//replace only the holidays part
								int pos = holidays$.indexOf(temp);
								if (pos > -1) {
									int posEnd = holidays$.indexOf(';', pos);
									if (posEnd > pos)
										a.setNote(holidays$.replace(holidays$.substring(pos, posEnd+1), str));
								}
							}
				}
			}
						
			// A persisted record gets a "modified" entry with its key and change list. A new one
			// gets an "added" entry holding "from - to" dates instead.
			if (logBuf.length() > 1 && a.isPersistent())
				empForm.getBean().insertAuditTrail(request.getRemoteUser(), "audittrail.employee.absence.modified", "[".concat(a.getKey().toString()).concat("] ").concat(logBuf.toString()));
			else
				if (logBuf.length() > 1) {
					String dates = ConvertUtils.toEscape(a.getFromDate()).concat(" - ").concat(ConvertUtils.toEscape(a.getToDate()));
					empForm.getBean().insertAuditTrail(request.getRemoteUser(), "audittrail.employee.absence.added", dates);
				}
        }

        PopulateApprovals(a, request);
        logger.debug(">populateModel(): done");
    }
    
    /**
     * Compares the submitted name with the current type's name. On a difference it parses the name
     * with valueOf, which throws IllegalArgumentException for unknown names, and a null name gives
     * a null type. For a persisted employee it appends "Type: oldLabel --> newLabel" in French,
     * preceded by "; " when the buffer already holds text.
     */
    private Absence.Type logChanges(Object formValue, Absence.Type pojoValue, String propName, StringBuilder logBuf) {
		
		Absence.Type result = null;	
		if (!ConvertUtils.isSame(formValue, (pojoValue == null ? null : pojoValue.toString()))) {
			
			if (formValue != null)
				result = Absence.Type.valueOf(formValue.toString());
			
			if (empForm.getBean().isPersistent()) {
				
				if (logBuf.length() > 1)
					logBuf.append("; ");
	
				if (propName != null)
					logBuf.append(propName.concat(": "));

				MessageResources m = empForm.loadResources();
				
				if (pojoValue != null)
					logBuf.append(m.getMessage(Locale.FRENCH, pojoValue.getI18nKey()));
				
				logBuf.append(" --> ");
				
				if (result != null)
					logBuf.append(m.getMessage(Locale.FRENCH, result.getI18nKey()));
			}
		} else
			result = pojoValue;

		return result;
	}

    
    /**
     * Applies the submitted signatures for saved records that have approvals. For each role, a
     * withdrawal runs before a new signature: an accepted approval submitted as reject only gets
     * unaccept first, then reject. The role's message is stored with blanks stripped.
     */
    protected void PopulateApprovals(Absence r, HttpServletRequest request)
			throws ApprovalException, IsManUserMissingException {
				
		if (!r.isPersistent())
            return;
		
		Collection<Approval> approvals = r.getApprovals();
		if (approvals == null || approvals.isEmpty())
			return;
		
		String userName = request.getRemoteUser();
		logger.debug(">populateModel(): Processing approvals for user: " + userName);

        r.setEmployee(empForm.getBean());

        Iterator<Approval> it = approvals.iterator();
        while (it.hasNext()) {
            Approval a = it.next();
            //Here we determine if the signature value was modified
            boolean acceptFlag = ConvertUtils.toBoolean(empForm.getProperty("absence.approvalAcceptFlags.".concat(a.getRolename())), false);
            boolean rejectFlag = ConvertUtils.toBoolean(empForm.getProperty("absence.approvalRejectFlags.".concat(a.getRolename())), false);
            String message = (String)empForm.getProperty("absence.approvalMessages.".concat(a.getRolename()));
            
            if (!acceptFlag && a.isAccepted())
                r.unaccept(a, userName);

            if (!rejectFlag && a.isRejected())
                r.unreject(a, userName);

            if (acceptFlag && !a.isAccepted())
            	r.accept(a, userName);

            if (rejectFlag && !a.isRejected())
                r.reject(a, userName);

            a.setMessage(ConvertUtils.stripBlanks(message));
        }
	}

    /**
     * Both boxes ticked for one role (acceptFlag true and equal to rejectFlag) adds a
     * double-signature error under key "absence_approvals_<role>".
     */
    private void validateApprovals(ActionMessages errors) {
    	
    	Absence r = (Absence)this.selectedRecord;
    	
		if (r.isPersistent() && !r.getApprovals().isEmpty()) {
            Iterator<Approval> it = r.getApprovals().iterator();
            while (it.hasNext()) {
                Approval a = it.next();
                boolean acceptFlag = ConvertUtils.toBoolean(empForm.getProperty("absence.approvalAcceptFlags.".concat(a.getRolename())), false);
                boolean rejectFlag = ConvertUtils.toBoolean(empForm.getProperty("absence.approvalRejectFlags.".concat(a.getRolename())), false);
                
                if (acceptFlag && acceptFlag == rejectFlag)
                	errors.add("absence_approvals_".concat(a.getRolename()), new ActionMessage("error.approval.doubleSignature"));
            }
        }
	}

    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {

    	ActionErrors errors = new ActionErrors();

    	logger.debug("validate: begin");

    	//Validate approval signatures below
    	validateApprovals(errors);
    	if (!errors.isEmpty())    		
    		return errors;

    	Absence a = (Absence)selectedRecord;

		if (a.isApprovalStarted())
			return errors;
    
		Date fromDate = null;
		if (Viewbean.isBlank((String)empForm.getProperty("absence.fromDate")))
			errors.add("property(absence.fromDate)", new ActionMessage("error.required"));
		else {
			// Dates must match ConvertUtils.ESCAPE_DATE_PATTERN; a failed parse gives null and a
			// format error.
			fromDate = ConvertUtils.getDate((String)empForm.getProperty("absence.fromDate"), ConvertUtils.ESCAPE_DATE_PATTERN);
			if (fromDate == null)
				errors.add("property(absence.fromDate)", new ActionMessage("error.date.format"));
		}

		Date toDate = null;
		if (Viewbean.isBlank((String)empForm.getProperty("absence.toDate")))
			errors.add("property(absence.toDate)", new ActionMessage("error.required"));
		else {
			toDate = ConvertUtils.getDate((String)empForm.getProperty("absence.toDate"), ConvertUtils.ESCAPE_DATE_PATTERN);
			if (toDate == null)
				errors.add("property(absence.toDate)", new ActionMessage("error.date.format"));
		}

		// Both dates are non-null here because every earlier failure added an error.
		if (errors.isEmpty() && !ConvertUtils.dateRange(fromDate, toDate))
			errors.add("property(absence.toDate)", new ActionMessage("error.date.range.incorrect", empForm.getProperty("absence.fromDate"), empForm.getProperty("absence.toDate")));

		if (!errors.isEmpty()) 
			return errors;
		
		Employee e = empForm.getBean();
		// Compares the range with every other absence, skipping the record with the same key.
		// Bounds are inclusive. Against another absence from the 10th to the 15th: 12–20 starts
		// inside it, 5–11 ends inside it, and 5–20 encloses it. The second argument false makes
		// Struts show "Overlapping date" as literal text, not as a resource key.
		if (e.getAbsences() != null && !e.getAbsences().isEmpty()) {

			//Check for overlapping dates with the other absences

			Collection<EmployeeRecordImpl> absences = getRecords();
			for(EmployeeRecordImpl r : absences) {

				Absence a2 = (Absence)r;
				if (!a2.getKey().equals(a.getKey())) {

					if (!fromDate.before(a2.getFromDate()) && !fromDate.after(a2.getToDate()))
						errors.add("property(absence.fromDate)", new ActionMessage("Overlapping date", false));
					else
						if (!toDate.before(a2.getFromDate()) && !toDate.after(a2.getToDate()))
							errors.add("property(absence.toDate)", new ActionMessage("Overlapping date", false));
						else
							if (fromDate.before(a2.getFromDate()) && toDate.after(a2.getToDate()))
								errors.add("property(absence.fromDate)", new ActionMessage("Overlapping date", false));
				}
			}
		}

		if (!errors.isEmpty()) 
			return errors;

		// Blank partial days count as 0; negative or non-numeric values each add an error.
		float partialOnFirstDay = 0F;
		if (!Viewbean.isBlank((String)empForm.getProperty("absence.partialOnFirstDay")))
			try {//TODO check that partialOnFirstDay is less than daysTotal ?
				partialOnFirstDay = Float.parseFloat((String)empForm.getProperty("absence.partialOnFirstDay"));
				if (partialOnFirstDay < 0F) 
					errors.add("property(absence.partialOnFirstDay)", new ActionMessage("error.number.negative"));
			}
			catch(NumberFormatException nfe) {
				logger.debug(nfe);
				errors.add("property(absence.partialOnFirstDay)", new ActionMessage("error.number.format"));
			}

		float partialOnLastDay = 0F;
		if (!Viewbean.isBlank((String)empForm.getProperty("absence.partialOnLastDay")))
			try {
				partialOnLastDay = Float.parseFloat((String)empForm.getProperty("absence.partialOnLastDay"));
				if (partialOnLastDay < 0F)
					errors.add("property(absence.partialOnLastDay)", new ActionMessage("error.number.negative"));
			}
			catch(NumberFormatException nfe) {
				logger.debug(nfe);
				errors.add("property(absence.partialOnLastDay)", new ActionMessage("error.number.format"));
			}

		Absence.Type t = null;
		String type$ =  ConvertUtils.stripBlanks((String)empForm.getProperty("absence.type"));
		// A blank type is required. A non-blank name unknown to Absence.Type makes valueOf throw
		// IllegalArgumentException, which is not caught here.
		if (Viewbean.isBlank(type$))
			errors.add("property(absence.type)", new ActionMessage("error.required"));
		else
			t = Absence.Type.valueOf(type$);

		if (!errors.isEmpty())
			return errors;
		
		// The duration is computed from the validated form values, because the record itself is
		// not updated until populateModel.
		float daysTotal = Absence.calculateDuration(fromDate, toDate, partialOnFirstDay, partialOnLastDay, App.HOLIDAY_MAP);
		
		// Only applies when the employee has a benefit for the type's benefit type. The year of
		// the end date is used, so an absence spanning two years is charged to the later one. The
		// error shows the requested days and the availability.
		TimeBenefit tb = TimeBenefit.getBenefit(t.getBenefitType(), e.getTimeBenefits());
		if (tb != null && !tb.hasProvision(ConvertUtils.getYear(toDate), daysTotal)) {
    		float avail = tb.getAvailability(ConvertUtils.getYear(toDate));    		
    		errors.add("property(absence.daysTotal)", new ActionMessage("error.hr.timeBenefit.insufficient.provision", daysTotal, avail));
    	}

		// The note is screened for cross-site scripting after blanks are stripped.
		ValidatorHelper.validateCrossSiteScripting(errors, Viewbean.stripBlanks((String)empForm.getProperty("absence.note")), "property(absence.note)", true);

		logger.debug("validate: end");
		return errors;
	}
}
