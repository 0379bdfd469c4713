package biz.raldanix.taxes;

import biz.raldanix.account.TimePeriod;
import biz.raldanix.account.Wage;
import biz.raldanix.base.Employee;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Frequency;
import biz.raldanix.util.Money;

import java.util.Map;
import java.util.ResourceBundle;

/**
 * The payroll withholdings and employer contributions of Haiti. Rates (in percent) and the IRI
 * brackets (annual HTG "upper:rate" pairs, the last one open) are the "taxes.*" settings of
 * resources.StaticResources. Every amount is for the pay period of the "frequency" parameter, in
 * the wage's currency; a wage in another currency than HTG goes through the HTG exchange multiplier
 * for the IRI brackets. Insurance is taken from insured employees only (the "payee" parameter), from
 * the plan's effective date on (the "time period" parameter); the subsidy is the employee's fixed one. The period's base is the "amount" parameter when given, otherwise the wage
 * converted to the frequency (a flat or hourly wage counts as the period's amount).
 */
public class HaitiDeductionCalculator implements DeductionCalculator {

  private static final long serialVersionUID = 1L;

  /** The insurance plan of an employee who is not insured. */
  private static final String NOT_INSURED = "Non assur\u00e9";

  private static final ResourceBundle SETTINGS = ResourceBundle.getBundle("resources.StaticResources");

  public DeductionCalculator replica() {
    return new HaitiDeductionCalculator();
  }

  public Money calculate(String deductionType, Map parameters) throws IsManException {
    Wage wage = (Wage) parameters.get(WAGE);
    Frequency frequency = (Frequency) parameters.get(FREQUENCY);
    Money amount = (Money) parameters.get(AMOUNT);
    if ((wage == null || wage.getValue() == null) && amount == null || frequency == null) {
      throw new IsManException("error.deduction.calculator.parameters", true);
    }
    Number multiplier = (Number) parameters.get(HTG_EXCHANGE_MULTIPIER);
    Money base;
    if (amount != null) {
      base = new Money(amount);
    } else if (Frequency.getAnnualFactor(wage.getFrequency()) > 0) {
      base = CalculatorUtils.convert(wage, frequency);
    } else {
      base = new Money(wage.getValue());
    }
    double periods = Frequency.getAnnualFactor(frequency);
    Employee employee = parameters.get(PAYEE) instanceof Employee ? (Employee) parameters.get(PAYEE) : null;
    double result;
    if (IRI.equals(deductionType)) {
      double rate = "HTG".equals(base.getCurrencyCode()) || multiplier == null ? 1d : multiplier.doubleValue();
      result = iri(base.getAmount() * periods * rate) / periods / rate;
    } else if (INSURANCE.equals(deductionType) || INSURANCE_EMPLOYER.equals(deductionType)) {
      // only for an insured employee, from the plan's effective date on
      TimePeriod period = (TimePeriod) parameters.get(TIME_PERIOD);
      boolean insured = employee != null && !ConvertUtils.isBlank(employee.getInsurancePlan())
          && !NOT_INSURED.equals(employee.getInsurancePlan()) && (period == null
          || employee.getInsuranceEffectiveDate() == null || !employee.getInsuranceEffectiveDate().after(period.getEndDate()));
      result = insured ? base.getAmount() * rate(deductionType) : 0d;
    } else if (SUBSIDY.equals(deductionType)) {
      // the fixed monthly subsidy of a subsidized employee, in the wage's currency
      Money subsidy = employee != null && employee.isSubsidized() ? employee.getFixedSubsidyAmount() : null;
      result = subsidy == null ? 0d : subsidy.getAmount();
      if (subsidy != null && multiplier != null && !subsidy.getCurrencyCode().equals(base.getCurrencyCode())) {
        result = "HTG".equals(subsidy.getCurrencyCode()) ? result / multiplier.doubleValue() : result * multiplier.doubleValue();
      }
    } else if (BONUS.equals(deductionType)) {
      // the boni: a twelfth of the earnings
      result = base.getAmount() / Frequency.MONTHS_PER_YEAR;
    } else {
      result = base.getAmount() * rate(deductionType);
    }
    return new Money(result, base.getCurrency()).round(2);
  }

  /** The IRI of an annual HTG income, bracket by bracket. */
  static double iri(double annual) {
    double tax = 0d;
    double lower = 0d;
    for (String bracket : setting("taxes.iri.brackets").split(",")) {
      String[] b = bracket.trim().split(":");
      double upper = b[0].trim().length() == 0 ? Double.MAX_VALUE : Double.parseDouble(b[0].trim());
      if (annual > lower) {
        tax += (Math.min(annual, upper) - lower) * Double.parseDouble(b[1].trim()) / 100d;
      }
      lower = upper;
    }
    return tax;
  }

  /** The rate (a fraction) of a deduction type, from its "taxes.<type>" setting in percent. */
  static double rate(String deductionType) throws IsManException {
    String key = "taxes." + deductionType.toLowerCase().replace(' ', '.');
    if (!SETTINGS.containsKey(key)) {
      throw new IsManException("error.deduction.type", new String[] {deductionType}, true);
    }
    return Double.parseDouble(setting(key)) / 100d;
  }

  private static String setting(String key) {
    return SETTINGS.getString(key).trim();
  }
}
