/*
 * Holds one deduction record for a wage: a set of optional Money amounts under one shared
 * currency, some on the employee side and some on the employer side. The calculate methods clear
 * the computed amounts, pass one parameter map (wage, frequency, exchange multiplier, optional
 * payee) to a DeductionCalculator for each requested type, and store the results. normalize can
 * then scale amounts for a partly paid period. Readers get amounts back by type name through
 * getAmountFor, as ordered maps, as key/amount pair lists, or as signed totals. The setters keep
 * the currency field and each Money's currency in step, so the order of setter calls decides which
 * currency wins.
 */
package biz.raldanix.taxes;

import biz.raldanix.account.Payment;
import biz.raldanix.account.Wage;
import biz.raldanix.base.Databean;
import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.base.EntityType;
import biz.raldanix.base.Payee;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Frequency;
import biz.raldanix.util.Money;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Deduction extends DatabeanImpl  {	
	
	/**
	 * Entity type number passed to EntityType in the constructor; it is a mutable static, so
	 * changing it affects every Deduction built afterwards.
	 */
	public static int ENTITY_ID = 3250;
	
	/**
	 * Type names used as the type argument of getAmountFor, retainedType and employerType, as keys
	 * in the pair lists and maps, and as the type passed to the calculator; every comparison uses
	 * equals, so callers must match them exactly, case included.
	 */
	public final static String IRI = "IRI";
	public final static String IRI_BONUS = "IRI Bonus";
	public final static String ONA = "ONA";
	public final static String CFGDCT = "CFGDCT";
	public final static String ONA_EMPLOYER = "ONA Employeur";
	public final static String TMS_EMPLOYER = "TMS Employeur";
	public final static String CAS = "CAS";
	public final static String PENSION = "Pension";
	public final static String INSURANCE = "Assurance";
	public final static String INSURANCE_EMPLOYER = "Assurance Employeur";
	public final static String ADVANCE = "Avance";
	public final static String OTHER = "Ajustement";
	public final static String SUBSIDY = "Subvention";
	public final static String OFATMA = "OFATMA";
	public final static String SANCTION = "Sanction";
	public final static String LOAN = "Pret externe";
	public final static String BONUS = "Bonus";
	
	/**
	 * Shared currency: setCurrency pushes it onto every non-null amount, each Money setter adopts
	 * its argument's currency when that has one, and each amount setter stamps it onto the new
	 * Money when it is set.
	 */
	private Currency currency;
	
	private Money iri;
	private Money cfgdct;
	private Money ona;
	private Money cas;
	private Money insurance;
	private Money insuranceEmployer;
	private Money onaEmployer;
	private Money tmsEmployer;	
	private Money ofatma;
	private Money subsidy;
	private Money loanExternal;
	private Money sanction;
	private Money bonus;
	
	/**
	 * Advance and other each carry a free-text description, which props uses as the map key in
	 * place of the type name when it is not blank.
	 */
	private Money cashAdvance;
	private String descriptionForAdvance;
	
	private Money other;
	private String descriptionForOther;
	
	/**
	 * Set by calculate to the class name of the calculator used, and reset to null by
	 * clearCalculatedTaxes.
	 */
	private String calculatorName;
	/**
	 * Starts at 1; calculate and calculateBonus replace it only with a positive argument and
	 * always pass the stored value to the calculator.
	 */
	private float htgExhangeMultiplier = 1f;

	private static final long serialVersionUID = 8327430934635582940L;

	
	
	/**
	 * Only the entity type is set here; every amount starts null, which isEmpty, isAllZero and the
	 * pair lists treat like zero.
	 */
	public Deduction(){
		super();
		keyType = new EntityType(ENTITY_ID);
	}	



	public Currency getCurrency() {
		return currency;
	}
	public void setCurrency(Currency currency) {
		this.currency = currency;
		// set the currency on each money value as well
		Money[] monies = {iri, ona, cfgdct, onaEmployer, tmsEmployer, cashAdvance, other, cas, insurance, insuranceEmployer, bonus, loanExternal, ofatma, sanction, subsidy};
		// The array holds the field values as they are now, so null amounts are skipped; a null
		// currency still reaches every non-null amount.
		for (Money m: monies){
			if (m != null){
				m.setCurrency(currency);
			}
		}
	}

	public String getCurrencyCode() {
		String cc = null;
		if (currency != null){
			cc = currency.getCurrencyCode();
		}
		return cc;
	}

	/**
	 * Acts only when the code is non-null, exactly three characters after trimming, and different
	 * from the current code ignoring case; for example " usd " becomes USD through setCurrency.
	 * Other input is ignored silently, but a three-letter code that Currency does not know makes
	 * Currency.getInstance throw IllegalArgumentException.
	 */
	public void setCurrencyCode(String currencyCode) throws IllegalArgumentException, NullPointerException {
		if ((currency == null || currency.getCurrencyCode() == null || ! currency.getCurrencyCode().equalsIgnoreCase(currencyCode)) && 
			(currencyCode != null && currencyCode.trim().length() == 3)){
			setCurrency(Currency.getInstance(currencyCode.trim().toUpperCase()));
		}
	}

	
	
	public Money getIri() {
		return iri;
	}
	public void setIri(Money iri) {
		this.iri = iri;
		// A Money with its own currency overrides the deduction's currency, so after several such
		// setters the last one with a currency decides it; every Money setter below follows the
		// same rule.
		if (this.iri != null && this.iri.getCurrency() != null) currency = this.iri.getCurrency();
	}
	/**
	 * A null amount reads as 0, as in every get...Amount method.
	 */
	public double getIriAmount() {
		double amount = 0;
		if (iri != null){
			amount = iri.getAmount();
		}
		return amount;
	}
	public void setIriAmount(double iriAmount) {
		// Replaces the Money object instead of changing the old one, so a Money shared with
		// another deduction through replica or copy is left as it was; the currency is applied
		// only if one is already set.
		iri = new Money();
		iri.setAmount(iriAmount);
		if (currency != null) iri.setCurrency(currency);
	}



	public Money getCfgdct() {
		return cfgdct;
	}
	public void setCfgdct(Money cfgdct) {
		this.cfgdct = cfgdct;
		if (this.cfgdct != null && this.cfgdct.getCurrency() != null) currency = this.cfgdct.getCurrency();
	}
	public double getCfgdctAmount() {
		double amount = 0;
		if (cfgdct != null){
			amount = cfgdct.getAmount();
		}
		return amount;
	}
	public void setCfgdctAmount(double cfgdctAmount) {
		cfgdct = new Money();
		cfgdct.setAmount(cfgdctAmount);
		if (currency != null) cfgdct.setCurrency(currency);
	}


	public Money getOna() {
		return ona;
	}
	public void setOna(Money ona) {
		this.ona = ona;
		if (this.ona != null && this.ona.getCurrency() != null) currency = this.ona.getCurrency();
	}
	public double getOnaAmount() {
		double amount = 0;
		if (ona != null){
			amount = ona.getAmount();
		}
		return amount;
	}
	public void setOnaAmount(double onaAmount) {
		ona = new Money();
		ona.setAmount(onaAmount);
		if (currency != null) ona.setCurrency(currency);
	}



	public Money getOnaEmployer() {
		return onaEmployer;
	}
	public void setOnaEmployer(Money onaEmployer) {
		this.onaEmployer = onaEmployer;
		if (this.onaEmployer != null && this.onaEmployer.getCurrency() != null) currency = this.onaEmployer.getCurrency();
	}
	public double getOnaEmployerAmount() {
		double amount = 0;
		if (onaEmployer != null){
			amount = onaEmployer.getAmount();
		}
		return amount;
	}
	public void setOnaEmployerAmount(double onaEmployerAmount) {
		onaEmployer = new Money();
		onaEmployer.setAmount(onaEmployerAmount);
		if (currency != null) onaEmployer.setCurrency(currency);
	}







	public Money getTmsEmployer() {
		return tmsEmployer;
	}
	public void setTmsEmployer(Money tmsEmployer) {
		this.tmsEmployer = tmsEmployer;
		if (this.tmsEmployer != null && this.tmsEmployer.getCurrency() != null) currency = this.tmsEmployer.getCurrency();
	}
	public double getTmsEmployerAmount() {
		double amount = 0;
		if (tmsEmployer != null){
			amount = tmsEmployer.getAmount();
		}
		return amount;
	}
	public void setTmsEmployerAmount(double tmsEmployerAmount) {
		tmsEmployer = new Money();
		tmsEmployer.setAmount(tmsEmployerAmount);
		if (currency != null) tmsEmployer.setCurrency(currency);
	}



	public Money getCashAdvance() {
		return cashAdvance;
	}
	public void setCashAdvance(Money cashAvance) {
		this.cashAdvance = cashAvance;
		if (this.cashAdvance != null && this.cashAdvance.getCurrency() != null) currency = this.cashAdvance.getCurrency();
	}
	public double getCashAdvanceAmount() {
		double amount = 0;
		if (cashAdvance != null){
			amount = cashAdvance.getAmount();
		}
		return amount;
	}
	public void setCashAdvanceAmount(double cashAvanceAmount) {
		cashAdvance = new Money();
		cashAdvance.setAmount(cashAvanceAmount);
		if (currency != null) cashAdvance.setCurrency(currency);
	}
	public String getDescriptionForAdvance() {
		return descriptionForAdvance;
	}
	public void setDescriptionForAdvance(String descriptionForAvance) {
		this.descriptionForAdvance = descriptionForAvance;
	}



	public Money getOther() {
		return other;
	}
	public void setOther(Money other) {
		this.other= other;
		if (this.other != null && this.other.getCurrency() != null) currency = this.other.getCurrency();
	}
	public double getOtherAmount() {
		double amount = 0;
		if (other != null){
			amount = other.getAmount();
		}
		return amount;
	}
	public void setOtherAmount(double otherAmount) {
		other = new Money();
		other.setAmount(otherAmount);
		if (currency != null) other.setCurrency(currency);
	}
	public String getDescriptionForOther() {
		return descriptionForOther;
	}
	public void setDescriptionForOther(String descriptionForOther) {
		this.descriptionForOther = descriptionForOther;
	}

	
	public String getCalculatorName() {
		return calculatorName;
	}
	public void setCalculatorName(String calculatorName) {
		this.calculatorName = calculatorName;
	}



	public float getHtgExhangeMultiplier() {
		return htgExhangeMultiplier;
	}



	public void setHtgExhangeMultiplier(float htgExhangeMultiplier) {
		this.htgExhangeMultiplier = htgExhangeMultiplier;
	}



	public Money getCas() {
		return cas;
	}



	public void setCas(Money cas) {
		this.cas = cas;
		if (this.cas != null && this.cas.getCurrency() != null) currency = this.cas.getCurrency();
	}




	public double getCasAmount() {
		double amount = 0;
		if (cas != null){
			amount = cas.getAmount();
		}
		return amount;
	}



	public void setCasAmount(double casAmount) {
		cas = new Money();
		cas.setAmount(casAmount);
		if (currency != null) cas.setCurrency(currency);
	}



	public Money getInsurance() {
		return insurance;
	}



	public void setInsurance(Money insurance) {
		this.insurance = insurance;
		if (this.insurance != null && this.insurance.getCurrency() != null) currency = this.insurance.getCurrency();
	}
	
	


	public double getInsuranceAmount() {
		double amount = 0;
		if (insurance != null){
			amount = insurance.getAmount();
		}
		return amount;
	}


	public void setInsuranceAmount(double insuranceAmount) {
		insurance = new Money();
		insurance.setAmount(insuranceAmount);
		if (currency != null) insurance.setCurrency(currency);
	}



	public Money getInsuranceEmployer() {
		return insuranceEmployer;
	}



	public void setInsuranceEmployer(Money insuranceEmployer) {
		this.insuranceEmployer = insuranceEmployer;
		if (this.insuranceEmployer != null && this.insuranceEmployer.getCurrency() != null) currency = this.insuranceEmployer.getCurrency();
	}



	public double getInsuranceEmployerAmount() {
		double amount = 0;
		if (insuranceEmployer != null){
			amount = insuranceEmployer.getAmount();
		}
		return amount;
	}




	public void setInsuranceEmployerAmount(double insuranceEmployerAmount) {
		insuranceEmployer = new Money();
		insuranceEmployer.setAmount(insuranceEmployerAmount);
		if (currency != null) insuranceEmployer.setCurrency(currency);
	}



	public Money getOfatma() {
		return ofatma;
	}



	public void setOfatma(Money ofatma) {
		this.ofatma = ofatma;
		if (this.ofatma != null && this.ofatma.getCurrency() != null) currency = this.ofatma.getCurrency();
	}



	public double getOfatmaAmount() {
		double amount = 0;
		if (ofatma != null){
			amount = ofatma.getAmount();
		}
		return amount;
	}
	public void setOfatmaAmount(double ofatmaAmount) {
		ofatma = new Money();
		ofatma.setAmount(ofatmaAmount);
		if (currency != null) ofatma.setCurrency(currency);
	}



	/**
	 * Subsidy counts on the employer side in getMoneysFromEmployer, is subtracted in
	 * getEmployeeTotal, and is left out of getEmployerTotal and getTotalDeduction.
	 */
	public Money getSubsidy() {
		return subsidy;
	}



	public void setSubsidy(Money subsidy) {
		this.subsidy = subsidy;
		if (this.subsidy != null && this.subsidy.getCurrency() != null) currency = this.subsidy.getCurrency();
	}



	public double getSubsidyAmount() {
		double amount = 0;
		if (subsidy != null){
			amount = subsidy.getAmount();
		}
		return amount;
	}




	public void setSubsidyAmount(double subsidyAmount) {
		subsidy = new Money();
		subsidy.setAmount(subsidyAmount);
		if (currency != null) subsidy.setCurrency(currency);
	}


	/**
	 * The external loan, like the cash advance, is subtracted rather than added in
	 * getTotalDeduction and getEmployeeTotal.
	 */
	public Money getLoanExternal() {
		return loanExternal;
	}


	public void setLoanExternal(Money loanExternal) {
		this.loanExternal = loanExternal;
		if (this.loanExternal != null && this.loanExternal.getCurrency() != null) currency = this.loanExternal.getCurrency();
	}

	public double getLoanExternalAmount() {
		double amount = 0;
		if (loanExternal != null){
			amount = loanExternal.getAmount();
		}
		return amount;
	}


	public void setLoanExternalAmount(double loanExternalAmount) {
		loanExternal = new Money();
		loanExternal.setAmount(loanExternalAmount);
		if (currency != null) loanExternal.setCurrency(currency);
	}


	public Money getSanction() {
		return sanction;
	}


	public void setSanction(Money sanction) {
		this.sanction = sanction;
		if (this.sanction != null && this.sanction.getCurrency() != null) currency = this.sanction.getCurrency();
	}

	public double getSanctionAmount() {
		double amount = 0;
		if (sanction != null){
			amount = sanction.getAmount();
		}
		return amount;
	}



	public void setSanctionAmount(double sanctionAmount) {
		sanction = new Money();
		sanction.setAmount(sanctionAmount);
		if (currency != null) sanction.setCurrency(currency);
	}


	/**
	 * Bonus is produced by calculate or calculateBonus in two passes and is reset by
	 * clearCalculatedTaxes.
	 */
	public Money getBonus() {
		return bonus;
	}


	public void setBonus(Money bonus) {
		this.bonus = bonus;
		if (this.bonus != null && this.bonus.getCurrency() != null) currency = this.bonus.getCurrency();
	}


	public double getBonusAmount() {
		double amount = 0;
		if (bonus != null){
			amount = bonus.getAmount();
		}
		return amount;
	}



	public void setBonusAmount(double bonusAmount) {
		bonus = new Money();
		bonus.setAmount(bonusAmount);
		if (currency != null) bonus.setCurrency(currency);
	}
	
	


	/**
	 * Same as the two-argument form with no side given, which returns the combined amount for ONA
	 * and INSURANCE.
	 */
	public Money getAmountFor(String type) {
		return getAmountFor(type, null);
	}
	
	public Money getAmountFor(String type, String employerEmployee) {
		Money m = null;
		// String.valueOf turns a null side into "null", so this test never throws; any value other
		// than "employee", such as "employer", selects the employer side.
		boolean employee = "employee".equalsIgnoreCase(String.valueOf(employerEmployee)) ? true : false;
		// Each match wraps the field in a new Money, so callers get a fresh object. A type with no
		// matching branch, such as IRI_BONUS, or an employer-side request for an employee-only
		// type, returns null.
		if (IRI.equals(type) && (employerEmployee == null || employee)){
			m = new Money(iri);
		} else if (ONA_EMPLOYER.equals(type)){
			m = new Money(onaEmployer);
		} else if (ONA.equals(type) && employerEmployee == null){
			m = new Money(ona);
			try {
				m.add(onaEmployer);
			} catch (IsManTypeConversionException e) {
				System.out.println(e.getMessage());
				e.printStackTrace();
			}
		} else if (ONA.equals(type) && employee){
			m = new Money(ona);
		} else if (ONA.equals(type) && ! employee){
			m = new Money(onaEmployer);
		} else if (TMS_EMPLOYER.equals(type) && ! employee){
			m = new Money(tmsEmployer);
		} else if (CFGDCT.equals(type) && (employerEmployee == null || employee)){
			m = new Money(cfgdct);
		} else if (CAS.equals(type) && (employerEmployee == null || employee)){
			m = new Money(cas);
		} else if (INSURANCE_EMPLOYER.equals(type)){
			m = new Money(insuranceEmployer);
		} else if (INSURANCE.equals(type) && employerEmployee == null){
			m = new Money(insurance);
			try {
				m.add(insuranceEmployer);
			} catch (IsManTypeConversionException e) {
				System.out.println(e.getMessage());
				e.printStackTrace();
			}
		} else if (INSURANCE.equals(type) && employee){
			m = new Money(insurance);
		} else if (INSURANCE.equals(type) && ! employee){
			m = new Money(insuranceEmployer);	
		} else if (ADVANCE.equals(type)){
			// With a side given, a positive advance goes to the employer side and a negative one
			// to the employee side; a zero advance, or one asked for on the other side, gives
			// null. With no side, or no advance, the Money is built from the field as it is.
			if (employerEmployee != null && cashAdvance != null){
				if ((! employee) && cashAdvance.isPositive()){
					m = new Money(cashAdvance);
				} else if (employee && cashAdvance.isNegative()){
					m = new Money(cashAdvance);
				}
			} else{
				m = new Money(cashAdvance);
			}
		} else if (OTHER.equals(type) && (employerEmployee == null || employee)){
			// With a side given, a non-zero other is returned whatever its sign, and a zero one
			// gives null.
			if (employerEmployee != null && other != null){
				if (other.isPositive()){
					m = new Money(other);
				} else if (other.isNegative()){
					m = new Money(other);
				}
			} else{
				m = new Money(other);
			}
		} else if (SANCTION.equals(type) && (employerEmployee == null || employee)){
			m = new Money(sanction);
		} else if (SUBSIDY.equals(type) && ! employee){
			m = new Money(subsidy);
		} else if (OFATMA.equals(type) && ! employee){
			m = new Money(ofatma);
		} else if (LOAN.equals(type) && (employerEmployee == null || employee)){
			m = new Money(loanExternal);
		} else if (BONUS.equals(type) && ! employee){
			m = new Money(bonus);
		}
		return m;
	}	
	
	
	/**
	 * True only for these six types: IRI, ONA, CFGDCT, CAS, LOAN and INSURANCE; null gives false.
	 */
	public static boolean retainedType(String deductionType){
		boolean result = false;
		if (IRI.equals(deductionType) || 
			ONA.equals(deductionType) ||
			CFGDCT.equals(deductionType) || 
			CAS.equals(deductionType) || 
			LOAN.equals(deductionType) ||
			INSURANCE.equals(deductionType)
			){
			result = true;
		} 
		return result;	
	}
	
	
	
	/**
	 * True only for these six employer-side types; ADVANCE, OTHER, SANCTION and IRI_BONUS are in
	 * neither this list nor retainedType.
	 */
	public static boolean employerType(String deductionType){
		boolean result = false;
		if (ONA_EMPLOYER.equals(deductionType) || 
				TMS_EMPLOYER.equals(deductionType) || 
				SUBSIDY.equals(deductionType) || 
				OFATMA.equals(deductionType) || 
				BONUS.equals(deductionType) ||
				INSURANCE_EMPLOYER.equals(deductionType)
				){
				result = true;
			}
		return result;
	}
	


	/**
	 * The new Deduction holds the same Money objects, not copies, because each setter stores the
	 * reference it gets; a change made in place on one amount, as normalize makes, shows in both.
	 */
	public Deduction replica()
	{
		Deduction ded = new Deduction();
		ded.setIri(iri);
		ded.setOna(ona);
		ded.setCfgdct(cfgdct);
		ded.setCas(cas);
		ded.setInsurance(insurance);
		ded.setInsuranceEmployer(insuranceEmployer);
		ded.setOnaEmployer(onaEmployer);
		ded.setTmsEmployer(tmsEmployer);
		ded.setDescriptionForAdvance(descriptionForAdvance);
		ded.setCashAdvance(cashAdvance);
		ded.setDescriptionForOther(descriptionForOther);
		ded.setOther(other);
		ded.setLoanExternal(loanExternal);
		ded.setSanction(sanction);
		ded.setBonus(bonus);
		ded.setSubsidy(subsidy);
		ded.setOfatma(ofatma);
		ded.setCalculatorName(calculatorName);
		ded.setHtgExhangeMultiplier(htgExhangeMultiplier);
		// Runs last so this deduction's currency replaces any currency adopted by the Money
		// setters above.
		ded.setCurrency(currency);
		// base bean
		ded.setCreatedBy(this.getCreatedBy());
		// Audit fields are copied as well; the note is not.
		ded.setCreatedDate(this.getCreatedDate());
		ded.setUserstamp(this.getUserstamp());
		ded.setDatestamp(this.getDatestamp());
		
		return ded;
	}	

	
	/**
	 * Employee-side amounts in display order, since LinkedHashMap keeps insertion order; null and
	 * zero amounts are skipped. IRI is keyed "ISR", and advance and other use their descriptions
	 * when not blank, so a description equal to an earlier key replaces that entry.
	 */
	public Map<String, Money> props()
	{
		Map<String, Money> map = new LinkedHashMap<String, Money>();
		if (sanction != null && ! sanction.isZero()) map.put(Deduction.SANCTION, sanction);
		if (subsidy != null && ! subsidy.isZero()) map.put(Deduction.SUBSIDY, subsidy);
		if (cashAdvance != null && ! cashAdvance.isZero()) map.put(ConvertUtils.isBlank(descriptionForAdvance) ? Deduction.ADVANCE : descriptionForAdvance, cashAdvance);
		if (loanExternal != null && ! loanExternal.isZero()) map.put(Deduction.LOAN, loanExternal);
		if (iri != null && ! iri.isZero()) map.put("ISR", iri);
		if (ona != null && ! ona.isZero()) map.put(Deduction.ONA, ona);
		if (cfgdct != null && ! cfgdct.isZero()) map.put(Deduction.CFGDCT, cfgdct);
		if (cas != null && ! cas.isZero()) map.put(Deduction.CAS, cas);
		if (insurance != null && ! insurance.isZero()) map.put(Deduction.INSURANCE, insurance);
		if (other != null && ! other.isZero()) map.put(ConvertUtils.isBlank(descriptionForOther) ? Deduction.OTHER : descriptionForOther, other);
		return map;
	}

	/**
	 * Employer-side counterpart: employer ONA and insurance reuse the ONA and INSURANCE keys, TMS
	 * is keyed "TMS", and subsidy is not included.
	 */
	public Map<String, Money> employerPprops()
	{
		Map<String, Money> map = new LinkedHashMap<String, Money>();
		if (bonus != null && ! bonus.isZero()) map.put(Deduction.BONUS, bonus);
		if (tmsEmployer != null && ! tmsEmployer.isZero()) map.put("TMS", tmsEmployer);
		if (onaEmployer != null && ! onaEmployer.isZero()) map.put(Deduction.ONA, onaEmployer);
		if (ofatma != null && ! ofatma.isZero()) map.put(Deduction.OFATMA, ofatma);
		if (insuranceEmployer != null && ! insuranceEmployer.isZero()) map.put(Deduction.INSURANCE, insuranceEmployer);
		return map;
	}

	/**
	 * Getter-named wrappers that return props and employerPprops unchanged.
	 */
	public Map<String, Money> getProps()
	{
		return props();
	}
	
	
	public Map<String, Money> getEmployerProps()
	{
		return employerPprops();
	}	
	
	
	/**
	 * Example: iri 100, ona 30, loan 20, advance 10 gives 100 + 30 - 20 - 10 = 100; a conversion
	 * failure is logged and thrown as an IllegalStateException.
	 */
	public Money getTotalDeduction()
	{
		// Unlike getEmployeeTotal, subsidy and other are not subtracted here.
		Money m = new Money(currency);
		try {
			m.add(iri);
			m.add(ona);
			m.add(cfgdct);
			m.add(cas);
			m.add(insurance);
			m.add(sanction);
			m.subtract(loanExternal);
			m.subtract(cashAdvance);
			
		} catch (IsManTypeConversionException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			// Rethrown unchecked, so a caller never gets a partial total.
			throw new IllegalStateException(e.getMessage(), e);
		}
		return m;
	}


	/**
	 * Same sum as getTotalDeduction, further reduced by subsidy and other: iri 100, ona 30, loan
	 * 20, advance 10, subsidy 5 and other 15 give 100 + 30 - 20 - 10 - 5 - 15 = 80.
	 */
	public Money getEmployeeTotal()
	{
		Money m = new Money(currency);
		try {
			m.add(iri);
			m.add(ona);
			m.add(cfgdct);
			m.add(cas);
			m.add(insurance);
			m.add(sanction);
			m.subtract(loanExternal);
			m.subtract(cashAdvance);
			m.subtract(subsidy);
			m.subtract(other);
			
		} catch (IsManTypeConversionException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			throw new IllegalStateException(e.getMessage(), e);
		}
		return m;
	}




	/**
	 * Adds the five employer-side amounts; subsidy, which getMoneysFromEmployer lists with the
	 * employer, is not part of this total.
	 */
	public Money getEmployerTotal()
	{
		Money m = new Money(currency);
		try {
			m.add(onaEmployer);
			m.add(tmsEmployer);
			m.add(insuranceEmployer);
			m.add(bonus);
			m.add(ofatma);
		} catch (IsManTypeConversionException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			throw new IllegalStateException(e.getMessage(), e);
		}
		return m;
	}	
	
	
	
	/**
	 * Scales nine amounts; insurance, employer insurance, advance, other, sanction and loan stay
	 * as they are.
	 */
	public void normalize(int payingDays, float payedDays)
	{
		Money[] monies = {iri, ona, cfgdct, cas, subsidy, onaEmployer, tmsEmployer, bonus, ofatma};
		for (Money m: monies){
			normalize(m, payingDays, payedDays);
		}
	}
	
	
	
	/**
	 * Divides by payingDays and multiplies by the days not paid, e.g. 300 with 30 paying days and
	 * 10 paid gives 300 / 30 * 20 = 200. Null or zero amounts and equal day counts are skipped;
	 * nothing here checks payingDays for zero, and calculateBonus calls this only when it is above
	 * zero.
	 */
	public void normalize(Money m, int payingDays, float payedDays)
	{
		if (m != null && ! m.isZero() && Float.compare(payingDays, payedDays) != 0){ 
			m.divideBy(payingDays).multiplyBy(payingDays - payedDays);
		}
	}
	
	

	/**
	 * Delegates with the given multiplier, the wage's own frequency and no types, payment or
	 * payee.
	 */
	public boolean calculate(Wage gross, float htgExchangeMultiplier, Object calculator) throws IsManException
	{
		// With types null, the full overload skips every evaluate call and type check, so this
		// call only clears the calculated amounts and records the calculator's class name. A null
		// wage is passed on so that the full overload's check rejects it.
		return calculate(gross, htgExchangeMultiplier, calculator, null, gross == null ? null : gross.getFrequency(), null, null);
	}
	
	
	/**
	 * Computes each listed type into its field from one shared parameter map, then records the
	 * calculator's class name; types not in the list are left null.
	 */
	public boolean calculate(Wage gross, float htgExchangeMultiplier, Object calculator, List<String> types, Frequency frequency, Payment payment, Payee beneficiary) throws IsManException
	{
		// A null calculator, frequency or wage, a wage amount of zero or less, or a null payment
		// when insurance (which reads its time period) is listed, is rejected before anything is
		// cleared.
		if (calculator == null || (payment == null && types != null && types.contains(INSURANCE)) || frequency == null || gross== null || gross.getValue() == null || gross.getValue().getAmount() <= 0) throw new IsManException("A needed param is null");
		
		// Clearing comes after validation, so a rejected call keeps the old values. Sanction and
		// loanExternal are cleared although nothing here computes them again, while cashAdvance,
		// other and their descriptions survive.
		clearCalculatedTaxes();
		Map params = new HashMap();
		boolean success = true;
		
		try {
			DeductionCalculator calcl = null;
			// A String is taken as a class name and instantiated through its no-argument
			// constructor; anything else must already be a DeductionCalculator.
			if (calculator instanceof String){
				calcl = (DeductionCalculator)Class.forName(calculator.toString()).newInstance();
			} else{
				calcl = (DeductionCalculator) calculator;
			}
			params.put("wage", gross);
			// A multiplier of zero or less keeps the stored one.
			if (htgExchangeMultiplier > 0) this.htgExhangeMultiplier = htgExchangeMultiplier;
			params.put("HTG Exchange Multiplier", this.htgExhangeMultiplier);
			params.put("frequency", frequency);
			if (beneficiary != null) params.put("payee", beneficiary);
			// IRI Consultant wins over IRI, and Taxe Apprentissage, when listed, overwrites the
			// result of whichever of the two ran.
			if (types != null && types.contains("IRI Consultant")){
				iri = calcl.calculate("IRI Consultant", params);
			} else if (types != null && types.contains(Deduction.IRI)){
				iri = calcl.calculate(Deduction.IRI, params);
			}
			
			if (types != null && types.contains("Taxe Apprentissage")){
				iri = evaluate("Taxe Apprentissage", types,	calcl, params);
			}

			// evaluate gives null for unlisted types, so each of these fields is either freshly
			// computed or left null by the clear above.
			cfgdct = evaluate(Deduction.CFGDCT, types, calcl, params);
			ona = evaluate(Deduction.ONA, types, calcl, params);
			onaEmployer = evaluate(Deduction.ONA_EMPLOYER, types, calcl, params);
			tmsEmployer = evaluate(Deduction.TMS_EMPLOYER, types, calcl, params);
			cas = evaluate(Deduction.CAS, types, calcl, params);
			
			// The check at the top ensures payment is non-null whenever INSURANCE is listed; the
			// time period goes into the shared map before both insurance calls.
			if (types != null && types.contains(INSURANCE)){
				params.put("time period", payment.getTimePeriod());
				insurance = calcl.calculate(Deduction.INSURANCE, params);
				insuranceEmployer = calcl.calculate(Deduction.INSURANCE_EMPLOYER, params);
			}
			
			ofatma = evaluate(Deduction.OFATMA, types, calcl, params);
			subsidy = evaluate(Deduction.SUBSIDY, types, calcl, params);
						
			if (types != null && types.contains(Deduction.BONUS)){
				bonus = calcl.calculate(Deduction.BONUS, params);
				// and then the bonus calculation
				// first create a wage which has the total of the other(s) sum
				Money m = new Money();
				// Second pass: subsidy, computed just above, plus other, kept through the clear,
				// become a monthly wage that goes through the bonus calculation again, and that
				// result is added to the first bonus. E.g. subsidy 50 and other 0 give a monthly
				// wage of 50; if both are zero there is no second pass.
				try {
					if (subsidy != null) m.add(subsidy);
					if (other != null) m.add(other);
					if (m != null && ! m.isZero()){
						Wage gr = new Wage();
						gr.setValue(m);
						gr.setFrequency(new Frequency("monthly"));
						// The map is emptied, so the second pass gets no exchange multiplier and
						// gets the payee key even when it is null.
						params.clear();
						params.put("wage", gr);
						params.put("frequency", gr.getFrequency());
						params.put("payee", beneficiary);
						// run the calc again
						Money bonus2 = calcl.calculate(Deduction.BONUS, params);
						if (bonus != null && bonus2 != null) bonus.add(bonus2);
					}
				} catch (IsManTypeConversionException e) {
					e.printStackTrace();
					success = false;
					throw new IsManException(e.getMessage());
				}
			}
			// Reached only when every requested calculation finished.
			calculatorName = calcl.getClass().getName();
		} catch (ClassNotFoundException e) {
			// Reflection failures become an IsManException carrying a message key, and success set
			// to false makes the finally block clear every calculated amount.
			e.printStackTrace();
			success = false;
			throw new IsManException("error.deduction.calculator.classNotFoundException");
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			success = false;
			throw new IsManException("error.deduction.calculator.illegalAccessException");
		} catch (InstantiationException e) {
			e.printStackTrace();
			success = false;
			throw new IsManException("error.deduction.calculator.instantiationException");
		} finally{
			// An IsManException thrown by the calculator itself passes through with success still
			// true, so the amounts computed before it stay set.
			if (! success) clearCalculatedTaxes();
		}
		// Returns true whenever it returns normally, because every failure path throws.
		return success;
	}
	
	
	
	
	
	/**
	 * Calls the calculator only for a listed type; a null list, or one without the type, gives
	 * null.
	 */
	public static Money evaluate(String type, List<String> types, DeductionCalculator calcl, Map<String, Object> params) throws IsManException
	{
		Money m = null;
		if (types != null && types.contains(type)) m = calcl.calculate(type, params);
		return m;
	}

	
	
	/**
	 * Recomputes only the bonus and leaves the other calculated amounts in place. Without BONUS in
	 * types it returns false before any check, so missing parameters raise nothing; otherwise it
	 * checks them as calculate does and returns true.
	 */
	public boolean calculateBonus(Wage grossWage, float htgExchangeMultiplier, Object calculator, Frequency frequency, Payee beneficiary, List<String> types, int payingDays, float payedDays) throws IsManException
	{
		boolean success = true;
		if (types != null && types.contains(Deduction.BONUS)){
			if (calculator == null || frequency == null || grossWage== null || grossWage.getValue() == null || grossWage.getValue().getAmount() <= 0) throw new IsManException("A needed param is null");
			Map params = new HashMap();
			try {
				DeductionCalculator calcl = null;
				if (calculator instanceof String){
					calcl = (DeductionCalculator)Class.forName(calculator.toString()).newInstance();
				} else{
					calcl = (DeductionCalculator) calculator;
				}
				params.put("wage", grossWage);
				if (htgExchangeMultiplier > 0) this.htgExhangeMultiplier = htgExchangeMultiplier;
				params.put("HTG Exchange Multiplier", this.htgExhangeMultiplier);
				params.put("frequency", frequency);
				if (beneficiary != null) params.put("payee", beneficiary);
				
				// The first pass is scaled by normalize only when payingDays is positive; the
				// second pass below is added without scaling.
				bonus =  calcl.calculate(Deduction.BONUS, params);
				// normalize, if required
				if (payingDays > 0) normalize(bonus, payingDays, payedDays);
				
				// and then the bonus calculation
				// first create a wage which has the total of the other(s) sum
				Money m = new Money();
				try {
					if (subsidy != null) m.add(subsidy);
					if (other != null) m.add(other);
					if (m != null && ! m.isZero()){
						Wage gr = new Wage();
						gr.setValue(m);
						gr.setFrequency(new Frequency("monthly"));
						params.clear();
						params.put("wage", gr);
						params.put("frequency", gr.getFrequency());
						params.put("payee", beneficiary);
						// run the calc again
						Money bonus2 = calcl.calculate(Deduction.BONUS, params);
						if (bonus != null && bonus2 != null) bonus.add(bonus2);
					}
				} catch (IsManTypeConversionException e) {
					e.printStackTrace();
					success = false;
					throw new IsManException(e.getMessage());
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				success = false;
				throw new IsManException("error.deduction.calculator.classNotFoundException");
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				success = false;
				throw new IsManException("error.deduction.calculator.illegalAccessException");
			} catch (InstantiationException e) {
				e.printStackTrace();
				success = false;
				throw new IsManException("error.deduction.calculator.instantiationException");
			}	finally{
				// A failure clears every calculated amount, not only the bonus.
				if (! success) clearCalculatedTaxes();
			}
		} else{
			return false;
		}
		return true;
	}	
	
	
	
	/**
	 * Resets the calculated amounts plus sanction and loanExternal; cashAdvance, other, their
	 * descriptions, the currency and the multiplier are kept.
	 */
	public void clearCalculatedTaxes()
	{
		iri = null;
		ona = null;
		cfgdct = null;
		onaEmployer = null;
		tmsEmployer = null;
		cas = null;
		insurance = null;
		insuranceEmployer = null;
		calculatorName = null;
		subsidy = null;
		bonus = null;
		ofatma = null;
		sanction = null;
		loanExternal = null;
	}
	
	
	
	
	
	/**
	 * True when every amount is null or zero and both descriptions are blank; the loop stops at
	 * the first non-zero amount, and the descriptions are checked only when every amount was zero.
	 */
	public boolean isEmpty()
	{
		boolean empty = true;
		Money[] monets = {iri, ona, cfgdct, onaEmployer, tmsEmployer, cashAdvance, other, cas, insurance, insuranceEmployer, subsidy, bonus, sanction, loanExternal, ofatma};
		for (int i = 0; i < monets.length && empty; i++){
			if (monets[i] != null && ! monets[i].isZero()){
				empty = false;
			}
		}
		if (empty) empty = (ConvertUtils.isBlank(descriptionForOther) && ConvertUtils.isBlank(descriptionForAdvance));
		return empty;
	}
	
	
	
	/**
	 * Same amount test as isEmpty without the descriptions: zero amounts with descriptionForOther
	 * set give isEmpty false but isAllZero true.
	 */
	public boolean isAllZero()
	{
		boolean allZero = true;
		Money[] monets = {iri, ona, cfgdct, onaEmployer, tmsEmployer, cashAdvance, other, cas, insurance, insuranceEmployer, subsidy, bonus, sanction, loanExternal, ofatma};
		for (int i = 0; i < monets.length && allZero; i++){
			if (monets[i] != null && ! monets[i].isZero()){
				allZero = false;
			}
		}
		return allZero;
	}		
	
	

	/**
	 * Each entry is {type name, Money} for a non-null, non-zero amount; the two arrays pair up by
	 * index, so they must keep the same length and order. This list includes bonus and sanction
	 * but leaves out subsidy, advance, loan and other.
	 */
	public List<Object[]> getMoneysWithheld()
	{
		Money[] monets = {iri, ona, cfgdct, onaEmployer, tmsEmployer, cas, insurance, insuranceEmployer, ofatma, bonus, sanction};
		String[] keys = {IRI, ONA, CFGDCT, ONA_EMPLOYER,TMS_EMPLOYER,CAS, INSURANCE, INSURANCE_EMPLOYER, OFATMA, BONUS, SANCTION};
		List<Object[]> list = new ArrayList<Object[]>();
		for (int i = 0; i < monets.length; i++){
			if (monets[i] != null && ! monets[i].isZero()){
				Object[] obs = new Object[2];
				obs[0]  = keys[i];
				obs[1] = monets[i];
				list.add(obs);
			}
		}		
		return list;
	}
	
	
	/**
	 * Employee-side pairs; advance and other are keyed by their type names, not by their
	 * descriptions as in props.
	 */
	public List<Object[]> getMoneysFromEmployee()
	{
		Money[] monets = {iri, ona, cfgdct, cas, insurance, sanction, cashAdvance, loanExternal, other};
		String[] keys = {IRI, ONA, CFGDCT, CAS, INSURANCE, SANCTION, ADVANCE, LOAN, OTHER};
		List<Object[]> list = new ArrayList<Object[]>();
		for (int i = 0; i < monets.length; i++){
			if (monets[i] != null && ! monets[i].isZero()){
				Object[] obs = new Object[2];
				obs[0]  = keys[i];
				obs[1] = monets[i];
				list.add(obs);
			}
		}		
		return list;
	}
	
	
	/**
	 * Employer-side pairs, including subsidy, which getEmployerTotal leaves out.
	 */
	public List<Object[]> getMoneysFromEmployer()
	{
		Money[] monets = { onaEmployer, tmsEmployer, insuranceEmployer, bonus, ofatma, subsidy};
		String[] keys = { ONA_EMPLOYER,TMS_EMPLOYER,INSURANCE_EMPLOYER, BONUS,OFATMA, SUBSIDY};
		List<Object[]> list = new ArrayList<Object[]>();
		for (int i = 0; i < monets.length; i++){
			if (monets[i] != null && ! monets[i].isZero()){
				Object[] obs = new Object[2];
				obs[0]  = keys[i];
				obs[1] = monets[i];
				list.add(obs);
			}
		}		
		return list;
	}	
	

	
	/**
	 * All fifteen amounts as pairs in one list, each keyed by its type name.
	 */
	public List<Object[]> getMoneys()
	{
		Money[] monets = {iri, ona, cfgdct, onaEmployer, tmsEmployer, cas, insurance, insuranceEmployer, cashAdvance, other, bonus, loanExternal, ofatma, sanction, subsidy};
		String[] keys = {IRI, ONA, CFGDCT, ONA_EMPLOYER,TMS_EMPLOYER,CAS, INSURANCE, INSURANCE_EMPLOYER, ADVANCE, OTHER, BONUS,LOAN,  OFATMA, SANCTION, SUBSIDY};
		List<Object[]> list = new ArrayList<Object[]>();
		for (int i = 0; i < monets.length; i++){
			if (monets[i] != null && ! monets[i].isZero()){
				Object[] obs = new Object[2];
				obs[0]  = keys[i];
				obs[1] = monets[i];
				list.add(obs);
			}
		}		
		return list;
	}
	
	


	/**
	 * Does nothing when the source is null or isEmpty, so an empty source never clears this
	 * deduction. The currency is set first and each Money setter may then replace it, so the last
	 * source amount carrying a currency, with bonus last, decides it. Amounts are shared by
	 * reference; the note is copied, the audit fields are not.
	 */
	public void copy(Deduction deduction)
	{
		if (deduction != null && ! deduction.isEmpty()){
			setCurrency(deduction.getCurrency());
			setIri(deduction.getIri());
			setCfgdct(deduction.getCfgdct());
			setOna(deduction.getOna());
			setOnaEmployer(deduction.getOnaEmployer());
			setTmsEmployer(deduction.getTmsEmployer());
			setInsurance(deduction.getInsurance());
			setInsuranceEmployer(deduction.getInsuranceEmployer());
			setCashAdvance(deduction.getCashAdvance());
			setCas(deduction.getCas());
			setOther(deduction.getOther());
			setOfatma(deduction.getOfatma());
			setLoanExternal(deduction.getLoanExternal());
			setSanction(deduction.getSanction());
			setSubsidy(deduction.getSubsidy());
			setBonus(deduction.getBonus());
			setDescriptionForOther(deduction.getDescriptionForOther());
			setDescriptionForAdvance(deduction.getDescriptionForAdvance());
			setHtgExhangeMultiplier(deduction.getHtgExhangeMultiplier());
			setNote(deduction.getNote());
			setCalculatorName(deduction.getCalculatorName());
		}
	}
	
	

	/**
	 * Compares only the fifteen amounts through Money.equals and stops at the first difference;
	 * descriptions, currency, note, calculator name and multiplier are ignored. A non-Deduction
	 * argument makes the cast fail, which gives false.
	 */
	@Override
	public boolean sameAs(Databean databean) {
		if (databean == null) return false;
		boolean same = true;
		try{
			Deduction d = (Deduction)databean;
			if (iri !=null  && ! iri.equals(d.getIri())){
				same = false;
			} else if (iri == null && d.getIri() != null){
				same = false;
			} else if (cfgdct !=null  && ! cfgdct.equals(d.getCfgdct())){
				same = false;
			} else if (cfgdct == null && d.getCfgdct() != null){
				same = false;
			} else if (ona !=null  && ! ona.equals(d.getOna())){
				same = false;
			} else if (ona == null && d.getOna() != null){
				same = false;
			} else if (onaEmployer !=null  && ! onaEmployer.equals(d.getOnaEmployer())){
				same = false;
			} else if (onaEmployer == null && d.getOnaEmployer() != null){
				same = false;
			} else if (tmsEmployer !=null  && ! tmsEmployer.equals(d.getTmsEmployer())){
				same = false;
			} else if (tmsEmployer == null && d.getTmsEmployer() != null){
				same = false;
			} else if (cashAdvance !=null  && ! cashAdvance.equals(d.getCashAdvance())){
				same = false;
			} else if (cashAdvance == null && d.getCashAdvance() != null){
				same = false;
			} else if (other !=null  && ! other.equals(d.getOther())){
				same = false;
			} else if (other == null && d.getOther() != null){
				same = false;
			} else if (cas !=null  && ! cas.equals(d.getCas())){
				same = false;
			} else if (cas == null && d.getCas() != null){
				same = false;
			} else if (insurance !=null  && ! insurance.equals(d.getInsurance())){
				same = false;
			} else if (insurance == null && d.getInsurance() != null){
				same = false;
			} else if (insuranceEmployer !=null  && ! insuranceEmployer.equals(d.getInsuranceEmployer())){
				same = false;
			} else if (insuranceEmployer == null && d.getInsuranceEmployer() != null){
				same = false;
			} else if (subsidy !=null  && ! subsidy.equals(d.getSubsidy())){
				same = false;
			} else if (subsidy == null && d.getSubsidy() != null){
				same = false;
			} else if (bonus !=null  && ! bonus.equals(d.getBonus())){
				same = false;
			} else if (bonus == null && d.getBonus() != null){
				same = false;
			} else if (sanction !=null  && ! sanction.equals(d.getSanction())){
				same = false;
			} else if (sanction == null && d.getSanction() != null){
				same = false;
			} else if (ofatma !=null  && ! ofatma.equals(d.getOfatma())){
				same = false;
			} else if (ofatma == null && d.getOfatma() != null){
				same = false;
			} else if (loanExternal !=null  && ! loanExternal.equals(d.getLoanExternal())){
				same = false;
			} else if (loanExternal == null && d.getLoanExternal() != null){
				same = false;
			} 
		} catch (Exception e){
			e.printStackTrace();
			same = false;
		}
		return same;
	}
	

	
	/**
	 * Orders deductions by the string form of their keys; an argument of another type throws
	 * ClassCastException.
	 */
	@Override
	public int compareTo(Object o) {
		Deduction ded = (Deduction)o;
		return this.getKey().toString().compareTo(ded.getKey().toString());			
	}	
}
