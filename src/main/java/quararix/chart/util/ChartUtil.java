/*
 * Recursive helpers that combine echarts option trees built as json-lib JSONObject and JSONArray
 * values. Each one changes its first argument in place and also returns it. processOptions
 * overlays one object onto another and can skip empty strings. mergeObject and mergeArray call
 * each other to merge nested objects and arrays, and use isNullJSON to decide which empty values
 * to skip or overwrite.
 */
package quararix.chart.util;

import java.util.Iterator;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * echarts通用工具类
 * 
 *
 */
public final class ChartUtil {

	private ChartUtil() {
	}

	/**
	 * 处理JSONObject类型的options
	 * 
	 * @param srcOptions
	 * @param options
	 * @param processNullValue
	 *            是否处理空字符串,如果为false,options中值为空字符串的元素将不会被填充到srcOptions
	 * @return
	 */
	public static JSONObject processOptions(JSONObject srcOptions, JSONObject options, boolean processNullValue) {
		// Recursion happens only where both sides hold objects under a key, otherwise the overlay
		// value replaces the source value. Example: src {a:{b:1,c:2}} with options {a:{b:3},d:""}
		// and processNullValue false gives {a:{b:3,c:2}}, and "d" is never added.
		Iterator keys = options.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			if (options.has(key) && null != options.get(key)) {
				if (options.optJSONObject(key) != null && srcOptions.optJSONObject(key) != null) {
					processOptions(srcOptions.optJSONObject(key), options.optJSONObject(key), processNullValue);
				} else {
					if ("".equals(options.optString(key))) {
						if (processNullValue) {
							srcOptions.put(key, options.opt(key));
						} else {
							continue;
						}
					} else {
						srcOptions.put(key, options.opt(key));
					}
				}
			}
		}
		return srcOptions;
	}

	/**
	 * 对象合并
	 * 
	 * @param toObject
	 * @param fromObject
	 * @return
	 */
	public static JSONObject mergeObject(JSONObject toObject, JSONObject fromObject) {
		// When one side is null the other is returned as is, so the result may not be toObject.
		if (toObject == null) {
			return fromObject;
		}
		if (fromObject == null) {
			return toObject;
		}

		// 循环遍历源对象中的元素，逐一进行合并
		Iterator iter = fromObject.keys();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			Object fromValue = fromObject.get(key);
			// Rules per key: a null-like source value is skipped, a null-like target value is
			// replaced, two objects merge recursively, two arrays go through mergeArray, any other
			// pair is overwritten by the source, and a key missing from the target is added.
			if (toObject.has(key)) {
				Object toValue = toObject.get(key);
				// 如果源元素为空
				if (isNullJSON(fromValue)) {
					// 跳过
				}
				// 如果源对象不为空
				else {
					// 如果目标对象为空，直接赋值为源对象
					if (isNullJSON(toValue)) {
						toObject.put(key, fromValue);
					}
					// 如果两者类型相同
					else if (fromValue instanceof JSONObject && toValue instanceof JSONObject) {
						JSONObject toValueObj = (JSONObject) toValue;
						JSONObject fromValueObj = (JSONObject) fromValue;
						toObject.put(key, mergeObject(toValueObj, fromValueObj));
					}
					// 如果两者类型相同
					else if (fromValue instanceof JSONArray && toValue instanceof JSONArray) {
						JSONArray toValueObj = (JSONArray) toValue;
						JSONArray fromValueObj = (JSONArray) fromValue;
						toObject.put(key, mergeArray(toValueObj, fromValueObj));
					}
					// 否则，强制覆盖
					else {
						toObject.put(key, fromValue);
					}
				}
				// 如果目标对象中没有此属性
			} else {
				toObject.put(key, fromValue);
			}
		}
		return toObject;
	}

	/**
	 * 数组合并
	 * 
	 * @param toArray
	 * @param fromArray
	 * @return
	 */
	public static JSONArray mergeArray(JSONArray toArray, JSONArray fromArray) {
		if (toArray == null) {
			return fromArray;
		}
		if (fromArray == null) {
			return toArray;
		}
		// Merges index by index over the shorter length, then appends the extra source elements; a
		// longer target keeps its tail. Example: [1,2,3] with [null,5] gives [1,5,3]; [1] with
		// [2,3] gives [2,3].
		int toLen = toArray.length();
		int fromLen = fromArray.length();
		int len = Math.min(toLen, fromLen);
		for (int i = 0; i < len; i++) {
			Object toValue = toArray.get(i);
			Object fromValue = fromArray.get(i);
			// 如果源元素为空，跳过
			if (isNullJSON(fromValue)) {
				continue;
			}
			// 如果两者均为对象类型
			if (fromValue instanceof JSONObject && toValue instanceof JSONObject) {
				JSONObject toValueObj = (JSONObject) toValue;
				JSONObject fromValueObj = (JSONObject) fromValue;
				toArray.put(i, mergeObject(toValueObj, fromValueObj));
			}
			// 如果两者均为数组类型
			else if (fromValue instanceof JSONArray && toValue instanceof JSONArray) {
				JSONArray toValueObj = (JSONArray) toValue;
				JSONArray fromValueObj = (JSONArray) fromValue;
				toArray.put(i, mergeArray(toValueObj, fromValueObj));
			}
			// 否则，强制覆盖
			else {
				toArray.put(i, fromValue);
			}
		}
		for (int i = toLen; i < fromLen; i++) {
			Object fromValue = fromArray.get(i);
			toArray.put(fromValue);
		}
		return toArray;
	}

	/**
	 * 判断是否为空的Object或JSONObject
	 * 
	 * @param value
	 * @return
	 */
	public static boolean isNullJSON(Object value) {
		// Treats Java null, the JSONNull singleton and a JSONObject flagged as a null object all
		// as empty.
		if (value == null) {
			return true;
		} else if (JSONNull.getInstance().equals(value)) {
			return true;
		} else if (value instanceof JSONObject && ((JSONObject) value).isNullObject()) {
			return true;
		} else
			return false;
	}
}
