/*
 * Turns a chart definition's stored JSON and a query result into an ECharts option object. The
 * definition JSON is parsed into one chartOptions object, and every later step edits that same
 * object in place. The steps run in this order: custom "other" options are checked, global series
 * style is merged into each value field, rows are sorted and trimmed, subclass hooks build the
 * axes and series, a theme is applied, and the custom options are merged. Helper keys are removed
 * last, because the earlier steps still read them. Theme colours come from running a JavaScript
 * theme definition through Rhino, with map colours and then a fixed palette as fallbacks.
 */
package quararix.chart.optionsbuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

import quararix.QuararixException;
import quararix.chart.ChartErrorCode;
import quararix.chart.ChartService;
import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.ChartField;
import quararix.chart.define.EChartsChartTypeEnum;
import quararix.chart.repository.MapIntervalColors;
import quararix.chart.util.ChartUtil;
import quararix.config.ISystemConfig;
import quararix.config.SystemConfigService;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.util.StringUtil;

/**
 * Subclasses must supply processAxis and processSeries. They may override the other protected
 * steps, which build calls in a fixed order.
 */
public abstract class EChartsAbstractOptionsBuilder extends AbstractOptionsBuilder{

	protected static final Logger LOG = Logger.getLogger(EChartsAbstractOptionsBuilder.class);
	
	/**
	 * Key names read from or written into the option object. NO_REPEAT_DATA is a helper key that
	 * removeAssistOptions strips from the axes before the options are returned.
	 */
	protected static final String SERIES = "series";
	protected static final String XAXIS = "xAxis";
	protected static final String YAXIS = "yAxis";
	protected static final String SYAXIS = "syAxis";
	protected static final String XAXIS3D = "xAxis3D";
	protected static final String YAXIS3D = "yAxis3D";
	protected static final String ZAXIS3D = "zAxis3D";
	protected static final String NO_REPEAT_DATA = "noRepeatData";
	protected static final String FK_LABEL_FORMAT = "fkLabelFormat";
	
	/**
	 * Gives the full pipeline result, unless the custom "other" options ask for full replacement.
	 * In that case the parsed "other" object is returned as it stands, and no data or theme
	 * processing runs.
	 */
	@Override
	public JSONObject build(ChartDefine chartDefine, BaseChartData data){

		// The chart definition must hold a JSON object string, because every later step reads keys
		// from this parsed object.
		JSONObject chartOptions = JSONObject.fromString(chartDefine.getChartDefine());
		JSONObject[] objs = preprocessExtOptions(chartOptions, data);
		JSONObject otherOptions = null;
		// preprocessExtOptions gives one element in the normal case, which may be null when there
		// are no custom options. It gives two identical elements in notMerge mode, so a non-null
		// second element means the result is already final.
		if(objs != null && objs.length > 0){
			if(objs.length > 1 && objs[1] != null)
				return objs[1];
			otherOptions = objs[0];
		}

		// This must run before processData and processDataOptions, so that each value field in
		// chartDatas.fieldList already carries its merged seriesOptions when getChartField reads
		// them.
		processGlobalSeriesMerge(chartOptions,chartDefine); //全局样式与特殊样式合并
		
		processData(chartOptions, data, chartDefine);

		processDataOptions(chartOptions, data, chartDefine);
		processTheme(chartOptions, data, chartDefine);
		
		// Attaching all data and merging the custom options come after theme and series
		// processing, so values in "other" are applied on top of what the pipeline generated.
		processReturnAllData(chartOptions, data);
		processExtOptions(chartOptions, otherOptions);
		// This runs last because processData and the subclass hooks still read dataProcessing, the
		// axis helper keys and other.
		removeAssistOptions(chartOptions);

		return chartOptions;
	}

	/**
	 * Each size is written only when it is positive. For example, width 800 and height 0 set only
	 * chart.width to 800 and leave any existing height alone. A missing "chart" object is created
	 * first.
	 */
	@Override
	public JSONObject build(ChartDefine chartDefine, BaseChartData data, int width, int height){
		
		JSONObject options = build(chartDefine, data);
		if(width <= 0 && height <= 0)
			return options;
		
		JSONObject chart = options.optJSONObject("chart");
		if(chart == null){
			chart = new JSONObject();
			options.put("chart", chart);
		}
		
		if(width > 0)
			chart.put("width",width);
		if(height > 0)
			chart.put("height",height);
		
		return options;
	}

	/**
	 * The ECharts builders have no separate chart-attribute stage, so an empty object is returned.
	 */
	@Override
	public JSONObject processChartAttrbsOnly(ChartDefine chartDefine){
		return new JSONObject();
	}
	
	/**
	 * Only when chartex.allFieldsData is true is the whole data bean serialised under
	 * allFieldsData. A missing chartex counts as false.
	 */
	protected void processReturnAllData(JSONObject chartOptions, BaseChartData data){

		JSONObject chartEx = chartOptions.optJSONObject("chartex");
		boolean isGetAllData = chartEx == null ? false : chartEx.optBoolean("allFieldsData");
		if(isGetAllData){
			chartOptions.put("allFieldsData", JSONObject.fromObject(data));
		}
	}
	
