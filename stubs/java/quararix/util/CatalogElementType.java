package quararix.util;

/**
 * Stand-in for the BI server's catalog element types (the ones the chart module names).
 */
public enum CatalogElementType {
    CHART_COLORS, CHART_COLORS_SETTING, CHART_THEME, CHART_THEMES, MAP_INTERVALCOLOR, MAP_INTERVALCOLORS, MAPAREA_MANAGE
}
