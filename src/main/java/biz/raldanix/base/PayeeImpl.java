/*
 * Implements Payee by keeping identity, contact and payment settings and by owning three lazily
 * created child collections: payments and year-to-date summaries in TreeSets, and correspondence
 * records in an ArrayList. Most inserts first consult the matching has method, which walks the
 * collection with sameAs or isSameAs. Payments and summaries are stamped with this payee's key
 * type before being added. getName returns an empty string here, and getText, compareTo and the
 * payee name put on payments all come from it. getLazyAssociation maps association path names to
 * the field values they load and falls back to the superclass for unknown names.
 */
package biz.raldanix.base;

import biz.raldanix.account.Account;
import biz.raldanix.account.Payment;
import biz.raldanix.hr.Correspondence;
import biz.raldanix.hr.CorrespondenceRecord;
import biz.raldanix.payroll.YearToDateSummary;
import biz.raldanix.util.ConvertUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class PayeeImpl extends AuditableBean implements Payee {


	/**
	 * The no-argument constructor gives keyType this entity type id; the Long constructor leaves
	 * keyType to the superclass.
	 */
	public static int ENTITY_ID = 5000;
	/**
	 * getLazyAssociation matches these names case-insensitively to choose what it returns; the two
	 * dotted names reach into nested associations.
	 */
	public static final String LAZY_IDENTIFICATION = "identification";
	public static final String LAZY_ADDRESS = "address";
	public static final String LAZY_ADDRESS_PHONES = "address.phones";
	public static final String LAZY_PREFERRED_PAY_ACCOUNT = "preferredPayAccount";
	public static final String LAZY_PAYMENTS = "payments";
	public static final String LAZY_YTDSUMMARIES = "ytdSummaries";
	public static final String LAZY_CORRESPONDENCERECORDS = "correspondenceRecords";

	public static final String LAZY_YTDSUMMARIES_DETAILS = "ytdSummaries.details";
	protected Identification identification;
	protected Address address;
	protected String email;
	protected boolean strict;
	protected Account preferredPayAccount;
	protected Collection<Payment> payments;
	protected Date deactivationDate;
	protected Date reactivationDate;
	protected boolean batchEnabled;
	protected Collection<YearToDateSummary> ytdSummaries;
	protected boolean managed;
    protected Collection<CorrespondenceRecord> correspondenceRecords;
	
	private static final long serialVersionUID = -6428643082601455524L;


	public PayeeImpl() {
        super();
        keyType = new EntityType(ENTITY_ID);
	}

	public PayeeImpl(Long keyIdentifier)
    {
		super(keyIdentifier);
		
    }

	
	
	public void setEmail(String email) {
		this.email=email;
	}

	
	public String getEmail() {
		return email;
	}

	public Identification getIdentification() {
		return identification;
	}

	
	public void setIdentification(Identification identification) {
		this.identification=identification;
	}

	public Address getAddress() {
		return address;
	}

	
	public void setAddress(Address address) {
		this.address=address;
	}




	public void setDeactivationDate(Date deactivationDate) {
		this.deactivationDate=deactivationDate;
	}




	public Date getDeactivationDate() {
		return deactivationDate;
	}




	/**
	 * Only tests presence: a deactivation date in the future still counts as deactivated.
	 */
	public boolean isDeactivated() {
		return deactivationDate != null;
	}




	public Date getReactivationDate() {
		return reactivationDate;
	}




	public void setReactivationDate(Date reactivationDate) {
		this.reactivationDate = reactivationDate;
	}


	/**
	 * True when no reactivation date is set or when ConvertUtils.dateBeforeCurrent reports false
	 * for it; the overload below does the same against a given date instead of the current one.
	 */
	public boolean isReactivated() {
		return reactivationDate == null || ! ConvertUtils.dateBeforeCurrent(reactivationDate);
	}


	public boolean isReactivated(Date onThisDate) {
		return reactivationDate == null || ! ConvertUtils.dateBeforeTarget(reactivationDate, onThisDate);
	}




	public void setPreferredPayAccount(Account preferredPayAccount) {
		this.preferredPayAccount=preferredPayAccount;
	}




	public Account getPreferredPayAccount() {
		return preferredPayAccount;
	}




	public boolean isStrict() {
		return strict;
	}




	public void setStrict(boolean strict) {
		this.strict = strict;
	}


	public Collection<Payment> getPayments() {
		return payments;
	}


	public void insertPayment(Payment payment) {

		// The TreeSet orders payments by their own compareTo, so each Payment must be comparable
		// to the others. The set also skips one that compares equal, even when sameAs says they
		// differ.
		if (payments == null) { payments = new TreeSet(); }
		if (!has(payment)) {
			// Back-references are set only on first insertion, and the payee name copied here is
			// whatever getName returns at this moment.
			payment.setPayee(this);
			payment.setPayeeName(getName());
			payment.setParentType(super.getKeyType());
			payments.add(payment);
		}
	}


	public void setPayments(Collection<Payment> payments) {
		this.payments = payments;
	}

	
	public boolean has(Payment payment) {

		boolean flag = false;

		// A null payment or a missing collection both give false; the scan stops at the first
		// sameAs match.
		if (payments != null  && payment != null ) {
			for (Payment myPayment: payments) {
				if  (payment.sameAs(myPayment)) {
					flag = true;
					break;
				}
			}

		}

		return flag;
	}

	public void setBatchEnabled(boolean batchEnabled) {
		this.batchEnabled = batchEnabled;
	}

	
	public boolean isBatchEnabled() {
		return batchEnabled;
	}


	public Collection<YearToDateSummary> getYtdSummaries() {
		return ytdSummaries;
	}


	public void setYtdSummaries(Collection<YearToDateSummary> ytdSummaries) {
		this.ytdSummaries = ytdSummaries;
	}

	
	public void insertYtdSummary(YearToDateSummary ytdSummary) {
		if (ytdSummaries == null) { ytdSummaries = new TreeSet(); }
		// Unlike insertPayment, a null summary is ignored here before the duplicate check.
		if (ytdSummary != null && !has(ytdSummary)) {
			ytdSummary.setParentType( this.getKeyType() );
			ytdSummaries.add(ytdSummary);
		}

	}

	public boolean has(YearToDateSummary ytdSummary) {
		boolean myFlag = false;
		if (ytdSummaries != null && ytdSummary != null ) {
			for (YearToDateSummary mySummary: ytdSummaries) {
				if  (ytdSummary.sameAs(mySummary)) {
					myFlag = true;
					break;
				}
			}
		}

		return myFlag;
	}


	public YearToDateSummary retrieveYtdSummary(int fiscalYear) {

		YearToDateSummary summary = null;

		// Fiscal years of zero or less never match; with several summaries of the same year, the
		// first one met in iteration order is returned.
		if (ytdSummaries != null && ! ytdSummaries.isEmpty() && fiscalYear > 0) {

			for (YearToDateSummary mySummary: ytdSummaries) {
				if ( mySummary.getFiscalYear() == fiscalYear ) {
					summary = mySummary;
					break;
				}
			}
		}

		return summary;
	}

	public boolean isManaged() {
		return managed;
	}
	
	public void setManaged(boolean managed) {
		this.managed = managed;
	}

	/* DEPENDENCES */
	@SuppressWarnings("unchecked")
	public List getDependents() {

        // The payments collection is added as one element, even when it is null, after whatever
        // relationships the superclass reports.
        List list = super.relationships() != null  ? super.relationships() : new ArrayList();

        list.add(payments);
    
        return list;

    }
	
	
	/**
	 * Returns an empty string here; while it does, compareTo orders payees by identification
	 * number alone.
	 */
	public String getName() {
		return "";
	}

	
	public String getText() {
		return getName();
	}

	
	public Collection<CorrespondenceRecord> getCorrespondenceRecords() {
		return this.correspondenceRecords;
	}


	
	public void setCorrespondenceRecords(Collection<CorrespondenceRecord> correspondenceRecords) {
		this.correspondenceRecords =  correspondenceRecords;
	}



	
	public boolean insert(CorrespondenceRecord correspondenceRecord) {
		
		boolean flag = false;
		
		if (this.correspondenceRecords == null) { this.correspondenceRecords = new ArrayList(); } 
		// No duplicate check is made here, unlike the template overload below; ArrayList.add
		// returns true, so this reports true.
		flag = this.correspondenceRecords.add(correspondenceRecord);
		
		return flag;
	}


	
	public boolean insert(Correspondence template, Class parentType, Long parentKey,
			String fileName, String text) {

		boolean flag = false;
		
		if (this.correspondenceRecords == null) { this.correspondenceRecords = new ArrayList(); } 

		// Returns false when a record for the same template, parent type and parent key is already
		// present, leaving the list unchanged.
		if (! has(template,parentType, parentKey)) {
			flag =  this.correspondenceRecords.add( new CorrespondenceRecord(template, parentType, parentKey, fileName, text) );
		}
		
		return flag;
	}	
	
	public boolean has(Correspondence template, Class parentType, Long parentKey) {

		boolean flag = false;
		
		
		if (this.correspondenceRecords != null  && ! this.correspondenceRecords.isEmpty() ) {
			for (CorrespondenceRecord myRecord: this.correspondenceRecords) {
				if ( myRecord.isSameAs(template, parentType, parentKey) ) {
					flag = true;
					break;
				}
			}
		}
		
		return flag;
		
	}
	
	

	public CorrespondenceRecord getCorrespondenceRecord(Correspondence template, Class parentType, Long parentKey) {
		// Delegates the lookup to CorrespondenceRecord.find over the record list, which may be
		// null.
		return CorrespondenceRecord.find(this.correspondenceRecords, template, parentType, parentKey);
	}

	

	
	public int compareTo(Object object) {
		PayeeImpl payee = (PayeeImpl) object;

		// Each key is the name followed by the identification number, compared with a French
		// collator. Example: with both names empty and numbers "123" and "45", the keys are "123"
		// and "45"; the first characters 1 and 4 differ, so "123" sorts first.
		Collator collator = Collator.getInstance(Locale.FRENCH);
		
		StringBuilder payeeName = new StringBuilder(254);
		payeeName.append(this.getName());
		if (this.getIdentification() != null) { payeeName.append(this.getIdentification().toString()); }

		StringBuilder payeeName1 = new StringBuilder(254);
		payeeName1.append(payee.getName());
		if (payee.getIdentification() != null) { payeeName1.append(payee.getIdentification().toString()); }

		return collator.compare(payeeName.toString(),payeeName1.toString());
	}
	
	/* LAZY ASSOCIATIONS */
	

	public Object[] getLazyAssociation(String fieldName) throws NoSuchMethodException
	{

		Object[] associations = null;

		if (LAZY_PAYMENTS.equalsIgnoreCase(fieldName)) { associations = new Object[]{ this.payments }; }
		else if (LAZY_IDENTIFICATION.equalsIgnoreCase(fieldName)) { associations = new Object[]{ this.identification }; }
		else if (LAZY_ADDRESS.equalsIgnoreCase(fieldName)) { associations = new Object[]{ this.address }; }
		else if (LAZY_ADDRESS_PHONES.equalsIgnoreCase(fieldName)) { 
			// Without an address the result stays null instead of an array holding null.
			if ( this.address != null) {
				associations = new Object[]{ this.address.getPhones() };
			}
		}
		else if (LAZY_PREFERRED_PAY_ACCOUNT.equalsIgnoreCase(fieldName)) { associations = new Object[]{ this.preferredPayAccount }; }
		else if (LAZY_YTDSUMMARIES.equalsIgnoreCase(fieldName)) { associations = new Object[]{ this.ytdSummaries }; }
		else if (LAZY_YTDSUMMARIES_DETAILS.equalsIgnoreCase(fieldName)) { 
			// Yields one array element per summary, each being that summary's details; with no
			// summaries the result is null.
			if ( this.ytdSummaries != null && ! this.ytdSummaries.isEmpty() ) {
				List details = new ArrayList();
				for(YearToDateSummary summary: this.ytdSummaries){
					details.add(summary.getDetails());
				}
				associations = details.toArray();
			}
		}
		else if (LAZY_CORRESPONDENCERECORDS.equalsIgnoreCase(fieldName)) { associations = new Object[]{ this.correspondenceRecords }; }
		else { associations = super.getLazyAssociation(fieldName); } 


		return associations;

	}

}
