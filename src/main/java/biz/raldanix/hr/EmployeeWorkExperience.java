/*
 * Holds one past job of an employee: employer contact data, supervisor contact data and job
 * details such as wage, title, level, dates, weekly hours, duties and reason for leaving, all as
 * plain fields with accessors. toString shows only the employer. getText joins the base text, the
 * employer and the date range. equals and hashCode compare every field on top of the base record's
 * equality.
 */
package biz.raldanix.hr;

import biz.raldanix.account.Wage;
import biz.raldanix.base.EntityType;
import biz.raldanix.util.ConvertUtils;

import java.util.Date;

/*
Company data
 Company name
 Country
 Telephone number
 Address

Supervisor
 Name
 E-mail
 Telephone number

Job data
 Wage
 Job title
 Job type
 Position level
 Beginning of employment
 End of employment
 Weekly working hours
 Duties / Responsibilities
 Reason(s) for leaving
 */
public class EmployeeWorkExperience extends EmployeeRecordImpl {
    public static int ENTITY_ID = 589607;
    private static final long serialVersionUID = 2439391844380024735L;

    private String employer;
    private String country;
    private String phone;
    private String address;
    private String managerName;
    private String managerEmail;
    private String managerPhone;
    /**
     * A Wage object; equals and hashCode call it directly, so it must be set for those to work.
     */
    private Wage salary;
    private String position;
    /**
     * Free text, like positionLevel below; neither field is typed by the nested PositionLevel
     * enum.
     */
    private String positionType;
    private String positionLevel;
    /**
     * Either bound may be null; getText prints a range whenever at least one bound is set.
     */
    private Date fromDate;
    private Date toDate;
    /**
     * Boxed so that null can mean not given; equals and hashCode handle null here.
     */
    private Integer hoursPerWeek;
    private String primaryDuties;
    private String reasonForLeaving;

    public EmployeeWorkExperience() {
        keyType = new EntityType(ENTITY_ID);
    }

    public String getEmployer() {
        return employer;
    }

