/*
 * Turns a stored chart definition and a table of chart data into Highcharts map options. The map
 * file is found by a map id, which may come from the request parameters, and is then parsed into
 * areas and background images. Each value field becomes one series. The map series fills the
 * parsed areas with row values, and the other series become mappoint series placed at area points
 * or at x/y field values. Value ranges become colorAxis entries, and each series refers to its
 * entry by index. The parsed area objects are shared and changed in place: color removal, row
 * values and the map series data all act on the same objects.
 */
package quararix.chart.optionsbuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.chart.ChartErrorCode;
import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.data.DataFormat;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.ChartField;
import quararix.chart.define.ChartTypeEnum;
import quararix.chart.maparea.highmaparea.HighMapFileParser;
import quararix.chart.maparea.highmaparea.HighMapFileParserResult;
import quararix.chart.repository.ChartDAOFactory;
import quararix.chart.repository.MapArea;
import quararix.chart.util.ColorTool;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.util.StringUtil;

public class HighMapOptionsBuilder extends HighChartsBaseOptionBuilder {
	private static final Logger LOG = Logger.getLogger(HighMapOptionsBuilder.class);
	protected static final String SERIES = "series";
	protected static final String COLORAXIS = "colorAxis";
	protected static final String COLORAXIS_NAME = "name";
	// 使用地图自带颜色属性
	protected static final boolean USEMAPCOLOR_DEFAULT_VALUE = false;
	/**
	 * The match is exact and case-sensitive against the MAP enum's string form.
	 */
	@Override
	public boolean accept(String chartType) {
		if(ChartTypeEnum.MAP.toString().equals(chartType))
			return true;
		return false;
	}

	@Override
	public JSONObject build(ChartDefine chartDefine, BaseChartData data) {
		// The definition string is parsed again on each call, so every later step changes this new
		// object and not the stored definition text.
		JSONObject chartOptions = JSONObject.fromString(chartDefine.getChartDefine());
		// 处理除chartdefine中之外的其他通用配置
		chartOptions = processOtherOptions(chartOptions);
		// 转换为highchart对应格式
		convertToHighchartOptions(chartOptions);
		// 处理其他数据相关
		processData(chartOptions, data, chartDefine);
		// 创建series信息
		buildSeries(chartOptions, data, chartDefine);
		// 创建fieldList属性
		buildFieldList(chartOptions, data, chartDefine);
		return chartOptions;
	}

	@Override
	protected void processData(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine) {
		// Creates chartex when it is missing, and sets chartDataRows to "system" only when it is
		// absent, so an explicit value from the definition is kept.
		JSONObject chartEx = chartOptions.optJSONObject("chartex");
		if(null == chartEx) {
			chartEx = new JSONObject();
			chartOptions.put("chartex", chartEx);
		}
		if(!chartEx.has("chartDataRows"))
			chartEx.put("chartDataRows", "system");
		super.processData( chartOptions,  data, chartDefine);
	}

