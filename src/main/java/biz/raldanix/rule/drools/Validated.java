package biz.raldanix.rule.drools;

import java.io.Serializable;

/**
 * An object is inserted into the working set to indicate that the supplied
 * object is valid with respect to the rules.
 *
 */
public class Validated implements Serializable {
    /**
     * The class has no other state. Rules use only the presence of an instance as a fact.
     */
    private static final long serialVersionUID = -8457911767477141202L;
}
