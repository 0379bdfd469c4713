/*
 * Wraps one payment as a form bean for recording role approvals. The constructor copies the key,
 * amount, batch flag and type, builds an HTML check summary coloured by type, and turns each of
 * the payment's approvals into a nested ApprovalBean sorted by role name. After the form edits
 * those nested beans, fill matches them back to the payment's approvals by role name. Each matched
 * bean applies its approve, unapprove or note change, fill writes audit trail entries, and it then
 * sets the payment's request flags by comparing the approval state before and after. getColor
 * reads batched and type, so both must be set before the summary is built.
 */
package biz.raldanix.web.forms;

import biz.raldanix.account.Approval;
import biz.raldanix.account.ApprovalException;
import biz.raldanix.account.Payment;
import biz.raldanix.account.PaymentInfo;
import biz.raldanix.base.Databean;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.util.AuditTrailMessages;
import biz.raldanix.util.ConvertUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * The base class representing one payment within the context for setting
 * approvals
 */
public class PaymentApprovalBean implements HelperBean, Serializable {
	private static final long serialVersionUID = 6212926163073536418L;
	protected static Log logger = LogFactory.getLog(PaymentApprovalBean.class);
	/**
	 * Colours for unbatched payments by type; getColor falls back to forestgreen for any type not
	 * listed here.
	 */
	public static final Map<PaymentInfo.Type, String> WEB_COLOR_CODE = new EnumMap<PaymentInfo.Type, String>(PaymentInfo.Type.class);
	/**
	 * Colours for batched payments, used instead of WEB_COLOR_CODE whenever batched is true; for
	 * example a batched Vendor payment shows brown rather than deepskyblue.
	 */
	public static final Map<PaymentInfo.Type, String> WEB_COLOR_CODE_FOR_BATCHED;
	
	static {
		WEB_COLOR_CODE.put(PaymentInfo.Type.PayrollOvertime,        "blue");
		WEB_COLOR_CODE.put(PaymentInfo.Type.Vendor,                 "deepskyblue");
		WEB_COLOR_CODE.put(PaymentInfo.Type.Withholding,            "cornflowerblue");
		WEB_COLOR_CODE.put(PaymentInfo.Type.Termination,            "orangered");
		WEB_COLOR_CODE.put(PaymentInfo.Type.CashAdvance,            "forestgreen");
		
		WEB_COLOR_CODE_FOR_BATCHED = new EnumMap<PaymentInfo.Type, String>(PaymentInfo.Type.class);
		WEB_COLOR_CODE_FOR_BATCHED.put(PaymentInfo.Type.PayrollOvertime, "darkblue");
		WEB_COLOR_CODE_FOR_BATCHED.put(PaymentInfo.Type.PayrollTemporary, "darkmagenta");
		WEB_COLOR_CODE_FOR_BATCHED.put(PaymentInfo.Type.PayrollConsultant, "darkgreen");
		WEB_COLOR_CODE_FOR_BATCHED.put(PaymentInfo.Type.PayrollIntern, "green");
		WEB_COLOR_CODE_FOR_BATCHED.put(PaymentInfo.Type.PayrollAllowances, "chocolate");
		WEB_COLOR_CODE_FOR_BATCHED.put(PaymentInfo.Type.PayrollOtherAllowances, "coral");
		WEB_COLOR_CODE_FOR_BATCHED.put(PaymentInfo.Type.PayrollPrize, "magenta");
		WEB_COLOR_CODE_FOR_BATCHED.put(PaymentInfo.Type.PayrollBonus, "darkviolet");
		WEB_COLOR_CODE_FOR_BATCHED.put(PaymentInfo.Type.PayrollConsultantBonus, "purple");
		WEB_COLOR_CODE_FOR_BATCHED.put(PaymentInfo.Type.PayrollFulltime, "chocolate");
		WEB_COLOR_CODE_FOR_BATCHED.put(PaymentInfo.Type.Vendor, "brown");
	}
	
	protected Long paymentKey;
	protected String checkInfo = "";
	protected String issuedDate = "";
	protected String checkNo = "";
	protected String payeeName = "";
	protected String amount = "";
	protected boolean batched;
	protected PaymentInfo.Type type;
	/**
	 * Row position in the form's collection; getErrorPropertyName combines it with
	 * collectionPropertyName, and it stays empty until a caller sets it.
	 */
	protected String index = "";
	protected String collectionPropertyName = "pmntApprovalBeans";
	/**
	 * Stays null when the payment has no approvals; reset and isEmpty treat null as nothing to do.
	 */
	private List<ApprovalBean> approvalBeans;
	protected Payment pmnt;

