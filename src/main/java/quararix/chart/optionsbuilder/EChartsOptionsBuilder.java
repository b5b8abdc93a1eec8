/*
 * Builds ECharts option JSON for 2D and 3D cartesian charts from a chart definition and a table of
 * cells whose columns are grouped by axis role in a map of index lists. processAxis writes the x
 * then the y axis, picking each axis type from the field's value type, any config format and the
 * aggregate method, and listing category labels. processSeries then turns each y or secondary-y
 * column into a series whose items are located against those labels, so axes must be built first.
 * With series fields, rows are merged or split first, and the shared YAXIS list is rewritten to
 * point at the new per-series columns.
 */
package quararix.chart.optionsbuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.data.DataFormat;
import quararix.chart.data.DataFormatViewType;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.ChartField;
import quararix.chart.define.ChartTypeEnum;
import quararix.chart.define.EChartsDisplayModeEnum;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.util.CommonErrorCode;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * ECharts 图形构建辅助类，抽象类.
 *
 */
public abstract class EChartsOptionsBuilder extends EChartsAbstractOptionsBuilder {
	/**
	 * These keys are read from and written to axis options as bounds, and they also name the two
	 * entries of the object returned by getMaxMinValue.
	 */
	protected static final String MAX = "max";
	protected static final String MIN = "min";
	protected static final String AVERAGE = "average";
	
	/**
	 * Each subclass answers whether it handles the given chart type; buildAxisExtremes and
	 * getMaxMinValue also call it with fixed type names to switch to dual-axis key names or to
	 * waterfall summing.
	 */
	@Override
	public abstract boolean accept(String chartType);
	
	/**
	 * 处理x，y轴属性
	 * @param chartOptions
	 * @param data
	 * @param chartDefine
	 * @param fieldIndexs
	 */
	@Override
	protected void processAxis(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		// Neither axis method reads the other axis, but the "type", "data" and "noRepeatData"
		// entries they write are read later by buildSeriesDataItem, so this must run before
		// processSeries.
		processXAxis(chartOptions, data, chartDefine, fieldIndexs);
		processYAxis(chartOptions, data, chartDefine, fieldIndexs);
	}
	
	/** 将config节点里面传过来的需要格式化的对象转换为smartbi可以格式化的对象 */
	protected JSONObject getConfigDataFormat(JSONObject obj){
		// Only the "fkLabelFormat" child of the given axis config is used; a missing config or
		// child gives null, which the axis builders treat as no override of the field's own
		// format.
		DataFormat df = convertDataFormat(null == obj ? null : obj.optJSONObject("fkLabelFormat"));
		return df == null ? null : JSONObject.fromBean(df);
	}
	
	/** 将config节点里面传过来的需要格式化的对象转换为smartbi可以格式化的对象 */
	protected DataFormat convertDataFormat(JSONObject obj){
		if(obj == null){
			return null;
		}
		
		// Keys that are absent take the opt* defaults, but "type" must name a ValueType constant,
		// because Enum.valueOf throws IllegalArgumentException for any other text, including the
		// value returned for an absent key.
		ValueType vtype = ValueType.valueOf(obj.optString("type"));
		DataFormat df = new DataFormat(vtype);
		df.setType(vtype);
		df.setDecimal(obj.optInt("decimal"));
		df.setScale(obj.optDouble("scale"));
		df.setViewType(DataFormatViewType.valueOf(obj.optString("viewType")));
		df.setTimeFormat(obj.optString("time"));
		df.setDateFormat(obj.optString("date"));
		df.setPrefix(obj.optString("prefix"));
		df.setSuffix(obj.optString("suffix"));
		
		return df;
	}
	
	/**
	 * 构建xAxis属性
	 * @param chartOptions
	 * @param data
	 * @param chartDefine
	 * @param fieldIndexs
	 */
	protected void processXAxis(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		// An xAxis object already present in the options is reused, so its settings from config
		// are kept and only added to; a new object is created only when none exists.
		JSONObject xaxis = chartOptions.optJSONObject("xAxis");
		if(xaxis == null){
			xaxis = new JSONObject();
			chartOptions.put("xAxis", xaxis);
		}
		
		//如果config中axisLine的show属性为false，那么就对axisTick的show赋值为false
		if (xaxis.has("axisLine")){
			JSONObject jsonObject = xaxis.getJSONObject("axisLine");
			boolean axisLineShow = jsonObject.getBoolean("show");
			if (!axisLineShow){
				JSONObject axisTick = new JSONObject();
				axisTick.put("show", false);
				xaxis.put("axisTick", axisTick);
			}
		}
		
		JSONObject obj = chartDefine.getChartDefineJSONObject();
		// A format from the chart definition's xAxis config takes priority: it is stored here, and
		// the field's own format is written below only when no fieldFormat is present yet.
		JSONObject dataFormatObj = getConfigDataFormat(obj.optJSONObject("xAxis"));
		if(dataFormatObj != null){
			xaxis.put("fieldFormat", dataFormatObj);
		}
		
		List<Integer> xfieldIndexs = fieldIndexs.get(AxisTypeEnum.CATEGORIES);//获取x轴字段在数据源中的索引
		
		// With no category field the axis keeps only the settings above and gets no type, name or
		// data.
		if(xfieldIndexs!=null && xfieldIndexs.size() > 0){
			int xfieldCount = xfieldIndexs.size();
			List<ChartDataField> columns = data.getFields();
			int fieldIndex = xfieldIndexs.get(0);//目前只取第一个字段作为x轴数据
			ChartDataField dataField = columns.get(fieldIndex);
			// dvt is the config format's type; getAxisTypeByField falls back to it only when the
			// field's own type is null or UNKNOWN.
			ValueType dvt = dataFormatObj == null ? null : ValueType.valueOf(dataFormatObj.optString("type"));
			// Two or more category fields always give a category axis, since their values are
			// joined into one label per row by getDisplayName; with one field, e.g. a DOUBLE field
			// gives "value" and a DATE field gives "time".
			String axisType = xfieldCount > 1 ? AXIS_TYPE_CATEGORY : getAxisTypeByField(dataField, "xAxis", dvt);
			xaxis.put("type", axisType);
			
			String filedName = dataField.getAlias();
			xaxis.put("filedName", filedName);
			
			if(!xaxis.has("fieldFormat")){
				xaxis.put("fieldFormat", JSONObject.fromBean(dataField.getDataFormat()));
			}

			// Only category axes get a label list; value and time axes are placed by the raw
			// values put into each series item.
			if(AXIS_TYPE_CATEGORY.equals(axisType)){
				List<Integer> seriesFieldIndexs = fieldIndexs.get(AxisTypeEnum.SERIES);//获取系列字段在数据源中的索引
				// With series fields, the rows are merged or split so one category can appear in
				// several source rows; deduplication keeps one label per category in first-seen
				// order, e.g. rows A, A, B give [A, B] instead of [A, A, B].
				boolean removeRepeat = seriesFieldIndexs != null && seriesFieldIndexs.size() > 0;

				List<String> axisData = getAxisData(xfieldIndexs, data, columns, removeRepeat);
				xaxis.put("data", axisData);
				// noRepeatData tells buildSeriesDataItem how to find an item's x index: by
				// matching the label when true, by rowIndex modulo the label count when false.
				xaxis.put("noRepeatData", removeRepeat);
			}
		}
	}
	
	/**
	 * 构建yAxis属性
	 * @param chartOptions
	 * @param data
	 * @param chartDefine
	 * @param fieldIndexs
	 */
	protected void processYAxis(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		JSONObject yaxis = chartOptions.optJSONObject("yAxis");
		if(yaxis == null){
			yaxis = new JSONObject();
			chartOptions.put("yAxis", yaxis);
		}
		//如果config中axisLine的show属性为false，那么就对axisTick的show赋值为false
		if (yaxis.has("axisLine")){
			JSONObject jsonObject = yaxis.getJSONObject("axisLine");
			boolean axisLineShow = jsonObject.getBoolean("show");
			if (!axisLineShow){
				JSONObject axisTick = new JSONObject();
				axisTick.put("show", false);
				yaxis.put("axisTick", axisTick);
			}
		}
		

		JSONObject obj = chartDefine.getChartDefineJSONObject();
		JSONObject dataFormatObj = getConfigDataFormat(obj.optJSONObject("yAxis"));
		JSONObject chartDatas = obj.optJSONObject("chartDatas");
		// fieldList in the chart definition is read at the same position as the data column, so it
		// is expected to line up with data.getFields().
		JSONArray fields = chartDatas != null ? chartDatas.optJSONArray("fieldList") : null;
		
		if(dataFormatObj != null){
			yaxis.put("fieldFormat", dataFormatObj);
		}
		
		List<Integer> yfieldIndexs = fieldIndexs.get(AxisTypeEnum.YAXIS);//获取y轴字段在数据源中的索引
		
		if(yfieldIndexs != null && yfieldIndexs.size() > 0){
			List<ChartDataField> columns = data.getFields();

			int fieldIndex = yfieldIndexs.get(0);//目前只取第一个字段作为y轴数据
			ChartDataField dataField = columns.get(fieldIndex);

			ValueType dvt = dataFormatObj == null ? null : ValueType.valueOf(dataFormatObj.optString("type"));
			// 不同聚合方法对轴定义可能会有影响
			String aggregateMethod = fields == null || fields.optJSONObject(fieldIndex) == null ? null
					: fields.optJSONObject(fieldIndex).optString("aggregateMethod", null);
			
			// aggregateMethod comes from the fieldList entry at the y column's position; a missing
			// list or entry leaves it null, and the type derived from the field stands.
			String axisType = getAxisTypeByField(dataField, "yAxis", dvt);
			
			// COUNT、SUM 聚合结果为数值，轴类型强制为数值轴
			if (aggregateMethod != null && (aggregateMethod.equals("COUNT") || aggregateMethod.equals("SUM"))
					&& !axisType.equals(AXIS_TYPE_VALUE)) {
				// Example: a STRING field counted with COUNT would otherwise get a category axis,
				// while the counted result is numeric and needs a value axis.
				axisType = AXIS_TYPE_VALUE;
			}
			yaxis.put("type", axisType);
			
			if(!yaxis.has("fieldFormat")){
				yaxis.put("fieldFormat", JSONObject.fromBean(dataField.getDataFormat()));
			}

			if(AXIS_TYPE_CATEGORY.equals(axisType)){
				// The y axis always deduplicates, because buildSeriesDataItem finds the y index by
				// searching the labels for the cell's value rather than by row position.
				boolean removeRepeat = true;
				List<String> axisData = getAxisData(yfieldIndexs, data, columns, removeRepeat);
				yaxis.put("data", axisData);
				yaxis.put("noRepeatData", removeRepeat);
			}else{//数值
			    // A min or max given as a column id is replaced by that column's first-row value;
			    // a numeric setting is returned as its text by optString and simply matches no id,
			    // so it stays as configured.
			    String min = yaxis.optString(MIN, null);
			    String max = yaxis.optString(MAX, null);
			    
			    // targetCount lets the column scan stop as soon as every requested bound is
			    // resolved, e.g. with only min set the loop ends at the min column.
			    int targetCount = 0;
			    if(null != min){
			    	targetCount++;
			    }
			    if(null != max){
			    	targetCount++;
			    }
			    
			    if(targetCount > 0){
			    	int currCount = 0;
			    	// Only the first row is read, so a bound column is expected to hold one value
			    	// for the whole data set.
			    	int rowIndex = 0;//默认从首行取
			        for(int colIndex = 0; colIndex < columns.size(); colIndex++){
			        	String fieldId = columns.get(colIndex).getId();
		        		if(null != min && min.equals(fieldId)){
		        			ChartCellData cellData = data.getCellData(rowIndex, colIndex);
		        			yaxis.put(MIN, cellData.getValue());
		        			currCount++;
		        		}
		        		
		        		if(null != max && max.equals(fieldId)){
		        			ChartCellData cellData = data.getCellData(rowIndex, colIndex);
		        			yaxis.put(MAX, cellData.getValue());
		        			currCount++;
		        		}
		        		
		        		if(currCount == targetCount){
		        			break;
		        		}
			        }
			    }
			}
		}
	}
	
