/*
 * Builds ECharts options for an airline map, which draws flight lines from start areas to end
 * areas and scales them by a value column. processAxis adjusts the geo label settings left by the
 * inherited axis processing. processSeries matches the fieldList ids against the data fields to
 * find the start, end and value columns, and builds a case-insensitive area lookup that includes
 * aliases. It then emits either one large-mode line series or three series per origin (trail
 * lines, effect lines and destination points), plus a single-select legend and an optional
 * visualMap. getAirlines groups the rows by origin and drops repeated routes.
 */
package quararix.chart.optionsbuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.EChartsChartTypeEnum;
import quararix.chart.maparea.GeoMapAreaHelper;
import quararix.chart.maparea.GeoMapAreaService;
import quararix.chart.repository.GeoMapArea;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.util.StringUtil;

/**
 * ECharts航线地图选项生成器。
 */
public class EChartsAirlineMapOptionsBuilder extends EChartsMapAbstractOptionsBuilder
{
	@Override
	public boolean accept(String chartType)
	{
		// Only an exact, case-sensitive match with the airline map type is accepted, and a null
		// chartType yields false.
		return EChartsChartTypeEnum.AIRLINEMAP.toString().equals(chartType);
	}

	@Override
	protected void processAxis(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine,
		Map<AxisTypeEnum, List<Integer>> fieldIndexs)
	{
		// The inherited axis setup runs first, and the geo label changes below are applied on top
		// of the geo object it leaves in chartOptions.
		super.processAxis(chartOptions, data, chartDefine, fieldIndexs);

		JSONObject geoObj = chartOptions.optJSONObject("geo");
		JSONObject label = geoObj.optJSONObject("label");
		if (label == null)
		{
			label = new JSONObject();
			geoObj.put("label", label);
		}
		// The emphasis label is switched off by default, so hovering an area shows no name unless
		// showLabel is enabled.
		JSONObject emphasis = label.optJSONObject("emphasis");
		if (emphasis == null)
		{
			emphasis = new JSONObject();
			label.put("emphasis", emphasis);
		}
		// 设置不高亮显示
		emphasis.put("show", false);
		// 显示标签
		boolean showLabel = false;
		JSONObject chartOther = chartOptions.optJSONObject("chart").optJSONObject("other");
		// showLabel comes from chart.other and falls back to false when the key is absent or not a
		// boolean.
		if (chartOther != null && !chartOther.isNullObject() && chartOther.optString("showLabel") != null)
			showLabel = chartOther.optBoolean("showLabel", false);
		// When enabled, both the normal and the emphasis labels are shown, and an existing normal
		// object is reused and stored again.
		if (showLabel)
		{
			emphasis.put("show", true);
			JSONObject normal = label.optJSONObject("normal");
			normal = normal == null ? new JSONObject() : normal;
			normal.put("show", true);
			label.put("normal", normal);
		}
	}
	
