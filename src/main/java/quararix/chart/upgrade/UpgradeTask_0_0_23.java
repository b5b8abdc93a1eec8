/*
 * Adds the string column c_swf to t_maparea when that table exists and lacks the column. On the
 * three DB2 types it then reorganizes the table through SYSPROC.ADMIN_CMD. A missing table changes
 * nothing and still returns true. A SQLException is logged and returns false.
 */
package quararix.chart.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_0_0_23 extends UpgradeTask {
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_23.class);
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			// 添加t_maparea表的c_swf字段
			if (UpgradeHelper.isTableExists(conn, "t_maparea")) {
				// Checking for the column first means a rerun skips the ALTER instead of failing
				// on a duplicate column.
				boolean isCswfExist = UpgradeHelper.isFieldExists(conn, "t_maparea", "c_swf");
				if (!isCswfExist) {
					stmt.executeUpdate(UpgradeHelper.getAddColumnSQL(type, "t_maparea",	"c_swf", ValueType.STRING, true));
				}
				// The reorg runs whenever the table exists, even if the column was already
				// present.
				if (type == DBType.DB2_V9 || type == DBType.DB2 || type == DBType.DB2_400) {
					String updateSql = "CALL SYSPROC.ADMIN_CMD('reorg table t_maparea')";
					stmt.executeUpdate(updateSql);
				}
			}
			return true;
		}
		catch (SQLException ex) {
			LOG.error("upgrade failed", ex);
			return false;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public String getNewVersion() {
		return "0.0.24";
	}
}
