/*
 * Browse bean for invoices whose source is Commercial, with a quick search that finds one by
 * number. searchByNo checks the omni role or the read role from getSecurityMap, then parses the
 * digits after a two-character prefix. It queries the invoices of that number and source with
 * their customers fetched, and hands the result to QuickSearchAction for the browse page.
 */
package ht.airport.web.forms.commercial;

import biz.raldanix.ar.Invoice;
import biz.raldanix.dao.DAOProxy;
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
 * View bean of the commercial invoices: the ar invoices that originated from the commercial side
 * (numbers shown as FC0000042).
 */
public class InvoiceVB extends Viewbean {

    protected static Log logger = LogFactory.getLog(InvoiceVB.class);

    private static final long serialVersionUID = 4127716339520383746L;

    public InvoiceVB() {
        super(Invoice.class.getName());
        // The customer is fetched with each invoice listed for browsing; searchByNo passes the
        // same list to its query.
        setLazyMembersForBrowse(new String[] { Invoice.LAZY_CUSTOMER });
    }

    public Map<String, String> getSecurityMap() {
        final Map<String, String> map = new HashMap<String, String>();
        // Only read is mapped; searchByNo checks its role.
        map.put("read", "security.invoice.read");
        return map;
    }

    /**
     * Quick search "fc 42" or "fc42": the commercial invoice numbered 42, put on the invoice browse
     * page. Without digits the list is empty.
     */
    public static ActionForward searchByNo(String no, HttpServletRequest request, ActionMapping mapping) {
        InvoiceVB vb = new InvoiceVB();

        if (!request.isUserInRole("omni") && !request.isUserInRole(vb.getSecurityProperty("read"))) {
            return mapping.findForward("access_denied");
        }

        // the digits after the "fc" prefix
        String number = no.substring(2).trim();
        logger.debug("The invoice number:" + number);

        DAOProxy dao = vb.getDAO();
        Collection<Invoice> results = null;

        // "fc 42" leaves "42" and gives 42; "fc" or "fc x" fails to parse, so no query runs and
        // results stays null.
        Long invoiceNo = null;
        try {
            invoiceNo = Long.valueOf(number);
        } catch (NumberFormatException e) {
            logger.debug("Not an invoice number:" + number);
        }

        if (invoiceNo != null) {
            // The source Commercial keeps invoices of other sources with the same number out of
            // the result.
            dao.setFetchProps(vb.getLazyMembersForBrowse());
            results = dao.getObjects("invoice_by_number_quick_search", new String[] { "number", "source" },
                    new Object[] { invoiceNo, Invoice.Source.Commercial.toString() },
                    new String[] { "long", "string" });
        }

        // Also called with null results when the text held no number.
        QuickSearchAction.putResult(vb, "invoiceForm", results, dao, request);

        return new ActionForward("def.invoice.browse");
    }
}