	@Override
	protected void buildSeries(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine) {
		String dataKey = "data";
		String nameKey = "name";
		String dfKey = "valueDataFormat";
		String idKey = "id";
		// Without a chartDatas object this returns null and no series are built, so any series key
		// from the definition is left as it is.
		HighMapFileParserResult mfpr = getMapFileParser(chartOptions,data.getParamsData());
		if (mfpr == null)
			return;
		List<JSONObject> areas = mfpr.getGraphs();
		List<JSONObject> series = new ArrayList<JSONObject>();
		//设置地图区域填充颜色
		processMapFile(mfpr,chartOptions);
		// 添加整张地图的背景
		buildImageSeries(series,mfpr,chartOptions,data,chartDefine);
		List<ChartField> fields = chartDefine.getChartFields();
		buildMacroExtremes(chartOptions,fields);
		List<ChartDataField> columns = data.getFields();
		// Each index is a position in data.getFields() and also in each row's cell list.
		Map<AxisTypeEnum, List<Integer>> fieldIndexs = getFieldIndexs(fields, data);
		List<Integer> areaIdFieldIndexs = fieldIndexs.get(AxisTypeEnum.AREAID);
		List<Integer> xfieldIndexs = fieldIndexs.get(AxisTypeEnum.XAXIS);
		List<Integer> yfieldIndexs = fieldIndexs.get(AxisTypeEnum.YAXIS);
		List<Integer> valueFieldIndexs = fieldIndexs.get(AxisTypeEnum.VALUE);
		// This is -1 when no chart field is typed as MAP, or when that field has no matching data
		// column.
		int mapFieldIndex = getMapChartFieldIndex(fields,data);
		// 没有数据字段时,需要添加一个整个地图的series
		boolean dataIsEmpty = dataFieldsIsEmpty(data) || data.getRowsCount() == 0;
		// This fallback produces one series of bare areas. It is used when there are no rows or
		// fields, or when there is neither a map field nor any value field. It never runs together
		// with the loop below, so only one series ever holds the areas list.
		if(dataIsEmpty || ((mapFieldIndex == -1) && (valueFieldIndexs == null || valueFieldIndexs.size() == 0))) {
			JSONObject mapSeries = new JSONObject();
			mapSeries.put(dataKey, areas);
			if(valueFieldIndexs != null && valueFieldIndexs.size() > 0) {
				int vid = valueFieldIndexs.get(0);
				ChartDataField cdf = columns.get(vid);
				mapSeries.put(nameKey, cdf.getAlias());
			}
			else
				mapSeries.put(nameKey, "");
			series.add(mapSeries);
		}
		if(!dataIsEmpty && valueFieldIndexs != null && valueFieldIndexs.size() > 0) {
			// 有xy字段
			boolean xyFieldExists = xfieldIndexs != null && yfieldIndexs != null && xfieldIndexs.size() > 0 && yfieldIndexs.size() > 0;
			// Counts only mappoint series, so for value fields [map, a, b] series a gets offseti 0
			// and series b gets 1.
			int offseti = 0;
			for(int i=0;i<valueFieldIndexs.size();i++) {
				int vid = valueFieldIndexs.get(i);
				// Without a MAP field, the first value field is drawn as the map. Otherwise only
				// the value column equal to the MAP field is. For example, with mapFieldIndex 3
				// and value indexes [2,3], the second pass is the map series.
				boolean isMapSeries = (mapFieldIndex == -1) ? (i == 0) : (vid == mapFieldIndex);
				ChartDataField cdf = columns.get(vid);
				JSONObject seriesi = new JSONObject();
				DataFormat vfieldF = cdf.getDataFormat();
				seriesi.put(nameKey, cdf.getAlias());
				seriesi.put(dfKey, JSONObject.fromBean(vfieldF));
				seriesi.put(idKey, cdf.getId());				
				List<JSONObject> seriesDatas = new ArrayList<JSONObject>();
				// The series is added before it is filled. Later puts still show in the output
				// because the list holds the same object.
				series.add(seriesi);
				ChartField cf = getChartField(fields, cdf);
				//设置seriesi的各种属性。
				attachOtherSeriesOptions(seriesi, cf);
				//处理marker
				JSONObject maker = seriesi.optJSONObject("marker");
				
				if(maker != null){
					String symbol = maker.optString("symbol");
					// A symbol of "none" turns off the marker and its hover and select states.
					// Both states share one settings object.
					if(StringUtil.equals(symbol, "none")){
						maker.put("enabled", false);
						//处理关闭鼠标悬停显示
						JSONObject state = new JSONObject();
						JSONObject setting = new JSONObject();
						setting.put("enabled", false);
						state.put("hover", setting);
						state.put("select", setting);
						maker.put("states", state);
					}
				
				}
				// 去掉系统value ranges相关属性
				String sysRangeKey = "systemValueRangeId";
				// The key is removed from the series JSON. processValueRanges reads the range id
				// from the ChartField's own series options instead.
				if(seriesi.has(sysRangeKey)) {
					seriesi.remove(sysRangeKey);
				}
				if(isMapSeries) {
					seriesi.put("type", "map");
				} else {
					seriesi.put("type", "mappoint");
				}
				processValueRanges(COLORAXIS, chartOptions,seriesi,cf, sysRangeKey, data, isMapSeries);
				if(isMapSeries) {
					// For the map series, the data is the parsed area list itself, so each row
					// writes its value straight onto the matching area object.
					seriesDatas = areas;
				}
				
				// 填充series data
				boolean useXyFields = xyFieldExists && !isMapSeries;
				
				int len = data.getRowsCount();
				for(int di = 0;di < len; di++) {
					JSONObject seriesDataItem = null;
					JSONObject area = null;
					List<ChartCellData> row = data.getRowData(di);
					ChartCellData vcellData = row.get(vid);
					String areaId = "";
					// 寻找该行对应的area,如果有xy字段不需要指定area
					if(areaIdFieldIndexs != null && areaIdFieldIndexs.size() > 0 && (isMapSeries || !useXyFields)) {
						int areaIdIndex = areaIdFieldIndexs.get(0);
						ChartCellData areaCellData = row.get(areaIdIndex);
						String dataAraeId = "";
						if(null != areaCellData.getValue()) {
							dataAraeId = areaCellData.getValue().toString().trim();
						}
						for(int ai = 0;ai<areas.size();ai++) {
							JSONObject areai = areas.get(ai);
							// optString gives "" for a missing areaId, so that area can only match
							// a row whose area id cell is empty or null.
							String aid = areai.optString("areaId").trim();
							if(aid != null && aid.equals(dataAraeId)) {
								areaId = aid;
								area = areai;
								if(isMapSeries) {
									seriesDataItem = area;
								}
								break;
							}
						}
					} 

					// Point series get a new item for each row. For the map series the item stays
					// null when no area matched, so that row is skipped.
					if(!isMapSeries) {
						seriesDataItem = new JSONObject();
					}
					
					if(seriesDataItem != null) {
						Object dataValue = getCellValue(vcellData,vfieldF);
						// Point rows with a null value are dropped. Map rows are kept and write a
						// null value onto the area.
						if(dataValue != null || isMapSeries) {
							seriesDataItem.put("areaId", areaId);
							seriesDataItem.put("rowIndex",di);
							seriesDataItem.put("value", dataValue);
							seriesDataItem.put("displayValue", vcellData.getDisplayValue());
							// NaN marks an unresolved coordinate. A point is added only when both
							// x and y resolve.
							double x = Double.NaN;
							double y = Double.NaN;
							if(!isMapSeries) {
								// An area is matched for a point series only when x/y fields are
								// absent, so the area's point array and the x/y fields never both
								// apply to the same row.
								if(area != null) {
									JSONArray point = area.optJSONArray("point");
									if (point != null) {
										x = point.optDouble(0);
										y = point.optDouble(1);
									}
								} else if (useXyFields) {
									ChartCellData xcell = data.getCellData(di, xfieldIndexs.get(0));
									ChartCellData ycell = data.getCellData(di, yfieldIndexs.get(0));
									x = getDoubleValue(xcell, columns.get(xfieldIndexs.get(0)).getDataFormat());
									y = getDoubleValue(ycell, columns.get(yfieldIndexs.get(0)).getDataFormat());
									// The position came from data fields and not from an area, so
									// the empty areaId is dropped.
									seriesDataItem.remove("areaId");
								}
								
								if(!Double.isNaN(x) && !Double.isNaN(y)) {
									seriesDataItem.put("x", x);
									seriesDataItem.put("offseti", offseti);
									seriesDataItem.put("y", y);
									seriesDatas.add(seriesDataItem);
								}
							}
						}
					}
				}
				// offseti is advanced once per point series, after all of its rows are filled.
				if(!isMapSeries) {
					offseti++;
				}
				seriesi.put(dataKey, seriesDatas);
			}
		}
		// 将地图序列放在第一个（背景图序列之后）
		int idx = 0;
		// Moves the first "map" series to index 0, or to index 1 when a background image series
		// leads. For example, [mapimage, mappoint, map] becomes [mapimage, map, mappoint]. The
		// break stops the for-each loop right after the list is changed.
		int mapIdx = 0;
		if(series.size() > 0) {
			mapIdx = ("mapimage".equals(series.get(0).optString("type"))) ? 1 : 0;
		}
		for(JSONObject seriesi : series) {
			if(seriesi.has("type")) {
				String type = (String)seriesi.get("type");
				if(type.equals("map")) {
					if(idx != mapIdx) {
						JSONObject seriesMap = series.remove(idx);
						series.add(mapIdx, seriesMap);
						break;
					}
				}
			}
			idx++;
		}
		if(series != null && series.size() > 0)
			chartOptions.put(SERIES, series);
	}
	
