/*
 * Holds one chart definition and its current data, stores definitions through ChartDAO, and turns
 * them into chart options JSON, SVG, PNG or JPEG output. A definition must first be set or loaded.
 * getChartOptions then picks the first accepting options builder, merges a copy of the page theme
 * and attaches macro events, and keeps the data it used in chartData. getSvg builds on those
 * options, and getImage, getPng and getJpg build on getSvg, so every export step reads the data
 * state that getChartOptions left behind. saveAs copies the definition under a new id and
 * resource, duplicates its macros, and records the old-to-new id mapping in a request attribute.
 */
package quararix.chart;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import quararix.QuararixException;
import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartRowData;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.ChartField;
import quararix.chart.define.ChartTypeEnum;
import quararix.chart.define.DefaultChartDefineFactory;
import quararix.chart.define.IChartDefineFactory;
import quararix.chart.export.CanvasContextBuilder;
import quararix.chart.export.SVGExport;
import quararix.chart.optionsbuilder.ChartOptionsBuilderFactory;
import quararix.chart.optionsbuilder.IChartOptionsBuilder;
import quararix.chart.optionsbuilder.IChartOptionsBuilderFactory;
import quararix.chart.repository.Chart;
import quararix.chart.repository.ChartDAO;
import quararix.chart.util.ChartUtil;
import quararix.debug.Tools;
import quararix.macro.IMacroModule;
import quararix.macro.IMacroService;
import quararix.macro.IResourcePack;
import quararix.macro.ModuleType;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.state.IStateModule;
import quararix.util.FusionChartUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

/**
 * 图形业务类.
 */
public class ChartBO implements IChartBO {
    private final static Logger LOG = Logger.getLogger(ChartBO.class);

    /**
     * Client id is sent back in the built options as clientId, or as chartClientId in the
     * image-style path of getChartOptionsFromView.
     */
    private String clientId;
    /**
     * Current definition. The options, export and getChartDataRows methods dereference it without
     * a null check, so setChartDefine or loadChartDefine must run first. save, saveAsInner, delete
     * and setChartFields instead return or do nothing when it is null.
     */
    private ChartDefine chartDefine;
    /**
     * Searched in list order by createChartDefine; the first factory whose accept returns true
     * creates the definition.
     */
    private List<IChartDefineFactory> chartDefineFactorys;
    /**
     * Searched in list order by the options methods; the first accepting factory supplies the
     * builder, so order decides precedence when several accept one type.
     */
    private List<IChartOptionsBuilderFactory> optionsBuilderFactorys;

    /**
     * Data of the last options build. getChartOptions overwrites it with the data it actually
     * used, and getSvg, getImage and getRowDataByIndex read it afterwards.
     */
    private BaseChartData chartData;
    /**
     * Page theme overrides. getChartOptions edits only a copy of this object, so the stored theme
     * is never changed there.
     */
    private JSONObject pageThemeChartOptions;

    /**
     * Key names for the map handed to IResourcePack.matches in loadPackageMacro, with one group
     * per report type value read from parentInfo.reportType.
     */
    private static final String DB_DASHBOARDID = "DASHBOARDID";
    private static final String DB_DATASOURCEID = "DATASOURCEID";
    private static final String DB_BUSINESSVIEWID = "BUSINESSVIEWID";
    private static final String DB_TYPE = "Dashboard";
    private static final String SR_SIMPLEREPORTID = "SIMPLEREPORTID";
    private static final String SR_DATASOURCEID = "DATASOURCEID";
    private static final String SR_BUSINESSVIEWID = "BUSINESSVIEWID";
    private static final String SR_TYPE = "SIMPLE_REPORT";
    private static final String AP_DATASOURCEID = "DATASOURCEID";
    private static final String AP_REPORTID = "REPORTID";
    private static final String AP_CUBEID = "CUBEID";
    private static final String AP_TYPE = "OLAP_REPORT";

    /**
     * Takes both factory lists from the ChartModule singleton without adding defaults.
     * createChartDefine still falls back to the default define factory, but getChartOptions throws
     * if no listed builder factory accepts the type.
     */
    public ChartBO() {
        this.chartDefineFactorys = ChartModule.getInstance().getChartDefineFactorys();
        this.optionsBuilderFactorys = ChartModule.getInstance().getOptionsBuilderFactorys();
    }

    /**
     * 构造图形业务类.
     *
     * @param chartDefineFactorys   图形定义创建工厂.
     * @param optionsBuilderFactorys 图形设置构造工厂.
     */
    public ChartBO(List<IChartDefineFactory> chartDefineFactorys, List<IChartOptionsBuilderFactory> optionsBuilderFactorys) {
        // A null or empty list falls back to one default factory, so each lookup has at least one
        // candidate.
        if (chartDefineFactorys != null && chartDefineFactorys.size() > 0) {
            this.chartDefineFactorys = chartDefineFactorys;
        } else {
            this.chartDefineFactorys = new ArrayList<IChartDefineFactory>();
            this.chartDefineFactorys.add(DefaultChartDefineFactory.getInstance());
        }
        if (optionsBuilderFactorys != null && optionsBuilderFactorys.size() > 0) {
            this.optionsBuilderFactorys = optionsBuilderFactorys;
        } else {
            this.optionsBuilderFactorys = new ArrayList<IChartOptionsBuilderFactory>();
            this.optionsBuilderFactorys.add(ChartOptionsBuilderFactory.getInstance());
        }
    }

