/*
 * Maps each axis or field role to the exact string used in chart definitions. getValue and
 * toString both return that string, and getAxisTypeByValue turns the string back into a constant.
 */
package quararix.chart.define;

public enum AxisTypeEnum {
	CATEGORIES("categories"), INNERCATEGORIES("innerCategories"), SERIES("series"), YAXIS("yAxis"), ZAXIS("zAxis"),
	NAME("name"), SYAXIS("syAxis"), AREAID("areaId"), VALUE("value"), XAXIS("xAxis"),
	LINKSOURCE("linkSource"), LINKTARGET("linkTarget"), LINKNAME("linkName"), SOURCETYPE("sourceType"),
	TARGETTYPE("targetType"), SLURCCEVALUE("sourceValue"), TARGETVALUE("targetValue"),
	// 飞线图参数
	STARTAREAID("startAreaId"), XAXIS3D("xAxis3D"), YAXIS3D("yAxis3D"), ZAXIS3D("zAxis3D"),
	SYMBOLSIZE("symbolSize"), ENDAREAID("endAreaId"),
	// 关系图/矩阵树图
	SUBNODE("subNode"), PARENTNODE("parentNode"), STARTAREA("startArea"), ENDAREA("endArea");
	private final String value;

	private AxisTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return this.value;
	}

	/**
	 * Scans every constant for an exact, case-sensitive match and returns null for null or unknown
	 * text. For example, "yAxis" gives YAXIS but "yaxis" gives null; ChartDefine stores that null
	 * as a field's axis type.
	 */
	public static AxisTypeEnum getAxisTypeByValue(String value) {
		for (AxisTypeEnum t : AxisTypeEnum.values()) {
			if (t.getValue().equals(value)) {
				return t;
			}
		}
		return null;
	}
}
