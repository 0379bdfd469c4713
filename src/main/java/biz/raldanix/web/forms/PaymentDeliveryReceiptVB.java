package biz.raldanix.web.forms;

import biz.raldanix.account.Payment;
import biz.raldanix.dao.DAOProxy;
import biz.raldanix.exceptions.IsManException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Form bean for the check delivery-receipt screen. receiptBeans holds the rows of the current
 * page, and undeliveredChecksQty holds the total number of matching checks reported by the count
 * query.
 */
public class PaymentDeliveryReceiptVB extends PaymentVBBase
{
    protected static Log logger = LogFactory.getLog(PaymentDeliveryReceiptVB.class);
    private List<PaymentDeliveryReceiptBean> receiptBeans;
    private Long undeliveredChecksQty;

    public PaymentDeliveryReceiptVB(String javaClass)
    {
        super(javaClass);
        setLazyMembers(new String[]{"auditTrails","trxDetails"});
    }

    public PaymentDeliveryReceiptVB()
    {
        super("biz.raldanix.account.Payment");
        setLazyMembers(new String[]{"auditTrails","trxDetails"});
    }

    // List of beans that will appear in table for user input
    public List<PaymentDeliveryReceiptBean> getReceiptBeans()
    {
        return receiptBeans;
    }

    public void setReceiptBeans(List<PaymentDeliveryReceiptBean> pmntBeans)
    {
        this.receiptBeans = pmntBeans;
    }

    public Long getUndeliveredChecksQty() {
        return undeliveredChecksQty;
    }

    public void setUndeliveredChecksQty(Long undeliveredChecksQty) {
        this.undeliveredChecksQty = undeliveredChecksQty;
    }

    /**
     * Builds the header from the rows on this page and the overall total. A null list or count is
     * shown as 0.
     */
    public String getResulsetHeader()
    {
        loadResources();
        return i18n.getMessage(getLocale(),
                "label.checks.found.page",
                receiptBeans != null ? receiptBeans.size() : 0,
                undeliveredChecksQty == null ? 0L : undeliveredChecksQty.longValue());
    }

    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request)
    {
        super.reset(mapping, request);
    }

    @Override
    public void initialize() throws Exception
    {
        super.initialize();
        // Starts every form with an empty list, so the header and validation never see rows left
        // from an earlier use.
        this.receiptBeans = new ArrayList<PaymentDeliveryReceiptBean>();
    }

    /**
     * Load payments that are about to be delivered to customer, according
     * to selected filters. Without filters, all undelivered checks are loaded.
     * Note that this run for javaClass=biz.raldanix.account.Payment
     *  
     * @param messages
     * @return number of loaded beans
     * @throws IsManException
     */

    public int loadReceiptBeans(ActionMessages messages)
    throws IsManException
    {
        DAOProxy dao = getDAO();
        dao.setJbClass( Payment.class );

        // get filter string and array of params for preparedStatement
        Object[] filter_array = parseFilters();
        // parseFilters returns three parts: [0] the filter text, [1] the parameter values, [2]
        // their types. Values and types must stay aligned by position.
        String filters = (String)filter_array[0];
        Object[] filterParams = (Object[])filter_array[1];
        String[] filterTypes   = (String[])filter_array[2];
        
        // No filters applied: load all undelivered checks
        if (isBlank(filters))
            return loadAllReceiptBeans(messages);
        
        // The filter text is appended directly after the last fixed condition, so it must begin
        // with its own connector, such as " AND ...". The constructor arguments must keep the
        // order expected by PaymentDeliveryReceiptBean.
        String sql = "SELECT DISTINCT new biz.raldanix.web.forms.PaymentDeliveryReceiptBean" +
                    "(BEAN.key," +
                    "  BEAN.printDate," +
                    " BEAN.checkNo," +
                    " BEAN.payeeName," +
                    " BEAN.netAmount," +
                    " BEAN.checkStockNumber," +
                    "  BEAN.bankAccount.number," +
                    " BEAN.sheetingCheckedOut)\n" +
                    " FROM biz.raldanix.account.Payment as BEAN\n" +
                    " WHERE BEAN.jammed=false" +
                    "   AND BEAN.voided=false" +
                    "   AND BEAN.active=true" +
                    "   AND BEAN.deleted=false" +
                    "   AND BEAN.printVerified=true" +
                    "   AND BEAN.deliveryReceipt is null" +
                    "   AND BEAN.printDate is not null" +
                    (isBlank(filters) ? "" : filters) +
                    " ORDER BY BEAN.checkNo";

        // get page from query and total count from count query
        Object[] objectsByPage = dao.getObjectsByPage(PAGE_SIZE, 1, sql, "query_count_undelivered_checks", filterParams, filterTypes);
        
        // get pmnt beans and total count
        if (objectsByPage != null) {
            this.receiptBeans = (List<PaymentDeliveryReceiptBean>)objectsByPage[0];
            this.undeliveredChecksQty = (Long)objectsByPage[1];
        }
        if (logger.isDebugEnabled() && receiptBeans != null)
            logger.debug("loadReceiptBeans(): found "+receiptBeans.size()+" payment(s)");        
        // Returns the size of the loaded page, not the total count.
        return receiptBeans == null ? 0 : receiptBeans.size();

    }

    public int loadAllReceiptBeans(ActionMessages messages)
    throws IsManException
    {
        DAOProxy dao = getDAO();
        dao.setJbClass( Payment.class );
        Object[] objects = dao.getObjectsByPage(PAGE_SIZE, 1, "query_all_undelivered_checks", "query_count_undelivered_checks", null, null);
        if (objects != null) {
            this.receiptBeans = (List<PaymentDeliveryReceiptBean>)objects[0];
            this.undeliveredChecksQty = (Long)objects[1];
        }
        return receiptBeans.size();
    }

    /**
     * 
     * @param messages
     * @return beans that were modified and need to be written to database
     * @throws Exception
     */
    public Collection<PaymentDeliveryReceiptBean> validateReceiptBeans(ActionMessages messages, String user)
            throws Exception
    {
        logger.debug("validateReceiptBeans(): begin...");
        Collection<PaymentDeliveryReceiptBean> list = new ArrayList<PaymentDeliveryReceiptBean>();
        
        if(receiptBeans != null){

            DAOProxy dao = getDAO();

            // the last non-empty bean is passed on so that a '+1' shortcut
            // can be computed from its stock number
            TreeSet<String> stockNosUsedByBeans = new TreeSet<String>();
            PaymentDeliveryReceiptBean lastNonEmptyBean = null;
            

            // The same messages object is shared by all rows, so errors from every row build up in
            // it.
            for (PaymentDeliveryReceiptBean bean : receiptBeans) {
                
                // empty beans are skipped
                if(bean.isEmpty())
                    continue; 
    
                bean.setCollectionPropertyName("receiptBeans");
                
                bean.validate(messages, dao, stockNosUsedByBeans, lastNonEmptyBean);
                // Set whether or not validation failed. A '+1' on the next row is then computed
                // from this row's stock number after any expansion of its own.
                lastNonEmptyBean = bean;
                
                // no errors so far, add to modified list
                if (messages.isEmpty())
                    list.add(bean);
            }

        }

        logger.debug("validateReceiptBeans(): end. Beans modified="+list.size());
        return list;
    }

}
