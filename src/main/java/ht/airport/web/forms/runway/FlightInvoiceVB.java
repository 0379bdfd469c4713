/*
 * Serves the quick search and the browse list of invoices whose source is Piste. The constructor
 * binds the view bean to Invoice and asks for the customer to be loaded with browse rows, and
 * getSecurityMap names the read permission. The static searchByNo checks that permission, parses
 * the number after a two-character prefix and runs one named DAO query. It then hands the result
 * to QuickSearchAction, which fills flightInvoiceForm for the browse page.
 */
package ht.airport.web.forms.runway;

import biz.raldanix.ar.Invoice;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.actions.QuickSearchAction;
import biz.raldanix.web.forms.Viewbean;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * View bean of the flight invoices: the ar invoices that originated from the runway (piste), the
 * FV invoices.
 */
public class FlightInvoiceVB extends Viewbean {

    protected static Log logger = LogFactory.getLog(FlightInvoiceVB.class);

    private static final long serialVersionUID = -6514205396815232519L;

    public FlightInvoiceVB() {
        super(Invoice.class.getName());
        // The customer is fetched together with browse rows; searchByNo passes this same list to
        // setFetchProps before it queries.
        setLazyMembersForBrowse(new String[] { Invoice.LAZY_CUSTOMER });
    }

    /**
     * A new map is built on each call, and "read" is its only entry.
     */
    public Map<String, String> getSecurityMap() {
        final Map<String, String> map = new HashMap<String, String>();
        map.put("read", "security.flightInvoice.read");
        return map;
    }

    /**
     * Quick search "fv 42" or "fv42": the flight invoice numbered 42, put on the flight invoice
     * browse page. Without digits the list is empty.
     */
    public static ActionForward searchByNo(String no, HttpServletRequest request, ActionMapping mapping) {
        FlightInvoiceVB vb = new FlightInvoiceVB();

        // The omni role passes without holding the read permission; any other user is sent to the
        // access_denied forward.
        if (!request.isUserInRole("omni") && !request.isUserInRole(vb.getSecurityProperty("read"))) {
            return mapping.findForward("access_denied");
        }

        // the digits after the "fv" prefix
        String number = no.substring(2).trim();
        logger.debug("The flight invoice number:" + number);

        DAOProxy dao = vb.getDAO();
        // This stays null for blank text or for text such as "fv x1": Long.valueOf throws, the
        // exception is only logged, and putResult then receives null.
        Collection<Invoice> results = null;

        Long invoiceNo = null;
        if (!ConvertUtils.isBlank(number)) {
            try {
                invoiceNo = Long.valueOf(number);
            } catch (NumberFormatException e) {
                logger.debug("Not a flight invoice number:" + number);
            }
        }

        if (invoiceNo != null) {
            dao.setFetchProps(vb.getLazyMembersForBrowse());
            // The number is bound as a long and the source as the Piste string, so invoices from
            // other sources that carry the same number are never returned.
            results = dao.getObjects("invoice_by_number_quick_search", new String[] { "number", "source" },
                    new Object[] { invoiceNo, Invoice.Source.Piste.toString() },
                    new String[] { "long", "string" });
        }

        QuickSearchAction.putResult(vb, "flightInvoiceForm", results, dao, request);

        // The forward is built by name here instead of being looked up in the mapping, unlike the
        // access_denied case.
        return new ActionForward("def.flightInvoice.browse");
    }
}
