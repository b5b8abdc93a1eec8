/*
 * Creates, updates, deletes and reads geo map areas through the DAO, and after each write passes
 * the area to GeoMapAreaHelper.update so the name index and the cache of locale-adapted copies
 * follow the store. Read methods return those locale-adapted copies unless their name says
 * otherwise. createOrUpdateChildArea reads the parent's feature data, either from a file under
 * /vision/ for file type "0" or stored inline for type "1", and creates or updates one child area
 * per named feature.
 */
package quararix.chart.maparea;

import java.io.IOException;
import java.util.List;

import quararix.QuararixException;
import quararix.chart.ChartErrorCode;
import quararix.chart.repository.ChartDAOFactory;
import quararix.chart.repository.GeoMapArea;
import quararix.chart.repository.GeoMapAreaDAO;
import quararix.chart.repository.GeoMapAreaWithLanguage;
import quararix.chart.util.ChartHelper;
import quararix.framework.IModule;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.util.StringUtil;

public class GeoMapAreaService implements IModule {

	private static GeoMapAreaService instance = null;

	/**
	 * Created on the first call and reused afterwards.
	 */
	public static GeoMapAreaService getInstance() {

		if (instance == null) {
			instance = new GeoMapAreaService();
		}
		return instance;
	}

	protected GeoMapAreaService() {
	}

	@Override
	public void activate() {
	}

	/**
	 * Coordinates go through Double.parseDouble, so a null or non-numeric value throws before
	 * anything is saved; a null fileType throws at the equals call. Type "0" stores only the path
	 * and any other type stores only the content.
	 */
	public void createMapArea(String id, String name, String nameMap, String longitude, String latitude, String parentId, String filePath, String fileContent,
			String fileType) {
		GeoMapArea geo = new GeoMapArea();
		geo.setId(id);
		geo.setName(name);
		geo.setNameMap(nameMap);
		geo.setLongitude(Double.parseDouble(longitude));
		geo.setLatitude(Double.parseDouble(latitude));
		geo.setParentId(parentId);
		geo.setFileType(fileType);
		if (fileType.equals("0")) {
			geo.setFilePath(filePath);
		} else {
			geo.setFileContent(fileContent);
		}
		ChartDAOFactory.getGeoMapAreaDao().save(geo);
		GeoMapAreaHelper.update("ADD", geo);
	}

