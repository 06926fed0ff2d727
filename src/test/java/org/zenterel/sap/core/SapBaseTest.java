/*
 * Checks SapBase against the function modules STFC_STRUCTURE, STFC_CHANGING, STFC_CONNECTION and
 * Z_DIVIDE. It covers the destination file that init writes, how execute and executeAll map
 * structures, tables, bytes and changing values, what meta describes, and which log lines a call
 * writes. logOf swaps System.out and System.err for one buffer around a call, so the tests can
 * read what JLog printed. Several expectations follow from SapBase's settings: execute keeps at
 * most three table rows, and every call reaches execute_max_time.
 */
package org.zenterel.sap.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.conn.jco.AbapException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.zenterel.framework.core.hs.PerformanceAgent;

public class SapBaseTest {
    /**
     * Builds an RFCTEST row in field order with every value as text, the three bytes given as hex
     * digits.
     */
    private static LinkedHashMap<String, Object> row(String char4, String int4, String hex3) {
        LinkedHashMap<String, Object> row = new LinkedHashMap<>();
        row.put("RFCCHAR4", char4);
        row.put("RFCINT4", int4);
        row.put("RFCHEX3", hex3);
        return row;
    }

    /** STFC_STRUCTURE with IMPORTSTRUCT and the given number of RFCTABLE rows sent. */
    private static SapObject structureCall(int rows) {
        SapObject in = new SapObject();
        in.setImport("IMPORTSTRUCT", row("ABCD", "7", "0A0B0C"));
        // Sent rows are named R0, R1 and so on, with RFCINT4 equal to their index and the bytes
        // 010203.
        ArrayList<Object> table = new ArrayList<>();
        for(int i=0;i<rows;i++) {
            table.add(row("R" + i, String.valueOf(i), "010203"));
        }
        in.setTables("RFCTABLE", table);
        return in;
    }

