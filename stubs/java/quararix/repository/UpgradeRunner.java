package quararix.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.util.DBType;

/**
 * Stand-in for the BI server's upgrade runner: it creates the host tables the module's upgrade tasks use, then runs
 * the module's tasks from its stored version ("New" on a fresh database), task UpgradeTask_&lt;version with '_'&gt;,
 * storing getNewVersion() after each, until there is no task for the version or a task fails.
 */
public class UpgradeRunner {

    private static final Logger LOG = Logger.getLogger(UpgradeRunner.class);

    private static final String[] HOST_TABLES = {
            "create table if not exists t_moduleversion (c_module varchar(255) not null primary key, c_version varchar(255))",
            "create table if not exists t_restree (c_resid varchar(255) not null primary key, c_resname varchar(255),"
                    + " c_resalias varchar(255), c_pid varchar(255), c_restype varchar(255), c_order integer, c_perm clob,"
                    + " c_resdesc varchar(255), c_created timestamp, c_lastmodified timestamp)",
            "create table if not exists t_systemconfig (c_key varchar(255) not null primary key, c_value varchar(4000))",
            "create table if not exists t_funclist (c_funcid varchar(255) not null primary key, c_funcname varchar(255),"
                    + " c_funcalias varchar(255), c_funcdesc varchar(255), c_sysid varchar(255), c_pfuncid varchar(255))",
            "create table if not exists t_role_func (c_roleid varchar(255) not null, c_funcid varchar(255) not null)",
            "create table if not exists t_macromodule (c_id varchar(255) not null primary key, c_name varchar(255),"
                    + " c_script clob, c_moduletype varchar(255), c_targetname varchar(255), c_resourceid varchar(255),"
                    + " c_eventtype varchar(255), c_disabled varchar(10))",
            "create table if not exists t_dp_chart (c_chartid varchar(255) not null primary key, c_content clob)",
            "create table if not exists t_report (c_reportid varchar(255) not null primary key, c_content clob)" };

    public static void createHostTables(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            for (String sql : HOST_TABLES) {
                stmt.executeUpdate(sql);
            }
        }
    }

    /** Runs the upgrade tasks of the module whose tasks are in the package; returns the version reached. */
    public static String upgrade(Connection conn, String taskPackage, DBType type) throws SQLException {
        String version = getVersion(conn, taskPackage);
        while (true) {
            UpgradeTask task;
            try {
                task = (UpgradeTask) Class.forName(taskPackage + ".UpgradeTask_" + version.replace('.', '_')).newInstance();
            } catch (ClassNotFoundException e) {
                return version;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            if (!task.doUpgrade(conn, type)) {
                LOG.error("Upgrade module '" + taskPackage + "' from " + version + " failed.");
                return version;
            }
            version = task.getNewVersion();
            setVersion(conn, taskPackage, version);
            LOG.info("Upgrade module '" + taskPackage + "' to " + version);
        }
    }

    private static String getVersion(Connection conn, String module) throws SQLException {
        try (PreparedStatement prep = conn.prepareStatement("select c_version from t_moduleversion where c_module = ?")) {
            prep.setString(1, module);
            try (ResultSet rs = prep.executeQuery()) {
                return rs.next() ? rs.getString(1) : "New";
            }
        }
    }

    private static void setVersion(Connection conn, String module, String version) throws SQLException {
        try (PreparedStatement prep = conn.prepareStatement("merge into t_moduleversion (c_module, c_version) key (c_module) values (?, ?)")) {
            prep.setString(1, module);
            prep.setString(2, version);
            prep.executeUpdate();
        }
    }
}
