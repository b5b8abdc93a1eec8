/*
 * Reads chart-related catalog elements back from parsed XML DOM elements and stores them through
 * the chart DAOs. importResource turns the item type into a CatalogElementType and calls one
 * reader per type. The map-area reader either replaces or merges all MAPAREA and GEOMAPAREA
 * records, depending on whether a NODELNOUPDATE tag is present, then clears the GeoMapAreaHelper
 * state once. Color schemes, interval colors and themes are upserted by id: an existing record is
 * updated along with its catalog node's alias and description, and a new one is saved and attached
 * under the parent catalog node at the given order.
 */
package quararix.chart;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.ImportResourceItem;
import quararix.catalogtree.Importer;
import quararix.chart.maparea.GeoMapAreaHelper;
import quararix.chart.repository.ChartColors;
import quararix.chart.repository.ChartColorsDAO;
import quararix.chart.repository.ChartDAOFactory;
import quararix.chart.repository.ChartThemes;
import quararix.chart.repository.ChartThemesDAO;
import quararix.chart.repository.GeoMapArea;
import quararix.chart.repository.GeoMapAreaDAO;
import quararix.chart.repository.MapArea;
import quararix.chart.repository.MapAreaDAO;
import quararix.chart.repository.MapIntervalColors;
import quararix.chart.repository.MapIntervalColorsDAO;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

public class ChartImporter extends Importer {

    private static final Logger LOG = Logger.getLogger(ChartImporter.class);
    private Set<String> acceptableTypes = new HashSet<String>(Arrays.asList(CatalogElementType.MAPAREA_MANAGE.name(),
            CatalogElementType.CHART_COLORS.name(), CatalogElementType.MAP_INTERVALCOLOR.name(),
            CatalogElementType.CHART_THEME.name()));

    public ChartImporter(ICatalogTreeModule catalogTreeModule) {
        super(catalogTreeModule);
    }

    /**
     * Has no effect for any type or params; every import in this class goes through
     * importResource.
     */
    @Override
    public void importByType(String type, Object[] params) {
    }

    @Override
    public boolean accept(ImportResourceItem element) {
        return acceptableTypes.contains(element.getType());
    }

    @Override
    public void importResource(ImportResourceItem item, ICatalogElement parent) {
        // Declared outside the try so the catch can tell whether valueOf failed, leaving type
        // null, or a reader failed after the type was already known.
        CatalogElementType type = null;
        try {
            type = CatalogElementType.valueOf(item.getType());
            switch (type) {
            case MAPAREA_MANAGE:
                importMapAreas(item, parent);
                break;
            case CHART_COLORS:
                importChartColors(item, parent);
                break;
            case MAP_INTERVALCOLOR:
                importMapIntervalColor(item, parent);
                break;
            case CHART_THEME:
                importChartThemes(item, parent);
                break;
            default:
                LOG.warn("Unknown type:" + type.name());
                break;
            }
        } catch (IllegalArgumentException e) {
            // 只忽略未知的类型，导入中的错误交给调用者回滚
            if (type != null) {
                // Example: an item type string that is no constant name makes valueOf throw while
                // type is still null, so the stack trace is printed and the item is skipped; a
                // NumberFormatException from a reader, such as on a bad order attribute, is an
                // IllegalArgumentException with type set, so it is rethrown.
                throw e;
            }
            e.printStackTrace();
        }
    }

