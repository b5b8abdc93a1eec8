/*
 * Deletes the CUSTOM_COMMONSETTINGS_CHARTCOLORS function from t_funclist and then its role links
 * from t_role_func, each through a new Statement. Deletes that match no rows are not errors. A
 * SQLException is logged through a logger looked up from the runtime class and returns false.
 */
package quararix.chart.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_25 extends UpgradeTask {
	@Override
	public String getNewVersion(){
		return "0.0.26";
	}

	@Override
	public boolean doUpgrade(Connection conn, DBType type){
		try{
			String sql = "delete from t_funclist where c_funcid = 'CUSTOM_COMMONSETTINGS_CHARTCOLORS' ";
			Statement stat = conn.createStatement();
			stat.executeUpdate(sql);
			stat.close();
			String sql2 = "delete from t_role_func where c_funcid = 'CUSTOM_COMMONSETTINGS_CHARTCOLORS' ";
			stat = conn.createStatement();
			stat.executeUpdate(sql2);
			stat.close();
		}catch (SQLException ex) {
			Logger.getLogger(getClass()).error("upgrade failed", ex);
			return false;
		}
		return true;
	}
}