	/**
	 * 预处理自定义配置项（查询是否是全替换）
	 * @param chartOptions 图形渲染的参数
	 */
	protected JSONObject[] preprocessExtOptions(JSONObject chartOptions, BaseChartData data){

		JSONObject otherOptions = null;
		String other = chartOptions.optString("other");
		if(!StringUtil.isNullOrEmpty(other)){
			try{
				otherOptions = JSONObject.fromString(other);
			}catch (RuntimeException e){
				LOG.warn(e.getMessage(), e);
			}
		}
		boolean notMerge = otherOptions == null ? false : otherOptions.optBoolean("notMerge");
		if(notMerge){
			otherOptions.put("allFieldsData", JSONObject.fromObject(data));
			// Sizing is carried over because the replacement object would otherwise lose the chart
			// width and height.
			otherOptions.put("chart", chartOptions.optJSONObject("chart"));  //图形尺寸，根据实际的图形浏览器窗口调整的宽度有设置
			return new JSONObject[]{otherOptions, otherOptions};
		}

		// chartex is split off here, before the pipeline runs, because processData and
		// processTheme read chartex settings such as chartDataRows and theme.
		if(otherOptions != null && otherOptions.has("chartex")){
			JSONObject chartExOptions = new JSONObject();
			chartExOptions.put("chartex", otherOptions.get("chartex"));
			otherOptions.remove("chartex");
			chartOptions = ChartUtil.mergeObject(chartOptions, chartExOptions);
		}
		return new JSONObject[]{otherOptions};
	}

	/**
	 * 处理自定义配置项（other）（部分合并）
	 */
	protected void processExtOptions(JSONObject chartOptions, JSONObject otherOptions){
		if(otherOptions != null){
			// A series in the custom options is dropped when the generated chart has no series, so
			// the custom options cannot add a series of their own.
			if(!chartOptions.has(SERIES))
				otherOptions.remove(SERIES);
			chartOptions = ChartUtil.mergeObject(chartOptions, otherOptions);
		}
	}

	/**
	 * 移除辅助的配置项
	 */
	protected void removeAssistOptions(JSONObject chartOptions){

		//移除数据处理配置项
		chartOptions.remove("dataProcessing");
		chartOptions.remove("syAxis");

		//移除X轴辅助配置项
		JSONObject xaxis = chartOptions.optJSONObject(XAXIS);
		if(xaxis != null && xaxis.has(NO_REPEAT_DATA))
			xaxis.remove(NO_REPEAT_DATA);

		//移除Y轴辅助配置项
		if(chartOptions.has(YAXIS)){
			JSONObject yaxis = chartOptions.optJSONObject(YAXIS);
			if(yaxis != null){
				if(yaxis.has(NO_REPEAT_DATA))
					yaxis.remove(NO_REPEAT_DATA);
			}else{
				JSONArray yaxisList = chartOptions.optJSONArray(YAXIS);
				if(yaxisList != null){
					for(int i = 0; i < yaxisList.length(); i++){
						yaxis = yaxisList.getJSONObject(i);
						if(yaxis.has(NO_REPEAT_DATA))
							yaxis.remove(NO_REPEAT_DATA);
					}
				}
			}
		}
		if(chartOptions.has("other")){
			chartOptions.remove("other");
		}

		//移除chart下的配置项
		JSONObject chart = chartOptions.optJSONObject("chart");
		// json-lib can hand back a JSON-null object here, so the isNullObject check is needed in
		// addition to the null check.
		if(chart != null && !chart.isNullObject()){
			JSONObject hxSumSpace = chart.optJSONObject("hxSumSpace");
			if(hxSumSpace != null && !hxSumSpace.isNullObject()){
				chart.remove("hxSumSpace");
			}
		
			//移除other
			JSONObject chartOther = chartOptions.optJSONObject("chart").optJSONObject("other");
			if(chartOther != null && !chartOther.isNullObject()){
				chart.remove("other");
			}
		}
	}

