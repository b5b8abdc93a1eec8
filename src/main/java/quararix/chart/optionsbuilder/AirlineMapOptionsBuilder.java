/*
 * Builds airline map options by letting the parent map builder create its series, then adding one
 * "airline" series with an item per data row linking a fromPoint area to a toPoint area. Each item
 * can also carry colour and line-width values. Route columns come from the airlineFieldList under
 * chartDatas in chartOptions, not from the chart define. Endpoint coordinates are attached to that
 * series from point rows, from an existing mappoint series, or from the area points of a map
 * series. The airline series is then spliced into the series array, and map-type series are hidden
 * from the legend.
 */
package quararix.chart.optionsbuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.ChartField;
import quararix.chart.define.ChartTypeEnum;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.util.StringUtil;

public class AirlineMapOptionsBuilder extends HighMapOptionsBuilder {
	
	protected static final String MAPDATA = "mapData";
	protected static final String MAPDATASERIES = "mapDataSeries";
	protected static final String CHART_DATA_DEFINE_AIRLINEFIELDLIST = "airlineFieldList";
	protected static final String LINESYMBOLAXIS = "lineSymbolAxis";

	/**
	 * Matches only the exact string form of AIRLINEMAP.
	 */
	@Override
	public boolean accept(String chartType) {
		if (ChartTypeEnum.AIRLINEMAP.toString().equals(chartType)) {
			return true;
		}
		return false;
	}

	/**
	 * The parent gets the point dataset rather than the route rows, and runs first so
	 * buildAirlineSeries can read the series it produced from chartOptions.
	 */
	@Override
	protected void buildSeries(JSONObject chartOptions, BaseChartData data,
			ChartDefine chartDefine) {
		BaseChartData airlinePointData = getAirlineData(chartOptions, chartDefine);
		super.buildSeries(chartOptions, airlinePointData, chartDefine);
		buildAirlineSeries(chartOptions, data, chartDefine, airlinePointData);
	}
	
	/**
	 * Returns a dataset with empty field and row lists, so dataFieldsIsEmpty reports it empty and
	 * buildAirlinePoints skips its row-based branch.
	 */
	private BaseChartData getAirlineData(JSONObject chartOptions, ChartDefine chartDefine){
		
		BaseChartData baseChartData = new BaseChartData();
		List<ChartDataField> fields = new ArrayList<ChartDataField>();
		List<List<ChartCellData>> data = new ArrayList<List<ChartCellData>>();
		baseChartData.setFields(fields);
		baseChartData.setData(data);
		
		return baseChartData;
	}
	
