package org.zenterel.framework.core.hs;

public class TrackingMap {
    /**
     * Records a step on the current thread's tracking. Group and point ("C" and "S" for a
     * connection's start, say) make the step's key, so each key keeps its latest step.
     */
    public static void capture(String group, String point, String kind, String name, String value) {
        TrackingThread.getTracking().steps.put(group + point, kind + " " + name + " " + value);
    }
}
