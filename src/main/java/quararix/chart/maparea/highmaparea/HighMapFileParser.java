/*
 * Loads a map definition XML document, preferring a locale-specific variant of the file, and turns
 * it into a HighMapFileParserResult holding the canvas size, the area shapes and the background
 * images. parse(String) chooses the file name, loadFile finds a stream, parse(InputStream) builds
 * the DOM, and parseHTML5MapDefine walks its g elements through parseSVGEditMap and
 * parseSingleArea. Path data written with lowercase relative commands is rewritten into absolute
 * M/L/Z strings by convertCoordToAbsolute and convertSingelPath, which share one PixelPoint as the
 * running pen position. Coordinates pass through formatDouble, which rounds them to two decimals.
 */
package quararix.chart.maparea.highmaparea;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.GbkJsp;
import quararix.IResourceLocator;
import quararix.QuararixException;
import quararix.chart.ChartErrorCode;
import quararix.chart.util.ColorTool;
import quararix.debug.Tools;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.state.StateModule;
import quararix.util.MessageHelper;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/**
 * 高级地图定义文件的解析类。
 */
public class HighMapFileParser {
	/**
	 * These names are keys in the produced JSON objects; PATH and IMG are also the SVG tag names
	 * searched for, and AREAID is also the attribute read from the title element.
	 */
	public static final String AREAID = "areaId";
	public static final String AREANAME = "name";
	public static final String PATH = "path";
	public static final String PATH_POINT = "point";
	public static final String AREACOLOR = "color";
	public static final String IMG = "image";
	public static final String IMGSRC = "src";
	public static final String IMGHOVERSRC = "hoverSrc";
	private final static Logger LOG = Logger.getLogger(HighMapFileParser.class);
	private final static String MAP_FILE_SUFFIX_EN = "_en";
	private final static String MAP_FILE_SUFFIX_CN = "_zh_CN";
	private final static String MAP_FILE_SUFFIX_TW = "_zh_TW";

	/**
	 * Tries the locale-specific file first and falls back to the given path; a QuararixException
	 * passes through unchanged, and any other failure is wrapped as MAP_DATA_FILE_ERROR.
	 */
	public HighMapFileParserResult parse(String path){
		try {
			InputStream is = null;
			String tryFileName = null;
			File file = new File(path);
			String fileName = file.getName();

			// Without a dot in the name, tryFileName stays null and only the given path is tried.
			int dotIndex = fileName.lastIndexOf('.');
			if (dotIndex > -1) {
				String name = fileName.substring(0, dotIndex);
				String suffix = fileName.substring(dotIndex);

				//检查地图文件名是否已经带语言后缀
				if (!name.endsWith(MAP_FILE_SUFFIX_EN) && !name.endsWith(MAP_FILE_SUFFIX_TW) && !name.endsWith(MAP_FILE_SUFFIX_CN)) {
					Locale locale = MessageHelper.getCurrentLocale();
					// Locale.equals compares language, country and variant, so only a bare English
					// locale picks _en; every locale other than it and Taiwan falls to _zh_CN,
					// e.g. maps/china.xml becomes maps/china_zh_CN.xml.
					if (Locale.ENGLISH.equals(locale)) {
						tryFileName = name + MAP_FILE_SUFFIX_EN;
					} else if (Locale.TAIWAN.equals(locale)) {
						tryFileName = name + MAP_FILE_SUFFIX_TW;
					} else {
						tryFileName = name + MAP_FILE_SUFFIX_CN;
					}
					tryFileName = tryFileName + suffix;
				}
			}

			if (tryFileName == null) {
				is = loadFile(path);
			} else {
				// Keeps the directory part exactly as it was written in path and swaps in the
				// suffixed file name.
				String tryPath = path.substring(0, path.lastIndexOf(fileName)) + tryFileName;
				is = loadFile(tryPath);
				if (is == null) {
					is = loadFile(path);	//没有多语言的地图文件，则加载默认
				}
			}

			if (is == null) {
				throw new QuararixException(ChartErrorCode.MAP_DATA_FILE_MISSING).setDetail(path);
			}
			
			return parse(is);
		}
		  catch (QuararixException e) {
			  throw e;
		  }
		  catch (Exception e) {
			  throw new QuararixException(ChartErrorCode.MAP_DATA_FILE_ERROR, e);
		  }
	}
	