    /**
     * 获取客户端ID.
     */
    @Override
    public String getClientId() {
        return this.clientId;
    }

    /**
     * 设置客户端ID.
     */
    @Override
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * 保存图形配置，返回图形ID.
     */
    @Override
    public String save() {
        // Without a definition nothing is written and null is returned instead of an id.
        if (chartDefine == null)
            return null;

        ChartDAO cdao = ChartDAO.getInstance();
        Chart chart = null;
        String chartId = chartDefine.getId();
        // 当图形ID不为空,获取图形,表示是修改操作
        if (!StringUtil.isNullOrEmpty(chartId)) {
            chart = (Chart) cdao.load(chartId);
        } else {
            // 否则要生成新的图形ID
            chartId = UUIDGenerator.generate();
        }

        // A chart id that is set but not found in storage is treated as new and inserted under
        // that same id, not under a fresh UUID.
        boolean isNew = chart == null;
        if (isNew) {
            chart = new Chart();
            chart.setId(chartId);
            chartDefine.setId(chartId);
        }
        // Fields are copied onto new and loaded records alike. Validation comes afterwards, so for
        // a new record the generated id is already in chartDefine even when one of the exceptions
        // below is thrown.
        chart.setType(chartDefine.getChartType());
        chart.setResId(chartDefine.getResId());
        chart.setDefine(chartDefine.getChartDefine());
        chart.setExternalDefine(chartDefine.getExternalDefine());

        if (StringUtil.isNullOrEmpty(chart.getResId()))
            throw new QuararixException(ChartErrorCode.RESID_CANNOT_BE_NULL);

        if (StringUtil.isNullOrEmpty(chart.getType()))
            throw new QuararixException(ChartErrorCode.CHART_TYPE_CANNOT_BE_NULL);

        // Insert or update is chosen by whether load found an existing record.
        if (isNew)
            cdao.save(chart);
        else
            cdao.update(chart);

        return chart.getId();
    }

    /**
     * 另存为图形配置，返回图形ID.
     */
    @Override
    public String saveAs(String resId) {
        return saveAsInner(resId, true);
    }

    /**
     * 另存为图形配置，返回图形ID.
     */
    @Override
    public String saveAsInner(String resId, boolean saveMacroFlag) {
        if (chartDefine == null)
            return null;

        // Clearing the id makes save() generate a fresh UUID. The definition keeps the new id and
        // resId afterwards, so later calls on this object act on the copy, not on the source
        // chart.
        String oldChartId = chartDefine.getId();
        String oldResId = chartDefine.getResId();
        chartDefine.setId(null);
        chartDefine.setResId(resId);
        String chartId = save();

        // The request-scoped map is created on the first saveAs of a request and then shared.
        // Example: copying charts A and B in one request leaves {A→A', B→B'}. A definition that
        // was never saved has no old id and records nothing.
        if (oldChartId != null) {
            IStateModule stateModule = ChartModule.getInstance().getStateModule();
            @SuppressWarnings("unchecked")
            Map<String, String> map = (Map<String, String>) stateModule
                    .getRequestAttribute("QUARARIX_CHART_SAVEAS_MAP");
            if (map == null) {
                map = new HashMap<String, String>();
                stateModule.setRequestAttribute("QUARARIX_CHART_SAVEAS_MAP", map);
            }
            map.put(oldChartId, chartId);
        }

        // 另存宏
        if (saveMacroFlag) {
            IMacroService macroService = ChartService.getInstance().getMacroService();
            // 如果宏的resId为空的话，则不能按照新另存的ID获取所有的宏
            if (oldResId != null && oldChartId != null) {
                // Only macros of the old resource whose target is the old chart id are duplicated.
                // Each copy is created under the new resource, targets the new chart id, and keeps
                // the type, name, event, meta info, script and disabled flag.
                List<? extends IMacroModule> modules = macroService.getMacroModulesByResId(oldResId);
                if (modules != null) {
                    for (IMacroModule module : modules) {
                        String target = module.getTargetName();
                        if (!oldChartId.equals(target)) {
                            continue;
                        }

                        ModuleType moduleType = module.getModuleType();
                        String moduleName = module.getName();
                        String eventName = module.getEventName();
                        String metaInfo = module.getMetaInfo();
                        String script = module.getScript();
                        boolean disabled = module.isDisabled();

                        macroService.createMacroModule(resId, moduleName, moduleType, chartId, eventName, metaInfo,
                                script, disabled);
                    }
                }
            }
        }

        return chartId;
    }

    /**
     * 获取图形定义对象.
     */
    @Override
    public ChartDefine getChartDefine() {
        return this.chartDefine;
    }

