/*
 * Sorts keyed account transactions into groupings by type, then merges those groupings into maps
 * keyed by account. Each grouping holds one account, a debit and a credit total in one currency,
 * and its transactions. process matches each map key against the ordered TYPES prefixes and passes
 * the transaction to the grouping for the first prefix that matches, through add(AccountTrx),
 * which enforces the account and currency rules. groupDebit, groupCredit and group merge such
 * groupings into a caller-owned aggregate map. An unseen key gets a new grouping filled by
 * replaying the source's transactions, while a key already present only has its total raised
 * through debit or credit.
 */
package biz.raldanix.account;

import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.util.Money;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A transaction grouping allows to extract and group a number of
 * transaction amount per transaction type and account.
 * When the transactions obey to the predefined rules, a Grouping
 * Object is created for each transaction type as:
 *    account object
 *    transaction type
 *    total debit amount          
 *    total credit amount
 *    transaction array
 *          
 * Use rules:
 *    Has to be of the same currency
 *    Only one account per grouping
 *    Only one type per grouping
 */

public class AccountTrxGrouping implements Serializable {
    
    private static final long serialVersionUID = -5735673521980167997L;

    /**
     * Ordered list of key prefixes that process checks in sequence; a map key that starts with
     * none of them is skipped.
     */
    private static final Collection<String> TYPES = new LinkedList<String>();

    private Collection<AccountTrx> transactions;
    private String type;
    private Account account;
    private Money debitAmount;
    private Money creditAmount;
    private String note;

    /**
     * The transaction type pattern is used to group the transactions
     * for keeping the credit and debit totals as well as the transactions.
     * The type is used as a key in the map.
     */
    static {
        // Order matters because process keeps only the first prefix a key starts with. The
        // ':depense' variants therefore come before their bare forms. For example, a key beginning
        // 'Bonus:depense' matches the fourth entry and never reaches the later 'Bonus'.
        TYPES.add("ONA Employeur"
            .concat(":depense"));
        TYPES.add("TMS Employeur"
            .concat(":depense"));
        TYPES.add("Assurance Employeur"
            .concat(":depense"));
        TYPES.add("Bonus"
            .concat(":depense"));
        TYPES.add("OFATMA"
            .concat(":depense"));
        TYPES.add("ONA");
        TYPES.add("TMS Employeur");
        TYPES.add("IRI");
        TYPES.add("CAS");
        TYPES.add("CFGDCT");
        TYPES.add("Avance");
        TYPES.add("Assurance");
        TYPES.add("Pension");
        TYPES.add("Sanction");
        TYPES.add("Subvention"
            .concat(":depense"));
        TYPES.add("Bonus");
        TYPES.add("OFATMA");
        TYPES.add("Pret externe");
        TYPES.add("DEBIT ACCOUNT TRX");
        TYPES.add("CREDIT ACCOUNT TRX");
        TYPES.add("BANK ACCOUNT TRX");
        TYPES.add("Adj-");
        TYPES.add("Adj+");
    }

    public AccountTrxGrouping() {
    }

    /**
     * Used only through getInstance; the transaction list stays null until the first add.
     */
    private AccountTrxGrouping(String pType) {
        type = pType;
    }

    public String getType() {
        return type;
    }

    public void setType(String pType) {
        type = pType;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account pAccount) {
        account = pAccount;
    }

    public Money getDebitAmount() {
        return debitAmount;
    }

    public Money getCreditAmount() {
        return creditAmount;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String pNote) {
        note = pNote;
    }

    public Collection<AccountTrx> getTransactions() {
        return transactions;
    }

    public boolean isEmpty() {
        // A grouping whose totals were set only through debit or credit, with no transaction
        // added, still counts as empty.
        return (transactions == null || transactions.isEmpty());
    }

    public void debit(Money money)
        throws IsManTypeConversionException {
        // The first amount is stored as its replica, and later calls add onto that stored total.
        // No currency or account check is made here, unlike add(AccountTrx), and money must be
        // non-null.
        if (debitAmount == null) {
            debitAmount = money.replica();
        }
        else {
            debitAmount.add(money);
        }
    }

