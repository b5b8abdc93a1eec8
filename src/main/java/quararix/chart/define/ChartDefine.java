/*
 * Holds one chart's definition as JSON text and parses it lazily into a cached JSONObject, which
 * the width, height, chartDatas and field-list getters all read. setChartDefine drops both the
 * parsed object and the built field list. setJustChartDefine drops only the parsed object, so a
 * field list built or set earlier survives. getChartFields builds ChartField objects from
 * chartDatas.fieldList and merges matching entries of the top-level other array into each field's
 * series options. The id is generated the first time it is read while empty.
 */
package quararix.chart.define;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import quararix.util.JSONFields;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

@JSONFields(fields = { "id", "resId", "chartDefine", "externalDefine", "chartType" })
public class ChartDefine {
	private String id;
	private String resId;
	private String chartDefine; // 包含了 chart chartDatas other 总字段定义。
	private String externalDefine;
	private String chartType;
	/**chart配置中的width*/
	private int width = -1;
	/**chart配置中的height*/
	private int height = -1;

	// Parsed form of chartDefine; null means not parsed yet, and both chartDefine setters reset it
	// to null.
	private JSONObject chartDefineObject;

	// Filled by getChartFields or setChartFields; null means the list is rebuilt on the next read.
	private List<ChartField> chartFields;

	private boolean fromServlet = false;// 是否通过servlet请求过来的图标定义信息

