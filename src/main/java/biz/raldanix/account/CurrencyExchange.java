package biz.raldanix.account;

import biz.raldanix.base.DatabeanImpl;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Exchange rate between a source currency and a target currency.
 */
public class CurrencyExchange extends DatabeanImpl implements Comparable {
    public static int ENTITY_ID = 3999;
    private static final long serialVersionUID = 2789330639894820978L;
    public static String MULTIPLY_TYPE = "Multiply";
    public static String DIVIDE_TYPE = "Divide";
    /**
     * The defaults apply to beans made with the no-argument constructor. valueOf only replaces
     * them with codes of exactly three characters.
     */
    private Currency sourceCurrency = Currency.getInstance("USD");
    private Currency targetCurrency = Currency.getInstance("HTG");
    private float multiplyRate;         // source currency to target currency
    /**
     * Read only by getSellRateLabel and by toString when the type is DIVIDE_TYPE. exchange() never
     * uses it.
     */
    private float divideRate;
    /**
     * Both bounds default to the moment the bean is created.
     */
    private Date validFrom = Calendar.getInstance().getTime();
    private Date validTo = Calendar.getInstance().getTime();
    /**
     * toString shows multiplyRate for MULTIPLY_TYPE and divideRate for DIVIDE_TYPE. Any other
     * value shows an empty rate.
     */
    private String exchangeRateType = MULTIPLY_TYPE;
    private String reference = "Banque de la République d'Haïti";
    
    /**
     * Class constructor.
     */
    public CurrencyExchange() {
        keyType = new EntityType(ENTITY_ID);
    }
    
    /**
     * Constructor.
     *
     * @param rate
     * @param sourceCurrencyCode
     * @param targetCurrencyCode
     */
    public CurrencyExchange(float rate, String sourceCurrencyCode, String targetCurrencyCode) {
        // Runs the no-argument constructor first so that keyType is set.
        this();
        this.multiplyRate = rate;
        // Currency.getInstance throws NullPointerException for a null code and
        // IllegalArgumentException for an unknown one.
        this.sourceCurrency = Currency.getInstance(sourceCurrencyCode);
        this.targetCurrency = Currency.getInstance(targetCurrencyCode);
    }
    
    /**
     * Note the argument order: the target currency code comes first.
     */
    public static CurrencyExchange getInstance(float multiplyRate,
            String targetCurrencyCode, String sourceCurrencyCode) {
        // Swaps the arguments back into the constructor's source-then-target order.
        return new CurrencyExchange(multiplyRate, sourceCurrencyCode, targetCurrencyCode);
    }
    /**
     * @return Returns the sourceCurrency.
     */
    public Currency getSourceCurrency() {
        return sourceCurrency;
    }
    
    /**
     * @param sourceCurrency The sourceCurrency to set.
     */
    public void setSourceCurrency(Currency sourceCurrency) {
        // A currency equal to the target is ignored silently, with no exception. Null is accepted.
        if (targetCurrency == null) {
            this.sourceCurrency = sourceCurrency;
        } else {
            if (!this.targetCurrency.equals(sourceCurrency)) {
                this.sourceCurrency = sourceCurrency;
            }
        }
    }
    
    public String getSourceCurrencyCode() {
        String code = null;
        if (this.sourceCurrency != null) {
            code = this.sourceCurrency.getCurrencyCode();
        }
        return code;
    }
    
    public void setSourceCurrencyCode(String code) 
    throws IllegalArgumentException, NullPointerException {
        // Does nothing if the code already matches, ignoring case, or if it is null or not three
        // characters after trimming. Unlike setSourceCurrency, a code equal to the target is not
        // rejected.
        if ((this.sourceCurrency == null) 
                || !this.sourceCurrency.getCurrencyCode().equalsIgnoreCase(code)) {
            if (code != null && code.trim().length() == 3) {
                this.sourceCurrency = Currency.getInstance(code);
            }
        }
    }
    
    /**
     * @return Returns the targetCurrency.
     */
    public Currency getTargetCurrency() {
        return targetCurrency;
    }
    
