/*
 * Collects the parameters of one function call, or its metadata, in five insertion-ordered maps:
 * import, export, changing, tables and exceptions. Callers fill them through the set methods, then
 * read either one entry by name or a whole map, and clear empties all five so the object can be
 * reused.
 */
package org.zenterel.sap.core;

import java.util.LinkedHashMap;

/**
 * Class Name : SapObject
 */
public class SapObject
{
    /**
     * LinkedHashMap keeps entries in the order they were put, so walking a map from a getter
     * yields parameters in the order they were set.
     */
    private final LinkedHashMap sap_import = new LinkedHashMap();
    private final LinkedHashMap sap_export = new LinkedHashMap();
    private final LinkedHashMap sap_changing = new LinkedHashMap();
    private final LinkedHashMap sap_tables = new LinkedHashMap();
    private final LinkedHashMap sap_exceptions = new LinkedHashMap();
    
    
    
    // Clear
    public void clear()
    {
        sap_import.clear();
        sap_export.clear();
        sap_changing.clear();
        sap_tables.clear();
        sap_exceptions.clear();
    }
    
    
    
    // sap_import
    public void setImport(String name, Object value)
    {
        sap_import.put(name, value);
    }
    protected Object getImport(String name)
    {
        return sap_import.get(name);
    }
    public LinkedHashMap getImport()
    {
        // Returns the field itself, so changes made through the returned map show up in this
        // object.
        return sap_import;
    }
    
    
    // sap_export
    public void setExport(String name, Object value)
    {
        sap_export.put(name, value);
    }
    public Object getExport(String name)
    {
        return sap_export.get(name);
    }
    public LinkedHashMap getExport()
    {
        return sap_export;
    }
    
    
    //sap_changing
    public void setChanging(String name, Object value)
    {
        sap_changing.put(name, value);
    }
    public Object getChanging(String name)
    {
        return sap_changing.get(name);
    }
    public LinkedHashMap getChanging()
    {
        return sap_changing;
    }
    
    
    //sap_tables
    public void setTables(String name, Object value)
    {
        sap_tables.put(name, value);
    }
    public Object getTables(String name)
    {
        return sap_tables.get(name);
    }
    public LinkedHashMap getTables()
    {
        return sap_tables;
    }
    
    
    //sap_exceptions
    public void setExceptions(Object value)
    {
        // Uses one fixed key, so each call replaces the previous value and this map holds at most
        // one entry.
        sap_exceptions.put("exceptions", value);
    }
    public LinkedHashMap getExceptions()
    {
        return sap_exceptions;
    }

}
