/*
 * Describes a document type attached to accounts, persisted as entity type 1020. It holds a name,
 * a payment rule, a macro id, a handler class name and a running next document number.
 * incrementDocNo advances that counter by one. equals accepts equal keys for a persistent instance
 * and otherwise compares all five fields, which are also the fields hashCode combines.
 */
package biz.raldanix.account;

import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.base.EntityType;

public class AccountDocument extends DatabeanImpl {

	public static int ENTITY_ID = 1020;
	/**
	 * This is computed at class initialisation after ENTITY_ID: 17 × 1020 = 17340.
	 */
	public static final long serialVersionUID = 17*ENTITY_ID;

	private String name;

	private String paymentRule;

	private Long nextDocumentNumber;

	private String macroId = null;

	private String handlerClass = null;

	public AccountDocument() {
	  super();
    setKeyType(new EntityType(ENTITY_ID));
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPaymentRule() {
		return paymentRule;
	}

	public void setPaymentRule(String paymentRule) {
		this.paymentRule = paymentRule;
	}

	public Long getNextDocumentNumber() {
		return nextDocumentNumber;
	}

	public void setNextDocumentNumber(Long nextDocumentNumber) {
		this.nextDocumentNumber = nextDocumentNumber;
	}

	public String getHandlerClass() {
		return handlerClass;
	}

	public void setHandlerClass(String handlerClass) {
		this.handlerClass = handlerClass;
	}

	public String getMacroId() {
		return macroId;
	}

	public void setMacroId(String macroId) {
		this.macroId = macroId;
	}

  /**
   * The number must be set first, because a null counter throws NullPointerException on the
   * intValue call.
   */
  public void incrementDocNo() {
    // The addition is done in int arithmetic: 41 becomes 42, Integer.MAX_VALUE wraps to
    // Integer.MIN_VALUE, and values above the int range are truncated before adding.
    this.nextDocumentNumber = new Long(this.nextDocumentNumber.intValue() + 1);
  }

  /**
   * Returns null while no name is set.
   */
  public String toString() {
    return name;
  }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AccountDocument)) return false;
		// Superclass equality must hold first; the checks below only narrow it.
		if (!super.equals(o))return false;

		final AccountDocument testObj = (AccountDocument) o;

    // A persistent instance whose key equals the other's is equal whatever its fields. Otherwise,
    // persistent or not, it falls through to the field comparison.
    if (this.isPersistent() && testObj != null && this.getKey().equals(testObj.getKey()))
      return true;

    // Each field pair must be both null or equal; the first mismatch returns false.
    if (getHandlerClass() != null ? !getHandlerClass().equals(testObj.getHandlerClass()) : testObj.getHandlerClass() != null)
      return false;
    if (getMacroId() != null ? !getMacroId().equals(testObj.getMacroId()) : testObj.getMacroId() != null)
      return false;
    if (getName() != null ? !getName().equals(testObj.getName()) : testObj.getName() != null)
      return false;
    if (getNextDocumentNumber() != null ? !getNextDocumentNumber().equals(testObj.getNextDocumentNumber()) : testObj.getNextDocumentNumber() != null)
      return false;
    if (getPaymentRule() != null ? !getPaymentRule().equals(testObj.getPaymentRule()) : testObj.getPaymentRule() != null)
      return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Combines the same five fields with multiplier 29, a null field counting as 0; the key is
		// not used.
		int result;
		result = (this.getName() != null ? this.getName().hashCode() : 0);
		result = 29 * result + (this.getPaymentRule() != null ? this.getPaymentRule().hashCode() : 0);
		result = 29 * result + (this.getNextDocumentNumber() != null ? this.getNextDocumentNumber().hashCode() : 0);
		result = 29 * result + (this.getMacroId() != null ? this.getMacroId().hashCode() : 0);
		result = 29 * result + (this.getHandlerClass() != null ? this.getHandlerClass().hashCode() : 0);
		return result;
	}

}
