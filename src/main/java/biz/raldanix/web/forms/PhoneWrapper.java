/*
 * Exposes a Phone's fields by name through the BeanWrapper member map, so a form can read and edit
 * them as strings. The constructors seed the map either from a new Phone stamped with the current
 * time, and optionally a userstamp, or from a given object. The setters change members only.
 * populateBean copies just the keys in the modified set back into the Phone and then clears that
 * set, and getPhone(true) runs that copy before returning the Phone.
 */
package biz.raldanix.web.forms;

import biz.raldanix.base.Phone;

import java.util.Calendar;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Visual class storing phone parameters.
 */
public class PhoneWrapper extends BeanWrapper {

    protected static Log logger = LogFactory.getLog( PhoneWrapper.class );

    public PhoneWrapper() {

        Phone phone = new Phone();
        phone.setCreatedDate( Calendar.getInstance().getTime() );

        populateMap( phone );
    }

    public PhoneWrapper( final String userstamp ) {

        Phone phone = new Phone();
        phone.setCreatedDate( Calendar.getInstance().getTime() );
        phone.setUserstamp( userstamp );

        populateMap( phone );
    }

    public PhoneWrapper( final Object obj ) {
        populateMap( obj );
    }

    @Override
    public void instantiate() {
        setBean( new Phone() );
    }

    public Phone getPhone() {
        return ( Phone ) getBean();
    }

    public Phone getPhone( final boolean toBeUpdated ) {

        if ( toBeUpdated ) {
            populateBean();
        }
        return getPhone();
    }

    public void setPhone( final Phone phone ) {
        populateMap( phone );
    }

    public String getNumber() {
        String number = null;
        try {
            // Any exception, including a missing or null member, yields null instead of failing.
            number = getMember( "number" ).toString();
        } catch ( Exception nsm ) {
        }

        return number;
    }

    public void setNumber( String number ) {
        // A null number is ignored, so the member keeps its previous value.
        if ( number != null ) {
            setMember( "number", number );
        }
    }

    public String getExtension() {
        String ext = null;
        try {
            ext = getMember( "extension" ).toString();
        } catch ( Exception nsm ) {
        }

        return ext;
    }

    public void setExtension( final String ext ) {
        if ( ext != null ) {
            setMember( "extension", ext );
        }
    }

    public boolean isMobile() {
        // Unlike getNumber, a missing member is not caught here; any value whose text is not
        // "true", ignoring case, reads as false.
        return Boolean.valueOf( getMember( "mobile" ).toString() );
    }

    /**
     * The kind of phone: fix or mobile.
     *
     * @return String 'Fix' or 'Mobile'
     */
    public String getKind() {
        // Uses the same test as isMobile and maps it to the label that populateBean passes to
        // Phone.setKind.
        if ( Boolean.valueOf( getMember( "mobile" ).toString() ) ) {
            return "Mobile";
        }
        return "Fix";
    }

    public void setMobile( final boolean mobile ) {

        setMember( "mobile", new Boolean( mobile ) );

    }

    public String getComplete() {
        return ( ( Phone ) getBean() ).getComplete();
    }

    @Override
    public String toString() {
        return getBean().toString();
    }

    @Override
    public void populateBean() {
        Phone phone = ( Phone ) getBean();

        // Only keys in getModifiedKeys are copied; every other field of the Phone is left as it
        // is.
        if ( !getModifiedKeys().isEmpty() ) {
            for ( Iterator i = getModifiedKeys().iterator(); i.hasNext(); ) {
                String key = ( String ) i.next();

                if ( key.equals( "userstamp" ) ) {
                    phone.setUserstamp( getUserstamp() );
                } else if ( key.equals( "number" ) ) {
                    phone.setNumber( getNumber() );
                } else if ( key.equals( "extension" ) ) {
                    phone.setExtension( getExtension() );
                } else if ( key.equals( "mobile" ) ) {
                    // A changed mobile flag is written to the Phone as the kind label, not as a
                    // boolean.
                    phone.setKind( getKind() );
                } else if ( key.equals( "note" ) ) {
                    phone.setNote( getNote() );
                } else if ( key.equals( "createdBy" ) ) {
                    phone.setCreatedBy( getCreatedBy() );
                } else if ( key.equals( "createdDate" ) ) {
                    // the created date is not copied back to the bean
                }
            }
            // After this clear, a second call copies nothing until keys are added to the modified
            // set again.
            getModifiedKeys().clear();
        }

    }

}
