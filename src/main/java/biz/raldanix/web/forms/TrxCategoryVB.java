/*
 * Struts form bean for editing and searching transaction categories. getSecurityMap ties each
 * action to a permission key, and the search methods build the HQL select and the field choices.
 * getCategories and getAllCategories build dropdown options from the DAO. validate reads the
 * "parent" form property and stores the resolved parent in parentCat, which populateModel then
 * copies into the bean. For that reason validate has to run before populateModel, and reset clears
 * both the property and parentCat.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.TrxCategory;
import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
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
 * Backing javabean for TrxCategory page to handle screen actions.
 * 
 */
public class TrxCategoryVB extends Viewbean
{
	// class-level logger object
	protected static Log logger = LogFactory.getLog(TrxCategoryVB.class);	
	/**
	 * Set only by validate and read by populateModel. A null value here makes populateModel clear
	 * the category's parent.
	 */
	private TrxCategory parentCat;
	
	public TrxCategoryVB() {
		super("biz.raldanix.account.TrxCategory");
	}
	
	/* (non-Javadoc)
	 * @see biz.raldanix.web.forms.Viewbean#getSecurityMap()
	 */
	@Override
	public Map<String,String> getSecurityMap() {
		// Builds a new map on each call, keyed by action name (create, read, update, delete,
		// incinerate), with the message key of the permission each action needs.
		Map<String,String> crudMap = new HashMap<String,String>();
		crudMap.put("create", "security.trxCategory.create");
		crudMap.put("read", "security.trxCategory.read");
		crudMap.put("update", "security.trxCategory.update");
		crudMap.put("delete", "security.trxCategory.delete");
		crudMap.put("incinerate", "security.trxCategory.incinerate");
		return crudMap;
	}	
	
	/**
	 * Sets the specified TrxCategory bean to this backing bean
	 */
	public void setBean(TrxCategory Category) {
		this.setDatabean(Category);
	}
	
	/**
	 * Returns the TrxCategory bean managed by this backing bean
	 */
	public TrxCategory getBean() {
		return (TrxCategory)this.getDatabean();
	}
	
	/* (non-Javadoc)
	 * @see biz.raldanix.web.forms.Viewbean#getSearchSelectClause()
	 */
	@Override
    public String getSearchSelectClause() {
		StringBuffer select = new StringBuffer();
    	// The left join below can return one row per child category, so DISTINCT folds those rows
    	// back into one row per category.
    	select.append("SELECT DISTINCT BEAN FROM biz.raldanix.account.TrxCategory as BEAN ");
    	select.append(" left join BEAN.subCategories as child");
    	return select.toString();
    }
		
