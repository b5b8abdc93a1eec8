/*
 * Checks that chart options built from a definition and a data set carry the data correctly for
 * the modern and legacy chart types. Static helpers build the definition JSON from fragments, a
 * four-field data set, and a new client-side chart object. ChartImageTest uses these same helpers.
 * Each test builds options with getChartOptions, parses the JSON text, and checks where values
 * land: axes, series, points, limits, sorting, pivoting, merged theme and macros, and registered
 * extensions.
 */
package quararix.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.QuararixException;
import quararix.HostTest;
import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.data.DataFormat;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.ChartField;
import quararix.chart.optionsbuilder.AbstractOptionsBuilder;
import quararix.chart.optionsbuilder.IChartOptionsBuilder;
import quararix.chart.optionsbuilder.IChartOptionsBuilderFactory;
import quararix.macro.ModuleType;
import quararix.util.ValueType;

public class ChartOptionsTest extends HostTest {

    /**
     * Theme "NULL" with all rows allowed. dataRowLimits shows that "all" yields Integer.MAX_VALUE
     * rows, so every sample row reaches the options.
     */
    static final String CHARTEX = "\"chartex\":{\"theme\":\"NULL\",\"chartDataRows\":\"all\"}";
    /**
     * Region as the category axis and sales as the value axis.
     */
    static final String XY = fields("F_REGION", "categories", "F_SALES", "yAxis");



    /**
     * Takes id and axis type in pairs and uses the id as the alias as well. For example,
     * fields("A","x") gives "chartDatas":{"fieldList":[{"id":"A","alias":"A","axisType":"x"}]}.
     * Values are not escaped, so ids must not contain quotes, and an odd count runs past the array
     * on i + 1.
     */
    static String fields(String... idAxis) {
        StringBuilder sb = new StringBuilder("\"chartDatas\":{\"fieldList\":[");
        for (int i = 0; i < idAxis.length; i += 2) {
            sb.append(i > 0 ? "," : "").append("{\"id\":\"").append(idAxis[i]).append("\",\"alias\":\"").append(idAxis[i])
                    .append("\",\"axisType\":\"").append(idAxis[i + 1]).append("\"}");
        }
        return sb.append("]}").toString();
    }

    static ChartDataField field(String id, String alias, ValueType type) {
        ChartDataField f = new ChartDataField(new DataFormat(type));
        f.setId(id);
        f.setAlias(alias);
        return f;
    }

    /** Region and city texts, sales and cost numbers; each cell with the data source's display text. */
    static BaseChartData data(Object[]... rows) {
        // The four fields are always region, city, sales and cost, in that order, and each row's
        // values map to them by position. The display text is String.valueOf, so 120.5 shows as
        // "120.5".
        BaseChartData data = new BaseChartData();
        data.getFields().add(field("F_REGION", "Region", ValueType.STRING));
        data.getFields().add(field("F_CITY", "City", ValueType.STRING));
        data.getFields().add(field("F_SALES", "Sales", ValueType.DOUBLE));
        data.getFields().add(field("F_COST", "Cost", ValueType.DOUBLE));
        for (Object[] row : rows) {
            List<ChartCellData> cells = new ArrayList<ChartCellData>();
            for (Object v : row) {
                cells.add(new ChartCellData(v, String.valueOf(v)));
            }
            data.getData().add(cells);
        }
        return data;
    }

    static BaseChartData data() {
        // Sales of 120.5, 80.0 and 100.0 and costs of 7.25, 3.5 and 5.0. Several tests rely on
        // these exact numbers.
        return data(new Object[] { "East", "Shanghai", 120.5, 7.25 }, new Object[] { "West", "Chengdu", 80.0, 3.5 },
                new Object[] { "North", "Beijing", 100.0, 5.0 });
    }

