/*
 * Sets the c_resname of the MAP_INTERVALCOLORS resource-tree node to the same text as its id. A
 * SQLException is logged and returns false. The statement is closed in finally through the
 * inherited closeDBObject, with no result set passed.
 */
package quararix.chart.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_26 extends UpgradeTask {
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_26.class);

	public boolean doUpgrade(Connection conn, DBType type){
		PreparedStatement prep = null;
		try{
			String sql = "update t_restree set c_resname=? where c_resid=?";
			prep = conn.prepareStatement(sql);
			prep.setString(1, "MAP_INTERVALCOLORS");
			prep.setString(2, "MAP_INTERVALCOLORS");
			// A missing node updates no rows and the task still returns true.
			prep.executeUpdate();
		}catch (SQLException e) {
			LOG.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		}finally{
			closeDBObject(null, prep);
		}
		return true;
	}

	public String getNewVersion(){
		return "0.0.27";
	}

}