	/* (non-Javadoc)
	 * @see biz.raldanix.web.forms.Viewbean#getSearchFields()
	 */
	@Override
    public List<LabelValueBean> getSearchFields() {
		loadResources();
		Locale locale = this.getLocale();
		List<LabelValueBean> params = new ArrayList<LabelValueBean>();
		
        // The values name paths under the BEAN and child aliases from getSearchSelectClause. The
        // bracketed suffix is kept as part of the value string.
        params.add(new LabelValueBean(i18n.getMessage(locale, "form.trxCategory.field.label"), "BEAN.label[string-uppercase]"));       
        params.add(new LabelValueBean(i18n.getMessage(locale, "form.trxCategory.field.parent"), "BEAN.parent.label[string-uppercase]"));
        params.add(new LabelValueBean(i18n.getMessage(locale, "form.trxCategory.field.child"), "child.label[string-uppercase]"));
        params.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdDate"), "BEAN.createdDate[date]"));
        params.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdBy"), "BEAN.createdBy[string-uppercase]"));
        params.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedDate"), "BEAN.datestamp[date]"));
        params.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]"));       
        return params;
    }
			
	/**
	 * @return a list of all existing categories except the current one
	 */
	public List<LabelValueBean> getCategories() 
	{
		List<LabelValueBean> items = new ArrayList<LabelValueBean>();
		logger.debug("getting all existing payment categories");
		DAOProxy helper = getDAO();
		// Points the DAO at TrxCategory before loading. Unlike getAllCategories, this method does
		// not restore the earlier class.
		helper.setJbClass(TrxCategory.class);
		
		try {
			// Copies the result into an ArrayList so Collections.sort can order it by
			// TrxCategory's natural ordering before the options are built.
			List<TrxCategory> cats = new ArrayList<TrxCategory>(helper.getObjects());
			if (!cats.isEmpty() )
			{
				logger.debug("getCategories(): sorting payment categories");
				Collections.sort(cats);
				Iterator<TrxCategory> iterator = cats.iterator();
				while (iterator.hasNext()) 
				{
					TrxCategory cat = iterator.next();
					// don't include ourself as option
					if (!cat.sameAs(this.getBean()))
						items.add(new LabelValueBean(cat.toString(), cat.getKey().toString()));
				}
			}
		}
		catch(Exception exc) {
			logger.error("getCategories(): ", exc);
		}
		return items;
	}
		
	/*
	 * returns all trx categories available in the system. 
	 */
	public static List<LabelValueBean> getAllCategories(DAOProxy helper) 
	{
		List<LabelValueBean> items = new ArrayList<LabelValueBean>();
		
		// Keeps the caller's class so the shared helper can be switched back. The switch back
		// happens right after the fetch, or in the catch block if the fetch throws.
		Class origJBClass = helper.getJbClass();
		helper.setJbClass(TrxCategory.class);
		logger.debug("getting all existing payment categories");
		
		try 
		{
			Collection<TrxCategory> cats = helper.getObjects();
			helper.setJbClass(origJBClass);
			
			if ((cats != null) && !cats.isEmpty() )
			{
				Iterator<TrxCategory> iterator = cats.iterator();
				while (iterator.hasNext()) {
					TrxCategory cat = iterator.next();
					items.add(new LabelValueBean(cat.toString(), cat.getKey().toString()));
				}
				// Here the finished options are sorted with LabelValueBeanComparator.
				// getCategories sorts the categories themselves instead.
				Collections.sort(items, new LabelValueBeanComparator());
			}
		}
		catch(Exception exc) {
			helper.setJbClass(origJBClass);
			logger.error("getCategories(): ", exc);
		}
		return items;
	}
	
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request)
	{
		this.resetLocale(request);
        // Blanking parent means a submitted form without a parent field reaches validate as "no
        // parent". parentCat is null until validate resolves it.
        this.setProperty("parent", "");
        this.parentCat = null;
	}
	
	/* (non-Javadoc)
	 * @see biz.raldanix.web.forms.Viewbean#populateView(biz.raldanix.base.Databean, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public void populateView(Databean databean, HttpServletRequest request) throws Exception
	{
		this.setDatabean(databean);

        TrxCategory cat = this.getBean();

        this.setProperty("label", cat.getLabel());
        this.setProperty("note", cat.getNote());
        // Stores the parent's key as a string, or "" when there is none, which is the same blank
        // value validate treats as no parent.
        this.setProperty("parent", (cat.getParent() == null) ? "" : cat.getParent().getKey().toString());
	}

	/* (non-Javadoc)
	 * @see biz.raldanix.web.forms.Viewbean#populateModel(javax.servlet.http.HttpServletRequest, org.apache.struts.action.ActionMessages)
	 */
	@Override
	public void populateModel(HttpServletRequest request, ActionMessages saveErrors) throws Exception
	{
		logger.debug(">populateModel(): populating the trx category object...");
		
		TrxCategory cat = this.getBean();
		cat.setLabel(stripBlanks((String)this.getProperty("label")));
		cat.setNote(stripBlanks((String)this.getProperty("note")));
		// If parentCat is null here (blank parent, an unparsable parent, or a key that load did
		// not find), the category loses its parent.
		cat.setParent(this.parentCat);
	}

	/* (non-Javadoc)
	 * @see biz.raldanix.web.forms.Viewbean#validate(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
	{
		ActionErrors errors = new ActionErrors();
		
		// 1ST: basic form validation
		if (this.isBlank((String)this.getProperty("label")))
			errors.add("property(label)", new ActionMessage("error.required"));
		
		// Stays 0 when the field is blank or not a number. For example, "abc" adds
		// error.field.format and leaves 0, so no parent is looked up.
		long parentKey = 0;
		if (!this.isBlank((String)this.getProperty("parent"))){
			try {
				parentKey = Long.valueOf((String)this.getProperty("parent")).longValue();
			}
			catch(NumberFormatException exc) {
				errors.add("property(parent)", new ActionMessage("error.field.format"));
			}
		}
		
		// 2ND: more custom validation rule
		TrxCategory cat = this.getBean();
		this.parentCat = null;
		
		// Loads a parent only when the key differs from the current parent. For example, if the
		// current parent has key 7, a form value of "7" falls to the else-branch and is reused,
		// while "9" loads key 9.
		if (parentKey > 0 && (cat.getParent()==null || 
				(cat.getParent() != null && !cat.getParent().getKey().equals(parentKey))))
		{
			DAOProxy helper = getDAO();
			helper.setFetchProps(getLazyMembers());
			this.parentCat = (TrxCategory)helper.load(new Long(parentKey));
			// The duplicate check runs only when the load found a parent and no earlier errors
			// were recorded. If load returns null, no error is added and parentCat stays null.
			if ((this.parentCat != null) && errors.isEmpty())
			{
				// ensure that we're not preparing a duplicate category item
				TrxCategory placeholder = new TrxCategory();
				// The placeholder carries only the submitted label, so parentCat.has is asked
				// whether the parent already holds a child matching that label.
				placeholder.setLabel((String)this.getProperty("label"));
				if (this.parentCat.has(placeholder))
					errors.add("property(parent)", new ActionMessage("error.trxCategory.duplicateChild"));
			}
		}
		else if (parentKey > 0 && cat.getParent() != null)
			this.parentCat = cat.getParent();
		// The unchanged parent from the else-branch is reused without a DAO call. parentCat is
		// still null whenever parentKey is 0.
		return errors;
	}
}