	/**
	 * Closes the stream in every case; only an IOException is wrapped as MAP_DATA_FILE_ERROR.
	 */
	public HighMapFileParserResult parse(InputStream is){
		Document document = null;

		if (is == null) {
			throw new QuararixException(ChartErrorCode.MAP_DATA_FILE_MISSING);
		}
		
		try {
			document = XmlUtility.parseIgnoreDTD(is);
			is.close();
		} catch (IOException e) {
			throw new QuararixException(ChartErrorCode.MAP_DATA_FILE_ERROR, e);
		} finally {
			IOUtils.closeQuietly(is);
		}
		
		return parseHTML5MapDefine(document);
	}
	
	/**
	 * Returns null when no source yields a stream, which lets parse(String) try its fallback path.
	 */
	private InputStream loadFile(String path)
	{
		InputStream is = null;

		IResourceLocator resourceLocator = GbkJsp.resourceLocator;
		// A colon after the first character, as in a drive letter or URL scheme, keeps the path as
		// it is; otherwise maps/a.xml is looked up as /vision/maps/a.xml.
		String filePath = path.indexOf(':') > 0 ? path : "/vision/" + path;
		if (resourceLocator != null) {
			try {
				is = resourceLocator.getResourceAsStream(filePath);
			} catch (Exception e) {
				LOG.warn("GbkJsp.resourceLocator.getResourceAsStream(" + filePath + ") fail", e);
			}
		} else {
			is = Tools.getContextClassLoader().getResourceAsStream(filePath);
		}
		// The file system fallback uses the original path, not the /vision/ form.
		if (is == null) {
			File f = new File(path);
			if (f.exists()) {
				try {
					is = new FileInputStream(f);
				} catch (FileNotFoundException e) {
					LOG.warn(e.getMessage() + ": " + path, e);
				}
			}
		}
		
		return is;
	}

	private HighMapFileParserResult parseHTML5MapDefine(Document document) {
		HighMapFileParserResult result = new HighMapFileParserResult();
		Element rootNode = document.getDocumentElement();
		// Strips the unit, so a width of 800px becomes 800; a missing attribute yields an empty
		// string.
		result.setCanvasWidth(rootNode.getAttribute("width").replace("px", ""));
		result.setCanvasHeight(rootNode.getAttribute("height").replace("px", ""));
		
		// getElementsByTagName returns every g descendant in document order, nested groups
		// included.
		NodeList nodes = document.getElementsByTagName("g");
		if(nodes!=null &&nodes.getLength()>0){
			parseSVGEditMap(nodes,result);
		}
		
		return result;
	}
	//解析SVG-Edit绘制的地图
	private HighMapFileParserResult parseSVGEditMap(NodeList nodes,HighMapFileParserResult result){
		// A group without a path but with images adds each readable image to the background list;
		// any other group becomes one area.
		List<JSONObject> list = new ArrayList<JSONObject>();
		List<JSONObject> bgImages = new ArrayList<JSONObject>();
		for(int i=0;i<nodes.getLength();i++){
			Element node = (Element)nodes.item(i);
			String dis =node.getAttribute("display");
			// Hidden groups contribute neither areas nor images.
			if(!"none".equals(dis)){
				
				if(node.getElementsByTagName(PATH).getLength()==0){
					if(node.getElementsByTagName(IMG).getLength()>0){
						NodeList imgNodeList = node.getElementsByTagName(IMG);
						for(int index=0;index<imgNodeList.getLength();index++){
							Element imgNode = (Element)imgNodeList.item(index);
							JSONObject imageObj = parseImageNode(imgNode);
							if(imageObj != null)
							{
								bgImages.add(imageObj);
							}
						}
					}else{
						list.add(parseSingleArea(node));
					}
				}else{
					list.add(parseSingleArea(node));
				}
			}
		}
		
		result.setGraphs(list);
		result.setBackgroundImages(bgImages);
		
		return result;
	}
	//解析单个省份的信息
	private JSONObject parseSingleArea(Element node){
		JSONObject wrapper = new JSONObject();
		JSONArray point = new JSONArray();
		String areaId = null;
		Element areaNode;

		// 获取 areaId 、areaName 属性
		if (node.getElementsByTagName("title").getLength() > 0) {
			// Only the first title, path, line, circle and image found under the group are used.
			Element titleNode = (Element)node.getElementsByTagName("title").item(0);
			areaId = titleNode.getAttribute(AREAID);
			wrapper.put(AREAID,areaId);
			String areaName = XmlUtility.getTextContent(titleNode);
			wrapper.put(AREANAME,areaName);
		}
		String areas ="";
		if (node.getElementsByTagName(PATH).getLength() > 0) {
			// 获取省份边线和其中区域的颜色
			areaNode = (Element)node.getElementsByTagName(PATH).item(0);
			areas = convertCoordToAbsolute(areaNode.getAttribute("d"));
			String color = areaNode.getAttribute("fill");
			String opacity = areaNode.getAttribute("opacity");
			if (!StringUtil.isNullOrEmpty(opacity)) {
				// Opacity is scaled to a percentage for ColorTool, e.g. 0.5 becomes 50.0.
				color = ColorTool.toRGB(color, String.valueOf(Double.valueOf(opacity) * 100));
			}
			
			wrapper.put(AREACOLOR,color);
		}
		String lineStr = "";
        if (node.getElementsByTagName("line").getLength() > 0) {
        	Element lineNode = (Element)node.getElementsByTagName("line").item(0);
			String x1 = lineNode.getAttribute("x1");
			String y1 = lineNode.getAttribute("y1");
			String x2 = lineNode.getAttribute("x2");
			String y2 = lineNode.getAttribute("y2");
			
			// A line is encoded as its own closed subpath, e.g. M1.0,2.0L3.0,4.0Z, and appended
			// after the area outline.
			lineStr = "M";
			lineStr += formatDouble(Double.valueOf(x1)) + ","
					+ formatDouble(Double.valueOf(y1));
			lineStr += "L";
			lineStr += formatDouble(Double.valueOf(x2)) + ","
					+ formatDouble(Double.valueOf(y2));
			lineStr += "Z";
        }
        wrapper.put(PATH, areas + lineStr);
		
		//圆心的坐标
		if(node.getElementsByTagName("circle").getLength()>0){
			Element pointNode = (Element)node.getElementsByTagName("circle").item(0);
			String cx = pointNode.getAttribute("cx");
			String cy = pointNode.getAttribute("cy");
			// The circle centre is stored as a two-element [x, y] array under PATH_POINT.
			point.put(formatDouble(Double.valueOf(cx))); 
			point.put(formatDouble(Double.valueOf(cy)));
			wrapper.put(PATH_POINT, point);
		}
		
		if(node.getElementsByTagName(IMG).getLength()>0){
			Element imgNode = (Element)node.getElementsByTagName(IMG).item(0);
            JSONObject img = parseImageNode(imgNode);
            wrapper.put(IMG, img);
		}
		
		return wrapper;
	}
	