	/**
	 * Follows processYAxis for the 3D x axis, but getAxis3DTypeByField returns category for this
	 * axis, so only a COUNT or SUM aggregate turns it into a value axis, and value axes here get
	 * no min/max resolution.
	 */
	protected void processXAxis3D(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		JSONObject xaxis3D = chartOptions.optJSONObject("xAxis3D");
		if(xaxis3D == null) {
			xaxis3D = new JSONObject();
			chartOptions.put("xAxis3D", xaxis3D);
		}
		
		JSONObject obj = chartDefine.getChartDefineJSONObject();
		JSONObject dataFormatObj = getConfigDataFormat(obj.optJSONObject("xAxis3D"));
		JSONObject chartDatas = obj.optJSONObject("chartDatas");
		JSONArray fields = chartDatas != null ? chartDatas.optJSONArray("fieldList") : null;
		if(dataFormatObj != null){
			xaxis3D.put("fieldFormat", dataFormatObj);
		}
		
		List<Integer> xfieldIndexs = fieldIndexs.get(AxisTypeEnum.XAXIS3D);
		if(xfieldIndexs != null && xfieldIndexs.size() > 0) {
			List<ChartDataField> columns = data.getFields();
			int fieldIndex = xfieldIndexs.get(0);
			ChartDataField dataField = columns.get(fieldIndex);
			ValueType dvt = dataFormatObj == null ? null : ValueType.valueOf(dataFormatObj.optString("type"));

			// 不同聚合方法对轴定义可能会有影响
			String aggregateMethod = fields == null || fields.optJSONObject(fieldIndex) == null ? null
					: fields.optJSONObject(fieldIndex).optString("aggregateMethod", null);
			
			String axisType = getAxis3DTypeByField(dataField, "xAxis3D", dvt);
			// COUNT、SUM 聚合结果为数值，轴类型强制为数值轴
			if (aggregateMethod != null && (aggregateMethod.equals("COUNT") || aggregateMethod.equals("SUM"))
					&& !axisType.equals(AXIS_TYPE_VALUE)) {
				axisType = AXIS_TYPE_VALUE;
			}
			xaxis3D.put("type", axisType);
			if(!xaxis3D.has("fieldFormat")){
				xaxis3D.put("fieldFormat", JSONObject.fromBean(dataField.getDataFormat()));
			}
			
			if(AXIS_TYPE_CATEGORY.equals(axisType)) {
				// removeRepeat is true whenever this branch runs, since the list read is the
				// XAXIS3D list already found non-empty above, so labels are deduplicated in
				// first-seen order.
				List<Integer> zaxis3DFieldIndexs = fieldIndexs.get(AxisTypeEnum.XAXIS3D);
				boolean removeRepeat = zaxis3DFieldIndexs != null && zaxis3DFieldIndexs.size() > 0;
				List<String> axisData = getAxisData(xfieldIndexs, data, columns, removeRepeat);
				xaxis3D.put("data", axisData);
				xaxis3D.put("noRepeatData", removeRepeat);
			}
		}
	}

	/**
	 * Same steps as processXAxis3D for the 3D y axis; its type is category unless a COUNT or SUM
	 * aggregate forces a value axis.
	 */
	protected void processYAxis3D(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		JSONObject yaxis3D = chartOptions.optJSONObject("yAxis3D");
		if(yaxis3D == null) {
			yaxis3D = new JSONObject();
			chartOptions.put("yAxis3D", yaxis3D);
		}
		
		JSONObject obj = chartDefine.getChartDefineJSONObject();
		JSONObject dataFormatObj = getConfigDataFormat(obj.optJSONObject("yAxis3D"));
		JSONObject chartDatas = obj.optJSONObject("chartDatas");
		JSONArray fields = chartDatas != null ? chartDatas.optJSONArray("fieldList") : null;
		if(dataFormatObj != null){
			yaxis3D.put("fieldFormat", dataFormatObj);
		}
		
		List<Integer> yfieldIndexs = fieldIndexs.get(AxisTypeEnum.YAXIS3D);
		if(yfieldIndexs != null && yfieldIndexs.size() > 0) {
			List<ChartDataField> columns = data.getFields();
			int fieldIndex = yfieldIndexs.get(0);
			ChartDataField dataField = columns.get(fieldIndex);
			ValueType dvt = dataFormatObj == null ? null : ValueType.valueOf(dataFormatObj.optString("type"));

			// 不同聚合方法对轴定义可能会有影响
			String aggregateMethod = fields == null || fields.optJSONObject(fieldIndex) == null ? null
					: fields.optJSONObject(fieldIndex).optString("aggregateMethod", null);
			
			String axisType = getAxis3DTypeByField(dataField, "yAxis3D", dvt);
			// COUNT、SUM 聚合结果为数值，轴类型强制为数值轴
			if (aggregateMethod != null && (aggregateMethod.equals("COUNT") || aggregateMethod.equals("SUM"))
					&& !axisType.equals(AXIS_TYPE_VALUE)) {
				axisType = AXIS_TYPE_VALUE;
			}
			yaxis3D.put("type", axisType);
			if(!yaxis3D.has("fieldFormat")){
				yaxis3D.put("fieldFormat", JSONObject.fromBean(dataField.getDataFormat()));
			}
			
			if(AXIS_TYPE_CATEGORY.equals(axisType)) {
				List<Integer> yaxis3DFieldIndexs = fieldIndexs.get(AxisTypeEnum.YAXIS3D);
				// As in processXAxis3D, the list read is the one already found non-empty, so
				// removeRepeat is true and labels are deduplicated.
				boolean removeRepeat = yaxis3DFieldIndexs != null && yaxis3DFieldIndexs.size() > 0;
				List<String> axisData = getAxisData(yfieldIndexs, data, columns, removeRepeat);
				yaxis3D.put("data", axisData);
				yaxis3D.put("noRepeatData", removeRepeat);
			}
		}
	}
	
	/**
	 * Mirrors processYAxis for the 3D z axis: the type follows the field's value type with "value"
	 * as default, COUNT or SUM force a value axis, category labels are deduplicated, and a value
	 * axis resolves min/max column ids from the first row.
	 */
	protected void processZAxis3D(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		JSONObject zaxis3D = chartOptions.optJSONObject("zAxis3D");
		if(zaxis3D == null) {
			zaxis3D = new JSONObject();
			chartOptions.put("zAxis3D", zaxis3D);
		}
		
		JSONObject obj = chartDefine.getChartDefineJSONObject();
		JSONObject dataFormatObj = getConfigDataFormat(obj.optJSONObject("zAxis3D"));
		JSONObject chartDatas = obj.optJSONObject("chartDatas");
		JSONArray fields = chartDatas != null ? chartDatas.optJSONArray("fieldList") : null;
		if(dataFormatObj != null){
			zaxis3D.put("fieldFormat", dataFormatObj);
		}
		
		List<Integer> zfieldIndexs = fieldIndexs.get(AxisTypeEnum.ZAXIS3D);
		if(zfieldIndexs != null && zfieldIndexs.size() > 0) {
			List<ChartDataField> columns = data.getFields();
			int fieldIndex = zfieldIndexs.get(0);
			ChartDataField dataField = columns.get(fieldIndex);
			ValueType dvt = dataFormatObj == null ? null : ValueType.valueOf(dataFormatObj.optString("type"));
			
			// 不同聚合方法对轴定义可能会有影响
			String aggregateMethod = fields == null || fields.optJSONObject(fieldIndex) == null ? null
					: fields.optJSONObject(fieldIndex).optString("aggregateMethod", null);
			
			String axisType = getAxis3DTypeByField(dataField, "zAxis3D", dvt);
			// COUNT、SUM 聚合结果为数值，轴类型强制为数值轴
			if (aggregateMethod != null && (aggregateMethod.equals("COUNT") || aggregateMethod.equals("SUM"))
					&& !axisType.equals(AXIS_TYPE_VALUE)) {
				axisType = AXIS_TYPE_VALUE;
			}
			zaxis3D.put("type", axisType);
			if(!zaxis3D.has("fieldFormat")){
				zaxis3D.put("fieldFormat", JSONObject.fromBean(dataField.getDataFormat()));
			}
			if(AXIS_TYPE_CATEGORY.equals(axisType)) {
				boolean removeRepeat = true;
				List<String> axisData = getAxisData(zfieldIndexs, data, columns, removeRepeat);
				zaxis3D.put("data", axisData);
				zaxis3D.put("noRepeatData", removeRepeat);
			}else{//数值
			    String min = zaxis3D.optString(MIN, null);
			    String max = zaxis3D.optString(MAX, null);
			    
			    int targetCount = 0;
			    if(null != min){
			    	targetCount++;
			    }
			    if(null != max){
			    	targetCount++;
			    }
			    
			    if(targetCount > 0){
			    	int currCount = 0;
			    	int rowIndex = 0;//默认从首行取
			        for(int colIndex = 0; colIndex < columns.size(); colIndex++){
			        	String fieldId = columns.get(colIndex).getId();
		        		if(null != min && min.equals(fieldId)){
		        			ChartCellData cellData = data.getCellData(rowIndex, colIndex);
		        			zaxis3D.put(MIN, cellData.getValue());
		        			currCount++;
		        		}
		        		
		        		if(null != max && max.equals(fieldId)){
		        			ChartCellData cellData = data.getCellData(rowIndex, colIndex);
		        			zaxis3D.put(MAX, cellData.getValue());
		        			currCount++;
		        		}
		        		
		        		if(currCount == targetCount){
		        			break;
		        		}
			        }
			    }
			}
		}
	}
	
