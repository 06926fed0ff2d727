package org.zenterel.framework.core;

import org.zenterel.framework.core.hs.EData;

/**
 * Writes one line a message: the level, then the text or the record's fields. Line breaks inside
 * a value are written as "\n" so that a record stays on its line.
 */
public class JLog {
    public static void info(String message) {
        System.out.println(line("INFO", message));
    }

    public static void err(String message) {
        System.err.println(line("ERROR", message));
    }

    public static void info(EData edata) {
        System.out.println(line("INFO", edata.toString()));
    }

    public static void warn(EData edata) {
        System.err.println(line("WARN", edata.toString()));
    }

    public static void err(EData edata) {
        System.err.println(line("ERROR", edata.toString()));
    }

    private static String line(String level, String text) {
        return CoreUtils.getTime() + " " + level + " " + text.replace("\n", "\\n");
    }
}