	/**
	 * Construct given the payment.
	 * @param pmnt - the payment
	 */
	public PaymentApprovalBean(Payment pmnt) {
		this.pmnt = pmnt;
		this.paymentKey = pmnt.getKey();
		this.amount = pmnt.getNetAmount().toString();
		// A null or non-positive batch key counts as unbatched; for example key 0 gives false and
		// key 12 gives true.
		this.batched = !(pmnt.getBatchKey() == null || pmnt.getBatchKey() <= 0L);
		this.type = pmnt.getType();
		// Must run after batched and type are set, because the summary colour comes from getColor.
		populateCheckInfo(pmnt);
		populateApprovalBeans();
	}
	
	// Default constructor is a must in order to follow the standard JavaBeans
	// pattern.
	public PaymentApprovalBean() {
	}
	
	public Payment getPmnt() {
		return pmnt;
	}

	public Long getPaymentKey() {
		return paymentKey;
	}
	
	public Long getParentKey() {
		return paymentKey;
	}

	public String getDescription() {
		// Falls back to the stored payee name when no payment is held, as after the no-argument
		// constructor.
		return pmnt == null ? payeeName : pmnt.getText();
	}

	public String getCheckInfo() {
		return checkInfo;
	}

	public String getAmount() {
		return amount;
	}

	public boolean isBatched() {
		return batched;
	}

	public PaymentInfo.Type getType() {
		return type;
	}

	public String getIndex() {
		return index;
	}
	
	public void setIndex(String index) {
		this.index = index;
	}

	/** Gets the issued date string. */
	public String getIssuedDate() {
		return issuedDate;
	}
	
	public void setIssuedDate(String issuedDate) {
		this.issuedDate = issuedDate;
	}
	
	/**
	 * Gets the check number in standard form.
	 * @see biz.raldanix.account.Payment#getCheckNoPadded()
	 */
	public String getCheckNo() {
		return checkNo;
	}

	public PaymentApprovalBean setCheckNo(String checkNo) {
		this.checkNo = checkNo;
		return this;
	}
	
	public List<ApprovalBean> getApprovalBeans() {
		return approvalBeans;
	}
	
	public void setApprovalBeans(List<ApprovalBean> approvalBeans) {
		this.approvalBeans = approvalBeans;
	}
	
	public String getCollectionPropertyName() {
		return collectionPropertyName;
	}
	
	public void setCollectionPropertyName(String collectionPropertyName) {
		this.collectionPropertyName = collectionPropertyName;
	}
	
	public String getErrorPropertyName() {
		// Builds a property path such as pmntApprovalBeans[3] for index 3, so errors attach to
		// this row of the form.
		return collectionPropertyName.concat("[").concat(index).concat("]");
	}
	
	private void populateCheckInfo(Payment pmnt) {
		// make an HTML ready check information
		issuedDate = pmnt.getIssuedDate() == null ? "" : ConvertUtils.dateToString(pmnt.getIssuedDate(), "yyyy-MM-dd");
		checkNo = pmnt.getCheckNoPadded();
		payeeName = pmnt.getPayeeName();
		// Check number, bank account number and payee name are HTML-escaped before going into the
		// markup; the formatted issued date is added as is.
		checkInfo = "<span style='{color:".concat(getColor()).concat("; font-weight:bold;}'>").concat(StringEscapeUtils.escapeHtml(checkNo))
			.concat("</span>:<span style='{color:gray;}'>").concat(StringEscapeUtils.escapeHtml(pmnt.getBankAccountNo())).concat(" ") 
			.concat(issuedDate).concat("</span> ").concat(StringEscapeUtils.escapeHtml(payeeName));
	}
	
	/**
	 * Resets all approvals to not approved state by unchecking all check boxes.
	 */
	public void reset() {
		// Only the approved flags are cleared and notes are kept, so each bean's isEmpty then
		// depends on whether unapproved differs from the stored state.
		if (approvalBeans != null)
			for (ApprovalBean apb : approvalBeans)
				apb.setApproved(false);
	}
	
	public final void populateApprovalBeans() {
		// The list is rebuilt only when the payment has approvals; otherwise the existing list,
		// possibly null, is kept.
		if (pmnt.getApprovals() != null && !pmnt.getApprovals().isEmpty()) {
			approvalBeans = new ArrayList<ApprovalBean>();

			for (Approval approval : pmnt.getApprovals())
				approvalBeans.add(new ApprovalBean(approval));
		}
		
		// Sorting uses ApprovalBean.compareTo, which orders rows by role name.
		if (approvalBeans != null)
			Collections.sort(this.approvalBeans);
	}
	