	/**
	 * 处理图形的数据展示
	 */
	protected void processData(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine){
		
		boolean needCalcTop = true;
		
		//先排序再限制条数，TopN取自全部数据
		JSONObject dataProcessing = chartOptions.optJSONObject("dataProcessing");
		JSONObject sortBeforeLimit = dataProcessing == null ? null : dataProcessing.optJSONObject("sort");
		// Sorting first means the system or custom row limit below keeps the best rows rather than
		// the first ones returned.
		if(sortBeforeLimit != null && sortBeforeLimit.optBoolean("enableSort") && sortBeforeLimit.optInt("topN") > 0){
			sortData(sortBeforeLimit.optString("sortField"), sortBeforeLimit.optString("sortType"), data);
		}
		
		JSONObject chartEx = chartOptions.optJSONObject("chartex");
		//处理数据方式,一种是动态依照系统配置限制，一种是自定义
		if(null != chartEx && !chartEx.isNullObject() && !chartEx.isEmpty() && chartEx.has("chartDataRows")){
			String chartDataRows = chartEx.getString("chartDataRows");
			if(null != chartDataRows && !chartDataRows.equals("system")){
				needCalcTop = false;
			}
			// Example: with 250 rows and chartDataRowsNum "50", topN(50, data) is called. An empty
			// chartDataRowsNum leaves the limit at 0, and a non-numeric value makes parseInt
			// throw.
			if(null != chartDataRows && chartDataRows.equals("custom")){
				//获取自定义的最多数据显示条数
				int chartDataNums = 0;
				String cvalue = chartEx.getString("chartDataRowsNum");
				if(!StringUtil.isNullOrEmpty(cvalue))
					chartDataNums = Integer.parseInt(cvalue);
				
				if(data.getData().size()>chartDataNums){
					topN(chartDataNums, data);
				}
			}
			
		}
		
		//限制图形渲染条数
		if(needCalcTop){
			//获取系统的表族最多数据显示配置值
			int systemMaxChartData = 100;
			ISystemConfig config = ChartService.getInstance().getSystemConfigService().getSystemConfig("FUSION_CHART_MAXROW");
			if(config != null){
				String cvalue = config.getValue();
				if(!StringUtil.isNullOrEmpty(cvalue))
					systemMaxChartData = Integer.parseInt(cvalue);
			}
			// Example: with no config value and 150 rows, topN(100, data) is called. With 80 rows
			// nothing changes.
			if(data.getData().size()>systemMaxChartData){
				topN(systemMaxChartData, data);
			}
		}
		
		Object dataProcObject = chartOptions.opt("dataProcessing");
		//如果不是拿到所有维度或者指标字段或则没有数据处理，则不需要排序
		if(dataFieldsIsEmpty(data) || dataProcObject == null || dataProcObject.toString().trim().equals("")) return;

		JSONObject dataProc = chartOptions.getJSONObject("dataProcessing");
		JSONObject sortJsonObj = dataProc.optJSONObject("sort");
		if (sortJsonObj == null || !sortJsonObj.optBoolean("enableSort")) return;

		String sortField = sortJsonObj.optString("sortField");
		String sortType = sortJsonObj.optString("sortType");
		
		if(sortField == null || "".equals(sortField)){
			LOG.warn("The sortField is null");
			return;
		}
		// Sorting runs again here, even if it already ran above, because this path also covers
		// sort settings without a positive topN.
		if(sortType==null)
			sortType = "ASC";
		//获取排序后的数据
		sortData(sortField,sortType,data);

		//获取TopN前N条数据
		List<List<ChartCellData>> chartCellDataList = data.getData();
		int topN = sortJsonObj.optInt("topN");
		if(topN > 0)
			topN(topN,data);
		else
			LOG.warn("The topN is null");

		//获取除topN数据后的数据
		if(sortJsonObj.optBoolean("enableMergeData") && topN > 0 && topN < chartCellDataList.size()){
			String chartType = chartOptions.getJSONObject("chartTemplate").getString("type");
			if("echarts_pie".equals(chartType)){
				List<List<ChartCellData>> mergedata = chartCellDataList.subList(topN, chartCellDataList.size());
				List<ChartCellData> mergeList = new ArrayList<>(); //除topN以外数据
				//根据y值的个数 扩展显示几条数据
				List<ChartField> fields = chartDefine.getChartFields();
				Map<AxisTypeEnum, List<Integer>> fieldIndexs = getFieldIndexs(fields, data);
				List<Integer> yfieldIndexs = fieldIndexs.get(AxisTypeEnum.YAXIS);
				if(yfieldIndexs != null){
					// A merge object supplied with the data takes priority. When there is none,
					// each value column is summed over the rows after topN and stored under
					// mergeValue_<column index>.
					JSONObject ymergeValue = data.getMergerOtherObj();
					if(ymergeValue == null){
						ymergeValue = new JSONObject();
						for(int i=0;i<yfieldIndexs.size();i++){
							Integer yfieldIndex = yfieldIndexs.get(i);
							double mergeValue = 0;
							//无法转换为数值的值跳过
							for(List<ChartCellData> mergeChartCellDataList : mergedata){
								try{
									mergeValue += Double.parseDouble(mergeChartCellDataList.get(yfieldIndex).getValue().toString());
								}catch (Exception e){

								}
							}
							ymergeValue.put("mergeValue_"+yfieldIndex, mergeValue);
						}
					}
					//遍历y轴指标的数据
					for(int i=0; i<data.getFields().size(); i++){
						if (ymergeValue.has("mergeValue_"+i)) {
							ChartCellData cellData = new ChartCellData();
							cellData.setValue(ymergeValue.getDouble("mergeValue_"+i));
							if(ymergeValue.has("mergeDisplayValue_"+i))
								cellData.setDisplayValue(ymergeValue.getString("mergeDisplayValue_"+i));
							mergeList.add(cellData);
						}else{
							ChartCellData cellData = new ChartCellData();
							cellData.setDisplayValue(StringUtil.getLanguageValue("Echart_option_other"));
							cellData.setValue(StringUtil.getLanguageValue("Echart_option_other"));
							mergeList.add(cellData);
						}
					}
					// The aggregated row is appended after the trimmed rows, so it always comes
					// last.
					data.getData().add(mergeList);
				}
			}
		}
	}

