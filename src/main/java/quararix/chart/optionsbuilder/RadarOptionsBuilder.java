/*
 * Radar chart builder: accepts only the RADAR type string and inherits all option building.
 */
package quararix.chart.optionsbuilder;

import quararix.chart.define.ChartTypeEnum;

/**
 * 雷达图
 */
public class RadarOptionsBuilder extends BaseOptionsBuilder{
	@Override
	public boolean accept(String chartType) {
		if(ChartTypeEnum.RADAR.toString().equals(chartType))
			return true;
		return false;
	}
}
