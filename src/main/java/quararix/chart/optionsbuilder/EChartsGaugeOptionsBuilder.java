/*
 * Builds ECharts gauge options from chart data. Axis entries are dropped, and each Y-axis field
 * becomes one gauge series fed only by the first data row. processSeries reads that value through
 * buildSeriesDataItem, derives a default scale maximum, then calls buildSeriesOption.
 * buildSeriesOption lays the field's configured series options over the defaults: it resolves
 * min/max, copies style keys, normalises axisLine colour stops and renames length2 keys.
 * processToolbox removes only the dataZoom toolbox feature.
 */
package quararix.chart.optionsbuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
 * EChart 仪表盘图Options构建器类
 * 
 */
public class EChartsGaugeOptionsBuilder extends EChartsOptionsBuilder
{
	@Override
	public boolean accept(String chartType)
	{
		// The comparison is called on the enum string, so a null chartType returns false.
		if (EChartsChartTypeEnum.GAUGE.toString().equals(chartType))
			return true;
		return false;
	}

	/**
	 * 处理Axis坐标轴选项
	 * 
	 * @param chartOptions
	 * @param data
	 * @param chartDefine
	 * @param fieldIndexs
	 */
	@Override
	protected void processAxis(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs)
	{
		// A gauge has no axes, so the xAxis, yAxis and syAxis entries of the base options are
		// removed.
		chartOptions.remove("xAxis");
		chartOptions.remove("yAxis");
		chartOptions.remove("syAxis");

	}

