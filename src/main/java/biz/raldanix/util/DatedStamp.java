/*
 * Extends Stamp with the time of the last sign or unsign. The date is null on a fresh or reset
 * stamp and set to the current time by the private one-argument constructor, sign and unsign;
 * equality, hashing and toString all include it.
 */
package biz.raldanix.util;

import java.util.Calendar;
import java.util.Date;

public class DatedStamp extends Stamp {

  private static final long serialVersionUID = 9204817471620626348L;
  private Date date;

  public DatedStamp() {
    super();
    this.date = null;
  }

  private DatedStamp(String by) {
    super(by);
    date = Calendar.getInstance().getTime();
  }

  public DatedStamp(String by, Date date) {
    super(by);
    this.date = date;
  }

  /**
   * return an unstamped instance.
   */
  public static DatedStamp getInstance() {
    return new DatedStamp();
  }

  /**
   * return a stamped instance.
   */
  public static DatedStamp getStampedInstance(String by) {
    // The private constructor records the current time, and setStamped marks the result as
    // stamped.
    DatedStamp stamp = new DatedStamp(by);
    stamp.setStamped(true);
    return stamp;
  }

  public Date getDate() {
    return date;
  }

  public Date date() {
    return getDate();
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public void reset() {
    super.reset();
    this.date=null;
  }

  public void sign(String by) {
    super.sign(by);
    this.date = Calendar.getInstance().getTime();
  }

  public void unsign(String by) {
    // Unsigning also overwrites the date with the current time rather than clearing it.
    super.unsign(by);
    this.date = Calendar.getInstance().getTime();
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof DatedStamp)) return false;
    if (!super.equals(o)) return false;
    DatedStamp datedStamp = (DatedStamp) o;
    if (getDate() != null ? !getDate().equals(datedStamp.getDate()) : datedStamp.getDate() != null)
      return false;
    return true;
  }

  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (getDate() != null ? getDate().hashCode() : 0);
    return result;
  }

  public String toString() {
    String toString = super.getBy();
    // With a signer and a date, the result is the signer followed by the date in square brackets
    // as yyyy-M-d HH:mm, month and day unpadded; otherwise it is getBy() unchanged, which may be
    // null.
    if (date!=null && toString!=null) {
      toString = getBy()
          .concat("[")
          .concat(ConvertUtils.dateToString(date,"yyyy-M-d HH:mm"))
          .concat("]");
    } 
    return toString;
  }
  
}
