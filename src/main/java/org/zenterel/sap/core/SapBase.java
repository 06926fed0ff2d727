/*
 * Calls remote-enabled SAP function modules through the JCo library and copies data between plain
 * Java maps and JCo parameter lists. The static fields hold settings loaded once by init(), which
 * also writes the destination properties file that every later getDestination lookup reads, so
 * init must succeed before execute or meta can connect. execute fills the import, changing and
 * tables lists from the caller's SapObject, runs the function, copies export, changing, tables and
 * exception data into a new SapObject, and logs by flags, elapsed time and row counts. meta
 * returns a description of a function's parameters instead of running it.
 */
package org.zenterel.sap.core;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;

import org.zenterel.framework.core.CoreUtils;
import org.zenterel.framework.core.JConfigEx;
import org.zenterel.framework.core.JLog;
import org.zenterel.framework.core.hs.EData;
import org.zenterel.framework.core.hs.PerformanceAgent;
import org.zenterel.framework.core.hs.TrackingMap;
import org.zenterel.framework.core.hs.TrackingSequence;
import org.zenterel.framework.core.hs.TrackingThread;

/**
 * All state is static and shared by every caller; the fields keep their initializer values until
 * init() has overwritten them from the "sap" configuration.
 */
public class SapBase {
    /**
     * Enables the info log only when a caller also passes log=true to execute or executeAll.
     */
    private static boolean sap_log = true;
    /**
     * When true, every successful call is written to the info log, whatever the caller's log
     * argument.
     */
    private static boolean sap_all_log = false;
    /**
     * When true, a call is also logged if its function name has an entry in PerformanceAgent's
     * query trace map.
     */
    private static boolean sap_trace = true;
    /**
     * When true, execute and meta first poll the pool monitor until at least 10 connections are
     * free; when false, they connect at once.
     */
    private static boolean pool_wait = false;
    /**
     * Elapsed time in milliseconds at or above which a call is logged as a warning. Example: with
     * 1000, a call taking 1000 ms warns and one taking 999 ms does not.
     */
    private static int execute_max_time = 1000;
    /**
     * Row count above which a returned table triggers a warning; 0 turns the check off.
     */
    private static int warn_row_count = 0;
    /**
     * Maximum number of rows copied per returned table by execute; 0 means no limit, and
     * executeAll always ignores it.
     */
    private static int max_row_count = 0;
    /**
     * Index into the stack trace that names the calling program. Element 0 is the private execute,
     * 1 is the public overload, and 2 is the method that called that overload.
     */
    private static int stack_num = 2;
    /**
     * Set only after a successful init, so a failed attempt can be repeated.
     */
    private static boolean sap_init = false;
    
    static {
        // Loads settings when the class is first used. An exception here is dropped, which leaves
        // sap_init false so a later explicit init() call tries again and rethrows any failure.
        try {
            SapBase.init();
        } catch (Exception ex) {
        }
    }
    
    /**
     * Reads the settings and writes the destination file on the first successful call only. Later
     * calls return at once because of sap_init.
     */
    public static void init() throws Exception {
        try {
            if(!SapBase.sap_init) {
                String excode = "sap";
                JConfigEx pm = JConfigEx.getInstance(excode);
                
                // Each setting is read from the "sap" section through JConfigEx, which replaces
                // the class's initializer defaults.
                SapBase.sap_log = pm.getBoolean(excode, "sap_log");
                SapBase.sap_all_log = pm.getBoolean(excode, "sap_all_log");
                SapBase.sap_trace = pm.getBoolean(excode, "sap_trace");
                SapBase.execute_max_time = pm.getInt(excode, "execute_max_time");
                SapBase.pool_wait = pm.getBoolean(excode, "pool_wait");
                SapBase.warn_row_count = pm.getInt(excode, "warn_row_count");
                SapBase.max_row_count = pm.getInt(excode, "max_row_count");
                
                // The destination file has to exist before sap_init is set, so a failure here
                // leaves the class uninitialized rather than marked ready.
                SapBase.createDestination();
                SapBase.sap_init = true;

                String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                JLog.info("∵"+timestamp+"ㆍJSTARKFRAMEWORK SAP CONNECTION INIT");
            }
        } catch(Exception ex) {
            // On failure, logs a timestamped error line and rethrows the original exception
            // unchanged.
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            JLog.err("∵"+timestamp+"ㆍJSTARKFRAMEWORK SAP CONNECTION ERROR");
            throw ex;
        }
    }
    
    /**
     * Builds the JCo client properties for host, system number, client, user, password and
     * language from configuration and hands them to the file writer.
     */
    private static void createDestination() throws Exception {
        String excode = "sap";
        JConfigEx pm = JConfigEx.getInstance(excode);
        
        // Pool sizing is added only when SAP.pool is true; otherwise the properties carry no pool
        // capacity or peak limit.
        boolean pool = pm.getBoolean(excode, "SAP.pool");
        Properties sap_properties = new Properties();
        sap_properties.setProperty("jco.client.ashost", pm.getString(excode, "SAP.ashost"));
        sap_properties.setProperty("jco.client.sysnr", pm.getString(excode, "SAP.sysnr"));
        sap_properties.setProperty("jco.client.client", pm.getString(excode, "SAP.client"));
        sap_properties.setProperty("jco.client.user", pm.getString(excode, "SAP.user"));
        sap_properties.setProperty("jco.client.passwd", pm.getString(excode, "SAP.passwd"));
        sap_properties.setProperty("jco.client.lang", pm.getString(excode, "SAP.lang"));

        if(pool) {
            int pool_count = pm.getInt(excode, "pool_count");
            // A configured count below 30 is raised to 30. Example: 10 becomes 30, while 50 stays
            // 50.
            if(pool_count < 30) {
                pool_count = 30;
            }
            // Capacity and peak limit both get the same count, so the pool never opens more
            // connections than it keeps idle. The pool_wait check in execute compares against this
            // peak.
            sap_properties.setProperty("jco.destination.pool_capacity", CoreUtils.toString(pool_count));
            sap_properties.setProperty("jco.destination.peak_limit", CoreUtils.toString(pool_count));
        }
        
        SapBase.createDestinationDataFile(sap_properties);
    }
    
