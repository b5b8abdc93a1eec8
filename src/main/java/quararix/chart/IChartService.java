package quararix.chart;

import java.io.IOException;
import java.util.List;

import javax.xml.transform.sax.TransformerHandler;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartRowData;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.IChartDefineFactory;
import quararix.chart.optionsbuilder.IChartOptionsBuilderFactory;

/**
 * 图表服务接口
 */
public interface IChartService {
    /**
     * 获取文件夹内图表清单 
     * @param folderId 文件夹ID
     * @return 文件夹内图表清单 
     */
    public List<String> getChartIdList(String folderId);

    /**
     * 新建一个图表的BO
     * @return ChartBO的唯一标识
     */
    public String createChartBO();
    
    /**
     * 新建一个图表的BO
     * @param chartId 图表ID
     * @return ChartBO的唯一标识
     */
    public String createChartBO(String chartId);

    /**
     * 新建一个图表的BO
     * @param chartDefine chartDefine定义类
     * @return ChartBO的唯一标识
     */
    public String createChartBO(ChartDefine chartDefine);
    
    /**
     * 根据id或者唯一标识获取图表操作BO
     * @param chartClientId 图表id或者唯一标识
     * @return 图表操作BO
     */
    public IChartBO getChartBO(String chartClientId);
    
    /**
     * 根据chartId获取所有配置项，对Smartbi图表只需要用ChartId获取其DefaultDataSet来动态运行输出。
     * @param chartType 图表类型
     * @return chart定义类
     */
    public ChartDefine creatChartDefine(String chartType);

    /**
     * 删除图表BO
     * @param chartClientId 图表id或者唯一标识
     */
    public void deleteChartBO(String chartClientId);

    /**
     * 注册图表渲染器
     * @param chartOptionsBuilderFactory 图表options渲染器
     * @param chartDefineFactory 图表定义类生成器
     * @param chartJsPaths js路径
     */
    public void registerChart(IChartOptionsBuilderFactory chartOptionsBuilderFactory,
                              IChartDefineFactory chartDefineFactory, List<String> chartJsPaths);

    /**
     * 设置服务器生成图片的URL路径，如http://localhost:80/images/chart/getImageResource.action
     * @param imageServerUrl 服务器生成图片的URL路径
     */
    public void setImageServerUrl(String imageServerUrl);


    /**
     * 导出图表
     * @param folderId 文件夹节点id
     * @param hd 生成xml
     */
    public void exportCharts(String folderId, TransformerHandler hd) throws SAXException;

    /**
     * 导入图表
     * @param chartsElem 某个"CHARTS"的XML节点
     */
    public void importCharts(Element chartsElem);
    
    /**
     * 获取图表数据集,如图表已有基本的图表数据，则直接返回;否则，利用默认的数据集，填入图表绑定的字段，生成JchartData，并返回
     * @param chartClientId 图表的client_id
     * @return JChartData
     */
    public BaseChartData getChartData(String chartClientId);
    
    /**
     * 根据行ID获取图表中该行的数据
     * @param chartClientId 图表的client_id
     * @param index 行ID
     * @return 图表数据
     */
    public ChartRowData getRowDataByIndex(String chartClientId, int index);

    /**
     * 获取文件夹内的图表定义清单
     * @param folderId 图表文件夹ID
     * @return chart定义类list<chart>
     */
    public List<ChartDefine> getChartList(String folderId);

    /**
     * 获取图表颜色设置清单
     * @param folderId 图表颜色设置文件夹ID
     * @return 图表颜色设置清单
     */
    public List<String> getChartColorsIdList(String folderId);

    /**
     * 获取地图区间颜色文件夹内图表清单
     * @param folderId 地图区间颜色文件夹ID
     * @return 地图区间颜色清单
     */
    public List<String> getMapIntervalColorsIdList(String folderId);
    
    /**
     * 根据chartTypeId获取所有配置项，对Smartbi图表如果不存在或者不正确都可以从这里获取有一个默认值
     * @param chartTypeId Smartbi图表的定义ID
     * @return chart定义类
     */
    public ChartDefine creatDefaultChartDefine(String chartTypeId);
    
    /**
     * 删除文件夹内图表
     * @param folderId 文件夹id或者唯一标识
     */
    public void deleteCharts(String folderId);
    
    /**
     * 根据图表主题id,返回主题内容
     * @param themeId 图表主题id
     * @return 主题内容
     * @throws IOException 
     */
    public String getChartTheme(String themeId) throws IOException ;
    
    /**
     * 获取图表主题清单
     * @param folderId 图表主题文件夹ID
     * @return 图表主题清单
     */
    public List<String> getChartThemesIdList(String folderId);
    
    /**
     * 根据configId获取地图的json内容，只适用于内置的地图
     * @param configId 地图请求的configId,quararix.china.*或者bi_*（*表示地图名称，例如bi_china）
     * @return 相应地图的geo json数据
     */
    public String getChartMap(String configId) throws IOException;

    /**
     * 根据图表id获取图表的base64编码
     * @param chartType 图表类型
     * @param demoOption 图表示例options
     * @return String base64
     */
    public String getImageBase64( String chartType, String demoOption) throws Exception;
    
}
