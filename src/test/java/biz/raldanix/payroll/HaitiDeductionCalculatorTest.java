/*
 * Exercises the Haiti deduction calculator through calculate(type, parameters). The parameters
 * carry the wage, the pay frequency and the exchange multiplier, plus the pay period and payee for
 * insurance and subsidy. Amounts come back in the wage's currency. A last test drives
 * Deduction.calculate with the same calculator and checks its totals.
 */
package biz.raldanix.payroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.raldanix.account.Payment;
import biz.raldanix.account.TimePeriod;
import biz.raldanix.account.Wage;
import biz.raldanix.base.Employee;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.taxes.Deduction;
import biz.raldanix.taxes.DeductionCalculator;
import biz.raldanix.taxes.HaitiDeductionCalculator;
import biz.raldanix.util.Frequency;
import biz.raldanix.util.Money;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The deductions of a pay period, as Deduction.calculate asks the calculator for them. */
public class HaitiDeductionCalculatorTest {

	/**
	 * JUnit builds a new instance for each test, so each test gets its own calculator from
	 * replica().
	 */
	private final DeductionCalculator calc = new HaitiDeductionCalculator().replica();

	/**
	 * Builds the parameters of one calculation. The USD tests show that 130 is the multiplier that
	 * turns a dollar wage into gourdes, so 1,000 USD is taken as 130,000 HTG.
	 */
	private Map<String, Object> params(double amount, String currency, String wageFrequency, String payFrequency) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put(DeductionCalculator.WAGE, new Wage(new Money(amount, currency), wageFrequency));
		p.put(DeductionCalculator.FREQUENCY, new Frequency(payFrequency));
		p.put(DeductionCalculator.HTG_EXCHANGE_MULTIPIER, 130f);
		return p;
	}

	@Test
	public void monthlySalaryInGourdesGoesThroughTheBrackets() throws Exception {
		Map<String, Object> p = params(30000, "HTG", "monthly", "monthly");
		// 360,000 a year: 10% of 180,000 plus 15% of 120,000 = 36,000, a twelfth a month
		assertEquals(3000, calc.calculate(DeductionCalculator.IRI, p).getAmount(), 0.001);
		// On 30,000 a month, ONA is 6% = 1,800 for both employee and employer, CFGDCT and CAS are
		// 1% = 300 each, TMS is 2% = 600, BONUS is a twelfth = 2,500, and the consultant IRI
		// equals the regular one.
		assertEquals(1800, calc.calculate(DeductionCalculator.ONA, p).getAmount(), 0.001);
		assertEquals(1800, calc.calculate(DeductionCalculator.ONA_EMPLOYER, p).getAmount(), 0.001);
		assertEquals(300, calc.calculate(DeductionCalculator.CFGDCT, p).getAmount(), 0.001);
		assertEquals(300, calc.calculate(DeductionCalculator.CAS, p).getAmount(), 0.001);
		assertEquals(600, calc.calculate(DeductionCalculator.TMS_EMPLOYER, p).getAmount(), 0.001);
		assertEquals(2500, calc.calculate(DeductionCalculator.BONUS, p).getAmount(), 0.001);
		assertEquals(3000, calc.calculate(DeductionCalculator.IRI_CONSULTANT, p).getAmount(), 0.001);
		// 40,000 a year is under the first bracket
		assertEquals(0, calc.calculate(DeductionCalculator.IRI, params(40000, "HTG", "annually", "monthly")).getAmount(), 0.001);
	}

	@Test
	public void halfMonthPeriodsAndForeignCurrency() throws Exception {
		// A bimonthly pay takes half the monthly tax: 3,000 / 2 = 1,500.
		assertEquals(1500, calc.calculate(DeductionCalculator.IRI, params(30000, "HTG", "monthly", "bimonthly")).getAmount(), 0.001);
		// 1,000 USD a month = 1,560,000 HTG a year: 18,000 + 36,000 + 130,000 + 168,000 = 352,000 HTG
		Money iri = calc.calculate(DeductionCalculator.IRI, params(1000, "USD", "monthly", "monthly"));
		// The tax is turned back into dollars, 352,000 / 12 / 130 ≈ 225.64 USD, and kept in the
		// wage's currency.
		assertEquals(352000d / 12 / 130, iri.getAmount(), 0.01);
		assertEquals("USD", iri.getCurrencyCode());
	}

	@Test
	public void insuranceOfInsuredEmployeesAndSubsidyOfSubsidizedOnes() throws Exception {
		Map<String, Object> p = params(30000, "HTG", "monthly", "bimonthly");
		TimePeriod tp = new TimePeriod();
		Calendar c = Calendar.getInstance();
		// The pay period ends on March 15, and the insurance effective date is compared with that
		// end.
		c.set(2024, Calendar.MARCH, 15);
		tp.setEndDate(c.getTime());
		p.put(DeductionCalculator.TIME_PERIOD, tp);
		Employee e = new Employee();
		p.put(DeductionCalculator.PAYEE, e);
		assertEquals(0, calc.calculate(DeductionCalculator.INSURANCE, p).getAmount(), 0.001);
		e.setInsurancePlan("A");
		c.set(2024, Calendar.MARCH, 20);
		e.setInsuranceEffectiveDate(c.getTime());
		// A plan effective March 20, after the period's end, still costs nothing; from March 1 it
		// costs 450 for the half-month, matched by the employer.
		assertEquals(0, calc.calculate(DeductionCalculator.INSURANCE, p).getAmount(), 0.001);
		c.set(2024, Calendar.MARCH, 1);
		e.setInsuranceEffectiveDate(c.getTime());
		assertEquals(450, calc.calculate(DeductionCalculator.INSURANCE, p).getAmount(), 0.001);
		assertEquals(450, calc.calculate(DeductionCalculator.INSURANCE_EMPLOYER, p).getAmount(), 0.001);
		assertEquals(0, calc.calculate(DeductionCalculator.SUBSIDY, p).getAmount(), 0.001);
		e.setSubsidized(true);
		e.setFixedSubsidyAmount(new Money(2600, "HTG"));
		assertEquals(2600, calc.calculate(DeductionCalculator.SUBSIDY, p).getAmount(), 0.001);
		// a USD wage gets the gourdes subsidy through the multiplier
		Map<String, Object> usd = params(1000, "USD", "monthly", "monthly");
		usd.put(DeductionCalculator.PAYEE, e);
		// 2,600 HTG / 130 = 20 USD.
		assertEquals(20, calc.calculate(DeductionCalculator.SUBSIDY, usd).getAmount(), 0.001);
	}

	@Test
	public void unknownTypeAndMissingWageAreRefused() throws Exception {
		try {
			// An unknown type name is rejected with the type error key, and a map with no wage is
			// rejected with the parameters error key.
			calc.calculate("Dîme", params(30000, "HTG", "monthly", "monthly"));
			fail();
		} catch (IsManException e) {
			assertEquals("error.deduction.type", e.getErrorKey());
		}
		try {
			calc.calculate(DeductionCalculator.ONA, new HashMap<String, Object>());
			fail();
		} catch (IsManException e) {
			assertEquals("error.deduction.calculator.parameters", e.getErrorKey());
		}
	}

	@Test
	public void paymentDeductionsComeFromTheCalculator() throws Exception {
		Deduction d = new Deduction();
		d.setCurrencyCode("HTG");
		Wage wage = new Wage(new Money(30000, "HTG"), "monthly");
		// Types are given by name, with a multiplier of 1 and a monthly pay.
		d.calculate(wage, 1f, calc, Arrays.asList("IRI", "ONA", "ONA Employeur", "CFGDCT", "CAS"),
				new Frequency("monthly"), new Payment(), null);
		// The total sums only the employee's shares, 5,400; the employer's ONA of 1,800 is kept
		// apart in the employer total.
		assertEquals(3000 + 1800 + 300 + 300, d.getTotalDeduction().getAmount(), 0.001);
		assertEquals(1800, d.getEmployerTotal().getAmount(), 0.001);
		// the short form takes the given multiplier and the wage's own frequency
		assertTrue(d.calculate(wage, 130f, calc));
		assertEquals(130f, d.getHtgExhangeMultiplier(), 0f);
	}
}