    /**
     * Writes the properties to the destination file, replacing any earlier content. Exceptions
     * from opening or writing propagate, and the finally block makes sure the stream is closed.
     */
    private static void createDestinationDataFile(Properties sap_properties) throws Exception {
        FileOutputStream fos = null;
        File destCfg = null;

        try {
            // The file name must be the destination name "ZENTEREL_SAP" plus ".jcoDestination".
            // Every getDestination("ZENTEREL_SAP") call is resolved from this file in the working
            // directory.
            destCfg = new File("ZENTEREL_SAP.jcoDestination");
            // Passing false truncates an existing file, so each init rewrites the settings in
            // full.
            fos = new FileOutputStream(destCfg, false);
            sap_properties.store(fos, "for tests only !");
            fos.close();
        } catch(Exception ex) {
            throw ex;
        } finally {
            try {
                if(fos != null) {
                    fos.close();
                }
            } catch(Exception ex) {}
        }
    }
    
    /**
     * Runs the function with the info log governed only by sap_all_log and sap_trace, and with
     * max_row_count applied to returned tables.
     */
    public static SapObject execute(String functionName, SapObject in_sapobj) throws Exception {
        return SapBase.execute(functionName, in_sapobj, false, false);
    }

    /**
     * Same as the two-argument form, but log=true also enables logging when sap_log is on.
     */
    public static SapObject execute(String functionName, SapObject in_sapobj, boolean log) throws Exception {
        return SapBase.execute(functionName, in_sapobj, log, false);
    }

    /**
     * Runs the function with no max_row_count cut-off on returned tables.
     */
    public static SapObject executeAll(String functionName, SapObject in_sapobj) throws Exception {
        return SapBase.execute(functionName, in_sapobj, false, true);
    }

    /**
     * Unlimited rows, plus caller-requested logging as in the three-argument execute.
     */
    public static SapObject executeAll(String functionName, SapObject in_sapobj, boolean log) throws Exception {
        return SapBase.execute(functionName, in_sapobj, log, true);
    }
    