    /**
     * @param targetCurrency The targetCurrency to set.
     */
    public void setTargetCurrency(Currency targetCurrency) {
        if (this.sourceCurrency == null) {
            this.targetCurrency = targetCurrency;
        } else { 
            if (!this.sourceCurrency.equals(targetCurrency)) {
                this.targetCurrency = targetCurrency;
            } 
        }
    }
    
    public String getTargetCurrencyCode() {
        String code = null;
        if (this.targetCurrency != null) {
            code = this.targetCurrency.getCurrencyCode();
        }
        return code;
    }
    
    public void setTargetCurrencyCode(String code) 
    throws IllegalArgumentException, NullPointerException {
        // Same rules as setSourceCurrencyCode, applied to the target.
        if ((this.targetCurrency == null) 
                || !this.targetCurrency.getCurrencyCode().equalsIgnoreCase(code)) {
            if (code != null && code.trim().length() == 3) {
                this.targetCurrency = Currency.getInstance(code);
            }
        }
    }
    
    /**
     * Provides the exchange rate which is being used to convert the source
     * currency to the target currency.
     * 
     * @return float   the conversion rate
     */
    public float getMultiplyRate() {
        return this.multiplyRate;
    }
    
    /**
     * Sets the exchange rate which is being used to convert the source
     * currency to the target currency.
     * 
     * @param multiplyRate  the conversion rate
     */
    public void setMultiplyRate(float multiplyRate) {
        this.multiplyRate = multiplyRate;
    }
    
    /**
     * @return Returns the divideRate.
     */
    public float getDivideRate() {
        return divideRate;
    }
    
    /**
     * @param divideRate The divideRate to set.
     */
    public void setDivideRate(float divideRate) {
        this.divideRate = divideRate;
    }
    
    /**
     * @return Returns the validFrom.
     */
    public Date getValidFrom() {
        return validFrom;
    }
    
    /**
     * @return Returns the validFrom.
     */
    public String getValidFromAsString() {
        return ConvertUtils.dateToString(validFrom,
                "dd MMM yyyy", Locale.FRENCH);
    }
    
