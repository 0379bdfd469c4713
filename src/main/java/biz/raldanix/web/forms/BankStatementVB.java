/*
 * Backs a Struts form for editing one bank statement: it shows the checks and account transactions
 * already on the statement, and offers open checks and transactions from the same bank account
 * within a date range that can be assigned to it. The statementChecks and statementTrxs fields
 * hold a copy of the statement's current contents, refreshed whenever their getters run
 * (populateView calls them). On save, the submitted assignedChecks and assignedBankTrxs key arrays
 * are compared with that copy to detach removed items and insert added ones. The order is
 * validate, then populateModel, which copies the header fields before processing checks,
 * transactions and item descriptions. Closed statements skip validation and accept only the reopen
 * flags.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.AccountTrx;
import biz.raldanix.account.BankAccount;
import biz.raldanix.account.BankStatement;
import biz.raldanix.account.Payment;
import biz.raldanix.base.Databean;
import biz.raldanix.dao.CompanionTaskManager;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;
import biz.raldanix.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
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
 * 
 * Bank Statement view bean
 * 
 */

public class BankStatementVB extends Viewbean 
{
    
    /**
	 * logger - Commons Logguer
	 */
	protected static Log logger = LogFactory.getLog(BankStatementVB.class);

	
	/**
	 * Key of the account chosen in the form. populateView fills it from the statement, and
	 * populateModelPhaseOne loads that account only when it differs from the statement's current
	 * one.
	 */
	private Long bankAccountKey = null;
	/**
	 * Filled only by getBankAccounts for an open statement. validatePhaseOne searches it for
	 * bankAccountKey, so an account choice there is recognised only after the list has been built.
	 */
	private Collection bankAccounts = null;
	/**
	 * Copy of the statement's transactions, rebuilt each time getStatementTrxs or
	 * getStatementTrxsLVB runs. getRemovedTrxs and getAddedTrxKeys compare the submitted keys
	 * against this copy.
	 */
	private Collection statementTrxs = new ArrayList();
	/**
	 * Copy of the statement's checks, rebuilt by getStatementChecks and getStatementChecksLVB. It
	 * is the baseline that getRemovedChecks and getAddedCheckKeys compare against.
	 */
	private Collection statementChecks = new ArrayList();
	private Long[] availableChecks = new Long[0];
	/**
	 * Keys the form submits as the statement's checks after save. When null, nothing is reported
	 * as removed or added. When it is an empty array, every check in the baseline counts as
	 * removed.
	 */
	private Long[] assignedChecks = new Long[0];
	private Long[] availableBankTrxs = null;
	/**
	 * Keys the form submits as the statement's transactions. They follow the same null and empty
	 * rules as assignedChecks.
	 */
	private Long[] assignedBankTrxs = null;

	private String currentUser = null;
	/**
	 * Checkbox flags that reset clears, so an unticked box, which the browser does not send, reads
	 * as false. They only matter for a closed statement in populateModel.
	 */
	private boolean reOpen = false;
	private boolean reOpenReconciled;
	/**
	 * Optional search dates in the form's date text format. A blank value falls back to the
	 * statement's own beginning or ending date when candidates are listed.
	 */
	private String searchFromDate;
	private String searchToDate;
	/**
	 * Rows of LabelValueBean: the label is a reference (C plus a 7-digit check number, or T plus a
	 * 9-digit transaction key) and the value is the description text.
	 */
	private Collection itemDescriptions = new ArrayList();

    //-------------------------------------------------------------------------------------
    /**
     * Constructor
     */
    //-------------------------------------------------------------------------------------
    public BankStatementVB(){
        // Gives the base Viewbean the fully qualified class name of the databean this form edits.
        super( "biz.raldanix.account.BankStatement");
    }

	/**
	 * @return Map of security property names
	 */
	@Override
	public Map<String, String> getSecurityMap()
	{
		// Maps each of the eight action names to the property key that holds its security setting.
		Map map = new HashMap();
		map.put("create", "security.bankStatement.create");
		map.put("read", "security.bankStatement.read");
		map.put("update", "security.bankStatement.update");
		map.put("delete", "security.bankStatement.delete");
		map.put("incinerate", "security.bankStatement.incinerate");
		map.put("close", "security.bankStatement.close");
		map.put("reopen", "security.bankStatement.reopen");
		map.put("reconcile", "security.bankStatement.reconcile");
		return map;
	}

    /**
     * @param stmt BankStatement
     */
    public void setBean(BankStatement stmt) {
        setDatabean(stmt);
    }

    /**
     * @return BankStatement
     */
    public BankStatement getBean() {
        // Assumes the databean given through setBean or populateView is a BankStatement; any other
        // type fails with ClassCastException.
        return (BankStatement)getDatabean();
    }
    /**
     * @return String description of this bean
     */
    @Override
    public String getBeanDescription()
    {
        // Returns null instead of failing when no statement is loaded yet.
        return (getBean() == null? null: getBean().getText());
    }

    /**
     * @param user
     */
    public void setCurrentUser(String user)
    {
        currentUser = user;
    }

    /**
     * @return current user
     */
    public String getCurrentUser()
    {
        return currentUser;
    }


	//-------------------------------------------------------------------------------------
	public void setBankAccountKey(Long key) { bankAccountKey = key; }
	public Long getBankAccountKey() { return bankAccountKey; }
	public String getSearchFromDate() { return searchFromDate; }
	public void setSearchFromDate(String date) { searchFromDate = date; }
	public String getSearchToDate() { return searchToDate; }
	public void setSearchToDate(String date) { searchToDate = date; }
	public Collection getItemDescriptions() { return itemDescriptions; }
	public void setItemDescriptions(Collection items) { itemDescriptions = items; }

    /**
     * @param payments
     */
    public void setStatementChecks(Collection payments) { statementChecks = payments; }

    /**
     * @return Collection of statement checks
     */
    public Collection getStatementChecks()
    {
		// Replaces the statementChecks field with a new copy on every call. This makes the getter
		// also refresh the diff baseline, so the statement must be loaded first.
		BankStatement stmt = getBean();
		if(stmt.getChecks() == null) {
			statementChecks = new ArrayList();
		} else {
			statementChecks = new ArrayList(stmt.getChecks());
		}
		// Collections.sort uses the checks' natural ordering, so Payment must be Comparable or
		// this throws ClassCastException.
		java.util.Collections.sort((List)statementChecks);
		return statementChecks;
	}

    /**
     * @return Collection of check no-date labels
     */
    public Collection getStatementChecksLVB()
    {
		// Refreshes statementChecks just as getStatementChecks does, then builds one option per
		// check. The label is padded check number, date and amount, and the value is the check's
		// key.
		BankStatement stmt = getBean();
		if(stmt.getChecks() == null) {
			statementChecks = new ArrayList();
		} else {
			statementChecks = new ArrayList(stmt.getChecks());
		}
		List lb = new ArrayList();
		Payment pmnt = null;
		for(Iterator it = statementChecks.iterator(); it.hasNext();) {
			pmnt = (Payment)it.next();
			lb.add(new LabelValueBean(makeLabel(pmnt), pmnt.getKey().toString()));
		}
		// An empty list is returned unsorted, since there is nothing to order.
		if (!lb.isEmpty())
            java.util.Collections.sort(lb, new LabelValueBeanComparator());
		return lb;
	}