    /**
     * Shared implementation: waits for pool capacity if configured, copies input maps into the JCo
     * function, executes it, then copies results back into a new SapObject. If no capacity frees
     * up, it returns that SapObject empty instead of throwing. Any exception during connection,
     * copying or execution is logged as a service error and rethrown.
     */
    private static SapObject execute(String functionName, SapObject in_sapobj, boolean log, boolean all) throws Exception {
        // Records the start of the connection phase; the finally block and the no-pass branch
        // below record its end.
        TrackingMap.capture("C", "S", "JCO", "ZENTEREL_SAP", "");

        SapObject out_sapobj = new SapObject();
        String program_name = "";
        String params = "";
        boolean sap_pass = false;

        try {
            // A new Throwable's stack begins at this method, so index stack_num picks out the
            // public overload's caller. Any failure here leaves program_name empty.
            StackTraceElement[] stacks = new Throwable().getStackTrace();
            StackTraceElement currentStack = stacks[stack_num];
            program_name = currentStack.getClassName()+"."+currentStack.getMethodName();
        } catch(Exception ex) {}

        // Without pool_wait the call goes ahead at once. Otherwise it checks the monitor up to 60
        // times, sleeping one second after each shortfall, so the wait is about one minute at
        // most.
        if(!SapBase.pool_wait) {
            sap_pass = true;
        } else {
            for(int i=0;i<60;i++) {
                // Once a check passes, the remaining loop rounds do nothing and no longer sleep.
                if(!sap_pass) {
                    JCoDestination jco_destination = JCoDestinationManager.getDestination("ZENTEREL_SAP");
                    JCoDestinationMonitor jco_monitor = jco_destination.getMonitor();
                    int peak = jco_monitor.getPeakLimit();
                    int used = jco_monitor.getUsedConnectionCount();
                    // At least 10 connections must be free. Example: peak 30 with 20 in use gives
                    // 10 and passes; with 25 in use it gives 5 and the loop sleeps.
                    if((peak - used) >= 10) {
                        sap_pass = true;
                    } else {
                        Thread.sleep(1000);
                    }
                }
            }
        }

        // If no capacity freed up within the loop, the method skips all JCo work and returns
        // out_sapobj empty.
        if(sap_pass) {
            JCoDestination jco_destination = null;
            JCoRepository jco_repository = null;
            JCoFunction jco_function = null;
            
            try {
                jco_destination = JCoDestinationManager.getDestination("ZENTEREL_SAP");
                jco_repository = jco_destination.getRepository();
                // Marks a connection as obtained for PerformanceAgent once the repository has been
                // fetched from the destination.
                PerformanceAgent.setDbConnection();
                TrackingMap.capture("C", "T", "JCO", "Connected", "");

                // Looks up the function's template in the repository and creates a fresh function
                // instance, so parameter values never carry over from earlier calls.
                jco_function = jco_repository.getFunctionTemplate(functionName).getFunction();
                // The parameter dump is built before any copying, so error and warning logs show
                // the caller's input even if a later step fails.
                params = SapBase.getParams(in_sapobj);
                
                // The caller's maps are keyed by parameter name. Table parameters must hold an
                // ArrayList of LinkedHashMap rows and structures a LinkedHashMap; any other type
                // fails the casts below with ClassCastException.
                LinkedHashMap in_import = in_sapobj.getImport();
                LinkedHashMap in_changing = in_sapobj.getChanging();
                LinkedHashMap in_tables = in_sapobj.getTables();

                // These are the live maps of the new SapObject, so entries added to them make up
                // the returned result.
                LinkedHashMap out_export = out_sapobj.getExport();
                LinkedHashMap out_changing = out_sapobj.getChanging();
                LinkedHashMap out_tables = out_sapobj.getTables();
                LinkedHashMap out_exceptions = out_sapobj.getExceptions();

                // Goes through the function's declared import parameters rather than the caller's
                // keys. Caller entries whose name is not declared are ignored.
                JCoParameterList iimports = jco_function.getImportParameterList();
                if(iimports != null) {
                    JCoListMetaData listMetaData = iimports.getListMetaData();
                    int fc = listMetaData.getFieldCount();
                    for(int i=0;i<fc;i++) {
                        String metaName = listMetaData.getName(i);
                        boolean metaStructure = listMetaData.isStructure(i);
                        boolean metaTable = listMetaData.isTable(i);

                        if(metaTable) {
                            JCoTable jcotable = iimports.getTable(metaName);
                            // A missing entry leaves the JCo table empty. Otherwise one row is
                            // appended for each list element.
                            ArrayList table_list = (ArrayList) in_import.get(metaName);
                            if(table_list != null) {
                                for(int j=0;j<table_list.size();j++) {
                                    // The row is appended before the null check, so a null list
                                    // element still produces an empty row and keeps row positions
                                    // aligned with the list.
                                    jcotable.appendRow();
                                    LinkedHashMap table_map = (LinkedHashMap) table_list.get(j);
                                    if(table_map != null) {
                                        Set set = table_map.keySet();
                                        Iterator keys = set.iterator();
                                        if(keys != null) {
                                            while(keys.hasNext()) {
                                                String key = (String) keys.next();
                                                // Each map key must be a field name of the table's
                                                // row type; values are passed to JCo as they are.
                                                jcotable.setValue(key, table_map.get(key));
                                            }
                                        }
                                    }
                                }
                            }
                        } else if(metaStructure) {
                            JCoStructure jcostructure = iimports.getStructure(metaName);
                            // A structure with no caller entry keeps whatever field values the new
                            // function instance started with.
                            LinkedHashMap table_map = (LinkedHashMap) in_import.get(metaName);
                            if(table_map != null) {
                                Set set = table_map.keySet();
                                Iterator keys = set.iterator();
                                if(keys != null) {
                                    while(keys.hasNext()) {
                                        String key = (String) keys.next();
                                        jcostructure.setValue(key, table_map.get(key));
                                    }
                                }
                            }
                        } else {
                            // Scalar imports take the caller's value directly, which is null when
                            // the caller supplied none.
                            iimports.setValue(metaName, in_import.get(metaName));
                        }
                    }
                }

                // The changing list is kept in this variable because it is read again after
                // execution to copy results out.
                JCoParameterList changings = jco_function.getChangingParameterList();
                if(changings != null) {
                    JCoListMetaData listMetaData = changings.getListMetaData();
                    int fc = listMetaData.getFieldCount();
                    for(int i=0;i<fc;i++) {
                        String metaName = listMetaData.getName(i);
                        boolean metaStructure = listMetaData.isStructure(i);
                        boolean metaTable = listMetaData.isTable(i);

                        if(metaTable) {
                            JCoTable jcotable = changings.getTable(metaName);
                            ArrayList table_list = (ArrayList) in_changing.get(metaName);
                            if(table_list != null) {
                                for(int j=0;j<table_list.size();j++) {
                                    jcotable.appendRow();
                                    LinkedHashMap table_map = (LinkedHashMap) table_list.get(j);
                                    if(table_map != null) {
                                        Set set = table_map.keySet();
                                        Iterator keys = set.iterator();
                                        if(keys != null) {
                                            while(keys.hasNext()) {
                                                String key = (String) keys.next();
                                                jcotable.setValue(key, table_map.get(key));
                                            }
                                        }
                                    }
                                }
                            }
                        } else if(metaStructure) {
                            JCoStructure jcostructure = changings.getStructure(metaName);
                            LinkedHashMap table_map = (LinkedHashMap) in_changing.get(metaName);
                            if(table_map != null) {
                                Set set = table_map.keySet();
                                Iterator keys = set.iterator();
                                if(keys != null) {
                                    while(keys.hasNext()) {
                                        String key = (String) keys.next();
                                        jcostructure.setValue(key, table_map.get(key));
                                    }
                                }
                            }
                        } else {
                            changings.setValue(metaName, in_changing.get(metaName));
                        }
                    }
                }
                    
                // Table parameters are filled in the same way as imports, and the list is kept for
                // reading back after the call.
                JCoParameterList tables = jco_function.getTableParameterList();
                if(tables != null) {
                    JCoListMetaData listMetaData = tables.getListMetaData();
                    int fc = listMetaData.getFieldCount();
                    for(int i=0;i<fc;i++) {
                        String metaName = listMetaData.getName(i);
                        boolean metaStructure = listMetaData.isStructure(i);
                        boolean metaTable = listMetaData.isTable(i);

                        if(metaTable) {
                            JCoTable jcotable = tables.getTable(metaName);
                            ArrayList table_list = (ArrayList) in_tables.get(metaName);
                            if(table_list != null) {
                                for(int j=0;j<table_list.size();j++) {
                                    jcotable.appendRow();
                                    LinkedHashMap table_map = (LinkedHashMap) table_list.get(j);
                                    if(table_map != null) {
                                        Set set = table_map.keySet();
                                        Iterator keys = set.iterator();
                                        if(keys != null) {
                                            while(keys.hasNext()) {
                                                String key = (String) keys.next();
                                                jcotable.setValue(key, table_map.get(key));
                                            }
                                        }
                                    }
                                }
                            }
                        } else if(metaStructure) {
                            JCoStructure jcostructure = tables.getStructure(metaName);
                            LinkedHashMap table_map = (LinkedHashMap) in_tables.get(metaName);
                            if(table_map != null) {
                                Set set = table_map.keySet();
                                Iterator keys = set.iterator();
                                if(keys != null) {
                                    while(keys.hasNext()) {
                                        String key = (String) keys.next();
                                        jcostructure.setValue(key, table_map.get(key));
                                    }
                                }
                            }
                        } else {
                            // A field in the tables list that is neither table nor structure is
                            // still set from the caller's tables map.
                            tables.setValue(metaName, in_tables.get(metaName));
                        }
                    }
                }

                // Only the remote execute call lies inside the timed interval; copying in and out
                // is not counted in the elapsed time.
                TrackingMap.capture("E", "S", "JCO", functionName, params);
                long tm_run = System.currentTimeMillis();
                jco_function.execute(jco_destination);
                long tm_return = System.currentTimeMillis();
                PerformanceAgent.setDbExecute();
                TrackingMap.capture("E", "E", "JCO", "", "");

                // Export results are converted back to plain Java values. Tables become lists of
                // maps, structures maps of strings, and scalars strings.
                JCoParameterList oexports = jco_function.getExportParameterList();
                if(oexports != null) {
                    JCoListMetaData listMetaData = oexports.getListMetaData();
                    int fc = listMetaData.getFieldCount();
                    for(int i=0;i<fc;i++) {
                        String metaName = listMetaData.getName(i);
                        boolean metaStructure = listMetaData.isStructure(i);
                        boolean metaTable = listMetaData.isTable(i);

                        if(metaTable) {
                            JCoTable jcotable = oexports.getTable(metaName);
                            // Empty tables are skipped because the do-while below reads a row
                            // before testing for more. As a result, a table with no rows has no
                            // key at all in the output.
                            if(jcotable.getNumRows() > 0) {
                                ArrayList table_list = new ArrayList<>();
                                boolean next_flag = true;
                                int next_cnt = 0;
                                // Each pass copies the current row's fields, then nextRow moves on
                                // and returns false after the last row, which ends the loop.
                                do {
                                    LinkedHashMap table_map = new LinkedHashMap<>();
                                    JCoFieldIterator keys = jcotable.getFieldIterator();
                                    if(keys != null) {
                                        while(keys.hasNextField()) {
                                            JCoField field = keys.nextField();
                                            // Fields of that type are copied with getByteArray
                                            // instead of getString; all other fields become
                                            // strings.
                                            if(field.getType() == 4) { // type 4 fields are kept as raw byte arrays
                                                table_map.put(field.getName(), field.getByteArray());
                                            } else {
                                                table_map.put(field.getName(), field.getString());
                                            }
                                        }
                                    }
                                    table_list.add(table_map);
                                    next_cnt++;
                                    // Example: with max_row_count 100 and a 250-row table, execute
                                    // stops after 100 rows, while executeAll copies all 250.
                                    if(!all) {
                                        if(SapBase.max_row_count != 0 && next_cnt >= SapBase.max_row_count) {
                                            next_flag = false;
                                        }
                                    }
                                } while(next_flag && jcotable.nextRow());
                                out_export.put(metaName, table_list);
                                // Compares the copied row count, not the table's full size.
                                // Example: with warn_row_count 100, 101 copied rows log a warning
                                // and 100 do not.
                                if(SapBase.warn_row_count != 0 && next_cnt > SapBase.warn_row_count) {
                                    PerformanceAgent.setDbWarning();
                                    executeLog(2, "SERVICE TIME WARNING", CoreUtils.getTime(), program_name, "", "", "JCO", functionName, 
                                    "WARN_ROW_COUNT["+metaName+"] : "+next_cnt +"\n\n" + params, "");
                                }
                            }
                        } else if(metaStructure) {
                            // Structure fields are always read with getString, without the
                            // byte-array branch used for table rows.
                            JCoStructure jcostructure = oexports.getStructure(metaName);
                            LinkedHashMap table_map = new LinkedHashMap<>();
                            JCoFieldIterator keys = jcostructure.getFieldIterator();
                            if(keys != null) {
                                while(keys.hasNextField()) {
                                    JCoField field = keys.nextField();
                                    table_map.put(field.getName(), field.getString());
                                }
                            }
                            out_export.put(metaName, table_map);
                        } else {
                            // Scalar exports are stored as strings using CoreUtils.toString.
                            out_export.put(metaName, CoreUtils.toString(oexports.getValue(metaName)));
                        }
                    }
                }
                
                // Reads the changing parameters back after execution, so the output holds the
                // values the function returned, not the caller's inputs.
                if(changings != null) {
                    JCoListMetaData listMetaData = changings.getListMetaData();
                    int fc = listMetaData.getFieldCount();
                    for(int i=0;i<fc;i++) {
                        String metaName = listMetaData.getName(i);
                        boolean metaStructure = listMetaData.isStructure(i);
                        boolean metaTable = listMetaData.isTable(i);

                        if(metaTable) {
                            JCoTable jcotable = changings.getTable(metaName);
                            if(jcotable.getNumRows() > 0) {
                                ArrayList table_list = new ArrayList<>();
                                boolean next_flag = true;
                                int next_cnt = 0;
                                do {
                                    LinkedHashMap table_map = new LinkedHashMap<>();
                                    JCoFieldIterator keys = jcotable.getFieldIterator();
                                    if(keys != null) {
                                        while(keys.hasNextField()) {
                                            JCoField field = keys.nextField();
                                            if(field.getType() == 4) { // type 4 fields are kept as raw byte arrays
                                                table_map.put(field.getName(), field.getByteArray());
                                            } else {
                                                table_map.put(field.getName(), field.getString());
                                            }
                                        }
                                    }
                                    table_list.add(table_map);
                                    next_cnt++;
                                    if(!all) {
                                        if(SapBase.max_row_count != 0 && next_cnt >= SapBase.max_row_count) {
                                            next_flag = false;
                                        }
                                    }
                                } while(next_flag && jcotable.nextRow());
                                out_changing.put(metaName, table_list);
                                if(SapBase.warn_row_count != 0 && next_cnt > SapBase.warn_row_count) {
                                    PerformanceAgent.setDbWarning();
                                    executeLog(2, "SERVICE TIME WARNING", CoreUtils.getTime(), program_name, "", "", "JCO", functionName, 
                                    "WARN_ROW_COUNT["+metaName+"] : "+next_cnt +"\n\n" + params, "");
                                }
                            }
                        } else if(metaStructure) {
                            JCoStructure jcostructure = changings.getStructure(metaName);
                            LinkedHashMap table_map = new LinkedHashMap<>();
                            JCoFieldIterator keys = jcostructure.getFieldIterator();
                            if(keys != null) {
                                while(keys.hasNextField()) {
                                    JCoField field = keys.nextField();
                                    table_map.put(field.getName(), field.getString());
                                }
                            }
                            out_changing.put(metaName, table_map);
                        } else {
                            out_changing.put(metaName, CoreUtils.toString(changings.getValue(metaName)));
                        }
                    }
                }

                // Table parameters are read back in the same way, including the same row cap and
                // row-count warning.
                if(tables != null) {
                    JCoListMetaData listMetaData = tables.getListMetaData();
                    int fc = listMetaData.getFieldCount();
                    for(int i=0;i<fc;i++) {
                        String metaName = listMetaData.getName(i);
                        boolean metaStructure = listMetaData.isStructure(i);
                        boolean metaTable = listMetaData.isTable(i);

                        if(metaTable) {
                            JCoTable jcotable = tables.getTable(metaName);
                            if(jcotable.getNumRows() > 0) {
                                ArrayList table_list = new ArrayList<>();
                                boolean next_flag = true;
                                int next_cnt = 0;
                                do {
                                    LinkedHashMap table_map = new LinkedHashMap<>();
                                    JCoFieldIterator keys = jcotable.getFieldIterator();
                                    if(keys != null) {
                                        while(keys.hasNextField()) {
                                            JCoField field = keys.nextField();
                                            if(field.getType() == 4) { // type 4 fields are kept as raw byte arrays
                                                table_map.put(field.getName(), field.getByteArray());
                                            } else {
                                                table_map.put(field.getName(), field.getString());
                                            }
                                        }
                                    }
                                    table_list.add(table_map);
                                    next_cnt++;
                                    if(!all) {
                                        if(SapBase.max_row_count != 0 && next_cnt >= SapBase.max_row_count) {
                                            next_flag = false;
                                        }
                                    }
                                } while(next_flag && jcotable.nextRow());
                                out_tables.put(metaName, table_list);
                                if(SapBase.warn_row_count != 0 && next_cnt > SapBase.warn_row_count) {
                                    PerformanceAgent.setDbWarning();
                                    executeLog(2, "SERVICE TIME WARNING", CoreUtils.getTime(), program_name, "", "", "JCO", functionName, 
                                    "WARN_ROW_COUNT["+metaName+"] : "+next_cnt +"\n\n" + params, "");
                                }
                            }
                        } else if(metaStructure) {
                            JCoStructure jcostructure = tables.getStructure(metaName);
                            LinkedHashMap table_map = new LinkedHashMap<>();
                            JCoFieldIterator keys = jcostructure.getFieldIterator();
                            if(keys != null) {
                                while(keys.hasNextField()) {
                                    JCoField field = keys.nextField();
                                    table_map.put(field.getName(), field.getString());
                                }
                            }
                            out_tables.put(metaName, table_map);
                        } else {
                            out_tables.put(metaName, CoreUtils.toString(tables.getValue(metaName)));
                        }
                    }
                }
            
                // Each AbapException in the function's exception list becomes a map holding only
                // its message, and the list is stored under the key "exceptions".
                AbapException[] oexceptions = jco_function.getExceptionList();
                if(oexceptions != null) {
                    ArrayList elist = new ArrayList<>();
                    for(int i=0;i<oexceptions.length;i++) {
                        LinkedHashMap emap = new LinkedHashMap<>();
                        emap.put("message", oexceptions[i].getMessage());
                        elist.add(emap);
                    }
                    out_exceptions.put("exceptions", elist);
                }
            
                // Elapsed milliseconds of the remote call alone, used for both the info log and
                // the slow-call warning.
                long atm_run = (tm_return - tm_run);
                boolean log_flag = false;

                // Any one of the three conditions below turns on the info log: the caller asked
                // and sap_log is on, sap_all_log is on, or sap_trace is on with the function
                // listed in the trace map.
                if(log) {
                    if(SapBase.sap_log) {
                        log_flag = true;
                    }
                }

                if(SapBase.sap_all_log) {
                    log_flag = true;
                }

                if(SapBase.sap_trace) {
                    if(PerformanceAgent.getQueryTraceMap().get(functionName) != null) {
                        // The trace map entry is updated through setQueryTraceAdd each time a
                        // traced function is logged.
                        PerformanceAgent.setQueryTraceAdd(functionName);
                        log_flag = true;
                    }
                }

                if(log_flag) {
                    executeLog(1, "DB LOG", CoreUtils.getTime(), program_name, CoreUtils.toString(atm_run), "", "JCO", functionName, params, "");
                }

                // The slow-call warning is independent of log_flag, so it is written even when
                // info logging is off.
                if(atm_run >= SapBase.execute_max_time) {
                    PerformanceAgent.setDbWarning();
                    executeLog(2, "SERVICE TIME WARNING", CoreUtils.getTime(), program_name, CoreUtils.toString(atm_run), "", "JCO", functionName, params, "");
                }
            } catch(Exception ex) {
                // The error log includes the parameter dump when it was built before the failure.
                // The exception is then rethrown, so the caller never receives a partly filled
                // result.
                executeLog(3, "SERVICE ERROR", CoreUtils.getTime(), program_name, "", "", "JCO", functionName, params, ex.getMessage());
                throw ex;
            } finally {
                // Runs on success and on failure to close the connection phase opened at the start
                // of the method.
                TrackingMap.capture("C", "E", "JCO", "", "");
            }
        } else {
            // Records that the call was skipped for lack of pool capacity.
            TrackingMap.capture("C", "F", "JCO", "", "");
        }

        // The result is returned empty either because capacity was lacking or because the function
        // returned nothing.
        return out_sapobj;
    }