	// 添加背景图series
	private void buildImageSeries(List<JSONObject> series,HighMapFileParserResult mfpr,JSONObject chartOptions,BaseChartData data,ChartDefine chartDefine) {
		// The image series is added before any data series, so when present it is always series 0.
		if(mfpr != null && mfpr.getBackgroundImages() != null && mfpr.getBackgroundImages().size() > 0) {
			JSONObject imgSeries = new JSONObject();
			imgSeries.put("data", mfpr.getBackgroundImages());
			imgSeries.put("type", "mapimage");
			series.add(imgSeries);
		}
	}
	
	// 处理mapfile,不使用地图自带颜色时去掉区域颜色
	protected void processMapFile(HighMapFileParserResult mapResult , JSONObject chartOptions){
		// useMapColor comes from plotOptions.map.useMapColor and defaults to false. When it is
		// false, "color" is removed from every area in place, so the fills come from series and
		// colorAxis settings.
		String colorKey = "color";
		JSONObject result = chartOptions.optJSONObject("plotOptions");
		boolean useMapColor =  USEMAPCOLOR_DEFAULT_VALUE;
		if (result != null) {
			result = result.optJSONObject("map");
			if (result != null) {
				useMapColor = result.optBoolean("useMapColor",
						USEMAPCOLOR_DEFAULT_VALUE);
			}
		}
		if (mapResult == null) {
			return;
		}
		if(!useMapColor){
			List<JSONObject> areas = mapResult.getGraphs();
			for ( int len = areas.size() - 1; len >= 0; --len)
			{
				JSONObject area = areas.get(len);
				area.remove(colorKey);
			}
		}
	}
	
