/*
 * Deletes the t_geomaparea row whose c_id is JIANGDONG, but only when that table exists, and moves
 * the module to version 0.0.35.
 */
package quararix.chart.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_34  extends UpgradeTask {
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_34.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement stat = null;
		try {
			//删除t_geomaparea中的江东区
			if(UpgradeHelper.isTableExists(conn, "t_geomaparea"))
			{
				String sql = "delete from t_geomaparea where c_id = ?";
				stat = conn.prepareStatement(sql);
				stat.setString(1, "JIANGDONG");
				LOG.debug(sql);
				stat.executeUpdate();
			}
			// Success does not depend on a row being removed. A missing table or zero deleted rows
			// still returns true.
			return true;
		} catch (SQLException ex) {
			// Only an SQLException reaches here. It is logged with the package name and the target
			// version.
			LOG.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail.", ex);
			return false;
		}
		finally {
			// Runs on both return paths, so the statement is passed to the inherited close helper
			// either way.
			closeDBObject(null, stat);
		}
	}

	@Override
	public String getNewVersion() {
		return "0.0.35";
	}
}
