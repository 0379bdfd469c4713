/*
 * Models one budget worksheet, a set of entries for one nature, city or department and title
 * within a budget, and the lifecycle those entries go through. A worksheet must be sealed before
 * it can be activated, and sealing requires at least one entry, each with an amount and a
 * budgetable. activate, deactivate and undoActivation pass the call on to every entry and record
 * the change in the activation stamp, the activation counter and the audit trail. The totals,
 * equality, hashing, ordering and labels are all built from the same fields: budget, nature, city,
 * department, type and title.
 */
package biz.raldanix.budget;

import biz.raldanix.base.AuditableBean;
import biz.raldanix.base.Department;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManUserMissingException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.DatedStamp;
import biz.raldanix.util.Money;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

public class Worksheet extends AuditableBean {

    private static final long serialVersionUID = -3996485287895970793L;
    /**
     * The constructor passes this id to the key type, so every new worksheet is tagged with it.
     */
    public static int         ENTITY_ID        = 10082;

    /**
     * getLazyAssociation matches LAZY_ENTRIES ignoring case, but the nature constants are compared
     * exactly, case included, by the isNature methods and the display order.
     */
    public static final String LAZY_ENTRIES          = "entries",
                               AMORTIZATION_GROUP_CODE  = "062", // code de groupe de comptes - dotations aux amortissements
                               NATURE_EXPENSES          = "D\u00e9penses",
                               NATURE_REVENUES          = "Revenus",
                               NATURE_AMORTIZATIONS     = "Amortissements",
                               NATURE_INVESTMENTS       = "Investissements";

    private Budget             budget;
    private String             city;                   // when blank, the department's city is used by default
    private Department         department;
    private String             type;                   // budget entry type, eg. 'Expense account', 'Account group'
    private String             nature;                 // budget entry nature, eg. expenses, amortizations, ...
    private boolean            entriesCalculated;
    private String             title;
    private DatedStamp         seal;
    private DatedStamp         activatedStamp;
    /**
     * Zero means the next activate is a first activation, which records activationTotalAmount and
     * creates a new stamp; undoActivation sets it back to zero.
     */
    private int                activationCounter;
    private double             activationTotalAmount;  // entries total taken at first activation
    private double             targetAmount;
    private boolean            targetSoft;

    /**
     * Stays null until setEntries or insert is called; insert creates it as a TreeSet, so entries
     * added that way are kept in Entry's natural order.
     */
    private Collection<Entry>  entries;


    /** Creates a new, empty, unsaved Budget Worksheet. */
    public Worksheet(){

        super();
        setKeyType(new EntityType(ENTITY_ID));
    }


    /**
     * @return the budget
     */
    public Budget getBudget(){

        return budget;
    }

    /**
     * @param budget the budget to set
     */
    public void setBudget(Budget budget){

        this.budget = budget;
    }

    /**
     * @return the city
     */
    public String getCity(){

        return city;
    }

    /**
     * @param city the city to set
     */
    public void setCity(String city){

        this.city = city;
    }

    /**
     * @return the city, or the department's city when no city is set
     */
    public String getCityDefault(){

        // Falls back only when the own city is blank and the department's city is not. For
        // example, city "" with a department city "Nord" gives "Nord"; if both are blank, the own
        // city is returned unchanged, even if null or blank.
        return (ConvertUtils.isBlank(city) && department != null && !ConvertUtils.isBlank(department.getCity())) ? department.getCity() : city;
    }

    /**
     * @return the department
     */
    public Department getDepartment(){

        return department;
    }

    /**
     * @param department the department to set
     */
    public void setDepartment(Department department){

        this.department = department;
    }

    /**
     * @return the type in text
     */
    public String getType(){

        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type){

        this.type = type;
    }

    public boolean isTypeAccount(){

        // Ignores case, unlike the nature checks, which are case-sensitive.
        return (type != null && "Expense account".equalsIgnoreCase(type));
    }

    public boolean isTypeAccountGroup(){

        return (type != null && "Account group".equalsIgnoreCase(type));
    }

    /**
     * @return the entry title
     */
    public String getTitle(){

        return title;
    }

    /**
     * @param title the entry title to set
     */
    public void setTitle(String title){

        this.title = title;
    }

    /**
     * @return the Nature in text
     */
    public String getNature(){

        return nature;
    }