    private void importMapAreas(ImportResourceItem item, ICatalogElement parent) {
        Element element = item.getElement();
        // 获取NODELNOUPDATE属性标签
        NodeList noDelList = element.getElementsByTagName("NODELNOUPDATE");
        boolean noDelNoUpdate = false; // 是否有NODELNOUPDATE标签标记
        if (noDelList != null && noDelList.getLength() > 0) {
            noDelNoUpdate = true;
        }
        MapArea map;
        String mapId;

        String qname = "MAPAREA";
        MapAreaDAO mapDAO = ChartDAOFactory.getMapAreaDAO();
        NodeList mapList = element.getElementsByTagName(qname);
        // With no MAPAREA elements the stored map areas are left untouched, even when merge mode
        // is off.
        if (mapList != null && mapList.getLength() > 0) {
            // 是否要删除.
            List<MapArea> mapAreaList = mapDAO.findAll();
            // In replace mode every stored map area is deleted before the loop loads and writes
            // each incoming one.
            if (!noDelNoUpdate) {
                mapDAO.deleteAll(mapAreaList);
            }
            for (int i = 0; i < mapList.getLength(); i++) {
                Element mapElement = (Element) mapList.item(i);
                mapId = mapElement.getAttribute("id");
                map = mapDAO.load(mapId);
                boolean exists = true;
                if (map == null) {
                    exists = false;
                    map = new MapArea();
                    map.setId(mapId);
                }
                // Worked cases: a new id has its fields copied and is saved in either mode; an
                // existing id in replace mode is overwritten and updated; an existing id in merge
                // mode is neither changed nor written.
                if (!exists || !noDelNoUpdate) {
                    map.setTitle(mapElement.getAttribute("title"));
                    map.setSvg(mapElement.getAttribute("svg"));
                    map.setRefId(mapElement.getAttribute("refId"));
                    map.setParentId(mapElement.getAttribute("parentId"));
                    map.setSwf(mapElement.getAttribute("swf"));
                }
                if (exists) {
                    if (!noDelNoUpdate) {
                        mapDAO.update(map);
                    }
                } else {
                    mapDAO.save(map);
                }
            }
        }

        qname = "GEOMAPAREA";
        GeoMapAreaDAO geoMapAreaDAO = ChartDAOFactory.getGeoMapAreaDao();
        NodeList geoMapList = element.getElementsByTagName(qname);
        if (geoMapList != null && geoMapList.getLength() > 0) {
            List<GeoMapArea> geoMapAreaList = geoMapAreaDAO.findAll();
            // Same replace-or-merge rule as the MAPAREA section, here applied to geographic map
            // areas.
            if (!noDelNoUpdate) {
                geoMapAreaDAO.deleteAll(geoMapAreaList);
            }
            for (int i = 0; i < geoMapList.getLength(); i++) {
                Element mapElement = (Element) geoMapList.item(i);
                mapId = mapElement.getAttribute("id");
                GeoMapArea geoMap = geoMapAreaDAO.load(mapId);
                boolean exists = true;
                if (geoMap == null) {
                    exists = false;
                    geoMap = new GeoMapArea();
                    geoMap.setId(mapId);
                }
                if (!exists || !noDelNoUpdate) {
                    geoMap.setName(mapElement.getAttribute("name"));
                    geoMap.setNameMap(mapElement.getAttribute("nameMap"));
                    // parseDouble throws NumberFormatException on a missing or malformed
                    // coordinate, and importResource rethrows it because the type is already known
                    // by then.
                    geoMap.setLongitude(Double.parseDouble(mapElement.getAttribute("longitude")));
                    geoMap.setLatitude(Double.parseDouble(mapElement.getAttribute("latitude")));
                    geoMap.setParentId(mapElement.getAttribute("parentId"));
                    // File path and content overwrite stored values only when non-empty, so an
                    // update whose export carried neither keeps the record's existing file data.
                    if (!StringUtil.isNullOrEmpty(mapElement.getAttribute("filePath")))
                        geoMap.setFilePath(mapElement.getAttribute("filePath"));
                    if (!StringUtil.isNullOrEmpty(mapElement.getAttribute("fileContent")))
                        geoMap.setFileContent(mapElement.getAttribute("fileContent"));
                    geoMap.setFileType(mapElement.getAttribute("fileType"));
                }
                if (exists) {
                    if (!noDelNoUpdate) {
                        geoMapAreaDAO.update(geoMap);
                    }
                } else {
                    geoMapAreaDAO.save(geoMap);
                }
            }
            // Runs only when at least one GEOMAPAREA element was present, after the loop has
            // written all of them.
            GeoMapAreaHelper.update("CLEAR", null); //如果同时导入多个区域，只需要清空一次. 
        }
    }

