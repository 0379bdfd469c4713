package biz.raldanix.inventory.part;

import biz.raldanix.base.AuditableBean;
import biz.raldanix.base.Databean;
import biz.raldanix.base.EntityType;

import java.text.Collator;
import java.util.Locale;

/**
 * A grouping of inventory parts, with a name and a code.
 */
public class Group extends AuditableBean {

	// Entity type identifier
	public static int ENTITY_ID = 33001;

	private static final long serialVersionUID = -2249081757329615412L;

	private String name;
	private String code;

	public Group() {
		super();
		this.keyType = new EntityType(Group.ENTITY_ID);
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Group)) {
            return false;
        }

        final Group group = (Group) o;

        // A persistent group equals another with the same key whatever its fields; otherwise
        // name and code must match, a null matching only a null.
        if (this.isPersistent() && this.getKey().equals(group.getKey())) {
            return true;
        }
        if (this.getName() != null ? !this.getName().equals(group.getName())
                : group.getName() != null) {
            return false;
        }
        if (this.getCode() != null ? !this.getCode().equals(group.getCode())
                : group.getCode() != null) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        int result = this.getName() != null ? this.getName().hashCode() : 0;
        result = 29 * result + (this.getCode() != null ? this.getCode().hashCode() : 0);
        return result;
    }

    /**
     * Matches on name alone; a null name never matches, and bean must be a Group or the cast
     * fails.
     */
    public boolean sameAs(final Databean bean) {
        boolean result = false;

        if (bean != null && name != null && name.equals(((Group) bean).getName())) {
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
