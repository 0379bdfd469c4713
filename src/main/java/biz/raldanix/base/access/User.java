/*
 * Describes an application login as a bean: login name, password, personal names, contact and
 * group details, a preferred language, a signature image, and its roles and directly assigned
 * privileges. There are two kinds of privilege check. contains and has match by key, directly or
 * through each role's has, while hasAnyPrivilege matches by description through holds. Role checks
 * use Role.sameAs, which compares names. Both collections start null and are created by the insert
 * methods on first use.
 */
package biz.raldanix.base.access;

import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.base.EntityType;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;

/**
 * A login of the application. The name is the login; the password is kept as the digest
 * UserForm computes. The user holds privileges directly and through its roles.
 */
public class User extends DatabeanImpl {
    private static final long serialVersionUID = 7153086431598402647L;

    public static int ENTITY_ID = 9001;

    private String name;
    private String password;
    private String firstName;
    private String middleName;
    private String lastName;
    private String title;
    private String email;
    private String groupName;
    private String preferredLanguage;
    private byte[] signature;
    private String signatureFilename;
    /**
     * Roles and privileges stay null until they are set or an insert method creates them, and
     * every check below treats null as empty.
     */
    private Collection<Role> roles;
    private Collection<Privilege> privileges;

    public User() {
        // Each new user carries type code 9001 as its key type.
        keyType = new EntityType(ENTITY_ID);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * @return first, middle and last names, blanks left out
     */
    public String getFullName() {
        // Example: first " Ann ", middle null and last "Lee" give "Ann Lee". The blank middle part
        // is skipped, each kept part is trimmed, and a single space goes only between kept parts,
        // so a user whose names are all blank gets an empty string.
        StringBuilder sb = new StringBuilder();
        for (String part : new String[] { firstName, middleName, lastName }) {
            if (StringUtils.isNotBlank(part)) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(part.trim());
            }
        }
        return sb.toString();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getPreferredLanguage() {
        return preferredLanguage;
    }

    public void setPreferredLanguage(String preferredLanguage) {
        this.preferredLanguage = preferredLanguage;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public String getSignatureFilename() {
        return signatureFilename;
    }

    public void setSignatureFilename(String signatureFilename) {
        this.signatureFilename = signatureFilename;
    }

    public Collection<Role> getRoles() {
        return roles;
    }

    public void setRoles(Collection<Role> roles) {
        this.roles = roles;
    }

    public Collection<Privilege> getPrivileges() {
        return privileges;
    }

    public void setPrivileges(Collection<Privilege> privileges) {
        this.privileges = privileges;
    }

    public void insertRole(Role role) {
        if (roles == null) {
            // Like insertPrivilege, this creates the list on first use and does not check for
            // duplicates, so the same role can appear twice.
            roles = new ArrayList<Role>();
        }
        roles.add(role);
    }

    public void insertPrivilege(Privilege privilege) {
        if (privileges == null) {
            privileges = new ArrayList<Privilege>();
        }
        privileges.add(privilege);
    }

    /**
     * @return true when the privilege (same key) is assigned to the user directly
     */
    public boolean contains(Privilege privilege) {
        // Only the user's own privileges are searched, and a privilege with a null key never
        // matches.
        if (privileges != null && privilege != null && privilege.getKey() != null) {
            for (Privilege p : privileges) {
                if (privilege.getKey().equals(p.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return true when the user holds the privilege directly or through one of its roles
     */
    public boolean has(Privilege privilege) {
        // Direct privileges are tried first, then each role in order, and the first match ends the
        // search. A null roles collection simply means no role grants the privilege.
        if (contains(privilege)) {
            return true;
        }
        if (roles != null) {
            for (Role role : roles) {
                if (role.has(privilege)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return true when one of the user's roles has the role's name
     */
    public boolean has(Role role) {
        if (roles != null && role != null) {
            for (Role r : roles) {
                // Matching runs through sameAs on each held role, so a held role with a null name
                // never matches.
                if (r.sameAs(role)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param names privilege descriptions
     * @return true when the user holds, directly or through a role, a privilege whose
     *         description is one of the names
     */
    public boolean hasAnyPrivilege(String[] names) {
        // Example: for names {null, "A"} the null entry is skipped, then "A" is checked against
        // the direct privileges and then against each role's privileges. The result is true as
        // soon as a description equals it exactly, case included, and an empty array gives false.
        if (names == null) {
            return false;
        }
        for (String name : names) {
            if (name == null) {
                continue;
            }
            if (holds(privileges, name)) {
                return true;
            }
            if (roles != null) {
                for (Role role : roles) {
                    if (holds(role.getPrivileges(), name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean holds(Collection<Privilege> privileges, String description) {
        // A role whose privilege collection is null counts as holding nothing. A privilege with a
        // null description never matches, because the given name is the receiver of equals.
        if (privileges != null) {
            for (Privilege p : privileges) {
                if (description.equals(p.getDescription())) {
                    return true;
                }
            }
        }
        return false;
    }
}