	/**
	 * Returns null when the image cannot be opened, so callers drop it; without a request, src
	 * keeps the raw href.
	 */
	private JSONObject parseImageNode(Element imgNode)
	{
		JSONObject img = new JSONObject();
		String src = imgNode.getAttribute("xlink:href");
		HttpServletRequest request = StateModule.getInstance().getRequest();
		if(null != request){
			String contextPath = request.getContextPath();
			//地图支持绝对路径，但不存在的绝对路径地图，不显示背景图
			try{
				if (StringUtil.isNullOrEmpty(request.getScheme()) || StringUtil.isNullOrEmpty(request.getServerName()) || 0 == request.getServerPort()) {
					src = "/vision/" + src;
					src = GbkJsp.resourceLocator.getRealPath(src);
					src = "file:///" + src;
				} else {
					src = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + contextPath + "/vision/" + src;
				}
					src = src.replaceAll("\\\\", "/");
					// Opening and closing the stream only checks that the image is reachable; its
					// content is not read.
					URL url = new URL(src);
					URLConnection urlConn = url.openConnection();
					InputStream in = urlConn.getInputStream();
					in.close();
			} catch (Exception e) {
				LOG.error(StringUtil.getLanguageValue("Noaccesstothemapmapfile"), e);
				return null;
			}
		}
		
		img.put(IMGSRC,src);
		String hoverSrc = imgNode.getAttribute("hoverHref");
		if(null != hoverSrc && !hoverSrc.equals("")){
			img.put(IMGHOVERSRC, hoverSrc);
		}
		String x = imgNode.getAttribute("x");
		String y = imgNode.getAttribute("y");
		// x and y are rounded, while height and width are stored as the raw attribute strings.
		img.put("x", formatDouble(Double.valueOf(x)));
		img.put("y", formatDouble(Double.valueOf(y)));
		String height = imgNode.getAttribute("height");
		String width = imgNode.getAttribute("width");
		img.put("height",height);
		img.put("width",width);
		
		return img;
	}
	
