/*
 * Builds dual-Y combination chart options and sizes the primary and secondary axes separately.
 * buildYAxis computes extremes for both axes and hands them together to the trend line builder. It
 * then recomputes any axis whose two bounds were not both user-set. buildSeries regroups stacked
 * 2D output into one stacked dataset plus a line set. adjustDualyYMaxMin, when enabled through
 * chartex, rescales one axis from the other. Both axes then share one min-to-max proportion, so
 * their zero lines meet, with getfiveValue rounding bounds outward.
 */
package quararix.chart.optionsbuilder;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.chart.data.BaseChartData;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.ChartField;
import quararix.chart.define.ChartTypeEnum;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.util.StringUtil;

/**
 * 双Y轴混合图Option构造类
 * @category ChartOptionsBuilder
 *
 */
public class DualYCombinationOptionsBuilder extends CombinationOptionsBuilder {
	
	@Override
	public boolean accept(String chartType) {
		if(ChartTypeEnum.DUALYCOMBINATION.toString().equals(chartType)){
			return true;
		}
		return false;
	}

	/**
	 * 双Y轴图，主轴和辅轴分别计算最小最大值，并构造趋势线。
	 * 
	 * @param chartOptions
	 * @param data
	 * @param chartDefine
	 */
	@Override
	protected void buildYAxis(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine) {
		JSONObject valueObj = buildAxisExtremes(AxisTypeEnum.YAXIS, chartOptions.optJSONObject("chart"), data, chartDefine);
		JSONObject svalueObj = buildAxisExtremes(AxisTypeEnum.SYAXIS, chartOptions.optJSONObject("chart"), data, chartDefine);
		
        // Secondary bounds go under their own keys (smin, smax, isSMinSetting, isSMaxSetting), so
        // one object carries both axes into buildTrendLines.
        JSONObject result = new JSONObject();
        result.put("min", valueObj.optString("min"));
        result.put("max", valueObj.optString("max"));
        result.put("isMinSetting", valueObj.optString("isMinSetting"));
        result.put("isMaxSetting", valueObj.optString("isMaxSetting"));
        
        result.put("smin", svalueObj.optString("min"));
        result.put("smax", svalueObj.optString("max"));
        result.put("isSMinSetting", svalueObj.optString("isMinSetting"));
        result.put("isSMaxSetting", svalueObj.optString("isMaxSetting"));
        
        buildTrendLines(chartOptions.optJSONObject("trendLines"), data, chartDefine, result);
        boolean isMinSetting = valueObj.optBoolean("isMinSetting");
        boolean isMaxSetting = valueObj.optBoolean("isMaxSetting");
        boolean isSMinSetting = svalueObj.optBoolean("isMinSetting");
        boolean isSMaxSetting = svalueObj.optBoolean("isMaxSetting");
        // An axis is recomputed against the trend lines when either of its bounds was not
        // user-set. An axis with both bounds set keeps them.
        if(!isMinSetting || !isMaxSetting)
        	reBuildAxisExtremes(AxisTypeEnum.YAXIS, chartOptions.optJSONObject("chart"),chartOptions.optJSONObject("trendLines"), valueObj);
        if(!isSMinSetting || !isSMaxSetting)
        	reBuildAxisExtremes(AxisTypeEnum.SYAXIS, chartOptions.optJSONObject("chart"),chartOptions.optJSONObject("trendLines"), svalueObj);
	}
	
	@Override
	protected void attachOtherSeriesOptions(JSONObject seriesO,ChartField cf) {
		super.attachOtherSeriesOptions(seriesO, cf);
		// Only secondary-axis fields get parentYAxis "S"; primary fields get no such key.
		if(cf.getAxisType().equals(AxisTypeEnum.SYAXIS))
			seriesO.put("parentYAxis", "S");
	
	}
	
