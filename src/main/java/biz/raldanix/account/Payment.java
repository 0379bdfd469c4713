/*
 * Models one outgoing payment as a bean on top of PaymentInfo. It holds the payee, net amount,
 * paying bank account, check number and the flags for printing, jamming, delivery and
 * reconciliation. Net pay is worked out from the parent's adjusted gross, less the credit lines in
 * otherTrxEntries, less the deduction's employee total and its other amount. A seal gates the
 * workflow: getStatus reports Preliminary and updateApprovalStatus writes Preliminary until seal
 * succeeds, and unseal is refused once any approval exists. getLazyAssociation exposes
 * associations by name. The nested TrxEntry type is one journal line, and the Status enum pairs
 * each state with a display label and an i18n key.
 */
package biz.raldanix.account;

import biz.raldanix.base.Databean;
import biz.raldanix.base.EntityType;
import biz.raldanix.base.Payee;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.exceptions.IsManUserMissingException;
import biz.raldanix.payroll.TimeSheet;
import biz.raldanix.payroll.YearToDateSummary;
import biz.raldanix.taxes.Deduction;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.DatedStamp;
import biz.raldanix.util.Frequency;
import biz.raldanix.util.Money;
import biz.raldanix.util.NumberToWordFrench;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Pay on a payment having amount / bank account / payee.
 *
 */
public class Payment extends PaymentInfo {

	private static final long serialVersionUID = -328042829300852930L;
	/**
	 * Entity type id; the no-argument constructor wraps it in the EntityType stored as keyType.
	 */
	public static int ENTITY_ID = 3100;

	/**
	 * Property names accepted, case-insensitively, by getLazyAssociation; LAZY_ALL gathers a fixed
	 * subset of them.
	 */
	public static final String LAZY_PAYEE = "payee";
	public static final String LAZY_DELIVERY_RECEIPT = "deliveryReceipt";
	public static final String LAZY_BANKACCOUNT = "bankAccount";
	public static final String LAZY_BANKACCOUNT_BALANCES = "bankAccount.balances";
	public static final String LAZY_TIMESHEET = "timeSheet";
	public static final String LAZY_TIMESHEET_ENTRIES = "timeSheet.entries";
	public static final String LAZY_DETAILS = "details";
	public static final String LAZY_TRXDETAILS = "trxDetails";
	public static final String LAZY_OTHER_TRX_ENTRIES = "otherTrxEntries";
	public static final String LAZY_OLD_DELIVERY_RECEIPTS = "oldDeliveryReceipts";
	public static final String LAZY_PAYEE_YTDSUMMARIES_DETAILS = "payee.ytdSummaries.details";
	public static final String LAZY_ALL = "all";
	public static final String LAZY_BANK_STATEMENT = "bankStatement";

	/**
	 * The two payment methods setMethod keeps; any other value becomes null.
	 */
	public static final String TRANSFER_METHOD = "Transfert";
	public static final String CHECK_METHOD = "Chèque";

	/**
	 * Labels used as keys in trxDetails; logTrx uses TRX_DEBIT and TRX_BANK when no label is
	 * given.
	 */
	public static final String TRX_CREDIT = "CREDIT ACCOUNT TRX";
	public static final String TRX_DEBIT = "DEBIT ACCOUNT TRX";
	public static final String TRX_BANK = "BANK ACCOUNT TRX";
	public static final String TRX_VOID_SUFFIX = "[VOID]";

	/**
	 * Keys for detail maps; getAllDetails puts the gross amount under GROSS first.
	 */
	public static final String NET = "NET";
	public static final String GROSS = "BRUT";
	public static final String GROSS_ALLOWANCES = "Frais brut";
	public static final String GROSS_ALLOWANCES_OTHER = "Autre frais brut";
	public static final String GROSS_OVERTIME = "HS brut";
	public static final String NET_PRIZE = "Prime";
	public static final String UNPAID_LEAVE = "Mise en disponibilité";
	public static final String UNPAID_ABSENCE = "Absence sans-solde";

	/**
	 * Display labels carried by the Status enum constants.
	 */
	public static final String STATUS_PARTIALLY_APPROVED = "Approuvé partiellement";
	public static final String STATUS_PRINTED_WITH_VERIFICATION = "Imprimé avec vérification";
	public static final String STATUS_DELIVERED = "Livré";
	public static final String STATUS_JAMMED = "Bloqué";
	public static final String STATUS_VOIDED = "Annullé";
	public static final String STATUS_READY_TO_PRINT = "Prêt pour être imprimé";
	public static final String STATUS_AWAITING_APPROVAL = "Approbation en attente";
	public static final String STATUS_PRELIMINARY = "Préliminaire";
	public static final String STATUS_PRINTED = "Imprimé";
	public static final String STATUS_RECONCILED = "Reconcilié";
	public static final String STATUS_UNKNOWN = "Inconnu";

	public static final String KEY_NET_AMOUNT_IN_WORDS = "NET AMOUNT IN WORDS";

	private Long checkNo;
	private Payee payee;
	private String payeeName;
	// the net output of all trx and deductions
	private Money netAmount;
	private Money oldNetAmount;
	private Account bankAccount;
	private Date issuedDate;
	/**
	 * New payments start as checks, so isByCheck is true until setMethod changes it.
	 */
	private String method = CHECK_METHOD;
	private boolean reconciled;
	private String reconciledBy;
	private boolean reconciliationRequested;
	private Date printDate;
	private String printerUsername;
	private String printedBy;
	private boolean rePrinting;
	private boolean printVerified;
	private String printVerifiedBy;
	private String deliveryReceiptBy;
	private boolean jammed;
	private String jamHistory;
	private int jamCount;
	private boolean withdrawn;
	private boolean sheetingCheckedOut;
	private PaymentDeliveryReceipt deliveryReceipt;
	/**
	 * History of receipts; insert creates it as a TreeSet, so the receipts must be mutually
	 * comparable.
	 */
	private Collection<PaymentDeliveryReceipt> oldDeliveryReceipts;
	private String checkStockNumber;
	private String invoiceNo;
	private String purchaseOrderNo;
	private TimeSheet timeSheet;
	/**
	 * A batch key of 1 or more switches isApproved and isPartiallyApproved to read approvalStatus
	 * directly.
	 */
	private Long batchKey;
	// additional data of the payment
	private Map<String, String> details;
	/**
	 * One AccountTrx per label, sorted by label once logTrx has created the TreeMap.
	 */
	private Map<String, AccountTrx> trxDetails;
	private BankStatement bankStatement;
	private String budgetRef;
	private boolean bonusPayable;
	/**
	 * Extra journal lines; their debit and credit sums are taken off the adjusted gross to get the
	 * trx amounts and the net.
	 */
	private Collection<TrxEntry> otherTrxEntries;
	private String exchangeRate;

	// seal flags that the payment it is ready to circulate
	private DatedStamp seal = DatedStamp.getInstance();
	/**
	 * Set to true by seal.
	 */
	private boolean sealRequested;

