/*
 * A displaytag table decorator for a list of Activity rows. After each row it adds that activity's
 * value to a running HTG or USD total, kept in instance fields between calls. Values in any other
 * currency are not counted. After the last row it returns an extra HTML totals row and resets both
 * totals. It therefore depends on displaytag calling finishRow once per row, in list order.
 */
package biz.raldanix.inventory;

import biz.raldanix.exceptions.IsManTypeConversionException;
import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.Money;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.displaytag.decorator.TableDecorator;

public class ActivityTotalDecorator extends TableDecorator implements Serializable {

    @SuppressWarnings("all")
    protected static Log logger = LogFactory.getLog(ActivityTotalDecorator.class);

    private static final long serialVersionUID = -5608334282099733222L;

    private static String HTG = "HTG";
    private static String USD = "USD";

    private double htgTotal;
    private double usdTotal;

    public final String finishRow() {
        // The decorated object is taken to be the whole row list; its size is used only to spot
        // the last row.
        List list = (List) getDecoratedObject();
        Activity activity = (Activity) getCurrentRowObject();
        int rowIndex = getListIndex();
        Money money = null;
        String errorMarker = "";
        try {
            money = activity.getValue();
        } catch (IsManTypeConversionException e) {
            logger.error("Errors found:", e);
            errorMarker = "[inSys]ERROR IN DECORATOR";
        }

        if (money != null && HTG.equals(money.getCurrencyCode())) {
            htgTotal += money.getAmount();
        } else if (money!= null && USD.equals(money.getCurrencyCode())) {
            usdTotal += money.getAmount();
        }

        // True only on the final row, so the totals row is emitted once, at the end of the table.
        boolean newGroup = rowIndex == list.size() - 1;
        StringBuilder sb = new StringBuilder(1024);
        if (newGroup) {
            sb.append("\n<tr>");
            sb.append("\n<td colspan=\"3\" align=\"right\">");

            sb.append("&nbsp;</td>\n");
            sb.append("<td style=\"{border-top:1px dashed #333; background-color:#eee;}\" align=\"right\"><b>");
            String htgTotalText = String.valueOf(htgTotal);
            // A total of exactly zero is omitted from the cell.
            if(Double.compare(htgTotal, 0.0) != 0 && !ConvertUtils.isBlank(htgTotalText)) {
                sb.append(ConvertUtils.toString(Double.valueOf(htgTotal), Locale.US, "HTG #,##0.00"));
            }
            String usdTotalText = String.valueOf(usdTotal);
            if(Double.compare(usdTotal, 0.0) != 0 && !ConvertUtils.isBlank(usdTotalText)) {
                // With HTG 1250.5 and USD 40 the cell reads "HTG 1,250.50<br/> USD 40.00&nbsp;". A
                // zero total is left out.
                if(Double.compare(htgTotal, 0.0) != 0) {
                    sb.append("<br/> ");
                }
                sb.append(ConvertUtils.toString(Double.valueOf(usdTotal), Locale.US, "USD #,##0.00"));
            }
            // The trailing non-breaking space is added only when both currencies are shown.
            if(Double.compare(htgTotal, 0.0) != 0 && Double.compare(usdTotal, 0.0) != 0) {
                sb.append("&nbsp;");
            }
            sb.append("</b></td>\n<td colspan=\"2\">&nbsp;\n</td>\n</tr>");
            sb.append("\n<tr><td colspan=\"6\" height=\"3px\"></td></tr>");

            // Resetting lets the same decorator instance start from zero when the table is
            // rendered again.
            htgTotal = 0;
            usdTotal = 0;
        }

        return errorMarker + sb.toString();
    }
}