	@Override
	protected void buildSeries(JSONObject chartOptions, BaseChartData data,ChartDefine chartDefine) {
		super.buildSeries(chartOptions, data, chartDefine);
		
		JSONObject chartEx = chartOptions.optJSONObject("chartex");
		String isStacked = chartEx.optString("isStacked");
		String is3D = chartEx.optString("is3D");
		// Applies only to stacked ("1") non-3D charts. Series rendered as line, in any letter
		// case, move to lineset. All others are wrapped as dataset: [{dataset: [...]}], and order
		// is kept within each group.
		if ("1".equals(isStacked)&&!"1".equals(is3D)) {
			JSONArray dataSet = new JSONArray();
			JSONArray lineSet = new JSONArray();
			JSONArray series = chartOptions.optJSONArray("dataset");
			if (series == null)
				return;
			int len = series.length();
			for (int i = 0; i < len; i++) {
				JSONObject currSeries = series.optJSONObject(i);
				String renderAs = currSeries.optString("renderAs");
				if ("line".equalsIgnoreCase(renderAs))
					lineSet.put(currSeries);
				else
					dataSet.put(currSeries);
			}
			JSONArray parentDataSet = new JSONArray();
			JSONObject dataSetObj = new JSONObject();
			dataSetObj.put("dataset", dataSet);
			parentDataSet.put(dataSetObj);
			chartOptions.put("dataset", parentDataSet);
			chartOptions.put("lineset", lineSet);
		}
	}
	/**
	 * For a magnitude that is not already a multiple of 5, returns the multiple of 5 just above
	 * its ceiling, with the sign kept. Magnitudes below 1 are scaled by 100 first and back
	 * afterwards, e.g. 12.3 → 13 → 15 and 0.123 → 12.3 → 15 → 0.15.
	 */
	protected double getfiveValue2(double realValue)
	{
		if(realValue==0)
		{
			return realValue;
		}
		double result=0;
		boolean less1=false;
		double baseNum=100;
		int isZheng=1;  //正负
		if(realValue<0)
		{
			realValue=-realValue;
			isZheng=-isZheng;
		}
		if(realValue<1)
		{
			realValue=realValue*baseNum;
			less1=true;
		}
		if(realValue%5==0)
		{
			return 0;
		}
		realValue=Double.parseDouble((new BigDecimal(realValue)).setScale(0,BigDecimal.ROUND_CEILING).toString());
		result=(Math.floor(realValue/5)+1)*5;
		return (less1)? isZheng*result/baseNum:isZheng*result;
	}
	
	/**
	 * Pads the magnitude by 10%, takes the ceiling and returns the multiple of 4 just above it,
	 * with the sign kept. Magnitudes below 1 are scaled by 10000 first and back afterwards, e.g. 7
	 * → 7.7 → 8 → 12, -95 → 104.5 → 105 → -108, and 0.0015 → about 16.5 → 17 → 20 → 0.002.
	 */
	protected double getfiveValue(double realValue)
	{
		if(realValue==0)
		{
			return realValue;
		}
		double result=0;
		boolean less1=false;
		double baseNum=10000;
		int isZheng=1;  //正负
		if(realValue<0)
		{
			realValue=-realValue;
			isZheng=-isZheng;
		}
		if(realValue<1)
		{
			realValue=realValue*baseNum;
			less1=true;
		}
		realValue=realValue*1.1;
		realValue=Double.parseDouble((new BigDecimal(realValue)).setScale(0,BigDecimal.ROUND_CEILING).toString());
		result=(Math.floor(realValue/4)+1)*4;
		return (less1)? isZheng*result/baseNum:isZheng*result;
	}
	
