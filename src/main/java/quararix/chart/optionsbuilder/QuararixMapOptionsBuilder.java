/*
 * Builds Highcharts options for map charts. It parses the chart definition and applies the
 * inherited conversions, then loads the map's SVG and parses it into area shapes and a canvas
 * size. buildSeries sets both axes to span that canvas. With no data or no value field, it emits
 * one untyped series whose data are the bare areas. Otherwise it makes one series per value field:
 * a "map" series whose data are the parsed areas filled with row values, and scatter series placed
 * by an area's point or by x/y fields. The map series is then moved to the front of the list
 * stored under "series".
 */
package quararix.chart.optionsbuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
import quararix.chart.maparea.MapFileParser;
import quararix.chart.maparea.MapFileParserResult;
import quararix.chart.repository.ChartDAOFactory;
import quararix.chart.repository.MapArea;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.util.StringUtil;

/**
 * 地图配置项构造器,负责构造地图类型图表的配置项
 */
public class QuararixMapOptionsBuilder extends HighChartsBaseOptionBuilder
{
	/**
	 * Key under which the finished series list is written into the options.
	 */
	protected static final String SERIES = "series";

	/**
	 * Matches only the exact string form of the MAP chart type; a null argument yields false.
	 */
	public boolean accept(String chartType)
	{
		if (ChartTypeEnum.MAP.toString().equals(chartType))
			return true;
		return false;
	}


	/**
	 * The definition is parsed into a new JSONObject on each call, so every later step mutates
	 * options that belong to this build alone.
	 */
	public JSONObject build(ChartDefine chartDefine, BaseChartData data)
	{
		JSONObject chartOptions = JSONObject.fromString(chartDefine.getChartDefine());
		chartOptions = processOtherOptions(chartOptions);

		convertToHighchartOptions(chartOptions);

		buildSeries(chartOptions, data, chartDefine);
		buildFieldList(chartOptions, data, chartDefine);
		return chartOptions;
	}

