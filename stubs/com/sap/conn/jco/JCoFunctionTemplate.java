// Stand-in for the SAP Java Connector, which no registry serves: a function module's parameters,
// the exceptions it declares and its logic on the stand-in SAP system.
package com.sap.conn.jco;

public class JCoFunctionTemplate {
    interface Logic {
        void run(JCoFunction function, JCoDestination destination) throws AbapException;
    }

    final JCoListMetaData imports, exports, changings, tables;
    final AbapException[] exceptions;
    final Logic logic;

    JCoFunctionTemplate(JCoListMetaData imports, JCoListMetaData exports, JCoListMetaData changings, JCoListMetaData tables,
    AbapException[] exceptions, Logic logic) {
        this.imports = imports;
        this.exports = exports;
        this.changings = changings;
        this.tables = tables;
        this.exceptions = exceptions;
        this.logic = logic;
    }

    /** A fresh function, every value empty. */
    public JCoFunction getFunction() {
        return new JCoFunction(this);
    }
}
