/*
 * Turns a chart definition's stored JSON options and a tabular data set into a Highcharts options
 * object, and subclasses can override single steps. build parses the definition, runs a fixed
 * series of passes that each change the same JSONObject, and removes two keys before returning it.
 * Series are built one per y-axis data column with one point per data row, and the x-axis
 * categories are written in the same pass. The axis passes turn settings that name a data column
 * or a percentage into numbers. The y-axis plot-band step stores the largest band end under a
 * private key that the extremes step then reads, so plot bands must be handled first.
 */
package quararix.chart.optionsbuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.chart.ChartErrorCode;
import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.data.DataFormat;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.ChartField;
import quararix.chart.define.ChartTypeEnum;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.util.StringUtil;

public abstract class HighChartsBaseOptionBuilder extends BaseOptionsBuilder {
	
	private static final Logger LOG =	Logger.getLogger(HighChartsBaseOptionBuilder.class);

	protected static final String SERIES = "series";
	
	protected static final String XAXIS = "xAxis";
	
	protected static final String XAXIS_CATEGORIES = "categories";
	
	protected static final String XAXIS_PLOTBANDS_LABEL = "label";
	
	protected static final String PLOTOPTIONS="plotOptions";

	/**
	 * Key written onto an axis by buildAxisPlotBands and read by buildSingleAxisExtremes; both use
	 * the literal string rather than this constant, so all three must stay equal.
	 */
	protected static final String PLOTMAX="quararixPlotMax";
	
	@Override
	public JSONObject build(ChartDefine chartDefine, BaseChartData data) {

		// The definition string is parsed again on each call, so the passes below change a new
		// object and the stored definition string stays as it was.
		JSONObject chartOptions = JSONObject.fromString(chartDefine.getChartDefine());
		//预处理一些非HighCharts的选项
		chartOptions = processOtherOptions(chartOptions);

		//预处理SyAxis
		convertToHighchartOptions(chartOptions);
		
		//处理plotOptions的值映射
		processPlotOptions(chartOptions,data,chartDefine);

		processSysColors(chartOptions,chartDefine);
		
		processData(chartOptions,data,chartDefine);
		
		//设置Series
		buildSeries(chartOptions, data, chartDefine);
		
		//构建dataFieldList的数组
		buildFieldList(chartOptions,data,chartDefine);
		
		//设置XAXis
		buildXAxis(chartOptions, data, chartDefine);
		
		//设置YAxis
		buildYAxis(chartOptions, data, chartDefine);
		
		//删除预定义的属性
		chartOptions.remove("dataProcessing");
		chartOptions.remove("chartDatas");
		return chartOptions;
	}
			
	/**
	 * 预处理SyAxis
	 * @param chartOptions
	 */
	protected void convertToHighchartOptions(JSONObject chartOptions){
		// The secondary axis is marked opposite so Highcharts draws it on the right, then yAxis
		// becomes the array [primary, secondary]; later passes treat element 0 as the left axis
		// and opposite elements as the right one.
		JSONObject syAxis = chartOptions.optJSONObject(AxisTypeEnum.SYAXIS.toString());
		if(syAxis!=null){
			syAxis.put("opposite", true);
			Object yaxis = chartOptions.opt(AxisTypeEnum.YAXIS.toString());
			JSONArray yaxies = new JSONArray();
			yaxies.put(yaxis);
			yaxies.put(syAxis);
			chartOptions.put(AxisTypeEnum.YAXIS.toString(), yaxies);
		}
	}

	protected void processPlotOptions(JSONObject chartOptions,BaseChartData data,ChartDefine chartDefine){
		JSONObject plotOptions = chartOptions.optJSONObject(PLOTOPTIONS);
		JSONObject chartEx = chartOptions.optJSONObject("chartex");
		if(chartEx!=null){
			// When chartex.allFieldsData is true, the whole data set is serialized as a bean into
			// a top-level allFieldsData key.
			boolean isGetAllData = chartEx.optBoolean("allFieldsData");
			if(isGetAllData){
				chartOptions.put("allFieldsData", JSONObject.fromObject(data));
			}
		}
		// plotOptions is null here when the definition has none.
		processNullAsZero(plotOptions,data,chartDefine,false);
	}	
	
