/*
 * Loads an SVG map definition and turns each <g> group into a JSON object with an area id, a name
 * and drawing data. parse(String) finds a stream through the resource locator, the class loader or
 * the file system and passes it to parse(InputStream), which builds the DOM and calls
 * parseHTML5MapDefine. That method reads the canvas size from the root element and picks one of
 * two group parsers by whether the first <g> carries an id. Shape data is flattened into lists of
 * "M"/"L" commands, each followed by absolute x and y, with a trailing "Z" when there are two or
 * more points; curves are reduced to their end points. A PixelPoint carries the pen position from
 * convertCoordToAbsolute into each convertSingelPath call.
 */
package quararix.chart.maparea;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import quararix.GbkJsp;
import quararix.IResourceLocator;
import quararix.QuararixException;
import quararix.chart.ChartErrorCode;
import quararix.chart.repository.ChartDAOFactory;
import quararix.chart.repository.MapArea;
import quararix.debug.Tools;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.util.XmlUtility;

public class MapFileParser {
	
	/**
	 * Keys of each group's top-level JSON wrapper; the name value may be null when no area matches
	 * the id.
	 */
	public final static String AREAID   = "areaId";
	public final static String AREANAME = "name";
	
	/**
	 * 地图中地图形状的描述路径
	 */
	public final static String PATH         = "path";
	/**
	 * Keys inside the nested "path" object: the flattened command list, one M/L line segment, and
	 * one circle centre as [x, y].
	 */
	public final static String PATH_PATH    = "path";
	public final static String PATH_LINE    = "linePath";
	public final static String PATH_POINT   = "point";
	
	/**
	 * 地图中填充的颜色的信息
	 */
	public final static String AREACOLOR    = "color";
	
	/**
	 * 地图中图片的信息
	 */
	public final static String IMG          = "image";
	/**
	 * Keys inside the optional image object; the hover key is only written when the SVG attribute
	 * is non-empty.
	 */
	public final static String IMGSRC       = "src";
	public final static String IMGHOVERSRC  = "hoverSrc";
	
	private static final Logger LOG = Logger.getLogger(MapFileParser.class);
	
	/**
	 * 相对地址
	 * @param path
	 */
	public MapFileParserResult parse(String path) {
		InputStream is = null;
		try {
			IResourceLocator resourceLocator = GbkJsp.resourceLocator;
			// A path with a colon after its first character, such as "C:/maps/a.svg", is used
			// unchanged; any other path gets the prefix, so "china.svg" becomes
			// "/vision/china.svg".
			String filePath = path.indexOf(':')>0? path : ("/vision/" + path);
			// A locator failure is only logged, so the file-system fallback below still runs.
			if(resourceLocator != null) {
				try {
					is = resourceLocator.getResourceAsStream(filePath);
				} catch(Exception ex) {
					LOG.error("GbkJsp.resourceLocator.getResourceAsStream(" + filePath + ")fail", ex);
				}
			} else {
				is = Tools.getContextClassLoader().getResourceAsStream(filePath);
			}
			
			// The fallback uses the caller's original path, not the prefixed filePath.
			if(is == null) {
				// 按文件路径读取
				File f = new File(path);
				if(f.exists()) {
					is = new FileInputStream(f);
				}
			}
			if(is == null) {
				throw new QuararixException(ChartErrorCode.MAP_DATA_FILE_MISSING).setDetail(path);
			}
			return parse(is);
		} catch (QuararixException e) {
			throw e;
		} catch (Exception e) {
			throw new QuararixException(ChartErrorCode.MAP_DATA_FILE_ERROR, e);
		} 
	}
	
	/**
	 * 流
	 * @param is
	 * @return
	 */
	public MapFileParserResult parse(InputStream is) {
		Document document = null;
		// A null stream is reported as a missing file, matching the error raised by parse(String).
		if(is == null)
			throw new QuararixException(ChartErrorCode.MAP_DATA_FILE_MISSING);
		 
		try {
			// Only IOException is mapped to MAP_DATA_FILE_ERROR here; the finally block closes the
			// stream as well when parsing throws, and the earlier close makes that second close a
			// no-op.
			document = XmlUtility.parseIgnoreDTD(is);
			is.close();
		} catch (IOException e) {
			throw new QuararixException(ChartErrorCode.MAP_DATA_FILE_ERROR, e);
		} finally {
			IOUtils.closeQuietly(is);
		}
		return parseHTML5MapDefine(document);
	}
	