	public String getId() {
		// A null or empty id is replaced by a generated one on first read, so later calls return
		// that same id.
		if (StringUtil.isNullOrEmpty(id)) {
			id = UUIDGenerator.generate();
		}
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	public String getChartDefine() {
		return chartDefine;
	}

	public void setChartDefine(String chartDefine) {
		chartDefineObject = null;
		chartFields = null;
		this.chartDefine = chartDefine;
	}

	public void setJustChartDefine(String chartDefine) {
		chartDefineObject = null;
		this.chartDefine = chartDefine;
	}

	public String getExternalDefine() {
		return externalDefine;
	}

	public void setExternalDefine(String externalDefine) {
		this.externalDefine = externalDefine;
	}

	public String getChartType() {
		return chartType;
	}

	public void setChartType(String chartType) {
		this.chartType = chartType;
	}

	public int getWidth() {
		// A width of zero or less counts as unset, so the chart section is checked on every call
		// until a positive width turns up. For example, chart.width 800 is stored and returned; a
		// missing or zero value leaves the current width, -1 by default.
		if (width <= 0) {
			this.loadChartDefineObject();
			JSONObject chart = this.chartDefineObject.optJSONObject(KeyConst.CHART);
			if (chart != null) {
				int cw = chart.optInt("width");
				if (cw > 0) {
					this.width = cw;
				}
			}
		}
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		// Same lookup as getWidth, using the chart section's height.
		if (height <= 0) {
			this.loadChartDefineObject();
			JSONObject chart = this.chartDefineObject.optJSONObject(KeyConst.CHART);
			if (chart != null) {
				int ch = chart.optInt("height");
				if (ch > 0) {
					this.height = ch;
				}
			}
		}
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	// Returns the chartDatas section re-serialized, or null when it is absent.
	public String getChartDatasDefine() {
		this.loadChartDefineObject();
		JSONObject chartDatas = this.chartDefineObject.optJSONObject(KeyConst.CHART_DATA_DEFINE);
		if (chartDatas != null) {
			return chartDatas.toString();
		}
		return null;
	}

	// When chartDatas or its fieldList is missing, the method returns null without caching, so the
	// next call repeats the lookup on the already parsed object.
	public List<ChartField> getChartFields() {
		if (this.chartFields == null) {
			this.loadChartDefineObject();
			List<ChartField> cfields = new ArrayList<ChartField>();
			JSONObject chartDatas = this.chartDefineObject.optJSONObject(KeyConst.CHART_DATA_DEFINE);
			if (chartDatas == null) {
				return null;
			}
			JSONArray fieldsA = chartDatas.optJSONArray(KeyConst.CHART_DATA_DEFINE_FIELDLIST);
			if (fieldsA == null) {
				return null;
			}

			// Optional top-level array; each entry names a field id in subject plus a key and a
			// value.
			JSONArray others = this.chartDefineObject.optJSONArray(KeyConst.OTHER);

			int size = fieldsA.length();
			for (int i = 0; i < size; i++) {
				JSONObject fieldO = fieldsA.getJSONObject(i);
				ChartField field = buildChartField(fieldO);

				if (others != null) {
					Map<String, Object> seriesOptions = field.getSeriesOptions();
					// A field without series options gets a new map, so whenever other exists each
					// field ends with a map, possibly empty.
					if (seriesOptions == null) {
						seriesOptions = new HashMap<String, Object>();
					}
					for (int j = 0; j < others.length(); j++) {
						JSONObject otherO = others.getJSONObject(j);
						String id = otherO.getString("subject");
						// An entry applies only to the field whose id equals its subject; a later
						// entry with the same key overwrites an earlier one.
						if (id.equals(fieldO.getString("id"))) {
							String value = otherO.getString("value");
							// Text that parses as a JSON array is stored as an array, otherwise as
							// the raw string. For example, "[1,2]" becomes an array and "red"
							// stays text.
							try {
								JSONArray jsonValue = JSONArray.fromString(value);
								seriesOptions.put(otherO.getString("key"), jsonValue);
							} catch (JSONException e) {
								seriesOptions.put(otherO.getString("key"), value);
							}
						}
					}
					field.setSeriesOptions(seriesOptions);
				}
				cfields.add(field);
			}
			this.chartFields = cfields;
			cfields = null;
		}
		return this.chartFields;
	}

	// Copies id, alias, chartType and axisType only when each is present, and returns null for a
	// null object. seriesOptions keys go into a LinkedHashMap so their iteration order is kept.
	private ChartField buildChartField(JSONObject obj) {
		if (obj != null) {
			ChartField rtn = new ChartField();
			if (obj.has("id"))
				rtn.setId(obj.getString("id"));
			if (obj.has("alias"))
				rtn.setAlias(obj.getString("alias"));
			if (obj.has("chartType"))
				rtn.setChartType(obj.getString("chartType"));
			if (obj.has("axisType"))
				rtn.setAxisType(AxisTypeEnum.getAxisTypeByValue(obj.getString("axisType")));

			JSONObject seriesOptions = obj.optJSONObject("seriesOptions");
			if (seriesOptions != null) {
				@SuppressWarnings("unchecked")
				Iterator<String> keys = seriesOptions.keys();
				Map<String, Object> smap = new LinkedHashMap<String, Object>();
				while (keys.hasNext()) {
					String key = keys.next();
					smap.put(key, seriesOptions.opt(key));
				}
				rtn.setSeriesOptions(smap);
			}

			return rtn;
		}
		return null;
	}

	public void setChartFields(List<ChartField> chartFields) {
		this.chartFields = chartFields;
	}

	public JSONObject getChartDefineJSONObject() {
		this.loadChartDefineObject();
		return this.chartDefineObject;
	}

	// Copies only the string properties, and width, height and fromServlet are not copied. Going
	// through dest.setChartDefine clears dest's parsed object and field list.
	public void copyTo(ChartDefine dest) {
		dest.setChartDefine(this.chartDefine);
		dest.setChartType(this.chartType);
		dest.setId(this.id);
		dest.setResId(this.resId);
		dest.setExternalDefine(this.externalDefine);
	}

	private void loadChartDefineObject() {
		if (this.chartDefineObject == null) {
			// Null or empty text gives an empty object, so callers of this method can dereference
			// chartDefineObject without a null check.
			if (this.chartDefine != null && !"".equals(this.chartDefine)) {
				this.chartDefineObject = JSONObject.fromString(this.chartDefine);
			} else {
				this.chartDefineObject = new JSONObject();
			}
		}
	}

	public boolean isFromServlet() {
		return fromServlet;
	}

	public void setFromServlet(boolean fromServlet) {
		this.fromServlet = fromServlet;
	}
}
