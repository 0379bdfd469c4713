/*
 * Backs a Struts form that edits a TimePeriod. populateView copies a stored period into string
 * form properties, validate checks those strings, and populateModel writes them back onto the
 * bean. Annual periods act as fiscal parents: the default list leaves them out, getFiscalPeriods
 * offers only open, activated annual periods as parent choices, and a non-annual period must name
 * a parent whose range holds its dates. The fiscalPeriods field links getFiscalPeriods to
 * validate, so the parent checks run only if the choice list was built earlier on this same
 * instance. A closed period is neither validated nor edited; only reopening changes it.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.TimePeriod;
import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Frequency;
import biz.raldanix.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;
import org.apache.struts.util.MessageResources;

public class TimePeriodVB extends Viewbean {
    protected static Log logger = LogFactory.getLog(TimePeriodVB.class);

    // Databean modifier
    private boolean reopen;
    /**
     * Key of the chosen parent period. In populateModel, null or a value of zero or less means the
     * period has no parent. reset clears it.
     */
    private Long fiscalPeriodKey;
    
    // other helpers
    private Collection fiscalPeriods;
    /**
     * When false, validate returns an empty error set without checking anything. It starts true,
     * and reset does not set it back.
     */
    private boolean validationNeeded = true;
    
    public TimePeriodVB() {
        super(TimePeriod.class.getName());

        // Default list filter, where BEAN is the query alias: only active, undeleted periods whose
        // frequency value is not annually, so annual parent periods never show in the plain
        // listing.
        Map whereParams = new HashMap();
        whereParams.put("where", "WHERE " + "BEAN" + ".active=true AND "
                + "BEAN" + ".deleted=false" + " AND " + "BEAN"
                + ".frequency.value<>'" 
                + "annually" + "'");
        
        super.setSelectWhereParams(whereParams);
    }
    
    @Override
    public Map<String , String > getSecurityMap() {
        // Maps each action name to its permission key. A new map is built on every call, so a
        // caller that changes it does not affect later calls.
        Map<String , String > keyMap = new HashMap<String , String >();
        
        keyMap.put("create", "security.timePeriod.create");
        keyMap.put("read", "security.timePeriod.read");
        keyMap.put("update", "security.timePeriod.update");
        keyMap.put("delete", "security.timePeriod.delete");
        keyMap.put("incinerate", "security.timePeriod.incinerate");
        keyMap.put("close", "security.timePeriod.close");
        keyMap.put("reopen", "security.timePeriod.reopen");
        keyMap.put("activate", "security.timePeriod.activate");
        
        return keyMap;
    }
    
    @Override
    public MessageResources loadResources() {
        // The messages are looked up once from the servlet context under the Struts messages key
        // and cached in i18n. If the attribute is absent, i18n stays null and the lookup is tried
        // again on the next call.
        if (i18n != null) return i18n;
        
        // load struts i18n
        Object obj = this.getServlet().getServletContext()
            .getAttribute(Globals.MESSAGES_KEY);
        if (obj != null) i18n = (MessageResources) obj;
        
        return i18n;
    }
    
    public void setBean(TimePeriod bean) { setDatabean(bean); }
    
    public TimePeriod getBean() { return (TimePeriod) getDatabean(); }
    
    @Override
    public String getBeanDescription() {
        // Yields null when no bean is set, so callers need not check for one first.
        return getBean() == null ? null : getBean().getText();
    }
    
    // ////////////////////////////////////////
    // Databean modifier 
    // ////////////////////////////////////////
    
    public boolean isReOpen() {
        // Matters only in populateModel for a period that is already closed: there it clears the
        // closed state, and no other form field is copied.
        return reopen;
    }

    public void setReOpen(boolean reopen) {
        this.reopen = reopen;
    }
    
    // ///////////////////////////////////////////////////////
    // Databean field validation properties getters/setters
    // ///////////////////////////////////////////////////////
    
    public void setFiscalPeriodKey(Long key) {
        this.fiscalPeriodKey = key;
    }

    public Long getFiscalPeriodKey() {
        return this.fiscalPeriodKey;
    }
    
    
    public boolean isValidationNeeded() {
        return this.validationNeeded;
    }
    
    public void setValidationNeeded(boolean validationNeeded) {
        this.validationNeeded = validationNeeded;
    }
      
    // ////////////////////////////////////////
    // Searcher 
    // ////////////////////////////////////////
    
    @Override
    public String getSearchSelectClause() {
        // Builds only the select and from part, with BEAN as the alias and no WHERE, so the
        // searcher's criteria are appended after it. The trailing space keeps them apart.
        StringBuffer stmt = new StringBuffer(128);
        stmt.append("SELECT DISTINCT ")
            .append("BEAN")
            .append(" FROM ")
            .append(TimePeriod.class.getName())
            .append(" as ")
            .append("BEAN")
            .append(" ");

        return stmt.toString();
    }

    @Override
    public List getSearchFields() {
        Locale locale = getLocale();
        // Without a request locale the labels fall back to French.
        if (locale == null) locale = new Locale("fr", "FR");
        
        List fields = new ArrayList();
        // Fills i18n before the getMessage calls below use it.
        loadResources();
        
        // Each entry pairs a translated label with a property path on the alias plus a bracketed
        // type hint. For example, the label for text.description pairs with the value
        // BEAN.label[string-uppercase].
        fields.add(new LabelValueBean(i18n
            .getMessage(locale, "text.description"), "BEAN" 
                + ".label[string-uppercase]"));
        fields.add(new LabelValueBean(i18n
                .getMessage(locale, "form.timePeriod.beginDate"), "BEAN" 
                    + ".beginDate[date]"));
        fields.add(new LabelValueBean(i18n
                .getMessage(locale, "form.timePeriod.endDate"), "BEAN" 
                    + ".endDate[date]"));
        fields.add(new LabelValueBean(i18n
                .getMessage(locale, "form.timePeriod.fiscalYear"), "BEAN" 
                    + ".fiscalYear[integer]"));
 
        fields.add(new LabelValueBean(i18n
                .getMessage(locale, "form.timePeriod.closed"), "BEAN" 
                    + ".closedFlag[boolean]"));
        
        
        // Shared storable bean fields
        fields.add(new LabelValueBean(i18n
                .getMessage(locale, "text.notes"), "BEAN" 
                    + ".note[string-uppercase]"));
        fields.add(new LabelValueBean(i18n
                .getMessage(locale, "form.field.createdDate"), "BEAN" 
                    + ".createdDate[date]"));
        fields.add(new LabelValueBean(i18n
                .getMessage(locale, "form.field.createdBy"), "BEAN" 
                    + ".createdBy[string-uppercase]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale,
            "form.field.modifiedDate"), 
                "BEAN" + ".datestamp[date]"));
        fields.add(new LabelValueBean(i18n.getMessage(locale,
            "form.field.modifiedBy"),
                "BEAN" + ".userstamp[string-uppercase]"));
        
        return fields;
    }
    
    // ////////////////////////////////////////
    // other getters / setters
    // ////////////////////////////////////////
    
    public List getFrequencies() {
        // Loads i18n first, because ViewUtils receives it directly.
        loadResources();
        
        return ViewUtils.getFrequencies(i18n, getLocale());
    }

    public Collection getFiscalPeriods() {
        // Builds label/key pairs for the parent select and also stores the matching period objects
        // in fiscalPeriods, which validate later searches by key.
        List labelValues = new ArrayList();
        
        TimePeriod period = getBean();
        
        // Once a period is activated with a parent, the parent is fixed and the list offers only
        // that one, which is also what validate looks up in fiscalPeriods.
        if (period.isActivated() && period.getFiscalPeriod() != null) {
            // fiscalPeriods is set here as well, so validate can still find this fixed parent. The
            // single entry is labelled with toString rather than getLabel and needs no sorting.
            this.fiscalPeriods = Collections.singletonList(period.getFiscalPeriod());
            labelValues.add(new LabelValueBean(period.getFiscalPeriod()
                .toString(), period.getFiscalPeriod().getKey().toString()));
            
            return labelValues;
        }
        
        // get all the time periods that meet our criteria
        logger.debug("getting all open and activated fiscal periods");
        
        // get all open and activated fiscal periods...
        DAOProxy proxy = getDAO();
        // The proxy is switched to TimePeriod and left that way after this method returns.
        proxy.setJbClass(TimePeriod.class);
        
        // Parent candidates must be active, undeleted, not closed, activated, not partially
        // deactivated and annual.
        StringBuffer whereClause = new StringBuffer();
        whereClause.append(" WHERE ")
            .append("BEAN")
            .append(".active=true AND ")
            .append("BEAN")
            .append(".deleted=false");
        whereClause.append(" AND ")
            .append("BEAN")
            .append(".closedFlag=false");
        whereClause.append(" AND ")
            .append("BEAN")
            .append(".activatedFlag=true");
        whereClause.append(" AND ")
            .append("BEAN")
            .append(".partiallyDeactivatedFlag=false");
        whereClause.append(" AND ")
            .append("BEAN")
            .append(".frequency.value=")
            .append("'")
            .append("annually")
            .append("'");
        
        // The query result is kept in fiscalPeriods for validate. A null result leaves the choice
        // list empty.
        this.fiscalPeriods = proxy.getObjects("SELECT DISTINCT ".concat(
            "BEAN").concat(" FROM ").concat(TimePeriod.class.getName()
                    ).concat(" AS ").concat("BEAN").concat(
                            whereClause.toString()), (Object[]) null, (String[]) null);
        
        if (this.fiscalPeriods != null) {
            Iterator iter = this.fiscalPeriods.iterator();
            TimePeriod timePeriod;
            
            while (iter.hasNext()) {
                timePeriod = (TimePeriod) iter.next();
                labelValues.add(new LabelValueBean(timePeriod.getLabel(),
                    timePeriod.getKey().toString()));
            }
        }
        
        // Sorted with LabelValueBeanComparator, the same ordering getOpenPeriods uses.
        Collections.sort(labelValues, new LabelValueBeanComparator());
        
        return labelValues;
    }
    
    /**
     * Static, so callers pass in their own proxy. Runs the named query query_open_periods and
     * returns label/key pairs sorted like getFiscalPeriods. Any exception is logged and swallowed,
     * so callers receive whatever was collected before the failure, possibly an empty list,
     * instead of an error.
     */
    public static List<LabelValueBean> getOpenPeriods(DAOProxy proxy) {
        List<LabelValueBean> resultList = new ArrayList<LabelValueBean>();
        
        Class returnClass;
        Collection periods;
        try {
            // get all open time periods...
            returnClass = proxy.getJbClass();
            // The caller's proxy class is saved and put back so sharing the proxy does not leave
            // it switched to TimePeriod. The put-back runs even if the query throws.
            proxy.setJbClass(TimePeriod.class);
            
            try {
                logger.debug("getOpenPeriods(): loading databeans based on query params");
                periods = proxy.getObjects("query_open_periods");
            } finally {
                proxy.setJbClass(returnClass);
            }
            
            // By this point the proxy is already back on the caller's class; only the loaded
            // collection is read.
            for (Iterator it = periods.iterator(); it.hasNext();) {
                TimePeriod period = (TimePeriod) it.next();
                resultList.add(
                  new LabelValueBean(
                    period.getLabel(), period.getKey().toString()));
            }
            
            Collections.sort(resultList, new LabelValueBeanComparator());
            
        } catch (Exception e) {
            logger.error("getOpenPeriods(): ERROR", e);
        }

        return resultList;
    }
        
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        // reset translations
        resetLocale(request);
        
        // Only the locale and the parent key are reset. A submit that omits the parent field
        // therefore leaves the key null, which populateModel treats as no parent; reopen and
        // validationNeeded keep their values.
        this.fiscalPeriodKey = null;   
    }
    
    @Override
    public void populateView(Databean bean, HttpServletRequest request) throws Exception {
        // The bean is stored first so that getBean in later populateModel and validate calls
        // returns this period.
        setDatabean(bean);
        TimePeriod period = (TimePeriod) bean;

        if (period.getFiscalPeriod() != null) {
            // Copies the parent's key so the parent select shows the current parent.
            this.fiscalPeriodKey = period.getFiscalPeriod().getKey();
        } else {
            this.fiscalPeriodKey = null;
        }
        
        setProperty("label", period.getLabel());
        // Dates are written in the escape pattern, the same ConvertUtils.ESCAPE_DATE_PATTERN that
        // validate and populateModel parse them with.
        setProperty("beginDate", ConvertUtils.toEscape(period.getBeginDate()));
        setProperty("endDate", ConvertUtils.toEscape(period.getEndDate()));
        setProperty("fiscalYear", String.valueOf(period.getFiscalYear()));
        setProperty("closed", String.valueOf(period.isClosedFlag()));
        
        setProperty("note", period.getNote());
        // A missing frequency becomes an empty string, which validateFrequency then reports as
        // required.
        setProperty("frequency", period.getFrequency() != null 
            ? period.getFrequency().getValue() : "");
    }
   
    // populate the time period from the form bean
    @Override
    public void populateModel(HttpServletRequest request, ActionMessages errors) throws Exception {
        
        logger.debug(">populateModel(): populating the time period object...");
        // populate data bean from form bean
        TimePeriod period;
        
        period = getBean();

        // Form values are copied only into an open period. For a closed one, only a set reopen
        // flag has any effect.
        if (!period.isClosed()) {
    
            // populate the label
            if (!this.isBlank((String) getProperty("label"))) {
                String temp = getProperty("label").toString();

                // The label is replaced only when it differs ignoring case. For example, stored Q1
                // and a form value of q1 leave Q1 unchanged. The note below follows the same rule.
                if (!temp.equalsIgnoreCase(period.getLabel())) {
                    period.setLabel(temp);         
                } 

            } else {      
                period.setLabel(null);

            } 
                    
            //  populate the beginDate
            if (!this.isBlank((String) getProperty("beginDate"))) {
                // A date that does not parse yields whatever ConvertUtils.getDate returns;
                // validate rejects such input before this method normally runs.
                period.setBeginDate(ConvertUtils.getDate(
                    (String) getProperty("beginDate"), 
                        ConvertUtils.ESCAPE_DATE_PATTERN));
            } else {      
                period.setBeginDate(null);    
            } 
            
            //  populate the endDate
            if (!this.isBlank((String) getProperty("endDate"))) {
                period.setEndDate(ConvertUtils.getDate(
                        (String) getProperty("endDate"), 
                            ConvertUtils.ESCAPE_DATE_PATTERN));
                    
            } else {      
                period.setEndDate(null);     
            } 
            
            //  populate the fiscal year
            if (!this.isBlank((String) getProperty("fiscalYear"))) {
                String temp = (String) getProperty("fiscalYear");
                
                try { 
                    // Unparsable or blank input stores 0 as the fiscal year. validate only rejects
                    // a bad fiscal year when the frequency is annual.
                    period.setFiscalYear(Integer.parseInt(temp));
                } catch (NumberFormatException nfe) {
                    period.setFiscalYear(0);
                    nfe.printStackTrace();
                }
                
            } else {      
                period.setFiscalYear(0);     
            } 
            
            // A key of zero or less counts the same as no key and detaches the parent.
            if (fiscalPeriodKey == null || fiscalPeriodKey <= 0) {
                period.setFiscalPeriod(null);

            } else {
                // The parent is loaded only when there is none yet or its key differs from the
                // form key, so an unchanged parent causes no reload. parentType is then copied
                // from the loaded parent's key type.
                if (period.getFiscalPeriod() == null 
                        || (period.getFiscalPeriod() != null && !fiscalPeriodKey
                                .equals(period.getFiscalPeriod().getKey()))) {

                    logger.debug(">populateModel(): getting The time period...");
                    //   get the fiscal period associated with the time period
                    DAOProxy proxy = getDAO();
                    proxy.setJbClass(TimePeriod.class);

                    period.setFiscalPeriod((TimePeriod) proxy.load(this.fiscalPeriodKey));
                    period.setParentType(period.getFiscalPeriod().getKeyType());
                }
            }
            
            // populate the frequency
            String temp = (String) getProperty("frequency");
            // The frequency object is replaced only when the submitted value differs ignoring
            // case.
            if (period.getFrequency() == null || (!temp
                    .equalsIgnoreCase(period.getFrequency().getValue())

                )) {
                // put in frequency
                period.setFrequency(new Frequency(temp));
            }
            
            // populate the flag for closed periods
            if (!this.isBlank((String) getProperty("closed"))) {
                temp = (String) getProperty("closed");

                // The closed form value is parsed as a boolean, with false as the default.
                period.setClosedFlag(ConvertUtils.toBoolean(temp, false));         

            } else {      
                period.setClosedFlag(false);    
            } 
            
            // populate the PersistentBean properties
            if (!this.isBlank((String) getProperty("note"))) {
                String tmp = (String) getProperty("note");
    
                if (!tmp.equalsIgnoreCase(period.getNote())) {
                    period.setNote(tmp);
                } 

            } else {      
                period.setNote(null);    

            }    
            
        } else if (this.reopen) {
            // Reopening clears the closed state and copies no other form values onto the period.
            period.setClosed(false);
        }
    }

     // validate the time period form
    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {

        ActionErrors errors = new ActionErrors();
        // Closed periods and forms with validation turned off pass with no errors.
        if (getBean().isClosed() || !this.validationNeeded) {
            return errors;
        }

        logger.debug("validate: 1");
        // validate that startDate is setup before endDate
        Date start = null;
        // beginDate is required and must parse with the escape pattern. On either error start
        // stays null, so the range and frequency checks that need it are skipped.
        if (this.isBlank((String) getProperty("beginDate"))) {
            errors.add("property(beginDate)", new ActionMessage(
            "error.required"));
            
        } else {
            start = ConvertUtils.getDate((String) getProperty("beginDate"), 
                    ConvertUtils.ESCAPE_DATE_PATTERN);
            
            if (start == null) { 
                errors.add("property(beginDate)", new ActionMessage(
                    "error.date.format"));
            }
        }
     
        logger.debug("validate: 5");
        Date end = null;
        // endDate follows the same rules as beginDate; end stays null if it is blank or does not
        // parse.
        if (this.isBlank((String) getProperty("endDate"))) {
            errors.add("property(endDate)", new ActionMessage(
                "error.required"));
            
        } else {
            end = ConvertUtils.getDate((String) getProperty("endDate"), 
                    ConvertUtils.ESCAPE_DATE_PATTERN);
            
            if (end == null) {
                errors.add("property(endDate)", new ActionMessage(
                    "error.date.format"));
            } 
        }
        
        // A reversed range adds the same message to both fields, using the raw entered strings as
        // arguments. Equal dates pass, because after is strict.
        if (end != null && start != null && start.after(end)) {
            errors.add("property(endDate)", new ActionMessage(
                "error.date.range.incorrect", getProperty("beginDate")
                , getProperty("endDate")));
            
            errors.add("property(beginDate)", new ActionMessage(
                "error.date.range.incorrect", getProperty("beginDate")
                , getProperty("endDate")));
        }
        
        // validate  "form.timePeriod.label" is not empty
        if (this.isBlank((String) getProperty("label"))) {
            errors.add("property(label)", new ActionMessage(
                "error.required"));
        }
        
        // validate time period based on fiscal period
        logger.debug("validate: 6");
        TimePeriod period = null;
        
        // Parent checks run only when a key is set and fiscalPeriods has been filled by
        // getFiscalPeriods. A key that is not in that collection leaves period null, which
        // validateFrequency treats as a missing parent for non-annual periods.
        if (fiscalPeriodKey != null && fiscalPeriods != null 
                && !fiscalPeriods.isEmpty()) {
            
            // grab the fiscal period from temporary collection
            period = (TimePeriod) Utils.retrieveDatabean(
                    fiscalPeriods, fiscalPeriodKey);
            
            if (period != null) {
                if (!period.isActivated()) {
                    logger.debug("validate: timePeriod.notActivated");
                    errors.add("formError", new ActionMessage(
                            "error.timePeriod.notActivated"));
                }
                
                if (period.isClosed()) {
                    logger.debug("validate: timePeriod.closed");
                    errors.add("formError", new ActionMessage(
                    "error.timePeriod.closed"));
                }
                
                // A partially deactivated parent blocks only periods that are not yet persistent;
                // existing children keep such a parent.
                if (!getBean().isPersistent() && period.isPartiallyDeactivated()) {
                    logger.debug("validate: timePeriod.partiallyDeactivated");
                    errors.add("formError", new ActionMessage(
                            "error.timePeriod.partiallyDeactivated"));
                }   
            }   
        }
        
        // evaluate frequency
        Frequency frequency = validateFrequency(errors, period, start, end);
        
        // if frequency is ANNUALLY than we should have the fiscal year property setup...
        logger.debug("validate: 8");
        // frequency is null when the frequency is blank or either date is missing or invalid, and
        // then the fiscal year is not checked. Example: annually with valid dates and a blank
        // fiscalYear adds error.required.
        if (frequency != null && frequency.isAnnually() && this.isBlank(
                (String) getProperty("fiscalYear"))) {

            errors.add("property(fiscalYear)", new ActionMessage(
                "error.required"));

        } else if (frequency != null && frequency.isAnnually() && 
                !this.isBlank((String) getProperty("fiscalYear"))) {
            
            try {
                int fiscalYear = Integer.parseInt((String)
                        getProperty("fiscalYear"));
                
                // Bounds are inclusive: 2003 and 2030 pass, while 2031 adds error.field.length.
                if (fiscalYear < 2003 || fiscalYear > 2030) {
                    errors.add("property(fiscalYear)", new ActionMessage(
                        "error.field.length"));
                }
                
            } catch (NumberFormatException nfe) {
                errors.add("property(fiscalYear)", new ActionMessage(
                    "error.field.format"));
            }
        }
   
        // more general validation
        logger.debug("validate: 9");
        // Logs each property that received errors, to help trace failures.
        if (!errors.isEmpty()) {
            logger.debug("validate: error property listing BEGIN");
           
            for (Iterator it = errors.properties(); it.hasNext();) {
                logger.debug("validate: " + it.next().toString());
                
            }
            
            logger.debug("validate: error property listing END");
        }
        
        return errors;
    }
    
    /**
     * Checks the frequency against the chosen parent, then tests the date range against the
     * frequency on a clone of the bean. Returns the built Frequency, or null when the frequency is
     * blank or either date is missing, which tells validate to skip its annual checks.
     */
    private Frequency validateFrequency(ActionMessages errors, 
            TimePeriod period, Date start, Date end) {
       
        
        String frequencyVal = (String) getProperty("frequency");
        
        // validate frequency
        logger.debug("validateFrequency: 7");
        if (this.isBlank(frequencyVal)) {
            errors.add("property(frequency)", new ActionMessage(
                "error.required"));
            
        } else if (period == null && !"annually".equals(frequencyVal)) {
            logger.debug("validateFrequency: fiscalPeriodKey");
            
            errors.add("fiscalPeriodKey", new ActionMessage(
                "error.required"));
            
        } else if (period != null 
                && !"annually".equals(frequencyVal)) {   
            
            // The end date is checked first. When it lies outside the parent, the start date is
            // not reported even if it is also outside.
            if (!period.hasDate(end)) {
                errors.add("property(endDate)", new ActionMessage(
                    "error.date.range.fiscalPeriod"));
                
            } else if (!period.hasDate(start)) {
                errors.add("property(beginDate)", new ActionMessage(
                "error.date.range.fiscalPeriod"));
            }
        }
        
        Frequency frequency = null;
        
        // The range test needs both parsed dates and a frequency value; otherwise no Frequency is
        // built.
        if (!this.isBlank(frequencyVal) && (start != null) && (end != null)) {
            logger.debug("validateFrequency: 8z");
            
            frequency = new Frequency(frequencyVal);
          
            try {
                // time period currently being validated...
                TimePeriod temp = (TimePeriod) getBean().clone();
                temp.setBeginDate(start);
                temp.setEndDate(end);
                temp.setFrequency(frequency);
                
                logger.debug("validateFrequency: timeperiod days: " 
                    + temp.getNumberOfDays());
                
                if (!temp.isRangeValidated()) {
                    errors.add("property(frequency)", new ActionMessage(
                    "error.timePeriod.range.freqency"));
                }   
            } catch (CloneNotSupportedException cloneError) {
                logger.debug("validateFrequency: clone exception", cloneError);
                
                errors.add("property(frequency)", new ActionMessage("error.errors.encountered.specify", 
                    cloneError.getMessage()));
            }
        }

        return frequency;
    }
}