    /**
     * @param nature the Nature to set
     */
    public void setNature(String nature){

        this.nature = nature;
    }

    public boolean isNatureExpense(){

        return (nature != null && NATURE_EXPENSES.equals(nature));
    }

    public boolean isNatureAmortization(){

        return (nature != null && NATURE_AMORTIZATIONS.equals(nature));
    }

    public boolean isNatureInvestment(){

        return (nature != null && NATURE_INVESTMENTS.equals(nature));
    }

    public boolean isNatureRevenue(){

        return (nature != null && NATURE_REVENUES.equals(nature));
    }

    public int getNatureDisplayOrder(){

        return getNatureDisplayOrder(nature);
    }

    public static int getNatureDisplayOrder(String natureName){

        // A null or unknown nature gets 9, which sorts it after the four known natures. compareTo
        // appends this number to its sort key, so a worksheet's nature orders it within its
        // budget.
        int order = 9;
        if (NATURE_INVESTMENTS.equals(natureName)) {
            order = 0; // id 0: investments
        } else if (NATURE_REVENUES.equals(natureName)) {
            order = 1; // id 1: revenues
        } else if (NATURE_EXPENSES.equals(natureName)) {
            order = 2; // id 2: expenses
        } else if (NATURE_AMORTIZATIONS.equals(natureName)) {
            order = 3; // id 3: amortizations
        }
        return order;
    }

    /**
     * @return whether or not entries have been calculated
     */
    public boolean isEntriesCalculated(){

        return entriesCalculated;
    }

    /**
     * @param calculated whether or not entries have been calculated
     */
    public void setEntriesCalculated(boolean calculated){

        entriesCalculated = calculated;
    }

    /**
     * @return the entries' collection no special order<br>
     * or null if this worksheet has none
     */
    public Collection<Entry> getEntries(){

        return entries;
    }

    /**
     * @param entries the entries to set
     */
    public void setEntries(Collection<Entry> entries){

        this.entries = entries;
    }

    /**
     * @return entries in their natural order
     */
    public Collection<Entry> getEntriesSorted(){

        // Always returns a new list, which is empty rather than null when there are no entries, so
        // sorting it leaves the worksheet's own collection untouched.
        ArrayList<Entry> list = new ArrayList<Entry>();
        if (entries != null) {
            list.addAll(entries);
            Collections.sort(list);
        }
        return list;
    }

    /**
     * Insert an Entry in this worksheet only if<br>
     * a same entry is not present
     * @param entry
     */
    public void insert(Entry entry){

        if (entry != null) {
            // Created lazily on the first insert; a TreeSet needs Entry to be comparable.
            if (entries == null) {
                entries = new TreeSet<Entry>();
            }
            // Duplicates are judged by Entry.sameAs, not equals, and an entry that matches one
            // already present is dropped without any error.
            if (!has(entry)) {
                entries.add(entry);
            }
        }
    }

    /**
     * @param entry
     * @return whether or not a comparable entry exists in this worksheet
     * Entry method 'sameAs' not to be confused with equals
     */
    public boolean has(Entry entry){

        boolean has = false;
        if (entry != null && entries != null && !entries.isEmpty()) {
            // The loop condition stops at the first match, so the scan is linear and ends early.
            for (Iterator<Entry> iterator = entries.iterator(); iterator.hasNext() && !has;) {
                has = entry.sameAs(iterator.next());
            }
        }
        return has;
    }

    /**
     * @return the target amount
     */
    public double getTargetAmount(){

        return targetAmount;
    }

    /**
     * @param targetAmount the target amount to set
     */
    public void setTargetAmount(double targetAmount){

        this.targetAmount = targetAmount;
    }

    /**
     * @return whether or not targeted amount is soft
     */
    public boolean isTargetSoft(){

        return targetSoft;
    }

    /**
     * @param soft whether or not targeted amount is soft
     */
    public void setTargetSoft(boolean soft){

        targetSoft = soft;
    }

    public boolean isActivated(){

        return (activatedStamp != null && activatedStamp.isStamped());
    }

    public boolean isDeactivated(){

        return (activatedStamp != null && !activatedStamp.isStamped() && activatedStamp.getBy() != null);
    }

    public double getActivationTotalAmount(){

        return activationTotalAmount;
    }