	//将path中的相对坐标转化为绝对坐标
	private String convertCoordToAbsolute(String path){
		// Handles only the lowercase commands m, l, c and z. A first segment without l only sets
		// the start point; later segments without l are skipped. Example: m10,20l5,0l0,5z yields
		// M10.0,20.0L15.0,20.0,15.0,25.0Z.
		String result = "";
		if (path.startsWith("m")) {
			path = path.substring(1);
		}

		String[] paths = path.split("m");
		PixelPoint firstPoint = new PixelPoint(0, 0);
		for (int m = 0; m < paths.length; m++) {
			// A segment without l has no line commands, so it produces no drawing output.
			if (paths[m].indexOf("l") == -1) {
				if (m == 0) {
					String point = paths[m];
					if (point.endsWith("z")) {
						point = point.substring(0, point.length() - 1);
					}
					firstPoint.px = formatDouble(Double.valueOf(point.split(",")[0]));
					firstPoint.py = formatDouble(Double.valueOf(point.split(",")[1]));
				}
			} else {
				String tempPath = convertSingelPath(paths[m], firstPoint);
				if (tempPath != null) {
					result += tempPath;
				}
			}
		}

		return result;
	}
	
	//将path中单个连续路径的相对坐标转换为绝对坐标
	private String convertSingelPath(String path, PixelPoint relativePoint){
		// Moves the shared relativePoint to this subpath's end, or back to its start when it was
		// closed, so the next subpath's offsets start from there.
		if (path == null || path.length() == 0) {
			return null;
		}

		if (path.startsWith("m")) {
			path = path.substring(1);
		}
		boolean closed = path.trim().endsWith("z");
		if (path.endsWith("z")) {
			path = path.substring(0, path.length() - 1);
		}

		String[] split = path.split("l");
		String result = "";

		double aheadX = 0 + relativePoint.px;
		double aheadY = 0 + relativePoint.py;
		// 子路径的起点
		String[] move = split[0].split("c")[0].split(",");
		double startX = aheadX + Double.valueOf(move[0]);
		double startY = aheadY + Double.valueOf(move[1]);
		for (int i = 0; i < split.length; i++) {
			if (i == 0) {
				result += "M";
			} else if (i == 1) {
				result += "L";
			} else {
				result += ",";
			}
			if (split[i].indexOf("c") == -1) {
				String[] arr = split[i].split(",");
				double tempX = Double.valueOf(arr[0]);
				double tempY = Double.valueOf(arr[1]);
				tempX = aheadX + tempX;
				tempY = aheadY + tempY;
				aheadX = tempX;
				aheadY = tempY;

      			result += formatDouble(tempX) + "," + formatDouble(tempY);
			}
			else {
				// Each c part is either a plain x,y pair or three space-separated pairs, e.g. 1,2
				// 3,4 5,6, of which only the last, 5,6, is kept as the endpoint relative to the
				// previous point.
				String[] carray = split[i].split("c");

				for (int j = 0; j < carray.length; j++) {
					String[] smallArray = carray[j].split(",");
					double tempX;
					double tempY;
					if (smallArray.length == 2) {
					tempX = Double.valueOf(smallArray[0]);
					tempY = Double.valueOf(smallArray[1]);
					}
					else {
						// 曲线段只取终点坐标
						String[] cpartArray = carray[j].split(" ");
						String lastPart = cpartArray[2];
						String[] lastPartArray = lastPart.split(",");
						tempX = Double.valueOf(lastPartArray[0]);
						tempY = Double.valueOf(lastPartArray[1]);
					}
					tempX = aheadX + tempX;
					tempY = aheadY + tempY;
					aheadX = tempX;
					aheadY = tempY;
					if (j > 0)
						result += ",";

					result += formatDouble(tempX) + "," + formatDouble(tempY);

				}
			}
			if (i == split.length - 1) {
				result += "Z";
			}

		}
		// 闭合的子路径之后回到它的起点
		relativePoint.px = closed ? startX : aheadX;
		relativePoint.py = closed ? startY : aheadY;

		return result;
	}
	/**
	 * A mutable pen position that the outer methods read and update through px and py directly.
	 */
	class PixelPoint {
		private double px, py;

		public PixelPoint(double x, double y) {
			this.px = x;
			this.py = y;
		}

		public double getX() {
			return px;
		}

		public void setX(double x) {
			this.px = x;
		}

		public double getY() {
			return py;
		}

		public void setY(double y) {
			this.py = y;
		}

	}
	
	/**
	 * Locale.ROOT keeps a dot as the decimal separator so parseDouble can read the result back;
	 * 3.14159 becomes 3.14.
	 */
	private double formatDouble(double oldValue) {
		DecimalFormat defmt= new DecimalFormat("##0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
		return Double.parseDouble(defmt.format(oldValue));
	}
}
