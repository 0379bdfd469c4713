/*
 * Holds one telephone entry as a databean of entity type 202: a number, an optional extension, a
 * kind folded onto one of four canonical spellings, and a current flag. getComplete and toString
 * format the number for display, sameAs matches phones by number alone, and equals, hashCode and
 * compareTo compare field values or order by number.
 */
package biz.raldanix.base;

public class Phone extends DatabeanImpl implements Comparable {

	public static int ENTITY_ID = 202;
	/**
	 * Computed once at class load from the entity id: 89365 * 202 = 18051730; reassigning
	 * ENTITY_ID afterwards does not change it.
	 */
	public static final long serialVersionUID = (89365L * ENTITY_ID);

	/**
	 * KIND
	 */
	public static final String FIX    = "Fix";
	public static final String FAX    = "Fax";
	public static final String MOBILE = "Mobile";
	public static final String DATA   = "Data";

	/* 1) NUMBER */
	private String _number;

	/* 2) EXTENSION (Optional) */
	private String extension;

	/* 3) KIND (Fix, Fax, Mobile, Data) */
	private String _kind;

	/* 4) CURRENT */
	private boolean currentFlag;

	public Phone() {
		super();

		setKeyType(new EntityType(ENTITY_ID));
	}

	/**
	 * Constructor Method.
	 *
	 * @param number
	 * @param extension
	 * @param kind
	 * @param currentFlag
	 */
	public Phone(String number, String extension, String kind, boolean currentFlag) {
		this();

		_number = number;
		this.extension = extension;
		setKind(kind);
		this.currentFlag = currentFlag;
	}

	/**
	 * @return the number
	 */
	public String getNumber() {
		return _number;
	}

	/**
	 * @param number the number to set
	 */
	public void setNumber(String number) {
		_number = number;
	}

	/**
	 * @return the extension
	 */
	public String getExtension() {
		return extension;
	}

	/**
	 * @param extension the extension to set
	 */
	public void setExtension(String extension) {
		this.extension = extension;
	}

	/**
	 * @return the _kind
	 */
	public String getKind() {
		return _kind;
	}

	/**
	 * @param kind the _kind to set
	 */
	public void setKind(String kind) {
		// Matches the four constants ignoring case and stores the constant itself, so "FAX"
		// becomes "Fax"; null or unrecognised text such as "Pager" is stored unchanged.
		if (FIX.equalsIgnoreCase(kind))
			_kind = FIX;
		else if (FAX.equalsIgnoreCase(kind))
			_kind = FAX;
		else if (MOBILE.equalsIgnoreCase(kind))
			_kind = MOBILE;
		else if (DATA.equalsIgnoreCase(kind))
			_kind = DATA;
		else {
			_kind = kind;
		}
	}

	/**
	 * Each of the four kind tests guards against a null kind and ignores case, so a null or
	 * unrecognised kind answers false to all four.
	 */
	public boolean isFixed() {
		if (_kind == null) return false;
		return (_kind.equalsIgnoreCase(FIX));
	}

	public boolean isMobile() {
		if (_kind == null) return false;
		return (_kind.equalsIgnoreCase(MOBILE));
	}

	public boolean isFax() {
		if (_kind == null) return false;
		return (_kind.equalsIgnoreCase(FAX));
	}

	public boolean isData() {
		if (_kind == null) return false;
		return (_kind.equalsIgnoreCase(DATA));
	}

	public boolean isCurrent() {
		return currentFlag;
	}

	public void setCurrent(boolean currentFlag) {
		this.currentFlag = currentFlag;
	}

	/**
	 * Returns the phone number string composition including the extension
	 * number.
	 *
	 * @return
	 */
	public String getComplete() {
		// Empty strings count as absent. Number "555-1234" with extension "12" gives "555-1234
		// ext. 12"; extension alone gives "ext. 12"; neither gives an empty string.
		StringBuffer buffer = new StringBuffer(96);

		if (_number != null && !"".equalsIgnoreCase(_number))
			buffer.append(_number);

		if (extension != null && !"".equalsIgnoreCase(extension)) {
			if (buffer.length() > 1)
				buffer.append(' ');
			buffer.append("ext. ".concat(extension));
		}
		if (buffer.length() <= 1)
			buffer.append("");

		return buffer.toString();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		String result = null;

		// Dashes become dots, so "555-1234" gives "555.1234"; with no number the result is null.
		if (_number != null)
			result = _number.replace('-', '.');

		return result;
	}

	/**
	 * @param source
	 */
	public void copyDataFrom(Phone source) {
		// A null source leaves this phone unchanged; the key is not copied, only the four data
		// fields and the date and user stamps.
		if (source == null)
			return;

		setNumber(source.getNumber());
		setExtension(source.getExtension());
		setKind(source.getKind());
		setCurrent(source.isCurrent());

		setDatestamp(source.getDatestamp());
		setUserstamp(source.getUserstamp());
	}

	/* (non-Javadoc)
	 * @see biz.raldanix.base.Databean#sameAs(biz.raldanix.base.Databean)
	 */
	@Override
	public boolean sameAs(Databean o) {
		boolean same = false;

		try {
			// Compares numbers only, ignoring extension, kind and flag; a null or non-Phone
			// argument throws inside the try and yields false, as does a null number on the other
			// phone.
			Phone phone = (Phone)o;
			if (phone.getNumber() != null && phone.getNumber().equals(getNumber()))
				same = true;
		} catch (Exception e) {
			same = false;
		}

		return same;
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Object arg0) {
		// Plain String order of the numbers; a null number here, a null argument or a non-Phone
		// argument throws.
		Phone obj = (Phone)arg0;
		return this.getNumber().compareTo(obj.getNumber());
	}

	/*
	 * (non-Javadoc)
	 * @see biz.raldanix.base.DatabeanImpl#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Phone)) return false;
		if (!super.equals(o)) return false;

		final Phone dbean = (Phone)o;

		// if this one is persistent and the keys match
		if (isPersistent() && (dbean != null && (this.getKey().equals(dbean.getKey())))) {
			return true;
		}

		if ((this.isCurrent() != dbean.isCurrent()) ||
			(this.getKind() != null ? !this.getKind().equals(dbean.getKind()) : dbean.getKind() != null) ||
			(this.getNumber() != null ? !this.getNumber().equals(dbean.getNumber()) : dbean.getNumber() != null) ||
			(this.getExtension() != null ? !this.getExtension().equals(dbean.getExtension()) : dbean.getExtension() != null)) {
			return false;
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see biz.raldanix.base.DatabeanImpl#hashCode()
	 */
	@Override
	public int hashCode() {
		int result;

		// Mixes the same four fields equals compares, multiplier 29, with 0 for a null field and 1
		// for a current phone.
		result = (this.getNumber() != null ? this.getNumber().hashCode() : 0);
		result = 29 * result + (this.getExtension() != null ? this.getExtension().hashCode() : 0);
		result = 29 * result + (this.getKind() != null ? this.getKind().hashCode() : 0);
		result = 29 * result + (isCurrent() ? 1 : 0);

		return result;
	}

}
