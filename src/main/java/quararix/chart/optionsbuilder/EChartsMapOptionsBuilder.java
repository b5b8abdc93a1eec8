/*
 * Builds the series and visualMap sections of an ECharts map chart, one series per value field,
 * placed either by resolving area names to coordinates or by taking x/y columns from each row.
 * processSeries drives the work: it picks one field for labels, builds each series' data through
 * buildSeriesDataByName or buildSeriesDataByXY, and may add a top-N effectScatter series. It then
 * builds one visualMap entry per kept series through processVisualMap, processSizeAndColorSettings
 * and processPiecewiseColor. Legend placement shares running counters stored under
 * chart.hxSumSpace in the options, so later series are laid out after earlier ones. Named marker
 * symbols are looked up in a static map filled by the constructor.
 */
package quararix.chart.optionsbuilder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.data.DataFormat;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.ChartField;
import quararix.chart.define.EChartsChartTypeEnum;
import quararix.chart.maparea.GeoMapAreaHelper;
import quararix.chart.repository.GeoMapArea;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.util.MessageHelper;
import quararix.util.StringUtil;

/**
 * 地图图表控件
 */
public class EChartsMapOptionsBuilder extends EChartsMapAbstractOptionsBuilder{

    public EChartsMapOptionsBuilder() {
    	String path = "ftp://M421.012,182.62c-56.697-33.357-95.673,6.314-107.716,21.436 l-5.093-15.792c-2.351-7.241-10.361-11.288-17.938-9.067c-7.578,2.229-11.831,9.892-9.495,17.141l79.393,246.145 c2.289,7.123,10.114,11.162,17.582,9.157l0.712-0.209c7.345-2.364,11.413-9.905,9.14-16.998l-29.078-90.158 c14.129-34.666,43.158-50.115,85.684-40.093c49.234,11.597,88.281-18.53,100.515-40.23c12.253-21.693,18.878-62.312,18.878-62.312 C535.043,252.194,490.061,223.147,421.012,182.62z";
    	SYMBOLMAP.put("triangle-banner",("path"+path.substring("ftp".length())));
    	
    	path = "ftp://M562.184,308.176l-0.361-1.158l-34.967-106.963h-0.016 c-1.758-5.317-7.041-9.199-13.281-9.199c-2.18,0-4.219,0.456-6.037,1.294l-0.033-0.022c-24.381,9.835-56.98,1.623-86.602-15.4 c-31.549-18.13-70.609-24.951-99.367-10.539c-0.016,0-0.047,0-0.047,0c-0.77,0.404-1.506,0.801-2.242,1.197 c-5.605,3.392-9.364,9.249-9.577,15.933l-1.716-5.245c-2.385-7.24-10.506-11.286-18.189-9.065 c-7.684,2.229-11.996,9.888-9.627,17.135l80.502,246.063c2.322,7.121,10.256,11.158,17.828,9.154l0.723-0.209 c7.447-2.363,11.572-9.902,9.268-16.992l-37.733-115.345c2.547,2.833,6.354,4.642,10.608,4.642c2.117,0,4.123-0.441,5.895-1.24 c0.643-0.346,1.256-0.674,1.898-0.996c28.805-14.825,65.246-9.559,99.164,10.471c25.26,14.922,57.404,19.289,81.615,9.896 c0.172-0.055,0.33-0.113,0.486-0.189c7.387-3.006,12.561-9.953,12.561-18.023C562.936,311.578,562.684,309.836,562.184,308.176z";
    	SYMBOLMAP.put("square-banner",("path"+path.substring("ftp".length())));
    }
    
	/**
	 * Claims only the chart type whose text equals the MAP enum constant's toString.
	 */
	@Override
	public boolean accept(String chartType) {
		return EChartsChartTypeEnum.MAP.toString().equals(chartType);
	}

