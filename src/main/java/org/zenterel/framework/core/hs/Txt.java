/*
 * Collects lines, each ended by a newline, and returns them joined as one string.
 */
package org.zenterel.framework.core.hs;

/**
 * Text built line by line.
 */
public class Txt {
    private final StringBuilder text = new StringBuilder();

    public void a(String line) {
        text.append(line).append("\n");
    }

    public String toString() {
        return text.toString();
    }
}
