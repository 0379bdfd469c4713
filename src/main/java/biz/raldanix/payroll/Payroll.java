package biz.raldanix.payroll;

import biz.raldanix.account.Payment;
import biz.raldanix.account.PaymentCheckNoComparator;
import biz.raldanix.account.PaymentDeptPayeeComparator;
import biz.raldanix.account.PaymentInfo;
import biz.raldanix.base.Databean;
import biz.raldanix.base.Employee;
import biz.raldanix.base.EmployeeDeptComparator;
import biz.raldanix.base.Payee;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.util.Money;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * This class represents payments which are made to employees.
 */
public class Payroll extends PayrollBase
{
	private static final long serialVersionUID = 6137516561361311100L;
	
	public static final String LAZY_ALL = "all";
	
	public static final String LAZY_PAYEES = "payees";

	public static final String LAZY_PAYEES_YTD_SUMMARIES_DETAILS = "payees.ytdSummaries.details";
	
	public static final String LAZY_PAYEES_OTHER_ALLOWANCES_EXPENSE_ACCOUNT = "payees.otherAllowancesExpenseAccount";

	public static final String LAZY_TIMESHEETS = "timesheets";
	
	public static final String LAZY_TIMESHEETS_ALL = "timesheets.all";

	public static final String LAZY_PAYMENTS = "payments";
	
	public static final String LAZY_PAYMENTS_ALL = "payments.all";
	
	public static final String LAZY_PAYMENTS_CREDITACCOUNT = "payments.creditAccount";
	
	public static final String LAZY_PAYMENTS_DEBITACCOUNT = "payments.debitAccount";
	
	public static final String LAZY_PAYMENTS_BANKACCOUNT = "payments.bankAccount";

	public static final String LAZY_PAYMENTS_DEDUCTION = "payments.deduction";

	public static final String LAZY_PAYMENTS_TRXDETAILS = "payments.trxDetails";
	
	public static final String LAZY_VOIDED_PAYMENTS = "voidedPayments";

	private Collection<Payee> payees;
	
	private Collection<TimeSheet> timesheets;
	
	private Collection<Payment> payments;
	
	private Collection<Payment> voidedPayments;
	
	/**
	 * The list of other adjustment brackets
	 */
	private List<AdjustmentBracket> adjustmentBrackets;
	
	private double totalAmount;
	
	private Float modifierPercentage;
	
	private boolean modifyGrossAmount = true;
	
	/** This flag will be used for option to exclude payment for zero net amount */
	private boolean skipZeroNet;
	
	/**
	 * Constructs a new payroll.
	 */
	public Payroll() 
	{
		super();
	}
	
	/**
	 * Constructs a new payroll.
	 * 
	 * @param key
	 * @param name
	 * @param type
	 * @param closed
	 * @param paymentCreationDate
	 * @param approvalStatus
	 * @param amount
	 * @param currency
	 * @param active
	 * @param deleted
	 * @param periodLabel
	 * @param startDate
	 * @param endDate
	 */
	public Payroll(
		Long key,
		String name,
		PaymentInfo.Type type,
		boolean closed,
		Date paymentCreationDate,
		String approvalStatus, 
		double amount, 
		String currency,
		boolean active,
		boolean deleted,
		String periodLabel,
		Date startDate,
		Date endDate) 
	{
		super(
			key,
			name,
			type,
			closed,
			paymentCreationDate,
			approvalStatus,
			currency,
			active,
			deleted,
			periodLabel,
			startDate,
			endDate);
		this.totalAmount = amount;
	}

	/**
	 * Returns the payroll total
	 * 
	 * @return the payment amount
	 */
	public double getTotalAmount()
	{
		return totalAmount;
	}
	
	/**
	 * Sets the payroll total
	 * 
	 * @param the payment amount
	 */
	public void setTotalAmount(double amount)
	{
		this.totalAmount = amount;
	}
	
	/**
	 * Returns the payroll total in {@link Money} representation
	 * 
	 * @return {@link Money} object
	 */
	public Money getPayrollTotal() 
	{
		return Money.getInstance(totalAmount, getCurrency());
	}

	/**
	 * Sets the payroll total from {@link Money} object
	 * 
	 * @param Money object
	 */
	public void setPayrollTotal(Money amount)
	{
		if (amount == null)
			totalAmount = 0.0;
		else 
			totalAmount = amount.getAmount();
	}
	
	public boolean isModifyGrossAmount()
	{
		return modifyGrossAmount;
	}

	public void setModifyGrossAmount(boolean modifyGrossAmount)
	{
		this.modifyGrossAmount = modifyGrossAmount;
	}

	public Float getModifierPercentage()
	{
		return modifierPercentage;
	}

	public void setModifierPercentage(Float modifierPercentage)
	{
		this.modifierPercentage = modifierPercentage;
	}