	/**
	 * Returns true if there are no approval beans or all of them are empty.
	 */
	public boolean isEmpty() {
		// Starts true and stops at the first nested bean with a pending change, so a null or
		// unchanged list yields true.
		boolean empty = true;

		if (approvalBeans != null) {
			Iterator<ApprovalBean> iter = approvalBeans.iterator();

			while (iter.hasNext() && empty)
				empty = iter.next().isEmpty();
		}

		return empty;
	}
	
	/**
	 * Fills in the approvals of the payment using those from the propertyBeans.
	 * @return whether anything changed
	 * @throws Exception 
	 */
	public boolean fill(Databean databean, String user) throws Exception {
		// The cast assumes the databean is a Payment; any other type fails with
		// ClassCastException.
		return fill((Payment)databean, user);
	}
	
	public boolean fill(Payment pmnt, String user) throws Exception {
		boolean changed = false;
		
		// Rejects a payment whose key differs from the one captured at construction, so edits from
		// one row cannot land on another payment.
		if (pmnt != null && !pmnt.getKey().equals(this.paymentKey))
			throw new Exception("Payment key ".concat(pmnt.getKey().toString()).concat(" does not match the payment bean key ").concat(this.paymentKey.toString()));
		
		if (!isEmpty()) {
			ApprovalBean tempApprovalBean;
			// The approval state is captured before any change so that the transitions below can
			// be detected.
			boolean oldFullyApproved = pmnt.isApproved();
			boolean oldPartiallyApproved = pmnt.isPartiallyApproved();
			for (Approval approval : pmnt.getApprovals()) {
				tempApprovalBean = null;
				// Every nested bean is scanned; if two share a role name, the last one wins.
				for (ApprovalBean ab : approvalBeans) {
					if (ab.getRolename().equals(approval.getRole().getName()))
						tempApprovalBean = ab;
				}
				// Beans with no pending change are skipped, so roles that did not change get no
				// audit trail entry.
				if (tempApprovalBean != null && !tempApprovalBean.isEmpty()) {
					boolean filled = tempApprovalBean.fill(approval, user);
					changed |= filled;
					// A filled approval that is now approved logs APPROVAL_ACCEPTED. Any other
					// filled approval logs APPROVAL_ACCEPTED_UNDONE, for example after an
					// unapprove or a note-only edit on an unapproved approval.
					if (filled & approval.isApproved())
						pmnt.insertAuditTrail(user, AuditTrailMessages.APPROVAL_ACCEPTED, approval.getRole().getName());
					else if (filled)
						pmnt.insertAuditTrail(user, AuditTrailMessages.APPROVAL_ACCEPTED_UNDONE, approval.getRole().getName());
				}
			}
			
			// Flags come from the before and after states. Going from not fully approved to fully
			// approved requests completion and stamps the current time as the issued date; losing
			// full approval clears the issued date.
			if (changed) {
				if (!oldFullyApproved && pmnt.isApproved()) {
					pmnt.setCompleteApprovalRequest(true);
					pmnt.setIssuedDate(Calendar.getInstance().getTime());
				}
				if (oldFullyApproved && !pmnt.isApproved()) {
					pmnt.setRemovingCompleteApproval(true);
					pmnt.setIssuedDate(null);
				}
				if (!pmnt.isApproved() && pmnt.isPartiallyApproved())
					pmnt.setPartialApprovalRequest(true);
				// Removal of all approvals is flagged when the payment was fully approved before,
				// or when it was partially approved and now has no approval at all.
				if (oldFullyApproved || (oldPartiallyApproved && !pmnt.isApproved() && !pmnt.isPartiallyApproved()))
					pmnt.setRemovingAllApprovals(true);
	
				// The status update and stamp run only after the flags above are set, and only
				// when some approval changed.
				pmnt.updateApprovalStatus();
				pmnt.stampBean(user);
			}
		}
		
		return changed;
	}
	
	/**
	 * Returns the HTML ready webColor value based on the payment type/category and batched flag.
	 */
	protected final String getColor() {
		String color = null;

		// Batched payments use the batched table; a missing entry in either table falls back to
		// forestgreen, as for an unbatched PayrollBonus.
		if (batched)
			color = WEB_COLOR_CODE_FOR_BATCHED.get(type);
		else
			color = WEB_COLOR_CODE.get(type);

		if (color == null)
			color = "forestgreen";

		return color;
	}
	