	private MapFileParserResult parseHTML5MapDefine(Document document) {
		MapFileParserResult result = new MapFileParserResult();
		Element rootNode = document.getDocumentElement();
		// Width and height stay strings with "px" stripped, so "800px" becomes "800"; a missing
		// attribute gives an empty string.
		result.setCanvasWidth(rootNode.getAttribute("width").replace("px", ""));
		result.setCanvasHeight(rootNode.getAttribute("height").replace("px", ""));
		// Matches every <g> in document order, nested ones included, and each one yields its own
		// entry.
		NodeList nodes = document.getElementsByTagName("g");
		if(nodes != null && nodes.getLength()>0){
			Node node = nodes.item(0);
			Element element = (Element)node;
			// The format is decided once from the first group only; every group is then parsed the
			// same way.
			if(element.hasAttribute("id")){
				result.setGraphs(parseCorelDRAWMap(nodes));
			}else{
				result.setGraphs(parseSVGEditMap(nodes));
			}
		}
		return result;
	}
	
	
	/**
	 * 解析CorelDRAW导出的SVG地图格式
	 * */
	private List<JSONObject> parseCorelDRAWMap(NodeList nodes){
		
		List<JSONObject> list = new ArrayList<JSONObject>();

		// All map areas are loaded once per parse into an id-to-title map, so a name is null for
		// ids without a stored area.
		List<MapArea> allMapAreas = ChartDAOFactory.getMapAreaDAO().findAll(); //所有的区域信息
		Map<String,String> map = new HashMap<String,String>();//key为mapareaid，value为maparea名字
		for(int m = 0; m < allMapAreas.size(); m ++){
			MapArea area = allMapAreas.get(m);
			map.put(area.getId(), area.getTitle());
		}
		
		//循环所有g标签
		for(int i = 0; i < nodes.getLength(); i++ ){
			// Every group produces a wrapper, even one with no shapes, which then has an empty
			// path list.
			JSONObject wrapper = new JSONObject();
			JSONObject path = new JSONObject();
			JSONArray line = new JSONArray();
			JSONArray point = new JSONArray();
			/* 地图形状描述路径 */
			List areaPath = new ArrayList();
			/* 路径信息 */
			wrapper.put(PATH, path);
			/* 获得g标签的ID作为AreaID*/
			Element node = (Element)nodes.item(i);
			String areaId = node.getAttribute("id");
			wrapper.put(AREAID, areaId);
			wrapper.put(AREANAME, map.get(areaId));
			// Shapes from path, polyline and polygon elements, searched among all descendants, are
			// appended in that order into one list; each part starts with its own "M".
			if(node.getElementsByTagName("path").getLength() > 0){/*path标签*/
				for(int j = 0; j < node.getElementsByTagName("path").getLength(); j++){
					Element areaNode = (Element)node.getElementsByTagName("path").item(j);
					String pathString = areaNode.getAttribute("d");
					List partPath = convertCoordToAbsoluteCorelDRAW(pathString);
					if(partPath != null){
						areaPath.addAll(partPath);
					}
				}
			}
			if(node.getElementsByTagName("polyline").getLength() > 0){/*polyline标签*/
				for(int j = 0; j < node.getElementsByTagName("polyline").getLength(); j++){
					Element areaNode = (Element)node.getElementsByTagName("polyline").item(j);
					String pathString = areaNode.getAttribute("points");
					List partPath = getPolygonPath(pathString);
					if(partPath != null){
						areaPath.addAll(partPath);
					}
				}
			}
			if(node.getElementsByTagName("polygon").getLength() > 0){/*polygon标签*/
				for(int j = 0; j < node.getElementsByTagName("polygon").getLength(); j++){
					Element areaNode = (Element)node.getElementsByTagName("polygon").item(j);
					String pathString = areaNode.getAttribute("points");
					List partPath = getPolygonPath(pathString);
					if(partPath != null){
						areaPath.addAll(partPath);
					}
				}
			}
			// The line and point arrays are added below and stay empty when the group has no line
			// or circle.
			path.put(PATH_PATH, areaPath);
			
			/*处理线*/
			if(node.getElementsByTagName("line").getLength() > 0){/*line标签*/
				// Only the first <line> counts; both ends are rounded to two decimals and emitted
				// as "M", x1, y1, "L", x2, y2.
				Element lineNode = (Element)node.getElementsByTagName("line").item(0);
				String x1 = lineNode.getAttribute("x1");
				String y1 = lineNode.getAttribute("y1");
				String x2 = lineNode.getAttribute("x2");
				String y2 = lineNode.getAttribute("y2");
				
				line.put("M");
				line.put(formatDouble(Double.valueOf(x1)));
				line.put(formatDouble(Double.valueOf(y1)));
				line.put("L");
				line.put(formatDouble(Double.valueOf(x2)));
				line.put(formatDouble(Double.valueOf(y2)));
			}
			/*处理坐标点*/
			if(node.getElementsByTagName("circle").getLength() > 0){/*circle标签*/
				Element pointNode = (Element)node.getElementsByTagName("circle").item(0);
				String cx = pointNode.getAttribute("cx");
				String cy = pointNode.getAttribute("cy");
				// The circle centre is truncated to int here, while the SVG-Edit branch rounds it
				// to two decimals.
				point.put(Double.valueOf(cx).intValue());
				point.put(Double.valueOf(cy).intValue());
			}
			path.put(PATH_LINE, line);
			path.put(PATH_POINT, point);
			list.add(wrapper);
		}
		return list;
	}
	
