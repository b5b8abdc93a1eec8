/*
 * Keeps an in-memory index from upper-cased area names and aliases to area ids, built lazily from
 * the DAO on the first lookup, and a cache of copies of areas with their names adapted to a
 * locale. Name lookups go through the index, and when one name maps to several ids they walk each
 * candidate's parent chain through the DAO to pick one under a given root. Writers call update,
 * which runs under LOCK and clears the index, adds an area to it or removes one, so lookups follow
 * changes in the store. Adding an area also drops every cached copy of that id and builds a new
 * one for the current locale.
 */
package quararix.chart.maparea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import quararix.chart.repository.ChartDAOFactory;
import quararix.chart.repository.GeoMapArea;
import quararix.chart.repository.GeoMapAreaDAO;
import quararix.chart.repository.GeoMapAreaWithLanguage;
import net.sf.json.JSONObject;
import quararix.util.MessageHelper;
import quararix.util.StringUtil;

public final class GeoMapAreaHelper {

	private static GeoMapAreaDAO dao = ChartDAOFactory.getGeoMapAreaDao();

	/**
	 * Keys are trimmed, upper-cased aliases plus each area's upper-cased name, and each maps to a
	 * set because several areas may share a name; an empty map means the index is not loaded yet.
	 */
	private static Map<String, Set<String>> alias2Id = new HashMap<String, Set<String>>();

	private static final Object LOCK = new Object();

	/**
	 * Keyed by "id|locale"; values are what getAreaWithLanguage returns.
	 */
	private static Map<String, GeoMapAreaWithLanguage> convertedArea = new HashMap<String, GeoMapAreaWithLanguage>();

	private GeoMapAreaHelper() {
	}

	/**
	 * 根据nameOrAlias查找GeoMapArea，并不保证找到的GeoMapArea一定属于rootAreaId
	 * 
	 * @param nameOrAlias
	 * @param rootAreaId
	 * @return 如果找不到，则返回null
	 */
	public static GeoMapArea getByNameOrAlias(String nameOrAlias, String rootAreaId) {
		return getByNameOrAlias(nameOrAlias, rootAreaId, false);
	}

	/**
	 * 根据nameOrAlias查找GeoMapArea，mustBelongRootArea为true且rootAreaId不为空时，保证找到的GeoMapArea一定属于rootAreaId
	 * 
	 * @param nameOrAlias
	 * @param rootAreaId
	 * @param mustBelongRootArea
	 * @return 如果找不到，则返回null
	 */
	public static GeoMapArea getByNameOrAlias(String nameOrAlias, String rootAreaId, boolean mustBelongRootArea) {
		if (nameOrAlias != null) {
			// Upper-casing matches the way add stores its keys.
			nameOrAlias = nameOrAlias.toUpperCase().trim();
		}
		synchronized (LOCK) {
			// An empty index triggers a full reload, so this also happens again if every area has
			// been deleted.
			if (alias2Id.isEmpty()) {
				loadAll();
			}
		}

		GeoMapArea result = null;
		String areaId = null;
		if (alias2Id.containsKey(nameOrAlias) && alias2Id.get(nameOrAlias).size() > 0) {
			Set<String> ids = alias2Id.get(nameOrAlias);
			// A single match is taken as is; the root is only checked later, and only when
			// mustBelongRootArea is set.
			if (ids.size() == 1) {
				areaId = ids.iterator().next();
			} else if (rootAreaId != null) {
				boolean found = false;
				Iterator<String> it = ids.iterator();
				// If no candidate's chain reaches the root, areaId is left at the last id the
				// set's iterator gave, and that area is loaded below.
				while (!found && it.hasNext()) {
					areaId = it.next();
					if (areaId != null) {
						GeoMapArea area = dao.load(areaId);
						GeoMapArea tmp = area;
						// The chain starts at the area itself, so an area equal to rootAreaId
						// counts as belonging to it; the walk ends at a null or empty parentId.
						while (tmp != null) {
							if (tmp.getId().equals(rootAreaId)) {
								found = true;
								break;
							}
							String pid = tmp.getParentId();
							if (StringUtil.isNullOrEmpty(pid)) {
								tmp = null;
							} else {
								tmp = dao.load(pid);
							}
						}
						if (found) {
							return area;
						}
					}
				}
			}
		}
		if (result == null && areaId != null) {
			result = dao.load(areaId);
		}
		// A null result never reaches the root, so it also gives null.
		if (rootAreaId != null && mustBelongRootArea) {
			boolean found = false;
			GeoMapArea tmp = result;
			while (tmp != null) {
				if (tmp.getId().equals(rootAreaId)) {
					found = true;
					break;
				}
				String pid = tmp.getParentId();
				if (StringUtil.isNullOrEmpty(pid)) {
					tmp = null;
				} else {
					tmp = dao.load(pid);
				}
			}
			if (!found) {
				return null;
			} else {
				return result;
			}
		}
		return result;
	}