	protected void buildSeries(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine) {
		String dataKey = "data";
		String nameKey = "name";
		String dfKey = "valueDataFormat";
		String idKey = "id";

		// Null means the options have no chartDatas object; the method then returns before
		// touching the axes or series.
		MapFileParserResult mfpr = getMapFileParser(chartOptions,data.getParamsData());
		if (mfpr == null)
			return;
		// These area objects themselves become the map series' data items, so writing row values
		// below changes them directly.
		List<JSONObject> areas = mfpr.getGraphs();
		List<JSONObject> series = new ArrayList<JSONObject>();

		// 设置x、y的最大最小值
		buildAxisExtremes("xAxis", AxisTypeEnum.XAXIS, chartOptions, mfpr);
		buildAxisExtremes("yAxis", AxisTypeEnum.YAXIS, chartOptions, mfpr);

		List<ChartField> fields = chartDefine.getChartFields();
		// 设置x轴的宏字段
		buildMacroExtremes(chartOptions, fields);

		List<ChartDataField> columns = data.getFields();
		// Column indexes are grouped by axis type; a type with no fields can map to null, which is
		// why every list below is null-checked.
		Map<AxisTypeEnum, List<Integer>> fieldIndexs = getFieldIndexs(fields, data);
		List<Integer> areaIdFieldIndexs = fieldIndexs.get(AxisTypeEnum.AREAID);
		List<Integer> xfieldIndexs = fieldIndexs.get(AxisTypeEnum.XAXIS);
		List<Integer> yfieldIndexs = fieldIndexs.get(AxisTypeEnum.YAXIS);
		List<Integer> valueFieldIndexs = fieldIndexs.get(AxisTypeEnum.VALUE);
		// -1 when no chart field has chart type map or its id matches no data column; the first
		// value field then acts as the map series.
		int mapFieldIndex = getMapChartFieldIndex(fields, data);

		boolean dataIsEmpty = dataFieldsIsEmpty(data) || data.getRowsCount() == 0;

		// Example: one value field at column 3 and zero rows gives a single series named by column
		// 3's alias, holding all areas, with no type set.
		if (dataIsEmpty || (mapFieldIndex == -1 && (valueFieldIndexs == null || valueFieldIndexs.size() == 0)))
		{
			// serie和values都为空,为了展现地图的效果,完全可以用空的地图来显示
			JSONObject mapSeries = new JSONObject();
			mapSeries.put(dataKey, areas);
			if (valueFieldIndexs != null && valueFieldIndexs.size() > 0)
			{
				int vid = valueFieldIndexs.get(0);
				ChartDataField cdf = (ChartDataField) columns.get(vid);
				mapSeries.put(nameKey, cdf.getAlias());
			}
			else
				mapSeries.put(nameKey, "");

			series.add(mapSeries);
		}

		if (!dataIsEmpty && valueFieldIndexs != null && valueFieldIndexs.size() > 0)
		{
			Integer vid = null;
			boolean xyFieldExists = (xfieldIndexs != null && yfieldIndexs != null && xfieldIndexs.size() > 0 && yfieldIndexs.size() > 0);
			// Counts only non-map series, so each scatter point records its series' position among
			// them; for value fields [map, a, b], a's points get 0 and b's get 1.
			int offseti = 0;
			for (int i = 0; i < valueFieldIndexs.size(); i++)
			{
				vid = valueFieldIndexs.get(i);
				// Example: mapFieldIndex -1 with value columns [4, 6] makes column 4 the map
				// series; mapFieldIndex 6 makes column 6 the map series instead.
				boolean isMapSeries = (mapFieldIndex == -1 ? (i == 0) : (vid == mapFieldIndex));
				ChartDataField cdf = (ChartDataField) columns.get(vid);
				JSONObject seriesi = new JSONObject();
				DataFormat vfieldF = cdf.getDataFormat();
				seriesi.put(nameKey, cdf.getAlias());
				seriesi.put(dfKey, JSONObject.fromBean(vfieldF));
				seriesi.put(idKey, cdf.getId());
				List<JSONObject> seriesDatas = new ArrayList<JSONObject>();
				series.add(seriesi);
				ChartField cf = getChartField(fields, cdf);
				attachOtherSeriesOptions(seriesi, cf);
				// A marker can come from attachOtherSeriesOptions; symbol "none" disables it and
				// its hover and select states, which share one settings object.
				JSONObject maker = seriesi.optJSONObject("marker");
				if (maker != null)
				{
					String symbol = maker.optString("symbol");
					if (StringUtil.equals(symbol, "none"))
					{
						maker.put("enabled", false);
						// 去除鼠标hover的效果
						JSONObject state = new JSONObject();
						JSONObject setting = new JSONObject();
						setting.put("enabled", false);
						state.put("hover", setting);
						state.put("select", setting);
						maker.put("states", state);
					}
				}
				// The system range id is stripped from the output series; processValueRanges reads
				// it from the field's own series options instead.
				String sysRangeKey = "systemValueRangeId";
				if (seriesi.has(sysRangeKey))
				{
					seriesi.remove(sysRangeKey);
				}
				// An explicit chart type on the field wins; otherwise the type is "map" or
				// "mapscatter" depending on isMapSeries.
				if (StringUtil.isNullOrEmpty(cf.getChartType()))
				{
					if (isMapSeries)
						seriesi.put("type", "map");
					else
						seriesi.put("type", "mapscatter");
				}
				else
					seriesi.put("type", cf.getChartType());
				
				//处理系列的值范围设置
				processValueRanges(seriesi,cf,sysRangeKey,data);

				// The map series reuses the areas list as its data; the row loop adds nothing to
				// it and only writes values into matching area objects.
				if (isMapSeries)
				{
					seriesDatas = areas ;
				}

				// Scatter series take positions from x/y fields only when both exist; in that case
				// they skip the area lookup.
				boolean useXyFields = (xyFieldExists && !isMapSeries);
				for (int di = 0, len = data.getRowsCount(); di < len; di++)
				{
					JSONObject seriesDataItem = null;
					JSONObject area = null;
					List<ChartCellData> row = data.getRowData(di);
					ChartCellData vcellData = row.get(vid);
					String areaId="";
					// Only the first area id field is used; its trimmed cell value is compared
					// with each area's trimmed areaId, and the first match wins; a non-null cell
					// value must be a String.
					if (areaIdFieldIndexs != null && areaIdFieldIndexs.size() > 0 && (isMapSeries || !useXyFields))
					{
						int areaIdIndex = areaIdFieldIndexs.get(0);
						ChartCellData areaCellData = row.get(areaIdIndex);
						 String dataAraeId = "";
						 if(null!=areaCellData.getValue())
							 dataAraeId= ((String) areaCellData.getValue()).trim();
							for (int ai = 0; ai < areas.size(); ai++)
							{
								JSONObject areai = areas.get(ai);
								
								String aid = areai.optString("areaId").trim();
								if (aid != null && aid.equals(dataAraeId))
								{
									areaId=aid;
									area = areai;
									if (isMapSeries)
										seriesDataItem = area;
									break;
			}
		}
					}
					if (!isMapSeries)
					{
						seriesDataItem = new JSONObject();
					}
					// A map-series row with no matching area produces no item, so its value is
					// dropped; a later row matching the same area overwrites that area's values.
					if (seriesDataItem != null)
					{
						seriesDataItem.put("areaId", areaId);
						seriesDataItem.put("rowIndex", di);
						seriesDataItem.put("value", getCellValue(vcellData, vfieldF));
						seriesDataItem.put("displayValue", vcellData.getDisplayValue());
						// NaN means no position; scatter items lacking either coordinate are never
						// added to the series.
						double x = Double.NaN, y = Double.NaN;
						if(!isMapSeries)
						{
							if (area != null)
							{
								// A matched area gives its position as path.point [x, y];
								// optDouble yields NaN when an entry is missing.
								JSONObject path = area.optJSONObject("path");
								if (path != null)
								{
									JSONArray point = path.optJSONArray("point");
									if (point != null)
									{
										x = point.optDouble(0);
										y = point.optDouble(1);
									}
								}
							}
							else if (useXyFields)
							{
								// 未匹配到区域时，取数据字段的坐标值
								ChartCellData xcell = data.getCellData(di, xfieldIndexs.get(0));
								ChartCellData ycell = data.getCellData(di, yfieldIndexs.get(0));
								// Coordinates are read with each x/y column's own data format.
								x = getDoubleValue(xcell, columns.get(xfieldIndexs.get(0)).getDataFormat());
								y = getDoubleValue(ycell, columns.get(yfieldIndexs.get(0)).getDataFormat());
							}
							if(!Double.isNaN(x) && !Double.isNaN(y))
							{
								seriesDataItem.put("x", x);
								seriesDataItem.put("offseti", offseti);
								seriesDataItem.put("y", y);
								seriesDatas.add(seriesDataItem);
							}
						}
					}
				}
				if (!isMapSeries)
					offseti++;
				seriesi.put(dataKey, seriesDatas);
			}
		}

		// Moves the first series typed "map" that is not already at index 0 to the front and
		// stops; the untyped empty-map series is left in place.
		int idx = 0;
		for (JSONObject seriesi : series)
		{
			if (seriesi.has("type"))
			{
				String type = (String) seriesi.get("type");
				if (type.equals("map"))
				{
					if (idx != 0)
					{
						JSONObject seriesMap = series.remove(idx);
						series.add(0, seriesMap);
						break;
					}
				}
			}
			idx++;
		}

		// An empty list leaves any existing series entry in the options unchanged.
		if (series != null && series.size() > 0)
		{
			chartOptions.put(SERIES, series);
		}

	}

