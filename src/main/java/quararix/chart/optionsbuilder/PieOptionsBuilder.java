/*
 * Builds pie chart options from a definition: the JSON is parsed, attributes, default colors and
 * data are processed, then one flat "data" list is built from the first Y field. Each row with a
 * non-blank value becomes an item labeled with its category name, its display value kept under
 * "originalDisplayValue"; link objects are marked as slices, and a zero-decimal format removes
 * "decimals" from the chart object.
 */
package quararix.chart.optionsbuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.data.DataFormat;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.ChartField;
import quararix.chart.define.ChartTypeEnum;
import net.sf.json.JSONObject;
import quararix.util.StringUtil;

public class PieOptionsBuilder extends BaseOptionsBuilder{
	protected static final String SERIES_SIZE = "size";
	protected static final String DATA = "data"; //饼图的option data
	@Override
	public boolean accept(String chartType) {
		if(ChartTypeEnum.PIE.toString().equals(chartType))
			return true;
		return false;
	}

	@Override
	public JSONObject build(ChartDefine chartDefine, BaseChartData data) {
		//将chartDefine.chartDefine转换成为JSONObject
		JSONObject chartOptions = JSONObject.fromString(chartDefine.getChartDefine());
		//处理一些特殊选项
		processChartAttrbs(chartOptions, data,chartDefine);
		//处理默认色板
		processSysColors(chartOptions,chartDefine);
		//跟图形类型相关的Data处理
		processData(chartOptions, data,chartDefine);
		//根据字段设置生成数据格式化信息、数据格式化示例信息，填充Options属性
		//如果数据为空时，series不处理
		buildSeries(chartOptions, data,chartDefine);
		buildFieldList(chartOptions, data,chartDefine);
		return chartOptions;
	}

	@Override
	protected void buildSeries(JSONObject chartOptions, BaseChartData data,
			ChartDefine chartDefine) {
        List<ChartField> fields = chartDefine.getChartFields();
		// No rows or no fields leaves the options without a "data" key.
		if(data==null||data.getRowsCount()==0||
				fields == null||fields.size()==0) return;

		List<JSONObject> sdata = new ArrayList<JSONObject>();
	    Map<AxisTypeEnum, List<Integer>> fieldIndexs = getFieldIndexs(fields, data);
	    List<Integer> yfieldIndexs = fieldIndexs.get(AxisTypeEnum.YAXIS);
	    if(yfieldIndexs != null) {
	    	if(yfieldIndexs.size() > 0){
	    		ChartDataField cdf = data.getFields().get(yfieldIndexs.get(0));
	    		List<Integer> xfieldIndexs = fieldIndexs.get(AxisTypeEnum.CATEGORIES);
	    		// Counts kept rows only, so skipped rows shift later indexes: values 5, null, 7
	    		// give items with row indexes 0 and 1. The link object is built before the value
	    		// check, so a skipped row's link object is discarded.
	    		int rowIndex = 0;
	        	for(List<ChartCellData> row:data.getData()){
	        		JSONObject linkObject = this.getLinkObject(rowIndex, 0, rowIndex, cdf.getAlias(), getCategoriesName(xfieldIndexs, row, data.getFields()), chartOptions, data, chartDefine);
	        		Object v = row.get(yfieldIndexs.get(0)).getValue();
	        		// Null, an empty string and the literal text "null" are all skipped.
	        		if(v!=null && !"".equals(v) && !"null".equals(v)){
		        		sdata.add(buildSeriesDataItem(yfieldIndexs.get(0), xfieldIndexs, row, rowIndex, data.getFields(), fieldIndexs, linkObject, chartOptions));
		        		rowIndex++;
	        		}
	        	}
	        	// The first Y column's format is attached once, after all items are built.
	        	attachSeriesDataFormat(cdf.getDataFormat(), AxisTypeEnum.YAXIS, chartOptions, null);
	    	}
        }
        if(sdata != null && sdata.size() > 0){
        	chartOptions.put(DATA, sdata);
        }
	}
	
	protected JSONObject buildSeriesDataItem(Integer yfieldIndex,
			List<Integer> xfieldIndexs, List<ChartCellData> rowData,
			int rowIndex, List<ChartDataField> columns,
			Map<AxisTypeEnum, List<Integer>> fieldIndexMap,
			JSONObject linkObject, JSONObject chartOptions) {
		JSONObject dataItem = super.buildSeriesDataItem(yfieldIndex, rowData, rowIndex, columns, fieldIndexMap, linkObject, chartOptions);
		// 下面添加label属性
		String label = getCategoriesName(xfieldIndexs, rowData, columns);
		// Carriage returns in the label become the "{br}" token.
		if(!StringUtil.isNullOrEmpty(label))
			label = label.replaceAll("\r", "{br}");
		dataItem.put("label", label);
		// The display value is renamed, so items keep it only as "originalDisplayValue".
		if(dataItem.has("displayValue")){
			String displayValue = dataItem.getString("displayValue");
			dataItem.remove("displayValue");
			dataItem.put("originalDisplayValue", displayValue);
		}
		return dataItem;
	}

	//如果小数位是0：清除chart中的 decimals
	@Override
    protected void attachSeriesDataFormat(DataFormat df, AxisTypeEnum axisType,
			JSONObject chartOptions, JSONObject seriesO) {
		super.attachSeriesDataFormat(df, axisType, chartOptions, seriesO);
		// Runs after the base formatting, so a zero-decimal format drops any "decimals" the chart
		// object holds.
		if(df!=null&&df.getDecimal()==0){
            JSONObject chart = chartOptions.optJSONObject("chart");
        	String key = "decimals";
            if(chart.has(key)) chart.remove(key);
		}
	}
	@Override
	protected JSONObject getLinkObject(int rowDataIndex, int seriesIndex,
			int categoryIndex, String seriesName, String categoryName, JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine) {
		JSONObject option = super.getLinkObject(rowDataIndex, seriesIndex,
				categoryIndex, seriesName, categoryName, chartOptions, data, chartDefine);
		// Any non-null link object is marked with "hasSlice".
		if(option!=null)
			option.put("hasSlice", true);
		return option;
	}
}