	/**
	 * Returns without changing chartOptions when the airline field list is absent, the data has no
	 * fields or rows, or either endpoint column is not found.
	 */
	private void buildAirlineSeries(JSONObject chartOptions,
			BaseChartData data, ChartDefine chartDefine,
			BaseChartData airlinePointData) {
		String dataKey = "data";
		String nameKey = "name";
		String lineSymbolNameKey = "lineSymbolName";
		JSONArray airlineFields = getAirLineChartFields(chartOptions);
		
		boolean dataIsEmpty = dataFieldsIsEmpty(data) || data.getRowsCount() == 0;
		if (airlineFields == null || dataIsEmpty){
			return;
		}
		String axisTypeKey = "axisType";
		String fieldIdKey = "id";
		int fromPointIndex = -1;
		int toPointIndex = -1;
		int colorIndex = -1;
		int widthIndex = -1;
		JSONObject colorFieldObj = null;
		JSONObject widthFieldObj =null;
		// Each entry's axisType picks its role. A later entry with the same role replaces an
		// earlier one, and an id with no column leaves that index at -1.
		for (int fi = 0; fi < airlineFields.length(); fi++) {
			JSONObject field = airlineFields.optJSONObject(fi);
			String type = field.optString(axisTypeKey);
			int columnIndex = data.getColumnIndexById(field.optString(fieldIdKey));
			if ("fromPoint".equals(type)){
				fromPointIndex = columnIndex;
			}else if ("toPoint".equals(type)){
				toPointIndex= columnIndex;
			}else if ("color".equals(type)){
				colorIndex = columnIndex;
				colorFieldObj = field;
			}else if("lineWidth".equals(type)){
				widthFieldObj = field;
				widthIndex = columnIndex;
			}
		}
		if(fromPointIndex < 0 || toPointIndex < 0){
			return;
		}
		List<ChartDataField> columns = data.getFields();
		JSONObject airlineSeries = new JSONObject();
		List<JSONObject> seriesDatas = new ArrayList<JSONObject>();
		airlineSeries.put("type", "airline");
		airlineSeries.put(nameKey, StringUtil.getLanguageValue("Route", null));
		String sysRangeKey = "systemValueRangeId";
		// Colour values get value ranges on colorAxis, and their alias replaces the localized
		// "Route" name. Width values get ranges on lineSymbolAxis and set lineSymbolName instead.
		if (colorIndex >= 0) {
			ChartField cf = buildChartField(colorFieldObj);
			attachOtherSeriesOptions(airlineSeries, cf);
			processValueRanges("colorAxis", chartOptions, airlineSeries, cf, sysRangeKey, data, false);
			airlineSeries.put(nameKey, cf.getAlias());
		}
		if(widthIndex >= 0){
			ChartField cf = buildChartField(widthFieldObj);
			attachOtherSeriesOptions(airlineSeries, cf);
			processValueRanges(LINESYMBOLAXIS, chartOptions, airlineSeries, cf, sysRangeKey, data, false);
			airlineSeries.put(lineSymbolNameKey, cf.getAlias());
		}
		// Runs before the airline series is inserted, so it sees only the series the parent built.
		this.buildAirlinePoints(airlineSeries, chartOptions, airlinePointData, chartDefine);
		int len = data.getRowsCount();
		for (int di = 0; di < len; di++) {
			List<ChartCellData> row = data.getRowData(di);
			ChartCellData fromCell = row.get(fromPointIndex);
			ChartCellData toCell = row.get(toPointIndex);
			
			String fromAreaId = getCellDisplayValue(fromCell, columns.get(fromPointIndex).getDataFormat());					
			String toAreaId = getCellDisplayValue(toCell, columns.get(toPointIndex).getDataFormat());
			// Rows lacking either endpoint are skipped, but rowIndex keeps the source position, so
			// skipping row 1 gives items numbered 0, 2 and so on.
			if(StringUtil.isNullOrEmpty(fromAreaId) || StringUtil.isNullOrEmpty(toAreaId)){
				continue;
			}
			JSONObject dataItem = new JSONObject();
			dataItem.put("fromPoint", fromAreaId);
			dataItem.put("toPoint", toAreaId);
			if (colorIndex >= 0) {
				ChartCellData cell = row.get(colorIndex);			
				// value holds the raw cell value and displayValue the formatted text; line width
				// follows the same pattern.
				dataItem.put("value", cell.getValue());
				dataItem.put("displayValue", getCellDisplayValue(cell, columns.get(colorIndex).getDataFormat()));
			}
			if (widthIndex >= 0) {
				ChartCellData cell = row.get(widthIndex);			
				dataItem.put("lineSymbolValue", cell.getValue());
				dataItem.put("lineSymbolDisplayValue", getCellDisplayValue(cell, columns.get(widthIndex).getDataFormat()));
			}
			dataItem.put("rowIndex", di);
			seriesDatas.add(dataItem);

		}
		airlineSeries.put(dataKey, seriesDatas);

		JSONArray series = chartOptions.optJSONArray("series");
		if (series == null) {
			series = new JSONArray();
			series.put(airlineSeries);
		} else {
			// Rebuilds the array so the airline series sits just before every mappoint series, or
			// at the end when there is none.
			JSONArray tempSereis = new JSONArray();
			boolean added = false;
			for (int si = 0; si < series.length(); si++) {
				JSONObject seriesi = series.optJSONObject(si);
				String type = seriesi.optString("type");
				if ("mappoint".equals(type)){
					tempSereis.put(airlineSeries);
					added = true;
				}else if (StringUtil.isNullOrEmpty(type) || "map".equals(type)) {
					seriesi.put("showInLegend", false);
				}
				tempSereis.put(seriesi);
			}
			if (!added) {
				tempSereis.put(airlineSeries);
			}
			series = tempSereis;
		}
		chartOptions.put("series", series);
	}
	
	/**
	 * Gives null when chartOptions has no chartDatas object or that object has no airlineFieldList
	 * array.
	 */
	private JSONArray getAirLineChartFields(JSONObject chartOptions){
		JSONObject chartDatas = chartOptions.optJSONObject("chartDatas");
		if(chartDatas == null){
			return null;
		}
		JSONArray fieldsA = chartDatas.optJSONArray(CHART_DATA_DEFINE_AIRLINEFIELDLIST);
		if(fieldsA == null){
			return null;
		}
		return fieldsA;
		
	}
	
	/**
	 * Copies id, alias, chartType and seriesOptions, keeping the key order from the JSON iterator;
	 * absent keys stay unset and a null object gives null.
	 */
	private ChartField buildChartField(JSONObject obj){
		if(obj!=null){
			ChartField rtn = new ChartField(); 
			if(obj.has("id")){
				rtn.setId(obj.getString("id"));
			}
			if(obj.has("alias")){
				rtn.setAlias(obj.getString("alias"));
			}
			if(obj.has("chartType")){
				rtn.setChartType(obj.getString("chartType"));
			}
			if(obj.has("axisType")){
			}
			JSONObject seriesOptions = obj.optJSONObject("seriesOptions");
			if(seriesOptions!=null){
				Iterator keys = seriesOptions.keys();
				Map<String, Object> smap = new LinkedHashMap<String, Object>();
				while(keys.hasNext()){
					String key = (String)keys.next();
					smap.put(key, seriesOptions.opt(key));
				}
				rtn.setSeriesOptions(smap);
			}
			return rtn;
		}
		return null;
	}
	
