package org.zenterel.framework.core.hs;

import java.util.LinkedHashMap;

/**
 * The tracking of one thread: its id, made once, and the latest step of each group and point that
 * TrackingMap.capture recorded on it.
 */
public class TrackingThread {
    private static final ThreadLocal<TrackingThread> tracking = ThreadLocal.withInitial(TrackingThread::new);

    public final String tracking_id = TrackingSequence.getSequence("TR_");
    final LinkedHashMap<String, String> steps = new LinkedHashMap<>();

    public static TrackingThread getTracking() {
        return tracking.get();
    }
}
