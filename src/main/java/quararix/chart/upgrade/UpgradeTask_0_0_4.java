/*
 * Copies every t_dp_chart row into t_chartdefine. It first adds the c_oldxml column. It then
 * converts each row's XML content to JSON with ConversionTool using type "DP" and inserts one
 * chart row per source row. That row gets a new UUID, the source c_chartid as c_resid, the
 * extracted chart type, the JSON, an empty external definition and the original XML. Errors inside
 * a row are counted and skipped. Only an SQLException outside the row loop makes the step return
 * false, and the counts are logged whichever way it ends.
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
import quararix.repository.StringClobType;
import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.ValueType;

public class UpgradeTask_0_0_4 extends UpgradeTask {

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		boolean result = false;
		Statement addColStatement = null;
		Statement readDPPreparedstatement = null;
		PreparedStatement insertNewChartPreparedstatement = null;
		int total = 0;
		int success = 0;
		int fail = 0;
		try {
			
			addColStatement = conn.createStatement();
			// The column has to be added before any insert runs, because the insert below lists
			// c_oldxml among its columns.
			String sql = UpgradeHelper.getAddColumnSQL(type, "t_chartdefine", "c_oldxml", ValueType.ASCII, true);
			addColStatement.executeUpdate(sql);
			
			sql = "select  *  from  t_dp_chart ";
			readDPPreparedstatement = conn.createStatement();
			// One prepared insert is reused for every row. All six parameters are set again on
			// each pass.
			insertNewChartPreparedstatement = conn.prepareStatement("insert into t_chartdefine(c_id, c_resid, c_type, c_define, c_externaldefine,c_oldxml) values(?, ?, ?, ?, ?, ?)");
			
			ResultSet rs = readDPPreparedstatement.executeQuery(sql);
			while (rs.next())
			{
				total++;
				String dpID = rs.getString("c_chartid");
				StringClobType contentClobType = new StringClobType();
				String[] names = {"c_content"};
				String xmlDefine = (String)contentClobType.nullSafeGet(rs, names, null);
				try 
				{
					JSONObject jsonDefine = null;
					// Map charts skip conversion, so jsonDefine stays null. Such a row is still
					// inserted, with an empty c_type, a NULL c_define and the old XML. If the
					// content comes back null, contains throws and the row counts as failed.
					if (!xmlDefine.contains("<chartType>Map_Chart</chartType>")) {
						jsonDefine = ConversionTool.convert(xmlDefine, "DP");
					}
					String chartType = "";
					
					insertNewChartPreparedstatement.setString(1,  UUIDGenerator.generate());
					
					insertNewChartPreparedstatement.setString(2, dpID);
					
					
					// chartType is removed after it is copied, so it ends up only in c_type and
					// not also inside the stored JSON.
					if (jsonDefine != null && jsonDefine.has("chartType"))
					{
						chartType = jsonDefine.getString("chartType");
						jsonDefine.remove("chartType");
					}
					insertNewChartPreparedstatement.setString(3, chartType);
					
					if (jsonDefine != null)
						contentClobType.nullSafeSet(insertNewChartPreparedstatement, jsonDefine.toString(), 4);
					else
						insertNewChartPreparedstatement.setNull(4, java.sql.Types.VARCHAR);
					
					insertNewChartPreparedstatement.setString(5, "");
					
					contentClobType.nullSafeSet(insertNewChartPreparedstatement, xmlDefine, 6);
					
					int count = insertNewChartPreparedstatement.executeUpdate();
					// Any update count other than exactly one counts as a failure.
					if (count == 1) {
						success++;
					}
					else {
						fail++;
					}
				}
				catch (Exception e) 
				{
					// A failing row only raises the fail count. The loop continues and result is
					// not affected.
					fail++;
					e.printStackTrace();
				}
			}
			rs.close();
			result = true;
		} catch (SQLException ex) {
			Logger.getLogger(this.getClass()).error("upgrade failed", ex);
			result = false;
		}
		finally {
			try {
	            if (addColStatement != null) {
	            	addColStatement.close();
	            }
	            if(readDPPreparedstatement!=null){
	         	   readDPPreparedstatement.close();
	            }
	            if(insertNewChartPreparedstatement!=null){
	            	insertNewChartPreparedstatement.close();
	            }
	        } catch (SQLException e) {
	            e.printStackTrace();
	        }
		}
		
		// Runs after the finally block, even after an SQLException, using the counts reached so
		// far. For example, 10 rows with 2 conversion errors logs 10, 8 and 2.
		Logger.getLogger(this.getClass()).info(StringUtil.getLanguageValue("DPdataprocessing") + ": " + total + " , " + StringUtil.getLanguageValue("Successful") + ": " + success + " , " + StringUtil.getLanguageValue("Failed") + ": " + fail + " .");
		return result;
	}

	@Override
	public String getNewVersion() {
		return "0.0.5";
	}
}
