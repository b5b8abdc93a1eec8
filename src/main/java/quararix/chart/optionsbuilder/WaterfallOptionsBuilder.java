/*
 * Builds the options for the waterfall chart type on top of BaseOptionsBuilder. accept matches the
 * type name. buildSeries lets the base class fill the options, then moves the first "dataset"
 * entry's points to a top-level "data" array and drops "dataset" and "categories".
 * buildSeriesDataItem gives each point a "label" taken from the category field's display name.
 * When the chart object has lastDataIsSum "1", the last point is flagged isSum "1" and
 * showSumAtEnd is set to "0".
 */
package quararix.chart.optionsbuilder;

import java.util.List;
import java.util.Map;

import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.ChartTypeEnum;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class WaterfallOptionsBuilder extends BaseOptionsBuilder
{
	/*
	 * 生成瀑布图的Option配置
	 */
	@Override
	public boolean accept(String chartType) {
		// Matches only the exact string form of WATERFALL; null or any other value returns false.
		if(ChartTypeEnum.WATERFALL.toString().equals(chartType))
			return true;
		return false;
	}

    /**
     * 生成series部分的配置
     */
    @Override
    protected void buildSeries(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine) {
       super.buildSeries(chartOptions,data,chartDefine);
       JSONArray series = chartOptions.optJSONArray("dataset");
       // With no "dataset" the method returns at once, so "categories" is kept in that case.
       if(series == null){
       		return;
       }
       
       String dataKey = "data";
       JSONObject chart = chartOptions.optJSONObject("chart");
       int len = series.length();
       // Only the first dataset entry is read; any further entries are lost when "dataset" is
       // removed below.
       if(len>=1){
	       JSONObject currSeries = series.optJSONObject(0);
	       JSONArray datas = currSeries.optJSONArray(dataKey);
	       // The last existing point is flagged as the sum instead of a separate sum being shown
	       // at the end; empty data or a missing chart object skips this.
	       if(chart != null && datas != null && datas.length()>0 && "1".equals(chart.optString("lastDataIsSum"))){
	    	   JSONObject ld = datas.optJSONObject(datas.length() - 1);
	    	   ld.put(ISSUM, "1");
	    	   chart.put("showSumAtEnd", "0");
	       }
           chartOptions.put(dataKey, datas);  
           chartOptions.remove("dataset");
       }
       // Each point already carries its own label from buildSeriesDataItem, so the separate
       // category list is removed.
       if(chartOptions.has("categories"))
       		chartOptions.remove("categories");
    }
    
    /**
     * 生成series的每个数据项的配置
     */
    @Override
    protected JSONObject buildSeriesDataItem(Integer yfieldIndex,List<ChartCellData> rowData, int rowIndex,List<ChartDataField> columns, Map<AxisTypeEnum, List<Integer>> fieldIndexMap, JSONObject linkObject, JSONObject chartOptions)
    {
    	JSONObject dataItem =  super.buildSeriesDataItem(yfieldIndex,rowData,rowIndex, columns,  fieldIndexMap, linkObject,chartOptions);
    	
    	//设置标签显示名
        String xdisValue = getDisplayName(fieldIndexMap.get(AxisTypeEnum.CATEGORIES), rowData, columns);
        // With no display name, json-lib's null JSONObject is stored, so the "label" key is still
        // set on every item.
        dataItem.put("label", xdisValue==null?new JSONObject(true):xdisValue);
    	return dataItem;
    }
    protected static final String DATA = "data";
    /**
     * Key written onto the last data point to mark it as the sum.
     */
    private static final String ISSUM = "isSum";
}
