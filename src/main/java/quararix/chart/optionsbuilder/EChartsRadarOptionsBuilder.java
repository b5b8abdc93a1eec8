/*
 * Builds radar chart options with one indicator per data row, labelled from the category fields,
 * and one polygon per value field. Value fields are grouped by their configured center, and each
 * group gets its own radar coordinate plus one radar series at the same index. After the series
 * are filled, per-field max/min settings, or else the largest value, set the indicator ranges. The
 * legend is built from the individual field entries rather than from the series, and the axes and
 * toolbox data zoom are removed.
 */
package quararix.chart.optionsbuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.data.DataFormat;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.ChartField;
import quararix.chart.define.EChartsChartTypeEnum;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.util.StringUtil;

/**
 * EChart的雷达图 chart options构建器
 * 
 */
public class EChartsRadarOptionsBuilder extends EChartsOptionsBuilder {

	@Override
	public boolean accept(String chartType) {
		if (EChartsChartTypeEnum.RADAR.toString().equals(chartType)) {
			return true;
		}
		return false;
	}

	@Override
	protected void processAxis(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		// 雷达图不需要xAxis,yAxis.将其删除, 指标已由indicator替代
		chartOptions.remove("xAxis");
		chartOptions.remove("yAxis");
		chartOptions.remove("syAxis");
	}

