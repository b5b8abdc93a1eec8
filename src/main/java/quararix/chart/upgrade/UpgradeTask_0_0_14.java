/*
 * Converts onRenderTable macros whose script contains both addChartLink and chartMenuItem. For
 * each such row it saves the original script in c_oldscript and writes the "TP" conversion back to
 * c_script. It then finds every chart definition whose c_resid matches either the row's target
 * name or its resource id, and inserts one client-side pointClick macro per chart. Each new macro
 * gets the "TP_newMacro" conversion as its script and the original text as c_oldscript. Processed,
 * updated, failed and inserted counts are logged, and getNewVersion returns 0.0.15.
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
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

public class UpgradeTask_0_0_14 extends UpgradeTask {
	
	public boolean doUpgrade(Connection conn, DBType type) {
		boolean result = false;
		Statement read_sstat = null;
		PreparedStatement prep_update = null;
		PreparedStatement prep_insert = null;
		ResultSet rs = null;
		int total = 0;
		int success = 0;
		int fail = 0;
		int newMacro=0;
		try {
			// 读取所有 onRenderTable 宏
			String sql = "select * from t_macromodule where c_eventtype = 'onRenderTable'";
			read_sstat = conn.createStatement();
			rs = read_sstat.executeQuery(sql);
			// Both statements are prepared once and reused with fresh parameters for every source
			// row and every inserted macro.
			prep_update = conn.prepareStatement("update t_macromodule set c_oldscript = ?, c_script = ? where c_id = ?");
			prep_insert = conn.prepareStatement("insert into t_macromodule (" +
					    "c_id, c_name, c_script, c_moduletype, c_targetname, c_resourceid," +
					    "c_eventtype, c_disabled, c_oldscript) values (?,?,?,?,?,?,?,?,?)");
			while (rs.next()) {
				String id = rs.getString("c_id");
				StringClobType scriptClobType = new StringClobType();
				String[] names = { "c_script" };
				String script = (String) scriptClobType.nullSafeGet(rs, names, null);
				String targetname=rs.getString("c_targetname");
				String name =rs.getString("c_name");
				// Rows with a null or empty script, or lacking either marker string, are left
				// untouched and not counted.
				if (null != script && !script.equals("")&&script.indexOf("addChartLink")!=-1&&script.indexOf("chartMenuItem")!=-1) {
					total++;
					PreparedStatement read_s = null;
					ResultSet rs2=null;
					try {
						String newScript = ConversionMacroTool.convert(script, "TP");
						// The source row is updated before the chart lookup, so it is converted
						// even when no chart definition matches.
						scriptClobType.nullSafeSet(prep_update, script, 1);
						scriptClobType.nullSafeSet(prep_update, newScript, 2);
						prep_update.setString(3, id);
						int count = prep_update.executeUpdate();
						if (count == 1) {
							success++;
						} else {
							// 失败
							fail++;
						}
						String resid=rs.getString("c_resourceid");
						// A chart definition whose c_resid equals either value is returned once,
						// because the two conditions are joined with or in a single query.
						sql="select c_id from t_chartdefine where c_resid = ?  or c_resid = ?";
						read_s = conn.prepareStatement(sql);
						read_s.setString(1,targetname);
						read_s.setString(2,resid);
				        rs2=read_s.executeQuery();
				        // charti numbers the new macros per source row. For example, a macro named
				        // M with two matching charts yields M_<label>1 and M_<label>2, where
				        // <label> is the localized "Chart" text.
				        int charti = 1;
				        // The conversion is computed once per source row and shared by every
				        // insert for that row.
				        String newChartScripte = ConversionMacroTool.convert(script, "TP_newMacro");
				        // 为每个相关图形新增一个 pointClick 宏
				        while(rs2.next()){
				        	String newChartId = rs2.getString("c_id");
				        	// Each inserted macro gets a freshly generated id from UUIDGenerator.
				        	prep_insert.setString(1, UUIDGenerator.generate());
				        	prep_insert.setString(2, name+"_"+StringUtil.getLanguageValue("Chart")+charti);
				        	scriptClobType.nullSafeSet(prep_insert, newChartScripte, 3);
				        	prep_insert.setString(4, "ClientSide");
				        	prep_insert.setString(5, newChartId);
				        	prep_insert.setString(6, resid);
				        	prep_insert.setString(7, "pointClick");
				        	// New macros are ClientSide with c_disabled "0"; the target is the
				        	// chart's c_id, while the resource id is copied from the source row.
				        	prep_insert.setString(8, "0");
				        	scriptClobType.nullSafeSet(prep_insert, script, 9);
				        	int countc = prep_insert.executeUpdate();
				        	if (countc == 1) {
								newMacro++;
							} else {
								// 失败
								fail++;
							}
				        	// total counts the source row once plus each insert, so one row with
				        	// two matching charts adds 3 to total.
				        	total++;
				        	charti++;
				        }
					} catch (Exception e) {
						// 失败
						fail++;
						e.printStackTrace();
						// Any exception here aborts the whole task with false; the statements are
						// still closed, but no summary is logged.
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
			if (prep_insert != null) {
				try {
					prep_insert.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		// The summary adds the inserted-macro count to the figures logged by the other macro
		// steps.
		Logger.getLogger(getClass()).info(StringUtil.getLanguageValue("Macrodataprocessing")+": " + total + " , "+StringUtil.getLanguageValue("Successful")+": " + success+ " , "+StringUtil.getLanguageValue("Failed")+": " + fail+ " , "+StringUtil.getLanguageValue("Addnew")+": " + newMacro+" .");
		return result;
	}
	@Override
	public String getNewVersion() {
		return "0.0.15";
	}
}