	public Payment() {
		super();
		// Only this constructor sets keyType.
		keyType = new EntityType(ENTITY_ID);
	}

    /**
     * Convenient constructor.
     */
    public Payment(Long key, Long checkNo, String payeeName, Money netAmount,
		Date issuedDate, Date printDate, boolean printVerified, boolean reconciled, boolean voided,
		boolean jammed, boolean deleted, String approvalStatus, Boolean delivered) {
		// Lightweight constructor for list views: it copies the flags as given and touches none of
		// the collections.
		super(key);
		this.checkNo = checkNo;
		this.payeeName = payeeName;
		this.netAmount = netAmount;
		this.issuedDate = issuedDate;
		this.printDate = printDate;
		this.printVerified = printVerified;
		this.reconciled = reconciled;
		this.voided = voided;
		this.jammed = jammed;
		this.deleted = deleted;
		this.approvalStatus = approvalStatus;
		// Only an explicit TRUE creates a receipt, and it is pre-signed so getStatus can report
		// Delivered; null or FALSE leaves the receipt null.
		if (Boolean.TRUE.equals(delivered)) {
			this.deliveryReceipt = new PaymentDeliveryReceipt();
			this.deliveryReceipt.setSigned(true);
		}
    }

	public Payment(Long key, Long checkNo, String payeeName, Money netAmount,
				   Date issuedDate, String debitAccountNo, String debitAccountName,
				   String creditAccountNo, String creditAccountName,
				   String bankAccountNo, String bankAccountName,
				   Date printDate,
				   boolean printVerified, boolean reconciled, boolean voided,
				   boolean jammed, boolean deleted, String approvalStatus,
				   Boolean delivered, Collection trxEntries) {
		this(key, checkNo, payeeName, netAmount, issuedDate, printDate,
				printVerified, reconciled, voided, jammed, deleted,
				approvalStatus, delivered);
		// The accounts are built from number and name only, with null as the first argument.
		this.debitAccount = new GLAccount(null, debitAccountNo, debitAccountName);
		this.creditAccount = new GLAccount(null, creditAccountNo, creditAccountName);
		this.bankAccount = new BankAccount(null, bankAccountNo, bankAccountName);
		// Linking the bank account as the credit account's auto-credit account gives getRefForTrx
		// a second source for the reference prefix.
		this.creditAccount.setAutoCreditAccount(bankAccount);
		// A null or empty collection leaves otherTrxEntries null. Each element is cast to
		// TrxEntry, so an element of any other type throws ClassCastException.
		if (trxEntries != null && !trxEntries.isEmpty()) {
			otherTrxEntries = new ArrayList<TrxEntry>();
			for (Object item : trxEntries) {
				otherTrxEntries.add((TrxEntry) item);
			}
		}
	}

	public Payee getPayee() {
        return payee;
    }

    public void setPayee(Payee payee) {
        this.payee = payee;
    }

    public String getPayeeName() {
        return payeeName;
    }

    public void setPayeeName(String payeeName) {
        this.payeeName = payeeName;
    }

    public Money getNetAmount() {
        return netAmount;
    }

    /**
     * Returns null when no net amount is set, instead of a zero.
     */
    public Double getNetAmountValue() {
        Double nv = null;
        if (netAmount != null) {
            nv = netAmount.getAmount();
        }
        return nv;
    }

    /**
     * The spelled-out text is chosen by currency: HTG in any case uses the HTG wording, and every
     * other code, such as EUR, is spelled as USD.
     */
    public String getNetAmountInWords() {
        String nw;
        try {
            if ("HTG".equalsIgnoreCase(netAmount.getCurrencyCode())) {
                nw = NumberToWordFrench.spellout(netAmount.getAmount(), "HTG");
            } else {
                nw = NumberToWordFrench.spellout(netAmount.getAmount(), "USD");
            }
        } catch (IsManException e) {
            e.printStackTrace();
            nw = ".......";
        } catch (Exception e) {
            e.printStackTrace();
            nw = ".......";
        }
        return nw;
    }

    public void setNetAmount(Money netAmount) {
        this.netAmount = netAmount;
    }

    public Money getOldNetAmount() {
        return oldNetAmount;
    }

    public void setOldNetAmount(Money oldNetAmount) {
        this.oldNetAmount = oldNetAmount;
    }

	public String getExchangeRate() {
		return exchangeRate;
	}

	public void setExchangeRate(String exchangeRate) {
		this.exchangeRate = exchangeRate;
	}

	public Account getBankAccount() {
        return bankAccount;
    }

	public String getBankAccountNo() {
		// Requires a bank account; this method does not check for null.
		return bankAccount.getNumber();
	}

	/**
	 * Currency code of the bank account.
	 *
	 * @return  currency as string
	 */
	public String getBankAccountCurrencyCode() {
		return bankAccount.getCurrencyCode();
	}

	public void setBankAccount(Account bankAccount) {
        this.bankAccount = bankAccount;
    }

    public Date getIssuedDate() {
        return issuedDate;
    }

    public String getIssuedDateAsString() {
        return ConvertUtils.toEscape(issuedDate);
    }

    public void setIssuedDate(Date issuedDate) {
        this.issuedDate = issuedDate;
    }

    public Date getPrintDate() {
        return printDate;
    }

	public String getPrintDateAsString() {
		return ConvertUtils.toEscape(printDate);
	}