	@Override
	protected void processSeries(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine,
		Map<AxisTypeEnum, List<Integer>> fieldIndexs)
	{
		JSONObject chartDatas = chartOptions.optJSONObject("chartDatas");
		JSONArray fieldList = chartDatas.optJSONArray("fieldList");
		// This is taken from the field mapped to the value axis, and the symbol, symbolTrail,
		// point and visualMap settings below are all read from it.
		JSONObject seriesSetting = null;
		//column index of data.getData()
	    int startAreaIndex = -1;
	    int endAreaIndex = -1;
	    int valueIndex = -1;
	    
	    // The inner loop stops at the first data column with the same id. A later configured field
	    // with the same axisType overwrites an earlier index.
	    for (int i = 0; i < fieldList.length(); i++)
	    {
	    	JSONObject field = fieldList.getJSONObject(i);
	    	String fid = field.getString("id");	    	
	    	for (int j = 0; j < data.getFields().size(); j++)
	    	{
	    		ChartDataField f = (ChartDataField)data.getFields().get(j);
	    		if (fid.equals(f.getId()))
	    		{
	    	    	String axisType = field.getString("axisType");
	    	    	if (axisType.equals("startAreaId"))
	    	    	{
	    	    		startAreaIndex = j;
	    	    	}
	    	    	else if (axisType.equals("endAreaId"))
	    	    	{
	    	    		endAreaIndex = j;
	    	    	}
	    	    	else if (axisType.equals("value"))
	    	    	{
	    	    		valueIndex = j;		    	    		
	    	    		seriesSetting = field.getJSONObject("seriesSetting");
	    	    	}
	    	    	break;
	    		}
	    	}
	    }
	    
	    // Series are built only when all three columns were found; otherwise no series is written
	    // here.
	    if (startAreaIndex >= 0 && endAreaIndex >= 0 && valueIndex >= 0)
	    {
			// Keys are the upper-cased area name plus each trimmed, upper-cased alias, so a name
			// "Beijing" with aliases "pek; Peking" gives the keys BEIJING, PEK and PEKING. A later
			// area with the same key replaces an earlier one.
			List<? extends GeoMapArea> mapAreas = GeoMapAreaService.getInstance().getAllMapAreas();
			Map<String, GeoMapArea> nameMap = new HashMap<String, GeoMapArea>();
			for (GeoMapArea area : mapAreas)
			{
				String m = area.getNameMap();
				nameMap.put(area.getName().toUpperCase(), area);
				if (StringUtil.isNullOrEmpty(m))
				{
					continue;
				}
				// 添加别名
				for (String p : m.split(";"))
				{
					p = p.trim().toUpperCase();
					nameMap.put(p, area);
				}
			}
			
			// A missing or zero threshold means 1000. With large enabled, 1200 rows take the large
			// path and 999 rows do not.
			int largeThreshold = seriesSetting.getJSONObject("symbol").optInt("largeThreshold") == 0 ? 1000 : seriesSetting.getJSONObject("symbol").optInt("largeThreshold");
			if (seriesSetting.getJSONObject("symbol").optBoolean("large") && data.getData().size() >= largeThreshold) //是否开启加速
			{
				processAxisLarge(chartOptions, data, chartDefine, nameMap, startAreaIndex, endAreaIndex, seriesSetting);
				return;
			}	    
			
			// getAirlines fills this map with each raw origin value mapped to its
			// language-specific area name, which becomes the legend and series name.
			Map<String, String> fromDisValueMap = new LinkedHashMap<String, String>();
			Map<String, List<Object[]>> lines = getAirlines(chartDatas, data, fromDisValueMap, startAreaIndex, endAreaIndex, valueIndex);
			JSONArray seriesList = new JSONArray();
			JSONObject legend = chartOptions.optJSONObject("legend");
			JSONArray colors = getChartSeriesColors(chartOptions, chartDefine);
			JSONArray legendData = null;
			// 默认修改位置居中上方
			if (legend == null)
			{
				legend = new JSONObject();
				chartOptions.put("legend", legend);
				// 默认居中
				legend.put("left", "center");
				// 默认居上
				legend.put("top", "top");
				// 布局方向
				legend.put("orient", "horizontal");
			}
			// 图例列表
			legendData = new JSONArray();
			// A configured selectedMode is kept; the default single mode shows one origin's routes
			// at a time.
			if (!legend.has("selectedMode"))
			{
				// 默认只选中一个
				legend.put("selectedMode", "single");
			}

			// 用于视觉映射的数值列表
			List<Double> doubles = new ArrayList<Double>();

			int index = 0;
			// index counts only the origins actually emitted and cycles through the palette, so
			// with three colors the fourth origin gets the first color again.
			for (Map.Entry<String, List<Object[]>> entry : lines.entrySet())
			{
				String key = entry.getKey();
				String disKey = fromDisValueMap.get(key);
				// The origin is resolved again through the case-insensitive nameMap. An unmatched
				// origin is skipped with a warning and gets no legend entry.
				GeoMapArea fromArea = nameMap.get(key.toUpperCase());
				if (fromArea == null)
				{
					LOG.warn("GeoMapArea not found: " + key);
					continue;
				}
				legendData.put(disKey);
				JSONArray lineData = new JSONArray();
				JSONArray pointData = new JSONArray();

				JSONObject series1 = new JSONObject();
				JSONObject series2 = new JSONObject();
				JSONObject series3 = new JSONObject();
				seriesList.put(series1);
				seriesList.put(series2);
				seriesList.put(series3);
				series1.put("name", disKey);
				series2.put("name", disKey);
				series3.put("name", disKey);
				
				// Parsing from a string gives fresh copies, so the color set for each origin does
				// not alter the shared seriesSetting.
				JSONObject style = JSONObject.fromString(seriesSetting.getJSONObject("symbolTrail").toString());
				JSONObject style2 = JSONObject.fromString(seriesSetting.getJSONObject("symbol").toString());
				// The trail uses the main symbol's effect period so that both animations stay in
				// step.
				int period = style2.getJSONObject("effect").getInt("period");
				style.getJSONObject("effect").put("period", period);

				JSONObject style3 = JSONObject.fromString(seriesSetting.getJSONObject("point").toString());
				
				if (colors != null)
					style.getJSONObject("lineStyle").getJSONObject("normal").put("color", colors.get(index % colors.length()));
				// Every style key is copied onto the series, so a "name" key in the style would
				// replace the name set above.
				for(Iterator it = style.keys(); it.hasNext();)
				{
					String k = it.next().toString();
					series1.put(k, style.get(k));
				}
				
				if (colors != null)
					style2.getJSONObject("lineStyle").getJSONObject("normal").put("color", colors.get(index % colors.length()));
				for(Iterator it = style2.keys(); it.hasNext();)
				{
					String k = it.next().toString();
					series2.put(k, style2.get(k));
				}

				if (colors != null)
					style3.getJSONObject("itemStyle").getJSONObject("normal").put("color", colors.get(index % colors.length()));
				for(Iterator it = style3.keys(); it.hasNext();)
				{
					String k = it.next().toString();
					series3.put(k, style3.get(k));
				}

				// Each entry is [to, value, disTo, displayValue], as built by getAirlines.
				for (Object[] value : entry.getValue())
				{
					String toName = value[0].toString();
					String toDisName = value[2].toString();
					
					JSONObject line = new JSONObject();
					JSONArray coords = new JSONArray();
					JSONArray p = new JSONArray();
					p.put(fromArea.getLongitude());
					p.put(fromArea.getLatitude());
					coords.put(p);
					// An unmatched destination is logged and skipped, and the half-built coords
					// are dropped.
					GeoMapArea toArea = nameMap.get(toName.toUpperCase());
					if (toArea == null)
					{
						LOG.warn("GeoMapArea not found: " + toName);
						continue;
					}
					p = new JSONArray();
					p.put(toArea.getLongitude());
					p.put(toArea.getLatitude());
					coords.put(p);
					line.put("coords", coords);
					line.put("fromName", disKey);
					line.put("toName", toDisName);
					line.put("realDisName", toName);
					// The line carries the display value. The point's third coordinate carries the
					// raw value used by visualMap.
					line.put("value", value[3]);
					lineData.put(line);

					JSONObject point = new JSONObject();
					point.put("name", toDisName);
					point.put("realDisName", toName);
					JSONArray pointValue = new JSONArray(); 
					JSONArray displayValue = new JSONArray(); 
					pointValue.put(toArea.getLongitude());
					pointValue.put(toArea.getLatitude());
					pointValue.put(value[1]);
					// A non-numeric value is still plotted but is left out of the min and max
					// calculation.
					try
					{  
						doubles.add(Double.valueOf(value[1].toString()));
				    }catch(Exception e)
				    {
				    }
					displayValue.put(value[3]);
					point.put("value", pointValue); 
					point.put("displayValue", displayValue); 
					pointData.put(point);
				}
				series1.put("data", lineData);
				// The trail and effect series share the same lineData array.
				series2.put("data", lineData);
				series3.put("data", pointData);
				
				index++;
			}
			chartOptions.put("series", seriesList);
			legend.put("data", legendData);
	
			// 存在视觉映像组件
			if (seriesSetting.has("visualMap"))
			{
				// With no numeric values, visualMap is not applied; the series and legend are
				// already stored by this point.
				if (doubles.size() == 0)
					return;
				JSONObject visualMap = seriesSetting.getJSONObject("visualMap");

				visualMap.put("show", false);
				// For example, the values 5, 12 and 40 give min 5 and max 40.
				Double min = Collections.min(doubles);
				Double max = Collections.max(doubles);
				visualMap.put("min", min);
				visualMap.put("max", max);

				// The {min, max} object is turned into the array form ECharts expects, for example
				// {min:4,max:20} becomes [4,20]. The visualMap object inside seriesSetting is
				// changed in place.
				JSONObject inRange = visualMap.getJSONObject("inRange");
				JSONObject symbolSizeObj = inRange.getJSONObject("symbolSizeObj");
				JSONArray symbolSize = new JSONArray();
				symbolSize.put(symbolSizeObj.get("min"));
				symbolSize.put(symbolSizeObj.get("max"));
				inRange.put("symbolSize", symbolSize);
				
				chartOptions.put("visualMap", visualMap);
			}
	    }
	}


