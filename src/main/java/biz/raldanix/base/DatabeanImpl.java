/*
 * Implements the state and behaviour shared by all databeans: identity, parent link, lifecycle
 * flags, stamps and notes. A bean counts as persistent only once its key is positive, and that
 * test drives reference numbers and stamping. stampBean fills in the creator only for new beans,
 * and stampDependents pushes this bean's type and user stamp down through relationships(), which
 * subclasses supply. Subclasses extend getLazyAssociation by checking their own paths first and
 * then delegating here, so an unregistered path ends in the exception thrown at this level.
 */
package biz.raldanix.base;

import biz.raldanix.dao.CompanionTaskManager;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.lang.EqualsBuilder;
import biz.raldanix.util.lang.HashCodeBuilder;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * DatabeanImpl contains the basic attributes for all our Bean.
 * It groups creation, auditing stamps and soft delete
 * in one place where all actual beans can be inherited from.
 */
public class DatabeanImpl implements Databean, Cloneable {
    private static final long serialVersionUID = 4638581266571166774L;

    public static int ENTITY_ID = 1;

    protected Integer version;
    /**
     * -1 marks a bean that has not been saved; isPersistent treats a null key, 0 or any negative
     * key as new.
     */
    protected Long key = -1L;  //Do not change
    protected EntityType keyType;
    protected Long parentKey = -1L; //Do not change
    /**
     * Starts as a fresh EntityType instead of null, so getParentType has a value before any parent
     * is set.
     */
    protected EntityType parentType = new EntityType();

    //State
    protected boolean active = true;
    protected String createdBy;
    protected Date createdDate;
    protected String note;
    protected String userstamp;
    protected Date datestamp;

    protected boolean processing; //lock
    protected boolean deleted;    //dummyDelete
    protected boolean archived;
    protected Databean organization;

    /** Not persisted fields **/
    protected Collection<Databean> trash; 
    /**
     * Created on demand by getCompanionTaskManagerInstance; the plain getter may return null.
     */
    protected CompanionTaskManager companionTaskManager;
    protected String[] associationsToFetch;
    protected Object transientCompartment; //For temporary storage

    //Constructors
    public DatabeanImpl() {
        keyType = new EntityType(ENTITY_ID);
        // Only the no-argument constructor sets the created date. The key-taking constructors
        // leave it null until it is set, or until stampDependents fills it in for a new dependent.
        createdDate = (Calendar.getInstance()).getTime();
    }

    public DatabeanImpl(Long key) {
        this.key = key;
        keyType = new EntityType(ENTITY_ID);
    }

    public DatabeanImpl(Long key, EntityType type) {
        this.key = key;
        // The caller's type is kept as given, even null, in place of the default entity type.
        keyType = type;
    }

