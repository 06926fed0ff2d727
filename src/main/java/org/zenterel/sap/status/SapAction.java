/*
 * Serves two SAP JCo status pages as HTML. The connection page reports the settings and pool
 * counters of the destination ZENTEREL_SAP. The schema page shows the parameter metadata of a
 * function the user enters by name. Both pages call SapBase.init before any lookup, build their
 * markup line by line in a Txt and hand it to toPrint. The schema page takes the map chosen by the
 * j_tab code from SapBase.meta, flattens it through getSchema into rows of thirteen columns and
 * renders them with rowspans, while a shared script and tab bar move between the two pages.
 */
package org.zenterel.sap.status;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import zenterel.platform.HtmlUtils;
import zenterel.platform.SystemChannel;

import org.zenterel.framework.core.CoreUtils;
import org.zenterel.framework.core.DData;
import org.zenterel.framework.core.DList;
import org.zenterel.framework.core.hs.Txt;
import org.zenterel.framework.web.annotation.Link;
import org.zenterel.platform.common.CommonUtils;
import org.zenterel.sap.core.SapBase;
import org.zenterel.sap.core.SapObject;

public class SapAction extends SystemChannel
{
    /**
     * Always returns true; nothing is prepared here before a request is handled.
     */
    public Boolean StartMethod()
    throws Exception
    {
        return new Boolean(true);
    }
    
    public void FinishMethod()
    throws Exception
    {
        
    }
    