	/**
	 * Sets min 0 and a max taken from the parsed canvas size on an object-valued axis, or on each
	 * object in an array-valued axis. An empty object axis is created when the key is missing.
	 */
	private void buildAxisExtremes(String axisKey,AxisTypeEnum axisType,JSONObject chartOptions, HighMapFileParserResult mfpr) {
		Object axisDefine = chartOptions.opt(axisKey);
		if (null == axisDefine){
			axisDefine = new JSONObject();
			chartOptions.put(axisKey, axisDefine);
		}
		if (axisDefine instanceof JSONObject){
			JSONObject yaxisJsonObj = (JSONObject)axisDefine;
			buildAxisExtremes(yaxisJsonObj,axisType,mfpr);	
		}else if(axisDefine instanceof JSONArray){
			JSONArray axisJsonArray = (JSONArray) axisDefine;
			if (axisJsonArray.length() > 0){
				for (int i = 0; i < axisJsonArray.length(); i++) {
					buildAxisExtremes(axisJsonArray.optJSONObject(i),axisType,mfpr);
				}
			}
		}
	}

	private void buildAxisExtremes(JSONObject axisObject,AxisTypeEnum axisType,HighMapFileParserResult mfpr){
		if (axisObject == null)
			return;
		double min = 0d;
		double max;
		// Only XAXIS uses the width; any other axis type uses the canvas height. With width 800,
		// xAxis becomes {min:0, max:800}.
		if(axisType.equals(AxisTypeEnum.XAXIS)){
			max = Double.valueOf(mfpr.getCanvasWidth());
		}else{
			max = Double.valueOf(mfpr.getCanvasHeight());
		}
		axisObject.put("min", min);
		axisObject.put("max", max);
	}

	/**
	 * Copies the alias and id of the first AREAID field into xAxis.other. This happens only when
	 * xAxis is an object; an array or a missing xAxis is left unchanged.
	 */
	protected void buildMacroExtremes(JSONObject chartOptions,List<ChartField> fields){
		Object axisDefine = chartOptions.opt("xAxis");
		if (axisDefine instanceof JSONObject){
			JSONObject axisJsonObj = (JSONObject)axisDefine;
			for(int i = 0;i<fields.size();i++) {
				ChartField f = fields.get(i);
				if(AxisTypeEnum.AREAID ==  f.getAxisType()) {
					JSONObject j = new JSONObject();
					j.put("alias", f.getAlias());
					j.put("id", f.getId());
					axisJsonObj.put("other", j);
					break;
				}
			}
		}
	}	
	
