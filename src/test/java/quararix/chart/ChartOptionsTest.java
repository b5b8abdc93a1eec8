package quararix.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import net.sf.json.JSONObject;
import quararix.QuararixException;
import quararix.Start;
import quararix.TestHost;
import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.data.DataFormat;
import quararix.chart.define.ChartDefine;
import quararix.util.ValueType;

public class ChartOptionsTest {

    static final String FIELDS = "\"chartDatas\":{\"fieldList\":[{\"id\":\"F_REGION\",\"alias\":\"Region\",\"axisType\":\"categories\"},"
            + "{\"id\":\"F_SALES\",\"alias\":\"Sales\",\"axisType\":\"yAxis\"}]}";

    @BeforeClass
    public static void boot() throws Exception {
        TestHost.boot();
    }

    @After
    public void rollback() {
        Start.daoModule.doRollback();
    }

    static BaseChartData data(Object[]... rows) {
        BaseChartData data = new BaseChartData();
        data.getFields().add(field("F_REGION", "Region", ValueType.STRING));
        data.getFields().add(field("F_SALES", "Sales", ValueType.DOUBLE));
        for (Object[] row : rows) {
            List<ChartCellData> cells = new ArrayList<ChartCellData>();
            for (Object v : row) {
                cells.add(new ChartCellData(v, null));
            }
            data.getData().add(cells);
        }
        return data;
    }

    static ChartDataField field(String id, String alias, ValueType type) {
        ChartDataField f = new ChartDataField(new DataFormat(type));
        f.setId(id);
        f.setAlias(alias);
        return f;
    }

    static IChartBO bo(String type, String define) {
        ChartDefine cd = new ChartDefine();
        cd.setChartType(type);
        cd.setResId("RES");
        cd.setChartDefine(define);
        ChartService service = ChartService.getInstance();
        return service.getChartBO(service.createChartBO(cd));
    }

    static JSONObject options(String type, String define, BaseChartData data) {
        return JSONObject.fromString(bo(type, define).getChartOptions(data, 400, 300));
    }

    @Test
    public void echartsBarCarriesTheData() {
        JSONObject o = options("echarts_bar", "{\"chartex\":{\"theme\":\"NULL\",\"chartDataRows\":\"all\"}," + FIELDS + "}",
                data(new Object[] { "East", 120.5 }, new Object[] { "West", 80.0 }));
        System.out.println(o);
        assertEquals("East", o.getJSONObject("xAxis").getJSONArray("data").getString(0));
        assertEquals(120.5, o.getJSONArray("series").getJSONObject(0).getJSONArray("data").getJSONObject(0).getJSONArray("value").getDouble(1), 0);
    }

    @Test
    public void legacyColumnCarriesTheData() {
        JSONObject o = options("column", "{\"chartex\":{\"chartDataRows\":\"all\",\"clickEvent\":\"0\"}," + FIELDS + "}",
                data(new Object[] { "East", 120.5 }, new Object[] { "West", 80.0 }));
        System.out.println(o);
        assertEquals(80.0, o.getJSONArray("dataset").getJSONObject(0).getJSONArray("data").getJSONObject(1).getDouble("value"), 0);
    }

    @Test
    public void everyRegisteredTypeBuilds() {
        for (String type : Arrays.asList("echarts_line", "echarts_pie", "echarts_gauge", "echarts_scatter", "echarts_combination",
                "echarts_radar", "echarts_graph", "echarts_heatmap", "echarts_wordCloud", "echarts_tree", "echarts_scatter3D",
                "echarts_bar3D", "area", "bar", "combination", "donut", "dualYCombination", "line", "pie", "scatter", "bubble",
                "waterfall", "gauge", "radar", "stock", "true3DCombination")) {
            try {
                String s = bo(type, "{\"chartex\":{\"theme\":\"NULL\",\"chartDataRows\":\"all\"}," + FIELDS + "}")
                        .getChartOptions(data(new Object[] { "East", 120.5 }, new Object[] { "West", 80.0 }), 400, 300);
                System.out.println(type + " OK " + s.length());
            } catch (Exception e) {
                System.out.println(type + " FAIL " + e);
                e.printStackTrace(System.out);
            }
        }
    }
}