	protected String getAxisTypeByField(ChartDataField dataField, String axisName, ValueType fieldDefaultValueType) {
		// Precedence is the field format's type, then the config type, then UNKNOWN; the data
		// format must be present. Example: a y field typed UNKNOWN with no config format maps
		// through the default to "value".
		ValueType valueType = dataField.getDataFormat().getType();
		if (valueType == ValueType.UNKNOWN || valueType == null) {
			valueType = fieldDefaultValueType;
			if(valueType == null){
				valueType = ValueType.UNKNOWN;
			}
		}
		// The default only applies to types getAxisType does not list, including UNKNOWN: xAxis
		// gives category, yAxis gives value, and any other axis name gives null.
		String defaultValue = "xAxis".equals(axisName) ? AXIS_TYPE_CATEGORY : ("yAxis".equals(axisName) ? AXIS_TYPE_VALUE : null);
		return getAxisType(valueType, defaultValue);
	}
	
	protected String getAxis3DTypeByField(ChartDataField dataField, String axisName, ValueType fieldDefaultValueType) {
		// The 3D x and y axes are always category whatever the data holds, so only other names,
		// such as zAxis3D, reach the type lookup below, where zAxis3D defaults to "value".
		if("xAxis3D".equals(axisName) || "yAxis3D".equals(axisName)){
			return AXIS_TYPE_CATEGORY;
		}

		ValueType valueType = dataField.getDataFormat().getType();
		if (valueType == ValueType.UNKNOWN || valueType == null) {
			valueType = fieldDefaultValueType;
			if(valueType == null){
				valueType = ValueType.UNKNOWN;
			}
		}
		
		String defaultValue = "xAxis3D".equals(axisName) ? AXIS_TYPE_CATEGORY : 
								("yAxis3D".equals(axisName) ? AXIS_TYPE_CATEGORY : 
									("zAxis3D".equals(axisName) ? AXIS_TYPE_VALUE : null));
		return getAxisType(valueType, defaultValue);
	}
	
	/**
	 * 判断是否有并列序列
	 * @param fieldIndexs
	 * @return
	 */
	protected boolean hasParallelSeries(Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		List<Integer> yfieldIndexs = fieldIndexs.get(AxisTypeEnum.YAXIS);//获取y轴字段在数据源中的索引
		List<Integer> seriesFieldIndexs = fieldIndexs.get(AxisTypeEnum.SERIES);//获取系列字段在数据源中的索引
		boolean hasYField = yfieldIndexs != null && yfieldIndexs.size() > 0;
		boolean hasSeriesField = seriesFieldIndexs != null && seriesFieldIndexs.size() > 0;
		return hasYField && hasSeriesField;
	}
	
	/**
	 * Same test as hasParallelSeries with the ZAXIS3D list in place of YAXIS.
	 */
	protected boolean hasParallelSeries3D(Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		List<Integer> zfieldIndexs = fieldIndexs.get(AxisTypeEnum.ZAXIS3D);
		List<Integer> seriesFieldIndexs = fieldIndexs.get(AxisTypeEnum.SERIES);
		boolean hasZField = zfieldIndexs != null && zfieldIndexs.size() > 0;
		boolean hasSeriesField = seriesFieldIndexs != null && seriesFieldIndexs.size() > 0;
		return hasZField && hasSeriesField;
	}
	
	@Override
	protected void processSeries(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		// Without parallel series the whole data set is stored under the null key, which
		// processNoParallelSeries uses to give every series the same rows.
		List<JSONObject> series = null;
		if(hasParallelSeries(fieldIndexs)){//存在并列序列，进行特殊处理（系列字段对应值为序列名称）
			series = processParallelSeries(chartOptions, data, chartDefine, fieldIndexs);
		}else{
			Map<String, BaseChartData> m = new HashMap<String, BaseChartData>();
			m.put(null, data);
			series = processNoParallelSeries(chartOptions, data.getFields(), m, chartDefine, fieldIndexs);
		}
		
		// Series are written back, with legend data and subclass attributes, only when at least
		// one was built, so options with no y fields keep any "series" they already had.
		if(series!=null && series.size() > 0){
			setLegendData(chartOptions, series);
			processSpecialSeriesAttr(chartOptions, data, chartDefine, series);
			chartOptions.put("series", series);
		}
	}
	
	protected List<JSONObject> processParallelSeries(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		// With "splitData", a copy is merged only to attach its merged rows to data, then the
		// original is split by series value so each series reads its own subset; otherwise data is
		// merged in place and YAXIS then points at one column per series value.
		if(chartOptions.optBoolean("splitData")){
			BaseChartData mergeData = mergeData(true, chartDefine, data.copy(), fieldIndexs);
			data.setMergeData(mergeData.getMergeData());
			Map<String, BaseChartData> m = splitData(chartDefine, data, fieldIndexs);
			return processNoParallelSeries(chartOptions, data.getFields(), m, chartDefine, fieldIndexs);
		}else{
			data = mergeData(false, chartDefine, data, fieldIndexs);
			Map<String, BaseChartData> m = new HashMap<String, BaseChartData>();
			m.put(null, data);
			return processNoParallelSeries(chartOptions, data.getFields(), m, chartDefine, fieldIndexs);
		}
	}
	
	/**
	 * 按系列字段的值拆分数据，每个系列值对应一份数据，并为其追加y轴字段列
	 * @param chartDefine
	 * @param data
	 * @param fieldIndexs
	 * @return
	 */
	public Map<String, BaseChartData> splitData(ChartDefine chartDefine, BaseChartData data, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		List<Integer> yfieldIndexs = fieldIndexs.get(AxisTypeEnum.YAXIS);//获取y轴字段在数据源中的索引
		List<Integer> seriesFieldIndexs = fieldIndexs.get(AxisTypeEnum.SERIES);//获取系列字段在数据源中的索引
		
		Map<String, BaseChartData> m = new LinkedHashMap<String, BaseChartData>();
		
		List<ChartDataField> fields = data.getFields();
		int len = fields.size();
		Map<String, Integer> seriesMap = new LinkedHashMap<String, Integer>();
		
		// Each series field is handled in its own pass, so with two series fields every row is
		// added once per field, under that field's display value.
		for(int yi = 0; yi < seriesFieldIndexs.size(); yi++)
		{
			int index = seriesFieldIndexs.get(yi);
			for(List<ChartCellData> row : data.getData()){
				ChartCellData cell = row.get(index);
				String v = cell.getDisplayValue();
				BaseChartData d = m.get(v);
				
				if(d == null){
					d = new BaseChartData();
					// A new series value's columns start at the current end of the field list; one
					// column per y field is appended, copying its format and id but aliased with
					// the series value, which processNoParallelSeries later uses as the map key.
					seriesMap.put(v, fields.size());
					
					for(Integer yfieldIndex : yfieldIndexs)
					{
						ChartDataField f = fields.get(yfieldIndex);
						ChartDataField nf = new ChartDataField(f.getDataFormat());
						nf.setId(f.getId());
						nf.setAlias(v);
						fields.add(nf);
					}
					
					d.setFields(fields);
					d.setData(new ArrayList<List<ChartCellData>>());
					m.put(v, d);
				}
				
				int seriesIdx = seriesMap.get(v);
				
				// Rows are padded with null up to this series' columns, so slots of other series
				// that lie in between stay null, as with index 3 of the s2 row in the example
				// above.
				for(int i = row.size(); i < (seriesIdx + yfieldIndexs.size()); i++){
					row.add(null);
				}
				
				for(int i = 0; i < yfieldIndexs.size(); i++){
					Integer yfieldIndex = yfieldIndexs.get(i);
					ChartCellData c = row.get(yfieldIndex);
					// Each y value is copied into the series' own columns in y-field order, so the
					// first y field of a series lands at seriesIdx, the second at seriesIdx + 1.
					row.set(seriesIdx + i, c);
				}
				
				d.getData().add(row);
			}
		}
		
		// The caller's YAXIS list is refilled with every appended column, from the old field count
		// upward, so one series is built per series value and y field; in the example, [2] becomes
		// [3, 4].
		yfieldIndexs.clear();
		for(int i=len; i<fields.size(); i++){
			yfieldIndexs.add(i);
		}
		
		return m;
	}
	
