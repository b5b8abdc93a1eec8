/*
 * Covers the lifecycle of a chart definition through the ChartService singleton. createChartBO
 * returns a client id, getChartBO resolves that id to a business object, and save stores the chart
 * and returns its persistent chart id. Tests also cover updates, merging definition JSON, required
 * fields, saving under another resource together with its macros, and creating definitions through
 * default or registered factories.
 */
package quararix.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import net.sf.json.JSONObject;
import quararix.QuararixException;
import quararix.HostTest;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.IChartDefineFactory;
import quararix.macro.IMacroModule;
import quararix.macro.ModuleType;

public class ChartDefinitionTest extends HostTest {

    private final ChartService service = ChartService.getInstance();



    /**
     * Null arguments are passed through unchanged, so tests can leave out a required field on
     * purpose.
     */
    static ChartDefine define(String resId, String type, String json) {
        ChartDefine cd = new ChartDefine();
        cd.setResId(resId);
        cd.setChartType(type);
        cd.setChartDefine(json);
        return cd;
    }

    @Test
    public void chartIsSavedLoadedUpdatedAndDeleted() {
        IChartBO bo = service.getChartBO(service.createChartBO(define("REPORT1", "echarts_bar", "{\"chartex\":{\"theme\":\"dark\"}}")));
        String chartId = bo.save();
        // A resource with one saved chart lists exactly that chart's id.
        assertEquals(Arrays.asList(chartId), service.getChartIdList("REPORT1"));

        // The replacement definition has no id, so the id is set on it. The second save then
        // returns the same id, showing that it updated the chart rather than adding one.
        bo.setChartDefine(define("REPORT1", "echarts_line", "{\"chartex\":{\"theme\":\"dark\"}}"));
        bo.getChartDefine().setId(chartId);
        assertEquals(chartId, bo.save());
        // createChartBO with a stored chart id builds a fresh business object from storage, so
        // these checks read the persisted values, not the object edited above.
        IChartBO loaded = service.getChartBO(service.createChartBO(chartId));
        assertEquals("echarts_line", loaded.getChartDefine().getChartType());
        assertEquals("dark", loaded.getChartDefine().getChartDefineJSONObject().getJSONObject("chartex").getString("theme"));

        // syncChartDefine merges the given JSON into the stored definition. The existing theme
        // stays and colorThemeId is added. After that, getChartColorsIdList reports that colour id
        // for the resource.
        service.syncChartDefine(chartId, "{\"chartex\":{\"colorThemeId\":\"DEFAULT_CHART_COLORS_AC\"}}");
        JSONObject synced = service.getChartList("REPORT1").get(0).getChartDefineJSONObject().getJSONObject("chartex");
        assertEquals("dark", synced.getString("theme"));
        assertEquals("DEFAULT_CHART_COLORS_AC", synced.getString("colorThemeId"));
        assertEquals(Arrays.asList("DEFAULT_CHART_COLORS_AC"), service.getChartColorsIdList("REPORT1"));

        loaded.delete();
        // Once the last chart of a resource is deleted, getChartIdList gives null rather than an
        // empty list.
        assertNull(service.getChartIdList("REPORT1"));
        // deleteChartBO drops the client-side object, after which its client id resolves to
        // nothing.
        service.deleteChartBO(loaded.getClientId());
        assertNull(service.getChartBO(loaded.getClientId()));
    }

    @Test
    public void saveNeedsResourceAndType() {
        // A missing resource id and a missing chart type each fail the save with their own error
        // code.
        assertError(define(null, "echarts_bar", "{}"), ChartErrorCode.RESID_CANNOT_BE_NULL);
        assertError(define("REPORT2", null, "{}"), ChartErrorCode.CHART_TYPE_CANNOT_BE_NULL);
    }

    private void assertError(ChartDefine cd, ChartErrorCode code) {
        try {
            service.getChartBO(service.createChartBO(cd)).save();
            fail();
        } catch (QuararixException e) {
            assertEquals(code.toString(), e.getMessage());
        }
    }

    @Test
    public void saveAsCopiesTheChartsMacros() {
        IChartBO bo = service.getChartBO(service.createChartBO(define("REPORT3", "echarts_bar", "{}")));
        String chartId = bo.save();
        service.getMacroService().createMacroModule("REPORT3", "m1", ModuleType.ClientSide, chartId, "beforeRenderer", null, "alert(1);", false);
        String newId = bo.saveAs("REPORT4");
        List<? extends IMacroModule> copied = service.getMacroService().getMacroModulesByResId("REPORT4");
        assertEquals(1, copied.size());
        assertEquals(newId, copied.get(0).getTargetName());
        assertEquals("alert(1);", copied.get(0).getScript());
        assertEquals(2, service.getChartList("REPORT3").size() + service.getChartList("REPORT4").size());

        // deleteCharts removes only the charts of the given resource, and the copy under REPORT4
        // remains.
        service.deleteCharts("REPORT3");
        assertNull(service.getChartIdList("REPORT3"));
        assertNotNull(service.getChartIdList("REPORT4"));
    }

    @Test
    public void newDefinitions() {
        assertEquals("echarts_pie", service.creatChartDefine("echarts_pie").getChartType());
        // The default definition for a chart type comes with the system default colour theme
        // already set in chartex.
        ChartDefine cd = service.creatDefaultChartDefine("column");
        assertEquals("SYSTEM_DEFAULT_CHART_COLORS", cd.getChartDefineJSONObject().getJSONObject("chartex").getString("colorThemeId"));
        // With no argument, createChartBO still returns a non-empty client id.
        assertTrue(service.createChartBO().length() > 0);

        final ChartDefine ring = define(null, "va_ring", "{}");
        // assertSame shows that the registered factory's own instance is returned for va_ring. The
        // factory list is shared module state, and removing entry 0 takes out the factory added
        // here when it sits at the head of the list.
        ChartModule.getInstance().registerChartDefineFactory(new IChartDefineFactory() {
            public boolean accept(String chartType) {
                return "va_ring".equals(chartType);
            }

            public ChartDefine createChartDefine(String chartType) {
                return ring;
            }
        });
        assertSame(ring, service.creatChartDefine("va_ring"));
        ChartModule.getInstance().getChartDefineFactorys().remove(0);

        // A definition with null JSON reports width -1 and null chart fields instead of failing.
        ChartDefine empty = define(null, "echarts_bar", null);
        assertEquals(-1, empty.getWidth());
        assertNull(empty.getChartFields());
    }
}
