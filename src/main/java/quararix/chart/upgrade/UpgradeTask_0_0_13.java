/*
 * Migrates every macro whose event type is onClickChart to a pointClick macro. It first makes sure
 * t_macromodule has a c_oldscript column. Then, for each row with a non-empty script, it looks up
 * the chart definition whose c_resid equals the row's target name and repoints the row to that
 * chart's c_id. The original script is kept in c_oldscript and the "DP" conversion from
 * ConversionMacroTool is stored in c_script. Processed, updated and failed counts are logged at
 * the end, and getNewVersion returns 0.0.14.
 */
package quararix.chart.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.chart.util.ConversionMacroTool;
import quararix.repository.StringClobType;
import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class UpgradeTask_0_0_13 extends UpgradeTask {

	public boolean doUpgrade(Connection conn, DBType type) {
		boolean result = false;
		Statement addCol_stat = null;
		Statement read_sstat = null;
		PreparedStatement prep_update = null;
		ResultSet rs = null;
		int total = 0;
		int success = 0;
		int fail = 0;
		try {
			// 确保存在 c_oldscript 列
			if (!UpgradeHelper.isFieldExists(conn, "t_macromodule","c_oldscript")) {
				addCol_stat = conn.createStatement();
				String sql = UpgradeHelper.getAddColumnSQL(type,"t_macromodule", "c_oldscript", ValueType.ASCII,
						true);
				addCol_stat.executeUpdate(sql);
			}
			// 读取所有 onClickChart 宏
			String sql = "select * from t_macromodule where c_eventtype = 'onClickChart'";
			read_sstat = conn.createStatement();
			rs = read_sstat.executeQuery(sql);
			 prep_update = conn
					.prepareStatement("update t_macromodule set c_targetname = ? ,c_oldscript = ?, c_script = ?, c_eventtype = ?  where c_id = ?");
			// The update is prepared once, and its five parameters are overwritten for each
			// qualifying row.
			while (rs.next()) {
				String id = rs.getString("c_id");
				StringClobType scriptClobType = new StringClobType();
				String[] names = { "c_script" };
				// The script is read through StringClobType from c_script; rows with a null or
				// empty script are skipped and not counted in total.
				String script = (String) scriptClobType.nullSafeGet(rs, names, null);
				String targetname=rs.getString("c_targetname");
				if (null != script && !script.equals("")) {
					total++;
					PreparedStatement read_s = null;
					ResultSet rs2=null;
					try {
						// 找不到对应图形定义时沿用原目标名
						String newChartId = targetname;
						// If several chart definitions share this c_resid, only the first returned
						// c_id is used; with no match, newChartId stays equal to the target name.
						sql="select c_id from t_chartdefine where c_resid = ? ";
						read_s = conn.prepareStatement(sql);
						read_s.setString(1,targetname);
				        rs2=read_s.executeQuery();
				        if(rs2.next()){
				        	newChartId = rs2.getString("c_id");
				        }
						prep_update.setString(1,newChartId);
						String newScript = ConversionMacroTool.convert(script, "DP");
						// Parameter 2 gets the unconverted script and parameter 3 the converted
						// one, so the pre-migration text stays in the row.
						scriptClobType.nullSafeSet(prep_update, script, 2);
						scriptClobType.nullSafeSet(prep_update, newScript, 3);
						prep_update.setString(4,"pointClick");
						prep_update.setString(5,id);
						int count = prep_update.executeUpdate();
						// A count of 1 means the row with this c_id was changed; 0 counts as a
						// failure, but the loop carries on.
						if (count == 1) {
							success++;
						} else {
							// 失败
							fail++;
						}
					} catch (Exception e) {
						// 失败
						fail++;
						e.printStackTrace();
						// Any exception while handling one row ends the whole task with false at
						// once. Both finally blocks still close the statements, but the summary
						// log line is skipped.
						return false;
					} finally{
						if (rs2 != null) {
							try {
								rs2.close();
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
						if (read_s != null) {
							try {
								read_s.close();
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			// This is reached only when the loop finished; a SQLException outside the per-row
			// block leaves result false.
			result = true;
		} catch (SQLException ex) {
			Logger.getLogger(getClass()).error("upgrade failed", ex);
		}finally{
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (addCol_stat != null) {
				try {
					addCol_stat.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (read_sstat != null) {
				try {
					read_sstat.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (prep_update != null) {
				try {
					prep_update.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		// This runs after the outer finally, so it is logged on success and after an outer
		// SQLException, but not after the per-row early return.
		Logger.getLogger(getClass()).info(StringUtil.getLanguageValue("Macrodataprocessing")+": " + total + " , "+StringUtil.getLanguageValue("Successful")+": " + success+ " , "+StringUtil.getLanguageValue("Failed")+": " + fail+ " .");
		return result;
	}
	@Override
	public String getNewVersion() {
		return "0.0.14";
	}
}
