// Stand-in for the SAP Java Connector, which no registry serves: one record of values, each
// converted to its field's type when set.
package com.sap.conn.jco;

import java.util.HexFormat;

public class JCoStructure {
    final JCoListMetaData meta;
    Object[] values;

    JCoStructure(JCoListMetaData meta) {
        this.meta = meta;
        this.values = blank(meta);
    }

    /** A record of empty values: "", 0, zero bytes, and empty structures and tables. */
    static Object[] blank(JCoListMetaData meta) {
        Object[] row = new Object[meta.fields.size()];
        for(int i=0;i<row.length;i++) {
            JCoListMetaData.Field f = meta.fields.get(i);
            if(f.type() == JCoListMetaData.TABLE) {
                row[i] = new JCoTable(f.record());
            } else if(f.type() == JCoListMetaData.STRUCTURE) {
                row[i] = new JCoStructure(f.record());
            } else {
                row[i] = convert(f, null);
            }
        }
        return row;
    }

    /** Text for CHAR, a whole number for INT (text that is no number throws), hex text to bytes for BYTE. */
    private static Object convert(JCoListMetaData.Field f, Object value) {
        if(f.type() == JCoListMetaData.INT) {
            if(value == null || value.toString().isBlank()) {
                return 0;
            }
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
        } else if(f.type() == JCoListMetaData.BYTE) {
            if(value == null) {
                return new byte[f.length()];
            }
            return value instanceof byte[] ? ((byte[]) value).clone() : HexFormat.of().parseHex(value.toString());
        }
        return value == null ? "" : value.toString();
    }

    public void setValue(String name, Object value) {
        int i = meta.indexOf(name);
        values[i] = convert(meta.fields.get(i), value);
    }

    public Object getValue(String name) {
        return values[meta.indexOf(name)];
    }

    public JCoFieldIterator getFieldIterator() {
        return new JCoFieldIterator(meta, values);
    }
}