	/**
	 * The axis option may be one object or an array of them; a missing one is created first, and
	 * every object gets the canvas extremes.
	 */
	private void buildAxisExtremes(String axisKey, AxisTypeEnum axisType,
			JSONObject chartOptions, MapFileParserResult mfpr)
	{
		Object axisDefine = chartOptions.opt(axisKey);
		if (axisDefine == null)
		{
			axisDefine = new JSONObject();
			chartOptions.put(axisKey, axisDefine);
		}
		if (axisDefine instanceof JSONObject)
		{
			JSONObject yaxisJsonObj = (JSONObject) axisDefine;
			buildAxisExtremes(yaxisJsonObj, axisType, mfpr);
		}
		else if (axisDefine instanceof JSONArray)
		{
			JSONArray axisJsonArray = (JSONArray) axisDefine;
			if (axisJsonArray.length() > 0)
			{
				for (int i = 0; i < axisJsonArray.length(); i++)
				{
					buildAxisExtremes(axisJsonArray.optJSONObject(i), axisType, mfpr);
				}
			}
		}
	}

	/**
	 * Example: with canvas width 800, every xAxis object gets min 0 and max 800; yAxis uses the
	 * canvas height instead.
	 */
	private void buildAxisExtremes(JSONObject axisObject,
			AxisTypeEnum axisType, MapFileParserResult mfpr)
	{
		if (axisObject == null)
			return;
		double min = 0.0d;
		double max;
		if (axisType.equals(AxisTypeEnum.XAXIS))
			max = Double.valueOf(mfpr.getCanvasWidth());
		else
			max = Double.valueOf(mfpr.getCanvasHeight());
		axisObject.put("min", min);
		axisObject.put("max", max);
	}

