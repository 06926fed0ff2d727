// Stand-in for the SAP Java Connector, which no registry serves: the fields of one record.
package com.sap.conn.jco;

public class JCoFieldIterator {
    private final JCoListMetaData meta;
    private final Object[] values;
    private int next = 0;

    JCoFieldIterator(JCoListMetaData meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public boolean hasNextField() {
        return next < values.length;
    }

    public JCoField nextField() {
        JCoField field = new JCoField(meta, next, values[next]);
        next++;
        return field;
    }
}
