/*
 * Singleton chart module that holds three ordered registries (chart define factories, options
 * builder factories and chart script paths). The constructor seeds them with defaults, and the
 * register methods extend them. The DAO, catalog tree and metadata modules must be set through the
 * setters before activate runs, because activate calls them without null checks. activate wires
 * chart persistence classes and DAOs into the DAO module and the catalog tree, and postActivate
 * fills the scriptable object pool. The getters return the live lists, so changes made through
 * them alter the module's registries.
 */
package quararix.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import quararix.catalogtree.ICatalogTreeModule;
import quararix.chart.define.DefaultChartDefineFactory;
import quararix.chart.define.IChartDefineFactory;
import quararix.chart.export.pool.ScriptableObjectPool;
import quararix.chart.optionsbuilder.ChartOptionsBuilderFactory;
import quararix.chart.optionsbuilder.EChartsOptionsBuilderFactory;
import quararix.chart.optionsbuilder.IChartOptionsBuilderFactory;
import quararix.chart.repository.Chart;
import quararix.chart.repository.ChartColors;
import quararix.chart.repository.ChartDAO;
import quararix.chart.repository.ChartDAOFactory;
import quararix.chart.repository.ChartThemes;
import quararix.chart.repository.GeoMapArea;
import quararix.chart.repository.MapArea;
import quararix.chart.repository.MapIntervalColors;
import quararix.framework.IFramework;
import quararix.framework.IFrameworkAware;
import quararix.framework.IPostActivator;
import quararix.metadata.IMetadataModule;
import quararix.repository.IDAOModule;
import quararix.state.IStateModule;
import quararix.util.CatalogElementType;

/**
 * 图表模块
 */
public class ChartModule implements IChartModule, IFrameworkAware,IPostActivator {
    /**
     * Starts with the default define factory, and each later registration is inserted at index 0,
     * so the most recent registration is at the head of the list.
     */
    private List<IChartDefineFactory> chartDefineFactorys = new ArrayList<IChartDefineFactory>();
    /**
     * Seeded with the ECharts builder and then the generic builder; after one
     * registerChartOptionsBuilderFactory call the order is new, ECharts, generic.
     */
    private List<IChartOptionsBuilderFactory> optionsBuilderFactorys =new ArrayList<IChartOptionsBuilderFactory>();
    private List<String> chartJsPaths;
    
    private IDAOModule daoModule;
    private IStateModule stateModule;
    private ICatalogTreeModule catalogTreeModule;
    private IMetadataModule metadataModule;
    private IFramework framework;
    
    public static final String BUILTIN_THEME_ID_PREFIX = "BUILTIN_THEME_";
    
    protected ChartModule(){
    	String[] js = {"/vision/js/quararix/env/env.jsoup.js"
                ,"/vision/js/thirdparty/jquery/jquery.js"
                ,"/vision/js/thirdparty/highcharts/highcharts.js"
                ,"/vision/js/thirdparty/highcharts/highcharts_more.js"
                ,"/vision/js/thirdparty/highcharts/map/highmap.js"
                ,"/vision/js/thirdparty/highcharts/map/highmapEx.js"
                ,"/vision/js/quararix/env/chart-exporting-server.js"
                ,"/vision/js/freequery/lang/Class.js"
                ,"/vision/js/quararix/chart/AbstractChart.js"
                ,"/vision/js/quararix/chart/options/map.js"
                ,"/vision/js/quararix/chart/options/utils.js"
                ,"/vision/js/quararix/chart/options/airlinemap.js"
                ,"/vision/js/quararix/chart/options/hotmap.js"
                ,"/vision/js/quararix/chart/Chart.js"
                ,"/vision/js/quararix/chart/ServerChartView.js"
                ,"/vision/js/quararix/map/QuararixMap.js"
                ,"/vision/js/quararix/echarts/ECharts.js"
                ,"/vision/js/quararix/EChartsDisplayMode.js"
                ,"/vision/js/thirdparty/echarts/source/echarts.js"
                ,"/vision/js/thirdparty/echarts/source/echarts-wordcloud.js"
    	};
    	
    	// Copied into an ArrayList because Arrays.asList returns a fixed-size view, on which the
    	// addAll calls in registerChartJsPaths would throw UnsupportedOperationException.
    	chartJsPaths = new ArrayList<>(Arrays.asList(js));
    	js = null;
    	
        chartDefineFactorys.add(DefaultChartDefineFactory.getInstance());
        optionsBuilderFactorys.add(EChartsOptionsBuilderFactory.getInstance());
        optionsBuilderFactorys.add(ChartOptionsBuilderFactory.getInstance());
    }
    
    /**
     * Created eagerly at class initialization; since the constructor is protected, code outside
     * the package and its subclasses reaches the module through this shared instance.
     */
    private static ChartModule instance = new ChartModule();
    public static ChartModule getInstance(){
        return instance;
    }
	