	/**
	 * Represents a single payment approval by one of the approvers.
	 */
	public static class ApprovalBean implements Comparable, Serializable {
		private static final long serialVersionUID = 6363627440571472996L;
		/**
		 * The approval this row was built from; it is null for beans made by the no-argument
		 * constructor, which isEmpty then treats as empty.
		 */
		private Approval pa;
		/**
		 * Flag edited by the form, compared with the stored state of pa to detect a requested
		 * change.
		 */
		private boolean approved;
		private String rolename;
		private String username;
		private String date;
		private String note;
		private String index = "";
		/**
		 * Kept as a string; any value other than "true" makes isEmpty return true, which disables
		 * the row.
		 */
		private String enabled = "true";
		
		public ApprovalBean() {
			super();
		}
		
		/**
		 * Construct from an Approval bean.
		 * 
		 * @param pa - an Approval bean
		 */
		public ApprovalBean(Approval pa) {
			super();

			this.pa = pa;
			// The role name is the key that the outer fill uses to match this bean back to a
			// payment approval.
			this.rolename = pa.getRole().getName();
			this.username = pa.getApprovedByName();
			this.note = pa.getNote();
			this.approved = pa.isApproved();
			if (pa.getDate() != null)
				this.date = ConvertUtils.dateToString(pa.getDate(), "yyyy-MM-dd HH:mm");
			else
				this.date = "";
		}

		/**
		 * Returns true if approved, false otherwise.
		 */
		public boolean isApproved() {
			return approved;
		}
		
		public void setApproved(boolean approved) {
			this.approved = approved;
		}
		
		/**
		 * Returns true if approval is requested, false otherwise.
		 */
		public boolean isApprovalRequested() {
			// A request exists only when the form flag differs from the stored state; for example
			// stored false and form true means an approve is requested.
			return pa != null && approved != pa.isApproved();
		}
		
		public String getRolename() {
			return rolename;
		}
		
		public void setRolename(String rolename) {
			this.rolename = rolename;
		}
		
		public String getUsername() {
			return username;
		}
		
		public void setUsername(String username) {
			this.username = username;
		}
		
		public String getDate() {
			return date;
		}
		
		public void setDate(String date) {
			this.date = date;
		}
		
		public String getNote() {
			return note;
		}
		
		public void setNote(String note) {
			this.note = note;
		}
		
		public String getIndex() {
			return index;
		}
		
		public void setIndex(String index) {
			this.index = index;
		}
		
		public String getEnabled() {
			return enabled;
		}
		
		public void setEnabled(String enabled) {
			this.enabled = enabled;
		}
		
		/**
		 * Returns true if the same bean, false otherwise.
		 */
		public boolean sameAs(Approval pa) {
			return pa != null && this.pa.equals(pa);
		}
		
		public String getErrorPropertyName() {
			// Uses the fixed prefix pmntApprovalBeans, unlike the outer bean's configurable
			// collection name.
			return "pmntApprovalBeans[".concat(index).concat("]");
		}
		
		/**
		 * Returns true if either disabled or neither the approval nor the note
		 * changed, false otherwise.
		 */
		public boolean isEmpty() {
			// Empty when disabled, when no approval is held, or when neither the approved flag nor
			// the note differs from the stored approval.
			return !"true".equals(enabled) || pa == null || (!isApprovalRequested() && ConvertUtils.isSame(note, pa.getNote()));
		}
		
		/**
		 * Fills the Approval bean from the propertyBean.
		 * @return whether anything changed
		 */
		public boolean fill(Approval pa, String user) throws IsManTypeConversionException, ApprovalException {
			// Only the approval this bean was built from is filled; any other approval returns
			// false and nothing changes.
			if (!this.pa.equals(pa))
				return false;
			
			boolean changed = false;
			
			// Approving records the user, while unapproving is called without one.
			if (isApprovalRequested()) {
				if (approved)
					pa.approve(user);
				else 
					pa.unapprove();
				changed = true;
			}

			// The comparison uses the raw note, but blanks are stripped before the note is stored.
			if (!ConvertUtils.isSame(note, pa.getNote())) {
				pa.setNote(ConvertUtils.stripBlanks(note));
				changed = true;
			}
			
			// The stamp is applied only when something changed, so a fill that changes nothing
			// leaves the approval untouched.
			if (changed)
				pa.stampBean(user);
			
			return changed;
		}
		
		/**
		 * Compares based on the role name.
		 */
		public int compareTo(Object obj) {
			// A null argument is ordered after this bean.
			if (obj == null)
				return -1;
			
			return getRolename().compareTo(((ApprovalBean)obj).getRolename());
		}
	}
}
