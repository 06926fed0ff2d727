package zenterel.platform;

import org.zenterel.framework.core.DData;
import org.zenterel.framework.core.DList;

public class HtmlUtils {
    /**
     * A strip of tabs, one for each {label, code} row of tabs. A click on a tab calls the page's
     * script function fn with the tab's code; the tab whose code is ro's field value is marked
     * current. header picks the page's header strip, else a section strip.
     */
    public static String getTabList(DData ro, DList tabs, String fn, String field, boolean header) {
        StringBuilder html = new StringBuilder();
        html.append("<div class=\"").append(header ? "jskui_tab_header" : "jskui_tab").append("\">");
        for(Object row : tabs) {
            String[] tab = (String[]) row;
            html.append("<a href=\"#\"").append(ro.equals(field, tab[1]) ? " class=\"jskui_current\"" : "")
                .append(" onclick=\"").append(fn).append("('").append(tab[1]).append("'); return false;\">")
                .append(tab[0]).append("</a>");
        }
        return html.append("</div>").toString();
    }

    /** The same with the page's fn_tab function and j_tab field. */
    public static String getTabList(DData ro, DList tabs, boolean header) {
        return getTabList(ro, tabs, "fn_tab", "j_tab", header);
    }
}
