/*
 * Turns a chart option into a Base64-encoded PNG. getImageBase64 asks getSVG for markup; getSVG
 * drops the toolbox, settles the size and, when notMerge is set, may swap in an option rebuilt
 * from a BASE64 script before rendering through SVGExport. The PNG comes from the canvas the
 * thread's scripts drew if one is found, otherwise from converting the SVG, with an error-text
 * image as the last resort.
 */
package quararix.chart.export;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import quararix.debug.Tools;
import net.sf.json.JSONObject;
import quararix.util.FusionChartUtil;
import quararix.util.StringUtil;

import java.util.Base64;

/**
 * svg图片流转Base64编码
 */
public final class ImageBase64Util {

    private ImageBase64Util() {

    }

    static private final Logger LOG = Logger.getLogger(ImageBase64Util.class);

    /**
     * 生成图表图片，并返回其png数据的Base64编码
     */
    public static String getImageBase64(String chartType, JSONObject option) throws Exception {
        ByteArrayOutputStream imgBytes = null;
        String svg = getSVG(chartType, option);
        Thread.sleep(2000);
        // With no markup there is no canvas id to read, so the thread's canvas list is dropped
        // here; otherwise it would stay on this thread for its next export.
        if (StringUtil.isNullOrEmpty(svg)) {
            CanvasContextBuilder.clearImage();
            return null;
        }
        // The canvas id embedded in the markup picks the context; null comes back when this thread
        // made no canvas or the markup carries no id.
        BufferedImage bufferedImage = CanvasContextBuilder.getImage(svg);
        // CanvasContextBuilder.getImage 会清空当前线程的画布，只能获取一次图片；
        // 获取不到时改用svg转图片的方式。
        if (null != bufferedImage) {
            imgBytes = new ByteArrayOutputStream();
            ImageIO.write(bufferedImage, "png", imgBytes);
            // 转成btye[],Base64
            byte[] buff = imgBytes.toByteArray();
            return Base64.getEncoder().encodeToString(buff);
        } else {
            // If SVG conversion also yields null, a 400 by 300 image of a localized error message
            // is encoded instead, so this branch still returns a Base64 string.
            BufferedImage img = FusionChartUtil.svgToImage(svg);
            if (null == img) {
                img = FusionChartUtil.drawStringToImage(
                        "SVG " + StringUtil.getLanguageValue("Errorgeneratedpictures", null), 400, 300);
            }
            imgBytes = new ByteArrayOutputStream();
            ImageIO.write(img, "png", imgBytes);
            // 转成btye[],Base64
            byte[] buff = imgBytes.toByteArray();
            return Base64.getEncoder().encodeToString(buff);
        }
    }

    private static String getSVG(String chartType, JSONObject option) throws Exception {
        // 删除svg中的工具栏
        option.remove("toolbox");

        // svg会根据图表的size设置来调整，未设置时使用默认大小
        int w = -1;
        int h = -1;
        JSONObject chartObj = option.optJSONObject("chart");
        if (null != chartObj) {
            if (w < 1 && chartObj.has("width")) {
                w = chartObj.getInt("width");
            }
            if (h < 1 && chartObj.has("height")) {
                h = chartObj.getInt("height");
            }
        }
        // A width or height below 1, whether absent or given as 0 or negative, falls back to 400
        // by 300; e.g. chart {width: 800} with no height yields 800 by 300.
        if (w < 1) {
            w = 400;
        }
        if (h < 1) {
            h = 300;
        }

        // 如果有base64，表示是扩展属性，获取扩展属性，并还原成图表的option
        // 如果没有base64，表示正常option，直接拿来用
        if (option.optBoolean("notMerge", false)) {
            // Only with notMerge true does a BASE64 entry replace the whole option; without it,
            // any BASE64 key is passed to rendering along with the rest of the option.
            String base64 = option.optString("BASE64", null);
            if (null != base64) {
                String code = StringUtil.getFromBASE64ByEncoding(base64, "UTF-8");
                String newOption = getChartOptionFromCode(code);
                if (null == newOption) {
                    // A script that fails or leaves option undefined renders as a placeholder SVG
                    // of the settled size showing a localized message, instead of throwing.
                    return getNoDataSvg(w, h,
                            StringUtil.getLanguageValue("Overrideextendedattributesarenotsupported"));
                }
                option = JSONObject.fromString(newOption);
                // The settled size is written into the replacement only when the incoming option
                // had no chart object; if it had one, the replacement's own chart entry stands
                // unchanged.
                if (null == chartObj) {
                    chartObj = new JSONObject();
                    chartObj.put("width", w);
                    chartObj.put("height", h);
                    option.put("chart", chartObj);
                }
            }
        }

        return SVGExport.getSvg(chartType, option.toString());
    }

    /**
     * Trimmed code that starts with { and ends with } is returned as JSON text without running;
     * anything else runs as script in a fresh Rhino scope with net.sf.json imported, and whatever
     * it assigns to option is serialized back to a JSON string. Rhino errors are logged and give
     * null.
     */
    private static String getChartOptionFromCode(String code) {
        if (null == code) {
            return null;
        }
        code = code.trim();

        // 如果是json字符串，直接返回
        if ((code.startsWith("{") && code.endsWith("}"))) {
            return code;
        }

        Object result = null;
        Context cx = ContextFactory.getGlobal().enterContext();
        try {
            cx.setApplicationClassLoader(Tools.getContextClassLoader());
            Scriptable scope = cx.initStandardObjects(new ImporterTopLevel(cx));

            // Level -1 makes Rhino interpret the script rather than compile it to classes.
            cx.setOptimizationLevel(-1);

            String source = "importPackage(Packages.net.sf.json);var option;" + code
                    + ";option=JSONObject.fromObject(option).toString();option;";

            result = cx.evaluateString(scope, source, "<cmd>", 1, null);
            if (null == result || result instanceof Undefined) {
                return null;
            }

            return Context.toString(result);

        } catch (RhinoException re) {
            LOG.warn(re.getMessage(), re);
            return null;
        } finally {
            Context.exit();
        }
    }

    private static String getNoDataSvg(int width, int height, String text) {
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" nodata=\"true\" width=\"" + width + "\" height=\"" + height
                + "\"><text x=\"20\" y=\"20\" fill=\"red\">" + text + "</text></svg>";
    }
}
