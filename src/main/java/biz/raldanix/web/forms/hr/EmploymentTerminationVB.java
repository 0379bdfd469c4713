/*
 * Struts form view bean for an employment termination. populateView copies the termination record
 * into string form properties, validate checks those properties, and populateModel writes them
 * back to the record while building a French-language audit comment of each change. Most fields
 * can only change before approval starts: validate and populateModel handle them only in that
 * state, and validate skips all but the note check for concluded or postponed records. The
 * duesEstimated flag is shared between requests. When it is set, populateModel drops the dues
 * details but keeps the dues total, and populateModel clears the flag whenever it applies the
 * postponed flag.
 */
package biz.raldanix.web.forms.hr;

import biz.raldanix.base.ApprovalException;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Employee;
import biz.raldanix.exceptions.IsManUserMissingException;
import biz.raldanix.hr.Correspondence;
import biz.raldanix.hr.EmploymentTermination;
import biz.raldanix.hr.TimeBenefit;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;
import biz.raldanix.util.Utils;
import biz.raldanix.web.forms.ValidatorHelper;
import biz.raldanix.web.forms.ViewUtils;

import java.text.MessageFormat;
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

public class EmploymentTerminationVB extends EmploymentActivityVB
{
	private static final long serialVersionUID = -4162587139259887906L;

	protected static Log logger = LogFactory.getLog( EmploymentTerminationVB.class );

	/**
	 * When true during a populateModel call made before approval starts, any stored dues details
	 * are discarded and only the dues amount remains. populateModel resets it to false whenever
	 * the record is neither concluded nor scheduled for conclusion.
	 */
	private boolean duesEstimated;

	public EmploymentTerminationVB()
	{
		super( EmploymentTermination.class.getName() );
		setLazyMembers( new String[] { "auditTrails", "approvals", "duesDetails" } );
		setBrowseQuery( "query_all_employment_terminations" );
		// The estimate permission key is added as a complement to the create and update actions,
		// on top of the keys listed by getSecurityMap.
		insertSecurityComplement( "create", new String[] { "security.hr.employmentTermination.estimate" } );
		insertSecurityComplement( "update", new String[] { "security.hr.employmentTermination.estimate" } );
	}

	public Map<String, String> getSecurityMap()
	{
		final Map<String, String> map = new HashMap<String, String>();
		map.put( "create", "security.hr.employmentTermination.create" );
		map.put( "read", "security.hr.employmentTermination.read" );
		map.put( "update", "security.hr.employmentTermination.update" );
		map.put( "delete", "security.hr.employmentTermination.delete" );
		map.put( "incinerate", "security.hr.employmentTermination.incinerate" );
		map.put( "conclude", "security.hr.employmentTermination.conclude" );
		map.put( "approval", "security.hr.employmentTermination.approval" );
		map.put( "postpone", "security.hr.employmentTermination.postpone" );
		map.put( "estimate", "security.hr.employmentTermination.estimate" );
		return map;
	}

	public void setBean( EmploymentTermination bean )
	{
		setDatabean( bean );
	}

	public EmploymentTermination getBean()
	{
		return (EmploymentTermination) getDatabean();
	}

	/**
	 * True only for a full-time employee who holds a vacation benefit; a null employee yields
	 * false. When it is true, populateModel takes unused vacation days from that benefit instead
	 * of from the form field.
	 */
	public boolean isEmployeeVacationManaged()
	{
		final Employee emp = getBean().getEmployee();
		return (emp != null && emp.isTypeFulltime() && TimeBenefit.getVacationBenefit( emp ) != null);
	}

	public boolean isDuesEstimated()
	{
		return duesEstimated;
	}

	public void setDuesEstimated( boolean state )
	{
		duesEstimated = state;
	}

