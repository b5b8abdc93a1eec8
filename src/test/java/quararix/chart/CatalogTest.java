/*
 * Checks that catalog resources (chart colours, map interval colours, chart themes, map areas) are
 * exported, imported, duplicated and resolved by path, and that charts of a resource are exported
 * and imported. Most calls go over HTTP through TestHost.call to the remote servlet. Results are
 * then checked either by further remote calls or directly through Start.catalogTreeModule and the
 * ChartDAOFactory DAOs, which read the same database. Exported XML is edited with plain string
 * replaces before it is imported again, so these tests depend on the exact attribute spelling that
 * the export writes.
 */
package quararix.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;

import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;
import quararix.QuararixException;
import quararix.Start;
import quararix.HostTest;
import quararix.TestHost;
import quararix.chart.define.ChartDefine;
import quararix.chart.repository.ChartDAOFactory;
import quararix.util.XmlUtility;

public class CatalogTest extends HostTest {

    /**
     * Turns the varargs into a JSON array literal. The builder starts as "[", so a length above 1
     * means an element is already present and a comma is needed. For example, ("a","b") gives
     * ["a","b"]. JSONUtils.quote escapes the quotes inside XML arguments. The whole response is
     * returned, so callers can read "result" or test for "error".
     */
    private static JSONObject catalog(String method, String... args) throws Exception {
        StringBuilder params = new StringBuilder("[");
        for (String a : args) {
            params.append(params.length() > 1 ? "," : "").append(JSONUtils.quote(a));
        }
        return TestHost.call("CatalogTreeModule", method, params.append("]").toString());
    }

    private static String export(String id) throws Exception {
        // The exported resource comes back as one XML string in the response's "result".
        return catalog("exportResource", id).getString("result");
    }

    @Test
    public void colourResourcesAreExportedAndImported() throws Exception {
        String xml = export("DEFAULT_CHART_COLORS_AC");
        assertTrue(xml.contains("<CHART_COLORS id=\"DEFAULT_CHART_COLORS_AC\"") && xml.contains("rgb("));
        catalog("importResources", xml.replace("DEFAULT_CHART_COLORS_AC", "IMPORTED_COLORS"), "CHART_COLORS_SETTING");
        // The null check turns a missing element into an assertion failure rather than a
        // NullPointerException on the cast.
        assertEquals("CHART_COLORS_SETTING", Start.catalogTreeModule.getCatalogElementById("IMPORTED_COLORS") == null ? null
                : ((quararix.catalogtree.CatalogElement) Start.catalogTreeModule.getCatalogElementById("IMPORTED_COLORS")).getParentId());
        // The same id as an existing element, so this import should rewrite its alias and create
        // no second element.
        catalog("importResources", xml.replace("alias=\"Business\"", "alias=\"Business 2\""), "CHART_COLORS_SETTING");
        assertEquals("Business 2", Start.catalogTreeModule.getCatalogElementById("DEFAULT_CHART_COLORS_AC").getAlias());
        // The renamed copy must carry the same colour configuration as its source, showing that
        // the import keeps the data and changes only the id.
        assertEquals(ChartDAOFactory.getChartColorsDAO().load("DEFAULT_CHART_COLORS_AC").getConfigs(),
                ChartDAOFactory.getChartColorsDAO().load("IMPORTED_COLORS").getConfigs());

        // Map interval colours follow the same export and import path, imported under a different
        // parent.
        String intervals = export("BUILTIN_MAP_INTERVALCOLORS_bright");
        assertTrue(intervals.contains("<MAP_INTERVALCOLOR") && intervals.contains("#ff4500"));
        catalog("importResources", intervals.replace("BUILTIN_MAP_INTERVALCOLORS_bright", "IMPORTED_INTERVALS"), "CUSTOM_MAP_INTERVALCOLORS");
        assertTrue(ChartDAOFactory.getMapIntervalColorsDAO().load("IMPORTED_INTERVALS").getConfigs().contains("#ff4500"));
    }

