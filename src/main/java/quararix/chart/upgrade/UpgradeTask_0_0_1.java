/*
 * Schema upgrade step that creates the t_chartdefine table for chart definitions and reports the
 * schema version it leads to.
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

public class UpgradeTask_0_0_1 extends UpgradeTask
{
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_1.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType dbType)
	{
		try
		{
			Statement stat = conn.createStatement();
			
			// The type and flag arrays are indexed in step with the column names, so all three
			// must keep the same length and order.
			String sql = UpgradeHelper.getCreateSQL(dbType, "t_chartdefine", new String[] { "c_id", "c_resid", "c_type", "c_define", "c_externaldefine" }, new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.ASCII }, new boolean[] { false, false, true, true, true }, new String[] { "c_id" });
			
			stat.executeUpdate(sql);
			
			stat.close();
		}
		catch (SQLException e)
		{
			// An SQL failure is logged, and the step reports false instead of throwing.
			LOG.error("Upgrade fail", e);
			return false;
		}
		
		return true;
	}
	
	@Override
	public String getNewVersion()
	{
		// The schema version recorded once this step succeeds.
		return "0.0.2";
	}
}