    /**
     * 设置图形定义.
     */
    @Override
    public void setChartDefine(ChartDefine chartDefine) {
        // Rebuilds the definition as the type-specific class given by the factories and copies the
        // argument into it, so the stored object is never the caller's instance. A null argument
        // throws NullPointerException at getChartType.
        ChartDefine cdf = createChartDefine(chartDefine.getChartType());
        chartDefine.copyTo(cdf);
        this.chartDefine = cdf;
    }

    /**
     * 载入图形定义.
     */
    @Override
    public void loadChartDefine(String chartId) {
        ChartDAO cdao = ChartDAO.getInstance();
        Chart chart = (Chart) cdao.load(chartId);
        // A missing chart only logs a warning and leaves the current definition, possibly null,
        // unchanged.
        if (chart == null) {
            LOG.warn("can not find the chart by \'" + chartId + "\'");
            return;
        }

        // The concrete definition class follows the stored chart type, and the stored id, type,
        // resource and both define texts are copied into it.
        ChartDefine cdef = createChartDefine(chart.getType());
        cdef.setId(chart.getId());
        cdef.setChartType(chart.getType());
        cdef.setResId(chart.getResId());
        cdef.setChartDefine(chart.getDefine());
        cdef.setExternalDefine(chart.getExternalDefine());
        this.chartDefine = cdef;
    }

    /**
     * 删除定义.
     */
    @Override
    public void delete() {
        // A definition that was never saved, with a null or empty id, deletes nothing.
        if (this.chartDefine != null && !StringUtil.isNullOrEmpty(this.chartDefine.getId())) {
            ChartDAO cdao = ChartDAO.getInstance();
            cdao.deleteById(this.chartDefine.getId());
        }
    }

    /**
     * 设置字段信息.
     *
     * @param chartFields 字段集合.
     */
    @Override
    public void setChartFields(List<ChartField> chartFields) {
        if (this.chartDefine != null) {
            this.chartDefine.setChartFields(chartFields);
        }
    }

    /**
     * 获取图形设置字符串.
     */
    @Override
    public String getChartOptions(BaseChartData data) {
        // Passes -1 for both sizes, the same values the no-size export overloads use. getSvg
        // treats any size below 1 as unset.
        return getChartOptions(data, -1, -1);
    }

    /**
     * 获取图形设置字符串.
     */
    @Override
    public String getChartOptions(BaseChartData data, int width, int height) {
        IChartOptionsBuilder builder = null;
        String chartType = chartDefine.getChartType();
        for (IChartOptionsBuilderFactory factory : optionsBuilderFactorys) {
            if (factory.accept(chartType)) {
                builder = factory.getChartOptionsBuilder(chartType);
                break;
            }
        }

        if (builder != null) {
            JSONObject options = new JSONObject();
            // When the definition is flagged as coming from a servlet, the stored chartData
            // replaces the argument. The flag is cleared at once, so only this one build uses the
            // stored data.
            data = chartDefine.isFromServlet() ? chartData : data;
            chartDefine.setFromServlet(false);
            options = builder.build(chartDefine, data, width, height);

            // 处理页面主题修改的样式
            JSONObject pageThemeChartOptions = getPageThemeChartOptions();
            if (null != pageThemeChartOptions) {
                // 拷贝一份主题设置
                pageThemeChartOptions = JSONObject.fromString(pageThemeChartOptions.toString());
                if (pageThemeChartOptions.has("chartex")) {
                    JSONObject chartexObject = pageThemeChartOptions.optJSONObject("chartex");
                    if (null != chartexObject) {
                        // 如果是3D效果、光泽效果时，采用特殊处理
                        if (chartexObject.has("effectex")) {
                            String effectex = chartexObject.optString("effectex");
                            if ("3D".equals(effectex)) {
                                chartexObject.put("is3D", "1");
                            } else if ("no3D".equals(effectex)) {
                                chartexObject.put("is3D", "0");
                            } else if ("light".equals(effectex)) {
                                chartexObject.put("effect", "1");
                            } else if ("nolight".equals(effectex)) {
                                chartexObject.put("effect", "0");
                            }
                            chartexObject.remove("effectex");
                        }
                        // 如果是饼图，则处理特殊的dataValues修改为dataLabels
                        if (ChartTypeEnum.PIE.getValue().equals(chartType)) {
                            if (chartexObject.has("style")) {
                                JSONObject style = chartexObject.optJSONObject("style");
                                if (null != style && style.has("font")) {
                                    JSONObject font = style.optJSONObject("font");
                                    if (null != font && font.has("dataValues")) {
                                        JSONObject dataValues = font.optJSONObject("dataValues");
                                        font.put("dataLabels", dataValues);
                                    }
                                }
                            }
                        }
                        // 如果是仪表盘，则处理特殊的value修改为dataLabels
                        if (ChartTypeEnum.GAUGE.getValue().equals(chartType)) {
                            if (chartexObject.has("style")) {
                                JSONObject style = chartexObject.optJSONObject("style");
                                if (null != style && style.has("font")) {
                                    JSONObject font = style.optJSONObject("font");
                                    if (null != font && font.has("value")) {
                                        JSONObject dataValues = font.optJSONObject("value");
                                        font.put("dataLabels", dataValues);
                                    }
                                }
                            }
                        }
                    }
                }
                if (pageThemeChartOptions.has("chart")) {
                    JSONObject chartObject = pageThemeChartOptions.optJSONObject("chart");
                    // A theme background colour without its own alpha gets alpha "100". For
                    // example, chart {bgColor: "FFFFFF"} becomes {bgColor: "FFFFFF", bgAlpha:
                    // "100"}; the canvas colour gets the same treatment.
                    if (chartObject.has("bgColor") && !chartObject.has("bgAlpha")) {
                        chartObject.put("bgAlpha", "100");
                    }
                    if (chartObject.has("canvasBgColor") && !chartObject.has("canvasBgAlpha")) {
                        chartObject.put("canvasBgAlpha", "100");
                    }
                }
                // 处理当前的options
                if (!pageThemeChartOptions.isEmpty()) {
                    options = ChartUtil.processOptions(options, pageThemeChartOptions, true);
                }
            }


            // Macro events are attached after the theme merge. When getMacros returns null, any
            // chartViewOptions from the builder is left as it was.
            JSONObject macros = getMacros(options);
            if (null != macros) {
                options.put("chartViewOptions", macros);
            }
            // Remembers the data actually used, which the no-data checks in getSvg and getImage
            // and getRowDataByIndex read next.
            this.chartData = data;
            // These three keys are written last, so they replace any same-named values coming from
            // the builder or the theme.
            options.put("clientId", getClientId());
            options.put("resId", getChartDefine().getResId());
            options.put("id", getChartDefine().getId());
            return options.toString();
        } else {
            // No accepting factory means no options can be built; the exception carries the chart
            // type as its detail.
            throw new QuararixException(ChartErrorCode.CANNOT_FIND_OPTIONS_BUILDER).setDetail(chartType);
        }
    }