	/**
	 * Fills chartOptions "series" and "visualMap" from the value fields, in value-field order.
	 * Value fields whose built data is empty add neither a series nor a visualMap item. When the
	 * map id type is "bmapId", series use the bmap coordinate system and the "geo" block is
	 * removed at the end. Reads "chartDatas", "geo", "chart" and the optional "chartex" from
	 * chartOptions, so those must already be present.
	 */
	@Override
	protected void processSeries(JSONObject chartOptions, BaseChartData data, 
			ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		List<ChartField> fields = chartDefine.getChartFields();
		List<ChartDataField> columnFields = data.getFields();
		List<Integer> areaIdFieldIndexs = fieldIndexs.get(AxisTypeEnum.AREAID);
		List<Integer> valueFieldIndexs = fieldIndexs.get(AxisTypeEnum.VALUE);
		List<ChartCellData> areaDatas = new ArrayList<ChartCellData>();
		// Only the first AREAID column is used; with none, areaDatas stays empty and name-based
		// series get no points.
		if(areaIdFieldIndexs!=null && areaIdFieldIndexs.size()>0){
			areaDatas = data.getColumnData(areaIdFieldIndexs.get(0));
		}
		
		JSONObject chartDatas = chartOptions.optJSONObject("chartDatas");
		String mapIdType = chartDatas.optString("mapIdType");
		JSONObject chartEx = chartOptions.optJSONObject("chartex");
		boolean bmap = "bmapId".equals(mapIdType);
		String mapId = chartDatas.optString("mapId");
		// Longitude step between successive scatter series, so that they do not overlap. It
		// defaults to 1.5 for "CHINA"; other maps ask getAreaScatterOffset, and a negative result
		// aborts without writing series or visualMap.
		Double scatterOffset = 1.5;
		if (!"CHINA".equals(mapId)) {
			scatterOffset = getAreaScatterOffset(mapId);
			if (scatterOffset < 0) {
				return;
			}
		}
		// optDouble yields NaN when "scatterOffset" is absent, so only an explicit numeric setting
		// overrides the map's offset.
		Double scatterOffsetFromSetting = chartOptions.optDouble("scatterOffset");
		if(null != scatterOffsetFromSetting && !Double.isNaN(scatterOffsetFromSetting)) {
			scatterOffset = scatterOffsetFromSetting;
		}
		JSONArray series = new JSONArray();
		JSONArray visualMap = new JSONArray();
		// At most one value field gets labels; -1 means none, and no valueIndex can match it.
		int showLabelIndex = getLabelIndex(columnFields, valueFieldIndexs, fields, chartOptions);

		// Counts scatter series seen so far, starting at -1 so the first scatter gets 0 and no
		// shift. With offset 1.5, the second scatter is shifted by 1.5 degrees and the third by
		// 3.0.
		int scatterNum = -1;
		if(valueFieldIndexs != null) {
			for (Integer valueIndex : valueFieldIndexs) {
				JSONObject seriesItem = new JSONObject();
				JSONObject visualMapItem = null;
				ChartDataField chartDataField = columnFields.get(valueIndex);
				ChartField valueField = getChartField(fields, chartDataField, chartOptions);
				String chartType = valueField.getChartType();
				// Keeps the text after the first dot, so "x.scatter" becomes "scatter"; a type
				// with no dot is kept whole.
				chartType = chartType.substring(chartType.indexOf(".") + 1);
				String symbol = "none";
				seriesItem.put("name", chartDataField.getAlias());
				seriesItem.put("type", chartType);
				boolean isScatter = "scatter".equals(chartType);
				// Scatter labels are drawn under each point with the data item's name ({b}). The
				// geo hover label is hidden when the marker enables top-N, which leaves the
				// highlighted points to the effectScatter series. For a label field of any other
				// type, geo.label.normal.show is set to true.
				if (valueIndex == showLabelIndex) {
					if(isScatter){
						JSONObject label = new JSONObject();
						JSONObject normal = new JSONObject();
						normal.put("show", true);
						label.put("normal", normal);
						normal.put("position", "bottom");
						normal.put("formatter", "{b}");
						seriesItem.put("label", label);
						JSONObject geoLabel = new JSONObject();
						JSONObject emphasis = new JSONObject();
						emphasis.put("show", true);
						Object marker = valueField.getSeriesOptions().get("marker");
						if (marker != null && marker instanceof JSONObject) {
							JSONObject jmarker = (JSONObject) marker;
							boolean topNIsSelected = jmarker.optBoolean("topNIsSelected");
							if (topNIsSelected == true) {
								emphasis.put("show", false);
							}
						}

						geoLabel.put("emphasis", emphasis);
						JSONObject geoObj = chartOptions.optJSONObject("geo");
						chartOptions.put("geo", geoObj);
						geoObj.put("label", geoLabel);
					}else{
						JSONObject geoObj = chartOptions.optJSONObject("geo");
						JSONObject label = geoObj.optJSONObject("label");
						if (label == null) {
							label = new JSONObject();
							geoObj.put("label", label);
						}
						JSONObject normal = label.optJSONObject("normal");
						normal = normal == null? new JSONObject() : normal;
						normal.put("show", true);
						label.put("normal", normal);
						chartOptions.put("geo", geoObj);
					}
				}
				
				// Large mode depends on the total row count, not on this series' point count. With
				// the default threshold of 1000, a 1200-row result switches scatter series to
				// one-pixel points without a symbol.
				int largeThreshold = chartEx == null ? 1000 : chartEx.optInt("largeThreshold", 1000);
				boolean islarge = data.getData().size() >= largeThreshold;
				if ("map".equals(chartType)) {
					seriesItem.put("geoIndex", 0);
					seriesItem.put("showLegendSymbol", false);
				} else {
					// Only scatter series advance the offset counter; map series never reach here,
					// and other types keep the current count.
					scatterNum = isScatter ? scatterNum + 1 : scatterNum;
					JSONObject marker = JSONObject.fromObject(valueField.getSeriesOptions().get("marker"));
					symbol = getSymbol(marker);	
					if (isScatter && islarge) {
						seriesItem.put("large", true);
						seriesItem.put("symbolSize", "1");
					} else {
						seriesItem.put("symbol", symbol);
						seriesItem.put("symbolSize", "15");
					}

					seriesItem.put("coordinateSystem", bmap ? "bmap" : "geo");
				}

				// 度量字段的数据
				List<ChartCellData> colorDatas = data.getColumnData(valueIndex);
				// "coordinate" data places each point at its row's x/y columns. Any other
				// relatedDataType resolves area codes or names to stored longitude and latitude.
				JSONArray seriesDatas = new JSONArray();
				//以坐标关联为主，作向下兼容
				if("coordinate".equals(chartDatas.optString("relatedDataType"))){
					seriesDatas = buildSeriesDataByXY(valueIndex, data, columnFields, 
							fieldIndexs, chartOptions, isScatter?(scatterNum*scatterOffset):0, islarge);
				}else{
					seriesDatas = buildSeriesDataByName(valueIndex, colorDatas, columnFields, areaDatas, mapId, chartType, scatterNum, scatterOffset, chartOptions, bmap);
				}
				
				//没有可显示的数据点时不生成该系列
				if(seriesDatas.length() == 0){
					// A skipped series adds no seriesIndex or visualMap item, so later series
					// still get consecutive indexes.
					continue;
				}

				JSONArray seriesIndex = new JSONArray();
				JSONObject seriesConfig = JSONObject.fromObject(valueField.getSeriesOptions().get("marker"));
				boolean topNIsSelected = seriesConfig.optBoolean("topNIsSelected");

				JSONObject effectScatter = null;
				// Top-N ripple points are only built for non-large scatter series, whose data
				// items are objects with a three-element "value".
				if (isScatter && !islarge && topNIsSelected) {
					effectScatter = getEffectScatter(chartOptions, seriesDatas, seriesConfig, seriesIndex, bmap);
				}

				seriesItem.put("data", seriesDatas);
				// Runs after getEffectScatter has taken its top items from the same seriesDatas,
				// so name conversion reaches those items only if they are the same objects.
				convertSeriesDatasByLanguage(seriesDatas, mapId);
				series.put(seriesItem);

				// The effectScatter series is appended right after its base series, and the
				// visualMap item then controls both indexes. For example, with one earlier series
				// the pair gets indexes 1 and 2.
				if (effectScatter != null) {
					effectScatter.put("name", chartDataField.getAlias());
					series.put(effectScatter);
					seriesIndex.put(series.length() - 2);
					seriesIndex.put(series.length() - 1);
				} else {
					seriesIndex.put(series.length() - 1);
				}

				// Each call reads and updates the shared chart.hxSumSpace counters, so legend
				// positions depend on the order of value fields.
				JSONObject visualMapAndLegend = processVisualMap(seriesIndex, chartOptions, colorDatas, valueField, symbol, chartDefine, chartType, bmap, data);
				if (visualMapAndLegend != null) {
					visualMapItem = visualMapAndLegend.optJSONObject("visualMapItem");
					visualMap.put(visualMapItem);
				}
			}
		}
		chartOptions.put("visualMap", visualMap);
		chartOptions.put("series", series);
		// A bmap chart draws on the bmap component, so the geo block is dropped even after label
		// settings were put on it.
		if (bmap) {
			chartOptions.remove("geo");
		}
    }

