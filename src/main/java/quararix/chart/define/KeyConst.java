/*
 * Holds the JSON key names used in a chart definition, grouped by section; the private constructor
 * keeps the class a pure constant holder. Several keys share text across groups, such as color,
 * enabled and sort, so a key's meaning depends on the object it is looked up in. The OTHER key
 * names the top-level array that ChartDefine merges into each field's series options by subject,
 * key and value.
 */
package quararix.chart.define;

public final class KeyConst {
	private KeyConst() {
	}

	/**
	 * Top-level object with the data binding; ChartDefine reads it in getChartDatasDefine and
	 * getChartFields.
	 */
	public static final String CHART_DATA_DEFINE = "chartDatas";
	/**
	 * Array inside chartDatas that ChartDefine turns into ChartField objects, one per element.
	 */
	public static final String CHART_DATA_DEFINE_FIELDLIST = "fieldList";
	public static final String CHART_DATA_DEFINE_MAPID = "mapId";
	public static final String CHART_DATA_DEFINE_PARAMS = "paramId";
	public static final String CHART_DATA_DEFINE_MAPIDTYPE = "mapIdType";
	public static final String CHART_DATA_DEFINE_MAP_BGIMGSRC = "bgImgId";

	/**
	 * Top-level settings object; ChartDefine reads its width and height entries and keeps them
	 * only when positive.
	 */
	public static final String CHART = "chart";
	public static final String CHARTEX = "chartex";
	public static final String CHARTEX_CLICKEVENT = "clickEvent";

	// plotBands
	public static final String AXIS_PLOTBANDS = "plotBands";
	/**
	 * Each plot band is bounded by from and to. AXIS_PLOTBANDS_COLOR has the same text, color, as
	 * the trend-line, color-range and series color keys.
	 */
	public static final String AXIS_PLOTBANDS_FROM = "from";
	public static final String AXIS_PLOTBANDS_TO = "to";

	/**
	 * AXIS_TITLE and AXIS_TITLE_TEXT are the separate keys title and text.
	 */
	public static final String AXIS_TITLE = "title";

	public static final String AXIS_TITLE_TEXT = "text";

	public static final String AXIS_PLOTBANDS_DISPLAYNAME = "displayName";

	public static final String AXIS_PLOTBANDS_SYMBOLSIZE = "symbolSize";

	public static final String AXIS_PLOTBANDS_COLOR = "color";

	// Echarts才有的chart对象参数

	public static final String CHART_NULLSHOW = "nullShow";
	public static final String CHART_LASTDATAISSUM = "lastDataIsSum";
	public static final String CHART_SHOWSUMATEND = "showSumAtEnd";

	// 轴标题独立

	public static final String CHART_XAXIS_NAME = "xAxisName";

	/**
	 * Each axis has its own name key: the 3D variants add a 3D suffix, and the PY and SY prefixes
	 * name two further y axes.
	 */
	public static final String CHART_XAXIS3D_NAME = "xAxis3DName";

	public static final String CHART_YAXIS_NAME = "yAxisName";

	public static final String CHART_YAXIS3D_NAME = "yAxis3DName";

	public static final String CHART_ZAXIS3D_NAME = "zAxis3DName";

	public static final String CHART_PYAXIS_NAME = "PYAxisName";

	public static final String CHART_SYAXIS_NAME = "SYAxisName";

	// 轴最大刻度独立

	public static final String CHART_XAXIS_MAX = "xAxisMaxValue";

	/**
	 * Max and min keys follow the pattern axis prefix plus MaxValue or MinValue, so xAxis3D gives
	 * xAxis3DMaxValue and xAxis3DMinValue.
	 */
	public static final String CHART_XAXIS3D_MAX = "xAxis3DMaxValue";

	public static final String CHART_XAXIS_MIN = "xAxisMinValue";

	public static final String CHART_XAXIS3D_MIN = "xAxis3DMinValue";

	public static final String CHART_YAXIS_MAX = "yAxisMaxValue";

	public static final String CHART_YAXIS3D_MAX = "yAxis3DMaxValue";

	public static final String CHART_YAXIS_MIN = "yAxisMinValue";

	public static final String CHART_YAXIS3D_MIN = "yAxis3DMinValue";

	public static final String CHART_ZAXIS3D_MAX = "zAxis3DMaxValue";

	public static final String CHART_ZAXIS3D_MIN = "zAxis3DMinValue";

	public static final String CHART_PYAXIS_MAX = "PYAxisMaxValue";

	/**
	 * CHART_PAXIS_MIN holds the PY axis min key, PYAxisMinValue, and pairs with CHART_PYAXIS_MAX.
	 */
	public static final String CHART_PAXIS_MIN = "PYAxisMinValue";

	public static final String CHART_SYAXIS_MAX = "SYAxisMaxValue";

	public static final String CHART_SYAXIS_MIN = "SYAxisMinValue";

	/** 度量仪表盘上限 **/
	public static final String CHART_UPPERLIMIT = "upperLimit";

	/** 度量仪表盘下限 **/
	public static final String CHART_LOWERLIMIT = "lowerLimit";

