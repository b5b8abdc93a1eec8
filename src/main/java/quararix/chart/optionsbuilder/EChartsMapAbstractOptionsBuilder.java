/*
 * Shared base for map chart builders. processAxis resolves the map area id, looking it up through
 * request parameters when configured to, and checks it against the geo area lookup. It then writes
 * the id and any error codes into the "geo" object and writes the id back into "chartDatas".
 * processSeries adds nothing here, so subclasses build the series; getAreaScatterOffset and
 * colorToRGBA are helpers for them.
 */
package quararix.chart.optionsbuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import quararix.chart.ChartErrorCode;
import quararix.chart.data.BaseChartData;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.maparea.GeoMapAreaHelper;
import quararix.chart.maparea.GeoMapAreaService;
import quararix.chart.repository.GeoMapArea;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.util.StringUtil;

public abstract class EChartsMapAbstractOptionsBuilder extends EChartsAbstractOptionsBuilder {

	@Override
	protected void processAxis(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine,
			Map<AxisTypeEnum, List<Integer>> fieldIndexs) {
		JSONObject geoObj = chartOptions.optJSONObject("geo");
		if (null == geoObj) {
			geoObj = new JSONObject();
		}

		JSONArray mapErrorMsg = new JSONArray();

		JSONObject chartDatas = chartOptions.optJSONObject("chartDatas");
		String mapId = chartDatas.optString("mapId");
		String mapIdType = chartDatas.optString("mapIdType");

		// With mapIdType "paramId", mapId names a parameter, and the first params entry that
		// matches supplies the real id. A match is an exact key, or dotted forms of different
		// segment counts that agree on the first segment, where mapId's second segment equals the
		// key's third; e.g. mapId "p.area" matches key "p.x.area".
		if (null != mapIdType && mapIdType.equals("paramId")) {
			for (BaseChartData.KeyValuePair entry : data.getParamsData()) {
				String[] mapIdAry = mapId.split("\\.");
				String[] entryAry = entry.getKey().split("\\.");
				if (mapIdAry.length != entryAry.length && mapIdAry.length > 1 && entryAry.length > 2 && mapIdAry[0].equals(entryAry[0])
						&& mapIdAry[1].equals(entryAry[2])) {
					mapId = entry.getValue();
					break;
				}
				if (mapId.equals(entry.getKey())) {
					mapId = entry.getValue();
					break;
				}
			}

			if (!StringUtil.isNullOrEmpty(mapId)) {
				// The value may be a name or alias, and a hit replaces it with the area id. A miss
				// is recorded as multiple areas when it contains a comma, and as not found
				// otherwise. File type "2" keeps the id but flags missing map data.
				GeoMapArea area = GeoMapAreaHelper.getByNameOrAlias(mapId, "_georoot");
				if (area != null) {
					mapId = area.getId();
					if (area.getFileType().equals("2")) {
						mapErrorMsg.put(ChartErrorCode.AREA_NO_MAP_DATA);
					}
				} else {
					if (mapId != null && mapId.indexOf(',') > -1) {
						mapErrorMsg.put(ChartErrorCode.MULTI_MAP_AREA);
					} else {
						mapErrorMsg.put(ChartErrorCode.CANNOT_FIND_MAP_AREA_BY_ID);
					}
				}
			}
		}

		// This check runs for every mapIdType, so an empty configured id or an empty parameter
		// value adds this code. Errors are collected rather than thrown and are returned in
		// geo.mapErrorMsg.
		if (StringUtil.isNullOrEmpty(mapId)) {
			mapErrorMsg.put(ChartErrorCode.MAP_ID_IS_EMPTY);
		}

		geoObj.put("map", mapId);
		geoObj.put("mapErrorMsg", mapErrorMsg);
		chartDatas.put("mapId", mapId);

		chartOptions.put("geo", geoObj);
	}

	@Override
	protected void processSeries(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine,
			Map<AxisTypeEnum, List<Integer>> fieldIndexs) {

	}
	
	/**
	 * Returns -2.0 for an empty id and -1.0 for an id the area service cannot find. It returns 0.1
	 * for the four ids in the set when their parent is CHINA, 0.35 for other CHINA children, and
	 * 0.05 otherwise.
	 */
	protected Double getAreaScatterOffset(String mapId) {
		HashSet<String> municipalityList = new HashSet<String>();  //直辖市列表
		municipalityList.add("BEIJING");
		municipalityList.add("TIANJIN");
		municipalityList.add("CHONGQING");
		municipalityList.add("SHANGHAI");

		if (StringUtil.isNullOrEmpty(mapId)) {
			return -2.0;
		}
		GeoMapArea currentMapArea = GeoMapAreaService.getInstance().getMapAreaById(mapId);
		if (currentMapArea == null) {
			return -1.0;
		}
		String parentId = currentMapArea.getParentId();
		if (parentId.equals("CHINA")) {
			if (municipalityList.contains(mapId)) {
				return 0.1;
			}
			return 0.35;
		} else {
			return 0.05;
		}
	}
	
    /**
     * Expects a "#rrggbb" string and a percentage; e.g. "#FF8000" with "50" gives
     * rgba(255,128,0,0.50). Locale.ROOT keeps the decimal separator a dot. If either argument is
     * null or empty, the color is returned unchanged.
     */
    protected String colorToRGBA(String colorStr, String transparency) {
		if (!StringUtil.isNullOrEmpty(colorStr) && !StringUtil.isNullOrEmpty(transparency)) {
			int r = Integer.parseInt(colorStr.substring(1, 3), 16);
			int g = Integer.parseInt(colorStr.substring(3, 5), 16);
			int b = Integer.parseInt(colorStr.substring(5), 16);

			double a = (Float.parseFloat(transparency) / 100.0);
			colorStr = "rgba(" + r + "," + g + "," + b + "," + String.format(Locale.ROOT, "%.2f", a) + ")";
		}
		return colorStr;
    }
}
