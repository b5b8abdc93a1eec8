/*
 * Renders a chart to SVG markup by calling the getSVG script function in a scope borrowed from
 * ScriptableObjectPool, passing the chart type, the option text in parentheses and the plugin
 * class name from the extension configuration. When a servlet request is available, xlink:href
 * values without a scheme are rewritten to absolute URLs under the vision folder, or to file URLs
 * when scheme, host or port is missing. In finally the Rhino context exits and a borrowed scope
 * goes back to the pool.
 */
package quararix.chart.export;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import quararix.GbkJsp;
import quararix.chart.export.pool.ScriptableObjectPool;
import quararix.debug.Tools;
import quararix.extension.ExtensionManager;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.state.StateModule;
import quararix.util.StringUtil;

/**
 * svg图片流
 */
public final class SVGExport {

    private static final Logger LOG = Logger.getLogger(SVGExport.class);

    private SVGExport() {
    }

    public static String getSvg(String chartType, String chartOptions) throws Exception {
        Context cx = Context.enter();
        cx.setApplicationClassLoader(Tools.getContextClassLoader());
        cx.setOptimizationLevel(-1);

        SharedScriptable sharedScriptable = null;
        try {
            sharedScriptable = (SharedScriptable) ScriptableObjectPool.getInstance().borrowObject();
            Scriptable sharedScope = sharedScriptable.getScriptableObject();

            // 非echarts图表才把Java基本类型包装成对象
            cx.getWrapFactory().setJavaPrimitiveWrap(!chartType.startsWith("echarts_"));

            // A fresh object with the shared scope as prototype and no parent serves as the
            // top-level scope, so new globals from this render land on it while the library loaded
            // into the pooled scope stays reachable through the prototype.
            Scriptable scope = cx.newObject(sharedScope);
            scope.setPrototype(sharedScope);
            scope.setParentScope(null);

            String chartClassName = getChartClassName(chartType);
            // The option text is parenthesized, e.g. {a:1} becomes ({a:1}), which parses as an
            // expression rather than a block if evaluated; the class name is null when no plugin
            // declares this type.
            Object result = ScriptableObject.callMethod(cx, scope, "getSVG", new Object[] { chartType,
                    '(' + chartOptions + ')', chartClassName });

            sharedScope = null;

            String svg = result.toString();

            HttpServletRequest request = StateModule.getInstance().getRequest();
            // 如果能拿到HttpServletRequest，则把相对的图片地址转为项目下的完整地址
            if (null != request) {
                String contextPath = request.getContextPath();
                Pattern pat = Pattern.compile("\\bxlink:href\\s*=\\s*[\"']([^\"']+?)[\"']");
                Matcher mat = pat.matcher(svg);
                StringBuffer buff = new StringBuffer();
                while (mat.find()) {
                    String group0 = mat.group();
                    String group1 = mat.group(1);
                    String newGroup1 = group1;
                    // A colon after the first character marks a scheme such as http: or data:, and
                    // such values keep their text; the rest lose one leading slash or backslash
                    // and are then prefixed.
                    if (newGroup1.indexOf(':') <= 0) {
                        if (newGroup1.startsWith("/") || newGroup1.startsWith("\\")) {
                            newGroup1 = newGroup1.substring(1);
                        }
                        if (!StringUtil.isNullOrEmpty(request.getScheme())
                                && !StringUtil.isNullOrEmpty(request.getServerName()) && 0 != request.getServerPort()) {
                            newGroup1 = request.getScheme() + "://" + request.getServerName() + ":"
                                    + request.getServerPort() + contextPath + "/vision/" + newGroup1;
                        } else {
                            newGroup1 = "/vision/" + newGroup1;
                            newGroup1 = GbkJsp.resourceLocator.getRealPath(newGroup1);
                            newGroup1 = "file:///" + newGroup1;
                        }
                    }
                    // Runs on every matched value, rewritten or not, turning backslashes from
                    // file-system paths into forward slashes.
                    newGroup1 = newGroup1.replaceAll("\\\\", "/");
                    // Only the captured value is swapped within the matched attribute, so its
                    // name, spacing and quotes stay as they were.
                    mat.appendReplacement(buff, group0.replace(group1, newGroup1));
                }
                mat.appendTail(buff);
                svg = buff.toString();
                LOG.trace(svg);
            }

            return svg;
        } catch (Exception e) {
            // Logs the chart type and full option text with the error, then rethrows so callers
            // still see the failure.
            Logger.getLogger(SVGExport.class).error(e.getMessage() + "\r\n" + chartType + "#" + chartOptions, e);
            throw e;
        } finally {
            Context.exit();
            if (sharedScriptable != null) {
                ScriptableObjectPool.getInstance().returnObject(sharedScriptable);
            }
        }
    }

    /**
     * Walks every chartPlugIn entry's chartConfig list and returns the chartClassName of the first
     * config whose type equals chartType; a missing chartPlugIn list, no match or any exception
     * during the walk gives null.
     */
    private static String getChartClassName(String chartType) {
        try {
            JSONObject configJson = ExtensionManager.getInstance().getConfigurationAsJSONObject();
            JSONObject extensionPoints = configJson.optJSONObject("extensionPoints");
            JSONArray chartPlugIn = extensionPoints.optJSONArray("chartPlugIn");
            if (null != chartPlugIn) {
                for (int i = 0; i < chartPlugIn.length(); i++) {
                    JSONArray chartConfigs = chartPlugIn.getJSONObject(i).optJSONArray("chartConfig");
                    for (int j = 0; j < chartConfigs.length(); j++) {
                        JSONObject chartConfig = chartConfigs.getJSONObject(j);
                        String type = chartConfig.optString("type");
                        String chartClassName = chartConfig.optString("chartClassName");
                        if (type.equals(chartType)) {
                            return chartClassName;
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
