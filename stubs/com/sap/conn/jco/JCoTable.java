// Stand-in for the SAP Java Connector, which no registry serves: rows of one record type, read and
// written at the current row.
package com.sap.conn.jco;

import java.util.ArrayList;

public class JCoTable extends JCoStructure {
    private final ArrayList<Object[]> rows = new ArrayList<>();
    private int row = -1;

    JCoTable(JCoListMetaData meta) {
        super(meta);
    }

    /** Adds an empty row and moves onto it. */
    public void appendRow() {
        values = blank(meta);
        rows.add(values);
        row = rows.size() - 1;
    }

    public boolean nextRow() {
        if(row + 1 >= rows.size()) {
            return false;
        }
        values = rows.get(++row);
        return true;
    }

    public int getNumRows() {
        return rows.size();
    }

    void firstRow() {
        if(!rows.isEmpty()) {
            row = 0;
            values = rows.get(0);
        }
    }
}
