/*
 * Tests for SVG and GeoJSON map areas and for the chart options built on them, run against the
 * test host. A class-level setup seeds a GEOLAND root from inline GeoJSON, a REGION child whose
 * GeoJSON file yields the NORTHSIDE and SOUTHSIDE areas, and a LONELY area with only coordinates.
 * Later tests read these areas, so the setup must run first. Helpers turn argument lists into
 * service calls, build three-column chart data, wrap field lists into map chart definitions and
 * drive the Excel import servlet. Tests that change the JVM default locale restore it in a finally
 * block.
 */
package quararix.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.Start;
import quararix.TestHost;
import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.maparea.GeoMapAreaHelper;
import quararix.chart.maparea.GeoMapAreaService;
import quararix.chart.maparea.MapFileParser;
import quararix.chart.maparea.highmaparea.HighMapFileParser;
import quararix.chart.maparea.highmaparea.HighMapFileParserResult;
import quararix.chart.repository.GeoMapArea;
import quararix.util.ValueType;

public class MapsTest {

    /**
     * Series settings passed with the value field of echarts_airlinemap charts: effect, line
     * style, point style and a visual map whose symbol sizes run from 2 to 10.
     */
    static final String AIRLINE_SETTING = "{\"symbol\":{\"effect\":{\"period\":4},\"lineStyle\":{\"normal\":{}}},\"symbolTrail\":{\"effect\":{},"
            + "\"lineStyle\":{\"normal\":{}}},\"point\":{\"itemStyle\":{\"normal\":{}}},\"visualMap\":{\"inRange\":{\"symbolSizeObj\":{\"min\":2,\"max\":10}}}}";
    /**
     * A one-feature GeoJSON collection: a polygon with id EASTLAND and a centre point in
     * properties.cp. It is used as GEOLAND's inline content and, with the id swapped, as TEMP's.
     */
    static final String EAST = "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"id\":\"EASTLAND\",\"properties\":"
            + "{\"name\":\"东部\",\"cp\":[120.1,30.2]},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[120,30],[121,30],[121,31],[120,30]]]}}]}";

    @BeforeClass
    public static void boot() throws Exception {
        TestHost.boot();
        // Seeding runs only when GEOLAND is missing, so a host that kept the areas from an earlier
        // run is not seeded twice.
        if (GeoMapAreaService.getInstance().getMapAreaByIdWithoutLanguage("GEOLAND") == null) {
            // Arguments in order: id, name, alias list separated by ";", longitude, latitude,
            // parent id, map file path, inline GeoJSON content and file type.
            geo("createMapArea", "GEOLAND", "国土", "GeoLand", "116.4", "39.9", "_georoot", "", EAST, "1");
            // REGION reads its features from a file instead of inline content and has file type 0.
            geo("createMapArea", "REGION", "区域", "Region", "116.4", "39.9", "GEOLAND", "geomaps/region.json", "", "0");
            // Creates child areas from the features of each area's GeoJSON, such as EASTLAND under
            // GEOLAND.
            geo("createOrUpdateChildArea", "GEOLAND");
            geo("createOrUpdateChildArea", "REGION");
            // LONELY has no map content, only the coordinates 117, 38, which the airline route
            // test reads back as a route end point.
            geo("createMapArea", "LONELY", "Lonely", "", "117", "38", "GEOLAND", "", "", "2");
        }
    }

    /**
     * Quotes each argument as a JSON string and joins them: geo("getDetails", "NORTHSIDE") sends
     * ["NORTHSIDE"], and no arguments send [].
     */
    private static JSONObject geo(String method, String... args) throws Exception {
        StringBuilder params = new StringBuilder("[");
        for (String a : args) {
            // The builder holds just "[" (length 1) before the first argument, so commas are added
            // from the second argument on.
            params.append(params.length() > 1 ? "," : "").append(net.sf.json.util.JSONUtils.quote(a));
        }
        return TestHost.call("GeoMapAreaService", method, params.append("]").toString());
    }

