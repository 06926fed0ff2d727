// Stand-in for the SAP Java Connector, which no registry serves: the function modules of the
// stand-in SAP system, each computing its result from its input.
package com.sap.conn.jco;

import static com.sap.conn.jco.JCoListMetaData.BYTE;
import static com.sap.conn.jco.JCoListMetaData.CHAR;
import static com.sap.conn.jco.JCoListMetaData.INT;
import static com.sap.conn.jco.JCoListMetaData.STRUCTURE;
import static com.sap.conn.jco.JCoListMetaData.TABLE;

import java.util.Date;

public class JCoRepository {
    private static final JCoListMetaData RFCTEST = new JCoListMetaData("RFCTEST")
        .add("RFCCHAR4", CHAR, 4).add("RFCINT4", INT, 4).add("RFCHEX3", BYTE, 3).add("RFCDATA1", CHAR, 50);

    /** The module's template, or null for a name the system does not have. */
    public JCoFunctionTemplate getFunctionTemplate(String name) {
        // Each module's metadata is fixed here, and its body runs in this JVM, unlike JCo, whose
        // repository fetches metadata from the SAP system, where the function also executes.
        switch(name) {
            case "STFC_CONNECTION":
                return new JCoFunctionTemplate(params().add("REQUTEXT", CHAR, 255, true),
                    params().add("ECHOTEXT", CHAR, 255).add("RESPTEXT", CHAR, 255), null, null, null, (f, d) -> {
                        f.getExportParameterList().setValue("ECHOTEXT", f.getImportParameterList().getValue("REQUTEXT"));
                        // This stub's RESPTEXT is a made-up text of client, user and time, not the
                        // release and system details a real SAP system sends back.
                        f.getExportParameterList().setValue("RESPTEXT", "Stand-in SAP system, client " + d.getClient()
                            + ", user " + d.getRepositoryUser() + ", " + new Date());
                    });
            case "STFC_CHANGING":
                return new JCoFunctionTemplate(params().add("START_VALUE", INT, 4), params().add("RESULT", INT, 4),
                    params().add("COUNTER", INT, 4), null, null, (f, d) -> {
                        int counter = (Integer) f.getChangingParameterList().getValue("COUNTER");
                        f.getExportParameterList().setValue("RESULT", (Integer) f.getImportParameterList().getValue("START_VALUE") + counter);
                        f.getChangingParameterList().setValue("COUNTER", counter + 1);
                    });
            case "STFC_STRUCTURE":
                return new JCoFunctionTemplate(params().add("IMPORTSTRUCT", STRUCTURE, RFCTEST),
                    params().add("ECHOSTRUCT", STRUCTURE, RFCTEST).add("RESPTEXT", CHAR, 255), null,
                    params().add("RFCTABLE", TABLE, RFCTEST), null, (f, d) -> {
                        Object[] in = f.getImportParameterList().getStructure("IMPORTSTRUCT").values;
                        JCoTable table = f.getTableParameterList().getTable("RFCTABLE");
                        f.getExportParameterList().setValue("RESPTEXT", table.getNumRows() + " rows received");
                        System.arraycopy(in, 0, f.getExportParameterList().getStructure("ECHOSTRUCT").values, 0, in.length);
                        table.appendRow();
                        System.arraycopy(in, 0, table.values, 0, in.length);
                    });
            case "Z_DIVIDE":
                return new JCoFunctionTemplate(params().add("DIVIDEND", INT, 4).add("DIVISOR", INT, 4),
                    params().add("QUOTIENT", INT, 4).add("REMAINDER", INT, 4), null, null,
                    new AbapException[]{ new AbapException("DIVISION_BY_ZERO", "Division by zero") }, (f, d) -> {
                        int dividend = (Integer) f.getImportParameterList().getValue("DIVIDEND");
                        int divisor = (Integer) f.getImportParameterList().getValue("DIVISOR");
                        if(divisor == 0) {
                            throw new AbapException("DIVISION_BY_ZERO", "Division by zero");
                        }
                        f.getExportParameterList().setValue("QUOTIENT", dividend / divisor);
                        f.getExportParameterList().setValue("REMAINDER", dividend % divisor);
                    });
            default:
                return null;
        }
    }

    private static JCoListMetaData params() {
        return new JCoListMetaData(null);
    }
}
