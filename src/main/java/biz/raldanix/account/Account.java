/*
 * Declares the contract for a ledger account. An account has a description, number and currency,
 * and a spending limit readable as Money or as a plain amount. It holds attached document types,
 * transactions and expense and deposit role strings. Its type is one of the TYPE_ labels, and it
 * sits in both an account group and a parent/sub-account tree. The LAZY_ strings name the parent,
 * sub-account, document, transaction and group associations.
 */
package biz.raldanix.account;

import biz.raldanix.base.Auditable;
import biz.raldanix.util.Money;

import java.util.Collection;

public interface Account extends Auditable {

  /**
   * The type values are French labels. AccountGroup.setType matches them ignoring case and stores
   * null for anything else, so these spellings, accents included, are what a stored type must
   * match.
   */
  public final static String TYPE_BANK = "Banque";

  public final static String TYPE_ASSET = "Actif";

  public final static String TYPE_LIABILITY = "Passif";

  public final static String TYPE_EQUITY = "Capital";

  public final static String TYPE_INCOME = "Revenus";

  public final static String TYPE_EXPENSE = "Dépenses";

  public final static String TYPE_COST_OF_SALES = "Coût De Ventes";

  public final static String LAZY_PARENT_ACCOUNT = "parentAccount";

  public final static String LAZY_SUB_ACCOUNTS = "subAccounts";

  public final static String LAZY_ACCOUNT_DOCUMENTS = "accountDocuments";

  public final static String LAZY_TRANSACTIONS = "transactions";

  public final static String LAZY_ACCOUNT_GROUP = "accountGroup";


  public String getDescription();

  public void setDescription(String description);

  public String getNumber();

  public void setNumber(String number);

  public java.util.Currency getCurrency();

  public void setCurrency(java.util.Currency currency);

  public String getCurrencyCode();

  /**
   * The declared exceptions are the ones java.util.Currency.getInstance raises for an unknown code
   * and for a null code.
   */
  public void setCurrencyCode(String currencyCode) throws IllegalArgumentException, NullPointerException;

  public Money getLimit();

  /**
   * A checked WrongCurrencyException is declared, so callers must handle a limit whose currency
   * the implementation rejects.
   */
  public void setLimit(Money amount) throws WrongCurrencyException;

  public double getLimitAmount();

  public void setLimitAmount(double amount);


  public Collection<AccountDocument> getAccountDocuments();

  public void insertAccountDocument(AccountDocument accountDocument);

  public void setAccountDocuments(Collection<AccountDocument> accountDocumentTypes);


  public String getExpenseRoles();

  public void setExpenseRoles(String roles);

  public String getDepositRoles();

  public void setDepositRoles(String roles);


  public Collection<AccountTrx> getTransactions();

  public void insertTransaction(AccountTrx transaction);

  public void setTransactions(Collection<AccountTrx> transactions);


  public void setAccountType(String accountType);

  public boolean isTypeAsset();

  public boolean isTypeBank();

  public boolean isTypeExpense();

  public boolean isTypeEquity();

  public boolean isTypeLiability();

  public boolean isTypeIncome();

  public boolean isTypeCostOfSales();

  /**
   * AccountGroup answers the same pair of questions with creditor as the exact negation of
   * debitor.
   */
  public boolean isDebitor();

  public boolean isCreditor();

  public String getAccountType();


  public AccountGroup getAccountGroup();

  public void setAccountGroup(AccountGroup accountGroup);


  public Account getParentAccount();

  public void setParentAccount(Account parentAccount);

  public Collection<Account> getSubAccounts();

  public void insertSubAccount(Account subAccount);

  public void setSubAccounts(Collection<Account> subAccounts);

  public boolean has(Account account);

  /**
	* @return long string
	*/
  public String getToString();

}
