/*
 * Builds ECharts lines3D options from rows that each name a start area and an end area. In
 * geo3DLines mode, processAxis resolves the map id, possibly through a report parameter, and
 * records error codes on geo3D. processSeries looks up both area names case-insensitively in a
 * cached name and alias table and turns each resolvable row into a line between two longitude and
 * latitude pairs. Lines are grouped by start area into series, with optional scatter3D points at
 * the end areas. The seriesObject left by processGlobalSeriesMerge is merged into every lines3D
 * series.
 */
package quararix.chart.optionsbuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.chart.ChartErrorCode;
import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.ChartField;
import quararix.chart.define.EChartsChartTypeEnum;
import quararix.chart.maparea.GeoMapAreaHelper;
import quararix.chart.maparea.GeoMapAreaService;
import quararix.chart.repository.GeoMapArea;
import quararix.chart.util.ChartUtil;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.util.StringUtil;

//3D航线图
public class EChartsLines3DOptionsBuilder extends EChartsOptionsBuilder {

    /**
     * Maps upper-cased area names and aliases to their areas. getNameMap fills it on first use and
     * keeps it for the life of this builder instance, so areas the service returns later are not
     * picked up.
     */
    private Map<String, GeoMapArea> nameMap;

    /**
     * These are the keys of the intermediate per-row objects that getAirLines builds and getSeries
     * reads back.
     */
    private static final String START_AREA = "startArea";
    private static final String END_AREA = "endArea";
    private static final String STARTLATIANDLONGIARRAY = "startLatiAndLongiArray";
    private static final String ENDLATIANDLONGIARRAY = "endLatiAndLongiArray";
    private static final String VALUELIST = "valueList";
    private static final String RAWROWINDEX = "rawRowIndex";

    private boolean state = false;

    @Override
    public boolean accept(String chartType) {
        if (EChartsChartTypeEnum.LINES3D.toString().equals(chartType)) {
            return true;
        }
        return false;

    }

    @Override
    protected void processGlobalSeriesMerge(JSONObject chartOptions,
                                            ChartDefine chartDefine) {
        // Without globalSeriesSetting, no seriesObject is written and processSeries falls back to
        // an empty one.
        if (!chartOptions.has("globalSeriesSetting")) {
    		return;
    	}
    	
    	 JSONObject globalSeries = chartOptions.optJSONObject("globalSeriesSetting");

         // A full copy of the setting becomes seriesObject, which is later merged into each
         // lines3D series.
         JSONObject seriesObject = new JSONObject();
         ChartUtil.mergeObject(seriesObject, globalSeries);
         chartOptions.put("seriesObject", seriesObject);
         
         // globalSeriesSetting is rebuilt with only columnNub, seriesTitile, maxLable, roseType
         // and titileTextStyle. The has checks keep opt defaults such as 0 or false from being
         // written for absent keys.
         JSONObject globalSeriesSetting = new JSONObject();
         JSONObject globalSeriesSettingT = chartOptions.optJSONObject("globalSeriesSetting");
         Integer columnNub = globalSeriesSettingT.optInt("columnNub");
         Boolean seriesTitile = globalSeriesSettingT.optBoolean("seriesTitile");
         JSONObject titileTextStyle = globalSeriesSettingT.optJSONObject("titileTextStyle");
         Boolean maxLable = globalSeriesSettingT.optBoolean("maxLable");
         String roseType = globalSeriesSettingT.optString("roseType");
         
         if (globalSeriesSettingT.has("columnNub")) {
        	 globalSeriesSetting.put("columnNub", columnNub);
         }
         if (globalSeriesSettingT.has("seriesTitile")) {
        	 globalSeriesSetting.put("seriesTitile", seriesTitile);
         }
         
         if (globalSeriesSettingT.has("maxLable")) {
        	 globalSeriesSetting.put("maxLable", maxLable);
         }
         if (globalSeriesSettingT.has("roseType")) {
        	 globalSeriesSetting.put("roseType", roseType);
         }
         if (titileTextStyle != null) {
        	 globalSeriesSetting.put("titileTextStyle", titileTextStyle);
         }

         chartOptions.remove("globalSeriesSetting");
         chartOptions.put("globalSeriesSetting", globalSeriesSetting);
         
    }

