/*
 * Plain mutable bean for one field bound in a chart definition: its id, alias, chart type name,
 * axis role and a map of series options. Nothing has a default, so every property starts as null
 * until it is set.
 */
package quararix.chart.define;

import java.util.Map;

/**
 * 图表定义里绑定的一个字段
 */
public class ChartField {

    private String id;
    private String alias;
    private String chartType;
    private AxisTypeEnum axisType;
    /**
     * Stored by reference as given, so changes to the caller's map show up here.
     */
    private Map<String, Object> seriesOptions;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getChartType() {
        return chartType;
    }

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    public AxisTypeEnum getAxisType() {
        return axisType;
    }

    public void setAxisType(AxisTypeEnum axisType) {
        this.axisType = axisType;
    }

    public Map<String, Object> getSeriesOptions() {
        return seriesOptions;
    }

    public void setSeriesOptions(Map<String, Object> seriesOptions) {
        this.seriesOptions = seriesOptions;
    }
}
