/*
 * Builds pie chart options. The axes are removed, each value field becomes one pie series, and
 * each data row becomes one slice of it. A slice takes its label from the category fields and its
 * number and formatted text from the value field; the field's configured series options are then
 * merged on top. The legend lists the slice names, and the toolbox loses its data zoom feature.
 */
package quararix.chart.optionsbuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
 * EChart的饼图 chart options构建器
 * 
 */
public class EChartsPieOptionsBuilder extends EChartsOptionsBuilder {

	@Override
	public boolean accept(String chartType) {
		if (EChartsChartTypeEnum.PIE.toString().equals(chartType)) {
			return true;
		}
		return false;
	}

	@Override
	protected void processAxis(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine,
			Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		// 饼图不需要x轴,y轴. ，将x轴、y轴、syAxis删除
		chartOptions.remove("xAxis");
		chartOptions.remove("yAxis");
		chartOptions.remove("syAxis");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void processSeries(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine,
			Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		final String dataKey = "data", nameKey = "name";

		List<ChartField> fields = chartDefine.getChartFields();
		// Nothing is written when there are no rows or chart fields, or (below) when the category
		// or value index list is missing. The series and legend in chartOptions then stay as the
		// caller supplied them.
		if (data == null || data.getRowsCount() == 0 || fields == null || fields.size() == 0) {
			return;
		}

		List<JSONObject> series = new ArrayList<JSONObject>();

		List<Integer> xfieldIndexs = fieldIndexs.get(AxisTypeEnum.CATEGORIES);
		List<Integer> yfieldIndexs = fieldIndexs.get(AxisTypeEnum.YAXIS);
		if (yfieldIndexs == null || yfieldIndexs.size() == 0 || xfieldIndexs == null || xfieldIndexs.size() == 0) {
			return;
		}

		for (int yi = 0; yi < yfieldIndexs.size(); yi++) {
			JSONObject seriesO = new JSONObject();

			ChartDataField cdf = data.getFields().get(yfieldIndexs.get(yi));
			ChartField cf = this.getChartField(fields, cdf, chartOptions);

			String seriesName = cdf.getAlias();
			seriesO.put(nameKey, seriesName);
			seriesO.put("type", "pie");
			seriesO.put("fieldFormat", JSONObject.fromBean(cdf.getDataFormat()));

			int rowIndex = 0;
			Integer fieldIndex = yfieldIndexs.get(yi);
			List<ChartDataField> columns = data.getFields();
			List<JSONObject> sdatao = new ArrayList<JSONObject>();
			for (List<ChartCellData> row : data.getData()) {

				JSONObject dto = new JSONObject();

				String xlabel = this.getDisplayName(xfieldIndexs, row, columns);
				// Any label that contains the localized "other" text is collapsed to exactly that
				// text, so all such rows end up with the same slice name.
				if (xlabel.indexOf(StringUtil.getLanguageValue("Echart_option_other")) != -1) {
					xlabel = StringUtil.getLanguageValue("Echart_option_other");
				}
				dto.put(nameKey, xlabel);
				Double yvalue = this.getCellDoubleValue(fieldIndex, row, rowIndex, columns, fieldIndexs);
				// A missing number becomes a 0.00 slice, while displayValue falls back to "-" so
				// the shown text still marks the value as empty.
				dto.put("value", (null == yvalue) ? 0.00 : yvalue.doubleValue());

				DataFormat yformat = columns.get(fieldIndex).getDataFormat();
				String disYV = this.getCellDisplayValue(row.get(fieldIndex), yformat);
				dto.put("displayValue", disYV == null ? "-" : disYV);
				sdatao.add(dto);

				rowIndex++;
			}
			seriesO.put(dataKey, sdatao);

			// 添加图表上配置的属性
			Map<String, Object> seriesOptions = cf.getSeriesOptions();
			// Configured options are written last, so a key such as type, name or data set on the
			// chart field overrides the value built above.
			if (seriesOptions != null) {
				for (String key : seriesOptions.keySet()) {
					seriesO.put(key, seriesOptions.get(key));
				}
			}
			series.add(seriesO);
		}

		// The legend is filled from the same list before the series are attached to chartOptions.
		if (series != null && series.size() > 0) {
			this.setLegendData(chartOptions, series);//legend相关
			chartOptions.put("series", series);
		}
	}

	@Override
	protected void setLegendData(JSONObject chartOptions, List<JSONObject> series) {
		final String dataKey = "data", nameKey = "name";
		try {
			JSONObject legendObj = chartOptions.optJSONObject("legend");
			// An existing legend keeps its settings and only has its data replaced, unless show is
			// the string "false". Slice names from every series are appended in order, with
			// duplicates kept.
			if (legendObj != null) {
				String show = legendObj.optString("show");
				if (!"false".equals(show)) {
					JSONArray legendDataArray = new JSONArray();
					int size = series.size();
					for (int i = 0; i < size; i++) {
						JSONObject obj = series.get(i);
						JSONArray datas = obj.optJSONArray(dataKey);
						if (null != datas) {
							for (int j = 0; j < datas.length(); j++) {
								JSONObject data = datas.optJSONObject(j);
								if (null != data) {
									String name = data.optString(nameKey);
									legendDataArray.put(name);
								}
							}
						}
					}
					legendObj.put("data", legendDataArray);
				}
			} else {
				// When there is no legend, a visible horizontal one centered at the bottom is
				// created, listing the same slice names.
				legendObj = new JSONObject();
				legendObj.put("show", "true");
				legendObj.put("left", "center");
				legendObj.put("top", "bottom");
				legendObj.put("orient", "horizontal");
				JSONArray legendDataArray = new JSONArray();
				int size = series.size();
				for (int i = 0; i < size; i++) {
					JSONObject obj = series.get(i);
					JSONArray datas = obj.optJSONArray(dataKey);
					if (null != datas) {
						for (int j = 0; j < datas.length(); j++) {
							JSONObject data = datas.optJSONObject(j);
							if (null != data) {
								String name = data.optString(nameKey);
								legendDataArray.put(name);
							}
						}
					}
				}
				legendObj.put("data", legendDataArray);
				chartOptions.put("legend", legendObj);
			}
		} catch (Exception e) {
			// Any error while building the legend is logged and dropped, so the series written by
			// processSeries are unaffected.
			LOG.warn(e.getMessage(), e);
		}
	}

	@Override
	protected void processToolbox(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		// The pie has no axes (see processAxis), so the dataZoom entry is removed from the toolbox
		// features when present.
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
