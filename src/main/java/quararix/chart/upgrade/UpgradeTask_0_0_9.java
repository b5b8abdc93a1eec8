/*
 * Adds one admin-only resource entry, a matching function-list entry and a grant of that function
 * to the ADMINS role, and returns false if any SQL step fails. A lookup by resource id runs first,
 * so running the task again does nothing and reports success. The three inserts run in a fixed
 * order on the caller's connection: resource row, then function row, then role link. The finally
 * block closes whatever statements and result set were opened, whether the method returns early,
 * returns normally or fails.
 */
package quararix.chart.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_9 extends UpgradeTask {
    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        PreparedStatement insertdataPreparedstatement = null;
        PreparedStatement prep = null;
        PreparedStatement prep2 = null;
        PreparedStatement selectPprep = null;
        ResultSet rs = null;
        try {
            // An existing 'MAP_INTERVALCOLORS' row is what makes a repeat run a no-op; only the
            // resource id is checked, not the function or role rows.
            String sql = "SELECT c_resid from t_restree where c_resid = 'MAP_INTERVALCOLORS' ";
            selectPprep = conn.prepareStatement(sql);
            rs = selectPprep.executeQuery();
            if (rs.next()) {
                return true; // 已经有的，不需要重复插入
            }
            // Column values in order: resource id, then name, alias and description all from the
            // same property, parent 'ADVANCED_SECURITY', type equal to the id, order 50, a
            // permissions XML fragment, and created/modified timestamps.
            insertdataPreparedstatement = conn.prepareStatement(
                    "insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc,c_created,c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            insertdataPreparedstatement.setString(1, "MAP_INTERVALCOLORS");
            insertdataPreparedstatement.setString(2, getProperty("MapIntervalColors"));
            insertdataPreparedstatement.setString(3, getProperty("MapIntervalColors"));
            insertdataPreparedstatement.setString(4, "ADVANCED_SECURITY");
            insertdataPreparedstatement.setString(5, "MAP_INTERVALCOLORS");
            insertdataPreparedstatement.setInt(6, 50);
            insertdataPreparedstatement.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\" />");
            insertdataPreparedstatement.setString(8, getProperty("MapIntervalColors"));
            // Each timestamp takes its own clock reading, so created and last-modified can differ
            // by a millisecond.
            insertdataPreparedstatement.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
            insertdataPreparedstatement.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
            insertdataPreparedstatement.executeUpdate();
            // 插入功能列表
            prep = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?)");
            prep.setString(1, "CUSTOM_COMMONSETTINGS_MAPINTERVALCOLORS");
            prep.setString(2, getProperty("MapIntervalColors"));
            prep.setString(3, getProperty("MapIntervalColors"));
            prep.setString(4, getProperty("MapIntervalColors"));
            prep.setString(5, "DEFAULT_SYS");
            prep.setString(6, "CUSTOM_COMMONSETTINGS");
            prep.executeUpdate();
            prep2 = conn.prepareStatement("insert into t_role_func (c_roleid,c_funcid) values (?,?)");
            prep2.setString(1, "ADMINS");
            prep2.setString(2, "CUSTOM_COMMONSETTINGS_MAPINTERVALCOLORS");
            prep2.executeUpdate();
        } catch (SQLException ex) {
            Logger.getLogger(getClass()).error("upgrade failed", ex);
            return false;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
            if (selectPprep != null) {
                try {
                    selectPprep.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
            if (insertdataPreparedstatement != null) {
                try {
                    insertdataPreparedstatement.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
            if (prep != null) {
                try {
                    prep.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
            if (prep2 != null) {
                try {
                    prep2.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * @return 0.0.10
     */
    @Override
    public String getNewVersion() {
        // Target version string this task reports; the base class decides how it is used.
        return "0.0.10";
    }
}