	@Override
	protected void buildSeries(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine) {
		String dataKey = "data";
		String nameKey = "name";
		List<ChartField> fields = chartDefine.getChartFields();
		// Returns without adding series when there are no data fields, no rows or no chart fields.
		if (dataFieldsIsEmpty(data) || data == null || data.getRowsCount() == 0 || fields == null
				|| fields.size() == 0) {
			return;
		}
		List<JSONObject> series = new ArrayList<JSONObject>();
		//根据fields碎片，数据字段组织成系列
		Map<AxisTypeEnum, List<Integer>> fieldIndexs = getFieldIndexs(fields, data);
		List<Integer> xfieldIndexs = fieldIndexs.get(AxisTypeEnum.CATEGORIES);
		List<Integer> yfieldIndexs = fieldIndexs.get(AxisTypeEnum.YAXIS);
		List<Integer> rightYFieldIndexs = fieldIndexs.get(AxisTypeEnum.SYAXIS);

		String chartType = chartDefine.getChartType();
		boolean isBar = ChartTypeEnum.BAR.toString().equals(chartType);
		
		// Only stock charts need both a category field and a left y field; without one, a warning
		// is logged and nothing is built. For a bar chart the two error codes are swapped.
		if (mustHasAxis(AxisTypeEnum.CATEGORIES, chartType) && (xfieldIndexs == null || xfieldIndexs.size() == 0)) {
			String message = isBar ? ChartErrorCode.YFIELD_CANNOT_BE_NULL.toString() : ChartErrorCode.XFIELD_CANNOT_BE_NULL.toString();
			LOG.warn(message);
			return;
		}
		
		if (mustHasAxis(AxisTypeEnum.YAXIS, chartType) && (yfieldIndexs == null || yfieldIndexs.size() == 0)) {
			String message = isBar ? ChartErrorCode.XFIELD_CANNOT_BE_NULL.toString() : ChartErrorCode.YFIELD_CANNOT_BE_NULL.toString();
			LOG.warn(message);
			return;
		}

		List<String> categories = null;
		// Series are built when either y list is non-empty; categories are read once from the
		// category columns and shared by all series.
		if ((yfieldIndexs != null && yfieldIndexs.size() > 0)|| (rightYFieldIndexs != null && rightYFieldIndexs.size() > 0)) {
			categories = getCategories(xfieldIndexs, data, data.getFields(), false);
			// Left-axis fields come first, then right-axis ones, and series follow that order.
			// Example: y columns 2 and 3 plus right column 5 give three series in order 2, 3, 5,
			// each with one point per row.
			List<Integer> allYFieldIndexs = new ArrayList<Integer>();
			if (yfieldIndexs != null)
				allYFieldIndexs.addAll(yfieldIndexs);
			if (rightYFieldIndexs != null)
				allYFieldIndexs.addAll(rightYFieldIndexs);
			for (int yi = 0; yi < allYFieldIndexs.size(); yi++) {
				JSONObject seriesO = new JSONObject();
				ChartDataField cdf = data.getFields().get(allYFieldIndexs.get(yi));
				seriesO.put(nameKey, cdf.getAlias());
				
				seriesO.put("id", cdf.getId());
				List<JSONObject> sdata = new ArrayList<JSONObject>();
				int rowIndex = 0;
				// 组织数据
				attachSeriesDataFormat(seriesO, allYFieldIndexs.get(yi),data.getFields(), fieldIndexs);
				// rowIndex counts rows from 0, so each point carries the index of its source row.
				for (List<ChartCellData> row : data.getData()) {
					// 系列数据
					sdata.add((JSONObject) buildSeriesDataItem(allYFieldIndexs.get(yi), row, rowIndex,data.getFields(), fieldIndexs));
					rowIndex++;
				}
				seriesO.put(dataKey, sdata);
				// Custom series options are applied last, so a key such as name or data set there
				// replaces the generated value.
				ChartField cf = getChartField(fields, cdf);
				attachOtherSeriesOptions(seriesO, cf);
				series.add(seriesO);
			}

		}
		
		// Categories are written only when at least one series was built; if xAxis is missing or
		// not a single object, a new object is put in its place.
		if (series != null && series.size() > 0) {
			chartOptions.put(SERIES, series);
			JSONObject xaxis = chartOptions.optJSONObject(XAXIS);
			if (xaxis == null) {
				xaxis = new JSONObject();
				chartOptions.put(XAXIS, xaxis);
			}
			xaxis.put(XAXIS_CATEGORIES, categories);
		}
	}
	
