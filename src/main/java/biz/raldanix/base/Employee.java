/*
 * Models an employee as a payee: identity and civil data, employment type and dates, pay and
 * allowance amounts, insurance, sanctions and ten collections of HR records. Each record
 * collection is null until set or until the matching insert overload creates an ArrayList, and
 * remove finds the right collection by the record's runtime class. Display names come from the
 * static fullName, which getName, getFullName, getText, sameAs and compareTo all build on, so a
 * change there changes matching, ordering and the posted text at once. getLazyAssociation maps a
 * field name to one association and defers the rest to the superclass.
 */
package biz.raldanix.base;

import biz.raldanix.account.Account;
import biz.raldanix.account.Wage;
import biz.raldanix.hr.Absence;
import biz.raldanix.hr.EmployeeContact;
import biz.raldanix.hr.EmployeeEducation;
import biz.raldanix.hr.EmployeeFamily;
import biz.raldanix.hr.EmployeePhoto;
import biz.raldanix.hr.EmployeeRecordImpl;
import biz.raldanix.hr.EmployeeReference;
import biz.raldanix.hr.EmployeeSkill;
import biz.raldanix.hr.EmployeeWorkExperience;
import biz.raldanix.hr.SpokenLanguage;
import biz.raldanix.hr.TimeBenefit;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class Employee extends PayeeImpl implements Comparable {
    /**
     * Public and not final; both constructors read it to stamp the key type, so reassigning it
     * changes the type of employees created afterwards.
     */
    public static int ENTITY_ID = 2010;
    private static final long serialVersionUID = -1939870847249630198L;
    /**
     * These match the Gender constant names, which isMale and isFemale compare against ignoring
     * case.
     */
    public static final String GENDER_MALE = "M";
    public static final String GENDER_FEMALE = "F";

    public static final String MARRIED_STATUS = "married";
    public static final String DIVORCED_STATUS = "divorced";
    public static final String SINGLE_STATUS = "single";
    public static final String WIDOWED_STATUS = "widowed";
    public static final String UNION_LIBRE_STATUS = "union libre";

    /**
     * Values of the free-text type field; the isType predicates compare ignoring case, so
     * "Regulier" counts as full time, and any other text, or null, matches none of them.
     */
    public static final String TYPE_FULLTIME = "regulier";
    public static final String TYPE_TEMPORARY = "temporaire";
    public static final String TYPE_INTERN = "stagiaire";
    public static final String TYPE_CONTRACT = "contractuel";
    public static final String TYPE_CONSULTANT = "consultant";

    /**
     * Field names accepted by getLazyAssociation, matched ignoring case.
     */
    public static final String LAZY_ABSENCES = "absences";
    public static final String LAZY_TIME_BENEFITS = "timeBenefits";
    public static final String LAZY_PHOTOS = "photos";
    public static final String LAZY_DEPARTMENT = "department";
    public static final String LAZY_OTHER_ALLOWANCES_EXPENSE_ACCOUNT = "otherAllowancesExpenseAccount";

    private String prefix;
    private String firstName;
    private String middleName;
    private String lastName;
    private String suffix;
    private Gender gender;
    private String title;
    private Date birthDate;
    private String birthPlace;
    private String nationality;
    private MaritalStatus maritalStatus;
    private Wage salary;
    private boolean signer;
    private String sigMacroId;

    private String type;
    private Date hiredDate;
    private Date terminatedDate;
    private Department department;

    private Wage allowances;
    private Wage otherAllowances;
    private boolean otherAllowancesActivated;
    private String otherAllowancesDescription;
    private String otherAllowancesNote;
    private Account otherAllowancesExpenseAccount;
    private boolean subsidized;
    private Money fixedSubsidyAmount;

    private String insurancePlan;
    private Date insuranceEffectiveDate;
    private boolean insuranceFamilyIncluded;

    /**
     * Only the expiration date decides isSanctioned; hours and reason are not read by any method
     * here besides their getters.
     */
    private double sanctionHours;
    private Date sanctionExpirationDate;
    private String reasonForSanction;

    /**
     * Record collections are null until loaded or until the first insert of their kind, so readers
     * must check for null, as getEmployeePhoto and remove do.
     */
    private Collection<EmployeeContact> contacts;
    private Collection<EmployeeSkill> skills;
    private Collection<SpokenLanguage> languages;
    private Collection<EmployeeReference> references;
    private Collection<EmployeeEducation> educations;
    private Collection<EmployeeWorkExperience> experiences;
    private Collection<EmployeeFamily> dependants;
    private Collection<TimeBenefit> timeBenefits;
    private Collection<Absence> absences;
    private Collection<EmployeePhoto> photos;


    public Employee() {
        super();
        // Stamps the entity type through the superclass setter, so each employee built here
        // carries ENTITY_ID as its key type.
        super.setKeyType(new EntityType(ENTITY_ID));
    }

    /**
     * Partial employee for the search listing (EmployeeVB select new): the identification holds
     * only its number and the department only its name and city.
     */
    public Employee(Long key, String firstName, String middleName, String lastName, String title, String type,
                    Date birthDate, boolean active, boolean managed, Date hiredDate, Date terminatedDate,
                    Wage salary, String idNumber, String deptName, String deptCity) {
        // Fills only the columns a search row selects; collections, gender, marital status and the
        // allowance fields stay at their defaults.
        super(key);
        super.setKeyType(new EntityType(ENTITY_ID));
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
        this.title = title;
        this.type = type;
        this.birthDate = birthDate;
        // active and managed are inherited fields, assigned directly rather than through a setter.
        this.active = active;
        this.managed = managed;
        this.hiredDate = hiredDate;
        this.terminatedDate = terminatedDate;
        this.salary = salary;
        // A null id number leaves identification untouched rather than building an empty one; a
        // non-null one yields an identification holding only that number, which sameAs then
        // compares.
        if (idNumber != null) {
            this.identification = new Identification(idNumber);
        }
        // Built only when a name came back, so a null name with a non-null city drops the city.
        if (deptName != null) {
            this.department = new Department();
            this.department.setName(deptName);
            this.department.setCity(deptCity);
        }
    }

    
	public String getPrefix() {
		return prefix;
	}


	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}


	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName=firstName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getLastName() {
		return lastName;
	}


	public void setLastName(String lastName) {
		this.lastName=lastName;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}


	/**
	 * @return the gender
	 */
	public Gender getGender() {
		return gender;
	}

	/**
	 * @param gender the gender to set
	 */
	public void setGender(Gender gender) {
		this.gender = gender;
	}


	/**
	 * @return true if male
	 */
	public boolean isMale() {
		// Enum toString gives the constant name, M or F, which is compared to GENDER_MALE ignoring
		// case; a null gender is neither male nor female.
		return gender == null ? false: gender.toString().equalsIgnoreCase(GENDER_MALE);
	}
	
	/**
	 * @return true if female
	 */
	public boolean isFemale() {
		return gender == null ? false: gender.toString().equalsIgnoreCase(GENDER_FEMALE);
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}


	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}


	public Date getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}

	public String getBirthPlace() {
		return birthPlace;
	}

	public void setBirthPlace(String birthPlace) {
		this.birthPlace = birthPlace;
	}

	public String getNationality() {
		return nationality;
	}

	public void setNationality(String nationality) {
		this.nationality = nationality;
	}

	public MaritalStatus getMaritalStatus() {
		return maritalStatus;
	}

	public void setMaritalStatus(MaritalStatus maritalStatus) {
		this.maritalStatus = maritalStatus;
	}


	/**
	 * @return true if single
	 */
	public boolean isSingle() {
		// Identity tests on the enum; a null marital status makes all five predicates false.
		return maritalStatus == MaritalStatus.Single;
	}
	
	
	/**
	 * @return true if married
	 */
	public boolean isMarried() {
		return maritalStatus == MaritalStatus.Married;
	}

	/**
	 * @return true if divorced
	 */
	public boolean isDivorced() {
		return maritalStatus == MaritalStatus.Divorced;
	}
	
	/**
	 * @return true if widowed
	 */
	public boolean isWidowed() {
		return maritalStatus == MaritalStatus.Widowed;
	}

	/**
	 * @return true if living in a common-law union (union libre)
	 */
	public boolean isInLivingRelationship() {
		return maritalStatus == MaritalStatus.UnionLibre;
	}


	/**
	 * @return the salary
	 */
	public Wage getSalary() {
		return salary;
	}


	/**
	 * @param salary the salary to set
	 */
	public void setSalary(Wage salary) {
		this.salary = salary;
	}


	/**
	 * @return the signer
	 */
	public boolean isSigner() {
		return signer;
	}


	/**
	 * @param signer the signer to set
	 */
	public void setSigner(boolean signer) {
		this.signer = signer;
	}

	public String getSigMacroId() {
		return sigMacroId;
	}

	public void setSigMacroId(String sigMacroId) {
		this.sigMacroId = sigMacroId;
	}

	/**
	 * @return age in whole years, from the birth date
	 */
	public int getAge() {
		return ConvertUtils.getAge(birthDate);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isTypeFulltime() {
		return TYPE_FULLTIME.equalsIgnoreCase(type);
	}

	public boolean isTypeTemporary() {
		return TYPE_TEMPORARY.equalsIgnoreCase(type);
	}

	public boolean isTypeIntern() {
		return TYPE_INTERN.equalsIgnoreCase(type);
	}

	public boolean isTypeContract() {
		return TYPE_CONTRACT.equalsIgnoreCase(type);
	}

	public boolean isTypeConsultant() {
		return TYPE_CONSULTANT.equalsIgnoreCase(type);
	}

	public Date getHiredDate() {
		return hiredDate;
	}

	public void setHiredDate(Date hiredDate) {
		this.hiredDate = hiredDate;
	}

	public Date getTerminatedDate() {
		return terminatedDate;
	}

	public void setTerminatedDate(Date terminatedDate) {
		this.terminatedDate = terminatedDate;
	}

	/**
	 * @return years of service since the hired date
	 */
	public Float getSeniority() {
		return ConvertUtils.getAge(hiredDate, 2, false);
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	/**
	 * @return the salary as an hourly rate, on the department's hours per week
	 */
	public Money getSalaryHourly() {
		// A null salary gives null rather than zero; otherwise the Wage computes the rate from
		// this employee.
		return salary == null ? null : salary.getHourly(this);
	}

	public Wage getAllowances() {
		return allowances;
	}

	public void setAllowances(Wage allowances) {
		this.allowances = allowances;
	}

	public Wage getOtherAllowances() {
		return otherAllowances;
	}

	public void setOtherAllowances(Wage otherAllowances) {
		this.otherAllowances = otherAllowances;
	}

	public boolean isOtherAllowancesActivated() {
		return otherAllowancesActivated;
	}

	public void setOtherAllowancesActivated(boolean otherAllowancesActivated) {
		this.otherAllowancesActivated = otherAllowancesActivated;
	}

	public String getOtherAllowancesDescription() {
		return otherAllowancesDescription;
	}

	public void setOtherAllowancesDescription(String otherAllowancesDescription) {
		this.otherAllowancesDescription = otherAllowancesDescription;
	}

	public String getOtherAllowancesNote() {
		return otherAllowancesNote;
	}

	public void setOtherAllowancesNote(String otherAllowancesNote) {
		this.otherAllowancesNote = otherAllowancesNote;
	}

	public Account getOtherAllowancesExpenseAccount() {
		return otherAllowancesExpenseAccount;
	}

	public void setOtherAllowancesExpenseAccount(Account otherAllowancesExpenseAccount) {
		this.otherAllowancesExpenseAccount = otherAllowancesExpenseAccount;
	}

	public boolean isSubsidized() {
		return subsidized;
	}

	public void setSubsidized(boolean subsidized) {
		this.subsidized = subsidized;
	}

	public Money getFixedSubsidyAmount() {
		return fixedSubsidyAmount;
	}

	public void setFixedSubsidyAmount(Money fixedSubsidyAmount) {
		this.fixedSubsidyAmount = fixedSubsidyAmount;
	}

	public String getInsurancePlan() {
		return insurancePlan;
	}

	public void setInsurancePlan(String insurancePlan) {
		this.insurancePlan = insurancePlan;
	}

	public Date getInsuranceEffectiveDate() {
		return insuranceEffectiveDate;
	}

	public void setInsuranceEffectiveDate(Date insuranceEffectiveDate) {
		this.insuranceEffectiveDate = insuranceEffectiveDate;
	}

	public boolean isInsuranceFamilyIncluded() {
		return insuranceFamilyIncluded;
	}

	public void setInsuranceFamilyIncluded(boolean insuranceFamilyIncluded) {
		this.insuranceFamilyIncluded = insuranceFamilyIncluded;
	}

	public double getSanctionHours() {
		return sanctionHours;
	}

	public void setSanctionHours(double sanctionHours) {
		this.sanctionHours = sanctionHours;
	}

	public Date getSanctionExpirationDate() {
		return sanctionExpirationDate;
	}

	public void setSanctionExpirationDate(Date sanctionExpirationDate) {
		this.sanctionExpirationDate = sanctionExpirationDate;
	}

	public String getReasonForSanction() {
		return reasonForSanction;
	}

	public void setReasonForSanction(String reasonForSanction) {
		this.reasonForSanction = reasonForSanction;
	}

	/**
	 * @return true while the sanction runs on that date: up to and including its expiration date
	 */
	public boolean isSanctioned(Date onThisDate) {
		// A null expiration date means no sanction and is decided before the date helper is
		// called, so onThisDate is passed on only when an expiration exists.
		return sanctionExpirationDate != null && ConvertUtils.dateOnOrBeforeTarget(onThisDate, sanctionExpirationDate);
	}

	/* RECORDS */

	public Collection<EmployeeContact> getContacts() {
		return contacts;
	}

	public void setContacts(Collection<EmployeeContact> contacts) {
		this.contacts = contacts;
	}

	public Collection<EmployeeSkill> getSkills() {
		return skills;
	}

	public void setSkills(Collection<EmployeeSkill> skills) {
		this.skills = skills;
	}

	public Collection<SpokenLanguage> getLanguages() {
		return languages;
	}

	public void setLanguages(Collection<SpokenLanguage> languages) {
		this.languages = languages;
	}

	public Collection<EmployeeReference> getReferences() {
		return references;
	}

	public void setReferences(Collection<EmployeeReference> references) {
		this.references = references;
	}

	public Collection<EmployeeEducation> getEducations() {
		return educations;
	}

	public void setEducations(Collection<EmployeeEducation> educations) {
		this.educations = educations;
	}

	public Collection<EmployeeWorkExperience> getExperiences() {
		return experiences;
	}

	public void setExperiences(Collection<EmployeeWorkExperience> experiences) {
		this.experiences = experiences;
	}

	public Collection<EmployeeFamily> getDependants() {
		return dependants;
	}

	public void setDependants(Collection<EmployeeFamily> dependants) {
		this.dependants = dependants;
	}

	public Collection<TimeBenefit> getTimeBenefits() {
		return timeBenefits;
	}

	public void setTimeBenefits(Collection<TimeBenefit> timeBenefits) {
		this.timeBenefits = timeBenefits;
	}

	public Collection<Absence> getAbsences() {
		return absences;
	}

	public void setAbsences(Collection<Absence> absences) {
		this.absences = absences;
	}

	public Collection<EmployeePhoto> getPhotos() {
		return photos;
	}

	public void setPhotos(Collection<EmployeePhoto> photos) {
		this.photos = photos;
	}

	/**
	 * @return the face photo, otherwise the first photo, or null when there is none
	 */
	public EmployeePhoto getEmployeePhoto() {
		// Scans in the collection's iteration order and keeps the first photo whose angle is Face;
		// with angles X, Face, Face, where X is any other angle, the second entry is returned, and
		// with no Face photo the first entry is returned whatever its angle.
		EmployeePhoto photo = null;
		if (photos != null && !photos.isEmpty()) {
			for (EmployeePhoto myPhoto: photos) {
				if (myPhoto.getAngle() == EmployeePhoto.Angle.Face) {
					photo = myPhoto;
					break;
				}
			}
			if (photo == null) { photo = photos.iterator().next(); }
		}
		return photo;
	}

	/*
	 * A new record is added as it comes: it has no key yet, so it cannot be compared. The caller
	 * links it to this employee.
	 */

	public void insert(EmployeeContact contact) {
		// ArrayList created on first use; duplicates are accepted and nothing is sorted, so the
		// order is insertion order.
		if (contacts == null) { contacts = new ArrayList<EmployeeContact>(); }
		contacts.add(contact);
	}

	public void insert(EmployeeSkill skill) {
		if (skills == null) { skills = new ArrayList<EmployeeSkill>(); }
		skills.add(skill);
	}

	public void insert(SpokenLanguage language) {
		if (languages == null) { languages = new ArrayList<SpokenLanguage>(); }
		languages.add(language);
	}

	public void insert(EmployeeReference reference) {
		if (references == null) { references = new ArrayList<EmployeeReference>(); }
		references.add(reference);
	}

	public void insert(EmployeeEducation education) {
		if (educations == null) { educations = new ArrayList<EmployeeEducation>(); }
		educations.add(education);
	}

	public void insert(EmployeeWorkExperience experience) {
		if (experiences == null) { experiences = new ArrayList<EmployeeWorkExperience>(); }
		experiences.add(experience);
	}

	public void insert(EmployeeFamily dependant) {
		if (dependants == null) { dependants = new ArrayList<EmployeeFamily>(); }
		dependants.add(dependant);
	}

	public void insert(TimeBenefit timeBenefit) {
		if (timeBenefits == null) { timeBenefits = new ArrayList<TimeBenefit>(); }
		timeBenefits.add(timeBenefit);
	}

	public void insert(Absence absence) {
		if (absences == null) { absences = new ArrayList<Absence>(); }
		absences.add(absence);
	}

	public void insert(EmployeePhoto photo) {
		if (photos == null) { photos = new ArrayList<EmployeePhoto>(); }
		photos.add(photo);
	}

	/**
	 * Takes the record out of the collection of its kind.
	 * @return true if it was there
	 */
	public boolean remove(EmployeeRecordImpl record) {
		Collection<? extends EmployeeRecordImpl> records = null;
		// Chooses the collection by the record's runtime class, testing in this order; a record of
		// none of these kinds, or a kind whose collection is still null, returns false without
		// touching anything.
		if (record instanceof EmployeeContact) { records = contacts; }
		else if (record instanceof EmployeeSkill) { records = skills; }
		else if (record instanceof SpokenLanguage) { records = languages; }
		else if (record instanceof EmployeeReference) { records = references; }
		else if (record instanceof EmployeeEducation) { records = educations; }
		else if (record instanceof EmployeeWorkExperience) { records = experiences; }
		else if (record instanceof EmployeeFamily) { records = dependants; }
		else if (record instanceof TimeBenefit) { records = timeBenefits; }
		else if (record instanceof Absence) { records = absences; }
		else if (record instanceof EmployeePhoto) { records = photos; }

		// Collection.remove finds the record through its equals and removes at most one matching
		// entry.
		return records != null && records.remove(record);
	}

	public String getFullName() {
		return this.getName();
	}

	public String getName() { 
		return fullName(firstName, middleName, lastName);
	}

	public static String fullName(Object ofirstName, Object omiddleName,  Object olastName) {

		StringBuffer displayName = new StringBuffer(128);

        // A first name equal to "-" is skipped; middle and last names get a separating space only
        // when something precedes them, and the last name is upper-cased: ("first", null, "last")
        // gives "first LAST" and ("-", "mid", "last") gives "mid LAST".
        if (ofirstName != null && !"-".equals(ofirstName)) { displayName.append(ofirstName); } 
        if (omiddleName != null) {displayName.append(displayName.length() > 0 ? " " : ""); displayName.append(omiddleName); } 
        // olastName must be a String, as it is cast before upper-casing; the first and middle
        // names are appended through their text form.
        if (olastName != null) {displayName.append(displayName.length() > 0 ? " "  : ""); displayName.append(((String) olastName).toUpperCase()); }


        return displayName.toString();
	}

	/**
	 * @return the name as written, for letters: first, middle and last name, the last one not
	 *         upper-cased
	 */
	public String getRealName() {
		// Same rules as fullName, with a "-" first name skipped and spaces only between present
		// parts, but the last name keeps its case: ("first", null, "last") gives "first last".
		StringBuilder realName = new StringBuilder(128);
		if (firstName != null && !"-".equals(firstName)) { realName.append(firstName); }
		if (middleName != null) { realName.append(realName.length() > 0 ? " " : "").append(middleName); }
		if (lastName != null) { realName.append(realName.length() > 0 ? " " : "").append(lastName); }
		return realName.toString();
	}

	/**
	 * @return "Name [key]", the form the employee fields post back and parse the key from
	 */
	public String getText() {
		// For a name "first LAST" and key 42 this gives "first LAST [42]"; an unsaved employee
		// with a null key gives "[null]" at the end.
		return getName().concat(" [").concat(String.valueOf(getKey())).concat("]");
	}



	/**
	 * @see biz.raldanix.base.Databean#sameAs(biz.raldanix.base.Databean)
	 */
	public boolean sameAs(Databean dataBean)
	{

		// Matching is tried in order: both identifications present and sameAs each other;
		// otherwise names equal ignoring case plus one of three birth conditions: both birth dates
		// and places null, equal birth dates with both places null, or equal birth dates and equal
		// places. So the same name and birth date with a place on one side only is not a match,
		// and neither are equal names with null dates but equal places. Any exception, including a
		// ClassCastException for a non-Employee, yields false.
		boolean flag = false;
		try {

			Employee info = (Employee) dataBean;

			if (getIdentification() != null && info.getIdentification() != null && getIdentification().sameAs(info.getIdentification())) {  
				flag = true;
			} else if (info.getName() != null && 
					info.getName().equalsIgnoreCase(getName()) && 
					info.getBirthDate() == null  && getBirthDate() == null &&
					info.getBirthPlace() == null  && getBirthPlace() == null ) {
				flag = true;
			}  else if (info.getName() != null && 
					info.getName().equalsIgnoreCase(getName()) && 
					info.getBirthDate() != null  && info.getBirthDate().equals(getBirthDate()) &&
					info.getBirthPlace() == null  && getBirthPlace() == null ) {
				flag = true;
			}  else if (info.getName() != null && 
					info.getName().equalsIgnoreCase(getName()) && 
					info.getBirthDate() != null  && info.getBirthDate().equals(getBirthDate()) &&
					info.getBirthPlace() != null  && info.getBirthPlace().equals(getBirthPlace()) ) {
				flag = true;
			}

		} catch (Exception e) { flag = false; }

		return flag;
	}


	     public int compareTo(Object object) {
	    	 Employee myClass = (Employee) object;
	    	 // Orders by the name followed by the birth date's toString text ("null" when absent),
	    	 // compared as plain case-sensitive strings; employees with equal name and birth date
	    	 // compare as 0, so a sorted set keeps only one of them. Same-name employees order by
	    	 // that date text, which begins with the weekday, rather than chronologically.
	    	 return this.getName().concat(String.valueOf(this.getBirthDate())).compareTo(myClass.getName().concat(String.valueOf(myClass.getBirthDate())));
	     } 


	/* LAZY ASSOCIATIONS */

	public Object[] getLazyAssociation(String fieldName) throws NoSuchMethodException
	{
		Object[] associations = null;

		// Each name picks one field, wrapped in a one-element array; an unknown name goes to the
		// superclass lookup, which is declared to throw NoSuchMethodException.
		if (LAZY_ABSENCES.equalsIgnoreCase(fieldName)) { associations = new Object[]{ this.absences }; }
		else if (LAZY_TIME_BENEFITS.equalsIgnoreCase(fieldName)) { associations = new Object[]{ this.timeBenefits }; }
		else if (LAZY_PHOTOS.equalsIgnoreCase(fieldName)) { associations = new Object[]{ this.photos }; }
		else if (LAZY_DEPARTMENT.equalsIgnoreCase(fieldName)) { associations = new Object[]{ this.department }; }
		else if (LAZY_OTHER_ALLOWANCES_EXPENSE_ACCOUNT.equalsIgnoreCase(fieldName)) { associations = new Object[]{ this.otherAllowancesExpenseAccount }; }
		else { associations = super.getLazyAssociation(fieldName); }

		return associations;
	}


	/**
	 * Stored by name; the names are GENDER_MALE and GENDER_FEMALE.
	 */
	public enum Gender {
		/**
		 * isMale and isFemale depend on these constant names, so renaming M or F breaks both tests
		 * and the stored values.
		 */
		M("text.gender.male"),
		F("text.gender.female");

		private String key;

		Gender(String key) {
			this.key = key;
		}

		public String getI18nKey() {
			return key;
		}
	}

	public enum MaritalStatus {
		/**
		 * Each constant holds its message key; isSingle through isInLivingRelationship test one
		 * constant each.
		 */
		Single("text.maritalstatus.single"),
		Married("text.maritalstatus.married"),
		Divorced("text.maritalstatus.divorced"),
		Widowed("text.maritalstatus.widow"),
		UnionLibre("text.maritalstatus.unionLibre");

		private String key;

		MaritalStatus(String key) {
			this.key = key;
		}

		public String getI18nKey() {
			return key;
		}
	}
}
