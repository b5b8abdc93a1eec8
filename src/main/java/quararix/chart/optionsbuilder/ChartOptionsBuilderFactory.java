/*
 * Keeps one shared registry that picks the options builder for a chart type string. The private
 * constructor fills the list once with a fixed set of builders. accept and getChartOptionsBuilder
 * both scan that list in insertion order and stop at the first builder whose accept matches. So
 * the order here decides which builder wins if two ever claim the same type.
 */
package quararix.chart.optionsbuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * 图表Option构造器产厂
 * @category ChartOptionsBuilderFactory
 *
 */
public final class ChartOptionsBuilderFactory implements IChartOptionsBuilderFactory {

	private List<IChartOptionsBuilder> chartBuilders = new ArrayList<IChartOptionsBuilder>();
	
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking and always returns
	 * this same object.
	 */
	private static ChartOptionsBuilderFactory instance = new ChartOptionsBuilderFactory();
	private ChartOptionsBuilderFactory(){
		chartBuilders.add(new AreaOptionsBuilder());
		chartBuilders.add(new ColumnOptionsBuilder());
		chartBuilders.add(new CombinationOptionsBuilder());
		chartBuilders.add(new DonutOptionsBuilder());
		chartBuilders.add(new DualYCombinationOptionsBuilder());
		chartBuilders.add(new LineOptionsBuilder());
		chartBuilders.add(new PieOptionsBuilder());
		chartBuilders.add(new ScatterOptionsBuilder());
		chartBuilders.add(new BubbleOptionsBuilder());
		chartBuilders.add(new WaterfallOptionsBuilder());
		chartBuilders.add(new GaugeOptionsBuilder());
		chartBuilders.add(new RadarOptionsBuilder());
		chartBuilders.add(new StockOptionsBuilder());
		chartBuilders.add(new True3DCombinationOptionsBuilder());
		chartBuilders.add(new HighMapOptionsBuilder());
		chartBuilders.add(new AirlineMapOptionsBuilder());
		chartBuilders.add(new HotMapOptionsBuilder());
	}
	
	public static ChartOptionsBuilderFactory getInstance(){
		return instance;
	}
	
	@Override
	public boolean accept(String chartType) {
		for(IChartOptionsBuilder builder : chartBuilders){
			if(builder.accept(chartType)){
				return true;
			}
		}
		return false;
	}

	@Override
	public IChartOptionsBuilder getChartOptionsBuilder(String chartType) {
		for(IChartOptionsBuilder builder : chartBuilders){
			if(builder.accept(chartType)){
				return builder;
			}
		}
		// An unrecognised type yields null; callers can check accept first to avoid it.
		return null;
	}

}
