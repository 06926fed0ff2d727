/*
 * Starts the web container once for the class and requests its pages over HTTP, checking the
 * connection page and the function schema page. Every request must answer 200. The assertions
 * match exact markup, including the newline and indentation between cells, so a change in the
 * pages' spacing breaks them.
 */
package org.zenterel.sap.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import zenterel.platform.WebContainer;

public class SapActionTest {
    private static HttpServer server;

    @BeforeClass
    public static void startContainer() throws Exception {
        // Port 0 lets the system pick a free port; get reads the chosen port from the server's
        // address.
        server = WebContainer.start(0);
    }

    @AfterClass
    public static void stopContainer() {
        server.stop(0);
    }

    private static String get(String pathAndQuery) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create("http://localhost:" + server.getAddress().getPort() + pathAndQuery)).build(),
            HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        return response.body();
    }

    @Test
    public void connectionPageShowsTheDestinationAndPool() throws Exception {
        String page = get("/jstarksap/jco_conn.do");
        assertTrue(page.contains("<th class=\"jskui_left\">ApplicationServerHost</th>\n    <td class=\"jskui_left\">localhost</td>"));
        assertTrue(page.contains("<th class=\"jskui_left\">Peak Limit</th>\n    <td class=\"jskui_left\">30</td>"));
    }

    @Test
    public void schemaPageSpansAStructuresFieldsAndShowsTheHeaderAloneWithoutAFunction() throws Exception {
        String page = get("/jstarksap/jco_schema.do?functionName=STFC_STRUCTURE&j_tab=I");
        // The IMPORTSTRUCT name cell spans its four field rows.
        assertTrue(page.contains("<td class=\"jskui_left\" rowspan=\"4\">IMPORTSTRUCT</td>"));
        // the seven parameter cells stand on the first of the four field rows only
        assertEquals(7, page.split("rowspan=", -1).length - 1);
        assertTrue(page.contains(">RFCHEX3</td>\n        <td>BYTE</td>"));
        assertFalse(page.contains("ECHOSTRUCT"));

        // index.do names no function, so no parameter rows are drawn.
        String empty = get("/jstarksap/index.do");
        assertTrue(empty.contains("Parameter Name"));
        assertFalse(empty.contains("rowspan"));
        // the search row and the header row
        assertEquals(2, empty.split("<tr>", -1).length - 1);
    }
}