	/**
	 * Collapses rows sharing a category label into one row and adds one column per series name
	 * that holds the first y field's value. Example: x [0], y [2], series [1], rows (A, s1, 10),
	 * (A, s2, 20) and (B, s1, 5) give rows (A, s1, 10, 10, 20) and (B, s1, 5, 5, fill), with s1 in
	 * column 3 and s2 in column 4.
	 */
	protected BaseChartData mergeData(boolean setMergeData, ChartDefine chartDefine, BaseChartData data, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		List<Integer> xfieldIndexs = fieldIndexs.get(AxisTypeEnum.CATEGORIES);//获取x轴字段在数据源中的索引
		List<Integer> yfieldIndexs = fieldIndexs.get(AxisTypeEnum.YAXIS);//获取y轴字段在数据源中的索引
		List<Integer> seriesFieldIndexs = fieldIndexs.get(AxisTypeEnum.SERIES);//获取系列字段在数据源中的索引
		// The CATEGORIES, YAXIS and SERIES lists must all be present; only an empty category list
		// is handled, returning data unchanged.
		if(xfieldIndexs.size() == 0){
			return data;
		}
		// One shared sentinel cell pads every row, and it is compared by identity below to tell a
		// slot no row has filled yet from a real cell.
		ChartCellData fill = new ChartCellData();
		List<List<ChartCellData>> mergedData = new ArrayList<List<ChartCellData>>();
		Map<String, Integer> nameRowIndexMap = new LinkedHashMap<String, Integer>();
		Map<String, Integer> seriesColumnIndexMap = new LinkedHashMap<String, Integer>();
		List<ChartDataField> columns = data.getFields();
		for(final List<ChartCellData> row : data.getData()){
			List<ChartCellData> mergedRow = row;
			String cname = getCategoriesName(xfieldIndexs, row, columns);//获取x轴分类名称
			String seriesName = getSeriesName(seriesFieldIndexs, row, columns);//获取系列名称
			String realName = getRealName(seriesFieldIndexs,row,columns);//获取系列真实名字
			Integer rowIndex = nameRowIndexMap.get(cname);
			
			// The first row seen for a category becomes the merged row itself, so later rows with
			// the same label write their series values into that source row object.
			if(rowIndex == null){//新建一行
				nameRowIndexMap.put(cname, nameRowIndexMap.size());
				mergedData.add(row);
			}else{
				mergedRow = mergedData.get(rowIndex);
			}
			
			// Series columns are keyed by display name; a new one gets the current field count as
			// its index, because its field is appended to data's own field list.
			Integer columnIndex = seriesColumnIndexMap.get(seriesName);
			ChartDataField column = columns.get(yfieldIndexs.get(0));//获取y轴字段
			if(columnIndex == null){//新建一列
				columnIndex = columns.size();
				ChartDataField columnField = new ChartDataField(column.getDataFormat());//新建字段
				columnField.setId(column.getId());
				columnField.setAlias(seriesName);
				columnField.setRealName(realName);
				//唯一列名称
				if (!StringUtil.isNullOrEmpty(realName)){
					data.getFields().add(columnField);
					seriesColumnIndexMap.put(seriesName, columnIndex);
				}
			}
			
			// The merged row is padded with the sentinel up to columnIndex so the get and set
			// below stay in range.
			for(int i=mergedRow.size(); i<=columnIndex; i++){
				mergedRow.add(fill);
			}

			ChartCellData targetCell = mergedRow.get(columnIndex);
			ChartCellData currCell = row.get(yfieldIndexs.get(0));
			Object currValue = currCell.getValue();
			// The first value for a category and series slot is the source cell object itself;
			// later duplicates are combined into that same cell, so the source data's cell changes
			// too.
			if(targetCell == fill){
				if (StringUtil.isNullOrEmpty(realName)){
					mergedRow.set(columnIndex - 1,currCell);
					continue;
				}
				mergedRow.set(columnIndex, currCell);
			}else if(currValue != null && !StringUtil.isNullOrEmpty(currValue.toString())){
				Object targetValue = targetCell.getValue();
				if(targetValue == null || StringUtil.isNullOrEmpty(targetValue.toString())){
					//直接赋值
					targetCell.setValue(currValue);
					targetCell.setDisplayValue(currCell.getDisplayValue());
					continue;
				}
				String v1 = targetValue.toString();
				String v2 = currValue.toString();
				DataFormat dataFormat = column.getDataFormat();
				// Values combine by the y field's type: INTEGER sums as double if either value is
				// a Double (2 and 1.5 give 3.5), else as int; LONG and DOUBLE sum; STRING joins
				// with "_" ("a" and "b" give "a_b"); other types keep the first value.
				switch (dataFormat.getType()) {
				case INTEGER:
					if((targetValue != null && !StringUtil.isNullOrEmpty(v1) && targetValue instanceof Double) ||
							(currValue != null && !StringUtil.isNullOrEmpty(v2) && currValue instanceof Double))
						targetCell.setValue(Double.parseDouble(v1) + Double.parseDouble(v2));
					else
						targetCell.setValue(Integer.parseInt(v1) + Integer.parseInt(v2));
					break;
				case LONG:
					targetCell.setValue(Long.parseLong(v1) + Long.parseLong(v2));
					break;
				case DOUBLE:
					targetCell.setValue(Double.parseDouble(v1) + Double.parseDouble(v2));
					break;
				case STRING:
					targetCell.setValue(targetValue + "_" + currValue);//用"_"号连接
					break;
				default:
					break;
				}
				targetCell.setDisplayValue(null);//重新刷新显示值
				targetCell.setDisplayValue(getCellDisplayValue(targetCell, dataFormat));
			}
		}
		
		// Both branches pad every merged row up to the final field count. With setMergeData the
		// merged rows are only attached and data's rows and YAXIS stay as they were; otherwise
		// YAXIS becomes the series columns in first-seen order ([2] becomes [3, 4] in the example)
		// and the merged rows replace data's rows.
		if(setMergeData){
			for(List<ChartCellData> row : mergedData){
				for(int i=row.size(); i<columns.size(); i++){
					row.add(fill);
				}
			}	
			
			data.setMergeData(mergedData);
		}else{
			yfieldIndexs.clear();
			for(List<ChartCellData> row : mergedData){
				for(int i=row.size(); i<columns.size(); i++){
					row.add(fill);
				}
			}	
			
			yfieldIndexs.addAll(seriesColumnIndexMap.values());
			data.setData(mergedData);
		}
		
		return data;
	}
	
	protected List<JSONObject> processNoParallelSeries(JSONObject chartOptions, List<ChartDataField> dataFields, Map<String, BaseChartData> datas, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		// Builds one series per column in YAXIS followed by SYAXIS; with neither present an empty
		// list is returned.
		List<JSONObject> series = new ArrayList<JSONObject>();
		List<Integer> yfieldIndexs = fieldIndexs.get(AxisTypeEnum.YAXIS);//获取y轴字段在数据源中的索引
		List<Integer> rightYFieldIndexs = fieldIndexs.get(AxisTypeEnum.SYAXIS);//获取辅助y轴字段在数据源中的索引
		boolean hasYField = yfieldIndexs != null && yfieldIndexs.size() > 0;
		boolean hasRightYField = rightYFieldIndexs != null && rightYFieldIndexs.size() > 0;

		if (hasYField || hasRightYField) {
			String chartType = chartDefine.getChartType();
			List<ChartField> fields = chartDefine.getChartFields();
			List<Integer> allYFieldIndexs = new ArrayList<Integer>();
			if (hasYField) {
				allYFieldIndexs.addAll(yfieldIndexs);
			}
			if (hasRightYField) {
				allYFieldIndexs.addAll(rightYFieldIndexs);
			}
			// The series type is the text after the first underscore of the chart type, e.g.
			// "a_bar" gives "bar"; with no underscore indexOf gives -1, so the whole type is used.
			String mainType = chartType.substring(chartType.indexOf("_") + 1);
			for (int yi = 0; yi < allYFieldIndexs.size(); yi++) {
				int index = allYFieldIndexs.get(yi);
				JSONObject seriesO = new JSONObject();
				ChartDataField cdf = dataFields.get(index);
				ChartField cf = getChartField(fields, cdf, chartOptions);
				String seriesName = cdf.getAlias();
				seriesO.put("name", seriesName);
				seriesO.put("realName", cdf.getRealName());
				seriesO.put("fieldFormat", JSONObject.fromBean(cdf.getDataFormat()));
				
				List<JSONObject> sdata = new ArrayList<JSONObject>();
				int rowIndex = 0;
				// In split mode a map without the null key comes from splitData, and each series
				// takes the subset keyed by its alias, which splitData set to the series value;
				// otherwise every series reads the data stored under null.
				BaseChartData data = chartOptions.optBoolean("splitData") && !datas.containsKey(null) ? datas.get(seriesName) : datas.get(null);
				for (int i = 0; i < data.getData().size(); i++) {
					List<ChartCellData> row = data.getData().get(i);
					// Rows whose x label is not found on a category axis yield null and are
					// skipped: rowIndex counts only kept items, while rawRowIndex keeps the source
					// position, e.g. dropping row 1 of three gives rowIndex 0, 1 with rawRowIndex
					// 0, 2.
					JSONObject item = buildSeriesDataItem(index, row, rowIndex, dataFields, fieldIndexs, chartOptions);
					if (item != null) {
						item.put("rawRowIndex", i);
						sdata.add(item);
						rowIndex++;
					}
				}
				
				seriesO.put("data", sdata);
				seriesO.put("type", mainType);
				// Field options are copied before the steps below, so a "stack" from them takes
				// precedence over the default group, and a markLine built below replaces a copied
				// one.
				processSeriesItemOptions(chartOptions, data, seriesO, cf);
				
				
				setStackAttrForSeries(chartOptions,seriesO);
				
				//1.设置markPoint
				setMarkPointAttrForGlobalSeries(chartOptions);
			    setMarkPointAttrForSeries(seriesO, cf.getSeriesOptions());
			    
			    //2.设置markLine
			    if (chartOptions.has("globalSeriesSetting")) {
					setMarkLineAttrForGlobalSeries(chartOptions);
				}
			   
			    setMarkLineAttrForSeries(chartOptions, data, chartDefine, fieldIndexs, seriesO, cf);
				
				series.add(seriesO);
			}
		}

		return series;
	}
	
	protected void processSpecialSeriesAttr(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, List<JSONObject> series) {

	}
	
	protected void processSeriesItemOptions(JSONObject chartOptions, BaseChartData data, JSONObject seriesObj, ChartField chartField) {
		// This runs after name, data and type are set, so an option with the same key, e.g.
		// "type", replaces the built value.
		Map<String, Object> seriesOption = chartField.getSeriesOptions();
		if (seriesOption != null && seriesOption.size() > 0) {
			for (Map.Entry<String, Object> entry : seriesOption.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				
				seriesObj.put(key, value);
			}
		}
	}
	
	/**
	 * 获取图形额外参数
	 * @param chartOptions
	 * @return
	 */
	protected JSONObject getChartExJSONObj(JSONObject chartOptions) {
		// Returns null when the options carry no "chartex" object.
		return chartOptions.optJSONObject("chartex");
	}
	
	protected String getChartTemplateId(JSONObject chartOptions){
		// Null when there is no "chartTemplate" object; when the object lacks "id", optString
		// gives its default text instead.
		String chartTemplateId = null;
		JSONObject chartTemplateObj = chartOptions.optJSONObject("chartTemplate");
		if(chartTemplateObj != null){
			chartTemplateId = chartTemplateObj.optString("id");
		}
		return chartTemplateId;
	}
	
	/**
	 * 获取系列额外参数
	 * @param chartOptions
	 * @return
	 */
	protected JSONObject getSeriesExJSONObj(JSONObject chartOptions)
	{
		JSONObject seriesExObj = null;
		// getJSONObject throws when "seriesEx" is absent or not an object; that exception is
		// swallowed here, so callers get null.
		try{
			JSONObject chartexObj = getChartExJSONObj(chartOptions);
			if(chartexObj != null){
				seriesExObj = chartexObj.getJSONObject("seriesEx");
			}
		}catch (Exception e) {
		}
		return seriesExObj;
	}
	
	/**
	 * 堆叠显示模式下，为未指定堆叠分组的系列设置默认堆叠分组
	 * @param chartOptions
	 * @param seriesO
	 */
	protected void setStackAttrForSeries(JSONObject chartOptions,JSONObject seriesO){
		JSONObject chartExObj = getChartExJSONObj(chartOptions);
		if (chartExObj != null){
			String displayMode = chartExObj.optString("displayMode");
			if (!StringUtil.isNullOrEmpty(displayMode)){
				// Only the three stack display modes assign a default; any series without its own
				// stack group joins the shared group "default", so those series pile onto each
				// other.
				if (displayMode.equals(EChartsDisplayModeEnum.STACK_BAR.getValue()) ||
						displayMode.equals(EChartsDisplayModeEnum.STACK_AREA_LINE.getValue()) ||
						displayMode.equals(EChartsDisplayModeEnum.STACK_HORIZONTAL_BAR.getValue())){//把显示模式改为堆叠模式的，设置默认的堆叠方式
					String stack = seriesO.optString("stack");//优先使用seriesO中的堆叠
					if (StringUtil.isNullOrEmpty(stack)){
						seriesO.put("stack", "default");
					}
				}
			}
		}
	}
	
