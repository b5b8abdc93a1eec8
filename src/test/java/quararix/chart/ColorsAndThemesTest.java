/*
 * Service-level tests of chart colour palettes, map interval colours and chart themes, driven
 * through remote service calls on the running test host plus direct calls to ChartService and the
 * DAOs. Calls pass their parameters as a JSON array string and read the reply's "result" or
 * "error". Several tests end by rolling back the current DAO transaction. The theme tests depend
 * on call order: createChartThemes hands out a client id, and later save and preview-image calls
 * must reuse it so an uploaded image is attached to the theme saved under it.
 */
package quararix.chart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.Start;
import quararix.HostTest;
import quararix.TestHost;
import quararix.chart.repository.ChartDAOFactory;

public class ColorsAndThemesTest extends HostTest {

    /**
     * Sends one method call to ChartService with params as a JSON array string; the reply holds
     * the return value under "result" or a message under "error".
     */
    private static JSONObject call(String method, String params) throws Exception {
        return TestHost.call("ChartService", method, params);
    }

    /**
     * Configs are passed as a JSON string, not a nested object, so the inner JSON has its double
     * quotes escaped and is wrapped in quotes: {"a":1} becomes "{\"a\":1}".
     */
    private static String quote(String json) {
        return "\"" + json.replace("\"", "\\\"") + "\"";
    }

    @Test
    public void chartColorsAreCreatedUpdatedAndApplied() throws Exception {
        JSONObject created = call("createChartColors", "[\"CHART_COLORS_SETTING\",{\"name\":\"mine\",\"alias\":\"Mine\",\"configs\":"
                + quote("{\"colors\":[\"rgb(1,2,3)\"]}") + "}]").getJSONObject("result");
        // The server assigns the id; the later update, load and catalog lookup all key on it.
        String id = created.getString("id");
        call("updateChartColors", "[{\"id\":\"" + id + "\",\"alias\":\"Renamed\",\"configs\":" + quote("{\"colors\":[\"rgb(9,8,7)\"]}") + "}]");
        JSONObject loaded = call("getChartColorsById", "[\"" + id + "\"]").getJSONObject("result");
        assertEquals("Renamed", loaded.getString("alias"));
        assertEquals("rgb(9,8,7)", JSONObject.fromString(loaded.getString("configs")).getJSONArray("colors").getString(0));
        // Renaming the palette also renames its catalog tree entry, which is read here straight
        // from the catalog module.
        assertEquals("Renamed", Start.catalogTreeModule.getCatalogElementById(id).getAlias());
        assertTrue(call("getAllChartColors", "[]").getJSONArray("result").toString().contains(id));
        // The system default id resolves to the palette currently set as default, so the same
        // concrete id comes back from all three lookups.
        assertEquals("DEFAULT_CHART_COLORS_FRESH", call("getChartColorsById", "[\"SYSTEM_DEFAULT_CHART_COLORS\"]").getJSONObject("result").getString("id"));
        assertEquals("DEFAULT_CHART_COLORS_FRESH", call("getDefaultChartColors", "[]").getJSONObject("result").getString("id"));
        assertEquals("DEFAULT_CHART_COLORS_FRESH", call("getAllChartColorsAndSysOptionColor", "[]").getJSONObject("result").getString("sysColorThemeId"));

        // A chart whose definition points at the new palette, so the bulk apply has something to
        // change.
        ChartService.getInstance().getChartBO(ChartService.getInstance().createChartBO(ChartDefinitionTest.define("COLORS", "column", "{\"chartex\":{\"colorThemeId\":\"" + id + "\"}}"))).save();
        // Committed so the saved chart is part of stored data when the service call runs.
        Start.daoModule.doCommit();
        call("applyDefaultColorsToAllCharts", "[]");
        // After the bulk apply, the chart points at the system default id rather than at a
        // concrete palette.
        assertEquals("SYSTEM_DEFAULT_CHART_COLORS", ChartService.getInstance().getChartList("COLORS").get(0).getChartDefineJSONObject()
                .getJSONObject("chartex").getString("colorThemeId"));
        Start.daoModule.doRollback();
    }