    @Override
    protected void processAxis(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
        // chartex must be present; in any display mode other than geo3DLines, the geo3D options
        // are left untouched.
        JSONObject chartex = chartOptions.optJSONObject("chartex");
        String displayMode = chartex.optString("displayMode");
        if (!"geo3DLines".equals(displayMode)) {
            return;
        }

        JSONObject geo3DObj = chartOptions.optJSONObject("geo3D");
        if (null == geo3DObj) {
            geo3DObj = new JSONObject();
        }

        JSONArray mapErrorMsg = new JSONArray();

        JSONObject chartDatas = chartOptions.optJSONObject("chartDatas");
        String mapId = chartDatas.optString("mapId");
        String mapIdType = chartDatas.optString("mapIdType");
        // With mapIdType paramId, mapId names a parameter whose value is the map. A key with the
        // same number of dot-separated parts must equal mapId exactly. Otherwise the key matches
        // when mapId has at least two parts and the key at least three, the first parts agree, and
        // mapId's second part equals the key's third; for example, p.area matches p.x.area. The
        // first match wins.
        if (null != mapIdType && mapIdType.equals("paramId")) {
            for (BaseChartData.KeyValuePair entry : data.getParamsData()) {
                String[] mapIdAry = mapId.split("\\.");
                String[] entryAry = entry.getKey().split("\\.");
                if (mapIdAry.length != entryAry.length) {
                    if (mapIdAry.length > 1 && entryAry.length > 2 && mapIdAry[0].equals(entryAry[0]) && mapIdAry[1].equals(entryAry[2])) {
                        mapId = entry.getValue();
                        break;
                    }
                } else {
                    if (mapId.equals(entry.getKey())) {
                        mapId = entry.getValue();
                        break;
                    }
                }
            }

            // The parameter value is looked up by name or alias under _georoot. A hit replaces it
            // with the area id and adds AREA_NO_MAP_DATA for file type 2. A miss records
            // MULTI_MAP_AREA when the value holds a comma, and CANNOT_FIND_MAP_AREA_BY_ID
            // otherwise.
            if (!StringUtil.isNullOrEmpty(mapId)) {
                GeoMapArea area = GeoMapAreaHelper.getByNameOrAlias(mapId, "_georoot");
                if (null != area) {
                    mapId = area.getId();
                    if (area.getFileType().equals("2")) {
                        mapErrorMsg.put(ChartErrorCode.AREA_NO_MAP_DATA);
                    }
                } else {
                    if (null == mapId || mapId.indexOf(',') <= -1) {
                        mapErrorMsg.put(ChartErrorCode.CANNOT_FIND_MAP_AREA_BY_ID);
                    } else {
                        mapErrorMsg.put(ChartErrorCode.MULTI_MAP_AREA);
                    }
                }
            }
        }

        if (StringUtil.isNullOrEmpty(mapId)) {
            mapErrorMsg.put(ChartErrorCode.MAP_ID_IS_EMPTY);
        }

        // The resolved id is written to both geo3D and chartDatas; mapErrorMsg is always set, and
        // stays empty when nothing failed.
        geo3DObj.put("map", mapId);
        geo3DObj.put("mapErrorMsg", mapErrorMsg);
        chartDatas.put("mapId", mapId);
        chartOptions.put("geo3D", geo3DObj);

    }

    @Override
    protected void processSeries(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine,
                                 Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
        boolean hasLegend = false;
        List<ChartField> fields = chartDefine.getChartFields();
        // With no rows or no chart fields, the series option is left as it was.
        if (data == null || data.getRowsCount() == 0|| fields==null||fields.size()==0) {
            return;
        }

        List<Integer> startAreaIndex = fieldIndexs.get(AxisTypeEnum.STARTAREA);
        List<Integer> endAreaIndex = fieldIndexs.get(AxisTypeEnum.ENDAREA);
        List<Integer> indexList = fieldIndexs.get(AxisTypeEnum.YAXIS);
        // Both the start and end field lists must be non-empty; only the first field of each is
        // used.
        if (!validateFieldList(startAreaIndex, endAreaIndex)) {
            return;
        }

        JSONObject chartex = chartOptions.optJSONObject("chartex");
        String displayMode = chartex.optString("displayMode");
        //是否启用散点图
        boolean openScatter = chartex.optBoolean("openScatter", false);

        Map<String, List<JSONObject>> airLines = getAirLines(data, startAreaIndex.get(0), endAreaIndex.get(0), indexList, displayMode);

        JSONObject legend = chartOptions.optJSONObject("legend");
        if (legend != null) {
            Object show = legend.opt("show");
            // A legend counts as shown when show is absent or true.
            if (show == null || (Boolean) show) {
                hasLegend = true;
            }
        }

        JSONObject seriesObject = chartOptions.optJSONObject("seriesObject");
        if (seriesObject == null) {
            seriesObject = new JSONObject();
        }

        JSONArray series = getSeries(airLines, hasLegend, seriesObject, openScatter);

        // Legend names come from the same unmodified map that getSeries iterated, so their order
        // matches the series order.
        if (hasLegend) {
            JSONArray legendData = getLegendData(airLines);
            legend.put("data", legendData);
        }

        chartOptions.put("series", series);
    }

