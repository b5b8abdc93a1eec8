/*
 * Ensures the default ECharts theme exists in two independent checks. If t_restree has no row with
 * the id built from ChartModule.BUILTIN_THEME_ID_PREFIX and "default", a theme node is inserted
 * under BUILTIN_CHART_THEMES. If t_systemconfig has no ECHARTS_THEME key, one is inserted with the
 * value "default". Each insert is guarded by its own lookup, so an entry that already exists is
 * left untouched.
 */
package quararix.chart.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import quararix.chart.ChartModule;
import quararix.chart.ChartService;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 
 * <p>Title: UpgradeTask_0_0_30</p>
 * <p>Description: 添加ECharts主题</p>
 *
 */
public class UpgradeTask_0_0_30 extends UpgradeTask
{
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_30.class);
	
	/**
	 * Returns true after both checks and false after logging an SQLException.
	 */
	@Override
	public boolean doUpgrade(Connection conn,DBType type){
		PreparedStatement prep = null;
		ResultSet rs = null;
		String sql = null;
		try {
			// 添加 ECHARTS 默认主题资源和配置
			sql = "select count(*) from t_restree where c_resid=?";	// 查找默认主题是否已存在
			LOG.debug(sql);
			boolean exists = false;
			
			String themeName = "default";
			String resId = ChartModule.BUILTIN_THEME_ID_PREFIX + themeName;
			prep = conn.prepareStatement(sql);
			prep.setString(1, resId);
			rs = prep.executeQuery();
			if (rs.next()) {
				// count(*) yields one row, so exists is true when at least one resource with this
				// id is present.
				exists = rs.getInt(1) > 0;
			}
			closeDBObject(rs, prep);
			rs = null;
			prep = null;
			
			if (!exists) {		// 不存在时将默认主题(ECharts类型)插入到资源表
				sql = "insert into t_restree(c_resid,c_resname,c_resalias,c_pid,c_restype,c_order,c_perm,c_resdesc,c_created,c_lastmodified) values(?,?,?,?,?,?,?,?,?,?)";
				LOG.debug(sql);
				prep = conn.prepareStatement(sql);
				
				// 顺序排在已有内置主题之后
				int len = ChartService.getInstance().getBuiltInThemeNames().size();
				
				prep.setString(1, resId);
				prep.setString(2, themeName);
				prep.setString(3, themeName);
				prep.setString(4, "BUILTIN_CHART_THEMES");
				prep.setString(5, "CHART_THEME");
				// The order is the number of built-in theme names ChartService reports, so with
				// three existing names the new theme gets order 3 and sorts after them.
				prep.setInt(6, len);
				prep.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\" />");
				prep.setString(8, themeName);
				//创建时间和修改时间
				prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
				prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
			
				prep.executeUpdate();
				closeDBObject(null, prep);
				prep = null;
			}
			
			// 添加默认主题配置
			sql = "select * from t_systemconfig where c_key=?";	// 查找默认主题配置是否已存在
			LOG.debug(sql);
			String key = "ECHARTS_THEME";
			exists = false;
			
			prep = conn.prepareStatement(sql);
			prep.setString(1, key);
			rs = prep.executeQuery();
			// Any row with this key counts as present; its current value is neither checked nor
			// changed.
			if (rs.next()) {
				exists = true;
			}
			closeDBObject(rs, prep);
			rs = null;
			prep = null;
			
			if (!exists) {		// 不存在
				sql = "insert into t_systemconfig(c_key,c_value) values(?,?)";
				LOG.debug(sql);
				prep = conn.prepareStatement(sql);
				
				prep.setString(1, key);
				// The configured value is the bare theme name, not the resource id.
				prep.setString(2, themeName);
				
				prep.executeUpdate();
				closeDBObject(null, prep);
				prep = null;
			}
			
			return true;
		}
		catch (SQLException e)
		{
			LOG.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		}
		finally
		{
			closeDBObject(null, prep);
		}
	}
	
	@Override
	public String getNewVersion()
	{
		return "0.0.31";
	}
}
