/*
 * A time benefit with no fields of its own; its constructor sets keyType from ENTITY_ID.
 */
package biz.raldanix.hr;

import biz.raldanix.base.EntityType;

public class VacationTime extends TimeBenefit {

	public static int ENTITY_ID = 589617;
	private static final long serialVersionUID = 2656483200620245729L;

	public VacationTime() {
		super();
		keyType = new EntityType(ENTITY_ID);
	}

}