    /**
     * Packs one log record into an EData and routes it to JLog by type. Type 1 goes to info, 2 to
     * warn and 3 to err; any other type writes nothing.
     */
    private static void executeLog(int type, String zenterel_log_type, String zenterel_log_time, String zenterel_log_program, String zenterel_log_elapsed,
    String zenterel_log_query_key, String zenterel_log_query_name, String zenterel_log_query, String zenterel_log_query_params, String zenterel_log_msg) throws Exception {
        // Each record gets a fresh sequence key with the "JD_" prefix from TrackingSequence.
        String zenterel_log_key = TrackingSequence.getSequence("JD_");

        EData edata = new EData();
        edata.set("zenterel_log_key", zenterel_log_key);
        edata.set("zenterel_log_type", zenterel_log_type);
        edata.set("zenterel_log_time", zenterel_log_time);
        edata.set("zenterel_log_program", zenterel_log_program);
        edata.set("zenterel_log_elapsed", zenterel_log_elapsed);
        // The stored query key is the current thread's tracking id, which ties the record to the
        // surrounding request's tracking data.
        edata.set("zenterel_log_query_key", TrackingThread.getTracking().tracking_id);
        edata.set("zenterel_log_query_name", zenterel_log_query_name);
        edata.set("zenterel_log_query", zenterel_log_query);
        edata.set("zenterel_log_query_params", zenterel_log_query_params);
        edata.set("zenterel_log_msg", zenterel_log_msg);
        
        if(type == 1) { // ZENTEREL INFO
            TrackingMap.capture("G", "T", "JCO", "INFO", "");
            JLog.info(edata);
        } else if(type == 2) { // ZENTEREL WARN
            // Warnings pass the elapsed time to the tracking capture, and errors pass the message.
            TrackingMap.capture("G", "T", "JCO", "WARN", zenterel_log_elapsed);
            JLog.warn(edata);
        } else if(type == 3) { // ZENTEREL ERR
            TrackingMap.capture("G", "T", "JCO", "ERR", zenterel_log_msg);
            JLog.err(edata);
        }
    }

