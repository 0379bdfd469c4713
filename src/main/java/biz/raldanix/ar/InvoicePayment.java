/*
 * Payment on an invoice that adds the means of payment to the inherited amount, date, note and
 * reference. Instances come from the getInstance factories or the public no-argument constructor.
 */
package biz.raldanix.ar;

import biz.raldanix.util.Money;

import java.io.Serial;
import java.util.Date;

public class InvoicePayment extends InvoiceActivity {

    /**
     * Means of payment recorded on each payment.
     */
    public enum Method {
        Cash,
        Check,
        Visa,
        Mastercard,
        Amex,
        Discover
    }

    @Serial
    private static final long serialVersionUID = 7085750389968156690L;

    private Method method;

    public InvoicePayment() {
    }

    private InvoicePayment(Money amount, Date date, String note, Method method) {
        super(amount, date, note);
        this.method = method;
    }

    private InvoicePayment(Money amount, Date date, String note, Long ref, Method method) {
        super(amount, date, note, ref);
        this.method = method;
    }

    public static InvoicePayment getInstance(Money amount, Date date, String description, Method method){
        return new InvoicePayment(amount, date, description, method);
    }

    /**
     * Same as the factory above, but also sets the inherited ref that adjustments are searched by.
     */
    public static InvoicePayment getInstance(Money amount, Date date, String description, Long ref, Method method){
        return new InvoicePayment(amount, date, description, ref, method);
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

}
