/*
 * Supplies shared helpers for chart option builders: converting cell values to the type their
 * DataFormat declares, formatting them for labels, zero-filling empty cells, sorting rows and
 * cutting them to a leading count, and grouping field columns by axis type. It also Base64-tags
 * strings and merges a JSON "other" string into chart options. The row helpers change the
 * BaseChartData passed in rather than returning new data. topN keeps the leading rows, so its
 * result depends on whether sortData ran first.
 */
package quararix.chart.optionsbuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.data.DataFormat;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartField;
import quararix.chart.sort.ComparatorRowData;
import quararix.chart.sort.OrderType;
import quararix.chart.util.ChartUtil;
import net.sf.json.JSONObject;
import quararix.util.StringUtil;
import quararix.util.ValueType;

import java.util.Base64;

public abstract class AbstractOptionsBuilder implements
		IChartOptionsBuilder {

	protected static final Logger LOG = Logger
			.getLogger(AbstractOptionsBuilder.class);

	/**
	 * The MIME encoder splits its output into lines joined by CRLF, and filterBASE64Str removes
	 * those breaks.
	 */
	protected static Base64.Encoder encoder = Base64.getMimeEncoder();
	protected static String encoding = "UTF-8";

	protected static final String CHARTID = "chartId";
	protected static final String DATASET = "dataset";
	protected static final String CATEGORIES = "categories";
	protected static final String CHART_EXT = "chartExt";
	protected static final String CHART_EXT_DATAPROCESSING = "dataProcessing";

	/**
	 * Null or empty input is returned as is. Otherwise the result is "base64:" followed by
	 * unbroken UTF-8 Base64 text, or the original string if encoding throws.
	 */
	public static String getBASE64Str(String originStr) {
		if (!StringUtil.isNullOrEmpty(originStr)) {
			try {
				return "base64:" + filterBASE64Str(encoder.encodeToString(originStr.getBytes(encoding)));
			} catch (Exception e) {
				return originStr;
			}
		}
		return originStr;
	}
	
	public static String filterBASE64Str(String encodedStr){
		return encodedStr.replace("\r\n", "");
	}

	/**
	 * A null value, a null format or the string "null" gives null. An empty string gives null for
	 * numeric and date types but stays "" for others. Numbers are parsed through Double, so "3.7"
	 * becomes 3 under INTEGER. Text that does not parse is returned unchanged.
	 */
	protected final Object getCellValue(ChartCellData cellData,
			DataFormat dataFormat) {
		Object v = cellData.getValue();
		if (v == null || dataFormat == null || "null".equals(v))
			return null;
		ValueType vtype = dataFormat.getType();
		if ("".equals(v)) {
			switch (vtype) {
			case INTEGER:
			case LONG:
			case DOUBLE:
			case DATE:
			case DATETIME:
			case TIME:
				return null;
			default:
				break;
			}
		}
		switch (vtype) {
		case INTEGER:
			if (v instanceof Integer)
				return (Integer) v;
			try {
				return Double.valueOf(v.toString()).intValue();
			} catch (NumberFormatException e) {
				return v;
			}
		case LONG:
			if (v instanceof Long)
				return (Long) v;
			try {
				return Double.valueOf(v.toString()).longValue();
			} catch (NumberFormatException e) {
				return v;
			}
		case DOUBLE:
			if (v instanceof Double)
				return (Double) v;
			try {
				return Double.valueOf(v.toString());
			} catch (NumberFormatException e) {
				return v;
			}
		case DATE:
		case DATETIME:
		case TIME:
			// A Date becomes epoch milliseconds plus the raw GMT+8 offset, so the epoch itself
			// becomes 28,800,000. A non-Date value falls through to default unchanged.
			if (v instanceof java.util.Date) {
				java.util.Date d = (java.util.Date) v;
				long date = d.getTime();
				date += (long) java.util.TimeZone.getTimeZone("GMT+8")
						.getRawOffset();
				return date;
			}
		default:
			return v;
		}
	}

	/**
	 * Sets each listed column to 0 in place when the cell is missing, null, "null" or empty, so
	 * the rows must allow set. Null or empty data returns early.
	 */
	protected final void nullAsZero(BaseChartData chartData,
			List<Integer> fieldsIndex) {
		if (chartData == null || chartData.getRowsCount() <= 0
				|| fieldsIndex.size() <= 0)
			return;
		for (List<ChartCellData> r : chartData.getData()) {
			for (int i = 0; i < fieldsIndex.size(); i++) {
				ChartCellData d = r.get(fieldsIndex.get(i));
				if (d == null) {
					d = new ChartCellData();
					d.setValue(0);
					r.set(fieldsIndex.get(i), d);
				} else if (d.getValue() == null || "null".equals(d.getValue())
						|| "".equals(d.getValue())) {
					d.setValue(0);
				}
			}
		}
	}

	/**
	 * With 10 rows, topN 3 keeps rows 0-2 and topN 20 keeps all 10; zero or below changes nothing.
	 * The stored list is a subList view of the old one.
	 */
	protected final void topN(Integer topN, BaseChartData chartData) {
		int dataSize = chartData.getData().size();

		if (topN <= 0) {
			return;
		} else {
			if (topN > dataSize) {
				topN = dataSize;
			}
		}

		List<List<ChartCellData>> data = chartData.getData().subList(0, topN);
		chartData.setData(data);
	}

	protected final void sortData(String sortField, String sortType,
			BaseChartData chartData) {
		if (chartData == null || chartData.getData() == null
				|| chartData.getData().size() == 0) {
			return;
		}
		// A null or empty sortField leaves the order untouched. sortType is upper-cased and must
		// name an OrderType constant, or valueOf throws. Collections.sort keeps ties in their
		// order.
		if (null != sortField && !sortField.equals("")) {
			int sortingFieldIndex = chartData.getColumnIndexById(sortField);

			Comparator<List<ChartCellData>> comparator = new ComparatorRowData(
					sortingFieldIndex, OrderType.valueOf(sortType.toUpperCase()));
			Collections.sort(chartData.getData(), comparator);
		}
	}
	
	protected boolean dataFieldsIsEmpty(BaseChartData data) {
		if(data == null || data.getFields() == null || data.getFields().size() == 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Gives null for a null or empty list, but an empty list when no field matches.
	 */
	protected final List<ChartField> findFieldsByAxisType(AxisTypeEnum type, List<ChartField> fields){
		if(fields == null || fields.size() == 0){
			return null;
		}
		List<ChartField> tfields = new ArrayList<ChartField>();
		for(int i=0;i<fields.size();i++){
			if(fields.get(i).getAxisType().equals(type)){
				tfields.add(fields.get(i));
			}
		}
		return tfields;
	}

	/**
	 * Fields X on column 0 and Y on columns 2 and 3 give {XAXIS=[0], YAXIS=[2, 3]}. Ids with no
	 * column are skipped, and absent axis types have no key.
	 */
	protected final Map<AxisTypeEnum, List<Integer>> getFieldIndexs(
			List<ChartField> fields, BaseChartData data) {
		Map<AxisTypeEnum, List<Integer>> result = new HashMap<AxisTypeEnum, List<Integer>>();
		if (fields == null || dataFieldsIsEmpty(data)) {
			return result;
		}
		for (int i = 0; i < fields.size(); i++) {
			ChartField field = fields.get(i);
			int ci = data.getColumnIndexById(field.getId());
			if (ci >= 0) {
				AxisTypeEnum key = field.getAxisType();
				if (result.containsKey(key)) {
					result.get(key).add(ci);
				} else {
					List<Integer> fieldIndex = new ArrayList<Integer>();
					fieldIndex.add(ci);
					result.put(key, fieldIndex);
				}
			}
		}
		return result;
	}
	
	/**
	 * Empty labels are skipped, but the "_" depends only on position, so labels "" and "B" give
	 * "_B".
	 */
	protected final String getDisplayName(List<Integer> nameFields,
			List<ChartCellData> rowData, List<ChartDataField> columns) {
		StringBuilder sb = new StringBuilder();
		if (nameFields != null) {
			for (int i = 0; i < nameFields.size(); i++) {
				Integer colIndex = nameFields.get(i);
				String label = getCellDisplayValue(rowData.get(colIndex), columns.get(colIndex).getDataFormat());
				if (!StringUtil.isNullOrEmpty(label)){
					if (i > 0)
						sb.append("_");
					sb.append(label);
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Unlike getDisplayName, this ignores a stored display value. It formats the converted value
	 * and falls back to toString if formatting throws.
	 */
	protected final String getRealName(List<Integer> nameFields,
			List<ChartCellData> rowData, List<ChartDataField> columns) {
		StringBuilder sb = new StringBuilder();
		if (nameFields != null) {
			for (int i = 0; i < nameFields.size(); i++) {
				Integer colIndex = nameFields.get(i);
				Object v = getCellValue(rowData.get(colIndex), columns.get(colIndex).getDataFormat());
				String label = null;
				DataFormat dataFormat = columns.get(colIndex).getDataFormat();
				if(dataFormat == null){
					v = rowData.get(colIndex).getValue();
					if(v!=null && !"null".equals(v)){
						label = v.toString();
					}
				}else{
					try{
						label = dataFormat.format(v);
					}catch(Exception e){
						label = v.toString();
					}
				}
				if (!StringUtil.isNullOrEmpty(label)){
					if (i > 0)
						sb.append("_");
					sb.append(label);
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * A non-empty stored display value wins; otherwise the value is formatted or stringified.
	 */
	protected final String getCellDisplayValue(ChartCellData cellData, DataFormat dataFormat){
		if(cellData.getDisplayValue() != null && !cellData.getDisplayValue().equals("")){
			return cellData.getDisplayValue();
		}
		if(dataFormat == null){
			Object v = cellData.getValue();
			if(v == null || "null".equals(v)){
				return null;
			}
			return v.toString();
		}
		return dataFormat.format(cellData.getValue());
	}
	
	protected JSONObject processOtherOptions(JSONObject chartOptions) {
		return processOtherOptions(chartOptions, true);
	}
	
	/**
	 * An absent or empty "other" entry parses as an empty object before the merge.
	 */
	protected JSONObject processOtherOptions(JSONObject chartOptions, boolean needRemove){
		String other = chartOptions.optString("other");
		if(needRemove){
			chartOptions.remove("other");
		}
		if(StringUtil.isNullOrEmpty(other)){
			other = "{}";
		}
		JSONObject otherOptions = JSONObject.fromString(other);
		return ChartUtil.processOptions(chartOptions, otherOptions, true);
	}

}