    /**
     * Builds chart data with the fields Area, To and Sales. Each row must give its values in that
     * order, and each cell keeps the raw value plus its String.valueOf text for display.
     */
    static BaseChartData data(Object[]... rows) {
        BaseChartData data = new BaseChartData();
        data.getFields().add(ChartOptionsTest.field("F_AREA", "Area", ValueType.STRING));
        data.getFields().add(ChartOptionsTest.field("F_TO", "To", ValueType.STRING));
        data.getFields().add(ChartOptionsTest.field("F_SALES", "Sales", ValueType.DOUBLE));
        for (Object[] row : rows) {
            List<ChartCellData> cells = new ArrayList<ChartCellData>();
            for (Object v : row) {
                cells.add(new ChartCellData(v, String.valueOf(v)));
            }
            data.getData().add(cells);
        }
        return data;
    }

    /**
     * Wraps a chartDatas fragment into a full map chart definition: theme "NULL", all data rows,
     * and the map chosen directly by id.
     */
    private static JSONObject mapOptions(String type, String mapId, String chartDatas, BaseChartData data) {
        return ChartOptionsTest.options(type, "{\"chart\":{},\"chartex\":{\"theme\":\"NULL\",\"chartDataRows\":\"all\"},\"chartDatas\":{\"mapId\":\""
                + mapId + "\",\"mapIdType\":\"mapId\"," + chartDatas + "}}", data);
    }

    @Test
    public void svgMapAreasAreManaged() throws Exception {
        String svg = "MapAreaService";
        // The SVG service takes id, title, parent id, map file and two further values; bay starts
        // with a blank file path.
        TestHost.call(svg, "createMapArea", "[\"island\",\"Island\",\"_root\",\"maps/beijing.svg\",\"\",\"\"]");
        TestHost.call(svg, "createMapArea", "[\"bay\",\"Bay\",\"island\",\" \",\"\",\"\"]");
        TestHost.call(svg, "updateMapArea", "[\"bay\",\"Blue bay\",\"island\",\"maps/china.svg\",\"\",\"\"]");
        assertEquals("Blue bay", TestHost.call(svg, "getMapAreaById", "[\"bay\"]").getJSONObject("result").getString("title"));
        assertTrue(TestHost.call(svg, "getRoots", "[]").getJSONArray("result").toString().contains("\"island\""));
        // After the update gives bay a map file, island has one child that has a map.
        assertEquals(1, TestHost.call(svg, "getHasMapChildMapAreas", "[\"island\"]").getJSONArray("result").length());
        assertEquals(1, TestHost.call(svg, "getChildMapAreas", "[\"island\"]").getJSONArray("result").length());
        assertTrue(TestHost.call(svg, "getHasMapMapAreas", "[]").getJSONArray("result").toString().contains("\"bay\""));
        int all = TestHost.call(svg, "getAllMapAreas", "[]").getJSONArray("result").length();
        // Deleting island takes its child bay with it, so the total drops by two.
        TestHost.call(svg, "deleteMapArea", "[\"island\"]");
        assertEquals(all - 2, TestHost.call(svg, "getAllMapAreas", "[]").getJSONArray("result").length());
        // A deleted area may come back as a null reply, no result, or a null result; any of these
        // passes.
        assertTrue(TestHost.call(svg, "getMapAreaById", "[\"bay\"]").isNullObject() || !TestHost.call(svg, "getMapAreaById", "[\"bay\"]").has("result")
                || TestHost.call(svg, "getMapAreaById", "[\"bay\"]").get("result").toString().equals("null"));
    }

