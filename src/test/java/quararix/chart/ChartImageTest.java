/*
 * Checks chart rendering to SVG, PNG, JPG and BufferedImage, using the bar definition and the
 * three sample rows from ChartOptionsTest. It also checks images returned through the remote
 * servlet as Base64 and through the image servlet for a chart held in the HTTP session. Pixel
 * checks look for the first series colour to tell whether bars were actually drawn, and the last
 * test checks the sizes of the script object pool.
 */
package quararix.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Test;

import quararix.HostTest;
import quararix.TestHost;
import quararix.chart.data.BaseChartData;
import quararix.chart.export.pool.ScriptableObjectPool;

public class ChartImageTest extends HostTest {

    /**
     * Bar definition with all rows allowed and category and value fields bound.
     */
    static final String BAR = "{" + ChartOptionsTest.CHARTEX + "," + ChartOptionsTest.XY + "}";



    /**
     * Counts how often part occurs. split takes a regular expression, and the limit -1 keeps
     * trailing empty pieces, so a match at the very end still counts. For example, "xPyP" split on
     * "P" gives ["x","y",""], so the count is 2. Without -1 the count would be 1.
     */
    private static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    /** The renderer draws its first series in this colour. */
    private static boolean hasBarPixel(BufferedImage img) {
        // Scans every pixel and stops at the first hit. Masking with 0xffffff drops the alpha
        // byte, so only the RGB value must match exactly.
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                if ((img.getRGB(x, y) & 0xffffff) == 0x5470c6) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void svgHasOneShapePerDataPoint() throws Exception {
        String svg = ChartOptionsTest.bo("echarts_bar", BAR).getSvg(ChartOptionsTest.data(), 500, 200);
        // One point element for each of the three data rows, at the requested width, with the
        // category text drawn.
        assertEquals(3, count(svg, "class=\"point\""));
        assertTrue(svg.contains("width=\"500\""));
        assertTrue(svg.contains(">North</text>"));
        // The legacy column type renders through the same call without a size and also gives one
        // point per row.
        String legacy = ChartOptionsTest.bo("column", "{\"chartex\":{\"chartDataRows\":\"all\"}," + ChartOptionsTest.XY + "}").getSvg(ChartOptionsTest.data());
        assertEquals(3, count(legacy, "class=\"point\""));
    }

    @Test
    public void pngAndJpgHaveTheRequestedSize() throws Exception {
        IChartBO bo = ChartOptionsTest.bo("echarts_bar", BAR);
        // The PNG and JPG bytes are decoded again to check their real pixel sizes.
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(bo.getPng(ChartOptionsTest.data(), 320, 240).toByteArray()));
        assertEquals(320, png.getWidth());
        assertEquals(240, png.getHeight());
        assertTrue(hasBarPixel(png));
        BufferedImage jpg = ImageIO.read(new ByteArrayInputStream(bo.getJpg(ChartOptionsTest.data(), 200, 100).toByteArray()));
        assertEquals(200, jpg.getWidth());
        assertEquals(100, jpg.getHeight());
    }

    @Test
    public void noDataAndNotSupportedTypesGiveATextImage() throws Exception {
        IChartBO bo = ChartOptionsTest.bo("echarts_bar", BAR);
        // With no rows, the SVG is marked nodata. The image keeps the requested size but contains
        // no bar colour.
        assertTrue(bo.getSvg(new BaseChartData(), 300, 200).contains("nodata=\"true\""));
        BufferedImage noData = bo.getImage(new BaseChartData(), 300, 200);
        assertEquals(300, noData.getWidth());
        assertFalse(hasBarPixel(noData));
        // These types are not drawn as charts here, yet each still returns an image of the
        // requested height without bars.
        for (String type : new String[] { "echarts_wordCloud", "echarts_scatter3D", "echarts_bar3D", "echarts_lines3D" }) {
            BufferedImage img = ChartOptionsTest.bo(type, BAR).getImage(ChartOptionsTest.data(), 300, 200);
            assertEquals(200, img.getHeight());
            assertFalse(type, hasBarPixel(img));
        }
    }

    @Test
    public void imageBase64ThroughTheRemoteServlet() throws Exception {
        // The options are sent as a JSON string inside the params array, so their quotes are
        // escaped twice: the Java text \\\" reaches the request as \" inside the string value. The
        // width in the options decides the image width.
        String options = "{\\\"chart\\\":{\\\"width\\\":240,\\\"height\\\":160},\\\"series\\\":[{\\\"data\\\":[1,2]}]}";
        String base64 = TestHost.call("ChartService", "getImageBase64", "[\"echarts_bar\",\"" + options + "\"]").getString("result");
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
        assertEquals(240, img.getWidth());
        assertTrue(hasBarPixel(img));
    }

    @Test
    public void imageServletDrawsTheSessionsChart() throws Exception {
        // The BAR definition's quotes are escaped so it can travel as a JSON string value. The
        // returned client id is also the session attribute name under which the chart object is
        // stored.
        String clientId = TestHost.call("ChartService", "createChartBO",
                "[{\"chartType\":\"echarts_bar\",\"resId\":\"RES\",\"chartDefine\":\"" + BAR.replace("\"", "\\\"") + "\"}]").getString("result");
        ((IChartBO) TestHost.session().getAttribute(clientId)).getChartOptions(ChartOptionsTest.data());
        // The image servlet finds the chart by its client id in the same HTTP session and draws it
        // at the width and height given in the query.
        HttpURLConnection conn = TestHost.get("/ImageChartServlet?chartClientId=" + clientId + "&width=350&height=250");
        BufferedImage img = ImageIO.read(TestHost.read(conn));
        assertEquals(350, img.getWidth());
        assertEquals(250, img.getHeight());
        assertTrue(hasBarPixel(img));
    }

    @Test
    public void poolTakesItsSizeFromTheFrameworkConfiguration() throws Exception {
        // The pool is a singleton. Its maximum of 8 and initial count of 2 are expected from
        // configuration, and at least the initial number of objects must already exist, idle or
        // active.
        ScriptableObjectPool pool = ScriptableObjectPool.getInstance();
        assertEquals(8, pool.getMaxActive());
        assertEquals(2, pool.getInitCount());
        assertTrue(pool.getNumIdle() + pool.getNumActive() >= 2);
    }
}
