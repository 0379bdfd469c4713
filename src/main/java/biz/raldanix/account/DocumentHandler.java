/*
 * Declares how documents are formatted. An implementation either returns formatted output as an
 * InputStream or formats without returning anything, using a criteria object, a parameter map and
 * a signature flag. The string constants give shared names for macros, users and machines.
 */
package biz.raldanix.account;

import java.io.InputStream;
import java.util.Map;

/**
 * Formats documents.
 */
public interface DocumentHandler {
    public static final String FORM_MACRO = "formMacro";
    public static final String SIG1_MACRO = "sig1Macro";
    public static final String SIG2_MACRO = "sig2Macro";
    public static final String SIG3_MACRO = "sig3Macro";
    public static final String CURRENTUSER = "currentUser";
    public static final String PRINTERUSER = "printerUser";
    public static final String PC_IPADDRESS = "pcIpAddress";
    public static final String PC_HOSTNAME = "pcHostname";
    public static final String PRINT_MACHINENAME = "printMachineName";
    
    public InputStream formatData() throws Exception;
    
    /**
     * The parameters map is a raw Map, so keys and values are not type-checked.
     */
    public InputStream formatData(Object criteria, Map parameters,
            boolean signatureRequired) throws Exception;

    public void format(Object criteria, Map parameters,
            boolean signatureRequired) throws Exception;
    
}
