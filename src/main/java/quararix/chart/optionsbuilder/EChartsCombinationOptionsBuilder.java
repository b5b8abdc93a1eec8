/*
 * Builds the ECharts options for a combination chart, where bar, line, area and scatter/bubble
 * series can share one category axis and a second value axis. It overrides hooks of the base
 * options builder: the X axis, the Y axes, each series item, and a final pass over all series. The
 * per-item hook marks secondary-axis series and appends bubble size and name values to each data
 * point. The final pass reads those appended sizes back to build a visualMap. The Y-axis hook
 * turns the "yAxis" entry into a two-element array, so the marked series resolve to the secondary
 * axis.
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
import quararix.chart.define.EChartsChartTypeEnum;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * 组合chart图表options构建builder
 *
 */
public class EChartsCombinationOptionsBuilder extends EChartsOptionsBuilder {

	@Override
	public boolean accept(String chartType) {
		// The builder accepts only the exact COMBINATION enum name; any other string, including
		// null, returns false.
		if (EChartsChartTypeEnum.COMBINATION.toString().equals(chartType)) {
			return true;
		}
		return false;
	}

	/**
	 * 处理Y轴信息
	 *
	 * @param chartOptions
	 *            图表的options配置对象
	 * @param data
	 *            图表需要使用的数据
	 * @param chartDefine
	 * @param fieldIndexs
	 *            字段序号集合对象（按照AxisTypeEnum枚举构建）
	 */
	@Override
	protected void processYAxis(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine,
			Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		// The base class fills the primary "yAxis" first; the secondary axis is read from its own
		// "syAxis" entry.
		super.processYAxis(chartOptions, data, chartDefine, fieldIndexs);
		List<Integer> syFieldIndexs = fieldIndexs.get(AxisTypeEnum.SYAXIS);
		JSONObject syAxis = chartOptions.optJSONObject("syAxis");
		// Without secondary-axis fields the method returns here, so "yAxis" stays a single object
		// rather than an array.
		if (syFieldIndexs == null || syFieldIndexs.size() == 0) {
			return;
		}
		if (syAxis == null) {
			syAxis = new JSONObject();
		}
		
		// A hidden axis line also hides the ticks, so that no ticks are left floating without a
		// line.
		if(syAxis.has("axisLine")){
			JSONObject axisLine = syAxis.getJSONObject("axisLine");
			boolean showAxisLine = axisLine.getBoolean("show");
			if(!showAxisLine){
				JSONObject axisTick = new JSONObject();
				axisTick.put("show", false);
				syAxis.put("axisTick",axisTick);
			}
		}

		JSONObject obj = chartDefine.getChartDefineJSONObject();
		// A data format configured on the chart definition's "syAxis" takes priority; the field's
		// own format is only used as a fallback a few lines below.
		JSONObject dataFormatObj = getConfigDataFormat(obj.optJSONObject("syAxis"));
		if (dataFormatObj != null) {
			syAxis.put("fieldFormat", dataFormatObj);
		}
		List<ChartDataField> columns = data.getFields();
		int fieldIndex = syFieldIndexs.get(0).intValue();
		ChartDataField dataField = columns.get(fieldIndex);

		// 根据次Y轴的第一个字段设置axisType
		ValueType valueType = dataField.getDataFormat().getType();
		String axisType = getAxisType(valueType, "value");
		syAxis.put("type", axisType);
		if (!syAxis.has("fieldFormat")) {
			syAxis.put("fieldFormat", JSONObject.fromBean(columns.get(fieldIndex).getDataFormat()));
		}
		// A category secondary axis lists the distinct labels of its fields; a value axis instead
		// resolves min and max.
		if ("category".equals(axisType)){
			boolean removeRepeat = true;
			List<String> axisData = getAxisData(syFieldIndexs,data,columns,removeRepeat);
			syAxis.put("data", axisData);
			syAxis.put("noRepeatData", removeRepeat);
		}else {
			// A configured min or max may hold a field id rather than a number; it is replaced by
			// that field's value in the first row (row 0). For example, with min = "f2" and column
			// ids [f1, f2, f3], column 1 matches, min becomes cell (0,1), and the loop stops
			// because the single target was found. A string that matches no id is left as it is.
			String min = syAxis.optString("min",null);
			String max = syAxis.optString("max",null);
			int targetCount = 0;
			if(min != null){
				targetCount += 1;
			}
			if(max != null){
				targetCount += 1;
			}
			
			if(targetCount>0){
				int currCount = 0;
				int rowIndex = 0;
				for(int colIndex = 0; colIndex < columns.size();colIndex++){
					String fieldId = columns.get(colIndex).getId();
					if (min != null && min.equals(fieldId)) {
						ChartCellData cellData = data.getCellData(rowIndex, colIndex);
						syAxis.put("min", cellData.getValue());
						currCount++;
					}
					if (max != null && max.equals(fieldId)) {
						ChartCellData cellData = data.getCellData(rowIndex, colIndex);
						syAxis.put("max", cellData.getValue());
						currCount++;
					}
					
					// The loop stops once every requested bound has been found, so remaining
					// columns are not scanned.
					if(currCount == targetCount){//已取到所有target的值，退出循环
						break;
					}
				}
			}
		}
		// "yAxis" is replaced by the array [primary, secondary], so series given yAxisIndex 1 in
		// processSeriesItemOptions bind to the second element.
		chartOptions.remove("syAxis");
		JSONArray yaxisList = new JSONArray();
		JSONObject yaxis = chartOptions.optJSONObject("yAxis");
		yaxisList.put(yaxis);
		yaxisList.put(syAxis);
		chartOptions.put("yAxis", yaxisList);
	}
	