	/**
	 * Points are separated by single spaces and each holds "x,y"; both values are truncated to int
	 * and the first "L" becomes "M", so "10.7,20.2 30,40" gives [M,10,20,L,30,40], with no "Z".
	 */
	private List getPolygonPath(String pathString){
		List pathList = new ArrayList();
		String[] points = pathString.split(" ");
		for(int i = 0; i < points.length; i++){
			String tempPointString = points[i];
			double pointX = Double.valueOf(tempPointString.split(",")[0]);
			double pointY = Double.valueOf(tempPointString.split(",")[1]);
			pathList.add("L");
			pathList.add(Double.valueOf(pointX).intValue());
			pathList.add(Double.valueOf(pointY).intValue());
		}
		if(pathList.size() > 0){
			pathList.set(0, "M");//将第一个点的L改成M
		}
		
		return pathList;
	}
	
	
	/**
	 * 获得区域的路径信息，一个path标签
	 * */
	private List<JSONObject> parseSVGEditMap(NodeList nodes){
	
		List<JSONObject> list = new ArrayList<JSONObject>();
		//循环所有g标签
		for(int i = 0; i < nodes.getLength(); i++ ){
			JSONObject wrapper = new JSONObject();
			JSONObject path = new JSONObject();
			JSONArray line = new JSONArray();
			JSONArray point = new JSONArray();
			
			/* 路径信息 */
			wrapper.put(PATH, path);
			
			/*如果下面没有<path>标签*/
			Element node = (Element)nodes.item(i);
			// Groups without a <path> are skipped entirely and add no entry to the result.
			if(node.getElementsByTagName("path").getLength() == 0){
				continue;
			}
			
			// The first <title> supplies the name from its text and the id from its areaId
			// attribute; without a title neither key is set.
			if(node.getElementsByTagName("title").getLength() > 0){/*title标签*/
				Element titleNode = (Element)node.getElementsByTagName("title").item(0);
				
				String areaName = XmlUtility.getTextContent(titleNode);
				wrapper.put(AREANAME, areaName);
				
				String areaId = titleNode.getAttribute("areaId");
				wrapper.put(AREAID, areaId);
			}
			
			if(node.getElementsByTagName("path").getLength() > 0){/*path标签*/
				
				// Only the first <path> is read, and its fill attribute becomes the area colour.
				Element areaNode = (Element)node.getElementsByTagName("path").item(0);
				String d = areaNode.getAttribute("d");
				List areas = convertCoordToAbsolute(d);
				path.put(PATH_PATH, areas);
				
				String color = areaNode.getAttribute("fill");/*获得区域的颜色信息*/
				wrapper.put(AREACOLOR, color);
			}
			/*处理线*/
			if(node.getElementsByTagName("line").getLength() > 0){/*line标签*/
				Element lineNode = (Element)node.getElementsByTagName("line").item(0);
				String x1 = lineNode.getAttribute("x1");
				String y1 = lineNode.getAttribute("y1");
				String x2 = lineNode.getAttribute("x2");
				String y2 = lineNode.getAttribute("y2");
				
				line.put("M");
				line.put(formatDouble(Double.valueOf(x1)));
				line.put(formatDouble(Double.valueOf(y1)));
				line.put("L");
				line.put(formatDouble(Double.valueOf(x2)));
				line.put(formatDouble(Double.valueOf(y2)));
			}
			/*处理坐标点*/
			if(node.getElementsByTagName("circle").getLength() > 0){/*circle标签*/
				Element pointNode = (Element)node.getElementsByTagName("circle").item(0);
				String cx = pointNode.getAttribute("cx");
				String cy = pointNode.getAttribute("cy");
				point.put(formatDouble(Double.valueOf(cx)));
				point.put(formatDouble(Double.valueOf(cy)));
			}
			
			/*处理图片*/
			if(node.getElementsByTagName("image").getLength() > 0){/*image标签*/
				// The image object is attached before it is filled, so the wrapper holds the same
				// object that the puts below update.
				JSONObject img = new JSONObject();
				wrapper.put(IMG, img);
				
				Element imgNode = (Element)node.getElementsByTagName("image").item(0);
				// The attribute is read by its literal qualified name "xlink:href".
				String src = imgNode.getAttribute("xlink:href");
				img.put(IMGSRC, src);
				
				String hoverSrc = imgNode.getAttribute("hoverHref");
				if(null != hoverSrc && !hoverSrc.equals(""))img.put(IMGHOVERSRC, hoverSrc);
				
				String x = imgNode.getAttribute("x");
				String y = imgNode.getAttribute("y");
				img.put("x", formatDouble(Double.valueOf(x)));
				img.put("y", formatDouble(Double.valueOf(y)));
				
				// Height and width are passed on as raw strings, while x and y are rounded to two
				// decimals.
				String height = imgNode.getAttribute("height");
				String width = imgNode.getAttribute("width");
				img.put("height", height);
				img.put("width", width);
			}
			path.put(PATH_LINE, line);
			path.put(PATH_POINT, point);
			list.add(wrapper);
		}
		return list;
	}
	
