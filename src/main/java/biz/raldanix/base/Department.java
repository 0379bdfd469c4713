/*
 * Department models an administrative unit with a name, city, region, weekly hours, a parent
 * department, sorted sub-departments and a head employee. The display method builds a text from
 * the parent's name, the city and the name. That text serves as toString, as the duplicate check
 * in sameAs and as the sort key in compareTo, so the sub-department TreeSet both sorts and drops
 * duplicates by it. Equality and hashing use the key once a department is saved and the
 * descriptive fields before that.
 */
package biz.raldanix.base;

import java.text.Collator;
import java.util.Collection;
import java.util.Locale;
import java.util.TreeSet;

/**
 * A Department or division is a major administrative unit.
 */
public class Department extends AuditableBean {
    public static int ENTITY_ID = 3107;
    private static final long serialVersionUID = 5942440506236841629L;

    /**
     * City names that display, compareTo and the region checks compare case-insensitively.
     */
    public static String REGION_PORT_AU_PRINCE = "Port-au-Prince";
    public static String REGION_PROVINCE = "Province";
    public static String REGION_CAP = "Cap"; //Cap-Haitien

    /**
     * Path names that getLazyAssociation accepts, case-insensitively.
     */
    public static final String LAZY_PARENT = "parent";
    public static final String LAZY_HEAD = "head";
    public static final String LAZY_SUB_DEPARTMENT = "subDepartments";

    private String name;
    private String acronym;
    private double hoursPerWeek;
    private String city;
    private String region;

    private Department parent;
    private Collection<Department> subDepartments;

    private Employee head;

    public Department() {
        keyType = new EntityType(ENTITY_ID);
    }

    public Department(final Long key, final String name, final String city) {
        super(key);
        this.name = name;
        this.city = city;
        keyType = new EntityType(ENTITY_ID);
    }

