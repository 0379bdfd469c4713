/*
 * Declares what an auditable payee exposes: contact and identity data, deactivation, a preferred
 * pay account and a strict flag. It also declares owned collections of payments, year-to-date
 * summaries and correspondence records. Each collection pairs insert methods with a has lookup,
 * and PayeeImpl uses that lookup to skip duplicate payments, summaries and template-based records.
 */
package biz.raldanix.base;

import biz.raldanix.account.Account;
import biz.raldanix.account.Payment;
import biz.raldanix.hr.Correspondence;
import biz.raldanix.hr.CorrespondenceRecord;
import biz.raldanix.payroll.YearToDateSummary;

import java.util.Collection;
import java.util.Date;

public interface Payee extends Auditable {

	public void setEmail(String email);
	public String getEmail();
	public String getName();
	public Identification getIdentification();
	public void setIdentification(Identification identification);
	public Address getAddress();
	public void setAddress(Address address);
	public void setDeactivationDate(Date date);
	public Date getDeactivationDate();
	/**
	 * In PayeeImpl this is true whenever a deactivation date is set, whatever its value.
	 */
	public boolean isDeactivated();
	public void setPreferredPayAccount(Account preferredPayAccount);
	public Account getPreferredPayAccount();
	public void setStrict(boolean strict);
	public boolean isStrict();
	public Collection<Payment> getPayments();
	public void setPayments(Collection<Payment> payments);
	public void insertPayment(Payment payment);
	public boolean has(Payment payment);
	public void setBatchEnabled(boolean batchEnabled);
	public boolean isBatchEnabled();
	public boolean isManaged();
	public void setManaged(boolean managed);
	public Collection<YearToDateSummary> getYtdSummaries();
	public void setYtdSummaries(Collection<YearToDateSummary> ytdSummaries);
	public void insertYtdSummary(YearToDateSummary ytdSummary);
	public boolean has(YearToDateSummary ytdSummary);
	/**
	 * In PayeeImpl it returns the first summary whose fiscal year matches, or null when none does
	 * or the year is not positive.
	 */
	public YearToDateSummary retrieveYtdSummary( int fiscalYear);
	public String getText();
    public Collection<CorrespondenceRecord> getCorrespondenceRecords();
    public void setCorrespondenceRecords(Collection<CorrespondenceRecord> correspondenceRecords) ;	
    public boolean insert(CorrespondenceRecord a);
    public boolean insert(Correspondence template, Class parentType, Long parentKey, String templateName, String text);    
    public boolean has(Correspondence template, Class parentType, Long parentKey);
}
