package biz.raldanix.web.forms;

import biz.raldanix.account.AccountImpl;
import biz.raldanix.account.GLAccount;
import biz.raldanix.account.JournalEntry;
import biz.raldanix.account.JournalTrx;
import biz.raldanix.account.TimePeriod;
import biz.raldanix.base.Databean;
import biz.raldanix.dao.DAOProxy;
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
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;

/**
 * Journal Entry Form/View bean used to represent a journal entry.
 */
public class JournalEntryVB extends Viewbean {
	/**
	 * Edit form for one journal entry; the entry itself is the databean, and each transaction line
	 * is edited through a JournalTrxBean row in trxBeans.
	 */
	protected static Log logger = LogFactory.getLog(JournalEntryVB.class);

	/**
	 * initialize() and both populateView methods replace this with two non-null rows.
	 * validateTrxBeans calls each element directly, so every element must be non-null before
	 * validate runs.
	 */
	protected JournalTrxBean[] trxBeans = new JournalTrxBean[2];


	/**
	 * Creates a new journal entry viewbean.
	 */
	 public JournalEntryVB() {
		 super(JournalEntry.class.getName());
		 setLazyMembers(new String[] {"trxs", "auditTrails"});
	 }

	 /**
	  * Overridden to add the needed secured document for the 'post' method.
	  * @return map of securable methods and keys
	  * @see biz.raldanix.web.forms.Viewbean#getSecurityMap()
	  */
	 @SuppressWarnings("unchecked")
	 @Override
	 public Map<String, String> getSecurityMap() {
		 // Besides the usual create/read/update/delete/incinerate keys, 'post' gets its own
		 // security key so posting is secured separately from updating.
		 Map m = new HashMap();
		 m.put("create", "security.journalEntry.create");
		 m.put("read", "security.journalEntry.read");
		 m.put("update", "security.journalEntry.update");
		 m.put("delete", "security.journalEntry.delete");
		 m.put("incinerate", "security.journalEntry.incinerate");
		 m.put("post", "security.journalEntry.post");
		 return m;
	 }

	 /**
	  * @return the journal entry to be displayed
	  */
	 public JournalEntry getBean() {
		 return (JournalEntry) getDatabean();
	 }

	 /**
	  * @param journal the journal entry to be displayed
	  */
	 public void setBean(JournalEntry journal) {
		 setDatabean(journal);
	 }

	 /**
	  * @return the description of the bean
	  * @see biz.raldanix.web.forms.Viewbean#getBeanDescription()
	  */
	 public String getBeanDescription() {
		 return (getBean() == null ? null : getBean().getText());
	 }

	 /**
	  * @return an array of journal transaction beans
	  */
	 public JournalTrxBean[] getTrxBeans() {
		 return trxBeans;
	 }

	 /**
	  * @param trxBeans An array of JournalTrxBeans.
	  */
	 public void setTrxBeans(JournalTrxBean[] trxBeans) {
		 this.trxBeans = trxBeans;
	 }

	 /**
	  * @see biz.raldanix.web.forms.Viewbean#getSearchSelectClause()
	  */
	 public String getSearchSelectClause() {
		 /* !!!WARNING WARNING WARNING!!!
		  * DO NOT ADD other inner join to this query as it will cause
		  * intersection of ALL parameters! 
		  * Just a reminder how the where clause is put together:
		  *  (p1a OR p1b...) AND (p2a OR p2b) AND (p3a AND p3b)
		  *  Having other inner join or using the product table would have 
		  *  changed the way the where clause is put together. The 
		  *  distinct select clause ensures only unique entries will be selected
		  *  while we are at the same time avoiding having to do a subquery.	
		  */
		 StringBuilder hsql = new StringBuilder();
		 hsql.append("SELECT DISTINCT BEAN ");
		 hsql.append("FROM ").append(JournalEntry.class.getName()).append(" as BEAN ");
		 // The left join keeps entries that have no transactions. The alias jtrx must match the
		 // "jtrx." prefix used by getSearchFields.
		 hsql.append(" left join BEAN.trxs as jtrx ");
		 return hsql.toString();
	 }