	/**
	 * Builds one dropdown entry per Cause constant: the label comes from the cause's i18n key and
	 * the value is the constant name, which logChanges parses back with Cause.valueOf.
	 */
	public List<LabelValueBean> getCauses()
	{
		loadResources();
		final Locale locale = getLocale();
		final List<LabelValueBean> list = new ArrayList<LabelValueBean>();
		for ( final EmploymentTermination.Cause cause : EmploymentTermination.Cause.values() )
			list.add( new LabelValueBean( i18n.getMessage( locale, cause.getI18nKey() ), cause.toString() ) );
		return list;
	}

	@Override
	public String getSearchSelectClause()
	{
		final StringBuilder sb = new StringBuilder( 254 );
		// The constructor expression builds one EmploymentTermination per row from the listed
		// columns, including employee and department names. Because these are inner joins,
		// terminations lacking an employee or a department are not returned.
		sb.append( "SELECT DISTINCT new biz.raldanix.hr.EmploymentTermination(BEAN.key, BEAN.parentKey, BEAN.dues, BEAN.cause, BEAN.effectiveDate, BEAN.postponed, BEAN.concluded, BEAN.conclusionScheduled, BEAN.active, BEAN.deleted, BEAN.approvalStatus,  emp.birthDate, emp.firstName, emp.middleName, emp.lastName, emp.type, dept.name) " );
		sb.append( " FROM biz.raldanix.hr.EmploymentTermination BEAN " );
		sb.append( "JOIN BEAN.employee emp " );
		sb.append( "JOIN emp.department dept " );
		return sb.toString();
	}

	@Override
	public List getSearchFields()
	{
		i18n = null; // force reload...
		loadResources();
		final Locale locale = getLocale();
		final List<LabelValueBean> list = new ArrayList<LabelValueBean>();
		// Each value is a query path with a bracketed type hint, such as
		// "emp.firstName[string-uppercase]", using the emp and BEAN aliases defined in
		// getSearchSelectClause.
		list.add( new LabelValueBean( i18n.getMessage( locale, "form.employee.firstname" ), "emp.firstName[string-uppercase]" ) );
		list.add( new LabelValueBean( i18n.getMessage( locale, "form.employee.lastname" ), "emp.lastName[string-uppercase]" ) );
		list.add( new LabelValueBean( i18n.getMessage( locale, "form.employee.title" ), "emp.title[string-uppercase]" ) );
		list.add( new LabelValueBean( i18n.getMessage( locale, "text.effectiveDate" ), "BEAN.effectiveDate[date]" ) );
		list.add( new LabelValueBean( i18n.getMessage( locale, "text.postponed" ), "BEAN.postponed[boolean]" ) );
		list.add( new LabelValueBean( i18n.getMessage( locale, "text.concluded" ), "BEAN.concluded[boolean]" ) );
		list.add( new LabelValueBean( i18n.getMessage( locale, "text.amount" ), "BEAN.dues.amount[double]" ) );
		list.add( new LabelValueBean( i18n.getMessage( locale, "text.reason" ), "BEAN.reason[string-uppercase]" ) );
		list.add( new LabelValueBean( i18n.getMessage( locale, "text.cause" ), "BEAN.cause[string-uppercase]" ) );
		list.add( new LabelValueBean( i18n.getMessage( locale, "form.field.createdDate" ), "BEAN.createdDate[date]" ) );
		list.add( new LabelValueBean( i18n.getMessage( locale, "form.field.createdBy" ), "BEAN.createdBy[string-uppercase]" ) );
		list.add( new LabelValueBean( i18n.getMessage( locale, "form.field.modifiedDate" ), "BEAN.datestamp[date]" ) );
		list.add( new LabelValueBean( i18n.getMessage( locale, "form.field.modifiedBy" ), "BEAN.userstamp[string-uppercase]" ) );
		list.add( new LabelValueBean( i18n.getMessage( locale, "form.employee.active" ), "BEAN.active[boolean]" ) );
		list.add( new LabelValueBean( i18n.getMessage( locale, "text.notes" ), "BEAN.note[string-uppercase]" ) );
		return list;
	}