	/**
	 * Stores the alias and id of the first AREAID chart field under xAxis.other; this happens only
	 * when xAxis is a single object.
	 */
	private void buildMacroExtremes(JSONObject chartOptions,
			List<ChartField> fields)
	{
		Object axisDefine = chartOptions.opt("xAxis");
		if (axisDefine instanceof JSONObject)
		{
			JSONObject axisJsonObj = (JSONObject) axisDefine;
			ChartField f;
			for (int i = 0; i < fields.size(); i++)
			{
				f = fields.get(i);
				if (AxisTypeEnum.AREAID == f.getAxisType())
				{
					JSONObject j = new JSONObject();
					j.put("alias", f.getAlias());
					j.put("id", f.getId());
					axisJsonObj.put("other", j);
					return;
				}
			}
		}
	}

	/**
	 * Any mapIdType other than "mapId", including a missing one, treats mapId as a parameter key.
	 * It is replaced by the first matching parameter value, or kept as is when no parameter
	 * matches. Throws when the resolved id is empty or the loaded area has no SVG.
	 */
	private MapFileParserResult getMapFileParser(JSONObject chartOptions,List<BaseChartData.KeyValuePair> paramsData)
	{
		JSONObject chartDatas = chartOptions.optJSONObject("chartDatas");
		if(chartDatas == null)
		{
			return null;
		}
		String mapId = chartDatas.optString("mapId");
		String mapIdType = chartDatas.optString("mapIdType");
		//如果配置的是按参数获取地图
		if(null!=mapIdType && !mapIdType.equals("mapId"))
		{
			//参数id
			String parameterID = mapId;
			for(BaseChartData.KeyValuePair entry:paramsData)
			{
				if(parameterID.equals(entry.getKey()))
				{
					mapId = entry.getValue();
					break;
				}
			}
		}
		if(null==mapId || "".equals(mapId))
		{
			throw new QuararixException(ChartErrorCode.MAP_ID_IS_EMPTY);
		}
		MapArea mapArea = (MapArea) ChartDAOFactory.getMapAreaDAO().load(mapId);
		if(mapArea==null || mapArea.getSvg() == null || mapArea.getSvg().equals(""))
		{
			throw new QuararixException(ChartErrorCode.CANNOT_FIND_MAP_AREA_BY_ID).setDetail(mapId);
		}
		// The area's SVG value goes to MapFileParser, whose result supplies the graphs and canvas
		// size used by buildSeries.
		String path = mapArea.getSvg();
		
		MapFileParser mfp = new MapFileParser();
		MapFileParserResult mfpr = mfp.parse(path);
		
		
		return mfpr;
	}