	/**
	 * Works like processGlobalSeriesMerge but applies the global series style to fields whose
	 * axisType is zAxis3D instead of yAxis. The matching, merging and final reduction of
	 * globalSeriesSetting are the same.
	 */
	protected void processGlobalSeries3DMerge(JSONObject chartOptions,ChartDefine chartDefine){

		if(!chartOptions.has("globalSeriesSetting"))
			return;

		JSONObject chartDatas = chartOptions.optJSONObject("chartDatas");

		if(chartDatas == null)
			return;

		JSONArray fieldListJSON = chartDatas.optJSONArray("fieldList");
		if(fieldListJSON == null)
			return;

		JSONObject parentInfo = null;
		String type = "";
		List<JSONObject> chartFieldsJson = new ArrayList<>();
		// For OLAP reports, seriesOptions saved on the definition's ChartField beans are copied
		// onto the matching fieldList entries by id before merging, so those saved styles take
		// part in the merge.
		if(chartOptions.has("parentInfo")){
			parentInfo = chartOptions.optJSONObject("parentInfo");
			if(parentInfo.has("reportType") && parentInfo.optString("reportType").equals("OLAP_REPORT")){
				type = "OLAP_REPORT";
				List<ChartField> chartFields = chartDefine.getChartFields();
				for(ChartField chartField : chartFields){
					JSONObject chartFieldJson = JSONObject.fromBean(chartField);
					chartFieldsJson.add(chartFieldJson);
				}
			}
		}


		int size = fieldListJSON.length();
		for (int i = 0; i < size; i++) {
			JSONObject fieldO = fieldListJSON.getJSONObject(i);
			if(!fieldO.has("axisType") || !fieldO.get("axisType").equals("zAxis3D"))
				continue;

			if(type.equals("OLAP_REPORT")){
				for(JSONObject chartFieldJson : chartFieldsJson){
					if(fieldO.optString("id").equals(chartFieldJson.optString("id"))){
						if(chartFieldJson.has("seriesOptions") && !chartFieldJson.optJSONObject("seriesOptions").isNullObject())
							fieldO.put("seriesOptions",chartFieldJson.optJSONObject("seriesOptions"));
					}
				}
			}

			// The global setting is parsed again from its string for every field, so each field
			// merges against its own copy and later merges cannot leak between fields.
			String globalSeriesStr = chartOptions.get("globalSeriesSetting").toString();
			JSONObject seriesO = JSONObject.fromString(globalSeriesStr);

			//1.高级样式处理
			JSONObject seriesObj = fieldO.optJSONObject("seriesOptions");
			if(seriesObj == null){
				seriesObj = new JSONObject();
				fieldO.put("seriesOptions", seriesObj);
			}

			//1.1全局样式 < 特殊样式
			{ //特殊样式没有设置也要生效
				JSONObject seriesOTemp = new JSONObject();
				seriesOTemp = ChartUtil.mergeObject(seriesOTemp, seriesO);
				seriesOTemp = ChartUtil.mergeObject(seriesOTemp, seriesObj);

				JSONObject seriesOfmarkLine = null;
				if(seriesObj.has("markLine")){
					String seriesStr = seriesObj.toString();
					seriesOfmarkLine = JSONObject.fromString(seriesStr);
				}

				ChartUtil.mergeObject(seriesObj,seriesOTemp);

				if(seriesOfmarkLine != null){
					seriesObj.put("markLine",seriesOfmarkLine.optJSONObject("markLine"));
				}
			}

		}

		// Once merging is done, globalSeriesSetting is reduced to the five layout keys. All other
		// global style keys have already been pushed into each field's seriesOptions.
		JSONObject globalSeriesSetting = new JSONObject();

		JSONObject globalSeriesSettingT = chartOptions.optJSONObject("globalSeriesSetting");
		Integer columnNub = globalSeriesSettingT.optInt("columnNub");
		Boolean seriesTitile = globalSeriesSettingT.optBoolean("seriesTitile");
		JSONObject titileTextStyle = globalSeriesSettingT.optJSONObject("titileTextStyle");
		Boolean maxLable = globalSeriesSettingT.optBoolean("maxLable");
		String roseType = globalSeriesSettingT.optString("roseType");

		if(globalSeriesSettingT.has("columnNub")){
			globalSeriesSetting.put("columnNub", columnNub);
		}
		if(globalSeriesSettingT.has("seriesTitile")){
			globalSeriesSetting.put("seriesTitile", seriesTitile);
		}
		if(globalSeriesSettingT.has("maxLable")){
			globalSeriesSetting.put("maxLable", maxLable);
		}
		if(globalSeriesSettingT.has("roseType")){
			globalSeriesSetting.put("roseType", roseType);
		}
		if(titileTextStyle !=null){
			globalSeriesSetting.put("titileTextStyle", titileTextStyle);
		}

		chartOptions.remove("globalSeriesSetting");
		chartOptions.put("globalSeriesSetting", globalSeriesSetting);
	}

