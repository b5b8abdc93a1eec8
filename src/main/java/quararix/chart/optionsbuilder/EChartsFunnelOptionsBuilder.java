/*
 * Builds the ECharts options for a funnel chart, making one funnel series per Y-axis field. Each
 * data row becomes one funnel slice, named by its category fields and sized by the row's Y value.
 * Every series gets the same label style and the min and max of the Y axis. It returns false from
 * accept for every chart type.
 */
package quararix.chart.optionsbuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.ChartField;
import net.sf.json.JSONObject;

/**
 * 漏斗图
 * 
 */
public class EChartsFunnelOptionsBuilder extends EChartsOptionsBuilder {

	@Override
	public boolean accept(String chartType) {
		// This builder returns false for every chart type.
		return false;
	}

	/**
	 * 处理series序列
	 *
	 * @param chartOptions
	 *            图表的options配置对象
	 * @param data
	 *            图表需要使用的数据
	 * @param chartDefine
	 * @param fieldIndexs
	 *            字段序号集合对象（按照AxisTypeEnum枚举构建）
	 */
	@Override
	protected void processSeries(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine,
			Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		String chartType = chartDefine.getChartType();
		List<ChartField> fields = chartDefine.getChartFields();
		// With no rows or no chart fields, "series" is left unset in chartOptions.
		if (data == null || data.getRowsCount() == 0 || fields == null || fields.size() == 0) {// 不显示没有数据或者没有字段的图表
			return;
		}
		List<JSONObject> series = new ArrayList<JSONObject>();
		List<Integer> xfieldIndexs = fieldIndexs.get(AxisTypeEnum.CATEGORIES);
		List<Integer> yfieldIndexs = fieldIndexs.get((AxisTypeEnum.YAXIS));
		if (yfieldIndexs == null || yfieldIndexs.size() == 0 || xfieldIndexs == null || xfieldIndexs.size() == 0) {
			return;
		}

		// One label-style object is built and the same instance is attached to every series.
		JSONObject itemStyle = buildItemStyle(chartOptions);

		if (yfieldIndexs != null && yfieldIndexs.size() > 0) {
			for (int yi = 0; yi < yfieldIndexs.size(); yi++) {
				JSONObject seriesO = new JSONObject();
				ChartDataField cdf = data.getFields().get(yfieldIndexs.get(yi));
				String seriesName = cdf.getAlias();// 序列名称
				seriesO.put("name", seriesName);
				// The series type is the text after the first underscore of the chart type, so
				// "x_funnel" gives "funnel". A type with no underscore is used whole, since
				// indexOf returns -1 and substring starts at 0.
				seriesO.put("type", chartType.substring(chartType.indexOf("_") + 1));
				seriesO.put("fieldFormat", JSONObject.fromBean(cdf.getDataFormat()));
				seriesO.put("x", "10%");
				seriesO.put("width", "80%");
				seriesO.put("sort", "descending");
				seriesO.put("itemStyle", itemStyle);

				// 序列的最大值和最小值取Y轴的最大和最小值
				JSONObject maxMinValue = buildAxisExtremes(AxisTypeEnum.YAXIS, chartOptions.optJSONObject("chart"),
						data, chartDefine);
				seriesO.put("max", maxMinValue.opt("max"));
				seriesO.put("min", maxMinValue.opt("min"));

				int rowIndex = 0;
				Integer fieldIndex = yfieldIndexs.get(yi);

				List<ChartDataField> columns = data.getFields();
				List<JSONObject> sdatao = new ArrayList<JSONObject>();
				// Each row yields one slice {name: category label, value: Y value}, in row order;
				// "sort" descending then orders the slices by value.
				for (List<ChartCellData> row : data.getData()) {
					JSONObject dto = new JSONObject();
					String xlabel = getDisplayName(xfieldIndexs, row, columns);
					dto.put("name", xlabel);
					Double yvalue = getCellDoubleValue(fieldIndex, row, rowIndex, columns, fieldIndexs);
					dto.put("value", yvalue);
					sdatao.add(dto);
					rowIndex++;
				}
				seriesO.put("data", sdatao);
				series.add(seriesO);
			}
		}
		if (series != null && series.size() > 0) {
			chartOptions.put("series", series);
		}
	}

	/**
	 * Returns {normal: {label: {show: true, position: "inside"}}}, which puts the value labels
	 * inside each slice; chartOptions is not read.
	 */
	private JSONObject buildItemStyle(JSONObject chartOptions) {
		String labelKey = "label";
		String showKey = "show";
		String positionKey = "position";
		String normalKey = "normal";

		JSONObject itemStyleObj = new JSONObject();

		JSONObject normal = new JSONObject();
		JSONObject label = new JSONObject();
		label.put(showKey, true);
		label.put(positionKey, "inside");
		normal.put(labelKey, label);
		itemStyleObj.put(normalKey, normal);

		return itemStyleObj;
	}

}
