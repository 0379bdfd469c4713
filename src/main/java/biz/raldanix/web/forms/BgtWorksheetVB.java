/*
 * Backs a Struts form for editing a budget worksheet. It copies a Worksheet databean into form
 * properties and a list of BgtEntryBean rows, supplies drop-down options and search fields,
 * validates input and writes it back. Editing runs in three validate-then-populate pairs:
 * validateStart with populateStart sets nature, title, type and budget; validateDepartment with
 * populateDepartment sets department and city; validate with populateModel updates title, note and
 * entry rows. validateBudget and validateDepartment leave their loaded objects in selectedBudget
 * and selectedDepartment for the populate methods, so each validate call must come first. Month
 * labels and preferences are cached on the form.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.AccountGroup;
import biz.raldanix.account.GLAccount;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Department;
import biz.raldanix.base.PreferenceSet;
import biz.raldanix.budget.Budget;
import biz.raldanix.budget.Budgetable;
import biz.raldanix.budget.Entry;
import biz.raldanix.budget.Worksheet;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.util.Money;
import biz.raldanix.web.LoggerUtils;
import biz.raldanix.web.forms.charts.ChartProducer;

import de.laures.cewolf.DatasetProduceException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;
import org.jfree.data.category.DefaultCategoryDataset;

public class BgtWorksheetVB extends Viewbean {
    protected static Log logger = LogFactory.getLog(BgtWorksheetVB.class);
    /**
     * Set by validateBudget and read by populateStart; it is null when the budget property is
     * blank, unparsable, zero or less, or not found by the DAO.
     */
    protected Budget selectedBudget;
    /**
     * Set by validateDepartment; it stays null for a blank, invalid or non-positive department,
     * and populateDepartment then stores that null on the worksheet.
     */
    protected Department selectedDepartment;
    /**
     * Null until populateView runs and again after initialize. Existing entries come first in
     * getEntriesSorted order, followed by blank rows for eligible budgetables; validateEntryBeans
     * numbers the rows in this order.
     */
    protected Collection<BgtEntryBean> entryBeans;
    /**
     * When true, validate reports nothing and populateModel skips title and entries unless the
     * worksheet is activated, but still writes the note.
     */
    protected boolean unsealing;
    private PreferenceSet prefSet;
    /**
     * Lets loadPreferences fetch the preference set once; reset and initialize clear it so the
     * next access fetches it again.
     */
    private boolean prefsLoaded;
    /**
     * Built lazily by getMonthLabels in the same order and length as the fiscal period months;
     * only initialize clears it, reset does not.
     */
    private String[] monthLabels;

    /**
     * Both constructors register the same lazy members, so a subclass passing its own class name
     * keeps the entries and auditTrails handling of this form.
     */
    public BgtWorksheetVB() {
        super("biz.raldanix.budget.Worksheet");
		setLazyMembers(new String[] {"auditTrails", "entries"});
    }

    public BgtWorksheetVB(String className) {
        super(className);
		setLazyMembers(new String[] {"auditTrails", "entries"});
    }

    /**
     * Maps each action name to its permission key; a new map is built on every call, so a caller
     * may change it without affecting later calls.
     */
    public Map<String, String> getSecurityMap() {
        Map<String, String> map = new HashMap<String, String>();

        map.put("create", "security.budget.worksheet.create");
        map.put("read", "security.budget.worksheet.read");
        map.put("update", "security.budget.worksheet.update");
        map.put("delete", "security.budget.worksheet.delete");
        map.put("incinerate", "security.budget.worksheet.incinerate");
        map.put("seal", "security.budget.worksheet.seal");
        map.put("unseal", "security.budget.worksheet.unseal");
        map.put("activate", "security.budget.worksheet.activate");
        map.put("deactivate", "security.budget.worksheet.deactivate");
        map.put("approve", "security.budget.worksheet.approve");

        return map;
    }

    /**
     * The cast throws ClassCastException if the held databean is not a Worksheet.
     */
    public Worksheet getBean() {
        return (Worksheet) getDatabean();
    }

    public String getBeanDescription() {
        Worksheet bean = getBean();
        return (bean == null) ? null : bean.getTitle();
    }

    public void setBean(Worksheet bean) {
        setDatabean(bean);
    }


    public Collection<BgtEntryBean> getEntryBeans() {
        return entryBeans;
    }

    public void setEntryBeans(Collection<BgtEntryBean> entryBeans) {
        this.entryBeans = entryBeans;
    }

    public boolean isUnsealing() {
        return unsealing;
    }

    public void setUnsealing(boolean unsealing) {
        this.unsealing = unsealing;
    }

    /**
     * Returns the month number at that position of the budget's fiscal period; for months {4, 5,
     * ...} index 0 gives "4". An out-of-range index throws ArrayIndexOutOfBoundsException and a
     * null index throws NullPointerException.
     */
    public String getMonthValue(Integer index) {
        return String.valueOf(getBean().getBudget().getFiscalPeriod().getMonths()[index.intValue()]);
    }
    
    /**
     * Each label is looked up with a key built from the month number, so month 12 resolves the
     * message "text.month.12". The array is kept until initialize, so a change of locale or budget
     * within the same form does not rebuild it.
     */
    public String[] getMonthLabels() {
        if (monthLabels == null) {
            loadResources();
            int months[] = getBean().getBudget().getFiscalPeriod().getMonths();
            monthLabels = new String[months.length];
            for (int idx = 0; idx < months.length; idx++) {
                monthLabels[idx] = i18n.getMessage(getLocale(),
                        MessageFormat.format("text.month.{0}", months[idx]));
            }
        }
        return monthLabels;
    }

    public String getSearchSelectClause() {
        // The left join lets the "entry." search paths below filter on entry fields while still
        // returning worksheets that have no entries; DISTINCT keeps a worksheet with several
        // matching entries to a single result.
        return "SELECT DISTINCT BEAN FROM biz.raldanix.budget.Worksheet BEAN left join BEAN.entries as entry ";
    }
    
    @SuppressWarnings("unchecked")
    public List getSearchFields() {
        loadResources();
        Locale locale = getLocale();
        ResourceBundle budgetBundle = ResourceBundle.getBundle("resources.Budget", locale);
        List fields = new ArrayList();
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.title"), //$NON-NLS-1$
                                      "BEAN.title[string-uppercase]"));//$NON-NLS-1$
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.employee.department"), //$NON-NLS-1$
                                      "BEAN.department.name[string-uppercase]"));//$NON-NLS-1$
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.address.city"), //$NON-NLS-1$
                                      "BEAN.city[string-uppercase]"));//$NON-NLS-1$
        fields.add(new LabelValueBean(budgetBundle.getString("form.budget.worksheet.nature"), //$NON-NLS-1$
                                      "BEAN.nature[string-uppercase]"));//$NON-NLS-1$
        fields.add(new LabelValueBean(i18n.getMessage(locale, "text.sealed"), //$NON-NLS-1$
                                      "BEAN.seal.stamped[boolean]"));//$NON-NLS-1$
        fields.add(new LabelValueBean(i18n.getMessage(locale, "text.sealedBy"), //$NON-NLS-1$
                                      "BEAN.seal.by[string-uppercase]"));//$NON-NLS-1$
        fields.add(new LabelValueBean(i18n.getMessage(locale, "text.sealedDate"), //$NON-NLS-1$
                                      "BEAN.seal.date[date]"));//$NON-NLS-1$
        fields.add(new LabelValueBean("", ""));
        fields.add(new LabelValueBean(i18n.getMessage(locale, "text.notes"), //$NON-NLS-1$
                                      "BEAN.note[string-uppercase]"));//$NON-NLS-1$
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdDate"), //$NON-NLS-1$
                                      "BEAN.createdDate[date]"));//$NON-NLS-1$
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdBy"), //$NON-NLS-1$
                                      "BEAN.createdBy[string-uppercase]"));//$NON-NLS-1$
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedDate"), //$NON-NLS-1$
                                      "BEAN.datestamp[date]"));//$NON-NLS-1$
        fields.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedBy"), //$NON-NLS-1$
                                      "BEAN.userstamp[string-uppercase]"));//$NON-NLS-1$
        fields.add(new LabelValueBean("", ""));
        fields.add(new LabelValueBean(budgetBundle.getString("form.budget.worksheet.entry.search.prefix") 
                                      + ": " +
                                      i18n.getMessage(locale, "form.accounttrx.field.account"), 
                                      "entry.account.description[string-uppercase]"));//$NON-NLS-1$
        fields.add(new LabelValueBean(budgetBundle.getString("form.budget.worksheet.entry.search.prefix") 
                                      + ": " +
                                      i18n.getMessage(locale, "form.account.field.number"), 
                                      "entry.account.number[string]"));//$NON-NLS-1$
        fields.add(new LabelValueBean(budgetBundle.getString("form.budget.worksheet.entry.search.prefix") 
                                      + ": " +
                                      i18n.getMessage(locale, "form.account.accountGroup"), 
                                      "entry.accountGroup.description[string]"));//$NON-NLS-1$
        fields.add(new LabelValueBean(budgetBundle.getString("form.budget.worksheet.entry.search.prefix") 
                                      + ": " +
                                      i18n.getMessage(locale, "form.account.field.groupCode"), 
                                      "entry.accountGroup.number[string]"));//$NON-NLS-1$    
        fields.add(new LabelValueBean(budgetBundle.getString("form.budget.worksheet.entry.search.prefix") 
                                      + ": " +
                                      budgetBundle.getString("form.budget.behavior"), 
                                      "entry.behavior[string-uppercase]"));//$NON-NLS-1$    
        fields.add(new LabelValueBean(budgetBundle.getString("form.budget.worksheet.entry.search.prefix") 
                                      + ": " +
                                      budgetBundle.getString("form.budget.behaviorRelaxFactor.short"), 
                                      "entry.behaviorRelaxFactor[float]"));//$NON-NLS-1$    
        fields.add(new LabelValueBean(budgetBundle.getString("form.budget.worksheet.entry.search.prefix") 
                                      + ": " +
                                      i18n.getMessage(locale, "text.frequency"), 
                                      "entry.frequency.value[string-uppercase]"));//$NON-NLS-1$        
        fields.add(new LabelValueBean(budgetBundle.getString("form.budget.worksheet.entry.search.prefix") 
                                      + ": " +
                                      budgetBundle.getString("form.budget.worksheet.entry.overdraftAllowed"), 
                                      "entry.overdraftAllowed[boolean]"));//$NON-NLS-1$ 
        fields.add(new LabelValueBean(budgetBundle.getString("form.budget.worksheet.entry.search.prefix") 
                                      + ": " +
                                      budgetBundle.getString("form.budget.worksheet.entry.carryOver"), 
                                      "entry.carryOver[boolean]"));//$NON-NLS-1$    
        return fields;
    }

    public PreferenceSet loadPreferences() {
        // The set is fetched only once per form. An IsManException is logged and rethrown as a
        // NullPointerException carrying a message, so callers get an unchecked exception rather
        // than a null set.
        try {
            if (!prefsLoaded) {
                prefSet = ViewUtils.getPreferenceSet("budget.preference.title", true);//$NON-NLS-1$
                prefsLoaded = true;
            }
        } catch (IsManException ex) {
            logger.error("The preference title: budget.preference.title could not be loaded", ex);//$NON-NLS-1$
            throw new NullPointerException("loadPreferences(): The preference title: budget.preference.title could not be loaded");//$NON-NLS-1$    
        }
        return prefSet;
    }
    
    /**
     * prefKey is first passed through ViewUtils.getStaticValue, and the result is the key looked
     * up in the preference set.
     */
    public String getPreference(String prefKey) {
        String key = ViewUtils.getStaticValue(prefKey, null);
        return loadPreferences().getValue(key);
    }
    
    /**
     * Returns 0 when the set holds no float value for the resolved key. The declared
     * IsManTypeConversionException propagates to the caller unchanged.
     */
    public float getPreferenceValueAsFloat(String prefKey) throws IsManTypeConversionException {
        float value = 0f;
        String key = ViewUtils.getStaticValue(prefKey, null);
        Float tempValue = loadPreferences().getFloatValue(key);
        if (tempValue != null) {
            value = tempValue.floatValue();
        } 
        return value;
    }

    /**
     * The stored values are the fixed strings "monthly", "quarterly" and "semi-annually"; only the
     * labels depend on the locale.
     */
    public List<LabelValueBean> getFrequencies() {
        loadResources();
        List<LabelValueBean> beans = new ArrayList<LabelValueBean>();
        Locale locale = getLocale();
        beans.add(new LabelValueBean(i18n.getMessage(locale, "text.frequency.monthly"),
                                     String.valueOf("monthly"))); //$NON-NLS-1$
        beans.add(new LabelValueBean(i18n.getMessage(locale, "text.frequency.quarterly"),
                                     String.valueOf("quarterly"))); //$NON-NLS-1$
        beans.add(new LabelValueBean(i18n.getMessage(locale, "text.frequency.semiannually"),
                                     String.valueOf("semi-annually"))); //$NON-NLS-1$
        return beans;
    }

    /**
     * The Budget resources are loaded first because the nature labels come from that bundle. The
     * stored values are fixed strings that do not depend on the locale.
     */
    public List<LabelValueBean> getNatures() {
        loadResources("resources.Budget");//$NON-NLS-1$
        List<LabelValueBean> natures = new ArrayList<LabelValueBean>();
        Locale locale = getLocale();
        
        natures.add(new LabelValueBean(i18n.getMessage(locale, "form.budget.worksheet.nature.investments"), "Investissements")); //$NON-NLS-1$
        natures.add(new LabelValueBean(i18n.getMessage(locale, "form.budget.worksheet.nature.revenues"), "Revenus")); //$NON-NLS-1$
        natures.add(new LabelValueBean(i18n.getMessage(locale, "form.budget.worksheet.nature.expenses"), "D\u00e9penses")); //$NON-NLS-1$
        natures.add(new LabelValueBean(i18n.getMessage(locale, "form.budget.worksheet.nature.amortizations"), "Amortissements")); //$NON-NLS-1$
        
        return natures;
    }
    
    public List<LabelValueBean> getCities() {
		return ViewUtils.getCities();
    }

    /**
     * loads all departments without a parent
     */
    public List<LabelValueBean> getDepartments() {
        List<LabelValueBean> beans = new ArrayList<LabelValueBean>();
        
        // Lists active, non-deleted top-level departments that are not yet used by a worksheet
        // with the same budget, type, nature and key type. The drop-down therefore only offers
        // departments without such a worksheet; the department of an already saved worksheet is
        // excluded by the same rule.
        StringBuilder sb = new StringBuilder("SELECT DISTINCT BEAN.key, BEAN.name, BEAN.city, BEAN.region ");//$NON-NLS-1$
        sb.append("  FROM biz.raldanix.base.Department as BEAN ");//$NON-NLS-1$
        sb.append("  WHERE  BEAN.parent IS NULL ");//$NON-NLS-1$
        sb.append("    AND BEAN.active=true ");//$NON-NLS-1$
        sb.append("    AND BEAN.deleted=false ");//$NON-NLS-1$
        // creating a filtered subquery
        sb.append("    AND BEAN.key NOT IN ");//$NON-NLS-1$
        sb.append("     (SELECT DISTINCT sht.department.key ");//$NON-NLS-1$
        sb.append("       FROM biz.raldanix.budget.Worksheet as sht ");//$NON-NLS-1$
        sb.append("       WHERE sht.department IS NOT NULL ");//$NON-NLS-1$
        // The budget key and key type code are written into the query text. The worksheet must
        // already have a budget at this point, or this line throws NullPointerException before the
        // query runs.
        sb.append("           AND sht.budget.key=").append(getBean().getBudget().getKey());//$NON-NLS-1$
        sb.append("           AND sht.type=?");//$NON-NLS-1$
        sb.append("           AND sht.nature=?");//$NON-NLS-1$
        sb.append("           AND sht.keyType.code=").append(getDatabean().getKeyType().getCode());//$NON-NLS-1$
        sb.append(") ");//$NON-NLS-1$
        
        String hql  = sb.toString();

        // type and nature are bound as query parameters
        String[] types = {"string", "string"};//$NON-NLS-1$ //$NON-NLS-2$
        Object[] values = {getBean().getType(), getBean().getNature()};
		
        try {
            logger.debug("getting all departments without a parent");//$NON-NLS-1$
            
            DAOProxy dao = getDAO();
            dao.setJbClass(Department.class);

            logger.debug("getDepartments(): loading databeans based on query params");//$NON-NLS-1$
			// Each row is an Object[] of key, name, city and region. Only key, name and city are
			// used, and display receives null as its third argument.
			Collection beanlist = dao.getObjects(hql, values, types);
			if (beanlist != null) {
                
				for (Object obj : beanlist) {
                    final Object[] data = (Object[])obj;
                    String key = data[0].toString();

                    String description = Department.display((String)data[1], (String)data[2], null);

                    beans.add(new LabelValueBean(description, key));
                }

                Collections.sort(beans, new LabelValueBeanComparator());
            }

        } catch (Exception ex) {
            logger.error("getDepartments(): ERROR", ex);//$NON-NLS-1$
        }
		
        return beans;
    }

    /**
     * Lists active, non-deleted budgets that have no seal or an unstamped one. The query takes no
     * parameters, so values and types are null.
     */
    public List<LabelValueBean> getOpenBudgets() {
        logger.debug("getting all open budgets");//$NON-NLS-1$
        DAOProxy dao = getDAO();
        dao.setJbClass(Budget.class);

        List<LabelValueBean> beans = new ArrayList<LabelValueBean>();
        
        String hql = "SELECT DISTINCT BEAN.key, BEAN.title ";//$NON-NLS-1$
		hql = hql.concat(" FROM biz.raldanix.budget.Budget AS BEAN ");//$NON-NLS-1$
        hql = hql.concat(" WHERE BEAN.active=true AND BEAN.deleted=false");//$NON-NLS-1$
		hql = hql.concat(" AND (BEAN.seal is NULL OR BEAN.seal.stamped=false)");//$NON-NLS-1$

		String[] types = null;
        Object[] values = null;
		
        try {
            logger.debug("getOpenBudgets(): loading databeans based on query params");//$NON-NLS-1$
			Collection beanlist = dao.getObjects(hql, values, types);
            // A null result would throw NullPointerException here; the catch below turns that into
            // an empty list.
            for (Object obj : beanlist) {
                final Object[] data = (Object[])obj;
                String key = data[0].toString();
                beans.add(new LabelValueBean((String)data[1], key));
            }
            
            Collections.sort(beans, new LabelValueBeanComparator());
		} catch (Exception ex) {
            logger.error("getOpenBudgets(): ERROR", ex);//$NON-NLS-1$
        }

        return beans;
    }

    public StringBuffer getSQLNotInValue() {
        // Starting with -1 keeps the list non-empty, so the query never ends in an empty "not in
        // ()". For rows with keys 5 and 9 the result is "(-1,5,9)", and with no rows it is "(-1)".
        StringBuffer notInBuf = new StringBuffer("(-1");
        
        if (entryBeans != null && !entryBeans.isEmpty()) {
            for (Iterator i = entryBeans.iterator(); i.hasNext(); ) {
                BgtEntryBean entryBean = (BgtEntryBean) i.next();
                notInBuf.append(',').append(entryBean.getBudgetableKey().toString());
            }
        }
        
        notInBuf.append(')');
        return notInBuf;
    }
    
    public List<Budgetable> loadAccountBudgetables() {
        // Offers active, non-deleted accounts of the account type that matches the nature and are
        // not already rows of this form. The result is sorted by the natural ordering of
        // Budgetable.
        logger.debug("loadAccountBudgetables(): loading expense accounts");//$NON-NLS-1$
            
		// we need to get rid of unused accounts
        String hql = "SELECT DISTINCT BEAN FROM " + GLAccount.class.getName() + " as BEAN";//$NON-NLS-1$
        hql = hql.concat(" WHERE BEAN.active=true");//$NON-NLS-1$
		hql = hql.concat("  AND BEAN.deleted=false");//$NON-NLS-1$
		// This token is swapped for a nature filter before the query runs. replaceFirst reads it
		// as a regular expression, and neither it nor the replacements contain special characters.
		hql = hql.concat("  :placeHolder");//$NON-NLS-1$ // PLACE HOLDER
		hql = hql.concat("  AND BEAN.accountType=?");//$NON-NLS-1$
        // leave out accounts already present in the entry beans
        hql = hql.concat("  AND BEAN.key not in ").concat(getSQLNotInValue().toString());

        // For amortization, only group "062" is kept. For expense, group "062" and account
        // "045-1000-000" are dropped. For any other nature the token is removed and no extra
        // filter applies.
        if (getBean().isNatureAmortization()) {
            hql = hql.replaceFirst(":placeHolder", "AND BEAN.accountGroup.number='".concat("062").concat("' "));
        } else if (getBean().isNatureExpense()) {
            hql = hql.replaceFirst(":placeHolder", "AND BEAN.accountGroup.number<>'".concat("062").concat("' ")
                                   .concat("AND BEAN.number<>'").concat("045-1000-000").concat("' "));
        } else {
            hql = hql.replaceFirst(":placeHolder", "");
        }
        
        String[] types = {"string"};//$NON-NLS-1$
		Object[] values = {getAccountType()};
		
        DAOProxy dao = getDAO();
        dao.setJbClass(GLAccount.class);

		// A null result from the DAO leaves the list empty instead of failing.
		Collection<Budgetable> beanlist = dao.getObjects(hql, values, types);
        
		List<Budgetable> budgetables = new ArrayList<Budgetable>();
		if (beanlist != null) {
            budgetables.addAll(beanlist);
        }
        Collections.sort(budgetables);
        
        return budgetables;
    }

    public List<Budgetable> loadAccountGroupBudgetables() {
        // Works like loadAccountBudgetables, but the filters apply to the group's own number and
        // type. Amortization keeps only group "062", and expense drops that group.
        logger.debug("loadAccountGroupBudgetables(): loading account groups");//$NON-NLS-1$
        // we need to get rid of unused accounts
        String hql = "SELECT DISTINCT BEAN FROM " + AccountGroup.class.getName() + " as BEAN";//$NON-NLS-1$
        hql = hql.concat(" WHERE BEAN.active=true");//$NON-NLS-1$
		hql = hql.concat("  AND BEAN.deleted=false");//$NON-NLS-1$
		hql = hql.concat("  :placeHolder");//$NON-NLS-1$ // PLACE HOLDER
		hql = hql.concat("  AND BEAN.type=?");//$NON-NLS-1$
        // leave out groups already present in the entry beans
        hql = hql.concat("  AND BEAN.key not in ").concat(getSQLNotInValue().toString());

        if (getBean().isNatureAmortization()) {
            hql = hql.replaceFirst(":placeHolder", "AND BEAN.number='".concat("062").concat("' "));
        } else if (getBean().isNatureExpense()) {
            hql = hql.replaceFirst(":placeHolder", "AND BEAN.number<>'".concat("062").concat("' "));
        } else {
            hql = hql.replaceFirst(":placeHolder", "");
        }
        
        String[] types = {"string"};//$NON-NLS-1$
		Object[] values = {getAccountType()};
		
        DAOProxy dao = getDAO();
        dao.setJbClass(AccountGroup.class);
		
        Collection<Budgetable> beanlist = dao.getObjects(hql, values, types);
        
		List<Budgetable> budgetables = new ArrayList<Budgetable>();
		if (beanlist != null) {
            budgetables.addAll(beanlist);
        }
        Collections.sort(budgetables);
        
        return budgetables;
    }

    private String getAccountType() {
        String type = null;
        
        if (getBean().isNatureInvestment()) {
            type = "Actif";
        } else if (getBean().isNatureRevenue()) {
            type = "Revenus";
        } else {
            type = "D\u00e9penses";
        }

        return type;
    }

    /**
     * Struts calls reset before filling the form from a request, and a browser submits no value
     * for an unchecked checkbox. Clearing carryOver and overdraftAllowed on each row first lets an
     * unchecked box end up false; preferences are also forced to reload on every request.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);
        resetLocale(request);

        prefsLoaded = false;
        
        if (entryBeans != null) {
            for (BgtEntryBean bean : entryBeans) {
               bean.setCarryOver(false);
                bean.setOverdraftAllowed(false);
            }
        }
    }

    /**
     * Drops the cached rows, month labels and preferences so the next worksheet shown on this form
     * starts clean.
     */
    public void initialize() throws Exception {
        super.initialize();
        entryBeans = null;
        monthLabels = null;
        prefsLoaded = false;
	}

    public void populateView(Databean source, HttpServletRequest request)
        throws Exception {
        // A given source becomes the databean directly; otherwise Viewbean's populateView is
        // called with null.
        if (source != null) {
            setDatabean(source);
        } else {
            super.populateView(source, request);
        }

        Worksheet bean = getBean();
        entryBeans = new ArrayList<BgtEntryBean>();

        // "-1" stands for no budget or no department. validateBudget reports it as a missing
        // budget, and validateDepartment treats it as no department without any error.
        if (bean.getBudget() != null) {
            setProperty("budget", bean.getBudget().getKey().toString()); //$NON-NLS-1$
        } else {
            setProperty("budget", "-1"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        if (bean.getDepartment() != null) {
            setProperty("department", bean.getDepartment().getKey().toString());//$NON-NLS-1$
        } else {
            setProperty("department", "-1");//$NON-NLS-1$ //$NON-NLS-2$
        }

        setProperty("nature", bean.getNature());//$NON-NLS-1$
        setProperty("city", bean.getCity());//$NON-NLS-1$
        setProperty("type", bean.getType());//$NON-NLS-1$
        setProperty("title", bean.getTitle());//$NON-NLS-1$
        setProperty("note", bean.getNote());        //$NON-NLS-1$

        // Each existing entry becomes one row, in getEntriesSorted order.
        if (bean.getEntries() != null && !bean.getEntries().isEmpty()) {
            for (Entry entry : bean.getEntriesSorted()) {
                entryBeans.add( new BgtEntryBean(entry));
            }
        }

        // Blank rows are added only when the worksheet is unsealed and its entries are not yet
        // calculated. The type picks accounts or account groups, and any other type adds no rows.
        if (!bean.isSealed() && !bean.isEntriesCalculated()) {
            List<Budgetable> budgetables = null;

            if ("Expense account".equals(bean.getType())) {
                budgetables = loadAccountBudgetables();
            } else if ("Account group".equals(bean.getType())) {
                budgetables = loadAccountGroupBudgetables();
            }

            if (budgetables != null) {
                for (Budgetable budgetable : budgetables) {
                    // A new row takes the budget's currency code, so a worksheet reaching this
                    // line must have a budget.
                    entryBeans.add(new BgtEntryBean(budgetable, bean.getBudget().getCurrencyCode()));
                }
            }
        }

        // The message key "error.budget.noEntriesFound" is thrown as the exception text. For
        // example, a sealed worksheet with no entries and entries not calculated ends here.
        if (entryBeans.isEmpty() && !bean.isEntriesCalculated()) {
            throw new Exception("error.budget.noEntriesFound");
        }

        logger.debug("populateView(): end");
	}

    //------------------------------------ POPULATE ---------------------------
    public void populateStart() throws Exception {
        // Title and type are stripped of blanks but nature is stored as given. The parent type is
        // copied from the selected budget's key type.
        Worksheet bean = getBean();
 
       bean.setNature((String) getProperty("nature"));//$NON-NLS-1$
        bean.setTitle(stripBlanks((String) getProperty("title")));//$NON-NLS-1$
        bean.setType(stripBlanks((String) getProperty("type")));//$NON-NLS-1$

        // Relies on validateStart having run first and set selectedBudget; it reports a blank,
        // invalid, non-positive or unknown budget, so selectedBudget is not null here.
        bean.setBudget(selectedBudget);
        bean.setParentType(selectedBudget.getKeyType());
    }

    public void populateDepartment() throws Exception {
        // Nothing changes on a sealed worksheet. Clearing entriesCalculated makes the next
        // populateView offer blank rows again.
        Worksheet bean = getBean();

        if (!bean.isSealed()) {
            bean.setDepartment(selectedDepartment);
            bean.setCity(stripBlanks((String) getProperty("city")));    //$NON-NLS-1$
            bean.setEntriesCalculated(false);
        }
    }

    public void populateModel(HttpServletRequest request, ActionMessages messages)
        throws Exception {
        Worksheet bean = getBean();

        // The remote user name is passed to each row's fill for the new and changed entries.
        String remoteUser = request.getRemoteUser();
        
        logger.debug(">populateModel():entering...");
        // Title and entries are written only when the worksheet is not sealed and either the form
        // is not unsealing or the worksheet is activated. With unsealing true and activated false,
        // only the note is saved.
        if ((!unsealing || bean.isActivated()) && !bean.isSealed()) {
            logger.debug(">populateModel(): worksheet is not sealed yet");

            bean.setTitle(stripBlanks((String) getProperty("title")));//$NON-NLS-1$
            populateEntryBeans(remoteUser);
        }

        // The note is written in every case, even on a sealed worksheet.
        bean.setNote(stripBlanks((String) getProperty("note"))); //$NON-NLS-1$
    }
    
    //---------------------------------- VALIDATE -----------------------------
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        logger.debug(">validate(): validating...");
        ActionErrors errors = new ActionErrors();

        Worksheet bean = getBean();

        // Sealed worksheets and unsealing requests skip all checks, matching populateModel, which
        // leaves their title and entries alone.
        if (unsealing || bean.isSealed()) {
            return errors;
        }

        ValidatorHelper helper = ValidatorHelper.getInstance(this, errors);
        helper.validate("title", ValidatorHelper.REQUIRED); //$NON-NLS-1$

        // Runs after the title check with the same error list; see validateEntryBeans for how an
        // earlier error shortens it.
        validateEntryBeans(helper, errors);

        LoggerUtils.debugMessages(errors, logger);
        logger.debug(">validate(): end.");

        return errors;
    }
    
    /**
     * Checks title and type on the bean, which populateStart has already filled, rather than on
     * the form. It then validates the budget again, replacing selectedBudget, and loads the
     * department.
     */
    public ActionMessages validateDepartment(ActionMapping mapping, HttpServletRequest request) {
        ActionErrors errors = new ActionErrors();

        Worksheet bean = getBean();

        if (bean.isSealed()) {
            return errors;
        }

        ValidatorHelper helper = ValidatorHelper.getInstance(this, errors);

        if (isBlank(bean.getTitle())) {
            errors.add("property(title)", new ActionMessage("error.required"));//$NON-NLS-1$    
        }
        
        if (isBlank(bean.getType())) {
            errors.add("property(type)", new ActionMessage("error.required"));//$NON-NLS-1$    
        } else if (!bean.getType().matches("^(Account group)|(Expense account)$")) {//$NON-NLS-1$
            errors.add("property(type)", new ActionMessage("error.invalid"));//$NON-NLS-1$    
        }

        validateBudget(helper, errors);
        validateDepartment(helper, errors);
        
        return errors;
    }
    
    /**
     * Reads title and type from the form properties, because populateStart has not yet copied them
     * to the bean when this runs.
     */
    public ActionMessages validateStart(ActionMapping mapping, HttpServletRequest request) {
        ActionErrors errors = new ActionErrors();

        if (getBean().isSealed()) {
            return errors;
        }
        ValidatorHelper helper = ValidatorHelper.getInstance(this, errors);

        helper.validate("nature", ValidatorHelper.REQUIRED); //$NON-NLS-1$

        if (isBlank((String) getProperty("title"))) {//$NON-NLS-1$
            errors.add("property(title)", new ActionMessage("error.required"));//$NON-NLS-1$    
        }
        
        String type = (String) getProperty("type"); //$NON-NLS-1$
        if (isBlank(type)) {
            errors.add("property(type)", new ActionMessage("error.required"));//$NON-NLS-1$    
        } else if (!type.matches("^(Account group)|(Expense account)$")) {//$NON-NLS-1$
            errors.add("property(type)", new ActionMessage("error.invalid"));//$NON-NLS-1$    
        }

        validateBudget(helper, errors);
        return errors;
    }

    protected void validateBudget(ValidatorHelper helper, ActionErrors errors) {
        // Cleared first so a budget chosen on an earlier request never carries over when this
        // validation fails.
        selectedBudget = null;

        if (isBlank((String) getProperty("budget"))) {//$NON-NLS-1$
            errors.add("property(budget)", new ActionMessage("error.required"));//$NON-NLS-1$    
        } else {
            Worksheet bean = getBean();
            Long budgetKey = null;
            try {
                // An unparsable key such as "abc" leaves budgetKey null, so only error.invalid is
                // reported and no second error is added below.
                budgetKey = Long.valueOf((String) getProperty("budget"));//$NON-NLS-1$
            } catch (NumberFormatException nfEx) {
                logger.debug("validateBudget(): Converting budget key", nfEx);//$NON-NLS-1$
                errors.add("property(budget)", new ActionMessage("error.invalid"));//$NON-NLS-1$    
            }

            // The budget is loaded from the DAO only when the key differs from the one already on
            // the worksheet. When it is the same, the attached instance is reused. A key of 0 or
            // less, such as the "-1" written by populateView, leaves selectedBudget null and is
            // reported as a missing budget.
            if (budgetKey != null && budgetKey > 0 && (bean.getBudget() == null ||
                (bean.getBudget() != null && !bean.getBudget().getKey().equals(budgetKey)))) {
                logger.debug("validateBudget(): loading selected budget :" + String.valueOf(budgetKey));//$NON-NLS-1$
                DAOProxy dao = getDAO();
                dao.setJbClass(Budget.class);
                // The approvals property is passed to the DAO as a fetch property before the
                // budget is loaded.
                dao.setFetchProps(new String[] {"approvals"});
                selectedBudget = (Budget)dao.load(budgetKey);
            } else if (budgetKey != null && budgetKey > 0 && bean.getBudget() != null) {
                selectedBudget = bean.getBudget();
            }

            // Examples: "-1" or a key the DAO cannot find gives error.required, while "7" on a
            // worksheet that already has budget 3 loads budget 7.
            if (budgetKey != null && selectedBudget == null) {
                errors.add("property(budget)", new ActionMessage("error.required"));//$NON-NLS-1$
            }
        }
    }

    protected void validateDepartment(ValidatorHelper helper, ActionErrors errors) {
        // The department is optional, so a blank value adds no error. A non-positive key or a key
        // the DAO cannot find also leaves selectedDepartment null without any error; only an
        // unparsable key reports error.invalid.
        selectedDepartment = null;

        if (!isBlank((String) getProperty("department"))) {//$NON-NLS-1$
            Worksheet bean = getBean();
            Long departmentKey = null;
            try {
                departmentKey = Long.valueOf((String) getProperty("department"));//$NON-NLS-1$
            } catch (NumberFormatException nfEx) {
                logger.debug("validateDepartment(): Converting department key", nfEx);//$NON-NLS-1$
                errors.add("property(department)", new ActionMessage("error.invalid"));//$NON-NLS-1$    
            }
			
            if (departmentKey != null && departmentKey > 0 && (bean.getDepartment() == null
                || (bean.getDepartment() != null && !bean.getDepartment().getKey().equals(departmentKey)))) {
                logger.debug("validateDepartment(): loading selected Department :" + String.valueOf(departmentKey));//$NON-NLS-1$

                DAOProxy dao = getDAO();
                dao.setJbClass(Department.class);
				
                selectedDepartment = (Department)dao.load(departmentKey);
            } else if (departmentKey != null && departmentKey > 0 && bean.getDepartment() != null) {
                selectedDepartment = bean.getDepartment();
            }
        }
    }

    public void validateEntryBeans(ValidatorHelper helper, ActionErrors errors) {
        // Each row gets its position as a string index before it is checked. The loop stops after
        // the first row that leaves errors in the shared list, so a title error already present
        // also stops it after row 0.
        if (entryBeans != null) {
            logger.debug(">validateEntryBeans(): validating...");
            int index = 0;
            for (BgtEntryBean entryBean : entryBeans) {
                entryBean.setIndex(String.valueOf(index++));
                entryBean.validate(helper, errors);
                if (!errors.isEmpty()) {
                    return;
                }
            }
        }
    }

    public void populateEntryBeans(String remoteUser) throws Exception {
        logger.debug("populateEntryBeans(): begin...");//$NON-NLS-1$
        Worksheet bean = getBean();

        // Empty rows are skipped. A new row becomes a new Entry only if fill succeeds. An existing
        // row is matched to its entry through sameAs, and a row that matches no entry changes
        // nothing.
        if (entryBeans != null) {
            for (BgtEntryBean entryBean : entryBeans) {
                if (entryBean.isEmpty()) {
                    continue;
                } else if (entryBean.isNew()) {
                    Entry entry = new Entry();
                    if (entryBean.fill(entry, remoteUser)) {
                        logger.debug(MessageFormat.format("populateEntryBeans(): adding {0}", entryBean.getBudgetableKey().toString()));//$NON-NLS-1$
                        // The amounts are spread before the entry is inserted into the worksheet
                        // and linked back to it with its parent type.
                        entry.spreadAmounts(bean, false);
                        bean.insert(entry);
                        entry.setWorksheet(bean);
                        entry.setParentType(bean.getKeyType());
                    } else {
                        logger.debug("populateEntryBeans(): entryBean was NOT filled in properly");//$NON-NLS-1$
                    }
                } else {
                    for (Iterator iterator = bean.getEntries().iterator(); iterator.hasNext(); ) {
                        Entry entry = (Entry) iterator.next();
                        boolean sameAs = entryBean.sameAs(entry);

                        if (sameAs && entryBean.isDeleted()) {
                            logger.debug(MessageFormat.format("populateEntryBeans(): removing {0}", entryBean.getBudgetableKey().toString()));//$NON-NLS-1$
                            // Removing through the iterator avoids the
                            // ConcurrentModificationException that removing directly from the
                            // entries collection would cause during iteration.
                            iterator.remove();
                        } else if (sameAs) {
                            // save before modifs
                            Money oldAmount = new Money(entry.getAmount());
                            String oldFreq = (entry.getFrequency() == null)? null: entry.getFrequency().getValue();

                            entryBean.fill(entry, remoteUser);

                            // Double.compare spots any change, for example 100.0 to 120.0, which
                            // respreads the amount over the existing periods.
                            if (Double.compare(oldAmount.getAmount(), entry.getAmount().getAmount()) != 0) {
                                logger.debug("populateEntryBeans(): spreadAmounts again");
                                entry.reSpreadEntryAmount(bean, false);
                            }

                            // A frequency that is newly set, cleared, or changed from "monthly" to
                            // "quarterly" rebuilds the spread. If the amount also changed, both
                            // spreads run, reSpread first.
                            if (((oldFreq == null && entry.getFrequency() != null) ||
                                 (oldFreq != null && entry.getFrequency() == null)) ||
                                (oldFreq != null && entry.getFrequency() != null &&
                                 !oldFreq.equals(entry.getFrequency().getValue()))) {
                                logger.debug("populateEntryBeans(): remove all periodic Values and spread again");
                                entry.spreadAmounts(bean, false);
                            }

                            // The entry amount is updated after any respreading, and the break
                            // stops at the first matching entry.
                            entry.updateAmount();
                            logger.debug("populateEntryBeans(): editting " + entryBean.getBudgetableKey().toString());//$NON-NLS-1$
                            break;
                        }
                    }
                }
            }
        } else {
            logger.debug("populateEntryBeans(): entryBeans is null");//$NON-NLS-1$
        }

        logger.debug("populateEntryBeans(): end");//$NON-NLS-1$
    }

    /**
     * Returns null unless the worksheet is persistent and has entries. Otherwise the producer
     * keeps the worksheet and reads its entries only when a chart asks for the dataset.
     */
    public Object getEntriesBarChartProducer() {
        final Worksheet ws = getBean();

        Object chartProducer = null;

        if (ws.isPersistent() && ws.getEntries() != null && !ws.getEntries().isEmpty()) {
            chartProducer = new ChartProducer() {
                    public Object produceDataset(Map params) throws DatasetProduceException {
                        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
                        
                        ResourceBundle budgetBundle =
                            ResourceBundle.getBundle("resources.Budget", BgtWorksheetVB.this.getLocale());  //$NON-NLS-1$
                        // Fills the inherited seriesNames and categories fields. Each entry adds a
                        // plan value and a balance value, both rounded with roundToNearest and a
                        // step of 1, under the budgetable's number.
                        seriesNames = new String[] {budgetBundle.getString("text.budget"),    //$NON-NLS-1$
                                                    budgetBundle.getString("text.state")};    //$NON-NLS-1$
                        categories = new String[ws.getEntries().size()];
			
                        double[] planData = new double[categories.length];
                        double[] realData = new double[categories.length];

                        int i = 0;
                        Collection<Entry> entries = ws.getEntriesSorted();
                        for (Iterator iter = entries.iterator(); iter.hasNext(); i++) {
                            Entry entry = (Entry) iter.next();
                            categories[i] = entry.getBudgetable().getNumber();
                            planData[i] = Money.roundToNearest(entry.getAmount().getAmount(), 1);
                            // An entry without a balance is charted as 0.
                            realData[i] = (entry.getBalance() == null)?
                                0:
                                Money.roundToNearest(entry.getBalance().getAmount(), 1);
                        }
			
                        for (i = 0; i < planData.length; i++) {
                            // DefaultCategoryDataset replaces a value added again under the same
                            // series and category, so entries sharing a budgetable number show
                            // only the last one.
                            dataset.addValue(planData[i], seriesNames[0], categories[i]);
                            dataset.addValue(realData[i], seriesNames[1], categories[i]);
                        }

                        return dataset;
                    }
                };
            
        }

        return chartProducer;
    }
}