    /**
     * @param trxs
     */
    public void setStatementTrxs(Collection trxs) { statementTrxs = trxs; }

    /**
     * @return Collection of account trxs
     */
    public Collection getStatementTrxs()
    {
		// Rebuilds the statementTrxs baseline from the bean on every call and sorts it by
		// AccountTrx's natural ordering.
		BankStatement stmt = getBean();
		if(stmt.getTransactions() == null) {
			statementTrxs = new ArrayList();
		} else {
			statementTrxs = new ArrayList(stmt.getTransactions());
		}
		java.util.Collections.sort((List)statementTrxs);
		return statementTrxs;
	}

    /**
     * @return Collection of trx key-date labels
     */
    public Collection getStatementTrxsLVB()
    {
		// Refreshes statementTrxs as well, then builds options labelled by makeLabel(AccountTrx)
		// with the transaction key as value.
		BankStatement stmt = getBean();
		if(stmt.getTransactions() == null) {
			statementTrxs = new ArrayList();
		} else {
			statementTrxs = new ArrayList(stmt.getTransactions());
		}
		List lb = new ArrayList();
		AccountTrx trx = null;
		for(Iterator it = statementTrxs.iterator(); it.hasNext();) {
			trx = (AccountTrx)it.next();
			lb.add(new LabelValueBean(makeLabel(trx), trx.getKey().toString()));
		}
		if (!lb.isEmpty())
            java.util.Collections.sort(lb, new LabelValueBeanComparator());
		return lb;
	}

	/**
	 * @return Returns the reOpen.
	 */
	public boolean isReOpen() {
		return reOpen;
	}
	/**
	 * @param reOpen The reOpen to set.
	 */
	public void setReOpen(boolean reOpen) {
		this.reOpen = reOpen;
	}
	/**
	 * @return Returns the reOpenReconciled.
	 */
	public boolean isReOpenReconciled() {
		return reOpenReconciled;
	}
	/**
	 * @param reOpenReconciled The reOpenReconciled to set.
	 */
	public void setReOpenReconciled(boolean reOpenReconciled) {
		this.reOpenReconciled = reOpenReconciled;
	}

    //--------------------------------------------------------------------------------------
    /**
     * Get the select statement used by search form widget.This can be a complex query.
     * Override this method to customize the select clause.
     * Note: The methods getSearchSelectClause and getSearchFields must be coordinated with each other.
     * @return query select clause
     */
    @Override
    public String getSearchSelectClause()
    {
        // DISTINCT is needed because the two left joins repeat a statement once per check or
        // transaction. The joins also define the "checks" alias that getSearchFields uses for the
        // check-number criterion.
        StringBuffer bf = new StringBuffer(400);
		bf.append("SELECT DISTINCT BEAN FROM ");
		bf.append("biz.raldanix.account.BankStatement");
		bf.append(" BEAN ");
        bf.append(" left join BEAN.checks checks ");
        bf.append(" left join BEAN.transactions transactions ");
        return bf.toString();
    }

    //-------------------------------------------------------------------------------------
    /**
     * Populate search fields used in query and return List of label/fieldDesc pairs.
     * @return List of LabelValueBean pairs
     */
    @Override
    public List getSearchFields()
    {
        // Each option value is a query path followed by a bracketed type hint for the search
        // widget. "checks.checkNo" resolves only because getSearchSelectClause joins that alias.
        loadResources();
        Locale locale = getLocale();
        List list = new ArrayList();
        list.add(new LabelValueBean(i18n.getMessage(locale, "text.refno"), "BEAN.key[long]"));
        list.add(new LabelValueBean(i18n.getMessage(locale, "form.bankAccount.title"), "BEAN.bankAccount.number[string]"));
        list.add(new LabelValueBean(i18n.getMessage(locale, "form.bankStatement.beginningDate"), "BEAN.beginningDate[date]"));
        list.add(new LabelValueBean(i18n.getMessage(locale, "form.bankStatement.endingDate"), "BEAN.endingDate[date]"));
        list.add(new LabelValueBean(i18n.getMessage(locale, "form.bankStatement.endingBalance"), "BEAN.endingBalance.amount[double]"));
        list.add(new LabelValueBean(i18n.getMessage(locale, "form.payment.field.checkNo"), "checks.checkNo[long]"));
        list.add(new LabelValueBean(i18n.getMessage(locale, "text.notes"), "BEAN.note[string-uppercase]"));
        list.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdDate"), "BEAN.createdDate[date]"));
        list.add(new LabelValueBean(i18n.getMessage(locale, "form.field.createdBy"), "BEAN.createdBy[string-uppercase]"));
        list.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedDate"), "BEAN.datestamp[date]"));
        list.add(new LabelValueBean(i18n.getMessage(locale, "form.field.modifiedBy"), "BEAN.userstamp[string-uppercase]"));

		return list;
    }

	/**
	 * @return Returns the bankAccounts.
	 */
	public Collection getBankAccounts() 
	{
		// A closed statement offers only its own account, so the choice cannot change. Otherwise
		// every bank account is loaded and offered, sorted by label.
		Collection vec = new ArrayList();
		BankStatement stmt = getBean();
		if(stmt != null && stmt.isClosed()) {
			if(stmt.getBankAccount() != null)
				vec.add(new LabelValueBean(stmt.getBankAccountNo(), stmt.getBankAccount().getKey().toString()));
			return vec;
		}
		// get existing bank accounts
		logger.debug( "getBankAccounts(): getting all existing bank accounts");
		DAOProxy dao = getDAO();
		dao.setJbClass(biz.raldanix.account.BankAccount.class);
		// Also stored in the bankAccounts field, which validatePhaseOne reads later.
		bankAccounts = dao.getObjects();
		if (bankAccounts != null)
		{
			BankAccount acccount = null;
			for (Iterator it = bankAccounts.iterator(); it.hasNext();)
			{
				acccount = (BankAccount)it.next();
				vec.add(new LabelValueBean(acccount.toString(), acccount.getKey().toString()));
			}
			if (!vec.isEmpty())
                java.util.Collections.sort((List)vec, new LabelValueBeanComparator());
		}
		return vec;
	}

