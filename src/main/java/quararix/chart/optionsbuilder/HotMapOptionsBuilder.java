/*
 * Builds the "series" entry of a heat-map chart's options. It loads the map file that chartDatas
 * names, where the name may first be looked up in the request parameters. It then adds a
 * background-image series, followed by one series per value field. A value field becomes a "map"
 * series, whose data are the parsed areas carrying row values, or a "mappoint" series, whose
 * points are placed by area coordinates or by x/y fields. Finally the first map series is moved to
 * sit just after the image series.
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
import quararix.chart.maparea.highmaparea.HighMapFileParser;
import quararix.chart.maparea.highmaparea.HighMapFileParserResult;
import quararix.chart.repository.ChartDAOFactory;
import quararix.chart.repository.MapArea;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.util.StringUtil;

public class HotMapOptionsBuilder extends HighMapOptionsBuilder {

	@Override
	public boolean accept(String chartType) {
		if (ChartTypeEnum.HOTMAP.toString().equals(chartType))
			return true;
		return false;
	}

	@Override
	protected void buildSeries(JSONObject chartOptions, BaseChartData data,
			ChartDefine chartDefine) {
		String dataKey = "data";
		String nameKey = "name";
		String dfKey = "valueDataFormat";
		String idKey = "id";

		// Null when chartDatas is missing or the map id is empty, in which case areas stays an
		// empty list; a map id that loads no map throws instead.
		HighMapFileParserResult mfpr = getMapFileParser(chartOptions,
				data.getParamsData());

		List<JSONObject> areas = new ArrayList<JSONObject>();
		if(mfpr!=null){
			areas = mfpr.getGraphs();
		}
		List<JSONObject> series = new ArrayList<JSONObject>();

		processMapFile(mfpr, chartOptions);
		// Any image series is added first, so it sits at index 0; the reordering at the end relies
		// on this.
		buildImageSeries(series, mfpr, chartOptions, data, chartDefine);

		List<ChartField> fields = chartDefine.getChartFields();

		buildMacroExtremes(chartOptions, fields);

		List<ChartDataField> columns = data.getFields();
		Map<AxisTypeEnum, List<Integer>> fieldIndexs = getFieldIndexs(fields,data);
		List<Integer> areaIdFieldIndexs = fieldIndexs.get(AxisTypeEnum.AREAID);
		List<Integer> xfieldIndexs = fieldIndexs.get(AxisTypeEnum.XAXIS);
		List<Integer> yfieldIndexs = fieldIndexs.get(AxisTypeEnum.YAXIS);

		List<Integer> valueFieldIndexs = fieldIndexs.get(AxisTypeEnum.VALUE);
		// -1 means no value field drives the map areas, which is checked below.
		int mapFieldIndex = getMapChartFieldIndex(fields, data);

		boolean dataIsEmpty = dataFieldsIsEmpty(data)
				|| data.getRowsCount() == 0;

		JSONObject chartDatas = chartOptions.optJSONObject("chartDatas");
		String mapIdType = chartDatas.optString("mapIdType");
		// With no rows, or no map field, a plain series of all areas is still added so the outline
		// draws, unless the map is a background image. It never coexists with a "map" series,
		// because those need both data and a map field.
		if ((dataIsEmpty || mapFieldIndex == -1) && !"bgImgId".equals(mapIdType)) {
			JSONObject mapSeries = new JSONObject();
			mapSeries.put(dataKey, areas);
			mapSeries.put(nameKey, "");

			series.add(mapSeries);
		}
		if (!dataIsEmpty) {

			if (valueFieldIndexs != null && valueFieldIndexs.size() > 0) {

				boolean xyFieldExists = xfieldIndexs != null
						&& yfieldIndexs != null && xfieldIndexs.size() > 0
						&& yfieldIndexs.size() > 0;

				// Counts point series only, so each point records its series' position among them;
				// for example, fields map, point, point give offsets 0 and 1.
				int offseti = 0;
				for (int i = 0; i < valueFieldIndexs.size(); i++) {
					int vid = valueFieldIndexs.get(i);
					boolean isMapSeries = mapFieldIndex == -1 ? false : vid == mapFieldIndex;

					ChartDataField cdf = columns.get(vid);
					JSONObject seriesi = new JSONObject();

					DataFormat vfieldF = cdf.getDataFormat();
					seriesi.put("name", cdf.getAlias());
					seriesi.put(dfKey, JSONObject.fromBean(vfieldF));
					seriesi.put(idKey, cdf.getId());
					List<JSONObject> seriesDatas = new ArrayList<JSONObject>();
					// Added before it is filled; the series object is mutated in place for the
					// rest of the loop.
					series.add(seriesi);

					ChartField cf = getChartField(fields, cdf);
					attachOtherSeriesOptions(seriesi, cf);

					JSONObject maker = seriesi.optJSONObject("marker");
					if (maker != null) {
						String symbol = maker.optString("symbol");
						// The symbol "none" turns the marker off along with its hover and select
						// states, which share one settings object.
						if (StringUtil.equals(symbol, "none")) {
							maker.put("enabled", false);
							JSONObject state = new JSONObject();
							JSONObject setting = new JSONObject();
							setting.put("enabled", false);
							state.put("hover", setting);
							state.put("select", setting);
							maker.put("states", state);
						}
					}
					String sysRangeKey = "systemValueRangeId";
					// The key is dropped from the series and its name is handed to
					// processValueRanges.
					if (seriesi.has(sysRangeKey))
						seriesi.remove(sysRangeKey);
					if (isMapSeries) {
						seriesi.put("type", "map");
					} else {
						seriesi.put("type", "mappoint");
					}
					processValueRanges("colorAxis", chartOptions, seriesi, cf, sysRangeKey, data, isMapSeries);

					if (isMapSeries) {
						// A map series reuses the parsed area objects, so the loop writes values
						// directly into those shared objects.
						seriesDatas = areas;
					}

					// Only point series may be placed by x/y fields, and only when both fields
					// exist.
					boolean useXyFields = xyFieldExists && !isMapSeries;
					int len = data.getRowsCount();

					for (int di = 0; di < len; di++) {
						JSONObject seriesDataItem = null;
						JSONObject area = null;
						List<ChartCellData> row = data.getRowData(di);
						ChartCellData vcellData = row.get(vid);

						String areaId = "";
						// Rows are matched to an area by id for map series, and for point series
						// that have no x/y fields.
						if (areaIdFieldIndexs != null
								&& areaIdFieldIndexs.size() > 0
								&& (isMapSeries || !useXyFields))

						{
							int areaIdIndex = areaIdFieldIndexs.get(0);
							ChartCellData areaCellData = row.get(areaIdIndex);
							  String dataAraeId = "";
							  if(null != areaCellData.getValue())
							  {
								  // The area-id cell value is cast to String and trimmed, then
								  // compared with each area's trimmed areaId.
								  dataAraeId = ((String) areaCellData.getValue()).trim();
							  }							 
							// A linear search in which the first area with an equal id wins; with
							// no match, areaId stays empty and area null.
							for (int ai = 0; ai < areas.size(); ai++) {
								JSONObject areai = areas.get(ai);
								String aid = areai.optString("areaId").trim();
								if (aid != null && aid.equals(dataAraeId)) {
									areaId = aid;
									area = areai;
									if (isMapSeries) {
										seriesDataItem = area;
									}
									break;
								}
							}
						}

						// For a map series, an unmatched row leaves the item null and is dropped;
						// a point series gets a fresh object for every row.
						if (!isMapSeries) {
							seriesDataItem = new JSONObject();
						}
						if (seriesDataItem != null) {
							Object dataValue = getCellValue(vcellData, vfieldF);

							// Point rows with a null value are skipped, while matched map areas
							// keep a null value.
							if (dataValue != null || isMapSeries) {
								seriesDataItem.put("areaId", areaId);
								seriesDataItem.put("rowIndex", di);
								seriesDataItem.put("value", dataValue);
								seriesDataItem.put("displayValue",vcellData.getDisplayValue());

								double x = Double.NaN;
								double y = Double.NaN;

								if (!isMapSeries) {
									if (area != null) {
										// A matched area supplies its position as the first two
										// entries of its "point" array.
										JSONArray point = area
												.optJSONArray("point");
										if (point != null) {
											x = point.optDouble(0);
											y = point.optDouble(1);
										}
									} else if (useXyFields) {
										ChartCellData xcell = data
												.getCellData(di,
														xfieldIndexs.get(0));
										ChartCellData ycell = data
												.getCellData(di,
														yfieldIndexs.get(0));

										x = getDoubleValue(
												xcell,
												columns.get(
														xfieldIndexs.get(0))
														.getDataFormat());
										y = getDoubleValue(
												ycell,
												columns.get(
														yfieldIndexs.get(0))
														.getDataFormat());

										// A point placed by x/y fields is not tied to an area, so
										// its areaId is removed.
										seriesDataItem.remove("areaId");
									}

									// optDouble yields NaN for a missing entry, so a point lacking
									// either coordinate is not added.
									if (!Double.isNaN(x) && !Double.isNaN(y)) {
										seriesDataItem.put("x", x);

										seriesDataItem.put("offseti", offseti);

										seriesDataItem.put("y", y);
										seriesDatas.add(seriesDataItem);
									}
								}
							}
						}
					}

					if (!isMapSeries) {
						offseti++;
					}
					
					seriesi.put(dataKey, seriesDatas);
				}

			}

		}

		// Moves the first "map" series to index 1 if an image series leads, otherwise to 0; for
		// example, [mapimage, mappoint, map] becomes [mapimage, map, mappoint]. Only the first map
		// series found is moved.
		int idx = 0;
		int mapIdx = 0;
		if(series.size()>0)
		{
			mapIdx = "mapimage".equals(series.get(0).optString("type"))?1:0;
		}
		
		for(JSONObject seriesi:series)
		{
			if(seriesi.has("type"))
			{
				String type = (String) seriesi.get("type") ;
				if(type.equals("map") && idx!=mapIdx)
				{
					JSONObject seriesMap =series.remove(idx);
					series.add(mapIdx,seriesMap);
					break;
				}
			}
			idx++;
		}
		
		// series is never null here; options are written only when at least one series exists.
		if (series != null && series.size() > 0)
			chartOptions.put("series", series);

	}

	/**
	 * Images parsed from the map file take precedence. Otherwise a "bgImgId" map gets one image at
	 * (0,0), sized to the chart's width and height. The series is added only when it received
	 * content.
	 */
	private void buildImageSeries(List<JSONObject> series,
			HighMapFileParserResult mfpr, JSONObject chartOptions, 
			BaseChartData data,ChartDefine chartDefine) {
		JSONObject imgSeries = new JSONObject();
		
		if(mfpr!=null && mfpr.getBackgroundImages()!=null && mfpr.getBackgroundImages().size() > 0){
			imgSeries.put("data", mfpr.getBackgroundImages());
			imgSeries.put("type", "mapimage");
		}else{
			// Both "chart" and "chartDatas" must be present here, because their fields are read
			// without null checks.
			JSONObject chartObj = chartOptions.optJSONObject("chart");
			int width = chartObj.optInt("width");
			int height = chartObj.optInt("height");
			JSONObject chartDatas = chartOptions.optJSONObject("chartDatas");
			String mapIdType = chartDatas.optString("mapIdType");
			if ("bgImgId".equals(mapIdType)) {
				List<JSONObject> imgArr = new ArrayList<JSONObject>();
				JSONObject imgObj = new JSONObject();
				imgObj.put("src", chartDatas.optString("mapBgImgSrc"));
				imgObj.put("x", 0);
				imgObj.put("y", 0);
				imgObj.put("width", width);
				imgObj.put("height", height);
				
				imgArr.add(imgObj);
				imgSeries.put("data", imgArr);
				imgSeries.put("type", "mapimage");
			}
		}
		if (!imgSeries.isNullObject() && !imgSeries.isEmpty())
			series.add(imgSeries);

	}

	private HighMapFileParserResult getMapFileParser(JSONObject chartOptions,List<BaseChartData.KeyValuePair> paramsData) {
		JSONObject chartDatas = chartOptions.optJSONObject("chartDatas");
		if (chartDatas == null) {
			return null;
		}
		String mapId = chartDatas.optString("mapId");
		String mapIdType = chartDatas.optString("mapIdType");
		// Any type other than "mapId" or "bgImgId" means mapId names a parameter. The first
		// parameter with that key supplies the real id, and if none matches the literal id is
		// kept.
		if(null !=mapIdType && !(mapIdType.equals("mapId") || mapIdType.equals("bgImgId")) )
		{
			for (BaseChartData.KeyValuePair entry : paramsData) {
				if (mapId.equals(entry.getKey())) {
					mapId = entry.getValue(); 
					break;
				}
			}
		}
			
		if (null != mapId && !"".equals(mapId)) {
			// The MapArea's svg value is passed to the parser as the file path; a missing area or
			// an empty svg raises CANNOT_FIND_MAP_AREA_BY_ID with the id as detail.
			MapArea mapArea = ChartDAOFactory.getMapAreaDAO().load(mapId);
			if(mapArea != null && mapArea.getSvg() != null && !mapArea.getSvg().equals("")){
			    String path = mapArea.getSvg();
				return new HighMapFileParser().parse(path);
			}else{
				throw new QuararixException(ChartErrorCode.CANNOT_FIND_MAP_AREA_BY_ID).setDetail(mapId);
			}
		}		
		return null;
	}

	/**
	 * Creates the axis object when it is absent, then sets extremes on that object or on each
	 * object of an axis array.
	 */
	private void buildAxisExtremes(String axisKey, AxisTypeEnum axisType,
			JSONObject chartOptions, HighMapFileParserResult mfpr) {
		Object axisDefine = chartOptions.opt(axisKey);

		if (axisDefine == null) {
			axisDefine = new JSONObject();
			chartOptions.put(axisKey, axisDefine);
		}
		if (axisDefine instanceof JSONObject) {
			JSONObject yaxisJsonObj = (JSONObject) axisDefine;

			buildAxisExtremes(yaxisJsonObj, axisType, mfpr, chartOptions);
		} else if (axisDefine instanceof JSONArray) {
			JSONArray axisJsonArray = (JSONArray) axisDefine;
			if (axisJsonArray.length() > 0) {
				for (int i = 0; i < axisJsonArray.length(); i++) {
					buildAxisExtremes(axisJsonArray.optJSONObject(i), axisType,
							mfpr, chartOptions);
				}
			}
		}

	}

	private void buildAxisExtremes(JSONObject axisObject,
			AxisTypeEnum axisType, HighMapFileParserResult mfpr,
			JSONObject chartOptions) {
		if (axisObject == null) {
			return;
		}

		// The range runs from 0 to the canvas width for the x axis and to the canvas height for
		// any other axis, falling back to the chart's size when no map file was parsed.
		double min = 0;
		double max;
		if (axisType.equals(AxisTypeEnum.XAXIS)) {
			if (mfpr != null) {
				max = Double.valueOf(mfpr.getCanvasWidth());
			} else {
				JSONObject chart = chartOptions.optJSONObject("chart");
				max = chart.optDouble("width");
			}

		} else {
			if (mfpr != null) {
				max = Double.valueOf(mfpr.getCanvasHeight());
			} else {

				JSONObject chart = chartOptions.optJSONObject("chart");
				max = (double) chart.optDouble("height");
			}
		}
		axisObject.put("min", min);
		axisObject.put("max", max);

	}


}
