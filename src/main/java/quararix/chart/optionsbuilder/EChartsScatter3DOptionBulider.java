/*
 * Builds the ECharts option JSON for a 3D scatter chart from a stored chart definition and tabular
 * chart data. build parses the definition, lets extension preprocessing return a finished result
 * early, and then runs a fixed chain of processing steps on one shared options object. The class
 * overrides several hooks of EChartsOptionsBuilder: axis handling, series creation, special series
 * attributes and the final removal of helper keys. Series are built one per Z-axis field, with one
 * data item per row. Per-series item options then either append bubble-size and name values to
 * each item or switch the series to a compact "large" array form. A hidden visualMap scales symbol
 * size over the numeric range of one value position.
 */
package quararix.chart.optionsbuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.data.DataFormat;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.ChartField;
import quararix.chart.define.EChartsChartTypeEnum;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Handles only the SCATTER3D chart type; every other step is a hook override or a helper that
 * those overrides call.
 */
public class EChartsScatter3DOptionBulider extends EChartsOptionsBuilder{

    /**
     * Series flag read in processSpecialSeriesAttr to collect the indexes of bubble series;
     * process3DSeriesItemOptions sets the same key through an equal literal.
     */
    protected static final String ISBUBBLE = "isBubble";

    @Override
    public boolean accept(String chartType) {
        // The comparison is exact and case-sensitive; a null chartType yields false.
        if (EChartsChartTypeEnum.SCATTER3D.toString().equals(chartType)) {
            return true;
        }
        return false;
    }
    
    @Override
    public JSONObject build(ChartDefine chartDefine, BaseChartData data) {
        // Every later step mutates this one parsed object in place, and that object is what gets
        // returned.
        JSONObject chartOptions = JSONObject.fromString(chartDefine.getChartDefine());
        // 处理扩展属性
        JSONObject[] objs = preprocessExtOptions(chartOptions, data);
        JSONObject otherOptions = null;
        // A non-null second element is treated as a complete result and skips all remaining steps.
        // The first element is kept and merged last by processExtOptions. A null or empty array
        // leaves otherOptions null.
        if (objs != null && objs.length > 0) {
            if (objs.length > 1 && objs[1] != null) {
                return objs[1];
            }

            otherOptions = objs[0];
        }
        // 3D系列通用属性
        processGlobalSeries3DMerge(chartOptions, chartDefine);
        // These steps run in a fixed order on the same object, and removeAssistOptions runs only
        // after all of them.
        processData(chartOptions, data, chartDefine);
        processDataOptions(chartOptions, data, chartDefine);
        processTheme(chartOptions, data, chartDefine);
        processReturnAllData(chartOptions, data);
        processExtOptions(chartOptions, otherOptions);
        // 移除辅助属性
        removeAssistOptions(chartOptions);
        return chartOptions;
    }
    
    /**
     * 处理坐标轴
     * @param chartOptions
     * @param data
     * @param chartDefine
     * @param fieldIndexs
     */
    @Override
    protected void processAxis(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine,
                               Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
        // 处理xAxis3D属性
        processXAxis3D(chartOptions, data, chartDefine, fieldIndexs);
        // 处理yAxis3D属性
        processYAxis3D(chartOptions, data, chartDefine, fieldIndexs);
        // 处理zAxis3D属性
        processZAxis3D(chartOptions, data, chartDefine, fieldIndexs);
    }

    /**
     * Series come either from the parallel path, which splits or merges the data first, or from
     * the whole data set. If no series result, then legend, special attributes and the "series"
     * key are all left untouched.
     */
    @Override
    protected void processSeries(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine,
        Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
        List<JSONObject> series = null;
        // 处理是否需要将分类和数据分割为独立的series
        if (hasParallelSeries3D(fieldIndexs)) {
            series = processParallelSeries3D(chartOptions, data, chartDefine, fieldIndexs);
        } else {
            Map<String, BaseChartData> m = new HashMap<String, BaseChartData>();
            // The null key means "the whole data set"; processNoParallelSeries3D falls back to it
            // whenever splitting does not apply.
            m.put(null, data);
            series = processNoParallelSeries3D(chartOptions, data, data.getFields(), m, chartDefine, fieldIndexs);
        }
        if (series != null && series.size() > 0) {
            // 设置legend的图示
            setLegendData(chartOptions, series);
            // 设置series的特殊样式
            processSpecialSeriesAttr(chartOptions, data, chartDefine, series);
            // 将series放入到options中
            chartOptions.put("series", series);
        }
    }

