/*
 * Contract for a factory that reports whether it handles a chart type and creates a ChartDefine
 * for that type.
 */
package quararix.chart.define;

public interface IChartDefineFactory {
	public boolean accept(String chartType);

	public ChartDefine createChartDefine(String chartType);
}