    private JSONArray getLegendData(Map<String, List<JSONObject>> airLines) {
        JSONArray legend = new JSONArray();
        for (String name : airLines.keySet()) {
            legend.put(name);
        }
        return legend;
    }

    /**
     * Returns true only when every list is non-null and non-empty; the local state shadows the
     * field of that name.
     */
    private boolean validateFieldList(List<Integer>... fieldList) {
        boolean state = true;
        for (List<Integer> list : fieldList) {
            if (list == null || list.size() == 0) {
                state = false;
                break;
            }
        }
        return state;
    }

    /**
     * Rows whose start or end area does not resolve are dropped, but rawRowIndex still advances,
     * so each line keeps its row's position in data. For example, if row 1 of three fails, the
     * lines carry indexes 0 and 2. Cell values pass through String.valueOf, so a null cell becomes
     * the text null.
     */
    private Map<String, List<JSONObject>> getAirLines(BaseChartData data, int startAreaIndex, int endAreaIndex, List<Integer> indexList, String displayMode) {
        Map<String, List<JSONObject>> airLinesMap = new HashMap<String, List<JSONObject>>();
        List<List<ChartCellData>> rowDataList = data.getData();
        Map<String, GeoMapArea> nameMap = getNameMap();
        int rawRowIndex = 0;
        for (List<ChartCellData> cellDatas : rowDataList) {
            String startArea = String.valueOf(cellDatas.get(startAreaIndex).getValue());
            String endArea = String.valueOf(cellDatas.get(endAreaIndex).getValue());
            List<Object> valueList = new ArrayList<Object>();
            if (indexList != null) {
                for (int index : indexList) {
                    valueList.add(cellDatas.get(index).getValue());
                }
            }
            // Upper-casing matches the keys of nameMap, which makes the lookup case-insensitive.
            GeoMapArea startMapArea = nameMap.get(startArea.toUpperCase());
            GeoMapArea endMapArea = nameMap.get(endArea.toUpperCase());
            if (startMapArea != null && endMapArea != null) {
                JSONArray startLatiAndLongiArray = new JSONArray();
                // Coordinates are stored as longitude then latitude, the order ECharts geo
                // coordinates use.
                startLatiAndLongiArray.put(startMapArea.getLongitude());
                startLatiAndLongiArray.put(startMapArea.getLatitude());

                JSONArray endLatiAndLongiArray = new JSONArray();
                endLatiAndLongiArray.put(endMapArea.getLongitude());
                endLatiAndLongiArray.put(endMapArea.getLatitude());

                // Only in geo3DLines mode does each end get a third coordinate, the constant 2.
                if ("geo3DLines".equals(displayMode)) {
                    startLatiAndLongiArray.put(2);
                    endLatiAndLongiArray.put(2);
                }

                JSONObject object = new JSONObject();
                object.put(START_AREA, startArea);
                object.put(END_AREA, endArea);
                object.put(STARTLATIANDLONGIARRAY, startLatiAndLongiArray);
                object.put(ENDLATIANDLONGIARRAY, endLatiAndLongiArray);
                object.put(VALUELIST, valueList);
                object.put(RAWROWINDEX, rawRowIndex);

                // Groups are keyed on the raw start text, so Alpha and ALPHA form separate groups
                // even though both resolve to the same area.
                List<JSONObject> areaList = airLinesMap.get(startArea);
                if (areaList == null) {
                    areaList = new ArrayList<JSONObject>();
                }
                areaList.add(object);
                airLinesMap.put(startArea, areaList);

            }
            rawRowIndex++;


        }
        return airLinesMap;
    }