    /**
     * Each call makes a new client-side chart object under resource RES, so tests do not share
     * chart state through it.
     */
    static IChartBO bo(String type, String define) {
        ChartDefine cd = new ChartDefine();
        cd.setChartType(type);
        cd.setResId("RES");
        cd.setChartDefine(define);
        ChartService service = ChartService.getInstance();
        return service.getChartBO(service.createChartBO(cd));
    }

    static JSONObject options(String type, String define, BaseChartData data) {
        // Every options check here builds at 400 by 300.
        return JSONObject.fromString(bo(type, define).getChartOptions(data, 400, 300));
    }

    @Test
    public void echartsBarCarriesTheData() {
        JSONObject o = options("echarts_bar", "{" + CHARTEX + "," + XY + "}", data());
        // Categories keep the row order. Each point's value array holds the y value at index 1,
        // and rowIndex points back to the source row.
        assertEquals(Arrays.asList("East", "West", "North"), JSONArray.toList(o.getJSONObject("xAxis").getJSONArray("data")));
        JSONObject point = o.getJSONArray("series").getJSONObject(0).getJSONArray("data").getJSONObject(0);
        assertEquals(120.5, point.getJSONArray("value").getDouble(1), 0);
        assertEquals(0, point.getInt("rowIndex"));
        assertEquals(400, o.getJSONObject("chart").getInt("width"));
    }

    @Test
    public void legacyColumnCarriesTheData() {
        // Legacy types use dataset and categories arrays, and echo the definition's field list in
        // chartDatas.
        JSONObject o = options("column", "{\"chartex\":{\"chartDataRows\":\"all\",\"clickEvent\":\"0\"}," + XY + "}", data());
        assertEquals(80.0, o.getJSONArray("dataset").getJSONObject(0).getJSONArray("data").getJSONObject(1).getDouble("value"), 0);
        assertEquals("West", o.getJSONArray("categories").getJSONObject(0).getJSONArray("category").getJSONObject(1).getString("label"));
        assertEquals(2, o.getJSONObject("chartDatas").getJSONArray("fieldList").length());

        IChartBO bo = bo("column", "{\"chartex\":{\"chartDataRows\":\"all\"}," + XY + "}");
        // Fields set on the chart object replace those in the definition JSON. The first field
        // becomes the category and the rest become y fields, so cost replaces sales in the echoed
        // list.
        List<ChartField> set = new ArrayList<ChartField>();
        for (String id : new String[] { "F_REGION", "F_COST" }) {
            ChartField f = new ChartField();
            f.setId(id);
            f.setAxisType(set.isEmpty() ? AxisTypeEnum.CATEGORIES : AxisTypeEnum.YAXIS);
            set.add(f);
        }
        bo.setChartFields(set);
        JSONArray fieldList = JSONObject.fromString(bo.getChartOptions(data(), 400, 300)).getJSONObject("chartDatas").getJSONArray("fieldList");
        assertEquals(2, fieldList.length());
        assertEquals("F_COST", fieldList.getJSONObject(1).getString("id"));
    }