	/**
	 * 获取航线数据。
	 * @return (key:出发地的值,value:[[去向的值(to),值(value),去向的显示值(disTo),值的显示值(disPlayValue)]])
	 */
	private Map<String, List<Object[]>> getAirlines(JSONObject chartDatas, BaseChartData data, Map<String, String> fromDisValueMap,
		int startAreaIndex, int endAreaIndex, int valueIndex)
	{
		Map<String, List<Object[]>> lines = new LinkedHashMap<String, List<Object[]>>();
		// 存在航线的集合，避免重复航线
		Set<String> areaSet = new HashSet<String>();
		// mapId limits the name and alias lookups below to one map.
		String mapId = chartDatas.optString("mapId");
		for (List<ChartCellData> row : data.getData())
		{
			// A null cell value becomes the string "null" here.
			String from = String.valueOf(row.get(startAreaIndex).getValue());
			GeoMapArea fromArea = GeoMapAreaHelper.getByNameOrAlias(from, mapId, false);
			if (fromArea == null)
			{
				continue;
			}
			// 根据语言重置别名到对应语言名称下
			fromArea = GeoMapAreaHelper.getAreaWithLanguage(fromArea);
			
			String fromDisValue = fromArea.getName();
			// The origin entry is created before the duplicate and destination checks, so an
			// origin whose routes are all skipped still yields an empty list and, later, a legend
			// entry with empty series.
			fromDisValueMap.put(from, fromDisValue);
			List<Object[]> l = lines.get(from);
			if (l == null)
			{
				l = new ArrayList<Object[]>();
				lines.put(from, l);
			}

			String to = String.valueOf(row.get(endAreaIndex).getValue());
			// Joining with a NUL character keeps "A"+"BC" distinct from "AB"+"C". The first row of
			// a pair wins and later duplicates are ignored.
			if(!areaSet.add(from + '\0' + to)){
				// 已存在航线 
				continue;
			}
			GeoMapArea toArea = GeoMapAreaHelper.getByNameOrAlias(to, mapId, false);
			if (toArea == null)
			{
				continue;
			}
			// 根据语言重置别名到对应语言名称下
			toArea = GeoMapAreaHelper.getAreaWithLanguage(toArea);
			String disTo = toArea.getName();
			
			// 涟漪动画表达的值
			Object value = row.get(valueIndex).getValue();
			// A row with a null value is dropped, but its route stays marked as seen, so a later
			// row for the same pair is also ignored.
			if (value == null)
				continue;
			// 值的显示值
			Object disPlayValue = row.get(valueIndex).getDisplayValue();

			l.add(new Object[] { to, value, disTo, disPlayValue });
		}
		return lines;
	}