	@Override
	public void reset( ActionMapping mapping,
			HttpServletRequest request )
	{
		super.reset( mapping, request );
		// An unchecked checkbox submits nothing, so generatePayment must default to false here;
		// otherwise a previous true value would survive an unchecked submit.
		setProperty( "generatePayment", "false" );
	}

	@Override
	public void populateView( final Databean databean,
			final HttpServletRequest request ) throws Exception
	{
		// A null databean starts a blank form. Otherwise the properties are cleared first so
		// values from a previously shown record cannot leak into this one.
		if ( databean == null )
			initialize();
		else
		{
			resetProperties();
			setDatabean( databean );
			final EmploymentTermination bean = getBean();
			setProperty( "cause", (bean.getCause() == null) ? "" : bean.getCause().toString() );
			setProperty( "employee", (bean.getEmployee() == null) ? "" : bean.getEmployee().getText() );
			setProperty( "effectiveDate", ConvertUtils.toEscape( bean.getEffectiveDate() ) );
			setProperty( "desertionDate", ConvertUtils.toEscape( bean.getDesertionDate() ) );
			// Formats with the US locale and up to four decimals: 12.5 becomes "12.5" and 1234
			// becomes "1,234".
			setProperty( "unusedVacationDays", ConvertUtils.toString( bean.getUnusedVacationDays(), Locale.US, "#,##0.####" ) );
			EmployeeVB.displayMoney( this, bean.getDues(), "dues" );
			setProperty( "concluded", bean.isConcluded() ? "true" : "false" );
			setProperty( "postponed", bean.isPostponed() ? "true" : "false" );
			setProperty( "generatePayment", bean.isGeneratePayment() ? "true" : "false" );
			setProperty( "reason", bean.getReason() );
			setProperty( "note", bean.getNote() );
			// The correspondence list is rebuilt on each display. Only approved terminations offer
			// demission or revocation letters to pick from.
			correspondences = new ArrayList<>();
			if ( bean.isApproved() )
				this.loadCorrespondences( new String[] { Correspondence.Type.Demission.toString(), Correspondence.Type.Revocation.toString() } );
			setProperty( "correspondence", (bean.getCorrespondence() == null) ? null : bean.getCorrespondence().getKey().toString() );

			logger.debug( "populateView(): contructing approval flags" );
			constructApprovalFlags();
		}
	}