    @Test
    public void svgMapChartsCarryTheParsedAreasAndTheData() {
        // Area names are localised, so English is forced to get "Beijing". It is restored
        // afterwards because the default locale is shared by the whole JVM.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.ENGLISH);
        try {
            BaseChartData data = data(new Object[] { "beijing", "shanghai", 12.5 }, new Object[] { "shanghai", "beijing", 7.0 });
            String fields = "\"fieldList\":[{\"id\":\"F_AREA\",\"axisType\":\"areaId\"},{\"id\":\"F_SALES\",\"alias\":\"Sales\",\"axisType\":\"value\"}]";
            JSONObject map = mapOptions("map", "china", fields, data);
            JSONObject area = map.getJSONArray("series").getJSONObject(0).getJSONArray("data").getJSONObject(0);
            assertEquals("beijing", area.getString("areaId"));
            // The area outline is the path parsed from the china map file, written as an SVG path
            // string.
            assertEquals("M40.0,40.0L160.0,40.0,160.0,140.0,40.0,140.0Z", area.getString("path"));
            assertEquals(12.5, area.getDouble("value"), 0);
            assertEquals("Beijing", area.getString("name"));

            JSONObject hot = mapOptions("hotmap", "china", fields, data);
            // In the hotmap, the data values sit in the second series.
            assertEquals(12.5, hot.getJSONArray("series").getJSONObject(1).getJSONArray("data").getJSONObject(0).getDouble("value"), 0);

            String airline = fields + ",\"airlineFieldList\":[{\"id\":\"F_AREA\",\"axisType\":\"fromPoint\"},{\"id\":\"F_TO\",\"axisType\":\"toPoint\"},"
                    + "{\"id\":\"F_SALES\",\"alias\":\"Sales\",\"axisType\":\"color\"}]";
            // Airline routes come in the second series, one per row, from the F_AREA id to the
            // F_TO id.
            JSONObject line = mapOptions("airlinemap", "china", airline, data).getJSONArray("series").getJSONObject(1).getJSONArray("data").getJSONObject(0);
            assertEquals("beijing", line.getString("fromPoint"));
            assertEquals("shanghai", line.getString("toPoint"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void geoMapAreasAreBuiltFromGeoJson() throws Exception {
        assertTrue(geo("getRoots").getJSONArray("result").toString().contains("GEOLAND"));
        JSONArray children = geo("getChildMapAreas", "REGION").getJSONArray("result");
        // REGION's two children are the features of its GeoJSON file.
        assertEquals(2, children.length());
        JSONObject north = geo("getDetails", "NORTHSIDE").getJSONObject("result");
        assertEquals("REGION", north.getString("parentId"));
        // nameMap pairs the id with the name from the file, separated by ";".
        assertEquals("NORTHSIDE;北区", north.getString("nameMap"));
        assertEquals("2", north.getString("fileType"));
        assertEquals(116.4, north.getDouble("longitude"), 0);
        assertEquals("EASTLAND", geo("getChildMapAreas", "GEOLAND").getJSONArray("result").toString().contains("EASTLAND") ? "EASTLAND" : "");
        String hasMap = geo("getHasMapMapAreas").getJSONArray("result").toString();
        // The parent REGION has a map of its own; its generated child NORTHSIDE is not listed as
        // having one.
        assertTrue(hasMap.contains("REGION") && !hasMap.contains("NORTHSIDE"));

        // TEMP gets a one-feature GeoJSON whose child id is TEMPCHILD, created by the next call.
        geo("createMapArea", "TEMP", "临时", "", "1", "2", "GEOLAND", "", EAST.replace("EASTLAND", "TEMPCHILD"), "1");
        geo("createOrUpdateChildArea", "TEMP");
        // The update both moves TEMP from GEOLAND to REGION and changes its longitude from 1 to 3.
        geo("updateMapArea", "TEMP", "临时区", "Temp", "3", "4", "REGION", "", EAST.replace("EASTLAND", "TEMPCHILD"), "1");
        assertEquals(3.0, geo("getMapAreaById", "TEMP").getJSONObject("result").getDouble("longitude"), 0);
        assertEquals("REGION", geo("getMapAreaById", "TEMP").getJSONObject("result").getString("parentId"));
        int all = geo("getAllMapAreas").getJSONArray("result").length();
        geo("deleteMapArea", "TEMP");
        // Deleting TEMP also deletes its generated child TEMPCHILD, hence two fewer areas.
        assertEquals(all - 2, geo("getAllMapAreas").getJSONArray("result").length());
        // An unknown area id yields the error text of CANNOT_FIND_MAP_AREA_BY_ID instead of a
        // result.
        assertTrue(geo("createOrUpdateChildArea", "NO_SUCH_AREA").getString("error").equals(ChartErrorCode.CANNOT_FIND_MAP_AREA_BY_ID.toString()));
    }

    @Test
    public void geoJsonNamesFollowTheLanguage() throws Exception {
        String params = "[\"REGION\"]";
        // The fourth argument is the request language, and the feature names in the returned map
        // follow it: simplified and traditional Chinese differ, and English falls back to the
        // feature ids.
        assertTrue(TestHost.call("ChartService", "getChartMap", params, "zh-CN").getString("result").contains("\"北区\""));
        assertTrue(TestHost.call("ChartService", "getChartMap", params, "zh-TW").getString("result").contains("\"北區\""));
        String english = TestHost.call("ChartService", "getChartMap", params, "en").getString("result");
        assertTrue(english.contains("\"name\":\"NORTHSIDE\"") && english.contains("\"name\":\"SOUTHSIDE\""));
        assertTrue(TestHost.call("ChartService", "getChartMap", "[\"GEOLAND\"]", "zh-CN").getString("result").contains("EASTLAND"));
        // The stored Chinese name is returned for zh-CN, and the id for en.
        assertEquals("国土", TestHost.call("GeoMapAreaService", "getMapAreaById", "[\"GEOLAND\"]", "zh-CN").getJSONObject("result").getString("name"));
        assertEquals("GEOLAND", TestHost.call("GeoMapAreaService", "getMapAreaById", "[\"GEOLAND\"]", "en").getJSONObject("result").getString("name"));
    }

    @Test
    public void echartsMapChartsOnGeoAreas() {
        // Row values are ids of REGION's children, with F_AREA as the source and F_TO as the
        // target.
        BaseChartData data = data(new Object[] { "NORTHSIDE", "SOUTHSIDE", 12.5 }, new Object[] { "SOUTHSIDE", "NORTHSIDE", 7.0 });
        JSONObject map = mapOptions("echarts_map", "REGION", "\"fieldList\":[{\"id\":\"F_AREA\",\"axisType\":\"areaId\"},{\"id\":\"F_SALES\",\"alias\":\"Sales\","
                + "\"axisType\":\"value\",\"chartType\":\"map\",\"seriesOptions\":{\"marker\":{}}}]", data);
        assertEquals("REGION", map.getJSONObject("geo").getString("map"));
        JSONObject point = map.getJSONArray("series").getJSONObject(0).getJSONArray("data").getJSONObject(0);
        assertEquals("NORTHSIDE", point.getString("name"));
        // An echarts map point's value is an array with the data value first.
        assertEquals(12.5, point.getJSONArray("value").getDouble(0), 0);

        JSONObject airline = mapOptions("echarts_airlinemap", "REGION", "\"fieldList\":[{\"id\":\"F_AREA\",\"axisType\":\"startAreaId\"},{\"id\":\"F_TO\","
                + "\"axisType\":\"endAreaId\"},{\"id\":\"F_SALES\",\"alias\":\"Sales\",\"axisType\":\"value\",\"seriesSetting\":" + AIRLINE_SETTING + "}]", data);
        JSONObject route = airline.getJSONArray("series").getJSONObject(0).getJSONArray("data").getJSONObject(0);
        // Route ends are the areas' coordinates: NORTHSIDE at 116.4, 39.9 and SOUTHSIDE at 116.5,
        // 39.
        assertEquals("[[116.4,39.9],[116.5,39]]", route.getJSONArray("coords").toString());
        assertEquals(2, airline.getJSONObject("legend").getJSONArray("data").length());

        JSONObject lines = mapOptions("echarts_lines3D", "REGION", "\"fieldList\":[{\"id\":\"F_AREA\",\"axisType\":\"startArea\"},{\"id\":\"F_TO\","
                + "\"axisType\":\"endArea\"}]", data(new Object[] { "Northside", "southside", 12.5 }, new Object[] { "southside", "Northside", 7.0 }));
        assertEquals(2, lines.getJSONArray("series").getJSONObject(0).getJSONArray("data").length());

        // "Nowhere" matches no area, so the first row has no start. The second row ends at LONELY,
        // which lies under GEOLAND rather than REGION and is still found by name.
        BaseChartData toLonely = data(new Object[] { "Nowhere", "Northside", 1.0 }, new Object[] { "Northside", "Lonely", 2.0 });
        JSONObject lonelyRoute = mapOptions("echarts_airlinemap", "REGION", "\"fieldList\":[{\"id\":\"F_AREA\",\"axisType\":\"startAreaId\"},{\"id\":\"F_TO\","
                + "\"axisType\":\"endAreaId\"},{\"id\":\"F_SALES\",\"alias\":\"Sales\",\"axisType\":\"value\",\"seriesSetting\":" + AIRLINE_SETTING + "}]", toLonely);
        // The route for the second row runs to LONELY's seeded coordinates 117, 38.
        assertEquals("[[116.4,39.9],[117,38]]", lonelyRoute.getJSONArray("series").getJSONObject(0).getJSONArray("data").getJSONObject(0).getJSONArray("coords").toString());
        JSONArray lonelyLines = mapOptions("echarts_lines3D", "REGION", "\"fieldList\":[{\"id\":\"F_AREA\",\"axisType\":\"startArea\"},{\"id\":\"F_TO\","
                + "\"axisType\":\"endArea\"}]", toLonely).getJSONArray("series").getJSONObject(0).getJSONArray("data");
        // The unmatched first row is dropped, and the remaining line keeps rawRowIndex 1, its
        // position in the input rows rather than in the output.
        assertEquals(1, lonelyLines.length());
        assertEquals(1, lonelyLines.getJSONObject(0).getInt("rawRowIndex"));

        // With coordinate data, the categories and yAxis fields supply longitude and latitude as
        // text, and "-" placeholders are passed through unchanged in the value array.
        JSONArray byCoordinates = mapOptions("echarts_map", "REGION", "\"relatedDataType\":\"coordinate\",\"fieldList\":[{\"id\":\"F_AREA\",\"axisType\":\"categories\"},"
                + "{\"id\":\"F_TO\",\"axisType\":\"yAxis\"},{\"id\":\"F_SALES\",\"alias\":\"Sales\",\"axisType\":\"value\",\"chartType\":\"scatter\",\"seriesOptions\":{\"marker\":{}}}]",
                data(new Object[] { "-", "-", 5.0 }, new Object[] { "116.4", "39.9", 3.0 })).getJSONArray("series").getJSONObject(0).getJSONArray("data");
        assertEquals("[\"-\",\"-\",5]", byCoordinates.getJSONObject(0).getJSONArray("value").toString());

        // The map id comes from a request parameter: with mapIdType paramId, mapId "area" selects
        // the parameter whose key is exactly "area", not "area.other".
        BaseChartData byParam = data(new Object[] { "NORTHSIDE", "SOUTHSIDE", 12.5 });
        byParam.getParamsData().add(new BaseChartData.KeyValuePair("area.other", "GEOLAND"));
        byParam.getParamsData().add(new BaseChartData.KeyValuePair("area", "REGION"));
        JSONObject paramMap = ChartOptionsTest.options("echarts_map", "{\"chart\":{},\"chartex\":{\"theme\":\"NULL\",\"chartDataRows\":\"all\"},\"chartDatas\":{\"mapId\":\"area\","
                + "\"mapIdType\":\"paramId\",\"fieldList\":[{\"id\":\"F_AREA\",\"axisType\":\"areaId\"},{\"id\":\"F_SALES\",\"alias\":\"Sales\",\"axisType\":\"value\","
                + "\"chartType\":\"map\",\"seriesOptions\":{\"marker\":{}}}]}}", byParam);
        assertEquals("REGION", paramMap.getJSONObject("geo").getString("map"));
    }

    @Test
    public void excelExportAndImport() throws Exception {
        // Exports REGION as an .xlsx workbook with rows 0 to 3, REGION's id sitting in column 0 of
        // row 1.
        HttpURLConnection export = TestHost.get("/GeoMapDataServlet?Method=ExportData&selectedNode=REGION");
        byte[] xlsx = IOUtils.toByteArray(export.getInputStream());
        Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(xlsx)).getSheetAt(0);
        assertEquals(3, sheet.getLastRowNum());
        assertEquals("REGION", sheet.getRow(1).getCell(0).getStringCellValue());

        // Changes REGION's name in column 1 and imports the workbook back.
        sheet.getRow(1).getCell(1).setCellValue("区域二");
        ByteArrayOutputStream changed = new ByteArrayOutputStream();
        sheet.getWorkbook().write(changed);
        assertTrue(importExcel("regions.xlsx", changed.toByteArray()).contains("\"success\":true"));
        assertEquals("区域二", name("REGION"));

        Workbook xls = new HSSFWorkbook();
        Row row = xls.createSheet().createRow(0);
        // The nine import columns follow the createMapArea argument order: id, name, aliases,
        // longitude, latitude, parent id, file path, content and file type.
        String[] values = { "WESTSIDE", "西区", "", "100.5", "30.5", "REGION", "", "", "2" };
        for (int i = 0; i < values.length; i++) {
            row.createCell(i).setCellValue(values[i]);
        }
        // The second row leaves the name cell empty.
        Row broken = xls.getSheetAt(0).createRow(1);
        broken.createCell(0).setCellValue("BROKEN");
        for (int i = 2; i < values.length; i++) {
            broken.createCell(i).setCellValue(values[i]);
        }
        ByteArrayOutputStream xlsBytes = new ByteArrayOutputStream();
        xls.write(xlsBytes);
        String failed = importExcel("regions.xls", xlsBytes.toByteArray());
        // One bad row fails the whole import: the error names an empty required value, and the
        // valid WESTSIDE row is not stored either.
        assertTrue(failed, failed.contains("\"success\":false") && failed.contains(ChartErrorCode.EXCEL_VALUE_NOT_NULL.toString()));
        assertNull(name("WESTSIDE"));

        xls.getSheetAt(0).removeRow(broken);
        // Row 2 is tried first while row 1 is still missing, so the sheet has a gap that fails as
        // a missing value. That row is then removed and refilled at index 1, closing the gap.
        for (int at : new int[] { 2, 1 }) {
            Row numbered = xls.getSheetAt(0).createRow(at);
            // A numeric id cell; it is stored as the text "230700", with no decimal part.
            numbered.createCell(0).setCellValue(230700);
            for (int i = 1; i < values.length; i++) {
                numbered.createCell(i).setCellValue(values[i]);
            }
            xlsBytes.reset();
            xls.write(xlsBytes);
            String imported = importExcel("regions.xls", xlsBytes.toByteArray());
            if (at == 2) {
                assertTrue(imported, imported.contains("\"success\":false") && imported.contains(ChartErrorCode.EXCEL_VALUE_NOT_NULL.toString()));
                xls.getSheetAt(0).removeRow(numbered);
            } else {
                assertTrue(imported, imported.contains("\"success\":true"));
            }
        }
        assertEquals("西区", name("WESTSIDE"));
        // Both the WESTSIDE row and the numeric-id row are stored with the same name.
        assertEquals("西区", name("230700"));
    }

    @Test
    public void svgPathGrammar() throws Exception {
        // The first group has a title with an areaId, a path using relative commands with a cubic
        // curve and a second subpath, a line and a circle. The second group is hidden with display
        // none.
        String svg = "<svg width='100px' height='50'><g><title areaId='A'>Alpha</title><path d='m10,10 l20,0 c1,1 2,2 5,5 z m5,5 l1,0 z'"
                + " fill='#ff0000' opacity='0.5'/><line x1='1' y1='2' x2='3' y2='4'/><circle cx='7' cy='8' r='1'/></g>"
                + "<g display='none'><title areaId='B'>B</title><path d='m1,1 z'/></g></svg>";
        Locale locale = Locale.getDefault();
        // German uses a comma as its decimal separator, so running under it checks that the parsed
        // path numbers do not follow the locale's format.
        Locale.setDefault(Locale.GERMANY);
        try {
            // Relative commands become absolute points: l20,0 from 10,10 reaches 30,10, and the
            // curve c1,1 2,2 5,5 keeps only its end, 35,15. After z the point returns to the
            // subpath start 10,10, so m5,5 gives 15,15 and l1,0 gives 16,15.
            assertEquals("[\"M\",10,10,\"L\",30,10,\"L\",35,15,\"Z\",\"M\",15,15,\"L\",16,15,\"Z\"]", new MapFileParser()
                    .parse(new ByteArrayInputStream(svg.getBytes("UTF-8"))).getGraphs().get(0).getJSONObject("path").getJSONArray("path").toString());
        } finally {
            Locale.setDefault(locale);
        }
        HighMapFileParserResult result = new HighMapFileParser().parse(new ByteArrayInputStream(svg.getBytes("UTF-8")));
        // The px unit is dropped from the canvas width.
        assertEquals("100", result.getCanvasWidth());
        // The hidden group is skipped, leaving one graph.
        assertEquals(1, result.getGraphs().size());
        JSONObject area = result.getGraphs().get(0);
        // The line element is appended to the area path as its own M…L…Z subpath.
        assertEquals("M10.0,10.0L30.0,10.0,35.0,15.0ZM15.0,15.0L16.0,15.0ZM1.0,2.0L3.0,4.0Z", area.getString("path"));
        // Fill #ff0000 and opacity 0.5 combine into one rgba colour.
        assertEquals("rgba(255,0,0,0.5)", area.getString("color"));
        // The circle centre 7, 8 becomes the area's point.
        assertEquals("[7,8]", area.getJSONArray("point").toString());

        String coreDraw = "<svg width='1' height='1'><g id='A'><path d='M1 1l2 0z'/><line x1='1' y1='2' x2='3' y2='4'/><circle cx='7' cy='8' r='1'/></g></svg>";
        // Areas named by a title areaId and areas named by a group id are parsed alike.
        for (String mapSvg : new String[] { svg, coreDraw }) {
            JSONObject path = new MapFileParser().parse(new ByteArrayInputStream(mapSvg.getBytes("UTF-8"))).getGraphs().get(0).getJSONObject("path");
            // Index 5 of linePath is expected to hold the line's y2 of 4, and index 1 of point the
            // circle's cy of 8.
            assertEquals(4, path.getJSONArray("linePath").getDouble(5), 0);
            assertEquals(8, path.getJSONArray("point").getDouble(1), 0);
        }
        String curve = "<svg width='1' height='1'><g id='A'><path d='M1 1l2 0c 1 1 2 2 3 3z'/></g></svg>";
        // The same rules apply with space-separated numbers: l2 0 from 1,1 gives 3,1, and c 1 1 2
        // 2 3 3 ends at 3+3, 1+3 = 6,4.
        assertEquals("[\"M\",1,1,\"L\",3,1,\"L\",6,4,\"Z\"]", new MapFileParser().parse(new ByteArrayInputStream(curve.getBytes("UTF-8")))
                .getGraphs().get(0).getJSONObject("path").getJSONArray("path").toString());
    }

    @Test
    public void areasAreFoundByNameOrAlias() throws Exception {
        // LAKE is created under REGION with the name "Lake Side" and two aliases, LS and a Chinese
        // one.
        geo("createMapArea", "LAKE", "Lake Side", "LS;湖滨", "1", "2", "REGION", "", "", "2");
        // Matching ignores case and surrounding spaces, for the name and for each alias.
        assertEquals("LAKE", GeoMapAreaHelper.getByNameOrAlias("lake side", null).getId());
        assertEquals("LAKE", GeoMapAreaHelper.getByNameOrAlias(" ls ", null).getId());
        // With GEOLAND as the root and true as the third argument, LAKE is found two levels down;
        // a root that does not hold it gives null.
        assertEquals("LAKE", GeoMapAreaHelper.getByNameOrAlias("湖滨", "GEOLAND", true).getId());
        assertNull(GeoMapAreaHelper.getByNameOrAlias("湖滨", "CHINA", true));
        assertNull(GeoMapAreaHelper.getByNameOrAlias("no such place", null));
        // LAKE2 shares the name, and once LAKE is deleted the name resolves to LAKE2.
        geo("createMapArea", "LAKE2", "Lake Side", "", "1", "2", "GEOLAND", "", "", "2");
        geo("deleteMapArea", "LAKE");
        assertEquals("LAKE2", GeoMapAreaHelper.getByNameOrAlias("lake side", null).getId());
        geo("deleteMapArea", "LAKE2");
    }

    @Test
    public void excelImportValidatesItsCells() throws Exception {
        // A name of 256 characters, which the import rejects as too long.
        String tooLong = new String(new char[256]).replace('\0', 'x');
        assertTrue(importRow("LONGNAME", tooLong, "").contains(ChartErrorCode.STANDARD_NOT_CORRECT.toString()));
        // A value in a tenth column, beyond the nine expected, also fails the row format check.
        assertTrue(importRow("EXTRA", "Extra", "surplus").contains(ChartErrorCode.STANDARD_NOT_CORRECT.toString()));
        // Neither failed row is stored.
        assertNull(name("LONGNAME"));
        assertNull(name("EXTRA"));
    }

    private static String importRow(String id, String name, String tenth) throws Exception {
        Workbook xls = new HSSFWorkbook();
        Row row = xls.createSheet().createRow(0);
        // Column 7 carries 300 characters of content in both cases, longer than the 256-character
        // name that fails.
        String[] values = { id, name, "", "1", "2", "REGION", "", tooLongContent(), "2", tenth };
        for (int i = 0; i < values.length; i++) {
            // The first nine cells are always written, even when empty; the tenth is written only
            // when it has text, so an empty tenth value gives a nine-cell row.
            if (!values[i].isEmpty() || i < 9) {
                row.createCell(i).setCellValue(values[i]);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        xls.write(bytes);
        return importExcel("row.xls", bytes.toByteArray());
    }

    /** File content may be longer than the other cells. */
    private static String tooLongContent() {
        return new String(new char[300]).replace('\0', 'c');
    }

    /** The stored name, read in a new transaction. */
    private static String name(String id) {
        Start.daoModule.doRollback();
        GeoMapArea area = GeoMapAreaService.getInstance().getMapAreaByIdWithoutLanguage(id);
        return area == null ? null : area.getName();
    }

    private static String importExcel(String fileName, byte[] content) throws Exception {
        // ReadDataType is 0 for .xlsx and 1 for any other name such as .xls. The workbook is
        // uploaded as the multipart field "file" with type excel.
        return TestHost.postFile("/GeoMapDataServlet?Method=ImportData&ReadDataType=" + (fileName.endsWith(".xlsx") ? "0" : "1"),
                new String[][] { { "type", "excel" } }, "file", fileName, content);
    }
}
