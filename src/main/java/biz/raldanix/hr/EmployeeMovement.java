/*
 * Represents a change to an employee's situation, such as salary, title, department or allowances,
 * handled as an employment activity with approvals and an audit trail. The nested Type enum picks
 * the kind of change and builds the matching movement class. conclude uses that class to apply the
 * stored Movement data to the employee, but only once the activity is approved and is neither
 * concluded nor postponed. The movement is also offered as a lazily loaded association under the
 * name "movement".
 */
package biz.raldanix.hr;

import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManUserMissingException;
import biz.raldanix.hr.movement.AutresFrais;
import biz.raldanix.hr.movement.Departement;
import biz.raldanix.hr.movement.EtatCivil;
import biz.raldanix.hr.movement.Frais;
import biz.raldanix.hr.movement.Information;
import biz.raldanix.hr.movement.Movement;
import biz.raldanix.hr.movement.MovementImpl;
import biz.raldanix.hr.movement.Salaire;
import biz.raldanix.hr.movement.SalaireDepartement;
import biz.raldanix.hr.movement.SalaireTitre;
import biz.raldanix.hr.movement.SalaireTitreDepartement;
import biz.raldanix.hr.movement.Subvention;
import biz.raldanix.hr.movement.Titre;
import biz.raldanix.hr.movement.TitreDepartement;
import biz.raldanix.hr.movement.TypeEmploi;
import biz.raldanix.util.Assure;
import biz.raldanix.util.ConvertUtils;

import java.util.Date;

public class EmployeeMovement extends EmploymentActivity
{
  public static int ENTITY_ID  =      69675;
  /**
   * Field name that getLazyAssociation matches, ignoring case, to return the movement.
   */
  public static final String LAZY_MOVEMENT = "movement";
  private static final long serialVersionUID = 8180837647001024074L;
  private Type type;
  private Movement movement;

  public EmployeeMovement()
  {
    super();
  }

  /**
   * Flat-column constructor. Everything except type is handed to EmploymentActivity, and movement
   * stays null until it is set separately.
   */
  public EmployeeMovement(Long key, Long employeeKey, Type type, Date effectiveDate, boolean postponed,
                          boolean concluded, boolean conclusionScheduled, boolean active, boolean deleted,
                          String approvalStatus, Date birthDate, String firstName, String middleName,
                          String lastName, String employeeType, String departmentName)
  {
    super(key, employeeKey, effectiveDate, postponed, concluded, conclusionScheduled, active,
          deleted, approvalStatus, birthDate, firstName, middleName, lastName, employeeType, departmentName);
    this.type = type;
  }

  public Type getType()
  {
    return type;
  }

  public void setType(Type type)
  {
    this.type = type;
  }

  public Movement getMovement()
  {
    return movement;
  }

  public void setMovement(Movement movement)
  {
    this.movement = movement;
  }

  public boolean conclude(String user) throws IsManException
  {
    // The checks run in this order, so a blank user is reported before any state problem, and an
    // already concluded movement is reported before a missing approval or a postponement.
    if (ConvertUtils.isBlank(user))
      throw new IsManUserMissingException();
    if (this.concluded)
      throw new IsManException("error.hr.employee.movement.concluded");
    if (!isApproved())
      throw new IsManException("error.hr.employee.movement.not.approved");
    if (postponed)
      throw new IsManException("error.hr.employee.movement.postponed");
    // Even an approved movement must have a non-empty approvals collection; otherwise Assure
    // reports the given message.
    Assure.notEmpty(this.approvals, "[inSys]There were no approvals assigned to this movement");
    // Wraps the stored movement in the concrete class for this type and applies it to the
    // employee. This runs before the concluded flag and the audit entry, so if it throws, neither
    // is recorded.
    this.type.getMovementInstance(this.movement). conclude(this.employee, user);
    this.concluded = true;
    insertAuditTrail(user, "audittrail.concluded");
    // The flag has just been set, so the value returned here is true.
    return this.concluded;
  }

  public Object[] getLazyAssociation(String field) throws NoSuchMethodException
  {
    final Object[] ret;
    // The match ignores case, so "Movement" also returns the movement; any other name goes to the
    // superclass.
    if (LAZY_MOVEMENT.equalsIgnoreCase(field))
      ret = new Object[] { this.movement };
    else
      ret = super.getLazyAssociation(field);
    return ret;
  }