    /** What the call wrote to standard output and error. */
    private static String logOf(Callable<?> call) throws Exception {
        // Both streams go to one buffer because JLog writes INFO to standard output and WARN and
        // ERROR to standard error. The PrintStreams flush on every println. The finally puts the
        // old streams back even when the call throws, so a failing call cannot leave later output
        // captured.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        System.setErr(new PrintStream(log, true));
        try {
            call.call();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return log.toString();
    }

    @Test
    public void initWritesTheDestinationFileWithThePoolRaisedTo30() throws Exception {
        // init writes ZENTEREL_SAP.jcoDestination into the working directory, and the test reads
        // that file back as properties.
        SapBase.init();
        Properties destination = new Properties();
        try(FileInputStream in = new FileInputStream("ZENTEREL_SAP.jcoDestination")) {
            destination.load(in);
        }
        assertEquals("localhost", destination.getProperty("jco.client.ashost"));
        assertEquals("100", destination.getProperty("jco.client.client"));
        assertEquals("TESTER", destination.getProperty("jco.client.user"));
        assertEquals("30", destination.getProperty("jco.destination.pool_capacity"));
        assertEquals("30", destination.getProperty("jco.destination.peak_limit"));
    }

    @Test
    public void executeMapsStructuresTablesAndBytes() throws Exception {
        // With one row sent, the module answers two table rows: the sent row R0 first, then a
        // second row.
        SapObject out = SapBase.execute("STFC_STRUCTURE", structureCall(1));

        Map echo = (Map) out.getExport("ECHOSTRUCT");
        assertEquals("ABCD", echo.get("RFCCHAR4"));
        assertEquals("7", echo.get("RFCINT4"));
        // In the export structure a BYTE field comes back as upper-case hex text.
        assertEquals("0A0B0C", echo.get("RFCHEX3"));
        assertEquals("1 rows received", out.getExport("RESPTEXT"));
        List<Map> table = (List<Map>) out.getTables("RFCTABLE");
        assertEquals(2, table.size());
        assertEquals("R0", table.get(0).get("RFCCHAR4"));
        // In a table row a BYTE field stays a byte array: 0x0A, 0x0B, 0x0C are 10, 11, 12, the
        // same bytes as IMPORTSTRUCT's 0A0B0C.
        assertArrayEquals(new byte[]{ 10, 11, 12 }, (byte[]) table.get(1).get("RFCHEX3"));
    }

    @Test
    public void executeReturnsExportAndChangingValues() throws Exception {
        SapObject in = new SapObject();
        in.setImport("START_VALUE", "5");
        in.setChanging("COUNTER", "2");
        // Values go in and come back as text: START_VALUE 5 with COUNTER 2 gives RESULT 7 and
        // COUNTER 3.
        SapObject out = SapBase.execute("STFC_CHANGING", in);
        assertEquals("7", out.getExport("RESULT"));
        assertEquals("3", out.getChanging("COUNTER"));
    }

    @Test
    public void executeAllReturnsTheRowsThatExecuteCutsAtMaxRowCount() throws Exception {
        // Three rows sent come back as four. execute keeps the first three, and executeAll keeps
        // all four.
        assertEquals(3, ((List) SapBase.execute("STFC_STRUCTURE", structureCall(3)).getTables("RFCTABLE")).size());
        assertEquals(4, ((List) SapBase.executeAll("STFC_STRUCTURE", structureCall(3)).getTables("RFCTABLE")).size());
    }

    @Test
    public void metaDescribesEveryParameterAndThrowsForAnUnknownName() throws Exception {
        SapObject meta = SapBase.meta("STFC_STRUCTURE");
        // meta answers each parameter as a map of text attributes, so flags read "true" and
        // lengths read "3". A structure's fields sit in a nested map under the parameter's name
        // plus _metadata.
        Map importstruct = (Map) meta.getImport().get("IMPORTSTRUCT");
        assertEquals("RFCTEST", importstruct.get("metaType"));
        assertEquals("true", importstruct.get("metaIsStructure"));
        Map hex = (Map) ((Map) importstruct.get("IMPORTSTRUCT_metadata")).get("RFCHEX3");
        assertEquals("BYTE", hex.get("metaType"));
        assertEquals("3", hex.get("metaLen"));
        assertEquals("[ECHOSTRUCT, RESPTEXT]", meta.getExport().keySet().toString());
        assertEquals("true", ((Map) meta.getTables("RFCTABLE")).get("metaIsTable"));
        assertTrue(meta.getChanging().isEmpty());

        try {
            // An unknown function name makes meta throw NullPointerException, not a checked
            // exception.
            SapBase.meta("NO_SUCH_FUNCTION");
            fail("meta did not throw for an unknown name");
        } catch(NullPointerException expected) {
        }
    }

    @Test
    public void warnRowCountCountsTheRowsKeptAboveTheLimit() throws Exception {
        // The logged number is the count of rows the table keeps: three after execute's cut and
        // four from executeAll. One row sent gives two rows back, which logs no warning.
        assertTrue(logOf(() -> SapBase.execute("STFC_STRUCTURE", structureCall(3))).contains("WARN_ROW_COUNT[RFCTABLE] : 3"));
        assertTrue(logOf(() -> SapBase.executeAll("STFC_STRUCTURE", structureCall(3))).contains("WARN_ROW_COUNT[RFCTABLE] : 4"));
        assertFalse(logOf(() -> SapBase.execute("STFC_STRUCTURE", structureCall(1))).contains("WARN_ROW_COUNT"));
    }

    @Test
    public void dbLogIsWrittenWhenAskedOrTracedAndSlowCallsWarn() throws Exception {
        SapObject in = new SapObject();
        in.setImport("REQUTEXT", "hi");
        String quiet = logOf(() -> SapBase.execute("STFC_CONNECTION", in));
        assertFalse(quiet.contains("DB LOG"));
        // execute_max_time is 0, so every call reaches it
        assertTrue(quiet.contains("zenterel_log_type=SERVICE TIME WARNING"));
        // The program field names the calling method. Here that is the lambda inside this class,
        // so the value starts with the test class's lambda name.
        assertTrue(quiet.contains("zenterel_log_program=org.zenterel.sap.core.SapBaseTest.lambda$"));

        // The third argument asks for the DB LOG record, which lists the import values.
        String asked = logOf(() -> SapBase.execute("STFC_CONNECTION", in, true));
        assertTrue(asked.contains("zenterel_log_type=DB LOG"));
        assertTrue(asked.contains("REQUTEXT=hi"));

        // An entry with count 0 puts the name under trace, so a plain execute writes DB LOG and
        // raises the count to 1. The finally removes the entry because the map is static and would
        // otherwise change the logs of later tests.
        PerformanceAgent.getQueryTraceMap().put("STFC_CONNECTION", 0);
        try {
            assertTrue(logOf(() -> SapBase.execute("STFC_CONNECTION", in)).contains("zenterel_log_type=DB LOG"));
            assertEquals(Integer.valueOf(1), PerformanceAgent.getQueryTraceMap().get("STFC_CONNECTION"));
        } finally {
            PerformanceAgent.getQueryTraceMap().remove("STFC_CONNECTION");
        }
    }

    /** The call must throw the given type, and log SERVICE ERROR with the exception's message. */
    private static void assertServiceError(Class<? extends Exception> type, String functionName, SapObject in) throws Exception {
        // A one-element array lets the lambda hand the message out, since a lambda may only read
        // effectively final locals.
        String[] message = new String[1];
        String log = logOf(() -> {
            try {
                SapBase.execute(functionName, in);
                fail(functionName + " did not throw");
            } catch(Exception ex) {
                // The exception's exact class must match, so a subclass fails the check.
                assertEquals(type, ex.getClass());
                message[0] = ex.getMessage();
            }
            return null;
        });
        // The captured log is passed as the assertion message, so a failure shows what was
        // written.
        assertTrue(log, log.contains("zenterel_log_type=SERVICE ERROR") && log.contains("zenterel_log_query=" + functionName)
            && log.contains("zenterel_log_msg=" + message[0]));
    }

    @Test
    public void serviceErrorsAreLoggedAndRethrown() throws Exception {
        // The three failures are an unknown name, a non-numeric START_VALUE, and a zero DIVISOR
        // for Z_DIVIDE. Each must be logged as SERVICE ERROR and then rethrown.
        assertServiceError(NullPointerException.class, "NO_SUCH_FUNCTION", new SapObject());

        SapObject notANumber = new SapObject();
        notANumber.setImport("START_VALUE", "five");
        assertServiceError(NumberFormatException.class, "STFC_CHANGING", notANumber);

        SapObject byZero = new SapObject();
        byZero.setImport("DIVIDEND", "7");
        byZero.setImport("DIVISOR", "0");
        assertServiceError(AbapException.class, "Z_DIVIDE", byZero);
    }
}
