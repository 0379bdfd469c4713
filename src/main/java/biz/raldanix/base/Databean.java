/*
 * Defines the contract that every persisted bean fulfils: identity by key, key type and version, a
 * parent link, and flags for active, processing, deleted and archived. It also covers creation and
 * last-change stamps, a free-text note, and non-persisted helpers such as the trash list, fetch
 * hints and a transient compartment. DatabeanImpl supplies the shared behaviour, and subclasses
 * extend getLazyAssociation, sameAs and relationships.
 */
package biz.raldanix.base;

import biz.raldanix.dao.CompanionTaskManager;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface Databean extends Comparable, Serializable {
    public Integer getVersion();
    public void setVersion(Integer version);
    public Long getKey();
    public void setKey(Long key);
    /**
     * Derived from the key; in DatabeanImpl a bean that is not persistent reports "0", padded to
     * width 9, in place of its key.
     */
    public String getReferenceNo();

    public EntityType getKeyType();
    public void setKeyType(EntityType keyType);

    public Databean getOrganization();
    public void setOrganization(Databean organization);

    public Long getParentKey();
    public void setParentKey(Long parentKey);
    public EntityType getParentType();
    public void setParentType(EntityType parentType);

    public boolean isActive();
    public void setActive(boolean active);

    public String getCreatedBy();
    public void setCreatedBy(String createdBy);
    public Date getCreatedDate();
    public void setCreatedDate(Date createdDate);

    public String getNote();
    public void setNote(String comment);
    public void appendNote(String comment);
    public void appendNote(String note, String separator);

    public String getUserstamp();
    public void setUserstamp(String userstamp);
    public Date getDatestamp();
    public void setDatestamp(Date datestamp);

    public boolean isProcessing();
    public void setProcessing(boolean locked);

    public boolean isDeleted();
    public void setDeleted(boolean logDelete);

    public boolean isArchived();
    public void setArchived(boolean doArchive);

    public boolean isAuditable();

    public Collection<Databean> getTrash();
    public void setTrash(Collection<Databean> trash);
    /**
     * Adds a bean to the trash collection, which DatabeanImpl creates on first use.
     */
    public void trash(Databean databean);

    public CompanionTaskManager getCompanionTaskManager();
    public void setCompanionTaskManager(CompanionTaskManager ctm);

    public String[] getAssociationsToFetch();
    public void setAssociationsToFetch(String[] associationsToFetch);

    public void setTransientCompartment(Object compartment);
    public Object getTransientCompartment();

    /**
     * Returns a one-element array holding the association named by path; an unknown path throws
     * NoSuchMethodException.
     */
    public Object[] getLazyAssociation(String path) throws NoSuchMethodException;

    public boolean isPersistent();
    /**
     * Sets the user and date stamps, and sets the creator only while the bean is not yet
     * persistent.
     */
    public void stampBean(String username);
    public boolean sameAs(Databean otherBean);
    public Collection lookUpObjects();
    /**
     * Pushes this bean's type and user stamp down to every bean in relationships(), recursively.
     */
    public void stampDependents();
    public List relationships();
}
