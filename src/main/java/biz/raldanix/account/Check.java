/*
 * A Payment subtype for checks that adds a check number and a payroll flag; its constructor sets
 * this type's entity key.
 */
package biz.raldanix.account;

import biz.raldanix.base.EntityType;

public class Check extends Payment
{
	private static final long serialVersionUID = 928352734296098140L;
	public static int ENTITY_ID = 3101;
 
    /**
     * Boxed, so a check may have no number.
     */
    private Integer number;
    private boolean payrollFlag;
    
    public Check()
    {
	super();
	keyType = new EntityType(ENTITY_ID);
    }

    public Integer getNumber() {
		return number;
	}

	public void setNumber(Integer number) {
		this.number = number;
	}
	
	public boolean isPayroll() {
		return payrollFlag;
	}

	public void setPayroll(boolean isPayroll) {
		this.payrollFlag = isPayroll;
	}
}
