/*
 * Supplies built-in map areas as rows of id, title, parent id and SVG path, split into a root
 * level and two child levels. Each call returns new arrays.
 */
package quararix.chart.util;

/**
 * 内置的SVG地图区域：{ id, 标题, 父id, SVG文件（相对/vision/，无地图为" "） }
 */
public final class MapsSvgInit {

	private MapsSvgInit() {

	}

	public static Object[][] getRootNode() {
		return new Object[][] { { "china", "中国", "_root", "maps/china.svg" } };
	}

	public static Object[][] getChildNode() {
		return new Object[][] { { "beijing", "北京", "china", "maps/beijing.svg" }, { "shanghai", "上海", "china", " " } };
	}

	public static Object[][] getChildNode2() {
		return new Object[][] { { "haidian", "海淀", "beijing", " " }, { "chaoyang", "朝阳", "beijing", " " } };
	}
}
