/*
 * Moves the BAOJI row in t_geomaparea under SHAANXI by rewriting its c_parentid, and advances the
 * module to version 0.0.36.
 */
package quararix.chart.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_35  extends UpgradeTask {
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_35.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		String sql = null;
		try	{
			//将宝鸡地图的parentId设为陕西
			sql = "update t_geomaparea set c_parentid = ? where c_id = ?";
			LOG.debug(sql);
			prep = conn.prepareStatement(sql);
			prep.setString(1, "SHAANXI");
			prep.setString(2, "BAOJI");
			// There is no table-existence check here. A missing t_geomaparea raises SQLException
			// and the step returns false, while zero matching rows still counts as success.
			prep.executeUpdate();
		}
		catch(SQLException e) {
			LOG.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail.", e);
			return false;
		}
		finally {
			closeDBObject(null, prep);
		}

		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.36";
	}
}
