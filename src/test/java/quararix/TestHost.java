package quararix;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

import net.sf.json.JSONObject;

/** Boots the module once per test run, as the start does, on an in-memory database, and serves it on a free port. */
public final class TestHost {

    private static ServletContextHandler context;
    private static String base;

    private TestHost() {
    }

    /**
     * Synchronized so that test classes booting at the same time start only one server. Start.boot
     * runs on every call, but the server and cookie handler are created only once.
     */
    public static synchronized void boot() throws Exception {
        // With DB_CLOSE_DELAY=-1, H2 keeps the in-memory database while no connection is open.
        // Without it, the data would vanish between connections.
        Start.boot("jdbc:h2:mem:chart;DB_CLOSE_DELAY=-1");
        if (context == null) {
            // A JVM-wide cookie manager makes every HttpURLConnection send the same JSESSIONID, so
            // all calls share one HTTP session. session() reads the id back from here.
            CookieHandler.setDefault(new CookieManager());
            context = Start.createContext();
            // Port 0 lets the system pick a free port. The real port is read from the connector
            // after start.
            Server server = new Server(0);
            server.setHandler(context);
            server.start();
            base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        }
    }

    /** First column of the first row, on a connection of its own (so only committed data is seen). */
    public static String queryValue(String sql) throws Exception {
        try (Connection conn = Start.daoModule.getConnection(); Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** A call of the remote invocation servlet, in the test's HTTP session. */
    public static JSONObject call(String service, String method, String params) throws Exception {
        return call(service, method, params, "en");
    }

    /** The same, with the browser's language. */
    public static JSONObject call(String service, String method, String params, String language) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(base + "/remote").openConnection();
        conn.setRequestProperty("Accept-Language", language);
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            // service and method are inserted without escaping, and params must already be JSON
            // array text.
            out.write(("{\"service\":\"" + service + "\",\"method\":\"" + method + "\",\"params\":" + params + "}").getBytes("UTF-8"));
        }
        return JSONObject.fromString(IOUtils.toString(read(conn), "UTF-8"));
    }

    public static HttpURLConnection get(String pathAndQuery) throws Exception {
        return (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
    }

    /** A multipart POST of form fields (name, value pairs) and one file; the answer's text. */
    public static String postFile(String pathAndQuery, String[][] fields, String fileField, String fileName, byte[] content)
            throws Exception {
        // The parts are separated by "------test", so no field value or file content may contain
        // that text.
        String boundary = "----test";
        HttpURLConnection conn = get(pathAndQuery);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = conn.getOutputStream()) {
            for (String[] field : fields) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n").getBytes("UTF-8"));
            }
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            out.write(content);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        }
        return IOUtils.toString(read(conn), "UTF-8");
    }

    public static InputStream read(HttpURLConnection conn) throws Exception {
        // For status 400 and above, getInputStream throws, so the error body is returned instead.
        return conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
    }

    /** The test's HTTP session, as the servlets see it. */
    public static HttpSession session() {
        // Throws NoSuchElementException until some call has set a session cookie.
        String id = ((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies().stream()
                .filter(c -> c.getName().equals("JSESSIONID")).findFirst().get().getValue();
        // The id manager turns the cookie's id into the id the session handler stores sessions
        // under.
        return context.getSessionHandler().getSession(context.getSessionHandler().getSessionIdManager().getId(id));
    }
}
