/*
 * Builds ECharts line chart options: the x axis is reported as a category axis with boundaryGap
 * off. Each series gets a zero symbol size when its configured symbol is none, and connectNulls is
 * set to true unless the series options already give it.
 */
package quararix.chart.optionsbuilder;

import java.util.List;
import java.util.Map;

import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartDataField;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.ChartField;
import quararix.chart.define.EChartsChartTypeEnum;
import net.sf.json.JSONObject;
import quararix.util.ValueType;

//折线图
public class EChartsLineOptionsBuilder extends EChartsOptionsBuilder {
    @Override
    public boolean accept(String chartType) {
        if (EChartsChartTypeEnum.LINE.toString().equals(chartType))
            return true;
        return false;
    }

    @Override
    protected void processXAxis(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
    	super.processXAxis(chartOptions, data, chartDefine, fieldIndexs);
        JSONObject xaxis = chartOptions.getJSONObject("xAxis");
        // With boundaryGap false, the first and last points sit on the axis edges; the setting is
        // applied only when the resulting type is category.
        if ("category".equals(xaxis.optString("type"))) {
            xaxis.put("boundaryGap", false);
        }
    }

    @Override
    protected String getAxisTypeByField(ChartDataField dataField, String axisName, ValueType fieldDefaultValueType) {
        // Any field bound to xAxis is treated as a category, regardless of its value type.
        if ("xAxis".equals(axisName)) {
            return "category";
        }
        return super.getAxisTypeByField(dataField, axisName, fieldDefaultValueType);
    }

    @Override
    protected void processSeriesItemOptions(JSONObject chartOptions,BaseChartData data, JSONObject seriesObj, ChartField chartField ) {
    	super.processSeriesItemOptions(chartOptions,data,seriesObj,chartField);
       //百度图表默认切换到折线图时，断点处存在明显的标记点。后来去除后 如果连续很长一段不能正常画线，所以加上connectNulls=true
        Map<String,Object> seriesOptions =chartField.getSeriesOptions();
        if(seriesOptions!=null)
        {
            boolean notShowSymbol=false;
            // Only the symbol entry is examined and the loop stops at it; a symbolSize of 0
            // follows when its value is none.
            for(String key:seriesOptions.keySet())
            {
                if(!"symbol".equals(key))continue;
                String value = (String)seriesOptions.get(key);
                if("none".equals(value))
                    notShowSymbol=true;
                break;
            }
            if(notShowSymbol)
                seriesObj.put("symbolSize",0);
            // connectNulls is set only when it is absent or null, so an explicit false is kept;
            // with no series options, neither setting is touched.
            if(null==seriesOptions.get("connectNulls"))
                seriesObj.put("connectNulls", true);
        }
    }
}
