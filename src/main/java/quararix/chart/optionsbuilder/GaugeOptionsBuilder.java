/*
 * Builds gauge chart options by reshaping what BaseOptionsBuilder produces. buildSeries turns the
 * base "dataset" array into a "dials" object with at most one dial per series. buildAxisExtremes
 * moves the y axis minimum and maximum to lowerLimit and upperLimit. buildYAxis resolves the
 * bounds of the colorRange bands and sorts the bands. attachSeriesDataFormat removes a decimals
 * setting of zero.
 */
package quararix.chart.optionsbuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartDataField;
import quararix.chart.data.DataFormat;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.ChartTypeEnum;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class GaugeOptionsBuilder extends BaseOptionsBuilder {
	private static final String DIALS = "dials";
	private static final String DIAL = "dial";
	public boolean accept(String charType) {
        if(ChartTypeEnum.GAUGE.toString().equals(charType)){
        	return true;
        }
        return false;
    }
    
    @Override
	protected void buildSeries(JSONObject chartOptions, BaseChartData data,
			ChartDefine chartDefine) {
		// The base class must build the dataset first, since the dials are taken from its series.
		super.buildSeries(chartOptions, data, chartDefine);
		if (chartOptions.has("dataset")) {
			JSONArray dialA = new JSONArray();
			JSONArray series = chartOptions.optJSONArray("dataset");
			if (series == null) {
				return;
			}
			String dataKey = "data";
			int len = series.length();
			for (int i=0; i<len; i++) {
				JSONObject currSeries = series.getJSONObject(i);
				JSONArray datas = currSeries.optJSONArray(dataKey);
				if (datas == null || datas.length()<=0) {
					continue;
				}
				// The break after the first non-null item means each series gives at most one
				// dial. That dial gets a grey background plus the series' id and seriesName.
				for (int j=0; j<datas.length(); j++) {
					JSONObject first = datas.optJSONObject(j);
					if (first == null)
						continue;
					first.put("bgcolor", "#9a9a9a");
					first.put("id", currSeries.optString("id"));
					first.put("seriesName", currSeries.optString("seriesName"));
					dialA.put(first);
					break;
				}
			}
			JSONObject dials = new JSONObject();
			dials.put(DIAL, dialA);
			chartOptions.put(DIALS, dials);
			// The dataset is removed once converted, so the output carries only the dials.
			chartOptions.remove("dataset");
		}
	}
    
    @Override
   	protected void buildYAxis(JSONObject chartOptions,BaseChartData data, ChartDefine chartDefine) {
    	super.buildYAxis(chartOptions, data, chartDefine);
    	// The colorRange object is changed in place, and a null here makes buildColorRange return
    	// without changes.
    	JSONObject trendLineOptions = chartOptions.optJSONObject("colorRange");
    	buildColorRange(trendLineOptions, data, chartDefine);
   	}
    
    @Override
	protected JSONObject buildAxisExtremes(AxisTypeEnum axisType, JSONObject axisOption,
			BaseChartData data, ChartDefine chartDefine) {
    	JSONObject valueObj = super.buildAxisExtremes(axisType, axisOption, data,
    			chartDefine);
    	// A gauge has only a y axis. The min and max keys are renamed in axisOption itself, while
    	// the returned object passes through unchanged.
    	if (AxisTypeEnum.YAXIS.equals(axisType)) {//仪表盘只有y轴
    		String oUpprt = "upperLimit";
    		String oLowrt = "lowerLimit";
    		String omaxKey = "yAxisMaxValue";
    		String ominKey = "yAxisMinValue";
    		if (axisOption.has(ominKey)) {
    			axisOption.put(oLowrt, axisOption.opt(ominKey));
    			axisOption.remove(ominKey);
    		}
    		if (axisOption.has(omaxKey)) {
    			axisOption.put(oUpprt, axisOption.opt(omaxKey));
    			axisOption.remove(omaxKey);
    		}
    	}
		return valueObj;
	}
    
	protected void buildColorRange(JSONObject trendLineOptions, BaseChartData data, ChartDefine chartDefine) {
    	// Nothing is done without data fields, without rows, or without a colorRange object.
    	if(dataFieldsIsEmpty(data)||data.getRowsCount()==0||trendLineOptions==null){
    		return;
    	}
    	JSONArray plotBandsDef = trendLineOptions.optJSONArray("color");
    	if(plotBandsDef==null||plotBandsDef.length()<=0)
    		return;
    	List<JSONObject> pbList = new ArrayList<JSONObject>();
    	for(int i=0;i<plotBandsDef.length();i++){
    		JSONObject plotBandObj = plotBandsDef.optJSONObject(i);
    		if(plotBandObj==null)
    			continue;
    		String from = plotBandObj.optString("minValue");
    		String to = plotBandObj.optString("maxValue");
    		// A bound that names a data column is replaced by that column's value in row 0, read
    		// through its format, unless the bound was given as an Integer. For example, minValue
    		// "target" with 80 in row 0 becomes "80.0".
    		ChartDataField ffield = data.getColumn(from);
    		ChartDataField tfield = data.getColumn(to);
    		if (ffield != null && !(plotBandObj.opt("minValue") instanceof Integer)) {
    			from = Double.toString(getDoubleValue(data.getCellData(0, from), ffield.getDataFormat()));
    		}
    		if (tfield != null&& !(plotBandObj.opt("maxValue") instanceof Integer)) {
    			to = Double.toString(getDoubleValue(data.getCellData(0, to),tfield.getDataFormat()));
    		}
    		double fromValue = 0;
    		// Numeric text is written back as a double. Text that fails to parse leaves the
    		// original bound in place, and the band is still kept.
    		try {
				fromValue = Double.parseDouble(from);
				plotBandObj.put("minValue", fromValue);
			} catch (NumberFormatException e) {
			}
    		double toValue = 0;
    		try {
				toValue = Double.parseDouble(to);
				plotBandObj.put("maxValue", toValue);
			} catch (NumberFormatException e) {
			}
    		pbList.add(plotBandObj);
    	}
    	// Bands are ordered by ascending minValue, and null entries would be placed last.
    	Collections.sort(pbList, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject o1, JSONObject o2) {
				if (o1 == null) {
					if (o2 == null) {
						return 0;
					}
					return 1;
				}
				if (o2 == null) {
					return -1;
				}
				Double min1 = o1.optDouble("minValue");
				Double min2 = o2.optDouble("minValue");
				return min1.compareTo(min2);
			}
    	});
    	// The sorted list replaces the original color array.
    	JSONArray pbArr = JSONArray.fromCollection(pbList);
    	trendLineOptions.put("color", pbArr);
    }
    
	/**
	 * 仪表盘的数据格式没有x轴，decimals后面接0就不显示.0
	 **/
	protected void attachSeriesDataFormat(DataFormat df, AxisTypeEnum axisType,
			JSONObject chartOptions, JSONObject seriesO) {
		super.attachSeriesDataFormat(df, axisType, chartOptions, seriesO);
		String decimalKey = "decimals";
		// A decimals entry that reads as 0 is removed from the chart options after the base call,
		// and this includes a missing key, since optInt then also returns 0.
		int decimals=chartOptions.optInt(decimalKey);
		if(decimals==0)
			chartOptions.remove(decimalKey);
	}
}