    /**
     * ChartDAO is registered as the cascade-delete DAO for both the SIMPLE_REPORT and OLAP_REPORT
     * element types, after the Chart persistence class is added.
     */
    @Override
    public void activate() {
        daoModule.addPOJOClass(Chart.class);
        catalogTreeModule.registerCascadeDeleteDAO("SIMPLE_REPORT", ChartDAO.getInstance());
        catalogTreeModule.registerCascadeDeleteDAO("OLAP_REPORT", ChartDAO.getInstance());

        // Colors, themes and map interval colors each follow the same four steps: add the
        // persistence class, register the DAO for the element type, mark that type as non-child,
        // and register its folder type.
        daoModule.addPOJOClass(ChartColors.class);
        catalogTreeModule.registerDAO(CatalogElementType.CHART_COLORS.name(), ChartDAOFactory.getChartColorsDAO());
        catalogTreeModule.registerNonChildElementType(CatalogElementType.CHART_COLORS.name());
        catalogTreeModule.registerFolderType(CatalogElementType.CHART_COLORS_SETTING.name());

        daoModule.addPOJOClass(ChartThemes.class);
        catalogTreeModule.registerDAO(CatalogElementType.CHART_THEME.name(), ChartDAOFactory.getChartThemesDAO());
        catalogTreeModule.registerNonChildElementType(CatalogElementType.CHART_THEME.name());
        catalogTreeModule.registerFolderType(CatalogElementType.CHART_THEMES.name());
        
        daoModule.addPOJOClass(MapIntervalColors.class);
        catalogTreeModule.registerDAO(CatalogElementType.MAP_INTERVALCOLOR.name(), ChartDAOFactory.getMapIntervalColorsDAO());
        catalogTreeModule.registerNonChildElementType(CatalogElementType.MAP_INTERVALCOLOR.name());
        catalogTreeModule.registerFolderType(CatalogElementType.MAP_INTERVALCOLORS.name());
        
        // Map areas get a DAO and the non-child mark but no folder type, unlike the three groups
        // above.
        daoModule.addPOJOClass(MapArea.class);
        catalogTreeModule.registerDAO("MAPAREA_MANAGE", ChartDAOFactory.getMapAreaDAO());
        catalogTreeModule.registerNonChildElementType("MAPAREA_MANAGE");
        // Both the importer and the exporter are built with the catalog tree module, so it must
        // already be set at this point.
        catalogTreeModule.registerExporter(new ChartImporter(catalogTreeModule), new ChartExporter(catalogTreeModule));
        daoModule.addPOJOClass(GeoMapArea.class);
        metadataModule.registerReference(new ChartReference());
        
        catalogTreeModule.registerDuplicator(new ChartDuplicator());
    }
    
    /**
     * Runs in the post-activation phase rather than in activate, after all registrations above.
     */
    public void postActivate() {
    	ScriptableObjectPool.getInstance().initObjects();
    }

    
	/**
	 * Returns the live list, not a copy.
	 */
	public List<IChartDefineFactory> getChartDefineFactorys() {
        return chartDefineFactorys;
    }

    /**
     * Inserts at index 0, so the newest factory comes before the default and before any earlier
     * registrations.
     */
    public void registerChartDefineFactory(IChartDefineFactory chartDefineFactory) {
        chartDefineFactorys.add(0, chartDefineFactory);
    }

	public List<IChartOptionsBuilderFactory> getOptionsBuilderFactorys() {
        return optionsBuilderFactorys;
    }

    public void registerChartOptionsBuilderFactory(IChartOptionsBuilderFactory optionsBuilderFactory) {
        optionsBuilderFactorys.add(0,optionsBuilderFactory);
    }

	public List<String> getChartJsPaths() {
        return chartJsPaths;
    }

    /**
     * An index of -1 appends; any other index inserts the whole list at that position, shifting
     * later paths right. addAll throws IndexOutOfBoundsException for an index below 0 or above the
     * current size. With the 20 default paths, index 0 places the new paths before env.jsoup.js,
     * and index 20 behaves like -1.
     */
    public void registerChartJsPaths(List<String> chartJsPaths, int index) {
        if(-1 != index){
            this.chartJsPaths.addAll(index,chartJsPaths);
        }else{
            this.chartJsPaths.addAll(chartJsPaths);
        }
    }

	public IDAOModule getDaoModule() {
        return daoModule;
    }

    public void setDaoModule(IDAOModule daoModule) {
        this.daoModule = daoModule;
    }

    public IStateModule getStateModule() {
        return stateModule;
    }

    public void setStateModule(IStateModule stateModule) {
        this.stateModule = stateModule;
    }

    public ICatalogTreeModule getCatalogTreeModule() {
        return catalogTreeModule;
    }

    public void setCatalogTreeModule(ICatalogTreeModule catalogTreeModule) {
        this.catalogTreeModule = catalogTreeModule;
    }
    

    public IMetadataModule getMetadataModule() {
        return metadataModule;
    }
    
    public void setMetadataModule(IMetadataModule metadataModule) {
        this.metadataModule = metadataModule;
    }
    
	@Override
	public void setFramework(IFramework framework) {
		this.framework = framework;
	}
    
    public IFramework getFramework() {
    	return this.framework;
    }
}
