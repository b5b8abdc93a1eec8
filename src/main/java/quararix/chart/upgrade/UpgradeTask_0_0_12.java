/*
 * Upgrade step that turns old XML definitions of dashboard map components into the new JSON map
 * definition. It reads every t_chartdefine row whose resource in t_restree has type DashboardMap,
 * converts c_oldxml with ConversionTool, and rewrites c_type, c_define and c_externaldefine for
 * that c_resid. A failure on one row is counted and does not stop the run, and the totals are
 * logged at the end.
 */
package quararix.chart.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.chart.util.ConversionTool;
import net.sf.json.JSONObject;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.StringUtil;

public class UpgradeTask_0_0_12  extends UpgradeTask{

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {

		boolean result = false;

		Statement readDPPreparedstatement = null;
		PreparedStatement updateChartPreparedstatement = null;
				
		ResultSet rs = null;

		int total = 0;
		int success = 0;
		int fail = 0;
		
		try {
			// 1、得到所有地图组件数据
			String sql = "select c.* from t_chartdefine c, t_restree r where c.c_resid = r.c_resid and c_restype = 'DashboardMap'";
			readDPPreparedstatement = conn.createStatement();
			
			// Each converted row becomes type 'map', and its external definition is reset to an
			// empty JSON object.
			updateChartPreparedstatement = conn.prepareStatement("update t_chartdefine set c_type = 'map', c_define = ?, c_externaldefine = '{}' where c_resid = ?");
			
			rs = readDPPreparedstatement.executeQuery(sql);
			while (rs.next()) {
				total ++;
				String dpID = rs.getString("c_resid");
				String xmlDefine = rs.getString("c_oldxml");
				// Rows with null or empty XML count toward total but toward neither success nor
				// fail: 5 rows with 1 empty, 3 converted and 1 error give total 5, success 3, fail
				// 1.
				if (null != xmlDefine && !xmlDefine.equals("")) {
					try {
						
						//转换老版本地图信息为新版本地图信息
						JSONObject jsonDefine = ConversionTool.convert(xmlDefine, "MAP");
						String newDefine = jsonDefine.toString();
						
						updateChartPreparedstatement.setString(1, newDefine);
						updateChartPreparedstatement.setString(2, dpID);
						int count = updateChartPreparedstatement.executeUpdate();
						// Any update count other than exactly one, such as no match or several
						// rows sharing a c_resid, is counted as a failure.
						if(count == 1){
							success++;
						} else {
							fail++;
						}
					} catch (Exception e) {
						fail++;
						e.printStackTrace();
					}
				}
			}
			// The result is true once the loop finishes, even if some rows failed; only an
			// SQLException from the query, the prepare or rs.next leaves it false.
			result = true;
		} catch (SQLException ex) {
			Logger.getLogger(this.getClass()).error("upgrade failed", ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (readDPPreparedstatement != null) {
				try {
					readDPPreparedstatement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (updateChartPreparedstatement != null) {
				try {
					updateChartPreparedstatement.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		
		// The summary is logged in every case, including after a failed query.
		Logger.getLogger(this.getClass()).info(StringUtil.getLanguageValue("Mapdataprocessing")+": "+total+
				" , "+StringUtil.getLanguageValue("Successful")+": "+success+
				" , "+StringUtil.getLanguageValue("Failed")+": "+fail+" .");
		
		return result;
	}

	@Override
	public String getNewVersion() {
		return "0.0.13";
	}

}