    @Test
    public void themesAreExportedButBuiltInOnesSkipped() throws Exception {
        // A built-in theme exports with no CHART_THEME element, so built-in themes are left out of
        // exports.
        assertFalse(export("BUILTIN_THEME_dark").contains("CHART_THEME"));
        // createChartThemes returns a client id, and saveChartThemes stores the theme under it and
        // returns the stored id, which is the one the catalog exports.
        String clientId = TestHost.call("ChartService", "createChartThemes", "[]").getString("result");
        String id = TestHost.call("ChartService", "saveChartThemes", "[\"" + clientId + "\",\"\",\"exported\",\"\",\"d\",\"{color:['#123456']}\"]").getString("result");
        String xml = export(id);
        // The theme's JSON content is written inside CDATA, so its quotes and brackets reach the
        // XML unescaped.
        assertTrue(xml.contains("<content><![CDATA[{color:['#123456']}]]></content>"));
        // Both the id and the name are changed, because the import is read back by name.
        catalog("importResources", xml.replace(id, "IMPORTED_THEME").replace("name=\"exported\"", "name=\"imported\""), "CUSTOM_CHART_THEMES");
        assertEquals("{color:['#123456']}", ChartDAOFactory.getChartThemesDAO().getByName("imported").getContent());
    }

    @Test
    public void mapAreasAreReplacedUnlessKept() throws Exception {
        String xml = export("MAPAREA_MANAGE");
        assertTrue(xml.contains("<MAPAREA id=\"china\""));
        // The extra area and the marker are put just before the closing tag, so both sit inside
        // MAPAREA_MANAGE.
        String changed = xml.replace("title=\"中国\"", "title=\"China\"").replace("</MAPAREA_MANAGE>",
                "<MAPAREA id=\"extra\" title=\"Extra\" svg=\" \" refId=\"\" parentId=\"china\" swf=\"\"/><NODELNOUPDATE/></MAPAREA_MANAGE>");
        catalog("importResources", changed, "ADVANCED_SECURITY");
        assertEquals("中国", title("china"));
        assertEquals("Extra", title("extra"));
        catalog("importResources", changed.replace("<NODELNOUPDATE/>", ""), "ADVANCED_SECURITY");
        assertEquals("China", title("china"));
        catalog("importResources", xml, "ADVANCED_SECURITY");
        assertEquals("中国", title("china"));
        assertEquals(null, title("extra"));
    }

    @Test
    public void aFailedGeoAreaImportKeepsTheAreas() throws Exception {
        TestHost.call("GeoMapAreaService", "createMapArea", "[\"KEPT\",\"K\",\"\",\"1\",\"2\",\"_georoot\",\"\",\"\",\"\"]");
        String area = "<GEOMAPAREA id=\"NEW\" name=\"N\" nameMap=\"\" longitude=\"1\" latitude=\"2\" parentId=\"_georoot\" fileType=\"\"/>";
        // The second area is a copy of the first with the id BAD and without its longitude
        // attribute, which makes the import fail.
        String xml = "<resources><MAPAREA_MANAGE id=\"MAPAREA_MANAGE\" name=\"m\" alias=\"m\" desc=\"\" order=\"0\">" + area
                + area.replace("NEW", "BAD").replace(" longitude=\"1\"", "") + "</MAPAREA_MANAGE></resources>";
        assertTrue(catalog("importResources", xml, "ADVANCED_SECURITY").has("error"));
        assertTrue(TestHost.call("GeoMapAreaService", "getMapAreaById", "[\"KEPT\"]").get("result") instanceof JSONObject);
        // Removes the area created here so it does not stay for other tests.
        TestHost.call("GeoMapAreaService", "deleteMapArea", "[\"KEPT\"]");
    }

    /**
     * Returns null when the remote call yields no area object. opt is used because it does not
     * throw on a missing key.
     */
    private static String title(String id) throws Exception {
        JSONObject area = TestHost.call("MapAreaService", "getMapAreaById", "[\"" + id + "\"]");
        return area.opt("result") instanceof JSONObject ? area.getJSONObject("result").getString("title") : null;
    }

    @Test
    public void coloursAreDuplicated() throws Exception {
        String newId = catalog("duplicate", "DEFAULT_CHART_COLORS_FC", "CHART_COLORS_SETTING", "fc_copy", "FC copy", "copied").getString("result");
        assertFalse(newId.equals("DEFAULT_CHART_COLORS_FC"));
        assertEquals("FC copy", Start.catalogTreeModule.getCatalogElementById(newId).getAlias());
        assertEquals(ChartDAOFactory.getChartColorsDAO().load("DEFAULT_CHART_COLORS_FC").getConfigs(),
                ChartDAOFactory.getChartColorsDAO().load(newId).getConfigs());
        // A built-in theme cannot be duplicated: the response carries "error" instead of a result.
        assertTrue(catalog("duplicate", "BUILTIN_THEME_dark", "CHART_THEMES", "x", "x", "x").has("error"));
    }