	/**
	 * 
	 * 重新确定主辅轴的最小最大值，本函数为双Y轴做的判断
	 * @param chartOptions
	 * @param data
	 * @param chartEx
	 * @param fieldIndexs
	 * @param chart
	 */
	@Override
	protected void  adjustDualyYMaxMin(JSONObject chartOptions,BaseChartData data,JSONObject chartEx,Map<AxisTypeEnum,List<Integer>> fieldIndexs,JSONObject chart)
	{
		boolean adjustDualyYMaxMin = false;
		// Runs only when chartex has adjustDualyYMaxMin equal to "1"; otherwise chart keeps
		// whatever bounds it had.
		adjustDualyYMaxMin = chartEx.has("adjustDualyYMaxMin")&& chartEx.getString("adjustDualyYMaxMin").equals("1");
		
		// These flags mark bounds taken from user settings, which are used as they are rather than
		// rounded through getfiveValue.
		boolean isLSetMax = false;	//是否设置左Y轴最大值
		boolean isLSetMin = false;	//是否设置左Y轴最小值	
		boolean isRSetMax = false;		//是否设置右Y轴最大值
		boolean isRSetMin = false;		//是否设置右Y轴最小值	
		
		if (adjustDualyYMaxMin) { 
			List<Integer> lfields = fieldIndexs.get(AxisTypeEnum.YAXIS);
			List<Integer> rfields = fieldIndexs.get(AxisTypeEnum.SYAXIS);
			double laxisMax=0,laxisMin=0;
			double raxisMax=0,raxisMin=0;
			// Each axis with fields starts from its data extremes widened to include zero, and an
			// axis without fields stays at 0..0. A user bound can only widen this: a data max of
			// 80 with PYAxisMaxValue 100 gives 100, while with 50 it stays 80.
			if(lfields!=null){ 
				JSONObject lmaxMinValue =  getMaxMinValue(lfields, data);
				if(lmaxMinValue.has("max") && lmaxMinValue.has("min")){
					laxisMax = lmaxMinValue.getDouble("max");
					laxisMin = lmaxMinValue.getDouble("min");
					laxisMin = laxisMin>0?0:laxisMin;
					laxisMax = laxisMax>0?laxisMax:0;
				}
				if(chart.has("PYAxisMaxValue")){
					double lsetMax = chart.getDouble("PYAxisMaxValue");
					laxisMax = laxisMax > lsetMax ? laxisMax : lsetMax;
					isLSetMax=true;
				}
				if(chart.has("PYAxisMinValue")){
					double lsetMin = chart.getDouble("PYAxisMinValue");
					laxisMin = laxisMin > lsetMin ?lsetMin : laxisMin;
					isLSetMin=true;
				}
			}
			
			if(rfields!=null){
				JSONObject rmaxMinValue =  getMaxMinValue(rfields, data);
				if(rmaxMinValue.has("max") && rmaxMinValue.has("min")){		
					raxisMax = rmaxMinValue.getDouble("max");
					raxisMin = rmaxMinValue.getDouble("min");
					raxisMin = raxisMin>0?0:raxisMin;
					raxisMax = raxisMax>0?raxisMax:0;
				}
				if(chart.has("SYAxisMaxValue")){
					double rsetMax = chart.getDouble("SYAxisMaxValue");
					raxisMax = raxisMax > rsetMax ? raxisMax : rsetMax;
					isRSetMax=true;
				}
				if(chart.has("SYAxisMinValue")){
					double rsetMin = chart.getDouble("SYAxisMinValue");
					raxisMin = raxisMin > rsetMin ?rsetMin : raxisMin;
					isRSetMin=true;
				}
			}
			// When both axes are all non-negative, or both all non-positive, zero is already at
			// the same end of each, so chart is left unchanged.
			if((laxisMax>0 &&  raxisMax>0 && laxisMin==0 && raxisMin==0) ||
			   (laxisMax==0 && raxisMax==0 && laxisMin<0 && raxisMin<0)){
				return;   //所有Y值均为正数或者都是负数时，不做调整
			}
			
			/*** 当两组数中相同的符号数值相差过大的时候会造成第二组曲线的平线或趋于平线，
			 *   为了避免这种情况，先把绝对值小于0.1的最大值、最小值调整为±0.1				***/
			raxisMin = 0>raxisMin && raxisMin>-0.1 ? -0.1:raxisMin;   //最小值至少取-0.1
			raxisMax = 0<raxisMax && raxisMax<0.1 ? 0.1:raxisMax;	//最大值至少取0.1
			laxisMin = 0>laxisMin && laxisMin>-0.1 ? -0.1:laxisMin;   //最小值至少取-0.1
			laxisMax = 0<laxisMax && laxisMax<0.1 ? 0.1:laxisMax;	//最大值至少取0.1
			
			// Here both axes span zero. When one range encloses the other, the left bounds are
			// rounded and the right becomes the left scaled by a rate. Take left [-7, 95] and
			// right [-2, 10]. The left rounds to [-12, 108]. The rate is max(-2/-12, 1.1×10/108),
			// rounded up to 0.1667. The right becomes about [-2.0004, 18.0036] and is stored as
			// [-2, 18].
			if(laxisMin*laxisMax<0 && raxisMax*raxisMin<0){  //Y轴的值出现正负数
				if((laxisMin<raxisMin && laxisMax>raxisMax) || (laxisMin>raxisMin && laxisMax<raxisMax) ){ //双轴范围大小不一致
					if(laxisMin<raxisMin && laxisMax>raxisMax){ //左Y轴最大最小值范围比右Y轴大 
						laxisMin = isLSetMin? laxisMin:getfiveValue(laxisMin);
						laxisMax = isLSetMax ? laxisMax:getfiveValue(laxisMax);
						double rateMin = raxisMin/laxisMin;
						double rateMax = raxisMax/laxisMax;
						rateMax = rateMax*1.1;
						double rate = rateMax>rateMin? rateMax:rateMin;
						rate=Double.parseDouble((new BigDecimal(rate)).setScale(4,BigDecimal.ROUND_UP).toString());
						raxisMin = laxisMin*rate;
						raxisMax = laxisMax*rate;
					}else{
						// When the right range encloses the left, the rate is the smaller of the
						// min ratio and 0.9 times the max ratio. The right bounds are the left
						// ones divided by it.
						laxisMin = isLSetMin? laxisMin:getfiveValue(laxisMin);
						laxisMax = isLSetMax ? laxisMax:getfiveValue(laxisMax);
						double rateMin = laxisMin/raxisMin;
						double rateMax = laxisMax/raxisMax;
						rateMax = rateMax*0.9;
						double rate = rateMax<rateMin? rateMax:rateMin;
						rate=Double.parseDouble((new BigDecimal(rate)).setScale(4,BigDecimal.ROUND_UP).toString());
						raxisMin = laxisMin/rate;
						raxisMax = laxisMax/rate;
					}
					
				}else if(laxisMax<raxisMax){
					laxisMax = isLSetMax ? laxisMax:getfiveValue(laxisMax);
					laxisMin = isLSetMin? laxisMin:getfiveValue(laxisMin);
					
					double rateMax = raxisMax/laxisMax;
					rateMax = rateMax*1.1;
					double rate =Double.parseDouble((new BigDecimal(rateMax)).setScale(4,BigDecimal.ROUND_UP).toString());
					
					raxisMin = laxisMin*rate;
					raxisMax = laxisMax*rate;
				}else{	 
					laxisMax = isLSetMax ? laxisMax:getfiveValue(laxisMax);
					laxisMin = isLSetMin ? laxisMin:getfiveValue(laxisMin);
					double rateMax = laxisMin/raxisMin;
					rateMax = rateMax*0.9;
					double rate =Double.parseDouble((new BigDecimal(rateMax)).setScale(4,BigDecimal.ROUND_UP).toString());
					
					
					raxisMin = laxisMin/rate;
					raxisMax = laxisMax/rate;
				}
			}else if((laxisMax*laxisMin==0 && raxisMin*raxisMax<0) || (raxisMin*raxisMax==0 && laxisMax*laxisMin<0)){ // Y轴一侧为0
				if(laxisMax*laxisMin==0){   //左轴的值全为0.也在这里
					
					double rateMax =1;//轴刻度的比例
					raxisMax = isRSetMax?raxisMax:getfiveValue(raxisMax);
					raxisMin = isRSetMin?raxisMin:getfiveValue(raxisMin);
					if(laxisMin==0){ //只有左最大值的情况
						rateMax = laxisMax/raxisMax;
					}else{ //只有左最小值的情况
						rateMax = laxisMin/raxisMin;
					}
					rateMax = rateMax*1.1;
					double rate =Double.parseDouble((new BigDecimal(rateMax)).setScale(4,BigDecimal.ROUND_UP).toString());
					
					laxisMax = raxisMax*rate;
					laxisMin = raxisMin*rate;
				}else{	//另一侧全为0
					double rateMax = 1;
					laxisMax = isLSetMax ? laxisMax:getfiveValue(laxisMax);
					laxisMin = isLSetMin ? laxisMin:getfiveValue(laxisMin);
					if(raxisMin==0){  //只有右最大值的情况
						rateMax = raxisMax/laxisMax;
					}else{	//只有右最小值的情况
						rateMax = raxisMin/laxisMin;
					}
					rateMax = rateMax*1.1;
					double rate =Double.parseDouble((new BigDecimal(rateMax)).setScale(4,BigDecimal.ROUND_UP).toString());
					
					raxisMax = laxisMax*rate;
					raxisMin = laxisMin*rate;
				}
			}else if((laxisMax>0 && laxisMin==0 && raxisMax==0 && raxisMin<0) ||(raxisMax>0 && raxisMin==0 && laxisMax==0&& laxisMin<0)){  //一侧有正值，一侧有负值
				if(laxisMax>0){
					laxisMax = isLSetMax ? laxisMax:getfiveValue(laxisMax);
					raxisMin = isRSetMin ? raxisMin:getfiveValue(raxisMin);
					
					double rateMax = laxisMax/(-raxisMin);//轴刻度的比例
					double rate =Double.parseDouble((new BigDecimal(rateMax)).setScale(4,BigDecimal.ROUND_UP).toString());
					
					laxisMin = rate*raxisMin;
					raxisMax = laxisMax/rate;
				}else{
					laxisMin = isLSetMin ? laxisMin:getfiveValue(laxisMin);
					raxisMax = isRSetMax ? raxisMax:getfiveValue(raxisMax);
					
					double rateMax = (-laxisMin)/raxisMax;
					double rate =Double.parseDouble((new BigDecimal(rateMax)).setScale(4,BigDecimal.ROUND_UP).toString());
					
					laxisMax = raxisMax*rate;
					raxisMin = laxisMin/rate;
				}
			}	
			// All four bounds are written even when user-set, so a user bound the data exceeded is
			// replaced by the widened value. If no case above matched, the widened and clamped
			// values are written as they stand.
			chart.put("PYAxisMaxValue",parseDoubleScale(laxisMax));
			chart.put("PYAxisMinValue",parseDoubleScale(laxisMin));
			chart.put("SYAxisMaxValue",parseDoubleScale(raxisMax));
			chart.put("SYAxisMinValue",parseDoubleScale(raxisMin));
		}
	}
	
	/**
	 * 精度位数处理
	 * @param value
	 * @return
	 */
	private double parseDoubleScale(double value){
		 // Values within [-1, 1] keep four decimals and others become integers, both truncated
		 // toward zero, e.g. 18.0036 → 18 and -0.12345 → -0.1234.
		 int scale = 0;
	    //当值处于正负1之间时，保留小数点后四位，否则取整
		if(Math.abs(value)>=0 && Math.abs(value)<=1){
			 scale = 4;
		}
		try{
			return Double.parseDouble((new BigDecimal(value)).setScale(scale,BigDecimal.ROUND_DOWN).toString());
		}catch(java.lang.NumberFormatException e){
			Logger.getLogger(getClass()).error(StringUtil.getLanguageValue("Cannotbeconvertedtonumericvalue")+": " + value);
		    return 0;
		}
	}
}
