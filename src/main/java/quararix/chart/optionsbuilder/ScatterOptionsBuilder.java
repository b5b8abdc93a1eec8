/*
 * Builds JSON options for a scatter chart from tabular chart data. Each row becomes a point whose
 * x comes from the first category column and whose y comes from a value column. Points are grouped
 * into datasets either by the row's series-field value or, with no series field, one dataset per y
 * column. getFieldIndexs from BaseOptionsBuilder maps each axis type to column indexes, and every
 * builder here relies on it. buildXAxis computes axis extremes and trend lines first, then
 * buildCatagories reads xAxisMinValue/xAxisMaxValue from the chart object to lay out date or time
 * labels.
 */
package quararix.chart.optionsbuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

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
import quararix.util.ValueType;

/**
 * 散点图fushionCharts格式化器
 */
public class ScatterOptionsBuilder extends BaseOptionsBuilder {

	/**
	 * Returns true only when chartType equals the SCATTER enum's string form; a null or any other
	 * type gives false.
	 */
	@Override
	public boolean accept(String chartType) {
		if (ChartTypeEnum.SCATTER.toString().equals(chartType)) {
			return true;
		}
		return false;
	}

	/**
	 * Chooses whether nulls become zero: chart.nullShow "1" forces it, "0" disables it, and any
	 * other value keeps defaultNullAsZero. Only y, secondary y, category and z columns are
	 * converted, so series and name columns keep their nulls.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void processNullAsZero(JSONObject chartOptions,
			BaseChartData data, ChartDefine chartDefine,
			boolean defaultNullAsZero) {
		if (data == null || data.getFields() == null
				|| data.getRowsCount() == 0) {
			return;
		}
		boolean null20 = defaultNullAsZero;
		if (chartOptions != null) {
			JSONObject chart = chartOptions.optJSONObject("chart");
			if (chart != null) {
				String nullShow = chart.optString("nullShow");
				if (nullShow == null || nullShow.equals("1")) {
					null20 = true;
				} else if ("0".equals(nullShow)) {
					null20 = false;
				}
			}
		}
		if (null20) {
			List<Integer> fieldsIndex = new ArrayList<Integer>();
			Map<AxisTypeEnum, List<Integer>> fieldIndexMap = getFieldIndexs(
					chartDefine.getChartFields(), data);
			if (fieldIndexMap.get(AxisTypeEnum.YAXIS) != null) {
				fieldsIndex.addAll(fieldIndexMap.get(AxisTypeEnum.YAXIS));
			}
			if (fieldIndexMap.get(AxisTypeEnum.SYAXIS) != null) {
				fieldsIndex.addAll(fieldIndexMap.get(AxisTypeEnum.SYAXIS));
			}
			if (fieldIndexMap.get(AxisTypeEnum.CATEGORIES) != null) {
				fieldsIndex.addAll(fieldIndexMap.get(AxisTypeEnum.CATEGORIES));
			}
			if (fieldIndexMap.get(AxisTypeEnum.ZAXIS) != null) {
				fieldsIndex.addAll(fieldIndexMap.get(AxisTypeEnum.ZAXIS));
			}
			nullAsZero(data, fieldsIndex);
		}
	}

	/**
	 * Writes the "dataset" array. Series mode uses only the first y column; otherwise each y
	 * column is its own dataset covering every row. Returns without output when rows, chart
	 * fields, y columns or category columns are missing.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void buildSeries(JSONObject chartOptions, BaseChartData data,
			ChartDefine chartDefine) {
		String dataKey = "data";
		String nameKey = "seriesName";
		List<ChartField> fields = chartDefine.getChartFields();

		if (data == null || data.getRowsCount() == 0 || fields == null
				|| fields.size() == 0) {
			return;
		}

		List<JSONObject> series = new ArrayList<JSONObject>();

		Map<AxisTypeEnum, List<Integer>> fieldIndexs = getFieldIndexs(fields, data);
		List<Integer> xfieldIndexs = fieldIndexs.get(AxisTypeEnum.CATEGORIES);
		List<Integer> seriesFieldIndexs = fieldIndexs.get(AxisTypeEnum.SERIES);
		List<Integer> yfieldIndexs = fieldIndexs.get(AxisTypeEnum.YAXIS);
		if (yfieldIndexs == null || yfieldIndexs.size() == 0
				|| xfieldIndexs == null || xfieldIndexs.size() == 0) {
			return;
		}

		// 带序列的数据格式化
		if (seriesFieldIndexs != null && seriesFieldIndexs.size() > 0) {
			List<String> seriesNames = new ArrayList<String>();
			Map<String, Integer> seriesMap = new HashMap<String, Integer>();

			// First pass gives each distinct series name an index in first-seen order, e.g. rows
			// with series A, B, A map A→0 and B→1.
			for (List<ChartCellData> rowData : data.getData()) {
				String seriesName = getSeriesName(seriesFieldIndexs, rowData,
						data.getFields());
				if (!seriesNames.contains(seriesName)) {
					seriesNames.add(seriesName);
					JSONObject sjsonObject = new JSONObject();
					sjsonObject.put(nameKey, seriesName);
					seriesMap.put(seriesName, seriesNames.size() - 1);
				}
			}

			int seriesSize = seriesNames.size();

			// Datasets are created up front so the second pass can append to them by index.
			for (int seriesIndex = 0; seriesIndex < seriesSize; seriesIndex++) {
				JSONObject seriesO = new JSONObject();
				JSONArray sdata = new JSONArray();
				seriesO.put(nameKey, seriesNames.get(seriesIndex));
				seriesO.put(dataKey, sdata);
				series.add(seriesO);
			}

			int rowIndex = 0;
			for (List<ChartCellData> rowData : data.getData()) {
				// The lookup always succeeds because both passes derive the name with the same
				// getSeriesName call on the same rows.
				Integer seriesIndex = seriesMap.get(getSeriesName(
						seriesFieldIndexs, rowData, data.getFields()));
				JSONObject seriesItem = series.get(seriesIndex);
				JSONArray sdata = seriesItem.optJSONArray(dataKey);

				JSONObject linkObject = getLinkObject(rowIndex, seriesIndex, -1,
						seriesItem.optString(nameKey), null, chartOptions,
						data, chartDefine);
				sdata.put(buildSeriesDataItem(yfieldIndexs.get(0), rowData,
						rowIndex, data.getFields(), fieldIndexs, linkObject,
						chartOptions));

				// Formats are reattached on every row of a series, but each call passes the same
				// column formats, so the result per series is unchanged.
				attachSeriesDataFormat(
						data.getFields().get(yfieldIndexs.get(0)).getDataFormat(),
						AxisTypeEnum.YAXIS, chartOptions, seriesItem);
				attachSeriesDataFormat(
						data.getFields().get(xfieldIndexs.get(0)).getDataFormat(),
						AxisTypeEnum.CATEGORIES, chartOptions, seriesItem);

				rowIndex++;
			}
		} else {
			// Without a series field, the link's series index is always 0 and the series name is
			// the y column's alias.
			for (int yi = 0; yi < yfieldIndexs.size(); yi++) {
				JSONObject seriesO = new JSONObject();
				List<JSONObject> sdata = new ArrayList<JSONObject>();
				String seriesName;
				ChartDataField cdf = data.getFields().get(yfieldIndexs.get(yi));
				ChartField cf = getChartField(fields, cdf);
				seriesName = cdf.getAlias();
				seriesO.put(nameKey, seriesName);
				int rowIndex = 0;
				for (List<ChartCellData> rowData : data.getData()) {
					JSONObject linkObject = getLinkObject(rowIndex, 0, -1,
							seriesName, null, chartOptions, data, chartDefine);
					sdata.add(buildSeriesDataItem(yfieldIndexs.get(yi), rowData,
							rowIndex, data.getFields(), fieldIndexs, linkObject,
							chartOptions));
					rowIndex++;
				}
				seriesO.put(dataKey, sdata);

				// The y format is attached under the chart field's own axis type, so a
				// secondary-axis column keeps its axis.
				attachSeriesDataFormat(cdf.getDataFormat(),
						cf.getAxisType(), chartOptions, seriesO);
				attachSeriesDataFormat(
						data.getFields().get(xfieldIndexs.get(0)).getDataFormat(),
						AxisTypeEnum.CATEGORIES, chartOptions, seriesO);
				series.add(seriesO);
			}
		}
		// series is never null here; an empty list leaves any existing "dataset" entry untouched.
		if (series != null && series.size() > 0) {
			chartOptions.put("dataset", series);
		}
	}

	/**
	 * Builds one point from a row. A null raw or display value is stored as a JSON null object, so
	 * each point has "y", "x" and their display keys. Assumes a category column exists, which
	 * callers check first.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected JSONObject buildSeriesDataItem(Integer yfieldIndex,
			List<ChartCellData> rowData, int rowIndex,
			List<ChartDataField> columns,
			Map<AxisTypeEnum, List<Integer>> fieldIndexMap, JSONObject linkObject,
			JSONObject chartOptions) {
		ChartCellData cellData = rowData.get(yfieldIndex);
		DataFormat yfieldF = columns.get(yfieldIndex).getDataFormat();
		Object v = getCellValue(cellData, yfieldF);
		String disV = getCellDisplayValue(cellData, yfieldF);

		Integer xfieldIndex = fieldIndexMap.get(AxisTypeEnum.CATEGORIES).get(0);
		ChartCellData xcellData = rowData.get(xfieldIndex);
		DataFormat xfieldF = columns.get(xfieldIndex).getDataFormat();
		Object xvalue = getCellValue(xcellData, xfieldF);
		String xdisValue = getCellDisplayValue(xcellData, xfieldF);

		JSONObject dataItem = new JSONObject();
		dataItem.put("y", v == null ? new JSONObject(true) : v);
		dataItem.put("yDisplayValue", disV == null ? new JSONObject(true) : disV);
		dataItem.put("yName",columns.get(yfieldIndex).getAlias());
		
		dataItem.put("x", xvalue == null ? new JSONObject(true) : xvalue);
		dataItem.put("xDisplayValue", xdisValue == null ? new JSONObject(true) : xdisValue);
		dataItem.put("xName",columns.get(xfieldIndex).getAlias());
		
		// Name columns are optional; when present, their joined display name fills both
		// "displayValue" and "name".
		List<Integer> nameFields = fieldIndexMap.get(AxisTypeEnum.NAME);
		String displayValue = "";
		if (nameFields != null && nameFields.size() > 0) {
			displayValue = getDisplayName(nameFields, rowData, columns);
			dataItem.put("displayValue", displayValue);
			dataItem.put("name", displayValue);
		}
		dataItem.put("rowIndex", rowIndex);
		// The link gets Base64 copies of the y value and its display text. String concatenation
		// turns a null y into the text "null" before encoding.
		if (linkObject != null && !linkObject.isNullObject()) {
			linkObject.put("y", BaseOptionsBuilder.getBASE64Str(v + ""));
			linkObject.put("yDisplayValue", BaseOptionsBuilder.getBASE64Str(disV));
			dataItem.put("link", processLinkObjectToString(linkObject));
		}
		return dataItem;
	}

	/**
	 * Order matters: trend lines need the computed extremes in valueObj, and the extremes are
	 * rebuilt only when the user fixed at most one of min and max.
	 */
	protected void buildXAxis(JSONObject chartOptions, BaseChartData data,
			ChartDefine chartDefine) {
		if ( dataFieldsIsEmpty(data)){
			return ;
		}
		JSONObject valueObj = buildAxisExtremes(AxisTypeEnum.CATEGORIES,
				chartOptions.optJSONObject("chart"), data, chartDefine);

		buildTrendLines(chartOptions.optJSONObject("vTrendLines"), data,
				chartDefine, valueObj);

		boolean isMinSetting = valueObj.optBoolean("isMinSetting");
		boolean isMaxSetting = valueObj.optBoolean("isMaxSetting");
		if (!isMinSetting || !isMaxSetting) {
			super.reBuildAxisExtremes(AxisTypeEnum.CATEGORIES,
					chartOptions.optJSONObject("chart"),
					chartOptions.optJSONObject("vTrendLines"), valueObj);
		}

		// 根据other里的参数numVDivlines调整x轴分割线
		buildCatagories(chartOptions, data, chartDefine);

	}

