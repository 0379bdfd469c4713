/*
 * Presents one payroll for approval. It copies the payroll's key, total and type, builds an HTML
 * label from the payroll label, the period dates and a colour for the type, and wraps each of the
 * payroll's approvals in a PaymentApprovalBean.ApprovalBean sorted by that class's ordering. When
 * the form is submitted, fill matches those beans to the payroll's approvals by role name, lets
 * each non-empty bean update its approval, and records an audit trail entry for each change. If
 * any approval changed, the payroll's approval status is recomputed and stamped, and a completion
 * entry is added once the payroll is approved.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.Approval;
import biz.raldanix.account.PaymentInfo;
import biz.raldanix.base.Databean;
import biz.raldanix.payroll.Payroll;
import biz.raldanix.util.AuditTrailMessages;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PayrollApprovalBean implements HelperBean, Serializable {

    private static final long serialVersionUID = 70508715633211683L;

    protected static Log logger = LogFactory.getLog( PayrollApprovalBean.class );

    protected Long payrollKey;

    protected String payrollInfo = "";

    protected String payrollPeriod = "";

    protected String amount = "";

    protected PaymentInfo.Type type;

    protected String index = "";

    /**
     * Prefix for getErrorPropertyName; with index "0" it gives "payrollApprovalBeans[0]".
     */
    protected String collectionPropertyName = "payrollApprovalBeans";

    private List<PaymentApprovalBean.ApprovalBean> approvalBeans;

    private Payroll payroll;

    private Viewbean vb;

    public PayrollApprovalBean( final Payroll paybatch, final Viewbean vb ) {

        this.vb = vb;
        this.payroll = paybatch;

        payrollKey = paybatch.getKey();

        this.amount = paybatch.getPayrollTotal().toString();
        // vb and type must be set before populateBatchInfo, which reads the locale from vb and
        // both the title key and the colour from type.
        this.type = paybatch.getType();

        populateBatchInfo( paybatch );

        // Needs payroll already assigned, since it reads the payroll's approvals.
        populateApprovalBeans();
    }

    public PayrollApprovalBean() {
    }

    public Payroll getBatch() {
        return payroll;
    }

    public Long getBatchKey() {
        return payrollKey;
    }

    @Override
    public Long getParentKey() {
        return payrollKey;
    }

    @Override
    public String getDescription() {
        return ( payroll == null ) ? null : payroll.getText();
    }

    public String getBatchInfo() {
        return payrollInfo;
    }

    public String getAmount() {
        return amount;
    }

    public PaymentInfo.Type getType() {
        return type;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex( String index ) {
        this.index = index;
    }

    public String getBatchPeriod() {
        return payrollPeriod;
    }

    public List<PaymentApprovalBean.ApprovalBean> getApprovalBeans() {
        return approvalBeans;
    }

    public void setApprovalBeans( List<PaymentApprovalBean.ApprovalBean> approvalBeans ) {
        this.approvalBeans = approvalBeans;
    }

    public String getCollectionPropertyName() {
        return collectionPropertyName;
    }

    public void setCollectionPropertyName( String collectionPropertyName ) {
        this.collectionPropertyName = collectionPropertyName;
    }

    public String getErrorPropertyName() {
        return collectionPropertyName.concat( "[" ).concat( index ).concat( "]" );
    }

    private void populateBatchInfo( final Payroll payroll ) {

        Locale locale = vb.getLocale();
        if ( locale == null ) {
            // Falls back to French when the view bean has no locale.
            locale = Locale.FRENCH;
        }
        String title = vb.loadResources().getMessage( locale, type.getI18nKey() );

        this.payrollPeriod = payroll.getTimePeriod().getDates();
        // The payroll label is bold in the type's colour, with the translated type name as its
        // tooltip, followed by the period dates in gray.
        payrollInfo =
                "<span style='{color:"
                .concat( getColor() )
                .concat( "; font-weight:bold;}' title='" ).concat( title ).concat( "'>" )
                .concat( payroll.getLabel() )
                .concat( "</span>:<span style='{color:gray;}'>" ) // only period dates
                .concat( payrollPeriod )
                .concat( "</span> " );

    }

    public void reset() {

        if ( approvalBeans != null ) {
            for ( PaymentApprovalBean.ApprovalBean appbean : approvalBeans ) {
                // Clears every approved flag but keeps the list and its beans.
                appbean.setApproved( false );
            }
        }
    }

    public void populateApprovalBeans() {

        // Only a payroll with approvals replaces the list; otherwise any earlier list, or null, is
        // kept.
        if ( payroll.getApprovals() != null && !payroll.getApprovals().isEmpty() ) {
            approvalBeans = new ArrayList<PaymentApprovalBean.ApprovalBean>();
            for ( Approval approval : payroll.getApprovals() ) {
                approvalBeans.add( new PaymentApprovalBean.ApprovalBean( approval ) );
            }
        }
        if ( approvalBeans != null ) {
            // Sorting relies on ApprovalBean's natural ordering.
            Collections.sort( approvalBeans );
        }
    }

    @Override
    public boolean isEmpty() {
        boolean empty = true;

        if ( approvalBeans != null ) {
            // Stops at the first non-empty approval bean; a null list counts as empty.
            for ( Iterator<PaymentApprovalBean.ApprovalBean> it = approvalBeans.iterator(); it.hasNext() && empty; ) {
                PaymentApprovalBean.ApprovalBean approvalBean = it.next();
                empty = approvalBean.isEmpty();
            }
        }

        return empty;
    }

    @Override
    public boolean fill( final Databean d, final String userstamp )
            throws Exception {
        // Any Databean that is not a Payroll throws ClassCastException here.
        return fill( ( Payroll ) d, userstamp );

    }

    public boolean fill( final Payroll batch, final String userstamp )
            throws Exception {

        boolean filled = false;
        // A payroll whose key differs from the one this bean was built from is rejected.
        if ( batch != null && !batch.getKey().equals( payrollKey ) ) {
            throw new Exception( "Payment payroll key ".concat( batch == null ? "null" : batch.getKey().toString() )
                    .concat( " does not match the payroll bean key " ).concat( payrollKey.toString() ) );
        }

        if ( !isEmpty() ) {

            for ( Approval approval : batch.getApprovals() ) {

                PaymentApprovalBean.ApprovalBean approvalBean = null;
                // There is no break, so when several beans share a role name the last one wins.
                for ( Iterator<PaymentApprovalBean.ApprovalBean> it = approvalBeans.iterator(); it.hasNext(); ) {

                    PaymentApprovalBean.ApprovalBean bean = it.next();
                    if ( bean.getRolename().equals( approval.getRole().getName() ) ) {
                        approvalBean = bean;
                    }
                }

                if ( approvalBean != null && !approvalBean.isEmpty() ) {
                    // Any matched, non-empty bean that changes its approval sets filled, so the
                    // status update below runs when at least one role changed.
                    if ( approvalBean.fill( approval, userstamp ) ) {
                        filled = true;
                        // isApproved is read after approvalBean.fill, so the entry records the new
                        // state: accepted or undone.
                        if ( approval.isApproved() ) {
                            batch.insertAuditTrail(
                                    userstamp,
                                    AuditTrailMessages.APPROVAL_ACCEPTED,
                                    approval.getRole().getName() );
                        } else {
                            batch.insertAuditTrail(
                                    userstamp,
                                    AuditTrailMessages.APPROVAL_ACCEPTED_UNDONE,
                                    approval.getRole().getName() );
                        }
                    }
                }
            }
            if ( filled ) {
                // The status is recomputed before batch.isApproved is checked, so the completion
                // entry reflects this submission.
                batch.updateApprovalStatus();
                batch.stampBean( userstamp );

                if ( batch.isApproved() ) {

                    // The completion entry carries the payroll total as its text.
                    batch.insertAuditTrail(
                            userstamp,
                            AuditTrailMessages.APPROVAL_COMPLETED,
                            batch.getPayrollTotal().toString() );
                }
            }
        }
        logger.debug( "10 " );
        return filled;
    }

    protected final String getColor() {

        String color = PaymentApprovalBean.WEB_COLOR_CODE_FOR_BATCHED.get( type );
        // A type with no colour in WEB_COLOR_CODE_FOR_BATCHED shows in darkgray.
        return color == null ? "darkgray" : color;
    }

}