	protected void setMarkPointAttrForSeries(JSONObject seriesO, Map<String, Object> seriesOptions) {
		String key = "showMarkPoint";
		// The option value must be a Boolean for the cast. When it is false or absent no markPoint
		// is added, and one copied from series options is kept; when true, a max and min mark
		// point replaces it.
		if (seriesOptions != null && seriesOptions.containsKey(key)) {
			boolean showMarkPoint = (Boolean) seriesOptions.get(key);
			if (!showMarkPoint) {
				return;
			} else {
				JSONObject markPointObj = new JSONObject();
				JSONArray dataArray = new JSONArray();

				JSONObject maxObj = new JSONObject();
				maxObj.put("type", "max");
				maxObj.put("name", StringUtil.getLanguageValue("Max", null));
				dataArray.put(maxObj);

				JSONObject minObj = new JSONObject();
				minObj.put("type", "min");
				minObj.put("name", StringUtil.getLanguageValue("Minimum2", null));
				dataArray.put(minObj);

				markPointObj.put("data", dataArray);
				seriesO.put("markPoint", markPointObj);
				return;
			}
		}
	}
	
	protected void setMarkPointAttrForGlobalSeries(JSONObject chartOptions){
		// globalSeriesSetting must be a JSON object for the cast; the max and min markPoint is
		// added only when its "showMarkPoint" is true.
		if (!chartOptions.has("globalSeriesSetting")) return;
		JSONObject seriesO = (JSONObject) chartOptions.get("globalSeriesSetting");
		if (!seriesO.optBoolean("showMarkPoint")) return;
		JSONObject markPointObj = new JSONObject();
		
		JSONArray dataArray = new JSONArray();

		JSONObject maxObj = new JSONObject();
		maxObj.put("type", "max");
		maxObj.put("name", StringUtil.getLanguageValue("Max", null));
		dataArray.put(maxObj);

		JSONObject minObj = new JSONObject();
		minObj.put("type", "min");
		minObj.put("name", StringUtil.getLanguageValue("Minimum2", null));
		dataArray.put(minObj);

		markPointObj.put("data", dataArray);
		seriesO.put("markPoint", markPointObj);
		
	}
	
	
	/**
	 * 如果全局配置里面有自定义线条的颜色则设置
	 * @param chartOptions
	 */
	protected void setMarkLineAttrForGlobalSeries(JSONObject chartOptions){
		if (!chartOptions.has("globalSeriesSetting")) return;
		JSONObject seriesO = (JSONObject) chartOptions.get("globalSeriesSetting");
		// Both "markLineColor" and "markLine" are required; the colour is set as
		// lineStyle.normal.color on the existing global markLine, and an empty colour leaves its
		// style as it was.
		if (!seriesO.has("markLineColor")) return;
		if (!seriesO.has("markLine")) return;
		JSONObject markLineObj = (JSONObject)seriesO.get("markLine");
		JSONArray dataArray = markLineObj.optJSONArray("data");
		String markLineColor = (String)seriesO.get("markLineColor");
		if (!StringUtil.isNullOrEmpty(markLineColor)) {
			JSONObject lineStyleObj = new JSONObject();
			JSONObject normalObj = new JSONObject();
			lineStyleObj.put("normal", normalObj);
			normalObj.put("color", markLineColor);
			markLineObj.put("lineStyle", lineStyleObj);
		}
		markLineObj.put("data", dataArray);
		seriesO.put("markLine", markLineObj);
	}

	/**
	 * 如果配置里面有自定义线条的颜色则设置颜色，如果指定了自定义线条，则把自定义的线条与默认的原始线条合并
	 * @param chartOptions
	 * @param data
	 * @param chartDefine
	 * @param fieldIndexs
	 * @param seriesObj
	 * @param chartField
	 */
	protected void setMarkLineAttrForSeries(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs, JSONObject seriesObj, ChartField chartField) {
		Map<String, Object> seriesOptions = chartField.getSeriesOptions();
		// Without any series options the series gets neither a mark line nor a mark area from
		// here.
		if (seriesOptions == null || seriesOptions.size() == 0) {
			return;
		}
		String markLineColor = null;
		JSONArray customMarkLineArray = null;
		
		boolean hasDefaultMarkLine = false;
		
		//解析出配置中markLineColor、默认markLine、自定义customMarkLine
		for (String key : seriesOptions.keySet()) {
			// The casts require markLineColor to be a String and customMarkLine a JSONArray; a
			// "markLine" key only marks that a default mark line is to be kept.
			if ("markLineColor".equals(key)) {
				markLineColor = (String) seriesOptions.get(key);
			}else if ("customMarkLine".equals(key)) {//包括了直线和区域线
				customMarkLineArray = (JSONArray) seriesOptions.get(key);
			}else if ("markLine".equals(key)) {
				//指定了默认原始线条
				hasDefaultMarkLine = true;
			}
		}
		
		//后台组装好的数据
		JSONObject markLineObj = new JSONObject();
		JSONArray lineDataArray = new JSONArray();
		
		JSONObject markAreaObj = new JSONObject();
		JSONArray areaDataArray = new JSONArray();

		//如果指定了默认原始线，则沿用其data，自定义的线条与之合并
		if (hasDefaultMarkLine) {
			// The configured markLine object is reused, so custom lines are appended to its own
			// data array and the colour is set on it.
			markLineObj = (JSONObject)seriesOptions.get("markLine");
			lineDataArray = markLineObj.optJSONArray("data");
			if (null == lineDataArray){//如果没有data则new一个空数组
				lineDataArray = new JSONArray();
			}
		}
		
		if (customMarkLineArray!=null && customMarkLineArray.length() > 0) {
			
			double xrange[] = getCustomMarkLineXAxisRange(chartOptions, data, chartDefine, fieldIndexs, seriesObj, chartField);
			// Custom lines need an x range whose end exceeds its start; a single category gives
			// [0, 0], and a range of null gives none, so no custom line or area is added.
			if (xrange != null && xrange.length == 2 && xrange[1] > xrange[0]) {
				double xfrom = xrange[0];
				double xto = xrange[1];
				int len = customMarkLineArray.length();
				for (int i = 0; i < len; i++) {
					JSONObject markLineItem = customMarkLineArray.getJSONObject(i);
					Object from = markLineItem.opt("startValue");
					Object to = markLineItem.opt("endValue");
					String displayName = markLineItem.optString("displayValue");
					String color = markLineItem.optString("color");
						
					// startValue, endValue and displayValue may name data columns. Such a column
					// is read from the first row, e.g. a startValue naming a column whose first
					// value is 80 becomes "80.0"; Integer values are taken as numbers and never
					// looked up.
					ChartDataField ffield = from == null ? null : data.getColumn(from.toString());
					ChartDataField tfield = to == null ? null : data.getColumn(to.toString());
					ChartDataField dispField = data.getColumn(displayName);
					
					if(ffield != null && !(from instanceof Integer)){
						ChartCellData cellData = data.getCellData(0, from.toString());
						double fromV = getDoubleValue(cellData, ffield.getDataFormat());
						if (Double.isNaN(fromV)) {
							LOG.debug("\"" + cellData.getDisplayValue() + "\"" + " is NaN.");
							continue;
						}
						from = Double.toString(fromV);
					}
					
					if(tfield != null && !(to instanceof Integer)){
						ChartCellData cellData = data.getCellData(0, to.toString());
						double toV = getDoubleValue(cellData, tfield.getDataFormat());
						if (Double.isNaN(toV)) {
							LOG.debug("\"" + cellData.getDisplayValue() + "\"" + " is NaN.");
							continue;
						}
						to = Double.toString(toV);
					}
					
					if(dispField != null){
						ChartCellData cellData = data.getCellData(0, displayName);
						displayName = getCellDisplayValue(cellData, dispField.getDataFormat());
					}
					
					double yfrom = 0;
					double yto = 0;
					try {
						// A bound that does not parse or is NaN skips just this item, and the
						// remaining custom lines are still built.
						yfrom = Double.valueOf(from.toString());
						if (Double.isNaN(yfrom)) {
							LOG.debug("\"" + from + "\" is NaN.");
							continue;
						}
					} catch (Exception e) {
						LOG.warn(e.getMessage(), e);
						continue;
					}
					try {
						yto = Double.valueOf(to.toString());
						if (Double.isNaN(yto)) {
							LOG.debug("\"" + to + "\" is NaN.");
							continue;
						}
					} catch (Exception e) {
						LOG.warn(e.getMessage(), e);
						continue;
					}
					
					// Equal bounds draw a horizontal line across the whole x range, e.g. 10 and 10
					// give a line at y = 10; different bounds give a band, e.g. 10 and 20, with
					// yto also kept as the start point's value.
					boolean isArea = (yto - yfrom) != 0;
					//线条的样式放在lineStyle，区域的样式放在itemStyle，均挂在起点节点上
					JSONObject lineStyleObj = new JSONObject();
					lineStyleObj.put("type", "dashed");
					lineStyleObj.put("color", color);
					
					JSONArray dataArrayItem = new JSONArray();
					JSONObject beginObj = new JSONObject();
					beginObj.put("name", displayName);
					
					JSONArray beginCoordArray = new JSONArray();
					beginCoordArray.put(xfrom);
					beginCoordArray.put(yfrom);
					beginObj.put("coord", beginCoordArray);
					beginObj.put("value", yto);
					if (isArea) {
						beginObj.put("itemStyle", lineStyleObj);
					} else {
						beginObj.put("lineStyle", lineStyleObj);//此处不能放在markline初始化的地方，否则会导致两条线使用同一个对象
					}
					
					dataArrayItem.put(beginObj);
					
					JSONObject endObj = new JSONObject();
					JSONArray endCoordArray = new JSONArray();
					endCoordArray.put(xto);
					endCoordArray.put(yto);
					endObj.put("coord", endCoordArray);
					dataArrayItem.put(endObj);
					
					//由于自定义的data是二维数组，所以此处加一个中括号把两个坐标点连起来是一个整体
					if (isArea) {
						areaDataArray.put(dataArrayItem);
					} else {
						lineDataArray.put(dataArrayItem);
					}
				}
			}
		}
		
		// markLine is written only when there is at least one default or custom line, and
		// markLineColor then styles the whole mark line; a markArea is written only when some band
		// was built.
		if(lineDataArray.length() > 0){
		    if (!StringUtil.isNullOrEmpty(markLineColor)) {
				JSONObject lineStyleObj = new JSONObject();
				JSONObject normalObj = new JSONObject();
				lineStyleObj.put("normal", normalObj);
				normalObj.put("color", markLineColor);
				markLineObj.put("lineStyle", lineStyleObj);
			}
			markLineObj.put("data", lineDataArray);
			seriesObj.put("markLine", markLineObj);	
		}
		if(areaDataArray.length() > 0){
			markAreaObj.put("data", areaDataArray);
			seriesObj.put("markArea", markAreaObj);
		}
	}
	
