/*
 * Builds bubble chart options on top of the scatter builder and adds a size value to each point.
 * buildSeries only guards the inherited series building. It needs data rows and at least one
 * category, Y and Z field; otherwise chartOptions gets no series. buildSeriesDataItem takes the
 * item the scatter builder makes for one row and Y field. It then appends the Z cell's raw value,
 * its display value and the column alias.
 */
package quararix.chart.optionsbuilder;

import java.util.List;
import java.util.Map;

import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.data.DataFormat;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.ChartField;
import quararix.chart.define.ChartTypeEnum;
import net.sf.json.JSONObject;

/**
 * 气泡图Option构造类
 * @category ChartOptionsBuilder
 *
 */
public class BubbleOptionsBuilder extends ScatterOptionsBuilder {

	@Override
	public boolean accept(String chartType) {
		// A null or any other type string fails this equals, so only the BUBBLE name is accepted.
		if(ChartTypeEnum.BUBBLE.toString().equals(chartType)){
			return true;
		}
		return false;
	}
	
	/**
	 * 根据不同的图表类型，构造Option中所需要的不同的Series构造方法
	 * @param chartOptions
	 * @param data
	 * @param chartDefine
	 */
	protected void buildSeries(JSONObject chartOptions, BaseChartData data,ChartDefine chartDefine) {
			
		List<ChartField> fields = chartDefine.getChartFields();
		if(data == null || data.getRowsCount() == 0 || fields == null || fields.size() == 0){
			return;
		}
		
		Map<AxisTypeEnum,List<Integer>> fieldIndexs = getFieldIndexs(fields, data);
		List<Integer> xfieldIndexs = fieldIndexs.get(AxisTypeEnum.CATEGORIES);
		List<Integer> yfieldIndexs = fieldIndexs.get(AxisTypeEnum.YAXIS);
		List<Integer> zfieldIndexs = fieldIndexs.get(AxisTypeEnum.ZAXIS);
		
		// All three axes must resolve to a column. Without a Z field a bubble would have no size,
		// so nothing is built rather than partial series.
		if(yfieldIndexs == null || yfieldIndexs.size() == 0 || xfieldIndexs == null || xfieldIndexs.size() == 0 || zfieldIndexs == null || zfieldIndexs.size() == 0){
			return;
		}
		
		super.buildSeries(chartOptions, data, chartDefine);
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
			List<ChartDataField> columns, Map<AxisTypeEnum, List<Integer>> fieldIndexMap, JSONObject linkObject, JSONObject chartOptions) {
		
		JSONObject dataItem = super.buildSeriesDataItem(yfieldIndex, rowData, rowIndex,columns, fieldIndexMap, linkObject, chartOptions);
		// Only the first Z field is used and any further Z fields are ignored. This throws if the
		// map has no ZAXIS entry or that list is empty.
		Integer zfieldIndex = fieldIndexMap.get(AxisTypeEnum.ZAXIS).get(0);
		
		ChartCellData cellData = rowData.get(zfieldIndex);
		DataFormat zfieldF = columns.get(zfieldIndex).getDataFormat();

		Object zvalue = getCellValue(cellData,zfieldF);
		String zdispValue = getCellDisplayValue(cellData,zfieldF);
		
		// A missing value is written as a json-lib null object rather than left out, so every item
		// carries the z, zDisplayValue and zName keys.
		dataItem.put("z", zvalue == null ? new JSONObject(true) : zvalue);
		dataItem.put("zDisplayValue", zdispValue == null ? new JSONObject(true) : zdispValue);
		dataItem.put("zName", columns.get(zfieldIndex).getAlias());
		return dataItem;
	}

}
