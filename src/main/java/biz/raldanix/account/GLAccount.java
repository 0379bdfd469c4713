/*
 * Ledger account entity that adds a budgetable role, an optional automatic credit account and a
 * strict flag to the common account. Each constructor sets keyType from ENTITY_ID after any
 * superclass constructor has run. getLazyAssociation handles the autoCreditAccount property itself
 * and passes every other name to the superclass.
 */
package biz.raldanix.account;

import biz.raldanix.base.EntityType;
import biz.raldanix.budget.Budgetable;

public class GLAccount extends AccountImpl
implements Budgetable {
    /**
     * ENTITY_ID is static but not final, so constructors read whatever value it holds when the
     * instance is built.
     */
    public static int ENTITY_ID = 1003;
    private static final long serialVersionUID = -3368050084205743862L;
    public static final String LAZY_AUTO_CREDIT_ACCOUNT = "autoCreditAccount";
    /**
     * This nested path does not equal LAZY_AUTO_CREDIT_ACCOUNT, so this class's getLazyAssociation
     * passes it to the superclass.
     */
    public static final String LAZY_AUTO_CREDIT_ACCOUNT_BANK_ACCOUNT = "autoCreditAccount.bankAccount";
    private Account autoCreditAccount;
    private boolean autoCreditStrict;
    
    /**
     * Class constructor.
     */
    public GLAccount() {
        keyType = new EntityType(ENTITY_ID);
    }
    
    /**
     * Class constructor.
     *
     * @param id
     * @param number
     * @param name
     */
    public GLAccount(Long id, String number, String name) {
        super(id, number, name);
        // Assigned after super(...) so that this class's entity id is what keyType holds.
        keyType = new EntityType(ENTITY_ID);
    }
    
    /**
     * Class constructor.
     *
     * @param id
     * @param number
     * @param name
     * @param accountType
     * @param groupId
     * @param groupNumber
     * @param groupDescription
     */
    public GLAccount(Long id, String number, String name, String accountType,
                    Long groupId, String groupNumber, String groupDescription) {
        super(id, number, name, accountType, groupId, groupNumber, groupDescription);
        keyType = new EntityType(ENTITY_ID);
    }
    
    /**
     * @return Returns the autoCreditAccount.
     */
    public Account getAutoCreditAccount() {
        return autoCreditAccount;
    }
    
    /**
     * @param autoCreditAccount The autoCreditAccount to set.
     */
    public void setAutoCreditAccount(Account autoCreditAccount) {
        this.autoCreditAccount = autoCreditAccount;
    }
    
    /**
     * @return Returns the autoCreditStrict.
     */
    public boolean isAutoCreditStrict() {
        return autoCreditStrict;
    }
    
    /**
     * @param autoCreditStrict The autoCreditStrict to set.
     */
    public void setAutoCreditStrict(boolean autoCreditStrict) {
        this.autoCreditStrict = autoCreditStrict;
    }
    
    public Object[] getLazyAssociation(String propertyName)
    throws NoSuchMethodException {
        Object[] rtn = null;
        // The match ignores case, so "AUTOCREDITACCOUNT" also matches. The result is a one-element
        // array even when autoCreditAccount is null, so callers get {null} rather than null.
        if (GLAccount.LAZY_AUTO_CREDIT_ACCOUNT.equalsIgnoreCase(propertyName)) {
            rtn = new Object[] {autoCreditAccount};
        } else {
            rtn = super.getLazyAssociation(propertyName);
        }
        return rtn;
    }

	/**
	 * Always true for this type.
	 */
	public boolean isAccount() {
		return true;
	}

}