	/**
	 * Sets the payments of this payroll
	 * 
	 * @param payments the payments
	 */
	public void setPayments(Collection<Payment> payments)
	{
		this.payments = payments;
	}

	/**
	 * Inserts a payment into this payroll
	 * 
	 * @param payment the payment to insert
	 */
	public void insert(Payment payment) 
	{
		if (payment != null) 
		{
			if (payments == null)
				payments = new TreeSet<>();
				
			payments.add(payment);
		}
	}

	/**
	 * Returns the payments in this payroll
	 * 
	 * @return the payments in this payroll
	 */
	public Collection<Payment> getPayments() 
	{
		return payments;
	}
	
	public Collection<Payment> getVoidedPayments() 
	{
		return voidedPayments;
	}
	
	public void insertVoidedPayment(Payment payment) 
	{
		if (voidedPayments == null)
			voidedPayments = new TreeSet<>();

		voidedPayments.add(payment);
	}
	
	public void setVoidedPayments(Collection<Payment> voidedPayments) 
	{
		this.voidedPayments = voidedPayments;
	}
	
	public Collection getSortedPaymentsByCheckNo()
	{
		return getSortedPayments(new PaymentCheckNoComparator());
	}
		
	public Collection getSortedPayments()
	{
		return getSortedPayments(new PaymentDeptPayeeComparator());
	}
		
	/**
	 * Returns null until a payment creation date is set. Without a comparator or payments, the
	 * live collection is returned, not a copy. In the sorted copy, payments the comparator ranks
	 * equal keep only the first one added.
	 */
	public Collection getSortedPayments(Comparator<Payment> comparator) 
	{
		Collection collection = null;
		if (getPaymentCreationDate() != null) 
		{
			if (comparator != null && payments != null)
			{
				collection = new TreeSet<>(comparator);
				collection.addAll(payments);
			} 
			else 
			{
				collection = payments;
			}
		}
		
		return collection;
	}
	
	/**
	 * This returns null until a payment creation date is set, and also when there are no payments.
	 * It builds one column per transaction-detail key across all payments.
	 */
	@SuppressWarnings("unchecked")
	public Map getTrxDetailsHeaderAccounts() 
	{
		if (getPaymentCreationDate() == null)
			return null;
		
		Map headerAccounts = null;
		if (payments != null && !payments.isEmpty()) 
		{
			headerAccounts = new HashMap<>();
			
			String key;
			for (Payment payment : payments) 
			{
				if (payment.getTrxDetails() != null && !payment.getTrxDetails().isEmpty()) 
				{
					for (Map.Entry entry : payment.getTrxDetails().entrySet())
					{
						// Keys must be Strings, or this cast fails.
						key = (String)entry.getKey();
						
						// All keys with these prefixes fold into a single column.
						if (key.startsWith("Avance"))
							key = "Avance";
							
						if (key.startsWith("Pret externe"))
							key = "Pret externe";
						
						// The first non-null value seen for a key is kept. A null stored value is
						// replaced by a later entry for the same key.
						if (!headerAccounts.containsKey(key)) 
						{
							headerAccounts.put(key, entry.getValue());
						}
						else 
						{
							if (headerAccounts.get(key) == null) 
							{
								headerAccounts.remove(key);
								headerAccounts.put(key, entry.getValue());
							}
						}
					}
				}
			}
		}
		
		return headerAccounts;
	}
	
	/**
	 * Sets the time sheets of this payroll
	 * 
	 * @param the time sheets
	 */
	public void setTimesheets(Collection<TimeSheet> timesheets) 
	{
		this.timesheets = timesheets;
	}

	/**
	 * Inserts a time sheet into this payroll
	 * 
	 * @param the time sheet to insert
	 */
	public void insert(TimeSheet sheet) 
	{
		if (timesheets == null)
			timesheets = new TreeSet<>();

		if (!has(sheet))
		{
			// Only sheets not already present (by sameAs) are re-parented and added.
			sheet.setParentType(getKeyType());
			sheet.setParentKey(getKey());
			timesheets.add(sheet);
		}
	}

	/**
	 * Returns the time sheets
	 * 
	 * @return the collection of time sheets
	 */
	public Collection<TimeSheet> getTimesheets() 
	{
		return timesheets;
	}

	/**
	 * Returns the time sheets sorted by employee
	 * 
	 * @return the collection of time sheets
	 */
	public Collection<TimeSheet> getSortedTimesheets() 
	{
		return getSortedTimesheets(new TimeSheetEmployeeComparator());
	}

	/**
	 * Returns the time sheets sorted with given comparator
	 * 
	 * @return the collection of time sheets
	 */
	public Collection<TimeSheet> getSortedTimesheets(Comparator<TimeSheet> comparator) 
	{
		Collection collection = null;
		if (type.isOvertime()) 
		{
			if (comparator != null && timesheets != null)
			{
				collection = new TreeSet<>(comparator);
				collection.addAll(timesheets);
			} 
			else 
			{
				collection = timesheets;
			}
		}
		
		return collection;
	}

