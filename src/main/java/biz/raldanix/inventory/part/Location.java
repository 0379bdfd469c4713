/*
 * Holds an inventory location's description, city, shelf identifier and department, and each
 * constructor tags it with entity type ENTITY_ID. Equality and hashing depend on persistence: a
 * saved location is identified by its key, an unsaved one by its four text fields. sameAs matches
 * on description alone. toString builds a "description: shelf" label, and compareTo sorts by that
 * label with a French collator.
 */
package biz.raldanix.inventory.part;

import biz.raldanix.base.AuditableBean;
import biz.raldanix.base.Databean;
import biz.raldanix.base.EntityType;

import java.text.Collator;
import java.util.Locale;

/**
 * An Inventory Location, described by its description, city, shelf
 * identifier and department.
 */
public class Location extends AuditableBean {

	// Entity type identifier
	public static int ENTITY_ID = 33002;

	private static final long serialVersionUID = 6136574018005779817L;
	
	private String description;
	private String city;
	private String shelfIdentifier;
	private String department;

	public Location() {
		super();
		// keyType is inherited from AuditableBean and is set after super(), so every Location
		// carries this class's entity type.
		this.keyType = new EntityType(Location.ENTITY_ID);
	}

	/**
	 * Department is not taken here and stays null until setDepartment is called.
	 */
	public Location(final Long id, final String description,
			final String city, final String shelfIdentifier) {
		super(id);
		this.description = description;
		this.city = city;
		this.shelfIdentifier = shelfIdentifier;
		this.keyType = new EntityType(Location.ENTITY_ID);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public String getCity() {
		return city;
	}

	public void setCity(final String city) {
		this.city = city;
	}

	public String getShelfIdentifier() {
		return shelfIdentifier;
	}

	public void setShelfIdentifier(final String shelfIdentifier) {
		this.shelfIdentifier = shelfIdentifier;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(final String department) {
		this.department = department;
	}

	public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Location)) {
            return false;
        }

        final Location location = (Location) o;

        // A persistent location equals only another persistent one with the same key, whatever its
        // fields; two non-persistent locations need all four text fields to match, a null matching only a null.
        if (this.isPersistent() || location.isPersistent()) {
            return this.isPersistent() && location.isPersistent() && this.getKey().equals(location.getKey());
        }
        if (this.getDescription() != null ? !this.getDescription().equals(
                location.getDescription()) : location.getDescription() != null) {
            return false;
        }
        if (this.getCity() != null ? !this.getCity().equals(location.getCity())
                : location.getCity() != null) {
            return false;
        }
        if (this.getShelfIdentifier() != null ? !this.getShelfIdentifier()
                .equals(location.getShelfIdentifier()) : location
                .getShelfIdentifier() != null) {
            return false;
        }
        if (this.getDepartment() != null ? !this.getDepartment().equals(
                location.getDepartment()) : location.getDepartment() != null) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        // A persistent location hashes by key, which agrees with equals because a persistent
        // location only equals another persistent one with the same key.
        if (this.isPersistent()) {
            return this.getKey().hashCode();
        }
        // Unsaved locations fold the four text fields with multiplier 29, a null counting as 0;
        // e.g. description "A" (hash 65) with the rest null gives 65, 1885, 54665, 1585285.
        int result = this.getDescription() != null ? this.getDescription().hashCode() : 0;
        result = 29 * result
                + (this.getCity() != null ? this.getCity().hashCode() : 0);
        result = 29
                * result
                + (this.getShelfIdentifier() != null ? this
                        .getShelfIdentifier().hashCode() : 0);
        result = 29 * result
                + (this.getDepartment() != null ? this.getDepartment().hashCode() : 0);
        return result;
    }

    public boolean sameAs(Databean bean) {

        boolean result = false;

        // Only descriptions are compared, and a null own description always yields false; the
        // argument must be a Location or the cast throws ClassCastException.
        if (bean != null && description != null
                && description.equals(((Location) bean).getDescription())) {

            result = true;
        }

        return result;
    }

    public String toString() {

        // Requires a non-null description; the shelf is appended only when non-blank, e.g.
        // "Storeroom" with shelf "B4" gives "Storeroom: B4" and with shelf "  " gives "Storeroom".
        return description.concat((shelfIdentifier != null && !"".equals(shelfIdentifier.trim()) ? ": "
                .concat(shelfIdentifier)
                : ""));
    }

	public int compareTo(final Object o) {
        // A new French collator is fetched on each call, so ordering follows French collation
        // rules rather than character codes, and o may be any object since only its toString is
        // used.
        final Collator c = Collator.getInstance(Locale.FRENCH);
        return c.compare(this.toString(), o.toString());
    }
}