    public Department(final Long key,
                      final String name,
                      final String city,
                      final double hoursPerWeek,
                      final String acronym,
                      final String parentDepartmentName,
                      final String headFName,
                      final String headMName,
                      final String headLName,
                      final String headTitle) {
        this(key, name, city);
        this.name = name;
        this.city = city;
        this.hoursPerWeek = hoursPerWeek;
        this.acronym = acronym;

        // A parent is always created, unsaved and holding only a name: the given parent name or,
        // when that is null, this department's own name.
        parent = new Department();
        if (parentDepartmentName != null) {
            parent.setName(parentDepartmentName);
        } else {
            parent.setName(name);
        }

        // The head employee is built only when a last name is given; otherwise head stays null.
        if (headLName != null) {
            head = new Employee();
            head.setFirstName(headFName);
            head.setMiddleName(headMName);
            head.setLastName(headLName);
            head.setTitle(headTitle);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAcronym() {
        return acronym;
    }

    public void setAcronym(String acronym) {
        this.acronym = acronym;
    }

    public double getHoursPerWeek() {
        return hoursPerWeek;
    }

    public void setHoursPerWeek(double hoursPerWeek) {
        this.hoursPerWeek = hoursPerWeek;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public boolean isInProvince() {
        // Lower-cases the city and requires the whole text to match, so "PORT-AU-PRINCE" and "Cap"
        // give false, while any other non-null city gives true; a null city gives false.
        return ((city != null) && !(city.toLowerCase().matches("(port-au-prince)|(cap)")));
    }

    public Department getParent() {
        return parent;
    }

    public void setParent(Department parent) {
        this.parent = parent;
    }

    public Collection<Department> getSubDepartments() {
        return subDepartments;
    }

    public void setSubDepartments(Collection<Department> subDepartments) {
        this.subDepartments = subDepartments;
    }

    /**
     * The department must be non-null. One whose display text matches an existing child is
     * skipped. Otherwise it gets this department's key type as its parent type and this department
     * as its parent before it is added.
     */
    public void insertSubDepartment(final Department department) {
        if (subDepartments == null) {
            subDepartments = new TreeSet<Department>(); //Sorted by display string
        }
        if (!has(department)) {
            department.setParentType(super.getKeyType());
            department.setParent(this);
            subDepartments.add(department);
        }
    }

    public boolean has(Department department) {
        boolean found = false;
        // Linear scan with sameAs, so two departments match when their display texts match; a null
        // department or no set gives false.
        if ((subDepartments != null) && (department != null)) {
            for (Department dept : subDepartments) {
                if (department.sameAs(dept)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    public Department getHeadDepartment() {
        // Walks parent links to the top, so C under B under A returns A; a parent chain that loops
        // back never ends.
        Department head = this;
        while (head.getParent() != null) {
            head = head.getParent();
        }
        return head;
    }

    public Employee getHead() {
        return head;
    }

    public void setHead(Employee head) {
        this.head = head;
    }

    /**
     * Supports lazy getter.
     * Returns an array holding the lazy object
     *
     * @param path the pathway to lazy
     * @return an array holding the lazy object
     * @throws NoSuchMethodException when the method is not registered
     */
    public Object[] getLazyAssociation(String path) throws NoSuchMethodException {
        Object[] values;

        // Each path matches case-insensitively; anything else goes to AuditableBean and from there
        // to the base, which throws.
        if (LAZY_SUB_DEPARTMENT.equalsIgnoreCase(path)) {
            values = new Object[]{subDepartments};
        } else if (LAZY_PARENT.equalsIgnoreCase(path)) {
            values = new Object[]{parent};
        } else if (LAZY_HEAD.equalsIgnoreCase(path)) {
            values = new Object[]{head};
        } else {
            values = super.getLazyAssociation(path);
        }

        return values;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override 
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Department)) return false;

        Department that = (Department) o;

        // Once either side is saved, only the keys decide: the two are equal only when both keys
        // match, and a saved department never equals an unsaved one. Unsaved ones compare hours,
        // acronym, city, name, parent and region; head and sub-departments are left out.
        if (this.isPersistent() || that.isPersistent()) return this.isPersistent() && getKey().equals(that.getKey());

        if (Double.compare(that.getHoursPerWeek(), getHoursPerWeek()) != 0) return false;
        if (getAcronym() != null ? !getAcronym().equals(that.getAcronym()) : that.getAcronym() != null) return false;
        if (getCity() != null ? !getCity().equals(that.getCity()) : that.getCity() != null) return false;
        if (getName() != null ? !getName().equals(that.getName()) : that.getName() != null) return false;
        if (getParent() != null ? !getParent().equals(that.getParent()) : that.getParent() != null) return false;

        if (getRegion() != null ? !getRegion().equals(that.getRegion()) : that.getRegion() != null) return false;

        return true;
    }

    @Override 
    public int hashCode() {
        // Mirrors equals: the key alone for a saved department, and otherwise the descriptive
        // fields including the parent's hash.
        if (isPersistent()) return getKey().hashCode();
        int result;
        long temp;
        result = getName() != null ? getName().hashCode() : 0;
        result = 29 * result + (getAcronym() != null ? getAcronym().hashCode() : 0);
        temp = Double.compare(getHoursPerWeek(), 0.0) != 0 ? Double.doubleToLongBits(getHoursPerWeek()) : 0L;
        result = 29 * result + (int) (temp ^ (temp >>> 32));
        result = 29 * result + (getCity() != null ? getCity().hashCode() : 0);

        result = 29 * result + (getRegion() != null ? getRegion().hashCode() : 0);
        result = 29 * result + (getParent() != null ? getParent().hashCode() : 0);

        return result;
    }

    @Override
    public boolean sameAs(Databean databean) {
        boolean same = false;
        try {
            // Compares display strings, so a department named "Audit" in city "Cap" with no parent
            // is the same as any other such department; any exception, including one from a null
            // argument, yields false.
            if (databean.toString().equals(this.toString())) {
                same = true;
            }
        } catch (Exception e) {
            same = false;
        }
        return same;
    }

    public String getToString() {
        return this.toString();
    }

    @Override 
    public String toString() {
        // Depends on name, city and parent, so changing these on a department already held in a
        // TreeSet leaves that set's order stale.
        return display(this.name, this.city, this.parent);
    }

    public static String display(String deptName, String city, Object parentDepartment) {
        StringBuilder builder = new StringBuilder(128);
        // The parent name comes first, then the city unless it is Port-au-Prince, then the name:
        // "Audit" in "Cap" under "Finance" gives "Finance - Cap: Audit", and in Port-au-Prince it
        // gives "Finance - Audit".
        if ((parentDepartment != null) && (parentDepartment instanceof Department)) {
            builder.append(((Department) parentDepartment).getName()).append(" - ");
        }
        if ((city != null) && !REGION_PORT_AU_PRINCE.equalsIgnoreCase(city)) {
            builder.append(city).append(": ");
        }
        builder.append(deptName);

        return builder.toString();
    }

    @Override
    public int compareTo(Object obj) {
        // Departments in Port-au-Prince get a "_" prefix before French-locale collation. Because
        // display omits that city, this keeps them apart from departments with no city that share
        // the same text. The argument must be a Department, or the cast throws ClassCastException.
        Collator collator = Collator.getInstance(Locale.FRENCH);
        String uno = this.toString();
        if (REGION_PORT_AU_PRINCE.equalsIgnoreCase(this.getCity())) {
            uno = "_".concat(uno);
        }
        String dos = obj.toString();
        if (REGION_PORT_AU_PRINCE.equalsIgnoreCase(((Department) obj).getCity())) {
            dos = "_".concat(dos);
        }
        return collator.compare(uno, dos);
    }

    public static boolean isRegionValid(String region) {
        // Lower-cases the region and requires the whole text to match one alternative, so
        // "Province" and "CAP" are valid while null or "north" are not.
        return ((region != null) && region.toLowerCase().matches("^(port-au-prince)|(province)|(cap)$"));
    }
}
