/*
 * Provides chart operations through one shared instance. It creates per-session chart business
 * objects keyed by generated client ids and manages stored chart definitions by resource id. It
 * also manages color schemes, map interval colors and chart themes, each saved through a DAO and
 * mirrored as a catalog tree node. Chart BOs live in the session of ChartModule's state module
 * under a fresh UUID: callers first get a client id from createChartBO and then pass it to
 * getChartBO, getChartData or deleteChartBO. Theme editing follows the same pattern with this
 * class's own state module, where createChartThemes or openChartThemes puts a theme in the session
 * and saveChartThemes or updateChartThemes persists it. Export writes charts as SAX events, and
 * import reads the same element layout back.
 */
package quararix.chart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.sax.TransformerHandler;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartRowData;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.DefaultChartDefineFactory;
import quararix.chart.define.IChartDefineFactory;
import quararix.chart.export.ImageBase64Util;
import quararix.chart.optionsbuilder.IChartOptionsBuilderFactory;
import quararix.chart.repository.Chart;
import quararix.chart.repository.ChartColors;
import quararix.chart.repository.ChartDAO;
import quararix.chart.repository.ChartDAOFactory;
import quararix.chart.repository.ChartThemes;
import quararix.chart.repository.MapIntervalColors;
import quararix.chart.util.ChartHelper;
import quararix.chart.util.ConversionTool;
import quararix.config.ISystemConfig;
import quararix.config.ISystemConfigService;
import quararix.config.SystemConfigService;
import quararix.framework.IModule;
import quararix.macro.IMacroService;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.repository.IDAOModule;
import quararix.repository.IOperationLogModule;
import quararix.repository.OperationLogModule;
import quararix.state.IStateModule;
import quararix.user.IUser;
import quararix.usermanager.IUserManagerModule;
import quararix.util.CatalogElementType;
import quararix.util.JSONUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.XmlUtility;

public class ChartService implements IChartService, IModule {

    private static final Logger LOG = Logger.getLogger(ChartService.class);

    /**
     * Sentinel color-scheme id that getChartColorsById replaces with the id stored in the
     * DEFAULT_CHART_COLORS system config, so charts holding it follow whatever default is
     * configured at lookup time.
     */
    public static final String SYS_DEF_CHART_COLORS = "SYSTEM_DEFAULT_CHART_COLORS";

    /**
     * Created eagerly when the class loads and returned by getInstance; the collaborator fields
     * below are assigned only through their setters.
     */
    private static ChartService instance = new ChartService();

    /**
     * Id of the map interval colors record returned by getBuiltInMapIntervalColors.
     */
    private static final String DEFAULT_BUILTIN_CHART_COLORS = "BUILTIN_MAP_INTERVALCOLORS_bluegrey";

    private IDAOModule daoModule;

    private ICatalogTreeModule catalogTreeModule;

    private IMacroService macroService;

    private IUserManagerModule userManagerModule;

    private ISystemConfigService systemConfigService;

    private IStateModule stateModule;

    public ICatalogTreeModule getCatalogTreeModule() {
        return catalogTreeModule;
    }

    public void setCatalogTreeModule(ICatalogTreeModule catalogTreeModule) {
        this.catalogTreeModule = catalogTreeModule;
    }

    public IMacroService getMacroService() {
        return macroService;
    }

    public void setMacroService(IMacroService macroService) {
        this.macroService = macroService;
    }

    public IDAOModule getDaoModule() {
        return daoModule;
    }

    public void setDaoModule(IDAOModule daoModule) {
        this.daoModule = daoModule;
    }

    public IUserManagerModule getUserManagerModule() {
        return userManagerModule;
    }

    public void setUserManagerModule(IUserManagerModule userManagerModule) {
        this.userManagerModule = userManagerModule;
    }

    public IStateModule getStateModule() {
        return stateModule;
    }

    public void setStateModule(IStateModule stateModule) {
        this.stateModule = stateModule;
    }

    public ISystemConfigService getSystemConfigService() {
        return systemConfigService;
    }

    public void setSystemConfigService(ISystemConfigService systemConfigService) {
        this.systemConfigService = systemConfigService;
    }

    /**
     * Protected so callers go through getInstance, while subclasses can still be created.
     */
    protected ChartService() {

    }

    public static ChartService getInstance() {
        return instance;
    }

    public void activate() {

    }

    /**
     * Returns null, not an empty list, for a null or empty resId.
     */
    @Override
    public List<String> getChartIdList(String resId) {
        if (StringUtil.isNullOrEmpty(resId)) {
            return null;
        }
        ChartDAO cdao = ChartDAO.getInstance();
        return cdao.getChartIdsByResId(resId);
    }

