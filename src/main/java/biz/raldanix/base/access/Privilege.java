package biz.raldanix.base.access;

import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.base.EntityType;

/**
 * A privilege held by a user, directly or through a role. Its description is the privilege
 * name the container checks (request.isUserInRole) and the key of its label in the
 * resources.SecurityPrivileges bundle.
 */
public class Privilege extends DatabeanImpl {
    private static final long serialVersionUID = -2617349852200164157L;

    public static int ENTITY_ID = 9003;

    private String description;
    private String grouping;

    public Privilege() {
        keyType = new EntityType(ENTITY_ID);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGrouping() {
        return grouping;
    }

    public void setGrouping(String grouping) {
        this.grouping = grouping;
    }

    /**
     * Two stored privileges are the same when their keys are; a new one is compared field by
     * field.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Privilege)) return false;
        Privilege that = (Privilege) o;
        if (isPersistent() && that.isPersistent()) {
            return getKey().equals(that.getKey());
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return isPersistent() ? getKey().hashCode() : super.hashCode();
    }
}
