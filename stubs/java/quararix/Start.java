/*
 * Boots the host once per JVM: boot returns at once when daoModule is already set, so later calls
 * reuse the first database, whatever URL they pass. The upgrade chain runs before any module is
 * wired, modules are activated before postActivate, and everything is committed at the end.
 * createContext reads the static modules that boot sets, so boot must run first, as main does.
 */
package quararix;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import java.net.InetSocketAddress;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import quararix.catalogtree.CatalogTreeModule;
import quararix.chart.ChartModule;
import quararix.chart.ChartService;
import quararix.chart.ImageChartServlet;
import quararix.chart.maparea.GeoMapAreaService;
import quararix.chart.maparea.MapAreaService;
import quararix.chart.theme.ChartThemePreviewImgServlet;
import quararix.config.SystemConfigService;
import quararix.framework.Framework;
import quararix.geomap.data.GeoMapDataServlet;
import quararix.macro.MacroService;
import quararix.metadata.MetadataModule;
import quararix.repository.DAOModule;
import quararix.repository.UpgradeRunner;
import quararix.state.StateModule;
import quararix.usermanager.UserManagerModule;
import quararix.util.DBType;
import quararix.web.ChartThemeImgServlet;
import quararix.web.RemoteServlet;
import quararix.web.RequestFilter;

/**
 * Stand-in for the BI server's start: opens the database, creates the host tables, runs the module's upgrade chain,
 * creates and wires the modules, activates them and serves the module's servlets and the remote invocation servlet
 * with Jetty on 127.0.0.1. Settings: -Dquararix.db (JDBC URL, default a file database in ./data) and
 * -Dquararix.port (default 8080).
 */
public class Start {

    private static final Logger LOG = Logger.getLogger(Start.class);

    public static DAOModule daoModule;
    public static CatalogTreeModule catalogTreeModule;
    public static MetadataModule metadataModule;

    public static void main(String[] args) throws Exception {
        boot(System.getProperty("quararix.db", "jdbc:h2:./data/quararix"));
        Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.getInteger("quararix.port", 8080)));
        server.setHandler(createContext());
        server.start();
        LOG.info("Serving on " + server.getURI());
        server.join();
    }

    /** The host's part before serving: database, upgrade chain, modules wired and activated. */
    public static synchronized void boot(String dbUrl) throws Exception {
        if (daoModule != null) {
            return;
        }
        daoModule = new DAOModule(dbUrl);
        try (Connection conn = daoModule.getConnection()) {
            UpgradeRunner.createHostTables(conn);
            LOG.info("Chart module at version " + UpgradeRunner.upgrade(conn, "quararix.chart.upgrade", DBType.H2));
        }
        SystemConfigService.getInstance().setDaoModule(daoModule);
        catalogTreeModule = new CatalogTreeModule(daoModule);
        metadataModule = new MetadataModule(catalogTreeModule);

        ChartModule chartModule = ChartModule.getInstance();
        chartModule.setDaoModule(daoModule);
        chartModule.setStateModule(StateModule.getInstance());
        chartModule.setCatalogTreeModule(catalogTreeModule);
        chartModule.setMetadataModule(metadataModule);
        chartModule.setFramework(new Framework());

        ChartService chartService = ChartService.getInstance();
        chartService.setDaoModule(daoModule);
        chartService.setCatalogTreeModule(catalogTreeModule);
        chartService.setMacroService(new MacroService(daoModule));
        chartService.setUserManagerModule(new UserManagerModule());
        chartService.setSystemConfigService(SystemConfigService.getInstance());
        chartService.setStateModule(StateModule.getInstance());

        chartModule.activate();
        chartService.activate();
        MapAreaService.getInstance().activate();
        GeoMapAreaService.getInstance().activate();
        LOG.info("Chart module activated");
        chartModule.postActivate();
        daoModule.doCommit();
    }

    public static ServletContextHandler createContext() {
        Map<String, Object> services = new HashMap<String, Object>();
        services.put("ChartService", ChartService.getInstance());
        services.put("MapAreaService", MapAreaService.getInstance());
        services.put("GeoMapAreaService", GeoMapAreaService.getInstance());
        services.put("CatalogTreeModule", catalogTreeModule);
        services.put("MetadataModule", metadataModule);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addFilter(new FilterHolder(new RequestFilter(daoModule)), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new RemoteServlet(services)), "/remote");
        context.addServlet(new ServletHolder(new ImageChartServlet()), "/ImageChartServlet");
        context.addServlet(new ServletHolder(new ChartThemePreviewImgServlet()), "/ChartThemePreviewImgServlet");
        context.addServlet(new ServletHolder(new GeoMapDataServlet()), "/GeoMapDataServlet");
        context.addServlet(new ServletHolder(new ChartThemeImgServlet()), "/ChartThemeImg");
        return context;
    }
}
