/*
 * Holds one report definition as a databean: layout data and layout source bytes with their
 * filenames, text sections and an SQL statement. It also keeps user and role access strings, a
 * display placement, datasource and comparator class names, and a set of named Resource entries.
 * Constructors chain from the widest to the narrowest, and each path stamps the entity code into
 * keyType. Resources live in a collection created on the first insert, ordered by
 * Resource.compareTo, and are handed out through getLazyAssociation under the name "resources".
 * Reports order among themselves by name with a French collator.
 */
package biz.raldanix.report;

import biz.raldanix.base.DatabeanImpl;

import java.io.Serializable;
import java.text.Collator;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TreeSet;

/**
 * A report definition with its layout, access rules and resources.
 */
public class Report extends DatabeanImpl {

    private static final long serialVersionUID = -875479152125737200L;
    
    /**
     * Mutable static written into keyType by each constructor, so a change only affects reports
     * built afterwards.
     */
    public static int ENTITY_ID = 400;
    /**
     * Association name that getLazyAssociation answers itself, matched ignoring case.
     */
    public final static String LAZY_RESOURCES = "resources";
    
    /**
     * Intended values of displayFrom; within this class only DISPLAY_FROM_FORM is tested, by
     * isDisplayOnForm.
     */
    public static String DISPLAY_FROM_SEARCH = "Search";
    public static String DISPLAY_FROM_FORM = "Form";
    public static String DISPLAY_FROM_LISTING = "Listing";
    public static String DISPLAY_FROM_ALL = "All";
    
    private String name;
    private String description;
    private String layoutFilename;
    /**
     * Layout content kept beside layoutFilename; layoutSource and layoutSourceFilename form a
     * second, separate pair.
     */
    private byte[] layoutData;
    private byte[] layoutSource;
    private String layoutSourceFilename;
    private String title;
    private String header;
    private String footer;
    private String pageHeader;
    private String pageFooter;
    private String sqlStatement;
    private String owner;
    /**
     * Each access list is held as one string; this class does not parse or check it.
     */
    private String roles;
    private String users;
    private String adminRoles;
    private String adminUsers;
    private String fileFormat;
    private String displayFrom; // see the DISPLAY_FROM_* values
    private String reportMarker;
    /**
     * Class names kept as text; nothing in this class loads or instantiates them.
     */
    private String datasourceObjectClass;
    private String comparatorClass;
    /**
     * Named with a leading underscore because public is a reserved word; read and written through
     * isPublic and setPublic.
     */
    private boolean _public;
    private boolean forSystemUseOnly;
    /**
     * Null until insert or setResources; insert creates a TreeSet ordered by Resource.compareTo.
     */
    private Collection<Resource> resources;
    
    public Report() {
        super();
        // Sets the code on the inherited keyType object rather than replacing it, so it relies on
        // the superclass constructor having created one.
        keyType.setCode(ENTITY_ID);
    }

    public Report(Long oid, String name, String description, String reportMarker, String displayFrom) {
        // super(oid) supplies the object id; the other arguments fill the fields a listing needs.
        super(oid);
        this.name = name;
        this.description = description;
        this.reportMarker = reportMarker;
        this.displayFrom = displayFrom;
        keyType.setCode(ENTITY_ID);
    }

    public Report(Long oid, String name, String description, String reportMarker, String displayFrom, String datasourceObjectClass, String users, String roles, String owner, String createdBy, boolean isPublic) {
        // Chains to the five-argument constructor, which stamps the entity code; createdBy is an
        // inherited field.
        this(oid, name, description, reportMarker, displayFrom);
        this.datasourceObjectClass = datasourceObjectClass;
        this.users = users;
        this.roles = roles;
        this.owner = owner;
        this.createdBy = createdBy;
        this._public = isPublic;
    }