	/**
	 * Sorts the points by their third value, largest first, with "-" counted as 0, then hands them
	 * to processEffectScatter. For example, values 3, "-" and 9 sort as 9, 3, "-". The sort
	 * reorders a list view created from toArray, which leaves the order of seriesDatas itself
	 * unchanged.
	 */
	private JSONObject getEffectScatter(JSONObject chartOptions, JSONArray seriesDatas, JSONObject seriesConfig,
			JSONArray seriesIndex, boolean bmap) {
		JSONObject effectScatter = null;
		List seriesDataList = Arrays.asList(seriesDatas.toArray());
		if(seriesDatas.length() > 1){
			Collections.sort(seriesDataList, new Comparator<JSONObject>() {
				public int compare(JSONObject o1, JSONObject o2) {
					Double value1 = null;
					Double value2 = null;
					if (o1.optJSONArray("value").get(2).equals("-")) {
						value1 = 0.0;
					} else {
						value1 = o1.optJSONArray("value").getDouble(2);
					}
					if (o2.optJSONArray("value").get(2).equals("-")) {
						value2 = 0.0;
					} else {
						value2 = o2.optJSONArray("value").getDouble(2);
					}
					return value2.compareTo(value1);
				}
			});
		}
		effectScatter = processEffectScatter(seriesDataList, seriesConfig, bmap);

	    return effectScatter;
	}

	/**
	 * Builds name-based points, one per row whose area resolves, keeping the row index. Map series
	 * get only the measure as value. Other types get [longitude, latitude, formatted value], with
	 * scatter longitude shifted by scatterNum × scatterOffset; for example, 116.4 with scatterNum
	 * 2 and offset 1.5 becomes 119.4.
	 */
	private JSONArray buildSeriesDataByName(Integer valueIndex,
			List<ChartCellData> colorDatas, List<ChartDataField> columns,
			List<ChartCellData> areaDatas, String mapId, String chartType,
			int scatterNum, Double scatterOffset, JSONObject chartOptions, boolean bmap) {
		// With a timeline field present (index not -1), repeated area names are kept, one point
		// per row, instead of only the first.
		int timelineFieldIndex = getTimelineFieldIndex(chartOptions);
		//【步骤1】：使用区域编码还原区域名，并获得对应的经纬度，并暂存这些值
	    List<GeoMapArea> areaList = new ArrayList<GeoMapArea>();
	    List<String> areaDisplayList = new ArrayList<String>();
	    // Step 1 keeps areaList aligned with the rows: an empty or unresolved cell adds null, so
	    // index i still matches row i in colorDatas.
	    if(areaDatas.size()>0){
	    	for(ChartCellData areaData :areaDatas){
	    		if(areaData.getValue() == null){
	    			areaList.add(null);
	    			areaDisplayList.add(null);
	    			continue;
	    		}
		    	String value = areaData.getValue().toString();
	    		// First tries the raw cell value with the flag set to the opposite of bmap, then
	    		// falls back to the display value with the flag set to true.
	    		GeoMapArea mapArea = GeoMapAreaHelper.getByNameOrAlias(value, mapId, !bmap);
	    		mapArea = mapArea == null? GeoMapAreaHelper.getByNameOrAlias(areaData.getDisplayValue(), mapId, true):mapArea;
	    		if(mapArea == null){
	    			areaList.add(null);
	    			areaDisplayList.add(null);
	    			continue;
	    		}else{
	    			areaList.add(mapArea);
	    			areaDisplayList.add(areaData.getDisplayValue());
	    		}
	    	}
	    }

	    //【步骤2】：生成series中所需的data字段
		JSONArray seriesDatas = new JSONArray();
		
		Object areaFlagValue = null;
		Set<String> nameSet = new HashSet<String>();
		// Rows beyond the shorter of the two lists are ignored; a null colorDatas yields no
		// points.
		int length = Math.min(colorDatas==null? 0:colorDatas.size(), areaList.size());
	    for(int i=0;i<length;i++){
	    	ChartCellData colorData = colorDatas.get(i);
	    	GeoMapArea area = areaList.get(i);
	    	if(area != null){
	    		JSONObject seriesData = new JSONObject();
	    		JSONArray dataValues = new JSONArray();
	    		String name = area.getName();
	    		// The name is recorded before the value checks, so if the first row for an area is
	    		// then skipped for an empty value, later rows for that area are dropped too.
	    		if (nameSet.add(name) || timelineFieldIndex != -1) {
		    		if("map".equals(chartType)){
		    			if(colorData.getValue()==null){
		    				continue;
		    			}
		    			dataValues.put(colorData.getValue());
		    			seriesData.put("name", name);
		    		}else{
		    			String areaNameType = "default";
		    			// The display value becomes the point name only when the "other" option
		    			// text contains both "areaNameType" and "areaMap" as substrings; otherwise
		    			// the stored area name is used.
		    			String chartOther = chartOptions.optString("other");
		    			if (!StringUtil.isNullOrEmpty(chartOther)
		    					&&(chartOther.indexOf("areaNameType") > -1)
		    					&& (chartOther.indexOf("areaMap") > -1)){
		    				areaNameType = "areaMap";
		    			}
		    			if ("areaMap".equals(areaNameType)) {
		    				seriesData.put("name", areaDisplayList.get(i));
		    			} else {
		    				seriesData.put("name", name);
		    			}
		    			if ("scatter".equals(chartType)) {
			    			dataValues.put(area.getLongitude() + (scatterNum * scatterOffset));	
		    			} else {
		    				dataValues.put(area.getLongitude());
		    			}

		    			dataValues.put(area.getLatitude());
		    			//按字段格式取单元格的值
			    		DataFormat areaFlagFormat = columns.get(valueIndex).getDataFormat();
		    			// A value that formats to null drops the point, so non-map points always
		    			// carry three values.
		    			areaFlagValue = getCellValue(colorData, areaFlagFormat);
		    			if(areaFlagValue == null) {
		    				continue;
		    			}
		    			dataValues.put(areaFlagValue);
		    		}
		    		
		    		DataFormat displayValueFormat = columns.get(valueIndex).getDataFormat();
					Object displayValue = getCellDisplayValue(colorData, displayValueFormat);
			    	seriesData.put("displayValue", displayValue == null ? "-" : displayValue);
		    		seriesData.put("value", dataValues);
		    		// rowIndex is the position in the column data, not in the output array.
		    		seriesData.put("rowIndex", i);
		    		seriesDatas.put(seriesData);
	    		}
	    	}
	    }
		return seriesDatas;
	}

