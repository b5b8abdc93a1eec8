package quararix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.sf.json.JSONObject;

public class StartTest {

    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        TestHost.boot();
        server = new Server(0);
        server.setHandler(Start.createContext());
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    static JSONObject call(String service, String method, String params) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(base + "/remote").openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("{\"service\":\"" + service + "\",\"method\":\"" + method + "\",\"params\":" + params + "}").getBytes("UTF-8"));
        }
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        return JSONObject.fromString(IOUtils.toString(in, "UTF-8"));
    }

    @Test
    public void servicesAnswerThroughTheRemoteServlet() throws Exception {
        assertEquals(15, call("ChartService", "getBuiltInThemeNames", "[]").getJSONArray("result").length());
        assertEquals("china", call("MapAreaService", "getRoots", "[]").getJSONArray("result").getJSONObject(0).getString("id"));
        assertTrue(call("ChartService", "getAllChartColors", "[]").getJSONArray("result").getJSONObject(0).has("configs"));
        assertTrue(call("ChartService", "noSuchMethod", "[]").getString("error").contains("noSuchMethod"));
    }

    @Test
    public void imageServletAnswersAnUnknownChart() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(base + "/ImageChartServlet?chartClientId=unknown").openConnection();
        assertEquals(200, conn.getResponseCode());
    }
}