    public void setActivationTotalAmount(double amount){

        activationTotalAmount = amount;
    }

    /**
     * @return the entries total taken at first activation, in the budget's currency
     */
    public Money getActivationTotal(){

        return new Money(activationTotalAmount, budget.getCurrencyCode());
    }

    public int getActivationCounter(){

        return activationCounter;
    }

    public void setActivationCounter(int counter){

        activationCounter = counter;
    }

    public boolean isFirstActivation(){

        return (activationCounter == 0);
    }

    public DatedStamp getActivatedStamp(){

        return activatedStamp;
    }

    public void setActivatedStamp(DatedStamp stamp){

        activatedStamp = stamp;
    }

    public boolean isSealed(){

        return (seal != null && seal.isStamped());
    }

    public DatedStamp getSeal(){

        return seal;
    }

    public void setSeal(DatedStamp seal){

        this.seal = seal;
    }

    public void seal(String user) throws IsManException, IsManUserMissingException, BudgetSealedException{

        // The checks run in a fixed order: a blank user, then an existing seal, then the entries.
        // A null entry, a null amount or a null budgetable fails with the same message key as an
        // empty worksheet.
        if (ConvertUtils.isBlank(user)) {
            throw new IsManUserMissingException();
        }
        if (isSealed()) {
            throw new BudgetSealedException();
        }
        if (entries != null && !entries.isEmpty()) {
            boolean error = false;
            for (Iterator<Entry> iterator = entries.iterator(); iterator.hasNext() && !error;) {
                Entry entry = iterator.next();
                error = (entry == null || entry.getAmount() == null || entry.getBudgetable() == null);
            }
            if (error) {
                throw new IsManException("error.budget.hasNoEntries");
            }
        } else {
            throw new IsManException("error.budget.hasNoEntries");
        }
        // A fresh stamped instance replaces any previous seal, including one that unseal left
        // unstamped.
        seal = DatedStamp.getStampedInstance(user);
        insertAuditTrail(user, "audittrail.budget.worksheet.closed");
    }

    public void unseal(String user) throws IsManUserMissingException, BudgetActivatedException, BudgetNotSealedException, BudgetDeactivatedException{

        // Activation and deactivation are checked before the seal itself, so an activated
        // worksheet reports BudgetActivatedException rather than any user error.
        if (isActivated()) {
            throw new BudgetActivatedException();
        }
        if (isDeactivated()) {
            throw new BudgetDeactivatedException();
        }
        if (!isSealed()) {
            throw new BudgetNotSealedException();
        }
        if (ConvertUtils.isBlank(user)) {
            throw new IsManUserMissingException();
        }
        // The existing seal object is reused rather than discarded: it is marked unstamped and
        // records who reopened it and when, and isSealed returns false afterwards.
        seal.setStamped(false);
        seal.setBy(user);
        seal.setDate(Calendar.getInstance().getTime());
        insertAuditTrail(user, "audittrail.budget.worksheet.reopened");
    }

    public void activate(String user) throws IsManException, BudgetNotSealedException, IsManUserMissingException, BudgetActivatedException{

        if (isActivated()) {
            throw new BudgetActivatedException();
        }
        if (!isSealed()) {
            throw new BudgetNotSealedException();
        }
        if (ConvertUtils.isBlank(user)) {
            throw new IsManUserMissingException();
        }
        // With no entries, activate passes every check but does nothing: no stamp is set, the
        // counter stays the same and no audit trail is written.
        if (entries != null && !entries.isEmpty()) {
            for (Iterator<Entry> i = entries.iterator(); i.hasNext();) {
                Entry entry = i.next();
                entry.activate(user);
            }
            // On a first activation the entries total is captured before stamping, and
            // getActivationTotal later reports it. A reactivation signs the existing stamp
            // instead, which relies on that stamp having been created by an earlier first
            // activation.
            if (isFirstActivation()) {
                activationTotalAmount = getEntriesTotalAmount();
                insertAuditTrail(user, "audittrail.budget.worksheet.activated");
                activatedStamp = DatedStamp.getStampedInstance(user);
            } else {
                insertAuditTrail(user, "audittrail.budget.worksheet.reactivated");
                activatedStamp.sign(user);
            }
            // Increments on every activation that has entries; isFirstActivation reads it.
            activationCounter++;
        }
    }

