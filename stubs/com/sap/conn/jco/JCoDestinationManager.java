// Stand-in for the SAP Java Connector, which no registry serves: finds a destination by name in
// "<name>.jcoDestination" in the working directory, one destination object per name.
package com.sap.conn.jco;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

public class JCoDestinationManager {
    private static final HashMap<String, JCoDestination> destinations = new HashMap<>();

    public static synchronized JCoDestination getDestination(String name) throws IOException {
        JCoDestination destination = destinations.get(name);
        if(destination == null) {
            Properties properties = new Properties();
            // A missing file throws FileNotFoundException naming it.
            try(FileInputStream in = new FileInputStream(name + ".jcoDestination")) {
                properties.load(in);
            }
            destination = new JCoDestination(properties);
            destinations.put(name, destination);
        }
        return destination;
    }
}
