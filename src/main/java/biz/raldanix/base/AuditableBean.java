package biz.raldanix.base;

import java.util.ArrayList;
import java.util.List;

/**
 * AuditableBean is a databean that keeps an audit trail of its state changes.
 * It supports lazy getter operation.
 */
public abstract class AuditableBean extends DatabeanImpl implements Auditable {
    private static final long serialVersionUID = -156874647465915963L; 

    public static final String LAZY_AUDIT_TRAILS = "auditTrails";
    protected List<Trail> auditTrails;  //My State change thru the activity cycle

    protected AuditableBean() {
        super();
    }

    protected AuditableBean(Long key) {
        super(key);
    }

    protected AuditableBean(Long key, EntityType entity) {
        super(key, entity);
    }

    protected AuditableBean(Long key, boolean active, boolean deleted) {
        super(key, active, deleted);
    }

    public List<Trail> getAuditTrails() {
        return auditTrails;
    }

    public void setAuditTrails(List<Trail> auditTrails) {
        this.auditTrails = auditTrails;
    }

    /**
     * Inserts a Trail audit record.
     *
     * @param trail the messageTrail to insert
     */
    public void insert(Trail trail) {
        // The list is created before the null check below, so a rejected trail still leaves an
        // empty list where there was null.
        if (auditTrails == null) {
            auditTrails = new ArrayList<Trail>();
        }
        // A null trail throws NullPointerException here too. Trails with a null username or
        // message are never stored.
        if ((trail.getUsername() == null) || (trail.getMessage() == null)) {
            throw new NullPointerException("[inSys] Username or message can not be null for an Auditable.Trail object");
        } else {
            auditTrails.add(trail);
        }
    }

    public Trail insertAuditTrail(String uname, String msg) {
        return this.insertAuditTrail(uname, msg, null);
    }

    public Trail insertAuditTrail(String uname, String msg, String internalMsg) {
        if ((uname == null) || (msg == null)) {
            throw new NullPointerException("[inSys] Username or message can not be null for an Auditable.Trail object");
        } else {
            Trail trail = new Trail();
            trail.setMessage(msg);
            trail.setUsername(uname);
            // The internal text is trimmed and stored as the user message. Null stays null.
            trail.setUserMessage(internalMsg == null ? null : internalMsg.trim());
            this.insert(trail);
            return trail;
        }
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

        // Matching ignores case, so "AUDITTRAILS" also hits. The single element is null until the
        // first insert.
        if (LAZY_AUDIT_TRAILS.equalsIgnoreCase(path)) {
            values = new Object[]{auditTrails};
        } else {
            // Paths this class does not know go up the chain, where DatabeanImpl always throws.
            values = super.getLazyAssociation(path);
        }
        return values;
    }

}