    /**
     * 获取图形设置；图片样式的图形只处理图形属性.
     *
     * @param data   图形数据.
     * @param width  宽度.
     * @param height 高度.
     * @return 图形设置字符串.
     */
    @Override
    public String getChartOptionsFromView(BaseChartData data, int width, int height) {
        IChartOptionsBuilder builder = null;
        String chartType = chartDefine.getChartType();
        for (IChartOptionsBuilderFactory factory : optionsBuilderFactorys) {
            if (factory.accept(chartType)) {
                builder = factory.getChartOptionsBuilder(chartType);
                break;
            }
        }
        JSONObject options = new JSONObject();
        JSONObject chartJson = chartDefine.getChartDefineJSONObject();
        // The image-style shortcut applies only when data is non-null and the definition JSON has
        // chart.chartStyle equal to "image". Every other case takes the full getChartOptions path,
        // which does its own builder check.
        if (chartJson.has("chart") && null != data) {
            JSONObject chart = chartJson.getJSONObject("chart");
            if (chart.has("chartStyle")) {
                String chartStyle = chart.getString("chartStyle");
                if (null != chartStyle && chartStyle.equals("image")) {
                    if (null == builder) {
                        throw new QuararixException(ChartErrorCode.CANNOT_FIND_OPTIONS_BUILDER).setDetail(chartType);
                    }
                    // Only the chart attributes are built. No theme merge or macros are applied,
                    // resId and id are not added, and the client id goes under chartClientId.
                    options = builder.processChartAttrbsOnly(chartDefine);
                    this.chartData = data;
                    options.put("chartClientId", getClientId());
                    return options.toString();
                }
            }
        }
        return getChartOptions(data, width, height);
    }

    /*(non-Javadoc)
     * @see quararix.chart.IChartBO#getSvg(quararix.chart.data.BaseChartData)
     */
    @Override
    public String getSvg(BaseChartData data) throws Exception {
        return getSvg(data, -1, -1);
    }