	private HighMapFileParserResult getMapFileParser(JSONObject chartOptions,List<BaseChartData.KeyValuePair> paramsData) {
		JSONObject chartDatas = chartOptions.optJSONObject("chartDatas");
		if(chartDatas == null) {
			return null;
		}
		// optString returns "" for missing keys, so a missing mapId reaches the empty check below.
		String mapId = chartDatas.optString("mapId");
		String mapIdType = chartDatas.optString("mapIdType");
		// Any mapIdType other than "mapId" means mapId names a request parameter. With mapId
		// "region" and the parameter region=X, map X is loaded. If no parameter matches, the
		// literal mapId is used.
		if(null != mapIdType && !mapIdType.equals("mapId")) {
			// 这个配置paramData中应该有对应,用mapId代替对应值
			for(BaseChartData.KeyValuePair entry:paramsData) {
				if(mapId.equals(entry.getKey())) {
					mapId = entry.getValue();
					break;
				}
			}			
		}
		if(null == mapId || "".equals(mapId)) {
			// 提示地图id没有找到
			throw new QuararixException(ChartErrorCode.MAP_ID_IS_EMPTY);
		}
		// The map area's svg value is passed to the parser as a path. A missing area or an empty
		// svg raises CANNOT_FIND_MAP_AREA_BY_ID with the id as detail.
		MapArea mapArea=ChartDAOFactory.getMapAreaDAO().load(mapId);
		if(mapArea != null && mapArea.getSvg() != null && ! mapArea.getSvg().equals("")) {
			String path = mapArea.getSvg();
			return new HighMapFileParser().parse(path);
		} else {
			// 无法根据mapId找到相应的地图文件
			throw new QuararixException(ChartErrorCode.CANNOT_FIND_MAP_AREA_BY_ID).setDetail(mapId);
		}
	}

	// 得到地图字段的索引
	protected int getMapChartFieldIndex(List<ChartField> fields,BaseChartData data) {
		// Takes the first chart field whose chart type equals MAP, ignoring case, and returns the
		// position of its id among the data fields.
		if(dataFieldsIsEmpty(data))
			return -1;
		String mapSeriesName = ChartTypeEnum.MAP.toString();
		List<ChartDataField> dataFs = data.getFields();
		ChartField mapField = null;
		for(int i = 0; i < fields.size(); i++) {
			ChartField f = fields.get(i);
			if(mapSeriesName.equalsIgnoreCase(f.getChartType())) {
				mapField = f;
				break;
			}
		}
		if(mapField != null) {
			for(int j = 0; j < dataFs.size(); j++) {
				if (dataFs.get(j).getId().equals(mapField.getId())) {
					return j;
				}
			}
		}
		return -1;
	}
	