	/**
	 * Finds the first chart field whose chart type equals "map", ignoring case, then returns the
	 * index of the data column with the same id.
	 */
	private int getMapChartFieldIndex(List<ChartField> fields, BaseChartData data)
	{
		if (dataFieldsIsEmpty(data))
			return -1;
		ChartField f;
		String mapSeriesName = ChartTypeEnum.MAP.toString();
		List<ChartDataField> dataFs = data.getFields();
		ChartDataField df;
		ChartField mapField = null;
		for (int i = 0; i < fields.size(); i++)
		{
			f = fields.get(i);
			if (mapSeriesName.equalsIgnoreCase(f.getChartType()))
			{
				mapField = f;
				break;
			}
		}
		if (mapField != null)
		{
			for (int j = 0; j < dataFs.size(); j++)
			{
				df = dataFs.get(j);
				if (df.getId().equals(mapField.getId()))
					return j;
			}
		}
		return -1;
	}
	
	/**
	 * 处理系列的值范围设置
	 */
	private void processValueRanges(JSONObject seriesi,ChartField cf,String sysRangeKey,BaseChartData data)
	{
		// A range id in the field's series options loads shared color ranges, which replace any
		// valueRanges already on the series.
		Map<String, Object> seriesOptions = cf.getSeriesOptions();
		String vkey = "valueRanges";
		 if (seriesOptions != null)
		 {
			 String gloabRangeId = ((String)seriesOptions.get(sysRangeKey));
			 if(!StringUtil.isNullOrEmpty(gloabRangeId))
			 {
				 JSONArray rangeColors = ChartDAOFactory.getMapIntervalColorsDAO().getColorRanges(gloabRangeId);
				 if(null != rangeColors)
				 {
					 seriesi.put(vkey, rangeColors);
				 }
			 }
		 }
		 
		 boolean rangeChange=false;
		 //替换系列区段中编号、起始值、终止值里引用的字段值
			if(seriesi.has(vkey))
			{
				JSONArray  valueRanges = seriesi.optJSONArray(vkey);
				if(valueRanges!=null)
				{
					// A range's name, from or to that starts with this prefix names a column. It
					// is replaced with the display value of that column's first cell, or with the
					// localized no-value text when the column is empty.
					String fieldNamePs = "BizViewOutField.";//值字段的格式
					String noFieldValue = StringUtil.getLanguageValue("Couldnotgetfieldvalue", null);//没有值的显示文字
					for(int i=0;i<valueRanges.length();i++)
					{
						// getString throws when a key is missing, so every range must carry name,
						// from and to.
						JSONObject range = valueRanges.getJSONObject(i);
						//编号
						String name = range.getString("name");
						if(name.indexOf(fieldNamePs) == 0)
						{
							List<ChartCellData> cellData = data.getColumnData(name);
							String newName = noFieldValue;
							if(cellData.size()>0)
							{
								newName = cellData.get(0).getDisplayValue();
								rangeChange = true;
							}
							range.put("name", newName);
							valueRanges.put(i, range);
						}
						//起始值
						String from = range.getString("from");
						if(from.indexOf(fieldNamePs) == 0)
						{
							List<ChartCellData> cellData = data.getColumnData(from);
							String newFrom=noFieldValue;
							if(cellData.size()>0)
							{
								newFrom= cellData.get(0).getDisplayValue();
								rangeChange = true;
							}
							range.put("from", newFrom);
							valueRanges.put(i, range);
						}
						//终止值
						String to = range.getString("to");
						if(to.indexOf(fieldNamePs) == 0)
						{
							List<ChartCellData> cellData = data.getColumnData(to);
							String newTo=noFieldValue;
							if(cellData.size()>0)
							{
								newTo= cellData.get(0).getDisplayValue();
								rangeChange = true;
							}
							range.put("to", newTo);
							valueRanges.put(i, range);
						}
					}
				}
				if(rangeChange)
				{
					seriesi.put(vkey, valueRanges);
				}
			}
	}
}