	@Override
	protected void processSeriesItemOptions(JSONObject chartOptions, BaseChartData data, JSONObject seriesObj,
			ChartField chartField) {
		super.processSeriesItemOptions(chartOptions, data, seriesObj, chartField);
		AxisTypeEnum axisType = chartField.getAxisType();
		String ctype = chartField.getChartType();
		// Series on the secondary axis point at index 1 of the yAxis array built in processYAxis.
		if(axisType==AxisTypeEnum.SYAXIS){
			seriesObj.put("yAxisIndex", 1);
		}
		// "line.areaStyle" is sent as a plain line with an empty normal area style, which fills
		// the area under the line.
		if("line.areaStyle".equals(ctype)){
			ctype = "line";
			JSONObject areaStyle = new JSONObject();
			areaStyle.put("normal", new JSONObject());
			seriesObj.put("areaStyle", areaStyle);
		}
		// A field with no chart type is drawn as a bar.
		if (StringUtil.isNullOrEmpty(ctype)) {
			ctype = "bar";
		}
		seriesObj.put("type", ctype);
		
		// Scatter series become bubbles when a size column or a name field is configured. The test
		// passes when ctype is a suffix of "scatter".
		if ("scatter".endsWith(ctype)) { // 气泡图处理
			String key = "quararixSymbolSize";
			int zfieldIndex = -1;
			int nameFieldIndex = -1;
			Map<String, Object> seriesOption = chartField.getSeriesOptions();
			// The seriesOptions entry holds the id of the column that supplies bubble size; the
			// key is removed from the series object after it is resolved.
			if (seriesOption != null && seriesOption.size() > 0 && seriesOption.containsKey(key)) {
				Object value = seriesOption.get(key);
				String columnId = null == value ? null : value.toString();
				zfieldIndex = data.getColumnIndexById(columnId);
				seriesObj.put("isBubble", true);
				seriesObj.put("bubbleName", data.getColumn(columnId).getAlias());
				seriesObj.put("bubbleFieldFormat", JSONObject.fromBean(data.getColumn(columnId).getDataFormat()));
				seriesObj.remove(key);
			}
			JSONArray fieldArray = chartOptions.optJSONObject("chartDatas").getJSONArray("fieldList");
			// Only the first fieldList entry whose axisType equals NAME (ignoring case) is used as
			// the bubble label.
			for (int i = 0; i < fieldArray.length(); i++) {
				JSONObject obj = fieldArray.getJSONObject(i);
				if (AxisTypeEnum.NAME.toString().equalsIgnoreCase(obj.optString("axisType"))) {// 气泡组
					String columnId = obj.optString("id");
					nameFieldIndex = data.getColumnIndexById(columnId);
					seriesObj.put("hasName", true);
					break;
				}
			}
			// With neither a size column nor a name field, the data stays as the base builder made
			// it.
			if (zfieldIndex == -1 && nameFieldIndex == -1) {
				return;
			}
			JSONArray datas = seriesObj.optJSONArray("data");
			if (null != datas) {
				// Data item i is paired with data row i, so the base builder must emit one item
				// per row in row order.
				for (int i = 0; i < datas.length(); i++) {
					JSONObject dataItem = datas.getJSONObject(i);
					JSONArray values = dataItem.optJSONArray("value");
					if (values != null) {
						// The size value is appended after x and y at index 2, which
						// processSpecialSeriesAttr reads. The display value becomes a pair:
						// [existing display value, size display value].
						if (zfieldIndex != -1) {
							ChartCellData zcellData = data.getCellData(i, zfieldIndex);
							DataFormat zdataFormat = data.getFields().get(zfieldIndex).getDataFormat();
							Object zv = getCellValue(zcellData, zdataFormat);
							values.put(zv);

							Object xv = (Object) zcellData.getDisplayValue();
							JSONArray displayValues = new JSONArray();
							String displayValue = dataItem.optString("displayValue");
							displayValues.put(displayValue);
							displayValues.put(xv);
							dataItem.put("value", values);
							dataItem.put("displayValue", displayValues);
						}
						// The name is appended after the size, at index 3, or at index 2 when
						// there is no size column.
						if (nameFieldIndex != -1) {
							ChartCellData nameCellData = data.getCellData(i, nameFieldIndex);
							Object zv = (Object) nameCellData.getDisplayValue();
							values.put(zv);
							dataItem.put("value", values);
						}

					}
				}
			}
		}
			
	}
	
