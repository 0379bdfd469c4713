package biz.raldanix.base;

public class Signature extends DatabeanImpl {
	
	public static int ENTITY_ID = 2012;
	
	private byte[] image = null;
	private String fileFormat = "png";
	
	public Signature() {
		this.setKeyType(new EntityType(ENTITY_ID));
	}
	
	public Signature(byte[] image, String fileFormat) {
		this();
		this.image = image;
		this.fileFormat = fileFormat;
	}

	/**
	 * @return Returns the image.
	 */
	public byte[] getImage() {
		return image;
	}
	/**
	 * @param image The image to set.
	 */
	public void setImage(byte[] image) {
		this.image = image;
	}
	/**
	 * @return Returns the fileFormat.
	 */
	public String getFileFormat() {
		return fileFormat;
	}
	/**
	 * @param fileFormat The fileFormat to set.
	 */
	public void setFileFormat(String fileFormat) {
		this.fileFormat = fileFormat;
	}
	
	public void copyDataFrom(Signature sig)
	{
		if (sig != null) {
			this.setFileFormat(sig.getFileFormat());
			this.setImage(sig.getImage());
			this.setUserstamp(sig.getUserstamp());
			this.setDatestamp(sig.getDatestamp());
		}
	}
}
