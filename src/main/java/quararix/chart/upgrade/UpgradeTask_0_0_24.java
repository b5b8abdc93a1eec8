/*
 * Registers one chart color palette. Each hex color is converted by ColorTool, the results are
 * stored as {"colors": [...]} in t_chart_colors, and a matching node is added under
 * CHART_COLORS_SETTING in t_restree. The palette then becomes the default in t_systemconfig. This
 * is skipped if a default other than DEFAULT_CHART_COLORS_FC is already set. Otherwise the key is
 * updated, or inserted when no row was updated. SQLExceptions are logged and yield false, and all
 * statements and the result set are closed in finally.
 */
package quararix.chart.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import quararix.chart.util.ColorTool;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_24 extends UpgradeTask {
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_24.class);

	/**
	 * Each row of COLORS pairs with IDS at the same index. A row without a matching id throws
	 * ArrayIndexOutOfBoundsException at IDS[i], which the SQLException handler does not catch.
	 */
	private static final String[][] COLORS = new String[][] { //
	{ "#87CEFA", "#C9E96F", "#FFC400", "#AAEDE4", "#53BDF4", "#67D489", "#B2D464", "#EEF823", "#FFA200", "#FD713E", //
	"#1E90FF", "#D7CDEB", "#93DFE0",  "#F26D7D", "#33CCCC", "#F26D7D", "#FFF200", "#0054A6", "#F7941C", "#CC3300" } //
	};

	private static final String[] IDS = new String[] { "DEFAULT_CHART_COLORS_FRESH" };

	public boolean doUpgrade(Connection conn, DBType type) {
		boolean upgraded = false;

		PreparedStatement prep = null;
		PreparedStatement prep2 = null;
		ResultSet rs = null;

		try {
			try {
				String sql = "insert into t_chart_colors(c_id,c_name,c_alias,c_config) values(?,?,?,?)";
				String sql2 = "insert into t_restree(c_resid,c_resname,c_resalias,c_pid,c_restype,c_order,c_perm,c_created,c_lastmodified) values(?,?,?,?,?,?,?,?,?)";
				LOG.debug(sql);
				prep = conn.prepareStatement(sql);
				LOG.debug(sql2);
				prep2 = conn.prepareStatement(sql2);
				for (int i = 0, len = COLORS.length; i < len; i++) {
					String[] clrs = COLORS[i];
					JSONObject config = new JSONObject();
					JSONArray rgbas = new JSONArray();
					for (String clr : clrs) {
						// Each hex string becomes one array entry in turn, so the stored palette
						// keeps the order given in COLORS.
						rgbas.put(ColorTool.hex2RGB(clr, ""));
					}
					config.put("colors", rgbas);

					String confStr = config.toString();
					String id = IDS[i];
					String name = id;
					// The alias is the localized property for the lower-cased id, for example
					// "default_chart_colors_fresh".
					String alias = getProperty(id.toLowerCase());

					prep.setString(1, id);
					prep.setString(2, name);
					prep.setString(3, alias);
					prep.setString(4, confStr);
					prep.executeUpdate();

					prep2.setString(1, id);
					prep2.setString(2, name);
					prep2.setString(3, alias);
					prep2.setString(4, "CHART_COLORS_SETTING");
					prep2.setString(5, "CHART_COLORS");
					// Orders count down from the number of palettes. With 3 palettes they would be
					// 3, 2 and 1. With the single palette here the node gets order 1.
					prep2.setInt(6, len - i);
					prep2.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\"/>");
					prep2.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
					prep2.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
					prep2.executeUpdate();
				}
				// Each statement is closed and set to null before prep is reused, so finally only
				// closes the one still open.
				prep.close();
				prep = null;

				// set default chart colors setting to t_systemconfig
				sql = "select c_value from t_systemconfig where c_key= 'DEFAULT_CHART_COLORS'";
				prep = conn.prepareStatement(sql);
				rs = prep.executeQuery();

				while (rs.next()) {
					String value = rs.getString("c_value");
					// A null value or the DEFAULT_CHART_COLORS_FC value counts as no user choice,
					// and the loop goes on to any further rows.
					if (null == value || value.equals("DEFAULT_CHART_COLORS_FC")) {
						// No default chart colors setting
						// pass
					} else {
						// has set default chart colors
						rs.close();
						rs = null;
						// Any other value is kept as the default. The method returns true early,
						// with the palette and node already inserted, and finally still closes
						// prep and prep2.
						upgraded = true;
						return upgraded;
					}
				}
				rs.close();
				rs = null;

				prep.close();
				prep = null;
				sql = "update t_systemconfig set c_value=? where c_key=?";
				LOG.debug(sql);
				prep = conn.prepareStatement(sql);
				prep.setString(1, IDS[0]);
				prep.setString(2, "DEFAULT_CHART_COLORS");
				int count = prep.executeUpdate();
				// A count of 0 means no DEFAULT_CHART_COLORS row existed, so the key is inserted
				// instead.
				if (count == 0) {
					prep.close();
					prep = null;
					sql = "insert into t_systemconfig(c_key,c_value) values(?,?)";
					LOG.debug(sql);
					prep = conn.prepareStatement(sql);
					prep.setString(1, "DEFAULT_CHART_COLORS");
					prep.setString(2, IDS[0]);
					prep.executeUpdate();
				}

				upgraded = true;
			} catch (SQLException e) {
				LOG.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			}
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (SQLException e) {
				// ignore
			}
			try {
				if (prep != null) {
					prep.close();
					prep = null;
				}
			} catch (SQLException e) {
				// ignore
			}
			try {
				if (prep2 != null) {
					prep2.close();
					prep2 = null;
				}
			} catch (SQLException e) {
				// ignore
			}
		}

		return upgraded;
	}

	public String getNewVersion() {
		return "0.0.25";
	}
}
