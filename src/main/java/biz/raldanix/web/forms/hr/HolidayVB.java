/*
 * Struts form view bean for public holidays. populateView copies a Holiday's description, date,
 * observed flag and note into string properties, validate checks them, and populateModel writes
 * them back while collecting an audit comment of changes. A date already present as a key of
 * App.HOLIDAY_MAP is rejected, unless it is the unchanged date of a persisted holiday.
 */
package biz.raldanix.web.forms.hr;

import biz.raldanix.base.Databean;
import biz.raldanix.hr.Holiday;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.App;
import biz.raldanix.web.forms.ValidatorHelper;
import biz.raldanix.web.forms.ViewUtils;
import biz.raldanix.web.forms.Viewbean;

import java.util.ArrayList;
import java.util.Date;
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

public class HolidayVB extends Viewbean
{
	protected static Log logger = LogFactory.getLog( HolidayVB.class );

	private static final long serialVersionUID = 9166775674671050290L;

	public HolidayVB()
	{
		super( Holiday.class.getName() );
		setLazyMembers( new String[] { "auditTrails" } );
		setBrowseQuery( "load_all_active_holidays" );
	}

	public Map<String, String> getSecurityMap()
	{
		final Map<String, String> map = new HashMap<String, String>();
		map.put( "create", "security.hr.holiday.create" );
		map.put( "read", "security.hr.holiday.read" );
		map.put( "update", "security.hr.holiday.update" );
		map.put( "delete", "security.hr.holiday.delete" );
		map.put( "incinerate", "security.hr.holiday.incinerate" );
		return map;
	}

	public void setBean( final Holiday bean )
	{
		setDatabean( bean );
	}

	public Holiday getBean()
	{
		return (Holiday) getDatabean();
	}

	@Override
	public String getBeanDescription()
	{
		// Returns null instead of failing when no bean is loaded.
		return (getBean() == null) ? null : getBean().getText();
	}

	@Override
	public String getSearchSelectClause()
	{
		// Projects key, flags, date and description into one Holiday per row under the BEAN alias
		// that the search field paths use.
		return "SELECT DISTINCT new  biz.raldanix.hr.Holiday(BEAN.key, BEAN.active, BEAN.deleted, BEAN.date, BEAN.description) FROM biz.raldanix.hr.Holiday as BEAN";
	}

	@Override
	public List<LabelValueBean> getSearchFields()
	{
		Locale locale = this.getLocale();
		// Falls back to French (France) labels when no locale is set on the form.
		if ( locale == null )
			locale = new Locale( "fr", "FR" );
		loadResources();
		final List<LabelValueBean> list = new ArrayList<LabelValueBean>();
		list.add( new LabelValueBean( i18n.getMessage( locale, "text.date" ), "BEAN.date[date]" ) );
		list.add( new LabelValueBean( i18n.getMessage( locale, "text.description" ), "BEAN.description[string-uppercase]" ) );
		list.add( new LabelValueBean( i18n.getMessage( locale, "form.hr.holiday.observed" ), "BEAN.observed[boolean]" ) );
		list.add( new LabelValueBean( i18n.getMessage( locale, "form.field.createdDate" ), "BEAN.createdDate[date]" ) );
		list.add( new LabelValueBean( i18n.getMessage( locale, "form.field.createdBy" ), "BEAN.createdBy[string-uppercase]" ) );
		list.add( new LabelValueBean( i18n.getMessage( locale, "form.field.modifiedDate" ), "BEAN.datestamp[date]" ) );
		list.add( new LabelValueBean( i18n.getMessage( locale, "form.field.modifiedBy" ), "BEAN.userstamp[string-uppercase]" ) );
		return list;
	}

	@Override
	public void reset( ActionMapping mapping,
			HttpServletRequest request )
	{
		// An unchecked observed checkbox submits nothing, so it is reset to false; otherwise a
		// stale true would persist after unchecking.
		this.resetLocale( request );
		setProperty( "observed", "false" );
	}

	@Override
	public void populateView( Databean databean,
			HttpServletRequest request ) throws Exception
	{
		// A null databean makes getBean return null, so the first property read throws
		// NullPointerException; this method has no blank-form branch.
		setDatabean( databean );
		final Holiday bean = getBean();

		setProperty( "description", bean.getDescription() );
		setProperty( "observed", bean.isObserved() ? "true" : "false" );
		setProperty( "date", ConvertUtils.toEscape( bean.getDate() ) );
		setProperty( "note", bean.getNote() );
	}

	@Override
	public void populateModel( final HttpServletRequest request,
			final ActionMessages messages ) throws Exception
	{
		logger.debug( ">populateModel(): populating the Correspondence object..." );

		final Holiday bean = this.getBean();
		final StringBuilder comment = new StringBuilder( 256 );

		String s = stripBlanks( (String) getProperty( "description" ) ); // mandatory
		ViewUtils.logChanges( bean, s, bean.getDescription(), "Description", comment );
		bean.setDescription( s );

		s = stripBlanks( (String) getProperty( "date" ) );
		ViewUtils.logChanges( bean, s, ConvertUtils.toEscape( bean.getDate() ), "Date", comment );
		bean.setDate( ConvertUtils.toDate( s ) );

		s = stripBlanks( (String) getProperty( "observed" ) );
		ViewUtils.logChanges( bean, ConvertUtils.toBoolean( s, false ), bean.isObserved(), "observé", comment );
		bean.setObserved( ConvertUtils.toBoolean( s, false ) );

		s = stripBlanks( (String) getProperty( "note" ) );
		ViewUtils.logChanges( bean, s, bean.getNote(), "Note", comment );
		bean.setNote( s );

		// A length above 1 means at least one field change was logged, so unchanged saves add no
		// audit entry.
		if ( bean.isPersistent() && comment.length() > 1 )
			bean.insertAuditTrail( request.getRemoteUser(), "audittrail.modified", comment.toString() );

		logger.debug( ">populateModel(): done" );
	}

	@Override
	public ActionErrors validate( final ActionMapping mapping,
			final HttpServletRequest request )
	{
		final ActionErrors errors = new ActionErrors();

		// A blank description gets error.required. The cross-site scripting check runs only when
		// text is present.
		String s = stripBlanks( (String) getProperty( "description" ) );
		if ( isBlank( s ) )
			errors.add( "property(description)", new ActionMessage( "error.required" ) );
		else
			ValidatorHelper.validateCrossSiteScripting( errors, s, "property(description)", true );

		ValidatorHelper.validateCrossSiteScripting( errors, stripBlanks( (String) getProperty( "note" ) ), "property(note)", true );

		final ValidatorHelper helper = ValidatorHelper.getInstance( this, errors );
		final Date date = helper.validateDate( "date", 1 ); // returns date obj
		// The duplicate check applies to new holidays, or to persisted ones whose date changed.
		// Editing a saved holiday while keeping its date skips it, so that holiday's own map entry
		// does not trigger the error.
		if ( date != null && (getBean().isPersistent() == false || ConvertUtils.isSame( date, getBean().getDate() ) == false) &&
			App.HOLIDAY_MAP.containsKey( date ) )
			errors.add( "property(date)", new ActionMessage( "This day is already included", false ) );

		return errors;
	}

}
