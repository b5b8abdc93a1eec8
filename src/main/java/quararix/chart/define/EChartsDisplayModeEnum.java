/*
 * Names the display variants of bar, line, pie and scatter charts by their stored strings, with a
 * lookup from string back to constant.
 */
package quararix.chart.define;

public enum EChartsDisplayModeEnum {
	NORMAL_BAR("normal_bar"), STACK_BAR("stack_bar"), HORIZONTAL_BAR("horizontal_bar"), STACK_HORIZONTAL_BAR("stack_horizontal_bar"), WATER_FALL("waterfall"), NORMAL_LINE("normal_line"), NORMAL_AREA_LINE("normal_area_line"), STACK_AREA_LINE("stack_area_line"), NORMAL_PIE("normal_pie"), STANDARD_RING_PIE("standard_ring_pie"), NEST_PIE("nest_pie"), RING_PIE("ring_pie"), ROSE_PIE("rose_pie"), SCATTER("scatter"), SCATTER3D("scatter3D"), SCATTER_BUBBLE("scatter_bubble");
	private final String value;

	private EChartsDisplayModeEnum(String value) {
		this.value = value;
	}

	public String toString() {
		return this.value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Scans all constants for an exact, case-sensitive match and returns null when nothing
	 * matches. For example, "waterfall" gives WATER_FALL and "Waterfall" gives null.
	 */
	public static EChartsDisplayModeEnum parseValue(String value) {
		for (EChartsDisplayModeEnum type : EChartsDisplayModeEnum.values()) {
			if (type.value.equals(value))
				return type;
		}
		return null;
	}
}
