// Stand-in for the SAP Java Connector, which no registry serves: the pool figures of one
// destination, counted by the calls that JCoFunction.execute makes on it.
package com.sap.conn.jco.monitor;

public class JCoDestinationMonitor {
    private final int poolCapacity;
    private final int peakLimit;
    private int used = 0;
    private int maxUsed = 0;
    private int waiting = 0;
    private long lastActivity = 0;

    public JCoDestinationMonitor(int poolCapacity, int peakLimit) {
        this.poolCapacity = poolCapacity;
        this.peakLimit = peakLimit;
    }

    /** Takes a connection for a call, waiting while peakLimit of them are in use. */
    public synchronized void open() throws InterruptedException {
        while(peakLimit > 0 && used >= peakLimit) {
            waiting++;
            try {
                wait();
            } finally {
                waiting--;
            }
        }
        used++;
        maxUsed = Math.max(maxUsed, used);
        lastActivity = System.currentTimeMillis();
    }

    /** Gives the call's connection back. */
    public synchronized void close() {
        used--;
        lastActivity = System.currentTimeMillis();
        notifyAll();
    }

    public int getPoolCapacity() {
        return poolCapacity;
    }

    public int getPeakLimit() {
        return peakLimit;
    }

    public synchronized int getUsedConnectionCount() {
        return used;
    }

    public synchronized int getMaxUsedCount() {
        return maxUsed;
    }

    /** Connections opened and kept: as many as were in use at once, up to the pool's capacity. */
    public synchronized int getPooledConnectionCount() {
        return Math.min(maxUsed, poolCapacity);
    }

    public synchronized int getWaitingThreadCount() {
        return waiting;
    }

    public synchronized long getLastActivityTimestamp() {
        return lastActivity;
    }
}