    @Test
    public void everyRegisteredTypeCarriesTheData() {
        // Each row holds a chart type, its field bindings, and a text the options must contain.
        // Most rows look for the first row's sales. Scatter-like types bind cost and look for
        // 7.25, while graph and tree look for a city name in their node or link output.
        String[][] cases = {
                { "echarts_line", XY, "120.5" }, { "echarts_pie", XY, "120.5" }, { "echarts_gauge", XY, "120.5" },
                { "echarts_scatter", XY, "120.5" }, { "echarts_combination", XY, "120.5" }, { "echarts_radar", XY, "120.5" },
                { "echarts_wordCloud", XY, "120.5" },
                { "echarts_graph", fields("F_REGION", "linkSource", "F_CITY", "linkTarget"), "\"target\":\"Shanghai\"" },
                { "echarts_heatmap", fields("F_REGION", "categories", "F_CITY", "yAxis", "F_SALES", "zAxis"), "120.5" },
                { "echarts_tree", fields("F_REGION", "parentNode", "F_CITY", "subNode", "F_SALES", "value"), "\"name\":\"Shanghai\"" },
                { "echarts_scatter3D", fields("F_SALES", "xAxis3D", "F_COST", "yAxis3D", "F_SALES", "zAxis3D", "F_REGION", "name"), "7.25" },
                { "echarts_bar3D", fields("F_REGION", "xAxis3D", "F_CITY", "yAxis3D", "F_SALES", "zAxis3D"), "120.5" },
                { "area", XY, "120.5" }, { "bar", XY, "120.5" }, { "combination", XY, "120.5" }, { "donut", XY, "120.5" },
                { "dualYCombination", XY, "120.5" }, { "line", XY, "120.5" }, { "pie", XY, "120.5" },
                { "scatter", fields("F_SALES", "categories", "F_COST", "yAxis"), "7.25" },
                { "bubble", fields("F_SALES", "categories", "F_COST", "yAxis", "F_SALES", "zAxis"), "7.25" },
                { "waterfall", XY, "120.5" }, { "gauge", XY, "120.5" }, { "radar", XY, "120.5" }, { "stock", XY, "120.5" },
                { "true3DCombination", XY, "120.5" } };
        for (String[] c : cases) {
            // The raw options string is searched, so the checks do not depend on where each type
            // places its values.
            String s = bo(c[0], "{" + CHARTEX + "," + c[1] + "}").getChartOptions(data(), 400, 300);
            assertTrue(c[0] + ": " + s, s.contains(c[2]));
        }
    }

    @Test
    public void unknownTypeHasNoBuilder() {
        // An unregistered type fails with CANNOT_FIND_OPTIONS_BUILDER, and the exception's detail
        // carries the type name.
        try {
            bo("no_such_chart", "{}").getChartOptions(data());
            fail();
        } catch (QuararixException e) {
            assertEquals(ChartErrorCode.CANNOT_FIND_OPTIONS_BUILDER.toString(), e.getMessage());
            assertEquals("no_such_chart", e.getDetail());
        }
    }

    @Test
    public void missingAxisFieldsGiveNoSeries() {
        // With only a y field, or with a y field whose id is not in the data, the options have no
        // series or dataset key at all.
        String onlyY = fields("F_SALES", "yAxis");
        assertFalse(options("echarts_bar", "{" + CHARTEX + "," + onlyY + "}", data()).has("series"));
        assertFalse(options("column", "{" + CHARTEX + "," + onlyY + "}", data()).has("dataset"));
        String unbound = fields("F_REGION", "categories", "F_MISSING", "yAxis");
        assertFalse(options("echarts_bar", "{" + CHARTEX + "," + unbound + "}", data()).has("series"));
    }

    @Test
    public void sortTopNAndMergeTheRest() {
        // Sorting by sales descending with topN 2 keeps East (120.5) and North (100), and merging
        // puts the remaining West row into a point named "Other" with value 80.
        String sort = "\"chartTemplate\":{\"type\":\"echarts_pie\"},\"dataProcessing\":{\"sort\":{\"enableSort\":true,"
                + "\"sortField\":\"F_SALES\",\"sortType\":\"desc\",\"topN\":2,\"enableMergeData\":true}}";
        JSONObject o = options("echarts_pie", "{" + CHARTEX + "," + XY + "," + sort + "}", data());
        JSONArray points = o.getJSONArray("series").getJSONObject(0).getJSONArray("data");
        assertEquals(3, points.length());
        assertEquals("East", points.getJSONObject(0).getString("name"));
        assertEquals("North", points.getJSONObject(1).getString("name"));
        assertEquals("Other", points.getJSONObject(2).getString("name"));
        assertEquals(80.0, points.getJSONObject(2).getDouble("value"), 0);

        // Ascending with topN 1 keeps only the smallest value, West at 80.
        JSONObject asc = options("echarts_bar", "{" + CHARTEX + "," + XY + ",\"dataProcessing\":{\"sort\":{\"enableSort\":true,"
                + "\"sortField\":\"F_SALES\",\"sortType\":\"asc\",\"topN\":1}}}", data());
        assertEquals(Arrays.asList("West"), JSONArray.toList(asc.getJSONObject("xAxis").getJSONArray("data")));

        // 101 rows, R0 to R100, with sales equal to their index. Sorting descending with topN 1
        // must pick R100 from all of them.
        List<Object[]> rows = new ArrayList<Object[]>();
        for (int i = 0; i <= 100; i++) {
            rows.add(new Object[] { "R" + i, "", (double) i, 0.0 });
        }
        JSONObject top = options("echarts_bar", "{\"chartex\":{\"theme\":\"NULL\"}," + XY + ",\"dataProcessing\":{\"sort\":{\"enableSort\":true,"
                + "\"sortField\":\"F_SALES\",\"sortType\":\"desc\",\"topN\":1}}}", data(rows.toArray(new Object[0][])));
        assertEquals(Arrays.asList("R100"), JSONArray.toList(top.getJSONObject("xAxis").getJSONArray("data")));
    }

