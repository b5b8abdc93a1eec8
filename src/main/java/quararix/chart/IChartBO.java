package quararix.chart;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartRowData;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.ChartField;
import net.sf.json.JSONObject;

/**
 * 图表的业务操作
 */
public interface IChartBO {
	/**
	 * 获取唯一标识，保证前台可操作同一个chartBO
	 * @return
	 */
	public String getClientId();
	
	/**
	 * 唯一标识
	 * @param clientId
	 */
	public void setClientId(String clientId);
	/**
	 * 保存
	 * @return
	 */
	public String save();

	/**
	 * 另存为等
	 * @param resId 另存到的资源ID
	 * @return
	 */
	public String saveAs(String resId);
	
	/**
	 * 保存为内部xml，不保存到数据库,xml中以file:开头的资源细节不保存图表的jsonOptions
	 * @param resId 另存到的资源ID
	 * @param saveMacroFlag 是否另存宏
	 * @return
	 */
	public String saveAsInner(String resId,boolean saveMacroFlag);

	/**
	 * 获得图表的设置信息
	 * @return
	 */
	public ChartDefine getChartDefine();

	/**
	 * 保存图表的设置信息
	 * @param define
	 */
	public void setChartDefine(ChartDefine define);

	/**
	 * Takes a chart id, whereas setChartDefine takes a ChartDefine already in memory.
	 */
	public void loadChartDefine(String chartId);
	
	/**
	 * 删除图表
	 */
	public void delete();

	/**
	 * 图形绑定的字段
	 * @param chartFields 字段
	 */
	public void setChartFields(List<ChartField> chartFields);

	/**
	 * 根据设置信息和数据获取图表的Options,图表图形打印时或只显示部分时用到该方法,传入rowData。
	 * @param rowData
	 * @return 图表的Options(Json)
	 */
	public String getChartOptions(BaseChartData rowData);

	/**
	 * 获取图表的Options
	 * @param rowData 数据
	 * @param width   图表宽
	 * @param height  图表高
	 * @return 图表的Options(Json)
	 */
	public String getChartOptions(BaseChartData rowData,int width,int height);

	/**
	 * 导出图表的svg
	 * @param rowData 数据
	 * @return svg
	 */
	public String getSvg(BaseChartData rowData) throws Exception;

	/**
	 * 导出图表的svg
	 * @param rowData 数据
	 * @param width 宽
	 * @param height 高
	 * @return svg
	 */
	public String getSvg(BaseChartData rowData,int width,int height) throws Exception;

	/**
	 * 导出图表的png图像文件
	 * @param rowData 数据
	 * @return png文件
	 */
	public ByteArrayOutputStream getPng(BaseChartData rowData) throws Exception;

	/**
	 * 导出图表的png图像文件
	 * @param rowData 数据
	 * @param width 宽
	 * @param height 高
	 * @return png文件
	 */
	public ByteArrayOutputStream getPng(BaseChartData rowData,int width, int height) throws Exception;

	/**
	 * 导出图表的jpg图像文件
	 * @param rowData 数据
	 * @return jpg文件
	 */
	public ByteArrayOutputStream getJpg(BaseChartData rowData) throws Exception;

	/**
	 * 导出图表的jpg图像文件
	 * @param rowData 数据
	 * @param width 宽
	 * @param height 高
	 * @return jpg文件
	 */
	public ByteArrayOutputStream getJpg(BaseChartData rowData,int width, int height) throws Exception;
	
	/**
	 * 导出图表的Image图像文件
	 * @param rowData 数据
	 * @return Image文件
	 */
	public BufferedImage getImage(BaseChartData rowData) throws Exception;

	/**
	 * 导出图表的Image图像文件
	 * @param rowData 数据
	 * @param width 宽
	 * @param height 高
	 * @return Image文件
	 */
	public BufferedImage getImage(BaseChartData rowData,int width, int height) throws Exception;
	
	/**
	 * 返回图表取到的数据
	 * @return 图表绑定的数据
	 */
	public BaseChartData getChartData();

	/**
	 * 设置图表的数据
	 * @param rowData 图表绑定的数据
	 */
	public void setChartData(BaseChartData rowData);
	
	/**
	 * 获取图表的行数据内容
	 * @param index 行id
	 * @return 图表的行数据
	 */
	public ChartRowData getRowDataByIndex(int index);

	/**
	 * 传入页面主题设置值
	 * @param jsonObject 页面主题设置值
	 */
	public void setPageThemeChartOptions(JSONObject jsonObject);
	/**
	 * 获取页面主题设置值
	 * @return
	 */
	public JSONObject getPageThemeChartOptions();
	/**
	 * 获取数据行数
	 * @param bStatic 是否静态，比如时间序列
	 * @param bGlobal 是否全数据量，包括分页之外的数据
	 * @return
	 */
	public int getChartDataRows(boolean bStatic, boolean bGlobal);
	
	/**
	 * 从页面获取图表全部Options,图表图形打印时用到该方法。
	 * @param rowData 数据
	 * @param width 宽
	 * @param height 高
	 * @return 获取到的图表options
	 */
	public String getChartOptionsFromView(BaseChartData rowData, int width, int height);
}
