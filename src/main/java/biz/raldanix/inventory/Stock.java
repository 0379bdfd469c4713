/*
 * Holds a part's running stock count as a float; Trx.updateStock adds a transaction's quantity for
 * stock in and subtracts it for stock out.
 */
package biz.raldanix.inventory;

import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.base.EntityType;

public class Stock extends DatabeanImpl
	{

	public static int ENTITY_ID = 3557;
	private static final long serialVersionUID = 7226437448179103974L;

	private float total = 0.00F;

	public Stock()
		{
		super();
		setKeyType(new EntityType(ENTITY_ID));
		}

	public float getTotal()
		{
		return total;
		}

	public void setTotal(float total)
		{
		this.total = total;
		}

	public float inc()
		{
		return increment(1.0f);
		}

	public float increment(final float value)
		{
		total += value;
		return total;
		}

	public float dec()
		{
		return decrement(1.0f);
		}

	public float decrement(final float value)
		{
		// No floor at zero: decrementing a total of 3 by 5 leaves -2.
		total -= value;
		return total;
		}
	}
