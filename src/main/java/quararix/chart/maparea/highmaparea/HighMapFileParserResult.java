package quararix.chart.maparea.highmaparea;

import java.util.List;

import net.sf.json.JSONObject;

/**
 * 地图文件的解析结果：画布大小、区域图形和背景图片
 */
public class HighMapFileParserResult {

    private String canvasWidth;
    private String canvasHeight;
    private List<JSONObject> graphs;
    private List<JSONObject> backgroundImages;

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

    public List<JSONObject> getBackgroundImages() {
        return backgroundImages;
    }

    public void setBackgroundImages(List<JSONObject> backgroundImages) {
        this.backgroundImages = backgroundImages;
    }
}
