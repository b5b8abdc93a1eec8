/*
 * Thin service over the MapArea DAO that creates, updates, deletes and lists map areas with title,
 * parent, svg, refId and swf fields, returning the DAO's results directly, with no cache or name
 * index.
 */
package quararix.chart.maparea;

import java.util.List;

import quararix.chart.repository.ChartDAOFactory;
import quararix.chart.repository.MapArea;
import quararix.framework.IModule;

public class MapAreaService implements IModule {

	private static MapAreaService instance = null;

	/**
	 * Created on the first call and reused afterwards.
	 */
	public static MapAreaService getInstance() {

		if (instance == null) {
			instance = new MapAreaService();
		}
		return instance;
	}

	protected MapAreaService() {
	}

	@Override
	public void activate() {
	}

	public void createMapArea(String id, String title, String parentId, String svg, String refId, String swf) {
		MapArea area = new MapArea();
		area.setId(id);
		area.setTitle(title);
		area.setParentId(parentId);
		area.setRefId(refId);
		area.setSvg(svg);
		area.setSwf(swf);
		ChartDAOFactory.getMapAreaDAO().save(area);
	}

	/**
	 * Expects the id to exist; the id itself is never changed.
	 */
	public void updateMapArea(String id, String title, String parentId, String svg, String refId, String swf) {
		MapArea area = ChartDAOFactory.getMapAreaDAO().load(id);
		area.setTitle(title);
		area.setParentId(parentId);
		area.setRefId(refId);
		area.setSvg(svg);
		area.setSwf(swf);
		ChartDAOFactory.getMapAreaDAO().update(area);
	}

	public List<MapArea> getRoots() {
		return ChartDAOFactory.getMapAreaDAO().getRoots();
	}

	public List<MapArea> getHasMapMapAreas() {
		return ChartDAOFactory.getMapAreaDAO().getHasMapMapAreas();
	}

	public List<MapArea> getAllMapAreas() {
		return ChartDAOFactory.getMapAreaDAO().findAll();
	}

	public List<MapArea> getHasMapChildMapAreas(String parentId) {
		return ChartDAOFactory.getMapAreaDAO().getHasMapChildMapAreas(parentId);
	}

	public List<MapArea> getChildMapAreas(String parentId) {
		return ChartDAOFactory.getMapAreaDAO().getChildMapAreas(parentId);
	}

	public MapArea getMapAreaById(String id) {
		return ChartDAOFactory.getMapAreaDAO().load(id);
	}

	/**
	 * Recurses into children before deleting the area itself, so a subtree is removed from the
	 * leaves up.
	 */
	public void deleteMapArea(String id) {
		MapArea mapArea = getMapAreaById(id);
		if (mapArea != null) {
			for (MapArea area : getChildMapAreas(id)) {
				deleteMapArea(area.getId());
			}
		}
		ChartDAOFactory.getMapAreaDAO().delete(mapArea);
	}
}
