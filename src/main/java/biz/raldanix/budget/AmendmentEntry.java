/*
 * Budget entry tied to an amendment whose behavior and relax factor fall back to the amendment's
 * budget when unset; activating it changes nothing.
 */
package biz.raldanix.budget;

import biz.raldanix.base.EntityType;

/**
 * BudgetAmendment Entry
 *
 */
public class AmendmentEntry extends EntryBase {

    public static int ENTITY_ID = 10089;

    /**
     * Works out to 13 * 10089 = 131157.
     */
    public static final long serialVersionUID = 13 * ENTITY_ID;

    public Amendment amendment;

    public AmendmentEntry() {
        setKeyType(new EntityType(ENTITY_ID));
    }

    public Amendment getAmendment() {
        return amendment;
    }

    public void setAmendment(Amendment amendment) {
        this.amendment = amendment;
    }

    @Override
    public String getResultedBehavior() {
        // Null or empty behavior defers to the budget, which needs amendment and its budget set.
        if (getBehavior() != null && !"".equals(getBehavior())) {
            return getBehavior();
        }
        return amendment.getBudget().getBehavior();
    }

    @Override
    public float getResultedBehaviorRelaxFactor() {
        // Only exactly 0.0f defers to the budget; Float.compare treats -0.0f and NaN as set values
        // and returns them.
        if (Float.compare(getBehaviorRelaxFactor(), 0) != 0) {
            return getBehaviorRelaxFactor();
        }
        return amendment.getBudget().getBehaviorRelaxFactor();
    }

    @Override
    public void activate(String user) {
    }

}
