/*
 * Builds ECharts heatmap options in which both axes are category axes listing the values of the
 * CATEGORIES and YAXIS fields, and each series data item becomes [x, y, z], with z taken from the
 * first ZAXIS field. buildSeriesDataItem reads the x-axis data that processXAxis wrote into
 * chartOptions so it can name each item after its axis entry, and it drops repeated x;y pairs
 * through valueFilterSet. processSeries clears that set before delegating to the base series
 * processing. It then attaches the z-field format to the first series and derives a hidden
 * visualMap range from the numeric z values.
 */
package quararix.chart.optionsbuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.data.DataFormat;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.EChartsChartTypeEnum;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

//热图
public class EChartsHeatmapOptionsBuilder extends EChartsOptionsBuilder {

    /**
     * Holds x;y keys of the data items already emitted, so the first row with a given pair wins.
     * It is an instance field, so it carries over between builds until processSeries clears it.
     */
    private Set<String> valueFilterSet = new HashSet<String>();

    @Override
    public boolean accept(String chartType) {
        if (EChartsChartTypeEnum.HEATMAP.toString().equals(chartType)) {
            return true;
        }
        return false;
    }

    @Override
    protected void processXAxis(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
        // The base call runs first because it creates the xAxis object read below; the type is
        // then forced to category whatever the base chose.
        super.processXAxis(chartOptions, data, chartDefine, fieldIndexs);
        JSONObject xaxis = chartOptions.getJSONObject("xAxis");
        xaxis.put("type", "category");
        List<Integer> xfieldIndexs = fieldIndexs.get(AxisTypeEnum.CATEGORIES);
        List<String> axisData = getAxisData(xfieldIndexs, data, data.getFields(), true);

        xaxis.put("data", axisData);
        //对于热图，x轴数据重复将被处理，影响处理x,y轴值的索引，因此不处理重复

        xaxis.put("noRepeatData", true);
    }

    @Override
    protected void processYAxis(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
        super.processYAxis(chartOptions, data, chartDefine, fieldIndexs);
        JSONObject yaxis = chartOptions.getJSONObject("yAxis");
        yaxis.put("type", "category");
        List<Integer> yfieldIndexs = fieldIndexs.get(AxisTypeEnum.YAXIS);
        List<String> axisData = getAxisData(yfieldIndexs, data, data.getFields(), true);

        yaxis.put("data", axisData);

        yaxis.put("noRepeatData", true);
    }