    public DatabeanImpl(Long key, boolean active, boolean deleted) {
        this.key = key;
        keyType = new EntityType(ENTITY_ID);
        this.active = active;
        this.deleted = deleted;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Long getKey() {
        return key;
    }

    public void setKey(Long key) {
        this.key = key;
    }

    public String getReferenceNo() {
        // A bean that is not persistent, such as one with key -1 or 0, passes "0" in place of its
        // key, with width 9 and pad "0".
        return ConvertUtils.leftPad((isPersistent() ? (getKey()).toString() : "0"), 9, "0");
    }

    public EntityType getKeyType() {
        return keyType;
    }

    public void setKeyType(EntityType keyType) {
        this.keyType = keyType;
    }

    public Databean getOrganization() {
        return organization;
    }

    public void setOrganization(Databean organization) {
        this.organization = organization;
    }

    public Long getParentKey() {
        return parentKey;
    }

    public void setParentKey(Long key) {
        this.parentKey = key;
    }

    public EntityType getParentType() {
        return parentType;
    }

    public void setParentType(EntityType type) {
        this.parentType = type;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void appendNote(String note) {
        // Uses "<>" as the separator between successive notes.
        this.appendNote(note, "<>");
    }

    public void appendNote(String note, String newLine) {
        // A null or blank note is ignored. If the current note is null, blank or the literal
        // two-quote text '', it is replaced; otherwise the new note is appended after the
        // separator, so "a" plus "b" gives "a<>b".
        if (!((note == null) || "".equals(note.trim()))) {
            if ((this.note != null) && !("".equals(this.note.trim())) && !("''".equals(this.note.trim()))) {
                this.note = this.note.concat(newLine).concat(note);
            } else {
                this.note = note;
            }
        }
    }

    public String getUserstamp() {
        return userstamp;
    }

    public void setUserstamp(String userstamp) {
        this.userstamp = userstamp;
    }

    public Date getDatestamp() {
        return datestamp;
    }

    public void setDatestamp(Date datestamp) {
        this.datestamp = datestamp;
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setProcessing(boolean lock) {
        this.processing = lock;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public Collection<Databean> getTrash() {
        return trash;
    }

    public void setTrash(Collection<Databean> trash) {
        this.trash = trash;
    }

    public void trash(Databean entity) {
        // Created on first use; the list keeps duplicates and insertion order.
        if (this.trash == null) {
            this.trash = new ArrayList<Databean>();
        }
        this.trash.add(entity);
    }

    public CompanionTaskManager getCompanionTaskManager() {
        return companionTaskManager;
    }

    /**
     * Unlike getCompanionTaskManager, this never returns null, because a manager is created and
     * kept on the first call.
     */
    public CompanionTaskManager getCompanionTaskManagerInstance() {
        if (companionTaskManager == null) {
            this.companionTaskManager = new CompanionTaskManager();
        }
        return companionTaskManager;
    }

    public void setCompanionTaskManager(CompanionTaskManager ctm) {
        this.companionTaskManager = ctm;
    }

    public String[] getAssociationsToFetch() {
        return associationsToFetch;
    }

    public void setAssociationsToFetch(String[] ass) {
        this.associationsToFetch = ass;
    }

    public void setTransientCompartment(Object transientCompartment) {
        this.transientCompartment = transientCompartment;
    }

    public Object getTransientCompartment() {
        return this.transientCompartment;
    }

    /**
     * Supports lazy getter.
     * No path is registered at this level.
     *
     * @param path the pathway to lazy
     * @return never returns normally
     * @throws NoSuchMethodException when the method is not registered
     */
    public Object[] getLazyAssociation(String path) throws NoSuchMethodException {
        // No path is registered here, and subclasses handle their own paths before delegating.
        // Their equalsIgnoreCase checks are false for null, so a null path reaches this point and
        // throws NullPointerException, and any other unmatched path throws NoSuchMethodException
        // naming it.
        if (path == null) {
            throw new NullPointerException("inSys::The path can not be null");
        } else {
            throw new NoSuchMethodException("inSys::The path specified is not registered [".concat(path).concat("]"));
        }
    }

    public boolean isAuditable() {
        // True for subclasses that implement Auditable, such as AuditableBean.
        return (this instanceof Auditable);
    }

    public boolean isPersistent() {
        // Null, zero and the default -1 all count as not yet saved.
        return ((this.key != null) && (this.key > 0));
    }

    //Auditing
    public static void stampBean(Databean databean, String username) {
        // A null bean is ignored. The creator is written only while the bean is unsaved, so a
        // saved bean keeps its original creator; the user stamp and the date stamp, set to the
        // current time, are written on every call.
        if (databean != null) {
            if (!databean.isPersistent()) {
                databean.setCreatedBy(username);
            }
            databean.setUserstamp(username);
            databean.setDatestamp((Calendar.getInstance()).getTime());
        }
    }

    public void stampBean(String username) {
        stampBean(this, username);
    }

    public boolean sameAs(Databean databean) {
        // Subclasses that support comparison by content override this, as Department does.
        throw new UnsupportedOperationException();
    }

    public Collection lookUpObjects() {
        // Returns null at this level; subclasses override it.
        return null;
    }

    public List relationships() {
        // Null means no dependents, and stampDependents then skips its loop.
        return null;
    }

    public void stampDependents() {
        // The parent must be stamped first, since each dependent takes this bean's user stamp.
        // Each non-null dependent gets this bean's key type as its parent type and is stamped. An
        // unsaved one also gets a creation date and creator, and then its own dependents are
        // handled the same way, so the relationship graph must not loop back on itself.
        if (this.relationships() != null) {
            for (Databean entity : (List<Databean>) this.relationships()) {
                if (entity != null) {
                    entity.setParentType(this.getKeyType());
                    //Stamping
                    entity.stampBean(this.getUserstamp());

                    if (!entity.isPersistent()) {
                        entity.setCreatedDate((Calendar.getInstance()).getTime());
                        entity.setCreatedBy(this.getUserstamp());
                    }

                    entity.stampDependents();
                }
            }
        }
    }

    /**
     * Copies this bean's base fields onto the given bean and returns it; that bean must be a
     * DatabeanImpl, or the cast throws ClassCastException. Version, trash and the transient
     * compartment are not copied, and object fields such as dates and the organization are shared
     * references, not copies.
     */
    public Databean replica(Databean bean) {
        if (bean == null) {
            return null;
        }

        DatabeanImpl copy = (DatabeanImpl) bean;

        copy.setKey(key);
        copy.setKeyType(keyType);
        copy.setParentKey(parentKey);
        copy.setParentType(parentType);
        copy.setActive(active);

        copy.setCreatedBy(createdBy);
        copy.setCreatedDate(createdDate);
        copy.setNote(note);

        copy.setUserstamp(userstamp);
        copy.setDatestamp(datestamp);
        copy.setProcessing(processing);
        copy.setDeleted(deleted);
        copy.setArchived(archived);
        copy.setOrganization(organization);

        copy.setCompanionTaskManager(companionTaskManager);
        copy.setAssociationsToFetch(associationsToFetch);

        return copy;
    }

    /**
     * Perform a shallow copy of this object.
     *
     * @return a clone of this instance
     * @throws CloneNotSupportedException if the object's class does not
     *                                    support the <code>Cloneable</code> interface. Subclasses that
     *                                    override the <code>clone</code> method can also throw this exception
     *                                    to indicate that an instance cannot be cloned.
     * @see Cloneable
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Object.clone succeeds because this class implements Cloneable; the copy shares every
        // referenced object with this bean.
        return super.clone();
    }


    @Override 
    public String toString() {
        // The text begins with version and key, and compareTo collates this text, so it sets the
        // natural order of beans that do not override compareTo.
        return "DatabeanImpl{" +
                "version=" + version +
                ", key=" + key +
                ", keyType=" + keyType +
                ", parentKey=" + parentKey +
                ", parentType=" + parentType +
                ", active=" + active +
                ", createdBy='" + createdBy + '\'' +
                ", createdDate=" + createdDate +
                ", note='" + note + '\'' +
                ", userstamp='" + userstamp + '\'' +
                ", datestamp=" + datestamp +
                ", processing=" + processing +
                ", deleted=" + deleted +
                ", archived=" + archived +
                '}';
    }

    
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }


    
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    public int compareTo(Object o) {
        // Compares the two toString texts with a French-locale Collator; a null argument throws
        // NullPointerException.
        Collator collator = Collator.getInstance(Locale.FRENCH);
        String d1 = toString();
        String d2 = o.toString();
        return collator.compare(d1, d2);
    }
}