    public void credit(Money money)
    throws IsManTypeConversionException {
        // Mirrors debit for the credit total.
        if (creditAmount == null) {
            creditAmount = money.replica();
        }
        else {
            creditAmount.add(money);
        }

    }

    /**
     * Adds a transaction to the grouping.
     * The rules:
     *    Has to be of the same currency
     *    Only one account per grouping
      * @throws IsManException in case of inconsistency
     * @param trx the transaction to add
     * @return this grouping
     */
    public AccountTrxGrouping add(AccountTrx trx)
        throws IsManException {

        // The list is created lazily, so getTransactions returns null on a grouping that never
        // received a transaction.
        if (transactions == null) {
            transactions = new ArrayList<AccountTrx>();
        }

        if (trx == null) {
            throw new IsManException(
                "An empty transaction can not be added to the grouping: "
            );
        }

        // The first transaction fixes the account and seeds both totals in its currency, with the
        // opposite side at zero. For example, a first debit of 100 USD gives debit 100 USD and
        // credit 0 USD, so a later HTG credit fails the check further down.
        if (account == null) {
            account = trx.getAccount();
            if (trx.isDebit()) {
                debitAmount = trx.getTrxAmount().replica();
                creditAmount = Money.getInstance(0.0D, trx.getTrxAmount().getCurrency());
            }
            else {
                creditAmount = trx.getTrxAmount().replica();
                debitAmount = Money.getInstance(0.0D, trx.getTrxAmount().getCurrency());
            }
            transactions.add(trx);
        }
        else {
            // Accounts are compared by number, so two distinct Account objects with the same
            // number may share a grouping.
            if (!account.getNumber().equals(trx.getAccount().getNumber())) {
                throw new IsManException(
                    "The account numbers must be equal for the grouping TYPE: "
                    .concat(type)
                    .concat(" acct: ")
                    .concat(account.getNumber())
                    .concat(" trx acct: ")
                    .concat(trx.getAccount().getNumber())
                );
            }
            // Each side's currency is checked only against the total for that side. Both sides
            // were seeded with the first transaction's currency, though, so in effect all members
            // must share it.
            if (trx.isDebit()
            && !debitAmount.getCurrencyCode().equalsIgnoreCase(trx.getTrxAmount().getCurrencyCode())) {
                throw new IsManException(
                    "The currency must be equal for the grouping (DEBIT) TYPE:"
                    .concat(type)
                );
            }
            if (trx.isCredit()
            && !creditAmount.getCurrencyCode().equalsIgnoreCase(trx.getTrxAmount().getCurrencyCode())) {
                throw new IsManException(
                    "The currency must be equal for the grouping (CREDIT) TYPE:"
                    .concat(type)
                );
            }
            // Any transaction that is not a debit is added to the credit total.
            if (trx.isDebit()) {
                debitAmount.add(trx.getTrxAmount());
            }
            else {
                creditAmount.add(trx.getTrxAmount());
            }
            transactions.add(trx);
        }

        return this;
    }

    /**
     * Adds a grouping to the grouping
     * @throws IsManException in case of data inconsistency
     */
    public AccountTrxGrouping add(AccountTrxGrouping group)
    throws IsManException {
        // The source must have had at least one transaction added, because its list is created
        // lazily. Replaying each transaction through add re-applies the account and currency rules
        // and rebuilds both totals.
        Collection<AccountTrx> trxs = group.getTransactions();
        for (AccountTrx trx : trxs) {
            add(trx);
        }
        return this;
    }

