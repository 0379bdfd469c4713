/*
 * Holds one stored printer file as a bean: its bytes, file name, kind and description, the key of
 * the printer it is tied to, and a public flag. Each instance gets this class's entity type as its
 * key type when it is built.
 */
package biz.raldanix.base.access;

import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.base.EntityType;

/**
 * A file kept for a check printer (macro, signature, form), with the printer it belongs to.
 */
public class PrinterResource extends DatabeanImpl {
    private static final long serialVersionUID = -6318807345722180958L;

    public static int ENTITY_ID = 9004;

    private Integer printerId;
    private String description;
    private String type;
    private String filename;
    /**
     * The byte array is kept and handed back exactly as given, so a later change the caller makes
     * to it shows in the bean.
     */
    private byte[] data;
    private boolean isPublic;

    public PrinterResource() {
        // Every new instance carries type code 9004 as its key type, and EntityType compares by
        // that code alone.
        keyType = new EntityType(ENTITY_ID);
    }

    public Integer getPrinterId() {
        return printerId;
    }

    public void setPrinterId(Integer printerId) {
        this.printerId = printerId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }
}