    /**
     * Produces the text dump of the caller's input used in logs, with one section each for
     * imports, changings and tables, in that order.
     */
    private static String getParams(SapObject in_jco) {
        StringBuilder value = new StringBuilder();

        LinkedHashMap jco_import = in_jco.getImport();
        value.append(SapBase.getParam("--::IMPORT\n", jco_import));

        LinkedHashMap jco_changing = in_jco.getChanging();
        value.append(SapBase.getParam("--::CHANGING\n", jco_changing));

        LinkedHashMap jco_tables = in_jco.getTables();
        value.append(SapBase.getParam("--::TABLES\n", jco_tables));

        return value.toString();
    }

    /**
     * Turns one parameter map into lines of the form name=value. Table rows appear as
     * name[i].field=value and structure fields as name.field=value. Example:
     * {"P":"1","T":[{"F":"x"}]} yields "P=1\nT[0].F=x\n" after the header.
     */
    private static String getParam(String header, LinkedHashMap lmap) {
        StringBuilder value = new StringBuilder();
        // A null map gives an empty string with no header. A non-null but empty map gives the
        // header alone.
        if(lmap != null) {
            Set set = lmap.keySet();
            Iterator keys = set.iterator();
            String key = "";
            if(keys != null) {
                value.append(header);
                while(keys.hasNext()) {
                    key = (String) keys.next();
                    Object obj = lmap.get(key);
                    if(obj instanceof ArrayList) {
                        ArrayList list = (ArrayList) obj;
                        if(list != null) {
                            for(int i=0;i<list.size();i++) {
                                LinkedHashMap map = (LinkedHashMap) list.get(i);
                                Set set0 = map.keySet();
                                Iterator keys0 = set0.iterator();
                                if(keys0 != null) {
                                    while(keys0.hasNext()) {
                                        String key0 = (String) keys0.next();
                                        // Row and structure values are cast to String, so this
                                        // dump expects string values. Any other type, such as a
                                        // byte array, throws ClassCastException.
                                        String str0 = (String) map.get(key0);
                                        value.append(key+"["+i+"]."+key0+"="+str0+"\n");
                                    }
                                }
                            }
                        }
                    } else if(obj instanceof LinkedHashMap) {
                        LinkedHashMap map = (LinkedHashMap) obj;
                        Set set0 = map.keySet();
                        Iterator keys0 = set0.iterator();
                        if(keys0 != null) {
                            while(keys0.hasNext()) {
                                String key0 = (String) keys0.next();
                                String str0 = (String) map.get(key0);
                                value.append(key+"."+key0+"="+str0+"\n");
                            }
                        }
                    } else {
                        // Scalar values must be String or null. A null value prints as "null".
                        String str = (String) obj;
                        value.append(key+"="+str+"\n");
                    }
                }
            }
        }
        return value.toString();
    }
    
