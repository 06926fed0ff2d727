// Stand-in for the SAP Java Connector, which no registry serves: one call of a function module,
// run in process on the stand-in SAP system.
package com.sap.conn.jco;

import com.sap.conn.jco.monitor.JCoDestinationMonitor;

public class JCoFunction {
    private final JCoFunctionTemplate template;
    private final JCoParameterList imports, exports, changings, tables;

    JCoFunction(JCoFunctionTemplate template) {
        this.template = template;
        this.imports = list(template.imports);
        this.exports = list(template.exports);
        this.changings = list(template.changings);
        this.tables = list(template.tables);
    }

    private static JCoParameterList list(JCoListMetaData meta) {
        return meta == null ? null : new JCoParameterList(meta);
    }

    public JCoParameterList getImportParameterList() {
        return imports;
    }

    public JCoParameterList getExportParameterList() {
        return exports;
    }

    public JCoParameterList getChangingParameterList() {
        return changings;
    }

    public JCoParameterList getTableParameterList() {
        return tables;
    }

    public AbapException[] getExceptionList() {
        return template.exceptions;
    }

    /**
     * Runs the module on one of the destination's connections, waiting for a free one while the
     * peak limit is reached, and leaves every table on its first row.
     */
    public void execute(JCoDestination destination) throws AbapException, InterruptedException {
        JCoDestinationMonitor monitor = destination.getMonitor();
        monitor.open();
        try {
            template.logic.run(this, destination);
        } finally {
            monitor.close();
        }
        for(JCoParameterList list : new JCoParameterList[]{ exports, changings, tables }) {
            if(list != null) {
                for(Object value : list.values) {
                    if(value instanceof JCoTable) {
                        ((JCoTable) value).firstRow();
                    }
                }
            }
        }
    }
}
