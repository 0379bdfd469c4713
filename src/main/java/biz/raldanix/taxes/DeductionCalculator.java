/*
 * Contract for Serializable objects that compute a deduction as Money: calculate takes one of the
 * deduction type names below plus a parameter map keyed by the calculation key constants, and
 * replica yields another calculator.
 */
package biz.raldanix.taxes;

import biz.raldanix.exceptions.IsManException;
import biz.raldanix.util.Money;

import java.io.Serializable;
import java.util.Map;

public interface DeductionCalculator extends Serializable {

  /**
   * Deduction type names; employer-side types carry an Employeur suffix.
   */
  String IRI                         = "IRI";
  String IRI_CONSULTANT              = "IRI Consultant";
  String TAX_BONUS                   = "Taxe Apprentissage";
  String TAX_BONUS_EMPLOYER          = "Taxe Apprentissage Employeur";
  String ONA                         = "ONA";
  String CFGDCT                      = "CFGDCT";
  String ONA_EMPLOYER                = "ONA Employeur";
  String TMS_EMPLOYER                = "TMS Employeur";
  String CAS                         = "CAS";
  String PENSION                     = "Pension";
  String OFATMA                      = "OFATMA";
  String BONUS                       = "Bonus";
  String SUBSIDY                     = "Subvention";
  String INSURANCE                   = "Assurance";
  String INSURANCE_EMPLOYER          = "Assurance Employeur";

  
  //
  //  Calculation Keys
  //
  
  String HTG_EXCHANGE_MULTIPIER = "HTG Exchange Multiplier";
  /**
   * Keys read from the parameters map passed to calculate; what each value holds depends on the
   * implementation.
   */
  String WAGE = "wage";
  String AMOUNT = "amount";
  String FREQUENCY = "frequency";
  String TIME_PERIOD = "time period";
  String PAYEE = "payee";

  /**
   * Returns a DeductionCalculator.
   */
  DeductionCalculator replica ();

  Money calculate(String deductionType, Map parameters) throws IsManException;

}
