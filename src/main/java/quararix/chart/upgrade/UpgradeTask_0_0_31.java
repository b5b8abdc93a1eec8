/*
 * Moves the t_geomaparea row with c_id BAOJI under SHAANXI with one update. Returns false after
 * logging an SQLException and true otherwise.
 */
package quararix.chart.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 
 * <p>Title: UpgradeTask_0_0_31</p>
 * <p>Description: 将宝鸡的父节点改为陕西</p>
 *
 */
public class UpgradeTask_0_0_31 extends UpgradeTask
{
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_31.class);
	
	@Override
	public boolean doUpgrade(Connection conn,DBType type){
		PreparedStatement prep = null;
		String sql = null;
		try {
			//修改宝鸡父节点
			sql = "update t_geomaparea set c_parentid = ? where c_id = ?";
			LOG.debug(sql);
			prep = conn.prepareStatement(sql);
			prep.setString(1, "SHAANXI");
			prep.setString(2, "BAOJI");
			// The updated row count is not checked, so the task still reports success when no
			// BAOJI row exists.
			prep.executeUpdate();
			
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
		return "0.0.32";
	}
}