	@Override
	protected void processSpecialSeriesAttr(JSONObject chartOptions,BaseChartData data,ChartDefine chartDefine,List<JSONObject> series) {
		// Collects the smallest and largest bubble size across all series, so every bubble is
		// scaled on one common range.
		Double min = null;
		Double max = null;
		List<Integer> seriesIndexs = new ArrayList<Integer>();
		// Index 2 of each value array is where processSeriesItemOptions appends the bubble size.
		int dimension = 2;
		for(int i = 0; i < series.size(); i++){
			JSONObject seriesObj = series.get(i);
			boolean islarge = seriesObj.optBoolean("large", false);
			JSONArray seriesData = seriesObj.optJSONArray("data");
			if(seriesObj.optBoolean("isBubble", false)){
				seriesIndexs.add(i);
			}
			for(int j = 0; j < seriesData.length(); j++){
				JSONArray values = null;
				// Large-mode series store each point as a bare array; other series wrap it in an
				// object with a "value" array.
				if(islarge){
					values = seriesData.optJSONArray(j);
				} else {
					JSONObject dataItem = seriesData.optJSONObject(j);
					values = dataItem == null ? null : dataItem.optJSONArray("value");
				}
				if(values != null && values.length() > dimension){
					Object value = values.opt(dimension);
					if(value != null){
						try{
							// Values that do not parse as numbers are skipped, for example a
							// bubble name sitting at index 2 when no size column exists.
							double val = Double.parseDouble(value.toString());
							if(min == null || min > val){
								min = val;
							}
							if(max == null || max < val){
								max = val;
							}
						}catch (Exception e) {
						}
					}
				}
			}
		}
		// Sizes are mapped linearly onto 10 to 50 pixel symbols. For example, sizes 5 and 20 give
		// min 5 and max 20, so a size of 20 draws a 50-pixel symbol.
		if(min != null && max != null){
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
			if(seriesIndexs.size() != series.size()){//不全是气泡图，需指定气泡图序列序号
				vobj.put("seriesIndex", seriesIndexs);
			}
			vmap.put(vobj);
			chartOptions.put("visualMap", vmap);
		}
	}

