package org.zenterel.framework.core;

import java.util.ArrayList;

/**
 * A list of rows read with a cursor: DData rows for tables, String[] rows (label, code) for tab
 * lists. The cursor starts before the first row; next moves it on. The columns named by setRow
 * group rows into runs of equal values, for cells that span several rows.
 */
public class DList extends ArrayList<Object> {
    private int cursor = -1;
    private String[] rowNames = new String[0];

    public boolean next() {
        if(cursor + 1 >= size()) {
            return false;
        }
        cursor++;
        return true;
    }

    public String getString(String name) {
        return ((DData) get(cursor)).getString(name);
    }

    public boolean equals(String name, String value) {
        return ((DData) get(cursor)).equals(name, value);
    }

    public void setRow(String[] names) {
        rowNames = names;
    }

    /**
     * True when the current row starts a run: it is the first row, or it differs from the row
     * before it in one of the first i+1 grouping columns.
     */
    public boolean isRow(int i) {
        return cursor == 0 || !sameGroup(cursor - 1, cursor, i);
    }

    /**
     * The number of rows, from the current one on, that share its first i+1 grouping columns.
     */
    public int getRow(int i) {
        int count = 1;
        while(cursor + count < size() && sameGroup(cursor, cursor + count, i)) {
            count++;
        }
        return count;
    }

    private boolean sameGroup(int a, int b, int i) {
        for(int k=0;k<=i;k++) {
            if(!((DData) get(a)).getString(rowNames[k]).equals(((DData) get(b)).getString(rowNames[k]))) {
                return false;
            }
        }
        return true;
    }
}
