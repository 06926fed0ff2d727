package org.zenterel.framework.core;

import java.util.LinkedHashMap;

/**
 * One row of named values, kept in the order they were first set.
 */
public class DData extends LinkedHashMap<String, Object> {
    public void set(String name, Object value) {
        put(name, value);
    }

    /**
     * The value's text, or "" when the name is absent or its value is null.
     */
    public String getString(String name) {
        return CoreUtils.toString(get(name));
    }

    /**
     * Sets the value only when the name is absent or its text is empty.
     */
    public void setDefault(String name, Object value) {
        if(nullString(name)) {
            put(name, value);
        }
    }

    public boolean nullString(String name) {
        return getString(name).isEmpty();
    }

    public boolean equals(String name, String value) {
        return getString(name).equals(value);
    }
}
