// Stand-in for the SAP Java Connector, which no registry serves: an exception that a function
// module declares or raises. The message starts with the exception's key.
package com.sap.conn.jco;

public class AbapException extends Exception {
    public AbapException(String key, String message) {
        super(key + ": " + message);
    }
}
