/*
 * Eagerly created singleton that holds an ordered list of the ECharts options builders. For a
 * chart type, it hands out the first builder whose accept matches.
 */
package quararix.chart.optionsbuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * EChart的chart options构建工厂
 * 
 */
public final class EChartsOptionsBuilderFactory implements IChartOptionsBuilderFactory {

	private List<IChartOptionsBuilder> chartBuilders = new ArrayList<IChartOptionsBuilder>();
	private static EChartsOptionsBuilderFactory instance = new EChartsOptionsBuilderFactory();

	/**
	 * Order matters, because lookups return the first builder that accepts a type; a type claimed
	 * by two builders goes to the one added earlier.
	 */
	private EChartsOptionsBuilderFactory() {
		chartBuilders.add(new EChartsBarOptionsBuilder());
		chartBuilders.add(new EChartsLineOptionsBuilder());
		chartBuilders.add(new EChartsPieOptionsBuilder());
		chartBuilders.add(new EChartsGaugeOptionsBuilder());
		chartBuilders.add(new EChartsScatterOptionsBuilder());
		chartBuilders.add(new EChartsCombinationOptionsBuilder());
		chartBuilders.add(new EChartsRadarOptionsBuilder());
		chartBuilders.add(new EChartsGraphOptionsBuilder());
		chartBuilders.add(new EChartsHeatmapOptionsBuilder());
		chartBuilders.add(new EChartsWordCloudOptionsBuilder());
		chartBuilders.add(new EChartsMapOptionsBuilder());
		chartBuilders.add(new EChartsAirlineMapOptionsBuilder());
		chartBuilders.add(new EChartsTreeOptionsBuilder());
		chartBuilders.add(new EChartsScatter3DOptionBulider());
		chartBuilders.add(new EChartsLines3DOptionsBuilder());
		chartBuilders.add(new EChartsBar3DOptionBulider());
	}

	@Override
	public boolean accept(String chartType) {
		for (IChartOptionsBuilder builder : chartBuilders) {
			if (builder.accept(chartType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks the same list as accept and returns null when no builder accepts the type, so callers
	 * can check accept first.
	 */
	@Override
	public IChartOptionsBuilder getChartOptionsBuilder(String chartType) {
		for (IChartOptionsBuilder builder : chartBuilders) {
			if (builder.accept(chartType)) {
				return builder;
			}
		}
		return null;
	}

	public static EChartsOptionsBuilderFactory getInstance() {
		return instance;
	}

}