	/**
	 * Returns chartex.timelineFieldIndex, or -1 when chartex is missing, empty or lacks the key.
	 */
	private int getTimelineFieldIndex(JSONObject chartOptions) {
		int timelineFieldIndex = -1;
		JSONObject chartEx = chartOptions.optJSONObject("chartex");
		if(null != chartEx && !chartEx.isNullObject() && !chartEx.isEmpty() && chartEx.has("timelineFieldIndex"))
			timelineFieldIndex = chartEx.getInt("timelineFieldIndex");
		return timelineFieldIndex;
	}
	
	/**
	 * Builds one visualMap item for the given series indexes and returns it wrapped under
	 * "visualMapItem". It decides between colour mapping and symbol-size mapping, picks continuous
	 * or piecewise, and places the legend in a corner. It then records the corner's new offset in
	 * chart.hxSumSpace so the next legend in that corner starts further in.
	 */
	private JSONObject processVisualMap(JSONArray seriesIndex, JSONObject chartOptions, List<ChartCellData> colorDatas, 
			ChartField valueField, String symbol, ChartDefine charDefine, String chartType, boolean bmap, BaseChartData data) {
		JSONObject visualMapAndLegend = new JSONObject();
		JSONObject visualMapItem = new JSONObject();
		String name = valueField.getAlias();
		Map<String, Object> seriesOptions = valueField.getSeriesOptions();
		JSONObject seriesConfig = JSONObject.fromObject(seriesOptions.get("marker"));
		JSONObject chart = chartOptions.optJSONObject("chart");
		JSONObject hxSumSpace = chart.optJSONObject("hxSumSpace");
		if(hxSumSpace == null) {
			hxSumSpace = new JSONObject();
		}
		
		// Size mapping counts as configured only when symbolMinSize or symbolMaxSize is non-zero.
		int symbolMinSize = seriesConfig.isNullObject() ? 0 : seriesConfig.optInt("symbolMinSize");
		int symbolMaxSize = seriesConfig.isNullObject() ? 0 : seriesConfig.optInt("symbolMaxSize");
		// Marker config that is present and non-empty decides colouring by its isDyed flag; with
		// no config, colouring is on. A scatter with neither size range nor colouring is forced to
		// colour, so the visualMap always maps something. Non-scatter series always colour.
		boolean noSymbolSize = seriesConfig.isNullObject() || symbolMinSize==0 && symbolMaxSize==0;
		boolean needColor = false;
		boolean isDyed = false;
		if(!seriesConfig.isNullObject() && !seriesConfig.isEmpty()){
			isDyed=seriesConfig.optBoolean("isDyed");
			needColor=isDyed;
		} else {
			needColor=true;
		}
		if(noSymbolSize && !needColor){
			needColor=true;
		}
		if(!"scatter".equals(chartType)){
			isDyed=true;
			needColor=true;
		}
		/*
		 * colorType:continuous(连续型),piecewise(分段型)
		 */
		String colorType = !needColor ? "continuous" :
			(seriesConfig.isNullObject() || StringUtil.isNullOrEmpty(seriesConfig.optString("colorType"))) ?
					"continuous" : seriesConfig.optString("colorType");
		/*
		 * legendLocation:bottomLeft(左下),bottomRight(右下),topLeft(左上),topRight(右上),none(无),custom(不排版，用户指定)
		 */
		String [] allLocation = {"bottomLeft", "bottomRight", "topLeft", "topRight"};
		String defaultLocation = "";
		// A series without its own legendLocation takes the next corner in turn: bottomLeft,
		// bottomRight, topLeft, topRight, then bottomLeft again for the fifth. Only such series
		// advance the counter.
		int defaultLegendNum = hxSumSpace.optInt("defaultLegendNum", 0);
		if(seriesConfig.isNullObject() || StringUtil.isNullOrEmpty(seriesConfig.optString("legendLocation"))) {
			defaultLocation = allLocation[defaultLegendNum % 4];
			defaultLegendNum++;
		}
		hxSumSpace.put("defaultLegendNum", defaultLegendNum);
		String legendLocation = (!seriesConfig.isNullObject() && !StringUtil.isNullOrEmpty(seriesConfig.optString("legendLocation"))) ? 
				seriesConfig.optString("legendLocation") : defaultLocation;		
		
		String chartNameLow = (!seriesConfig.isNullObject() && !StringUtil.isNullOrEmpty(seriesConfig.optString("chartNameLow"))) ? 
				seriesConfig.optString("chartNameLow") : StringUtil.getLanguageValue("Low");
		String chartNameHigh = (!seriesConfig.isNullObject() && !StringUtil.isNullOrEmpty(seriesConfig.optString("chartNameHigh"))) ? 
				seriesConfig.optString("chartNameHigh") : StringUtil.getLanguageValue("High");
				
		if ("continuous".equals(colorType)) {
			JSONArray text = new JSONArray();
			// Continuous legends show the field alias with the high caption above the bar and the
			// low caption below; piecewise legends show only the alias.
			text.put(name + "\n\n" + chartNameHigh);
			text.put(chartNameLow);
			visualMapItem.put("text", text);
		} else {
			JSONArray text = new JSONArray();
			text.put(name);
			text.put("");
			visualMapItem.put("text", text);
		}
		
		int chartWidth = 600;
		int chartHeight = 400;
		int marginSize = 4;
		// 控件总宽度和总高度
		chartWidth = chart.optInt("width") == 0 ? chartWidth : chart.optInt("width");
		chartHeight = chart.optInt("height") == 0 ? chartHeight : chart.optInt("height");
		
		double wid = 1;
		double hei = 1;
		// wid and hei are 1, so continuous bars are 12×90 and piecewise blocks 20×14, with itemGap
		// of half the height (45 or 7). Each legend reserves 65 units of width in its corner.
		double itemWidth = "continuous".equals(colorType) ? Math.ceil(12 * wid) : Math.ceil(20 * wid);
		double itemHeight = "continuous".equals(colorType) ? Math.ceil(90 * hei) : Math.ceil(14 * hei);
		double spaceWid = Math.ceil(65 * wid);
		visualMapItem.put("hoverLink", true);
		visualMapItem.put("type", colorType);
		visualMapItem.put("seriesIndex", seriesIndex);
		visualMapItem.put("calculable", false);
		visualMapItem.put("showLabel", true);
		
		if ("none".equals(legendLocation)) {//当为不显示时，既文字不显示，也不显示色块/图形等辅助标尺
			visualMapItem.put("show", false);
		} else {
			JSONObject controller = new JSONObject();
			JSONObject inRange = new JSONObject();	
			
			inRange.put("symbolSize", itemWidth);
			controller.put("inRange", inRange);			
			visualMapItem.put("controller", controller);
		}
		visualMapItem.put("textGap", 6);
		visualMapItem.put("align", "left");
		visualMapItem.put("itemGap", itemHeight/2);
		visualMapItem.put("itemWidth", itemWidth);
		visualMapItem.put("itemHeight", itemHeight);
		visualMapItem.put("orient", "vertical");
		
		
		// Counts size-only series. processSizeAndColorSettings uses this count to pick the theme
		// colour for the symbols.
		if(!needColor){
			int symbolNum = hxSumSpace.optInt("symbolNum", 0);
			symbolNum++;
			hxSumSpace.put("symbolNum", symbolNum);
		}
		double hxSumSpaceLT = hxSumSpace.optDouble("hxSumSpaceLT", 0);
		double hxSumSpaceLB = hxSumSpace.optDouble("hxSumSpaceLB", 0);
		double hxSumSpaceRT = hxSumSpace.optDouble("hxSumSpaceRT", 0);
		double hxSumSpaceRB = hxSumSpace.optDouble("hxSumSpaceRB", 0);
		
		// Corner legends sit 4 from the edge plus the space already used in that corner. For
		// example, a second topLeft legend goes at left 4 + 65 = 69 and moves the corner's total
		// to 130. A bottomLeft legend on bmap sits at bottom 50 instead of 4.
		if ("topLeft".equals(legendLocation)) {
			visualMapItem.put("top", marginSize);
			visualMapItem.put("left", hxSumSpaceLT + marginSize);
			hxSumSpace.put("hxSumSpaceLT", hxSumSpaceLT + spaceWid);
		} else if ("bottomLeft".equals(legendLocation)) {
			if (bmap) {
				visualMapItem.put("bottom", 50);
			} else {
				visualMapItem.put("bottom", marginSize);
			}
			visualMapItem.put("left", hxSumSpaceLB + marginSize);
			hxSumSpace.put("hxSumSpaceLB", hxSumSpaceLB + spaceWid);
		} else if ("topRight".equals(legendLocation)) {
			visualMapItem.put("align", "right");
			visualMapItem.put("top", marginSize);
			visualMapItem.put("right", hxSumSpaceRT + marginSize);
			hxSumSpace.put("hxSumSpaceRT", hxSumSpaceRT + spaceWid);
		} else if ("bottomRight".equals(legendLocation)) {
			visualMapItem.put("align", "right");
			visualMapItem.put("bottom", marginSize);
			visualMapItem.put("right", hxSumSpaceRB + marginSize);
			hxSumSpace.put("hxSumSpaceRB", hxSumSpaceRB + spaceWid);
		}else if ("custom".equals(legendLocation)) {//自行设置位置
			// Custom placement uses topOfCanvas and leftOfCanvas, default 5 each, or 0 when there
			// is no marker config; it does not consume corner space.
			visualMapItem.put("top", seriesConfig.isNullObject() ? 0 : seriesConfig.optDouble("topOfCanvas",5));
			visualMapItem.put("left", seriesConfig.isNullObject() ? 0 : seriesConfig.optDouble("leftOfCanvas",5));
		}
		
		// Must be stored before processSizeAndColorSettings, which reads symbolNum back from
		// chart.hxSumSpace.
		chart.put("hxSumSpace", hxSumSpace);
		// Configured value ranges are used only for coloured series; a JSON null value counts as
		// absent.
		JSONArray valueRanges = (seriesOptions.get("valueRanges")!=null 
				&& !seriesOptions.get("valueRanges").equals(null)
				&& isDyed ) ? JSONArray.fromObject(seriesOptions.get("valueRanges")) : null;
		processSizeAndColorSettings(seriesConfig, valueRanges, visualMapItem, colorDatas, colorType, symbol, chartOptions, charDefine, chartType, data);
		
		visualMapAndLegend.put("visualMapItem", visualMapItem);
		return visualMapAndLegend;
	}
	