	/**
	 * Sets the payees into this payroll
	 * 
	 * @param the payees
	 */
	public void setPayees(Collection<Payee> payees) 
	{
		this.payees = payees;
	}

	/**
	 * Inserts payee into this payroll
	 * 
	 * @param the new payee
	 */
	public void insert(Payee payee) 
	{
		if (payees == null)
			payees = new TreeSet<>();

		// Duplicates are detected with sameAs, not with the set's ordering.
		if (!has(payee))
			payees.add(payee);
	}

	/**
	 * Returns the payees in this payroll
	 * 
	 * @return the collection of payees
	 */
	public Collection<Payee> getPayees() 
	{
		return payees;
	}

	/**
	 * Returns the payees in this payroll sorted by department
	 * 
	 * @return the collection of payees
	 */
	public Collection<Payee> getSortedPayees() 
	{
		return getSortedPayees(new EmployeeDeptComparator());
	}

	/**
	 * Returns the payees in this payroll sorted using given comparator
	 * 
	 * @return the collection of payees
	 */
	public Collection<Payee> getSortedPayees(Comparator<Payee> comparator) 
	{
		Collection collection = null;
		if (!type.isOvertime()) 
		{
			if (comparator != null && payees != null)
			{
				collection = new TreeSet<>(comparator);
				collection.addAll(payees);
			} 
			else 
			{
				collection = payees;
			}
		}
		
		return collection;
	}

	/**
	 * Indicates whether this payroll has the given payee
	 * 
	 * @return true if the given payee is part of this payroll
	 */
	public boolean has(Payee payee) 
	{
		boolean has = false;
		if (payees != null && payee != null) 
		{
			Iterator iterator = payees.iterator();
			while (iterator.hasNext() && !has) 
			{
				if (payee.sameAs((Databean)iterator.next())) 
					has = true;
			}
		} 

		return has;
	}

	/**
	 * Indicates whether this payroll has the given time sheet
	 * 
	 * @return true if the given time sheet is part of this payroll
	 */
	public boolean has(TimeSheet sheet) 
	{
		boolean has = false;
		if (timesheets != null && sheet != null) 
		{
			for(TimeSheet ts : timesheets) 
			{
				if (sheet.sameAs(ts))
				{
					has = true;
					break;
				}
			}
		} 

		return has;
	}
	/**
	 * Indicates whether this payroll has time sheets
	 * 
	 * @return true if the payroll has time sheets
	 */
	public boolean hasTimesheets() 
	{
		return type.isOvertime() && timesheets != null && !timesheets.isEmpty();
	}

	/**
	 * Indicates whether this payroll has time sheets
	 * 
	 * @return true if the payroll has time sheets
	 */
	public boolean getHasTimesheets() 
	{
		return hasTimesheets();
	}

	/**
	 * Indicates whether this payroll has payee
	 * 
	 * @return true if the payroll has payee
	 */
	public boolean hasPayees() 
	{
		return !type.isOvertime() && payees != null && !payees.isEmpty();
	}

	/**
	 * Indicates whether this payroll has payee
	 * 
	 * @return true if the payroll has payee
	 */
	public boolean getHasPayees() 
	{
		return hasPayees();
	}

	/**
	 * Returns the size of this payroll (payees or time sheets)
	 * 
	 * @return an integer representing the number of payees or time sheets in this payroll
	 */
	public int size() 
	{
		int size = 0;
		if (type.isOvertime()) 
		{
			if (timesheets != null)
				size = timesheets.size();
		} 
		else if (payees != null)
		{
			size = payees.size();
		}
		
		return size;
	}

	/**
	 * Returns the size of this payroll (payees or time sheets)
	 * 
	 * @return an integer representing the number of payees or time sheets in this payroll
	 */
	public int getSize() 
	{
		return size();
	}

	/**
	 * Returns the payroll total amount
	 * 
	 * @return the total of all payments within this payroll
	 */
	public Money getTotal() throws IsManTypeConversionException
	{
		Money total = null;
		if (payments != null && !payments.isEmpty())
		{
			for (Payment payment : payments)
			{
				if (!payment.isVoided() && !payment.isDeleted())
				{
					if (total == null)
						total = new Money(payment.getNetAmount());
					else
						total.add(payment.getNetAmount());
				}
			}
		}

		return total;
	}

	/**
	 * Indicates whether any payment in this payroll has been printed
	 * 
	 * @return true if a payment in this payroll was printed
	 */
	public boolean isAnyPaymentPrinted() 
	{
		boolean printed = false;
		// Voided payments are not excluded here, so a printed voided payment counts.
		if (getPaymentCreationDate() !=null && payments != null) 
		{
			for (Payment payment : payments) 
			{
				if (payment.isPrinted())
				{
					printed = true;
					break;
				}
			}
		}
		
		return printed;
	}
	