    @Test
    public void seriesFieldPivotsOneSeriesPerValue() {
        // A series field makes one series for each distinct city (Shanghai and Hangzhou), while
        // the categories list East and West once each.
        JSONObject o = options("echarts_bar", "{" + CHARTEX + "," + fields("F_REGION", "categories", "F_CITY", "series", "F_SALES", "yAxis") + "}",
                data(new Object[] { "East", "Shanghai", 1.0, 0.0 }, new Object[] { "East", "Hangzhou", 2.0, 0.0 },
                        new Object[] { "West", "Shanghai", 3.0, 0.0 }));
        JSONArray series = o.getJSONArray("series");
        assertEquals(2, series.length());
        assertTrue(series.toString().contains("Hangzhou"));
        assertEquals(Arrays.asList("East", "West"), JSONArray.toList(o.getJSONObject("xAxis").getJSONArray("data")));

        // The city field is replaced by one with no data format and no alias, and the pivoted
        // series is still named from the raw value.
        BaseChartData unformatted = data(new Object[] { "East", "Shanghai", 1.0, 10.0 }, new Object[] { "West", "Hangzhou", 2.0, 20.0 });
        unformatted.getFields().set(1, new ChartDataField(null));
        unformatted.getFields().get(1).setId("F_CITY");
        String pivot = "{" + CHARTEX + "," + fields("F_REGION", "categories", "F_CITY", "series", "F_SALES", "yAxis") + "}";
        assertEquals("Shanghai", options("echarts_bar", pivot, unformatted).getJSONArray("series").getJSONObject(0).getString("realName"));

        // With splitData, each y field becomes its own series, so one row yields sales 1 in the
        // first series and cost 10 in the second. Without a series field, the three rows stay in
        // the first series.
        String split = "{" + CHARTEX + ",\"splitData\":true," + fields("F_REGION", "categories", "F_CITY", "series", "F_SALES", "yAxis", "F_COST", "yAxis") + "}";
        JSONArray splitSeries = options("echarts_bar", split, data(new Object[] { "East", "Shanghai", 1.0, 10.0 })).getJSONArray("series");
        assertEquals(1, splitSeries.getJSONObject(0).getJSONArray("data").getJSONObject(0).getJSONArray("value").getInt(1));
        assertEquals(10, splitSeries.getJSONObject(1).getJSONArray("data").getJSONObject(0).getJSONArray("value").getInt(1));
        assertEquals(3, options("echarts_bar", "{" + CHARTEX + ",\"splitData\":true," + XY + "}", data()).getJSONArray("series").getJSONObject(0).getJSONArray("data").length());
    }