	@Override
	protected List<JSONObject> processNoParallelSeries(JSONObject chartOptions, List<ChartDataField> dataFields, Map<String, BaseChartData> datas,
			ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {

		List<ChartField> fields = chartDefine.getChartFields();
		// Only the dataset stored under the null key is used. As in the pie builder, missing rows,
		// chart fields, category indexes or value indexes end the method with null.
		BaseChartData data = datas.get(null);
		if (data == null || data.getRowsCount() == 0 || fields == null || fields.size() == 0) {
			return null;
		}

		List<JSONObject> series = new ArrayList<JSONObject>();

		List<Integer> xfieldIndexs = fieldIndexs.get(AxisTypeEnum.CATEGORIES);
		List<Integer> yfieldIndexs = fieldIndexs.get(AxisTypeEnum.YAXIS);
		if (yfieldIndexs == null || yfieldIndexs.size() == 0 || xfieldIndexs == null || xfieldIndexs.size() == 0) {
			return null;
		}

		JSONArray radars = new JSONArray();

		// indicator
		String indicatorsStr = this.getIndicators(data, xfieldIndexs).toString();

		// keys:centerStr, values:radarIndex
		Map<String, Integer> center2radarIndex = new HashMap<String, Integer>();

		// The indicator list is serialized once, so each new radar below parses its own copy
		// instead of sharing one array. This matters because processMinMax later edits the
		// indicators of each radar separately.
		for (int yi = 0; yi < yfieldIndexs.size(); yi++) {

			ChartDataField cdf = dataFields.get(yfieldIndexs.get(yi));
			ChartField cf = this.getChartField(fields, cdf, chartOptions);
			Map<String, Object> seriesAttrsConf = cf.getSeriesOptions();
			JSONObject seriesAttrs = seriesAttrsConf == null ? new JSONObject() : JSONObject.fromMap(seriesAttrsConf);

			// center - 字段对应的center
			JSONArray center = seriesAttrs.optJSONArray("center");
			// Fields without a center share the key "NULL" and so go to one radar. Centers compare
			// by their JSON text; e.g. two fields both set to ["25%","50%"] share a radar.
			String centerStr = center == null ? "NULL" : center.toString();

			JSONObject radar = null;
			int radarIndex = -1;
			JSONObject seriesItem = null;
			JSONArray seriesItemDatas = null;

			if (center2radarIndex.containsKey(centerStr)) {
				// 如果存在radar
				radarIndex = center2radarIndex.get(centerStr);
				// Radars and series are only ever appended together, so the radar index is also
				// the series index.
				radar = radars.getJSONObject(radarIndex);
				// series对应index和radar的index,因为radar和series都只是会增加,故index能够对应
				int seriesIndex = radarIndex;
				seriesItem = series.get(seriesIndex);
				seriesItemDatas = seriesItem.getJSONArray("data");

			} else {
				// A new center gets the next radar index and a series named "Radar", whose
				// fieldFormat comes from the first field in the group.
				radarIndex = radars.length();
				center2radarIndex.put(centerStr, radarIndex);

				// radar
				radar = new JSONObject();
				radar.put("indicator", JSONArray.fromString(indicatorsStr));
				if (center != null) {
					radar.put("center", seriesAttrs.opt("center"));
				}
				radars.put(radar);

				// series
				seriesItem = new JSONObject();
				seriesItem.put("type", "radar");
				seriesItem.put("name", "Radar");
				seriesItem.put("fieldFormat", JSONObject.fromBean(cdf.getDataFormat()));
				series.add(seriesItem);

				seriesItemDatas = new JSONArray();
				seriesItem.put("data", seriesItemDatas);

				seriesItem.put("radarIndex", radarIndex);
			}

			// Radius is written to the group's radar each time a field sets a non-blank one, so
			// the last such field in the group wins.
			Object o = seriesAttrs.opt("radius");
			if (o != null && !"".equals(o.toString().trim())) {
				radar.put("radius", o);
			}

			Integer fieldIndex = yfieldIndexs.get(yi);
			List<ChartDataField> columns = data.getFields();
			JSONArray dataArray = new JSONArray();
			JSONArray displayArray = new JSONArray();

			// There is one value per data row, in the same row order as the indicators built from
			// those rows.
			for (int z = 0; z < data.getData().size(); z++) {
				List<ChartCellData> row = data.getData().get(z);
				Double yvalue = this.buildSeriesDataItem(fieldIndex, row, z, columns, fieldIndexs);
				DataFormat yformat = columns.get(fieldIndex).getDataFormat();
				String disYV = this.getCellDisplayValue(row.get(fieldIndex), yformat);
				dataArray.put(yvalue);
				displayArray.put(disYV == null ? "-" : disYV);
			}
			seriesAttrs.put("displayValue", displayArray);

			// 空值以0代替
			for (int i = 0; i < dataArray.length(); i++) {
				Object ii = dataArray.opt(i);
				if (ii == null) {
					dataArray.put(i, 0);
				}
			}
			// Each field becomes one data item in its group's series, made of its series options
			// plus value, displayValue and name (the field alias).
			seriesAttrs.put("value", dataArray);
			seriesAttrs.put("name", cdf.getAlias());
			seriesItemDatas.put(seriesAttrs);
			seriesItem.put("data", seriesItemDatas);

		}

		// 处理max min属性
		for (int i = 0; i < series.size(); i++) {
			JSONObject s = series.get(i);
			JSONArray dataArray = s.getJSONArray("data");
			// max is handled before min for each series; both read and strip the per-field
			// settings from the data items, and i also serves as the radar index.
			this.processMinMax("max", data, radars, i, dataArray);
			this.processMinMax("min", data, radars, i, dataArray);
		}
		chartOptions.put("radar", radars);

		return series;
	}

	private JSONArray getIndicators(BaseChartData data, List<Integer> xfieldIndexs) {
		JSONArray indicators = new JSONArray();
		for (List<ChartCellData> row : data.getData()) {
			StringBuilder buff = new StringBuilder();
			for (int i = 0; i < xfieldIndexs.size(); i++) {
				int xi = xfieldIndexs.get(i);
				String text = row.get(xi).getDisplayValue();
				if (i > 0) {
					buff.append(",");
				}
				buff.append(text);
			}
			JSONObject item = new JSONObject();
			item.put("text", buff.toString());
			indicators.put(item);
		}
		return indicators;
	}

	/**
	 * Collects the distinct minMaxAttr strings from a group's data items and removes them so they
	 * do not stay on the series data. Numeric strings combine to their largest (max) or smallest
	 * (min); e.g. max "80" and "120" give 120 on every indicator of radar i. If none parse, a
	 * string equal to a field id takes that field's value from the first row. A non-number there
	 * leaves the indicators unchanged.
	 */
	private void processMinMax(String minMaxAttr, BaseChartData data, JSONArray radars, int i, JSONArray dataArray) {
		Set<String> minMax = new HashSet<String>();
		if (dataArray.length() == 0) {
			return;
		}
		for (int j = 0; j < dataArray.length(); j++) {
			JSONObject dataItem = dataArray.getJSONObject(j);
			String obj = (String) dataItem.remove(minMaxAttr);
			if (obj != null) {
				minMax.add(obj);
			}
		}

		if (minMax.size() > 0) {
			Double val = null;
			for (String v : minMax) {
				try {
					double d = Double.parseDouble(v);
					if (val == null) {
						val = d;
					} else if ("max".equals(minMaxAttr)) {
						val = Math.max(d, val);
					} else if ("min".equals(minMaxAttr)) {
						val = Math.min(d, val);
					}
				} catch (NumberFormatException e) {

				}
			}
			double minMaxVal = val == null ? Double.NaN : val;
			// 未找到max值,则根据雷达图找出max值
			if (val == null && data.getRowsCount() > 0) {
				for (int j = 0; j < data.getFields().size(); j++) {
					if (minMax.contains(data.getFields().get(j).getId())) {
						try {
							minMaxVal = ((Number) data.getCellData(0, j).getValue()).doubleValue();
							break;
						} catch (Exception ex) {
							break;
						}
					}
				}
			}
			if (!Double.isNaN(minMaxVal)) {
				JSONArray indicator = radars.getJSONObject(i).getJSONArray("indicator");
				for (int j = 0; j < indicator.length(); j++) {
					indicator.getJSONObject(j).put(minMaxAttr, minMaxVal);
				}
			}
		} else {
			// 未找到, 则从value中找到最大值
			JSONArray jsonArray = dataArray.getJSONObject(0).getJSONArray("value");
			double maxValue = 0;
			for (int j = 0; j < dataArray.length(); j++) {
				jsonArray = dataArray.getJSONObject(j).getJSONArray("value");
				for (int k = 0; k < jsonArray.length(); k++) {
					maxValue = Math.max(maxValue, jsonArray.optDouble(k, 0));
				}
			}
			if ("max".equals(minMaxAttr)) {
				JSONArray indicator = radars.getJSONObject(i).getJSONArray("indicator");
				for (int j = 0; j < indicator.length(); j++) {
					indicator.getJSONObject(j).put(minMaxAttr, maxValue);
				}
			}
		}
	}

	@Override
	protected void setLegendData(JSONObject chartOptions, List<JSONObject> series) {

		// Passes the field-level data items instead of the series, so the base method receives one
		// entry per value field rather than one per radar.
		List<JSONObject> objList = new ArrayList<JSONObject>();
		for (JSONObject obj : series) {
			JSONArray dataList = obj.getJSONArray("data");
			for (int i = 0; i < dataList.length(); i++) {
				objList.add(dataList.getJSONObject(i));
			}
		}
		super.setLegendData(chartOptions, objList);
	}

	/**
	 * Reads the cell through its data format and parses the string form of the result as a double.
	 * A null value gives null, and an unparsable value is logged and also gives null.
	 */
	protected Double buildSeriesDataItem(Integer yfieldIndex, List<ChartCellData> rowData, int rowIndex, List<ChartDataField> columns,
			Map<AxisTypeEnum, List<Integer>> fieldIndexMap) {
		ChartCellData cellData = rowData.get(yfieldIndex);
		DataFormat yfieldF = columns.get(yfieldIndex).getDataFormat();
		Object v = this.getCellValue(cellData, yfieldF);

		try {
			if (null == v) {
				return null;
			}
			v = Double.parseDouble(v.toString());
			return (Double) v;
		} catch (Exception e) {
			Logger.getLogger(this.getClass()).error(StringUtil.getLanguageValue("Cannotbeconvertedtonumericvalue") + ": " + v);
		}

		return null;
	}

	@Override
	protected void processToolbox(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine,
			Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		// As in the pie builder, the dataZoom toolbox feature is removed, since processAxis drops
		// the axes.
		JSONObject tbObj = chartOptions.optJSONObject("toolbox");
		if (tbObj != null) {
			JSONObject feature = tbObj.optJSONObject("feature");
			if (feature != null) {
				if (feature.has("dataZoom")) {
					feature.remove("dataZoom");
				}
			}
		}
	}

}