	/**
	 * 处理Series参数选项
	 * 
	 * @param chartOptions
	 * @param data
	 * @param fieldIndexs
	 */
@Override
	protected void processSeries(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {

		String dataKey = "data";
		String nameKey = "name";
		List<ChartField> fields = chartDefine.getChartFields();
		// With no data rows or no configured fields, chartOptions is left untouched, so any
		// existing series stays.
		if (data == null || data.getRowsCount() == 0 || fields == null || fields.size() == 0)
			return;

		List<JSONObject> series = new ArrayList<JSONObject>();

		// Only Y-axis field indexes become gauges, one series each; without them nothing is built.
		List<Integer> yfieldIndexs = (List<Integer>) fieldIndexs.get(AxisTypeEnum.YAXIS);
		if (yfieldIndexs == null || yfieldIndexs.size() == 0)
			return;


		double maxMultiples = 1.1;
		for (int yi = 0; yi < yfieldIndexs.size(); yi++) {

			JSONObject seriesO = new JSONObject();

			double max = 0;
			// The same index selects the data field and the row cell, so data fields and row cells
			// must share column order.
			ChartDataField cdf = data.getFields().get(yfieldIndexs.get(yi));
			String seriesName = cdf.getAlias();
			seriesO.put("name", seriesName);
			seriesO.put("type", "gauge");
			seriesO.put("fieldFormat", JSONObject.fromBean(cdf.getDataFormat()));

			int rowIndex = 0;
			JSONObject dto;
			Integer fieldIndex = yfieldIndexs.get(yi);
			List<ChartDataField> columns = data.getFields();
			List<JSONObject> sdatao = new ArrayList<JSONObject>();

			// 仪表盘只取第一行数据
			Iterator iterator = data.getData().iterator();
			// Only the first row is read, so sdatao holds at most one item, and none when the
			// value cannot be turned into a number.
			if (iterator.hasNext()) {
				List<ChartCellData> row = (List<ChartCellData>) iterator.next();

				dto = new JSONObject();

				Double yvalue = buildSeriesDataItem(fieldIndex, row, rowIndex, columns, fieldIndexs);

				// 如果计算不出来取值不放入series
				if (null != yvalue) {
					dto.put("value", yvalue);

					dto.put(nameKey, seriesName);

					DataFormat yformat = columns.get(fieldIndex).getDataFormat();
					// displayValue is the formatted cell text, or "-" when formatting gives null.
					String disYV = getCellDisplayValue(row.get(fieldIndex), yformat);
					dto.put("displayValue", disYV == null ? "-" : disYV);

					if (max < yvalue)
						max = yvalue;

					sdatao.add(dto);
					rowIndex++;
				}
			}

			// max only grows for positive values, so zero or negative readings fall back to 100;
			// otherwise a value of 87 gives ceil(95.7) = 96.
			seriesO.put("max", max == 0 ? 100d : Math.ceil(max * maxMultiples));
			seriesO.put("fieldFormat", JSONObject.fromBean(cdf.getDataFormat()));

			seriesO.put(dataKey, sdatao);

			// The matching definition field's series options are applied after these defaults, so
			// they may replace max and other keys.
			ChartField cf = getChartField(fields, cdf, chartOptions);
			buildSeriesOption(chartOptions, seriesO, cf, data);

			series.add(seriesO);
		}

		if (series != null && series.size() > 0) {
			setLegendData(chartOptions, series);
			chartOptions.put("series", series);
		}

	}
	
	/**
	 * Gets the cell through getCellValue and parses its text as a Double. A null cell value gives
	 * null, and unparsable text such as "abc" is logged and also gives null, while "12.5" gives
	 * 12.5.
	 */
	private Double buildSeriesDataItem(Integer yfieldIndex, List<ChartCellData> rowData, int rowIndex,
			List<ChartDataField> columns, Map<AxisTypeEnum, List<Integer>> fieldIndexMap) {
		ChartCellData cellData = rowData.get(yfieldIndex);;
		DataFormat yfieldF = columns.get(yfieldIndex).getDataFormat();
		Object v;
		v = getCellValue(cellData, yfieldF);
		try {
			if (null == v)
				return null;
			v = Double.parseDouble(v.toString());
			return (Double) v;
		} catch (Exception e) {
			Logger.getLogger(this.getClass()).error(StringUtil.getLanguageValue("Cannotbeconvertedtonumericvalue") + ": " + v);
		}
		return null;
	} 

	
	/**
	 * 处理Series扩展选项，把字段中扩展选项映射到SeriesOption上
	 * 
	 * @param chartOptions
	 * @param seriesO
	 * @param cf
	 * @param data
	 */
	protected void buildSeriesOption(JSONObject chartOptions, JSONObject seriesO, ChartField cf, BaseChartData data) {

		// Without series options the series keeps only the defaults set in processSeries.
		Map<String, Object> seriesOption = cf.getSeriesOptions();
		if (seriesOption == null || seriesOption.size() <= 0)
			return;

		// 依次映射
		for (Map.Entry<String, Object> entry : seriesOption.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			// A min or max ending in "%" is resolved against the series' first data value, or NaN
			// when there is none. A NaN result from getSeriesOptionValue leaves the existing key,
			// such as the derived max, unchanged.
			if (key.equals("min") || key.equals("max")) {
				String optionValue = null == value ? null : value.toString();
				Double dataValue = Double.NaN;
				if (optionValue != null && optionValue.endsWith("%")) {
					JSONArray valueDatas = seriesO.optJSONArray("data");
					JSONObject valueData = valueDatas == null || valueDatas.length() == 0 ? new JSONObject() : (JSONObject) valueDatas.get(0);
					dataValue = valueData.optDouble("value");
				}
				double seriesValue = getSeriesOptionValue(optionValue, dataValue, data);
				if (!Double.isNaN(seriesValue))
					seriesO.put(key, seriesValue);

			} else if (key.equals("style")) {
				// Style keys are flattened onto the series only where the series lacks that key,
				// so name, type, max and data are kept.
				if (value instanceof JSONObject) {
					JSONObject newValue = (JSONObject) value;
					Iterator<String> it = newValue.keys();
					while (it.hasNext()) {
						String styleKey = it.next();
						if (!seriesO.has(styleKey))
							seriesO.put(styleKey, newValue.get(styleKey));
					}
				}
			} else if (key.equals("axisLine")) {
				if (value instanceof JSONObject) {
					JSONObject axisLine = (JSONObject) value;
					JSONObject lineStyle = axisLine.optJSONObject("lineStyle");
					if (lineStyle != null) {
						// color holds [stop, colour] pairs, and a stop equal to a data field id is
						// replaced by that field's value in the first row.
						JSONArray colors = lineStyle.optJSONArray("color");
						if (colors != null) {
							JSONArray newColors = new JSONArray();
							for (int i = 0; i < colors.length(); i++) {
								JSONArray colorSetting = colors.optJSONArray(i);
								JSONArray newColorSetting = new JSONArray();
								String colorValue = colorSetting.optString(0);
								Object newColorValue = colorValue;

								// 颜色分段值为字段ID时，取该字段第一行的值
								for (int j = 0; j < data.getFields().size(); j++) {

									if (StringUtil.equals(colorValue, data.getFields().get(j).getId())) {
										newColorValue = ((List<ChartCellData>) data.getData().get(0)).get(j).getValue();
									}
								}
								newColorSetting.put(newColorValue);
								newColorSetting.put(colorSetting.opt(1));
								newColors.put(newColorSetting);

							}
							// Stops are scaled to 0..1 by the largest stop, so 30, 60, 120 become
							// 0.25, 0.5, 1. If no stop is positive they are spread evenly: four
							// entries give 0.25, 0.5, 0.75, 1.
							Double maxv = 0.0;
							for (int n = 0; n < newColors.length(); n++)
							{
								Double v = Double.parseDouble(newColors.getJSONArray(n).getString(0));
								if (v > maxv)
									maxv = v;
							}
							for (int n = 0; n < newColors.length(); n++)
							{
								Double v = Double.parseDouble(newColors.getJSONArray(n).getString(0));
								v = (maxv > 0) ? (v / maxv) : ((n + 1.0) / newColors.length());
								newColors.getJSONArray(n).put(0, v);
							}
							lineStyle.put("color", newColors);
						}

					}
				}
				// lineStyle was edited in place, so the stored axisLine carries the normalised
				// colours.
				seriesO.put(key, value);
			} else {
				// The text check filters cheaply before has(); a length2 key is renamed to length,
				// and other values are copied as they are, overwriting earlier keys.
				if (value instanceof JSONObject && value.toString().indexOf("length2") != -1) {
					JSONObject value2 = (JSONObject) value;
					if (value2.has("length2")) {
						value2.put("length", value2.get("length2"));
						value2.remove("length2");
					}
					value = value2;
				}
				seriesO.put(key, value);

			}

		}

	}
	
	@Override
	protected void processToolbox(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		// A missing toolbox or feature object is a no-op, and every other feature is kept.
		JSONObject tbObj = chartOptions.optJSONObject("toolbox");
		if (tbObj != null) {
			JSONObject feature = tbObj.optJSONObject("feature");
			if (feature != null) {
				if (feature.has("dataZoom"))
					feature.remove("dataZoom");
			}
		}
	}

}
