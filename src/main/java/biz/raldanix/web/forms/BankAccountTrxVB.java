/*
 * Form for transactions on bank accounts, built on the general account-transaction form. Its
 * queries return only transactions whose account is a BankAccount, and it supplies the bank
 * account list and six localized transaction codes for selection lists. updateAccounts applies a
 * transaction to both the control and the reconciled balance of a bank account and hands other
 * account types to the parent form. validate runs the parent's checks first, then rejects a credit
 * larger than the selected account's control balance.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.Account;
import biz.raldanix.account.AccountBalance;
import biz.raldanix.account.AccountTrx;
import biz.raldanix.account.BankAccount;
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
import org.apache.struts.util.LabelValueBean;

public class BankAccountTrxVB extends AccountTrxVB
{
	protected static Log
		logger = LogFactory.getLog(BankAccountTrxVB.class);

	public BankAccountTrxVB()
	{
		// The transaction bean class is given by name to the parent form.
		super("biz.raldanix.account.AccountTrx");
	}

	/**
	 * The query fragment is returned under the key "where" and uses the alias BEAN for the
	 * transaction.
	 */
	public Map<String, Object> getSelectWhereParams()
	{
		Map<String, Object>
			where = new HashMap<String, Object>();

		where.put("where", "WHERE BEAN.account.class=biz.raldanix.account.BankAccount");
		return where;
	}

	public String getSearchWhereClause()
	{
		// The trailing AND lets the caller append further search conditions.
		return " WHERE BEAN.account.class=biz.raldanix.account.BankAccount AND ";
	}

	/**
	 * Sets the shared DAO's bean class to BankAccount and stores the loaded accounts in the
	 * inherited accounts field as a side effect. Each option shows the account's toString and has
	 * its key as the value, and the options are sorted with LabelValueBeanComparator.
	 */
	public Collection<LabelValueBean> getAccounts()
	{
		List<LabelValueBean>
			accts = new ArrayList<LabelValueBean>();

		logger.debug("getting all existing bank accounts");

		DAOProxy dao = this.getDAO();
		dao.setJbClass(BankAccount.class);
		accounts = dao.getObjects();

		if(accounts != null && !accounts.isEmpty())
		{
			Iterator i = null;
			Account acct = null;
			for(i=accounts.iterator(); i.hasNext();)
			{
				acct = (Account)i.next();
				accts.add(new LabelValueBean(acct.toString(), acct.getKey().toString()));
			}
		}
		Collections.sort(accts, new LabelValueBeanComparator());
		return accts;
	}

	public List<LabelValueBean> getTrxCodes()
	{
		Locale
			locale = getLocale();
		// Resources must be loaded before i18n is used to look up the labels.
		loadResources();

		List<LabelValueBean>
			trxCodes = new ArrayList<LabelValueBean>();

		trxCodes.add(
				new LabelValueBean(
					i18n.getMessage(locale, "form.accounttrx.trxcode.bankFees"),
					String.valueOf(AccountTrx.TRX_CODE_FRAIS_BANQUAIRE)
					));
		trxCodes.add(
				new LabelValueBean(
					i18n.getMessage(locale, "form.accounttrx.trxcode.interest"),
					String.valueOf(AccountTrx.TRX_CODE_INTEREST)
					));
		trxCodes.add(
				new LabelValueBean(
					i18n.getMessage(locale, "form.accounttrx.trxcode.manual"),
					String.valueOf(AccountTrx.TRX_CODE_MANUAL)
					));
		trxCodes.add(
				new LabelValueBean(
					i18n.getMessage(locale, "form.accounttrx.trxcode.transfer"),
					String.valueOf(AccountTrx.TRX_CODE_TRANSFER)
					));
		trxCodes.add(
				new LabelValueBean(
					i18n.getMessage(locale, "form.accounttrx.trxcode.adjustment"),
					String.valueOf(AccountTrx.TRX_CODE_ADJUSTMENT)
					));
		trxCodes.add(
				new LabelValueBean(
					i18n.getMessage(locale, "form.accounttrx.trxcode.physicalDeposit"),
					String.valueOf(AccountTrx.TRX_CODE_PHYSICAL_DEPOSIT)
					));
		return trxCodes;
	}

	/**
	 * For a bank account, a deposit adds the amount to both the control and the reconciled
	 * balance, and anything else subtracts it from both. A null account throws, and any other
	 * account type is passed to the parent's updateAccounts.
	 */
	protected void updateAccounts(AccountTrx accountTrx, Account account) throws Exception
	{
		logger.debug(">updateAccounts(): begin...");
		if(account != null && account instanceof BankAccount)
		{
			accountTrx.setAccount(account);

			BankAccount
				acct = (BankAccount)account;

			if(accountTrx.isDeposit())
			{
				acct.depositControl(accountTrx.getTrxAmount());
				acct.depositReconciled(accountTrx.getTrxAmount());
			}
			else
			{
				acct.withdrawControl(accountTrx.getTrxAmount());
				acct.withdrawReconciled(accountTrx.getTrxAmount());
			}

			if(accountTrx.getTrxCode() == biz.raldanix.account.AccountTrx.TRX_CODE_FRAIS_BANQUAIRE)
			{

			}

			// The transaction's parent type is taken from the account's key type.
			accountTrx.setParentType(account.getKeyType());
				
		}
		else
		{
			if(account == null)
				throw new Exception("updateAccounts(): NULL ACCOUNT");
			else
				super.updateAccounts(accountTrx, account);
		} 
		logger.debug(">updateAccounts(): end.");
	}

	//custom form validation
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
	{
		// Errors from the parent's checks are returned at once, so the funds check runs only on a
		// form that is otherwise valid.
		ActionErrors 
			formErrors = super.validate(mapping, request);
		if(!formErrors.isEmpty())
		{//forward the errors from the superclass
			logger.debug("validate: errors found in super validate");
			logger.debug("validate: " + formErrors.toString());
			return formErrors;
		}
		//check that there are enough funds to perform the trx
		if(AccountTrx.CREDIT.equalsIgnoreCase((String)getProperty("trx")))
		{
			// If the amount cannot be read, the error is logged and the amount stays 0.0.
			double trxAmount = 0.0;
			try
			{
				trxAmount = getTrxAmountAsDouble();
			}
			catch(Exception e)
			{
				logger.error("Errors found:", e);
			}

			// The selected account is cast to BankAccount, so it must be one when a credit is
			// validated.
			BankAccount
				acct = (BankAccount)selectedAccount;
			AccountBalance
				controlBalance = acct.getControlBalance();
		
			// A missing balance counts as insufficient funds. With a control balance of 500, a
			// credit of 600 is rejected while 500 passes, and the error names the account number.
			if(controlBalance == null || controlBalance.getValue() == null 
					|| trxAmount > controlBalance.getValue().getAmount())
			{
				logger.debug("validate: insufficientFunds");
				formErrors.add("formError", new ActionMessage("message.error.insufficientFunds",
							acct.getNumber()));
			}
		}
		
		return formErrors;
	}
}
