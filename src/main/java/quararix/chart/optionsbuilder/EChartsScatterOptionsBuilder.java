/*
 * Builds ECharts scatter and bubble chart options from tabular chart data. processSeries sets a
 * temporary "splitData" flag while the base series processing runs. processParallelSeries and
 * processNoParallelSeries read that flag to either split rows per series name or merge them into
 * one dataset, then build one series per Y or secondary-Y field. processSeriesItemOptions does one
 * of two things: for small data it appends bubble-size and name values to each point's value
 * array, and above a row threshold it flattens points to plain arrays. processSpecialSeriesAttr
 * then scans index 2 of those arrays to build a hidden visualMap that scales symbol sizes.
 */
package quararix.chart.optionsbuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.data.DataFormat;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.ChartField;
import quararix.chart.define.EChartsChartTypeEnum;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class EChartsScatterOptionsBuilder extends EChartsOptionsBuilder
{
    /** 是否气泡属性字段。 */
    protected static final String ISBUBBLE = "isBubble";

    @Override
    public boolean accept(String chartType)
    {
        // Matches only the exact string of the SCATTER constant; a null chartType yields false.
        return EChartsChartTypeEnum.SCATTER.toString().equals(chartType);
    }

    @Override
    protected void processSeries(JSONObject chartOptions, BaseChartData data, ChartDefine chartDefine,
            Map<AxisTypeEnum, List<Integer>> fieldIndexs)
    {
        boolean splitData = hasParallelSeries(fieldIndexs);
        // The flag travels inside chartOptions so the overridden series methods can read it during
        // the super call; it is removed afterwards so it does not reach the emitted options.
        chartOptions.put("splitData", splitData);
        
        super.processSeries(chartOptions, data, chartDefine, fieldIndexs);
        
        chartOptions.remove("splitData");
    }

    @Override
    protected JSONObject buildSeriesDataItem(Integer yfieldIndex, List<ChartCellData> rowData, int rowIndex,
            List<ChartDataField> columns, Map<AxisTypeEnum, List<Integer>> fieldIndexMap, JSONObject chartOptions)
    {
        // Delegates to the seven-argument overload of the base class, always passing true as the
        // last argument.
        return buildSeriesDataItem(yfieldIndex, rowData, rowIndex, columns, fieldIndexMap, chartOptions, true);
    }

    @Override
    protected void processSeriesItemOptions(JSONObject chartOptions, BaseChartData data, JSONObject seriesObj,
            ChartField chartField)
    {
        super.processSeriesItemOptions(chartOptions, data, seriesObj, chartField);
        
        int rowLength = data.getData().size();
        JSONObject chartEx = chartOptions.optJSONObject("chartex");
        // Defaults to 2000 when chartex or its largeThreshold is absent; with the default, 2000
        // rows take the large branch and 1999 rows do not.
        int largeThreshold = (null!=chartEx ? chartEx.optInt("largeThreshold", 2000) : 2000);
        boolean islarge = rowLength >= largeThreshold;
        if(!islarge)
        {
            // The series option under this key holds the column id of the size field. The series
            // becomes a bubble series only when a column with that id exists, and the key is then
            // dropped from the series JSON.
            String key = "quararixSymbolSize";
            int zfieldIndex = -1,nameFieldIndex=-1;
            
            Map<String,Object> seriesOption = chartField.getSeriesOptions();
            if(seriesOption != null && seriesOption.size()>0 && seriesOption.containsKey(key))
            {
                  // 尺寸字段对应的id
                  Object value = seriesOption.get(key);
                  String columnId =  null==value ? null : value.toString();
                  
                  if( data.getColumn(columnId) != null){
                      
                      zfieldIndex = data.getColumnIndexById(columnId);
                      seriesObj.put(ISBUBBLE, true);
                      seriesObj.put("bubbleName", data.getColumn(columnId).getAlias());
                      seriesObj.put("bubbleFieldFormat", JSONObject.fromBean(data.getColumn(columnId).getDataFormat()));
                      
                      // 删除多余属性
                      seriesObj.remove(key);
                  }
            
            }
            
            // Requires chartDatas.fieldList to be present. Only the first field whose axisType is
            // NAME (case-insensitive) is used because of the break.
            JSONArray fieldArray = chartOptions.optJSONObject("chartDatas").getJSONArray("fieldList");
            for(int i=0;i<fieldArray.length();i++)
            {
                JSONObject obj = fieldArray.getJSONObject(i);
                
                if(AxisTypeEnum.NAME.toString().equalsIgnoreCase(obj.optString("axisType")))
                {
                    String columnId =  obj.optString("id");
                    nameFieldIndex = data.getColumnIndexById(columnId);
                    seriesObj.put("hasName", true);
                    break;
                }
            }
            
            // With neither a size nor a name column, the point data is left exactly as built.
            if(zfieldIndex==-1 && nameFieldIndex==-1)
                return;
            
            JSONArray datas = seriesObj.optJSONArray("data");
            if(null != datas)
            {
                // The i-th data item is paired with row i of data when reading the size and name
                // cells.
                for(int i=0;i<datas.length();i++)
                {
                    JSONObject dataItem = datas.getJSONObject(i); 
                    JSONArray values = dataItem.optJSONArray("value");
                    
                    if(values != null)
                    {
                        // The size is appended before the name, so [x, y] becomes [x, y, size,
                        // name]; this keeps the size at index 2, the dimension
                        // processSpecialSeriesAttr reads. With only a name, [x, y, name] puts the
                        // name at index 2, where it fails numeric parsing and is ignored for the
                        // visualMap.
                        if(zfieldIndex!=-1)
                        {
                            ChartCellData zcellData = data.getCellData(i, zfieldIndex);
                            DataFormat zdataFormat= ((ChartDataField)data.getFields().get(zfieldIndex)).getDataFormat();
                            // The formatted value goes into value and the cell's display text into
                            // the parallel displayValue array, which must already exist on the
                            // item.
                            Object zv = getCellValue(zcellData, zdataFormat);
                            Object xv = zcellData.getDisplayValue();
                            values.put(zv);
                        
                            JSONArray displayValues = dataItem.optJSONArray("displayValue");
                            displayValues.put(xv);
                          
                            dataItem.put("value", values);
                            dataItem.put("displayValue", displayValues);                                                       
                        }
                        
                        if(nameFieldIndex!=-1)
                        {
                            ChartCellData nameCellData = data.getCellData(i, nameFieldIndex);
                            Object zv = nameCellData.getDisplayValue();
                            values.put(zv);
                          dataItem.put("value", values);
                        }
                    }
                    
                }
            }
            
            return;
        }
        
        // 大数据量处理：去掉data中除value外的属性，改成简单数组形式，并设置large为true
        seriesObj.put("large", true);
        
        // Large branch: each point object is replaced by its bare value array, dropping
        // rawRowIndex, displayValue and any other keys. No size or name values are appended here.
        JSONArray simpleData = new JSONArray();
        JSONArray seriesData = seriesObj.optJSONArray("data");
        for(int i=0;i<seriesData.length();i++)
        {
            JSONObject dataItem = seriesData.optJSONObject(i);
            JSONArray values = dataItem.optJSONArray("value");
            
            simpleData.put(values);
        }
        seriesObj.put("data", simpleData);
    }

    @Override
    protected void processSpecialSeriesAttr(JSONObject chartOptions, BaseChartData data,
            ChartDefine chartDefine, List<JSONObject> series)
    {
        // 增加 visualMap 设置
        Double min=null, max=null;
        // Positions, within series, of the series flagged as bubbles.
        List<Integer> seriesIndexs = new ArrayList<Integer>(); 
        int dimension = 2; // 气泡尺寸值在value数组中的位置
        for(int i=0;i<series.size();i++)
        {
            JSONObject seriesObj = series.get(i);
            boolean islarge = seriesObj.optBoolean("large", false);
            JSONArray seriesData = seriesObj.optJSONArray("data");
            
            if(seriesObj.optBoolean(ISBUBBLE,false))
            {
                seriesIndexs.add(i);
            }
            
            // Large series hold plain arrays, while other series hold objects with a value array,
            // so both shapes are handled.
            for(int j=0;j<seriesData.length();j++)
            {
                JSONArray values = null;
                if(islarge)
                {
                    values = seriesData.optJSONArray(j);
                }
                else
                {
                    JSONObject dataItem = seriesData.optJSONObject(j);
                    values = (null==dataItem ? null : dataItem.optJSONArray("value"));
                }
                
                if(values!=null && values.length()>dimension)
                {
                    Object value = values.opt(dimension);
                    if(value!=null)
                    {
                        try
                        {
                            // Min and max are taken across every series, not just bubble ones.
                            // Missing, null or non-numeric third values are skipped.
                            double val = Double.parseDouble(value.toString());
                            
                            if(min==null || min>val)
                                min = val;
                            if(max==null || max<val)
                                max = val;
                        }
                        catch(Exception ex)
                        {
                            // 非数值忽略
                        }
                    }
                }
            }
        }
        
        // No numeric third value anywhere means no visualMap is emitted.
        if(min==null || max==null)
            return;
        
        JSONArray vmap = new JSONArray();
        
        JSONArray symbolSize = new JSONArray();
        // ECharts interpolates sizes between 10 and 50 over min..max; for example, with min 5 and
        // max 25, a value of 15 gets size 30.
        symbolSize.put(10);
        symbolSize.put(50);
        JSONObject inRange = new JSONObject();
        inRange.put("symbolSize", symbolSize);
        
        JSONObject vobj = new JSONObject();
        // show false keeps the visual mapping without drawing a visualMap control.
        vobj.put("show", false);
        vobj.put("dimension", dimension);
        vobj.put("min", min);
        vobj.put("max", max);
        vobj.put("precision", 0.01);
        vobj.put("inRange", inRange);
        // seriesIndex is set only when the bubble count differs from the series count; when every
        // series is a bubble, it is omitted so the mapping applies to all series.
        if(seriesIndexs.size() != series.size())
            vobj.put("seriesIndex", seriesIndexs);
        
        vmap.put(vobj);
        
        chartOptions.put("visualMap", vmap);
    }
    
    /**
     * Creates one series per Y field, then per secondary-Y field, in index order. srcData is then
     * overwritten with all rows consumed, concatenated in series order.
     */
    protected List<JSONObject> processNoParallelSeries(JSONObject chartOptions, BaseChartData srcData,
            List<ChartDataField> dataFields,
            Map<String, BaseChartData> datas, ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs)
    {
        List<List<ChartCellData>> newData = new ArrayList<List<ChartCellData>>();
        List<JSONObject> series = new ArrayList<JSONObject>();
        
        List<Integer> yfieldIndexs = fieldIndexs.get(AxisTypeEnum.YAXIS);
        List<Integer> rightYFieldIndexs = fieldIndexs.get(AxisTypeEnum.SYAXIS);
        boolean hasYField = yfieldIndexs != null && yfieldIndexs.size()>0;
        boolean hasRightYField = rightYFieldIndexs != null && rightYFieldIndexs.size()>0;
        
        if(hasYField || hasRightYField)
        {
            String chartType = chartDefine.getChartType();
            List<ChartField> fields = chartDefine.getChartFields();
            List<Integer> allYFieldIndexs = new ArrayList<Integer>();
            
            if(hasYField)
            {
                allYFieldIndexs.addAll(yfieldIndexs);
            }
            if(hasRightYField)
            {
                allYFieldIndexs.addAll(rightYFieldIndexs);
            }
            
            // Takes the text after the first underscore; with no underscore, indexOf returns -1
            // and the whole chart type is used.
            String mainType = chartType.substring(chartType.indexOf("_") + 1);
            // rawRowIndex is shared across series and never reset. With two fields of three rows
            // each, the second series' points get 3, 4 and 5, matching their positions in the
            // concatenated newData.
            int rawRowIndex = 0;
            for(int yi=0;yi<allYFieldIndexs.size();yi++)
            {
                int index = allYFieldIndexs.get(yi);
                JSONObject seriesO = new JSONObject();
                
                ChartDataField cdf = dataFields.get(index);
                // Resolves the chart-level field definition whose seriesOptions feed item options,
                // markPoint and markLine.
                ChartField cf = this.getChartField(fields, cdf, chartOptions);
                
                String seriesName = cdf.getAlias();
                seriesO.put("name", seriesName);
                seriesO.put("realName", cdf.getRealName());
                seriesO.put("fieldFormat", JSONObject.fromBean(cdf.getDataFormat()));
                
                List<JSONObject> sdata = new ArrayList<JSONObject>();
                // rowIndex restarts per series and counts only rows for which buildSeriesDataItem
                // returned an item.
                int rowIndex = 0;
                // Uses the dataset keyed by the series alias only when splitting is on and no
                // merged (null-key) dataset exists; otherwise it uses the merged dataset.
                BaseChartData data = (chartOptions.optBoolean("splitData") && !datas.containsKey(null) ? datas.get(seriesName) : datas.get(null));
                for(int i=0;i<data.getData().size();i++)
                {
                    List<ChartCellData> row = data.getData().get(i);
                    // Every row is recorded, including rows that produce no item, so rawRowIndex
                    // stays aligned with newData.
                    newData.add(row);
                    
                    JSONObject item = buildSeriesDataItem(index, row, rowIndex, dataFields, fieldIndexs, chartOptions);
                    if(item != null)
                    {
                        item.put("rawRowIndex", rawRowIndex);
                        sdata.add(item);
                        
                        rowIndex++;
                    }
                    rawRowIndex++;
                }
                seriesO.put("data", sdata);
                // The series type is the derived mainType rather than the full chart type string.
                seriesO.put("type", mainType);
                
                // 单个系列的其他属性，如颜色
                processSeriesItemOptions(chartOptions, data, seriesO, cf);
                
                // 堆积属性
                setStackAttrForSeries(chartOptions, seriesO);
                
                // globalSeriesSetting 全局设置 markPoint 属性
                setMarkPointAttrForGlobalSeries(chartOptions);
                // 将自定义的字段级别属性 markPoint 覆盖到系列数据上
                setMarkPointAttrForSeries(seriesO, cf.getSeriesOptions());
                
                // globalSeriesSetting 全局设置 markline 属性
                if(chartOptions.has("globalSeriesSetting"))
                    setMarkLineAttrForGlobalSeries(chartOptions);
                // 参照线数据
                setMarkLineAttrForSeries(chartOptions, data, chartDefine, fieldIndexs, seriesO, cf);
                
                // The series is added only after item options, stack, markPoint and markLine
                // settings are applied to it.
                series.add(seriesO);
            }
        }
        
        // Replacing srcData is what makes later lookups by rawRowIndex hit the right row.
        srcData.setData(newData);
        
        return series;
    }
    
    @Override
    protected List<JSONObject> processParallelSeries(JSONObject chartOptions, BaseChartData data,
            ChartDefine chartDefine, Map<AxisTypeEnum, List<Integer>> fieldIndexs)
    {
        // Split mode groups rows into per-series-name datasets through splitData. Otherwise all
        // rows are merged into one dataset.
        if(chartOptions.optBoolean("splitData"))
        {
            Map<String, BaseChartData> m = splitData(chartDefine, data, fieldIndexs);
            return processNoParallelSeries(chartOptions, data, data.getFields(), m, chartDefine, fieldIndexs);
        }
        else
        {
            // 合并所有数据，统一处理
            data = mergeData(false, chartDefine, data, fieldIndexs);
            Map<String, BaseChartData> m = new HashMap<String, BaseChartData>();
            // The null key is the marker processNoParallelSeries checks to use this single merged
            // dataset for every series.
            m.put(null, data);
            return processNoParallelSeries(chartOptions, data, data.getFields(), m, chartDefine, fieldIndexs);
        }
    }

}
