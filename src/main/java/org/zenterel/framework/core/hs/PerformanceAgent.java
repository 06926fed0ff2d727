package org.zenterel.framework.core.hs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts connections, executions and warnings for each thread, and calls of the function names
 * under trace. A name is put under trace by putting it into getQueryTraceMap with the count 0.
 */
public class PerformanceAgent {
    private static final ThreadLocal<long[]> counts = ThreadLocal.withInitial(() -> new long[3]);
    private static final ConcurrentHashMap<String, Integer> queryTraceMap = new ConcurrentHashMap<>();

    public static void setDbConnection() {
        counts.get()[0]++;
    }

    public static void setDbExecute() {
        counts.get()[1]++;
    }

    public static void setDbWarning() {
        counts.get()[2]++;
    }

    public static Map<String, Integer> getQueryTraceMap() {
        return queryTraceMap;
    }

    public static void setQueryTraceAdd(String name) {
        queryTraceMap.merge(name, 1, Integer::sum);
    }
}
