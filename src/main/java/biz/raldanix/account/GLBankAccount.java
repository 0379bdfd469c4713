/*
 * Ledger account entity linked to a bank account. getLazyAssociation resolves the bank account
 * itself, or one of its three balances, by property path. A blank name gives null, and any other
 * name goes to the superclass.
 */
package biz.raldanix.account;

import biz.raldanix.base.EntityType;

public class GLBankAccount extends AccountImpl {
    public static int ENTITY_ID = 1002;
    private static final long serialVersionUID = 3685877647829335156L;
    /**
     * getLazyAssociation compares these names ignoring case. Each of the three dotted paths reads
     * one balance from the linked bankAccount.
     */
    public static final String LAZY_BANK_ACCOUNT = "bankAccount";
    public static final String LAZY_BANK_ACCOUNT_LEDGER_BALANCE = "bankAccount.ledgerBalance";
    public static final String LAZY_BANK_ACCOUNT_CONTROL_BALANCE = "bankAccount.controlBalance";
    public static final String LAZY_BANK_ACCOUNT_RECONCILED_BALANCE = "bankAccount.reconciledBalance";
    private BankAccount bankAccount;
    
    /**
     * Class constructor.
     */
    public GLBankAccount() {
        keyType = new EntityType(ENTITY_ID);
    }
    
    /**
     * Class constructor.
     *
     * @param id
     * @param number
     * @param name
     */
    public GLBankAccount(Long id, String number, String name) {
        super(id, number, name);
        // Set after super(...) so this class's entity id ends up in keyType.
        keyType = new EntityType(ENTITY_ID);
    }
    
    
    /**
     * @return Returns the bankAccount.
     */
    public BankAccount getBankAccount() {
        return bankAccount;
    }
    
    /**
     * @param bankAccount The bankAccount to set.
     */
    public void setBankAccount(BankAccount bankAccount) {
        this.bankAccount = bankAccount;
    }

    public Object[] getLazyAssociation(String propertyName)
    throws NoSuchMethodException {
        Object[]  rtn = null;
        // A null or whitespace-only name returns null without asking the superclass.
        if (null == propertyName || propertyName.trim().length() == 0) {
            // blank property name: nothing to load
        } else if (GLBankAccount.LAZY_BANK_ACCOUNT.equalsIgnoreCase(
                propertyName)) {
            // This returns {bankAccount} even when no bank account is linked.
            rtn = new Object[] {bankAccount};
        } else if (GLBankAccount.LAZY_BANK_ACCOUNT_LEDGER_BALANCE.equalsIgnoreCase(
                propertyName)) {
            // With no linked bank account, a balance path returns null rather than {null}. For
            // example, "bankAccount.ledgerBalance" with bankAccount null gives null.
            if (bankAccount != null) {
                rtn = new Object[] {bankAccount.getLedgerBalance()};
            }
        } else if (GLBankAccount.LAZY_BANK_ACCOUNT_CONTROL_BALANCE.equalsIgnoreCase(
                propertyName)) {
            if (bankAccount != null) {
                rtn = new Object[] {bankAccount.getControlBalance()};
            }
        } else if (GLBankAccount.LAZY_BANK_ACCOUNT_RECONCILED_BALANCE.equalsIgnoreCase(
                propertyName)) {
            if (bankAccount != null) {
                rtn = new Object[] {bankAccount.getReconciledBalance()};
            }
        } else {
            // Any name not matched above, including other dotted paths, is resolved by the
            // superclass.
            rtn = super.getLazyAssociation(propertyName);
        }
        return rtn;
    }    

}
