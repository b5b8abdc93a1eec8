/*
 * Exercises the chart DAOs against the database that TestHost queries. A chart is saved, looked up
 * by resource id, updated, committed, deleted by resource id and committed again, and each step is
 * checked through a raw SQL query. Themes are looked up by name, and the built-in color and SVG
 * map area rows left by the upgrade chain are counted. Geo map areas saved by the test are read
 * back by root, by parent and by whether they carry a map, with two helpers that build the rows
 * and pull out their ids.
 */
package quararix.chart.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import quararix.Start;
import quararix.HostTest;
import quararix.TestHost;

public class NamedQueriesTest extends HostTest {

    @Test
    public void chartsAreFoundByResourceUpdatedDeletedAndCommitted() throws Exception {
        ChartDAO dao = ChartDAO.getInstance();
        Chart chart = new Chart();
        chart.setId("C1");
        chart.setResId("R1");
        chart.setType("echarts_bar");
        chart.setDefine("{\"chartex\":{}}");
        dao.save(chart);
        // The DAO finds the saved chart by its resource id before any commit is made.
        assertEquals(Arrays.asList("C1"), dao.getChartIdsByResId("R1"));
        chart.setType("echarts_line");
        dao.update(chart);
        // The update is committed before TestHost reads the row back with plain SQL, and that read
        // must show the new type.
        Start.daoModule.doCommit();
        assertEquals("echarts_line", TestHost.queryValue("select c_type from t_chartdefine where c_id = 'C1'"));
        dao.deleteByResourceId("R1");
        // Once every chart of R1 is deleted, the lookup yields null rather than an empty list, so
        // callers must check for null.
        assertNull(dao.getChartIdsByResId("R1"));
        Start.daoModule.doCommit();
        // After the second commit the row is gone from t_chartdefine as well.
        assertNull(TestHost.queryValue("select c_id from t_chartdefine where c_id = 'C1'"));
    }

    @Test
    public void themesAndColorsQueries() {
        ChartThemes theme = new ChartThemes();
        theme.setId("T1");
        theme.setName("mine");
        theme.setContent("{color:['#ff0000']}");
        ChartDAOFactory.getChartThemesDAO().save(theme);
        // getByName returns the matching theme, and null for a name that no theme has.
        assertEquals("T1", ChartDAOFactory.getChartThemesDAO().getByName("mine").getId());
        assertNull(ChartDAOFactory.getChartThemesDAO().getByName("other"));
        // Four default palettes are expected, matching the four DEFAULT_CHART_COLORS rows that
        // UpgradeChainTest counts in t_chart_colors.
        assertEquals(4, ChartDAOFactory.getChartColorsDAO().getDefaults().size());
    }

    @Test
    public void mapAreaQueries() {
        MapAreaDAO svg = ChartDAOFactory.getMapAreaDAO();
        // These SVG map area checks read only built-in rows, among them china, which
        // UpgradeChainTest finds in t_maparea. China must come first among the roots, with two
        // children, one of which has a map of its own.
        assertEquals("china", svg.getRoots().get(0).getId());
        assertEquals(2, svg.getHasMapMapAreas().size());
        assertEquals(1, svg.getHasMapChildMapAreas("china").size());
        assertEquals(2, svg.getChildMapAreas("china").size());

        GeoMapAreaDAO geo = ChartDAOFactory.getGeoMapAreaDao();
        // Only CHINA gets a root parent id, file type "1" and content. BEIJING (type "2") and
        // SHANGHAI (type "0") get no content, and the last assertion expects neither of them among
        // the areas with a map.
        geo.save(area("CHINA", "_georoot", "1", "{}"));
        geo.save(area("BEIJING", "CHINA", "2", null));
        geo.save(area("SHANGHAI", "CHINA", "0", null));
        assertTrue(ids(geo.getRoots()).contains("CHINA"));
        assertEquals("BEIJING", geo.getDetails("BEIJING").getId());
        // The children are compared as an ordered list, so the DAO must return BEIJING before
        // SHANGHAI.
        assertEquals(Arrays.asList("BEIJING", "SHANGHAI"), ids(geo.getChildMapAreas("CHINA")));
        List<String> hasMap = ids(geo.getHasMapMapAreas());
        assertTrue(hasMap.contains("CHINA") && !hasMap.contains("BEIJING") && !hasMap.contains("SHANGHAI"));
    }

    private static List<String> ids(List<GeoMapArea> areas) {
        List<String> ids = new ArrayList<String>();
        for (GeoMapArea area : areas) {
            ids.add(area.getId());
        }
        return ids;
    }

    /**
     * The name equals the id and every area gets the same coordinates, so only parent, file type
     * and content tell the rows apart.
     */
    private static GeoMapArea area(String id, String parentId, String fileType, String content) {
        GeoMapArea area = new GeoMapArea();
        area.setId(id);
        area.setName(id);
        area.setParentId(parentId);
        area.setLongitude(116.4);
        area.setLatitude(39.9);
        area.setFileType(fileType);
        area.setFileContent(content);
        return area;
    }
}
