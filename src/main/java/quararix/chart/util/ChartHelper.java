/*
 * Gives the chart engine file, theme, map and config lookups, backed by the shared resource
 * locator, the chart theme DAO, the map-area service and the system config service. Text files are
 * found through the locator first and then as a plain filesystem path, then read as UTF-8 with any
 * BOM removed. Theme scripts and theme preview images are chosen by checking the built-in theme
 * names before stored custom themes. Map GeoJSON is loaded from a file or from stored content, and
 * the feature names are then rewritten for traditional Chinese or English locales.
 */
package quararix.chart.util;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.log4j.Logger;

import quararix.GbkJsp;
import quararix.chart.ChartService;
import quararix.chart.maparea.GeoMapAreaHelper;
import quararix.chart.maparea.GeoMapAreaService;
import quararix.chart.repository.ChartDAOFactory;
import quararix.chart.repository.ChartThemes;
import quararix.chart.repository.GeoMapArea;
import quararix.config.ISystemConfig;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.util.FusionChartUtil;
import quararix.util.MessageHelper;
import quararix.util.StringUtil;

import java.util.Base64;

/**
 * 提供给引擎获取有关图表信息的工具类
 * 
 */
public final class ChartHelper {

	private static final Logger LOG = Logger.getLogger(ChartHelper.class);

	private ChartHelper() {
	}

	/**
	 * Each call builds a fresh instance; the class holds no instance state, so any instance
	 * behaves the same.
	 */
	public static ChartHelper getInstance() {
		return new ChartHelper();
	}

	/**
	 * 加载文件，默认使用缓存加载
	 * 
	 * @param filePath
	 *            文件路径，必须以/vision开头
	 * @return 文件内容
	 */
	public String loadFile(String filePath) throws IOException {
		// Uses the cached lookup path of the resource locator.
		return loadFile(filePath, true);
	}

	/**
	 * 加载文件
	 * 
	 * @param filePath
	 *            文件路径，必须以/vision开头
	 * @param isCache
	 *            是否使用缓存加载
	 * @return 文件内容
	 */
	public String loadFile(String filePath, boolean isCache) throws IOException {
		// Lookup order: the resource locator, cached or uncached by the flag, then the same string
		// as a filesystem path, and only when both fail a FileNotFoundException naming the path.
		InputStream is = null;
		if (isCache) {
			is = GbkJsp.resourceLocator.getResourceAsStream(filePath);
		} else {
			is = GbkJsp.resourceLocator.getResourceAsStreamWithoutCache(filePath);
		}
		if (is == null) {
			// 请注意，这段代码会存在安全隐患
			File f = new File(filePath);
			if (f.exists()) {
				is = new FileInputStream(f);
			}
		}
		if (is == null) {
			throw new FileNotFoundException(filePath);
		}
		// 过滤utf-8文件时的BOM开头的字符
		is = new BOMInputStream(is);
		Reader reader = new InputStreamReader(is, "UTF-8");
		int bufferSize = 1024;
		char[] buffer = new char[bufferSize];
		StringBuilder sb = new StringBuilder();
		// Reads 1024-char chunks until read returns -1, so the file can be of any length.
		while (true) {
			int count = reader.read(buffer, 0, bufferSize);
			if (count == -1) {
				break;
			}
			sb.append(buffer, 0, count);
		}
		reader.close();
		return sb.toString();
	}

	/**
	 * 加载echarts主题
	 * 
	 * @param themeName
	 *            主题名
	 * @return 主题js
	 */
	public String loadTheme(String themeName) throws IOException {
		// Built-in names are checked first, so a stored theme sharing a built-in name is never
		// returned from here; for example "dark" resolves to
		// /vision/js/quararix/echarts/theme/ect_dark.js.
		List<String> builtinNames = ChartService.getInstance().getBuiltInThemeNames();
		if (builtinNames.contains(themeName)) {
			// 内置主题
			String name = "/vision/js/quararix/echarts/theme/ect_" + themeName + ".js";
			return loadFile(name, true);
		}
		// 生产式图表自定义主题
		ChartThemes theme = ChartDAOFactory.getChartThemesDAO().getByName(themeName);
		if (theme != null) {
			return theme.getContent();
		}
		// Null means the name is neither built-in nor stored.
		return null;
	}

	/**
	 * 加载geoMap定义的geoJson
	 * 
	 * @param mapAreaId
	 * @return
	 * @throws IOException
	 */
	public String loadMap(String mapAreaId) throws IOException {
		// Returns null for an unknown id, the language-converted file for type "0" (path taken
		// relative to /vision/), the converted stored content for type "1", and an empty string
		// for any other type.
		GeoMapArea map = GeoMapAreaService.getInstance().getMapAreaById(mapAreaId);
		if (map == null) {
			return null;
		}
		if ("0".equals(map.getFileType())) {
			String fileName = "/vision/" + map.getFilePath();
			String mapDefine = loadFile(fileName, true);
			mapDefine = getMapDefineByLanguage(mapDefine, mapAreaId);
			return mapDefine;
		} else if ("1".equals(map.getFileType())) {
			String mapDefine = map.getFileContent();
			mapDefine = getMapDefineByLanguage(mapDefine, mapAreaId);
			return mapDefine;
		}
		return "";
	}