	/**
	 * Indicates whether all payments in this payroll have been printed
	 * 
	 * @return true if all payments in this payroll were printed
	 */
	public boolean isAllPaymentsPrinted() 
	{
		boolean printed = false;
		if (getPaymentCreationDate() != null && payments != null && !payments.isEmpty()) 
		{
			for (Payment payment : payments) 
			{
				printed = true;
				
				if (payment.isPrinted() || payment.isVoided())
				{
					continue;
				}
				else
				{
					printed = false;
					break;
				}
			}
		}

		return printed;
	}
	/**
	 * Indicates whether this payroll is empty
	 * 
	 * @return true if this payroll has no payees or time sheets
	 */
	public boolean isEmpty()
	{
		boolean isEmpty = true;
		
		if (type.isOvertime()) 
		{
			if (timesheets != null && !timesheets.isEmpty())
				isEmpty = false;
		} 
		else 
		{
			if (payees != null && !payees.isEmpty())
				isEmpty = false;
		}
		
		return isEmpty;
	}
	
	/**
	 * Get the list of other adjustment brackets.
	 * 
	 * @return the other adjustment brackets.
	 */
	public List<AdjustmentBracket> getAdjustmentBrackets()
	{
		return adjustmentBrackets;
	}
	
	/**
	 * Sets the list of other adjustment brackets.
	 * 
	 * @param adjustmentBrackets The other adjustment brackets to set.
	 */
	public void setAdjustmentBrackets(List<AdjustmentBracket> adjustmentBrackets)
	{
		this.adjustmentBrackets = adjustmentBrackets;
	}
	
	private void applyAdjustmentFromBrackets(Payment payment) 
		throws IsManTypeConversionException
	{
		if (adjustmentBrackets != null && !adjustmentBrackets.isEmpty()) 
		{
			Money adjustAmount = null;
			// Sorts the payroll's own bracket list in place, so callers holding this list see its
			// order change.
			Collections.sort(adjustmentBrackets);
			// The payee is cast to Employee, so this path only works for payments whose payee is
			// an Employee.
			Money gAmount = ((Employee) payment.getPayee()).getSalary().getMonthly();
			
			if (!modifyGrossAmount)
			{
				if (payment.getDeduction() != null && payment.getDeduction().getOther() != null && !payment.getDeduction().getOther().isZero())
					gAmount.subtract(payment.getDeduction().getOther());
			}
			
			// Same selection rules as calculateAdjustmentFromBrackets. Here the base is the
			// employee's monthly salary, not the payment's gross or net amount.
			for (Iterator i = adjustmentBrackets.iterator(); i.hasNext() && adjustAmount == null; ) 
			{
				AdjustmentBracket ab = (AdjustmentBracket)i.next();
				if (ab.isGreaterThan())
					continue;
					
				if (gAmount.getAmount() <= ab.getAmount())
				{
					adjustAmount = new Money(gAmount);
					adjustAmount.multiplyBy(ab.getMultiplier());
				}
			}

			for (ListIterator li = adjustmentBrackets.listIterator(adjustmentBrackets.size()); li.hasPrevious() && adjustAmount == null; ) 
			{
				AdjustmentBracket ab = (AdjustmentBracket)li.previous();
				if (!ab.isGreaterThan())
					continue;
					
				if (gAmount.getAmount() > ab.getAmount())
				{
					adjustAmount = new Money(gAmount);
					adjustAmount.multiplyBy(ab.getMultiplier());
				}
			}

			payment.getGrossAmount().add(adjustAmount);
		}
	}
	
	public void applyAllAdjustments(Payment payment) 
		throws IsManTypeConversionException
	{
		applyAdjustmentFromBrackets(payment);

		// A null or zero percentage leaves the payment untouched after the bracket step.
		if (modifierPercentage != null && Float.compare(modifierPercentage.floatValue(), 0.0f) != 0) 
		{
			Money amount;
			if (modifyGrossAmount) 
				amount = payment.getGrossAmount();
			else 
				amount = payment.getNetAmount();

			// When the net amount is used, the "other" deduction is first taken off the payment's
			// own net amount.
			if (!modifyGrossAmount)
			{
				if (payment.getDeduction() != null && payment.getDeduction().getOther() != null && !payment.getDeduction().getOther().isZero())
					amount.subtract(payment.getDeduction().getOther());
			}
				
			// The change to the payment relies on add altering the Money it is called on. The
			// percentage part is added to the amount: 10 turns 2000 into 2200.
			amount.add(new Money(amount).multiplyBy((modifierPercentage / 100.0f)));
		}
	}