	@Override
	public void populateModel( final HttpServletRequest request,
			final ActionMessages messages ) throws Exception
	{
		final EmploymentTermination bean = getBean();
		final StringBuilder comment = new StringBuilder( 512 );

		this.loadResources();

		// Reason, cause, dates, payment flag, vacation days and dues details are written only
		// before approval starts. After that, only the note, approvals, postponement and
		// correspondence can change.
		if ( !bean.isApprovalStarted() )
		{
			String s = stripBlanks( (String) getProperty( "reason" ) );
			// Each logChanges call appends an "old --> new" entry to comment. The comment reaches
			// the audit trail only at the end, and only for a persistent bean.
			ViewUtils.logChanges( bean, s, bean.getReason(), "Raison", comment );
			bean.setReason( s );

			s = stripBlanks( (String) getProperty( "cause" ) );
			bean.setCause( logChanges( bean, s, bean.getCause(), "Cause", comment ) );

			s = stripBlanks( (String) getProperty( "effectiveDate" ) );
			ViewUtils.logChanges( bean, s, ConvertUtils.toEscape( bean.getEffectiveDate() ), "Date effective", comment );
			// Must run before the vacation lookup below, because the year of this new effective
			// date selects which year's availability is read.
			bean.setEffectiveDate( ConvertUtils.toDate( s ) );

			s = stripBlanks( (String) getProperty( "desertionDate" ) );
			ViewUtils.logChanges( bean, s, ConvertUtils.toEscape( bean.getDesertionDate() ), "Date d'abandon", comment );
			bean.setDesertionDate( ConvertUtils.toDate( s ) );

			s = stripBlanks( (String) getProperty( "generatePayment" ) );
			ViewUtils.logChanges( bean, ConvertUtils.toBoolean( s, false ), bean.isGeneratePayment(), "G\u00e9n\u00e9rer le paiement", comment );
			bean.setGeneratePayment( ConvertUtils.toBoolean( s, false ) );

			boolean isEmpManagedForVacation = false;
			final Employee emp = bean.getEmployee(); // cache employee
			if ( this.isEmployeeVacationManaged() )
			{
				// The employee is reloaded through the DAO, so the vacation benefit and its
				// availability come from persisted data rather than the form's copy.
				final Employee persistentEmp = (Employee) this.getDAO( Employee.class ).load( emp.getKey() );
				bean.setEmployee( persistentEmp );
				final TimeBenefit vbf = TimeBenefit.getVacationBenefit( persistentEmp );
				isEmpManagedForVacation = true;
				final Float vacation = vbf.getAvailability( ConvertUtils.getYear( bean.getEffectiveDate() ).intValue() );
				ViewUtils.logChanges( bean, vacation, bean.getUnusedVacationDays(), "Vacance (jours)", comment );
				bean.setUnusedVacationDays( vacation );
			}

			// Otherwise the typed value is used. A blank field stores 0, and a non-numeric one
			// adds a form error and also stores 0.
			if ( !isEmpManagedForVacation )
			{
				final float f = convertToFloat( "unusedVacationDays", messages );
				ViewUtils.logChanges( bean, f, bean.getUnusedVacationDays(), "Vacance (jours)", comment );
				bean.setUnusedVacationDays( f );
			}

			// An inactive employee, or one not reactivated as of the effective date, stops
			// population with a form error. Fields already copied above stay on the bean, while
			// the note, approvals, postponement and correspondence are not processed.
			if ( !bean.getEmployee().isActive() )
			{
				messages.add( "formError", new ActionMessage( "error.employee.not.active", bean.getEmployee().getName() ) );
				return;
			}
			else if ( !bean.getEmployee().isReactivated( bean.getEffectiveDate() ) )
			{
				messages.add( "formError", new ActionMessage( "error.employee.not.reactivated", bean.getEmployee().getName() ) );
				return;
			}

			if ( bean.getDuesDetails() != null && duesEstimated )
				bean.setDuesDetails( null ); // delete the duesDetails but keep bean.dues as the estimate value...
		}

		final String note = stripBlanks( (String) getProperty( "note" ) );
		ViewUtils.logChanges( bean, note, bean.getNote(), "Notes", comment );
		bean.setNote( note );

		// Approvals are processed only while the termination is still open: not concluded, not
		// scheduled for conclusion and not postponed.
		if ( !bean.isConcluded() && !bean.isConclusionScheduled() && !bean.isPostponed() )
			this.populateApprovals( request );

		// Postponement can still change after approval starts, as long as the record is not
		// concluded or scheduled. Clearing duesEstimated here keeps later submits from discarding
		// the dues details.
		if ( !bean.isConcluded() && !bean.isConclusionScheduled() )
		{
			final String s = stripBlanks( (String) getProperty( "postponed" ) );
			ViewUtils.logChanges( bean, ConvertUtils.toBoolean( s, false ), bean.isPostponed(), "Différée", comment );
			bean.setPostponed( ConvertUtils.toBoolean( s, false ) );
			this.duesEstimated = false;
		}

		this.fillCorrespondence( request, messages );

		// A length above 1 means at least one change was logged.
		if ( bean.isPersistent() && comment.length() > 1 )
			bean.insertAuditTrail( request.getRemoteUser(), "audittrail.modified", comment.toString() );
	}