	/**
	 * Fills the visualMap item's "inRange" (symbol, sizes, colours), its min and max, and its text
	 * style. The colour and size flags are worked out again here rather than passed in: with no or
	 * empty marker config, colouring counts as on.
	 */
	private void processSizeAndColorSettings(JSONObject seriesConfig, JSONArray valueRanges, JSONObject visualMapItem,
			List<ChartCellData> colorDatas, String colorType, String symbol, JSONObject chartOptions, 
			ChartDefine chartDefine, String chartType, BaseChartData data) {
		int symbolMinSize = seriesConfig.isNullObject() ? 0 : seriesConfig.optInt("symbolMinSize");
		int symbolMaxSize = seriesConfig.isNullObject() ? 0 : seriesConfig.optInt("symbolMaxSize");
		boolean noSymbolSize = seriesConfig.isNullObject() || symbolMinSize==0 && symbolMaxSize==0;
		boolean isDyed = seriesConfig.isNullObject() || seriesConfig.isEmpty() ? true : seriesConfig.optBoolean("isDyed");
		if(noSymbolSize && !isDyed){
			isDyed = true;
		}
		if(!"scatter".equals(chartType)){
			isDyed=true;
		}
		// 计算最小值最大值
		double maxValue = 0;
		// Both bounds start at 0, so the range always includes 0. Values 3.2 and 7.8 give min 0
		// and max 8 after floor and ceil. Null cells are skipped; every other value is parsed as a
		// double.
		double minValue = 0;
		for (ChartCellData colorData : colorDatas) {
			if(colorData.getValue()==null){
				continue;
			}
			double mid = Double.parseDouble(colorData.getValue().toString());
			if (mid > maxValue) {
				maxValue = mid;
			}
			if (mid < minValue) {
				minValue = mid;
			}
		}
		int max = (int) Math.ceil(maxValue);
		int min = (int) Math.floor(minValue);
		
		JSONObject inRange = new JSONObject();
		inRange.put("symbol", symbol);
		
		// Keeps the range non-empty: all-zero or empty data gives min 0 and max 1.
		if(min == max){
			max += 1;
		}
		if ("continuous".equals(colorType)) {
			visualMapItem.put("min", min);
			visualMapItem.put("max", max);
		}
		
		JSONArray themeColors = getChartSeriesColors(chartOptions, chartDefine);
		
		if(!noSymbolSize){
			// A zero bound defaults to 5 for the minimum or 30 for the maximum. The symbol colour
			// is the theme colour at symbolNum modulo the number of colours; symbolNum reads as 1
			// if it has never been set.
			symbolMinSize = symbolMinSize == 0 ? 5 : symbolMinSize;
			symbolMaxSize = symbolMaxSize == 0 ? 30 : symbolMaxSize;
			JSONArray symbolSize = new JSONArray();
			symbolSize.put(0, symbolMinSize);
			symbolSize.put(1, symbolMaxSize);
			JSONObject chart = chartOptions.optJSONObject("chart");
			JSONObject hxSumSpace = chart.optJSONObject("hxSumSpace");
			int symbolNum = hxSumSpace.optInt("symbolNum", 1);
			inRange.put("color", themeColors.get(symbolNum % themeColors.length()));
			inRange.put("symbolSize", symbolSize);
		}
		
		boolean isThemeColor = false;
		JSONArray color = new JSONArray();
		if(isDyed){//映射为色彩
			visualMapItem.put("type", colorType);
			int valueLen = 0;
			/*
			 * 如果配置了颜色，则优先用于显示；
			 * 如果没配色，则用themeColors，并通知前端展示所用的themeColors颜色
			 */
			if(valueRanges != null && valueRanges.length()>0) {
				valueLen = valueRanges.length();
			} else {
				isThemeColor = true;
				valueLen = Math.min(5, themeColors.length());
			}
			// Configured ranges supply the colours; without them the theme colours are used, at
			// most 5 for piecewise pieces. Continuous colours are read from the last range to the
			// first, each turned into an RGBA string with its transparency.
			if ("continuous".equals(colorType)) {
				if(isThemeColor){
					inRange.put("color", themeColors);
				} else {
					for(int i=0; i<valueLen; i++) {
						JSONObject colorJson = valueRanges.getJSONObject(valueLen-1-i);
						String colorStr = colorJson.optString("color");
						String transparency = colorJson.optString("transparency");
						colorStr = colorToRGBA(colorStr, transparency);
						color.put(colorStr);
					}
					inRange.put("color", color);
				}
			} else {
				color = processPiecewiseColor(data,visualMapItem, valueRanges, themeColors, isThemeColor, valueLen, min, max);
				inRange.put("color", color);
			}
		}
		// The text colour comes from the configured range colours when they were used, otherwise
		// from the theme colours.
		processTextStyle(seriesConfig, visualMapItem, isDyed && !isThemeColor ? color : themeColors);
		visualMapItem.put("inRange", inRange);
	}
	
