/*
 * Converts a stored chart definition into a JSONObject based on its type name. HIGHMAP text is
 * parsed as JSON, while the XML types are parsed into a DOM and walked recursively by toJSON. Any
 * failure is logged and rethrown to the caller.
 */
package quararix.chart.util;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/**
 * 旧图形定义转换为新的JSON定义<br>
 * DP、TP、AP、MAP：XML定义，元素成为JSON的键（子元素为对象，重复元素为数组，fieldList总是数组）<br>
 * APEX：扩展定义，空定义转换为{}<br>
 * HIGHMAP：旧地图图形的JSON定义
 */
public final class ConversionTool {

	private final static Logger LOGGER = Logger.getLogger(ConversionTool.class);

	private ConversionTool() {

	}

	/**
	 * 图形定义转换
	 * 
	 * @param define
	 * @param type
	 * @return
	 * @throws Exception
	 */
	public static JSONObject convert(String define, String type) throws Exception {
		try {
			// APEX alone treats a null or empty definition as {}; a non-empty APEX definition
			// falls through to XML parsing below.
			if (type.equals("APEX") && StringUtil.isNullOrEmpty(define)) {
				return new JSONObject();
			} else if (type.equals("HIGHMAP")) {
				return JSONObject.fromString(define);
			} else if (type.equals("DP") || type.equals("TP") || type.equals("AP") || type.equals("MAP") || type.equals("APEX")) {
				// The cast holds because toJSON always returns an object for the document element,
				// even when it has no children.
				return (JSONObject) toJSON(XmlUtility.parse(define).getDocumentElement());
			}
			// Unknown types are thrown here and then pass through the catch below, so they are
			// logged like parse errors; a null type fails earlier with NullPointerException.
			throw new IllegalArgumentException(StringUtil.getLanguageValue("Unknowntype") + ": " + type);
		} catch (Exception e) {
			// Only the type and error go to the error log; the full definition text is logged at
			// debug level.
			LOGGER.error(StringUtil.getLanguageValue("Errorwhenconvertingdata") + "(" + type + "): " + e.toString());
			LOGGER.debug(define);
			throw e;
		}
	}

	/** 有子元素的元素转换为对象，否则为文本 */
	private static Object toJSON(Element element) {
		JSONObject result = new JSONObject();
		boolean hasChild = false;
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Text, comment and other non-element nodes are skipped, so mixed content inside an
			// element with child elements is lost.
			if (!(n instanceof Element)) {
				continue;
			}
			hasChild = true;
			String key = n.getNodeName();
			Object value = toJSON((Element) n);
			Object old = result.opt(key);
			// The first repeat of a key turns the value into a two-item array, and further repeats
			// append to it, keeping document order.
			if (old instanceof JSONArray) {
				((JSONArray) old).put(value);
			} else if (old != null) {
				result.put(key, new JSONArray().put(old).put(value));
			} else {
				// fieldList starts as an array even with one entry. For example,
				// <a><b>1</b><b>2</b><c/></a> becomes {"b":["1","2"],"c":""}.
				result.put(key, "fieldList".equals(key) ? new JSONArray().put(value) : value);
			}
		}
		// A leaf element becomes its trimmed text, but the document element stays an object even
		// when it is empty.
		return hasChild || element.getParentNode() instanceof org.w3c.dom.Document ? result : element.getTextContent().trim();
	}
}