	/**
	 * Mutable pen position; convertSingelPath reads it as its starting point and writes back where
	 * the next subpath starts.
	 */
	class PixelPoint {
        private double px;
        private double py;
        public PixelPoint(double x, double y){
            this.px = x;
            this.py = y;
        }
        public double getX(){
            return this.px;
        }
        public void setX(double x){
            this.px = x;
        }
        public double getY(){
            return this.py;
        }
        public void setY(double y){
            this.py = y;
        }
    }
	
	/**
	 * 将所有相对坐标转为绝对坐标,主要解决的是<path>标签中的地图描述相对坐标
	 * <path>标签中d属性，返回一个该标签的path列表
	 * 以<path>标签为单位传递绝对坐标
	 * */
	private List convertCoordToAbsolute(String d){
		
		// Only lowercase, relative "m" and "l" commands are recognised; each chunk between "m"
		// separators is a subpath whose first pair is an offset from the current pen.
		List result = new ArrayList();
		
		// The leading "m" is removed so that splitting does not produce an empty first chunk.
		if(d.startsWith("m")){
			d = d.substring(1);
		}
		String[] paths = d.split("m");
		
		// 以m为分隔符
		PixelPoint firstPoint = new PixelPoint(0, 0);
		for(int m = 0; m < paths.length; m ++){
			String tempString = paths[m];
			// A chunk without "l" is a bare move: only the first one sets the pen, and later ones
			// add nothing.
			if(tempString.indexOf("l") == -1){/*不存在l标签*/
				if(m == 0){	/*是第一个路径，设置firstPoint的值*/
					String pointString = tempString;
					// A trailing "z" is removed before reading, so "10,20z" sets the pen to (10,
					// 20).
					if(pointString.endsWith("z")){
						pointString = pointString.substring(0, pointString.length() - 1);
					}
					firstPoint.setX(formatDouble(Double.valueOf(pointString.split(",")[0])));
					firstPoint.setY(formatDouble(Double.valueOf(pointString.split(",")[1])));
					
				}
			}else{/*存在l标签，即路径*/
				// With the pen at (0,0), the chunk "10,20l5,5" gives [M,10,20,L,15,25,Z].
				List tempList = convertSingelPath(paths[m], firstPoint);
				if(tempList != null){
					result.addAll(tempList);
				}
			}
		}
		
		return result;
		
	}
	
