/*
 * Copies charts that are split across t_chart and t_ap_querychart into t_chartdefine, but only
 * when both tables exist. For each joined row it appends the row's c_type to the chart XML as a
 * chartType element. It then converts that XML with type "AP" and the external content with type
 * "APEX". Next it deletes any t_chartdefine row with the same id and resource id and inserts the
 * new one. The chart keeps its own c_id and takes c_olapqueryid as c_resid, so running again
 * replaces rows instead of duplicating them. Per-row errors are logged and counted, and only an
 * SQLException outside the row try makes the step fail.
 */
package quararix.chart.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.chart.util.ConversionTool;
import net.sf.json.JSONObject;
import quararix.repository.StringClobType;
import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

public class UpgradeTask_0_0_7 extends UpgradeTask {

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		boolean result = true;
		try {
			// With either source table missing there is nothing to copy, so the step reports
			// success. A failure of the existence check itself returns false.
			if (!UpgradeHelper.isTableExists(conn, "t_chart") || !UpgradeHelper.isTableExists(conn, "t_ap_querychart"))
				return result;
		} catch (SQLException e1) {
			return false;
		}
		
		Statement readAPPreparedstatement = null;
		PreparedStatement insertNewChartPreparedstatement = null;
		PreparedStatement deleteExistesPreparedstatement = null;
		int total = 0;
		int success = 0;
		int fail = 0;
		try {
			// This is an inner join, so only charts that have a matching t_ap_querychart row are
			// read.
			String sql = "select  *  from  t_chart , t_ap_querychart  where t_chart.c_id = t_ap_querychart.c_chartid";
			readAPPreparedstatement = conn.createStatement();
			insertNewChartPreparedstatement = conn.prepareStatement("insert into t_chartdefine(c_id, c_resid, c_type, c_define, c_externaldefine,c_oldxml) values(?, ?, ?, ?, ?, ?)");
			deleteExistesPreparedstatement = conn.prepareStatement("delete from t_chartdefine where c_id = ? and c_resid = ?");
			ResultSet rs = readAPPreparedstatement.executeQuery(sql);

			while (rs.next())
			{
				total++;
				String id = rs.getString("c_id");
				String chartType = rs.getString("c_type");
				StringClobType contentClobType = new StringClobType();
				String names[] = {"c_content"};
				String chartDefine = (String)contentClobType.nullSafeGet(rs, names, null);
				StringClobType extClobType = new StringClobType();
				String extnames[] = {"c_externacontent"};
				String ext = (String)extClobType.nullSafeGet(rs, extnames, null);
				
				String refID = rs.getString("c_olapqueryid");
				
				Document chartDoc = XmlUtility.parse(chartDefine);
				Element root = chartDoc.getDocumentElement();
				
				// The row's c_type is written into the XML before conversion. If the resulting
				// JSON carries chartType, that value replaces c_type for the insert.
				Element typeElem = chartDoc.createElement("chartType");
				typeElem.setTextContent(chartType);
				root.appendChild(typeElem);
				
				String xmlDefine = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?> ";
				xmlDefine = XmlUtility.save(chartDoc);

				try{
					JSONObject jsonDefine = ConversionTool.convert(xmlDefine, "AP");
					// The external content is converted as well. If this returns null,
					// extDefine.toString() below throws and the row counts as failed.
					JSONObject extDefine = ConversionTool.convert(ext, "APEX");
					// Deleting first means an earlier copy with the same c_id and c_resid is
					// replaced, not left beside the new row.
					deleteExistesPreparedstatement.setString(1, id);
					deleteExistesPreparedstatement.setString(2, refID);
					deleteExistesPreparedstatement.execute();
					
					insertNewChartPreparedstatement.setString(1,  id);
					
					insertNewChartPreparedstatement.setString(2, refID);
					
					if (jsonDefine != null && jsonDefine.has("chartType"))
					{
						chartType = jsonDefine.getString("chartType");
						jsonDefine.remove("chartType");
					}
					
					insertNewChartPreparedstatement.setString(3, chartType);
					
					if (jsonDefine != null)
						contentClobType.nullSafeSet(insertNewChartPreparedstatement, jsonDefine.toString(), 4);
					else
						insertNewChartPreparedstatement.setNull(4, java.sql.Types.CLOB);
					
					// Unlike c_define and c_oldxml, the external definition is bound with
					// setString rather than through StringClobType.
					insertNewChartPreparedstatement.setString(5, extDefine.toString());
					
					contentClobType.nullSafeSet(insertNewChartPreparedstatement, xmlDefine, 6);
					
					int count = insertNewChartPreparedstatement.executeUpdate();
					// Only an update count of exactly one counts as success.
					if (count == 1) {
						success++;
					}
					else
						fail++;
				}
				catch(Exception e){
					fail++;
					// The chart's c_id is logged so the failing source row can be found.
					Logger.getLogger(this.getClass()).error(StringUtil.getLanguageValue("ErrorconvertingAPchart") + ": " + id, e);
				}
			}
			rs.close();
		} catch (SQLException ex) {
			Logger.getLogger(this.getClass()).error("upgrade failed", ex);
			result = false;
		}
		finally {
			try {
	            if (readAPPreparedstatement != null) {
	            	readAPPreparedstatement.close();
	            }
	            if(insertNewChartPreparedstatement!=null){
	            	insertNewChartPreparedstatement.close();
	            }
	            if (deleteExistesPreparedstatement != null) {
	            	deleteExistesPreparedstatement.close();
	            }
	        } catch (SQLException e) {
	            e.printStackTrace();
	        }
		}
		
		// Runs after cleanup on both the success and the failure path. For example, 4 joined rows
		// with 1 error logs 4, 3 and 1.
		Logger.getLogger(this.getClass()).info(StringUtil.getLanguageValue("APdataprocessing") + ": " + total + " , " + StringUtil.getLanguageValue("Successful") + ": " + success + " , " + StringUtil.getLanguageValue("Failed") + ": " + fail + " .");
		return result;
	}

	@Override
	public String getNewVersion() {
		return "0.0.8";
	}
}
