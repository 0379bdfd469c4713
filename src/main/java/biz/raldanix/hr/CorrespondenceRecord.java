/*
 * Records that a correspondence was issued: who issued it and when, whether and when it was
 * signed, a memo, and an optional source of the form "fully.qualified.Class:key" naming the entity
 * it was issued for. The source string is built by one constructor and by isSameAs in the same
 * way, so find can locate the record for a given correspondence and entity by comparing strings.
 * Records sort by creation time.
 */
package biz.raldanix.hr;

import biz.raldanix.util.ConvertUtils;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

public class CorrespondenceRecord implements Comparable<CorrespondenceRecord>, Serializable {

	private static final long serialVersionUID = 4727669995512498981L;

	private Correspondence correspondence;
	private Date datestamp;
	private String userstamp;
	private boolean signed;
	private Date signedDate;
	private String memo;
	private String source;
	
	public CorrespondenceRecord() {
		// The timestamp is the moment of construction; setDatestamp can replace it.
		this.datestamp = Calendar.getInstance().getTime();
	}
	
	public CorrespondenceRecord(Correspondence correspondence, String userstamp) {
		this();
		this.correspondence = correspondence;
		this.userstamp = userstamp;
	}

	public CorrespondenceRecord(Correspondence correspondence, Class entityClass, Long entityKey, String memo, String userstamp) {
		this(correspondence, userstamp);
		// The key goes in as text because MessageFormat would group a Long's digits, e.g. 12345
		// would become "12,345", and then isExternal would no longer match.
		this.source = MessageFormat.format("{0}:{1}", ConvertUtils.getClassFQN(entityClass), entityKey.toString());
		this.memo = memo;
	}
	
	public Correspondence getCorrespondence() {
		return correspondence;
	}
	public void setCorrespondence(Correspondence correspondence) {
		this.correspondence = correspondence;
	}
	public Date getDatestamp() {
		return datestamp;
	}
	public void setDatestamp(Date datestamp) {
		this.datestamp = datestamp;
	}
	public String getDatestampFormatted() {
		// Month and day are not zero-padded.
		return ConvertUtils.dateToString(this.datestamp, "yyyy-M-d HH:mm");
	}
	public String getUserstamp() {
		return userstamp;
	}
	public void setUserstamp(String userstamp) {
		this.userstamp = userstamp;
	}
	public boolean isSigned() {
		return signed;
	}
	public void setSigned(boolean signed) {
		this.signed = signed;
	}
	public Date getSignedDate() {
		return signedDate;
	}
	public void setSignedDate(Date signedDate) {
		this.signedDate = signedDate;
	}
	public String getSignedDateFormatted() {
		return ConvertUtils.toEscape(this.signedDate);
	}
	public String getMemo() {
		return memo;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	
	/**
	 * True for sources such as "biz.raldanix.base.Bank:42". Negative keys and other separators do not
	 * match.
	 */
	public boolean isExternal() {
		// The class name must be dot-separated word characters, followed by a colon and digits
		// only.
		return !ConvertUtils.isBlank(this.source) && this.source.matches("^(\\w+[.])*(\\w)+[:][0-9]+$");
	}

	public String getSourceClassName() {
		String sourceClassName = null;
		if(isExternal()) {
			// Only split once isExternal has confirmed the single colon and the numeric key.
			sourceClassName = this.source.split("[:]")[0];
		}
		return sourceClassName;
	}

	public Long getSourceKey() {
		Long key = null;
		if(isExternal()) {
			key = Long.valueOf(this.source.split("[:]")[1]);
		}
		return key;
	}
	
	@Override
	public boolean equals(Object object) {
		if(this == object) return true;
		if(!(object instanceof CorrespondenceRecord)) return false;
		CorrespondenceRecord subject = (CorrespondenceRecord)object;
		if(this.isSigned() != subject.isSigned()) return false;
		// Correspondence and datestamp are compared without null checks, so both must be set; the
		// remaining fields may be null on either side.
		if(!this.getCorrespondence().equals(subject.getCorrespondence())) return false;
		if(!this.getDatestamp().equals(subject.getDatestamp())) return false;
		if(this.getUserstamp() != null? !this.getUserstamp().equals(subject.getUserstamp())
		: subject.getUserstamp() != null) return false;
		if(this.getMemo() != null? !this.getMemo().equals(subject.getMemo())
		: subject.getMemo() != null) return false;
		if(this.getSource() != null? !this.getSource().equals(subject.getSource())
		: subject.getSource() != null) return false;
		if(this.getSignedDate() != null? !this.getSignedDate().equals(subject.getSignedDate())
		: subject.getSignedDate() != null) return false;
	
		return true;
	}

	@Override
	public int hashCode() {
		int result = 0;
		// Uses the same fields as equals, so equal records give equal hash codes.
		result = 31 * result + this.getCorrespondence().hashCode();
		result = 31 * result + this.getDatestamp().hashCode();
		result = 31 * result + (this.getUserstamp() != null? this.getUserstamp().hashCode(): 0);
		result = 31 * result + (this.isSigned()? 1: 0);
		result = 31 * result + (this.getSignedDate() != null? this.getSignedDate().hashCode(): 0);
		result = 31 * result + (this.getMemo() != null? this.getMemo().hashCode(): 0);
		result = 31 * result + (this.getSource() != null? this.getSource().hashCode(): 0);
		return result;
	}

	@Override
	public int compareTo(CorrespondenceRecord record) {
		// Orders by creation time only, so two different records with the same datestamp compare
		// as 0.
		return this.datestamp.compareTo(record.getDatestamp());
	}

	public boolean isSameAs(Correspondence correspondence, Class entityClass, Long entityKey) {
		// A record without a source never matches. Otherwise both the correspondence key and the
		// source string, rebuilt as in the constructor, must match.
		if(this.source == null) return false;
		if(correspondence.getKey().equals(this.correspondence.getKey())) {
			String source = MessageFormat.format("{0}:{1}", ConvertUtils.getClassFQN(entityClass), entityKey.toString());
			if(this.source.equals(source)) return true;
		}
		return false;
	}

	public static CorrespondenceRecord find(
			Collection<CorrespondenceRecord> collection,
			Correspondence correspondence, 
			Class entityClass,
			Long entityKey) {
		
		// Returns the first matching record in the collection's iteration order, or null if none
		// matches or the collection is null or empty.
		if(collection == null || collection.isEmpty()) return null;

		CorrespondenceRecord match = null;
		for(CorrespondenceRecord current : collection) {
			if(current.isSameAs(correspondence, entityClass, entityKey)) {
				match = current;
				break;
			}
		}
		return match;
	}
}
