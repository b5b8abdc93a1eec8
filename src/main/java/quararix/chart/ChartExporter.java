/*
 * Writes chart-related catalog elements as XML through a SAX TransformerHandler during catalog
 * export. export reads the element type and dispatches to one writer per type; each writer opens
 * an element named after the type, with attributes from buildAttributes, writes its body and
 * closes it. Map-area management emits every stored map area and geographic map area as empty
 * MAPAREA and GEOMAPAREA child elements. Color schemes, interval colors and themes each load one
 * record by the element id and put its text in CDATA sections.
 */
package quararix.chart;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.transform.sax.TransformerHandler;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import quararix.catalogtree.Exporter;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.chart.maparea.GeoMapAreaService;
import quararix.chart.maparea.MapAreaService;
import quararix.chart.repository.ChartColors;
import quararix.chart.repository.ChartDAOFactory;
import quararix.chart.repository.ChartThemes;
import quararix.chart.repository.GeoMapArea;
import quararix.chart.repository.MapArea;
import quararix.chart.repository.MapIntervalColors;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

public class ChartExporter extends Exporter {
    private static final Logger LOG = Logger.getLogger(ChartExporter.class);
    /**
     * Only these four types get past accept, and each of them has its own case in the switch in
     * export.
     */
    private Set<String> acceptableTypes = new HashSet<String>(Arrays.asList(CatalogElementType.MAPAREA_MANAGE.name(),
            CatalogElementType.CHART_COLORS.name(), CatalogElementType.MAP_INTERVALCOLOR.name(),
            CatalogElementType.CHART_THEME.name()));

    public ChartExporter(ICatalogTreeModule catalogTreeModule) {
        super(catalogTreeModule);
    }

    @Override
    public boolean accept(ICatalogElement element) {
        return acceptableTypes.contains(element.getType());
    }

    @Override
    public void export(ICatalogElement element, TransformerHandler handler) throws SAXException {
        // valueOf throws IllegalArgumentException for any type string that is not a
        // CatalogElementType constant name.
        CatalogElementType type = CatalogElementType.valueOf(element.getType());
        switch (type) {
        case MAPAREA_MANAGE:
            exportMapAreas(element, handler);
            break;
        case CHART_COLORS:
            exportChartColors(element, handler);
            break;
        case MAP_INTERVALCOLOR:
            exportMapIntervalColor(element, handler);
            break;
        case CHART_THEME:
            exportChartThemes(element, handler);
            break;
        default:
            LOG.warn("Unknown type:" + type.name());
            break;
        }
    }

    private void exportMapAreas(ICatalogElement element, TransformerHandler handler) throws SAXException {
        AttributesImpl attrs = buildAttributes(element);
        handler.startElement("", "", element.getType(), attrs);
        // Permissions are written right after the opening tag, so they become the first children
        // of the map-area element, ahead of the area lists.
        exportPermission(element, handler);

        // 地图区域.
        MapAreaService mapService = MapAreaService.getInstance();
        String qname;
        // A null list skips the MAPAREA section and an empty list writes no children; in both
        // cases the wrapper element is still closed at the end.
        List<MapArea> maps = mapService.getAllMapAreas();
        if (maps != null) {
            qname = "MAPAREA";
            for (MapArea map : maps) {
                attrs = new AttributesImpl();
                XmlUtility.addAttribute(attrs, "id", map.getId());
                // nullToEmpty turns absent optional fields into empty attribute values, so every
                // MAPAREA element carries the same set of attributes.
                XmlUtility.addAttribute(attrs, "title", StringUtil.nullToEmpty(map.getTitle()));

                XmlUtility.addAttribute(attrs, "svg", StringUtil.nullToEmpty(map.getSvg()));
                XmlUtility.addAttribute(attrs, "refId", StringUtil.nullToEmpty(map.getRefId()));
                XmlUtility.addAttribute(attrs, "parentId", StringUtil.nullToEmpty(map.getParentId()));
                XmlUtility.addAttribute(attrs, "swf", StringUtil.nullToEmpty(map.getSwf()));

                handler.startElement("", "", qname, attrs);
                handler.endElement("", "", qname);
            }
        }

        GeoMapAreaService geoMapAreaService = GeoMapAreaService.getInstance();
        List<GeoMapArea> geoMapAreaList = geoMapAreaService.getAllMapAreasWithoutLanguage();
        if (geoMapAreaList != null) {
            qname = "GEOMAPAREA";
            for (GeoMapArea geoMapArea : geoMapAreaList) {
                attrs = new AttributesImpl();
                XmlUtility.addAttribute(attrs, "id", geoMapArea.getId());
                XmlUtility.addAttribute(attrs, "name", StringUtil.nullToEmpty(geoMapArea.getName()));
                XmlUtility.addAttribute(attrs, "nameMap", StringUtil.nullToEmpty(geoMapArea.getNameMap()));
                // Longitude, latitude and file type must be non-null, since toString is called on
                // them directly; the importer parses the coordinates back with Double.parseDouble.
                XmlUtility.addAttribute(attrs, "longitude", geoMapArea.getLongitude().toString());
                XmlUtility.addAttribute(attrs, "latitude", geoMapArea.getLatitude().toString());
                XmlUtility.addAttribute(attrs, "parentId", StringUtil.nullToEmpty(geoMapArea.getParentId()));
                
                XmlUtility.addAttribute(attrs, "filePath", StringUtil.nullToEmpty(geoMapArea.getFilePath()));
                // The file content travels as an attribute value inside the start tag, and the
                // importer overwrites a stored path or content only when the exported value is
                // non-empty.
                XmlUtility.addAttribute(attrs, "fileContent", StringUtil.nullToEmpty(geoMapArea.getFileContent()));
                XmlUtility.addAttribute(attrs, "fileType", geoMapArea.getFileType().toString());

                handler.startElement("", "", qname, attrs);
                handler.endElement("", "", qname);
            }
        }

        // Closes the wrapper opened at the top, so both area lists end up nested inside it.
        handler.endElement("", "", element.getType());
    }

