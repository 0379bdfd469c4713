/*
 * Records a change to an employee's other allowances as old and new text pairs in the movement's
 * string map: amount, description, note, activated flag and expense account. Typed setters encode
 * Wage and Account values as text, and the getters parse them back. fill compares each pair and,
 * where they differ, writes an audit entry on the employee and applies the new value. conclude
 * runs fill on this instance's map and then requires an expense account whenever the employee ends
 * up with activated allowances.
 */
package biz.raldanix.hr.movement;

import biz.raldanix.account.Account;
import biz.raldanix.account.AccountImpl;
import biz.raldanix.account.Wage;
import biz.raldanix.base.Employee;
import biz.raldanix.exceptions.IsManFatalException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.util.Assure;
import biz.raldanix.util.ConvertUtils;

import java.text.MessageFormat;
import java.util.Map;

public class AutresFrais extends MovementImpl {

    private static final long serialVersionUID = 3063555883153439931L;
    /**
     * These texts are the map keys themselves; changing one means maps filled under the old text
     * no longer resolve.
     */
    public static String OLD_OTHER_ALLOWANCES = "Ancien autre frais";
    public static String NEW_OTHER_ALLOWANCES = "Nouveau autre frais";
    public static String OLD_OTHER_ALLOWANCES_DESCR = "Ancien autre frais descr";
    public static String NEW_OTHER_ALLOWANCES_DESCR = "Nouveau autre frais descr";
    public static String OLD_OTHER_ALLOWANCES_NOTE = "Ancien autre frais note";
    public static String NEW_OTHER_ALLOWANCES_NOTE = "Nouveau autre frais note";
    public static String OLD_OTHER_ALLOWANCES_ACTIVATED = "Ancien autre frais activated";
    public static String NEW_OTHER_ALLOWANCES_ACTIVATED = "Nouveau autre frais activated";
    public static String OLD_OTHER_ALLOWANCES_ACCOUNT = "Ancien autre frais account";
    public static String NEW_OTHER_ALLOWANCES_ACCOUNT = "Nouveau autre frais account";

    public AutresFrais() {
        super();
    }

    public AutresFrais(Movement movement) {
        super(movement);
    }

    public Wage getOldOtherAllowances() {
        return get(OLD_OTHER_ALLOWANCES);
    }

    public void setOldOtherAllowances(Wage oldOtherAllowances) {
        put(OLD_OTHER_ALLOWANCES, oldOtherAllowances);
    }

    public String getOldOtherAllowancesDescription() {
        return map.get(OLD_OTHER_ALLOWANCES_DESCR);
    }

    public void setOldOtherAllowancesDescription(String description) {
        map.put(OLD_OTHER_ALLOWANCES_DESCR, description);
    }

    public String getOldOtherAllowancesNote() {
        return map.get(OLD_OTHER_ALLOWANCES_NOTE);
    }

    public void setOldOtherAllowancesNote(String note) {
        map.put(OLD_OTHER_ALLOWANCES_NOTE, note);
    }

    /**
     * A missing entry, or any text other than true in any letter case, reads as false.
     */
    public boolean getOldOtherAllowancesActivated() {
        return "true".equalsIgnoreCase(map.get(OLD_OTHER_ALLOWANCES_ACTIVATED));
    }

    public void setOldOtherAllowancesActivated(boolean activated) {
        map.put(OLD_OTHER_ALLOWANCES_ACTIVATED, activated ? "true" : "false");
    }

    public Account getOldOtherAllowancesAccount() {
        return getAccount(OLD_OTHER_ALLOWANCES_ACCOUNT);
    }

    public void setOldOtherAllowancesAccount(Account compte) {
        put(OLD_OTHER_ALLOWANCES_ACCOUNT, compte);
    }

    public Account getNewOtherAllowancesAccount() {
        return getAccount(NEW_OTHER_ALLOWANCES_ACCOUNT);
    }

    public void setNewOtherAllowancesAccount(Account compte) {
        put(NEW_OTHER_ALLOWANCES_ACCOUNT, compte);
    }

    public Wage getNewOtherAllowances() {
        return get(NEW_OTHER_ALLOWANCES);
    }

    public void setNewOtherAllowances(Wage newOtherAllowances) {
        put(NEW_OTHER_ALLOWANCES, newOtherAllowances);
    }

    public String getNewOtherAllowancesDescription() {
        return map.get(NEW_OTHER_ALLOWANCES_DESCR);
    }

    public void setNewOtherAllowancesDescription(String description) {
        map.put(NEW_OTHER_ALLOWANCES_DESCR, description);
    }

    public String getNewOtherAllowancesNote() {
        return map.get(NEW_OTHER_ALLOWANCES_NOTE);
    }

    public void setNewOtherAllowancesNote(String note) {
        map.put(NEW_OTHER_ALLOWANCES_NOTE, note);
    }

    public boolean getNewOtherAllowancesActivated() {
        return "true".equalsIgnoreCase(map.get(NEW_OTHER_ALLOWANCES_ACTIVATED));
    }

    public void setNewOtherAllowancesActivated(boolean activated) {
        map.put(NEW_OTHER_ALLOWANCES_ACTIVATED, activated ? "true" : "false");
    }

    /**
     * The check runs after fill so it sees the employee's final state: allowances that are present
     * and activated with no expense account fail the Assure.
     */
    @Override
    public void conclude(Employee employee, String auteurInscription) {
        fill(map, employee, auteurInscription);
        if (employee.getOtherAllowances() != null && employee.isOtherAllowancesActivated()) {
            Assure.notNull(employee.getOtherAllowancesExpenseAccount(), "[inSys]The expense account for the allowances cannot be empty after concluding the movement");
        }
    }