    /**
     * Scans the value at position 2 of every data item across all series and tracks the overall
     * min and max. It then writes a hidden visualMap that maps that range to symbol sizes from 10
     * to 50. Non-numeric or missing values are ignored, and if no numeric value is found, no
     * visualMap is written.
     */
    @Override
    protected void processSpecialSeriesAttr(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine,
                                            List<JSONObject> series) {
        Double min = null;
        Double max = null;
        List<Integer> seriesIndexs = new ArrayList<Integer>();
        int dimension = 2;
        for (int i = 0; i < series.size(); i++) {
            JSONObject seriesObj = series.get(i);
            // Large series hold bare value arrays, because process3DSeriesItemOptions replaced
            // their item objects; other series hold objects with a "value" array.
            boolean islarge = seriesObj.optBoolean("large", false);
            JSONArray seriesData = seriesObj.optJSONArray("data");
            // A series is recorded as a bubble series before its items are scanned, so
            // seriesIndexs already includes it when visualMap is written during its own scan.
            if (seriesObj.optBoolean(ISBUBBLE, false)) {
                seriesIndexs.add(i);
            }
            for (int j = 0; j < seriesData.length(); j++) {
                JSONArray values = null;
                if (islarge) {
                    values = seriesData.optJSONArray(j);
                } else {
                    JSONObject dataItem = seriesData.optJSONObject(j);
                    values = dataItem == null ? null : dataItem.optJSONArray("value");
                }

                if (values != null && values.length() > dimension) {
                    Object value = values.opt(dimension);
                    if (value != null) {
                        try {
                            // Values that fail to parse are swallowed by the catch and leave min
                            // and max as they were. For example, "3", "abc" and "7" give min 3 and
                            // max 7.
                            double val = Double.parseDouble(value.toString());
                            if (min == null || min > val) {
                                min = val;
                            }

                            if (max == null || max < val) {
                                max = val;
                            }
                        } catch (Exception e) {
                        }
                    }

                    // visualMap is rebuilt and replaced after each qualifying item, so the last
                    // write holds the range over every value seen. With values 5 and 12, ECharts
                    // draws 5 at size 10 and 12 at size 50.
                    if (min != null && max != null) {
                        JSONArray vmap = new JSONArray();
                        JSONArray symbolSize = new JSONArray();
                        symbolSize.put(10);
                        symbolSize.put(50);

                        JSONObject inRange = new JSONObject();
                        inRange.put("symbolSize", symbolSize);

                        JSONObject vobj = new JSONObject();
                        vobj.put("show", false);
                        vobj.put("dimension", dimension);
                        vobj.put("min", min);
                        vobj.put("max", max);
                        vobj.put("precision", 0.01);
                        vobj.put("inRange", inRange);
                        // seriesIndex limits the map to the bubble series collected so far, and it
                        // is added only when that count differs from the total number of series.
                        if (seriesIndexs.size() != series.size()) {
                            vobj.put("seriesIndex", seriesIndexs);
                        }
                        vmap.put(vobj);
                        chartOptions.put("visualMap", vmap);
                    }
                }
            }

        }
    }

    /**
     * With splitData, rows are grouped into a map whose lookup key is the series name, matching
     * the alias lookup in processNoParallelSeries3D. Otherwise the merged data replaces the local
     * data and is stored under the null key. In that case the merged object is also the srcData
     * whose rows get overwritten.
     */
    protected List<JSONObject> processParallelSeries3D(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine,
                                                       Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
        // 数据分割
        if (chartOptions.optBoolean("splitData")) {
            Map<String, BaseChartData> m = splitData(chartDefine, data, fieldIndexs);
            return processNoParallelSeries3D(chartOptions, data, data.getFields(), m, chartDefine, fieldIndexs);
        } else {
            // 数据合并
            data = mergeData(false, chartDefine, data, fieldIndexs);
            Map<String, BaseChartData> m = new HashMap<String, BaseChartData>();
            m.put(null, data);
            return processNoParallelSeries3D(chartOptions, data, data.getFields(), m, chartDefine, fieldIndexs);
        }
    }

