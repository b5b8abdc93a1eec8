/*
 * Sets the permission XML of three resource-tree nodes in t_restree so that each one inherits
 * permissions with the ADMINS role. One prepared update is reused for every node id. Any
 * SQLException is logged and returns false, and the statement is closed in finally either way.
 */
package quararix.chart.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_21 extends UpgradeTask {
	
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_21.class);
	private static final String[] IDS = new String[] { "CHART_COLORS_SETTING", "MAP_INTERVALCOLORS", "MAPAREA_MANAGE" };

	public boolean doUpgrade(Connection conn, DBType type){
		String sql = "update t_restree set c_perm=? where c_resid=?";
		PreparedStatement prep = null;
		try {
			prep = conn.prepareStatement(sql);
			
			for (String nodeId : IDS) {
				// The permission text is bound through the inherited nullSafeSet, which takes the
				// database type, instead of setString.
				nullSafeSet(type, prep, "<Permissions inherited=\"true\" role=\"ADMINS\" />", 1);
				prep.setString(2, nodeId);
				// The update count is ignored, so an id with no matching row changes nothing and
				// is not treated as a failure.
				prep.executeUpdate();
			}
		} catch (SQLException e) {
			LOG.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		} finally {
			try {
				if (prep != null) {
					prep.close();
				}
			} catch (Exception e) {
				// pass
			}
		}

		return true;
	}

	public String getNewVersion(){
		return "0.0.22";
	}

}
