/*
 * Builds Highcharts options for stock charts. It parses the definition, applies the inherited
 * conversion, color and data-processing steps, builds series, field list and both axes, and
 * finally removes "dataProcessing". Each left and then right y field becomes one series of [x, y *
 * scale] pairs, taking x from the first category field for every row. xAxis becomes datetime when
 * that field holds dates or times. If category or y fields are missing, a warning is logged and no
 * series is written.
 */
package quararix.chart.optionsbuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.chart.ChartErrorCode;
import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.data.DataFormat;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.ChartField;
import quararix.chart.define.ChartTypeEnum;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.util.ValueType;

/**
 * 金融配置项构造器,负责构造金融类型图表的配置项
 */
public class StockOptionsBuilder extends HighChartsBaseOptionBuilder
{
	/**
	 * Messages are logged under the base builder's logger category.
	 */
	private static final Logger LOG = Logger.getLogger(HighChartsBaseOptionBuilder.class);

	public boolean accept(String chartType)
	{
		if (ChartTypeEnum.STOCK.toString().equals(chartType))
			return true;
		return false;
	}

	public JSONObject build(ChartDefine chartDefine, BaseChartData data)
	{
		JSONObject chartOptions = JSONObject.fromString(chartDefine.getChartDefine());
		chartOptions = processOtherOptions(chartOptions);

		convertToHighchartOptions(chartOptions);
		processSysColors(chartOptions, chartDefine);
		processData(chartOptions, data, chartDefine);

		buildSeries(chartOptions, data, chartDefine);
		buildFieldList(chartOptions, data, chartDefine);
		buildXAxis(chartOptions, data, chartDefine);
		buildYAxis(chartOptions, data, chartDefine);
		chartOptions.remove("dataProcessing");
		return chartOptions;
	}

	protected void buildSeries(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine)
	{

		String dataKey = "data";
		String nameKey = "name";

		List<ChartField> fields = chartDefine.getChartFields();

		// Needs data fields, at least one row and at least one chart field; otherwise the options
		// keep whatever series they had.
		if (!dataFieldsIsEmpty(data) && data != null && data.getRowsCount() != 0 && fields != null && fields.size() != 0)
		{
			List<JSONObject> series = new ArrayList<JSONObject>();
			Map<AxisTypeEnum, List<Integer>> fieldIndexs = getFieldIndexs(fields, data);
			List<Integer> xfieldIndexs = fieldIndexs.get(AxisTypeEnum.CATEGORIES);
			List<Integer> yfieldIndexs = fieldIndexs.get(AxisTypeEnum.YAXIS);
			List<Integer> rightYFieldIndexs = fieldIndexs.get(AxisTypeEnum.SYAXIS);
			if (xfieldIndexs == null || xfieldIndexs.size() == 0)
			{
				String message = ChartErrorCode.XFIELD_CANNOT_BE_NULL.toString();
				LOG.warn(message);
			}
			else if (yfieldIndexs == null || yfieldIndexs.size() == 0)
			{
				String message = ChartErrorCode.YFIELD_CANNOT_BE_NULL.toString();
				LOG.warn(message);
			}
			else
			{
				if ((yfieldIndexs != null && yfieldIndexs.size() > 0) || (rightYFieldIndexs != null && rightYFieldIndexs.size() > 0))
				{
					// Left-axis fields come first, then right-axis ones, which fixes the order of
					// the series.
					List<Integer> allYFieldIndexs = new ArrayList<Integer>();
					if (yfieldIndexs != null)
						allYFieldIndexs.addAll(yfieldIndexs);
					if (rightYFieldIndexs != null)
						allYFieldIndexs.addAll(rightYFieldIndexs);
					for (int yi = 0; yi < allYFieldIndexs.size(); yi++)
					{
						JSONObject seriesO = new JSONObject();
						Integer fieldIndex = allYFieldIndexs.get(yi);
						ChartDataField cdf = (ChartDataField) data.getFields().get(fieldIndex);
						seriesO.put(nameKey, cdf.getAlias());
						seriesO.put("id", cdf.getId());
						List<JSONArray> sdata = new ArrayList<JSONArray>();
						int rowIndex = 0;
						DataFormat yfieldF = ((ChartDataField) data.getFields().get(fieldIndex)).getDataFormat();
						// Example: scale 0.01 turns a value of 250 into 2.5; a null y stays null,
						// so that point keeps no value.
						double scale = yfieldF.getScale();
						for (List<ChartCellData> row : data.getData())
						{
							JSONArray dt = new JSONArray();
							Double xvalue = buildSeriesDataItem(xfieldIndexs.get(0), row, rowIndex, data.getFields(), fieldIndexs);
							dt.put(xvalue);
							Double yvalue = buildSeriesDataItem(fieldIndex, row, rowIndex, data.getFields(), fieldIndexs);
							dt.put(yvalue == null ? null : yvalue * scale);
							sdata.add(dt);
							rowIndex++;
						}
						seriesO.put(dataKey, sdata);
						attachSeriesDataFormat(seriesO, fieldIndex, data.getFields(), fieldIndexs);
						ChartField cf = getChartField(fields, cdf);
						attachOtherSeriesOptions(seriesO, cf);
						series.add(seriesO);
					}
				}
				if (series != null && series.size() > 0)
				{
					chartOptions.put("series", series);

					JSONObject xaxis = chartOptions.optJSONObject("xAxis");
					if (xaxis == null)
					{
						xaxis = new JSONObject();
						chartOptions.put("xAxis", xaxis);
					}
					ChartDataField cdf = (ChartDataField) data.getFields().get(xfieldIndexs.get(0));
					ValueType vtype = cdf.getDataFormat().getType();
					if (vtype == ValueType.DATE || vtype == ValueType.DATETIME || vtype == ValueType.TIME)
					{
						xaxis.put("type", "datetime");
					}
				}
			}
		}
	}

