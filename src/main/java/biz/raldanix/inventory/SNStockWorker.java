package biz.raldanix.inventory;

import biz.raldanix.exceptions.IsManNumberRangeException;
import biz.raldanix.util.ErrorTokens;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class containing the majority of business logic for checking out (and
 * also counting)
 * 
 * 
 */
public final class SNStockWorker
	{

	protected static Log logger = LogFactory.getLog(SNStockWorker.class);

	private SNStockWorker()
		{
		}

	/**
	 * when checking INVENTORY IN:
	 * <pre>
	 * 	1. dups (same range of A and B) 
	 * 		- HIGHEST PRECEDENCE
	 * 	2. B subset of A (removing subset)
	 * 		- HIGHEST PRECEDENCE
	 * 	3. A subset of B (adds complexity)
	 * 		- MIDDLE PRECEDENCE
	 * 	4. Hi is contiguous to Lo, But Hi's are not equal (HI to LO + 1 or HI to LO) (adds complexity)
	 * 		- MIDDLE PRECEDENCE
	 * 	5. complex Hi (adds significant complexity) 
	 * 		- LOWEST PRECEDENCE
	 * 
	 * 	Where A is current element [0] of stocked set
	 * 	Where B is elements [1-n] of stocked set
	 * </pre>
	 * 
	 * 
	 * @param stockedSerialNos
	 * @param userstamp
	 * @return
	 * @throws IsManNumberRangeException
	 */
	public static boolean repairSplices(Set<SNStock> stockedSerialNos,
			String userstamp) throws IsManNumberRangeException
		{
		Object[] target = null;
		Object[] workingArray = null;
		Set<SNStock> workingSet = null;
		boolean removed = false;
		if (stockedSerialNos == null)
			{
			return false;
			}
		boolean crit = true; // "spice" criteria
		// Repeats whole passes until a pass changes nothing. Each change restarts from a fresh
		// snapshot, because a merged or removed range alters later comparisons.
		while (crit)
			{
			crit = false;
			// Iteration runs over copies while removals go to stockedSerialNos, so neither the
			// iterator nor the array is modified mid-loop. The order follows SNStock's natural
			// ordering.
			workingSet = new TreeSet<SNStock>(stockedSerialNos);
			workingArray = workingSet.toArray();
			// Once an element causes a change, the outer loop stops after that element's inner
			// loop ends.
			for (Iterator<SNStock> iter = workingSet.iterator(); iter.hasNext()
					&& crit == false;)
				{
				target = workingArray;
				SNStock element = iter.next();
				for (Object obj : target)
					{
					SNStock current = (SNStock) obj;
					// where element (A): from the outer iteration
					// where current (B): from the inner array

					int diff = current.getRangeLo() - element.getRangeHi();
					// Same lo and hi under different keys means two records for one range.
					boolean dup = element.getRangeHi() == current.getRangeHi()
							&& element.getRangeLo() == current.getRangeLo()
							&& !element.getKey().equals(current.getKey());
					// The array holds the same objects as the set, so each element meets itself
					// once; equal keys skip that comparison.
					if (element.getKey().equals(current.getKey())) // same
						continue;
					if (dup || element.inRange(current.getRange()) == 1)
						{
						// #1 utterly annhilate splicy object B
						logger.debug("----> Splice 1 (B subset of A) or Dup");
						// B leaves both its part and the caller's set.
						element.getPart().remove(current);
						removed = stockedSerialNos.remove(current);
						crit = true;
						}
					else if (current.inRange(element.getRange()) == 1)
						{
						// #2 utterly annhilate splicy object A
						logger.debug("----> Splice 2 (A subset of B)");
						element.getPart().remove(element);
						removed = stockedSerialNos.remove(element);
						crit = true;
						// A has been removed, so it is not compared any further.
						break;
						}
					else if ((diff == 1 || diff == 0))
						{
						// #3 Spice + hi updating: current is a continuation
						// of element
						logger.debug("----> Splice 3 (B is a continuation of A)");
						// update spice 1 hi
						element.setNote("Repaired spliced range 2: "
								+ "Changing hi range from "
								+ element.getRangeHi() + " TO "
								+ current.getRangeHi());
						// A absorbs B, so 100-199 and 200-250 become 100-250.
						element.setRangeHi(current.getRangeHi());
						element.stampBean(userstamp);
						element.checkRange();
						// spice current's hi range into element's
						// hi
						element.getPart().remove(current);
						removed = stockedSerialNos.remove(current);
						crit = true;
						}
					else if (current.getRangeLo() < element.getRangeHi()
							&& current.getRangeLo() >= element.getRangeLo()
							&& current.getRangeHi() >= element.getRangeHi())
						{
						// #4 - most difficult:
						// #increasing hi range
						// do not reduce hi range, but if current.hi < element.hi
						//   element encompasses the hi range of current 
						//	
						logger.debug("----> Splice 4 (complex Hi)");
						// update spice 1 hi
						element.setNote("Repaired splices with dups - "
								+ "Hi: Changing hi range from "
								+ element.getRangeHi() + " TO "
								+ current.getRangeHi());
						// Here B starts inside A and ends at or past A's hi. For example, A
						// 100-199 and B 150-250 leaves A as 100-250, and B is dropped.
						element.setRangeHi(current.getRangeHi());
						element.stampBean(userstamp);
						element.checkRange();
						// spice current's hi range into element's
						// hi
						element.getPart().remove(current);
						removed = stockedSerialNos.remove(current);
						crit = true;
						}
					} // each
				}
			}
		return removed;
		}

	/**
	 * Takes range out of the first stocked element for which inRange reports 1, and stops after
	 * the first success. Returns false when either argument is null or no element succeeded.
	 */
	public static boolean checkOut(int[] range, Set<SNStock> stockedSerialNos,
			String userstamp) throws IsManNumberRangeException
		{
		SNStock stock = null;
		SNStock spliced = null;
		if (stockedSerialNos == null || range == null)
			{
			return false;
			}
		boolean success = false;
		for (Iterator<SNStock> iter = stockedSerialNos.iterator();
		// not found and not success:
				iter.hasNext() && !success;)
			{
			stock = iter.next();
			if (stock.inRange(range) == 1)
				{
				// Per the checks below, a null range on stock means it was used up, and a spliced
				// piece that still has a range must be stored.
				spliced = stock.checkOut(range, userstamp);
				if (stock.getRange() == null)
					{
					success = true;
					// if null the entire
					// element was used
					// - remove the complete
					// object
					stock.getPart().remove(stock);
					}
				else
					{
					// A null spliced leaves success false, so the search continues with the next
					// element.
					if (spliced != null)
						{
						if (spliced.getRange() == null)
							{
							success = true;
							// if null the entire
							// element was used
							// - remove the complete
							// object
							spliced.getPart().remove(spliced);
							}
						else
							{
							try
								{
								// this checks for duplicates
								stock.getPart().insertStockedSerialNos(spliced);
								success = true;
								}
							catch (SerialNumbersAlreadyExistException e)
								{
								logger.debug(
										"takeOut(): SerialNumbersAlreadyExistException",
										e);
								// Callers see duplicate serial numbers as a range error.
								throw new IsManNumberRangeException(
										"takeOut()",
										ErrorTokens.DUPLICATE_SERIAL_NUMBER);
								}
							}
						}
					}
				continue;
				}
			else if (stock.inRange(range) == -1)
				{
				// add a console message that something has gone wrong
				String msg = "takeOut(): THIS SHOULD NOT HAPPEN";
				// This goes to both the log and standard output, and the search carries on.
				logger.error(msg);
				System.out.println(msg);
				}
			}
		return success;
		}

	/**
	 * Null or empty sets give false; otherwise true as soon as inRange reports 1 for some element.
	 */
	public static boolean exists(int[] range, Set<SNStock> stockedSerialNos)
		{
		if (stockedSerialNos == null || stockedSerialNos.isEmpty())
			{
			return false;
			}
		for (SNStock elem : stockedSerialNos)
			{
			if (elem.inRange(range) == 1)
				{
				return true;
				}
			}
		return false;
		}
	}
