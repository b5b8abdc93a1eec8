/*
 * Creates the t_chart_colors table with columns c_id, c_name, c_alias, c_desc and c_config.
 * UpgradeHelper builds the database-specific statement for the given DBType from parallel arrays
 * of names, value types and flags, with c_id passed as the key column. getNewVersion returns
 * 0.0.3.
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

public class UpgradeTask_0_0_2 extends UpgradeTask {

	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			Statement stat = conn.createStatement();

			// The name, type and flag arrays are matched by index and must stay the same length;
			// c_config is the only column given ValueType.ASCII.
			String sql = UpgradeHelper.getCreateSQL(type, "t_chart_colors", new String[] { "c_id", "c_name",
					"c_alias", "c_desc", "c_config" }, new ValueType[] { ValueType.STRING, ValueType.STRING,
					ValueType.STRING, ValueType.STRING, ValueType.ASCII }, new boolean[] { false, false, true, true,
					true }, new String[] { "c_id" });
			stat.executeUpdate(sql);
			stat.close();
		} catch (SQLException e) {
			Logger.getLogger(getClass()).error("upgrade failed", e);
			// A failure is logged, and false is returned so the version does not advance past this
			// step.
			return false;
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.3";
	}
}
