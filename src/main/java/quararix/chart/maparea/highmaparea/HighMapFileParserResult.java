/*
 * Adds a list of background image entries, each a JSON object, to the canvas size and area shapes
 * of the base parse result.
 */
package quararix.chart.maparea.highmaparea;

import java.util.List;

import net.sf.json.JSONObject;
import quararix.chart.maparea.MapFileParserResult;

/**
 * 地图文件的解析结果：画布大小、区域图形和背景图片
 */
public class HighMapFileParserResult extends MapFileParserResult {

    private List<JSONObject> backgroundImages;

    public List<JSONObject> getBackgroundImages() {
        return backgroundImages;
    }

    public void setBackgroundImages(List<JSONObject> backgroundImages) {
        this.backgroundImages = backgroundImages;
    }
}
