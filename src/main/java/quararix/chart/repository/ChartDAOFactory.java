/*
 * Holds a single shared instance of each of five chart-related DAOs, all created when the class
 * loads, and hands them out through static getters. The private constructor keeps the class from
 * being instantiated, so callers reuse these instances.
 */
package quararix.chart.repository;

public final class ChartDAOFactory
{
	private ChartDAOFactory()
	{}
	
	private final static ChartColorsDAO CHART_COLORS_DAO = new ChartColorsDAO();
	private final static MapIntervalColorsDAO MAP_INTERVALCOLORS_DAO = new MapIntervalColorsDAO();
	private final static MapAreaDAO MAP_AREA_DAO = new MapAreaDAO();
	private final static ChartThemesDAO CHART_THEMES_DAO = new ChartThemesDAO();
	private final static GeoMapAreaDAO GEO_MAP_AREA_DAO = new GeoMapAreaDAO();
	
	public static ChartColorsDAO getChartColorsDAO()
	{
		return CHART_COLORS_DAO;
	}
	
	public static MapIntervalColorsDAO getMapIntervalColorsDAO()
	{
		return MAP_INTERVALCOLORS_DAO;
	}
	
	public static MapAreaDAO getMapAreaDAO()
	{
		return MAP_AREA_DAO;
	}
	
	public static ChartThemesDAO getChartThemesDAO()
	{
		return CHART_THEMES_DAO;
	}
	
	public static GeoMapAreaDAO getGeoMapAreaDao() {
		return GEO_MAP_AREA_DAO;
	}
}