    @Link("/jstarksap/index.do")
    public void doIndex() throws Exception
    {
        doJcoSchema();
    }
    
    
    // Script
    private String getScript()
    {
        // Builds the fn_cate script that both pages include: code A loads the connection page and
        // code B the schema page. These are the same codes getTab hands out, so the two lists must
        // change together.
        Txt txt = new Txt();
        
        txt.a("    function fn_cate(j_cate)");
        txt.a("    {");
        txt.a("        if(j_cate=='A'){document.location = jskfn_open_url(\"/jstarksap/jco_conn.do\");}");
        txt.a("        else if(j_cate=='B'){document.location = jskfn_open_url(\"/jstarksap/jco_schema.do\");}");
        txt.a("    };");
        
        return txt.toString();
    }
    
    
    // Tab Category
    private String getTab()
    {
        // getTabList receives the script function name fn_cate and the key j_cate, which is why
        // each page sets j_cate to its own code just before calling this method.
        DList catelist = new DList();
        catelist.add(new String[]{ "Connection", "A" });
        catelist.add(new String[]{ "Schema", "B" });
        
        return HtmlUtils.getTabList(ro, catelist, "fn_cate", "j_cate", true);
    }
    
    
    // Escapes a request value for use inside HTML attribute values
    private static String escapeHtml(String value)
    {
        // A null request value is returned unchanged instead of being turned into an empty string.
        if(value == null)
        {
            return null;
        }
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again. For example, "<" becomes "&lt;" and not "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
    
    
    @Link("/jstarksap/jco_conn.do")
    public void doJcoConn()
    throws Exception
    {
        // Runs before the destination lookup so "ZENTEREL_SAP" is looked up after SapBase has been
        // initialised.
        SapBase.init();
        JCoDestination jco_destination = JCoDestinationManager.getDestination("ZENTEREL_SAP");
        JCoDestinationMonitor jcom = jco_destination.getMonitor();
        
        // Each value set here under a name is read back by that same name when the table rows
        // below are built, so the two lists of names must stay aligned.
        ro.set("ApplicationServerHost", jco_destination.getApplicationServerHost());
        ro.set("Client", jco_destination.getClient());
        ro.set("RepositoryUser", jco_destination.getRepositoryUser());
        ro.set("ExpirationCheckPeriod", jco_destination.getExpirationCheckPeriod());
        ro.set("ExpirationTime", jco_destination.getExpirationTime());
        ro.set("MaxGetClientTime", jco_destination.getMaxGetClientTime());
        // From here on the figures come from the destination monitor and describe the connection
        // pool, not the destination settings.
        ro.set("PeakLimit", jcom.getPeakLimit());
        ro.set("PoolCapacity", jcom.getPoolCapacity());
        ro.set("MaxUsedCount", jcom.getMaxUsedCount());
        ro.set("PooledConnectionCount", jcom.getPooledConnectionCount());
        ro.set("UsedConnectionCount", jcom.getUsedConnectionCount());
        ro.set("WaitingThreadCount", jcom.getWaitingThreadCount());
        // A new SimpleDateFormat is created per request because the class keeps mutable state and
        // is not thread-safe. The millisecond timestamp is shown in the JVM's default time zone
        // using the pattern yyyy-MM-dd HH:mm:ss.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ro.set("LastActivityTimestamp", formatter.format(new Date(jcom.getLastActivityTimestamp())));
        
        // --------------------------------------------------------------------
        // html
        // --------------------------------------------------------------------
        Txt txt = new Txt();
        
        txt.a("<!DOCTYPE html>");
        txt.a("<html lang=\"ko\">");
        txt.a("<head>");
        txt.a(CommonUtils.getHeader(ro));
        txt.a("<script type=\"text/javascript\">");
        txt.a("    window.onload = function()");
        txt.a("    {");
        // Notifies the parent frame that loading finished; the try keeps the page working when it
        // is opened without such a parent or function.
        txt.a("        try{parent.jskfn_offloading();}catch(e){}");
        txt.a("    };");
        txt.a("    window.onerror = function(msg,url,line)");
        txt.a("    {");
        txt.a("        try{jskfn_error(msg,url,line);}catch(e){}");
        txt.a("    };");
        txt.a("    function fn_change()");
        txt.a("    {");
        // Refresh resubmits the form to this same address, which runs doJcoConn again and reads
        // fresh values from the destination and its monitor.
        txt.a("        document.jskform.action = jskfn_open_url(\"/jstarksap/jco_conn.do\");");
        txt.a("        jskfn_document(document.jskform);");
        txt.a("    };");
        txt.a(getScript());
        txt.a("</script>");
        txt.a("</head>");
        txt.a("<body>");
        txt.a("<form name=\"jskform\" method=\"post\" action=\"\">");
        txt.a("<input name=\"jskid_submitblock\" id=\"jskid_submitblock\" style=\"display:none;\" />");
        txt.a("<div class=\"jskui_header\">");
        // Marks Connection as the current tab for the getTab call that follows.
        ro.set("j_cate", "A");
        txt.a(getTab());
        txt.a("</div>");
        txt.a("<div class=\"jskui_main\">");
        txt.a("    <div class=\"jskui_button_bar\">");
        txt.a("    <button type=\"button\" onclick=\"fn_change(); return false;\">Refresh</button>");
        txt.a("    </div>");
        txt.a("    <div class=\"jskui_group\">");
        txt.a("    <table class=\"jskui_table jskui_nostripe_y\">");
        txt.a("    <tr>");
        txt.a("    <th class=\"jskui_left\">ApplicationServerHost</th>");
        txt.a("    <td class=\"jskui_left\">" + ro.getString("ApplicationServerHost") + "</td>");
        txt.a("    </tr>");
        txt.a("    <tr>");
        txt.a("    <th class=\"jskui_left\">Client</th>");
        txt.a("    <td class=\"jskui_left\">" + ro.getString("Client") + "</td>");
        txt.a("    </tr>");
        txt.a("    <tr>");
        txt.a("    <th class=\"jskui_left\">Repository User</th>");
        txt.a("    <td class=\"jskui_left\">" + ro.getString("RepositoryUser") + "</td>");
        txt.a("    </tr>");
        txt.a("    <tr>");
        txt.a("    <th class=\"jskui_left\">Expiration Check Period</th>");
        txt.a("    <td class=\"jskui_left\">" + ro.getString("ExpirationCheckPeriod") + "</td>");
        txt.a("    </tr>");
        txt.a("    <tr>");
        txt.a("    <th class=\"jskui_left\">Expiration Time</th>");
        txt.a("    <td class=\"jskui_left\">" + ro.getString("ExpirationTime") + "</td>");
        txt.a("    </tr>");
        txt.a("    <tr>");
        txt.a("    <th class=\"jskui_left\">Max Get Client Time</th>");
        txt.a("    <td class=\"jskui_left\">" + ro.getString("MaxGetClientTime") + "</td>");
        txt.a("    </tr>");
        txt.a("    <tr>");
        txt.a("    <th class=\"jskui_left\">Peak Limit</th>");
        txt.a("    <td class=\"jskui_left\">" + ro.getString("PeakLimit") + "</td>");
        txt.a("    </tr>");
        txt.a("    <tr>");
        txt.a("    <th class=\"jskui_left\">Pool Capacity</th>");
        txt.a("    <td class=\"jskui_left\">" + ro.getString("PoolCapacity") + "</td>");
        txt.a("    </tr>");
        txt.a("    <tr>");
        txt.a("    <th class=\"jskui_left\">Max Used Count</th>");
        txt.a("    <td class=\"jskui_left\">" + ro.getString("MaxUsedCount") + "</td>");
        txt.a("    </tr>");
        txt.a("    <tr>");
        txt.a("    <th class=\"jskui_left\">Pooled Connection Count</th>");
        txt.a("    <td class=\"jskui_left\">" + ro.getString("PooledConnectionCount") + "</td>");
        txt.a("    </tr>");
        txt.a("    <tr>");
        txt.a("    <th class=\"jskui_left\">Used Connection Count</th>");
        txt.a("    <td class=\"jskui_left\">" + ro.getString("UsedConnectionCount") + "</td>");
        txt.a("    </tr>");
        txt.a("    <tr>");
        txt.a("    <th class=\"jskui_left\">Waiting Thread Count</th>");
        txt.a("    <td class=\"jskui_left\">" + ro.getString("WaitingThreadCount") + "</td>");
        txt.a("    </tr>");
        txt.a("    <tr>");
        txt.a("    <th class=\"jskui_left\">Last Activity Timestamp</th>");
        txt.a("    <td class=\"jskui_left\">" + ro.getString("LastActivityTimestamp") + "</td>");
        txt.a("    </tr>");
        txt.a("    </table>");
        txt.a("    </div>");
        txt.a("</div>");
        txt.a("</form>");
        txt.a("</body>");
        txt.a("</html>");
        
        this.toPrint(txt);
    }
    
    
    
    
    @Link("/jstarksap/jco_schema.do")
    public void doJcoSchema()
    throws Exception
    {
        // Initialises SapBase before meta is called below, and runs even when no function name was
        // given.
        SapBase.init();
        // With no tab chosen, the Import tab is used, so a first visit lists import parameters.
        ro.setDefault("j_tab", "I");
        
        DList list = new DList();
        
        // When no function name is present, no metadata is fetched and the list stays empty, so
        // the result table shows only its header row.
        if(!ro.nullString("functionName"))
        {
            SapObject jcomap = SapBase.meta(ro.getString("functionName"));
            
            // Each tab code picks one map of the returned SapObject. Exceptions have no tab, and
            // any other code leaves the list empty.
            if(ro.equals("j_tab", "I"))
            {  
                list = getSchema(jcomap.getImport());
            }
            else if(ro.equals("j_tab","E"))
            {  
                list = getSchema(jcomap.getExport());
            }
            else if(ro.equals("j_tab","C"))
            {   
                list = getSchema(jcomap.getChanging());
            }
            else if(ro.equals("j_tab","T"))
            {  
                list = getSchema(jcomap.getTables());
            }
        }
        
        // --------------------------------------------------------------------
        // html
        // --------------------------------------------------------------------
        Txt txt = new Txt();
        
        txt.a("<!DOCTYPE html>");
        txt.a("<html lang=\"ko\">");
        txt.a("<head>");
        txt.a(CommonUtils.getHeader(ro));
        
        txt.a("<script type=\"text/javascript\">");
        txt.a("    window.onload = function()");
        txt.a("    {");
        txt.a("        try{parent.jskfn_offloading();}catch(e){}");
        txt.a("    };");
        txt.a("    window.onerror = function(msg,url,line)");
        txt.a("    {");
        txt.a("        try{jskfn_error(msg,url,line);}catch(e){}");
        txt.a("    };");
        txt.a("    function fn_search()");
        txt.a("    {");
        txt.a("        document.jskform.action = jskfn_open_url(\"/jstarksap/jco_schema.do\");");
        txt.a("        jskfn_document(document.jskform);");
        txt.a("    };");
        // fn_tab writes the chosen code into the hidden j_tab field and resubmits, so switching
        // tabs is a new request that runs this method with the new code.
        txt.a("    function fn_tab(j_tab)");
        txt.a("    {");
        txt.a("        jskfn.getId(\"j_tab\").value=j_tab;");
        txt.a("        fn_search();");
        txt.a("    };");
        // Closes the top-level window; its button is emitted only when ispopup equals true.
        txt.a("    function fn_close()");
        txt.a("    {");
        txt.a("        top.close();");
        txt.a("    };");
        txt.a(getScript());
        txt.a("</script>");
        
        txt.a("</head>");
        txt.a("<body>");
        txt.a("<form name=\"jskform\" method=\"post\" action=\"\">");
        txt.a("<input name=\"jskid_submitblock\" id=\"jskid_submitblock\" style=\"display:none;\" />");
        // The current tab and the popup flag are echoed into hidden fields so they survive every
        // resubmit. Both are escaped because they come straight from the request.
        txt.a("<input type=\"hidden\" name=\"j_tab\" id=\"j_tab\" value=\"" + escapeHtml(ro.getString("j_tab")) + "\" />");
        txt.a("<input type=\"hidden\" name=\"ispopup\" id=\"ispopup\" value=\"" + escapeHtml(ro.getString("ispopup")) + "\" />");
        txt.a("<div class=\"jskui_header\">");
        // Marks Schema as the current tab for the getTab call that follows.
        ro.set("j_cate", "B");
        txt.a(getTab());
        txt.a("</div>");
        txt.a("<div class=\"jskui_main\">");
        txt.a("    <div class=\"jskui_button_bar\">");
        txt.a("    <button type=\"button\" onclick=\"fn_search(); return false;\">Search</button>");
        if(ro.equals("ispopup", "true"))
        {
            txt.a("    <button type=\"button\" onclick=\"fn_close(); return false;\">Close</button>");
        }
        txt.a("    </div>");
        txt.a("    <div class=\"jskui_group\">");
        txt.a("    <table class=\"jskui_search jskui_nostripe_y\">");
        txt.a("    <tr>");
        txt.a("    <th width=\"100\">Function Name</th>");
        txt.a("    <td><input type=\"text\" name=\"functionName\" id=\"functionName\" style=\"width:100%\" value=\"" + escapeHtml(ro.getString("functionName")) + "\" /></td>");
        txt.a("    </tr>");
        txt.a("    </table>");
        txt.a("    </div>");
        txt.a("    <div class=\"jskui_group\">");
        
        // These codes must match the j_tab branches near the top of this method, or a tab will
        // select no map.
        DList tablist = new DList();
        tablist.add(new String[]{ "Import", "I" });
        tablist.add(new String[]{ "Export", "E" });
        tablist.add(new String[]{ "Changing", "C" });
        tablist.add(new String[]{ "Tables", "T" });
        txt.a(HtmlUtils.getTabList(ro, tablist, false));
        
        // The first seven columns describe the parameter and the last six describe one field of a
        // structure or table parameter. Rows for plain parameters leave the field columns empty.
        txt.a("    <table class=\"jskui_table jskui_nostripe_x\">");
        txt.a("    <tr>");
        txt.a("    <th width=\"150\">Parameter Name</th>");
        txt.a("    <th width=\"100\">Type</th>");
        txt.a("    <th width=\"60\">Length</th>");
        txt.a("    <th>Description</th>");
        txt.a("    <th width=\"35\" title=\"Is Optional\">O</th>");
        txt.a("    <th width=\"35\" title=\"Is Structure\">S</th>");
        txt.a("    <th width=\"35\" title=\"Is Table\">T</th>");
        txt.a("    <th width=\"150\">Field Name</th>");
        txt.a("    <th width=\"100\">Type</th>");
        txt.a("    <th width=\"60\">Length</th>");
        txt.a("    <th>Description</th>");
        txt.a("    <th width=\"35\" title=\"Is Structure\">S</th>");
        txt.a("    <th width=\"35\" title=\"Is Table\">T</th>");
        txt.a("    </tr>");
        
        // setRow is given col1, the parameter-name column, which getSchema writes on every row of
        // a parameter.
        list.setRow(new String[]{ "col1" });
        
        while(list.next())
        {
            txt.a("    <tr>");
            
            // getSchema repeats the seven parameter values on every field row of the same
            // parameter. The parameter cells are written only when isRow(0) holds, spanning
            // getRow(0) rows, so the other rows of a group emit only the six field cells.
            if(list.isRow(0))
            {
                txt.a("        <td class=\"jskui_left\" rowspan=\"" + list.getRow(0) + "\">" + list.getString("col1") + "</td>");
                txt.a("        <td rowspan=\"" + list.getRow(0) + "\">" + list.getString("col2") + "</td>");
                txt.a("        <td class=\"jskui_right\" rowspan=\"" + list.getRow(0) + "\">" + list.getString("col3") + "</td>");
                txt.a("        <td class=\"jskui_left\" rowspan=\"" + list.getRow(0) + "\">" + list.getString("col4") + "</td>");
                // A flag shows X only when its stored text is exactly true; any other value,
                // including empty, leaves the cell blank.
                txt.a("        <td rowspan=\"" + list.getRow(0) + "\">" + (list.equals("col5", "true")?"X":"") + "</td>");
                txt.a("        <td rowspan=\"" + list.getRow(0) + "\">" + (list.equals("col6", "true")?"X":"") + "</td>");
                txt.a("        <td rowspan=\"" + list.getRow(0) + "\">" + (list.equals("col7", "true")?"X":"") + "</td>");
            }
            txt.a("        <td class=\"jskui_left\" style=\"border-left-width:1px !important;\">" + list.getString("col8") + "</td>");
            txt.a("        <td>" + list.getString("col9") + "</td>");
            txt.a("        <td class=\"jskui_right\">" + list.getString("col10") + "</td>");
            txt.a("        <td class=\"jskui_left\">" + list.getString("col11") + "</td>");
            txt.a("        <td>" + (list.equals("col12", "true")?"X":"") + "</td>");
            txt.a("        <td>" + (list.equals("col13", "true")?"X":"") + "</td>");
            txt.a("    </tr>");
        }
        
        txt.a("    </table>");
        
        txt.a("    </div>");
        txt.a("</div>");
        txt.a("</form>");
        txt.a("</body>");
        txt.a("</html>");
        
        this.toPrint(txt);
    }
    
    /**
     * Turns a parameter map into one row per plain parameter and one row per field of each
     * structure or table parameter. The parameter's name, type, length, description and flags go
     * into col1 to col7, and the field's go into col8 to col13. Rows follow the map's iteration
     * order, which for SapObject's LinkedHashMaps is the order the parameters were added.
     */
    private DList getSchema(HashMap lhm)
    {
        DList list = new DList();
        
        Set set = lhm.keySet();
        Iterator keys = set.iterator();
        
        String key = "";
        String key2 = "";
        
        HashMap hdata;
        HashMap mdata;
        HashMap sdata;
        
        if(keys != null)
        {
            // These hold the current parameter's header values; all seven are reassigned for each
            // key before use, so nothing carries over between parameters.
            String col1 = "";
            String col2 = "";
            String col3 = "";
            String col4 = "";
            String col5 = "";
            String col6 = "";
            String col7 = "";
            
            while(keys.hasNext())
            {
                key = (String)(keys.next());
                // Each entry value is expected to be a HashMap keyed by meta names such as
                // metaName and metaType.
                hdata = (HashMap)(lhm.get(key));
                // Header
                col1 = CoreUtils.toString(hdata.get("metaName"));
                col2 = CoreUtils.toString(hdata.get("metaType"));
                col3 = CoreUtils.toString(hdata.get("metaLen"));
                col4 = CoreUtils.toString(hdata.get("metaDesc"));
                col5 = CoreUtils.toString(hdata.get("metaOpt"));
                col6 = CoreUtils.toString(hdata.get("metaIsStructure"));
                col7 = CoreUtils.toString(hdata.get("metaIsTable"));
                
                // A parameter counts as plain unless metaIsTable or metaIsStructure reads true.
                // metaIsTable must be present because toString is called on it, and
                // metaIsStructure is read only when metaIsTable is not true.
                if(!(hdata.get("metaIsTable").toString().equals("true") || hdata.get("metaIsStructure").toString().equals("true")) )
                {
                    DData ddata = new DData();
                    ddata.set("col1", col1);
                    ddata.set("col2", col2);
                    ddata.set("col3", col3);
                    ddata.set("col4", col4);
                    ddata.set("col5", col5);
                    ddata.set("col6", col6);
                    ddata.set("col7", col7);
                    // Plain parameters have no fields, so col8 to col13 are empty strings and the
                    // field flag cells render blank.
                    ddata.set("col8", "");
                    ddata.set("col9", "");
                    ddata.set("col10", "");
                    ddata.set("col11", "");
                    ddata.set("col12", "");
                    ddata.set("col13", "");
                    
                    list.add(ddata);
                    
                    continue;
                }
                else
                {
                    // Field metadata sits inside the parameter's own map under its key plus
                    // _metadata; for example, a parameter stored as ET_ITEMS keeps it under
                    // ET_ITEMS_metadata. A structure or table whose field map is empty adds no row
                    // at all.
                    mdata = (HashMap)(hdata.get(key + "_metadata"));
                    Set set2 = mdata.keySet();
                    Iterator keys2 = set2.iterator();
                    
                    if(keys2 != null)
                    {
                        while(keys2.hasNext())
                        {
                            key2 = (String)(keys2.next());
                            
                            sdata = (HashMap)(mdata.get(key2));
                            
                            DData ddata = new DData();
                            ddata.set("col1", col1);
                            ddata.set("col2", col2);
                            ddata.set("col3", col3);
                            ddata.set("col4", col4);
                            ddata.set("col5", col5);
                            ddata.set("col6", col6);
                            ddata.set("col7", col7);
                            // Field values are stored as the map returns them, not passed through
                            // CoreUtils.toString as the header values are.
                            ddata.set("col8", sdata.get("metaName"));
                            ddata.set("col9", sdata.get("metaType"));
                            ddata.set("col10", sdata.get("metaLen"));
                            ddata.set("col11", sdata.get("metaDesc"));
                            ddata.set("col12", sdata.get("metaIsStructure"));
                            ddata.set("col13", sdata.get("metaIsTable"));
                            
                            list.add(ddata);
                        }
                    }
                }
                
            }
        }
        
        return list;
    }
}
