/*
 * Contract for chart options builders: accept reports whether a builder handles a chart type, and
 * the build methods turn a definition plus data into options JSON.
 */
package quararix.chart.optionsbuilder;

import quararix.chart.data.BaseChartData;
import quararix.chart.define.ChartDefine;
import net.sf.json.JSONObject;

public interface IChartOptionsBuilder {
	public JSONObject build(ChartDefine chartDefine, BaseChartData data);

	/**
	 * Variant taking an index and length alongside the definition and data.
	 */
	public JSONObject build(ChartDefine chartDefine, BaseChartData data,
			int index, int len);

	public boolean accept(String chartType);

	public JSONObject processChartAttrbsOnly(ChartDefine chartDefine);
}