    /**
     * Returns null when the base builder yields no item or when the item's x;y pair was already
     * seen. Otherwise it appends the z value to the value array and renames the item after its
     * matching x-axis entry.
     */
    @Override
    protected JSONObject buildSeriesDataItem(Integer yfieldIndex, List<ChartCellData> rowData, int rowIndex, List<ChartDataField> columns, Map<AxisTypeEnum, List<Integer>> fieldIndexMap, JSONObject chartOptions) {
        JSONObject dataItem = super.buildSeriesDataItem(yfieldIndex, rowData, rowIndex, columns, fieldIndexMap, chartOptions);
        if (dataItem == null) {
            return null;
        }
        JSONArray values = dataItem.getJSONArray("value");
        //去除重复值。如果x和y都有值则去除y值重复
        if (values.length() > 1) {
            Object xv = values.get(0);
            Object yv = values.get(1);
            String key = xv + ";" + yv;
            // Set.add returns false for a key already present. For example, two rows both giving
            // x=Mon and y=AM share the key Mon;AM, so the second row is skipped.
            if (!valueFilterSet.add(key)) {
                return null;//重复值
            }
        }

        List<Integer> zfieldIndexs = fieldIndexMap.get(AxisTypeEnum.ZAXIS);
        // Only the first ZAXIS field counts, and the map must hold a non-empty list for it or this
        // throws.
        int zfieldIndex = zfieldIndexs.get(0);
        ChartCellData zdata = rowData.get(zfieldIndex);
        DataFormat zformat = columns.get(zfieldIndex).getDataFormat();
        Object zv = getCellValue(zdata, zformat);
        if (zv == null) {
            zv = "-";
        }
        //0值替换为“-”
        if (zv instanceof Number && ((Number) zv).doubleValue() == 0) {
            zv = "-";
        }
        // A two-element value from the base becomes [x, y, z] here; "-" is the ECharts marker for
        // an empty value, so null and zero cells are left blank.
        values.put(zv);
        String disZV = getCellDisplayValue(zdata, zformat);
        // When z was turned into "-", the formatted display is replaced too, so a zero that would
        // display as 0.00 is hidden.
        if (disZV == null || "-".equals(zv)) {
            disZV = "-";
        }
        //替换name为xaxis.data的值
        int xindex = -1;
        List<Integer> xfieldIndexs = fieldIndexMap.get(AxisTypeEnum.CATEGORIES);
        int xfieldIndex = xfieldIndexs.get(0);
        ChartCellData xdata = rowData.get(xfieldIndex);
        String xlabel = xdata.getDisplayValue();
        if (xfieldIndexs.size() > 1) {//合并x轴字段名
            xlabel = getDisplayName(xfieldIndexs, rowData, columns);
        }
        DataFormat xformat = columns.get(xfieldIndex).getDataFormat();

        Object xv = getCellValue(xdata, xformat);
        if (xv == null) {
            xv = "-";
        }
        JSONObject xaxis = chartOptions.getJSONObject("xAxis");
        JSONArray xaxisData = xaxis.getJSONArray("data");
        // Finds the first axis entry equal to either the raw x value as text or the label. For
        // example, a numeric 5 matches the entry "5" even if its label reads 5.0; with no match,
        // the row's own label is used.
        for (int i = 0; i < xaxisData.length(); i++) {
            String dv = xaxisData.getString(i);
            if (dv.equals(xv.toString()) || dv.equals(xlabel)) {
                xindex = i;
                break;
            }
        }

        String xname = xindex > -1 ? xaxisData.getString(xindex) : xlabel;

        dataItem.put("name", xname);
        dataItem.put("value", values);
        dataItem.put("displayValue", disZV);

        return dataItem;
    }

    @Override
    protected void processSeries(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
        // The set is cleared before the base series processing so that pairs seen in an earlier
        // build do not suppress points in this one.
        valueFilterSet.clear();
        super.processSeries(chartOptions, data, chartDefine, fieldIndexs);
        List<Integer> zfieldIndexs = fieldIndexs.get(AxisTypeEnum.ZAXIS);
        int zfieldIndex = zfieldIndexs.get(0);
        DataFormat zformat = data.getFields().get(zfieldIndex).getDataFormat();

        //设置热图z轴格式 来改变数据类型
        JSONArray series = chartOptions.optJSONArray("series");
        if (series != null && series.length() > 0) {
            JSONObject seriesItem = series.getJSONObject(0);
            String zkey = "zFieldFormat";
            // An existing zFieldFormat on the first series is kept; the field's DataFormat is
            // added only when that key is absent.
            if (!seriesItem.has(zkey)) {
                seriesItem.put(zkey, JSONObject.fromBean(zformat));
            }
        }
        // NaN marks that no value has been seen yet. Non-numeric cells are skipped, while zeros
        // still count even though items show them as "-"; for example, z values 3, 0 and 7 give
        // min 0 and max 7.
        double min = Double.NaN, max = Double.NaN;
        for (List<ChartCellData> row : data.getData()) {
            ChartCellData zdata = row.get(zfieldIndex);
            Object v = getCellValue(zdata, zformat);
            if (v != null && v instanceof Number) {
                if (Double.isNaN(min) || ((Number) v).doubleValue() < min)
                    min = ((Number) v).doubleValue();
                if (Double.isNaN(max) || ((Number) v).doubleValue() > max)
                    max = ((Number) v).doubleValue();
            }
        }
        // A hidden visualMap is added only when at least one numeric z value exists and none is
        // configured already.
        if (!Double.isNaN(max) && !Double.isNaN(min) && !chartOptions.has("visualMap")) {
            JSONObject visualMap = new JSONObject();
            chartOptions.put("visualMap", visualMap);
            visualMap.put("max", max);
            visualMap.put("min", min);
            visualMap.put("show", false);
        }
    }
}
