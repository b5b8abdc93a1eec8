/*
 * Supplies metadata reference information for chart color, theme, map interval color and map area
 * catalog elements and their folders. accept decides which element types are handled. getResource
 * builds a RefResource from an empty reference id list, the element's stored content and its full
 * catalog path.
 */
package quararix.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import quararix.catalogtree.ICatalogElement;
import quararix.chart.repository.ChartColors;
import quararix.chart.repository.ChartDAOFactory;
import quararix.chart.repository.ChartThemes;
import quararix.chart.repository.MapIntervalColors;
import quararix.metadata.IReference;
import quararix.metadata.assist.RefResource;
import quararix.util.CatalogElementType;

/**
 * 元数据关系处理
 */
public class ChartReference implements IReference {

	@Override
    public boolean accept(String type) {
		// Rebuilt on each call. It holds only enum constant names, so CatalogElementType.valueOf
		// in getResource cannot fail for a type that accept lets through.
		List<String> types=Arrays.asList(
				CatalogElementType.CHART_COLORS_SETTING.name(), 
				CatalogElementType.MAP_INTERVALCOLORS.name(), 
				CatalogElementType.MAPAREA_MANAGE.name(),
				CatalogElementType.CHART_THEMES.name(),
				CatalogElementType.CHART_COLORS.name(),
				CatalogElementType.MAP_INTERVALCOLOR.name(),
				CatalogElementType.CHART_THEME.name()				
				);
		return types.contains(type);
	}

	@Override
    public RefResource getResource(ICatalogElement catalog) {
		if(catalog != null && accept(catalog.getType())) {
			ChartService chartService = ChartService.getInstance();
			CatalogElementType elementType = CatalogElementType.valueOf(catalog.getType());			
			String id = catalog.getId();
			String path = chartService.getCatalogTreeModule().getCatalogElementFullPath(id);
			List<String> refIdList = new ArrayList<>();
			String content = null;
			
			// Only the three leaf types load content. Folder types and MAPAREA_MANAGE fall to
			// default and keep content null, as does a leaf whose DAO load returns null.
			switch(elementType) {
			case CHART_THEME:
				ChartThemes theme = (ChartThemes) ChartDAOFactory.getChartThemesDAO().load(id);
				if(theme != null)
					content = theme.getContent();
				break;
			case MAP_INTERVALCOLOR:
				MapIntervalColors mapColors = (MapIntervalColors) ChartDAOFactory.getMapIntervalColorsDAO().load(id);
				if(mapColors != null)
					content = mapColors.getConfigs();
				break;
			case CHART_COLORS:
				ChartColors chartColors = (ChartColors) ChartDAOFactory.getChartColorsDAO().load(id);
				if(chartColors != null)
					content = chartColors.getConfigs();
				break;
            default:
                break;
			}
			
			return new RefResource(refIdList, content, path);
		}
		return null;
    }

	public void resetObjectCache() {

    }
}