	private void processAxisLarge(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine,
		Map<String, GeoMapArea> nameMap, int startAreaIndex, int endAreaIndex, JSONObject seriesSetting)
	{
		JSONArray colors = getChartSeriesColors(chartOptions, chartDefine);
		// This fixed color applies when no palette is available.
		String color = "#a6c84c";
		if (colors != null && colors.length() > 0)
			color = colors.getString(0);
		JSONArray seriesList = new JSONArray();
		JSONObject series = new JSONObject();
		seriesList.put(series);

		JSONObject style = JSONObject.fromString(seriesSetting.getJSONObject("symbol").toString());
		style.getJSONObject("lineStyle").getJSONObject("normal").put("color", color);
		for(Iterator it = style.keys(); it.hasNext();)
		{
			String k = it.next().toString();
			series.put(k, style.get(k));
		}
		JSONArray lineData = new JSONArray();

		// In large mode every row goes into the single series: there is no duplicate removal and
		// no value, and the cells' display values are used as names.
		for (List<ChartCellData> row : data.getData())
		{
			String from = String.valueOf(row.get(startAreaIndex).getValue());
			String disFrom = String.valueOf(row.get(startAreaIndex).getDisplayValue());
			String to = String.valueOf(row.get(endAreaIndex).getValue());
			String disTo = String.valueOf(row.get(endAreaIndex).getDisplayValue());
			GeoMapArea fromArea = nameMap.get(from.toUpperCase());
			if (fromArea == null)
			{
				LOG.warn("GeoMapArea not found: " + from);
				continue;
			}
			GeoMapArea toArea = nameMap.get(to.toUpperCase());
			if (toArea == null)
			{
				LOG.warn("GeoMapArea not found: " + to);
				continue;
			}

			JSONObject line = new JSONObject();
			JSONArray coords = new JSONArray();
			JSONArray p = new JSONArray();
			p.put(fromArea.getLongitude());
			p.put(fromArea.getLatitude());
			coords.put(p);
			p = new JSONArray();
			p.put(toArea.getLongitude());
			p.put(toArea.getLatitude());
			coords.put(p);
			line.put("coords", coords);
			line.put("fromName", disFrom);
			line.put("toName", disTo);
			lineData.put(line);
		}
		series.put("data", lineData);
		chartOptions.put("series", seriesList);
	}
	
	/**
	 * 获取图表显示的颜色。
	 * @param chartOptions Echarts图表配置集合
	 * @param chartDefine 图表定义
	 * @return 显示的颜色。
	 */
	@Override
	protected JSONArray getChartSeriesColors(JSONObject chartOptions, ChartDefine chartDefine)
	{
		// Theme colors are tried first, and the default palette is used only when the theme
		// returns none.
		JSONArray array = null;
		// 默认使用主题颜色(对应的主题颜色库即为主题序列颜色) 
		array = getChartThemeColors(chartOptions, chartDefine, true);
		// 没有主题颜色时使用默认配色方案
		if (array == null)
			array = getDefaultColors();
		return array;
	}
}