    @Test
    public void axisAndSeriesLimitsFromSettings() {
        // useAdjustDiv on a legacy column keeps the y axis minimum at or below the smallest value,
        // which here is -7.
        JSONObject legacy = options("column", "{\"chartex\":{\"chartDataRows\":\"all\",\"useAdjustDiv\":\"1\"}," + XY + "}",
                data(new Object[] { "East", "", -7.0, 0.0 }, new Object[] { "West", "", 100.0, 0.0 }));
        assertTrue(legacy.getJSONObject("chart").getDouble("yAxisMinValue") <= -7);

        // A gauge maximum of "150%" is read as a share of the largest value: 120.5 × 1.5 = 180.75.
        String gauge = "{" + CHARTEX + ",\"chartDatas\":{\"fieldList\":[{\"id\":\"F_REGION\",\"axisType\":\"categories\"},"
                + "{\"id\":\"F_SALES\",\"axisType\":\"yAxis\",\"seriesOptions\":{\"max\":\"150%\"}}]}}";
        assertEquals(180.75, options("echarts_gauge", gauge, data()).getJSONArray("series").getJSONObject(0).getDouble("max"), 0);
        // A non-numeric value gives the gauge no data points.
        assertEquals(0, options("echarts_gauge", gauge, data(new Object[] { "East", "", "n/a", 0.0 })).getJSONArray("series").getJSONObject(0)
                .getJSONArray("data").length());
    }

    @Test
    public void pointsTakeTheirOwnFieldsSettings() {
        // seriesOptions on a field override the chart-level graph layout, so the series layout is
        // "none", not "circular".
        JSONObject graph = options("echarts_graph", "{" + CHARTEX + ",\"graph\":{\"layout\":\"circular\"},\"chartDatas\":{\"fieldList\":["
                + "{\"id\":\"F_REGION\",\"axisType\":\"linkSource\"},{\"id\":\"F_CITY\",\"axisType\":\"linkTarget\"},"
                + "{\"id\":\"F_SALES\",\"axisType\":\"linkName\",\"seriesOptions\":{\"layout\":\"none\"}}]}}", data());
        assertEquals("none", graph.getJSONArray("series").getJSONObject(0).getString("layout"));

        // With clickEvent "1", legacy scatter points carry a link whose y display value is
        // Base64-encoded by getBASE64Str. The display text "7.25" comes from the data helper.
        JSONObject scatter = options("scatter", "{\"chartex\":{\"chartDataRows\":\"all\",\"clickEvent\":\"1\"}," + fields("F_SALES", "categories", "F_COST", "yAxis") + "}", data());
        String link = scatter.getJSONArray("dataset").getJSONObject(0).getJSONArray("data").getJSONObject(0).getString("link");
        assertTrue(link, link.contains("\"yDisplayValue\":\"" + AbstractOptionsBuilder.getBASE64Str("7.25") + "\""));
    }

    @Test
    public void dataRowLimits() {
        // A custom limit of 1 keeps only one category.
        JSONObject o = options("echarts_bar", "{\"chartex\":{\"theme\":\"NULL\",\"chartDataRows\":\"custom\",\"chartDataRowsNum\":\"1\"}," + XY + "}", data());
        assertEquals(1, o.getJSONObject("xAxis").getJSONArray("data").length());
        // getChartDataRows returns the custom number whether it is given as a string or a number,
        // Integer.MAX_VALUE for "all" or for allPage output, and -1 when chartex is missing.
        assertEquals(1, bo("echarts_bar", "{\"chartex\":{\"chartDataRows\":\"custom\",\"chartDataRowsNum\":1}}").getChartDataRows(false, false));
        assertEquals(Integer.MAX_VALUE, bo("echarts_bar", "{\"chartex\":{\"chartDataRows\":\"all\",\"chartDataRowsNum\":1}}").getChartDataRows(false, false));
        assertEquals(Integer.MAX_VALUE, bo("echarts_bar", "{\"chartex\":{\"outputDataDynamicCurrentPage\":\"allPage\"}}").getChartDataRows(false, false));
        assertEquals(-1, bo("echarts_bar", "{}").getChartDataRows(false, false));
        assertEquals(Integer.MAX_VALUE, bo("echarts_bar", "{\"chartex\":{\"chartDataRows\":\"all\"}}").getChartDataRows(false, false));
    }

