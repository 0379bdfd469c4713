package biz.raldanix.base;

import biz.raldanix.account.Wage;

import java.util.Date;

public class EmployeeInfo extends PayeeImpl implements Comparable {
    public static int ENTITY_ID = 2010;
    private static final long serialVersionUID = -1939870847249630198L;
    public static final String GENDER_MALE = "M";
    public static final String GENDER_FEMALE = "F";

    public static final String MARRIED_STATUS = "married";
    public static final String DIVORCED_STATUS = "divorced";
    public static final String SINGLE_STATUS = "single";
    public static final String WIDOWED_STATUS = "widowed";
    public static final String UNION_LIBRE_STATUS = "union libre";

    private String prefix;
    private String firstName;
    private String middleName;
    private String lastName;
    private String gender;
    private String title;
    private Date birthDate;
    private String birthPlace;
    private String nationality;
    private String maritalStatus;
    private Wage salary;
    private boolean signer;


    public EmployeeInfo() {
        super();
        super.setKeyType(new EntityType(ENTITY_ID));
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


	/**
	 * @return the gender
	 */
	public String getGender() {
		return gender;
	}

	/**
	 * @param gender the gender to set
	 */
	public void setGender(String gender) {
		if (GENDER_FEMALE.equalsIgnoreCase(gender)) {
			this.gender =  GENDER_FEMALE;
		} else if ("H".equalsIgnoreCase(gender) || GENDER_MALE.equalsIgnoreCase(gender))  {
			this.gender = GENDER_MALE;
		}		
	}


	/**
	 * @return true if male
	 */
	public boolean isMale() {
		return gender == null ? false: gender.equalsIgnoreCase(GENDER_MALE);
	}
	
	/**
	 * @return true if female
	 */
	public boolean isFemale() {
		return gender == null ? false: gender.equalsIgnoreCase(GENDER_FEMALE);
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

	public String getMaritalStatus() {
		return maritalStatus;
	}

	public void setMaritalStatus(String maritalStatus) {
		if (MARRIED_STATUS.equalsIgnoreCase(maritalStatus)) {
			this.maritalStatus = MARRIED_STATUS;
		} else if (DIVORCED_STATUS.equalsIgnoreCase(maritalStatus)) {
			this.maritalStatus = DIVORCED_STATUS;
		} else if (SINGLE_STATUS.equalsIgnoreCase(maritalStatus)) {
			this.maritalStatus = SINGLE_STATUS;
		} else if (WIDOWED_STATUS.equalsIgnoreCase(maritalStatus)) {
			this.maritalStatus = WIDOWED_STATUS;
		} else if (UNION_LIBRE_STATUS.equalsIgnoreCase(maritalStatus)) {
			this.maritalStatus = UNION_LIBRE_STATUS;
		}
	}


	/**
	 * @return true if single
	 */
	public boolean isSingle() {
		return maritalStatus == null ? false: SINGLE_STATUS.equalsIgnoreCase(maritalStatus);
	}
	
	
	/**
	 * @return true if married
	 */
	public boolean isMarried() {
		return maritalStatus == null ? false: MARRIED_STATUS.equalsIgnoreCase(maritalStatus);
	}

	/**
	 * @return true if divorced
	 */
	public boolean isDivorced() {
		return maritalStatus == null ? false: DIVORCED_STATUS.equalsIgnoreCase(maritalStatus);
	}
	
	/**
	 * @return true if widowed
	 */
	public boolean isWidowed() {
		return maritalStatus == null ? false: WIDOWED_STATUS.equalsIgnoreCase(maritalStatus);
	}

	/**
	 * @return true if living in a common-law union (union libre)
	 */
	public boolean isInLivingRelationship() {
		return maritalStatus == null ? false: UNION_LIBRE_STATUS.equalsIgnoreCase(maritalStatus);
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

	public String getFullName() {
		return this.getName();
	}

	public String getName() { 
		return fullName(firstName, middleName, lastName);
	}

	public static String fullName(Object ofirstName, Object omiddleName,  Object olastName) {

		StringBuffer displayName = new StringBuffer(128);

        if (ofirstName != null && !"-".equals(ofirstName)) { displayName.append(ofirstName); } 
        if (omiddleName != null) {displayName.append(displayName.length() > 0 ? " " : ""); displayName.append(omiddleName); } 
        if (olastName != null) {displayName.append(displayName.length() > 0 ? " "  : ""); displayName.append(((String) olastName).toUpperCase()); }


        return displayName.toString();
	}



	/**
	 * @see biz.raldanix.base.Databean#sameAs(biz.raldanix.base.Databean)
	 */
	public boolean sameAs(Databean dataBean)
	{

		boolean flag = false;
		try {

			EmployeeInfo info = (EmployeeInfo) dataBean;

			if (getIdentification().sameAs(info.getIdentification())) {  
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
	    	 EmployeeInfo myClass = (EmployeeInfo) object;
	    	 return this.getName().concat(this.getBirthDate().toString()).compareTo(myClass.getName().concat(myClass.getBirthDate().toString()));
	     } 

}
