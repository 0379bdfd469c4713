/*
 * Holds a running Money balance as a databean tagged with entity type 1011. Deposit and withdraw
 * apply Money's add or subtract to the held value and return it. On first use they create a zero
 * balance in the incoming currency. A currency conversion failure is printed and rethrown. sameAs
 * treats two balances as alike when their currency codes match, and compareTo orders them by
 * parent key text followed by value text.
 */
package biz.raldanix.account;

import biz.raldanix.base.Databean;
import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.util.Money;

public class AccountBalance extends DatabeanImpl implements Comparable {

  /**
   * This field is public and not final, and it is read at each construction, so reassigning it
   * changes the type given to later instances.
   */
  public static int ENTITY_ID = 1011;

  private static final long serialVersionUID = 4386894839788313178L;

  private Money value;

  public AccountBalance() {
    super();
    setKeyType(new EntityType(ENTITY_ID));
  }

  /**
   * The constructor chains to the no-argument one first, so the entity type is set before the
   * value is stored.
   */
  public AccountBalance(Money initialValue) {
    this();
    this.value = initialValue;
  }

	public Money getValue() {
		return value;
	}

	public void setValue(final Money money) {
		this.value = money;
	}

 /**
	* Adds amount to balance
	* @param money
	* @return new balance amount
	*/
  public Money deposit(Money money) throws IsManTypeConversionException {
    // If both the balance and the amount are null, nothing changes and the method returns null. A
    // null amount against an existing balance returns that balance untouched.
    if (this.value == null && money != null) {
      this.value = new Money(0.0, money.getCurrency());
    }
    if (this.value != null && money != null) {
      try {
        // A conversion failure is printed and thrown to the caller, the balance left unchanged.
        this.value.add(money);
      } catch (IsManTypeConversionException e) {
        System.out.println(e.getMessage());
        e.printStackTrace();
        throw e;
      }
    }
    return this.value;
  }

 /**
	* Subtracts amount from balance
	* @param amount
	* @return new balance amount
	*/
  public Money withdraw(Money amount) throws IsManTypeConversionException {
    // Because an empty balance starts from zero in the amount's currency, a first withdrawal of 10
    // is subtracted from 0.
    if (this.value == null && amount != null) {
      this.value = new Money(0.0, amount.getCurrency());
    }
    if (this.value != null && amount != null) {
      try {
        this.value.subtract(amount);
      } catch (IsManTypeConversionException e) {
        System.out.println(e.getMessage());
        e.printStackTrace();
        throw e;
      }
    }
    return this.value;
  }

  public boolean sameAs(Databean adb) {
    if (adb == null)
      return false;
    boolean similar = false;
    try {
      // A non-AccountBalance argument, or a missing value on either side, throws inside the try
      // and yields false.
      AccountBalance ab = (AccountBalance) adb;
      if (this.value.getCurrencyCode().equalsIgnoreCase(ab.getValue().getCurrencyCode()))
        similar = true;
    } catch (Exception e) {
        similar = false;
    }
    return similar;
  }

  public int compareTo(Object x) {
    int c = 0;
    try {
      AccountBalance xs = (AccountBalance) x;
      // Each side becomes its parent key text (empty when null) followed by its value text,
      // compared as strings. For example, parent keys 10 and 2 put "10…" before "2…". Any failure
      // reports 0.
      String s1 = ((xs.getParentKey() == null) ? "" : xs.getParentKey().toString());
      String s0 = (this.getParentKey() == null) ? "" : this.getParentKey().toString();
      s0 = s0.concat(this.value.toString());
      s1 = s1.concat(xs.getValue().toString());
      c = s0.compareTo(s1);
    } catch (Exception e) {
      c = 0;
    }
    return c;
  }

  /**
   * This throws NullPointerException while no value is set.
   */
  public String toString() {
    return this.value.toString();
  }

}
