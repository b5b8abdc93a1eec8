package quararix.chart.upgrade;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import org.junit.Test;

import quararix.Start;
import quararix.HostTest;
import quararix.TestHost;
import quararix.repository.UpgradeRunner;
import quararix.util.DBType;

public class UpgradeChainTest extends HostTest {

    @Test
    public void freshDatabaseIsUpgradedToTheLastVersionWithItsBuiltInRows() throws Exception {
        assertEquals("0.0.36", TestHost.queryValue("select c_version from t_moduleversion"));
        assertEquals("DEFAULT_CHART_COLORS_FRESH", TestHost.queryValue("select c_value from t_systemconfig where c_key = 'DEFAULT_CHART_COLORS'"));
        assertEquals("default", TestHost.queryValue("select c_value from t_systemconfig where c_key = 'ECHARTS_THEME'"));
        assertEquals("4", TestHost.queryValue("select count(*) from t_chart_colors where c_id like 'DEFAULT_CHART_COLORS%'"));
        assertEquals("4", TestHost.queryValue("select count(*) from t_map_intervalcolors where c_id like 'BUILTIN_MAP_INTERVALCOLORS%'"));
        assertEquals("15", TestHost.queryValue("select count(*) from t_restree where c_pid = 'BUILTIN_CHART_THEMES'"));
        assertEquals("MAPAREA_MANAGE", TestHost.queryValue("select c_restype from t_restree where c_resid = 'MAPAREA_MANAGE'"));
        assertEquals("5", TestHost.queryValue("select count(*) from t_maparea where c_id in ('china', 'beijing', 'shanghai', 'haidian', 'chaoyang')"));
        assertEquals("0", TestHost.queryValue("select count(*) from t_funclist where c_funcid = 'CUSTOM_COMMONSETTINGS_CHARTCOLORS'"));
        assertEquals("1", TestHost.queryValue("select count(*) from t_funclist where c_funcid = 'CREATENEW_CHARTTHEMES'"));
    }

    @Test
    public void upgradedDatabaseRunsNoTask() throws Exception {
        try (Connection conn = Start.daoModule.getConnection()) {
            String before = TestHost.queryValue("select count(*) from t_restree");
            assertEquals("0.0.36", UpgradeRunner.upgrade(conn, "quararix.chart.upgrade", DBType.H2));
            assertEquals(before, TestHost.queryValue("select count(*) from t_restree"));
        }
    }
}