	/**
	 * Picks the first of these sources that applies. If there is no mappoint series and AREAID,
	 * XAXIS and YAXIS columns are mapped, points come from the point rows. Otherwise the mappoint
	 * series index is stored under mapDataSeries. Failing that, the area points of the last
	 * map-type series go under mapData.
	 */
	private void buildAirlinePoints(JSONObject airlineSeries,
			JSONObject chartOptions, BaseChartData airlinePointData,
			ChartDefine chartDefine) {
		String dataKey = "data";
		String areaKey = "areaId";
		String nameNameKey = "name";
		JSONArray series = chartOptions.optJSONArray("series");
		JSONObject mapSeries = null;
		int mapPointSeriesIndex = -1;
		List<JSONObject> airlinePoints = new ArrayList<JSONObject>();
		if(series == null){
			series = new JSONArray();
		}else{
			for(int si=0;si<series.length();si++){
				JSONObject seriesi = series.optJSONObject(si);
				String type = seriesi.optString("type");
				// A later map-type series replaces an earlier one, and the last mappoint index
				// wins.
				if(StringUtil.isNullOrEmpty(type) || "map".equals(type)){
					mapSeries = seriesi;
				}else if("mappoint".equals(type)){
					mapPointSeriesIndex = si;
				}
			}
		}
		if(mapPointSeriesIndex < 0 && !dataFieldsIsEmpty(airlinePointData)){
			List<ChartField> fields = chartDefine.getChartFields();
			List<ChartDataField> columns = airlinePointData.getFields();
			Map<AxisTypeEnum, List<Integer>> fieldIndexs = getFieldIndexs(fields, airlinePointData);
			List<Integer> areaIdFieldIndexs = fieldIndexs.get(AxisTypeEnum.AREAID);
			List<Integer> xfieldIndexs = fieldIndexs.get(AxisTypeEnum.XAXIS);
			List<Integer> yfieldIndexs = fieldIndexs.get(AxisTypeEnum.YAXIS);
			List<Integer> areaNameFieldIndexs = fieldIndexs.get(AxisTypeEnum.NAME);
			boolean xyFieldExists = xfieldIndexs != null
					&& yfieldIndexs != null && xfieldIndexs.size() > 0
					&& yfieldIndexs.size() > 0;
			// Uses only the first column of each axis type. It drops rows with a NaN coordinate or
			// blank area id, and the name falls back to the area id.
			if(xyFieldExists && areaIdFieldIndexs != null && areaIdFieldIndexs.size() > 0){
				int len = airlinePointData.getRowsCount();
				for (int di = 0; di < len; di++) {
					List<ChartCellData> row = airlinePointData.getRowData(di);
					ChartCellData areaCell = row.get(areaIdFieldIndexs.get(0));
					ChartCellData xcell = row.get(xfieldIndexs.get(0));
					ChartCellData ycell = row.get(yfieldIndexs.get(0));
						
					double x = getDoubleValue(xcell, columns.get(xfieldIndexs.get(0)).getDataFormat());
					double y = getDoubleValue(ycell, columns.get(yfieldIndexs.get(0)).getDataFormat());
					String areaId = "";
					if(null != areaCell.getValue()){
						// The cast requires the area id value to be a String.
						areaId = ((String)areaCell.getValue()).trim();
					}
					if(Double.isNaN(x) || Double.isNaN(y) || StringUtil.isNullOrEmpty(areaId)){
						continue;
					}
					JSONObject point = new JSONObject();
					point.put("x", x);
					point.put("y", y);
					point.put(areaKey, areaId);
					String areaName = areaId;
					if(areaNameFieldIndexs != null && areaNameFieldIndexs.size() > 0){
						ChartCellData nameCell = row.get(areaNameFieldIndexs.get(0));
						areaName = getCellDisplayValue(nameCell, columns.get(areaNameFieldIndexs.get(0)).getDataFormat());
						if(StringUtil.isNullOrEmpty(areaName)){
							areaName = areaId;
						}
					}
					point.put(nameNameKey, areaName);
					airlinePoints.add(point);
				}
				airlineSeries.put(MAPDATA, airlinePoints);
				return;
			}
			
		}
		if(mapPointSeriesIndex >= 0){
			airlineSeries.put(MAPDATASERIES, mapPointSeriesIndex);
			return;
		}
		if(mapSeries != null){
			JSONArray areas = mapSeries.optJSONArray(dataKey);
			// A map series without a data array attaches nothing. Otherwise each area with an
			// areaId and a point array gives x and y from that array's first two entries.
			if(areas == null){
				return;
			}
			for(int ai=0;ai<areas.length();ai++){
				JSONObject area = areas.optJSONObject(ai);
				if(area != null && !StringUtil.isNullOrEmpty(area.optString("areaId"))){
					JSONArray point = area.optJSONArray("point");
					if(point != null){
						JSONObject pt = new JSONObject();
						pt.put("x", point.optDouble(0));
						pt.put("y", point.optDouble(1));
						pt.put(areaKey, area.optString("areaId"));
						String areaName = area.optString("name");
						if(StringUtil.isNullOrEmpty(areaName)){
							areaName = pt.optString(areaKey);
						}
						pt.put(nameNameKey, areaName);
						airlinePoints.add(pt);
					}
				}
				
			}
			airlineSeries.put(MAPDATA, airlinePoints);
		}
		
		
	}			
}