	/**
	 * @param availableBankTrxs The availableBankTrxs to set.
	 */
	public void setAvailableBankTrxs(Long[] availableBankTrxs) {
		this.availableBankTrxs = availableBankTrxs;
	}
	/**
	 * @return Returns the availableBankTrxs.
	 */
	public Long[] getAvailableBankTrxs() {
		return availableBankTrxs;
	}
	/**
	 * @param assignedBankTrxs The assignedBankTrxs to set.
	 */
	public void setAssignedBankTrxs(Long[] assignedBankTrxs) {
		this.assignedBankTrxs = assignedBankTrxs;
	}
	/**
	 * @return Returns the assignedBankTrxs.
	 */
	public Long[] getAssignedBankTrxs() {
		return assignedBankTrxs;
	}

	/**
	 * @param avails The availableChecks to set.
	 */
	public void setAvailableChecks(Long[] avails) {
		availableChecks = avails;
	}
	/**
	 * @return Returns the availableChecks.
	 */
	public Long[] getAvailableChecks() {
		return availableChecks;
	}

	/**
	 * @param avails The assignedChecks to set.
	 */
	public void setAssignedChecks(Long[] avails) {
		assignedChecks = avails;
	}

	/**
	 * @return Returns the assignedChecks.
	 */
	public Long[] getAssignedChecks() {
		return assignedChecks;
	}

	/**
	 * @return Collection of un-assigned checks
	 */
	public ArrayList getUnAssignedChecks()
	{
		// A closed statement lists no candidates. Otherwise the statement must have a bank
		// account, since its key is a query argument.
		BankStatement stmt = getBean();
		if (stmt.isClosed())
			return new ArrayList();
		logger.debug( "getUnAssignedChecks(): building the query to load statement payments");
		java.util.Date fromDate = null;
		java.util.Date toDate = null;
		// Each end of the range is chosen on its own. For example, a blank searchFromDate with a
		// filled searchToDate gives the range from the statement's beginning date to the parsed
		// search date.
		if (!isBlank(searchFromDate))
			fromDate = ConvertUtils.toDate(searchFromDate);
		else
			fromDate = stmt.getBeginningDate();
		if (!isBlank(searchToDate))
			toDate = ConvertUtils.toDate(searchToDate);
		else
			toDate = stmt.getEndingDate();
		// The order must match the three placeholders: from date, to date, then account key.
		Object[] args = new Object[] { fromDate,  toDate, stmt.getBankAccount().getKey()	};
		String[] types = new String[] { "date", "date", "long" };
		Collection pmnts = null;
		StringBuffer bf = new StringBuffer(800);
		logger.debug( "getUnAssignedChecks(): setting query params");
		// Selects columns instead of entities. makePmntLabel reads index 1 as check number, 2 as
		// print date and 3 as net amount, and index 0 (the key) becomes the option value.
		bf.append("SELECT DISTINCT BEAN.key, BEAN.checkNo, BEAN.printDate, BEAN.netAmount");
		bf.append(" FROM ").append(Payment.class.getName()).append(" BEAN ");
		bf.append(" WHERE BEAN.active=true ");
		bf.append(" AND BEAN.deleted=false ");
		bf.append(" AND BEAN.reconciled=false ");
		bf.append(" AND BEAN.bankStatement IS NULL ");
		bf.append(" AND BEAN.printDate BETWEEN ?  AND ?");
		bf.append(" AND BEAN.bankAccount.key=? ");
		ArrayList vec = new ArrayList();
		// Any failure in the query or while building labels is logged and not rethrown. The caller
		// then receives whatever options were collected, possibly none.
		try {
			DAOProxy dao = getDAO();
			dao.setJbClass(Payment.class);
			logger.debug( "getUnAssignedChecks(): loading databeans based on query params");
			pmnts = dao.getObjects(bf.toString(), args, types);
			if (pmnts != null)
			{
				Object[] pmnt = null;
				logger.debug( "getUnAssignedChecks(): creating label value beans from resultset");
				for (Iterator it = pmnts.iterator(); it.hasNext();)
				{
					pmnt = (Object[])it.next();
					// only list checks that are not already on the statement
					if (ConvertUtils.retrieveDatabeanKey(stmt.getChecks(), (Long)pmnt[0]) == null)
						vec.add(new LabelValueBean(makePmntLabel(pmnt), pmnt[0].toString()));
				}
			}
		} catch (Exception e) { logger.error( "getUnAssignedChecks", e);}

        // Options are ordered by LabelValueBeanComparator, which places checks by their padded
        // number label.
        java.util.Collections.sort(vec, new LabelValueBeanComparator());
		logger.debug( "getUnAssignedChecks(): done");
		return vec;
	}

	/**
	 * @return Collection of un-assigned bank trxs
	 */
	public ArrayList getUnAssignedBankTrxs()
	{
		BankStatement stmt = getBean();
		if (stmt.isClosed())
			return new ArrayList();
		logger.debug( "getUnAssignedBankTrxs(): building the query to load bank account trxs");
		java.util.Date fromDate = null;
		java.util.Date toDate = null;
		if (!isBlank(searchFromDate))
			fromDate = ConvertUtils.toDate(searchFromDate);
		else
			fromDate = stmt.getBeginningDate();
		if (!isBlank(searchToDate))
			toDate = ConvertUtils.toDate(searchToDate);
		else
			toDate = stmt.getEndingDate();
		// Same argument order as the check query: from date, to date, account key.
		Object[] args = new Object[] { fromDate,  toDate, stmt.getBankAccount().getKey()	};
		String[] types = new String[] { "date", "date", "long" };
		Collection trxs = null;
		StringBuffer bf = new StringBuffer(800);
		logger.debug( "getUnAssignedBankTrxs(): setting query params");
		// The column order key, trxDate, trxAmount, trxCode, trx is exactly what makeTrxLabel
		// indexes as 0 through 4.
		bf.append("SELECT DISTINCT BEAN.key, BEAN.trxDate, BEAN.trxAmount, BEAN.trxCode, BEAN.trx");
		bf.append(" FROM ").append(AccountTrx.class.getName()).append(" BEAN ");
		bf.append(" WHERE BEAN.active=true ");
		bf.append(" AND BEAN.deleted=false ");
		bf.append(" AND BEAN.bankStatement IS NULL ");
		bf.append(" AND BEAN.trxDate BETWEEN ? and ?");
		bf.append(" AND BEAN.account.key=? ");
		// The automated code is appended as a literal value, so automated transactions never
		// appear as candidates.
		bf.append(" AND BEAN.trxCode <> ").append(AccountTrx.TRX_CODE_AUTOMATED);
		ArrayList vec = new ArrayList();
		try {
			DAOProxy dao = getDAO();
			logger.debug( "getUnAssignedBankTrxs(): loading databeans based on query params");
			// Failures here are logged by the catch below, as in getUnAssignedChecks.
			trxs = dao.getObjects(bf.toString(), args, types);
			if (trxs != null)
			{
				Object[] trx = null;
				logger.debug( "getUnAssignedBankTrxs(): creating label value beans from resultset");
				for (Iterator it = trxs.iterator(); it.hasNext();)
				{
					trx = (Object[])it.next();
					// only list trxs that are not already on the statement
					if (ConvertUtils.retrieveDatabeanKey(stmt.getTransactions(), (Long)trx[0]) == null)
						vec.add(new LabelValueBean(makeTrxLabel(trx), trx[0].toString()));
				}
			}
		} catch (Exception e) { logger.error( "getUnAssignedBankTrxs", e);}

        java.util.Collections.sort(vec, new LabelValueBeanComparator());
		logger.debug( "getUnAssignedBankTrxs(): done");
		return vec;
	}

