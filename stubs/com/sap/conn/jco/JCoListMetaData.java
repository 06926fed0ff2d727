// Stand-in for the SAP Java Connector, which no registry serves: the fields of a parameter list
// or of a structure, with JCo's type codes.
package com.sap.conn.jco;

import java.util.ArrayList;

public class JCoListMetaData {
    static final int CHAR = 0, BYTE = 4, INT = 8, STRUCTURE = 17, TABLE = 99;

    record Field(String name, int type, int length, boolean optional, JCoListMetaData record) {}

    final String name;
    final ArrayList<Field> fields = new ArrayList<>();

    JCoListMetaData(String name) {
        this.name = name;
    }

    JCoListMetaData add(String field, int type, int length, boolean optional) {
        fields.add(new Field(field, type, length, optional, null));
        return this;
    }

    JCoListMetaData add(String field, int type, int length) {
        return add(field, type, length, false);
    }

    /** A structure or table field of the given record type. */
    JCoListMetaData add(String field, int type, JCoListMetaData record) {
        int length = 0;
        for(Field f : record.fields) {
            length += f.length();
        }
        fields.add(new Field(field, type, length, false, record));
        return this;
    }

    int indexOf(String field) {
        for(int i=0;i<fields.size();i++) {
            if(fields.get(i).name().equals(field)) {
                return i;
            }
        }
        // Lookups by an unknown name, as in getValue and setValue, fail here with
        // IllegalArgumentException, where JCo throws its own JCoRuntimeException.
        throw new IllegalArgumentException("Field " + field + " not a member of " + (name == null ? "the parameter list" : name));
    }

    public int getFieldCount() {
        return fields.size();
    }

    public String getName(int i) {
        return fields.get(i).name();
    }

    public boolean isStructure(int i) {
        return fields.get(i).type() == STRUCTURE;
    }

    public boolean isTable(int i) {
        return fields.get(i).type() == TABLE;
    }

    public int getByteLength(int i) {
        return fields.get(i).length();
    }

    public boolean isOptional(int i) {
        return fields.get(i).optional();
    }

    public String getRecordTypeName(int i) {
        JCoListMetaData record = fields.get(i).record();
        return record == null ? null : record.name;
    }

    /**
     * This stub gives an empty text for every field, unlike JCo, whose metadata gives each field's
     * description from the SAP system.
     */
    public String getDescription(int i) {
        return "";
    }

    String getTypeAsString(int i) {
        switch(fields.get(i).type()) {
            case BYTE: return "BYTE";
            case INT: return "INT";
            case STRUCTURE: return "STRUCTURE";
            case TABLE: return "TABLE";
            default: return "CHAR";
        }
    }
}
