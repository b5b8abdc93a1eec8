/*
 * Enumerates chart types by the string stored in a definition's chartType; toString and getValue
 * both return that string.
 */
package quararix.chart.define;

public enum ChartTypeEnum {
	SCATTER3D("scatter3D"), GAUGE("gauge"), AREA("area"), BAR("bar"), COLUMN("column"), LINE("line"), PIE("pie"), DONUT("donut"), RADAR("radar"), SCATTER("scatter"), BUBBLE("bubble"), WATERFALL("waterfall"), COMBINATION("combination"), DUALYCOMBINATION("dualYCombination"), STOCK("stock"), TRUE3DCOMBINATION("true3DCombination"), MAP("map"), AIRLINEMAP("airlinemap"), HOTMAP("hotmap"), FusionMap("fusionmap");

	private final String value;

	private ChartTypeEnum(String value) {
		this.value = value;
	}

	public String toString() {
		return this.value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Exact, case-sensitive match over all constants, returning null for null or unknown text. For
	 * example, "fusionmap" gives FusionMap.
	 */
	public static ChartTypeEnum parseValue(String value) {
		for (ChartTypeEnum type : ChartTypeEnum.values()) {
			if (type.value.equals(value))
				return type;
		}
		return null;
	}
}
