/*
 * Declares a payee's contact, identification, address, deactivation date, preferred pay account
 * and strict flag as a Databean, without the payment, summary and correspondence collections that
 * Payee adds.
 */
package biz.raldanix.base;

import biz.raldanix.account.Account;

import java.util.Date;

public interface PayeeInfo extends Databean {
	public void setEmail(String email);
	public String getEmail();
	public String getName();
	public Identification getIdentification();
	public void setIdentification(Identification identification);
	public Address getAddress();
	public void setAddress(Address address);
	public void setDeactivationDate(Date date);
	public Date getDeactivationDate();
	public void setPreferredPayAccount(Account preferredPayAccount);
	public Account getPreferredPayAccount();
	public void setStrict(boolean strict);
	public boolean isStrict();
}
