/*
 * Singleton factory that accepts every chart type and returns a new ChartDefine with only
 * chartType set. The other properties keep their defaults, so the id is generated on first read.
 */
package quararix.chart.define;

public final class DefaultChartDefineFactory implements IChartDefineFactory {

	private static DefaultChartDefineFactory instance = new DefaultChartDefineFactory();

	private DefaultChartDefineFactory() {
	}

	public static DefaultChartDefineFactory getInstance() {
		return instance;
	}

	public boolean accept(String chartType) {
		return true;
	}

	public ChartDefine createChartDefine(String chartType) {
		ChartDefine cd = new ChartDefine();
		cd.setChartType(chartType);
		return cd;
	}

}
