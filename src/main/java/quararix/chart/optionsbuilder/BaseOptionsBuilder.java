/*
 * Turns a stored chart definition and tabular query data into the JSON options object that the
 * chart front end renders, for category/value charts such as line, column and pie. build parses
 * the definition's JSON and runs a fixed pipeline over that one object: common attributes and null
 * handling, theme colours, row limits/sorting/percent settings, series and categories, the field
 * list, axis bounds and trend zones, and optional rounded axis limits. Each step reads keys
 * (chartex, chart, colors, trendLines) that earlier steps may have created or rewritten, so the
 * call order matters. Several steps also change the passed BaseChartData or the definition's
 * ChartField objects in place, for example mergeData replacing the row list.
 */
package quararix.chart.optionsbuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.chart.ChartErrorCode;
import quararix.chart.ChartService;
import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.data.DataFormat;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.ChartField;
import quararix.chart.define.ChartTypeEnum;
import quararix.chart.repository.ChartColors;
import quararix.config.ISystemConfig;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.ValueType;

/**
 * 折线图、柱形图、饼图
 */
public abstract class BaseOptionsBuilder extends AbstractOptionsBuilder {

	/**
	 * The order of steps is load-bearing: processChartAttrbs ensures chartex and chart exist and
	 * stamps the chartId that getLinkObject copies into links, processData sorts and limits rows
	 * before buildSeries turns them into points, and buildYAxis writes explicit axis bounds that
	 * processProperLimit later reads and rounds.
	 */
	@Override
	public JSONObject build(ChartDefine chartDefine, BaseChartData data) {
		// Parses the stored definition text into a new JSON object, so every later step mutates
		// this per-call object rather than the ChartDefine's text.
		JSONObject chartOptions = JSONObject.fromString(chartDefine.getChartDefine());
		processChartAttrbs(chartOptions, data, chartDefine);
		processSysColors(chartOptions, chartDefine);
		processData(chartOptions, data, chartDefine);
		buildSeries(chartOptions, data, chartDefine);
		buildFieldList(chartOptions, data, chartDefine);
		buildXAxis(chartOptions, data, chartDefine);
		buildYAxis(chartOptions, data, chartDefine);
		processProperLimit(chartOptions, data, chartDefine);
		// dataProcessing is an input-only block already consumed by processData; it is dropped so
		// it does not appear in the rendered options.
		chartOptions.remove("dataProcessing");
		chartOptions = processOtherOptions(chartOptions);
		return chartOptions;
	}

	/**
	 * Builds the options as usual and then overrides the size; width and height are applied
	 * independently and only when positive. Example: width 800, height 0 writes chart.width = 800
	 * and leaves any height from the definition untouched.
	 */
	@Override
	public JSONObject build(ChartDefine chartDefine, BaseChartData data, int width, int height) {
		JSONObject options = build(chartDefine, data);
		if (width > 0 || height > 0) {
			JSONObject chart = options.optJSONObject("chart");
			if (chart == null) {
				chart = new JSONObject();
				options.put("chart", chart);
			}
			if (width > 0) {
				chart.put("width", width);
			}
			if (height > 0) {
				chart.put("height", height);
			}

		}
		return options;
	}

	/**
	 * Ensures every chart field of the definition appears once, by id, in a field list carrying
	 * id, alias and axisType. If the options already contain a top-level fieldList, missing fields
	 * are appended to that same array and chartDatas is not given a copy; otherwise a new list is
	 * built and stored as chartDatas.fieldList. Example: definition fields a and b, top-level
	 * fieldList holding a, so only b is appended to the top-level array.
	 */
	protected void buildFieldList(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine) {
		JSONObject chartDatas = chartOptions.optJSONObject("chartDatas");
		if (chartDatas == null) {
			chartDatas = new JSONObject();
			chartOptions.put("chartDatas", chartDatas);
		}

		JSONArray fieldList = chartOptions.optJSONArray("fieldList");
		if (fieldList == null) {
			fieldList = new JSONArray();
		}
		// Matching is by id only, so an entry already present keeps its own alias and axisType
		// even if the definition's values differ.
		List<ChartField> chartFileds = chartDefine.getChartFields();
		for (ChartField chartField : chartFileds) {
			boolean found = false;
			for (int i = 0; i < fieldList.length(); i++) {
				JSONObject jsonField = fieldList.getJSONObject(i);
				String jsonFieldId = jsonField.optString("id");
				if (StringUtil.equals(jsonFieldId, chartField.getId())) {
					found = true;
					break;
				}
			}
			if (!found) {
				JSONObject jsonField = new JSONObject();
				jsonField.put("id", chartField.getId());
				jsonField.put("alias", chartField.getAlias());
				jsonField.put("axisType", chartField.getAxisType());
				fieldList.put(jsonField);
			}
		}
		if (!chartOptions.has("fieldList")) {
			chartDatas.put("fieldList", fieldList);
		}
	}

	/**
	 * Applies only the attributes common to all charts, with null data, for callers that need the
	 * chart settings without any rows.
	 */
	@Override
	public JSONObject processChartAttrbsOnly(ChartDefine chartDefine) {
		JSONObject chartOptions = JSONObject.fromString(chartDefine.getChartDefine());

		processChartAttrbs(chartOptions, null, chartDefine);
		return chartOptions;

	}

	/**
	 * 处理所有图形共有的属性
	 * 
	 * @param chartOptions
	 * @param data
	 * @param chartDefine
	 */
	protected void processChartAttrbs(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine) {
		// Ensures chartex and chart objects exist, stamps the chart type and a fresh chartId,
		// optionally embeds the whole data object, and then converts null Y values to zero unless
		// chart.nullShow says otherwise.
		chartOptions = processOtherOptions(chartOptions, false);
		JSONObject chartEx = chartOptions.optJSONObject("chartex");
		if (chartEx == null) {
			chartEx = new JSONObject();
			chartOptions.put("chartex", chartEx);
		}
		// A new id is generated on every build; getLinkObject copies it into each point's click
		// link.
		chartEx.put("chartId", UUIDGenerator.generate());
		JSONObject chart = chartOptions.optJSONObject("chart");
		if (chart == null) {
			chart = new JSONObject();
			chartOptions.put("chart", chart);
		}
		chart.put("type", chartDefine.getChartType());
		chart.put("unescapeLinks", "0");
		// When chartex.allFieldsData is true, the complete data object is serialized into the
		// options under allFieldsData.
		boolean isGetAllData = chartEx.optBoolean("allFieldsData");
		if (isGetAllData) {
			chartOptions.put("allFieldsData", JSONObject.fromObject(data));
		}
		// true is the default here, so nulls on value axes become zero unless the definition sets
		// nullShow to "0".
		boolean defaultNullAsZero = true;
		processNullAsZero(chartOptions, data, chartDefine, defaultNullAsZero);
	}