	/**
	 * Merges globalSeriesSetting into the seriesOptions of every fieldList entry whose axisType is
	 * yAxis, with values set on a field taking precedence. A missing globalSeriesSetting,
	 * chartDatas or fieldList makes this a no-op. The global object is then cut down to columnNub,
	 * seriesTitile, maxLable, roseType and titileTextStyle.
	 */
	protected void processGlobalSeriesMerge(JSONObject chartOptions,ChartDefine chartDefine){

		if(!chartOptions.has("globalSeriesSetting"))
			return;

		JSONObject chartDatas = chartOptions.optJSONObject("chartDatas");
		if(chartDatas == null)
			return;

		JSONArray fieldsA = chartDatas.optJSONArray("fieldList");
		if(fieldsA == null)
			return;

		JSONObject parentInfo = null;
		String type = "";
		List<JSONObject> chartFieldsJson = new ArrayList<>();
		if(chartOptions.has("parentInfo")){
			parentInfo = chartOptions.optJSONObject("parentInfo");
			if(parentInfo.has("reportType") && parentInfo.optString("reportType").equals("OLAP_REPORT")){
				type = "OLAP_REPORT";
				List<ChartField> chartFields = chartDefine.getChartFields();
				for(ChartField chartField : chartFields){
					JSONObject chartFieldJson = JSONObject.fromBean(chartField);
					chartFieldsJson.add(chartFieldJson);
				}
			}
		}


		int size = fieldsA.length();
		for (int i = 0; i < size; i++) {
			JSONObject fieldO = fieldsA.getJSONObject(i);
			if(!fieldO.has("axisType") || !fieldO.get("axisType").equals("yAxis"))
				continue;

			if(type.equals("OLAP_REPORT")){
				for(JSONObject chartFieldJson : chartFieldsJson){
					if(fieldO.optString("id").equals(chartFieldJson.optString("id"))){
						if(chartFieldJson.has("seriesOptions") && !chartFieldJson.optJSONObject("seriesOptions").isNullObject())
							fieldO.put("seriesOptions",chartFieldJson.optJSONObject("seriesOptions"));
					}
				}
			}

			String globalSeriesStr = chartOptions.get("globalSeriesSetting").toString();
			JSONObject seriesO = JSONObject.fromString(globalSeriesStr);

			//1.高级样式处理
			JSONObject seriesObj = fieldO.optJSONObject("seriesOptions");
			// Fields without their own style still get an empty seriesOptions attached, so the
			// global style reaches them as well.
			if(seriesObj == null){
				seriesObj = new JSONObject();
				fieldO.put("seriesOptions", seriesObj);
			}

			//1.1全局样式 < 特殊样式
			{ //特殊样式没有设置也要生效
				// The temporary object is built global-first and then field-specific, so a key set
				// in both keeps the field's value. For example, a global lineWidth of 2 with a
				// field lineWidth of 4 gives 4.
				JSONObject seriesOTemp = new JSONObject();
				seriesOTemp = ChartUtil.mergeObject(seriesOTemp, seriesO);
				seriesOTemp = ChartUtil.mergeObject(seriesOTemp, seriesObj);

				// A snapshot of the field's own markLine is taken before merging. It is put back
				// afterwards, so the field's markLine replaces, rather than combines with,
				// whatever the merge produced.
				JSONObject seriesOfmarkLine = null;
				if(seriesObj.has("markLine")){
					String seriesStr = seriesObj.toString();
					seriesOfmarkLine = JSONObject.fromString(seriesStr);
				}

				// The merge targets seriesObj because that is the instance held under fieldO's
				// seriesOptions, which later readers such as getChartField use.
				ChartUtil.mergeObject(seriesObj,seriesOTemp);

				if(seriesOfmarkLine != null){
					seriesObj.put("markLine",seriesOfmarkLine.optJSONObject("markLine"));
				}
			}

		}

		JSONObject globalSeriesSetting = new JSONObject();

		JSONObject globalSeriesSettingT = chartOptions.optJSONObject("globalSeriesSetting");
		// optInt and optBoolean give 0 and false for absent keys, so each value is copied only
		// when has() confirms that the key was really set.
		Integer columnNub = globalSeriesSettingT.optInt("columnNub");
		Boolean seriesTitile = globalSeriesSettingT.optBoolean("seriesTitile");
		JSONObject titileTextStyle = globalSeriesSettingT.optJSONObject("titileTextStyle");
		Boolean maxLable = globalSeriesSettingT.optBoolean("maxLable");
		String roseType = globalSeriesSettingT.optString("roseType");

		if(globalSeriesSettingT.has("columnNub")){
			globalSeriesSetting.put("columnNub", columnNub);
		}
		if(globalSeriesSettingT.has("seriesTitile")){
			globalSeriesSetting.put("seriesTitile", seriesTitile);
		}
		if(globalSeriesSettingT.has("maxLable")){
			globalSeriesSetting.put("maxLable", maxLable);
		}
		if(globalSeriesSettingT.has("roseType")){
			globalSeriesSetting.put("roseType", roseType);
		}
		if(titileTextStyle !=null){
			globalSeriesSetting.put("titileTextStyle", titileTextStyle);
		}

		chartOptions.remove("globalSeriesSetting");
		chartOptions.put("globalSeriesSetting", globalSeriesSetting);
	}