    /**
     * @param validFrom The validFrom to set.
     */
    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }
    
    /**
     * @return Returns the validTo.
     */
    public Date getValidTo() {
        return validTo;
    }
    
    /**
     * @return Returns the validTo.
     */
    public String getValidToAsString() {
        return ConvertUtils.dateToString(validTo,
                "dd MMM yyyy", Locale.FRENCH);
    }
    
    /**
     * @param validTo The validTo to set.
     */
    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }
    
    /**
     * @return Returns the exchangeRateType.
     */
    public String getExchangeRateType() {
        return exchangeRateType;
    }
    
    /**
     * @param exchangeRateType The exchangeRateType to set.
     */
    public void setExchangeRateType(String exchangeRateType) {
        this.exchangeRateType = exchangeRateType;
    }
    
    /**
     * @return Returns the reference.
     */
    public String getReference() {
        return reference;
    }
    
    /**
     * @param reference The reference to set.
     */
    public void setReference(String reference) {
        this.reference = reference;
    }
    
    /**
     * With rate 40.5, target HTG and source USD this gives "40.5 HTG/USD".
     */
    public String getBuyRateLabel() {
        return String.valueOf(this.multiplyRate).concat(" ")
                .concat(this.getTargetCurrencyCode()).concat("/")
                .concat(this.getSourceCurrencyCode());
    }
    
    public String getSellRateLabel() {
        return String.valueOf(this.divideRate).concat(" ")
                .concat(this.getTargetCurrencyCode()).concat("/")
                .concat(this.getSourceCurrencyCode());
    }
    
    /**
     * Both directions use multiplyRate. Source money is multiplied into the target currency, and
     * target money is divided back into the source currency. With rate 40, 10 USD gives 400 HTG
     * and 400 HTG gives 10 USD.
     */
    public Money exchange(Money money)
    throws IsManException {
        Money rtn;
        if (money != null && money.getCurrency().equals(this.sourceCurrency)) {
            rtn = new Money(money.getAmount(), this.targetCurrency);
            rtn.multiplyBy(this.multiplyRate);
        } else if (money != null && money.getCurrency().equals(this.targetCurrency)) {
            rtn = new Money(money.getAmount(), sourceCurrency);
            rtn.divideBy(this.multiplyRate);
        } else {
            // Money in any third currency is refused.
            throw new IsManException("Incorrect SOURCE currency");  
        }
        return rtn;
    }
    
    /**
     * @param obj   an object to compare the bean to.
     * @return int  compares the other bean's validFrom with this one's;
     *              1 if the other object is null.
     */
    public int compareTo(Object obj) {
        int rtn = 1;       // null is smaller than not-null
        if (obj != null) {
            // The other bean's date is the receiver, so the order is the reverse of the validFrom
            // dates.
            rtn = ((CurrencyExchange) obj).getValidFrom()
                    .compareTo(this.validFrom);
        }
        return rtn;
    }
    
    /**
     * Returns the multiplyRate or divideRate, depending on the exchange rate
     * type, followed by "target/source".
     * 
     * @return String
     */
    public String toString() {
        String exRate = "";
        if (CurrencyExchange.MULTIPLY_TYPE.equals(exchangeRateType)) {
            // The pattern gives two to five decimals with a dot, so 40.5 prints as "40.50".
            exRate = ConvertUtils.toString(this.multiplyRate, Locale.US, "#0.00###");
        } else if (CurrencyExchange.DIVIDE_TYPE.equals(exchangeRateType)) {
            exRate = ConvertUtils.toString(this.divideRate, Locale.US, "#0.00###");
        }
        // Produces text such as "40.50 HTG/USD", the form valueOf reads.
        return MessageFormat.format("{0} {1}/{2}", exRate,
                targetCurrency.getCurrencyCode(), sourceCurrency.getCurrencyCode());
    }
    
    /**
     * Returns an instance of this class or null if the value of text is invalid.
     * The format is "exRate target/source".
     * 
     * @param text
     * @return CurrencyExchange
     */
    public static CurrencyExchange valueOf(String text) {
        CurrencyExchange cex = null;
        if (text != null && !"".equals(text.trim())) {
            cex = new CurrencyExchange();
            // "40.50 HTG/USD" splits into ["40.50", "HTG", "USD"]: the target is the second token
            // and the source the third. Fewer than three tokens throws
            // ArrayIndexOutOfBoundsException, and a non-numeric rate throws NumberFormatException.
            String[] rtn = text.split("[/ ]");
            cex.setSourceCurrencyCode(rtn[2]);
            cex.setTargetCurrencyCode(rtn[1]);
            cex.setMultiplyRate(Float.parseFloat(rtn[0]));
        }
        return cex;
    }
    
    /**
     * To check if the validity of the exchange rate is valid. Only dates are
     * considered not time. A weekend date is moved back to the preceding Friday.
     * 
     * @param userDate valid for which date
     * @return boolean true if the exchange rate is valid for the given date
     */
    public boolean isValidFor(Date userDate) {
        
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime((Date) userDate.clone());
        
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        // Weekend dates use Friday's rate: Sunday moves back two days and Saturday one. The time
        // of day is kept.
        if (dayOfWeek == Calendar.SUNDAY) {
            cal.add(Calendar.DAY_OF_YEAR, -2);
        } else if (dayOfWeek == Calendar.SATURDAY) {
            cal.add(Calendar.DAY_OF_YEAR, -1);
        } 
        Date userDateNoTime = cal.getTime();
        
        // Both bounds are inclusive. A null bound makes the rate invalid.
        return userDateNoTime != null && this.validFrom != null
                && this.validTo != null
                && (ConvertUtils.compareDates(this.validFrom, userDateNoTime) <= 0)
                && (ConvertUtils.compareDates(this.validTo, userDateNoTime) >= 0 );
    }
}