    /**
     * 不拆分维度的series处理
     * @param chartOptions
     * @param srcData
     * @param dataFields
     * @param datas
     * @param chartDefine
     * @param fieldIndexs
     * @return
     */
    protected List<JSONObject> processNoParallelSeries3D(JSONObject chartOptions, BaseChartData srcData, List<ChartDataField> dataFields,
        Map<String, BaseChartData> datas, ChartDefine chartDefine,
        Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
        // Collects the rows of every Z-field pass in order, so two Z fields put each row in twice.
        // rawRowIndex counts across all passes, so it is each item's position in this combined
        // list once srcData holds it.
        List<List<ChartCellData>> newData = new ArrayList<List<ChartCellData>>();
        List<JSONObject> series = new ArrayList<JSONObject>();
        // Z轴字段
        List<Integer> zfieldIndexs = fieldIndexs.get(AxisTypeEnum.ZAXIS3D);
        // Without a Z field, no series are built and srcData is still set to the empty list.
        boolean hasZField = zfieldIndexs != null && zfieldIndexs.size() > 0;
        if (hasZField) {
            String chartType = chartDefine.getChartType();
            List<ChartField> fields = chartDefine.getChartFields();
            List<Integer> allYFieldIndexs = new ArrayList<Integer>();
            if (hasZField)
                allYFieldIndexs.addAll(zfieldIndexs);
            // Takes the text after the first underscore as the ECharts series type; with no
            // underscore, indexOf returns -1 and the whole string is used. For example, "a_b"
            // gives "b".
            String mainType = chartType.substring(chartType.indexOf("_") + 1);
            // 遍历Z字段处理series
            int rawRowIndex = 0;
            for (int zi = 0; zi < allYFieldIndexs.size(); zi++) {
                int index = allYFieldIndexs.get(zi).intValue();
                JSONObject seriesO = new JSONObject();
                ChartDataField cdf = dataFields.get(index);
                ChartField cf = getChartField(fields, cdf, chartOptions);
                // 不单独一个系列的纵坐标数据
                String seriesName = cdf.getAlias();
                seriesO.put("name", seriesName);
                seriesO.put("realName", cdf.getRealName());
                seriesO.put("fieldFormat", JSONObject.fromBean(cdf.getDataFormat()));

                List<JSONObject> sdata = new ArrayList<JSONObject>();

                int rowIndex = 0;
                // Per-name data is used only when splitting is on and the map has no null entry;
                // otherwise the whole data set is used.
                BaseChartData data = chartOptions.optBoolean("splitData") && !datas.containsKey(null) ? datas.get(seriesName) : datas.get(null);
                for (int i = 0; i < data.getData().size(); i++) {
                    List<ChartCellData> row = data.getData().get(i);
                    // 重新计算后的数据
                    newData.add(row);

                    // A null item drops that row. rowIndex counts only kept items, while
                    // rawRowIndex still advances for every row.
                    JSONObject item = buildSeries3DDataItem(index, row, rowIndex, dataFields, fieldIndexs, chartOptions);
                    if (item != null) {
                        item.put("rawRowIndex", rawRowIndex);
                        sdata.add(item);
                        rowIndex++;
                    }
                    rawRowIndex++;
                }
                seriesO.put("data", sdata);
                seriesO.put("type", mainType);
                // 处理3DSeries_ItemOptions属性
                process3DSeriesItemOptions(chartOptions, data, seriesO, cf);
                // 处理stack配置
                setStackAttrForSeries(chartOptions, seriesO);
                // 处理全局标点
                setMarkPointAttrForGlobalSeries(chartOptions);
                // 处理局部的MarkPoint设置
                setMarkPointAttrForSeries(seriesO, cf.getSeriesOptions());
                // 处理全局标线
                if (chartOptions.has("globalSeriesSetting")) {
                    setMarkLineAttrForGlobalSeries(chartOptions);
                }
                // 处理局部的MarkLine设置
                setMarkLineAttrForSeries(chartOptions, data, chartDefine, fieldIndexs, seriesO, cf);
                series.add(seriesO);
            }
        }
        // Replaces the source rows with the rows gathered across all passes.
        srcData.setData(newData);
        return series;
    }

