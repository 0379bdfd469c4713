package biz.raldanix.inventory.part;

import biz.raldanix.base.Address;
import biz.raldanix.base.AuditableBean;
import biz.raldanix.base.Databean;
import biz.raldanix.base.EntityType;

import java.text.Collator;
import java.util.Locale;

/**
 * The maker of inventory parts, with its address and contact person.
 */
public class Manufacturer extends AuditableBean {

	// Entity type identifier
	public static int ENTITY_ID = 33003;

	private static final long serialVersionUID = 4580126693512309874L;

	private String name;
	private String type;
	private Address address;
	private String phone;
	private String fax;
	private String email;
	private String url;
	private String contact;
	private String contactTel;
	private String contactTitle;

	public Manufacturer() {
		super();
		this.keyType = new EntityType(Manufacturer.ENTITY_ID);
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(final Address address) {
		this.address = address;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(final String phone) {
		this.phone = phone;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(final String fax) {
		this.fax = fax;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(final String contact) {
		this.contact = contact;
	}

	public String getContactTel() {
		return contactTel;
	}

	public void setContactTel(final String contactTel) {
		this.contactTel = contactTel;
	}

	public String getContactTitle() {
		return contactTitle;
	}

	public void setContactTitle(final String contactTitle) {
		this.contactTitle = contactTitle;
	}

	public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Manufacturer)) {
            return false;
        }

        final Manufacturer manufacturer = (Manufacturer) o;

        // A persistent manufacturer equals another with the same key whatever its fields;
        // otherwise name and type must match, a null matching only a null.
        if (this.isPersistent() && this.getKey().equals(manufacturer.getKey())) {
            return true;
        }
        if (this.getName() != null ? !this.getName().equals(manufacturer.getName())
                : manufacturer.getName() != null) {
            return false;
        }
        if (this.getType() != null ? !this.getType().equals(manufacturer.getType())
                : manufacturer.getType() != null) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        int result = this.getName() != null ? this.getName().hashCode() : 0;
        result = 29 * result + (this.getType() != null ? this.getType().hashCode() : 0);
        return result;
    }

    /**
     * Matches on name alone; a null name never matches, and bean must be a Manufacturer or the
     * cast fails.
     */
    public boolean sameAs(final Databean bean) {
        boolean result = false;

        if (bean != null && name != null && name.equals(((Manufacturer) bean).getName())) {
            result = true;
        }

        return result;
    }

    /**
     * Null when no name was set; compareTo collates this text.
     */
    public String toString() {
        return name;
    }

	/**
	 * Orders by name under French collation rules rather than by char code.
	 */
	public int compareTo(final Object o) {
        final Collator c = Collator.getInstance(Locale.FRENCH);
        return c.compare(this.toString(), o.toString());
    }
}