	public Money calculateAdjustmentFromBrackets(Payment payment) 
		throws IsManTypeConversionException
	{
		Money adjustAmount = null;
		if (adjustmentBrackets != null && !adjustmentBrackets.isEmpty()) 
		{
			// assume net amount already calculated from caller!!!
			Collections.sort(adjustmentBrackets);
			// The base is the gross amount, or the net amount less the "other" deduction when
			// modifyGrossAmount is false.
			Money gAmount = new Money(modifyGrossAmount ? payment.getGrossAmount() : payment.getNetAmount());

			if (!modifyGrossAmount)
			{
				if (payment.getDeduction() != null && payment.getDeduction().getOther() != null && !payment.getDeduction().getOther().isZero())
					gAmount.subtract(payment.getDeduction().getOther());
			}

			// The first matching "less than or equal" bracket wins, scanning from the smallest
			// amount up. For example, with brackets <=1000 x0.1, <=2000 x0.05 and >2000 x0.02, a
			// base of 1500 skips 1000 and stops at 2000, giving 75.
			for (Iterator i = adjustmentBrackets.iterator(); i.hasNext() && adjustAmount == null; ) 
			{
				AdjustmentBracket ab = (AdjustmentBracket)i.next();
				if (ab.isGreaterThan())
					continue;

				if (gAmount.getAmount() <= ab.getAmount())
					adjustAmount = Money.getInstance(gAmount).multiplyBy(ab.getMultiplier());
			}

			// This runs only when no "less than or equal" bracket matched. It scans from the
			// largest amount down, so the highest threshold below the base wins. With the brackets
			// above, a base of 2500 matches >2000 and gives 50. If no bracket matches, the result
			// stays null.
			for (ListIterator li = adjustmentBrackets.listIterator(adjustmentBrackets.size()); li.hasPrevious() && adjustAmount == null; ) 
			{
				AdjustmentBracket ab = (AdjustmentBracket)li.previous();
				if (!ab.isGreaterThan())
					continue;

				if (gAmount.getAmount() > ab.getAmount())
				{
					adjustAmount = new Money(gAmount);
					adjustAmount.multiplyBy(ab.getMultiplier());
				}
			}
		}

		return adjustAmount;
	}

	/**
	 * Returns bracket adjustment plus the "other" deduction plus the percentage part, or null when
	 * none of them applies. Nothing on the payment is changed, because each base is copied into a
	 * new Money.
	 */
	public Money calculateAllAdjustments(Payment payment) 
		throws IsManTypeConversionException
	{
		Money adjustAmount = calculateAdjustmentFromBrackets(payment);
		if (payment.getDeduction() != null && payment.getDeduction().getOther() != null && !payment.getDeduction().getOther().isZero()) 
		{
			if (adjustAmount == null)
				adjustAmount = payment.getDeduction().getOther().replica();
			else 
				adjustAmount.add(payment.getDeduction().getOther());
		}

		if (modifierPercentage != null && Float.compare(modifierPercentage.floatValue(), 0.0f) != 0) 
		{
			// With the net amount as base, the "other" deduction is taken off first. For example,
			// net 1800, other 300 and 10% add 150.
			Money amount = new Money(modifyGrossAmount ? payment.getGrossAmount() : payment.getNetAmount());
			if (!modifyGrossAmount)
			{
				if (payment.getDeduction() != null && payment.getDeduction().getOther() != null && !payment.getDeduction().getOther().isZero())
					amount.subtract(payment.getDeduction().getOther());
			}
				
			amount.multiplyBy((modifierPercentage / 100.0f));

			if (adjustAmount == null)
				adjustAmount = amount;
			else 
				adjustAmount.add(amount);
		}

		return adjustAmount;
	}
	
	/**
	 * Insert new adjustment bracket for this payroll.
	 *
	 * @param bracket the adjustment bracket to be inserted.
	 */
	public void insert(AdjustmentBracket bracket)
	{
		if (bracket != null) 
		{
			if (adjustmentBrackets == null)
				adjustmentBrackets = new ArrayList<>();
				
			if (!has(bracket))
				adjustmentBrackets.add(bracket);
		}
	}
	
	/**
	 * Check if this payroll has the given adjustment bracket. 
	 *
	 * @param bracket the adjustment bracket to check.
	 * @return <code>true</code> if found, otherwise <code>false</code>.
	 */
	public boolean has(AdjustmentBracket bracket)
	{
		boolean has = false;
		if (bracket != null && adjustmentBrackets != null && !adjustmentBrackets.isEmpty()) 
		{
			for (Iterator i = adjustmentBrackets.iterator(); i.hasNext() && !has; ) 
				has = bracket.sameAs((AdjustmentBracket)i.next());
		}
		
		return has;
	}
	
	public boolean isSkipZeroNet()
	{
		return skipZeroNet;
	}

	public void setSkipZeroNet(boolean skipZeroNet)
	{
		this.skipZeroNet = skipZeroNet;
	}