    public void deactivate(String user) throws BudgetNotActivatedException, IsManUserMissingException{

        if (!isActivated()) {
            throw new BudgetNotActivatedException();
        }
        if (ConvertUtils.isBlank(user)) {
            throw new IsManUserMissingException();
        }
        // As with activate, a worksheet without entries is left untouched and no audit trail is
        // written.
        if (entries != null && !entries.isEmpty()) {
            for (Iterator<Entry> i = entries.iterator(); i.hasNext();) {
                Entry entry = i.next();
                entry.deactivate(user);
            }
            activatedStamp.unsign(user);
            insertAuditTrail(user, "audittrail.budget.worksheet.deactivated");
        }
    }

    public void undoActivation(String user) throws BudgetNotActivatedException, IsManUserMissingException, BudgetExpensesBegunException{

        if (!isActivated()) {
            throw new BudgetNotActivatedException();
        }
        if (ConvertUtils.isBlank(user)) {
            throw new IsManUserMissingException();
        }
        // Every entry undoes its own activation before the stamp is reset. Since the counter then
        // returns to zero, the next activate takes a new total and creates a new stamp.
        for (Iterator<Entry> i = entries.iterator(); i.hasNext();) {
            Entry entry = i.next();
            entry.undoActivation(user);
        }
        activatedStamp.reset();
        // As with the budget, the counter goes back to 0, so the next activate is a first one.
        activationCounter = 0;
        insertAuditTrail(user, "audittrail.budget.worksheet.undoactivation");
    }

    /**
     * Does nothing with the amendment; the entries and totals are left unchanged.
     */
    public void amend(Amendment amendment){
        // no-op
    }

    /**
     * @return cumulated amount (in means of budget's currency)
     */
    public double getEntriesTotalAmount(){

        // Adds the raw amounts with no currency conversion, and needs every entry to have a
        // non-null amount, which seal checks. For example, entries of 100.0 and 250.5 give 350.5,
        // and no entries give 0.
        double total = 0;
        if (entries != null) {
            for (Iterator<Entry> i = entries.iterator(); i.hasNext();) {
                Entry entry = i.next();
                total += entry.getAmount().getAmount();
            }
        }
        return total;
    }

    public Money getEntriesTotal(){

        // Needs a budget to be set, because the currency code comes from it; the same holds for
        // getActivationTotal and getEntriesTotalBalance.
        return new Money(getEntriesTotalAmount(), budget.getCurrencyCode());
    }

    /**
     * @return cumulated balance (in means of budget's currency)
     */
    public double getEntriesTotalBalanceAmount(){

        // Entries with a null balance add nothing. For example, balances of 40, null and -10 give
        // 30.
        double total = 0;
        if (entries != null) {
            for (Iterator<Entry> i = entries.iterator(); i.hasNext();) {
                Entry entry = i.next();
                Money balance = entry.getBalance();
                if (balance != null) {
                    total += balance.getAmount();
                }
            }
        }
        return total;
    }

    public Money getEntriesTotalBalance(){

        return new Money(getEntriesTotalBalanceAmount(), budget.getCurrencyCode());
    }

    @Override
    public Object[] getLazyAssociation(String set) throws NoSuchMethodException{

        // Matches "entries" in any case and returns the collection wrapped in a one-element array,
        // possibly holding null; any other name is passed to the parent class.
        return LAZY_ENTRIES.equalsIgnoreCase(set) ? new Object[]{entries} : super.getLazyAssociation(set);
    }

    /**
     * Per convention database persistent objects are equals<br>
     * if they actually have the same identifier.
     */
    @Override
    public boolean equals(Object object){

        // short-circuit compares stop at the first false condition
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        final Worksheet worksheet = (Worksheet) object;
        // A persistent worksheet whose key matches is equal at once. Otherwise nature, budget,
        // city, department, title and type are compared, and this worksheet's nature, budget and
        // title must not be null, since equals is called on them.
        return (this.isPersistent() && this.getKey().equals(worksheet.getKey())) ? true
                : (this.getNature().equals(worksheet.getNature()) && this.getBudget().equals(worksheet.getBudget())
                        && (this.getCity() != null ? this.getCity().equals(worksheet.getCity()) : worksheet.getCity() == null)
                        && (this.getDepartment() != null ? this.getDepartment().equals(worksheet.getDepartment()) : worksheet.getDepartment() == null)
                        && (this.getTitle().equals(worksheet.getTitle()))
                        && (this.getType() != null ? this.getType().equals(worksheet.getType()) : worksheet.getType() == null));
    }

