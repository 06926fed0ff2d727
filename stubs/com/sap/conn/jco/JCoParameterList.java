// Stand-in for the SAP Java Connector, which no registry serves: the import, export, changing or
// tables parameters of a function, structures and tables among them.
package com.sap.conn.jco;

public class JCoParameterList extends JCoStructure {
    JCoParameterList(JCoListMetaData meta) {
        super(meta);
    }

    public JCoListMetaData getListMetaData() {
        return meta;
    }

    public JCoStructure getStructure(String name) {
        return (JCoStructure) getValue(name);
    }

    public JCoTable getTable(String name) {
        return (JCoTable) getValue(name);
    }
}