    /**
     * Static, so it works on any map with these keys. Each of the five pairs is handled on its
     * own, and a pair that ConvertUtils.isSame treats as the same is neither logged nor applied.
     */
    public static void fill(Map<String, String> map, Employee employee, String auteurInscription) {
        String oldOtherAllowances = map.get(OLD_OTHER_ALLOWANCES);
        String newOtherAllowances = map.get(NEW_OTHER_ALLOWANCES);
        if (!ConvertUtils.isSame(oldOtherAllowances, newOtherAllowances)) {
            employee.insertAuditTrail(auteurInscription, "audittrail.modified", MessageFormat.format("Autre frais:{0}->{1}", oldOtherAllowances, newOtherAllowances));
            // The amount is parsed from the map text after the audit entry is written, so
            // unparsable text raises IsManFatalException with that entry already added.
            employee.setOtherAllowances(get(map, NEW_OTHER_ALLOWANCES));
        }
        String oldDescription = map.get(OLD_OTHER_ALLOWANCES_DESCR);
        String newDescription = map.get(NEW_OTHER_ALLOWANCES_DESCR);
        if (!ConvertUtils.isSame(oldDescription, newDescription)) {
            employee.insertAuditTrail(auteurInscription, "audittrail.modified", MessageFormat.format("Autre frais description:{0}->{1}", oldDescription, newDescription));
            employee.setOtherAllowancesDescription(newDescription);
        }
        String oldNote = map.get(OLD_OTHER_ALLOWANCES_NOTE);
        String newNote = map.get(NEW_OTHER_ALLOWANCES_NOTE);
        if (!ConvertUtils.isSame(oldNote, newNote)) {
            employee.insertAuditTrail(auteurInscription, "audittrail.modified", MessageFormat.format("Autre frais note:{0}->{1}", oldNote, newNote));
            employee.setOtherAllowancesNote(newNote);
        }
        String oldValueText = map.get(OLD_OTHER_ALLOWANCES_ACTIVATED);
        String newValueText = map.get(NEW_OTHER_ALLOWANCES_ACTIVATED);
        if (!ConvertUtils.isSame(oldValueText, newValueText)) {
            // The raw texts are compared, but both sides become booleans for the audit and the
            // setter; a missing new value applies false and logs non.
            boolean newValue = "true".equalsIgnoreCase(newValueText);
            boolean oldValue = "true".equalsIgnoreCase(oldValueText);
            employee.insertAuditTrail(auteurInscription, "audittrail.modified", MessageFormat.format("Autre frais activé:{0}->{1}", oldValue ? "oui" : "non", newValue ? "oui" : "non"));
            employee.setOtherAllowancesActivated(newValue);
        }
        String oldCompte = map.get(OLD_OTHER_ALLOWANCES_ACCOUNT);
        String newCompte = map.get(NEW_OTHER_ALLOWANCES_ACCOUNT);
        if (!ConvertUtils.isSame(oldCompte, newCompte)) {
            employee.insertAuditTrail(auteurInscription, "audittrail.modified", MessageFormat.format("Autre frais compte:{0}->{1}", oldCompte, newCompte));
            // A missing or blank new account text sets the employee's expense account to null.
            employee.setOtherAllowancesExpenseAccount(getAccount(map, NEW_OTHER_ALLOWANCES_ACCOUNT));
        }
    }

    /**
     * Encodes a wage as its value, a space and its frequency value (value 150 with frequency value
     * W gives "150 W") for Wage.getInstance to read back. A null wage writes nothing, so any
     * earlier entry under the key stays.
     */
    private void put(String key, Wage wage) {
        if (wage != null) {
            map.put(key, wage.getValue().toString() + ' ' + wage.getFrequency().getValue());
        }
    }

    private Wage get(String key) {
        return get(map, key);
    }

    /**
     * Stores the account's toString, which getAccount later splits on a colon, so that text must
     * contain a colon with text after it. A null account writes nothing.
     */
    private void put(String key, Account compte) {
        if (compte != null) {
            map.put(key, compte.toString());
        }
    }

    private Account getAccount(String key) {
        return getAccount(map, key);
    }

    /**
     * Rebuilds an account with id -1 from the trimmed parts before and after the first colon, so "
     * 6100 : Frais " gives 6100 and Frais. Text without a colon throws
     * ArrayIndexOutOfBoundsException, and any parts after a second colon are ignored.
     */
    public static Account getAccount(Map<String, String> map, String key) {
        if (map.containsKey(key) && !ConvertUtils.isBlank(map.get(key))) {
            String t[] = map.get(key).split(":");
            return new AccountImpl(Long.valueOf(-1L), t[0].trim(), t[1].trim());
        } else {
            return null;
        }
    }

    /**
     * Returns the stored text unparsed, or null when it is missing or blank.
     */
    public String getOldOtherAllowancesAccountValue() {
        if (map.containsKey(OLD_OTHER_ALLOWANCES_ACCOUNT) && !ConvertUtils.isBlank(map.get(OLD_OTHER_ALLOWANCES_ACCOUNT))) {
            return map.get(OLD_OTHER_ALLOWANCES_ACCOUNT);
        } else {
            return null;
        }
    }

    /**
     * Missing or blank text gives null; a conversion failure is rethrown as the unchecked
     * IsManFatalException with the same message.
     */
    public static Wage get(Map<String, String> map, String key) {
        if (map.containsKey(key) && !ConvertUtils.isBlank(map.get(key))) {
            try {
                return Wage.getInstance(map.get(key));
            } catch (IsManTypeConversionException e) {
                throw new IsManFatalException(e.getMessage());
            }
        } else {
            return null;
        }
    }
}
