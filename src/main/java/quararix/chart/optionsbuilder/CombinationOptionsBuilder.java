/*
 * Builds combination chart options where each field may render as its own chart type, set per
 * series after the base series options.
 */
package quararix.chart.optionsbuilder;

import quararix.chart.define.ChartField;
import quararix.chart.define.ChartTypeEnum;
import net.sf.json.JSONObject;
import quararix.util.StringUtil;

/**
 * 组合图Option构造类
 * @category ChartOptionsBuilder
 *
 */
public class CombinationOptionsBuilder extends BaseOptionsBuilder {

	@Override
	public boolean accept(String chartType) {
		if(ChartTypeEnum.COMBINATION.toString().equals(chartType)){
			return true;
		}
		return false;
	}
	
	/**
	 * 构造SeriesObject对象的其他属性，子类可覆盖此方法，构造自己的属性
	 * @param seriesO
	 * @param cf
	 */
	@Override
	protected void attachOtherSeriesOptions(JSONObject seriesO,ChartField cf) {
		super.attachOtherSeriesOptions(seriesO, cf);
		
		// A field with no chart type keeps only the base options. A scatter field becomes a line
		// series marked isScatter, with full alpha and no line in the legend. Any other type is
		// copied into renderAs as given.
		if (!StringUtil.isNullOrEmpty(cf.getChartType())) {
			String renderType = cf.getChartType();
			if(null != renderType && renderType.equals("scatter")) {
				seriesO.put("renderAs", "line");
				seriesO.put("alpha", "1");
				seriesO.put("showLineInLegend","0");
				seriesO.put("isScatter", true);
			} else {
				seriesO.put("renderAs", renderType);
			}
			
		}
	}

}