    @Test
    public void legacyChartGetsItsPalette() {
        // Options for a chart whose definition names a built-in palette by colorThemeId.
        JSONObject o = ChartOptionsTest.options("column", "{\"chartex\":{\"chartDataRows\":\"all\",\"colorThemeId\":\"DEFAULT_CHART_COLORS_AC\"},"
                + ChartOptionsTest.XY + "}", ChartOptionsTest.data());
        String palette = ChartDAOFactory.getChartColorsDAO().load("DEFAULT_CHART_COLORS_AC").getConfigs();
        String first = JSONObject.fromString(palette).getJSONArray("colors").getString(0);
        // Only the channel list between the parentheses of the palette's first colour is searched
        // for; for example, "rgb(1,2,3)" gives "1,2,3".
        assertTrue(o.toString(), o.toString().contains(first.substring(first.indexOf('(') + 1, first.indexOf(')'))));
        Start.daoModule.doRollback();
    }

    @Test
    public void mapIntervalColorsAndTheirRgbaRanges() throws Exception {
        // The interval is created red, then replaced by the update with a green interval; both
        // have transparency 50.
        String id = call("createMapIntervalColors", "[\"CUSTOM_MAP_INTERVALCOLORS\",{\"name\":\"iv\",\"configs\":"
                + quote("{\"colors\":[{\"name\":\"Low\",\"from\":0,\"to\":10,\"transparency\":\"50\",\"color\":\"#ff0000\"}]}") + "}]")
                .getJSONObject("result").getString("id");
        call("updateMapIntervalColors", "[{\"id\":\"" + id + "\",\"alias\":\"Intervals\",\"configs\":"
                + quote("{\"colors\":[{\"name\":\"High\",\"from\":10,\"to\":20,\"transparency\":\"50\",\"color\":\"#00ff00\"}]}") + "}]");
        assertEquals("Intervals", call("getMapIntervalColors", "[\"" + id + "\"]").getJSONObject("result").getString("alias"));
        assertTrue(call("getAllMapIntervalColors", "[]").getJSONArray("result").toString().contains(id));
        assertEquals("BUILTIN_MAP_INTERVALCOLORS_bluegrey", call("getBuiltInMapIntervalColors", "[]").getJSONObject("result").getString("id"));
        JSONArray ranges = ChartDAOFactory.getMapIntervalColorsDAO().getRgbaColorRanges(id);
        // The range colour is built from the updated green: #00ff00 gives channels 0,255,0, with
        // an alpha component appended. The alpha value itself is not checked.
        assertTrue(ranges.getJSONObject(0).getString("color"), ranges.getJSONObject(0).getString("color").startsWith("rgba(0,255,0,"));
        // Transparency is folded into the rgba colour, so the separate key is not carried into the
        // ranges.
        assertTrue(!ranges.getJSONObject(0).has("transparency"));
        Start.daoModule.doRollback();
    }

    @Test
    public void customThemeIsSavedEditedAndUsed() throws Exception {
        // Built-in themes can be read by name; "dark" returns theme text with colour settings.
        assertTrue(call("getChartTheme", "[\"dark\"]").getString("result").contains("color"));
        // The client id names an edit session; saving under it gives the theme its stored id.
        String clientId = call("createChartThemes", "[]").getString("result");
        String themeId = call("saveChartThemes", "[\"" + clientId + "\",\"\",\"ocean\",\"\",\"d\",\"{color:['#010203']}\"]").getString("result");
        // Both a built-in name and a custom name already saved are rejected as taken.
        assertTrue(call("saveChartThemes", "[\"" + clientId + "\",\"\",\"dark\",\"\",\"d\",\"{}\"]").getString("error").contains("already taken"));
        assertTrue(call("saveChartThemes", "[\"" + clientId + "\",\"\",\"ocean\",\"\",\"d\",\"{}\"]").getString("error").contains("already taken"));
        // The theme body comes back exactly as sent, single quotes included, not re-serialised as
        // JSON.
        assertEquals("{color:['#010203']}", call("getChartTheme", "[\"ocean\"]").getString("result"));
        JSONArray all = call("getAllChartThemes", "[]").getJSONArray("result");
        // Built-in themes come first in the full list, with the default theme at the head, and the
        // saved custom theme is listed too.
        assertEquals("BUILTIN_THEME_default", all.getJSONObject(0).getString("id"));
        assertTrue(all.length() > 15 && all.toString().contains(themeId));

        // Opening an existing theme starts a new edit session; the reply holds the session id
        // first and the theme name second.
        JSONArray opened = call("openChartThemes", "[\"" + themeId + "\"]").getJSONArray("result");
        String editId = opened.getString(0);
        assertEquals("ocean", opened.getString(1));
        // Updates go through the edit session id, not the theme id, and the new alias appears in
        // the custom theme list once the session is closed.
        call("updateChartThemes", "[\"" + editId + "\",\"Ocean\",\"d2\",\"{color:['#0a0b0c']}\"]");
        call("closeChartThemes", "[\"" + editId + "\"]");
        assertTrue(call("getCustomChartThemes", "[]").getJSONArray("result").toString().contains("\"alias\":\"Ocean\""));

        // A chart definition that names the theme carries that name into the chart options.
        JSONObject o = ChartOptionsTest.options("echarts_bar", "{\"chartex\":{\"theme\":\"ocean\",\"chartDataRows\":\"all\"}," + ChartOptionsTest.XY + "}", ChartOptionsTest.data());
        assertEquals("ocean", o.getJSONObject("chart").getString("theme"));
        ChartService.getInstance().getChartBO(ChartService.getInstance().createChartBO(ChartDefinitionTest.define("THEMED", "echarts_bar", "{\"chartex\":{\"theme\":\"ocean\"}}"))).save();
        // The saved chart's theme references are reported by theme id, resolved from the name in
        // its definition.
        assertEquals(themeId, ChartService.getInstance().getChartThemesIdList("THEMED").get(0));
        Start.daoModule.doRollback();
    }