	/**
	 * 处理数据配置项
	 */
	protected void processDataOptions(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine){

		List<ChartField> fields = chartDefine.getChartFields(); 
		Map<AxisTypeEnum, List<Integer>> fieldIndexs = getFieldIndexs(fields, data);
		
		//检查数据
		if(!checkDataValidate(chartOptions, data, chartDefine, fieldIndexs))
			return;

		//处理坐标轴
		processAxis(chartOptions, data, chartDefine, fieldIndexs);
		
		//处理这个图形下的所有图形
		processSeries(chartOptions, data, chartDefine, fieldIndexs);

		//处理工具箱
		processToolbox(chartOptions, data, chartDefine, fieldIndexs);
	}

	/**
	 * 处理坐标轴
	 */
	protected abstract void processAxis(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs);

	/**
	 * 处理这个图形下的所有图形
	 */
	protected abstract void processSeries(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs);

	/**
	 * 处理工具箱
	 */
	protected void processToolbox(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs){
		
		// Default hook with no toolbox. Subclasses override it when they need one.
		return;
	}

	/**
	 * 检查数据有效性
	 * @return false：表示无数据需停止渲染，true：表示有数据需继续渲染
	 */
	protected boolean checkDataValidate(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs){
		
		//数据为空则不返回渲染数据和错误码，后面会返回图形的无数据
		if(dataFieldsIsEmpty(data) || data.getRowsCount() == 0 || fieldIndexs.isEmpty())
			return false;
		
		List<Integer> xfieldIndexs = fieldIndexs.get(AxisTypeEnum.CATEGORIES);
		List<Integer> yfieldIndexs = fieldIndexs.get(AxisTypeEnum.YAXIS);
		List<Integer> zfieldIndexs = fieldIndexs.get(AxisTypeEnum.ZAXIS);
		List<Integer> xaxis3DFieldIndexs = fieldIndexs.get(AxisTypeEnum.XAXIS3D);
		List<Integer> yaxis3DFieldIndexs = fieldIndexs.get(AxisTypeEnum.YAXIS3D);
		List<Integer> zaxis3DFieldIndexs = fieldIndexs.get(AxisTypeEnum.ZAXIS3D);
		
		String chartType = chartDefine.getChartType();
		if(mustHasAxis(AxisTypeEnum.CATEGORIES,chartType)){
			if (xfieldIndexs == null || xfieldIndexs.size() == 0) {
				String message = ChartErrorCode.XFIELD_CANNOT_BE_NULL.toString();
				LOG.warn(message);
				return false;
			}
			//检测前端是否传递了分类字段的数据
			//如果前端没有传递则我们取分析组字段
			JSONArray fieldArray = chartOptions.getJSONObject("chartDatas").getJSONArray("fieldList");
			boolean categoriesOK = false;
			for(int i=0;i<fieldArray.length();i++){
				JSONObject obj = fieldArray.getJSONObject(i);
				if("categories".equalsIgnoreCase(obj.optString("axisType"))){
					categoriesOK = true;
					break;
				}
			}
			// When the front end sent no categories entry, one is built from the first field
			// indexed as categories in the definition.
			if(!categoriesOK){
				ChartField field = chartDefine.getChartFields().get(xfieldIndexs.get(0));
				JSONObject categoriesAxis = new JSONObject();
				categoriesAxis.put("id",field.getId());
				categoriesAxis.put("alias",field.getAlias());
				categoriesAxis.put("axisType","categories");
				// Shifts every entry one place to the right, starting from the end, to make room
				// at index 0. For example, [y1, y2] becomes [y1, y1, y2] and then [cat, y1, y2].
				for (int i = fieldArray.length(); i > 0; i--) fieldArray.put(i, fieldArray.get(i - 1));
				fieldArray.put(0, categoriesAxis);
			}
		}
		if(mustHasAxis(AxisTypeEnum.YAXIS,chartType)){
			if (yfieldIndexs == null || yfieldIndexs.size() == 0) {
				String message = ChartErrorCode.YFIELD_CANNOT_BE_NULL.toString();
				LOG.warn(message);
				return false;
			}
		}
		if(mustHasAxis(AxisTypeEnum.ZAXIS,chartType)){
			if (zfieldIndexs == null || zfieldIndexs.size() == 0) {
				String message = ChartErrorCode.ZFIELD_CANNOT_BE_NULL.toString();
				LOG.warn(message);
				return false;
			}
		}
			
		if(mustHasAxis(AxisTypeEnum.XAXIS3D,chartType)){
			if (xaxis3DFieldIndexs == null || xaxis3DFieldIndexs.size() == 0) {
				String message = ChartErrorCode.XFIELD_CANNOT_BE_NULL.toString();
				LOG.warn(message);
				return false;
			}
		}
		if(mustHasAxis(AxisTypeEnum.YAXIS3D,chartType)){
			if (yaxis3DFieldIndexs == null || yaxis3DFieldIndexs.size() == 0) {
				String message = ChartErrorCode.YFIELD_CANNOT_BE_NULL.toString();
				LOG.warn(message);
				return false;
			}
		}
		if(mustHasAxis(AxisTypeEnum.ZAXIS3D,chartType)){
			if (zaxis3DFieldIndexs == null || zaxis3DFieldIndexs.size() == 0) {
				String message = ChartErrorCode.ZFIELD_CANNOT_BE_NULL.toString();
				LOG.warn(message);
				return false;
			}
		}
		return true;
	}