	/**
	 * Expects the id to exist. Path and content are both overwritten whatever the type, and the
	 * "ADD" update evicts the area's cached copies so they are rebuilt with the new name.
	 */
	public void updateMapArea(String id, String name, String nameMap, String longitude, String latitude, String parentId, String filePath, String fileContent,
			String fileType) {
		GeoMapArea geo = ChartDAOFactory.getGeoMapAreaDao().load(id);
		geo.setName(name);
		geo.setNameMap(nameMap);
		geo.setLongitude(Double.parseDouble(longitude));
		geo.setLatitude(Double.parseDouble(latitude));
		geo.setParentId(parentId);
		geo.setFileType(fileType);
		geo.setFilePath(filePath);
		geo.setFileContent(fileContent);
		ChartDAOFactory.getGeoMapAreaDao().update(geo);
		GeoMapAreaHelper.update("ADD", geo);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void createOrUpdateChildArea(String parentId) throws IOException {
		GeoMapAreaDAO mapAreaDao = ChartDAOFactory.getGeoMapAreaDao();
		String fileContent = null;
		GeoMapArea map = mapAreaDao.load(parentId);
		if (map == null) {
			throw new QuararixException(ChartErrorCode.CANNOT_FIND_MAP_AREA_BY_ID);
		}
		if ("0".equals(map.getFileType())) {
			// Any ".." segment, split on "/" or "\", rejects the path.
			if (!isRelativeWithinBase(map.getFilePath())) {
				throw new QuararixException(ChartErrorCode.MAP_DATA_FILE_ERROR);
			}
			String fileName = "/vision/" + map.getFilePath();
			try {
				fileContent = ChartHelper.getInstance().loadFile(fileName, false);
			} catch (Exception e) {
				throw new QuararixException(ChartErrorCode.MAP_DATA_FILE_ERROR);
			}
		} else if ("1".equals(map.getFileType())) {
			fileContent = map.getFileContent();
		} else {
			// Areas of any other file type have no feature data, so nothing is done.
			return;
		}
		if (StringUtil.isNullOrEmpty(fileContent)) {
			throw new QuararixException(ChartErrorCode.AREA_NO_MAP_DATA).setDetail(parentId);
		}
		// The content must be a JSON object with a "features" array.
		JSONObject jsonObj = JSONObject.fromString(fileContent);
		JSONArray features = jsonObj.getJSONArray("features");
		int len = features.length();
		for (int i = 0; i < len; i++) {
			JSONObject feature = features.getJSONObject(i);
			JSONObject properties = feature.optJSONObject("properties");
			// Features with no properties or no name are skipped.
			if (properties == null || properties.isNullObject()) {
				continue;
			}
			String name = properties.optString("name");
			if (StringUtil.isNullOrEmpty(name)) {
				continue;
			}
			// The id falls back from the feature's id to the properties' id and then to the name:
			// {"properties":{"name":"Foo"}} gives id "Foo".
			String id = feature.optString("id");
			if (StringUtil.isNullOrEmpty(id)) {
				id = properties.optString("id");
			}
			if (StringUtil.isNullOrEmpty(id)) {
				id = name;
			}
			// cp is read as [longitude, latitude]; without it both are 0.
			JSONArray cp = properties.optJSONArray("cp");
			double longitude = (cp != null) ? cp.getDouble(0) : 0;
			double latitude = (cp != null) ? cp.getDouble(1) : 0;
			// With no area under this id, a child of the same parent with exactly this name is
			// reused and only its coordinates change; otherwise a type "2" area is created whose
			// nameMap lists both id and name, or just the name when they are equal.
			GeoMapArea mapArea = mapAreaDao.load(id);
			if (mapArea == null) {
				List<GeoMapArea> childMapAreas = mapAreaDao.getChildMapAreas(parentId);
				for (GeoMapArea a : childMapAreas) {
					if (name.equals(a.getName())) {
						mapArea = a;
						break;
					}
				}
				if (mapArea == null) {
					mapArea = new GeoMapArea();
					mapArea.setId(id);
					if (name.equals(id)) {
						mapArea.setNameMap(name);
					} else {
						mapArea.setNameMap(id + ";" + name);
					}
					mapArea.setFileType("2");
					mapArea.setParentId(parentId);
					mapArea.setName(name);
					mapArea.setLongitude(longitude);
					mapArea.setLatitude(latitude);
					mapAreaDao.save(mapArea);
				} else {
					mapArea.setLongitude(longitude);
					mapArea.setLatitude(latitude);
					mapAreaDao.update(mapArea);
				}
			} else {
				// An existing id under another parent stops processing with DUPLICATE_AREA_ID;
				// areas saved for earlier features are not undone by this method.
				if (!parentId.equals(mapArea.getParentId())) {
					throw new QuararixException(ChartErrorCode.DUPLICATE_AREA_ID).setDetail("Duplicate ID " + id + "[" + name + "]  and " + mapArea.getId() + "["
							+ mapArea.getName() + "]");
				}
				mapArea.setName(name);
				mapArea.setLongitude(longitude);
				mapArea.setLatitude(latitude);
				mapAreaDao.update(mapArea);
			}
			GeoMapAreaHelper.update("ADD", mapArea);
		}
	}

	/**
	 * A null path is accepted.
	 */
	private static boolean isRelativeWithinBase(String path) {
		if (path == null) {
			return true;
		}
		for (String part : path.split("[/\\\\]")) {
			if ("..".equals(part.trim())) {
				return false;
			}
		}
		return true;
	}

	public List<? extends GeoMapArea> getRoots() {
		List<GeoMapArea> list = ChartDAOFactory.getGeoMapAreaDao().getRoots();
		return GeoMapAreaHelper.getAreaListWithLanguage(list);
	}

	public List<? extends GeoMapArea> getHasMapMapAreas() {
		List<GeoMapArea> list = ChartDAOFactory.getGeoMapAreaDao().getHasMapMapAreas();
		return GeoMapAreaHelper.getAreaListWithLanguage(list);
	}

	/**
	 * Returns stored entities without a locale-adapted name.
	 */
	public List<GeoMapArea> getAllMapAreasWithoutLanguage() {
		return ChartDAOFactory.getGeoMapAreaDao().findAll();
	}

	public List<? extends GeoMapArea> getAllMapAreas() {
		List<GeoMapArea> list = getAllMapAreasWithoutLanguage();
		return GeoMapAreaHelper.getAreaListWithLanguage(list);
	}

	public List<? extends GeoMapArea> getChildMapAreas(String parentId) {
		List<GeoMapArea> list = ChartDAOFactory.getGeoMapAreaDao().getChildMapAreas(parentId);
		return GeoMapAreaHelper.getAreaListWithLanguage(list);
	}

	public GeoMapArea getMapAreaByIdWithoutLanguage(String id) {
		return ChartDAOFactory.getGeoMapAreaDao().load(id);
	}

	public GeoMapAreaWithLanguage getMapAreaById(String id) {
		GeoMapArea area = ChartDAOFactory.getGeoMapAreaDao().load(id);
		return GeoMapAreaHelper.getAreaWithLanguage(area);
	}

	/**
	 * Children are deleted first, depth first; only their ids are read from the locale-adapted
	 * copies.
	 */
	public void deleteMapArea(String id) {
		GeoMapArea mapArea = getMapAreaByIdWithoutLanguage(id);
		if (mapArea != null) {
			for (GeoMapArea area : getChildMapAreas(id)) {
				deleteMapArea(area.getId());
			}
		}
		ChartDAOFactory.getGeoMapAreaDao().delete(mapArea);
		GeoMapAreaHelper.update("DEL", mapArea);
	}

	public GeoMapAreaWithLanguage getDetails(String id) {
		GeoMapArea area = ChartDAOFactory.getGeoMapAreaDao().getDetails(id);
		return GeoMapAreaHelper.getAreaWithLanguage(area);
	}
}