    private void importChartColors(ImportResourceItem item, ICatalogElement parent) {
        ChartColorsDAO chartColorsDAO = ChartDAOFactory.getChartColorsDAO();
        Element element = item.getElement();

        String id = item.getId();
        String name = item.getName();
        String alias = item.getAlias();
        String type = item.getType();

        String desc = element.getAttribute("desc");
        // order must hold an integer and is used only when a new catalog node is created; a bad
        // value throws NumberFormatException before anything is stored.
        int order = Integer.parseInt(element.getAttribute("order"));

        ChartColors chartColors = chartColorsDAO.load(id);
        boolean exists = chartColors != null;

        if (!exists) {
            chartColors = new ChartColors();
            chartColors.setId(id);
        }

        // Name, alias and description are overwritten on both paths, so an update takes the
        // imported values.
        chartColors.setName(name);
        chartColors.setAlias(alias);
        chartColors.setDesc(desc);

        Element configElem = XmlUtility.getChildElementByTagName(element, "config");
        // The config child is the CDATA block written by ChartExporter.exportChartColors.
        chartColors.setConfigs(XmlUtility.getTextContent(configElem));

        // An existing record keeps its catalog node and only has its alias and description
        // refreshed; a new record gets a node under parent, so parent must be non-null on that
        // path.
        if (exists) {
            chartColorsDAO.update(chartColors);
            catalogTreeModule.updateCatalogElement(id, alias, desc);
        } else {
            chartColorsDAO.save(chartColors);
            catalogTreeModule.createResourceNode(parent.getId(), chartColors, type, order);
        }
    }

    /**
     * Mirrors importChartColors for interval color schemes, with the same desc, order and config
     * layout and the same upsert rule.
     */
    private void importMapIntervalColor(ImportResourceItem item, ICatalogElement parent) {
        MapIntervalColorsDAO mapIntervalColorsDAO = ChartDAOFactory.getMapIntervalColorsDAO();
        Element element = item.getElement();

        String id = item.getId();
        String name = item.getName();
        String alias = item.getAlias();
        String type = item.getType();

        String desc = element.getAttribute("desc");
        int order = Integer.parseInt(element.getAttribute("order"));

        MapIntervalColors mapIntervalColors = mapIntervalColorsDAO.load(id);
        boolean exists = mapIntervalColors != null;

        if (!exists) {
            mapIntervalColors = new MapIntervalColors();
            mapIntervalColors.setId(id);
        }

        mapIntervalColors.setName(name);
        mapIntervalColors.setAlias(alias);
        mapIntervalColors.setDesc(desc);

        Element configElem = XmlUtility.getChildElementByTagName(element, "config");
        mapIntervalColors.setConfigs(XmlUtility.getTextContent(configElem));

        if (exists) {
            mapIntervalColorsDAO.update(mapIntervalColors);
            catalogTreeModule.updateCatalogElement(id, alias, desc);
        } else {
            mapIntervalColorsDAO.save(mapIntervalColors);
            catalogTreeModule.createResourceNode(parent.getId(), mapIntervalColors, type, order);
        }
    }

    private void importChartThemes(ImportResourceItem item, ICatalogElement parent) {
        ChartThemesDAO dao = ChartDAOFactory.getChartThemesDAO();
        Element element = item.getElement();

        String id = item.getId();

        // 内置主题不导入，直接忽略。
        if (id != null && id.startsWith(ChartModule.BUILTIN_THEME_ID_PREFIX)) {
            // Returning before any attribute is parsed means a built-in theme item with a
            // malformed order attribute is skipped without error.
            return;
        }

        String name = item.getName();
        String alias = item.getAlias();
        String type = item.getType();

        String desc = element.getAttribute("desc");
        int order = Integer.parseInt(element.getAttribute("order"));

        ChartThemes chartThemes = dao.load(id);
        boolean exists = chartThemes != null;

        if (!exists) {
            chartThemes = new ChartThemes();
            chartThemes.setId(id);
        }

        chartThemes.setName(name);
        chartThemes.setAlias(alias);
        chartThemes.setDesc(desc);

        Element contentElem = XmlUtility.getChildElementByTagName(element, "content");
        // Content is set on every import, unlike the preview image below.
        chartThemes.setContent(XmlUtility.getTextContent(contentElem));

        Element previewimgElem = XmlUtility.getChildElementByTagName(element, "previewimg");
        // Preview image fields are set only when a previewimg child exists, so importing a theme
        // without one keeps an existing record's stored image on update.
        if (previewimgElem != null) {
            chartThemes.setPreviewImg(XmlUtility.getTextContent(previewimgElem));
            String imgName = previewimgElem.getAttribute("imgname");
            chartThemes.setPreviewImgName(imgName);
        }

        // Same upsert rule as importChartColors: update the record and its catalog node's alias
        // and description, or save it and create a node under parent at order.
        if (exists) {
            dao.update(chartThemes);
            catalogTreeModule.updateCatalogElement(id, alias, desc);
        } else {
            dao.save(chartThemes);
            catalogTreeModule.createResourceNode(parent.getId(), chartThemes, type, order);
        }
    }

}
