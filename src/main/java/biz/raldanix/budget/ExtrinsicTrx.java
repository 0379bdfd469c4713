/*
 * Entity bean with no fields of its own that only registers id 10095 as its key type; its
 * serialVersionUID is 13 * 10095 = 131235.
 */
package biz.raldanix.budget;

import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.base.EntityType;

public class ExtrinsicTrx extends DatabeanImpl {

    public static int ENTITY_ID = 10095;

    public static final long serialVersionUID = 13 * ENTITY_ID;

    public ExtrinsicTrx() {
        setKeyType(new EntityType(ENTITY_ID));
    }
}