    public Report(Long oid, String name, String description, String reportMarker, String displayFrom, String datasourceObjectClass, String users, String roles, String owner, String createdBy, boolean isPublic, String adminUsers, String adminRoles) {
        // Widest form: chains through the eleven- and five-argument constructors, then adds the
        // admin lists.
        this(oid, name, description, reportMarker, displayFrom, datasourceObjectClass, users, roles, owner, createdBy, isPublic);
        this.adminUsers = adminUsers;
        this.adminRoles = adminRoles;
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

    public String getLayoutFilename() {
        return layoutFilename;
    }

    public void setLayoutFilename(String layoutFilename) {
        this.layoutFilename = layoutFilename;
    }

    public String getLayoutSourceFilename() {
        return layoutSourceFilename;
    }

    public void setLayoutSourceFilename(String layoutSourceFilename) {
        this.layoutSourceFilename = layoutSourceFilename;
    }

    public byte[] getLayoutData() {
        return layoutData;
    }

    public void setLayoutData(byte[] layoutData) {
        this.layoutData = layoutData;
    }

    public byte[] getLayoutSource() {
        return layoutSource;
    }

    public void setLayoutSource(byte[] layoutSource) {
        this.layoutSource = layoutSource;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public String getPageHeader() {
        return pageHeader;
    }

    public void setPageHeader(String pageHeader) {
        this.pageHeader = pageHeader;
    }

    public String getPageFooter() {
        return pageFooter;
    }

    public void setPageFooter(String pageFooter) {
        this.pageFooter = pageFooter;
    }

    public String getSqlStatement() {
        return sqlStatement;
    }

    public void setSqlStatement(String sqlStatement) {
        this.sqlStatement = sqlStatement;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getRoles() {
        return roles;
    }

    public void setRoles(String roles) {
        this.roles = roles;
    }

    public String getUsers() {
        return users;
    }

    public void setUsers(String users) {
        this.users = users;
    }

    public String getAdminRoles() {
        return adminRoles;
    }

    public void setAdminRoles(String adminRoles) {
        this.adminRoles = adminRoles;
    }

    public String getAdminUsers() {
        return adminUsers;
    }

    public void setAdminUsers(String adminUsers) {
        this.adminUsers = adminUsers;
    }

    public String getFileFormat() {
        return fileFormat;
    }

    public void setFileFormat(String fileFormat) {
        this.fileFormat = fileFormat;
    }

	public String getDisplayFrom() {
		return displayFrom;
	}

	public void setDisplayFrom(String displayFrom) {
		this.displayFrom = displayFrom;
	}
	
	/**
	 * 
	 * @return true if the display from equals {@link Report#DISPLAY_FROM_FORM}
	 */
	public boolean isDisplayOnForm() {
		// True only for the exact, case-sensitive value "Form"; a report set to "All" returns
		// false.
		return displayFrom != null && DISPLAY_FROM_FORM.equals(displayFrom);
	}
	
	/**
	 * @return the reportMarker
	 */
	public String getReportMarker() {
		return reportMarker;
	}

	/**
	 * @param reportMarker the reportMarker to set
	 */
	public void setReportMarker(String reportMarker) {
		this.reportMarker = reportMarker;
	}

	public String getDatasourceObjectClass() {
		return datasourceObjectClass;
	}

	public void setDatasourceObjectClass(String datasourceObjectClass) {
		this.datasourceObjectClass = datasourceObjectClass;
	}

	
	
	public String getComparatorClass() {
		return comparatorClass;
	}

	public void setComparatorClass(String comparatorClass) {
		this.comparatorClass = comparatorClass;
	}

	public boolean isPublic() {
        return _public;
    }

    public void setPublic(boolean isPublic) {
        this._public = isPublic;
    }

    public boolean isForSystemUseOnly() {
        return forSystemUseOnly;
    }

    public void setForSystemUseOnly(boolean forSystemUseOnly) {
        this.forSystemUseOnly = forSystemUseOnly;
    }

    public Collection<Resource> getResources() {
        return resources;
    }

    public void setResources(Collection<Resource> resources) {
        this.resources = resources;
    }

    public void insert(Resource resource) {
        // Creates the set on first use; a collection supplied earlier through setResources is used
        // as it is.
        if (resources == null) {
            resources = new TreeSet<Resource>();
        }
        // In a TreeSet, a resource whose parameter name matches an existing one ignoring case
        // counts as present and is not added, even if other fields differ.
        resources.add(resource);
    }
    
    @Override
    public Object[] getLazyAssociation(String associationName) throws NoSuchMethodException {
        Object[] ret = null;
        // The wrapped collection may be null; other names go to the superclass, whose
        // NoSuchMethodException passes through.
        if (LAZY_RESOURCES.equalsIgnoreCase(associationName)) {
            ret = new Object[]{resources};
        } else {
            ret = super.getLazyAssociation(associationName);
        }
        return ret;
    }

    public int compareTo(Object obj) {
        // French collation orders names by language rules, so accented names sit among their
        // unaccented neighbours rather than by code point.
        Collator collator = Collator.getInstance(Locale.FRENCH);
        return collator.compare(this.name, ((Report) obj).getName());
    }
    
    /**
     * One named file attached to a report; sorting uses only the parameter name, while equality
     * uses five descriptive fields.
     */
    public static class Resource implements Comparable, Serializable {

        private static final long serialVersionUID = 3533872862620162570L;

        private String parameterName;
        /**
         * data, source and filename take no part in equals or hashCode, so two resources differing
         * only in content are equal.
         */
        private byte[] data;
        private byte[] source;
        private String filename;
        private String description;
        private String marker;
        /**
         * userstamp and datestamp are compared in equals and hashed like the other descriptive
         * fields.
         */
        private String userstamp;
        private Date datestamp;
        
        public byte[] getData() {
            return data;
        }
        
        public void setData(byte[] data) {
            this.data = data;
        }
        
        public String getParameterName() {
            return parameterName;
        }
        
        public void setParameterName(String parameterName) {
            this.parameterName = parameterName;
        }

        public byte[] getSource() {
            return source;
        }
        
        public void setSource(byte[] source) {
            this.source = source;
        }
        
        public String getFilename() {
            return filename;
        }
        
        public void setFilename(String filename) {
            this.filename = filename;
        }
        
        public String getDescription() {
            return description;
        }
        
        public void setDescription(String description) {
            this.description = description;
        }

        public String getMarker() {
            return marker;
        }

        public void setMarker(String marker) {
            this.marker = marker;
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
        
        /**
         * compareTo sorts on this text, so a null parameter name makes compareTo throw
         * NullPointerException.
         */
        public String toString() {
            return parameterName;
        }

        public int compareTo(Object obj) {
            // Both sides are upper-cased first, e.g. "Logo" and "LOGO" compare as 0. The
            // argument's own toString is used, whatever its type.
            return Collator.getInstance(Locale.FRENCH).compare(this.toString().toUpperCase(), obj.toString().toUpperCase());
        }
        
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || !(obj instanceof Resource)) return false;
            Resource resource = (Resource) obj;
            // description, marker, userstamp and datestamp may be null and then match only another
            // null; parameterName is compared with no null check.
            if (this.getDescription() == null ? resource.getDescription() != null : !this.getDescription().equals(resource.getDescription())) return false;
            if (!this.getParameterName().equals(resource.getParameterName())) return false;
            if (this.getMarker() == null ? resource.getMarker() != null : !this.getMarker().equals(resource.getMarker())) return false;
            if (this.getUserstamp() == null ? resource.getUserstamp() != null : !this.getUserstamp().equals(resource.getUserstamp())) return false;
            if (this.getDatestamp() == null ? resource.getDatestamp() != null : !this.getDatestamp().equals(resource.getDatestamp())) return false;
            return true;
        }

        public int hashCode() {
            int result;
            // Hashes the five fields equals compares, as ((((p*29+d)*29+m)*29+u)*29+t), where a
            // null field contributes 0 and parameterName must not be null.
            result = this.getParameterName().hashCode();
            result = 29 * result + (this.getDescription() != null ? this.getDescription().hashCode() : 0);
            result = 29 * result + (this.getMarker() != null ? this.getMarker().hashCode() : 0);
            result = 29 * result + (this.getUserstamp() != null ? this.getUserstamp().hashCode() : 0);
            result = 29 * result + (this.getDatestamp() != null ? this.getDatestamp().hashCode() : 0);
            return result;
        }
    }
    
}
