/*
 * Upgrade step that moves the map area table to the SVG-based layout. It drops the old
 * t_map_exchildarea table if it exists. If t_maparea already exists, it drops the height, width
 * and swf columns, adds c_svg when that column is missing, and stops there. Only when t_maparea is
 * absent does it create the table and add a MAPAREA_MANAGE node under ADVANCED_SECURITY in the
 * resource tree. Statements are closed in finally, and any SQLException makes the step return
 * false.
 */
package quararix.chart.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_0_0_10 extends UpgradeTask {

	
	@Override
	public boolean doUpgrade(Connection conn, DBType dbType) {
		Statement stmt = null;
		Statement stmt2 = null;
		
		PreparedStatement prep = null;
		try {
			stmt = conn.createStatement();
			
			//删除旧版本表
			if(UpgradeHelper.isTableExists(conn, "t_map_exchildarea")) {
				stmt.executeUpdate("drop table t_map_exchildarea");
			}
			
			//修改表结构
			if(UpgradeHelper.isTableExists(conn, "t_maparea")) {
				stmt.executeUpdate(UpgradeHelper.getDropColumnSQL(dbType, "t_maparea", "c_height"));
				stmt.executeUpdate(UpgradeHelper.getDropColumnSQL(dbType, "t_maparea", "c_width"));
				stmt.executeUpdate(UpgradeHelper.getDropColumnSQL(dbType, "t_maparea", "c_swf"));
				// c_svg is added only when absent, so a table that already has it does not fail
				// here.
				if(!UpgradeHelper.isFieldExists(conn, "t_maparea", "c_svg")) {
					stmt.executeUpdate(UpgradeHelper.getAddColumnSQL(dbType, "t_maparea", "c_svg", ValueType.STRING, true));	
				}
				// On DB2, dropping columns leaves the table in reorg-pending state; the ADMIN_CMD
				// reorg makes it usable again.
				if (dbType == DBType.DB2_V9 || dbType == DBType.DB2 || dbType == DBType.DB2_400) {
					String updateSql = "CALL SYSPROC.ADMIN_CMD('reorg table t_maparea')";
					stmt.executeUpdate(updateSql);
				}
				// When the table already exists the step ends here, skipping both the create and
				// the resource tree insert below.
				return true;
			}
			stmt2 = conn.createStatement();
			
			String sql = UpgradeHelper.getCreateSQL(dbType, "t_maparea",
					new String[] {"c_id","c_title","c_parentid","c_svg","c_refid"}, 
					new ValueType[] {ValueType.STRING,ValueType.STRING,
									ValueType.STRING,ValueType.STRING,
									ValueType.STRING}, 
					new boolean[] { false,false,false,true,true}, 
					new String[] { "c_id" });
			stmt2.executeUpdate(sql);
			
			
			//添加地图区域树信息			
			prep = conn.prepareStatement("insert into t_restree" +
			"(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc," +
			"c_created,c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			prep.setString(1, "MAPAREA_MANAGE");
			prep.setString(2, getProperty("Mapareasettings"));// 地图区域设置
			prep.setString(3, getProperty("Mapareasettings"));// 地图区域设置
			prep.setString(4, "ADVANCED_SECURITY");
			prep.setString(5, "MAPAREA_MANAGE");
			prep.setInt(6, 0);
			prep.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\" />");
			prep.setString(8,getProperty("Mapareasettings") );
			// The created and last-modified times are both set to the moment of the upgrade.
			prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
			prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
			prep.executeUpdate();
			return true;
		} catch (SQLException ex) {
			// The failure is printed and reported as false; the finally block still closes each
			// statement that was opened.
			ex.printStackTrace();
			return false;
		} finally {
			if(stmt!=null) {
				try{
				stmt.close();
				}catch(SQLException e) {
					e.printStackTrace();
				}
			}
			if(stmt2!=null) {
				try{
				stmt2.close();
				}catch(SQLException e) {
					e.printStackTrace();
				}
			}
			if(prep!=null) {
				try{
				prep.close();
				}catch(SQLException e) {
					e.printStackTrace();
				}
			}
			
		}
	}

	

	@Override
	public String getNewVersion() {
		return "0.0.11";
	}
}