    @Override
    public int hashCode(){

        // Mixes budget, city, department, type, nature and title with a multiplier of 79 and
        // ignores the key. Budget and title must not be null here.
        int hashCode = getBudget().hashCode();
        hashCode = 79 * hashCode + (getCity() != null ? getCity().hashCode() : 0);
        hashCode = 79 * hashCode + (getDepartment() != null ? getDepartment().hashCode() : 0);
        hashCode = 79 * hashCode + (getType() != null ? getType().hashCode() : 0);
        hashCode = 79 * hashCode + (getNature() != null ? getNature().hashCode() : 0);
        hashCode = 79 * hashCode + getTitle().hashCode();
        return hashCode;
    }

    /**
     * A natural order comparison between two worksheets on budget title,<br>
     * nature display order, city, department and title, using a French collator;<br>
     * worksheets of different budgets are compared in reverse order
     * @param object
     * @return {@inheritDoc}
     */
    @Override
    public int compareTo(Object object){

        final Worksheet worksheet = (Worksheet) object;

        // The key is the budget title, a space, the nature's display order, then the city, or the
        // department's city when the own city is blank, then the department name or " _ " when
        // there is no department, then the title. For example, budget "Main", revenues, a blank
        // city and a department "Ops" located in "Nord", with title "Fuel", gives "Main
        // 1NordOpsFuel".
        String leftKey = budget.getTitle().concat(" ").concat(String.valueOf(getNatureDisplayOrder())).concat(ConvertUtils.isBlank(city) ? "" : city);
        if (department != null) {
            if (ConvertUtils.isBlank(city) && !ConvertUtils.isBlank(department.getCity())) {
                leftKey = leftKey.concat(department.getCity());
            }
            leftKey = leftKey.concat(department.getName());
        } else {
            leftKey = leftKey.concat(" _ ");
        }
        leftKey = leftKey.concat(title);

        // Builds the other worksheet's key the same way, so both sides are compared on equal
        // terms; its budget, and its department when present, must not be null.
        String rightKey = worksheet.getBudget().getTitle().concat(" ").concat(String.valueOf(worksheet.getNatureDisplayOrder())).concat(ConvertUtils.isBlank(worksheet.getCity()) ? "" : worksheet.getCity());
        if (worksheet.getDepartment() != null) {
            if (ConvertUtils.isBlank(worksheet.getCity()) && !ConvertUtils.isBlank(worksheet.getDepartment().getCity())) {
                rightKey = rightKey.concat(worksheet.getDepartment().getCity());
            }
            rightKey = rightKey.concat(worksheet.getDepartment().getName());
        } else {
            rightKey = rightKey.concat(" _ ");
        }
        rightKey = rightKey.concat(worksheet.getTitle());

        // When the budget titles are equal, the keys compare in ascending French collation. When
        // they differ, the comparison is reversed, so budgets sort in descending title order while
        // the worksheets within each budget stay in ascending order.
        Collator collator = Collator.getInstance(Locale.FRENCH);
        return budget.getTitle().equals(worksheet.getBudget().getTitle()) ? collator.compare(leftKey, rightKey)
                : collator.compare(rightKey, leftKey);
    }

    public String getDetailedLabel(){

        // The nature must not be null when the city is set, because concat is called on it. For
        // example, nature "Revenus", a blank city, and a department "Ops" located in "Nord", with
        // title "Fuel", gives "Revenus: Nord - Ops, Fuel".
        String label = ConvertUtils.isBlank(city) ? nature : nature.concat(": ").concat(city);
        if (department != null) {
            if (ConvertUtils.isBlank(city) && !ConvertUtils.isBlank(department.getCity())) {
                label = label.concat(": ").concat(department.getCity());
            }
            // If the label is still blank at this point, the department name starts it without a
            // separator.
            label = ConvertUtils.isBlank(label) ? department.getName() : label.concat(" - ").concat(department.getName());
        }
        // If no label has been built, only the title is returned; otherwise the title is added
        // after a comma.
        return ConvertUtils.isBlank(label) ? title : label.concat(", ").concat(title);
    }
}
