/*
 * Builds the ECharts option object for 3D bar charts from a JSON chart definition and a tabular
 * data set. build drives a fixed sequence on one shared chartOptions object: it merges global
 * series settings, turns data rows into one series per z-axis field, applies data options, theme
 * and return data, layers the external options on top, and finally strips helper keys. The hooks
 * processAxis, processSeries and processSpecialSeriesAttr are overridden here, and the rest of the
 * pipeline stays in the parent builder. After the series are built, a hidden visualMap is derived
 * from the range of the third value in each data item.
 */
package quararix.chart.optionsbuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.ChartField;
import quararix.chart.define.EChartsChartTypeEnum;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class EChartsBar3DOptionBulider extends EChartsOptionsBuilder {

	@Override
	public boolean accept(String chartType) {
		// Matches only the exact string of the BAR3D constant; a null or differently cased type
		// returns false.
		if(EChartsChartTypeEnum.BAR3D.toString().equals(chartType)) return true;
		return false;
	}
	
	@Override
	public JSONObject build(ChartDefine chartDefine, BaseChartData data) {
		// The stored definition JSON is the starting option object; every later step edits this
		// same instance.
		JSONObject chartOptions = JSONObject.fromString(chartDefine.getChartDefine());
		JSONObject[] objs = preprocessExtOptions(chartOptions, data);
		JSONObject otherOptions = null;
		// A non-null second element from the preprocessing short-circuits the whole build and is
		// returned as the final options; otherwise the first element is held back until
		// processExtOptions runs near the end.
		if(objs != null && objs.length > 0) {
			if(objs.length > 1 && objs[1] != null) {
				return objs[1];
			} else {
				otherOptions = objs[0];
			}
		}
		//处理references ==> option中的globalSeriesSetting
		processGlobalSeries3DMerge(chartOptions, chartDefine);
		
		//处理data,产生series, 准备xAxis3D、yAxis3D、zAxis3D、legend的data值
		processData(chartOptions, data, chartDefine);
		//处理standardBaseChartData中的dataOptions 
		processDataOptions(chartOptions, data, chartDefine);
		
		//处理主题
		processTheme(chartOptions, data, chartDefine);
		//处理returnData
		processReturnAllData(chartOptions, data);
		
		//处理外部传入的option配置
		processExtOptions(chartOptions, otherOptions);
		//移除辅助属性
		removeAssistOptions(chartOptions);
		return chartOptions;
	}
	
	@Override
	protected void processAxis(JSONObject chartOptions,
			BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		// All three 3D axes receive the same field-index map, split by axis type.
		processXAxis3D(chartOptions, data, chartDefine, fieldIndexs);
		processYAxis3D(chartOptions, data, chartDefine, fieldIndexs);
		processZAxis3D(chartOptions, data, chartDefine, fieldIndexs);
	}
	@Override
	protected void processSeries(JSONObject chartOptions,
			BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		List<JSONObject> series = null;
		// Without parallel series the whole data set is placed in a map under the null key, the
		// shape processNoParallelSeries3D expects for unsplit data.
		if(hasParallelSeries3D(fieldIndexs)) {
			series = processParallelSeries3D(chartOptions, data, chartDefine, fieldIndexs);
		} else {
			Map<String, BaseChartData> m = new HashMap<String, BaseChartData>();
			m.put(null, data);
			series = processNoParallelSeries3D(chartOptions, data.getFields(), m, chartDefine, fieldIndexs);
		}
		// When no z-axis field produced a series, legend, visualMap and "series" are all left
		// untouched.
		if(series != null && series.size() > 0) {
			setLegendData(chartOptions, series);
			processSpecialSeriesAttr(chartOptions, data, chartDefine, series);
			chartOptions.put("series", series);
		}
	}
	
	@Override
	protected void processSpecialSeriesAttr(JSONObject chartOptions,
			BaseChartData data, ChartDefine chartDefine, List<JSONObject> series) {
		// Index 2 is the third entry of each value array, the z value, so min and max span the z
		// values of every series.
		Double min = null, max = null;
		int dimension = 2;
		for(int i = 0; i < series.size(); i++) {
			JSONObject seriesObj = series.get(i);
			// Series flagged "large" hold raw value arrays as data items; other series hold
			// objects whose "value" key carries the array.
			boolean islarge = seriesObj.optBoolean("large", false);
			JSONArray seriesData = seriesObj.optJSONArray("data");
			for(int j = 0; j< seriesData.length(); j++) {
				JSONArray values = null;
				if(islarge) {
					values = seriesData.optJSONArray(j);
				} else {
					JSONObject dataItem = seriesData.optJSONObject(j);
					values = dataItem == null ? null : dataItem.optJSONArray("value");
				}
				// Items with two or fewer values are skipped, so they never affect the range.
				if(values != null && values.length() > dimension) {
					Object value = values.opt(dimension);
					if(value != null) {
						// A value whose text does not parse as a double is ignored and leaves min
						// and max unchanged.
						try {
							double val = Double.parseDouble(value.toString());
							if(min == null || min > val) min = val;
							if(max == null || max < val) max = val;
						} catch (Exception e) {}
					}
					// The visualMap is rebuilt after each item, so the last write carries the min
					// and max over all series; for z values 3, 9 and 5 it ends with min 3 and max
					// 9.
					if(min != null && max != null) {
						JSONArray vmap = new JSONArray();
						JSONObject inRange = new JSONObject();
						JSONObject vobj = new JSONObject();
						vobj.put("show", false);
						vobj.put("dimension", dimension);
						vobj.put("min", min);
						vobj.put("max", max);
						vobj.put("precision", 0.01);
						vobj.put("inRange", inRange);
						vmap.put(vobj);
						chartOptions.put("visualMap", vmap);
					}
				}
			}
		}
	}
	
	protected List<JSONObject> processParallelSeries3D(JSONObject chartOptions,
			BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		// With splitData set, each series later draws from its own slice keyed by the series
		// alias; otherwise the merged data set is stored under the null key and every series reads
		// all rows.
		if(chartOptions.optBoolean("splitData")) {
			Map<String, BaseChartData> m = splitData(chartDefine, data, fieldIndexs);
			return processNoParallelSeries3D(chartOptions, data.getFields(), m, chartDefine, fieldIndexs);
		} else {
			data =mergeData(false, chartDefine, data, fieldIndexs);
			Map<String, BaseChartData> m = new HashMap<String, BaseChartData>();
			m.put(null, data);
			return processNoParallelSeries3D(chartOptions, data.getFields(), m, chartDefine, fieldIndexs);
		}
	}
	
	protected List<JSONObject> processNoParallelSeries3D(JSONObject chartOptions,
			List<ChartDataField> dataFields, Map<String, BaseChartData> datas, ChartDefine chartDefine,
			Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		List<JSONObject> series = new ArrayList<JSONObject>();
		// Only z-axis fields create series: one series per z field index, in the order of the
		// index list.
		List<Integer> zfieldIndexs = fieldIndexs.get(AxisTypeEnum.ZAXIS3D);
		
		boolean hasZField = zfieldIndexs != null && zfieldIndexs.size() > 0;
		if(hasZField) {
			String chartType = chartDefine.getChartType();
			List<ChartField> fields = chartDefine.getChartFields();
			List<Integer> allZFieldIndexs = new ArrayList<Integer>();
			allZFieldIndexs.addAll(zfieldIndexs);
			
			// The series type is the text after the first underscore of the chart type, for
			// example "a_b" gives "b"; with no underscore, indexOf returns -1 and the whole string
			// is used.
			String mainType = chartType.substring(chartType.indexOf("_") + 1);
			for(int zi = 0; zi < allZFieldIndexs.size(); zi++) {
				
				int index = allZFieldIndexs.get(zi);
				JSONObject seriesO = new JSONObject();
				ChartDataField cdf = dataFields.get(index);
				ChartField cf = getChartField(fields, cdf, chartOptions);
				String seriesName = cdf.getAlias();
				seriesO.put("name", seriesName);
				seriesO.put("realName", cdf.getRealName());
				seriesO.put("fieldFormat", JSONObject.fromBean(cdf.getDataFormat()));
				List<JSONObject> sdata = new ArrayList<JSONObject>();
				int rowIndex = 0;
				// The split slice is looked up by the series alias only when splitData is on and
				// no null key exists; a missing alias leaves data null.
				BaseChartData data = chartOptions.optBoolean("splitData") && !datas.containsKey(null) ? datas.get(seriesName) : datas.get(null);
				
				for(int i = 0; i < data.getData().size(); i++) {
					List<ChartCellData> row = (List<ChartCellData>) data.getData().get(i);
					// rowIndex counts only rows that yield an item, while rawRowIndex keeps the
					// source row, so if row 1 is skipped, row 2 gets rowIndex 1 and rawRowIndex 2.
					JSONObject item = buildSeries3DDataItem(index, row, rowIndex, dataFields, fieldIndexs, chartOptions);
					if(item != null) {
						item.put("rawRowIndex", i);
						sdata.add(item);
						rowIndex++;
					}
				}
				seriesO.put("data", sdata);
				seriesO.put("type", mainType);
				
				// Item options, stacking, mark points and mark lines are applied after "data" and
				// "type" are set on the series object.
				processSeriesItemOptions(chartOptions, data, seriesO, cf);
				setStackAttrForSeries(chartOptions, seriesO);
				setMarkPointAttrForGlobalSeries(chartOptions);
				setMarkPointAttrForSeries(seriesO, cf.getSeriesOptions());
				
				// Global mark-line settings are handled only when the options carry
				// globalSeriesSetting.
				if(chartOptions.has("globalSeriesSetting")) setMarkLineAttrForGlobalSeries(chartOptions);
				setMarkLineAttrForSeries(chartOptions, data, chartDefine, fieldIndexs, seriesO, cf);
				
				series.add(seriesO);
			}
		}
		// An empty list is returned when no z-axis field exists.
		return series;
	}

	@Override
	protected void removeAssistOptions(JSONObject chartOptions) {
		// Each 3D axis may be a single object or an array of objects; noRepeatData is removed from
		// whichever form is present.
		chartOptions.remove("dataProcessing");
		if(chartOptions.has("xAxis3D")) {
			JSONObject xaxis3D = chartOptions.optJSONObject("xAxis3D");
			if(xaxis3D != null) {
				if(xaxis3D.has("noRepeatData")) {
					xaxis3D.remove("noRepeatData");
				}
			} else {
				JSONArray xaxisList = chartOptions.optJSONArray("xAxis3D");
				if(xaxisList != null) {
					JSONObject xaxis3Dobj = null;
					for(int i = 0 ; i < xaxisList.length(); i++) {
						xaxis3Dobj = xaxisList.getJSONObject(i);
						if(xaxis3Dobj.has("noRepeatData")) {
							xaxis3Dobj.remove("noRepeatData");
						}
					}
				}
			}
		}
		if(chartOptions.has("yAxis3D")) {
			JSONObject yaxis3D = chartOptions.optJSONObject("yAxis3D");
			if(yaxis3D != null) {
				if(yaxis3D.has("noRepeatData")) {
					yaxis3D.remove("noRepeatData");
				}
			} else {
				JSONArray yaxisList = chartOptions.optJSONArray("yAxis3D");
				if(yaxisList != null) {
					JSONObject yaxis3Dobj = null;
					for(int i = 0 ; i < yaxisList.length(); i++) {
						yaxis3Dobj = yaxisList.getJSONObject(i);
						if(yaxis3Dobj.has("noRepeatData")) {
							yaxis3Dobj.remove("noRepeatData");
						}
					}
				}
			}
		}
		if(chartOptions.has("zAxis3D")) {
			JSONObject zaxis3D = chartOptions.optJSONObject("zAxis3D");
			if(zaxis3D != null) {
				if(zaxis3D.has("noRepeatData")) {
					zaxis3D.remove("noRepeatData");
				}
			} else {
				JSONArray zaxisList = chartOptions.optJSONArray("zAxis3D");
				if(zaxisList != null) {
					JSONObject zaxis3Dobj = null;
					for(int i = 0 ; i < zaxisList.length(); i++) {
						zaxis3Dobj = zaxisList.getJSONObject(i);
						if(zaxis3Dobj.has("noRepeatData")) {
							zaxis3Dobj.remove("noRepeatData");
						}
					}
				}
			}
		}
		// The top-level "other" key and the chart-level hxSumSpace and "other" objects are removed
		// so they do not reach the rendered options.
		if(chartOptions.has("other")) {
			chartOptions.remove("other");
		}
		JSONObject chart = chartOptions.optJSONObject("chart");
		// isNullObject covers the json-lib null placeholder, which optJSONObject can return in
		// place of a Java null.
		if(chart != null && !chart.isNullObject()) {
			JSONObject hxSumSpace= chart.optJSONObject("hxSumSpace");
			if(hxSumSpace != null && !hxSumSpace.isNullObject()) {
				chart.remove("hxSumSpace");
			}
			JSONObject chartOther= chartOptions.optJSONObject("chart").optJSONObject("other");
			if(chartOther != null && !chartOther.isNullObject()) {
				chart.remove("other");
			}
		}
	}
	
	
}