	// 处理valueranges
	protected void processValueRanges(String colorAxisKey,JSONObject chartOptions,JSONObject seriesi,ChartField cf,String sysRangeKey,BaseChartData data,boolean isMapSeries) {
		// Builds one colorAxis entry from dataClasses, which come either from global range colors
		// or from the series' own valueRanges. The entry is appended to chartOptions.colorAxis,
		// and the series gets its index. Two ranged series give colorAxis [c0, c1] with indexes 0
		// and 1.
		JSONObject colors = new JSONObject();
		Map<String, Object> seriesOptions = cf.getSeriesOptions();
		String vkey ="dataClasses";
		String oldKey = "valueRanges";
		String alphaKey="transparency";
		//get color from globalcolor;
		JSONArray sysRangeColors = null;
		if (seriesOptions != null) {
			String gloabRangeId = (String) seriesOptions.get(sysRangeKey);

			if (!StringUtil.isNullOrEmpty(gloabRangeId)) {
				sysRangeColors = ChartDAOFactory.getMapIntervalColorsDAO()
						.getRgbaColorRanges(gloabRangeId);
				if(null != sysRangeColors){
					// Global colors are stored even when the series has no valueRanges of its own.
					colors.put("dataClasses", sysRangeColors);
				}
			}
		}
		//如果不是依赖全局颜色，则使用原来的valuerange
		if(seriesi.has(oldKey)) {
			// When both exist, the global range colors take precedence over the series' own list.
			JSONArray valueRanges = sysRangeColors == null ? seriesi.optJSONArray(oldKey) : sysRangeColors;
			//处理symbol：none图形
			
			JSONObject markerObj = seriesi.optJSONObject("marker");
			if(markerObj !=null){
				String symbol = markerObj.optString("symbol");
				// A "none" symbol hides the series from the legend and returns early. valueRanges
				// is then left on the series, and no colorAxis entry is added.
				if("none".equalsIgnoreCase(symbol)){
					seriesi.put("showInLegend", 0);
					return ;
				}
			}
			
			if(valueRanges != null) {
				for(int i = 0; i < valueRanges.length(); i ++) {
					JSONObject range = valueRanges.optJSONObject(i);
					if(range.has("color")) {
						String colorValue = range.optString("color", "");
						String alphaValue = range.optString(alphaKey, "");
						// "undefined" values are treated as empty strings before ColorTool
						// combines the color and the transparency into one color value.
						if("undefined".equals(colorValue))
							colorValue = "";
						if("undefined".equals(alphaValue))
							alphaValue = "";
						colorValue = ColorTool.toRGB(colorValue, alphaValue);
						range.put("color", colorValue);
						range.remove(alphaKey);
					}
					// 处理name
					String name = range.getString("name");
					// A name starting with the BizViewOutField. prefix is replaced by the display
					// value of that column's first cell. If the column has no cells, the localized
					// fallback text is used.
					if(name.indexOf("BizViewOutField.") == 0) {
						List<ChartCellData> cellData = data.getColumnData(name);
						String newName = StringUtil.getLanguageValue("Couldnotgetfieldvalue", null);
						if(cellData.size() > 0) {
							newName = cellData.get(0).getDisplayValue();
						}
						range.put("name", newName);
						valueRanges.put(i, range);
					}
					
					// 处理 from
					String from = range.getString("from");
					if(from.indexOf("BizViewOutField.") == 0) {
						List<ChartCellData> cellData = data.getColumnData(from);
						// A value that fails to parse stays NaN. For literal from/to values, a
						// non-numeric string is kept as it is and only logged, while a numeric one
						// is stored as a double.
						Double newFrom = Double.NaN;
						if(cellData.size() > 0) {
							try {
								newFrom = Double.parseDouble(cellData.get(0).getValue().toString());
							}catch(Exception e) {
								LOG.debug(e);
							}
						}
						range.put("from", newFrom);
						valueRanges.put(i, range);
					}else{
						try{
							range.put("from", range.getDouble("from"));
							valueRanges.put(i, range);
						}catch(Exception e){
							LOG.debug(e);
						}

					}
					
					// 处理 to
					String to = range.getString("to");
					if(to.indexOf("BizViewOutField.") == 0) {
						List<ChartCellData> cellData = data.getColumnData(to);
						Double newTo = Double.NaN;
						if(cellData.size() > 0) {
							try {
								newTo = Double.parseDouble(cellData.get(0).getValue().toString());
							}catch(Exception e) {
								LOG.debug(e);
							}
						}
						range.put("to", newTo);
						valueRanges.put(i, range);
					}else{
						try{
							range.put("to", range.getDouble("to"));
							valueRanges.put(i, range);
						}catch(Exception e){
							LOG.debug(e);
						}

					}
				}
				colors.put(vkey, valueRanges);
			}
			seriesi.remove(oldKey);
		}
		if(colors.has(vkey)) {
			colors.put("name", cf.getAlias());
			// optJSONArray returns null when colorAxis is missing or is not an array. In that case
			// a new array replaces it.
			JSONArray colorAxisArr = chartOptions.optJSONArray(colorAxisKey);
			if(colorAxisArr == null) {
				colorAxisArr = new JSONArray();
			}
			colorAxisArr.put(colors);
			chartOptions.put(colorAxisKey, colorAxisArr);
			seriesi.put(colorAxisKey, colorAxisArr.length() - 1);
		}
	}		
}