    public void setEmployer(String employer) {
        this.employer = employer;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getManagerName() {
        return managerName;
    }

    public void setManagerName(String managerName) {
        this.managerName = managerName;
    }

    public String getManagerEmail() {
        return managerEmail;
    }

    public void setManagerEmail(String managerEmail) {
        this.managerEmail = managerEmail;
    }

    public String getManagerPhone() {
        return managerPhone;
    }

    public void setManagerPhone(String managerPhone) {
        this.managerPhone = managerPhone;
    }

    public Wage getSalary() {
        return salary;
    }

    public void setSalary(Wage salary) {
        this.salary = salary;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getPositionType() {
        return positionType;
    }

    public void setPositionType(String positionType) {
        this.positionType = positionType;
    }

    public String getPositionLevel() {
        return positionLevel;
    }

    public void setPositionLevel(String positionLevel) {
        this.positionLevel = positionLevel;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    public Integer getHoursPerWeek() {
        return hoursPerWeek;
    }

    public void setHoursPerWeek(Integer hoursPerWeek) {
        this.hoursPerWeek = hoursPerWeek;
    }

    public String getPrimaryDuties() {
        return primaryDuties;
    }

    public void setPrimaryDuties(String primaryDuties) {
        this.primaryDuties = primaryDuties;
    }

    public String getReasonForLeaving() {
        return reasonForLeaving;
    }

    public void setReasonForLeaving(String reasonForLeaving) {
        this.reasonForLeaving = reasonForLeaving;
    }

    @Override
    public String toString() {
        // Only the employer name, which may be null.
        return employer;
    }

    @Override
    public String getText() {
        // Builds on the base text. With the employer and a date set it yields base, employer, " -
        // ", range. With no employer it yields base and range. With neither it yields the base
        // text alone.
        StringBuilder sb = new StringBuilder(128);
        sb.append(super.getText());
        if (employer != null) sb.append(employer);
        // Both dates go to datesToString even when one of them is null.
        if(fromDate != null || toDate != null) {
            // The separator appears only when an employer name precedes the range.
            if(employer != null) sb.append(" - ");
            sb.append(ConvertUtils.datesToString(fromDate, toDate));
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        if (!super.equals(o))
            return false;

        EmployeeWorkExperience that = (EmployeeWorkExperience) o;

        // Optional fields are compared null-safely; a null matches only another null.
        if (getAddress() != null ? !getAddress().equals(that.getAddress()) : that.getAddress() != null)
            return false;
        if (getCountry() != null ? !getCountry().equals(that.getCountry()) : that.getCountry() != null)
            return false;
        // Employer, from date, position, reason for leaving, salary and to date are compared
        // without null checks, so these must be set on this object before equals is called.
        if (!getEmployer().equals(that.getEmployer()))
            return false;
        if (!getFromDate().equals(that.getFromDate()))
            return false;
        if (getManagerEmail() != null ? !getManagerEmail().equals(that.getManagerEmail()) : that.getManagerEmail() != null)
            return false;
        if (getManagerName() != null ? !getManagerName().equals(that.getManagerName()) : that.getManagerName() != null)
            return false;
        if (getManagerPhone() != null ? !getManagerPhone().equals(that.getManagerPhone()) : that.getManagerPhone() != null)
            return false;
        if (getPhone() != null ? !getPhone().equals(that.getPhone()) : that.getPhone() != null)
            return false;
        if (!getPosition().equals(that.getPosition()))
            return false;
        if (getPositionLevel() != null ? !getPositionLevel().equals(that.getPositionLevel()) : that.getPositionLevel() != null)
            return false;
        if (getPositionType() != null ? !getPositionType().equals(that.getPositionType()) : that.getPositionType() != null)
            return false;
        if (getPrimaryDuties() != null ? !getPrimaryDuties().equals(that.getPrimaryDuties()) : that.getPrimaryDuties() != null)
            return false;
        if (!getReasonForLeaving().equals(that.getReasonForLeaving()))
            return false;
        if (getHoursPerWeek() != null ? !getHoursPerWeek().equals(that.getHoursPerWeek()) : that.getHoursPerWeek() != null)
            return false;
        if (!getSalary().equals(that.getSalary()))
            return false;
        if (!getToDate().equals(that.getToDate()))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Mixes the same fields as equals with multiplier 29, so equal records hash alike. The
        // same six fields are required to be non-null here as in equals.
        result = 29 * result + getEmployer().hashCode();
        result = 29 * result + (getCountry() != null ? getCountry().hashCode() : 0);
        result = 29 * result + (getPhone() != null ? getPhone().hashCode() : 0);
        result = 29 * result + (getAddress() != null ? getAddress().hashCode() : 0);
        result = 29 * result + (getManagerName() != null ? getManagerName().hashCode() : 0);
        result = 29 * result + (getManagerEmail() != null ? getManagerEmail().hashCode() : 0);
        result = 29 * result + (getManagerPhone() != null ? getManagerPhone().hashCode() : 0);
        result = 29 * result + getSalary().hashCode();
        result = 29 * result + getPosition().hashCode();
        result = 29 * result + (getPositionType() != null ? getPositionType().hashCode() : 0);
        result = 29 * result + (getPositionLevel() != null ? getPositionLevel().hashCode() : 0);
        result = 29 * result + getFromDate().hashCode();
        result = 29 * result + getToDate().hashCode();
        result = 29 * result + (getPrimaryDuties() != null ? getPrimaryDuties().hashCode() : 0);
        result = 29 * result + getReasonForLeaving().hashCode();
        result = 29 * result + (getHoursPerWeek() != null ? getHoursPerWeek().hashCode() : 0);
        return result;
    }

    /**
     * Three fixed levels, listed in declaration order.
     */
    public enum PositionLevel {
        Managerial, Support, Service
    }
}