	/**
	 * 将单元格的值转换为Double，为空或无法转换时返回null
	 */
	protected Double buildSeriesDataItem(Integer yfieldIndex,
			List<ChartCellData> rowData, int rowIndex,
			List<ChartDataField> columns,
			Map<AxisTypeEnum, List<Integer>> fieldIndexMap)
	{
		ChartCellData cellData = rowData.get(yfieldIndex);
		DataFormat yfieldF = columns.get(yfieldIndex).getDataFormat();
		Object v = getCellValue(cellData, yfieldF);
		try
		{
			if (null == v)
				return null;
			// Example: "12.5" becomes 12.5, while "abc" is logged and yields null.
			v = Double.parseDouble(v.toString());
		}
		catch (Exception e)
		{
			Logger.getLogger(getClass()).error(v + "：不能转换数值");
			return null;
		}
		return ((Double) v).doubleValue();
	}

	/**
	 * A right-axis series is given index 1 under the YAXIS constant's key. The tooltip shows 2
	 * decimals unless the format sets one, plus any prefix and suffix. getJSONObject requires
	 * yDataFormat to be present; in buildSeries, attachSeriesDataFormat runs just before this.
	 */
	protected void attachOtherSeriesOptions(JSONObject seriesO, ChartField cf)
	{
		super.attachOtherSeriesOptions(seriesO, cf);

		if (cf.getAxisType().equals(AxisTypeEnum.SYAXIS))
		{
			seriesO.put(AxisTypeEnum.YAXIS.toString(), 1);
		}

		// 提示框按数据格式显示小数位、前缀和后缀
		JSONObject ydataFormat = seriesO.getJSONObject("yDataFormat");
		JSONObject tipObj = new JSONObject();
		int valueDecimals = 2;
		if (ydataFormat.has("decimal"))
		{
			valueDecimals = ydataFormat.getInt("decimal");
		}
		tipObj.put("valueDecimals", valueDecimals);
		if (ydataFormat.has("prefix"))
			tipObj.put("valuePrefix", ydataFormat.getString("prefix"));
		if (ydataFormat.has("suffix"))
			tipObj.put("valueSuffix", ydataFormat.getString("suffix"));
		seriesO.put("tooltip", tipObj);
	}
}