    /**
     * 设置seriesItem属性
     * @param chartOptions
     * @param data
     * @param seriesObj
     * @param chartField
     */
    protected void process3DSeriesItemOptions(JSONObject chartOptions, BaseChartData data, JSONObject seriesObj,
            ChartField chartField) {
        // 普通散点图的属性处理
        super.processSeriesItemOptions(chartOptions, data, seriesObj, chartField);
        // The row count is compared with chartex.largeThreshold, which defaults to 2000 when
        // chartex or the key is absent. For example, 2500 rows with no chartex makes the series
        // large.
        int rowLength = data.getData().size();
        JSONObject chartEx = chartOptions.optJSONObject("chartex");
        int largeThreshold = null != chartEx ? chartEx.optInt("largeThreshold", 2000) : 2000;
        boolean islarge = rowLength >= largeThreshold;
        // 汽泡图
        if (!islarge) {
            // The series option under this key names a column id whose cells become bubble sizes.
            // It takes effect only if data has that column, and the key is then removed from the
            // series object.
            String key = "quararixSymbolSize";
            int symbolFieldIndex = -1;
            int symbolNameFieldIndex = -1;
            Map<String, Object> seriesOption = chartField.getSeriesOptions();
            if (seriesOption != null && seriesOption.size() > 0 && seriesOption.containsKey(key)) {
                Object value = seriesOption.get(key);
                String columnId = null == value ? null : value.toString();
                if (data.getColumn(columnId) != null) {
                    symbolFieldIndex = data.getColumnIndexById(columnId);
                    seriesObj.put("isBubble", true);
                    seriesObj.put("bubbleName", data.getColumn(columnId).getAlias());
                    seriesObj.put("bubbleFieldFormat", JSONObject.fromBean(data.getColumn(columnId).getDataFormat()));
                    seriesObj.remove(key);
                }
            }
            // The first field in chartDatas.fieldList whose axisType matches NAME, ignoring case,
            // supplies a label column.
            JSONArray fieldArray = chartOptions.optJSONObject("chartDatas").getJSONArray("fieldList");
            for (int i = 0; i < fieldArray.length(); i++) {
                JSONObject obj = fieldArray.getJSONObject(i);
                if (AxisTypeEnum.NAME.toString().equalsIgnoreCase(obj.optString("axisType"))) {
                    String columnId = obj.optString("id");
                    symbolNameFieldIndex = data.getColumnIndexById(columnId);
                    seriesObj.put("hasName", true);
                    break;
                }
            }
            // With neither a bubble column nor a name column, the items stay as built.
            if (symbolFieldIndex == -1 && symbolNameFieldIndex == -1){
                return;
            }
        
            JSONArray datas = seriesObj.optJSONArray("data");
            if (null != datas) {
               // Item i is paired with row i of data, so this relies on one item per row in row
               // order.
               for (int i=0;i<datas.length();i++) {
                  JSONObject dataItem = datas.getJSONObject(i);
                  JSONArray values = dataItem.optJSONArray("value");
                  if (values != null){
                      if (symbolFieldIndex != -1){
               					// Appends the converted cell value to "value" and the raw display
               					// value to "displayValue". When both columns apply, "value" ends
               					// with size followed by name.
               					ChartCellData symbolCellData = data.getCellData(i, symbolFieldIndex);
                                 DataFormat symbolDataFormat = data.getFields().get(symbolFieldIndex).getDataFormat();
                                 Object sv = getCellValue(symbolCellData, symbolDataFormat);
                                 Object xv = symbolCellData.getDisplayValue();
                                 values.put(sv);
                                 JSONArray displayValues = dataItem.optJSONArray("displayValue");
                                 displayValues.put(xv);
                                 dataItem.put("value", values);
                                 dataItem.put("displayValue", displayValues);
                      }

                      if (symbolNameFieldIndex != -1){
                          ChartCellData nameCellData = data.getCellData(i, symbolNameFieldIndex);
                          Object dv = nameCellData.getDisplayValue();
                          values.put(dv);
                          dataItem.put("value", values);
                      }
                  }
                  

                }
            }
            return;
        }
        // Large mode replaces each item object with its bare value array, which drops per-item
        // keys such as rawRowIndex and displayValue; no bubble or name values are added here.
        seriesObj.put("large", true);
        JSONArray simpleData = new JSONArray();
        JSONArray seriesData = seriesObj.optJSONArray("data");
        for (int i = 0; i < seriesData.length(); i++) {
            JSONObject dataItem = seriesData.optJSONObject(i);
            JSONArray values = dataItem.optJSONArray("value");
            simpleData.put(values);
        }
        seriesObj.put("data", simpleData);
    }