	/**
	 * 将所有相对坐标转为绝对坐标,主要解决的是<path>标签中的地图描述相对坐标
	 * <path>标签中d属性，返回一个该标签的path列表
	 * d="M222.8,179.5c-4.4-9.5-14-14.5-14-14.5L85.5,91.8c0,0-5.3-1.9-10.8,2.7c-5.5,4.6-19,18.5-19,18.5s-1.4,3.5-1.7,8.1  c-0.3,4.6,5.5,8.9,5.5,9c0,0,12,6.1,115.7,51.9c12.6,5.7,13.3,9.2,3.5,11.7c-9.7,2.5-34.3,3.4-36.9,3.6c-2.6,0.1-3.6,1.9-3.6,1.9  l2.6,2.8c0,0,5.7,6,8.3,8.5c2.6,2.4,9,6.1,9,6.1s4,1.3,22.7-2.8c19.3-4.3,28.2-5.3,28.2-5.3S228.5,191.9,222.8,179.5z  
	 * */
	private List convertSingelPath(String d, PixelPoint firstPoint){
		
		// Returns null for empty input, and callers skip null results.
		if(d == null || d.length() == 0){
			return null;
		}
		if(d.startsWith("m")){
			d = d.substring(1);
		}
		// The closed flag is taken from the trimmed text, then an exact trailing "z" is removed
		// before splitting.
		boolean closed = d.trim().endsWith("z");
		if(d.endsWith("z")){
			d = d.substring(0, d.length() - 1);
		}
		
		/*以l来分割，分割成 b2,30.5 c4.3,1.2,6.4,3.6 c1,5.8,3.5,8.4,5.7,10 c8,5.5,8.8,8.8,9.5,12.7*/
		String[] split = d.split("l");
		
		// Each chunk split on "l" holds a relative pair or curve segments, and each moves the pen
		// by its offset.
		List pathList = new ArrayList();
		// The pen starts at the shared first point, so the chunk's leading pair is relative to the
		// previous subpath.
		double aheadX = 0;	/*当前点的前一个点的x*/
		aheadX += firstPoint.getX();
		double aheadY = 0; /*当前点的前一个点的y*/
		aheadY += firstPoint.getY();
		for(int i = 0; i < split.length; i++){
			// A plain "dx,dy" chunk moves the pen and emits one "L" with both values rounded to
			// two decimals.
			if(split[i].indexOf("c") == -1){	/*不存在曲线部分*/
				String[] arr = split[i].split(",");/*以,来分割，分割出b2 30.5*/
				double tempX = Double.valueOf(arr[0]);
				double tempY = Double.valueOf(arr[1]);
				tempX = aheadX + tempX;
				tempY = aheadY + tempY;
				aheadX = tempX;
				aheadY = tempY;
				
				pathList.add("L");
				pathList.add(formatDouble(Double.valueOf(tempX)));
				pathList.add(formatDouble(Double.valueOf(tempY)));
			}else{	/*存在曲线部分*/
				// Parts split on "c" are either a plain "dx,dy" pair or a curve written as three
				// space-separated "x,y" pairs.
				String[] carray = split[i].split("c");/*以c将其分割为曲线和直线，得出 b2 30.5*/
				for(int j = 0; j < carray.length; j++){
					String[] smallArray = carray[j].split(",");
					double tempX, tempY;
					// Exactly two comma-separated values mean a plain pair; a curve such as "1,2
					// 3,4 5,6" splits into four values.
					if(smallArray.length == 2){
						tempX = Double.valueOf(smallArray[0]);
						tempY = Double.valueOf(smallArray[1]);
					}else{
						// Only the curve's third pair, its end point, is kept: with the pen at
						// (10,20), "1,2 3,4 5,6" moves it to (15,26).
						String[] cpartArray = carray[j].split(" ");
						String lastPart = cpartArray[2];	/*取得曲线的最后部分 6.4,3.6*/
						String[] lastPartArray = lastPart.split(",");
						tempX = Double.valueOf(lastPartArray[0]);
						tempY = Double.valueOf(lastPartArray[1]);
					}
					tempX = aheadX + tempX;
					tempY = aheadY + tempY;
					aheadX = tempX;
					aheadY = tempY;
					
					pathList.add("L");
					pathList.add(formatDouble(Double.valueOf(tempX)));
					pathList.add(formatDouble(Double.valueOf(tempY)));
				}
			}
		}
		
		/*设置首点和尾点：闭合的子路径之后回到它的起点*/
		firstPoint.setX(closed && pathList.size() > 2 ? (Double) pathList.get(1) : aheadX);
		firstPoint.setY(closed && pathList.size() > 2 ? (Double) pathList.get(2) : aheadY);
		if(pathList.size() > 0){
			pathList.set(0, "M");//将第一个点的L改成M
		}
		// "Z" is added when the list holds at least two points, whether or not the source had "z".
		if(pathList.size() > 3){/*如果路径多于一个点*/
			pathList.add("Z");
		}
		
		return pathList;
		
	}
	