    private void exportChartColors(ICatalogElement element, TransformerHandler handler) throws SAXException {
        String id = element.getId();
        String typeName = element.getType();

        // A missing color scheme is an error here, unlike a missing built-in theme in
        // exportChartThemes.
        ChartColors chartColors = ChartDAOFactory.getChartColorsDAO().load(id);
        if (chartColors == null) {
            throw new IllegalArgumentException("ChartColors '" + id + "' not exist.");
        }
        AttributesImpl attrs = buildAttributes(element);
        handler.startElement("", "", typeName, attrs);

        // configs.
        handler.startElement("", "", "config", new AttributesImpl());
        // CDATA keeps the config text verbatim, so markup characters inside it need no escaping;
        // the importer reads it back as the text content of the config child.
        handler.startCDATA();

        // getConfigs must return a non-null value, as toCharArray is called on it directly.
        char[] buff = chartColors.getConfigs().toCharArray();
        handler.characters(buff, 0, buff.length);
        handler.endCDATA();
        handler.endElement("", "", "config");
        handler.endElement("", "", typeName);
    }

    /**
     * Same layout as exportChartColors: a single config child holding the configs text in CDATA,
     * wrapped in an element named after the type.
     */
    private void exportMapIntervalColor(ICatalogElement element, TransformerHandler handler) throws SAXException {
        String id = element.getId();
        String typeName = element.getType();

        MapIntervalColors mapIntervalColors = ChartDAOFactory.getMapIntervalColorsDAO().load(id);
        if (mapIntervalColors == null) {
            throw new IllegalArgumentException("MapIntervalColors '" + id + "' not exist.");
        }
        AttributesImpl attrs = buildAttributes(element);
        handler.startElement("", "", typeName, attrs);

        // configs.
        handler.startElement("", "", "config", new AttributesImpl());
        handler.startCDATA();

        char[] buff = mapIntervalColors.getConfigs().toCharArray();
        handler.characters(buff, 0, buff.length);
        handler.endCDATA();
        handler.endElement("", "", "config");
        handler.endElement("", "", typeName);
    }

    private void exportChartThemes(ICatalogElement element, TransformerHandler handler) throws SAXException {
        String id = element.getId();
        String typeName = element.getType();

        ChartThemes chartThemes = ChartDAOFactory.getChartThemesDAO().load(id);
        // Example: a missing theme whose id starts with ChartModule.BUILTIN_THEME_ID_PREFIX
        // returns without writing anything, not even the wrapper element, while a missing theme
        // with any other id, or with a null id, throws.
        if (chartThemes == null) {
            // 找不到的内置主题直接忽略。
            if (id == null || !id.startsWith(ChartModule.BUILTIN_THEME_ID_PREFIX)) {
                throw new IllegalArgumentException("ChartThemes '" + id + "' not exist.");
            } else {
                return;
            }
        }
        AttributesImpl attrs = buildAttributes(element);
        handler.startElement("", "", typeName, attrs);

        String content;

        // content.
        content = chartThemes.getContent();
        // Content and preview image are each optional; a null value leaves out its child element
        // entirely, and the importer then finds no such child.
        if (content != null) {
            handler.startElement("", "", "content", new AttributesImpl());
            handler.startCDATA();

            char[] buff = content.toCharArray();
            handler.characters(buff, 0, buff.length);

            handler.endCDATA();
            handler.endElement("", "", "content");
        }

        content = chartThemes.getPreviewImg();
        if (content != null) {
            attrs = new AttributesImpl();
            // The image name travels as an attribute of previewimg, while the image data itself
            // goes in the CDATA section.
            XmlUtility.addAttribute(attrs, "imgname", chartThemes.getPreviewImgName());
            handler.startElement("", "", "previewimg", attrs);
            handler.startCDATA();

            char[] buff = content.toCharArray();
            handler.characters(buff, 0, buff.length);

            handler.endCDATA();
            handler.endElement("", "", "previewimg");
        }

        handler.endElement("", "", typeName);
    }

}
