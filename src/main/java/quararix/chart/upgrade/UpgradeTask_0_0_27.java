/*
 * Sets up chart themes. It creates the t_chart_themes table keyed by c_id and inserts three
 * catalog nodes into t_restree. It then inserts one node per built-in theme name from ChartService
 * and registers the CREATENEW_CHARTTHEMES function. Every node insert shares one ten-parameter
 * prepared statement, so both helpers need it prepared first and set all ten parameters on each
 * row. A SQLException at any step is logged and returns false, and finally closes the current
 * statement.
 */
package quararix.chart.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.apache.log4j.Logger;

import quararix.chart.ChartModule;
import quararix.chart.ChartService;
import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_0_0_27 extends UpgradeTask {
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_27.class);

	public boolean doUpgrade(Connection conn, DBType type){
		PreparedStatement prep = null;
		String sql = null;
		try{
			// 创建t_chart_themes表
			sql = UpgradeHelper.getCreateSQL(type, "t_chart_themes", //
					new String[] { "c_id", "c_name", "c_alias", "c_desc", "c_content", "c_previewimg", "c_previewimg_name" }, //
					new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.ASCII, ValueType.STRING }, //
					new boolean[] { false, false, true, true, true, true, true }, new String[] { "c_id" });
			LOG.debug(sql);
			prep = conn.prepareStatement(sql);
			prep.executeUpdate();
			// The DDL statement is closed and nulled before prep is reused, so finally only closes
			// the insert statement.
			closeDBObject(null, prep);
			prep = null;

			// 初始化主题节点
			sql = "insert into t_restree(c_resid,c_resname,c_resalias,c_pid,c_restype,c_order,c_perm,c_resdesc,c_created,c_lastmodified) values(?,?,?,?,?,?,?,?,?,?)";
			LOG.debug(sql);
			prep = conn.prepareStatement(sql);
			// Each built-in theme node names BUILTIN_CHART_THEMES as its parent, and
			// initCatalogNodes inserts that node first.
			initCatalogNodes(prep);
			initBuiltinThemeNodes(prep);
			// 插入功能菜单
			createFunction(conn, "CREATENEW_CHARTTHEMES", getProperty("Charttheme"));
		}catch (SQLException e) {
			LOG.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		}finally{
			closeDBObject(null, prep);
		}
		return true;
	}

	/**
	 * Inserts CHART_THEMES under ADVANCED_SECURITY, then BUILTIN_CHART_THEMES and
	 * CUSTOM_CHART_THEMES under CHART_THEMES, all with type CHART_THEMES. Post-decrement gives
	 * them orders 345, 344 and 343. Each node's alias and description share the same localized
	 * property.
	 */
	private void initCatalogNodes(PreparedStatement prep) throws SQLException {
		int order = 345;
		prep.setString(1, "CHART_THEMES");
		prep.setString(2, "CHART_THEMES");
		prep.setString(3, getProperty("Charttheme"));
		prep.setString(4, "ADVANCED_SECURITY");
		prep.setString(5, "CHART_THEMES");
		prep.setInt(6, order--);
		prep.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\" />");
		prep.setString(8, getProperty("Charttheme"));
		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
		prep.executeUpdate();

		prep.setString(1, "BUILTIN_CHART_THEMES");
		prep.setString(2, "BUILTIN_CHART_THEMES");
		prep.setString(3, getProperty("BuiltinTheme"));
		prep.setString(4, "CHART_THEMES");
		prep.setString(5, "CHART_THEMES");
		prep.setInt(6, order--);
		prep.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\" />");
		prep.setString(8, getProperty("BuiltinTheme"));
		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
		prep.executeUpdate();

		prep.setString(1, "CUSTOM_CHART_THEMES");
		prep.setString(2, "CUSTOM_CHART_THEMES");
		prep.setString(3, getProperty("CustomTheme"));
		prep.setString(4, "CHART_THEMES");
		prep.setString(5, "CHART_THEMES");
		prep.setInt(6, order--);
		prep.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\" />");
		prep.setString(8, getProperty("CustomTheme"));
		prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
		prep.executeUpdate();
	}

	/**
	 * Node ids are BUILTIN_THEME_ID_PREFIX plus the theme name, and the type is CHART_THEME.
	 * Orders count down from the list size, so 3 themes get 3, 2 and 1 in list order. An empty
	 * list inserts nothing.
	 */
	private void initBuiltinThemeNodes(PreparedStatement prep) throws SQLException {
		List<String> themeNames = ChartService.getInstance().getBuiltInThemeNames();
		int len = themeNames.size();
		for (String themeName : themeNames) {
			prep.setString(1, ChartModule.BUILTIN_THEME_ID_PREFIX + themeName);
			prep.setString(2, themeName);
			prep.setString(3, themeName);
			prep.setString(4, "BUILTIN_CHART_THEMES");
			prep.setString(5, "CHART_THEME");
			prep.setInt(6, len--);
			prep.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\" />");
			prep.setString(8, themeName);
			prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
			prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
			prep.executeUpdate();
		}
	}

	public String getNewVersion(){
		return "0.0.28";
	}
}
