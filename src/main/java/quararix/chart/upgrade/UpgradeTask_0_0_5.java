/*
 * Splits each t_report row's XML into its chart elements. Each chart found under the first charts
 * element is converted with ConversionTool using type "TP" and inserted into t_chartdefine with a
 * new UUID and the report's c_reportid as c_resid. One report can produce several chart rows, so
 * total counts charts, not reports. A conversion or insert error for one chart is logged and
 * counted while the loop goes on. Only an SQLException outside that per-chart try sets the result
 * to false.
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
import org.w3c.dom.NodeList;

import quararix.chart.util.ConversionTool;
import net.sf.json.JSONObject;
import quararix.repository.StringClobType;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.XmlUtility;

public class UpgradeTask_0_0_5 extends UpgradeTask {

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		// Starts as true, and only the outer SQLException handler changes it.
		boolean result = true;
		Statement readTPPreparedstatement = null;
		PreparedStatement insertNewChartPreparedstatement = null;
		ResultSet rs = null;
		int total = 0;
		int success = 0;
		int fail = 0;
		try {
			String sql = "select  *  from  t_report ";
			readTPPreparedstatement = conn.createStatement();
			insertNewChartPreparedstatement = conn.prepareStatement("insert into t_chartdefine(c_id, c_resid, c_type, c_define, c_externaldefine,c_oldxml) values(?, ?, ?, ?, ?, ?)");
			
			rs = readTPPreparedstatement.executeQuery(sql);

			while (rs.next())
			{
				String reportID = rs.getString("c_reportid");
				StringClobType contentClobType = new StringClobType();
				String names[] = {"c_content"};
				String reportDefine = (String)contentClobType.nullSafeGet(rs, names, null);
				Document reportDoc = XmlUtility.parse(reportDefine);
				Element root = reportDoc.getDocumentElement();
				// Only the first charts element in document order is used. Reports without one are
				// skipped and add nothing to total.
				Element chartsElem = (Element)root.getElementsByTagName("charts").item(0);
				if (null == chartsElem)
					continue;
				
				// getElementsByTagName returns chart elements at any depth below charts, not only
				// its direct children.
				NodeList allChartElems = chartsElem.getElementsByTagName("chart");
				for (int i=0;i<allChartElems.getLength();i++)
				{
					total++;
					String xmlDefine = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?> ";
					Element chartElem =(Element) allChartElems.item(i);
					// Each chart element is serialised alone. Both the converter input and the
					// stored c_oldxml are just that one chart.
					xmlDefine = XmlUtility.save(chartElem);
					String chartType = "";
					
					JSONObject jsonDefine = null;
					try {
						jsonDefine = ConversionTool.convert(xmlDefine, "TP");
						
						insertNewChartPreparedstatement.setString(1,  UUIDGenerator.generate());
						
						insertNewChartPreparedstatement.setString(2, reportID);
						
						// chartType is moved out of the JSON into c_type. If it is absent, c_type
						// is stored as an empty string.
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
						
						insertNewChartPreparedstatement.setNull(5, java.sql.Types.CLOB);
						
						contentClobType.nullSafeSet(insertNewChartPreparedstatement, xmlDefine, 6);
						
						int count = insertNewChartPreparedstatement.executeUpdate();
						if (count == 1) {
							success++;
						}
						else {
							fail++;
						}
					}
					catch(Exception e) {
						fail++;
						// The log names the report id, not the chart index, so several failing
						// charts from one report share the same id.
						Logger.getLogger(this.getClass()).error(StringUtil.getLanguageValue("ErrorconvertingTPchart") + ": " + reportID, e);
					}
				}
			}
		} catch (SQLException ex) {
			Logger.getLogger(this.getClass()).error("upgrade failed", ex);
			result = false;
		}
		finally {
			try {
				// The result set is closed here in finally, before the two statements.
				if (rs != null) {
					rs.close();
				}
	            if (readTPPreparedstatement != null) {
	            	readTPPreparedstatement.close();
	            }
	            if(insertNewChartPreparedstatement!=null){
	            	insertNewChartPreparedstatement.close();
	            }
	        } catch (SQLException e) {
	            e.printStackTrace();
	        }
		}
		
		// Logs the chart totals after cleanup. For example, 3 reports holding 5 charts with 1
		// error logs 5, 4 and 1.
		Logger.getLogger(this.getClass()).info(StringUtil.getLanguageValue("TPdataprocessing") + ": " + total + " , " + StringUtil.getLanguageValue("Successful") + ": " + success + " , " + StringUtil.getLanguageValue("Failed") + ": " + fail + " .");
		return result;
	}

	@Override
	public String getNewVersion() {
		return "0.0.6";
	}
}
