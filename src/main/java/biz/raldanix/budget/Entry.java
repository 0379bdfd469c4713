/*
 * Keeps one budget worksheet entry's amount split into dated periods, each with a planned amount
 * and a running balance, and moves money through those balances. A transaction spend converts the
 * amount to the entry's currency and picks the covering period, or the budget's fiscal period when
 * none is given. hasFunds then decides and writes a trace, and on a carry the excess is taken from
 * periods that begin earlier. The spend writes TrxLog records and returns a confirmation string;
 * undoSpend replays those logs with negated amounts. Periods come from the spread methods or
 * setPeriodicValues and must exist before any lookup, and activation changes are written as
 * HistoryLog records that need a non-blank username. The worksheet must be set, because behavior
 * fallbacks, revenue nature, the fiscal period, department and city are all read through it.
 */
package biz.raldanix.budget;

import biz.raldanix.account.AccountTrx;
import biz.raldanix.account.CurrencyExchange;
import biz.raldanix.account.TimePeriod;
import biz.raldanix.base.Databean;
import biz.raldanix.base.EntityType;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.exceptions.IsManUserMissingException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Frequency;
import biz.raldanix.util.Money;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Entry extends EntryBase
{
    public static int ENTITY_ID = 10081;
    private static final long serialVersionUID = -8752176022121091769L;
    public static final String LAZY_PERIODIC_VALUES = "periodicValues";
    public static final String LAZY_HISTORY = "history";
    public static final String LAZY_TRX_LOGS = "trxLogs";
    /**
     * The owning worksheet; getResultedBehavior, hasFunds, activate and both spend methods read
     * the budget, nature, department or city through it, so it must be set before those calls.
     */
    private Worksheet worksheet;
    private int amendmentCounter;
    /**
     * Per-period amounts and balances; null until insert, setPeriodicValues or a spread creates
     * it. getPeriodicValuesAsText, getTotalAmount, activate and getNormalizedMonthlyAmounts
     * iterate it without a null check.
     */
    private Collection<PeriodicValue> periodicValues;
    private Collection<HistoryLog> history;
    /**
     * Withdrawal and reversal records; any element here makes expensesStarted true, which blocks
     * undoActivation.
     */
    private Collection<TrxLog> trxLogs;

    public Entry()
    {
        super();
        // Every new entry carries the type built from ENTITY_ID.
        setKeyType(new EntityType(ENTITY_ID));
    }

    public int getAmendmentCounter()
    {
        return amendmentCounter;
    }

    public void setAmendmentCounter(int amendmentCounter)
    {
        this.amendmentCounter = amendmentCounter;
    }

    public Worksheet getWorksheet()
    {
        return worksheet;
    }

    public void setWorksheet(Worksheet worksheet)
    {
        this.worksheet = worksheet;
    }

    /**
     * A non-blank entry value wins; otherwise the budget's behavior is used, which needs the
     * worksheet and its budget set.
     */
    public String getResultedBehavior()
    {
        if (!ConvertUtils.isBlank(getBehavior()))
        {
            return getBehavior();
        } else
        {
            return worksheet.getBudget().getBehavior();
        }
    }

    /**
     * Zero means unset, so a non-zero entry factor wins and otherwise the budget's factor is used.
     * Float.compare treats -0.0f as different from 0.0f, so a negative zero counts as set.
     */
    public float getResultedBehaviorRelaxFactor()
    {
        if (Float.compare(getBehaviorRelaxFactor(), 0.0f) != 0)
        {
            return getBehaviorRelaxFactor();
        } else
        {
            return worksheet.getBudget().getBehaviorRelaxFactor();
        }
    }

    /**
     * Returns the balance of all the periodic values combined.
     */
    public Money getBalance()
    {
        // Stays null when there are no periods or none has a balance, so callers such as activate
        // must handle null.
        Money result = null;

        if (periodicValues != null)
        {
            for (PeriodicValue periodicValue : periodicValues)
            {
                if (result == null && periodicValue != null && periodicValue.getBalance() != null)
                {
                    // The first balance is copied so that adding to the running total never
                    // changes a period's own balance.
                    result = periodicValue.getBalance().replica();
                } else if (periodicValue != null && periodicValue.getBalance() != null)
                {
                    if (result == null)
                    {
                        result = Money.getInstance();
                    }
                    //All amounts are expected to have the same currency
                    try
                    {
                        // A failed addition only prints the stack trace; that period is left out
                        // of the total and the loop goes on.
                        result.add(periodicValue.getBalance());
                    } catch (IsManTypeConversionException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    public Collection<PeriodicValue> getPeriodicValues()
    {
        return periodicValues;
    }

    public void setPeriodicValues(Collection<PeriodicValue> periodicValues)
    {
        this.periodicValues = periodicValues;
    }

    /**
     * Null values are ignored, and the list is created as an ArrayList on first use.
     */
    public void insert(PeriodicValue periodicValue)
    {
        if (periodicValue != null)
        {
            if (periodicValues == null)
            {
                periodicValues = new ArrayList<>();
            }
            periodicValues.add(periodicValue);
        }
    }

    public PeriodicValue periodicValue(TimePeriod timePeriod)
    {
        return periodicValue(timePeriod.getDateArray());
    }

    /**
     * Among periods whose range contains both given dates, inclusive, keeps the one that begins
     * earliest. youngerThan is strict, so on equal begin dates the first in iteration order is
     * kept; null when none covers.
     */
    public PeriodicValue periodicValue(Date[] dates)
    {
        PeriodicValue result = null;

        if (periodicValues != null)
        {
            for (PeriodicValue pv : periodicValues)
            {
                if (pv.covers(dates) && (result == null || pv.youngerThan(result)))
                {
                    result = pv;
                }
            }
        }
        return result;
    }

    /**
     * Matches on the exact begin date only, which is what undoSpend has from a log. Equal begin
     * dates never replace each other, so the first match is kept.
     */
    public PeriodicValue periodicValue(Date date)
    {
        PeriodicValue result = null;

        if (periodicValues != null)
        {
            for (PeriodicValue pv : periodicValues)
            {
                if (pv.getBeginDate().equals(date) && (result == null || pv.youngerThan(result)))
                {
                    result = pv;
                }
            }
        }
        return result;
    }

    /**
     * Joins each period's text, formatted with the French locale, using "; ". An empty list gives
     * null, and the list must not be null.
     */
    public String getPeriodicValuesAsText()
    {
        String result = null;

        for (PeriodicValue periodicValue : periodicValues)
        {
            result = (result == null) ? periodicValue.getText(Locale.FRENCH) : MessageFormat.format("{0}; {1}", result, periodicValue.getText(Locale.FRENCH));
        }
        return result;
    }

    public Collection<HistoryLog> getHistory()
    {
        return history;
    }

    public void setHistory(Collection<HistoryLog> history)
    {
        this.history = history;
    }

    /**
     * Unlike the other insert overloads, a null log is added as is.
     */
    public void insert(HistoryLog history)
    {
        if (this.history == null)
        {
            this.history = new ArrayList<>();
        }
        this.history.add(history);
    }

    public void insertHistory(Money trxAmount, Money oldAmount, Money newAmount, String username, String message)
            throws IsManUserMissingException
    {
        // A blank username is rejected before anything is built, so no history record exists
        // without a user; the timestamp comes from the HistoryLog constructor.
        if (ConvertUtils.isBlank(username))
        {
            throw new IsManUserMissingException();
        }
        HistoryLog log = new HistoryLog();
        log.setOldAmount(oldAmount);
        log.setNewAmount(newAmount);
        log.setTrxAmount(trxAmount);
        log.setUsername(username);
        log.setMessage(message);
        insert(log);
    }

    public Collection<TrxLog> getTrxLogs()
    {
        return trxLogs;
    }

    public void setTrxLogs(Collection<TrxLog> trxLogs)
    {
        this.trxLogs = trxLogs;
    }

    /**
     * Null logs are ignored, and the list is created on first use.
     */
    public void insert(TrxLog trxLog)
    {
        if (trxLog != null)
        {
            if (trxLogs == null)
            {
                trxLogs = new ArrayList<>();
            }
            trxLogs.add(trxLog);
        }
    }

    /**
     * Charges a transaction to its period and returns a confirmation, or null when hasFunds
     * refuses. Only the "Carried:" marker in the trace starts the carry loop, and the same trace
     * with blanks stripped becomes the main log's message.
     */
    private String withdraw(AccountTrx accountTrx, CurrencyExchange currencyExchange) throws IsManException
    {
        PeriodicValue pv;
        String trace;
        String ext = "";
        StringBuffer text = new StringBuffer(64);
        // The transaction is rebuilt as Money in its own currency so it can be compared with, and
        // exchanged into, the entry's currency.
        Money amount = Money.getInstance(accountTrx.getTrxAmountValue().doubleValue(), accountTrx.getTrxCurrencyCode());

        // Exchange happens only when the currencies differ, and the rate text is put in front of
        // the trace so the log records it.
        if (!accountTrx.getTrxCurrencyCode().equals(getAmount().getCurrencyCode()))
        {
            amount = currencyExchange.exchange(amount);
            text.append("Taux:").append(currencyExchange.toString()).append("; ");
        }
        TimePeriod accountPeriod = accountTrx.getTimePeriod();
        // A null transaction period falls back to the budget's fiscal period.
        pv = getPeriodicValue(accountPeriod);
        if (pv == null)
        {
            throw new IsManException("error.budget.worksheet.entry.period.notFound", new String[]{accountPeriod.getDates()}, true);
        }
        if (!hasFunds(amount, pv, text))
        {
            return null;
        }
        trace = text.toString();
        //The part exceeding this period's balance is taken from the younger periods
        if (trace.contains("Carried:"))
        {
            Money carry;

            // The carry is what this period cannot pay: the amount above the relaxed balance under
            // relax, otherwise the amount above the plain balance. With balance 100, period amount
            // 1000, factor 0.1 and amount 350, the relaxed balance is 200, the carry is 150 and
            // 200 stays on this period.
            if (isBehaviorRelax())
            {
                carry = Money.subtract(amount, getRelaxedBalance(pv));
            } else
            {
                carry = Money.subtract(amount, pv.getBalance());
            }
            // Subtracts in place, leaving amount as this period's share only; the full sum exists
            // again only across the logs.
            amount.subtract(carry);
            //Suffix for the carry over
            ext = "C";
            int i = 0;
            // Visits periods that begin before this one, earliest first. Example: carry 150 with
            // balances 80 then 120. The first is drained and logged at 80 with suffix C0 and the
            // carry drops to 70; the second drops to 50 and is logged at 70, which ends the loop.
            for (PeriodicValue pvNext : pv.searchForYounger(periodicValues))
            {
                // This is the period's own balance object, so subtracting from it or resetting it
                // changes that period directly.
                Money balance = pvNext.getBalance();
                if (balance.isZero())
                {
                    continue;
                }
                if (balance.isNegative())
                {
                    continue;
                }
                if (balance.greaterThanOrEquals(carry))
                {
                    balance.subtract(carry);
                    // The log gets a copy because the next line zeroes the carry object.
                    insert(TrxLog.create(carry.replica(), accountTrx, pvNext, "Carry to: " + ConvertUtils.toEscape(pv.getBeginDate())));
                    carry.reset();
                    break;
                }
                if (balance.isPositive() && balance.lessThan(carry))
                {
                    carry.subtract(balance);
                    insert(TrxLog.create(balance.replica(), accountTrx, pvNext, "Carry to: " + ConvertUtils.toEscape(pv.getBeginDate())));
                    // Post-increment gives C0 for the first drained period, then C1 and so on. A
                    // carry met entirely by the first positive period keeps a plain C.
                    ext = "C".concat(String.valueOf(i++));
                    balance.reset();
                }
            }
        }

        // The main log holds this period's share only; together with the carry logs the logs sum
        // to the converted amount, and undoSpend compares that sum with the transaction's amount.
        insert(TrxLog.create(amount, accountTrx, pv, ConvertUtils.stripBlanks(trace)));
        // The confirmation is built before the balance changes, so its last part shows the period
        // balance before this share is taken.
        String sConf = createBudgetConfirmation(pv) + ext;
        if (worksheet.isNatureRevenue())
        {
            // Revenue entries grow their balance, and hasFunds always accepts them.
            pv.getBalance().add(amount);
        } else
        {
            // Under relaxed behavior this can leave the balance negative, by at most the period
            // amount times the resulted relax factor. Under overdraft the shown checks set no such
            // limit.
            pv.getBalance().subtract(amount);
        }
        return sConf;
    }

    //Same checks as the transaction withdrawal, but works on copies of the balances and logs nothing
    private String withdraw(FundConfirmation fundConfirmation, CurrencyExchange currencyExchange) throws IsManException
    {
        PeriodicValue pv;
        String trace;
        String ext = "";
        StringBuffer text = new StringBuffer(64);
        // Copied so the in-place carry subtraction leaves the confirmation's own amount untouched.
        Money amount = fundConfirmation.getAmount().replica();

        if (!amount.getCurrencyCode().equals(getAmount().getCurrencyCode()))
        {
            amount = currencyExchange.exchange(amount);
            text.append("Taux:").append(currencyExchange.toString()).append("; ");
        }
        TimePeriod accountPeriod = fundConfirmation.getPeriod();
        pv = getPeriodicValue(accountPeriod);
        if (pv == null)
        {
            throw new IsManException("error.budget.worksheet.entry.period.notFound", new String[]{accountPeriod.getDates()}, true);
        }
        // hasFunds still reads the live balances, so the answer is the one a real spend would give
        // at this moment.
        if (!hasFunds(amount, pv, text))
        {
            return null;
        }
        trace = text.toString();
        //The part exceeding this period's balance is taken from the younger periods
        if (trace.contains("Carried:"))
        {
            Money carry;

            if (isBehaviorRelax())
            {
                carry = Money.subtract(amount, getRelaxedBalance(pv));
            } else
            {
                carry = Money.subtract(amount, pv.getBalance());
            }
            amount.subtract(carry);
            //Suffix for the carry over
            ext = "C";
            int i = 0;
            for (PeriodicValue pvNext : pv.searchForYounger(periodicValues))
            {
                // Unlike the transaction path this works on a copy, so draining periods here only
                // works out the suffix and changes no stored balance.
                Money balance = pvNext.getBalance().replica();
                if (balance.isZero())
                {
                    continue;
                }
                if (balance.isNegative())
                {
                    continue;
                }
                if (balance.greaterThanOrEquals(carry))
                {
                    balance.subtract(carry);
                    carry.reset();
                    break;
                }
                if (balance.isPositive() && balance.lessThan(carry))
                {
                    carry.subtract(balance);
                    balance.reset();
                    ext = "C".concat(String.valueOf(i++));
                }
            }
        }
        // Nothing is subtracted from the period, so the confirmation shows its current balance.
        return createBudgetConfirmation(pv) + ext;
    }

    /**
     * Joins four dot-separated parts: the entry's reference number, the current time as
     * yyyyMMdd:HHmm, the period's begin date as MMdd, and the period balance formatted with
     * pattern ###0, so without decimals.
     */
    private String createBudgetConfirmation(PeriodicValue pv)
    {
        return getReferenceNo() + '.' + ConvertUtils.dateToString(Calendar.getInstance().getTime(), "yyyyMMdd:HHmm") + '.'
                + ConvertUtils.dateToString(pv.getBeginDate(), "MMdd") + '.' + pv.getBalance().getAmountAsString("###0");
    }


    /**
     * Changes nothing. It copies the amount, converts it to the entry's currency when needed and
     * discards the trace. It throws when no period covers the given period, or the fiscal period
     * when that is null.
     */
    public boolean hasFunds(Money amount, TimePeriod accountPeriod, CurrencyExchange currencyExchange) throws IsManException
    {
        PeriodicValue pv = getPeriodicValue(accountPeriod);

        if (pv == null)
        {
            throw new IsManException("error.budget.worksheet.entry.period.notFound", new String[]{accountPeriod.getDates()}, true);
        }
        Money localAmount = amount.replica();
        if (!amount.getCurrencyCode().equals(getAmount().getCurrencyCode()))
        {
            localAmount = currencyExchange.exchange(amount);
        }
        return hasFunds(localAmount, pv, new StringBuffer(64));
    }

    /**
     * The checks run in a fixed order and the first that applies decides: revenue, tracking,
     * overdraft, plain balance, relax with carry as a further fallback, then carry alone. Every
     * accepting branch except the plain-balance one leaves a marker in text, and withdraw relies
     * on the "Carried:" marker.
     */
    private boolean hasFunds(Money amount, PeriodicValue pv, StringBuffer text) throws IsManException
    {
        if (pv == null)
        {
            throw new IsManException("error.budget.worksheet.entry.period.notFound");
        }
        boolean result = false;
        if (worksheet.isNatureRevenue())
        {
            text.append("Revenue");
            result = true;
        } else if (isBehaviorTracking())
        {
            text.append("Tracking");
            result = true;
        } else if (isOverdraftAllowed() && amount.greaterThan(pv.getBalance()))
        {
            //Whatever the behavior is, the overdraft takes over
            text.append("Overdraft:");
            // Records the excess over the balance, for example 200 for amount 300 on balance 100.
            text.append(Money.subtract(amount, pv.getBalance()));
            result = true;
        } else if (amount.lessThanOrEquals(pv.getBalance()))
        {
            result = true;
        } else if (isBehaviorRelax())
        {
            // The relaxed balance is the balance plus the period amount times the resulted relax
            // factor. For example, a balance of 100, a period amount of 1000 and a factor of 0.1
            // give 200.
            Money relaxBalance = getRelaxedBalance(pv);
            result = amount.lessThanOrEquals(relaxBalance);
            if (result)
            {
                text.append("Relaxed:");
                // Records the part beyond the balance when the balance is above zero, otherwise
                // the whole relaxed balance. With balance 100 and relaxed balance 200, amount 150
                // records 50.
                text.append((pv.getBalance().isPositiveNonZero()) ? Money.subtract(amount, pv.getBalance()) : relaxBalance);
            //If not relaxed possible go into carry over
            } else if (isCarryOver())
            {
                // The "Relaxed:" text is written before the outcome is known. The limit becomes
                // the relaxed balance plus the positive balances of earlier periods, so relaxed
                // 200 and earlier funds 80 accept up to 280, and amount 250 records Carried:50.
                text.append("Relaxed:");
                text.append(Money.subtract(relaxBalance, pv.getBalance()));
                result = amount.lessThanOrEquals(Money.add(relaxBalance, pv.unusedFundsFromYounger(periodicValues)));
                if (result)
                {
                    text.append(" and Carried:");
                    text.append(Money.subtract(amount, relaxBalance));
                }
            }
        } else if (isCarryOver())
        {
            // Without relax, the limit is this period's positive balance plus the positive
            // balances of earlier periods; balance 100 and earlier funds 200 accept up to 300.
            result = amount.lessThanOrEquals(pv.getBalanceWithCarry(periodicValues));
            if (result)
            {
                text.append("Carried:");
                text.append(Money.subtract(amount, pv.getBalance()));
            }
        }
        return result;
    }

    public boolean hasFunds(AccountTrx accountTrx, CurrencyExchange currencyExchange) throws IsManException
    {
        // Runs the same check that spend runs, on the transaction's amount, currency and period,
        // without changing any balance.
        return hasFunds(Money.getInstance(accountTrx.getTrxAmountValue().doubleValue(), accountTrx.getTrxCurrencyCode()), accountTrx.getTimePeriod(), currencyExchange);
    }

    /**
     * Starts from a copy so the period's balance is not changed. It adds the period amount times
     * the resulted factor only under relax behavior with a non-zero factor; otherwise it returns a
     * plain copy of the balance.
     */
    public Money getRelaxedBalance(PeriodicValue pv) throws IsManTypeConversionException
    {
        Money relaxBalance = new Money(pv.getBalance());
        float relaxFactor = getResultedBehaviorRelaxFactor();
        if (isBehaviorRelax() && relaxFactor != 0f)
        {
            relaxBalance.add(Money.multiply(pv.getAmount(), relaxFactor));
        }
        return relaxBalance;
    }

    public String spend(AccountTrx accountTrx, CurrencyExchange currencyExchange) throws IsManException
    {
        // On success, balances and logs have already been updated by withdraw.
        String result = withdraw(accountTrx, currencyExchange);
        if (result == null)
        {
            // The exception's argument names the budgetable, the worksheet's department and city,
            // and the transaction amount.
            throw new InsufficientFundsException(new String[]{"--[" + getBudgetable() + " : " + worksheet.getDepartment() + " : "  + worksheet.getCity()  + " : " + accountTrx.getTrxAmount()});
        }
        return result;
    }

    /**
     * Reverses every log stored under the transaction key after checking, by comparing amount
     * texts, that they sum to the transaction amount. Reverse logs keep the same key, so after one
     * undo the logs for that key sum to zero and a second undo fails the check unless the amount
     * is zero.
     */
    public void undoSpend(AccountTrx accountTrx) throws IsManException
    {
        Collection<TrxLog> trxLogsLocal = findTrxLogs(accountTrx);

        if (trxLogsLocal == null || trxLogsLocal.isEmpty())
        {
            throw new IsManException("[inSys]No transaction logs found the the budget worksheet entry");
        }

        Money trxLogAmount = TrxLog.sumOf(trxLogsLocal);
        if (trxLogAmount == null)
        {
            throw new IsManException("[inSys]The total of all the transaction logs could not be calculated");
        }
        if (!trxLogAmount.getText().equals(accountTrx.getTrxAmount().getText()))
        {
            throw new IsManException(MessageFormat.format("[inSys]The amount of {0} is not equal to the log total of {1}", accountTrx.getTrxAmount(), trxLogAmount));
        }

        TrxLog reverseTrxLog;
        PeriodicValue pv;
        // Iterates the separate list from findTrxLogs, so inserting reverse logs into trxLogs
        // inside the loop is allowed.
        for (TrxLog trxLogLocal : trxLogsLocal)
        {
            reverseTrxLog = trxLogLocal.createReverseTrxLog();
            insert(reverseTrxLog);
            // The period is found by the exact begin date the original log stored.
            pv = periodicValue(reverseTrxLog.getPeriodBeginDate());
            // The reverse amount is negated. For revenue, adding it takes the original share back
            // off; for expenses, subtracting it puts the share back.
            if (worksheet.isNatureRevenue())
            {
                pv.getBalance().add(reverseTrxLog.getTrxAmount());
            } else
            {
                pv.getBalance().subtract(reverseTrxLog.getTrxAmount());
            }
        }
    }

    /**
     * Returns a new list, empty when there are no logs, holding every log whose key equals the
     * transaction's key, reversals included.
     */
    private Collection<TrxLog> findTrxLogs(AccountTrx accountTrx)
    {
        Collection<TrxLog> result = new ArrayList<>();

        if (trxLogs == null)
        {
            return result;
        }
        for (TrxLog trxLog : trxLogs)
        {
            if (accountTrx.getKey().equals(trxLog.getTrxKey()))
            {
                result.add(trxLog);
            }
        }
        return result;
    }

    /**
     * Uses the copy-based withdrawal, so no balance or log changes; the only outcomes are the
     * confirmation string or the exception.
     */
    public String spend(FundConfirmation fundConfirmation, CurrencyExchange currencyExchange) throws IsManException
    {
        String result = withdraw(fundConfirmation, currencyExchange);
        if (result == null)
        {
            throw new InsufficientFundsException(new String[]{"--[" + getBudgetable() + " : " + worksheet.getDepartment() + " : "  + worksheet.getCity()  + " : " + fundConfirmation.getAmount()});
        }
        return result;
    }

    /**
     * A null period means the whole fiscal period of the budget.
     */
    private PeriodicValue getPeriodicValue(TimePeriod timePeriod)
    {
        PeriodicValue pv;
        if (timePeriod == null)
        {
            pv = periodicValue(worksheet.getBudget().getFiscalPeriod());
        } else
        {
            pv = periodicValue(timePeriod);
        }
        return pv;
    }

    public Money getPeriodicBalance(TimePeriod timePeriod) throws IsManException
    {
        return getPeriodicBalance(timePeriod.getDateArray());
    }

    /**
     * Returns the period's own balance object, not a copy, so changing it changes the entry. The
     * error message reads two dates, so the array needs at least two elements.
     */
    public Money getPeriodicBalance(Date[] dates) throws IsManException
    {
        PeriodicValue pv = periodicValue(dates);
        if (pv == null)
        {
            throw new IsManException("error.budget.worksheet.entry.period.notFound",
                    new String[]{ConvertUtils.toEscape(dates[0]) + " :" + ConvertUtils.toEscape(dates[1])}, true);
        }
        return pv.getBalance();
    }

    /**
     * Adds every period's planned amount into a fresh Money. The list must not be null, and an
     * empty list gives the value of new Money().
     */
    public Money getTotalAmount() throws IsManTypeConversionException
    {
        Money result = new Money();

        for (PeriodicValue pv : periodicValues)
        {
            result.add(pv.getAmount());
        }
        return result;
    }

    /**
     * Two beans count as the same when they print the same text, which for entries is the
     * budgetable's text, so any two entries without a budgetable match. Any exception, such as a
     * null other, gives false.
     */
    public boolean sameAs(Databean other)
    {
        boolean result = false;
        try
        {
            if (other.toString().equals(toString()))
            {
                result = true;
            }
        } catch (Exception ex)
        {
            result = false;
        }
        return result;
    }

    /**
     * Serves the three collections by name, ignoring case, and passes other names to the parent.
     * Each result is a one-element array holding the field, which may be null.
     */
    public Object[] getLazyAssociation(String name) throws NoSuchMethodException
    {
        Object[] result;
        if (LAZY_HISTORY.equalsIgnoreCase(name))
        {
            result = new Object[]{history};
        } else if (LAZY_TRX_LOGS.equalsIgnoreCase(name))
        {
            result = new Object[]{trxLogs};
        } else if (LAZY_PERIODIC_VALUES.equalsIgnoreCase(name))
        {
            result = new Object[]{periodicValues};
        } else
        {
            result = super.getLazyAssociation(name);
        }
        return result;
    }

    /**
     * Resets every balance: revenue entries start at zero and expense entries at a copy of their
     * planned amount. A re-activation records the previous total as both old and new. A blank
     * username throws from insertHistory after the balances are reset and before the entry is
     * marked active.
     */
    public void activate(String username) throws IsManException
    {
        String currencyCode = worksheet.getBudget().getCurrencyCode();
        // A null from getBalance counts as zero in the budget's currency.
        Money oldBalance = (getBalance() == null) ? Money.getInstance(0.0D, currencyCode) : getBalance().replica();
        Money newBalance = Money.getInstance(0.0D, currencyCode);

        if (worksheet.isNatureRevenue())
        {
            for (PeriodicValue futureBalance : periodicValues)
            {
                futureBalance.setBalance(Money.getInstance(0.0D, currencyCode));
            }
        } else
        {
            for (PeriodicValue futureBalance : periodicValues)
            {
                // A copy, so later spending lowers the balance without touching the planned
                // amount.
                futureBalance.setBalance(futureBalance.getAmount().replica());
            }
        }

        if (worksheet.isFirstActivation())
        {
            newBalance.add(getBalance());
            insertHistory(getTotalAmount(), oldBalance, newBalance, username, "activation");
        } else
        {
            insertHistory(getTotalAmount(), oldBalance, oldBalance.replica(), username, "re-activation");
        }
        setActive(true);
    }

    /**
     * Balances stay as they are; the history record carries a zero amount and the current total as
     * both old and new. A blank username throws before the active flag is cleared.
     */
    public void deactivate(String username) throws IsManUserMissingException
    {
        insertHistory(new Money(worksheet.getBudget().getCurrencyCode()), getBalance(), getBalance(), username, "deactivation");
        setActive(false);
    }

    /**
     * Refused once any transaction log exists, reversals included. Each balance is reset in place
     * and the entry is marked inactive before the history is written, so a blank username throws
     * only after both have happened.
     */
    public void undoActivation(String username) throws IsManUserMissingException, BudgetExpensesBegunException
    {
        if (expensesStarted())
        {
            throw new BudgetExpensesBegunException();
        }
        Money oldBalance = getBalance().replica();
        for (PeriodicValue futureBalance : periodicValues)
        {
            futureBalance.getBalance().reset();
        }
        setActive(false);
        insertHistory(new Money(worksheet.getBudget().getCurrencyCode()), oldBalance, new Money(worksheet.getBudget().getCurrencyCode()), username, "undoactivation");
    }

    public boolean expensesStarted()
    {
        return (trxLogs != null && !trxLogs.isEmpty());
    }

    /**
     * Sets the entry amount to the sum of the periods' planned amounts, skipping null periods, by
     * writing the double total into the existing Money. With no periods the entry amount is left
     * as is.
     */
    public void updateAmount()
    {
        double amount;

        if (periodicValues != null && !periodicValues.isEmpty())
        {
            amount = 0.0D;
            for (PeriodicValue pv : periodicValues)
            {
                if (pv != null)
                {
                    amount += pv.getAmount().getAmount();
                }
            }
            getAmount().setAmount(amount);
        }
    }

    /**
     * Distributes the entry amount over the periods of its frequency; an entry already distributed is re-spread.
     */
    public void spreadAmounts(Worksheet budgetWorksheet, boolean includeBalance) throws IsManException
    {
        if (periodicValues == null || periodicValues.isEmpty())
        {
            // With no frequency, or one equal to the fiscal one, a single period covers the whole
            // fiscal period. Otherwise the fiscal frequency must contain the entry's, the fiscal
            // period is split by it and the amount is divided equally: four date ranges and 1000
            // give four periods of 250.
            if ((getFrequency() != null) && (!getFrequency().equals(budgetWorksheet.getBudget().getFiscalPeriod().getFrequency())))
            {
                if (!budgetWorksheet.getBudget().getFiscalPeriod().getFrequency().contains(getFrequency()))
                {
                    throw new IsManException("[inSys]The entry has an incorrect frequency");
                }
                Collection<Date[]> datesList = TimePeriod.splitDates(budgetWorksheet.getBudget().getFiscalPeriod(), getFrequency());
                Money[] amounts = spreadAmount(datesList.size());
                int i = 0;
                Money pvBalance = null;

                for (Date[] dates : datesList)
                {
                    // Without includeBalance the periods get a null balance. PeriodicValue.create
                    // copies each Money, so a period's amount and balance never share an object.
                    if (includeBalance)
                    {
                        pvBalance = amounts[i];
                    }
                    insert(PeriodicValue.create(dates, amounts[i], pvBalance));
                    i++;
                }
            } else
            {
                Money pvBalance = null;
                if (includeBalance)
                {
                    // The entry's own amount is passed, but create copies it, so the period does
                    // not share the entry's Money.
                    pvBalance = getAmount();
                }
                insert(PeriodicValue.create(budgetWorksheet.getBudget().getFiscalPeriod().getDateArray(), getAmount(), pvBalance));
            }
        } else
        {
            reSpreadAmounts(budgetWorksheet, includeBalance);
        }
    }

    /**
     * Rewrites the amounts of the existing periods in place and keeps their dates. Splitting
     * applies when the entry has a frequency that differs from the fiscal one, or when there is
     * more than one period. Otherwise, including with a null frequency, only the first period gets
     * the whole entry amount.
     */
    public void reSpreadEntryAmount(Worksheet budgetWorksheet, boolean includeBalance) throws IsManException
    {
        if (periodicValues == null || periodicValues.isEmpty())
        {
            throw new IsManException("[inSys]The amount has not been distributed for this entry yet");
        }
        if ((getFrequency() != null) && (!getFrequency().equals(budgetWorksheet.getBudget().getFiscalPeriod().getFrequency())
                || periodicValues.size() != 1))
        {
            if (!budgetWorksheet.getBudget().getFiscalPeriod().getFrequency().contains(getFrequency()))
            {
                throw new IsManException("[inSys]The entry has an incorrect frequency");
            }
            Collection<Date[]> datesList = TimePeriod.splitDates(budgetWorksheet.getBudget().getFiscalPeriod(), getFrequency());
            Money[] amounts = spreadAmount(datesList.size());
            int i = 0;

            // Slots are handed out in the collection's iteration order, not matched by date. The
            // non-null periods must not outnumber the split's date ranges, or the index runs past
            // the array.
            for (PeriodicValue pv : periodicValues)
            {
                if (pv != null)
                {
                    if (includeBalance)
                    {
                        // The balance gets a copy because the setters store the object they are
                        // given; sharing it would let spending lower the planned amount too.
                        pv.setBalance(amounts[i].replica());
                    }
                    pv.setAmount(amounts[i]);
                    i++;
                }
            }
        } else
        {
            // The first element is taken whether toArray fills the one-slot array or allocates a
            // larger one.
            PeriodicValue[] pvArray = periodicValues.toArray(new PeriodicValue[1]);
            PeriodicValue pv = pvArray[0];
            pv.setAmount(getAmount().replica());
            if (includeBalance)
            {
                pv.setBalance(getAmount().replica());
            }
        }
    }

    /**
     * Replaces the existing periodic values with a new distribution of the entry amount.
     */
    private void reSpreadAmounts(Worksheet budgetWorksheet, boolean includeBalance) throws IsManException
    {
        if (periodicValues == null || periodicValues.isEmpty())
        {
            throw new IsManException("[inSys]The amount has not been distributed for this entry yet");
        }
        if ((getFrequency() != null) && (!getFrequency().equals(budgetWorksheet.getBudget().getFiscalPeriod().getFrequency())))
        {
            if (!budgetWorksheet.getBudget().getFiscalPeriod().getFrequency().contains(getFrequency()))
            {
                throw new IsManException("[inSys]The entry has an incorrect frequency");
            }
            Collection<Date[]> datesList = TimePeriod.splitDates(budgetWorksheet.getBudget().getFiscalPeriod(), getFrequency());

            // The entry amount is first recalculated from the current periods, so the new split
            // divides their total.
            updateAmount();

            Money[] amounts = spreadAmount(datesList.size());
            // The old periods are dropped only after updateAmount has read them and the slots are
            // computed.
            periodicValues.clear();
            Money pvBalance = null;
            int i = 0;

            for (Date[] dates : datesList)
            {
                if (includeBalance)
                {
                    pvBalance = amounts[i];
                }
                insert(PeriodicValue.create(dates, amounts[i], pvBalance));
                i++;
            }
        } else
        {
            // In the single-period case the entry amount is used as it stands, without
            // recalculation.
            periodicValues.clear();
            Money pvBalance = null;
            if (includeBalance)
            {
                pvBalance = getAmount();
            }
            insert(PeriodicValue.create(budgetWorksheet.getBudget().getFiscalPeriod().getDateArray(), getAmount(), pvBalance));
        }
    }

    /**
     * Each slot holds its own result of dividing the entry amount by the count. A count of zero
     * gives an empty array without calling divide.
     */
    private Money[] spreadAmount(int dateSplitCount)
    {
        Money[] result = new Money[dateSplitCount];
        for (int i = 0; i < dateSplitCount; i++)
        {
            result[i] = Money.divide(getAmount(), dateSplitCount);
        }
        return result;
    }

    /**
     * Amendments are not applied to the entry; always returns false.
     */
    public boolean amend(AmendmentEntry amendmentEntry)
    {
        return false;
    }

    /**
     * Twelve month slots. Each period's amount is divided by the number of month indices
     * getMonthIndices gives for its begin date and the frequency, which is annual when none is
     * set. Indices 3, 4 and 5 with amount 300 put 100 in each. Unreached months stay null, later
     * periods overwrite earlier ones, and one period's months share one Money object.
     */
    public Money[] getNormalizedMonthlyAmounts()
    {
        Money[] result = new Money[12];
        int[] months;
        Money regularMonthlyAmount;

        Frequency frequency = getFrequency();
        if (frequency == null)
        {
            frequency = Frequency.getInstance("annually");
        }

        for (PeriodicValue pv : periodicValues)
        {
            months = TimePeriod.getMonthIndices(pv.getBeginDate(), frequency);
            regularMonthlyAmount = Money.divide(pv.getAmount(), months.length);
            for (int i : months)
            {
                result[i] = regularMonthlyAmount;
            }
        }
        return result;
    }

    public String toString()
    {
        // Empty text when there is no budgetable; sameAs compares entries through this.
        return (getBudgetable() == null) ? "" : getBudgetable().toString();
    }

    /**
     * One dated slice of the entry: begin and end dates, a planned amount and a balance that
     * withdrawals change. Equality, hashing and ordering use dates only.
     */
    public static class PeriodicValue implements Serializable, Comparable
    {
        private static final long serialVersionUID = -1828504304913230700L;
        private Date beginDate;
        private Date endDate;
        private Money amount;
        private Money balance;

        public PeriodicValue()
        {
        }

        /**
         * Copies both Money values so the slice owns them, and null stays null. The array needs at
         * least two dates, begin then end.
         */
        private PeriodicValue(Date[] dates, Money amount, Money balance)
        {
            this();
            if (balance != null)
            {
                this.balance = new Money(balance);
            } else
            {
                this.balance = null;
            }
            if (amount != null)
            {
                this.amount = new Money(amount);
            } else
            {
                this.amount = null;
            }
            beginDate = dates[0];
            endDate = dates[1];
        }

        public static PeriodicValue getInstance()
        {
            return new PeriodicValue();
        }

        public static PeriodicValue create(Date[] dates, Money amount, Money balance)
        {
            return new PeriodicValue(dates, amount, balance);
        }

        public void setBeginDate(Date beginDate)
        {
            this.beginDate = beginDate;
        }

        public Date getBeginDate()
        {
            return beginDate;
        }

        public void setEndDate(Date endDate)
        {
            this.endDate = endDate;
        }

        public Date getEndDate()
        {
            return endDate;
        }

        public void setAmount(Money amount)
        {
            this.amount = amount;
        }

        public Money getAmount()
        {
            return amount;
        }

        public void setBalance(Money balance)
        {
            this.balance = balance;
        }

        public Money getBalance()
        {
            return balance;
        }

        public void set(Date[] dates, Money amount, Money balance)
        {
            // Same copying rules as the private constructor, applied to an existing slice.
            if (balance != null)
            {
                this.balance = new Money(balance);
            } else
            {
                this.balance = null;
            }
            if (amount != null)
            {
                this.amount = new Money(amount);
            } else
            {
                this.amount = null;
            }
            beginDate = dates[0];
            endDate = dates[1];
        }

        /**
         * True when this slice begins strictly before the other. Entry uses it both to prefer the
         * earliest covering slice and to find the slices a carry may draw on.
         */
        public boolean youngerThan(PeriodicValue other)
        {
            return beginDate.before(other.getBeginDate());
        }

        public boolean covers(Date[] dates)
        {
            // Inclusive containment: the slice begins on or before dates[0] and ends on or after
            // dates[1].
            return (beginDate.before(dates[0]) || beginDate.equals(dates[0])) && (endDate.after(dates[1]) || endDate.equals(dates[1]));
        }

        /**
         * Adds to the amount first and then, when present, to the balance. A conversion failure is
         * only printed, so a failure on the balance leaves the amount already raised.
         */
        public void add(Money toAdd)
        {
            try
            {
                amount.add(toAdd);
                if (balance != null)
                {
                    balance.add(toAdd);
                }
            } catch (IsManTypeConversionException e)
            {
                e.printStackTrace();
            }
        }

        public String getDates()
        {
            String result = null;
            if (beginDate != null && endDate != null)
            {
                // Joins the escaped begin and end with ":", turns each "-0" and then each
                // remaining "-" into ".", and finally each ":" into "-". Gives null unless both
                // dates are set.
                result = ConvertUtils.toEscape(beginDate).concat(":").concat(ConvertUtils.toEscape(endDate)).
                        replaceAll("-0", ".").replaceAll("[-]", ".").replace(':', '-');
            }
            return result;
        }

        public String getText(Locale locale)
        {
            Locale localeToUse = locale;
            if (localeToUse == null)
            {
                localeToUse = Locale.FRENCH;
            }
            // The begin month abbreviated in the chosen locale, ": ", then the amount without
            // decimals.
            return ConvertUtils.dateToString(beginDate, "MMM", localeToUse) + ": " + amount.getTextWithNoDecimals();
        }

        /**
         * Collects the slices that begin before this one and sorts them by begin date, earliest
         * first, through compareTo. The collection must hold no null elements.
         */
        public Iterable<? extends PeriodicValue> searchForYounger(Collection<PeriodicValue> periodicValues)
        {
            List<PeriodicValue> result = new ArrayList<>();
            for (PeriodicValue pv : periodicValues)
            {
                if (pv.youngerThan(this))
                {
                    result.add(pv);
                }
            }
            Collections.sort(result);
            return result;
        }

        public Money unusedFundsFromYounger(Collection<PeriodicValue> periodicValues)
        {
            // Sums as a double the balances that isPositive accepts among the earlier slices and
            // returns the total in this slice's amount currency; those balances must not be null.
            double result = 0.0;
            for (PeriodicValue pv : searchForYounger(periodicValues))
            {
                if (pv.getBalance().isPositive())
                {
                    result += pv.getBalance().getAmount();
                }
            }
            return new Money(result, amount.getCurrency());
        }

        public Money getBalanceWithCarry(Collection<PeriodicValue> periodicValues)
        {
            // Adds this slice's own balance only when isPositive accepts it, so a negative balance
            // does not reduce the earlier funds: earlier 200 and own -50 give 200.
            return unusedFundsFromYounger(periodicValues).add(
                    (balance.isPositive()) ? balance.getAmount() : 0.0);
        }

        public int compareTo(Object o)
        {
            // Orders by begin date only, while equals also checks the end date.
            return beginDate.compareTo(((PeriodicValue) o).getBeginDate());
        }

        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PeriodicValue that = (PeriodicValue) o;

            // Two slices are equal when both dates match, whatever their amounts and balances;
            // hashCode uses the same two fields.
            if (getBeginDate() != null ? !getBeginDate().equals(that.getBeginDate()) : that.getBeginDate() != null)
                return false;
            if (getEndDate() != null ? !getEndDate().equals(that.getEndDate()) : that.getEndDate() != null)
                return false;

            return true;
        }

        public int hashCode()
        {
            int result = getBeginDate() != null ? getBeginDate().hashCode() : 0;
            result = 29 * result + (getEndDate() != null ? getEndDate().hashCode() : 0);
            return result;
        }
    }


    /**
     * One signed movement of money against a slice, tied to a transaction key and stamped at
     * creation.
     */
    public static class TrxLog implements Serializable, Comparable
    {
        private static final long serialVersionUID = -1828504304913230700L;
        private Date datestamp;
        private Long trxKey;
        private Money trxAmount;
        private Date periodBeginDate;
        private String message;

        public TrxLog()
        {
            // equals and compareTo both include this stamp, so two logs that are otherwise alike
            // but made at different times differ.
            datestamp = Calendar.getInstance().getTime();
        }

        private TrxLog(Long trxKey, Money trxAmount, Date periodBeginDate, String message)
        {
            this();
            this.trxKey = trxKey;
            this.trxAmount = trxAmount;
            this.periodBeginDate = periodBeginDate;
            this.message = message;
        }

        private TrxLog(Long trxKey, Money trxAmount, PeriodicValue pv, String message)
        {
            this(trxKey, trxAmount, pv.getBeginDate(), message);
        }

        public static TrxLog create(Money amount, AccountTrx accountTrx, PeriodicValue pv, String message)
        {
            // Stores the given Money object without copying. The key comes from the transaction
            // and the begin date from the slice.
            return new TrxLog(accountTrx.getKey(), amount, pv, message);
        }

        public TrxLog createReverseTrxLog()
        {
            // Keeps the key and begin date and negates the amount. It appends " :Renversé" to the
            // message, or uses "Renversé" alone when there is no message.
            String reverseMessage = "Renversé";
            if (message != null)
            {
                reverseMessage = message + " :" + reverseMessage;
            }
            return new TrxLog(trxKey, this.trxAmount.negate(), periodBeginDate, reverseMessage);
        }

        public void setDatestamp(Date datestamp)
        {
            this.datestamp = datestamp;
        }

        public Date getDatestamp()
        {
            return datestamp;
        }

        public void setTrxKey(Long trxKey)
        {
            this.trxKey = trxKey;
        }

        public Long getTrxKey()
        {
            return trxKey;
        }

        public String getReference()
        {
            // Left-pads the key with zeros to ten characters, so key 42 gives 0000000042; the key
            // must not be null.
            return ConvertUtils.leftPad(trxKey.toString(), 10, "0");
        }

        public void setTrxAmount(Money trxAmount)
        {
            this.trxAmount = trxAmount;
        }

        public Money getTrxAmount()
        {
            return trxAmount;
        }

        public Date getPeriodBeginDate()
        {
            return periodBeginDate;
        }

        public void setPeriodBeginDate(Date periodBeginDate)
        {
            this.periodBeginDate = periodBeginDate;
        }

        public String getMessage()
        {
            return message;
        }

        public void setMessage(String message)
        {
            this.message = message;
        }

        public int compareTo(Object o)
        {
            TrxLog that = (TrxLog) o;
            // Compares one concatenated string: escaped begin date, key, then timestamp text. The
            // key is not padded, so for the same begin date key 9 sorts after key 10 because "9"
            // is greater than "1".
            return (ConvertUtils.toEscape(this.periodBeginDate) + this.trxKey.toString()
                    + ConvertUtils.toString(this.datestamp)).compareTo
                    ((ConvertUtils.toEscape(that.getPeriodBeginDate()) + that.getTrxKey().toString()
                                    + ConvertUtils.toString(that.getDatestamp())));
        }

        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TrxLog trxLog = (TrxLog) o;

            // All five fields must match, the timestamp included.
            if (getDatestamp() != null ? !getDatestamp().equals(trxLog.getDatestamp()) : trxLog.getDatestamp() != null)
                return false;
            if (getMessage() != null ? !getMessage().equals(trxLog.getMessage()) : trxLog.getMessage() != null)
                return false;
            if (getPeriodBeginDate() != null ? !getPeriodBeginDate().equals(trxLog.getPeriodBeginDate()) : trxLog.getPeriodBeginDate() != null)
                return false;
            if (getTrxAmount() != null ? !getTrxAmount().equals(trxLog.getTrxAmount()) : trxLog.getTrxAmount() != null)
                return false;
            if (getTrxKey() != null ? !getTrxKey().equals(trxLog.getTrxKey()) : trxLog.getTrxKey() != null)
                return false;

            return true;
        }

        public int hashCode()
        {
            int result = getDatestamp() != null ? getDatestamp().hashCode() : 0;
            result = 73 * result + (getTrxKey() != null ? getTrxKey().hashCode() : 0);
            result = 73 * result + (getTrxAmount() != null ? getTrxAmount().hashCode() : 0);
            result = 73 * result + (getPeriodBeginDate() != null ? getPeriodBeginDate().hashCode() : 0);
            result = 73 * result + (getMessage() != null ? getMessage().hashCode() : 0);
            return result;
        }

        public String toString()
        {
            // Uses the padded reference, so the key must be set.
            return "Période:" + ConvertUtils.toEscape(periodBeginDate) + " Réf:" + getReference() + " Montant:" + trxAmount.toString() + ((message == null) ? "" : "; " + message);
        }

        public static Money sumOf(Collection<TrxLog> trxLogs) throws IsManTypeConversionException
        {
            // Adds every log's amount to a fresh Money.getInstance(). An empty collection gives
            // that fresh value, and the collection must not be null.
            Money result = Money.getInstance();
            for (TrxLog trxLog : trxLogs)
            {
                result.add(trxLog.getTrxAmount());
            }
            return result;
        }
    }


    /**
     * Record of a balance change: the user, a message, the amount involved and the totals before
     * and after, stamped at creation.
     */
    public static class HistoryLog implements Serializable, Comparable
    {
        private static final long serialVersionUID = -1828504304913230700L;
        private Date datestamp;
        private String username;
        private String message;
        private Money trxAmount;
        private Money oldAmount;
        private Money newAmount;


        public HistoryLog()
        {
            datestamp = Calendar.getInstance().getTime();
        }

        public void setDatestamp(Date datestamp)
        {
            this.datestamp = datestamp;
        }

        public Date getDatestamp()
        {
            return datestamp;
        }

        public void setUsername(String username)
        {
            this.username = username;
        }

        public String getUsername()
        {
            return username;
        }

        public void setMessage(String message)
        {
            this.message = message;
        }

        public String getMessage()
        {
            return message;
        }

        public void setTrxAmount(Money trxAmount)
        {
            this.trxAmount = trxAmount;
        }

        public Money getTrxAmount()
        {
            return trxAmount;
        }

        public void setOldAmount(Money oldAmount)
        {
            this.oldAmount = oldAmount;
        }

        public Money getOldAmount()
        {
            return oldAmount;
        }

        public void setNewAmount(Money newAmount)
        {
            this.newAmount = newAmount;
        }

        public Money getNewAmount()
        {
            return newAmount;
        }

        public int compareTo(Object o)
        {
            // Compares the other log's stamp with this one, so sorting puts the newest record
            // first.
            return ((HistoryLog) o).getDatestamp().compareTo(getDatestamp());
        }

    }
}
