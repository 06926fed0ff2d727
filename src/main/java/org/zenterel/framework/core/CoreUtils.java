package org.zenterel.framework.core;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CoreUtils {
    /**
     * The value's text, or "" for null. Boxed numbers and booleans give their usual text.
     */
    public static String toString(Object value) {
        if(value == null) {
            return "";
        }
        return value.toString();
    }

    /**
     * The current time as text, for log records.
     */
    public static String getTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }
}
