/*
 * Annualizes a wage by its frequency's factor, then expresses it in HTG or in another pay period,
 * keeping the wage's currency for the period conversions.
 */
package biz.raldanix.taxes;

import biz.raldanix.account.Wage;
import biz.raldanix.util.Frequency;
import biz.raldanix.util.Money;

public class CalculatorUtils {

  private CalculatorUtils() {}

  public static double getAnnualFactor(Wage wage) {
    return Frequency.getAnnualFactor(wage.getFrequency());
  }

  public static double getHTGAnnually(Wage wage, float rate) {
    double amount = wage.getValue().getAmount() * Frequency.getAnnualFactor(wage.getFrequency());
    // Only amounts whose currency code is not HTG are multiplied by rate; e.g. 1,000 with an
    // annual factor of 12 and a rate of 130 becomes 1,560,000.
    if (!"HTG".equals(wage.getValue().getCurrencyCode())) {
      amount *= rate;
    }
    return amount; 
  }

  public static double getHTGMonthly(Wage wage, float rate) {
    return getHTGAnnually(wage, rate) / Frequency.MONTHS_PER_YEAR; 
  }

  public static Money convert(Wage wage, Frequency targetFrequency) {
    double factor = Frequency.getAnnualFactor(wage.getFrequency());    
    double converted = Frequency.convertFromAnnualTo(wage.getValue().getAmount() * factor, targetFrequency);
    return new Money(converted, wage.getValue().getCurrency());
  }

  public static Money convertToHourly(Wage wage, double weeklyHours) {
    double factor = Frequency.getAnnualFactor(wage.getFrequency());
    double converted = Frequency.convertFromAnnualTo(wage.getValue().getAmount() * factor,
        Frequency.Period.WEEKLY.getInstance());
    Money money = new Money(converted, wage.getValue().getCurrency());
    // The return value of divideBy is not used, so the result relies on it changing this Money.
    money.divideBy(weeklyHours);
    return money;
  }

}