	/**
	 * 输出生产式图表自定义主题缩略图
	 * 
	 * @param request
	 *            请求，参数themename为主题名
	 * @param response
	 * @throws Exception
	 */
	public void writeChartThemeImg(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String themeName = request.getParameter("themename");
		// With a missing or empty themename nothing is written to the response at all, not even a
		// content type.
		if (!StringUtil.isNullOrEmpty(themeName)) {
			byte[] fileContent = null;
			String imgName = null;
			// Built-in themes map to "<name>.png" and the literal "NULL" maps to "none.png"; every
			// other name is looked up as a stored custom theme.
			if (ChartService.getInstance().getBuiltInThemeNames().contains(themeName)) {
				imgName = themeName + ".png";
			} else if ("NULL".equals(themeName)) {
				imgName = "none.png";
			}
			if (imgName != null) {
				// 内置主题
				String imgUrl = "/vision/img/echarts/theme/" + imgName;
				InputStream is = GbkJsp.resourceLocator.getResourceAsStream(imgUrl);
				// 先从classpath加载，加载不到就去文件系统里面取
				if (is == null) {
					File f = new File(imgUrl);
					if (f.exists()) {
						is = new FileInputStream(f);
					}
				}
				if (is == null) {
					throw new FileNotFoundException(imgUrl);
				}
				// Copies the whole stream into memory in 1024-byte chunks so the full image can be
				// written in one call.
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				int bufferSize = 1024;
				byte[] buffer = new byte[bufferSize];
				while (true) {
					int count = is.read(buffer, 0, bufferSize);
					if (count == -1) {
						break;
					}
					os.write(buffer, 0, count);
				}
				fileContent = os.toByteArray();
				is.close();
				os.close();
			} else {
				ChartThemes theme = ChartDAOFactory.getChartThemesDAO().getByName(themeName);
				if (theme != null) {
					String content = theme.getPreviewImg();
					// A stored theme without a preview gets a 300x300 PNG drawn with a localized
					// placeholder message; if drawing yields null the response body is empty.
					if (StringUtil.isNullOrEmpty(content)) {
						String msg = "<" + StringUtil.getLanguageValue("No2") + ">";
						BufferedImage img = FusionChartUtil.drawStringToImage(msg, 300, 300);
						if (img != null) {
							ByteArrayOutputStream os = new ByteArrayOutputStream();
							ImageIO.write(img, "png", os);
							fileContent = os.toByteArray();
						} else {
							fileContent = new byte[0];
						}
					} else {
						// The MIME decoder tolerates line breaks inside the stored Base64 text.
						fileContent = Base64.getMimeDecoder().decode(content);
					}
					// The stored file name, not the theme name, drives the content-type lookup
					// below.
					imgName = theme.getPreviewImgName();
				} else {
					fileContent = new byte[0];
				}
			}
			String mimeType = null;
			// The content type comes from the servlet context's mapping of the file name; an
			// unknown theme leaves imgName null and falls back to application/octet-stream with an
			// empty body.
			if (!StringUtil.isNullOrEmpty(imgName)) {
				// URL-encoding keeps the extension intact, e.g. "a b.png" becomes "a+b.png", so
				// the extension-based MIME lookup still works.
				imgName = URLEncoder.encode(imgName, "UTF-8");
				mimeType = request.getSession().getServletContext().getMimeType(imgName);
			}
			if (mimeType == null) {
				mimeType = "application/octet-stream";
			}
			response.setContentType(mimeType);
			BufferedOutputStream buff = new BufferedOutputStream(response.getOutputStream());
			buff.write(fileContent);
			buff.flush();
			buff.close();
		}
	}

	/**
	 * 对地图定义语言进行转换
	 * 
	 * @param mapDefine
	 *            地图定义，json字符串
	 * @return 转换语言后的地图定义
	 */
	private String getMapDefineByLanguage(String mapDefine, String mapId) {
		if (mapDefine == null) {
			return mapDefine;
		}
		// Only exact traditional Chinese or English locales trigger rewriting; any other locale
		// returns the text unchanged without parsing it.
		Locale locale = MessageHelper.getCurrentLocale();
		boolean tw = Locale.TRADITIONAL_CHINESE.equals(locale);
		boolean en = Locale.ENGLISH.equals(locale);
		if (!(tw || en)) {
			return mapDefine;
		}
		try {
			// Expects a GeoJSON-style object with a "features" array, and rewrites each feature's
			// properties.name in place.
			JSONObject map = JSONObject.fromString(mapDefine);
			JSONArray features = map.getJSONArray("features");
			int len = features.length();
			for (int i = 0; i < len; i++) {
				try {
					JSONObject feature = features.getJSONObject(i);
					JSONObject properties = feature.optJSONObject("properties");
					String name = properties.getString("name");
					if (Locale.TRADITIONAL_CHINESE.equals(locale)) {// 转成繁体
						name = StringUtil.toTraditionalChinese(name);
					} else if (Locale.ENGLISH.equals(locale)) {
						// In English, names containing CJK characters are replaced by the id of
						// the area matched by name or alias; names without CJK are kept.
						if (name.matches(".*[\\u4e00-\\u9fa5].*")) { // 中文转换成ID
							GeoMapArea area = GeoMapAreaHelper.getByNameOrAlias(name, mapId);
							name = area.getId();
						}
					}
					properties.put("name", name);
				} catch (Exception e) {
					LOG.error("Error in converting features[" + i + "]");
				}
			}
			// The result is the re-serialized object, so its formatting can differ from the input
			// even when no name changes.
			return map.toString();
		} catch (Exception e) {
			LOG.error("Converting mapDefine by language error: " + e);
		}
		// A parse failure of the whole document returns the original text unchanged.
		return mapDefine;
	}

	/**
	 * 获取配置项的值
	 */
	public String getSystemConfigItem(String key) {
		// A missing config item yields an empty string rather than null.
		ISystemConfig config = ChartService.getInstance().getSystemConfigService().getSystemConfig(key);
		if (config != null) {
			return config.getValue();
		} else {
			return "";
		}
	}
}
