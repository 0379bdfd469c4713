/*
 * Groups privileges under a name, as a bean whose key type is this class's entity type. Privileges
 * go into a list that is created on first insert. has matches a privilege by key against that
 * list. sameAs treats two roles as the same when their names are equal, and User relies on this
 * when it asks whether a user holds a role.
 */
package biz.raldanix.base.access;

import biz.raldanix.base.Databean;
import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.base.EntityType;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A named group of privileges given to users. The name is what approvals refer to.
 */
public class Role extends DatabeanImpl {
    private static final long serialVersionUID = 4420951873320265021L;

    public static int ENTITY_ID = 9002;

    private String name;
    private String description;
    private Collection<Privilege> privileges;

    public Role() {
        keyType = new EntityType(ENTITY_ID);
    }

    public Role(String name) {
        this();
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Collection<Privilege> getPrivileges() {
        return privileges;
    }

    public void setPrivileges(Collection<Privilege> privileges) {
        this.privileges = privileges;
    }

    public void insertPrivilege(Privilege privilege) {
        // The collection stays null until the first insert, so getPrivileges returns null for a
        // role built here with nothing added.
        if (privileges == null) {
            privileges = new ArrayList<Privilege>();
        }
        privileges.add(privilege);
    }

    /**
     * @return true when the role holds a privilege with the same key
     */
    public boolean has(Privilege privilege) {
        // A privilege without a key, such as one not yet stored, never matches, even when the
        // role's collection holds that very object.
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
     * Roles are the same when their names are.
     */
    @Override
    public boolean sameAs(Databean other) {
        // A role with a null name matches nothing, not even itself. Keys are not compared, so a
        // stored role and a new role with the same name match.
        return (other instanceof Role) && name != null && name.equals(((Role) other).getName());
    }
}
