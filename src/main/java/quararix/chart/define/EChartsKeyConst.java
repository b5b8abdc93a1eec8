/*
 * Holds JSON key names as constants in a class with a private constructor, so it is never
 * instantiated.
 */
package quararix.chart.define;

public final class EChartsKeyConst {

	private EChartsKeyConst() {
	}

	public static final String NAME = "name";

	public static final String DATA = "data";

	public static final String ITEMSTYLES = "itemStyle";

	public static final String MIN = "min";
	public static final String MAX = "max";

	public static final String SORT = "sort";

	public static final String CATEGORIES = "categories";

	public static final String LINKS = "links";

	public static final String SOURCE = "source";

	public static final String TARGET = "target";

	/**
	 * LINK_NAME has the same text as NAME, so both refer to one key in whichever object they are
	 * used on.
	 */
	public static final String LINK_NAME = "name";

	public static final String LINK_WIDTH = "width";
}