	 /**
	  * @see biz.raldanix.web.forms.Viewbean#getSearchFields()
	  */
	 public List getSearchFields() {
		 loadResources(); 
		 Locale loc = getLocale();
		 List l = new ArrayList();
		 // Each value is a property path followed by a type tag in brackets. The path must start
		 // with one of the aliases BEAN or jtrx from getSearchSelectClause. Empty label/value
		 // pairs sit between the header, transaction, time period and audit groups.
		 l.add(new LabelValueBean(i18n.getMessage(loc, "text.refno"), "BEAN.key[long]"));
		 l.add(new LabelValueBean(i18n.getMessage(loc, "text.description"), "BEAN.description[string-uppercase]"));
		 l.add(new LabelValueBean(i18n.getMessage(loc, "form.journalEntry.postDate"), "BEAN.postDate[date]"));
		 l.add(new LabelValueBean("",""));
		 l.add(new LabelValueBean(i18n.getMessage(loc, "text.notes"), "BEAN.note[string-uppercase]"));
		 l.add(new LabelValueBean(i18n.getMessage(loc, "form.field.createdDate"), "BEAN.createdDate[date]"));
		 l.add(new LabelValueBean(i18n.getMessage(loc, "form.field.createdBy"), "BEAN.createdBy[string-uppercase]"));
		 l.add(new LabelValueBean(i18n.getMessage(loc, "form.field.modifiedDate"), "BEAN.datestamp[date]"));
		 l.add(new LabelValueBean(i18n.getMessage(loc, "form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]"));
		 l.add(new LabelValueBean("",""));
		 l.add(new LabelValueBean("Trx: " + i18n.getMessage(loc, "form.accounttrx.field.account"), "jtrx.account.description[string-uppercase]"));
		 l.add(new LabelValueBean("Trx: " + i18n.getMessage(loc, "form.account.field.number"), "jtrx.account.number[string]"));
		 l.add(new LabelValueBean("Trx: " + i18n.getMessage(loc, "form.accounttrx.field.trxdate"), "jtrx.trxDate[date]"));
		 l.add(new LabelValueBean("Trx: " + i18n.getMessage(loc, "form.accounttrx.field.trxAmount"), "jtrx.trxAmount.amount[double]"));
		 l.add(new LabelValueBean("Trx: " + i18n.getMessage(loc, "form.account.field.currencyCode"), "jtrx.trxAmount.currencyCode[string-uppercase]"));
		 l.add(new LabelValueBean("Trx: " + i18n.getMessage(loc, "form.employee.department"), "jtrx.department.name[string-uppercase]"));
		 l.add(new LabelValueBean("Trx: " + i18n.getMessage(loc, "form.employee.department.city"), "jtrx.department.city[string-uppercase]"));
		 l.add(new LabelValueBean("Trx: " + i18n.getMessage(loc, "form.payment.field.category"), "jtrx.category.name[string-uppercase]"));
		 l.add(new LabelValueBean("Trx: " + i18n.getMessage(loc, "form.payment.field.classification"), "jtrx.classification[string-uppercase]"));
		 l.add(new LabelValueBean("Trx: " + i18n.getMessage(loc, "text.journalPage"), "jtrx.journalPage[string]"));
		 l.add(new LabelValueBean("",""));
		 l.add(new LabelValueBean("Trx: " + i18n.getMessage(loc, "form.payment.field.timePeriod.beginDate"), "jtrx.timePeriod.beginDate[date]"));
		 l.add(new LabelValueBean("Trx: " + i18n.getMessage(loc, "form.payment.field.timePeriod.endDate"), "jtrx.timePeriod.endDate[date]"));
		 l.add(new LabelValueBean("Trx: " + i18n.getMessage(loc, "form.timePeriod.fiscalYear"), "jtrx.timePeriod.fiscalYear[integer]"));
		 l.add(new LabelValueBean("Trx: " + i18n.getMessage(loc, "form.timePeriod.field.closed"), "jtrx.timePeriod.closedFlag[boolean]"));
		 l.add(new LabelValueBean("",""));
		 l.add(new LabelValueBean("Trx: " + i18n.getMessage(loc, "text.notes"), "jtrx.note[string-uppercase]"));
		 l.add(new LabelValueBean("Trx: " + i18n.getMessage(loc, "form.field.createdDate"), "jtrx.createdDate[date]"));
		 l.add(new LabelValueBean("Trx: " + i18n.getMessage(loc, "form.field.createdBy"), "jtrx.createdBy[string-uppercase]"));
		 l.add(new LabelValueBean("Trx: " + i18n.getMessage(loc, "form.field.modifiedDate"), "jtrx.datestamp[date]"));
		 l.add(new LabelValueBean("Trx: " + i18n.getMessage(loc, "form.field.modifiedBy"), "jtrx.userstamp[string-uppercase]"));
		 return l;
	 }

	 /**
	  * get a list of all the accounts in the database. This method only
	  * loads the pk, the account number and its description. This is to
	  * save memory and processing time
	  * @return a List of accounts.
	  */
	 public Collection getAllAccounts() {
		 List l = new ArrayList();
		 logger.debug("getAllAccounts(): getting all existing accounts");
		 DAOProxy proxy = getDAO();
		 // The proxy comes from getDAO() and is pointed at GLAccount only for this query. It is
		 // set back to JournalEntry before the rows are used, so later calls see the entry class
		 // again.
		 proxy.setJbClass(GLAccount.class);
		 StringBuilder hsql = new StringBuilder();
		 hsql.append("SELECT DISTINCT BEAN.key, BEAN.number, BEAN.description");
		 hsql.append(" FROM biz.raldanix.account.GLAccount AS BEAN");
		 hsql.append(" WHERE BEAN.active=? AND BEAN.deleted=?");
		 String paramTypes[] = {"boolean","boolean"};
		 // Values bind by position: active=true, deleted=false. paramTypes must list one type per
		 // value in the same order.
		 Collection cx = proxy.getObjects(hsql.toString(), new Object[]{Boolean.TRUE, Boolean.FALSE}, paramTypes);
		 proxy.setJbClass(JournalEntry.class);
		 if (cx != null) {
			 for(Object o : cx) {
				 // Row columns follow the select order: key, number, description. The label is
				 // built from number and description, and the value is the key as a string. A null
				 // result gives an empty list.
				 Object[] row = (Object[]) o;
				 l.add(new LabelValueBean(AccountImpl.display(row[1], row[2]), row[0].toString()));
			 }
			 Collections.sort(l, new LabelValueBeanComparator());
		 }
		 return l;
	 }

	 /**
	  * Get all undeactivated and unclosed/future time periods
	  * @return a list of time periods
	  */
	 public List<LabelValueBean> getTimePeriods() {
		 List<LabelValueBean> l = new ArrayList<LabelValueBean>();
		 logger.debug("getting all open time periods");
		 DAOProxy proxy = getDAO();
		 proxy.setJbClass(TimePeriod.class);
		 StringBuilder hsql = new StringBuilder();
		 hsql.append("SELECT DISTINCT BEAN.key, BEAN.label, BEAN.beginDate, BEAN.endDate");
		 hsql.append(" FROM biz.raldanix.account.TimePeriod AS BEAN");
		 hsql.append(" WHERE BEAN.active=true AND BEAN.deleted=false");
		 hsql.append(" AND BEAN.closedFlag=?");
		 hsql.append(" AND BEAN.activatedFlag=?");
		 hsql.append(" AND BEAN.partiallyDeactivatedFlag=?");
		 String paramTypes[] = {"boolean","boolean","boolean"};
		 // Values bind in order: closedFlag=false, activatedFlag=true,
		 // partiallyDeactivatedFlag=false. Only open, activated, fully active periods are offered.
		 Collection cx = proxy.getObjects(hsql.toString(), new Object[]{Boolean.FALSE, Boolean.TRUE, Boolean.FALSE}, paramTypes);
		 proxy.setJbClass(JournalEntry.class);
		 if (cx != null) {
			 for(Object o : cx) {
				 Object[] row = (Object[]) o;
				 // The casts rely on the select order: label is a String, and beginDate and
				 // endDate are Dates.
				 l.add(new LabelValueBean(TimePeriod.display((String)row[1], (Date)row[2], (Date)row[3]), row[0].toString()));
			 }
			 Collections.sort(l, new LabelValueBeanComparator());
		 }
		 return l;
	 }

	 /**
	  * @return a list of all the departments the users 'owns'
	  */
	 public List<LabelValueBean> getDepartments() {
		 return DepartmentVB.getHeadDepartments(getDAO());
	 }

	 /**
	  * get the list of all existing transaction categories
	  * @return the list of categories
	  */
	 public List<LabelValueBean> getCategories() {
		return TrxCategoryVB.getAllCategories(getDAO());
	 }

	 /**
	  * Reset the form with proper default values
	  * @see biz.raldanix.web.forms.Viewbean#reset(org.apache.struts.action.ActionMapping,
	  *      javax.servlet.http.HttpServletRequest)
	  */
	 public void reset(ActionMapping mapping, HttpServletRequest request) {
		 super.reset(mapping, request);
		 // The locale is reset after the superclass reset, so search labels use the locale of this
		 // request.
		 resetLocale(request);
	 }

	 /**
	  * initialize transient json-relavant fields
	  */
	 public void initialize() throws Exception {
		 super.initialize();
		 // Starts every new entry with two blank transaction rows.
		 trxBeans = new JournalTrxBean[] {new JournalTrxBean(), new JournalTrxBean()};
	 }

	 /**
	  * The read-dispatch/populate method can be used to populate
	  * the view bean with any business object.
	  * (!IMPORTANT!)
	  * To be used in a read-only mode as the business object could then
	  * 'inadvertently' be passed to the persistence layer should
	  * any populateModel() method be called
	  * @param theBean the business object that will be read exculusively
	  * @param request current http servlet request
	  * @throws Exception any exceptions generated while populating the view
	  */
	 public void populateView(Databean theBean, HttpServletRequest request) throws Exception {
		 // A null argument keeps the current databean. In that case a bean must already be set, or
		 // reading the note fails.
		 if (theBean != null) {
			 setDatabean(theBean);
		 }
		 JournalEntry bean = getBean();
		 setProperty("note", bean.getNote());
		 setProperty("description", bean.getDescription());
		 // Drops any rows left over from an earlier request, so the view always opens with two
		 // blank rows.
		 this.trxBeans = new JournalTrxBean[] {new JournalTrxBean(), new JournalTrxBean()};
		 logger.debug("populateView(): end");
	 }

	/**
	 * method that handles the entry of a particular trx bean.
	 * Always remember to set the bean before calling
	 * @param trxBeanKey the key of the trx to display.
	 * @throws Exception any exception during the process
	 */
	public void populateView(Long trxBeanKey) throws Exception {
		logger.debug("populateView(trxBeanKey):");
		JournalEntry bean = getBean();
		// The key must belong to a transaction of the current entry. The JournalTrxBean
		// constructor dereferences the transaction, so a key that is not found makes it fail. The
		// first row shows that transaction and the second row stays blank.
		JournalTrx jtrx = (JournalTrx)Utils.retrieveDatabean(bean.getTrxs(), trxBeanKey);
		this.trxBeans = new JournalTrxBean[] {new JournalTrxBean(jtrx), new JournalTrxBean()};
	}

	/**
	 * Transfer data and prepare the bean for persistence. This method
	 * is useful to prepare a bean before being persisted
	 * @param request current http request providing the remote user
	 * @param messages the action messages. In this case this parameter 
	 * is not used and can safely be null
	 * @throws Exception if the model cannot be populated
	 * @see biz.raldanix.web.forms.Viewbean#populateModel(javax.servlet.http.HttpServletRequest,
	 * org.apache.struts.action.ActionMessages)
	 */
	public void populateModel(HttpServletRequest request,
			ActionMessages messages) throws Exception {
		JournalEntry bean = getBean();
		String loginId = request.getRemoteUser();	
		// A posted entry is never changed here: description, note and transaction rows submitted
		// from the form are ignored. validate() skips posted entries in the same way.
		if (!bean.isPosted()) {
			// populate common fields
			logger.debug(">populateModel(): journal entry is not posted yet");
			bean.setDescription(stripBlanks((String)getProperty("description")));
			bean.setNote(stripBlanks((String)getProperty("note")));
			// take care of populating the trx beans
			populateTrxBeans(loginId);
		}
	}

	 /**
	  * @see biz.raldanix.web.forms.Viewbean#validate(org.apache.struts.action.ActionMapping,
	  *      javax.servlet.http.HttpServletRequest)
	  */
	 public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		 ActionErrors errors = new ActionErrors();
		 JournalEntry bean = getBean();

		 if (bean.isPosted()) return errors;
		 ValidatorHelper helper = ValidatorHelper.getInstance(this, errors);
		 helper.validate("description", ValidatorHelper.REQUIRED);
		 validateTrxBeans(helper, errors);
		 return errors;
	 }

