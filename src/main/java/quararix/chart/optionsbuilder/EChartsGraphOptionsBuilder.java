/*
 * Builds ECharts graph (relationship) options. Each link-source field, paired by position with a
 * link-target field and an optional link-name field, yields one graph series. Its nodes are the
 * distinct source and target cell texts, and each row with a non-null target adds one link. Series
 * settings come from the matching field's series options, else the "graph" option, and categories
 * come from the source and target type columns. Numeric node values feed a min/max shared by all
 * series that drives a hidden visualMap sizing the symbols.
 */
package quararix.chart.optionsbuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.data.DataFormat;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.ChartField;
import quararix.chart.define.EChartsChartTypeEnum;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.util.StringUtil;

/**
 * EChart 关系图Options构建器类
 * 
 */
public class EChartsGraphOptionsBuilder extends EChartsOptionsBuilder
{
	@Override
	public boolean accept(String chartType)
	{
		// Accepts only the GRAPH chart type string; a null argument returns false.
		if (EChartsChartTypeEnum.GRAPH.toString().equals(chartType))
			return true;
		return false;
	}

	/**
	 * 处理Series参数选项
	 * 
	 * @param chartOptions
	 * @param data
	 * @param fieldIndexs
	 */
	@Override
	protected void processSeries(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {

		List<ChartField> fields = chartDefine.getChartFields();
		if (data == null || data.getRowsCount() == 0 || fields == null || fields.size() == 0){
			return;
		}

		List<JSONObject> series = new ArrayList<JSONObject>();

		List<Integer> linkSourceIndexs = fieldIndexs.get(AxisTypeEnum.LINKSOURCE);
		List<Integer> linkTargetIndexs = fieldIndexs.get(AxisTypeEnum.LINKTARGET);
		List<Integer> linkIndexs = fieldIndexs.get(AxisTypeEnum.LINKNAME);
		List<Integer> sourceTypeIndexs = fieldIndexs.get(AxisTypeEnum.SOURCETYPE);
		List<Integer> targetTypeIndexs = fieldIndexs.get(AxisTypeEnum.TARGETTYPE);
		List<Integer> sourceValueIndexs = fieldIndexs.get(AxisTypeEnum.SLURCCEVALUE);
		List<Integer> targetValueIndexs = fieldIndexs.get(AxisTypeEnum.TARGETVALUE);
		// Without both source and target fields nothing is built, and chartOptions keeps its
		// existing series.
		if (linkSourceIndexs == null || linkSourceIndexs.size() == 0 || linkTargetIndexs == null || linkTargetIndexs.size() == 0)
			return;

		// When there is no link-name field, the localised "Relation" text serves as the series
		// name and as each link's name.
		boolean noLink = linkIndexs == null || linkIndexs.size() == 0;
		chartOptions.remove(AxisTypeEnum.XAXIS.getValue());
		chartOptions.remove(AxisTypeEnum.YAXIS.getValue());

		// NaN means no numeric node value has been seen; both bounds span every series.
		double min = Double.NaN;
		double max = Double.NaN;
		// After the loop this holds the last series' size setting, which the visualMap uses.
		JSONObject symbolSize = null;;
		 String relationName = StringUtil.getLanguageValue("Relation", null);
		 String classifyName =  StringUtil.getLanguageValue("Classification", null);
		for (int yi = 0; yi < linkSourceIndexs.size(); yi++) {

			JSONObject seriesO = null;
			ChartDataField cdf = null;
			// linkIndexs is indexed by yi, so it needs at least as many entries as
			// linkSourceIndexs. If several fields match, the last one with series options wins.
			if (!noLink) {
				cdf = data.getFields().get(linkIndexs.get(yi));
				for (ChartField field : chartDefine.getChartFields()) {
					if (field.getId().equals(cdf.getId()) && field.getSeriesOptions() != null) {
						seriesO = JSONObject.fromBean(field.getSeriesOptions());
					}
				}
			}
			if (seriesO == null)
				seriesO = chartOptions.optJSONObject("graph");
			if (seriesO == null)
				seriesO = new JSONObject();
			// 处理symbolSize,如果是maxSize
			symbolSize = seriesO.optJSONObject("symbolSize");
			Object sio = seriesO.opt("symbolSize");
			// An integer size N becomes the range min N/2 (integer division) to max N, so 25 gives
			// 12..25; an object symbolSize is used as it is.
			if (sio != null && sio instanceof Integer) {
				// 数值型symbolSize转为min/max范围
				symbolSize = new JSONObject();
				symbolSize.put("min", (Integer) sio / 2);
				symbolSize.put("max", sio);
			}
			if (!seriesO.has("layout"))
				seriesO.put("layout", "force");
			// Sets the {b} label formatter in both the normal and emphasis styles.
			processFormatter(seriesO);
			seriesO.put("type", "graph");
			if (cdf != null)
				seriesO.put("fieldFormat", JSONObject.fromBean(cdf.getDataFormat()));
			String seriesName = cdf == null ? relationName : cdf.getAlias();
			seriesO.put("name", seriesName);

			List<ChartDataField> columns = data.getFields();
			List<String> categories = null;
			List<JSONObject> categoriesObject = new ArrayList<JSONObject>();
			Map<String, Integer> categoriesIndex = new HashMap<String, Integer>();
			// Category indexes follow first appearance, source types before target types, so
			// sources A,B and targets B,C give A=0, B=1, C=2.
			if (sourceTypeIndexs != null && sourceTypeIndexs.size() > 0) {
				categories = getCategoriesData(sourceTypeIndexs, data, columns);
				for (String name : categories) {
					if (categoriesIndex.containsKey(name))
						continue;
					JSONObject categoriesObj = new JSONObject();
					categoriesObj.put("name", name);
					categoriesObject.add(categoriesObj);
					categoriesIndex.put(name, categoriesIndex.size());
				}
			}
			if (targetTypeIndexs != null && targetTypeIndexs.size() > 0) {
				categories = getCategoriesData(targetTypeIndexs, data, columns);
				for (String name : categories) {
					if (categoriesIndex.containsKey(name))
						continue;
					JSONObject categoriesObj = new JSONObject();
					categoriesObj.put("name", name);
					categoriesObject.add(categoriesObj);
					categoriesIndex.put(name, categoriesIndex.size());
				}
			}
			// With no type names, a single "Relation" category takes index 0.
			if (categoriesObject.size() == 0) {
				JSONObject categoriesObj = new JSONObject();
				categoriesObj.put("name", relationName);
				categoriesObject.add(categoriesObj);
				categoriesIndex.put(relationName, categoriesIndex.size());
			}

			seriesO.put("categories", categoriesObject);

			Integer sourceIndex = linkSourceIndexs.get(yi);
			Integer targetIndex = linkTargetIndexs.get(yi);

			List<JSONObject> links = new ArrayList<JSONObject>();
			Map<String, JSONObject> nodes = new HashMap<String, JSONObject>();
			int i = 0;
			// The first pass makes one node per distinct source text, and the first row wins.
			// rowIndex records that row's position, and value is the source-value cell, or the
			// name text when no such column exists.
			for (List<ChartCellData> row : data.getData()) {
				String sourceValue = getCellStringValue(sourceIndex, row, columns);
				if (!nodes.containsKey(sourceValue)) {
					JSONObject node = new JSONObject();
					nodes.put(sourceValue, node);
					node.put("name", sourceValue);
					// Only the first source-value index is used.
					Object cellValue = sourceValueIndexs == null ? sourceValue : getCellValue(row.get(sourceValueIndexs.get(0)), columns.get(sourceValueIndexs.get(0)).getDataFormat());
					if (cellValue instanceof Number) {
						if (Double.isNaN(min) || ((Number) cellValue).doubleValue() < min)
							min = ((Number) cellValue).doubleValue();
						if (Double.isNaN(max) || ((Number) cellValue).doubleValue() > max)
							max = ((Number) cellValue).doubleValue();
					}
					DataFormat yformat = columns.get(sourceIndex).getDataFormat();
					String disYV = getCellDisplayValue(row.get(sourceIndex), yformat);
					node.put("displayValue", disYV == null ? "-" : disYV);
					node.put("value", cellValue);
					node.put("rowIndex", i);
					String type =  sourceTypeIndexs==null ? relationName : getCellStringValue(sourceTypeIndexs.get(0),row, columns);
					node.put("category", categoriesIndex.get(type));
				}
				i++;

			}
			// The second pass adds target nodes not yet seen, without rowIndex, and one link per
			// row with a non-null target. Repeated source-target pairs therefore give repeated
			// links.
			for (List<ChartCellData> row : data.getData()) {

				String sourceValue = getCellStringValue(sourceIndex, row, columns);
				String targetValue = getCellStringValue(targetIndex, row, columns);
				if (targetValue != null && !nodes.containsKey(targetValue)) {
					JSONObject node = new JSONObject();
					nodes.put(targetValue, node);
					node.put("name", targetValue);
					Object cellValue = targetValueIndexs == null ? targetValue : getCellValue(row.get(targetValueIndexs.get(0)), columns.get(targetValueIndexs.get(0)).getDataFormat());
					if (cellValue instanceof Number) {
						if (Double.isNaN(min) || ((Number) cellValue).doubleValue() < min)
							min = ((Number) cellValue).doubleValue();
						if (Double.isNaN(max) || ((Number) cellValue).doubleValue() > max)
							max = ((Number) cellValue).doubleValue();
					}
					DataFormat yformat = columns.get(targetIndex).getDataFormat();
					String disYV = getCellDisplayValue(row.get(targetIndex), yformat);
					node.put("displayValue", disYV == null ? "-" : disYV);
					node.put("value", cellValue);
					String type =  targetTypeIndexs==null ? relationName : getCellStringValue(targetTypeIndexs.get(0),row, columns);
					node.put("category", categoriesIndex.get(type));
				}
			    if (targetValue != null ){
					JSONObject link = new JSONObject();
					 link.put("source", sourceValue);
					 link.put("target", targetValue);
					 // The link name comes from the link-name column of this series, else
					 // "Relation".
					 String linkName = noLink ? relationName : getCellStringValue(linkIndexs.get(yi), row, columns);
					 link.put("displayValue", linkName);
					 link.put("value", linkName);
					 links.add(link);
				}
			}
			// Nodes are kept in a HashMap, so node order need not follow row order.
			seriesO.put("data", nodes.values());
			seriesO.put("links", links);

			series.add(seriesO);
			
			// Legend data becomes this series' category names, so with several series the last one
			// wins.
			JSONObject legend = chartOptions.optJSONObject("legend");
			if(legend != null)
					legend.put("data", categoriesIndex.keySet());

		}
		// The graph defaults are already copied into the series, so the key is removed.
		chartOptions.remove("graph");
		if (series != null && series.size() > 0)
			chartOptions.put("series", series);

		// A visualMap is added only when a value column exists, at least one numeric value was
		// seen and none is configured. It maps dimension 0 between min and max to symbol sizes.
		if ((sourceValueIndexs != null || targetValueIndexs != null) && !Double.isNaN(max) && !Double.isNaN(min) && !chartOptions.has("visualMap")) {
			JSONObject visualMap = new JSONObject();
			chartOptions.put("visualMap", visualMap);
			visualMap.put("dimension", 0);
			visualMap.put("max", max);
			visualMap.put("min", min);
			visualMap.put("precision", 0.01);
			visualMap.put("show", false);

			JSONObject inRange = new JSONObject();
			visualMap.put("inRange", inRange);

			JSONArray symbolSizeArray = new JSONArray();

			if (symbolSize == null) {
				symbolSizeArray.put(10);
				symbolSizeArray.put(30);
			} else {
				// symbolSize must hold numeric min and max keys here.
				double maxSize = symbolSize.getDouble("max");
				double minSize = symbolSize.getDouble("min");
				symbolSizeArray.put(minSize);
				symbolSizeArray.put(maxSize);
			}
			inRange.put("symbolSize", symbolSizeArray);
		}
	}

	/**
	 * Creates any missing itemStyle, normal, emphasis and label objects, then overwrites both
	 * formatters.
	 */
	private void processFormatter(JSONObject seriesO) {
		JSONObject itemStyle = seriesO.optJSONObject("itemStyle");
		if (itemStyle == null) {
			itemStyle = new JSONObject();
			seriesO.put("itemStyle", itemStyle);
		}
		JSONObject emphasis = itemStyle.optJSONObject("emphasis");
		if (emphasis == null) {
			emphasis = new JSONObject();
			itemStyle.put("emphasis", emphasis);
		}
		JSONObject label = emphasis.optJSONObject("label");
		if (label == null) {
			label = new JSONObject();
			emphasis.put("label", label);
		}
		label.put("formatter", "{b}");
		JSONObject normal = itemStyle.optJSONObject("normal");
		if (normal == null) {
			normal = new JSONObject();
			itemStyle.put("normal", normal);
		}
		label = normal.optJSONObject("label");
		if (label == null) {
			label = new JSONObject();
			normal.put("label", label);
		}
		label.put("formatter", "{b}");

	}

	/**
	 * Counts the rows naming the node as source or target, starting from 1, so a node found in two
	 * rows gives 3.
	 */
	protected Double getNodeValue(BaseChartData data, String nodeName, List<ChartDataField> columns, int sourceIndex, int targetIndex) {
		double count = 1;
		for (List<ChartCellData> row : data.getData()) {
			String sourceName = getCellStringValue(sourceIndex, row, columns);
			String targetName = getCellStringValue(targetIndex, row, columns);
			if (nodeName.equals(sourceName) || nodeName.equals(targetName))
				count++;
		}
		return count;
	}

	/**
	 * A null column index gives an empty string; otherwise the cell's formatted display text is
	 * returned.
	 */
	protected final String getCellStringValue(Integer colIndex, List<ChartCellData> rowData, List<ChartDataField> columns)
	{
		String label = "";
		if (colIndex != null)
		{
			label = getCellDisplayValue(rowData.get(colIndex), columns.get(colIndex).getDataFormat());
		}
		return label;
	}

	/**
	 * Collects display names from getDisplayName for each row, without duplicates, in first-seen
	 * row order.
	 */
	protected List<String> getCategoriesData(List<Integer> sourceTypeIndexs, BaseChartData data, List<ChartDataField> columns)
	{
		Set<String> categories = new LinkedHashSet<String>();
		for (List<ChartCellData> row : data.getData())
		{
			String xlabel = getDisplayName(sourceTypeIndexs, row, columns);
			categories.add(xlabel);
		}
		return new ArrayList<String>(categories);
	}

}
