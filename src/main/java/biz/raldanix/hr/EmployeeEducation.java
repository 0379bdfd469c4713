/*
 * Holds one education or training entry for an employee on top of the employee link and key kept
 * by EmployeeRecordImpl: institution, country, date span, area of study, a Type and a Level.
 * getText builds a display line from the parent's "name : " prefix, then the type, the French
 * level label and the date range, with separators written only between parts that are present.
 * equals and hashCode extend the parent's check on record key and employee key with the
 * descriptive fields. The two nested enums supply the fixed choices for type and level.
 */
package biz.raldanix.hr;

import biz.raldanix.base.EntityType;
import biz.raldanix.util.ConvertUtils;

import java.util.Date;

public class EmployeeEducation extends EmployeeRecordImpl
{
  /**
   * Entity code that the constructor writes into keyType, replacing the parent's code.
   */
  public static int ENTITY_ID  =      589601;
  private static final long serialVersionUID = -6180568786176043350L;
  private String institution;
  private String country;
  private Date fromDate;
  private Date toDate;
  private String areaOfStudy;
  private Type type;
  private Level level;
  private String title;
  /**
   * Kept alongside level, but it takes no part in equals, hashCode or getText, so two entries that
   * differ only in this flag compare equal.
   */
  private boolean highestLevel;

  public EmployeeEducation()
  {
    super();
    // Runs after super(), which has already set keyType to the EmployeeRecordImpl code; this
    // overwrite gives the record this class's entity type.
    this.keyType = new EntityType(ENTITY_ID);
  }

  public String getInstitution()
  {
    return institution;
  }

  public void setInstitution(String institution)
  {
    this.institution = institution;
  }

  public String getCountry()
  {
    return country;
  }

  public void setCountry(String country)
  {
    this.country = country;
  }

  public Date getFromDate()
  {
    return fromDate;
  }

  public void setFromDate(Date fromDate)
  {
    this.fromDate = fromDate;
  }

  public Date getToDate()
  {
    return toDate;
  }

  public void setToDate(Date toDate)
  {
    this.toDate = toDate;
  }

  public String getAreaOfStudy()
  {
    return areaOfStudy;
  }

  public void setAreaOfStudy(String areaOfStudy)
  {
    this.areaOfStudy = areaOfStudy;
  }

  public Type getType()
  {
    return type;
  }

  public void setType(Type type)
  {
    this.type = type;
  }

  public Level getLevel()
  {
    return level;
  }

  public void setLevel(Level level)
  {
    this.level = level;
  }

  public String getTitle()
  {
    return title;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public boolean isHighestLevel()
  {
    return highestLevel;
  }

  public void setHighestLevel(boolean highestLevel)
  {
    this.highestLevel = highestLevel;
  }

  public String toString()
  {
    // Returns null when no title is set.
    return this.title;
  }

  public String getText()
  {
    // 128 only sets the starting capacity; longer text still grows the buffer.
    final StringBuilder text = new StringBuilder(128);
    // The parent prefix is the employee's name followed by " : ".
    text.append(super.getText());
    if (this.type != null)
    {
      // Appends the enum constant name, e.g. FormationInterne, not a translated label.
      text.append(this.type);
    }
    if (this.level != null)
    {
      // The dash is written only when a type comes before the level; with type Universitaires and
      // level Licence the text so far ends in "Universitaires - Licence".
      if (this.type != null)
      {
        text.append(" - ");
      }
      text.append(this.level.inFrench());
    }
    // Dates are added when either end is known, with " : " only if a type or level came first. For
    // example, Universitaires, Licence and a from date give "<name> : Universitaires - Licence : "
    // followed by the ConvertUtils.datesToString output. With no type, level or dates the result
    // is only the parent prefix.
    if (this.fromDate != null || this.toDate != null)
    {
      if (this.type != null || this.level != null)
      {
        text.append(" : ");
      }
      text.append(ConvertUtils.datesToString(this.fromDate, this.toDate));
    }
    return text.toString();
  }

  public boolean equals(Object o)
  {
    if (this == o) return true;
    // An exact class match keeps an education entry from equalling another EmployeeRecordImpl
    // subclass that has the same keys.
    if (o == null || getClass() != o.getClass()) return false;
    // The parent check requires a matching record key and employee key before any field here is
    // looked at.
    if (!super.equals(o)) return false;

    EmployeeEducation that = (EmployeeEducation) o;

    if (getAreaOfStudy() != null ? !getAreaOfStudy().equals(that.getAreaOfStudy()) : that.getAreaOfStudy() != null) return false;
    if (getCountry() != null ? !getCountry().equals(that.getCountry()) : that.getCountry() != null) return false;
    if (getFromDate() != null ? !getFromDate().equals(that.getFromDate()) : that.getFromDate() != null) return false;
    if (getInstitution() != null ? !getInstitution().equals(that.getInstitution()) : that.getInstitution() != null) return false;
    // Enum constants are singletons, so identity comparison is exact and also handles null on
    // either side.
    if (getLevel() != that.getLevel()) return false;
    if (getTitle() != null ? !getTitle().equals(that.getTitle()) : that.getTitle() != null) return false;
    if (getToDate() != null ? !getToDate().equals(that.getToDate()) : that.getToDate() != null) return false;
    if (getType() != that.getType()) return false;

    return true;
  }

  public int hashCode()
  {
    // Each field is folded in with multiplier 29, and null counts as 0. The fields hashed are the
    // same ones compared in equals, so equal entries hash alike.
    int result = super.hashCode();
    result = 29 * result + (getInstitution() != null ? getInstitution().hashCode() : 0);
    result = 29 * result + (getCountry() != null ? getCountry().hashCode() : 0);
    result = 29 * result + (getFromDate() != null ? getFromDate().hashCode() : 0);
    result = 29 * result + (getToDate() != null ? getToDate().hashCode() : 0);
    result = 29 * result + (getAreaOfStudy() != null ? getAreaOfStudy().hashCode() : 0);
    result = 29 * result + (getType() != null ? getType().hashCode() : 0);
    result = 29 * result + (getLevel() != null ? getLevel().hashCode() : 0);
    result = 29 * result + (getTitle() != null ? getTitle().hashCode() : 0);
    return result;
  }

  /**
   * Education levels, each carrying the French label that inFrench returns and getText prints.
   */
  public static enum Level
  {
    Non_Declare("Non-déclarer"),
    CycleFondamental_1("Cycle Fondamental 1"),
    CycleFondamental_2("Cycle Fondamental 2"),
    CycleFondamental_3("Cycle Fondamental 3"),
    Secondaire("Secondaire"),
    ProfessionnelTechnique("Professionnel Technique"),
    Superieur_NonUniversitaire("Superieur Non-Universitaire"),
    Superieur_Universitaire("Superieur Universitaire"),
    PostUniversitaire("Post Universitaire"),
    Certificat_Attestation("Certificat Attestation"),
    Licence("Licence"),
    Maitrise("Maitrise"),
    Doctorat("Doctorat"),
    ;

    private String french;

    Level(final String french)
    {
      this.french = french;
    }

    public String inFrench()
    {
      return this.french;
    }
  }

  /**
   * Kinds of education or training; getText prints the constant name itself.
   */
  public static enum Type
  {
    Classiques,
    Professionnelles,
    Universitaires,
    Seminaires,
    Conference,
    Colloque,
    Symposium,
    FormationInterne,
    Autres,
    ;
  }
}
