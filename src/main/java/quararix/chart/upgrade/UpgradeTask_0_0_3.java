/*
 * Inserts one CHART_COLORS_SETTING resource node under ADVANCED_SECURITY in t_restree, with its
 * name, alias and description all taken from getProperty("ChartColors").
 */
package quararix.chart.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_3 extends UpgradeTask
{
  /**
   * Returns false after logging an SQLException and true otherwise. The finally block closes the
   * statement and silently ignores any error raised while closing it.
   */
  public boolean doUpgrade(Connection conn,DBType type)
  {
    PreparedStatement insertdataPreparedstatement = null;
    try
    {
      insertdataPreparedstatement = conn.prepareStatement("insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc,c_created,c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
      insertdataPreparedstatement.setString(1, "CHART_COLORS_SETTING");
      insertdataPreparedstatement.setString(2, getProperty("ChartColors"));
      insertdataPreparedstatement.setString(3, getProperty("ChartColors"));
      insertdataPreparedstatement.setString(4, "ADVANCED_SECURITY");
      insertdataPreparedstatement.setString(5, "CHART_COLORS_SETTING");
      insertdataPreparedstatement.setInt(6, 100);
      insertdataPreparedstatement.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\"/>" );
      insertdataPreparedstatement.setString(8, getProperty("ChartColors"));
      // The created and last-modified times come from two separate clock reads, so they can differ
      // by a few milliseconds.
      insertdataPreparedstatement.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
	  insertdataPreparedstatement.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
      insertdataPreparedstatement.executeUpdate();
    }
    catch (SQLException ex){
       Logger.getLogger(getClass()).error("upgrade failed", ex);
	   return false;
    }
    finally {
      if(insertdataPreparedstatement!=null)
        try {
          insertdataPreparedstatement.close();
        }
        catch (SQLException e) {
        }
    }
    return true;
  }

  @Override
  public String getNewVersion()
  {
    return "0.0.4";
  }
}