	/**
	 * A cause-specific version of ViewUtils.logChanges. It compares the submitted string with the
	 * old cause's name, then returns the parsed new cause (null for null input) if they differ, or
	 * the old cause if they match. For persistent beans it also appends "Cause: old --> new" using
	 * French labels. For example, old EndOfContract with a submitted "Desertion" returns
	 * Desertion. An unknown name makes Cause.valueOf throw IllegalArgumentException.
	 */
	private EmploymentTermination.Cause logChanges( final Databean bean,
			final Object object,
			final EmploymentTermination.Cause oldCause,
			final String propertyName,
			final StringBuilder comment )
	{
		EmploymentTermination.Cause newCause = null;
		if ( ConvertUtils.isSame( object, oldCause == null ? null : oldCause.toString() ) == false )
		{
			if ( object != null )
				newCause = EmploymentTermination.Cause.valueOf( object.toString() );
			if ( bean.isPersistent() )
			{
				// The "; " separator is added only when an earlier change has already been logged.
				if ( comment.length() > 1 )
					comment.append( "; " );
				if ( propertyName != null )
					comment.append( propertyName.concat( ": " ) );
				if ( oldCause != null )
					comment.append( i18n.getMessage( Locale.FRENCH, oldCause.getI18nKey() ) );
				comment.append( " --> " );
				if ( newCause != null )
					comment.append( i18n.getMessage( Locale.FRENCH, newCause.getI18nKey() ) );
			}
		}
		else
			newCause = oldCause;

		return newCause;
	}

	protected void populateApprovals( final HttpServletRequest request ) throws ApprovalException, IsManUserMissingException
	{
		final EmploymentTermination bean = (EmploymentTermination) getDatabean();
		// Holds whether approval had already started before the super call. The dues note is
		// written only on the transition from not started to started, and only for non-null,
		// non-zero dues.
		final boolean stateChanged = bean.isApprovalStarted();
		super.populateApprovals( request );
		// insert note about total of dues after submitting for approval...
		if ( !stateChanged && bean.isApprovalStarted() && bean.getDues() != null && !bean.getDues().isZero() )
			bean.insertAuditTrail( request.getRemoteUser(), "audittrail.hr.employment.termination.dues", bean.getDues().toString() );
	}

	/**
	 * Blank input yields 0. Unparsable input, such as "abc" for unusedVacationDays, is logged and
	 * adds error.number.format under "property(unusedVacationDays)", and 0 is still returned.
	 */
	private Float convertToFloat( final String key,
			final ActionMessages messages )
	{
		float percent = 0;
		try
		{
			final String s = stripBlanks( (String) getProperty( key ) );
			if ( !isBlank( s ) )
				percent = Float.parseFloat( s );
		}
		catch ( NumberFormatException e )
		{
			logger.debug( "Error converting Float value for " + key, e );
			messages.add( MessageFormat.format( "property({0})", new Object[] { key } ), new ActionMessage( "error.number.format" ) );
		}
		return percent;
	}

	/**
	 * Reads dues_amount and dues_currencyCode into the dues Money. A blank amount clears the dues,
	 * and the removal is logged only for a persistent bean.
	 */
	private void fillAmounts( final HttpServletRequest request,
			final ActionMessages messages,
			final StringBuilder comment ) throws Exception
	{
		final EmploymentTermination rt = (EmploymentTermination) getDatabean();

		final String amount = stripBlanks( (String) getProperty( "dues_amount" ) );
		if ( isBlank( amount ) )
		{
			if ( rt.isPersistent() && rt.getDues() != null )
			{
				ViewUtils.logChanges( rt, null, rt.getDues(), "Prestations", comment );
				rt.setDues( null );
			}
			else
				rt.setDues( null );
		}
		else
		{
			logger.debug( ">fillAmounts(): populating the amount..." );

			final String currencyCode = (String) getProperty( "dues_currencyCode" );
			try
			{
				// Thousands separators are stripped before parsing, so "1,250.50" becomes 1250.5.
				final double d = Double.parseDouble( amount.replaceAll( ",", "" ) );
				final Money money = new Money( d, currencyCode );

				// A persistent bean logs and stores the amount only when it differs from the
				// current dues. A new bean stores it only when it is non-zero, so a zero amount
				// leaves its dues unset.
				if ( rt.isPersistent() )
				{
					if ( (money != null && rt.getDues() == null) || (money.equals( rt.getDues() ) == false) )
					{
						ViewUtils.logChanges( rt, money, rt.getDues(), "Prestations", comment );
						rt.setDues( money );
					}
				}
				else if ( !money.isZero() )
					rt.setDues( money );
			}
			catch ( NumberFormatException e )
			{
				logger.error( "Error converting the amount", e );
				// A malformed amount is reported under the "property(dues_amount)error" key.
				Utils.toActionMessages( e, messages, "property(dues_amount)error" );
			}
		}
	}

