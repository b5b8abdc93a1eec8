/*
 * Calls the booted host's services through the remote servlet and checks the image servlet over
 * HTTP. Each test's changes are rolled back by the base class.
 */
package quararix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends HostTest {

    @Test
    public void servicesAnswerThroughTheRemoteServlet() throws Exception {
        // Expects exactly 15 built-in theme names; adding or removing a theme breaks this count.
        assertEquals(15, TestHost.call("ChartService", "getBuiltInThemeNames", "[]").getJSONArray("result").length());
        assertEquals("china", TestHost.call("MapAreaService", "getRoots", "[]").getJSONArray("result").getJSONObject(0).getString("id"));
        assertTrue(TestHost.call("ChartService", "getAllChartColors", "[]").getJSONArray("result").getJSONObject(0).has("configs"));
        // An unknown method must return an error text naming that method instead of throwing.
        assertTrue(TestHost.call("ChartService", "noSuchMethod", "[]").getString("error").contains("noSuchMethod"));
    }

    @Test
    public void imageServletAnswersAnUnknownChart() throws Exception {
        // An unknown chart id must give HTTP 404 rather than an error page or an empty image.
        assertEquals(404, TestHost.get("/ImageChartServlet?chartClientId=unknown").getResponseCode());
    }
}