    /**
     * Returns a new map keyed by matched type prefix, not by transaction key. It returns an empty
     * map for null or empty input, and transactions whose key matches no prefix are left out.
     */
    public static Map<String, AccountTrxGrouping> process(Map<String, AccountTrx> trxMap)
    throws IsManException {

        Map<String, AccountTrxGrouping> accountTrxGroupingMap = new HashMap<String, AccountTrxGrouping>();

        if (trxMap == null || trxMap.isEmpty()) {
            return accountTrxGroupingMap;
        }

        for (Map.Entry<String, AccountTrx> entry: trxMap.entrySet()) {

            for (String type : TYPES) {

                if (entry.getKey().startsWith(type)) {

                    AccountTrxGrouping grp = accountTrxGroupingMap
                        .get(type);
                    // The first transaction of a type creates that type's grouping, and later ones
                    // join it.
                    if (grp == null) {
                        grp = getInstance(type);
                        accountTrxGroupingMap.put(
                            type, grp);
                    }
                    try {
                        grp.add(entry.getValue());
                    }
                    catch (IsManException e) {
                        // Rethrows with the offending map key appended, so the message identifies
                        // which transaction broke the account or currency rule.
                        throw new IsManException(
                            e.getMessage()
                            .concat("--> TrxDetails KEY: ")
                            .concat(entry.getKey()));
                    }
                    // Stops the prefix scan so a transaction joins only one grouping, even when a
                    // later prefix would also match.
                    break;
                }

            }

        }

        return accountTrxGroupingMap;
    }

    /**
     * Groupings with a null or zero debit total are skipped, and the rest are keyed by account
     * number plus ':' plus pKey. For example, account '041-1000-000' with pKey 'P1' becomes
     * '041-1000-000:P1'.
     */
    public static void groupDebit(
        Map<String, AccountTrxGrouping> aggregateMap,
        Map<String, AccountTrxGrouping> trxMap,
        String pKey) throws IsManException {

        if (aggregateMap == null) {
            throw new IsManException(
                "[inSys]Totals map cannot be null");
        }
        if (trxMap == null) {
            throw new IsManException(
                "[inSys]Groupings map cannot be null");
        }

        for (AccountTrxGrouping grouping: trxMap.values()) {
            if (grouping.getDebitAmount() == null
            || (grouping.getDebitAmount().isZero())) {
                continue;
            }
            String key = grouping.getAccount().getNumber()
                .concat(":")
                .concat(pKey);
            if (aggregateMap.containsKey(key)) {
                // An existing entry only gets the debit total added; the later grouping's
                // transactions and credit are not carried over.
                aggregateMap.get(key).debit(grouping.getDebitAmount());
            }
            else {
                // A new entry copies the source's type and replays its transactions, so both of
                // its totals start from the source's.
                AccountTrxGrouping g = getInstance(grouping
                    .getType());
                g.add(grouping);
                aggregateMap.put(key, g);
            }
        }
    }

    /**
     * Same merge as the three-argument-map groupDebit, but for non-zero credit totals and keyed by
     * the bare account number. pKey is not used in the key.
     */
    public static void groupCredit(
        Map<String, AccountTrxGrouping> aggregateMap,
        Map<String, AccountTrxGrouping> trxMap,
        String pKey) throws IsManException {
        if (aggregateMap == null) {
            throw new IsManException(
                "[inSys]Totals map cannot be null");
        }
        if (trxMap == null) {
            throw new IsManException(
                "[inSys]Groupings map cannot be null");
        }

        for (AccountTrxGrouping grouping: trxMap.values()) {
            if (grouping.getCreditAmount() == null
            || (grouping.getCreditAmount().isZero())) {
                continue;
            }
            String key = grouping.getAccount().getNumber();
            if (aggregateMap.containsKey(key)) {
                aggregateMap.get(key).credit(grouping.getCreditAmount());
            }
            else {
                AccountTrxGrouping g = getInstance(grouping
                    .getType());
                g.add(grouping);
                aggregateMap.put(key, g);
            }
        }
    }



