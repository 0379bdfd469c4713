/*
 * Holds a double amount with an optional java.util.Currency and provides arithmetic, comparisons,
 * formatting and parsing. The instance methods add, subtract, multiplyBy and divideBy change this
 * object, round the result through roundToNearest with PRECISION, and return this so that calls
 * can be chained. The static add, subtract, multiply and divide variants copy their first argument
 * first, so that argument is left unchanged. Adding or subtracting another Money adopts that
 * Money's currency when this one has none, and throws IsManTypeConversionException when the two
 * currencies differ. toMoney parses text that has a three-letter code before or after the number,
 * and the text methods format through ConvertUtils.
 */
package biz.raldanix.util;

import biz.raldanix.exceptions.IsManTypeConversionException;

import java.io.Serializable;
import java.util.Currency;
import java.util.Locale;

public class Money implements Serializable {
   
	private static final long serialVersionUID = 2334521192452815325L;

	/**
	 * This field is not final and is shared by every instance. It is the step passed to
	 * roundToNearest after each arithmetic operation, and in toString for amounts near zero.
	 */
	public static int PRECISION = 10000;

	public static final String HTG = "HTG";
	public static final String USD = "USD";
	
	public static final String US_EN_REGEX = "^(?!\\u00a2)(?:\\p{Sc}?|[A-Z]{3})(?!0,?\\d)(\\d{1,3}(\\,\\d{3})*|(\\d+))(\\.\\d+)?$";
	/**
	 * Works like US_EN_REGEX, but the thousands separator may be a comma, dot or space. It is
	 * captured as group 1, so every later group must reuse it. The decimal separator must be a
	 * comma or dot that differs from it, so both 1.234,56 and 1,234.56 match.
	 */
	public static final String INTL_REGEX = "^(?!\\u00a2)(?:\\p{Sc}?|[A-Z]{3})(?!0,?\\d)(?:\\d{1,3}(?:([,.\\ ])\\d{3})?(?:\\1\\d{3})*|(?:\\d+))((?!\\1)[,.]\\d+)?$";

	private double amount;

	private Currency currency;

	/**
	 * Leaves the amount at 0 and the currency null; add and subtract later adopt the currency of
	 * the first non-zero operand.
	 */
	public Money() {
		;
	}

	public Money(double amount, Currency currency) {
		this.currency = currency;
		this.amount = amount;
	}

	/**
	 * The code goes through setCurrencyCode, so it is trimmed and upper-cased, and a null code
	 * leaves the currency null.
	 */
	public Money(double amount, String currency) {
		this.setCurrencyCode(currency);
		this.amount = amount;
	}

	public Money(String currency) {
		this(0, currency);
	}

	public Money(Currency pCurrency) {
		this(0, pCurrency);

	}

	/**
	 * A null source gives zero with no currency. The Currency reference is shared between copies,
	 * which Currency's immutability allows.
	 */
	public Money(Money pMoney) {
		this();

		if (pMoney != null) {
			this.amount = pMoney.getAmount();
			this.currency = pMoney.getCurrency();
		}

	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double pAmount) {
		amount = pAmount;
	}