	/**
	 * Builds the "pieces" of a piecewise visualMap and returns the colours used. With theme
	 * colours, or ranges that all lack "from" and "to", the span min..max is cut into valueLen
	 * equal pieces. Otherwise each range's own bounds are used, and field references are resolved
	 * from row 0.
	 */
	private JSONArray processPiecewiseColor(BaseChartData data ,JSONObject visualMapItem, 
			JSONArray valueRanges, JSONArray themeColors, boolean isThemeColor, int valueLen, int min, int max) {
		//是否使用默认定界值,判断from和to同时为空时则为默认定界值
		boolean autoPiece = true;
		if(!isThemeColor){
			for(int i=0; i<valueLen; i++) {
				JSONObject colorJson = valueRanges.getJSONObject(valueLen-1-i);
				String from = colorJson.optString("from");
				String to = colorJson.optString("to");
				from = StringUtil.isNullOrEmpty(from) ? null : from;
				to = StringUtil.isNullOrEmpty(to) ? null : to;
				if(from!=null || to!=null){
					autoPiece = false;
				}
			}

		}
		JSONArray color = new JSONArray();
		
		DecimalFormat df = new DecimalFormat("0.00");
		
		// Automatic pieces round up to whole numbers when each is at least 1 wide. Min 0, max 8
		// and 5 pieces (width 1.6) give 0~2, 2~4, 4~5, 5~7 and 7~8. Narrower pieces keep two
		// decimals, so 0..1 in 5 pieces gives 0~0.2 up to 0.8~1. The last upper bound is always
		// max.
		double piece = (float)(max-min) / valueLen;
		JSONArray pieces = new JSONArray();
		Double maxValue = null;
		for(int i=0; i<valueLen; i++) {
			Object lteObj = null,gtObj = null;
			if(autoPiece){
				if(piece < 1) {
					double lte = i == valueLen - 1 ? max : min + (i+1) * piece;
					double gt = min + (i+0) * piece;
					lteObj = Double.parseDouble(df.format(lte));
					gtObj = Double.parseDouble(df.format(gt));
				} else {
					double lte = i == valueLen - 1 ? max : min + (i+1) * piece;
					double gt = min + (i+0) * piece;
					lteObj = (int) Math.ceil(lte);
					gtObj = (int) Math.ceil(gt);
				}
			}
			JSONObject pieceJson = new JSONObject();
			// Theme pieces take colour i directly; valueLen is at most the theme colour count, so
			// every index exists.
			if(isThemeColor){
				pieceJson.put("color", themeColors.get(i));
				pieceJson.put("label", gtObj + "~" + lteObj);
				pieceJson.put("lte",lteObj);
				pieceJson.put("gt",gtObj);
				pieces.put(pieceJson);
			} else {
				// Ranges are read in reverse, so the last configured range becomes the first
				// piece.
				JSONObject colorJson = valueRanges.getJSONObject(valueLen-1-i);
				String colorStr = colorJson.optString("color");
				String transparency = colorJson.optString("transparency");
				colorStr = colorToRGBA(colorStr, transparency);
				pieceJson.put("color", colorStr);
				color.put(colorStr);
				
				String from = null;
				String to = null;
				if(!autoPiece){
					from = colorJson.optString("from");
					to = colorJson.optString("to");
					from = StringUtil.isNullOrEmpty(from) ? null : from;
					to = StringUtil.isNullOrEmpty(to) ? null : to;	
					// A bound starting with "BizViewOutField." or "Sheet" names a column. It
					// becomes that column's row-0 value, or "0" when the column or value is
					// missing.
					if(from!=null && ( from.indexOf("BizViewOutField.")==0||from.indexOf("Sheet")==0)){
						//引用字段时，按id取该字段首行的值
						int zfieldIndex = -1;
						zfieldIndex = data.getColumnIndexById(from);
						if(zfieldIndex!=-1){
							ChartCellData zcellData = data.getCellData(0, zfieldIndex);
							if(zcellData!=null && zcellData.getValue()!=null){
								from = zcellData.getValue().toString();
							}else{
								from = "0";
							}
						}else{
							from = "0";
						}
					}
					if(to!=null && ( to.indexOf("BizViewOutField.")==0||to.indexOf("Sheet")==0)){
						//引用字段时，按id取该字段首行的值
						int zfieldIndex = -1;
						zfieldIndex = data.getColumnIndexById(to);
						if(zfieldIndex!=-1){
							ChartCellData zcellData = data.getCellData(0, zfieldIndex);
							if(zcellData!=null && zcellData.getValue()!=null){
								to = zcellData.getValue().toString();
							}else{
								to = "0";
							}
						}else{
							to = "0";
						}
					}
				}
				// A name that references a column works the same way, but a missing column or
				// value clears the label so a generated one is used.
				String label = StringUtil.isNullOrEmpty(colorJson.optString("name")) ? null : colorJson.optString("name");
				if(label!=null && ( label.indexOf("BizViewOutField.")==0||label.indexOf("Sheet")==0)){
					//引用字段时，按id取该字段首行的值
					int zfieldIndex = -1;
					zfieldIndex = data.getColumnIndexById(label);
					if(zfieldIndex!=-1){
						ChartCellData zcellData = data.getCellData(0, zfieldIndex);
						if(zcellData!=null && zcellData.getValue()!=null){
							label = zcellData.getValue().toString();
						}else{
							label = null;
						}
					}else{
						label = null;
					}
				}
				// Without a name, the label is "from~to", ">from" or "<=to", depending on which
				// bounds are set; with neither bound and no automatic pieces, the piece has no
				// label.
				if(label==null){
					if(autoPiece){
						pieceJson.put("label", gtObj+ "~" + lteObj);
					}else{
						if(from != null && to!=null){
							pieceJson.put("label", from+ "~" + to);
						}else if(from!=null){
							pieceJson.put("label", ">" + from);
						}else if(to!=null){
							pieceJson.put("label", "<=" + to);
						}
					}
				}else{
					pieceJson.put("label", label);
				}
				if(autoPiece){
					pieceJson.put("lte",lteObj);
					pieceJson.put("gt",gtObj);
				}else{
					// A lower bound equal to the data minimum is made inclusive (gte) so the
					// smallest value falls in a piece; any other lower bound is exclusive (gt).
					if(from!=null){
						if(Double.parseDouble(from) == min){
							pieceJson.put("gte",Double.parseDouble(from));
						}else{
							pieceJson.put("gt",Double.parseDouble(from));
						}
					}
					// Tracks the largest upper bound. For example, ranges up to 10 and 50 make the
					// visualMap max 50 instead of the data max.
					if(to!=null){
						pieceJson.put("lte",Double.parseDouble(to));
						if(maxValue == null){
							maxValue = Double.parseDouble(to);
						}else{
							if(maxValue < Double.parseDouble(to)){
								maxValue = Double.parseDouble(to);
							}
						}
					}
				}
				pieces.put(pieceJson);
			}
		}
		visualMapItem.put("min", min);
		visualMapItem.put("max", maxValue != null ? maxValue : max);
		visualMapItem.put("pieces", pieces);
		
		if(isThemeColor){
			return themeColors;
		} else {
			return color;
		}
	}