    /*(non-Javadoc)
     * @see quararix.chart.IChartBO#getSvg(quararix.chart.data.BaseChartData, int, int)
     */
    @Override
    public String getSvg(BaseChartData data, int width, int height) throws Exception {
        final String chartType = chartDefine.getChartType();
        // Besides returning options, this call refreshes chartData, which the no-data check below
        // reads.
        final String chartOptions = getChartOptions(data, width, height);
        JSONObject jchartOptions = JSONObject.fromString(chartOptions);
        // The toolbox entry is dropped from exported output.
        jchartOptions.remove("toolbox");
        // Size resolution example: width -1 with chart.width 600 gives 600. With no argument and
        // no chart entry, the fallback is 400 by 300.
        int w = width, h = height;
        JSONObject chartObj = jchartOptions.optJSONObject("chart");
        if (chartObj != null) {
            if (w < 1 && chartObj.has("width"))
                w = chartObj.getInt("width");
            if (h < 1 && chartObj.has("height"))
                h = chartObj.getInt("height");
        }
        if (w < 1)
            w = 400;
        if (h < 1)
            h = 300;

        // With notMerge the options are replaced by the result of the BASE64 code, and the
        // empty-data check is skipped. If BASE64 is absent, the current options are exported as
        // they are.
        if (jchartOptions.optBoolean("notMerge", false)) {
            String base64 = jchartOptions.optString("BASE64", null);
            if (base64 != null) {
                // The decoded UTF-8 text goes to getChartOptionFromCode. A null result, from a
                // failed script or an unset option, yields a message SVG.
                String code = StringUtil.getFromBASE64ByEncoding(base64, "UTF-8");
                String newOption = getChartOptionFromCode(code);
                if (newOption == null) {
                    return getNoDataSvg(w, h, StringUtil.getLanguageValue("Overrideextendedattributesarenotsupported"));
                } else {
                    jchartOptions = JSONObject.fromString(newOption);
                    // chartObj is the chart object of the original options. Only when that was
                    // absent does the replacement get a chart entry carrying the resolved size;
                    // otherwise the replacement is used unchanged.
                    if (chartObj == null) {
                        chartObj = new JSONObject();
                        chartObj.put("width", w);
                        chartObj.put("height", h);
                        jchartOptions.put("chart", chartObj);
                    }
                }
            }
        } else {
            // In the normal path, an empty or missing stored data set gives a message SVG of the
            // resolved size instead of a chart.
            if (chartData == null || chartData.getData() == null || chartData.getData().size() == 0) {
                return getNoDataSvg(w, h, StringUtil.getLanguageValue("Nodata"));
            }
        }

        if ("echarts_map".equals(chartType)) {
            JSONObject chartDatas = jchartOptions.optJSONObject("chartDatas");
            // Map charts whose map id type is bmapId are not exported; a message SVG of the
            // resolved size is returned.
            if (chartDatas != null && "bmapId".equals(chartDatas.optString("mapIdType"))) {
                return getNoDataSvg(w, h, StringUtil.getLanguageValue("Exportbmaparenotsupported"));
            }
        }
        return SVGExport.getSvg(chartType, jchartOptions.toString());
    }

    /**
     * 返回无数据svg.
     *
     * @param width
     * @param height
     * @param text
     * @return
     */
    private String getNoDataSvg(int width, int height, String text) {
        // Builds a minimal SVG with a nodata="true" attribute and the message in red at (20,20).
        // The text is inserted as given.
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" nodata=\"true\" width=\"" + width +
                "\" height=\"" + height + "\"><text x=\"20\" y=\"20\" fill=\"red\">" + text + "</text></svg>";
    }

    /**
     * 获取图形配置.
     *
     * @param code
     * @return
     */
    private String getChartOptionFromCode(String code) {
        // The code comes from decoded BASE64 text. A null code maps to null, which getSvg turns
        // into a message SVG.
        if (code == null)
            return null;

        code = code.trim();
        // Text enclosed in braces is returned as is, without parsing, as ready JSON options.
        if (code.startsWith("{") && code.endsWith("}"))
            return code;

        Object result = null;
        // enterContext binds a Rhino context to the current thread. The Context.exit in finally
        // must stay paired with it on every path, including the early returns.
        Context cx = ContextFactory.getGlobal().enterContext();
        try {
            cx.setApplicationClassLoader(Tools.getContextClassLoader());
            // The ClassShutter limits which Java classes the script can reach to those accepted by
            // isScriptVisibleClass.
            cx.setClassShutter(new ClassShutter() {
                public boolean visibleToScripts(String className) {
                    return isScriptVisibleClass(className);
                }
            });
            final Scriptable scope = cx.initStandardObjects((ScriptableObject) new ImporterTopLevel(cx));
            // Optimization level -1 makes Rhino interpret the script instead of compiling it to
            // Java classes.
            cx.setOptimizationLevel(-1);

            // The user code must assign the global option. The wrapper converts option through
            // net.sf.json JSONObject.fromObject, and the trailing option expression becomes the
            // result. For example, code "option={a:1}" evaluates to the JSON text of that object.
            String source = "importPackage(Packages.net.sf.json);var option;" + code +
                    ";option=JSONObject.fromObject(option).toString();option;";
            result = cx.evaluateString(scope, source, "<cmd>", 1, null);
            // If option converts to nothing usable, evaluation yields null or Undefined, which is
            // reported as null.
            if (result == null || result instanceof Undefined)
                return null;

            return Context.toString(result);
        } catch (RhinoException re) {
            // Only RhinoException, covering script syntax and evaluation errors, is caught and
            // logged. Other exceptions propagate to getSvg's caller.
            LOG.warn(re.getMessage(), re);
            return null;
        } finally {
            Context.exit();
        }
    }

    /**
     * 图形配置脚本可访问的Java类.
     *
     * @param className 类名
     * @return 是否可访问
     */
    private static boolean isScriptVisibleClass(String className) {
        // Allows every class under net.sf.json plus String and the eight boxed primitive wrappers.
        // Every other name, and null, is hidden from scripts.
        if (className == null)
            return false;
        if (className.startsWith("net.sf.json."))
            return true;
        return "java.lang.String".equals(className) || "java.lang.Boolean".equals(className)
                || "java.lang.Integer".equals(className) || "java.lang.Long".equals(className)
                || "java.lang.Double".equals(className) || "java.lang.Float".equals(className)
                || "java.lang.Short".equals(className) || "java.lang.Byte".equals(className)
                || "java.lang.Character".equals(className);
    }