  /**
   * Kinds of movement, each with an approval requirement (true for every constant listed), a
   * French display label and an i18n message key.
   */
  public static enum Type
  {
    Salaire(true, "Salaire", "hr.employeeMovement.type.Salaire"),
    Titre(true, "Titre", "hr.employeeMovement.type.Titre"),
    Departement(true, "Département", "hr.employeeMovement.type.Departement"),
    SalaireTitre(true, "Salaire & titre", "hr.employeeMovement.type.SalaireTitre"),
    SalaireTitreDepartement(true, "Salaire, titre & département", "hr.employeeMovement.type.SalaireTitreDepartement"),
    SalaireDepartement(true, "Salaire & département", "hr.employeeMovement.type.SalaireDepartement"),
    TitreDepartement(true, "Titre & département", "hr.employeeMovement.type.TitreDepartement"),
    TypeEmploi(true, "Type d'emploi", "hr.employeeMovement.type.TypeEmploi"),
    EtatCivil(true, "État civil", "hr.employeeMovement.type.EtatCivil"),
    Information(true, "Information", "hr.employeeMovement.type.Information"),
    Frais(true, "Frais de représentation", "hr.employeeMovement.type.Frais"),
    AutresFrais(true, "Autres frais", "hr.employeeMovement.type.AutresFrais"),
    Subvention(true, "Subventions", "hr.employeeMovement.type.Subvention"),
    ;

    private String key;
    private String french;
    private boolean approvalNeeded;

    /**
     * The argument order differs from the field order: approval flag first, then French label,
     * then key.
     */
    Type(final boolean approvalNeeded, final String french, final String key)
    {
      this.approvalNeeded = approvalNeeded;
      this.french = french;
      this.key = key;
    }

    public boolean isApprovalNeeded()
    {
      return approvalNeeded;
    }

    public String inFrench()
    {
      return french;
    }

    public String getI18nKey()
    {
      return this.key;
    }

    /**
     * These predicates compare by identity, which is exact for enum constants.
     */
    public boolean isTitre()
    {
      return this == Titre;
    }

    public boolean isSalaire()
    {
      return this == Salaire;
    }

    public boolean isDepartement()
    {
      return this == Departement;
    }

    public boolean isSalaireTitre()
    {
      return this == SalaireTitre;
    }

    public boolean isSalaireTitreDepartement()
    {
      return this == SalaireTitreDepartement;
    }

    public boolean isSalaireDepartement()
    {
      return this == SalaireDepartement;
    }

    public boolean isTitreDepartement()
    {
      return this == TitreDepartement;
    }

    public boolean isTypeEmploi()
    {
      return this == TypeEmploi;
    }

    public boolean isEtatCivil()
    {
      return this == EtatCivil;
    }

    public boolean isInformation()
    {
      return this == Information;
    }

    public boolean isFrais()
    {
      return this == Frais;
    }

    public boolean isAutresFrais()
    {
      return this == AutresFrais;
    }

    public boolean isSubvention()
    {
      return this == Subvention;
    }

    /**
     * Builds an empty movement of this type's class.
     */
    public Movement getMovementInstance()
    {
      return getMovementInstance(null);
    }

    /**
     * A null argument yields a fresh instance; otherwise the type's class is built from the given
     * movement. For example, Salaire with a stored movement calls new Salaire(movement).
     */
    public Movement getMovementInstance(final Movement movement)
    {
      final MovementImpl movementImpl;

      // In the case labels these names are the enum constants; after new they resolve to the
      // imported movement classes of the same names.
      switch (this)
      {
        case Salaire: movementImpl = movement == null ? new Salaire() : new Salaire(movement); break;
        case Titre: movementImpl = movement == null ? new Titre() : new Titre(movement); break;
        case SalaireTitre: movementImpl = movement == null ? new SalaireTitre() : new SalaireTitre(movement); break;
        case Departement: movementImpl = movement == null ? new Departement() : new Departement(movement); break;
        case SalaireDepartement: movementImpl = movement == null ? new SalaireDepartement() : new SalaireDepartement(movement); break;
        case TitreDepartement: movementImpl = movement == null ? new TitreDepartement() : new TitreDepartement(movement); break;
        case SalaireTitreDepartement: movementImpl = movement == null ? new SalaireTitreDepartement() : new SalaireTitreDepartement(movement); break;
        case TypeEmploi: movementImpl = movement == null ? new TypeEmploi() : new TypeEmploi(movement); break;
        case EtatCivil: movementImpl = movement == null ? new EtatCivil() : new EtatCivil(movement); break;
        case Information: movementImpl = movement == null ? new Information() : new Information(movement); break;
        case Frais: movementImpl = movement == null ? new Frais() : new Frais(movement); break;
        case AutresFrais: movementImpl = movement == null ? new AutresFrais() : new AutresFrais(movement); break;
        case Subvention: movementImpl = movement == null ? new Subvention() : new Subvention(movement); break;
        // Every listed constant has its own case, so this branch is reached only by a constant
        // added without one. It also gives the final local a definite value.
        default: movementImpl = null;
      }

      return movementImpl;
    }
  }
}
