/*
 * Stores a photo of an employee as raw image bytes, with its angle, format and file name, on the
 * base employee record. equals compares the image contents byte by byte, while the hash uses only
 * angle, format and file name. Photos that are equal therefore still hash alike, without hashing
 * the image.
 */
package biz.raldanix.hr;

import biz.raldanix.base.EntityType;

import java.util.Arrays;

public class EmployeePhoto extends EmployeeRecordImpl
{
  public static int ENTITY_ID  =      589603;
  private static final long serialVersionUID = 4888036287334084787L;
  private Angle angle;
  /**
   * setImage and getImage hand over this array itself, so a caller's changes through either
   * reference show here.
   */
  private byte[] image;
  private Format format;
  private String filename;

  public EmployeePhoto()
  {
    super();
    this.keyType = new EntityType(ENTITY_ID);
  }

  public Angle getAngle()
  {
    return angle;
  }

  public void setAngle(Angle angle)
  {
    this.angle = angle;
  }

  public byte[] getImage()
  {
    return this.image;
  }

  public void setImage(byte[] data)
  {
    this.image = data;
  }

  public Format getFormat()
  {
    return format;
  }

  public void setFormat(Format format)
  {
    this.format = format;
  }

  public String getFilename()
  {
    return filename;
  }

  public void setFilename(String filename)
  {
    this.filename = filename;
  }

  public String toString()
  {
    // Yields the angle's constant name, or null when no angle is set.
    return this.angle == null ? null : this.angle.toString();
  }

  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    EmployeePhoto that = (EmployeePhoto) o;

    if (!getFilename().equals(that.getFilename())) return false;
    if (getAngle() != that.getAngle()) return false;
    if (getFormat() != that.getFormat()) return false;
    // Arrays.equals compares contents, so two distinct arrays holding the same bytes are equal,
    // and two null arrays also match.
    if (!Arrays.equals(getImage(), that.getImage())) return false;

    return true;
  }

  public int hashCode()
  {
    int result = super.hashCode();
    result = 29 * result + (getAngle() != null ? getAngle().hashCode() : 0);
    result = 29 * result + getFormat().hashCode();
    result = 29 * result + getFilename().hashCode();
    return result;
  }

  public String getText()
  {
    // An unset angle prints as "null" after the employee prefix.
    return super.getText() + this.angle;
  }

  public static enum Angle
  {
    Face,
    Profile,
  }

  public static enum Format
  {
    GIF,
    JPG,
    PNG,
    BMP;
  }
}
