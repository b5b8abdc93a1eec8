/*
 * Checks the chart upgrade chain on three kinds of database. The database TestHost queries must
 * already be at the last version with its built-in rows. In fresh in-memory H2 databases, a
 * pre-existing table makes one task fail. A lone run of the 0.0.33 task is checked over geo name
 * maps. A last test reruns the chain on the upgraded database through Start's DAO module and
 * checks that it adds nothing.
 */
package quararix.chart.upgrade;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import quararix.Start;
import quararix.HostTest;
import quararix.TestHost;
import quararix.repository.UpgradeRunner;
import quararix.util.DBType;

public class UpgradeChainTest extends HostTest {

    @Test
    public void freshDatabaseIsUpgradedToTheLastVersionWithItsBuiltInRows() throws Exception {
        // The host database has already run the chain, so the version row must hold the last
        // version, 0.0.36.
        assertEquals("0.0.36", TestHost.queryValue("select c_version from t_moduleversion"));
        assertEquals("DEFAULT_CHART_COLORS_FRESH", TestHost.queryValue("select c_value from t_systemconfig where c_key = 'DEFAULT_CHART_COLORS'"));
        assertEquals("default", TestHost.queryValue("select c_value from t_systemconfig where c_key = 'ECHARTS_THEME'"));
        assertEquals("4", TestHost.queryValue("select count(*) from t_chart_colors where c_id like 'DEFAULT_CHART_COLORS%'"));
        assertEquals("4", TestHost.queryValue("select count(*) from t_map_intervalcolors where c_id like 'BUILTIN_MAP_INTERVALCOLORS%'"));
        assertEquals("15", TestHost.queryValue("select count(*) from t_restree where c_pid = 'BUILTIN_CHART_THEMES'"));
        assertEquals("MAPAREA_MANAGE", TestHost.queryValue("select c_restype from t_restree where c_resid = 'MAPAREA_MANAGE'"));
        assertEquals("5", TestHost.queryValue("select count(*) from t_maparea where c_id in ('china', 'beijing', 'shanghai', 'haidian', 'chaoyang')"));
        // The chain must leave no function entry for chart colors, while adding one for new chart
        // themes.
        assertEquals("0", TestHost.queryValue("select count(*) from t_funclist where c_funcid = 'CUSTOM_COMMONSETTINGS_CHARTCOLORS'"));
        assertEquals("1", TestHost.queryValue("select count(*) from t_funclist where c_funcid = 'CREATENEW_CHARTTHEMES'"));
    }

    @Test
    public void aTableThatCannotBeCreatedStopsTheChain() throws Exception {
        // Each pair is a table to pre-create and the version that upgrade must then report. With
        // t_chartdefine in the way the chain returns 0.0.1, and with t_chart_colors it returns
        // 0.0.2, so the result is the version reached before the failing task.
        String[][] cases = { { "t_chartdefine", "0.0.1" }, { "t_chart_colors", "0.0.2" } };
        for (String[] c : cases) {
            // Each case uses its own in-memory database named after the table. Without
            // DB_CLOSE_DELAY, H2 drops it when the connection closes, so the cases share no
            // tables.
            try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:" + c[0], "sa", ""); Statement st = conn.createStatement()) {
                UpgradeRunner.createHostTables(conn);
                // A one-column table already holding the name a task wants to create must stop the
                // chain at that task.
                st.executeUpdate("create table " + c[0] + " (c_id varchar(10))");
                assertEquals(c[1], UpgradeRunner.upgrade(conn, "quararix.chart.upgrade", DBType.H2));
            }
        }
    }

    @Test
    public void aSharedGeoNameStaysWithTheAreaUnderChina() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:geonames", "sa", ""); Statement st = conn.createStatement()) {
            st.executeUpdate("create table t_geomaparea (c_id varchar(20), c_namemap varchar(255), c_parentid varchar(20))");
            // The name Hubei appears both in HUBEI's name map, under CHINA, and as the whole name
            // map of OTHER, a root area.
            st.executeUpdate("insert into t_geomaparea values ('CHINA', '中国', '_georoot'), ('HUBEI', '湖北;Hubei', 'CHINA'),"
                    + " ('OTHER', 'Hubei', '_georoot')");
            new UpgradeTask_0_0_33().doUpgrade(conn, DBType.H2);
            assertEquals("湖北;Hubei", value(st, "select c_namemap from t_geomaparea where c_id = 'HUBEI'"));
            // After the task, OTHER's name map is emptied to an empty string while HUBEI keeps its
            // map, so the shared name stays with the area under CHINA.
            assertEquals("", value(st, "select c_namemap from t_geomaparea where c_id = 'OTHER'"));
        }
    }

    /**
     * Returns the first column of the first row, or null when no row is returned.
     */
    private static String value(Statement st, String sql) throws Exception {
        try (ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    public void upgradedDatabaseRunsNoTask() throws Exception {
        // Reruns the chain on the database Start booted, through a connection taken from its DAO
        // module.
        try (Connection conn = Start.daoModule.getConnection()) {
            String before = TestHost.queryValue("select count(*) from t_restree");
            assertEquals("0.0.36", UpgradeRunner.upgrade(conn, "quararix.chart.upgrade", DBType.H2));
            // An unchanged t_restree count shows that no task ran again to insert its built-in
            // rows.
            assertEquals(before, TestHost.queryValue("select count(*) from t_restree"));
        }
    }
}