	/**
	 * Builds a label such as "000001234 - date: (amount) text" from a result row. The key is
	 * padded to 9 digits, the same width as a T reference, and credits are shown in parentheses.
	 */
	private String makeTrxLabel(Object[] arg)
	{
		String trx = "";
		if (arg != null) {
			StringBuffer buf = new StringBuffer(128);
			buf.append(ConvertUtils.leftPad(arg[0].toString(), 9, "0"));
			buf.append(" - ");
			buf.append(ConvertUtils.toEscape((java.util.Date)arg[1]));
			buf.append(": ");
			// The trx column is compared as text against AccountTrx.CREDIT. Any other value prints
			// the amount without parentheses.
			if(AccountTrx.CREDIT.equals(arg[4].toString())) {
				buf.append('(');
				buf.append(((Money)arg[2]).amountAsString());
				buf.append(')');
			} else
				buf.append(((Money)arg[2]).amountAsString());
			buf.append(' ');
			buf.append(getTrxCodeText(((Integer)arg[3]).intValue()));
			trx = buf.toString();
		}
		return trx;
	}

	/**
	 * Uses the same label layout as makeTrxLabel but reads from a loaded AccountTrx. A null
	 * transaction gives an empty label.
	 */
	private String makeLabel(AccountTrx trx)
	{
		String label = "";
		if (trx != null) {
			StringBuffer buf = new StringBuffer(100);
			buf.append(ConvertUtils.leftPad(trx.getKey().toString(), 9, "0"));
			buf.append(" - ");
			buf.append(ConvertUtils.toEscape(trx.getTrxDate()));
			buf.append(": ");
			if(trx.isCredit()) {
				buf.append('(');
				buf.append(trx.getTrxAmount().amountAsString());
				buf.append(')');
			} else
				buf.append(trx.getTrxAmount().amountAsString());
			buf.append(' ');
			buf.append(getTrxCodeText(trx.getTrxCode()));
			label = buf.toString();
		}
		return label;
	}

	/**
	 * The check number is padded to 7 digits, the same width as a C reference. For example, check
	 * 42 becomes "0000042 - date: amount".
	 */
	private static String makePmntLabel(Object[] arg)
	{
		String label = "";
		if (arg != null) {
			label = ConvertUtils.leftPad(arg[1].toString(),7,"0").
				concat(" - ").concat(ConvertUtils.toEscape((java.util.Date)arg[2])).
				concat(": ").concat(((Money)arg[3]).amountAsString());
		}
		return label;
	}

	/**
	 * Uses the payment's own padded check number, so labels match those made by makePmntLabel for
	 * the same check.
	 */
	private static String makeLabel(Payment pmnt)
	{
		String label = "";
		if (pmnt != null) {
			label = pmnt.getCheckNoPadded().
				concat(" - ").concat(ConvertUtils.toEscape(pmnt.getPrintDate())).
				concat(": ").concat(pmnt.getNetAmount().amountAsString());
		}
		return label;
	}

	/**
	 * Turns a transaction code into its localized short text. Codes without a branch here produce
	 * an empty string, which leaves only a trailing space in the label.
	 */
	private String getTrxCodeText(int code)
	{
		loadResources();
		Locale locale = getLocale();
		String text = "";
        if(code == AccountTrx.TRX_CODE_AUTOMATED) {
			text = i18n.getMessage(locale, "form.accounttrx.trxcode.automated-alt");
		} else if(code == AccountTrx.TRX_CODE_PHYSICAL_DEPOSIT) {
			text = i18n.getMessage(locale, "form.accounttrx.trxcode.physicalDeposit-alt");
		} else if(code == AccountTrx.TRX_CODE_INTEREST) {
			text = i18n.getMessage(locale, "form.accounttrx.trxcode.interest-alt");
		} else if(code == AccountTrx.TRX_CODE_FRAIS_BANQUAIRE) {
			text = i18n.getMessage(locale, "form.accounttrx.trxcode.bankFees-alt");
		} else if(code == AccountTrx.TRX_CODE_ADJUSTMENT) {
			text = i18n.getMessage(locale, "form.accounttrx.trxcode.adjustment-alt");
		} else if(code == AccountTrx.TRX_CODE_TRANSFER) {
			text = i18n.getMessage(locale, "form.accounttrx.trxcode.transfer-alt");
		}
		return text;
	}

	/**
	 * @return List of statment checks not assigned to this statement
	 */
	public List getRemovedChecks()
	{
		// these checks have been removed from the statement
		List removedChecks = new ArrayList();
		logger.debug( "getRemovedChecks(): entering");
		// Every baseline check whose key is absent from assignedChecks is returned. For example,
		// with baseline keys 3, 7 and 9 and assigned keys 7 and 9, the check with key 3 is
		// returned. The baseline must come from the loaded statement, or nothing is found.
		if (statementChecks != null && !statementChecks.isEmpty() && assignedChecks != null)
		{
			Databean pmnt = null;
			logger.debug( "getRemovedChecks(): Number of assigned checks: " + assignedChecks.length);
			boolean found = false;
			for (Iterator it = statementChecks.iterator(); it.hasNext();)
			{
				found = false;
				pmnt = (Databean)it.next();
				for(int ia = 0; ia < assignedChecks.length && !found; ia++)
				{
					// Compares long values, because == on two Long objects compares references.
					if (pmnt.getKey().longValue()== assignedChecks[ia].longValue()) // still attached to stmt
						found = true;
				}
				if (!found) // removed
				{
					logger.debug( "getRemovedChecks(): putting key in list for removal: " + pmnt.getKey().toString());
					removedChecks.add(pmnt);
				}
			}
		}
		return removedChecks;
	}

	/**
	 * @return List of statement trxs not assigned to this statement
	 */
	public List getRemovedTrxs()
	{
		// these trxs have been removed from the statement
		List removedTrxs = new ArrayList();
		logger.debug( "getRemovedTrxs(): entering");
		// Same diff as getRemovedChecks, but for transactions against assignedBankTrxs.
		if (statementTrxs != null && !statementTrxs.isEmpty() && assignedBankTrxs != null)
		{
			Databean trx = null;
			logger.debug( "getRemovedTrxs(): Number of assigned checks: " + assignedBankTrxs.length);
			boolean found = false;
			for (Iterator it = statementTrxs.iterator(); it.hasNext();)
			{
				found = false;
				trx = (Databean)it.next();
				for(int ia = 0; ia < assignedBankTrxs.length && !found; ia++)
				{
					// Compares primitive values, because Long objects are not reliably identical.
					if (trx.getKey().longValue()== assignedBankTrxs[ia].longValue()) // still attached to stmt
						found = true;
				}
				if (!found) // removed
				{
					logger.debug( "getRemovedTrxs(): putting key in list for removal: " + trx.getKey().toString());
					removedTrxs.add(trx);
				}
			}
		}
		return removedTrxs;
	}

