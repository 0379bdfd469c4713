/*
 * Turns a free-text payment or payroll type search entry into an exact match on a
 * PaymentInfo.Type. compose lowercases the value and tests it against an ordered chain of English
 * and French prefix patterns, and the first hit goes to fillElement. fillElement rewrites the
 * element's field, value and operator in place. Input that matches no pattern raises
 * IsManException.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.PaymentInfo;
import biz.raldanix.base.SearchCompositeField;
import biz.raldanix.base.SearchCriteria;
import biz.raldanix.base.SearchElement;
import biz.raldanix.exceptions.IsManException;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Maps a payment/payroll type search value to a PaymentInfo.Type.
 * operator: =, <>
 */
public class PaymentTypeCompositeField implements SearchCompositeField,
        Serializable {

    protected static Log logger = LogFactory
            .getLog(PaymentTypeCompositeField.class);

    private static final long serialVersionUID = 7844153735698768133L;

    public PaymentTypeCompositeField() {
    }

    @Override
    public void compose(Map<String, SearchElement> criteria,
            SearchElement element, SearchCriteria command) throws IsManException {

        logger.debug("compose(): begin");
        String s = element.getValue().toLowerCase(Locale.FRENCH);

        logger.debug("compose(): 2");
        // more specific prefixes are tested before the shorter ones they start with
        if (s.matches("^(ava|cash).*$")) {
            fillElement(element, PaymentInfo.Type.CashAdvance);
        } else if (s.matches("^(autres fr|other allow).*$")) {
            fillElement(element, PaymentInfo.Type.PayrollOtherAllowances);
        } else if (s.matches("^(aut|other).*$")) {
            fillElement(element, PaymentInfo.Type.Other);
        } else if (s.matches("^(frais|allow).*$")) {
            fillElement(element, PaymentInfo.Type.PayrollAllowances);
        } else if (s.matches("^bonus cons.*$")) {
            // For example "bonus consultant" stops here; if the ^bon test came first it would
            // become PayrollBonus.
            fillElement(element, PaymentInfo.Type.PayrollConsultantBonus);
        } else if (s.matches("^bon.*$")) {
            fillElement(element, PaymentInfo.Type.PayrollBonus);
        } else if (s.matches("^(cons|payroll cons|kons).*$")) {
            fillElement(element, PaymentInfo.Type.PayrollConsultant);
        } else if (s.matches("^(contra|payroll contr).*$")) {
            fillElement(element, PaymentInfo.Type.PayrollContract);
        } else if (s.matches("^(temp plein|full|r[e\u00e9]g).*$")) {
            // "temp plein" must be caught before the broader temp branch below, so "temp plein"
            // gives PayrollFulltime while "temporaire" falls through to PayrollTemporary; "reg"
            // and "rég" both land here.
            fillElement(element, PaymentInfo.Type.PayrollFulltime);
        } else if (s.matches("^(stag|inter).*$")) {
            fillElement(element, PaymentInfo.Type.PayrollIntern);
        } else if (s.matches("^(overti|heure supl|supl).*$")) {
            fillElement(element, PaymentInfo.Type.PayrollOvertime);
        } else if (s.matches("^(prim|payroll prim).*$")) {
            fillElement(element, PaymentInfo.Type.PayrollPrize);
        } else if (s.matches("^(temp|payroll temp).*$")) {
            fillElement(element, PaymentInfo.Type.PayrollTemporary);
        } else if (s.matches("^(termin|cess|prest).*$")) {
            fillElement(element, PaymentInfo.Type.Termination);
        } else if (s.matches("^(vac|vak).*$")) {
            fillElement(element, PaymentInfo.Type.Vacation);
        } else if (s.matches("^(vend|vand).*$")) {
            fillElement(element, PaymentInfo.Type.Vendor);
        } else if (s.matches("^(with|reten).*$")) {
            fillElement(element, PaymentInfo.Type.Withholding);
        } else {
            // The message quotes the original, not lowercased, value, and the element is left
            // unmodified.
            throw new IsManException("Incorrect payment/payroll type parameter: "
                    + element.getValue());
        }
        logger.debug("compose(): end");

    }

    private static void fillElement(SearchElement element, PaymentInfo.Type type) {

        logger.debug("fillElement(): begin");
        // The first character of the field name is dropped, so the field must be non-empty or
        // substring(1) throws.
        element.setField(element.getField().substring(1));
        // The user's text is replaced by the enum's string form, turning a prefix search into an
        // exact comparison.
        element.setValue(type.toString());
        logger.debug("fillElement(): 1");

        // The check is case-sensitive: "NOT LIKE" becomes <>, while "LIKE" or a lowercase "not"
        // becomes =.
        if (element.getOperator().contains("NOT")) {
            element.setOperator("<>");
        } else {
            element.setOperator("=");
        }
        logger.debug("fillElement(): end");
    }

}