    /**
     * Builds a SapObject that describes each parameter of the function instead of running it.
     * Every entry holds its name, length, optional flag, type name, table and structure flags, and
     * description. Tables and structures add a name+"_metadata" map of their fields.
     */
    public static SapObject meta(String functionName) throws Exception {
        SapObject sapobj = new SapObject();
        boolean jco_pass = false;

        // Uses the same pool wait as execute: up to 60 one-second waits for 10 free connections.
        // If capacity never frees up, the method returns the empty SapObject without contacting
        // the repository.
        if(!SapBase.pool_wait) {
            jco_pass = true;
        } else {
            for(int i=0;i<60;i++) {
                if(!jco_pass) {
                    JCoDestination jco_destination = JCoDestinationManager.getDestination("ZENTEREL_SAP");
                    JCoDestinationMonitor jcom = jco_destination.getMonitor();
                    int peak = jcom.getPeakLimit();
                    int used = jcom.getUsedConnectionCount();
                    if((peak - used) >= 10) {
                        jco_pass = true;
                    } else {
                        Thread.sleep(1000);
                    }
                }
            }
        }

        if(jco_pass) {
            JCoDestination jco_destination = null;
            JCoRepository jco_repository = null;
            JCoFunction jco_function = null;

            try {
                jco_destination = JCoDestinationManager.getDestination("ZENTEREL_SAP");
                jco_repository = jco_destination.getRepository();
                PerformanceAgent.setDbConnection();
                // Only the repository's metadata is read; the function is never executed, so no
                // values are sent or received.
                jco_function = jco_repository.getFunctionTemplate(functionName).getFunction();

                JCoParameterList imports = jco_function.getImportParameterList();
                if(imports != null) {
                    JCoListMetaData listMetaData = imports.getListMetaData();
                    int fc = listMetaData.getFieldCount();
                    for(int i=0;i<fc;i++) {
                        String metaName = listMetaData.getName(i);
                        boolean metaStructure = listMetaData.isStructure(i);
                        boolean metaTable = listMetaData.isTable(i);

                        // Lengths and flags are stored as strings via CoreUtils.toString so that
                        // every entry holds string values.
                        LinkedHashMap hmap = new LinkedHashMap<>();
                        hmap.put("metaName", metaName);
                        hmap.put("metaLen", CoreUtils.toString(listMetaData.getByteLength(i)));
                        hmap.put("metaOpt", CoreUtils.toString(listMetaData.isOptional(i)));
                        hmap.put("metaType", listMetaData.getRecordTypeName(i));
                        hmap.put("metaIsStructure", CoreUtils.toString(metaStructure));
                        hmap.put("metaIsTable", CoreUtils.toString(metaTable));
                        hmap.put("metaDesc", listMetaData.getDescription(i));

                        // Field details come from the parameter's JCo table or structure object.
                        // Each field is described with its name, length, type string, flags and
                        // description.
                        if(metaTable || metaStructure) {
                            LinkedHashMap mmap = new LinkedHashMap<>();

                            JCoFieldIterator keys = null;

                            if(metaTable) {
                                JCoTable jcotable = imports.getTable(metaName);
                                keys = jcotable.getFieldIterator();
                            } else if(metaStructure) {
                                JCoStructure jcostructure = imports.getStructure(metaName);
                                keys = jcostructure.getFieldIterator();
                            }

                            if(keys != null) {
                                while(keys.hasNextField()) {
                                    JCoField field = keys.nextField();
                                    LinkedHashMap smap = new LinkedHashMap<>();
                                    smap.put("metaName", field.getName());
                                    smap.put("metaLen", CoreUtils.toString(field.getByteLength()));
                                    smap.put("metaType", field.getTypeAsString());
                                    smap.put("metaIsStructure", CoreUtils.toString(field.isStructure()));
                                    smap.put("metaIsTable", CoreUtils.toString(field.isTable()));
                                    smap.put("metaDesc", field.getDescription());
                                    // Fields are keyed by name in declaration order, because
                                    // LinkedHashMap keeps insertion order.
                                    mmap.put(field.getName(), smap);
                                }
                            }

                            // The field map sits next to the parameter's own entries under a
                            // suffixed key, for example "IT_DATA_metadata" for a parameter named
                            // IT_DATA.
                            hmap.put(metaName+"_metadata", mmap);
                        }

                        // Import descriptions go into the import map; the other parameter kinds
                        // below use their own setters.
                        sapobj.setImport(metaName, hmap);
                    }
                }

                // Export parameters are described in the same way and stored with setExport.
                JCoParameterList exports = jco_function.getExportParameterList();
                if(exports != null) {
                    JCoListMetaData listMetaData = exports.getListMetaData();
                    int fc = listMetaData.getFieldCount();
                    for(int i=0;i<fc;i++) {
                        String metaName = listMetaData.getName(i);
                        boolean metaStructure = listMetaData.isStructure(i);
                        boolean metaTable = listMetaData.isTable(i);

                        LinkedHashMap hmap = new LinkedHashMap<>();
                        hmap.put("metaName", metaName);
                        hmap.put("metaLen", CoreUtils.toString(listMetaData.getByteLength(i)));
                        hmap.put("metaOpt", CoreUtils.toString(listMetaData.isOptional(i)));
                        hmap.put("metaType", listMetaData.getRecordTypeName(i));
                        hmap.put("metaIsStructure", CoreUtils.toString(metaStructure));
                        hmap.put("metaIsTable", CoreUtils.toString(metaTable));
                        hmap.put("metaDesc", listMetaData.getDescription(i));

                        if(metaTable || metaStructure) {
                            LinkedHashMap mmap = new LinkedHashMap<>();

                            JCoFieldIterator keys = null;

                            if(metaTable) {
                                JCoTable jcotable = exports.getTable(metaName);
                                keys = jcotable.getFieldIterator();
                            } else if(metaStructure) {
                                JCoStructure jcostructure = exports.getStructure(metaName);
                                keys = jcostructure.getFieldIterator();
                            }

                            if(keys != null) {
                                while(keys.hasNextField()) {
                                    JCoField field = keys.nextField();
                                    LinkedHashMap smap = new LinkedHashMap<>();
                                    smap.put("metaName", field.getName());
                                    smap.put("metaLen", CoreUtils.toString(field.getByteLength()));
                                    smap.put("metaType", field.getTypeAsString());
                                    smap.put("metaIsStructure", CoreUtils.toString(field.isStructure()));
                                    smap.put("metaIsTable", CoreUtils.toString(field.isTable()));
                                    smap.put("metaDesc", field.getDescription());
                                    mmap.put(field.getName(), smap);
                                }
                            }

                            hmap.put(metaName+"_metadata", mmap);
                        }

                        sapobj.setExport(metaName, hmap);
                    }
                }

                // Changing parameters are described in the same way and stored with setChanging.
                JCoParameterList changings = jco_function.getChangingParameterList();
                if(changings != null) {
                    JCoListMetaData listMetaData = changings.getListMetaData();
                    int fc = listMetaData.getFieldCount();
                    for(int i=0;i<fc;i++) {
                        String metaName = listMetaData.getName(i);
                        boolean metaStructure = listMetaData.isStructure(i);
                        boolean metaTable = listMetaData.isTable(i);

                        LinkedHashMap hmap = new LinkedHashMap<>();
                        hmap.put("metaName", metaName);
                        hmap.put("metaLen", CoreUtils.toString(listMetaData.getByteLength(i)));
                        hmap.put("metaOpt", CoreUtils.toString(listMetaData.isOptional(i)));
                        hmap.put("metaType", listMetaData.getRecordTypeName(i));
                        hmap.put("metaIsStructure", CoreUtils.toString(metaStructure));
                        hmap.put("metaIsTable", CoreUtils.toString(metaTable));
                        hmap.put("metaDesc", listMetaData.getDescription(i));

                        if(metaTable || metaStructure) {
                            LinkedHashMap mmap = new LinkedHashMap<>();

                            JCoFieldIterator keys = null;

                            if(metaTable) {
                                JCoTable jcotable = changings.getTable(metaName);
                                keys = jcotable.getFieldIterator();
                            } else if(metaStructure) {
                                JCoStructure jcostructure = changings.getStructure(metaName);
                                keys = jcostructure.getFieldIterator();
                            }

                            if(keys != null) {
                                while(keys.hasNextField()) {
                                    JCoField field = keys.nextField();
                                    LinkedHashMap smap = new LinkedHashMap<>();
                                    smap.put("metaName", field.getName());
                                    smap.put("metaLen", CoreUtils.toString(field.getByteLength()));
                                    smap.put("metaType", field.getTypeAsString());
                                    smap.put("metaIsStructure", CoreUtils.toString(field.isStructure()));
                                    smap.put("metaIsTable", CoreUtils.toString(field.isTable()));
                                    smap.put("metaDesc", field.getDescription());
                                    mmap.put(field.getName(), smap);
                                }
                            }

                            hmap.put(metaName+"_metadata", mmap);
                        }

                        sapobj.setChanging(metaName, hmap);
                    }
                }

                // Table parameters are described in the same way and stored with setTables.
                JCoParameterList tables = jco_function.getTableParameterList();
                if(tables != null) {
                    JCoListMetaData listMetaData = tables.getListMetaData();
                    int fc = listMetaData.getFieldCount();
                    for(int i=0;i<fc;i++) {
                        String metaName = listMetaData.getName(i);
                        boolean metaStructure = listMetaData.isStructure(i);
                        boolean metaTable = listMetaData.isTable(i);

                        LinkedHashMap hmap = new LinkedHashMap<>();
                        hmap.put("metaName", metaName);
                        hmap.put("metaLen", CoreUtils.toString(listMetaData.getByteLength(i)));
                        hmap.put("metaOpt", CoreUtils.toString(listMetaData.isOptional(i)));
                        hmap.put("metaType", listMetaData.getRecordTypeName(i));
                        hmap.put("metaIsStructure", CoreUtils.toString(metaStructure));
                        hmap.put("metaIsTable", CoreUtils.toString(metaTable));
                        hmap.put("metaDesc", listMetaData.getDescription(i));

                        if(metaTable || metaStructure) {
                            LinkedHashMap mmap = new LinkedHashMap<>();

                            JCoFieldIterator keys = null;

                            if(metaTable) {
                                JCoTable jcotable = tables.getTable(metaName);
                                keys = jcotable.getFieldIterator();
                            } else if(metaStructure) {
                                JCoStructure jcostructure = tables.getStructure(metaName);
                                keys = jcostructure.getFieldIterator();
                            }

                            if(keys != null) {
                                while(keys.hasNextField()) {
                                    JCoField field = keys.nextField();
                                    LinkedHashMap smap = new LinkedHashMap<>();
                                    smap.put("metaName", field.getName());
                                    smap.put("metaLen", CoreUtils.toString(field.getByteLength()));
                                    smap.put("metaType", field.getTypeAsString());
                                    smap.put("metaIsStructure", CoreUtils.toString(field.isStructure()));
                                    smap.put("metaIsTable", CoreUtils.toString(field.isTable()));
                                    smap.put("metaDesc", field.getDescription());
                                    mmap.put(field.getName(), smap);
                                }
                            }

                            hmap.put(metaName+"_metadata", mmap);
                        }

                        sapobj.setTables(metaName, hmap);
                    }
                }
            
                // Any failure, including a failed function lookup, is rethrown to the caller.
                return sapobj;
            } catch(Exception ex) {
                // Failures, including a lookup of an unknown function name, propagate to the
                // caller unchanged.
                throw ex;
            }
        }
        // Reached only when the pool wait gave up, so the returned SapObject is empty.
        return sapobj;
    }
}