	/**
	 * Simplified names are converted for traditional Chinese; under English a name containing any
	 * character in U+4E00–U+9FA5 is replaced by the id; other locales keep the name. The copy is
	 * made by a JSON bean round trip that leaves out fileContent, which is then set directly.
	 */
	public static GeoMapAreaWithLanguage getAreaWithLanguage(GeoMapArea area) {
		if (area == null) {
			return null;
		}
		String id = area.getId();
		Locale locale = MessageHelper.getCurrentLocale();
		// 名称随语言不同，按区域和语言缓存
		String key = id + "|" + locale;
		if (convertedArea.containsKey(key)) {
			return convertedArea.get(key);
		}
		String name = area.getName();
		if (Locale.TRADITIONAL_CHINESE.equals(locale)) {
			name = StringUtil.toTraditionalChinese(name);
		} else if (Locale.ENGLISH.equals(locale)) {
			if (name.matches(".*[\\u4e00-\\u9fa5].*")) {
				name = area.getId();
			}
		}

		GeoMapAreaWithLanguage result = (GeoMapAreaWithLanguage) JSONObject.toBean(JSONObject.fromBean(area, new String[] { "fileContent" }), GeoMapAreaWithLanguage.class);
		result.setFileContent(area.getFileContent());
		result.setName(name);

		convertedArea.put(key, result);
		return result;
	}

	/**
	 * A null list gives null, and a null element gives a null entry.
	 */
	public static List<GeoMapAreaWithLanguage> getAreaListWithLanguage(List<GeoMapArea> list) {
		if (list == null) {
			return null;
		}
		List<GeoMapAreaWithLanguage> result = new ArrayList<GeoMapAreaWithLanguage>();
		for (GeoMapArea area : list) {
			GeoMapAreaWithLanguage item = getAreaWithLanguage(area);
			result.add(item);
		}
		return result;
	}

	/**
	 * The area is not used for CLEAR; any other operation string throws
	 * UnsupportedOperationException.
	 */
	public static void update(String operation, GeoMapArea area) {
		synchronized (LOCK) {
			if ("CLEAR".equals(operation)) {
				clear();
			} else if ("ADD".equals(operation)) {
				add(area);
			} else if ("DEL".equals(operation)) {
				del(area);
			} else {
				throw new UnsupportedOperationException("operation=" + operation);
			}
		}
	}

	private static void loadAll() {
		clear();

		List<GeoMapArea> areaList = dao.findAll();
		if (areaList != null) {
			for (GeoMapArea area : areaList) {
				add(area);
			}
		}
	}

	private static void clear() {
		alias2Id.clear();
		convertedArea.clear();
	}

	/**
	 * Every cached copy of this id is dropped, whatever its locale, and one is then rebuilt for
	 * the current locale only.
	 */
	private static void add(GeoMapArea area) {
		String name = area.getName();
		String id = area.getId();
		List<String> aliasList = getAliasList(area);
		aliasList.add(name.toUpperCase());
		for (String alias : aliasList) {
			if (!alias2Id.containsKey(alias)) {
				alias2Id.put(alias, new HashSet<String>());
			}
			alias2Id.get(alias).add(id);
		}
		// The "|" separator keeps id "a" from evicting entries of id "ab".
		convertedArea.keySet().removeIf(key -> key.startsWith(id + "|"));
		getAreaWithLanguage(area);// 这里主动生成一下
	}

	private static void del(GeoMapArea area) {
		// When the index is not loaded, it is left alone, since the next lookup rebuilds it from
		// the store.
		if (alias2Id.size() > 0) {
			String id = area.getId();
			List<String> aliasList = getAliasList(area);
			aliasList.add(area.getName().toUpperCase());
			for (String alias : aliasList) {
				if (alias2Id.containsKey(alias)) {
					alias2Id.get(alias).remove(id);
					// Emptied sets are removed so the index does not keep keys with no ids.
					if (alias2Id.get(alias).isEmpty()) {
						alias2Id.remove(alias);
					}
				}
			}
		}
		convertedArea.keySet().removeIf(key -> key.startsWith(area.getId() + "|"));
	}

	/**
	 * nameMap is split on ";", upper-cased and trimmed, with blank and repeated entries dropped:
	 * "Beijing; BJ;;bj" gives [BEIJING, BJ]. The list is new and mutable, so callers can append
	 * the name to it.
	 */
	private static List<String> getAliasList(GeoMapArea area) {
		List<String> aliasList = new ArrayList<String>();
		String aliasInfos = area.getNameMap();
		if (!StringUtil.isNullOrEmpty(aliasInfos)) {
			String[] aliasArr = aliasInfos.toUpperCase().split(";");
			for (String alias : aliasArr) {
				alias = alias.trim();
				if (("").equals(alias) || aliasList.contains(alias)) {
					continue;
				}
				aliasList.add(alias);
			}
		}
		return aliasList;
	}
}
