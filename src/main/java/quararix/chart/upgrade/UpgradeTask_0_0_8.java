/*
 * Creates the t_map_intervalcolors table when it does not exist and advances the module to version
 * 0.0.9. The table has c_id as its key, four STRING columns and an ASCII c_config column. An
 * existing table is left unchanged and counts as success.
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

public class UpgradeTask_0_0_8 extends UpgradeTask {

	private static final Logger LOGGER = Logger.getLogger(UpgradeTask_0_0_8.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		boolean result;
		Statement stat = null;
		try {
			if (!UpgradeHelper.isTableExists(conn, "t_map_intervalcolors")) {
				stat = conn.createStatement();
				// The column, type and flag arrays align by index. For example, the fifth entries
				// pair c_config with ValueType.ASCII and the flag true, and c_id is also given as
				// the key column.
				String sql = UpgradeHelper.getCreateSQL(type, "t_map_intervalcolors",
						new String[] { "c_id", "c_name", "c_alias", "c_desc", "c_config" },
						new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII },
						new boolean[] { false, true, true, true, true },
						new String[] { "c_id" });
				stat.executeUpdate(sql);
			}
			result = true;
		} catch (SQLException e)
		{
			LOGGER.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail.", e);
			result = false;
		}
		finally {
			try {
				if (stat != null)
					stat.close();
			}
			catch(SQLException ignore) {
				// A failure to close the statement also makes the step return false, even after
				// the table was created.
				result = false;
			}
		}

		return result;
	}

	@Override
	public String getNewVersion() {
		return "0.0.9";
	}
}