    @Test
    public void pageThemeAndMacrosAreMerged() {
        // The chart is saved first so its id can serve as the macro's target.
        IChartBO bo = bo("column", "{\"chartex\":{\"chartDataRows\":\"all\"}," + XY + "}");
        String chartId = bo.save();
        ChartService.getInstance().getMacroService().createMacroModule("RES", "m", ModuleType.ClientSide, chartId,
                "beforeRenderer", null, "this.title='x';", false);
        // The page theme's background colour is merged into the chart block, bgAlpha comes out as
        // "100", and the client-side macro appears as an event under chartViewOptions.
        bo.setPageThemeChartOptions(JSONObject.fromString("{\"chart\":{\"bgColor\":\"#eeeeee\"}}"));
        JSONObject o = JSONObject.fromString(bo.getChartOptions(data()));
        assertEquals("#eeeeee", o.getJSONObject("chart").getString("bgColor"));
        assertEquals("100", o.getJSONObject("chart").getString("bgAlpha"));
        JSONObject event = o.getJSONObject("chartViewOptions").getJSONArray("events").getJSONObject(0);
        assertEquals("beforeRenderer", event.getString("eventName"));
        assertEquals("this.title='x';", event.getString("script"));
    }

    @Test
    public void imageStyleChartFromViewAndRowData() {
        // With the image chart style, options built from the view carry the client id instead of
        // series data. Rows stay reachable by index through the service and the chart object, and
        // index 3 is past the three rows, so it gives null.
        IChartBO bo = bo("echarts_bar", "{\"chart\":{\"chartStyle\":\"image\"}," + CHARTEX + "," + XY + "}");
        JSONObject o = JSONObject.fromString(bo.getChartOptionsFromView(data(), 400, 300));
        assertEquals(bo.getClientId(), o.getString("chartClientId"));
        assertFalse(o.has("series"));
        assertEquals("West", ChartService.getInstance().getRowDataByIndex(bo.getClientId(), 1).getRow().get(0).getValue());
        assertNull(bo.getRowDataByIndex(3));
    }

    @Test
    public void registeredExtensionBuildsItsType() {
        final IChartOptionsBuilder builder = new IChartOptionsBuilder() {
            public JSONObject build(ChartDefine chartDefine, BaseChartData data) {
                JSONObject o = new JSONObject();
                o.put("rows", data.getRowsCount());
                return o;
            }

            public JSONObject build(ChartDefine chartDefine, BaseChartData data, int width, int height) {
                return build(chartDefine, data);
            }

            public boolean accept(String chartType) {
                return "my_bar".equals(chartType);
            }

            public JSONObject processChartAttrbsOnly(ChartDefine chartDefine) {
                return new JSONObject();
            }
        };
        // Registering the chart appends its script path to the end of the path list, while
        // registerChartJsPaths with index 0 puts its path first.
        ChartService.getInstance().registerChart(new IChartOptionsBuilderFactory() {
            public boolean accept(String chartType) {
                return builder.accept(chartType);
            }

            public IChartOptionsBuilder getChartOptionsBuilder(String chartType) {
                return builder;
            }
        }, null, Arrays.asList("/vision/js/my_bar.js"));
        ChartModule.getInstance().registerChartJsPaths(Arrays.asList("/vision/js/my_bar_first.js"), 0);
        assertEquals(3, options("my_bar", "{}", data()).getInt("rows"));
        List<String> paths = ChartModule.getInstance().getChartJsPaths();
        assertEquals("/vision/js/my_bar_first.js", paths.get(0));
        assertEquals("/vision/js/my_bar.js", paths.get(paths.size() - 1));
        // The path list and the builder factory list are shared module state. Removing the entries
        // added here restores them for later tests, and builder factory entry 0 is removed on the
        // assumption that the new factory sits at the head.
        paths.remove(0);
        paths.remove(paths.size() - 1);
        ChartModule.getInstance().getOptionsBuilderFactorys().remove(0);
    }
}