	@Override
	public Object[] getLazyAssociation(String association) 
		throws java.lang.NoSuchMethodException
	{
		Object[] associations = null;

		if (LAZY_PAYEES.equalsIgnoreCase(association))
		{
			associations = new Object[] {payees};
		}
		else if (LAZY_PAYEES_OTHER_ALLOWANCES_EXPENSE_ACCOUNT.equalsIgnoreCase(association))
		{
			if (payees != null && !payees.isEmpty()) 
			{
				List list = new ArrayList();
				for (Payee payee : payees)
				{
					Object[] accounts = payee.getLazyAssociation("otherAllowancesExpenseAccount");
					if (accounts != null)
						list.addAll(Arrays.asList(accounts));
				}
		
				associations = list.toArray();
			}
		}
		else if (LAZY_PAYEES_YTD_SUMMARIES_DETAILS.equalsIgnoreCase(association))
		{
			if (payees != null && !payees.isEmpty()) 
			{
				List list = new ArrayList();
				for (Payee payee : payees)
				{
					Object[] details = payee.getLazyAssociation("ytdSummaries.details");
					if (details != null)
						list.addAll(Arrays.asList(details));
				}
		
				associations = list.toArray();
			}
		}
		else if (LAZY_VOIDED_PAYMENTS.equalsIgnoreCase(association))
		{
			associations = new Object[] {voidedPayments};
		}
		else if (LAZY_TIMESHEETS.equalsIgnoreCase(association))
		{
			// Non-overtime payrolls report no time sheets.
			associations = type.isOvertime() ? new Object[] {timesheets} : null;
		}
		else if (LAZY_TIMESHEETS_ALL.equalsIgnoreCase(association)) 
		{
			associations = null;
			if (type.isOvertime()) 
			{
				if (timesheets != null && !timesheets.isEmpty()) 
				{
					// touch the entries so they get loaded
					for (TimeSheet timesheet : timesheets) 
					{
						if (timesheet.getEntries() != null)
							timesheet.getEntries().size();
					}
				}

				associations = new Object[] {timesheets};
			}
		}
		else if (LAZY_PAYMENTS.equalsIgnoreCase(association))
		{
			associations = new Object[] {payments};
		}
		else if (LAZY_PAYMENTS_CREDITACCOUNT.equalsIgnoreCase(association))
		{
			associations = null;
			
			// Payment-level associations are gathered only once a payment creation date is set.
			// Otherwise the result is null.
			if (getPaymentCreationDate() != null && payments != null && !payments.isEmpty()) 
			{
				List list = new ArrayList();
				for (Payment payment : payments)
				{
					Object[] accounts = payment.getLazyAssociation("creditAccount");
					if (accounts != null)
						list.addAll(Arrays.asList(accounts));
				}
				associations = list.toArray();
			}
		}
		else if (LAZY_PAYMENTS_DEBITACCOUNT.equalsIgnoreCase(association))
		{
			associations = null;
			
			if (getPaymentCreationDate() != null && payments != null && !payments.isEmpty()) 
			{
				List list = new ArrayList();
				for (Payment payment : payments)
				{
					Object[] accounts = payment.getLazyAssociation("debitAccount");
					if (accounts != null)
						list.addAll(Arrays.asList(accounts));
				}
				associations = list.toArray();
			}
		}
		else if (LAZY_PAYMENTS_BANKACCOUNT.equalsIgnoreCase(association))
		{
			associations = null;
			
			if (getPaymentCreationDate() != null && payments != null && !payments.isEmpty()) 
			{
				List list = new ArrayList();
				for (Payment payment : payments)
				{
					Object[] accounts = payment.getLazyAssociation("bankAccount");
					if (accounts != null)
						list.addAll(Arrays.asList(accounts));
				}
				associations = list.toArray();
			}
		}
		else if (LAZY_PAYMENTS_DEDUCTION.equalsIgnoreCase(association))
		{
			associations = null;
			
			if (getPaymentCreationDate() != null && payments != null && !payments.isEmpty()) 
			{
				List list = new ArrayList();
				for (Payment payment : payments)
				{
					Object[] deductions = payment.getLazyAssociation("deduction");
					if (deductions != null)
						list.addAll(Arrays.asList(deductions));
				}
				associations = list.toArray();
			}
		}
		else if (LAZY_PAYMENTS_TRXDETAILS.equalsIgnoreCase(association))
		{
			associations = null;
			
			if (getPaymentCreationDate() != null && payments != null && !payments.isEmpty()) 
			{
				List list = new ArrayList();
				for (Payment payment : payments)
				{
					Object[] details = payment.getLazyAssociation("trxDetails");
					if (details != null)
						list.addAll(Arrays.asList(details));
				}
				associations = list.toArray();
			}
		}
		else if (LAZY_PAYMENTS_ALL.equalsIgnoreCase(association))
		{
			associations = null;
			
			if (getPaymentCreationDate() != null && payments != null && !payments.isEmpty()) 
			{
				List list = new ArrayList();
				for (Payment payment : payments)
				{
					Object[] paymentsFully = payment.getLazyAssociation("all");
					if (paymentsFully != null)
						list.addAll(Arrays.asList(paymentsFully));
				}
				associations = list.toArray();
			}
		}
		else if (LAZY_ALL.equalsIgnoreCase(association))
		{
			
			// Gathers the parts in this order: payees, voided payments, time sheets with entries,
			// full payments, and transaction details. Each part follows its own null rules.
			List list = new ArrayList();
			
			Object[] payees = getLazyAssociation(LAZY_PAYEES);
			if (payees != null)
				list.addAll(Arrays.asList(payees));
				
			Object[] voidedPayments = getLazyAssociation(LAZY_VOIDED_PAYMENTS);
			if (voidedPayments != null)
				list.addAll(Arrays.asList(voidedPayments));
			
			Object[] timesheetsAll = getLazyAssociation(LAZY_TIMESHEETS_ALL);
			if (timesheetsAll != null)
				list.addAll(Arrays.asList(timesheetsAll));

			Object[] paymentsAll = getLazyAssociation(LAZY_PAYMENTS_ALL);
			if (paymentsAll != null)
				list.addAll(Arrays.asList(paymentsAll));

			Object[] trxDetails = getLazyAssociation(LAZY_PAYMENTS_TRXDETAILS);
			if (trxDetails != null)
				list.addAll(Arrays.asList(trxDetails));
				
			associations = list.toArray();
		}
		else
		{
			// Any other name is handled by the base class.
			associations = super.getLazyAssociation(association);
		}
		
		return associations;
	}
	