	 /**
	  * Validate the transaction beans of this journal entry
	  * @param helper the validator helper to make the validation easier 
	  * @param errors a list of errors
	  */
	 public void validateTrxBeans(ValidatorHelper helper, ActionErrors errors) {
		 if (trxBeans != null) {
			 JournalEntry bean = getBean();
			 int index = 0;
			 for (JournalTrxBean trxBean : trxBeans) {
				 if (!trxBean.isEmpty()) {
					 logger.debug("validateTrxBeans " + trxBean.getTrxAmount() 
							 + " : " + trxBean.getAccountInfo());
				 }
				 // The index must be set before validate, because error property names are built
				 // from it, e.g. "trxBeans[0]". Validation stops at the first row with errors, so
				 // later rows are not checked.
				 trxBean.setIndex(String.valueOf(index++));
				 int errorCount = errors.size();
				 trxBean.validate(helper, errors);
				 if (errors.size() > errorCount) {
					 return;
				 }
				 // check currency at the header level
				 if (!trxBean.isEmpty() && bean.getTrxs() != null
						 && !bean.getTrxs().isEmpty()
						 && !trxBean.getTrxAmountCurrency().equals(bean.getCurrencyCode())) {
					 errors.add(trxBean.getErrorPropertyName() + ".trxAmountCurrency", 
							 new ActionMessage("error.currency.notMatching"));
					 return;
				 }
			 }
		 }
	 }