	/**
	 * Reports whether a chart type needs a field on the given axis. BAR, LINE, PIE, WORDCLOUD and
	 * SCATTER need categories and yAxis. HEATMAP also needs zAxis. SCATTER3D and BAR3D need all
	 * three 3D axes. All other types need nothing.
	 */
	protected boolean mustHasAxis(AxisTypeEnum axisType,String chartType){
		EChartsChartTypeEnum ctype = EChartsChartTypeEnum.parseValue(chartType);
		switch(ctype){
		case BAR:									//柱图
		case LINE:									//折线图
		case PIE:									//饼图
		case WORDCLOUD: 							//词云图
			if (AxisTypeEnum.CATEGORIES.equals(axisType))
				return true;
			if (AxisTypeEnum.YAXIS.equals(axisType))
				return true;
			break;
		case SCATTER:
			if (AxisTypeEnum.CATEGORIES.equals(axisType))
				return true;
			if (AxisTypeEnum.YAXIS.equals(axisType))
				return true;
			break;
		case HEATMAP:
			if (AxisTypeEnum.CATEGORIES.equals(axisType))
				return true;
			if (AxisTypeEnum.YAXIS.equals(axisType))
				return true;
			if (AxisTypeEnum.ZAXIS.equals(axisType))
				return true;
			break;
		case SCATTER3D:
			if( AxisTypeEnum.XAXIS3D.equals(axisType))
				return true;
			if( AxisTypeEnum.YAXIS3D.equals(axisType))
				return true;
			if( AxisTypeEnum.ZAXIS3D.equals(axisType))
				return true;
			break;
		case BAR3D:
			if( AxisTypeEnum.XAXIS3D.equals(axisType))
				return true;
			if( AxisTypeEnum.YAXIS3D.equals(axisType))
				return true;
			if( AxisTypeEnum.ZAXIS3D.equals(axisType))
				return true;
		// BAR3D falls through into default here, which only breaks, so the result is the same as
		// if it had its own break.
		default:
			break;
		}
		return false;
	}

	/**
	 * 处理风格
	 */
	protected void processTheme(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine){

		//chartEx会包含theme属性
		String theme = null;
		JSONObject chartEx = chartOptions.optJSONObject("chartex");
		if(chartEx != null)
			theme = chartEx.optString("theme");

		//未设置或使用系统设置时，获取系统配置的主题色
		if(StringUtil.isNullOrEmpty(theme) || "SYSTEM".equals(theme))
			theme = SystemConfigService.getInstance().getValue("ECHARTS_THEME");

		if(StringUtil.isNullOrEmpty(theme) || "NULL".equals(theme))
			return;
		JSONObject chart = chartOptions.optJSONObject("chart");
		if(chart == null){
			chart = new JSONObject();
			chartOptions.put("chart", chart);
		}
		chart.put("theme", theme);
	}

	/**
	 * 获取指定字段的配置
	 */
	protected final ChartField getChartField(List<ChartField> fields, ChartDataField chartDataField, JSONObject chartOptions){
		
		String targetFieldId = chartDataField.getId();
		ChartField targetField = null;
		for(int i = 0; i < fields.size(); i++){
			if(fields.get(i).getId().equals(targetFieldId)){
				targetField = fields.get(i);
				break;
			}
		}
		
		JSONObject chartDatas = chartOptions.optJSONObject("chartDatas");
		JSONArray fieldList = chartDatas.optJSONArray("fieldList");
		for(int i = 0; i < fieldList.length(); i++){
			JSONObject fieldo = fieldList.getJSONObject(i);
			String id = fieldo.optString("id");
			if(!id.equals(targetFieldId))
				continue;
			
			ChartField field = new ChartField();
			field.setId(id);
			field.setAlias(fieldo.optString("alias"));
			field.setChartType(fieldo.optString("chartType"));
			field.setAxisType(AxisTypeEnum.getAxisTypeByValue(fieldo.optString("axisType")));
			//高级样式
			JSONObject seriesOptions = fieldo.optJSONObject("seriesOptions");
			if(seriesOptions != null && !seriesOptions.isNullObject()){
				@SuppressWarnings("unchecked")
				Map<String, Object> properties = targetField == null ? null : targetField.getSeriesOptions();
				if(properties == null) properties = new HashMap<String, Object>();

				Iterator keys = seriesOptions.keys();
				while(keys.hasNext()){
					String key = (String) keys.next();
					properties.put(key, seriesOptions.get(key));
				}
				field.setSeriesOptions(properties);
			}else if(targetField != null){
				field.setSeriesOptions(targetField.getSeriesOptions());
			}

			return field;
		}
		return targetField;
	}

