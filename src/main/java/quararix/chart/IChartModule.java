package quararix.chart;

import java.util.List;

import quararix.chart.define.IChartDefineFactory;
import quararix.chart.optionsbuilder.IChartOptionsBuilderFactory;
import quararix.framework.IModule;

/**
 * 图表模块
 */
public interface IChartModule extends IModule {

	/**
	 * 注册图表js
	 * @param chartJsPaths js路径列表
	 * @param index  插入到列表的位置,为-1则追加到列表末尾
	 */
	public void registerChartJsPaths(List<String> chartJsPaths, int index) ;

    /**
     * 注册chartDefine工厂
     * @param chartDefineFactory chartDefine工厂
     */
    public void registerChartDefineFactory(IChartDefineFactory chartDefineFactory);

    /**
     * 注册cahrtOptionsBuild工厂
     * @param optionsBuilderFactory cahrtOptionsBuild工厂
     */
	public void registerChartOptionsBuilderFactory(IChartOptionsBuilderFactory optionsBuilderFactory);

}
