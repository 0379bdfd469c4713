/*
 * Shows and edits the approvals of one salary advance in a form. The constructor records the
 * advance's key and amount, builds an HTML summary line, and makes one ApprovalBean row per
 * Approval, sorted. When the form is sent back, fill matches each Approval on the advance to the
 * row with the same role name and lets that row update it. For each row that changed, it adds an
 * audit-trail entry. If anything changed, it also recomputes the advance's approval status and
 * stamps the advance with the user. reset clears every row's approved flag, and
 * getErrorPropertyName builds the indexed property path used for error messages.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.Approval;
import biz.raldanix.base.Databean;
import biz.raldanix.payroll.AdvanceOnSalary;
import biz.raldanix.util.AuditTrailMessages;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.web.forms.PaymentApprovalBean.ApprovalBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.lang.StringEscapeUtils;

public class AdvanceApprovalBean implements HelperBean, Serializable
{
	private static final long serialVersionUID = 597400623617715405L;

	protected static Log logger = LogFactory.getLog(AdvanceApprovalBean.class);

	protected Long
		advanceKey;

	/**
	 * index is this bean's position within the collection named by collectionPropertyName.
	 */
	protected String
		advanceInfo = "",
		amount = "", 
		index = "",
		/** The name of the collection property in the target object*/
		collectionPropertyName = "advanceApprovalBeans";

	private List<ApprovalBean>
		approvalBeans;
	private AdvanceOnSalary
		advance = null;
	
	/**
	 * The advance, its amount, employee and department must not be null, since all of them are
	 * read here.
	 */
	public AdvanceApprovalBean(AdvanceOnSalary advance)
	{
		this.advance = advance;
		this.advanceKey = advance.getKey();
		this.amount = advance.getAmount().toString();
		populateAdvanceInfo(advance);
		populateApprovalBeans();
	}
	
	/**
	 * Leaves the advance and its rows null, so isEmpty returns true.
	 */
	public AdvanceApprovalBean()	{}

	public AdvanceOnSalary getAdvance()
	{
		return advance;
	}
	
	public Long getAdvanceKey()
	{
		return advanceKey;
	}
	
	public Long getParentKey()
	{
		return advanceKey;
	}
	
	public String getDescription()
	{
		String desc = null;
		if(advance != null && advance.getEmployee() != null)
		{
			desc = advance.getEmployee().getName() + " : " + advance.getOutstandingBalance();
		}
		return desc;
	}

	public String getAdvanceInfo()
	{
		return advanceInfo;
	}

	public String getAmount()
	{
		return amount;
	}
	
	public String getIndex()
	{
		return index;
	}
	
	public void setIndex(String index)
	{
		this.index = index;
	}
	
	public List<ApprovalBean> getApprovalBeans()
	{
		return approvalBeans;
	}
	
	public void setApprovalBeans(List<ApprovalBean> approvalBeans)
	{
		this.approvalBeans = approvalBeans;
	}
	
	public String getCollectionPropertyName()
	{
		return collectionPropertyName;
	}
	
	public void setCollectionPropertyName(String collectionPropertyName)
	{
		this.collectionPropertyName = collectionPropertyName;
	}
	
	/**
	 * For example, index "2" gives "advanceApprovalBeans[2]".
	 */
	public String getErrorPropertyName()
	{
		return collectionPropertyName.concat("[").concat(index).concat("]");
	}
	
	/**
	 * Employee and department names are HTML-escaped. The payback start date goes into the
	 * tooltip, and the amount and duration are added unescaped.
	 */
	private void populateAdvanceInfo(AdvanceOnSalary advance)
	{
		advanceInfo = "<span style='{color:#a0522d; font-weight:bold;}' title='"
			.concat(ConvertUtils.toString(advance.getPaybackStartDate()))
			.concat("'>")
			.concat(StringEscapeUtils.escapeHtml(advance.getEmployee().getName()))
			.concat("</span> ")
			.concat(StringEscapeUtils.escapeHtml(advance.getEmployee().getDepartment().getName()))
			.concat(":<span style='{color:gray;}'> Versement ")
			.concat(advance.getAmount().toString())
			.concat(" [")
			.concat(String.valueOf(advance.getDuration()))
			.concat("]")
			.concat("</span> ");
	}
	
	/**
	 * Sets every row's approved flag to false, so a row the form does not set again stays
	 * unapproved.
	 */
	public void reset()
	{
		if(approvalBeans!=null)
		{
			for(ApprovalBean appBean : approvalBeans)
			{
				appBean.setApproved(false);
			}
		}
	}

	/**
	 * Rows are built only when the advance has approvals; otherwise approvalBeans keeps its
	 * previous value. The list is sorted by ApprovalBean's natural order.
	 */
	@SuppressWarnings("unchecked")
	public void populateApprovalBeans()
	{
		if(advance.getApprovals()!= null && !advance.getApprovals().isEmpty())
		{
			approvalBeans = new ArrayList<ApprovalBean>();
			for(Approval appr : advance.getApprovals())
			{
				approvalBeans.add(new ApprovalBean(appr));
			}
		}
		if(approvalBeans!= null)
			Collections.sort(approvalBeans);
	}
	
	/**
	 * True when there are no rows or every row is empty; the loop stops at the first row that is
	 * not empty.
	 */
	@SuppressWarnings("unchecked")
	public boolean isEmpty()
	{
		boolean 
			res = true;
		if(approvalBeans != null)
		{
			for(Iterator iter = approvalBeans.iterator(); iter.hasNext() && res;)
			{
				ApprovalBean appBean = (ApprovalBean)iter.next();
				res = appBean.isEmpty();
			}
		}
		return res;
	}

	/**
	 * The Databean must be an AdvanceOnSalary, or the cast throws ClassCastException.
	 */
	public boolean fill(Databean payment, String who) throws Exception
	{
		return fill((AdvanceOnSalary)payment, who);
	}

	@SuppressWarnings("unchecked")
	public boolean fill(AdvanceOnSalary advance, String who) throws Exception
	{
		ApprovalBean appBean = null;
		boolean
			updated = false;
		// Stops with an exception when the form was built for a different advance.
		if(advance != null && !advance.getKey().equals(advanceKey))
		{
			throw new Exception("Advance key ".concat(advance.getKey().toString())
					.concat(" does not match the advance bean key ")
					.concat(advanceKey.toString()));
		}
		if(!isEmpty())
		{
			for(Approval approval : advance.getApprovals())
			{
				appBean = null;
				// Every row is compared by role name, and the last matching row is used.
				for(ApprovalBean aBean: approvalBeans) 
				{
					if(aBean.getRolename().equals(approval.getRole().getName()))
						appBean = aBean;
				}
				if(appBean != null && !appBean.isEmpty())
				{
					boolean rowUpdated = appBean.fill(approval, who);
					updated |= rowUpdated;
					// A changed row that is now approved is logged as accepted, and a changed row
					// that is not approved is logged as undone.
					if(rowUpdated & approval.isApproved())
					{
						advance.insertAuditTrail(who, AuditTrailMessages.APPROVAL_ACCEPTED, approval.getRole().getName());
					}
					else if(rowUpdated)
					{ //an approval that was accepted has been removed
						advance.insertAuditTrail(who, AuditTrailMessages.APPROVAL_ACCEPTED_UNDONE, approval.getRole().getName());
					}
				}
			}
			// The status is recomputed, and the advance is stamped, only if at least one row
			// changed. A completion entry with the amount is added once the whole advance is
			// approved.
			if(updated)
			{
				advance.updateApprovalStatus();
				advance.stampBean(who);
				if(advance.isApproved())
				{
					advance.insertAuditTrail(who, AuditTrailMessages.APPROVAL_COMPLETED, advance.getAmount().toString());
				}
				
			}
		}
		return updated;
	}
}