	public void setPrintDate(Date printDate) {
        this.printDate = printDate;
    }

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		// An exact match ignoring case keeps the caller's spelling, so "transfert" is stored
		// lower-case and isByTransfer still matches it.
		if (TRANSFER_METHOD.equalsIgnoreCase(method)
				|| CHECK_METHOD.equalsIgnoreCase(method)) {
			this.method = method;
		} else if (method.matches("(Ch).*(que)")) {
			this.method = CHECK_METHOD;
		} else {
			// Unrecognised methods clear the field, which makes both isByTransfer and isByCheck
			// false.
			this.method = null;
		}
	}

	public boolean isByTransfer() {
		return method != null && TRANSFER_METHOD.equalsIgnoreCase(method);
	}

	public boolean isByCheck() {
		return method != null && CHECK_METHOD.equalsIgnoreCase(method);
	}

	public boolean isReconciled() {
		return reconciled;
	}

	public void setReconciled(boolean reconciled) {
		this.reconciled = reconciled;
	}

	public boolean isReconciliationRequested() {
		return reconciliationRequested;
	}

	public void setReconciliationRequested(boolean reconciliationRequested) {
		this.reconciliationRequested = reconciliationRequested;
	}

	public PaymentDeliveryReceipt getDeliveryReceipt() {
		return deliveryReceipt;
	}

	public void setDeliveryReceipt(PaymentDeliveryReceipt deliveryReceipt) {
		this.deliveryReceipt = deliveryReceipt;
	}

	public Long getCheckNo() {
        return checkNo;
    }

	/**
	 * Creates a left padded string with zeros of the checkno.
	 *
	 * @return a 7 zero-left-fill string of checkno
	 */
	public String getCheckNoPadded() {
		return formatCheckNo(checkNo);
	}

	public static String formatCheckNo(Long checkNo) {
		// A null check number is formatted as "0", so the result is all zeros rather than null.
		String s = "0";
		if (checkNo != null) {
			s = checkNo.toString();
		}

		// Pads on the left with "0" to width 7; the zero padding also lets compareTo order these
		// strings numerically, so 9 sorts before 10.
		return ConvertUtils.leftPad(s, 7, "0");
	}

	public void setCheckNo(Long checkNo) {
        this.checkNo = checkNo;
    }

	/**
	 * Username of the specific account in the
	 * printer software, owner of the last print.
	 *
	 * @return  printer's user
	 */
	public String getPrinterUsername() {
		return printerUsername;
	}

	public void setPrinterUsername(String printerUsername) {
		this.printerUsername = printerUsername;
	}

	public String getReconciledBy() {
		return reconciledBy;
	}

	public void setReconciledBy(String reconciledBy) {
		this.reconciledBy = reconciledBy;

	}

	public String getPrintedBy() {
		return printedBy;
	}

	/**
	 * System user who started the last print.
	 *
	 * @param printedBy user
	 */
	public void setPrintedBy(String printedBy) {
		this.printedBy = printedBy;
	}

	public String getPrintVerifiedBy() {
		return printVerifiedBy;
	}

	/**
	 * System user who validated a print job.
	 *
	 * @param printVerifiedBy user
	 */
	public void setPrintVerifiedBy(String printVerifiedBy) {
		this.printVerifiedBy = printVerifiedBy;
	}

	public String getDeliveryReceiptBy() {
		return deliveryReceiptBy;
	}

	public void setDeliveryReceiptBy(String deliveryReceiptBy) {
		this.deliveryReceiptBy = deliveryReceiptBy;
	}

	public Collection<PaymentDeliveryReceipt> getOldDeliveryReceipts() {
		return oldDeliveryReceipts;
	}

	public void setOldDeliveryReceipts(Collection<PaymentDeliveryReceipt> oldDeliveryReceipts) {
		this.oldDeliveryReceipts = oldDeliveryReceipts;
	}

	/**
	 * Adds a receipt to the history, creating the set on first use and skipping any receipt that
	 * has already judges equal.
	 */
	public void insert(PaymentDeliveryReceipt deliveryReceipt) {
		if (oldDeliveryReceipts == null) {
			oldDeliveryReceipts = new TreeSet<PaymentDeliveryReceipt>();
		}

		if (!has(deliveryReceipt)) {
			oldDeliveryReceipts.add(deliveryReceipt);
		}
	}

	/**
	 * Linear scan using equals rather than the set's own lookup; a null receipt or an empty
	 * history gives false.
	 */
	public boolean has(PaymentDeliveryReceipt deliveryReceipt) {
		boolean has = false;
		if (deliveryReceipt != null && oldDeliveryReceipts != null
				&& !oldDeliveryReceipts.isEmpty()) {
			for (PaymentDeliveryReceipt receipt : oldDeliveryReceipts) {
				if (receipt.equals(deliveryReceipt)) {
					has = true;
					break;
				}
			}
		}

		return has;
	}

	public boolean isRePrinting() {
		return rePrinting;
	}

	/**
	 * Payment is being reprinted.
	 *
	 * @param rePrinting true or false
	 */
	public void setRePrinting(boolean rePrinting) {
		this.rePrinting = rePrinting;
	}

	public boolean isPrintVerified() {
		return printVerified;
	}

	/**
	 * Print has been verified by the user.
	 *
	 * @param printVerified true or false
	 */
	public void setPrintVerified(boolean printVerified) {
		this.printVerified = printVerified;
	}

	public boolean isJammed() {
		return jammed;
	}

	public void setJammed(boolean jammed) {
		this.jammed = jammed;
	}

	public String getJamHistory() {
		return jamHistory;
	}

	public void setJamHistory(String jamHistory) {
		this.jamHistory = jamHistory;
	}

	public int getJamCount() {
		return jamCount;
	}

	public void setJamCount(int jamCount) {
		this.jamCount = jamCount;
	}

	/**
	 * Counts jams; the setter can reset the count.
	 */
	public void incJamCount() {
		this.jamCount++;
	}

	public String getCheckStockNumber() {
		return checkStockNumber;
	}

	public void setCheckStockNumber(String checkStockNumber) {
		this.checkStockNumber = checkStockNumber;
	}

	public boolean isWithdrawn() {
		return withdrawn;
	}

	public void setWithdrawn(boolean withdrawn) {
		this.withdrawn = withdrawn;
	}

	public boolean isSheetingCheckedOut() {
		return sheetingCheckedOut;
	}

	public void setSheetingCheckedOut(boolean sheetingCheckedOut) {
		this.sheetingCheckedOut = sheetingCheckedOut;
	}

	public String getInvoiceNo() {
		return invoiceNo;
	}

	public void setInvoiceNo(String invoiceNo) {
		this.invoiceNo = invoiceNo;
	}

	public String getPurchaseOrderNo() {
		return purchaseOrderNo;
	}

	public void setPurchaseOrderNo(String purchaseOrderNo) {
		this.purchaseOrderNo = purchaseOrderNo;
	}

	public TimeSheet getTimeSheet() {
		return timeSheet;
	}

	public void setTimeSheet(TimeSheet timeSheet) {
		this.timeSheet = timeSheet;
	}

	public Map<String, String> getDetails() {
		return details;
	}

	public void setDetails(Map<String, String> details) {
		this.details = details;
	}

	/**
	 * Creates the sorted detail map on first call even if the entry is then ignored; a null key or
	 * null value is never stored.
	 */
	public void insertDetail(String key, String value) {
		if (details == null) {
			details = new TreeMap<String, String>();
		}

		if (key != null && value != null) {
			details.put(key, value);
		}
	}

	public Map<String, AccountTrx> getTrxDetails() {
		return trxDetails;
	}

	public void setTrxDetails(Map<String, AccountTrx> trxDetails) {
		this.trxDetails = trxDetails;
	}

	public Map<String, AccountTrxGrouping> getTrxDetailsGrouping() {
		Map<String, AccountTrxGrouping> map;
		try {
			// On an IsManException the grouping falls back to an empty map, so callers always
			// receive a map.
			map = AccountTrxGrouping.process(trxDetails);
		} catch (IsManException e) {
			e.printStackTrace();
			map = new HashMap<String, AccountTrxGrouping>();
		}
		return map;
	}

	/**
	 * An explicit label always wins. Otherwise GL accounts are logged as TRX_DEBIT and bank
	 * accounts as TRX_BANK, and any other account type is not logged. Each label holds one entry: a
	 * later trx for the same label replaces the earlier one.
	 */
	public void logTrx(AccountTrx accountTrx, String label) {
		if (trxDetails == null) {
			trxDetails = new TreeMap<String, AccountTrx>();
		}

		// With a null label, accountTrx must not be null, because its account is read to pick the
		// key.
		if (label != null) {
			trxDetails.put(label, accountTrx);
		} else if (accountTrx.getAccount() instanceof GLAccount) {
			trxDetails.put(TRX_DEBIT, accountTrx);
		} else if (accountTrx.getAccount() instanceof BankAccount) {
			trxDetails.put(TRX_BANK, accountTrx);
		}
	}

	public void setBatchKey(Long batchKey) {
		this.batchKey = batchKey;
	}

	public Long getBatchKey() {
		return batchKey;
	}

	public BankStatement getBankStatement() {
		return bankStatement;
	}

	public void setBankStatement(BankStatement bankStatement) {
		this.bankStatement = bankStatement;
	}

	public String getBudgetRef() {
		return budgetRef;
	}

	public void setBudgetRef(String budgetRef) {
		this.budgetRef = budgetRef;
	}

	public boolean isBonusPayable() {
		return bonusPayable;
	}

	public void setBonusPayable(boolean bonusPayable) {
		this.bonusPayable = bonusPayable;
	}

	@Override
	public boolean isApproved() {
		// Batched payments count as approved only when approvalStatus equals APPROVAL_ACCEPTED
		// ignoring case. A batch key that is null or below 1 defers to PaymentInfo.
		if (batchKey != null && batchKey >= 1L) {
			return Approval.APPROVAL_ACCEPTED.equalsIgnoreCase(approvalStatus);
		} else {
			return super.isApproved();
		}
	}

	@Override
	public boolean isPartiallyApproved() {
		// For batched payments, an accepted or pending status both count as partial approval.
		if (batchKey != null && batchKey >= 1L) {
			return Approval.APPROVAL_ACCEPTED.equalsIgnoreCase(approvalStatus)
					|| Approval.APPROVAL_PENDING.equalsIgnoreCase(approvalStatus);
		} else {
			return super.isPartiallyApproved();
		}
	}

	public boolean isSealRequested() {
		return sealRequested;
	}

	public void setSealRequested(boolean sealRequested) {
		this.sealRequested = sealRequested;
	}

	public DatedStamp getSeal() {
		return seal;
	}

	public void setSeal(DatedStamp seal) {
		this.seal = seal;
	}

	public boolean isSealed() {
		// A seal object that exists but has not been stamped still counts as unsealed.
		return seal != null && seal.isStamped();
	}

	public void seal(String sealedBy) throws PaymentSealedException, IsManUserMissingException {
		// The user is checked before the seal state, so a blank user fails with
		// IsManUserMissingException even on a sealed payment.
		if (ConvertUtils.isBlank(sealedBy)) {
			throw new IsManUserMissingException();
		}

		// Sealing twice is refused with PaymentSealedException, so the first signer is kept.
		if (isSealed()) {
			throw new PaymentSealedException();
		}

		// Creates an already stamped instance when no seal object exists; otherwise signs the
		// existing one.
		if (seal == null) {
			seal = DatedStamp.getStampedInstance(sealedBy);
		} else {
			seal.sign(sealedBy);
		}

		// The audit entry is written only after the seal succeeded.
		insertAuditTrail(sealedBy, "audittrail.sealed");

		sealRequested = true;

	}

	/**
	 * This method reverts seal, it is not meant for
	 * voiding, it is primarily used for preventing
	 * to tamper with sealed payments.
	 *
	 * @param unsealedBy user executing the unseal function
	 *
	 * @throws IsManUserMissingException user must be specified
	 * @throws PaymentNotSealedException payment is already not sealed
	 * @throws PaymentApprovedException  payment has some approval
	 */
	public void unseal(String unsealedBy) throws IsManUserMissingException, PaymentNotSealedException, PaymentApprovedException {
		// The order of checks decides which exception a caller sees. A payment that is not sealed
		// fails first, then a blank user, then any approval, including a pending one in batch
		// mode.
		if (!isSealed()) {
			throw new PaymentNotSealedException();
		} else if (ConvertUtils.isBlank(unsealedBy)) {
			throw new IsManUserMissingException();
		} else if (isPartiallyApproved()) {
			throw new PaymentApprovedException();
		}
		seal.unsign(unsealedBy);
		insertAuditTrail(unsealedBy, "audittrail.unsealed");
	}

	public Map<String, Object> getAllDetails() {
		// Later sources overwrite earlier keys: deduction props, then the stored details, then
		// time-sheet overtime and bonus. A key that is overwritten keeps the position where it was
		// first inserted in the LinkedHashMap.
		Map<String, Object> details = new LinkedHashMap<>();
		// The gross amount always comes first, even when it is null.
		details.put(Payment.GROSS, getGrossAmount());
		if (getDeduction() != null) {
			details.putAll(getDeduction().props());
		}

		if (getDetails() != null && !getDetails().isEmpty()) {
			details.putAll(getDetails());
		}

		if (getTimeSheet() != null) {
			details.putAll(getTimeSheet().getOvertimeAndBonusDetails());
		}

		return details;
	}

	/**
	 * Returns sufficient details (employer: contributions)
	 * for journalizing contributions to be paid by the employer.
	 *
	 * @return payment details collection specific to contributions (employer)
	 */
	public Map<String, Object> getAllDetailsForEmployerContributions() {
		// Holds only employer-side deduction props; the map is empty when there is no deduction.
		Map<String, Object> details = new LinkedHashMap<>();
		if (getDeduction() != null) {
			details.putAll(getDeduction().employerPprops());
		}

		return details;
	}

	public Status getStatus() {
		Status status;
		// The checks run in order of precedence, and the first match wins. Unsealed beats
		// everything, so a sealed payment that is both voided and reconciled reports Voided, and a
		// printed one that was never sealed reports Preliminary.
		if (!isSealed()) {
			status = Status.Preliminary;
		} else if (isVoided()) {
			status = Status.Voided;
		} else if (isJammed()) {
			status = Status.Jammed;
		} else if (isReconciled()) {
			status = Status.Reconciled;
		} else if (getDeliveryReceipt() != null && getDeliveryReceipt().isSigned()) {
			status = Status.Delivered;
		} else if (isPrintVerified()) {
			status = Status.PrintedWithVerification;
		} else if (isPrinted()) {
			status = Status.Printed;
		} else if (Approval.APPROVAL_ACCEPTED.equalsIgnoreCase(approvalStatus) || isApproved()) {
			status = Status.ReadyToPrint;
		} else if (Approval.APPROVAL_PENDING.equalsIgnoreCase(approvalStatus) || isPartiallyApproved()) {
			status = Status.PartiallyApproved;
		} else if (ConvertUtils.isBlank(approvalStatus)) {
			status = Status.AwaitingApproval;
		} else {
			status = Status.Unknown;
		}

		return status;
	}

	@Override
	public void updateApprovalStatus() {
		if (!isSealed()) {
			// Stores the enum name "Preliminary", not the display label STATUS_PRELIMINARY.
			approvalStatus = Status.Preliminary.name();
		} else {
			super.updateApprovalStatus();
		}
	}

	public boolean isPrinted() {
		// Printed only means a print date exists; wasPrinted applies the stricter test.
		return printDate != null;
	}

	/**
	 * Checks if the payment has been printed correctly
	 * meaning that print verification is provided and
	 * payment was not jammed.
	 *
	 * @return true if the print was well done
	 */
	public boolean wasPrinted() {
		// Needs a non-blank verifier name and no jam; printVerified itself is not consulted.
		return printVerifiedBy != null && !"".equals(printVerifiedBy.trim())
				&& !jammed;
	}

	public boolean hasCheckNo() {
		// Zero and negative numbers count as having no check number.
		return checkNo != null && checkNo > 0L;
	}

	public boolean isCheckNoPresent() {
		return hasCheckNo();
	}

	public Collection<TrxEntry> getOtherTrxEntries() {
		return otherTrxEntries;
	}

	public void setOtherTrxEntries(Collection<TrxEntry> otherTrxEntries) {
		this.otherTrxEntries = otherTrxEntries;
	}

	/**
	 * Null entries are ignored, and duplicates by TrxEntry.equals (account, amount, memo and trx)
	 * are not added twice.
	 */
	public void insert(TrxEntry entry) {
		if (entry != null) {
			if (otherTrxEntries == null) {
				otherTrxEntries = new ArrayList<TrxEntry>();
			}

			if (!has(entry)) {
				otherTrxEntries.add(entry);
			}
		}
	}

	public boolean has(TrxEntry entry) {
		boolean has = false;
		if (entry != null && otherTrxEntries != null && !otherTrxEntries.isEmpty()) {
			for (TrxEntry e : otherTrxEntries) {
				if (e.equals(entry)) {
					has = true;
					break;
				}
			}
		}
		return has;
	}

	public Money getCreditAccountTrxAmount() throws IsManException {
		// Works on a replica, so the adjusted gross itself is never passed to subtract. For
		// example, a gross of 1000 with debit lines of 200 and credit lines of 150 gives 850 here.
		Money total = getAdjustedGrossAmount().replica();
		total = total.subtract(sumOfOtherTrxEntries()[1]);
		return total;
	}

	public Money getDebitAccountTrxAmount() throws IsManException {
		// Same pattern as the credit side with the debit sum; with gross 1000 and debit lines of
		// 200 it gives 800.
		Money total = getAdjustedGrossAmount().replica();
		total = total.subtract(sumOfOtherTrxEntries()[0]);
		return total;
	}

	/**
	 * Computes the sum for each matching TrxEntry as
	 * charge/credit in an array of debit (charge) and
	 * credit Money objects.
	 *
	 * @return a double size array of Money objects
	 */
	public Money[] sumOfOtherTrxEntries() throws IsManException {
		// Both totals start as fresh Money objects, so a null or empty list yields two empty
		// amounts.
		Money credit = new Money(), debit = new Money();
		if (otherTrxEntries != null && !otherTrxEntries.isEmpty()) {
			for (TrxEntry o : otherTrxEntries) {
				if (o.isDebit()) {
					debit.add(o.getAmount());
				} else if (o.isCredit()) {
					credit.add(o.getAmount());
				} else {
					// A line that is neither debit nor credit, which includes a null trx, aborts
					// the whole sum instead of being skipped.
					throw new IsManException("[inSys]A transaction found which is not DEBIT or CREDIT: (" + o.getTrx() + ')');
				}
			}
		}

		// The order is fixed: index 0 is the debit total and index 1 is the credit total, which
		// the getters above rely on.
		return new Money[] { debit, credit };
	}

	/**
	 * Computes the total of all debit transactions.
	 *
	 * @return debit Money amount
	 */
	public Money getTotalDebitTrxs() throws IsManException {
		Money[] array = sumOfOtherTrxEntries();
		Money debit = array[0];
		debit = debit.add(Money.subtract(getAdjustedGrossAmount(), debit));
		return debit;
	}

	/**
	 * Computes a replica of the total of all debit transactions.
	 *
	 * @return debit Money amount replica
	 */
	public Money getTotalDebitTrxs2() throws IsManException {
		Money[] array = sumOfOtherTrxEntries();
		Money debit = array[0];
		return debit.add(getAdjustedGrossAmount());
	}

	/**
	 * Computes the total of all credit transactions.
	 *
	 * @return total credit Money amount
	 */
	public Money getTotalCreditTrxs() throws IsManException {
		Money[] array = sumOfOtherTrxEntries();
		Money credit = array[1];
		credit = credit.add(Money.subtract(getAdjustedGrossAmount(), credit));
		return credit;
	}

	/**
	 * Computes a replica of the total of all credit transactions.
	 *
	 * @return total credit Money amount replica
	 */
	public Money getTotalCreditTrxs2() throws IsManException {
		Money[] array = sumOfOtherTrxEntries();
		Money credit = array[1];
		return credit.add(getNetAmount());
	}

	/**
	 * Verifies that debit and credit sides of the TrxEntry
	 * collection are equal. An empty collection is reported
	 * as not balanced.
	 *
	 * @throws JournalEntryNotBalancedException debit and credit sides are not balanced
	 */
	public void validateTrxs() throws JournalEntryNotBalancedException, IsManTypeConversionException {
		// Sums the debit and credit sides the same way sumOfOtherTrxEntries does, but reports an
		// unknown side as an imbalance.
		Money credit = new Money(), debit = new Money();
		if (otherTrxEntries != null && !otherTrxEntries.isEmpty()) {
			for (TrxEntry trxEntry : otherTrxEntries) {
				if (trxEntry.isDebit()) {
					debit.add(trxEntry.getAmount());
				} else if (trxEntry.isCredit()) {
					credit.add(trxEntry.getAmount());
				} else {
					throw new JournalEntryNotBalancedException("[inSys]A transaction found which is not DEBIT or CREDIT: (" + trxEntry.getTrx() + ')');
				}
			}
		}

		// An empty or missing list is rejected even though both sides are zero. The message
		// argument is always the positive difference, for example 50 when the credits are 300 and
		// the debits 250.
		if (otherTrxEntries == null || otherTrxEntries.isEmpty() || !credit.equals(debit)) {
			throw new JournalEntryNotBalancedException(new String[] { credit.greaterThan(debit) ?
					credit.subtract(debit).getText() : debit.subtract(credit).getText() });
		}
	}

	/**
	 * Calculate fields if the deduction detail supports calculation.
	 *
	 * @param wage            wage object used for base salary
	 * @param exchangeRate    exchange rate of the related currency
	 * @param forceCalculated as indicator of guaranteeing full calculation of fields
	 * @param calcFlags       list of calc flags
	 * @param period          payment frequency
	 * @return true if calculated
	 * @throws IsManException IsManException if error
	 */
	public boolean calculateNet(Wage wage, float exchangeRate, Object forceCalculated,
								List<String> calcFlags, Frequency period) throws IsManException {
		boolean calculated = false;
		// make sure gross is not null to perform the calculation
		if (getGrossAmount() != null && !getGrossAmount().isZero()) {
			// The net starts from the credit trx amount, so other credit lines are already taken
			// off before any deduction.
			netAmount = new Money(getCreditAccountTrxAmount());
			calculated = true;
			Deduction deduction = getDeduction();
			// With no deduction, a new one takes the net's currency; it is kept only if it is
			// non-empty afterwards.
			if (deduction == null) {
				deduction = new Deduction();
				deduction.setCurrency(netAmount.getCurrency());
			}
			// Without calc flags, nothing is calculated or subtracted, yet the method still
			// returns true. For example, gross 1000, no lines, flags given, employee total 120 and
			// other 30 give a net of 850.
			if (calcFlags != null) {
				deduction.calculate(wage, exchangeRate, forceCalculated, calcFlags, period, this, getPayee());
				netAmount.subtract(deduction.getEmployeeTotal());
				netAmount.subtract(deduction.getOther());
				// A bonus is payable when the flags contain "Bonus" or "IRI Bonus".
				bonusPayable = calcFlags != null && (calcFlags.contains("Bonus")
						|| calcFlags.contains("IRI Bonus"));
			}
			// An empty deduction is stored as null so later code can test for a deduction by
			// checking for null.
			if (deduction.isEmpty()) {
				setDeduction(null);
			} else {
				setDeduction(deduction);
			}
		}

		return calculated;
	}

	/**
	 * Calculates bonus for the provided frequency and period.
	 */
	public void recalculateNet(Wage wage, float exchangeRate, Object forceCalculated,
							   List<String> calcFlags, Frequency frequency, int period, float financialRate) throws IsManException {
		// The net is rebuilt from an empty Money plus the credit trx amount, so any previous net
		// is discarded.
		netAmount = new Money();

		final Money creditAccountTrxAmount = getCreditAccountTrxAmount();
		if (creditAccountTrxAmount != null) {
			netAmount.add(creditAccountTrxAmount);
		}
		Deduction deduction = getDeduction();
		// Only an existing, non-empty deduction is recalculated as a bonus; otherwise the
		// deduction is cleared and the net stays at the credit trx amount.
		if (deduction != null && !deduction.isEmpty()) {
			deduction.calculateBonus(wage, exchangeRate, forceCalculated,
					frequency, getPayee(), calcFlags, period, financialRate);
			netAmount.subtract(deduction.getEmployeeTotal());
			netAmount.subtract(deduction.getOther());
			bonusPayable = calcFlags != null && (calcFlags.contains("Bonus")
					|| calcFlags.contains("IRI Bonus"));
		} else {
			setDeduction(null);
		}
	}

	/**
	 * Fully recalculates the net amount when for example an update
	 * occurs to the collection of TrxEntry.
	 *
	 * @throws IsManException if error
	 */
	public void recalculateNet() throws IsManException {
		// Reapplies the stored deduction totals without recalculating them; used after
		// otherTrxEntries changes.
		netAmount = new Money(getCreditAccountTrxAmount());
		Deduction deduction = getDeduction();
		if (deduction != null && !deduction.isEmpty()) {
			netAmount.subtract(deduction.getEmployeeTotal());
			netAmount.subtract(deduction.getOther());
		} else {
			setDeduction(null);
		}
	}

	public String getRefForTrx() {
		String s;
		// The bank account wins, even when checkNo is null, and then the suffix is all zeros. For
		// example, account 123 with check 42 gives "123:0000042".
		if (bankAccount != null) {
			s = bankAccount.getNumber().concat(":").concat(getCheckNoPadded());
		} else if (getCreditAccount() != null && getCreditAccount().getAutoCreditAccount() != null
				&& checkNo != null) {
			s = getCreditAccount().getAutoCreditAccount().getNumber().concat(":").concat(getCheckNoPadded());
		} else {
			// The last fallback uses the entity key, which must then be non-null.
			s = "key:".concat(getKey().toString());
		}

		return s;
	}

	@Override
	public Object[] getLazyAssociation(String property) throws NoSuchMethodException {
		Object[] asso = null;

		// Returns a one-element array even when the field is null, so callers may receive {null}.
		if (LAZY_PAYEE.equalsIgnoreCase(property)) {
			asso = new Object[] { payee };
		} else if (LAZY_DELIVERY_RECEIPT.equalsIgnoreCase(property)) {
			asso = new Object[] { deliveryReceipt };
		} else if (LAZY_BANKACCOUNT.equalsIgnoreCase(property)) {
			asso = new Object[] { bankAccount };
		} else if (LAZY_BANKACCOUNT_BALANCES.equalsIgnoreCase(property)) {
			// by default bankAccount.getBalances() cannot be called
		} else if (LAZY_TIMESHEET.equalsIgnoreCase(property)) {
			asso = new Object[] { timeSheet };
		} else if (LAZY_TIMESHEET_ENTRIES.equalsIgnoreCase(property)) {
			// Timesheet entries are returned only when a timesheet exists; otherwise the result is
			// null.
			if (timeSheet != null) {
				asso = new Object[] { timeSheet.getEntries() };
			} else {
				asso = null;
			}
		} else if (LAZY_DETAILS.equalsIgnoreCase(property)) {
			asso = new Object[] { details };
		} else if (LAZY_BANK_STATEMENT.equalsIgnoreCase(property)) {
			asso = new Object[] { bankStatement };
		} else if (LAZY_TRXDETAILS.equalsIgnoreCase(property)) {
			asso = new Object[] { trxDetails };
		} else if (LAZY_OTHER_TRX_ENTRIES.equalsIgnoreCase(property)) {
			asso = new Object[] { otherTrxEntries };
		} else if (LAZY_OLD_DELIVERY_RECEIPTS.equalsIgnoreCase(property)) {
			asso = new Object[] { oldDeliveryReceipts };
		} else if (LAZY_PAYEE_YTDSUMMARIES_DETAILS.equalsIgnoreCase(property)) {
			// Returns one details object per year-to-date summary of the payee, or null when there
			// are none.
			if (payee != null && payee.getYtdSummaries() != null
					&& !payee.getYtdSummaries().isEmpty()) {
				List<Object> list = new ArrayList<Object>();
				for (YearToDateSummary ytd : payee.getYtdSummaries()) {
					list.add(ytd.getDetails());
				}
				asso = list.toArray();
			} else {
				asso = null;
			}
		} else if (LAZY_ALL.equalsIgnoreCase(property)) {
			// Only a fixed subset is gathered; trx details, other entries, old receipts, the bank
			// statement and timesheet entries are left out.
			asso = getAllLazyAssociations();
		} else {
			// Names not handled here are delegated to PaymentInfo.
			asso = super.getLazyAssociation(property);
		}

		return asso;
	}

	/**
	 * Collects the associations by calling getLazyAssociation for each name, so any change there
	 * also changes this list.
	 */
	private Object[] getAllLazyAssociations() throws NoSuchMethodException {
		List<Object> list = new ArrayList<Object>();
		// Arrays that hold a null field are still appended, so the result can contain null
		// elements.
		Object[] array = getLazyAssociation(LAZY_PAYEE);
		if (array != null) {
			list.addAll(Arrays.asList(array));
		}
		array = getLazyAssociation(LAZY_DELIVERY_RECEIPT);
		if (array != null) {
			list.addAll(Arrays.asList(array));
		}
		array = getLazyAssociation(LAZY_BANKACCOUNT);
		if (array != null) {
			list.addAll(Arrays.asList(array));
		}
		// The balances lookup always returns null, so nothing is added for it.
		array = getLazyAssociation(LAZY_BANKACCOUNT_BALANCES);
		if (array != null) {
			list.addAll(Arrays.asList(array));
		}
		array = getLazyAssociation(LAZY_DETAILS);
		if (array != null) {
			list.addAll(Arrays.asList(array));
		}
		array = getLazyAssociation(LAZY_PAYEE_YTDSUMMARIES_DETAILS);
		if (array != null) {
			list.addAll(Arrays.asList(array));
		}
		array = getLazyAssociation(LAZY_TIMESHEET);
		if (array != null) {
			list.addAll(Arrays.asList(array));
		}

		return list.toArray();
	}

	/**
	 * Matches by key, or by payee, print date and gross amount.
	 *
	 * @param other object
	 * @return true if same
	 */
	@Override
	public boolean sameAs(Databean other) {
		boolean match = false;
		if (other != null) {
			try {
				Payment o = (Payment) other;
				// A key match counts only when this payment is persistent. Otherwise the payee
				// key, print date and gross amount must all be equal and non-null on this side.
				if (isPersistent() && getKey().equals(o.getKey())) {
					match = true;
				} else if (this.getPayee() != null && this.getPayee().getKey().equals(o.getPayee().getKey())
						&& this.getPrintDate() != null && this.getPrintDate().equals(o.getPrintDate())
						&& this.getGrossAmount() != null && this.getGrossAmount().equals(o.getGrossAmount())) {
					match = true;
				}
			} catch (Exception e) {
				// Any failure makes the result false rather than propagating, whether a
				// non-Payment argument or a null payee on the other payment.
				e.printStackTrace();
				match = false;
			}
		}

		return match;
	}

	public String getText() {
		// Joins the padded check number and the payee name.
		return getCheckNoPadded().concat(" ").concat(payeeName);
	}

	/**
	 * Compares the payment by joining checkno, payee name,
	 * issued date and net amount as text.
	 *
	 * @param o object
	 * @return 0 if equal or -1 if less than or 1 if greater than
	 */
	@Override
	public int compareTo(Object o) {
		int i = 1;
		if (o != null) {
			Payment p = (Payment) o;
			// The sort key is padded check number, payee name, optional issued date and net
			// amount, joined as text, so the check number dominates the order. Both net amounts
			// must be non-null; a null argument sorts this payment after it, returning 1.
			String merge1 = getCheckNoPadded().concat(payeeName);
			if (issuedDate != null) {
				merge1 = merge1.concat(ConvertUtils.toString(issuedDate));
			}
			merge1 = merge1.concat(netAmount.toString());
			String merge2 = p.getCheckNoPadded().concat(p.getPayeeName());
			if (p.getIssuedDate() != null) {
				merge2 = merge2.concat(ConvertUtils.toString(p.getIssuedDate()));
			}
			merge2 = merge2.concat(p.getNetAmount().toString());
			i = merge1.compareTo(merge2);
		}
		return i;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Payment payment = (Payment) o;

		// A persistent payment equals only a persistent payment with the same key, whatever their
		// other fields hold. Otherwise bank account, check number, net amount and payee name must
		// be non-null on this side.
		if (isPersistent() || payment.isPersistent()) {
			return isPersistent() && payment.isPersistent() && getKey().equals(payment.getKey());
		}

		// Non-persistent payments are compared field by field; the bank account, check number, net
		// amount and payee name are dereferenced directly on this side.
		if (isBonusPayable() != payment.isBonusPayable()) return false;
		if (isPrintVerified() != payment.isPrintVerified()) return false;
		if (!getBankAccount().equals(payment.getBankAccount())) return false;
		if (getBatchKey() != null ? !getBatchKey().equals(payment.getBatchKey()) : payment.getBatchKey() != null)
			return false;
		if (getBudgetRef() != null ? !getBudgetRef().equals(payment.getBudgetRef()) : payment.getBudgetRef() != null)
			return false;
		if (!getCheckNo().equals(payment.getCheckNo())) return false;
		if (getCheckStockNumber() != null ? !getCheckStockNumber().equals(payment.getCheckStockNumber()) : payment.getCheckStockNumber() != null)
			return false;
		if (getDeliveryReceiptBy() != null ? !getDeliveryReceiptBy().equals(payment.getDeliveryReceiptBy()) : payment.getDeliveryReceiptBy() != null)
			return false;
		if (getInvoiceNo() != null ? !getInvoiceNo().equals(payment.getInvoiceNo()) : payment.getInvoiceNo() != null)
			return false;
		if (getIssuedDate() != null ? !getIssuedDate().equals(payment.getIssuedDate()) : payment.getIssuedDate() != null)
			return false;
		if (!getNetAmount().equals(payment.getNetAmount())) return false;
		if (!getPayeeName().equals(payment.getPayeeName())) return false;
		if (getPrintDate() != null ? !getPrintDate().equals(payment.getPrintDate()) : payment.getPrintDate() != null)
			return false;
		if (getPrintVerifiedBy() != null ? !getPrintVerifiedBy().equals(payment.getPrintVerifiedBy()) : payment.getPrintVerifiedBy() != null)
			return false;
		if (getPrintedBy() != null ? !getPrintedBy().equals(payment.getPrintedBy()) : payment.getPrintedBy() != null)
			return false;
		if (getPrinterUsername() != null ? !getPrinterUsername().equals(payment.getPrinterUsername()) : payment.getPrinterUsername() != null)
			return false;
		if (getPurchaseOrderNo() != null ? !getPurchaseOrderNo().equals(payment.getPurchaseOrderNo()) : payment.getPurchaseOrderNo() != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Persistent payments hash by key; others hash the field values compared by equals.
		if (isPersistent()) {
			return getKey().hashCode();
		}
		// Uses the same seventeen fields as equals, so non-persistent payments that are equal also
		// get the same hash; the two booleans add 1 or 0.
		int result = getCheckNo() != null ? getCheckNo().hashCode() : 0;
		result = 31 * result + (getPayeeName() != null ? getPayeeName().hashCode() : 0);
		result = 31 * result + (getNetAmount() != null ? getNetAmount().hashCode() : 0);
		result = 31 * result + (getBankAccount() != null ? getBankAccount().hashCode() : 0);
		result = 31 * result + (getIssuedDate() != null ? getIssuedDate().hashCode() : 0);
		result = 31 * result + (getPrintDate() != null ? getPrintDate().hashCode() : 0);
		result = 31 * result + (getPrinterUsername() != null ? getPrinterUsername().hashCode() : 0);
		result = 31 * result + (getPrintedBy() != null ? getPrintedBy().hashCode() : 0);
		result = 31 * result + (isPrintVerified() ? 1 : 0);
		result = 31 * result + (getPrintVerifiedBy() != null ? getPrintVerifiedBy().hashCode() : 0);
		result = 31 * result + (getDeliveryReceiptBy() != null ? getDeliveryReceiptBy().hashCode() : 0);
		result = 31 * result + (getCheckStockNumber() != null ? getCheckStockNumber().hashCode() : 0);
		result = 31 * result + (getInvoiceNo() != null ? getInvoiceNo().hashCode() : 0);
		result = 31 * result + (getPurchaseOrderNo() != null ? getPurchaseOrderNo().hashCode() : 0);
		result = 31 * result + (getBatchKey() != null ? getBatchKey().hashCode() : 0);
		result = 31 * result + (getBudgetRef() != null ? getBudgetRef().hashCode() : 0);
		result = 31 * result + (isBonusPayable() ? 1 : 0);
		return result;
	}

	/**
	 * One debit or credit line against an account; the payment keeps these lines in
	 * otherTrxEntries.
	 */
	public static class TrxEntry implements Serializable, Comparable {
		private static final long serialVersionUID = -5672840614684265260L;
		private Money amount;
		private Account account;
		/**
		 * New entries default to the debit side.
		 */
		private String trx = AccountTrx.DEBIT;
		private String memo;
		private AccountTrx accountTrx;

		public TrxEntry() {
			super();
		}

		public TrxEntry(Money amount, Account account, String trx, String memo) {
			super();
			this.amount = amount;
			this.account = account;
			this.trx = trx;
			this.memo = memo;
		}

		public Money getAmount() {
			return amount;
		}

		public void setAmount(Money amount) {
			this.amount = amount;
		}

		public Account getAccount() {
			return account;
		}

		public void setAccount(Account account) {
			this.account = account;
		}

		public String getTrx() {
			return trx;
		}

		public void setTrx(String trx) {
			this.trx = trx;
		}

		/**
		 * Sets the amount and the side together, so a line cannot be left with an amount on the
		 * wrong side.
		 */
		public void debit(Money amount) {
			this.amount = amount;
			this.trx = AccountTrx.DEBIT;
		}

		public void credit(Money amount) {
			this.amount = amount;
			this.trx = AccountTrx.CREDIT;
		}

		public String getMemo() {
			return memo;
		}

		public void setMemo(String memo) {
			this.memo = memo;
		}

		public AccountTrx getAccountTrx() {
			return accountTrx;
		}

		public void setAccountTrx(AccountTrx accountTrx) {
			this.accountTrx = accountTrx;
		}

		public boolean isDebit() {
			return AccountTrx.DEBIT.equalsIgnoreCase(trx);
		}

		public boolean isCredit() {
			return AccountTrx.CREDIT.equalsIgnoreCase(trx);
		}

		/**
		 * Anything that is not a debit, including a null or unknown trx, inverts to DEBIT.
		 */
		public String getTrxInverse() {
			String inverse;
			if (isDebit()) {
				inverse = AccountTrx.CREDIT;
			} else {
				inverse = AccountTrx.DEBIT;
			}

			return inverse;
		}

		/**
		 * An entry counts as posted once an AccountTrx is attached; the post date comes from that
		 * trx.
		 */
		public boolean isPosted() {
			return accountTrx != null;
		}

		public Date getPostDate() {
			return isPosted() ? accountTrx.getDatestamp() : null;
		}

		public boolean isBlank() {
			return amount == null;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof TrxEntry)) return false;

			TrxEntry trxEntry = (TrxEntry) o;

			// Compares account, amount, memo and trx, with trx compared exactly, unlike the
			// case-insensitive isDebit and isCredit.
			if (getAccount() != null ? !getAccount().equals(trxEntry.getAccount()) : trxEntry.getAccount() != null)
				return false;
			if (getAmount() != null ? !getAmount().equals(trxEntry.getAmount()) : trxEntry.getAmount() != null)
				return false;
			if (getMemo() != null ? !getMemo().equals(trxEntry.getMemo()) : trxEntry.getMemo() != null)
				return false;
			if (getTrx() != null ? !getTrx().equals(trxEntry.getTrx()) : trxEntry.getTrx() != null)
				return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = getAmount() != null ? getAmount().hashCode() : 0;
			result = 31 * result + (getAccount() != null ? getAccount().hashCode() : 0);
			result = 31 * result + (getTrx() != null ? getTrx().hashCode() : 0);
			result = 31 * result + (getMemo() != null ? getMemo().hashCode() : 0);
			return result;
		}

		@Override
		public String toString() {

			// Requires a non-null account.
			return MessageFormat.format("{0}: {1} {2}", trx, account.getNumber(), amount);
		}

		@Override
		public int compareTo(Object o) {
			TrxEntry e = (TrxEntry) o;
			// Orders by account number only, so two lines on the same account compare as 0
			// whatever their amounts.
			return account.getNumber().compareTo(e.getAccount().getNumber());
		}
	}

	/**
	 * Each state carries the French display label and the i18n key used by forms. Its declaration
	 * order is not the order of precedence that getStatus applies.
	 */
	public enum Status {
		Preliminary(STATUS_PRELIMINARY, "form.payment.status.preliminary"),
		AwaitingApproval(STATUS_AWAITING_APPROVAL, "form.payment.status.awaitingApproval"),
		PartiallyApproved(STATUS_PARTIALLY_APPROVED, "form.payment.status.partiallyApproved"),
		ReadyToPrint(STATUS_READY_TO_PRINT, "form.payment.status.readyToPrint"),
		Printed(STATUS_PRINTED, "form.payment.status.printed"),
		Delivered(STATUS_DELIVERED, "form.payment.status.delivered"),
		PrintedWithVerification(STATUS_PRINTED_WITH_VERIFICATION, "form.payment.status.verified"),
		Jammed(STATUS_JAMMED, "form.payment.status.jammed"),
		Voided(STATUS_VOIDED, "form.payment.field.voided"),
		Reconciled(STATUS_RECONCILED, "form.payment.status.reconciled"),
		Unknown(STATUS_UNKNOWN, "form.payment.status.unknown");

		private String label;
		private String key;

		Status(String label, String key) {
			this.label = label;
			this.key = key;
		}

		public String getI18nKey() {
			return key;
		}

		public String getLabel() {
			return label;
		}
	}
}
