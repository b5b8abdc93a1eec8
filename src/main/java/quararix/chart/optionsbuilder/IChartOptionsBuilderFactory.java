/*
 * Contract for factories that report supported chart types and hand out a matching builder.
 */
package quararix.chart.optionsbuilder;

public interface IChartOptionsBuilderFactory {

	public boolean accept(String chartType);

	public IChartOptionsBuilder getChartOptionsBuilder(String chartType);


}