	/**
	 * Resolves whether null Y values should be plotted as zero: chart.nullShow "1" (or null) turns
	 * it on, "0" turns it off, and any other text keeps the caller's default. Only columns mapped
	 * to the primary or secondary Y axis are passed to nullAsZero; category and series columns are
	 * left as they are.
	 */
	protected void processNullAsZero(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine,
			boolean defaultNullAsZero) {
		boolean null20 = defaultNullAsZero;
		if (dataFieldsIsEmpty(data)) {
			return;
		}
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
			Map<AxisTypeEnum, List<Integer>> fieldIndexMap = getFieldIndexs(chartDefine.getChartFields(), data);
			if (fieldIndexMap.get(AxisTypeEnum.YAXIS) != null) {
				fieldsIndex.addAll(fieldIndexMap.get(AxisTypeEnum.YAXIS));
			}
			if (fieldIndexMap.get(AxisTypeEnum.SYAXIS) != null) {
				fieldsIndex.addAll(fieldIndexMap.get(AxisTypeEnum.SYAXIS));
			}
			// 把Y轴的null值转换成为0
			nullAsZero(data, fieldsIndex);
		}
	}

	protected void processData(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine) {
		// 是否取系统参数的条数值
		boolean needCalcTop = true;
		// A chartex.chartDataRows value other than "system" means the definition controls the row
		// count itself, so the system limit below is skipped; a missing key or "system" keeps it.
		JSONObject chartEx = chartOptions.optJSONObject("chartex");
		if (null != chartEx && !chartEx.isNullObject() && !chartEx.isEmpty() && chartEx.has("chartDataRows")) {
			String chartDataRows = chartEx.getString("chartDataRows");
			if (null != chartDataRows && !chartDataRows.equals("system")) {
				needCalcTop = false;
			}
		}
		if (needCalcTop) {
			// 系统配置的图表数据条数
			int systemMaxChartData = 100;
			// The limit comes from the FUSION_CHART_MAXROW system setting, falling back to 100
			// when the setting or its value is absent; a non-numeric value makes Integer.parseInt
			// throw and aborts the build.
			ISystemConfig config = ChartService.getInstance().getSystemConfigService()
					.getSystemConfig("FUSION_CHART_MAXROW");
			if (config != null) {
				String cvalue = config.getValue();
				if (!StringUtil.isNullOrEmpty(cvalue)) {
					systemMaxChartData = Integer.parseInt(cvalue);
				}
			}

			// Rows are only cut when there are more than the limit. Example: 250 rows with no
			// setting gives topN(100); 80 rows are left alone.
			if (data.getData().size() > systemMaxChartData) {
				topN(systemMaxChartData, data);
			}
		}

		Object dataProcObject = chartOptions.opt("dataProcessing");
		// Sorting and percent settings need both data columns and a non-blank dataProcessing
		// entry; without them only the row limit above has been applied.
		if (dataFieldsIsEmpty(data) || dataProcObject == null || dataProcObject.toString().trim().equals("")) {
			return;
		}
		JSONObject dataProc = chartOptions.getJSONObject("dataProcessing");
		JSONObject sortJsonObj = dataProc.optJSONObject("sort");
		if (sortJsonObj != null) {
			// Sorting runs only when sort.enableSort is true; the sort type falls back to "ASC",
			// and the optional topN is applied after sorting, so it limits the sorted rows, with
			// zero or negative values skipping it.
			if (sortJsonObj.optBoolean("enableSort")) {
				String sortField = sortJsonObj.optString("sortField");
				String sortType = sortJsonObj.optString("sortType");
				if (sortField == null) {
					return;
				}
				if (sortType == null) {
					sortType = "ASC";
				}
				sortData(sortField, sortType, data);

				int topN = sortJsonObj.optInt("topN");
				if (topN > 0) {
					topN(topN, data);
				}
			}
		}
		// Only these four percent settings are copied, and only those present in
		// dataProcessing.percent; they land in chartex, which is created when absent.
		String[] keys = { "showPercent", "percentValueType", "showInDataLable", "showPercentPosition" };

		JSONObject percentDefine = dataProc.optJSONObject("percent");
		if (percentDefine != null) {
			JSONObject percentOption = new JSONObject();
			if (chartOptions.optJSONObject("chartex") == null) {
				chartOptions.put("chartex", percentOption);
			} else {
				percentOption = chartOptions.optJSONObject("chartex");
			}
			for (String key : keys) {
				Object v = percentDefine.opt(key);
				if (v != null) {
					percentOption.put(key, v);
				}
			}
		}

	}

	/**
	 * Builds the dataset and categories from the rows in one of two modes. Without a series
	 * column, each primary and secondary Y field becomes a series with one point per row and one
	 * category label per row. With both a series and a Y column, rows are first merged by category
	 * and series, each distinct series value becomes a series, each distinct category a slot, and
	 * points fill the slots. Nothing is written when required axes are missing.
	 */
	protected void buildSeries(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine) {
		final String dataKey = "data";
		final String nameKey = "seriesName";
		List<ChartField> fields = chartDefine.getChartFields();
		// Returning here leaves no dataset or categories in the options.
		if (dataFieldsIsEmpty(data) || data == null || data.getRowsCount() == 0 || fields == null
				|| fields.size() == 0) {
			return;
		}
		List<JSONObject> series = new ArrayList<JSONObject>();
		Map<AxisTypeEnum, List<Integer>> fieldIndexs = getFieldIndexs(fields, data);
		List<Integer> xfieldIndexs = fieldIndexs.get(AxisTypeEnum.CATEGORIES);
		List<Integer> seriesFieldIndexs = fieldIndexs.get(AxisTypeEnum.SERIES);
		List<Integer> yfieldIndexs = fieldIndexs.get(AxisTypeEnum.YAXIS);
		List<Integer> rightYFieldIndexs = fieldIndexs.get(AxisTypeEnum.SYAXIS);

		// 添加x轴的数据
		String chartType = chartDefine.getChartType();
		// For BAR charts the two error codes are swapped, so a missing category field is reported
		// with the Y-field code and a missing Y field with the X-field code.
		boolean isBar = ChartTypeEnum.BAR.toString().equals(chartType);
		// mustHasAxis demands a category field for every listed chart type except GAUGE; without
		// one a warning is logged and no series are built.
		if (mustHasAxis(AxisTypeEnum.CATEGORIES, chartType)) {
			if (xfieldIndexs == null || xfieldIndexs.size() == 0) {
				String message = isBar ? ChartErrorCode.YFIELD_CANNOT_BE_NULL.toString()
						: ChartErrorCode.XFIELD_CANNOT_BE_NULL.toString();
				LOG.warn(message);
				return;
			}
			// If no entry of the field list has axisType "categories", the first category field is
			// inserted at position 0 and the others move one place right. Example: [y1, y2]
			// becomes [cat, y1, y2]; the loop copies from the end so no entry is overwritten
			// before it is moved.
			JSONArray fieldArray = chartOptions.getJSONObject("chartDatas").getJSONArray("fieldList");
			boolean categoriesOK = false;
			for (int i = 0; i < fieldArray.length(); i++) {
				if (fieldArray.getJSONObject(i).getString("axisType").equalsIgnoreCase("categories")) {
					categoriesOK = true;
				}
			}
			if (!categoriesOK) {
				ChartField cfield = fields.get(xfieldIndexs.get(0));
				JSONObject categoriesAxis = new JSONObject();
				categoriesAxis.put("id", cfield.getId());
				categoriesAxis.put("alias", cfield.getAlias());
				categoriesAxis.put("axisType", "categories");
				for (int i = fieldArray.length(); i > 0; i--) fieldArray.put(i, fieldArray.get(i - 1));
				fieldArray.put(0, categoriesAxis);
			}
		}
		// 添加y轴的数据
		if (mustHasAxis(AxisTypeEnum.YAXIS, chartType)) {
			// The listed chart types also require at least one primary Y field; without one the
			// method stops after logging.
			if (yfieldIndexs == null || yfieldIndexs.size() == 0) {
				String message = isBar ? ChartErrorCode.XFIELD_CANNOT_BE_NULL.toString()
						: ChartErrorCode.YFIELD_CANNOT_BE_NULL.toString();
				LOG.warn(message);
				return;
			}
		}

		// Filled by whichever branch runs; it is read again at the end only when series were
		// produced.
		List<String> categories = null;

		// The per-field mode is used whenever a series column or a primary Y column is missing; it
		// still needs at least one primary or secondary Y field, otherwise no series are produced.
		if (seriesFieldIndexs == null || yfieldIndexs == null || seriesFieldIndexs.size() <= 0
				|| yfieldIndexs.size() <= 0) {
			if ((yfieldIndexs != null && yfieldIndexs.size() > 0)
					|| (rightYFieldIndexs != null && rightYFieldIndexs.size() > 0)) {
				// Must run before attachOtherSeriesOptions below, because it moves field-specific
				// colours from the colors array into each field's series options.
				processColors(chartOptions, chartDefine);
				// Duplicates are kept here, so categories.get(rowIndex) is the label of the same
				// row that produces each point.
				categories = getCategories(xfieldIndexs, data, data.getFields(), false);
				List<Integer> allYFieldIndexs = new ArrayList<Integer>();
				// Only the first primary-Y field and the first secondary-Y field supply number
				// formatting, since the formats are written as chart-level keys shared by all
				// series on that axis.
				List<Integer> formatFiledIndexs = new ArrayList<Integer>();
				if (yfieldIndexs != null && yfieldIndexs.size() > 0) {
					allYFieldIndexs.addAll(yfieldIndexs);
					formatFiledIndexs.add(yfieldIndexs.get(0));
				}
				if (rightYFieldIndexs != null && rightYFieldIndexs.size() > 0) {
					allYFieldIndexs.addAll(rightYFieldIndexs);
					formatFiledIndexs.add(rightYFieldIndexs.get(0));
				}
				for (int index : formatFiledIndexs) {
					ChartDataField cdf = data.getFields().get(index);
					ChartField cf = getChartField(fields, cdf);
					attachSeriesDataFormat(cdf.getDataFormat(), cf.getAxisType(), chartOptions, null);
				}
				// Primary Y fields come first, then secondary ones, and the position yi doubles as
				// the series index passed to the link builder.
				for (int yi = 0; yi < allYFieldIndexs.size(); yi++) {
					JSONObject seriesO = new JSONObject();
					ChartDataField cdf = data.getFields().get(allYFieldIndexs.get(yi));
					ChartField cf = getChartField(fields, cdf);
					String seriesName = cdf.getAlias();
					seriesO.put(nameKey, seriesName);
					List<JSONObject> sdata = new ArrayList<JSONObject>();
					int rowIndex = 0;
					for (List<ChartCellData> row : data.getData()) {
						// In this mode the category index of the link is the row index, because
						// each row is its own category.
						JSONObject linkObject = getLinkObject(rowIndex, yi, rowIndex, seriesName,
								categories.get(rowIndex), chartOptions, data, chartDefine);
						sdata.add(buildSeriesDataItem(allYFieldIndexs.get(yi), row, rowIndex, data.getFields(),
								fieldIndexs, linkObject, chartOptions));
						rowIndex++;
					}
					seriesO.put(dataKey, sdata);
					attachOtherSeriesOptions(seriesO, cf);
					series.add(seriesO);
				}
				// 添加属性表格的数据
				buildAttrGrid(chartOptions, data, chartDefine);
			}

		} else {
			// Merging makes each category/series pair a single row, summing numeric columns, so
			// every pair maps to exactly one slot below; mergeData replaces the rows of this same
			// data object.
			data = mergeData(chartDefine, data);
			// With removeRepeat true the categories are distinct and in first-seen order, which
			// fixes the slot order of every series.
			categories = getCategories(xfieldIndexs, data, data.getFields(), true);
			List<String> seriesNames = new ArrayList<String>();
			Map<String, Integer> seriesMap = new HashMap<String, Integer>();
			Map<String, Integer> categoriesMap = new HashMap<String, Integer>();
			// Series names are collected in first-seen order, and seriesMap records each name's
			// position in that order.
			for (List<ChartCellData> row : data.getData()) {
				String seriesName = getSeriesName(seriesFieldIndexs, row, data.getFields());
				if (!seriesNames.contains(seriesName)) {
					seriesNames.add(seriesName);
					JSONObject sjsonObject = new JSONObject();
					sjsonObject.put(nameKey, seriesName);
					seriesMap.put(seriesName, seriesNames.size() - 1);
				}
			}
			int seriesSize = seriesNames.size();
			int categoriesSize = categories.size();
			for (int ci = 0; ci < categoriesSize; ci++) {
				categoriesMap.put(categories.get(ci), ci);
			}
			// Every series starts with one null slot per category, so a series missing a category
			// keeps a null there. Example: categories Jan, Feb, Mar and series A with rows only
			// for Jan and Mar give A's data [point, null, point].
			for (int seriesIndex = 0; seriesIndex < seriesSize; seriesIndex++) {
				JSONObject seriesO = new JSONObject();
				JSONArray sdata = new JSONArray();
				for (int cgoriesIndex = 0; cgoriesIndex < categoriesSize; cgoriesIndex++) {
					sdata.put((String) null);
				}
				seriesO.put(nameKey, seriesNames.get(seriesIndex));
				seriesO.put(dataKey, sdata);
				series.add(seriesO);
			}
			// 查找字段格式
			ChartField cf = getChartField(fields, data.getFields().get(yfieldIndexs.get(0)));
			int rowIndex = 0;
			for (List<ChartCellData> row : data.getData()) {
				// Both lookups always find an entry because seriesMap and categoriesMap were built
				// from these same merged rows with the same naming functions.
				Integer seriesIndex = seriesMap.get(getSeriesName(seriesFieldIndexs, row, data.getFields()));
				String categoryName = getCategoriesName(xfieldIndexs, row, data.getFields());
				Integer categoriesIndex = categoriesMap.get(categoryName);
				JSONObject seriesItem = series.get(seriesIndex);
				JSONArray sdata = seriesItem.optJSONArray(dataKey);
				JSONObject linkObject = getLinkObject(rowIndex, seriesIndex, categoriesIndex,
						seriesItem.optString(nameKey), categoryName, chartOptions, data, chartDefine);
				// Replaces the null placeholder in this category's slot with the row's point.
				sdata.put(categoriesIndex,
						buildSeriesDataItem(yfieldIndexs.get(0), row, rowIndex, data.getFields(), fieldIndexs,
								linkObject, chartOptions));
				// 格式化显示时的数据
				attachSeriesDataFormat(data.getFields().get(yfieldIndexs.get(0)).getDataFormat(), cf.getAxisType(),
						chartOptions, seriesItem);
				// Runs once per row, re-applying the same field options to the series; the format
				// call above likewise rewrites the same chart-level keys each time.
				attachOtherSeriesOptions(seriesItem, cf);
				rowIndex++;
			}
		}
		// categories ends up as a one-element array holding {category: [{label: ...}, ...]}, with
		// one label per category.
		if (series != null && series.size() > 0) {
			chartOptions.put("dataset", series);
			JSONArray categoriesA = new JSONArray();
			JSONObject categoryO = new JSONObject();
			JSONArray category = new JSONArray();
			for (String c : categories) {
				JSONObject citem = new JSONObject();
				citem.put("label", c);
				category.put(citem);
			}
			categoryO.put("category", category);
			categoriesA.put(categoryO);
			chartOptions.put("categories", categoriesA);
		}
	}

	/**
	 * Keys of the link argument object that getLinkObject and buildSeriesDataItem fill in and
	 * processLinkObjectToString serializes.
	 */
	private static final String JS_LINK_KEY = "linkKey";
	private static final String JS_CHART_ID = "chartId";
	private static final String JS_ROW_INDEX = "rowIndex";
	private static final String JS_X_FIELD_NAME = "category";
	private static final String JS_SERIES_NAME = "seriesName";
	private static final String JS_VALUE_FIELD_NAME = "y";
	private static final String JS_VALUE_DISPLAY_VALUE = "yDisplayValue";

	/**
	 * Returns null when chartex.clickEvent is anything other than "1", with a missing key counting
	 * as "1". Otherwise it builds the click argument: the JavaScript function to call, the chart's
	 * chartId, the row index, and Base64 text of the category field name and the series name. The
	 * category entry holds the category fields' aliases joined by "_", not this row's category
	 * label.
	 */
	protected JSONObject getLinkObject(int rowDataIndex, int seriesIndex, int categoryIndex, String seriesName,
			String categoryName, JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine) {
		JSONObject chartEx = chartOptions.optJSONObject("chartex");
		Boolean clickEvent = true;
		if (chartEx != null) {
			clickEvent = "1".equals(chartEx.optString("clickEvent", "1"));
		}
		if (!clickEvent) {
			return null;
		}

		JSONObject option = new JSONObject();
		option.put(JS_LINK_KEY, "JavaScript:doFusionchartsPointClick");
		if (chartEx != null) {
			option.put(JS_CHART_ID, chartEx.optString(JS_CHART_ID));
		}
		option.put(JS_ROW_INDEX, rowDataIndex);
		String categoryZ = getCategoryFieldName(chartOptions, data, chartDefine);
		option.put(JS_X_FIELD_NAME, getBASE64Str(categoryZ));
		option.put(JS_SERIES_NAME, getBASE64Str(seriesName));
		return option;
	}

	/**
	 * Turns a link object into call text, function name followed by the remaining JSON in
	 * parentheses. linkKey is removed from the object itself first, so the same object cannot be
	 * serialized this way twice. Example: {linkKey: "JavaScript:f", rowIndex: 3} gives
	 * JavaScript:f({"rowIndex":3}).
	 */
	protected String processLinkObjectToString(JSONObject linkObject) {
		if (!linkObject.isNullObject()) {
			String linkKey = linkObject.getString(JS_LINK_KEY);
			StringBuffer sb = new StringBuffer();
			sb.append(linkKey + "(");
			linkObject.remove(JS_LINK_KEY);
			sb.append(linkObject.toString());
			sb.append(")");
			return sb.toString();
		} else {
			return "";
		}
	}

	/**
	 * 构建序列点的数据
	 * 
	 * @param yfieldIndex
	 * @param rowData
	 * @param rowIndex
	 * @param columns
	 * @param fieldIndexMap
	 * @param linkObject
	 * @param chartOptions
	 * @return
	 */
	protected JSONObject buildSeriesDataItem(Integer yfieldIndex, List<ChartCellData> rowData, int rowIndex,
			List<ChartDataField> columns, Map<AxisTypeEnum, List<Integer>> fieldIndexMap, JSONObject linkObject,
			JSONObject chartOptions) {
		// Builds one point from the row's cell at yfieldIndex: value, displayValue and rowIndex,
		// plus a link when a link object is given.
		ChartCellData cellData = rowData.get(yfieldIndex);
		DataFormat yfieldF = columns.get(yfieldIndex).getDataFormat();
		Object v = getCellValue(cellData, yfieldF);
		String disV = getCellDisplayValue(cellData, yfieldF);
		// A value that does not parse as a number is logged and kept in its original form; a null
		// value stays null and is written as a JSON null object. Example: cell "12" with display
		// "12.00" gives value 12.0 and displayValue "12.00".
		try {
			if (null != v) {
				v = Double.parseDouble(v.toString());
			}
		} catch (Exception e) {
			Logger.getLogger(getClass()).error(StringUtil.getLanguageValue("Cannotbeconvertedtonumericvalue") + ": " + v);
		}
		JSONObject dataItem = new JSONObject();
		dataItem.put("value", v == null ? new JSONObject(true) : v);
		dataItem.put("displayValue", disV == null ? (Object) new JSONObject(true) : (Object) disV);
		dataItem.put("rowIndex", rowIndex);
		if (linkObject != null && !linkObject.isNullObject()) {
			// The point's own value and display text are added to the shared link object before it
			// is serialized; a null value becomes the text "null" before encoding.
			linkObject.put(JS_VALUE_FIELD_NAME, getBASE64Str(v + ""));
			linkObject.put(JS_VALUE_DISPLAY_VALUE, getBASE64Str(disV));
			dataItem.put("link", processLinkObjectToString(linkObject));
		}
		return dataItem;
	}

	@SuppressWarnings("unused")
	protected void buildXAxis(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine) {
		if (dataFieldsIsEmpty(data)) {
			return;
		}
	}

	/**
	 * Resolves the primary Y axis bounds, clamps trend lines to any explicitly fixed bound, and
	 * then, when either bound is not fixed, lets the trend lines widen the axis.
	 */
	protected void buildYAxis(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine) {
		if (dataFieldsIsEmpty(data)) {
			return;
		}
		JSONObject maxMinValue = buildAxisExtremes(AxisTypeEnum.YAXIS, chartOptions.optJSONObject("chart"), data,
				chartDefine);
		buildTrendLines(chartOptions.optJSONObject("trendLines"), data, chartDefine, maxMinValue);
		boolean isMinSetting = maxMinValue.optBoolean("isMinSetting");
		boolean isMaxSetting = maxMinValue.optBoolean("isMaxSetting");
		if (!isMinSetting || !isMaxSetting) {
			reBuildAxisExtremes(AxisTypeEnum.YAXIS, chartOptions.optJSONObject("chart"),
					chartOptions.optJSONObject("trendLines"), maxMinValue);
		}

	}

	/**
	 * Each trend line's startValue, endValue, displayValue and color may name a data column, in
	 * which case the value is taken from the first row. Start and end are then clamped to the axis
	 * bounds marked as set in maxMinValue, the colour gets a leading "#" when needed, and equal
	 * start and end make a plain line instead of a zone.
	 */
	protected void buildTrendLines(JSONObject trendLineOptions, BaseChartData data, ChartDefine chartDefine,
			JSONObject maxMinValue) {
		boolean isMinSetting = maxMinValue.optBoolean("isMinSetting");
		boolean isMaxSetting = maxMinValue.optBoolean("isMaxSetting");
		boolean isSMinSetting = maxMinValue.optBoolean("isSMinSetting");
		boolean isSMaxSetting = maxMinValue.optBoolean("isSMaxSetting");
		// With no rows or no trendLines block, all four bounds are marked as set, which makes
		// buildYAxis skip reBuildAxisExtremes.
		if (dataFieldsIsEmpty(data) || data.getRowsCount() == 0 || trendLineOptions == null) {
			maxMinValue.put("isMinSetting", true);
			maxMinValue.put("isMaxSetting", true);
			maxMinValue.put("isSMinSetting", true);
			maxMinValue.put("isSMaxSetting", true);
			return;
		}
		JSONArray plotBandsDef = trendLineOptions.optJSONArray("line");

		if (plotBandsDef == null || plotBandsDef.length() <= 0) {
			return;
		}

		for (int i = 0; i < plotBandsDef.length(); i++) {
			JSONObject plotBandObj = plotBandsDef.optJSONObject(i);
			if (plotBandObj == null) {
				continue;
			}
			String from = plotBandObj.optString("startValue");
			String to = plotBandObj.optString("endValue");
			String displayName = plotBandObj.optString("displayValue");
			String color = plotBandObj.optString("color");
			String parentYAxis = plotBandObj.optString("parentYAxis");
			ChartDataField ffield = data.getColumn(from);
			ChartDataField tfield = data.getColumn(to);
			ChartDataField dispField = data.getColumn(displayName);
			ChartDataField colorField = data.getColumn(color);
			// An Integer literal is always taken as a number, even if its text matches a column
			// id; any other value that names a column is replaced by that column's first-row
			// value.
			if (ffield != null && !(plotBandObj.opt("startValue") instanceof Integer)) {
				from = Double.toString(getDoubleValue(data.getCellData(0, from), ffield.getDataFormat()));
			}
			if (tfield != null && !(plotBandObj.opt("endValue") instanceof Integer)) {
				to = Double.toString(getDoubleValue(data.getCellData(0, to), tfield.getDataFormat()));
			}
			if (dispField != null) {
				displayName = getCellDisplayValue(data.getCellData(0, displayName), dispField.getDataFormat());
			}
			if (colorField != null) {
				color = getCellDisplayValue(data.getCellData(0, color), colorField.getDataFormat());
			}
			String min = null;
			String max = null;
			// Lines with parentYAxis "S" are clamped against the secondary-axis entries smin and
			// smax; all others use min and max, and only when that bound is flagged as set.
			if (null != parentYAxis && parentYAxis.equals("S")) {
				if (isSMinSetting) {
					min = maxMinValue.optString("smin");
				}
				if (isSMaxSetting) {
					max = maxMinValue.optString("smax");
				}
			} else {
				if (isMinSetting) {
					min = maxMinValue.optString("min");
				}
				if (isMaxSetting) {
					max = maxMinValue.optString("max");
				}
			}

			// Example: a set min 0 and max 15 turn a line from -5 to 20 into a zone from 0 to 15.
			if (!StringUtil.isNullOrEmpty(min) && !Double.isNaN(Double.parseDouble(min))
					&& (Double.parseDouble(from) < Double.parseDouble(min))) {
				from = min;
			}
			if (!StringUtil.isNullOrEmpty(max) && !Double.isNaN(Double.parseDouble(max))
					&& (Double.parseDouble(to) > Double.parseDouble(max))) {
				to = max;
			}
			double fromValue = Double.parseDouble(from);
			double toValue = Double.parseDouble(to);
			// Example: "FF0000" becomes "#FF0000", while "#00FF00" or "rgb(0,0,255)" are kept.
			plotBandObj.put("color", (color.startsWith("#") || color.startsWith("rgb")) ? color : "#" + color);
			plotBandObj.put("startValue", fromValue);
			plotBandObj.put("endValue", toValue);
			// Differing, non-NaN ends make a shaded zone; equal ends (or NaN) make a line drawn
			// with thickness 2.
			if ((fromValue != toValue) && (!Double.isNaN(fromValue)) && (!Double.isNaN(toValue))) {
				plotBandObj.put("isTrendZone", "1");
			} else {
				plotBandObj.put("isTrendZone", "0");
				plotBandObj.put("thickness", 2);
			}
			if (!StringUtil.isNullOrEmpty(displayName)) {
				plotBandObj.put("displayValue", displayName);
			}

		}
	}

	/**
	 * Groups rows by the category columns followed by the series columns; with neither present the
	 * data is returned unchanged.
	 */
	protected BaseChartData mergeData(ChartDefine chartDefine, BaseChartData data) {
		List<ChartField> fields = chartDefine.getChartFields();
		Map<AxisTypeEnum, List<Integer>> fieldIndexs = getFieldIndexs(fields, data);
		List<Integer> xfieldIndexs = fieldIndexs.get(AxisTypeEnum.CATEGORIES);
		List<Integer> seriesFieldIndexs = fieldIndexs.get(AxisTypeEnum.SERIES);
		List<Integer> mergeByFields = new ArrayList<Integer>();
		if (xfieldIndexs != null && xfieldIndexs.size() > 0) {
			mergeByFields.addAll(xfieldIndexs);
		}
		if (seriesFieldIndexs != null && seriesFieldIndexs.size() > 0) {
			mergeByFields.addAll(seriesFieldIndexs);
		}
		if (mergeByFields.size() > 0) {
			return mergeData(mergeByFields, data, fields);
		}
		return data;

	}

	/**
	 * Collapses rows whose key columns give the same display name, keeping the first such row and
	 * folding later ones into it. For every non-key column, an empty later value is ignored, an
	 * empty kept value is replaced, numbers of INTEGER, LONG or DOUBLE type are added, and STRING
	 * values are joined with "_". Example: (Jan, A, 3) and (Jan, A, 4) become (Jan, A, 7). The
	 * kept rows' cells are changed in place and the data's row list is replaced.
	 */
	protected final BaseChartData mergeData(List<Integer> mergeByFieldIndexs, BaseChartData data,
			List<ChartField> chartFields) {
		List<List<ChartCellData>> mergedData = new ArrayList<List<ChartCellData>>();
		Map<String, Integer> nameIndexMap = new HashMap<String, Integer>();
		int index = 0;
		for (List<ChartCellData> row : data.getData()) {
			String cname = getDisplayName(mergeByFieldIndexs, row, data.getFields());
			if (!nameIndexMap.containsKey(cname)) {
				nameIndexMap.put(cname, index);
				mergedData.add(row);
				index++;
			} else {
				List<ChartCellData> row1 = mergedData.get(nameIndexMap.get(cname));
				List<ChartDataField> columns = data.getFields();
				for (int ci = 0; ci < columns.size(); ci++) {
					if (mergeByFieldIndexs.contains(ci)) {
						continue;
					}
					DataFormat df = columns.get(ci).getDataFormat();
					ValueType vtype = df.getType();
					ChartCellData cdf1 = row1.get(ci);
					ChartCellData cdf2 = row.get(ci);
					if (null == cdf2.getValue() || StringUtil.isNullOrEmpty(cdf2.getValue().toString())) {
						continue;
					}
					if (null == cdf1.getValue() || StringUtil.isNullOrEmpty(cdf1.getValue().toString())) {
						cdf1.setValue(cdf2.getValue());
						cdf1.setDisplayValue(cdf2.getDisplayValue());
						continue;
					}
					String v1 = cdf1.getValue().toString();
					String v2 = cdf2.getValue().toString();
					switch (vtype) {
					case INTEGER:
						// Both values must parse as the column's declared type, otherwise valueOf
						// throws and the build fails.
						cdf1.setValue(Integer.toString(Integer.valueOf(v1) + Integer.valueOf(v2)));
						break;
					case LONG:
						cdf1.setValue(Long.toString(Long.valueOf(v1) + Long.valueOf(v2)));
						break;
					case DOUBLE:
						cdf1.setValue(Double.toString(Double.valueOf(v1) + Double.valueOf(v2)));
						break;
					case STRING:
						cdf1.setValue(cdf1.getValue() + "_" + cdf2.getValue());
						break;
					default:
						break;
					}
					// For types handled by the default branch the value stays the same, but the
					// display text is still recomputed from the kept cell.
					cdf1.setDisplayValue(null);
					cdf1.setDisplayValue(getCellDisplayValue(cdf1, df));
				}
			}

		}
		data.setData(mergedData);
		return data;

	}

	/**
	 * 设置坐标轴最大最小值
	 * 
	 * @param axisType
	 * @param axisOption
	 * @param data
	 * @param chartDefine
	 */
	protected JSONObject buildAxisExtremes(AxisTypeEnum axisType, JSONObject axisOption, BaseChartData data,
			ChartDefine chartDefine) {
		// Returns a pair of bounds for one axis: each explicit setting in the chart options may be
		// a number, a column id (first row's value) or a percentage of the data extreme, and is
		// written back as a number. The result holds min, max and flags telling whether each
		// explicit bound exists and does not cut into the data. With no rows or no axis options an
		// empty object is returned, which reads as both flags false.
		if (dataFieldsIsEmpty(data) || data.getRowsCount() == 0 || axisOption == null) {
			return new JSONObject();
		}
		String minKey = null;
		String maxKey = null;
		// The dual-Y combination type uses the PY keys for its primary axis; other charts use the
		// plain y keys.
		if (AxisTypeEnum.YAXIS.equals(axisType)) {
			if (accept(ChartTypeEnum.DUALYCOMBINATION.toString())) {
				minKey = "PYAxisMinValue";
				maxKey = "PYAxisMaxValue";
			} else {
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
		boolean isMinSetting = true;
		boolean isMaxSetting = true;
		List<Integer> thisTypeFields = fieldIndexs.get(axisType);
		JSONObject maxMinValue = thisTypeFields != null ? getMaxMinValue(thisTypeFields, data) : new JSONObject();
		// For an axis type with no known keys, the data extremes are returned with both bounds
		// marked as not set.
		if (minKey == null) {
			isMinSetting = false;
			isMaxSetting = false;
			maxMinValue.put("isMinSetting", isMinSetting);
			maxMinValue.put("isMaxSetting", isMaxSetting);
			return maxMinValue;
		}
		String min = axisOption.optString(minKey);
		String max = axisOption.optString(maxKey);
		ChartDataField minField = data.getColumn(min);
		ChartDataField maxField = data.getColumn(max);
		if (min != null && !min.trim().equals("")) {
			if (minField != null && !(axisOption.opt(minKey) instanceof Integer)) {
				min = Double.toString(getDoubleValue(data.getCellData(0, min), minField.getDataFormat()));
			}
			// A percentage moves the bound outward from the data extreme. Example: data min 50 and
			// "10%" give 50 - 5 = 45; data max 200 and "10%" give 220. Without any numeric data
			// the bound becomes 0.
			if (min.endsWith("%")) {
				if (maxMinValue != null && maxMinValue.has("min")) {
					double minValue = maxMinValue.optDouble("min");
					min = String.valueOf(minValue - (Double.valueOf(min.replace("%", "")) * minValue / 100));
				} else {
					min = "0";
				}
			}
			try {
				axisOption.put(minKey, processYAxisMinValue(Double.parseDouble(min)));
			} catch (NumberFormatException e) {
				Logger.getLogger(getClass())
						.error(StringUtil.getLanguageValue("Cannotbeconvertedtonumericvalue") + ": " + min);
			}
		}
		if (max != null && !max.trim().equals("")) {
			if (maxField != null && !(axisOption.opt(maxKey) instanceof Integer)) {
				max = Double.toString(getDoubleValue(data.getCellData(0, max), maxField.getDataFormat()));
			}
			if (max.endsWith("%")) {
				if (maxMinValue != null && maxMinValue.has("max")) {
					double maxValue = maxMinValue.optDouble("max");
					max = String.valueOf(maxValue + (Double.valueOf(max.replace("%", "")) * maxValue / 100));
				} else {
					max = "0";
				}
			}
			try {
				axisOption.put(maxKey, processYAxisMaxValue(Double.parseDouble(max)));
			} catch (NumberFormatException e) {
				Logger.getLogger(getClass())
						.error(StringUtil.getLanguageValue("Cannotbeconvertedtonumericvalue") + ": " + max);
			}
		}
		// adjustDiv "0" is written whenever either bound is present on the axis, whether set by
		// the definition or resolved above.
		if (axisOption.has(maxKey) || axisOption.has(minKey)) {
			axisOption.put("adjustDiv", "0");
		}
		// When no explicit bound exists, the data extreme is reported instead and the bound is
		// marked as not set.
		String minValue = min;
		if (StringUtil.isNullOrEmpty(min)) {
			isMinSetting = false;
			minValue = maxMinValue.optString("min");
		}
		String maxValue = max;
		if (StringUtil.isNullOrEmpty(max)) {
			isMaxSetting = false;
			maxValue = maxMinValue.optString("max");
		}
		// An explicit bound that would cut off data is also marked as not set. Example: data min
		// 10 with an explicit min 20 gives isMinSetting false, so trend lines are not clamped to
		// it and reBuildAxisExtremes may replace it.
		if (!StringUtil.isNullOrEmpty(minValue) && (Double.parseDouble(minValue) > maxMinValue.optDouble("min"))) {
			isMinSetting = false;
		}
		if (!StringUtil.isNullOrEmpty(maxValue) && (Double.parseDouble(maxValue) < maxMinValue.optDouble("max"))) {
			isMaxSetting = false;
		}
		JSONObject resultJson = new JSONObject();
		resultJson.put("min", minValue);
		resultJson.put("max", maxValue);
		resultJson.put("isMinSetting", isMinSetting);
		resultJson.put("isMaxSetting", isMaxSetting);
		return resultJson;
	}

	/**
	 * Widens one axis to fit its trend lines: it takes the lowest trend start and highest trend
	 * end on this axis, then lowers the axis min only when that start is negative, at or below the
	 * data min and the min is not fixed, and raises the max when the end is at or above the data
	 * max and the max is not fixed. Example: data max 80, a trend line ending at 100, no fixed max
	 * gives yAxisMaxValue 100.
	 */
	protected void reBuildAxisExtremes(AxisTypeEnum axisType, JSONObject axisOption, JSONObject trendLineOptions,
			JSONObject maxMinValue) {
		if (null == trendLineOptions) {
			return;
		}
		JSONArray plotBandsDef = trendLineOptions.optJSONArray("line");
		Double min = 0.0;
		Double max = 0.0;
		if (plotBandsDef != null && plotBandsDef.length() > 0) {
			for (int i = 0; i < plotBandsDef.length(); i++) {
				JSONObject plotBandObj = plotBandsDef.optJSONObject(i);
				if (plotBandObj == null) {
					continue;
				}
				// Lines marked "S" belong to the secondary axis and are only considered for
				// SYAXIS; all other lines only for the primary axis.
				String parentYAxis = plotBandObj.optString("parentYAxis");
				if (AxisTypeEnum.SYAXIS.equals(axisType) && !"S".equals(parentYAxis)) {
					continue;
				}
				if (AxisTypeEnum.YAXIS.equals(axisType) && "S".equals(parentYAxis)) {
					continue;
				}
				String from = plotBandObj.optString("startValue");
				if (i == 0 || (min > Double.parseDouble(from))) {
					min = Double.parseDouble(from);
				}
				String to = plotBandObj.optString("endValue");
				if (i == 0 || (max < Double.parseDouble(to))) {
					max = Double.parseDouble(to);
				}
			}
		}
		String minKey = null;
		String maxKey = null;
		if (AxisTypeEnum.YAXIS.equals(axisType)) {
			if (accept(ChartTypeEnum.DUALYCOMBINATION.toString())) {
				minKey = "PYAxisMinValue";
				maxKey = "PYAxisMaxValue";
			} else {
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
		boolean isMinSetting = maxMinValue.optBoolean("isMinSetting");
		boolean isMaxSetting = maxMinValue.optBoolean("isMaxSetting");
		Double minValue = min;
		// When the data has a numeric minimum it is the reference; otherwise the trend minimum
		// compares against itself.
		if ((!"".equals(maxMinValue.optString("min"))) && (!Double.isNaN(maxMinValue.optDouble("min")))) {
			minValue = maxMinValue.optDouble("min");
		}
		if ((min <= minValue) && (!isMinSetting) && (min < 0)) {
			axisOption.put(minKey, processYAxisMinValue(min));
		}
		Double maxValue = max;
		if ((!"".equals(maxMinValue.optString("max"))) && (!Double.isNaN(maxMinValue.optDouble("max")))) {
			maxValue = maxMinValue.optDouble("max");
		}
		if ((max >= maxValue) && (!isMaxSetting)) {
			axisOption.put(maxKey, processYAxisMaxValue(max));
		}
		if (axisOption.has(maxKey) || axisOption.has(minKey)) {
			axisOption.put("adjustDiv", "0");
		}
	}

	/**
	 * Scans every row of the given columns and returns their numeric min and max, skipping cells
	 * that yield NaN. For WATERFALL charts the max is a running total instead: the first value,
	 * then each later value added. Example: values 10, -3, 5 give min -3 and max 12. Without any
	 * numeric cell the result has no min or max key.
	 */
	protected final JSONObject getMaxMinValue(List<Integer> fieldIndexs, BaseChartData data) {
		boolean isTotal = accept(ChartTypeEnum.WATERFALL.toString());
		if (dataFieldsIsEmpty(data) || data == null || data.getRowsCount() == 0 || fieldIndexs == null
				|| fieldIndexs.size() == 0) {
			return new JSONObject();
		}

		Double min = null;
		Double max = null;
		for (Integer index : fieldIndexs) {
			DataFormat df = data.getFields().get(index).getDataFormat();
			for (List<ChartCellData> row : data.getData()) {
				double v = getDoubleValue(row.get(index), df);
				if (Double.isNaN(v)) {
					continue;
				}
				if (min == null) {
					min = v;
				} else {
					if (v < min) {
						min = v;
					}
				}
				if (max == null) {
					max = v;
				} else {
					if (isTotal) {
						max = max + v;
					} else {
						if (v > max) {
							max = v;
						}
					}

				}
			}
		}
		JSONObject r = new JSONObject();
		if (min != null) {
			r.put("min", min);
		}
		if (max != null) {
			r.put("max", max);
		}

		return r;

	}

	/**
	 * Returns its argument unchanged; every bound written by buildAxisExtremes and
	 * reBuildAxisExtremes passes through this and processYAxisMinValue.
	 */
	private static double processYAxisMaxValue(double maxValue) {
		return maxValue;
	}

	private static double processYAxisMinValue(double minValue) {
		return minValue;
	}

	/**
	 * When chartex has axisTitleKey + "Enabled" set to "0", the axis title is removed. Otherwise
	 * an empty title is filled with the aliases of the fields on that axis joined by "_", except
	 * that primary or secondary Y axes with more than one field keep no title. Example: category
	 * fields aliased Region and Month give "Region_Month".
	 */
	@SuppressWarnings("unused")
	protected void addTitleToAxis(String axisTitleKey, AxisTypeEnum axisType, JSONObject chartOptions,
			BaseChartData data, ChartDefine chartDefine) {
		if (dataFieldsIsEmpty(data)) {
			return;
		}
		JSONObject chart = chartOptions.optJSONObject("chart");
		JSONObject chartEx = chartOptions.optJSONObject("chartex");
		if ((chartEx != null) && (chart != null) && ("0".equals(chartEx.optString(axisTitleKey + "Enabled")))) {
			chart.remove(axisTitleKey);
			return;
		}
		if (chart == null) {
			chart = new JSONObject();
			chartOptions.put("chart", chart);
		}

		if (StringUtil.isNullOrEmpty(chart.optString(axisTitleKey))) {
			List<ChartField> chartFields = chartDefine.getChartFields();
			if (chartFields == null) {
				return;
			}
			StringBuilder titleSb = new StringBuilder();
			int count = 0;
			for (ChartField field : chartFields) {
				if (field.getAxisType().equals(axisType)) {
					ChartDataField dataField = data.getColumn(field.getId());
					if (dataField != null) {
						String alias = dataField.getAlias();
						if (null != alias && !alias.equals("")) {
							if (count > 0) {
								titleSb.append("_");
							}
							titleSb.append(alias);
						}
					}
					count++;
				}
			}
			if (count > 1 && axisType.equals(AxisTypeEnum.YAXIS)) {
				return;
			} else if (count > 1 && axisType.equals(AxisTypeEnum.SYAXIS)) {
				return;
			}
			chart.put(axisTitleKey, titleSb.toString());
		}
	}

	/**
	 * Joins the aliases of all category fields with "_" in definition order; it returns null only
	 * when the definition has no field list, and an empty string when none are category fields.
	 * Example: Region and Month give "Region_Month".
	 */
	protected String getCategoryFieldName(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine) {
		List<ChartField> chartFields = chartDefine.getChartFields();
		if (chartFields == null) {
			return null;
		}
		StringBuilder titleSb = new StringBuilder();
		int count = 0;
		for (ChartField field : chartFields) {
			if (field.getAxisType().equals(AxisTypeEnum.CATEGORIES)) {
				if (count > 0) {
					titleSb.append("_");
				}
				ChartDataField dataField = data.getColumn(field.getId());
				if (dataField != null) {
					titleSb.append(dataField.getAlias());
				}
				count++;
			}
		}
		return titleSb.toString();
	}

	/**
	 * Copies the field's custom series options, including any colour and alpha set by
	 * processColors, onto the series; id is set last, so a custom "id" option is always
	 * overwritten by the field id.
	 */
	protected void attachOtherSeriesOptions(JSONObject seriesO, ChartField cf) {
		Map<String, Object> customDefine = cf.getSeriesOptions();
		if (customDefine != null && customDefine.size() > 0) {
			for (Map.Entry<String, Object> entry : customDefine.entrySet()) {
				seriesO.put(entry.getKey(), entry.getValue());
			}
		}
		seriesO.put("id", cf.getId());
	}

	/**
	 * Splits the colors array: entries with a fieldId become that field's color and alpha series
	 * options, creating the options map when absent, and the rest stay as the palette written back
	 * to colors. Example: [{fieldId: "f1", color: "#f00"}, "#0f0"] gives field f1 the colour
	 * "#f00" and leaves colors as ["#0f0"]. The ChartField objects of the definition are changed,
	 * not only this build's JSON.
	 */
	protected void processColors(JSONObject chartOptions, ChartDefine chartDefine) {
		JSONArray colors = chartOptions.optJSONArray("colors");
		JSONArray newColors = new JSONArray();
		JSONObject fieldColors = new JSONObject();
		if (colors == null || colors.length() <= 0) {
			return;
		}
		for (int i = 0; i < colors.length(); i++) {
			JSONObject color = colors.optJSONObject(i);
			if (color != null
					&& (!StringUtil.isNullOrEmpty(colors.optJSONObject(i).optString("fieldId")))) {
				fieldColors.put(colors.optJSONObject(i).optString("fieldId"), color);
			} else {
				newColors.put(colors.opt(i));
			}
		}
		List<ChartField> fields = chartDefine.getChartFields();
		// Without chart fields the method returns before writing back, so the colors array keeps
		// its field-specific entries.
		if (fields == null || fields.size() == 0) {
			return;
		}
		for (int i = 0; i < fields.size(); i++) {
			String fid = fields.get(i).getId();
			JSONObject color = fieldColors.optJSONObject(fid);
			if (color != null) {
				Map<String, Object> seriesO = fields.get(i).getSeriesOptions();
				if (seriesO == null) {
					seriesO = new LinkedHashMap<String, Object>();
					fields.get(i).setSeriesOptions(seriesO);
				}
				seriesO.put("color", color.optString("color"));
				seriesO.put("alpha", color.optString("alpha"));
			}
		}
		chartOptions.put("colors", newColors);
	}

	/**
	 * Series and category labels both come from getDisplayName, the same function mergeData uses
	 * for its keys, so names computed after merging match the merge groups.
	 */
	protected final String getSeriesName(List<Integer> seriesFieldIndexs, List<ChartCellData> rowData,
			List<ChartDataField> columns) {
		return getDisplayName(seriesFieldIndexs, rowData, columns);
	}

	protected final String getCategoriesName(List<Integer> xfieldIndexs, List<ChartCellData> rowData,
			List<ChartDataField> columns) {
		return getDisplayName(xfieldIndexs, rowData, columns);
	}

	/**
	 * Converts a cell to a double for axis calculations: null, the text "null" or a missing format
	 * give NaN, dates give epoch milliseconds, and numeric types give NaN when they do not parse.
	 * TIME has no break, so it falls through into the date handling; there, a value that is
	 * neither a Date nor numeric text makes parseDouble throw.
	 */
	protected final double getDoubleValue(ChartCellData cellData, DataFormat dataFormat) {
		Object v = cellData.getValue();
		if (v == null || dataFormat == null || "null".equals(v)) {
			return Double.NaN;
		}
		ValueType vtype = dataFormat.getType();
		switch (vtype) {
		case TIME: {
		}
		case DATE:
		case DATETIME: {
			if (v instanceof Date) {
				Long time = ((Date) v).getTime();
				return time.doubleValue();
			} else {
				return Double.parseDouble(v.toString());
			}
		}
		case INTEGER:
		case LONG:
		case DOUBLE:
			try {
				return Double.valueOf(v.toString());
			} catch (Exception e) {
				return Double.NaN;
			}
		default:
			try {
				return Double.parseDouble(v.toString());
			} catch (Exception e) {
				return Double.NaN;
			}
		}

	}

	/**
	 * Linear search by id; returns null when no definition field matches the data column.
	 */
	protected final ChartField getChartField(List<ChartField> fields, ChartDataField chartDataField) {
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getId().equals(chartDataField.getId())) {
				return fields.get(i);
			}
		}
		return null;
	}

	/**
	 * Writes a column's number format as chart-level keys. Primary Y uses the plain key names,
	 * categories and X axis get an "x" prefix and the secondary axis an "s" prefix with sDecimals.
	 * Example: numberPrefix becomes xNumberPrefix or sNumberPrefix, and formatNumberScale becomes
	 * sFormatNumberScale.
	 */
	protected void attachSeriesDataFormat(DataFormat df, AxisTypeEnum axisType, JSONObject chartOptions,
			JSONObject seriesO) {
		JSONObject chart = chartOptions.optJSONObject("chart");
		if (chart == null) {
			chart = new JSONObject();
			chartOptions.put("chart", chart);
		}
		String prefixKey = "numberPrefix";
		String suffixKey = "numberSuffix";
		String decimalKey = "decimals";
		String scaleKey = "numberScaleValue";
		String scaleUnitKey = "numberScaleUnit";
		String formatNumberScaleKey = "formatNumberScale";
		String kp = null;
		if (AxisTypeEnum.CATEGORIES.equals(axisType) || AxisTypeEnum.XAXIS.equals(axisType)) {
			kp = "x";
		} else if (AxisTypeEnum.SYAXIS.equals(axisType)) {
			kp = "s";
			decimalKey = "sDecimals";
		}
		if (kp != null) {
			prefixKey = kp + "N" + prefixKey.substring(1);
			suffixKey = kp + "N" + suffixKey.substring(1);
			scaleKey = kp + "N" + scaleKey.substring(1);
			scaleUnitKey = kp + "N" + scaleUnitKey.substring(1);
			formatNumberScaleKey = kp + "F" + formatNumberScaleKey.substring(1);
		}
		if (df != null) {
			if (!StringUtil.isNullOrEmpty(df.getPrefix())) {
				chart.put(prefixKey, df.getPrefix());
			}
			String suffix = df.getSuffix();
			// A non-zero scale is written as its reciprocal with the suffix as the scale unit, and
			// the suffix key is not written in that case. Example: scale 10000 gives
			// numberScaleValue 0.0001; an empty suffix becomes a single space.
			if (df.getScale() != 0d) {
				chart.put(scaleKey, 1 / df.getScale());
				if (StringUtil.isNullOrEmpty(df.getSuffix())) {
					suffix = " ";
				}
				chart.put(scaleUnitKey, suffix);
				chart.put(formatNumberScaleKey, "1");
			} else {
				if (!StringUtil.isNullOrEmpty(suffix)) {
					chart.put(suffixKey, suffix);
				}
			}
			// A negative decimal count means none is set and the key is not written.
			if (df.getDecimal() >= 0) {
				chart.put(decimalKey, df.getDecimal());
			}
		}
	}

	/**
	 * Returns the spread of the "x" values, largest minus smallest after sorting. Example: x
	 * values 3, 9, 5 give 6. The array needs at least one element, otherwise the list lookup
	 * throws.
	 */
	protected double getMaxData(JSONArray datas) {
		List<Double> dataList = new ArrayList<Double>();
		for (int i = 0; i < datas.length(); i++) {
			JSONObject data = datas.getJSONObject(i);
			Double x = data.getDouble("x");
			dataList.add(x);
		}
		// 排序
		Collections.sort(dataList);
		double max = dataList.get(dataList.size() - 1);
		double min = dataList.get(0);
		// 返回最大值与最小值的差距
		return max - min;
	}

	/**
	 * Only for the listed chart types: every type except GAUGE needs a category field, every type
	 * needs a primary Y field, and BUBBLE also needs a Z field. Any other type or axis requires
	 * nothing.
	 */
	private boolean mustHasAxis(AxisTypeEnum axisType, String chartType) {
		if (ChartTypeEnum.BAR.toString().equals(chartType) || ChartTypeEnum.AREA.toString().equals(chartType)
				|| ChartTypeEnum.BUBBLE.toString().equals(chartType)
				|| ChartTypeEnum.COLUMN.toString().equals(chartType)
				|| ChartTypeEnum.COMBINATION.toString().equals(chartType)
				|| ChartTypeEnum.DUALYCOMBINATION.toString().equals(chartType)
				|| ChartTypeEnum.LINE.toString().equals(chartType)
				|| ChartTypeEnum.SCATTER.toString().equals(chartType)
				|| ChartTypeEnum.WATERFALL.toString().equals(chartType) || ChartTypeEnum.PIE.toString().equals(chartType)
				|| ChartTypeEnum.DONUT.toString().equals(chartType) || ChartTypeEnum.GAUGE.toString().equals(chartType)
				|| ChartTypeEnum.RADAR.toString().equals(chartType)) {
			if (!ChartTypeEnum.GAUGE.toString().equals(chartType) && AxisTypeEnum.CATEGORIES.equals(axisType)) {
				return true;
			}
			if (AxisTypeEnum.YAXIS.equals(axisType)) {
				return true;
			}
			if (AxisTypeEnum.ZAXIS.equals(axisType) && ChartTypeEnum.BUBBLE.toString().equals(chartType)) {
				return true;
			}
		}
		return false;

	}

	/***
	 * 处理系统颜色
	 * 
	 * @param chartOptions
	 * @param chartDefine
	 */
	protected void processSysColors(JSONObject chartOptions, ChartDefine chartDefine) {
		// A chartex.colorThemeId that matches a stored theme replaces the colors array with the
		// theme's own "colors" list; this runs before buildSeries, so field-specific theme entries
		// are still split out by processColors.
		JSONObject chartex = chartOptions.optJSONObject("chartex");
		if (null != chartex && chartex.has("colorThemeId")) {
			String colorThemeId = chartex.getString("colorThemeId");
			if (null != colorThemeId && !colorThemeId.equals("")) {
				ChartColors ccolors = ChartService.getInstance().getChartColorsById(colorThemeId);
				if (null != ccolors) {
					String scolors = ccolors.getConfigs();
					if (null != scolors) {
						JSONObject jscolors = JSONObject.fromString(scolors);
						if (jscolors.has("colors")) {
							JSONArray colorArray = jscolors.getJSONArray("colors");
							chartOptions.put("colors", colorArray);
						}
					}
				}
			}
		}
	}

	/**
	 * When chartex.useAdjustDiv or useSYAdjustDiv is "1", the axis range is widened to divLines +
	 * 1 equal steps of a rounded size. Bounds come from the chart's explicit values, with PY keys
	 * winning over y keys, or else from the data with a positive minimum lowered to 0. Example:
	 * data 0 to 87 with 4 division lines gives a raw step of 17.4, rounded to 20, so the axis runs
	 * from 0 to 100.
	 */
	protected void processProperLimit(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine) {
		if (dataFieldsIsEmpty(data) || data.getRowsCount() == 0) {
			return;
		}
		JSONObject chartEx = chartOptions.optJSONObject("chartex");
		boolean useAdjustDiv = chartEx.has("useAdjustDiv") && chartEx.getString("useAdjustDiv").equals("1");
		boolean useSYAdjustDiv = chartEx.has("useSYAdjustDiv") && chartEx.getString("useSYAdjustDiv").equals("1");
		JSONObject chart = chartOptions.optJSONObject("chart");
		int divLines = 4;// 默认分隔线数量
		if (chart.has("numDivLines")) {
			divLines = chart.getInt("numDivLines");
		}

		double max = 0;
		double min = 0;
		double smax = 0;
		double smin = 0;
		boolean isDualyY = ChartTypeEnum.DUALYCOMBINATION.toString().equals(chartDefine.getChartType());
		Map<AxisTypeEnum, List<Integer>> fieldIndexs = getFieldIndexs(chartDefine.getChartFields(), data);
		if (useAdjustDiv) {
			if (chart.has("yAxisMaxValue")) {
				max = chart.getDouble("yAxisMaxValue");
			}
			if (chart.has("yAxisMinValue")) {
				min = chart.getDouble("yAxisMinValue");
			}
			if (chart.has("PYAxisMaxValue")) {
				max = chart.getDouble("PYAxisMaxValue");
			}
			if (chart.has("PYAxisMinValue")) {
				min = chart.getDouble("PYAxisMinValue");
			}
			// Both bounds 0 means no explicit values were found (or both were set to 0), so the
			// range is taken from the data instead.
			if (max == 0 && min == 0) {
				List<Integer> fields = fieldIndexs.get(AxisTypeEnum.YAXIS);
				if (fields != null) {
					JSONObject maxMinValue = getMaxMinValue(fields, data);
					if (maxMinValue.has("max") && maxMinValue.has("min")) {
						max = maxMinValue.getDouble("max");
						min = maxMinValue.getDouble("min");
						min = min > 0 ? 0 : min;// 最小值>0 时,最小值为0
					}
				}
			}
			// Equal bounds would make a zero step, so the axis is left unchanged.
			if (max != min) {
				double minLineValue = Math.abs((max - min) / (divLines + 1));
				double properValue = getProperValue(minLineValue);
				// The minimum is snapped down to a whole number of steps. Example: min -13 with
				// step 20 gives floor(-0.65) = -1 and a shown minimum of -20.
				int minInt = (int) Math.floor(min / properValue);
				double showMin = minInt * properValue;
				chart.put(isDualyY ? "PYAxisMaxValue" : "yAxisMaxValue", properValue * (divLines + 1) + showMin);
				chart.put(isDualyY ? "PYAxisMinValue" : "yAxisMinValue", showMin);
			}
		}
		if (useSYAdjustDiv) {
			if (chart.has("SYAxisMaxValue")) {
				smax = chart.getDouble("SYAxisMaxValue");
			}
			if (chart.has("SYAxisMinValue")) {
				smin = chart.getDouble("SYAxisMinValue");
			}
			if (smax == 0 && smin == 0) {
				List<Integer> yfields = fieldIndexs.get(AxisTypeEnum.SYAXIS);
				if (yfields != null) {
					JSONObject maxMinValue = getMaxMinValue(yfields, data);
					if (maxMinValue.has("max") && maxMinValue.has("min") && useSYAdjustDiv) {
						smax = maxMinValue.getDouble("max");
						smin = maxMinValue.getDouble("min");
						smin = smin > 0 ? 0 : smin;// 最小值>0 时,最小值为0
					}
				}
			}
			if (smax != smin) {
				double minLineValue = Math.abs((smax - smin) / (divLines + 1));
				double properValue = getProperValue(minLineValue);
				int minInt = (int) Math.floor(smin / properValue);
				double showMin = minInt * properValue;
				chart.put("SYAxisMaxValue", properValue * (divLines + 1) + showMin);
				chart.put("SYAxisMinValue", showMin);
			}
		}
		// Hook for subclasses to align the two Y axes after both have been rounded; the base
		// version does nothing.
		adjustDualyYMaxMin(chartOptions, data, chartEx, fieldIndexs, chart);
		chartOptions.put("chart", chart);// 回写最大最小值
	}

	/**
	 * Left empty here.
	 */
	protected void adjustDualyYMaxMin(JSONObject chartOptions, BaseChartData data, JSONObject chartEx,
			Map<AxisTypeEnum, List<Integer>> fieldIndexs, JSONObject chart) {
	}

	/**
	 * Rounds a raw step size up to a "nice" value. Values strictly between 1 and 5 become 5, and
	 * between 5 and 10 become 10, keeping their sign. Values below 1 are scaled by 100 first and
	 * scaled back at the end. Example: 0.37 becomes 37, rounds to 40, and returns 0.4.
	 */
	protected double getProperValue(double realValue) {
		boolean less1 = false;
		if (Math.abs(realValue) > 1 && Math.abs(realValue) < 5) {
			return realValue>0?5.0:-5.0;
		}
		if (Math.abs(realValue) > 5 && Math.abs(realValue) < 10) {
			return realValue>0?10.0:-10.0;
		}
		// 防止The argument to a log function cannot be zero.
		if (Math.abs(realValue) < 1) {
			// Scaling small values up keeps the logarithm below away from zero and negative
			// powers; exactly 0 returns 0 at the next check.
			less1 = true;
			realValue = realValue * 100;
		}

		// Multiples of 10 up to 100 are already round and are returned as they are. Example: 30
		// returns 30, 0.3 returns 0.3.
		if (Math.abs(realValue) <= 100 && (Math.abs(realValue) % 10 == 0)) {
			return less1 ? realValue / 100 : realValue;
		}

		// The step grid is the largest power of ten not above the value. Example: 17.4 gives an
		// interval of 10.
		double maxPowerOfTen = (Math.floor(Math.log(Math.abs(realValue)) / Math.log(10)));
		double interval = Math.pow(10.0, maxPowerOfTen);// 最大等值线间隔
		double powerOfTen = maxPowerOfTen;
		// 第一条连续等值线的实际结果如果与最大等值线间隔比值小于2 则最大等值线间隔缩小一个幂值
		if (Math.abs(realValue) > 20 && (Math.abs(realValue) / interval) < 2) {
			// Example: 150 first gets an interval of 100, but 150 / 100 = 1.5 is below 2, so a
			// finer interval of 10 is used.
			powerOfTen = powerOfTen - 1;
			interval = Math.pow(10.0, powerOfTen);
		}

		double rangePowerOfTen = (Math.floor(Math.log(realValue) / Math.log(10)));
		double rangeInterval = Math.pow(10.0, rangePowerOfTen);

		// 如果超过域值的等值线间隔距离以外，不考虑更小幂值的情况
		if (realValue > 0 && (interval / rangeInterval) >= 10) {
			// Caps the interval at the value's own power of ten.
			interval = rangeInterval;
		}

		// Rounds up to the next multiple of the interval, always above the value. Example: 17.4
		// with interval 10 gives (1 + 1) * 10 = 20, and 150 with interval 10 gives 160.
		double properValue = (Math.floor(realValue / interval) + 1) * interval;
		// 如果是小于1的数 降两次幂 X100
		properValue = less1 ? properValue / 100 : properValue;
		return properValue;
	}

	/**
	 * When attrGrid.enabled is "1", each comma-separated id in dataSetting.fieldIds that is not a
	 * chart field becomes a plain series, with one point per row and no links, stored as
	 * attrGrid.dataset. Example: fieldIds "f1,extra" with f1 a chart field produces a dataset only
	 * for extra. dataSetting is then removed, except when an early return above is taken.
	 */
	protected void buildAttrGrid(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine) {
		JSONObject attrGridJson = chartOptions.optJSONObject("attrGrid");
		final String dataKey = "data";
		final String nameKey = "seriesName";

		if (attrGridJson != null) {
			if ("1".equals(attrGridJson.optString("enabled"))) {
				JSONObject dataSetting = attrGridJson.optJSONObject("dataSetting");
				if (dataSetting != null) {
					String fieldIds = dataSetting.optString("fieldIds");
					if (StringUtil.isNullOrEmpty(fieldIds)) {
						return;
					}
					List<ChartField> fields = chartDefine.getChartFields();
					if (dataFieldsIsEmpty(data) || data == null || data.getRowsCount() == 0 || fields == null
							|| fields.size() == 0) {
						return;
					}
					String[] attrFieldIdA = fieldIds.split(",");
					List<String> norChartFields = new ArrayList<String>();
					for (String id : attrFieldIdA) {
						boolean matched = false;
						for (ChartField field : fields) {
							if (field.getId().equals(id)) {
								matched = true;
								break;
							}
						}
						if (!matched) {
							norChartFields.add(id);
						}
					}
					if (norChartFields.size() > 0) {
						List<JSONObject> series = new ArrayList<JSONObject>();
						for (String id : norChartFields) {
							JSONObject seriesO = new JSONObject();
							int index = data.getColumnIndexById(id);
							ChartDataField cdf = data.getFields().get(index);
							String seriesName = cdf.getAlias();
							seriesO.put(nameKey, seriesName);
							List<JSONObject> sdata = new ArrayList<JSONObject>();
							int rowIndex = 0;
							for (List<ChartCellData> row : data.getData()) {
								sdata.add(buildSeriesDataItem(index, row, rowIndex, data.getFields(),
										new HashMap<AxisTypeEnum, List<Integer>>(), null, chartOptions));
								rowIndex++;
							}
							seriesO.put(dataKey, sdata);
							series.add(seriesO);
						}
						attrGridJson.put("dataset", series);
					}
				}
				attrGridJson.remove("dataSetting");
			}
		}

	}

	/**
	 * Builds one label per row from the category columns; with removeRepeat true only the first
	 * occurrence of each label is kept, in first-seen order, so the list length no longer matches
	 * the row count.
	 */
	protected final List<String> getCategories(List<Integer> xfieldIndexs, BaseChartData data,
			List<ChartDataField> columns, Boolean removeRepeat) {
		List<String> categories = new ArrayList<String>();
		for (List<ChartCellData> row : data.getData()) {
			String xlabel = getDisplayName(xfieldIndexs, row, columns);
			if (!removeRepeat || (removeRepeat) && !categories.contains(xlabel)) {
				categories.add(xlabel);
			}
		}
		return categories;
	}
}
