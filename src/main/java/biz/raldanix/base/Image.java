package biz.raldanix.base;

/**
 * A picture: its bytes and the name of the file it came from.
 */
public class Image extends DatabeanImpl {

	private static final long serialVersionUID = -1954420934215563318L;

	public static int ENTITY_ID = 2013;

	private byte[] image;
	private String filename;

	public Image() {
		super();
		this.keyType = new EntityType(ENTITY_ID);
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
}