	protected void setLegendData(JSONObject chartOptions, List<JSONObject> series) {
		// Legend names follow the series order; the legend is left as is when absent or when its
		// "show" reads as "false", and any error is logged instead of thrown.
		try {
			JSONObject legendObj = chartOptions.optJSONObject("legend");
			if (legendObj != null) {
				String show = legendObj.optString("show");
				if (!"false".equals(show)) {
					JSONArray legendDataArray = new JSONArray();
					int size = series.size();
					for (int i = 0; i < size; i++) {
						JSONObject obj = series.get(i);
						String name = obj.optString("name");
						legendDataArray.put(name);
					}
					legendObj.put("data", legendDataArray);
				}
			}
		} catch (Exception e) {
			LOG.warn(e.getMessage(), e);
		}
	}

	/**
	 * These values are compared with equals against the "type" of axis options when building
	 * series items and mark line ranges.
	 */
	protected final static String AXIS_TYPE_VALUE = "value";
	protected final static String AXIS_TYPE_CATEGORY = "category";
	protected final static String AXIS_TYPE_TIME = "time";
	protected final static String AXIS_TYPE_LOG = "log";
	
	/**
	 * 根据字段类型获取echarts轴类型 : value 数值轴，适用于连续数据；category 类目轴，适用于离散的类目数据；time 时间轴，适用于连续的时序数据；log
	 * 对数轴。适用于对数数据
	 * 
	 * @return
	 */
	protected String getAxisType(ValueType valueType, String defaultValue) {
		String axisType = null;
		// A null valueType makes this switch throw NullPointerException, which is why the callers
		// above replace null with UNKNOWN first; UNKNOWN and any unlisted type fall to
		// defaultValue.
		switch (valueType) {
		case INTEGER:
		case LONG:
		case DOUBLE:
			axisType = AXIS_TYPE_VALUE;//数值类型
			break;
		case STRING:
			axisType = AXIS_TYPE_CATEGORY;//字符类型
			break;
		case DATE:
		case TIME:
		case DATETIME:
			axisType = AXIS_TYPE_TIME;//时间类型
			break;
		default:
			axisType = defaultValue;
			break;
		}

		return axisType;
	}

	/**
	 * Series and category names use the same label rule, so a merged column alias matches the text
	 * an axis would show for that value.
	 */
	protected final String getSeriesName(List<Integer> seriesFieldIndexs, List<ChartCellData> rowData, List<ChartDataField> columns) {
		return getDisplayName(seriesFieldIndexs, rowData, columns);
	}
	
	protected final String getCategoriesName(List<Integer> xfieldIndexs, List<ChartCellData> rowData, List<ChartDataField> columns) {
		return getDisplayName(xfieldIndexs, rowData, columns);
	}

	protected final List<String> getAxisData(List<Integer> fieldIndexs, BaseChartData data, List<ChartDataField> columns, Boolean removeRepeat) {
		// One label per data row; with removeRepeat only a label's first appearance is kept, found
		// by a linear search of the list so far.
		List<String> categories = new ArrayList<String>();
		for (List<ChartCellData> row : data.getData()) {
			String xlabel = getDisplayName(fieldIndexs, row, columns);
			if(!removeRepeat || (removeRepeat && !categories.contains(xlabel))){
				categories.add(xlabel);	
			}
		}
		
		return categories;
	}

	protected JSONObject buildSeries3DDataItem(Integer zfieldIndex, List<ChartCellData> rowData, int rowIndex, List<ChartDataField> columns, Map<AxisTypeEnum, List<Integer>> fieldIndexMap, JSONObject chartOptions) {
		// By default the item's displayValue carries the x, y and z display texts.
		return buildSeries3DDataItem(zfieldIndex, rowData, rowIndex, columns, fieldIndexMap, chartOptions, true);
	}
	
	protected JSONObject buildSeries3DDataItem(Integer zfieldIndex, List<ChartCellData> rowData, int rowIndex, List<ChartDataField> columns, Map<AxisTypeEnum, List<Integer>> fieldIndexMap, JSONObject chartOptions, boolean showXYZDis) {
		// Only the z column is checked against the row length; a z index past the row throws,
		// while x and y indexes are not checked here.
		if (zfieldIndex >= rowData.size()) {
			throw new QuararixException(CommonErrorCode.RUNTME_FIELD_NOT_EXSIST);
		}
		
		ChartCellData zdata = rowData.get(zfieldIndex);
		DataFormat zformat = columns.get(zfieldIndex).getDataFormat();
		Object zv = getCellValue(zdata, zformat);
		// Missing values and display texts become "-" so every item has a value in each position.
		if(zv == null){
			zv = "-";
		}
		String disZV = getCellDisplayValue(zdata, zformat);
		if(disZV == null){
			disZV = "-";
		}
		
		JSONObject xaxis3D = getAxisFirstOption(chartOptions, "xAxis3D");
		JSONObject yaxis3D = getAxisFirstOption(chartOptions, "yAxis3D");
		JSONObject zaxis3D = getAxisFirstOption(chartOptions, "zAxis3D");
		
		String xaxis3DType = xaxis3D == null ? null : xaxis3D.optString("type");
		String yaxis3DType = yaxis3D == null ? null : yaxis3D.optString("type");
		String zaxis3DType = zaxis3D == null ? null : zaxis3D.optString("type");
		boolean isCategoryX = AXIS_TYPE_CATEGORY.equals(xaxis3DType);
		boolean isCategoryY = AXIS_TYPE_CATEGORY.equals(yaxis3DType);
		boolean isCategoryZ = AXIS_TYPE_CATEGORY.equals(zaxis3DType);
		boolean isValueX = AXIS_TYPE_VALUE.equals(xaxis3DType) || AXIS_TYPE_TIME.equals(xaxis3DType);
		boolean isValueY = AXIS_TYPE_VALUE.equals(yaxis3DType) || AXIS_TYPE_TIME.equals(yaxis3DType);
		boolean isValueZ = AXIS_TYPE_VALUE.equals(zaxis3DType) || AXIS_TYPE_TIME.equals(zaxis3DType);
		
		List<Integer> xfieldIndexs = fieldIndexMap.get(AxisTypeEnum.XAXIS3D);
		int xfieldIndex = xfieldIndexs.get(0);
		ChartCellData xdata = rowData.get(xfieldIndex);
		String xlabel = xdata.getDisplayValue();
		// With several fields on one axis the label joins them the same way getAxisData does, so
		// it can match the axis label list.
		if(xfieldIndexs.size() > 1){
			xlabel = getDisplayName(xfieldIndexs, rowData, columns);
		}
		DataFormat xformat = columns.get(xfieldIndex).getDataFormat();
		Object xv = getCellValue(xdata, xformat);
		if(xv == null){
			xv = "-";
		}
		String disXV = getCellDisplayValue(xdata, xformat);
		if(disXV == null){
			disXV = "-";
		}
		
		int xindex = -1;
		JSONArray xaxis3DData = xaxis3D == null ? null : xaxis3D.optJSONArray("data");
		if(xaxis3DData != null){
			// With deduplicated labels the index is found by matching either the raw value text or
			// the label; otherwise rows map to labels by position, e.g. rowIndex 4 with 3 labels
			// gives index 1.
			if(xaxis3D.optBoolean("noRepeatData", false)){
				for(int i=0; i< xaxis3DData.length(); i++){
					String dv = xaxis3DData.getString(i);
					if(dv.equals(xv.toString()) || dv.equals(xlabel)){
						xindex = i;
						break;
					}
				}
			}else{
				int xlen = xaxis3DData.length();
				xindex = rowIndex % xlen;
			}
			
			// On a category axis with a label list, a row whose label is not found yields null and
			// is skipped by the caller; with no label list the index stays -1 and the item is
			// still built.
			if(xindex == -1 && isCategoryX){
				return null;
			}
		}
		
		List<Integer> yfieldIndexs = fieldIndexMap.get(AxisTypeEnum.YAXIS3D);
		int yfieldIndex = yfieldIndexs.get(0);
		ChartCellData ydata = rowData.get(yfieldIndex);
		String ylabel = ydata.getDisplayValue();
		if(yfieldIndexs.size() > 1){
			ylabel = getDisplayName(yfieldIndexs, rowData, columns);
		}
		DataFormat yformat = columns.get(yfieldIndex).getDataFormat();
		Object yv = getCellValue(ydata, yformat);
		if(yv == null){
			yv = "-";
		}
		
		String disYV = getCellDisplayValue(ydata, yformat);
		if(disYV == null){
			disYV = "-";
		}
		
		int yindex = -1;
		JSONArray yaxis3DData = yaxis3D == null ? null : yaxis3D.optJSONArray("data");
		if(yaxis3DData != null){
			if(yaxis3D.optBoolean("noRepeatData", false)){
				for(int i=0; i< yaxis3DData.length(); i++){
					String dv = yaxis3DData.getString(i);
					if(dv.equals(yv.toString()) || dv.equals(ylabel)){
						yindex = i;
						break;
					}
				}
			}else{
				int ylen = yaxis3DData.length();
				yindex = rowIndex % ylen;
			}
			
			if(yindex == -1 && isCategoryY){
				return null;
			}
		}
		
		int zindex = -1;
		JSONArray zaxis3DData = zaxis3D == null ? null : zaxis3D.optJSONArray("data");
		if(zaxis3DData != null){
			for(int i=0; i< zaxis3DData.length(); i++){
				String dv = zaxis3DData.getString(i);
				// The z index is always found by search, since a category z axis is always
				// deduplicated; no match leaves it at -1 without skipping the item.
				if(dv.equals(zv.toString()) || dv.equals(zdata.getDisplayValue())){
					zindex = i;
					break;
				}
			}
		}
		
		JSONObject dataItem = new JSONObject();
		dataItem.put("rowIndex", rowIndex);
		
		JSONArray values = new JSONArray();
		JSONArray displayValues = new JSONArray();
		displayValues.put(disXV);
		displayValues.put(disYV);
		displayValues.put(disZV);
		
		// All value or time axes take raw values, all category axes take label indexes, and mixed
		// axes choose per axis; an axis of another type such as log still takes the raw value in
		// the mixed branch.
		if(isValueX && isValueY && isValueZ){
			values.put(xv);
			values.put(yv);
			values.put(zv);
		}else if(isCategoryX && isCategoryY && isCategoryZ){
			values.put(xindex);
			values.put(yindex);
			values.put(zindex);
		}else{
			if(isCategoryX){
				values.put(xindex);
			}else{
				values.put(xv);
			}
			if(isCategoryY){
				values.put(yindex);
			}else{
				values.put(yv);
			}
			if(isCategoryZ){
				values.put(zindex);
			}else{
				values.put(zv);
			}
		}
		
		dataItem.put("value", values);
		// displayValue holds all three display texts, or just the z text when showXYZDis is false.
		if(showXYZDis){
			dataItem.put("displayValue", displayValues);
		}else{
			dataItem.put("displayValue", disZV);
		}
		
		return dataItem;
	}
	
