package biz.raldanix.base;

import biz.raldanix.util.ConvertUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * A general purpose address Class, to carry info to entities with addresses to enlist.
 * It includes a street, city, zone, and country for the address and a collection of phones.
 * <p>
 */
public class Address extends DatabeanImpl {
    private static final long serialVersionUID = -6199753121299081567L;
    public static int ENTITY_ID = 2004;
    /**
     * Lazy-association name, matched case-insensitively in getLazyAssociation.
     */
    public static final String LAZY_PHONES = "phones";
    /**
     * Address specific properties
     */
    private String street;
    private String zone;
    private String city;
    private String country;
    private String postalCode;
    private Collection<Phone> phones;

    /**
     * For multi-address objects using the isCurrent property, indicates if the address is the current control address
     */
    private boolean currentFlag;

    /**
     * Sets the KEY type to indicate on the table name for persistence.
     */
    public Address() {
        super();
        this.keyType = new EntityType(ENTITY_ID);
    }

    public Address(String street, String zone, String city, String country, String postalCode, boolean currentFlag) {
        this();
        this.street = street;
        this.zone = zone;
        this.city = city;
        this.country = country;
        this.postalCode = postalCode;
        this.currentFlag = currentFlag;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public Collection<Phone> getPhones() {
        return phones;
    }

    public void insertPhone(Phone p) {
        if (phones == null) {
            // A TreeSet keeps phones in their natural order and ignores one that compares equal to
            // a phone already held.
            phones = new TreeSet<Phone>();
        }
        // Duplicates are found with sameAs, not equals. Only phones that are actually added get
        // this address's key type as their parent type.
        if (!has(p)) {
            p.setParentType(super.getKeyType());
            this.phones.add(p);
        }
    }

    public void setPhones(Collection<Phone> phones) {
        this.phones = phones;
    }

    /**
     * Will look in the list of phones for one that is the same as the given phone, using {@code sameAs}.
     *
     * @param p phone to check
     * @return true if we have it false otherwise
     */
    public boolean has(Phone p) {
        // Returns false for a null phone or when there is no phone collection.
        boolean has = false;
        if ((this.getPhones() != null) && (p != null)) {
            for (Phone phone : this.getPhones()) {
                if (p.sameAs(phone)) {
                    has = true;
                    break;
                }
            }
        }
        return has;
    }


    public boolean isCurrent() {
        return currentFlag;
    }

    public void setCurrent(boolean currentFlag) {
        this.currentFlag = currentFlag;
    }

    @Override
    public Object[] getLazyAssociation(String lazyName) throws NoSuchMethodException {
        if (LAZY_PHONES.equalsIgnoreCase(lazyName)) {
            return new Object[]{phones};
        } else {
            return super.getLazyAssociation(lazyName);
        }
    }

    /***************** Address specific *********************/

    /**
     * Will collect all the phones that are current and will return these as a collection
     *
     * @return only the current phones, null if none is a current
     */
    public List<Phone> getAllCurrentPhones() {
        // Returns null, never an empty list, both when there are no phones and when none is
        // current. Callers get clones, so changing them leaves the stored phones alone. If cloning
        // fails, the phones cloned so far are returned.
        if (this.phones == null) {
            return null;
        }
        List<Phone> currents = new ArrayList<Phone>();
        try {
            for (Phone tmp : this.phones) {
                if (tmp.isCurrent()) {
                    currents.add((Phone) tmp.clone());
                }
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return currents.isEmpty() ? null : currents;
    }


    /**
     * Will return the street and zone so that may be easily represented.
     *
     * @return a well formatted string for a address label top part it could be:
     *         <li>123 Main Street</li>
     *         <li>The Palms Hotel </li>
     *         <li>1100 Ancla</li>  or merge of the above
     */
    public String getLabelTop() {
        StringBuilder rest = new StringBuilder(128);
        if (this.street != null && !"".equalsIgnoreCase(street)) {
            if (rest.length() > 0) {
                rest.append(' ');
            }
            rest.append(street.trim());
        }
        if (this.zone != null && !"".equalsIgnoreCase(zone)) {
            if (rest.length() > 0) {
                rest.append(", ");
            }
            // Street "123 Main Street" and zone "The Palms Hotel" give "123 Main Street, The Palms
            // Hotel".
            rest.append(zone.trim());
        }
        return rest.toString();
    }

    /**
     * Will return the city and country for a address
     *
     * @return a well formatted string, using comma separator for a address label bottom part, it could be:
     *         <li>London</li>
     *         <li>Cuba</li>
     *         <li>London, United Kingdom</li>  or other city country merge
     */
    public String getLabelBottom() {
        StringBuilder l = new StringBuilder(128);
        if (this.city != null && !"".equalsIgnoreCase(city)) {
            l.append(city.trim());
        }
        if (this.country != null && !"".equalsIgnoreCase(country)) {
            if (l.length() > 0) {
                l.append(", ");
            }
            // The country is upper-cased: city "London" and country "United Kingdom" give "London,
            // UNITED KINGDOM".
            l.append(country.trim().toUpperCase());
        }
        return l.toString();
    }


    /**
     * Will return the complete address, street, zone, city and country added in one.
     *
     * @return a well formatted string address label, it could be:
     *         <li>123 Main Street, The Palms Hotel 1100 Ancla, London, United Kingdom</li>
     *         or other street, hotel, city country merge
     */
    public String getComplete() {
        StringBuilder l = new StringBuilder(128);
        // Either part may be empty. The ", " separator appears only when both parts are present.
        if (this.getLabelTop() != null && !"".equalsIgnoreCase(this.getLabelTop())) {
            l.append(this.getLabelTop());
        }
        if (this.getLabelBottom() != null && !"".equalsIgnoreCase(this.getLabelBottom())) {
            if (l.length() > 0) {
                l.append(", ");
            }
            l.append(this.getLabelBottom());
        }
        return l.toString();
    }

    @Override
    public String toString() {
        StringBuilder l = new StringBuilder(256);
        if (this.street != null && !"".equalsIgnoreCase(street)) {
            l.append(street.trim());
        }
        if (this.zone != null && !"".equalsIgnoreCase(zone)) {
            if (l.length() > 0) {
                l.append(", ");
            }
            l.append(zone.trim());
        }
        if (this.city != null && !"".equalsIgnoreCase(city)) {
            if (l.length() > 0) {
                l.append(", ");
            }
            l.append(city.trim());
        }
        if (this.country != null && !"".equalsIgnoreCase(country)) {
            if (l.length() > 0) {
                l.append(", ");
            }
            l.append(country.trim().toUpperCase());
        }
        // The address line always ends with a newline, followed by one line per phone. compareTo
        // sorts on this text, so changing the format changes the sort order.
        l.append('\n');
        if (this.phones != null) {
            for (Phone p : this.phones) {
                l.append(p.toString());
                l.append('\n');
            }
        }
        return l.toString();
    }

    @Override
    public List<Object> relationships() {
        // Returns null rather than an empty list when there are no phones. Otherwise it returns a
        // new list holding the same phone objects.
        List<Object> tmp = null;
        if (this.phones != null) {
            tmp = new ArrayList<Object>(this.phones);
        }
        return tmp;
    }

    @Override
    public boolean sameAs(Databean o) {
        // The street must always match, ignoring case. City and zone must each match, or be null
        // on both sides. When city and zone are both null on both sides, the result is false.
        // Country and postal code are ignored. A non-Address argument ends up as false.
        boolean res = false;
        try {
            Address other = (Address) o;
            if (other.getStreet() != null && other.getStreet().equalsIgnoreCase(this.getStreet()) && other.getCity() != null && other.getCity()
                    .equalsIgnoreCase(this.getCity()) && other.getZone() != null && other.getZone().equalsIgnoreCase(this.getZone())) {
                res = true;
            } else if (other.getStreet() != null && other.getStreet().equalsIgnoreCase(this.getStreet()) && other.getCity() == null && this
                    .getCity() == null && other.getZone() != null && other.getZone().equalsIgnoreCase(this.getZone())) {
                res = true;
            } else if (other.getStreet() != null && other.getStreet().equalsIgnoreCase(this.getStreet()) && other.getCity() != null && other
                    .getCity().equalsIgnoreCase(this.getCity()) && other.getZone() == null && this.getZone() == null) {
                res = true;
            }
        } catch (Exception e) {
            res = false;
        }
        return res;
    }

    /**
     * A null item does nothing. The key is never copied. If this address has no phone collection,
     * it adopts the item's collection object itself. If the item has none, this address's
     * collection is set to null. An empty collection of its own is left untouched.
     */
    public void copyDataFrom(Address item) {
        if (item != null) {
            this.setCity(item.getCity());
            this.setStreet(item.getStreet());
            this.setZone(item.getZone());
            this.setPostalCode(item.getPostalCode());
            this.setCountry(item.getCountry());

            if (this.getPhones() == null) {
                this.setPhones(item.getPhones());
            } else if (item.getPhones() == null) {
                this.setPhones(null);
            } else if (!this.getPhones().isEmpty()) {
                if (!item.getPhones().isEmpty()) {
                    if (this.getPhones().size() >= item.getPhones().size()) {
                        Iterator<Phone> src = item.getPhones().iterator();
                        for (Phone p : this.getPhones()) {
                            if (src.hasNext()) {
                                p.copyDataFrom(src.next());
                            }
                        }
                    } else {
                        if (this.getPhones().size() < item.getPhones().size()) {
                            Iterator<Phone> src = item.getPhones().iterator();
                            for (Phone p : this.getPhones()) {
                                if (src.hasNext()) {
                                    p.copyDataFrom(src.next());
                                }
                            }
                        }
                    }

                    if (this.getPhones().size() > item.getPhones().size()) {
                        int diff = (this.getPhones().size() - item.getPhones().size());
                        Object[] array = this.getPhones().toArray();
                        for (int i = array.length - diff; i < array.length; i++) {
                            this.getPhones().remove(array[i]);
                            if (((Databean) array[i]).isPersistent()) {
                                this.trash((Databean) array[i]);
                            }
                        }
                    } else if (this.getPhones().size() < item.getPhones().size()) {
                        int diff = (item.getPhones().size() - this.getPhones().size());
                        Object[] array = item.getPhones().toArray();
                        for (int i = array.length - diff; i < array.length; i++) {
                            this.insertPhone((Phone) array[i]);
                        }
                    }
                }
            }

            // The current flag and audit stamps are copied on every non-null call, whatever
            // happened to the phones.
            this.setCurrent(item.isCurrent());
            this.setDatestamp(item.getDatestamp());
            this.setUserstamp(item.getUserstamp());
        }
    }

    /**
     * Country and postal code are ignored, so an address holding only those counts as empty.
     */
    public boolean isEmpty() {
        return ConvertUtils.isBlank(this.getStreet()) && ConvertUtils.isBlank(city) && ConvertUtils.isBlank(this.getZone()) && (
                this.getPhones() == null || this.getPhones().isEmpty());
    }

    /**
     * Will order the addresses by there string realisation, which is pretty ugly but at least is sort of error free.
     */
    public int compareTo(Object other) {
        Address o = (Address) other;
        // Case-sensitive ordering on the full text, phones included. A non-Address argument throws
        // ClassCastException.
        return this.toString().compareTo(o.toString());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Address)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        Address address = (Address) o;
        // Once persistent, an address with the same key is equal even if its fields differ. This
        // applies only after super.equals has already agreed.
        if (this.isPersistent() && address != null) {
            if (this.getKey().equals(address.getKey())) {
                return true;
            }
        }
        // Field comparisons here are case-sensitive, unlike sameAs.
        if (isCurrent() != address.isCurrent()) {
            return false;
        }
        if (getCity() != null ? !getCity().equals(address.getCity()) : address.getCity() != null) {
            return false;
        }
        if (getCountry() != null ? !getCountry().equals(address.getCountry()) : address.getCountry() != null) {
            return false;
        }

        if (getPostalCode() != null ? !getPostalCode().equals(address.getPostalCode()) : address.getPostalCode() != null) {
            return false;
        }
        if (getStreet() != null ? !getStreet().equals(address.getStreet()) : address.getStreet() != null) {
            return false;
        }
        if (getZone() != null ? !getZone().equals(address.getZone()) : address.getZone() != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = getStreet() != null ? getStreet().hashCode() : 0;
        result = 29 * result + (getZone() != null ? getZone().hashCode() : 0);
        result = 29 * result + (getCity() != null ? getCity().hashCode() : 0);
        result = 29 * result + (getCountry() != null ? getCountry().hashCode() : 0);
        result = 29 * result + (getPostalCode() != null ? getPostalCode().hashCode() : 0);
        result = 29 * result + ((isCurrent()) ? 1 : 0);
        return result;
    }
}
