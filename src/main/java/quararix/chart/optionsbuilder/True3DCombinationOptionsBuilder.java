/*
 * Reuses every combination-chart building step and differs only in accepting the TRUE3DCOMBINATION
 * chart type.
 */
package quararix.chart.optionsbuilder;

import quararix.chart.define.ChartTypeEnum;

/**
 * 3D组合的配置项生成器
 */
public class True3DCombinationOptionsBuilder extends CombinationOptionsBuilder
{
    public boolean accept(String chartType)
    {
        if (ChartTypeEnum.TRUE3DCOMBINATION.toString().equals(chartType))
            return true;
        return false;
    }
}