    @Test
    public void previewImageIsUploadedAndDownloaded() throws Exception {
        String clientId = call("createChartThemes", "[]").getString("result");
        // The built-in dark theme's thumbnail is served as a 120-pixel-wide PNG, reused here as
        // the upload body.
        byte[] png = IOUtils.toByteArray(TestHost.get("/ChartThemeImg?themename=dark").getInputStream());
        assertEquals(120, ImageIO.read(new java.io.ByteArrayInputStream(png)).getWidth());
        assertTrue(upload("upload", clientId, png).contains("\"retCode\":0"));
        // An unknown request type fails with retCode -1, and the reply does not expose a stack
        // trace.
        String failed = upload("bogus", clientId, png);
        assertTrue(failed.contains("\"retCode\":-1") && !failed.contains("stackTrace"));
        // A file with an .html name and body is refused even under the valid upload type.
        assertTrue(TestHost.postFile("/ChartThemePreviewImgServlet", new String[][] { { "type", "upload" }, { "clientId", clientId } },
                "uploadImageFile", "preview.html", "<html></html>".getBytes("UTF-8")).contains("\"retCode\":-1"));
        // The uploaded image is held under the client id and can be previewed before the theme is
        // saved.
        assertArrayEquals(png, IOUtils.toByteArray(TestHost.get("/ChartThemePreviewImgServlet?type=preview&clientId=" + clientId).getInputStream()));
        // Saving under the same client id attaches the uploaded image to the new theme
        // "withimage".
        call("saveChartThemes", "[\"" + clientId + "\",\"\",\"withimage\",\"\",\"d\",\"{color:['#010203']}\"]");
        HttpURLConnection download = TestHost.get("/ChartThemePreviewImgServlet?type=download&themeName=withimage");
        assertArrayEquals(png, IOUtils.toByteArray(download.getInputStream()));
        // The download header names the file either by theme name or by its .png extension.
        assertTrue(download.getHeaderField("Content-Disposition").contains("withimage") || download.getHeaderField("Content-Disposition").contains(".png"));
        assertArrayEquals(png, IOUtils.toByteArray(TestHost.get("/ChartThemeImg?themename=withimage").getInputStream()));

        call("saveChartThemes", "[\"" + call("createChartThemes", "[]").getString("result") + "\",\"\",\"noimage\",\"\",\"d\",\"{}\"]");
        // Without an uploaded image a 300-pixel-wide picture is served, while the name NULL gets a
        // 120-pixel one like the built-in dark thumbnail.
        assertEquals(300, ImageIO.read(TestHost.get("/ChartThemeImg?themename=noimage").getInputStream()).getWidth());
        assertEquals(120, ImageIO.read(TestHost.get("/ChartThemeImg?themename=NULL").getInputStream()).getWidth());
    }

    /**
     * Posts the image as the multipart file field uploadImageFile named preview.png, with the
     * request type and client id as form fields, and returns the reply text.
     */
    private static String upload(String type, String clientId, byte[] png) throws Exception {
        return TestHost.postFile("/ChartThemePreviewImgServlet", new String[][] { { "type", type }, { "clientId", clientId } },
                "uploadImageFile", "preview.png", png);
    }
}
