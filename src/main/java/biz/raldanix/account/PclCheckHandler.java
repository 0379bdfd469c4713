package biz.raldanix.account;

import biz.raldanix.base.Bank;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.PCL;
import biz.raldanix.util.StringInputStream;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Map;

/**
 * Formats payments as PCL 5 check pages, for the job that {@link PCL#startJob(Map)} opens (the
 * check form macro is the automatic overlay, the MICR font the secondary font). Named by the
 * static setting check.data.handler.
 * <p>
 * Each page holds the issue date, the check number, the payee, the amount in figures and in
 * words, the memo, the signature macros named by the parameters (sig1Macro..sig3Macro), and the
 * MICR line: on-us symbol (C), check number, transit symbol (A), the bank's routing number, the
 * bank account number and, for banks that print it, the amount between amount symbols (B).
 * </p>
 */
public class PclCheckHandler implements DocumentHandler {

  public static final String DATA = "data";

  private static final char SO = '\u000E';
  private static final char SI = '\u000F';
  private static final char FF = '\f';

  /** what this handler formatted so far, for {@link #formatData()} */
  private final StringBuilder formatted = new StringBuilder(4096);

  public InputStream formatData() throws Exception {
    return new StringInputStream(formatted);
  }

  public InputStream formatData(Object criteria, Map parameters, boolean moreToFollow) throws Exception {
    StringBuilder sb = new StringBuilder(2048);
    append(sb, (Payment) criteria, parameters, moreToFollow);
    return new StringInputStream(sb);
  }

  /**
   * Appends the check to the StringBuilder under "data" in the parameters. The task passes true as
   * the last argument while more checks follow, so the page is then ejected (the end of the job
   * ejects the last one).
   */
  public void format(Object criteria, Map parameters, boolean moreToFollow) throws Exception {
    append((StringBuilder) parameters.get(DATA), (Payment) criteria, parameters, moreToFollow);
  }

  private void append(StringBuilder sb, Payment payment, Map parameters, boolean moreToFollow) {
    int start = sb.length();
    at(sb, 1800, 150).append(ConvertUtils.toEscape(payment.getPrintDate()));
    at(sb, 2100, 75).append(payment.getCheckNoPadded());
    at(sb, 150, 300).append(text(payment.getPayeeName()));
    at(sb, 1950, 300).append("**").append(payment.getNetAmount().amountAsString("#,##0.00")).append(' ')
        .append(payment.getNetAmount().getCurrencyCode()).append("**");
    at(sb, 150, 400).append(text(payment.getNetAmountInWords()));
    at(sb, 150, 700).append(text(payment.getDescription()));
    for (String key : new String[] { SIG1_MACRO, SIG2_MACRO, SIG3_MACRO }) {
      String macro = (String) parameters.get(key);
      if (!ConvertUtils.isBlank(macro)) {
        // call the signature macro at its own position
        sb.append(PCL.ESC).append("&f").append(ConvertUtils.stripBlanks(macro)).append("y3X");
      }
    }
    at(sb, 450, 900).append(SO).append(micr(payment)).append(SI);
    if (moreToFollow) {
      sb.append(FF);
    }
    formatted.append(sb, start, sb.length());
  }

  /** MICR line in E-13B characters: A transit, B amount, C on-us. */
  static String micr(Payment payment) {
    StringBuilder line = new StringBuilder(64);
    line.append('C').append(payment.getCheckNoPadded()).append('C').append(' ');
    Bank bank = null;
    if (payment.getBankAccount() instanceof BankAccount) {
      bank = ((BankAccount) payment.getBankAccount()).getBank();
    }
    if (bank != null && !ConvertUtils.isBlank(bank.getRoutingNo())) {
      line.append('A').append(ConvertUtils.stripBlanks(bank.getRoutingNo())).append('A').append(' ');
    }
    line.append(payment.getBankAccountNo().replaceAll("[^0-9]", "")).append('C');
    if (bank != null && bank.isAmountOnMicr()) {
      line.append(' ').append('B')
          .append(new DecimalFormat("0000000000").format(Math.round(payment.getNetAmount().getAmount() * 100))).append('B');
    }
    return line.toString();
  }

  /** cursor to x, y in dots (300 dpi) */
  private static StringBuilder at(StringBuilder sb, int x, int y) {
    return sb.append(PCL.ESC).append("*p").append(x).append('x').append(y).append('Y');
  }

  /** printable text: no escape or control characters */
  private static String text(String s) {
    return s == null ? "" : s.replaceAll("[\\x00-\\x1F]", " ");
  }
}