    /*(non-Javadoc)
     * @see quararix.chart.IChartBO#getPng(quararix.chart.data.BaseChartData)
     */
    @Override
    public ByteArrayOutputStream getPng(BaseChartData data) throws Exception {
        return getPng(data, -1, -1);
    }

    /*(non-Javadoc)
     * @see quararix.chart.IChartBO#getPng(quararix.chart.data.BaseChartData, int, int)
     */
    @Override
    public ByteArrayOutputStream getPng(BaseChartData data, int width, int height) throws Exception {
        // A null image from getImage gives a null stream, not an exception.
        BufferedImage img = getImage(data, width, height);
        return imgToStream(img, "png");
    }

    /**
     * Gets the jpg.
     *
     * @param data the data
     * @return the jpg
     * @throws Exception the exception
     */
    @Override
    public ByteArrayOutputStream getJpg(BaseChartData data) throws Exception {
        return getJpg(data, -1, -1);
    }

    /*(non-Javadoc)
     * @see quararix.chart.IChartBO#getJpg(quararix.chart.data.BaseChartData, int, int)
     */
    @Override
    public ByteArrayOutputStream getJpg(BaseChartData data, int width, int height) throws Exception {
        BufferedImage img = getImage(data, width, height);
        // A null image passes through to imgToStream, which returns null. Images already of
        // TYPE_INT_RGB are written directly.
        if (img == null || img.getType() == BufferedImage.TYPE_INT_RGB)
            return imgToStream(img, "jpg");

        // Other image types, such as those with alpha, are copied through packed ARGB ints into a
        // new TYPE_INT_RGB image. The alpha channel is discarded, so the JPEG writer receives a
        // plain RGB image.
        int w = img.getWidth(), h = img.getHeight();
        int rgbs[] = img.getRGB(0, 0, w, h, new int[w * h], 0, w);
        BufferedImage targetImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        targetImage.setRGB(0, 0, w, h, rgbs, 0, w);
        return imgToStream(targetImage, "jpg");
    }

    /**
     * Gets the image.
     *
     * @param data the data
     * @return the image
     * @throws Exception the exception
     */
    @Override
    public BufferedImage getImage(BaseChartData data) throws Exception {
        return getImage(data, -1, -1);
    }

    /**
     * Gets the image.
     *
     * @param data   the data
     * @param width  the width
     * @param height the height
     * @return the image
     * @throws Exception the exception
     */
    @Override
    public BufferedImage getImage(BaseChartData data, int width, int height) throws Exception {
        // A no-data image is drawn only when both the stored data and the argument are null or
        // without rows; either one having rows lets rendering proceed.
        if ((chartData == null || chartData.getRowsCount() == 0) && (data == null || data.getRowsCount() == 0)) {
            return FusionChartUtil.drawStringToImage(StringUtil.getLanguageValue("quararix.chart.chart.nodata", null), width, height);
        }

        // 不支持导出的图形类型直接绘制提示信息
        String chartType = getChartDefine().getChartType();
        // Word cloud, 3D scatter, 3D bar and 3D lines types are not rendered; a localized message
        // image is returned instead.
        if ("echarts_wordCloud".equals(chartType)) {
            String errorMsg = StringUtil.getLanguageValue("WordCloudNotSupportExportSVG", null);
            return FusionChartUtil.drawStringToImage(errorMsg, width, height);
        } else if ("echarts_scatter3D".equals(chartType)) {
            String errorMsg = StringUtil.getLanguageValue("Scatter3DNotSupportExportSVG", null);
            return FusionChartUtil.drawStringToImage(errorMsg, width, height);
        } else if ("echarts_bar3D".equals(chartType)) {
            String errorMsg = StringUtil.getLanguageValue("Bar3DNotSupportExportSVG", null);
            return FusionChartUtil.drawStringToImage(errorMsg, width, height);
        } else if ("echarts_lines3D".equals(chartType)) {
            String errorMsg = StringUtil.getLanguageValue("Lines3DNotSupportExport", null);
            return FusionChartUtil.drawStringToImage(errorMsg, width, height);
        }

        String svg = null;
        try {
            // A failure in getSvg becomes a message image. The data check is repeated because
            // getSvg's options build may have replaced chartData, which turns the message into the
            // no-data text.
            svg = getSvg(data, width, height);
        } catch (Exception e) {
            LOG.error(e.getMessage());
            String errorMes = StringUtil.getLanguageValue("Errorgeneratedpictures", null);
            if ((chartData == null || chartData.getRowsCount() == 0) && (data == null || data.getRowsCount() == 0)) {
                errorMes = StringUtil.getLanguageValue("quararix.chart.chart.nodata", null);
            }
            return FusionChartUtil.drawStringToImage(errorMes, width, height);
        }

        if (!StringUtil.isNullOrEmpty(svg)) {
            // Rendering tries CanvasContextBuilder first, then FusionChartUtil.svgToImage, and
            // finally a text image that reports the failure.
            BufferedImage bufferedImage = CanvasContextBuilder.getImage(svg);
            if (bufferedImage != null) {
                return bufferedImage;
            } else {
                BufferedImage img = FusionChartUtil.svgToImage(svg);
                if (img == null) {
                    img = FusionChartUtil.drawStringToImage("SVG " + StringUtil.getLanguageValue("Errorgeneratedpictures", null), width, height);
                }
                return img;
            }
        } else {
            // A null or empty SVG gives a null image, which getPng and getJpg turn into a null
            // stream.
            return null;
        }
    }