	public final Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency pCurrency) {
		this.currency = pCurrency;
	}

	public final String getCurrencyCode() {
		return this.currency != null ? this.currency.getCurrencyCode() : null;
	}

	public final void setCurrencyCode(String pCurrency) {
		if (pCurrency != null) {
			// Currency.getInstance throws IllegalArgumentException for a code it does not know; "
			// usd " is accepted as USD.
			this.currency = Currency.getInstance(pCurrency.trim().toUpperCase());
		}
	}

	public Money add(Money pMoney) throws IsManTypeConversionException {
		// A null or zero operand is ignored entirely, so it neither changes the amount nor sets or
		// checks the currency. An operand with no currency is added to any currency.
		if (pMoney != null && !pMoney.isZero()) {

			if (currency == null) {
				currency = pMoney.getCurrency();
			} else if (pMoney.getCurrency() != null && !currency.equals(pMoney.getCurrency())) {
				throw new IsManTypeConversionException("error.isman.money.currency.mismatch");
			}

			add(pMoney.getAmount());
		}

		return this;
	}

	public Money add(double d) {
		// Rounding here means every amount reached through add, subtract, multiplyBy or divideBy
		// has passed through the same roundToNearest call with PRECISION.
		amount = Money.roundToNearest(amount + d, PRECISION);
		return this;
	}

	/**
	 * Both arguments are cast to Money, so any other type throws ClassCastException. The first is
	 * copied through getInstance, and a null first argument starts from zero with no currency.
	 */
	public static Money add(Object pMoney1, Object pMoney2) throws IsManTypeConversionException {
		Money value = Money.getInstance((Money) pMoney1);
		value.add((Money) pMoney2);
		return value;
	}

	public Money subtract(Money pMoney) throws IsManTypeConversionException {
		if (pMoney != null && !pMoney.isZero()) {

			if (currency == null) {
				currency = pMoney.getCurrency();
			} else if (pMoney.getCurrency() != null && !currency.equals(pMoney.getCurrency())) {
				throw new IsManTypeConversionException("error.isman.money.currency.mismatch");
			}

			subtract(pMoney.getAmount());
		}

		return this;
	}

	public Money subtract(double d) {
		amount = Money.roundToNearest(amount - d, PRECISION);
		return this;
	}

	public static Money subtract(Object pMoney1, Object pMoney2) throws IsManTypeConversionException {
		Money value = new Money((Money) pMoney1);
		value.subtract((Money) pMoney2);
		return value;
	}

	public Money multiplyBy(double d) {
		amount = Money.roundToNearest(amount * d, PRECISION);
		return this;
	}

	public static Money multiply(Object pMoney1, double pDouble) {
		Money value = new Money((Money) pMoney1);
		value.multiplyBy(pDouble);
		return value;
	}

	/**
	 * The Number is unboxed with doubleValue before delegating to the double overload.
	 */
	public static Money multiply(Object pMoney1, Number pDouble) {
		return multiply(pMoney1, pDouble.doubleValue());
	}

	public Money divideBy(double d) {
		// A divisor of exactly 0.0 leaves the amount unchanged instead of producing Infinity or
		// NaN.
		if (Double.compare(d, 0d) != 0)
			amount = Money.roundToNearest(amount / d, PRECISION);
		return this;
	}

	public static Money divide(Object pMoney1, double pDouble) {
		Money value = new Money((Money) pMoney1);
		value.divideBy(pDouble);
		return value;
	}

	public static Money divide(Object pMoney1, Number pDouble) {
		return divide(pMoney1, pDouble.doubleValue());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Money money = (Money) o;

		// Amounts are compared with Double.compare, so 1.0 and 1.00001 differ. The currencies must
		// both be null or be equal.
		if (Double.compare(money.getAmount(), getAmount()) != 0)
			return false;
		if (getCurrency() != null ? !getCurrency().equals(money.getCurrency()) : money.getCurrency() != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the 64 amount bits into an int, then mixes in the currency hash with multiplier
		// 73. This matches equals, because both use the amount and the currency.
		long temp = Double.compare(getAmount(), 0d) != 0 ? Double.doubleToLongBits(getAmount()) : 0L;
		int result = (int) (temp ^ (temp >>> 32));
		result = 73 * result + (getCurrency() != null ? getCurrency().hashCode() : 0);
		return result;
	}

	public boolean greaterThan(Money pComparedValue) {
		// A null argument counts as smaller, so the result is true. Only the amounts are compared;
		// the currencies play no part.
		if (pComparedValue == null) {
			return true;
		} else if (pComparedValue != null) {
			if (this.amount > pComparedValue.getAmount()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}

	}

	public boolean greaterThanOrEquals(Money pComparedValue) {
		if (pComparedValue == null) {
			return true;
		} else if (pComparedValue != null) {
			// Unlike greaterThan, differing currency codes make the result false.
			if (!pComparedValue.getCurrencyCode().equals(this.getCurrencyCode())) {
				return false;
			}

			// this.amount equals the maximum exactly when it is at least the other amount. For
			// example, 5 against 3 gives a maximum of 5, so the result is true; 3 against 5 gives
			// a maximum of 5, so the result is false.
			if (Double.compare(amount, Math.max(this.amount, pComparedValue.getAmount())) == 0) {
				return true;
			} else {
				return false;
			}
		} else
			return false;

	}

	public boolean lessThan(Money pComparedValue) {
		if (pComparedValue == null) {
			return true;
		} else if (pComparedValue != null) {
			if (this.amount < pComparedValue.getAmount()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public boolean lessThanOrEquals(Money pComparedValue) {
		if (pComparedValue == null) {
			return true;
		} else if (pComparedValue != null) {
			if (!pComparedValue.getCurrencyCode().equals(this.getCurrencyCode())) {
				return false;
			}

			// this.amount equals the minimum exactly when it is at most the other amount. For
			// example, 3 against 5 gives true and 5 against 3 gives false.
			if (Double.compare(amount, Math.min(this.amount, pComparedValue.getAmount())) == 0) {
				return true;
			} else {
				return false;
			}
		} else
			return false;
	}

	public boolean isPositiveNonZero() {
		return amount > 0;
	}

	public boolean isPositive() {
		// Zero counts as positive here; isPositiveNonZero excludes it.
		return Double.compare(amount, 0d) >= 0;
	}

	public boolean isNegative() {
		return Double.compare(amount, 0d) < 0;
	}

	public boolean isZero() {
		return Double.compare(amount, 0d) == 0;
	}

	public boolean isAlmostZero() {
		// Uses the open interval (-0.01, 0.01): 0.005 counts and 0.01 does not. toString uses this
		// check to show up to four decimals for tiny amounts.
		return amount < 0.01 && amount > -0.01;
	}

	public Money reset() {
		this.amount = 0d;
		return this;
	}

	public Money setDecimalPresicion(int presicion) {
		return this.round(presicion);
	}
	
	public Money round(int pPresicion) {
		// Changes this amount in place to pPresicion decimals; setDecimalPresicion is the same
		// operation.
		this.amount = ConvertUtils.roundNumberOfDecimals(this.amount, pPresicion);
		return this;
	}

	public static double round(double value, String currency) {
		double ret;
		// HTG, in any letter case, uses 20 as the roundToNearest step, and every other code or
		// null uses 100. toString, toString(Locale), amountAsString and
		// NumberToWordFrench.spellout all format or spell the result of this method.
		if (currency != null && HTG.equalsIgnoreCase(currency)) {
			ret = ConvertUtils.roundToNearest(value, 20);
		} else {
			ret = ConvertUtils.roundToNearest(value, 100);
		}
		return ret;
	}

	public static double roundToNearest(double x, int to) {
		return ConvertUtils.roundToNearest(x, to);
	}

	public String getText() {
		String currencyCode = "";
		if (this.currency != null) {
			currencyCode = currency.getCurrencyCode();
		}
		// The pattern has a positive part and a negative part, and the negative part wraps the
		// value in parentheses. With no currency the prefix is empty and leaves a leading space.
		return ConvertUtils.toString(amount, Locale.ENGLISH, currencyCode + " #,##0.00;(" + currencyCode + " #,##0.00)");
	}

	public String getText(String pPattern) {
		// Here the code is put outside the pattern with a single space, and the amount is not
		// rounded first.
		String val = ConvertUtils.toString(amount, Locale.ENGLISH, pPattern);
		if (this.currency != null) {
			return currency.getCurrencyCode().concat(" ").concat(val);
		} else {
			return val;
		}

	}

	public String getTextWithNoDecimals() {
		// The pattern "#,###" shows no fractional digits.
		return getText("#,###");
	}

	public String toString(Locale pLocale) {
		if (pLocale == null) {
			return this.toString();
		} else {
			String currencyCode = "";
			if (this.currency != null) {
				currencyCode = currency.getCurrencyCode();
			}
			return ConvertUtils.toString(Money.round(amount, getCurrencyCode()), pLocale, currencyCode
					+ " #,##0.00;(" + currencyCode + " #,##0.00)");
		}
	}

	@Override
	public String toString() {
		String ret;
		String currencyCode = "";
		if (this.currency != null) {
			currencyCode = currency.getCurrencyCode();
		}
		// There are three cases. Amounts near zero keep up to four decimals after PRECISION
		// rounding, so small residues stay visible. With a currency, the amount is rounded by
		// round(double, String) and shown with two decimals. Without a currency, it is rounded
		// with step 100 and shows one or two decimals.
		if (isAlmostZero()) {
			ret = ConvertUtils.toString(Money.roundToNearest(amount, PRECISION), Locale.ENGLISH, currencyCode
					+ " #,##0.00##;(" + currencyCode + " #,##0.00##)");
		} else if (this.currency != null) {
			ret = ConvertUtils.toString(Money.round(amount, getCurrencyCode()), Locale.ENGLISH, currencyCode
					+ " #,##0.00;(" + currencyCode + " #,##0.00)");
		} else {
			ret = ConvertUtils.toString(Money.roundToNearest(amount, 100), Locale.ENGLISH, currencyCode
					+ " #,##0.0#;(" + currencyCode + " #,##0.0#)");
		}
		return ret;
	}

	public String amountAsString(Locale pLocale) {
		String ret;
		if (pLocale == null) {
			// Without a locale, the raw double is returned unrounded, so 1234.5 becomes "1234.5".
			ret = String.valueOf(this.amount);
		} else {
			ret = ConvertUtils.toString(Money.round(amount, getCurrencyCode()), pLocale, "#,##0.00");
		}
		return ret;

	}

	public String amountAsString() {
		String ret;
		// Amounts above 9999999 are written without grouping separators. Smaller ones, including
		// every negative, use comma grouping.
		if (this.amount > 9999999) {
			ret = ConvertUtils.toString(Money.round(amount, getCurrencyCode()), Locale.ENGLISH, "#0.00");
		} else {
			ret = ConvertUtils.toString(Money.round(amount, getCurrencyCode()), Locale.ENGLISH, "#,##0.00");
		}
		return ret;
	}

	public String getAmountAsString() {
		return this.amountAsString();
	}

	public String amountAsString(String pPattern) {
		return ConvertUtils.toString(this.amount, Locale.ENGLISH, pPattern);
	}

	public String getAmountAsString(String pPattern) {
		return this.amountAsString(pPattern);
	}

	/**
	 * 
	 * @param pText
	 *            value: "HTG324345.45" or "342342342342.67USD";
	 * @throws biz.raldanix.exceptions.IsManTypeConversionException
	 */
	public static Money toMoney(String pText) throws IsManTypeConversionException {
		double amount;
		Currency currency;
		String amountText;
		String currencyCode;
		Money ret = null;

		// Null or blank input returns null rather than throwing.
		if (pText != null && !"".equals(pText.trim())) {

			String text = pText.toUpperCase().trim();
			// Spaces and commas are removed before matching, so "HTG 1,234.50" becomes
			// "HTG1234.50".
			text = text.replaceAll(" ", "");
			text = text.replaceAll(",", "");

			// This is the code-first form, where a sign may only follow the code. For example,
			// "HTG-12.5" gives the code HTG and the amount text "-12.5". A fraction needs at least
			// one digit after the dot.
			if (text.matches("^[A-Z]{3}-?(\\d+|(\\d*(\\.\\d+)))$")) {
				currencyCode = text.substring(0, 3);
				amountText = text.substring(3);
			} else if (text.matches("^-?(\\d+|(\\d*(\\.\\d+)))[A-Z]{3}$")) {
				currencyCode = text.substring(text.length() - 3, text.length());
				amountText = text.substring(0, text.length() - 3);
			} else {
				throw new IsManTypeConversionException(
						"[inSys]Incorrect money format, it should be HTG3455.45 or 3534.34HTG : " + pText);
			}

			try {
				// Both exceptions from Currency.getInstance are rethrown as
				// IsManTypeConversionException.
				currency = Currency.getInstance(currencyCode);
			} catch (IllegalArgumentException e) {
				throw new IsManTypeConversionException(
						"[inSys] IllegalArgumentException while converting the currency code");
			} catch (NullPointerException e) {
				throw new IsManTypeConversionException(
						"[inSys] NullPointerException while converting the currency code");
			}

			try {
				amount = Double.parseDouble(amountText);
			} catch (NumberFormatException e) {
				throw new IsManTypeConversionException(
						"[inSys] NumberFormatException while converting the amount");
			}

			// The parsed amount is stored as it is, without PRECISION rounding.
			ret = new Money(amount, currency);
		}
		return ret;
	}

	public static Money toMoney(String pAmount, String pCurrency) throws IsManTypeConversionException {
		// The currency is appended after the amount, so the text is parsed in the code-last form.
		return toMoney(pAmount.concat(pCurrency));
	}

	public static Money getInstance(Money pMoney) {
		return new Money(pMoney);
	}

	public static Money getInstance(double pAmount, String pCurrencyCode) {
		return new Money(pAmount, pCurrencyCode);
	}

	public static Money getInstance(double pAmount, Currency pCurrency) {
		return new Money(pAmount, pCurrency);
	}

	public static Money getInstance() {
		return new Money();
	}

	public static Money getInstance(String pCurrencyCode) {
		return new Money(pCurrencyCode);
	}

	public static Money getInstanceUSD() {
		return new Money(USD);
	}

	public static Money getInstanceUSD(double pAmount) {
		return new Money(pAmount, USD);
	}

	public static Money getInstanceHTG() {
		return new Money(HTG);
	}

	public static Money getInstanceHTG(double pAmount) {
		return new Money(pAmount, HTG);
	}

	public Money replica() {
		// Returns a separate copy, so arithmetic on it leaves this object unchanged.
		return getReplica();
	}

	public Money getReplica() {
		return new Money(this);
	}

	public Money negate() {
		// Negates in place like the arithmetic methods, but without rounding.
		this.amount = 0d - this.amount;
		return this;
	}
}
