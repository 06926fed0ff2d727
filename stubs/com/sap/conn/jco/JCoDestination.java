// Stand-in for the SAP Java Connector, which no registry serves: a destination read from its
// .jcoDestination file, with the pool monitor and the stand-in SAP system's repository.
package com.sap.conn.jco;

import com.sap.conn.jco.monitor.JCoDestinationMonitor;

import java.util.Properties;

public class JCoDestination {
    private final Properties properties;
    private final JCoDestinationMonitor monitor;
    private final JCoRepository repository = new JCoRepository();

    JCoDestination(Properties properties) {
        this.properties = properties;
        this.monitor = new JCoDestinationMonitor(getInt("jco.destination.pool_capacity", 0), getInt("jco.destination.peak_limit", 0));
    }

    private int getInt(String key, int fallback) {
        return Integer.parseInt(properties.getProperty(key, String.valueOf(fallback)));
    }

    public String getApplicationServerHost() {
        return properties.getProperty("jco.client.ashost");
    }

    public String getClient() {
        return properties.getProperty("jco.client.client");
    }

    public String getRepositoryUser() {
        return properties.getProperty("jco.client.user");
    }

    public int getExpirationCheckPeriod() {
        return getInt("jco.destination.expiration_check_period", 60000);
    }

    public int getExpirationTime() {
        return getInt("jco.destination.expiration_time", 60000);
    }

    public int getMaxGetClientTime() {
        return getInt("jco.destination.max_get_client_time", 30000);
    }

    public JCoDestinationMonitor getMonitor() {
        return monitor;
    }

    /**
     * Gives a repository built with the destination and never contacts a system; in JCo,
     * getRepository fetches metadata from the system and can throw JCoException.
     */
    public JCoRepository getRepository() {
        return repository;
    }
}
