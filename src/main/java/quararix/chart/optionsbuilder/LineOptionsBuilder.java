/*
 * Line charts use BaseOptionsBuilder's behaviour unchanged and add only the chart-type check.
 */
package quararix.chart.optionsbuilder;

import quararix.chart.define.ChartTypeEnum;

public class LineOptionsBuilder extends BaseOptionsBuilder {

	@Override
	public boolean accept(String chartType) {
		// Only the exact LINE enum name matches; null or any other string is rejected.
		if (ChartTypeEnum.LINE.toString().equals(chartType))
			return true;
		return false;
	}

}
