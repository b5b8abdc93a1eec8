/*
 * Builds the ECharts option object for 2D bar charts and adds two display modes on top of the
 * shared builder. In waterfall mode only the first series is kept, and a transparent helper series
 * is stacked beneath it, so each visible bar floats at the running total. In horizontal modes the
 * x and y axis objects are swapped, and the first two coordinates are exchanged in every data
 * item, mark-line point and mark-area point. The x axis is always forced to the category type
 * before this step runs.
 */
package quararix.chart.optionsbuilder;

import java.util.ArrayList;
import java.util.List;

import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartDataField;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.EChartsChartTypeEnum;
import quararix.chart.define.EChartsDisplayModeEnum;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class EChartsBarOptionsBuilder extends EChartsOptionsBuilder{

	@Override
	public boolean accept(String chartType) {
		// Accepts only the exact string of the BAR constant.
		if(EChartsChartTypeEnum.BAR.toString().equals(chartType)) return true;
		return false;
	}

	@Override
	protected String getAxisTypeByField(ChartDataField dataField, String axisName, ValueType fieldDefaultValueType) {
		// The x axis is always categorical for bars; other axes fall back to the parent's choice
		// based on field value type.
		if("xAxis".equals(axisName)) return "category";
		return super.getAxisTypeByField(dataField, axisName, fieldDefaultValueType);
	}
	
	@Override
	protected	void processSpecialSeriesAttr(JSONObject chartOptions, BaseChartData data,
			ChartDefine chartDefine, List<JSONObject> series) {
		JSONObject chartExObj = getChartExJSONObj(chartOptions);
		// With no displayMode set, the series are returned unchanged.
		String displayMode = chartExObj.optString("displayMode");
		if(!StringUtil.isNullOrEmpty(displayMode)) {
			if(displayMode.equals(EChartsDisplayModeEnum.WATER_FALL.getValue())) {
				//仅需要显示第一个系列，其余多余的 系列 全部移除
				while(series.size() > 1) {
					series.remove(series.size() - 1);
				}
				//添加一个系列，用来做stack堆叠处理，实现瀑布图的效果
				addAssistJSONObjectForFall(series);
			} else if(displayMode.equals(EChartsDisplayModeEnum.HORIZONTAL_BAR.getValue()) ||
					displayMode.equals(EChartsDisplayModeEnum.STACK_HORIZONTAL_BAR.getValue())) {
				JSONObject xaxis = chartOptions.optJSONObject("xAxis");
				JSONObject yaxis = chartOptions.optJSONObject("yAxis");
				// The axis objects are swapped as whole objects, so every axis setting moves along
				// with its axis.
				chartOptions.put("xAxis", yaxis);
				chartOptions.put("yAxis", xaxis);
				for (JSONObject seriesObj : series) {
					
					JSONArray seriesData =  seriesObj.optJSONArray("data");
					if(seriesData != null && seriesData.length() > 0) {
						for(int i = 0; i < seriesData.length(); i++) {
							Object obj = seriesData.opt(i);
							JSONArray values = null;
							if(obj instanceof JSONArray) {
								values = (JSONArray)obj;
							} else if(obj instanceof JSONObject) {
								values = ((JSONObject)obj).optJSONArray("value");
							}
							// Items with fewer than two values are left as they are; for longer
							// items only positions 0 and 1 are exchanged, so [2, 7, 4] becomes [7,
							// 2, 4].
							if(values != null && values.length() >= 2) {
								Object v0 = values.opt(0);
								Object v1 = values.opt(1);
								values.put(0, v1);
								values.put(1, v0);
							}
						}
					}
					
					JSONObject markLine = seriesObj.optJSONObject("markLine");
					//处理markline的 data属性，将点坐标转换
					JSONArray markLineData =  markLine == null ? null : markLine.optJSONArray("data");
					if(markLineData != null){
						for(int i = 0; i < markLineData.length(); i++){
							Object obj = markLineData.get(i);
							// Each mark-line or mark-area entry is a JSONArray of endpoint
							// objects; a "coord" pair is swapped when present, and otherwise pixel
							// x and y are swapped when both exist.
							if(obj instanceof JSONArray){
								JSONArray markLineDataItem = (JSONArray)obj;
								for(int j = 0; j < markLineDataItem.length(); j++){
									JSONObject item = markLineDataItem.getJSONObject(j);
									JSONArray coord = item.optJSONArray("coord");
									if(coord != null && coord.length() > 1) {
										Object obj0 = coord.opt(0);
										coord.put(0, coord.opt(1));
										coord.put(1, obj0);
									} else if(item.has("x") && item.has("y")){
										//处理x、y，转换
										Object objX = item.get("x");
										item.put("x", item.get("y"));
										item.put("y", objX);
									}
								}
							}
						}
					}
					JSONObject markArea = seriesObj.optJSONObject("markArea");
					//处理markArea的 data属性，将点坐标转换
					JSONArray markAreaData =  markArea == null ? null : markArea.optJSONArray("data");
					if(markAreaData != null){
						for(int i = 0; i < markAreaData.length(); i++){
							Object obj = markAreaData.get(i);
							if(obj instanceof JSONArray){
								JSONArray markAreaDataItem = (JSONArray)obj;
								for(int j = 0; j < markAreaDataItem.length(); j++){
									JSONObject item = markAreaDataItem.getJSONObject(j);
									JSONArray coord = item.optJSONArray("coord");
									if(coord != null && coord.length() > 1) {
										Object obj0 = coord.opt(0);
										coord.put(0, coord.opt(1));
										coord.put(1, obj0);
									} else if(item.has("x") && item.has("y")){
										//处理x、y，转换
										Object objX = item.get("x");
										item.put("x", item.get("y"));
										item.put("y", objX);
									}
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * 往原来的系列集合中，添加辅助系列，并添加stack相关属性
	 * @param series
	 */
	protected void addAssistJSONObjectForFall(List<JSONObject> series) {
		// The helper series shares the stack name "default" with the shown series, and it has a
		// transparent fill and border with its tooltip hidden, so only its height shows as an
		// offset.
		JSONObject assistObj = new JSONObject();
		String stackName = "default";
		assistObj.put("name", "assist");
		assistObj.put("type", "bar");
		assistObj.put("stack", stackName);
		JSONObject tooltip = new JSONObject();
		tooltip.put("show", false);
		assistObj.put("tooltip", tooltip);
		JSONObject itemStyleObj = new JSONObject();
		JSONObject normalStyleObj = new JSONObject();
		normalStyleObj.put("barBorderColor", "rgba(0,0,0,0)");
		normalStyleObj.put("color", "rgba(0,0,0,0)");
		JSONObject emphasisStyleObj = new JSONObject();
		emphasisStyleObj.put("barBorderColor", "rgba(0,0,0,0)");
		emphasisStyleObj.put("color", "rgba(0,0,0,0)");
		itemStyleObj.put("normal", normalStyleObj);
		itemStyleObj.put("emphasis", emphasisStyleObj);
		assistObj.put("itemStyle", itemStyleObj);
		//插入系列的第一位，否则会被紧随其后的系列覆盖
		series.add(0, assistObj);
		//第二个作为要显示的原始系列，添加stack属性
		JSONObject obj =series.get(1);
		// After the insert, index 1 holds the original series, which joins the same stack.
		obj.put("stack", stackName);
		JSONArray sdata = obj.optJSONArray("data");
		 
		// Index 1 of each value array is the bar height, and index 0 is the category position.
		int yindex = 1;
		List<JSONObject> newData = new ArrayList<JSONObject>();
		//处理assit系列的data，value[index, sum]
		//处理原系列数据，如果是负数，转为正数
		int len = sdata.length();
		Number curSumValue = null, lastSumValue = null;
		// Worked example for heights 5, 3, -2: the helper values are 0, 5 and 6, and the shown
		// heights become 5, 3 and 2. The third bar spans 6 to 8, which shows the drop.
		for(int i = 0; i < len; i++) {
			JSONObject currObj = sdata.optJSONObject(i);
			JSONArray currValues = currObj.optJSONArray("value");
			Object curValueY = currValues.opt(yindex);
			JSONObject newObj = new JSONObject();
			newObj.put("rowIndex", i);
			JSONArray values = new JSONArray();
			// The first helper bar is always 0; a negative first value starts the running total at
			// 0 and is itself set to 0.
			if(i == 0) {
				//第一条数据，assist系列对应位置放0
				Integer yvalue = 0;
				values.put(i);
				values.put(yvalue);
				newObj.put("value", values);
				curSumValue = (curValueY instanceof Number) && !isNegativeNumber(curValueY) ? (Number)curValueY : 0;
				//当第一个值为负数时，进行处理
				if(isNegativeNumber(curValueY)) {
					currValues.put(yindex, 0);
				}
			} else {
				values.put(i);
				// The running total is clamped at 0. A rise sits on the previous total, and a fall
				// sits on the new, lower total, so the bar reaches down from the old level.
				Object valueY = calcSumValue(curSumValue, curValueY);
				if(isNegativeNumber(valueY)) valueY = new Double(0);
				curSumValue = valueY instanceof Number ? (Number)valueY : curSumValue;
				valueY = isNegativeNumber(curValueY) ? valueY : lastSumValue;
				values.put(valueY);
				//处理完成后，重新put进去
				newObj.put("value", values);
				if(isNegativeNumber(curValueY)) {
					// Negative steps are drawn as positive heights, because the helper offset
					// already places them below the previous total.
					currValues.put(yindex, ((Number)curValueY).doubleValue() * (-1));
				}
			}
			lastSumValue = curSumValue;
			newData.add(newObj);
		}
		assistObj.put("data", newData);
	}
	
	private 	boolean isNegativeNumber(Object obj) {
		// Non-numeric values such as "-" or null count as not negative.
		return obj instanceof Number ? ((Number)obj).doubleValue()<0 : false;
	}
	
	private Object calcSumValue(Object lastValue, Object offsetValue) {
		// A null or "-" on either side returns the other operand unchanged. Otherwise the widest
		// numeric type present decides the result, checked in the order Double, Float, Long, then
		// int.
		if(lastValue == null || "-".equals(lastValue)) return offsetValue;
		if(offsetValue == null|| "-".equals(offsetValue)) return lastValue;
		if(lastValue instanceof Double || offsetValue instanceof Double) {
			return ((Number)lastValue).doubleValue() + ((Number)offsetValue).doubleValue();
		} if(lastValue instanceof Float || offsetValue instanceof Float) {
			return ((Number)lastValue).floatValue() + ((Number)offsetValue).floatValue();
		} if(lastValue instanceof Long || offsetValue instanceof Long) {
			return ((Number)lastValue).longValue() + ((Number)offsetValue).longValue();
		} else {
			return ((Number)lastValue).intValue() + ((Number)offsetValue).intValue();
		}
	}
}