    /**
     * Creates an empty chart BO, stores it in the session and returns the key; the client id is
     * set on the BO only after it has been stored.
     */
    @Override
    public String createChartBO() {
        ChartModule cm = ChartModule.getInstance();
        ChartBO cbo = new ChartBO(cm.getChartDefineFactorys(),
                cm.getOptionsBuilderFactorys());
        String clientId = putChartInSession(cbo);
        cbo.setClientId(clientId);
        return clientId;
    }


    /**
     * Same as the no-argument form, but the stored definition for chartId is loaded before the BO
     * becomes reachable through the session.
     */
    @Override
    public String createChartBO(String chartId) {
        ChartModule cm = ChartModule.getInstance();
        ChartBO cbo = new ChartBO(cm.getChartDefineFactorys(),
                cm.getOptionsBuilderFactorys());
        cbo.loadChartDefine(chartId);
        String clientId = putChartInSession(cbo);
        cbo.setClientId(clientId);
        return clientId;
    }

    /**
     * Uses the given definition as is instead of loading one through the DAO.
     */
    @Override
    public String createChartBO(ChartDefine chartDefine) {
        ChartModule cm = ChartModule.getInstance();
        ChartBO cbo = new ChartBO(cm.getChartDefineFactorys(),
                cm.getOptionsBuilderFactorys());
        cbo.setChartDefine(chartDefine);
        String clientId = putChartInSession(cbo);
        cbo.setClientId(clientId);
        return clientId;
    }


    /**
     * Reads from ChartModule's state module, the same store putChartInSession writes to; a value
     * under that key that is not a ChartBO fails the cast.
     */
    @Override
    public IChartBO getChartBO(String chartClientId) {
        return (ChartBO) ChartModule.getInstance().getStateModule().
                getSessionAttribute(chartClientId);
    }

    /**
     * The first registered factory whose accept returns true builds the definition; when none is
     * registered or none accepts the type, DefaultChartDefineFactory handles it.
     */
    @Override
    public ChartDefine creatChartDefine(String chartType) {

        List<IChartDefineFactory> chartDefineFactorys = ChartModule.getInstance().getChartDefineFactorys();
        if (chartDefineFactorys != null && chartDefineFactorys.size() > 0) {
            for (IChartDefineFactory cdf : chartDefineFactorys) {
                if (cdf.accept(chartType)) {
                    return cdf.createChartDefine(chartType);
                }
            }
        }
        return DefaultChartDefineFactory.getInstance().createChartDefine(chartType);
    }

    /**
     * Each factory is inserted at index 0, so the most recently registered one is asked first in
     * creatChartDefine; registering A then B gives the order [B, A, ...]. JS paths are appended
     * instead, keeping registration order, and null arguments or an empty path list are ignored.
     */
    @Override
    public void registerChart(IChartOptionsBuilderFactory builderFactory,
                              IChartDefineFactory chartDefineBuilder,
                              List<String> chartJsPaths) {
        ChartModule cm = ChartModule.getInstance();
        List<IChartOptionsBuilderFactory> optionsBuilderFactorys = cm.getOptionsBuilderFactorys();
        List<IChartDefineFactory> chartDefineFactorys = cm.getChartDefineFactorys();
        List<String> jsPaths = cm.getChartJsPaths();

        if (builderFactory != null) {
            optionsBuilderFactorys.add(0, builderFactory);
        }
        if (chartDefineBuilder != null) {
            chartDefineFactorys.add(0, chartDefineBuilder);
        }
        if (chartJsPaths != null && chartJsPaths.size() > 0) {
            jsPaths.addAll(chartJsPaths);
        }
    }

    /**
     * Only drops the BO from the session; stored chart data is not touched.
     */
    @Override
    public void deleteChartBO(String chartClientId) {
        ChartModule.getInstance().getStateModule().removeSessionAttribute(chartClientId);
    }

    private String generatClientId() {
        return UUIDGenerator.generate();
    }

    /**
     * Generates a UUID key and stores the BO under it in ChartModule's session state.
     */
    private String putChartInSession(ChartBO chart) {
        String clientId = generatClientId();
        ChartModule.getInstance().getStateModule().
                setSessionAttribute(clientId, chart);
        return clientId;
    }

    @Override
    public void setImageServerUrl(String url) {

    }