	protected Object buildSeriesDataItem(Integer yfieldIndex, List<ChartCellData> rowData, int rowIndex,List<ChartDataField> columns, Map<AxisTypeEnum, List<Integer>> fieldIndexMap){
		ChartCellData cellData = rowData.get(yfieldIndex);
		DataFormat yfieldF = columns.get(yfieldIndex).getDataFormat();
		Object v = getCellValue(cellData,yfieldF);
		String disV = getCellDisplayValue(cellData,yfieldF);
		// Values are converted to double where possible; a value that fails to parse is logged and
		// kept in its original form, so the point may carry a non-numeric value.
		try{
			if(null != v){
				v = Double.parseDouble(v.toString());
			}
		}catch(Exception e){
			Logger.getLogger(this.getClass()).error(StringUtil.getLanguageValue("Cannotbeconvertedtonumericvalue")+": "+v);
		}
		JSONObject dataItem = new JSONObject();
		// new JSONObject(true) is json-lib's null object, so a missing value is written as JSON
		// null rather than leaving the key out.
		dataItem.put("y", v==null?new JSONObject(true):v);
		dataItem.put("yDisplayValue", disV==null?(Object)new JSONObject(true):(Object)disV);
		dataItem.put("rowIndex", rowIndex);
		return dataItem;
	}
		
	
	@Override
	protected void buildXAxis(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine) {
		if(dataFieldsIsEmpty(data)){
			return ;
		}
		// The x axis takes its data range from the XAXIS field list but its title from the
		// CATEGORIES type.
		buildAxisExtremes(AxisTypeEnum.XAXIS, XAXIS, chartOptions, data, chartDefine);
		addTitleToAxis(XAXIS, AxisTypeEnum.CATEGORIES, chartOptions, data, chartDefine);
	}
	
	/**
	 * build yAxis
	 */
	@Override
	protected void buildYAxis(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine) {
		if(dataFieldsIsEmpty(data)){
			return ;
		}
		// Plot bands run before extremes because they store the largest band end, which
		// buildSingleAxisExtremes uses to raise the axis maximum.
		buildAxisPlotBands("yAxis", chartOptions, data,chartDefine);
		buildAxisExtremes(AxisTypeEnum.YAXIS,"yAxis", chartOptions, data, chartDefine);
		addTitleToAxis("yAxis",AxisTypeEnum.YAXIS, chartOptions, data, chartDefine);
	}
	
