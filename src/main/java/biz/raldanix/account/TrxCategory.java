package biz.raldanix.account;

import biz.raldanix.base.Databean;
import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.base.EntityType;

import java.text.Collator;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

/**
 * A TrxCategory is a hierarchy of category to easely group Transactions during their import and display.
 * Along with a TrxCriterion, it is possible to make complex calculations by isolating the Entries and
 * Transactions from subbranch of the graph. 
 *
 * A TrxCategory is not to be confused by an {@link AccountCategory}.
 */
public class TrxCategory extends DatabeanImpl {

	private static final long serialVersionUID = 6120220811008939426L;
	
	/**
	 * Investissement
	 */
	public static final String INVESTMENT_CATEGORY = "Investissement";
	
	public static int ENTITY_ID  = 3107;
	
	/**
	 * Label of the category.
	 */
    private String label;
    
    /**
     * Parent of the category.
     */
    private TrxCategory parent;
    
    /**
     * SubCategories of this category.
     */
    private Collection<TrxCategory> subCategories; 
		
	/**
     * Default constructor
     */
	public TrxCategory() {
		setKeyType(new EntityType(ENTITY_ID));
	}

	/**
	 * @return the parent
	 */
	public TrxCategory getParent() {
		return parent;
	}

	/**
	 * @param parent the parent to set
	 */
	public void setParent(TrxCategory parent) {
		this.parent = parent;
	}
		
	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @param label the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Get sub TrxCategory of this TrxCategory.
	 * @return
	 * 		Collection(TrxCategory)
	 */
	public Collection<TrxCategory> getSubCategories() {
		return subCategories;
	}
	
	/**
	 * Insert a TrxCategory as sub Category in the children of this TrxCategory. 
	 * @param category
	 * 		The TrxCategory to insert.
	 */
	public void insertSubCategory(TrxCategory category) {
		if (this.subCategories == null) {
			// A TreeSet orders and deduplicates children through compareTo on their full path
			// names.
			this.subCategories = new TreeSet();
		} 
		// A child whose label already exists is skipped silently. The parent is set before adding
		// because the TreeSet places the child by its full path, which includes the parent's name.
		if (!has(category)) {
		    category.setParentType(super.getKeyType());
		    category.setParent(this);
			this.subCategories.add(category);
		} 
	}

	/**
	 * @param subCategories the subCategories to set
	 */
	public void setSubCategories(Collection<TrxCategory> subCategories) {
		this.subCategories = subCategories;
	}
	
	/**
	 * True if one TrxCategory is exactly the one contains in the children of this TrxCategory.
	 * 
	 * @param category
	 * 		The TrxCategory to search
	 * @return
	 * 		True if this is the same object that are in the children. 
	 */
	public boolean has(TrxCategory category) {
		boolean result = false;
		// Matches by label only, through sameAs. A null category or no children yields false.
		if (this.subCategories != null && category != null) {
			Iterator it = this.subCategories.iterator();
			while (it.hasNext()) {
				TrxCategory cat = (TrxCategory) it.next();
				if (category.sameAs(cat)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
    /**
     * Return true if the two TrxCategories are the same object. 
     * 
     * @param obj
     * 		The object to compare.
     * @return
     * 		True if the two object are the same.
     */
	public boolean sameAs(Databean obj) {
		// Compares labels only and ignores the parent. obj must be a TrxCategory and this label
		// must be non-null.
		return this.label.equals(((TrxCategory) obj).getLabel());
	}
	
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        final TrxCategory that = (TrxCategory) other;

        // A persistent category with the same key is equal whatever its label and parent.
        if( this.isPersistent() && this.getKey().equals(that.getKey()) ) {
        	return true;
        }
        
        if (getLabel() != null ? !getLabel().equals(that.getLabel()) : that.getLabel() != null) {
            return false;
        }
        // Parents are compared recursively up to the root.
        if (getParent() != null ? !getParent().equals(that.getParent()) : that.getParent() != null) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        int result;
        result = (getLabel() != null ? getLabel().hashCode() : 0);
        result = 29 * result + (getParent() != null ? getParent().hashCode() : 0);
        return result;
    }

	public String getToString() {
	    return toString();
	}
	
	/**
     * To string utility.
     * 
     * @return
     * 		The fully qualified category name of this TrxCategory
     */
	public String toString() {
		// Root "A" with child "B" and grandchild "C" gives "A: B: C".
		if (this.parent != null) {
			return this.parent.toString().concat(": ").concat(this.label);
		} else {
			return this.label;
		}
	}
	
	/**
	 * Compare the fully qualified category names using French collation.
	 * 
	 * @param obj
	 * 		The object to compare.
	 * @return
	 * 		The collation order of the two fully qualified category names.
	 */
    public int compareTo(Object obj) {
        // Compares against obj's toString, so any object is accepted. A French collator is fetched
        // on each call.
        return Collator.getInstance(Locale.FRENCH).compare(toString(), obj.toString());
    }
}