    /**
     * Resolves the sentinel id to the configured default first, then requires a catalog element
     * for the id; with no element the result is null without consulting the DAO, otherwise the
     * record is loaded by the element's id.
     */
    public ChartColors getChartColorsById(String id) {
        if (id.equals(SYS_DEF_CHART_COLORS)) {
            ISystemConfig config = getSystemConfigService().getSystemConfig("DEFAULT_CHART_COLORS");
            id = config.getValue();
        }
        ChartColors chartColors = null;
        ICatalogElement elem = this.catalogTreeModule.getCatalogElementById(id);
        if (elem != null)
            chartColors = (ChartColors) ChartDAOFactory.getChartColorsDAO()
                    .load(elem.getId());

        return chartColors;
    }

    public ChartColors createChartColors(String parentId, ChartColors clientChartColors) {
        // Both the chart-colors function right and WRITE access on the parent node are asserted
        // before anything is saved.
        userManagerModule.assertCurFunctionAccessible("CUSTOM_COMMONSETTINGS_CHARTCOLORS");

        this.catalogTreeModule.assertAccessible(parentId, PurviewType.WRITE);

        // The id is always generated here, replacing any id the client sent; the record is saved
        // before its CHART_COLORS catalog node is created under parentId.
        String id = UUIDGenerator.generate();
        clientChartColors.setId(id);
        ChartDAOFactory.getChartColorsDAO().save(clientChartColors);
        this.catalogTreeModule.createResourceNode(parentId, clientChartColors, "CHART_COLORS");
        return clientChartColors;
    }


    public ChartColors updateChartColors(ChartColors clientChartColors) {
        String id = clientChartColors.getId();
        this.catalogTreeModule.assertAccessible(id, PurviewType.WRITE);
        // Only alias, description and configs are copied from the client object, so all other
        // stored fields keep their database values; the catalog element's alias and description
        // are then updated to match.
        ChartColors dbChartColors = (ChartColors)ChartDAOFactory.getChartColorsDAO().load(id);

        //将不能修改的属性补齐
        dbChartColors.setAlias(clientChartColors.getAlias());
        dbChartColors.setDesc(clientChartColors.getDesc());
        dbChartColors.setConfigs(clientChartColors.getConfigs());
        ChartDAOFactory.getChartColorsDAO().update(dbChartColors);
        this.catalogTreeModule.updateCatalogElement(id,
                dbChartColors.getAlias(), dbChartColors.getDesc());
        return dbChartColors;
    }

    public List<ChartColors> getAllChartColors() {
        List<ChartColors> styles = new ArrayList<ChartColors>();
        String parentId = "CHART_COLORS_SETTING";
        // Lists only the children of CHART_COLORS_SETTING the current user may read; elements
        // without a stored colors record are dropped, and the result is empty rather than null
        // when nothing matches.
        List<? extends ICatalogElement> elems = catalogTreeModule.getChildElementsWithPurviewType(parentId, PurviewType.READ.getName());
        ChartColors chartColors;
        if (elems != null) {
            for (ICatalogElement elem : elems) {
                chartColors = (ChartColors) ChartDAOFactory.getChartColorsDAO().load(elem.getId());
                if (chartColors != null) {
                    styles.add(chartColors);
                }

            }
        }
        return styles;
    }

    /**
     * Resolves the sentinel, so this is the scheme named by the DEFAULT_CHART_COLORS system
     * config.
     */
    public ChartColors getDefaultChartColors() {
        return getChartColorsById(ChartService.SYS_DEF_CHART_COLORS);
    }

    /**
     * Emits a charts element carrying resId, with one chart element per stored chart carrying
     * chartType and id attributes and holding define and externalDefine elements whose text is
     * wrapped in CDATA; this is the layout importCharts reads. An empty define still produces an
     * empty CDATA section.
     */
    @Override
    public void exportCharts(String resId, TransformerHandler handler) throws SAXException {
        List<String> chartIds = ChartDAO.getInstance().getChartIdsByResId(resId);
        AttributesImpl attris = new AttributesImpl();
        XmlUtility.addAttribute(attris, "resId", resId);
        handler.startElement("", "", "charts", attris);
        if (chartIds != null && chartIds.size() > 0) {
            for (String chartId : chartIds) {
                Chart chart = (Chart) ChartDAO.getInstance().load(chartId);
                AttributesImpl attrs = new AttributesImpl();
                // Checked before startElement so a chart without a type is logged and leaves no
                // partial element in the output.
                if (StringUtil.isNullOrEmpty(chart.getType())) {
                    LOG.error("Export Chart id = " + chart.getResId() + "type null.");
                    continue;
                }
                XmlUtility.addAttribute(attrs, "chartType", chart.getType());
                XmlUtility.addAttribute(attrs, "id", chart.getId());
                handler.startElement("", "", "chart", attrs);

                handler.startElement("", "", "define", new AttributesImpl());
                handler.startCDATA();
                if (!StringUtil.isNullOrEmpty(chart.getDefine())) {
                    char[] content = chart.getDefine().toCharArray();
                    handler.characters(content, 0, content.length);
                }
                handler.endCDATA();
                handler.endElement("", "", "define");

                handler.startElement("", "", "externalDefine", new AttributesImpl());
                handler.startCDATA();
                if (!StringUtil.isNullOrEmpty(chart.getExternalDefine())) {
                    char[] externalContent = chart.getExternalDefine().toCharArray();
                    handler.characters(externalContent, 0, externalContent.length);
                }
                handler.endCDATA();
                handler.endElement("", "", "externalDefine");

                handler.endElement("", "", "chart");
            }
        }
        handler.endElement("", "", "charts");
    }