	/**
	 * 设置Y轴的plotBands(标志线/标志区域)
	 * @param axisOption
	 * @param data
	 * @param chartDefine
	 */
	protected void buildAxisPlotBands(JSONObject axisOption, BaseChartData data, ChartDefine chartDefine) {
		if (dataFieldsIsEmpty(data) || data.getRowsCount() == 0 || axisOption == null) {
			return ;
		}
		JSONArray plotBandsDef = axisOption.optJSONArray("plotBands");
		double plotMax=-Double.MAX_VALUE;
		if (plotBandsDef != null && plotBandsDef.length() > 0) {
			for (int i = 0; i < plotBandsDef.length(); i++) {
				JSONObject plotBandObj = plotBandsDef.optJSONObject(i);
				if (plotBandObj != null) {
					String from = plotBandObj.optString("from");
					String to = plotBandObj.optString("to");
					String displayName = plotBandObj.optString("displayName");
					String color = plotBandObj.optString("color");
					
					// Each of from, to, displayName and color may be a literal or the name of a
					// data column; a named column is replaced by its value in the first data row,
					// except that an Integer literal for from or to is kept as given.
					ChartDataField ffield = data.getColumn(from);
					ChartDataField tfield = data.getColumn(to);
					ChartDataField dispField = data.getColumn(displayName);
					ChartDataField colorField = data.getColumn(color);
					if (ffield != null && !(plotBandObj.opt("from") instanceof Integer)) {
						from = Double.toString(this.getDoubleValue(data.getCellData(0, from),ffield.getDataFormat()));
					}
					if (tfield != null && !(plotBandObj.opt("to") instanceof Integer)) {
						to = Double.toString(this.getDoubleValue(data.getCellData(0, to),tfield.getDataFormat()));
					}
					if (dispField != null) {
						displayName = this.getCellDisplayValue(data.getCellData(0, displayName), dispField.getDataFormat());
					}
					if (colorField != null) {
						color = this.getCellDisplayValue(data.getCellData(0, color), colorField.getDataFormat());
					}
					double fromValue = Double.parseDouble(from);
					double toValue = Double.parseDouble(to);
					// plotMax tracks the largest band end; bands ending at 80 and 120 leave 120.
					if(toValue>plotMax){
						plotMax=toValue;
					}
					//颜色值没有#的，转换成#色值
					plotBandObj.put("color",
							(!color.startsWith("#") && !color
									.startsWith("rgb")) ? ("#" + color) : color);
					// A band with two distinct numeric ends stays a band; equal ends or a NaN end
					// make it a line of width 2 at from, or at to when from is NaN, or at null
					// when both are NaN.
					if(fromValue!=toValue&&!Double.isNaN(fromValue)&&!Double.isNaN(toValue)){
						plotBandObj.put("from", fromValue);
						plotBandObj.put("to", toValue);
					}else{
						Object value= Double.isNaN(fromValue)?(Double.isNaN(toValue)?null:(Object)toValue):(Object)fromValue;
						plotBandObj.put("value", value);
						plotBandObj.put("width", 2);
						plotBandObj.remove("from");
						plotBandObj.remove("to");
					}
					if(!StringUtil.isNullOrEmpty(displayName)){
						JSONObject plotLabels = plotBandObj.optJSONObject(XAXIS_PLOTBANDS_LABEL);
						if(plotLabels == null){
							plotLabels = new JSONObject();
							plotBandObj.put(XAXIS_PLOTBANDS_LABEL,plotLabels);
						}
						// 针对opposite的y轴做处理
						if(axisOption.optBoolean("opposite",false)){
							plotLabels.put("align", "right");
							plotLabels.put("x", -10);
						}
						plotLabels.put("text", displayName);
						plotBandObj.remove("displayName");
					}
				}
			}
			// Written only when the axis has a non-empty plotBands array; it stays at
			// -Double.MAX_VALUE if no entry was an object.
			axisOption.put("quararixPlotMax", plotMax);
		}
	}
	
	/**
	 * Accepts the axis as a single object or as an array of axes, such as the yAxis array made by
	 * convertToHighchartOptions; any other value is left alone.
	 */
	protected final void buildAxisPlotBands(String axisKey, JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine){
		Object axisDefine = chartOptions.opt(axisKey);
		if (axisDefine instanceof JSONObject) {
			JSONObject yaxisJsonObj = (JSONObject) axisDefine;
			buildAxisPlotBands(yaxisJsonObj, data, chartDefine);
			
		} else if (axisDefine instanceof JSONArray) {
			JSONArray axisJsonArray = (JSONArray) axisDefine;
			if (axisJsonArray.length() > 0) {
				for (int i = 0; i < axisJsonArray.length(); i++){
					buildAxisPlotBands(axisJsonArray.optJSONObject(i), data, chartDefine);;
				}
			} 
		}

	}
	
	protected final void buildAxisExtremes(AxisTypeEnum axisType, String axisKey, JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine) {
		
		Object axisDefine = chartOptions.opt(axisKey);
		
		if (axisDefine instanceof JSONObject) {
			JSONObject yaxisJsonObj = (JSONObject) axisDefine;
			buildSingleAxisExtremes(axisType, yaxisJsonObj, data, chartDefine);
			
		} else if (axisDefine instanceof JSONArray) {
			JSONArray axisJsonArray = (JSONArray) axisDefine;
			if (axisJsonArray.length() > 0) {
				for (int i = 0; i < axisJsonArray.length(); i++) {
					JSONObject axisOptions = axisJsonArray.optJSONObject(i);
					
					// In an axis array an opposite axis takes its data range from the right-axis
					// fields, every other axis from the type passed in.
					AxisTypeEnum caxisType = axisType;
					//opposite的轴为右边的轴，左右轴处理操作不同
					if(null != axisOptions && axisOptions.optBoolean("opposite"))
						caxisType = AxisTypeEnum.SYAXIS;
					
					buildSingleAxisExtremes(caxisType,axisOptions, data, chartDefine);
				}
			}
		}

	}