    /**
     * With a legend, each start-area group gets its own lines3D series, followed by a scatter3D
     * series when openScatter is set. Without one, a single pair is created for the first group
     * and every line lands in it. data and scatterData are the arrays held inside those series
     * objects, so appending to them fills the returned series.
     */
    private JSONArray getSeries(Map<String, List<JSONObject>> airLinesMap, boolean hasLegend, JSONObject seriesObject, boolean openScatter) {
        boolean hasPut = false;
        int rawRowIndex = 0;
        JSONArray series = new JSONArray();
        JSONArray data = new JSONArray();
        JSONArray scatterData = new JSONArray();
        for (Map.Entry<String, List<JSONObject>> airLines : airLinesMap.entrySet()) {
            String name = airLines.getKey();
            List<JSONObject> airLinesData = airLines.getValue();
            if (hasLegend) {
                data = generateLines3D(series, name, seriesObject);
                scatterData = openScatter ? generateScatter(series, name) : scatterData;
            } else {
                if (!hasPut) {
                    hasPut = true;
                    data = generateLines3D(series, "3D航线图", seriesObject);
                    scatterData = openScatter ? generateScatter(series, "3D散点图") : scatterData;
                }
            }

            for (JSONObject object : airLinesData) {
                String startArea = object.optString(START_AREA);
                String endArea = object.optString(END_AREA);
                JSONArray startLatiandLongiArray = object.optJSONArray(STARTLATIANDLONGIARRAY);
                JSONArray endLatiandLongiArray = object.optJSONArray(ENDLATIANDLONGIARRAY);
                rawRowIndex = object.optInt(RAWROWINDEX);
                JSONObject singleData = new JSONObject();
                JSONArray coordsArray = new JSONArray();
                coordsArray.put(startLatiandLongiArray);
                coordsArray.put(endLatiandLongiArray);
                // Each line is named start-end, runs from the start coordinates to the end
                // coordinates, and carries its source row index.
                singleData.put("name", startArea + "-" + endArea);
                singleData.put("coords", coordsArray);
                singleData.put(RAWROWINDEX, rawRowIndex);
                data.put(singleData);

                if (openScatter) {
                    // Each line adds one scatter point at the end area's coordinates, so an end
                    // area reached by several lines appears several times.
                    JSONObject scatterObject = new JSONObject();
                    scatterObject.put("name", endArea);
                    scatterObject.put("value", endLatiandLongiArray);
                    scatterObject.put(RAWROWINDEX, rawRowIndex);
                    scatterData.put(scatterObject);
                }
            }

        }
        return series;

    }

    /**
     * Merges seriesObject after setting name, type and data, then returns the array stored under
     * data so the caller can append lines to it.
     */
    private JSONArray generateLines3D(JSONArray series, String name, JSONObject seriesObject) {
        JSONObject seriesO = new JSONObject();
        JSONArray data = new JSONArray();
        seriesO.put("name", name);
        seriesO.put("type", "lines3D");
        seriesO.put("data", data);
        ChartUtil.mergeObject(seriesO, seriesObject);
        series.put(seriesO);

        return seriesO.getJSONArray("data");
    }

    //获取三维散点图数据
    private JSONArray generateScatter(JSONArray series, String name) {
        // Unlike the lines3D series, this scatter3D series gets no seriesObject merge.
        JSONObject scatterObject = new JSONObject();
        JSONArray scatterData = new JSONArray();
        scatterObject.put("name", name);
        scatterObject.put("type", "scatter3D");
        scatterObject.put("data", scatterData);
        series.put(scatterObject);
        return scatterObject.getJSONArray("data");
    }

    private Map<String, GeoMapArea> getNameMap() {
        List<? extends GeoMapArea> mapAreas = GeoMapAreaService.getInstance().getAllMapAreas();
        // Built once. Each area is keyed by its upper-cased name and by every trimmed, upper-cased
        // alias from its semicolon-separated list; for example, aliases "Al; a" add the keys AL
        // and A. A later area with the same key replaces an earlier one.
        if (false == state) {
            nameMap = new HashMap<String, GeoMapArea>();
            for (GeoMapArea area : mapAreas) {
                String m = area.getNameMap();
                nameMap.put(area.getName().toUpperCase(), area);
                if (StringUtil.isNullOrEmpty(m)) continue;
                for (String p : m.split(";")) {
                    p = p.trim().toUpperCase();
                    nameMap.put(p, area);
                }
            }
            state = true;
        }
        return nameMap;
    }


}
