/*
 * Enumerates chart types whose stored strings all start with echarts_, which keeps them distinct
 * from the ChartTypeEnum strings. toString and getValue return that string.
 */
package quararix.chart.define;

public enum EChartsChartTypeEnum {
	BAR("echarts_bar"), LINE("echarts_line"), PIE("echarts_pie"), GAUGE("echarts_gauge"), SCATTER("echarts_scatter"), COMBINATION("echarts_combination"), RADAR("echarts_radar"), GRAPH("echarts_graph"), HEATMAP("echarts_heatmap"), WORDCLOUD("echarts_wordCloud"), MAP("echarts_map"), SCATTER3D("echarts_scatter3D"), BAR3D("echarts_bar3D"), AIRLINEMAP("echarts_airlinemap"), TREE("echarts_tree"), LINES3D("echarts_lines3D");

	private final String value;

	private EChartsChartTypeEnum(String value) {
		this.value = value;
	}

	public String toString() {
		return this.value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Exact, case-sensitive lookup; "echarts_bar" gives BAR, while "bar" or null gives null.
	 */
	public static EChartsChartTypeEnum parseValue(String value) {
		for (EChartsChartTypeEnum type : EChartsChartTypeEnum.values()) {
			if (type.value.equals(value))
				return type;
		}
		return null;
	}

}