	/**
	 * Uses the marker's colorTextStyle only when hasLegendText is true. Otherwise it takes the
	 * colour at index 3 modulo the count: the fourth of five colours, the second of two, or black
	 * when there are none.
	 */
	private void processTextStyle(JSONObject seriesConfig, JSONObject visualMapItem, JSONArray colors) {
		boolean hasLegendText = seriesConfig.isNullObject() ? false : seriesConfig.optBoolean("hasLegendText");
		JSONObject colorTextStyle = (!seriesConfig.isNullObject() && hasLegendText) ? 
				seriesConfig.optJSONObject("colorTextStyle") : null;
		if(colorTextStyle != null && !colorTextStyle.isNullObject()){
			visualMapItem.put("textStyle", colorTextStyle);
		} else {
			JSONObject textStyle = new JSONObject();
			if(colors!=null && colors.length()>0) {
				textStyle.put("color", colors.get(3 % colors.length()));
			} else {
				textStyle.put("color", "#000000");
			}
			visualMapItem.put("textStyle", textStyle);
		}
	}

	/**
	 * Builds coordinate-based points from each row's first CATEGORIES column (x), first YAXIS
	 * column (y) and the given value column. A row with an empty x, y or value is skipped but
	 * still advances i, so rowIndex matches the row number. If either axis mapping is missing, the
	 * result is an empty array.
	 */
	protected JSONArray buildSeriesDataByXY(Integer ryFieldIndex,BaseChartData data, 
			List<ChartDataField> columns, Map<AxisTypeEnum, List<Integer>> fieldIndexMap, JSONObject chartOptions, Double scatter, boolean isLarge) {
		JSONArray seriesDatas = new JSONArray();
		Set<String> xyData = new HashSet<String>();
		int i = 0;
		for(List<ChartCellData> row : data.getData()) {
			JSONObject dataItem=new JSONObject();
    		List<Integer> xfieldIndexs = fieldIndexMap.get(AxisTypeEnum.CATEGORIES);
    		if(xfieldIndexs==null || xfieldIndexs.size()<=0){
    			return new JSONArray();
    		}
    		int xfieldIndex = xfieldIndexs.get(0);
    		ChartCellData xdata = row.get(xfieldIndex);
    		DataFormat xformat = columns.get(xfieldIndex).getDataFormat();
    		Object xv =  getCellValue(xdata,xformat);
    		if (xv == null) { // 如果是空值，则不显示该数据
				i++;
				continue;
			}
    		// An x of "-" is shifted as 0 for the scatter offset, but the point keeps "-" as its
    		// x.
    		Double xvDouble = "-".equals(xv) ? 0 : Double.parseDouble(xv.toString());
    		xvDouble = xvDouble + scatter;
    		
    		
    		List<Integer> yfieldIndexs = fieldIndexMap.get(AxisTypeEnum.YAXIS);
    		if(yfieldIndexs==null || yfieldIndexs.size()<=0){
    			return new JSONArray();
    		}
    		int yfieldIndex = yfieldIndexs.get(0);
    		ChartCellData ydata = row.get(yfieldIndex);
    		DataFormat yformat = columns.get(yfieldIndex).getDataFormat();
    		Object yv = getCellValue(ydata,yformat);
    		if (yv == null) { // 如果是空值，则不显示该数据
				i++;
				continue;
			}
    		
			ChartCellData ryData = row.get(ryFieldIndex);
    		
			DataFormat ryFormat = columns.get(ryFieldIndex).getDataFormat();
			Object ryv = getCellValue(ryData,ryFormat);
			if (ryv == null) { // 如果是空值，则不显示该数据
				i++;
				continue;
			}
			
			String disRYV = getCellDisplayValue(ryData, ryFormat);
			if (disRYV == null) {
				disRYV = "-";
			}
    		
				// Among rows where both x and y are "-", only the first is kept.
				if("-".equals(xv) && "-".equals(yv) && !xyData.add(xv.toString()+yv.toString())){
					i++;
					continue;
				}
			JSONArray values = new JSONArray();
			values.put(xv.equals("-") ? xv : xvDouble);
			values.put(yv); 
			
			// Large mode emits bare [x, y] pairs with no value, display value or row index.
			if(isLarge) {
				seriesDatas.put(values);
				i++;
				continue;
			} else {
				values.put(ryv); 
				dataItem.put("value", values);
				dataItem.put("displayValue", disRYV==null ? "-": disRYV);
				dataItem.put("rowIndex", i++);
				if(dataItem != null)
					seriesDatas.put(dataItem);
			}
		}
		return seriesDatas;
	}
	
