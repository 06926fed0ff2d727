// Stand-in for the SAP Java Connector, which no registry serves: one field of a record, with its
// value.
package com.sap.conn.jco;

import java.util.HexFormat;

public class JCoField {
    private final JCoListMetaData meta;
    private final int index;
    private final Object value;

    JCoField(JCoListMetaData meta, int index, Object value) {
        this.meta = meta;
        this.index = index;
        this.value = value;
    }

    public String getName() {
        return meta.getName(index);
    }

    public int getType() {
        return meta.fields.get(index).type();
    }

    public String getTypeAsString() {
        return meta.getTypeAsString(index);
    }

    public int getByteLength() {
        return meta.getByteLength(index);
    }

    public boolean isStructure() {
        return meta.isStructure(index);
    }

    public boolean isTable() {
        return meta.isTable(index);
    }

    public String getDescription() {
        return meta.getDescription(index);
    }

    /** The value as text; bytes as upper-case hex. */
    public String getString() {
        return value instanceof byte[] ? HexFormat.of().withUpperCase().formatHex((byte[]) value) : String.valueOf(value);
    }

    public byte[] getByteArray() {
        return (byte[]) value;
    }
}