	/**
	 * 获取图形的配色
	 */
	protected JSONArray getChartSeriesColors(JSONObject chartOptions, ChartDefine chartDefine){

		JSONArray array = null;

		// Passing false means a chart without its own theme skips the system theme and goes
		// straight on to map colours.
		array = getChartThemeColors(chartOptions, chartDefine, false);
		if(array == null)
			array = getMapSysColors();
		if(array == null || array.length() == 0)
			array = getDefaultColors();

		return array;
	}

	/**
	 * 获取图形风格配色
	 */
	protected JSONArray getChartThemeColors(JSONObject chartOptions, ChartDefine chartDefine, boolean nullToDefault){

		JSONObject chartEx = chartOptions.optJSONObject("chartex");
		String theme = chartEx == null ? null : chartEx.optString("theme");
		if(StringUtil.isNullOrEmpty(theme) && nullToDefault)
			theme = "SYSTEM";
		if("SYSTEM".equals(theme)){
			theme = SystemConfigService.getInstance().getValue("ECHARTS_THEME");
		}
		if(StringUtil.isNullOrEmpty(theme) || "NULL".equals(theme))
			return null;

		try{
			String chartThemeDefine = ChartService.getInstance().getChartTheme(theme);
			if(chartThemeDefine == null){
				LOG.warn("Chart theme define not found: " + theme);
				return null;
			}

			// The stored definition is a JavaScript object literal rather than strict JSON, so it
			// is evaluated inside a function that returns it.
			final String source = "(function(theme){;theme=" + chartThemeDefine + ";return theme;})()";

			// Every Context.enter must be paired with Context.exit on the same thread, which is
			// why exit sits in finally.
			Context cx = Context.enter();
			try{
				Scriptable scope = cx.initStandardObjects();
				NativeObject ret = (NativeObject)cx.evaluateString(scope, source, "theme", 0, null);
				// A theme without a color array makes this cast fail, and that failure is reported
				// as a missing theme by the outer catch.
				NativeArray color = (NativeArray)ret.get("color");
				JSONArray array = new JSONArray();
				for(int i = 0;i < color.size();i++){
					array.put(color.get(i));
				}
				return array;
			}finally{
				Context.exit();
			}
		}catch(Exception e){
			throw new QuararixException(ChartErrorCode.CHART_THEME_NOT_FOUND, e).setDetail(theme);
		}
	}

	/**
	 * 获取系统配置地图配色
	 */
	protected JSONArray getMapSysColors(){

		JSONArray array = new JSONArray();
		
		String mapColorId = SystemConfigService.getInstance().getValue("MAP_COLORS_SETTING");
		if(!StringUtil.isNullOrEmpty(mapColorId) && !"NONE".equals(mapColorId)){
			MapIntervalColors mapColor = ChartService.getInstance().getMapIntervalColors(mapColorId);
			JSONArray colors = null;
			if(mapColor != null)
				colors = JSONObject.fromString(mapColor.getConfigs()).optJSONArray("colors");
			if(colors == null || colors.isEmpty())
				return array;
			for(int i = colors.length() - 1; i >= 0; i--){
				JSONObject color = colors.getJSONObject(i);
				array.put(color.optString("color"));
			}
		}
		else{
			MapIntervalColors mapColor = ChartService.getInstance().getBuiltInMapIntervalColors();
			JSONArray colors = null;
			if(mapColor != null)
				colors = JSONObject.fromString(mapColor.getConfigs()).optJSONArray("colors");
			if(colors == null || colors.isEmpty())
				return array;
			for(int i = colors.length() - 1; i >= 0; i--){
				JSONObject color = colors.getJSONObject(i);
				array.put(color.optString("color"));
			}
		}

		return array;
	}

	/**
	 * 获取默认配色
	 */
	protected JSONArray getDefaultColors(){

		JSONArray array = new JSONArray();

		String[] colorAry = {	"#c23531","#61a0a8","#d48265","#2f4554","#91c7ae","#749f83",
								"#ca8622","#bda29a","#6e7074","#546570","#c4ccd3"};
		for(String colorStr : colorAry)
			array.put(colorStr);

		return array;
	}
}
