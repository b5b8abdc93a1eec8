/*
 * Builds ECharts options for word cloud charts. accept claims only the word cloud chart type, and
 * processAxis removes the axis entries. buildSeriesDataItem turns each row into one word item: the
 * name comes from the category field or fields, and the value is the y cell.
 * processSeriesItemOptions copies the per-series options onto the series and supplies a default
 * rotationRange. It then gives the item with the largest value the maxTextStyle, but only when the
 * series already holds a data array.
 */
package quararix.chart.optionsbuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import quararix.QuararixException;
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
import quararix.util.CommonErrorCode;
import quararix.util.StringUtil;

public class EChartsWordCloudOptionsBuilder extends EChartsOptionsBuilder {

	@Override
	public boolean accept(String chartType) {
		if(EChartsChartTypeEnum.WORDCLOUD.toString().equals(chartType)){
        	return true;
        }
        return false;
	}

	@Override
	protected void processAxis(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		// Word clouds have no axes, so the xAxis, yAxis and syAxis entries are dropped from the
		// options instead of being built.
		chartOptions.remove("xAxis");
		chartOptions.remove("yAxis");
		chartOptions.remove("syAxis");
	}
	
	@Override
	protected JSONObject buildSeriesDataItem(Integer yfieldIndex,
			List<ChartCellData> rowData, int rowIndex,
			List<ChartDataField> columns,
			Map<AxisTypeEnum, List<Integer>> fieldIndexMap, JSONObject chartOptions) {
		// Returning null skips the row, so a missing y cell, a null value or an empty value string
		// produces no word.
		ChartCellData ydata = rowData.get(yfieldIndex);
		if (ydata == null || ydata.getValue() == null) {
			return null;
		}
		String yv = ydata.getValue().toString();
		if(StringUtil.isNullOrEmpty(yv)){//云图当y轴值为空的情况下不显示
			return null;
		}

		JSONObject dataItem = new JSONObject();

		// The first CATEGORIES field supplies the word's text. Without any category field no name
		// can be built, so the user is asked to select a display name.
		List<Integer> xfieldIndexs = fieldIndexMap.get(AxisTypeEnum.CATEGORIES);
		if (xfieldIndexs == null || xfieldIndexs.size() < 1) {
			throw new QuararixException(CommonErrorCode.PLEASE_SELECT_DISPLAYNAME);
		}
		int xfieldIndex=xfieldIndexs.get(0);
		ChartCellData xdata = rowData.get(xfieldIndex);
		if (xdata == null) {
			return null;
		}
		String xlabel = xdata.getDisplayValue();
		// With more than one category field, getDisplayName combines them and replaces the first
		// field's display value.
		if (xfieldIndexs.size() > 1) {
			xlabel = getDisplayName(xfieldIndexs,rowData,columns);
		}
		DataFormat yformat = columns.get(yfieldIndex).getDataFormat();
		String disYV = getCellDisplayValue(rowData.get(yfieldIndex),yformat);
		dataItem.put("name", xlabel);
		dataItem.put("rowIndex", rowIndex);
		// value keeps the raw y text, while displayValue holds the formatted text, or "-" when
		// formatting yields null.
		dataItem.put("value", yv);
		dataItem.put("displayValue", disYV == null?"-":disYV);
		return dataItem;
	}
	
	@Override
	protected void processSeriesItemOptions(JSONObject chartOptions,
			BaseChartData data, JSONObject seriesObj, ChartField chartField) {
		//处理是否有旋转角度属性，没有则设置默认属性
		Map<String, Object> seriesOption = chartField.getSeriesOptions();
		boolean hasSetRotationRange = false;
		
		if(seriesOption != null && seriesOption.size()>0){
			for (Map.Entry<String, Object> entry : seriesOption.entrySet()) {
	    		String key = entry.getKey();
	            Object value = entry.getValue();
	            //rotationRange 的值是数组，需要特殊处理，去掉双引号和中括号
	    		if("rotationRange".equals(key)){
	    			hasSetRotationRange = true;
	    			String temp = value.toString();
	    			// Quotes and brackets are stripped so that a value such as ["-30","60"]
	    			// becomes -30,60 and then the string list [-30, 60].
	    			temp = temp.replaceAll("\"|\\[|\\]", "");
	    			String[] valueAry = temp.split(",");
	    			seriesObj.put(key, Arrays.asList(valueAry));
	    		}else{
	    			seriesObj.put(key, value);
	    		}
	    		
	    	}
		}
		
		if(!hasSetRotationRange){
			String[] rotationRangeAry = {"0", "45"}; //设置默认旋转角度
			seriesObj.put("rotationRange", Arrays.asList(rotationRangeAry));
		}
		
		//计算最大值，设置最大值的颜色
		int maxIndex = 0;
		Double maxValue = 0.0;
		JSONArray sdata = new JSONArray();//如果本身就没有json.data，直接忽略
		sdata = seriesObj.optJSONArray("data");
		
		// Only a strictly larger value moves the index. For example, values 5, 12, 12 pick index
		// 1, and all values at or below zero leave index 0, because maxValue starts at 0.0. A
		// missing value counts as 0.
		if(sdata!=null && sdata.length()>0){
			for (int i = 0; i < sdata.length(); i++) {
				JSONObject item = sdata.getJSONObject(i);
				Double thisValue = item.optDouble("value",0d);
				if(maxValue<thisValue){
					maxValue = thisValue;
					maxIndex = i;
				}
			}
			JSONObject textStyle = seriesObj.optJSONObject("maxTextStyle");
			seriesObj.getJSONArray("data").getJSONObject(maxIndex).put("textStyle", textStyle);
		}
	}

}