	/**
	 * @return Collection of added checks
	 */
	public Collection getAddedChecks()
	{
		logger.debug( "getAddedChecks(): entering");
		BankStatement stmnt = getBean();
		Collection pmnts = null;
		Long[] newKeys = null;
		// For a saved statement, only keys missing from the baseline count as added. For an
		// unsaved statement, every assigned key is loaded as an added check.
		if(stmnt.isPersistent())
			newKeys = getAddedCheckKeys();
		else
			newKeys = getAssignedChecks();
		if (newKeys != null && newKeys.length > 0)
		{
			DAOProxy dao = getDAO();
			dao.setJbClass(Payment.class);
			logger.debug( "getAddedChecks(): loading " + newKeys.length + " beans from persistence");
			// Loads all the new checks at once from their key array. A null result becomes an
			// empty list below.
			pmnts = dao.load(newKeys);
		}
		return pmnts != null? new ArrayList(pmnts): new ArrayList();
	}

	/**
	 * @return Collection of added transactions
	 */
	public Collection getAddedTrxs()
	{
		logger.debug( "getAddedTrxs(): entering");
		BankStatement stmnt = getBean();
		Collection trxs = null;
		Long[] newKeys = null;
		// Follows the same persistent and new-statement split as getAddedChecks, using transaction
		// keys.
		if(stmnt.isPersistent())
			newKeys = getAddedTrxKeys();
		else
			newKeys = getAssignedBankTrxs();
		if (newKeys != null && newKeys.length > 0)
		{
			DAOProxy dao = getDAO();
			dao.setJbClass(AccountTrx.class);
			logger.debug( "getAddedTrxs(): loading " + newKeys.length + " beans from persistence");
			trxs = dao.load(newKeys);
		}
		return trxs != null? new ArrayList(trxs): new ArrayList();
	}

	/**
	 * @return Array of added check keys
	 */
	public Long[] getAddedCheckKeys()
	{
		logger.debug( "getAddedCheckKeys(): entering");
		// Starts with an empty array, so callers never receive null. For example, assigned keys 5,
		// 8 and 9 with key 8 already in the baseline return 5 and 9.
		Long[] newKeys = new Long[0];
		if(assignedChecks != null && assignedChecks.length > 0)
		{
			// The scratch array is sized for the worst case, where every key is new, then trimmed
			// to the ik entries actually found.
			Long[] keyArray = new Long[assignedChecks.length];
			int ik = 0;
			logger.debug( "getAddedCheckKeys(): assigned keys: " + assignedChecks.length);
			for (int i = 0; i < assignedChecks.length; i++)
			{
				// add any new entries compared to existing checks on statement
				if (Utils.retrieveDatabean(statementChecks, assignedChecks[i]) == null) // not found
				{
					keyArray[ik] = assignedChecks[i];
					ik++;
				}
			}
			logger.debug( "getAddedCheckKeys(): added keys: " + ik);
			if(ik>0) {
				newKeys = new Long[ik];
				System.arraycopy(keyArray, 0, newKeys, 0, ik);
			}
		}
		logger.debug( "getAddedCheckKeys(): returning: " + newKeys.length + " new keys");
		return newKeys;
	}

	/**
	 * @return Array of added transaction keys
	 */
	public Long[] getAddedTrxKeys()
	{
		logger.debug( "getAddedTrxKeys(): entering");
		// Same diff as getAddedCheckKeys, applied to assignedBankTrxs against the statementTrxs
		// baseline.
		Long[] newKeys = new Long[0];
		if(assignedBankTrxs != null && assignedBankTrxs.length > 0)
		{
			Long[] keyArray = new Long[assignedBankTrxs.length];
			int ik = 0;
			logger.debug( "getAddedTrxKeys(): assigned keys: " + assignedBankTrxs.length);
			for (int i = 0; i < assignedBankTrxs.length; i++)
			{
				// add any new entries compared to existing Trxs on statement
				if (Utils.retrieveDatabean(statementTrxs, assignedBankTrxs[i]) == null) // not found
				{
					keyArray[ik] = assignedBankTrxs[i];
					ik++;
				}
			}
			logger.debug( "getAddedTrxKeys(): added keys: " + ik);
			if(ik>0) {
				newKeys = new Long[ik];
				System.arraycopy(keyArray, 0, newKeys, 0, ik);
			}
		}
		logger.debug( "getAddedTrxKeys(): returning: " + newKeys.length + " new keys");
		return newKeys;
	}