	// trendLines
	public static final String VTRENDLINES = "vTrendLines";
	/**
	 * trendLines and vTrendLines are two distinct keys; the line keys below are shared by both.
	 */
	public static final String TRENDLINES = "trendLines";
	public static final String TRENDLINES_LINE = "line";
	public static final String TRENDLINES_LINE_STARTVALUE = "startValue";
	public static final String TRENDLINES_LINE_ENDVALUE = "endValue";
	public static final String TRENDLINES_LINE_DISPLAYVALUE = "displayValue";
	public static final String TRENDLINES_LINE_COLOR = "color";
	public static final String TRENDLINES_LINE_PARENTYAXIS = "parentYAxis";

	// colorRange
	public static final String COLORRANGE = "colorRange";
	/**
	 * Color ranges use color together with the minValue and maxValue keys.
	 */
	public static final String COLORRANGE_COLOR = "color";
	public static final String COLORRANGE_COLOR_MINVALUE = "minValue";
	public static final String COLORRANGE_COLOR_MAXVALUE = "maxValue";

	// plotOptions
	public static final String PLOTOPTIONS = "plotOptions";

	public static final String PLOTOPTIONS_SERIES = "series";
	public static final String PLOTOPTIONS_SERIES_NULLASZERO = "nullAsZero";
	// map
	public static final String PLOTOPTIONS_MAP = "map";
	public static final String PLOTOPTIONS_MAP_USEMAPCOLOR = "useMapColor";

	// dataProcessing
	public static final String DP = "dataProcessing";
	/**
	 * DP_SORT has the same text, sort, as EChartsKeyConst.SORT.
	 */
	public static final String DP_SORT = "sort";
	public static final String DP_SORT_ENABLE_SORT = "enableSort";
	public static final String DP_SORT_SORTFIELD = "sortField";
	public static final String DP_SORT_SORTTYPE = "sortType";
	public static final String DP_SORT_TOPN = "topN";
	public static final String DP_SORT_ENABLE_MERGEDATA = "enableMergeData";

	public static final String DP_PERCENT = "percent";
	public static final String DP_PERCENT_SHOW_PERCENT = "showPercent";
	public static final String DP_PERCENT_PERCENT_VALUE_TYPE = "percentValueType";
	public static final String DP_PERCENT_SHOW_IN_DATA_LABLE = "showInDataLable";
	public static final String DP_PERCENT_SHOW_PERCENT_POSITION = "showPercentPosition";

	// other

	public static final String OTHER = "other";

	public static final String SCROLLBAR = "scrollbar";
	public static final String RANGE = "range";
	/**
	 * SCROLLBAR_ENABLE and ATTRGRID_ENABLED are both the key enabled.
	 */
	public static final String SCROLLBAR_ENABLE = "enabled";
	/**
	 * PLOTOPTIONS_SERIES_DATA has the same text, data, as EChartsKeyConst.DATA.
	 */
	public static final String PLOTOPTIONS_SERIES_DATA = "data";

	// 系列颜色相关
	public static final String COLORS = "colors";
	/**
	 * The series color keys are fieldId, color and alpha; the color text is shared with
	 * COLORRANGE_COLOR and TRENDLINES_LINE_COLOR.
	 */
	public static final String COLORS_FIELDID = "fieldId";
	public static final String COLORS_COLOR = "color";
	public static final String COLORS_ALPHA = "alpha";

	public static final String COLOR_THEME_ID = "colorThemeId";

	// 轴设置
	public static final String AXIS = "axis";
	/**
	 * xAxis and yAxis have the same text as the XAXIS and YAXIS values in AxisTypeEnum.
	 */
	public static final String XAXIS = "xAxis";
	public static final String YAXIS = "yAxis";
	/**
	 * The plain axis bounds are max and min, while the 3D group below uses max3D and min3D.
	 */
	public static final String AXIS_MAX = "max";
	public static final String AXIS_MIN = "min";

	// 气泡图X/Y/Z面

	public static final String AXIS3D = "axis3D";

	/**
	 * These three keys have the same text as the AxisTypeEnum values XAXIS3D, YAXIS3D and ZAXIS3D.
	 */
	public static final String XAXIS3D = "xAxis3D";

	public static final String YAXIS3D = "yAxis3D";

	public static final String ZAXIS3D = "zAxis3D";

	public static final String AXIS3D_MAX = "max3D";

	public static final String AXIS3D_MIN = "min3D";
	
	
	public static final String AXIS_STARTONTICK = "startOnTick";
	public static final String AXIS_ENDONTICK = "endOnTick";

	// 包含自定义地图的系统颜色主题
	public static final String MAP_COLOR_THEME_ID = "systemValueRangeId";

	public static final String CHART_DATA_ROWS = "chartDataRows";

	public static final String OUTPUT_DATA_DYNAMIC_CURRENT_PAGE = "outputDataDynamicCurrentPage";

	/**
	 * The attribute grid keys are attrGrid, enabled, dataSetting and fieldIds; enabled is shared
	 * with SCROLLBAR_ENABLE.
	 */
	public static final String ATTRGRID = "attrGrid";
	public static final String ATTRGRID_ENABLED = "enabled";
	public static final String ATTRGRID_DATASETTING = "dataSetting";
	public static final String ATTRGRID_DATASETTING_FIELDIDS = "fieldIds";
	public static final String RETURN_ALL_DATA = "allFieldsData";

	/**
	 * 时间轴关键字：当前选择时间轴字段的索引号
	 */
	public static final String TIMELINE_FIELD_INDEX = "timelineFieldIndex";
}
