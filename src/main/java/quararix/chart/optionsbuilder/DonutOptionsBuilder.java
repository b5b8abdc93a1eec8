/*
 * Reuses the pie chart option building unchanged and accepts only the DONUT chart type.
 */
package quararix.chart.optionsbuilder;

import quararix.chart.define.ChartTypeEnum;

/**
 * 环形图Option构造类
 * @category ChartOptionsBuilder
 *
 */
public class DonutOptionsBuilder extends PieOptionsBuilder {

	@Override
	public boolean accept(String chartType) {
		if(ChartTypeEnum.DONUT.toString().equals(chartType)){
			return true;
		}
		return false;
	}
}