	@Override
	public Databean replica(Databean copy)
	{
		// A Payment target is handled entirely by the base class, without the payroll collections.
		if (copy != null && copy instanceof Payment) 
			return super.replica(copy);

		// Collections are copied through insert, so the same duplicate rules apply to the copy.
		// The brackets, payees, time sheets and payments inserted are the same objects, not
		// copies.
		Payroll target = (Payroll)super.replica(copy == null ? new Payroll() : copy);

		target.setModifierPercentage(modifierPercentage);
		target.setModifyGrossAmount(modifyGrossAmount);
		
		if (adjustmentBrackets != null) 
			for (AdjustmentBracket adjustmentBracket : adjustmentBrackets)
				target.insert(adjustmentBracket);
		
		if (payees != null) 
		{
			for (Payee payee : payees)
				target.insert(payee);
		}

		if (timesheets != null) 
		{
			// insert sets each sheet's parent to the target's key type and key. The same TimeSheet
			// objects then point at the target.
			for (TimeSheet timesheet : timesheets)
				target.insert(timesheet);
		}
		
		if (payments != null) 
		{
			for (Payment payment : payments)
				target.insert(payment);
		}
		
		if (voidedPayments != null) 
		{
			for (Payment payment : voidedPayments)
				target.insertVoidedPayment(payment);
		}
		
		return target;
	}

	/**
	 * Unlike getTotal, this sums the net amount of every payment, voided and deleted included, and
	 * gives 0.0 when there are none.
	 */
	public void calculateTotal() 
	{
		totalAmount = 0.0;
		if (payments != null) 
		{
			for (Payment payment : payments)
				totalAmount += payment.getNetAmount().getAmount();
		}
	}
	
	/**
	 * Partial when the credit account is missing, or the debit account is missing (except for
	 * other-allowances payrolls), or the collection for this type is empty.
	 */
	public boolean isPartial() 
	{
		boolean partial = false;
		if (getCreditAccount() == null || (getDebitAccount() == null && !type.isOtherAllowances()))
		{
			partial = true;
		} 
		else 
		{
			if (type.isOvertime()) 
			{
				if (timesheets == null || timesheets.isEmpty())
					partial = true;
			}
			else if (payees == null || payees.isEmpty())
			{
				partial = true;
			}
		}
		
		return partial;
	}

	/**
	 * Represents other weekly payroll bracket. 
	 */
	public static class AdjustmentBracket implements Comparable, Serializable
	{
		private static final long serialVersionUID = 17787l;

		/**
		 * The percentage multiplier for the amount if it's within this
		 * bracket.
		 */
		private float multiplier;
		
		/** The adjustment bracket amount */
		private int amount;
		
		/**
		 * <code>true</code> if the bracket evaluate weekly amount > amount, else
		 * <code>false</code> if weekly amount <= amount.
		 */
		private boolean greaterThan;
		
		// just to make Java Bean idiom happy
		public AdjustmentBracket()
		{
		}
		
		/**
		 * Instances are built through createAdjustmentBracket or the bean setters.
		 */
		private AdjustmentBracket(int amount, float multiplier, boolean greaterThan)
		{
			this.multiplier = multiplier;
			this.amount = amount;
			this.greaterThan = greaterThan;
		}
		
