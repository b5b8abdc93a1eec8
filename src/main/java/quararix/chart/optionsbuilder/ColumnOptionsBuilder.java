/*
 * Builds column and bar chart options through the base builder. Each series data item changes only
 * when the chart is percent-stacked.
 */
package quararix.chart.optionsbuilder;

import java.util.List;
import java.util.Map;

import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartTypeEnum;
import net.sf.json.JSONObject;

/**
 * 图表Option构造类
 * @category ChartOptionsBuilder
 *
 */
public class ColumnOptionsBuilder extends BaseOptionsBuilder {

	@Override
	public boolean accept(String chartType) {
		
		// COLUMN and BAR share this builder, so both get the same item handling.
		if(ChartTypeEnum.COLUMN.toString().equals(chartType) || ChartTypeEnum.BAR.toString().equals(chartType)){
			return true;
		}
		return false;
	}
	
	/**
	 * 从单元格取值, 来构造Option中的data项
	 * @param yfieldIndex
	 * @param rowData
	 * @param rowIndex
	 * @param columns
	 * @param fieldIndexMap
	 * @param linkObject
	 * @param chartOptions 
	 * @return
	 */
	protected JSONObject buildSeriesDataItem(Integer yfieldIndex, List<ChartCellData> rowData, int rowIndex,
			List<ChartDataField> columns, Map<AxisTypeEnum, List<Integer>> fieldIndexMap,JSONObject linkObject, JSONObject chartOptions) {
		
		JSONObject item = super.buildSeriesDataItem(yfieldIndex, rowData, rowIndex, columns, fieldIndexMap, linkObject, chartOptions);
		JSONObject chartex = chartOptions.optJSONObject("chartex");
		// With isStacked "2", the base item's display value moves to originalDisplayValue and no
		// displayValue key is left. Without chartex, or with any other isStacked value, the item
		// is returned unchanged.
		if(chartex!=null&&"2".equals(chartex.optString("isStacked"))){  //百分比堆积图，需要原始displayvalue参与的值
			Object v = item.remove("displayValue");
			item.put("originalDisplayValue", v);
		}
		
		
		return item;
	}
}
