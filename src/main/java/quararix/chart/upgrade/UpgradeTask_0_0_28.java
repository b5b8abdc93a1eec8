/*
 * Creates the t_geomaparea table with nine columns and c_id as key. The DDL is generated for the
 * given DBType by UpgradeHelper.getCreateSQL and run as a prepared statement. Nothing checks
 * whether the table exists first. Any SQLException is logged and makes the method return false,
 * and the statement is closed in finally.
 */
package quararix.chart.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_0_0_28 extends UpgradeTask {
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_28.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		String sql = null;
		try {
			// t_geomaparea
			sql = UpgradeHelper.getCreateSQL(type, //
					"t_geomaparea", //
					new String[] {"c_id", "c_name", "c_namemap", "c_longitude", "c_latitude", //
							"c_parentid", "c_filepath", "c_filecontent", "c_filetype" //
					}, //
					new ValueType[] {ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.DOUBLE, //
							ValueType.DOUBLE, ValueType.STRING, ValueType.STRING,//
							ValueType.ASCII, ValueType.STRING}, //
					new boolean[] {false, false, true, false, false, false, true, true, true}, new String[] { "c_id" });
			LOG.debug(sql);
			prep = conn.prepareStatement(sql);
			prep.executeUpdate();
		} catch (SQLException e) {
			LOG.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		} finally {
			closeDBObject(null, prep);
		}
		return true;
	}

	public String getNewVersion() {
		return "0.0.29";
	}
}
