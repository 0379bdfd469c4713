/*
 * Displaytag table decorator that adds each row's AccountTrx amount to separate HTG and USD debit
 * and credit totals. On the last row of the list it writes an extra HTML totals row. finishRow
 * runs once per row in order, so the totals build up across calls in instance fields. They are
 * zeroed after the totals row so the next rendering starts from zero.
 */
package biz.raldanix.account;

import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;

import java.util.List;
import java.util.Locale;

import org.displaytag.decorator.TableDecorator;

public class AccountTrxTotalDecorator extends TableDecorator {

    /**
     * Only these two currency codes are totalled.
     */
    private static String HTG = "HTG";
    private static String USD = "USD";

    private double htgTotalCR = 0;
    private double usdTotalCR = 0;
    private double htgTotalDB = 0;
    private double usdTotalDB = 0;

    /**
     * Accumulates the row amounts and, after the last row, emits a totals row.
     */
    public final String finishRow() {

        // The decorated object is assumed to be a List of AccountTrx; its size tells the last row
        // apart.
        List trxList = (List)this.getDecoratedObject();
        AccountTrx trx = (AccountTrx)this.getCurrentRowObject();
        int rowIndex = this.getListIndex();

        Money credit = trx.getCreditAmount();
        Money debit = trx.getDebitAmount();
        // The chain is exclusive, so a row adds to one total at most. A credit in HTG or USD takes
        // precedence over any debit on the same row, and amounts in other currencies are not
        // counted.
        if (credit != null && HTG.equals(credit.getCurrencyCode())) {
            htgTotalCR += credit.getAmount();
        }
        else
        if (credit != null && USD.equals(credit.getCurrencyCode())) {
            usdTotalCR += credit.getAmount();
        }
        else
        if (debit != null && HTG.equals(debit.getCurrencyCode())) {
            htgTotalDB += debit.getAmount();
        }
        else
        if (debit != null && USD.equals(debit.getCurrencyCode())) {
            usdTotalDB += debit.getAmount();
        }
        boolean isLastRow = false;
        // getListIndex is compared with size minus one, so isLastRow is true only on the last
        // row.
        if (rowIndex == (trxList.size() - 1)) {
            isLastRow = true;
        }

        // Rows other than the last return an empty string, so the decorator adds markup only once
        // per table.
        StringBuilder row = new StringBuilder(1000);

        if (isLastRow) {

            // Totals row layout is two blank cells, the debit totals cell, the credit totals cell
            // and a three-column blank cell, followed by a seven-column spacer row.
            row.append("\n<tr>");
            row.append("\n<td colspan=\"2\" align=\"right\">");
            row.append("&nbsp;</td>\n");
            row.append("<td style=\"{border-top:1px dashed #333; background-color:#eee;}\" align=\"right\"><b>");
            String amountStr = String.valueOf(htgTotalDB);
            if (htgTotalDB != 0 && !ConvertUtils.isBlank(amountStr)) {
                row.append(
                    ConvertUtils.toString(htgTotalDB, Locale.US, "HTG #,##0.00")
                );
            }
            amountStr = String.valueOf(usdTotalDB);
            if (usdTotalDB != 0 && !ConvertUtils.isBlank(amountStr)) {
                // When both currencies have a total, they appear in the same cell on separate
                // lines.
                if (htgTotalDB != 0) {
                    row.append("<br/> ");
                }
                row.append(
                    ConvertUtils.toString(usdTotalDB, Locale.US, "USD #,##0.00")
                );
            }
            // A cell with no non-zero total gets a non-breaking space so it still renders.
            if (htgTotalDB == 0 && usdTotalDB == 0) {
                row.append("&nbsp;");
            }
            row.append("</b></td>\n");

            row.append("<td style=\"{border-top:1px dashed #333; background-color:#eee;}\" align=\"right\"><b>");
            amountStr = String.valueOf(htgTotalCR);
            if (htgTotalCR != 0 && !ConvertUtils.isBlank(amountStr)) {
                row.append(
                    ConvertUtils.toString(htgTotalCR, Locale.US, "HTG #,##0.00")
                );
            }
            amountStr = String.valueOf(usdTotalCR);
            if (usdTotalCR != 0 && !ConvertUtils.isBlank(amountStr)) {
                if (htgTotalCR != 0) {
                    row.append("<br/> ");
                }
                row.append(
                    ConvertUtils.toString(usdTotalCR, Locale.US, "USD #,##0.00")
                );
            }
            if (htgTotalCR == 0 && usdTotalCR == 0) {
                row.append("&nbsp;");
            }

            row.append("</b></td>\n" +
                "<td style=\"{border-top:1px dashed #333; background-color:#eee;}\" colspan=\"3\">&nbsp;\n" +
                "</td>\n" +
                "</tr>");

            row.append(
                "\n<tr><td colspan=\"7\" height=\"3px\"></td></tr>");

            // Resetting here lets the same decorator instance total the next list from zero.
            this.htgTotalCR = 0D;
            this.usdTotalCR = 0D;
            this.htgTotalDB = 0D;
            this.usdTotalDB = 0D;
        }

        return row.toString();

    }

}
