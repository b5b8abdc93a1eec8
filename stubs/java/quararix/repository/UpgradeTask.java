package quararix.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import quararix.util.DBType;
import quararix.util.StringUtil;

/**
 * Stand-in for the BI server's upgrade task base: a task upgrades a module from the version in its class name to
 * getNewVersion().
 */
public abstract class UpgradeTask {

    public abstract boolean doUpgrade(Connection conn, DBType type);

    public abstract String getNewVersion();

    protected String getProperty(String key) {
        return StringUtil.getLanguageValue(key);
    }

    protected void closeDBObject(ResultSet rs, Statement st) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
        } catch (SQLException e) {
            // nothing to do: the objects are released
        }
    }

    protected void nullSafeSet(DBType type, PreparedStatement ps, String value, int index) throws SQLException {
        new StringClobType().nullSafeSet(ps, value, index);
    }

    protected void createFunction(Connection conn, String funcId, String funcName) throws SQLException {
        try (PreparedStatement prep = conn.prepareStatement(
                "insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?)")) {
            prep.setString(1, funcId);
            prep.setString(2, funcName);
            prep.setString(3, funcName);
            prep.setString(4, funcName);
            prep.setString(5, "DEFAULT_SYS");
            prep.setString(6, "CUSTOM_COMMONSETTINGS");
            prep.executeUpdate();
        }
        try (PreparedStatement prep = conn.prepareStatement("insert into t_role_func (c_roleid,c_funcid) values (?,?)")) {
            prep.setString(1, "ADMINS");
            prep.setString(2, funcId);
            prep.executeUpdate();
        }
    }
}