		/**
		 * Create adjustment bracket for other weekly payroll.
		 * 
		 * @param amount the adjustment bracket amount
		 * @param multiplier the percentage multiplier for the amount if it's 
		 *                   within this adjustment bracket
		 * @param greaterThan <code>true</code> if the bracket evaluate weekly 
		 *                    amount > amount, else <code>false</code> if 
		 *                    weekly amount <= amount
		 * @return the adjustment bracket
		 */
		public static AdjustmentBracket createAdjustmentBracket(
			int amount, 
			float multiplier, 
			boolean greaterThan)
		{
			return new AdjustmentBracket(amount, multiplier, greaterThan);
		}

		/**
		 * Returns the multiplier for the amount if it's within this
		 * adjustment bracket.
		 * 
		 * @return the multiplier.
		 */
		public float getMultiplier()
		{
			return multiplier;
		}

		/**
		 * Sets the multiplier for the amount if it's within this
		 * adjustment bracket.
		 * 
		 * @param multiplier the multiplier for this adjustment bracket.
		 */
		public void setMultiplier(float multiplier)
		{
			this.multiplier = multiplier;
		}
		
		/**
		 * Returns the bracket amount in a monthly amount.
		 * 
		 * @return the amount for this adjustment bracket.
		 */
		public int getAmount()
		{
			return amount;
		}

		/**
		 * Sets the bracket amount in a monthly amount
		 * 
		 * @param amount the amount for this adjustment bracket
		 */
		public void setAmount(int amount)
		{
			this.amount = amount;
		}

		/**
		 * Returns indication whether the bracket is the evaluation
		 * for weekly amount > amount.
		 * 
		 * @return <code>true</code> if the bracket evaluate weekly amount > amount, 
		 * 		   else <code>false</code> for weekly amount <= amount.
		 */
		public boolean isGreaterThan()
		{
			return greaterThan;
		}

		/**
		 * Sets indication whether the amount is represented in a 
		 * greater-than or less-than-equal to weekly amount 
		 * 
		 * @param greaterThan <code>true</code> if the amount is represented in a 
		 * 					  greater-than weekly amount (weekly amount > amount), 
		 * 					  <code>false</code> for less-than-equals to 
		 * 					  weekly amount.
		 */
		public void setGreaterThan(boolean greaterThan)
		{
			this.greaterThan = greaterThan;
		}
		
		/**
		 * Checks if this adjustment bracket has the same amount and evaluation
		 * with the adjustment bracket
		 * 
		 * @param bracket The adjustment bracket to check.
		 * @return <code>true</code> if they have the same amount and 
		 * 		   greater-than/less-than-equals evaluation.
		 */
		public boolean sameAs(AdjustmentBracket bracket)
		{
			// The multiplier is ignored, so insert keeps only the first bracket for a given amount
			// and direction. The argument must not be null.
			return bracket.getAmount() == amount && greaterThan == bracket.isGreaterThan();
		}
		
		/**
		 * Checks if the given object is an adjustment bracket with the same amount,
		 * evaluation and multiplier
		 * 
		 * @param o The object to check
		 * @return <code>true</code> if the given object represents the same adjustment bracket
		 */
		@Override
		public boolean equals(Object o) 
		{
			if (this == o) 
				return true;
			
			if (!(o instanceof AdjustmentBracket))
				return false;

			AdjustmentBracket bracket = (AdjustmentBracket)o;
			if (getAmount() != bracket.getAmount())
				return false;

			if (isGreaterThan() != bracket.isGreaterThan())
				return false;

			if (Float.compare(getMultiplier(), bracket.getMultiplier()) != 0)
				return false;

			return true;
		}

		/**
		 * Creates a hash code for this adjustment bracket
		 * 
		 * @return the hash code representing this object 
		 */
		@Override
		public int hashCode() 
		{
			int result = 0;
			// A zero multiplier contributes 0, matching equals, which compares multipliers with
			// Float.compare. For example, amount 1000, multiplier 0, greaterThan true gives 29 *
			// 1000 + 1 = 29001.
			result = 29 * result + (Float.compare(getMultiplier(), 0.0f) != 0 ? Float.floatToIntBits(getMultiplier()) : 0);
			result = 29 * result + getAmount();
			result = 29 * result + (isGreaterThan() ? 1 : 0);
		
			return result;
		}
		
		@Override
		public String toString()
		{
			StringBuffer buff = new StringBuffer();
			buff.append(amount).append(" : ").append(multiplier);
			
			return buff.toString();
		}

		/**
		 * Compare with another adjustment bracket.
		 * 
		 * @param o The other adjustment bracket to compare with.
		 */
		@Override
		public int compareTo(Object o)
		{
			AdjustmentBracket ab = (AdjustmentBracket)o;
			
			// Orders by amount plus multiplier, truncated toward zero, so a difference under 1
			// compares as equal. For example, amount 1000 with multiplier 0.1 against 1000 with
			// 0.5 gives (int)(-0.4) = 0. The bracket loops above depend on this order being
			// ascending by amount.
			return (int)(this.amount + this.multiplier - ab.getAmount() - ab.getMultiplier());
		}
	}
}
