/*
 * Builds a legacy database by hand in a named in-memory H2 database, runs the chart upgrade chain
 * over it and checks the result. Old XML chart definitions must end up as JSON rows in
 * t_chartdefine: dashboard charts from t_dp_chart, report charts from t_report, and OLAP charts
 * from t_chart, linked to queries through t_ap_querychart. Client-side macros that pointed at a
 * dashboard or a report must be re-targeted or rewritten for the new charts. The value helper
 * turns every check into a single-value SQL query.
 */
package quararix.chart.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import net.sf.json.JSONObject;
import quararix.chart.define.ChartDefine;
import quararix.repository.UpgradeRunner;
import quararix.util.DBType;

public class LegacyConversionTest {

    /**
     * Returns the first column of the first row, or null when the query yields no row, so a null
     * result cannot tell a missing row from a null column.
     */
    private static String value(Statement st, String sql) throws Exception {
        try (ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    public void legacyChartsAndMacrosAreConverted() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive after its connections close,
        // until the JVM ends.
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:legacy;DB_CLOSE_DELAY=-1", "sa", "");
                Statement st = conn.createStatement()) {
            // The inserts below go into t_dp_chart, t_report and t_macromodule without creating
            // those tables, so the tables must come from createHostTables; only the two OLAP
            // tables are created here.
            UpgradeRunner.createHostTables(conn);
            st.executeUpdate("create table t_chart (c_id varchar(255), c_type varchar(255), c_content clob, c_externacontent clob)");
            st.executeUpdate("create table t_ap_querychart (c_chartid varchar(255), c_olapqueryid varchar(255))");
            // DASH1 has a caption nested in an inner chart element and two repeated trend line
            // elements. After the upgrade these are read back as a caption field and a two-element
            // line array.
            st.executeUpdate("insert into t_dp_chart values ('DASH1', '<chart><chartType>column</chartType><chart><caption>Sales</caption></chart>"
                    + "<trendLines><line><startValue>1</startValue></line><line><startValue>2</startValue></line></trendLines></chart>')");
            // A Map_Chart dashboard chart, whose c_define must be null afterwards; the value
            // helper cannot tell this apart from there being no row at all.
            st.executeUpdate("insert into t_dp_chart values ('DASH2', '<chart><chartType>Map_Chart</chartType></chart>')");
            // One report holding two charts, where the line chart names a field F_SALES on the y
            // axis that must survive into the converted define.
            st.executeUpdate("insert into t_report values ('REPORT1', '<report><charts><chart><chartType>pie</chartType></chart>"
                    + "<chart><chartType>line</chartType><chartDatas><fieldList><id>F_SALES</id><axisType>yAxis</axisType></fieldList></chartDatas></chart>"
                    + "</charts></report>')");
            // The OLAP chart has no external content and is linked to QUERY1. Its converted row
            // must keep id OLAP1, take QUERY1 as resource id and get "{}" as external define.
            st.executeUpdate("insert into t_chart values ('OLAP1', 'bar', '<chart><chart><caption>Cube</caption></chart></chart>', null)");
            st.executeUpdate("insert into t_ap_querychart values ('OLAP1', 'QUERY1')");
            // M1 is a chart click macro on DASH1 whose script calls popupMenu. It must be
            // re-targeted to DASH1's new chart and its script rewritten to use chart.
            st.executeUpdate("insert into t_macromodule (c_id, c_name, c_script, c_moduletype, c_targetname, c_resourceid, c_eventtype, c_disabled)"
                    + " values ('M1', 'click', 'function main(popupMenu,meterReport,page,pageContext){ popupMenu.addMenuItem(\"a\",\"b\",\"c\",callback); }',"
                    + " 'ClientSide', 'DASH1', 'DASH1', 'onClickChart', '0')");
            // M2 is a table render macro on REPORT1 that adds chart links next to a plain menu
            // item, and the chain must strip the chart link code out of it.
            st.executeUpdate("insert into t_macromodule (c_id, c_name, c_script, c_moduletype, c_targetname, c_resourceid, c_eventtype, c_disabled)"
                    + " values ('M2', 'link', 'function main(simpleReport,simpleReportContext,page,pageContext) {\n"
                    + " var me = simpleReport.addMenuItem(\"Go\", menuItem);\n"
                    + " var chartMenuItem = {alias: \"Drill\", callback: function(targetResId,simpleReport,simpleReportContext,page,pageContext) {"
                    + " go(simpleReport.getCurrentFieldValue(0)); }};\n me.addChartLink(chartMenuItem);\n"
                    + " if (simpleReport.charts) { var cme = me.addChartLink(chartMenuItem); cme.doOpenOlapCallBack = function() { go(); }; }\n}',"
                    + " 'ClientSide', 'REPORT1', 'REPORT1', 'onRenderTable', '0')");

            // upgrade returns the version the chain reached, here the last one.
            assertEquals("0.0.36", UpgradeRunner.upgrade(conn, "quararix.chart.upgrade", DBType.H2));

            JSONObject dash = JSONObject.fromString(value(st, "select c_define from t_chartdefine where c_resid = 'DASH1'"));
            assertEquals("column", value(st, "select c_type from t_chartdefine where c_resid = 'DASH1'"));
            assertEquals("Sales", dash.getJSONObject("chart").getString("caption"));
            // Repeated XML elements become a JSON array, so the two trend lines give length 2.
            assertEquals(2, dash.getJSONObject("trendLines").getJSONArray("line").length());
            assertEquals(null, value(st, "select c_define from t_chartdefine where c_resid = 'DASH2'"));
            // Each chart inside a report gets its own t_chartdefine row under the report's id, so
            // REPORT1 yields one pie row and one line row.
            assertEquals("2", value(st, "select count(*) from t_chartdefine where c_resid = 'REPORT1'"));
            assertEquals("2", value(st, "select count(*) from t_chartdefine where c_resid = 'REPORT1' and c_type in ('pie', 'line')"));
            ChartDefine line = new ChartDefine();
            // The converted define is read back through ChartDefine, which must expose the legacy
            // field F_SALES as the first chart field.
            line.setChartDefine(value(st, "select c_define from t_chartdefine where c_resid = 'REPORT1' and c_type = 'line'"));
            assertEquals("F_SALES", line.getChartFields().get(0).getId());
            assertEquals("bar", value(st, "select c_type from t_chartdefine where c_id = 'OLAP1' and c_resid = 'QUERY1'"));
            assertEquals("{}", value(st, "select c_externaldefine from t_chartdefine where c_id = 'OLAP1'"));

            // The converted dashboard chart gets an id of its own, and M1's target name must now
            // hold it; its onClickChart event becomes pointClick.
            String chartId = value(st, "select c_id from t_chartdefine where c_resid = 'DASH1'");
            assertEquals(chartId, value(st, "select c_targetname from t_macromodule where c_id = 'M1'"));
            assertEquals("pointClick", value(st, "select c_eventtype from t_macromodule where c_id = 'M1'"));
            String script = value(st, "select c_script from t_macromodule where c_id = 'M1'");
            // The failure message is the script itself. The script must call chart.addMenuItem and
            // rebuild meterReport from chart.getContext().
            assertTrue(script, script.contains("chart.addMenuItem") && script.contains("var meterReport = chart.getContext();"));
            // Only M2's menu item line is kept. The removed chart link code leaves a lone
            // semicolon and a blank line behind, and the exact text, including them, is asserted.
            assertEquals("function main(simpleReport,simpleReportContext,page,pageContext) {\n var me = simpleReport.addMenuItem(\"Go\", menuItem);\n ;\n \n}",
                    value(st, "select c_script from t_macromodule where c_id = 'M2'"));
            // Two pointClick macros are expected under REPORT1, although neither macro inserted
            // for REPORT1 had that event before the upgrade.
            assertEquals("2", value(st, "select count(*) from t_macromodule where c_resourceid = 'REPORT1' and c_eventtype = 'pointClick'"));
        }
    }
}
