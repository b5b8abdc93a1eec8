/*
 * Builds ECharts tree options from rows that pair a parent name with a child name, plus an
 * optional value column. processAxis drops the axis keys, and processSeries first collects the
 * nodes and parent-to-child links in first-seen order. It then treats every node never named as a
 * child as a root and expands each root recursively. The resulting single "tree" series replaces
 * chartOptions' series.
 */
package quararix.chart.optionsbuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.data.DataFormat;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.EChartsChartTypeEnum;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * EChart 树图Options构建器类：父节点、子节点（和可选的值）的行构成一棵树
 */
public class EChartsTreeOptionsBuilder extends EChartsOptionsBuilder {

	@Override
	public boolean accept(String chartType) {
		return EChartsChartTypeEnum.TREE.toString().equals(chartType);
	}

	@Override
	protected void processAxis(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		// A tree chart has no axes, so any axis options already present are removed.
		chartOptions.remove("xAxis");
		chartOptions.remove("yAxis");
		chartOptions.remove("syAxis");
	}

	@Override
	protected void processSeries(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		List<Integer> parentIndexs = fieldIndexs.get(AxisTypeEnum.PARENTNODE);
		List<Integer> subIndexs = fieldIndexs.get(AxisTypeEnum.SUBNODE);
		// Without rows or without both a parent and a child column, the method returns and leaves
		// any existing series as they are.
		if (data == null || data.getRowsCount() == 0 || parentIndexs == null || parentIndexs.size() == 0 || subIndexs == null || subIndexs.size() == 0) {
			return;
		}
		List<Integer> valueIndexs = fieldIndexs.get(AxisTypeEnum.VALUE);
		// Only the first value column is used, and further ones are ignored.
		Integer valueIndex = valueIndexs == null || valueIndexs.size() == 0 ? null : valueIndexs.get(0);
		List<ChartDataField> columns = data.getFields();
		int parentIndex = parentIndexs.get(0);
		int subIndex = subIndexs.get(0);

		// 节点名 -> 节点（不含子节点），节点名 -> 子节点名
		Map<String, JSONObject> nodes = new LinkedHashMap<String, JSONObject>();
		Map<String, List<String>> children = new LinkedHashMap<String, List<String>>();
		Set<String> subNames = new HashSet<String>();
		for (int i = 0; i < data.getRowsCount(); i++) {
			List<ChartCellData> row = data.getRowData(i);
			String parentName = getCellDisplayValue(row.get(parentIndex), columns.get(parentIndex).getDataFormat());
			String subName = getCellDisplayValue(row.get(subIndex), columns.get(subIndex).getDataFormat());
			// Rows without a child name add nothing; a row with a child but no parent still
			// creates that node as a root candidate.
			if (subName == null) {
				continue;
			}
			JSONObject node = getTreeNode(nodes, children, subName);
			// If a name appears as a child in several rows, the last row's index and value
			// overwrite the earlier ones.
			node.put("rowIndex", i);
			if (valueIndex != null) {
				DataFormat format = columns.get(valueIndex).getDataFormat();
				Object value = getCellValue(row.get(valueIndex), format);
				String displayValue = getCellDisplayValue(row.get(valueIndex), format);
				node.put("value", value == null ? "-" : value);
				node.put("displayValue", displayValue == null ? "-" : displayValue);
			}
			// A null parent or a node naming itself as parent adds no link, so the node stays a
			// root candidate.
			if (parentName != null && !parentName.equals(subName)) {
				getTreeNode(nodes, children, parentName);
				// Repeated parent-child rows add the link only once, so the child appears once
				// under that parent.
				if (!children.get(parentName).contains(subName)) {
					children.get(parentName).add(subName);
				}
				subNames.add(subName);
			}
		}

		JSONArray roots = new JSONArray();
		for (String name : nodes.keySet()) {
			// For rows (A,B), (A,C) and (B,D), only A is never a child, so the output is A with
			// children B, which holds D, and C. Nodes reachable only through a cycle are all
			// children, so no root is built for them.
			if (!subNames.contains(name)) {
				roots.put(buildTree(name, nodes, children, new HashSet<String>()));
			}
		}
		JSONObject seriesO = new JSONObject();
		seriesO.put("type", "tree");
		if (valueIndex != null) {
			seriesO.put("fieldFormat", JSONObject.fromBean(columns.get(valueIndex).getDataFormat()));
		}
		seriesO.put("data", roots);
		List<JSONObject> series = new ArrayList<JSONObject>();
		series.add(seriesO);
		chartOptions.put("series", series);
	}

	/**
	 * Creates the node and its empty child list together, so children.get never returns null for a
	 * known name.
	 */
	private JSONObject getTreeNode(Map<String, JSONObject> nodes, Map<String, List<String>> children, String name) {
		JSONObject node = nodes.get(name);
		if (node == null) {
			node = new JSONObject();
			node.put("name", name);
			nodes.put(name, node);
			children.put(name, new ArrayList<String>());
		}
		return node;
	}

	private JSONObject buildTree(String name, Map<String, JSONObject> nodes, Map<String, List<String>> children, Set<String> path) {
		// Works on a copy made through a JSON text round trip, so adding "children" leaves the
		// stored node unchanged.
		JSONObject node = JSONObject.fromString(nodes.get(name).toString());
		path.add(name);
		JSONArray childNodes = new JSONArray();
		for (String child : children.get(name)) {
			// The path holds the current chain of ancestors, so a child already on it is skipped
			// and a cycle ends there.
			if (!path.contains(child)) {
				childNodes.put(buildTree(child, nodes, children, path));
			}
		}
		// Removing the name after its subtree is built lets the same node appear again under a
		// different parent.
		path.remove(name);
		if (childNodes.length() > 0) {
			node.put("children", childNodes);
		}
		return node;
	}
}
