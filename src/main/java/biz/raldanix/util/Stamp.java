package biz.raldanix.util;

import java.io.Serializable;

/**
 * Records who signed something and whether it is signed. Unsigning keeps the signer, so a stamp
 * that was signed then unsigned is told apart from one never signed.
 */
public class Stamp implements Serializable {

  private static final long serialVersionUID = -3305718467392040154L;
  private String by;
  private boolean stamped;

  public Stamp() {
    super();
  }

  /**
   * an instance signed by the given signer.
   */
  public Stamp(String by) {
    this.by = by;
    this.stamped = true;
  }

  public String getBy() {
    return by;
  }

  public void setBy(String by) {
    this.by = by;
  }

  public boolean isStamped() {
    return stamped;
  }

  public void setStamped(boolean stamped) {
    this.stamped = stamped;
  }

  /**
   * clears the signer and the stamp.
   */
  public void reset() {
    this.by = null;
    this.stamped = false;
  }

  public void sign(String by) {
    this.by = by;
    this.stamped = true;
  }

  /**
   * removes the stamp; by records who removed it.
   */
  public void unsign(String by) {
    this.by = by;
    this.stamped = false;
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Stamp)) return false;
    Stamp stamp = (Stamp) o;
    if (stamped != stamp.isStamped()) return false;
    if (by != null ? !by.equals(stamp.getBy()) : stamp.getBy() != null) return false;
    return true;
  }

  public int hashCode() {
    int result = (by != null ? by.hashCode() : 0);
    result = 31 * result + (stamped ? 1 : 0);
    return result;
  }
}
