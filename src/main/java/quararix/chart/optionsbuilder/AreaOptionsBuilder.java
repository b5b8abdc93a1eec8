/*
 * Handles only the AREA chart type, reusing all option building from BaseOptionsBuilder.
 */
package quararix.chart.optionsbuilder;

import quararix.chart.define.ChartTypeEnum;

public class AreaOptionsBuilder extends BaseOptionsBuilder {

	@Override
	public boolean accept(String chartType) {
		if (ChartTypeEnum.AREA.toString().equals(chartType)) {
			return true;
		}
		return false;
	}

}