	/**
	 * 解析CorelDRAW导出的SVG地图格式
	 * */
	private List convertCoordToAbsoluteCorelDRAW(String d){
		
		// Returns null for empty input; otherwise pairs are space-separated and summed from (0,0),
		// so the first pair is absolute and later ones are offsets.
		if(d == null || d.length() == 0){
			return null;
		}
		
		List pathList = new ArrayList();
		
		// Only an uppercase leading "M" and a trailing lowercase "z" are removed.
		if(d.startsWith("M")){
			d = d.substring(1);
		}
		if(d.endsWith("z")){
			d = d.substring(0, d.length() - 1);
		}
		
		String[] split = d.split("l");
		double aheadX = 0.0;
		double aheadY = 0.0;
		/*先取出所有的点，以l来分割，分割成 1.90 35.03 2.56 -11.06 14.32 14.95 62.70 -13.71 147.3 1.48 6.24 3.73 2.47 5.84 1.3 8.422 4.89 12.078 c 4.70 4.62     3.77 3.4 -35.67 8.94 -23.27 -5.95 -63.64 -9.87 -70.1 -13.7 106.8 20.24*/
		for(int i = 0; i < split.length; i++){
			if(split[i].indexOf("c") == -1){	/*不存在曲线部分*/
				
				/*以空格来分割，分割出 1.90 35.03*/
				String[] points = split[i].split(" ");	
				// Tokens are read two at a time, summed in doubles and then truncated: "1.90 35.03
				// 2.56 -11.06" gives L 1 35 then L 4 23 (4.46 and 23.97).
				for(int j = 0; j < points.length; j+=2){
					double tempX = Double.valueOf(points[j]);	//取出0.2.4.6.等
					double tempY = Double.valueOf(points[j + 1]);//取出1.3.5.7.等
					
					tempX = aheadX + tempX;
					tempY = aheadY + tempY;
					aheadX = tempX;
					aheadY = tempY;
					
					pathList.add("L");
					pathList.add(Double.valueOf(tempX).intValue());
					pathList.add(Double.valueOf(tempY).intValue());
				}
			}else{	/*存在曲线部分*/
				/*目前暂先取出c标签的最后一个点*/
				String[] carray = split[i].split("c");/*以c将其分割为曲线和直线，得出 74.24 13.71 c 24.42 -14.63*/
				for(int j = 0; j < carray.length; j++){
					String tempPart = carray[j];	/*取得曲线部分，还可能是直线部分*/
					// Without commas, the text before the first "c" contributes all its pairs,
					// while each later part contributes only its last pair: "4.70 4.62 3.77 3.4
					// -35.67 8.94" moves the pen by (-35.67, 8.94).
					if(tempPart.indexOf(",") == -1){//表示曲线部分取不出数字
						/*以空格来分割，分割出 1.90 35.03；曲线只取终点*/
						String[] points = tempPart.trim().split("\\s+");
						for(int s = j > 0 ? points.length - 2 : 0; s < points.length; s+=2){
							double tempX = Double.valueOf(points[s]);	//取出0.2.4.6.等
							double tempY = Double.valueOf(points[s + 1]);//取出1.3.5.7.等
							
							tempX = aheadX + tempX;
							tempY = aheadY + tempY;
							aheadX = tempX;
							aheadY = tempY;
							
							pathList.add("L");
							pathList.add(Double.valueOf(tempX).intValue());
							pathList.add(Double.valueOf(tempY).intValue());
						}
					}else{
						// The comma form is split on spaces; token 2 is the curve end point.
						String[] cpartArray = tempPart.split(" ");/*以空格来分割，得出 74.24 13.71*/
						/**
						 * 			|					\
						 * 			|					  \
						 * 			|__					    \___
						 * 取得曲线的最后部分 6.4,3.6
						 * 直线不一定只有一截长，有可能有两截长，则取第二截
						 * 	------------------
						 * 		|					\
						 * |____|					  \
						 * |    |					    \___
						 * */
						String lastPart = cpartArray[2];
						// The end point is added to the pen, which then becomes the new reference
						// for any second segment.
						String[] lastPartArray = lastPart.split(",");
						double tempX = Double.valueOf(lastPartArray[0]);
						double tempY = Double.valueOf(lastPartArray[1]);
						tempX = aheadX + tempX;
						tempY = aheadY + tempY;
						aheadX = tempX;
						aheadY = tempY;
						
						pathList.add("L");
						pathList.add(tempX);
						pathList.add(tempY);
						
						// Six tokens mean a second segment follows, and its end point at token 5
						// is taken relative to the point just added.
						if(cpartArray.length == 6){//如果直线有两截，则再把两个坐标放到数组
						/**
						 * |____
						 * |    \
						 * |     \__
						 * */
							String lastPart1 = cpartArray[5];
							String[] lastPartArray1 = lastPart1.split(",");
							double tempX1 = Double.valueOf(lastPartArray1[0]);
							double tempY1 = Double.valueOf(lastPartArray1[1]);
							tempX1 = aheadX + tempX1;
							tempY1 = aheadY + tempY1;
							aheadX = tempX1;
							aheadY = tempY1;
							
							pathList.add("L");
							pathList.add(Double.valueOf(tempX1).intValue());
							pathList.add(Double.valueOf(tempY1).intValue());
						}
						
					}
				}
			}
		}
		
		/*设置首点和尾点*/
		if(pathList.size() > 0){
			// The first "L" becomes "M", and "Z" is added below for two or more points; the pen is
			// not carried between calls.
			pathList.set(0, "M");//将第一个点的L改成M
		}
		if(pathList.size() > 3){/*如果路径多于一个点*/
			pathList.add("Z");
		}
		return pathList;
		
	}
	
	/**
	 * Rounds to at most two decimals with DecimalFormat's default half-even mode; Locale.ROOT
	 * gives a '.' separator that parseDouble accepts in any locale, so 3.14159 becomes 3.14 and
	 * 2.5 stays 2.5.
	 */
	private double formatDouble(double oldValue){
		DecimalFormat defmt = new DecimalFormat("##0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
		return Double.parseDouble(defmt.format(oldValue));
	}
}