	/**
	 * Adds evenly spaced x-axis labels only for DATE, DATETIME or TIME category columns; numeric
	 * and other types return without categories. num is the padding in milliseconds added outside
	 * the data range when no limit is configured. It is one day by default (DATETIME), 500000000
	 * for DATE, and ten minutes for TIME.
	 */
	@SuppressWarnings("rawtypes")
	protected void buildCatagories(JSONObject chartOptions, BaseChartData data,
			ChartDefine chartDefine) {

		List<ChartField> fields = chartDefine.getChartFields();

		if (data == null || data.getRowsCount() == 0 || fields == null
				|| fields.size() == 0) {
			return;
		}

		Map<AxisTypeEnum, List<Integer>> fieldIndexMap = getFieldIndexs(fields, data);
		List<Integer> xfieldIndexs = fieldIndexMap.get(AxisTypeEnum.CATEGORIES);
		if (xfieldIndexs == null || xfieldIndexs.size() == 0) {
			return;
		}

		List<ChartDataField> columns = data.getFields();

		Integer xfieldIndex = xfieldIndexs.get(0);
		DataFormat xfieldF = columns.get(xfieldIndex).getDataFormat();
		ValueType vtype = xfieldF.getType();

		boolean isContinue = true;
		String formatStr = "";
		int num = 24 * 60 * 60 * 1000;
		switch (vtype) {
		case DATE:
			formatStr = "yyyy-MM-dd";
			num = 500000000;
			break;
		case DATETIME:
			formatStr = "yyyy-MM-dd HH:mm:ss";
			break;
		case TIME:
			formatStr = "HH:mm:ss";
			num = 10 * 60 * 1000;
			break;
		default:
			isContinue = false;
		}

		if (!isContinue) {
			return;
		}

		JSONArray category = new JSONArray();
		JSONObject chart = chartOptions.optJSONObject("chart");
		Object xaxisMinValue = chart.opt("xAxisMinValue");
		// With no configured minimum, the first row's x value minus the padding is used. This
		// assumes rows are sorted ascending and the cell value is a Long, and the result is stored
		// back on the chart.
		if (xaxisMinValue == null) {
			List<ChartCellData> firstRowData = data.getData().get(0);
			ChartCellData firstCellData = firstRowData.get(xfieldIndex);
			xaxisMinValue = getCellValue(firstCellData, xfieldF);
			xaxisMinValue = (Long) xaxisMinValue - num;
			chart.put("xAxisMinValue", xaxisMinValue);
		} else {
			// A configured limit is read as a Double and rounded to a long, so both branches yield
			// Long values for the arithmetic below.
			xaxisMinValue = Math.round((Double) xaxisMinValue);
		}

		Object xaxisMaxValue = chart.opt("xAxisMaxValue");
		if (xaxisMaxValue == null) {
			List<ChartCellData> lastRowData = data.getData().get(
					data.getData().size() - 1);
			ChartCellData lastCellData = lastRowData.get(xfieldIndex);
			xaxisMaxValue = getCellValue(lastCellData, xfieldF);
			xaxisMaxValue = (Long) xaxisMaxValue + num;
			chart.put("xAxisMaxValue", xaxisMaxValue);
		} else {
			xaxisMaxValue = Math.round((Double) xaxisMaxValue);
		}

		String other = chartOptions.optString("other");
		if (StringUtil.isNullOrEmpty(other)) {
			other = "{}";
		}
		// Extra options come from the JSON string in "other"; an empty string is treated as an
		// empty object so parsing does not fail.
		JSONObject otherOptions = JSONObject.fromString(other);
		JSONObject chartex = otherOptions.optJSONObject("chart");

		int numVDivlines = 5;
		if (chartex != null) {
			if (chartex.opt("numVDivlines") != null) {
				numVDivlines = (Integer) chartex.opt("numVDivlines");
			}
		}
		// Two is added so the labels include both ends: the default 5 gives 7 labels and 6
		// intervals.
		numVDivlines += 2;

		// Integer division drops the remainder, so the last label can fall slightly short of the
		// maximum. Example: min 0, max 600000, 7 labels gives a step of 100000 and labels at 0,
		// 100000 … 600000.
		Long tempValue = (Long) xaxisMaxValue - (Long) xaxisMinValue;
		Long temp = tempValue / (numVDivlines - 1);
		Long xvalue = (Long) xaxisMinValue;

		for (int i = 0; i < numVDivlines; i++) {
			JSONObject categoryItem = new JSONObject();
			categoryItem.put("x", xvalue == null ? new JSONObject(true) : xvalue);
			// The raw offset of GMT+8 is subtracted from the timestamp before it is formatted with
			// the JVM's default zone.
			long displayValue = xvalue - TimeZone.getTimeZone("GMT+8").getRawOffset();
			java.util.Date displayDate = new java.util.Date(displayValue);
			java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(
					formatStr);
			String dateStr = format.format(displayDate);
			categoryItem.put("label", dateStr);
			// Only inner labels request a vertical line; the first and last sit on the plot edges.
			if (i > 0 && i != numVDivlines - 1) {
				categoryItem.put("showverticalline", "1");
			}
			category.put(categoryItem);
			xvalue = xvalue + temp;
		}

		JSONObject categoryObj = new JSONObject();
		categoryObj.put("category", category);
		chartOptions.put("categories", categoryObj);
	}

}
