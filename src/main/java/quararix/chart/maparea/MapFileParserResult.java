/*
 * Carries what parsing a map file produces: the canvas width and height, kept as text, and the
 * area shapes as a list of JSON objects. All values are stored as given, without checks.
 */
package quararix.chart.maparea;

import java.util.List;

import net.sf.json.JSONObject;

/**
 * 地图文件的解析结果：画布大小和区域图形
 */
public class MapFileParserResult {

    private String canvasWidth;
    private String canvasHeight;
    private List<JSONObject> graphs;

    public String getCanvasWidth() {
        return canvasWidth;
    }

    public void setCanvasWidth(String canvasWidth) {
        this.canvasWidth = canvasWidth;
    }

    public String getCanvasHeight() {
        return canvasHeight;
    }

    public void setCanvasHeight(String canvasHeight) {
        this.canvasHeight = canvasHeight;
    }

    public List<JSONObject> getGraphs() {
        return graphs;
    }

    public void setGraphs(List<JSONObject> graphs) {
        this.graphs = graphs;
    }
}