	@Override
	public ActionErrors validate( final ActionMapping mapping,
			final HttpServletRequest request )
	{
		final ActionErrors errors = new ActionErrors();

		final EmploymentTermination bean = this.getBean();
		// The note is saved in every state, so it is checked in every state.
		ValidatorHelper.validateCrossSiteScripting( errors, stripBlanks( (String) getProperty( "note" ) ), "property(note)", true );

		// Concluded or postponed terminations skip all other checks, including approvals.
		if ( bean.isConcluded() || bean.isPostponed() )
			return errors;

		// Field checks run only before approval starts. Afterwards, only the note and the
		// approvals are validated.
		if ( !bean.isApprovalStarted() )
		{
			final ValidatorHelper helper = ValidatorHelper.getInstance( this, errors );
			// The employee is required and resolved first. Any error returns at once, because the
			// later checks dereference the employee.
			helper.validate( "employee", 1 );
			if ( !errors.isEmpty() )
				return errors;

			try
			{
				this.fillEmployee( request, errors );
				if ( errors.isEmpty() && !bean.getEmployee().isActive() )
					errors.add( "formError", new ActionMessage( "error.employee.not.active", bean.getEmployee().getName() ) );
			}
			catch ( Exception e )
			{
				logger.debug( "Errors found:", e );
				ActionMessages messages = new ActionMessages();
				Utils.toActionMessages( e, messages );
				if ( !messages.isEmpty() )
					errors.add( messages );
			}
			if ( !errors.isEmpty() ) // don't continue with Employee errors...
				return errors;

			helper.validateDate( "effectiveDate", 1 );

			final String cause = helper.validate( "cause", 1 );

			// A reason is required (1) only when the cause is Other; otherwise it is optional (0).
			helper.validate( "reason", EmploymentTermination.Cause.Other.toString().equals( cause ) ? 1 : 0 );

			// end of contract does not apply to fulltime employees
			if ( EmploymentTermination.Cause.EndOfContract.toString().equals( cause ) && bean.getEmployee().isTypeFulltime() )
			{
				// The false flag makes Struts show this text as-is rather than look it up as a
				// resource key.
				errors.add( "property(cause)", new ActionMessage( "End of contract does not apply to fulltime employees", false ) );
				return errors;
			}

			// The "error" key suffix applies only to the desertion date, which is required only
			// for the Desertion cause.
			helper.setErrorKeySuffix( "error" );
			if ( EmploymentTermination.Cause.Desertion.toString().equals( cause ) )
				helper.validateDate( "desertionDate", 1 );
			helper.resetErrorKeySuffix();

			// Zero vacation days are accepted for this field alone, and the setting is restored
			// right after.
			helper.setZeroAllowed( true );
			helper.validateFloat( "unusedVacationDays", 0 );
			helper.setZeroAllowed( false );
		}

		// Reached for every record that is neither concluded nor postponed, whether or not
		// approval has started.
		validateApprovals( request, errors );

		return errors;
	}

}