	/**
	 * Makes the top-N "effectScatter" series from points already sorted largest first. "number"
	 * defaults to 5 when missing or 0; for example, 8 points with no number give the 5 largest,
	 * and 3 points give all 3. zlevel 1 draws the ripples on a separate layer.
	 */
	private JSONObject processEffectScatter(List<JSONObject> sdata, JSONObject seriesConfig, boolean bmap) {
		JSONObject seriesTopN = new JSONObject();
		
	    Integer number = seriesConfig.optInt("number") == 0 ? 5 : seriesConfig.optInt("number") ;
	    String brushType = seriesConfig.optString("brushType");
	    List<JSONObject> topData = new ArrayList<JSONObject>();
	    if (sdata.size() < number){
	    	topData = sdata;
	    } else {
	    	topData = sdata.subList(0, number);
	    }
	    
	    seriesTopN.put("data", topData);
	    
	    if (bmap) {
	    	seriesTopN.put("coordinateSystem", "bmap");	
	    } else {
	    	seriesTopN.put("coordinateSystem", "geo");	
	    }
	    
	    seriesTopN.put("type", "effectScatter");
	    seriesTopN.put("showEffectOn", "render");
	    
	    JSONObject rippleEffect = new JSONObject();
	    if (!StringUtil.isNullOrEmpty(brushType)) {
	    	rippleEffect.put("brushType", brushType);	
	    } else {
	    	rippleEffect.put("brushType", "fill");
	    }
	    seriesTopN.put("rippleEffect", rippleEffect); // 涟漪特效
	    
	    seriesTopN.put("hoverAnimation", true);
	    
	    JSONObject topNormal = new JSONObject();
		topNormal.put("shadowBlur", 10);
		topNormal.put("shadowColor", "#333");
		JSONObject topItemStyle = new JSONObject();
		topItemStyle.put("normal", topNormal);
	    seriesTopN.put("itemStyle", topItemStyle);
	    
	    seriesTopN.put("zlevel", 1);
	    	    
	    return seriesTopN;
	}
	
	/**
	 * Picks the value field that gets labels when chart.other.showLabel is true. The first map or
	 * heatmap field wins wherever it appears; otherwise the first scatter is used. For example,
	 * [scatter A, map B] gives B, and [scatter A, scatter C] gives A.
	 */
	private int getLabelIndex(List<ChartDataField> columnFields, List<Integer> valueFieldIndexs, List<ChartField> fields, JSONObject chartOptions) {
		int mapLabelIndex = -1;
		int scatterLabelIndex = -1;
		int heatmapLabelIndex = -1;
		boolean showLabel = false;
		
		
		JSONObject chartOther=chartOptions.optJSONObject("chart").optJSONObject("other");
		if (chartOther != null && !chartOther.isNullObject()) {
			if (chartOther.optString("showLabel") != null) {
				showLabel=chartOther.optBoolean("showLabel",false);	
			}
		}
		if(!showLabel || valueFieldIndexs == null) {
			return-1;
		} else {
			for(Integer valueIndex : valueFieldIndexs) {
				ChartDataField chartDataField = columnFields.get(valueIndex);
				ChartField valueField = getChartField(fields, chartDataField, chartOptions);
				String chartType = valueField.getChartType();
				chartType = chartType.substring(chartType.indexOf(".") + 1);
				if(scatterLabelIndex == -1 && "scatter".equals(chartType)) {
					scatterLabelIndex = valueIndex;
				} else if(mapLabelIndex == -1 && "map".equals(chartType)) {
					mapLabelIndex = valueIndex;
					return mapLabelIndex;
				} else if(heatmapLabelIndex == -1 && "heatmap".equals(chartType)) {
					heatmapLabelIndex = valueIndex;
					return heatmapLabelIndex;
				}
			}
		}
		return scatterLabelIndex;
	}
	
	/**
	 * Resolves the marker symbol: "pin" by default, the marker's symbolPath for "custom" (also
	 * defaulting to "pin"), or the path registered in SYMBOLMAP for a known name. Any other name
	 * is passed through unchanged.
	 */
	private String getSymbol(JSONObject marker) {
		String symbol = (marker.isNullObject() || StringUtil.isNullOrEmpty(marker.optString("symbol"))) ? "pin" : marker.optString("symbol");
		if("custom".equals(symbol)) {
			String symbolPath = (marker.isNullObject() || StringUtil.isNullOrEmpty(marker.optString("symbolPath"))) ? "pin" : marker.optString("symbolPath");
			symbol = symbolPath;
		} else {
			symbol = SYMBOLMAP.get(symbol) == null ? symbol : SYMBOLMAP.get(symbol);
		}
		return symbol;
	}

	/**
	 * Renames points for the current locale. zh_TW converts names to traditional characters. Plain
	 * English (Locale.ENGLISH, language "en" with no country) replaces names containing CJK
	 * characters with the matching area's id. All other locales leave names unchanged. A failure
	 * on one item is logged and that item keeps its name.
	 */
	private void convertSeriesDatasByLanguage(JSONArray seriesDatas, String mapId) {
		if (seriesDatas == null) return;
		
		Locale locale = MessageHelper.getCurrentLocale();
        boolean tw = Locale.TRADITIONAL_CHINESE.equals(locale);
        boolean en = Locale.ENGLISH.equals(locale);
        
        //如果是简体中文，则保持原有的名称
        if (tw || en) {
        	int len = seriesDatas.length();
        	for (int i = 0; i < len; i++) {
        		try {
        			JSONObject item = seriesDatas.getJSONObject(i);
					String name = item.getString("name");
					if (tw) {
						name = StringUtil.toTraditionalChinese(name);
					} else if (en) {
						if (name.matches(".*[\\u4e00-\\u9fa5].*")) {
							GeoMapArea area = GeoMapAreaHelper.getByNameOrAlias(name, mapId);
							name = area.getId();
						}
					}
					item.put("name", name);
				} catch (Exception e) {
					LOG.error("[name] not found in seriesDatas["+i+"]: " + e);
				}
        	}
        }
	}
	private static final Map<String, String> SYMBOLMAP= new HashMap<String, String>();
}