	protected JSONObject buildSeriesDataItem(Integer yfieldIndex, List<ChartCellData> rowData, int rowIndex, List<ChartDataField> columns,
			Map<AxisTypeEnum, List<Integer>> fieldIndexMap, JSONObject chartOptions) {
		// By default the item's displayValue is just the y display text.
		return buildSeriesDataItem(yfieldIndex, rowData, rowIndex, columns, fieldIndexMap, chartOptions, false);
	}
	
	/**
	 * 构建数据项
	 * @param yfieldIndex y轴字段在数据源中索引
	 * @param rowData 数据源行数据
	 * @param rowIndex 行号
	 * @param columns 字段列集合
	 * @param fieldIndexMap 坐标轴字段在数据源中的索引
	 * @param chartOptions 图形选项
	 * @param showXYDis 是否输出x、y两个显示值
	 * @return
	 */
	protected JSONObject buildSeriesDataItem(Integer yfieldIndex, List<ChartCellData> rowData, int rowIndex, List<ChartDataField> columns, Map<AxisTypeEnum, List<Integer>> fieldIndexMap, JSONObject chartOptions, boolean showXYDis) {
		JSONObject dataItem = new JSONObject();
		dataItem.put("rowIndex", rowIndex);
		
		ChartCellData ydata = rowData.get(yfieldIndex);
		DataFormat yformat = columns.get(yfieldIndex).getDataFormat();
		Object yv = getCellValue(ydata, yformat);
		if(yv == null){
			yv = "-";
		}

		String disYV = getCellDisplayValue(ydata, yformat);
		if(disYV == null){
			disYV = "-";
		}
		
		// The axes are read from the options written by processXAxis and processYAxis, which is
		// why series must be built after the axes.
		JSONObject xaxis = getAxisFirstOption(chartOptions, "xAxis");
		JSONObject yaxis = getAxisFirstOption(chartOptions, "yAxis");
		
		String xaxisType = xaxis == null ? null : xaxis.optString("type");
		String yaxisType = yaxis == null ? null : yaxis.optString("type");
		boolean isCategoryX = AXIS_TYPE_CATEGORY.equals(xaxisType);
		boolean isCategoryY = AXIS_TYPE_CATEGORY.equals(yaxisType);
		boolean isValueX = AXIS_TYPE_VALUE.equals(xaxisType) || AXIS_TYPE_TIME.equals(xaxisType);
		boolean isValueY = AXIS_TYPE_VALUE.equals(yaxisType) || AXIS_TYPE_TIME.equals(yaxisType);
		
		List<Integer> xfieldIndexs = fieldIndexMap.get(AxisTypeEnum.CATEGORIES);
		int xfieldIndex = xfieldIndexs.get(0);
		ChartCellData xdata = rowData.get(xfieldIndex);
		String xlabel = xdata.getDisplayValue();
		if(xfieldIndexs.size() > 1){
			xlabel = getDisplayName(xfieldIndexs, rowData, columns);
		}
		DataFormat xformat = columns.get(xfieldIndex).getDataFormat();
		Object xv = getCellValue(xdata, xformat);
		if(xv == null){
			xv = "-";
		}
		
		String disXV = getCellDisplayValue(xdata, xformat);
		if(disXV == null){
			disXV = "-";
		}
		
		int xindex = -1;
		JSONArray xaxisData = xaxis == null ? null : xaxis.optJSONArray("data");
		// An x label list is used only when non-empty; if it is empty or absent the index stays -1
		// and the item is still built, even on a category axis.
		if(xaxisData != null && xaxisData.length() > 0){
			if(xaxis.optBoolean("noRepeatData", false)){
				for(int i=0; i< xaxisData.length(); i++){
					String dv = xaxisData.getString(i);
					if(dv.equals(xv.toString()) || dv.equals(xlabel)){
						xindex = i;
						break;
					}
				}
			}else{
				int xlen = xaxisData.length();
				xindex = rowIndex % xlen;
			}
			
			if(xindex == -1 && isCategoryX){
				return null;
			}
		}
		
		int yindex = -1;
		JSONArray yaxisData = yaxis == null ? null : yaxis.optJSONArray("data");
		// The y index is found by searching for the value text or the cell's display text, which
		// works because processYAxis always deduplicates y labels; no match leaves -1.
		if(yaxisData != null){
			for(int i=0; i< yaxisData.length(); i++){
				String dv = yaxisData.getString(i);
				if(dv.equals(yv.toString()) || dv.equals(ydata.getDisplayValue())){
					yindex = i;
					break;
				}
			}
		}
		
		JSONArray values = new JSONArray();
		JSONArray displayValues = new JSONArray();
		displayValues.put(disXV);
		displayValues.put(disYV);
		// The same value rule as in buildSeries3DDataItem applies, here for the two axes x and y.
		if(isValueX && isValueY){
			values.put(xv);
			values.put(yv);
		}else if(isCategoryX && isCategoryY){
			values.put(xindex);
			values.put(yindex);
		}else{
			if(isCategoryX){
				values.put(xindex);
			}else{
				values.put(xv);
			}
			if(isCategoryY){
				values.put(yindex);
			}else{
				values.put(yv);
			}
		}
		
		dataItem.put("value", values);
		if(showXYDis){
			dataItem.put("displayValue", displayValues);
		}else{
			dataItem.put("displayValue", disYV);
		}
		
		return dataItem;
	}
	
	protected JSONObject getAxisFirstOption(JSONObject chartOptions, String axisKey) {
		// Axis options may be one object or an array of objects; for an array the first element is
		// used, and null is returned if neither form is present.
		JSONObject axisOption = chartOptions.optJSONObject(axisKey);
		if(axisOption == null){
			JSONArray axisOptionList = chartOptions.optJSONArray(axisKey);
			if(axisOptionList != null && axisOptionList.length() > 0){
				axisOption = axisOptionList.optJSONObject(0);
			}
		}
		
		return axisOption;
	}

	protected void attachSeriesDataFormat(DataFormat df, AxisTypeEnum axisType,
			JSONObject chartOptions, JSONObject seriesO) {
		JSONObject chart = chartOptions.optJSONObject("chartex");
		if(chart == null){
			chart = new JSONObject();
			chartOptions.put("chartex", chart);
		}
		
		String prefixKey = "numberPrefix";
		String suffixKey = "numberSuffix";
		String decimalKey = "decimals";
		String scaleKey = "numberScaleValue";
		String scaleUnitKey = "numberScaleUnit";
		String formatNumberScaleKey = "formatNumberScale";
		
		String kp = null;
		if(AxisTypeEnum.CATEGORIES.equals(axisType) || AxisTypeEnum.XAXIS.equals(axisType)){
			kp = "x";
		}else if(AxisTypeEnum.SYAXIS.equals(axisType)){
			kp = "s";
			decimalKey = "sDecimals";
		}
		if(kp != null){
			prefixKey = kp + "N" + prefixKey.substring(1);
			suffixKey = kp + "N" + suffixKey.substring(1);
			scaleKey = kp + "N" + scaleKey.substring(1);
			scaleUnitKey = kp + "N" + scaleUnitKey.substring(1);
			formatNumberScaleKey = kp + "F" + formatNumberScaleKey.substring(1);
		}
		
		if(df != null){
			if(!StringUtil.isNullOrEmpty(df.getPrefix())){
				chart.put(prefixKey, df.getPrefix());
			}

			String suffix = df.getSuffix();
			// A non-zero scale is written as its reciprocal with the suffix as the scale unit,
			// e.g. scale 1000 and suffix "K" give 0.001, "K" and "1"; with no suffix the unit is a
			// single space. A plain suffix is written only when the scale is zero, and decimals
			// only when non-negative.
			if(df.getScale() != 0){
				chart.put(scaleKey, 1.0 / df.getScale());
				
				if(StringUtil.isNullOrEmpty(df.getSuffix())){
					suffix = " ";
				}
				chart.put(scaleUnitKey, suffix);
				
				chart.put(formatNumberScaleKey, "1");
			}else if(!StringUtil.isNullOrEmpty(suffix)){
				chart.put(suffixKey, suffix);
			}
			if(df.getDecimal() >= 0){
				chart.put(decimalKey, df.getDecimal());
			}
		}
	}

	protected void processColors(JSONObject chartOptions, ChartDefine chartDefine) {
		// Colour entries that carry a fieldId are moved into that field's series options as color
		// and alpha; the remaining entries keep their order in "colors".
		JSONArray colors = chartOptions.optJSONArray("colors");
		JSONArray newColors = new JSONArray();
		JSONObject fieldColors = new JSONObject();
		
		if(colors != null && colors.length() > 0){
			for(int i=0; i<colors.length(); i++){
				JSONObject color = colors.optJSONObject(i);
				if(color != null && !StringUtil.isNullOrEmpty(color.optString("fieldId"))){
					fieldColors.put(color.optString("fieldId"), color);
				}else{
					newColors.put(colors.opt(i));
				}
			}
			
			List<ChartField> fields = chartDefine.getChartFields();
			// Without chart fields the method returns before writing "colors" back, so field-bound
			// colour entries stay in the list.
			if(fields == null || fields.size() == 0){
				return;
			}
			for(int i=0; i<fields.size(); i++){
				String fid = fields.get(i).getId();
				JSONObject color = fieldColors.optJSONObject(fid);
				
				if(color != null){
					Map<String, Object> seriesO = fields.get(i).getSeriesOptions();
					if(seriesO == null){
						seriesO = new LinkedHashMap<String, Object>();
						fields.get(i).setSeriesOptions(seriesO);
					}
					seriesO.put("color", color.optString("color"));
					seriesO.put("alpha", color.optString("alpha"));
				}
			}
			
			chartOptions.put("colors", newColors);
		}
	}