    /**
     * Only groupings whose account number is listed in includeAccts are aggregated. Accounts in
     * encumbranceAccounts get the ":" plus pKey suffix, others use the bare number. A new entry
     * takes the key as its type.
     */
    public static void groupDebit(
        String[] includeAccts,
        Map<String, AccountTrxGrouping> aggregateMap,
        Map<String, AccountTrxGrouping> trxMap,
        String pKey) throws IsManException {

        if (aggregateMap == null) {
            throw new IsManException(
                "[inSys]Totals map cannot be null");
        }
        if (trxMap == null) {
            throw new IsManException(
                "[inSys]Groupings map cannot be null");
        }

        // accounts whose aggregate key is suffixed with pKey
        String[] encumbranceAccounts = new String[] {
            "041-1000-000",
            "043-4000-000",
            "043-1000-000",
            "043-2000-000",
            "041-1000-000"
        };

        for (AccountTrxGrouping grouping: trxMap.values()) {
            if (grouping.getDebitAmount() == null
            || (grouping.getDebitAmount().isZero())) {
                continue;
            }
            // includeAccts must be non-null, since arrayHas scans it.
            if (arrayHas(includeAccts, grouping.getAccount().getNumber())) {
                String key = grouping.getAccount().getNumber();
                // For example, '043-1000-000' with pKey 'P1' is stored under '043-1000-000:P1',
                // while any other included account keeps its bare number.
                if (arrayHas(encumbranceAccounts, key)) {
                    key = key.concat(":").concat(pKey);
                }
                if (aggregateMap.containsKey(key)) {
                    aggregateMap.get(key).debit(grouping.getDebitAmount());
                }
                else {
                    // The new entry's type is the aggregate key, not the source grouping's type.
                    AccountTrxGrouping g = getInstance(key);
                    g.add(grouping);
                    aggregateMap.put(key, g);
                }
            }
        }
    }

    /**
     * A grouping is aggregated when its account is listed in includeAccts, or when its type is
     * "BANK ACCOUNT TRX" and that literal is listed too. The key is the bare account number.
     */
    public static void groupCredit(
        String[] includeAccts,
        Map<String, AccountTrxGrouping> aggregateMap,
        Map<String, AccountTrxGrouping> trxMap,
        String pKey) throws IsManException {
        if (aggregateMap == null) {
            throw new IsManException(
                "[inSys]Totals map cannot be null");
        }
        if (trxMap == null) {
            throw new IsManException(
                "[inSys]Groupings map cannot be null");
        }

        for (AccountTrxGrouping grouping: trxMap.values()) {
            if (grouping.getCreditAmount() == null
            || (grouping.getCreditAmount().isZero())) {
                continue;
            }
            // Listing the literal 'BANK ACCOUNT TRX' in includeAccts admits every grouping of that
            // type, whatever its account number.
            if (arrayHas(includeAccts, grouping.getAccount().getNumber())
            || ("BANK ACCOUNT TRX".equals(grouping.getType())
                    && arrayHas(includeAccts, "BANK ACCOUNT TRX")
                )
            ) {
                String key = grouping.getAccount().getNumber();
                if (aggregateMap.containsKey(key)) {
                    aggregateMap.get(key).credit(grouping.getCreditAmount());
                }
                else {
                    // The new entry's type is the bare account number used as its key.
                    AccountTrxGrouping g = getInstance(key);
                    g.add(grouping);
                    aggregateMap.put(key, g);
                }
            }
        }
    }

    /**
     * Linear scan with exact, case-sensitive equals that stops at the first match. An empty array
     * gives false, and account must be non-null because equals is called on it.
     */
    public static boolean arrayHas(String[] accounts, String account) {
        boolean found = false;
        for (int i = 0; i< accounts.length && !found; i++) {
            found = account.equals(accounts[i]);
        }
        return found;
    }

    /**
     * Keys by bare account number. An existing entry only gets grp's debit total added, so grp's
     * debit must be non-null then; otherwise grp's transactions are replayed into a new grouping
     * of grp's type.
     */
    public static void group(AccountTrxGrouping grp, Map<String, AccountTrxGrouping> grpMap)
    throws IsManException {
        String key = grp.getAccount().getNumber();
        if (grpMap.containsKey(key)) {
            grpMap.get(key).debit(grp.getDebitAmount());
        }
        else {
            AccountTrxGrouping g = getInstance(grp.getType());
            g.add(grp);
            grpMap.put(key, g);
        }
    }



    /**
     * The only path that sets a grouping's type at construction.
     */
    public static AccountTrxGrouping getInstance(String pType) {
        return new AccountTrxGrouping(pType);
    }
}
