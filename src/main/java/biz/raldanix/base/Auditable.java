package biz.raldanix.base;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Describes an object which is auditable into the database
 */
public interface Auditable extends Databean {
    /**
     * Holds an audit trail for this object
     */

    public List<Trail> getAuditTrails();

    public void setAuditTrails(List<Trail> trails);

    public void insert(Trail trail);

    public Trail insertAuditTrail(String uname, String msg);

    public Trail insertAuditTrail(String uname, String msg, String internalMsg);

    /**
     * Auditability classes. You may set the audit bundle, if you catch an exception message and would like to show it localized.
     */
    static class Trail implements Serializable, Comparable {
        private static final long serialVersionUID = -1594349833049201073L;
        public static String DEFAULT_BUNDLE_NAME = "Trail.properties";
        private Date datestamp;
        private String username;
        private String message;
        private String usermessage;
        private boolean i18n;
        private String bundle;

        /**
         * A new trail is stamped with its creation time and marked i18n, so by default its message
         * is treated as a bundle key.
         */
        public Trail() {
            this.datestamp = Calendar.getInstance().getTime();
            this.i18n = true;
        }

        public void setDatestamp(Date datestamp) {
            this.datestamp = datestamp;
        }

        public Date getDatestamp() {
            return datestamp;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getUsername() {
            return username;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public void setUserMessage(String message) {
            this.usermessage = message;
        }

        public String getUserMessage() {
            return usermessage;
        }

        public void setBundle(String bundlename) {
            this.bundle = bundlename;
        }

        public String getBundle() {
            return bundle;
        }

        public void setI18n(boolean i18n) {
            this.i18n = i18n;
        }

        public boolean isI18n() {
            return i18n;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Trail trail = (Trail) o;

            if (isI18n() != trail.isI18n()) {
                return false;
            }
            if (getBundle() != null ? !getBundle().equals(trail.getBundle()) : trail.getBundle() != null) {
                return false;
            }
            if (getDatestamp() != null ? !getDatestamp().equals(trail.getDatestamp()) : trail.getDatestamp() != null) {
                return false;
            }
            // Message and username must be non-null here and in hashCode, or a
            // NullPointerException follows.
            if (!getMessage().equals(trail.getMessage())) {
                return false;
            }
            if (getUserMessage() != null ? !getUserMessage().equals(trail.getUserMessage()) : trail.getUserMessage() != null) {
                return false;
            }
            if (!getUsername().equals(trail.getUsername())) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = getDatestamp() != null ? getDatestamp().hashCode() : 0;
            result = 29 * result + getUsername().hashCode();
            result = 29 * result + getMessage().hashCode();
            result = 29 * result + (getUserMessage() != null ? getUserMessage().hashCode() : 0);
            result = 29 * result + (isI18n() ? 1 : 0);
            result = 29 * result + (getBundle() != null ? getBundle().hashCode() : 0);
            return result;
        }

        public int compareTo(Object o) {
            // The comparison is reversed so newer trails sort first: a trail dated later compares
            // as less. A null datestamp throws.
            return ((Trail) o).getDatestamp().compareTo(this.datestamp);
        }

        /**
         * Will return an i18n message if the message needs to be translated using the given bundle, and will return this message if
         * anything fails
         *
         * @param res a resource bundle locale needs to be set prior to that
         * @return an i18n message if it is an i18n message or this message otherwise
         */
        public String getI18nMessage(ResourceBundle res) {
            String tmp = this.message;
            // A lookup happens only when i18n is set and both message and bundle are non-null. A
            // missing key or any other failure falls back to the raw message.
            if (this.i18n && this.message != null && res != null) {
                try {
                    tmp = res.getString(this.message);
                } catch (Exception e) {
                    tmp = this.message;
                }
            }
            return tmp;
        }

    }
}