    /**
     * 移除辅助属性
     * @param chartOptions
     */
    @Override
    protected void removeAssistOptions(JSONObject chartOptions) {
        // 多维图的移除noRepeatData属性
        chartOptions.remove("dataProcessing");
        // Each axis key may hold a single object or an array of objects, and noRepeatData is
        // removed from each.
        if (chartOptions.has("xAxis3D")) {
            JSONObject xaxis3D = chartOptions.optJSONObject("xAxis3D");
            if (xaxis3D != null) {
                if (xaxis3D.has("noRepeatData")) {
                    xaxis3D.remove("noRepeatData");
                }
            } else {
                // optJSONObject returns null when the key holds an array, so the array form is
                // tried next.
                JSONArray xaxisList = chartOptions.optJSONArray("xAxis3D");
                if (xaxisList != null) {
                    for (int i = 0; i < xaxisList.length(); i++) {
                        xaxis3D = xaxisList.getJSONObject(i);
                        if (xaxis3D.has("noRepeatData")) {
                            xaxis3D.remove("noRepeatData");
                        }
                    }
                }
            }
        }
        if (chartOptions.has("yAxis3D")) {
            JSONObject yaxis3D = chartOptions.optJSONObject("yAxis3D");
            if (yaxis3D != null) {
                if (yaxis3D.has("noRepeatData")) {
                    yaxis3D.remove("noRepeatData");
                }
            } else {
                JSONArray yaxisList = chartOptions.optJSONArray("yAxis3D");
                if (yaxisList != null) {
                    for (int i = 0; i < yaxisList.length(); i++) {
                        yaxis3D = yaxisList.getJSONObject(i);
                        if (yaxis3D.has("noRepeatData")) {
                            yaxis3D.remove("noRepeatData");
                        }
                    }
                }
            }
        }
        if (chartOptions.has("zAxis3D")) {
            JSONObject zaxis3D = chartOptions.optJSONObject("zAxis3D");
            if (zaxis3D != null) {
                if (zaxis3D.has("noRepeatData")) {
                    zaxis3D.remove("noRepeatData");
                }
            } else {
                JSONArray zaxisList = chartOptions.optJSONArray("zAxis3D");
                if (zaxisList != null) {
                    for (int i = 0; i < zaxisList.length(); i++) {
                        zaxis3D = zaxisList.getJSONObject(i);
                        if (zaxis3D.has("noRepeatData")) {
                            zaxis3D.remove("noRepeatData");
                        }
                    }
                }
            }
        }
        // The top-level "other" entry is removed whenever it is present.
        if (chartOptions.has("other")) {
            chartOptions.remove("other");
        }
        JSONObject chart = chartOptions.optJSONObject("chart");
        // isNullObject also covers json-lib's JSON null, so hxSumSpace and other are removed only
        // when they are real objects.
        if (chart != null && !chart.isNullObject()) {
            JSONObject hxSumSpace = chart.optJSONObject("hxSumSpace");
            if (hxSumSpace != null && !hxSumSpace.isNullObject()) {
                chart.remove("hxSumSpace");
            }
            JSONObject chartOther = chartOptions.optJSONObject("chart").optJSONObject("other");
            if (chartOther != null && !chartOther.isNullObject()) {
                chart.remove("other");
            }
        }
    }

}
