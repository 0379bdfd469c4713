/*
 * Holds one block of stocked serial numbers of a part as an inclusive range from low to high. The
 * checkOut methods take a single number or a sub-range out of the block. They shrink it at either
 * end, remove the whole block from its part and clear the range, or cut a hole in the middle. In
 * that last case the lower piece stays here and the upper piece is returned as a new SNStock,
 * which is not added to the part here.
 */
package biz.raldanix.inventory;

import biz.raldanix.base.Databean;
import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManNumberRangeException;
import biz.raldanix.inventory.part.Part;
import biz.raldanix.util.ErrorTokens;

public class SNStock extends DatabeanImpl {
   public static int ENTITY_ID = 3556;
   private static final long serialVersionUID = -7050052786528217272L;
   private Part part;
   /**
    * Starts as {0, 0} and becomes null once the block is checked out completely.
    */
   private int[] range = new int[2];

   public SNStock() {
      setKeyType(new EntityType(ENTITY_ID));
   }

   public SNStock(Part part, int[] range) throws IsManNumberRangeException {
      this();
      setRange(range);
      setPart(part);
   }

   public Part getPart() {
      return part;
   }

   public void setPart(Part part) {
      this.part = part;
      if (this.part != null) setParentType(part.getKeyType());
   }

   /**
    * Returns the stored array itself, not a copy, after checking its order; a null range is
    * returned as null.
    */
   public int[] getRange() throws IsManNumberRangeException {
      if (range != null && range[0] > range[1]) {
         throw new IsManNumberRangeException(range.toString(), ErrorTokens.NUMBER_RANGE);
      }
      return range;
   }

   /**
    * Null is accepted and stored, and the array is kept by reference.
    */
   public void setRange(int[] r) throws IsManNumberRangeException {
      if (r != null && r[0] > r[1]) {
         throw new IsManNumberRangeException(r[0] + "-" + r[1], ErrorTokens.NUMBER_RANGE);
      }
      range = r;
   }

   public int getRangeLo() {
      int result = 0;
      if (range != null) {
         result = range[0];
      }
      return result;
   }

   /**
    * Unlike setRange, this makes no order check; a null range is recreated first, leaving the
    * other bound 0.
    */
   public void setRangeLo(int lo) {
      if (range == null) {
         range = new int[2];
      }
      range[0] = lo;
   }

   public int getRangeHi() {
      int result = 0;
      if (range != null) {
         result = range[1];
      }
      return result;
   }

   public void setRangeHi(int hi) {
      if (range == null) {
         range = new int[2];
      }
      range[1] = hi;
   }

   /**
    * Equal bounds plus part.sameAs decide the result; other is cast to SNStock without a check.
    */
   @Override
   public boolean sameAs(Databean other) {
      boolean result = false;
      if (other != null) {
         SNStock sns = (SNStock) other;
         if (sns.getRangeHi() == this.getRangeHi() &&
                 sns.getRangeLo() == this.getRangeLo() &&
                 part.sameAs(sns.getPart())) {
            result = true;
         }
      }
      return result;
   }

   public void checkRange() throws IsManNumberRangeException {
      if (range[0] > range[1]) {
         throw new IsManNumberRangeException(range.toString(), ErrorTokens.NUMBER_RANGE);
      }
   }

   /**
    * Bounds are inclusive: for {10, 20}, both 10 and 20 give 1, and 21 gives 0.
    */
   public int inRange(int number) {
      int result = 0;
      if (range != null && number >= range[0] && number <= range[1]) {
         result = 1;
      }
      return result;
   }

   /**
    * Returns 1 when the query range lies fully inside this range, -1 when it overlaps only partly, 0 otherwise.
    */
   public int inRange(int[] qrange) {
      // Example with this range {10, 20}: {12, 15} gives 1, {18, 25} gives -1, and {5, 30} gives 0
      // because neither end lies inside.
      int result = 0;
      if (range != null && qrange != null && qrange.length > 1) {
         if (qrange[0] >= range[0] && qrange[0] <= range[1] &&
                 qrange[1] >= range[0] && qrange[1] <= range[1]) {
            result = 1;
         } else if(qrange[0] >= range[0] && qrange[0] <= range[1] ||
                 qrange[1] >= range[0] && qrange[1] <= range[1]) {
            result = -1;
         }
      }
      return result;
   }

   /**
    * Example with {10, 20}: 10 leaves {11, 20}, 20 leaves {10, 19}, and 15 leaves {10, 14} and
    * returns a new block {16, 20}. A number outside changes nothing and null is returned.
    */
   public SNStock checkOut(int serialNo, String userstamp) throws IsManNumberRangeException {
      SNStock nsns = null;
      if (inRange(serialNo) == 1) {
         // A one-number block is removed from its part and its range cleared, so later getRangeLo
         // and getRangeHi return 0.
         if (range[0] == range[1]) {
            part.remove(this);
            range = null;
         } else if (serialNo == getRangeLo()) {
            setRange(new int[]{serialNo + 1, range[1]});
            stampBean(userstamp);
         } else if (serialNo == getRangeHi()) {
            setRange(new int[]{range[0], serialNo - 1});
            stampBean(userstamp);
         } else {
            int[] rLo = new int[]{range[0], serialNo - 1};
            int[] rHi = new int[]{serialNo + 1, range[1]};
            setRange(rLo);
            nsns = new SNStock(part, rHi);
            nsns.stampBean(userstamp);
            nsns.setParentType(part.getKeyType());
            this.stampBean(userstamp);
         }
      }
      return nsns;
   }

   /**
    * Only a range fully inside this block is taken, and a partial overlap changes nothing. Example
    * with {10, 20}: {10, 12} leaves {13, 20}; {14, 16} leaves {10, 13} and returns {17, 20}.
    */
   public SNStock checkOut(int[] qrange, String userstamp) throws IsManNumberRangeException {
      SNStock nsns = null;
      if (qrange != null && inRange(qrange) == 1) {
         // A one-number range goes through the single-number checkout.
         if (qrange[1] - qrange[0] == 0) {
            nsns = checkOut(qrange[1], userstamp);
         } else if (getRangeLo() == qrange[0] && getRangeHi() == qrange[1]) {
            part.remove(this);
            range = null;
         } else if (qrange[0] == getRangeLo()) {
            setRangeLo(qrange[1] + 1);
            stampBean(userstamp);
         } else if (qrange[1] == getRangeHi()) {
            setRangeHi(qrange[0] - 1);
            stampBean(userstamp);
         } else {
            int[] rLo = new int[]{getRangeLo(), qrange[0] - 1};
            int[] rHi = new int[]{qrange[1] + 1, getRangeHi()};
            setRange(rLo);
            nsns = new SNStock(part, rHi);
            nsns.stampBean(userstamp);
            nsns.setParentType(part.getKeyType());
            this.stampBean(userstamp);
         }
      }
      return nsns;
   }

   @Override
   public String toString() {
      String result = "";
      if (range != null) {
         result = String.valueOf(range[0]).concat("-").concat(String.valueOf(range[1]));
      }
      return result;
   }
}