    /**
     * Override Struts reset method
     *
     * @param mapping ActionMapping
     * @param request Servlet Request
     */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request)
    {
    	// Runs before Struts binds each request. Clearing these fields lets a submission that
    	// leaves them out read as unset instead of keeping older values.
    	super.reset(mapping, request);
    	// checkboxes
    	reOpen = false;
    	reOpenReconciled = false;
    	
    	bankAccountKey = null;
    	availableChecks= null;
    	availableBankTrxs = null;
	}
    /**
     * Initialize the model before showCreate
     */
    @Override
    public void initialize() throws Exception
    {
        super.initialize();
        itemDescriptions = new ArrayList();
	   	// Starting with null assignment arrays means a new statement gets no checks or
	   	// transactions unless the form sends keys.
	   	assignedChecks = null;
	   	assignedBankTrxs = null;
    }
    /**
     * Populate the view with data from databean
     * @param rs DataBean
     */
    @Override
    public void populateView(Databean rs, HttpServletRequest request) throws Exception
    {
        logger.debug( "populateView(): entering");
        // The databean is set first, because the two getters below read it to rebuild the
        // baselines that later saves compare against.
        setDatabean(rs);
        BankStatement stmt = getBean();
        logger.debug( "populateView(): loading the all checks & transactions on the statment");
        getStatementChecks();
        getStatementTrxs();
		if(stmt.getBankAccount() != null)
		 bankAccountKey= stmt.getBankAccount().getKey();
		else 
			bankAccountKey= null; // none selected
		// Populate the view with domain values
		setProperty("beginningDate", ConvertUtils.toEscape(stmt.getBeginningDate()));
		// Balances are written as form strings only when present, using a two-decimal pattern plus
		// the currency code in a separate property.
		setProperty("endingDate", ConvertUtils.toEscape(stmt.getEndingDate()));
       if (stmt.getEndingBalance()!=null) {
            setProperty("endingBalance", stmt.getEndingBalance().amountAsString("0.00"));
            setProperty("endingBalance_currency", stmt.getEndingBalance().getCurrencyCode());
        }
        if (stmt.getBeginningBalance()!=null) {
            setProperty("beginningBalance", stmt.getBeginningBalance().amountAsString("0.00"));
            setProperty("beginningBalance_currency", stmt.getBeginningBalance().getCurrencyCode());
        }
        setProperty("note", stmt.getNote());
        
        // Rows are appended to whatever the list already holds; the list is not cleared here.
        if (itemDescriptions == null)
        	itemDescriptions = new ArrayList();
        if (stmt.getItemDescriptions() != null) {
        	for (Iterator it = stmt.getItemDescriptions().entrySet().iterator(); it.hasNext();) {
        		Map.Entry entry = (Map.Entry) it.next();
        		// The key is shown as the reference validateItemDescriptions reads: the number of one
        		// of the statement's checks as a C reference, any other key as a T reference.
        		String ref = "T".concat(ConvertUtils.leftPad(entry.getKey().toString(), 9, "0"));
        		// If several checks share the key as their check number, the last one in iteration
        		// order decides the reference. The match uses equals, so the map key and check
        		// number must have the same type.
        		for (Iterator ic = statementChecks.iterator(); ic.hasNext();) {
        			Payment pmnt = (Payment)ic.next();
        			if (entry.getKey().equals(pmnt.getCheckNo()))
        				ref = "C".concat(pmnt.getCheckNoPadded());
        		}
        		itemDescriptions.add(new LabelValueBean(ref, entry.getValue() .toString()));
        	}
        }
        java.util.Collections.sort((List)itemDescriptions, new LabelValueBeanComparator());
        // Pads the list so it holds at least five blank rows for new entries. For example, 2 blank
        // rows get 3 more; 6 blank rows get none.
        int blankCount = 0;
        for (Iterator it = itemDescriptions.iterator(); it.hasNext();) {
        	LabelValueBean lvb = (LabelValueBean)it.next();
        	if (isBlank(lvb.getLabel()))
        		blankCount++;
        }
        for (int i = 0; i< (5 - blankCount); i++)
        	itemDescriptions.add(new LabelValueBean("", ""));
        
        logger.debug( "populateView(): end");
    }
    
    /**
     * Copies header fields from the form onto an open statement; a closed statement is left
     * unchanged. A key of zero or less, or none, keeps the current account.
     */
    public void populateModelPhaseOne() throws Exception
    {
        logger.debug( ">populateModelPhaseOne(): begin...");
        BankStatement stmt = getBean();
        if (!stmt.isClosed()) 
        {
        	//the account
            if(bankAccountKey != null && bankAccountKey > 0)
            {
    	        // The account is reloaded only when none is set or the chosen key differs, so an
    	        // unchanged choice makes no DAO call.
    	        DAOProxy dao = getDAO();
    	        //refetch account as detached to be used below
	            if(stmt.getBankAccount() == null || (stmt.getBankAccount() != null && !bankAccountKey.equals(stmt.getBankAccount().getKey())))
	            {
	            	logger.debug( ">populateModelPhaseOne(): getting The bank account...");
	            	dao.setJbClass(BankAccount.class);
	            	stmt.setBankAccount((BankAccount)dao.load(bankAccountKey));
	            }
            }

            // Dates are parsed after the account step. The currency below is read only after the
            // account may have been replaced.
            stmt.setBeginningDate(ConvertUtils.toDate((String)getProperty("beginningDate")));
            stmt.setEndingDate(ConvertUtils.toDate((String)getProperty("endingDate")));
            // get the currency code from the account
            String currency = stmt.getCurrencyCode();	        
	        // beginning balance
            logger.debug( ">populateModelPhaseOne(): populating the beginning balance");
            if (!isBlank((String)getProperty("beginningBalance")))
            {
                try
                {
                    // A zero amount is stored as no balance instead of a zero Money. For example,
                    // "0.00" clears the beginning balance, while "12.5" stores 12.5 in the
                    // statement's currency. Unparseable text is rethrown as a checked Exception.
                    double value = Double.parseDouble(getProperty("beginningBalance").toString());
                    if (value == 0)
                   		 stmt.setBeginningBalance(null);
                    else
                   		 stmt.setBeginningBalance(new Money(value, currency));
                }
                catch (NumberFormatException e)
                {
                	logger.error( ">populateModelPhaseOne(): Error converting the beginning balance", e);
                    throw new Exception("Error converting the beginning balance", e);
                }
            }
            //the ending balance
            logger.debug( ">populateModelPhaseOne(): populating the ending balance");
            if (!isBlank((String)getProperty("endingBalance")))
            {
                try
                {
                    // Follows the same rules as the beginning balance: zero clears it and bad text
                    // throws.
                    double value = Double.parseDouble(getProperty("endingBalance").toString());
                    if (value == 0)
                   		 stmt.setEndingBalance(null);
                    else
                   		 stmt.setEndingBalance(new Money(value, currency));
                }
                catch (NumberFormatException e)
                {
                	logger.error( ">populateModelPhaseOne(): Error converting the ending balance", e);
                    throw new Exception("Error converting the ending balance", e);
                }
            }
            // Blanks are stripped from the note before it is stored.
            stmt.setNote(stripBlanks((String)getProperty("note")));
            if (itemDescriptions == null)
            	itemDescriptions = new ArrayList();
            // Pads the list to five blank rows again, as populateView does, so a redisplayed form
            // still offers empty entries.
            java.util.Collections.sort((List)itemDescriptions, new LabelValueBeanComparator());
            int blankCount = 0;
            for (Iterator it = itemDescriptions.iterator(); it.hasNext();) {
            	LabelValueBean lvb = (LabelValueBean)it.next();
            	if (isBlank(lvb.getLabel()))
            		blankCount++;
            }
            for (int i = 0; i< (5 - blankCount); i++)
            	itemDescriptions.add(new LabelValueBean("", ""));
        }
        logger.debug( ">populateModelPhaseOne(): end.");
    }
    /**
     * Populate databean model from form properties
     * @throws Exception
     */
    @Override
    public void populateModel(HttpServletRequest request, ActionMessages errors) throws Exception
    {
        // For an open statement, the header is copied first, then check changes, then transaction
        // changes, then descriptions. For a closed statement, reOpen takes precedence over
        // reOpenReconciled, and only one stamp is reset. The note is set in every case.
        logger.debug( ">populateModel(): begin...");
        BankStatement stmt = getBean();
        if (!stmt.isClosed()) {
	        populateModelPhaseOne();
	        //get checks to process
	        processChecks(stmt);
	        //get trxs to process
			processTransactions(stmt);
	        processDescriptions(stmt);
        }   else if (reOpen)
            stmt.getClosedStamp().reset();
        else if(reOpenReconciled)
            stmt.getReconciliationStamp().reset();
        stmt.setNote(stripBlanks((String)getProperty("note")));
        logger.debug( ">populateModel(): end");
    }
    
    /**
     * Collects header errors only for an open statement: account, both dates, their order, and
     * both balances. The search dates are checked last.
     */
    public ActionMessages validatePhaseOne(ActionMapping mapping, HttpServletRequest request)
    {
		logger.debug( ">validatePhaseOne(): begin");
        //init errors object
        ActionMessages errors = new ActionMessages();

        BankStatement stmt = getBean();
        //if the stmt is closed return no errors
		if(stmt.isClosed())
			return errors;
			
        BankAccount ba = null;
        // The account requirement is met if the statement already has one, or if the chosen key is
        // found in the cached bankAccounts list.
        if(stmt.getBankAccount() == null && bankAccountKey!= null && bankAccounts != null && !bankAccounts.isEmpty())
            ba = (BankAccount)Utils.retrieveDatabean(bankAccounts, bankAccountKey);
        if(stmt.getBankAccount() == null && ba == null)
                errors.add("bankAccountKey", new ActionMessage("error.required"));
        boolean mandatory = true;
        Date beginningDate = validateDate(errors, null, "beginningDate", mandatory);
        Date endingDate = validateDate(errors, null, "endingDate", mandatory);
        // A beginning date after the ending date flags both fields with the same range message.
        if(endingDate != null && beginningDate != null && beginningDate.after(endingDate))
        {
            errors.add("property(beginningDate)", new ActionMessage("error.date.range.incorrect", getProperty("beginningDate"), getProperty("endingDate")));
            errors.add("property(endingDate)", new ActionMessage("error.date.range.incorrect", getProperty("beginningDate"), getProperty("endingDate")));
        }
        
        validateAmount(errors, "beginningBalance", mandatory);
        validateAmount(errors, "endingBalance", mandatory);

        //validate the search dates only if there are no other errors
        if(errors.isEmpty()) {
			mandatory = false;
	        Date searchFromDate = validateDate(errors, this.searchFromDate, "searchFromDate", mandatory);
	        Date searchToDate = validateDate(errors, this.searchToDate, "searchToDate", mandatory);
	        // There are three cases: both search dates given in reverse order, only a to-date
	        // earlier than the statement's beginning, or only a from-date later than its ending.
	        if(searchToDate != null && searchFromDate != null && searchFromDate.after(searchToDate)) {
	            errors.add("searchFromDate", new ActionMessage("error.date.range.incorrect", this.searchFromDate, this.searchToDate));
	            errors.add("searchToDate", new ActionMessage("error.date.range.incorrect", this.searchFromDate, this.searchToDate));
	        } else if (searchToDate != null && searchFromDate == null && beginningDate.after(searchToDate)) {
	            errors.add("searchToDate", new ActionMessage("error.date.range.incorrect", getProperty("beginningDate"), this.searchToDate));
			} else if (searchToDate == null && searchFromDate != null && searchFromDate.after(endingDate)) {
				errors.add("searchFromDate", new ActionMessage("error.date.range.incorrect", this.searchFromDate, getProperty("endingDate")));
			}
        }
		logger.debug( ">validatePhaseOne(): end");
        return errors;
    }

    //---------------------------------------------------------------------------------------------
    /**
     * Validate the bean properties
     *
     * @param mapping
     * @param request
     * @return Errors
     */
    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
    {
		logger.debug( ">validate(): begin");
        //init errors object
        ActionErrors errors = new ActionErrors();
		// A closed statement produces no errors, so reopening it is not blocked by stale field
		// values.
		if(getBean().isClosed())
			return errors;
		logger.debug( "validate: 0");
        // Errors from the first phase are merged, and the item descriptions are checked after them
        // for every open statement.
        ActionMessages actionErrors = validatePhaseOne(mapping, request);
        if(actionErrors != null && !actionErrors.isEmpty()) {
			logger.debug( "validate: 1");
            errors.add(actionErrors);
        }
        validateItemDescriptions(errors);
		logger.debug( ">validate(): end");
        return errors;
    }
    
	protected void validateItemDescriptions (ActionMessages errors)
	{
		
		// Each row with a label must match the reference pattern, letter case ignored. For
		// example, "c0001234" passes, while "T1234" fails with a format error.
		if (itemDescriptions != null)
			for (Iterator it = itemDescriptions.iterator(); it.hasNext();) {
				LabelValueBean lvb = (LabelValueBean)it.next();
				if (!isBlank(lvb.getLabel())) {
					if (!lvb.getLabel().matches("^([cC][0-9]{7})|([tT][0-9]{9})")) {
						errors.add("itemDescriptions." + lvb.getLabel(), new ActionMessage("form.bankStatement.refNo.format"));
					}
					else {
						try {
							// Drops the one-letter prefix, so "T000001234" yields 1234. For a T
							// reference that number must equal a key in assignedBankTrxs, and a C
							// reference must match the check number of an assigned check, or the
							// reference is reported as not assigned.
							Long value = Long.valueOf(lvb.getLabel().substring(1));
							boolean found = false;
							// For a C reference, every assigned check is loaded from the DAO to
							// compare padded check numbers; this happens once for each C row.
							if (Character.toUpperCase(lvb.getLabel().charAt(0)) == 'C') {
								if (assignedChecks != null && assignedChecks.length > 0) {
									DAOProxy dao = getDAO();
									dao.setJbClass(Payment.class);
									Collection pmnts = dao.load(assignedChecks);
									if (pmnts != null)
										for (Iterator ip = pmnts.iterator(); ip.hasNext() && !found;) {
											if (lvb.getLabel().substring(1).equals(((Payment)ip.next()).getCheckNoPadded()))
												found = true;
										}
								}
							} else if (assignedBankTrxs != null) {
								for( int i = 0; i < assignedBankTrxs.length && !found; i++) {
									if (value.equals(assignedBankTrxs[i]))
										found = true;
								}
							}
							if (!found) {
								errors.add("itemDescriptions." + lvb.getLabel(), new ActionMessage("form.bankStatement.refNo.notAssigned"));
							}
						} catch (NumberFormatException ex) {
							logger.debug("error", ex);
							errors.add("itemDescriptions." + lvb.getLabel(), new ActionMessage("error.number.integerFormat"));
						}
					}
					// A row with a label needs a description, and a row with a description needs a
					// label. Both cases report "required" under the value key.
					if (isBlank(lvb.getValue())) {
						errors.add("itemDescriptions." + lvb.getLabel()+ ".value", new ActionMessage("error.required"));
					}
				} else {
					if (!isBlank(lvb.getValue())) {
						errors.add("itemDescriptions." + lvb.getLabel()+ ".value", new ActionMessage("error.required"));
					}
				}
			}
	}
    
    /**
     *
     * @param errors ActionErrors container for errors
     * @param value date string to check, or null to check the form property named by field
     * @param field Text id of field to retrieve error message from resource bundle
     * @param mandatory boolean parameter to indicate whether field is required (true) or not (false)
     * @return the parsed date, or null if blank or invalid
     */
    protected Date validateDate(ActionMessages errors, String value, String field, boolean mandatory)
    {
    	// With a null value, the form property named by field is checked and errors go under
    	// "property(field)". Otherwise the given string is checked under the plain field name.
    	// Text must look like four digits, dash, one or two digits, dash, one or two digits, and
    	// also parse through ConvertUtils.
    	Date date = null;
    	String propValue = value;
    	String propName = field;
    	if(value == null){
    		propName = "property(" + field + ')';
    		propValue = (String)getProperty(field);
    	}
        if (isBlank(propValue))
        {
            if(mandatory)
                errors.add(propName, new ActionMessage("error.required"));
        }
        else if(!propValue.matches("^[0-9]{4}\\-[0-9]{1,2}\\-[0-9]{1,2}$"))
            errors.add(propName, new ActionMessage("error.date.format"));
        else {
			date = ConvertUtils.toDate(propValue);
			// Text that has the right shape but that ConvertUtils cannot turn into a date is
			// reported with the same format error.
			if(date == null)
                errors.add(propName, new ActionMessage("error.date.format"));
        }
        return date;
    }

	private double validateAmount(ActionMessages errors, String field, boolean mandatory)
	{
		// Returns 0 for blank or unparseable input. The errors collection is the only record of
		// what went wrong.
		double dval = 0;
		String val = (String)getProperty(field);
		if (isBlank(val))
		{
			if (mandatory)
				errors.add("property(" + field + ')', new ActionMessage("error.required"));
		} else {
	        try
	        {
	                dval = Double.parseDouble(val);
	        }
	        catch (NumberFormatException e)
	        {
	        	logger.debug("NumberFormatException on property: " + field, e);
	            errors.add("property(" + field + ')', new ActionMessage("error.amount.invalid"));
	        }
		}
        return dval;
    }
    /**
	* 
	*@param stmt BankStatement
	* @throws Exception
	*/
	private void processChecks(BankStatement stmt) throws Exception
	{
		// For each removed check, a clone with no statement and reconciled set to false is queued
		// as an update task on a new CompanionTaskManager handed to the statement. The original is
		// then taken off the statement. Added checks are inserted afterwards.
		logger.debug( ">processChecks(): begin...");
		List removed = getRemovedChecks();
		if (removed != null && !removed.isEmpty() && statementChecks != null && !statementChecks.isEmpty())
		{
			logger.debug( ">processChecks(): processing removed checks........");
			Payment pmnt = null;
			Payment rmvd = null;
			CompanionTaskManager ctm = null;
			for (Iterator it = removed.iterator(); it.hasNext();)
			{
				rmvd = (Payment)it.next();
				// The clone carries the detached state, so the object removed from the statement's
				// collection is not itself changed here.
				pmnt = (Payment)rmvd.clone();
				pmnt.setBankStatement(null);
				pmnt.setReconciled(false);
				ctm = new CompanionTaskManager();
				ctm.insertTask(CompanionTaskManager.getTaskInstance(pmnt, "update", true, false));
				stmt.setCompanionTaskManager(ctm);
				logger.debug( ">processChecks(): removing check with key: " + pmnt.getKey().toString());
				stmt.removeCheck(rmvd);
			}
			pmnt = null;
		}
		removed = null;
		//added checks to the statement
		Collection newChecks = getAddedChecks();
		Payment check = null;
		if (newChecks != null && !newChecks.isEmpty())
		{
			logger.debug( ">processChecks(): adding new check........");
			for(Iterator it = newChecks.iterator(); it.hasNext();)
			{
				check = (Payment)it.next();
				stmt.insertCheck(check);
			}
		}
		check = null;
		newChecks = null;
		logger.debug( ">processChecks(): end.");
    }
    
    
	/**
	* 
	*@param stmt Statement
	* @throws Exception
	*/
	private void processTransactions(BankStatement stmt) throws Exception
	{
		// Mirrors processChecks for transactions, except that removed transactions only lose their
		// statement and have no reconciled flag to reset.
		logger.debug( ">processTransactions(): begin...");
		List removed = getRemovedTrxs();
		if (removed != null && !removed.isEmpty() && statementTrxs != null && !statementTrxs.isEmpty())
		{
			logger.debug( ">processTransactions(): processing removed trxs........");
			AccountTrx trx = null;
			AccountTrx rmvd = null;
			CompanionTaskManager ctm = null;
			for (Iterator it = removed.iterator(); it.hasNext();)
			{
				rmvd = (AccountTrx)it.next();
				trx = (AccountTrx)rmvd.clone();
				trx.setBankStatement(null);
				ctm = new CompanionTaskManager();
				ctm.insertTask(CompanionTaskManager.getTaskInstance(trx, "update", true, false));
				stmt.setCompanionTaskManager(ctm);
				logger.debug( ">processTransactions(): removing trx with key: " + trx.getKey().toString());
				stmt.removeTransaction(rmvd);
			}
			trx = null;
		}
		removed = null;
		//added trxs to the statement
		Collection newTrxs = getAddedTrxs();
		AccountTrx trx = null;
		if (newTrxs != null && !newTrxs.isEmpty())
		{
			logger.debug( ">processTransactions(): adding new trx........");
			for(Iterator it = newTrxs.iterator(); it.hasNext();)
			{
				trx = (AccountTrx)it.next();
				stmt.insertTransaction(trx);
			}
		}
		trx = null;
		newTrxs = null;
		logger.debug( ">processTransactions(): end.");
    }
    
    /**
     * Runs last in populateModel, after the assigned checks and transactions have been applied to
     * the statement.
     */
    private void processDescriptions(BankStatement stmt) throws Exception {
    	
        if (itemDescriptions != null) {
        	// Replaces the statement's map on every save, so descriptions not resubmitted are
        	// dropped. Each label is parsed, after its one-letter prefix, as a Long key, and a
        	// label that does not parse is logged and skipped.
        	stmt.setItemDescriptions(new HashMap());
            for (Iterator it = itemDescriptions.iterator(); it.hasNext();) {
            	LabelValueBean lvb = (LabelValueBean)it.next();
            	if (!isBlank(lvb.getLabel())) {
            		try {
            			// Both reference kinds go into one map keyed by the number after the
            			// letter. For example, "C0001234" stores key 1234 (a check number) and
            			// "T000001234" also stores key 1234 (a transaction key).
            			Long key = Long.valueOf(lvb.getLabel().substring(1));
            			stmt.getItemDescriptions().put(key, lvb.getValue());
            		}
            		catch(NumberFormatException ne) {logger.debug("error", ne);}
            		logger.debug("--------ITEM DESCR " + lvb.getLabel() + ": " + lvb.getValue());
            	}
            }
        }
    }

}