    /**
     * Accepts either the charts element itself or a parent that contains it; a null element, a
     * missing charts element or one without children does nothing.
     */
    @Override
    public void importCharts(Element parentElement) {
        if (parentElement == null) {
            return;
        }
        Element chartsElem;
        if ("charts".equals(parentElement.getNodeName())) {
            chartsElem = parentElement;
        } else {
            chartsElem = XmlUtility.getChildElementByTagName(parentElement, "charts");
        }
        if (chartsElem != null && chartsElem.hasChildNodes()) {
            String resId = chartsElem.getAttribute("resId");
            // When the charts element names a resource, every chart already stored for it is
            // deleted first, each through a freshly created chart BO, so the import replaces that
            // resource's charts instead of merging with them.
            if (!StringUtil.isNullOrEmpty(resId)) {
                List<String> chartIds = getChartIdList(resId);
                if (chartIds != null && chartIds.size() > 0) {
                    for (String chartId : chartIds) {
                        String clientId = createChartBO(chartId);
                        getChartBO(clientId).delete();
                    }
                }
            }
            NodeList nodeList = chartsElem.getChildNodes();
            // Child nodes not named chart, such as whitespace text between elements, are skipped.
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node chartNode = nodeList.item(i);
                if (chartNode.getNodeName().equals("chart")) {
                    Element chartElem = (Element) chartNode;
                    String chartId = chartElem.getAttribute("id");
                    if (StringUtil.isNullOrEmpty(chartId)) {
                        throw new QuararixException(ChartErrorCode.CHARTID_CANNOT_BE_NULL);
                    }

                    // The charts-level resId wins, otherwise the chart's own resId is used;
                    // because the shared resId variable is assigned here, the first non-empty
                    // value is kept for later charts, so charts with resId A then B and no
                    // charts-level resId are both stored under A.
                    resId = StringUtil.isNullOrEmpty(resId) ? chartElem.getAttribute("resId") : resId;
                    if (StringUtil.isNullOrEmpty(resId)) {
                        throw new QuararixException(ChartErrorCode.RESID_CANNOT_BE_NULL);
                    }

                    String chartType = chartElem.getAttribute("chartType");
                    if (StringUtil.isNullOrEmpty(chartType)) {
                        LOG.error("Chart id = " + resId + " type Empty.");
                        throw new QuararixException(ChartErrorCode.CHART_TYPE_CANNOT_BE_NULL);
                    }

                    // An existing chart with the same id is updated in place; otherwise a new
                    // Chart keeping the imported id is saved.
                    Chart chart = (Chart) ChartDAO.getInstance().load(chartId);
                    boolean exists = chart != null;
                    if (!exists) {
                        chart = new Chart();
                        chart.setId(chartId);
                    }

                    chart.setResId(resId);
                    chart.setType(chartType);
                    Element defineElem = XmlUtility.getChildElementByTagName(chartElem, "define");
                    String defineStr = XmlUtility.getTextContent(defineElem);
                    // Map definitions are converted to the HIGHMAP format; if conversion throws,
                    // the error is logged and the unconverted text is stored so the import
                    // continues.
                    if ("map".equalsIgnoreCase(chartType)) {
                        try {
                            defineStr = ConversionTool.convert(defineStr, "HIGHMAP").toString();
                        } catch (Exception e) {
                            LOG.error("upgrade to highmap error,resid:" + resId + ",chartid:" + chartId, e);
                            defineStr = XmlUtility.getTextContent(defineElem);
                        }
                    }

                    chart.setDefine(defineStr);

                    Element externalDefineElem = XmlUtility.getChildElementByTagName(chartElem, "externalDefine");
                    chart.setExternalDefine(XmlUtility.getTextContent(externalDefineElem));
                    if (exists) {
                        ChartDAO.getInstance().update(chart);
                    } else {
                        ChartDAO.getInstance().save(chart);
                    }
                }
            }
        }
    }

    /**
     * Looks up the session BO by client id and delegates to it, so the BO must still be held in
     * the session store.
     */
    @Override
    public BaseChartData getChartData(String clientId) {
        IChartBO chartBO = getChartBO(clientId);
        return chartBO.getChartData();
    }


    @Override
    public ChartRowData getRowDataByIndex(String clientId, int rowIndex) {
        IChartBO chartBO = getChartBO(clientId);
        return chartBO.getRowDataByIndex(rowIndex);
    }


    /**
     * Returns null for an empty resId, otherwise one ChartDefine per stored chart copying define,
     * type, id, resId and external define; the id-list methods below check for that null.
     */
    @Override
    public List<ChartDefine> getChartList(String resId) {
        if (StringUtil.isNullOrEmpty(resId)) {
            return null;
        }
        ChartDAO cdao = ChartDAO.getInstance();
        List<Chart> charts = cdao.getChartsByResId(resId);
        List<ChartDefine> chds = new ArrayList<ChartDefine>();
        for (Chart chart : charts) {
            ChartDefine define = new ChartDefine();
            define.setChartDefine(chart.getDefine());
            define.setChartType(chart.getType());
            define.setId(chart.getId());
            define.setResId(chart.getResId());
            define.setExternalDefine(chart.getExternalDefine());
            chds.add(define);
        }
        return chds;
    }


    /**
     * The id is generated here, replacing any client id, and the record is saved before its
     * MAP_INTERVALCOLOR catalog node is created under parentId.
     */
    public MapIntervalColors createMapIntervalColors(String parentId, MapIntervalColors colorObj) {
        String id = UUIDGenerator.generate();
        colorObj.setId(id);
        ChartDAOFactory.getMapIntervalColorsDAO().save(colorObj);
        this.catalogTreeModule.createResourceNode(parentId, colorObj, "MAP_INTERVALCOLOR");
        return colorObj;
    }

    public MapIntervalColors updateMapIntervalColors(MapIntervalColors colorObj) {
        // Same merge as updateChartColors: only alias, description and configs come from colorObj,
        // and the catalog element is updated to match.
        MapIntervalColors mapIntervalColors = (MapIntervalColors) ChartDAOFactory.getMapIntervalColorsDAO().load(colorObj.getId());
        //将不能修改的属性补齐
        mapIntervalColors.setAlias(colorObj.getAlias());
        mapIntervalColors.setDesc(colorObj.getDesc());
        mapIntervalColors.setConfigs(colorObj.getConfigs());
        ChartDAOFactory.getMapIntervalColorsDAO().update(mapIntervalColors);
        this.catalogTreeModule.updateCatalogElement(mapIntervalColors.getId(),
                mapIntervalColors.getAlias(), mapIntervalColors.getDesc());
        return mapIntervalColors;
    }

    public MapIntervalColors getMapIntervalColors(String id) {
        return (MapIntervalColors) ChartDAOFactory.getMapIntervalColorsDAO().load(id);
    }

    public List<MapIntervalColors> getAllMapIntervalColors() {
        // Reads straight from the DAO rather than through the catalog tree, unlike
        // getAllChartColors.
        return ChartDAOFactory.getMapIntervalColorsDAO().findAll();
    }

    /**
     * Collects chartex.colorThemeId from each chart definition of the resource and keeps only ids
     * whose colors record loads; a chart without chartex or without that key adds nothing, and two
     * charts sharing a scheme add its id twice.
     */
    @Override
    public List<String> getChartColorsIdList(String resId) {
        List<String> result = new ArrayList<String>();
        List<ChartDefine> defines = getChartList(resId);
        if (defines != null && defines.size() > 0) {
            for (ChartDefine define : defines) {
                JSONObject cd = define.getChartDefineJSONObject();
                JSONObject chartex = cd != null ? cd.optJSONObject("chartex") : null;
                if (chartex != null && chartex.has("colorThemeId")) {
                    String colorThemeId = chartex.getString("colorThemeId");
                    if (colorThemeId != null) {
                        ChartColors cc = (ChartColors) ChartDAOFactory.getChartColorsDAO().load(colorThemeId);
                        if (cc != null) {
                            result.add(colorThemeId);
                        }
                    }

                }

            }
        }
        return result;
    }

    /**
     * Walks chartDatas.fieldList[i].seriesOptions.systemValueRangeId in each chart definition; ids
     * are added without checking that a record exists and duplicates are kept, while charts
     * lacking chartDatas or fieldList are skipped.
     */
    @Override
    public List<String> getMapIntervalColorsIdList(String resId) {
        List<String> result = new ArrayList<String>();
        List<ChartDefine> defines = getChartList(resId);
        if (defines != null && defines.size() > 0) {
            for (ChartDefine define : defines) {
                JSONObject cd = define.getChartDefineJSONObject();
                JSONObject chartDatas = cd != null ? cd.optJSONObject("chartDatas") : null;
                if (chartDatas == null) continue;
                JSONArray fieldList = chartDatas.optJSONArray("fieldList");
                if (fieldList == null) continue;

                for (int i = 0; i < fieldList.length(); i++) {
                    JSONObject obj = fieldList.getJSONObject(i).optJSONObject("seriesOptions");
                    if (obj != null && obj.has("systemValueRangeId")) {
                        String systemValueRangeId = obj.getString("systemValueRangeId");
                        result.add(systemValueRangeId);
                    }
                }

            }
        }
        return result;
    }

    /**
     * Builds a definition whose JSON is
     * {"chartex":{"colorThemeId":"SYSTEM_DEFAULT_CHART_COLORS"}}, so a new chart follows the
     * configured default scheme; no id or resId is set.
     */
    @Override
    public ChartDefine creatDefaultChartDefine(String chartType) {
        ChartDefine chart = new ChartDefine();
        JSONObject jsChart = new JSONObject();
        JSONObject chartex = new JSONObject();
        chartex.put("colorThemeId", SYS_DEF_CHART_COLORS);
        jsChart.put("chartex", chartex);
        chart.setChartDefine(jsChart.toString());
        chart.setChartType(chartType);
        return chart;
    }

    public Map<String, Object> getAllChartColorsAndSysOptionColor() {
        // Key allColors holds the readable color schemes and key sysColorThemeId holds the raw
        // DEFAULT_CHART_COLORS config value.
        Map<String, Object> map = new HashMap<String, Object>();
        List<ChartColors> colors = getAllChartColors();
        map.put("allColors", colors);
        ISystemConfig config = getSystemConfigService().getSystemConfig("DEFAULT_CHART_COLORS");
        String colorThemeId = config.getValue();
        map.put("sysColorThemeId", colorThemeId);
        return map;
    }

    /**
     * Deletes every stored chart of the resource in one deleteAll call; a null list from the DAO
     * means there is nothing to delete.
     */
    @Override
    public void deleteCharts(String resId) {
        ChartDAO chartDAO = ChartDAO.getInstance();
        List<Chart> charts = chartDAO.getChartsByResId(resId);
        if (charts != null) {
            chartDAO.deleteAll(charts);
        }
    }

    public void applyDefaultColorsToAllCharts() {
        // Writes an operation log entry for the current user first, then rewrites every stored
        // chart so chartex.colorThemeId holds the sentinel id. Charts with an empty define are
        // skipped, while a define without chartex, or one already holding the sentinel, is
        // reserialized and updated anyway.
        IOperationLogModule module = OperationLogModule.getInstance();
        IUser currentUser = userManagerModule.getCurrentUser();
        String userName = currentUser.getName();
        String userAlias = currentUser.getAlias();
        module.addOperationLog(userName, userAlias, StringUtil.getLanguageValue("Applydefaultcolorstochart"), StringUtil.getLanguageValue("Applydefaultcolorstochart"), this.getStateModule().getSession().getId());
        ChartDAO chartDAO = ChartDAO.getInstance();
        List<Chart> charts = chartDAO.findAll();
        for (Chart chart : charts) {
            String define = chart.getDefine();
            if (StringUtil.isNullOrEmpty(define)) {
                continue;
            }
            JSONObject def = JSONObject.fromString(define);
            // opt returns null for a missing key; a chartex value that is present but not a JSON
            // object fails this cast.
            JSONObject chartex = (JSONObject) def.opt("chartex");
            if (chartex != null) {
                String colorThemeId = chartex.optString("colorThemeId", "");

                if (!SYS_DEF_CHART_COLORS.equals(colorThemeId)) {
                    chartex.put("colorThemeId", SYS_DEF_CHART_COLORS);
                }
            }
            chart.setDefine(def.toString());
            chartDAO.update(chart);
        }
    }

    /**
     * Theme text is loaded through ChartHelper, and an IOException from reading it propagates to
     * the caller.
     */
    @Override
    public String getChartTheme(String themeName) throws IOException {
        return ChartHelper.getInstance().loadTheme(themeName);
    }

    @Override
    public String getChartMap(String mapAreaId) throws IOException {
        return ChartHelper.getInstance().loadMap(mapAreaId);
    }

    /**
     * Fixed built-in theme names; saveChartThemes rejects custom themes that reuse one, and
     * getChartThemesIdList uses the list to tell built-in names from custom ones.
     */
    public List<String> getBuiltInThemeNames() {
        return Arrays.asList("default", "vintage", "dark", "macarons", "infographic", "shine", "roma", "blue", "green",
                "red", "gray", "helianthus", "mint", "macarons2", "sakura");
    }

    public List<ChartThemes> getCustomChartThemes() {
        // Custom themes are matched by the catalog element's name, not its id; elements with no
        // stored theme of that name are left out.
        List<ChartThemes> result = new ArrayList<ChartThemes>();
        List<? extends ICatalogElement> elems = this.getCatalogTreeModule().getChildElements("CUSTOM_CHART_THEMES");
        for (ICatalogElement elem : elems) {
            ChartThemes theme = ChartDAOFactory.getChartThemesDAO().getByName(elem.getName());
            if (theme != null) {
                result.add(theme);
            }
        }
        return result;
    }

    public List<ChartThemes> getAllChartThemes() {
        // Built-in themes are built only from catalog elements under BUILTIN_CHART_THEMES, not
        // loaded through the DAO, so only id, name, alias and description are filled; custom
        // themes follow them in the result.
        List<ChartThemes> result = new ArrayList<ChartThemes>();
        List<? extends ICatalogElement> elems = this.getCatalogTreeModule().getChildElements("BUILTIN_CHART_THEMES");
        for (ICatalogElement elem : elems) {
            ChartThemes theme = new ChartThemes();
            theme.setId(elem.getId());
            theme.setName(elem.getName());
            theme.setAlias(elem.getAlias());
            theme.setDesc(elem.getDesc());
            result.add(theme);
        }
        result.addAll(getCustomChartThemes());
        return result;
    }

    public String createChartThemes() {
        // Starts a new theme edit by holding an empty theme in the session under a fresh UUID,
        // which saveChartThemes later expects as clientId.
        String clientId = UUIDGenerator.generate();
        ChartThemes theme = new ChartThemes();
        this.getStateModule().setSessionAttribute(clientId, theme);
        return clientId;
    }

    public void closeChartThemes(String clientId) {
        // Ends an edit started by createChartThemes or openChartThemes by dropping the session
        // copy.
        this.getStateModule().removeSessionAttribute(clientId);
    }

    public Object[] openChartThemes(String themeId) {
        // Holds the loaded theme in the session for updateChartThemes and returns, in order,
        // clientId, name, alias, description, content and preview image name; an unknown themeId
        // raises CHART_THEME_NOT_FOUND before anything is stored.
        String clientId = UUIDGenerator.generate();
        ChartThemes theme = (ChartThemes) ChartDAOFactory.getChartThemesDAO().load(themeId);
        if (theme == null) {
            throw new QuararixException(ChartErrorCode.CHART_THEME_NOT_FOUND).setDetail(themeId);
        }
        this.getStateModule().setSessionAttribute(clientId, theme);
        return new Object[]{clientId, theme.getName(), theme.getAlias(), theme.getDesc(), theme.getContent(), theme.getPreviewImgName()};
    }

    public String saveChartThemes(String clientId, String parentNodeId, String name, String alias, String desc, String content) {
        // The parentNodeId argument is overwritten, so new themes always go under
        // CUSTOM_CHART_THEMES, which must exist as a catalog element.
        parentNodeId = "CUSTOM_CHART_THEMES";
        ICatalogElement catalog = this.getCatalogTreeModule().getCatalogElementById(parentNodeId);
        if (catalog == null) {
            throw new QuararixException(ChartErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(parentNodeId);
        }
        // Names must differ from every built-in theme name and every stored custom theme, so
        // saving a theme named dark fails with DUPLICATE_NAME.
        if (getBuiltInThemeNames().contains(name) || ChartDAOFactory.getChartThemesDAO().getByName(name) != null) {
            throw new QuararixException(ChartErrorCode.DUPLICATE_NAME).setDetail(name);
        }
        if (StringUtil.isNullOrEmpty(alias)) {
            alias = name;
        }
        // Takes the theme placed in the session by createChartThemes, gives it a new id, saves it
        // and adds a CHART_THEME catalog node; an empty alias has already been replaced by the
        // name.
        ChartThemes theme = (ChartThemes) this.getStateModule().getSessionAttribute(clientId);
        theme.setId(UUIDGenerator.generate());
        theme.setName(name);
        theme.setAlias(alias);
        theme.setDesc(desc);
        theme.setContent(content);
        ChartDAOFactory.getChartThemesDAO().save(theme);
        this.getCatalogTreeModule().createResourceNode(catalog.getId(), theme, CatalogElementType.CHART_THEME.name(), 0);
        return theme.getId();
    }

    public void updateChartThemes(String clientId, String alias, String desc, String content) {
        // Works on the theme opened by openChartThemes, which carries its stored id; the name
        // never changes here and an empty alias falls back to it, and the catalog element gets the
        // same alias and description.
        ChartThemes theme = (ChartThemes) this.getStateModule().getSessionAttribute(clientId);
        if (StringUtil.isNullOrEmpty(alias)) {
            alias = theme.getName();
        }
        theme.setAlias(alias);
        theme.setDesc(desc);
        theme.setContent(content);
        ChartDAOFactory.getChartThemesDAO().update(theme);
        this.getCatalogTreeModule().updateCatalogElement(theme.getId(), alias, desc);
    }

    /**
     * Each chart's theme name comes from chartex.theme; an empty value or SYSTEM falls back to the
     * ECHARTS_THEME setting, and an empty result or NULL means no theme. Built-in names map to
     * BUILTIN_THEME_ID_PREFIX followed by the name, custom names map to the stored theme's id, and
     * unknown names are dropped.
     */
    @Override
    public List<String> getChartThemesIdList(String resId) {
        List<String> result = new ArrayList<String>();
        List<ChartDefine> defines = getChartList(resId);
        if (defines != null && defines.size() > 0) {
            for (ChartDefine define : defines) {
                JSONObject cd = define.getChartDefineJSONObject();
                JSONObject chartEx = cd != null ? cd.optJSONObject("chartex") : null;
                String theme = null;
                if (chartEx != null) {
                    theme = chartEx.optString("theme");
                }
                if (StringUtil.isNullOrEmpty(theme) || "SYSTEM".equals(theme)) {
                    theme = SystemConfigService.getInstance().getValue("ECHARTS_THEME");
                }
                if (StringUtil.isNullOrEmpty(theme) || "NULL".equals(theme)) {
                    continue;
                }
                if (getBuiltInThemeNames().contains(theme)) {
                    result.add(ChartModule.BUILTIN_THEME_ID_PREFIX + theme);
                } else {
                    ChartThemes ct = ChartDAOFactory.getChartThemesDAO().getByName(theme);
                    if (ct != null) {
                        result.add(ct.getId());
                    }
                }
            }
        }
        return result;
    }

    public MapIntervalColors getBuiltInMapIntervalColors() {
        // Loads the map interval colors record whose id is DEFAULT_BUILTIN_CHART_COLORS.
        return (MapIntervalColors) ChartDAOFactory.getMapIntervalColorsDAO().load(
            DEFAULT_BUILTIN_CHART_COLORS);
    }

    /**
     * Parses demoOption as a JSON object and passes it with the chart type to ImageBase64Util;
     * parse and rendering errors propagate as exceptions.
     */
    @Override
    public String getImageBase64(String chartType, String demoOption) throws Exception {
        JSONObject option = JSONObject.fromString(demoOption);
        return ImageBase64Util.getImageBase64(chartType, option);
    }

    public void syncChartDefine(String chartId, String syncDefine) {
        // Merges syncDefine into the stored define through JSONUtil.extend with its first argument
        // true, then saves the chart; nothing happens when the chart does not exist or syncDefine
        // is empty.
        ChartDAO cd = ChartDAO.getInstance();
        Chart chart = (Chart) cd.load(chartId);
        if (chart != null) {
            if (!StringUtil.isNullOrEmpty(syncDefine)) {
                //把定义拿出来修改
                String define = chart.getDefine();
                JSONObject jdefine = JSONObject.fromString(define);
                JSONObject jsync = JSONObject.fromString(syncDefine);
                JSONUtil.extend(true, jdefine, jsync);
                chart.setDefine(jdefine.toString());
                //保存
                cd.save(chart);
            }
        }

    }
}