	/**
	 * 设置坐标轴的Min/Max值,间隔等
	 * @param axisOption
	 * @param data
	 * @param chartDefine
	 */
	protected final void buildSingleAxisExtremes(AxisTypeEnum axisType, JSONObject axisOption, BaseChartData data, ChartDefine chartDefine) {
		if (dataFieldsIsEmpty(data) || data.getRowsCount() == 0 || axisOption == null) {
			return;
		}
		String min = axisOption.optString("min");
		String max = axisOption.optString("max");
		// optDouble gives NaN when no plot-band pass wrote the key, which turns off the plot-band
		// adjustments below.
		double plotMax = axisOption.optDouble("quararixPlotMax");
		ChartDataField minField = data.getColumn(min);
		ChartDataField maxField = data.getColumn(max);
		
		Map<AxisTypeEnum, List<Integer>> fieldIndexs = getFieldIndexs(chartDefine.getChartFields(), data);
		List<Integer> thisTypeFields = fieldIndexs.get(axisType);
		// The data min and max over this axis's fields drive percentage settings; with no fields,
		// the empty object makes a percentage setting leave min or max unset.
		JSONObject maxMinValue = thisTypeFields!=null?getMaxMinValue(thisTypeFields, data):new JSONObject();
		boolean hasMin = true;
		if(min!=null&&!min.trim().equals("")){
			if (minField != null && !(axisOption.opt("min") instanceof Integer)) {
				min = Double.toString(this.getDoubleValue(data.getCellData(0, min), minField.getDataFormat()));
			}
			//支持坐标轴最大值、最小值设置0-100%功能
			if (min.endsWith("%") && !min.trim().equals("%") && maxMinValue !=null) {
				if(maxMinValue.has("min")){
					double minValue = maxMinValue.optDouble("min");
					if(minValue<0)
						min = String.valueOf(minValue+Double.valueOf(min.replace("%", "")) * minValue / 100);
					else
						min = String.valueOf(minValue-Double.valueOf(min.replace("%", "")) * minValue / 100);
				}else{
					hasMin = false;
				}
			}
			if(hasMin){
				axisOption.put("min", Double.parseDouble(min));
				// Turning off startOnTick stops Highcharts from moving the axis start past the
				// explicit min to a tick.
				axisOption.put("startOnTick", false);
			}
		}
		if(max!=null&&!max.trim().equals("")){
			boolean hasMax = true;
			if (maxField != null && !(axisOption.opt("max") instanceof Integer)) {
				max = Double.toString(this.getDoubleValue(data.getCellData(0, max), maxField.getDataFormat()));
			}
			//支持坐标轴最大值、最小值设置0-100%功能
			if (max.endsWith("%") && !max.trim().equals("%") && maxMinValue!=null) {
				if(maxMinValue.has("max")){ 	
					double maxValue = maxMinValue.optDouble("max");
					if(maxValue<0)
						max = String.valueOf(maxValue-Double.valueOf(max.replace("%", ""))* maxValue / 100);
					else
						max = String.valueOf(maxValue+Double.valueOf(max.replace("%", "")) * maxValue / 100);
				}else{
					hasMax = false;
				}
			}
			if(hasMax){
				double maxd =Double.parseDouble(max);
				// An explicit max below the largest plot-band end is raised to that end so the
				// whole band stays in range.
				if(!Double.isNaN(plotMax)&&maxd<plotMax){
					maxd=plotMax; 
				}
				axisOption.put("max", maxd);
				axisOption.put("endOnTick", false);
			}
		}else{
			// With no max set, the axis max becomes the band end only when that end exceeds the
			// data max; without a data max, optDouble gives NaN, the comparison fails and nothing
			// is set.
			if(!Double.isNaN(plotMax)&&plotMax>maxMinValue.optDouble("max")){
				axisOption.put("max", plotMax);
				axisOption.put("endOnTick", false);
			}
		}
	}

	/**
	 * 对于系列 的特别选项，应用上
	 * @param seriesO
	 * @param cf
	 */
	@Override
	protected void attachOtherSeriesOptions(JSONObject seriesO, ChartField cf) {
		//记录系列选项
		Map<String, Object> customDefine = cf.getSeriesOptions();
		if (customDefine != null && customDefine.size() > 0) {
			// Each custom entry is copied onto the series and replaces any key it already has.
			for (Map.Entry<String, Object> entry : customDefine.entrySet()) {
				seriesO.put(entry.getKey(), entry.getValue());
			}
		}
	}
	
