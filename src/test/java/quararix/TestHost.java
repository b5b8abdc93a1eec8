package quararix;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/** Boots the module once per test run, as the start does, on an in-memory database. */
public final class TestHost {

    private TestHost() {
    }

    public static void boot() throws Exception {
        Start.boot("jdbc:h2:mem:chart;DB_CLOSE_DELAY=-1");
    }

    /** First column of the first row, on a connection of its own (so only committed data is seen). */
    public static String queryValue(String sql) throws Exception {
        try (Connection conn = Start.daoModule.getConnection(); Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