    @Test
    public void referencesOfEveryType() throws Exception {
        // Each row holds a resource id, its expected catalog path, and a text that its content
        // must contain. An empty text always passes contains, so those rows check only the path.
        String[][] cases = { { "CHART_COLORS_SETTING", "/Chart colors", "" }, { "MAP_INTERVALCOLORS", "/Map interval colors", "" },
                { "MAPAREA_MANAGE", "/Map area settings", "" }, { "CHART_THEMES", "/Chart themes", "" },
                { "DEFAULT_CHART_COLORS_HCEX", "/Chart colors/Bright", "rgb(" },
                { "BUILTIN_MAP_INTERVALCOLORS_bluegrey", "/Map interval colors/Built-in colors/Blue grey", "#4978a2" },
                { "BUILTIN_THEME_dark", "/Chart themes/Built-in themes/dark", "" } };
        for (String[] c : cases) {
            JSONObject ref = TestHost.call("MetadataModule", "getResource", "[\"" + c[0] + "\"]").getJSONObject("result");
            assertEquals(c[1], ref.getString("path"));
            assertTrue(c[0], ref.getString("content").contains(c[2]));
        }
    }

    private static String exportCharts(String resId) throws Exception {
        // Serialises SAX events to text with an identity TransformerHandler. startDocument and
        // endDocument must bracket exportCharts so the writer receives a complete document.
        StringWriter out = new StringWriter();
        TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
        handler.setResult(new StreamResult(out));
        handler.startDocument();
        ChartService.getInstance().exportCharts(resId, handler);
        handler.endDocument();
        return out.toString();
    }

    @Test
    public void chartsAreExportedAndImported() throws Exception {
        ChartService service = ChartService.getInstance();
        ChartDefine cd = new ChartDefine();
        cd.setResId("PACK");
        cd.setChartType("echarts_pie");
        cd.setChartDefine("{\"chartex\":{\"theme\":\"dark\"}}");
        String chartId = service.getChartBO(service.createChartBO(cd)).save();
        String xml = exportCharts("PACK");
        assertTrue(xml, xml.contains("<chart chartType=\"echarts_pie\" id=\"" + chartId + "\">"));

        service.deleteCharts("PACK");
        service.importCharts(XmlUtility.parse(xml).getDocumentElement());
        assertEquals("dark", service.getChartList("PACK").get(0).getChartDefineJSONObject().getJSONObject("chartex").getString("theme"));

        // Changes the chart type and swaps the definition JSON for a map definition while keeping
        // the same chart id. After the import, the first chart of PACK is the map.
        String map = xml.replace("echarts_pie", "map").replace("{\"chartex\":{\"theme\":\"dark\"}}", "{\"chartDatas\":{\"mapId\":\"china\"}}");
        service.importCharts(XmlUtility.parse(map).getDocumentElement());
        assertEquals("map", service.getChartList("PACK").get(0).getChartType());
        assertEquals("china", service.getChartList("PACK").get(0).getChartDefineJSONObject().getJSONObject("chartDatas").getString("mapId"));

        // An exported chart with no id attribute, or with no chartType, must be rejected with the
        // matching error code.
        assertImportError(xml.replace(" id=\"" + chartId + "\"", ""), ChartErrorCode.CHARTID_CANNOT_BE_NULL);
        assertImportError(xml.replace("chartType=\"echarts_pie\"", ""), ChartErrorCode.CHART_TYPE_CANNOT_BE_NULL);
    }

    /**
     * fail() throws an AssertionError, which is not a QuararixException, so an import that
     * succeeds fails the test. The exception message must equal the error code's toString.
     */
    private static void assertImportError(String xml, ChartErrorCode code) {
        try {
            ChartService.getInstance().importCharts(XmlUtility.parse(xml).getDocumentElement());
            fail();
        } catch (QuararixException e) {
            assertEquals(code.toString(), e.getMessage());
        }
    }
}