    /**
     * 创建图形定义.
     *
     * @param chartType 图形类型.
     * @return ChartDefine 图形定义.
     */
    private ChartDefine createChartDefine(String chartType) {
        // The first accepting factory wins. The default factory is used when the list is null or
        // empty, or when no factory accepts the type.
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
     * 转换BufferedImage为ByteArrayOutputStream.
     *
     * @param img        图形.
     * @param formatName 格式.
     * @return ByteArrayOutputStream 二进制流对象.
     * @throws IOException
     */
    private ByteArrayOutputStream imgToStream(BufferedImage img, String formatName) throws IOException {
        // Null in gives null out; otherwise the image is encoded in the named ImageIO format into
        // a fresh in-memory stream.
        ByteArrayOutputStream result = null;
        if (img != null) {
            result = new ByteArrayOutputStream();
            ImageIO.write(img, formatName, result);
            return result;
        } else {
            return result;
        }
    }

    /**
     * 获取宏列表的JSONObject对象
     *
     * @return JSONObject
     */
    private JSONObject getMacros(JSONObject options) {
        // Collects the macros bound to this chart's id, plus package macros when the definition
        // JSON carries parentInfo.
        MacroHelper helper = new MacroHelper();
        helper.loadMacrosByChartId(chartDefine.getId());
        Map<String, IMacroModule> macros = helper.getMacros();

        //查询包含在的模板中的宏
        MacroHelper packageHelper = new MacroHelper();
        if (chartDefine.getChartDefineJSONObject().has("parentInfo")) {
            loadPackageMacro(chartDefine, packageHelper);
        }
        Map<String, IMacroModule> packageMacros = packageHelper.getMacros();

        // Returns null when there are no macros of either kind or no options, and the caller then
        // keeps the builder's chartViewOptions.
        if ((macros.size() == 0 && packageMacros.size() == 0) || null == options) {
            return null;
        }

        JSONObject chartViewOptions = new JSONObject();
        JSONArray events = new JSONArray();
        // An existing chartViewOptions and its events array from the builder are reused and
        // appended to in place, so builder events stay first.
        if (options.has("chartViewOptions")) {
            chartViewOptions = (JSONObject) options.get("chartViewOptions");
            if (chartViewOptions.has("events")) {
                events = (JSONArray) chartViewOptions.get("events");
            }
        }

        for (IMacroModule macro : macros.values()) {
            // Chart macros count only when their resource id equals this definition's resId, so a
            // macro with the same target under another resource is skipped.
            if (macro.getResourceId().equals(chartDefine.getResId())) {
                events.put(JSONObject.fromBean(macro));
            }
        }

        for (IMacroModule macro : packageMacros.values()) {
            JSONObject macroBean = JSONObject.fromBean(macro);
            // Package macros are marked with isPackageMacro true and appended after the chart's
            // own macros.
            macroBean.put("isPackageMacro", true);
            events.put(macroBean);
        }

        chartViewOptions.put("events", events);
        return chartViewOptions;
    }

    private void loadPackageMacro(ChartDefine chartDefine, MacroHelper helper) {
        // parentInfo is read as JSON. Missing fields come back as empty strings from optString.
        Object obj = chartDefine.getChartDefineJSONObject().get("parentInfo");
        JSONObject json = JSONObject.fromObject(obj);
        String bizViewId = json.optString("bizViewId");
        String dataSourceId = json.optString("dataSourceId");
        String reportId = json.optString("reportId");
        String reportType = json.optString("reportType");

        HashMap<String, String> map = new HashMap<String, String>();
        // At most one branch applies because the three report type values differ. The OLAP branch
        // reads its values from parentInfo keys REPORTID, DATASOURCEID and CUBEID rather than from
        // reportId or dataSourceId.
        if (DB_TYPE.equals(reportType)) {
            map.put(DB_DASHBOARDID, reportId);
            map.put(DB_DATASOURCEID, dataSourceId);
            map.put(DB_BUSINESSVIEWID, bizViewId);
        }
        if (SR_TYPE.equals(reportType)) {
            map.put(SR_SIMPLEREPORTID, reportId);
            map.put(SR_DATASOURCEID, dataSourceId);
            map.put(SR_BUSINESSVIEWID, bizViewId);
        }
        if (AP_TYPE.equals(reportType)) {
            map.put(AP_REPORTID, json.optString(AP_REPORTID));
            map.put(AP_DATASOURCEID, json.optString(AP_DATASOURCEID));
            map.put(AP_CUBEID, json.optString(AP_CUBEID));
        }

        // An unknown report type leaves the map empty, so neither package nor page macros are
        // loaded.
        if (map.size() > 0) {
            loadPackageMacroInner(map, reportType, helper);
        }
    }

    private void loadPackageMacroInner(HashMap<String, String> map, String reportType, MacroHelper helper) {
        IMacroService macroService = ChartService.getInstance().getMacroService();
        // Each pack of the report type whose matches(map) returns true adds the macros targeting
        // "chart" whose resource id equals that pack's id.
        List<? extends IResourcePack> lstPack = macroService.getResourcePacksByType(reportType);
        for (int i = 0; i < lstPack.size(); i++) {
            if (lstPack.get(i).matches(map)) {
                //获取目标为图形的宏
                List<? extends IMacroModule> modules = macroService.getMacroModulesByTargetName("chart");
                for (int j = 0; j < modules.size(); j++) {
                    //获取资源包中的宏
                    if (modules.get(j).getResourceId().equals(lstPack.get(i).getId())) {
                        helper.addMacros(modules.get(j).getId());
                    }
                }
            }
        }

        //查询页面中包含的宏
        String pageId = (String) ChartService.getInstance().getStateModule().getRequestAttribute("pageId");
        if (StringUtils.isNotBlank(pageId)) {
            List<? extends IMacroModule> modulesWithInPage = macroService.getAllMacroModulesWithInPage(pageId, chartDefine.getId());
            for (IMacroModule module : modulesWithInPage) {
                if (module.getTargetName().equals(chartDefine.getId())) {
                    helper.addMacros(module.getId());
                }
            }
        }
    }

    /**
     * 获取图形数据.
     */
    @Override
    public BaseChartData getChartData() {
        return this.chartData;
    }

    /**
     * 设置图形数据.
     */
    @Override
    public void setChartData(BaseChartData chartData) {
        this.chartData = chartData;
    }

    /*(non-Javadoc)
     * @see quararix.chart.IChartBO#getRowDataByIndex(int)
     */
    @Override
    public ChartRowData getRowDataByIndex(int rowIndex) {
        // Valid indexes run from 0 to rowsCount-1. Anything else, or missing data, returns null.
        // The returned row also carries the full field list.
        if (chartData != null && rowIndex >= 0 && rowIndex < chartData.getRowsCount()) {
            ChartRowData rowData = new ChartRowData();
            rowData.setFields(chartData.getFields());
            rowData.setRow(chartData.getRowData(rowIndex));
            return rowData;
        } else {
            return null;
        }
    }

    @Override
    public void setPageThemeChartOptions(JSONObject pageThemeChartOptions) {
        this.pageThemeChartOptions = pageThemeChartOptions;
    }

    @Override
    public JSONObject getPageThemeChartOptions() {
        return pageThemeChartOptions;
    }

    /*(non-Javadoc)
     * @see quararix.chart.IChartBO#getChartDataRows(boolean, boolean)
     */
    @Override
    public int getChartDataRows(boolean synTable, boolean isDashboard) {
        // -1 is returned when no row-limit setting applies.
        int maxChartData = -1;
        ChartDefine cd = getChartDefine();
        JSONObject jsobj = cd.getChartDefineJSONObject();
        JSONObject chartEx = jsobj.optJSONObject("chartex");

        // A missing, JSON-null or empty chartex gives -1.
        if (null == chartEx || chartEx.isNullObject() || chartEx.isEmpty()) {
            return maxChartData;
        }

        // outputDataDynamicCurrentPage takes precedence over chartDataRows. "allPage" gives
        // Integer.MAX_VALUE; any other value gives Integer.MAX_VALUE for dashboards and -1
        // otherwise.
        if (chartEx.has("outputDataDynamicCurrentPage")) {
            String outputDataDynamicCurrentPage = chartEx.getString("outputDataDynamicCurrentPage");
            if ("allPage".equals(outputDataDynamicCurrentPage)) {
                maxChartData = Integer.MAX_VALUE;
                return maxChartData;
            }
            if (isDashboard) {
                maxChartData = Integer.MAX_VALUE;
            }
            return maxChartData;
        }
        // "all" means no limit (Integer.MAX_VALUE). "custom" takes chartDataRowsNum, or -1 when
        // that is absent; for example, chartDataRows "custom" with chartDataRowsNum 50 returns 50.
        // Any other value returns -1.
        if (chartEx.has("chartDataRows")) {
            String chartDataRows = chartEx.getString("chartDataRows");
            int chartDataRowsNum = chartEx.optInt("chartDataRowsNum", -1);
            if (null != chartDataRows) {
                // 全部数据则不限制行数
                if (chartDataRows.equals("all")) {
                    maxChartData = Integer.MAX_VALUE;
                }
                // 如果是自定义，则采用最大行数配置
                else if (chartDataRows.equals("custom")
                        && !chartEx.has("outputDataDynamicCurrentPage")) {
                    maxChartData = chartDataRowsNum;
                }

            }
        }
        return maxChartData;
    }

}
