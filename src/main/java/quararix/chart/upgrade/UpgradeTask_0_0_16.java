/*
 * Registers a chart-colors function under CUSTOM_COMMONSETTINGS for DEFAULT_SYS, grants it to the
 * ADMINS role, and renames the MAP_INTERVALCOLORS resource-tree entry, taking all names from
 * getProperty. The three statements run in that order. A SQLException at any point skips the
 * remaining steps and returns false, and getNewVersion returns 0.0.17.
 */
package quararix.chart.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_16 extends UpgradeTask {


	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		PreparedStatement prep2 = null;
		PreparedStatement stat= null;
		try {
			prep = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?)");
			prep.setString(1, "CUSTOM_COMMONSETTINGS_CHARTCOLORS");
			// Name, alias and description all receive the same localized ChartColors text.
			prep.setString(2, getProperty("ChartColors"));
			prep.setString(3, getProperty("ChartColors"));
			prep.setString(4, getProperty("ChartColors"));
			prep.setString(5, "DEFAULT_SYS");
			prep.setString(6, "CUSTOM_COMMONSETTINGS");
			prep.executeUpdate();
			
			// The grant refers to the function id inserted just above through the same literal, so
			// the two must stay identical.
			prep2 = conn.prepareStatement("insert into t_role_func (c_roleid,c_funcid) values (?,?)");
			prep2.setString(1, "ADMINS");
			prep2.setString(2, "CUSTOM_COMMONSETTINGS_CHARTCOLORS");
			prep2.executeUpdate();
			
			String name = getProperty("MapIntervalColors");
			// If no entry has this c_resid, the update changes zero rows and raises no error.
			String sql="update t_restree set c_resname=?, c_resalias=? where c_resid = 'MAP_INTERVALCOLORS'";
			stat = conn.prepareStatement(sql);
			stat.setString(1, name);
			stat.setString(2, name);
			stat.executeUpdate();
		} catch (SQLException ex) {
			Logger.getLogger(getClass()).error("upgrade failed", ex);
			// The finally block still closes whichever statements were prepared; statements
			// already executed are not undone by this method.
			return false;
		}finally{
			if(prep!=null){
				try {
					prep.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if(prep2!=null){
				try {
					prep2.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (stat != null) {
				try {
					stat.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	
	@Override
	public String getNewVersion() {
		return "0.0.17";
	}
}