	 /**
	  * the journal trx beans needs to be populated as well.
	  * @param loginId the current login Id
	  * @throws Exception in case the journal entry cannot be populated
	  */
	 public void populateTrxBeans(String loginId) throws Exception {
		 logger.debug("populateTrxBeans(): begin...");
		 JournalEntry bean = getBean();
		 DAOProxy proxy = getDAO();
		 if (trxBeans != null) {
			 int index = 0;
			 for (JournalTrxBean trxBean : trxBeans) {
				 // Null and empty rows are skipped, but index still advances, so each row's index
				 // stays equal to its array position.
				 if (trxBean != null && !trxBean.isEmpty()) {
					 if (!trxBean.isNew()) {
						 // update existing trx bean.
						 trxBean.setIndex(String.valueOf(index));
						 // find matching trx bean
						 for (Iterator it = bean.getTrxs().iterator(); it.hasNext();) {
							 JournalTrx jtrx = (JournalTrx)it.next();
							 boolean match = trxBean.sameAs(jtrx);
							 if (match && trxBean.isDeleted()) {
								 logger.debug("populateTrxBeans(): removing " + jtrx.getAccount().toString());
								 it.remove();
							 } else if (match) {
								 trxBean.fill(jtrx, loginId, proxy);
								 // since we are done here, do not process anything else
								 break;
							 }					
						 }
					 } else {
						 // trx not yet persisted -- add to list
						 JournalTrx jtrx = new JournalTrx();
						 // populate common fields
						 trxBean.setIndex(String.valueOf(index));
						 if (trxBean.fill(jtrx, loginId, proxy)) {
							 logger.debug("populateTrxBeans(): adding " + jtrx.getAccount().toString());
							 bean.insert(jtrx);
							 // set the parent object type -  !!!IMPORTANT!!
							 jtrx.setParentType(bean.getKeyType());
						 } else {
							 logger.debug("populateTrxBeans(): the trxBean was NOT filled in properly");
						 }
					 }
				 } else {
					 logger.debug("populateTrxBeans(): empty journal trx");
				 }
				 index++;
			 }
		 } else {
			 logger.debug("populateTrxBeans(): trxBeans is null");
		 }
		 logger.debug("populateTrxBeans(): end");
	 }

}
