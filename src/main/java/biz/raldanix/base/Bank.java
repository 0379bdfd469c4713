/*
 * Bank is a service provider record that adds routing data, a macro identifier, a SWIFT address
 * and an amount-on-MICR flag, and it types every instance with its own entity code. Equality and
 * hashing extend the superclass results with the routing number, macro id and SWIFT address.
 */
package biz.raldanix.base;

import java.io.Serializable;

public class Bank extends ServiceProvider implements Comparable, Serializable {
    /**
     * Entity type code that both constructors write into keyType.
     */
    public static int ENTITY_ID = 2002;

    @SuppressWarnings("unused")
    private String routingNo;
    @SuppressWarnings("unused")
    private String routingFractionne;
    private boolean amtOnMicr;
    @SuppressWarnings("unused")
    private String macroIdNo;
    private String swiftAddress;

    @SuppressWarnings("unused")
    public Bank() {
        // Replaces the key type set by the superclass constructor chain, so the bean is typed as a
        // bank and not as the base entity.
        keyType = new EntityType(ENTITY_ID);
    }

    public Bank(Long key, String name, String shortCut, String address, String email, boolean active,
                boolean deleted) {
        super(key, name, shortCut, address, email, active, deleted);
        // Assigned after super(...) so it overrides whatever keyType the superclass constructors
        // set.
        keyType = new EntityType(ENTITY_ID);
    }

    @SuppressWarnings("unused")
    public String getRoutingNo() {
        return routingNo;
    }

    @SuppressWarnings("unused")
    public void setRoutingNo(String routingNo) {
        this.routingNo = routingNo;
    }

    @SuppressWarnings("unused")
    public String getRoutingFraction() {
        return routingFractionne;
    }

    @SuppressWarnings("unused")
    public void setRoutingFraction(String routingFractionne) {
        this.routingFractionne = routingFractionne;
    }

    @SuppressWarnings("unused")
    public boolean isAmountOnMicr() {
        return amtOnMicr;
    }

    public void setAmountOnMicr(boolean amtOnMicr) {
        this.amtOnMicr = amtOnMicr;
    }

    @SuppressWarnings("unused")
    public String getMacroId() {
        return macroIdNo;
    }

    @SuppressWarnings("unused")
    public void setMacroId(String macroId) {
        this.macroIdNo = macroId;
    }

    @SuppressWarnings("unused")
    public String getSwiftAddress() {
        return swiftAddress;
    }

    @SuppressWarnings("unused")
    public void setSwiftAddress(String swiftAddress) {
        this.swiftAddress = swiftAddress;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override 
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Bank)) return false;
        // The superclass comparison must pass first, and only then do the bank fields below
        // decide. The routing fraction and the amount-on-MICR flag take no part, so two banks that
        // differ only there are equal.
        if (!super.equals(o)) return false;

        Bank bank = (Bank) o;

        if (getMacroId() != null ? !getMacroId().equals(bank.getMacroId()) : bank.getMacroId() != null) return false;
        if (getRoutingNo() != null ? !getRoutingNo().equals(bank.getRoutingNo()) : bank.getRoutingNo() != null)
            return false;
        if (getSwiftAddress() != null ? !getSwiftAddress().equals(bank.getSwiftAddress()) : bank.getSwiftAddress() != null)
            return false;

        return true;
    }

    @Override 
    public int hashCode() {
        // Folds in the same three fields that equals compares, with multiplier 29, so equal banks
        // hash alike; a null field contributes 0.
        int result = super.hashCode();
        result = 29 * result + (getRoutingNo() != null ? getRoutingNo().hashCode() : 0);
        result = 29 * result + (getMacroId() != null ? getMacroId().hashCode() : 0);
        result = 29 * result + (getSwiftAddress() != null ? getSwiftAddress().hashCode() : 0);
        return result;
    }
}
