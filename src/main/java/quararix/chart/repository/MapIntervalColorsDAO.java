/*
 * DAO for MapIntervalColors, whose configs string holds JSON with a "colors" array of ranges.
 * getColorRanges loads the entity and returns that array. getRgbaColorRanges calls it, then
 * rewrites each range's hex color and transparency into the string ColorTool.hex2RGB builds,
 * removing the transparency key.
 */
package quararix.chart.repository;

import quararix.chart.ChartModule;
import quararix.chart.util.ColorTool;
import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;
import quararix.repository.AbstractDAO;

public class MapIntervalColorsDAO extends AbstractDAO<MapIntervalColors, String> {
	protected MapIntervalColorsDAO() {
		super(ChartModule.getInstance().getDaoModule());
	}
	
	public JSONArray getColorRanges(String rangeId){
		// Returns null when no entity has this id or when "colors" is JSON null.
		MapIntervalColors rangeColors = load(rangeId);
        if(null != rangeColors){
			String colors = rangeColors.getConfigs();
	        JSONObject ob = JSONObject.fromString(colors);
	        Object o = ob.get("colors");
	        if(!JSONNull.getInstance().equals(o)){
	        	return (JSONArray)o;
	        }
        }
        return null;
	}
	
	public JSONArray getRgbaColorRanges(String rangeId){
		JSONArray rangeColors = getColorRanges(rangeId);
        
        if(null != rangeColors){ 
        	//获取透明度配置,将colors的color统一转换成rgba格式的
			String alphaKey = "transparency";
	        // Each range is changed in place on a freshly parsed array, so the stored configs stay
	        // as they were; a missing color is passed to hex2RGB as "".
	        for(int i=0; i<rangeColors.length(); i++){
	        	JSONObject range = rangeColors.optJSONObject(i);
	        	range.put("color", ColorTool.hex2RGB(range.optString("color", ""), range.optString(alphaKey)));
	        	range.remove(alphaKey);
	        }
	        return rangeColors;
        }
        return null;
	}
	
}
