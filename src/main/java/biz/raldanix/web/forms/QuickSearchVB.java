/*
 * Holds the free text of a quick-search box, alongside a shared tag list filled once with three
 * entries and a shared suffix string.
 */
package biz.raldanix.web.forms;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.struts.action.ActionForm;

public final class QuickSearchVB extends ActionForm {
    public static Collection<String> TAGS = new ArrayList<String>();
    static {
        TAGS.add("ddn");
        TAGS.add("payroll");
        TAGS.add("fdp");
    }

    public static String SUFFIX = "+";

    String text;
    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }

}