	protected JSONObject buildAxisExtremes(AxisTypeEnum axisType, JSONObject axisOption, BaseChartData data, ChartDefine chartDefine) {
		// Returns the axis min and max as texts together with flags telling whether each bound
		// comes from a setting that lies outside the data range; settings resolved to numbers are
		// written back into axisOption. An empty result is returned when there are no fields, no
		// rows or no axis option.
		String minKey = null;
		String maxKey = null;
		if(dataFieldsIsEmpty(data) || data.getRowsCount() == 0 || axisOption == null){
			return new JSONObject();
		}
		
		if(AxisTypeEnum.YAXIS.equals(axisType)) {
			// accept is asked about the dual-y combination type, and a builder that handles it
			// reads and writes the primary-axis key names for its y axis.
			if(accept(ChartTypeEnum.DUALYCOMBINATION.toString())){
				minKey = "PYAxisMinValue";
				maxKey = "PYAxisMaxValue";
			}else {
				minKey = "yAxisMinValue";
				maxKey = "yAxisMaxValue";
			}
		} else if (AxisTypeEnum.CATEGORIES.equals(axisType) || AxisTypeEnum.XAXIS.equals(axisType)) {
			minKey = "xAxisMinValue";
			maxKey = "xAxisMaxValue";
		} else if (AxisTypeEnum.SYAXIS.equals(axisType)) {
			minKey = "SYAxisMinValue";
			maxKey = "SYAxisMaxValue";
		} 
		
		Map<AxisTypeEnum, List<Integer>> fieldIndexs = getFieldIndexs(chartDefine.getChartFields(), data);
		boolean isMinSetting = true;//标识符标识
		boolean isMaxSetting = true;
		
		List<Integer> thisTypeFields = fieldIndexs.get(axisType);
		JSONObject maxMinValue = thisTypeFields != null ? getMaxMinValue(thisTypeFields, data) : new JSONObject();
		//如果没有配置，直接返回数据的最小最大值
		if(null == minKey){
			isMinSetting = false;
			isMaxSetting = false;
			maxMinValue.put("isMinSetting", isMinSetting);
			maxMinValue.put("isMaxSetting", isMaxSetting);
			return maxMinValue;
		}
		
		// A bound may be a number, a percentage of the data bound or a column id; e.g. "50%" with
		// a data min of 20 gives 10.0, and a column id gives that column's first-row value.
		String min = axisOption.optString(minKey);
		
		Double dataValue = Double.NaN;
		//百分比处理
		if(min.endsWith("%")){
			dataValue = maxMinValue.optDouble("min");
		}
		
		double seriesValue = getSeriesOptionValue(min, dataValue, data);
		if(!Double.isNaN(seriesValue)){
			axisOption.put(minKey, seriesValue);
		}
		
		String max = axisOption.optString(maxKey);
		Double maxDdataValue = Double.NaN;
		//百分比处理
		if(max.endsWith("%")){
			maxDdataValue = maxMinValue.optDouble("max");
		}
		
		double seriesMaxValue = getSeriesOptionValue(max, maxDdataValue, data);
		
		if(!Double.isNaN(seriesMaxValue)){
			axisOption.put(maxKey, seriesMaxValue);
		}
		
		// A flag is false when its setting is empty, in which case the data bound is used, or when
		// the resolved bound lies inside the data range: a min of 30 with a data min of 20, or a
		// max below the data max.
		String minValue = Double.isNaN(seriesValue) ? min : String.valueOf(seriesValue);
		if(StringUtil.isNullOrEmpty(min)){
			isMinSetting = false;
			minValue = maxMinValue.optString("min");
		}
			
		String maxValue = Double.isNaN(seriesMaxValue) ? max : String.valueOf(seriesMaxValue);
		if(StringUtil.isNullOrEmpty(max)){
			isMaxSetting = false;
			maxValue = maxMinValue.optString("max");
		}
		
		if(!StringUtil.isNullOrEmpty(minValue) && (Double.parseDouble(minValue) > maxMinValue.optDouble("min"))){
			isMinSetting = false;
		}
		if(!StringUtil.isNullOrEmpty(maxValue) && (Double.parseDouble(maxValue) < maxMinValue.optDouble("max"))){
			isMaxSetting = false;
		}
		
		//末尾用于标识是否设置上最大值/最小值
		JSONObject resultJson = new JSONObject();
		resultJson.put("min", minValue);
		resultJson.put("max", maxValue);
		resultJson.put("isMinSetting", isMinSetting);
		resultJson.put("isMaxSetting", isMaxSetting);
		return resultJson;
	}
	
	/**
	 * 获取指定字段索引集的最大值和最小值
	 * @param fieldIndexs 指定字段索引集合（如果为瀑布图时为总计虚拟字段集合）
	 * @param data
	 * @return
	 */
	protected final JSONObject getMaxMinValue(List<Integer> fieldIndexs, BaseChartData data) {
		//瀑布图的最大值为各值累加
		boolean isTotal = accept(ChartTypeEnum.WATERFALL.toString());
		if(dataFieldsIsEmpty(data) || data == null || data.getRowsCount() == 0 || fieldIndexs == null || fieldIndexs.size() == 0){
			return new JSONObject();
		}
		
		Double min = null;
		Double max = null;
		for(Integer index : fieldIndexs){
			DataFormat df = data.getFields().get(index).getDataFormat();
			for(List<ChartCellData> row : data.getData()){
				double v = getDoubleValue(row.get(index), df);
				// Cells that give NaN, such as nulls or text that does not parse, are left out of
				// both bounds; if every cell is skipped the result has no min or max entry.
				if(Double.isNaN(v)){
					continue;
				}
				
				if(min == null){
					min = v;
				} else if(v < min){
					min = v;
				}
				
				if(max == null){
					max = v;
				} else if(isTotal){
					//瀑布图总计块的大小是总计字段集合的值的总和，需要计算总和
					max += v;
				}else if(v > max){
					max = v;
				}
			}
		}
		
		JSONObject r = new JSONObject();
		if(min != null){
			r.put(MIN, min);
		}
		if(max != null){
			r.put(MAX, max);
		}
		
		return r;
	}
	
	/**
	 * 获取单元格的值并转化为double类型
	 * @param cellData 要获取的单元格数据
	 * @param dataFormat 单元格所在字段的数据格式
	 * @return
	 */
	protected final double getDoubleValue(ChartCellData cellData, DataFormat dataFormat) {
		Object v = cellData.getValue();
		// A null value, a missing format or the literal text "null" give NaN; date and time values
		// that are Date objects become their epoch milliseconds.
		if(v == null || dataFormat == null || "null".equals(v)){
			return Double.NaN;
		}
		
		ValueType vtype = dataFormat.getType();
		switch (vtype) {
		case INTEGER:
		case LONG:
		case DOUBLE:
			try {
				return Double.valueOf(v.toString());
			} catch (Exception e) {
				return Double.NaN;
			}
		case DATE:
		case TIME:
		case DATETIME:
			if (v instanceof Date) {
				Long time = ((Date) v).getTime();
				return time.doubleValue();
			} else {
				return Double.parseDouble(v.toString());
			}
		default:
			try {
				return Double.parseDouble(v.toString());
			} catch (Exception e) {
				return Double.NaN;
			}
		}
	}

	protected Double getCellDoubleValue(Integer yfieldIndex, List<ChartCellData> rowData, int rowIndex, List<ChartDataField> columns,
			Map<AxisTypeEnum, List<Integer>> fieldIndexMap) {
		// Returns null for an absent value or one that does not parse as a number, logging the
		// latter, so callers must check for null.
		ChartCellData cellData = rowData.get(yfieldIndex);
		DataFormat yfieldF = columns.get(yfieldIndex).getDataFormat();
		Object v = getCellValue(cellData, yfieldF);
		
		try{
			if(null == v){
				return null;
			}
			
			v = Double.parseDouble(v.toString());
			return (Double)v;
		}catch (Exception e) {
			Logger.getLogger(getClass()).error(StringUtil.getLanguageValue("Cannotbeconvertedtonumericvalue") + ": " + v);
		}
		
		return null;
	}
	
	protected Double getSeriesOptionValue(String optionValue, Double dataValue, BaseChartData data) {
		double seriesValue = Double.NaN;
		// An empty or blank option gives NaN, so the caller leaves the axis setting as is; text
		// that does not parse is read as a percentage of dataValue when it ends in "%", else as a
		// column id whose first-row value is used, and an unknown id is logged and gives NaN.
		if(optionValue == null || optionValue.trim().equals("")){
			//不处理
		} else {
			try {
				seriesValue = Double.parseDouble(optionValue);
			} catch (NumberFormatException e) {
				if(optionValue.endsWith("%")){
					seriesValue = Double.valueOf(optionValue.replace("%", "")) * dataValue / 100;
				}else{
					ChartDataField minField = data.getColumn(optionValue);
					if(minField != null){
						seriesValue = getDoubleValue(data.getCellData(0, optionValue), minField.getDataFormat());
					}else{
						Logger.getLogger(getClass()).error(StringUtil.getLanguageValue("Cannotbeconvertedtonumericvalue") + ": " + optionValue);
					}
				}
			}
		}
		
		return seriesValue;
	}
	
	/**
	 * 获取自定义markLine的x轴的范围值
	 * @param chartOptions
	 * @param data
	 * @param chartDefine
	 * @param fieldIndexs
	 * @param seriesObj
	 * @param chartField
	 * @return
	 */
	protected double[] getCustomMarkLineXAxisRange(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs, JSONObject seriesObj, ChartField chartField) {
		// A category axis spans label positions, e.g. 5 labels give [0, 4]; a value or time axis
		// spans the smallest and largest parseable x value of the first category field, and null
		// comes back when there is none. Any other axis type keeps [0, -1], which the caller
		// rejects.
		double minX = 0;
		double maxX = -1;
		JSONObject xaxis = getAxisFirstOption(chartOptions, "xAxis");
		if(xaxis == null){
			return null;
		}
		
		String xaxisType = xaxis.optString("type");
		boolean isCategoryX = AXIS_TYPE_CATEGORY.equals(xaxisType);
		boolean isValueX = AXIS_TYPE_VALUE.equals(xaxisType) || AXIS_TYPE_TIME.equals(xaxisType);
		
		if(isCategoryX){
			JSONArray axisData = xaxis.optJSONArray("data");
			if(axisData == null){
				return null;
			}
			minX = 0;
			maxX = axisData.length()-1;
		}else if(isValueX){
			Double minXValue = null;
			Double maxXValue = null;
			List<Integer> xfieldIndexs = fieldIndexs.get(AxisTypeEnum.CATEGORIES);
			int xfieldIndex = xfieldIndexs.get(0);
			DataFormat dataFormat = data.getFields().get(xfieldIndex).getDataFormat();
			List<List<ChartCellData>> chartData = data.getData();
			for(int i=0; i<chartData.size(); i++){
				List<ChartCellData> row = chartData.get(i);
				ChartCellData cellData = row.get(xfieldIndex);
				Object xv = getCellValue(cellData, dataFormat);
				if(xv != null){
					try{
						double v = Double.parseDouble(xv.toString());
						if(minXValue == null || v < minXValue){
							minXValue = v;
						}
						if(maxXValue == null || v > maxXValue){
							maxXValue = v;
						} 
					}catch (Exception e) {
					}
				}
			}
			
			if(minXValue == null){
				return null;
			}
			minX = minXValue;
			maxX = maxXValue;
		}
		
		return new double[]{minX, maxX};
	}
}