	/**
	 * 处理x轴信息
	 *
	 * @param chartOptions
	 *            图表的options配置对象
	 * @param data
	 *            图表需要使用的数据
	 * @param chartDefine
	 * @param fieldIndexs
	 *            字段序号集合对象（按照AxisTypeEnum枚举构建）
	 */
	@Override
	protected void processXAxis(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine,
			Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		// An absent "xAxis" is created and attached before use, so later puts land in
		// chartOptions.
		JSONObject xaxis = chartOptions.optJSONObject("xAxis");
		if (xaxis == null) {
			xaxis = new JSONObject();
			chartOptions.put("xAxis", xaxis);
		}
		
		if(xaxis.has("axisLine")){
			JSONObject axisLine = xaxis.getJSONObject("axisLine");
			boolean showAxisLine = axisLine.getBoolean("show");
			if(!showAxisLine){
				JSONObject axisTick = new JSONObject();
				axisTick.put("show", false);
				xaxis.put("axisTick",axisTick);
			}
		}
		
		JSONObject obj = chartDefine.getChartDefineJSONObject();
		JSONObject dataFormatObj = getConfigDataFormat(obj.optJSONObject("xAxis"));
		if (dataFormatObj != null) {
			xaxis.put("fieldFormat", dataFormatObj);
		}
		List<ChartField> fields = chartDefine.getChartFields();
		List<Integer> xfieldIndexs = fieldIndexs.get(AxisTypeEnum.CATEGORIES);
		if (xfieldIndexs == null || xfieldIndexs.size() <= 0) {
			return;
		}
		boolean containsBar = false;
		// Any value field drawn as a bar, whether explicitly or by the empty default, forces a
		// category X axis, since bars need discrete slots.
		for (ChartField field : fields) {
			String chartType = field.getChartType();
			boolean isValue = AxisTypeEnum.YAXIS.equals(field.getAxisType()) || AxisTypeEnum.SYAXIS.equals(field.getAxisType());
			if (isValue && (StringUtil.isNullOrEmpty(chartType) || chartType.equals("bar"))) {
				containsBar = true;
				break;
			}
		}
		int xfieldCount = xfieldIndexs.size();
		List<ChartDataField> columns = data.getFields();
		int fieldIndex = xfieldIndexs.get(0).intValue();
		// 根据X轴的第一个字段设置axisType
		ChartDataField dataField = columns.get(fieldIndex);
		// A configured format type is passed to getAxisTypeByField; without a configured format,
		// dvt is null.
		ValueType dvt = null == dataFormatObj ? null : ValueType.valueOf(dataFormatObj.optString("type"));
		String axisType = "category";
		// The axis type comes from the field only for a single X field with no bars; two or more X
		// fields always give a category axis.
		if (!containsBar && xfieldCount <= 1) {
			axisType = getAxisTypeByField(dataField, "xAxis", dvt);
		}
		xaxis.put("type", axisType);

		String filedName = dataField.getAlias();
		xaxis.put("filedName", filedName);
		xaxis.put("fieldFormat", JSONObject.fromBean(dataField.getDataFormat()));
		if ("category".equals(axisType)) {
			List<Integer> seriesFieldIndexs = fieldIndexs.get(AxisTypeEnum.SERIES);
			// Repeated labels are removed only when series fields exist, because then several rows
			// share one category.
			boolean removeRepeat = seriesFieldIndexs != null && seriesFieldIndexs.size() > 0;
			List<String> axisData = getAxisData(xfieldIndexs, data, columns, removeRepeat);
			xaxis.put("data", axisData);
			xaxis.put("noRepeatData", removeRepeat);
		}
	}

}
