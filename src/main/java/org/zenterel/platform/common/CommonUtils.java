/*
 * Gives the fixed content that pages put in their head: a UTF-8 charset, the page title, the
 * jskui_ style rules and a small script. The text is the same on every call, its pieces joined
 * with newlines, so renaming a class here means renaming it in the markup that uses it, such as
 * the jskui_current mark that HtmlUtils.getTabList puts on the current tab.
 */
package org.zenterel.platform.common;

import org.zenterel.framework.core.DData;

public class CommonUtils {
    /**
     * The page head's content: charset, title, the styles of the jskui_ classes and the script
     * functions that the pages call.
     */
    public static String getHeader(DData ro) {
        // Table cells are centered by default, and jskui_left or jskui_right override that for one
        // cell. A current tab is white on dark in the header strip and dark-filled in a section
        // strip. jskfn_open_url gives its url back unchanged, and jskfn_document submits the form
        // passed to it.
        return String.join("\n",
            "<meta charset=\"UTF-8\" />",
            "<title>SAP Connection</title>",
            "<style type=\"text/css\">",
            "    body{font-family:sans-serif;font-size:13px;margin:0;}",
            "    .jskui_header{background:#2f3e4e;padding:6px 10px 0;}",
            "    .jskui_main{padding:10px;}",
            "    .jskui_button_bar{text-align:right;margin-bottom:8px;}",
            "    .jskui_group{margin-bottom:10px;}",
            "    .jskui_table,.jskui_search{border-collapse:collapse;width:100%;}",
            "    .jskui_table th,.jskui_table td,.jskui_search th,.jskui_search td{border:1px solid #c8ccd0;padding:4px 6px;text-align:center;}",
            "    .jskui_table th,.jskui_search th{background:#eef1f4;}",
            "    .jskui_table .jskui_left,.jskui_search .jskui_left{text-align:left;}",
            "    .jskui_table .jskui_right{text-align:right;}",
            "    .jskui_tab_header a,.jskui_tab a{display:inline-block;padding:6px 14px;text-decoration:none;}",
            "    .jskui_tab_header a{color:#cfd8e0;}",
            "    .jskui_tab_header a.jskui_current{color:#2f3e4e;background:#fff;}",
            "    .jskui_tab{border-bottom:2px solid #2f3e4e;margin-bottom:6px;}",
            "    .jskui_tab a{color:#2f3e4e;}",
            "    .jskui_tab a.jskui_current{color:#fff;background:#2f3e4e;}",
            "</style>",
            "<script type=\"text/javascript\">",
            "    function jskfn_open_url(url){ return url; }",
            "    function jskfn_document(form){ form.submit(); }",
            "    var jskfn = { getId: function(id){ return document.getElementById(id); } };",
            "</script>");
    }
}