	/**
	 * 则记录第y个系列的DataFormat，然后在前端应用
	 * @param seriesO
	 * @param yfieldIndex
	 */
	protected void attachSeriesDataFormat(JSONObject seriesO, Integer yfieldIndex, List<ChartDataField> columns,Map<AxisTypeEnum, List<Integer>> fieldIndexMap) {
		DataFormat yfieldF = columns.get(yfieldIndex).getDataFormat();
		// The format is serialized as a bean, so its readable properties all end up in the series
		// JSON.
		seriesO.put("yDataFormat", JSONObject.fromBean(yfieldF));
	}
	
	/**
	 * 获取范围
	 */
	protected void processScrollBar(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine) {
		// Does nothing unless a scrollbar object exists with enabled set to true.
		Object scrollBarObject = chartOptions.opt("scrollbar");
		if (null == scrollBarObject) {
			return;
		}
		JSONObject scrollBarJson = chartOptions.getJSONObject("scrollbar");
		boolean enable = scrollBarJson.optBoolean("enabled");
		if (!enable) {
			return;
		}
		// The range is a percentage of the first series' points, 50 by default.
		String range = scrollBarJson.optString("range");
		if (null == range || range.equals("")) {
			range = "50";
		}
		// 获取系列
		JSONArray series = chartOptions.getJSONArray("series");
		if (null == series) {
			return;
		}
		JSONObject serice = series.getJSONObject(0);
		JSONArray sdata = serice.getJSONArray("data");
		// Integer arithmetic: 20 points with range 50 give 20*50/100-1 = 9. For stock charts the
		// result instead comes from getMaxData over the points times the percentage, cut to an
		// int.
		int irange = (sdata.length() * Integer.parseInt(range)) / 100 - (1);
		if (chartDefine.getChartType().equals(ChartTypeEnum.STOCK.toString())) {
			double da = getMaxData(sdata);
			irange = (int) ((da * Integer.parseInt(range)) / 100);
		}
		JSONObject xaxisObject = chartOptions.getJSONObject("xAxis");
		// Stored as a string under xAxis.range.
		xaxisObject.put("range", irange + "");
		
	}
	
	/**
	 * Only stock charts require axes, both the category axis and the left y axis; every other
	 * pairing returns false.
	 */
	private boolean mustHasAxis(AxisTypeEnum axisType, String chartType){
		if(ChartTypeEnum.STOCK.toString().equals(chartType)){
			if(AxisTypeEnum.CATEGORIES.equals(axisType)) return true;
			if(AxisTypeEnum.YAXIS.equals(axisType)) return true;
		}
		
		return false;
	}
	
	/**
	 * 添加标题
	 * @param axisKey
	 * @param axisType
	 * @param chartOptions
	 */
	@Override
	protected void addTitleToAxis(String axisKey, AxisTypeEnum axisType, JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine) {
		if(dataFieldsIsEmpty(data)){
			return ;
		}
		Object axisDefineO = chartOptions.opt(axisKey);
		JSONObject axisDefine=chartOptions.optJSONObject(axisKey);
		// When the axis is an array, the right axis uses element 1 if there are at least two, and
		// the left axis uses element 0.
		if (axisDefineO instanceof JSONArray) {
			JSONArray axisArray = (JSONArray) axisDefineO;
			if (axisType.equals(AxisTypeEnum.SYAXIS)&&axisArray.length()>1) {
				axisDefine = axisArray.optJSONObject(1);
			}
			if(axisType.equals(AxisTypeEnum.YAXIS)){
				axisDefine = axisArray.optJSONObject(0);
			}
		}

		JSONObject  chart = chartOptions.optJSONObject("chart");
		JSONObject chartEx = chartOptions.optJSONObject("chartex");
		// With both chart and chartex present, a chartex value "0" for the axis key plus "Enabled"
		// removes the whole axis; xAxisEnabled "0" drops xAxis.
		if(chartEx!=null&&chart!=null&&"0".equals(chartEx.optString(axisKey+"Enabled"))){
			chartOptions.remove(axisKey);
			return;
		}
		// Otherwise the axis object and an empty title object are created if missing; an existing
		// title is left unchanged.
		if(axisDefine==null){
			axisDefine=new JSONObject();
			chartOptions.put(axisKey,axisDefine);
		}
		JSONObject axisTitle = axisDefine.optJSONObject("title");
		if (axisTitle == null) {
			axisTitle = new JSONObject();
			axisDefine.put("title", axisTitle);
		}
	}

}
