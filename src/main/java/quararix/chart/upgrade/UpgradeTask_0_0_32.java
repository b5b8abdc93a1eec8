/*
 * Renames the t_geomaparea id QIANGHU to WUHU with one update. Returns false after logging an
 * SQLException and true otherwise.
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
 * <p>Title: UpgradeTask_0_0_32</p>
 * <p>Description: 将地图区域id QIANGHU 改为 WUHU</p>
 *
 */
public class UpgradeTask_0_0_32 extends UpgradeTask
{
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_32.class);
	
	@Override
	public boolean doUpgrade(Connection conn,DBType type){
		PreparedStatement prep = null;
		String sql = null;
		try {
			//修改强湖
			sql = "update t_geomaparea set c_id = ? where c_id = ?";
			LOG.debug(sql);
			prep = conn.prepareStatement(sql);
			prep.setString(1, "WUHU");
			prep.setString(2, "QIANGHU");
			// Only c_id is changed, so rows whose c_parentid is QIANGHU are not touched; a missing
			// QIANGHU row still counts as success.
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
		return "0.0.33";
	}
}
